package com.jaldedor.rcomobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The admin's jobs: the password-gated settings and the e-mailed device log. */
public class AdminJobsTest extends ServerTest {

	@Test
	public void adminPasswordOpensSettingsThatTheAppThenUses() throws Exception {
		TestApp.prepareDevice();
		TestApp.prefs().edit().putString("CCServerURL", "localhost:1").commit(); // an old, dead address
		Activity login = TestApp.start(TestApp.launcherIntent()).get();

		enterAdminPassword(login, "1111");
		assertEquals("Invalid Password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());

		enterAdminPassword(login, "0863");
		Intent settings = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals("com.jaldedor.rcoAppPreferenceActivity", settings.getAction());
		PreferenceActivity admin = (PreferenceActivity) TestApp.start(settings).get();
		type(admin, "CCServerURL", server.getAddress());
		type(admin, "PIN", "1234");
		tap(admin, "useSSL");
		tap(admin, "chkHideExit");
		assertEquals(server.getAddress(), admin.findPreference("CCServerURL").getSummary().toString());
		assertEquals("****", admin.findPreference("PIN").getSummary().toString());

		// The login goes to the address and scheme saved there, and the main screen hides Exit.
		Intent next = TestApp.login(login, "42", "1234");
		assertEquals("com.jaldedor.rcoMobileMainScreen", next.getAction());
		Activity main = TestApp.openBinding(next, com.jaldedor.rcomobile.services.rcoMobileSyncService.class);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnExit_m).getVisibility());
	}

	@Test
	public void emailLogHandsTheDeviceLogToAnEmailApp() throws Exception {
		TestApp.prepareDevice();
		TestApp.useServer(server.getAddress());
		Activity login = TestApp.start(TestApp.launcherIntent()).get();
		enterAdminPassword(login, "0863");
		Activity admin = TestApp.next();

		TestApp.click(admin, R.id.btnEmail);
		Intent mail = mailIntent();
		assertArrayEquals(new String[] { "support@support.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("rcoMobile Error Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Attached is the rcoMobile Log for Debugging Purposes."));
		assertTrue(text.contains("I/rcoMobile: login screen Create executed"));

		// Without a device log to read, the admin is told so and no mail is started.
		File log = new File(System.getProperty("robolectric.logging"));
		File aside = new File(log.getPath() + ".aside");
		assertTrue(log.renameTo(aside));
		try {
			TestApp.click(admin, R.id.btnEmail);
		} finally {
			aside.renameTo(log);
		}
		assertEquals("Failed to collect logs.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(TestApp.app()).getNextStartedActivity());

		// The main screen offers the same when chkShowLog is set, addressed to its own recipients.
		TestApp.prefs().edit().putBoolean("chkShowLog", true).commit();
		Activity main = TestApp.loginAndOpen(server, "42", "1234");
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnAdmin_m).getVisibility());
		TestApp.click(main, R.id.btnAdmin_m);
		assertArrayEquals(new String[] { "support.one@mail.example", "support.two@mail.example" },
				mailIntent().getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** Taps Settings on the login screen, types the password and taps Ok. */
	private static void enterAdminPassword(Activity login, String password) {
		TestApp.click(login, R.id.btnPreferences);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Taps a row of the settings list. */
	private static void tap(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		TestApp.idle();
	}

	/** Taps a text setting, types the value into its dialog and taps OK. */
	private static void type(PreferenceActivity screen, String key, String value) {
		tap(screen, key);
		EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
		preference.getEditText().setText(value);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** The mail that the app hands to the user's choice of e-mail app. */
	private static Intent mailIntent() {
		Intent chooser = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
		return mail;
	}
}
