/*
 * Static helpers over the app's default SharedPreferences: a "sampleCopied" flag that is written
 * synchronously with commit and read with a false default, and an output bit rate that is stored
 * as an int and mapped back to a BitRate constant.
 */
package com.taltario.pi.solo.camera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltario.camera.BitRate;

public class CameraPrefs {

    public static void setSampleCopied(Context context, boolean yes) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("sampleCopied", yes);
        editor.commit();
    }

    public static boolean isSampleCopied(Context context) {
        return getPrefs(context).getBoolean("sampleCopied", false);
    }

    /**
     * Looks for the BitRate whose getValue() equals the stored int, using BIT_RATE1's value when
     * nothing is stored; a stored int that matches no constant yields BIT_RATE2.
     */
    public static BitRate getOutputBitRate(Context context) {
        for ( BitRate rate : BitRate.values() ) {
            if ( rate.getValue() == getPrefs(context).getInt("output_bit_rate_pref", BitRate.BIT_RATE1.getValue() ) )
                return rate;
        }
        return BitRate.BIT_RATE2;
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
