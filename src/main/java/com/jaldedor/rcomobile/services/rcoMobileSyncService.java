/*
 * Runs as a started and bound Android service that periodically synchronizes delivery orders with
 * a server and records location snapshots in the local database. onCreate reads preferences and
 * the settings row, then starts one timer that launches a SyncTask and, when snapshots are
 * gathered, another that hands CaptureSnapshot to a handler created with the service. Each
 * SyncTask records the order list and counts, runs DoSync in the background to upload statuses and
 * insert returned orders, then compares the before and after lists to raise per-status
 * notifications and tell bound clients whether a sync is running. Sync and network outcomes are
 * kept on the shared rcoMobileApp object and turned into toasts or alert activities by two
 * handlers.
 */
package com.jaldedor.rcomobile.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import com.jaldedor.rcomobile.R;
import com.jaldedor.rcomobile.common.CommonAlert;
import com.jaldedor.rcomobile.rcoMobileApp;
import com.jaldedor.rcomobile.rcoMobileDBHelper;
import com.jaldedor.rcomobile.rcoMobileMainScreen;
import com.jaldedor.rcomobile.rcoWSSync;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@SuppressLint("InlinedApi")
public class rcoMobileSyncService  extends Service {

        /**
         * Static so isRunning() can be answered without a service instance; set in onCreate only
         * under the permission condition there and cleared in onDestroy.
         */
        private static boolean isRunning = false;
        private static final String LogTAG = "rcoMobile";
		/**
		 * Notification slots: generic order notices and route-completed notices share
		 * MY_NOTIFICATION_ID, while the per-status overload gives unaccepted, accepted and
		 * picked-up orders their own slots so one kind does not replace another.
		 */
		private final static int MY_NOTIFICATION_ID=1;
		private final static int AC_NOTIFICATION_ID=3;
		private final static int UA_NOTIFICATION_ID=2;
        private final static int PU_NOTIFICATION_ID=4;
        /**
         * Each Timer runs its tasks on its own background thread; both are cancelled in onDestroy,
         * so a destroyed service stops scheduling work.
         */
        private Timer syncTimer = new Timer();
        private Timer gpsTimer = new Timer();

        /**
         * Tick counter that only feeds log lines; runOrderSync raises it by incrementby after each
         * timer-started sync and onDestroy resets it to 0.
         */
        private int counter = 0;
        private int incrementby = 1;
        /**
         * Holds only the timer-started sync, so runOrderSync can cancel it if it is still
         * unfinished at the next tick; syncs started from IncomingHandler use a local variable
         * instead.
         */
        SyncTask sync = null;
        PowerManager pm;
        PowerManager.WakeLock wl;

        rcoMobileDBHelper mOpenHelper;
        SQLiteDatabase db;

        // Global variables
        private int count;
        /**
         * Unaccepted-order count taken before the current sync, paired with count taken after it
         * in onPostExecute.
         */
        private int prevcount;
        int TransmitInterval;
        int GPSInterval;
        /**
         * Order numbers read before (prevOrders) and after (postOrders) a sync; CheckForNewOrders
         * treats anything in postOrders but not prevOrders as newly arrived.
         */
        List<String> prevOrders;
        List<String> postOrders;
        /**
         * Three-element counts from GetOrderCounts, index 0 for status 1, index 1 for status 2 and
         * index 2 for status 4, captured around each sync.
         */
        private int[] prevcnts;
        private int[] postcnts;
        /**
         * True from SyncTask.onPreExecute until onPostExecute; IncomingHandler checks it so a
         * manual or unbind request does not start a second sync while one runs.
         */
        boolean SyncInProgress;
        /**
         * Set by MSG_LOGOUT_SYNC and only reset to false in onCreate; while true, finished syncs
         * raise no new-order notifications and no route-completed alert.
         */
        boolean Logout;
        /**
         * Set for syncs started through IncomingHandler; DoSync uses it to ask the server for a
         * full sync, and onPostExecute clears it afterwards.
         */
        boolean ManualSync;
        private NotificationManager nm;
        Notification notification;
        private LocationManager locationManager;
        private String provider;
        private boolean backgroundSync = false;
        private boolean AlwaysFullSync = false;
        private boolean GatherSnapshots = false;
        /**
         * Satellite count last seen by onGpsStatusChange, copied into each valid snapshot; public
         * and static so it survives independently of any instance.
         */
        public static int Satellites = 0;

       public static final int REQUEST_CODE = -1010101;

