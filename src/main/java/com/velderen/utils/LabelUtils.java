/*
 * Downloads the label texts for the chosen language, stores the response's data object as a JSON
 * string in the preferences, and looks labels up by key from that string. getLabel caches the
 * parsed JSONObject and parses again only when the stored string differs, so newly downloaded
 * labels take effect on the next lookup.
 */
package com.velderen.utils;

import android.content.Context;

import com.velderen.api.ApiCall;
import com.velderen.api.OnApiResponse;

import org.json.JSONObject;

/** The texts of the screens, in the chosen language, as api/language-text gives them. */
public class LabelUtils {

    static final String PREF_LABELS = "PREF_LABELS";

    private static String labelsJson;
    private static JSONObject labels;

    public interface OnLanguageRetrieved {
        void onSuccess();

        void onFailed();
    }

    public static String getLabel(Context context, String key) {
        String json = PrefUtils.getString(PREF_LABELS);
        try {
            // labelsJson starts null and json is never null, so the first call always parses.
            if (!json.equals(labelsJson)) {
                // With no stored labels the object is empty, so optString returns the empty string
                // for every key.
                labels = new JSONObject(json.isEmpty() ? "{}" : json);
                labelsJson = json;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Bad JSON gives an empty label and leaves the cache unchanged, so the next call tries
            // to parse again.
            return "";
        }
        return labels.optString(key);
    }

    public static void getLabelsFromWeb(Context context, OnLanguageRetrieved onLanguageRetrieved) {
        new ApiCall(context).getLanguageText(new OnApiResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Labels are stored only when success is true. A false flag, a missing success
                    // or data field, or unparsable JSON all end in onFailed.
                    if (jsonObject.getBoolean("success")) {
                        PrefUtils.putString(PREF_LABELS, jsonObject.getJSONObject("data").toString());
                        onLanguageRetrieved.onSuccess();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onLanguageRetrieved.onFailed();
            }

            @Override
            public void onFailed(String error) {
                onLanguageRetrieved.onFailed();
            }
        });
    }
}
