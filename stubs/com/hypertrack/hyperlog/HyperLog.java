// Stands in for HyperLog (com.hypertrack.hyperlog), a device-log library that is not served. Each
// message goes to android.util.Log; those at or above the set level are also kept as device logs,
// one line each (time, level, tag, message), in a file of the app once initialize() has been called.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HyperLog {

    private static final String[] LEVELS = {"", "", "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};

    private static int logLevel = Log.WARN;

    private static File logFile;

    private static final List<String> pending = new ArrayList<>();

    public static synchronized void initialize(Context context) {
        logFile = new File(context.getFilesDir(), "hyperlog.txt");
        for (String line : pending) {
            append(line);
        }
        pending.clear();
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        keep(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
        keep(Log.INFO, tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        keep(Log.ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        keep(Log.ERROR, tag, message + ": " + throwable);
    }

    /**
     * The lines read stay in the file, whereas HyperLog deletes the device logs it hands out by
     * default.
     */
    public static synchronized List<String> getDeviceLogsAsStringList() {
        List<String> lines = new ArrayList<>();
        if (logFile != null && logFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                Log.e("HyperLog", "reading device logs: " + e.getMessage());
            }
        }
        lines.addAll(pending);
        return lines;
    }

    private static synchronized void keep(int level, String tag, String message) {
        if (level < logLevel) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + LEVELS[level] + "/" + tag + ": " + message;
        if (logFile == null) {
            pending.add(line);
        } else {
            append(line);
        }
    }

    private static void append(String line) {
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(line.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            Log.e("HyperLog", "writing device log: " + e.getMessage());
        }
    }
}
