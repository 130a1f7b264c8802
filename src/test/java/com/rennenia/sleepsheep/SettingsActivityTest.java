/*
 * One Robolectric test of SettingsActivity. The ringer button switches AudioManager between normal
 * and silent mode and swaps its background drawable to match. Tapping the row toggles the
 * "ringerOff" flag in "PrefFile", the title uses a typeface other than the default one, and the
 * close button finishes the screen.
 */
package com.rennenia.sleepsheep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.rennenia.sleepsheep.dialog.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Drawables loaded from the same resource share one ConstantState, so comparing states tells
     * which resource a background came from.
     */
    private static boolean shows(View view, int drawable) {
        return view.getBackground().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    // the ringer button switches silent/normal and shows which; the row stores "ringerOff"; bundled font; close
    @Test
    public void settingsSwitchRingerStoreFlagAndClose() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        View ringer = activity.findViewById(R.id.sound_off_button);
        // Confirms the starting mode so that the two taps below are seen to flip it and then flip
        // it back.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(shows(ringer, R.drawable.no_calloff));

        ringer.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(shows(ringer, R.drawable.no_callon));
        ringer.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        View row = activity.findViewById(R.id.soundss_off_layout);
        row.performClick();
        // The default is the opposite of the expected value, so a key that was never written fails
        // the assert.
        assertTrue(activity.getSharedPreferences("PrefFile", 0).getBoolean("ringerOff", false));
        row.performClick();
        assertEquals(false, activity.getSharedPreferences("PrefFile", 0).getBoolean("ringerOff", true));

        // A typeface other than DEFAULT shows that the bundled font was applied to the title.
        assertNotEquals(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.title_settings_text_view)).getTypeface());
        activity.findViewById(R.id.settings_close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
