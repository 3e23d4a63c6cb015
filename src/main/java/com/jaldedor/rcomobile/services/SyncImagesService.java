package com.jaldedor.rcomobile.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.jaldedor.rcomobile.R;
import com.jaldedor.rcomobile.common.ImageModel;
import com.jaldedor.rcomobile.rcoMobileApp;
import com.jaldedor.rcomobile.rcoMobileDBHelper;
import com.jaldedor.rcomobile.rcoWSSync;

import java.util.ArrayList;

/**
 * Uploads every order photo still stored in OrderImages, one order per call, on the service's
 * worker thread, and stops when the queue is done. Rows of an order are deleted only when its
 * reply contains SUCCESS; the others stay for the next start.
 */
public class SyncImagesService extends IntentService {

	private static final String LogTAG = "SyncImagesService";

	public SyncImagesService() {
		super("SyncImagesService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		rcoMobileDBHelper mOpenHelper = new rcoMobileDBHelper(getApplicationContext());
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try {
			rcoWSSync ws2 = new rcoWSSync();

			rcoMobileApp app = (rcoMobileApp) getApplicationContext();
			String driver = app.getDriverNo();

			SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", Context.MODE_PRIVATE);
			String deviceID = appPrefs.getString("CCDeviceID", " ");
			String address = appPrefs.getString("CCServerURL", getResources().getString(R.string.DefaultCCServerURL)).replace("http:", "").replace("https:", "").replace("/", "");
			Boolean useSSL = appPrefs.getBoolean("useSSL", true);
			if (useSSL) {
				address = "https://" + address;
			} else {
				address = "http://" + address;
			}

			// Orders that have stored photos.
			ArrayList<String> orders = new ArrayList<String>();
			Cursor c = db.rawQuery("SELECT DISTINCT OrderNo FROM " + rcoMobileDBHelper.Tables.ORDERIMAGES_TABLE_NAME, null);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				orders.add(c.getString(0));
			}
			c.close();

			for (String order : orders) {
				// The rows read here are the ones deleted after a successful upload. A row stored
				// after this read may go out too, but stays for the next run.
				ArrayList<ImageModel> sent = mOpenHelper.getOrderRecords(db, order);
				String orderImagexmlAsString = mOpenHelper.GetImgXMLAsString(db, order);
				if (TextUtils.isEmpty(orderImagexmlAsString)) {
					continue;
				}
				String OrderImageResp = ws2.OrderImagesAsStringFromMobile(driver, deviceID, orderImagexmlAsString, address);
				Log.i(LogTAG, "Order " + order + ": " + OrderImageResp);
				if (OrderImageResp.contains("SUCCESS")) {
					for (ImageModel model : sent) {
						mOpenHelper.deleteimagefromlist(db, model.gettime());
					}
				}
			}
		} catch (Exception ex) {
			Log.e(LogTAG, "" + ex.getMessage());
		} finally {
			db.close();
		}
	}
}
