package com.syvimex.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;

import com.dallafen.alpha.R;

import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.API.OhaConductor;
import com.syvimex.stub.web.StubWebServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stand-in vendor web server (stubs/web) with the app's server settings pointed
 * at it, and the steps that Android and a device take in a run (looper, started services, plug-in).
 */
public class VendorServer
{
	public static StubWebServer web;
	/** The server's files: a fresh copy of stubs/web for each test, which a test may change. */
	public static Path root;
	public static String vendor;

	/** Starts the server over a fresh copy of the example files and points the code's server settings at it. */
	public static void start() throws Exception
	{
		if (web != null) {
			web.stop();
		}
		Path from = StubWebServer.defaultRoot().toPath();
		root = Files.createTempDirectory("stub-web");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = root.resolve(from.relativize(f).toString());
				if (!Files.exists(to, LinkOption.NOFOLLOW_LINKS)) Files.copy(f, to, LinkOption.NOFOLLOW_LINKS);
			}
		}
		web = new StubWebServer(root.toFile());
		vendor = web.url("www.vendor.example");
		com.syvimex.oha_api.API.AppConfig.thermoUrl = vendor + "/OHA/oThermo";
		AppConfig.updateUrl = vendor + "/app/android_app_update/";
		// the host race tries the vendor server only (never the fixed address)
		NetworkManager.hostNames = new String[] {"www.vendor.example"};
		NetworkManager.ports = new int[] {web.getPort()};
		// the code's fixed addresses (port 80 of the names in stubs/hosts) reach the server as their proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
	}

	/** Starts Home as the launcher does, and agrees to the terms as a new user does first. */
	public static Home startHome()
	{
		Home home = HomeHost.start();
		PopupWindow terms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (terms != null && terms.isShowing()) {
			terms.getContentView().findViewById(R.id.btnOk).performClick();
		} else {
			AppPreferences.setInitialTermsAgreed(true);
		}
		idle();
		return home;
	}

	public static OhaCtrl ohaCtrl(Home home)
	{
		return home.homeManager.pageProvider;
	}

	/** The first device page tab, or null. */
	public static FragmentOhaWebCtrl webPage(Home home)
	{
		for (Object f : home.fragments) {
			if (f instanceof FragmentOhaWebCtrl) return (FragmentOhaWebCtrl) f;
		}
		return null;
	}

	/** Plugs in a device of the model, and waits for its page tab to show. */
	public static FragmentOhaWebCtrl plugInPage(Home home, String model) throws Exception
	{
		plugIn(home, 1, model);
		waitFor(() -> webPage(home) != null && home.fragments.indexOf(webPage(home)) == home.viewPager.getCurrentItem()
				&& webPage(home).isResumed());
		return webPage(home);
	}

	/** What the device layer reports when a device of this model passes its check on USB. */
	public static void plugIn(Home home, int devId, String model) throws Exception
	{
		Method certified = OhaConductor.class.getDeclaredMethod("onDeviceCertified", Byte.class, int.class, String.class);
		certified.setAccessible(true);
		certified.invoke(ohaCtrl(home).getOhaApi(), (byte) 0, devId, model);
	}

	/** Runs the main looper for a moment (the services that the code started run on it, HostServices). */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Waits (up to 15 s) for work that the code runs on its threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
