/*
 * Runs the app's start and end on the Robolectric host, against the server that ServerTest
 * provides. An uncaught exception on a worker thread turns into a mail report at the next
 * application onCreate. Exit on the main screen and Cancel on the login screen end the app through
 * System.exit. The boot broadcast opens the login screen only once a PIN is stored. The login
 * screen sends the driver to the settings pages when permissions are denied or GPS is off. Exits
 * are caught by a temporary SecurityManager, so the test JVM keeps running.
 */
package com.jaldedor.rcomobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.jaldedor.rcomobile.services.rcoMobileSyncService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.Arrays;

/** The app's start and end: crash reports, quitting, the boot start and the guards every screen runs. */
public class AppLifecycleTest extends ServerTest {

	@Test
	public void crashIsReportedByMailAtTheNextStart() throws Exception {
		// The worker dies from an uncaught exception. The handler runs in the dying thread, so
		// once join returns the report has been written before onCreate reads it.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("scanner went away");
			}
		}, "worker");
		worker.start();
		worker.join();

		// The report arrives as a chooser that wraps an ACTION_SEND, addressed to the
		// CrashErrorReport_MailTo string.
		TestApp.app().onCreate(); // the next start of the app
		Intent chooser = shadowOf(TestApp.app()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { TestApp.app().getString(R.string.CrashErrorReport_MailTo) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report.contains("Thread: worker"));
		assertTrue(report.contains("java.lang.IllegalStateException: scanner went away"));

		// A second start finds nothing to send, so each crash is reported once.
		TestApp.app().onCreate(); // the report was cleared
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
	}

	@Test
	public void exitAndCancelStopTheSyncAndEndTheApp() throws Exception {
		final Activity main = TestApp.loginAndOpen(server, "42", "1234");
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnExit_m).getVisibility());
		// checkExit throws, so no code after System.exit runs. The service stop and the
		// home-screen start checked next must therefore happen before the exit call.
		assertEquals(Integer.valueOf(0), exitStatusOf(main, R.id.btnExit_m));
		assertEquals(rcoMobileSyncService.class.getName(),
				shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(TestApp.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(main.isFinishing());

		Activity login = TestApp.start(TestApp.launcherIntent()).get();
		// Cancel on the login screen also exits with status 0.
		assertEquals(Integer.valueOf(0), exitStatusOf(login, R.id.btnCancel));
		assertTrue(login.isFinishing());
	}

	@Test
	public void bootOpensTheLoginScreenWhichLogsInByItself() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		TestApp.prefs().edit().putBoolean("RunOnBoot", true).putBoolean("chkAutoLogOn", true)
				.putString("DriverNumber", "42").commit();
		// RunOnBoot, auto log-on and a driver number are set, but with no PIN the broadcast starts
		// nothing.
		TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestApp.idle();
		assertNull("no PIN stored: no start", shadowOf(TestApp.app()).getNextStartedActivity());

		TestApp.prefs().edit().putString("PIN", "1234").commit();
		TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestApp.idle();
		// With the PIN stored, the same broadcast starts rcoMobile, and starting it logs in and
		// opens the main screen.
		Intent login = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(rcoMobile.class.getName(), login.getComponent().getClassName());
		TestApp.start(login);
		assertEquals("com.jaldedor.rcoMobileMainScreen", shadowOf(TestApp.app()).getNextStartedActivity().getAction());
		// Exactly one Login call, so the first, PIN-less boot never reached the server.
		assertEquals(1, server.countCalls("Login"));
	}

	@Test
	public void gpsOffAndMissingPermissionsSendTheDriverToSettings() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		// Five permissions are denied, but the expected request below names four;
		// ACCESS_COARSE_LOCATION is not in it.
		shadowOf(TestApp.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		LocationManager location = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity login = TestApp.start(TestApp.launcherIntent()).get();

		// The screen asks for every missing permission in one request, and the driver's answer sends
		// them to the app's settings page.
		String[] asked = shadowOf(TestApp.app()).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// Robolectric records requestPermissions as a started activity that carries the requested
		// names in that extra.
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA }, asked);
		int[] denied = new int[asked.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// Stands in for the driver's answer: request code 1, with every permission denied.
		login.onRequestPermissionsResult(1, asked, denied);
		Intent appSettings = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
		assertEquals("package:" + TestApp.PACKAGE, appSettings.getDataString());

		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS Disabled", shadowOf(gps).getTitle());
		// The positive button opens the location source settings and finishes the login screen.
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(TestApp.app()).getNextStartedActivity().getAction());
		assertTrue(login.isFinishing());
	}

	/**
	 * Taps a control that ends the app with System.exit. On a device that ends the app's process;
	 * here the host records the status instead of ending the test run. Null if the app did not exit.
	 */
	private static Integer exitStatusOf(Activity screen, int control) {
		// Both checkPermission overrides allow everything, so only exit is intercepted. That also
		// lets the finally block call setSecurityManager(null).
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here stops the exit. The exception unwinds out of performClick into the
				// catch below.
				throw new AppExit(status);
			}
		});
		try {
			screen.findViewById(control).performClick();
			// The click returned normally, so the control did not exit.
			return null;
		} catch (AppExit exit) {
			return exit.status;
		} finally {
			// The manager is removed even on failure, so later tests and the runner can exit
			// normally.
			System.setSecurityManager(null);
		}
	}

	/**
	 * Extends SecurityException so checkExit may throw it unchecked and System.exit passes it to
	 * the caller.
	 */
	private static final class AppExit extends SecurityException {
		final int status;

		AppExit(int status) {
			this.status = status;
		}
	}
}
