/*
 * Login screen for a driver app. It takes a driver number and PIN, or uses saved ones for
 * auto-login, checks runtime permissions, GPS and the network, and then logs in against a server
 * address built from preferences. If order statuses are still stored locally, SyncTask first
 * pushes them through DoSync; otherwise the local database is cleared and LogOnTask runs directly.
 * LogOnTask parses the XML reply, fills the local database and the application object, and then
 * opens the main screen or the agreement screen depending on two agreement version numbers. The
 * db, driver_num, pin_num, address_url and DeviceID fields are shared between the UI thread and
 * these tasks, so logOnProcess must set them before a task starts.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class rcoMobile extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
	/* Class variables		------------------------------------------------------------------------- */
	public static String rslt="";
	public static String reslt="";
	private static final String LogTAG="rcoMobile";
	private boolean mAutoLogIn = false;
	/**
	 * Set from the ManualLogout intent extra; when true, onCreate skips auto-login even if
	 * credentials are saved, so a screen opened after a logout does not log straight back in.
	 */
	private boolean mManualLogOut = false;
	/**
	 * Opened in logOnProcess and used by LogOnTask and DoSync on background threads;
	 * LogOnTask.onPostExecute closes it only after a successful login.
	 */
	private SQLiteDatabase db;
	private rcoMobileDBHelper mOpenHelper;

	/**
	 * pin_num, driver_num and address_url carry the login values to SyncTask, which takes no
	 * parameters and starts LogOnTask with them once the sync ends.
	 */
	private String pin_num;
	private String driver_num;
	private String DeviceID;
	private String address_url;
	/**
	 * Filled by LogOnTask from reply fields 20 and 21; both stay 0 when the reply has fewer
	 * fields, and onPostExecute compares them to choose the next screen.
	 */
	private int DriverAgreementVersion;
	private int RecentAgreementVersion;

	Button btnLogin;
	Button btnCancel;
	Button btnPreferences;
	EditText txtUserName;
	EditText txtPassword;
	EditText txtClient;
	TextView txtVersion;
	public String WSResponse ="";
	private ProgressDialog pd;

	/**
	 * Lets onRequestPermissionsResult open the app settings screen at most once per instance of
	 * this activity.
	 */
	boolean check_permission=false;
	// What the checks find missing goes out in one request; requests sent back to back are refused.
	ArrayList<String> missingPermissions = new ArrayList<String>();

	private static final int REQUEST_APP_SETTINGS = 168;

	private static final String[] requiredPermissions = new String[]{
			Manifest.permission.CALL_PHONE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.CAMERA
	};

	int MY_PERMISSION_CALL_PHONE = 1;
	int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
	int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
	int MY_PERMISSION_CAMERA = 5;

	/**
	 * driver_number and pin_no are set in LogOnTask.doInBackground, and aggree_address in
	 * logOnProcess; all three are passed as extras to the agreement screen.
	 */
	private String driver_number;
	private String pin_no;
	private String aggree_address;
	/** Returns true if the string is not null or 0-length. @param input  the string to be examined @return  true if input is not null or zero length */
	public boolean IsNotNullorEmpty(String input){
		boolean retval = true;
		if (input == null || input.length() == 0){
			retval = false;
		}
		return retval;
	}


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		String version="";

		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Runs on every create, before the brought-to-front test, so the permission request goes
		// out even when this instance finishes at once.
		checkPermissions();

		// Android sets this flag when a launch only brings an existing instance forward, so this
		// duplicate closes and the running screen stays.
		if ((getIntent().getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0) {
	        /* Do not keep launching rcoMobile */
			finish();
		}else{

			try{
		        /* If we've been logged out - don't log in again. */
				mManualLogOut = getIntent().getExtras().getBoolean("ManualLogout");
			}catch(Exception e){
				// A plain launch has no extras, so getExtras() returns null and the call throws;
				// that case counts as no manual logout.
				mManualLogOut = false;
			}
			Log.i(LogTAG, "login screen Create executed");

			SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
			mAutoLogIn = appPrefs.getBoolean("chkAutoLogOn", false);
			driver_num = appPrefs.getString("DriverNumber", null);
			pin_num = appPrefs.getString("PIN", null);

			Log.i(LogTAG, "mAutoLogIn: " + mAutoLogIn);
			Log.i(LogTAG, "driver_num: " + driver_num);
			Log.i(LogTAG, "pin_num set: " + IsNotNullorEmpty(pin_num));

		/* Read device ID from shared last-login prefs. */
			DeviceID = appPrefs.getString("CCDeviceID", "");
			// The device ID is built from the SIM line number only when none is saved, and the
			// result is stored for later launches.
			if (DeviceID==""){
				try{
					TelephonyManager telMgr =
							(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String simLineNumber = telMgr.getLine1Number();
					String strFleetDeviceID = simLineNumber;
					// Only the last ten digits are kept and grouped 3-3-4, for example 12345678901
					// becomes 234-567-8901; a shorter number is used as it is, and a null number
					// throws and leaves DeviceID empty.
					if (simLineNumber.length()>=10) {
						simLineNumber = simLineNumber.substring(simLineNumber.length() - 10);
						strFleetDeviceID = simLineNumber.substring(0,3) + "-" +
								simLineNumber.substring(3,6) + "-" +
								simLineNumber.substring(6);
					}
					DeviceID = strFleetDeviceID;
					SharedPreferences.Editor editor = appPrefs.edit();
					editor.putString("CCDeviceID", strFleetDeviceID);
					editor.commit();
				}
				catch(Exception e){
				}
			}

			setContentView(R.layout.activity_ccmobile);
			// Created once here and reused by the Preferences dialog to report a wrong password.
			final AlertDialog ad = new AlertDialog.Builder(this).create();
			Context context = getApplicationContext();
			setTitle("Login");

			mOpenHelper = new rcoMobileDBHelper(context);

			txtVersion = (TextView)findViewById(R.id.txtVer);
			try{
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				txtVersion.setText(version);
			}
			catch(PackageManager.NameNotFoundException e){
				Log.e(LogTAG, ""+e.getMessage());
			}

			txtUserName = (EditText)findViewById(R.id.txtUname);
			txtPassword = (EditText)findViewById(R.id.txtPwd);
			btnCancel   = (Button)findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					finish();
					// finish() alone would leave the process running; System.exit ends it as well.
					System.exit(0);
				}
			});

			btnPreferences = (Button)findViewById(R.id.btnPreferences);
			btnPreferences.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					final EditText input = new EditText(rcoMobile.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					new AlertDialog.Builder(rcoMobile.this)
							.setTitle("Application Settings")
							.setMessage("Please enter the administrative password:")
							.setView(input)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									Editable value = input.getText();
									if (value.toString().equalsIgnoreCase("0863")){
										Intent i = new Intent("com.jaldedor.rcoAppPreferenceActivity");
										startActivity(i);
									}
									else{
										ad.setTitle("Invalid Password");
										ad.setMessage("The Password Entered is Incorrect.  Please Contact your Administrator for the Configuration Password.");
										ad.setButton("OK", new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int id){
												ad.dismiss();
											}});
										ad.show();
									}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									// Canceled.
								}
							})
							.show();
				}
			});

			btnLogin = (Button)findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					final String driver = txtUserName.getText().toString();
					final String pin = txtPassword.getText().toString();

					// On Android 6 and later, login needs all five permissions, including
					// READ_PHONE_STATE, which checkPermissionsPhone requests; if any is missing,
					// the app details settings open instead of logging in.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						if (ContextCompat.checkSelfPermission(rcoMobile.this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(rcoMobile.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(rcoMobile.this,
								Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(rcoMobile.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(rcoMobile.this,
								Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
							logOnProcess(driver, pin);
						} else {
							Toast.makeText(rcoMobile.this, "Please enable all required permission to process further.", Toast.LENGTH_LONG).show();
							//Open Application INFO Details screen after permission
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}
					}
					else {
						logOnProcess(driver, pin);
					}
				}
			});
			// A saved driver number is shown, and focus moves to the PIN field so only the PIN
			// needs typing.
			if(IsNotNullorEmpty(driver_num)){
				txtUserName.setText(driver_num);
				txtPassword.requestFocus();
			}

		/* If we are set to auto-login, do it. */
			if (mAutoLogIn && IsNotNullorEmpty(driver_num) && IsNotNullorEmpty(pin_num) && !mManualLogOut){
				Log.i(LogTAG, String.format("Auto Log On Driver: %s", driver_num));

				logOnProcess(driver_num, pin_num);
			}

		}
	}

	private void checklatestVersion() {
		// A new task is needed per call because an AsyncTask runs once; onResume calls this, so
		// every resume queries the server.
		new VersionCodeValidation().execute();
	}

	private class VersionCodeValidation extends AsyncTask{

		@Override
		protected Object doInBackground(Object[] params) {
			rcoWSLogin ws = new rcoWSLogin();
			SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
			String address = appPrefs.getString("CCServerURL", getResources().getString(R.string.DefaultCCServerURL));
			Boolean useSSL = appPrefs.getBoolean("useSSL", true);
			// The scheme text and every slash are removed, so any path in the stored value is
			// joined onto the host; the scheme is then chosen by useSSL, which defaults to true.
			address = address.replace("http:", "").replace("https:", "").replace("/", "");
			if (useSSL) {address = "https://" + address;}else{address = "http://" + address;}
			String resp = ws.CallforVersionCode(address);
			System.out.println("VersionCodefromServer: "+resp);
			return resp;
		}

		@Override
		protected void onPostExecute(Object response){
			super.onPostExecute(response);

			// The reply is expected as versionCode|versionName.
			System.out.println("Value onPostExecute" + response.toString()); // it contains Latest Version Code and Version Name
			try{
				// Trace: a reply of 7|2.3 with installed versionCode 5 gives 7 > 5, so
				// showAlert("2.3") runs. A reply without a pipe throws on Split[1], which the last
				// catch absorbs, and no alert shows.
				String[] Split = response.toString().split("\\|");  // split two strings "1|1.0" - '1' for latest version code and '1.0' for latest version name
				int app_vs = getPackageManager().getPackageInfo(getPackageName(),0).versionCode; // Current App Version Code
				String value = response.toString();

				// response containes two values like 1|1.0

				String latestversionname = Split[1].toString();  // getting latest version name
				String latestversioncode = Split[0].toString();  // getting latest version code

				int vc_server = Integer.parseInt(latestversioncode);
				if (vc_server > app_vs) {
					showAlert(latestversionname);
				}
			}catch(PackageManager.NameNotFoundException e){
				e.printStackTrace();
			}catch(NumberFormatException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a full-screen dialog that cannot be dismissed by Back or by an outside touch; only its
	 * button closes it, after opening the app's store page.
	 */
	private void showAlert(String latestversion) {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		TextView title = (TextView)dialog.findViewById(R.id.title);
		TextView alert = (TextView)dialog.findViewById(R.id.alert);
		String str = getResources().getString(R.string.VersionTitle);
		title.setText(str+" ("+latestversion+")");
		alert.setText(R.string.VersionInfo);
		Button setting = (Button)dialog.findViewById(R.id.btn_settings);
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appPackageName = getPackageName();

				try {
					// The store app's scheme is tried first; if no app handles it,
					// ActivityNotFoundException falls back to the store web page.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Runs a login for the given credentials: it checks the network and server address, shows a
	 * progress dialog, locks rotation, and starts SyncTask or LogOnTask. Each LogOnTask outcome
	 * dismisses the dialog and unlocks rotation.
	 */
	public void logOnProcess(final String driver, final String pin){

		final AlertDialog ad = new AlertDialog.Builder(this).create();
		SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
		String address = appPrefs.getString("CCServerURL", getResources().getString(R.string.DefaultCCServerURL));

		/* Get the device phone number from the sim card. This can be changed via app settings. */
		try{
			TelephonyManager telMgr =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String simLineNumber = telMgr.getLine1Number();
			String strFleetDeviceID = simLineNumber;
			if (simLineNumber.length() >= 10) {
				simLineNumber = simLineNumber.substring(simLineNumber.length() - 10);
				strFleetDeviceID = simLineNumber.substring(0, 3) + "-" +
						simLineNumber.substring(3, 6) + "-" +
						simLineNumber.substring(6);
			}
			// A saved CCDeviceID takes priority; the formatted SIM number is only the default when
			// none is saved.
			DeviceID = appPrefs.getString("CCDeviceID", strFleetDeviceID );

			if (DeviceID==""){
				DeviceID = strFleetDeviceID;
			}
		}catch(Exception e){

		}

		Boolean useSSL = appPrefs.getBoolean("useSSL", true);
		// Read again because the preference may have changed in settings since onCreate.
		mAutoLogIn = appPrefs.getBoolean("chkAutoLogOn", false);

	/* Show the login parameters in the fields when auto-login is on. */
		if (mAutoLogIn){
			// Auto-login passes the saved values in, so they are copied into the fields where the
			// user can see them.
			txtUserName.setText(driver);
			txtPassword.setText(pin);
		}

	/* Check for network connectivity. */
		if (!isNetworkAvailable()){
			ad.setTitle("Network Unavailable");
			ad.setMessage("No Internet Connection");
			ad.setButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){ ad.dismiss(); }});
			ad.show();

		}else if (address.length()==0){
			ad.setTitle("Results");
			ad.setMessage("CC Server URL is Blank.  Please Contact your CC Administrator for the Configuration Password.");
			ad.setButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){ ad.dismiss(); }});
			ad.show();

		}else{
			// Same normalization as the version check, so both requests go to the same host and
			// scheme.
			address = address.replace("http:", "").replace("https:", "").replace("/", "");
			if (useSSL) {
				address = "https://" + address;
			}else{
				address = "http://" + address;
			}
			aggree_address= address;
			// Rotation stays locked until LogOnTask.onPostExecute unlocks it, because turning the
			// device would recreate the activity while the task still points at this dialog.
			pd = ProgressDialog.show(rcoMobile.this, "", "Logging In. Please wait...", true);
			mLockScreenRotation();
			try{

				db = mOpenHelper.getWritableDatabase();
				int statuscount = mOpenHelper.UnsentOrderStatusCount(db);
	        /* Send unsent order statuses before allowing login. */
				if (statuscount > 0 ){
					address_url = address;
					pin_num = pin;
					driver_num = driver;
					SyncTask sync = new SyncTask();
					sync.execute();
				}else{
					db = mOpenHelper.getWritableDatabase();
					// The database is emptied before login so the full sync in LogOnTask refills
					// it from scratch.
					mOpenHelper.ClearDB(db);
					try{
						LogOnTask logon = new LogOnTask();
						logon.execute(driver, pin, address, DeviceID);
					}catch (Exception ex){
						Log.e(LogTAG, ""+ex.getMessage());
						Toast.makeText(rcoMobile.this, "Invalid Login: " + ex.toString(), Toast.LENGTH_LONG).show();
						pd.dismiss();
					}
				}
			}
			catch(Exception d){

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ccmobile, menu);
		return true;
	}

	@Override
	public void onResume(){
		super.onResume();
		txtPassword.setText("");
		gpstracker();

		//call method for checking Latest Version of Application
		checklatestVersion();
	}


	private boolean isNetworkAvailable(){
		ConnectivityManager connectivityManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network counts, whatever its connection state.
		return activeNetworkInfo != null;
	}

	private void mLockScreenRotation(){
		Log.i(LogTAG, "Locking Screen Rotation");
		// Pins the screen to its current orientation; an undefined orientation leaves the request
		// unchanged.
		switch (this.getResources().getConfiguration().orientation){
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
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Logs in on a background thread. doInBackground calls the login web service, stores the login
	 * data, pulls all orders and fills the application object; it returns a HOSTERROR text, ERROR,
	 * or an empty string. onPostExecute runs on the UI thread and picks the next screen.
	 */
	private class LogOnTask extends AsyncTask<String, Void, String>{
		/* Log On to the Server in the background. */
		@Override protected String doInBackground(String... params){
			String result = "";
			String driver = params[0];
			String pin = params[1];
			String address = params[2];
			String DeviceID = params[3];
			driver_number = driver;
			pin_no= pin;

			rcoWSLogin ws = new rcoWSLogin();
			try{
				Log.i(LogTAG, "Logging in - Driver:" + driver + ", URL:" + address);
				String resp = ws.Call(driver, pin, address);

				// Network failures are marked HOSTERROR and keep the service text from the matched
				// phrase onward, so onPostExecute can show it apart from a bad PIN.
				if (resp.contains("Unable to resolve host")){
					result = "HOSTERROR - " + resp.substring(resp.indexOf("Unable to resolve host"));
				}else if (resp.contains("Host is unresolved")){
					result = "HOSTERROR - " + resp.substring(resp.indexOf("Host is unresolved"));
				}else if (resp.contains("Server Error")){
					result = "HOSTERROR - Server Unavailable: " + address;
				}

				else{
					try{
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						XmlPullParser xpp = factory.newPullParser();
						xpp.setInput ( new StringReader (resp) );
						int eventType = xpp.getEventType();

						// The pull parser walks every event and reacts only to start tags named e
						// or l.
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if(eventType == XmlPullParser.START_TAG) {
								if (xpp.getName().equalsIgnoreCase("e")) {
									// An e tag marks a rejected login. Nothing later in the loop
									// resets the result, so it stays ERROR.
									result = "ERROR";
								}else if (xpp.getName().equalsIgnoreCase("l")){
									String values = xpp.getAttributeValue("","v");
									System.out.println("Loginvalues: " +values);
									// Attribute v holds fields split on pipes. The whole array
									// goes to LoginInsert, and fields 16 to 22 are optional lists
									// that are stored only when present.
									String [] Split = values.split("\\|");
									mOpenHelper.LoginInsert(db, Split, driver, pin,true);
									System.out.println("Splitlength@:" + String.valueOf(Split.length));

									// Trace: a reply with 20 fields stores indexes 16 to 19, and
									// both agreement versions stay 0.
									if (Split.length>16){
										mOpenHelper.PackageTypesInsert(db, Split[16]);
									}
									if (Split.length>17){
										mOpenHelper.DeliveryCutoffReasonsInsert(db, Split[17]);
									}
									if (Split.length>18){
										mOpenHelper.PackageCountMismatchReasonsInsert(db, Split[18]);
									}
									if (Split.length>19){
										mOpenHelper.ClientPackageTypesInsert(db, Split[19]);
									}
									if (Split.length>20){
										// A field that is not a number throws
										// NumberFormatException, which the outer catch turns into
										// ERROR.
										DriverAgreementVersion = Integer.parseInt(Split[20]);
										System.out.println("Loginsplit20: " +Split[20]);
									}
									if (Split.length>21){
										RecentAgreementVersion = Integer.parseInt(Split[21]);
										System.out.println("Loginsplit21: " +Split[21]);
									}
									if (Split.length>22){
										mOpenHelper.NoPackageReasonsInsert(db, Split[22]);
									}

									System.out.println("WSSync test1");
						/* Pull orders from the server. */
									rcoWSSync ws2 = new rcoWSSync();
									Boolean FullSync = true;
									System.out.println("WSSync test");
									// The full sync pulls every order for this driver; an ERROR
									// reply fails the whole login.
									String OrderResp = ws2.OrdersToMobile(driver, pin, FullSync, address);
									System.out.println("WSSync testwith orderresp" +OrderResp);
									if (OrderResp.equalsIgnoreCase("ERROR")){
										result = "ERROR";
									}else{
										String csvData  = mOpenHelper.InsertOrdersFromServer(db, OrderResp, FullSync);
										// InsertOrdersFromServer returns the data to confirm; when
										// it is empty, no confirmation call is made.
										if (csvData.length()>0){
											ws2.OrderConfirmation(driver, csvData, address);
										}
							/* Save application variables. */
										Cursor driversettings = mOpenHelper.getDriverSettings(db);
										startManagingCursor(driversettings);
										// Only the first settings row is read.
										driversettings.moveToFirst();
										Boolean AllowReject = driversettings.getInt(driversettings.getColumnIndex("AllowReject"))>0;
										Boolean AllowTransfer = driversettings.getInt(driversettings.getColumnIndex("AllowTransfer"))>0;

										String AllowTransfer2 = driversettings.getString(driversettings.getColumnIndex("AllowTransfer"));
										String AllowReject2 = driversettings.getString(driversettings.getColumnIndex("AllowReject"));
										String DriverName = driversettings.getString(driversettings.getColumnIndex("DriverName"));
										// The flags may be stored as a number or as the text true;
										// either form turns them on.
										if (AllowTransfer2.equalsIgnoreCase("true")){
											AllowTransfer=true;
										}
										if (AllowReject2.equalsIgnoreCase("true")){
											AllowReject=true;
										}
										stopManagingCursor(driversettings);
										rcoMobileApp app = (rcoMobileApp)getApplicationContext();
										app.setLastSyncTime(DateFormat.getDateTimeInstance().format(new Date()));
										app.setDriverNo(driver);
										app.setPIN(pin);
										app.setAllowReject(AllowReject);
										app.setAllowTransfer(AllowTransfer);
										app.setServerAddress(address);
										app.setDeivceID(DeviceID);
										app.setDriverName(DriverName);
										// Both stored GPS points start at 0,0 for the new session.
										float[] oldgps = {(float)0.0,(float)0.0};
										app.setPreviousGPS(oldgps);
										app.setLastGPS(oldgps);
									}
								}
							}
							eventType = xpp.next();}}
					catch (XmlPullParserException ex){
						Log.e(LogTAG, ""+ex.getMessage());
						result = "ERROR";
					}
				}
			}catch(Exception e) {Log.e(LogTAG, ""+e.getMessage());
				result = "ERROR";}

			return result;}

		/* Check the Log On Results. */
		@Override protected void onPostExecute(String result){
			WSResponse = result;
			System.out.println("Loginresponse: "+WSResponse);

			// Host errors show the service text, clear the PIN and stay on this screen.
			if (WSResponse.contains("HOSTERROR")){

				if (WSResponse.contains("Unable to resolve host")){
					Log.e(LogTAG, ""+WSResponse.substring(WSResponse.indexOf("Unable to resolve host")));
					Toast.makeText(rcoMobile.this, WSResponse.substring(WSResponse.indexOf("Unable to resolve host")), Toast.LENGTH_LONG).show();
				}else if (WSResponse.contains("Host is unresolved")){
					Log.e(LogTAG, ""+WSResponse.substring(WSResponse.indexOf("Host is unresolved")));
					Toast.makeText(rcoMobile.this, WSResponse.substring(WSResponse.indexOf("Host is unresolved")), Toast.LENGTH_LONG).show();
				}else if (WSResponse.contains("Server Unavailable")){
					Log.e(LogTAG, ""+WSResponse.substring(WSResponse.indexOf("Server Unavailable")));
					Toast.makeText(rcoMobile.this, WSResponse.substring(WSResponse.indexOf("Server Unavailable")), Toast.LENGTH_LONG).show();
				}else{
					Log.e(LogTAG, ""+WSResponse);
					Toast.makeText(rcoMobile.this, ""+WSResponse, Toast.LENGTH_LONG).show();
				}
				txtPassword.setText("");
				pd.dismiss();
				mUnLockScreenRotation();
			}else if(!WSResponse.equalsIgnoreCase("ERROR")){
				// The database is closed here and reopened where it is next needed.
				db.close();
				System.out.println("DriverAgreementVersion: "+ DriverAgreementVersion + " RecentAgreementVersion: "+ RecentAgreementVersion);
				// Equal versions open the main screen and finish this one. An older driver version
				// opens the agreement screen with the login values and keeps this screen in the
				// back stack. A newer driver version only shows a message.
				if (DriverAgreementVersion == RecentAgreementVersion){
					Intent i = new Intent("com.jaldedor.rcoMobileMainScreen" );
					startActivity(i);
					finish();
				}else if (DriverAgreementVersion < RecentAgreementVersion){
					Intent i = new Intent(rcoMobile.this, rcoAgreementScreen.class);
					System.out.println("Address url:" + aggree_address );
					System.out.println("DriverNoqwe1:" + driver_number);
					i.putExtra("Address",aggree_address);
					i.putExtra("DriverNo",driver_number);
					i.putExtra("PIN",pin_no);
					startActivity(i);
				}else{
					Toast.makeText(rcoMobile.this, "Please contact Admin to check version details.", Toast.LENGTH_LONG).show();
				}
				pd.dismiss();
				mUnLockScreenRotation();
			}else{
				// ERROR covers a rejected login, a failed order sync and any parse or service
				// exception.
				Toast.makeText(rcoMobile.this, "Invalid Driver Number or PIN",Toast.LENGTH_LONG).show();
				txtPassword.setText("");
				pd.dismiss();
				mUnLockScreenRotation();

			}}
	}

	/**
	 * Sends the unsent order statuses, then starts the login. DoSync runs in the background and
	 * reads the shared fields that logOnProcess set.
	 */
	private class SyncTask extends AsyncTask<String, Void, String>{

		@Override protected void onPreExecute(){
		}

		@Override protected String doInBackground(String... params){
			String result = "";
			try{
				// DoSync catches its own exceptions, and onPostExecute never reads the result, so
				// the login goes ahead whether or not the sync succeeded.
				rcoMobile.this.DoSync();
				result = "SUCCESS";
			}catch(Exception ex){
				Log.e(LogTAG, ""+ex.getMessage());
				result = "ERROR";
			}
			return result;

		}



		/* Check the Sync Results. */
		@Override protected void onPostExecute(String result){

			db = mOpenHelper.getWritableDatabase();
			// Statuses the sync could not send stay for the next sync; the login's full sync keeps them.
			if (mOpenHelper.UnsentOrderStatusCount(db) == 0){mOpenHelper.ClearDB(db);}
			try{
				LogOnTask logon = new LogOnTask();
				// Uses the fields that logOnProcess set, because this task received no parameters.
				logon.execute(driver_num, pin_num, address_url,DeviceID);
			}catch (Exception ex){
				Log.e(LogTAG, ""+ex.getMessage());
				Toast.makeText(rcoMobile.this, "Invalid Login: " + ex.toString(), Toast.LENGTH_LONG).show();
				pd.dismiss();
			}
		}
	}



	/**
	 * Sends the unsent statuses and deletes them locally only when the server answers true in
	 * result[0]; otherwise they stay for the next sync. It does nothing without a network and logs
	 * any exception without passing it on.
	 */
	public void DoSync(){
		try{
			if (isNetworkAvailable()){
				Log.i(LogTAG, "Start Sync");
				db = mOpenHelper.getWritableDatabase();
				String [] resp = mOpenHelper.SendorderStatusesToServer(db);
				String XML    = resp[0];
				// resp[0] is the status XML, resp[1] a comma-separated list of sent snapshots, and
				// resp[2] the key passed to DeleteOrderStatus2.
				String SentSnaps = resp[1];

				String driver = driver_num;
				String address = address_url;
				String pin = pin_num;
				String deviceID = DeviceID;

				rcoWSSync ws = new rcoWSSync();
				Boolean FullSync = false;
				String[] result = ws.OrdersFromMobileAndBack(driver,deviceID,XML,address,pin,FullSync);
				if (result[0].equalsIgnoreCase("true")){
					db = mOpenHelper.getWritableDatabase();
					mOpenHelper.DeleteOrderStatus2(db, resp[2]);
					Log.i(LogTAG, "Deleted");
					if(SentSnaps.length() > 0){
						Log.i(LogTAG, "Send Snapshots");
						// Trace: a list of a,b gives two snapshots, and each is deleted in turn.
						String[] snaps = SentSnaps.split(",");
						Log.i(LogTAG, "Clear Sent Snapshots");
						for(int x = 0; x < snaps.length;x++){
							db = mOpenHelper.getWritableDatabase();
							mOpenHelper.DeleteSnapshot(db, snaps[x]);
						}}
				}
			}
		}catch (Exception ex){
			Log.e(LogTAG, ""+ex.getMessage());
		}
	}
	/** Each check adds what is missing, and one request asks for all of it. */
	public void checkPermissions(){
		// Cleared first, so a second call does not request entries that were already asked for.
		missingPermissions.clear();
		checkPermissionsPhone();
		checkPermissionsStorage();
		checkPermissionsLocation();
		checkPermissionsCamera();
		if (!missingPermissions.isEmpty()) {
			// All missing permissions go out in one request with code 1.
			ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), MY_PERMISSION_CALL_PHONE);
		}
	}

	public void checkPermissionsPhone(){
		System.out.println("Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			System.out.println("checkSelfPermission: "+ContextCompat.checkSelfPermission(this,Manifest.permission.CALL_PHONE));
			// READ_PHONE_STATE is the permission checked and requested; CALL_PHONE is only
			// printed.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				System.out.println("PERMISSION_GRANTED: "+PackageManager.PERMISSION_GRANTED);
				missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
			}
		}
	}


	public void checkPermissionsStorage(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	public void checkPermissionsLocation(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Coarse location is checked only when fine location is already granted, so each pass
			// adds at most one of the two.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}else if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
		}
	}

	public void checkPermissionsCamera(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(Manifest.permission.CAMERA);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		System.out.println("reqestcodevalue: " + requestCode);

		// The first result opens the app details settings whatever was granted; later results do
		// nothing.
		if (!check_permission) {
			check_permission = true;
			//Open Application INFO Details screen after permission
			Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
					.parse("package:" + getPackageName()));
			myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
			// NEW_TASK opens the settings screen in its own task.
			myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
		}
	}

	boolean GpsStatus;
	LocationManager locationManager;
	/**
	 * Called on each resume. When GPS is off, it shows a dialog that cannot be cancelled; its only
	 * button opens the location settings and finishes this activity. Exceptions are only logged.
	 */
	private void gpstracker(){
		try{
			// If GPS is off, show a dialog that sends the user to the location settings
			if (!CheckGpsStatus()){
				final AlertDialog ad = new AlertDialog.Builder(this).create();
				ad.setCancelable(false);
				ad.setCanceledOnTouchOutside(false);

				ad.setTitle("GPS Disabled");
				ad.setMessage("This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.");
				ad.setButton(DialogInterface.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){ 
						ad.dismiss();
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						finish();
					}});
				ad.show();
			}

		}catch (Exception ex){
			Log.i(LogTAG, "Exception on checking GPS On start. Error Message: " + ex.toString());
		}
	}

	public boolean CheckGpsStatus(){
		Log.i(LogTAG, "Checking whether the GPS is enabled or not.");
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider counts; network location being on does not satisfy this check.
		GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.i(LogTAG, "GPS Enabled: " + GpsStatus);
		return GpsStatus;
	}


}