        /**
         * Services cannot show dialogs themselves, so the alert is a CommonAlert activity given
         * the title and message as extras; FLAG_ACTIVITY_NEW_TASK is required when starting an
         * activity from a non-activity context.
         */
        public void ShowAlertDialog(String WindowTitle,String AlertMessage) {
            Intent in = new Intent(getApplicationContext(), CommonAlert.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("Title", WindowTitle);
            in.putExtra("Message", AlertMessage);
            getApplicationContext().startActivity(in);
        }

        /**
         * Handle incoming messages from bound clients
         */
        @SuppressLint("HandlerLeak")
		private class IncomingHandler extends Handler {
                /**
                 * Runs on the looper of the thread that constructed the service, so client
                 * registration and sync requests are handled one at a time there.
                 */
                @Override
                public void handleMessage(Message msg) {
                        switch (msg.what) {
                        // msg.replyTo is the client's Messenger; it is stored so status updates
                        // can be pushed back to it.
                        case MSG_REGISTER_CLIENT:
                                mClients.add(msg.replyTo);
                                break;
                        // Removing a Messenger that was never registered simply leaves the list
                        // unchanged.
                        case MSG_UNREGISTER_CLIENT:
                                mClients.remove(msg.replyTo);

                                //initiate the manual sync after unbind
                                if(mClients.size()==0) {
                                    // When the last client unbinds and no sync is running, a
                                    // manual (full) sync is started so changes made while bound
                                    // get uploaded.
                                    if (!SyncInProgress) {
                                        Log.i(LogTAG,"Last Process unBound Sync Initiated");
                                        ManualSync = true;
                                        SyncTask sync = new SyncTask();
                                        sync.execute();
                                    }
                                }
                                break;
                        // On-demand sync from a client; ignored while SyncInProgress is true, so
                        // repeated taps do not stack syncs.
                        case MSG_SYNC_NOW_VALUE:
                        	if (!SyncInProgress) {
                        		Log.i(LogTAG,"Manual Sync Initiated");
                        		ManualSync = true;
                        		SyncTask sync = new SyncTask();
                        		sync.execute();
                        	}
                                break;
                        // Logout only flags the service; the flag takes effect in
                        // SyncTask.onPostExecute by skipping notifications.
                        case MSG_LOGOUT_SYNC:
                        	Logout = true;
                                break;
                        default:
                                super.handleMessage(msg);
                        }
                }
        }

        /**
         * Registered client Messengers; the send loops walk it from the end so dead clients can be
         * removed by index during iteration.
         */
        ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
        public static final int MSG_REGISTER_CLIENT = 1;
        public static final int MSG_UNREGISTER_CLIENT = 2;
        public static final int MSG_SYNC_NOW_VALUE = 3;
        public static final int MSG_SET_SYNC_STATUS_VALUE = 4;
        public static final int MSG_LOGOUT_SYNC = 5;

        /**
         * Binding returns this Messenger's binder, so every bound client's messages arrive at
         * IncomingHandler.
         */
        final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.
        @Override
        public IBinder onBind(Intent intent) {
                return mMessenger.getBinder();
        }

        /**
         * Sets up the database, wake lock, location manager and intervals, then starts the timers;
         * every preference read here defaults to true when unset.
         */
        @Override
        public void onCreate() {
                super.onCreate();
                Log.i(LogTAG, "Service Started.");
                // SharedPreferences are re-read on every creation, so preference changes only take
                // effect once the service is recreated.
                SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", Context.MODE_PRIVATE );
                backgroundSync = appPrefs.getBoolean("chkBackgroundSync", true);
                GatherSnapshots = appPrefs.getBoolean("chkGatherSnapshots", true);
                AlwaysFullSync = appPrefs.getBoolean("chkBackgroundSyncFull", true);
                Context context = getApplicationContext();
                mOpenHelper = new rcoMobileDBHelper(context);
                db = mOpenHelper.getWritableDatabase();
                Cursor settings = mOpenHelper.getSettings(db);
                // Assumes the settings table has a row; the interval columns are read from the
                // first row only.
                settings.moveToFirst();

                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rcoMobile");

                locationManager =(LocationManager)getSystemService(LOCATION_SERVICE);

                // Both intervals are stored in seconds and converted to milliseconds below.
                TransmitInterval = settings.getInt(settings.getColumnIndex("TransmitInterval"));
                GPSInterval = settings.getInt(settings.getColumnIndex("GPSInterval"));
                settings.close();

                // Default period of 360000 ms (six minutes) applies when an interval is zero or
                // negative; for example TransmitInterval 120 gives 1000 * 120 = 120000 ms, while 0
                // keeps 360000.
                int syncPeriod = 360000;
                int gpsPeriod = 360000;

                if (TransmitInterval > 0)
                {
                syncPeriod = 1000 * TransmitInterval;
                }

                if (GPSInterval > 0)
                {
                	gpsPeriod = 1000 * GPSInterval;
                }

                SyncInProgress = false;
                Logout = false;
                ManualSync = false;

                // The first sync runs one full period after creation, then every period at a fixed
                // rate; with background sync off, syncs happen only on client request or unbind.
                if (backgroundSync){
                    syncTimer.scheduleAtFixedRate(new TimerTask(){ public void run() {runOrderSync();}}, syncPeriod, syncPeriod);
                }
                // isRunning becomes true when either location permission is granted or snapshot
                // gathering is off, so isRunning() reports false otherwise. The location listener
                // and snapshot timer start only while snapshots are gathered.
                if (!GatherSnapshots || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Snapshot gathering needs both the GPS listener, which keeps the app's last
                    // and previous positions current, and the timer that writes snapshots.
                    if (GatherSnapshots) {
                        // Asks for GPS updates at most every 60000 ms with no minimum distance;
                        // onDestroy removes this listener.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000,0,onLocationChange);
                        // Unlike the sync timer, the snapshot timer fires immediately (delay 0),
                        // then every gpsPeriod milliseconds.
                        gpsTimer.scheduleAtFixedRate(new TimerTask(){ public void run() {captureSnapshotGPS();}}, 0, gpsPeriod);
                    }
                    isRunning = true;
                }

        }
    /**
     * Only position changes are handled; the provider status callbacks are intentionally empty.
     */
    LocationListener onLocationChange=new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        // Shifts the app's stored last position into previous, then stores the new one, so the app
        // always holds the two most recent fixes as float latitude and longitude pairs.
        @Override
        public void onLocationChanged(Location location) {
            float Latitude = (float) location.getLatitude();
            float Longitude = (float) location.getLongitude();

            float[] lastGPS = new float[]{Latitude, Longitude};
            rcoMobileApp app = (rcoMobileApp) getApplicationContext();
            float[] oldgps = app.getLastGPS();
            app.setPreviousGPS(oldgps);

            app.setLastGPS(lastGPS);
        }
    };

