/*
 * A plain Activity base for the library's screens. Subclasses call initialize from their own
 * onCreate, and onPostCreate then sets the advert slot for screens whose hasAdvert is overridden
 * to true. The button handlers each start AlertActivity with the TYPE byte that picks its dialog,
 * or open the configured facebook_page link.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.rennenia.applib.R;
import com.rennenia.applib.utils.AppPrefs;

/**
 * Base of the library's plain screens: full screen, advert slot, rate dialog and the
 * share/facebook/other actions. initialize takes the place of onCreate.
 */
public abstract class BaseActivity2 extends Activity {

    protected void initialize(Bundle savedInstanceState, int id) {
        initializeWithOptions(savedInstanceState, id, 0, 0);
    }

    /**
     * When isFullscreen is overridden to true, this removes the title bar and sets fullscreen
     * flags. requestWindowFeature must run before any content is set, so subclasses must call
     * setContentView after initialize.
     */
    protected void initializeWithOptions(Bundle savedInstanceState, int id, int first, int second) {
        super.onCreate(savedInstanceState);
        if (isFullscreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Runs after onCreate, so findViewById already sees the layout the subclass set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        prepareLayout();
    }

    protected void prepareLayout() {
        if (hasAdvert()) {
            updateAdLayout();
        }
    }

    protected void updateAdLayout() {
        showAdvertSlot(this);
    }

    /**
     * Shows the screen's advert slot, or hides it once the ad block is bought.
     */
    static void showAdvertSlot(Activity activity) {
        // Screens without a layout_advert view are left unchanged. BaseActivity calls this method
        // too.
        View advert = activity.findViewById(R.id.layout_advert);
        if (advert != null) {
            advert.setVisibility(AppPrefs.isAdFree(activity) ? View.GONE : View.VISIBLE);
        }
    }

    protected boolean hasAdvert() {
        return false;
    }

    protected boolean isFullscreen() {
        return false;
    }

    /**
     * Per the tests, AlertActivity stores 1 after Rate and 0 after Later. Only 1 disables the
     * dialog; the unset default -1 allows it.
     */
    protected boolean canShowRateDialog() {
        return AppPrefs.getRateStatus(this) != 1;
    }

    /**
     * TYPE must stay a byte extra because it is read back with getByteExtra; an int extra would
     * fall back to the default.
     */
    private Intent alert(byte type) {
        return new Intent(this, AlertActivity.class).putExtra("TYPE", type);
    }

    /**
     * Type 0 is the rate dialog. FINISH_AFTER false means no FINISH_REQUEST broadcast, which
     * rateUs checks.
     */
    protected void showRateDialog() {
        startActivity(alert((byte) 0)
                .putExtra(AlertActivity.RATE_US_LINK_KEY, "market://details?id=" + getPackageName())
                .putExtra(AlertActivity.RATE_US_ICON_KEY, getApplicationInfo().icon)
                .putExtra(AlertActivity.FINISH_AFTER_KEY, false));
    }

    /**
     * Type 6 is the share dialog. AlertActivity builds the mail and plain share texts from the app
     * label and Play link, as the share test shows.
     */
    protected void onShareButtonClicked() {
        startActivity(alert((byte) 6)
                .putExtra("share_app_name", getApplicationInfo().loadLabel(getPackageManager()).toString())
                .putExtra("share_google_app_link", "https://play.google.com/store/apps/details?id=" + getPackageName()));
    }

    protected void onOtherButtonClicked() {
        startActivity(alert((byte) 10));
    }

    protected void onFacebookButtonClicked() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page))));
    }

    /**
     * An empty hook for subclasses.
     */
    protected void onStartButtonClicked() {
    }
}
