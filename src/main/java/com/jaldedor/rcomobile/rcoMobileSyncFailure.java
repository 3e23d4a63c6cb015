/*
 * Shows why the last sync failed, using the time and error text passed in the launching intent,
 * and lets the user start a manual sync or email the app log. On start it launches the sync
 * service if it is not running and binds to it. Once connected it registers mMessenger so the
 * service can push sync-in-progress updates, which enable or disable the Sync button. It also
 * holds helpers that store location snapshots in the local database, run a sync directly against
 * the web service, count orders by status and post notifications for new orders. These helpers
 * share the open database handle, the interval settings read in onCreate, the ManualSync and
 * SyncInProgress flags and a partial wake lock held until onDestroy.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldedor.rcomobile.common.CollectLogs;
import com.jaldedor.rcomobile.services.rcoMobileSyncService;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnRequestPermissionsResultCallback so that the requests made by the checkPermissions
 * family are answered in onRequestPermissionsResult.
 */
public class rcoMobileSyncFailure extends Activity  implements ActivityCompat.OnRequestPermissionsResultCallback{
/**
 * Used both as the log tag and as the wake lock tag.
 */
private static final String LogTAG = "ccMobile";
TextView txtSyncFailure;
TextView txtSyncFailure2;
Button btnSync;
String strLastSyncTime;
String strLastSyncErrMsg;
Notification myNotification;
Thread background;
Thread Snapshots;
/**
 * Loop condition for both worker Runnables. It is cleared in onCreate and set in onDestroy, and
 * each loop only checks it between sleeps.
 */
private boolean EndSync;
NotificationManager notificationManager;
private LocationManager locationManager;
private String provider;
/**
 * Interval settings are in seconds and read from the settings row in onCreate. The workers
 * multiply them by 1000, and a value of zero or less falls back to the default in each worker.
 */
private int TransmitInterval;
private int GPSInterval;
PowerManager pm;
/**
 * Partial wake lock created in onCreate. UseWakeLock records whether it was acquired, so onDestroy
 * releases it only when it is held.
 */
PowerManager.WakeLock wl;
boolean UseWakeLock;
Button btnEmailLog;

private SQLiteDatabase db;
private rcoMobileDBHelper mOpenHelper;

/**
 * Request codes passed to requestPermissions. onRequestPermissionsResult prints the code but does
 * not branch on it. This first code is used for the READ_PHONE_STATE request.
 */
int MY_PERMISSION_CALL_PHONE = 1;
int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;

int MY_PERMISSION_CAMERA = 5;
/**
 * Makes onRequestPermissionsResult open the app settings screen at most once per activity
 * instance.
 */
boolean check_permission = false;
private static final int REQUEST_APP_SETTINGS = 168;
private static final int MY_NOTIFICATION_ID = 1;

private CollectLogs mLogCollector;

/**
 * These ids are passed to showDialog and matched in onCreateDialog.
 */
protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;
protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 3535122;
private static final int DIALOG_REPORT_FORCE_CLOSE = 3535788;
public static final int DIALOG_SEND_LOG = 345350;

/**
 * Back presses are swallowed, so this screen cannot be left with the Back key.
 */
@Override
public void onBackPressed() {
    // Empty to prevent app from exiting upon "Back" press
}

/**
 * Runs on the main thread and receives the replies the service sends to mMessenger. Only the sync
 * status message is acted on. Any other message goes to the base Handler.
 */
class IncomingHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case rcoMobileSyncService.MSG_SET_SYNC_STATUS_VALUE: // sync status update from the service
                // The key string must match the one the service puts in the bundle. A missing key
                // reads as false, which re-enables the Sync button.
                boolean inProg = msg.getData().getBoolean("syncStaus",false);
                setSyncStatus(inProg);
                Log.i(LogTAG, "UI Status Updated");
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
/**
 * Binding happens here only when the service is not yet running. If it is already running, no
 * binding is made here, and the Sync button binds on its first tap.
 */
@Override
protected void onStart() {
    super.onStart();
    if (!rcoMobileSyncService.isRunning()) {
        Intent i = new Intent(this, rcoMobileSyncService.class);
        startService(i);
        if (!mIsBound) {
            doBindService();
        }
    }
}
/**
 * BIND_AUTO_CREATE creates the service if needed. mIsBound is set at once, before
 * onServiceConnected fires, so mService can still be null right after this call.
 */
void doBindService() {
    bindService(new Intent(this, rcoMobileSyncService.class), mConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
}

/**
 * Unregisters before unbinding so the service stops sending status messages to this activity's
 * Messenger.
 */
void doUnbindService() {
    if (mIsBound) {
        // If we have received the service, and hence registered with it, then now is the time to unregister.
        if (mService != null) {
            try {
                // unregister this client from the service
                Message msg = Message.obtain(null, rcoMobileSyncService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }
        // unbindService throws IllegalArgumentException when the connection is not registered.
        // That error is logged, and mIsBound is cleared anyway.
        try {
            unbindService(mConnection);
        } catch (Exception ex) {
            Log.e(LogTAG, "Error Unbinding Service:\r\n" + ex.getMessage());
        }
        mIsBound = false;
    }
}

/**
 * Passed as replyTo on register, unregister and sync requests, so the service can answer through
 * IncomingHandler.
 */
final Messenger mMessenger = new Messenger(new IncomingHandler());

/**
 * Sets up views, settings, the wake lock, the worker Runnables and the two button handlers. The
 * intent must carry the LastSyncTime and SyncErrorMessage extras.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ccmobilesyncfailure);
		// A single dialog is created here and reused by every Sync tap that finds no network.
		AlertDialog ad = new AlertDialog.Builder(this).create();
        Context context = rcoMobileSyncFailure.this.getApplicationContext();
	    mOpenHelper = new rcoMobileDBHelper(context);
	    // db is a shared field. Several methods reassign it from getWritableDatabase, and
	    // onDestroy closes it.
	    db = mOpenHelper.getWritableDatabase();

		
        // Permission requests are asynchronous. Setup continues while they are pending, and the
        // answers arrive later in onRequestPermissionsResult.
        checkPermissions();
            txtSyncFailure = (TextView)findViewById(R.id.txtSynchFailureMessage);
            txtSyncFailure2 = (TextView)findViewById(R.id.txtSynchFailureMessage2);
            btnSync = (Button)findViewById(R.id.btnSync_m);
            btnEmailLog = (Button)findViewById(R.id.btnEmail);
            mLogCollector = new CollectLogs(rcoMobileSyncFailure.this);

            String strFailureMessage = this.getResources()
                            .getString(R.string.syncfailurenote);

            // getExtras returns null when the intent has no extras, and a missing SyncErrorMessage
            // makes the length() call below throw. Both extras are therefore required.
            Bundle parameters = getIntent().getExtras();
            strLastSyncTime = parameters.getString("LastSyncTime");
            strLastSyncErrMsg = parameters.getString("SyncErrorMessage");

			// The {SynchTime} placeholder in the template is replaced with the sync time. A
			// non-empty error is appended after a blank line, for example "...at 10:05" + "\n\n" +
			// "Timeout".
			if(strLastSyncErrMsg.length()>0){
				txtSyncFailure.setText(strFailureMessage.replace(
						"{SynchTime}", strLastSyncTime)+"\n\n"+strLastSyncErrMsg);
			}else{
				txtSyncFailure.setText(strFailureMessage.replace(
						"{SynchTime}", strLastSyncTime));
			}
                       // A missing preference counts as true, which makes DoSync always request a
                       // full sync.
                       SharedPreferences prefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
                       this.AlwaysFullSync = prefs.getBoolean("chkBackgroundSyncFull", true);
		// Get Settings
		Cursor setc = mOpenHelper.getSettings(db);
		startManagingCursor(setc);
		setc.moveToFirst();
		TransmitInterval = setc.getInt(setc
				.getColumnIndex("TransmitInterval"));
		GPSInterval = setc.getInt(setc
				.getColumnIndex("GPSInterval"));

		stopManagingCursor(setc);
		setc.close();
		EndSync = false;

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LogTAG);

		// With a 1080 x 1920 display: extra_h = 576, side_w = 54, top_h = (1920 - 576) * .05 = 67,
		// and bottom_h = (1080 - 576) * .30 = 151, using the width minus 30% of the height.
		Display display = getWindowManager().getDefaultDisplay();
		try {
			widthpx = display.getWidth();
			heightpx = display.getHeight();
			int extra_h = (int) (heightpx * .30);
			side_w = (int) (widthpx * .05);
			top_h = (int) ((heightpx - extra_h) * .05);
			bottom_h = (int) ((widthpx - extra_h) * .30);
		} catch (Exception ex) {
			Log.e(LogTAG, "" + ex.getMessage());
			widthpx = 0;
			heightpx = 0;
			top_h = 0;
			bottom_h = 0;
			side_w = 0;
		}
		// Layout parameters are built only when a width was obtained.
		if (widthpx > 0) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(side_w, top_h, side_w, bottom_h);
		}

		// background Task
		background = new Thread(new Runnable() {
			// Sleeps first and then posts the intervals to handler. The default period is 360000
			// ms (6 minutes), or TransmitInterval seconds when that is positive, for example 300
			// gives 300000 ms.
			public void run() {
				int interval = 360000;
				if (TransmitInterval > 0) {
					interval = TransmitInterval * 1000;
				}
				// EndSync is read only once per pass, so after onDestroy the thread can still
				// sleep one full interval before it exits.
				while (EndSync == false) {
					try {
						rcoMobileApp applicationContext = (rcoMobileApp) getApplicationContext();

						Thread.sleep(interval);
						Message msg = new Message();
						Bundle b = new Bundle();

						b.putInt("TransmitInterval", TransmitInterval);
						b.putInt("GPSInterval", GPSInterval);

						msg.setData(b);
						handler.sendMessage(msg);
					} catch (Exception ex) {
						Log.e(LogTAG, "" + ex.getMessage());
					}
				}
			}
		});

		// background Task
		Snapshots = new Thread(new Runnable() {
			// Posts to GPShandler before sleeping, so the first snapshot request is immediate.
			// After that it repeats every GPSInterval seconds, or every 120000 ms (2 minutes) by
			// default.
			public void run() {
				int interval = 120000;
				if (GPSInterval > 0) {
					interval = GPSInterval * 1000;
				}
				while (EndSync == false) {
					try {
						rcoMobileApp applicationContext = (rcoMobileApp) getApplicationContext();
						float[] xlocation = applicationContext.getLastGPS();

						Message msg = new Message();
						Bundle b = new Bundle();

						b.putInt("GPSInterval", GPSInterval);

						msg.setData(b);
						GPShandler.sendMessage(msg);
						Thread.sleep(interval);
					} catch (Exception ex) {
						Log.e(LogTAG, "" + ex.getMessage());
					}
				}
			}
		});

		// Both flags are initialised to true, so with those values the lock is acquired on every
		// onCreate. UseWakeLock then tells onDestroy to release it.
		if (GatherSnapshots == true || backgroundSync == true) {
			wl.acquire();
			UseWakeLock = true;
		}

		if (GatherSnapshots == true) {
			if (Snapshots.isAlive() == false) {
			}
		}

		if (backgroundSync == true) {
			if (background.isAlive() == false) {
			}
		}

		// Runs on the main thread. It checks connectivity first and only then talks to the
		// service.
		btnSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
 				if (isNetworkAvailable() == false) {
 					ad.setTitle("Network Unavailable");
 					ad.setMessage("No Internet Connection");
 					ad.setButton("OK", new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int id) {
 							ad.dismiss();
 						}
 					});
 					ad.show();

 				} else {

 					// Clicks are ignored while the service reports a sync in progress. If binding
 					// has just been requested, onServiceConnected sends the manual sync request
 					// once the connection arrives.
 					if (SyncInProgress == false) {
						 if (!mIsBound) {
							 doBindService();
						 }

						 // ManualSync is set only when no connection exists yet, so
						 // onServiceConnected sends the request once the connection arrives. When
						 // already connected, the request goes out immediately and the flag stays
						 // false. setSyncStatus(false) clears it after the sync.
						 ManualSync = (mService == null);
						 sendManualSyncToService();
					}// End if no sync not in progress
				}// End if network not available
			}// End onClick
		}); // End Sync Button Click
		
		// Log collection runs off the main thread. The progress dialog is shown in onPreExecute
		// and dismissed in onPostExecute, both on the main thread.
		btnEmailLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... arg0) {
						return mLogCollector.collect();
					}

					@Override
					protected void onPreExecute() {
						showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
						if (result) {
							// On success, hands the collected log to sendLog with two recipients,
							// a subject and a body. A false result shows the failure dialog
							// instead.
							mLogCollector.sendLog(
								"dev.one@mail.example;dev.two@mail.example",
								"rcoMobile Error Log",
								"Attached is the rcoMobile Log for Debugging Purposes.");
						} else {
							showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
						}
					}

                }.execute();
			}
		});


}







/**
 * showDialog calls this only the first time each id is used, and the dialog is then reused. An
 * unknown id returns null.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    switch (id) {
        case DIALOG_PROGRESS_COLLECTING_LOG:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setTitle("Progress");
            pd.setMessage("Collecting logs...");
            pd.setIndeterminate(true);
            dialog = pd;
            break;
        case DIALOG_FAILED_TO_COLLECT_LOGS:
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Error")
                    .setMessage("Failed to collect logs.")
                    .setNegativeButton("OK", null);
            dialog = builder.create();
            break;
        case DIALOG_SEND_LOG:
        // Both ids share one alert. Its Yes and No buttons have null listeners, so either one only
        // dismisses the dialog.
        case DIALOG_REPORT_FORCE_CLOSE:
            builder = new AlertDialog.Builder(this);
            String message = "";
            if (id == DIALOG_SEND_LOG) {
                message = "Do you want to send me your logs?";
            } else {
                message = "It appears this app has been force-closed, do you want to report it to me?";
            }
            builder.setTitle("Warning")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton("Yes", null)
                    .setNegativeButton("No", null);
            dialog = builder.create();
            break;
    }
    return dialog;
}



/**
 * Unregisters and unbinds, closes the database, sets Logout so SyncTask posts no notifications,
 * ends the worker loops and releases the wake lock if it was acquired.
 */
@Override
protected void onDestroy() {
    super.onDestroy();
    doUnbindService();
    db.close();
    Logout = true;
    EndSync = true;
    if (UseWakeLock == true) {
        wl.release();
        UseWakeLock = false;
    }

    Log.w("GetSignature", "onDestory");
}

/**
 * Reports true whenever any active network exists. The server is not contacted.
 */
private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null;
}

/**
 * Moves the app-wide last fix into the previous slot, then stores the new fix as a {latitude,
 * longitude} float pair. For example, {45.1, -93.2} becomes the previous fix when {45.2, -93.3}
 * arrives.
 */
LocationListener onLocationChange = new LocationListener() {

    @Override
    public void onLocationChanged(Location location) {
        float Latitude = (float) location.getLatitude();
        float Longitude = (float) location.getLongitude();
        float[] lastGPS = {Latitude, Longitude};
        rcoMobileApp app = (rcoMobileApp) getApplicationContext();
        float[] oldgps = app.getLastGPS();
        app.setPreviousGPS(oldgps);
        app.setLastGPS(lastGPS);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


};
/**
 * Static and shared across instances. It is recounted on each satellite status or first-fix event,
 * and CaptureSnapshot copies it into the snapshot.
 */
public static int Satellites = 0;
private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {

    @Override
    public void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS || event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            if (ActivityCompat.checkSelfPermission(rcoMobileSyncFailure.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Every satellite the status lists is counted, whether or not it is used in the
                // fix. Without the fine location permission, the previous count is kept.
                GpsStatus status = locationManager.getGpsStatus(null);
                Iterable<GpsSatellite> sats = status.getSatellites();
                Iterator<GpsSatellite> satIterator = sats.iterator();
                Satellites = 0;
                while (satIterator.hasNext()) {
                    satIterator.next();
                    Satellites++;
                }
            }
        }
    }

};

/**
 * Does nothing unless fine or coarse location is granted. It registers GPS updates every 60 s into
 * onLocationChange, picks a last known fix, validates its age, derives speed and distance, and
 * writes one snapshot row. It then updates the app's previous fix and snapshot time.
 */
public void CaptureSnapshot() {


    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


    locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 60000, 0, onLocationChange);
    Criteria criteria = new Criteria();
    rcoMobileApp app = (rcoMobileApp) getApplicationContext();
    float[] OldGPS = app.getPreviousGPS();
    Time LastSnapshotTime = app.getLastSnapshotTime();
    // toMillis(true) ignores daylight saving, so ages are computed in plain UTC milliseconds.
    Time today = new Time("UTC");
    today.setToNow();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    provider = locationManager.getBestProvider(criteria, true);

    // If no enabled provider meets fine accuracy, the GPS provider is used by name.
    if (provider == null || provider.length() <= 0) {
        Log.i(LogTAG, "Unable to Get Best Provider, Setting to GPS");
        provider = android.location.LocationManager.GPS_PROVIDER;
    }
    Location location = locationManager.getLastKnownLocation(provider);
    long GPSAge = 0;
    long GPSdiffInMs;
    long GPSdiffInSec;
    // When there is no fine fix, a coarse provider is tried. If it also has none, GPSAge stays 0,
    // so the computed age is the whole time since the epoch and the fix is treated as stale.
    if (location == null) {
        Log.i(LogTAG, "Unable to Get Location from GPS Provider, Trying Network");
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        provider = locationManager.getBestProvider(criteria, true);
        location = locationManager.getLastKnownLocation(provider);

        try {
            GPSAge = location.getTime();
        } catch (NullPointerException ex) {
            GPSAge = 0;
        }
        // For example, a fix taken 90000 ms ago gives GPSdiffInMs = 90000 and GPSdiffInSec = 90.
        GPSdiffInMs = today.toMillis(true) - GPSAge;
        GPSdiffInSec = TimeUnit.MILLISECONDS.toSeconds(GPSdiffInMs);
    } else {
        try {
            GPSAge = location.getTime();
        } catch (NullPointerException ex) {
            GPSAge = 0;
        }
        GPSdiffInMs = today.toMillis(true) - GPSAge;
        GPSdiffInSec = TimeUnit.MILLISECONDS.toSeconds(GPSdiffInMs);

        // A fine fix older than 1800 s (30 minutes) is swapped for a coarse one. The age is not
        // recomputed for the replacement, and the check below still uses the age of the first fix.
        if (GPSdiffInSec > 1800) {
            Log.i(LogTAG, "GPS Provider Location age = " + String.valueOf(GPSdiffInSec) + " seconds.  Using Network");
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            provider = locationManager.getBestProvider(criteria, true);
            location = locationManager.getLastKnownLocation(provider);
        }
    }
    float Latitude = 0;
    float Longitude = 0;
    int satellites = 0;
    int direction = 0;
    int speed = 0;
    float HDOP = 0;
    float[] calcdist = {0, 0, 0};
    float distance = 0;

    try {
        if (!(location == null)) {
            Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
            // Only an age strictly under 1800 s counts as valid. An age of exactly 1800 s is
            // neither swapped above nor accepted here, so the values are zeroed.
            if (GPSdiffInSec < 1800) {
                Log.i(LogTAG, "GPS age = " + String.valueOf(GPSdiffInSec) + " seconds. Valid GPS");
                Latitude = (float) location.getLatitude();
                Longitude = (float) location.getLongitude();
                direction = (int) location.getBearing();
                speed = (int) location.getSpeed();

                // Approximates HDOP as the accuracy in metres divided by 6. For example, 30 m
                // gives 5.0.
                HDOP = location.getAccuracy() / 6f;
                satellites = Satellites;
                // Distance is computed only when both previous coordinates are non-zero, because a
                // zeroed pair marks an invalid earlier snapshot. distanceBetween puts metres in
                // calcdist[0].
                if (OldGPS[0] != 0 && OldGPS[1] != 0) {
                    android.location.Location.distanceBetween(OldGPS[0], OldGPS[1], Latitude, Longitude, calcdist);
                    distance = calcdist[0];
                }
                // When the provider reports no speed, it is derived as metres divided by whole
                // seconds since the last snapshot, for example 240 m / 120 s = 2. At 0 s, float
                // division yields NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE).
                if (speed == 0) {
                    if (LastSnapshotTime != null) {
                        long diffInMs = today.toMillis(true) - LastSnapshotTime.toMillis(true);
                        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                        speed = (int) (distance / diffInSec);
                        Log.i(LogTAG, "Distance:" + String.valueOf(distance));
                        Log.i(LogTAG, "Seconds:" + String.valueOf(diffInSec));
                    }
                }
            } else {
                Log.i(LogTAG, "GPS age = " + String.valueOf(GPSdiffInSec) + " seconds. Invalid - Setting All to 0");
                Latitude = 0;
                Longitude = 0;
                direction = 0;
                speed = 0;
                HDOP = 0;
                satellites = 0;
                distance = 0;

            }


        } else {
            Log.i(LogTAG, "Location Not found.");
        }


    } catch (Exception ex) {
        Log.e(LogTAG, "" + ex.getMessage());
    }

    float[] loc = {Latitude, Longitude};

    // Stores this snapshot's pair, which is zeros when invalid. The next snapshot then skips the
    // distance calculation.
    app.setPreviousGPS(loc);

    app.setLastSnapshotTime(today);

    //put in database
    db = mOpenHelper.getWritableDatabase();
    mOpenHelper.InsertIntoSnapshots(db, loc, speed, direction, satellites, distance, HDOP);
}

}

/**
 * Created on the main thread, so captures run there. A capture happens only when the GPS or
 * network provider is enabled. The bundle values are read but not passed on.
 */
Handler GPShandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

