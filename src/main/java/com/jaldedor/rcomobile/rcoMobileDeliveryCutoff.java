/*
 * Shows a form for recording why a delivery was cut off, for one order or (in MULTI mode) a batch,
 * and forwards the chosen reason to a signature screen. onCreate reads the order data from the
 * launching intent and fills the reason spinner from the database. The spinner listener shows the
 * additional-info field only for reasons that need it, and the Continue handler uses that field's
 * visibility to decide whether text is required. Permissions are checked on create and again on
 * every resume.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class rcoMobileDeliveryCutoff extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	
	private String OrderNo;
	private int OrderType;
	Button btnReturn;
	Button btnContinue;
	TextView txtAdditionalInfoLbl;
	EditText txtAdditionalInfo;
	Spinner spnReason;
	/**
	 * Location values from the launching intent, passed unchanged to the signature screen.
	 */
	float[] loc;
	private String[] orderlist;
	private String[] idexxorderlist;
	
    public static final int SIGNATURE_ACTIVITY = 1;

	private static final String LogTAG = "rcoMobile";
	private rcoMobileDBHelper mOpenHelper;
	private SQLiteDatabase db;
	/**
	 * Holds the orders to forward; in single mode it has exactly one entry, OrderNo.
	 */
	private ArrayList<String> orders = new ArrayList<String>();
	private ArrayList<String> idexxorders = new ArrayList<String>();
	private String Barcode = "";
	private String mode = "";
	
	/**
	 * Request codes passed to requestPermissions; the result handler only logs the code it
	 * receives.
	 */
	int MY_PERMISSION_CALL_PHONE = 1;
	int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
	int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
	int MY_PERMISSION_CAMERA = 5;
	boolean check_permission=false;
	/**
	 * Request code used when opening the app's system settings screen.
	 */
	private final static int REQUEST_APP_SETTINGS = 168;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One dialog is reused for both warnings; each warning sets its title, message and OK
		// button again before showing it.
		final AlertDialog ad = new AlertDialog.Builder(this).create(); 
		Context context = getApplicationContext();
		mOpenHelper = new rcoMobileDBHelper(context);
		db = mOpenHelper.getWritableDatabase();

		checkPermissions();
		
		// The launching intent must carry extras with a "mode" string, or this line throws; any
		// value other than MULTI (ignoring case) is treated as a single order.
		mode = getIntent().getExtras().getString("mode");
		if(mode.toUpperCase().equals("MULTI")){
			// MULTI mode needs both the "OrderList" and "idexxorders" arrays, since their lengths
			// are read without a null check.
			orderlist = getIntent().getExtras().getStringArray("OrderList");
			for (int i = 0; i < orderlist.length; i++)
				orders.add(orderlist[i]);
			
			idexxorderlist = getIntent().getExtras().getStringArray("idexxorders");
			for (int i = 0; i < idexxorderlist.length; i++)
				idexxorders.add(idexxorderlist[i]);
		}else{
			// OrderNo is set only in single mode, so it stays null in MULTI mode.
			OrderNo = getIntent().getExtras().getString("OrderNo");
			orders.add(OrderNo);
		}
		loc          = getIntent().getExtras().getFloatArray("loc");
		
		setContentView(R.layout.activity_ccmobiledeliverycutoff);
		
		btnReturn             = (Button)findViewById(R.id.btnReturn);
		btnContinue           = (Button)findViewById(R.id.btnContinue);
		txtAdditionalInfoLbl  = (TextView)findViewById(R.id.txtAdditionalInfoLbl);
		txtAdditionalInfo     = (EditText)findViewById(R.id.txtAdditionalInfo);
		spnReason             = (Spinner) findViewById(R.id.spnReason);
		
		db = mOpenHelper.getWritableDatabase();
 
		Cursor c = mOpenHelper.GetDeliveryCutoffReasons(db);
		startManagingCursor(c); 
 
		// the desired columns to be bound
		String[] columns = new String[] { "Reason" };
 
		// the XML defined views which the data will be bound to
		int[] to = new int[] { android.R.id.text1 };
 
		// create the adapter using the cursor pointing to the desired data
		SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(
		this,
		android.R.layout.simple_spinner_item, c,
		columns,
		to
		);
		
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The activity stops managing the cursor so its lifecycle no longer deactivates it; the
		// cursor stays open for the adapter, which keeps reading it.
		stopManagingCursor(c);
		spnReason.setAdapter(mAdapter);
		
		spnReason.setOnItemSelectedListener(new OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		    	db = mOpenHelper.getWritableDatabase();
				// With a cursor adapter, the selected item is the adapter's cursor positioned at
				// the selected row.
				Cursor c = (Cursor) spnReason.getSelectedItem();
				startManagingCursor(c); 
				int selected = 0;
				try
				{
					// If this read fails, selected stays 0 and the scan below matches a row only
					// if one has ReasonID 0.
					selected = c.getInt(c.getColumnIndex("ReasonID"));
				}catch(Exception ex){
					
				}
				stopManagingCursor(c);
				
				boolean IsAddiotnalInfoNeeded=false;
				// A fresh cursor is queried so the scan does not move the adapter's cursor. For
				// example, selecting ReasonID 3 whose AdditionalInfoNeeded is 1 shows the field,
				// while 0 hides it.
				Cursor cReasons = mOpenHelper.GetDeliveryCutoffReasons(db);
				startManagingCursor(cReasons);
				cReasons.moveToFirst();
				// the info field is only updated when the selected reason is found
				while (cReasons.isAfterLast() == false) {
					if (cReasons.getInt(cReasons.getColumnIndex("ReasonID")) == selected){
						if (cReasons.getInt(cReasons.getColumnIndex("AdditionalInfoNeeded")) > 0)
							IsAddiotnalInfoNeeded=true;
						
						if (IsAddiotnalInfoNeeded){
							txtAdditionalInfo.setVisibility(View.VISIBLE);
							txtAdditionalInfoLbl.setVisibility(View.VISIBLE);
							txtAdditionalInfo.requestFocus();
						}
						else{
							txtAdditionalInfo.setVisibility(View.INVISIBLE);
							txtAdditionalInfoLbl.setVisibility(View.INVISIBLE);
						}
						
						// The text is cleared when the field is hidden because Continue always
						// sends this text as OtherReason, so text left from an earlier reason
						// would otherwise go out.
						if (IsAddiotnalInfoNeeded == false)
							txtAdditionalInfo.setText("");
						break;
					}
					 cReasons.moveToNext();
				}
				
				stopManagingCursor(cReasons);
				// This cursor belongs to the scan only, so it is closed here, unlike the adapter's
				// cursor.
				cReasons.close();

		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> adapterView) {
		        return;
		    } 
		});
		
		// Goes back to the picked-up orders screen and ends this one; in MULTI mode the OrderNo
		// sent is null.
		btnReturn.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View _view) {
	        	  Intent i = new Intent(rcoMobileDeliveryCutoff.this, rcoMobilePickedUpOrders.class);
	        	  i.putExtra("OrderNo", OrderNo);
	        	  i.putExtra("OrderType", OrderType);
	        	  i.putExtra("Mode", mode);
	              startActivity(i);
	              finish();
	          }
	      });
		
		btnContinue.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View _view) {
	        	  String message = "";
			      // The adapter's row id is the cursor's _id value. With no selection the spinner
			      // returns AdapterView.INVALID_ROW_ID (Long.MIN_VALUE), whose low 32 bits are 0,
			      // so the cast gives 0 and the "Reason should not be empty" warning is shown.
			      int ReasonID = (int) spnReason.getSelectedItemId();
			   
			      if (ReasonID > 0){
				      
				      // Visibility is set by the spinner listener, so a visible field means the
				      // selected reason requires text.
				      if ((txtAdditionalInfo.getVisibility() == View.VISIBLE) && (txtAdditionalInfo.getText().length() == 0))
				      {
				    	  message = "Additional Info should not be empty";
							
				    	  ad.setTitle("Warning"); 
				    	  ad.setMessage(message);
				    	  ad.setButton(DialogInterface.BUTTON_POSITIVE ,"OK", new DialogInterface.OnClickListener() {
			    		      public void onClick(DialogInterface dialog, int id) {
			    		    	  ad.dismiss();
			    		    	  }	    		     
			    		    });
				    	  ad.show();   	  
				      }
				      else
				      {		     
				    	String[] OrderList = orders.toArray(new String[orders.size()]);
				    	String[] IdexxOrderList = idexxorders.toArray(new String[idexxorders.size()]);
				    	Intent i;    
				    	// MULTI sends both order arrays to the batch signature screen; otherwise
				    	// only the single OrderNo goes to CaptureSignature.
				    	if(mode.toUpperCase().equals("MULTI"))
				    	{
				    		i = new Intent(rcoMobileDeliveryCutoff.this, CaptureSignatureBatch.class);
				    		i.putExtra("OrderList", OrderList);
				    		i.putExtra("idexxorders", IdexxOrderList);
				    	}
				    	else
				    	{			    	
				    		i = new Intent(rcoMobileDeliveryCutoff.this, CaptureSignature.class);
				    		i.putExtra("OrderNo", OrderNo);
				    	}
				    	String OtherReason = txtAdditionalInfo.getText().toString();
		        	    i.putExtra("ReasonID", ReasonID);
		        	    i.putExtra("OtherReason", OtherReason);
		        	    i.putExtra("loc", loc);
				        startActivity(i);
		                finish();
				      }
			      }
			      else
			      {
			    	  message = "Reason should not be empty";
			    	  ad.setTitle("Warning"); 
			    	  ad.setMessage(message);
			    	  ad.setButton(DialogInterface.BUTTON_POSITIVE ,"OK", new DialogInterface.OnClickListener() {
		    		      public void onClick(DialogInterface dialog, int id) {
		    		    	  ad.dismiss();
		    		    	  }	    		     
		    		    });
			    	  ad.show();
			      }
	          
	          }
	      });
	}
	
	/**
	 * Each check requests its permission separately. This runs both from onCreate and from
	 * onResume, so the checks repeat each time the screen comes back to the front.
	 */
	public void checkPermissions() {
		checkPermissionsPhone();
		checkPermissionsStorage();
		checkPermissionsLocation();
		checkPermissionsCamera();
	}
	
	public void checkPermissionsPhone()
	{
		System.out.println("Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
		// Runtime permissions exist only from Android M on; on earlier versions nothing is
		// requested.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			System.out.println("checkSelfPermission: "+ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE));
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				System.out.println("PERMISSION_GRANTED: "+PackageManager.PERMISSION_GRANTED);
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSION_CALL_PHONE);
			}
		}
	}
	
	public void checkPermissionsStorage()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {            
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
	        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
	        }
		}
	}
	
	public void checkPermissionsLocation()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {            
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
	        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
	        }else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
	        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
	        }
		}
	}
	
	public void checkPermissionsCamera()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {            
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
	        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_CAMERA);
	        }
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
		System.out.println("reqestcodevalue: "+requestCode);
		// The first permission result of this activity instance opens the app's settings screen,
		// whatever grantResults contain. The flag makes every later result a no-op apart from the
		// log line.
		if(!check_permission){
			check_permission = true;
			Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
			myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
			myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-running the checks here picks up any permission changes the user made in the settings
		// screen, or elsewhere while the activity was paused.
		checkPermissions();
	}
}
