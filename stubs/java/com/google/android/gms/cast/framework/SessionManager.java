// Stand-in for the Cast SDK's SessionManager: starts a CastSession when the stand-in receiver route is selected, ends it when unselected, and tells its listeners on the main looper.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    SessionManager(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (sessionClass == CastSession.class && !listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void endCurrentSession(boolean stopCasting) {
        MediaRouter.getInstance(context).unselect(stopCasting
                ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
    }

    void startSession() {
        if (currentSession != null) {
            return;
        }
        final CastSession session = new CastSession();
        currentSession = session;
        // A start never fails here, so onSessionStartFailed, the resume callbacks and
        // onSessionSuspended are never called, unlike in the Cast SDK.
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(session);
        handler.post(() -> {
            if (currentSession == session) {
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(session, session.getSessionId());
            }
        });
    }

    void endSession() {
        final CastSession session = currentSession;
        if (session == null) {
            return;
        }
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(session);
        session.getRemoteMediaClient().release();
        handler.post(() -> {
            // The error code is always 0.
            for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
        });
    }
}
