/*
 * Robolectric tests that drive app components nothing else launches, checked against the inherited
 * server object. Each test logs driver 42 in through the login screen (loginOnly), starts or binds
 * one component, then polls the device database or the server's recorded calls, orders and
 * snapshots. Background service threads outlive the main looper, so hostBackgroundService records
 * which threads the service started, and each finally block stops the services and interrupts
 * those threads so they do not run into the next test.
 */
package com.jaldedor.rcomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.jaldedor.rcomobile.services.rcoMobileSyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Parts of the app that are declared but that no code starts: the background service, the sync-failure screen and Caller. */
public class UnstartedComponentsTest extends ServerTest {

	@Test
	public void backgroundServiceRecordsSnapshotsAndSyncsThem() throws Exception {
		// Set before loginOnly because the login reply carries the driver's settings. One second
		// replaces the server default of 120, so a sync falls inside the 10-second wait below.
		server.setDriverSetting("42", "transmitInterval", "1");
		loginOnly();
		LocationManager locations = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.78);
		fix.setLongitude(-89.65);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle(); // a device's GPS fix tells its satellites
		extras.putInt("satellites", 7);
		fix.setExtras(extras);
		// The fix is in place before the service starts, so its first snapshot has this position
		// and satellite count to record.
		shadowOf(locations).simulateLocation(fix);
		rcoMobileDBHelper helper = new rcoMobileDBHelper(TestApp.app());
		SQLiteDatabase db = helper.getWritableDatabase();
		// The server must later show order 1001 at status 2, which depends on this unsent row
		// going up with the same sync as the snapshot.
		helper.AcceptPendingOrderSingle(db, "1001", new float[] { 39.78f, -89.65f }); // a status not yet sent

