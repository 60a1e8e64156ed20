package mitetec.botubes;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertTrue;

/** Issue 4, job 3: seeking to the middle moves video and speaker there; resync brings them together again. */
public class PlaybackSeekTest extends PlayerHarness {

    @Test
    public void seeksAndResyncs() {
        play("Night Drive Synthwave Mix");
        SeekBar bar = main.findViewById(R.id.player_progress);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
        Host.pump(500);
        waitPlaying();
        long middle = Utils.player.getDuration() / 2;
        assertTrue("video at " + Utils.player.getCurrentPosition(), Math.abs(Utils.player.getCurrentPosition() - middle) < 5000);
        assertInSync();

        Utils.player.seekTo(Utils.player.getCurrentPosition() + 3000);
        click(main, R.id.player_resync);
        waitPlaying();
        assertInSync();
    }
}