        Bundle b = msg.getData();

        String lastSync = b.getString("LastSync");
        int TInt = b.getInt("TransmitInterval");
        int GInt = b.getInt("GPSInterval");
        if (locationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
        CaptureSnapshot();
    } else if (locationManager
                .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
        CaptureSnapshot();
    }
    }
};

Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        Bundle b = msg.getData();
        String lastSync = b.getString("LastSync");
        int TInt = b.getInt("TransmitInterval");
        int GInt = b.getInt("GPSInterval");
    }
};

/**
 * Sends pending order statuses and snapshot ids to the web service with the driver's credentials.
 * On acknowledgement it deletes what was sent, stores returned orders, confirms them and records
 * the sync time. Exceptions inside the try are caught here and recorded on the app object, so
 * SyncTask normally reports SUCCESS.
 */
public void DoSync() {
    rcoMobileApp app = (rcoMobileApp) getApplicationContext();
    app.setSyncErrorMessage("");
    try {
        if (isNetworkAvailable() == false) {
            AlertDialog adNW = new AlertDialog.Builder(this).create();
            adNW.setTitle("Network Unavailable");
            adNW.setMessage("No Internet Connection");
            adNW.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    adNW.dismiss();
                }
            });
            adNW.show();
        } else {
            Log.i(LogTAG, "Start Sync");


            db = mOpenHelper.getWritableDatabase();
            String SentSnaps = "";
            // resp[0] is the XML payload, resp[1] a comma-separated list of sent snapshot ids, and
            // resp[2] the key passed to DeleteOrderStatus.
            String[] resp = mOpenHelper.SendorderStatusesToServer(db);
            String XML = resp[0];
            SentSnaps = resp[1];

            String driver = app.getDriverNo();
            String address = app.getServerAddress();
            String pin = app.getPIN();
            String deviceID = app.getDeviceID();

            rcoWSSync ws2 = new rcoWSSync();
            // A full sync is requested when ManualSync is set or the AlwaysFullSync preference is
            // on.
            Boolean FullSync = ManualSync;
            //Check if it's a full sync
            if (AlwaysFullSync == true) {

                FullSync = true;
            }
            String[] OrderResp = ws2.OrdersFromMobileAndBack(driver, deviceID, XML, address, pin, FullSync);

            // Only a first element equal to "true", ignoring case, counts as acknowledged.
            // Otherwise nothing is deleted, and the same statuses and snapshots are sent again on
            // the next sync.
            if (OrderResp[0].equalsIgnoreCase("true")) {
                db = mOpenHelper.getWritableDatabase();
                mOpenHelper.DeleteOrderStatus(db, resp[2]);
                Log.i(LogTAG, "Deleted");
                //clear Snapshots
                if (SentSnaps.length() > 0) {
                    Log.i(LogTAG, "Send Snapshots");
                    // For example, "12,15,20" gives three DeleteSnapshot calls, one per id.
                    String[] snaps = SentSnaps.split(",");
                    Log.i(LogTAG, "Clear Sent Snapshots");
                    for (int x = 0; x < snaps.length; x++) {
                        db = mOpenHelper.getWritableDatabase();
                        mOpenHelper.DeleteSnapshot(db, snaps[x]);
                    }
                }

                //insert orders
                if (!OrderResp[1].substring(0, 5).equalsIgnoreCase("ERROR")) {
                    db = mOpenHelper.getWritableDatabase();
                    String csvData = mOpenHelper.InsertOrdersFromServer(db, OrderResp[1], FullSync);
                    if (csvData.length() > 0) {
                        ws2.OrderConfirmation(driver, csvData, address);
                    }
                    // The sync time is set on success only after the orders are inserted.
                    // LastSyncStatus is written only in the catch block.
                    app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
                }
            }
        }
    } catch (Exception ex) {
        Log.e(LogTAG, "" + ex.getMessage());

        app.setLastSyncStatus(false);
        app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
        app.setSyncErrorMessage(ex.getMessage());
    }
}


