/*
 * Opens single orders from the main screen's lists and checks how each detail is laid out for its
 * type. Also covers accept and reject, a restricted driver, contact calls, directions, and the
 * read-only package list. Each path goes main screen, list, row, detail. The list is paused while
 * the detail is open and resumed afterwards, so it reloads its rows. Results on the server are
 * read only after TestApp.sync. The row, list and message helpers come from OrderListJobsTest, and
 * openDetail and openRow are package-visible for other tests.
 */
package com.jaldedor.rcomobile;

import static com.jaldedor.rcomobile.OrderListJobsTest.clickRow;
import static com.jaldedor.rcomobile.OrderListJobsTest.message;
import static com.jaldedor.rcomobile.OrderListJobsTest.next;
import static com.jaldedor.rcomobile.OrderListJobsTest.nextList;
import static com.jaldedor.rcomobile.OrderListJobsTest.rows;
import static com.jaldedor.rcomobile.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import rcoserver.RcoServer;

/** One order's detail, accept and reject, call and directions, and its pieces. */
public class OrderDetailJobsTest extends ServerTest {

	@Test
	public void aRowOpensTheDetailLaidOutForItsType() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		RcoServer.Order order = server.getOrder("1001");

		// The unaccepted list opens details with Type 1, the accepted list with 2 and the
		// picked-up list with 4; each layout brings its own action buttons.
		Activity detail = openDetail(main, R.id.btnUnAccepted_m, "com.jaldedor.rcoMobileUnacceptedOrders", "1001", 1);
		assertEquals("#1001", text(detail, R.id.header_title));
		assertNotNull(detail.findViewById(R.id.btnAccept_uo));
		assertEquals("Order #: 1001", text(detail, R.id.txtOrderNo));
		assertEquals("Service: Rush", text(detail, R.id.txtService));
		assertEquals("Account: Acme (5001)", text(detail, R.id.txtLastSync_m));
		assertEquals("Acme Labs 1 Main St Springfield", text(detail, R.id.txtPickup) + " " + text(detail, R.id.txtPUAddr) + " " + text(detail, R.id.txtPUCity));
		assertEquals("Contact: Bob Stone #555-0100", text(detail, R.id.txtPUContact));
		assertEquals("City Clinic 9 Elm Ave Springfield", text(detail, R.id.txtDeliver) + " " + text(detail, R.id.txtDelAddr) + " " + text(detail, R.id.txtDelCity));
		assertEquals("Contact: Dr. Lee #555-0199", text(detail, R.id.txtDelContact));
		// Expected times go through shown, so they follow the server's stored value. For example,
		// a stored 17:05:00 reads "5:05 PM".
		assertEquals("Ready: " + shown("h:mm a", order.get("PickupTime")), text(detail, R.id.txtReadyBy));
		assertEquals("Del By: " + shown("h:mm a", order.get("DeliveryTime")), text(detail, R.id.txtDeliverBy));
		assertEquals("Close: 17:00 Close: 18:00", text(detail, R.id.txtPUClose) + " " + text(detail, R.id.txtDelClose));
		assertEquals("Waybill: WB1001 Reference: REF-1001", text(detail, R.id.txtWaybill) + " " + text(detail, R.id.txtReference));
		assertEquals("Ring bell", text(detail, R.id.edtInstructions));
		// The label and the count are separated by two spaces.
		assertEquals("Box:  2 pcs", text(detail, R.id.btnPieces));

		detail = openDetail(main, R.id.btnAccepted_m, "com.jaldedor.rcoMobileAcceptedOrders", "1011", 2);
		assertNotNull(detail.findViewById(R.id.btnPickUp_ao));
		assertNotNull(detail.findViewById(R.id.notpickupreason));
		// Pieces of different kinds are stacked, one kind per line.
		assertEquals("Box:  2 pcs\nEnvelope:  1 pcs", text(detail, R.id.btnPieces));

