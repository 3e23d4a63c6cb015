/*
 * Launches the app in Robolectric the way a device would, and prints what each screen it reaches
 * shows. start prepares the device and opens the launcher activity. If a server address is given,
 * it first saves that address, then logs in with the driver and pin properties; when the login
 * opens a new screen, that screen is opened bound to the sync service. The hosted services are
 * destroyed at the end. report lists the visible text of the window and of any showing dialog,
 * then draws the window into a PNG under target.
 */
package com.jaldedor.rcomobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the Application, then the launcher activity that the manifest names.
 * Not a test: run it with mvn -q test -Dtest=StartApp [-Dserver=host:port -Ddriver=N -Dpin=N].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestApp.prepareDevice();
		String server = System.getProperty("server");
		if (server != null) {
			// The address is saved before the launcher activity is built, so the preferences
			// already hold it when the first screen is created.
			TestApp.useServer(server);
		}
		Activity screen = TestApp.start(TestApp.launcherIntent()).get();
		report(screen);
		if (server != null) {
			// Missing driver or pin properties become empty strings, so the login is still tapped,
			// with blank fields.
			Intent next = TestApp.login(screen, System.getProperty("driver", ""), System.getProperty("pin", ""));
			// A null intent means the tap started no screen, so the login screen is reported
			// again.
			if (next == null) {
				System.out.println("The login screen stays. Toast: " + ShadowToast.getTextOfLatestToast());
				report(screen);
			} else {
				report(TestApp.openBinding(next, com.jaldedor.rcomobile.services.rcoMobileSyncService.class));
				// Destroys the services that openBinding hosted, together with their timers.
				TestApp.stopServices();
			}
		}
	}

	private static void report(Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		System.out.println("Screen: " + name + " (" + screen.getTitle() + ")");
		View root = screen.getWindow().getDecorView();
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only one that is still showing is
		// printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}
		// Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is named after the activity class, so a second report of the same screen
		// overwrites the earlier picture.
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getPath());
	}

	private static void print(View view) {
		// Returning here also skips every child of a hidden group.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Button and EditText both extend TextView, so they are checked before falling back to
			// "text".
			String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
			// A view without a positive id has no resource entry name to look up.
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			// An empty view that has a hint prints the hint in parentheses, so empty fields still
			// show what they are for.
			CharSequence shown = text.getText().length() > 0 || text.getHint() == null ? text.getText() : "(" + text.getHint() + ")";
			System.out.println("  " + kind + " " + id + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
