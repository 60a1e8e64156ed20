/*
 * Sets up process-wide state when the app starts and tears part of it down on termination, keeping
 * nearly everything in static fields of Utils that the rest of the app reads. onCreate reads the
 * app version and opens the preferences file first, because later steps read settings from it and
 * add the version to the support email text. It then configures networking, image loading and Cast
 * route selection. It works out the limit date from preferences or from a Firebase lookup,
 * prepares a temporary audio directory, restores settings and histories, and builds the tables the
 * UI uses. onTerminate stops playback and the server, cancels FFmpeg and empties the temporary
 * audio directory.
 */
package mitetec.botubes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouteSelector;

import com.androidnetworking.AndroidNetworking;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import mitetec.botubes.Cast.CustomMediaRouteDialogFactory;
import mitetec.botubes.SoundTouch.SoundTouchController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * As an Application subclass, its onCreate runs before the process's other components are created,
 * so the Utils fields filled here are ready before any screen uses them.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If the package lookup fails, appVer keeps its previous value, so the email text at
            // 60 must check it for null before using it.
            Utils.appVer = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Must run before every later step, because all the settings reads below go through this
        // preferences object.
        Utils.sharedPref = this.getApplicationContext().getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Connect, read and write each time out after two seconds, so a slow host fails fast
        // instead of stalling the caller.
        Utils.okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(this);
        Utils.regionCode = Locale.getDefault().getCountry();
        if (Utils.appVer != null) {
            // These are += on static strings, so a second onCreate in the same process would
            // append the version and details again.
            Utils.emailSubject += " " + Utils.appVer + " (Android)";
            Utils.emailBody += "App Version: " + Utils.appVer + '\n';
        }
        Utils.emailBody += "Android Version: " + Build.VERSION.RELEASE + '\n';
        Utils.emailBody += "Region: " + Utils.regionCode + '\n';
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this).denyCacheImageMultipleSizesInMemory().build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);
        Utils.notice = Utils.sharedPref.getString(this.getString(R.string.key_notice), "");
        // The device id must be known before the Firebase lookup below, which uses it as the child
        // key.
        Utils.uniDevId = Utils.getUniDevId(this);

        Utils.mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                .build();
        Utils.customMediaRouteDialogFactory = new CustomMediaRouteDialogFactory();

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so adding one gives 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int preYear = year;
        int preMonth = month - 1;
        // In January the previous month wraps around: preMonth would be 0, so it becomes 12 and
        // the year goes back by one.
        if (month == 1) {
            preYear--;
            preMonth = 12;
        }
        // Numbers are joined with no zero padding, so month 3 of year Y gives Y followed by "3",
        // and month 10 gives Y followed by "10".
        Utils.curYearMonth = Integer.toString(year) + Integer.toString(month);
        Utils.preYearMonth = Integer.toString(preYear) + Integer.toString(preMonth);
        Utils.activated = Utils.sharedPref.getBoolean(this.getString(R.string.key_activated), false);
        // Only devices that are not activated need a limit date.
        if (!Utils.activated) {
            // A one-element array lets the anonymous listeners below store the fetched value,
            // because a plain local variable they capture cannot be reassigned.
            final String[] limitDateString = {Utils.sharedPref.getString(this.getString(R.string.key_limit_date), null)};
            // A cached value wins, and no network request is made.
            if (limitDateString[0] != null) {
                Utils.limitDate = Utils.parseRFC3339Date(limitDateString[0]);
            } else if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null) {
                // Look up the limit date for this month, falling back to the previous month
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                // The callback fires once and asynchronously, so Utils.limitDate is still unset
                // when onCreate returns and is filled in later on the listener's thread.
                mDatabase.child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        limitDateString[0] = snapshot.getValue(String.class);
                        if (limitDateString[0] != null) {
                            Utils.limitDate = Utils.parseRFC3339Date(limitDateString[0]);
                            // Caching the string means the next launch takes the branch at 90 and
                            // skips Firebase.
                            final SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(App.this.getString(R.string.key_limit_date), limitDateString[0]);
                            editor.apply();
                        } else {
                            // If there is no entry under the current month, the same device id is
                            // tried under the previous month; if neither exists, limitDate stays
                            // unset and nothing is cached.
                            mDatabase.child("LimitDate").child(Utils.preYearMonth).child(Utils.uniDevId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    limitDateString[0] = snapshot.getValue(String.class);
                                    if (limitDateString[0] != null) {
                                        Utils.limitDate = Utils.parseRFC3339Date(limitDateString[0]);
                                        final SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putString(App.this.getString(R.string.key_limit_date), limitDateString[0]);
                                        editor.apply();
                                    }
                                }

                                // On cancellation nothing is stored, so the lookup runs again on
                                // the next launch.
                                @Override
                                public void onCancelled(@NonNull DatabaseError anyError) {
                                }
                            });
                        }
                    }

                    // On cancellation nothing is stored, so the lookup runs again on the next
                    // launch.
                    @Override
                    public void onCancelled(@NonNull DatabaseError anyError) {
                    }
                });
            }
        }
        // This cleanup runs only if audioDir already holds a directory at this point; it deletes
        // the files in it but leaves the directory itself.
        if (Utils.audioDir != null) {
            for (String tmp : Utils.audioDir.list()) {
                File myFile = new File(Utils.audioDir, tmp);
                myFile.delete();
            }
        }
        // Temporary audio goes in a tmp folder under the app's internal files directory, which
        // mkdirs creates if it is missing.
        Utils.audioDir = new File(getApplicationContext().getFilesDir().toString() + "/tmp");
        if (!Utils.audioDir.exists()) {
            Utils.audioDir.mkdirs();
        }

        // The key ends with the app version, so the reviewed flag resets on every new version; if
        // appVer is null, the key ends with "null".
        Utils.reviewed = Utils.sharedPref.getBoolean(this.getString(R.string.key_review) + Utils.appVer, false);
        Utils.curUUID = Utils.sharedPref.getString(this.getString(R.string.key_cur_uuid), null);
        Set<String> slaveUUIDSet = Utils.sharedPref.getStringSet(this.getString(R.string.key_slave_uuids), null);
        // The stored set is copied, so later edits to Utils.slaveUUIDs do not change the instance
        // that SharedPreferences returned.
        if (slaveUUIDSet == null) Utils.slaveUUIDs = new HashSet<>();
        else Utils.slaveUUIDs = new HashSet<>(slaveUUIDSet);
        Utils.preferredMediaType = Utils.sharedPref.getInt(this.getString(R.string.key_preferred_media_type), 0);
        Utils.replayTVShown = Utils.sharedPref.getBoolean(this.getString(R.string.key_replay_tip), false);
        Utils.resyncTVShown = Utils.sharedPref.getBoolean(this.getString(R.string.key_resync_tip), false);
        Utils.orderTVShown = Utils.sharedPref.getBoolean(this.getString(R.string.key_order_tip), false);
        Utils.rotationTVShown = Utils.sharedPref.getBoolean(this.getString(R.string.key_rotation_tip), false);
        Utils.advancedSyncTVShown = Utils.sharedPref.getBoolean(this.getString(R.string.key_advanced_sync_tip), false);
        Utils.autoplay = Utils.sharedPref.getBoolean(this.getString(R.string.key_autoplay), true);
        Utils.videoDelay = Utils.sharedPref.getFloat(this.getString(R.string.key_video_delay), 0f);
        Utils.enableAdvancedSync = Utils.sharedPref.getBoolean(this.getString(R.string.key_enable_advanced_sync), false);
        Utils.enableDevolume = Utils.sharedPref.getBoolean(this.getString(R.string.key_enable_volume_decrease), false);
        String searchHistoryString = Utils.sharedPref.getString(this.getString(R.string.key_search_history), "");
        if (!searchHistoryString.equals(""))
            Utils.searchHistories = new ArrayList<>(Arrays.asList(searchHistoryString.split(String.valueOf('\u00AE'))));
        else Utils.searchHistories = new ArrayList<>();
        String playHistoryString = Utils.sharedPref.getString(this.getString(R.string.key_play_history), "");
        if (!playHistoryString.equals(""))
            Utils.playHistories = new ArrayList<>(Arrays.asList(playHistoryString.split(String.valueOf('\u00AE'))));
        else Utils.playHistories = new ArrayList<>();
        // ZZZZZ writes the zone offset with a colon, giving an RFC 3339 style timestamp.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        Calendar dayAgo = Calendar.getInstance(TimeZone.getDefault());
        dayAgo.add(Calendar.DATE, -1);
        // Each filter label maps to a cutoff 1, 7 or 30 days before the current time.
        Utils.uploadMap.put("Today", simpleDateFormat.format(dayAgo.getTime()));
        Calendar weekAgo = Calendar.getInstance(TimeZone.getDefault());
        weekAgo.add(Calendar.DATE, -7);
        Utils.uploadMap.put("This Week", simpleDateFormat.format(weekAgo.getTime()));
        Calendar monthAgo = Calendar.getInstance(TimeZone.getDefault());
        monthAgo.add(Calendar.DATE, -30);
        Utils.uploadMap.put("This Month", simpleDateFormat.format(monthAgo.getTime()));

        Utils.bLoadedBoTubesPlaylists = Utils.loadBoTubesPlaylists();
        Utils.bLoadedBoTubesSubscriptions = Utils.loadBoTubesSubscriptions();
        Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists();
        // All four faces load from bundled assets, and createFromAsset throws if a file is
        // missing.
        Utils.boldPanton = Typeface.createFromAsset(this.getAssets(), "fonts/Panton-Bold.otf");
        Utils.semiBoldPanton = Typeface.createFromAsset(this.getAssets(), "fonts/Panton-SemiBold.otf");
        Utils.regularPanton = Typeface.createFromAsset(this.getAssets(), "fonts/Panton-Regular.otf");
        Utils.lightPanton = Typeface.createFromAsset(this.getAssets(), "fonts/Panton-Light.otf");

        // The table is built so that index i means i minutes: 0 is "Off", 60 is "1 hour" and 120
        // is "2 hours", for 121 entries in all.
        List<String> sleepingTimes = new ArrayList<>(Arrays.asList("Off", "1 minute"));
        for (int i = 2; i < 60; i++) {
            sleepingTimes.add(String.valueOf(i) + " minutes");
        }
        sleepingTimes.add("1 hour");
        sleepingTimes.add("1 hour 1 minute");
        for (int i = 2; i < 60; i++) {
            sleepingTimes.add("1 hour " + String.valueOf(i) + " minutes");
        }
        sleepingTimes.add("2 hours");
        // The array is presized, so toArray fills it and returns the same array.
        Utils.sleepTimes = new String[sleepingTimes.size()];
        Utils.sleepTimes = sleepingTimes.toArray(Utils.sleepTimes);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on real devices, so this
        // cleanup cannot be relied on to run.
        super.onTerminate();
        // Each shared object is stopped only if it was created, which covers startups where
        // casting or the server was never used.
        if (Utils.server != null) Utils.server.stop();
        if (Utils.remoteMediaClient != null) Utils.remoteMediaClient.stop();
        // The pause runs on a separate thread, so onTerminate does not wait for the current
        // speaker controller to respond.
        new Thread(() -> {
            if (Utils.curUUID != null) {
                SoundTouchController controller = Utils.allControllers.get(Utils.curUUID);
                if (controller != null) controller.pause();
            }
        }).start();
        // Cancels any running FFmpeg job before its temporary files are deleted below.
        FFmpeg.cancel();
        // This empties the same tmp folder that onCreate prepared, leaving the directory in place
        // for the next start.
        if (Utils.audioDir != null) {
            for (String tmp : Utils.audioDir.list()) {
                File myFile = new File(Utils.audioDir, tmp);
                myFile.delete();
            }
        }
    }

}