/**
 * Returns the Count of the row whose OrderStatus is "1", or 0 when there is no such row. If
 * several rows match, the last one wins.
 */
private int GetUnacceptedOrders() {


    int ua_count = 0;

    db = mOpenHelper.getWritableDatabase();
    Cursor cnt = mOpenHelper.GetOrderCounts(db);
    startManagingCursor(cnt);
    cnt.moveToFirst();
    while (!cnt.isAfterLast()) {
        if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1")) {
            ua_count = cnt.getInt(cnt.getColumnIndex("Count"));
        }
        cnt.moveToNext();
    }
    stopManagingCursor(cnt);
    return ua_count;
}

/**
 * Index 0 holds the count for status "1", index 1 for status "2" and index 2 for status "4". Other
 * statuses are ignored, and a missing status stays 0.
 */
private int[] GetOrderCounts() {

    int[] a_count = {0, 0, 0};

    db = mOpenHelper.getWritableDatabase();
    Cursor cnt = mOpenHelper.GetOrderCounts(db);
    startManagingCursor(cnt);
    cnt.moveToFirst();
    while (!cnt.isAfterLast()) {
        if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1")) {
            a_count[0] = cnt.getInt(cnt.getColumnIndex("Count"));
        }
        if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("2")) {
            a_count[1] = cnt.getInt(cnt.getColumnIndex("Count"));
        }
        if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("4")) {
            a_count[2] = cnt.getInt(cnt.getColumnIndex("Count"));
        }
        cnt.moveToNext();
    }
    stopManagingCursor(cnt);
    return a_count;
}


