package com.jaldedor.rcomobile;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Takes the receiver's signature and printed name for one order ("OrderNo" extra) and records
 * the delivery (status 5) with DeliverOrderSingle. "loc", "ReasonID" and "OtherReason" are stored
 * with it. Cancel or Back records nothing, so the order stays picked up.
 */
public class CaptureSignature extends Activity {

	private static final String LogTAG = "rcoMobile";
	private rcoMobileDBHelper mOpenHelper;
	private SQLiteDatabase db;
	SignatureView mSignature;
	EditText yourName;
	Button mGetSign, mClear, mCancel;
	float[] loc;
	int ReasonID;
	String OtherReason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capturesignature);

		mOpenHelper = new rcoMobileDBHelper(getApplicationContext());
		db = mOpenHelper.getWritableDatabase();

		// The cutoff screen forwards its own "loc", which may be null; InsertIntoOrderStatus reads
		// loc[0] and loc[1].
		loc = getIntent().getFloatArrayExtra("loc");
		if (loc == null || loc.length < 2) {
			loc = GetGeoLocation();
		}
		ReasonID = getIntent().getIntExtra("ReasonID", 0);
		// Only the cutoff screen sends OtherReason. A null would be stored and sent as "null".
		OtherReason = getIntent().getStringExtra("OtherReason");
		if (OtherReason == null) {
			OtherReason = "";
		}

		LinearLayout mContent = (LinearLayout) findViewById(R.id.linearLayout);
		mSignature = new SignatureView(this);
		mContent.addView(mSignature, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		yourName = (EditText) findViewById(R.id.yourName);
		mGetSign = (Button) findViewById(R.id.getsign);
		mClear = (Button) findViewById(R.id.clear);
		mCancel = (Button) findViewById(R.id.cancel);

		mGetSign.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSignature.isEmpty()) {
					Toast.makeText(CaptureSignature.this, getResources().getString(R.string.error_enter_signature), Toast.LENGTH_SHORT).show();
				} else {
					DeliverOrders(mSignature.getSignature(), yourName.getText().toString());
					setResult(RESULT_OK);
					finish();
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
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * One signature and one name for every order of GetOrders(), written in one transaction.
	 * Orders for which HasReason is false get no reason (0 and "").
	 */
	private void DeliverOrders(String signature, String pod) {
		db.beginTransaction();
		try {
			for (String order : GetOrders()) {
				Log.i(LogTAG, "Deliver: " + order);
				if (HasReason(order)) {
					mOpenHelper.DeliverOrderSingle(db, order, loc, signature, pod, ReasonID, OtherReason);
				} else {
					mOpenHelper.DeliverOrderSingle(db, order, loc, signature, pod, 0, "");
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The orders this screen delivers: the single "OrderNo" extra.
	 */
	protected String[] GetOrders() {
		return new String[] { getIntent().getStringExtra("OrderNo") };
	}

	/**
	 * Whether ReasonID/OtherReason are recorded for the order. A single order always takes them.
	 */
	protected boolean HasReason(String order) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}

	/**
	 * Returns {latitude, longitude} from the last known fix, or {0,0} when there is no fix, no
	 * permission or any other error.
	 */
	public float[] GetGeoLocation() {
		float Latitude = 0, Longitude = 0;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			String provider = locationManager.getBestProvider(new Criteria(), false);
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				Latitude = (float) (location.getLatitude());
				Longitude = (float) (location.getLongitude());
			} else {
				Log.i(LogTAG, "Location Not Found");
			}
		} catch (Exception ex) {
			Log.i(LogTAG, "Location Not Found: " + ex.getMessage());
		}
		return new float[] { Latitude, Longitude };
	}

	/**
	 * Drawing area for a signature. Each stroke, from finger down to finger up, is kept as a list
	 * of Points in view coordinates and drawn as a path. Also used by PotraitSignaturePad.
	 */
	public static class SignatureView extends View {
		private final Paint paint = new Paint();
		private final Path path = new Path();
		private final ArrayList<ArrayList<Points>> lines = new ArrayList<ArrayList<Points>>();
		private ArrayList<Points> line;

		public SignatureView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(5f);
		}

		public boolean isEmpty() {
			return lines.isEmpty();
		}

		public void clear() {
			lines.clear();
			line = null;
			path.reset();
			invalidate();
		}

		/**
		 * The strokes and the view size serialised by SignatureData: Base64 text.
		 */
		public String getSignature() {
			SignatureData sd = new SignatureData();
			sd.setLines(lines);
			sd.setWidth(getWidth());
			sd.setHeight(getHeight());
			return new String(sd.getBytes());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					line = new ArrayList<Points>();
					lines.add(line);
					line.add(new Points(x, y));
					path.moveTo(x, y);
					break;

				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					if (line == null) {
						return false;
					}
					for (int i = 0; i < event.getHistorySize(); i++) {
						float hx = event.getHistoricalX(i);
						float hy = event.getHistoricalY(i);
						line.add(new Points(hx, hy));
						path.lineTo(hx, hy);
					}
					line.add(new Points(x, y));
					path.lineTo(x, y);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						line = null;
					}
					break;

				default:
					return false;
			}

			invalidate();
			return true;
		}
	}
}
