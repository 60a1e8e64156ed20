/*
 * Process-wide shared state and helpers. Static fields hold settings, search filters and paging,
 * the three library maps, and playback and speaker state, and other classes read and write them
 * directly. The helpers turn API text into display text (RFC 3339 dates, ISO 8601 durations,
 * counts, relative ages and clock times) and load or save the library maps as JSON files in a
 * folder on external storage. Apart from the synchronized collections and the volatile flags, no
 * field has any locking.
 */
package mitetec.botubes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.provider.Settings;

import androidx.mediarouter.media.MediaRouteSelector;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import mitetec.botubes.Cast.CustomMediaRouteDialogFactory;
import mitetec.botubes.Media.Media;
import mitetec.botubes.Player.VideoPlayer;
import mitetec.botubes.SoundTouch.SoundTouchController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public enum ListMode {YouTube, Related, Limited}

    public enum PlayOrder {Sequential, RepeatOne}

    public enum PlaybackMode {Local, Cast}

    public static SharedPreferences sharedPref;
    public static OkHttpClient okHttpClient;
    public static String appVer;
    public static String regionCode;
    public static String emailSubject = "BoTubes";
    public static String emailBody = "";
    public static String notice = "";
    public static MediaRouteSelector mediaRouteSelector;
    public static CustomMediaRouteDialogFactory customMediaRouteDialogFactory;
    public static Typeface boldPanton, semiBoldPanton, regularPanton, lightPanton;
    public static File audioDir;
    public static NanoHTTPD server;
    public static String websiteUrl = "https://www.google.com/search?q=BoTubes";
    public static String privacyUrl = "https://www.google.com/search?q=BoTubes+privacy+policy";

    public static boolean activated = false;
    public static boolean reviewed = false;
    public static String curUUID;
    public static Set<String> slaveUUIDs = new HashSet<>();
    /**
     * Index into allMediaTypes. The media type list checks the row at this index and stores a new
     * pick here.
     */
    public static int preferredMediaType = 0;
    public static String[] allMediaTypes = {"MP3", "AAC"};
    public static boolean replayTVShown, resyncTVShown, orderTVShown, rotationTVShown, advancedSyncTVShown;
    public static boolean autoplay = true;
    public static float videoDelay = 0f;
    public static boolean enableAdvancedSync = false;
    public static boolean enableDevolume = false;
    public static List<String> searchHistories = new ArrayList<>();
    public static List<String> playHistories = new ArrayList<>();

    public static String uniDevId;
    public static String curYearMonth, preYearMonth;
    public static Date limitDate;

    public static volatile boolean initialized = false;
    public static boolean userQueried = false;
    public static String searchQ;
    /**
     * Volatile because request building reads it on worker threads. An empty string asks for the
     * first page.
     */
    public static volatile String pageToken = "";
    public static List<String> pageTokenSet = new ArrayList<>();
    public static List<String> mediaIdSet = new ArrayList<>();
    public static List<Media> searchList = new ArrayList<>();
    public static int numLimit = 10;

    /**
     * Label arrays whose order must match the value arrays in YouTube. Labels are compared by text
     * equality, so each sel* field must hold one of these exact strings.
     */
    public static String[] allTypes = {"All", "Video", "Channel", "Playlist"};
    public static String[] allSorts = {"Relevance", "Upload Date", "View Count", "Rating"};
    public static String[] allDurations = {"Any", "Short (under 4 minutes)", "Medium (4-20 minutes)", "Long (over 20 minutes)"};
    public static String[] allUploads = {"Any Time", "Today", "This Week", "This Month"};
    public static String[] allQualities = {"Any", "HD", "SD"};
    /**
     * Each default is the first label, which maps to the first API value.
     */
    public static String selType = allTypes[0];
    public static String selSort = allSorts[0];
    public static String selDuration = allDurations[0];
    public static String selUpload = allUploads[0];
    public static String selQuality = allQualities[0];
    /**
     * Maps an upload label to its publishedAfter text. It starts empty, and a label with no entry
     * means no date limit.
     */
    public static Map<String, String> uploadMap = new HashMap<>();
    public static String[] allOptions = {
            "Video on phone or Chromecast, sound on SoundTouch",
            "SoundTouch groups, volume and bass",
            "Video delay and advanced sync",
            "Sleep timer with volume decrease",
            "Autoplay related videos",
            "BoTubes playlists, subscriptions and favorite playlists"};

    /**
     * LinkedHashMap keeps insertion order, and the library files keep that order through a save
     * and a load.
     */
    public static Map<String, List<String>> btPlaylists = new LinkedHashMap<>();
    public static Map<String, List<String>> btSubscriptions = new LinkedHashMap<>();
    public static Map<String, List<String>> fPlaylists = new LinkedHashMap<>();
    public static boolean bLoadedBoTubesPlaylists, bLoadedBoTubesSubscriptions, bLoadedFavoritePlaylists;
    public static String toAddVideoId;

    public static Media curVideo;
    public static Media nextVideo;
    public static ListMode selListMode = ListMode.Related;
    public static PlayOrder selPlayOrder = PlayOrder.Sequential;
    public static PlaybackMode playbackMode = PlaybackMode.Local;
    public static VideoPlayer player;
    public static RemoteMediaClient remoteMediaClient;
    public static boolean castReady = false;
    public static boolean ignoreStopAnimating = false;
    public static boolean openedDescription = false;
    public static List<Media> selPlaylistVideos = new ArrayList<>();

    public static List<Media> detailList = new ArrayList<>();
    public static String detailPageToken;
    public static List<String> detailPageTokenSet = new ArrayList<>();
    public static List<String> detailVideoIdList = new ArrayList<>();
    public static String detailPlaylistId;
    public static String fpPageToken = "";
    public static List<String> fpPageTokenSet = new ArrayList<>();
    public static List<String> fpVideoIdList = new ArrayList<>();

    public static Map<String, SoundTouchController> allControllers = new HashMap<>();
    public static List<String> uuids = new ArrayList<>();
    /**
     * Synchronized wrappers make each single get or put atomic across threads. Iterating over one
     * still needs a lock on the map.
     */
    public static Map<String, Integer> volumes = Collections.synchronizedMap(new HashMap<>());
    public static Map<String, Boolean> mutes = Collections.synchronizedMap(new HashMap<>());
    public static Map<String, Integer> basses = Collections.synchronizedMap(new HashMap<>());
    public static Set<String> discoveredIPs = Collections.synchronizedSet(new HashSet<>());
    public static volatile boolean discovering = false;
    public static String ip;
    public static InetAddress inetAddress;

    public static String[] sleepTimes;
    public static int sleepTime = 0;
    public static double devolumePerMin = 0;
    public static double totalDevolume = 0;
    public static int[] infoScrollPosition = new int[2];
    public static int[] settingsScrollPosition = new int[2];
    public static int[] libraryScrollPosition = new int[2];
    public static int canReview = 0;
    public static int canReviewMax = 10;

    /**
     * Group 1 is the date and time, group 2 the optional fraction, and group 3 either Z or an
     * offset with or without a colon.
     */
    private static final Pattern RFC3339 = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})");
    /**
     * Weeks, days, hours, minutes and seconds are all optional. A seconds fraction is accepted and
     * then dropped, and years and months are not matched.
     */
    private static final Pattern ISO_DURATION = Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.\\d+)?S)?)?");

    public static String getUniDevId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads what "yyyy-MM-dd'T'HH:mm:ssZZZZZ" writes on Android ("+09:00" or "Z") or on a JVM
     * ("+0900"), with optional fractional seconds. Returns null if the text does not parse.
     */
    public static Date parseRFC3339Date(String s) {
        if (s == null) return null;
        StringBuilder ascii = new StringBuilder();
        for (char c : s.trim().toCharArray())
            ascii.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10)) : c);
        Matcher m = RFC3339.matcher(ascii);
        if (!m.matches()) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing makes out-of-range fields, such as month 13, fail instead of rolling
            // over.
            format.setLenient(false);
            long time = format.parse(m.group(1)).getTime();
            if (m.group(2) != null)
                time += Math.round(Double.parseDouble("0" + m.group(2)) * 1000);
            // Removing the colon turns both "+09:00" and "+0900" into "+0900".
            String zone = m.group(3).replace(":", "");
            if (!zone.equals("Z")) {
                // Example: "+0530" gives 330 minutes. That local time is ahead of UTC, so 330
                // minutes are subtracted, and a minus sign adds them instead.
                int offset = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3, 5));
                time -= (zone.charAt(0) == '-' ? -offset : offset) * 60000L;
            }
            return new Date(time);
        } catch (Exception e) {
            return null;
        }
    }

    public static Calendar dateToCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Whole 24-hour periods from start to end.
     */
    public static long daysBetween(Calendar start, Calendar end) {
        // Integer division truncates toward zero, so 47 hours gives 1 and a start after the end
        // gives a negative count. Only elapsed milliseconds count, not calendar days.
        return (end.getTimeInMillis() - start.getTimeInMillis()) / (24L * 60 * 60 * 1000);
    }

    /**
     * ISO 8601 duration to a clock label: PT4M13S gives "4:13", PT1H2M3S gives "1:02:03", P0D
     * gives "0:00". Returns null if the text is not a duration.
     */
    public static String convertDuration(String duration) {
        if (duration == null) return null;
        Matcher m = ISO_DURATION.matcher(duration.trim());
        if (!m.matches()) return null;
        try {
            // Example: P1DT2H30M gives hours (0*7+1)*24+2 = 26 and seconds (26*60+30)*60 = 95400,
            // formatted "26:30:00".
            long hours = (value(m.group(1)) * 7 + value(m.group(2))) * 24 + value(m.group(3));
            long seconds = (hours * 60 + value(m.group(4))) * 60 + value(m.group(5));
            return formatTime(seconds * 1000, false);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long value(String group) {
        // An absent optional group counts as zero.
        return group == null ? 0 : Long.parseLong(group);
    }

    /**
     * Digits to a short count: 999 stays "999", 1234 gives "1.2K", 1234567 gives "1.2M". Text that
     * is not a whole number comes back unchanged.
     */
    public static String convertCount(String count) {
        if (count == null) return null;
        long n;
        try {
            n = Long.parseLong(count.trim());
        } catch (NumberFormatException e) {
            return count;
        }
        if (n < 1000) return Long.toString(n);
        String[] units = {"K", "M", "B"};
        long divisor = 1000;
        int unit = 0;
        // Moves up one unit for each factor of 1000 but stops at B, so trillions are shown in
        // billions.
        while (unit < units.length - 1 && n >= divisor * 1000) {
            divisor *= 1000;
            unit++;
        }
        // Tenths are truncated, not rounded. Example: 1234567 over 1000000 gives 12 tenths, shown
        // as "1.2M". 1299 gives "1.2K", and 1000000 gives "1M" because a whole value drops the
        // ".0". From 100 units upward the decimal is dropped too, so 123456789 gives "123M".
        long tenths = n * 10 / divisor;
        String text = (tenths % 10 == 0 || tenths >= 1000) ? Long.toString(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
        return text + units[unit];
    }

    /**
     * A publish time to "N units ago". Returns null if the time does not parse.
     */
    public static String convertTime(String time) {
        Date date = parseRFC3339Date(time);
        if (date == null) return null;
        // A time in the future clamps to zero, which ends as "just now".
        long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
        // Units go from largest to smallest, and the first with a nonzero count wins. So 90
        // seconds gives "1 minute ago" and 400 days gives "1 year ago". Months count as 30 days
        // and years as 365.
        long[] sizes = {365L * 24 * 3600, 30L * 24 * 3600, 7L * 24 * 3600, 24L * 3600, 3600, 60, 1};
        String[] names = {"year", "month", "week", "day", "hour", "minute", "second"};
        for (int i = 0; i < sizes.length; i++) {
            long n = seconds / sizes[i];
            if (n > 0) return n + " " + names[i] + (n > 1 ? "s" : "") + " ago";
        }
        return "just now";
    }

    /**
     * Milliseconds to "H:MM:SS" for a SoundTouch REL_TIME target, or to "M:SS" (under an hour) and
     * "H:MM:SS" for display. Negative values count as 0.
     */
    public static String formatTime(long ms, boolean forSoundTouch) {
        long total = Math.max(0, ms) / 1000;
        long h = total / 3600;
        long m = total % 3600 / 60;
        long s = total % 60;
        // Example: 3723000 ms gives "1:02:03". 83000 ms gives "1:23" for display but "0:01:23" for
        // the speaker.
        if (forSoundTouch || h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * Returns true only when storage permission is already granted. Otherwise it shows the consent
     * dialog and returns false at once; the result reaches the activity's
     * onRequestPermissionsResult with request code 22.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        // The dialog is posted to the UI thread, so this method may be called from a worker. Touch
        // and back cannot close it, and because autoDismiss is off each button dismisses the
        // dialog itself.
        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                .title(R.string.app_name)
                .content("BoTubes needs your permission to save and read BoTubes library on your Android phone or pad. Do you grant the permission?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText("Yes")
                .onPositive((MaterialDialog dialog, DialogAction which) -> {
                    // The system request is made only after Yes. No closes the dialog and reports
                    // nothing back.
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                    dialog.dismiss();
                })
                .negativeText("No")
                .onNegative((MaterialDialog dialog, DialogAction which) -> dialog.dismiss())
                .show());

        return false;
    }

    /**
     * Each returns false on a read or parse error and then leaves its map unchanged.
     */
    public static boolean loadBoTubesPlaylists() {
        return loadLibrary("playlists.json", btPlaylists);
    }

    public static boolean loadBoTubesSubscriptions() {
        return loadLibrary("subscriptions.json", btSubscriptions);
    }

    public static boolean loadFavoritePlaylists() {
        return loadLibrary("favorites.json", fPlaylists);
    }

    /**
     * Saving runs synchronously on the calling thread, and a failure is only printed.
     */
    public static void saveBoTubesPlaylists(Activity activity) {
        saveLibrary("playlists.json", btPlaylists);
    }

    public static void saveBoTubesSubscriptions(Activity activity) {
        saveLibrary("subscriptions.json", btSubscriptions);
    }

    public static void saveFavoritePlaylists(Activity activity) {
        saveLibrary("favorites.json", fPlaylists);
    }

    private static File libraryDir() {
        // A BoTubes folder at the top level of external storage.
        return new File(Environment.getExternalStorageDirectory(), "BoTubes");
    }

    /**
     * The file is a JSON array of [key, value, ...] entries, so the order survives any JSON
     * library. A missing file loads as empty if the folder can be reached; false means the folder
     * or file could not be read.
     */
    private static boolean loadLibrary(String name, Map<String, List<String>> library) {
        try {
            File dir = libraryDir();
            File file = new File(dir, name);
            if (!file.exists())
                return dir.isDirectory() || dir.mkdirs();
            byte[] bytes;
            try (InputStream in = new FileInputStream(file)) {
                bytes = new byte[(int) file.length()];
                int read = 0;
                // Loops because a single read may return fewer bytes than asked for.
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) break;
                    read += n;
                }
            }
            JSONArray entries = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            Map<String, List<String>> loaded = new LinkedHashMap<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONArray entry = entries.getJSONArray(i);
                List<String> values = new ArrayList<>();
                // Element 0 is the key and the rest are its values, with JSON null becoming a null
                // entry. Example: ["Chill", "a", "b"] loads as Chill mapped to [a, b].
                for (int j = 1; j < entry.length(); j++)
                    values.add(entry.isNull(j) ? null : entry.getString(j));
                // A repeated key takes the later entry's values but stays at the first key's
                // position.
                loaded.put(entry.getString(0), values);
            }
            // The target is cleared only after every entry has parsed, so a bad file leaves the
            // current contents as they were.
            library.clear();
            library.putAll(loaded);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void saveLibrary(String name, Map<String, List<String>> library) {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, List<String>> e : library.entrySet()) {
                JSONArray entry = new JSONArray();
                entry.put(e.getKey());
                // A null list is written as a key-only entry, which loads back as an empty list.
                if (e.getValue() != null)
                    for (String value : e.getValue()) entry.put(value == null ? JSONObject.NULL : value);
                entries.put(entry);
            }
            File dir = libraryDir();
            // If the folder still cannot be made, opening the file below throws, and the save is
            // dropped after printing.
            if (!dir.isDirectory()) dir.mkdirs();
            // The file is overwritten whole, in the map's iteration order.
            try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shuffleArray(List<?> list) {
        // Shuffles in place with a default random source.
        Collections.shuffle(list);
    }
}
