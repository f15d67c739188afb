/*
 * Checks that MediaPreferences, built from a supplier that yields the Robolectric application
 * context, reports the resource defaults when nothing is stored, the stored value when one is
 * saved, and the default again when the stored string is not a number. setUp runs before each
 * test, so each test gets a fresh MediaPreferences.
 */
package com.mirabex.tunekast3.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio engine's buffer settings: defaults from the app's resources, overridden by stored preferences. */
@RunWith(RobolectricTestRunner.class)
public class MediaPreferencesTest {
    private Context context;
    private MediaPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The constructor takes a lambda, not the context itself; the lambda reads the test's
        // context field each time it runs.
        preferences = new MediaPreferences(() -> context);
    }

    @Test
    public void defaultsComeFromResources() throws Exception {
        assertEquals(preferences.getDefaultTotalBufferSize(), preferences.getPrefTotalBufferSize());
        assertEquals(preferences.getDefaultBufferStartPlay(), preferences.getPrefBufferStartPlay());
        // The resource is parsed with Integer.parseInt, so the test throws unless the default is
        // an integer string.
        assertEquals(Integer.parseInt(context.getString(com.mirabex.tunekast3.R.string.total_buffer_size_default)),
                preferences.getPrefTotalBufferSize());
        assertEquals(context.getString(com.mirabex.tunekast3.R.string.audio_mode_default), preferences.getAudioModeDefault());
    }

    @Test
    public void storedValueOverridesAndBadValueFallsBack() {
        // commit, unlike apply, finishes its write before returning, so the getters below see both
        // values; the test relies on these keys being the ones MediaPreferences reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_total_buffer_size", "64000")
                .putString("pref_buffer_start_play", "lots").commit();
        assertEquals(64000, preferences.getPrefTotalBufferSize());
        assertEquals(preferences.getDefaultBufferStartPlay(), preferences.getPrefBufferStartPlay());
    }
}
