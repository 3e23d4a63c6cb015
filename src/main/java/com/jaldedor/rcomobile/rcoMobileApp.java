/*
 * Application subclass holding in-memory state shared across the app: sync status and failure
 * flags, the last GPS fixes and snapshot time, driver and server details, and role flags, each
 * reached through plain getters and setters. None of it is persisted here, so the values start
 * over when the process restarts. It also maps condition, exception and package-status ids to
 * labels and back. In onCreate it stores itself in a static context and starts the crash reporter.
 */
package com.jaldedor.rcomobile;

import android.app.Application;
import android.content.Context;
import android.text.format.Time;

import com.jaldedor.rcomobile.CrashReport.CrashErrorReport;

public class rcoMobileApp extends Application {
	private static final int REQUEST_APP_SETTINGS = 168;

	private Time LastSnapshotTime;
	/**
	 * Arrays are stored and returned by reference, so a caller that changes a returned array
	 * changes the stored one.
	 */
	private float[] lastGPS, previousGPS;
	private String DriverName, address, deviceID;
	private String LastSyncTime;
	private String SyncErrorMessage;
	private String DriverNo;
	/**
	 * Boxed Booleans that stay null until set. Unboxing a getter's result before its setter has
	 * run throws NullPointerException.
	 */
	private Boolean allowReject, allowTransfer, LastSyncStatus;
	private String PIN;
	/**
	 * These two flags and the counter start with values, so their getters return false or 0 rather
	 * than null before any setter is called.
	 */
	private Boolean IsSyncFailureMessageShown = false;
	private Boolean IsNetworkFailureMessageShown = false;
	private int SyncFailureCount = 0;

	/**
	 * Set to this Application in onCreate and null before that. It is static so it can be read
	 * without an instance.
	 */
	static Context context;
	int MY_PERMISSION_CALL_PHONE = 1;
	int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
	int MY_PERMISSION_ACCESS_FINE_LOCATION = 3;
	int MY_PERMISSION_ACCESS_COARSE_LOCATION = 4;
	int MY_PERMISSION_CAMERA = 5;
	boolean check_permission = false;

	/**
	 * @return the syncFailureMessageShownAlready
	 */
	public Boolean getSyncFailureMessageShownAlready() {
		return IsSyncFailureMessageShown;
	}

	/**
	 * @param syncFailureMessageShownAlready the syncFailureMessageShownAlready to set
	 */
	public void setSyncFailureMessageShownAlready(Boolean syncFailureMessageShownAlready) {
		IsSyncFailureMessageShown = syncFailureMessageShownAlready;
	}

	/**
	 * @return the IsNetworkFailureMessageShownAlready
	 */
	public Boolean getNetworkFailureMessageShownAlready() {
		return IsNetworkFailureMessageShown;
	}

	/**
	 * @param IsNetworkFailureMessageShown the IsNetworkFailureMessageShown to set
	 */
	public void setNetworkFailureMessageShownAlready(Boolean IsNetworkFailureMessageShown) {
		this.IsNetworkFailureMessageShown = IsNetworkFailureMessageShown;
	}


	public String getSyncErrorMessage() {
		return SyncErrorMessage;
	}

	public void setSyncErrorMessage(String syncErrorMessage) {
		SyncErrorMessage = syncErrorMessage;
	}

	public int getSyncFailureCount() {
		return SyncFailureCount;
	}

	public void setSyncFailureCount(int syncFailureCount) {
		SyncFailureCount = syncFailureCount;
	}

	/**
	 * @param lastSyncStatus the lastSyncStatus to set
	 */
	public void setLastSyncStatus(Boolean lastSyncStatus) {
		LastSyncStatus = lastSyncStatus;
	}

	/**
	 * @return the lastSyncStatus
	 */
	public Boolean getLastSyncStatus() {
		return LastSyncStatus;
	}

	/**
	 * @return the lastSyncTime
	 */
	public String getLastSyncTime() {
		return LastSyncTime;
	}

	/**
	 * @param lastSyncTime the lastSyncTime to set
	 */
	public void setLastSyncTime(String lastSyncTime) {
		LastSyncTime = lastSyncTime;
	}

	public void setLastSnapshotTime(Time ts)
	{
		LastSnapshotTime = ts;
	}

	public Time getLastSnapshotTime()
	{
		return LastSnapshotTime;
	}

	public float[] getLastGPS()
	{
		return lastGPS;
	}

	public void setLastGPS(float[] gps)
	{
		lastGPS = gps;
	}

	public float[] getPreviousGPS()
	{
		return previousGPS;
	}

	public void setPreviousGPS(float[] gps)
	{
		previousGPS = gps;
	}

	public String getDriverNo()
	{
		return DriverNo;
	}

