/*
 * Runs the main screen of a sleep-sound player: a grid of toggle buttons loops numbered sounds
 * through SoundManager, a play button loops a recorded file, and a countdown timer stops
 * everything when it ends. onCreate wires things in a fixed order: screen size, then views, then
 * volume, then listeners, then phone listener, and finally it saves the ringer mode. Sound state
 * lives in parallel arrays indexed by sound number, so stopAllPlayback can reset it and a
 * phone-call hang-up can offer to restart the sounds. The ringer mode read at start is saved to
 * preferences and written back on pause or destroy. On back press an interstitial ad may be
 * loaded, and its callbacks close the activity.
 */
package com.rennenia.sleepsheep;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.rennenia.applib.utils.AppPrefs;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.sleepsheep.dialog.AllElementsShowActivity;
import com.rennenia.sleepsheep.imaging.ImageLayoutHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class GameActivity extends BaseActivity {
	private Button setTimeButton;
	private Button recordButton;
	private Button playButton;
	private Button ringVolumeButton;
	private ImageView grassImage;
	private View advertLayout;
	private SeekBar volumeBar;
	private ImageButton lullabyLocked1Button;
	private ImageButton lullabyLocked2Button;
	private ImageButton lullabyLocked3Button;
	private ImageButton sound1Button;
	private ImageButton sound2Button;
	private ImageButton sound3Button;
	private ImageButton sound4Button;
	private ImageButton sound5Button;
	private ImageButton sound6Button;
	private ImageButton sound7Button;
	private ImageButton sound8Button;
	private ImageButton sound9Button;
	private ImageButton sound10Button;
	private ImageButton sound11Button;
	private ImageButton facebookButton;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private View loaderView;
	private View mainView;
	private AudioManager audioManager;
	private ScrollView contentScrollView;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	private Animation rotationAnimation;
	private int minutes;
	private int hours;

	private CountDownTimer countDownTimer;
	private MediaPlayer mediaPlayer;

	private SharedPreferences preferences;
	private MenuItem ringerMenuItem;
	private String recordingPath = "";
	private ImageLayoutHelper viewScaler;
	private Resources resources;
	private InterstitialAd interstitialAd;

	/**
	 * Index is the sound number passed to SoundManager. Buttons sound1 to sound11 use 0 to 10, and
	 * the three lullaby buttons use 11 to 13. Each entry is true while that sound is looping, and
	 * stopAllPlayback sets every entry back to false.
	 */
	private boolean[] soundPlaying = { false, false, false, false, false, false, false, false, false, false, false, false, false, false };
	/**
	 * Copy of soundPlaying taken after each tap, which stopAllPlayback leaves alone. After a call,
	 * resumeSavedSounds uses it to know which sounds were on.
	 */
	private boolean[] soundToggled = new boolean[16];
	/**
	 * The last view tapped for each sound number, kept so the sound can be deselected or restarted
	 * without a button reference.
	 */
	private View[] soundViews = new View[16];
	/**
	 * True while the time picker is open. Together with countDownTimer it decides whether a tap on
	 * setTimeButton opens the picker or cancels the timer.
	 */
	private boolean timePickerShowing = false;
	private boolean unlocked = false;

	/**
	 * Does nothing if a timer already exists, so a second call cannot start a parallel countdown.
	 * onFinish sets the field back to null, which lets a new timer start.
	 */
	private void startTimer(long time) {
		if (countDownTimer == null) {
			setTimeButton.setBackgroundResource(R.drawable.time);
			countDownTimer = new CountDownTimer(time, 500) {

				public void onTick(long millisUntilFinished) {
					// Splits the remaining milliseconds into clock parts. For 5,430,000 ms:
					// seconds = 5430 % 60 = 30, minutes = 90 % 60 = 30, hours = 1, shown as
					// "01:30:30".
					int seconds = (int) (millisUntilFinished / 1000) % 60;
					minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
					hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
					setTimeButton.setText(padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds));
				}

				// When the timer ends it restores the set-time icon, stops all sounds and the
				// recording, and clears the timer reference so the button opens the picker again.
				public void onFinish() {
					setTimeButton.setBackgroundResource(R.drawable.set_time);
					setTimeButton.setText("");
					playButton.setSelected(false);
					stopAllPlayback();
					countDownTimer = null;
					timePickerShowing = false;
				}
			}.start();
		}
	}

	private void toggleRingerMode(View view) {
		// On versions after M, changing the ringer mode needs notification policy access. Without
		// it the user is sent to the access settings screen and the mode is left unchanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			if (!notificationManager.isNotificationPolicyAccessGranted()) {

				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this, R.style.MyDialogTheme);
				dlgAlert.setMessage(R.string.access_ringer_message);
				dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
					}
				});
				dlgAlert.setNegativeButton(R.string.dialog_cancel, null);
				dlgAlert.create().show();

				return;
			}
		}
		AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		// Any mode other than silent, vibrate included, switches to silent. Silent switches back
		// to normal. The button's selected state follows the new mode.
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			view.setSelected(true);
			// The menu item is optional here, so the view state is still updated when there is no
			// menu.
			if (ringerMenuItem == null) return;

			ringerMenuItem.setTitle(R.string.volumeon);
		}
		else {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			view.setSelected(false);
			if (ringerMenuItem == null) return;
			ringerMenuItem.setTitle(R.string.volumeoff);
		}
	}

	/**
	 * Tapping an idle sound stops it first and then plays it, so it starts fresh. Tapping a
	 * playing sound stops it. A null view, as in resumeSavedSounds, changes only the sound and
	 * skips the animation.
	 */
	private void toggleSound(View view, int number) {
		// The animation is loaded again on every toggle and stored in the field that
		// stopAllPlayback resets.
		rotationAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation);
		if (!soundPlaying[number]) {
			SoundManager.getInstance(GameActivity.this).stop(number);
			SoundManager.getInstance(GameActivity.this).play(number);
			if (view != null) {
				view.setAnimation(rotationAnimation);
				view.setSelected(true);
				view.startAnimation(rotationAnimation);
			}

			soundPlaying[number] = true;
		}
		else {
			SoundManager.getInstance(GameActivity.this).stop(number);
			if (view != null) {
				view.setSelected(false);
				view.clearAnimation();
			}

			soundPlaying[number] = false;
		}
	}

	/**
	 * When the app is ad-free it hides the ad strip and pins the grass image to the bottom of the
	 * parent so no gap is left.
	 */
	private void adjustLayoutForAdFree() {
		if (AppPrefs.isAdFree(this)) {
			findViewById(R.id.layout_advert).setVisibility(View.GONE);
			ImageView imageView = (ImageView) findViewById(R.id.imageView1);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imageView.setLayoutParams(params);
		}

	}

	/**
	 * The recording lives at a fixed path under external storage. The play button is enabled only
	 * if that file exists. The same path goes to RecordActivity as its "filename" extra.
	 */
	private void loadRecording() {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsoluteFile(), "/SleepSheep");
		File file = new File(dir, "RecordActivity.3gp");
		recordingPath = file.getAbsolutePath();

		if (playButton != null) {
			playButton.setEnabled(false);
			if (file.exists()) {
				playButton.setEnabled(true);
			}
		}
	}

	/**
	 * Vibrate and silent both count as the quiet state, so the button shows as selected for
	 * either.
	 */
	private void updateRingVolumeState() {
		AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			ringVolumeButton.setSelected(true);
		}
		else {
			ringVolumeButton.setSelected(false);
		}
	}

	private void showInterstitial() {
		interstitialAd.show();
	}

	@Override
	protected void initAdvertLayout() {
		View viewAdvert = findViewById(R.id.layout_advert);
		// The ad height is set before the superclass runs its own setup. The height is skipped
		// when the ad strip is absent or ads are off.
		if (viewAdvert != null && !AppPrefs.isAdFree(this)) {
			ViewGroup.LayoutParams params = viewAdvert.getLayoutParams();
			params.height = getAdvertHeight();
		}

		super.initAdvertLayout();
	}

	/**
	 * Picks the banner height in dp from the screen height in dp: over 720 gives 90, under 400
	 * gives 32, anything else gives 50. It then converts that to pixels. Example: 1920 px at
	 * density 3.0 is 640 dp, which gives 50 dp, or 150 px.
	 */
	private int getAdvertHeight() {
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		int dpHeight = Math.round(display.heightPixels / display.density);

		int dpFinal = 50;
		if (dpHeight > 720) {
			dpFinal = 90;
		}
		else if (dpHeight < 400) {
			dpFinal = 32;
		}

		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpFinal, display));
	}

	@Override
	public void onBackPressed() {
		stopAllPlayback();

		if (!loadInterstitialAd()) {
			finish();
		}
	}

	/**
	 * Pads values under 10 with a leading zero: 7 becomes "07", and 12 stays "12".
	 */
	private static String padTwoDigits(int n) {
		return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
	}

	/**
	 * The lint check is turned off because the superclass is reached through its four-argument
	 * onCreate overload.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 885, 0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.dark_main_dark));
		}
		setContentView(R.layout.main);

		preferences = getSharedPreferences("PrefFile", MODE_PRIVATE);
		// The warning screen opens on top until the "isWarning" preference is true. A missing key
		// counts as false.
		if (!preferences.getBoolean("isWarning", false)) {
			Intent intent = new Intent(getApplicationContext(), WarningActivity.class);
			startActivity(intent);
		}

		// The order matters here. initLayout needs the screen size and viewScaler from
		// initScreenSize. initVolumeControl and setupClickListeners use the views that initLayout
		// finds.
		initScreenSize();
		initLayout();
		initVolumeControl();
		setupClickListeners();
		registerPhoneListener();
		checkSoundToggles();
		// Saves the ringer mode as it was when the screen opened, so restoreRingerMode can put it
		// back later.
		saveRingerMode();
	}

	/**
	 * Shows the stored hours and minutes with the seconds at "00".
	 */
	private void updateSetTimeText() {
		setTimeButton.setText(padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(0));
	}

	private void initVolumeControl() {
		rotationAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation);
		ringVolumeButton = (Button) findViewById(R.id.ringvolume);

		// Hardware volume keys control the music stream, which is the same stream the seek bar
		// shows and sets.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setMax(maxVolume);

		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setProgress(volume);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Every progress change, including one from setProgress, writes the music volume and
			// plays a short feedback sound.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		contentScrollView = (ScrollView) findViewById(R.id.scrollContent);

		// Playback starts disabled. onResume enables it again, and loadRecording then disables it
		// if no recording file exists.
		playButton.setEnabled(false);
		// Creates the shared SoundManager instance early, before any sound button is tapped.
		SoundManager.getInstance(getApplicationContext());

		ringVolumeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleRingerMode(view);
			}
		});
	}

	private void initScreenSize() {
		viewScaler = new ImageLayoutHelper();
		// The helper returns the screen size as {width, height}, and those values are stored in
		// the fields.
		int[] data = viewScaler.getScreenSize(this, screenWidth, screenHeight);
		screenWidth = data[0];
		screenHeight = data[1];
		resources = getResources();
	}

	private void setupClickListeners() {

		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Any running recording playback is released before the recorder opens, so the
				// file is not held open while it is being recorded.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}

					playButton.setSelected(false);
					mediaPlayer.release();
					mediaPlayer = null;
				}
				stopAllPlayback();
				playButton.setSelected(false);
				Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
				intent.putExtra("filename", recordingPath);
				startActivity(intent);
			}
		});

		// A non-null mediaPlayer means the recording is playing, so a tap releases it. Otherwise a
		// new looping player is prepared synchronously; one that fails to prepare is released.
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mediaPlayer != null) {
					mediaPlayer.setLooping(false);
					mediaPlayer.pause();
					mediaPlayer.release();
					mediaPlayer = null;
					view.setSelected(false);
				}
				else {
					// reset puts the new player in its idle state before the data source is set.
					// Looping means the recording repeats until it is tapped again or
					// stopAllPlayback runs.
					mediaPlayer = new MediaPlayer();
					mediaPlayer.reset();
					mediaPlayer.setLooping(true);
					try {
						mediaPlayer.setDataSource(recordingPath);
						mediaPlayer.prepare();
						startPlayback(view);

					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					catch (IllegalStateException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						// The IOException branch is the case where the recording cannot be opened.
						// The user is told, and the player is released so the next tap builds a
						// new one.
						showNoFileDialog();
						e.printStackTrace();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}

			}

			public void startPlayback(View view) {
				view.setSelected(true);
				mediaPlayer.start();
			}
		});

		sound1Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 0);
				// After the toggle, the view and the new on/off state are saved under the same
				// index so they can be restored after a phone call.
				soundViews[0] = view;
				soundToggled[0] = soundPlaying[0];
			}
		});

		sound2Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 1);
				soundViews[1] = view;
				soundToggled[1] = soundPlaying[1];
			}
		});

		sound3Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 2);
				soundViews[2] = view;
				soundToggled[2] = soundPlaying[2];
			}
		});

		sound4Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 3);
				soundViews[3] = view;
				soundToggled[3] = soundPlaying[3];
			}
		});

		sound5Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 4);
				soundViews[4] = view;
				soundToggled[4] = soundPlaying[4];
			}
		});

		sound6Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 5);
				soundViews[5] = view;
				soundToggled[5] = soundPlaying[5];
			}
		});

		lullabyLocked1Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Until updatePremiumState sets unlocked, a tap stops playback and opens the
				// screen that lists all elements instead of playing sound 11.
				if (unlocked) {
					toggleSound(view, 11);
					soundViews[11] = view;
					soundToggled[11] = soundPlaying[11];
				}
				else {
					openAllElements();
				}
			}
		});

		lullabyLocked2Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (unlocked) {
					soundViews[12] = view;
					toggleSound(view, 12);
					soundToggled[12] = soundPlaying[12];
				}
				else {
					openAllElements();
				}
			}
		});

		lullabyLocked3Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (unlocked) {
					toggleSound(view, 13);
					soundViews[13] = view;

					soundToggled[13] = soundPlaying[13];
				}
				else {
					openAllElements();
				}
			}
		});

		sound7Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 6);
				soundViews[6] = view;
				soundToggled[6] = soundPlaying[6];
			}
		});

		sound8Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 7);
				soundViews[7] = view;
				soundToggled[7] = soundPlaying[7];
			}
		});

		sound9Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 8);
				soundViews[8] = view;
				soundToggled[8] = soundPlaying[8];
			}
		});

		sound10Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 9);
				soundViews[9] = view;
				soundToggled[9] = soundPlaying[9];
			}
		});

		sound11Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSound(view, 10);
				soundViews[10] = view;
				soundToggled[10] = soundPlaying[10];
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stopAllPlayback();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/fanpage"));
				startActivity(browserIntent);
			}
		});

		setTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// A tap opens the picker only when no timer runs and no picker is open. Otherwise
				// it acts as a cancel: it stops any timer, resets the button and stops all sound.
				if (!timePickerShowing && countDownTimer == null) {
					// Id 0 is served by onCreateDialog, which builds the time picker.
					showDialog(0);
					timePickerShowing = true;
				}
				else {
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					countDownTimer = null;
					setTimeButton.setBackgroundResource(R.drawable.set_time);
					setTimeButton.setText("");
					stopAllPlayback();
					timePickerShowing = false;
				}
			}
		});
	}

	private void initLayout() {
		// Width divided by height picks the scale ratios. Example: 1080/1920 = 0.5625 is under 0.7
		// with a width of at least 480, so aspect is 0.55 and aspectLogo is 0.4. A ratio of 0.7 or
		// more sets both to 0.35.
		double screenRatio = (double) screenWidth / screenHeight;
		Log.d("SLEEP_SHEEP", "aspect: " + screenRatio);
		double aspect = 0;
		double aspectLogo = 0;
		if (screenRatio < 0.7) {
			if (screenWidth < 480) {
				aspect = 0.60;
			}
			else {
				aspect = 0.55;
			}

		}

		if (screenRatio >= 0.7) {
			aspect = 0.35;
			aspectLogo = 0.35;
		}
		else {
			aspectLogo = 0.4;
		}

		advertLayout = findViewById(R.id.layout_advert);
		loaderView = findViewById(R.id.loader_view);
		mainView = findViewById(R.id.main_view);
		ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
		viewScaler.scaleView(resources, imageView2, aspectLogo, R.drawable.logo, false, true);
		grassImage = (ImageView) findViewById(R.id.imageView1);
		// The grass image gets a ratio of 1, while the other scaled views get fractions between
		// 0.19 and 0.55.
		viewScaler.scaleView(resources, grassImage, 1, R.drawable.trawa, false, false);
		volumeBar = (SeekBar) findViewById(R.id.volumebar);

		viewScaler.scaleView(resources, volumeBar, aspect, R.drawable.volume, false, true);
		setTimeButton = (Button) findViewById(R.id.setTime);
		playButton = (Button) findViewById(R.id.play);
		viewScaler.scaleView(resources, playButton, 0.45, R.drawable.play_off, false, true);
		recordButton = (Button) findViewById(R.id.record);
		viewScaler.scaleView(resources, recordButton, 0.45, R.drawable.record_off, false, true);

		ringVolumeButton = (Button) findViewById(R.id.ringvolume);
		RelativeLayout container1 = (RelativeLayout) findViewById(R.id.container1);
		// Each sound button sits in its own container. The container is scaled with 0.25 and the
		// button inside it with 0.19.
		viewScaler.scaleView(resources, container1, 0.25, R.drawable.button_off, false, true);
		sound1Button = (ImageButton) findViewById(R.id.sound1);
		viewScaler.scaleView(resources, sound1Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container2 = (RelativeLayout) findViewById(R.id.container2);
		viewScaler.scaleView(resources, container2, 0.25, R.drawable.button_off, false, true);
		sound2Button = (ImageButton) findViewById(R.id.sound2);
		viewScaler.scaleView(resources, sound2Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container3 = (RelativeLayout) findViewById(R.id.container3);
		viewScaler.scaleView(resources, container3, 0.25, R.drawable.button_off, false, true);
		sound3Button = (ImageButton) findViewById(R.id.sound3);
		viewScaler.scaleView(resources, sound3Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container4 = (RelativeLayout) findViewById(R.id.container4);
		viewScaler.scaleView(resources, container4, 0.25, R.drawable.button_off, false, true);
		sound4Button = (ImageButton) findViewById(R.id.sound4);
		viewScaler.scaleView(resources, sound4Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container5 = (RelativeLayout) findViewById(R.id.container5);
		viewScaler.scaleView(resources, container5, 0.25, R.drawable.button_off, false, true);
		sound5Button = (ImageButton) findViewById(R.id.sound5);
		viewScaler.scaleView(resources, sound5Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container6 = (RelativeLayout) findViewById(R.id.container6);
		viewScaler.scaleView(resources, container6, 0.25, R.drawable.button_off, false, true);
		sound6Button = (ImageButton) findViewById(R.id.sound6);
		viewScaler.scaleView(resources, sound6Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container41 = (RelativeLayout) findViewById(R.id.container41);
		viewScaler.scaleView(resources, container41, 0.25, R.drawable.button_off, false, true);
		lullabyLocked1Button = (ImageButton) findViewById(R.id.lullaby_locked_1);
		viewScaler.scaleView(resources, lullabyLocked1Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container51 = (RelativeLayout) findViewById(R.id.container51);
		viewScaler.scaleView(resources, container51, 0.25, R.drawable.button_off, false, true);
		lullabyLocked2Button = (ImageButton) findViewById(R.id.lullaby_locked_2);
		viewScaler.scaleView(resources, lullabyLocked2Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container61 = (RelativeLayout) findViewById(R.id.container61);
		viewScaler.scaleView(resources, container61, 0.25, R.drawable.button_off, false, true);
		lullabyLocked3Button = (ImageButton) findViewById(R.id.lullaby_locked_3);
		viewScaler.scaleView(resources, lullabyLocked3Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container7 = (RelativeLayout) findViewById(R.id.container7);
		viewScaler.scaleView(resources, container7, 0.25, R.drawable.button_off, false, true);
		sound7Button = (ImageButton) findViewById(R.id.sound7);
		viewScaler.scaleView(resources, sound7Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container8 = (RelativeLayout) findViewById(R.id.container8);
		viewScaler.scaleView(resources, container8, 0.25, R.drawable.button_off, false, true);
		sound8Button = (ImageButton) findViewById(R.id.sound8);
		viewScaler.scaleView(resources, sound8Button, 0.19, R.drawable.button_off, false, true);

		RelativeLayout container9 = (RelativeLayout) findViewById(R.id.container9);
		viewScaler.scaleView(resources, container9, 0.25, R.drawable.button_off, false, true);
		sound9Button = (ImageButton) findViewById(R.id.sound9);
		viewScaler.scaleView(resources, sound9Button, 0.19, R.drawable.button_lu, false, true);

		RelativeLayout container10 = (RelativeLayout) findViewById(R.id.container10);
		viewScaler.scaleView(resources, container10, 0.25, R.drawable.button_off, false, true);
		sound10Button = (ImageButton) findViewById(R.id.sound10);
		viewScaler.scaleView(resources, sound10Button, 0.19, R.drawable.button_lu, false, true);

		RelativeLayout container11 = (RelativeLayout) findViewById(R.id.container11);
		viewScaler.scaleView(resources, container11, 0.25, R.drawable.button_off, false, true);
		sound11Button = (ImageButton) findViewById(R.id.sound11);
		viewScaler.scaleView(resources, sound11Button, 0.19, R.drawable.button_lu, false, true);

		RelativeLayout container12 = (RelativeLayout) findViewById(R.id.container12);
		viewScaler.scaleView(resources, container12, 0.25, R.drawable.button_off, false, true);
		facebookButton = (ImageButton) findViewById(R.id.facebook);
		viewScaler.scaleView(resources, facebookButton, 0.19, R.drawable.button_lu, false, true);
	}

	private void checkSoundToggles() {
		for (boolean state : soundToggled) {
		}
	}

	private void updatePremiumState() {
		// Reads the premium flag on each resume, so an unlock made on another screen takes effect
		// when the user comes back. The lullaby buttons change background only when the flag is
		// true.
		boolean isPremiumUser = AppPrefs.isPremiumUnlocked(this);
		if (isPremiumUser) {
			lullabyLocked1Button.setBackgroundResource(R.drawable.button_lu);
			lullabyLocked2Button.setBackgroundResource(R.drawable.button_lu);
			lullabyLocked3Button.setBackgroundResource(R.drawable.button_lu);
		}

		unlocked = isPremiumUser;
	}

	/**
	 * Returns true only when ads are on. In that case the loader replaces the main view, and one
	 * of the callbacks later shows the ad or finishes. Returns false when the app is ad-free, and
	 * onBackPressed then finishes directly.
	 */
	private boolean loadInterstitialAd() {
		Log.d("SLEEP_SHEEP", "loading interstitial");
		if (!AppPrefs.isAdFree(this)) {
			showLoader();
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.applib_interstitial_id));
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			interstitialAd.setAdListener(new AdListener() {
				// Closing the ad restores the main view and ends the activity, which completes the
				// back press.
				public void onAdClosed() {
					Log.d("SLEEP_SHEEP", "onAdClosed");
					showMainView();
					finish();
					super.onAdClosed();
				}

				// If the ad fails to load, the activity still finishes, so the back press is not
				// lost.
				public void onAdFailedToLoad(int i) {
					Log.d("SLEEP_SHEEP", "onAdFailedToLoad: " + i);
					showMainView();
					finish();
					super.onAdFailedToLoad(i);
				}

				// Leaving the app through the ad only brings back the main view and does not
				// finish.
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
					showMainView();
				}

				// The ad is shown as soon as it loads.
				public void onAdLoaded() {
					Log.d("SLEEP_SHEEP", "onAdLoaded");
					showInterstitial();
					super.onAdLoaded();
				}
			});
			return true;

		}
		return false;
	}

	@Override
	protected boolean isMainScreen() {
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0: // the time

			Date date = new Date();
			// The picker starts at the current hour and minute in 24-hour format.
			TimePickerDialog timePickerDialog = new TimePickerDialog(GameActivity.this, timeSetListener, date.getHours(), date.getMinutes(), true);
			timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				// Dismissing the picker, whether the time was set or not, clears the flag so the
				// next tap can open it again.
				public void onDismiss(DialogInterface dialog) {
					timePickerShowing = false;
				}
			});
			return timePickerDialog;
		}
		return null;
	}

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		// Picking the current hour and minute does nothing. Any other choice is set on today's
		// date. A future time starts the timer with the difference. Example: at 22:10, choosing
		// 23:00 gives about 50 minutes. A past time such as 21:00 shows an error toast.
		public void onTimeSet(TimePicker view, int hour, int min) {
			long time = -1;
			Date date = new Date();
			if (date.getHours() != hour || (date.getHours() == hour && date.getMinutes() != min)) {
				date.setHours(hour);
				date.setMinutes(min);
				if (date.getTime() > System.currentTimeMillis()) {
					time = date.getTime() - System.currentTimeMillis();
					startTimer(time);
					updateSetTimeText();
				}
				else {
					Toast.makeText(GameActivity.this, R.string.error_time, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		restoreRingerMode();
		stopAllPlayback();
		SoundManager.release();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Both volume keys copy the stream volume into the seek bar at that moment. The key still
		// goes on to the superclass, which returns the result.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops every source of sound and returns the UI to idle: SoundManager sounds, the recorded
	 * playback, button rotations and selected states. It also sets every soundPlaying entry to
	 * false, while soundToggled is left as it was.
	 */
	private void stopAllPlayback() {

		try {
			// A failure to pause is printed and ignored, so the rest of the reset still runs.
			SoundManager.pauseAll();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (mediaPlayer != null) {
			mediaPlayer.pause();
			mediaPlayer.release();
			playButton.setSelected(false);
			mediaPlayer = null;
		}

		sound1Button.clearAnimation();
		sound2Button.clearAnimation();
		sound3Button.clearAnimation();
		sound4Button.clearAnimation();
		lullabyLocked1Button.clearAnimation();
		sound5Button.clearAnimation();
		lullabyLocked2Button.clearAnimation();
		sound6Button.clearAnimation();
		lullabyLocked3Button.clearAnimation();
		sound7Button.clearAnimation();
		sound8Button.clearAnimation();
		sound9Button.clearAnimation();
		sound10Button.clearAnimation();
		sound11Button.clearAnimation();
		for (View view : soundViews) {
			if (view != null) view.setSelected(false);
		}
		rotationAnimation.reset();

		// Redraws the scroll content so the buttons show without their animations and selection.
		contentScrollView.invalidate();

		for (int i = 0; i < soundPlaying.length; i++) {
			soundPlaying[i] = false;
		}

		// release is followed by getInstance, unlike in onDestroy, so sounds can still be started
		// after this stop.
		SoundManager.release();
		SoundManager.getInstance(getApplicationContext());
	}

	private void registerPhoneListener() {
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// resumeOnIdle is set when a call goes off-hook and cleared by a ringing state. A missed
		// call goes from ringing to idle and offers no resume. A call that was answered or placed
		// passes through off-hook, so the resume dialog appears when it ends.
		phoneStateListener = new PhoneStateListener() {
			boolean resumeOnIdle = false;

			@Override
			public void onCallStateChanged(int callState, String incomingNumber) {
				String state;
				switch (callState) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// Going off-hook stops all sound, which is why the list of sounds to resume
					// comes from soundToggled.
					stopAllPlayback();
					resumeOnIdle = true;
					state = "offhook";
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					resumeOnIdle = false;
					state = "Ringing";
					break;

				case TelephonyManager.CALL_STATE_IDLE:
					if (resumeOnIdle) {
						showResumeDialog();
						state = "idle_resume";
					}
					else {
						state = "idle do not resume";
					}

					break;
				default:
					state = "N/A";
					break;
				}
				Log.d("SLEEP_SHEEP", String.format("\nonCallStateChanged: %s", state));
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	// Saved value: 0 = normal, 1 = vibrate, anything else = silent
	private void restoreRingerMode() {
		// Without notification policy access on versions after M, the ringer is left as it is.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			if (!notificationManager.isNotificationPolicyAccessGranted()) {
				return;
			}
		}
		if (preferences == null) {
			preferences = getSharedPreferences("PrefFile", MODE_PRIVATE);
		}

		AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);

		// If nothing was ever saved, the default of 0 restores normal mode.
		if (preferences.getInt("silentMode", 0) == 0) {
			if (audioManager == null) return;
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
		else if (preferences.getInt("silentMode", 0) == 1) {
			if (audioManager == null) return;
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}
		else {
			if (audioManager == null) return;
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}

	// Restarts every sound that was switched on before the call
	private void resumeSavedSounds() {
		int counter = 0;
		// Each toggled index is passed to toggleSound. Because stopAllPlayback set soundPlaying to
		// false, this starts the sound again and its saved view spins once more.
		for (boolean toggled : soundToggled) {
			if (toggled) {
				toggleSound(soundViews[counter], counter);
			}
			counter++;
		}
	}

	/**
	 * Stores the current ringer mode as 0 for normal, 1 for vibrate and 2 for anything else. If
	 * the audio service is unavailable, nothing is written.
	 */
	private void saveRingerMode() {
		AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		if (preferences == null) {
			preferences = getSharedPreferences("PrefFile", MODE_PRIVATE);
		}

		if (audioManager != null) {
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				preferences.edit().putInt("silentMode", 0).apply();
			}
			else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				preferences.edit().putInt("silentMode", 1).apply();
			}
			else {
				preferences.edit().putInt("silentMode", 2).apply();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While any sound still plays, the ringer stays as the user set it. Once all sounds are
		// off, leaving the screen puts back the saved mode.
		if (!isAnySoundPlaying()) {
			restoreRingerMode();
		}
	}

	@Override
	protected void onResume() {
		// Premium state is refreshed before the user can tap a lullaby button. The play button is
		// enabled first so loadRecording can decide its final state.
		updatePremiumState();
		playButton.setEnabled(true);
		updateRingVolumeState();
		adjustLayoutForAdFree();
		loadRecording();
		super.onResume();
	}
	

	private void showNoFileDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(R.string.no_file));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

	private void showResumeDialog() {
		try {
			final Dialog dialog = new Dialog(GameActivity.this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			// The title feature must be requested before setContentView.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.resume_sounds_dialog_layout);

			View noButton = dialog.findViewById(R.id.resume_dialog_no_button);
			noButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			View yesButton = dialog.findViewById(R.id.resume_dialog_yes_button);
			yesButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Yes restarts the sounds that were on before the call. No only closes the
					// dialog.
					resumeSavedSounds();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openAllElements() {
		stopAllPlayback();
		Intent intent = new Intent(getBaseContext(), AllElementsShowActivity.class);
		startActivity(intent);
	}

	/**
	 * Checks only the SoundManager sounds in soundPlaying, not the recorded playback.
	 */
	public boolean isAnySoundPlaying() {
		boolean status = false;
		for (int i = 0; i < soundPlaying.length; i++) {
			if (soundPlaying[i]) {
				status = true;
			}
		}
		return status;

	}

	protected void showLoader() {
		// The loader replaces the main view only when both views exist and the inherited
		// canShowLoader check agrees.
		if (loaderView != null && mainView != null) {
			if (canShowLoader()) {
				loaderView.setVisibility(View.VISIBLE);
				mainView.setVisibility(View.GONE);
			}
		}
	}

	protected void showMainView() {
		// Undoes showLoader. The ad callbacks call it before finishing or after leaving the app.
		if (loaderView != null && mainView != null) {
			loaderView.setVisibility(View.GONE);
			mainView.setVisibility(View.VISIBLE);
		}
	}
}
