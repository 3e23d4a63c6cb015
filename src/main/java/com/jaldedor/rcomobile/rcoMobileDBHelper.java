/*
 * Stores a driver's working data in one local SQLite database: login and device settings, lookup
 * lists sent by the server, orders and their packages, status changes made on the device, GPS
 * snapshots, location barcode scans and order images. Server data arrives as delimited strings or
 * XML, and the *Insert methods and InsertOrdersFromServer turn it into rows. Driver actions change
 * Orders.OrderStatus only from an expected prior value and then write the order's single
 * OrderStatus row through InsertIntoOrderStatus. SendorderStatusesToServer and the GetImgXML
 * methods read pending rows back into XML, and the key lists they return are the input the Delete
 * methods take to clear those rows. Most methods work on a SQLiteDatabase passed in by the caller
 * and leave transactions, and closing any returned cursor, to that caller.
 */
package com.jaldedor.rcomobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.jaldedor.rcomobile.common.ConnectionNotOpenedException;
import com.jaldedor.rcomobile.common.ImageModel;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Opening the file through this helper runs onCreate on first use and onUpgrade when the stored
 * schema version is lower than DATABASE_VERSION. Both paths end in CreateTables, so the schema is
 * defined in one place.
 */
public class rcoMobileDBHelper extends SQLiteOpenHelper {
    private static rcoMobileDBHelper sCcMobileDBHelper;
    private static final String DATABASE_NAME = "ccmobile.db";
    /**
     * Raising this number makes onUpgrade run on existing installs. That drops and recreates every
     * table, so any statuses, snapshots and images still waiting on the device are lost.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String LogTAG = "rcoMobile";
    /**
     * Returned by getDatabase. The query and write methods below use the SQLiteDatabase argument
     * they receive, not this field.
     */
    private SQLiteDatabase db;


    /**
     * Table names shared by the schema, the drop lists and the queries. Several queries also spell
     * names such as Log, OrderPackages and ClientPackageTypes literally, so renaming a constant
     * means changing those strings as well.
     */
    public interface Tables {
	
        public static final String LOG_TABLE_NAME = "Log";
        public static final String LOGIN_TABLE_NAME = "Login";
        /**
         * The stored table name is exactly "Snaphots". Changing this value makes new installs use
         * a different table, while onUpgrade would drop only the table under the new name and
         * leave the old one behind.
         */
        public static final String SNAPSHOTS_TABLE_NAME = "Snaphots";
        public static final String ORDERS_TABLE_NAME = "Orders";
        public static final String ORDERS_VIEW_NAME = "OrderListView";
        public static final String PACKAGETYPES_TABLE_NAME = "PackageTypes";
        public static final String ORDERPACKAGES_TABLE_NAME = "OrderPackages";
        public static final String ORDERSTATUS_TABLE_NAME = "OrderStatus";
        public static final String PACKAGESTATUS_TABLE_NAME = "PackageStatus";
        public static final String SETTINGS_TABLE_NAME = "DeviceSettings";
        public static final String DELIVERY_CUTOFF_REASONS_TABLE_NAME = "DeliveryCutoffReasons";
        public static final String PKG_COUNT_MISMATCH_REASONS_TABLE_NAME = "PackageCountDiscrepancyReasons";
        public static final String CLIENT_PACKAGE_TYPES_TABLE_NAME = "ClientPackageTypes";
        public static final String LOCATION_BARCODE_TABLE_NAME = "LocationBarcodeInformation";
        public static final String NO_PACKAGE_REASONS_TABLE_NAME = "NoPackageReasons";
        public static final String ORDERIMAGES_TABLE_NAME = "OrderImages";
       }

