/*
 * Keeps the raw provisioning body as a single string in a private preferences file and parses it
 * again into a ServerConfig on every fetch.
 */
package com.cyreno.Provisioning;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the last provisioning answer. */
public class Information {
    private static final String KEY_ANSWER = "provisioning_answer";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("provisioning", Context.MODE_PRIVATE);
    }

    public static void saveServerConfig(Context context, String answer) {
        // apply writes to disk in the background, but a fetch right after already sees the new
        // value.
        preferences(context).edit().putString(KEY_ANSWER, answer).apply();
    }

    /** The last stored answer, or null when none was stored. */
    public static ServerConfig fetchServerConfig(Context context) {
        String answer = preferences(context).getString(KEY_ANSWER, null);
        try {
            return answer == null ? null : new ServerConfig(new JSONObject(answer));
        } catch (JSONException e) {
            // Malformed stored JSON, or a server entry missing a required field, also yields null.
            return null;
        }
    }
}
