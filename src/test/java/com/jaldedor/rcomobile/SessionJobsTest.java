/*
 * Drives the app's session jobs end to end under Robolectric against a local test server. Each
 * test logs a driver in through the launcher activity, then checks both the device database,
 * counted by rows, and what the server recorded: its call log, order statuses, signatures and
 * snapshots. Work that the app runs on timer or background threads is reached by polling with
 * waitFor and waitForStarted, which idle the main looper between 50 ms sleeps. One test puts an
 * https proxy in front of the server and swaps the JVM-wide default SSL socket factory, which
 * restoreSocketFactory puts back after that test.
 */
package com.jaldedor.rcomobile;

import static com.jaldedor.rcomobile.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jaldedor.rcomobile.common.CommonAlert;
import com.jaldedor.rcomobile.services.rcoMobileSyncService;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The session jobs against the stand-in server: log in, agreement, version check, dashboard, sync, GPS snapshots, log out. */
public class SessionJobsTest extends ServerTest {

	/**
	 * The intent action that TestApp.login returns when a login goes straight to the main screen;
	 * a refused login returns null instead.
	 */
	private static final String MAIN_SCREEN = "com.jaldedor.rcoMobileMainScreen";

	/**
	 * Holds the keystore that httpsFront generates; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only by httpsFront, just before it installs its own factory; null means nothing was
	 * swapped.
	 */
	private SSLSocketFactory previousSocketFactory;

	@After
	public void restoreSocketFactory() {
		// The default factory is static for the whole JVM, so without this every later test in the
		// run would keep using the test-only TLS context.
		if (previousSocketFactory != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(previousSocketFactory);
		}
	}

	// log in
	@Test
	public void logInFillsTheDeviceAndOpensTheMainScreen() throws Exception {
		// The server address must be in place before the launcher starts, since login reads it.
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		Intent next = TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "42", "1234");

