package com.syvimex.OHA.logging;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Expands a short link (such as one the URL shortener wrote into a device) to the long URL it
 * redirects to.
 */
public class UrlResolver {

    /**
     * Returns the redirect target of shortUrl, or "null" when the link does not redirect or
     * cannot be read. Runs on the calling thread.
     */
    public static String getLongUrl(String shortUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(shortUrl).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                return new URL(new URL(shortUrl), location).toString();
            }
        } catch (Exception e) {
            Logger.error("UrlResolver.getLongUrl(" + shortUrl + ") " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return "null";
    }
}
