/*
 * Shows one package of a delivery order and lets the driver view it, edit its condition and
 * exception, delete it, or add new packages, depending on the Type extra ("DetailView", "EditView"
 * or "AddView"). onCreate reads the intent and the settings row, wires the buttons, then calls
 * LoadData, which fills the fields from the package row, rebuilds the spinners and sets which
 * controls are enabled for the current Type. SetPieceCount finds where PackageID sits in the
 * order's package list, and Prev and Next use that position to step to the neighbouring row. Saves
 * go through rcoMobileDBHelper: edits update the package row, and each save also writes a package
 * status row built from the text fields and the spinner positions. Barcode scans run through the
 * ZXing IntentIntegrator, with screen rotation locked until onActivityResult gets the result.
 */
package com.jaldedor.rcomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

/**
 * The empty onClick below satisfies View.OnClickListener; every control uses its own anonymous
 * listener. The permission callback interface receives the requests made by the checkPermissions
 * methods.
 */
public class rcoMobilePackageDetail extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{
	private static final String LogTAG = "rcoMobile";
	/**
	 * Created in onCreate. The db handle is fetched again with getWritableDatabase before most
	 * queries and is closed in onDestroy.
	 */
	private rcoMobileDBHelper mOpenHelper;
	private SQLiteDatabase db;
	/**
	 * Screen size in pixels, read once in onCreate; both stay 0 if the Display call throws, and
	 * then OptimizeDisplay is skipped.
	 */
	private int widthpx = 0;
	private int heightpx = 0;
	Display display;
	TextView headerTitle;

	Button btnPrev,btnNext,btnEditPkg,btnPkgReturn,btnPkgDelete;
	Button btnWgAdd,btnWgSub,btnWAdd,btnWSub,btnLAdd,btnLSub,btnHAdd,btnHSub;
	TextView txtSync,txtOrderlbl,txtAccountNumber,txtPackageTypelbl,txtBarcodelbl,txtPieceCount,txtWeightlbl,txtWidthlbl,txtHeightlbl,txtLengthlbl;
	TextView txtExceptionlbl,txtConditionlbl,txtPkgCountlbl; 
	EditText txtBarcode,txtWeight,txtLength,txtHeight,txtWidth,txtPkgCount,edtInstructions;
	ImageView syncImg;


	/**
	 * In multi mode the handlers overwrite this with the selected spnOrderNo item before they
	 * query, so it follows the spinner.
	 */
	private String OrderNo;
	/**
	 * Screen state, compared case-insensitively against "DetailView", "EditView" and "AddView";
	 * the button handlers switch it and then call LoadData to redraw.
	 */
	private String Type;
	private String Barcode;
	/**
	 * Key of the shown package as a decimal string; "0" makes LoadData skip the package query and
	 * show zero dimensions.
	 */
	private String PackageID;
	/**
	 * One-based position of PackageID in the order's package cursor, set by SetPieceCount;
	 * PieceCount is the row count, plus one in AddView.
	 */
	private int PieceNo;
	private int PieceCount;
	private int PackageType;
	/**
	 * Once nonzero, the save and create methods keep this value and no longer read the type
	 * spinner; LoadData and LoadPackageTypes set it from the stored row.
	 */
	private int PackageTypeID;
	/**
	 * PieceNo column of the loaded package, falling back to the cursor position PieceNo if that
	 * column cannot be read; SavePackage and the delete button use it.
	 */
	private int pcno;
	Spinner spnOrderNo,spnCondition,spnException,spnPackageType;
	/**
	 * Spinner positions taken from the package row; LoadData passes them straight to setSelection,
	 * so they must index into the condition and exception lists.
	 */
	private int Exception = 0;
	private int Condition = 0;
	/**
	 * True when the barcode came from the scanner; set from the intent, from IsScanned before
	 * navigation, and in onActivityResult.
	 */
	private boolean scanned = false;
	private boolean ScanPackages = false;
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	private LocationManager locationManager;
	private String provider;
	/**
	 * "multi" means several orders are handled together: the order spinner chooses the order, and
	 * orders supplies its entries.
	 */
	private String mode = "";
	private ArrayList<String> orders = new ArrayList<String>();
	/**
	 * Filter arguments for GetNewPackageTypes. In multi mode they keep these defaults until
	 * LoadPackageTypes reads them from the selected order's details.
	 */
	String strAccountNo = "0";
	String strClientPkgTypeOptionID = "1";
	/**
	 * Request codes. REQUEST_APP_SETTINGS goes with the app settings screen; the five values below
	 * are passed with the permission requests, but onRequestPermissionsResult does not branch on
	 * them.
	 */
	private static final int REQUEST_APP_SETTINGS=168;
	int MY_PERMISSION_CALL_PHONE=1;
	int MY_PERMISSION_WRITE_EXTERNAL_STORAGE=2;
	int MY_PERMISSION_ACCESS_FINE_LOCATION=3;
	int MY_PERMISSION_ACCESS_COARSE_LOCATION=4;
	int MY_PERMISSION_CAMERA=5;
	/**
	 * Set once the app settings screen has been opened, so later permission results do not open it
	 * again.
	 */
	boolean check_permission =false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One dialog shared by every tap on the barcode field; its buttons are set again before
		// each show.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		Context context = getApplicationContext();
		mOpenHelper = new rcoMobileDBHelper(context);
		// The database must be open before the extras are handled, because single mode reads the
		// order details straight away.
		db = mOpenHelper.getWritableDatabase();

		// The extras bundle and its Mode and Type entries must be present, because
		// equalsIgnoreCase is called on them without a null check.
		OrderNo = this.getIntent().getExtras().getString("OrderNo");
		Type = this.getIntent().getExtras().getString("Type");
		mode = this.getIntent().getExtras().getString("Mode");
		scanned = this.getIntent().getExtras().getBoolean("Scanned");
		// Multi mode takes its list from the "Orders" array. Single mode uses the one order and
		// reads its account number and package type option right away, since LoadData's type query
		// needs them.
		if (mode.equalsIgnoreCase("multi")) {
			String[] orderlist = this.getIntent().getExtras().getStringArray("Orders");
			for (int c = 0; c < orderlist.length; c++) {
				orders.add(orderlist[c]);
			}
		} else {
			orders.add(OrderNo);
			
			Cursor cod = mOpenHelper.GetOrderDetails(db, OrderNo);
			startManagingCursor(cod);
			// Assumes the order row exists; on an empty cursor the getString calls throw.
			cod.moveToFirst();		
			strAccountNo = cod.getString(cod.getColumnIndex("AccountNumber"));
			strClientPkgTypeOptionID = cod.getString(cod.getColumnIndex("ClientPackageTypeOptionID"));	
			stopManagingCursor(cod);		
		}

		if (Type.equalsIgnoreCase("AddView")) {
			// Barcode is read only in AddView; every later use is guarded by the AddView test
			// before length() runs, so a null here is never dereferenced.
			Barcode = this.getIntent().getExtras().getString("Barcode");
		}
		PackageID = this.getIntent().getExtras().getString("PackageID");
		checkPermissions();
		
