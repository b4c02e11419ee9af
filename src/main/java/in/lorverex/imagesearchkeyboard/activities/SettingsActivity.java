package in.lorverex.imagesearchkeyboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.model.UiHelpers;

/**
 * Search settings read by the keyboard. Turning on the reset switch puts every setting back to
 * its default, and the screen is rebuilt to show them.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (getString(R.string.key_clear).equals(key) && prefs.getBoolean(key, false)) {
            UiHelpers.resetDefaultPrefs(this);
            recreate();
        }
    }
}
