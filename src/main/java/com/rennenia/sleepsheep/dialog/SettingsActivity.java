/*
 * A settings screen with a custom-font title, a close button and a button that switches the device
 * ringer between silent and normal through AudioManager. When the screen opens, the button icon is
 * set from the current ringer mode. Tapping the surrounding layout instead flips a "ringerOff"
 * flag in the "PrefFile" preferences and swaps the icon, leaving the real ringer mode untouched.
 * initViews must run before any click, because onClick reads pref.
 */
package com.rennenia.sleepsheep.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.sleepsheep.R;

public class SettingsActivity extends Activity implements View.OnClickListener {
	private TextView musicOffText;
	private TextView titleText;
	private RelativeLayout settingsLayout;
	private ImageButton soundOffButton;
	private ImageButton closeButton;
	private LinearLayout soundOffLayout;
	/**
	 * Private "PrefFile" preferences; only the "ringerOff" boolean is read and written here.
	 */
	private SharedPreferences pref;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		initViews();
	}
	
	private void initViews()
	{
		loadDisplayMetrics();
		// The font is loaded from assets/fonts; Typeface.createFromAsset throws if the file is
		// absent.
		final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/"+ "vogue_bold.ttf");
		settingsLayout = (RelativeLayout) findViewById(R.id.settings_layout_parent);	
		titleText = (TextView) findViewById(R.id.title_settings_text_view);
		musicOffText = (TextView) findViewById(R.id.music_off_text_view);
		
		titleText.setTypeface(font);
		musicOffText.setTypeface(font);
		
		soundOffButton = (ImageButton) findViewById(R.id.sound_off_button);
		soundOffButton.setOnClickListener(this);
		closeButton = (ImageButton) findViewById(R.id.settings_close_button);
		closeButton.setOnClickListener(this);
		soundOffLayout = (LinearLayout) findViewById(R.id.soundss_off_layout);
		soundOffLayout.setOnClickListener(this);
		pref = getSharedPreferences("PrefFile", MODE_PRIVATE);
		// Runs after soundOffButton is found, because it sets that button's background.
		updateRingerIcon();
	}

	@Override
	public void onClick(View v) {
		SharedPreferences.Editor editor;
		// Read on every click, though only the layout case uses the value.
		boolean ringerOff =pref.getBoolean("ringerOff", false);
		switch (v.getId()) {
		case R.id.sound_off_button:
			AudioManager myAudioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
			// Any mode other than silent, including vibrate, becomes silent. Silent becomes
			// normal, so a phone that was on vibrate comes back as normal after two taps.
			if (myAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {

				myAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				// no_callon marks the silent state, the same mapping that updateRingerIcon uses.
				soundOffButton.setBackgroundResource(R.drawable.no_callon);
			} else {
				myAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				soundOffButton.setBackgroundResource(R.drawable.no_calloff);
			}
			break;
		case R.id.settings_close_button:
			finish();
			break;
		case R.id.soundss_off_layout:
			// Flips only the stored flag and the icon. Example: a stored value of false becomes
			// true and the icon shows no_callon, while the ringer mode stays as it was.
			if (ringerOff) {
				soundOffButton.setBackgroundResource(R.drawable.no_calloff);
				 editor = pref.edit();
				editor.putBoolean("ringerOff", false);
				
			} else {
				soundOffButton.setBackgroundResource(R.drawable.no_callon);
				 editor = pref.edit();
				editor.putBoolean("ringerOff", true);
			}
			// Both branches assign editor, so it is set here. commit writes synchronously before
			// the method returns.
			editor.commit();
			break;
		}

	}

	private void loadDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
	/**
	 * Reads the live ringer mode on each call, so the icon matches changes made outside this
	 * screen.
	 */
	private void updateRingerIcon() {
		AudioManager myAudioManager = (AudioManager) getBaseContext()
				.getSystemService(Context.AUDIO_SERVICE);
		if (myAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
			soundOffButton.setBackgroundResource(R.drawable.no_callon);
		else
			soundOffButton.setBackgroundResource(R.drawable.no_calloff);

	}

}