		// The threads are captured before any assertion can fail, so the finally block can always
		// interrupt them.
		Set<Thread> workers = hostBackgroundService();
		try {
			final IBinder[] bound = new IBinder[1];
			// The binder goes into a one-element array because the anonymous connection can only
			// capture effectively final locals. onServiceConnected only runs once the main looper
			// is idled.
			TestApp.app().bindService(new Intent(TestApp.app(), rcoMobile_BackgroundServices.class), new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder binder) {
					bound[0] = binder;
				}

				public void onServiceDisconnected(ComponentName name) {
				}
			}, Context.BIND_AUTO_CREATE);
			TestApp.idle();
			// The cast fails unless the binder is the service's LocalBinder, and getService must
			// hand back the running service instance.
			assertEquals(rcoMobile_BackgroundServices.class, ((rcoMobile_BackgroundServices.LocalBinder) bound[0]).getService().getClass());

			NotificationManager notifications = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification started = shadowOf(notifications).getNotification(R.string.local_service_started);
			assertEquals("rcoMobile background service started", started.tickerText.toString());
			// Polls for up to 5 seconds, idling the main looper each round so that work posted
			// from the snapshot thread runs. Exactly one row must exist before the sync empties
			// the table.
			for (long end = System.currentTimeMillis() + 5000; count(db, "Snaphots") == 0 && System.currentTimeMillis() < end;) {
				TestApp.idle(); // the snapshot thread's first tick
				Thread.sleep(20);
			}
			assertEquals(1, count(db, "Snaphots"));

			// The service's timer syncs off the main thread, as a device requires for network calls: the main looper is not run here.
			for (long end = System.currentTimeMillis() + 10000; count(db, "Snaphots") > 0 && System.currentTimeMillis() < end;) {
				// Waits up to 10 seconds for the timer's sync to empty the local Snaphots table.
				// On timeout the loop just ends and the assertions below report the failure.
				Thread.sleep(20);
			}
			assertEquals(2, server.getOrder("1001").getStatus());
			List<String[]> snapshots = server.getSnapshots("42");
			assertEquals(1, snapshots.size());
			// Field 0 of an uploaded snapshot is its timestamp, and field 1 is the latitude.
			assertEquals(39.78, Double.parseDouble(snapshots.get(0)[1]), 0.001);
			assertEquals(0, count(db, "Snaphots"));
			assertEquals("the sent status is cleared", 0, helper.UnsentOrderStatusCount(db));
		} finally {
			TestApp.stopServices();
			for (Thread worker : workers) {
				worker.interrupt(); // their loops end after the service's onDestroy
			}
		}
	}

	@Test
	public void backgroundServiceSnapshotsAFixThatTellsNoSatellites() throws Exception {
		loginOnly();
		LocationManager locations = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER); // no extras
		fix.setLatitude(39.78);
		fix.setLongitude(-89.65);
		// Only the last known location is set, and it has no extras. The service must still record
		// the position without a satellite count.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		SQLiteDatabase db = new rcoMobileDBHelper(TestApp.app()).getWritableDatabase();

		Set<Thread> workers = hostBackgroundService();
		try {
			for (long end = System.currentTimeMillis() + 5000; count(db, "Snaphots") == 0 && System.currentTimeMillis() < end;) {
				Thread.sleep(20);
			}
			// Passing means the missing satellites extra did not stop the row from being written.
			assertEquals(39.78, Double.parseDouble(DatabaseUtils.stringForQuery(db, "SELECT latitude FROM Snaphots", null)), 0.001);
		} finally {
			TestApp.stopServices();
			for (Thread worker : workers) {
				worker.interrupt();
			}
		}
	}

	@Test
	public void syncFailureScreenShowsTheFailureAndSyncsAgain() throws Exception {
		loginOnly();
		Intent intent = new Intent(TestApp.app(), rcoMobileSyncFailure.class);
		intent.putExtra("LastSyncTime", "10:15 AM");
		intent.putExtra("SyncErrorMessage", "Server Unavailable");
		ActivityController<? extends Activity> controller = TestApp.openBound(intent, rcoMobileSyncService.class);
		Activity screen = controller.get();
		assertEquals("Sync with the server failed. Last successful sync: 10:15 AM\n\nServer Unavailable",
				((TextView) screen.findViewById(R.id.txtSynchFailureMessage)).getText().toString());

		// Opening the screen makes no sync call; only the click below makes one, so the count goes
		// from 0 to exactly 1.
		assertEquals(0, server.countCalls("OrdersFromMobileAndBack"));
		TestApp.click(screen, R.id.btnSync_m);
		assertEquals(1, server.countCalls("OrdersFromMobileAndBack"));
		// The button must be enabled again once the sync has returned.
		assertTrue(screen.findViewById(R.id.btnSync_m).isEnabled());

		// Running the lifecycle through to destroy must unbind, which leaves the application's
		// list of bound connections empty.
		controller.pause().stop().destroy();
		assertTrue("the closed screen lets go of the service", shadowOf(TestApp.app()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void callerLogsInOnItsOwnThread() throws Exception {
		Caller caller = new Caller();
		caller.driver = "42";
		caller.pin = "1234";
		caller.address = "http://" + server.getAddress();
		caller.start();
		// The join waits at most 30 seconds. The assertion message shows rslt when the reply lacks
		// the name. The name is followed directly by | only when the server holds no mode for the
		// driver; a mode would insert ~mode first.
		caller.join(30000);
		assertTrue(rcoMobile.rslt, rcoMobile.rslt.contains("<l v=\"Jane Driver|"));
	}

	/** Hosts the background service and returns the threads it started, for the test to end. */
	private static Set<Thread> hostBackgroundService() {
		// The set difference keeps only threads that appear while the service is hosted. Any
		// thread started elsewhere in that window would be included too.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		TestApp.hostService(rcoMobile_BackgroundServices.class);
		Set<Thread> workers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		workers.removeAll(before);
		return workers;
	}

	/** Logs in through the login screen without opening the main screen. */
	private void loginOnly() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		// login returns the Intent the login screen fires next. Checking its action confirms
		// success without starting the main screen.
		Intent next = TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "42", "1234");
		assertEquals("com.jaldedor.rcoMobileMainScreen", next.getAction());
	}

	private static long count(SQLiteDatabase db, String table) {
		// queryNumEntries counts the table's rows.
		return DatabaseUtils.queryNumEntries(db, table);
	}
}