    @SuppressWarnings("unused")
	private AtomicInteger mOpenCounter = new AtomicInteger();
	/**
	 * Only records the file name and schema version. SQLiteOpenHelper creates or opens the file
	 * later, on the first getWritableDatabase or getReadableDatabase call.
	 */
	public rcoMobileDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by the framework once, when the database file does not exist yet, inside the
        // transaction that SQLiteOpenHelper opens for it.
        CreateTables(db);
    }

    /**
     * Every statement uses CREATE TABLE IF NOT EXISTS. On a database that already has some tables,
     * those tables and their rows stay as they are and only the absent ones are created. It never
     * alters an existing table, so a new column reaches existing devices only through ClearDB or
     * onUpgrade.
     */
    private void CreateTables(SQLiteDatabase db)
    {
        // Debug log written by Loginsert. TimeStamp holds local-time text that begins with the
        // year and is zero-padded, so sorting it as text gives chronological order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LOG_TABLE_NAME + " (_id integer primary key autoincrement, " +
                "TimeStamp TIMESTAMP not null, " +
                "operation text not null, " +
                "message text not null) ");

        // Holds the signed-in driver's permissions and the login mode. In this class only
        // LoginInsert writes this table, and it deletes all rows first, so the table holds at most
        // one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LOGIN_TABLE_NAME + " (DriverNo text not null, " +
                "DriverName text not null," +
                "Password text not null, " +
                "AllowTransfer BOOLEAN not null," +
                "AllowReject BOOLEAN not null, " +
                "AllowWaiting BOOLEAN not null," +
                "AllowPackageAdd BOOLEAN not null, " +
                "RequireWaybill BOOLEAN not null," +
                "ScanOnPickup BOOLEAN not null, " +
                "ScanOnDelivery BOOLEAN not null, " +
                "Mode INTEGER not null) ");

        // GPS readings waiting to be sent. The autoincrement id is the key that
        // SendorderStatusesToServer reports and that DeleteSnapshot and DeleteSnapshotList delete
        // by. AUTOINCREMENT stops SQLite from reusing an id after rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.SNAPSHOTS_TABLE_NAME + " (id INTEGER primary key autoincrement," +
                "latitude FLOAT not null, " +
                "longitude FLOAT not null," +
                "speed INTEGER not null, " +
                "direction INTEGER not null," +
                "timestamp TIMESTAMP not null, " +
                "satellites INTEGER not null," +
                "distance FLOAT not null, " +
                "HDOP FLOAT not null)");

        // One row per order. OrderNo is the primary key, so INSERT OR REPLACE in
        // InsertOrdersFromServer overwrites an order in place. This class moves OrderStatus from 1
        // to 2 (AcceptPendingOrderSingle), 1 to 8 (RejectPendingOrderSingle), 2 to 4 (the PickUp
        // methods) and 4 to 5 (DeliverOrderSingle). Server inserts always supply SortOrder, so the
        // 999 default applies only to inserts that omit the column.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ORDERS_TABLE_NAME + " (OrderNo INTEGER primary key," +
                "OrderStatus INTEGER not null, " +
                "SortOrder INTEGER DEFAULT 999 not null," +
                "PickupCompanyName TEXT not null, " +
                "PickupContact TEXT not null," +
                "PickupStreet TEXT not null, " +
                "PickupCity TEXT not null," +
                "PickupClose TEXT not null, " +
                "DeliveryCompanyName TEXT not null," +
                "DeliveryContact TEXT not null, " +
                "DeliveryStreet TEXT not null," +
                "DeliveryCity TEXT not null, " +
                "DeliveryClose TEXT not null," +
                "PickupTime TIMESTAMP not null, " +
                "DeliveryTime TIMESTAMP not null," +
                "Instructions TEXT not null, " +
                "WaybillNumber TEXT not null, " +
                "CODAmount DECIMAL not null, " +
                "Service TEXT not null, " +
                "NotificationStatus INTEGER not null, " +
                "Reference text not null," +
                "CustomScan TEXT, " +
                "ReceivedFromEnsenda BOOLEAN," +
                "CustomField1 TEXT, " +
                "CustomField2 TEXT," +
                "ClientCustomField1 TEXT, " +
                "ClientCustomField2 TEXT," +
                "LocationBarcode TEXT, " +
                "LBCScannedTime TIMESTAMP," +
                "PickedupTime TIMESTAMP, " +
                "PUAddressCode TEXT, " +
                "DELAddressCode TEXT," +
                "IsIdexxDeliveryLocationOrder INTEGER, " +
                "ClientPackageTypeOptionID INTEGER, " +
                "DeliveryPhone TEXT," +
                "PickupPhone TEXT ," +
                "ScheduledOrderNo INTEGER ,"+
                "AccountNumber TEXT, " +
                "AccountName TEXT,"+
                "NoPkgReasonId INTEGER, "+
                "NoPkgAddInfo TEXT, "+
                "CaputureImgStatus TEXT, "+
                "ReqOnZeroPkg TEXT, "+
                "StartTime TEXT, "+
                "EndTime TEXT)");

        // Lookup list of package types, replaced in full by PackageTypesInsert. SortOrder sets the
        // row order in GetPackageTypes and GetNewPackageTypes.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.PACKAGETYPES_TABLE_NAME + " (PackageTypeID INTEGER primary key," +
                "Description TEXT, " +
                "StdWidth INTEGER," +
                "StdHeight INTEGER, " +
                "StdLength INTEGER," +
                "StdWeight INTEGER, " +
                "SortOrder INTEGER)");

        // Each of the reason tables is cleared and refilled by its *Insert method from a string of
        // ';'-separated records with '~'-separated fields, and read back sorted by reason text.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.DELIVERY_CUTOFF_REASONS_TABLE_NAME + " (ReasonID INTEGER primary key," +
                "Reason TEXT," +
                "AdditionalInfoNeeded INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.PKG_COUNT_MISMATCH_REASONS_TABLE_NAME + " (MismatchReasonID INTEGER primary key," +
                "MismatchReason TEXT," +
                "AdditionalInfoNeeded INTEGER)");

        // Maps accounts to the package types assigned to them. The table has no key, so a repeated
        // pair is stored twice. GetNewPackageTypes only tests membership, so duplicates do not
        // change its result.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.CLIENT_PACKAGE_TYPES_TABLE_NAME + " (AccountNo INTEGER," +
                "PackageTypeID INTEGER)");

        // Packages per order. PackageID is the primary key (declared FLOAT), so server sync and
        // manual adds both replace by it. IsDeleted = 1 hides a row from GetOrderPackages,
        // GetPackageCounts and the order-list piece counts without removing it. ManualPackage
        // marks rows added on the device, which RemovePackagesOnSyncRemovedFromOrder keeps.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ORDERPACKAGES_TABLE_NAME + " (PackageID FLOAT primary key," +
                "PackageTypeID INTEGER not null, " +
                "Weight REAL not null," +
                "Length REAL not null, " +
                "Width REAL not null," +
                "Height REAL not null, " +
                "PieceNo INTEGER not null," +
                "PackageTypeName TEXT not null, " +
                "OrderNo INTEGER not null," +
                "Barcode TEXT, " +
                "ManualPackage BOOLEAN DEFAULT '0' not null , " +
                "IsDeleted INTEGER DEFAULT '0' not null)");

        // OrderNo is the primary key, so the table holds at most one status row per order, and
        // each InsertIntoOrderStatus call replaces any earlier row. The "StatusDate desc" limits
        // used by readers therefore choose among at most one row. Rows stay until one of the
        // DeleteOrderStatus methods removes them.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ORDERSTATUS_TABLE_NAME + " (OrderNo INTEGER not null primary key, " +
                "StatusID INTEGER not null," +
                "WaybillNumber TEXT not null, " +
                "POD TEXT not null," +
                "Signature TEXT not null, " +
                "Scanned BOOLEAN not null," +
                "StatusDate TIMESTAMP not null, " +
                "HasPackageStatuses BOOLEAN, " +
                "ReasonID INTEGER, " +
                "OtherReason TEXT, " +
                "PackageCountMismatchReasonID INTEGER, " +
                "PackageCountMismatchAddInfo TEXT, " +
                "PackageFinalCount INTEGER, " +
                "Latitude FLOAT, " +
                "Longitude FLOAT, " +
                "NoPkgReasonId INTEGER, " +
                "NoPkgAddInfo TEXT)");


        // Per-package scan results keyed by PackageID, so scanning a package again replaces its
        // row. OrderStatusID holds the order's status when the scan was recorded.
        // SendorderStatusesToServer sends rows with 0 in a separate pass after the rows above 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.PACKAGESTATUS_TABLE_NAME + " (PackageID FLOAT primary key," +
                "OrderNo INTEGER not null, " +
                "OrderStatusID INTEGER not null," +
                "PieceNo INTEGER not null, " +
                "Scanned BOOLEAN not null," +
                "UpdatedTime TIMESTAMP, " +
                "Exception INTEGER not null, " +
                "Condition INTEGER not null," +
                "Barcode TEXT not null, " +
                "PackageTypeID INTEGER," +
                "Width INTEGER, " +
                "Height INTEGER, " +
                "Length INTEGER, " +
                "Weight INTEGER)");

        // Device settings. LoginInsert clears this table and inserts one row taken from the same
        // login values.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.SETTINGS_TABLE_NAME + " (ClientID INTEGER not null, " +
                "GPSInterval INTEGER not null," +
                "GPSDistance INTEGER not null, " +
                "GPSDirection INTEGER not null," +
                "TransmitInterval INTEGER not null, " +
                "ScanOnPickup BOOLEAN not null," +
                "ScanOnDelivery BOOLEAN not null, " +
                "SecondaryScanDisplay BOOLEAN not null," +
                "ServerDateTime TIMESTAMP, " +
                "ScanPackages BOOLEAN not null)");

        // History of location barcode scans. UpdateLocationBarcode appends a row for each scan,
        // and the table has no key, so every scan of an order remains until
        // DeleteLocationBarcodeStatus clears that order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LOCATION_BARCODE_TABLE_NAME + " (OrderNo INTEGER not null, " +
                "LocationBarcode TEXT, " +
                "LBCScannedTime TIMESTAMP)");

        // Same shape as the other reason tables, except that NoPkgAdditionalInfoNeeded is declared
        // TEXT where the others use INTEGER, so its values are kept as the text the server sent.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.NO_PACKAGE_REASONS_TABLE_NAME + " (NoPkgReasonID INTEGER primary key," +
                "NoPkgReason TEXT," +
                "NoPkgAdditionalInfoNeeded TEXT)");

        // Captured images, with the image bytes in OrderImage. There is no primary key or unique
        // constraint, so the INSERT OR REPLACE in InsertIntoOrderImg has nothing to conflict with
        // and each call adds a row. OrderNo is TEXT here, while the other tables declare it
        // INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.ORDERIMAGES_TABLE_NAME + " (OrderNo TEXT not null, " +
                "ImageId INTEGER not null," +
                "ImagePath TEXT, " +
                "OrderImage BLOB,"+
                "StatusID INTEGER, "+
                "CreatedTimeStamp TIMESTAMP)");
    }
    
    
    /**
     * Wipes all local data and rebuilds the schema. The drop list must name the same fifteen
     * tables as CreateTables and onUpgrade; a table left out here would keep its old rows and its
     * old columns.
     */
    public void ClearDB(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOGIN_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERPACKAGES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERSTATUS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGESTATUS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGETYPES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.DELIVERY_CUTOFF_REASONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PKG_COUNT_MISMATCH_REASONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CLIENT_PACKAGE_TYPES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SNAPSHOTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SETTINGS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOCATION_BARCODE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NO_PACKAGE_REASONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERIMAGES_TABLE_NAME);

        CreateTables(db);
    }

    /**
     * Every version increase takes this path. There is no migration: each table is dropped,
     * including rows not yet uploaded, and CreateTables then builds the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOGIN_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERPACKAGES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERSTATUS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGESTATUS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PACKAGETYPES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.DELIVERY_CUTOFF_REASONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PKG_COUNT_MISMATCH_REASONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CLIENT_PACKAGE_TYPES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SNAPSHOTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SETTINGS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LOCATION_BARCODE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NO_PACKAGE_REASONS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ORDERIMAGES_TABLE_NAME);
        CreateTables(db);
    }


    
    /**
     * The timestamp uses the device's current time zone, in year-month-day hour:minute:second
     * form. String.valueOf turns a null operation or message into the text "null", so the not-null
     * columns never reject the insert.
     */
    public void Loginsert( SQLiteDatabase db,String operation, String message )
    {
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        String strDate = today.format( "%Y-%m-%d %H:%M:%S" );
    	db.execSQL("INSERT INTO Log('TimeStamp','operation', 'message') values (?, ?, ?)",
    			new Object[] { strDate, String.valueOf(operation), String.valueOf(message) });
    	
    }
	SQLiteDatabase getDatabase() throws ConnectionNotOpenedException {
		return db;
	}


    /**
     * values is a positional list from the login reply. Index 0 is the driver name, optionally
     * followed by '~' and more text; 1 to 5 are permission flags; 6 to 15 are settings; 11 and 12
     * go into both tables. Index 5 fills AllowPackageAdd and index 4 fills RequireWaybill.
     * DriverNum and password come from the parameters, not from values. An array shorter than 16
     * throws ArrayIndexOutOfBoundsException, possibly after some of the deletes and inserts have
     * run.
     */
    public void LoginInsert( SQLiteDatabase db,String[] values,String DriverNum,String password,boolean IsNew )
    {
    	db.execSQL("DELETE FROM " + Tables.LOGIN_TABLE_NAME );
    	String[] driver = values[0].split("~");
    	// Mode is 1 for a plain name and 2 when the name contains '~'. Example: "ABC" splits into
    	// one part and gives mode 1; "ABC~X" splits into two parts, gives mode 2, and only "ABC"
    	// is stored as DriverName.
    	int mode = 1;
    	if (driver.length > 1){
    		mode = 2;
    	}
    	db.execSQL("INSERT INTO " + Tables.LOGIN_TABLE_NAME + " ('DriverNo', 'DriverName', 'Password', 'AllowTransfer', 'AllowReject', 'AllowWaiting', 'AllowPackageAdd', 'RequireWaybill', 'ScanOnPickup', 'ScanOnDelivery', 'Mode') VALUES (?,?,?,?,?,?,?,?,?,?,?)",
    			new Object[] { String.valueOf(DriverNum), String.valueOf(driver[0]), String.valueOf(password), String.valueOf(values[1]), String.valueOf(values[2]), String.valueOf(values[3]), String.valueOf(values[5]), String.valueOf(values[4]), String.valueOf(values[11]), String.valueOf(values[12]), String.valueOf(mode) });
    	db.execSQL("DELETE FROM " + Tables.SETTINGS_TABLE_NAME );
    	db.execSQL("INSERT INTO " + Tables.SETTINGS_TABLE_NAME + " ('ClientID', 'GPSInterval', 'GPSDistance', 'GPSDirection', 'TransmitInterval', 'ScanOnPickup', 'ScanOnDelivery', 'SecondaryScanDisplay', 'ServerDateTime', 'ScanPackages') VALUES (?,?,?,?,?,?,?,?,?,?)",
    			new Object[] { String.valueOf(values[6]), String.valueOf(values[7]), String.valueOf(values[8]), String.valueOf(values[9]), String.valueOf(values[10]), String.valueOf(values[11]), String.valueOf(values[12]), String.valueOf(values[13]), String.valueOf(values[14]), String.valueOf(values[15]) });
    }
    /**
     * AllPackagetypes holds ';'-separated records of '~'-separated fields: ID, description, width,
     * height, length, weight and an optional sort order. The table is cleared first, so a record
     * with fewer than six fields throws after the old rows are gone, leaving only the records
     * before it. An empty string splits into one empty record and throws the same way.
     */
    public void PackageTypesInsert( SQLiteDatabase db,String AllPackagetypes)
    {        
    	String[] PackageTypes = AllPackagetypes.split(";");
        db.execSQL("DELETE FROM " + Tables.PACKAGETYPES_TABLE_NAME );
        for (String s : PackageTypes)
        {
        	String[] Package = s.split("~");
        	// A seventh field becomes SortOrder; otherwise the type's own ID is used. Example:
        	// "5~Box~1~2~3~4" gets sort value 5, while "5~Box~1~2~3~4~1" gets sort value 1.
        	if(Package.length>6){
        		db.execSQL("INSERT INTO " + Tables.PACKAGETYPES_TABLE_NAME + " ('PackageTypeID', 'Description', 'StdWidth', 'StdHeight', 'StdLength', 'StdWeight', 'SortOrder') VALUES (?,?,?,?,?,?,?)",
        				new Object[] { Package[0], Package[1], Package[2], Package[3], Package[4], Package[5], Package[6] });
        	}else{
        		db.execSQL("INSERT INTO " + Tables.PACKAGETYPES_TABLE_NAME + " ('PackageTypeID', 'Description', 'StdWidth', 'StdHeight', 'StdLength', 'StdWeight','SortOrder') VALUES (?,?,?,?,?,?,?)",
        				new Object[] { Package[0], Package[1], Package[2], Package[3], Package[4], Package[5], Package[0] });}	
        }
    }
    
    /**
     * Records with fewer than two fields are skipped instead of failing, so an empty string just
     * leaves the table empty. Example: "100~2;100~3;200" stores (100,2) and (100,3) and drops
     * "200".
     */
    public void ClientPackageTypesInsert( SQLiteDatabase db,String strClientPkgTypes)
    {
    	String[] ClientPkgTypes = strClientPkgTypes.split(";");
        db.execSQL("DELETE FROM " + Tables.CLIENT_PACKAGE_TYPES_TABLE_NAME );
        for (String s : ClientPkgTypes)
        {
        	String[] ClientPkgType = s.split("~");
        	if(ClientPkgType.length>1){
        		db.execSQL("INSERT INTO " + Tables.CLIENT_PACKAGE_TYPES_TABLE_NAME + " ('AccountNo', 'PackageTypeID') VALUES (?,?)",
        				new Object[] { ClientPkgType[0], ClientPkgType[1] });
        	}	
        }
    }

    /**
     * Each record needs at least three '~' fields (ID, reason text and additional-info flag).
     * Shorter records are skipped, and any extra fields are ignored.
     */
    public void DeliveryCutoffReasonsInsert( SQLiteDatabase db,String AllReasons)
    {
    	String[] Reasons = AllReasons.split(";");
        db.execSQL("DELETE FROM " + Tables.DELIVERY_CUTOFF_REASONS_TABLE_NAME );
        for (String s : Reasons)
        {
      	
        	String[] Reason = s.split("~");
        	if(Reason.length>2){
        		db.execSQL("INSERT INTO " + Tables.DELIVERY_CUTOFF_REASONS_TABLE_NAME + " ('ReasonID', 'Reason', 'AdditionalInfoNeeded') VALUES (?,?,?)",
        				new Object[] { Reason[0], Reason[1], Reason[2] });
        	}	
        }
    }
    
    /**
     * The rowid is aliased to _id because Android's CursorAdapter requires an _id column. The
     * caller owns the returned cursor and must close it.
     */
    public Cursor GetDeliveryCutoffReasons( SQLiteDatabase db)
    {
    	
        Cursor cursor = db.query(Tables.DELIVERY_CUTOFF_REASONS_TABLE_NAME, new String[] {
                "rowid _id", "ReasonID", "Reason", "AdditionalInfoNeeded" },
	                                                    null, null, null, null, "Reason");
        return cursor;
    }
    
    /**
     * Uses an exact, case-sensitive match on the reason text. If several rows share that text, the
     * ORDER BY makes the lowest ReasonID win. When nothing matches, moveToFirst returns false and
     * getInt throws CursorIndexOutOfBoundsException.
     */
    public int GetDeliveryCutoffReasonIDByName( SQLiteDatabase db, String Reason )
    {
        Cursor cursor = db.query(Tables.DELIVERY_CUTOFF_REASONS_TABLE_NAME, new String[] {
                "ReasonID", "Reason", "AdditionalInfoNeeded" },
	                "Reason = ?", new String[] { String.valueOf(Reason) }, null, null, "ReasonID");
        cursor.moveToFirst();
        int ReasonID = cursor.getInt(cursor.getColumnIndex("ReasonID"));
        cursor.close();
        return ReasonID;
    }
    
    /**
     * Same record format as DeliveryCutoffReasonsInsert: ID, reason text and additional-info flag.
     * Records with fewer than three fields are dropped.
     */
    public void NoPackageReasonsInsert( SQLiteDatabase db,String AllReasons)
    {
    	String[] Reasons = AllReasons.split(";");
        db.execSQL("DELETE FROM " + Tables.NO_PACKAGE_REASONS_TABLE_NAME );
        for (String s : Reasons)
        {
      	
        	String[] Reason = s.split("~");
        	if(Reason.length>2){
        		db.execSQL("INSERT INTO " + Tables.NO_PACKAGE_REASONS_TABLE_NAME + " ('NoPkgReasonID', 'NoPkgReason', 'NoPkgAdditionalInfoNeeded') VALUES (?,?,?)",
        				new Object[] { Reason[0], Reason[1], Reason[2] });
        	}	
        }
    }

    /**
     * Rows are sorted by NoPkgReason text for display, with rowid as _id, and the cursor is left
     * open for the caller.
     */
    public Cursor GetNoPackageReasons( SQLiteDatabase db)
    {
    	
        Cursor cursor = db.query(Tables.NO_PACKAGE_REASONS_TABLE_NAME, new String[] {
                "rowid _id", "NoPkgReasonID", "NoPkgReason", "NoPkgAdditionalInfoNeeded" },
	                                                    null, null, null, null, "NoPkgReason");
        return cursor;
    }

    /**
     * Example: the record "3~Damaged~1" becomes MismatchReasonID 3, MismatchReason "Damaged" and
     * AdditionalInfoNeeded 1.
     */
    public void PackageCountMismatchReasonsInsert( SQLiteDatabase db,String AllReasons)
    {
    	String[] Reasons = AllReasons.split(";");
        db.execSQL("DELETE FROM " + Tables.PKG_COUNT_MISMATCH_REASONS_TABLE_NAME );
        for (String s : Reasons)
        {
      	
        	String[] Reason = s.split("~");
        	if(Reason.length > 2 ){
        		db.execSQL("INSERT INTO " + Tables.PKG_COUNT_MISMATCH_REASONS_TABLE_NAME + " ('MismatchReasonID', 'MismatchReason', 'AdditionalInfoNeeded') VALUES (?,?,?)",
        				new Object[] { Reason[0], Reason[1], Reason[2] });
        	}	
        }
    }
    
    public Cursor GetPackageCountMismatchReasons( SQLiteDatabase db)
    {
    	
        Cursor cursor = db.query(Tables.PKG_COUNT_MISMATCH_REASONS_TABLE_NAME, new String[] {
                "rowid _id", "MismatchReasonID", "MismatchReason", "AdditionalInfoNeeded" },
	                                                    null, null, null, null, "MismatchReason");
        return cursor;
    }
    
    /**
     * Only a status row whose PackageFinalCount is above 0 counts as a recorded mismatch. OrderNo
     * is the OrderStatus key, so the cursor has zero rows or one. DeliverOrderSingle reads it to
     * carry the mismatch into the delivery row.
     */
    public Cursor GetOrderPkgCountMismatchReason( SQLiteDatabase db, String OrderId)
    {
    	
        Cursor cursor = db.query(Tables.ORDERSTATUS_TABLE_NAME, new String[] {
                "OrderNo", "PackageCountMismatchReasonID", "PackageCountMismatchAddInfo", "PackageFinalCount" },
	                "OrderNo = ? and PackageFinalCount > 0", new String[] { String.valueOf(OrderId) }, null, null, "StatusDate desc","1");
        return cursor;
    }
  
    /**
     * Returns {DriverNo, Password} from the login row, or two empty strings when there is none.
     */
    public String[] GetDriverInfo(SQLiteDatabase db)
    {
    	  StringBuilder query = new StringBuilder();
          query.append("SELECT DriverNo,Password from " + Tables.LOGIN_TABLE_NAME);
          query.append(" order by DriverNo DESC limit 1");
          String Driver = "";
          String PIN = "";
          Cursor c = db.rawQuery(query.toString(), null);
          if (c != null)
         {
            if (c.moveToFirst())
            {
            	Driver = c.getString(c.getColumnIndex("DriverNo"));
                PIN = c.getString(c.getColumnIndex("Password"));
            }
         }
         c.close();
         String[] driver ={Driver, PIN};
         return driver;
    }

    /**
     * ClientPackageTypeOptionID chooses the types an account may use. Option 1 gives types
     * assigned to this account plus types assigned to no other account; 2 gives only types
     * assigned to no account; 3 gives only types assigned to this account; any other value gives
     * none. Example, with pairs (100,2) and (200,3), types 1, 2 and 3, and account 100: option 1
     * yields 1 and 2, option 2 yields 1, and option 3 yields 2.
     */
    public Cursor GetNewPackageTypes( SQLiteDatabase db,String ClientPackageTypeOptionID, String AccountNumber)
    {
       // Parameters are bound as strings, so CAST(? AS INTEGER) lets the option compare against
       // the numeric lists. AccountNo has INTEGER affinity, so SQLite converts the bound account
       // text to a number before comparing.
       String strSQL = "((PackageTypeID in (Select PackageTypeID from ClientPackageTypes Where AccountNo = ?) AND CAST(? AS INTEGER) IN (1,3)) ";
       strSQL = strSQL + "OR (PackageTypeID not in (Select PackageTypeID from ClientPackageTypes Where (AccountNo <> ? OR CAST(? AS INTEGER) = 2)) ";
       strSQL = strSQL + "AND CAST(? AS INTEGER) in (1,2)))";
       // The argument order must follow the five placeholders: account, option, account, option,
       // option.
       String[] args = new String[] { String.valueOf(AccountNumber), String.valueOf(ClientPackageTypeOptionID), String.valueOf(AccountNumber), String.valueOf(ClientPackageTypeOptionID), String.valueOf(ClientPackageTypeOptionID) };
         Cursor cursor = db.query(Tables.PACKAGETYPES_TABLE_NAME, new String[] {
                 "rowid _id", "PackageTypeID", "Description", "StdWidth", "StdHeight", "StdLength", "StdWeight", "SortOrder" },
 	                strSQL, args, null, null, "SortOrder");
         return cursor;
    }
    
    public Cursor GetPackageTypes( SQLiteDatabase db )
    {
    	
        Cursor cursor = db.query(Tables.PACKAGETYPES_TABLE_NAME, new String[] {
                "rowid _id", "PackageTypeID", "Description", "StdWidth", "StdHeight", "StdLength", "StdWeight", "SortOrder" },
	                                                    null, null, null, null, "SortOrder");
        return cursor;
    }
    
    /**
     * Looks up a type ID by its exact description. It throws CursorIndexOutOfBoundsException when
     * no type has that description, and returns the lowest ID when several do.
     */
    public int GetPackageTypeByName( SQLiteDatabase db, String PackageName )
    {
        Cursor cursor = db.query(Tables.PACKAGETYPES_TABLE_NAME, new String[] {
                "PackageTypeID", "Description", "StdWidth", "StdHeight", "StdLength", "StdWeight" },
	                "Description = ?", new String[] { String.valueOf(PackageName) }, null, null, "PackageTypeID");
        cursor.moveToFirst();
        int PackageTypeID = cursor.getInt(cursor.getColumnIndex("PackageTypeID"));
        cursor.close();
        return PackageTypeID;
    }
    
    
    /**
     * Lists the orders in one status, ordered by SortOrder. Each row has _id from rowid, a
     * constant column named selected with value 0, and PackageCount text built from the order's
     * packages.
     */
    public Cursor cursorSelectOrdersMulti(SQLiteDatabase db,int OrderType) {
        StringBuilder QUERY = new StringBuilder();
        QUERY.append("SELECT o.rowid _id,o.OrderNo OrderNo,o.OrderStatus,o.SortOrder,o.PickupCompanyName PickupCompanyName,o.PickupContact,o.PickupStreet PickupStreet,");
		QUERY.append("o.PickupCity,o.PickupClose,o.DeliveryCompanyName,o.DeliveryContact,o.DeliveryStreet,o.DeliveryCity,o.DeliveryClose,");
		QUERY.append("o.PickupTime,o.DeliveryTime,o.Instructions,o.WaybillNumber,o.CODAmount,o.Service,o.NotificationStatus,o.Reference,");
		QUERY.append("o.LocationBarcode,o.LBCScannedTime,");
		QUERY.append("o.PickedupTime,o.PUAddressCode,o.DELAddressCode,");
        QUERY.append("o.IsIdexxDeliveryLocationOrder,");
        QUERY.append("o.ClientPackageTypeOptionID,");
		QUERY.append("o.DeliveryPhone,o.PickupPhone ,o.ScheduledOrderNo,");
		QUERY.append("o.CustomScan,o.ReceivedFromEnsenda,o.CustomField1,o.CustomField2,o.ClientCustomField1,o.ClientCustomField2,o.AccountNumber,");
		QUERY.append("0 selected,");
		// The subquery skips packages with IsDeleted set and appends ' pcs'. An order with three
		// live packages shows "3 pcs", and an order with none shows "0 pcs".
		QUERY.append("o.AccountName,(Select Count(1) from OrderPackages p WHERE o.OrderNo=p.OrderNo AND p.IsDeleted = 0) || ' pcs' PackageCount");
		QUERY.append(" FROM "+ Tables.ORDERS_TABLE_NAME + " o");
		QUERY.append(" WHERE o.OrderStatus=?");
		QUERY.append(" ORDER BY o.SortOrder");
		String SQLQuery = QUERY.toString();
		Cursor c = db.rawQuery(SQLQuery, new String[] { String.valueOf(OrderType) });
     return c;
   }



    /**
     * Reads the whole debug log in time order.
     */
    public Cursor cursorSelectAll(SQLiteDatabase db) {
        Cursor cursor = db.query(Tables.LOG_TABLE_NAME, new String[] {
                "TimeStamp", "operation", "message" },
                                                    null, null, null, null, "TimeStamp");
        return cursor;
    }

    public Cursor getSettings(SQLiteDatabase db) {
        Cursor cursor = db.query(Tables.SETTINGS_TABLE_NAME, new String[] {
                "ClientID", "GPSInterval", "GPSDistance", "GPSDirection", "TransmitInterval", "ScanOnPickup", "ScanOnDelivery", "SecondaryScanDisplay", "ServerDateTime", "ScanPackages" },
                                                    null, null, null, null, null);
        return cursor;
    }

    /**
     * Returns the login row's permission flags; Mode is not among the selected columns.
     */
    public Cursor getDriverSettings(SQLiteDatabase db) {
        Cursor cursor = db.query(Tables.LOGIN_TABLE_NAME, new String[] {
                "DriverNo", "DriverName", "Password", "AllowTransfer", "AllowReject", "AllowWaiting", "AllowPackageAdd", "RequireWaybill", "ScanOnPickup", "ScanOnDelivery" },
                                                    null, null, null, null, null);
        return cursor;
    }
    
    /**
     * Returns one row per status present, with its order count. Example: statuses 2, 2 and 4 give
     * rows (2, 2) and (1, 4). A status with no orders does not appear at all, which means zero
     * orders.
     */
    public Cursor GetOrderCounts(SQLiteDatabase db){
        Cursor cursor = db.query(Tables.ORDERS_TABLE_NAME, new String[] {
                "Count(OrderStatus) Count","OrderStatus"},
	                null, null, "OrderStatus", null, "OrderStatus");
        return cursor;
    }


    /**
     * sortorder 2, 3 and 4 sort by PickupTime, DeliveryTime and OrderNo; any other value sorts by
     * SortOrder. sortdir 2 means DESC and anything else ASC. Only these fixed column names and
     * keywords are spliced into the SQL, the status is still bound as a parameter, and the chosen
     * column is also returned as SortBy.
     */
    public Cursor cursorSelectOrders(SQLiteDatabase db, final int OrderType, final int sortorder, final int sortdir) {
    	String sort = "o.SortOrder";
        if(sortorder==2){
        	sort = "o.PickupTime";
        }else if(sortorder==3){
        	sort = "o.DeliveryTime";
        }else if(sortorder==4){
        	sort = "o.OrderNo";
        }
    	String dir = "ASC";
    	if(sortdir==2){
    		dir = "DESC";
    	}
    	String s = "o.PickupCity,o.PickupClose,o.DeliveryCompanyName,o.DeliveryContact,o.DeliveryStreet,o.DeliveryCity,o.DeliveryClose," + sort + " SortBy,";
    	String s1 = " ORDER BY " + sort + " " + dir;
        String SQLQuery = "SELECT o.rowid _id,o.OrderNo OrderNo,o.OrderStatus,o.SortOrder,o.PickupCompanyName PickupCompanyName,o.PickupContact,o.PickupStreet PickupStreet,"+s+"o.PickupTime,o.DeliveryTime,o.Instructions,o.WaybillNumber,o.CODAmount,o.Service,o.NotificationStatus,o.Reference,o.LocationBarcode,o.LBCScannedTime,o.PickedupTime,o.PUAddressCode,o.DELAddressCode,o.IsIdexxDeliveryLocationOrder,o.ClientPackageTypeOptionID,o.DeliveryPhone,o.PickupPhone ,o.ScheduledOrderNo,o.CustomScan,o.ReceivedFromEnsenda,o.CustomField1,o.CustomField2,o.ClientCustomField1,o.ClientCustomField2,o.AccountNumber,o.AccountName,(Select Count(1) from OrderPackages p WHERE o.OrderNo=p.OrderNo AND p.IsDeleted = 0) || ' pcs' PackageCount FROM " + Tables.ORDERS_TABLE_NAME + " o" + " WHERE " + "o.OrderStatus=?"+s1;

        Cursor c = db.rawQuery(SQLQuery, new String[] { String.valueOf(OrderType) });
        return c;
    }

    /**
     * Returns the full order row. InsertIntoOrderStatus uses it to copy OrderStatus and
     * WaybillNumber, so those columns must stay in this projection.
     */
    public Cursor GetOrderDetails(SQLiteDatabase db, String OrderId) {
        Cursor cursor = db.query(Tables.ORDERS_TABLE_NAME, new String[] {
                "OrderNo", "OrderStatus", "SortOrder", "PickupCompanyName", "PickupContact", "PickupStreet", "PickupCity",
                "PickupClose", "DeliveryCompanyName", "DeliveryContact", "DeliveryStreet", "DeliveryCity", "DeliveryClose",
                "PickupTime", "DeliveryTime", "Instructions", "WaybillNumber", "CODAmount", "Service", "NotificationStatus",
                "Reference", "CustomScan", "ReceivedFromEnsenda", "CustomField1", "CustomField2", "ClientCustomField1", "ClientCustomField2", "AccountNumber", "AccountName", "LocationBarcode", "LBCScannedTime", "PickedupTime", "PUAddressCode", "DELAddressCode","IsIdexxDeliveryLocationOrder","ClientPackageTypeOptionID",
                "PickupPhone","DeliveryPhone", "NoPkgReasonId", "NoPkgAddInfo","CaputureImgStatus","ReqOnZeroPkg","StartTime","EndTime"
                 },
	                "OrderNo = ?", new String[] { String.valueOf(OrderId) }, null, null, "OrderNo");
        return cursor;
    }

    /**
     * Returns every order's number and status, ordered by OrderNo.
     */
    public Cursor GetCurrentOrders(SQLiteDatabase db) {
        Cursor cursor = db.query(Tables.ORDERS_TABLE_NAME, new String[] {
                "OrderNo", "OrderStatus"},
	                                                    null, null, null, null, "OrderNo");
        return cursor;
    }
    
    public Cursor GetPackageDetail(SQLiteDatabase db, String OrderId, String PackageID) {
        Cursor c = db.query(Tables.ORDERPACKAGES_TABLE_NAME, new String[] {"PackageID","PackageTypeID","Weight","Length","Width","Height","PieceNo","PackageTypeName","OrderNo","Barcode"},
		                "OrderNo = ? AND PackageID = ?", new String[] { String.valueOf(OrderId), String.valueOf(PackageID) }, null, null, null);

    	// Status rows are joined on OrderNo, PieceNo and PackageTypeID rather than PackageID, so a
    	// status recorded for the same piece number and type matches this package. Exception and
    	// Condition default to 0 when there is no status row.
    	StringBuilder QUERY = new StringBuilder();
        QUERY.append("SELECT p.PackageID _id,p.PackageID PackageID,p.PackageTypeID PackageTypeID,p.Weight Weight,p.Length Length,");
		QUERY.append("p.Width Width,p.Height Height,p.PieceNo PieceNo,p.PackageTypeName PackageTypeName,p.OrderNo OrderNo,p.Barcode Barcode,");
		QUERY.append("IFNULL(s.Exception,0) Exception, IFNULL(s.Condition,0) Condition ");
		QUERY.append(", s.UpdatedTime  UpdatedTime ");
		QUERY.append(" FROM "+Tables.ORDERPACKAGES_TABLE_NAME + " p LEFT OUTER JOIN "+Tables.PACKAGESTATUS_TABLE_NAME + " s ");
		QUERY.append(" ON p.OrderNo=s.OrderNo AND p.PieceNo = s.PieceNo AND p.PackageTypeID=s.PackageTypeID");
		QUERY.append(" WHERE p.OrderNo=?");
		QUERY.append(" AND p.PackageID=?");
		QUERY.append(" ORDER BY PieceNo");
		
		String SQLQuery = QUERY.toString();
		c = db.rawQuery(SQLQuery, new String[] { String.valueOf(OrderId),String.valueOf(PackageID) });
        return c;
    }

    /**
     * Lists the order's live packages (IsDeleted = 0), joined to scan results the same way as
     * GetPackageDetail. Scanned, Exception and Condition come back as 0 for unscanned packages,
     * and rows are ordered by type and then piece.
     */
    public Cursor GetOrderPackages(SQLiteDatabase db, String OrderId) {
		
        StringBuilder QUERY = new StringBuilder();
        QUERY.append("SELECT p.PackageID _id,p.PackageID PackageID,p.PackageTypeID PackageTypeID,p.Weight Weight,p.Length Length,");
		QUERY.append("p.Width Width,p.Height Height,p.PieceNo PieceNo,p.PackageTypeName PackageTypeName,p.OrderNo OrderNo,p.Barcode Barcode,");
		QUERY.append("IFNULL(s.Exception,0) Exception, IFNULL(s.Condition,0) Condition, IFNULL(s.Scanned,0) Scanned ");
		QUERY.append(", s.UpdatedTime  UpdatedTime ");
		QUERY.append(" FROM "+Tables.ORDERPACKAGES_TABLE_NAME + " p LEFT OUTER JOIN "+Tables.PACKAGESTATUS_TABLE_NAME + " s ");
		QUERY.append(" ON p.OrderNo=s.OrderNo AND p.PieceNo = s.PieceNo AND p.PackageTypeID=s.PackageTypeID");
		QUERY.append(" WHERE p.OrderNo=? " + " AND p.IsDeleted = 0 ");
		QUERY.append(" ORDER BY p.PackageTypeID, p.PieceNo");
		
		String SQLQuery = QUERY.toString();
		Cursor c = db.rawQuery(SQLQuery, new String[] { String.valueOf(OrderId) });
        return c;
    }

    /**
     * Binds one placeholder per order number, so an empty list makes makePlaceholders throw
     * RuntimeException before any query runs. Rows are ordered by order, then type, then piece.
     */
    public Cursor GetOrderPackagesMulti(SQLiteDatabase db, ArrayList<String> orders) {
    	String[] OrderList = orders.toArray(new String[orders.size()]);
    	String s = " WHERE p.OrderNo IN (" + makePlaceholders(OrderList.length) + ") AND p.IsDeleted = 0 ";
    	
        String SQLQuery = "SELECT p.PackageID _id,p.PackageID PackageID,p.PackageTypeID PackageTypeID,p.Weight Weight,p.Length Length,"+
				"p.Width Width,p.Height Height,p.PieceNo PieceNo,p.PackageTypeName PackageTypeName,p.OrderNo OrderNo,p.Barcode Barcode,"+
				"IFNULL(s.Exception,0) Exception, IFNULL(s.Condition,0) Condition, IFNULL(s.Scanned,0) Scanned "+
				", s.UpdatedTime  UpdatedTime "+
				" FROM "+Tables.ORDERPACKAGES_TABLE_NAME + " p LEFT OUTER JOIN "+Tables.PACKAGESTATUS_TABLE_NAME + " s "+
				" ON p.OrderNo=s.OrderNo AND p.PieceNo = s.PieceNo AND p.PackageTypeID=s.PackageTypeID"+
				s+ " ORDER BY p.OrderNo, p.PackageTypeID, p.PieceNo";
		Cursor c = db.rawQuery(SQLQuery, OrderList);
		return c;
    }

    /**
     * Reads PackageStatus rather than OrderPackages, limited to rows with PackageTypeID 10, and
     * inner-joins Orders to add DeliveryTime. The order must exist in Orders, and an order with no
     * such status rows returns an empty cursor.
     */
    public Cursor GetOrderLocationPackages(SQLiteDatabase db, String OrderId) {
		
        StringBuilder QUERY = new StringBuilder();
        QUERY.append("SELECT o.OrderNo OrderNo, p.PackageID _id,p.PackageID PackageID,p.PackageTypeID PackageTypeID,");
        QUERY.append("p.PieceNo PieceNo, p.Barcode Barcode,");
        QUERY.append("p.UpdatedTime  UpdatedTime, o.DeliveryTime DeliveryTime ");
        QUERY.append(" FROM "+Tables.ORDERS_TABLE_NAME + " o  ");
        QUERY.append(" JOIN "+Tables.PACKAGESTATUS_TABLE_NAME + " p ");
        QUERY.append(" ON o.OrderNo=p.OrderNo AND p.PackageTypeID=10");
        QUERY.append(" WHERE p.OrderNo=?");
		QUERY.append(" ORDER BY p.PackageTypeID, p.PieceNo");
		
		String SQLQuery = QUERY.toString();
		Cursor c = db.rawQuery(SQLQuery, new String[] { String.valueOf(OrderId) });
        return c;
    }

    /**
     * Sums Weight over every package row of the listed orders, including rows with IsDeleted = 1,
     * unlike GetPackageCounts. An empty list throws from makePlaceholders.
     */
    public float GetTotalOrderWeights(SQLiteDatabase db, ArrayList<String> orders) {
    	String[] OrderList = orders.toArray(new String[orders.size()]);
    	String s = " WHERE p.OrderNo IN (" + makePlaceholders(OrderList.length) + ")";
    	
        String SQLQuery = "SELECT SUM(p.Weight) Weight FROM "+Tables.ORDERPACKAGES_TABLE_NAME +" p" + s;
		Cursor c = db.rawQuery(SQLQuery, OrderList);
		c.moveToFirst();
		float weight = c.getFloat(c.getColumnIndex("Weight"));
        return weight;
    }

    /**
     * Counts the package rows of the listed orders. Like GetTotalOrderWeights it does not filter
     * on IsDeleted, so soft-deleted packages are included.
     */
    public int GetTotalOrderPackages(SQLiteDatabase db, ArrayList<String> orders) {
    	String[] OrderList = orders.toArray(new String[orders.size()]);
    	String s = " WHERE p.OrderNo IN (" + makePlaceholders(OrderList.length) + ")";
    	
        String SQLQuery = "SELECT Count(p.PackageID) Packages FROM "+Tables.ORDERPACKAGES_TABLE_NAME +" p" + s;
		Cursor c = db.rawQuery(SQLQuery, OrderList);
		c.moveToFirst();
		int count = c.getInt(c.getColumnIndex("Packages"));
        return count;
    }



    /**
     * Returns the order a package belongs to, and throws CursorIndexOutOfBoundsException when the
     * PackageID is unknown.
     */
    public String GetOrderNoForPackage(SQLiteDatabase db, String PackageID)
    {
    	Cursor cursor = db.query(Tables.ORDERPACKAGES_TABLE_NAME, new String[] {
                "OrderNo"},
	                "PackageID = ?", new String[] { String.valueOf(PackageID) }, "OrderNo", null, null);
    	cursor.moveToFirst();
    	String OrderNo = cursor.getString(cursor.getColumnIndex("OrderNo"));
    	return OrderNo;
    }

	/**
	 * Reads the order's current OrderStatus. It throws CursorIndexOutOfBoundsException if the
	 * order is not in Orders, which also makes the first InsertIntoPackageStatus overload fail for
	 * such orders.
	 */
	public int GetOrderStatus(SQLiteDatabase db, String OrderID)
	{
		Cursor cursor = db.query(Tables.ORDERS_TABLE_NAME, new String[] {"OrderNo", "OrderStatus"},
				"OrderNo = ?", new String[] { String.valueOf(OrderID) }, "OrderNo", null, null);
		cursor.moveToFirst();
		int OrderStatus = cursor.getInt(cursor.getColumnIndex("OrderStatus"));
		return OrderStatus;
	}

	/**
	 * Returns CaputureImgStatus only when it is "true" or "false", in the case it was stored in.
	 * Any other value, including NULL (which String.valueOf turns into "null"), gives "false". It
	 * returns null when the order is not found or any exception occurs, including a null OrderID.
	 */
	public String CaputureImgStatus(SQLiteDatabase db, String OrderID) {
		String data = null;
		try {
			String selectQuery = "SELECT  * FROM " + Tables.ORDERS_TABLE_NAME + " WHERE " + "OrderNo = ?";
			Log.d("db", selectQuery);
			// The order number is trimmed before binding, so " 123 " finds order 123.
			Cursor c = db.rawQuery(selectQuery, new String[] { OrderID.trim() });
			if (c != null) {
				if (c.moveToFirst()) {
					String name = String.valueOf(c.getString(c.getColumnIndex("CaputureImgStatus")));
					if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false"))
						data = name;
					else
						data = "false";
				}
			}
			if (c != null) {
				c.close();
			}
		} catch (SQLiteException e) {

		} catch (Exception e) {

		}
		return data;
	}

	/**
	 * Applies the same rules as CaputureImgStatus to the ReqOnZeroPkg column, which
	 * InsertOrdersFromServer fills from field 38 or sets to "false".
	 */
	public String ReqOnZeroPkgStatus(SQLiteDatabase db, String OrderID) {
		String data = null;
		try {
			String selectQuery = "SELECT  * FROM " + Tables.ORDERS_TABLE_NAME + " WHERE " + "OrderNo = ?";
			Log.d("db", selectQuery);
			Cursor c = db.rawQuery(selectQuery, new String[] { OrderID.trim() });
			if (c != null) {
				if (c.moveToFirst()) {
					String name = String.valueOf(c.getString(c.getColumnIndex("ReqOnZeroPkg")));
					if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false"))
						data = name;
					else
						data = "false";
				}
			}
			if (c != null) {
				c.close();
			}
		} catch (SQLiteException e) {

		} catch (Exception e) {

		}
		return data;
	}

	/**
	 * Returns the StartTime text, "null" when the column is NULL, and null when the order is not
	 * found or the lookup fails. InsertOrdersFromServer stores "N/A" unless the order record has
	 * 42 fields.
	 */
	public String GetStartTime(SQLiteDatabase db, String OrderID) {
		String val = null;
		try {
			String selectQuery = "SELECT  * FROM " + Tables.ORDERS_TABLE_NAME + " WHERE " + "OrderNo = ?";
			Log.d("db", selectQuery);
			Cursor c = db.rawQuery(selectQuery, new String[] { OrderID.trim() });
			if (c != null) {
				if (c.moveToFirst()) {
					val = String.valueOf(c.getString(c.getColumnIndex("StartTime")));
				}
			}
			if (c != null) {
				c.close();
			}
		} catch (SQLiteException e) {

		} catch (Exception e) {

		}
		return val;
	}
	/**
	 * Counterpart of GetStartTime for the EndTime column, with the same results for NULL values
	 * and unknown orders.
	 */
	public String GetEndTime(SQLiteDatabase db, String OrderID) {
		String val = null;
		try {
			String selectQuery = "SELECT  * FROM " + Tables.ORDERS_TABLE_NAME + " WHERE " + "OrderNo = ?";
			Log.d("db", selectQuery);
			Cursor c = db.rawQuery(selectQuery, new String[] { OrderID.trim() });
			if (c != null) {
				if (c.moveToFirst()) {
					val = String.valueOf(c.getString(c.getColumnIndex("EndTime")));
				}
			}
			if (c != null) {
				c.close();
			}
		} catch (SQLiteException e) {

		} catch (Exception e) {

		}
		return val;
	}


    /**
     * Returns the no-package reason and note from the order's status row. The cursor has zero rows
     * or one, and the caller closes it.
     */
    public Cursor GetOrderStatusNoPkgReasons(SQLiteDatabase db, String OrderID)
	{
		Cursor cursor = db.query(Tables.ORDERSTATUS_TABLE_NAME, new String[] {"OrderNo", "NoPkgReasonId", "NoPkgAddInfo"},
				"OrderNo = ?", new String[] { String.valueOf(OrderID) }, "OrderNo", null, null);
		return cursor;
	}


	/**
	 * Returns the StatusID of the order's status row, or 0 when there is none: on an empty cursor
	 * getInt throws and the catch sets 0. InsertOrdersFromServer uses a positive result to keep
	 * the device's status instead of the server's.
	 */
	public int GetLastOrderStatus(SQLiteDatabase db, String OrderNo)
    {
       

        Integer status = 0;
        Cursor cursor = null;
        try
        {
         cursor = db.query(Tables.ORDERSTATUS_TABLE_NAME, new String[] {
                "OrderNo", "StatusID", "ReasonID", "OtherReason" }, "OrderNo = ?", new String[] { String.valueOf(OrderNo) }, "OrderNo", null, "StatusDate desc", "1");
        if (cursor != null)
        {
            cursor.moveToFirst();

            status = cursor.getInt(cursor.getColumnIndex("StatusID"));
            int ReasonId = cursor.getInt(cursor.getColumnIndex("ReasonID"));
            String OtherReason = cursor.getString(cursor.getColumnIndex("OtherReason"));
        }
        }
        catch (Exception e)
         {
         	status=0;
            }
        finally
        {
            if (cursor != null)

                cursor.close();
        }
        return status;
    }


