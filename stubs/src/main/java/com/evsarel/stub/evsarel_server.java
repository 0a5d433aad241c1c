/*
 * Stand-in for the IoT cloud server that com.evsarel.evsarel_api reads from.
 * It answers GET /iot/api?ver=&cauth=&ccounter=&devid=&cmd=&para= on localhost with one line of JSON,
 * for the devices of a properties file: <devid>.key = access key, <devid>.dp = JSON array of {"t","v"} points.
 */
package com.evsarel.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class evsarel_server implements HttpHandler {

	private static final int max_tries = 150;

	private final Properties devices;
	// reads used today, per device
	private final Map<String, Integer> used = new HashMap<>();
	private LocalDate today = LocalDate.now();

	public evsarel_server(Properties devices) {
		this.devices = devices;
	}

	/**
	 * args: [port, default 8080] [devices file, default the devices.properties shipped beside this class]
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
		System.out.println("evsarel stand-in server: http://localhost:" + server.getAddress().getPort() + "/iot/api?");
	}

	/**
	 * Starts the server on localhost; port 0 takes a free one. devicesFile null reads the shipped devices.properties.
	 */
	public static HttpServer start(int port, String devicesFile) throws IOException {
		Properties devices = new Properties();
		try (InputStream in = devicesFile == null ? evsarel_server.class.getResourceAsStream("/devices.properties")
				: new FileInputStream(devicesFile)) {
			devices.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/iot/api", new evsarel_server(devices));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		byte[] body = (answer(query).toJSONString() + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject answer(Map<String, String> query) {
		String ver = query.getOrDefault("ver", "");
		String ccounter = query.getOrDefault("ccounter", "");
		String devid = query.getOrDefault("devid", "");
		String cmd = query.getOrDefault("cmd", "");
		String para = query.getOrDefault("para", "");
		String key = devices.getProperty(devid + ".key");
		int counter;
		try {
			counter = Integer.parseInt(ccounter);
		} catch (NumberFormatException e) {
			counter = -1;
		}
		if (!LocalDate.now().equals(today)) {
			today = LocalDate.now();
			used.clear();
		}
		int left = max_tries - used.getOrDefault(devid, 0);

		JSONObject reply = new JSONObject();
		reply.put("scounter", String.valueOf(Math.max(counter, 0)));
		reply.put("tries", String.valueOf(left));
		reply.put("period", "2");
		if (!"1.0".equals(ver)) {
			return result(reply, "401", "wrong version");
		} else if (devid.isEmpty()) {
			return result(reply, "403", "wrong device id");
		} else if (key == null) {
			return result(reply, "410", "device does not exist");
		} else if (!"read".equals(cmd) || !"00".equals(para)) {
			return result(reply, "405", "wrong command");
		} else if (counter < 0 || counter > 65535) {
			return result(reply, "406", "wrong ccounter");
		} else if (!md5(key + ver + ccounter + devid + cmd + para).substring(8, 24).equals(query.get("cauth"))) {
			return result(reply, "402", "authentication failed");
		} else if (left <= 0) {
			return result(reply, "408", "no tries left today");
		}
		used.merge(devid, 1, Integer::sum);
		reply.put("tries", String.valueOf(left - 1));
		reply.put("dp", JSON.parseArray(devices.getProperty(devid + ".dp", "[]")));
		return result(reply, "200", "OK");
	}

	private static JSONObject result(JSONObject reply, String code, String msg) {
		reply.put("errorcode", code);
		reply.put("errormsg", msg);
		return reply;
	}

	private static String md5(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
