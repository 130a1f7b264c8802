/*
 * Holds four SKU strings fixed at construction and returns them through getters. Nothing checks
 * them, so any of them may be null; BaseActivity passes null for the secondary and extra SKUs and
 * uses only the first two.
 */
package app.core;

/**
 * The SKU names of an app's in-app purchases.
 */
public class BillingConfig {
    private final String primarySku;
    private final String premiumSku;
    private final String secondarySku;
    private final String extraSku;

    public BillingConfig(String primarySku, String premiumSku, String secondarySku, String extraSku) {
        this.primarySku = primarySku;
        this.premiumSku = premiumSku;
        this.secondarySku = secondarySku;
        this.extraSku = extraSku;
    }

    public String getPrimarySku() {
        return primarySku;
    }

    public String getPremiumSku() {
        return premiumSku;
    }

    public String getSecondarySku() {
        return secondarySku;
    }

    public String getExtraSku() {
        return extraSku;
    }
}