/**
 * Every notification here uses MY_NOTIFICATION_ID, so each one replaces the previous one.
 * FLAG_CANCEL_CURRENT cancels any earlier pending intent before the new one is created.
 */
private void SendNotification(int count) {
    try {
        myNotification = new Notification(
                R.drawable.box_unaccepted_notify, "Unaccepted Orders ",
                System.currentTimeMillis());

        Context context = rcoMobileSyncFailure.this.getApplicationContext();
        Log.i(LogTAG, "start notification");
        String notificationTitle = "ccMobile - New Orders Received";
        String notificationText = "There are " + String.valueOf(count) + " New UnAccepted Orders pending.";
        // The notification opens whatever activity answers this action string.
        Intent myIntent = new Intent("com.jaldedor.rcoMobileUnacceptedOrders");

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        PendingIntent pendingIntent =
                PendingIntent.getActivity(rcoMobileSyncFailure.this.getBaseContext(), 0, myIntent, flags);
        // DEFAULT_ALL adds the default sound, vibration and lights. FLAG_AUTO_CANCEL removes the
        // notification when it is tapped.
        myNotification.defaults |= Notification.DEFAULT_ALL;
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        myNotification.setLatestEventInfo(context, notificationTitle, notificationText, pendingIntent);

        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
        Log.i(LogTAG, "notification sent");

    } catch (Exception ex) {
        Log.e(LogTAG, "Notification Fail - " + ex.getMessage());
    }
}

