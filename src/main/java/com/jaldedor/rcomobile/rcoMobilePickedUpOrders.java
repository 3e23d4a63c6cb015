/*
 * Shows the orders the database helper returns for status 4, the status counted on the picked-up
 * header button, and lets the user tick rows to deliver or transfer them. onCreate reads the scan
 * settings and screen width, wires the buttons, then runs initCounts and initializeList. onResume
 * repeats that refresh and adds GPS and permission checks. The isChecked array has one flag per
 * cursor row: checkbox listeners in OrderAdapter.getView write it, and the deliver and transfer
 * handlers read it to collect OrderNo values. Delivery opens the package list screen when scanning
 * is on; otherwise it opens signature capture with the last known location.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Row taps go to this activity's own onItemClick. Permission answers come back through
 * onRequestPermissionsResult.
 */
public class rcoMobilePickedUpOrders extends ListActivity implements OnItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Kept for the life of the activity. db is fetched again from it in initCounts and
	 * initializeList, and closed in onDestroy.
	 */
	private rcoMobileDBHelper mOpenHelper;
    private SQLiteDatabase db;
    /**
     * The current list adapter. The deliver and transfer handlers read its cursor by position, and
     * initializeList closes that cursor before it installs a new adapter.
     */
    SimpleCursorAdapter notes;
    ListView unaccepted_list;    
    Button btnReturn, btnDeliver, btnSelectAll, btnTransfer;
    Button btnUnAcceptedCount_h, btnAcceptedCount_h, btnPickedUpCount_h, btnSettings;
    TextView headerTitle, txtPackageCount;
    /**
     * False means the next Select All press ticks every row; true means it clears them. It is
     * flipped after each press.
     */
    boolean isCheckedChanged;
    /**
     * Indexed by list position, so it must stay the same length as the adapter's cursor.
     * initializeList recreates it, all false, on every refresh, which drops any selection.
     */
    boolean[] isChecked;
    /**
     * A width of 0 marks a failed screen measurement. getView then leaves the column widths at
     * their layout defaults.
     */
    private int widthpx=0, heightpx=0;
    /**
     * Column widths in pixels, each a fraction of the screen width minus a 20% margin. They are
     * worked out once in onCreate.
     */
    private int orderid_w, servicetype_w, pickupcompany_w, deliverycompany_w, pucode_w, delcode_w, street_w, piece_w, sort_w;
    /**
     * Read from the listPref_p preference. With 1 or 4 the SortBy column stays blank; 2 adds the
     * prefix "Ready: " and 3 adds "Del: " before the formatted date.
     */
    private int sort=1;
    private String provider;
    private LocationManager locationManager;
    /**
     * ScanPackages, ScanOnPickup and ScanOnDelivery come from the settings row in the database.
     * disablescanning comes from shared preferences and, when true, sends delivery straight to
     * signature capture.
     */
    private boolean ScanPackages=false, ScanOnPickup=false, ScanOnDelivery=false, disablescanning=false;
	/**
	 * Sum of packages over the listed orders, as returned by the helper for the current list.
	 */
	private int TotalPkgCount=0;
	private ProgressDialog pd;
	private static final String LogTAG="rcoMobile";
	/**
	 * The notification with this id is cancelled as soon as the screen opens.
	 */
	private static final int PU_NOTIFICATION_ID = 4;
	private NotificationManager nm;
	/**
	 * Request code used when the app details settings screen is opened from
	 * onRequestPermissionsResult.
	 */
	private final static int REQUEST_APP_SETTINGS = 168;
	/**
	 * Request codes passed to requestPermissions. The result callback only logs the code it gets
	 * back.
	 */
	int MY_PERMISSION_CALL_PHONE = 1, MY_PERMISSION_WRITE_EXTERNAL_STORAGE  = 2,
			MY_PERMISSION_ACCESS_FINE_LOCATION  = 3,
			MY_PERMISSION_ACCESS_COARSE_LOCATION  = 4, MY_PERMISSION_CAMERA = 5;
	/**
	 * Becomes true after the first permission result. It keeps the settings screen from opening
	 * more than once per activity instance.
	 */
	boolean check_permission = false;

	/**
	 * Request code for the signature screen started by DeliverOrders.
	 */
	public static final int SIGNATURE_ACTIVITY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // A window feature must be requested before setContentView adds content, or Android
        // throws, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        checkPermissions();
        setContentView(R.layout.activity_ccmobilepickeduplist);
        txtPackageCount = (TextView)findViewById(R.id.txtPackageCount);

        // The custom title layout can only be installed after setContentView, once the feature has
        // been requested.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        // CANCEL PU NOTIFICATION
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    nm.cancel(PU_NOTIFICATION_ID);
	          
		// A single dialog is shared by the deliver and transfer handlers. Each use sets its title,
		// message and button again.
		final AlertDialog ad = new AlertDialog.Builder(this).create();

        // OPEN RESOURCE DATABASE //
        Context c = getApplicationContext();
        
        // GET SCREEN RESOLUTION //
        Display mDisplay = getWindowManager().getDefaultDisplay();  
        try {
        	widthpx = mDisplay.getWidth();
        	heightpx = mDisplay.getHeight();
        	// Example: a 1080 px wide screen reserves 216 px, which leaves 864 px. That gives 259
        	// for order id, 172 for service type, 345 for sort, 518 for each company and street
        	// column, and 259 for each code and piece column.
        	int par2 = (int)(widthpx * 0.2);
        	
        	// DEFINE WIDTH FOR EACH FIELD
        	orderid_w = (int)((widthpx-par2) * 0.3);
            servicetype_w = (int)((widthpx-par2) * 0.2);
            sort_w = (int)((widthpx-par2) * 0.4);
            
            pickupcompany_w = (int)((widthpx-par2) * 0.6);            
            pucode_w = (int)((widthpx-par2) * 0.3);
            
            deliverycompany_w = (int)((widthpx-par2) * 0.6);
            delcode_w = (int)((widthpx-par2) * 0.3);
            street_w = (int)((widthpx-par2) * 0.6);
            
            piece_w = (int)((widthpx-par2) * 0.3);
            
        } catch (Exception ex) {
        	Log.e(LogTAG, "" +  ex.getMessage());
        	widthpx = 0; heightpx = 0;
        	orderid_w = 0; servicetype_w = 0;        	
        	pickupcompany_w = 0; deliverycompany_w = 0;        	
        	pucode_w = 0;delcode_w = 0;  
        	street_w = 0; piece_w = 0; sort_w = 0;
        }

        mOpenHelper = new rcoMobileDBHelper(c);

        db = mOpenHelper.getWritableDatabase();
           	
    	headerTitle = (TextView)findViewById(R.id.header_title); 
    	headerTitle.setText("Picked Up");

    	// GET PREFERENCES
        SharedPreferences customSharedPreference = getSharedPreferences(
		            "com.jaldedor.rcomobile_preferences", Activity.MODE_PRIVATE);
        // Read only here, so a change made on the settings screen applies when the activity is
        // next created, not on resume.
        disablescanning = customSharedPreference.getBoolean("chkDisableScanning", false);
        
        // Only the first settings row is read. The three scan flags below come from its text
        // columns.
        Cursor cur = mOpenHelper.getSettings(db);
	    startManagingCursor(cur);
	    cur.moveToFirst();
	    
	    // Only "true" or "1", in any letter case, turns a flag on. Any other text leaves it off.
	    String scan = cur.getString(cur.getColumnIndex("ScanPackages"));
	    if (scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1")) {
	    	ScanPackages = true;
	    } else {
	    	ScanPackages = false;
	    }
	    scan = cur.getString(cur.getColumnIndex("ScanOnPickup"));
	    if (scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1")) {
	    	ScanOnPickup = true;
	    } else {
	    	ScanOnPickup = false;
	    }
	    scan = cur.getString(cur.getColumnIndex("ScanOnDelivery"));
	    if (scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1")) {
	    	ScanOnDelivery = true;
	    } else {
	    	ScanOnDelivery = false;
	    }

        isCheckedChanged=false;
        
        // INITIALIZE HEADERS
        btnUnAcceptedCount_h = (Button)findViewById(R.id.btnUnAcceptedCount_h);
        btnAcceptedCount_h = (Button)findViewById(R.id.btnAcceptedCount_h);
        btnPickedUpCount_h = (Button)findViewById(R.id.btnPickedUpCount_h);
        btnSettings = (Button)findViewById(R.id.btnSettings);

        Drawable img = getResources().getDrawable( R.drawable.ic_box_unaccepted );
        btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);        
        btnUnAcceptedCount_h.setEnabled(true);
        btnUnAcceptedCount_h.setClickable(true);
        
        img = getResources().getDrawable( R.drawable.ic_box_accepted );
        btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        btnAcceptedCount_h.setEnabled(true);
        btnAcceptedCount_h.setClickable(true);
        
        img = getResources().getDrawable( R.drawable.ic_box_pickedup_grey );
        btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        // This screen is the picked-up list, so its own header button is greyed out and cannot be
        // pressed.
        btnPickedUpCount_h.setEnabled(false);
        btnPickedUpCount_h.setClickable(false);
        
        // INTIALIZE MENU
        btnReturn = (Button)findViewById(R.id.btnReturn);
        btnDeliver = (Button)findViewById(R.id.btnDeliver);
        btnSelectAll = (Button)findViewById(R.id.btnSelectAll);  
                        
        btnTransfer = (Button)findViewById(R.id.btnTransfer);
        
    	// Placeholders only. initCounts sets the same "0" first and then overwrites it with real
    	// counts.
    	btnUnAcceptedCount_h.setText("0");
    	btnAcceptedCount_h.setText("0");
    	btnPickedUpCount_h.setText("0");
    	
    	// initCounts can call finish when no picked-up orders remain, but onCreate still goes on
    	// to wire the list and buttons.
    	initCounts();
        initializeEvents();
        initializeList();
        
     // DELIVER BUTTON CLICK //
        btnDeliver.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		int count =0;
                String OrderID;
                ArrayList<String> orders = new ArrayList<String>();  
                Cursor c = notes.getCursor();
 			    // Moves the adapter's cursor to each ticked index to read its OrderNo. This
 			    // depends on isChecked and the cursor covering the same rows.
 			    for (int i=0; i<isChecked.length; i++) {
 				    if (isChecked[i]) {
 				    	c.moveToPosition(i);
 				    	OrderID = c.getString(c.getColumnIndex("OrderNo"));
 				    	orders.add(OrderID);
 				    	count=count+1;
 				    }
 			    }    
 			    // With nothing ticked, the shared dialog is shown and nothing else happens.
 			    if (count<1) {
 					String message = "Need to select at least 1 order.";
 					message = "" + message;
 					ad.setTitle("Results");
 					ad.setMessage(message);
 					ad.setButton("OK", new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int id) {
 							ad.dismiss();
 						}
 					});
 					ad.show();
 				} else {
 		    		DeliverOrders(orders);
 				}            	
 				// The refresh runs on both branches. It rebuilds isChecked, so ticks are cleared
 				// even when DeliverOrders has just started another screen.
 				initializeList();
 				initCounts();
        	}
        });
        
        // SELECT ALL BUTTON //
        btnSelectAll.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// For rows that are off screen, getViewByPosition builds a fresh view. Setting its
        		// checkbox fires the listener attached in getView, so isChecked still updates for
        		// every row.
        		for (int i=0; i<unaccepted_list.getCount(); i++) {
        			LinearLayout ll = (LinearLayout) getViewByPosition(i, unaccepted_list);  
 			    	CheckBox cb = (CheckBox)ll.findViewById(R.id.chkSelected);
 				    cb.setChecked(!isCheckedChanged);
         		}
        		// After the loop the flag is flipped and the button label changes to match the
        		// action of the next press.
        		isCheckedChanged = (isCheckedChanged ? false: true);
        		if (isCheckedChanged) {
        			btnSelectAll.setText("Deselect All");
        		} else {
        			btnSelectAll.setText("Select All");
        		}
        		
        	}
        });
        
        // TRANSFER BUTTON //
        btnTransfer.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		int count =0;
                String OrderID;
                ArrayList<String> orders = new ArrayList<String>();
                Cursor c = notes.getCursor();
 			    // Builds the same OrderNo list as the deliver handler, then hands it to
 			    // TransferOrders.
 			    for (int i=0; i<isChecked.length; i++) {
 				    if (isChecked[i]) {
 				    	c.moveToPosition(i);
 				    	OrderID = c.getString(c.getColumnIndex("OrderNo"));
 				    	orders.add(OrderID);
 				    	count=count+1;
 				    }
 			    } 			    
 			    if (count<1) {
 					String message = "Need to select at least 1 order.";
 					message = "" + message;
 					ad.setTitle("Results");
 					ad.setMessage(message);
 					ad.setButton("OK", new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface dialog, int id) {
 							ad.dismiss();
 						}
 					});
 					ad.show();
 				} else {
 					TransferOrders(orders);
 				}
 				initializeList();
 				initCounts();
        	}
        });
        
        // UNACCEPTED ORDERS BUTTON CLICK //
        btnUnAcceptedCount_h.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Header buttons start the other order lists by action string and close this one,
        		// so the screens replace one another instead of stacking.
        		Intent i = new Intent("com.jaldedor.rcoMobileUnacceptedOrders");
                startActivity(i);
                finish();
        	}
        });

        // ACCEPTED ORDERS BUTTON CLICK //
        btnAcceptedCount_h.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent("com.jaldedor.rcoMobileAcceptedOrders");
                startActivity(i);
                finish();
        	}
        });
        
        // PICKEDUP ORDERS BUTTON CLICK //
        btnPickedUpCount_h.setOnClickListener(new OnClickListener() {
        	// Intentionally empty; this button is disabled anyway because the user is already on
        	// this list.
        	public void onClick(View v) {
        	}
        });
        
        // RETURN BUTTON CLICK //
        btnReturn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        // SETTINGS BUTTON CLICK //
        btnSettings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // This screen stays open under the settings screen. On return, onResume re-reads
                // the sort preferences in initializeList.
                Intent i = new Intent("com.jaldedor.rcoUserPrefs");
                startActivity(i);
            }
        });
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The database handle opened by the helper is closed together with the activity.
    	db.close();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Reloads rows and counts each time the screen returns, so changes made by the detail,
    	// transfer or settings screens show up here.
    	initializeList();
    	initCounts();
    	gpstracker();
        checkPermissions();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A toast appears only when ZXing recognises the result as a scan. Any other result,
		// including SIGNATURE_ACTIVITY, gets no handling here.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// handle scan result
			Toast.makeText(this, "Scan Result: " + scanResult.getContents(), Toast.LENGTH_LONG).show();
		}
	}
    
    // TRANSFER ORDERS //
    public void TransferOrders(ArrayList<String> trorders) {
    	// Sends the order numbers as a string array, with "x" in OrderNo, Mode "Multi" and Type 4.
    	// This screen then closes.
    	String[] OrderList = trorders.toArray(new String[trorders.size()]);
    	Intent z = new Intent("com.jaldedor.rcoMobileOrderTransfer");
        z.putExtra("OrderNo", "x");
        z.putExtra("Orders", OrderList);
        z.putExtra("Mode", "Multi");
        z.putExtra("Type", 4);
        startActivity(z);
        finish();
    }

    // DELIVER ORDERS //
    public void DeliverOrders(ArrayList<String> delorders) {
    	String[] OrderList = delorders.toArray(new String[delorders.size()]);
                
        // Both scanning branches open the package list with identical extras. The only difference
        // is which setting enables them, and disablescanning overrides both.
        if (ScanPackages && !disablescanning) {
			// REDIRECT TO PACKAGE LIST SCREEN
	        Intent z = new Intent("com.jaldedor.rcoMobilePackageList");
	        z.putExtra("OrderNo", "x");
	        z.putExtra("OrderType", 4);
	        z.putExtra("Mode", "Multi");
			z.putExtra("Orders", OrderList);
			startActivity(z);
			finish();
			// END //
		} else if (ScanOnDelivery && !disablescanning) {
			Intent z = new Intent("com.jaldedor.rcoMobilePackageList");
	        z.putExtra("OrderNo", "x");
	        z.putExtra("OrderType", 4);
	        z.putExtra("Mode", "Multi");
			z.putExtra("Orders", OrderList);
			startActivity(z);
			finish();
		} else {
			// With no scanning, the last known latitude and longitude go to signature capture;
			// {0,0} means none was found. This screen stays open and waits for the result.
			float[] loc = GetGeoLocation();

			// CALL SIGNATURE ACTIVITY
			Intent z = new Intent(this, CaptureSignatureBatch.class);
			z.putExtra("OrderList", OrderList);
			z.putExtra("loc", loc);
			startActivityForResult(z, SIGNATURE_ACTIVITY);

		}
        // END //
    }
      
    public void initCounts() {
		// Resets every count to "0" so a status missing from the query result still shows zero.
		btnUnAcceptedCount_h.setText("0");
    	btnAcceptedCount_h.setText("0");
    	btnPickedUpCount_h.setText("0");    	
    	db = mOpenHelper.getWritableDatabase();     	
    	// Each row of this cursor holds a status and its count as text. Statuses other than "1",
    	// "2" and "4" are ignored.
    	Cursor cnt = mOpenHelper.GetOrderCounts(db);
        startManagingCursor(cnt);

        final String [] ss = new String[] { "Count", "OrderStatus" };        
        cnt.moveToFirst();        
    	while(!cnt.isAfterLast()){    	
    		if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1")) {
    			btnUnAcceptedCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));    			
    		} else if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("2")) {
    			btnAcceptedCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
    		} else if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("4")) {
    			btnPickedUpCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
    		}
    		cnt.moveToNext();
        }
        // The cursor is released from management before closing it, so the activity will not try
        // to requery a closed cursor later.
        stopManagingCursor(cnt);
        cnt.close();
        
        // An empty or zero count disables that header button, so the user cannot open an empty
        // list.
        if (btnUnAcceptedCount_h.getText().equals("0") | btnUnAcceptedCount_h.getText().equals("")) {
        	btnUnAcceptedCount_h.setEnabled(false);
    	} else {
    		btnUnAcceptedCount_h.setEnabled(true);
    	}
        if (btnAcceptedCount_h.getText().equals("0") | btnAcceptedCount_h.getText().equals("")) {
        	btnAcceptedCount_h.setEnabled(false);
    	} else {
    		btnAcceptedCount_h.setEnabled(true);
    	}
        // When no picked-up orders are left, for example after all were delivered, this screen
        // closes itself.
        if (btnPickedUpCount_h.getText().equals("0") | btnPickedUpCount_h.getText().equals("")) {
        	finish();
    	}
    }
    
    public void initializeList() {
    	final String [] from = new String[] {
        		"OrderNo", "Service", "PickupCompanyName", "PUAddressCode", "DeliveryCompanyName", "DeliveryStreet", "DELAddressCode", "PackageCount" };
    	
    	final int [] to = new int[] { 
                R.id.OrderNo, R.id.ServiceType, R.id.PickupCompany, R.id.PUCode, R.id.DeliveryCompany, R.id.Street, R.id.DELCode, R.id.PackageCount };
    	String OrderID; ArrayList<String> orders = new ArrayList<String>();
    	
    	SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
        // Both preferences are stored as strings and default to "1". A value that is not a number
        // makes parseInt throw.
        sort = Integer.parseInt(appPrefs.getString("listPref_p", "1"));
        int sortdir = Integer.parseInt(appPrefs.getString("listord_p", "1"));

    	// GET OPEN WRITABLE DATABASE //
        db = mOpenHelper.getWritableDatabase();

        // QUERY ALL REC. IN TABLE //
        Cursor c = mOpenHelper.cursorSelectOrders(db, 4, sort, sortdir);

        // CREATE CHECKBOX ARRAY
        isChecked = new boolean[c.getCount()];

        try {
	        // The total is only rewritten when rows exist. With an empty list the label keeps its
	        // old text, but initCounts usually closes the screen in that case.
	        if ((isChecked.length)>0) {
	        	for (int i=0; i<isChecked.length; i++) {
	        		isChecked[i] = false;
	        		c.moveToPosition(i);
	        		OrderID = c.getString(c.getColumnIndex("OrderNo"));
	        		orders.add(OrderID);
	            }
	        	TotalPkgCount = mOpenHelper.GetTotalOrderPackages(db, orders);
	        	txtPackageCount.setText("Total: " + TotalPkgCount + " pcs");
	        }    
        } catch (Exception ex) {
        	Log.e(LogTAG, "" +  ex.getMessage());
        }
        // ORDER ADAPTER
        if (notes != null) {
        	notes.getCursor().close();
        }
        notes = new OrderAdapter(this, R.layout.activity_ccmobileorderrow, c, from, to);
        setListAdapter(notes);
    }
    
    public void initializeEvents() {
    	unaccepted_list = getListView();
    	// Rows cannot take focus, so taps on a row reach onItemClick while the checkbox inside
    	// still handles its own taps.
    	unaccepted_list.setItemsCanFocus(false);
        unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        unaccepted_list.setOnItemClickListener(this);    
        unaccepted_list.setOnItemLongClickListener(new OnItemLongClickListener() {
            // Returning true consumes the long press, so no normal click follows it.
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                Log.i(LogTAG, "Long Click - pos " + pos);
                return true;                
            }
        });
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    	Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
        // The id is the row's _id value from the cursor, sent as text in the OrderNo extra along
        // with Type 4.
        String OrderID = String.valueOf(id);
        i.putExtra("OrderNo", OrderID);
        i.putExtra("Type", 4);
        startActivity(i);
    }
    
    
    public float[] GetGeoLocation() {
    	float Latitude, Longitude;
    	float[] loc;
    	try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			// Empty criteria with enabledOnly set to false can pick a provider that is switched
			// off. In that case getLastKnownLocation may give null and the result is {0,0}.
			provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			Latitude = 0; Longitude = 0;
			if (location != null) {
				Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
				Latitude = (float)(location.getLatitude());
				Longitude = (float)(location.getLongitude());
			} else {
				Log.i(LogTAG, "Location Not Found");
				System.out.println("Location Not found.");
			}
			loc = new float[] {Latitude, Longitude};
    	} catch (SecurityException e) {
    		loc = new float[]{0,0};
    	} catch (Exception ex) {
    		loc = new float[]{0,0};
    	}
    	return loc;
    }

    public View getViewByPosition(int pos, ListView listView) {
        // Example: first visible position 5 with 4 children gives a last visible position of 8.
        // Position 6 returns child 1, and position 12 gets a new detached view from the adapter.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        View returnedView;
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            returnedView = listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            returnedView = listView.getChildAt(childIndex);
        }
        return returnedView;
    }
    
    public class OrderAdapter extends SimpleCursorAdapter {

        /**
         * The same cursor the base adapter shows. getView moves it to each position to read the
         * fields itself.
         */
        Cursor c;
        ListActivity context;
        
        public OrderAdapter(ListActivity context, int rowContact, Cursor c, String[] from, int[] to) {
        	
            super(context,rowContact, c, from, to);
            this.context = context;
            this.c = c;
        }        
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            // A new row is inflated on every call and convertView is ignored. That lets each
            // checkbox get a listener bound to exactly one position.
            ViewHolder mViewHolder = new ViewHolder();
 
            LayoutInflater mInflater = context.getLayoutInflater();
            View mView = mInflater.inflate(R.layout.activity_ccmobileorderrow, parent, false);

            mViewHolder.cb = (CheckBox) mView.findViewById(R.id.chkSelected);
            mViewHolder.OrderNo = (TextView) mView.findViewById(R.id.OrderNo);
            mViewHolder.ServiceType = (TextView) mView.findViewById(R.id.ServiceType);
            mViewHolder.PickupCompany = (TextView) mView.findViewById(R.id.PickupCompany);
            mViewHolder.PUCode = (TextView) mView.findViewById(R.id.PUCode);
            mViewHolder.DeliveryCompany = (TextView) mView.findViewById(R.id.DeliveryCompany);
            mViewHolder.DELCode = (TextView) mView.findViewById(R.id.DELCode);
            mViewHolder.Street = (TextView) mView.findViewById(R.id.Street);
            mViewHolder.SortBy = (TextView) mView.findViewById(R.id.SortBy);
            mViewHolder.PackageCount = (TextView) mView.findViewById(R.id.PackageCount);

            mView.setTag(mViewHolder);
            
            // The checkbox state is set before the listener is attached, so restoring it does not
            // write back into isChecked.
            if (isChecked[position]) {
            	mViewHolder.cb.setChecked(true);
            } else {
            	mViewHolder.cb.setChecked(false);
            }          
            // Captures position, so each toggle updates the flag for this row only.
            mViewHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean ischecked)
                {
                    if (buttonView.isChecked())
                    {
                    	isChecked[position] = true;
                    } else {
                    	isChecked[position] = false;
                    }
                }
            });
            
            c.moveToPosition(position);        

            mViewHolder.OrderNo.setText(c.getString(c.getColumnIndex("OrderNo")));
            mViewHolder.ServiceType.setText(c.getString(c.getColumnIndex("Service")));
            mViewHolder.PickupCompany.setText("PU: " + c.getString(c.getColumnIndex("PickupCompanyName")));
            mViewHolder.PUCode.setText(c.getString(c.getColumnIndex("PUAddressCode")));
            mViewHolder.DeliveryCompany.setText("DEL: " + c.getString(c.getColumnIndex("DeliveryCompanyName")));
            mViewHolder.DELCode.setText(c.getString(c.getColumnIndex("DELAddressCode")));
            mViewHolder.Street.setText(c.getString(c.getColumnIndex("DeliveryStreet")));
            
            // A null or badly formed SortBy value leaves only the prefix. When sort is above 3,
            // neither prefix nor date is shown.
            if (sort==1 || sort==4) {
            	mViewHolder.SortBy.setText("");
            } else {
	            // SortBy must match "yyyy-MM-dd HH:mm:ss", for example "2020-03-07 14:05:00" shows
	            // as "03/07 - 2:05 PM". Any other value shows only the prefix.
	            Date date = ConvertToDate(c.getString(c.getColumnIndex("SortBy")));
	            StringBuilder text = new StringBuilder();
	            if (sort==2) {
	            	text.append("Ready: ");
	            } else if (sort==3) {
	            	text.append("Del: ");
	            }
	            if (date != null) {
	            	text.append(GetShortDate(date));
	            	text.append(" - ");
	            	text.append(GetTimeAsString(date));
	            }
	            mViewHolder.SortBy.setText(text.toString());
            }

            String strPackageCount = c.getString(c.getColumnIndex("PackageCount"));
            mViewHolder.PackageCount.setText(strPackageCount);
            
            // Widths computed in onCreate are applied only when the screen width was measured;
            // otherwise layout defaults stay.
            if (widthpx > 0) {
            	mViewHolder.OrderNo.setWidth(orderid_w);
                mViewHolder.ServiceType.setWidth(servicetype_w);
                mViewHolder.Street.setWidth(street_w);
                mViewHolder.SortBy.setWidth(sort_w);
                
                mViewHolder.PickupCompany.setWidth(pickupcompany_w);                
                mViewHolder.PUCode.setWidth(pucode_w);
                
                mViewHolder.DeliveryCompany.setWidth(deliverycompany_w);                
                mViewHolder.DELCode.setWidth(delcode_w);
                
                mViewHolder.PackageCount.setWidth(piece_w);
              	
            }
            
            // Rows whose ScheduledOrderNo is 0 get a dark blue background. Other rows keep the
            // layout's background.
            int isReturn = c.getInt(c.getColumnIndex("ScheduledOrderNo"));            
            
            if (isReturn==0) {
            	mView.setBackgroundColor(Color.parseColor("#0D4F8B"));                       
            }
            
            return mView;
        }
        
        /**
         * Holds the row's views and is stored as the row tag. getView never reads it back, because
         * it inflates a new row each time.
         */
        public class ViewHolder {
            
	        CheckBox cb;
			
	        TextView OrderNo;
            
			TextView ServiceType;
			
			TextView PickupCompany;
			
			TextView PUCode;
			
			TextView DeliveryCompany;
			
			TextView DELCode;
			
			TextView Street;

			TextView SortBy;
		
			TextView PackageCount;
        }
    }
    
    private void mLockScreenRotation()   {
    	// Stop the screen orientation from changing during an event
    	Log.i(LogTAG, "Locking Screen Rotation");
    	// Fixes the orientation to the current one. Any other configuration value, such as
    	// undefined, leaves the requested orientation as it is.
    	switch (this.getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
    }
    
    private void mUnLockScreenRotation()
    {
    	// Allow the screen to rotate
    	Log.i(LogTAG, "Unlocking Screen Rotation");
    	// UNSPECIFIED hands orientation back to the system and sensor.
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    
    /**
     * Returns null when the text is null or does not match the pattern.
     */
    private Date ConvertToDate(String dateString) {
    	// A new formatter is built on each call. This avoids sharing a SimpleDateFormat, which
    	// keeps internal state while parsing.
    	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date date;
    	try {
    		date = dateFormat.parse(dateString);
    	} catch (ParseException | NullPointerException e) {
    		Log.e(LogTAG, "" +  e.getMessage());
    		date = null;
    	}
    	return date;
    }
    
    private String GetShortDate(Date date) {
    	// Example: 7 March gives "03/07".
    	SimpleDateFormat Datefmt = new SimpleDateFormat("MM/dd");
		StringBuilder sDate = new StringBuilder(Datefmt.format(date));
		return sDate.toString();
    }
    
    private String GetTimeAsString(Date date) {
    	int hours, minutes;
    	String hour, minute;
    	String meridian;
    	
    	// Example: 14:05 gives "2:05 PM", 0:30 gives "12:30 AM" and 12:00 gives "12:00 PM".
    	hours = date.getHours();
    	minutes = date.getMinutes();
    	
    	if (hours>12) {
    		meridian = "PM";
    		hour = String.valueOf(hours-12);
    	} else if (hours==0 | hours==12) {
    		hour = "12";
    		meridian = (hours==0) ? "AM" : "PM";
    	} else {
    		meridian = "AM";
    		hour = String.valueOf(hours);
    	}
    	
    	// Minutes below 10 get a leading zero, so 5 becomes "05".
    	if (minutes<10) {
    		minute= "0" + String.valueOf(minutes);
    	} else {
    		minute= String.valueOf(minutes);
    	}
    	return hour + ":" + minute + " " + meridian;
    }

    private void gpstracker() {
    	try {
    		// When GPS is off, a dialog that cannot be dismissed offers only Settings. That button
    		// opens location settings and closes this screen.
    		if(!CheckGpsStatus()) {
    			final AlertDialog ad = new AlertDialog.Builder(this).create();
    			ad.setCancelable(false);
    			ad.setCanceledOnTouchOutside(false);
    			ad.setTitle("GPS Disabled");
    			ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
    			ad.setButton(AlertDialog.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ad.dismiss();
						Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent1);
						finish();
					}
				});
				ad.show();
    		}
    	} catch(Exception ex) {
    		Log.i(LogTAG, "Exception on checking GPS On start. Error Message: " + ex.toString());
    	}
	}

	public boolean CheckGpsStatus() {
		Log.i(LogTAG, "Checking whether the GPS is enabled or not.");
		boolean GpsStatus = false;
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; network location alone does not count as enabled.
		GpsStatus = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		Log.i(LogTAG, "GPS Enabled: " + GpsStatus);
		return GpsStatus;
	}

	public void checkPermissions() {
		// Each check requests a permission only on Android 6.0 or later and only if it is not yet
		// granted. Several dialogs can therefore be queued in one call.
		checkPermissionsPhone();
		checkPermissionsStorage();
		checkPermissionsLocation();
		checkPermissionsCamera();
	}

	public void checkPermissionsPhone() {
		System.out.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(this,
					Manifest.permission.CALL_PHONE));
			// Checks and requests READ_PHONE_STATE, using the MY_PERMISSION_CALL_PHONE request
			// code.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
						MY_PERMISSION_CALL_PHONE);
			}
		}
	}

	public void checkPermissionsStorage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	public void checkPermissionsLocation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Fine location is asked for first. Coarse location is requested only when fine is
			// already granted and coarse is not.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
			} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
			}
		}
	}

	public void checkPermissionsCamera() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
						MY_PERMISSION_CAMERA);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {

		System.out.println("reqestcodevalue: " + requestCode);

		// Open the app's settings screen once, on the first permission result
		if (!check_permission) {
			check_permission = true;
			Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
			myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
			myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
		}
	}
}