/**
 * Returns the StatusDate of the order's status row, whatever that status is. With no row, the
 * exception from the empty cursor is caught and strDate keeps its initial empty string.
 */
public String GetPickedupTimeForOrder(SQLiteDatabase db, String OrderNo)
{

    String strDate = "";
    Cursor cursor = null;
    try
    {
    cursor = db.query(Tables.ORDERSTATUS_TABLE_NAME, new String[] {
            "OrderNo", "StatusDate" }, "OrderNo = ?", new String[] { String.valueOf(OrderNo) }, "OrderNo", null, "StatusDate desc", "1");
            if (cursor != null)
            {
                cursor.moveToFirst();

                strDate = cursor.getString(cursor.getColumnIndex("StatusDate"));

            }
    }
    catch (Exception e)
     {
        }
    finally
    {
        if (cursor != null)

            cursor.close();
    }
    return strDate;
}

 
	  /**
	   * Only the Barcode column is written; the weight, dimension and type parameters are not
	   * stored. Returns the number of rows changed, which is 0 when the package is not in that
	   * order.
	   */
	  public int UpdatePackageInfo( SQLiteDatabase db,String OrderNo, String PackageID, String Weight, String Length, String Width, String Height, String Barcode, int PackageTypeID){
	       
        ContentValues values = new ContentValues();

        values.put("Barcode", Barcode);

        String OrderFilter = "PackageID=? and OrderNo=?";

       int i= db.update(Tables.ORDERPACKAGES_TABLE_NAME, values, OrderFilter, new String[] { String.valueOf(PackageID), String.valueOf(OrderNo) });

    return i;
    	}

    /**
     * Appends a timestamped scan row for SendorderStatusesToServer to upload. It also sets the
     * order's LocationBarcode, so reads of the order show the latest scan.
     */
    public void UpdateLocationBarcode( SQLiteDatabase db,String OrderNo, String Barcode )
    {
        Time today = new Time( Time.getCurrentTimezone() );
        today.setToNow();
        String strDate = today.format( "%Y-%m-%d %H:%M:%S" );
        db.execSQL( "INSERT INTO " + Tables.LOCATION_BARCODE_TABLE_NAME + "('OrderNo','LocationBarcode', 'LBCScannedTime') " +
                "values (?, ?, ?)", new Object[] { String.valueOf(OrderNo), String.valueOf(Barcode), strDate } );
        db.execSQL( "UPDATE " + Tables.ORDERS_TABLE_NAME + " SET LocationBarcode = ? WHERE OrderNo = ?",
                new Object[] { String.valueOf(Barcode), String.valueOf(OrderNo) } );
    }

    /**
     * Counts the order's status rows. With none, the grouped query returns no row, getInt throws
     * on the empty cursor and the catch leaves count at 0, so the result is false.
     */
    public boolean HasPackageStatuses(SQLiteDatabase db, String OrderNo)
    {
        boolean ret = false;
        Cursor cursor = db.query(Tables.PACKAGESTATUS_TABLE_NAME, new String[] {
                            "Count(1) Count", "OrderNo", "OrderStatusID"}, "OrderNo = ?", new String[] { String.valueOf(OrderNo) }, "OrderNo", null, null);
        
        cursor.moveToFirst();
        
        int count = 0;
        
        try{
        	count = cursor.getInt(cursor.getColumnIndex("Count"));
        }catch(Exception ex){}
    	
        cursor.close();
        
        if (count > 0) ret = true;
        
        return ret;
    }
    
    /**
     * Accepts "true" or "1", in any case, as scanned. A missing row ends in the catch and returns
     * false.
     */
    public boolean IsScanned(SQLiteDatabase db, String PackageID)
    {
        boolean scanned = false;
        Cursor c = db.query(Tables.PACKAGESTATUS_TABLE_NAME, new String[] {
                "Scanned"},
	                "PackageID = ?", new String[] { String.valueOf(PackageID) }, null, null, null);

        c.moveToFirst();
        
        try{
        	String scan = c.getString(c.getColumnIndex("Scanned"));
        	if(scan.equalsIgnoreCase("true") || scan.equalsIgnoreCase("1"))
        		scanned = true;
        }catch(Exception ex){}

        c.close();
   
        return scanned;
        
    }
    
    /**
     * Returns the highest PieceNo already stored for this order and type, deleted rows included,
     * or 0 when there is none. Example: pieces 1, 2 and 5 give 5. PackageTypeID is an int, so
     * concatenating it into the WHERE clause adds only a number.
     */
    public int GetNextPieceno(SQLiteDatabase db, String OrderNo, int PackageTypeID)
    {
        Cursor cursor = db.query(Tables.ORDERPACKAGES_TABLE_NAME, new String[] {
                            "Max(PieceNo) PieceNo", "PackageTypeID"}, "OrderNo = ? AND PackageTypeID = " + PackageTypeID, new String[] { String.valueOf(OrderNo) }, "PackageTypeID", null, null);
        
        cursor.moveToFirst();
        
        int ret = 0;
        
        try{
        	ret = cursor.getInt(cursor.getColumnIndex("PieceNo"));
        }catch(Exception ex){}
    	
        return ret;
        
    }
    
    /**
     * Adds or replaces a package created on the device. ManualPackage is stored as the text
     * "true", so RemovePackagesOnSyncRemovedFromOrder keeps the row during a full sync. IsDeleted
     * is reset to '0', so a replaced row becomes visible again.
     */
    public void InsertIntoOrderPackages(SQLiteDatabase db, String OrderNo, String PackageID, int PackageTypeID, int PieceNo, String PackageName, String Barcode, String Weight, String Length, String Width, String Height)
    {
    	
    	boolean ManualPackage = true;

        db.execSQL("INSERT OR REPLACE  INTO " + Tables.ORDERPACKAGES_TABLE_NAME + " ('PackageID', 'PackageTypeID', 'Weight',  'Length', 'Width', 'Height', 'PieceNo','PackageTypeName','OrderNo','Barcode', 'ManualPackage', 'IsDeleted') VALUES (?,?,?,?,?,?,?,?,?,?,?, '0')",
                new Object[] { String.valueOf(PackageID), String.valueOf(PackageTypeID), String.valueOf(Weight), String.valueOf(Length), String.valueOf(Width), String.valueOf(Height), String.valueOf(PieceNo), String.valueOf(PackageName), String.valueOf(OrderNo), String.valueOf(Barcode), String.valueOf(ManualPackage) });
    }

	/**
	 * Unlike the other methods, this one opens its own handle through getWritableDatabase. It then
	 * deletes every image row whose CreatedTimeStamp equals val.
	 */
	public void deleteImgListTable(String val)
	{
		System.out.println("Clear HistoryList Table true");
		getWritableDatabase().delete( Tables.ORDERIMAGES_TABLE_NAME, "CreatedTimeStamp" + " = ?", new String[] {val});
	}
	/**
	 * Deletes all images of an order and reports whether any row was removed. SQLite column names
	 * are case-insensitive, so "orderNo" matches OrderNo.
	 */
	public boolean deleteRecord(SQLiteDatabase db,String orderNo)
	{
		System.out.println("Clear images Table true");
		return db.delete(Tables.ORDERIMAGES_TABLE_NAME, "orderNo" + " = ?", new String[] {orderNo}) > 0;
	}
	/**
	 * Deletes images by CreatedTimeStamp, the value that identifies an image in the upload XML.
	 * Several images sharing one timestamp are all removed.
	 */
	public boolean deleteimagefromlist(SQLiteDatabase db,String timestamp)
	{
		System.out.println("Clear images Table true");
		return db.delete(Tables.ORDERIMAGES_TABLE_NAME, "CreatedTimeStamp" + " = ?", new String[] {timestamp}) > 0;
	}

	/**
	 * The byte array is bound as a BLOB, while every other value is bound as text.
	 */
	public void InsertIntoOrderImg(SQLiteDatabase db, String OrderNo, int imageId, String imagePath, byte[] imageBytes, int status, String CreatedTimeStamp) {
		db.execSQL("INSERT OR REPLACE  INTO " + Tables.ORDERIMAGES_TABLE_NAME + " ('OrderNo', 'ImageId', 'ImagePath', 'OrderImage', 'StatusID', 'CreatedTimeStamp') VALUES (?,?,?,?,?,?)",
				new Object[] { String.valueOf(OrderNo), String.valueOf(imageId), String.valueOf(imagePath), imageBytes, String.valueOf(status), String.valueOf(CreatedTimeStamp) });
}