/**
 * Type 1 opens the unaccepted orders screen, 2 the accepted screen and 4 the picked-up screen,
 * each with its own icon. Any other type opens the main screen. All types share one notification
 * id, so when SyncTask posts several in a row, only the last one remains visible.
 */
private void SendNotification(int count, int type) {
    try {
        myNotification = new Notification(
                R.drawable.box_unaccepted_notify, "New Orders ",
                System.currentTimeMillis());

        //0 - message
        //1 - activity
        String[] note = {"", "", ""};

        if (type == 1) {
            note[0] = "New UnAccepted Orders pending.";
            note[1] = "com.jaldedor.rcoMobileUnacceptedOrders";
            myNotification = new Notification(
                    R.drawable.box_unaccepted_notify, "Unaccepted Orders ",
                    System.currentTimeMillis());
        } else if (type == 2) {
            note[0] = "New UnAccepted Orders pending.";
            note[1] = "com.jaldedor.rcoMobileAcceptedOrders";
            myNotification = new Notification(
                    R.drawable.box_accepted_notify, "Unaccepted Orders ",
                    System.currentTimeMillis());
        } else if (type == 4) {
            note[0] = "New Picked Up Orders pending.";
            note[1] = "com.jaldedor.rcoMobilePickedUpOrders";
            myNotification = new Notification(
                    R.drawable.box_pickedup_notify, "Unaccepted Orders ",
                    System.currentTimeMillis());
        } else {
            note[0] = "New Orders pending.";
            note[1] = "com.jaldedor.rcoMobileMainScreen";
        }

        Context context = rcoMobileSyncFailure.this.getApplicationContext();
        Log.i(LogTAG, "start notification");
        String notificationTitle = "ccMobile - New Orders Received";
        String notificationText = "There are " + String.valueOf(count) + " " + note[0];
        Intent myIntent = new Intent(note[1]);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        PendingIntent pendingIntent =
                PendingIntent.getActivity(rcoMobileSyncFailure.this.getBaseContext(), 0, myIntent, flags);
        myNotification.defaults |= Notification.DEFAULT_ALL;
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        myNotification.setLatestEventInfo(context, notificationTitle, notificationText, pendingIntent);

        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
        Log.i(LogTAG, "notification sent");

    } catch (Exception ex) {
        Log.e(LogTAG, "Notification Fail - " + ex.getMessage());
    }
}