    /**
     * Counts the satellites reported in the current GPS status; the value is read by
     * CaptureSnapshot when a snapshot is taken.
     */
    private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Recounts only on satellite-status or first-fix events and only with fine location
            // permission, since getGpsStatus requires it.
            if ((event == GpsStatus.GPS_EVENT_SATELLITE_STATUS || event ==

                    GpsStatus.GPS_EVENT_FIRST_FIX) && ActivityCompat.checkSelfPermission(getApplicationContext() ,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {

                GpsStatus status = locationManager.getGpsStatus(null);
                Iterable<GpsSatellite> sats = status.getSatellites();
                // Reset before counting so the value reflects this status report rather than
                // accumulating; an empty satellite list leaves it 0.
                Satellites = 0;
                for (GpsSatellite satellite : sats) {
                    Satellites++;
                }
            }
        }
    };


        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                Log.i(LogTAG, "Received start id " + startId + ": " + intent);
                // We want this service to continue running until it is explicitly
                // stopped, so return sticky.
                return START_STICKY;
        }

        /**
         * Cancels both timers and the location listener so no scheduled work or callbacks outlive
         * the service, and marks it as not running.
         */
        @Override
        public void onDestroy() {
                super.onDestroy();
                if (syncTimer != null) {syncTimer.cancel();}
                if (gpsTimer != null) {gpsTimer.cancel();}
                locationManager.removeUpdates(onLocationChange);
                counter = 0;
                Log.i(LogTAG,"Service Stopped.");
                isRunning = false;
        }


        /**
         * Reports the static flag, so callers can ask whether the service is active without
         * binding to it.
         */
        public static boolean isRunning()
        {
                return isRunning;
        }

        /**
         * Called on the sync timer thread at each tick; replaces any unfinished timer-started
         * SyncTask with a fresh one.
         */
        private void runOrderSync() {
                Log.i(LogTAG, "Sync Timer doing work." + counter);
                try
                {
                        // cancel(true) interrupts a still-running background sync so two timer
                        // syncs do not overlap; a finished task is left alone.
                        if( sync != null )
                        {
                                if( sync.getStatus().compareTo(AsyncTask.Status.FINISHED) != 0 )
                                {
                                        // if sync has an async task registered and that task is
                                        // still running, then stop it
                                        sync.cancel(true);
                                }
                        }
                        // Because execute is called from the timer thread, onPreExecute runs on
                        // that thread, while onPostExecute is delivered to the main thread by
                        // AsyncTask.
                        sync = new SyncTask();
                        sync.execute();
                        // counter only grows when the sync was launched without throwing, since a
                        // failure jumps to the catch first.
                        counter += incrementby;

                }
                catch (Throwable t)
                { //you should always ultimately catch all exceptions in timer tasks.
                        Log.e(LogTAG, "Sync Timer Tick Failed.", t);
                }
        }

        /**
         * Runs on the gpsTimer thread. With GPS or the network provider enabled, the work is posted
         * to GPShandler so CaptureSnapshot runs on that handler's thread.
         */
        private void captureSnapshotGPS() {
                // If neither GPS nor network location is enabled, no message is sent and no
                // snapshot is taken for this tick.
                Log.i(LogTAG, "GPS Timer doing work." + counter);
                try
                {
                    // The GPSInterval value in the bundle is not read by GPShandler; only the
                    // arrival of a message matters.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putInt("GPSInterval", GPSInterval);
                        msg.setData(b);
                        GPShandler.sendMessage(msg);
                    }
                    else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    {
                        // An empty message is enough because GPShandler re-checks the providers
                        // itself before capturing.
                        GPShandler.sendEmptyMessage(0);
                    }

                }
                catch (Throwable t)
                { //you should always ultimately catch all exceptions in timer tasks.
                        Log.e(LogTAG, "GPS Timer Tick Failed.", t);
                }
        }

        /**
         * Created when the service is constructed, so CaptureSnapshot runs on that thread's
         * looper; the provider check is repeated because it may have changed since the timer tick.
         */
        Handler GPShandler= new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){CaptureSnapshot();}
                        else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){CaptureSnapshot();}							    }
        };


        /**
         * Posts a notification keyed by the service_started string resource id, which opens the
         * main screen when selected.
         */
        @SuppressWarnings("deprecation")
		private void showNotification() {
                nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // Use the same text for the ticker and the expanded notification
                CharSequence text = getText(R.string.service_started);
                // Set the icon, scrolling text and timestamp
                notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
                // The PendingIntent to launch our activity if the user selects this notification
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, rcoMobileMainScreen.class), 0);
                // Set the info for the views that show in the notification panel.
                notification.setLatestEventInfo(this, getText(R.string.service_label),text, contentIntent);
                // Send the notification.
                // We use a string id because it is a unique number.
                nm.notify(R.string.service_started, notification);
        }

        /**
         * Sends an integer to each client wrapped in a string, for example 7 becomes "ab7cd" under
         * key "str1", using the same message code as sync status updates.
         */
        private void sendMessageToUI(int intvaluetosend) {

                // Walking from the last index down means removing a dead client at i does not
                // shift the clients still to be visited.
                for (int i=mClients.size()-1; i>=0; i--) {
                        try {
                                final android.os.Bundle b = new android.os.Bundle();
                                b.putString("str1","ab" + intvaluetosend + "cd");//if sending mutliple parameters put them in the bundle
                                Message msg = Message.obtain(null, MSG_SET_SYNC_STATUS_VALUE);
                                msg.setData(b);
                                mClients.get(i).send(msg);
                        }
                        catch (RemoteException e) {
                                // The client is dead.  Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                                Log.e(LogTAG, "" + e.getMessage());
                                mClients.remove(i);
                        }
                }
        }
        /**
         * Pushes the sync-running flag to every bound client; called with true at the start of
         * each SyncTask and false at its end.
         */
        private void sendSyncStatusToUI(boolean syncStatus) {

            for (int i=mClients.size()-1; i>=0; i--) {
                try {
                    //Send data as an Boolean
                    final android.os.Bundle b = new android.os.Bundle();
                    // Clients must read the boolean under this exact key spelling, "syncStaus".
                    b.putBoolean("syncStaus",syncStatus);//if sending mutliple parameters put them in the bundle
                    Message msg = Message.obtain(null, MSG_SET_SYNC_STATUS_VALUE);
                    msg.setData(b);
                    mClients.get(i).send(msg);
                }
                catch (RemoteException e) {
                    // The client is dead.  Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                    Log.e(LogTAG, "" + e.getMessage());
                    mClients.remove(i);
                }
            }
        }

        /**
         * Returns the count from the row whose OrderStatus is "1", or 0 if no such row exists; if
         * several such rows appear, the last one wins.
         */
        private int GetUnacceptedOrders(){

                Cursor cnt;
                int ua_count=0;
                db = mOpenHelper.getWritableDatabase();
                cnt = mOpenHelper.GetOrderCounts(db);
                cnt.moveToFirst();
                // Every row is scanned rather than stopping at the match, so the cursor is fully
                // walked before being closed.
                while (!cnt.isAfterLast()){
                        if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1")){
                                ua_count = cnt.getInt(cnt.getColumnIndex("Count"));}
                        cnt.moveToNext();
                }
                cnt.close();
                return ua_count;
        }

        /**
         * Posts a generic notification that auto-cancels when tapped and uses default sound,
         * vibration and lights; failures are only logged.
         */
        private void Notify(String notificationTitle, String notificationMessage){
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification(R.drawable.box_accepted_notify,
                        "New Message", System.currentTimeMillis());
                Intent notificationIntent = new Intent("com.jaldedor.rcoMobileMainScreen");
                Context context = getApplicationContext();
                @SuppressWarnings("deprecation")
                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
                notification.defaults |= Notification.DEFAULT_ALL;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(context, notificationTitle,notificationMessage, pendingIntent);
                // Shares MY_NOTIFICATION_ID with the generic order notices, so a new one replaces
                // whichever of them is showing.
                notificationManager.notify(MY_NOTIFICATION_ID, notification);
            }
            catch(Exception ex){
                Log.e(LogTAG, "Notification Fail - " + ex.getMessage());
            }
        }

        /**
         * Builds an order-count notification whose icon, ticker and target intent action depend on
         * type (1 unaccepted, 2 accepted, 4 picked up, anything else generic); always posts under
         * MY_NOTIFICATION_ID.
         */
        @SuppressWarnings("deprecation")
        private void SendNotification(int count, int type){
            try
            {
                nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // Default notification for the generic branch; the typed branches replace it with
                // their own icon and ticker.
                notification = new Notification(R.drawable.box_unaccepted_notify, "New Orders ", System.currentTimeMillis());
                String[] note = {"","",""};
                // The note array holds the sentence tail in element 0 and the intent action in
                // element 1; element 2 is left empty.
                if (type==1){
                    note[0] = "New UnAccepted Orders pending.";
                    note[1] = "com.jaldedor.rcoMobileUnacceptedOrders";
                    notification = new Notification(R.drawable.box_unaccepted_notify, "Unaccepted Orders ", System.currentTimeMillis());
                }
                else if (type==2){
                    note[0] = "New Accepted Orders pending.";
                    note[1] = "com.jaldedor.rcoMobileAcceptedOrders";
                    notification = new Notification(R.drawable.box_accepted_notify, "Accepted Orders ", System.currentTimeMillis());
                }
                else if (type==4){
                    note[0] = "New Picked Up Orders pending.";
                    note[1] = "com.jaldedor.rcoMobilePickedUpOrders";
                    notification = new Notification(R.drawable.box_pickedup_notify, "Picked Up Orders ", System.currentTimeMillis());
                }
                else {
                    // Any type other than 1, 2 or 4 keeps the unaccepted icon with a "New Orders "
                    // ticker and opens the main screen action.
                    note[0] = "New Orders pending.";
                    note[1] = "com.jaldedor.rcoMobileMainScreen";
                }
                Context context = getApplicationContext();
                Log.i(LogTAG, "start notification");
                String notificationTitle = "rcoMobile - New Orders Received";
                String notificationText = "There are " + String.valueOf(count) + " " + note[0];
                Intent myIntent = new Intent(note[1]);
                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0,myIntent,PendingIntent.FLAG_CANCEL_CURRENT);
                notification.defaults |= Notification.DEFAULT_ALL;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(context, notificationTitle, notificationText, pendingIntent);
                // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for
                // the same action, so tapping always opens the newest target.
                nm.notify(MY_NOTIFICATION_ID, notification);
                Log.i(LogTAG, "notification sent");
            }
            catch(Exception ex){
                Log.e(LogTAG, "Notification Fail - " + ex.getMessage());
            }

        }

        /**
         * Same as the two-argument version but lists the order numbers and posts each type under
         * its own id, so unaccepted, accepted and picked-up notices coexist.
         */
        @SuppressWarnings("deprecation")
        private void SendNotification(int count, int type, List<String> orders){
            try{
                int id;
                nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notification = new Notification(R.drawable.box_unaccepted_notify, "New Orders ", System.currentTimeMillis());
                StringBuilder sb = new StringBuilder();
                // Joins order numbers with ", "; for ["A1","B2"] the text ends "(A1, B2)", and an
                // empty list gives "()".
                for (String order : orders) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(order);
                }
                String[] note = {"","",""};
                // For example count 2 and type 1 gives "There are 2 New UnAccepted Orders
                // pending.(A1, B2)" posted under UA_NOTIFICATION_ID.
                if (type==1){
                    note[0] = "New UnAccepted Orders pending.";
                    note[1] = "com.jaldedor.rcoMobileUnacceptedOrders";
                    notification = new Notification(R.drawable.box_unaccepted_notify, "Unaccepted Orders ", System.currentTimeMillis());
                    id = UA_NOTIFICATION_ID;
                }
                else if (type==2){
                    note[0] = "New Accepted Orders pending.";
                    note[1] = "com.jaldedor.rcoMobileAcceptedOrders";
                    notification = new Notification(R.drawable.box_accepted_notify, "Accepted Orders ", System.currentTimeMillis());
                    id = AC_NOTIFICATION_ID;
                }
                else if (type==4){
                    note[0] = "New Picked Up Orders pending.";
                    note[1] = "com.jaldedor.rcoMobilePickedUpOrders";
                    notification = new Notification(R.drawable.box_pickedup_notify, "Picked Up Orders ", System.currentTimeMillis());
                    id = PU_NOTIFICATION_ID;
                }
                else {
                    note[0] = "New Orders pending.";
                    note[1] = "com.jaldedor.rcoMobileMainScreen";
                    id = MY_NOTIFICATION_ID;
                }
                Context context = getApplicationContext();
                Log.i(LogTAG, "start notification");
                String notificationTitle = "rcoMobile - New Orders Received";
                String notificationText = "There are " + String.valueOf(count) + " " + note[0] +  "(" + sb.toString() + ")";
                Intent myIntent = new Intent(note[1]);
                PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0,myIntent,PendingIntent.FLAG_CANCEL_CURRENT);
                notification.defaults |= Notification.DEFAULT_ALL;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(context, notificationTitle, notificationText, pendingIntent);
                // Reposting to the same id replaces the previous notice of that type rather than
                // adding another.
                nm.notify(id, notification);
                Log.i(LogTAG, "notification sent");
            }
            catch(Exception ex){
                Log.e(LogTAG,"Notification Fail - " + ex.getMessage());
            }
        }

        /**
         * Shows network outcomes posted by DoSync on the thread that constructed the service,
         * since toasts and activity starts come from here; the app object's flag limits the alert
         * dialog to once per outage.
         */
        private Handler NetworkAlertHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        // Status 0 means no network and 1 means the network came back; any other
                        // value does nothing.
                        int intStatus = msg.getData().getInt("Status");

                        // 0: Error, 1: No Error
                        rcoMobileApp app = (rcoMobileApp)getApplicationContext();
                        Boolean bMessageShownAlready = app.getNetworkFailureMessageShownAlready();

                        // First failure in an outage raises the alert activity and sets the flag;
                        // later failures in the same outage only show a red toast.
                        if (intStatus == 0){
                                // There is no network connection
                                // Show message if not shown previously
                                if (!bMessageShownAlready){
                                        // Flag is set before the dialog so later failures take the
                                        // toast branch even if the activity fails to start.
                                        app.setNetworkFailureMessageShownAlready(true);
                                        ShowAlertDialog("Network Unavailable", "Your phone has failed to sync with the server due to fact that you have no data connection at the present time.  If the problem persists, contact dispatch.");
                                }
                                else {
                                        SpannableString spannableString = new SpannableString("Network Unavailable. Unable to Sync Orders.");
                                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.holo_red_light)), 0, spannableString.length(), 0);
                                        Toast.makeText(getApplicationContext(), spannableString, Toast.LENGTH_LONG).show();
                                }

                        }
                        else if (intStatus == 1){
                                // Reset value of flag of: DidNetworkFailureMessageShowPrior
                                app.setNetworkFailureMessageShownAlready(false);
                                ShowAlertDialog("Network Available", "Network issue is resolved now. Please disregard the previous error message(s), if any.");
                        }
                }
        };

        /**
         * Reads the last sync result from the app object rather than from the message, so it
         * relies on DoSync having stored it before the message is sent.
         */
        private Handler SyncHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        rcoMobileApp app = (rcoMobileApp)getApplicationContext();
                        // getSyncFailureCount is read before being incremented, so intFailureCount
                        // is the number of earlier consecutive failures.
                        Boolean IsSuccess = app.getLastSyncStatus();
                        int intFailureCount = app.getSyncFailureCount();

                        // Success resets the consecutive failure count to 0; failure adds one.
                        if (IsSuccess){
                                app.setSyncFailureCount(0);
                        }
                        else {
                                app.setSyncFailureCount(intFailureCount + 1);
                                // The first four consecutive failures are treated as success for
                                // display: with counts 0 to 3 nothing is shown, and the fifth
                                // failure (count 4) shows "(5) Synchronization Failed".
                                if (intFailureCount < 4){
                                        IsSuccess = true;
                                }
                        }

                        Boolean bMessageShownAlready = app.getSyncFailureMessageShownAlready();
                        String strLastSynchTime = app.getLastSyncTime();
                        String strSyncErrorMessage = app.getSyncErrorMessage();

                        // A green success toast appears only when a failure toast was shown
                        // before, marking recovery; routine successes stay silent.
                        if (IsSuccess){
                                app.setSyncFailureMessageShownAlready(false);
                                if (bMessageShownAlready == true){
                                        SpannableString spannableString = new SpannableString("Synchronized successfully @ " + strLastSynchTime);
                                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.holo_green_light)), 0, spannableString.length(), 0);
                                        Toast.makeText(getApplicationContext(), spannableString, Toast.LENGTH_LONG).show();
                                }
                        }
                        else if (!IsSuccess){
                                // Records that a failure was shown so the next real success
                                // triggers the recovery toast.
                                app.setSyncFailureMessageShownAlready(true);
                                SpannableString spannableString = new SpannableString("(" + (intFailureCount + 1) + ") Synchronization Failed @ " + strLastSynchTime + ". Please contact Dispatch. " + strSyncErrorMessage);
                                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.holo_red_light)), 0, spannableString.length(), 0);
                                Toast.makeText(getApplicationContext(), spannableString, Toast.LENGTH_LONG).show();
                        }

                }
        };

        /**
         * Returns true whenever any active network is reported, without checking whether it is
         * actually connected.
         */
        private boolean isNetworkAvailable() {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                // A null active network means no connection at all, which DoSync turns into a
                // status-0 network alert.
                return (activeNetwork != null);
        }

        /**
         * Builds {unaccepted, accepted, picked up} counts from the rows with OrderStatus "1", "2"
         * and "4"; a status with no row stays 0 and other statuses are ignored.
         */
        private int[] GetOrderCounts(){

                Cursor cnt;
                int[] a_count = {0,0,0};
                db = mOpenHelper.getWritableDatabase();
                cnt = mOpenHelper.GetOrderCounts(db);
                cnt.moveToFirst();
                // A row matches at most one status string, so the three checks simply route its
                // Count into the right slot.
                while (!cnt.isAfterLast()){
                        if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1")){
                                a_count[0] = cnt.getInt(cnt.getColumnIndex("Count"));}
                        if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("2")){
                                a_count[1] = cnt.getInt(cnt.getColumnIndex("Count"));}
                        if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("4")){
                                a_count[2] = cnt.getInt(cnt.getColumnIndex("Count"));}
                        cnt.moveToNext();
                }
                cnt.close();
                return a_count;
        }

        /**
         * Lists the current order numbers; a null cursor yields an empty list instead of failing.
         */
        private List<String> GetOrdersList(){

        List<String> AllOrders = new ArrayList<String>();
        String OrderNumber;
        Cursor orders;

        db = mOpenHelper.getWritableDatabase();
        orders = mOpenHelper.GetCurrentOrders(db);
        // moveToNext from the initial position visits every row, and an empty cursor adds nothing.
        if (orders != null) {
            while (orders.moveToNext()) {
                // Concatenating with "" turns a null OrderNo into the text "null" rather than a
                // null list entry.
                OrderNumber = "" + orders.getString(orders.getColumnIndex("OrderNo"));
                AllOrders.add(OrderNumber);}
            orders.close();
        }
        return AllOrders;
    }

    /**
     * Compares the order lists captured before and after a sync, groups newly appeared orders by
     * their stored status and raises at most one notification per status.
     */
    private void CheckForNewOrders(){

        int status;
        List<String> unaccepted = new ArrayList <String>();
        List<String> accepted = new ArrayList <String>();
        List<String> pickedup = new ArrayList <String>();

        // For example prevOrders [A, B] and postOrders [B, C, D] with C status 1 and D status 4
        // give one unaccepted notice for C and one picked-up notice for D.
        for (String order : postOrders) {
            if (!prevOrders.contains(order)) {
                // The "START" entry is never treated as an order and never triggers a
                // notification.
                if (!order.equals("START")) {
                    db = mOpenHelper.getWritableDatabase();
                    status = mOpenHelper.GetOrderStatus(db, order);
                    // Statuses other than 1, 2 and 4 are dropped, so such orders raise no
                    // notification.
                    switch (status) {
                        case 1:
                            unaccepted.add(order);
                            break;
                        case 2:
                            accepted.add(order);
                            break;
                        case 4:
                            pickedup.add(order);
                            break;
                    }
                }
            }
        }

        // The lists are never null here, so only the size check decides; empty groups post
        // nothing.
        if ((unaccepted != null) && (unaccepted.size()>0)) {
            Log.i(LogTAG, "new unaccepted orders: " + unaccepted.size());
            SendNotification(unaccepted.size(),1, unaccepted);
        }
        if ((accepted != null) && (accepted.size()>0)) {
            Log.i(LogTAG, "new accepted orders: " + accepted.size());
            SendNotification(accepted.size(),2, accepted);
        }
        if ((pickedup != null) && (pickedup.size()>0)) {
            Log.i(LogTAG, "new picked up orders: " + pickedup.size());
            SendNotification(pickedup.size(),4, pickedup);
        }

}
    /**
     * Wraps CaptureSnapshot in an AsyncTask, reducing any exception to an "ERROR" result after
     * logging it.
     */
    private class GPSTask extends AsyncTask<String,Void,String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try{
                CaptureSnapshot();
                result = "SUCCESS";
            }
            catch(Exception ex){
                Log.e(LogTAG,"" + ex.getMessage() );
                result = "ERROR";
            }
            return result;
        }

        protected void onPostExecute(String result){
        }


    }

        /**
         * One sync cycle: capture order state, run DoSync off the calling thread, then compare
         * state and notify clients and the user.
         */
        private class SyncTask extends AsyncTask<String,Void,String> {
                @Override
                protected void onPreExecute() {
                        // The "before" picture must be taken here, before DoSync changes the
                        // database, or CheckForNewOrders could not spot new orders.
                        prevOrders = GetOrdersList();
                        prevcnts = GetOrderCounts();
                        prevcount = GetUnacceptedOrders();

                        // Set before clients are told, so a manual request arriving now is ignored
                        // by IncomingHandler.
                        SyncInProgress = true;
                        // send out the event to update the Syncing UI
                        sendSyncStatusToUI(SyncInProgress);
                }

                /**
                 * Any exception from DoSync becomes "ERROR", but SyncHandler is posted either way
                 * so the failure counter and toasts stay current.
                 */
                @Override
                protected String doInBackground(String... params) {
                        String result = "";

                        try{
                                DoSync();
                                result = "SUCCESS";
                        }
                        catch(Exception ex){
                                Log.e(LogTAG,"" + ex.getMessage() );
                                result = "ERROR";
                        }
                        // Now write the result
                        Message myMessage = new Message();
                        // The Result bundle travels in msg.obj, but SyncHandler reads the outcome
                        // from the app object instead.
                        Bundle resBundle = new Bundle();
                        resBundle.putString("Result", result);
                        myMessage.obj = resBundle;
                        SyncHandler.sendMessage(myMessage);
                        return result;
                }

                /**
                 * Delivered on the main thread after doInBackground; it is not called if the task
                 * was cancelled.
                 */
                protected void onPostExecute(String result){
                        Log.i(LogTAG,"Check Order Counts");
                        // Post-sync counts are stored in fields alongside prevcount and prevcnts.
                        count = GetUnacceptedOrders();

                        postcnts = GetOrderCounts();
                        postOrders = GetOrdersList();

                        // After logout no new-order notifications or route-completed alerts are
                        // raised, though the counts above are still refreshed.
                        if (!Logout) {
                            CheckForNewOrders();
                            // Routes count as completed only when the list went from non-empty to
                            // empty; an empty list before and after raises nothing.
                            if (postOrders.size()==0 && prevOrders.size()>0){ //  Orders have finished
                                ShowAlertDialog("Routes Completed","All your assigned routes have been completed.");
                                Notify("Routes Completed","All your assigned routes have been completed.");
                            }
                        }

                        // Clearing ManualSync here means only the sync that was requested runs as
                        // a full sync; later timer syncs use AlwaysFullSync alone.
                        if (ManualSync){
                                ManualSync = false;
                        }

                        // Reset before notifying clients so a request they send in response is
                        // accepted.
                        SyncInProgress = false;
                        Log.i(LogTAG,"Update UI Status");
                        // send out the event to update the UI For Syncing
                        sendSyncStatusToUI(SyncInProgress);
                }
        }

    /**
     * Returns {latitude, longitude} of the last known fix from the best enabled fine-accuracy
     * provider, and {0, 0} when there is no fix or any exception occurs.
     */
    public float[] GetGeoLocation ()
    {

            float[] loc;

            try {

                    Criteria criteria = new Criteria();

                    criteria.setAccuracy(Criteria.ACCURACY_FINE);

                    // Stores the choice in the provider field that CaptureSnapshot also writes.
                    provider = locationManager.getBestProvider(criteria, true);

                    // getBestProvider with enabledOnly true may find nothing, so "gps" is used as
                    // the fallback name.
                    if ((provider == null || provider.length() <= 0  )){
                            Log.i(LogTAG, "Unable to Get Best Provider, Setting to GPS");
                            provider = "gps";
                    }

                    // Only a cached fix is read here; no new location request is made.
                    Location location = locationManager.getLastKnownLocation(provider);

                    float Latitude = 0;
                    float Longitude = 0;

                    try {

                            // With no cached fix the coordinates stay 0, the same values used for
                            // failures.
                            if (location != null) {
                                    System.out.println("Provider " + provider + " has been selected.");
                                    Latitude = (float) (location.getLatitude());
                                    Longitude = (float) (location.getLongitude());
                            } else {
                            Log.i(LogTAG, "Location Not found.");
                            }
                    } catch (Exception ex) {
                    Log.e(LogTAG, "" + ex.getMessage());
                    }

                    loc = new float[]{Latitude, Longitude};
            }
            catch (SecurityException Ex){
                    // A SecurityException from missing location permission gives the same {0, 0}
                    // result as any other failure.
                    loc = new float[]{0F,0F};
            }
            catch (Exception e){
                    loc = new float[]{0F,0F};
            }

            return(loc);
    }

    /**
     * Records one location snapshot row, choosing between GPS and network fixes by age and zeroing
     * data older than 30 minutes; does nothing without location permission.
     */
    public void CaptureSnapshot() {
            Criteria criteria = new Criteria();

            rcoMobileApp app = (rcoMobileApp)getApplicationContext();
            // Time of the previous snapshot, used below to derive speed when the fix reports none;
            // null before the first snapshot.
            Time LastSnapshotTime = app.getLastSnapshotTime();

            // UTC now; toMillis(true) ignores daylight saving, so differences against
            // location.getTime(), which is UTC milliseconds, are in real elapsed time.
            Time today = new Time(Time.TIMEZONE_UTC);
            today.setToNow();

            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Starts with the best enabled fine-accuracy provider, falling back to the name "gps"
            // when none is found.
            provider = locationManager.getBestProvider(criteria, true);

            if ((provider == null || provider.length() <= 0 )){
                    Log.i(LogTAG, "Unable to Get Best Provider, Setting to GPS");
                    provider = "gps";
            }

            // Without fine or coarse permission nothing is recorded and the app's previous
            // position and snapshot time are left unchanged.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(provider);

                long GPSdiffInMs = 0;
                long GPSAge = 0;
                long GPSdiffInSec = 0;

                // No cached fix from the fine provider: the best enabled coarse provider is tried
                // instead.
                if (location == null) {
                    // Try Network Provider if GPS is Null
                    Log.i(LogTAG, "Unable to Get Location from GPS Provider, Trying Network");
                    // Reusing criteria with coarse accuracy lets getBestProvider pick a
                    // network-class provider.
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    provider = locationManager.getBestProvider(criteria, true);

                    location = locationManager.getLastKnownLocation(provider);

                    try {
                        // A null network location leaves GPSAge at 0, giving an age far above 1800
                        // seconds, and the null location is reported as not found below.
                        GPSAge = location.getTime();
                    } catch (NullPointerException ex) {
                    }
                    // Age in seconds = (now - fix time) / 1000; for example a fix 90000 ms old
                    // gives 90 seconds.
                    GPSdiffInMs = today.toMillis(true) - GPSAge;
                    GPSdiffInSec = TimeUnit.MILLISECONDS.toSeconds(GPSdiffInMs);
                } else {
                    try {
                        GPSAge = location.getTime();
                    } catch (NullPointerException ex) {
                    }
                    GPSdiffInMs = today.toMillis(true) - GPSAge;

                    GPSdiffInSec = TimeUnit.MILLISECONDS.toSeconds(GPSdiffInMs);
                    // A fix older than 1800 seconds (30 minutes) is replaced by the coarse
                    // provider's last location, and the age is recomputed from that one.
                    if (GPSdiffInSec > 1800) {
                        //if GPS is older than 30 minutes trying to get location from network provider
                        Log.i(LogTAG, "GPS Provider Location age = " + String.valueOf(GPSdiffInSec) + " seconds.  Using Network");
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        provider = locationManager.getBestProvider(criteria, true);
                        location = locationManager.getLastKnownLocation(provider);
                        // The age is the network location's from here on.
                        try {
                            GPSAge = location.getTime();
                        } catch (NullPointerException ex) {
                        }
                        // If the network fix is also missing or stale, the check below zeros all
                        // values.
                        GPSdiffInSec = TimeUnit.MILLISECONDS.toSeconds(today.toMillis(true) - GPSAge);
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

                    // Every value starts at 0, so a missing fix or an exception still yields a row
                    // of zeros.
                    if (location != null) {
                            Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");

                            // Eliminate GPS if it's more than 30 Minutes old by setting all values to 0
                            if (GPSdiffInSec < 1800) {
                                    // Only fixes younger than 1800 seconds contribute real values;
                                    // speed and bearing are truncated to whole numbers.
                                    Log.i(LogTAG, "GPS age = " + String.valueOf(GPSdiffInSec) + " seconds. Valid GPS");
                                    // Values to Insert
                                    Latitude = (float) (location.getLatitude());
                                    Longitude = (float) (location.getLongitude());
                                    direction = (int) location.getBearing();
                                    speed = (int) location.getSpeed();
                                    // Accuracy in metres divided by 6 is stored as HDOP, for
                                    // example 30 m gives 5.0.
                                    HDOP = location.getAccuracy() / 6;
                                    // Satellite count comes from the static value maintained by
                                    // the GPS status listener, or 0 if it never ran.
                                    satellites = Satellites;

                                    // Get Previous GPS Location.
                                    db = mOpenHelper.getWritableDatabase();
                                    // Distance is measured from the stored previous position
                                    // returned by the helper.
                                    float[] OldGPS = mOpenHelper.getPreviousGPS(db);
                                    // A previous position with a zero latitude or longitude is
                                    // treated as missing, so distance stays 0.
                                    if (OldGPS[0] != 0 && OldGPS[1] != 0){
                                        Location.distanceBetween(OldGPS[0],OldGPS[1], Latitude, Longitude,calcdist);
                                        distance = calcdist[0];
                                    }

                                    // Speed from the fix is in metres per second; when it is 0 it
                                    // is derived as distance over seconds since the last snapshot.
                                    if (speed == 0) {
                                            // Derive speed from the distance and the time since the last snapshot
                                            if (LastSnapshotTime != null) {
                                                    // For example 300 m covered since a snapshot taken
                                                    // 60 seconds ago gives speed 300 / 60 = 5.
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
                // The previous position and snapshot time are updated even for zeroed snapshots,
                // so the next snapshot measures from this one.
                float[] loc = {Latitude, Longitude};
                app.setPreviousGPS(loc);
                app.setLastSnapshotTime(today);

                db = mOpenHelper.getWritableDatabase();
                // Every permitted call inserts a row, including rows of zeros for missing or stale
                // fixes.
                mOpenHelper.InsertIntoSnapshots(db, loc, speed, direction, satellites, distance, HDOP);
            }
    }

    /**
     * Returns {server address, device id} for DoSync: the address from preferences with its scheme
     * set by useSSL, and the device id from preferences or the formatted SIM number.
     */
    public String[] GetDevicePrefs(){

                    // Return the Server URL and the Device ID as an array.
                    SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", Context.MODE_PRIVATE);
                    // Falls back to the DefaultCCServerURL resource when no server URL is stored.
                    String address = appPrefs.getString("CCServerURL",getResources().getString(R.string.DefaultCCServerURL));

                    // retrieve the phone number from SIM card and use it as Default Device ID
                    String strFleetDeviceID = "";
                    // Any exception here, such as a null line number or missing phone permission,
                    // leaves the fallback id as "".
                    try{
                            TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            String simLineNumber = telMgr.getLine1Number();
                            // Keeps the last ten digits and formats them, so "+15551234567"
                            // becomes "5551234567" and then "555-123-4567"; shorter numbers are
                            // used unchanged.
                            if (simLineNumber.length() >= 10){
                                    simLineNumber = simLineNumber.substring(simLineNumber.length() - 10);
                                    strFleetDeviceID = simLineNumber.substring(0,3) + "-" + simLineNumber.substring(3,6) + "-" + simLineNumber.substring(6);
                            }
                            else {
                                    strFleetDeviceID = simLineNumber;
                            }
                    }
                    catch(Exception ex){

                    }
                    // TODO: Handle the condition in case the strFleetDeviceID is blank
                    String DeviceID = appPrefs.getString("CCDeviceID", strFleetDeviceID);
                    // An empty stored id also falls back to the SIM-derived id, not just a missing
                    // one.
                    if ("".equals(DeviceID)){DeviceID =  strFleetDeviceID;}     // use the default device id if one is not set

                    boolean useSSL = appPrefs.getBoolean("useSSL", true);

                    // Every "http:", "https:" and "/" is removed so the scheme can be set from
                    // useSSL; a stored value with a scheme and trailing slash reduces to the bare
                    // host.
                    address = address.replace("http:", "").replace("https:", "").replace("/", "");

                    // useSSL defaults to true, so an unset preference gives an https address.
                    if (useSSL) {
                            address = "https://" + address;
                    }
                    else {
                            address = "http://" + address;
                    }

                    String[] response = {address,DeviceID};

                    return response;
    }


    /**
     * Performs one exchange with the server: upload pending statuses and snapshots, delete what
     * the server accepted, insert returned orders and record the outcome on the app object for
     * SyncHandler.
     */
    public void DoSync() {

            rcoMobileApp app = (rcoMobileApp)getApplicationContext();
            // Purge the Sync's ErrorMessage
            // Now whether this is successful will be known below
            app.setSyncErrorMessage("");

            try {
                    // Without a network nothing is sent; NetworkAlertHandler is told and the last
                    // sync status is left as it was.
                    if (!isNetworkAvailable()) {
                            // Since there is no network connection
                            Message myMessage = new Message();
                            Bundle resBundle = new Bundle();
                            resBundle.putInt("Status", 0);
                            // what is set to 1, but NetworkAlertHandler reads only the Status
                            // value in the data bundle.
                            myMessage.what = 1;
                            myMessage.setData(resBundle);
                            NetworkAlertHandler.sendMessage(myMessage);
                    }
                    else {
                            // no need to show any message if network is now available.
                            // again and again on the Screen. The Resumption of Network
                            // is only shown if it was previous failing
                            Boolean bNetworkMessageShownAlready = app.getNetworkFailureMessageShownAlready();
                            // The flag is cleared here before the handler runs, so the "Network
                            // Available" alert is posted once, only when a failure alert was shown
                            // before.
                            app.setNetworkFailureMessageShownAlready(false);
                            if (bNetworkMessageShownAlready){
                                    Message myMessage = new Message();
                                    Bundle resBundle = new Bundle();
                                    resBundle.putInt("Status", 1);
                                    myMessage.what = 1;
                                    myMessage.setData(resBundle);
                                    NetworkAlertHandler.sendMessage(myMessage);
                            }
                            Log.i(LogTAG,"Start Sync");
                            db = mOpenHelper.getWritableDatabase();
                            // Response element order: 0 is the XML sent to the server, 1 the
                            // comma-separated sent snapshot ids, 2 the order list, 3 the location
                            // barcode list and 4 the package list.
                            String[] resp = mOpenHelper.SendorderStatusesToServer(db);
                            String XML = resp[0];
                            String SentSnaps= resp[1];
                            String OrderList = resp[2];
                            String LBCOrderList = resp[3];
                            String PackageList = resp[4];

                            // Element 0 is the driver and element 1 the PIN.
                            String[] DriverInfo = mOpenHelper.GetDriverInfo(db);
                            String[] ServerInfo = GetDevicePrefs();
                            String driver = DriverInfo[0];
                            String pin = DriverInfo[1];
                            String address =  ServerInfo[0];
                            String deviceID = ServerInfo[1];
                            String csvData = "";


                            rcoWSSync wsSync = new rcoWSSync();
                            Log.i(LogTAG,"Driver: " + driver + ", DeviceID: " + deviceID);
                            Log.i(LogTAG,"Sending XML: " + XML);

                            Boolean FullSync;
                            // A full sync is requested for manual syncs and always when
                            // AlwaysFullSync, whose preference defaults to true, is set.
                            FullSync = ManualSync;
                            if (AlwaysFullSync){FullSync = true;}

                            // Upload driver orders and download newer orders
                            String[] OrderResp = wsSync.OrdersFromMobileAndBack(driver, deviceID, XML, address, pin,FullSync);
                            // Element 0 reports whether the upload was accepted; element 1 carries
                            // the returned orders or an error text.
                            System.out.println("OrdersFromMobileAndBack  OrderResp[0]"+OrderResp[0]);
                            System.out.println("OrdersFromMobileAndBack  OrderResp[1]"+OrderResp[1]);

                            // The first element of the string array will be True or False if the data was sent ok.
                            // The second element will be the orders returned by the server
                            if (OrderResp[0].equalsIgnoreCase("true"))
                            {
                                    // Clear just the order statuses and packages that where included in the XML file
                                    db = mOpenHelper.getWritableDatabase();
                                    // Only the statuses, packages and barcode records listed in
                                    // the uploaded XML are deleted, so records added during the
                                    // sync remain for the next one.
                                    int deletedStatusCount = mOpenHelper.DeleteOrderStatus2(db, OrderList);
                                    mOpenHelper.DeletePackagesOrderStatus(db, PackageList);
                                    mOpenHelper.DeleteLocationBarcodeStatus(db, LBCOrderList);
                                    Log.i(LogTAG,"Clearing " + String.valueOf(deletedStatusCount) + " Confirmed Order Statuses from DB");

                                    // Clear Snapshots if they were sent previously
                                    if (SentSnaps.length()>0){
                                            // TODO: SendSnapStatus to the Server if Server sends ACK
                                            Log.i(LogTAG,"Snapshots Sent");

                                            // Snapshot ids arrive comma-separated; each id is
                                            // deleted separately.
                                            String[] snaps = SentSnaps.split(",");

                                            Log.i(LogTAG,"Clear Sent Snapshots from DB");
                                            for (int x=0;x<snaps.length;x++){
                                                    db = mOpenHelper.getWritableDatabase();
                                                    mOpenHelper.DeleteSnapshot(db, snaps[x]);
                                            }
                                            Log.i(LogTAG,"Snapshots Cleared");
                                    }

                            }
                            // Insert the data if it was returned ok
                            if (!OrderResp[1].substring(0,5).equalsIgnoreCase("ERROR"))
                            {
                                    // Reached when the returned text does not start with "ERROR"
                                    // in any letter case; a text shorter than five characters
                                    // makes substring throw, which the outer catch records as a
                                    // failed sync.
                                    Log.i(LogTAG,"Insert Orders");
                                    db = mOpenHelper.getWritableDatabase();
                                    // InsertOrdersFromServer returns the ids to acknowledge; an
                                    // empty result means no confirmation call is made.
                                    csvData = mOpenHelper.InsertOrdersFromServer(db, OrderResp[1],FullSync);

                                    // Confirm the Order Download
                                    Log.i(LogTAG,"Acknowledge Orders: " + csvData);
                                    if (csvData.length()>0)
                                    {
                                            wsSync.OrderConfirmation(driver, csvData, address);
                                    }

                                    app = (rcoMobileApp)getApplicationContext();
                                    // The time is formatted with the device's default date-time
                                    // format and shown in SyncHandler's toasts.
                                    app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
                                    app.setLastSyncStatus(true);
                            }
                            else{
                                    // The sync failed.
                                    Log.i(LogTAG,"Sync ERROR: " + OrderResp[1]);
                                    // Host errors are reduced to a short phrase when a known one
                                    // appears; any other error text is stored as received.
                                    app.setLastSyncStatus(false);
                                    app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
                                    if (OrderResp[1].contains("HOSTERROR")){
                                            if (OrderResp[1].contains("Unable to resolve host")){
                                                    Log.e(LogTAG, "" + OrderResp[1].substring(OrderResp[1].indexOf("Unable to resolve host")));
                                                    app.setSyncErrorMessage("Unable to resolve host");
                                            }
                                            else if (OrderResp[1].contains("Host is unresolved")){
                                                    Log.e(LogTAG, "" + OrderResp[1].substring(OrderResp[1].indexOf("Host is unresolved")));
                                                    app.setSyncErrorMessage("Host is unresolved");
                                            }
                                            else if (OrderResp[1].contains("Server Unavailable")){
                                                    Log.e(LogTAG, "" + OrderResp[1].substring(OrderResp[1].indexOf("Server Unavailable")));
                                                    app.setSyncErrorMessage("Server Unavailable");
                                            }
                                            else{
                                                    Log.e(LogTAG, "" + OrderResp[1]);
                                                    app.setSyncErrorMessage("" + OrderResp[1]);
                                            }
                                    }
                                    else{
                                            Log.e(LogTAG, "" + OrderResp[1]);
                                            app.setSyncErrorMessage("" + OrderResp[1]);
                                    }
                            }

                    }
            }
            catch (Exception ex){
                    // Any exception during the exchange is recorded as a failed sync with the
                    // exception message, so SyncHandler counts it like a server error.
                    app = (rcoMobileApp)getApplicationContext();
                    app.setLastSyncStatus(false);
                    app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
                    app.setSyncErrorMessage("" + ex.getMessage());
                    Log.e(LogTAG, "" + ex.getMessage());
            }
    }
}
