package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.core.BillingConfig;
import app.util.SkuInfo;

import java.util.ArrayList;

/*
 * Base class for in-app billing handlers
 */
public abstract class BillingHandler {

    public static String triggerKey = "billing_trigger";

    /**
     * callbacks on purchase result and purchase inventory load result
     */
    public interface Listener {
        /**
         * Callback on billing ready (binding to iab service completed)
         *
         * @param pendingStarted whether a pending purchase launched or not
         */
        void onBillingReady(boolean pendingStarted);

        /**
         * called when a purchase is requested before billing is ready
         */
        void onBillingStarting();

        /**
         * on purchase sku detail loading
         *
         * @param skuInfo purchase sku information
         */
        void onSkuDetails(SkuInfo skuInfo);

        /**
         * Callback on purchase result
         *
         * @param sku      purchase sku
         * @param purchased was purchased successfully
         */
        void onPurchaseResult(String sku, boolean purchased);
    }

    /**
     * per app billing params
     */
    protected Context context;
    protected String skuPremium;
    protected String skuPrimary;
    protected String skuSecondary;

    protected Listener listener;
    protected ArrayList<String> skuList;

    /**
     * triggers a connection to the billing service
     */
    public abstract void connect();

    /**
     * triggers in-app billing purchase
     *
     * @param activity context
     */
    public void buyPrimary(Activity activity) {
        launchPurchase(activity, skuPrimary);
    }

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void release();

    protected abstract void launchPurchase(Activity activity, String skuPremium);

    public abstract void disconnect();

    protected BillingHandler(Context context, BillingConfig builder, Listener listener) {
        this.context = context;

        skuPrimary = builder.getPrimarySku();
        skuPremium = builder.getPremiumSku();
        skuSecondary = builder.getSecondarySku();
        builder.getExtraSku();

        this.listener = listener;

        Log.d("AppLibBilling", "skuPremiumVersion: " + skuPremium);
    }

    public void buyPremium(Activity activity) {
        launchPurchase(activity, skuPremium);
    }

    public static class Builder {
        private final Context context;
        private final BillingConfig params;
        private Listener listener;

        public Builder(Context context, BillingConfig params) {
            this.context = context;
            this.params = params;
        }

        public Builder setListener(BillingHandler.Listener listener) {
            this.listener = listener;

            return this;
        }

        public BillingHandler build() {
            return new PlayBillingHandler(context, params, listener);
        }
    }
}
