/*
 * Static wrapper around one SharedPreferences file. initPreference must run before any other
 * method, since they all use the preferences field, which is null until then. Writes go through
 * apply, so they show in memory at once and reach disk later. The user is kept as Gson JSON under
 * PREF_USER_INFO, and SplashActivity takes the presence of that key to mean signed in.
 */
package com.velderen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velderen.model.User;

/** The app's preferences: the chosen language and its labels, the signed-in user, volumes and flags. */
public class PrefUtils {

    private static SharedPreferences preferences;

    public static void initPreference(Context context) {
        // The application context keeps the stored handle from referring to the activity that
        // called this.
        preferences = context.getApplicationContext().getSharedPreferences("velderen_prefs", Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        return preferences.contains(key);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // Absent keys read as the empty string, 0 or false, so a stored default can only be told
        // apart from a missing key with contains.
        return preferences.getString(key, "");
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void addUserInfo(User user) {
        putString("PREF_USER_INFO", new Gson().toJson(user));
    }

    public static User getUserInfo() {
        // Null when no user is stored, for example after clearData.
        return contains("PREF_USER_INFO") ? new Gson().fromJson(getString("PREF_USER_INFO"), User.class) : null;
    }

    /** Signs the user out: keeps only the chosen language and its labels. */
    public static void clearData() {
        SharedPreferences.Editor editor = preferences.edit();
        // The removals wait in the editor and reach the preferences only at apply, so the loop
        // does not change the map it walks.
        for (String key : preferences.getAll().keySet()) {
            if (!key.equals("PREF_LANGUAGE_ID") && !key.equals(LabelUtils.PREF_LABELS)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
