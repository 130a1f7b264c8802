package com.rennenia.sleepsheep;

import android.content.Context;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * Robolectric's MediaPlayer plays only what a test has described: describes every raw sound.
 */
public class TestSupport {

    public static void registerSounds(Context context) throws IllegalAccessException {
        for (Field field : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + context.getPackageName() + "/" + field.getInt(null)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }
}
