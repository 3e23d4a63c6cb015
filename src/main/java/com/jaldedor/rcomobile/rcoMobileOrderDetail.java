/*
 * Shows one delivery order from the local SQLite database and lets the driver act on it according
 * to its status. onCreate picks a layout from OrderType (1, 2, 4, or any other value), fills the
 * views from the order-details and package-count queries, and wires the buttons. Depending on the
 * status, the buttons accept, reject, pick up or deliver the order, or they hand off to the
 * package list, transfer, barcode scan or signature screens. The no-package reason dialogs write
 * order-status rows and feed selectedReasonId and noPkgAddInfo to the pickup path. The db opened
 * in onCreate serves every query and listener until onDestroy closes it, and onResume checks GPS
 * on each return.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the permission-result callback so CALL_PHONE requests made from the contact taps come
 * back to onRequestPermissionsResult.
 */
public class rcoMobileOrderDetail extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {	
	private SQLiteDatabase db;
	private rcoMobileDBHelper mOpenHelper;
	/**
	 * Key of the order shown. It comes from the "OrderNo" intent extra or the saved state, and is
	 * passed to every helper query and follow-up screen.
	 */
	private String OrderNo;
	/**
	 * Status code that chooses the layout and button behaviour: 1, 2 and 4 have their own layouts.
	 * 0 is replaced by the stored status in onCreate.
	 */
	private int OrderType;
	/**
	 * Package count handed to the signature screen as "Pieces"; it is only set on the delivery
	 * path.
	 */
	private int pieces;
	
	/**
	 * Additional-info text typed in a reason dialog. It is null until a dialog's Done succeeds and
	 * is forwarded to the barcode scan screen as "selectionReason".
	 */
	private String noPkgAddInfo;
	/**
	 * Reason id of the spinner row last selected in a reason dialog. It stays 0 until
	 * onItemSelected reads one, and reads as 0 when that read throws.
	 */
	private int selectedReasonId;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only OrderNo and OrderType are saved, because onCreate rebuilds every other field from
		// the database and preferences.
		super.onSaveInstanceState(savedInstanceState);
		
		Log.i(LogTAG,"OD - Saving Instance State Global Varriables");

		// Save data to Bundle here
		savedInstanceState.putString("OrderNo", OrderNo);
		savedInstanceState.putInt("OrderType", OrderType);

		Log.i(LogTAG,"Global Varriables Saved");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so it only re-applies the same two values that onCreate already
		// read from the bundle.
		super.onRestoreInstanceState(savedInstanceState);

		Log.i(LogTAG,"OD-Restoring Instance State Global Varriables");
		Log.i(LogTAG,"OD-current: " +OrderNo +", " +OrderType);
		// Restore saved variables here
		OrderType = savedInstanceState.getInt("OrderType");
		OrderNo = savedInstanceState.getString("OrderNo");

		Log.i(LogTAG,"OD-Instance State Global Varriables Restored");
		Log.i(LogTAG,"OD-restored: " +OrderNo +", " +OrderType);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressWarnings("unused")
		AlertDialog ad = new AlertDialog.Builder(this).create();
        Context context = getApplicationContext();
        
        // One helper and database are used for the whole activity and closed in onDestroy; later
        // getWritableDatabase calls reassign the same field.
        mOpenHelper = new rcoMobileDBHelper(context);
    	db = mOpenHelper.getWritableDatabase();
    	
    	// A saved bundle wins over the intent. The intent uses the key "Type" while the bundle
    	// uses "OrderType". With no bundle, the launching intent must carry extras, or getExtras()
    	// returns null and this line throws.
    	if (savedInstanceState != null) {
    		OrderType = savedInstanceState.getInt("OrderType");
    		OrderNo = savedInstanceState.getString("OrderNo");
    	} else {
    	    OrderNo = getIntent().getExtras().getString("OrderNo");
    	    OrderType = getIntent().getExtras().getInt("Type");
        }
    	
    	// Device-level switch: when chkDisableScanning is true, every scan branch below is
    	// skipped, whatever the server settings say.
    	SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
    	disablescanning = appPrefs.getBoolean("chkDisableScanning", false);
		  
	    String scan;
		// Only the first settings row is read. Each flag is on for "true" or "1" in any case, so
		// "TRUE" gives true and "yes" gives false.
		Cursor settings = mOpenHelper.getSettings(db);
		startManagingCursor(settings);
		settings.moveToFirst();
		
		scan = settings.getString(settings.getColumnIndex("ScanPackages"));
		if (scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1")) {
			ScanPackages = true;
		} else {
			ScanPackages = false;
		}
		
		// Bundle.getInt gives 0 for a missing key, so an order opened without a type takes its
		// status from the database.
		if (OrderType == 0) {
			OrderType = mOpenHelper.GetOrderStatus(db, OrderNo);
		}
		
		scan = settings.getString(settings.getColumnIndex("ScanOnPickup"));
		if (scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1")) {
			ScanOnPickup = true;
		} else {
			ScanOnPickup = false;
		}
		
		scan = settings.getString(settings.getColumnIndex("ScanOnDelivery"));
		if (scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1")) {
			ScanOnDelivery = true;
		} else {
			ScanOnDelivery = false;
		}
		
		rcoMobileApp app = (rcoMobileApp) getApplicationContext();
		allowTransfer = app.getAllowTransfer();
		allowReject = app.getAllowReject();
		
