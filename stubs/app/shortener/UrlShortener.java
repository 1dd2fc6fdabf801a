// Stand-in for outside code: the URL shortener client (app.shortener), which no package registry
// serves. It posts the long URL as plain text to the shortening service named by the system
// property "app.shortener.service" and returns the short URL that the service answers with.
package app.shortener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlShortener {

	public static String getShortenUrl(String longUrl) {
		String service = System.getProperty("app.shortener.service");
		if (service == null) throw new IllegalStateException("no URL shortener service set");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(service).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(longUrl.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IllegalStateException("shortener answered " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
			in.close();
			conn.disconnect();
			return body.toString("UTF-8").trim();
		} catch (java.io.IOException e) {
			throw new IllegalStateException("shortener failed: " + e.getMessage(), e);
		}
	}
}
