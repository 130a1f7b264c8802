package app.util;

import com.android.billingclient.api.SkuDetails;

/**
 * A purchase's SKU, title and price, as Play billing describes it.
 */
public class SkuInfo {
    public final String sku;
    public final String title;
    public final String price;

    public SkuInfo(SkuDetails details) {
        sku = details.getSku();
        title = details.getTitle();
        price = details.getPrice();
    }
}
