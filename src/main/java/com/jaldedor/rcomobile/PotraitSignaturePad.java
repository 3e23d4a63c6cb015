package com.jaldedor.rcomobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The driver signs the licence agreement. The signed agreement goes to the server with the
 * "DriverNo" and "PIN" extras to the "Address" extra; on Success the main screen opens, as after
 * a login with an up-to-date agreement. The session (rcoMobileApp) was already filled by the
 * login before the agreement screen opened.
 */
public class PotraitSignaturePad extends Activity {

	CaptureSignature.SignatureView mSignature;
	TextView txtDriverNumber, txtDate;
	Button mGetSign, mClear, mCancel;
	String address, driverno, pin, strDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_pad);

		Intent in = getIntent();
		address = in.getStringExtra("Address");
		driverno = in.getStringExtra("DriverNo");
		pin = in.getStringExtra("PIN");

		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		strDate = today.format("%Y-%m-%d %H:%M:%S");

		txtDriverNumber = (TextView) findViewById(R.id.txtDriverNumber);
		txtDate = (TextView) findViewById(R.id.date);
		txtDriverNumber.setText(driverno);
		txtDate.setText(strDate);

		LinearLayout mContent = (LinearLayout) findViewById(R.id.signature_pad);
		mSignature = new CaptureSignature.SignatureView(this);
		mContent.addView(mSignature, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mGetSign = (Button) findViewById(R.id.getsign);
		mClear = (Button) findViewById(R.id.clear);
		mCancel = (Button) findViewById(R.id.cancel);

		mGetSign.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSignature.isEmpty()) {
					Toast.makeText(PotraitSignaturePad.this, getResources().getString(R.string.error_enter_signature), Toast.LENGTH_SHORT).show();
				} else {
					new AgreementTask().execute(BuildAgreementXML());
				}
			}
		});

		mClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSignature.clear();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The signed agreement, as the server takes it:
	 * <pre>
	 * {@code <agreement><driver>DriverNo</driver><date>yyyy-MM-dd HH:mm:ss</date><signature>Base64</signature></agreement>}
	 * </pre>
	 * The date is the one shown on screen, in the device's time zone. The signature is the
	 * SignatureData Base64 text, line breaks included, as for delivery signatures.
	 */
	private String BuildAgreementXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<agreement>");
		xml.append("<driver>").append(TextUtils.htmlEncode(driverno)).append("</driver>");
		xml.append("<date>").append(strDate).append("</date>");
		xml.append("<signature>").append(mSignature.getSignature()).append("</signature>");
		xml.append("</agreement>");
		return xml.toString();
	}

	/**
	 * Sends the agreement off the UI thread. The result is "Success" (any case) or "ERROR".
	 */
	private class AgreementTask extends AsyncTask<String, Void, String> {
		ProgressDialog mProgDailog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgDailog = new ProgressDialog(PotraitSignaturePad.this);
			mProgDailog.setMessage(getResources().getString(R.string.processing));
			mProgDailog.setCancelable(false);
			mProgDailog.show();
		}

		@Override
		protected String doInBackground(String... xml) {
			return new rcoWSLogin().AgreementwithSign(xml[0], address, driverno, pin);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mProgDailog != null) {
				mProgDailog.dismiss();
			}
			if (result.equalsIgnoreCase("Success")) {
				Intent i = new Intent("com.jaldedor.rcoMobileMainScreen");
				startActivity(i);
				// Closes the login and agreement screens below too, as the login does when the
				// agreement is already current.
				finishAffinity();
			} else {
				Toast.makeText(PotraitSignaturePad.this, result, Toast.LENGTH_LONG).show();
			}
		}
	}
}
