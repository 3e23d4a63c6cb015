/*
 * Walks a driver through the pickup screens against the server in the ServerTest field. login
 * stores the main screen, openOrder and packageList follow the screens each tap starts, and each
 * test ends by syncing from main and checking statuses, reasons, barcodes or packages on the
 * server. Screens are reached by taking started intents off Robolectric's queue with next or
 * nextIntent, so the checks depend on the order of starts. tap refuses hidden or disabled
 * controls, dialog checks the latest alert dialog's title and message, and spinners are read as
 * Cursor rows by column name. restartServer swaps in a server whose data file differs by one
 * regular-expression replacement.
 */
package com.jaldedor.rcomobile;

import static com.jaldedor.rcomobile.TestApp.next;
import static com.jaldedor.rcomobile.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import rcoserver.RcoServer;

/**
 * Pickup: the no-package reason, picking up one or the ticked accepted orders, the location barcode, the package
 * list (scan, add, edit, page, delete) and the package-count mismatch, each run from its screen and control.
 */
public class PickupJobsTest extends ServerTest {

	/**
	 * The main screen from the last login; login must run before openOrder, tap on it or sync.
	 */
	private Activity main;

	@Test
	public void noPackageReasonListsTheLoginReasonsAndRecordsTheChosenOne() throws Exception {
		login("42", "1234");
		Activity detail = openOrder(R.id.btnAccepted_m, "1012");

		tap(detail, R.id.notpickupreason);
		AlertDialog reasons = dialog("Reason for no packages", null);
		Spinner spinner = (Spinner) reasons.findViewById(R.id.no_pkg_reason_spinner);
		// The reasons come from login data and are read by the NoPkgReason column of the spinner's
		// cursor rows.
		assertEquals(Arrays.asList("Customer cancelled", "Not ready", "Other"), items(spinner, "NoPkgReason"));
		select(spinner, "Other");
		TextView info = (TextView) reasons.findViewById(R.id.no_pkg_additional_info_edit_text);
		// Choosing Other shows the additional-info field.
		assertEquals(View.VISIBLE, info.getVisibility());
		press(reasons, DialogInterface.BUTTON_POSITIVE);
		// Done with Other and an empty info field gives this warning.
		press(dialog("Warning", "Additional Info should not be empty"), DialogInterface.BUTTON_POSITIVE);

		// The reason dialog is opened again, with Other chosen and the info filled in.
		tap(detail, R.id.notpickupreason);
		reasons = dialog("Reason for no packages", null);
		select((Spinner) reasons.findViewById(R.id.no_pkg_reason_spinner), "Other");
		((TextView) reasons.findViewById(R.id.no_pkg_additional_info_edit_text)).setText("Driver's gate locked");
		press(reasons, DialogInterface.BUTTON_POSITIVE);
		// Recording a reason from the detail leaves the detail open.
		assertFalse(detail.isFinishing());

		TestApp.sync(main, server);
		RcoServer.Order order = server.getOrder("1012");
		// The order stays at status 2 on the server, while the reason reaches it as id 3 with its
		// text.
		assertEquals(2, order.getStatus());
		assertEquals("3", order.getNoPkgReasonId());
		assertEquals("Driver's gate locked", order.getNoPkgAddInfo());
	}

	@Test
	public void pickUpOneOrderWithScanningOff() throws Exception {
		server.assignOrder("2002", "42");
		// 2002 is assigned and set to status 2 before login, so it appears in the accepted list.
		server.setOrderStatus("2002", 2);
		login("42", "1234");
		// With scanning off, Pick Up completes from the detail without the location-barcode
		// screen.
		TestApp.prefs().edit().putBoolean("chkDisableScanning", true).commit();

		Activity detail = openOrder(R.id.btnAccepted_m, "2002");
		tap(detail, R.id.btnPickUp_ao);
		// The detail refuses to pick up 2002 and stays open.
		dialog("Pickup Failed", "The order is not ready for pickup.");
		assertFalse(detail.isFinishing());

		detail = openOrder(R.id.btnAccepted_m, "1011");
		tap(detail, R.id.btnPickUp_ao);
		// 1011 is picked up at once and its detail closes.
		assertTrue(detail.isFinishing());

		detail = openOrder(R.id.btnAccepted_m, "1012");
		tap(detail, R.id.btnPickUp_ao);
		// 1012 has no packages, so Pick Up asks for the reason first.
		AlertDialog reasons = dialog("Reason for no packages", null);
		select((Spinner) reasons.findViewById(R.id.no_pkg_reason_spinner), "Not ready");
		press(reasons, DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		// After the reason, the pickup completes without starting another screen.
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());

		TestApp.sync(main, server);
		// After the sync only 2002 is still at status 2; 1011 and 1012 are at 4, and 1012 carries
		// reason id 1 for Not ready.
		assertEquals(2, server.getOrder("2002").getStatus());
		assertEquals(4, server.getOrder("1011").getStatus());
		assertEquals(4, server.getOrder("1012").getStatus());
		assertEquals("1", server.getOrder("1012").getNoPkgReasonId());
	}

