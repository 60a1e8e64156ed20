// Replacement for Cling's AndroidUpnpServiceImpl: an Android service holding a registry and an SSDP control point.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

    private Registry registry;
    private ControlPoint controlPoint;
    private final Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        // No network router runs here, so devices reach the registry only through ControlPoint
        // searches, unlike Cling, which also takes unsolicited NOTIFY announcements.
        registry = new Registry(createConfiguration());
        controlPoint = new ControlPoint(registry);
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        controlPoint.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
