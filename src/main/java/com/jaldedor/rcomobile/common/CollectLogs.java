package com.jaldedor.rcomobile.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads the device log with "logcat -d" and hands it to an e-mail app. collect() and
 * hasForceCloseHappened() run the command, so they belong on a background thread.
 */
public class CollectLogs {

    private static final String LogTAG = "CollectLogs";
    /**
     * Only the newest part of a longer log is sent, so the intent stays well below the binder
     * transaction limit.
     */
    private static final int MAX_LOG_LENGTH = 100000;

    private Context mContext;
    private String mLog;


    public CollectLogs(Context context) {
        mContext = context;
    }


    /**
     * Returns false when the command fails or prints nothing.
     */
    public boolean collect() {
        mLog = readLog();
        return mLog != null && mLog.length() > 0;
    }


    /**
     * Sends the last collected log, after the preface, through the user's choice of app.
     * emails may hold several addresses separated by ';'.
     */
    public void sendLog(String emails, String subject, String preface) {
        String log = mLog.length() > MAX_LOG_LENGTH ? mLog.substring(mLog.length() - MAX_LOG_LENGTH) : mLog;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, emails.split(";"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, preface + "\n\n" + log);
        mContext.startActivity(Intent.createChooser(intent, "Send log"));
    }


    /**
     * True when the device log holds a crash ("FATAL EXCEPTION") of this app.
     */
    public boolean hasForceCloseHappened() {
        String log = readLog();
        return log != null && log.contains("FATAL EXCEPTION");
    }


    /**
     * Returns the output of "logcat -d", or null when the command cannot be run or fails.
     */
    private String readLog() {
        try {
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
            return process.waitFor() == 0 ? log.toString() : null;
        } catch (Exception e) {
            Log.e(LogTAG, "Cannot read the device log", e);
            return null;
        }
    }
}
