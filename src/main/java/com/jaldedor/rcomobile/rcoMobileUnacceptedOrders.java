/*
 * Shows a list of orders selected with the first `cursorSelectOrders` argument 1, the same
 * `OrderStatus` value that `initCounts` puts on the unaccepted counter. The driver can accept
 * every such order or only the checked rows, and each accept is passed the device's last known
 * location. `onCreate` computes column widths, opens the database and wires the buttons.
 * `onResume` rebuilds the list and counters and closes the screen once the unaccepted count is
 * zero. The row adapter and the accept-selected handler share the `isChecked` array, indexed by
 * cursor position, and the adapter's cursor. Permission checks gather whatever is missing into one
 * runtime request, and the first answer opens the app's settings page.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * List screen for unaccepted orders, and also the receiver of both item clicks and
 * runtime-permission results.
 */
public class rcoMobileUnacceptedOrders extends ListActivity implements 
		AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Cancelled in `onCreate`, so opening this screen clears the notification posted under this
	 * id.
	 */
	private static final int UA_NOTIFICATION_ID = 2;
	private static final String LogTAG = "rcoMobile";
	
	private LocationManager locationManager;
	private String provider;
	private NotificationManager nm;
	
	TextView headerTitle;
	Button btnUnAcceptedCount_h, btnAcceptedCount_h, btnPickedUpCount_h;
	Button btnSettings, btnAcceptAll, btnReturn, btnAcceptSelected;
	ListView unaccepted_list;
	SimpleCursorAdapter notes;
	private ProgressDialog pd;
	
	/** Create Shared Database access class **/
	private rcoMobileDBHelper mOpenHelper;
	/** Create array to hold multi selections from the list **/
	boolean[] isChecked;
	/* Open Database. */
	private SQLiteDatabase db;

	/**
	 * Request code with which `onRequestPermissionsResult` starts the system app-details settings
	 * screen.
	 */
	private static final int REQUEST_APP_SETTINGS = 168;

	/**
	 * `checkPermissions` sends its combined request under `MY_PERMISSION_CALL_PHONE`, whichever
	 * permissions the request actually holds.
	 */
	int MY_PERMISSION_CALL_PHONE = 1;
	int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
	int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
	int MY_PERMISSION_CAMERA = 5;

	/**
	 * Set on the first permission result, so the settings screen opens at most once per instance
	 * of this activity.
	 */
	boolean check_permission = false;
	// What the checks find missing goes out in one request; a second request while one is pending is refused.
	ArrayList<String> missingPermissions = new ArrayList<String>();
	/**
	 * Set when a request is sent and cleared in `onRequestPermissionsResult`.
	 */
	boolean askingPermissions = false;

	// Columnn Width to be set
	private int widthpx = 0;
	private int heightpx = 0;

	/**
	 * Pixel widths computed once in `onCreate` and applied to each row in `getView` only when
	 * `widthpx` is above zero.
	 */
	private int orderid_w;
	private int servicetype_w;
	private int sort_w;
	private int pickupcompany_w;
	private int pucode_w;
	private int deliverycompany_w;
	private int delcode_w;
	private int street_w;
	private int piece_w;
	/**
	 * Sort preference read in `initializeList`. `getView` uses it to label the `SortBy` column: 1
	 * or 4 leave it blank, 2 gives "Ready:", 3 gives "Del:".
	 */
	private int sort = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize Title Bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_ccmobileunacceptedorderslist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		// get notification manager
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Clears this screen's notification as soon as the list is opened.
		nm.cancel(UA_NOTIFICATION_ID);

		// One dialog is shared by both accept handlers, and each resets title, message and button
		// before showing it.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		
		Context context = getApplicationContext();
		
        // Called again from `onResume`; the `askingPermissions` flag keeps the two calls from
        // sending overlapping requests.
        checkPermissions();
        
     // Setup Column widths based on screen width of the device
       	Display display = getWindowManager().getDefaultDisplay();
       	// Example with a 1080 px display: `extra_w` is 216, leaving 864. Order number gets 259,
       	// service 172, sort 345, the 60% columns 518 and the 30% columns 259. On any exception
       	// every width falls to 0, and `getView` then leaves the layout widths alone.
       	try {
       		int extra_w;
       		widthpx = display.getWidth();
       		heightpx = display.getHeight();
       		
       		// selected - 20%
       		extra_w = (int) (widthpx * 0.20);

       		// OrderNo = 30%
       		orderid_w = (int) ((widthpx - extra_w) * 0.30);
       		// ServiceType = 20%
       		servicetype_w = (int) ((widthpx - extra_w) * 0.20);
       		// SortBy = 40%
       		sort_w = (int) ((widthpx - extra_w) * 0.40);

       		// PickupCompany = 60%
       		pickupcompany_w = (int) ((widthpx - extra_w) * 0.60);
       		// PUCode = 30%
       		pucode_w = (int) ((widthpx - extra_w) * 0.30);

       		// DeliveryCompany = 60%
       		deliverycompany_w = (int) ((widthpx - extra_w) * 0.60);
       		// DELCode = 30%
       		delcode_w = (int) ((widthpx - extra_w) * 0.30);

       		// Street = 60%
       		street_w = (int) ((widthpx - extra_w) * 0.60);
       		// Packages = 30%
       		piece_w = (int) ((widthpx - extra_w) * 0.30);
       		
		} catch (Exception ex) {
			Log.e(LogTAG, ""+ex.getMessage());
			widthpx = 0;
			heightpx = 0;
			orderid_w = 0;
       		servicetype_w = 0;
       		pickupcompany_w = 0;
       		deliverycompany_w = 0;
       		pucode_w = 0;
       		delcode_w = 0;
       		street_w = 0;
       		piece_w=0;
       		sort_w=0;
       	}
       	
        // Construct Database Handler
		mOpenHelper = new rcoMobileDBHelper(context);
		// The handle is kept in a field, fetched again before each use and closed in `onDestroy`.
		db = mOpenHelper.getWritableDatabase();

		// Initialize Title Bar
		headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText("UnAccepted");

		// Header Bar
		btnUnAcceptedCount_h = (Button) findViewById(R.id.btnUnAcceptedCount_h);
		btnAcceptedCount_h = (Button) findViewById(R.id.btnAcceptedCount_h);
		btnPickedUpCount_h = (Button) findViewById(R.id.btnPickedUpCount_h);

		btnSettings = (Button) findViewById(R.id.btnSettings);

		// Set count icons
		Drawable img = getResources().getDrawable(R.drawable.ic_box_unaccepted_grey);
		// This screen is the unaccepted view, so its own counter is greyed and disabled, while the
		// other two counters link to their screens.
		btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		btnUnAcceptedCount_h.setEnabled(false);
		btnUnAcceptedCount_h.setClickable(false);

		img = getResources().getDrawable(R.drawable.ic_box_accepted);
		btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		btnAcceptedCount_h.setEnabled(true);
		btnAcceptedCount_h.setClickable(true);

		img = getResources().getDrawable(R.drawable.ic_box_pickedup);
		btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		btnPickedUpCount_h.setEnabled(true);
		btnPickedUpCount_h.setClickable(true);


		btnAcceptAll = (Button) findViewById(R.id.btnAcceptAll_uo);
		btnReturn = (Button) findViewById(R.id.btnReturn);
		btnAcceptSelected = (Button) findViewById(R.id.btnAcceptSelected);

		// Placeholders until `onResume` runs `initCounts`.
		btnUnAcceptedCount_h.setText("0");
		btnAcceptedCount_h.setText("0");
		btnPickedUpCount_h.setText("0");

		

		// Initialize Events
		initializeEvents();
		Log.i(LogTAG, "done");
		
		// Perform action on click
		btnAcceptAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Location is read once per click and the same pair is passed to every accept.
				float[] loc = GetGeoLocation();

				int i = 0;
				// SELECT ORDERS //
				db = mOpenHelper.getWritableDatabase();
				// Fixed sort arguments are used here because row order does not change which
				// orders get accepted.
				Cursor c = mOpenHelper.cursorSelectOrders(db, 1, 1, 1);
				startManagingCursor(c);
				// get first result
				c.moveToFirst();
				// loop result set
				while (!(c.isAfterLast())) {
					String OrderID = c.getString(c.getColumnIndex("OrderNo"));
					db = mOpenHelper.getWritableDatabase();    	
					// The total adds each return value rather than counting rows. For example,
					// three rows where one call returns 0 report "2 Orders Accepted".
					int resp = mOpenHelper.AcceptPendingOrderSingle(db, OrderID, loc);
					i = i + resp;
					// move to next result item
					c.moveToNext();
				}
				stopManagingCursor(c);
				// Compile Message
				String message = String.valueOf(i) + " Orders Accepted";

				// Notify Driver
				ad.setTitle("Results");
				ad.setMessage(message);
				ad.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// REFRESH DATA
						initializeList();
						initCounts();
						// CLOSE DIALOG
						ad.dismiss();
						// The list closes once the driver has read the result.
						finish();
					}
				});
				ad.show();
			}
		});

		// The button is disabled in `onCreate`, and this listener does nothing.
		btnUnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		btnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Screens are opened by action string, and this one finishes so it is not left
				// under the new screen.
				Intent i = new Intent("com.jaldedor.rcoMobileAcceptedOrders");
				startActivity(i);

				finish();
			}
		});

		btnPickedUpCount_h.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent("com.jaldedor.rcoMobilePickedUpOrders");
				startActivity(i);

				finish();
			}
		});

		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close Activity
				finish();
			}
		});

		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent("com.jaldedor.rcoUserPrefs");
				// Not finished here; on return, `onResume` re-reads the sort preference and
				// rebuilds the list.
				startActivity(i);
			}
		});

		btnAcceptSelected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float[] loc = GetGeoLocation();
				String message = "";
				int count = 0;
				int accepted = 0;

				/* Get Cursor from List */
				Cursor c = notes.getCursor();

				/* Show progress dialog */
				pd = ProgressDialog.show(rcoMobileUnacceptedOrders.this, "",
						"Processing. Please wait...", true);

				/* Block Screen Rotation */
				mLockScreenRotation();

				// `accepted` adds the return values, while `count` counts checked rows whether or
				// not the accept succeeded.
				for (int i = 0; i < isChecked.length; i++){
					// SWITCH STATE OF ORDER IF SELECTED //
					if (isChecked[i] == true){
						/* Move to position in list */
						c.moveToPosition(i);

						/* Update Status of Order */
						String OrderID = c.getString(c.getColumnIndex("OrderNo"));
						db = mOpenHelper.getWritableDatabase();    	
						int resp = mOpenHelper.AcceptPendingOrderSingle(db, OrderID, loc);
						accepted = accepted + resp;
						count = count + 1;
					}
				}

				pd.dismiss();
				mUnLockScreenRotation();

				// NOTIFY USER
				if (count < 1){   
					// Compile Message
					message = String.valueOf("Need to select at least 1 order.");

					// Notify Driver
					ad.setTitle("Results");
					ad.setMessage(message);
					ad.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// REFRESH DATA
							initializeList();
							initCounts();
							// CLOSE DIALOG
							ad.dismiss();
						}
					});
					ad.show();

				}
				// Reports the summed accept results, for example "3 Orders Accepted". The OK
				// button refreshes the list without closing the screen.
				if (accepted > 0) {  
					// Compile Message
					message = String.valueOf(accepted) + " Orders Accepted";

					// Notify Driver
					ad.setTitle("Results");
					ad.setMessage(message);
					ad.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// REFRESH DATA
							initializeList();
							initCounts();
							// CLOSE DIALOG
							ad.dismiss();
						}
					});
					ad.show();

				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database handle that `onCreate` and the list methods kept in `db`.
		db.close();
	}

	@Override
	public void onResume() {
		// The list is rebuilt first so `isChecked` matches the new cursor. `initCounts` follows
		// and may finish the screen, then GPS and permissions are checked.
		super.onResume();

		// INITIALIZE ORDERS LIST //
		initializeList();

		// INITIALAIZE ORDER COUNTS //
		initCounts();
		
		// GPS service check
		gpstracker();

		// check permissions
		checkPermissions();
	}

	/**
	 * Counters reset to "0" first so a status absent from `GetOrderCounts` shows zero. Each result
	 * row maps `OrderStatus` 1, 2 or 4 to the unaccepted, accepted or picked-up counter; other
	 * statuses are ignored. For example, rows (1,5) and (4,2) give 5, 0 and 2.
	 */
	public void initCounts(){

		btnUnAcceptedCount_h.setText("0");
		btnAcceptedCount_h.setText("0");
		btnPickedUpCount_h.setText("0");

		db = mOpenHelper.getWritableDatabase();
		Cursor cnt = mOpenHelper.GetOrderCounts(db);
		startManagingCursor(cnt);

		String[] ss = {"Count", "OrderStatus"}; 
		// get first result
		cnt.moveToFirst();

		// loop result set
		while (!(cnt.isAfterLast())) {
			/* Based on Job Status, set Counts */
			if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1")) {
				btnUnAcceptedCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
			} else if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("2")) {
				btnAcceptedCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
			} else if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("4")) {
				btnPickedUpCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
			} 
			// move to next result item
			cnt.moveToNext();
		}
		stopManagingCursor(cnt);

		// CHECK IF ALL ORDERS HAVE BEEN COMPLETED, JUMP BACK TO LAST SCREEN
		if (btnUnAcceptedCount_h.getText().equals("0") | btnUnAcceptedCount_h.getText().equals("")) {
			finish();
		}

		// BUTTON ACCEPTED CNT 
		if (btnAcceptedCount_h.getText().equals("0") | btnAcceptedCount_h.getText().equals("")) {
			btnAcceptedCount_h.setEnabled(false);
		} else {
			btnAcceptedCount_h.setEnabled(true);
		}
		// BUTTON PICKEDUP CNT  
		if (btnPickedUpCount_h.getText().equals("0") | btnPickedUpCount_h.getText().equals("")) {
			btnPickedUpCount_h.setEnabled(false);
		} else {
			btnPickedUpCount_h.setEnabled(true);
		}
	}

	public void initializeList(){
		// Passed to the adapter base class, but `OrderAdapter.getView` fills every row field
		// itself from the cursor.
		String[] from = new String[] {
				"OrderNo",
				"Service",
				"PickupCompanyName",
				"PUAddressCode",
				"DeliveryCompanyName",
				"PickupStreet",
				"DELAddressCode",
				"PackageCount"};
		int[] to = new int[] {
				R.id.OrderNo,
				R.id.ServiceType,
				R.id.PickupCompany,
				R.id.PUCode,
				R.id.DeliveryCompany,
				R.id.Street,
				R.id.DELCode,
				R.id.PackageCount};		

		// Retrieve sort preference from phone settings
		SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", Context.MODE_PRIVATE);
		// Both preferences are stored as strings and parsed to ints, with "1" as the default when
		// unset.
		sort = Integer.parseInt(appPrefs.getString("listPref_u", "1"));
		int sortdir = Integer.parseInt(appPrefs.getString("listord_u", "1"));

		// SELECT ORDERS //      
		db = mOpenHelper.getWritableDatabase();
		// The first argument matches the unaccepted status used by `initCounts`; `sort` and
		// `sortdir` come from the preferences above.
		Cursor c = mOpenHelper.cursorSelectOrders(db, 1, sort, sortdir);

		// SET ISCHECKED TO FALSE FOR EACH CELL IN ARRAY //
		isChecked = new boolean[c.getCount()];
		for(int i=0;i<isChecked.length;i++){
			isChecked[i]=false;
		}

		/* now create a simple cursor adapter and set it to display */
		notes = new OrderAdapter(this, R.layout.activity_ccmobileorderrow, c, from, to);
		setListAdapter(notes);
	}

	public void initializeEvents(){      
		unaccepted_list = getListView();
		unaccepted_list.setItemsCanFocus(false);
		// Checked state is tracked in `isChecked` through each row's checkbox, not read from the
		// list's own choice state.
		unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		unaccepted_list.setOnItemClickListener(this);
		// Returning true consumes the long press, so it does not also count as an item click.
		unaccepted_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) { 
				Log.i(LogTAG, "Long Click - pos "+pos);
				return true; 
			}
		}); 
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// use id to identify which have been pressed
		Intent i= new Intent("com.jaldedor.rcoMobileOrderDetail");
		String OrderID = String.valueOf(id);
		i.putExtra("OrderNo",  OrderID);
		i.putExtra("Type",  1); 
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i= new Intent("com.jaldedor.rcoMobileOrderDetail");
		String OrderID = String.valueOf(id);
		i.putExtra("OrderNo",  OrderID);
		i.putExtra("Type",  1); 
		startActivity(i);
	}

	/**
	 * Returns {latitude, longitude} as floats from the best provider's last known fix. The result
	 * is {0, 0} when no fix exists or any exception is thrown, including a `SecurityException`
	 * when location permission is missing.
	 */
	public float[] GetGeoLocation() {
		float Latitude = 0, Longitude = 0;
		float[] loc;

		try {
			// LOCATION (GeoLocation Information Request)  
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Get the location manager
			Criteria criteria = new Criteria();
			provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			// Initialize the location fields
			if (location != null) {   
				Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
				Latitude = (float) (location.getLatitude());
				Longitude = (float) (location.getLongitude());
			} else {
				Log.i(LogTAG, "Location Not Found");
				System.out.println("Location Not found.");
			}
			loc = new float[]{Latitude, Longitude};
		} catch (SecurityException se) {
			loc = new float[]{0.0F, 0.0F};
		} catch (Exception ex) {
			loc = new float[]{0.0F, 0.0F}; 
		}
		return loc;
	}

	/**
	 * Maps the current configuration orientation to a fixed requested orientation; any other
	 * orientation value leaves the request unchanged.
	 */
	private void mLockScreenRotation() {
		// Stop the screen orientation changing during an event
		Log.i(LogTAG, "Locking Screen Rotation");
		switch (this.getResources().getConfiguration().orientation) { 
		case Configuration.ORIENTATION_PORTRAIT:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	/**
	 * `SCREEN_ORIENTATION_UNSPECIFIED` hands orientation back to the system after the accept loop.
	 */
	private void mUnLockScreenRotation() {
		//Unlocks Orientation
		Log.i(LogTAG, "Unlocking Screen Rotation");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// Converts String to Date
	private Date ConvertToDate(String dateString) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			date = dateFormat.parse(dateString);
		} catch (ParseException pex) {
			Log.e(LogTAG, ""+pex.getMessage());
			date = null;
		} 
		return date;
	}

	// Gets Short Date String from a date
	private String GetShortDate(Date date) {     
		// SHORT DATE-STRING //
		SimpleDateFormat Datefmt = new SimpleDateFormat("MM/dd");
		StringBuilder sDate = new StringBuilder(Datefmt.format(date));
		return sDate.toString();
	}

	// Returns the time as a string of a supplied date
	private String GetTimeAsString(Date date) {
		String hour, minute, meridian;

		// Retrieve the hour and minutes from the date
		int hours = date.getHours();
		int minutes = date.getMinutes();

		// Determine if the hour is 12 or later
		if (hours > 12) {                // Afternoon/Evening
			meridian = "PM";
			hour = String.valueOf(hours - 12);
		} else if ((hours == 0) | (hours == 12)) {  // 0 returns as 12 AM, 12 as 12 PM
			hour = "12";
			meridian = (hours == 0) ? "AM" : "PM";
		} else {        // Morning
			meridian = "AM";
			hour = String.valueOf(hours);
		}

		// Add '0' to minutes if its less than 10
		if (minutes < 10) {
			minute = "0" + String.valueOf(minutes);
		} else {
			minute = String.valueOf(minutes);
		}

		return hour + ":" + minute + " " + meridian;
	}

	/**
	 * When GPS is off, shows a dialog that cannot be dismissed by Back or by touching outside. Its
	 * only button opens location settings and finishes this screen.
	 */
	private void gpstracker() {
		try {

			//Check Access to GPS
			if (!CheckGpsStatus()){
				//GPS NOT TURNED ON

				final AlertDialog ad = new AlertDialog.Builder(this).create();
				ad.setCancelable(false); // This blocks the 'BACK' button
				ad.setCanceledOnTouchOutside(false);
				ad.setTitle("GPS Disabled");
				ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
				ad.setButton(DialogInterface.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//CLOSE DIALOG
						ad.dismiss();

						//OPEN GPS SETTINGS
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);

						finish();
					}
				});
				ad.show();
			}
		} catch (Exception ex){			
			Log.i(LogTAG, "Exception on checking GPS On start. "+ 
					"Error Message: "+ ex.toString());
		}
	}

	/**
	 * Only the GPS provider counts; network location being on does not satisfy this check.
	 */
	public boolean CheckGpsStatus() {
		Log.i(LogTAG, "Checking whether the GPS is enabled or not.");

		LocationManager locationManager = (LocationManager) this.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		boolean GpsStatus = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		Log.i(LogTAG, "GPS Enabled: " + GpsStatus);

		return GpsStatus;
	}

	/**
	 * Runs from both onCreate and onResume, so any permission still missing is requested again on
	 * each resume, all in one request and not while one is pending.
	 */
	public void checkPermissions() {
		missingPermissions.clear();
		checkPermissionsPhone();
		checkPermissionsStorage();
		checkPermissionsLocation();
		checkPermissionsCamera();
		if (!missingPermissions.isEmpty() && !askingPermissions) {
			askingPermissions = true;
			ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), MY_PERMISSION_CALL_PHONE);
		}

	}
	public void checkPermissionsPhone() {
		System.out.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		// Runtime permissions exist from API 23, so on older versions nothing is added and no
		// request is sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //23 //M
			System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(this,
					Manifest.permission.CALL_PHONE));
			// This checks READ_PHONE_STATE and adds it to the request that checkPermissions sends
			// under request code MY_PERMISSION_CALL_PHONE.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
				missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
			}
		}
	}
	public void checkPermissionsStorage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
	}
	/**
	 * Coarse location is checked only when fine location is granted, so at most one location
	 * permission is added per call.
	 */
	public void checkPermissionsLocation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			} else if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
		}
	}
	public void checkPermissionsCamera() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(Manifest.permission.CAMERA);
			}
		}
	}
	/**
	 * Neither the request code nor the grant results are inspected. The pending flag is cleared,
	 * and the first result opens the app-details settings whether permissions were granted or
	 * denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {
		System.out.println("reqestcodevalue: " + requestCode);
		askingPermissions = false;

		if (!check_permission) {
			check_permission = true;
			Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + getPackageName()));
			myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
			myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
		}

	}


	/**
	 * Row adapter that binds each row by hand from the cursor passed at construction and keeps
	 * each checkbox in step with `isChecked`.
	 */
	public class OrderAdapter extends SimpleCursorAdapter {
		ListActivity context; 		
		Cursor c;

		public OrderAdapter(ListActivity context, int rowContact, Cursor cursor, String[] from, int[] to) {		
			super(context, rowContact, cursor, from, to);
			this.context = context;
			this.c = cursor;
		}


		/**
		 * A new row view is inflated on each call, so every row gets fresh views and a fresh
		 * checkbox listener for its position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View view;
			final ViewHolder mViewHolder = new ViewHolder();      
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.activity_ccmobileorderrow, parent, false);
			// Select Checkbox
			mViewHolder.cb  							= 	(CheckBox) 	view.findViewById(R.id.chkSelected);
			mViewHolder.OrderNo    						= 	(TextView) 	view.findViewById(R.id.OrderNo);
			mViewHolder.ServiceType  	     			= 	(TextView) 	view.findViewById(R.id.ServiceType);
			mViewHolder.PickupCompany      				= 	(TextView) 	view.findViewById(R.id.PickupCompany);
			mViewHolder.PUCode    						= 	(TextView) 	view.findViewById(R.id.PUCode);
			mViewHolder.DeliveryCompany    				= 	(TextView) 	view.findViewById(R.id.DeliveryCompany);
			mViewHolder.DELCode      					= 	(TextView) 	view.findViewById(R.id.DELCode);
			mViewHolder.Street      					= 	(TextView) 	view.findViewById(R.id.Street);
			mViewHolder.SortBy       					= 	(TextView) 	view.findViewById(R.id.SortBy);
			mViewHolder.PackageCount      				= 	(TextView) 	view.findViewById(R.id.PackageCount);
			view.setTag(mViewHolder);

			// The checked state is applied before the listener is attached, so this `setChecked`
			// does not write back into the array.
			if (isChecked[position]){
				mViewHolder.cb.setChecked(true);
			} else {
				mViewHolder.cb.setChecked(false);
			}

			// The listener writes into `isChecked` at the row's position, which the
			// accept-selected handler reads later.
			mViewHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {

					if (buttonView.isChecked()) {
						isChecked[position] = true;
					} else {
						isChecked[position] = false;
					}
				}
			});  


			// The cursor is shared, so it is repositioned on every call before any column is read.
			c.moveToPosition(position);

			mViewHolder.OrderNo.setText(c.getString(c.getColumnIndex("OrderNo")));
			mViewHolder.ServiceType.setText(c.getString(c.getColumnIndex("Service")));
			mViewHolder.PickupCompany.setText("PU: " + c.getString(c.getColumnIndex("PickupCompanyName")) + 
					", " + c.getString(c.getColumnIndex("PickupStreet")));
			mViewHolder.PUCode.setText(c.getString(c.getColumnIndex("PUAddressCode")));
			mViewHolder.DeliveryCompany.setText("DEL: " + c.getString(c.getColumnIndex("DeliveryCompanyName")));
			mViewHolder.DELCode.setText(c.getString(c.getColumnIndex("DELAddressCode")));

			// TIME //
			if (sort == 1 | sort == 4) {
				mViewHolder.SortBy.setText("");
			} else {	 
				Date date = ConvertToDate(c.getString(c.getColumnIndex("SortBy")));
				StringBuilder text = new StringBuilder();
				if (sort == 2) {
					text.append("Ready: ");
				} else if (sort == 3) {
					text.append("Del: ");
				}
				// An order without a readable time shows only the label.
				if (date != null) {
					text.append(GetShortDate(date));
					text.append(" - ");

					text.append(GetTimeAsString(date));
				}
				mViewHolder.SortBy.setText(text.toString());		
			}	
			mViewHolder.PackageCount.setText(c.getString(c.getColumnIndex("PackageCount")));

			// Assign Column Widths
			if (widthpx > 0){
				mViewHolder.OrderNo.setWidth(orderid_w);
				mViewHolder.ServiceType.setWidth(servicetype_w);
				mViewHolder.PickupCompany.setWidth(pickupcompany_w);
				mViewHolder.PUCode.setWidth(pucode_w);
				mViewHolder.DeliveryCompany.setWidth(deliverycompany_w);
				mViewHolder.DELCode.setWidth(delcode_w); 
				mViewHolder.Street.setWidth(street_w); 
				mViewHolder.SortBy.setWidth(sort_w); 
				mViewHolder.PackageCount.setWidth(piece_w);
			}

			// Scheduled Order
			if(c.getInt(c.getColumnIndex("ScheduledOrderNo")) == 0) {
				view.setBackgroundColor(Color.parseColor("#0D4F8B"));
			} 
			return view;
		}

		/**
		 * Holds one row's views, set as the row's tag after they are found.
		 */
		public class ViewHolder {
			TextView 	OrderNo;
			CheckBox 	cb;
			TextView 	ServiceType;
			TextView 	PickupCompany;
			TextView 	PUCode;
			TextView 	DeliveryCompany;
			TextView 	DELCode;
			TextView 	Street;
			TextView 	SortBy; 
			TextView 	PackageCount; 
		}
	}
}
