/*
 * Keeps the library's mode and per-version "never check" flags in a private SharedPreferences
 * file.
 */
package co.touchlab.ir.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs
{
    public static final String TT_CLIENT_PROPS = "__TT_CLIENT_PROPS";
    public static final String KEY_MODE = "MODE";
    public static final String MODE_BETA = "Beta";

    public static final String NEVER_CHECK = "NEVER_CHECK_";

    private static SharedPreferences getPrefs(Context c)
    {
        return c.getSharedPreferences(TT_CLIENT_PROPS, Context.MODE_PRIVATE);
    }

    public static String getMode(Context c)
    {
        // An unset mode reads as beta, so the exception handler is installed unless another mode
        // is stored.
        return getPrefs(c).getString(KEY_MODE, MODE_BETA);
    }

    public static void setMode(Context c, String mode)
    {
        SharedPreferences prefs = getPrefs(c);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(KEY_MODE, mode);
        // commit writes synchronously and returns only when the write is done.
        e.commit();
    }

    public static boolean neverCheckForVersion(Context c, int myVersion){
        // Reads false for any version that has no stored flag.
        return getPrefs(c).getBoolean(buildNeverCheckKey(myVersion), false);
    }

    private static String buildNeverCheckKey(int myVersion)
    {
        // Version 12 gives the key "NEVER_CHECK_12", so each version has its own flag.
        return NEVER_CHECK+myVersion;
    }

    public static void setNeverCheckForVersion(Context c, int myVersion, boolean neverCheck){
        SharedPreferences prefs = getPrefs(c);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(buildNeverCheckKey(myVersion), neverCheck);
        e.commit();
    }
}
