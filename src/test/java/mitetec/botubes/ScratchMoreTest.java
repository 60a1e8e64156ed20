package mitetec.botubes;

import android.view.View;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Media.Media;
import stubs.host.Host;

public class ScratchMoreTest extends AppHarness {

    private static void log(String s) { System.out.println("SCRATCH " + s); }

    private static Media media(String id, String title) {
        return new Media(id, "youtube#video", title, "src", null, null, null, "d", "0:20", "1", "5", null, "hd");
    }

    private void status(String label) {
        JSONObject s = speaker("127.0.0.2");
        log(label + " speaker=" + s.optString("playStatus") + " pos=" + s.optDouble("position") + " video=" + Utils.player.getCurrentPosition()
                + " playing=" + Utils.player.isPlaying() + " cur=" + (Utils.curVideo == null ? null : Utils.curVideo.mediaId)
                + " remote=" + (Utils.remoteMediaClient == null ? "-" : Utils.remoteMediaClient.getPlayerState() + "@" + Utils.remoteMediaClient.getApproximateStreamPosition()));
    }

    private void seekNearEnd(MainActivity main, long back) throws Exception {
        Method m = MainActivity.class.getDeclaredMethod("syncTo", long.class);
        m.setAccessible(true);
        m.invoke(main, Utils.player.getDuration() - back);
    }

    @Test
    public void playlistEnd() throws Exception {
        MainActivity main = start();
        Utils.activated = true;
        Utils.selListMode = Utils.ListMode.Limited;
        Utils.selPlaylistVideos = new ArrayList<>(Arrays.asList(media("tRd8oSJ_lNz", "Retro"), media("aEsSuFfGuL8", "Sad")));
        main.playVideo(Utils.selPlaylistVideos.get(0));
        waitFor("playing", () -> Utils.player.isPlaying(), 30000);
        log("next=" + Utils.nextVideo.mediaId + " nextBtn=" + main.findViewById(R.id.player_next).getVisibility());
        seekNearEnd(main, 3000);
        waitFor("second", () -> Utils.curVideo.mediaId.equals("aEsSuFfGuL8") && Utils.player.isPlaying(), 40000);
        Host.pump(1000);
        status("second playing");
        seekNearEnd(main, 3000);
        waitFor("stopped", () -> !Utils.player.isPrepared(), 20000);
        Host.pump(500);
        status("end of playlist, spinner=" + main.findViewById(R.id.player_load).getVisibility() + " seek enabled=" + main.findViewById(R.id.player_progress).isEnabled());
        Utils.selPlayOrder = Utils.PlayOrder.RepeatOne;
        click(main, R.id.player_play);
        waitFor("replay", () -> Utils.player.isPlaying(), 30000);
        seekNearEnd(main, 2000);
        Host.pump(5000);
        waitFor("repeat", () -> Utils.player.isPlaying(), 30000);
        Host.pump(1000);
        status("repeat one");
    }

    @Test
    public void error10() throws Exception {
        MainActivity main = start();
        main.playVideo(media("Y2yP-PTZSjQ", "Broken"));
        waitForDialog("[Error Code 10]", 30000);
        ok("[Error Code 10]");
        Host.pump(500);
        status("after error 10 panel=" + main.lYouTube.getVisibility() + " reviewed=" + Utils.reviewed);
    }

    @Test
    public void cast() throws Exception {
        MainActivity main = start();
        main.playVideo(media("2PG17-Dum2J", "Piano"));
        waitFor("playing", () -> Utils.player.isPlaying(), 30000);
        Host.pump(3000);
        status("local");
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication());
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        Host.pump(500);
        for (MediaRouter.RouteInfo r : router.getRoutes()) log("route " + r.getName() + " " + r.getId());
        Method start = com.google.android.gms.cast.framework.SessionManager.class.getDeclaredMethod("startSession");
        start.setAccessible(true);
        start.invoke(CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager());
        for (int i = 0; i < 8; i++) { Host.pump(1000); status("t" + i + " mode=" + Utils.playbackMode + " pb=" + main.findViewById(R.id.player_load).getVisibility() + " castReady=" + Utils.castReady); }
        Host.pump(2000);
        status("cast, ivCast=" + main.findViewById(R.id.cast_image).getVisibility() + " text=" + text(main.getWindow().getDecorView(), R.id.player_position));
        click(main, R.id.player_play);
        Host.pump(1500);
        status("cast paused");
        click(main, R.id.player_play);
        waitFor("remote playing again", () -> Utils.remoteMediaClient.getPlayerState() == 2 && main.findViewById(R.id.player_load).getVisibility() != View.VISIBLE, 30000);
        Host.pump(1500);
        status("cast resumed");
        Method end = com.google.android.gms.cast.framework.SessionManager.class.getDeclaredMethod("endSession");
        end.setAccessible(true);
        end.invoke(CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager());
        Host.pump(2000);
        status("disconnected mode=" + Utils.playbackMode);
        click(main, R.id.player_play);
        waitFor("local again", () -> Utils.player.isPlaying(), 30000);
        Host.pump(1500);
        status("local again");
    }
}