/**
 * Connection callbacks run on the main thread. They set or clear mService, and the click handler
 * and sendManualSyncToService test it.
 */
private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.
        mService = new Messenger(service);
        Log.i(LogTAG, "ccMobile Sync Service Bound");
        try {
            // register this client with the service
            Message msg = Message.obtain(null, rcoMobileSyncService.MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            // In this case the service has crashed before we could even
            // do anything with it
        }
        // A Sync tap made before the connection is sent now.
        if (ManualSync) {
            sendManualSyncToService();
        }
    }

    // mIsBound stays true here, so later Sync taps do not rebind. sendManualSyncToService does
    // nothing until the service connects again.
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        mService = null;
        Log.i(LogTAG, "ccMobile Sync Service Unbound");
    }
};

private int widthpx = 0;
private int heightpx = 0;
private int top_h;
private int bottom_h;
private int side_w;
/**
 * Set by setSyncStatus and SyncTask. While it is true, Sync taps are ignored.
 */
private boolean SyncInProgress = false;
Messenger mService = null;
private boolean mIsBound = false;
/**
 * Order counts taken before and after a sync. SyncTask compares them to post notifications for the
 * increase.
 */
private int count;
private int[] postcnts;
private int prevcount;
private int[] prevcnts;
/**
 * Both flags start true. onCreate reads them to decide whether to acquire the wake lock.
 */
