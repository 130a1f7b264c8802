/*
 * Records microphone audio to a 3GP file on external storage behind one start/stop button and a
 * running chronometer. The first tap calls startRecording, which checks RECORD_AUDIO and
 * WRITE_EXTERNAL_STORAGE; if either is missing it requests both. onRequestPermissionsResult then
 * either retries startRecording or shows a dialog that leads to the app's settings. The canStart
 * and recordingStarted flags track progress, and a second tap stops, releases and finishes. The
 * close button, back press and onDestroy each call stop only when recording actually began, then
 * release the recorder and clear the field.
 */
package com.rennenia.sleepsheep;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Activity that present record screen.
 */
public class RecordActivity extends AppCompatActivity {

	private Chronometer timer;
	private MediaRecorder mediaRecorder;
	private String fileName;
	/**
	 * canStart picks what the start/stop button does: true means the next tap starts recording,
	 * false means it stops and closes the screen.
	 */
	private boolean canStart = true;
	private Button startStopButton, closeButton;
	/**
	 * Set only after MediaRecorder.start succeeds; every teardown path checks it before calling
	 * stop, so a recorder that was prepared but never started is only released.
	 */
	private boolean recordingStarted = false;
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; results arriving
	 * with any other code are ignored.
	 */
	public int permissionRequestCode = 9999;

	/**
	 * init views and listeners.
	 */
	private void initViews() {
		// Reads the "filename" extra from the launching intent; startRecording later overwrites
		// this field with the absolute path of the file it prepares, and that path is what the
		// recorder writes to.
		fileName = getIntent().getExtras().getString("filename");

		timer = (Chronometer) findViewById(R.id.timer);

		startStopButton = (Button) findViewById(R.id.recorderStartStop);
		startStopButton.setOnClickListener(startStopListener);

		closeButton = (Button) findViewById(R.id.close);
		closeButton.setOnClickListener(closeListener);
	}

