/*
 * Shows the packages of one order, or of several orders in multi mode, as a list read from the
 * local SQLite database, and lets the driver scan barcodes, add packages and complete a pickup or
 * delivery. onCreate reads the order number, order type and mode from the launching intent, sizes
 * the buttons from the screen, and wires the click handlers. initializeList and initCounts reload
 * the cursor-backed rows and the header counters, and onResume runs them again. The Continue
 * button and the Back key compare scancount with TotalPkgs and confirm through the shared dialog
 * ad. They then record pickups through the database helper, ask for a no-package reason, hand off
 * to image capture, or start signature capture for deliveries. Barcode scans go through the ZXing
 * IntentIntegrator and return in onActivityResult, which matches the code against the rows of the
 * list cursor.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.graphics.drawable.Drawable;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * List screen that also receives item clicks and permission results itself; the ActivityCompat
 * callback interface routes the outcome of each requestPermissions call to
 * onRequestPermissionsResult.
 */
public class rcoMobilePackageList extends ListActivity implements
        AdapterView.OnItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Header widgets; the three count buttons show how many orders are in each status, and
     * initCounts fills them.
     */
    TextView headerTitle;
    Button btnUnAcceptedCount_h;
    Button btnAcceptedCount_h;
    Button btnPickedUpCount_h;

    /**
     * Bottom action buttons; in list mode onCreate disables and hides the editing ones.
     */
    Button btnPKLReturn;
    Button btnContinue;
    Button btnScanPackage;
    Button btnAddPackage;
    Button btnAcceptSelected;
    Button btnAcceptAll;
    Button btnBagCountExceptions;
    /**
     * Writable database handle shared by every query here. Many methods reassign it from
     * mOpenHelper.getWritableDatabase() before use, and onDestroy closes it.
     */
    private SQLiteDatabase db;
    private rcoMobileDBHelper mOpenHelper;
    /**
     * Both fields are filled again on each GetGeoLocation call.
     */
    private LocationManager locationManager;
    private String provider;

    /**
     * Holds this ListActivity's own list view once initializeEvents has run.
     */
    ListView unaccepted_list;
    TextView txtPkgs;
    private ProgressDialog pd;
    /**
     * Number of rows in the current list whose Scanned column reads "true" or "1" in any case;
     * because it counts rows of the same cursor, it never exceeds TotalPkgs.
     */
    private int scancount;
    /**
     * Package ID that SavePackage looks for in the list cursor.
     */
    private String CurPackageID;
    private String CurOrderID;
    /**
     * Single order shown outside multi mode, taken from the intent; the bag-count handler may
     * overwrite it with the only order of a multi list.
     */
    private String OrderNo;
    private int TotalPkgs;
    /**
     * Selects the completion flow: 2 runs pickups, 4 runs deliveries, and any other value only
     * changes the wording of the confirmation dialogs.
     */
    private int OrderType;
    /**
     * Text of the last unmatched scan, kept in a field so the Yes handler of the not-found dialog
     * can pass it on.
     */
    private String barcode;
    /**
     * One dialog reused by Continue, Back and the scan-not-found prompt; each use sets its title,
     * message and buttons again before show.
     */
    AlertDialog ad;
    /**
     * A nonzero selectionId makes pickups use the helper overloads that also store selectionId and
     * selectionInfo.
     */
    private int selectionId;
    private String selectionInfo;
    private static final String LogTAG = "rcoMobile";
    /**
     * Request code passed when starting the signature screens.
     */
    public static final int SIGNATURE_ACTIVITY = 1;

    /**
     * Request codes for the permission prompts; onRequestPermissionsResult reacts the same way
     * whichever one arrives.
     */
    int MY_PERMISSION_CALL_PHONE = 1;
    int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
    int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
    int MY_PERMISSION_CAMERA = 5;
    /**
     * Request code used when opening the app-details settings screen.
     */
    private static final int REQUEST_APP_SETTINGS = 168;
    /**
     * Set by the first permission result so the settings screen is opened at most once per
     * activity instance.
     */
    boolean check_permission = false;
    /**
     * Text flags read per order from the database and compared case-insensitively with "true" and
     * "false": whether images are captured, and whether images apply only when the order has no
     * packages.
     */
    String CaputureImgStatus = "false";
    String ReqOnZeroPkg = "false";
    /**
     * Pickup time window as yyyy-MM-dd HH:mm:ss.SSS text. The "N/A" defaults cannot be parsed, and
     * TimeValidation then returns true.
     */
    String StartTime = "N/A";
    String EndTime = "N/A";

    /**
     * Adapter over the current package cursor; onActivityResult and SavePackage walk the cursor it
     * holds.
     */
    SimpleCursorAdapter notes;
    /**
     * Column widths in pixels computed in onCreate; OrderAdapter applies them only when widthpx is
     * above zero.
     */
    private int orderid_w;
    private int pieceno_w;
    private int barcode_w;
    private int exception_w;
    private int condition_w;
    private int widthpx = 0;
    private int heightpx = 0;
    /**
     * Pixel size given to the bottom action buttons.
     */
    private int button_w;
    private int button_h;
    private int sort_w;
    /**
     * Sort preference, read again on every initializeList.
     */
    private int sort = 1;

    /**
     * "list" is read-only, "multi" works on the orders list, and any other value, including the
     * Edit fallback, works on OrderNo alone; every comparison ignores case.
     */
    private String mode = "";
    /**
     * Order numbers from the Orders extra in multi mode; passed on to detail screens and walked
     * when completing.
     */
    private ArrayList<String> orders = new ArrayList<String>();

    /**
     * Per-row check state, sized to the cursor in initializeList and read and written by
     * OrderAdapter through the row position.
     */
    boolean[] isChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView, and the title layout
        // can only be installed after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_ccmobilepackagelist);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.window_title);
        // Permission prompts start before any data is loaded; their answers arrive later in
        // onRequestPermissionsResult.
        checkPermissions();

        ad = new AlertDialog.Builder(this).create();
        Context context = getApplicationContext();
        mOpenHelper = new rcoMobileDBHelper(context);
        db = mOpenHelper.getWritableDatabase();

        // The intent has to carry extras; OrderType and selectionId read as 0 when they are
        // absent, because Bundle.getInt defaults to 0.
        Bundle extras = getIntent().getExtras();
        OrderNo = extras.getString("OrderNo");
        OrderType = getIntent().getExtras().getInt("OrderType");
        selectionId = getIntent().getExtras().getInt("selectionId");
        selectionInfo = getIntent().getExtras().getString("selectionReason");

        try {

            // If reading Mode throws, the screen falls back to Edit, which behaves as single-order
            // editing.
            mode = getIntent().getExtras().getString("Mode");
        } catch (Exception ex) {
            mode = "Edit";
        }

        if (mode.equalsIgnoreCase("multi")) {
            // In multi mode the Orders array is copied, keeping its order, into the orders list
            // that every later multi step uses.
            String[] orderlist = getIntent().getExtras().getStringArray(
                    "Orders");
            for (int c = 0; c < orderlist.length; c++) {
                orders.add(orderlist[c]);
            }

        }
        // TotalPkgs and scancount are set by initializeList. The completion handlers compare the
        // two.
        scancount = 0;
        TotalPkgs = 0;
        // Sizes come from the default display. If anything throws, the catch block sets every
        // column width to zero, so rows keep the widths from their layout.
        Display display = getWindowManager().getDefaultDisplay();
        try {

            widthpx = display.getWidth();
            heightpx = display.getHeight();

            // Worked example for a 1080 by 1920 display: extra_w is 216, so the columns share 864
            // px, giving orderid 345, piece 86, and barcode, exception and condition 432 each.
            // extra_w2 is 108, so button_w is 486, and extra_h2 is 192, so button_h is 172.
            int extra_w = (int) (widthpx * 0.20);
            int extra_w2 = (int) (widthpx * 0.10);
            int extra_h2 = (int) (heightpx * 0.10);

            orderid_w = (int) ((widthpx - extra_w) * 0.4);
            pieceno_w = (int) ((widthpx - extra_w) * 0.1);
            barcode_w = (int) ((widthpx - extra_w) * 0.5);
            exception_w = (int) ((widthpx - extra_w) * 0.5);
            condition_w = (int) ((widthpx - extra_w) * 0.5);
            button_w = (int) ((widthpx - extra_w2) * 0.5);
            button_h = (int) ((heightpx - extra_h2) * 0.1);

        } catch (Exception ex) {
            // Only the column widths are reset here; button_w and button_h keep their values,
            // which stay zero unless they were computed before the failure.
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
        // Header Counts
        btnUnAcceptedCount_h = (Button) findViewById(R.id.btnUnAcceptedCount_h);
        btnAcceptedCount_h = (Button) findViewById(R.id.btnAcceptedCount_h);
        btnPickedUpCount_h = (Button) findViewById(R.id.btnPickedUpCount_h);

        // Each header counter gets a left icon. The accepted counter uses a grey icon and is
        // disabled, and its click handler below is empty.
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

        // PKL
        btnPKLReturn = (Button) findViewById(R.id.btnPKLReturn);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnScanPackage = (Button) findViewById(R.id.btnScanPackage);
        btnAddPackage = (Button) findViewById(R.id.btnAddPackage);
        btnBagCountExceptions = (Button) findViewById(R.id.btnBagCountExceptions);
        // List mode is read-only: add, scan and continue are disabled and hidden, and the
        // bag-count button is hidden as well.
        if (mode.equalsIgnoreCase("list")) {
            btnAddPackage.setEnabled(false);
            btnScanPackage.setEnabled(false);
            btnContinue.setEnabled(false);
            btnAddPackage.setVisibility(View.INVISIBLE);
            btnScanPackage.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);

            btnBagCountExceptions.setVisibility(View.INVISIBLE);
        } else {
            btnAddPackage.setEnabled(true);
            btnScanPackage.setEnabled(true);
            btnContinue.setEnabled(true);
            btnAddPackage.setVisibility(View.VISIBLE);
            btnScanPackage.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
            // Outside list mode the three action buttons take the computed pixel sizes, so each is
            // about half the screen wide.
            btnAddPackage.getLayoutParams().width = button_w;
            btnAddPackage.getLayoutParams().height = button_h;
            btnScanPackage.getLayoutParams().width = button_w;
            btnScanPackage.getLayoutParams().height = button_h;
            btnContinue.getLayoutParams().height = button_h;
            btnContinue.getLayoutParams().width = button_w;

            // Bag-count exceptions are offered only for OrderType 4 outside list mode, and in
            // multi mode only when at most one order is listed.
            if ((OrderType == 4)
                    && (!(mode.equalsIgnoreCase("multi")) || (orders.size() <= 1))) {
                btnBagCountExceptions.setVisibility(View.VISIBLE);
            } else {
                btnBagCountExceptions.setVisibility(View.INVISIBLE);
            }

        }

        // The return button is sized in every mode, list mode included.
        btnPKLReturn.getLayoutParams().height = button_h;
        btnPKLReturn.getLayoutParams().width = button_w;

        btnUnAcceptedCount_h.setText("0");
        btnAcceptedCount_h.setText("0");
        btnPickedUpCount_h.setText("0");


        // initCounts fills the header, initializeEvents sets up the list view, and initializeList
        // loads the rows. onResume runs the two loaders again right after onCreate.
        initCounts();
        initializeEvents();
        initializeList();

        // Bag count exceptions event handler
        btnBagCountExceptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In multi mode with exactly one order, that order becomes OrderNo, so the
                // mismatch screen receives a concrete order number.
                if (mode.equalsIgnoreCase("multi") && orders.size() == 1) {
                    OrderNo = orders.get(0);
                }
                Intent i = new Intent(
                        "com.jaldedor.rcoMobilePackageCountMismatch");
                i.putExtra("OrderNo", OrderNo);
                startActivity(i);
                // Rotation is released before leaving, in case a scan had pinned it.
                mUnLockScreenRotation();
                finish();
            }
        });

        // Add package event handler
        btnAddPackage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // PackageID "0" with Type AddView asks the detail screen for a new package;
                // Scanned false and an empty barcode mark it as entered by hand.
                Intent i = new Intent("com.jaldedor.rcoMobilePackageDetail");
                String PackageID = String.valueOf(0);
                i.putExtra("PackageID", PackageID);
                i.putExtra("Type", "AddView");
                i.putExtra("OrderNo", OrderNo);
                i.putExtra("Barcode", "");
                i.putExtra("Mode", mode);
                i.putExtra("Scanned", false);
                // Multi mode also forwards the whole order list along with OrderNo.
                if (mode.equalsIgnoreCase("Multi")) {
                    String[] OrderList = orders
                            .toArray(new String[orders.size()]);
                    i.putExtra("Orders", OrderList);
                }
                startActivity(i);
                mUnLockScreenRotation();
                finish();
            }

        });

        // Scan Package event handler
        btnScanPackage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Orientation is pinned before the external scanner opens. The handlers that act
                // on the scan result release it again.
                mLockScreenRotation();
                IntentIntegrator integrator = new IntentIntegrator(
                        rcoMobilePackageList.this);
                // initiateScan starts the scanner app for a result, which comes back through
                // onActivityResult.
                integrator.initiateScan();
            }
        });

        // Header shortcuts leave this screen for the list of unaccepted orders or the list of
        // picked-up orders.
        btnUnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent("com.jaldedor.rcoMobileUnacceptedOrders");
                startActivity(i);
                finish();
            }
        });

        // The handler is empty, and the button is disabled above.
        btnAcceptedCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        btnPickedUpCount_h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent("com.jaldedor.rcoMobilePickedUpOrders");
                startActivity(i);
                finish();
            }
        });

        btnPKLReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // List mode and single-order mode go back to the order detail screen; multi mode
                // only finishes, which returns to the screen below it on the back stack.
                if (mode.equalsIgnoreCase("list")) {
                    Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
                    i.putExtra("OrderNo", OrderNo);
                    i.putExtra("Type", OrderType);
                    startActivity(i);
                    finish();
                } else if (mode.equalsIgnoreCase("Multi")) {
                    finish();
                } else {
                    Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
                    i.putExtra("OrderNo", OrderNo);
                    i.putExtra("Type", OrderType);
                    startActivity(i);
                    finish();
                }

            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In list mode Continue only returns to order detail; in the other modes it
                // completes the pickup, delivery or step.
                if (mode.equalsIgnoreCase("list")) {
                    Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
                    i.putExtra("OrderNo", OrderNo);
                    i.putExtra("Type", OrderType);
                    startActivity(i);
                    finish();

                } else {

                    String cnclButton = "";
                    String ConfirmButton = "";
                    // Unequal counts mean some rows are still unscanned, so the user confirms
                    // through the shared dialog before anything is written.
                    if (scancount != TotalPkgs) {
                        String message = "WARNING: All Packages Have Not Been Scanned. ";

                        // OrderType 2 is a pickup and 4 a delivery; any other type uses the
                        // generic step text.
                        if (OrderType == 2) {
                            if (TotalPkgs == 0) {
                                showNoPackageReasonDialog(db, orders.get(0), GetGeoLocation());
                            } else {
                                message = message + "Do you wish to Complete the Pick Up?";
                                cnclButton = "Cancel Pickup";
                                ConfirmButton = "Confirm Pickup";
                            }
                        } else if (OrderType == 4) {
                            message = message
                                    + "Do you wish to Complete the Delivery?";
                            cnclButton = "Cancel Delivery";
                            ConfirmButton = "Confirm Delivery";
                        } else {
                            message = message
                                    + "Do you wish to Complete the Current Order Step?";
                            cnclButton = "Cancel Step";
                            ConfirmButton = "Confirm Step";
                        }

                        ad.setTitle("Warning");
                        ad.setMessage(message);
                        ad.setButton(AlertDialog.BUTTON_POSITIVE,
                                ConfirmButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        // The confirm path reads the location once, and every
                                        // order handled below receives the same coordinates.
                                        ad.dismiss();
                                        float[] loc = GetGeoLocation();

                                        if (mode.equalsIgnoreCase("Multi")) {
                                            String[] OrderList = orders.toArray(new String[orders.size()]);
                                            // Multi pickup: each order is picked up in turn. The
                                            // image-capture check runs only when the list holds
                                            // exactly one order.
                                            if (OrderType == 2) {

                                                int accepted = 0;

                                                for (String order : OrderList) {
                                                    Log.i("rcoMobile",
                                                            "Deliver: "
                                                                    + order);
                                                    db = mOpenHelper
                                                            .getWritableDatabase();
                                                    if (selectionId != 0) {
                                                        mOpenHelper
                                                                .PickUpOrderSingle(
                                                                        db,
                                                                        order,
                                                                        loc,
                                                                        selectionId,
                                                                        selectionInfo);
                                                    } else {
                                                        mOpenHelper.PickUpOrderSingle(db, order, loc);
                                                    }
                                                    // accepted counts the processed orders and is not
                                                    // read afterwards.
                                                    accepted += 1;
                                                    if (OrderList.length == 1) {
                                                        // Image capture decision: the flag is "true", and
                                                        // either ReqOnZeroPkg is "false" or the order has no
                                                        // packages, and the current time is inside the
                                                        // window; this opens CaptureMultiImg. Every other
                                                        // case finishes. Example: flag "true", ReqOnZeroPkg
                                                        // "true" and 3 packages finishes without pictures.
                                                        CaputureImgStatus = mOpenHelper.CaputureImgStatus(db, order);
                                                        ReqOnZeroPkg = mOpenHelper.ReqOnZeroPkgStatus(db, order);
                                                        StartTime = mOpenHelper.GetStartTime(db, order);
                                                        EndTime = mOpenHelper.GetEndTime(db, order);
                                                        if (CaputureImgStatus.equalsIgnoreCase("true")) {
                                                            if (ReqOnZeroPkg.equalsIgnoreCase("false")) {
                                                                // TimeValidation is evaluated once for the log line
                                                                // and again for the decision; both calls read the
                                                                // same StartTime and EndTime.
                                                                System.out.println("TimeValidation: " + String.valueOf(TimeValidation()));
                                                                if (TimeValidation()) {
                                                                    TakePictures_new(order);
                                                                } else {
                                                                    finish();
                                                                }
                                                            } else {
                                                                int pkgcnt = mOpenHelper.GetPackageCounts(db, order);
                                                                if ((pkgcnt == 0)) {

                                                                    if (TimeValidation()) {
                                                                        TakePictures_new(order);
                                                                    } else {
                                                                        finish();
                                                                    }
                                                                } else {

                                                                    finish();
                                                                }
                                                            }

                                                        } else {

                                                            finish();
                                                        }
                                                    }
                                                }
                                                // Runs after the loop in every case, including after
                                                // TakePictures_new or after an inner finish has
                                                // already been called.
                                                finish();
                                            } else if (OrderType == 4) {

                                                // Multi delivery: the array overload of the order
                                                // check below reports whether any listed order is
                                                // flagged, and it appends each flagged order to the
                                                // field list that is sent as an extra.
                                                boolean IsIdexxOrderInList = IsIdexxOrder(OrderList);
                                                Intent i;
                                                // Any flagged order sends the whole batch to the
                                                // delivery cutoff screen, started with mode multi.
                                                // Otherwise batch signature capture starts with a
                                                // request code.
                                                if (IsIdexxOrderInList) {
                                                    i = new Intent(
                                                            rcoMobilePackageList.this, rcoMobileDeliveryCutoff.class);
                                                } else {
                                                    i = new Intent(rcoMobilePackageList.this, CaptureSignatureBatch.class);
                                                }
                                                // Both targets receive ReasonID 0, the flagged list,
                                                // the orders, the coordinates, and TotalPkgs as
                                                // Pieces.
                                                i.putExtra("ReasonID", 0);
                                                i.putExtra("idexxorders", idexxorders
                                                        .toArray(new String[idexxorders.size()]));
                                                i.putExtra("OrderList", OrderList);
                                                i.putExtra("loc", loc);
                                                i.putExtra("Pieces", TotalPkgs);
                                                if (IsIdexxOrderInList) {
                                                    i.putExtra("mode", "multi");
                                                    startActivity(i);
                                                    finish();
                                                } else {
                                                    startActivityForResult(i,
                                                            SIGNATURE_ACTIVITY);
                                                    finish();
                                                }
                                            }
                                        } else {
                                            // Single-order pickup follows the multi branch for
                                            // OrderNo alone and then applies the same
                                            // image-capture decision without the one-order
                                            // condition.
                                            if (OrderType == 2) {
                                                db = mOpenHelper
                                                        .getWritableDatabase();
                                                if (selectionId != 0) {
                                                    mOpenHelper.PickUpOrderSingle(db,
                                                            OrderNo, loc,
                                                            selectionId,
                                                            selectionInfo);
                                                } else {
                                                    mOpenHelper.PickUpOrderSingle(
                                                            db, OrderNo, loc);
                                                }
                                                // The flags and window are read after the pickup is
                                                // written, from the same database handle.
                                                CaputureImgStatus = mOpenHelper.CaputureImgStatus(db, OrderNo);
                                                ReqOnZeroPkg = mOpenHelper.ReqOnZeroPkgStatus(db, OrderNo);
                                                StartTime = mOpenHelper.GetStartTime(db, OrderNo);
                                                EndTime = mOpenHelper.GetEndTime(db, OrderNo);
                                                if (CaputureImgStatus.equalsIgnoreCase("true")) {
                                                    if (ReqOnZeroPkg.equalsIgnoreCase("false")) {
                                                        System.out.println("TimeValidation: " + String.valueOf(TimeValidation()));
                                                        if (TimeValidation()) {
                                                            TakePictures_new(OrderNo);
                                                        } else {
                                                            finish();
                                                        }
                                                    } else {
                                                        int pkgcnt = mOpenHelper.GetPackageCounts(db, OrderNo);
                                                        if ((pkgcnt == 0)) {

                                                            if (TimeValidation()) {
                                                                TakePictures_new(OrderNo);
                                                            } else {
                                                                finish();
                                                            }
                                                        } else {

                                                            finish();
                                                        }
                                                    }

                                                } else {

                                                    finish();
                                                }
                                            } else if (OrderType == 4) {
                                                // The single-order check does not append to the
                                                // flagged list, so the idexxorders extra holds only
                                                // entries that earlier batch checks added.
                                                boolean IsIdexxOrderInList = IsIdexxOrder(OrderNo);
                                                Intent i;
                                                if (IsIdexxOrderInList) {
                                                    i = new Intent(
                                                            rcoMobilePackageList.this,
                                                            rcoMobileDeliveryCutoff.class);
                                                } else {
                                                    i = new Intent(
                                                            rcoMobilePackageList.this,
                                                            CaptureSignature.class);
                                                }
                                                // Same extras as in the multi case, except that
                                                // OrderNo replaces OrderList and the cutoff screen
                                                // gets mode single.
                                                i.putExtra("ReasonID", 0);
                                                i.putExtra(
                                                        "idexxorders",
                                                        idexxorders
                                                                .toArray(new String[idexxorders
                                                                        .size()]));
                                                i.putExtra("OrderNo", OrderNo);
                                                i.putExtra("loc", loc);
                                                i.putExtra("Pieces", TotalPkgs);
                                                if (IsIdexxOrderInList) {
                                                    i.putExtra("mode", "single");
                                                    startActivity(i);
                                                    finish();
                                                } else {
                                                    startActivityForResult(i,
                                                            SIGNATURE_ACTIVITY);
                                                    finish();
                                                }
                                            }
                                        }
                                    }
                                });
                        // Cancelling only closes the dialog; nothing is written.
                        ad.setButton(AlertDialog.BUTTON_NEGATIVE,
                                cnclButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        ad.dismiss();
                                    }
                                });
                        ad.show();
                    } else {
                        // All rows are scanned, so completion runs without a confirmation dialog.
                        float[] loc = GetGeoLocation();
                        if (mode.equalsIgnoreCase("Multi")) {
                            String[] OrderList = orders
                                    .toArray(new String[orders.size()]);
                            if (OrderType == 2) {
                                int accepted = 0;
                                // With no packages at all, the pickup goes through the no-package
                                // reason dialog for the first listed order only, instead of the
                                // per-order loop.
                                if (TotalPkgs == 0) {
                                    showNoPackageReasonDialog(db, orders.get(0), GetGeoLocation());
                                } else {
                                    // Otherwise each order is picked up and the screen finishes;
                                    // this path has no image-capture check.
                                    for (String order : OrderList) {
                                        Log.i("rcoMobile", "Deliver: " + order);
                                        db = mOpenHelper.getWritableDatabase();
                                        if (selectionId != 0) {
                                            mOpenHelper.PickUpOrderSingle(db, order, loc, selectionId,
                                                    selectionInfo);
                                        } else {
                                            mOpenHelper.PickUpOrderSingle(db, order, loc);
                                        }
                                        accepted += 1;
                                    }
                                    finish();
                                }
                            } else if (OrderType == 4) {
                                // Same delivery routing and extras as in the confirmed multi
                                // delivery above.
                                boolean IsIdexxOrderInList = IsIdexxOrder(OrderList);
                                Intent i;
                                if (IsIdexxOrderInList) {
                                    i = new Intent(rcoMobilePackageList.this, rcoMobileDeliveryCutoff.class);
                                } else {
                                    i = new Intent(rcoMobilePackageList.this, CaptureSignatureBatch.class);
                                }
                                i.putExtra("ReasonID", 0);
                                i.putExtra("idexxorders",
                                        idexxorders.toArray(new String[idexxorders
                                                .size()]));
                                i.putExtra("OrderList", OrderList);
                                i.putExtra("loc", loc);
                                i.putExtra("Pieces", TotalPkgs);
                                if (IsIdexxOrderInList) {
                                    i.putExtra("mode", "multi");
                                    startActivity(i);
                                    finish();
                                } else {
                                    startActivityForResult(i,
                                            SIGNATURE_ACTIVITY);
                                    finish();
                                }
                            }
                        } else {
                            // Single pickup: zero packages asks for a reason; otherwise the order
                            // is picked up and the screen finishes, again without image capture.
                            if (OrderType == 2) {
                                db = mOpenHelper.getWritableDatabase();

                                if (TotalPkgs == 0) {
                                    showNoPackageReasonDialog(db, OrderNo, GetGeoLocation());
                                } else {

                                    if (selectionId != 0) {
                                        mOpenHelper.PickUpOrderSingle(db,
                                                OrderNo, loc, selectionId,
                                                selectionInfo);
                                    } else {
                                        mOpenHelper.PickUpOrderSingle(db,
                                                OrderNo, loc);
                                    }
                                    finish();
                                }

                            } else if (OrderType == 4) {
                                // Same routing as the confirmed single delivery, with mode single
                                // for the cutoff screen.
                                boolean IsIdexxOrderInList = IsIdexxOrder(OrderNo);
                                Intent i;
                                if (IsIdexxOrderInList) {
                                    i = new Intent(rcoMobilePackageList.this,
                                            rcoMobileDeliveryCutoff.class);
                                } else {
                                    i = new Intent(rcoMobilePackageList.this,
                                            CaptureSignature.class);
                                }
                                i.putExtra("ReasonID", 0);
                                i.putExtra(
                                        "idexxorders",
                                        idexxorders
                                                .toArray(new String[idexxorders.size()]));
                                i.putExtra("OrderNo", OrderNo);
                                i.putExtra("loc", loc);
                                i.putExtra("Pieces", TotalPkgs);
                                if (IsIdexxOrderInList) {
                                    i.putExtra("mode", "single");
                                    startActivity(i);
                                    finish();
                                } else {
                                    startActivityForResult(i,
                                            SIGNATURE_ACTIVITY);
                                    finish();
                                }
                            }
                        }

                    }
                }
            }
        });

    }

    // Asks for the reason why an order has no packages, then completes the pickup
    public void showNoPackageReasonDialog(final SQLiteDatabase db, final String orderId, final float[] loc) {
        // Builds the dialog from custom_dialog: a spinner of reasons from the database and a text
        // field for extra information. Done confirms and records the pickup with the reason;
        // Cancel stores the chosen reason without completing the pickup.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        alertDialog.setView(dialogView);

        final EditText reasonEditText =
                (EditText) dialogView.findViewById(R.id.no_pkg_additional_info_edit_text);
        final Spinner reasonSpinner =
                (Spinner) dialogView.findViewById(R.id.no_pkg_reason_spinner);

        // Three cursors: every reason for the spinner, the order's own row, and any saved
        // order-status row that holds an earlier reason.
        Cursor cursor = mOpenHelper.GetNoPackageReasons(db);


        Cursor ordersCursor = mOpenHelper.GetOrderDetails(db, orderId);


        Cursor orderStatusCursor = mOpenHelper.GetOrderStatusNoPkgReasons(db, orderId);


        // The cursors are managed only while prefilling and released below; the reasons cursor
        // stays in use as the spinner's data.
        startManagingCursor(cursor);
        startManagingCursor(ordersCursor);
        startManagingCursor(orderStatusCursor);


        // SimpleCursorAdapter needs an _id column in the reasons cursor; each spinner item shows
        // the NoPkgReason text.
        String[] from = new String[]{"NoPkgReason"};
        int[] to = new int[]{android.R.id.text1};
        SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, cursor, from,
                to);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonSpinner.setAdapter(mAdapter);

        String noPkgReasonAddlInfo = "";
        // A saved status row takes precedence over the order row as the source of the earlier
        // reason id and text. With neither row, noPkgReasonId keeps whatever value the field
        // already had.
        if (orderStatusCursor.moveToFirst()) {
            noPkgReasonId = orderStatusCursor.getInt(orderStatusCursor.getColumnIndex("NoPkgReasonId"));
            noPkgReasonAddlInfo = orderStatusCursor.getString(orderStatusCursor.getColumnIndex("NoPkgAddInfo"));
        }
        else if (ordersCursor.moveToFirst()) {
            noPkgReasonId = ordersCursor.getInt(ordersCursor.getColumnIndex("NoPkgReasonId"));
            noPkgReasonAddlInfo = ordersCursor.getString(ordersCursor.getColumnIndex("NoPkgAddInfo"));
        }
        // For pickups the image flags and time window are loaded now; the confirm handler reloads
        // them after the pickup has been written.
        if (OrderType == 2) {
            CaputureImgStatus = mOpenHelper.CaputureImgStatus(db, orderId);
            ReqOnZeroPkg = mOpenHelper.ReqOnZeroPkgStatus(db, orderId);
            StartTime = mOpenHelper.GetStartTime(db, OrderNo);
            EndTime = mOpenHelper.GetEndTime(db, OrderNo);
        }

        // Finds the spinner position of the earlier reason. Example: reasons with ids 3, 5 and 7
        // and a saved id of 5 give cpos 1. An id that is not in the list leaves cpos 0, the first
        // reason. The earlier text is restored only for a nonzero id.
        int cpos = 0;
        if (noPkgReasonId != 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (cursor.moveToFirst()) {
                    cursor.moveToPosition(i);
                    int temp = cursor.getInt(cursor.getColumnIndex("NoPkgReasonID"));
                    if (temp == (noPkgReasonId)) {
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


        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long d) {

                // The selected item is the reasons cursor moved to that row, so its NoPkgReasonID
                // is the chosen reason. If the lookup throws, 0 is stored as the selection.
                Cursor c = (Cursor) reasonSpinner.getSelectedItem();

                startManagingCursor(c);
                int selected;
                try {
                    int index = c.getColumnIndex("NoPkgReasonID");
                    selected = c.getInt(c.getColumnIndex("NoPkgReasonID"));
                    selectedReasonId = selected;
                } catch (Exception ex) {
                    // No package reason available
                    selected = 0;
                    selectedReasonId = 0;
                }

                stopManagingCursor(c);

                // A fresh reasons cursor is scanned for the matching id to read
                // NoPkgAdditionalInfoNeeded. Only the exact text "True" shows the info field and
                // moves focus to it; any other value hides the field and clears typed text. If no
                // row matches, the field is left unchanged.
                Cursor cReasons = mOpenHelper.GetNoPackageReasons(db);
                startManagingCursor(cReasons);
                cReasons.moveToFirst();
                while (!cReasons.isAfterLast()) {
                    if (cReasons.getInt(cReasons.getColumnIndex("NoPkgReasonID")) ==
                            selected) {
                        boolean IsAddiotnalInfoNeeded = TextUtils.equals(cReasons.getString
                                (cReasons.getColumnIndex("NoPkgAdditionalInfoNeeded")), "True");
                        if (IsAddiotnalInfoNeeded) {
                            reasonEditText.setVisibility(View.VISIBLE);
                            reasonEditText.requestFocus();
                        } else {
                            reasonEditText.setVisibility(View.GONE);
                        }
                        if (!IsAddiotnalInfoNeeded) {
                            reasonEditText.setText("");
                        }
                        break;
                    } else {
                        cReasons.moveToNext();
                    }
                }

                stopManagingCursor(cReasons);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        alertDialog.setTitle("Reason for no packages");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Done",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // AlertDialog buttons dismiss their dialog after the listener runs. So
                        // when the info field is visible but blank, the reason dialog is already
                        // closed and this warning is all that follows; the user has to open it
                        // again from Continue.
                        if (reasonEditText.getVisibility() == View.VISIBLE
                                &&
                                reasonEditText.getText().toString().trim().length() == 0) {
                            String message = "Additional Info should not be empty";
                            final AlertDialog alertDialog = new AlertDialog.Builder(rcoMobilePackageList.this).create();
                            alertDialog.setTitle("Warning");
                            alertDialog.setMessage(message);

                            alertDialog.setButton(
                                    AlertDialog.BUTTON_POSITIVE,
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                        } else {

                            // The info text is read when Done is pressed, and the confirmation
                            // handler below captures that value.
                            String noPkgAddInfo = reasonEditText.getText().toString();
                            String message = "Do you wish to Complete the Pick Up?";
                            String cnclButton = "Cancel Pickup";
                            String ConfirmButton = "Confirm Pickup";
                            final AlertDialog alertDialog = new AlertDialog.Builder(rcoMobilePackageList.this).create();
                            alertDialog.setTitle("Warning");
                            alertDialog.setMessage(message);
                            alertDialog.setButton(
                                    AlertDialog.BUTTON_POSITIVE,
                                    ConfirmButton,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            // A nonzero selectionId picks the helper overload that
                                            // also records the selection with the reason.
                                            if (selectionId != 0) {
                                                mOpenHelper.PickUpOrderSingleWithNoPkgReason(db,
                                                        orderId, loc,
                                                        selectionId, selectedReasonId,
                                                        noPkgAddInfo);
                                            } else {
                                                mOpenHelper.PickUpOrderSingleWithNoPkgReason(db, orderId,
                                                        loc, selectedReasonId, noPkgAddInfo);
                                            }
                                            // Replaces the process VM policy with one built from
                                            // an empty builder, which enables no checks, before
                                            // image capture may be launched.
                                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                            StrictMode.setVmPolicy(builder.build());
                                            System.out.println("XOrderNo" + orderId);
                                            // The image flags and window are read again for
                                            // orderId after the pickup is recorded, and then the
                                            // same capture decision as in Continue runs.
                                            CaputureImgStatus = mOpenHelper.CaputureImgStatus(db, orderId);
                                            ReqOnZeroPkg = mOpenHelper.ReqOnZeroPkgStatus(db, orderId);
                                            StartTime = mOpenHelper.GetStartTime(db, orderId);
                                            EndTime = mOpenHelper.GetEndTime(db, orderId);
                                            if (CaputureImgStatus.equalsIgnoreCase("true")) {
                                                if (ReqOnZeroPkg.equalsIgnoreCase("false")) {
                                                    System.out.println("TimeValidation: " + String.valueOf(TimeValidation()));
                                                    if (TimeValidation()) {
                                                        TakePictures_new(orderId);
                                                    } else {
                                                        finish();
                                                    }
                                                } else {
                                                    int pkgcnt = mOpenHelper.GetPackageCounts(db, orderId);
                                                    if ((pkgcnt == 0)) {

                                                        if (TimeValidation()) {
                                                            TakePictures_new(orderId);
                                                        } else {
                                                            finish();
                                                        }
                                                    } else {

                                                        finish();
                                                    }
                                                }

                                            } else {

                                                finish();
                                            }
                                        }
                                    });
                            alertDialog.setButton(
                                    AlertDialog.BUTTON_NEGATIVE,
                                    cnclButton,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                        }
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Cancel still writes an order-status row with the chosen reason, the
                        // typed info and the current coordinates, while every other field is blank
                        // or 0. The pickup itself is not completed.
                        String noPkgAddInfo = reasonEditText.getText().toString();
                        Log.d("D21", "PackageList:968-> call InsertIntoOrderStatus");
                        mOpenHelper.InsertIntoOrderStatus(db, orderId, "", "",
                                loc, 0, "", 0, "", 0, selectedReasonId, noPkgAddInfo);
                    }
                });
        alertDialog.show();

    }

    /**
     * Starts CaptureMultiImg for the given order and finishes this screen, so a caller does not
     * have to finish afterwards.
     */
    private void TakePictures_new(String OrderNo) {
        System.out.println("XOrderNo" + OrderNo);
        Intent in = new Intent(this, CaptureMultiImg.class);
        in.putExtra("OrderNo", OrderNo);
        startActivity(in);
        finish();
    }

    /**
     * True only when the current time is strictly after StartTime and strictly before EndTime; a
     * time equal to either bound gives false. If either bound fails to parse, as the "N/A"
     * defaults do, or is null, the initial true is returned. Example: a window of 08:00 to 17:00
     * on the same day gives true at 12:30 and false at exactly 17:00.
     */
    private boolean TimeValidation() {
        boolean TimeValidation = true;
        System.out.println("StartTime: " + StartTime);
        System.out.println("EndTime: " + EndTime);
        try {

            Date time1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(StartTime);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(time1);

            Date time2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(EndTime);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(time2);

            // The current time is formatted and parsed with the same pattern, so all three values
            // are compared at millisecond precision in the device's time zone.
            String currentDateInString = getCurrentDateTime();
            Date CurrentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(currentDateInString);
            Calendar calendar3 = Calendar.getInstance();
            calendar3.setTime(CurrentTime);
            Date x = calendar3.getTime();
            System.out.println("TimeVaildation");
            if (x.after(calendar1.getTime()) && x.before(calendar2.getTime())) {
                TimeValidation = true;
            } else {
                TimeValidation = false;
            }

        } catch (ParseException e) {
            // A parse failure is only printed, and the method returns the initial true.
            e.printStackTrace();
        } catch (NullPointerException ne) {

        }

        return TimeValidation;
    }

    /**
     * Current device time, formatted as yyyy-MM-dd HH:mm:ss.SSS to match the stored window
     * strings.
     */
    public static String getCurrentDateTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String currentDateTime = simpleDateFormat.format(calendar.getTime());
        return currentDateTime;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the shared database handle when the activity is destroyed.
        db.close();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Also runs right after onCreate and on every return to the screen, so the rows and counts
        // match the database each time the screen is shown.
        initializeList();
        initCounts();
    }

    /**
     * Orders that the batch check found flagged; appended by the array overload below and sent
     * with delivery intents.
     */
    private ArrayList<String> idexxorders = new ArrayList<String>();
    /**
     * Reason id last chosen in the no-package spinner, or 0 when reading it failed.
     */
    private int selectedReasonId = 0;
    /**
     * Reason id recovered from earlier data when the reason dialog opens.
     */
    int noPkgReasonId = 0;

    /**
     * Checks every order instead of stopping at the first hit, so all flagged orders are
     * collected. The result is true when at least one order is flagged.
     */
    private boolean IsIdexxOrder(String[] DelOrders) {
        boolean bIdexxOrder = false;
        for (String order : DelOrders) {
            if (IsIdexxOrder(order)) {
                bIdexxOrder = true;
                idexxorders.add(order);
            }
        }
        return bIdexxOrder;
    }


    /**
     * An order counts only when its detail row has the location flag set to 1 and its scan time
     * lies more than 20 minutes (1,200,000 ms) from its delivery time in either direction. The
     * first row is read without a count check, so the order needs a detail row.
     */
    private boolean IsIdexxOrder(String DelOrderNo) {
        boolean bIdexxOrder = false;
        Log.i("rcoMobile", "IsIdexxOrder: " + DelOrderNo);
        db = mOpenHelper.getWritableDatabase();
        Cursor c = mOpenHelper.GetOrderDetails(db, DelOrderNo);
        startManagingCursor(c);
        c.moveToFirst();
        if (c.getInt(c
                .getColumnIndex("IsIdexxDeliveryLocationOrder")) == 1) {
            if (ScannedTimeDifference(DelOrderNo) > (1000 * 60 * 20)) {
                bIdexxOrder = true;
            }
        }
        stopManagingCursor(c);
        return bIdexxOrder;
    }

    /**
     * Absolute gap in milliseconds between DeliveryTime and LBCScannedTime, using only their first
     * 19 characters (yyyy-MM-dd HH:mm:ss). Example: delivery at 10:00:00 and scan at 10:25:00 on
     * the same day give 1,500,000, which is above the 20-minute limit. A missing row, a null or
     * short value, or a parse failure yields 0.
     */
    private long ScannedTimeDifference(String DelOrderNo) {
        long nDiff = 0;
        Log.i("rcoMobile", "ScannedTimeDifference: " + DelOrderNo);
        db = mOpenHelper.getWritableDatabase();
        Cursor c = mOpenHelper.GetOrderDetails(db, DelOrderNo);
        startManagingCursor(c);
        if (c.getCount() > 0) {
            try {
                c.moveToFirst();
                String dtDelivery = c.getString(c
                        .getColumnIndex("DeliveryTime"))
                        .substring(0, 19);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1 = sdf.parse(dtDelivery);
                String dtScanned = c.getString(c
                        .getColumnIndex("LBCScannedTime"))
                        .substring(0, 19);
                stopManagingCursor(c);
                Date d2 = sdf.parse(dtScanned);
                nDiff = d2.getTime() - d1.getTime();
            } catch (Exception ex) {
            }
        }
        return Math.abs(nDiff);
    }

    /**
     * Records a scanned status row for CurPackageID, copying weight, size, piece number and type
     * from the matching list row. Exception and condition ids are 0, and the barcode is sent
     * empty. If no row matches, empty strings and zeros are stored.
     */
    private void SavePackage(String barcode) {
        boolean Scanned = true;
        String Weight = "", Length = "", Width = "", Height = "", Barcode = "", Desc = "";
        int pc = 0, PackageTypeID = 0;

        Cursor c = notes.getCursor();
        startManagingCursor(c);
        c.moveToFirst();

        // Walks the whole cursor, so if several rows share the ID, the values of the last one are
        // kept.
        while (!c.isAfterLast()) {
            if (String.valueOf(c.getLong(c
                    .getColumnIndex("PackageID")))
                    .equals(CurPackageID)) {
                Weight = c.getString(c
                        .getColumnIndex("Weight"));
                Length = c.getString(c
                        .getColumnIndex("Length"));
                Width = c
                        .getString(c.getColumnIndex("Width"));
                Height = c.getString(c
                        .getColumnIndex("Height"));
                Desc = c.getString(c
                        .getColumnIndex("Description"));
                pc = c.getInt(c
                        .getColumnIndex("PieceNo"));
                PackageTypeID = c.getInt(c
                        .getColumnIndex("PackageTypeID"));
            }
            c.moveToNext();
        }
        stopManagingCursor(c);
        int conID = 0, exID = 0;
        String PackageID = CurPackageID;
        float[] loc = GetGeoLocation();
        mOpenHelper.InsertIntoPackageStatus(db, OrderNo, Scanned, PackageID,
                pc, exID, conID, Weight, Length, Width, Height, Barcode,
                PackageTypeID);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes other than the scanner's, so other
        // results are ignored here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            Cursor c = notes.getCursor();
            startManagingCursor(c);
            c.moveToFirst();
            boolean match = false;
            // Compares the scanned text with each row's Barcode; a null barcode becomes "null"
            // through String.valueOf. A match opens that package for editing, marked as scanned,
            // under the order number stored on its own row.
            while (!c.isAfterLast()) {
                if (String.valueOf(c.getString(c
                        .getColumnIndex("Barcode")))
                        .equals(scanResult.getContents())) {
                    match = true;
                    Intent i = new Intent("com.jaldedor.rcoMobilePackageDetail");
                    String PackageID = String.valueOf(c.getLong(c
                            .getColumnIndex("PackageID")));
                    String order = String.valueOf(c.getInt(c
                            .getColumnIndex("OrderNo")));
                    i.putExtra("OrderNo", order);
                    i.putExtra("PackageID", PackageID);
                    i.putExtra("Type", "EditView");
                    i.putExtra("Mode", mode);
                    i.putExtra("Scanned", true);
                    if (mode.equalsIgnoreCase("Multi")) {
                        String[] OrderList = orders
                                .toArray(new String[orders.size()]);
                        i.putExtra("Orders", OrderList);
                    }
                    startActivity(i);
                    mUnLockScreenRotation();
                    finish();
                }

                c.moveToNext();
            }

            stopManagingCursor(c);

            // An unmatched code is offered as a new package, and the code is kept in barcode for
            // the Yes handler.
            if (!match) {
                String message = "Barcode '" + scanResult.getContents()
                        + "' Not Found.  Do you wish to Add a new Package?";
                barcode = scanResult.getContents();

                ad.setTitle("Not Found");
                ad.setMessage(message);
                // Yes opens the detail screen in AddView with the scanned code and Scanned true,
                // unlike the Add button, which sends an empty barcode.
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ad.dismiss();
                                Intent i = new Intent(
                                        "com.jaldedor.rcoMobilePackageDetail");
                                String PackageID = String.valueOf(0);
                                i.putExtra("PackageID", PackageID);
                                i.putExtra("Type", "AddView");
                                i.putExtra("OrderNo", OrderNo);
                                i.putExtra("Barcode", barcode);
                                i.putExtra("Mode", mode);
                                i.putExtra("Scanned", true);

                                if (mode.equalsIgnoreCase("Multi")) {
                                    String[] OrderList = orders.toArray(new String[orders
                                            .size()]);
                                    i.putExtra("Orders", OrderList);
                                }
                                startActivity(i);
                                mUnLockScreenRotation();
                                finish();
                            }
                        });
                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            // No stays on this screen: it releases rotation and reloads the rows
                            // and counts.
                            public void onClick(DialogInterface dialog, int id) {
                                ad.dismiss();
                                mUnLockScreenRotation();
                                initializeList();
                                initCounts();
                            }
                        });
                ad.show();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        return true;
    }

    /**
     * Back in list mode returns to order detail. In the other modes it always asks for
     * confirmation, and the warning prefix appears only when some rows are unscanned. Unlike
     * Continue, confirming here skips the no-package reason dialog and the delivery flag check,
     * and a multi pickup skips image capture.
     */
    @Override
    public void onBackPressed() {
        if (mode.equalsIgnoreCase("list")) {
            Intent i = new Intent("com.jaldedor.rcoMobileOrderDetail");
            i.putExtra("OrderNo", OrderNo);
            i.putExtra("Type", OrderType);
            startActivity(i);
            finish();
        } else {

            String message = "";
            String cnclButton = "";
            String ConfirmButton = "";
            if (scancount != TotalPkgs) {
                message = "WARNING: All Packages Have Not Been Scanned. ";

            }

            // The wording and button labels depend only on OrderType, as in Continue.
            if (OrderType == 2) {
                message = message + "Do you wish to Complete the Pick Up?";
                cnclButton = "Cancel Pickup";
                ConfirmButton = "Confirm Pickup";
            } else if (OrderType == 4) {
                message = message
                        + "Do you wish to Complete the Delivery?";
                cnclButton = "Cancel Delivery";
                ConfirmButton = "Confirm Delivery";
            } else {
                message = message
                        + "Do you wish to Complete the Current Order Step?";
                cnclButton = "Cancel Step";
                ConfirmButton = "Confirm Step";
            }

            ad.setTitle("Warning");
            ad.setMessage(message);
            ad.setButton(AlertDialog.BUTTON_POSITIVE, ConfirmButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ad.dismiss();
                            float[] loc = GetGeoLocation();
                            if (mode.equalsIgnoreCase("Multi")) {

                                String[] OrderList = orders
                                        .toArray(new String[orders.size()]);
                                if (OrderType == 2) {
                                    int accepted = 0;
                                    for (String order : OrderList) {
                                        Log.i("rcoMobile", "Deliver: " + order);
                                        // The handle is reopened for each order before its pickup
                                        // is written.
                                        db = mOpenHelper.getWritableDatabase();
                                        if (selectionId != 0) {
                                            mOpenHelper.PickUpOrderSingle(db,
                                                    order, loc, selectionId,
                                                    selectionInfo);
                                        } else {
                                            mOpenHelper.PickUpOrderSingle(db,
                                                    order, loc);
                                        }
                                        accepted += 1;
                                    }
                                    finish();
                                } else if (OrderType == 4) {

                                    // A multi delivery from Back goes straight to batch signature
                                    // capture without an idexxorders or ReasonID extra.
                                    Intent i = new Intent(rcoMobilePackageList.this,
                                            CaptureSignatureBatch.class);
                                    i.putExtra("OrderList", OrderList);
                                    i.putExtra("loc", loc);
                                    i.putExtra("Pieces", TotalPkgs);
                                    startActivityForResult(i, SIGNATURE_ACTIVITY);
                                    finish();
                                }
                            } else {

                                db = mOpenHelper.getWritableDatabase();
                                if (OrderType == 2) {
                                    if (selectionId != 0) {
                                        mOpenHelper.PickUpOrderSingle(db,
                                                OrderNo, loc, selectionId,
                                                selectionInfo);
                                    } else {
                                        mOpenHelper.PickUpOrderSingle(db,
                                                OrderNo, loc);
                                    }
                                    CaputureImgStatus = mOpenHelper.CaputureImgStatus(db, OrderNo);
                                    ReqOnZeroPkg = mOpenHelper.ReqOnZeroPkgStatus(db, OrderNo);
                                    StartTime = mOpenHelper.GetStartTime(db, OrderNo);
                                    EndTime = mOpenHelper.GetEndTime(db, OrderNo);
                                    // Same image-capture decision as in Continue, run after the
                                    // single pickup has been recorded.
                                    if (CaputureImgStatus.equalsIgnoreCase("true")) {
                                        if (ReqOnZeroPkg.equalsIgnoreCase("false")) {
                                            System.out.println("TimeValidation: " + String.valueOf(TimeValidation()));
                                            if (TimeValidation()) {
                                                TakePictures_new(OrderNo);
                                            } else {
                                                finish();
                                            }
                                        } else {
                                            int pkgcnt = mOpenHelper.GetPackageCounts(db, OrderNo);
                                            if ((pkgcnt == 0)) {
                                                if (TimeValidation()) {
                                                    TakePictures_new(OrderNo);
                                                } else {
                                                    finish();
                                                }
                                            } else {

                                                finish();
                                            }
                                        }
                                    } else {

                                        finish();
                                    }
                                } else if (OrderType == 4) {
                                    // A single delivery from Back always goes to CaptureSignature,
                                    // whatever the order's location flag.
                                    Intent i = new Intent(
                                            rcoMobilePackageList.this,
                                            CaptureSignature.class);
                                    i.putExtra("OrderNo", OrderNo);
                                    i.putExtra("loc", loc);
                                    i.putExtra("Pieces", TotalPkgs);
                                    startActivityForResult(i,
                                            SIGNATURE_ACTIVITY);
                                    finish();
                                }
                            }
                        }
                    });
            // Declining in multi mode only finishes; in the other modes it returns to the order
            // detail screen.
            ad.setButton(AlertDialog.BUTTON_NEGATIVE, cnclButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mode.equalsIgnoreCase("Multi")) {
                                finish();
                            } else {
                                ad.dismiss();
                                Intent i = new Intent(
                                        "com.jaldedor.rcoMobileOrderDetail");
                                i.putExtra("OrderNo", OrderNo);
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
     * Resets the three counters to "0" and then fills them from the GetOrderCounts rows.
     * OrderStatus "1" goes to unaccepted, "2" to accepted and "4" to picked up, matched as exact
     * text. Other statuses are ignored, and a status without a row stays at 0.
     */
    public void initCounts() {
        btnUnAcceptedCount_h.setText("0");
        btnAcceptedCount_h.setText("0");
        btnPickedUpCount_h.setText("0");

        db = mOpenHelper.getWritableDatabase();
        Cursor cnt = mOpenHelper.GetOrderCounts(db);
        startManagingCursor(cnt);
        String[] ss = {"Count", "OrderStatus"};
        cnt.moveToFirst();
        while (!cnt.isAfterLast()) {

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
    }

    /**
     * Reloads the package rows, for every order in multi mode or for OrderNo otherwise, and resets
     * the row flags. TotalPkgs becomes the row count and scancount the count of scanned rows, which
     * the completion handlers compare.
     */
    public void initializeList() {
        String[] from = new String[]{"OrderNo",
                "PieceNo", "Barcode",
                "Exception", "Condition"};

        int[] views = new int[]{R.id.OrderNo, R.id.Piece, R.id.Barcode,
                R.id.Exception, R.id.Condition};

        // Both list preferences are stored as strings, default to "1" and are parsed as integers,
        // so text that is not a number throws here.
        SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
        sort = Integer.parseInt(appPrefs.getString("listPref_a", "1"));
        Integer listord_a = Integer.parseInt(appPrefs.getString("listord_a", "1"));

        db = mOpenHelper.getWritableDatabase();
        Cursor c;
        // Multi mode loads the packages of every listed order into one cursor; the other modes
        // load only OrderNo's packages.
        if (mode.equalsIgnoreCase("multi")) {
            c = mOpenHelper.GetOrderPackagesMulti(db, orders);
        } else {
            c = mOpenHelper.GetOrderPackages(db, OrderNo);
        }
        // isChecked must match the cursor's row count, because OrderAdapter indexes it by
        // position.
        isChecked = new boolean[c.getCount()];
        for (int i = 0; i < isChecked.length; i++) {
            isChecked[i] = false;
        }
        TotalPkgs = c.getCount();
        scancount = 0;
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Scanned is text; "true" or "1" in any case counts, and a null value would throw
            // here.
            String scanned = c.getString(c.getColumnIndex("Scanned"));
            if ((scanned.equalsIgnoreCase("true")) || (scanned.equalsIgnoreCase("1"))) scancount += 1;
        }

        // Every reload builds a new adapter over a new cursor and replaces the previous one.
        notes = new OrderAdapter(this,
                R.layout.activity_ccmobilepackagerow, c, from, views);

        setListAdapter(notes);

    }

    /**
     * Makes the list multiple-choice with non-focusable items so taps reach the row itself; long
     * clicks are consumed and only logged.
     */
    public void initializeEvents() {
        unaccepted_list = getListView();
        unaccepted_list.setItemsCanFocus(false);
        unaccepted_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // A ListView holds a single item click listener, so this replaces the one ListActivity
        // installs, and taps go to onItemClick.
        unaccepted_list.setOnItemClickListener(this);
        unaccepted_list
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View arg1, int pos, long id) {
                        Log.i("rcoMobile", "Long Click - pos " + pos + " id "
                                + id);
                        return true;
                    }
                });

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent("com.jaldedor.rcoMobilePackageDetail");
        String PackageID = String.valueOf(id);
        String order = mOpenHelper.GetOrderNoForPackage(db, PackageID);
        boolean scan = mOpenHelper.IsScanned(db, PackageID);
        i.putExtra("OrderNo", order);
        i.putExtra("PackageID", PackageID);
        i.putExtra("Type", "DetailView");
        i.putExtra("Mode", mode);
        i.putExtra("Scanned", scan);
        if (mode.equalsIgnoreCase("Multi")) {
            String[] OrderList = orders.toArray(new String[orders.size()]);
            i.putExtra("Orders", OrderList);
        }
        startActivity(i);

        finish();
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int location, long id) {
        Intent i = new Intent("com.jaldedor.rcoMobilePackageDetail");
        String PackageID = String.valueOf(id);
        db = mOpenHelper.getWritableDatabase();
        String order = mOpenHelper.GetOrderNoForPackage(db, PackageID);
        boolean scan = mOpenHelper.IsScanned(db, PackageID);
        i.putExtra("OrderNo", order);
        i.putExtra("PackageID", PackageID);
        i.putExtra("Type", "DetailView");
        i.putExtra("Mode", mode);
        i.putExtra("Scanned", scan);
        if (mode.equalsIgnoreCase("Multi")) {
            String[] OrderList = orders.toArray(new String[orders.size()]);
            i.putExtra("Orders", OrderList);
        }
        startActivity(i);

        finish();

    }

    /**
     * Returns {latitude, longitude} as floats from the chosen provider's last known fix; no new
     * fix is requested. Criteria sets no requirements and enabledOnly is false, so a disabled
     * provider may be picked. No fix, a missing permission or any other exception gives {0, 0}.
     */
    public float[] GetGeoLocation() {
        float[] loc;

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            provider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager
                    .getLastKnownLocation(provider);
            float Latitude = 0, Longitude = 0;
            // Initialize the location fields
            if (location != null) {
                Log.i("rcoMobile", "GPS Provider " + provider
                        + " has been selected.");

                // The cast to float keeps about seven significant digits; for example, 12.3456789
                // is stored as roughly 12.345679.
                Latitude = (float) (location.getLatitude());
                Longitude = (float) (location.getLongitude());
            } else {
                Log.i("rcoMobile", "Location Not Found");
                System.out.println("Location Not found.");
            }

            loc = new float[]{Latitude, Longitude};
        } catch (SecurityException ex) {
            loc = new float[]{0, 0};
        } catch (Exception ex) {
            loc = new float[]{0, 0};
        }
        return loc;
    }

    /**
     * Pins the current orientation; a square or undefined orientation leaves the requested
     * orientation as it was.
     */
    private void mLockScreenRotation() {
        // Stop the screen orientation changing during an event
        Log.i("rcoMobile", "Locking Screen Rotation");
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
     * Hands the choice of orientation back to the system and sensor.
     */
    private void mUnLockScreenRotation() {
        Log.i("rcoMobile", "Unlocking Screen Rotation");
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Called from onRestart. When GPS is off, it shows a dialog that cannot be closed with Back or
     * by touching outside; its only button opens the location settings and finishes this screen.
     * Exceptions during the check are only logged.
     */
    private void gpstracker() {
        try {

            if (!CheckGpsStatus()) {
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setCancelable(false); // This blocks the 'BACK' button
                ad.setCanceledOnTouchOutside(false);
                ad.setTitle("GPS Disabled");
                ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Settings",
                        new DialogInterface.OnClickListener() {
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
            Log.i("rcoMobile",
                    "Exception on checking GPS On start. Error Message: "
                            + ex.toString());
        }
    }

    /**
     * Reports whether the GPS provider in particular is enabled; network location is not
     * considered.
     */
    public boolean CheckGpsStatus() {
        boolean GpsStatus = false;
        Log.i("rcoMobile", "Checking whether the GPS is enabled or not.");
        LocationManager locManager = (LocationManager) getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        GpsStatus = locManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i("rcoMobile", "GPS Enabled: " + GpsStatus);
        return GpsStatus;
    }

    /**
     * Every return from another activity checks GPS and the permissions again.
     */
    @Override
    protected void onRestart() {
        // Dialog for GPS Enable
        super.onRestart();
        gpstracker();
        checkPermissions();
    }

    //Check permissions
    public void checkPermissions() {
        checkPermissionsPhone();
        checkPermissionsStorage();
        checkPermissionsLocation();
        checkPermissionsCamera();
    }

    /**
     * Logs the CALL_PHONE state, but requests READ_PHONE_STATE, under request code 1.
     */
    public void checkPermissionsPhone() {
        System.out.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE));
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSION_CALL_PHONE);
            }
        }

    }

    public void checkPermissionsStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Asks for fine location first; coarse location is requested only when fine is already granted
     * and coarse is not.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_CAMERA);
            }
        }
    }

    /**
     * The first permission result of any kind, granted or denied, opens this app's system settings
     * page in a new task; check_permission stops later results from opening it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        System.out.println("reqestcodevalue: " + requestCode);
        if (!check_permission) {
            check_permission = true;
            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
            myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
        }
    }

    /**
     * Cursor adapter that builds each package row by hand. The read-only checkbox shows the
     * scanned state, the exception and condition ids become text through the application object,
     * and the column widths from onCreate are applied.
     */
    public class OrderAdapter extends SimpleCursorAdapter {

        ListActivity context;
        Cursor c;

        /**
         * The cursor is also kept in c, and getView moves it to each row position before reading
         * the columns.
         */
        public OrderAdapter(ListActivity context, int rowContact, Cursor cursor, String[] from, int[] to) {
            super(context, rowContact, cursor, from, to);
            this.context = context;
            c = cursor;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            ViewHolder mViewHolder = new ViewHolder();
            LayoutInflater vi = context.getLayoutInflater();
            View view = vi.inflate(R.layout.activity_ccmobilepackagerow, parent, false);

            mViewHolder.cb = (CheckBox) view.findViewById(R.id.chkSelected);
            mViewHolder.OrderNo = (TextView) view.findViewById(R.id.OrderNo);
            mViewHolder.PieceNo = (TextView) view.findViewById(R.id.Piece);
            mViewHolder.Barcode = (TextView) view.findViewById(R.id.Barcode);
            mViewHolder.Exception = (TextView) view.findViewById(R.id.Exception);
            mViewHolder.Condition = (TextView) view.findViewById(R.id.Condition);

            view.setTag(mViewHolder);

            // The stored check state is applied first, and the listener set next writes later
            // changes back to isChecked by position.
            if (isChecked[position])
                mViewHolder.cb.setChecked(true);
            else
                mViewHolder.cb.setChecked(false);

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

            //Get Values
            c.moveToPosition(position);

            mViewHolder.OrderNo.setText(c.getString(c.getColumnIndex("OrderNo")));
            mViewHolder.PieceNo.setText(c.getString(c.getColumnIndex("PieceNo")));
            mViewHolder.Barcode.setText(c.getString(c.getColumnIndex("Barcode")));

            // Scanned counts as true for "true" or "1" in any case, as in initializeList, which
            // counts the scanned rows into scancount.
            String scanned = c.getString(c.getColumnIndex("Scanned"));
            if ((scanned.equalsIgnoreCase("true")) || (scanned.equalsIgnoreCase("1"))) {
                // This setChecked fires the listener above, so scanned rows also become true in
                // isChecked.
                mViewHolder.cb.setChecked(true);
            }
            // The box is for display only: the user cannot toggle it.
            mViewHolder.cb.setEnabled(false);
            mViewHolder.cb.setClickable(false);


            // Exception and condition ids are turned into text by the application object; a failed
            // read or lookup keeps "None" or "Normal".
            rcoMobileApp app = (rcoMobileApp) getApplicationContext();


            String Exception = "None";
            try {
                int ExceptionID = c.getInt(c
                        .getColumnIndex("Exception"));
                Exception = app.GetException(ExceptionID);
            } catch (Exception ex) {
            }

            mViewHolder.Exception.setText(Exception);

            String Condition = "Normal";
            try {
                int ConditionID = c.getInt(c
                        .getColumnIndex("Condition"));
                Condition = app.GetCondition(ConditionID);
            } catch (Exception ex) {
            }

            mViewHolder.Condition.setText(Condition);

            // Widths apply only when onCreate managed to read the display size.
            if (widthpx > 0) {

                mViewHolder.OrderNo.setWidth(orderid_w);
                mViewHolder.PieceNo.setWidth(pieceno_w);
                mViewHolder.Barcode.setWidth(barcode_w);
                mViewHolder.Exception.setWidth(exception_w);
                mViewHolder.Condition.setWidth(condition_w);
            }

            return view;
        }


        /**
         * Holds the views of one row; it is stored as the row's tag, but getView always looks the
         * views up again.
         */
        public class ViewHolder {
            CheckBox cb;
            TextView OrderNo;
            TextView PieceNo;
            TextView Barcode;
            TextView Exception;
            TextView Condition;
        }

    }
}
