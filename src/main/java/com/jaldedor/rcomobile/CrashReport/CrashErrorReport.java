package com.jaldedor.rcomobile.CrashReport;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.jaldedor.rcomobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Saves a report of every uncaught exception to a file in the app's files folder, then lets the
 * previous handler end the process as usual. On the next start CheckCrashErrorAndSendMail offers
 * the saved reports for mailing and removes them.
 */
public class CrashErrorReport implements Thread.UncaughtExceptionHandler {

    private static final String LogTAG = "CrashErrorReport";
    private static final String REPORT_FILE = "CrashErrorReport.txt";
    private static CrashErrorReport INSTANCE;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mPreviousHandler;


    public static synchronized CrashErrorReport getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CrashErrorReport();
        }
        return INSTANCE;
    }


    public void Init(Context context) {
        mContext = context;
        // Init runs on every application start; installing twice would make this handler its own
        // previous handler.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(new File(mContext.getFilesDir(), REPORT_FILE), true));
            writer.println("Date: " + new Date());
            writer.println("Version: " + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            writer.println("Thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.println();
            writer.close();
        } catch (Exception e) {
            Log.e(LogTAG, "Cannot save the crash report", e);
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }


    /**
     * Does nothing when no report is saved. The context may be the application, so the mail app
     * is started in a new task.
     */
    public void CheckCrashErrorAndSendMail(Context context) {
        File file = new File(context.getFilesDir(), REPORT_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            StringBuilder report = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                report.append(line).append('\n');
            }
            reader.close();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, context.getString(R.string.CrashErrorReport_MailTo).split(";"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "rcoMobile Crash Report");
            intent.putExtra(Intent.EXTRA_TEXT, report.toString());
            Intent chooser = Intent.createChooser(intent, "Send crash report");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            Log.e(LogTAG, "Cannot send the crash report", e);
        }
        file.delete();
    }
}
