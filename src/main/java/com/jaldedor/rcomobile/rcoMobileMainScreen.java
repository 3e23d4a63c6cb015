/*
 * Runs the main order screen: it shows how many orders are unaccepted, accepted and picked up in
 * the local SQLite database, and routes taps to the order lists, Accept All, log sending, logout,
 * exit and manual sync. Syncing is delegated to rcoMobileSyncService, which the screen starts,
 * binds to and registers a Messenger with, so the service can report whether a sync is running;
 * each report toggles the Sync button and refreshes the counts through initialize. Location state
 * is shared through the application object: GPS fixes, satellite counts and snapshot times are
 * written there, and CaptureSnapshot turns the latest usable fix into a stored snapshot row.
 * onCreate must run first, because it binds the views, creates the database helper and reads the
 * settings that the later lifecycle methods, listeners and tasks rely on. Missing runtime
 * permissions are gathered on creation and again on every resume.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaldedor.rcomobile.common.CollectLogs;
import com.jaldedor.rcomobile.services.rcoMobileSyncService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Implements the permission-result callback so that onRequestPermissionsResult receives the answer
 * to the single combined request made by checkPermissions. Most fields are shared between
 * UI-thread callbacks, service messages and background work, and the database handle is reopened
 * before each use.
 */
public class rcoMobileMainScreen extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	/**
	 * Collects the device log in the background for the admin button and answers the force-close
	 * check; it is created in onCreate with this activity as its context.
	 */
	private CollectLogs mLogCollector;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; an id with no case there gets
	 * a null dialog back.
	 */
	public static final int DIALOG_SEND_LOG = 345350;
	protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;
	protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 3535122;
	private static final int DIALOG_REPORT_FORCE_CLOSE = 3535788;
	/**
	 * Request code for the app-details settings page opened after the first permission answer; its
	 * return arrives in onActivityResult, which only unlocks rotation for it.
	 */
	private static final int REQUEST_APP_SETTINGS = 168;
	
	/**
	 * Replaced with a new Notification on every SendNotification call.
	 */
	Notification myNotification;
    PowerManager pm;
    /**
     * Partial wake lock created in onCreate and acquired there when snapshots or background sync
     * are enabled; UseWakeLock records the acquisition so onDestroy releases it exactly once.
     */
    PowerManager.WakeLock wl;
    NotificationManager notificationManager;
	private LocationManager locationManager;
	/**
	 * Last provider name picked by GetGeoLocation or CaptureSnapshot; both overwrite it on each
	 * call and fall back to "gps" when no enabled provider matches the criteria.
	 */
	private String provider;

	private static final String LogTAG = "rcoMobile";
    
    /**
     * Order counts before and after a SyncTask pass, in the order unaccepted, accepted, picked up
     * (statuses 1, 2 and 4), as filled by GetOrderCounts.
     */
    private int[] prevcnts;
    private int[] postcnts;
    private int prevcount;
    private int count;
    /**
     * Set on logout, exit and destroy; SyncTask checks it so that no new-order notifications are
     * posted once the user has left.
     */
    boolean Logout;
    /**
     * Loop threads built in onCreate; each one repeats until EndSync becomes true, sleeping for
     * its interval between messages to handler or GPShandler.
     */
    Thread background;
    Thread Snapshots;
    private ProgressDialog pd;
    /**
     * Writable handle reassigned from mOpenHelper in onStart, onResume and before each database
     * step; onDestroy closes whichever handle it holds last.
     */
    private SQLiteDatabase db;
    private rcoMobileDBHelper mOpenHelper;
    /**
     * Copied from the app object in onCreate and shown in txtDriverName; nothing in this class
     * refreshes it afterwards.
     */
    private String DriverName;
    
    private String exception = "";
    /**
     * Stop flag tested by both loop threads at the top of each pass; logout, exit and onDestroy
     * set it to true.
     */
    private boolean EndSync;
    /**
     * True while the service reports a sync in progress or a SyncTask runs; the Sync button
     * ignores taps while it is set.
     */
    private boolean SyncInProgress = false;
    private static final int MY_NOTIFICATION_ID=1;
    
    /**
     * backgroundSync, GatherSnapshots, AlwaysFullSync, HideExit and ShowLog are all overwritten in
     * onCreate from the preferences file, where the defaults are true, true, true, false and
     * false.
     */
    private boolean backgroundSync = true;
    private boolean GatherSnapshots = true;
    /**
     * Set by a Sync tap made while the service is not yet connected, so that onServiceConnected
     * sends the request; DoSync also reads it to request a full sync, and the end-of-sync paths
     * clear it.
     */
    private boolean ManualSync = false;
    private boolean AlwaysFullSync = false;
    private boolean HideExit = false;
    private boolean ShowLog = false;
    
    Button btnPickedUp;
    Button btnAccepted;
    Button btnAcceptAll;
    Button btnUnAccepted;
    Button btnLogout;
    Button btnAdmin;
    Button btnExit;
    Button btnSync;
    TextView headerTitle;
 
    /**
     * Sync indicator that is visible while a sync runs and hidden when it ends; onCreate starts it
     * hidden.
     */
    ImageView syncImg;
 
    TextView txtUnAcceptedCount;
    TextView txtAcceptedCount;
    TextView txtPickedUpCount;
    TextView txtLastSync;
    TextView txtDriverName;

    /**
     * Both intervals are in seconds, read from the settings row in onCreate; the loop threads
     * multiply them by 1000 and fall back to their own defaults when the value is zero or
     * negative.
     */
    private int TransmitInterval;
    private int GPSInterval;
    boolean UseWakeLock;
    /**
     * Satellite count from the latest GPS status event, written by onGpsStatusChange and copied
     * into each snapshot; because it is static it outlives this activity instance.
     */
    public static int Satellites = 0;
    /**
     * Set as soon as a bind is requested, before the connection exists, so mService can still be
     * null while this is true; cleared by doUnbindService.
     */
    private boolean mIsBound;
    
    /**
     * MY_PERMISSION_CALL_PHONE is the request code that checkPermissions sends with its combined
     * permission request.
     */
    int MY_PERMISSION_CALL_PHONE = 1;
    int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
    int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
    int MY_PERMISSION_CAMERA = 5;
    
    /**
     * Guards the one-time jump to the app settings page in onRequestPermissionsResult; it belongs
     * to this activity instance, so a recreated screen can open settings again.
     */
    boolean check_permission = false;
    // What the checks find missing goes out in one request; a second request while one is pending is refused.
    ArrayList<String> missingPermissions = new ArrayList<String>();
    boolean askingPermissions = false;
    
    // Handler for receiving messages from the Sync Service
    Handler handler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
            Bundle b = msg.getData();
            String LastSync = b.getString("LastSync");
            int TransmitInterval = b.getInt("TransmitInterval");
            int GPSInterval = b.getInt("GPSInterval");
        }
    };

    
    /**
     * Messenger to the sync service, built from the binder in onServiceConnected and cleared in
     * onServiceDisconnected; every send tests it for null first.
     */
    Messenger mService = null;

    /**
     * Passed as replyTo on register, unregister and sync messages so that the service can reach
     * IncomingHandler with status updates.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // Handler that captures a GPS snapshot when a location provider is enabled
    Handler GPShandler = new Handler()
    {
        // Runs on the UI thread where the field was created, so CaptureSnapshot can use the
        // activity directly; with both providers disabled the message is dropped and no snapshot
        // is taken.
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            String LastSync = b.getString("LastSync");
            int TransmitInterval = b.getInt("TransmitInterval");
            int GPSInterval = b.getInt("GPSInterval");

            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                CaptureSnapshot();
            }
            else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                CaptureSnapshot();
            }
        }
    };
    
    
      /**
       * Reopens the writable database, which onDestroy closes, and makes sure the sync service is
       * running before refreshing the screen with initialize. The bind happens on this path only
       * when isRunning reports false; otherwise the Sync button binds on demand.
       */
      @Override
      protected void onStart() {
          super.onStart();
	  
          //get Writable database
          db = mOpenHelper.getWritableDatabase() ;
          
          if(GatherSnapshots) {
	  
	      
	  }
          
          if(backgroundSync) {
	  
	      
	  }
          
          if(!rcoMobileSyncService.isRunning())
          {
          	// startService keeps the service alive independently of this binding, which is why
          	// logout and exit follow unbinding with an explicit stopService.
          	Intent rcoSync = new Intent(this, rcoMobileSyncService.class);
      		startService(rcoSync);
          	if(!mIsBound)
    		  doBindService();
          }
          // Needs the views and mOpenHelper set up in onCreate, which Android runs before onStart.
          initialize();
      }
  
  
     void doBindService() {
		    // Establish a connection with the service.  We use an explicit
		    // class name because we want a specific service implementation that
		    // we know will be running in our own process (and thus won't be
		    // supporting component replacement by other applications).
		    bindService(new Intent(this, 
		            rcoMobileSyncService.class), mConnection, Context.BIND_AUTO_CREATE);
		    // Marked as bound when the bind is requested; the Messenger only arrives later in
		    // onServiceConnected, so callers must test mService as well.
		    mIsBound = true;
		    
		}

      /**
       * Reverses doBindService: when connected, it first asks the service to drop this client's
       * Messenger, and then it unbinds. Calling it while unbound does nothing, and any exception
       * from unbindService is logged rather than thrown, so mIsBound ends up false either way.
       */
      void doUnbindService() {
          if (mIsBound) {
              // If we have received the service, and hence registered with it, then now is the time to unregister.
              if (mService != null) {
                  try {
                      // 2 = unregister client
                      Message msg = Message.obtain(null, rcoMobileSyncService.MSG_UNREGISTER_CLIENT);
                      msg.replyTo = mMessenger;
                      mService.send(msg);
                  } catch (RemoteException e) {
                      // There is nothing special we need to do if the service has crashed.
                  }
              }
              // Detach our existing connection.
              try {
            	  unbindService(mConnection);
              } catch(Exception e) {
            	  Log.e("rcoMobile", "Error Unbinding Service:\r\n" + e.getMessage());
              }
              mIsBound = false;
          }
      }
      
      
    /**
     * Builds the screen and all shared state: preferences, app globals, the database helper, the
     * intervals from the settings row, the wake lock, the loop threads and every button handler.
     * It must finish before onStart and onResume, which use mOpenHelper and the views set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView, and setFeatureInt
        // has to follow it, for the main_title layout to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
        setContentView(R.layout.activity_ccmobilemainscreen);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title); 
        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("rcoMobile");
        
        mLogCollector = new CollectLogs(rcoMobileMainScreen.this);
        
        // One dialog shared by Accept All and the Sync button's no-network message; each use
        // resets its title, message and button before showing it.
        final AlertDialog ad = new AlertDialog.Builder(this).create();

        Context context = getApplicationContext();

        // Background sync, snapshots and always-full-sync default to on; hiding Exit and showing
        // the log button default to off.
        SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
        backgroundSync = appPrefs.getBoolean("chkBackgroundSync", true);
        GatherSnapshots = appPrefs.getBoolean("chkGatherSnapshots", true);
        AlwaysFullSync = appPrefs.getBoolean("chkBackgroundSyncFull", true);
        HideExit = appPrefs.getBoolean("chkHideExit", false);
        ShowLog = appPrefs.getBoolean("chkShowLog", false);
                
    	rcoMobileApp appsetting = (rcoMobileApp)getApplicationContext();
        
        DriverName = appsetting.getDriverName();
        // Starts the last-sync status as successful, so initialize draws the Last Sync line in
        // grey until a later status says otherwise.
        appsetting.setLastSyncStatus(true);
        
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
              
        mOpenHelper = new rcoMobileDBHelper(context);
        db = mOpenHelper.getWritableDatabase();
        
        // Settings are read from the first row of this cursor; the intervals are read further
        // down, after checkPermissions, and then the cursor is released and closed.
        Cursor settings = mOpenHelper.getSettings(db);
        startManagingCursor(settings);
        settings.moveToFirst();

        Logout=false;

        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rcoMobile");  

        // Queues a request for any missing runtime permissions; the answer arrives asynchronously,
        // so the rest of onCreate runs before the user responds.
        checkPermissions();

        // Stored in seconds; for example, a TransmitInterval of 300 becomes a 300000 ms sleep in
        // the sync loop.
        TransmitInterval = settings.getInt(settings.getColumnIndex("TransmitInterval"));
        GPSInterval = settings.getInt(settings.getColumnIndex("GPSInterval"));

        stopManagingCursor(settings);
        settings.close();

        EndSync = false;
        

        btnPickedUp = (Button) findViewById(R.id.btnPickedUp_m);
        btnAccepted = (Button) findViewById(R.id.btnAccepted_m);
        btnAcceptAll = (Button) findViewById(R.id.btnAcceptAll_m);
        btnUnAccepted = (Button) findViewById(R.id.btnUnAccepted_m);
        btnSync = (Button) findViewById(R.id.btnSync_m);
        btnLogout = (Button) findViewById(R.id.btnLogout_m);
        btnAdmin = (Button) findViewById(R.id.btnAdmin_m);
        btnExit = (Button) findViewById(R.id.btnExit_m);
        txtUnAcceptedCount = (TextView) findViewById(R.id.txtUnAcceptedCount_m);
        txtAcceptedCount = (TextView) findViewById(R.id.txtAcceptedCount_m);
        txtPickedUpCount = (TextView) findViewById(R.id.txtPickedUpCount_m);
        txtLastSync = (TextView) findViewById(R.id.txtLastSync_m);
        txtDriverName = (TextView) findViewById(R.id.txtDriverName);
        txtDriverName.setText(DriverName);
        
        syncImg = (ImageView) findViewById(R.id.syncImg);
        
        syncImg.setVisibility(View.INVISIBLE);

        // The admin button is relabelled for sending the log and is then hidden and disabled
        // unless the ShowLog preference is on.
        btnAdmin.setText(R.string.EmailLog);       

        if(!ShowLog) {
    		btnAdmin.setVisibility(View.INVISIBLE);
    		btnAdmin.setEnabled(false);
    		btnAdmin.setFocusableInTouchMode(false);
    		btnAdmin.setFocusable(false);   		
        }
        
        // The button is hidden, disabled and made unfocusable, so neither touch nor key navigation
        // can reach it.
        if(HideExit) {
    		btnExit.setVisibility(View.INVISIBLE);
    		btnExit.setEnabled(false);
    		btnExit.setFocusableInTouchMode(false);
    		btnExit.setFocusable(false);   		
        }
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);


		// Table Synchronization Service
		background = new Thread(new Runnable() 
		{		
			public void run() 
			{	
				// The default is 360000 ms; a positive TransmitInterval replaces it, so for
				// example 120 gives 120000 ms.
				int interval = 360000;
				if(TransmitInterval > 0)
				{
					interval = TransmitInterval * 1000;
				}

				while(!EndSync)
				{
					try
					{
						rcoMobileApp applicationContext = (rcoMobileApp)getApplicationContext();
						
						 // The loop sleeps before each message, so the first message comes one
						 // full interval after it starts, and EndSync is only noticed once the
						 // sleep ends.
						 Thread.sleep(interval);
						
						Message msg = new Message();
						
						Bundle b = new Bundle();
						b.putInt("TransmitInterval", TransmitInterval);
						b.putInt("GPSInterval", GPSInterval);
						msg.setData(b);

			            handler.sendMessage(msg);
					}
					catch (Exception e) 
					{
						// Any failure, including an interrupted sleep, is logged, and the loop
						// continues until EndSync is set.
						Log.e("rcoMobile", e.getMessage() + "");
					}
				}
			} 
		});

		// GPS Snapshot Service
		Snapshots = new Thread(new Runnable() 
		{		
			public void run() 
			{	
				// The default is 120000 ms; a positive GPSInterval replaces it, so for example 60
				// gives 60000 ms.
				int interval = 120000;
				if(GPSInterval > 0)
				{
					interval = GPSInterval * 1000;
				}

				while(!EndSync)
				{
					try
					{
                        rcoMobileApp app = (rcoMobileApp)getApplicationContext();
                        float[] OldGPS =  app.getLastGPS();
                        
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("GPSInterval", GPSInterval);
						msg.setData(b);
						
			            // Unlike the sync loop, this one sends before it sleeps, so the first
			            // snapshot request goes out immediately; GPShandler handles it on the UI
			            // thread.
			            GPShandler.sendMessage(msg);
 
			            Thread.sleep(interval);

						
					}
					catch (Exception e) 
					{
						Log.e("rcoMobile", e.getMessage() + "");
					}
				}
			} 
		});
      
        // Acquired when either background feature is on; UseWakeLock records this so that
        // onDestroy releases the lock only if it was taken.
        if (GatherSnapshots || backgroundSync) {
            wl.acquire();
            UseWakeLock = true;
        }

        if(GatherSnapshots) {
        	if(!Snapshots.isAlive()) {
        	}
        }
        
        if(backgroundSync) {
        	if(!background.isAlive()) {
        	}
        }

        
        // Each list button opens another screen through an implicit action string, which the
        // system resolves against the declared intent filters.
        btnUnAccepted.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
            	
            	Intent i = new Intent("com.jaldedor.rcoMobileUnacceptedOrders");
            	
            	startActivity(i);
            }
        });

        
        // Accepts every order returned by cursorSelectOrders(db, 1, 1, 1), using one location fix
        // for all of them, sums the per-order results and shows the total. For example, three
        // orders that each return 1 produce "3 Orders Accepted", while an order that returns 0
        // adds nothing to the total.
        btnAcceptAll.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
            	int i = 0;
            	String message;
            	
            	// Read once before the loop; GetGeoLocation returns {0, 0} when there is no fix or
            	// no permission, and that pair is then passed with each order.
            	float[] loc = GetGeoLocation();
            	
                db = mOpenHelper.getWritableDatabase();
                
    	        Cursor c = mOpenHelper.cursorSelectOrders(db, 1,1,1);
                startManagingCursor(c);
                c.moveToFirst();

                while(!c.isAfterLast())
                {
                	String OrderID = c.getString(c.getColumnIndex("OrderNo"));
                	                	
                	int response = mOpenHelper.AcceptPendingOrderSingle(db, OrderID, loc);
                	i += response;
                	c.moveToNext();
                }
                stopManagingCursor(c);
                                	
                message = String.valueOf(i) + " Orders Accepted";
                
                ad.setTitle("Results");
           	 	ad.setMessage(message);
           	 	ad.setButton("OK", new DialogInterface.OnClickListener() {
           	 		public void onClick(DialogInterface dialog, int id) {
           	 			ad.dismiss();
           	 		}
           	 	});
           	 	ad.show();
            	
            	// Refreshes counts and button states, which initialize does only when fine
            	// location is granted, so Accept All turns itself off once no unaccepted orders
            	// remain.
            	initialize();
            	
            }
        });
        
        btnAccepted.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
            	
            	Intent i = new Intent("com.jaldedor.rcoMobileAcceptedOrders");
            	
            	startActivity(i);
            }
        });

        
        btnPickedUp.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
            	Intent i = new Intent("com.jaldedor.rcoMobilePickedUpOrders");
            	startActivity(i);
            }
        });

        // Log collection runs off the UI thread. The progress dialog is shown before it starts and
        // dismissed before the result is handled, and a failed collection shows the error dialog
        // instead of sending anything.
        btnAdmin.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	new AsyncTask<Void, Void, Boolean>()
				{
            		@Override
            		protected Boolean doInBackground(Void... params) 
					{
            			return mLogCollector.collect();
					}
            		
            		@Override
            		protected void onPreExecute() 
            		{
					    showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
            		}
            		
            		@Override
            		protected void onPostExecute(Boolean result) 
            		{
            			dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
					            			
                        if(result)
                        {
                        	// Hands the collected log to CollectLogs with a semicolon-separated
                        	// list of recipients, a subject and a body.
                        	mLogCollector.sendLog("support.one@mail.example;support.two@mail.example", "rcoMobile Error Log", "Attached is the rcoMobile Log for Debugging Purposes.");
                        }
                        else
                        {
                            showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
                        }
					}
				}.execute();
            }
        });
        
        // Shuts everything down: it unbinds, stops the service if it is still running, sets the
        // stop flags, sends the user to the home screen and ends the process with System.exit(0).
        btnExit.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	if(rcoMobileSyncService.isRunning())
            	{
            		if (mIsBound) 
            	 	    doUnbindService();
            	     if(rcoMobileSyncService.isRunning())
            	     {
            	    	 Intent rcoSync = new Intent(rcoMobileMainScreen.this, rcoMobileSyncService.class);
            	    	 stopService(rcoSync);	
            	     }
            	 }

              	Logout = true;
              	EndSync = true;
            	
               	 Intent intent = new Intent(Intent.ACTION_MAIN); 
               	 intent.addCategory(Intent.CATEGORY_HOME); 
               	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
               	 startActivity(intent); 
               	 finish();

               	 // Ends the whole process right after finish has been requested.
               	 System.exit(0);
            }
        });
      
        // Logs out: it notifies the bound service, unbinds, stops the service, sets the stop flags
        // and returns to the rcoMobile login screen.
        btnLogout.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) 
            {
            	 if(rcoMobileSyncService.isRunning())
            	 {
            		 if (mIsBound) {
            		    // 5 = logout: the sync that the unregister starts posts no alerts over the login screen
            		    try { if (mService != null) mService.send(Message.obtain(null, rcoMobileSyncService.MSG_LOGOUT_SYNC)); } catch (RemoteException e) {}
            	 	    doUnbindService();
            		 }
            	     if(rcoMobileSyncService.isRunning())
            	     {
            	    	 Intent rcoSync = new Intent(rcoMobileMainScreen.this, rcoMobileSyncService.class);
            	    	 stopService(rcoSync);	
            	     }
            	 }

               	 Logout = true;
               	 EndSync = true;
            	
               	 Intent i = new Intent(rcoMobileMainScreen.this, rcoMobile.class);
               	
               	 // CLEAR_TOP combined with SINGLE_TOP reuses an existing rcoMobile instance and
               	 // removes the screens above it; ManualLogout=true is passed for that screen to
               	 // read.
               	 i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
               	 i.putExtra("ManualLogout", true);
               	 startActivity(i);
               	 finish();
            }
        });
        
        // A sync is requested only when there is an active network and no sync already in
        // progress; otherwise the tap either shows the no-network dialog or does nothing.
        btnSync.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {        
            	 if (!isNetworkAvailable()) 
            	 {
            		 ad.setTitle("Network Unavailable");
            	     ad.setMessage("No Internet Connection");
            	     ad.setButton("OK", new DialogInterface.OnClickListener() {
            	     public void onClick(DialogInterface dialog, int id) {
            	    	 ad.dismiss();
            	     }
            	    });
            	    ad.show(); 
            	 } 
            	 else
            	 {
            		 if(!SyncInProgress)
            		 {
            			 // Binding here covers the case where onStart skipped it because the
            			 // service was already running.
            			 if(!mIsBound)
            				  doBindService();
            			 // Until the bind connects, onServiceConnected sends the request.
            			 ManualSync = (mService == null);
            			 sendManualSyncToService();
            		 }
            		 
            	 }
            }
        });
        
    }


    /**
     * Every activity result arrives here, including the return from the app settings page.
     * parseActivityResult returns null for request codes that are not the barcode scanner's, so
     * only a scan shows the toast, while the rotation unlock runs for every result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) 
        {
        	Toast.makeText(this, "Scan Result: " + scanResult.getContents(), Toast.LENGTH_LONG).show();
        }
        mUnLockScreenRotation();
    }
      
    /**
     * Runs after onStart and on each return to the screen: it reopens the database, refreshes the
     * counts and rechecks permissions, so coming back from the settings page triggers a new
     * request for anything still missing.
     */
    @Override
    public void onResume()
    {
    	super.onResume();

    	//get Writable database
        db = mOpenHelper.getWritableDatabase() ;
        
    	initialize();
    	checkPermissions();
    }

    /**
     * Undoes the setup: it closes the last database handle, sets both stop flags, removes the two
     * location listeners and releases the wake lock if it was acquired.
     */
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
	
    	db.close();

    	Logout = true;
    	EndSync = true;
    	locationManager.removeGpsStatusListener(onGpsStatusChange);
    	locationManager.removeUpdates(onLocationChange);
    	 
      	if(UseWakeLock)
      	{
      		wl.release();
      		UseWakeLock = false;
      	}
    }


    @Override
    public void onBackPressed() 
    {
    	// The back key is ignored on this screen
    }
    
    	/**
    	 * Redraws the status area from the app object and the database (the Last Sync line, the
    	 * three order counts and which buttons are enabled) and then checks that GPS is on. The
    	 * whole body runs only when fine location is granted; without it, labels and buttons stay
    	 * as they were.
    	 */
    	public void initialize() 
    		{
			    rcoMobileApp app = (rcoMobileApp)getApplicationContext();
			    
		          	 if (ActivityCompat.checkSelfPermission(rcoMobileMainScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						 // Adds the satellite listener on every call; onDestroy removes it.
						 locationManager.addGpsStatusListener(onGpsStatusChange);
		          	 
		          	String syncMsg = "Last Sync: ";
		          	
		          	// An unsuccessful last sync turns the line red and adds a prefix, giving "(!)
		          	// Last Sync: " followed by the stored time.
		          	if(!app.getLastSyncStatus())
		          	{
		          		txtLastSync.setTextColor(Color.RED);
		          		syncMsg = "(!) " + syncMsg;
		          		Log.i("rcoMobile", "Last Sync Uncsuccessful");
		          	}
		          	else
		          	{
		          		txtLastSync.setTextColor(Color.parseColor("#CCCCCC"));
		          	}
		          	
		          	txtLastSync.setText(syncMsg + app.getLastSyncTime());
		          	
		          	// The counts are reset to "0" first, so a status with no row in the cursor
		          	// shows zero and its button ends up disabled.
		          	txtUnAcceptedCount.setText("0");
		          	txtAcceptedCount.setText("0");
		          	txtPickedUpCount.setText("0");
		          
		          	//get Writable database
		          	db = mOpenHelper.getWritableDatabase() ;
		              
		              //get the counts of orders by status
		              Cursor cnt = mOpenHelper.GetOrderCounts(db);
		              startManagingCursor(cnt);
		              cnt.moveToFirst();
		              
		              // Status 1 feeds the unaccepted count, status 2 the accepted count and
		              // status 4 the picked-up count; rows with any other status are skipped.
		              while(!cnt.isAfterLast())
		              {
		            	  if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1"))
		            	  {
		            		  txtUnAcceptedCount.setText(cnt.getString(cnt.getColumnIndex("Count")));
		            	  }
		            	  else if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("2"))
		            	  {
		            		  txtAcceptedCount.setText(cnt.getString(cnt.getColumnIndex("Count")));
		            	  }  
		            	  else if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("4"))
		            	  {
		            		  txtPickedUpCount.setText(cnt.getString(cnt.getColumnIndex("Count")));
		            	  }
		            	  cnt.moveToNext();
		              }
		              stopManagingCursor(cnt);
		              cnt.close();

		              //enable / disable buttons 
		              
		           	  if (txtUnAcceptedCount.getText().equals("0")|txtUnAcceptedCount.getText().equals("")) {
		        		  // Reached when the unaccepted label reads "0" or is empty; Accept All
		        		  // follows the unaccepted count too, and each of the other buttons
		        		  // follows its own label in the same way.
		        		  btnUnAccepted.setEnabled(false);
		        		  btnAcceptAll.setEnabled(false);
		        	  } else  {
		        		  btnUnAccepted.setEnabled(true);
		        		  btnAcceptAll.setEnabled(true);
		        	  }
		              
		           	  if (txtAcceptedCount.getText().equals("0")|txtAcceptedCount.getText().equals("")) {
		        		  btnAccepted.setEnabled(false);
		        	  } else {
		        		  btnAccepted.setEnabled(true);
		        	  }
		              
		           	  if (txtPickedUpCount.getText().equals("0")|txtPickedUpCount.getText().equals("")) {
		        		  btnPickedUp.setEnabled(false);
		        	  } else {
		        		  btnPickedUp.setEnabled(true);
		        	  }   
		              // Runs last, so the GPS-disabled dialog appears over a screen that has
		              // already been refreshed.
		              gpstracker();
		          	 }
    			}
    		
    			/**
    			 * Returns {latitude, longitude} from the last known location of the best enabled
    			 * fine-accuracy provider, or of "gps" when none is chosen. It does not wait for a
    			 * new fix: with no stored location, a SecurityException or any other failure, it
    			 * returns {0, 0}.
    			 */
    			public float[] GetGeoLocation()
    		    {
    			 	float[] loc;
    			 	
    		        try 
    		        {
    		        	Criteria criteria = new Criteria(); 
    		            criteria.setAccuracy(Criteria.ACCURACY_FINE); 
    		            provider = locationManager.getBestProvider(criteria, true);
    		        
    		          if (provider == null || provider.length() <= 0)
    		            {
    		        	  Log.i("rcoMobile", "Unable to Get Best Provider, Setting to GPS");
    		        	  //if unavailable set to GPS
    		        	  provider = "gps";
    		            }
    	
    		               Location location = locationManager.getLastKnownLocation(provider);
    		            
    		               float Latitude = 0;
    		               float Longitude = 0;
    		            try 
    		            {
        		               if (location != null) 
    		            	   {
		            		        // Get latitude of the current location 
    		            		   
		            		        System.out.println("Provider "+provider+" has been selected."); 
		            		        // Coordinates are narrowed from double to float, which keeps
		            		        // about seven significant digits.
		            		        Latitude = (float) location.getLatitude(); 
		            		         
		            		        // Get longitude of the current location 
		            		        Longitude = (float) location.getLongitude(); 
    		            	   } 
		            	   else 
		            	   { 
						        Log.i("rcoMobile", "Location Not found."); 
    		            	   } 
		            	   
    		            } catch (Exception ex) {
    		            Log.e("rcoMobile", ex.getMessage() + "");
    		            } 
    		               
    		            loc = new float[]{Latitude, Longitude};
    		        	
    		        } 
		        	catch(SecurityException ex)
    		        {
		        		loc = new float[]{0,0};	 
		        	}
    		        catch (Exception e) 
    		        { 
    		            loc = new float[]{0, 0};
    		        }
    		        
    		        return loc;
    		    }

				/**
				 * Registered by CaptureSnapshot for GPS updates; each fix moves the app's current
				 * lastGPS into previousGPS and stores the new fix as lastGPS, until
				 * CaptureSnapshot overwrites previousGPS with its own result.
				 */
				LocationListener onLocationChange = new LocationListener()
				{

					public void onLocationChanged(Location location)
					{
						float Latitude = (float) location.getLatitude();
						float Longitude = (float) location.getLongitude();

						float[] lastGPS = new float[]{Latitude, Longitude};

						rcoMobileApp app = (rcoMobileApp)getApplicationContext();

						float[] oldgps = app.getLastGPS();

						app.setPreviousGPS(oldgps);
						app.setLastGPS(lastGPS);
					}

					public void onProviderDisabled(String provider)
					{
					}

					public void onProviderEnabled(String provider)
					{
					}

					public void onStatusChanged(String provider, int status, Bundle extras)
					{
					}
				};
				
				/**
				 * Recounts satellites on each satellite-status or first-fix event by walking the
				 * reported satellite list; other events leave Satellites unchanged.
				 */
				private final GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener()
				{
		           	public void onGpsStatusChanged(int event) 
		           	{
		           		if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS || event == GpsStatus.GPS_EVENT_FIRST_FIX)
		           		{
							if (ActivityCompat.checkSelfPermission(rcoMobileMainScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								GpsStatus status = locationManager.getGpsStatus(null);
								Iterable<GpsSatellite> sats = status.getSatellites();
								// Reset before counting, so the value is the size of the current
								// list: eight listed satellites give 8, not a running total.
								Satellites = 0;
								for(GpsSatellite satellite : sats)
								{
									Satellites += 1;
								}

				     		}

		           		}
					}
				};
				
				/**
				 * Runs one exchange with the server: it gathers pending order statuses and
				 * snapshots and sends them, and on success it deletes what was sent, stores the
				 * orders the server returned, confirms them and stamps the sync time. It does
				 * nothing without a network, and any exception is logged and ends the pass,
				 * leaving whatever was not yet deleted for the next run.
				 */
				public void DoSync()
				{
					try
					{
						if(isNetworkAvailable())
						{
							Log.i("rcoMobile", "Start Sync");
			            	//get Writeable database
			            	db = mOpenHelper.getWritableDatabase() ;
			        
			                // resp holds the outgoing XML, a comma-separated list of the snapshot
			                // ids included in it, and a third value that DeleteOrderStatus uses
			                // once the server accepts.
			                String[] resp = mOpenHelper.SendorderStatusesToServer(db);
			                
			                String XML = resp[0];
			                String SentSnaps = resp[1];

			                rcoMobileApp app = (rcoMobileApp)getApplicationContext();
			    			
			    			String driver = app.getDriverNo();
			    			String address = app.getServerAddress();
			    			String pin = app.getPIN();
			    			String deviceID = app.getDeviceID();
			                
			                rcoWSSync ws2 = new rcoWSSync();
			                
			                // A full sync is requested when a manual sync is pending or the
			                // AlwaysFullSync preference is on; for example, ManualSync false with
			                // AlwaysFullSync true still sends true.
			                Boolean FullSync = ManualSync;

			                if(AlwaysFullSync)
			                {
			                	FullSync = true;
			                }
			                
			                String[] OrderResp = ws2.OrdersFromMobileAndBack(driver, deviceID, XML, address, pin, FullSync);
			                
			                // Only a first element equal to "true", in any letter case, counts as
			                // acceptance; anything else leaves the statuses and snapshots in the
			                // database for the next pass.
			                if(OrderResp[0].equalsIgnoreCase("true"))
			                {
					            //Delete sent order statuses
			                    //open a database for writing
					            db = mOpenHelper.getWritableDatabase();
					            mOpenHelper.DeleteOrderStatus(db,resp[2]);  
					            Log.i("rcoMobile", "Deleted");
					            
					            if(SentSnaps.length()>0)
					            {
						            Log.i("rcoMobile", "Send Snapshots");
						            // Each id in the comma list is deleted separately; for
						            // example, "12,15" removes snapshots 12 and 15.
						            String[] snaps = SentSnaps.split(",");

						            Log.i("rcoMobile", "Clear Sent Snapshots");
					        		for (int x=0; x < snaps.length; x++)
					        		{
					        			//open a database for writing
					                    db = mOpenHelper.getWritableDatabase();
					                    mOpenHelper.DeleteSnapshot(db, snaps[x]);
					        		}
					            }
					            
					            // The second element carries the server's orders unless it starts
					            // with "ERROR"; only then are the orders inserted, confirmed back
					            // with the CSV that the insert returns, and the sync time
					            // recorded.
					            if(!OrderResp[1].substring(0, 5).equalsIgnoreCase("ERROR"))
					            {
					            	// open a database for writing
						            db = mOpenHelper.getWritableDatabase();
						            String csvData = mOpenHelper.InsertOrdersFromServer(db, OrderResp[1], FullSync);
						            
						            if (csvData.length()>0)
						            {
						            	// Skipped when the insert produced no CSV, so nothing is
						            	// confirmed for an empty reply.
						            	ws2.OrderConfirmation(driver, csvData, address);
						            }

						            // The time is formatted in the device's default locale and
						            // stored as text, which initialize shows after "Last Sync: ".
						            app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
					            }
			                }
						}
					}
					catch(Exception ex)
					{
						Log.e("rcoMobile", ex.getMessage() + "");
					}
				}
				
				/**
				 * Records one location snapshot in the database when fine or coarse location is
				 * granted. It picks the freshest usable last-known location, fills in speed,
				 * bearing, accuracy and satellites, measures the distance from the previous
				 * snapshot and stores the row, then makes this position and time the new previous
				 * ones in the app object.
				 */
				public void CaptureSnapshot() 
				{
                    if (ActivityCompat.checkSelfPermission(rcoMobileMainScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(rcoMobileMainScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // Registers onLocationChange for GPS updates every 60 seconds with no
                        // minimum distance; the snapshot below still uses only last-known
                        // locations, not a fix from this request.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, onLocationChange);

                        Criteria criteria = new Criteria();
                        long GPSdiffInSec = 0;

                        rcoMobileApp app = (rcoMobileApp) getApplicationContext();
                        float[] OldGPS = app.getPreviousGPS();
                        Time LastSnapshotTime = app.getLastSnapshotTime();

                        // Current time in UTC, used both to age the stored location and as the new
                        // last-snapshot time.
                        Time today = new Time("UTC");
                        today.setToNow();

                        criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                        provider = locationManager.getBestProvider(criteria, true);

                        if (provider == null || provider.length() <= 0) {
                            Log.i("rcoMobile", "Unable to Get Best Provider, Setting to GPS");
                            //if unavailable set to GPS
                            provider = "gps";
                        }

                        // A missing fine fix falls back to the best coarse provider, and a fine
                        // fix older than 1800 seconds (30 minutes) is also replaced by the coarse
                        // one.
                        Location location = locationManager.getLastKnownLocation(provider);
                        long GPSAge = 0;
                        if (location == null) {
                            Log.i("rcoMobile", "Unable to Get Location from GPS Provider, Trying Network");
                            criteria = new Criteria();
                            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                            provider = locationManager.getBestProvider(criteria, true);
                            location = locationManager.getLastKnownLocation(provider);
                            try {
                                // A location that is still null here throws, which is caught and
                                // gives an age of 0, so GPSdiffInSec becomes the current epoch
                                // time in seconds, far above 1800.
                                GPSAge = Long.valueOf(location.getTime());
                            } catch (NullPointerException e) {
                                GPSAge = 0;
                            }

                            long GPSdiffInMs = today.toMillis(true) - GPSAge;
                            GPSdiffInSec = TimeUnit.MILLISECONDS.toSeconds(GPSdiffInMs);
                        } else {
                            try {
                                GPSAge = Long.valueOf(location.getTime());
                            } catch (NullPointerException e) {
                                GPSAge = 0;
                            }

                            long GPSdiffInMs = today.toMillis(true) - GPSAge;
                            GPSdiffInSec = TimeUnit.MILLISECONDS.toSeconds(GPSdiffInMs);

                            // Example: a fix that is 2400 seconds old exceeds 1800, so the coarse
                            // provider's location is read instead, while GPSdiffInSec keeps the
                            // 2400 measured on the first fix.
                            if (GPSdiffInSec > 1800) {
                                Log.i("rcoMobile", "GPS Provider Location age = " + String.valueOf(GPSdiffInSec) + " seconds.  Using Network");
                                criteria = new Criteria();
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
                        float[] calcdist = new float[]{0, 0, 0};
                        float distance = 0;

                        try {
                            if (location != null) {
                                Log.i("rcoMobile", "GPS Provider " + provider + " has been selected.");
                                // Only an age below 1800 seconds fills in the fields; at 1800 or
                                // above every value is zeroed, so the row records a 0,0 position.
                                if (GPSdiffInSec < 1800) {
                                    Log.i("rcoMobile", "GPS age = " + String.valueOf(GPSdiffInSec) + " seconds. Valid GPS");
                                    // Get latitude of the current location
                                    Latitude = (float) location.getLatitude();

                                    // Get longitude of the current location
                                    Longitude = (float) location.getLongitude();

                                    // Bearing in degrees and speed in metres per second are
                                    // truncated to ints; for example, 0.8 m/s becomes 0 and
                                    // triggers the average-speed estimate below.
                                    direction = (int)location.getBearing();
                                    speed = (int)location.getSpeed();
                                    // HDOP is taken as the reported accuracy divided by 6; for
                                    // example, 30 m gives 5.0.
                                    HDOP = location.getAccuracy() / 6;
                                    satellites = Satellites;


                                    // Distance is measured only when the previous snapshot has
                                    // both coordinates non-zero, so the first snapshot after a
                                    // zeroed one records 0; distanceBetween writes metres into
                                    // calcdist[0].
                                    if (OldGPS[0] != 0 && OldGPS[1] != 0) {
                                        Location.distanceBetween(OldGPS[0], OldGPS[1], Latitude, Longitude, calcdist);
                                        distance = calcdist[0];
                                    }

                                    // With no reported speed, the average since the last snapshot
                                    // is used: 600 m over 120 s gives 5. The division is done in
                                    // float, so a gap of 0 seconds yields Infinity or NaN, which
                                    // the int cast turns into Integer.MAX_VALUE or 0.
                                    if (speed == 0 && LastSnapshotTime != null) {
                                        // Calculate Ave Speed
                                        long diffInMs = today.toMillis(true) - LastSnapshotTime.toMillis(true);
                                        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

                                        speed = (int) (distance / diffInSec);
                                        Log.i("rcoMobile", "Distance:" + String.valueOf(distance));
                                        Log.i("rcoMobile", "Seconds:" + String.valueOf(diffInSec));
                                    }
                                } else {
                                    Log.i("rcoMobile", "GPS age = " + String.valueOf(GPSdiffInSec) + " seconds. Invalid - Setting All to 0");
                                    Latitude = 0;
                                    Longitude = 0;
                                    direction = 0;
                                    speed = 0;
                                    HDOP = 0;
                                    satellites = 0;
                                    distance = 0;
                                }
                            } else {
                                Log.i("rcoMobile", "Location Not found.");
                            }

                        } catch (Exception ex) {
                            Log.e("rcoMobile", ex.getMessage() + "");
                        }

                        // Only latitude and longitude are kept as the previous position, zeros
                        // included, and the time is stored even when no location was found, so the
                        // next average speed is measured from this call.
                        float[] loc = new float[]{Latitude, Longitude};

                        app.setPreviousGPS(loc);
                        app.setLastSnapshotTime(today);

                        //get Writeable database
                        db = mOpenHelper.getWritableDatabase();

                        // Every call that passes the permission check writes a row, including one
                        // with a 0,0 position when no valid location was available.
                        mOpenHelper.InsertIntoSnapshots(db, loc, speed, direction, satellites, distance, HDOP);
                    }
				}
				
				/**
				 * Posts one auto-cancelling notification, using the default sound, vibration and
				 * lights, that opens the unaccepted orders list; failures are logged rather than
				 * thrown.
				 */
				private void SendNotification(int count) 
				{
					try
					{
						myNotification = new Notification(R.drawable.box_unaccepted_notify, "Unaccepted Orders ", System.currentTimeMillis());

						Context context = getApplicationContext();
					
						Log.i("rcoMobile", "start notification");
						String notificationTitle = "rcoMobile - New Orders Received";
						String notificationText = "There are " + String.valueOf(count) + " New UnAccepted Orders pending.";
						Intent myIntent = new Intent("com.jaldedor.rcoMobileUnacceptedOrders");
						
						PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 
							0, myIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
						
						myNotification.defaults |= Notification.DEFAULT_ALL;
						myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						myNotification.setLatestEventInfo(context, notificationTitle, notificationText, pendingIntent);
						// Because the id is fixed, each notification replaces the previous one
						// instead of stacking.
						notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
						
						Log.i("rcoMobile", "notification sent");
					}
					catch(Exception ex)
					{
						Log.e("rcoMobile", "Notification Fail - " + ex.getMessage());
					}
				}

				/**
				 * Chooses the icon, text and target screen by status type: 1 for unaccepted, 2 for
				 * accepted, 4 for picked up, and anything else for a generic message that opens
				 * the main screen. For example, count 3 with type 4 reads "There are 3 New Picked
				 * Up Orders pending."
				 */
				private void SendNotification(int count, int type) 
				{
					try
					{
						
						myNotification = new Notification(R.drawable.box_unaccepted_notify, "New Orders ", System.currentTimeMillis());
						
						// note[0] is the tail of the message and note[1] the intent action;
						// note[2] stays empty.
						String[] note = new String[]{"", "", ""};
						
						if(type == 1)
						{
							note[0] = "New UnAccepted Orders pending.";
							note[1] = "com.jaldedor.rcoMobileUnacceptedOrders";
							myNotification = new Notification(R.drawable.box_unaccepted_notify, "Unaccepted Orders ", System.currentTimeMillis());
						}
						else if(type == 2)
						{
							note[0] = "New UnAccepted Orders pending.";
							note[1] = "com.jaldedor.rcoMobileAcceptedOrders";
							myNotification = new Notification(R.drawable.box_accepted_notify, "Unaccepted Orders ", System.currentTimeMillis());
						}
						else if(type == 4)
						{
							note[0] = "New Picked Up Orders pending.";
							note[1] = "com.jaldedor.rcoMobilePickedUpOrders";
							myNotification = new Notification(R.drawable.box_pickedup_notify, "Unaccepted Orders ", System.currentTimeMillis());
						}
						else
						{
							note[0] = "New Orders pending.";
							note[1] = "com.jaldedor.rcoMobileMainScreen";
						}
						
						Context context = getApplicationContext();
					
						Log.i("rcoMobile", "start notification");
						String notificationTitle = "rcoMobile - New Orders Received";
						String notificationText = "There are " + String.valueOf(count) + " " + note[0];
						Intent myIntent = new Intent(note[1]);
						
						PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 
							0, myIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
						
						myNotification.defaults |= Notification.DEFAULT_ALL;
						myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						myNotification.setLatestEventInfo(context, notificationTitle, notificationText, pendingIntent);
						// Shares MY_NOTIFICATION_ID with the other overload, so when SyncTask
						// posts for several statuses in one pass, only the last notification stays
						// visible.
						notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
						
						Log.i("rcoMobile", "notification sent");
					}
					catch(Exception ex)
					{
						Log.e("rcoMobile", "Notification Fail - " + ex.getMessage());
					}
				}
				
				/**
				 * Returns true whenever the system reports an active network, without checking
				 * that it is actually connected.
				 */
				private boolean isNetworkAvailable() 
				{
					ConnectivityManager connectivityManager 
					= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
					return activeNetworkInfo != null;
				}
				
				/**
				 * Returns the count for status 1, or 0 when the cursor has no such row.
				 */
				private int GetUnacceptedOrders()
				{
					int ua_count = 0;
					
					//get Writable database
	                db = mOpenHelper.getWritableDatabase() ;
	                
	                //get the counts of orders by status
	                Cursor cnt = mOpenHelper.GetOrderCounts(db);
	               	startManagingCursor(cnt);
	               	cnt.moveToFirst();

	              	while(!cnt.isAfterLast())
	               	{
	               		if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1"))
	               		{
	               			ua_count = cnt.getInt(cnt.getColumnIndex("Count"));
	               		}
	              		cnt.moveToNext();
	               	}
	               	stopManagingCursor(cnt);
	               	
	               	return ua_count;
				}
	                
				/**
				 * Returns the counts as {status 1, status 2, status 4}, with 0 for any status that
				 * has no row; SyncTask compares two of these arrays element by element.
				 */
				private int[] GetOrderCounts()
				{
					int[] a_count =  new int[]{0,0,0};
					
					//get Writable database
	                db = mOpenHelper.getWritableDatabase();
	                
	                //get the counts of orders by status
	                Cursor cnt = mOpenHelper.GetOrderCounts(db);
	                startManagingCursor(cnt);
	               	cnt.moveToFirst();
	              
	                while(!cnt.isAfterLast())
	                {
	            	 	if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1"))
	                	{
	            	 		a_count[0] = cnt.getInt(cnt.getColumnIndex("Count"));
	    		        }
	    		        if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("2"))
	    		        {
	    		        	a_count[1] = cnt.getInt(cnt.getColumnIndex("Count"));
	    		        }  
	    		        if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("4"))
	    		        {
	    		        	a_count[2] = cnt.getInt(cnt.getColumnIndex("Count"));
	    		        }  
	    		        cnt.moveToNext();
	                }
	                stopManagingCursor(cnt);
	            
	                return a_count;
				}
				
                /**
                 * Builds dialogs for showDialog by id; the activity keeps each created dialog and
                 * reuses it on later calls, and unknown ids return null.
                 */
                @Override
			  	 protected Dialog onCreateDialog(int id) 
				{
					Dialog dialog = null;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					ProgressDialog progressDialog;
					
					switch (id) 
					{
						case DIALOG_SEND_LOG:
						case DIALOG_REPORT_FORCE_CLOSE:
							builder = new AlertDialog.Builder(this);
							String message;

							if (id == DIALOG_SEND_LOG) 
							{
								message = "Do you want to send me your logs?";
							} 
							else 
							{
								message = "It appears this app has been force-closed, do you want to report it to me?";
							}
						
							// Both buttons have null listeners, so either one simply dismisses the
							// dialog.
							builder.setTitle("Warning").setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setPositiveButton("Yes", null).setNegativeButton("No", null);

							dialog = builder.create();
						break;
					
						case DIALOG_FAILED_TO_COLLECT_LOGS:
							builder = new AlertDialog.Builder(this);				    
							builder.setTitle("Error").setMessage("Failed to collect logs.").setNegativeButton("OK", null);
							dialog = builder.create();
						break;
		
						case DIALOG_PROGRESS_COLLECTING_LOG:
							
							progressDialog = new ProgressDialog(this);
						    progressDialog.setTitle("Progress");
						    progressDialog.setMessage("Collecting logs...");
						    // Indeterminate, with no progress value; it stays up until the
						    // collecting task's onPostExecute dismisses it.
						    progressDialog.setIndeterminate(true);
						    
						    dialog = progressDialog;
						break;
					}
					
					return dialog;          
			    	}
				
				/**
				 * Copies the app object's session values into the bundle so that
				 * onRestoreInstanceState can refill any that come back null. Any exception is
				 * printed and the save still completes with whatever was put in before it.
				 */
				@Override
					public void onSaveInstanceState(Bundle savedInstanceState) 
					{
					    super.onSaveInstanceState(savedInstanceState);
					    
			            try
			            {
			            	rcoMobileApp app = (rcoMobileApp)getApplicationContext();
			            	
   		        		  	Log.i("rcoMobile", "Saving Instance State Global Varriables");
   			    			
	   		        		savedInstanceState.putString("DriverNo", app.getDriverNo());
	   		        		savedInstanceState.putString("PIN", app.getPIN());
	   		        		savedInstanceState.putString("address", app.getServerAddress());
	   		        		savedInstanceState.putString("deviceID", app.getDeviceID());
	   		        		savedInstanceState.putBoolean("allowTransfer", app.getAllowTransfer());
	   		        		savedInstanceState.putBoolean("allowReject", app.getAllowReject());
	   		        		savedInstanceState.putFloatArray("lastGPS", app.getLastGPS());
		            		savedInstanceState.putFloatArray("previousGPS", app.getPreviousGPS());
		            		savedInstanceState.putString("DriverName", app.getDriverName());
		            		savedInstanceState.putString("LastSyncTime", app.getLastSyncTime());

	   		        		Log.i("rcoMobile", "Global Varriables Saved");
			            } 
			            catch(NullPointerException e) 
			            {
			            	e.printStackTrace();
			            }
			            catch (Exception e) 
			            {
			            	e.printStackTrace();
			            }
					}

					// This is the method that is called once the Activity has been
					// created but before it is resumed and all saved state values
					// are provided as the bundle.  You should read the values from the
					// Bundle and seet the state of your app accordingly.
					public void onRestoreInstanceState(Bundle savedInstanceState) 
					{
					    super.onRestoreInstanceState(savedInstanceState);
					        
					    // Fills in only the app values that are currently null, so values still
					    // held by the app object win over the saved copy; allowReject and
					    // allowTransfer are always overwritten and read as false when absent from
					    // the bundle.
					    rcoMobileApp app = (rcoMobileApp)getApplicationContext();
					    
					    String lastsync = app.getLastSyncTime();
						String driverno = app.getDriverNo();
						String pin = app.getPIN();
						String address = app.getServerAddress();
						String deviceid = app.getDeviceID();
						float[] last = app.getLastGPS();
						float[] prev = app.getPreviousGPS();
						String drivername =  app.getDriverName();

					    Log.i("rcoMobile", "Restoring Instance State Global Varriables");
					    // The PIN appears in the log only as "null" or a mask, never in clear
					    // text.
					    Log.i("rcoMobile", "current: " + lastsync + ", " + driverno + ", "+ (pin == null ? "null" : "****") + ", "+ address + ", "+ deviceid + ", " + drivername);		       
					        
					    if(driverno==null)
					    {
					    	app.setDriverNo(savedInstanceState.getString("DriverNo"));
					    }
					    if(pin==null)
					    {
					    	app.setPIN(savedInstanceState.getString("PIN"));
					    }
					    if(address==null)
					    {
					    	app.setServerAddress(savedInstanceState.getString("address"));
					    }
					    if(deviceid==null)
					    {
					    	app.setDeivceID(savedInstanceState.getString("deviceID"));
					    }
		        		app.setAllowReject( savedInstanceState.getBoolean("allowReject"));
		        		app.setAllowTransfer(savedInstanceState.getBoolean("allowTransfer"));
	
				        if(last==null)
				        {
				        	app.setLastGPS(savedInstanceState.getFloatArray("lastGPS"));
				        }
				        if(prev==null)
				        {
				        	app.setPreviousGPS(savedInstanceState.getFloatArray("previousGPS"));
				        }
					    if(drivername==null)
					    {
					    	app.setDriverName(savedInstanceState.getString("DriverName"));
					    }
					    if(lastsync==null)
					    {
					    	app.setLastSyncTime(savedInstanceState.getString("LastSyncTime"));
					    }
					    Log.i("rcoMobile", "Instance State Global Varriables Restored");

					    lastsync = app.getLastSyncTime();
						driverno = app.getDriverNo();
						pin = app.getPIN();
						address = app.getServerAddress();
						deviceid = app.getDeviceID();
						drivername =  app.getDriverName();
					    Log.i("rcoMobile", "restored: " + lastsync + ", " + driverno + ", "+ (pin == null ? "null" : "****") + ", "+ address + ", "+ deviceid + ", " + drivername);

					}
					
				    /**
				     * On connection, the binder becomes mService and this client registers its
				     * replyTo Messenger, which is how IncomingHandler receives status updates; a
				     * failed send is ignored.
				     */
				    private ServiceConnection mConnection = new ServiceConnection() {
				        public void onServiceConnected(ComponentName className, IBinder service) {
				            mService = new Messenger(service);

				            Log.i("rcoMobile", "rcoMobile Sync Service Bound");
				            
				            // We want to monitor the service for as long as we are
				            // connected to it.
				            try {
				                // 1 = register client
				                Message msg = Message.obtain(null, rcoMobileSyncService.MSG_REGISTER_CLIENT);
				                msg.replyTo = mMessenger;
				                mService.send(msg);
				            } catch (RemoteException e) {
				            
				            }
				            // A Sync tap made before the connection is sent now.
				            if (ManualSync)
				                sendManualSyncToService();
				        }

				        public void onServiceDisconnected(ComponentName className) 
				        {
						    // This is called when the connection with the service has been
						    // unexpectedly disconnected -- that is, its process crashed.
						    mService = null;
				        	// mIsBound is left true here, so a later doUnbindService still unbinds
				        	// but skips the unregister message.
				        	Log.i("rcoMobile", "rcoMobile Sync Service Unbound");	
				    	}
				    };
				    
				    /**
				     * Created with mMessenger during field initialisation on the UI thread, so it
				     * runs there and can update views directly.
				     */
				    class IncomingHandler extends Handler 
				    {
				        @Override
				        public void handleMessage(Message msg) 
				        {
				            switch (msg.what) 
				            {
					            // 4 = sync status update from the service
					            case rcoMobileSyncService.MSG_SET_SYNC_STATUS_VALUE:
					                // The key is read with the spelling "syncStaus", which must
					                // match the sender; a missing key reads as false and ends the
					                // in-progress state.
					                boolean inProg = msg.getData().getBoolean("syncStaus", false);
					                
					                setSyncStatus(inProg);
					                Log.i("rcoMobile", "UI Status Updated");
					                break;
				                default:
				                    super.handleMessage(msg);
				            }
				        }
				    }
				    
				    /**
				     * Sends the sync-now request only when the activity is both bound and
				     * connected; otherwise it does nothing, and the Sync button relies on
				     * onServiceConnected to send it later through ManualSync.
				     */
				    private void sendManualSyncToService() 
				    {
				        if (mIsBound) 
				        {
				            if (mService != null) 
				            {
				                try 
				                {
				                    // 3 = manual sync requested
				                    Message msg = Message.obtain(null, rcoMobileSyncService.MSG_SYNC_NOW_VALUE);
				                    msg.replyTo = mMessenger;
				                    mService.send(msg);
				                } 
				                catch (RemoteException e) {}
				            }
				        }
				    }
				    
				    /**
				     * Fixes the screen at its current portrait or landscape orientation; any other
				     * reported orientation leaves the request unchanged.
				     */
				    private void mLockScreenRotation() 
				    {
				    	Log.i("rcoMobile", "Locking Screen Rotation");
				        // Stop the screen orientation changing during an event
				        switch (this.getResources().getConfiguration().orientation)
				        {
				        	case Configuration.ORIENTATION_PORTRAIT:
				                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				                break;
				            case Configuration.ORIENTATION_LANDSCAPE:
				                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				                break;
				        }
				    }
				    
				    /**
				     * Returns orientation control to the system; onActivityResult calls it for
				     * every result.
				     */
				    private void mUnLockScreenRotation() 
				    {
				    	Log.i("rcoMobile", "Unlocking Screen Rotation");
						this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				    }
				    
				    /**
				     * Mirrors the service's status on screen: true shows the indicator and
				     * disables Sync, while false re-enables Sync, clears any pending manual sync,
				     * drops SyncInProgress and refreshes the counts with initialize.
				     */
				    private void setSyncStatus(boolean syncStatus) 
				    {
				    	if (syncStatus) 
				    	{
				    		syncImg.setVisibility(View.VISIBLE);
				            btnSync.setFocusable(false);
				            btnSync.setEnabled(false);
				            SyncInProgress = true;
				        } 
				        else
				        {
				        	btnSync.setFocusable(true);
				            btnSync.setEnabled(true);
				            syncImg.setVisibility(View.INVISIBLE);
				            
				            if(ManualSync)
				            {
				            	ManualSync = false;
				            }
				            
				            SyncInProgress = false;

				            initialize();            
				            Log.i("rcoMobile", "Status Update complete");
				        }
				    }

				    /**
				     * When the GPS provider is off, shows a dialog that back and outside touches
				     * cannot cancel; its only button opens the location settings and finishes this
				     * screen. Exceptions during the check are logged at info level.
				     */
				    private void gpstracker()
				    {
				    	try
				    	{
				    		if (CheckGpsStatus() == false)
				    		{
				    			final AlertDialog ad = new AlertDialog.Builder(this).create();
				        		ad.setCancelable(false);
				        		ad.setCanceledOnTouchOutside(false);
				        		ad.setTitle("GPS Disabled");
				        		ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
				        		ad.setButton(DialogInterface.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int id) {
				            		ad.dismiss();
				            		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				            		startActivity(intent);
				            		finish();
				            	}
				            	});
				            	ad.show();
				    		}
				    	}
				    	
				    	catch(Exception ex)
				    	{
				    		Log.i("rcoMobile", "Exception on checking GPS On start. Error Message: " + ex.toString());
				    	}
				    	    	
				    }
				    
				    /**
				     * Looks only at the GPS provider, so a device with just network location
				     * enabled counts as disabled; it gets its own LocationManager from the
				     * application context instead of using the field.
				     */
				    public boolean CheckGpsStatus()
					{
						Log.i("rcoMobile", "Checking whether the GPS is enabled or not.");
						Context context = getApplicationContext();
						String service = Context.LOCATION_SERVICE;
						LocationManager locationManager = (LocationManager) context.getSystemService(service);
						boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						
						Log.i("rcoMobile", "GPS Enabled: " + GpsStatus);
						
						return GpsStatus;
					}

				    /**
				     * Called from onCreate and onResume, so permissions that are still missing are
				     * requested again on every resume, all in one request and not while one is pending.
				     */
				    public void checkPermissions(){
						// Cleared first, so each call lists only what is missing right now.
						missingPermissions.clear();
						checkPermissionsPhone();
						checkPermissionsStorage();
						checkPermissionsLocation();
						checkPermissionsCamera();
						// askingPermissions is cleared again only in onRequestPermissionsResult.
						if (!missingPermissions.isEmpty() && !askingPermissions) {
							askingPermissions = true;
							ActivityCompat.requestPermissions(rcoMobileMainScreen.this, missingPermissions.toArray(new String[0]), MY_PERMISSION_CALL_PHONE);
						}
					}

					public void checkPermissionsPhone() {
						System.out.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(rcoMobileMainScreen.this,
									Manifest.permission.CALL_PHONE));
							// Checks READ_PHONE_STATE and adds it to the request that
							// checkPermissions sends under MY_PERMISSION_CALL_PHONE (1).
							if (ContextCompat.checkSelfPermission(rcoMobileMainScreen.this,
									Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
								System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
								missingPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
							}
						}
					}
					
				    /**
				     * Adds WRITE_EXTERNAL_STORAGE when it is missing; like the other checks, it
				     * adds nothing below Android M, where permissions are granted at install time.
				     */
				    public void checkPermissionsStorage() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(rcoMobileMainScreen.this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								missingPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
							} 
						}
					}
					
					/**
					 * Adds fine location when it is missing; only when fine location is granted is
					 * coarse location checked, and it is added if it alone is missing, so at most
					 * one location permission goes into a request.
					 */
					public void checkPermissionsLocation() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(rcoMobileMainScreen.this,
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								
								missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
							} else if (ContextCompat.checkSelfPermission(rcoMobileMainScreen.this,
									Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							} else {
								missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
							}	
						}
					}

					/**
					 * Adds CAMERA when it is missing on Android M and later.
					 */
					public void checkPermissionsCamera() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(rcoMobileMainScreen.this,
									Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
								missingPermissions.add(android.Manifest.permission.CAMERA);
							}
						}
					}
					
					/**
					 * Clears the pending flag for any answer without inspecting grantResults, so
					 * even a full grant leads to the settings page on the first answer; returning
					 * from that page comes back through onActivityResult.
					 */
					@Override
					public void onRequestPermissionsResult(int requestCode,
							@NonNull String permissions[], @NonNull int[] grantResults) {

						System.out.println("reqestcodevalue: " + requestCode);
						askingPermissions = false;

						// Open the app's settings screen once, on the first permission result
						if(!check_permission){
							check_permission = true;
							Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.parse("package:"+getPackageName()));
							appDetailsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							appDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivityForResult(appDetailsIntent, REQUEST_APP_SETTINGS);
						}
                    }

				/**
				 * Asks CollectLogs, off the UI thread, whether a force close happened, then either
				 * offers the report dialog or shows a toast.
				 */
				class CheckForceCloseTask extends AsyncTask<Void, Void, Boolean>
				{
					@Override
					protected Boolean doInBackground(Void... params)
					{
						return mLogCollector.hasForceCloseHappened();
					}

					@Override
					protected void onPostExecute(Boolean result)
					{
						if(result)
						{
							showDialog(DIALOG_REPORT_FORCE_CLOSE);
						}
						else
						{
							Toast.makeText(getApplicationContext(), "No force close detected.", Toast.LENGTH_LONG).show();
						}
					}
				}
				
				/**
				 * Runs DoSync on a worker thread with UI updates around it: beforehand it saves
				 * the order counts and marks the sync as running, and afterwards it posts a
				 * notification for each status whose count rose and restores the Sync button.
				 */
				private class SyncTask extends AsyncTask<String, Void, String> 
				{
					@Override
					protected void onPreExecute()
					{
						// The counts must be captured before DoSync changes the database, since
						// onPostExecute compares against them.
						prevcnts = GetOrderCounts();
						prevcount = GetUnacceptedOrders();
						syncImg.setVisibility(View.VISIBLE);
			            btnSync.setFocusable(false);
			            btnSync.setEnabled(false);
			            SyncInProgress = true;
					}
					
					@Override
					protected String doInBackground(String... params) 
					{
						String result;
						
						try 
			            {	
			            	// DoSync logs and swallows its own exceptions, so this catch sees only
			            	// what escapes it.
			            	DoSync();
			            	
			            	result = "SUCCESS";
			            } 
			            catch (Exception ex) 
			            {
							Log.e("rcoMobile", ex.getMessage() + "");
			            	result = "ERROR";
			            } 
				        
				        return result;    
					}
					
					@Override
					protected void onPostExecute(String result)
					{
						count = GetUnacceptedOrders();
						postcnts = GetOrderCounts();
						
						// Example: 2 unaccepted before and 5 after posts a type 1 notification for
						// 3, while counts that fall or stay the same post nothing; the whole block
						// is skipped once Logout is set.
						if(!Logout)
						{
							int newcount;
							
							if (postcnts[0] > prevcnts[0])
							{								
								newcount = (postcnts[0] - prevcnts[0]);
								SendNotification(newcount, 1);
							}
							if (postcnts[1] > prevcnts[1])
							{
								newcount = (postcnts[1] - prevcnts[1]);
								SendNotification(newcount, 2);
							}
							if (postcnts[2] > prevcnts[2])
							{
								newcount = (postcnts[2] - prevcnts[2]);
								SendNotification(newcount, 4);
							}
						}

			            btnSync.setFocusable(true);
			            btnSync.setEnabled(true);
			            syncImg.setVisibility(View.INVISIBLE);
			            
			            if(ManualSync)
			            {
			            	ManualSync = false;
			            }
			            
			            SyncInProgress = false;

			            // Refreshes the labels and buttons from the database now that the new
			            // orders are stored.
			            initialize();            
			  		}
				}
	
}
