/*
 * Wraps android.util.Log behind the ENABLE_LOGCAT switch, so with the switch false as set here the
 * d, i and e helpers and the current-thread stackTrace write nothing. Single-argument helpers log
 * under the shared TAG, and two-argument ones log under the caller's tag. initLogcatCapture, also
 * gated by the switch, starts a background thread that runs the logcat command into a file and
 * restarts it after it exits. stackTrace(Exception) bypasses the switch and always logs through
 * Log.e.
 */
package br.com.jaldazo.msitef;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class MyLog {
    private static final String TAG = "mSiTefBase";
    /**
     * A compile-time constant; when it is false the gated blocks below are skipped entirely.
     */
    private static final boolean ENABLE_LOGCAT = false;

    /**
     * Abre uma nova thread que fica espionando o logcat, salvando em um arquivo especificado
     */
    protected static void initLogcatCapture(final Context context) {

        if (ENABLE_LOGCAT) try {

            final File pathToLogcat;
            // External storage is used only up to API level 28 and only while it is mounted;
            // otherwise the app's private files directory holds the dump.
            boolean useSDCard = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P
                    && android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
            if (useSDCard) {
                pathToLogcat = new File(android.os.Environment.getExternalStorageDirectory(), "mSiTef.logcat.dmp");
            } else {
                pathToLogcat = new File(context.getFilesDir(), "mSiTef.logcat.dmp");
            }

            Thread traceReader;
            traceReader = new Thread() {
                @Override
                public void run() {
                    // Runs the logcat process at most 50 times: each run blocks until the process
                    // exits, then the thread waits two seconds and starts another.
                    for (int loop = 0; loop < 50; loop++) {
                        try {
                            // Uses thread-time format, rotation size 2000 and up to 9 rotated
                            // files, written to the chosen path, as the note below describes.
                            Process exec = Runtime.getRuntime().exec("logcat -v threadtime -r 2000 -n 9 -f " + pathToLogcat.toString());
                            Log.i(TAG, "Sending logcat to file (" + pathToLogcat.toString() + ")");
                            /* -v threadtime
                               -r  num   Rotate log every num. Requires –f.
                               -n  num   Sets maximum number of rotated logs to num. Requires –r.
                               -f file   log to file. default to stdout
                            */

                            Log.i(TAG, "m-SiTef Version code: 306, Version name: 3.306-Mobile-117.108.r2_sit6s-demo");

                            try {
                                // Blocks this background thread, not the caller's, until logcat
                                // ends; an interrupt is only printed and the loop carries on.
                                exec.waitFor();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Log.d(TAG, "m-SiTef logcat ended.");

                            // After the process ends, only the first line of standard output and
                            // the first line of standard error are read and logged.
                            InputStream in = exec.getInputStream();
                            String outp = (new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))).readLine();
                            Log.d(TAG, " " + outp);

                            in = exec.getErrorStream();
                            outp = (new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))).readLine();
                            Log.d(TAG, " " + outp);

                            Log.d(TAG, " " + pathToLogcat.toString());

                            SystemClock.sleep(2000);

                        } catch (RuntimeException | IOException ex) {
                            ex.printStackTrace();
                            // A failure to start or read the process stops all further restarts.
                            break;
                        }
                    }
                }
            };
            traceReader.start();
        } catch (Exception e) {
            // Failures while choosing the path or starting the thread are printed, and the caller
            // continues.
            e.printStackTrace();
        }
    }


    public static void d(String message) {
        if (ENABLE_LOGCAT)
            Log.d(TAG, message);
    }

    public static void d(String tag, String message) {
        if (ENABLE_LOGCAT)
            Log.d(tag, message);
    }

    public static void i(String message) {
        if (ENABLE_LOGCAT) Log.i(TAG, message);
    }

    public static void i(String tag, String message) {
        if (ENABLE_LOGCAT) Log.i(tag, message);
    }

    public static void e(String message) {
        if (ENABLE_LOGCAT) Log.e(TAG, message);
    }

    public static void e(String tag, String message) {
        if (ENABLE_LOGCAT) Log.e(tag, message);
    }

    /**
     * Logs every frame of the current thread as a single error message, subject to the
     * ENABLE_LOGCAT switch.
     */
    public static void stackTrace() {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace)
            printWriter.println(stackTraceElement.toString());
        MyLog.e(writer.toString());
    }

    /**
     * Writes the exception message followed by its full stack trace under TAG, regardless of
     * ENABLE_LOGCAT.
     */
    public static void stackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        printWriter.println(e.getMessage());
        e.printStackTrace(printWriter);

        Log.e(TAG, writer.toString());
    }
}
