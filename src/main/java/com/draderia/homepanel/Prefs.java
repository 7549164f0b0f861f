/*
 * Reads and writes the app's settings in one private SharedPreferences file, giving a default for
 * each key that has not been saved yet.
 */
package com.draderia.homepanel;

import android.content.Context;
import android.content.SharedPreferences;

/** Tiny persistent settings store. */
public final class Prefs {
    private static final String NAME = "homepanel";

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 例: http://192.168.1.10:8123 */
    public static String getUrl(Context c) { return sp(c).getString("url", "http://192.168.1.10:8123"); }
    /**
     * Returns an empty token until one is saved.
     */
    public static String getToken(Context c) { return sp(c).getString("token", ""); }
    /** 灯列表: entity_id=显示名 (domain 自动取前缀) */
    public static String getEntities(Context c) { return sp(c).getString("entities", "light.living_room=客厅灯"); }
    public static boolean trustAll(Context c) { return sp(c).getBoolean("trust", false); }

    /**
     * Writes all four values in a single edit; apply stores them in memory at once and writes them
     * to disk in the background.
     */
    public static void save(Context c, String url, String token, String entities, boolean trust) {
        sp(c).edit()
            .putString("url", url)
            .putString("token", token)
            .putString("entities", entities)
            .putBoolean("trust", trust)
            .apply();
    }
}
