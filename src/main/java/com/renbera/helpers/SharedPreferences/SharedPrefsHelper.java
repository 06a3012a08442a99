/*
 * One read-only accessor for the stored device identifier.
 */
package com.renbera.helpers.SharedPreferences;

public interface SharedPrefsHelper {

    /** The device's identifier, or "" when none is stored. */
    String getDeviceIdentifier();
}
