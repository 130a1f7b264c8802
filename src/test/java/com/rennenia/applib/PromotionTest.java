/*
 * Runs the promotion library under Robolectric against a stub PromoServer that each test starts
 * from stubs/server/promo/apps.json. Before each test the server's address is stored as the
 * "SERVER" preference. The tests drive AlertActivity's free-apps dialog, the install checks that
 * AppInstallReceiver schedules as alarms, the action queue that AppCatalog keeps and
 * ActionReporter sends, and the JSON and hex helpers of AppRecord and AdConfig. Results are read
 * back through shadows of the package manager, alarm manager, started activities and log. A second
 * raw HttpServer, other, is created by only one test, and tearDown stops it when it exists.
 */
package com.rennenia.applib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.utils.AppPrefs;
import com.sun.net.httpserver.HttpServer;

import app.promotion.*;
import app.report.ActionReporter;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PromoServer server;
    private HttpServer other;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and server.port() then gives the chosen one, so
        // the URL below always matches the running stub.
        server = PromoServer.start(0, Paths.get("stubs/server/promo/apps.json"));
        // Tests that later stop the server keep this URL, so the library's requests fail and its
        // offline paths run.
        server("http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
        // other stays null in every test except queueKeptWithoutResultOne, hence the null check.
        if (other != null) other.stop(0);
    }

    /**
     * commit() writes synchronously, so the new address is already stored when the activity or
     * reporter reads it.
     */
    private void server(String url) {
        AppPrefs.getPrefs(app).edit().putString("SERVER", url).commit();
    }

    /**
     * Registers each name with the shadow PackageManager so it counts as installed; only
     * packageName is set on the PackageInfo.
     */
    private void install(String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * The four arrays are parallel by index: icon, title, description and link at index 0 make up
     * "Own One", and those at index 1 make up "Own Two".
     */
    private static Intent bundled() {
        return new Intent().putExtra("free_apps_icns", new int[]{R.drawable.logo, R.drawable.play})
                .putExtra("free_apps_titls", new String[]{"Own One", "Own Two"})
                .putExtra("free_apps_descr", new String[]{"First", "Second"})
                .putExtra("free_apps_links", new String[]{"market://details?id=own.one", "market://details?id=own.two"});
    }

    // starts the free-apps dialog (type 10) and waits until its loader has replaced the progress row
    private ListView freeApps(Intent intent) throws InterruptedException {
        // The TYPE extra is put as a byte, matching how other tests read it back with
        // getByteExtra.
        ListView list = Robolectric.buildActivity(AlertActivity.class, intent.setClass(app, AlertActivity.class)
                .putExtra("TYPE", (byte) 10)).setup().get().findViewById(R.id.applib_free_apps_list_view);
        ListAdapter adapter = list.getAdapter();
        // The wait ends when the list is empty, when its last row is no longer a placeholder, or
        // after 100 rounds of 50 ms, which is about 5 seconds. Each round sleeps to give the
        // background load time, then idles the main looper so the posted result reaches the
        // adapter.
        for (int n = 0; n < 100 && adapter.getCount() > 0 && ((AppEntry) adapter.getItem(adapter.getCount() - 1)).isPlaceholder; n++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return list;
    }

    /**
     * Asserts the title and description of the i-th visible child row and returns that row's icon
     * bitmap so the caller can check its size. getChildAt counts laid-out child views, not adapter
     * positions.
     */
    private static Bitmap row(ListView list, int i, String title, String description) {
        View row = list.getChildAt(i);
        assertEquals(title, ((TextView) row.findViewById(R.id.applib_free_apps_appname1)).getText().toString());
        assertEquals(description, ((TextView) row.findViewById(R.id.applib_free_apps_desc1)).getText().toString());
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.applib_free_apps_img1)).getDrawable()).getBitmap();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Passes only when expected lies within [before, after], inclusive. An alarm set 180000 ms
     * after a click must fall between the clock read before the click plus 180000 and the clock
     * read after it plus 180000.
     */
    private static void assertAbout(long expected, long before, long after) {
        assertTrue(expected >= before && expected <= after);
    }

    /**
     * Joins queued actions as "ACTION package" pairs separated by ", ", so an empty queue yields
     * "".
     */
    private String queue() {
        return Arrays.stream(AppCatalog.getActions(app)).map(r -> r.action + " " + r.packageName).collect(Collectors.joining(", "));
    }

    // server list less installed apps: two catalog rows; a click opens the store, queues it, checks in 3 minutes
    @Test
    public void freeAppsFromServer() throws Exception {
        // com.example.colouring is installed, so it drops out of the server's list and two rows
        // are left.
        install("com.example.colouring");
        ListView list = freeApps(new Intent());
        assertEquals(2, list.getChildCount());
        // Both icons must come out 48 px wide.
        assertEquals(48, row(list, 1, "Bedtime Stories", "Short stories read aloud.").getWidth());
        assertEquals(48, row(list, 0, "Little Puzzles", "Simple picture puzzles for kids.").getWidth());
        // Read before the click so that it bounds the alarm time from below.
        long before = System.currentTimeMillis();
        list.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.puzzles", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(queue().endsWith("CLICK_WHEN_ONLINE com.example.puzzles"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // 180000 ms is the 3-minute delay before the install check.
        assertAbout(alarm.triggerAtTime, before + 180000, System.currentTimeMillis() + 180000);
        // The alarm's PendingIntent carries the clicked package as APP_PACKAGE, which is what the
        // later install check needs.
        assertEquals("com.example.puzzles", shadowOf(alarm.operation).getSavedIntent().getStringExtra("APP_PACKAGE"));
    }

    // with the server down the Intent's bundled apps are shown, and a click opens their link
    @Test
    public void bundledAppsWhenServerDown() throws Exception {
        // With the server gone the fetch fails, and the rows come from the bundled extras in their
        // array order.
        server.stop();
        ListView list = freeApps(bundled());
        assertEquals(2, list.getChildCount());
        row(list, 0, "Own One", "First");
        row(list, 1, "Own Two", "Second");
        list.getChildAt(1).performClick();
        assertEquals("market://details?id=own.two", shadowOf(app).getNextStartedActivity().getDataString());
    }

    // a single catalog app left is followed by the first bundled app; the cached list serves offline
    @Test
    public void oneCatalogAppThenCache() throws Exception {
        // With three of the catalog's apps installed, one catalog row remains, and the first
        // bundled app fills the second row.
        install("com.example.colouring", "com.example.puzzles", "com.example.stories");
        ListView list = freeApps(bundled());
        assertEquals(2, list.getChildCount());
        row(list, 0, "Count with Me", "Learn numbers from one to ten.");
        row(list, 1, "Own One", "First");
        // The second dialog is opened with the server stopped, so its catalog row can only come
        // from what the first load stored.
        server.stop();
        list = freeApps(bundled());
        assertEquals(2, list.getChildCount());
        row(list, 0, "Count with Me", "Learn numbers from one to ten.");
    }

    // the free-apps dialog tracks close, back, power and home
    @Test
    public void freeAppsTracksItsExits() {
        server.stop();
        Intent intent = new Intent(app, AlertActivity.class).putExtra("TYPE", (byte) 10);
        // Each line builds a fresh activity and leaves it a different way. The last one only
        // pauses and stops without any key or button, which the dialog logs as home.
        Robolectric.buildActivity(AlertActivity.class, intent).setup().get().findViewById(R.id.applib_alert_close_button).performClick();
        Robolectric.buildActivity(AlertActivity.class, intent).setup().get().onBackPressed();
        Robolectric.buildActivity(AlertActivity.class, intent).setup().get().onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
        Robolectric.buildActivity(AlertActivity.class, intent).setup().pause().stop();
        // All EventLogger messages are joined into one string so that each button tag can be
        // searched for.
        String log = ShadowLog.getLogsForTag("EventLogger").stream().map(l -> l.msg).collect(Collectors.joining(","));
        for (String button : new String[]{"\"X\"", "back", "power", "home"}) {
            assertTrue(log.contains("click_other/button " + button + "/"));
        }
    }

    // the next alarm goes off: its broadcast reaches AppInstallReceiver; returns its time
    private long fire() {
        // Firing alone only queues the broadcast. The following idleMainLooper delivers it to the
        // receiver, and the trigger time is returned so the caller can check the delay.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        return alarm.triggerAtTime;
    }

    // a miss checks again 7 minutes later, the second logs "not installed"; an installed app is queued and reported
    @Test
    public void installCheck() throws Exception {
        // The method value 2 stored here reappears as "Method":2 in the report checked below.
        AppPrefs.getPrefs(app).edit().putInt("Feat", 15).putInt("APPSFORYOUMETHOD", 2).commit();
        AppInstallReceiver.scheduleInstall(app, "com.example.Puzzles", "METHOD_A4U");
        long before = System.currentTimeMillis();
        // The first firing finds com.example.Puzzles missing and schedules another check. The
        // second must trigger 420000 ms, which is 7 minutes, after this call.
        fire();
        assertAbout(fire(), before + 420000, System.currentTimeMillis() + 420000);
        assertTrue(ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(l -> l.msg.contains("not installed/com.example.Puzzles")));
        // A missed install sends no report.
        assertTrue(server.reports().isEmpty());
        AppInstallReceiver.scheduleInstall(app, "com.example.stories", "METHOD_A4U");
        // The app is installed after scheduling but before firing, so the check finds it.
        install("com.example.stories");
        fire();
        assertTrue(server.reports().get(0).contains("{\"Method\":2,\"Action\":\"INSTALLED\",\"Package\":\"com.example.stories\"}"));
        // The queue is empty after the report, so the reported action was removed.
        assertEquals("", queue());
    }

    // the queue stays when the report fails or the answer lacks result 1
    @Test
    public void queueKeptWithoutResultOne() throws Exception {
        // Queues a single DISPLAY action for method 2.
        AppCatalog.logEvent(app, 2, "DISPLAY", "com.example.puzzles");
        server.stop();
        // With the server stopped the send fails and the queued action must stay.
        new ActionReporter(app).send();
        assertEquals("DISPLAY com.example.puzzles", queue());
        // A stand-alone server answers every path with status 200 and the 12-byte body
        // {"result":0}. The 12 passed to sendResponseHeaders is that body's length.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", e -> { e.sendResponseHeaders(200, 12); e.getResponseBody().write("{\"result\":0}".getBytes()); e.close(); });
        other.start();
        // Points the library at the stand-alone server, whose reply carries result 0 instead of 1.
        server("http://127.0.0.1:" + other.getAddress().getPort());
        new ActionReporter(app).send();
        assertEquals("DISPLAY com.example.puzzles", queue());
    }

    // parseIds reads 3-digit hex ids and drops the caller's id; toHex pads to 3 digits
    @Test
    public void hexIds() {
        // toHex gives three lower-case hex digits: 1 gives "001", 42 gives "02a" and 3071 gives
        // "bff".
        assertEquals("001 02a bff", AppRecord.toHex(1) + " " + AppRecord.toHex(42) + " " + AppRecord.toHex(3071));
        // "011", "02a" and "bff" parse to 17, 42 and 3071. 42 is the caller's id and is dropped,
        // which leaves {17, 3071}.
        assertArrayEquals(new int[]{17, 3071}, AppRecord.parseIds(AppRecord.toHex(17) + "02a" + "bff", 42));
        // When only the caller's id is present the result is null rather than an empty array.
        assertNull(AppRecord.parseIds("02a", 42));
    }

    // buildEntry takes the locale's text, else EN's
    @Test
    public void buildEntryFallsBackToEnglish() {
        // For "PL" the stub's catalog yields ids 256 and 3071.
        assertArrayEquals(new int[]{256, 3071}, AppCatalog.fetchAppIds(app, 0, "PL"));
        assertEquals("Bajki na dobranoc", AppCatalog.buildEntry(app, 256, (byte) 0, "PL").title);
        // App 42 has no PL text in the stub, so its title comes from the EN row, while the store
        // link is built from its package.
        AppEntry puzzles = AppCatalog.buildEntry(app, 42, (byte) 0, "PL");
        assertEquals("Little Puzzles market://details?id=com.example.puzzles", puzzles.title + " " + puzzles.detailUrl);
    }

    /**
     * Reads each key as a string and joins them with spaces, so numbers such as timeout 5 compare
     * as "5".
     */
    private static String row(ContentValues values, String... keys) {
        return Arrays.stream(keys).map(values::getAsString).collect(Collectors.joining(" "));
    }

    // AppRecord, Translation and AdConfig rows from the server's JSON
    @Test
    public void rowsFromJson() throws Exception {
        // org.json parses leniently, so the unquoted keys and single-quoted strings here are
        // accepted.
        AppRecord record = AppRecord.fromJson(new JSONObject("{AppId:42,Package:'com.example.puzzles',Version:'1.0'}"));
        assertEquals("42 com.example.puzzles 1.0", row(record.toContentValues(), "AppId", "Package", "Version"));
        record.addTranslation(new JSONObject("{AppId:42,Lang:'DE',Title:'T',Description:'D',AppList:'011'}"));
        assertEquals("42 DE T D 011", row(record.getTranslationValues()[0], "AppId", "Lang", "Title", "Description", "AppList"));
        ContentValues ad = new AdConfig(new JSONObject("{AdProvider:'p',AdType:'i',PubId:'x',timeout:5}")).toContentValues();
        assertEquals("p i x 5", row(ad, "AdProvider", "AdType", "PubId", "timeout"));
    }
}