	/**
	 * shows permission denied dialog.
	 */
	private void showPermissionDeniedDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.MyDialogTheme);
		// Not cancelable, so only the settings button or the cancel button closes the dialog.
		builder.setCancelable(false);
		builder.setMessage(R.string.app_requires_microphone);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// Opens this app's system details page, where the user can grant the microphone
				// permission by hand.
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);

				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		final AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	/**
	 * starts recording
	 * 
	 * @throws IOException
	 */
	private void startRecording() throws IOException {
		Log.d("nagrywanie", "STAART");

		// Permission for recording with microphone and for save file to
		// external storage are required
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// If we have permission to do so
			// Try to save this file as file with proper file name to external
			// directory
			try {
				File sdCard = Environment.getExternalStorageDirectory();
				// Output goes to a SleepSheep folder at the external storage root; mkdirs creates
				// it when absent and its result is not checked.
				File dir = new File(sdCard.getAbsoluteFile(), "/SleepSheep");

				dir.mkdirs();

				// Every recording is set up with this same fixed path.
				File file = new File(dir, "RecordActivity.3gp");
				fileName = file.getAbsolutePath();

				// A failed creation only shows a toast, as does any exception in this block; the
				// recorder is still configured with the path afterwards.
				if (!file.exists()) {
					file.createNewFile();
					if (!file.exists()) {
						Toast.makeText(getApplicationContext(), getString(R.string.could_not_create_file),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "ERROR: " + e.toString(), Toast.LENGTH_SHORT)
						.show();

			}

			// create media recorder
			mediaRecorder = new MediaRecorder();
			// MediaRecorder needs source, then output format, then encoder, then output file, all
			// before prepare; calling these setters out of order throws IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			mediaRecorder.setOutputFile(fileName);
			// An IOException from prepare releases the recorder and propagates to the caller before
			// the timer starts.
			try {
				mediaRecorder.prepare();
			} catch (IOException e) {
				mediaRecorder.release();
				mediaRecorder = null;
				throw e;
			}

			// Setting the base to the current elapsed realtime makes the chronometer count from
			// this tap.
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();

			if (mediaRecorder != null) {
				try {

					// recordingStarted blocks a second start on the same recorder; if start
					// throws, the flag stays false and only a toast appears, while the button
					// still switches to STOP below.
					if (!recordingStarted) {
						mediaRecorder.start();
						recordingStarted = true;
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.exception_occured),
							Toast.LENGTH_SHORT).show();
				}
			}

			// Flipping canStart turns the next tap on the same button into a stop-and-close.
			canStart = false;
			startStopButton.setText("STOP");
			startStopButton.setSelected(true);

		} else {
			// We don't have permission for recording and saving to file at
			// once, request permissions
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
		}
	}

	/**
	 * stops recording
	 */
	private void stopRecording() {
		try {
			Log.d("nagrywanie", "STOOP");
			// Any exception from stop or release is caught below, in which case timer.stop is not
			// reached.
			if (mediaRecorder != null && recordingStarted) {
				mediaRecorder.stop();
				recordingStarted = false;
			}
			mediaRecorder.release();

			timer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @return true if the permission request screen is the top activity else false
	 */
	public boolean isPermissionScreenShown() {
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context
				.ACTIVITY_SERVICE);
		// Only the single most recent task is requested; its top activity is inspected next.
		final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks
				(1);

		final ActivityManager.RunningTaskInfo currentTaskInfo = recentTasks.get(0);
		final ComponentName componentInfo = currentTaskInfo.topActivity;

		// Matched by exact class name; any other top activity counts as the permission screen not
		// being shown.
		if ("com.android.packageinstaller.permission.ui.GrantPermissionsActivity"
				.equals(componentInfo.getClassName())) {
			return true;
		}

		return false;
	}

	// -----LISTENERS----- //

	/**
	 * start/stop button click listener
	 */
	private View.OnClickListener startStopListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// An IOException from startRecording leaves canStart true, so the next tap tries
			// again; the stop branch finishes the activity right after releasing the recorder.
			if (canStart) {
				try {
					startRecording();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				stopRecording();
				canStart = true;
				finish();
			}

		}
	};

	/**
	 * close button click listener
	 */
	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (mediaRecorder != null) {

				if (recordingStarted) {
					// Mirrors onBackPressed and onDestroy; setting the field to null makes any
					// later teardown skip the recorder.
					mediaRecorder.stop();
					recordingStarted = false;
				}
				mediaRecorder.release();
				mediaRecorder = null;
			}
			finish();
		}
	};

	// -----OVERRIDE METHODS----- //

	@Override
	public void onBackPressed() {
		if (mediaRecorder != null) {

			if (recordingStarted) {
				mediaRecorder.stop();
				recordingStarted = false;
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Same teardown as the close button, so a screen torn down while recording frees the
		// microphone and the file.
		if (mediaRecorder != null) {

			if (recordingStarted) {
				mediaRecorder.stop();
				recordingStarted = false;
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

			window.setStatusBarColor(ContextCompat.getColor(this,R.color.dark_main_dark));
		}

		// The layout must be set before initViews, whose findViewById calls look up views from
		// R.layout.recorder.
		setContentView(R.layout.recorder);

		initViews();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Any outcome other than the two granted cases, including an empty grantResults array when
		// the request is interrupted, falls to the last branch. That branch shows the settings
		// dialog only when the system permission screen is no longer in front.
		if (requestCode == permissionRequestCode) {
			final int grantedPermissionsSize = grantResults.length;

			// With a single result, both permissions are checked again directly because the other
			// may have been granted earlier; recording starts only when both are held.
			if (grantedPermissionsSize == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Single result granted, start recording once both permissions are held
				try {
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						startRecording();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			} else if (grantedPermissionsSize == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				// Both permissions granted, try to start recording
				try {
					startRecording();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {

				// We don't have permission
				if (!isPermissionScreenShown()) {
					// Permission request screen is not shown
					showPermissionDeniedDialog();
				}
			}
		}
	}

}
