/*
 * Wraps logging: info, warning and error messages go both to the Android log and to CrashReporter,
 * while debug messages are dropped. The Object overloads use the runtime class's simple name as
 * the tag, so passing a null from throws NullPointerException.
 */
package net.jalraro.eorder2.misc;

import android.util.Log;

public class MLog
{
    public static void d(Object from, String message)
    {
        MLog.d(from.getClass().getSimpleName(), message);
    }

    /**
     * Debug output is discarded, so the Object overload costs only the tag lookup.
     */
    public static void d(String TAG, String message)
    {
        //debug messages are not logged
    }

    public static void i(Object from, String message)
    {
        MLog.i(from.getClass().getSimpleName(), message);
    }

    public static void i(String TAG, String message)
    {
        Log.i(TAG, message);
        CrashReporter.logi(TAG, message);
    }

    public static void w(Object from, String message)
    {
        MLog.w(from.getClass().getSimpleName(), message);
    }

    public static void w(String TAG, String message)
    {
        Log.w(TAG, message);
        CrashReporter.logw(TAG, message);
    }

    public static void e(Object from, String message)
    {
        MLog.e(from.getClass().getSimpleName(), message);
    }

    public static void e(String TAG, String message)
    {
        Log.e(TAG, message);
        CrashReporter.loge(TAG, message);
    }
}
