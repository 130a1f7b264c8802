/*
 * Drives GameActivity under Robolectric through its sound buttons, locked lullabies, volume bar,
 * ringer toggle, sleep timer, recording playback, phone-call handling and back handling. Each test
 * calls start(), which stores the controller in c and the activity in a; the helpers act on those
 * two fields, and tearDown destroys that activity. A create listener records the shadow of every
 * MediaPlayer in creation order, so helpers can find the newest player for a raw resource.
 * isWarning is preset to true so the warning screen stays closed, except in the test that removes
 * it.
 */
package com.rennenia.sleepsheep;

import static android.content.Context.*;
import static android.media.AudioManager.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.*;
import android.content.*;
import android.media.*;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import com.rennenia.sleepsheep.dialog.AllElementsShowActivity;
import java.io.*;
import java.lang.reflect.Field;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("PrefFile", 0);
	final List<ShadowMediaPlayer> players = new ArrayList<>();
	ActivityController<GameActivity> c;
	GameActivity a;

	@Before
	public void setUp() throws Exception {
		TestSupport.registerSounds(app);
		// Players are appended in creation order, which player() and play() both depend on.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		prefs.edit().putBoolean("isWarning", true).commit();
	}

	@After
	public void tearDown() {
		// Assumes start() has run. The activity is destroyed here only if the test did not already
		// do it.
		if (!a.isDestroyed()) c.destroy();
	}

	GameActivity start() {
		c = Robolectric.buildActivity(GameActivity.class).setup();
		return a = c.get();
	}

	View click(int id) {
		View v = a.findViewById(id);
		v.performClick();
		return v;
	}

	ShadowMediaPlayer player(int res) {
		ShadowMediaPlayer last = null;
		// Keeps the last match, so a sound that has been started more than once resolves to its
		// newest player.
		for (ShadowMediaPlayer p : players) if (p.getSourceResId() == res) last = p;
		return last;
	}

	boolean playing(int res) {
		ShadowMediaPlayer p = player(res);
		return p != null && p.getState() == STARTED;
	}

	String text(int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	void grantPolicyAccess() {
		shadowOf((NotificationManager) app.getSystemService(NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
	}

	/**
	 * soundPool is a static field of SoundManager, which is why the value is read with get(null).
	 */
	static ShadowSoundPool pool() throws Exception {
		Field f = SoundManager.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(null));
	}

	String next() {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Explicit intents give their class name and implicit ones their action. The result is
		// null when nothing was started.
		return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}

	Dialog pick(int offset) throws InterruptedException {
		click(R.id.setTime);
		int m;
		while ((m = LocalTime.now().toSecondOfDay() / 60 + offset) < 0 || m > 1439) Thread.sleep(1000);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// m is split into hours and minutes: m = 125 sets 02:05.
		d.updateTime(m / 60, m % 60);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		return d;
	}

	/**
	 * Creates an empty file at the recording path, making its parent folders first.
	 */
	static File recording() throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), "SleepSheep/RecordActivity.3gp");
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	ShadowMediaPlayer lullaby() {
		// sound9 is the button that plays lullaby1.
		click(R.id.sound9);
		return player(R.raw.lullaby1);
	}

	ShadowTelephonyManager phone() {
		return shadowOf((TelephonyManager) a.getSystemService(TELEPHONY_SERVICE));
	}

	@Test // the warning opens on each start until its box is ticked (stored at once)
	public void warning() {
		// Removing the flag sends the activity back to its default, so the warning opens.
		prefs.edit().remove("isWarning").commit();
		start();
		assertEquals(WarningActivity.class.getName(), next());
		// The warning screen is built from the intent that a fresh game screen started.
		Activity w = Robolectric.buildActivity(WarningActivity.class, shadowOf(start()).getNextStartedActivity()).setup().get();
		w.findViewById(R.id.isremind).performClick();
		assertTrue(prefs.getBoolean("isWarning", false));
		start();
		assertNull(next());
	}

	@Test // each sound plays (1-8 SoundPool, 9-11 MediaPlayer) and spins; a 2nd tap stops it
	public void sounds() throws Exception {
		int[] raws = {R.raw.siatka, R.raw.car, R.raw.suszarka, R.raw.odkurzacz, R.raw.tv, R.raw.heart,
				R.raw.water, R.raw.windloop, R.raw.lullaby1, R.raw.lullaby2, R.raw.lullaby3};
		start();
		for (int i = 0; i < 11; i++) {
			// The buttons are looked up by name, sound1 to sound11, in the same order as raws.
			int id = a.getResources().getIdentifier("sound" + (i + 1), "id", a.getPackageName());
			View b = click(id);
			assertTrue(b.isSelected() && b.getAnimation() != null);
			// The first eight sounds go through the SoundPool and the last three through a
			// MediaPlayer.
			assertEquals(i < 8, pool().wasResourcePlayed(raws[i]));
			assertEquals(i >= 8, playing(raws[i]));
			click(id);
			assertFalse(b.isSelected() || b.getAnimation() != null || playing(raws[i]));
		}
	}

	@Test // locked lullabies stop all sound and open the shop until bought
	public void lullabies() throws Exception {
		int[] ids = {R.id.lullaby_locked_1, R.id.lullaby_locked_2, R.id.lullaby_locked_3};
		start();
		for (int id : ids) {
			// A lullaby is started before each locked tap so the test can check that the tap stops
			// it.
			ShadowMediaPlayer on = lullaby();
			click(id);
			assertNotEquals(STARTED, on.getState());
			assertEquals(AllElementsShowActivity.class.getName(), next());
		}
		// After the lullaby_pack record is written, the activity is paused and resumed before the
		// buttons are tapped again, and lullabies 4 to 6 then play without opening the shop.
		TestSupport.playReports(app, null, "lullaby_pack", 0);
		c.pause().resume();
		for (int id : ids) click(id);
		assertTrue(playing(R.raw.lullaby4) && playing(R.raw.lullaby5) && playing(R.raw.lullaby6));
		assertNull(next());
	}

	@Test // the bar sets the music volume; the volume keys move the bar
	public void volume() {
		start();
		SeekBar bar = a.findViewById(R.id.volumebar);
		AudioManager am = (AudioManager) a.getSystemService(AUDIO_SERVICE);
		// The bar's range matches the music stream's maximum volume.
		assertEquals(am.getStreamMaxVolume(STREAM_MUSIC), bar.getMax());
		bar.setProgress(3);
		assertEquals(3, am.getStreamVolume(STREAM_MUSIC));
		// The stream is set to 9 directly, so the bar can only read 9 after the key if it takes
		// the stream's current value.
		am.setStreamVolume(STREAM_MUSIC, 9, 0);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(9, bar.getProgress());
	}

	@Test // without policy access the ringer offers settings, else toggles silent/normal
	public void ringer() {
		AudioManager am = (AudioManager) app.getSystemService(AUDIO_SERVICE);
		View ringer = start().findViewById(R.id.ringvolume);
		ringer.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, next());
		// Without access the ringer mode stays normal.
		assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
		grantPolicyAccess();
		ringer.performClick();
		assertTrue(ringer.isSelected() && am.getRingerMode() == RINGER_MODE_SILENT);
		ringer.performClick();
		assertFalse(ringer.isSelected() || am.getRingerMode() != RINGER_MODE_NORMAL);
	}

	@Test // the start mode is put back on pause while nothing plays, and on exit
	public void ringerRestored() {
		grantPolicyAccess();
		AudioManager am = (AudioManager) app.getSystemService(AUDIO_SERVICE);
		// Vibrate is used as the starting mode so that restoring it can be told apart from normal.
		am.setRingerMode(RINGER_MODE_VIBRATE);
		start();
		click(R.id.ringvolume);
		click(R.id.sound1);
		c.pause();
		// While sound1 plays, a pause leaves silent mode in place.
		assertEquals(RINGER_MODE_SILENT, am.getRingerMode());
		c.resume();
		// The second tap stops sound1, so nothing plays and the next pause restores vibrate.
		click(R.id.sound1);
		c.pause();
		assertEquals(RINGER_MODE_VIBRATE, am.getRingerMode());
		c.resume();
		click(R.id.ringvolume);
		click(R.id.sound1);
		// Leaving the screen restores the starting mode even while a sound plays.
		c.pause().stop().destroy();
		assertEquals(RINGER_MODE_VIBRATE, am.getRingerMode());
	}

	@Test // a later time starts a countdown that stops all sound at its end
	public void timer() throws Exception {
		// Gives lullaby1 a duration of 600000 ms so it does not end by itself during the 3-minute
		// wait.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.lullaby1), new ShadowMediaPlayer.MediaInfo(600_000, 0));
		start();
		ShadowMediaPlayer on = lullaby();
		pick(2);
		// The target is set to the minute two minutes ahead, so at most 2 minutes remain and the
		// label reads between 00:00:xx and 00:02:xx.
		assertTrue(text(R.id.setTime).matches("00:0[0-2]:\\d\\d"));
		// Three minutes of main-looper time is past the countdown's end.
		idleMainLooper(3, TimeUnit.MINUTES);
		assertEquals("", text(R.id.setTime));
		assertNotEquals(STARTED, on.getState());
	}

	@Test // a past time shows the error toast; a tap while it runs cancels it
	public void timerRules() throws Exception {
		start();
		String label = text(R.id.setTime);
		pick(-2);
		assertEquals(a.getString(R.string.error_time), ShadowToast.getTextOfLatestToast());
		// A rejected time leaves the label as it was.
		assertEquals(label, text(R.id.setTime));
		ShadowMediaPlayer on = lullaby();
		Dialog picker = pick(2);
		// A tap while the countdown runs cancels it and stops the lullaby.
		click(R.id.setTime);
		assertNotEquals(STARTED, on.getState());
		// After a further minute the label stays blank, so no countdown is left running.
		idleMainLooper(1, TimeUnit.MINUTES);
		assertEquals("", text(R.id.setTime));
		click(R.id.setTime);
		// The next tap shows the same picker dialog again.
		assertTrue(picker.isShowing());
	}

	@Test // play loops the recording until tapped again
	public void play() throws Exception {
		// The recording is given a length of 1000 ms, so 3 seconds cover several loops and the
		// player must still be started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		start();
		View play = click(R.id.play);
		ShadowMediaPlayer mp = players.get(players.size() - 1);
		idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(play.isSelected() && mp.getState() == STARTED);
		play.performClick();
		// A second tap moves the player to END, not just paused.
		assertFalse(play.isSelected() || mp.getState() != END);
	}

	@Test // play needs a recording; a missing file shows the no-file dialog
	public void playRules() throws Exception {
		View play = start().findViewById(R.id.play);
		// With no recording on disk the play button is disabled, and the pause and resume make the
		// screen look again after the file is created.
		assertFalse(play.isEnabled());
		File f = recording();
		c.pause().resume();
		assertTrue(play.isEnabled());
		f.delete();
		// The file is deleted and its data source is set to throw, so play reaches its failure
		// path.
		ShadowMediaPlayer.addException(DataSource.toDataSource(f.getAbsolutePath()), new IOException());
		play.performClick();
		TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(a.getString(R.string.no_file), "" + msg.getText());
		assertFalse(play.isSelected());
		Dialog first = ShadowDialog.getLatestDialog();
		play.performClick();
		// Each failed tap shows a new dialog instance.
		assertNotSame(first, ShadowDialog.getLatestDialog());
	}

	@Test // off-hook stops all sound; idle offers the dialog whose Yes restarts them
	public void call() throws Exception {
		start();
		View rain = click(R.id.sound1);
		ShadowMediaPlayer on = lullaby();
		// Going off-hook stops both the SoundPool sound and the MediaPlayer lullaby.
		phone().setCallState(CALL_STATE_OFFHOOK);
		assertNotEquals(STARTED, on.getState());
		assertFalse(rain.isSelected() || rain.getAnimation() != null);
		phone().setCallState(CALL_STATE_IDLE);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.resume_dialog_yes_button).performClick();
		assertFalse(d.isShowing());
		assertTrue(pool().wasResourcePlayed(R.raw.siatka) && playing(R.raw.lullaby1) && rain.getAnimation() != null);
	}

	@Test // Yes restarts only sounds still on; a later unanswered call offers nothing
	public void callRules() {
		start();
		// sound9 is left on while sound10 is turned on and then off, so only lullaby1 is still on
		// when the call starts.
		click(R.id.sound9);
		click(R.id.sound10);
		click(R.id.sound10);
		phone().setCallState(CALL_STATE_OFFHOOK);
		phone().setCallState(CALL_STATE_IDLE);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.resume_dialog_yes_button).performClick();
		assertTrue(playing(R.raw.lullaby1) && !playing(R.raw.lullaby2));
		// A call that rings and returns to idle without going off-hook shows no new dialog.
		phone().setCallState(CALL_STATE_RINGING);
		phone().setCallState(CALL_STATE_IDLE);
		assertSame(d, ShadowDialog.getLatestDialog());
	}

	@Test // back stops all sound; the loader shows until the ad fails; with the ad block it closes at once
	public void back() throws Exception {
		start();
		ShadowMediaPlayer on = lullaby();
		a.onBackPressed();
		assertNotEquals(STARTED, on.getState());
		// Back shows the loader in place of the main view and does not finish yet.
		assertTrue(a.findViewById(R.id.loader_view).isShown() && !a.findViewById(R.id.main_view).isShown());
		assertFalse(a.isFinishing());
		// Running the main looper lets the ad attempt fail, after which the activity finishes.
		idleMainLooper();
		assertTrue(a.isFinishing());
		// Once remove_ads is recorded, a new game screen finishes on back at once and never shows
		// the loader.
		TestSupport.playReports(app, null, "remove_ads", 0);
		start().onBackPressed();
		assertTrue(a.isFinishing() && !a.findViewById(R.id.loader_view).isShown());
	}
}
