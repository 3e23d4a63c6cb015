/*
 * Shows an order's package list, where the driver scans package barcodes with the ZXing scanner
 * and then completes a pickup or delivery. onCreate reads the order number, order type and mode
 * from the launching intent, loads the matching package rows into a cursor held by a
 * SimpleCursorAdapter, and wires three buttons. A scan locks rotation, and onActivityResult looks
 * the scanned text up in that cursor: it opens the package detail screen on a match, or offers to
 * add a new package otherwise. Outside list mode, Continue and Back lead to the same completion
 * branches: a direct pickup write for order type 2, or a signature screen for order type 4, each
 * with the current location attached. onResume checks GPS and runtime permissions again each time
 * the screen returns.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

/**
 * Implements the permission-result callback so that the runtime requests made by the
 * checkPermissions family arrive in onRequestPermissionsResult.
 */
public class rcoMobileScanLocationBarcode extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    private final static String LogTAG = "rcoMobile";
	Button btnPKLReturn;
	Button btnContinue;
	Button btnScanPackage;
    boolean[] isChecked;
    private String barcode;
    /**
     * OrderNo drives the single-order paths; in multi mode the order list in orders is used for
     * loading and completion instead.
     */
    private String OrderNo;
    private int OrderType;
    /**
     * TotalPkgs and scancount are both set to 0 in onCreate. Continue skips its warning dialog,
     * and Back drops its warning prefix, whenever the two are equal.
     */
    private int TotalPkgs;
    private int scancount;
    private String CurOrderID;
    /**
     * SavePackage copies the dimensions of the cursor row whose PackageID, as text, equals this
     * value.
     */
    private String CurPackageID;
    private ProgressDialog pd;

    TextView headerTitle;
    private LocationManager locationManager;
    private String provider;

    /**
     * Column widths are derived from the display width in onCreate, and are set to 0 if reading
     * the display fails.
     */
    private int orderid_w;    
    private int pieceno_w;
    private int barcode_w;
    private int exception_w;
    private int condition_w;
    
    /**
     * Button size in pixels, applied to the layout params of the visible buttons in onCreate.
     */
    private int button_w;
    private int button_h;
    
    /**
     * The helper opens db once in onCreate and onDestroy closes it. The completion branches fetch
     * the handle again from the helper before writing.
     */
    private rcoMobileDBHelper mOpenHelper;
    private SQLiteDatabase db;
    /**
     * Holds the package cursor. The scan lookup and SavePackage both read rows through getCursor()
     * rather than keeping their own reference.
     */
    SimpleCursorAdapter notes;   
    /**
     * One dialog instance serves the Continue warning, the Back confirmation and the Not Found
     * prompt. Each use resets the title, message and both buttons before show().
     */
    AlertDialog ad;

    /**
     * Request code for the single and batch signature screens started on delivery.
     */
    public static final int SIGNATURE_ACTIVITY = 1;
    /**
     * Request code for the app details settings screen opened from onRequestPermissionsResult.
     */
    private static final int REQUEST_APP_SETTINGS = 168;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult does not branch on
     * them.
     */
    int MY_PERMISSION_CALL_PHONE = 1;
    int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
    int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
    int MY_PERMISSION_CAMERA = 5;

    /**
     * Set on the first permission callback, so the settings screen is opened at most once per
     * activity instance.
     */
    boolean check_permission = false;

    private int widthpx = 0;
    private int heightpx = 0;
    private int sort = 1;
    /**
     * Empty until onCreate, then the intent's Mode value, or 'Edit' when it is absent. Every
     * comparison uses equalsIgnoreCase, so 'multi' and 'Multi' name the same mode.
     */
    private String mode = "";
    /**
     * Filled only in multi mode, from the Orders extra; it stays empty otherwise.
     */
    private ArrayList<String> orders = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
        // the custom title layout to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_scanlocationbarcode);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.window_title);

        // Request Runtime Permission
        checkPermissions();

        // Created once here and reused by every dialog in this activity except the GPS prompt.
        ad = new AlertDialog.Builder(this).create();

        Context context = getApplicationContext();

        mOpenHelper = new rcoMobileDBHelper(context);
        // Writable handle kept for the activity's whole life.
        db = mOpenHelper.getWritableDatabase();

        // The launching intent is expected to carry extras. OrderType reads as 0 when its key is
        // missing, which the completion code treats as a generic step.
        OrderNo  = getIntent().getExtras().getString("OrderNo");
        OrderType  = getIntent().getExtras().getInt("OrderType");
        // A failure reading Mode, or a missing value, falls back to 'Edit', which follows the same
        // single-order paths as any mode other than list and multi.
        try{
            mode  = getIntent().getExtras().getString("Mode");
        }catch (Exception ex){mode = "Edit";}
        if(mode == null){
            mode = "Edit";
        }

        if(mode.equalsIgnoreCase("multi")){
            String[] orderlist = getIntent().getExtras().getStringArray("Orders");
            for(int c = 0; c < orderlist.length; c++){
                orders.add(orderlist[c]);
            }
        }

        // The order's packages, which a scanned barcode is looked up in.
        Cursor pkgs;
        // Multi mode loads the packages of every listed order, so a scanned barcode can match a
        // package from any of them.
        if(mode.equalsIgnoreCase("multi")){
            pkgs = mOpenHelper.GetOrderPackagesMulti(db, orders);
        }else{
            pkgs = mOpenHelper.GetOrderPackages(db, OrderNo);
        }
        // Besides the five mapped columns, the cursor must also provide PackageID, PieceNo,
        // Weight, Length, Width, Height, PackageTypeID and Description. The scan lookup and
        // SavePackage read these by name.
        notes = new SimpleCursorAdapter(this, R.layout.activity_ccmobilepackagerow, pkgs,
                new String[]{"OrderNo", "PieceNo", "Barcode", "Exception", "Condition"},
                new int[]{R.id.OrderNo, R.id.Piece, R.id.Barcode, R.id.Exception, R.id.Condition});

        scancount = 0;
        TotalPkgs = 0;

        Display display = getWindowManager().getDefaultDisplay();

        try{
            widthpx = display.getWidth();
            heightpx = display.getHeight();

            // Worked example for a 1080 x 1920 display: extra_w is 216, leaving 864, so orderid_w
            // is 345, pieceno_w is 86, and the barcode, exception and condition widths are 432.
            // extra_w2 is 108, so button_w is 486; extra_h2 is 192, so button_h is 172. Each (int)
            // cast truncates.
            int extra_w = (int)(widthpx * 0.2);
            int extra_w2 = (int)(widthpx * 0.1);
            int extra_h2 = (int)(heightpx * 0.1);

            orderid_w = (int)((widthpx - extra_w) * 0.4);
            pieceno_w = (int)((widthpx - extra_w) * 0.1);
            barcode_w = (int)((widthpx - extra_w) * 0.5);
            exception_w = (int)((widthpx - extra_w) * 0.5);
            condition_w = (int)((widthpx - extra_w) * 0.5);

            button_w = (int)((widthpx - extra_w2) * 0.5);
            button_h = (int)((heightpx - extra_h2) * 0.1);
        }catch (Exception ex){
            Log.e(LogTAG, "" + ex.getMessage());
            widthpx = 0;
            heightpx = 0;

            orderid_w = 0;
            pieceno_w = 0;
            barcode_w = 0;
            exception_w = 0;
            condition_w = 0;
        }

        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("Package List");

        btnPKLReturn = (Button)findViewById(R.id.btnPKLReturn);
        btnContinue = (Button)findViewById(R.id.btnContinue);
        btnScanPackage = (Button)findViewById(R.id.btnScanPackage);
        // List mode is read-only: scanning and completing are disabled and hidden, and of the
        // three buttons only the return button is sized.
        if(mode.equalsIgnoreCase("list")){
            btnScanPackage.setEnabled(false);  
            btnContinue.setEnabled(false); 
            btnScanPackage.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
        }else{
            btnScanPackage.setEnabled(true);
            btnContinue.setEnabled(true);
            btnScanPackage.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);

            //Set Button Size
            btnScanPackage.getLayoutParams().width = button_w;
            btnScanPackage.getLayoutParams().height = button_h;

            btnContinue.getLayoutParams().height = button_h;
            btnContinue.getLayoutParams().width = button_w;
        }

        btnPKLReturn.getLayoutParams().height = button_h;
        btnPKLReturn.getLayoutParams().width = button_w;

        btnScanPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation is locked before the scanner opens. onActivityResult unlocks it on a
                // match, or once the Not Found dialog is answered.
                mLockScreenRotation();
                IntentIntegrator integrator = new IntentIntegrator(rcoMobileScanLocationBarcode.this);
                integrator.initiateScan();
            }
        });

        btnPKLReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // List mode and the default mode return to the order detail screen for OrderNo;
                // multi mode only finishes, going back to the previous screen.
                if(mode.equalsIgnoreCase("list")){
                    Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
                    i.putExtra("OrderNo", OrderNo); //Orders
                    i.putExtra("Type", OrderType);
                    startActivity(i);
                    finish();
                }else if (mode.equalsIgnoreCase("Multi")){
                    finish();
                }else {
                    Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
                    i.putExtra("OrderNo", OrderNo); //Orders
                    i.putExtra("Type", OrderType);
                    startActivity(i);
                    finish();
                }
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // List mode moves on to the package list screen instead of completing anything.
                if(mode.equalsIgnoreCase("list")){
                    Intent i = new Intent("com.jaldedor.rcoMobilePackageList");
                    i.putExtra("OrderNo", OrderNo); //Orders
                    i.putExtra("Type", OrderType);
                    startActivity(i);
                    finish();
                }else{

                    // The warning dialog appears only when the scan count differs from the package
                    // total. When they are equal, the else branch below completes straight away.
                    if(scancount != TotalPkgs){

                        String message = "WARNING: All Packages Have Not Been Scanned. ";
                        String cnclButton = "Cancel";
                        String ConfirmButton = "Confirm";

                        // Order type picks the wording: 2 reads as a pickup, 4 as a delivery, and
                        // any other value as a generic step.
                        if(OrderType == 2){
                            message += "Do you wish to Complete the Pick Up?";
                            cnclButton = "Cancel Pickup";
                            ConfirmButton = "Confirm Pickup";
                        }else if(OrderType == 4){
                            message += "Do you wish to Complete the Delivery?";
                            cnclButton = "Cancel Delivery";
                            ConfirmButton = "Confirm Delivery";
                        }else{
                            message += "Do you wish to Complete the Current Order Step?";
                            cnclButton = "Cancel Step";
                            ConfirmButton = "Confirm Step";
                        }
                        ad.setTitle("Warning");
                        ad.setMessage(message);
                        // Confirm runs the same completion branches as the equal-count path below.
                        // For an order type other than 2 or 4, nothing follows the dismiss.
                        ad.setButton(AlertDialog.BUTTON_POSITIVE, ConfirmButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ad.dismiss();
                                // Location is read once and shared by every order written in this
                                // branch; it is [0, 0] when no fix is available.
                                float[] loc = GetGeoLocation();
                                if(mode.equalsIgnoreCase("Multi")){

                                    int accepted = 0;
                                    String[] OrderList = orders.toArray(new String[orders.size()]);
                                    // Pickups are written directly, one call per order, and then
                                    // the screen closes.
                                    if(OrderType == 2) {
                                        for (String order : OrderList) {
                                            Log.i(LogTAG, "Deliver: " + order);
                                            db = mOpenHelper.getWritableDatabase();
                                            mOpenHelper.PickUpOrderSingle(db, order, loc);
                                            accepted++;
                                        }
                                        // end all-activiy
                                        finish();
                                    }else if(OrderType == 4) {

                                        // Deliveries pass the whole order list, the location and
                                        // TotalPkgs to the batch signature screen, and this
                                        // activity finishes right after starting it.
                                        Intent i = new Intent(rcoMobileScanLocationBarcode.this, CaptureSignatureBatch.class);
                                        i.putExtra("OrderList", OrderList);
                                        i.putExtra("loc", loc);
                                        i.putExtra("Pieces", TotalPkgs);
                                        startActivityForResult(i, SIGNATURE_ACTIVITY);
                                        finish();

                                    }
                                }else{
                                    if(OrderType == 2) {
                                        db = mOpenHelper.getWritableDatabase();
                                        mOpenHelper.PickUpOrderSingle(db, OrderNo, loc);
                                        // end all-activiy
                                        finish();
                                    }else if(OrderType == 4){

                                        Intent i = new Intent(rcoMobileScanLocationBarcode.this, CaptureSignature.class);
                                        i.putExtra("OrderNo", OrderNo);
                                        i.putExtra("loc", loc);
                                        i.putExtra("Pieces", TotalPkgs);
                                        startActivityForResult(i, SIGNATURE_ACTIVITY);
                                        finish();
                                    }
                                }
                            }
                        });

                        // Cancel only closes the dialog, leaving the user on the package list to
                        // scan more.
                        ad.setButton(AlertDialog.BUTTON_NEGATIVE, cnclButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ad.dismiss();
                            }
                        });

                        ad.show();

                    }
                    else{
                        // Counts match, so completion runs without asking, through the same
                        // branches as the dialog's Confirm handler.
                        float[] loc = GetGeoLocation();
                        if(mode.equalsIgnoreCase("Multi")){

                            int accepted = 0;
                            String[] OrderList = orders.toArray(new String[orders.size()]);
                            if(OrderType == 2) {
                                for (String order : OrderList) {
                                    Log.i(LogTAG, "Deliver: " + order);
                                    db = mOpenHelper.getWritableDatabase();
                                    mOpenHelper.PickUpOrderSingle(db, order, loc);
                                    accepted++;
                                }
                                // end all-activiy
                                finish();
                            }else if(OrderType == 4) {

                                Intent i = new Intent(rcoMobileScanLocationBarcode.this, CaptureSignatureBatch.class);
                                i.putExtra("OrderList", OrderList);
                                i.putExtra("loc", loc);
                                i.putExtra("Pieces", TotalPkgs);
                                startActivityForResult(i, SIGNATURE_ACTIVITY);
                                finish();

                            }
                        }else{
                            if(OrderType == 2) {
                                db = mOpenHelper.getWritableDatabase();
                                mOpenHelper.PickUpOrderSingle(db, OrderNo, loc);
                                // end all-activiy
                                finish();
                            }else if(OrderType == 4){

                                Intent i = new Intent(rcoMobileScanLocationBarcode.this, CaptureSignature.class);
                                i.putExtra("OrderNo", OrderNo);
                                i.putExtra("loc", loc);
                                i.putExtra("Pieces", TotalPkgs);
                                startActivityForResult(i, SIGNATURE_ACTIVITY);
                                finish();
                            }
                        }
                    }
                }
            }
        });
	
	}
	
	@Override
	public void onDestroy() {
	 	// Close the database
	    super.onDestroy();
		// Releases the handle opened in onCreate.
		db.close();
    }
	
	@Override
	public void onResume() {
		super.onResume();	
		// Runs on first start as well as on every return, so GPS and permissions are checked again
		// after the user comes back from settings or the scanner. On first start, checkPermissions
		// therefore runs twice, once from onCreate and once here.
		gpstracker();
		// Check Permission
        checkPermissions();
	}
	
	/**
	 * Writes a scanned status row for the package whose PackageID equals CurPackageID, copying
	 * that row's weight, dimensions, piece number and package type from the shared cursor.
	 */
	private void SavePackage(String barcode){	
         boolean Scanned= true;

         String Weight  = "" ;
         String Length  = "" ;
         String Width  = "";
         String Height  = "";
         String Barcode  = "" ;
         int pc  = 0;
         int PackageTypeID  = 0;

        Cursor c = notes.getCursor();   
        this.startManagingCursor(c);          
        // Every row is visited. If several rows match, the last one's values win; if none match,
        // the empty strings and zeros set above are written.
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){                    
 		   if(String.valueOf(c.getLong(c.getColumnIndex("PackageID"))).equals(CurPackageID) ){
               Weight  = c.getString(c.getColumnIndex("Weight"));
               Length  = c.getString(c.getColumnIndex("Length"));
               Width  = c.getString(c.getColumnIndex("Width"));
               Height  = c.getString(c.getColumnIndex("Height"));
 			   c.getString(c.getColumnIndex("Description"));
              pc  = c.getInt(c.getColumnIndex("PieceNo"));
              PackageTypeID  = c.getInt(c.getColumnIndex("PackageTypeID"));
 		   }        	
 	   }
 
 	   this.stopManagingCursor(c);   
        // The exception and condition ids are always written as 0.
        int conID  = 0;
        int exID  = 0;
 	   String PkgID  = CurPackageID;
 	   GetGeoLocation();
	   // Barcode is passed as the empty string set above, not as the method's barcode argument.
	   mOpenHelper.InsertIntoPackageStatus(db, 
	 										 OrderNo, 
	 										 Scanned,
	 										 PkgID,
	 										 pc,
	 										 exID,
	 										 conID,
	 										 Weight,
	 										 Length,
	 										 Width,
	 										 Height,
                                             Barcode,
                                             PackageTypeID);		      
	}
	
	//Get Result from BarCode Scan
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The integrator returns null for request codes it did not issue. Results from the
        // signature or settings screens therefore skip this block entirely, and so does a cancelled
        // scan, which has no contents.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null && scanResult.getContents() != null) {
	
			//Look for the package whose barcode matches the scanned one
			Cursor c = notes.getCursor();
	 		this.startManagingCursor(c); 
	 		// The shared cursor is rewound first, because earlier passes over it leave it
	 		// positioned after the last row.
	 		c.moveToFirst();
	 		boolean match = false;
	    	while(!c.isAfterLast()){
	    		// String.valueOf turns a null Barcode column into the text 'null', so such a row
	    		// is compared as that text rather than throwing.
	    		if(String.valueOf(c.getString(c.getColumnIndex("Barcode"))).equals(scanResult.getContents())) {
	    		    match = true;
					//Get Package Details
					Intent i = new Intent("com.jaldedor.rcoMobilePackageDetail");
					String PackageID  = String.valueOf(c.getLong(c.getColumnIndex("PackageID")));
					// The order number comes from the matched row rather than from OrderNo, so in
					// multi mode the detail screen opens on the package's own order.
					String order = String.valueOf(c.getInt(c.getColumnIndex("OrderNo"))); //Orders
					i.putExtra("OrderNo", order); //Orders
					i.putExtra("PackageID", PackageID);
					i.putExtra("Type","EditView");
                    i.putExtra("Mode",mode);
					i.putExtra("Scanned", true);

                    if(mode.equalsIgnoreCase("Multi")){
                        String[] OrderList = orders.toArray(new String[orders.size()]);
                        i.putExtra("Orders", OrderList);
                    }

					startActivity(i);
                    // Unlock Rotation
                    mUnLockScreenRotation();
					finish();			
	    		}
	    		c.moveToNext();
	    	}
	    	this.stopManagingCursor(c);  
	    	
		
			//Show confirmation msg as Barcode was not matched
	    	if(!match){
				String message = "Barcode '" + scanResult.getContents() + "' Not Found.  Do you wish to Add a new Package?";
	    		// Kept in a field because the dialog's Yes handler runs after this method has
	    		// returned.
	    		barcode = scanResult.getContents();
				ad.setTitle("Not Found");
				ad.setMessage(message);
				ad.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {				      
			      public void onClick(DialogInterface dialog, int id) {
			        	//Switch to Get Package Detail Class						  
						ad.dismiss();
						Intent i = new Intent("com.jaldedor.rcoMobilePackageDetail");							
						String PackageID  = String.valueOf(0); //set to zero to force Save of new pkg
						i.putExtra("PackageID", PackageID);
						i.putExtra("Type", "AddView");
						// Unlike the match branch, which takes the order from the row, this uses
						// OrderNo; in multi mode that is whatever value the launching intent
						// carried.
						i.putExtra("OrderNo", OrderNo); //Orders 
						i.putExtra("Barcode", barcode); 
                        i.putExtra("Mode",mode);
						i.putExtra("Scanned", true);
                        if(mode.equalsIgnoreCase("Multi")){
                            String[] OrderList = orders.toArray(new String[orders.size()]);
                            i.putExtra("Orders", OrderList);
                        }
						startActivity(i);
                        // Unlock Rotation
                        mUnLockScreenRotation();
						finish();
			        }
			      });
				// No keeps this screen open and only releases the rotation lock, so another scan
				// can follow.
				ad.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {				      
				      public void onClick(DialogInterface dialog, int id) {				    	   
	                    //Return to Packagelist
				    	ad.dismiss();
                        // Unlock Rotation
                        mUnLockScreenRotation();

                    }
				  });
				ad.show();
			}
	    	
		}
		
	}

	//Create Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource, so the options menu has no items.
		getMenuInflater();
		return true;
	}
	
	//Override back button
    @Override
    public void onBackPressed(){
		// List mode returns straight to order detail. Other modes always ask for confirmation,
		// unlike Continue, which skips the dialog when the counts match; here the count check only
		// adds the warning prefix.
		if(mode.equalsIgnoreCase("list")){
			Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");		
			i.putExtra("OrderNo", OrderNo); //Orders
			i.putExtra("Type", OrderType);
			startActivity(i);
			finish();
		}else{
	    	String message = "";
	    	// Example: for OrderType 4 with equal counts, the message is just 'Do you wish to
	    	// Complete the Delivery?', with Confirm Delivery and Cancel Delivery buttons.
	    	if(scancount != TotalPkgs)
	    		message = "WARNING: All Packages Have Not Been Scanned. ";
	    	
	    	String cnclButton = "Cancel";
	    	String ConfirmButton = "Confirm";
	    	
	    	if(OrderType == 2){
		    	message += "Do you wish to Complete the Pick Up?";
		    	cnclButton = "Cancel Pickup";
		    	ConfirmButton = "Confirm Pickup";
	    	}else if(OrderType == 4){
		    	message += "Do you wish to Complete the Delivery?";
		    	cnclButton = "Cancel Delivery";
		    	ConfirmButton = "Confirm Delivery";
	    	}else{
		    	message += "Do you wish to Complete the Current Order Step?";	
		    	cnclButton = "Cancel Step";
		    	ConfirmButton = "Confirm Step";
	    	}		    	
	    	ad.setTitle("Warning");			     
	    	ad.setMessage(message);
            ad.setButton(AlertDialog.BUTTON_POSITIVE, ConfirmButton, new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface dialog, int id) {
                  ad.dismiss();

                  // Same completion branches as Continue: a pickup write for type 2 or a signature
                  // screen for type 4, and nothing for other types.
                  float[] loc = GetGeoLocation();
                  if(mode.equalsIgnoreCase("Multi")) {
                      int accepted = 0;
                      String[] OrderList = orders.toArray(new String[orders.size()]);
                      if (OrderType == 2) {
                          for (String order : OrderList) {
                              Log.i(LogTAG, "Deliver: " + order);
                              db = mOpenHelper.getWritableDatabase();
                              mOpenHelper.PickUpOrderSingle(db, order, loc);
                              accepted++;
                          }
                          // end all-activiy
                          finish();
                      } else if (OrderType == 4) {

                          Intent i = new Intent(rcoMobileScanLocationBarcode.this, CaptureSignatureBatch.class);
                          i.putExtra("OrderList", OrderList);
                          i.putExtra("loc", loc);
                          i.putExtra("Pieces", TotalPkgs);
                          startActivityForResult(i, SIGNATURE_ACTIVITY);
                          finish();

                      }
                  }
                  else{
                      if(OrderType == 2) {
                          db = mOpenHelper.getWritableDatabase();
                          mOpenHelper.PickUpOrderSingle(db, OrderNo, loc);
                          // end all-activiy
                          finish();
                      }else if(OrderType == 4){

                          Intent i = new Intent(rcoMobileScanLocationBarcode.this, CaptureSignature.class);
                          i.putExtra("OrderNo", OrderNo);
                          i.putExtra("loc", loc);
                          i.putExtra("Pieces", TotalPkgs);
                          startActivityForResult(i, SIGNATURE_ACTIVITY);
                          finish();
                      }
                  }
    	      }
    	    });

			ad.setButton(AlertDialog.BUTTON_NEGATIVE, cnclButton, new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface dialog, int id) {
                  // Cancelling leaves this screen rather than staying on it: multi mode just
                  // finishes, and other modes go to the order detail screen.
                  if(mode.equalsIgnoreCase("Multi")){
                      finish();
                  }else {
                      ad.dismiss();
                      Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
                      i.putExtra("OrderNo", OrderNo); //Orders
                      i.putExtra("Type", OrderType);
                      startActivity(i);
                      finish();
                  }
    	      }
    	    });

	    	ad.show();
		}
    }

	
	/**
	 * Returns {latitude, longitude} from the last known fix of the provider that best matches
	 * empty Criteria. It returns {0, 0} when there is no fix or any exception is thrown, including
	 * a SecurityException when location permission is missing. No new fix is requested, so the
	 * value may be old.
	 */
	public float[] GetGeoLocation(){
		float Longitude = 0;
		float Latitude = 0;
		// This initial array is replaced on every path, so the order of its two zeros does not
		// matter.
		float[] loc = new float[]{Longitude,Latitude};
		try{
            //try get last location
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
	        // enabledOnly is false, so the chosen provider may be switched off; its stored last
	        // fix, if any, is still used.
	        provider = locationManager.getBestProvider(criteria, false);
	        Location location = locationManager.getLastKnownLocation(provider);
	        if (location != null) 
			   {
	        	Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
				Latitude = (float) location.getLatitude();
				Longitude = (float) location.getLongitude();
			   } else { 
	        	   Log.i(LogTAG, "Location Not Found");
			   		System.out.println("Location Not found.");				   		
			   }		

			  // Latitude comes first, so callers receive it as loc[0] and longitude as loc[1].
			  loc = new float[]{Latitude,Longitude};
		}catch (SecurityException se){
			loc = new float[]{0,0};
		}
		catch(Exception ex){
			loc = new float[]{0,0};
		}	
		return loc;		
	}

    private void mLockScreenRotation(){
        Log.i(LogTAG , "Locking Screen Rotation");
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

    private void mUnLockScreenRotation(){
        Log.i(LogTAG , "Unlocking Screen Rotation");
        // UNSPECIFIED hands the orientation choice back to the system.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

	/**
	 * When the GPS provider is off, shows a non-cancellable dialog whose only button opens
	 * location settings and finishes this activity, so coming back from settings lands on the
	 * previous screen. A local dialog is used, which leaves the shared ad field free for the scan
	 * and completion prompts.
	 */
	private void gpstracker() {
		try {
			if (!CheckGpsStatus()) {
				AlertDialog ad = new AlertDialog.Builder(this).create();
				ad.setCancelable(false); // This blocks the 'BACK' button
				ad.setCanceledOnTouchOutside(false);
				ad.setTitle("GPS Disabled");
					ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
				ad.setButton(AlertDialog.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ad.dismiss();
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						finish();
					}
				});
					ad.show();
			}
		} catch (Exception ex) {
            Log.i(LogTAG, "Exception on checking GPS On start. Error Message: "+ ex.toString());
        }
	}
	
	public boolean CheckGpsStatus() {
		Log.i(LogTAG, "Checking whether the GPS is enabled or not.");
		// Only the GPS provider counts; network location being on does not satisfy this check.
		boolean GpsStatus = ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(LogTAG, "GPS Enabled: "+ GpsStatus);
		return GpsStatus;
	}

    // Check Permissions for Android 6.0 or higher
    public void checkPermissions() {
        // Each check may issue its own requestPermissions call, so one pass can make up to four
        // requests. Every result comes back through onRequestPermissionsResult.
        checkPermissionsPhone();
        checkPermissionsStorage();
        checkPermissionsLocation();
        checkPermissionsCamera();
    }

    public void checkPermissionsPhone(){
        System.out.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        // Below API 23, permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE));
            // The permission checked and requested here is READ_PHONE_STATE; the CALL_PHONE status
            // above is only printed.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSION_CALL_PHONE);
            }
        }
    }

    public void checkPermissionsStorage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    public void checkPermissionsLocation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSION_ACCESS_FINE_LOCATION);
            }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }
        }
    }

    public void checkPermissionsCamera(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSION_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        System.out.println("reqestcodevalue: " + requestCode);
        // Ignores the request code and grant results. The first callback on this instance opens
        // the app's system settings page whether or not the permission was granted. The flag then
        // stops any later callback from opening it again until the activity is recreated.
        if (check_permission != true) {
            check_permission = true;
            Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
            myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
        }
    }
}
