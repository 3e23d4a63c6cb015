/*
 * Records a location barcode for one order or for a group of orders, then passes the user on to
 * the package list. onCreate reads the intent extras and picks single or group handling from the
 * mode. In single mode it also loads the order's stored barcode from the database. The Scan button
 * launches the ZXing scanner with screen rotation locked; onActivityResult writes the scanned
 * value to the database and unlocks rotation. Continue and Return forward the same extras to the
 * next screen. On each resume the activity checks that GPS is on and otherwise sends the user to
 * the location settings.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementing the callback lets permission answers reach onRequestPermissionsResult below.
 */
public class rcoMobileLocationBarcodeScan extends Activity implements
      ActivityCompat.OnRequestPermissionsResultCallback 
{

   /**
    * The helper and the database opened from it in onCreate are shared by onCreate's order lookup
    * and onActivityResult's updates; the database is closed in onDestroy.
    */
   private rcoMobileDBHelper mOpenHelper;
   private SQLiteDatabase db;
   Button btnReturn;
   Button btnContinue;
   Button btnScan;
   EditText txtBarcode;
   TextView lblOrders;
   TextView lblUnscannedOrders;
   
   private String OrderNo;
   private int OrderType;
   private int selectionId;
   private String selectionInfo;
   /**
    * Set only in single mode, from the stored row; a later scan updates the text box and the
    * database but not this field.
    */
   private String Barcode = "";
   /**
    * "multi", in any letter case, selects group handling; any other value, including the "Edit"
    * fallback, is treated as a single order.
    */
   private String mode = "";
   /**
    * All selected orders, passed on unchanged to the next screen.
    */
   private ArrayList<String> orders = new ArrayList<String>();
   /**
    * The subset of orders that a scan writes a barcode to.
    */
   private ArrayList<String> unscannedorders = new ArrayList<String>();
   /**
    * Request code for the app settings screen opened from onRequestPermissionsResult; the result
    * is delivered to onActivityResult.
    */
   private static final int REQUEST_APP_SETTINGS = 168;

   private static final String LogTAG = "rcoMobile";

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // One dialog serves both Continue and Scan; each click sets its title, message and buttons
      // again before showing it, so listeners from an earlier use are replaced.
      AlertDialog ad = new AlertDialog.Builder(this).create();

      // Initiate database
      Context context = getApplicationContext();
      mOpenHelper = new rcoMobileDBHelper(context);
      db = mOpenHelper.getWritableDatabase();

      setContentView(R.layout.activity_scanlocationbarcode);

      this.btnReturn = (Button) findViewById(R.id.btnReturn);
      this.btnContinue = (Button) findViewById(R.id.btnContinue);
      this.btnScan = (Button) findViewById(R.id.btnScan);
      this.txtBarcode = (EditText) findViewById(R.id.txtBarcode);
      this.lblOrders = (TextView) findViewById(R.id.lblOrders);
      this.lblUnscannedOrders = (TextView) findViewById(R.id.lblUnscannedOrders);

      // getExtras() is dereferenced directly, so the caller must supply extras; missing int extras
      // read as 0 and missing strings as null.
      this.OrderNo = getIntent().getExtras().getString("OrderNo");
      this.OrderType = getIntent().getExtras().getInt("OrderType");
      this.selectionId = getIntent().getExtras().getInt("selectionId");
      this.selectionInfo = getIntent().getExtras().getString("selectionReason");

      // Mode falls back to "Edit" both when reading the extra throws and when the extra is absent
      // and returns null.
      try
      { 
         this.mode = getIntent().getExtras().getString("Mode");
      }
      catch(Exception e)
      {
         this.mode = "Edit";
      }
      if(this.mode == null)
      {
         this.mode = "Edit";
      }

      // Group mode needs both the "Orders" and the "UnscannedOrders" arrays. For example, orders
      // {"101","102"} give the label "Selected Orders:\n#101, #102\n".
      if(mode.equalsIgnoreCase("multi"))
      {
         String[] orderlist = getIntent().getExtras().getStringArray("Orders");
         for(int i = 0; i < orderlist.length; i++)
         {
            orders.add(orderlist[i]);
         }

         lblOrders.setSingleLine(false);
         lblOrders.setText("Selected Orders:\n#" + TextUtils.join(", #", orders) + "\n");
         
         String[] unscannedorderlist = getIntent().getExtras().getStringArray("UnscannedOrders");
         for(int i = 0; i < unscannedorderlist.length; i++)
         {
            unscannedorders.add(unscannedorderlist[i]);
         }
         lblUnscannedOrders.setSingleLine(false);
         lblUnscannedOrders.setText("Orders to be scanned:" + "\n#" + TextUtils.join(", #", unscannedorders));
      }
      else
      {
         lblUnscannedOrders.setVisibility(View.INVISIBLE);
         lblOrders.setText("Selected Order: #" + OrderNo);
         
         // Reads the LocationBarcode column from the first row of the order details. Pre-filling
         // the text box makes Scan ask before replacing an existing value.
         Cursor c = mOpenHelper.GetOrderDetails(db, OrderNo);
         startManagingCursor(c);
         c.moveToFirst();
         this.Barcode = c.getString(c.getColumnIndex("LocationBarcode"));
         this.txtBarcode.setText(Barcode);
         stopManagingCursor(c);
         c.close();
      }

      btnReturn.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent i;
            // The Return target depends on the mode. In group mode "OrderNo" is set to "x" and the
            // full list travels in "Orders".
            if(mode.equalsIgnoreCase("multi"))
            {
               i = new Intent(rcoMobileLocationBarcodeScan.this,
                     rcoMobileAcceptedOrders.class);
               String[] OrderList = orders.toArray(new String[orders.size()]);
               i.putExtra("OrderNo", "x");
               i.putExtra("Orders", OrderList);
            }
            else
            {
               i = new Intent(rcoMobileLocationBarcodeScan.this, rcoMobileOrderDetail.class);
               i.putExtra("OrderNo", OrderNo);
            }
            
            i.putExtra("OrderType", OrderType);
            i.putExtra("Mode", mode);
            startActivity(i);
            // Finishing keeps this screen off the back stack once the user has moved on.
            finish();
         }
      });

      btnContinue.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // A non-empty text box goes straight to the package list; an empty one first asks the
            // user to confirm skipping the scan.
            if (txtBarcode.getText().length() > 0) {
               ShowPackages();
            } else {
               String message = "Do you wish to continue without scanning the location barcode?";

               ad.setTitle("Warning");
               ad.setMessage(message);

               ad.setButton(Dialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        ad.dismiss();
                        ShowPackages();
                     }
                  });

               ad.setButton(Dialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        ad.dismiss();
                     }
                  });

               ad.show();
            }
         }
      });

      btnScan.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // With an empty box the scanner opens at once; otherwise the user must confirm
            // replacing the barcode. Rotation is locked first and unlocked again in
            // onActivityResult.
            if (txtBarcode.getText().length() == 0) {
               mLockScreenRotation();
               IntentIntegrator integrator = new IntentIntegrator(rcoMobileLocationBarcodeScan.this);
               integrator.initiateScan();
            } else {
               String message = "Barcode Data Already Present. Do you Wish to Replace it?";

               ad.setTitle("Warning");
               ad.setMessage(message);

               ad.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        ad.dismiss();
                        mLockScreenRotation();
                        IntentIntegrator integrator = new IntentIntegrator(rcoMobileLocationBarcodeScan.this);
                        integrator.initiateScan();
                     }
                  });

               ad.setButton(Dialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        ad.dismiss();
                     }
                  });

               ad.show();
            }
         }
      });

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      db.close();
   }

   /**
    * Builds the package-list intent with the same order, selection, type and mode extras that this
    * screen received. It then finishes this activity.
    */
   public void ShowPackages() {
      Intent i = new Intent(this, rcoMobilePackageList.class);
      
      if(mode.equalsIgnoreCase("multi"))
      {
         String[] OrderList = orders.toArray(new String[orders.size()]);
         i.putExtra("OrderNo", "x");
         i.putExtra("Orders", OrderList);
      }
      else
      {
         i.putExtra("OrderNo", OrderNo);
      }
      
      i.putExtra("selectionId", selectionId);
      i.putExtra("selectionReason", selectionInfo);
      i.putExtra("OrderType", OrderType);
      
      i.putExtra("Mode", mode);
      

      startActivity(i);
      finish();
   }

   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // parseActivityResult returns null for results that do not belong to the scan, such as the
      // settings screen. Those results fall through both branches and are ignored.
      IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
      if (scanResult != null && scanResult.getContents() != null)
      {
         String strScannedBarcode = scanResult.getContents();
         // The text box is set first because the value stored below is read back from it.
         this.txtBarcode.setText(strScannedBarcode);
         
         if(mode.equalsIgnoreCase("multi"))
         {
            Iterator<String> listOrder = unscannedorders.iterator();
            while(listOrder.hasNext()) 
            {
               // Every order still waiting for a scan gets the same barcode. Single quotes are
               // stripped before storing, so "A'12" is saved as "A12".
               mOpenHelper.UpdateLocationBarcode(db, listOrder.next(), this.txtBarcode.getText().toString().replaceAll("'", ""));
            }
         }
         else
         {
            // In single mode only the current order is updated, with quotes stripped the same way.
            mOpenHelper.UpdateLocationBarcode(db, OrderNo, this.txtBarcode.getText().toString().replaceAll("'", ""));
         }
         
         Toast.makeText(this, "Scan Result: " + strScannedBarcode, Toast.LENGTH_LONG).show();
         mUnLockScreenRotation();
      }
      // A cancelled scan gives a result with null contents: the stored barcode stays, and
      // rotation is unlocked.
      else if (scanResult != null)
      {
         mUnLockScreenRotation();
      }
   }

   private void mLockScreenRotation()
   {
      // Stop the screen orientation changing during an event
      Log.i(LogTAG, "Locking Screen Rotation");
      // Fixes the orientation to the current one. Any other configuration value leaves the
      // requested orientation unchanged.
      switch (this.getResources().getConfiguration().orientation)
      {
         case Configuration.ORIENTATION_PORTRAIT:
               this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
         case Configuration.ORIENTATION_LANDSCAPE:
               this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
         default:
            break;
      }

   }

   private void mUnLockScreenRotation()
   {
      Log.i(LogTAG, "Unlocking Screen Rotation");
      // UNSPECIFIED hands the orientation choice back to the system after the scan.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
   }

   /**
    * Shows a dialog when the GPS provider is off. The dialog cannot be cancelled or dismissed by
    * touching outside it. Its only button opens the location settings and finishes this activity.
    * Any exception during the check is logged and swallowed.
    */
   private void gpstracker() {

      try {
         boolean GpsStatus = false;

         //                            --CHECK FOR GPS--                                         
         GpsStatus = CheckGpsStatus();

         if (GpsStatus == false)
         {

            final AlertDialog ad = new AlertDialog.Builder(this).create();

            // Set all properties of dialog
            ad.setCancelable(false);
            ad.setCanceledOnTouchOutside(false);

            ad.setTitle("GPS Disabled");
            ad
                  .setMessage("This app requires GPS to be enabled."
                        +
                        " Please go to Settings and enable GPS in order to launch the app.");

            // Set the buttons that we need
            ad.setButton(Dialog.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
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

      catch (Exception ex)
      {
         Log.i(LogTAG, "Exception on checking GPS On start. Error Message: " + ex.toString());
      }

   }

   /**
    * Asks the LocationManager whether the GPS provider is enabled and logs the answer before
    * returning it.
    */
   public boolean CheckGpsStatus()
   {
      Log.i(LogTAG, "Checking whether the GPS is enabled or not.");
      LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
      boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      Log.i(LogTAG, "GPS Enabled: " + GpsStatus);
      return GpsStatus;
   }

   /**
    * Runs the GPS check on every resume, including the first one after onCreate.
    */
   protected void onResume() {
      super.onResume();
      
      this.gpstracker();

   }

   /**
    * Request codes passed with each permission request; they come back as requestCode in
    * onRequestPermissionsResult.
    */
   int MY_PERMISSION_CALL_PHONE = 1;
   int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
   int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
   int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
   int MY_PERMISSION_CAMERA = 5;
   /**
    * Guards onRequestPermissionsResult so the settings screen opens at most once per activity
    * instance.
    */
   boolean check_permission = false;

   /**
    * Runs the four checks in order. On API 23 and above, each one requests its permission only
    * when it has not been granted.
    */
   public void checkPermissions() {

      checkPermissionsPhone();
      checkPermissionsStorage();
      checkPermissionsLocation();
      checkPermissionsCamera();
   }

   public void checkPermissionsPhone() {
      System.out.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
      // Runtime permission requests exist only from API 23 (M) onward; below that, permissions are
      // granted at install.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

         System.out.println("checkSelfPermission: "
               + ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE));

         if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);

            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.READ_PHONE_STATE },
                  MY_PERMISSION_CALL_PHONE);

         }
      }

   }

   public void checkPermissionsStorage() {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

         if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  MY_PERMISSION_WRITE_EXTERNAL_STORAGE);

         }
      }
   }

   public void checkPermissionsLocation() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

         // Coarse location is requested only when fine location is already granted and coarse is
         // not.
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                  MY_PERMISSION_ACCESS_FINE_LOCATION);

         }
         else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                  MY_PERMISSION_ACCESS_COARSE_LOCATION);
         }

      }
   }

   public void checkPermissionsCamera() {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // Camera access is requested separately from the scan itself, with its own request code.
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.CAMERA },
                  MY_PERMISSION_CAMERA);

         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
         @NonNull String permissions[], @NonNull int[] grantResults) {
      // Open the app settings only once, whatever permission result arrives
      System.out.println("reqestcodevalue: " + requestCode);
      if (!check_permission) {
         check_permission = true;
         // The "package:" URI opens this app's own details page. Launching it as a new task with
         // the default category delivers its result to onActivityResult with REQUEST_APP_SETTINGS.
         Intent myAppSettings = new Intent(
               Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"
               + getPackageName()));
         myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
         myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
      }
   }

}
