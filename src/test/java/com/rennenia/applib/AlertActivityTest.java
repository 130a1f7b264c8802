/*
 * Robolectric tests that drive AlertActivity through the dialog types chosen by its TYPE byte
 * extra. Each check follows the same steps: start the activity through setup, click a view by id,
 * then assert that it finished and inspect the next activity it started, the stored preferences
 * and the broadcasts sent. Preferences and the broadcast list persist across the steps of one
 * test, so the rate status checks depend on the click order.
 */
package com.rennenia.applib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
    /**
     * Passed in as the rate link and expected back as the data of the VIEW intent that Rate
     * starts.
     */
    private static final String LINK = "market://details?id=com.rennenia.sleepsheep";
    /**
     * The broadcast action BaseActivity registers for, which makes the screen behind the dialog
     * buy the ad block.
     */
    private static final String BUY = "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK";
    /**
     * Two share targets; the tests expect the first to get the mail texts and the second the plain
     * text.
     */
    private static final String[] TARGETS = {"com.google.android.gm", "com.example.chat"};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Cast to byte because AlertActivity reads TYPE with getByteExtra.
     */
    private Intent type(int type) {
        return new Intent(app, AlertActivity.class).putExtra("TYPE", (byte) type);
    }

    /**
     * setup runs create, start and resume, so the views exist before any click.
     */
    private static AlertActivity start(Intent intent) {
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    private static AlertActivity click(Intent intent, int id) {
        AlertActivity a = start(intent);
        a.findViewById(id).performClick();
        return a;
    }

    /**
     * Asserts that the dialog finished and pops its next started intent; null means it started
     * nothing. Each intent can be popped only once.
     */
    private static Intent closes(AlertActivity a) {
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Scans every broadcast the application has sent so far in this test.
     */
    private boolean sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    // Rate stores 1 and opens the store link, Later stores 0, No opens the thanks dialog (9) that closes or opens the form
    @Test
    public void rateUs() {
        Intent rate = type(0).putExtra(AlertActivity.RATE_US_LINK_KEY, LINK).putExtra(AlertActivity.FINISH_AFTER_KEY, false);
        Intent store = closes(click(rate, R.id.applib_rateus_button));
        assertEquals(1, AppPrefs.getRateStatus(app));
        assertEquals(Intent.ACTION_VIEW + " " + LINK, store.getAction() + " " + store.getDataString());
        // Later starts nothing and overwrites the stored 1 with 0.
        assertNull(closes(click(rate, R.id.applib_rateus_later)));
        assertEquals(0, AppPrefs.getRateStatus(app));
        // The thanks intent returned here is then started as a dialog of its own.
        Intent thanks = closes(click(rate, R.id.applib_rateus_no));
        assertEquals(9, thanks.getByteExtra("TYPE", (byte) 0));
        assertNull(closes(click(thanks, R.id.applib_alert_offline_negative_button)));
        assertTrue(closes(click(thanks, R.id.applib_alert_offline_positive_button)).getDataString().startsWith("https://docs.google.com/"));
        assertFalse(sent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
    }

    // offline, Rate, No and Buy open the offline dialog (8) and store or buy nothing
    @Test
    public void needsConnection() {
        // With no active network, AppPrefs.isOnline returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Intent rate = type(0).putExtra(AlertActivity.RATE_US_LINK_KEY, LINK);
        for (AlertActivity a : new AlertActivity[]{click(rate, R.id.applib_rateus_button),
                click(rate, R.id.applib_rateus_no), click(type(1), R.id.alert_buy_button)}) {
            // Each of the three clicks leaves its dialog open and starts the offline dialog
            // instead.
            assertEquals(8, shadowOf(a).getNextStartedActivity().getByteExtra("TYPE", (byte) 0));
            assertFalse(a.isFinishing());
        }
        // -1 is the unset default, so neither Rate nor No stored a status.
        assertEquals(-1, AppPrefs.getRateStatus(app));
        assertFalse(sent(BUY));
    }

    private static String message(AlertActivity a) {
        return ((TextView) a.findViewById(R.id.applib_rateus_message)).getText().toString();
    }

    // update prompt (5 required, 4 soft): Update opens Play services' store page, Later closes, No also clears the billing trigger
    @Test
    public void updatePrompt() {
        assertEquals(app.getString(R.string.applib_alert_update_google_play), message(start(type(5))));
        assertEquals(app.getString(R.string.applib_alert_update_google_play_soft), message(start(type(4))));
        assertEquals("market://details?id=com.google.android.gms", closes(click(type(4), R.id.applib_rateus_button)).getDataString());
        assertNull(closes(click(type(5), R.id.applib_rateus_later)));
        // The flag is stored as true first, and the check below reads it with a default of true.
        // The check passes only if No writes false; merely removing the key would not be enough.
        AppPrefs.setFlag(app, "billing_trigger", true);
        assertNull(closes(click(type(5), R.id.applib_rateus_no)));
        assertFalse(AppPrefs.getPrefs(app).getBoolean("billing_trigger", true));
    }

    // remove ads (1): the close button only closes; Buy sends BUY_ADBLOCK and closes
    @Test
    public void removeAds() {
        assertNull(closes(click(type(1), R.id.applib_alert_close_button)));
        assertFalse(sent(BUY));
        assertNull(closes(click(type(1), R.id.alert_buy_button)));
        assertTrue(sent(BUY));
    }

    /**
     * Registers each package as a text/plain ACTION_SEND handler, so the share list shows one row
     * per target in TARGETS order.
     */
    private void addTargets() {
        for (String pkg : TARGETS) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Send";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
    }

    /**
     * The share list is the first child of applib_alert_content. Clicking row i must send
     * ACTION_SEND to TARGETS[i]'s Send class.
     */
    private static Intent share(AlertActivity a, int position) {
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.applib_alert_content)).getChildAt(0);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent sent = closes(a);
        assertEquals(Intent.ACTION_SEND + " " + TARGETS[position] + ".Send", sent.getAction() + " " + sent.getComponent().getClassName());
        return sent;
    }

    // share (6): a mail app gets the subject and the mail text, any other app the plain text
    @Test
    public void share() {
        addTargets();
        Intent intent = type(6).putExtra("share_app_name", "Sheep").putExtra("share_google_app_link", "https://play/x");
        Intent mail = share(start(intent), 0);
        assertEquals("Sheep: an app you'll like", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Trimmed, so extra whitespace around the mail text does not fail the check.
        assertEquals("Hi! I found a great app and I think you'll like it.\nGoogle Play: https://play/x\nCheck it out now!",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        assertEquals("Check out Sheep, a great app for Android!\nGoogle Play: https://play/x\n\nCheck it out now!",
                share(start(intent), 1).getStringExtra(Intent.EXTRA_TEXT));
    }

    // custom share (7): the mail app gets mail_title and mail_msg, any other app def_msg
    @Test
    public void customShare() {
        addTargets();
        Intent intent = type(7).putExtra("def_msg", "plain").putExtra("mail_title", "Subject").putExtra("mail_msg", "<b>mail</b> body");
        Intent mail = share(start(intent), 0);
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The markup is stripped from mail_msg: "<b>mail</b> body" arrives as "mail body".
        assertEquals("mail body", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals("plain", share(start(intent), 1).getStringExtra(Intent.EXTRA_TEXT));
    }

    // offline dialog (8): Settings opens the wireless settings, the other buttons close; type 3 closes at once
    @Test
    public void offlineDialog() {
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, closes(click(type(8), R.id.applib_alert_offline_positive_button)).getAction());
        assertNull(closes(click(type(8), R.id.applib_alert_offline_negative_button)));
        assertNull(closes(click(type(8), R.id.applib_alert_close_button)));
        // Type 3 finishes at once without starting anything.
        assertNull(closes(start(type(3))));
    }
}