/**
 * Counts the order's images through the cursor's row count; the query selects every column,
 * including the image bytes.
 */
public long GetOrderImgCount(SQLiteDatabase db,String OrderNo)
{
	String selectQuery = "SELECT * FROM " +Tables.ORDERIMAGES_TABLE_NAME+ " WHERE OrderNo = ?";

	Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(OrderNo) });

	long count = cursor.getCount();
	if(cursor!=null){
		cursor.close();
	}
	return count;
}

/**
 * Counts all stored images, across all orders.
 */
public long GetOrderImgCount(SQLiteDatabase db)
{
	String selectQuery = "SELECT * FROM " +Tables.ORDERIMAGES_TABLE_NAME ;

	Cursor cursor = db.rawQuery(selectQuery, null);

	long count = cursor.getCount();
	if(cursor!=null){
		cursor.close();
	}
	return count;
}

	/**
	 * Loads every image, bytes included, into ImageModel objects, and returns an empty list when
	 * there are none.
	 */
	public ArrayList<ImageModel> getAllRecords(SQLiteDatabase db) {
		ArrayList<ImageModel> modelList = new ArrayList<ImageModel>();
		String selectQuery = "SELECT * FROM " + Tables.ORDERIMAGES_TABLE_NAME ;
		Cursor c = db.rawQuery(selectQuery, null);
		System.out.println("Cursor::::"+c);
		if (c.moveToFirst()) {
			do {
				ImageModel model = new ImageModel();
				model.setorderNumber(c.getString(c.getColumnIndex("OrderNo")));
				model.setimageId(c.getInt(c.getColumnIndex("ImageId")));
				model.setimagePath(c.getString(c.getColumnIndex("ImagePath")));
				model.setimageBytes(c.getBlob(c.getColumnIndex("OrderImage")));
				model.setstatus(c.getInt(c.getColumnIndex("StatusID")));
				model.settime(c.getString(c.getColumnIndex("CreatedTimeStamp")));
				modelList.add(model);
			} while (c.moveToNext());
		}if(c!=null){
			c.close();}
		return modelList;
	}

	/**
	 * Same as getAllRecords, filtered to one order. The order number is trimmed, so a null OrderNo
	 * throws NullPointerException.
	 */
	public ArrayList<ImageModel> getOrderRecords(SQLiteDatabase db,String OrderNo) {
		ArrayList<ImageModel> modelList = new ArrayList<ImageModel>();
		String selectQuery = "SELECT * FROM " + Tables.ORDERIMAGES_TABLE_NAME + " WHERE " + "OrderNo = ?";
		Cursor c = db.rawQuery(selectQuery, new String[] { OrderNo.trim() });
		System.out.println("Cursor::::"+c);
		if (c.moveToFirst()) {
			do {
				ImageModel model = new ImageModel();
				model.setorderNumber(c.getString(c.getColumnIndex("OrderNo")));
				model.setimageId(c.getInt(c.getColumnIndex("ImageId")));
				model.setimagePath(c.getString(c.getColumnIndex("ImagePath")));
				model.setimageBytes(c.getBlob(c.getColumnIndex("OrderImage")));
				model.setstatus(c.getInt(c.getColumnIndex("StatusID")));
				model.settime(c.getString(c.getColumnIndex("CreatedTimeStamp")));
				modelList.add(model);
			} while (c.moveToNext());
		}if(c!=null){
			c.close();}
		return modelList;
	}

    /**
     * Records a scan using the order's current status, looked up from Orders, and replaces any
     * earlier row for this PackageID. UpdatedTime uses "MM/dd/yyyy HH:mm:ss" in the default time
     * zone, a different layout from the year-first timestamps elsewhere in this class. Scanned is
     * stored as "true" or "false".
     */
    public void InsertIntoPackageStatus(SQLiteDatabase db, String OrderNo, boolean Scanned, String PackageID, int PieceNo, int Exception, int Condition, String Weight, String Length, String Width, String Height, String Barcode, int PackageTypeID)
    {
        int Status = GetOrderStatus(db, OrderNo);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String strDate = sdf.format(c.getTime());
         
        
        db.execSQL("INSERT OR REPLACE  INTO " + Tables.PACKAGESTATUS_TABLE_NAME + " ('PackageID', 'OrderNo', 'OrderStatusID',  'PieceNo', 'Scanned', 'Exception', 'Condition', 'UpdatedTime', 'Barcode','PackageTypeID','Width','Height','Length','Weight') VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] { String.valueOf(PackageID), String.valueOf(OrderNo), String.valueOf(Status), String.valueOf(PieceNo), String.valueOf(Scanned), String.valueOf(Exception), String.valueOf(Condition), strDate, String.valueOf(Barcode), String.valueOf(PackageTypeID), String.valueOf(Width), String.valueOf(Height), String.valueOf(Length), String.valueOf(Weight) });
    
    }
    
    /**
     * The caller supplies the status to record. After writing the scan row, this overload sets
     * IsDeleted = 1 on the OrderPackages row with the same order, piece and type. That drops the
     * package from GetOrderPackages, GetPackageCounts and the list counts while its scan row stays
     * for upload. PieceNo and PackageTypeID are ints, so concatenating them adds only numbers.
     */
    public void InsertIntoPackageStatus(SQLiteDatabase db, String OrderNo, boolean Scanned, String PackageID, int PieceNo, int Exception, int Condition, String Weight, String Length, String Width, String Height, String Barcode, int PackageTypeID, int Status)
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String strDate = sdf.format(c.getTime());
        
        db.execSQL("INSERT OR REPLACE  INTO " + Tables.PACKAGESTATUS_TABLE_NAME + " ('PackageID', 'OrderNo', 'OrderStatusID',  'PieceNo', 'Scanned', 'Exception', 'Condition', 'UpdatedTime', 'Barcode','PackageTypeID','Width','Height','Length','Weight') VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] { String.valueOf(PackageID), String.valueOf(OrderNo), String.valueOf(Status), String.valueOf(PieceNo), String.valueOf(Scanned), String.valueOf(Exception), String.valueOf(Condition), strDate, String.valueOf(Barcode), String.valueOf(PackageTypeID), String.valueOf(Width), String.valueOf(Height), String.valueOf(Length), String.valueOf(Weight) });
        db.execSQL("UPDATE " + Tables.ORDERPACKAGES_TABLE_NAME + " SET IsDeleted = 1 WHERE OrderNo=? AND PieceNo =" + PieceNo + " AND PackageTypeID =" + PackageTypeID,
                new Object[] { String.valueOf(OrderNo) });
         
    }
    
    /**
     * Counts the order's live packages (IsDeleted = 0). With no packages the grouped result is
     * empty, the exception is caught and 0 is returned.
     */
    public int GetPackageCounts(SQLiteDatabase db, String OrderId)
    {
        Cursor cursor = db.query(Tables.ORDERPACKAGES_TABLE_NAME, new String[] {
                            "Count(1) Count", "OrderNo"}, "OrderNo = ? and IsDeleted = 0", new String[] { String.valueOf(OrderId) }, "OrderNo", null, null);
        
        cursor.moveToFirst();
        
        int count = 0;
        
        try{
        	count = cursor.getInt(cursor.getColumnIndex("Count"));
        }catch(Exception ex){}
    	    	
    	cursor.close();
    	
        return count;
    	
    }

    /**
     * Groups the order's live packages by type description, using '' for types not found in
     * PackageTypes. Example: two "Box" packages and one package of an unknown type give ("", "1
     * pcs") and then ("Box", "2 pcs"), because NULL descriptions sort first.
     */
    public Cursor GetPackageCountsExt(SQLiteDatabase db, String OrderNo) {
    	
        StringBuilder QUERY = new StringBuilder();
        QUERY.append("SELECT ifnull(p.Description,'') Description,Count(o.PackageID) || ' pcs' PackageCount");
		QUERY.append(" FROM "+Tables.ORDERPACKAGES_TABLE_NAME + " o LEFT OUTER JOIN "+Tables.PACKAGETYPES_TABLE_NAME + " p");
		QUERY.append(" ON o.PackageTypeID = p.PackageTypeID");
		QUERY.append(" WHERE o.OrderNo=? and o.IsDeleted = 0");
		QUERY.append(" GROUP By ifnull(p.Description,'')");
		QUERY.append(" ORDER BY p.Description");
		
		String SQLQuery = QUERY.toString();
		Cursor c = db.rawQuery(SQLQuery, new String[] { String.valueOf(OrderNo) });
        return c;
    }

    
    /**
     * Stores the final package count and mismatch reason as the order's status row, copying the
     * order's current status. Like any InsertIntoOrderStatus call, it replaces the status row the
     * order already had.
     */
    public void UpdateMismatchReasonForOrder(SQLiteDatabase db, String OrderNo, float[] loc, int FinalCount, int MismatchReasonID, String MismatchAddInfo)
    {
        InsertIntoOrderStatus(db, OrderNo, "", "", loc, 0, "", MismatchReasonID, MismatchAddInfo, FinalCount, 0,"");  
    }

    
    /**
     * Moves an order from status 1 to 2 and returns the number of rows changed, 0 or 1. The status
     * row is written even when nothing changed; it then records whatever status the order already
     * has, because InsertIntoOrderStatus copies OrderStatus from Orders.
     */
    public int AcceptPendingOrderSingle(SQLiteDatabase db, String OrderNo,float[] loc)
    {

            ContentValues values = new ContentValues();

        values.put("OrderStatus", "2");

        String OrderFilter = "OrderStatus=1 and OrderNo=?";

       int i= db.update(Tables.ORDERS_TABLE_NAME, values, OrderFilter, new String[] { String.valueOf(OrderNo) });
       
        InsertIntoOrderStatus(db, OrderNo, "", "", loc, 0, "", 0, "", 0, 0, "");     
         
    	return i;
    }

    
/**
 * Moves an order from 2 to 4, storing selectionId as ReasonID and otherReason as OtherReason. The
 * no-package columns are written as 0 and "".
 */
public int PickUpOrderSingle( SQLiteDatabase db, String OrderNo,float[] loc, int selectionId, String otherReason)
{
        ContentValues values = new ContentValues();

    values.put("OrderStatus", "4");

    String OrderFilter = "OrderStatus=2 and OrderNo=?";

   int i= db.update(Tables.ORDERS_TABLE_NAME, values, OrderFilter, new String[] { String.valueOf(OrderNo) });

   InsertIntoOrderStatus(db, OrderNo, "", "", loc, selectionId, otherReason, 0, "", 0, 0, "");

    return i;
            
    }
    
    /**
     * This overload keeps a no-package reason already on the order's status row, so it must read
     * that row before InsertIntoOrderStatus replaces it. The reason is written to ReasonID and
     * OtherReason, which SendorderStatusesToServer reads for its no-package list, and also to
     * NoPkgReasonId and NoPkgAddInfo.
     */
    public int PickUpOrderSingle(SQLiteDatabase db, String OrderNo,float[] loc)
    {
        ContentValues values = new ContentValues();

        values.put("OrderStatus", "4");

        String OrderFilter = "OrderStatus=2 and OrderNo=?";

       int i= db.update(Tables.ORDERS_TABLE_NAME, values, OrderFilter, new String[] { String.valueOf(OrderNo) });
       
        // Carry over any no-package reason already recorded for this order
        Cursor orderStatusCursor = GetOrderStatusNoPkgReasons(db, OrderNo);
        int noPkgReasonId = 0;
        String noPkgReasonAddlInfo="";

		if(orderStatusCursor.moveToFirst())
		{
			noPkgReasonId =orderStatusCursor.getInt(orderStatusCursor.getColumnIndex("NoPkgReasonId"));
			noPkgReasonAddlInfo=orderStatusCursor.getString(orderStatusCursor.getColumnIndex("NoPkgAddInfo"));
		}

        InsertIntoOrderStatus(db, OrderNo, "", "", loc, noPkgReasonId, noPkgReasonAddlInfo, 0, "", 0,noPkgReasonId, noPkgReasonAddlInfo);

		return i;
    }

	/**
	 * Moves an order from 2 to 4 with a no-package reason. The reason goes into ReasonID and
	 * OtherReason, which the upload's no-package list reads, and also into the NoPkg columns.
	 */
	public int PickUpOrderSingleWithNoPkgReason( SQLiteDatabase db, String OrderNo,float[] loc, int noPkgReasonId, String noPkgAddInfo)
	{


		ContentValues values = new ContentValues();

		values.put("OrderStatus", "4");

		String OrderFilter = "OrderStatus=2 and OrderNo=?";

		int i= db.update(Tables.ORDERS_TABLE_NAME, values, OrderFilter, new String[] { String.valueOf(OrderNo) });


       InsertIntoOrderStatus(db, OrderNo, "", "", loc, noPkgReasonId,noPkgAddInfo, 0, "", 0,noPkgReasonId, noPkgAddInfo);

		return i;
	}

/**
 * Overload with a separate pickup reason: selectionId goes to ReasonID, noPkgAddInfo fills both
 * OtherReason and NoPkgAddInfo, and noPkgReasonId fills NoPkgReasonId.
 */
public int PickUpOrderSingleWithNoPkgReason( SQLiteDatabase db, String OrderNo,float[] loc, int selectionId, int noPkgReasonId, String noPkgAddInfo)
{


	ContentValues values = new ContentValues();

	values.put("OrderStatus", "4");

	String OrderFilter = "OrderStatus=2 and OrderNo=?";

	int i= db.update(Tables.ORDERS_TABLE_NAME, values, OrderFilter, new String[] { String.valueOf(OrderNo) });


	InsertIntoOrderStatus(db, OrderNo, "", "", loc, selectionId,noPkgAddInfo, 0, "", 0,noPkgReasonId, noPkgAddInfo);

	return i;
}

    /**
     * Moves an order from 4 to 5 with a signature, POD and reason. Mismatch data recorded earlier
     * on the status row (final count, reason and note) is read first and copied into the new
     * delivery row; otherwise the replace would drop it.
     */
    public int DeliverOrderSingle( SQLiteDatabase db, String OrderNo,float[] loc, String Signature, String POD, int ReasonID, String OtherReason)
    {
        ContentValues values = new ContentValues();

        values.put("OrderStatus", "5");

        String OrderFilter = "OrderStatus=4 and OrderNo=?";

       int i= db.update(Tables.ORDERS_TABLE_NAME, values, OrderFilter, new String[] { String.valueOf(OrderNo) });

       int intPkgFinalCount = 0;
       int PkgCountMismatchReasonID = 0;
       String PkgCountMismatchAddInfo = "";
       
       // The status row is read only when its PackageFinalCount is above 0. Otherwise the count,
       // reason and note stay 0, 0 and "".
       Cursor cOrderReason = GetOrderPkgCountMismatchReason(db, OrderNo);
       
       if(cOrderReason.getCount()>0){
          cOrderReason.moveToFirst();
          intPkgFinalCount = cOrderReason.getInt(cOrderReason.getColumnIndex("PackageFinalCount"));
          PkgCountMismatchReasonID = cOrderReason.getInt(cOrderReason.getColumnIndex("PackageCountMismatchReasonID"));
          PkgCountMismatchAddInfo = cOrderReason.getString(cOrderReason.getColumnIndex("PackageCountMismatchAddInfo")).toString();
      }
       
      // Removes the old row that held the mismatch before the delivery row is written. The
      // mismatch values now travel in the new row.
      db.execSQL("DELETE FROM " + Tables.ORDERSTATUS_TABLE_NAME + " WHERE OrderNo=? AND PackageCountMismatchReasonID>0", new Object[] { String.valueOf(OrderNo) });     
        
       
        InsertIntoOrderStatus(db, OrderNo, Signature, POD, loc, ReasonID, OtherReason, PkgCountMismatchReasonID, PkgCountMismatchAddInfo, intPkgFinalCount, 0,"");        
        
        return i;
        
    }
    
    /**
     * OrderList is the comma-separated order list from resp[3] of SendorderStatusesToServer, and
     * every scan row of each listed order is deleted. Returns the total removed. An exception is
     * logged and stops the loop; deletes already done stay unless the caller rolls back a
     * transaction.
     */
    public int DeleteLocationBarcodeStatus( SQLiteDatabase db,String OrderList)
    {
        int count = 0;
        try
        {
            String[] Orders = OrderList.split(",");

            for(int x = 0; x < Orders.length; x++)
            {
            int count3 = db.delete(Tables.LOCATION_BARCODE_TABLE_NAME, "OrderNo=?", new String[] { String.valueOf(Orders[x]) });

            count += count3;
            }
             }
        catch (Exception ex)
        {
        	Log.e(LogTAG, "Status Delete Error: " + ex.getMessage());
        }
        return count;
    }

	/**
	 * Takes "OrderNo|StatusID" entries joined by commas, as in resp[2], for example "123|4,124|5".
	 * For each entry it deletes all of the order's package status rows. It deletes the status row
	 * only if its StatusID still matches and it has no mismatch reason or is status 5, so a status
	 * changed after the XML was built is kept. Returns the number of status rows deleted.
	 */
	public int DeleteOrderStatus2( SQLiteDatabase db,String OrderList)
	{
		int count = 0;
		int count2 = 0;
		try
		{
			String[] Orders = OrderList.split(",");

			for(int x = 0; x < Orders.length; x++)
			{
				// The '|' is escaped because split takes a regular expression. The two parts
				// become the two bound arguments below.
				String[] Ord = Orders[x].split("\\|");
				int count3 = db.delete(Tables.PACKAGESTATUS_TABLE_NAME, "OrderNo=?", new String[] { String.valueOf(Ord[0]) });
				count2 += count3;

				int count4 = db.delete(Tables.ORDERSTATUS_TABLE_NAME, "OrderNo=? AND StatusID=? AND (PackageCountMismatchReasonID=0 OR StatusID = 5)", Ord);
				count += count4;
			}
		}
		catch (Exception ex)
		{
			Log.e(LogTAG, "Status Delete Error: " + ex.getMessage());
		}
		return count;
	}

	/**
	 * Takes "OrderNo|PackageTypeID|PieceNo|StatusID" entries from resp[4]. The StatusID there is
	 * the stored OrderStatusID, not the remapped value sent in the XML, so it matches the row.
	 * Example: "123|1|2|2" removes piece 2 of type 1 for order 123, recorded under status 2.
	 */
	public int DeletePackagesOrderStatus( SQLiteDatabase db,String OrderList)
	{
		int count = 0;
		try
		{
			String[] Orders = OrderList.split(",");

			for(int x = 0; x < Orders.length; x++)
			{
				String[] Ord = Orders[x].split("\\|");
				count += db.delete(Tables.PACKAGESTATUS_TABLE_NAME, "OrderNo=? AND PackageTypeID=? AND PieceNo = ? AND OrderStatusID=?", Ord);
			}
		}
		catch (Exception ex)
		{
			Log.e(LogTAG, "Status Delete Error: " + ex.getMessage());
		}
		return count;
	}

	/**
	 * Takes plain order numbers joined by commas and finds those that have a status row. For each
	 * one it deletes all its package status rows, and its status row when that row has no mismatch
	 * reason or is status 5. Returns the number of status rows deleted.
	 */
	public int DeleteOrderStatus( SQLiteDatabase db,String OrderList)
	{
		int count = 0;
		int count2 = 0;
		try
		{
			String[] Orders = OrderList.split(",");
			String s = " WHERE OrderNo IN (" + makePlaceholders(Orders.length) + ")";
			String SQLQuery = "Select OrderNo "+"  FROM " + Tables.ORDERSTATUS_TABLE_NAME + s;
			Cursor c = db.rawQuery(SQLQuery, Orders);


			for( c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			{			
				String OrderID = c.getString(c.getColumnIndex("OrderNo"));
				int count3 = db.delete(Tables.PACKAGESTATUS_TABLE_NAME, "OrderNo=?", new String[] { String.valueOf(OrderID) });
				count2 += count3;

				int count4 = db.delete(Tables.ORDERSTATUS_TABLE_NAME, "OrderNo=? AND (PackageCountMismatchReasonID=0 OR StatusID = 5)", new String[] { String.valueOf(OrderID) });
				count += count4;
			}
			c.close();
		}

		catch (Exception ex)
		{
			Log.e(LogTAG, "Status Delete Error: " + ex.getMessage());
		}
		return count;
	}
    
    /**
     * Writes or replaces the order's single status row. StatusID and WaybillNumber are copied from
     * Orders, so callers must update Orders.OrderStatus before calling, and nothing is written if
     * the order is not in Orders. loc must hold at least latitude and longitude. Every value is
     * bound as text, so BuildOrderStatusXML finds no NULLs in rows written here.
     */
    public void InsertIntoOrderStatus(SQLiteDatabase db, String OrderNo, String Signature, String POD, float[] loc, int ReasonID, String OtherReason, int PkgCountMismatchReasonID, String PkgCountMismatchAddInfo, int PackageFinalCount, int NoPkgReasonId, String NoPkgAddInfo)
    {
		Log.d("D21", "DBHelper-> InsertIntoOrderStatus-> "+OtherReason+"# "+ NoPkgAddInfo);
        Cursor c = GetOrderDetails(db, OrderNo);
        if( c != null && c.moveToFirst())
        {
	        c.moveToFirst();
	        float Latitude = loc[0];
	        float Longitude = loc[1];
	
	        Time today = new Time(Time.getCurrentTimezone());
	        today.setToNow();
	        // Local time zone, in year-month-day hour:minute:second form.
	        String strDate = today.format("%Y-%m-%d %H:%M:%S");
	
	        db.execSQL("INSERT OR REPLACE INTO " + Tables.ORDERSTATUS_TABLE_NAME + " ('OrderNo', 'StatusID',  'WaybillNumber', 'POD', 'Signature', 'ReasonID' , 'OtherReason' , 'PackageCountMismatchReasonID' , 'PackageCountMismatchAddInfo' , 'PackageFinalCount' , 'Scanned','StatusDate','HasPackageStatuses','Latitude','Longitude', 'NoPkgReasonId', 'NoPkgAddInfo') VALUES (?,?,?,?,?,?,?,?,?,?,'false',?,'false',?,?,?,?)",
	                new Object[] { String.valueOf(c.getString(c.getColumnIndex("OrderNo"))), String.valueOf(c.getString(c.getColumnIndex("OrderStatus"))), String.valueOf(c.getString(c.getColumnIndex("WaybillNumber"))), String.valueOf(POD), String.valueOf(Signature), String.valueOf(ReasonID), String.valueOf(OtherReason), String.valueOf(PkgCountMismatchReasonID), String.valueOf(PkgCountMismatchAddInfo), String.valueOf(PackageFinalCount), strDate, String.valueOf(Latitude), String.valueOf(Longitude), String.valueOf(NoPkgReasonId), String.valueOf(NoPkgAddInfo) });
	        c.close();
        }
    }
    /**
     * Counts all status rows still present, whatever their status.
     */
    public int UnsentOrderStatusCount(SQLiteDatabase db)
    {
        Cursor cursor = db.query(Tables.ORDERSTATUS_TABLE_NAME, new String[] {
                            "Count(1) Count"}, null, null, null, null, null);
    	
        cursor.moveToFirst();
        
        int count = 0;
        
        try{
        	count = cursor.getInt(cursor.getColumnIndex("Count"));
        }catch(Exception ex){}
    	
    	
        cursor.close();
        
        return count;
    }
    
    /**
     * Moves an order from 1 to 8 and writes the status row, following the same pattern as
     * AcceptPendingOrderSingle.
     */
    public int RejectPendingOrderSingle(SQLiteDatabase db, String OrderNo,float[] loc)
    {
        ContentValues values = new ContentValues();

        values.put("OrderStatus", "8");

        String OrderFilter = "OrderStatus=1 and OrderNo=?";

       int i= db.update(Tables.ORDERS_TABLE_NAME, values, OrderFilter, new String[] { String.valueOf(OrderNo) });
       
        InsertIntoOrderStatus(db, OrderNo, "", "", loc, 0, "", 0, "", 0, 0, "");    
             
    	return i;
    }

    
    /**
     * Removes the order and its packages. Its OrderStatus, PackageStatus and image rows are left
     * as they are.
     */
    public void DeleteTransferedOrder(SQLiteDatabase db, String OrderNo)
    {
        db.delete(Tables.ORDERS_TABLE_NAME, "OrderNo=?", new String[] { String.valueOf(OrderNo) });
        db.delete(Tables.ORDERPACKAGES_TABLE_NAME, "OrderNo=?", new String[] { String.valueOf(OrderNo) });
            
    }

    /**
     * Builds one <trns> document of the pending rows: location barcode scans, package scans, order
     * statuses, GPS snapshots and no-package reasons. It only reads. The returned lists name the
     * rows it included, in the forms taken by DeleteSnapshot, DeleteOrderStatus2,
     * DeleteLocationBarcodeStatus and DeletePackagesOrderStatus.
     */
    public String[] SendorderStatusesToServer(SQLiteDatabase db)
    {
    	
    	StringBuilder XML = new StringBuilder();
    	StringBuilder OrderList = new StringBuilder();
    	StringBuilder PackageList = new StringBuilder();
    	String OrderID = "";
    	String StatusID = "";
    	XML.append("<trns>");
    	
           StringBuilder LBCOrderList = new StringBuilder();
        XML.append("<OrderLocationBarcode>");
        Cursor cOrders = db.query(Tables.LOCATION_BARCODE_TABLE_NAME, new String[] {
                "OrderNo", "LocationBarcode", "LBCScannedTime"},
	                                                    null, null, null, null, "OrderNo");
        for (cOrders.moveToFirst(); !cOrders.isAfterLast(); cOrders.moveToNext())
        {
            OrderID = cOrders.getString(cOrders.getColumnIndex("OrderNo"));

            String LocationBarcode = "";
            String LBCScannedTime = "";
            // When the barcode is empty, the time is sent empty as well, for example "<lbc
            // val='123||' />".
            if (!TextUtils.isEmpty(cOrders.getString(cOrders.getColumnIndex("LocationBarcode"))))
            {
                LocationBarcode = cOrders.getString(cOrders.getColumnIndex("LocationBarcode"));
                LBCScannedTime = cOrders.getString(cOrders.getColumnIndex("LBCScannedTime"));

            }

            // Each scan becomes <lbc val='OrderNo|barcode|time' />, and only the barcode is
            // escaped. An order with several scans appears once per scan here and the same number
            // of times in LBCOrderList.
            XML.append("<lbc val='");
            XML.append(OrderID + "|");
            XML.append(escapeXml(LocationBarcode) + "|");
            XML.append(LBCScannedTime);
            XML.append("' />");

            if (LBCOrderList.length() > 0) LBCOrderList.append(",");
            LBCOrderList.append(OrderID);
        }
        cOrders.close();
        XML.append("</OrderLocationBarcode>");

        // Package scans go out in two passes inside <psl>. First come rows with OrderStatusID
        // above 0, ordered by order, type and piece; then rows with 0, ordered by order and
        // descending piece. Both passes use <ms
        // v='piece|scanned|exception|condition|barcode|type|width|height|length|weight|order|status|time'
        // />.
        XML.append("<psl>");
        String PackageOrderNo;
        String PackageTypeID;
        String PackagePieceNo;
        Cursor cpackages = db.query(Tables.PACKAGESTATUS_TABLE_NAME, new String[] {
                "OrderNo", "OrderStatusID", "PieceNo", "Scanned", "Exception", "Condition", "Barcode", "PackageTypeID", "Width", "Height", "Length", "Weight", "UpdatedTime" }, "OrderStatusID > 0 ",
	                                                    null, null, null, "OrderNo ASC, PackageTypeID ASC, PieceNo ASC");
        cpackages.moveToFirst();
        while(!cpackages.isAfterLast())
        {
            	
            XML.append("<ms v='");
            XML.append(cpackages.getString(cpackages.getColumnIndex("PieceNo")) + "|");
            
            String scanned = cpackages.getString(cpackages.getColumnIndex("Scanned"));
            int scan = 0;
            int intStatusID = cpackages.getInt(cpackages.getColumnIndex("OrderStatusID"));
            int intPackageStatusID = intStatusID;
            // The status sent is shifted: a stored 2 goes out as 4 and a stored 4 as 5, and other
            // values are unchanged. Example: a row stored under status 2 shows status 4 in the XML
            // but ends in "|2" in PackageList, because DeletePackagesOrderStatus must match the
            // stored value.
            if (intStatusID == 2) intStatusID = 4;
            else if (intStatusID == 4) intStatusID = 5;
            
            // Rows written by InsertIntoPackageStatus hold "true" or "false", so this maps them to
            // 1 or 0.
            if(scanned.equalsIgnoreCase("true"))
            	scan = 1;
            
            XML.append(String.valueOf(scan) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("Exception"))) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("Condition"))) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("Barcode"))) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("PackageTypeID"))) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("Width"))) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("Height"))) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("Length"))) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("Weight"))) + "|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("OrderNo"))) + "|");
            XML.append(intStatusID +"|");
            XML.append(escapeXml(cpackages.getString(cpackages.getColumnIndex("UpdatedTime"))));
            
            XML.append("' />");
            
            PackageOrderNo = cpackages.getString(cpackages.getColumnIndex("OrderNo"));
            PackageTypeID = cpackages.getString(cpackages.getColumnIndex("PackageTypeID"));
            PackagePieceNo = cpackages.getString(cpackages.getColumnIndex("PieceNo"));
            
            if (PackageList.length() > 0) PackageList.append(",");

            PackageList.append(PackageOrderNo);
            PackageList.append("|");
            PackageList.append(PackageTypeID);
            PackageList.append("|");
            PackageList.append(PackagePieceNo);
            PackageList.append("|");
            PackageList.append(intPackageStatusID);
                        
            cpackages.moveToNext();
        }
        
        cpackages.close();
        
        // Second pass, for rows stored with status 0. It uses the same field layout and appends to
        // the same PackageList.
        Cursor cdelpackages = db.query(Tables.PACKAGESTATUS_TABLE_NAME, new String[] {
                "OrderNo", "OrderStatusID", "PieceNo", "Scanned", "Exception", "Condition", "Barcode", "PackageTypeID", "Width", "Height", "Length", "Weight", "UpdatedTime" }, "OrderStatusID = 0 ",
	                                                    null, null, null, "OrderNo ASC, PieceNo DESC");
        cdelpackages.moveToFirst();
        while(!cdelpackages.isAfterLast())
        {
            	
            XML.append("<ms v='");
            XML.append(cdelpackages.getString(cdelpackages.getColumnIndex("PieceNo")) + "|");
            
            String scanned = cdelpackages.getString(cdelpackages.getColumnIndex("Scanned"));
            int scan = 0;
            int intStatusID = cdelpackages.getInt(cdelpackages.getColumnIndex("OrderStatusID"));
            int intPackageStatusID = intStatusID;
            if (intStatusID == 2) intStatusID = 4;
            else if (intStatusID == 4) intStatusID = 5;
            
            if(scanned.equalsIgnoreCase("true"))
            	scan = 1;
            
            XML.append(String.valueOf(scan) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("Exception"))) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("Condition"))) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("Barcode"))) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("PackageTypeID"))) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("Width"))) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("Height"))) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("Length"))) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("Weight"))) + "|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("OrderNo"))) + "|");
            XML.append(intStatusID +"|");
            XML.append(escapeXml(cdelpackages.getString(cdelpackages.getColumnIndex("UpdatedTime"))));
            
            XML.append("' />");
            
            PackageOrderNo = cdelpackages.getString(cdelpackages.getColumnIndex("OrderNo"));
            PackageTypeID = cdelpackages.getString(cdelpackages.getColumnIndex("PackageTypeID"));
            PackagePieceNo = cdelpackages.getString(cdelpackages.getColumnIndex("PieceNo"));
            
            if (PackageList.length() > 0) PackageList.append(",");

            PackageList.append(PackageOrderNo);
            PackageList.append("|");
            PackageList.append(PackageTypeID);
            PackageList.append("|");
            PackageList.append(PackagePieceNo);
            PackageList.append("|");
            PackageList.append(intPackageStatusID);
                        
            cdelpackages.moveToNext();
        }
        
        cdelpackages.close();

        XML.append("</psl>");

        Cursor c = db.query(Tables.ORDERSTATUS_TABLE_NAME, new String[] {
                "OrderNo", "StatusID" },
	                                                    null, null, null, null, "OrderNo");
        // Each status row adds its <os> element through BuildOrderStatusXML and adds an
        // "OrderNo|StatusID" entry to OrderList for DeleteOrderStatus2.
        XML.append("<orderStatusList>");
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
        {
            OrderID = c.getString(c.getColumnIndex("OrderNo"));
            StatusID = c.getString(c.getColumnIndex("StatusID"));

            String xml = BuildOrderStatusXML(db, OrderID, StatusID);
            
            XML.append(xml);
             
            if (OrderList.length() > 0) OrderList.append(",");

            OrderList.append(OrderID);
            OrderList.append("|");
            OrderList.append(StatusID);
        }
        XML.append("</orderStatusList>");
        c.close();
    	
        // Every snapshot is sent, in id order, as <s
        // v='time|lat|long|speed|direction|satellites|distance|HDOP'></s>, and its id is added to
        // transmittedsnaps.
        Cursor s = db.query(Tables.SNAPSHOTS_TABLE_NAME, new String[] {
        		"id", "latitude", "longitude", "speed", "direction", "timestamp", "satellites", "distance", "HDOP" },
        		null, null, null, null, "id");
    	
        StringBuilder snaps = new StringBuilder();
        StringBuilder transmittedsnaps = new StringBuilder();
        snaps.append("<ss>");
        
        for(s.moveToFirst(); !s.isAfterLast(); s.moveToNext())
        {
    		String ID = s.getString(s.getColumnIndex("id"));
    		
    		snaps.append("<s v='");
    		snaps.append(s.getString(s.getColumnIndex("timestamp")) + "|");
    		snaps.append(s.getString(s.getColumnIndex("latitude")) + "|");
        	snaps.append(s.getString(s.getColumnIndex("longitude")) + "|");
        	snaps.append(s.getString(s.getColumnIndex("speed")) + "|");
        	snaps.append(s.getString(s.getColumnIndex("direction")) + "|");
        	snaps.append(s.getString(s.getColumnIndex("satellites")) + "|");
        	snaps.append(s.getString(s.getColumnIndex("distance")) + "|");
            snaps.append(s.getString(s.getColumnIndex("HDOP")));
        	snaps.append("'>");
        	snaps.append("</s>");
        	
        	if (transmittedsnaps.length() > 0) transmittedsnaps.append(",");
            transmittedsnaps.append(ID);
             
    	}
    	s.close();
    	snaps.append("</ss>");
    	
        XML.append(snaps.toString());

        // StatusID is set only by the order status loop, so the no-package list is added only when
        // the OrderStatus table had at least one row. The loop reads ReasonID and OtherReason, not
        // the NoPkg columns, and emits only rows whose ReasonID is not 0.
        if (!TextUtils.isEmpty(OrderID) && !TextUtils.isEmpty(StatusID)){
            Cursor orderStatusCursor = db.rawQuery("select * from "+Tables.ORDERSTATUS_TABLE_NAME, null);

            XML.append("<noPackageReasonList>");
            for (orderStatusCursor.moveToFirst(); !orderStatusCursor.isAfterLast(); orderStatusCursor.moveToNext())
            {
                OrderID = orderStatusCursor.getString(orderStatusCursor.getColumnIndex("OrderNo"));
                int noPkgReasonId = orderStatusCursor.getInt(orderStatusCursor.getColumnIndex("ReasonID"));
                String noPkgAddInfo = orderStatusCursor.getString(orderStatusCursor.getColumnIndex("OtherReason"));

                if(noPkgReasonId != 0 )
                {
                    XML.append("<npr val='");
                    XML.append(OrderID + "|");
                    XML.append(noPkgReasonId + "|");
                    XML.append(escapeXml(noPkgAddInfo));
                    XML.append("'/>");
                }
            }
            orderStatusCursor.close();
            XML.append("</noPackageReasonList>");
        }
        
    	XML.append("</trns>");

    	System.out.println("XMLValue: " + XML.toString());
        
        // resp[0] is the XML, resp[1] the snapshot ids, resp[2] the "OrderNo|StatusID" pairs,
        // resp[3] the location barcode order numbers and resp[4] the package keys. Each list is
        // comma-separated and empty when nothing was pending.
        String[] resp = new String[5];
        resp[0] = XML.toString();
        resp[1] = transmittedsnaps.toString();
        resp[2] = OrderList.toString();
        resp[3] = LBCOrderList.toString();
        resp[4] = PackageList.toString();
        
        return resp;
    }

    /**
     * Deletes one snapshot by id; errors are logged, not thrown.
     */
    public void DeleteSnapshot(SQLiteDatabase db, String SnapShotID)
    {
    	try
    	{
    		 db.delete(Tables.SNAPSHOTS_TABLE_NAME, "id=?", new String[] { String.valueOf(SnapShotID) });
    	}
    	catch (Exception ex)
    	{
    		Log.e(LogTAG, "SS Delete Error: " + ex.getMessage());
    	}
    }

	/**
	 * Builds <images> with one <img val='OrderNo|StatusID|CreatedTimeStamp|base64'></img> per
	 * stored image. Base64.DEFAULT inserts line breaks, so every newline is stripped from the
	 * finished text before it becomes bytes in the platform charset. Exceptions are caught and
	 * null is returned.
	 */
	public byte[] GetImgXML(SQLiteDatabase db) {
		byte[] xml = null;
		try {

			StringBuilder XML = new StringBuilder();
			Cursor s1 = db.query(Tables.ORDERIMAGES_TABLE_NAME, new String[]{
							"OrderNo", "StatusID", "CreatedTimeStamp", "OrderImage"},
					null, null, null, null, null);

			StringBuilder imgs = new StringBuilder();

			StringBuilder transmittedimgs = new StringBuilder();

			imgs.append("<images>");

			for (s1.moveToFirst(); !s1.isAfterLast(); s1.moveToNext()) {

				byte[] orderImgBytes = s1.getBlob(s1.getColumnIndex("OrderImage"));

				String strCapturedOrderImg = Base64.encodeToString(orderImgBytes, Base64.DEFAULT);
				strCapturedOrderImg = strCapturedOrderImg.trim();

				imgs.append("<img val='");
				imgs.append(s1.getString(s1.getColumnIndex("OrderNo")) + "|");
				imgs.append(s1.getString(s1.getColumnIndex("StatusID")) + "|");
				imgs.append(s1.getString(s1.getColumnIndex("CreatedTimeStamp")) + "|");
				imgs.append(strCapturedOrderImg);
				imgs.append("'>");
				imgs.append("</img>");

				if (transmittedimgs.length() > 0) transmittedimgs.append(",");

			}

			s1.close();
			imgs.append("</images>");

			XML.append(imgs.toString());

			String xml1 = XML.toString().replaceAll("\n", "");
			xml = xml1.getBytes();

		} catch (Exception e) {
			Log.e(LogTAG, e.getMessage());
		}
		return xml;
	}

	/**
	 * Same <images> layout, but the last field is ImagePath instead of the image data.
	 */
	public String GetImgXMLAsString(SQLiteDatabase db) {
		String xml = null;
		try {

			StringBuilder XML = new StringBuilder();
			Cursor s1 = db.query(Tables.ORDERIMAGES_TABLE_NAME, new String[]{
							"OrderNo", "StatusID", "CreatedTimeStamp", "OrderImage", "ImagePath"},
					null, null, null, null, null);

			StringBuilder imgs = new StringBuilder();

			StringBuilder transmittedimgs = new StringBuilder();

			imgs.append("<images>");

			for (s1.moveToFirst(); !s1.isAfterLast(); s1.moveToNext()) {

				byte[] orderImgBytes = s1.getBlob(s1.getColumnIndex("OrderImage"));

				String strCapturedOrderImg = Base64.encodeToString(orderImgBytes, Base64.DEFAULT);

				imgs.append("<img val='");
				imgs.append(s1.getString(s1.getColumnIndex("OrderNo")) + "|");
				imgs.append(s1.getString(s1.getColumnIndex("StatusID")) + "|");
				imgs.append(s1.getString(s1.getColumnIndex("CreatedTimeStamp")) + "|");
				imgs.append(s1.getString(s1.getColumnIndex("ImagePath")));
				imgs.append("'>");
				imgs.append("</img>");

				if (transmittedimgs.length() > 0) transmittedimgs.append(",");

			}

			s1.close();
			imgs.append("</images>");

			XML.append(imgs.toString());
			xml = XML.toString();

		} catch (Exception e) {
			Log.e(LogTAG, e.getMessage());
		}
		return xml;
	}

	/**
	 * Per-order form of GetImgXMLAsString, filtered by OrderNo, with the path as the last field.
	 */
	public String GetImgXMLAsString(SQLiteDatabase db, String OrderNo) {
		String xml = null;
		try {

			StringBuilder XML = new StringBuilder();
			String selectQuery = "SELECT * FROM " + Tables.ORDERIMAGES_TABLE_NAME + " WHERE OrderNo = ?";
			Cursor s1 = db.rawQuery(selectQuery, new String[] { String.valueOf(OrderNo) });

			StringBuilder imgs = new StringBuilder();

			StringBuilder transmittedimgs = new StringBuilder();

			imgs.append("<images>");

			for (s1.moveToFirst(); !s1.isAfterLast(); s1.moveToNext()) {

				byte[] orderImgBytes = s1.getBlob(s1.getColumnIndex("OrderImage"));

				String strCapturedOrderImg = Base64.encodeToString(orderImgBytes, Base64.DEFAULT);

				imgs.append("<img val='");
				imgs.append(s1.getString(s1.getColumnIndex("OrderNo")) + "|");
				imgs.append(s1.getString(s1.getColumnIndex("StatusID")) + "|");
				imgs.append(s1.getString(s1.getColumnIndex("CreatedTimeStamp")) + "|");
				imgs.append(s1.getString(s1.getColumnIndex("ImagePath")));

				imgs.append("'>");
				imgs.append("</img>");

				if (transmittedimgs.length() > 0) transmittedimgs.append(",");


			}

			s1.close();

			imgs.append("</images>");

			XML.append(imgs.toString());
			xml = XML.toString();

		} catch (Exception e) {
			Log.e(LogTAG, e.getMessage());
		}
		return xml;
	}
	
	/**
	 * Decodes Base64 text back into a Bitmap. Returns null when the text is not valid Base64,
	 * because that exception is caught, or when BitmapFactory cannot decode the bytes.
	 */
	public Bitmap StringToBitMap(String encodedString) {
		Bitmap bitmap=null;
		try {
			byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
			
		} catch (Exception e) {
			e.getMessage();
			
		}
		return bitmap;
		
	}

    /**
     * Deletes the listed snapshot ids in one statement. An empty array makes makePlaceholders
     * throw; that is caught and logged like any SQL error.
     */
    public void DeleteSnapshotList(SQLiteDatabase db, String[] Snapshots)
    {
    	
    	try
    	{
	    	String s = " WHERE id IN ("+makePlaceholders(Snapshots.length)+")";
	    	String SQLQuery = "DELETE  FROM " + Tables.SNAPSHOTS_TABLE_NAME + s;
	    	db.execSQL(SQLQuery, Snapshots);
    	}catch (Exception ex){
    		Log.e(LogTAG, "SS Delete Error: " + ex.getMessage());
    	}
    }

    /**
     * Stores a position with a UTC timestamp, unlike the local-time timestamps elsewhere in this
     * class. loc[0] is latitude and loc[1] longitude. The numbers go into the SQL as quoted
     * literals from Java's toString, which uses '.' as the decimal point. Any failure is logged
     * and the reading is not stored.
     */
    public void InsertIntoSnapshots(SQLiteDatabase db, float[] loc, int speed, int direction, int satellites, float distance, float HDOP)
    {
        try
        {
            float Latitude = loc[0];
            float Longitude = loc[1];
        
            Time today = new Time("UTC");
    	    today.setToNow();
	    
       
	        Log.i(LogTAG, "Snapshot Inserted - Lat:" + String.valueOf(Latitude) + ",Long:" + String.valueOf(Longitude) + ",Satellites:" + String.valueOf(satellites) + ",Distance:" + String.valueOf(distance) + ",Speed:" + String.valueOf(speed) + ",HDOP:" + String.valueOf(HDOP));
	        String strDate = today.format("%Y-%m-%d %H:%M:%S");
	        db.execSQL("INSERT INTO " + Tables.SNAPSHOTS_TABLE_NAME + " ('latitude', 'longitude',  'speed', 'direction', 'timestamp', 'satellites','distance','HDOP') VALUES ('" + Latitude + "','" + Longitude + "','" + speed + "','" + direction + "','" + strDate + "','" + satellites + "','" + distance + "','" + HDOP + "')");
       
        }
    	catch (Exception ex)
    	{
    		Log.e(LogTAG, "SS Insert Error: " + ex.getMessage());
    	}
     }

    /**
     * Returns {latitude, longitude} of the newest snapshot by id, or {0, 0} when the table is
     * empty.
     */
    public float[] getPreviousGPS(SQLiteDatabase db)
    {
        
            StringBuilder query = new StringBuilder();
            query.append("SELECT id,latitude,longitude from " + Tables.SNAPSHOTS_TABLE_NAME);
             
             query.append(" order by id DESC limit 1");
             float LastLong = 0;
        	 float LastLat = 0;
        	 int LastID = 0;
             Cursor c = db.rawQuery(query.toString(), null);
             if (c != null)
            {
               if (c.moveToFirst())
               {
            	    LastLat = c.getFloat(c.getColumnIndex("latitude"));
            	    LastLong = c.getFloat(c.getColumnIndex("longitude"));
            	    LastID = c.getInt(c.getColumnIndex("id"));
               }
            }
            c.close();
            float[] location = { LastLat, LastLong};
            return location;
    }

    /**
     * Emits one <os v='...' /> per status row matching both order and status, which is at most one
     * because OrderNo is the key. Field order:
     * order|status|date|waybill|POD|signature|scanned|lat|long|reason|other reason|mismatch
     * reason|mismatch note|final count, with a trailing '|'. An empty OtherReason is sent as the
     * literal null. escapeXml throws on NULL column values.
     */
    public String BuildOrderStatusXML(SQLiteDatabase db, String OrderNo, String StatusID)
    {

        StringBuilder XML = new StringBuilder();

        Cursor c = db.query(Tables.ORDERSTATUS_TABLE_NAME, new String[] {
            "OrderNo", "StatusID", "WaybillNumber", "POD", "Signature", "Scanned", "StatusDate", "HasPackageStatuses", "Latitude", "Longitude", "ReasonID", "OtherReason", "PackageCountMismatchReasonID", "PackageCountMismatchAddInfo", "PackageFinalCount" }, 
                                                "OrderNo = ? AND StatusID = ?", new String[] { String.valueOf(OrderNo), String.valueOf(StatusID) }, null, null, "StatusID");

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
        {

         	XML.append("<os v='");
            XML.append(c.getString(c.getColumnIndex("OrderNo")) + "|");
            XML.append(c.getString(c.getColumnIndex("StatusID")) + "|");
            XML.append(c.getString(c.getColumnIndex("StatusDate")) + "|");
            escapeXml(c.getString(c.getColumnIndex("ReasonID")));
            
            String OtherReason = escapeXml(c.getString(c.getColumnIndex("OtherReason")));
            
            XML.append(escapeXml(c.getString(c.getColumnIndex("WaybillNumber"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("POD"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Signature"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Scanned"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Latitude"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Longitude"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("ReasonID"))) + "|");
            if (!TextUtils.isEmpty(OtherReason)) XML.append(escapeXml(c.getString(c.getColumnIndex("OtherReason"))) + "|");
            else XML.append("null|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("PackageCountMismatchReasonID"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("PackageCountMismatchAddInfo"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("PackageFinalCount"))) + "|");
            XML.append("' />");
    	
    	}
        c.close();

        return XML.toString();
    }

    /**
     * Builds <ps v='...' /> elements for one order's package scans in piece order:
     * piece|scanned|exception|condition|barcode|type|width|height|length|weight|. Scanned is sent
     * as 1 only for "true".
     */
    public String BuildPackageStatusXML(SQLiteDatabase db, String OrderNo)
    {

    	StringBuilder XML = new StringBuilder();
    	
        Cursor c = db.query(Tables.PACKAGESTATUS_TABLE_NAME, new String[] {
            "OrderNo", "OrderStatusID", "PieceNo", "Scanned", "Exception", "Condition", "Barcode", "PackageTypeID", "Width", "Height", "Length", "Weight" }, 
                                                "OrderNo = ?", new String[] { String.valueOf(OrderNo) }, null, null, "PieceNo");
    	
    	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
        {
    		
    		XML.append("<ps v='");
    		XML.append(c.getString(c.getColumnIndex("PieceNo")) + "|");
            
            String scanned = c.getString(c.getColumnIndex("Scanned"));
            int scan = 0;
            
            if(scanned.equalsIgnoreCase("true"))
            	scan = 1;
           		
            XML.append(String.valueOf(scan)  + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Exception"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Condition"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Barcode"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("PackageTypeID"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Width"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Height"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Length"))) + "|");
            XML.append(escapeXml(c.getString(c.getColumnIndex("Weight"))) + "|");
            XML.append("' />");
        }
    	
        c.close();

        return XML.toString();
    }

    public String BuildSnapshotXML(SQLiteDatabase db)
    {
    	StringBuilder XML = new StringBuilder();
    	
    	
    	
    	return XML.toString();
    }
    

    /**
     * Deletes orders, and their packages, whose order numbers are not in the received list; this
     * includes manual packages of those orders. An empty list throws from makePlaceholders, which
     * is why an empty order list is handled by the table-clearing branch of
     * InsertOrdersFromServer.
     */
    public void RemoveOrders(SQLiteDatabase db, ArrayList<String> orders)
    {
    	String[] OrderList = orders.toArray(new String[orders.size()]);
    	String s = " WHERE OrderNo NOT IN ("+makePlaceholders(OrderList.length)+")";
    	String SQLQuery = "DELETE  FROM " + Tables.ORDERS_TABLE_NAME + s;
    	db.execSQL(SQLQuery, OrderList);
    	String s1 = " WHERE OrderNo NOT IN ("+makePlaceholders(OrderList.length)+")";
    	SQLQuery = "DELETE  FROM " + Tables.ORDERPACKAGES_TABLE_NAME + s1;
    	db.execSQL(SQLQuery, OrderList);
    } 
  
    /**
     * Deletes packages absent from the received list unless they were added on the device. Server
     * rows store ManualPackage as the text 'false' and the column default is '0', so both forms
     * are tested.
     */
    public void RemovePackagesOnSyncRemovedFromOrder(SQLiteDatabase db, ArrayList<String> packages)
    {
    	String[] PackageList = packages.toArray(new String[packages.size()]);
		String s = " WHERE (ManualPackage=0 OR ManualPackage='false') AND PackageID NOT IN ("+makePlaceholders(PackageList.length)+")";
    	String SQLQuery = "DELETE  FROM " + Tables.ORDERPACKAGES_TABLE_NAME + s;
    	db.execSQL(SQLQuery, PackageList);
    }
    
    /**
     * Parses the server's order XML with a pull parser. Each <o v='...'/> is an order, and each
     * following <p v='...'/> is a package of the most recent order; both hold '|'-separated
     * fields. Rows are replaced by key as they are read, and with FullSync, orders and packages
     * absent from the message are removed afterwards. Returns the received order numbers joined by
     * commas. An exception, such as an order with fewer than 38 fields, is logged and stops
     * parsing, keeping rows already written and skipping the cleanup.
     */
    public String InsertOrdersFromServer(SQLiteDatabase db, String OrdersXML, boolean FullSync)
    {
    	ArrayList<String> orders = new ArrayList<String>();
    	ArrayList<String> packages = new ArrayList<String>();
    	StringBuilder ReturnCSV = new StringBuilder();
    	try
    	{
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	
	    	XmlPullParser xpp = factory.newPullParser();
	    	xpp.setInput( new StringReader ( OrdersXML ));
	    	
	    	int eventType = xpp.getEventType();
	    	int ordercount = 0;
	    	String OrderNo = "";
	 	   
	 	   	Log.i(LogTAG, "Start Insert");
	    	while (eventType != XmlPullParser.END_DOCUMENT) {
	    		
	  	       switch(eventType){
		  	        case XmlPullParser.START_TAG:
	  	        	if (xpp.getName().equalsIgnoreCase("o")){
	  	        		ordercount++;
	  	        		
	  	        		String values = xpp.getAttributeValue("", "v");
	  	        		// Every '?' character is removed from the attribute before it is split.
	  	        		values = values.replace("?", "");
	  	        		
	  	        		String[] Split = values.split("\\|");
						String ReqOnZeroPkg="false";
						String StartTime="N/A";
						String EndTime="N/A";
						// The field count decides the optional tail: 39 fields add ReqOnZeroPkg at
						// index 38, and 42 fields also add StartTime and EndTime at 39 and 40. Any
						// other count keeps "false", "N/A" and "N/A".
						if(Split.length==39) {
							ReqOnZeroPkg = Split[38];
						}
						else if(Split.length==42){
							ReqOnZeroPkg = Split[38];
							StartTime = Split[39];
							EndTime = Split[40];
						}
	  	        		
	  	        		OrderNo = Split[0];
	  	        		
	  	        		// Comma-separated list of the order numbers received
	  	        		if (ReturnCSV.length() > 0) ReturnCSV.append(",");
	  	        		ReturnCSV.append(OrderNo);
	  	        		
	  	        		orders.add(Split[0]);
	  	        		
	  	        		Integer status = 0;
	  	        		
	  	        		try{
  	        		status = GetLastOrderStatus(db, OrderNo);
  	        		   }catch (Exception ex){Log.i(LogTAG, "GetLastOrderStatus Exception: " + ex.getMessage());}
  	        		
  	        		// A positive status from the device's own status row replaces the server's
  	        		// status in field 2, so a change still waiting in OrderStatus is not
  	        		// overwritten by the server value.
  	        		if(status != null && status > 0 ) Split[2] = status.toString();
  	        		
	  	        		// The field mapping is not in column order: 0 OrderNo, 1 Service, 2
	  	        		// status, 3 NotificationStatus, 4 to 18 the pickup, delivery, time,
	  	        		// instruction, waybill and COD columns in the order listed, 19 Reference,
	  	        		// 20 and 21 AccountNumber and AccountName, 22 CustomScan and 23 SortOrder.
	  	        		// Indexes 24 to 37 follow the listed columns, except that PickedupTime is
	  	        		// 29 and comes after the address codes at 27 and 28.
	  	        		db.execSQL("INSERT OR REPLACE INTO " + Tables.ORDERS_TABLE_NAME + " ('OrderNo', 'OrderStatus', 'SortOrder',  'PickupCompanyName', 'PickupContact', 'PickupStreet', 'PickupCity','PickupClose','DeliveryCompanyName','DeliveryContact','DeliveryStreet','DeliveryCity','DeliveryClose','PickupTime','DeliveryTime', 'Instructions','WaybillNumber','CODAmount','Service','NotificationStatus','Reference','CustomScan','ReceivedFromEnsenda', 'LocationBarcode', 'LBCScannedTime', 'PickedupTime','PUAddressCode','DELAddressCode','IsIdexxDeliveryLocationOrder','ClientPackageTypeOptionID','PickupPhone','DeliveryPhone','ScheduledOrderNo','AccountNumber','AccountName','NoPkgReasonId','NoPkgAddInfo','CaputureImgStatus','ReqOnZeroPkg','StartTime','EndTime') VALUES ("
	  	        				+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
	  	        				new Object[] { Split[0], Split[2], Split[23], Split[4], Split[5], Split[6], Split[7], Split[8], Split[9], Split[10], Split[11], Split[12], Split[13], Split[14], Split[15], Split[16], Split[17], Split[18], Split[1], Split[3], Split[19], Split[22], Split[24], Split[25], Split[26], Split[29], Split[27], Split[28], Split[30], Split[31], Split[32], Split[33], Split[34], Split[20], Split[21], Split[35], Split[36], Split[37], ReqOnZeroPkg, StartTime, EndTime });
	  		        } else if (xpp.getName().equalsIgnoreCase("p")){
	  		        	
	  		        	// Package fields: 0 PackageID, 1 type, 2 type name, 3 weight, 4 length, 5
	  		        	// width, 6 height, 7 piece and an optional 8 barcode. A <p> before any <o>
	  		        	// gets an empty OrderNo. IsDeleted is not listed, so the replace resets it
	  		        	// to 0, and a package hidden on the device shows again if the server still
	  		        	// sends it.
	  		        	String values = xpp.getAttributeValue("", "v");
	  		        	String[] Split = values.split("\\|");
	  		        	
	  		        	String Barcode = "";
	  		        	if(Split.length>8)
	  		        		Barcode = Split[8];
	  		        	
	  		        	boolean ManualPackage = false;
	  		        	
	  		        	packages.add(Split[0]);
	  	        		
	  		        	db.execSQL("INSERT OR REPLACE INTO " + Tables.ORDERPACKAGES_TABLE_NAME + " ('PackageID', 'PackageTypeID', 'PackageTypeName', 'Weight',  'Length', 'Width', 'Height', 'PieceNo', 'OrderNo', 'Barcode','ManualPackage') VALUES (?,?,?,?,?,?,?,?,?,?,?)",
	  		        			new Object[] { Split[0], Split[1], Split[2], Split[3], Split[4], Split[5], Split[6], Split[7], OrderNo, Barcode, String.valueOf(ManualPackage) });
	  		        	
	  		        }
	  	        	
		            break;
	  	        case XmlPullParser.END_TAG:
	  	        default:
	  	       }
	  	       eventType = xpp.next();
	  	   } 
	    	if(FullSync){
	    		// Only the exact text "<orderlist></orderlist>", ignoring case, clears both
	    		// tables. An empty list in any other form reaches RemoveOrders with no order
	    		// numbers, throws there, and is caught by the outer handler.
	    		if (OrdersXML.equalsIgnoreCase("<orderlist></orderlist>"))
		    	{
		    		Log.i(LogTAG, "Clear Order Tables");
			    	db.execSQL("DELETE FROM " + Tables.ORDERS_TABLE_NAME );
			    	db.execSQL("DELETE FROM " + Tables.ORDERPACKAGES_TABLE_NAME );
		    	}
		    	else
		    	{
		    		Log.i(LogTAG, "Remove Old Orders");
		    		RemoveOrders(db, orders);
		    		
		    		RemovePackagesOnSyncRemovedFromOrder(db, packages);
		    	}
	    	}
    	}catch(Exception ex){ Log.e(LogTAG, "" + ex.getMessage()); }
    	
    	return ReturnCSV.toString();
    }

    /**
     * Escapes text for a single-quoted XML attribute. It also replaces '|' with '¦' (U+00A6)
     * because '|' separates fields inside v. '&' must be replaced first, or the entities added by
     * later steps would be escaped again. Example: "A|B&C" becomes "A¦B&amp;C". Null input throws
     * NullPointerException.
     */
    public String escapeXml(String s)
    {
        String strOut;
    
        strOut = s;
        strOut = strOut.replaceAll("&", "&amp;");
        strOut = strOut.replaceAll(">", "&gt;");
        strOut = strOut.replaceAll("<", "&lt;");
        strOut = strOut.replaceAll("\"", "&quot;");
        strOut = strOut.replaceAll("'", "&apos;");
        // The pattern is a character class because replaceAll takes a regular expression, in which
        // a bare "|" would be an empty alternation.
        strOut = strOut.replaceAll("[|]", "\u00a6");
        return strOut;
    }
    
    /**
     * Builds n comma-separated '?' marks for an IN list. Example: 3 gives "?,?,?", and its length
     * 2n - 1 sizes the builder.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
    
}