        // requestWindowFeature has to run before setContentView, or Android rejects the custom
        // title feature.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        // Layout choice: 1 is unaccepted, 2 accepted (the only layout with the not-picked-up
        // reason button), and 4 picked up (the only layout with the picked-up time). Any other
        // value reuses the unaccepted layout.
        if (OrderType==1) {
        	setContentView(R.layout.activity_ccmobileunaccepteddetail);
        	
        	btnAccept = (Button) findViewById(R.id.btnAccept_uo);
    		btnReject = (Button) findViewById(R.id.btnReject_uo);
    		
    		// allowReject is a Boolean; when the app holds null, unboxing it throws
    		// NullPointerException, and that case also disables the reject button.
    		try {
				if (!this.allowReject) {
					btnReject.setEnabled(false);
				}
			} catch (NullPointerException e) {
				btnReject.setEnabled(false);
			}
    		
    		btnGetPUDirections = (Button) findViewById(R.id.btnGetPUDirections);
    		btnGetDELDirections = (Button) findViewById(R.id.btnGetDELDirections);
    		
    		btnBack = (Button) findViewById(R.id.btnBack_uo);
        } else if (OrderType==2) {
        	setContentView(R.layout.activity_ccmobileaccepteddetail);
        	btnAccept = (Button) findViewById(R.id.btnPickUp_ao);
    		btnReject = (Button) findViewById(R.id.btnReject_ao);
    		btnBack = (Button) findViewById(R.id.btnBack_ao);
    		btnGetPUDirections = (Button) findViewById(R.id.btnGetPUDirections);
    		btnGetDELDirections = (Button) findViewById(R.id.btnGetDELDirections);
    		notpickupreason = (Button) findViewById(R.id.notpickupreason);
        }
        else if (OrderType==4) {
        	setContentView(R.layout.activity_ccmobilepickedupdetail);
        	btnAccept = (Button) findViewById(R.id.btnDeliver_pu);
    		btnReject = (Button) findViewById(R.id.btnReject_pu);
    		btnBack = (Button) findViewById(R.id.btnBack_pu);
    		txtPickedupTime = (TextView) findViewById(R.id.txtPickedupTime);
    		btnGetPUDirections = (Button) findViewById(R.id.btnGetPUDirections);
    		btnGetDELDirections = (Button) findViewById(R.id.btnGetDELDirections);
        }
        else {
        	setContentView(R.layout.activity_ccmobileunaccepteddetail);
    		btnAccept = (Button) findViewById(R.id.btnAccept_uo);
    		btnReject = (Button) findViewById(R.id.btnReject_uo);
    		btnBack = (Button) findViewById(R.id.btnBack_uo);
    		btnGetPUDirections = (Button) findViewById(R.id.btnGetPUDirections);
    		btnGetDELDirections = (Button) findViewById(R.id.btnGetDELDirections);
        }
        
        // The title layout is applied after setContentView; header_title, the account text view
        // and the sync icon all live in that title bar.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
        headerTitle = (TextView)findViewById(R.id.header_title);
        headerTitle.setText("#" +OrderNo);
     
        txtAccountNumber = (TextView) findViewById(R.id.txtLastSync_m);
        syncImg = (ImageView) findViewById(R.id.syncImg);
        // The sync indicator from the shared title bar is hidden on this screen.
        syncImg.setVisibility(View.INVISIBLE);
        
        txtOrderNo = (TextView) findViewById(R.id.txtOrderNo);
        txtService = (TextView) findViewById(R.id.txtService);
        txtReadyBy = (TextView) findViewById(R.id.txtReadyBy);
		txtDeliverBy = (TextView) findViewById(R.id.txtDeliverBy);
		btnPieces = (Button) findViewById(R.id.btnPieces);
		txtPickup = (TextView) findViewById(R.id.txtPickup);
		txtPUAddr = (TextView) findViewById(R.id.txtPUAddr);
		txtPUClose = (TextView) findViewById(R.id.txtPUClose);
		txtDeliver = (TextView) findViewById(R.id.txtDeliver);
		txtDelAddr = (TextView) findViewById(R.id.txtDelAddr);
		txtDelClose = (TextView) findViewById(R.id.txtDelClose);
		txtWaybill = (TextView) findViewById(R.id.txtWaybill);
		txtReference = (TextView) findViewById(R.id.txtReference);
		txtDelContact = (TextView) findViewById(R.id.txtDelContact);
		txtPUContact = (TextView) findViewById(R.id.txtPUContact);
		txtDelCity = (TextView) findViewById(R.id.txtDelCity);
		txtPUCity = (TextView) findViewById(R.id.txtPUCity);
		edtInstructions = (EditText) findViewById(R.id.edtInstructions);
		txtPickupCode = (TextView) findViewById(R.id.txtPickupCode);
		txtDeliveryCode = (TextView) findViewById(R.id.txtDeliveryCode);
		
		display = getWindowManager().getDefaultDisplay(); 
        // If reading the display size throws, both sizes stay 0 and the display adjustment below
        // is skipped.
        try {
        	widthpx = display.getWidth();
    		heightpx = display.getHeight();
        } catch (Exception ex) {
        	Log.e(LogTAG,""+ex.getMessage());
        	widthpx = 0;
    		heightpx = 0;
        }
		
		// Both dimensions must be positive; the single & evaluates both comparisons either way.
		if (widthpx>0 & heightpx>0) {
			OptimizeDisplay();
		}
		
		db = mOpenHelper.getWritableDatabase();
		// The order must exist: the first row is read without checking moveToFirst, so an empty
		// cursor makes the getString calls throw.
		Cursor c = mOpenHelper.GetOrderDetails(db, OrderNo);
		startManagingCursor(c);
		c.moveToFirst();
        String AccountNum = c.getString(c.getColumnIndex("AccountNumber"));
        String AccountName = c.getString(c.getColumnIndex("AccountName"));
        // The account line is decorated only when a number exists, e.g. "Account: Name (1042)"; an
        // empty number leaves an empty line.
        if (AccountNum.length()>0) {
        	AccountNum = "Account: "+AccountName +" ("+AccountNum +")";
        }

        String Service = "Service: "+c.getString(c.getColumnIndex("Service"));
        String Order = "Order #: "+c.getString(c.getColumnIndex("OrderNo"));
        // Prefixing "" turns a null company name into the text "null" instead of throwing.
        String PickupCo = ""+c.getString(c.getColumnIndex("PickupCompanyName"));
        String Delco = ""+c.getString(c.getColumnIndex("DeliveryCompanyName"));
        String puContact = "Contact: "+c.getString(c.getColumnIndex("PickupContact"));
        String delContact = "Contact: "+c.getString(c.getColumnIndex("DeliveryContact"));
        // Both numbers are kept in fields for the contact tap handlers. A value containing "N/A"
        // is shown plain and never dialled.
        puContact_no = c.getString(c.getColumnIndex("PickupPhone"));
		  delContact_no = c.getString(c.getColumnIndex("DeliveryPhone"));
        
        // puDate is kept for the ready-time check on pickup. A value that does not parse gives
        // null here and shows as "Ready: ".
        puDate = ConvertToDate(c.getString(c.getColumnIndex("PickupTime")));
        Date deldate = ConvertToDate(c.getString(c.getColumnIndex("DeliveryTime")));
        String Ready = "Ready: "+GetTimeAsString(puDate);
        String Deliver = "Del By: "+GetTimeAsString(deldate);
        String PUClose = "Close: " +c.getString(c.getColumnIndex("PickupClose"));
        String DelClose = "Close: "+c.getString(c.getColumnIndex("DeliveryClose"));
        String Waybill = c.getString(c.getColumnIndex("WaybillNumber"));
        
