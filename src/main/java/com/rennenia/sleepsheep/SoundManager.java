package com.rennenia.sleepsheep;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

/**
 * handles playing sounds and lullabies
 */
public class SoundManager {
	/**
	 * Singleton. The pool, maps and context are static and shared by every caller.
	 */
	private static SoundManager instance;

	private static SoundPool soundPool;

	private static HashMap<Integer, Integer> soundIds;

	private static HashMap<Integer, MediaPlayer> musicPlayers; // music

	private final AudioManager audioManager;

	private static Context context;

	private static HashMap<Integer, Integer> streamIds;

	/**
	 * initializes sound manager
	 * 
	 * @param context
	 *            application context
	 */
	@SuppressWarnings("deprecation")
	private SoundManager(Context context) {
		// Keeps the first caller's context for the life of the process; later contexts are
		// ignored.
		SoundManager.context = context;

		musicPlayers = new HashMap<Integer, MediaPlayer>();
		soundIds = new HashMap<Integer, Integer>();
		streamIds = new HashMap<Integer, Integer>();

		// Up to 8 simultaneous streams, one for each looping sound at indices 0 to 7.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

		audioManager = (AudioManager) SoundManager.context.getSystemService(Context.AUDIO_SERVICE);

		loadAllSounds();
	}

	/**
	 * gets instance of sound manager if exists otherwise creates an object
	 * 
	 * @param context
	 * @return the shared instance
	 */
	public static synchronized SoundManager getInstance(Context context) {
		if (instance == null) {
			instance = new SoundManager(context);
		}
		return instance;

	}

	/**
	 * destroy instance
	 */
	public static void release() {
		try {
			// After this, getInstance builds a fresh instance. A null or unstoppable player is
			// skipped; any other exception is logged and skips the remaining cleanup.
			for (MediaPlayer player : musicPlayers.values()) {
				if (player == null) continue;
				try {
					player.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				player.release();
			}
			musicPlayers.clear();
			soundPool.autoPause();
			soundPool.release();

			soundPool = null;

			soundIds.clear();

			instance.audioManager.unloadSoundEffects();
			instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * load music
	 * 
	 * @param index
	 *            index of music
	 * @param resourceId
	 *            resource id of music
	 */
	private void loadMusic(int index, int resourceId) {
		// MediaPlayer.create returns null on failure, so an entry may hold null.
		musicPlayers.put(index, MediaPlayer.create(context, resourceId));
	}
	/**
	 * load all sounds and music using loadMusic and loadSounds methods
	 */
	private void loadAllSounds() {
		// Indices 0 to 7 are SoundPool sounds and 8 to 13 are music players. play and stop split
		// on index < 8, so this split must stay in step with them.
		loadSound(0, R.raw.siatka);
		loadSound(1, R.raw.car);
		loadSound(2, R.raw.suszarka);
		loadSound(3, R.raw.odkurzacz);
		loadSound(4, R.raw.tv);
		loadSound(5, R.raw.heart);
		loadSound(6, R.raw.water);
		loadSound(7, R.raw.windloop);
		loadMusic(8, R.raw.lullaby1);
		loadMusic(9, R.raw.lullaby2);
		loadMusic(10, R.raw.lullaby3);
		loadMusic(11, R.raw.lullaby4);
		loadMusic(12, R.raw.lullaby5);
		loadMusic(13, R.raw.lullaby6);
	}

	/**
	 * load sound
	 * 
	 * @param index
	 *            index of sound
	 * @param resourceId
	 *            resource id of sound
	 */
	private void loadSound(int index, int resourceId) {
		// SoundPool.load is asynchronous. Playing before loading finishes produces no sound.
		soundIds.put(index, soundPool.load(context, resourceId, 1));
	}

	/**
	 * pause all sounds and music
	 */
	public static void pauseAll() {

		Log.d("AutoPauza", "true");
		for (MediaPlayer mp : musicPlayers.values()) {
			if (mp != null && mp.isPlaying()) {
				mp.pause();
			}
		}

		for (int streamId : streamIds.values()) {

			soundPool.stop(streamId);

		}

		// autoPause pauses every active stream in the pool.
		soundPool.autoPause();

	}

	/**
	 * play music using index
	 * 
	 * @param index
	 *            index of music
	 */
	private void playMusic(int index) {
		try {

			// Looping is set on each play because pauseMusic turns it off.
			musicPlayers.get(index).setLooping(true);
			musicPlayers.get(index).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * play sound
	 * 
	 * @param index
	 *            index of sound
	 */
	private void playSound(int index) {
		// The float cast avoids integer division. For example, volume 6 of maximum 15 gives 0.4
		// for both channels.
		final float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Loop -1 repeats forever at rate 1.0. Playing the same index again overwrites the stored
		// stream id.
		final int id = soundPool.play(soundIds.get(index), streamVolume, streamVolume, 1, -1, 1f);
		streamIds.put(index, id);
	}

	/**
	 * player pause music
	 * 
	 * @param index
	 *            index of music
	 */
	private void pauseMusic(int index) {
		try {
			if (musicPlayers.get(index) != null && musicPlayers.get(index).isPlaying()) {
				musicPlayers.get(index).setLooping(false);
				musicPlayers.get(index).pause();
			}
		} catch (Exception e) {
			Toast.makeText(context, "Error " + e, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * stops sound
	 * 
	 * @param index
	 *            index of sound
	 */
	private void stopSound(int index) {
		// Stopping an index that was never played does nothing.
		if (streamIds.containsKey(index)) {
			final int streamId = streamIds.get(index);
			soundPool.stop(streamId);
		}
	}

	/**
	 * plays sounds and music
	 * 
	 * @param index
	 *            index of sound/music
	 */
	public void play(int index) {
		if (index < 8) {
			playSound(index);
		} else {
			playMusic(index);
		}
	}

	/**
	 * stops music or sounds
	 * 
	 * @param index
	 *            index of music or sound
	 */
	public void stop(int index) {
		if (index < 8) {
			stopSound(index);
		} else {
			// Music is paused rather than stopped, so the next play resumes where it left off.
			pauseMusic(index);
		}
	}

}
