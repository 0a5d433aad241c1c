/*
 * Runs api_main.main twice against a local test server with a cleared preferences node and
 * captures what it prints. The first run must print the greeting and both data points. The second
 * run starts right away, inside the server's period, so it must report code 407.
 */
import com.evsarel.evsarel_api;
import com.evsarel.stub.evsarel_server;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import static org.junit.Assert.assertTrue;

public class api_mainTest {

	private static String run() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// The captured output is decoded as UTF-8 below, so the Chinese labels in the expected
		// text compare correctly.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			api_main.main(new String[0]);
		} finally {
			// System.out is restored in finally so that a throw from main does not leave later
			// tests writing into this buffer.
			System.setOut(console);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void mainPrintsThePointsThenWaitsForThePeriod() throws Exception {
		HttpServer server = evsarel_server.start(0, null);
		try {
			System.setProperty("evsarel.api_server", "http://localhost:" + server.getAddress().getPort() + "/iot/api?");
			// Clearing the node removes any stored send time, so the first run is not held back by
			// an earlier one.
			Preferences.userNodeForPackage(evsarel_api.class).clear();

			String first = run();
			assertTrue(first, first.contains("Hello EVSAREL API World! API Version: 1.0"));
			assertTrue(first, first.contains("时间：2026-12-17 08:00:00\n数据：21.5\n时间：2026-12-17 08:02:00\n数据：21.7\n"));
			String second = run();
			assertTrue(second, second.contains("返回信息: 407--"));
		} finally {
			server.stop(0);
		}
	}
}
