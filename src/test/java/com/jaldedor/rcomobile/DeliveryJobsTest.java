package com.jaldedor.rcomobile;

import static com.jaldedor.rcomobile.TestApp.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import rcoserver.RcoServer;

/**
 * Delivery: one order from its detail, the ticked orders of the picked-up list,
 * the cutoff reason for a late location scan, and the receiver's signature and name, up to the server.
 * Driver 42 scans packages, driver 57 does not.
 */
public class DeliveryJobsTest extends ServerTest {

	/** One order with scanning on: the detail's Deliver goes through the package list to the signature. */
	@Test
	public void deliverOneOrderFromItsDetailThroughThePackageList() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		Activity detail = openDetail(openPickedUpList(main).get(), "1021");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.5);
		here.setLongitude(-79.25);
		shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		TestApp.click(detail, R.id.btnDeliver_pu);
		Activity packages = next();
		assertEquals(rcoMobilePackageList.class, packages.getClass());
		TestApp.click(packages, R.id.btnContinue);
		Activity signature = confirm("Confirm Delivery");
		assertEquals(CaptureSignature.class, signature.getClass());
		sign(signature, "Ann Kim");
		TestApp.click(signature, R.id.getsign);
		assertTrue(signature.isFinishing());

		TestApp.sync(main, server);
		RcoServer.Order order = server.getOrder("1021");
		assertEquals(5, order.getStatus());
		assertEquals("Ann Kim", order.getReceiverName());
		assertEquals("signature: 1 stroke of 3 points", describe(order.getSignature()));
		assertEquals("43.5 -79.25", order.getLatitude() + " " + order.getLongitude());
		assertEquals(4, server.getOrder("1022").getStatus());
	}

	/** The ticked orders without scanning: Select All, Deliver, one signature for the batch; the list refreshes and, empty, closes. */
	@Test
	public void deliverTickedOrdersStraightToTheBatchSignature() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "57", "5757");
		ActivityController<? extends Activity> list = openPickedUpList(main);
		TestApp.click(list.get(), R.id.btnDeliver);
		assertEquals("Need to select at least 1 order.", message(ShadowAlertDialog.getLatestAlertDialog()));

		TestApp.click(list.get(), R.id.btnSelectAll);
		assertEquals("Deselect All", ((Button) list.get().findViewById(R.id.btnSelectAll)).getText().toString());
		TestApp.click(list.get(), R.id.btnDeliver);
		Intent started = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		list.pause().stop();
		Activity signature = TestApp.start(started).get();
		assertEquals(CaptureSignatureBatch.class, signature.getClass());
		sign(signature, "Bo Receiver");
		TestApp.click(signature, R.id.getsign);
		assertTrue(signature.isFinishing());
		list.restart().start().resume();
		TestApp.idle();
		assertTrue(list.get().isFinishing());

		TestApp.sync(main, server);
		RcoServer.Order order = server.getOrder("2003");
		assertEquals(5, order.getStatus());
		assertEquals("Bo Receiver", order.getReceiverName());
		assertEquals("signature: 1 stroke of 3 points", describe(order.getSignature()));
	}

	/**
	 * The delivery cutoff (and the ticked orders with scanning on): 1022's location barcode was scanned 70 minutes from its delivery time,
	 * so the batch goes through the cutoff screen; "Other" needs its text, and only 1022 takes the reason.
	 */
	@Test
	public void lateLocationScanAsksTheCutoffReasonForThatOrderOnly() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		Activity list = openPickedUpList(main).get();
		TestApp.click(list, R.id.btnSelectAll);
		TestApp.click(list, R.id.btnDeliver);
		Activity packages = next();
		TestApp.click(packages, R.id.btnContinue);
		Activity cutoff = confirm("Confirm Delivery");
		assertEquals(rcoMobileDeliveryCutoff.class, cutoff.getClass());

		Spinner reasons = (Spinner) cutoff.findViewById(R.id.spnReason);
		reasons.setSelection(1);
		TestApp.idle();
		assertEquals("Other", ((TextView) reasons.getSelectedView()).getText().toString());
		TestApp.click(cutoff, R.id.btnContinue);
		assertEquals("Additional Info should not be empty", message(ShadowAlertDialog.getLatestAlertDialog()));
		((EditText) cutoff.findViewById(R.id.txtAdditionalInfo)).setText("Dock closed early");
		TestApp.click(cutoff, R.id.btnContinue);
		Activity signature = next();
		assertEquals(CaptureSignatureBatch.class, signature.getClass());
		sign(signature, "Dr. Lee");
		TestApp.click(signature, R.id.getsign);

		TestApp.sync(main, server);
		RcoServer.Order late = server.getOrder("1022");
		assertEquals(5, late.getStatus());
		assertEquals("2", late.getCutoffReasonId());
		assertEquals("Dock closed early", late.getCutoffReason());
		assertEquals("Dr. Lee", late.getReceiverName());
		RcoServer.Order onTime = server.getOrder("1021");
		assertEquals(5, onTime.getStatus());
		assertEquals("0", onTime.getCutoffReasonId());
		assertEquals(late.getSignature(), onTime.getSignature());
	}

	/** The signature (reached from one order without scanning): no signature, no delivery; Clear wipes it; Cancel records nothing. */
	@Test
	public void signatureIsRequiredAndCancelKeepsTheOrderPickedUp() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "57", "5757");
		Activity detail = openDetail(openPickedUpList(main).get(), "2003");
		TestApp.click(detail, R.id.btnDeliver_pu);
		Activity signature = next();
		assertEquals(CaptureSignature.class, signature.getClass());
		assertEquals(1, signature.getIntent().getIntExtra("Pieces", 0));
		assertEquals(1, ((ViewGroup) signature.findViewById(R.id.linearLayout)).getChildCount());
		assertTrue(signature.findViewById(R.id.yourName).isShown());

		TestApp.click(signature, R.id.getsign);
		assertEquals(signature.getString(R.string.error_enter_signature), ShadowToast.getTextOfLatestToast());
		sign(signature, "Ann Kim");
		TestApp.click(signature, R.id.clear);
		ShadowToast.reset();
		TestApp.click(signature, R.id.getsign);
		assertEquals(signature.getString(R.string.error_enter_signature), ShadowToast.getTextOfLatestToast());
		assertFalse(signature.isFinishing());
		sign(signature, "Ann Kim");
		TestApp.click(signature, R.id.cancel);
		assertTrue(signature.isFinishing());

		TestApp.sync(main, server);
		assertEquals(4, server.getOrder("2003").getStatus());
		assertEquals("", server.getOrder("2003").getSignature());
	}

	private static ActivityController<? extends Activity> openPickedUpList(Activity main) throws Exception {
		TestApp.click(main, R.id.btnPickedUp_m);
		return TestApp.start(shadowOf(TestApp.app()).getNextStartedActivity());
	}

	/** Taps the order's row in a list, and opens the detail screen it starts. */
	private static Activity openDetail(Activity list, String orderNo) throws Exception {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemIdAtPosition(i) == Long.parseLong(orderNo)) {
				rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
			}
		}
		return next();
	}

	/** Taps the given button of the dialog shown, and opens the screen it starts. */
	private static Activity confirm(String button) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(button, yes.getText().toString());
		yes.performClick();
		TestApp.idle();
		return next();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Draws one stroke of three points on the signature screen's drawing area, and types the receiver's name. */
	private static void sign(Activity screen, String name) {
		View pad = ((ViewGroup) screen.findViewById(R.id.linearLayout)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 20, 0));
		((TextView) screen.findViewById(R.id.yourName)).setText(name);
	}

	/** Reads a signature as SignatureData wrote it: Base64 of little-endian ints (id, size, strokes, points). */
	private static String describe(String signature) {
		ByteBuffer data = ByteBuffer.wrap(Base64.getMimeDecoder().decode(signature.replaceAll("\\s", "")))
				.order(ByteOrder.LITTLE_ENDIAN);
		byte[] id = new byte[data.getInt()];
		data.get(id);
		data.getInt();
		data.getInt();
		int strokes = data.getInt();
		int points = data.getInt();
		return new String(id) + ": " + strokes + " stroke of " + points + " points";
	}
}
