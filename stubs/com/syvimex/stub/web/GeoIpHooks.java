// Stand-in for the geo-IP services that IpLocator and CityLocator ask (www.geoplugin.net/json.gp,
// www.cz88.net/ip/viewip778.aspx and ip-api.com/json/ADDRESS): hooks on StubWebServer that answer
// from a small table of their own, for the address the request came from (cz88 reports it, ip-api
// looks up the address in its path, or the caller's when none is given). install(server) adds them;
// the app is pointed at them by IpLocator.geoPluginUrl, ipLookupUrl and ipApiUrl.
package com.syvimex.stub.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class GeoIpHooks {

	/** Address prefix, country, country code, city, latitude, longitude; the first match wins. */
	static final String[][] PLACES = {
		{"127.", "Germany", "DE", "Berlin", "52.5200", "13.4050"},
		{"", "China", "CN", "Beijing", "39.9042", "116.4074"},
	};

	public static void install(StubWebServer server) {
		server.addHook("www.geoplugin.net/json.gp", ex -> answer(ex, "application/json", geoPlugin(caller(ex))));
		server.addHook("www.cz88.net/ip/viewip778.aspx", ex -> answer(ex, "text/html",
				"<html><body><div>Your IP: <span id=\"IPMessage\">" + caller(ex) + "</span></div></body></html>"));
		server.addHook("ip-api.com/json/", ex -> {
			String query = ex.getRequestURI().getPath().substring("/json/".length());
			answer(ex, "application/json", ipApi(query.isEmpty() ? caller(ex) : query));
		});
	}

	static String[] place(String address) {
		for (String[] p : PLACES)
			if (address.startsWith(p[0]))
				return p;
		return PLACES[PLACES.length - 1];
	}

	/** The answer of geoplugin.net for an address (strings quoted, as that service sends them). */
	public static String geoPlugin(String address) {
		String[] p = place(address);
		return "{\"geoplugin_request\":\"" + address + "\",\"geoplugin_status\":200,\"geoplugin_city\":\"" + p[3]
				+ "\",\"geoplugin_countryCode\":\"" + p[2] + "\",\"geoplugin_countryName\":\"" + p[1]
				+ "\",\"geoplugin_latitude\":\"" + p[4] + "\",\"geoplugin_longitude\":\"" + p[5]
				+ "\",\"geoplugin_currencyCode\":\"\"}";
	}

	/** The answer of ip-api.com for an address (numbers bare, as that service sends them). */
	public static String ipApi(String address) {
		String[] p = place(address);
		return "{\"status\":\"success\",\"country\":\"" + p[1] + "\",\"countryCode\":\"" + p[2] + "\",\"city\":\"" + p[3]
				+ "\",\"lat\":" + p[4] + ",\"lon\":" + p[5] + ",\"query\":\"" + address + "\"}";
	}

	static String caller(HttpExchange ex) {
		return ex.getRemoteAddress().getAddress().getHostAddress();
	}

	static void answer(HttpExchange ex, String type, String body) throws IOException {
		StubWebServer.send(ex, 200, type + "; charset=UTF-8", body.getBytes("UTF-8"));
	}
}
