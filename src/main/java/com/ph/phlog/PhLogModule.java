package com.ph.phlog;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log writer: each line goes to logcat and, once a directory is set at app start, is
 * appended with its time to a daily file there.
 */
public class PhLogModule {
    private static final String TAG = "PhLog";
    private static File logDir;

    public static void init(File dir) {
        logDir = dir;
    }

    public static synchronized void nativeWrite(String msg) {
        Log.i(TAG, String.valueOf(msg));
        if (logDir == null || (!logDir.isDirectory() && !logDir.mkdirs())) {
            return;
        }
        Date now = new Date();
        File file = new File(logDir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + msg + "\n");
        } catch (Exception e) {
            Log.e(TAG, "write failed", e);
        }
    }
}
