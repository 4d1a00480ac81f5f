/*
 * Passes trace calls straight to android.util.Log at the matching level; the overloads without a
 * tag use the fixed SmsecTrace tag. It also builds paths under the app's private files directory:
 * the log directory, named subdirectories inside it, and three fixed log file names. Nothing here
 * writes to those files.
 */
package com.dalvavio.smsec.core.smsectrace;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Trace facade: messages go to Android's log; the log files lie in the log directory inside the
 * files directory, which TraceFileProvider serves.
 */
public final class SmsecTrace {
    private static final String TAG = "SmsecTrace";

    private SmsecTrace() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, Throwable throwable) {
        // Logs an empty message together with the stack trace.
        Log.i(tag, "", throwable);
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warning(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logException(String tag, Throwable throwable) {
        // Uses the throwable's own message as the log text, so throwable must not be null.
        Log.e(tag, throwable.getMessage(), throwable);
    }

    public static void reportException(Throwable throwable) {
        Log.e(TAG, "Reported exception", throwable);
    }

    /**
     * Verbose logging is switched on with Android's log property: setprop log.tag.SmsecTrace VERBOSE
     */
    public static boolean isLoggingEnabled() {
        // Depends only on the fixed tag, so the answer is the same whatever tag the caller logs
        // under.
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static String getLogDirectory(Context ctx) {
        return new File(ctx.getFilesDir(), "log").getAbsolutePath();
    }

    public static String getNamedLogDirectory(Context ctx, String name) {
        // Nests the name inside the log directory; for example, the name upload gives the path
        // filesDir/log/upload.
        return new File(getLogDirectory(ctx), name).getAbsolutePath();
    }

    public static String getLogFileName() {
        return "smsectrace.log";
    }

    public static String getSecondaryLogName() {
        return "smsectrace_1.log";
    }

    public static String getTertiaryLogName() {
        return "smsectrace_2.log";
    }
}
