/*
 * Implements the billing handler on the Play Billing client. connect() builds and starts a client,
 * and after a successful setup it loads details for the configured primary, premium and secondary
 * SKUs, replays owned purchases and fires any purchase requested before the client was ready.
 * Later purchases arrive through onPurchasesUpdated, and both paths feed handlePurchase, which
 * stores ownership in AppPrefs, acknowledges new purchases and notifies the listener.
 * skuDetailsMap must be filled before a purchase can launch, and pendingSku, pendingActivity and
 * initPending carry a request across the asynchronous setup.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.rennenia.applib.utils.AppPrefs;
import app.core.BillingConfig;
import app.util.SkuInfo;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingHandler extends BillingHandler
        implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Built lazily in connect() and set back to null by disconnect(); each use checks for null and
     * isReady() first.
     */
    private BillingClient billingClient = null;
    private BillingClient.Builder clientBuilder;
    /**
     * Maps an SKU id to its loaded details. It is recreated empty on each connect() and filled by
     * the SKU details callback, so a purchase cannot launch until that query has returned the SKU.
     */
    private Map<String, SkuDetails> skuDetailsMap;
    /**
     * Set when a purchase was requested before the client was ready and a listener exists. It
     * makes the next setup outcome answer once with onBillingReady, and is then cleared.
     */
    private boolean initPending;
    /**
     * Keeps connect() from starting a second connection while one is in progress; cleared when
     * setup finishes or the service disconnects.
     */
    private boolean connecting = false;
    /**
     * A purchase request held until setup completes; launchPendingPurchase consumes it.
     */
    private String pendingSku;
    private Activity pendingActivity;


    private void notifySkuDetails(SkuDetails skuDetails) {
        if (listener != null)
            listener.onSkuDetails(new SkuInfo(skuDetails));
    }

    /**
     * Handles only the first SKU of the purchase. A known SKU updates its ownership flag in
     * AppPrefs, and a pending purchase stores false. Only a known SKU in PURCHASED state is
     * acknowledged. An unknown SKU or a null context skips storage and acknowledgement, but the
     * listener still gets the result.
     */
    private void handlePurchase(Purchase purchase) {
        boolean isPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        Log.d("ApplibBilling", "handlingPurchase: " + purchase.getSkus().get(0) + ", purchased:" + isPurchased);
        String sku = purchase.getSkus().get(0);
        boolean needAck = false;
        if (context != null) {
            if (sku.equals(skuPrimary)) {
                AppPrefs.setPrimaryPurchased(context, isPurchased);
                needAck = true;
            } else if (sku.equals(skuPremium)) {
                AppPrefs.setPremiumPurchased(context, isPurchased);
                needAck = true;
            } else if (sku.equals(skuSecondary)) {
                AppPrefs.setSecondaryPurchased(context, isPurchased);
                needAck = true;
            }
            if (needAck && isPurchased) { // acknowledge
                acknowledge(purchase);
            }
        }
        if (listener != null)
            listener.onPurchaseResult(sku, isPurchased);
    }

    public PlayBillingHandler(Context context, BillingConfig builder, Listener listener) {
        super(context, builder, listener);
        // The client itself is built later in connect(). Keeping the builder lets a new client be
        // made after disconnect() nulls the old one. Purchase updates are delivered to this
        // object.
        BillingClient.Builder clientBuilder = BillingClient.newBuilder(context);
        clientBuilder.setListener(this);
        // The library requires this before build(). Pending purchases then reach handlePurchase
        // with a non-PURCHASED state.
        clientBuilder.enablePendingPurchases();
        this.clientBuilder = clientBuilder;
    }

    /**
     * Treats a null or finishing activity as dead. isDestroyed() exists only from API 17, so older
     * devices rely on isFinishing() alone.
     */
    private boolean isActivityAlive(Activity activity) {
        //noinspection SimplifiableIfStatement
        if (activity == null || activity.isFinishing()) return false;
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())
            return true;
        else return false;
    }

    /**
     * Starts the billing flow for the stored request when the activity is alive, the client is
     * ready and details for the SKU are loaded. The pending fields are cleared on both outcomes,
     * so a stored request is tried at most once and dropped if any condition fails. Returns
     * whether the flow was launched.
     */
    private boolean launchPendingPurchase() {
        if (pendingSku != null && isActivityAlive(pendingActivity) &&
                billingClient != null && billingClient.isReady() &&
                skuDetailsMap != null && skuDetailsMap.containsKey(pendingSku)) {
            SkuDetails skuDetails = skuDetailsMap.get(pendingSku);
            if (skuDetails != null) {
                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                flowBuilder.setSkuDetails(skuDetails);
                BillingFlowParams flowParams = flowBuilder.build();
                billingClient.launchBillingFlow(pendingActivity, flowParams);
                pendingSku = null;
                pendingActivity = null;
                return true;
            }
        }
        pendingSku = null;
        pendingActivity = null;
        return false;
    }

    /**
     * Synchronously fetches owned in-app purchases and passes each through handlePurchase, which
     * rewrites its stored flag and notifies the listener. Does nothing when the client is missing
     * or not ready.
     */
    private void queryPurchases() {
        if (billingClient != null && billingClient.isReady()) {
            Log.d("ApplibBilling", "querying purchases...");
            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.d("ApplibBilling", "querying purchases result:" + purchaseResult.getResponseCode() + " list: " + (purchaseResult.getPurchasesList() == null ? "null" : purchaseResult.getPurchasesList().size() + " items"));
            if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    purchaseResult.getPurchasesList() != null && purchaseResult.getPurchasesList().size() > 0) {
                for (Purchase purchase : purchaseResult.getPurchasesList()) {
                    handlePurchase(purchase);
                }
            }
        }
    }

    @Override
    public void connect() {
        Log.d("ApplibBilling", "binding billing");
        // Returns early while a connection attempt is running, so repeated calls do not start
        // overlapping connections.
        if (connecting) return;
        if (billingClient == null) {
            billingClient = clientBuilder.build();
        }

        // Discards details from a previous connection; the query below refills the map.
        skuDetailsMap = new HashMap<>();

        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect before setup finishes answers a waiting purchase request with
                // onBillingReady(false).
                if (initPending && listener != null) {
                    listener.onBillingReady(false);
                    initPending = false;
                }
                connecting = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("ApplibBilling", "Finished initializing billing with result: " + billingResult.getResponseCode());
                // billingClient is null here if disconnect() ran before setup finished.
                if (billingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (initPending && listener != null) {
                        listener.onBillingReady(false);
                        initPending = false;
                    }
                } else {
                    // Only non-empty configured SKUs are queried.
                    skuList = new ArrayList<>();
                    if (skuPrimary != null && !skuPrimary.isEmpty())
                        skuList.add(skuPrimary);
                    if (skuPremium != null && !skuPremium.isEmpty())
                        skuList.add(skuPremium);
                    if (skuSecondary != null && !skuSecondary.isEmpty())
                        skuList.add(skuSecondary);

                    final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            Log.d("ApplibBilling", "Sku Details Query Result: " + billingResult.getResponseCode() + " sku details list: " + (skuDetailsList == null ? "empty" : skuDetailsList.size() + " items"));
                            // Details are recorded only on success. queryPurchases runs after the
                            // map is filled, so detail callbacks come before the restored purchase
                            // results.
                            if (billingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                    notifySkuDetails(skuDetails);
                                }

                                queryPurchases();
                            }

                            // Runs whether or not the query succeeded. On failure the map lacks
                            // the SKU, so the pending request is dropped and onBillingReady
                            // reports false.
                            boolean pendingStarted = launchPendingPurchase();
                            if (initPending && listener != null) {
                                listener.onBillingReady(pendingStarted);
                                initPending = false;
                            }
                        }
                    });
                }

                // Cleared as soon as setup returns, before the SKU details query completes.
                connecting = false;
            }
        });
    }

    /**
     * When the client is not ready, the request is stored, and it is launched only from the
     * details callback inside connect(); a later call overwrites an earlier stored request. When
     * the client is ready, an SKU without loaded details launches nothing and gives no callback.
     */
    @Override
    protected void launchPurchase(Activity activity, String sku) {
        if (billingClient == null || !billingClient.isReady()) {
            if (listener != null) {
                // Set only when a listener exists, since its sole use is to send onBillingReady.
                initPending = true;
                listener.onBillingStarting();
            }
            pendingActivity = activity;
            pendingSku = sku;
        } else if (sku != null && skuDetailsMap != null && skuDetailsMap.containsKey(sku)) {
            SkuDetails skuDetails = skuDetailsMap.get(sku);
            if (skuDetails != null) {
                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                flowBuilder.setSkuDetails(skuDetails);
                BillingFlowParams flowParams = flowBuilder.build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        }
    }

    /**
     * Play Billing reports results through onPurchasesUpdated rather than activity results, so
     * this always returns false.
     */
    @Override
    @Deprecated
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void release() {

    }

    /**
     * Nulling the client makes the next connect() build a fresh one from the saved builder.
     */
    @Override
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Receives acknowledgePurchase results; nothing in this class acts on them.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }

    /**
     * A successful, non-empty list goes through handlePurchase. ITEM_ALREADY_OWNED restores the
     * owned flag through a purchase query. Other codes, such as a user cancel, produce no
     * callback.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // if item already owned querying purchases
            queryPurchases();
        }
    }

    /**
     * Acknowledges only a PURCHASED purchase that is not yet acknowledged, and only while the
     * client is ready; otherwise it does nothing.
     */
    public void acknowledge(Purchase purchase) {
        if (billingClient != null && billingClient.isReady()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder();
                    acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                    AcknowledgePurchaseParams params = acknowledgePurchaseParams.build();
                    billingClient.acknowledgePurchase(params, this);
                }
            }
        }
    }
}
