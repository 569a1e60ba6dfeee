/*
 * Saves the stack trace of an uncaught exception to a timestamped file. It then passes the
 * exception on to the handler that was the default when this object was built.
 */
package com.dalvoza.client.analytics;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the trace of an uncaught exception into a file of localPath, then hands the exception on
 * to the handler that was in place before. The files reach url through MainActivity's log upload
 * at the next launch.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultUEH;
    private final String localPath;

    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        // Captured at construction, so build this object before installing it as the default
        // handler. If it were built afterwards, it would capture itself and call itself without
        // end.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        new File(localPath).mkdirs();
        try {
            // Named by the current milliseconds, for example 1234.stacktrace. Any failure while
            // writing is swallowed, so the previous handler below still runs.
            PrintWriter writer = new PrintWriter(new FileWriter(new File(localPath, System.currentTimeMillis() + ".stacktrace")));
            e.printStackTrace(writer);
            writer.close();
        } catch (Exception ignored) {
        }
        if (defaultUEH != null) {
            defaultUEH.uncaughtException(t, e);
        }
    }
}
