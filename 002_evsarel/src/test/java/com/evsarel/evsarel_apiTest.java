/*
 * Tests evsarel_api against a local server that is started once per class on a free port. The
 * package preferences node is cleared before each test so that a stored send time or tries count
 * does not carry over. The tests cover reading points and counting tries, failure codes from the
 * server or from a dead connection, the send guard that blocks reads without a request, and
 * SecondsDiff.
 */
package com.evsarel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evsarel.stub.evsarel_server;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class evsarel_apiTest {

	private static final String DeviceID = "YOUR_DEVICE_ID";
	private static final String API_AccessKey = "YOUR_API_ACCESS_KEY";
	private static HttpServer server;
	private static int port;
	/**
	 * This is the node where evsarel_api keeps LASTSEND and APITRIES, so tests can reset or preset
	 * them directly.
	 */
	private final Preferences pre = Preferences.userNodeForPackage(evsarel_api.class);

	@BeforeClass
	public static void startServer() throws Exception {
		server = evsarel_server.start(0, null);
		port = server.getAddress().getPort();
		// read once, when evsarel_api is loaded
		System.setProperty("evsarel.api_server", "http://localhost:" + port + "/iot/api?");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void clearPreferences() throws Exception {
		pre.clear();
	}

	private static String minutesAgo(int minutes) {
		// The 60000L makes the product a long. For example, 3 gives a time 180000 ms earlier, in
		// the same pattern SecondsDiff parses.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	@Test
	public void readReturnsDevicePointsAndUsesOneTry() throws Exception {
		evsarel_api api = new evsarel_api(DeviceID, API_AccessKey);
		assertEquals("200", api.read());
		JSONArray points = JSON.parseArray(api.getData());
		assertEquals(2, points.size());
		assertEquals("2026-12-17 08:00:00", points.getJSONObject(0).getString("t"));
		assertEquals("21.7", points.getJSONObject(1).getString("v"));
		int before = api.getTries();

		// Removing LASTSEND lets the second read go out at once instead of being held back with
		// 407. The server lowers tries by one for each successful read, so the count drops by
		// exactly one.
		pre.clear();
		assertEquals("200", api.read());
		assertEquals(before - 1, api.getTries());
	}

	@Test
	public void readFailsWithWrongKeyOrNoServer() throws Exception {
		evsarel_api api = new evsarel_api(DeviceID, "WRONG_ACCESS_KEY");
		assertEquals("402", api.read());
		assertEquals("", api.getData());
		assertTrue(api.getErrorMessage().startsWith("402--"));

		pre.clear();
		// With no server listening, the request fails and read reports 404 with the unknown-error
		// text. The server is restarted on the same port because the URL property names that port.
		server.stop(0);
		try {
			api = new evsarel_api(DeviceID, API_AccessKey);
			assertEquals("404", api.read());
			assertEquals("404--Unknown Error!", api.getErrorMessage());
		} finally {
			server = evsarel_server.start(port, null);
		}
	}

	@Test
	public void sendGuardHoldsBackReadsUntilThePeriodOrTheNextDay() throws Exception {
		evsarel_api api = new evsarel_api(DeviceID, API_AccessKey);
		// the stand-in never answers 407 or 408: these come from the guard, without a request
		pre.put("LASTSEND", minutesAgo(0));
		assertEquals("407", api.read());
		// LASTSEND is still recent, yet a tries count of 0 gives 408, so the tries check takes
		// precedence over the period check.
		pre.put("APITRIES", "0");
		assertEquals("408", api.read());
		// A LASTSEND on an earlier day lets the read through even with APITRIES at 0.
		pre.put("LASTSEND", "2020-01-01 01:01:01");
		assertEquals("200", api.read());

		assertTrue(api.getWaitTime() > 0);
		// A send 3 minutes back is past the server's period of 2, so no wait remains and the read
		// goes through.
		pre.put("LASTSEND", minutesAgo(3));
		assertEquals(0, api.getWaitTime());
		assertEquals("200", api.read());
	}

	@Test
	public void secondsDiffCountsSecondsOrZeroWhenUnparsable() {
		// The first argument is the later time: 10:02:30 minus 10:00:00 gives 150. A string that
		// does not parse gives 0 instead of an exception.
		assertEquals(150, evsarel_api.SecondsDiff("2026-12-17 10:02:30", "2026-12-17 10:00:00"));
		assertEquals(0, evsarel_api.SecondsDiff("2026-12-17 10:02:30", "yesterday"));
	}
}
