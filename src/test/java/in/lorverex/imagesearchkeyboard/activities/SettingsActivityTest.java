/*
 * Checks that the settings screen shows each of five list preferences at its default. It also
 * checks that turning on the key_clear switch writes every default back and leaves the switch
 * itself off.
 */
package in.lorverex.imagesearchkeyboard.activities;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import in.lorverex.imagesearchkeyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void resetSwitchPutsEverySettingBackToItsDefault() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int[] keys = {R.string.key_safe_search, R.string.key_thumb_res, R.string.key_image_res, R.string.key_results_count, R.string.key_layout};
        int[] defaults = {R.string.pref_safe_search_default_value, R.string.pref_thumb_res_default_value,
                R.string.pref_image_res_default_value, R.string.pref_results_count_default_value, R.string.pref_image_layout_default_value};
        for (int i = 0; i < keys.length; i++) {
            ListPreference preference = (ListPreference) activity.findPreference(activity.getString(keys[i]));
            assertEquals(activity.getString(defaults[i]), preference.getValue());
            // Moves each list to its first entry before the reset; for key_layout that entry's
            // value is "1".
            preference.setValueIndex(0);
        }
        assertEquals("1", prefs.getString(activity.getString(R.string.key_layout), null));

        ((SwitchPreference) activity.findPreference(activity.getString(R.string.key_clear))).setChecked(true);
        // Read straight from the shared preferences, so the reset must have been written, not just
        // shown on screen.
        for (int i = 0; i < keys.length; i++) {
            assertEquals(activity.getString(defaults[i]), prefs.getString(activity.getString(keys[i]), null));
        }
        // The switch acts as a one-shot trigger and is stored as false after the reset.
        assertFalse(prefs.getBoolean(activity.getString(R.string.key_clear), true));
    }
}
