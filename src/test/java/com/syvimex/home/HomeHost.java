package com.syvimex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.syvimex.OHA.OhaDownloadService;
import com.syvimex.OHA.utility.DownloadService;
import com.syvimex.oha_api.API.PollingService;
import com.syvimex.oha_api.bluetooth.OhaBluetoothService;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Arrays;

/**
 * The host's part, for the tests and the start command: what Android itself does for the app,
 * done under Robolectric. Nothing here is the app's own logic.
 */
public final class HomeHost
{
	private HomeHost() {}

	/** The app's services (its manifest's), which the host runs as Android does (HostServices). */
	static final Class<?>[] services = {ProViewPluginService.class, OhaDownloadService.class, DownloadService.class};

	/** Points the app's fixed addresses at loopback and has the device layer's services ready to bind; the other services are run by HostServices. */
	public static void bindServices()
	{
		// The page host race (NetworkManager) never tries its fixed address: loopback stands in for it
		// (its names go through stubs/hosts). VendorServer points the race at the stand-in server.
		String[] raced = com.syvimex.OHA.WebCtrl.NetworkManager.hostNames;
		for (int i = 0; i < raced.length; i++)
			if (raced[i].matches("[0-9.]+")) raced[i] = "127.0.0.1";
		// Likewise the statistics server's fixed address (the device list, the statistics page).
		if (com.syvimex.usermanual.fra_user_manual_main.statisticsServer.matches("http://[0-9.]+"))
			com.syvimex.usermanual.fra_user_manual_main.statisticsServer = "http://127.0.0.1";
		// The device layer's services are bound from its own threads: they run from the start.
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> c : Arrays.asList(PollingService.class, OhaBluetoothService.class))
		{
			Intent intent = new Intent(app, c);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c),
					Robolectric.setupService(c).onBind(intent));
		}
	}

	/** The Home started last; its process ends with the test (com.dallafen.alpha.TestoMassageApp). */
	public static Home started;

	/** Starts the launcher as Android does (create, start, resume, visible) and lets the main looper run. */
	public static Home start()
	{
		bindServices();
		Home home = started = Robolectric.buildActivity(Home.class).setup().get();
		run(200);
		return home;
	}

	/** Runs the main looper for about ms milliseconds of wall time, its clock following, so background threads can post to it and delayed work runs. */
	public static void run(long ms)
	{
		long start = System.currentTimeMillis(), done = 0;
		do
		{
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			long now = Math.min(System.currentTimeMillis() - start, ms);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
			done = now;
		}
		while (done < ms);
	}

	/**
	 * Android's own Apache HTTP client routes its requests through the system's proxy settings (its
	 * route planner asks the ProxySelector); the library's copy on the class path here is made to do
	 * the same (robolectric.properties instruments its package).
	 */
	@Implements(value = AbstractHttpClient.class, isInAndroidSdk = false)
	public static class PlatformHttpClient
	{
		@Implementation
		protected HttpRoutePlanner createHttpRoutePlanner()
		{
			return new SystemDefaultRoutePlanner(null);
		}
	}
}