		assertEquals(MAIN_SCREEN, next.getAction());
		// Nine orders for driver 42 match the dashboard test's counts: 4 unaccepted + 3 accepted +
		// 2 picked up.
		assertEquals(9, rows("Orders"));
		// Compared with the server's own list, so the count follows whatever package types the
		// server holds.
		assertEquals(server.getPackageTypeIds().size(), rows("PackageTypes"));
		assertEquals(2, rows("DeliveryCutoffReasons"));
		assertEquals(3, rows("PackageCountDiscrepancyReasons"));
		assertEquals(3, rows("NoPackageReasons"));
		// Login also confirms the driver's orders on the server; 1001 is one of driver 42's.
		assertTrue(server.getOrder("1001").isConfirmed());
	}

	// log in: the refusals
	@Test
	public void logInRefusesAWrongPinAndABlankServerUrl() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		Activity login = TestApp.start(TestApp.launcherIntent()).get();
		// A null intent means the login did not move on; the wrong PIN is reported by a toast.
		assertNull(TestApp.login(login, "42", "9999"));
		assertEquals("Invalid Driver Number or PIN", ShadowToast.getTextOfLatestToast());

		// The same login screen is reused with a blank address; this refusal comes as an alert
		// dialog rather than a toast.
		TestApp.useServer("");
		assertNull(TestApp.login(login, "42", "1234"));
		assertTrue(shownMessage().startsWith("CC Server URL is Blank."));
		// Only the wrong-PIN attempt reached the server; the blank address is refused on the
		// device before any Login call.
		assertEquals(1, server.countCalls("Login"));
	}

	// log in: statuses recorded on the device reach the server before the next login clears the database
	@Test
	public void unsentStatusesAreSentBeforeTheNextLogin() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		// Accept All changes the device only: the server still counts the four unaccepted orders
		// at status 1 until a login or sync sends them.
		TestApp.click(main, R.id.btnAcceptAll_m);
		assertEquals(4, server.countOrders("42", 1));

		Intent next = TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "42", "1234");

		assertEquals(MAIN_SCREEN, next.getAction());
		assertEquals(0, server.countOrders("42", 1));
		// The four just accepted join the three already accepted on the server: 4 + 3 = 7 at
		// status 2.
		assertEquals(7, server.countOrders("42", 2));
		List<String> calls = server.getCallLog();
		// The call log entries carry the driver number; the send must come before the login that
		// follows it.
		assertTrue(calls.lastIndexOf("OrdersFromMobileAndBack 42") < calls.lastIndexOf("Login 42"));
	}

	// log in: a login that cannot reach the server keeps the statuses for the next one
	@Test
	public void statusesTheLoginCouldNotSendStayForTheNextLogin() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnAcceptAll_m);
		// Port 0 takes a free port; closing it leaves a port with nothing listening, so the
		// login's connection is refused quickly.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		TestApp.useServer("localhost:" + closed.getLocalPort());
		assertNull(TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "42", "1234"));

		TestApp.useServer(server.getAddress());
		assertEquals(MAIN_SCREEN, TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "42", "1234").getAction());
		// The second login sent the four statuses that the failed one left on the device.
		assertEquals(0, server.countOrders("42", 1));
	}

	// agreement
	@Test
	public void anOlderAgreementIsReadAndSignedBeforeTheMainScreen() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		// Driver 77's signed agreement version on the server is older than the current one, so
		// login leads to the agreement screen instead of MAIN_SCREEN.
		Intent next = TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "77", "7777");
		Activity agreement = TestApp.start(next).get();
		assertEquals(rcoAgreementScreen.class, agreement.getClass());
		assertTrue(text(agreement, R.id.agreement_txt).contains("Driver Licence Agreement (version 3)"));

		Button accept = (Button) agreement.findViewById(R.id.accept);
		String acceptLabel = agreement.getString(R.string.accept);
		// Each click pages on until the button's label turns into Accept; the cap of 30 ends the
		// loop if it never does, and the later assertions then fail. Idling one second per page
		// lets work posted after each click run.
		for (int page = 0; page < 30 && !accept.getText().toString().equals(acceptLabel); page++) {
			TestApp.click(agreement, R.id.accept);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// Clicking while the label reads Accept starts the signature pad.
		TestApp.click(agreement, R.id.accept);
		Activity pad = TestApp.next();
		sign((ViewGroup) pad.findViewById(R.id.signature_pad));
		TestApp.click(pad, R.id.getsign);

		// The activity started after signing is opened with the sync service bound and must be the
		// main screen.
		assertEquals(rcoMobileMainScreen.class, TestApp.openBinding(shadowOf(TestApp.app()).getNextStartedActivity(), rcoMobileSyncService.class).getClass());
		// The server records the signed version, here 3, and one stored signature.
		assertEquals(3, server.getDriver("77").getSignedAgreementVersion());
		assertEquals(1, server.getAgreementSignatures("77").size());
		// With the agreement signed, a second login goes straight to the main screen.
		assertEquals(MAIN_SCREEN, TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "77", "7777").getAction());
	}

	// agreement: an agreement that fits on the screen
	@Test
	public void aShortAgreementTurnsNextIntoAccept() throws Exception {
		// A one-paragraph text fits on one page, so the first click already turns the button's
		// label into Accept.
		server.setAgreementText("<p>Drive safely.</p>");
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		Activity agreement = TestApp.start(TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "77", "7777")).get();

		TestApp.click(agreement, R.id.accept);
		assertEquals(agreement.getString(R.string.accept), text(agreement, R.id.accept));
		TestApp.click(agreement, R.id.accept);
		assertEquals(PotraitSignaturePad.class.getName(), shadowOf(TestApp.app()).getNextStartedActivity().getComponent().getClassName());
	}

	// agreement: GPS is off, and the driver takes Settings while the agreement still loads
	@Test
	public void gpsSettingsWhileTheAgreementLoadsClosesTheLoadingDialog() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		Intent next = TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "77", "7777");
		List<Runnable> loading = new ArrayList<Runnable>();
		// Async tasks are queued in this list instead of run, so the agreement stays loading while
		// the GPS alert is handled.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		// With GPS off the agreement screen raises its GPS alert on start.
		shadowOf((LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<? extends Activity> agreement = TestApp.start(next);
		ProgressDialog progress = null;
		// Keeps the last progress dialog among all dialogs shown so far.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			progress = shown instanceof ProgressDialog ? (ProgressDialog) shown : progress;
		}

		// The positive button is the one that leads to Settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(agreement.get().isFinishing());
		agreement.pause().stop().destroy();
		// Destroying the screen must have dismissed its loading dialog.
		assertFalse(progress.isShowing());
		// The held loading tasks run only now, after the destroy, so their results reach a closed
		// screen; the test passes if no exception escapes.
		loading.forEach(Runnable::run);
		TestApp.idle();
	}

	// version check
	@Test
	public void theUpdateDialogShowsOnlyForANewerServerVersion() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		ActivityController<? extends Activity> login = TestApp.start(TestApp.launcherIntent());
		// At the first start the server's version is not newer, so no dialog appears.
		assertNull(ShadowDialog.getLatestDialog());

		server.setLatestVersion(2, "2.0");
		// Pausing and resuming repeats the version check, which now finds version 2.
		login.pause().resume();
		TestApp.idle();

		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		assertTrue(((TextView) update.findViewById(R.id.title)).getText().toString().endsWith("(2.0)"));
		// One check per resume: the first start and the resume give two calls.
		assertEquals(2, server.countCalls("GetRCOMobileLatestVersionNumber"));
	}

	// dashboard
	@Test
	public void theMainScreenShowsTheSyncedOrdersAndStartsTheSyncService() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");

		assertEquals("4", text(main, R.id.txtUnAcceptedCount_m));
		assertEquals("3", text(main, R.id.txtAcceptedCount_m));
		assertEquals("2", text(main, R.id.txtPickedUpCount_m));
		assertEquals("Jane Driver", text(main, R.id.txtDriverName));
		// The pattern requires a run of four digits in the last-sync text.
		assertTrue(text(main, R.id.txtLastSync_m).matches("Last Sync: .*\\d\\d\\d\\d.*"));
		assertEquals(rcoMobileSyncService.class.getName(),
				shadowOf(TestApp.app()).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(TestApp.app()).getBoundServiceConnections().size());
	}

	// sync
	@Test
	public void manualSyncSendsTheStatusesAndBringsNewOrders() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnAcceptAll_m);
		// An order assigned after login can reach the device only through the sync.
		server.assignOrder("1901", "42");

		TestApp.click(main, R.id.btnSync_m);

		assertEquals(2, server.getOrder("1001").getStatus());
		// The one unaccepted order left is 1901; accepted is 3 + 4 = 7.
		assertEquals("1", text(main, R.id.txtUnAcceptedCount_m));
		assertEquals("7", text(main, R.id.txtAcceptedCount_m));
		// The new-orders notification uses id 2 and names the new order in parentheses.
		assertEquals("There are 1 New UnAccepted Orders pending.(1901)", notificationText(2));
	}

	// dashboard: the screen opened again after some permissions were taken away, then closed
	@Test
	public void mainScreenAsksForMissingPermissionsInOneRequestAndDropsItsGpsListenerWhenClosed() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		Intent next = TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "42", "1234");
		// Denied after login, so the main screen finds these two missing when it opens.
		shadowOf(TestApp.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		TestApp.hostService(rcoMobileSyncService.class);
		ActivityController<? extends Activity> main = TestApp.start(next);
		// The shadow of the location manager, which counts the GPS status listeners the screen
		// registers.
		LocationManagerTarget25 gps = Shadow.extract(main.get().getSystemService(Context.LOCATION_SERVICE));

		// Both missing permissions are asked for in a single request, in this order.
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA),
				Arrays.asList(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions));
		assertEquals(1, gps.gpsStatusListeners());
		// Destroying the screen must remove the listener it added.
		main.pause().stop().destroy();
		assertEquals(0, gps.gpsStatusListeners());
	}

	// sync: the service runs on from an earlier main screen, so the new one is not bound when Sync is tapped
	@Test
	public void syncTappedBeforeTheServiceIsBoundReachesTheServer() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		Intent next = TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "42", "1234");
		TestApp.hostService(rcoMobileSyncService.class);
		Activity main = TestApp.start(next).get();
		TestApp.click(main, R.id.btnAcceptAll_m);

		TestApp.click(main, R.id.btnSync_m);

		// Status 2 on the server shows the sync reached it although the screen was not yet bound.
		assertEquals(2, server.getOrder("1001").getStatus());
	}

	// background sync: the service's own timer syncs; without a network it raises its alert
	@Test
	public void backgroundSyncRunsOnItsTimerAndAlertsWithoutANetwork() throws Exception {
		// A small interval lets the service's timer fire within waitFor's budget of about five
		// seconds.
		server.setDriverSetting("42", "transmitInterval", "1");
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnAcceptAll_m);

		waitFor(() -> server.getOrder("1001").getStatus() == 2);

		// With no active network, the timer's next sync cannot run and raises its alert instead.
		shadowOf((ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// The alert activity is started from the timer thread; starting its intent here shows the
		// dialog.
		TestApp.start(waitForStarted(CommonAlert.class));
		assertEquals("Network Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	// GPS snapshots
	@Test
	public void gpsSnapshotsAreWrittenAndSent() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-73.25);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		// The fix is in place before login, so the sync service has a location as soon as it
		// listens.
		shadowOf((LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Activity main = TestApp.loginAndOpen(server, "42", "1234");

		// Waits until the service has written at least one snapshot row.
		waitFor(() -> rows("Snaphots") > 0);
		TestApp.click(main, R.id.btnSync_m);

		// Each snapshot sent arrives as a string array; index 1 holds the latitude and index 2 the
		// longitude.
		List<String[]> sent = server.getSnapshots("42");
		assertEquals(1, sent.size());
		assertEquals(45.5, Double.parseDouble(sent.get(0)[1]), 0.001);
		assertEquals(-73.25, Double.parseDouble(sent.get(0)[2]), 0.001);
		// A sync deletes the rows it has sent.
		assertEquals(0, rows("Snaphots"));

		LocationManager locations = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		// Counted just before the stop, so exactly one listener must disappear with the service.
		int listeners = shadowOf(locations).getLocationUpdateListeners().size();
		TestApp.stopServices();
		assertEquals("the stopped service no longer listens", listeners - 1, shadowOf(locations).getLocationUpdateListeners().size());
	}

	// GPS snapshots: with gathering off the service takes no snapshots
	@Test
	public void noSnapshotsAreTakenWhileGatheringIsOff() throws Exception {
		// Written before login, so the service reads gathering as off from the start.
		TestApp.prefs().edit().putBoolean("chkGatherSnapshots", false).commit();
		TestApp.loginAndOpen(server, "42", "1234");
		// Ten rounds of about 50 ms give the service half a second to write a snapshot if it were
		// going to.
		for (int i = 0; i < 10; i++) {
			TestApp.idle();
			Thread.sleep(50);
		}
		assertEquals(0, rows("Snaphots"));
	}

	// GPS snapshots: with GPS off, the network provider keeps the snapshots coming
	@Test
	public void snapshotsGoOnWithGpsOff() throws Exception {
		server.setDriverSetting("42", "gpsInterval", "1");
		LocationManager locations = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		TestApp.loginAndOpen(server, "42", "1234");

		// Two rows or more show the snapshots keep coming from the network provider, not just a
		// single one.
		waitFor(() -> rows("Snaphots") >= 2);
	}

	// log out
	@Test
	public void logOutStopsTheServiceAndHoldsOffAutoLogin() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		// Auto-login with saved credentials means a plain launcher start would log in without the
		// driver.
		TestApp.prefs().edit().putBoolean("chkAutoLogOn", true).putString("DriverNumber", "42").putString("PIN", "1234").commit();
		// If the service kept syncing after the log out, this new order would raise a
		// notification.
		server.assignOrder("1901", "42");

		TestApp.click(main, R.id.btnLogout_m);

		assertEquals(rcoMobileSyncService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue("no alerts after the log out", shadowOf(notifications()).getAllNotifications().isEmpty());
		Intent loginScreen = shadowOf(TestApp.app()).getNextStartedActivity();
		// The log-out extra makes the login screen skip auto-login, so Login is still called only
		// once.
		assertTrue(loginScreen.getBooleanExtra("ManualLogout", false));
		assertEquals(rcoMobile.class, TestApp.start(loginScreen).get().getClass());
		assertEquals(1, server.countCalls("Login"));
		TestApp.start(TestApp.launcherIntent());
		// The plain launcher intent has no such extra, so auto-login calls Login again.
		assertEquals("auto-login without the log out", 2, server.countCalls("Login"));
	}

	// the background sync rests on this: until the admin screen saves useSSL, the sync talks to the address the login used (https)
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS plays the device's here; Robolectric's Conscrypt breaks its start
	public void syncUsesTheLoginsHttpsAddressWhileUseSslIsUnsaved() throws Exception {
		HttpsServer front = httpsFront();
		try {
			TestApp.prepareDevice();
			// The address is stored directly, pointing the login at the https proxy rather than
			// the server's own port.
			TestApp.prefs().edit().putString("CCServerURL", "localhost:" + front.getAddress().getPort()).commit();
			Activity main = TestApp.openBinding(TestApp.login(TestApp.start(TestApp.launcherIntent()).get(), "42", "1234"), rcoMobileSyncService.class);
			TestApp.click(main, R.id.btnAcceptAll_m);

			TestApp.click(main, R.id.btnSync_m);

			// Status 2 on the server shows the sync went through the proxy too.
			assertEquals(2, server.getOrder("1001").getStatus());
		} finally {
			front.stop(0);
		}
	}

	/**
	 * The server as the app's default (useSSL unset) reaches it: over https, with a certificate the device
	 * trusts. It passes each request on to the stand-in.
	 */
	private HttpsServer httpsFront() throws Exception {
		File store = new File(tmp.getRoot(), "front.p12");
		// keytool from the running JDK makes a self-signed RSA key for localhost; the SAN entry
		// lets hostname checks pass for localhost.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "front",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2")
				.inheritIO().start();
		// A non-zero exit fails here rather than later, when the store is loaded.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		// SunJSSE is named so the JDK's own TLS serves both the proxy and the app's https
		// connections.
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		// The same store serves as trust store, so the self-signed certificate is trusted as its
		// own root.
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
		// Saved before the swap so restoreSocketFactory can put it back.
		previousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		// Port 0 takes a free port, read back later through getAddress.
		HttpsServer front = HttpsServer.create(new InetSocketAddress(0), 0);
		front.setHttpsConfigurator(new HttpsConfigurator(tls));
		front.createContext("/", exchange -> {
			// Forwards to the plain http server, keeping the path and query of the request.
			HttpURLConnection back = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + exchange.getRequestURI()).openConnection();
			back.setRequestMethod(exchange.getRequestMethod());
			// Only the headers a SOAP request needs are passed on; others are dropped.
			for (String header : new String[] {"SOAPAction", "Content-Type"}) {
				if (exchange.getRequestHeaders().getFirst(header) != null) {
					back.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
				}
			}
			// Only a POST carries a body; setDoOutput must precede getOutputStream.
			if ("POST".equals(exchange.getRequestMethod())) {
				back.setDoOutput(true);
				copy(exchange.getRequestBody(), back.getOutputStream());
			}
			// Reading the status sends the forwarded request and waits for the answer.
			int status = back.getResponseCode();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// For a status of 400 or more, HttpURLConnection serves the body only through its
			// error stream.
			copy(status >= 400 ? back.getErrorStream() : back.getInputStream(), body);
			exchange.getResponseHeaders().set("Content-Type", back.getContentType());
			// The body is buffered first, so its exact length can go in the response headers.
			exchange.sendResponseHeaders(status, body.size());
			copy(new ByteArrayInputStream(body.toByteArray()), exchange.getResponseBody());
		});
		front.start();
		return front;
	}

	/**
	 * Closes both streams when done, which for an exchange's response body also ends that
	 * response.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}

	/** The driver's finger draws one stroke on the signature pad. */
	private static void sign(ViewGroup pad) {
		// The touches go to the pad's last child view.
		View view = pad.getChildAt(pad.getChildCount() - 1);
		// All three events share the down time t and follow 10 ms apart: down, move, up.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 20, 0));
	}

	private static int rows(String table) {
		// A new helper each call, and the database is closed in the finally block even when the
		// count fails.
		SQLiteDatabase db = new rcoMobileDBHelper(TestApp.app()).getReadableDatabase();
		try {
			return (int) DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	/**
	 * Up to 100 rounds of 50 ms, about five seconds; a last idle and check fails the test if the
	 * condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			TestApp.idle();
			Thread.sleep(50);
		}
		TestApp.idle();
		assertTrue(done.getAsBoolean());
	}

	/** Waits for the app to start this activity from a timer thread, through the main looper. */
	private static Intent waitForStarted(Class<? extends Activity> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			TestApp.idle();
			// Drains Robolectric's queue of started activities, dropping any of other types.
			for (Intent started; (started = shadowOf(TestApp.app()).getNextStartedActivity()) != null;) {
				if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
					return started;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the latest alert is still on screen.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String notificationText(int id) {
		// Fails if no notification with this id was posted.
		Notification notification = shadowOf(notifications()).getNotification(id);
		assertNotNull(notification);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
