/*
 * Opens the private preferences file once, in the constructor, and reads the device identifier
 * from it, giving an empty string when none is stored.
 */
package com.renbera.helpers.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.renbera.general.R;

/** Reads the app's preferences file, named by R.string.shared_preferences_key. */
public class SharedPrefsHelperImpl implements SharedPrefsHelper {

    /**
     * Public, so code outside the helper, such as the tests, writes the identifier under the same
     * key that is read here.
     */
    public static final String PREFS_DEVICE_IDENTIFIER = "device_identifier";

    private final SharedPreferences preferences;

    public SharedPrefsHelperImpl(Context context) {
        preferences = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
    }

    @Override
    public String getDeviceIdentifier() {
        return preferences.getString(PREFS_DEVICE_IDENTIFIER, "");
    }
}
