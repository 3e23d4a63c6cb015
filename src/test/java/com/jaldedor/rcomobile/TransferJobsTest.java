/*
 * Tests transferring orders through the app against the server inherited from ServerTest, always
 * logged in as driver 42 with PIN 1234. The transfer screen is reached in one of two ways: Reject
 * on an accepted order's detail, which gives a single-order transfer, or ticking orders in the
 * picked-up list and tapping Transfer. Each test checks the mode, the title and the driver field
 * that the screen opens with. It then checks what the server records after Transfer or Cancel.
 * Helpers from OrderListJobsTest and OrderDetailJobsTest open the lists and screens, and
 * transferTicked bundles the picked-up path.
 */
package com.jaldedor.rcomobile;

import static com.jaldedor.rcomobile.OrderDetailJobsTest.openDetail;
import static com.jaldedor.rcomobile.OrderListJobsTest.message;
import static com.jaldedor.rcomobile.OrderListJobsTest.next;
import static com.jaldedor.rcomobile.OrderListJobsTest.nextList;
import static com.jaldedor.rcomobile.OrderListJobsTest.pressOk;
import static com.jaldedor.rcomobile.OrderListJobsTest.rows;
import static com.jaldedor.rcomobile.TestApp.text;
import static com.jaldedor.rcomobile.OrderListJobsTest.tick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

/** Transfer of one order from its detail and of the ticked picked-up orders. */
public class TransferJobsTest extends ServerTest {

	@Test
	public void transferOneOrderToTheSuggestedDriver() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		Activity detail = openDetail(main, R.id.btnAccepted_m, "com.jaldedor.rcoMobileAcceptedOrders", "1011", 2);

		// Reject on an accepted order's detail closes the detail and opens the transfer screen.
		TestApp.click(detail, R.id.btnReject_ao);
		assertTrue(detail.isFinishing());
		Activity transfer = next("com.jaldedor.rcoMobileOrderTransfer").get();
		// A detail transfer is marked Single, while the ticked path passes the ids as the Orders
		// extra.
		assertEquals("Single", transfer.getIntent().getStringExtra("Mode"));
		assertEquals("Transfer Order #1011", text(transfer, R.id.txtTitle));
		// Here the driver field arrives filled with 57, while the ticked path leaves it empty.
		assertEquals("57", text(transfer, R.id.edtDriverNo_t));

		// Counting before the tap proves that the transfer itself makes exactly one
		// OrdersFromMobileAndBack call.
		int syncs = server.countCalls("OrdersFromMobileAndBack");
		TestApp.click(transfer, R.id.btnTransferOrder);
		assertTrue(transfer.isFinishing());
		assertEquals(syncs + 1, server.countCalls("OrdersFromMobileAndBack"));
		assertEquals("57", server.getOrder("1011").getDriver());