	public void setDriverNo(String DrvNo)
	{
		DriverNo = DrvNo;
	}

	public Boolean getAllowReject()
	{
		return allowReject;
	}

	public void setAllowReject(Boolean AllowReject)
	{
		allowReject = AllowReject;
	}

	public Boolean getAllowTransfer()
	{
		return allowTransfer;
	}

	public void setAllowTransfer(Boolean AllowTransfer)
	{
		allowTransfer = AllowTransfer;
	}


	public String getPIN()
	{
		return PIN;
	}

	public void setPIN(String Pin)
	{
		PIN = Pin;
	}

	public String getServerAddress()
	{
		return address;
	}

	public void setServerAddress(String Address)
	{
		address = Address;
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	
	/**
	 * Setter for the value returned by getDeviceID.
	 */
	public void setDeivceID(String DeviceID)
	{
		deviceID = DeviceID;
	}

	public String getDriverName()
	{
		return DriverName;
	}

	public void setDriverName(String Driver)
	{
		DriverName = Driver;
	}
	public String[] GetConditionList()
	{
		// A new array is built on each call. Its index order matches the ids used by GetCondition
		// and GetConditionID.
		String[] List = {"Normal","Damaged"};
		return List;
	}
	public String[] GetExceptionList()
	{
		// Index order matches ids 0-3 in GetException and GetExceptionID.
		String[] List = {"None","Overage","Shortage","Refused"};
		return List;
	}
	public String[] GetPackageStatusList()
	{
		// Index order matches ids 0-4 in GetPackageStatusDescriptions.
		String[] List = {"Assigned", "Accepted", "PickedUp", "Delivered", "Exception"};
		return List;
	}

	public String GetCondition(int ConditionID)
	{

		String ret;
		// Any id other than 0 or 1 maps to "Normal", so GetConditionID(GetCondition(7)) gives 0.
		switch(ConditionID)
		{
			case 0: ret = "Normal"; break;
			case 1: ret = "Damaged"; break;
			default: ret = "Normal"; break;
		}

		return ret;
	}

	public int GetConditionID(String Condition)
	{
		int ret;

		// The match ignores case. Unrecognized text maps to 0, the same id as "Normal", and a null
		// argument throws NullPointerException.
		if(Condition.equalsIgnoreCase("Normal"))
		{
			ret = 0;
		}
		else if(Condition.equalsIgnoreCase("Damaged"))
		{
			ret = 1;
		}
		else { ret = 0; }

		return ret;
	}
	public String GetException(int ExceptionID)
	{
		String ret;
		// Ids 0-3 follow the order of GetExceptionList. Any other id returns "Normal", which
		// GetExceptionID maps to 0.
		switch(ExceptionID)
		{
			case 0: ret = "None"; break;
			case 1: ret = "Overage"; break;
			case 2: ret = "Shortage"; break;
			case 3: ret = "Refused"; break;
			default: ret = "Normal"; break;
		}

		return ret;
	}
	public int GetExceptionID(String Exception)
	{
		int ret;

		// The match ignores case, and unknown text falls back to 0, the id of "None".
		if(Exception.equalsIgnoreCase("None"))
		{
			ret = 0;
		}
		else if(Exception.equalsIgnoreCase("Overage"))
		{
			ret = 1;
		}
		else if(Exception.equalsIgnoreCase("Shortage"))
		{
			ret = 2;
		}
		else if(Exception.equalsIgnoreCase("Refused"))
		{
			ret = 3;
		}
		else { ret = 0; }

		return ret;
	}

	// {"Assigned":0,"Accepted":1,"PickedUp":2,"Delivered":3,"Exception",4}
	public String GetPackageStatusDescriptions(int StatusID)
	{
		String ret;
		// Ids 0-4 follow the order of GetPackageStatusList, and any other id returns "Normal".
		switch(StatusID)
		{
			case 0: ret = "Assigned"; break;
			case 1: ret = "Accepted"; break;
			case 2: ret = "PickedUp"; break;
			case 3: ret = "Delivered"; break;
			case 4: ret = "Exception"; break;
			default: ret = "Normal"; break;
		}

		return ret;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so the static context is already set when the crash reporter is started.
		context = this;

		//--------------Start Crash Handler ----------//
		// Setup handler for uncaught exceptions.
		CrashErrorReport mCrashErrorReporter = CrashErrorReport.getInstance();
		// Init runs before CheckCrashErrorAndSendMail, and both receive getApplicationContext().
		mCrashErrorReporter.Init(getApplicationContext());
		mCrashErrorReporter.CheckCrashErrorAndSendMail(getApplicationContext());
//-----------------End  Handler-----------------------//
	}


}
