package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Logs to android.util.Log and, when debug is set on the PlotBackgroundService, appends to the
 * debug log file.
 */
public final class Logger {
    private Logger() {
    }

    /**
     * The message is formatted only when arguments are given; a Throwable as last argument is
     * logged with its stack trace.
     */
    public static void log(Context context, String tag, String format, Object... args) {
        // A trailing Throwable is still passed to String.format, which ignores arguments beyond
        // its specifiers.
        Object last = args.length > 0 ? args[args.length - 1] : null;
        // With no arguments the text is written as is, so a "%" in it needs no escaping.
        write(context, Log.INFO, tag, args.length > 0 ? String.format(format, args) : format,
            last instanceof Throwable ? (Throwable) last : null);
    }

    public static void logError(Context context, String tag, String message, Throwable error) {
        write(context, Log.ERROR, tag, message, error);
    }

    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), "plot-debug.log");
    }

    /**
     * Synchronized so lines written from several threads do not interleave in the file.
     */
    private static synchronized void write(Context context, int priority, String tag, String message, Throwable error) {
        String text = error == null ? message : message + "\n" + Log.getStackTraceString(error);
        Log.println(priority, tag, text);
        // The manifest is read on every write.
        if (PlotEnvironment.isDebugEnabled(context)) {
            // The file is opened in append mode, so it keeps growing across writes.
            try (PrintWriter out = new PrintWriter(new FileWriter(getLogFile(context), true))) {
                out.println(new Date() + " " + tag + ": " + text);
            } catch (IOException e) {
                // A failed file write goes only to Log and is not rethrown.
                Log.w(tag, "Cannot write the debug log", e);
            }
        }
    }
}