		detail = openDetail(main, R.id.btnPickedUp_m, "com.jaldedor.rcoMobilePickedUpOrders", "1021", 4);
		assertNotNull(detail.findViewById(R.id.btnDeliver_pu));
		// Only the picked-up layout shows the picked-up time.
		assertEquals("Picked Up Time: " + shown("h:mm a", server.getOrder("1021").getPickedUpTime()), text(detail, R.id.txtPickedupTime));
	}

	@Test
	public void acceptOrRejectOneOrderFromItsDetail() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnUnAccepted_m);
		ActivityController<ListActivity> list = next("com.jaldedor.rcoMobileUnacceptedOrders");

		Activity detail = openRow(list, "1001", 1);
		TestApp.click(detail, R.id.btnAccept_uo);
		assertTrue(detail.isFinishing());
		// The resume reloads the list, so the accepted 1001 drops out of the rows.
		list.resume();
		assertEquals(Arrays.asList("1002", "1003", "1004"), rows(list.get()));

		detail = openRow(list, "1002", 1);
		TestApp.click(detail, R.id.btnReject_uo);
		assertEquals(detail.getString(R.string.reject_confirmation), message());
		// The negative button only closes the confirmation; the detail stays open until the
		// positive button is pressed.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(detail.isFinishing());
		TestApp.click(detail, R.id.btnReject_uo);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		list.resume();
		assertEquals(Arrays.asList("1003", "1004"), rows(list.get()));

		TestApp.sync(main, server);
		// After the sync, the accepted order has status 2 and the rejected one status 8, with
		// driver 42 recorded as the rejecter.
		assertEquals(2, server.getOrder("1001").getStatus());
		assertEquals(8, server.getOrder("1002").getStatus());
		assertEquals("42", server.getOrder("1002").getRejectedBy());
	}

	@Test
	public void anOrderOpenedWithoutATypeInAnotherStatusGetsTheUnacceptedLayout() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		Activity detail = openDetail(main, R.id.btnUnAccepted_m, "com.jaldedor.rcoMobileUnacceptedOrders", "1002", 1);
		TestApp.click(detail, R.id.btnReject_uo);
		press(DialogInterface.BUTTON_POSITIVE);

		// Starts the detail with no Type extra for an order that is already rejected. It still
		// loads the order and its directions button.
		Activity rejected = TestApp.start(new Intent("com.jaldedor.rcoMobileOrderDetail").putExtra("OrderNo", "1002")).get();
		assertEquals("#1002", text(rejected, R.id.header_title));
		TestApp.click(rejected, R.id.btnGetDELDirections);
		assertEquals("No maps app installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDriverWithoutRightsCannotRejectAndTransfersOnlyToTheSuggestedDriver() throws Exception {
		// Driver 77's agreement state is set on the server before login.
		server.setSignedAgreementVersion("77", 3);
		Activity main = TestApp.loginAndOpen(server, "77", "7777");

		Activity detail = openDetail(main, R.id.btnUnAccepted_m, "com.jaldedor.rcoMobileUnacceptedOrders", "3001", 1);
		// On an unaccepted order, this driver's Reject button is disabled.
		assertFalse(detail.findViewById(R.id.btnReject_uo).isEnabled());

		detail = openDetail(main, R.id.btnAccepted_m, "com.jaldedor.rcoMobileAcceptedOrders", "3002", 2);
		// On an accepted order, Reject opens the transfer screen with driver 42 filled in and
		// locked.
		TestApp.click(detail, R.id.btnReject_ao);
		Activity transfer = next("com.jaldedor.rcoMobileOrderTransfer").get();
		assertEquals("42", text(transfer, R.id.edtDriverNo_t));
		assertFalse(transfer.findViewById(R.id.edtDriverNo_t).isEnabled());
	}

	@Test
	public void contactsDialTheirPhoneAndDirectionsOpenTheMapsApp() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		Activity detail = openDetail(main, R.id.btnUnAccepted_m, "com.jaldedor.rcoMobileUnacceptedOrders", "1002", 1);

		TestApp.click(detail, R.id.txtPUContact);
		// Each contact line dials its own phone number directly with ACTION_CALL.
		assertStarted(Intent.ACTION_CALL, "tel:555-0100");
		TestApp.click(detail, R.id.txtDelContact);
		assertStarted(Intent.ACTION_CALL, "tel:555-0199");

		TestApp.click(detail, R.id.btnGetDELDirections);
		// Without a maps app, nothing is started and a toast says so.
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
		assertEquals("No maps app installed", ShadowToast.getTextOfLatestToast());

		installMapsApp();
		TestApp.click(detail, R.id.btnGetPUDirections);
		// Once the maps app is registered, the intent targets its package. Spaces in the address
		// become "+", and a comma joins street and city: "1 Main St" and "Springfield" become
		// "q=1+Main+St,+Springfield".
		assertEquals("com.google.android.apps.maps", assertStarted(Intent.ACTION_VIEW, "google.navigation:q=1+Main+St,+Springfield&mode=d").getPackage());
		TestApp.click(detail, R.id.btnGetDELDirections);
		assertStarted(Intent.ACTION_VIEW, "google.navigation:q=77+Oak+Rd,+Shelbyville&mode=d");
	}

	@Test
	public void piecesOpenThePackageListReadOnly() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		Activity detail = openDetail(main, R.id.btnAccepted_m, "com.jaldedor.rcoMobileAcceptedOrders", "1011", 2);

		TestApp.click(detail, R.id.btnPieces);
		// Pieces finishes the detail and opens the package list in "list" mode for order 1011,
		// type 2.
		assertTrue(detail.isFinishing());
		ListActivity packages = nextList("com.jaldedor.rcoMobilePackageList");
		assertEquals("1011 2 list", packages.getIntent().getStringExtra("OrderNo") + " " + packages.getIntent().getIntExtra("OrderType", 0)
				+ " " + packages.getIntent().getStringExtra("Mode"));
		ListView view = packages.getListView();
		assertEquals(3, view.getCount());
		assertEquals("BC101101", text(view.getAdapter().getView(0, null, view), R.id.Barcode));
		// In this mode the add, scan and continue controls are hidden, so the list cannot be
		// changed.
		for (int id : new int[] {R.id.btnAddPackage, R.id.btnScanPackage, R.id.btnContinue}) {
			assertEquals(View.INVISIBLE, packages.findViewById(id).getVisibility());
		}

		TestApp.click(packages, R.id.btnPKLReturn);
		// Return opens a new detail for the same order and type, rather than going back to the
		// finished one.
		Activity back = next("com.jaldedor.rcoMobileOrderDetail").get();
		assertEquals("#1011", text(back, R.id.header_title));
		assertEquals(2, back.getIntent().getIntExtra("Type", 0));
	}

	/** A time from the server's data as the driver reads it, e.g. "5:25 PM". */
	static String shown(String pattern, String serverTime) throws Exception {
		// Parses with the default locale and formats with the US locale, so AM/PM is fixed. Both
		// formats use the default time zone, so the hour passes through unchanged. Input not in
		// yyyy-MM-dd HH:mm:ss throws ParseException.
		return new SimpleDateFormat(pattern, Locale.US).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(serverTime));
	}

	/** Main-screen button to its list, then the order's row to its detail. */
	static Activity openDetail(Activity main, int button, String listAction, String orderNo, int type) throws Exception {
		TestApp.click(main, button);
		// The list is opened from the action the button starts, then handed to openRow.
		return openRow(next(listAction), orderNo, type);
	}

	/** Taps the order's row; the list pauses under the detail that the row opens with the order number and type. */
	static Activity openRow(ActivityController<ListActivity> list, String orderNo, int type) throws Exception {
		clickRow(list.get(), orderNo);
		// Pausing now lets callers resume the list later to make it reload its rows.
		list.pause();
		Activity detail = next("com.jaldedor.rcoMobileOrderDetail").get();
		// Checks the extras the row put on the detail's intent.
		assertEquals(orderNo, detail.getIntent().getStringExtra("OrderNo"));
		assertEquals(type, detail.getIntent().getIntExtra("Type", 0));
		return detail;
	}

	private static void press(int button) {
		// Presses a button on the most recent dialog, then idles so the work it posts runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		TestApp.idle();
	}

	private static Intent assertStarted(String action, String data) {
		// Each call takes the next recorded start, so consecutive calls check the intents in the
		// order they were started.
		Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
		// The intent is returned so callers can check more, such as its package.
		return intent;
	}

	/** The phone's maps app, as far as the app asks: something that resolves google.navigation: links. */
	private static void installMapsApp() {
		// Registers the activity with an ACTION_VIEW filter for the google.navigation scheme. The
		// DEFAULT category is needed for an implicit intent passed to startActivity to resolve to
		// it.
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("google.navigation");
		shadowOf(TestApp.app().getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(maps, filter);
	}
}