		// Reopening the accepted list shows that 1011 has left the device, leaving 1012 and 1013.
		TestApp.click(main, R.id.btnAccepted_m);
		assertEquals(Arrays.asList("1012", "1013"), rows(nextList("com.jaldedor.rcoMobileAcceptedOrders")));
	}

	@Test
	public void transferTheTickedPickedUpOrdersToTheDriverTyped() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		TestApp.click(main, R.id.btnPickedUp_m);
		ListActivity pickedUp = nextList("com.jaldedor.rcoMobilePickedUpOrders");

		tick(pickedUp, "1021");
		tick(pickedUp, "1022");
		TestApp.click(pickedUp, R.id.btnTransfer);
		assertTrue(pickedUp.isFinishing());
		Activity transfer = next("com.jaldedor.rcoMobileOrderTransfer").get();
		// The ids arrive in tick order, and the title lists them as "#1021, #1022" on a second
		// line.
		assertArrayEquals(new String[] {"1021", "1022"}, transfer.getIntent().getStringArrayExtra("Orders"));
		assertEquals("Transfer Orders\n#1021, #1022", text(transfer, R.id.txtTitle));
		assertEquals("", text(transfer, R.id.edtDriverNo_t));

		((TextView) transfer.findViewById(R.id.edtDriverNo_t)).setText("57");
		TestApp.click(transfer, R.id.btnTransferOrder);
		assertTrue(transfer.isFinishing());
		for (String order : new String[] {"1021", "1022"}) {
			assertEquals("57", server.getOrder(order).getDriver());
			assertEquals(4, server.getOrder(order).getStatus());
		}

		// TestApp.sync taps Sync until the upload reaches the server, and the refreshed main
		// screen then shows no picked-up orders.
		TestApp.sync(main, server);
		assertEquals("0", text(main, R.id.txtPickedUpCount_m));
		assertFalse(main.findViewById(R.id.btnPickedUp_m).isEnabled());
	}

	@Test
	public void aTickedOrderTheServerRefusesIsReportedAndStaysOnTheDevice() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		// Order 1021 is assigned to driver 77 on the server beforehand, so the server refuses its
		// transfer.
		server.assignOrder("1021", "77");
		Activity transfer = transferTicked(main, "1021", "1022");

		((TextView) transfer.findViewById(R.id.edtDriverNo_t)).setText("57");
		TestApp.click(transfer, R.id.btnTransferOrder);
		assertEquals("The order cannot be transferred to the driver specified.", message());
		// After a refusal the transfer screen stays open, so the driver can retry or cancel.
		assertFalse(transfer.isFinishing());
		TestApp.click(transfer, R.id.btnCancel_t);
		// Cancel leads back to the picked-up list, where 1021 is still listed.
		assertTrue(rows(nextList("com.jaldedor.rcoMobilePickedUpOrders")).contains("1021"));
	}

	@Test
	public void withoutManualTransferTickedOrdersAreRefusedAtOnce() throws Exception {
		// With allowTransfer off for driver 42, the refusal message appears as soon as the
		// transfer screen opens, with no driver typed, and OK closes the screen.
		server.setDriverSetting("42", "allowTransfer", "false");
		Activity transfer = transferTicked(TestApp.loginAndOpen(server, "42", "1234"), "1021");

		assertEquals("Order cannot be transferred.  No transfer driver available.", message());
		pressOk();
		assertTrue(transfer.isFinishing());
	}

	@Test
	public void aRefusedTransferKeepsTheOrderAndCancelReturnsToItsDetail() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		Activity detail = openDetail(main, R.id.btnAccepted_m, "com.jaldedor.rcoMobileAcceptedOrders", "1012", 2);
		TestApp.click(detail, R.id.btnReject_ao);
		Activity transfer = next("com.jaldedor.rcoMobileOrderTransfer").get();

		((TextView) transfer.findViewById(R.id.edtDriverNo_t)).setText("99");
		TestApp.click(transfer, R.id.btnTransferOrder);
		assertEquals("The order cannot be transferred to the driver specified.", message());
		assertFalse(transfer.isFinishing());
		// The server keeps order 1012 with driver 42 after refusing driver 99.
		assertEquals("42", server.getOrder("1012").getDriver());

		TestApp.click(transfer, R.id.btnCancel_t);
		assertTrue(transfer.isFinishing());
		// Cancel on a single-order transfer reopens that order's detail.
		Activity back = next("com.jaldedor.rcoMobileOrderDetail").get();
		assertEquals("#1012", text(back, R.id.header_title));
	}

	@Test
	public void theSyncAfterATransferClearsTheStatusesItSent() throws Exception {
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		// Accept All first leaves statuses queued on the device, which the transfer's sync must
		// send.
		TestApp.click(main, R.id.btnAcceptAll_m);
		Activity detail = openDetail(main, R.id.btnAccepted_m, "com.jaldedor.rcoMobileAcceptedOrders", "1011", 2);
		TestApp.click(detail, R.id.btnReject_ao);
		TestApp.click(next("com.jaldedor.rcoMobileOrderTransfer").get(), R.id.btnTransferOrder);

		assertEquals(2, server.getOrder("1004").getStatus());
		// A new helper reads the app's database directly, to count the statuses still waiting to
		// be sent.
		rcoMobileDBHelper local = new rcoMobileDBHelper(TestApp.app());
		assertEquals("statuses left to send again", 0, local.UnsentOrderStatusCount(local.getReadableDatabase()));
	}

	/** The picked-up list from the main screen, these orders ticked, then Transfer: the transfer screen. */
	private static Activity transferTicked(Activity main, String... orders) throws Exception {
		TestApp.click(main, R.id.btnPickedUp_m);
		ListActivity pickedUp = nextList("com.jaldedor.rcoMobilePickedUpOrders");
		// Orders are ticked in the order given, which is the order they reach the transfer screen
		// in.
		for (String order : orders) {
			tick(pickedUp, order);
		}
		TestApp.click(pickedUp, R.id.btnTransfer);
		return next("com.jaldedor.rcoMobileOrderTransfer").get();
	}
}
