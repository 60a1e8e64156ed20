/*
 * Events a video view reports to its owner, from preparation and progress through buffering,
 * pause, completion and errors.
 */
package mitetec.botubes.Player;

public interface VideoCallback {
    void onVideoProgressUpdate(long currentTime);

    void onPrepared(VideoPlayer player);

    void onPlaybackReady();

    void onImmediatePlay(VideoPlayer player);

    void onBuffering(VideoPlayer player, int buffering);

    void onCompletion(VideoPlayer player);

    void onStarted();

    void onPaused();

    void onError();
}
