/*
 * Static helpers over one private SharedPreferences file named AppPrefs, shared by AppCatalog, the
 * activities and AlertActivity. Every setter uses apply, so a value is visible to the next getter
 * at once and reaches disk asynchronously. Getters return their default while a key is absent. The
 * class also wraps the connectivity check, starts the offline dialog and pauses SoundManager's
 * sound.
 */
package com.rennenia.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.sleepsheep.SoundManager;

import java.util.List;

/**
 * The library's preferences: open stats, promotion settings, rate status, purchases and the
 * promotion server.
 */
public class AppPrefs {

    private static byte lastType;

    public static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * No connectivity service, no active network, or a network that is not connected all give
     * false.
     */
    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Type 8 is the offline dialog, as the needsConnection test confirms.
     */
    public static void showNoConnection(Activity activity) {
        activity.startActivity(new Intent(activity, AlertActivity.class).putExtra("TYPE", (byte) 8));
    }

    public static void setFlag(Context c, String key, boolean value) {
        getPrefs(c).edit().putBoolean(key, value).apply();
    }

    public static void setRateStatus(Context c, int status) {
        getPrefs(c).edit().putInt("RATE_STATUS", status).apply();
    }

    /**
     * -1 until a status has been stored; the tests show 1 after Rate and 0 after Later.
     */
    public static int getRateStatus(Context c) {
        return getPrefs(c).getInt("RATE_STATUS", -1);
    }

    public static void notifyType(byte type) {
        lastType = type;
    }

    /**
     * The sound behind a dialog is SoundManager's. pauseAll fails while no SoundManager exists,
     * and then there is nothing to stop.
     */
    public static void stopBackground() {
        try {
            SoundManager.pauseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isRegistered(Context c) {
        return getPrefs(c).getBoolean("REGISTERED", false);
    }

    /**
     * Sets the flag that isRegistered reads and logs one "registered" event through EventLogger.
     */
    public static void register(Context c) {
        getPrefs(c).edit().putBoolean("REGISTERED", true).apply();
        EventLogger.getInstance(c).track("AppLib", "registered", c.getPackageName(), 1L);
    }

    /**
     * Returns defaultValue until a CAN_TRACK key has been stored; no method here stores one.
     */
    public static boolean canTrack(Context c, boolean defaultValue) {
        return getPrefs(c).getBoolean("CAN_TRACK", defaultValue);
    }

    public static List<ApplicationInfo> getInstalledApps(Context c, int flags) {
        return c.getPackageManager().getInstalledApplications(flags);
    }

    /**
     * Reports can be sent whenever the device is online; no other condition applies.
     */
    public static boolean canSendReports(Context c) {
        return isOnline(c);
    }

    /**
     * The promotion and report server, "SERVER" in the preferences.
     */
    public static String getServer(Context c) {
        // The built-in default is used until a SERVER value is stored.
        return getPrefs(c).getString("SERVER", "https://reports.example");
    }

    /**
     * Each purchase flag has its own key: PRIMARY_PURCHASED is read back by isAdFree,
     * PREMIUM_PURCHASED by isPremiumUnlocked.
     */
    public static void setPrimaryPurchased(Context c, boolean purchased) {
        getPrefs(c).edit().putBoolean("PRIMARY_PURCHASED", purchased).apply();
    }

    public static void setPremiumPurchased(Context c, boolean purchased) {
        getPrefs(c).edit().putBoolean("PREMIUM_PURCHASED", purchased).apply();
    }

    public static void setSecondaryPurchased(Context c, boolean purchased) {
        getPrefs(c).edit().putBoolean("SECONDARY_PURCHASED", purchased).apply();
    }

    /**
     * The ad block is the primary purchase.
     */
    public static boolean isAdFree(Context c) {
        return getPrefs(c).getBoolean("PRIMARY_PURCHASED", false);
    }

    /**
     * The lullaby pack is the premium purchase.
     */
    public static boolean isPremiumUnlocked(Context c) {
        return getPrefs(c).getBoolean("PREMIUM_PURCHASED", false);
    }
}
