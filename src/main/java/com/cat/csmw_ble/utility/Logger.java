/*
 * Static file logger used across the library; each call opens the file, appends to it and closes
 * it under a class-wide lock.
 */
package com.cat.csmw_ble.utility;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Appends time-stamped lines to a log file in external storage while logging is enabled.
 */
public class Logger {

    /**
     * Public and mutable; it is off by default, so every call returns at once until a caller sets
     * it to true.
     */
    public static boolean isLogEnabled = false;

    private static final String LOG_FILE_NAME = "csmw_ble_log.txt";

    public static synchronized void addRecordToLog(String message) {
        if (!isLogEnabled) {
            return;
        }
        String currentDateandTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        File logFile = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
        try {
            // Append mode keeps earlier lines, and try-with-resources closes the writer even when
            // a write fails.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                buf.append(currentDateandTime + " -- " + message);
                buf.newLine();
            }
        } catch (IOException e) {
            // Failures are printed, not thrown, so logging never passes an IOException to its
            // callers.
            e.printStackTrace();
        }
    }
}