	    // The image-capture flags and the time window are only loaded for accepted orders, the
	    // only status whose reason dialog uses them. Other statuses keep the field defaults.
	    if (OrderType == 2) {
	    	CaputureImgStatus = c.getString(c.getColumnIndex("CaputureImgStatus"));
            ReqOnZeroPkg = c.getString(c.getColumnIndex("ReqOnZeroPkg"));
		    StartTime = c.getString(c.getColumnIndex("StartTime"));
			EndTime = c.getString(c.getColumnIndex("EndTime"));
	    }
      
	    // If any read in this block throws, the later assignments in it, including the pickup and
	    // delivery codes, are skipped and only the message is logged.
	    try {
	    	LocationBarcode = c.getString(c.getColumnIndex("LocationBarcode"));
	    	Date PickedUpTime=null;
		    if (OrderType==4) {
		    	String strPUTime= c.getString(c.getColumnIndex("PickedupTime"));
		    	// The picked-up time may be SQL null or the literal text "null"; either one falls
		    	// back to the helper's per-order lookup.
		    	if((strPUTime == null || strPUTime.equals("null"))){
		    		strPUTime = mOpenHelper.GetPickedupTimeForOrder(db, OrderNo);
		    	 }
		    	
			    if (strPUTime != null && !strPUTime.equals("null")) {
			    	PickedUpTime=ConvertToDate(strPUTime);
			    }
			    
			    if (PickedUpTime != null) {
			    	txtPickedupTime.setText("Picked Up Time: " +GetTimeAsString(PickedUpTime));
			    }
		    }
	  	
	    	txtPickupCode.setText(c.getString(c.getColumnIndex("PUAddressCode")));
	    	txtDeliveryCode.setText(c.getString(c.getColumnIndex("DELAddressCode")));
	    } catch (Exception ex) {
      	Log.e(LogTAG,""+ex.getMessage());
	    }
        // Waybill and reference get their label only when non-empty, so a blank value leaves its
        // view blank.
        if (Waybill.length()>0) {
        	Waybill = "Waybill: "+Waybill;
        }
        String Ref = c.getString(c.getColumnIndex("Reference"));
        if (Ref.length()>0) {
            Ref = "Reference: "+Ref;
        }
      
        txtAccountNumber.setText(AccountNum);
        txtOrderNo.setText(Order);
        txtService.setText(Service);
        txtReadyBy.setText(Ready);
        txtDeliverBy.setText(Deliver);
        txtPickup.setText(PickupCo);
        // Available numbers are appended in a colour after '#'; the tap handlers use the same
        // "N/A" rule through PhoneCall.
        if(!puContact_no.contains("N/A")){
      	  txtPUContact.setText(Html.fromHtml(puContact +" #<font color='#00FFFF'>" +puContact_no +"</font>"));
        }else{
      	  txtPUContact.setText(puContact);
        }
        txtPUCity.setText(c.getString(c.getColumnIndex("PickupCity")));
        txtPUAddr.setText(c.getString(c.getColumnIndex("PickupStreet")));
        txtPUClose.setText(PUClose);
        txtDeliver.setText(Delco);
        txtDelAddr.setText(c.getString(c.getColumnIndex("DeliveryStreet")));
        txtDelClose.setText(DelClose);
        if(!delContact_no.contains("N/A")){
      	  txtDelContact.setText(Html.fromHtml(delContact +" #<font color='#F2464D'>" +delContact_no +"</font>"));
        }else{
      	  txtDelContact.setText(delContact);
        }
        txtDelCity.setText(c.getString(c.getColumnIndex("DeliveryCity")));
        edtInstructions.setText(c.getString(c.getColumnIndex("Instructions")));
        txtWaybill.setText(Waybill);
        txtReference.setText(Ref);

        // Street and city joined for navigation, e.g. "12 Main St, Springfield". These are final
        // so the direction listeners can capture them.
        final String strPUAddress=c.getString(c.getColumnIndex("PickupStreet")) +", " +c.getString(c.getColumnIndex("PickupCity"));
        final String strDELAddress=c.getString(c.getColumnIndex("DeliveryStreet")) +", " +c.getString(c.getColumnIndex("DeliveryCity"));
      
        stopManagingCursor(c);
        db = mOpenHelper.getWritableDatabase();
        // Builds one line per package row as "description:  count". Descriptions longer than 8
        // characters keep their first 6 plus "... ". For example, "Envelopes" with 3 gives
        // "Envelo... :  3", while "Box" with 2 gives "Box:  2". A null description throws on
        // length and is treated as "", leaving only the count. No rows gives "0 pcs".
        Cursor pkgs = mOpenHelper.GetPackageCountsExt(db, OrderNo);
        StringBuilder packages = new StringBuilder();
        startManagingCursor(pkgs);
        if (pkgs.getCount()>0) {
      	pkgs.moveToFirst();
      	while (!pkgs.isAfterLast()){
      		String Descript;
      		
      		if (packages.length()>0) {
      			packages.append("\n");
      		}
      		
      		try {
      			Descript = pkgs.getString(pkgs.getColumnIndex("Description"));
      			if (Descript.length()>8){
      				Descript = Descript.substring(0,6) +"... ";
      			}
      		} catch (Exception e) {
      			Descript = "";
      		}
      		packages.append(Descript);
      			
      		if (Descript.length()>0){
      			packages.append(":  ");
      		}
      		
      		
      		packages.append(pkgs.getString(pkgs.getColumnIndex("PackageCount")));
      		pkgs.moveToNext();
      	}
        } else {
      	  packages.append("0 pcs");
        }
        stopManagingCursor(pkgs);

        if (packages.length()>0) {
      	String pkgcnt = packages.toString();
      	// A description stored as the text "null" would produce "null:  3"; removing "null:"
      	// leaves just the count.
      	pkgcnt = pkgcnt.replace("null:","");
      	btnPieces.setText(pkgcnt);
        } else {
      	btnPieces.setText("");
        }
        
        btnPieces.setOnClickListener(new OnClickListener() {
	      	
        	 // The order number is captured when the listener is built, while OrderType is read at
        	 // click time. The package list opens in "list" mode and this screen finishes.
        	 String OrderID = OrderNo;

            public void onClick(View v) {
            	Intent i = new Intent("com.jaldedor.rcoMobilePackageList");
        	    i.putExtra("OrderNo", OrderID);
              i.putExtra("OrderType", OrderType);
              i.putExtra("Mode", "list");
        	    startActivity(i);
        	    finish();
            }
        });
        
