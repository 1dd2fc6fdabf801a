// Stand-in for the device-list service of the statistics server (http://203.0.113.10, the setting
// fra_user_manual_main.statisticsServer, which runs here point at 127.0.0.1 on StubWebServer):
// /oMass/AndroidDeviceOKList.php?Manufacturer=M&ModelName=X answers from the small list of user
// reports below. With GetCount=1 (OtgHelpPanel's online check) the answer is the number of reports
// that model X of maker M works as a USB OTG host, 0 when there is none; without it (the manual's
// in-app browser) a plain page lists the reports of maker M. install(server) adds the hook.
package com.syvimex.stub.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DeviceListHooks {

	/** One row a report: maker, model. */
	static final String[][] REPORTS = {
		{"samsung", "SM-G930F"},
		{"samsung", "SM-G930F"},
		{"samsung", "SM-G950F"},
		{"Google", "Pixel 7"},
		{"HUAWEI", "VOG-L29"},
		{"Xiaomi", "MI 8"},
	};

	public static void install(StubWebServer server) {
		server.addHook("127.0.0.1/oMass/AndroidDeviceOKList.php", DeviceListHooks::answer);
	}

	static void answer(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String maker = query.getOrDefault("Manufacturer", "");
		String model = query.getOrDefault("ModelName", "");
		StringBuilder page = new StringBuilder("<html><body><h1>" + maker + "</h1>");
		int count = 0;
		for (String[] r : REPORTS) {
			if (r[0].equalsIgnoreCase(maker)) {
				page.append("<p>").append(r[1]).append("</p>");
				if (r[1].equals(model)) count++;
			}
		}
		String body = "1".equals(query.get("GetCount")) ? String.valueOf(count) : page + "</body></html>";
		StubWebServer.send(ex, 200, "1".equals(query.get("GetCount")) ? "text/plain; charset=UTF-8"
				: "text/html; charset=UTF-8", body.getBytes("UTF-8"));
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}
}
