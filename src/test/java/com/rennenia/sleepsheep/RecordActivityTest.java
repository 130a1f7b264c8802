/*
 * Robolectric tests of the recording screen. setUp builds GameActivity, taps sound1 and then
 * record, and builds RecordActivity from the intent that GameActivity started. record() grants
 * both permissions, taps start and reads the activity's private recorder through its shadow, so
 * each test can check the recorder's state after a tap, a back press or a teardown. The denial
 * test drives the permission result by hand and follows the dialog to the system settings screen.
 */
package com.rennenia.sleepsheep;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaRecorder.*;

import android.app.*;
import android.content.*;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
	/**
	 * The order matters: denied() asserts that the requested array equals this one element by
	 * element.
	 */
	static final String[] PERMS = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<GameActivity> game;
	Intent intent;
	RecordActivity r;

	@Before
	public void setUp() throws Exception {
		// The game's raw sounds must be described to ShadowMediaPlayer before GameActivity
		// prepares them.
		TestSupport.registerSounds(app);
		// Written before setup() so the value is already stored when GameActivity is created.
		app.getSharedPreferences("PrefFile", 0).edit().putBoolean("isWarning", true).commit();
		game = Robolectric.buildActivity(GameActivity.class).setup();
		// Starting sound1 first lets records() check that tapping record stopped it.
		game.get().findViewById(R.id.sound1).performClick();
		game.get().findViewById(R.id.record).performClick();
		// The intent GameActivity started is kept in a field because closeAndBack() builds more
		// RecordActivity instances from it.
		intent = shadowOf(game.get()).getNextStartedActivity();
		r = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		// Only the game is torn down here; each RecordActivity ends inside its own test.
		game.pause().stop().destroy();
	}

	ShadowMediaRecorder record() throws Exception {
		// With both permissions granted before the tap, start records at once instead of asking,
		// as it does in denied().
		shadowOf(app).grantPermissions(PERMS);
		r.findViewById(R.id.recorderStartStop).performClick();
		// The recorder is a private field, so a rename makes getDeclaredField throw
		// NoSuchFieldException and every test that calls record() fails.
		Field f = RecordActivity.class.getDeclaredField("mediaRecorder");
		f.setAccessible(true);
		return shadowOf((MediaRecorder) f.get(r));
	}

	@Test // record stops all sound and opens the recorder, which records to the file until STOP
	public void records() throws Exception {
		// A null animation on sound1 shows that tapping record stopped the sound setUp started.
		assertNull(game.get().findViewById(R.id.sound1).getAnimation());
		ShadowMediaRecorder m = record();
		File f = new File(Environment.getExternalStorageDirectory(), "SleepSheep/RecordActivity.3gp");
		assertTrue(f.exists() && m.getState() == STATE_RECORDING);
		assertEquals(f.getAbsolutePath(), m.getOutputPath());
		TextView b = r.findViewById(R.id.recorderStartStop);
		// Concatenating with "" turns the CharSequence from getText() into a String for the
		// comparison.
		assertEquals("STOP", "" + b.getText());
		b.performClick();
		assertTrue(m.getState() == STATE_RELEASED && r.isFinishing());
	}

	@Test // start asks for the permissions; a denial shows the dialog to the app's settings
	public void denied() throws Exception {
		r.findViewById(R.id.recorderStartStop).performClick();
		assertArrayEquals(PERMS, shadowOf(r).getLastRequestedPermission().requestedPermissions);
		// Makes ActivityManager report r as the top activity of a running task before the
		// permission result is delivered.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = r.getComponentName();
		shadowOf((ActivityManager) r.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// One granted and one denied entry are enough to bring up the dialog.
		r.onRequestPermissionsResult(9999, PERMS, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's button posted before the started activity is read.
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(r).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
	}

	@Test // Close and back stop the recorder and close; a teardown releases it
	public void closeAndBack() throws Exception {
		ShadowMediaRecorder m = record();
		r.findViewById(R.id.close).performClick();
		assertTrue(m.getState() == STATE_RELEASED && r.isFinishing());
		// The previous activity has finished, so a fresh one is built from the same intent and
		// record() starts a new recorder.
		r = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
		m = record();
		r.onBackPressed();
		assertTrue(m.getState() == STATE_RELEASED && r.isFinishing());
		// The controller is kept so the lifecycle can be driven to destroy without tapping close
		// or pressing back.
		ActivityController<RecordActivity> rc = Robolectric.buildActivity(RecordActivity.class, intent).setup();
		r = rc.get();
		m = record();
		rc.pause().stop().destroy();
		assertEquals(STATE_RELEASED, m.getState());
	}
}