private boolean backgroundSync = true;
private boolean GatherSnapshots = true;

/**
 * True while a manual request is waiting for the service connection, or during a sync started by
 * that request. It also forces DoSync to request a full sync.
 */
private boolean ManualSync = false;
private boolean AlwaysFullSync = false;

/**
 * Does nothing unless both bound and connected. A RemoteException is dropped without retrying.
 */
private void sendManualSyncToService() {
    if (mIsBound && mService != null) {
        try {
            // ask the service for a manual sync
            Message msg = Message.obtain(null, rcoMobileSyncService.MSG_SYNC_NOW_VALUE);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
        }
    }
}

/**
 * true disables the Sync button. false re-enables it and clears ManualSync so the next background
 * sync is not treated as manual.
 */
private void setSyncStatus(boolean syncStatus) {
    if (syncStatus) {
        btnSync.setFocusable(false);
        btnSync.setEnabled(false);
        SyncInProgress = true;
    } else {
        btnSync.setFocusable(true);
        btnSync.setEnabled(true);
        if (ManualSync) {
            ManualSync = false;
        }
        SyncInProgress = false;
        Log.i(LogTAG, "Status Update complete");
    }
}

/**
 * Set in onDestroy. SyncTask then skips notifications for a sync that finishes after the activity
 * is destroyed.
 */
