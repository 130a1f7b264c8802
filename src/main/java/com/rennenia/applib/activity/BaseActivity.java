package com.rennenia.applib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rennenia.applib.R;
import com.rennenia.applib.utils.AppPrefs;

import app.billing.BillingHandler;
import app.core.BillingConfig;
import app.util.SkuInfo;

/**
 * Base of the screens that sell: billing, the advert slot and the loader. onCreate(Bundle, int)
 * takes the place of onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity implements BillingHandler.Listener {

    private BillingHandler billingHandler;
    private String requestedSku;

    /**
     * AlertActivity's remove-ads dialog asks the screen behind it to buy the ad block.
     */
    private final BroadcastReceiver buyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            purchaseAdBlock();
        }
    };

    protected void onCreate(Bundle savedInstanceState, int id) {
        onCreate(savedInstanceState, id, 0, 0);
    }

    protected void onCreate(Bundle savedInstanceState, int id, int first, int second) {
        super.onCreate(savedInstanceState);
        BillingConfig config = new BillingConfig(getString(R.string.sku_ad_block),
                getString(R.string.sku_lullaby_pack), null, null);
        billingHandler = new BillingHandler.Builder(this, config).setListener(this).build();
        billingHandler.connect();
        registerReceiver(buyReceiver, new IntentFilter("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initAdvertLayout();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(buyReceiver);
        billingHandler.disconnect();
        super.onDestroy();
    }

    protected void initAdvertLayout() {
        BaseActivity2.showAdvertSlot(this);
    }

    protected boolean isMainScreen() {
        return false;
    }

    protected boolean canShowLoader() {
        return isMainScreen();
    }

    protected void purchaseAdBlock() {
        purchase(false);
    }

    protected void purchasePack() {
        purchase(true);
    }

    /**
     * Offline shows the offline dialog; else Play billing sells the pack or the ad block.
     */
    private void purchase(boolean pack) {
        if (!AppPrefs.isOnline(this)) {
            AppPrefs.showNoConnection(this);
            return;
        }
        requestedSku = getString(pack ? R.string.sku_lullaby_pack : R.string.sku_ad_block);
        if (pack) {
            billingHandler.buyPremium(this);
        } else {
            billingHandler.buyPrimary(this);
        }
    }

    @Override
    public void onBillingReady(boolean pendingStarted) {
        if (!pendingStarted) {
            Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBillingStarting() {
        billingHandler.connect();
    }

    @Override
    public void onSkuDetails(SkuInfo skuInfo) {
    }

    /**
     * Purchases restored at connect change nothing on screen; the one this screen asked for
     * recreates it in its unlocked state.
     */
    @Override
    public void onPurchaseResult(String sku, boolean purchased) {
        if (sku.equals(requestedSku)) {
            requestedSku = null;
            if (purchased) {
                recreate();
            }
        }
    }
}
