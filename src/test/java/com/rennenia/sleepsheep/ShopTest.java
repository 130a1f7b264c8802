/*
 * Robolectric tests of the shop screen, AllElementsShowActivity. Without a network, a buy tap or
 * the remove-ads broadcast opens AlertActivity; with one, the tap reaches billing and shows a
 * toast. TestSupport.playReports feeds purchase results straight into a PlayBillingHandler, whose
 * listener is either the recording listener below or the shop itself. The tests check the stored
 * outcome, the rows hidden on resume, and that only the purchase the shop asked for recreates it.
 */
package com.rennenia.sleepsheep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.utils.AppPrefs;
import com.rennenia.sleepsheep.dialog.AllElementsShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.billing.BillingHandler;
import app.util.SkuInfo;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects each purchase result as "sku=purchased", in the order the reports arrive.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Only purchase results are recorded; the other callbacks are left empty.
     */
    private final BillingHandler.Listener listener = new BillingHandler.Listener() {
        public void onBillingReady(boolean pendingStarted) {
        }

        public void onBillingStarting() {
        }

        public void onSkuDetails(SkuInfo skuInfo) {
        }

        public void onPurchaseResult(String sku, boolean purchased) {
            results.add(sku + "=" + purchased);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The shop plays a lullaby preview, so the raw sounds must be described to the media
        // player shadow.
        TestSupport.registerSounds(context);
    }

    // offline, a buy tap (or the remove-ads dialog's broadcast) opens the offline dialog; online, Play billing answers unavailable
    @Test
    public void buyGoesToBillingOrOfflineDialog() {
        AllElementsShowActivity shop = Robolectric.buildActivity(AllElementsShowActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the test can go back online after the offline checks.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the shop treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shop.findViewById(R.id.shop_activity_adblock_text).performClick();
        Intent offline = shadowOf(shop).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), offline.getComponent().getClassName());
        // The default of -1 makes a missing TYPE extra fail the assert.
        assertEquals(8, offline.getByteExtra("TYPE", (byte) -1));
        context.sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK"));
        // Idling the main looper delivers the broadcast to the shop, which then starts the same
        // offline dialog.
        ShadowLooper.idleMainLooper();
        assertEquals(8, shadowOf(shop).getNextStartedActivity().getByteExtra("TYPE", (byte) -1));

        // Once the network is restored, the pack tap goes to billing, which in this environment
        // ends in the billing_unavailable toast.
        shadowOf(cm).setActiveNetworkInfo(network);
        shop.findViewById(R.id.shop_activity_pack_text).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
    }

    // a purchase Play reports is stored, reaches the listener and hides its rows on return
    @Test
    public void reportedPurchasesHideTheirRows() throws Exception {
        ActivityController<AllElementsShowActivity> controller = Robolectric.buildActivity(AllElementsShowActivity.class).setup();
        AllElementsShowActivity shop = controller.get();
        // State 0 is a purchased report, so the listener gets "remove_ads=true".
        TestSupport.playReports(context, listener, "remove_ads", 0);
        assertEquals(Collections.singletonList("remove_ads=true"), results);
        // The rows are checked only after a pause and resume, so they are refreshed on resume.
        controller.pause().resume();
        assertEquals(View.GONE, shop.findViewById(R.id.shop_activity_adblock_parent).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_activity_pack_parent).getVisibility());

        // The pack purchase hides its own row together with the preview row and the pack title.
        TestSupport.playReports(context, listener, "lullaby_pack", 0);
        controller.pause().resume();
        assertEquals(View.GONE, shop.findViewById(R.id.shop_activity_pack_parent).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.shop_activity_preview_parent).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.shop_activity_pack_title).getVisibility());
    }

    // a purchase that is not PURCHASED stores false
    @Test
    public void pendingPurchaseStoresFalse() throws Exception {
        TestSupport.playReports(context, listener, "lullaby_pack", 0);
        // State 4 is pending; results.get(1) is this second report, and premium stays locked even
        // after the earlier purchased one.
        TestSupport.playReports(context, listener, "lullaby_pack", 4);
        assertEquals("lullaby_pack=false", results.get(1));
        assertFalse(AppPrefs.isPremiumUnlocked(context));
    }

    // only the purchase this screen asked for recreates it, unlocked
    @Test
    public void purchaseAskedForRecreatesTheShop() throws Exception {
        AllElementsShowActivity shop = Robolectric.buildActivity(AllElementsShowActivity.class).setup().get();
        // The shop is the listener here; a purchase it never asked for leaves it alive.
        TestSupport.playReports(context, shop, "remove_ads", 0);
        assertFalse(shop.isDestroyed());
        // Tapping the pack row marks lullaby_pack as the purchase asked for, so a remove_ads
        // report still changes nothing.
        shop.findViewById(R.id.shop_activity_pack_parent).performClick();
        TestSupport.playReports(context, shop, "remove_ads", 0);
        ShadowLooper.idleMainLooper();
        assertFalse(shop.isDestroyed());
        TestSupport.playReports(context, shop, "lullaby_pack", 0);
        ShadowLooper.idleMainLooper();
        // Recreating the shop destroys the old instance, which the test sees through
        // isDestroyed().
        assertTrue(shop.isDestroyed());
    }

    // the preview plays and stops the lullaby sample; the up arrow closes
    @Test
    public void previewPlaysAndStopsAndUpCloses() {
        AllElementsShowActivity shop = Robolectric.buildActivity(AllElementsShowActivity.class).setup().get();
        View preview = shop.findViewById(R.id.shop_sound_prev);
        preview.performClick();
        // The preview's animation runs only while the sample plays, and the second tap clears it.
        assertTrue(preview.getAnimation() != null);
        preview.performClick();
        assertEquals(null, preview.getAnimation());
        assertTrue(shop.getSupportActionBar() != null);
        // A menu item with android.R.id.home stands in for tapping the up arrow.
        shop.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(shop.isFinishing());
    }
}
