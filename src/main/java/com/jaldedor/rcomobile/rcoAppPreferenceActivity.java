/*
 * Settings screen that loads preference definitions from XML, shows each stored value as a white
 * summary under its entry, and keeps those summaries current while the screen is visible. onResume
 * fills every summary and registers the activity as a change listener, and onPause unregisters it,
 * so updates only arrive between the two. The device ID summary falls back to a dashed form of the
 * SIM line number when nothing is stored, and the PIN summary shows one asterisk per character. An
 * email button collects logs on a background task behind a managed progress dialog, then sends
 * them or shows an error dialog.
 */
package com.jaldedor.rcomobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;

import com.jaldedor.rcomobile.common.CollectLogs;

/**
 * Implements the change listener so that this same instance can be registered in onResume and
 * removed in onPause.
 */
public class rcoAppPreferenceActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	public static final String KEY_CHECKBOX_PREFERENCE = "checkbox_preference";
	public static final String KEY_LIST_PREFERENCE = "list_preference";
	/**
	 * These keys are compared with the key passed to onSharedPreferenceChanged, and they match the
	 * keys read from the preferences file and passed to findPreference.
	 */
	public static final String KEY_CCDEVICEID_PREFERENCE = "CCDeviceID";
	public static final String KEY_CCSERVERURL_PREFERENCE = "CCServerURL";
	public static final String KEY_CCDRIVERNUM_PREFERENCE = "DriverNumber";
	public static final String KEY_CCPIN_PREFERENCE = "PIN";
	
	private EditTextPreference CCDeviceID;
	private EditTextPreference CCServerURL;
	private EditTextPreference CCDriverNum;
	private EditTextPreference CCPIN;
	private CheckBoxPreference chkHideExit;
	private CheckBoxPreference useSSL;
	private CheckBoxPreference chkBackgroundSync;
	private CheckBoxPreference chkGatherSnapshots;
	private Button btnEmail;
	/**
	 * Created in onCreate and bound to this activity. collect() runs on the background thread and
	 * sendLog on the UI thread.
	 */
	private CollectLogs mLogCollector;

	/**
	 * Ids passed to showDialog. onCreateDialog switches on them, so each one must be distinct.
	 */
	public static final int DIALOG_SEND_LOG = 345350;
	private static final int DIALOG_REPORT_FORCE_CLOSE = 3535788;
	protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 3535122;
	protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls below, which return null for any key not in the
		// inflated XML.
		addPreferencesFromResource(R.xml.myapppreferences);
		// The custom layout supplies the email button; findViewById returns null for it until this
		// layout is set.
		setContentView(R.layout.activity_prefs);

		mLogCollector = new CollectLogs(rcoAppPreferenceActivity.this);

		useSSL = (CheckBoxPreference) getPreferenceScreen().findPreference("useSSL");
		chkBackgroundSync = (CheckBoxPreference) getPreferenceScreen().findPreference("chkBackgroundSync");
		chkGatherSnapshots = (CheckBoxPreference) getPreferenceScreen().findPreference("chkGatherSnapshots");

		CCServerURL = (EditTextPreference) getPreferenceScreen().findPreference("CCServerURL");
		CCDeviceID = (EditTextPreference) getPreferenceScreen().findPreference("CCDeviceID");
		CCDriverNum = (EditTextPreference) getPreferenceScreen().findPreference("DriverNumber");
		CCPIN = (EditTextPreference) getPreferenceScreen().findPreference("PIN");
		chkHideExit = (CheckBoxPreference) getPreferenceScreen().findPreference("chkHideExit");
		btnEmail = (Button) findViewById(R.id.btnEmail);
		btnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collect the logs in the background, then mail them to support
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						// Runs off the UI thread, and its boolean result is handed to
						// onPostExecute.
						return mLogCollector.collect();
					}

					@Override
					protected void onPreExecute() {
						// onPreExecute runs on the UI thread before doInBackground, so the
						// progress dialog is showing before collection starts.
						showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// Dismissed in both outcomes. The dialog is created once by onCreateDialog
						// and reused on later clicks.
						dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
						// The result is unboxed here: true sends the collected logs, and false
						// shows the failure dialog.
						if(result) {
							mLogCollector.sendLog("support@support.example","rcoMobile Error Log","Attached is the rcoMobile Log for Debugging Purposes.");
						} else {
							showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
						}
					}
				}.execute();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		String DeviceID = "";
		SharedPreferences appPrefs =
			getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);
		// Derived from the SIM line number. With 10 or more characters, the last ten are split
		// 3-3-4, so "12345678901" becomes "2345678901" and then "234-567-8901"; shorter numbers
		// are used as they are.
		String strFleetDeviceID="";
		try {
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String simLineNumber = telMgr.getLine1Number();
			if(simLineNumber.length() >= 10) {
				simLineNumber = simLineNumber.substring(simLineNumber.length() - 10);
				strFleetDeviceID = simLineNumber.substring(0, 3) + "-" + simLineNumber.substring(3, 6) + "-" + simLineNumber.substring(6);
			} else {
				strFleetDeviceID = simLineNumber;
			}

			// A stored CCDeviceID wins. The phone-derived value is used when the key is absent or
			// stored as an empty string.
			DeviceID = appPrefs.getString("CCDeviceID", strFleetDeviceID);

			if("".equals(DeviceID)) {
				DeviceID = strFleetDeviceID;
			}
		} catch(Exception ex) {
			// Any exception lands here, such as calling length() on a null line number. The stored
			// value is then used, with whatever fallback had been computed before the failure,
			// which may still be the empty string.
			DeviceID = appPrefs.getString("CCDeviceID", strFleetDeviceID);
		}
		Spannable summary = new SpannableString(DeviceID);
		// Colors the whole summary white. Every summary below repeats this span over its full
		// length.
		summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		CCDeviceID.setSummary(summary);

		// Falls back to the DefaultCCServerURL string resource when no URL is stored.
		summary = new SpannableString(
			appPrefs.getString("CCServerURL",
				getResources().getString(R.string.DefaultCCServerURL)));
		summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		CCServerURL.setSummary(summary);

		summary = new SpannableString(
			appPrefs.getString("DriverNumber",""));
		summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		CCDriverNum.setSummary(summary);

		// The PIN itself is never shown: a stored "1234" yields "****", and no PIN yields an empty
		// summary.
		String Pin = appPrefs.getString("PIN","");
		String maskedSummary = "";
		for(int i=0;i<Pin.length();i++)
		{
			maskedSummary+='*';
		}

		summary = new SpannableString(maskedSummary);
		summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		CCPIN.setSummary(summary);

		// Fixed descriptive text for the checkboxes, set here so it gets the same white styling.
		summary = new SpannableString("Removes the Exit Button From the Main Screen");
		summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		chkHideExit.setSummary(summary);

		summary = new SpannableString("Connect using SSL Authentication");
		summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		useSSL.setSummary(summary);

		summary = new SpannableString("Automatically Sync Data with the Server");
		summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		chkBackgroundSync.setSummary(summary);

		summary = new SpannableString("Send Location information to server");
		summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
		chkGatherSnapshots.setSummary(summary);
		// Registered only after all summaries are filled, so changes made from now until onPause
		// refresh the matching summary.
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop listening for preference changes
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Refreshes only the summary for the changed key and computes it the same way onResume does.
	 * Checkbox keys and any other key match no branch and have no effect.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					      String key) {
		String DeviceID = "";
		// Values are read from this named file, not from the sharedPreferences argument.
		SharedPreferences appPrefs =
			getSharedPreferences("com.jaldedor.rcomobile_preferences", MODE_PRIVATE);

		if (key.equals(KEY_CCDEVICEID_PREFERENCE)) {
			String strFleetDeviceID="";
			// Same phone-number fallback and dashed formatting as in onResume.
			try {
				TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String simLineNumber = telMgr.getLine1Number();
				if (simLineNumber.length() >= 10) {
					simLineNumber = simLineNumber.substring(simLineNumber.length() - 10);
					strFleetDeviceID = simLineNumber.substring(0, 3) + "-" + simLineNumber.substring(3, 6) + "-" + simLineNumber.substring(6);
				} else {
					strFleetDeviceID = simLineNumber;
				}

				DeviceID = appPrefs.getString("CCDeviceID", strFleetDeviceID);

				if ("".equals(DeviceID)) {
					DeviceID = strFleetDeviceID;
				}
			} catch (Exception ex) {
				DeviceID = appPrefs.getString("CCDeviceID", strFleetDeviceID);
			}
			Spannable summary = new SpannableString(DeviceID);
			summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
			CCDeviceID.setSummary(summary);
		}
		else if (key.equals(KEY_CCSERVERURL_PREFERENCE)) {
			Spannable summary = new SpannableString(
				appPrefs.getString("CCServerURL",
					getResources().getString(R.string.DefaultCCServerURL))
			);
			summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
			CCServerURL.setSummary(summary);
		}
		else if (key.equals(KEY_CCDRIVERNUM_PREFERENCE)) {
			Spannable summary = new SpannableString(appPrefs.getString("DriverNumber", ""));
			summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
			CCDriverNum.setSummary(summary);
		}
		else if (key.equals(KEY_CCPIN_PREFERENCE)) {
			String Pin = appPrefs.getString("PIN","");
			String maskedSummary = "";
			for(int i=0;i<Pin.length();i++)
			{
				maskedSummary+='*';
			}
			Spannable summary = new SpannableString(maskedSummary);
			summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
			CCPIN.setSummary(summary);
		}
	}

	/**
	 * showDialog calls this once per id, and the returned dialog is cached and reused. Any id not
	 * listed here returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// This method will be called if the user has done something that
		// requires a dialog to pop up. The id argument will be the value
		// you passed into the showDialog() method.

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch (id) {
			// Both ids share one builder and differ only in their message. The Yes and No buttons
			// have no listeners, so either one just dismisses the dialog.
			case DIALOG_SEND_LOG:
			case DIALOG_REPORT_FORCE_CLOSE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String message = "";
				if(id == DIALOG_SEND_LOG) {
					message = "Do you want to send me your logs?";
				} else {
					message = "It appears this app has been force-closed, do you want to report it to me?";
				}
				builder.setTitle("Warning")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(message)
					.setPositiveButton("Yes", null)
					.setNegativeButton("No", null);
				dialog = builder.create();
				break;

			// Shown when log collection returns false; OK only dismisses it.
			case DIALOG_FAILED_TO_COLLECT_LOGS:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle("Error")
					 .setMessage("Failed to collect logs.")
					 .setNegativeButton("OK", null); 
				dialog = builder2.create();
				break;
			// An indeterminate spinner shown while logs are collected and dismissed from
			// onPostExecute.
			case DIALOG_PROGRESS_COLLECTING_LOG:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setTitle("Progress");
				((ProgressDialog)dialog).setMessage("Collecting logs...");
				((ProgressDialog)dialog).setIndeterminate(true);
				break;
		}
		return dialog;
	}

}
