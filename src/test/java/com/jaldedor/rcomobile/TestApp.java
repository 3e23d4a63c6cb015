package com.jaldedor.rcomobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.app.Service;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import rcoserver.RcoServer;

/** What the tests and the start share: the stand-in server, the settings a driver's admin makes, and the login. */
public final class TestApp {

	public static final String PACKAGE = "com.jaldedor.rcomobile";

	private static final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	private TestApp() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static RcoServer startServer() throws Exception {
		return RcoServer.start(0, Paths.get("stubs/server/rcoserver-data.xml"));
	}

	/** The device as a driver gets it: the permissions granted, AsyncTasks run as they are started. */
	public static void prepareDevice() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE);
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** What the admin screen saves: the server's host:port over plain http. */
	public static void useServer(String hostPort) {
		prefs().edit().putString("CCServerURL", hostPort).putBoolean("useSSL", false).commit();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences(PACKAGE + "_preferences", Application.MODE_PRIVATE);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent launcherIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(PACKAGE);
	}

	/** Builds the activity that Android would start for this intent, explicit or through its action. */
	public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	/** Types the driver and PIN into the login screen, taps Log In, and returns the screen started next. */
	public static Intent login(Activity login, String driver, String pin) {
		((TextView) login.findViewById(R.id.txtUname)).setText(driver);
		((TextView) login.findViewById(R.id.txtPwd)).setText(pin);
		login.findViewById(R.id.btnLogin).performClick();
		idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The host's part in bindService: it creates the service, and a bind hands over the service's binder. */
	public static <T extends Service> T hostService(Class<T> type) {
		return host(type).create().get();
	}

	/**
	 * Opens a screen that starts and binds a service, as on a device: a bind hands over the service's binder,
	 * and the service is created once the screen has asked for it.
	 */
	public static Activity openBinding(Intent screen, Class<? extends Service> type) throws Exception {
		return openBound(screen, type).get();
	}

	/** As openBinding, with the screen's controller, so that a test can close the screen. */
	public static ActivityController<? extends Activity> openBound(Intent screen, Class<? extends Service> type) throws Exception {
		ServiceController<? extends Service> service = host(type);
		ActivityController<? extends Activity> activity = start(screen);
		service.create();
		return activity;
	}

	private static <T extends Service> ServiceController<T> host(Class<T> type) {
		ServiceController<T> controller = Robolectric.buildService(type);
		services.add(controller);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
				controller.get().onBind(new Intent(app(), type)));
		return controller;
	}

	/** Stops the services that a test hosted, with their timers. */
	public static void stopServices() {
		for (ServiceController<? extends Service> controller : services) {
			controller.destroy();
		}
		services.clear();
	}

	/** Logs in through the login screen as a driver would, and opens the screen that the login leads to. */
	public static Activity loginAndOpen(RcoServer server, String driver, String pin) throws Exception {
		prepareDevice();
		useServer(server.getAddress());
		Intent next = login(start(launcherIntent()).get(), driver, pin);
		return openBinding(next, com.jaldedor.rcomobile.services.rcoMobileSyncService.class);
	}

	/** Opens the screen that the last tap started. */
	public static Activity next() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		return start(intent).get();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		idle();
	}

	/** Taps Sync on the main screen until the upload reaches the server: the first tap may only bind the service. */
	public static void sync(Activity main, RcoServer server) {
		int before = server.countCalls("OrdersFromMobileAndBack");
		for (int tap = 0; tap < 2 && server.countCalls("OrdersFromMobileAndBack") == before; tap++) {
			click(main, R.id.btnSync_m);
		}
		if (server.countCalls("OrdersFromMobileAndBack") == before) {
			throw new AssertionError("Sync did not reach the server");
		}
	}

	/**
	 * Plays the phone's barcode scanner app (zxing's SCAN intent): it is installed, the driver's tap asks it for
	 * a scan (startActivityForResult), and it hands the barcode back as SCAN_RESULT.
	 */
	public static void scan(Activity screen, Runnable tap, String barcode) {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		android.content.IntentFilter filter = new android.content.IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
		tap.run();
		idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		if (request == null || !"com.google.zxing.client.android.SCAN".equals(request.intent.getAction())) {
			throw new AssertionError("The screen did not ask the scanner app for a scan: " + (request == null ? null : request.intent));
		}
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode));
		idle();
	}
}
