/*
 * Lists the orders in status 2 and lets the driver tick rows and record them as picked up.
 * onCreate sizes the row columns from the display width, reads the scan switches from the settings
 * table and a preference, and wires the header count buttons and the pick-up button. `isChecked`
 * holds one flag per row of the adapter's cursor; the checkbox listeners in `OrderAdapter` set it,
 * and the pick-up handler reads it. Pickups either go to a scan screen or are written directly
 * through `rcoMobileDBHelper`. Orders with zero packages go through a reason dialog, and both
 * paths add to the shared `accepted` counter. `initCounts` refreshes the status counts and closes
 * the screen once no order is left in status 2.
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
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class rcoMobileAcceptedOrders extends ListActivity implements AdapterView.OnItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String LogTAG = "rcoMobile";
    /**
     * Id of the status-bar notification that onCreate cancels when this screen opens.
     */
    private static final int AC_NOTIFICATION_ID = 3;
    /**
     * Adapter over the order cursor; the pick-up handler reads its cursor by row position, and
     * initializeList replaces it on every reload.
     */
    SimpleCursorAdapter notes;
    /**
     * One flag per cursor row, indexed by cursor position. initializeList recreates it all false,
     * so every list reload (including each onResume) drops the current selection.
     */
    boolean[] isChecked;
    /**
     * Reassigned from getWritableDatabase in several methods and closed in onDestroy.
     */
    private SQLiteDatabase db;
    private rcoMobileDBHelper mOpenHelper;
    ListView unaccepted_list;
    Button btnAcceptAll;
    Button btnAcceptSelected;
    Button btnReturn;
    Button btnPickUpSelected;
    Button btnUnAcceptedCount_h;
    Button btnAcceptedCount_h;
    Button btnPickedUpCount_h;
    Button btnSettings;

    private LocationManager locationManager;
    private String provider;
    private ProgressDialog pd;

    /**
     * Stays 0 when measuring fails; getView applies the column widths only while this is above 0.
     */
    private int widthpx = 0; // Display Width
    private int heightpx = 0;
    private int orderid_w;
    private int servicetype_w;
    private int pickupcompany_w;
    private int pucode_w;
    private int deliverycompany_w;
    private int delcode_w;
    private int street_w;
    private int piece_w;
    private int sort_w;
    /**
     * Sort choice read from the "listPref_a" preference. getView also uses it to pick the label of
     * the SortBy column: 2 gives "Ready", 3 gives "Del", and 1 or 4 leaves the column blank.
     */
    private int sort = 1;
    /**
     * The three scan switches come from the settings table; disablescanning comes from a user
     * preference and overrides both routing switches when true.
     */
    private boolean ScanPackages = false;
    private boolean ScanOnPickup = false;
    private boolean ScanOnDelivery = false;
    private boolean disablescanning = false;

    /**
     * Of these codes, only MY_PERMISSION_CALL_PHONE is passed to a request: checkPermissions uses
     * it for the combined request.
     */
    int MY_PERMISSION_CALL_PHONE = 1;
    int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
    int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
    int MY_PERMISSION_CAMERA = 5;
    /**
     * Becomes true after the first permission result, so the app-details settings screen opens at
     * most once per activity instance.
     */
    boolean check_permission = false;
    // What the checks find missing goes out in one request; a second request while one is pending is refused.
    ArrayList<String> missingPermissions = new ArrayList<String>();
    /**
     * Set when the combined request goes out and cleared in onRequestPermissionsResult.
     */
    boolean askingPermissions = false;

    /**
     * Request code used when opening the app-details settings screen; onActivityResult hands every
     * result, this one included, to the scan parser.
     */
    private static final int REQUEST_APP_SETTINGS = 168;
    private NotificationManager nm;
    /**
     * Running count of orders picked up by one tap of the pick-up button. It is reset at the start
     * of the tap and increased both by direct pickups and by the reason dialog's Done button, so a
     * dialog's total includes the direct pickups that came before it.
     */
    private int accepted = 0;

    TextView headerTitle;
    TextView txtPkgs;

    /**
     * Reason id from the most recent spinner selection, or 0 when the selected row could not be
     * read; read by the Done and Cancel buttons of the reason dialog.
     */
    private int selectedReason = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A custom title must be requested before setContentView, and its layout can only be set
        // after it; this order must be kept.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_ccmobileacceptedlist);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        final AlertDialog ad = new AlertDialog.Builder(this).create();
        Context context = getApplicationContext();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(AC_NOTIFICATION_ID);

        // Runs again in onResume, so anything still missing is asked for again when the user
        // returns.
        checkPermissions();

        Display display = getWindowManager().getDefaultDisplay();
        try {
            // Column widths are fractions of the display width
            widthpx = display.getWidth();
            heightpx = display.getHeight();
            // A fifth of the width is held back, and each column gets a share of the rest. For a
            // width of 1080: extra_w is 216 and 864 remains, so orderid_w is 259, servicetype_w
            // 172, sort_w 345, the 0.60 columns 518 and the 0.30 columns 259.
            int extra_w = (int) (widthpx * 0.2);
            orderid_w = (int) ((widthpx - extra_w) * 0.30);
            servicetype_w = (int) ((widthpx - extra_w) * 0.20);
            sort_w = (int) ((widthpx - extra_w) * 0.40);

            pickupcompany_w = (int) ((widthpx - extra_w) * 0.60);
            pucode_w = (int) ((widthpx - extra_w) * 0.30);
            deliverycompany_w = (int) ((widthpx - extra_w) * 0.60);
            delcode_w = (int) ((widthpx - extra_w) * 0.30);
            street_w = (int) ((widthpx - extra_w) * 0.60);
            piece_w = (int) ((widthpx - extra_w) * 0.30);
        } catch (Exception ex) {
            Log.e(LogTAG, ex.getMessage() + "");
            widthpx = 0;
            heightpx = 0;
            orderid_w = 0;
            servicetype_w = 0;
            pickupcompany_w = 0;
            deliverycompany_w = 0;
            pucode_w = 0;
            delcode_w = 0;
            street_w = 0;
            piece_w = 0;
            sort_w = 0;
        }
        mOpenHelper = new rcoMobileDBHelper(context);
        db = mOpenHelper.getWritableDatabase();

        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("Accepted");

        // The name of the default preferences file; the same file supplies the sort preferences in
        // initializeList.
        SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
        disablescanning = appPrefs.getBoolean("chkDisableScanning", false);

        // Reads the first settings row. A switch is on only for "true" or "1" in any letter case,
        // so "TRUE" turns it on while "0" or "yes" leave it off.
        Cursor settings = mOpenHelper.getSettings(db);
        startManagingCursor(settings);
        settings.moveToFirst();
        String scan = settings.getString(settings.getColumnIndex("ScanPackages"));
        if (scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1")) {
            ScanPackages = true;
        } else {
            ScanPackages = false;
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


        btnUnAcceptedCount_h = (Button) findViewById(R.id.btnUnAcceptedCount_h);
        btnAcceptedCount_h = (Button) findViewById(R.id.btnAcceptedCount_h);
        btnPickedUpCount_h = (Button) findViewById(R.id.btnPickedUpCount_h);
        btnSettings = (Button) findViewById(R.id.btnSettings);


        // The header shows the three status lists; the accepted button is greyed out and disabled
        // because this screen already shows that list.
        Drawable img = getResources().getDrawable(R.drawable.ic_box_unaccepted);
        btnUnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        btnUnAcceptedCount_h.setEnabled(true);
        btnUnAcceptedCount_h.setClickable(true);

        img = getResources().getDrawable(R.drawable.ic_box_accepted_grey);
        btnAcceptedCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        btnAcceptedCount_h.setEnabled(false);
        btnAcceptedCount_h.setClickable(false);

        img = getResources().getDrawable(R.drawable.ic_box_pickedup);
        btnPickedUpCount_h.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        btnPickedUpCount_h.setEnabled(true);
        btnPickedUpCount_h.setClickable(true);

        btnReturn = (Button) findViewById(R.id.btnReturn);
        btnPickUpSelected = (Button) findViewById(R.id.btnPickUpSelected);

        // Placeholders for the counts; initCounts overwrites them with database values.
        btnUnAcceptedCount_h.setText("0");
        btnAcceptedCount_h.setText("0");
        btnPickedUpCount_h.setText("0");

        // initCounts can call finish() here when no accepted orders remain. initializeEvents sets
        // the list listeners before initializeList attaches the adapter.
        initCounts();
        initializeEvents();
        initializeList();

        btnPickUpSelected.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The location is taken once per tap and reused for every pickup in it, including
                // those recorded later from a reason dialog.
                float[] loc = GetGeoLocation();
                int count = 0;
                accepted = 0;
                String message;
                int LBCUnscannedCount = 0;
                ArrayList<String> unscannedorders = new ArrayList<>();

                ArrayList<String> orders = new ArrayList<>();

                Cursor c = notes.getCursor();
                // The progress dialog and the rotation lock cover only the selection loop; both
                // are released before any result dialog appears.
                pd = ProgressDialog.show(rcoMobileAcceptedOrders.this, "", "Processing. Please wait...", true);
                mLockScreenRotation();
                String OrderID;
                String unreadyOrders = "";

                // isChecked has the same length as the adapter cursor, so each index is also the
                // cursor position to move to.
                for (int idx = 0; idx < isChecked.length; idx++) {
                    if (isChecked[idx]) {
                        c.moveToPosition(idx);
                        OrderID = c.getString(c.getColumnIndex("OrderNo"));
                        String LocationBarcode = c.getString(c.getColumnIndex("LocationBarcode"));
                        // A selected order with an empty or null LocationBarcode counts as
                        // unscanned; any such order routes the scan path to the location-barcode
                        // screen.
                        if (TextUtils.isEmpty(LocationBarcode)) {
                            unscannedorders.add(OrderID);
                            LBCUnscannedCount++;
                        }
                        orders.add(OrderID);
                        count++;
                        // PickupTime is parsed as "yyyy-MM-dd HH:mm:ss" in the device time zone.
                        // If the time is 10:00 and the order is ready at 10:30, the order is added
                        // to unreadyOrders.
                        Date puDate = ConvertToDate(c.getString(c.getColumnIndex("PickupTime")));
                        // An order without a readable ready time is not held back.
                        if(puDate != null && System.currentTimeMillis()<puDate.getTime()){
                            if(!TextUtils.isEmpty(unreadyOrders)){
                                unreadyOrders+=", ";
                            }
                            unreadyOrders+=OrderID;
                        }
                    }
                }
                pd.dismiss();
                mUnLockScreenRotation();

                // A single unready order stops the whole tap: nothing is picked up, and the list
                // is not reloaded, so the ticks stay.
                if(!TextUtils.isEmpty(unreadyOrders)){
                    String alertMessage;
                    // A comma means at least two order numbers were joined, so the plural wording
                    // is used. "A1, B2" gives "The orders A1, B2 are not ready for pickup now."
                    if(unreadyOrders.indexOf(',')>0){
                        alertMessage="The orders "+unreadyOrders+" are not ready for pickup now.";
                    }else{
                        alertMessage="The order "+unreadyOrders+" is not ready for pickup now.";
                    }
                    new AlertDialog.Builder(rcoMobileAcceptedOrders.this).setTitle("Pickup Failed")
                            .setMessage(alertMessage)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).create().show();
                }else {

                    if (count < 1) {
                        message = String.valueOf("Need to select at least 1 order.");
                        ad.setTitle("Results");
                        ad.setMessage(message);
                        ad.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ad.dismiss();
                            }
                        });
                        ad.show();
                    }else if (orders.size() > 1 && isZeroPkgsPresent(orders)) {
                        message = String.valueOf("One or more orders contain zero packages");
                        ad.setTitle("No Packages");
                        ad.setMessage(message);
                        ad.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ad.dismiss();
                            }
                        });
                        ad.show();
                    } else {
                        Intent z;
                        String[] OrderList = orders.toArray(new String[orders.size()]);
                        String[] UnscannedOrderList = unscannedorders.toArray(new String[unscannedorders.size()]);
                        // ScanPackages is checked before ScanOnPickup, but both branches send the
                        // same extras. The only difference between targets is the location-barcode
                        // screen when any selected order is unscanned, otherwise the package list.
                        // In this path nothing is written here, and accepted stays 0.
                        if (ScanPackages && !disablescanning) {
                            if (LBCUnscannedCount > 0) {
                                z = new Intent(rcoMobileAcceptedOrders.this, rcoMobileLocationBarcodeScan.class);
                            } else {
                                z = new Intent(rcoMobileAcceptedOrders.this, rcoMobilePackageList.class);
                            }
                            z.putExtra("UnscannedOrders", UnscannedOrderList);
                            z.putExtra("OrderNo", "x");
                            z.putExtra("OrderType", 2);
                            z.putExtra("Mode", "Multi");
                            z.putExtra("Orders", OrderList);
                            startActivity(z);
                        } else if (ScanOnPickup && !disablescanning) {
                            if (LBCUnscannedCount > 0) {
                                z = new Intent(rcoMobileAcceptedOrders.this, rcoMobileLocationBarcodeScan.class);
                            } else {
                                z = new Intent(rcoMobileAcceptedOrders.this, rcoMobilePackageList.class);
                            }
                            z.putExtra("UnscannedOrders", UnscannedOrderList);
                            z.putExtra("OrderNo", "x");
                            z.putExtra("OrderType", 2);
                            z.putExtra("Mode", "Multi");
                            z.putExtra("Orders", OrderList);
                            startActivity(z);
                        } else {
                            // Direct path: walks the ticked rows again and looks up the package
                            // count of each order.
                            for (int i = 0; i < isChecked.length; i++) {
                                if (isChecked[i]) {
                                    c.moveToPosition(i);
                                    OrderID = c.getString(c.getColumnIndex("OrderNo"));
                                    orders.add(OrderID);
                                    db = mOpenHelper.getWritableDatabase();
                                    int pkgCount = mOpenHelper.GetPackageCounts(db, OrderID);
                                    if (pkgCount == 0) {
                                        // The reason dialog does not block, so the loop carries
                                        // on. That order is picked up only if Done is pressed
                                        // later, and it is then added to accepted at that point.
                                        showNoPackageReasonDialog(db, OrderID, loc);
                                    } else {
                                        // The helper's return value is added to accepted; the
                                        // results dialog below counts only these direct pickups.
                                        int resp = mOpenHelper.PickUpOrderSingle(db, OrderID, loc);
                                        accepted += resp;
                                    }
                                }
                            }
                        }
                    }
                    // The results dialog appears only when something was picked up directly; the
                    // scan path and orders waiting on reason dialogs give no dialog here.
                    if (accepted > 0) {
                        message = String.valueOf(accepted) + " Orders Picked Up";

                        ad.setTitle("Results");
                        ad.setMessage(message);

                        ad.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ad.dismiss();
                            }
                        });

                        ad.show();
                    }
                    // Reloading clears every tick and can finish the screen through initCounts. In
                    // the scan path this runs right after the next screen is started.
                    initializeList();
                    initCounts();
                }

            }
        });

        // The header count buttons switch to another status list by action string and close this
        // screen.
        btnUnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i;
                i = new Intent("com.jaldedor.rcoMobileUnacceptedOrders");
                startActivity(i);
                finish();
            }
        });

        btnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        btnPickedUpCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i;
                i = new Intent("com.jaldedor.rcoMobilePickedUpOrders");
                startActivity(i);
                finish();
            }
        });

        btnReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the preferences screen without finishing; onResume then reloads the list with any
        // new sort choice.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i;
                i = new Intent("com.jaldedor.rcoUserPrefs");
                startActivity(i);
            }
        });

    }

    /**
     * Shows the custom dialog for no pkg reason
     *
     * @param db,     SQLiteDatabase
     * @param orderId , String
     */
    public void showNoPackageReasonDialog(final SQLiteDatabase db, final String orderId, final float[] loc) {
        // One dialog per zero-package order. It shows the reason list, pre-selects a reason
        // already stored for the order, and on Done records the pickup together with the reason
        // and the extra text.
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(
                rcoMobileAcceptedOrders.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        alertDialog.setView(dialogView);
        final EditText reasonEditText = (EditText) dialogView.findViewById(R.id.no_pkg_additional_info_edit_text);
        final Spinner reasonSpinner = (Spinner) dialogView.findViewById(R.id.no_pkg_reason_spinner);
        // no pkg reasons cursor
        Cursor cursor = mOpenHelper.GetNoPackageReasons(db);
        // orders cursor .. for fetching no pkg reason id for one order
        Cursor ordersCursor = mOpenHelper.GetOrderDetails(db, orderId);
        // ordersstatus cursor
        Cursor orderStatusCursor = mOpenHelper.GetOrderStatusNoPkgReasons(db, orderId);
        //managing cursors
        startManagingCursor(cursor);
        startManagingCursor(ordersCursor);
        startManagingCursor(orderStatusCursor);
        //spinner field
        String[] columns = new String[]{"NoPkgReason"};
        int[] to = new int[]{android.R.id.text1};
        //spinner adapter
        SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(rcoMobileAcceptedOrders.this,
                android.R.layout.simple_spinner_item, cursor, columns, to);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner adapter keeps using this cursor; only the activity stops managing it.
        stopManagingCursor(cursor);
        // setting the adapter to spinner
        reasonSpinner.setAdapter(mAdapter);
        // selecting the old selected reason
        int noPkgReasonId = 0;
        if (ordersCursor.moveToFirst()) {
            noPkgReasonId = ordersCursor.getInt(ordersCursor.getColumnIndex("NoPkgReasonId"));
            if (noPkgReasonId == 0) {
                //using cursor we trying to get reason id
                if (orderStatusCursor.moveToFirst()) {
                    noPkgReasonId = orderStatusCursor.getInt(orderStatusCursor.getColumnIndex("NoPkgReasonId"));
                }
            }
        }
        int cpos = 0;
        if (noPkgReasonId != 0) {//if reasonId fetched
            int temp;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Finds the spinner position whose NoPkgReasonID matches the stored id; cpos stays
                // 0 when there is no match. With reason ids 3, 5 and 7 and a stored id of 5, cpos
                // becomes 1.
                if (cursor.moveToFirst()) {
                    cursor.moveToPosition(i);
                    temp = cursor.getInt(cursor.getColumnIndex("NoPkgReasonID"));
                    if (temp == noPkgReasonId) {
                        cpos = i;
                        break;
                    }
                }
            }
            //setting the fetched data to view elements, from the row that gave the reason id
            Cursor reasonRow = orderStatusCursor.getPosition() == 0 ? orderStatusCursor : ordersCursor;
            String noPkgAddInfo = reasonRow.getString(reasonRow.getColumnIndex("NoPkgAddInfo"));
            reasonEditText.setText(noPkgAddInfo);
            // Setting the selection also fires onItemSelected, which shows or hides the text box
            // for the restored reason.
            reasonSpinner.setSelection(cpos);
        }
        //adding a listener for spinner for showing/hiding info edit text
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // For a cursor adapter, the selected item is the reason cursor moved to the chosen
                // row.
                Cursor c = (Cursor) reasonSpinner.getSelectedItem();
                startManagingCursor(c);
                int selected;
                try {
                    //getting selected show/hide edit box value
                    selected = c.getInt(c.getColumnIndex("NoPkgReasonID"));
                    selectedReason = selected;
                } catch (Exception e) {
                    selected = 0;
                    selectedReason = 0;
                }
                stopManagingCursor(c);
                // A fresh reason query is scanned for the selected id. The box is shown only when
                // NoPkgAdditionalInfoNeeded is exactly "True", so "true" or an empty value hides
                // it.
                Cursor cReasons = mOpenHelper.GetNoPackageReasons(db);
                startManagingCursor(cReasons);
                cReasons.moveToFirst();
                //loop for cursor
                while (!cReasons.isAfterLast()) {
                    //if reason id = show/hide value.. then break
                    if (cReasons.getInt(cReasons.getColumnIndex("NoPkgReasonID")) == selected) {
                        boolean IsAddiotnalInfoNeeded = TextUtils.equals(cReasons.getString(cReasons
                                .getColumnIndex("NoPkgAdditionalInfoNeeded")), "True");
                        if (IsAddiotnalInfoNeeded) {
                            reasonEditText.setVisibility(View.VISIBLE);
                            reasonEditText.requestFocus();
                        } else {
                            reasonEditText.setVisibility(View.GONE);
                        }
                        // Clearing the hidden box keeps earlier text from being saved with a
                        // reason that takes no extra info.
                        if (!IsAddiotnalInfoNeeded) {
                            reasonEditText.setText("");
                        }

                        break;
                    }
                    cReasons.moveToNext();

                }
                stopManagingCursor(cReasons);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        alertDialog.setTitle("Reason for no packages");
        //positive button action listener (Done button action)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Done",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //if additional info needed and text is empty
                        if (reasonEditText.getVisibility() == View.VISIBLE &&
                                reasonEditText.getText().toString().trim().length() == 0) {
                            String message = "Additional Info should not be empty";
                            final AlertDialog alertDialog = new AlertDialog.Builder(rcoMobileAcceptedOrders.this).create();
                            alertDialog.setTitle("Warning");
                            alertDialog.setMessage(message);
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        } else {
                            String message;
                            String noPkgAddInfo = reasonEditText.getText().toString();
                            // The pickup is written with the reason from the most recent spinner
                            // selection and the typed text. The return value joins the tap's
                            // shared accepted count, so two direct pickups plus this one report "3
                            // Orders Picked Up".
                            int resp = mOpenHelper.PickUpOrderSingleWithNoPkgReason(db, orderId, loc, selectedReason, noPkgAddInfo);
                            accepted += resp;
                            if (accepted > 0) {

                                message = String.valueOf(accepted) + " Orders Picked Up";

                                final AlertDialog alertDialog = new AlertDialog.Builder(rcoMobileAcceptedOrders.this).create();
                                alertDialog.setTitle("Results");
                                alertDialog.setMessage(message);

                                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                            }
                            // Reloading drops any remaining ticks and may finish the screen once
                            // no accepted orders are left.
                            initializeList();
                            initCounts();
                        }
                    }
                });
        //negative button action listener (Cancel button action)
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel does not pick up the order. It passes the chosen reason and text
                        // to InsertIntoOrderStatus with empty and zero values for the other
                        // arguments, and it refreshes nothing.
                        String noPkgAddInfo = reasonEditText.getText().toString();
                        mOpenHelper.InsertIntoOrderStatus(db, orderId, "", "", loc, 0, "", 0, "", 0, selectedReason, noPkgAddInfo);
                    }
                });
        alertDialog.show();
    }

    /**
     * Finds whether any of the given orders contains zero packages
     *
     * @param orders, String ArrayList
     * @return boolean
     */
    private boolean isZeroPkgsPresent(ArrayList<String> orders) {
        // Stops at the first order with a package count of 0; an empty list returns false.
        db = mOpenHelper.getWritableDatabase();
        for (String orderID :
                orders) {
            if (mOpenHelper.GetPackageCounts(db, orderID) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database connection the activity kept reopening through getWritableDatabase.
        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reload resets the ticks and rereads the sort preferences; initCounts may then
        // finish the screen before the GPS and permission checks run.
        initializeList();
        initCounts();
        gpstracker();
        checkPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scan parser receives every result, including the one from the settings screen; a
        // toast appears only when the parser recognises a result.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            Toast.makeText(this, "Scan Result: " + scanResult.getContents(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    /*
     * Initialize the Button Counters which show Counts of Orders based on Status
	 */
    public void initCounts() {
        // Statuses missing from the count query keep "0".
        btnUnAcceptedCount_h.setText("0");
        btnAcceptedCount_h.setText("0");
        btnPickedUpCount_h.setText("0");

        db = mOpenHelper.getWritableDatabase();

        Cursor cnt = mOpenHelper.GetOrderCounts(db);
        startManagingCursor(cnt);

        String[] ss = {"Count", "OrderStatus"};

        cnt.moveToFirst();
        while (cnt.isAfterLast() == false) {
            // Status "1" maps to the unaccepted button, "2" to the accepted button and "4" to the
            // picked-up button; rows with any other status are ignored.
            if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("1")) {
                btnUnAcceptedCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));

            } else if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("2")) {
                btnAcceptedCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
            } else if (cnt.getString(cnt.getColumnIndex("OrderStatus")).equals("4")) {
                btnPickedUpCount_h.setText(cnt.getString(cnt.getColumnIndex("Count")));
            }
            cnt.moveToNext();
        }
        stopManagingCursor(cnt);
        // A status list with no orders gets a disabled header button.
        if (btnUnAcceptedCount_h.getText().equals("0") | btnUnAcceptedCount_h.getText().equals("")) {
            btnUnAcceptedCount_h.setEnabled(false);
        } else {
            btnUnAcceptedCount_h.setEnabled(true);
        }

        // With no accepted orders left, this screen has nothing to show and closes itself; this
        // can happen during onCreate and after any pickup.
        if (btnAcceptedCount_h.getText().equals("0") | btnAcceptedCount_h.getText().equals("")) {
            finish();
        }

        if (btnPickedUpCount_h.getText().equals("0") | btnPickedUpCount_h.getText().equals("")) {
            btnPickedUpCount_h.setEnabled(false);
        } else {
            btnPickedUpCount_h.setEnabled(true);
        }
    }

    /*
     * Initialize the List with Orders
     */
    public void initializeList() {
        // The column-to-view mapping is passed to the base adapter, but getView fills every view
        // itself.
        String[] from = new String[]{
                "OrderNo",
                "Service",
                "PickupCompanyName",
                "PUAddressCode",
                "DeliveryCompanyName",
                "PickupStreet",
                "DELAddressCode",
                "PackageCount"
        };

        int[] to = new int[]{
                R.id.OrderNo,
                R.id.ServiceType,
                R.id.PickupCompany,
                R.id.PUCode,
                R.id.DeliveryCompany,
                R.id.Street,
                R.id.DELCode,
                R.id.PackageCount
        };

        SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
        // The sort field and direction are stored as strings and default to "1"; a value that is
        // not a number makes parseInt throw NumberFormatException.
        sort = Integer.parseInt(appPrefs.getString("listPref_a", "1"));
        int sortdir = Integer.parseInt(appPrefs.getString("listord_a", "1"));
        db = mOpenHelper.getWritableDatabase();

        // Only orders in status 2 are selected, ordered by the chosen field and direction.
        Cursor c = mOpenHelper.cursorSelectOrders(db, 2, sort, sortdir);
        // Sized to the new cursor so each flag lines up with a row position.
        isChecked = new boolean[c.getCount()];
        for (int i = 0; i < isChecked.length; i++) {
            isChecked[i] = false;
        }

        notes = new OrderAdapter(rcoMobileAcceptedOrders.this, R.layout.activity_ccmobileorderrow, c, from, to);
        setListAdapter(notes);
    }

    /*
     * Adds the Action Lister to List
     */
    public void initializeEvents() {
        unaccepted_list = getListView();
        // Lets row clicks reach the list even though each row holds a checkbox.
        unaccepted_list.setItemsCanFocus(false);
        unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        unaccepted_list.setOnItemClickListener(this);

        // A long press is consumed and only logged.
        unaccepted_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                Log.i(LogTAG, "Long Click - pos " + pos);
                return true;
            }
        });
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i;
        String OrderID;
        i = new Intent("com.jaldedor.rcoMobileOrderDetail");
        // The id is the adapter's row id from the cursor's _id column; it is sent as the OrderNo
        // extra with Type 2.
        OrderID = String.valueOf(id);
        i.putExtra("OrderNo", OrderID);
        i.putExtra("Type", 2);

        startActivity(i);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i;
        String OrderID;
        i = new Intent("com.jaldedor.rcoMobileOrderDetail");
        OrderID = String.valueOf(id);
        i.putExtra("OrderNo", OrderID);
        i.putExtra("Type", 2);
        startActivity(i);
    }

    /**
     * Returns {latitude, longitude} from the last known fix of the best provider, chosen with
     * empty criteria and without requiring it to be enabled; no new fix is requested. The result
     * is {0, 0} when there is no fix, when permission is missing, or on any other error.
     */
    public float[] GetGeoLocation() {
        float[] loc;
        try {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            provider = locationManager.getBestProvider(criteria, false);
            // Get the location from the given provider
            Location location = locationManager.getLastKnownLocation(provider);
            float Longitude;
            float Latitude;
            if (location != null) {
                Log.i(LogTAG, "GPS Provider " + provider + " has been selected.");
                Latitude = (float) (location.getLatitude());
                Longitude = (float) (location.getLongitude());
            } else {
                Longitude = 0;
                Latitude = 0;
                Log.i(LogTAG, "Location Not Found");
                System.out.println("Location Not found.");
            }
            loc = new float[]{Latitude, Longitude};

        } catch (SecurityException es) {
            loc = new float[]{0.0f, 0.0f};
        } catch (Exception e) {
            loc = new float[]{0.0f, 0.0f};
        }
        return loc;
    }

    /**
     * Pins the current orientation so a rotation cannot recreate the activity while the progress
     * dialog is showing; an orientation that is neither portrait nor landscape is left as it is.
     */
    private void mLockScreenRotation() {
        Log.i(LogTAG, "Locking Screen Rotation");
        // Stop the screen orientation changing during an event
        switch (this.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    private void mUnLockScreenRotation() {
        Log.i(LogTAG, "Unlocking Screen Rotation");
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device time zone; text that does not parse gives null,
     * and callers then skip the date.
     */
    private Date ConvertToDate(String dateString) {
        Date date = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {

            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.e(LogTAG, e.getMessage() + "");
        }
        return date;
    }

    private String GetShortDate(Date date) {
        // Month and day only; the 5th of March becomes "03/05".
        SimpleDateFormat Datefmt = new SimpleDateFormat("MM/dd");
        StringBuilder sDate = new StringBuilder(Datefmt.format(date));
        return sDate.toString();
    }

    /**
     * 12-hour clock with an unpadded hour and a two-digit minute. 0:05 gives "12:05 AM", 12:30
     * gives "12:30 PM", 15:07 gives "3:07 PM" and 9:45 gives "9:45 AM".
     */
    private String GetTimeAsString(Date date) {
        String meridian;
        String hour;
        int hours = date.getHours();
        int minutes = date.getMinutes();
        if (hours > 12) {
            meridian = "PM";
            hour = String.valueOf(hours - 12);
        } else if (hours == 0 | hours == 12) {
            meridian = (hours == 0) ? "AM" : "PM";
            hour = "12";
        } else {
            meridian = "AM";
            hour = String.valueOf(hours);
        }

        String minute;
        if (minutes < 10) {
            minute = "0" + String.valueOf(minutes);
        } else {
            minute = String.valueOf(minutes);
        }

        return hour + ":" + minute + " " + meridian;
    }

    /**
     * When GPS is off, shows a dialog that Back and outside taps cannot close. Its only button
     * opens the location settings and finishes this screen; any exception is just logged.
     */
    private void gpstracker() {
        try {
            if (!CheckGpsStatus()) {
                final AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setCancelable(false); // This blocks the 'BACK' button
                ad.setCanceledOnTouchOutside(false);
                ad.setTitle("GPS Disabled");
                ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");

                // Setting Settings button
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ad.dismiss();
                        Intent intent1 = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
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
     * Only the GPS provider is checked; a network-only location setting still counts as disabled.
     */
    public boolean CheckGpsStatus() {
        Log.i(LogTAG, "Checking whether the GPS is enabled or not.");

        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);

        boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(LogTAG, "GPS Enabled: " + GpsStatus);
        return GpsStatus;
    }

    /* method that calls all permission methods, then asks for all that is missing in one request
       unless one is pending */
    public void checkPermissions() {
        // The list is cleared first so each call requests only what is missing right now.
        missingPermissions.clear();
        checkPermissionsPhone();
        checkPermissionsStorage();
        checkPermissionsLocation();
        checkPermissionsCamera();
        if (!missingPermissions.isEmpty() && !askingPermissions) {
            askingPermissions = true;
            // All missing permissions go out in one request under the MY_PERMISSION_CALL_PHONE
            // code.
            ActivityCompat.requestPermissions(rcoMobileAcceptedOrders.this, missingPermissions.toArray(new String[0]), MY_PERMISSION_CALL_PHONE);
        }
    }

    /**
     * The check and the logging run only on API 23 and later, where permissions are granted at run
     * time. The logged value is for CALL_PHONE; the permission actually checked and added is
     * READ_PHONE_STATE.
     */
    public void checkPermissionsPhone() {
        System.out.println("Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(rcoMobileAcceptedOrders.this, android.Manifest.permission.CALL_PHONE));
            if (ContextCompat.checkSelfPermission(rcoMobileAcceptedOrders.this,
                    android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
                missingPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
            }
        }
    }

    public void checkPermissionsStorage() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(rcoMobileAcceptedOrders.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Coarse location is added only when fine location is already granted but coarse is not.
     */
    public void checkPermissionsLocation() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(rcoMobileAcceptedOrders.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

            } else if (ContextCompat.checkSelfPermission(rcoMobileAcceptedOrders.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
    }

    public void checkPermissionsCamera() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(rcoMobileAcceptedOrders.this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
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
     * Draws each order row from its own copy of the cursor and keeps the row checkboxes in step
     * with isChecked.
     */
    public class OrderAdapter extends SimpleCursorAdapter {
        ListActivity context;

        Cursor c;

        public OrderAdapter(ListActivity context, int rowContact, Cursor cursor, String[] from, int[] to) {
            super(context, rowContact, cursor, from, to);
            this.context = context;
            c = cursor;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = new ViewHolder();

            LayoutInflater inflater = context.getLayoutInflater();
            View view = inflater.inflate(R.layout.activity_ccmobileorderrow, parent, false);

            mViewHolder.cb = (CheckBox) view.findViewById(R.id.chkSelected);
            mViewHolder.OrderNo = (TextView) view.findViewById(R.id.OrderNo);
            mViewHolder.ServiceType = (TextView) view.findViewById(R.id.ServiceType);
            mViewHolder.PickupCompany = (TextView) view.findViewById(R.id.PickupCompany);
            mViewHolder.PUCode = (TextView) view.findViewById(R.id.PUCode);
            mViewHolder.DeliveryCompany = (TextView) view.findViewById(R.id.DeliveryCompany);
            mViewHolder.DELCode = (TextView) view.findViewById(R.id.DELCode);
            mViewHolder.Street = (TextView) view.findViewById(R.id.Street);
            mViewHolder.SortBy = (TextView) view.findViewById(R.id.SortBy);
            mViewHolder.PackageCount = (TextView) view.findViewById(R.id.PackageCount);

            view.setTag(mViewHolder);

            // The checkbox is restored before its listener is attached, so restoring the state
            // does not write back to isChecked.
            if (isChecked[position]) {
                mViewHolder.cb.setChecked(true);
            } else {
                mViewHolder.cb.setChecked(false);
            }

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

            c.moveToPosition(position);

            mViewHolder.OrderNo.setText(c.getString(c.getColumnIndex("OrderNo")));
            mViewHolder.ServiceType.setText(c.getString(c.getColumnIndex("Service")));
            mViewHolder.PickupCompany.setText("PU: " + c.getString(c.getColumnIndex("PickupCompanyName")) + ", " + c.getString(c.getColumnIndex("PickupStreet")));
            mViewHolder.PUCode.setText(c.getString(c.getColumnIndex("PUAddressCode")));
            mViewHolder.DeliveryCompany.setText("DEL: " + c.getString(c.getColumnIndex("DeliveryCompanyName")));
            mViewHolder.DELCode.setText(c.getString(c.getColumnIndex("DELAddressCode")));

            // Sort 2 labels the SortBy value "Ready" and sort 3 labels it "Del". A value at 14:05
            // shows as "Ready: MM/dd - 2:05 PM", and a value that does not parse shows only the
            // label.
            if (sort != 1 && sort != 4) { //Pickup or Delivery Time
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
            } else {
                mViewHolder.SortBy.setText("");
            }
            mViewHolder.PackageCount.setText(c.getString(c.getColumnIndex("PackageCount")));

            // Applies the widths computed in onCreate only when measuring succeeded.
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

            // Rows whose ScheduledOrderNo is 0 get a dark blue background; other rows keep the
            // layout's background.
            if (c.getInt(c.getColumnIndex("ScheduledOrderNo")) == 0) {
                view.setBackgroundColor(Color.parseColor("#0D4F8B"));
            }
            return view;
        }

        /**
         * Holds the row's views and is stored as the row's tag.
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
}
