/*
 * Shows an agreement text fetched from the server and lets the user go on to the signature pad
 * only after scrolling to its end. onCreate takes the address, driver number and PIN from the
 * launching intent, checks permissions and starts FetchingData, which calls the web service off
 * the main thread and puts its reply into the text view as HTML. The button first reads as next
 * and pages the text down; onScrollChanged switches it to accept at the bottom, and a click in
 * that state passes the three values on to PotraitSignaturePad. Each onResume checks that GPS is
 * on and asks for missing runtime permissions.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaldedor.rcomobile.common.ScrollViewExt;
import com.jaldedor.rcomobile.common.ScrollViewListener;

import java.util.ArrayList;

public class rcoAgreementScreen extends Activity implements View.OnClickListener, ScrollViewListener, ActivityCompat.OnRequestPermissionsResultCallback {
    TextView agreement_txt;
    ScrollViewExt scroll;
    Button accept, back;
    /**
     * Copied from the launching intent in onCreate and forwarded unchanged; address is also the
     * argument of the agreement request.
     */
    String address, driverno, pin;
    /**
     * Only the first of these is used, as the request code of the combined permission request.
     */
    int MY_PERMISSION_CALL_PHONE = 1, MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2, MY_PERMISSION_ACCESS_FINE_LOCATION = 3,
            MY_PERMISSION_ACCESS_COARSE_LOCATION = 4, MY_PERMISSION_CAMERA = 5;
    private static final String LogTAG = "rcoAgreementScreen";
    private static final int REQUEST_APP_SETTINGS = 168;
    /**
     * Set by the first permission result so the app settings page opens only once per instance of
     * this screen.
     */
    boolean check_permission = false;
    // What the checks find missing goes out in one request; a second request while one is pending is refused.
    ArrayList<String> missingPermissions = new ArrayList<String>();
    /**
     * True from sending a request until its result arrives.
     */
    boolean askingPermissions = false;
    FetchingData fetchingData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.agreement_screen);
        Intent in = getIntent();
        address = in.getStringExtra("Address");
        driverno = in.getStringExtra("DriverNo");
        pin = in.getStringExtra("PIN");
        System.out.println("DriverNoqwe2:" + driverno);
        init();
        // onResume follows onCreate, so on first start these checks run twice; the second asks
        // nothing while the first request is pending.
        checkPermissions();
        // Kept in a field so onDestroy can reach its progress dialog.
        fetchingData = new FetchingData(rcoAgreementScreen.this, address);
        fetchingData.execute();
    }

    private void init() {
        agreement_txt = (TextView) findViewById(R.id.agreement_txt);
        scroll = (ScrollViewExt) findViewById(R.id.scroll);
        accept = (Button) findViewById(R.id.accept);
        back = (Button) findViewById(R.id.back);
        accept.setText(getResources().getString(R.string.next));
        accept.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_nxtbtn));
        accept.setOnClickListener(this);
        back.setOnClickListener(this);
        scroll.setScrollViewListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                // The button's label holds the state: until onScrollChanged has set it to the
                // accept string, a click only scrolls.
                if (accept.getText().toString().equalsIgnoreCase(getResources().getString(R.string.accept))) {
                    Intent in = new Intent(rcoAgreementScreen.this, PotraitSignaturePad.class);
                    in.putExtra("Address", address);
                    in.putExtra("DriverNo", driverno);
                    in.putExtra("PIN", pin);
                    startActivity(in);
                } else {
                    // Scrolls one page per click, so a long text takes several clicks before the
                    // bottom is reached.
                    scroll.pageScroll(View.FOCUS_DOWN);
                    // A text that fits on screen does not scroll, so the bottom is checked here too.
                    onScrollChanged(scroll, scroll.getScrollX(), scroll.getScrollY(), scroll.getScrollX(), scroll.getScrollY());
                }
                break;

            case R.id.back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Raw AsyncTask: every path of doInBackground returns a String, which onPostExecute reads back
     * with toString.
     */
    private class FetchingData extends AsyncTask {
        private Context context;
        private String address;
        ProgressDialog mProgDailog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgDailog = new ProgressDialog(context);
            mProgDailog.setMessage(context.getResources().getString(R.string.loading_msg));
            // Back closes the dialog but not the task, which still fills the text when it
            // finishes.
            mProgDailog.setCancelable(true);
            mProgDailog.setCanceledOnTouchOutside(false);
            mProgDailog.show();
        }

        public FetchingData(Context context, String address) {
            this.address = address;
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            String result;
            rcoWSLogin ws = new rcoWSLogin();
            try {
                System.out.println("Agreement address: " + address);
                // A null reply throws at contains and, like any exception, ends as ERROR.
                String resp = ws.Call_forAgreement(address);
                if (resp.contains("Unable to resolve host")) {
                    // Keeps the message from the phrase onward, dropping any text before it.
                    String outResponse = resp.substring(resp.indexOf("Unable to resolve host"));
                    result = "HOSTERROR - " + outResponse;
                } else if (resp.contains("Host is unresolved")) {
                    String outResponse = resp.substring(resp.indexOf("Host is unresolved"));
                    result = "HOSTERROR - " + outResponse;
                } else if (resp.contains("Server Error")) {
                    // Reports the address instead of the server's text.
                    result = "HOSTERROR - Server Unavailable: " + address;
                } else {
                    result = resp;
                    System.out.println("Agreementresp: " + resp);
                }
            } catch (Exception e) {
                Log.e(LogTAG, "" + e.getMessage());
                result = "ERROR";
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (mProgDailog != null) {
                mProgDailog.dismiss();
            }
            // Error strings land here too and are shown as text; LinkMovementMethod makes links in
            // the agreement tappable.
            agreement_txt.setText(Html.fromHtml(o.toString()));
            agreement_txt.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {

        // We take the last son in the scrollview
        View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
        // Example: child bottom 2000, view height 800, scrollY 1200 gives 0 and switches the
        // button; scrollY 1000 gives 200 and leaves it.
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

        // if diff is zero or less, then the bottom has been reached (or the text fits on screen)
        if (diff <= 0) {
            // Nothing switches it back, so once reached the accept state stays even if the user
            // scrolls up again.
            accept.setText(getResources().getString(R.string.accept));
            accept.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button1));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Settings can finish this screen while the fetch still shows its progress dialog.
        if (fetchingData.mProgDailog != null) {
            fetchingData.mProgDailog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning with GPS still off shows the dialog again.
        gpstracker();
        checkPermissions();
    }

    private void gpstracker() {
        try {
            if (!CheckGpsStatus()) {
                final AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setCancelable(false); // This blocks the 'BACK' button
                ad.setCanceledOnTouchOutside(false);
                ad.setTitle("GPS Disabled");
                ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ad.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        // Finishing here means this screen and its intent values are gone when the
                        // user comes back from settings.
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
        LocationManager mlocManager = null;
        boolean GpsStatus = false;
        mlocManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        // True only for the GPS provider; network location being on does not count.
        GpsStatus = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.i(LogTAG, "GPS Enabled: " + GpsStatus);
        return GpsStatus;
    }

    /**
     * Each check adds what is missing, and one request asks for all of it unless one is pending.
     */
    public void checkPermissions() {
        // Cleared first so each pass lists only what is still missing.
        missingPermissions.clear();
        checkPermissionsPhone();
        checkPermissionsStorage();
        checkPermissionsLocation();
        checkPermissionsCamera();
        if (!missingPermissions.isEmpty() && !askingPermissions) {
            askingPermissions = true;
            // All missing permissions share one request and the request code 1.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), MY_PERMISSION_CALL_PHONE);
        }
    }

    public void checkPermissionsPhone() {
        System.out.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        // Below Android 6.0 permissions are granted at install, so these checks add nothing and no
        // request goes out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            System.out.println("checkSelfPermission: " + ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE));
            // Only READ_PHONE_STATE is checked and added; the CALL_PHONE status is only printed.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);
                missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
    }

    public void checkPermissionsStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    public void checkPermissionsLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                // Reached only when fine location is granted; with fine missing, coarse is not
                // checked and only fine goes into the request.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
        }
    }

    public void checkPermissionsCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        System.out.println("reqestcodevalue: " + requestCode);
        // Cleared first so a later check can send a new request.
        askingPermissions = false;
        // Grant results are not read: the first result of any kind opens this app's settings page,
        // and later ones only clear the flag.
        if (!check_permission) {
            check_permission = true;
            final Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
            myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On return, onResume repeats the GPS and permission checks.
            startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
        }
    }
}
