/*
 * Playback controls a video view offers: give it a source and a callback, query its state and
 * position, then start, seek, pause, stop, reset or release it.
 */
package mitetec.botubes.Player;

import android.net.Uri;

interface IUserMethods {

    void setSource(Uri source, boolean autoplay);

    void setCallback(VideoCallback callback);

    boolean isPrepared();

    boolean isPlaying();

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercent();

    void start(boolean catchPlay);

    void seekTo(long time);

    void setSpeed(float speed);

    void mute();

    void pause();

    void stop();

    void reset();

    void release();
}
