/*
 * Runs as an Android service that, while location permission is granted, listens for GPS fixes,
 * records location snapshots in the local database and syncs order statuses and snapshots with the
 * server on a timer. The location listener keeps the latest and previous coordinates in the
 * application object. Two plain threads wake on the configured intervals and post messages to
 * handlers that share one worker thread, so CaptureSnapshot and DoSync run one after the other.
 * Both use the db field and the helper that startBackgroundServices creates, so neither can run
 * before it. onDestroy stops the loops, the worker and the location updates.
 */
package com.jaldedor.rcomobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class rcoMobile_BackgroundServices extends Service  {

    private static final String tag = "GPSLoggerService";
    public static final String DATABASE_NAME = "GPSLOGGERDB";
    public static final String TRIPS_TABLE_NAME = "TRIPS";
    public static final String POINTS_TABLE_NAME = "LOCATION_POINTS";
    /**
     * Read only when startBackgroundServices registers for updates, so a later change through the
     * setter has no effect until the service is created again.
     */
    private static long minTimeMillis = 2000;
    private static long minDistanceMeters = 10;
    private static float minAccuracyMeters = 35;
    /**
     * Gates every toast in MyLocationListener; it is static, so it applies to all instances of the
     * service.
     */
    private static boolean showingDebugToast = false;
    private LocationManager lm;
    private LocationListener locationListener;
    private LocationManager locationManager;
    private final DecimalFormat sevenSigDigits = new DecimalFormat("0.#######");
    private final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private rcoMobileDBHelper mOpenHelper;
    private SQLiteDatabase db;
    /**
     * Both are in seconds and are loaded from the settings row at start; zero or less makes each
     * timer thread use its own default.
     */
    private int TransmitInterval, GPSInterval;
    /**
     * Polled by both timer threads; once set, each loop ends at its next check after the current
     * sleep or send.
     */
    private boolean EndSync;
    private ProgressDialog pd;
    private NotificationManager mNM;
    /**
     * Status code from the previous onStatusChanged call, so a toast fires only when the status
     * changes.
     */
    private int lastStatus = 0;
    private String Provider;
    /**
     * Together with GatherSnapshots this decides which timer threads start; false skips starting
     * that thread.
     */
    private boolean backgroundSync = true;
    private boolean GatherSnapshots = true;
    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        /**
         * Lets a bound client in the same process call this service's public methods directly.
         */
        rcoMobile_BackgroundServices getService() {
            return rcoMobile_BackgroundServices.this;
        }
    }

    /** Syncs and snapshots run on this thread, one at a time, off the main thread. */
    private final HandlerThread worker = new HandlerThread("rcoMobile_BackgroundServices");
    { worker.start(); }

    /**
     * Bound to the worker's looper, so the sync's network calls never run on the main thread.
     * The bundle values are read but only DoSync uses any state.
     */
    Handler handler = new Handler(worker.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String lastsync = b.getString("LastSync");
            int transmitint = b.getInt("TransmitInterval");
            int gpsint = b.getInt("GPSInterval");
            DoSync();
        }
    };

    /**
     * Uses the same looper as handler, so a snapshot never runs while a sync is using db.
     */
    Handler GPShandler = new Handler(worker.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String lastsync = b.getString("LastSync");
            int transmitint = b.getInt("TransmitInterval");
            int gpsint = b.getInt("GPSInterval");
            CaptureSnapshot();
        }
    };

    private final IBinder mBinder = new LocalBinder();

    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Coordinates are narrowed to float to fit the arrays kept by the application object.
            float Latitude = (float) location.getLatitude();
            float Longitude = (float) location.getLongitude();
            float[] lastGPS = {Latitude,Longitude};
            rcoMobileApp app = (rcoMobileApp)getApplicationContext();
            float[] oldgps = app.getLastGPS();
            // The old latest fix moves to the previous slot before the new one is stored, so the
            // pair always holds the last two fixes.
            app.setPreviousGPS(oldgps);
            app.setLastGPS(lastGPS);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (showingDebugToast) {
                Toast.makeText(getBaseContext(),
                        "onProviderDisabled: " + provider,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (showingDebugToast) {
                Toast.makeText(getBaseContext(),
                        "onProviderEnabled: " + provider,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String showStatus = null;
            // Any other status code leaves showStatus null, and the toast then reads "new status:
            // null".
            if (status == LocationProvider.AVAILABLE)
                showStatus = "Available";
            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
                showStatus = "Temporarily Unavailable";
            if (status == LocationProvider.OUT_OF_SERVICE)
                showStatus = "Out of Service";
            if (status != lastStatus && showingDebugToast) {
                Toast.makeText(getBaseContext(),
                        "new status: " + showStatus,
                        Toast.LENGTH_SHORT).show();
            }
            // Updated even when toasts are off, so turning them on later does not report an old
            // change.
            lastStatus = status;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Location updates and timer threads start before the notification is posted; without
        // location permission only the notification appears.
        startBackgroundServices();
        showNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownBackgroundServices();
        // Uses the same id as notify in showNotification, so this removes that notification.
        mNM.cancel(R.string.local_service_started);
        Toast.makeText(this, R.string.local_service_stopped, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        CharSequence text = getText(R.string.local_service_started);
        Notification notification = new Notification(R.drawable.sync_48x48, text,
                System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, rcoMobile_BackgroundServices.class), 0);
        notification.setLatestEventInfo(this, getText(R.string.service_name),
                text, contentIntent);
        // The string resource id doubles as the notification id.
        mNM.notify(R.string.local_service_started, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static void setMinTimeMillis(long _minTimeMillis) {
        minTimeMillis = _minTimeMillis;
    }

    public static long getMinTimeMillis() {
        return minTimeMillis;
    }

    public static void setMinDistanceMeters(long _minDistanceMeters) {
        minDistanceMeters = _minDistanceMeters;
    }

    public static long getMinDistanceMeters() {
        return minDistanceMeters;
    }

    public static float getMinAccuracyMeters() {
        return minAccuracyMeters;
    }

    public static void setMinAccuracyMeters(float minAccuracyMeters) {
        rcoMobile_BackgroundServices.minAccuracyMeters = minAccuracyMeters;
    }

    public static void setShowingDebugToast(boolean showingDebugToast) {
        rcoMobile_BackgroundServices.showingDebugToast = showingDebugToast;
    }

    public static boolean isShowingDebugToast() {
        return showingDebugToast;
    }

    /**
     * Either fine or coarse permission is enough to register GPS updates, load settings and start
     * the threads; with neither, none of this happens and mOpenHelper is not created.
     */
    private void startBackgroundServices(){

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
            // Start LocationListener

            Context context = getApplicationContext();

            mOpenHelper = new rcoMobileDBHelper(context);
            db = mOpenHelper.getWritableDatabase();
            // Pull starting variables
            Cursor settings = mOpenHelper.getSettings(db);
            // Only the first settings row is read.
            settings.moveToFirst();
            TransmitInterval = settings.getInt(settings.getColumnIndex("TransmitInterval"));
            GPSInterval = settings.getInt(settings.getColumnIndex("GPSInterval"));
            settings.close();
            // Closed here because CaptureSnapshot and DoSync each reopen the database through
            // mOpenHelper and close it when done.
            db.close();

            EndSync = false;
            Thread background = new Thread(new Runnable() {
                public void run() {
                    int interval = 360000;
                    // For example, TransmitInterval 60 gives 60000 ms, while 0 or less keeps
                    // 360000 ms; the value is fixed once the thread starts.
                    if (TransmitInterval > 0) interval = TransmitInterval * 1000;
                    while (!EndSync) {
                        try {
                            // Sleeps before the first send, so the first sync comes one full
                            // interval after start.
                            Thread.sleep(interval);
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("TransmitInterval", TransmitInterval);
                            b.putInt("GPSInterval", GPSInterval);
                            msg.setData(b);
                            // The handler ignores these values and calls DoSync on the worker
                            // thread.
                            handler.sendMessage(msg);
                        } catch (Exception ex) {
                        }
                    }
                }
            });

            Thread Snapshots = new Thread(new Runnable() {
                public void run() {
                    int interval = 120000;
                    // For example, GPSInterval 30 gives 30000 ms, while 0 or less keeps 120000 ms.
                    if (GPSInterval > 0) interval = GPSInterval * 1000;
                    while (!EndSync) {
                        try {

                            float[] gps = null;
                            rcoMobileApp app = (rcoMobileApp) getApplicationContext();
                            gps = app.getLastGPS();
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("GPSInterval", GPSInterval);
                            msg.setData(b);
                            // Sends before sleeping, so the first snapshot is taken at once,
                            // unlike the sync loop.
                            GPShandler.sendMessage(msg);
                            Thread.sleep(interval);
                        } catch (Exception ex) {
                        }
                    }
                }
            });
            if (GatherSnapshots) {
                Snapshots.start();
            }
            if (backgroundSync) {
                background.start();
            }

        }
    }

    private void shutdownBackgroundServices() {
        // Set first so both timer loops stop at their next check.
        EndSync = true;
        // quitSafely still handles messages already due and drops those posted for later.
        worker.quitSafely();
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            // Needs the same permission check that guarded the registration in
            // startBackgroundServices.
            locationManager.removeUpdates(locationListener);
        }
    }

    public void CaptureSnapshot(){
        float Latitude = 0;
        float Longitude = 0;
        int satellites = 0;
        int direction = 0;
        int speed = 0;
        float HDOP = 0;
        float distance = 0;

        Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly true picks any enabled provider, and the choice is
        // kept in the Provider field.
        Provider = locationManager.getBestProvider(criteria, true);
        if (Provider == null) Provider = LocationManager.GPS_PROVIDER; // no provider enabled
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || (android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            // The cached last fix of that provider, which can be old; null when it has none, and
            // then zeros are written.
            Location location = locationManager.getLastKnownLocation(Provider);
            rcoMobileApp app = (rcoMobileApp) getApplicationContext();
            float[] OldGPS = app.getPreviousGPS();
            float[] calcdist = {0,0,0};
            if (location != null)  {
                System.out.println("Provider " + Provider + " has been selected.");
                Latitude = (float) (location.getLatitude());
                Longitude = (float) (location.getLongitude());
                direction = (int)location.getBearing();
                speed = (int)location.getSpeed();
                // For example, an accuracy of 25 m gives an HDOP value of 5.
                HDOP = location.getAccuracy() / 5;
                Bundle b = location.getExtras();
                // 0 when the provider supplied no extras or no "satellites" extra.
                if (b != null) satellites = b.getInt("satellites");
                // Distance is measured only when both previous coordinates are nonzero; a snapshot
                // with no location stores 0,0 as previous, so the next distance is 0.
                if (OldGPS[0] != 0 && OldGPS[1] != 0){
                    // distanceBetween writes the distance in metres to calcdist[0]; the other
                    // slots receive bearings.
                    Location.distanceBetween(OldGPS[0],OldGPS[1],Latitude,Longitude,calcdist);
                    distance = calcdist[0];
                }
            } else System.out.println("Location Not found.");

            // Write Snapshot to the Database
            float[] loc = {Latitude,Longitude};
            // Overwrites the previous fix that the listener set, so distance is measured between
            // snapshots.
            app.setPreviousGPS(loc);  // Set the gps reading that will be used next time to figure
            // distance travelled
            db = mOpenHelper.getWritableDatabase();
            // A row is written even when no location was found, holding zeros.
            mOpenHelper.InsertIntoSnapshots(db,loc,speed,direction,satellites,distance,HDOP);
            db.close();
        }
    }

    /**
     * Uploads unsent order statuses and snapshots, then imports the orders the server returns; it
     * runs on the worker thread and reopens db, closing it at the end.
     */
    public void DoSync(){
        // Opens the database
        db = mOpenHelper.getWritableDatabase();
        // Get the nonuploaded order status values
        String [] resp = mOpenHelper.SendorderStatusesToServer(db);
        String XML = resp[0];  // Items out of orderstatus, the xml file
        String SentSnaps = resp[1]; // orderstatus table items, the snapshot ids in csv format
        // rcoMobileApp has the settings needed from the main class
        rcoMobileApp app = (rcoMobileApp)getApplicationContext();
        String driver = app.getDriverNo();
        String address = app.getServerAddress();
        String pin = app.getPIN();
        String deviceID = app.getDeviceID();
        // Do the sync
        rcoWSSync ws = new rcoWSSync();
        Boolean FullSync = false; // Don't need a full sync as default
        // Network call on the worker thread; OrderResp[0] tells whether the upload was accepted
        // and OrderResp[1] holds the reply data or an error text.
        String[] OrderResp = ws.OrdersFromMobileAndBack(driver,deviceID,XML,address,pin,FullSync);
        // Local rows are deleted only when the server accepts the upload; otherwise they stay in
        // the tables.
        if (OrderResp[0].equalsIgnoreCase("true")) {
            // Delete items in the orderstatus table since they will have been processed
            int i = mOpenHelper.DeleteOrderStatus2(db, resp[2]);
            // Delete items in the Snapshot table
            if (SentSnaps.length() > 0) {
                // For example, "12,15" deletes snapshots 12 and 15 with one call each.
                String[] snaps = SentSnaps.split(",");
                for (int x = 0; x < snaps.length; x++) {
                    mOpenHelper.DeleteSnapshot(db, snaps[x]);
                }
            }
        }
        // Process the return from the mobile and orders
        if (!OrderResp[1].substring(0,5).equalsIgnoreCase("ERROR")) {
            // Return csv list of files
            String csvData = mOpenHelper.InsertOrdersFromServer(db, OrderResp[1], FullSync);
            // Confirm that order was received
            if (csvData.length() > 0) {
                // Confirmation is sent only when the import returned a list of ids.
                ws.OrderConfirmation(driver, csvData, address);
            }
            // Store the last sync time
            // Stored only when the server reply did not start with "ERROR", using the locale's
            // default date-time format.
            app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
        }
        db.close();
    }

    /**
     * Counts every satellite in the current GPS status and those used in the fix, and reads the
     * time to first fix; this needs fine location, so coarse permission alone skips it.
     */
    private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            int Satellites = 0;
            int SatellitesInFix = 0;
            int timetofix = 0;
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(rcoMobile_BackgroundServices.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                timetofix = locationManager.getGpsStatus(null).getTimeToFirstFix();
                for (GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites()) {
                    if(sat.usedInFix()) {
                        SatellitesInFix++;
                    }
                    Satellites++;
                }
            }
        }
    };
};
