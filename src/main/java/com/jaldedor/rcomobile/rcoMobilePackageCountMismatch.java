/*
 * Shows the package-count-mismatch screen for one order and saves the driver's final count and
 * reason. onCreate loads the order's per-description package counts and the list of mismatch
 * reasons from rcoMobileDBHelper, then restores any reason already saved for the order. Choosing a
 * reason shows or hides the additional-info field, depending on that reason's AdditionalInfoNeeded
 * flag. Continue validates the count, reason and info, stores them with the last known location,
 * and opens the order detail screen, while Return goes back to the package list. The permission
 * helpers request runtime permissions one at a time, and the first permission result sends the
 * user to the app's system settings page.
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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class rcoMobilePackageCountMismatch extends Activity implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LogTAG = "rcoMobile";
    /**
     * Request code used when the app settings screen is launched from onRequestPermissionsResult.
     */
    private static final int REQUEST_APP_SETTINGS = 168;
    private String mode = "";
    private String OrderNo;
    private int OrderType;
    private LocationManager locationManager;
    private String provider;
    /**
     * Writable database shared by onCreate and the listeners; each listener fetches it again from
     * mOpenHelper before use.
     */
    private SQLiteDatabase db;
    private rcoMobileDBHelper mOpenHelper;

    Button btnContinue;
    Button btnReturn;
    EditText txtFinalPkgCount;
    EditText txtAdditionalInfo;
    TextView txtOrderLbl;
    TextView txtPkgsLbl;
    TextView txtAdditionalInfoLbl;

    Spinner spnReason;

    float[] loc;

    /**
     * Request codes passed to requestPermissions by the checkPermissions helpers, one per
     * permission.
     */
    int MY_PERMISSION_CALL_PHONE = 1;
    int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
    int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
    int MY_PERMISSION_CAMERA = 5;

    /**
     * Set after the first permission result, so the settings screen is opened at most once per
     * activity instance.
     */
    boolean check_permission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single dialog serves every validation warning; each warning replaces its title,
        // message and OK listener before showing it.
        final AlertDialog ad = new AlertDialog.Builder(this).create();

        Context context = getApplicationContext();
        // Open the database
        mOpenHelper = new rcoMobileDBHelper(context);
        db = mOpenHelper.getWritableDatabase();

        // The launching intent must carry an extras bundle with "OrderNo", otherwise getExtras()
        // returns null and this line throws.
        OrderNo = getIntent().getExtras().getString("OrderNo");

        setContentView(R.layout.activity_ccmobile_pkgcount_mismatch);

        // Pick up CONTROL references
        btnReturn = (Button) findViewById(R.id.btnReturn);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        txtAdditionalInfoLbl = (TextView) findViewById(R.id.txtAdditionalInfoLbl);
        txtAdditionalInfo = (EditText) findViewById(R.id.txtAdditionalInfo);
        txtFinalPkgCount = (EditText) findViewById(R.id.txtFinalPkgCount);
        txtOrderLbl = (TextView) findViewById(R.id.txtOrderNo);
        txtPkgsLbl = (TextView) findViewById(R.id.txtPkgsLbl);
        spnReason = (Spinner) findViewById(R.id.spnReason);

        txtOrderLbl.setText("Order #" + OrderNo);

        // Get package counts for this order
        Cursor pkgs = mOpenHelper.GetPackageCountsExt(db, OrderNo);

        // Builds one line per cursor row, such as "Box:  5", with rows separated by newlines.
        StringBuilder packages = new StringBuilder();

        //pkgs.getCount() will return the number of rows in the cursor
        startManagingCursor(pkgs);
        if (pkgs.getCount() > 0) {
            //Move to the first row in the cursor.
            pkgs.moveToFirst();

            //While the cursor hasn't exceeded its last row...
            while (pkgs.isAfterLast() == false) {
                // A separator goes in before every row except the first, so the text has no
                // leading or trailing newline.
                if (packages.length() > 0) packages.append("\n");
                String Descript;
                try {
                    // Descriptions longer than 8 characters are cut to 6 plus "... ", so "Envelope
                    // Large" (14 chars) becomes "Envelo... ". A null or unreadable description
                    // throws inside this try and falls back to "".
                    Descript = pkgs.getString(pkgs.getColumnIndex("Description"));
                    if (Descript.length() > 8)
                        Descript = Descript.substring(0, 6) + "... ";
                } catch (Exception e) {
                    Descript = "";
                }
                packages.append(Descript);
                // The ":  " separator is added only when there is a description, so a row without
                // one shows just its count, e.g. "3".
                if (Descript.length() > 0) packages.append(":  ");
                packages.append(pkgs.getString(pkgs.getColumnIndex("PackageCount")));
                pkgs.moveToNext();
            }
        } else
            packages.append("0 pcs");                        // No records

        // The counts cursor is fully read into the string, so it is released here.
        stopManagingCursor(pkgs);
        pkgs.close();
        // If records found fill package list
        if (packages.length() > 0) {
            String pkgcnt = packages.toString();
            pkgcnt.replace("null:", "");
            txtPkgsLbl.setText(pkgcnt);
        } else
            txtPkgsLbl.setText("");

        // This cursor stays open after stopManagingCursor because the spinner adapter keeps
        // reading rows from it.
        Cursor c = mOpenHelper.GetPackageCountMismatchReasons(db);
        startManagingCursor(c);

        // Each spinner row shows the MismatchReason column in the standard text1 view.
        String[] columns = {"MismatchReason"};
        int[] to = {android.R.id.text1};

        SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, c,
                columns,                         // Column/s to be used
                to);

        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        stopManagingCursor(c);

        spnReason.setAdapter(mAdapter);

        // Restore a previously saved mismatch reason for this order
        Cursor cOrderReason = mOpenHelper.GetOrderPkgCountMismatchReason(db, OrderNo);
        startManagingCursor(cOrderReason);
        if (cOrderReason.getCount() > 0) {
            cOrderReason.moveToFirst();
            txtFinalPkgCount.setText(cOrderReason.getString(cOrderReason.getColumnIndex("PackageFinalCount")).toString());
            SelectSpinnerItemByValue(spnReason, cOrderReason.getLong(cOrderReason.getColumnIndex("PackageCountMismatchReasonID")));
            txtAdditionalInfo.setText(cOrderReason.getString(cOrderReason.getColumnIndex("PackageCountMismatchAddInfo")).toString());
        }
        stopManagingCursor(cOrderReason);
        cOrderReason.close();


        txtFinalPkgCount.requestFocus();

        // Spinner also reports its initial selection once laid out, so this listener runs at
        // screen creation as well as on user changes.
        spnReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                db = mOpenHelper.getWritableDatabase();

                // For a cursor-backed adapter, the selected item is the reasons cursor positioned
                // on the chosen row.
                Cursor c = (Cursor) spnReason.getSelectedItem();
                startManagingCursor(c);

                int selected = 0;
                try {
                    // If the column cannot be read, selected stays 0 and normally matches no
                    // reason, so the visibility of the info field is left as it was.
                    selected = c.getInt(c.getColumnIndex("MismatchReasonID"));
                } catch (Exception e) {
                }

                stopManagingCursor(c);

                // A fresh query is scanned for the row whose MismatchReasonID equals the selected
                // one, so the selection cursor used by the adapter is not moved.
                Cursor cReasons = mOpenHelper.GetPackageCountMismatchReasons(db);

                startManagingCursor(cReasons);
                // Now check if additional info is needed for this package count mismatch reason
                cReasons.moveToFirst();
                // Check if there are more
                while (cReasons.isAfterLast() == false) {
                    // Now check if reason is selected
                    if (cReasons.getInt(cReasons.getColumnIndex("MismatchReasonID")) == selected) {
                        boolean IsAddiotnalInfoNeeded;
                        // Any positive AdditionalInfoNeeded value means the reason needs extra
                        // text; 0 or a negative value means it does not.
                        if (cReasons.getInt(cReasons.getColumnIndex("AdditionalInfoNeeded")) > 0) {
                            IsAddiotnalInfoNeeded = true;
                        } else {
                            IsAddiotnalInfoNeeded = false;
                        }

                        // Display or Hide Other Text Views based on Selected Reason Check
                        if (IsAddiotnalInfoNeeded) {
                            txtAdditionalInfo.setVisibility(View.VISIBLE);
                            txtAdditionalInfoLbl.setVisibility(View.VISIBLE);
                            txtAdditionalInfo.requestFocus();
                        } else {
                            // INVISIBLE rather than GONE, so the field keeps its space and the
                            // layout does not shift when reasons change.
                            txtAdditionalInfo.setVisibility(View.INVISIBLE);
                            txtAdditionalInfoLbl.setVisibility(View.INVISIBLE);
                        }

                        // Clear the additional info when it is not needed
                        if (!IsAddiotnalInfoNeeded)
                            txtAdditionalInfo.setText("");

                        break;
                    } else {
                        cReasons.moveToNext();
                    }
                }
                stopManagingCursor(cReasons);
                cReasons.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing here
            }
        });


        btnReturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes back to the package list in edit mode; finish() removes this screen so Back
                // does not return to it.
                Intent i = new Intent(rcoMobilePackageCountMismatch.this, rcoMobilePackageList.class);
                i.putExtra("OrderNo", OrderNo);
                i.putExtra("OrderType", 4);
                i.putExtra("Mode", "Edit");
                startActivity(i);
                finish();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                // For a cursor adapter this is the row's item id, and any value of 0 or below is
                // treated below as no reason chosen.
                int ReasonID = (int) spnReason.getSelectedItemId();
                String strFinalCount = txtFinalPkgCount.getText().toString().trim();

                // The count is trimmed first, so " 12 " passes; "12a" and "-3" fail, and at most
                // nine digits (max 999999999) fit in an int.
                if (strFinalCount.matches("[0-9]{1,9}"))   // Check if a final count is entered, as a whole number
                {
                    if (ReasonID > 0) {
                        String OtherReason;

                        // Extra text is required only while the field is visible, meaning the
                        // chosen reason has AdditionalInfoNeeded set.
                        if ((txtAdditionalInfo.getVisibility() == View.VISIBLE) && (txtAdditionalInfo.getText().length() == 0)) {
                            message = "Additional Info should not be empty";

                            ad.setTitle("Warning");
                            ad.setMessage(message);
                            ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ad.dismiss();
                                    txtAdditionalInfo.requestFocus();
                                }
                            });
                            ad.show();
                        } else {
                            OtherReason = txtAdditionalInfo.getText().toString();

                            // Get GPS coordinates
                            float[] loc = GetGeoLocation();

                            // Open the database
                            db = mOpenHelper.getWritableDatabase();

                            // The count was checked above to be a whole number of at most nine
                            // digits, so Integer.parseInt takes it.
                            mOpenHelper.UpdateMismatchReasonForOrder(
                                    db,
                                    OrderNo,
                                    loc,
                                    Integer.parseInt(strFinalCount),
                                    ReasonID,
                                    OtherReason);

                            // After saving, it opens the order detail with Type 4 and finishes
                            // this screen.
                            Intent i = new Intent(rcoMobilePackageCountMismatch.this, rcoMobileOrderDetail.class);
                            i.putExtra("OrderNo", OrderNo);
                            i.putExtra("Type", 4);
                            startActivity(i);
                            finish();
                        }
                    } else {
                        message = "Reason should not be empty";

                        ad.setTitle("Warning");
                        ad.setMessage(message);
                        ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ad.dismiss();
                            }
                        });
                        ad.show();
                    }
                } else {
                    // An empty entry and a non-numeric entry get different warnings; for example
                    // "" gives "should not be empty" and "abc" gives "not a valid number".
                    message = strFinalCount.length() > 0 ? "Final Count is not a valid number" : "Final Count should not be empty";

                    ad.setTitle("Warning");
                    ad.setMessage(message);
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ad.dismiss();
                            txtFinalPkgCount.requestFocus();
                        }
                    });
                    ad.show();
                }
            }
        });
    }

    /**
     * Scans the adapter's rows in order and selects the first whose item id equals value; if none
     * matches, the spinner's selection is left unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, long value) {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) spnr
                .getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == value) {
                spnr.setSelection(position);
                break;
            }
        }
    }


    /**
     * Returns {latitude, longitude} as floats, taken from the best provider's last known fix
     * rather than a fresh reading. It falls back to {0, 0} when there is no fix, when location
     * permission is denied (SecurityException), or on any other error, so callers always get two
     * elements.
     */
    public float[] GetGeoLocation() {

        float Latitude;
        float Longitude;

        float[] loc;

        // Get the location manager
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Define the criteria how to select the location provider -> use
            // default
            Criteria criteria = new Criteria();
            // Empty criteria with enabledOnly false lets the manager pick a provider even if it is
            // switched off, in which case there may be no last known location.
            provider = locationManager.getBestProvider(criteria, false);

            Location location = locationManager.getLastKnownLocation(provider);

            // Initialize the location fields
            if (location != null) {
                Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
                // The doubles are narrowed to float, so coordinates keep about seven significant
                // digits.
                Latitude = (float) (location.getLatitude());
                Longitude = (float) (location.getLongitude());

            } else {
                Latitude = 0;
                Longitude = 0;
                Log.i(LogTAG, "Location Not Found");
                System.out.println("Location Not found.");
            }

            loc = new float[]{Latitude, Longitude};

        } catch (SecurityException se) {
            loc = new float[]{(float) 0.0, (float) 0.0};
        } catch (Exception e) {
            loc = new float[]{(float) 0.0, (float) 0.0};
        }

        return loc;
    }

    /**
     * Runs the four checks in order; each one starts its own request, so several permission
     * prompts can follow one another.
     */
    public void checkPermissions() {
        checkPermissionsPhone();
        checkPermissionsStorage();
        checkPermissionsLocation();
        checkPermissionsCamera();
    }

    public void checkPermissionsPhone() {
        System.out.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        // Runtime permissions exist only from API 23 (Android 6.0); on older versions nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //this means its 6.0
            // This logs the CALL_PHONE status, but the check and the request below use
            // READ_PHONE_STATE under request code MY_PERMISSION_CALL_PHONE.
            System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.CALL_PHONE));
            //if permission is not granted, this if will execute
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) { //0
                System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
                ActivityCompat.requestPermissions(  //this will pop up the request for permission
                        this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSION_CALL_PHONE  //this is called request code- this will be checked on callback
                );
            }
        }
    }

    public void checkPermissionsStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //this means its 6.0
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_WRITE_EXTERNAL_STORAGE
                );
            }
        }
    }

    public void checkPermissionsLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //this means its 6.0
            // Coarse location is requested only when fine location is already granted, so at most
            // one location prompt is made per call.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSION_ACCESS_FINE_LOCATION
                );
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_ACCESS_COARSE_LOCATION
                );
            }
        }
    }

    public void checkPermissionsCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //this means its 6.0
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSION_CAMERA
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        System.out.println("reqestcodevalue: " + requestCode);
        if (!check_permission) {
            check_permission = true;
            // The "package:" URI tells the settings screen which app to show; NEW_TASK starts it
            // in its own task.
            Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName()));
            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
            myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
        }
    }
}
