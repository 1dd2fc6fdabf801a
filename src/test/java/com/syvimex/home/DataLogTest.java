package com.syvimex.home;

import static org.junit.Assert.*;

import com.dallafen.alpha.R;

import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.oha_api.API.OhaConductor;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrl;
import com.syvimex.oha_api.utility.IpLocator;
import com.syvimex.stub.oss.OssStandIn;
import com.syvimex.stub.usb.OmassPlug;
import com.syvimex.stub.usb.OmassStandIn;
import com.syvimex.stub.usb.ShadowOmassConnection;
import com.syvimex.stub.web.GeoIpHooks;
import com.syvimex.stub.web.StubWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A run's device log, with the location that the geo-IP stand-in works out for this
 * machine's address (127.0.0.1: Berlin in its table), is uploaded to the object-storage stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOmassConnection.class)
public class DataLogTest
{
	StubWebServer web;
	final String geoPluginUrl = IpLocator.geoPluginUrl;

	/**
	 * The object-storage stand-in, with ohaAliyunOssCtrl's client made anew for it: the client is
	 * made once a process, and an earlier test may have made it before the endpoint was set.
	 */
	static OssStandIn useOssStandIn() throws Exception
	{
		OssStandIn oss = OssStandIn.shared();
		Field client = ohaAliyunOssCtrl.class.getDeclaredField("ossClient");
		client.setAccessible(true);
		client.set(null, null);
		return oss;
	}

	static String read(File f)
	{
		try { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }
		catch (Exception e) { return ""; }
	}

	static void waitFor(BooleanSupplier done)
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			HomeHost.run(100);
		assertTrue(done.getAsBoolean());
	}

	@Before
	public void pointAtStandIns() throws Exception
	{
		web = new StubWebServer(StubWebServer.defaultRoot());
		GeoIpHooks.install(web);
		IpLocator.geoPluginUrl = web.url("www.geoplugin.net") + "/json.gp";
		newUser();
	}

	/** A new user's settings: no location stored, terms not yet agreed (and no popup left from an earlier test). */
	static void newUser()
	{
		AppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
		AppPreferences.setLon("0");
		AppPreferences.setLat("0");
		AppPreferences.setInitialTermsAgreed(false);
		DialogHelper.termsPopup = null;
	}

	/** A new user's first step: OK on the terms that Home shows. */
	static void agreeToTerms()
	{
		HomeHost.run(200);
		DialogHelper.termsPopup.getContentView().findViewById(R.id.btnOk).performClick();
		HomeHost.run(200);
	}

	@After
	public void stopServer()
	{
		IpLocator.geoPluginUrl = geoPluginUrl;
		web.stop();
	}

	@Test
	public void aRunsDeviceLogIsUploadedWithTheCallersLocation() throws Exception
	{
		OssStandIn oss = useOssStandIn();
		HomeHost.bindServices();
		ActivityController<Home> started = Robolectric.buildActivity(Home.class).setup();
		Home home = started.get();
		agreeToTerms();
		waitFor(() -> "13.4050".equals(AppPreferences.lon));
		assertFalse(AppPreferences.inChina);

		OhaConductor api = home.homeManager.pageProvider.getOhaApi();
		OmassStandIn device = new OmassStandIn("/dev/bus/usb/001/002", 0x7168, 1, 3, "101"); // named oMass
		OmassPlug.plugIn(home, device);
		File folder = new File(home.getFilesDir().getParent(), "device_info");
		waitFor(() -> folder.list() != null && folder.list().length == 1
				&& read(new File(folder, folder.list()[0])).contains("F_EVEN=onDevPlugIn("));
		String name = folder.list()[0];
		OmassPlug.unplug(home, device);
		waitFor(() -> !api.hasDevices());
		started.pause();

		String date = name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('_') + 9);
		File stored = oss.object("omass-data2", "device_info/" + date + "/" + name);
		waitFor(() -> read(stored).contains("F_EVEN=onDevPlugIn("));
		assertTrue(read(stored), read(stored).startsWith("LON=13.4050\nLAT=52.5200\nMN=oMass\n"));
		// the uploaded log goes from the phone once the upload has returned
		waitFor(() -> !new File(folder, name).exists());
	}
}
