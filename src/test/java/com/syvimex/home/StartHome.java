package com.syvimex.home;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.oha_api.utility.IpLocator;
import com.syvimex.stub.ble.StandInBle;
import com.syvimex.stub.oss.OssStandIn;
import com.syvimex.stub.usb.OmassPlug;
import com.syvimex.stub.usb.ShadowOmassConnection;
import com.syvimex.stub.web.DeviceListHooks;
import com.syvimex.stub.web.GeoIpHooks;
import com.syvimex.usermanual.fra_user_manual_main;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in Robolectric, the host here. The real oMassageApp from
 * the manifest and Home go through create/start/resume, the main looper runs a few seconds, then each
 * tab is shown in turn: its title and the texts it shows are printed and a PNG of the window is written
 * under target/start/. The host's part: the stand-in servers run on this machine with the app's
 * server settings pointed at them, a stand-in BLE device is in range and the stand-in oMass USB
 * device is plugged in; the terms that a new user sees first are agreed to. Not a test: surefire runs it only when asked, with -Dtest=StartHome.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi", shadows = {ShadowOmassConnection.class, HostWebView.class})
public class StartHome
{
	@Test
	public void start() throws Exception
	{
		VendorServer.start();
		GeoIpHooks.install(VendorServer.web);
		DeviceListHooks.install(VendorServer.web);
		IpLocator.geoPluginUrl = VendorServer.web.url("www.geoplugin.net") + "/json.gp";
		IpLocator.ipLookupUrl = VendorServer.web.url("www.cz88.net") + "/ip/viewip778.aspx";
		IpLocator.ipApiUrl = VendorServer.web.url("ip-api.com") + "/json/";
		fra_user_manual_main.statisticsServer = VendorServer.web.url("127.0.0.1");
		OssStandIn.shared();
		StandInBle.present(RuntimeEnvironment.getApplication(), "C0:FF:EE:12:34:56", -40);
		Home home = HomeHost.start();
		// A new user first sees the terms; the start agrees to them as that user would.
		if (DialogHelper.termsPopup != null && DialogHelper.termsPopup.isShowing())
		{
			System.out.println("Terms popup:");
			printTexts(DialogHelper.termsPopup.getContentView(), "   ");
			DialogHelper.termsPopup.getContentView().findViewById(com.dallafen.alpha.R.id.btnOk).performClick();
			HomeHost.run(500);
		}
		OmassPlug.plugIn(home, OmassPlug.omassPro());
		HomeHost.run(3000);
		File dir = new File(System.getProperty("start.out", "target/start"));
		dir.mkdirs();
		int count = home.viewPager.getAdapter().getCount();
		System.out.println("Home: " + count + " tabs");
		for (int i = 0; i < count; i++)
		{
			home.viewPager.setCurrentItem(i, false);
			HomeHost.run(500);
			ActionBar bar = home.getActionBar();
			System.out.println("== tab " + i + ": " + home.fragments.get(i).getClass().getSimpleName()
					+ (bar != null ? " | " + bar.getTitle() + (bar.getSubtitle() != null ? " - " + bar.getSubtitle() : "") : ""));
			View window = home.getWindow().getDecorView();
			printTexts(home.fragments.get(i).getView(), "   ");
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new android.graphics.Canvas(bitmap));
			File png = new File(dir, "tab-" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   picture: " + png.getPath());
		}
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
			{
				System.out.println("Dialog shown:");
				printTexts(dialog.getWindow().getDecorView(), "   ");
			}
	}

	static void printTexts(View v, String indent)
	{
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText().toString().replace('\n', ' '));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent);
	}
}
