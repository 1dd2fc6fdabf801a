package com.syvimex.OHA.utility;

import android.content.Context;

/**
 * One "update URL" session of a device page: it has the page load its current URL, reports the
 * URL the page really ends on, and while the session is open it takes the page URL a device
 * reports for the same model as the service page.
 */
public class UrlResolver {

	/**
	 * How the resolver drives the page that owns it; called on the thread that calls the
	 * resolver.
	 */
	public interface Callback {
		void loadUrl(String url);

		void onResolved(boolean success, String realUrl);

		void setSvcPage(boolean isSvcPage);
	}

	private Context context;
	private String modelName;
	private String softUrl;
	private String newUrl;
	private Callback callback = null;
	private boolean active = false;
	private boolean busy = false;

	public UrlResolver(Context context, String modelName, String softUrl, String newUrl) {
		this.context = context;
		setUrls(newUrl, modelName, softUrl);
	}

	public void setUrls(String newUrl, String modelName, String softUrl) {
		this.newUrl = newUrl;
		this.modelName = modelName;
		this.softUrl = softUrl;
	}

	/** True from resolve(Callback) until the page reports that it has loaded. */
	public boolean isBusy() {
		return busy;
	}

	/** True while a session is open, from resolve(Callback) until reset or clearSession. */
	public boolean isActive() {
		return active;
	}

	/** Opens a session and has the page load the new URL, or the software URL when there is none. */
	public void resolve(Callback callback) {
		this.callback = callback;
		active = true;
		busy = true;
		callback.setSvcPage(false);
		callback.loadUrl(newUrl != null ? newUrl : softUrl);
	}

	/** The page finished loading url: that is the URL the session resolved to. */
	public void onPageLoaded(String url) {
		if (!busy || callback == null) {
			return;
		}
		busy = false;
		callback.onResolved(url != null, url == null ? "" : url);
	}

	/**
	 * A device of model config reports its page url while the session is open. Returns true when
	 * the page takes it as its service page.
	 */
	public boolean resolve(boolean isForce, String url, String config) {
		if (!active || callback == null || config == null || !config.equals(modelName)) {
			return false;
		}
		if (!isForce && url.equals(newUrl)) {
			return false;
		}
		newUrl = url;
		busy = false;
		callback.setSvcPage(true);
		callback.onResolved(true, url);
		return true;
	}

	/** Ends the session when the device goes away. */
	public void reset() {
		active = false;
		busy = false;
	}

	/** Ends the session when the user leaves the page; the page is no longer a service page. */
	public void clearSession() {
		if (callback != null) {
			callback.setSvcPage(false);
		}
		reset();
	}
}
