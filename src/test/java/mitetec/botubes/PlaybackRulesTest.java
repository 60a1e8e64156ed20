/*
 * Runs the rules as one chained scenario on a single video, so each check depends on the state the
 * last one left. The delay is set before play so it applies from the start, autoplay is turned off
 * before the end is reached, and the replay check comes last because it needs the stopped video.
 */
package mitetec.botubes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Rules the playback jobs rest on: the video delay setting, a speaker paused by its own button
 * pausing the video, autoplay off ending playback, play on a stopped video replaying it, and the
 * play history holding each video once.
 */
public class PlaybackRulesTest extends PlayerHarness {

    @Test
    public void playbackRules() throws Exception {
        Utils.videoDelay = 1f;
        play("Retro Synth Intro");
        // assertOffset(1000, 400) accepts a speaker-minus-video offset from 601 to 1399 ms, so
        // with videoDelay 1f the speaker must lead the video by about a second.
        assertOffset(1000, 400);

        RecyclerView detail = main.findViewById(R.id.detail_list);
        // The autoplay toggle sits in the first row of the detail list, and this click is expected
        // to leave Utils.autoplay false.
        detail.getChildAt(0).findViewById(R.id.autoplay).performClick();
        assertFalse(Utils.autoplay);

        // The pause comes from the speaker itself, so the wait checks that the app follows the
        // speaker.
        pressSpeakerKey("PAUSE");
        waitFor("video pauses with the speaker", () -> !Utils.player.isPlaying(), 15000);
        click(main, R.id.player_play);
        waitPlaying();
        // After the resume the one-second lead must still hold.
        assertOffset(1000, 400);

        waitFor("video ends", () -> !Utils.player.isPrepared(), 30000);
        Host.pump(3000);
        assertEquals("tRd8oSJ_lNz", Utils.curVideo.mediaId);
        assertFalse(Utils.player.isPlaying());
        // With autoplay off, reaching the end shows no related-video dialog.
        assertNull(dialog("No related videos found"));

        click(main, R.id.player_play);
        waitPlaying();
        // The replay adds no second entry: the history stays a one-element list, and the stored
        // preference is the bare id.
        assertEquals(Collections.singletonList("tRd8oSJ_lNz"), Utils.playHistories);
        assertEquals("tRd8oSJ_lNz", Utils.sharedPref.getString(main.getString(R.string.key_play_history), null));
        assertEquals(View.VISIBLE, main.lYouTube.getVisibility());
    }

    /** A key pressed on the speaker itself. */
    private static void pressSpeakerKey(String key) throws Exception {
        // Posts to /key on port 8090 of the speaker at SPEAKER; setDoOutput turns the request into
        // a POST with a body.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + SPEAKER + ":8090/key").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is one key element in the press state with the key name as its text,
            // encoded as UTF-8.
            out.write(("<key state=\"press\" sender=\"Gabbo\">" + key + "</key>").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and any code but 200 fails the test.
        assertEquals(200, connection.getResponseCode());
    }
}
