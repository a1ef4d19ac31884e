/*
 * Reads a boolean under PREMIUM_KEY from the default shared preferences; a missing key reads as
 * false. EditorTest sets this key to switch the banner off.
 */
package com.bramerel.collage.musically.grid.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The purchase check. Only a completed purchase would set the flag, and nothing in this app can
 * buy, so it answers not premium.
 */
public class AdUtils {
    public static final String PREMIUM_KEY = "is_premium";

    public static boolean isPremium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREMIUM_KEY, false);
    }
}
