package com.rennenia.sleepsheep;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Collections;

import app.billing.BillingHandler;
import app.billing.PlayBillingHandler;
import app.core.BillingConfig;

/**
 * Robolectric's MediaPlayer plays only what a test has described; Play billing answers only
 * through a test's own call.
 */
public class TestSupport {

    public static void registerSounds(Context context) throws IllegalAccessException {
        for (Field field : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + context.getPackageName() + "/" + field.getInt(null)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** What Play billing answers: a purchase of the SKU in the given state (0 purchased, 4 pending). */
    public static void playReports(Context context, BillingHandler.Listener listener, String sku, int state) throws Exception {
        new PlayBillingHandler(context, new BillingConfig("remove_ads", "lullaby_pack", null, null), listener).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                        + ",\"purchaseToken\":\"t\",\"acknowledged\":true}", "sig")));
    }
}
