// Stand-in for the Cast SDK's CastSession: one connection to the stand-in receiver route, with its RemoteMediaClient.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.UUID;

public class CastSession {
    /**
     * This is a random UUID, not an id given by a receiver.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