private boolean Logout = false;

/**
 * Counts orders and disables the Sync button on the main thread, runs DoSync in the background,
 * then recounts. For example, before {2,0,1} and after {5,0,1} post one type-1 notification for 3
 * new orders.
 */
private class SyncTask extends AsyncTask<String, Void, String> {
    @Override
    protected void onPreExecute() {
        prevcnts = GetOrderCounts();
        prevcount = GetUnacceptedOrders();
        btnSync.setFocusable(false);
        btnSync.setEnabled(false);

        SyncInProgress = true;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            DoSync();
            return "SUCCESS";
        } catch (Exception ex) {
            Log.e(LogTAG, "" + ex.getMessage());
            return "ERROR";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        count = GetUnacceptedOrders();
        postcnts = GetOrderCounts();

        if (Logout == false) {
            if(postcnts[0]>prevcnts[0]){
                int newcount = postcnts[0]-prevcnts[0];
                SendNotification(newcount, 1);
            }
            if(postcnts[1]>prevcnts[1]){
                int newcount = postcnts[1]-prevcnts[1];
                SendNotification(newcount, 2);
            }
            if(postcnts[2]>prevcnts[2]){
                int newcount = postcnts[2]-prevcnts[2];
                SendNotification(newcount, 4);
            }

        }
        btnSync.setFocusable(true);
        btnSync.setEnabled(true);
        if (ManualSync == true) {
            ManualSync = false;
        }
        SyncInProgress = false;
    }
}

/**
 * The four checks run one after another, and each may issue its own request. A single call can
 * therefore start several permission requests. It runs from onCreate and from each onResume.
 */
public void checkPermissions(){
        checkPermissionsPhone();
        checkPermissionsStorage();
        checkPermissionsLocation();
        checkPermissionsCamera();
}//checkPermissionsMenu

/**
 * Prints the CALL_PHONE status but checks and requests READ_PHONE_STATE, under the first request
 * code.
 */
public void checkPermissionsPhone(){
        System.out.println("Build.VERSION.SDK_INT: "+ Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        System.out.println("checkSelfPermission: "+ (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.CALL_PHONE)));

        if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED) {
        System.out.println("PERMISSION_GRANTED: "+ PackageManager.PERMISSION_GRANTED);

        ActivityCompat.requestPermissions(this,
        new String[]{android.Manifest.permission.READ_PHONE_STATE},
        MY_PERMISSION_CALL_PHONE);
        }
        }
        }

public void checkPermissionsStorage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

        ActivityCompat.requestPermissions(this,
        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
        MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
        }
        }
/**
 * Coarse location is requested only when fine location is already granted and coarse is not.
 */
public void checkPermissionsLocation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {

        ActivityCompat.requestPermissions(this,
        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
        MY_PERMISSION_ACCESS_FINE_LOCATION);
        } else if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                MY_PERMISSION_ACCESS_COARSE_LOCATION);
        }
        }
}

public void checkPermissionsCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA},
                        MY_PERMISSION_CAMERA);
            }
        }
}


/**
 * The request code and results are not inspected. The first answer, granted or denied, opens this
 * app's details screen in Settings. Later answers do nothing until the activity is recreated.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
@NonNull String[] permissions,
@NonNull int[] grantResults) {
        System.out.println("reqestcodevalue: "+requestCode);
        if(!check_permission) {
        check_permission = true;
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
        }
        }
/**
 * After the user comes back from Settings, any permission still missing is requested again.
 */
@Override
protected void onResume() {
        super.onResume();
        checkPermissions();
        }

/**
 * Checks for a recorded force close off the main thread. It then shows the report dialog, or a
 * toast saying none was found.
 */
class CheckForceCloseTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
        return mLogCollector.hasForceCloseHappened();
        }

        @Override
        protected void onPostExecute(Boolean result) {
        if (result) {
        showDialog(DIALOG_REPORT_FORCE_CLOSE);
        } else {
        Toast.makeText(getApplicationContext(), "No force close detected.", Toast.LENGTH_LONG).show();
        }
        }
        }
		
    }
