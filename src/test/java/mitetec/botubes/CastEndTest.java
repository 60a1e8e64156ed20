/*
 * Casts a video, seeks near its end and waits for autoplay to move to another video. It checks
 * that the receiver's content id and the speaker's uri both name the new id. It then opens a
 * second title whose media the receiver cannot play. The test expects the Error 10 dialog, an
 * error idle reason and Utils.reviewed set; after OK, the lYouTube view must be invisible and the
 * speaker must not be playing.
 */
package mitetec.botubes;

import android.view.View;

import com.google.android.gms.cast.MediaStatus;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Issue 8, job 3: at the end of a video on the receiver autoplay casts a related one; a receiver error gives Error 10. */
public class CastEndTest extends CastHarness {

    @Test
    public void autoplaysRelatedThenReceiverErrorGivesError10() throws Exception {
        start();
        open("Retro Synth Intro");
        waitFor("video plays", () -> Utils.player.isPlaying(), 30000);
        pickReceiver();
        waitInSync("cast");
        seekBarTap(0.9f);
        // Any mediaId other than the starting one counts as the autoplayed video.
        waitFor("a related video", () -> !Utils.curVideo.mediaId.equals("tRd8oSJ_lNz"), 30000);
        String id = Utils.curVideo.mediaId;
        waitInSync("related video cast");
        // The receiver's content id must end in the new id plus ".mp4".
        assertTrue(Utils.remoteMediaClient.getMediaInfo().getContentId().endsWith(id + ".mp4"));
        assertTrue(speaker(SPEAKER).getString("uri").contains(id));

        // The broken video's sound file is in place (as if made earlier), so its missing media fails on the receiver, not in FFmpeg.
        for (File audio : Utils.audioDir.listFiles((dir, name) -> name.startsWith(id + ".")))
            Files.copy(audio.toPath(), new File(Utils.audioDir, audio.getName().replace(id, "Y2yP-PTZSjQ")).toPath());
        open("Wi-Fi Speaker Groups How To");
        waitForDialog("[Error Code 10]", 30000);
        // The receiver's idle reason must be an error.
        assertEquals(MediaStatus.IDLE_REASON_ERROR, Utils.remoteMediaClient.getIdleReason());
        assertTrue(Utils.reviewed);
        ok("[Error Code 10]");
        // INVISIBLE, not GONE, is what the assertion requires.
        assertEquals(View.INVISIBLE, main.lYouTube.getVisibility());
        assertNotEquals("PLAY_STATE", speaker(SPEAKER).optString("playStatus"));
    }
}
