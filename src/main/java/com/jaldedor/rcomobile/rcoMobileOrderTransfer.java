/*
 * Lets a driver hand one order, or a list of orders in "multi" mode, to another driver through the
 * server. onCreate reads the order data from the intent and the driver number, PIN and server
 * address from the application object. In single-order mode it then blocks for up to five seconds
 * on CheckXferTask to prefill a suggested driver. Pressing transfer runs TransferTask, again
 * waiting up to five seconds. On success, SyncTask runs DoSync and the transferred orders are
 * deleted from the local database before the screen closes. The background tasks hand results to
 * the UI thread through fields such as OrderResp and resp, which are read right after the matching
 * get call returns.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


public class rcoMobileOrderTransfer extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
	private SQLiteDatabase db;
	private rcoMobileDBHelper mOpenHelper;
    private String OrderNo;
    private int OrderType;
    /**
     * Written by TransferTask on its background thread and read by the transfer button handler; it
     * starts false, so a first attempt that fails or times out counts as a failure.
     */
    private boolean resp = false;
    /**
     * Set false when a task starts and true in onPostExecute.
     */
    private boolean EndTask = true;
    private String driver;
    private String pin;
    private String address;
    private String newdriver;
    /**
     * Driver number suggested by the server for this order; it stays 0 unless CheckXferTask stores
     * a value, and only a positive value is treated as a real driver.
     */
    private int OrderResp = 0;
    /**
     * "multi" (in any letter case) selects the order-list path everywhere in this class; any other
     * value means a single order in OrderNo.
     */
    private String mode = "";
    String[] orderlist;
    private ArrayList<String> orders = new ArrayList<String>();
    private static final String LogTAG = "rcoMobile";
	private Boolean allowTransfer;
	EditText driverNo;
	Button cancel;
	TextView txtTitle;
	Button transferOrder;
	/**
	 * Request codes passed with each permission request; onRequestPermissionsResult does not
	 * branch on them.
	 */
	int MY_PERMISSION_CALL_PHONE = 1;
	int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
	int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
	int MY_PERMISSION_CAMERA = 5;
	/**
	 * Latch so that the app settings screen is opened at most once per activity instance.
	 */
	boolean check_permission = false;
	private final static int REQUEST_APP_SETTINGS = 168;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ccmobiletransferorder);
        final AlertDialog ad = new AlertDialog.Builder(this).create();
        Context context = this.getApplicationContext();
        this.setTitle("Order Transfer");
        mOpenHelper = new rcoMobileDBHelper(context);
        db = mOpenHelper.getWritableDatabase();
        OrderNo = this.getIntent().getExtras().getString("OrderNo");
        OrderType = this.getIntent().getExtras().getInt("Type");

        rcoMobileApp app = (rcoMobileApp) getApplicationContext();
        allowTransfer = app.getAllowTransfer();
        driver = app.getDriverNo();
        pin = app.getPIN();
        address = app.getServerAddress();

        driverNo = (EditText)this.findViewById(R.id.edtDriverNo_t);
        transferOrder = (Button)this.findViewById(R.id.btnTransferOrder);
        txtTitle = (TextView)this.findViewById(R.id.txtTitle);
        cancel = (Button)this.findViewById(R.id.btnCancel_t);

		checkPermissions();

        try {
            // An exception while reading the mode leaves it empty, which selects the single-order
            // path below.
            mode = this.getIntent().getExtras().getString("Mode");
        } catch (Exception e) {
            mode = "";
        }

        if (mode.equalsIgnoreCase("multi")) {
            orderlist = this.getIntent().getExtras().getStringArray("Orders");
            // The array is copied into a list only so it can be joined for the title; for example,
            // {"101","102"} gives "Transfer Orders\n#101, #102".
            for (int c = 0; c < orderlist.length; c++) {
                orders.add(orderlist[c]);
            }

            txtTitle.setText("Transfer Orders\n#" + TextUtils.join(", #",orders));
        } else {
            txtTitle.setText("Transfer Order #" + OrderNo);

            // Only single-order mode asks the server for a suggested driver.
            CheckXferTask nextDriver = new CheckXferTask();
            nextDriver.execute();
            Log.i(LogTAG,"Checking Transfer Permissions");
            try {
                // get blocks the UI thread until the task finishes or five seconds pass, so
                // OrderResp is normally set before the check below. A timeout or failure is only
                // logged, and the code goes on with whatever OrderResp holds.
                nextDriver.get(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(LogTAG, "" + e.getMessage());
            } catch (ExecutionException e) {
                Log.e(LogTAG, "" + e.getMessage());
            } catch (java.util.concurrent.TimeoutException e) {
                Log.e(LogTAG,""+e.getMessage());
            }
        }

        // No suggested transfer driver and manual transfer not allowed; "multi" asks for no
        // suggestion, so there only manual transfer can name a driver.
        if (OrderResp <= 0 & allowTransfer == false) {
            // show() does not block, so the field setup below still runs; the activity closes only
            // when OK is pressed.
            Log.i(LogTAG,"Order cannot be transferred.  No transfer driver available.");
            ad.setTitle("No Driver");
            ad.setMessage("Order cannot be transferred.  No transfer driver available.");
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ad.dismiss();
                    finish();
                }
            });
            ad.show();
        }

		Log.i(LogTAG,"Transfer Allowed");
		if (OrderResp > 0) {
			// For example, a suggested driver of 42 prefills the field with "42".
			driverNo.setText(String.valueOf(OrderResp));
		}
		else
		{
			driverNo.setText("");
		}

		if (allowTransfer == true)
		{
			driverNo.setEnabled(true);
			driverNo.setFocusable(true);
		}
		else
		{
			// With manual transfer off, the field cannot be edited, so the prefilled suggested
			// driver is the only possible target.
			driverNo.setEnabled(false);
			driverNo.setFocusable(false);
		}


        transferOrder.setOnClickListener(new View.OnClickListener() {
            
   	          public void onClick(View v) {
                // Captured before execute because TransferTask reads newdriver on its background
                // thread.
                newdriver = driverNo.getText().toString();
                  Log.i(LogTAG,"Transfering order to " + newdriver);
   	        	  TransferTask transfer = new TransferTask();
   	        	  transfer.execute();
    	        	try {
					// Waits up to five seconds. If the wait ends early, resp may still hold its
					// value from before this click.
					transfer.get(5000, TimeUnit.MILLISECONDS);
    	        	} catch (InterruptedException e) {
        			  Log.e(LogTAG,""+e.getMessage());
        		} catch (ExecutionException e) {
        			  Log.e(LogTAG,""+e.getMessage());
        		} catch (TimeoutException e) {
        			  Log.e(LogTAG,""+e.getMessage());
        		}

                if (resp) {
                    Log.i(LogTAG, "Order Transfered Successfully.  Running Sync");
                    // Sync runs before the local rows are removed. Deletion follows even if the
                    // sync wait times out or fails, since those cases are only logged.
                    SyncTask sync = new SyncTask();
                    sync.execute();
                    try {
                        sync.get(5000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Log.e(LogTAG, "" + e.getMessage());
                    } catch (ExecutionException e) {
                        Log.e(LogTAG, "" + e.getMessage());
                    } catch (TimeoutException e) {
                        Log.e(LogTAG, "" + e.getMessage());
                    }

                    Log.i(LogTAG,"Sync Complete. Cleaning up removed Orders");

                    if (mode.equalsIgnoreCase("multi")) {
                        for (int c = 0; c < orderlist.length; c++) {
                            mOpenHelper.DeleteTransferedOrder(db, orderlist[c]);
                        }
                    } else {
                        mOpenHelper.DeleteTransferedOrder(db, OrderNo);
                    }

                    Log.i(LogTAG,"Order cleanup complete");
                    // Unlike cancel, this closes the screen without opening another one.
                    finish();
                }
                else
                {
                    Log.i(LogTAG,"Transfer Error.  The order cannot be transferred to the driver specified at this Time.");
                    // Reuses the same dialog object as the no-driver message; setButton replaces
                    // its listener, so OK here only dismisses and the user can try another driver
                    // number.
                    ad.setTitle("Transfer Error");
                    ad.setMessage("The order cannot be transferred to the driver specified.");
                    ad.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ad.dismiss();
                        }
                    });
                    ad.show();
                }
            }
          });


        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The database is closed before leaving; onDestroy closes it again.
                db.close();
                if (mode.equalsIgnoreCase("multi")) {
                    // Multi mode returns to the picked-up orders list. Single mode reopens the
                    // order detail with the same OrderNo and Type so that screen can load it
                    // again.
                    Intent i = new Intent("com.jaldedor.rcoMobilePickedUpOrders");
                    startActivity(i);
                }
                else
                {
                    Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
                    i.putExtra("OrderNo", OrderNo);
                    i.putExtra("Type", OrderType);
                    startActivity(i);
                }

                finish();
            }
        });

    }

    @Override
    public void onDestroy()
    {
       super.onDestroy();
       // Closes the database opened in onCreate.
       db.close();
    }

    /**
     * Runs on SyncTask's background thread. Sends pending order statuses, then stores the orders
     * that come back. resp[0] is the XML sent, resp[1] is a comma-separated list of snapshot ids,
     * and resp[2] ("OrderNo|StatusID" pairs) is passed to DeleteOrderStatus2.
     */
    public void DoSync() {
	  	// This local resp is a String array and hides the boolean field of the same name inside
	  	// this method.
	  	String[] resp = mOpenHelper.SendorderStatusesToServer(db);
	  	String XML = resp[0];
	  	String SentSnaps = resp[1];

	  	rcoMobileApp app = (rcoMobileApp) getApplicationContext(); 
	  	String driver = app.getDriverNo();
	  	String address = app.getServerAddress();
	  	String pin = app.getPIN();
		String deviceID = app.getDeviceID();

	  	rcoWSSync ws = new rcoWSSync();
	  	Boolean FullSync = false;
	  	// FullSync is false both for this request and for the insert below. The local OrderResp
	  	// array hides the int field; element 0 reports whether the statuses were accepted, and
	  	// element 1 holds the order data or an error text.
	  	String[] OrderResp = ws.OrdersFromMobileAndBack(driver, deviceID, XML, address, pin, FullSync);
	  	
	  	// Sent statuses and snapshots are deleted locally only when the server answered "true", so
	  	// after a failed send they stay in the database.
	  	if (OrderResp[0].equalsIgnoreCase("true")) {
		  	int i = mOpenHelper.DeleteOrderStatus2(db, resp[2]);
		  	String[] snaps;
			
			// The length check skips the split for an empty list; "7,9" deletes snapshots 7 and 9.
			if (SentSnaps.length() > 0) {
				snaps = SentSnaps.split(",");
				for (int x = 0; x < snaps.length; x++) {
					mOpenHelper.DeleteSnapshot(db, snaps[x]);
					
				}
			}
	  	}

	  	// Compares the first five characters with "ERROR" in any case, so "error: timeout" skips
	  	// the insert. A reply shorter than five characters throws here, and SyncTask's catch logs
	  	// it.
	  	if (!OrderResp[1].substring(0, 5).equalsIgnoreCase("ERROR")) {

			String csvData = mOpenHelper.InsertOrdersFromServer(db, OrderResp[1], FullSync);
			
			if (csvData.length() > 0) {
				// A confirmation is sent only when the insert returned non-empty CSV.
				ws.OrderConfirmation(driver, csvData, address);
			}

	        // The last sync time is recorded whenever the order reply was not an error, even if
	        // the status send was refused.
	        app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));

	  	}

  }

    /**
     * If GPS is off, shows a dialog that back and outside touches cannot close; its only button
     * opens location settings and finishes this activity. Any exception is only logged.
     */
    private void gpstracker(){
        try {
            if(!CheckGpsStatus()){
                final AlertDialog ad;
                ad = new AlertDialog.Builder(this).create();
                ad.setCancelable(false); // This blocks the 'BACK' button
                ad.setCanceledOnTouchOutside(false); // This blocks the 'Touch' outside the dialog
                ad.setTitle("GPS Disabled");
                ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        ad.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        //here we leave the app!
                        finish();
                    }
                });
                ad.show();
            }
        } catch(Exception ex) {
            Log.i(LogTAG, "Exception on checking GPS On start. Error Message: " + ex.toString());
        }
    }

    /**
     * Reports only the GPS provider; network location being on does not count.
     */
    public boolean CheckGpsStatus() {
        //returns the status of the gps
        Log.i(LogTAG, "Checking whether the GPS is enabled or not.");
        LocationManager locationManager = (LocationManager)
                getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean GpsStatus = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(LogTAG, "GPS Enabled: " + GpsStatus);
        return GpsStatus;
    }

    @Override
    protected void onResume() {
        super.onResume();
        gpstracker();
		checkPermissions();
    }

    /**
     * Each helper requests its permission separately, and each request reports back through
     * onRequestPermissionsResult.
     */
    public  void checkPermissions() {

		checkPermissionsPhone();
		checkPermissionsStorage();
		checkPermissionsLocation();
		checkPermissionsCamera();
	}

	/**
	 * Runtime requests apply only from Android M on. The permission checked and requested is
	 * READ_PHONE_STATE, under the CALL_PHONE code; the first printed value is the CALL_PHONE
	 * check.
	 */
	public void checkPermissionsPhone()
	{
		System.out.println("Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			System.out.println("checkSelfPermission: "+ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE));
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				System.out.println("PERMISSION_GRANTED: "+PackageManager.PERMISSION_GRANTED);
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						MY_PERMISSION_CALL_PHONE);
			}
		}
	}

	public void checkPermissionsStorage()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	@SuppressWarnings("MissingPermission")
	public void checkPermissionsLocation()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Coarse location is checked only when fine location is already granted, so at most
			// one location request is made per call.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
			else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
		}
	}

	public void checkPermissionsCamera()
	{

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA},
						MY_PERMISSION_CAMERA);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		System.out.println("reqestcodevalue: " + requestCode);
		if (!check_permission) {
			check_permission = true;
			Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
			myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
			myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
		}

	}

    /**
     * doInBackground stores the server's suggested driver in OrderResp. An exception leaves
     * OrderResp unchanged and returns "ERROR", which onCreate ignores. Because onCreate blocks the
     * UI thread in get, onPostExecute can only run after onCreate returns.
     */
    private class CheckXferTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            EndTask = false;
        }

        protected String doInBackground(String... params) {
            String result;
            try {
                rcoWSSync ws = new rcoWSSync();
                OrderResp = ws.NextOrderDriver(driver, OrderNo, address);

                result = "SUCCESS";
            } catch (Exception ex) {
                Log.e(LogTAG,""+ex.getMessage());
                result = "ERROR";
            }

            return result;
        }

        protected void onPostExecute(String result) { 
              EndTask = true;
       }  
    }
    
    /**
     * Sends a transfer request for each order to newdriver and stores in resp whether the server
     * accepted every one. Any exception stops the loop and leaves resp as it was.
     */
    private class TransferTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            EndTask = false;
        }

        protected String doInBackground(String... params) {
            String result;
            try {
                rcoWSSync ws = new rcoWSSync();

                if (mode.equalsIgnoreCase("multi")) {
                    boolean all = true;
                    for (int c = 0; c < orderlist.length; c++) {
                        // The non-short-circuit &= still sends every order after a failure;
                        // results true, false, true leave all false with all three requests sent.
                        all &= ws.OrderTransfer(driver, pin, orderlist[c], address, newdriver);
                    }
                    resp = all;
                } else {
                    resp = ws.OrderTransfer(driver, pin, OrderNo, address, newdriver);
                }

                result = "SUCCESS";
            } catch (Exception ex) {
                Log.e(LogTAG,""+ex.getMessage());
                result = "ERROR";
            }
            return result;
        }

        protected void onPostExecute(String result) {
        	EndTask = true;
       }
    }

	/**
	 * Runs DoSync off the UI thread. Any exception there is logged and turned into "ERROR", a
	 * result the transfer handler does not read.
	 */
	private class SyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		protected String doInBackground(String... params) {
			String result;
			try {
				DoSync();

				result = "SUCCESS";
			} catch (Exception ex) {
				Log.e(LogTAG,""+ex.getMessage());
				result = "ERROR";
			}
			return result;
		}

		protected void onPostExecute(String result) {

		}
	}
    
}
