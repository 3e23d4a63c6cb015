/*
 * Checks that the launcher intent, on a prepared device, opens the rcoMobile login screen with its
 * user name, password and login controls.
 */
package com.jaldedor.rcomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Names the Robolectric runner itself, since this class does not extend ServerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherIntentOpensTheLoginScreen() throws Exception {
		TestApp.prepareDevice();
		Activity screen = TestApp.start(TestApp.launcherIntent()).get();
		assertEquals(rcoMobile.class, screen.getClass());
		assertNotNull(screen.findViewById(R.id.txtUname));
		assertNotNull(screen.findViewById(R.id.txtPwd));
		assertNotNull(screen.findViewById(R.id.btnLogin));
	}
}
