package com.rennenia.sleepsheep;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.rennenia.applib.activity.ActionButtonActivity;
import com.rennenia.sleepsheep.dialog.AboutUsActivity;
import com.rennenia.sleepsheep.dialog.AllElementsShowActivity;
import com.rennenia.sleepsheep.dialog.SettingsActivity;
import com.rennenia.sleepsheep.imaging.ImageLayoutHelper;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.rennenia.applib.utils.AppPrefs;

/**
 * Entry screen. It wires its own buttons, counts app opens and may show the rate dialog once.
 */
public class MainActivity extends ActionButtonActivity implements View.OnClickListener {

	private View advertLayout;
	private ImageView grassImage;

	private int imageWidth;
	private int imageHeight;

	/**
	 * Picks the ad slot height from the screen height in dp: over 720 gives 90dp, under 400 gives
	 * 32dp, otherwise 50dp. For example, 1920px at density 3 is 640dp, which gives 50dp, or 150px.
	 */
	private int getAdvertHeight() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		int dpHeight = Math.round(displayMetrics.heightPixels / displayMetrics.density);
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (dpHeight > 720)
				? 90 : (dpHeight < 400) ? 32 : 50, displayMetrics));
	}

	/**
	 * On the first call the width and height fields are still 0. The helper's result replaces
	 * them, with index 0 as width and 1 as height.
	 */
	private void loadImageSize() {
		final ImageLayoutHelper helper = new ImageLayoutHelper();

		int[] imageSize = helper.getScreenSize(this, imageWidth, imageHeight);
		imageWidth = imageSize[0];
		imageHeight = imageSize[1];
	}

	/**
	 * updates open app stats.
	 */
	private void updateOpenStats() {
		// Increment by 1
		AppPrefs.getPrefs(this).edit().putInt("APP_OPEN_TIME", AppPrefs.getPrefs(this).getInt
				("APP_OPEN_TIME", 0) + 1).apply();

		// Retrieve time of first entering and save if it is 0
		if (AppPrefs.getPrefs(this).getLong("APP_FIRST_ENTER_TIME", 0) == 0) {
			// Written only while the stored value is 0, so later opens never move it. On the first
			// launch the 20-hour check that follows therefore fails, and the rate dialog cannot
			// appear.
			AppPrefs.getPrefs(this).edit().putLong("APP_FIRST_ENTER_TIME",
					System.currentTimeMillis()).apply();
		}

		// Show rate me dialog if conditions are met
		maybeShowRateDialog();
	}

	/**
	 * inits views and listeners.
	 */
	private void initViews() {

		ImageView enterimage = (ImageView) findViewById(R.id.appLogo);
		grassImage = (ImageView) findViewById(R.id.trawa_image);
		advertLayout = findViewById(R.id.layout_advert);

		// Bound here because getStartButtonId returns -1, so the base class never binds this
		// button.
		Button startButton = (Button) findViewById(R.id.startbtn);
		startButton.setOnClickListener(this);

		Button otherButton = (Button) findViewById(R.id.other);
		Button shareButton = (Button) findViewById(R.id.share);
		ImageButton facebookButton = (ImageButton) findViewById(R.id.facebook);

		/*
		 * If language is russian decrease buttons font size
		 */
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
			// 14 is in sp, the default unit of setTextSize.
			otherButton.setTextSize(14);
			shareButton.setTextSize(14);
		}

		ImageButton settingsButton = (ImageButton) findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(this);
		ImageButton shopButton = (ImageButton) findViewById(R.id.shop_button);
		shopButton.setOnClickListener(this);
		ImageButton aboutusButton = (ImageButton) findViewById(R.id.about_us_button);
		aboutusButton.setOnClickListener(this);
	}

	/**
	 * hides advert.
	 */
	private void hideAdvert() {
		advertLayout.setVisibility(View.GONE);

		// The new params replace those from the layout, so the grass keeps only bottom alignment
		// and wrap_content sizing.
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup
				.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
				.WRAP_CONTENT);

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		grassImage.setLayoutParams(layoutParams);
	}

	/**
	 * Shows RateMe dialog after some conditions.
	 */
	private void maybeShowRateDialog() {
		// If it is not first time
		if (AppPrefs.getPrefs(this).getLong("APP_FIRST_ENTER_TIME", 0) != 0) {
			// and if 20 hours has passed from the first enter
			if (System.currentTimeMillis() - AppPrefs.getPrefs(this).getLong("APP_FIRST_ENTER_TIME",
					0) > TimeUnit.HOURS.toMillis(20)) {
				// and if the app has been opened at least once
				if (AppPrefs.getPrefs(this).getInt("APP_OPEN_TIME", 0) > 0) {
					// and if the dialog may be shown
					if (canShowRateDialog()) {
						// and if we didn't show the dialog before
						if (!AppPrefs.getPrefs(this).getBoolean("RATE_US_SHOWN", false)) {
							// Show RateMe Dialog
							showRateDialog();

							// Mark as shown
							AppPrefs.getPrefs(this).edit().putBoolean("RATE_US_SHOWN", true)
									.apply();
						}
					}
				}
			}
		}
	}

	// -----OVERRIDE METHODS----- //

	@Override
	protected void updateAdLayout() {
		// size the advert slot unless ads are disabled
		final View advertLayout = findViewById(R.id.layout_advert);
		// The height is set only when the slot exists and the app is not ad-free. It is changed
		// before the base class runs.
		if (advertLayout != null && !AppPrefs.isAdFree(this)) {
			final ViewGroup.LayoutParams advertLayoutParams = advertLayout.getLayoutParams();
			advertLayoutParams.height = getAdvertHeight();
		}

		super.updateAdLayout();
	}

	/**
	 * Whether to present advert.
	 */
	@Override
	protected boolean hasAdvert() {
		return true;
	}

	@Override
	protected int getFacebookButtonId() {
		return R.id.facebook;
	}

	@Override
	protected int getOtherButtonId() {
		return R.id.other;
	}

	@Override
	protected int getShareButtonId() {
		return R.id.share;
	}

	@Override
	protected int getStartButtonId() {
		// findViewById returns null for View.NO_ID.
		return View.NO_ID;
	}

	@Override
	protected void prepareLayout() {
		super.prepareLayout();
		// Runs after the base layout preparation, so the advert slot ends up hidden.
		hideAdvert();
	}

	@Override
	protected boolean isFullscreen() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 0 returning result 2 closes this screen. Every result still reaches the
		// base class.
		if (requestCode == 0 && resultCode == 2) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;

		// Ids not listed leave intent null, so nothing is started.
		switch (view.getId()) {

		case R.id.startbtn: {
			intent = new Intent(this, GameActivity.class);
			break;
		}

		case R.id.settings_button: {
			intent = new Intent(this, SettingsActivity.class);
			break;
		}

		case R.id.shop_button: {
			intent = new Intent(getApplicationContext(), AllElementsShowActivity.class);
			break;
		}

		case R.id.about_us_button: {
			intent = new Intent(this, AboutUsActivity.class);
			break;
		}

		case R.id.share: {
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string
					.sharetopic));
			intent.putExtra(Intent.EXTRA_TITLE, getApplicationContext().getString(R.string
					.sharetext));
			intent.putExtra(Intent.EXTRA_TEXT, getApplicationContext().getString(R.string.sharetext));
			intent.setType("text/plain");
			// The chooser makes the user pick a target app each time.
			intent = Intent.createChooser(intent, getResources().getText(R.string.share));
			break;
		}

		case R.id.facebook: {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://m.facebook.com/SamplePage"));
			break;
		}
		case R.id.other: {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://search?q=pub:Sample+Developer"));
			break;
		}
		}

		if (intent != null) {
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// intent; the tap then does nothing.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public void onCreate(final Bundle savedInstanceState) {
		// Uses the base class's initializeWithOptions in place of super.onCreate.
		super.initializeWithOptions(savedInstanceState, 885, 0, 0);

		// setStatusBarColor exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			window.setStatusBarColor(ContextCompat.getColor(this,R.color.dark_main_dark));
		}

		// Initialize the AdMob SDK
		MobileAds.initialize(this);

		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.splashscreen);

		loadImageSize();
		initViews();
		updateOpenStats();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroying this activity ends the whole process, except on configuration changes, which
		// recreate it. Static state such as the SoundManager instance is lost with it.
		if (isChangingConfigurations()) return;
		System.runFinalization();
		Process.killProcess(Process.myPid());
	}

}
