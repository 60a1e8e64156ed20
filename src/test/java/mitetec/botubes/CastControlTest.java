/*
 * Casts a playing video and then checks each control on both the receiver and the speaker. Play
 * pauses both and the receiver's position then stays still; play again resumes in sync; a seek-bar
 * tap moves both. Last, a press of the speaker's own pause key is posted to the speaker server,
 * and the resync button must bring them back together. Each step waits for waitInSync before the
 * next one starts.
 */
package mitetec.botubes;

import com.google.android.gms.cast.MediaStatus;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.host.Host;

import static org.junit.Assert.assertTrue;

/** Issue 8, job 2: pause, resume, seek and resync while casting act on the receiver and the speaker. */
public class CastControlTest extends CastHarness {

    @Test
    public void controlsReceiverAndSpeaker() throws Exception {
        start();
        open("Retro Synth Intro");
        waitFor("video plays", () -> Utils.player.isPlaying(), 30000);
        pickReceiver();
        waitInSync("cast");

        click(main, R.id.player_play);
        waitFor("both pause", () -> Utils.remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED
                && speaker(SPEAKER).optString("playStatus").equals("PAUSE_STATE"), 5000);
        // Two readings 1000 ms apart must be equal, which shows the receiver's clock stopped while
        // paused.
        long paused = receiverPosition();
        Host.pump(1000);
        assertTrue(receiverPosition() == paused);
        click(main, R.id.player_play);
        waitInSync("resumed");

        seekBarTap(0.3f);
        waitInSync("seeked");
        // The receiver must land within 1500 ms of 7000 after the tap at 0.3 of the bar.
        assertTrue("seek to 6 s: " + receiverPosition(), Math.abs(receiverPosition() - 7000) < 1500);

        // The speaker's own pause button puts the sound behind the picture; resync brings both together.
        HttpURLConnection key = (HttpURLConnection) new URL("http://" + SPEAKER + ":8090/key").openConnection();
        key.setDoOutput(true);
        try (OutputStream out = key.getOutputStream()) {
            out.write("<key state=\"press\" sender=\"Gabbo\">PAUSE</key>".getBytes());
        }
        // Asking for the response code completes the request, so the key press reaches the speaker
        // before the pause.
        key.getResponseCode();
        // Gives the speaker's pause time to take effect before resync is clicked.
        Host.pump(1500);
        click(main, R.id.player_resync);
        waitInSync("resynced");
    }
}