        txtPUContact.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// From API 23 the CALL_PHONE permission is checked at tap time. Without it, only
        		// the request is made and no call is placed, so the driver taps again after
        		// granting.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(rcoMobileOrderDetail.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(rcoMobileOrderDetail.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSION_CALL_PHONE);
					} else {
						PhoneCall(puContact_no, txtPUContact);
					}
				} else {
					PhoneCall(puContact_no, txtPUContact);
				}
        	}
        });
        
        txtDelContact.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(rcoMobileOrderDetail.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(rcoMobileOrderDetail.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSION_CALL_PHONE);
					} else {
						PhoneCall(delContact_no, txtDelContact);
					}
				} else {
					PhoneCall(delContact_no, txtDelContact);
				}
        	}
        });

        btnBack.setOnClickListener(new OnClickListener() {
			        public void onClick(View v) {
			            finish();
			        }
        });
        
        // Only the accepted layout has this button, so the listener is attached only for type 2.
        // It uses the three-argument dialog, which records a status row and may start photo
        // capture.
        if (OrderType == 2) {
        	notpickupreason.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
              	float[] loc = GetGeoLocation();
              	showNoPackageReasonDialog(db, OrderNo, loc);
              }
          });
        }
	      
	      btnReject.setOnClickListener(new OnClickListener() {
	        	 public void onClick(View v) {
	        		 String OrderID = OrderNo;
	        		 // The location is sampled at tap time, before any confirmation, and the same
	        		 // values are stored if the rejection is confirmed.
	        		 final float[] rloc = GetGeoLocation();
	                 final String Order = OrderID;
	        		 // Type 1 rejects in place after a yes/no dialog. Types 2 and 4 go to the
	        		 // transfer screen in "Single" mode with the current type. Any other type just
	        		 // closes.
	        		 if (OrderType == 1) {
	        			 new AlertDialog.Builder(rcoMobileOrderDetail.this)
	        			 .setTitle("Confirm Order Rejection")
	        			 .setMessage(R.string.reject_confirmation)
	        			 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        				 
	        			 public void onClick(DialogInterface dialog, int which) {
	        				 db = mOpenHelper.getWritableDatabase();
	        			 	 mOpenHelper.RejectPendingOrderSingle(db,Order,rloc);
	        			 	 finish();
	        			 	 Log.d("AlertDialog","Positive");
	        			 }
      
	        			 })
	        			 .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        			 public void onClick(DialogInterface dialog, int which) { 
	        				 Log.d("AlertDialog","Negative");
	        			 }
      
	        			 })
	        			 .show();
	        		 } else if (OrderType == 2) {
	        			 Intent i = new Intent("com.jaldedor.rcoMobileOrderTransfer");
	               	   	 i.putExtra("OrderNo", OrderID);
	               	   	 i.putExtra("Mode", "Single");
	               	   	 i.putExtra("Type", OrderType);
	               	   	 startActivity(i);
	        			 finish();
					} else if (OrderType == 4) {
					    Intent i = new Intent("com.jaldedor.rcoMobileOrderTransfer");
					    i.putExtra("OrderNo", OrderID);
					    i.putExtra("Mode", "Single");
					    i.putExtra("Type", OrderType);
					    startActivity(i);
					    finish();
					} else {
					finish();
					}
	        	}
	      });
        
        btnAccept.setOnClickListener(new OnClickListener() {
        	 public void onClick(View v) {
              String OrderID = OrderNo;
              float[] loc = GetGeoLocation();
              // The main button means accept for type 1, pick up for type 2 and deliver for type
              // 4. Any other type only closes the screen.
              if (OrderType == 1) {
            	  db = mOpenHelper.getWritableDatabase();
      			  mOpenHelper.AcceptPendingOrderSingle(db,OrderID,loc);
      			  finish();
              } else if (OrderType == 2) {
            	  // Pickup is refused before the ready time from PickupTime. A PickupTime that did
            	  // not parse sets no ready time.
            	  if(puDate != null && System.currentTimeMillis() < puDate.getTime()){
		            	AlertDialog ad=new AlertDialog.Builder(rcoMobileOrderDetail.this).create();
					    ad.setCancelable(false);
					    ad.setCanceledOnTouchOutside(false);
					    ad.setTitle("Pickup Failed");
						ad.setMessage("The order is not ready for pickup.");
						ad.setButton(DialogInterface.BUTTON_POSITIVE,"OK",  new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int id) {
						          dialog.dismiss();
						        }
							});
						ad.show();
						 }
	          		else if(ScanPackages && !disablescanning) {
		        	Intent i = new Intent(rcoMobileOrderDetail.this,rcoMobileLocationBarcodeScan.class);
		        	i.putExtra("OrderNo", OrderID);
	              	i.putExtra("OrderType", OrderType);
	              	i.putExtra("Mode", "Edit");
	        	    i.putExtra("selectionId", selectedReasonId);
	        	    i.putExtra("selectionReason", noPkgAddInfo);
		        	startActivity(i);
		        	finish();
	        		} else if (ScanOnPickup && !disablescanning) {
	        		Intent i = new Intent(rcoMobileOrderDetail.this,rcoMobileLocationBarcodeScan.class);
	        		i.putExtra("OrderNo", OrderID);
	                i.putExtra("OrderType", OrderType);
	                i.putExtra("Mode", "Edit");
	        		i.putExtra("selectionId", selectedReasonId);
        		    i.putExtra("selectionReason", noPkgAddInfo);
	        		startActivity(i);
	        		finish();
	        		} else {
		        		// Without scanning, an order with zero packages must get a reason first:
		        		// the dialog's "1" type performs the pickup and closes this screen.
		        		// Otherwise the pickup is recorded at once.
		        		db = mOpenHelper.getWritableDatabase();
		        	  	if (mOpenHelper.GetPackageCounts(db, OrderID) == 0) {
		        	  		showNoPackageReasonDialog(db, OrderID, loc,"1");
		        	  	} else {
			        		mOpenHelper.PickUpOrderSingle(db,OrderID,loc);
			        		finish();
		        	  	}
	        		}
              } else if (OrderType == 4) {
            	  // Delivery with scanning goes to the package list in edit mode. Without it, the
            	  // signature screen receives the location and the current package count.
            	  if (ScanPackages && !disablescanning) {
            		  Intent i = new Intent("com.jaldedor.rcoMobilePackageList");
               	   	  i.putExtra("OrderNo", OrderID);
               	   	  i.putExtra("OrderType", OrderType);
               	   	  i.putExtra("Mode", "Edit");
               	   	  startActivity(i);
               	   	  finish();

            	  } else if (ScanOnDelivery && !disablescanning) {
            		  Intent i = new Intent("com.jaldedor.rcoMobilePackageList");
            		  i.putExtra("OrderNo", OrderID);
            		  i.putExtra("OrderType", OrderType);
            		  i.putExtra("Mode", "Edit");
            		  startActivity(i);
            		  finish();
            	  } else {
                	 
                	  Intent i = new Intent(rcoMobileOrderDetail.this, CaptureSignature.class);
            		  i.putExtra("OrderNo", OrderID);
            		  i.putExtra("loc", loc);
            		  pieces = mOpenHelper.GetPackageCounts(db, OrderID);
              	   	  i.putExtra("Pieces", pieces);
            		  startActivityForResult(i, SIGNATURE_ACTIVITY);
            		  finish();
            	  }
              } else {
            	  finish();
              } 
        	}
        });
        
        // Each directions button opens navigation to the address captured above.
        btnGetPUDirections.setOnClickListener(new OnClickListener() {
       	 public void onClick(View v) {
       		 showDirection(strPUAddress);
            }
        });
        
        btnGetDELDirections.setOnClickListener(new OnClickListener() {
       	 public void onClick(View v) {
       		 showDirection(strDELAddress);
            }
        });
   
    }
    /**
     * Reason dialog used before a zero-package pickup. It preselects the reason stored on the
     * order row, or the latest status row's reason when that is 0, and loads extra text only from
     * the status row. Done with type "1" picks up the order with the reason and finishes. Any
     * other type only inserts a status row. Cancel also inserts a status row with whatever reason
     * and text are current.
     */
    public void showNoPackageReasonDialog(final SQLiteDatabase db, final String orderId, final float[] loc,final String type) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.custom_dialog, null);
		alertDialog.setView(dialogView);
		final EditText reasonEditText = (EditText) dialogView.findViewById(R.id.no_pkg_additional_info_edit_text);
		final Spinner reasonSpinner = (Spinner) dialogView.findViewById(R.id.no_pkg_reason_spinner);
		
		Cursor cursor = mOpenHelper.GetNoPackageReasons(db);
		Cursor ordersCursor = mOpenHelper.GetOrderDetails(db, orderId);
		Cursor orderStatusCursor = mOpenHelper.GetOrderStatusNoPkgReasons(db, orderId);
		startManagingCursor(cursor);
		startManagingCursor(ordersCursor);
		startManagingCursor(orderStatusCursor);
		
		String[] columns = new String[] {"NoPkgReason"};
		int[] to = new int[] {android.R.id.text1};
		// The spinner shows the NoPkgReason column. Its items are the cursor itself positioned on
		// each row, which onItemSelected relies on.
		final SimpleCursorAdapter mAdapter= new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, columns, to);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stopManagingCursor(cursor);
		reasonSpinner.setAdapter(mAdapter);
		
		int noPkgReasonId = 0;
		if (ordersCursor.moveToFirst()) {
			noPkgReasonId = ordersCursor.getInt(ordersCursor.getColumnIndex("NoPkgReasonId"));
			if (noPkgReasonId == 0 && orderStatusCursor.moveToFirst()) {
				noPkgReasonId = orderStatusCursor.getInt(orderStatusCursor.getColumnIndex("NoPkgReasonId"));
			}
		}
		
		// Finds the spinner position holding the stored id. For example, with reason ids 3, 5, 9
		// and a stored 5, cpos becomes 1. No match leaves position 0.
		int cpos = 0;
		if(noPkgReasonId!=0) {
			for (int i = 0; i<mAdapter.getCount();i++) {
				if(cursor.moveToFirst()) {
					cursor.moveToPosition(i);
					int temp = cursor.getInt(cursor.getColumnIndex("NoPkgReasonID"));
					
					if (temp == noPkgReasonId) {
						cpos = i;
						break;
					}
				}
			}
			
			if (orderStatusCursor.moveToFirst()) {
				reasonEditText.setText(orderStatusCursor.getString(orderStatusCursor.getColumnIndex("NoPkgAddInfo")));
			}
			
			// Setting the selection makes the spinner call onItemSelected, which is what sets
			// selectedReasonId and the visibility of the text box.
			reasonSpinner.setSelection(cpos);
		}
		stopManagingCursor(cursor);
        stopManagingCursor(ordersCursor);
        stopManagingCursor(orderStatusCursor);
		
		reasonSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The selected item is the adapter cursor moved to that row. If reading the id
				// throws, the reason falls back to 0.
				Cursor c = (Cursor) reasonSpinner.getSelectedItem();
				startManagingCursor(c);
				int selected=0;
				try {
					selected = c.getInt(c.getColumnIndex("NoPkgReasonID"));
					selectedReasonId = selected;
				} catch (Exception e) {
					selected = 0;
					selectedReasonId = 0;
				}
				stopManagingCursor(c);
				
				// The reasons are re-queried to find the selected id's flag. Only the exact text
				// "True" shows and focuses the text box; any other value hides and clears it. With
				// no matching row, the box keeps its current state.
				Cursor cReasons = mOpenHelper.GetNoPackageReasons(db);
				startManagingCursor(cReasons);
				cReasons.moveToFirst();
				while(!cReasons.isAfterLast()) {
					if(cReasons.getInt(cReasons.getColumnIndex("NoPkgReasonID"))!=selected)
					{
						cReasons.moveToNext();
					}
					else
					{
						boolean IsAddiotnalInfoNeeded = TextUtils.equals(cReasons.getString(cReasons.getColumnIndex("NoPkgAdditionalInfoNeeded")), "True");
						
						if(IsAddiotnalInfoNeeded){
							reasonEditText.setVisibility(View.VISIBLE);
							reasonEditText.requestFocus();

						} else {
							reasonEditText.setVisibility(View.GONE);
						}

						if(!IsAddiotnalInfoNeeded) {
							reasonEditText.setText("");
						}
						break;
					}
				}
				stopManagingCursor(cReasons);
				cReasons.close();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			

		});
		alertDialog.setTitle("Reason for no packages");
		alertDialog.setButton(Dialog.BUTTON_POSITIVE,"Done", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			
			
			// A visible but blank info box blocks saving. AlertDialog buttons dismiss their
			// dialog, so the warning appears after the reason dialog has closed and nothing is
			// written.
			if(reasonEditText.getVisibility()==View.VISIBLE && reasonEditText.getText().toString().trim().length()==0){
	    			final String message = "Additional Info should not be empty";
		    	    final AlertDialog alertDialog = new AlertDialog.Builder(rcoMobileOrderDetail.this).create();
		            alertDialog.setTitle("Warning");
		            alertDialog.setMessage(message);
		            alertDialog.setButton(Dialog.BUTTON_POSITIVE,"OK",  new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int id) {
		            		alertDialog.dismiss();
		            	}
		    		});
		            alertDialog.show();
		    	}
			else {
				noPkgAddInfo = reasonEditText.getText().toString();
				if (type.equalsIgnoreCase("1"))
				{
					mOpenHelper.PickUpOrderSingleWithNoPkgReason(db,orderId,loc, selectedReasonId, noPkgAddInfo);
	  			  	finish();
				}
				else
				{
					// Outside the pickup path, the reason and text go into the last two arguments
					// of a new status row, and the other fields are left empty or 0.
					mOpenHelper.InsertIntoOrderStatus(db, orderId, "", "", loc, 0, "", 0, "", 0, selectedReasonId, noPkgAddInfo);
				}
				
			}
			}
		});
		
		
		alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				String noPkgAddInfo = reasonEditText.getText().toString();
				// Cancel still writes a status row, using the last spinner selection and the
				// current text, but leaves the screen open.
				mOpenHelper.InsertIntoOrderStatus(db, orderId, "", "", loc, 0, "", 0, "", 0, selectedReasonId, noPkgAddInfo);
			}
		});
		alertDialog.show();
	}
    /**
     * Reason dialog from the not-picked-up button. It prefers the latest status row's reason and
     * text, falling back to the order row. Done records the reason, then may start photo capture;
     * Cancel records the current choice as well. Neither button closes this screen.
     */
    public void showNoPackageReasonDialog(final SQLiteDatabase db, final String orderId, final float[] loc) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.custom_dialog, null);
		alertDialog.setView(dialogView);
		final EditText reasonEditText = (EditText) dialogView.findViewById(R.id.no_pkg_additional_info_edit_text);
		final Spinner reasonSpinner = (Spinner) dialogView.findViewById(R.id.no_pkg_reason_spinner);

		Cursor cursor = mOpenHelper.GetNoPackageReasons(db);
		Cursor ordersCursor = mOpenHelper.GetOrderDetails(db, orderId);
		Cursor orderStatusCursor = mOpenHelper.GetOrderStatusNoPkgReasons(db, orderId);
		startManagingCursor(cursor);
		startManagingCursor(ordersCursor);
		startManagingCursor(orderStatusCursor);

		String[] columns = new String[] {"NoPkgReason"};
		int[] to = new int[] {android.R.id.text1};
		final SimpleCursorAdapter mAdapter= new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, columns, to);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(mAdapter);

		int noPkgReasonId = 0;
		String noPkgReasonAddlInfo = "";
		// The status row wins here, the reverse of the four-argument variant, and its stored text
		// is loaded into the box.
		if (orderStatusCursor.moveToFirst()) {
			noPkgReasonId = orderStatusCursor.getInt(orderStatusCursor.getColumnIndex("NoPkgReasonId"));
			noPkgReasonAddlInfo = orderStatusCursor.getString(orderStatusCursor.getColumnIndex("NoPkgAddInfo"));
		} else if (ordersCursor.moveToFirst()) {
			noPkgReasonId = ordersCursor.getInt(ordersCursor.getColumnIndex("NoPkgReasonId"));
			noPkgReasonAddlInfo = ordersCursor.getString(ordersCursor.getColumnIndex("NoPkgAddInfo"));
		}

		int cpos = 0;
		// Same position search as the other variant; when no reason is stored, the stored text is
		// not copied into the box.
		if(noPkgReasonId!=0) {
			for (int i = 0; i<mAdapter.getCount();i++) {
				if(cursor.moveToFirst()) {
					cursor.moveToPosition(i);
					int temp = cursor.getInt(cursor.getColumnIndex("NoPkgReasonID"));

					if (temp == noPkgReasonId) {
						cpos = i;
						break;
					}
				}
			}

			reasonEditText.setText(noPkgReasonAddlInfo);
			reasonSpinner.setSelection(cpos);
		}

		stopManagingCursor(cursor);
		stopManagingCursor(ordersCursor);
		stopManagingCursor(orderStatusCursor);

		reasonSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int selected=0;
				Cursor c = (Cursor) reasonSpinner.getSelectedItem();
				startManagingCursor(c);

				try {
					c.getColumnIndex("NoPkgReasonID");
					selected = c.getInt(c.getColumnIndex("NoPkgReasonID"));
					selectedReasonId = selected;
				} catch (Exception e) {
					selected = 0;
					selectedReasonId = 0;
				}
				stopManagingCursor(c);

				Cursor cReasons = mOpenHelper.GetNoPackageReasons(db);
				startManagingCursor(cReasons);
				cReasons.moveToFirst();
				while(!cReasons.isAfterLast()) {
					if(cReasons.getInt(cReasons.getColumnIndex("NoPkgReasonID"))!=selected)
					{
						cReasons.moveToNext();
					}
					else
					{
						boolean IsAddiotnalInfoNeeded = TextUtils.equals(cReasons.getString(cReasons.getColumnIndex("NoPkgAdditionalInfoNeeded")), "True");

						if(IsAddiotnalInfoNeeded){
							reasonEditText.setVisibility(View.VISIBLE);
							reasonEditText.requestFocus();
						} else {
							reasonEditText.setVisibility(View.GONE);
						}

						if(!IsAddiotnalInfoNeeded) {
							reasonEditText.setText("");
						}
						break;
					}
				}
				stopManagingCursor(cReasons);
				cReasons.close();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		alertDialog.setTitle("Reason for no packages");
		alertDialog.setButton(Dialog.BUTTON_POSITIVE,"Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// A blank but visible info box shows the warning instead of saving, as in the
				// other variant.
				if(reasonEditText.getVisibility()==View.VISIBLE && reasonEditText.getText().toString().trim().length()==0){
					final String message = "Additional Info should not be empty";
					final AlertDialog alertDialog = new AlertDialog.Builder(rcoMobileOrderDetail.this).create();
					alertDialog.setTitle("Warning");
					alertDialog.setMessage(message);
					alertDialog.setButton(Dialog.BUTTON_POSITIVE,"OK",  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				} else {
					noPkgAddInfo = reasonEditText.getText().toString();
					// The reason id and text are stored both in the earlier reason arguments and
					// in the last two arguments of the same status row.
					mOpenHelper.InsertIntoOrderStatus(db, orderId, "", "", loc, selectedReasonId, noPkgAddInfo, 0, "", 0, selectedReasonId, noPkgAddInfo);
					mOpenHelper.GetLastOrderStatus(db, orderId);

					// A builder with no detections installed replaces the VM policy with an empty
					// one before any camera activity starts.
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());
					// Photos are requested only when image capture is on and the current time is
					// inside the window. With ReqOnZeroPkg "false" that applies to any package
					// count; otherwise the order must have zero packages.
					if (CaputureImgStatus.equalsIgnoreCase("true")) {
						if (ReqOnZeroPkg.equalsIgnoreCase("false")) {
							if (TimeValidation()) {
								TakePictures_new();
							}
						} else {
							if (mOpenHelper.GetPackageCounts(db, orderId) == 0) {
								if (TimeValidation()) {
										TakePictures_new();
								}
							}
						}
					}
				}
			}
		});
		alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String noPkgAddInfo = reasonEditText.getText().toString();
				mOpenHelper.InsertIntoOrderStatus(db, orderId, "", "", loc, 0, "", 0, "", 0, selectedReasonId, noPkgAddInfo);
			}
		});
		alertDialog.show();
	}
    /**
     * Returns true only when now is strictly after StartTime and strictly before EndTime, all
     * parsed as "yyyy-MM-dd HH:mm:ss.SSS". For example, with 08:00:00.000 to 17:00:00.000 on one
     * day, 12:30 gives true and exactly 17:00 gives false. A value that fails to parse, such as
     * the default "N/A" or one without milliseconds, or a null, leaves the result true.
     */
    private boolean TimeValidation() {
    	boolean TimeValidation = true;
    	System.out.println("StartTime: "+StartTime);
		System.out.println("EndTime: "+EndTime);
		try {
			SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			Date d1 = sdformat.parse(StartTime);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(d1);

			SimpleDateFormat sdformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			Date d2 = sdformat1.parse(EndTime);
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(d2);

			SimpleDateFormat sdformat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// The current time goes through the same format and back, so it has the same
			// millisecond precision as the window ends.
			Date d3 = sdformat2.parse(getCurrentDateTime());
			Calendar cal3 = Calendar.getInstance();
			cal3.setTime(d3);
			Date x = cal3.getTime();
			System.out.println("TimeVaildation");
			if (x.after(cal1.getTime()) && x.before(cal2.getTime())) {
				TimeValidation = true;
			} else {
				TimeValidation = false;
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e1) {
			
		}
		return TimeValidation;
	}
    /**
     * Local time with milliseconds, in the exact pattern TimeValidation parses.
     */
    public static String getCurrentDateTime() {
  		java.util.Calendar cal = java.util.Calendar.getInstance();
  		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  		return sdf.format(cal.getTime());
  	}
    /**
     * Starts the multi-image capture screen for this order without finishing this one, so the
     * driver returns here afterwards.
     */
    private void TakePictures_new() {
		Intent in = new Intent(this, CaptureMultiImg.class);
		in.putExtra("OrderNo", OrderNo);
		startActivity(in);
	}
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Closes the database opened in onCreate, so any dialog or listener still using db must
    	// not run after destruction.
    	db.close();
    }
    
	/**
	 * Returns {latitude, longitude} from the last known fix of the best enabled fine-accuracy
	 * provider; no new fix is requested. It gives {0,0} when there is no fix, when location
	 * permission is missing (SecurityException), or on any other error. Casting to float keeps
	 * about seven significant digits.
	 */
	public float[] GetGeoLocation() {
		float[] loc = new float[2];
		float Latitude = 0;
		float Longitude = 0;
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
				// Check GPS
				try {
				    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch(Exception ex) {}
	
				// Check Network
				try {
				    network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				} catch(Exception ex) {}
	
				// Set criteria and search for best provider
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				provider = locationManager.getBestProvider(criteria, true);
				
				// An empty provider name falls back to GPS. A null name makes provider.length()
				// throw first, which the outer catch turns into {0,0}.
				if ((provider.length()<=0) | (provider==null)) {
					provider = LocationManager.GPS_PROVIDER;
					Log.i(LogTAG,"Unable to Get Best Provider, Setting to GPS");
				}
	
				// Get last known location
				Location location = locationManager.getLastKnownLocation(provider);
				
				try {
					if (location != null) {
						System.out.println("Provider " + provider + " has been selected.");
						Latitude =(float) (location.getLatitude());
						Longitude =(float) (location.getLongitude());
					} else {
						Log.i(LogTAG,"Location Not found.");
					}
				} catch (Exception ex) {
		  		Log.e(LogTAG,""+ex.getMessage());
				}
			
			loc = new float[] {Latitude,Longitude};
		} catch ( java.lang.SecurityException e ) {
			loc = new float[] {0,0};
		} catch (Exception ex) {
	      	loc = new float[] {0,0};
		}
		
	    return loc;
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" and returns null when the text does not match.
	 * DateFormat.parse(String) stops after the seconds, so a value with a trailing ".SSS" still
	 * parses and its milliseconds are dropped. A null text also gives null.
	 */
	private Date ConvertToDate(String dateString) {
		Date convertedDate = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			convertedDate = sdf.parse(dateString);
		} catch (ParseException | NullPointerException e) {
			Log.e(LogTAG,""+e.getMessage());
		} 
		
		return convertedDate;
    }
  
	private void OptimizeDisplay() {
		return;
    }
   
    /**
     * Formats the hour and minute in the device time zone as 12-hour text with a zero-padded
     * minute. For example, 14:05 becomes "2:05 PM" and 9:07 becomes "9:07 AM". A null date, from a
     * time that did not parse, gives "".
     */
    private String GetTimeAsString(Date date) {
    	if (date == null) {
    		return "";
    	}
    	int hours = date.getHours();
    	int minutes = date.getMinutes();
    	
    	String meridian = "";
    	String hour = "";
    	String minute = "";
    	
    	if (hours > 12) {
    		meridian = "PM";
    		hour = String.valueOf(hours-12);
    	} else if (hours == 0|hours == 12) {
    		hour = "12";
    		meridian = (hours == 0) ? "AM" : "PM";
    	} else {
    		meridian = "AM";
    		hour = String.valueOf(hours);
    	}
    	
    	if (minutes < 10) {
    		minute = "0"+String.valueOf(minutes); 
    	} else {
    		minute = String.valueOf(minutes); 
    	}
    	
    	return hour +":" +minute +" "+meridian;
    }
  
    /**
     * Opens driving navigation for the address in Google Maps; spaces become '+' in the query, and
     * characters such as '#' or '&' are percent-encoded.
     */
    private void showDirection(String destinationAddress) {
    	try {
    		String substrAddress = destinationAddress;
    		// Addresses containing "lbs" carry extra text after a run of spaces; keep only the part before it
    		if (destinationAddress.toLowerCase().contains("lbs".toLowerCase())) {
    			// Cuts at the first run of spaces. If the address has "lbs" but no such run,
    			// indexOf gives -1, substring throws, and the catch below leaves navigation
    			// unstarted.
    			substrAddress = destinationAddress.substring(0,destinationAddress.indexOf("          "));
    		}
    		Log.i(LogTAG,"- showDirection");
    		String url = "google.navigation:q="+Uri.encode(substrAddress.replace(" ", "+"), "+,") +"&mode=d";
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		PackageManager manager = getPackageManager();
    		// Resolution is checked before setPackage, so the check passes when any app handles
    		// the navigation URI, and the intent is then pinned to Google Maps.
    		if (intent.resolveActivity(manager) != null) {
    			intent.setPackage("com.google.android.apps.maps");
    			startActivity(intent);
    		} else {
    			Log.i(LogTAG,"INFO: No maps app installed");
    			Toast.makeText(this, "No maps app installed", Toast.LENGTH_SHORT).show();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.i(LogTAG,"Exception at -> showDirection");
    	}
    }

    /**
     * Request code used when starting the signature capture screen.
     */
    public static final int SIGNATURE_ACTIVITY = 1;
    /**
     * Runs on every resume. When the GPS provider is off, it shows a dialog that cannot be
     * cancelled; its Settings button opens location settings and finishes this screen, so the
     * driver reopens the order after enabling GPS.
     */
    private void gpstracker()
    {
    	try
    	{
    		if(!CheckGpsStatus())
    		{
    			final AlertDialog ad=new AlertDialog.Builder(this).create();
    			ad.setCancelable(false);
    			ad.setCanceledOnTouchOutside(false);
    			ad.setTitle("GPS Disabled");
    			ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
    			ad.setButton(DialogInterface.BUTTON_POSITIVE,"Settings",  new DialogInterface.OnClickListener() {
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
    		Log.i(LogTAG,"Exception on checking GPS On start. Error Message: " +ex.toString());
    	}
    }
    /**
     * Looks only at the GPS provider; network location being on does not count.
     */
    public boolean CheckGpsStatus() 
    {

      Log.i(LogTAG,"Checking whether the GPS is enabled or not.");
      boolean GpsStatus = false;
      LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
      GpsStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      
      Log.i(LogTAG,"GPS Enabled: " +GpsStatus);
      return GpsStatus;
    }
    @Override
	protected void onResume() {
		super.onResume();
		// Because this runs in onResume, the GPS check repeats each time the screen returns to the
		// foreground, including after a visit to settings.
		gpstracker();
	}
    
    /**
     * ACTION_CALL dials immediately rather than opening the dialer. Numbers containing "N/A" are
     * skipped, and a missing permission or missing phone app is only logged.
     */
    private void PhoneCall(String Phone, TextView text) {
    	try {
    			if(!Phone.contains("N/A")) {
    				Intent callIntent = new Intent(Intent.ACTION_CALL);
    		        callIntent.setData(Uri.parse("tel:"+Phone));
	    		    startActivity(callIntent);	
    			}
    	}
    	catch (SecurityException e) {
    		e.printStackTrace();
    	} catch (ActivityNotFoundException activityException) { 
    		Log.e("Calling a Phone Number", "Call failed", activityException);
    	}
   }

    /**
     * Runs the four permission checks in order; each one may issue its own request.
     */
    public void checkPermissions() {
    	checkPermissionsPhone();
    	checkPermissionsStorage();
    	checkPermissionsLocation();
    	checkPermissionsCamera();
    }

    /**
     * Only CALL_PHONE's status is printed; the permission actually checked and requested is
     * READ_PHONE_STATE, under the MY_PERMISSION_CALL_PHONE request code.
     */
    public void checkPermissionsPhone() {
    	System.out.println("Build.VERSION.SDK_INT: " +Build.VERSION.SDK_INT);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		System.out.println("checkSelfPermission: " +ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE));
    		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
    			System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
    			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSION_CALL_PHONE);
    		}
    	}
    }

    public void checkPermissionsStorage() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
    	}
    }

    /**
     * Coarse location is requested only when fine location is already granted and coarse is not.
     */
    public void checkPermissionsLocation() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
    		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
    		}
    	}
    }

    public void checkPermissionsCamera() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_CAMERA);
    	}
    }

    /**
     * The grant results are not read. The first callback in this activity instance opens the app's
     * settings page as a new task; later callbacks do nothing until the activity is recreated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	System.out.println("requestcodevalue: " +requestCode);
    	// Send the user to the app settings screen once
    	if (!check_permission) {
    		check_permission = true;
    		Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" +getPackageName()));
    		myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
    		myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
    	}
    }

    /**
     * Set once the settings page has been opened from a permission result. It is not saved in the
     * bundle, so a recreated activity can open the settings page again.
     */
    boolean check_permission = false;
	private static final int REQUEST_APP_SETTINGS = 168;
	private static final String LogTAG = "rcoMobile";
	
	/**
	 * Distinct request codes 1 to 5 for the permission requests; onRequestPermissionsResult does
	 * not branch on them.
	 */
	int MY_PERMISSION_CALL_PHONE = 1;
	int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
	int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
	int MY_PERMISSION_CAMERA = 5;
	
    Button notpickupreason;
	TextView txtPickupCode,txtDeliveryCode,txtOrderNo,txtService,txtReadyBy,txtDeliverBy,txtPickup,txtPUAddr,txtPUClose,txtDeliver,txtDelAddr,txtDelClose,txtWaybill,txtReference; 
	TextView txtDelContact,txtPUContact,txtDelCity,txtPUCity,headerTitle,txtAccountNumber,txtPickedupTime;
	Button btnAccept, btnReject, btnBack, btnPieces,btnGetPUDirections,btnGetDELDirections;
	EditText edtInstructions;
	Display display;
	ImageView syncImg;
	private LocationManager locationManager;
	private int widthpx = 0, heightpx = 0;
	private boolean gps_enabled = false, network_enabled = false;
	private String provider;
	/**
	 * Scan flags from the settings row plus the device preference; each scan branch requires its
	 * flag and disablescanning false.
	 */
	private boolean ScanPackages = false, ScanOnPickup = false, ScanOnDelivery = false, disablescanning = false;
	/**
	 * Boxed values from the application object; a null allowReject is handled by the catch around
	 * its check.
	 */
	private Boolean allowTransfer, allowReject;
  
	private String LocationBarcode = "";
	/**
	 * Defaults apply unless an accepted order loads real values. "false" keeps photo capture off,
	 * and "N/A" fails to parse, so TimeValidation returns true.
	 */
	String CaputureImgStatus = "false";
	String ReqOnZeroPkg = "false";
	String StartTime = "N/A";
	String EndTime = "N/A";
	
	String puContact_no, delContact_no;
	/**
	 * Ready time used to refuse an early pickup; null when PickupTime did not parse.
	 */
	private Date puDate;
}
