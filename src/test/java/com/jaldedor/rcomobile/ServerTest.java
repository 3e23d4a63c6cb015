package com.jaldedor.rcomobile;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rcoserver.RcoServer;

/** Tests that run the app against the stand-in server: a fresh server for each test, services stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected RcoServer server;

	@Before
	public void startServer() throws Exception {
		server = TestApp.startServer();
	}

	@After
	public void stopServer() {
		TestApp.stopServices();
		server.stop();
	}
}