		// A window feature must be requested before setContentView, and the custom title layout is
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_ccmobilepackagedetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		Cursor settings = mOpenHelper.getSettings(db);
		startManagingCursor(settings);		
		// Only the first settings row counts; "true" or "1" in any letter case enables scanning,
		// and any other value disables it.
		settings.moveToFirst();
		String scan = settings.getString(settings.getColumnIndex("ScanPackages"));
		if (scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1")) {
			ScanPackages = true;
		} else {
			ScanPackages = false;
		}
		stopManagingCursor(settings);
		headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText("Package Details");
		// This and txtSync bind the same view, which LoadData later clears.
		txtAccountNumber = (TextView)findViewById(R.id.txtLastSync_m);
		syncImg =(ImageView)findViewById(R.id.syncImg);
		syncImg.setVisibility(View.INVISIBLE);
		btnPrev = (Button) findViewById(R.id.btnPrev);    	
		btnNext = (Button) findViewById(R.id.btnNext);
		btnEditPkg = (Button) findViewById(R.id.btnEditPkg);
		btnPkgReturn = (Button) findViewById(R.id.btnPkgReturn);
		txtSync = (TextView) findViewById(R.id.txtLastSync_m);
		txtPieceCount = (TextView) findViewById(R.id.txtPieceCount);
		txtOrderlbl = (TextView) findViewById(R.id.txtOrderlbl);
		btnPkgDelete = (Button) findViewById(R.id.btnPkgDelete);
		if (Type.equalsIgnoreCase("DetailView")) {
			// Detail View so show the Button
			btnPkgDelete.setVisibility(View.VISIBLE);
		} else {
			// Only show the button in the detail view
			btnPkgDelete.setVisibility(View.INVISIBLE);
		}                        
		txtPackageTypelbl = (TextView) findViewById(R.id.txtPackageTypelbl);
		txtBarcodelbl = (TextView) findViewById(R.id.txtBarcodelbl);
		txtBarcode = (EditText) findViewById(R.id.txtBarcode);
		txtWeightlbl = (TextView) findViewById(R.id.txtWeightlbl);
		txtWeight = (EditText) findViewById(R.id.txtWeight);
		txtWidthlbl = (TextView) findViewById(R.id.txtWidthlbl);
		txtWidth = (EditText) findViewById(R.id.txtWidth);
		txtLengthlbl = (TextView) findViewById(R.id.txtLengthlbl);
		txtLength = (EditText) findViewById(R.id.txtLength);
		txtHeightlbl = (TextView) findViewById(R.id.txtHeightlbl);
		txtHeight = (EditText) findViewById(R.id.txtHeight);
		btnWgAdd = (Button) findViewById(R.id.btnWgAdd);
		btnWgSub = (Button) findViewById(R.id.btnWgSub);
		btnWAdd = (Button) findViewById(R.id.btnWAdd);
		btnWSub = (Button) findViewById(R.id.btnWSub);
		btnLAdd = (Button) findViewById(R.id.btnLAdd);
		btnLSub = (Button) findViewById(R.id.btnLSub);
		btnHAdd = (Button) findViewById(R.id.btnHAdd);
		btnHSub = (Button) findViewById(R.id.btnHSub);
		txtPkgCountlbl = (TextView) findViewById(R.id.txtPkgCountlbl);
		txtPkgCount = (EditText) findViewById(R.id.txtPkgCount);			
		txtConditionlbl = (TextView) findViewById(R.id.txtConditionlbl);
		txtExceptionlbl = (TextView) findViewById(R.id.txtExceptionlbl);
		spnCondition = (Spinner) findViewById(R.id.spnCondition);
		spnException = (Spinner) findViewById(R.id.spnException);
		spnPackageType = (Spinner) findViewById(R.id.spnPackageType);
		spnOrderNo = (Spinner) findViewById(R.id.spnOrderNo); 
		if (Type.equalsIgnoreCase("AddView") && (Barcode.length() > 0)) {
			txtBarcode.setText(Barcode);
		}
		// If the display size cannot be read, both sizes fall back to 0 and the fixed layout from
		// the XML is kept.
		display = getWindowManager().getDefaultDisplay();
    	try {
    		widthpx = display.getWidth();
    		heightpx = display.getHeight();
    	}catch(Exception ex) {
    		Log.e(LogTAG, "" + ex.getMessage());
    		widthpx = 0;
    		heightpx = 0;
    	}
		if (widthpx > 0 & heightpx > 0) {
			OptimizeDisplay();
		}
		// LoadData runs after every view is bound, because it writes to the fields, spinners and
		// buttons found above.
		LoadData();    
		if (Type.equalsIgnoreCase("AddView")) {
			txtPkgCount.requestFocus();
		}
		// All three branches can start the scanner; only a field that already holds text while
		// scanning is on asks first. Rotation is locked before each scan and unlocked in
		// onActivityResult.
		txtBarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ScanPackages & (txtBarcode.getText().length() == 0)) {
					//Run Scan with ZXing
					mLockScreenRotation();
					IntentIntegrator integrator = new IntentIntegrator(rcoMobilePackageDetail.this);
					integrator.initiateScan();
				} else if (ScanPackages & (txtBarcode.getText().length() > 0)) {
					String message = "Barcode Data Already Present Do you Wish to Replace it?" ;

					ad.setTitle("Warning");
					ad.setMessage(message);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ad.dismiss();
							mLockScreenRotation();
							IntentIntegrator integrator = new IntentIntegrator(rcoMobilePackageDetail.this);
							integrator.initiateScan();
						}
					});
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel keeps the current barcode and moves focus on to the weight
							// field.
							txtWeight.requestFocus();
							ad.dismiss();
						}
					});
					ad.show();
				} else {
					//Run Scan with ZXing
					mLockScreenRotation();
					IntentIntegrator integrator = new IntentIntegrator(rcoMobilePackageDetail.this);
					integrator.initiateScan();
				}
			}
		});
		// Returns to the package list with the order, its status from GetOrderStatus and the mode;
		// multi mode also sends the full order array. finish removes this screen from the back
		// stack.
		btnPkgReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent("com.jaldedor.rcoMobilePackageList");
				if (mode.equalsIgnoreCase("multi")) {
					OrderNo = spnOrderNo.getSelectedItem().toString();
				}
				db = mOpenHelper.getWritableDatabase();
				int OrderType = mOpenHelper.GetOrderStatus(db, OrderNo);                   	
				i.putExtra("OrderNo", OrderNo);
				i.putExtra("OrderType", OrderType);
				i.putExtra("Mode", mode);
				if (mode.equalsIgnoreCase("multi")) {
					String[] OrderList = orders.toArray(new String[orders.size()]);
					i.putExtra("Orders", OrderList);
				}
				startActivity(i);
				finish();
			}
		});	
		btnPkgDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// DeletePackage runs before the order is re-read from the spinner; it works out
				// the same order itself and uses pcno from the last load.
				DeletePackage(pcno);
				Intent i = new Intent("com.jaldedor.rcoMobilePackageList");
				if (mode.equalsIgnoreCase("multi")) {
					OrderNo = spnOrderNo.getSelectedItem().toString();
				}
				db = mOpenHelper.getWritableDatabase();
				int OrderType = mOpenHelper.GetOrderStatus(db, OrderNo);                   	
				i.putExtra("OrderNo", OrderNo);
				i.putExtra("OrderType", OrderType);
				i.putExtra("Mode", mode);
				if (mode.equalsIgnoreCase("multi")) {
					String[] OrderList = orders.toArray(new String[orders.size()]);
					i.putExtra("Orders", OrderList);
				} 
				startActivity(i);
				finish();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db = mOpenHelper.getWritableDatabase();
				// Reads the stored scanned flag of the package being left; SavePackage in EditView
				// uses it when recording that package's status.
				scanned = mOpenHelper.IsScanned(db, PackageID);
				if (Type.equalsIgnoreCase("DetailView")) {                			
					if (mode.equalsIgnoreCase("multi")) {
						OrderNo = spnOrderNo.getSelectedItem().toString();
					}
					db = mOpenHelper.getWritableDatabase();
					Cursor list = mOpenHelper.GetOrderPackages(db,OrderNo);
					startManagingCursor(list);
					int c = 0;
					String NextPackage = "";
					// Walks the cursor and keeps the PackageID of row PieceNo + 1. Example: on
					// piece 2 of 4, x is 3, so the third row's ID is taken. LoadData shows Next
					// only while PieceNo < PieceCount.
					int x = PieceNo + 1;
					list.moveToFirst();
					while (list.isAfterLast() == false) {
						c++;                        		
						if (c == x) {
							NextPackage = String.valueOf(list.getLong(list.getColumnIndex("PackageID")));
						}
						list.moveToNext();                	
					}
					stopManagingCursor(list);
					list.close();
					PackageID = NextPackage;
					LoadData();    
				} else if (Type.equalsIgnoreCase("EditView")) {
					// The current package is saved before the move, so its edits are stored under
					// its own PackageID and pcno.
					SavePackage();
					if (mode.equalsIgnoreCase("multi")) {
						OrderNo = spnOrderNo.getSelectedItem().toString();
					}
					db = mOpenHelper.getWritableDatabase();
					Cursor list = mOpenHelper.GetOrderPackages(db,OrderNo);
					startManagingCursor(list);
					int c = 0;
					String NextPackage = "";
					int x = PieceNo + 1;
					list.moveToFirst();
					while (list.isAfterLast() == false) {
						c++;                        		
						if (c == x) {
							NextPackage = String.valueOf(list.getLong(list.getColumnIndex("PackageID")));
						}
						list.moveToNext();                	
					}
					stopManagingCursor(list);
					list.close();
					PackageID = NextPackage;
					// Keeps the next package in EditView, so Next and Prev walk through the
					// order's packages in edit mode.
					Type = "EditView";
					LoadData();
				}
			}
		});                
		btnPrev.setOnClickListener(new View.OnClickListener() {            	
			public void onClick(View v) {
				db = mOpenHelper.getWritableDatabase();
				scanned = mOpenHelper.IsScanned(db, PackageID);
				if (Type.equalsIgnoreCase("DetailView")) {
					if (mode.equalsIgnoreCase("multi")) {
						OrderNo = spnOrderNo.getSelectedItem().toString();
					}
					db = mOpenHelper.getWritableDatabase();
					Cursor list = mOpenHelper.GetOrderPackages(db,OrderNo);
					startManagingCursor(list);
					int c = 0;
					String PrevPackage = "";
					// Mirror of Next, taking row PieceNo - 1; LoadData shows Prev only when
					// PieceNo > 1, so that row exists.
					int x = PieceNo - 1;
					list.moveToFirst();
					while (list.isAfterLast() == false) {
						c++;                        		
						if (c == x) {
							PrevPackage = String.valueOf(list.getLong(list.getColumnIndex("PackageID")));
						}
						list.moveToNext();                		
					}
					stopManagingCursor(list);
					list.close();
					PackageID = PrevPackage;
					LoadData();    
				} else if (Type.equalsIgnoreCase("EditView")) {
					SavePackage();
					if (mode.equalsIgnoreCase("multi")) {
						OrderNo = spnOrderNo.getSelectedItem().toString();
					}
					db = mOpenHelper.getWritableDatabase();
					Cursor list = mOpenHelper.GetOrderPackages(db,OrderNo);
					startManagingCursor(list);
					int c = 0;
					String PrevPackage = "";
					int x = PieceNo - 1;
					list.moveToFirst();
					while (list.isAfterLast() == false) {
						c++;                        		
						if (c == x) {
							PrevPackage = String.valueOf(list.getLong(list.getColumnIndex("PackageID")));
						}
						list.moveToNext();                		
					}
					stopManagingCursor(list);
					list.close();
					PackageID = PrevPackage;
					Type = "EditView";
					LoadData();
				}
			}
		});
		// One button whose action depends on Type: in DetailView it switches to editing, in
		// AddView it creates packages and returns to the list, and in EditView it saves and goes
		// back to DetailView.
		btnEditPkg.setOnClickListener(new View.OnClickListener() {            	
			public void onClick(View v) {
				String OrderID;
				if (mode.equalsIgnoreCase("multi")) {
					// The order is read here, before any package is created, and the return trip
					// to the list uses the same order.
					OrderID = spnOrderNo.getSelectedItem().toString();
				} else {
					OrderID = OrderNo;
				}
				if (Type.equalsIgnoreCase("DetailView")) {      
					db = mOpenHelper.getWritableDatabase();
					scanned = mOpenHelper.IsScanned(db, PackageID);
					Type = "EditView";
					LoadData();
				} else if (Type.equalsIgnoreCase("AddView")) {
					try {
						String PkgCount = txtPkgCount.getText().toString();
						// Empty or non-numeric text throws NumberFormatException, which is caught:
						// nothing is created but the screen still returns to the list. A count of
						// 0 or less runs no loop. With "3", CreateNewPackage runs three times, and
						// each run queries GetNextPieceno again.
						Integer intPkgCount = Integer.valueOf(PkgCount);
						for (int n = 1; n <= intPkgCount; n++) {
							CreateNewPackage();
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent i = new Intent("com.jaldedor.rcoMobilePackageList");
					db = mOpenHelper.getWritableDatabase();
					int OrderType = mOpenHelper.GetOrderStatus(db, OrderID);                   	
					i.putExtra("OrderNo", OrderID);
					i.putExtra("OrderType", OrderType);
					i.putExtra("Mode", mode);
					if (mode.equalsIgnoreCase("multi")) {
						String[] OrderList = orders.toArray(new String[orders.size()]);
						i.putExtra("Orders", OrderList);
					} 
					startActivity(i);
					finish();
				} else if (Type.equalsIgnoreCase("EditView")) {
					// Editing an Existing Package
					SavePackage();
					// Going back to DetailView lets LoadData reload the saved values and disable
					// the fields again.
					Type = "DetailView";
					LoadData();
				}
			}
		});
		btnWgAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				// The clamp keeps the value at 0 or more; after adding, it only triggers when
				// Integer.MAX_VALUE wraps to a negative.
				i = wholeNumber(txtWeight);
				i += 1;
				if (i < 0) {i = 0;}
				txtWeight.setText(String.valueOf(i));
			}
		});        
		btnWgSub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				// Subtraction stops at 0. Example: "0.5" becomes 0, minus 1 gives -1, and that is
				// clamped to 0. Non-numeric text makes parseDouble throw.
				i = wholeNumber(txtWeight);
				i -= 1;
				if (i < 0) {i = 0;}
				txtWeight.setText(String.valueOf(i));
			}
		});        
		btnLAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				i = wholeNumber(txtLength);
				i += 1;
				if (i < 0) {i = 0;}
				txtLength.setText(String.valueOf(i));
			}
		});        
		btnLSub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				i = wholeNumber(txtLength);
				i -= 1;
				if (i < 0) {i = 0;}
				txtLength.setText(String.valueOf(i));
			}
		});        
		btnWAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				i = wholeNumber(txtWidth);
				i += 1;
				if (i < 0) {i = 0;}
				txtWidth.setText(String.valueOf(i));
			}
		});        
		btnWSub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				i = wholeNumber(txtWidth);
				i -= 1;
				if (i < 0) {i = 0;}
				txtWidth.setText(String.valueOf(i));
			}
		});        
		btnHAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				i = wholeNumber(txtHeight);
				i += 1;
				if (i < 0) {i = 0;}
				txtHeight.setText(String.valueOf(i));
			}
		});        
		btnHSub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				i = wholeNumber(txtHeight);
				i -= 1;
				if (i < 0) {i = 0;}
				txtHeight.setText(String.valueOf(i));
			}
		});        
		spnPackageType.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int i, long l) {
				// The selected item of a cursor-backed spinner is that cursor, already positioned
				// on the chosen row; selected stays 0 if the column cannot be read.
				db = mOpenHelper.getWritableDatabase();
				Cursor c=(Cursor)spnPackageType.getSelectedItem();
				startManagingCursor(c);
				int selected = 0;
				try {
					selected = c.getInt(c.getColumnIndex("PackageTypeID"));
				} catch (Exception e) {
				}
				stopManagingCursor(c);
				// Scans the full type list, not the per-account list the spinner may be showing,
				// to find the standard dimensions of the selected ID.
				Cursor pkgs = mOpenHelper.GetPackageTypes(db);
				startManagingCursor(pkgs);
				pkgs.moveToFirst();
				while (pkgs.isAfterLast() == false) {
					// Only a new package takes the type's standard values into the four dimension
					// fields; a stored package keeps its own when LoadData selects its type.
					if (pkgs.getInt(pkgs.getColumnIndex("PackageTypeID")) == selected && Type.equalsIgnoreCase("AddView")) {
						txtWeight.setText(pkgs.getString(pkgs.getColumnIndex("StdWeight")));
						txtHeight.setText(pkgs.getString(pkgs.getColumnIndex("StdHeight")));
						txtLength.setText(pkgs.getString(pkgs.getColumnIndex("StdLength")));
						txtWidth.setText(pkgs.getString(pkgs.getColumnIndex("StdWidth")));
					}
					pkgs.moveToNext();
				}
				stopManagingCursor(pkgs);
				// Refreshes the piece label after each type selection, including the selection
				// LoadData makes from code.
				SetPieceCount();
			}
			public void onNothingSelected(AdapterView<?>  adapterView) { 
			}
		});  
		spnOrderNo.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int i, long l) {
				// After an order change, the piece count and the per-account type list must follow
				// that order; LoadPackageTypes reloads the account and option from it.
				SetPieceCount();
				LoadPackageTypes();
			}
			public void onNothingSelected(AdapterView<?>  adapterView) { 

			}
		});      
	}

    /**
     * The whole number in a dimension field for the plus and minus buttons: an empty field counts
     * as 0, and a decimal loses its fraction.
     */
    private int wholeNumber(EditText field) {
    	String text = field.getText().toString().trim();
    	// Fractions are truncated toward zero. Example: " 4.9 " is trimmed and parsed as 4.9, then
    	// cast to 4.
    	return text.length() == 0 ? 0 : (int) Double.parseDouble(text);
    }
    @Override    
    public void onDestroy() {
         super.onDestroy();
         // The handlers fetch the database again before they use it, but after this point none of
         // them may run.
         db.close();
    }
	/**
	 * Overridden with an empty body, so window focus changes do nothing here.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
    /**
     * Inserts one new package row and then its status row. The key joins the order number, type ID
     * and piece number as text. Example: order "1001", type 3 and GetNextPieceno returning 4 give
     * piece 5 and PackageID "100135".
     */
    private void CreateNewPackage(){
    	String OrderID;
		if (mode.equalsIgnoreCase("multi")) {
			OrderID = spnOrderNo.getSelectedItem().toString();
		} else {
			OrderID = OrderNo;
		}
		Cursor c=(Cursor)spnPackageType.getSelectedItem();
		startManagingCursor(c);
		String PkgName = c.getString(c.getColumnIndex("Description"));
		// Only reads the spinner's type while PackageTypeID is still 0, so a type cached earlier
		// stays in use for every package this loop creates.
		if (PackageTypeID == 0) {
			PackageTypeID = c.getInt(c.getColumnIndex("PackageTypeID"));
		}
		stopManagingCursor(c);
		String Barcode = txtBarcode.getText().toString();
		String Weight = txtWeight.getText().toString();
		String Length = txtLength.getText().toString();
		String Width = txtWidth.getText().toString();
		String Height = txtHeight.getText().toString();		
		int intPieceNo = mOpenHelper.GetNextPieceno(db, OrderID, PackageTypeID );
		intPieceNo += 1;
		PackageID = OrderID + String.valueOf(PackageTypeID) + String.valueOf(intPieceNo);
		// Apostrophes are removed from the barcode stored in the package row.
		mOpenHelper.InsertIntoOrderPackages(db, OrderID, PackageID, PackageTypeID, intPieceNo, PkgName, Barcode.replaceAll("'", ""), Weight, Length, Width, Height);
		SaveNewPackage(intPieceNo);
    }    
    /**
     * Writes the status row for a package that CreateNewPackage has just inserted, using the same
     * order, type and piece number so PkgID matches the new PackageID.
     */
    private void SaveNewPackage(int intPieceNo){
		String OrderID;
    	boolean Scanned = scanned;
		if (mode.equalsIgnoreCase("multi")) {
			OrderID = spnOrderNo.getSelectedItem().toString();
		} else {
			OrderID = OrderNo;
		}
		String Weight = txtWeight.getText().toString();
		String Length = txtLength.getText().toString();
		String Width = txtWidth.getText().toString();
		String Height = txtHeight.getText().toString();		
		Cursor c=(Cursor)spnPackageType.getSelectedItem();
		startManagingCursor(c);
		String PkgName = c.getString(c.getColumnIndex("Description"));
		if (PackageTypeID == 0) {
			PackageTypeID = c.getInt(c.getColumnIndex("PackageTypeID"));
		}
		stopManagingCursor(c);
		String Barcode = txtBarcode.getText().toString().trim();
		// A barcode that is blank after trimming records the package as not scanned, whatever the
		// scanned field says.
		if (Barcode.length() <= 0) {
			Scanned = false;
		}
		rcoMobileApp app = (rcoMobileApp) getApplicationContext();  
		// The condition and exception lists use ArrayAdapter, whose item IDs are positions, so
		// these are the same positions LoadData passes to setSelection.
		int conID = (int) spnCondition.getSelectedItemId();
		int exID = (int) spnException.getSelectedItemId();
		int pc = intPieceNo;
		// Called for its side effects on the location fields; the returned coordinates are not
		// passed to the status insert here.
		GetGeoLocation();
		
		if (Type.equalsIgnoreCase("EditView")) {
			mOpenHelper.UpdatePackageInfo(db, OrderID, PackageID, Weight, Length, Width, Height, Barcode, PackageTypeID);
		}
		//Insert Package Info   
		String PkgID = OrderID + String.valueOf(PackageTypeID) + String.valueOf(pc);
		mOpenHelper.InsertIntoPackageStatus(db, OrderID, Scanned, PkgID, pc, exID, conID, Weight, Length, Width, Height, Barcode, PackageTypeID);     
    }    
    /**
     * Writes a status entry through the InsertIntoPackageStatus overload that takes one more
     * trailing argument, 0. The key is rebuilt from the order, type and the piece number passed
     * in, with the current field values.
     */
    private void DeletePackage(int intPieceNo){
		String OrderID;
    	boolean Scanned = scanned;
		if (mode.equalsIgnoreCase("multi")) {
			OrderID = spnOrderNo.getSelectedItem().toString();
		} else {
			OrderID = OrderNo;
		}
		String Weight = txtWeight.getText().toString();
		String Length = txtLength.getText().toString();
		String Width = txtWidth.getText().toString();
		String Height = txtHeight.getText().toString();		
		Cursor c=(Cursor)spnPackageType.getSelectedItem();
		startManagingCursor(c);
		String PkgName = c.getString(c.getColumnIndex("Description"));
		// Unlike the save methods, this also replaces a negative PackageTypeID with the spinner's
		// type.
		if (PackageTypeID <= 0) {
			PackageTypeID = c.getInt(c.getColumnIndex("PackageTypeID"));
		}
		stopManagingCursor(c);
		String Barcode = txtBarcode.getText().toString().trim();
		if (Barcode.length() <= 0) {
			Scanned = false;
		}
		rcoMobileApp app = (rcoMobileApp) getApplicationContext();  
		int conID = (int) spnCondition.getSelectedItemId();
		int exID = (int) spnException.getSelectedItemId();
		int pc = intPieceNo;
		
		//Insert Package Info   
		String PkgID = OrderID + String.valueOf(PackageTypeID) + String.valueOf(pc);
		mOpenHelper.InsertIntoPackageStatus(db, OrderID, Scanned, PkgID, pc, exID, conID, Weight, Length, Width, Height, Barcode, PackageTypeID, 0);     
    }    
    /**
     * Saves the loaded package: in EditView it first updates the package row, then always writes a
     * status row keyed by the loaded PackageID and pcno.
     */
    private void SavePackage(){
		String OrderID;
    	boolean Scanned = scanned;
		if (mode.equalsIgnoreCase("multi")) {
			OrderID = spnOrderNo.getSelectedItem().toString();
		} else {
			OrderID = OrderNo;
		}
		String Weight = txtWeight.getText().toString();
		String Length = txtLength.getText().toString();
		String Width = txtWidth.getText().toString();
		String Height = txtHeight.getText().toString();		
		Cursor c=(Cursor)spnPackageType.getSelectedItem();
		startManagingCursor(c);
		String PkgName = c.getString(c.getColumnIndex("Description"));
		if (PackageTypeID == 0) {
			PackageTypeID = c.getInt(c.getColumnIndex("PackageTypeID"));
		}
		stopManagingCursor(c);
		String Barcode = txtBarcode.getText().toString();
		// The barcode is not trimmed here, so a field holding only spaces still counts as present.
		if (Barcode.length() <= 0) {
			Scanned = false;
		}
		rcoMobileApp app = (rcoMobileApp) getApplicationContext();  
		int conID = (int) spnCondition.getSelectedItemId();
		int exID = (int) spnException.getSelectedItemId();
		int pc = pcno;
		String PkgID = PackageID;  
		GetGeoLocation();
		
		if (Type.equalsIgnoreCase("EditView")) {
			mOpenHelper.UpdatePackageInfo(db, OrderID, PackageID, Weight, Length, Width, Height, Barcode, PackageTypeID);
		}
		//Insert Package Info   
		mOpenHelper.InsertIntoPackageStatus(db, OrderID, Scanned, PkgID, pc, exID, conID, Weight, Length, Width, Height, Barcode, PackageTypeID );     
    }
    /**
     * Used when the order spinner changes. It reloads the selected order's account and option,
     * rebuilds the type spinner from the per-account list, and reloads the stored values of
     * PackageID if that package is in this order.
     */
    private void LoadPackageTypes(){
		String OrderID = spnOrderNo.getSelectedItem().toString();
		Cursor cod = mOpenHelper.GetOrderDetails(db, OrderID);
		startManagingCursor(cod);
		cod.moveToFirst();		
		strAccountNo = cod.getString(cod.getColumnIndex("AccountNumber"));
		strClientPkgTypeOptionID = cod.getString(cod.getColumnIndex("ClientPackageTypeOptionID"));
		stopManagingCursor(cod);
    	String PkgType = "";
		Cursor c;
		
		c = mOpenHelper.GetNewPackageTypes(db, strClientPkgTypeOptionID, strAccountNo); 

		startManagingCursor(c);
		String[] columns = new String[] { "Description"};
		int[] to = new int[] { android.R.id.text1 };
		SimpleCursorAdapter mAdapter  = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, columns, to);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stopManagingCursor(c);
		spnPackageType.setAdapter(mAdapter);
		//get the current package type
		Cursor c2 = mOpenHelper.GetPackageDetail(db, OrderID, PackageID);
		// getCount guards the read, so a PackageID with no row in this order leaves the fields and
		// the cached IDs unchanged.
		if (c2.getCount() > 0) {
			startManagingCursor(c2);
			c2.moveToFirst();
			PkgType = c2.getString(c2.getColumnIndex("PackageTypeName"));
			try {
				pcno = c2.getInt(c2.getColumnIndex("PieceNo"));
			} catch (Exception e) {
				pcno = PieceNo;
			}
			try {
				Condition = c2.getInt(c2.getColumnIndex("Condition"));
			} catch (Exception e) {
				Condition = 0;
			}
			try {
				Exception = c2.getInt(c2.getColumnIndex("Exception"));
			} catch (Exception e) {
				Exception = 0;
			}
			txtWeight.setText(c2.getString(c2.getColumnIndex("Weight")));
			txtLength.setText(c2.getString(c2.getColumnIndex("Length")));
			txtWidth.setText(c2.getString(c2.getColumnIndex("Width")));
			txtHeight.setText(c2.getString(c2.getColumnIndex("Height")));
			PackageTypeID = c2.getInt(c2.getColumnIndex("PackageTypeID"));
			stopManagingCursor(c2);
		}
		// AddView keeps the spinner's first type; the other views select the stored type.
		if (Type.equalsIgnoreCase("AddView")) {

		} else {
			//Now loop through the spinner and select the package type from the package details above.
			for (int i=0; i < spnPackageType.getCount(); i++) {
				Cursor c3 = (Cursor)spnPackageType.getItemAtPosition(i);
				startManagingCursor(c3);
				if (c3.getString(c3.getColumnIndex("Description")).equalsIgnoreCase(PkgType)) {
					spnPackageType.setSelection(i, true);					
					stopManagingCursor(c3);
					break;
				}
			}
		}
    }
    /**
     * Counts the selected order's packages and finds PackageID among them. Example: IDs 11, 12, 13
     * with PackageID "12" give PieceNo 2 and PieceCount 3, shown as "Pkg: 2/3".
     */
    private void SetPieceCount(){
		String OrderID = spnOrderNo.getSelectedItem().toString();
		// Always reads the order from the spinner, so the order spinner must have its adapter and
		// selection before this runs.
		db = mOpenHelper.getWritableDatabase();
		Cursor pkglist = mOpenHelper.GetOrderPackages(db,OrderID);
		startManagingCursor(pkglist);
		int c = 0;
		PieceCount = 0;
		PieceNo = 0;
		pkglist.moveToFirst();
		while (pkglist.isAfterLast() == false) {
			String Package = pkglist.getString(pkglist.getColumnIndex("PackageID"));
			c++;
			Long pkgid = pkglist.getLong(pkglist.getColumnIndex("_id"));
			Long pkgid2 = pkglist.getLong(pkglist.getColumnIndex("PackageID"));
			String pkids = String.valueOf(pkglist.getLong(pkglist.getColumnIndex("PackageID")));
			// The stored ID is read as a long and turned back into text, so a PackageID with
			// leading zeros or non-digits never matches, and PieceNo stays 0.
			if (pkids.equals(PackageID)) {
				PieceNo = c;
			}                		
			PieceCount = c;
			pkglist.moveToNext();                	
		}
		stopManagingCursor(pkglist);       
		String pcsDetail;
		// In AddView the label shows the current count. Example: 3 packages show "Pkgs: 3", and
		// PieceNo and PieceCount both become 4, the place the new package will take.
		if (Type.equalsIgnoreCase("AddView")) {
			pcsDetail = "Pkgs: " + PieceCount;
			PieceCount += 1;
			PieceNo = PieceCount;
		} else {
			pcsDetail = "Pkg: " + PieceNo + "/" + PieceCount;
		}
		txtPieceCount.setText(pcsDetail);    	    	
    }
    /**
     * Redraws the whole screen for the current PackageID and Type: it loads the package row,
     * rebuilds the order, condition, exception and type spinners, sets Prev and Next from the
     * piece position, and sets which controls are enabled.
     */
    private void LoadData(){
    	String PkgType = "";
		String bcode = "";
    	String h = "0";
    	String w = "0";
    	String l = "0";
    	String wg = "0";    	
		txtWidth.setSelectAllOnFocus(true);
		txtWeight.setSelectAllOnFocus(true);        
		txtLength.setSelectAllOnFocus(true);
		txtHeight.setSelectAllOnFocus(true);
    	// Focus goes to the type spinner so no text field opens the keyboard on load.
    	spnPackageType.requestFocus();    	
    	if (PackageID.equalsIgnoreCase("0")) {
			String OrderDetails = "Order #: " + OrderNo;
		} else {
			//Load Package Details for a package ID
			db = mOpenHelper.getWritableDatabase();
			// For a nonzero PackageID the row must exist, because moveToFirst is not checked
			// before the column reads.
			Cursor c = mOpenHelper.GetPackageDetail(db, OrderNo, PackageID);
			startManagingCursor(c);
			c.moveToFirst();
			String OrderDetails = "Order #: " + c.getString(c.getColumnIndex("OrderNo"));
			PkgType = c.getString(c.getColumnIndex("PackageTypeName"));
			bcode = c.getString(c.getColumnIndex("Barcode"));
    		wg = c.getString(c.getColumnIndex("Weight"));
    		l = c.getString(c.getColumnIndex("Length"));
    		w = c.getString(c.getColumnIndex("Width"));
    		h = c.getString(c.getColumnIndex("Height"));
			try {
				pcno = c.getInt(c.getColumnIndex("PieceNo"));
			} catch (Exception e) {
				pcno = PieceNo;
			}            		
			try {
				Condition = c.getInt(c.getColumnIndex("Condition"));
			} catch (Exception e) {
				Condition = 0;
			}
			try {
				Exception = c.getInt(c.getColumnIndex("Exception"));
			} catch (Exception e) {
				Exception = 0;
			}     		                
			PackageTypeID = c.getInt(c.getColumnIndex("PackageTypeID"));		
			stopManagingCursor(c);
		}    	
		
		String ltSync = "";
		txtSync.setText(ltSync);
		// The order spinner is rebuilt on every load and selects OrderNo by a case-insensitive
		// match, or the first order if there is none.
		String[] OrderList = orders.toArray(new String[orders.size()]);
		int ordindex = 0;
		for (int z = 0; z < OrderList.length; z++) {
			if (OrderList[z].equalsIgnoreCase(OrderNo)) {
				ordindex = z; 
			}
		}
		ArrayAdapter<String> dataAdapterOrders = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, OrderList);
		dataAdapterOrders.setDropDownViewResource(R.layout.spinner_layout);
		spnOrderNo.setAdapter(dataAdapterOrders);
		spnOrderNo.setSelection(ordindex);
		// A barcode passed in for AddView takes priority; otherwise the stored barcode, or "" for
		// a new package, is shown.
		if (Type.equalsIgnoreCase("AddView") && (Barcode.length() > 0)) {
			txtBarcode.setText(Barcode);
		} else {
			txtBarcode.setText(bcode);
		}
		txtWeight.setText(wg);    		
		txtLength.setText(l);    		
		txtWidth.setText(w);    		
		txtHeight.setText(h);
		// Must run after the order spinner is set, since it reads that selection, and before the
		// Prev and Next checks below, which use the PieceNo and PieceCount it sets.
		SetPieceCount();
		
		rcoMobileApp a = (rcoMobileApp) getApplicationContext();         		
		String[] cond = a.GetConditionList();
		ArrayAdapter<String> dataAdapterConditions = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, cond);
		dataAdapterConditions.setDropDownViewResource(R.layout.spinner_layout);
		spnCondition.setAdapter(dataAdapterConditions);
		// Condition and Exception come from the package row, or stay at their last values when
		// PackageID is "0".
		spnCondition.setSelection(Condition);

		String[] exceptions = a.GetExceptionList();
		ArrayAdapter<String> dataAdapterExceptions = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, exceptions);
		dataAdapterExceptions.setDropDownViewResource(R.layout.spinner_layout);
		spnException.setAdapter(dataAdapterExceptions);
		spnException.setSelection(Exception);

		db = mOpenHelper.getWritableDatabase();		
		Cursor c;
		// Multi mode lists every package type; single mode lists only those filtered by the
		// order's client option and account.
		if (mode.equalsIgnoreCase("multi")) {
			c = mOpenHelper.GetPackageTypes(db); 
		} else {
			c = mOpenHelper.GetNewPackageTypes(db, strClientPkgTypeOptionID, strAccountNo); 
		}
		startManagingCursor(c);
		String[] columns = new String[] { "Description"};
		int[] to = new int[] { android.R.id.text1 };
		SimpleCursorAdapter mAdapter  = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, columns, to);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stopManagingCursor(c);
		spnPackageType.setAdapter(mAdapter);
		if (Type.equalsIgnoreCase("AddView")) {    	              

		} else {
			//Now loop through the spinner and select the package type from the package details above.
			for (int i=0; i < spnPackageType.getCount(); i++) {
				Cursor c2 = (Cursor)spnPackageType.getItemAtPosition(i);
				startManagingCursor(c2);
				if (c2.getString(c2.getColumnIndex("Description")).equalsIgnoreCase(PkgType)) {
					spnPackageType.setSelection(i, true);					
					stopManagingCursor(c2);
					break;
				}
			}
		}

		// Example: piece 1 of 1 hides both Prev and Next, while piece 2 of 3 shows both.
		if (PieceNo <= 1) {
			btnPrev.setEnabled(false);
			btnPrev.setVisibility(View.INVISIBLE);
		} else if (PieceNo > 1) {
			btnPrev.setEnabled(true);
			btnPrev.setVisibility(View.VISIBLE);
		}
		if (PieceNo < PieceCount) {
			btnNext.setEnabled(true);
			btnNext.setVisibility(View.VISIBLE);
		} else { 
			btnNext.setEnabled(false);
			btnNext.setVisibility(View.INVISIBLE);
		}

		// Read-only: every field, spinner and stepper button is disabled, and the main button
		// offers EDIT.
		if (Type.equalsIgnoreCase("DetailView")) {
			spnOrderNo.setEnabled(false);
			spnOrderNo.setBackgroundResource(R.drawable.textoutline);
			spnPackageType.setEnabled(false);
			spnPackageType.setBackgroundResource(R.drawable.textoutline);
			txtBarcode.setEnabled(false);
			txtWeight.setEnabled(false);    	
			txtLength.setEnabled(false);
			txtWidth.setEnabled(false);
			txtHeight.setEnabled(false);
			txtPieceCount.setEnabled(false);
			txtPieceCount.setVisibility(View.VISIBLE);
			btnWgAdd.setEnabled(false);
			btnWgSub.setEnabled(false);
			btnWAdd.setEnabled(false);
			btnWSub.setEnabled(false);
			btnLAdd.setEnabled(false);
			btnLSub.setEnabled(false);
			btnHAdd.setEnabled(false);
			btnHSub.setEnabled(false);
			txtPkgCount.setEnabled(false);	
			btnEditPkg.setText("EDIT"); 
			spnException.setEnabled(false);
			spnException.setBackgroundResource(R.drawable.textoutline);
			spnCondition.setEnabled(false);
			spnCondition.setBackgroundResource(R.drawable.textoutline);
		} else if (Type.equalsIgnoreCase("EditView")) {
			spnOrderNo.setEnabled(false);
			spnOrderNo.setBackgroundResource(R.drawable.textoutline);
			spnPackageType.setEnabled(false);
			spnPackageType.setBackgroundResource(R.drawable.textoutline);
			if (ScanPackages) {
				txtBarcode.setFocusable(false);                    			
				if (txtBarcode.getText().toString().length() > 0) {
					txtBarcode.setEnabled(false);                    				
				} else {
					txtBarcode.setEnabled(true);
				}
			} else {
				txtBarcode.setFocusable(false);                    			
				txtBarcode.setEnabled(false); 
			}
			txtWeight.setEnabled(false);    	
			txtLength.setEnabled(false);
			txtWidth.setEnabled(false);
			txtHeight.setEnabled(false);
			txtPieceCount.setEnabled(false);
			txtPieceCount.setVisibility(View.VISIBLE);
			btnWgAdd.setEnabled(false);
			btnWgSub.setEnabled(false);
			btnWAdd.setEnabled(false);
			btnWSub.setEnabled(false);
			btnLAdd.setEnabled(false);
			btnLSub.setEnabled(false);
			btnHAdd.setEnabled(false);
			btnHSub.setEnabled(false);
			txtPkgCount.setEnabled(false);	
			btnEditPkg.setText("SAVE");
			spnException.setEnabled(true);
			spnException.setBackgroundResource(R.drawable.custom_button);
			spnCondition.setEnabled(true);
			spnCondition.setBackgroundResource(R.drawable.custom_button);
		} else if (Type.equalsIgnoreCase("AddView")) {    	              
			btnPrev.setEnabled(false);
			btnPrev.setVisibility(View.INVISIBLE);
			btnNext.setEnabled(false);
			btnNext.setVisibility(View.INVISIBLE);
			if (spnOrderNo.getCount() <= 1) {
				spnOrderNo.setEnabled(false);
				spnOrderNo.setBackgroundResource(R.drawable.textoutline);
			} else {
				spnOrderNo.setEnabled(true);
				spnOrderNo.setBackgroundResource(R.drawable.custom_button);
			}
			spnPackageType.setEnabled(true);
			spnPackageType.setBackgroundResource(R.drawable.custom_button);
			if (ScanPackages) {
				txtBarcode.setFocusable(false);                    			
				if (txtBarcode.getText().toString().length() > 0) {
					txtBarcode.setEnabled(false);                    				
				} else {
					txtBarcode.setEnabled(true);
				}
			} else {
				txtBarcode.setFocusable(false);                    			
				txtBarcode.setEnabled(false); 
			}
			// Whatever the scan branch above chose, the barcode ends enabled in AddView but still
			// not focusable, so taps reach the scanner listener.
			txtBarcode.setEnabled(true);
			txtWeight.setEnabled(true);    	
			txtLength.setEnabled(true);
			txtWidth.setEnabled(true);
			txtHeight.setEnabled(true);
			txtPieceCount.setEnabled(false);
			txtPieceCount.setVisibility(View.VISIBLE);
			btnWgAdd.setEnabled(true);
			btnWgSub.setEnabled(true);
			btnWAdd.setEnabled(true);
			btnWSub.setEnabled(true);
			btnLAdd.setEnabled(true);
			btnLSub.setEnabled(true);
			btnHAdd.setEnabled(true);
			btnHSub.setEnabled(true);
			txtPkgCount.setEnabled(true);	
			btnEditPkg.setText("SAVE");
			btnEditPkg.setEnabled(true);
			spnException.setEnabled(true);
			spnException.setBackgroundResource(R.drawable.custom_button);
			spnCondition.setEnabled(true);
			spnCondition.setBackgroundResource(R.drawable.custom_button);
		}
    }// LoadData 
    /**
     * Sizes the form to the screen after holding back 20% of each dimension. Example: a width of
     * 1080 leaves 864, giving labels 345, spinners 518, barcode label 259 and field 604, small
     * labels 172 and small fields 103 pixels.
     */
    private void OptimizeDisplay(){
		Log.i(LogTAG, "h:" + String.valueOf(heightpx) + ", w:" + String.valueOf(widthpx));
    	int extra_w = (int)(widthpx * 0.2);
    	int extra_h = (int)(heightpx * 0.2);
    	int labelw = (int)((widthpx - extra_w) * 0.4);
    	int labelh = (int)((heightpx - extra_h) * 0.09);
    	int editw = (int)((widthpx - extra_w) * 0.6);
    	int edith = (int)((heightpx - extra_h) * 0.1);
    	int editw2 = (int)((widthpx - extra_w) * 0.6);
    	int labelw2 = (int)((widthpx - extra_w) * 0.5);
    	Resources r = this.getResources();    	
    	// The margins are given in dp and turned into pixels for this screen's density.
    	int dp10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                10, r.getDisplayMetrics());
       	int dp5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                5, r.getDisplayMetrics());	
       	// A single params object is shared by the order and type spinners, so both get the same
       	// size and margins.
       	LinearLayout.LayoutParams EditParams = new LinearLayout.LayoutParams(
       			editw,
                edith);
       	EditParams.setMargins(dp10,dp5,dp5,dp5);
    	// ORDER DETAILS
    	txtOrderlbl.setWidth(labelw);
    	spnOrderNo.setLayoutParams(EditParams);
    	txtPackageTypelbl.setWidth(labelw);   
    	spnPackageType.setLayoutParams(EditParams);    			
    	int bcodel_w = (int)((widthpx - extra_w) * 0.3);
    	txtBarcodelbl.setWidth(bcodel_w);
    	int bcode_w = (int)((widthpx - extra_w) * 0.7);
    	txtBarcodelbl.getLayoutParams().width = bcodel_w;
    	txtBarcode.getLayoutParams().width = bcode_w;
    	txtBarcode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); 
    	
       	// Condition and exception spinners each get their own params, so their margins and gravity
       	// can differ.
       	LinearLayout.LayoutParams ConParam = new LinearLayout.LayoutParams(
       			editw2,
                edith);
       	ConParam.setMargins(dp5,0,dp5,0);    		
       	ConParam.gravity = Gravity.LEFT;
    	txtConditionlbl.getLayoutParams().width = labelw2;
    	spnCondition.setLayoutParams(ConParam);   
       	LinearLayout.LayoutParams ExcepParam = new LinearLayout.LayoutParams(
       			editw2,
                edith);
       	ExcepParam.setMargins(dp5,0,dp10,0);    		
       	ExcepParam.gravity = Gravity.RIGHT;
    	txtConditionlbl.getLayoutParams().width = labelw2;
    	spnException.setLayoutParams(ExcepParam);      	        	
    	btnEditPkg.setHeight(edith);
    	btnNext.setHeight(edith);
    	btnNext.setHeight(edith);
    	int sm_labelw = (int)((widthpx - extra_w) * 0.2);
    	int sm_otherw = (int)((widthpx - extra_w) * 0.12);
    	int btnedith = (int)((heightpx - extra_h) * 0.05);
    	int smallh = (int)((heightpx - extra_h) * 0.12);    	
    	
    	// PACKAGE TYPE HEADERS
    	txtWeightlbl.getLayoutParams().width = sm_labelw;
    	txtWidthlbl.getLayoutParams().width = sm_labelw;
    	txtLengthlbl.getLayoutParams().width = sm_labelw;
    	txtHeightlbl.getLayoutParams().width = sm_labelw;
      	txtWeight.getLayoutParams().width = sm_otherw;
    	txtWidth.getLayoutParams().width = sm_otherw;
    	txtLength.getLayoutParams().width = sm_otherw;
    	txtHeight.getLayoutParams().width = sm_otherw;
		// Copies the weight field's width, which has just been set above, so the count field lines
		// up with it.
		txtPkgCount.getLayoutParams().width = txtWeight.getLayoutParams().width;
		txtPkgCountlbl.getLayoutParams().width = sm_labelw;
    	
       	// All eight stepper buttons share this params object, so the width and height set below
       	// through btnWgAdd change every one of them.
       	LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
       			sm_otherw,
       			btnedith);
       	btnParams.setMargins(0,0,dp5,0);
    	btnWgAdd.setLayoutParams(btnParams);
    	btnWgAdd.getLayoutParams().width = sm_otherw;    		
    	btnWgAdd.getLayoutParams().height = btnedith;
    	btnWgSub.setLayoutParams(btnParams);
    	btnWAdd.setLayoutParams(btnParams);
    	btnWSub.setLayoutParams(btnParams);
    	btnLAdd.setLayoutParams(btnParams);
    	btnLSub.setLayoutParams(btnParams);
    	btnHAdd.setLayoutParams(btnParams);
    	btnHSub.setLayoutParams(btnParams);    	
	}
    
	/**
	 * Stores the app-wide session values and this screen's order, Type and PackageID. A
	 * NullPointerException from any getter is caught, leaving only the keys put before it.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			rcoMobileApp app = (rcoMobileApp) getApplicationContext();
			Log.i(LogTAG, "Saving Instance State Global Varriables");
			savedInstanceState.putString("DriverNo", app.getDriverNo());
			savedInstanceState.putString("PIN", app.getPIN());
			savedInstanceState.putString("address", app.getServerAddress());      		
			savedInstanceState.putString("deviceID", app.getDeviceID());     		
			savedInstanceState.putBoolean("allowTransfer", app.getAllowTransfer()); 
			savedInstanceState.putBoolean("allowReject", app.getAllowReject());   		
    		savedInstanceState.putFloatArray("lastGPS", app.getLastGPS());   
    		savedInstanceState.putFloatArray("previousGPS", app.getPreviousGPS());
    		savedInstanceState.putString("DriverName", app.getDriverName());
    		savedInstanceState.putString("LastSyncTime", app.getLastSyncTime());		
    		savedInstanceState.putString("OrderNo", OrderNo);
    		savedInstanceState.putString("Type", Type);
    		savedInstanceState.putString("PackageID", PackageID);
			Log.i(LogTAG, "Global Varriables Saved");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs after onCreate has already read the intent. App values are restored only where they are
	 * currently null, while the two allow flags are always overwritten from the bundle.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		rcoMobileApp app = (rcoMobileApp) getApplicationContext();
		String lastsync = app.getLastSyncTime();
		String driverno = app.getDriverNo();
		String pin = app.getPIN();
		String address = app.getServerAddress();
		String deviceid = app.getDeviceID();
		float[] last = app.getLastGPS();
		float[] prev = app.getPreviousGPS();
		String drivername = app.getDriverName();
		Log.i(LogTAG, "Restoring Instance State Global Varriables");
		Log.i(LogTAG, "current: " + lastsync + ", " + driverno + ", " + address + ", " + deviceid + ", " + drivername );
		if (driverno == null) { app.setDriverNo(savedInstanceState.getString("DriverNo"));}     		
		if (pin == null) { app.setPIN(savedInstanceState.getString("PIN")); }
		if (address == null) { app.setServerAddress(savedInstanceState.getString("address"));}     		
		if (deviceid == null) { app.setDeivceID(savedInstanceState.getString("deviceID"));}     		
		app.setAllowReject(savedInstanceState.getBoolean("allowReject"));   		
		app.setAllowTransfer(savedInstanceState.getBoolean("allowTransfer"));   		        		
		if (last == null) { app.setLastGPS(savedInstanceState.getFloatArray("lastGPS"));	} 		
		if (prev == null) { app.setPreviousGPS(savedInstanceState.getFloatArray("previousGPS"));}       		        		 			
		if (drivername == null) { app.setDriverName(savedInstanceState.getString("DriverName"));}
		if (lastsync == null) { app.setLastSyncTime(savedInstanceState.getString("LastSyncTime"));}     		
		Log.i(LogTAG, "Instance State Global Varriables Restored");
		lastsync = app.getLastSyncTime();
		driverno = app.getDriverNo();
		pin = app.getPIN();
		address = app.getServerAddress();
		deviceid = app.getDeviceID();
		drivername = app.getDriverName();
		// The saved order, Type and PackageID are written back into the intent extras; PackageID
		// is skipped when the saved Type is "NewPackage", and a missing Type makes that comparison
		// throw.
		String ordID = savedInstanceState.getString("OrderNo");
		this.getIntent().putExtra("OrderNo", ordID);
		String type = savedInstanceState.getString("Type");
		this.getIntent().putExtra("Type", type);
		if (!savedInstanceState.getString("Type").equalsIgnoreCase("NewPackage")) {
			this.getIntent().putExtra("PackageID", savedInstanceState.getString("PackageID"));
		}
		Log.i(LogTAG, "restored: " + ordID + "," + type + "," + lastsync + ", " + driverno + ", " + address + ", " + deviceid + ", " + drivername);		
		
	}
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes other than the scanner's, so the
        // result from the app settings screen only unlocks rotation. A cancelled scan has no
        // contents and leaves the barcode as it was.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
        	//we have a result, Load the Text box
        	txtBarcode.setText(scanResult.getContents());
        	// From here the save methods record the package as scanned, unless the barcode field
        	// is blank when they run.
        	scanned = true;
        }
        mUnLockScreenRotation();
        // Focus returns to the type spinner so the filled barcode field does not take it.
        spnPackageType.requestFocus();
	}
	public void onClick(View v) {
		
	}

    private void mLockScreenRotation() {
    	// Stop the screen orientation changing during an event
    	Log.i(LogTAG, "Locking Screen Rotation");
    	// Pins the current orientation so rotation cannot recreate the activity while the scanner
    	// is open; any other orientation value leaves the request as it is.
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
    	// In case the activity is re-opened allow screen rotation properties of Application
    	Log.i(LogTAG, "Unlocking Screen Rotation");
    	// Returns control of orientation to the system and the manifest settings.
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
     }
    
    /**
     * Returns {latitude, longitude} as floats from the last known fix of the best enabled
     * fine-accuracy provider, falling back to GPS when none is found. It also updates
     * locationManager, provider and the two enabled flags. The result is {0, 0} when there is no
     * fix, or when a SecurityException or any other exception is thrown.
     */
    public float[] GetGeoLocation() {
    	// Return the current GEO Location of the device.
    	float iLatitude = 0;
        float iLongitude = 0;
        try {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE); 
            try {
            // Each provider check is caught on its own, so a failure there leaves the flag at its
            // last value and the lookup goes on.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}
            try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            provider = locationManager.getBestProvider(criteria, true);
            if (provider == null || provider.length() <= 0) {
	            Log.i(LogTAG, "Unable to Get Best Provider, Setting to GPS");
	            provider = LocationManager.GPS_PROVIDER;
            }
            Location location = locationManager. getLastKnownLocation(provider);
        	try {
	            if (location != null) {
	            	System.out.println("Provider "+provider+" has been selected.");
	                iLatitude = (float) location.getLatitude();
	                iLongitude = (float) location.getLongitude();
	            } 
	            else 
	            {
	                Log.i(LogTAG, "Location Not found.");
	            }
        	}catch(Exception ex) {
        		Log.e(LogTAG, "" + ex.getMessage());
        	}
        } catch (SecurityException se) {
    		return new float[]{ 0, 0};
    	} catch (Exception ex) {
    		return new float[]{ 0, 0};
    	}
    	return new float[]{ iLatitude, iLongitude};
    }
    
    /**
     * Checks GPS on each resume. When GPS is off it shows a dialog that cannot be cancelled, whose
     * one button opens the location settings and finishes this activity.
     */
    private void gpstracker() {
       try {
    		boolean gps_check = CheckGpsStatus();
    		if (!gps_check) {
    			final AlertDialog ad = new AlertDialog.Builder(this).create();
	    		ad.setCancelable(false);
	    		ad.setCanceledOnTouchOutside(false);
	    		String msg = "This app requires GPS to be enabled. Please go to Settings and enable GPS in order to launch the app.";
				ad.setTitle("GPS Disabled");
				ad.setMessage(msg);
				ad.setButton(AlertDialog.BUTTON_POSITIVE, "Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					   ad.dismiss();
					   Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					   startActivity(intent);
					   finish();
					} });
				
				ad.show();
    		} 
       } catch (Exception ex) {
    	   Log.i(LogTAG, "Exception on checking GPS On start. Error Message: " + ex.toString());
       }      
    }
	/**
	 * Reports only the GPS provider; an enabled network provider alone still returns false.
	 */
	public boolean CheckGpsStatus() {
        boolean GpsStatus = false;				        
		Log.i(LogTAG, "Checking whether the GPS is enabled or not.");
        String service = Context.LOCATION_SERVICE ;
        LocationManager mLocationManager = (LocationManager)getApplicationContext().getSystemService(service);
        GpsStatus = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.i(LogTAG, "GPS Enabled: " + GpsStatus);		        
        return GpsStatus;
	}
    @Override    
    protected void onResume() {
         super.onResume();  
         // Runs on every resume, including the return from the scanner or a settings screen, so
         // GPS and permissions are checked again each time.
         gpstracker();
        checkPermissions();

    }
	/**
	 * Four separate checks, each active only on Android 6.0 and later; each one that finds a
	 * permission missing makes its own request.
	 */
	public void checkPermissions() {
		checkPermissionsPhone();
		checkPermissionsStorage();
		checkPermissionsLocation() ;
		checkPermissionsCamera() ;
	}
	public void checkPermissionsPhone() {
		System.out.println("Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
			// The printed value is the CALL_PHONE check result, while the check and request below
			// are for READ_PHONE_STATE.
			System.out.println("checkSelfPermission: "+(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)));
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
					PackageManager.PERMISSION_GRANTED) {
				System.out.println("PERMISSION_GRANTED: "+PackageManager.PERMISSION_GRANTED);
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSION_CALL_PHONE);



			}}
	}
	public void checkPermissionsStorage() {
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){


			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
			}
		}
	}
	public void checkPermissionsLocation() {
		// Coarse location is requested only when fine location is already granted.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
			}
			else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
			}
		}
	}
	public void checkPermissionsCamera() {
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_CAMERA);
			}
		}
	}
	/**
	 * Ignores the request code and the grant results. The first result of any kind opens this
	 * app's details screen in Settings, and later results only print the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		System.out.println("reqestcodevalue: "+requestCode);
		// Only open the app settings screen once per activity instance
		if(check_permission==false) {
			check_permission =true;
			Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + getPackageName()));
			myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
			myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
		}
	}
}
