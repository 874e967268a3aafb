/*
 * Stores named configs as raw strings in UniBundle under a shared prefix and reads them back
 * parsed as JSON objects.
 */
package com.elvenor.advlib.__remote__.framework.config;

import com.elvenor.advlib.__remote__.framework.UniBundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the configs that the SDK's config download hands in, by name, in UniBundle.
 */
public class ABConfigManager {

    private static final ABConfigManager sManager = new ABConfigManager();
    /**
     * The prefix keeps config names from colliding with other UniBundle keys.
     */
    private static final String KEY_PREFIX = "ab_config_";

    public static ABConfigManager getInstance() {
        return sManager;
    }

    /**
     * A null config removes the one stored under that name.
     */
    public void setConfigWithName(String name, String config) {
        UniBundle.putString(KEY_PREFIX + name, config);
    }

    /**
     * Returns null when no config of that name is stored or it is not a JSON object.
     */
    public JSONObject getConfigWithName(String name) {
        String config = UniBundle.getString(KEY_PREFIX + name);
        if (config == null) {
            return null;
        }
        try {
            // The string is parsed again on every read, so each caller gets its own object that
            // later writes don't change. A malformed string is logged and treated as absent.
            return new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
