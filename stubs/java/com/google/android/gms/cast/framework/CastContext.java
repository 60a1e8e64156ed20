// Stand-in for the Cast SDK's CastContext, with a plain stand-in receiver: a MediaRouteProvider publishing one route "Living Room TV" for the Default Media Receiver's cast category, whose selection starts a CastSession.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager;
    private final MediaRouteProvider receiverProvider;
    // MediaRouter keeps its per-context routers weakly: held here, so the callback is not lost.
    private final MediaRouter router;

    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route.getProvider().getProviderInstance() == receiverProvider) {
                sessionManager.startSession();
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route.getProvider().getProviderInstance() == receiverProvider) {
                sessionManager.endSession();
            }
        }
    };

    private CastContext(Context context) {
        // The Default Media Receiver id is fixed here; the Cast SDK takes the receiver id from the
        // app's OptionsProvider.
        String category = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
        sessionManager = new SessionManager(context);
        receiverProvider = new ReceiverProvider(context, category);
        router = MediaRouter.getInstance(context);
        router.addProvider(receiverProvider);
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory(category).build(), routerCallback);
    }

    /**
     * No main-thread check, while the Cast SDK's getSharedInstance throws IllegalStateException
     * off the main thread.
     */
    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext(context.getApplicationContext());
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    private static final class ReceiverProvider extends MediaRouteProvider {

        ReceiverProvider(Context context, String category) {
            super(context);
            IntentFilter filter = new IntentFilter();
            filter.addCategory(category);
            // This one fixed route is published, where the Cast SDK discovers real devices on the
            // network.
            MediaRouteDescriptor route = new MediaRouteDescriptor.Builder("living-room-tv", "Living Room TV")
                    .setDescription("Chromecast")
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                    .build();
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
        }
    }
}