	@Test
	public void anOrderSentWithoutAReadyTimeCanBePickedUp() throws Exception {
		server.setOrderField("1011", "PickupTime", "");
		login("42", "1234");
		TestApp.prefs().edit().putBoolean("chkDisableScanning", true).commit();

		Activity detail = openOrder(R.id.btnAccepted_m, "1011");
		// A blank pickup time shows as a bare label, and the order can still be picked up.
		assertEquals("Ready: ", text(detail, R.id.txtReadyBy));
		tap(detail, R.id.btnPickUp_ao);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void pickUpTickedOrdersWithScanningOff() throws Exception {
		server.assignOrder("2002", "42");
		server.setOrderStatus("2002", 2);
		login("42", "1234");
		TestApp.prefs().edit().putBoolean("chkDisableScanning", true).commit();
		tap(main, R.id.btnAccepted_m);
		Activity list = next();

		tap(list, R.id.btnPickUpSelected);
		// With nothing ticked, only this message appears.
		dialog("Results", "Need to select at least 1 order.");
		// tick sets the checkboxes exactly, so later calls untick orders from earlier ones.
		tick(list, "2002", "1011");
		tap(list, R.id.btnPickUpSelected);
		// One order that is not ready refuses the whole batch and is named in the message; 1011
		// stays in the list until the pickup at 759.
		dialog("Pickup Failed", "The order 2002 is not ready for pickup now.");
		tick(list, "1011", "1012");
		tap(list, R.id.btnPickUpSelected);
		// A batch holding a zero-package order is refused with this dialog instead of a reason
		// prompt.
		dialog("No Packages", "One or more orders contain zero packages");
		tick(list, "1011", "1013");
		tap(list, R.id.btnPickUpSelected);
		dialog("Results", "2 Orders Picked Up");
		// 1011 and 1013 leave the list; 2002 and 1012 stay.
		assertEquals(Arrays.asList("2002", "1012"), rows(list));

		tick(list, "1012");
		// Ticked alone, the zero-package order 1012 gets the reason dialog.
		tap(list, R.id.btnPickUpSelected);
		AlertDialog reasons = dialog("Reason for no packages", null);
		select((Spinner) reasons.findViewById(R.id.no_pkg_reason_spinner), "Customer cancelled");
		press(reasons, DialogInterface.BUTTON_POSITIVE);
		dialog("Results", "1 Orders Picked Up");
		assertEquals(Arrays.asList("2002"), rows(list));

		TestApp.sync(main, server);
		for (String orderNo : new String[] {"1011", "1012", "1013"}) {
			assertEquals(orderNo, 4, server.getOrder(orderNo).getStatus());
		}
		// Customer cancelled reaches the server as reason id 2, and 2002 is still at status 2.
		assertEquals("2", server.getOrder("1012").getNoPkgReasonId());
		assertEquals(2, server.getOrder("2002").getStatus());
	}

	@Test
	public void tickedOrderWithoutAReadyTimeIsPickedUp() throws Exception {
		server.setOrderField("1011", "PickupTime", "");
		login("42", "1234");
		TestApp.prefs().edit().putBoolean("chkDisableScanning", true).commit();
		tap(main, R.id.btnAccepted_m);
		Activity list = next();

		tick(list, "1011");
		tap(list, R.id.btnPickUpSelected);
		// The blank pickup time does not stop a ticked pickup.
		dialog("Results", "1 Orders Picked Up");
	}

	@Test
	public void reasonSyncedEarlierIsOfferedAgainWhenTheTickedOrderIsPickedUp() throws Exception {
		login("42", "1234");
		tap(openOrder(R.id.btnAccepted_m, "1012"), R.id.notpickupreason);
		AlertDialog reasons = dialog("Reason for no packages", null);
		select((Spinner) reasons.findViewById(R.id.no_pkg_reason_spinner), "Other");
		((TextView) reasons.findViewById(R.id.no_pkg_additional_info_edit_text)).setText("Gate locked");
		press(reasons, DialogInterface.BUTTON_POSITIVE);
		// The reason and its text are synced before the list pickup below.
		TestApp.sync(main, server);

		TestApp.prefs().edit().putBoolean("chkDisableScanning", true).commit();
		tap(main, R.id.btnAccepted_m);
		Activity list = next();
		tick(list, "1012");
		tap(list, R.id.btnPickUpSelected);
		reasons = dialog("Reason for no packages", null);
		// The earlier reason comes back preselected, along with its additional info.
		Cursor chosen = (Cursor) ((Spinner) reasons.findViewById(R.id.no_pkg_reason_spinner)).getSelectedItem();
		assertEquals("Other", chosen.getString(chosen.getColumnIndex("NoPkgReason")));
		assertEquals("Gate locked", ((TextView) reasons.findViewById(R.id.no_pkg_additional_info_edit_text)).getText().toString());
		press(reasons, DialogInterface.BUTTON_POSITIVE);
		dialog("Results", "1 Orders Picked Up");
	}

	@Test
	public void locationBarcodeIsStoredForTheOrderOrEveryUnscannedOrder() throws Exception {
		login("42", "1234");
		Activity detail = openOrder(R.id.btnAccepted_m, "1011");
		// With scanning on, Pick Up opens the location-barcode screen in Edit mode.
		tap(detail, R.id.btnPickUp_ao);
		Intent intent = nextIntent();
		assertEquals(rcoMobileLocationBarcodeScan.class.getName(), screenOf(intent));
		assertEquals("Edit", intent.getStringExtra("Mode"));
		Activity scan = TestApp.start(intent).get();
		assertEquals("Selected Order: #1011", text(scan, R.id.lblOrders));

		// TestApp.scan makes the tap and answers the scanner with this code; a toast shows the
		// result.
		TestApp.scan(scan, () -> tap(scan, R.id.btnScan), "LOC-1011");
		assertEquals("Scan Result: LOC-1011", ShadowToast.getTextOfLatestToast());
		assertEquals("LOC-1011", text(scan, R.id.txtBarcode));
		tap(scan, R.id.btnScan);
		// A second scan with a barcode already present asks first; Yes starts the scanner again.
		press(dialog("Warning", "Barcode Data Already Present. Do you Wish to Replace it?"), DialogInterface.BUTTON_POSITIVE);
		// Cancelling that scan keeps the earlier barcode.
		cancelScan(scan);
		assertEquals("LOC-1011", text(scan, R.id.txtBarcode));
		// Return starts the detail screen for the same order.
		tap(scan, R.id.btnReturn);
		intent = nextIntent();
		assertEquals(rcoMobileOrderDetail.class.getName(), screenOf(intent));
		assertEquals("1011", intent.getStringExtra("OrderNo"));

		tap(main, R.id.btnAccepted_m);
		Activity list = next();
		tick(list, "1011", "1013");
		tap(list, R.id.btnPickUpSelected);
		intent = nextIntent();
		assertEquals("Multi", intent.getStringExtra("Mode"));
		// Multi mode lists only 1013 as unscanned, because 1011 already has its location barcode.
		assertArrayEquals(new String[] {"1013"}, intent.getStringArrayExtra("UnscannedOrders"));
		Activity multi = TestApp.start(intent).get();
		TestApp.scan(multi, () -> tap(multi, R.id.btnScan), "DOCK-7");
		tap(multi, R.id.btnContinue);
		intent = nextIntent();
		assertEquals(rcoMobilePackageList.class.getName(), screenOf(intent));
		// Continue opens the package list for both ticked orders.
		assertArrayEquals(new String[] {"1011", "1013"}, intent.getStringArrayExtra("Orders"));

		TestApp.sync(main, server);
		assertEquals("LOC-1011", server.getOrder("1011").getLocationBarcode());
		assertEquals("DOCK-7", server.getOrder("1013").getLocationBarcode());
		// Each order keeps its own barcode after the sync; 1012 was never scanned, so its barcode
		// is empty.
		assertEquals("", server.getOrder("1012").getLocationBarcode());
	}

	@Test
	public void packageListContinueAndBackCompleteThePickup() throws Exception {
		login("42", "1234");
		String warning = "WARNING: All Packages Have Not Been Scanned. Do you wish to Complete the Pick Up?";
		Activity list = packageList("1011");
		assertEquals(3, rows(list).size());
		// Back with unscanned packages asks for confirmation; No returns to the order's detail.
		list.onBackPressed();
		TestApp.idle();
		press(dialog("Warning", warning), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(rcoMobileOrderDetail.class.getName(), screenOf(nextIntent()));

		list = packageList("1011");
		tap(list, R.id.btnContinue);
		press(dialog("Warning", warning), DialogInterface.BUTTON_POSITIVE);
		// Continue and Yes complete 1011's pickup, and no further screen starts.
		assertTrue(list.isFinishing());
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());

		list = packageList("1013");
		tap(list, R.id.btnContinue);
		press(dialog("Warning", warning), DialogInterface.BUTTON_POSITIVE);
		Intent photos = nextIntent();
		// For 1013, the pickup goes on to the photo screen for that order.
		assertEquals(CaptureMultiImg.class.getName(), screenOf(photos));
		assertEquals("1013", photos.getStringExtra("OrderNo"));

		TestApp.sync(main, server);
		assertEquals(4, server.getOrder("1011").getStatus());
		assertEquals(4, server.getOrder("1013").getStatus());
	}

	@Test
	public void packageListWithoutPackagesAsksTheReasonBeforeThePickup() throws Exception {
		login("42", "1234");
		Activity list = packageList("1012");
		// With no packages, Continue asks for the reason before the completion question.
		tap(list, R.id.btnContinue);
		AlertDialog reasons = dialog("Reason for no packages", null);
		select((Spinner) reasons.findViewById(R.id.no_pkg_reason_spinner), "Customer cancelled");
		press(reasons, DialogInterface.BUTTON_POSITIVE);
		press(dialog("Warning", "Do you wish to Complete the Pick Up?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());

		TestApp.sync(main, server);
		assertEquals(4, server.getOrder("1012").getStatus());
		// The pickup is stored as status 4, with Customer cancelled as reason id 2.
		assertEquals("2", server.getOrder("1012").getNoPkgReasonId());
	}

	@Test
	public void multiModePickupOfOneOrderTakesNoPhotosOutsideItsPhotoWindow() throws Exception {
		// Moves the photo window in the server data from around now to a day ahead.
		restartServer(Pattern.quote("StartTime=\"now-1d\" EndTime=\"now+1d\""), "StartTime=\"now+1d\" EndTime=\"now+2d\"");
		login("42", "1234");
		tap(main, R.id.btnAccepted_m);
		Activity accepted = next();
		tick(accepted, "1013");
		tap(accepted, R.id.btnPickUpSelected);
		Activity scan = next();
		tap(scan, R.id.btnContinue);
		press(dialog("Warning", "Do you wish to continue without scanning the location barcode?"), DialogInterface.BUTTON_POSITIVE);
		Activity list = next();
		tap(list, R.id.btnContinue);
		// The warning's message is not checked; Yes completes the pickup.
		press(dialog("Warning", null), DialogInterface.BUTTON_POSITIVE);

		assertTrue(list.isFinishing());
		// Outside the photo window, no photo screen starts after the pickup.
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
		TestApp.sync(main, server);
		assertEquals(4, server.getOrder("1013").getStatus());
	}

	@Test
	public void scanningAPackageBarcodeOpensThatPackageOrOffersToAddOne() throws Exception {
		login("42", "1234");
		Activity list = packageList("1011");
		TestApp.scan(list, () -> tap(list, R.id.btnScanPackage), "BC101102");
		// A known package barcode opens that package's detail in EditView, marked as scanned.
		Intent intent = nextIntent();
		assertEquals("EditView", intent.getStringExtra("Type"));
		assertEquals("101102", intent.getStringExtra("PackageID"));
		assertTrue(intent.getBooleanExtra("Scanned", false));
		Activity edit = TestApp.start(intent).get();
		assertEquals("BC101102", text(edit, R.id.txtBarcode));
		// It is the second of the order's three packages.
		assertEquals("Pkg: 2/3", text(edit, R.id.txtPieceCount));

		Activity again = packageList("1011");
		TestApp.scan(again, () -> tap(again, R.id.btnScanPackage), "BC999");
		// An unknown barcode offers to add a package; Yes opens AddView with the scanned code as
		// its barcode.
		AlertDialog notFound = dialog("Not Found", "Barcode 'BC999' Not Found.  Do you wish to Add a new Package?");
		press(notFound, DialogInterface.BUTTON_POSITIVE);
		intent = nextIntent();
		assertEquals("AddView", intent.getStringExtra("Type"));
		assertEquals("BC999", intent.getStringExtra("Barcode"));
		Activity add = TestApp.start(intent).get();
		assertEquals("BC999", text(add, R.id.txtBarcode));
	}

	@Test
	public void addPackagesWithTheLoginTypesAndTheirStandardDimensions() throws Exception {
		login("42", "1234");
		Activity list = packageList("1012");
		tap(list, R.id.btnAddPackage);
		Activity add = next();
		Spinner types = (Spinner) add.findViewById(R.id.spnPackageType);
		// The package types come from login data and are read by the Description column.
		assertEquals(Arrays.asList("Box", "Envelope", "Location"), items(types, "Description"));
		// dimensions reads weight, width, length and height, so the Box defaults are weight 5 and
		// 12 on each side.
		assertEquals("5 12 12 12", dimensions(add));
		select(types, "Envelope");
		assertEquals("1 10 13 1", dimensions(add));
		((TextView) add.findViewById(R.id.txtWeight)).setText("");
		tap(add, R.id.btnWgAdd);
		// An emptied weight counts as 0, and + makes it 1.
		assertEquals("1", text(add, R.id.txtWeight));
		tap(add, R.id.btnWgAdd);
		tap(add, R.id.btnWSub);
		tap(add, R.id.btnLAdd);
		tap(add, R.id.btnHAdd);
		tap(add, R.id.btnHSub);
		tap(add, R.id.btnHSub);
		tap(add, R.id.btnHSub);
		// Weight 1+1 = 2, width 10−1 = 9, length 13+1 = 14, height 1+1−1−1 = 0; the third minus
		// leaves the height at 0.
		assertEquals("2 9 14 0", dimensions(add));
		((TextView) add.findViewById(R.id.txtPkgCount)).setText("2");
		// A count of 2 saves two packages, and the package list opens again.
		tap(add, R.id.btnEditPkg);

		list = next();
		// Both new package rows belong to order 1012.
		assertEquals(Arrays.asList("1012", "1012"), rows(list));
		tap(list, R.id.btnContinue);
		press(dialog("Warning", null), DialogInterface.BUTTON_POSITIVE);
		TestApp.sync(main, server);
		List<RcoServer.Pkg> packages = server.getOrder("1012").getPackages();
		assertEquals(2, packages.size());
		for (RcoServer.Pkg pkg : packages) {
			assertTrue(pkg.isManual());
			assertEquals("2", pkg.getTypeId());
			// Both packages reach the server as manual packages of type id 2, with the adjusted
			// sizes.
			assertEquals("2 9 14 0", pkg.getWeight() + " " + pkg.getWidth() + " " + pkg.getLength() + " " + pkg.getHeight());
		}
		assertEquals(4, server.getOrder("1012").getStatus());
	}

	@Test
	public void viewEditAndPagePackagesAndScanIntoTheBarcodeField() throws Exception {
		// Setting 1004 to status 2 puts it in the accepted list, where Pick Up can reach its
		// packages.
		server.setOrderStatus("1004", 2);
		login("42", "1234");
		Activity list = packageList("1011");
		open(list, 0);
		Activity detail = next();
		assertEquals("Pkg: 1/3", text(detail, R.id.txtPieceCount));
		assertEquals("EDIT", text(detail, R.id.btnEditPkg));
		// Next and Prev page through the order's packages on the same screen.
		tap(detail, R.id.btnNext);
		assertEquals("Pkg: 2/3", text(detail, R.id.txtPieceCount));
		assertEquals("BC101102", text(detail, R.id.txtBarcode));
		tap(detail, R.id.btnPrev);
		assertEquals("BC101101", text(detail, R.id.txtBarcode));
		tap(detail, R.id.btnEditPkg);
		// Edit switches the button to SAVE and enables the condition and exception spinners.
		assertEquals("SAVE", text(detail, R.id.btnEditPkg));
		Spinner condition = (Spinner) detail.findViewById(R.id.spnCondition);
		Spinner exception = (Spinner) detail.findViewById(R.id.spnException);
		assertTrue(condition.isEnabled() && exception.isEnabled());
		condition.setSelection(1);
		exception.setSelection(2);
		// Save switches the button back to EDIT; the chosen positions reach the server as
		// condition 1 and exception 2.
		tap(detail, R.id.btnEditPkg);
		assertEquals("EDIT", text(detail, R.id.btnEditPkg));

		Activity envelope = packageList("1004");
		open(envelope, 0);
		Activity edit = next();
		assertEquals("0.2", text(edit, R.id.txtWeight));
		tap(edit, R.id.btnEditPkg);
		// In edit mode, a tap on the barcode field starts the scanner and fills the field.
		TestApp.scan(edit, () -> tap(edit, R.id.txtBarcode), "BC100401");
		assertEquals("BC100401", text(edit, R.id.txtBarcode));
		tap(edit, R.id.txtBarcode);
		// A second tap asks before replacing, and cancelling the scan keeps the barcode.
		press(dialog("Warning", "Barcode Data Already Present Do you Wish to Replace it?"), DialogInterface.BUTTON_POSITIVE);
		cancelScan(edit);
		assertEquals("BC100401", text(edit, R.id.txtBarcode));
		tap(edit, R.id.btnEditPkg);
		tap(edit, R.id.btnPkgReturn);
		ActivityController<? extends Activity> scannedList = TestApp.start(nextIntent());
		// The pause and resume make the list reload, so it sees the newly scanned package.
		scannedList.pause().resume();   // the screen goes off and on, and the list reloads
		TestApp.idle();
		tap(scannedList.get(), R.id.btnContinue);   // every package scanned: no warning
		assertTrue(scannedList.get().isFinishing());

		TestApp.sync(main, server);
		RcoServer.Pkg box = server.getOrder("1011").getPackage("1", "1");
		assertEquals("1", box.getCondition());
		assertEquals("2", box.getException());
		// The scanned barcode, its scanned flag and the weight all reach the server for 1004's
		// package.
		RcoServer.Pkg scanned = server.getOrder("1004").getPackage("2", "1");
		assertEquals("BC100401", scanned.getBarcode());
		assertTrue(scanned.isScanned());
		assertEquals("0.2", scanned.getWeight());
		assertEquals(4, server.getOrder("1004").getStatus());
	}

	@Test
	public void deletePackageLeavesTheListAndReachesTheServer() throws Exception {
		login("42", "1234");
		Activity list = packageList("1011");
		open(list, 1);
		Activity detail = next();
		assertEquals("BC101102", text(detail, R.id.txtBarcode));
		tap(detail, R.id.btnPkgDelete);
		// Delete returns to the package list, which is one row shorter.
		list = next();
		assertEquals(2, rows(list).size());

		TestApp.sync(main, server);
		RcoServer.Order order = server.getOrder("1011");
		assertEquals(2, order.getPackages().size());
		assertEquals("101102", order.getDeletedPackages().get(0).getPackageId());
		// The server keeps the deleted package with status 0, apart from the two packages left.
		assertEquals("0", order.getDeletedPackages().get(0).getStatus());
	}

	@Test
	public void packageCountMismatchWarnsThenRecordsTheMismatch() throws Exception {
		login("42", "1234");
		Activity mismatch = mismatchScreen("1021");
		assertEquals("Order #1021", text(mismatch, R.id.txtOrderNo));
		// The label shows each package type with its count for 1021.
		assertEquals("Box:  2 pcs", text(mismatch, R.id.txtPkgsLbl));
		Spinner reasons = (Spinner) mismatch.findViewById(R.id.spnReason);
		// Mismatch reasons come from login data and are read by the MismatchReason column.
		assertEquals(Arrays.asList("Extra package", "Other", "Package missing"), items(reasons, "MismatchReason"));

		tap(mismatch, R.id.btnContinue);
		// An empty final count is refused first.
		press(dialog("Warning", "Final Count should not be empty"), DialogInterface.BUTTON_POSITIVE);
		((TextView) mismatch.findViewById(R.id.txtFinalPkgCount)).setText("3000000000");
		tap(mismatch, R.id.btnContinue);
		// 3000000000 is above Integer.MAX_VALUE, and the screen refuses it as not a valid number.
		press(dialog("Warning", "Final Count is not a valid number"), DialogInterface.BUTTON_POSITIVE);
		((TextView) mismatch.findViewById(R.id.txtFinalPkgCount)).setText("1");
		select(reasons, "Other");
		tap(mismatch, R.id.btnContinue);
		// With a count of 1 and Other chosen, the additional info is still required.
		press(dialog("Warning", "Additional Info should not be empty"), DialogInterface.BUTTON_POSITIVE);
		((TextView) mismatch.findViewById(R.id.txtAdditionalInfo)).setText("One box lost");
		tap(mismatch, R.id.btnContinue);
		Intent detail = nextIntent();
		assertEquals(rcoMobileOrderDetail.class.getName(), screenOf(detail));
		// A valid entry opens the detail screen with Type 4.
		assertEquals(4, detail.getIntExtra("Type", 0));

		Activity again = mismatchScreen("1021");
		// Opening the screen again shows the saved count, reason and info.
		assertEquals("1", text(again, R.id.txtFinalPkgCount));
		Cursor reason = (Cursor) ((Spinner) again.findViewById(R.id.spnReason)).getSelectedItem();
		assertEquals("Other", reason.getString(reason.getColumnIndex("MismatchReason")));
		assertEquals("One box lost", text(again, R.id.txtAdditionalInfo));
		tap(again, R.id.btnReturn);
		// Return goes back to the package list.
		assertEquals(rcoMobilePackageList.class.getName(), screenOf(nextIntent()));

		TestApp.sync(main, server);
		RcoServer.Order order = server.getOrder("1021");
		// The count, info and reason (id 3 for Other) reach the server with the sync.
		assertEquals("3", order.getMismatchReasonId());
		assertEquals("One box lost", order.getMismatchInfo());
		assertEquals("1", order.getFinalCount());
	}

	@Test
	public void packageCountMismatchNeedsAReason() throws Exception {
		// (?s) lets .* span lines, so the whole mismatchReasons element is emptied and login
		// brings no reasons.
		restartServer("(?s)<mismatchReasons>.*</mismatchReasons>", "<mismatchReasons/>");
		login("42", "1234");
		Activity mismatch = mismatchScreen("1021");
		((TextView) mismatch.findViewById(R.id.txtFinalPkgCount)).setText("1");
		tap(mismatch, R.id.btnContinue);
		dialog("Warning", "Reason should not be empty");
		// With a count but no reason to choose, Continue warns and the screen stays open.
		assertFalse(mismatch.isFinishing());
	}

	@Test
	public void scanLocationBarcodeScreenPicksUpItsOrderReturnsToTheDetailAndLooksUpScannedPackages() throws Exception {
		login("42", "1234");
		Intent intent = new Intent(TestApp.app(), rcoMobileScanLocationBarcode.class)
				.putExtra("OrderNo", "1011").putExtra("OrderType", 2).putExtra("Mode", "Edit");
		Activity screen = TestApp.start(intent).get();
		tap(screen, R.id.btnPKLReturn);
		Intent back = nextIntent();
		// Return starts the detail through its action, not by class.
		assertEquals("com.jaldedor.rcoMobileOrderDetail", back.getAction());
		assertEquals("1011", back.getStringExtra("OrderNo"));
		assertEquals(2, back.getIntExtra("Type", 0));

		screen = TestApp.start(intent).get();
		tap(screen, R.id.btnContinue);
		// Continue picks up the order and closes the screen.
		assertTrue(screen.isFinishing());
		TestApp.sync(main, server);
		assertEquals(4, server.getOrder("1011").getStatus());

		// The same intent builds a fresh screen; scanning a known package opens its detail, as the
		// package list does.
		Activity known = TestApp.start(intent).get();
		TestApp.scan(known, () -> tap(known, R.id.btnScanPackage), "BC101102");
		Intent detail = nextIntent();
		assertEquals("EditView", detail.getStringExtra("Type"));
		assertEquals("101102", detail.getStringExtra("PackageID"));
		assertTrue(detail.getBooleanExtra("Scanned", false));

		Activity unknown = TestApp.start(intent).get();
		TestApp.scan(unknown, () -> tap(unknown, R.id.btnScanPackage), "BC999");
		// An unknown barcode offers to add a package here too.
		press(dialog("Not Found", "Barcode 'BC999' Not Found.  Do you wish to Add a new Package?"), DialogInterface.BUTTON_POSITIVE);
		Intent add = nextIntent();
		assertEquals("AddView", add.getStringExtra("Type"));
		assertEquals("BC999", add.getStringExtra("Barcode"));
	}

	// ---- the driver's way through the screens

	private void login(String driver, String pin) throws Exception {
		// Keeps the main screen; every helper that syncs or opens lists works from it.
		main = TestApp.loginAndOpen(server, driver, pin);
	}

	/** The stand-in server again, on a copy of its data file with one change (a regular expression replaced). */
	private void restartServer(String regex, String replacement) throws Exception {
		String data = new String(Files.readAllBytes(Paths.get("stubs/server/rcoserver-data.xml")), StandardCharsets.UTF_8);
		String changed = data.replaceAll(regex, replacement);
		// Fails if the expression matched nothing, so a test never runs on unchanged data.
		assertFalse(changed.equals(data));
		Path copy = Files.createTempFile("rcoserver-data", ".xml");
		// The copy is deleted when the JVM exits.
		copy.toFile().deleteOnExit();
		Files.write(copy, changed.getBytes(StandardCharsets.UTF_8));
		server.stop();
		// The old server is stopped before the new one starts on the copy.
		server = RcoServer.start(0, copy);
	}

	/** A main-screen list button, then the order's row: its detail screen. */
	private Activity openOrder(int listButton, String orderNo) throws Exception {
		tap(main, listButton);
		Activity list = next();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are found by item id equal to the order number parsed as a long; every matching
			// row is clicked.
			if (rows.getItemIdAtPosition(i) == Long.parseLong(orderNo)) {
				rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
			}
		}
		// The started detail screen is built and returned.
		return next();
	}

	/** Pick Up on the accepted order's detail (scanning on), then Continue without a location barcode. */
	private Activity packageList(String orderNo) throws Exception {
		tap(openOrder(R.id.btnAccepted_m, orderNo), R.id.btnPickUp_ao);
		Activity scan = next();
		tap(scan, R.id.btnContinue);
		// Continuing without a location barcode asks first; Yes opens the package list.
		press(dialog("Warning", "Do you wish to continue without scanning the location barcode?"), DialogInterface.BUTTON_POSITIVE);
		return next();
	}

	/** Deliver on the picked-up order's detail (scanning on), then the package list's count-exception button. */
	private Activity mismatchScreen(String orderNo) throws Exception {
		tap(openOrder(R.id.btnPickedUp_m, orderNo), R.id.btnDeliver_pu);
		Activity list = next();
		// The count-exception button must be visible on the delivery package list.
		assertEquals(View.VISIBLE, list.findViewById(R.id.btnBagCountExceptions).getVisibility());
		tap(list, R.id.btnBagCountExceptions);
		return next();
	}

	/** The driver backs out of the scanner app without reading a code. */
	private static void cancelScan(Activity screen) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// The scanner is asked for through the zxing SCAN action; RESULT_CANCELED stands for
		// backing out of it.
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		TestApp.idle();
	}

	private static Intent nextIntent() {
		Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
		// Takes the intent off Robolectric's queue; a null intent fails with this message.
		assertNotNull("no screen was started", intent);
		return intent;
	}

	/** The screen that Android opens for this intent, explicit or through its action. */
	private static String screenOf(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		// Without a component, the action is resolved through the package manager to the activity
		// Android would open.
		return TestApp.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	/** A tap as the driver can make it: only on a shown, enabled control. */
	private static void tap(Activity screen, int id) {
		View view = screen.findViewById(id);
		// The failure names the control's resource entry.
		assertTrue(screen.getResources().getResourceEntryName(id) + " is not usable", view.isShown() && view.isEnabled());
		TestApp.click(screen, id);
	}

	/** Sets the rows' checkboxes as the driver would, scrolling to each row: ticked for these orders, else not. */
	private static void tick(Activity list, String... orderNos) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		List<String> wanted = Arrays.asList(orderNos);
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row is scrolled into view and laid out before its checkbox is read.
			rows.setSelection(i);
			TestApp.idle();
			View row = rows.getChildAt(i - rows.getFirstVisiblePosition());
			CheckBox box = (CheckBox) row.findViewById(R.id.chkSelected);
			// The checkbox is clicked only when its state differs from the wanted one, so unlisted
			// orders end up unticked.
			if (box.isChecked() != wanted.contains(((TextView) row.findViewById(R.id.OrderNo)).getText().toString())) {
				box.performClick();
			}
		}
	}

