/*
 * Drives the three order-list screens against the server in the ServerTest field. Each test logs
 * in driver 42 and taps a main-screen or header button, then takes the started intent, checks its
 * action and builds that screen with next or nextList. Rows are read by asking the list's adapter
 * for each row view, so every row counts, not only those laid out on screen. The dialog helpers
 * read the latest alert dialog, so each check must come before another dialog appears.
 * chooseInSettings pauses the list, drives the preference screen, then resumes the list so it
 * shows the new sort.
 */
package com.jaldedor.rcomobile;

import static com.jaldedor.rcomobile.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order lists: navigation, sorting, accept all, accept selected, and the screens nothing starts. */
public class OrderListJobsTest extends ServerTest {

	@Test
	public void mainScreenOpensEachListAndTheHeadersSwitchBetweenThem() throws Exception {
		// The main screen stays alive under the lists, so the same activity is tapped again at the
		// end of the test.
		Activity main = TestApp.loginAndOpen(server, "42", "1234");

		TestApp.click(main, R.id.btnUnAccepted_m);
		ListActivity unaccepted = nextList("com.jaldedor.rcoMobileUnacceptedOrders");
		assertEquals("UnAccepted", text(unaccepted, R.id.header_title));
		assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), rows(unaccepted));
		// The header buttons read unaccepted, accepted and picked-up counts in that order; 4 3 2
		// matches the row lists checked in this test.
		assertEquals("4 3 2", counts(unaccepted));
		// The header button of the list being shown is disabled.
		assertFalse(unaccepted.findViewById(R.id.btnUnAcceptedCount_h).isEnabled());

		// A header button finishes the current list before the next one opens, so lists do not
		// stack up.
		TestApp.click(unaccepted, R.id.btnAcceptedCount_h);
		assertTrue(unaccepted.isFinishing());
		ListActivity accepted = nextList("com.jaldedor.rcoMobileAcceptedOrders");
		assertEquals("Accepted", text(accepted, R.id.header_title));
		assertEquals(Arrays.asList("1011", "1012", "1013"), rows(accepted));

		TestApp.click(accepted, R.id.btnPickedUpCount_h);
		assertTrue(accepted.isFinishing());
		ListActivity pickedUp = nextList("com.jaldedor.rcoMobilePickedUpOrders");
		assertEquals("Picked Up", text(pickedUp, R.id.header_title));
		assertEquals(Arrays.asList("1021", "1022"), rows(pickedUp));

		TestApp.click(pickedUp, R.id.btnUnAcceptedCount_h);
		assertTrue(pickedUp.isFinishing());
		ListActivity again = nextList("com.jaldedor.rcoMobileUnacceptedOrders");
		// Return closes the list and leaves the main screen to answer the taps below.
		TestApp.click(again, R.id.btnReturn);
		assertTrue(again.isFinishing());

		// next only checks the action of each started intent; these screens are built but not
		// inspected.
		TestApp.click(main, R.id.btnAccepted_m);
		next("com.jaldedor.rcoMobileAcceptedOrders");
		TestApp.click(main, R.id.btnPickedUp_m);
		next("com.jaldedor.rcoMobilePickedUpOrders");
	}

	@Test
	public void sortFieldAndDirectionChosenInSettingsReorderTheRows() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnPickedUp_m);
		ActivityController<ListActivity> pickedUp = next("com.jaldedor.rcoMobilePickedUpOrders");
		// Before any sort is chosen, 1021 comes first.
		assertEquals(Arrays.asList("1021", "1022"), rows(pickedUp.get()));

		chooseInSettings(pickedUp, "Picked up: sort by", "Delivery time");
		// Sorting by delivery time puts 1022 ahead of 1021.
		assertEquals(Arrays.asList("1022", "1021"), rows(pickedUp.get()));
		String deliveryTime = server.getOrder("1022").get("DeliveryTime");
		// The row's SortBy text is Del: followed by the delivery time formatted as
		// OrderDetailJobsTest.shown formats it with this pattern.
		assertEquals("Del: " + OrderDetailJobsTest.shown("MM/dd - h:mm a", deliveryTime), sortBy(pickedUp.get(), 0));

		chooseInSettings(pickedUp, "Picked up: order", "Descending");
		// Descending reverses the delivery-time order back to 1021, 1022.
		assertEquals(Arrays.asList("1021", "1022"), rows(pickedUp.get()));
	}

	@Test
	public void anOrderSentWithoutADeliveryTimeShowsNoneInTheSortedListAndItsDetail() throws Exception {
		server.setOrderField("1021", "DeliveryTime", "");
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnPickedUp_m);
		ActivityController<ListActivity> pickedUp = next("com.jaldedor.rcoMobilePickedUpOrders");

		chooseInSettings(pickedUp, "Picked up: sort by", "Delivery time");
		// With 1021's delivery time blank, it still lists first and is not dropped.
		assertEquals(Arrays.asList("1021", "1022"), rows(pickedUp.get()));
		assertEquals("Del: ", sortBy(pickedUp.get(), 0));
		clickRow(pickedUp.get(), "1021");
		// The blank time shows as a bare label in both the list row and the detail screen.
		assertEquals("Del By: ", text(next("com.jaldedor.rcoMobileOrderDetail").get(), R.id.txtDeliverBy));
	}

	@Test
	public void ordersWithoutAReadyTimeStillListUnderTheReadyTimeSort() throws Exception {
		server.setOrderField("1001", "PickupTime", "");
		server.setOrderField("1011", "PickupTime", "");
		// These values are written before login, and the lists then show the Ready: column as
		// their sort field.
		TestApp.prefs().edit().putString("listPref_u", "2").putString("listPref_a", "2").commit();
		Activity main = TestApp.loginAndOpen(server, "42", "1234");

		TestApp.click(main, R.id.btnUnAccepted_m);
		ListActivity unaccepted = nextList("com.jaldedor.rcoMobileUnacceptedOrders");
		// The order whose pickup time was blanked lists first, with an empty Ready: value.
		assertEquals("1001 Ready: ", rows(unaccepted).get(0) + " " + sortBy(unaccepted, 0));
		TestApp.click(unaccepted, R.id.btnAcceptedCount_h);
		ListActivity accepted = nextList("com.jaldedor.rcoMobileAcceptedOrders");
		assertEquals("1011 Ready: ", rows(accepted).get(0) + " " + sortBy(accepted, 0));
	}

	@Test
	public void unacceptedListAsksForMissingPermissionsInOneRequest() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		// Permissions are denied after login, so only the list screen meets them.
		shadowOf(TestApp.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);

		TestApp.click(main, R.id.btnUnAccepted_m);
		ListActivity unaccepted = nextList("com.jaldedor.rcoMobileUnacceptedOrders");
		// Both permissions appear in the array of the last request, which means they were asked
		// for together.
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA),
				Arrays.asList(shadowOf(unaccepted).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void acceptAllFromTheListAndFromTheMainScreen() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnUnAccepted_m);
		ListActivity unaccepted = nextList("com.jaldedor.rcoMobileUnacceptedOrders");

		TestApp.click(unaccepted, R.id.btnAcceptAll_uo);
		// The result dialog is read while the list is still open; the list finishes only after OK.
		assertEquals("4 Orders Accepted", message());
		assertFalse("the result is read before the list closes", unaccepted.isFinishing());
		pressOk();
		assertTrue(unaccepted.isFinishing());

		server.assignOrder("1901", "42");
		// Syncing brings the newly assigned 1901 in as the single unaccepted order.
		TestApp.sync(main, server);
		assertStatus(2, "1001", "1002", "1003", "1004");
		assertEquals("1", text(main, R.id.txtUnAcceptedCount_m));

		TestApp.click(main, R.id.btnAcceptAll_m);
		assertEquals("1 Orders Accepted", message());
		// Accept all on the main screen moves 1901 over: 0 unaccepted, and 3 accepted + 4 + 1 = 8
		// accepted.
		assertEquals("0 8", text(main, R.id.txtUnAcceptedCount_m) + " " + text(main, R.id.txtAcceptedCount_m));
		// With nothing left unaccepted, the main screen's unaccepted button is disabled.
		assertFalse(main.findViewById(R.id.btnUnAccepted_m).isEnabled());
		// The accept reaches the server only with this sync.
		TestApp.sync(main, server);
		assertEquals(2, server.getOrder("1901").getStatus());
	}

	@Test
	public void acceptSelectedNeedsATickAndTheEmptiedListClosesItself() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnUnAccepted_m);
		ListActivity unaccepted = nextList("com.jaldedor.rcoMobileUnacceptedOrders");

		TestApp.click(unaccepted, R.id.btnAcceptSelected);
		// With nothing ticked, Accept Selected only shows this message.
		assertEquals("Need to select at least 1 order.", message());
		pressOk();

		tick(unaccepted, "1001");
		tick(unaccepted, "1003");
		TestApp.click(unaccepted, R.id.btnAcceptSelected);
		assertEquals("2 Orders Accepted", message());
		pressOk();
		assertEquals(Arrays.asList("1002", "1004"), rows(unaccepted));
		// The two accepted rows leave the list: 4 − 2 = 2 unaccepted, 3 + 2 = 5 accepted, and 2
		// picked up.
		assertEquals("2 5 2", counts(unaccepted));

		tick(unaccepted, "1002");
		tick(unaccepted, "1004");
		TestApp.click(unaccepted, R.id.btnAcceptSelected);
		pressOk();
		// Once the last rows are accepted, OK closes the emptied list.
		assertTrue(unaccepted.isFinishing());

		TestApp.sync(main, server);
		assertStatus(2, "1001", "1002", "1003", "1004");
	}

	@Test
	public void screensThatNothingStartsOpenThroughTheirClass() throws Exception {
		TestApp.loginAndOpen(server, "42", "1234");

		// Started by its class instead of an action, this screen shows the same unaccepted rows
		// and header.
		ListActivity list = (ListActivity) TestApp.start(new Intent(TestApp.app(), rcoMobileUnnAcceptedOrdersList.class)).get();
		assertEquals("UnAccepted", text(list, R.id.header_title));
		assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), rows(list));
		assertEquals("Acme Labs", text(list.getListView().getChildAt(0), R.id.PickupCo));
		tick(list, "1002");
		TestApp.click(list, R.id.btnAcceptSelected);
		assertEquals("1 Orders Accepted", message());
		// The list drops the accepted row while the result dialog is still up, before OK.
		assertEquals(Arrays.asList("1001", "1003", "1004"), rows(list));
		TestApp.click(list, R.id.btnAcceptAll_uo);
		assertEquals("3 Orders Accepted", message());
		pressOk();
		assertTrue(list.isFinishing());

		// Both header screens carry a header title and a ListView under android.R.id.list.
		for (Class<? extends Activity> type : Arrays.asList(rcoMobileHeader.class, rcoMobileListHeader.class)) {
			Activity header = TestApp.start(new Intent(TestApp.app(), type)).get();
			assertNotNull(header.findViewById(R.id.header_title));
			assertTrue(header.findViewById(android.R.id.list) instanceof ListView);
		}
	}

	/** The screen the last tap started: it was asked for through this action, and Android builds it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> next(String action) throws Exception {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call checks the
		// next start; a null intent fails with the expected action named.
		Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
		assertNotNull("nothing started, expected " + action, intent);
		assertEquals(action, intent.getAction());
		// The cast is unchecked: the caller's type argument decides the activity type.
		return (ActivityController<T>) TestApp.start(intent);
	}

	static ListActivity nextList(String action) throws Exception {
		// The explicit type argument is needed because the result is used through get() rather
		// than assigned.
		return OrderListJobsTest.<ListActivity>next(action).get();
	}

	/** The order numbers the list shows, from its rows (activity_ccmobileorderrow), top to bottom. */
	static List<String> rows(ListActivity list) {
		ListView view = list.getListView();
		List<String> orders = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++) {
			// getView with a null convertView builds a fresh row for every position, including
			// rows scrolled off screen.
			orders.add(text(view.getAdapter().getView(i, null, view), R.id.OrderNo));
		}
		return orders;
	}

	static void clickRow(ListActivity list, String orderNo) {
		ListView view = list.getListView();
		int position = rows(list).indexOf(orderNo);
		// ListView holds children only for laid-out rows, so the child index is the position minus
		// the first visible position.
		view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, view.getItemIdAtPosition(position));
		TestApp.idle();
	}

	static void tick(ListActivity list, String orderNo) {
		ListView view = list.getListView();
		int position = rows(list).indexOf(orderNo);
		// setSelection scrolls the row into view, and idling lets the layout run before its child
		// is looked up.
		view.setSelection(position);
		TestApp.idle();
		// The checkbox click toggles, so ticking an order twice leaves it unticked.
		view.getChildAt(position - view.getFirstVisiblePosition()).findViewById(R.id.chkSelected).performClick();
	}

	private static String counts(Activity list) {
		// Returns the three header counts as one string, unaccepted accepted picked-up, e.g. "4 3
		// 2".
		return text(list, R.id.btnUnAcceptedCount_h) + " " + text(list, R.id.btnAcceptedCount_h) + " " + text(list, R.id.btnPickedUpCount_h);
	}

	private static String sortBy(ListActivity list, int position) {
		ListView view = list.getListView();
		// Builds the row with a null convertView, as rows does, and reads its SortBy text.
		return text(view.getAdapter().getView(position, null, view), R.id.SortBy);
	}

	private void assertStatus(int status, String... orders) {
		for (String order : orders) {
			// The order number is the assertion message, so a failure names the order.
			assertEquals(order, status, server.getOrder(order).getStatus());
		}
	}

	static String message() {
		// Reads the latest alert dialog, even if it is no longer showing.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button's click posted, such as closing the list.
		TestApp.idle();
	}

	/** btnSettings, then the driver picks an entry of one list preference on rcoUserPrefs and comes back to the list. */
	private static void chooseInSettings(ActivityController<ListActivity> list, String preference, String entry) throws Exception {
		TestApp.click(list.get(), R.id.btnSettings);
		// The list is paused as Android would when the settings screen covers it.
		list.pause();
		ActivityController<PreferenceActivity> settings = next("com.jaldedor.rcoUserPrefs");
		ListView items = settings.get().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Every preference whose title starts with the given text is clicked; each opens its
			// list of entries in a dialog.
			if (items.getAdapter().getItem(i).toString().startsWith(preference)) {
				items.performItemClick(null, i, items.getItemIdAtPosition(i));
			}
		}
		TestApp.idle();
		ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			// Entries are matched by exact text, and clicking one stores it.
			if (choices.getAdapter().getItem(i).toString().equals(entry)) {
				choices.performItemClick(null, i, i);
			}
		}
		TestApp.idle();
		// The settings screen is torn down before the list resumes, so the list reads the new
		// preference on resume.
		settings.pause().stop().destroy();
		list.resume();
		TestApp.idle();
	}
}
