/*
 * Launches the rcoMobile activity when a broadcast arrives, but only if the stored preferences
 * allow it. It reads the RunOnBoot flag, then the driver number, PIN and server URL from the
 * default shared preferences, and launches only when all three are non-empty; otherwise it just
 * logs why it stopped.
 */
package com.jaldedor.rcomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class RunOnStartUpBroadcastReceiver extends BroadcastReceiver {

    private static final String BOOTUP_KEY = "RunOnBoot";
    private static final String SERVERURL_KEY = "CCServerURL";
    private static final String DRIVERID_KEY = "DriverNumber";
    private static final String PIN_KEY = "PIN";
    private static final boolean BOOTUP_TRUE = true;
    private static final boolean BOOTUP_FALSE = false;
    private static final String LogTAG = "rcoMobile";


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent;

        // The flag defaults to false, so nothing launches until some code stores true under
        // RunOnBoot.
        if(RunOnStartUpBroadcastReceiver.getBootup(context)) {
            Log.i(LogTAG, "broadcast received, flag true");
            String _driver = RunOnStartUpBroadcastReceiver.getDriverID(context);
            String _pin = RunOnStartUpBroadcastReceiver.getPIN(context);
            String _server = RunOnStartUpBroadcastReceiver.getServerUrl(context);

            // Driver number and PIN default to null when never saved and so fail this check; the
            // server URL falls back to a resource string instead.
            if(IsNotNullorEmpty(_driver) && IsNotNullorEmpty(_pin) && IsNotNullorEmpty(_server)) {
                Log.i(LogTAG, "credentials present Start Service");
                startServiceIntent = new Intent(context, rcoMobile.class);
                // A receiver's context is not an activity, so Android requires a new task for this
                // launch.
                startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startServiceIntent);
            } else {
                Log.i(LogTAG, "credentials missing, Prevent Auto-Start");
            }
        } else {
            Log.i(LogTAG, "broadcast received, flag false");
        }
    }


    /**
     * Null and zero-length strings give false; a string of spaces counts as present.
     */
    public boolean IsNotNullorEmpty(String input) {
        boolean retval = true;
        if(input == null || input.length() == 0) {
            retval = false;
        }
        return retval;
    }


    public static boolean getBootup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(BOOTUP_KEY, BOOTUP_FALSE);
    }


    public static String getServerUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SERVERURL_KEY, context.getResources().getString(R.string.DefaultCCServerURL));
    }


    public static String getDriverID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DRIVERID_KEY, null);
    }


    public static String getPIN(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PIN_KEY, null);
    }
}
