/*
 * Routes all library diagnostics to android.util.Log under one tag: plain messages go out at info
 * level, a message with a throwable at warn, and exceptions at error level.
 */
package co.touchlab.ir.util;

import android.util.Log;

/**
 * The library's own diagnostics, written to the Android log.
 */
public class InternalLog
{
    public static final String TAG = "IssueReporter";

    public static void log(String msg)
    {
        Log.i(TAG, msg);
    }

    public static void log(String msg, Throwable t)
    {
        Log.w(TAG, msg, t);
    }

    public static void logException(Throwable t)
    {
        Log.e(TAG, t.toString(), t);
    }

    public static void logException(String msg, Throwable t)
    {
        Log.e(TAG, msg, t);
    }
}
