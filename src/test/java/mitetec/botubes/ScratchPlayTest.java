package mitetec.botubes;

import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import mitetec.botubes.Activity.MainActivity;
import stubs.host.Host;

public class ScratchPlayTest extends AppHarness {

    private static void log(String s) { System.out.println("SCRATCH " + s); }

    private void status(String label) {
        JSONObject s = speaker("127.0.0.2");
        long video = Utils.player.getCurrentPosition();
        log(label + " speaker=" + s.optString("playStatus") + " pos=" + s.optDouble("position") + " video=" + video + " playing=" + Utils.player.isPlaying()
                + " uri=" + s.optString("uri") + " err=" + s.optString("error"));
    }

    @Test
    public void play() throws Exception {
        MainActivity main = start();
        RecyclerView list = main.findViewById(R.id.search_list);
        waitFor("search results", () -> list != null && list.getChildCount() > 0, 20000);
        log("rows " + rows(list));
        list.getChildAt(0).findViewById(R.id.video_item_select).performClick();
        Host.pump(300);
        waitForDialog("free trial", 5000);
        ok("free trial");
        waitFor("playing", () -> Utils.player.isPlaying(), 30000);
        Host.pump(1500);
        status("after start");
        RecyclerView detail = main.findViewById(R.id.detail_list);
        Host.pump(1500);
        log("detail " + rows(detail));
        log("next visible " + (main.findViewById(R.id.player_next).getVisibility() == View.VISIBLE) + " history " + Utils.playHistories);
        click(main, R.id.player_play);
        Host.pump(1500);
        status("after pause");
        click(main, R.id.player_play);
        waitFor("playing again", () -> Utils.player.isPlaying(), 15000);
        Host.pump(1000);
        status("after resume");
        SeekBar sb = main.findViewById(R.id.player_progress);
        main.lYouTube.post(() -> {});
        sb.setProgress(5000);
        // simulate a drag
        java.lang.reflect.Method m = MainActivity.class.getDeclaredMethod("syncTo", long.class);
        m.setAccessible(true);
        m.invoke(main, Utils.player.getDuration() / 2);
        waitFor("playing after seek", () -> Utils.player.isPlaying(), 15000);
        Host.pump(1000);
        status("after seek to half of " + Utils.player.getDuration());
        click(main, R.id.player_resync);
        waitFor("playing after resync", () -> Utils.player.isPlaying(), 15000);
        Host.pump(1000);
        status("after resync");
        click(main, R.id.player_next);
        waitFor("playing next", () -> Utils.player.isPlaying(), 30000);
        Host.pump(1000);
        status("after next " + Utils.curVideo.title);
        click(main, R.id.player_close);
        Host.pump(1500);
        status("after close, panel=" + main.lYouTube.getVisibility());
    }
}
