/*
 * Lists the unaccepted orders in a checkable list and lets the driver accept every order or only
 * the ticked ones, passing the device's last known latitude and longitude with each acceptance.
 * onCreate sizes the row columns from the screen width, opens the database through the helper,
 * wires the buttons, then fills the list and the per-status counts. onResume refreshes the list
 * and counts and repeats the GPS and permission checks. The isChecked array is shared state:
 * initializeList rebuilds it to the cursor's row count, the row adapter writes it from checkbox
 * changes, and the accept-selected handler reads it by row position.
 */
package com.jaldedor.rcomobile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import java.util.ArrayList;

public class rcoMobileUnnAcceptedOrdersList extends ListActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String LogTAG = "rcoMobile";
	/**
	 * Request code used when the app details settings screen is opened after the first permission
	 * result.
	 */
	private static final int REQUEST_APP_SETTINGS = 168;
	
	/**
	 * Reassigned from the helper before each database use and closed in onDestroy.
	 */
	private SQLiteDatabase db;
	private rcoMobileDBHelper mOpenHelper;

	/**
	 * The current list adapter; its cursor is also where the accept-selected handler reads order
	 * numbers by row position, so it must match isChecked.
	 */
	SimpleCursorAdapter notes;
	Button btnUnAcceptedCount_h; 
    Button btnAcceptedCount_h;
    Button btnPickedUpCount_h;
    Button btnAcceptAll;
    Button btnReturn;
    Button btnAcceptSelected;
    
    /**
     * One flag per cursor row, indexed by list position; its length is the row count of the cursor
     * from the last initializeList call.
     */
    boolean[] isChecked;
    ListView unaccepted_list;
    
    TextView headerTitle;
    private LocationManager locationManager;
    private String provider;
    
    /**
     * Of these codes, only MY_PERMISSION_CALL_PHONE is passed to requestPermissions, and it
     * carries the whole combined request.
     */
    int MY_PERMISSION_CALL_PHONE = 1;
    int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
    int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
    int MY_PERMISSION_CAMERA = 5;
    /**
     * Set by the first permission result, so the app settings screen opens at most once per
     * instance of this activity.
     */
    boolean check_permission = false;
    // What the checks find missing goes out in one request; a second request while one is pending is refused.
    ArrayList<String> missingPermissions = new ArrayList<String>();
    boolean askingPermissions = false;
    private ProgressDialog pd; 
    
    TextView txtPkgs;
    
    /**
     * A zero width marks a failed measurement; the adapter then leaves column widths to the row
     * layout.
     */
    private int widthpx = 0;
    private int heightpx = 0;
    
    private int orderid_w;
    private int servicetype_w;
    private int pickupco_w;
    private int street_w;
    private int piece_w;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
		// Window features must be requested before setContentView; the custom title layout can
		// only be set after the content is in place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_ccmobileunacceptedorderslist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		// One dialog shared by both accept handlers; each use replaces its title, message and OK
		// button.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		Context context = this.getApplicationContext();
		
		// Also run from onResume; the askingPermissions flag keeps the two calls from stacking
		// requests.
		checkPermissions();
		
		Display display = getWindowManager().getDefaultDisplay(); 
		
		try {
            
            widthpx = display.getWidth();
            heightpx = display.getHeight();
        
            // Column widths are shares of the screen width left after a 20% margin
            int extra_w = (int)(widthpx * 0.2);
            
            // Example for widthpx 1080: extra_w is 216, leaving 864, so order 259, service 172,
            // pickup 345, street 691 and piece 172 pixels, each cast down.
            orderid_w = (int)((widthpx - (extra_w)) * 0.3);
            servicetype_w = (int)((widthpx - (extra_w)) * 0.2);
            pickupco_w = (int)((widthpx - (extra_w)) * 0.4);
            street_w = (int)((widthpx - (extra_w)) * 0.8);
            piece_w = (int)((widthpx - (extra_w)) * 0.2);
        
        } catch(Exception ex) {
            
            // On any failure every width goes to zero, so the adapter's widthpx > 0 test skips
            // setWidth.
            Log.e(LogTAG, "" + ex.getMessage());
        
            widthpx = 0;
            heightpx = 0;
        
            orderid_w = 0;
            servicetype_w = 0;
            pickupco_w = 0;
            street_w = 0;
            piece_w = 0;
        
        }
		
		mOpenHelper = new rcoMobileDBHelper(context);
		db = mOpenHelper.getWritableDatabase();
	
		headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText("UnAccepted");
		
		btnUnAcceptedCount_h = (Button) findViewById(R.id.btnUnAcceptedCount_h);
		btnAcceptedCount_h   = (Button) findViewById(R.id.btnAcceptedCount_h);
		btnPickedUpCount_h   = (Button) findViewById(R.id.btnPickedUpCount_h);
		
		Drawable img = getResources().getDrawable( R.drawable.ic_box_unaccepted_grey );
		btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null );
		
		// The unaccepted button marks the current screen, so it is greyed out and its click
		// handler does nothing.
		btnUnAcceptedCount_h.setEnabled(false);
		btnUnAcceptedCount_h.setClickable(false);
		
		img = getResources().getDrawable( R.drawable.ic_box_accepted );
		btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null );
		
		img = getResources().getDrawable( R.drawable.ic_box_pickedup );
		btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null );
		
		btnAcceptAll = (Button) findViewById(R.id.btnAcceptAll_uo);
		btnReturn = (Button) findViewById(R.id.btnReturn);
		btnAcceptSelected = (Button) findViewById(R.id.btnAcceptSelected);
		
		btnUnAcceptedCount_h.setText("0");
		btnAcceptedCount_h.setText("0");
		btnPickedUpCount_h.setText("0");
		
		// Counts and list are loaded here and again by onResume, which runs right after onCreate.
		initCounts();
		initializeEvents();        
        initializeList();
        
        btnAcceptAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Location is read once per press, so every order accepted in the loop gets the
				// same coordinates.
				float[] loc = GetGeoLocation();
				int response;
				int i = 0;
				String OrderID;
				
				db = mOpenHelper.getWritableDatabase();
				// The message counts the sum of the helper's return values, not the rows walked;
				// with an empty cursor the loop does not run and the dialog reports 0.
				Cursor c = mOpenHelper.cursorSelectOrders(db, 1, 1, 1);
				startManagingCursor(c);
				c.moveToFirst();
				
				while (!c.isAfterLast()) {
					OrderID = c.getString(c.getColumnIndex("OrderNo"));
					db = mOpenHelper.getWritableDatabase();
					response = mOpenHelper.AcceptPendingOrderSingle(db, OrderID, loc);
					i += response;
					c.moveToNext();
				}	
				// The cursor stops being managed before it is closed, so the activity does not try
				// to requery or close it again later.
				stopManagingCursor(c);
				c.close();
				
				String message = String.valueOf(i) + " Orders Accepted";
				ad.setTitle("Results");
				ad.setMessage(message);
				ad.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ad.dismiss();
						// The list closes once the driver has read the result.
						finish();
					}
				});
				ad.show();
				
			}
		});
        
        btnUnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		btnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
			public void  onClick(View v) {
				// The other lists open through implicit action strings, and this screen finishes
				// so going back does not return to it.
				Intent i = new Intent("com.jaldedor.rcoMobileAcceptedOrders");
				startActivity(i);
				finish();
			}
		});		
		
		btnPickedUpCount_h.setOnClickListener(new View.OnClickListener() {
			public void  onClick(View v) {
				Intent i = new Intent("com.jaldedor.rcoMobilePickedUpOrders");
				startActivity(i);
				finish();
			}
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void  onClick(View v) {
				finish();
			}
		});
		
		btnAcceptSelected.setOnClickListener(new View.OnClickListener() {
			public void  onClick(View v) {
				float[] loc = GetGeoLocation();
				int response;
				String OrderID;
				int count = 0;
				int accepted = 0;
				String message;
				
				Cursor c = notes.getCursor();
				// Screen orientation stays fixed while the orders are processed and is released
				// after the progress dialog is dismissed.
				pd = ProgressDialog.show(rcoMobileUnnAcceptedOrdersList.this, "", "Processing. Please wait...", true);
				mLockScreenRotation();
				
				// Positions in isChecked match cursor positions because initializeList builds both
				// from one cursor; with rows 0 and 2 ticked, the cursor moves to positions 0 and 2
				// only.
				for(int i = 0; i < isChecked.length; i++){
					
					if(isChecked[i]){
						c.moveToPosition(i);
						OrderID = c.getString(c.getColumnIndex("OrderNo"));
						db = mOpenHelper.getWritableDatabase();
						response = mOpenHelper.AcceptPendingOrderSingle(db, OrderID, loc);
						accepted += response;
						count += 1;
					}
					
				}
				
				pd.dismiss();
				mUnLockScreenRotation();
				
				// count is the number of ticked rows and accepted is the helper's total. With
				// nothing ticked, only the prompt shows. With rows ticked but a total of 0, no
				// dialog appears.
				if(count < 1){
					message = String.valueOf("Need to select at least 1 order.");
					ad.setTitle("Results");
					ad.setMessage(message);
					ad.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ad.dismiss();
						}
					});
					ad.show();
				}
				
				if(accepted > 0){
					message = String.valueOf(accepted) + " Orders Accepted";
					ad.setTitle("Results");
					ad.setMessage(message);
					ad.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ad.dismiss();
						}
					});
					ad.show();
				}
				
				// Rebuilding the list creates a new all-false isChecked, so every tick is cleared
				// after a batch.
				initializeList();
				initCounts();
			    
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handle closed here is the last one taken from the helper.
		db.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initializeList();
		initCounts();
		gpstracker();
		checkPermissions();
	}
	
	/**
	 * Counts fall back to "0" so a status with no row in the counts cursor shows zero. Statuses
	 * "1", "2" and "4" go to the three buttons and any other status is ignored. Rows (5, "1") and
	 * (3, "2") give 5, 3 and 0.
	 */
	public void initCounts(){
		
		btnUnAcceptedCount_h.setText("0");
		btnAcceptedCount_h.setText("0");
		btnPickedUpCount_h.setText("0");
		
		db = mOpenHelper.getWritableDatabase();
    	Cursor cnt = mOpenHelper.GetOrderCounts(db);
    	startManagingCursor(cnt);
    	
    	String[] ss = {"Count", "OrderStatus"};
    	cnt.moveToFirst();
    	
    	while (!cnt.isAfterLast()) {
    		if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1")){
    			btnUnAcceptedCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
    		}
    		else if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("2")){
    			btnAcceptedCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
    		}
    		else if(cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("4")){
    			btnPickedUpCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
    		}
    		cnt.moveToNext();
    	}
    	
    	stopManagingCursor(cnt);
    	cnt.close();
		
	}
	
	/**
	 * Builds a fresh cursor and a matching all-false isChecked, then swaps in a new adapter.
	 * Column names in from must exist in the cursor.
	 */
	public void initializeList() {
               
		String[] from = { "OrderNo", "Service", "PickupCompanyName", "PickupStreet", "PackageCount", "selected" };
		int[] to = { R.id.OrderNo, R.id.ServiceType, R.id.PickupCo, R.id.Street, R.id.PackageCount, R.id.chkSelected };
		
		db = mOpenHelper.getWritableDatabase();

		Cursor c = mOpenHelper.cursorSelectOrdersMulti(db, 1);
		// isChecked is sized to the row count, so a later getView position never runs past it
		// while this adapter is in use.
		isChecked = new boolean[c.getCount()];
		for(int i = 0; i < isChecked.length; i++){
			isChecked[i] = false;
		}
		
		// The cursor of the adapter being replaced is closed with it.
		if (notes != null) {
			notes.getCursor().close();
		}
		notes = new OrderAdapter (this, R.layout.activity_ccmobileorderrow, c, from, to);
		setListAdapter(notes);
		
	}
	
	public void initializeEvents() {
		unaccepted_list = getListView();
		unaccepted_list.setItemsCanFocus(false);
		// Multiple choice is set on the list, but ticks are read from isChecked, not from the
		// list's checked positions.
		unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		unaccepted_list.setOnItemClickListener(this);
		// Returning true consumes the long press, so no click or detail screen follows it.
		unaccepted_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				Log.i(LogTAG, "Long Click - pos " + pos);
				
				return true;
			}
		});
		
	}
	
	/**
	 * The detail screen gets the row id as the "OrderNo" extra and a Type of 1; onItemClick builds
	 * the same intent.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
		String OrderID = String.valueOf(id);
		i.putExtra("OrderNo", OrderID);
		i.putExtra("Type", 1);
		startActivity(i);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
		String OrderID = String.valueOf(id);
		i.putExtra("OrderNo", OrderID);
		i.putExtra("Type", 1);
		startActivity(i);
	}
	
	public class OrderAdapter extends SimpleCursorAdapter {
		
		ListActivity context;
		Cursor c;
		
		public OrderAdapter(ListActivity context, int rowContact, Cursor cursor, String[] from, int[] to) {
			super(context, rowContact, cursor, from, to);
			this.context = context;
			this.c = cursor;
		}
		
		/**
		 * A new row is inflated on every call and convertView is never reused. The checkbox state
		 * is restored from isChecked before its listener is attached, so restoring it does not
		 * write back into the array.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder mViewHolder = new ViewHolder();
			
		    View view = context.getLayoutInflater().inflate(R.layout.activity_ccmobileorderrow, parent, false);
		    mViewHolder.cb = (CheckBox) view.findViewById(R.id.chkSelected);				    
		    mViewHolder.OrderNo = (TextView) view.findViewById(R.id.OrderNo);
		    mViewHolder.ServiceType = (TextView) view.findViewById(R.id.ServiceType);
		    mViewHolder.PickupCo = (TextView) view.findViewById(R.id.PickupCo);
		    mViewHolder.Street = (TextView) view.findViewById(R.id.Street);
		    mViewHolder.PackageCount = (TextView) view.findViewById(R.id.PackageCount);
		    
		    view.setTag(mViewHolder);
		    
		    if( isChecked[position] ) {
	            mViewHolder.cb.setChecked(true);
	        }
	        else {
	            mViewHolder.cb.setChecked(false);
	        }
			
			// The listener captures this row's final position, so a tick or untick updates only
			// that slot of isChecked.
			mViewHolder.cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
					if (buttonView.isChecked())
						isChecked[position] = true;
					else
						isChecked[position] = false;
				}
			});
			
		    // Moves the adapter's own cursor to the row so the text fields read this order's
		    // columns.
		    c.moveToPosition(position);
		    
		    mViewHolder.OrderNo.setText(c.getString(c.getColumnIndex("OrderNo")));
		    mViewHolder.ServiceType.setText(c.getString(c.getColumnIndex("Service")));
		    mViewHolder.PickupCo.setText(c.getString(c.getColumnIndex("PickupCompanyName")));
		    mViewHolder.Street.setText(c.getString(c.getColumnIndex("PickupStreet")));
		    mViewHolder.PackageCount.setText(c.getString(c.getColumnIndex("PackageCount")));
		    
		    // Column widths are applied only when the screen measurement in onCreate succeeded.
		    if(widthpx > 0){
                
                mViewHolder.OrderNo.setWidth(orderid_w);
                mViewHolder.ServiceType.setWidth(servicetype_w);
                mViewHolder.PickupCo.setWidth(pickupco_w);
                mViewHolder.Street.setWidth(street_w);
                mViewHolder.PackageCount.setWidth(piece_w);
            
            }
		    
		    return view;
	        
	    }
		
	    public class ViewHolder {
	    	CheckBox cb;
	    	TextView OrderNo;
	        TextView ScheduledOrderNo;
	        TextView PickupCo;
	        TextView Street;
	        TextView ServiceType;
	        TextView PackageCount;
	    }
	    	    
	}
	
	/**
	 * Picks the best provider for empty criteria, with disabled providers allowed, and reads its
	 * last known fix without asking for a new one. It returns {latitude, longitude} as floats, or
	 * {0, 0} when there is no fix, the permission is refused or any other exception occurs, so
	 * callers cannot tell these cases apart from a real reading of 0, 0.
	 */
	public float[] GetGeoLocation() {
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			float Latitude = 0;
			float Longitude = 0;
			if (location != null) {
				Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
				Latitude = (float) (location.getLatitude());
				Longitude = (float) (location.getLongitude());
			} else {
				Log.i(LogTAG, "Location Not Found");
				System.out.println("Location Not found.");
			}
			float[] loc = { Latitude, Longitude };
			return loc;
		} catch (SecurityException e) {
			float[] loc = { 0, 0 };
			return loc;
		} catch (Exception e) {
			float[] loc = { 0, 0 };
			return loc;
		}
	}
	
	/**
	 * Pins the orientation the screen has now; any orientation other than portrait or landscape
	 * leaves the request unchanged.
	 */
	private void mLockScreenRotation(){
		
		Log.i(LogTAG, "Locking Screen Rotation");
		final int rotation = getResources().getConfiguration().orientation;
		switch (rotation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			break;
		}

	}
	
	private void mUnLockScreenRotation(){
		Log.i(LogTAG, "Unlocking Screen Rotation");
		// Lets the system choose the orientation again after the lock.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
		
	/**
	 * When the GPS provider is off, a dialog that can't be cancelled sends the user to location
	 * settings and finishes this activity. Exceptions are only logged.
	 */
	private void gpstracker() {
		try {
			boolean GpsStatus = CheckGpsStatus();
			if (GpsStatus == false) {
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
		} catch (Exception ex) {
			Log.i(LogTAG, "Exception on checking GPS On start. Error Message: " + ex.toString());
		}
	}
	
	/**
	 * Only the GPS provider is checked, so network location alone counts as disabled.
	 */
	public boolean CheckGpsStatus() {
		Log.i(LogTAG, "Checking whether the GPS is enabled or not.");
		boolean GpsStatus = false;
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			GpsStatus = true;
		}
		Log.i(LogTAG, "GPS Enabled: " + GpsStatus);
		return GpsStatus;
	}
		
	/**
	 * The list is cleared first so each call requests only what is still missing, all in one
	 * request; nothing is requested while an earlier request is pending.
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
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE));
	        // READ_PHONE_STATE is added to the request that checkPermissions sends under the
	        // request code named MY_PERMISSION_CALL_PHONE.
	        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
	            System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
	            missingPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
	        }
	    }
	}

	public void checkPermissionsStorage() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            missingPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        }
	    }
	}

	/**
	 * Coarse location is checked only when fine location is already granted, so at most one of the
	 * two is added.
	 */
	public void checkPermissionsLocation() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            missingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
	        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            missingPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
	        }
	    }
	}

	public void checkPermissionsCamera() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	            missingPermissions.add(android.Manifest.permission.CAMERA);
	        }
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	    System.out.println("reqestcodevalue: " + requestCode);
	    askingPermissions = false;

	    if (!check_permission) {
	        check_permission = true;
	        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
	        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
	        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
	    }
	}
	
}