	/** The order numbers of a list's rows (order or package rows). */
	private static List<String> rows(Activity list) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		List<String> orderNos = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			Cursor row = (Cursor) rows.getItemAtPosition(i);
			// Package rows carry an OrderNo column too, so a package list of order 1012 reads 1012
			// for each row.
			orderNos.add(row.getString(row.getColumnIndex("OrderNo")));
		}
		return orderNos;
	}

	private static void open(Activity list, int position) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// getChildAt(position) counts from the first laid-out child, so it picks the right row
		// only while the list is at its top.
		rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
		TestApp.idle();
	}

	private static String dimensions(Activity detail) {
		// Returns weight width length height as one string, e.g. "5 12 12 12".
		return text(detail, R.id.txtWeight) + " " + text(detail, R.id.txtWidth) + " " + text(detail, R.id.txtLength) + " "
				+ text(detail, R.id.txtHeight);
	}

	/** The showing alert dialog, with this title and (unless null) this message. */
	private static AlertDialog dialog(String title, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		assertTrue("the dialog is not showing", dialog.isShowing());
		// String.valueOf turns a missing title into the string "null", which then fails the
		// comparison.
		assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
		if (message != null) {
			// A null message skips this check for dialogs whose text varies.
			assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
		}
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the button's click posted.
		TestApp.idle();
	}

	private static List<String> items(Spinner spinner, String column) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			Cursor row = (Cursor) spinner.getItemAtPosition(i);
			// Reads one named column from each cursor row in the spinner.
			items.add(row.getString(row.getColumnIndex(column)));
		}
		return items;
	}

	private static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			Cursor row = (Cursor) spinner.getItemAtPosition(i);
			for (int c = 0; c < row.getColumnCount(); c++) {
				// Any column of the row may match, so the first row with the text anywhere is
				// chosen.
				if (item.equals(row.getString(c))) {
					spinner.setSelection(i);
					// Idling runs the selection callbacks the spinner posts, such as showing the
					// info field.
					TestApp.idle();
					return;
				}
			}
		}
		// No row held the text, so the test fails.
		throw new AssertionError(item + " is not in the spinner");
	}
}
