/*
 * Checks MainActivity's start-up against values in AppPrefs: the open counter APP_OPEN_TIME, the
 * first-open time APP_FIRST_ENTER_TIME, and the rate-us prompt that depends on both. It also
 * checks what each button starts. firstOpenedHoursAgo backdates the stored first-open time to put
 * a start on either side of the 20-hour mark, and click returns the intent that a tap started,
 * which the tests compare by class name or extras.
 */
package com.rennenia.sleepsheep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.utils.AppPrefs;
import com.rennenia.sleepsheep.dialog.AboutUsActivity;
import com.rennenia.sleepsheep.dialog.AllElementsShowActivity;
import com.rennenia.sleepsheep.dialog.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests read the same preference store that the activity writes to.
     */
    private final SharedPreferences prefs = AppPrefs.getPrefs(RuntimeEnvironment.getApplication());

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void firstOpenedHoursAgo(int hours) {
        // With hours = 21 the stored time is now minus 75,600,000 ms.
        prefs.edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours)).commit();
    }

    // full screen, the open counted, the first-open time stored once, the advert hidden;
    // a rotation recreates the screen and keeps the process
    @Test
    public void startCountsOpensAndHidesAdvert() {
        MainActivity activity = start();
        long first = prefs.getLong("APP_FIRST_ENTER_TIME", 0);
        assertTrue(first > 0);
        assertEquals(1, prefs.getInt("APP_OPEN_TIME", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_advert).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second start raises the counter to 2 and leaves the first-open time as stored by the
        // first start.
        start();
        assertEquals(2, prefs.getInt("APP_OPEN_TIME", 0));
        assertEquals(first, prefs.getLong("APP_FIRST_ENTER_TIME", 0));

        // recreate() rebuilds the activity as a rotation would, after which the process must not
        // have been killed.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    // more than 20 hours after the first open the rate-us dialog opens, once
    @Test
    public void ratePromptOpensOnceAfterTwentyHours() {
        firstOpenedHoursAgo(21);
        Intent intent = shadowOf(start()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());
        // TYPE 0 selects the rate-us alert, with a store link for this package and FINISH_AFTER
        // false.
        assertEquals(0, intent.getByteExtra("TYPE", (byte) -1));
        assertEquals("market://details?id=com.rennenia.sleepsheep", intent.getStringExtra(AlertActivity.RATE_US_LINK_KEY));
        assertEquals(false, intent.getBooleanExtra(AlertActivity.FINISH_AFTER_KEY, true));

        // A second start after the prompt has been shown starts nothing.
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    // not within 20 hours, not once rated
    @Test
    public void ratePromptWaitsAndStopsOnceRated() {
        firstOpenedHoursAgo(19);
        assertNull(shadowOf(start()).getNextStartedActivity());

        firstOpenedHoursAgo(21);
        // A rate status of 1 stops the prompt even after 21 hours.
        AppPrefs.setRateStatus(RuntimeEnvironment.getApplication(), 1);
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    /**
     * Returns the intent started by the tap, or null when the tap starts nothing.
     */
    private Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    // each button opens its target; the about screen shows the app's name
    @Test
    public void buttonsOpenTheirTargets() {
        MainActivity activity = start();
        assertEquals(GameActivity.class.getName(), click(activity, R.id.startbtn).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(activity, R.id.settings_button).getComponent().getClassName());
        assertEquals(AllElementsShowActivity.class.getName(), click(activity, R.id.shop_button).getComponent().getClassName());

        Intent share = click(activity, R.id.share);
        // TYPE 6 is the share alert, which receives the app name and web store link as extras.
        assertEquals(6, share.getByteExtra("TYPE", (byte) -1));
        assertEquals("Sleep Sheep", share.getStringExtra("share_app_name"));
        assertEquals("https://play.google.com/store/apps/details?id=com.rennenia.sleepsheep", share.getStringExtra("share_google_app_link"));
        assertEquals("https://m.facebook.com/SamplePage", click(activity, R.id.facebook).getDataString());
        Intent other = click(activity, R.id.other);
        assertEquals(AlertActivity.class.getName(), other.getComponent().getClassName());
        // The "other" button opens AlertActivity with TYPE 10.
        assertEquals(10, other.getByteExtra("TYPE", (byte) -1));

        Intent about = click(activity, R.id.about_us_button);
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        ViewGroup content = (ViewGroup) shadowOf(screen).getContentView();
        // The app name is the text of the first child of the about screen's content view.
        assertEquals("Sleep Sheep", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
