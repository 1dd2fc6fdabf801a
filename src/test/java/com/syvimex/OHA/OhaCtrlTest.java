package com.syvimex.OHA;

import static com.syvimex.home.VendorServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.dallafen.alpha.R;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.home.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

/** Device plug-in and plug-out as Home joins them, the page configs read from the stand-in vendor server. */
@RunWith(RobolectricTestRunner.class)
public class OhaCtrlTest
{
	Home home;

	@Before
	public void openHome() throws Exception
	{
		start();
		home = startHome();
	}

	@Test
	public void plugInAddsThePageWithItsServerConfigAndPlugOutTellsIt() throws Exception
	{
		FragmentOhaWebCtrl page = plugInPage(home, "oThermo");

		// the page table holds what the server's config.js and options say
		OhaCtrl pages = ohaCtrl(home);
		assertEquals(1, pages.getPageList().size());
		assertEquals(vendor + "/OHA/oThermo/Config.html", page.configUrl);
		assertEquals(vendor + "/OHA/oThermo/default.html", page.softUrl);
		assertEquals("oThermo", pages.getTitle(page.ohaId));
		assertEquals("Thermotherapy (US)", pages.getSubtitle(page.ohaId)); // config.js subtitle for the region (en-US)
		assertEquals("202601150800", pages.getPageVersion(page.ohaId));   // its DateCode
		// its icon and current UI record are cached on the phone
		File cur = new File(home.getFilesDir(), "OhaPage_" + page.ohaId + "/Cur");
		assertTrue(new File(cur, "img/icon.png").length() > 0);
		assertTrue(new File(cur, "_dateInfo").exists());

		// unplugged: the page is told, and Home goes back to the device manager
		pages.getOhaApi().onDevPlugOut(1, false);
		waitFor(() -> String.valueOf(shadowOf(page.mainWebView).getLastLoadedUrl()).contains("OHA_DevOff"));
		waitFor(() -> home.viewPager.getCurrentItem() == 0);
	}

	@Test
	public void plugInOfAModelTheServerDoesNotKnowShowsTheLoadFailure() throws Exception
	{
		plugIn(home, 1, "oLamp");
		// the config view gets the server's answer for the unknown model; it finishes as Android's web view does
		Field field = OhaCtrl.class.getDeclaredField("configWebView");
		field.setAccessible(true);
		WebView config = (WebView) field.get(ohaCtrl(home));
		waitFor(() -> shadowOf(config).getLastLoadedUrl() != null);
		shadowOf(config).getWebViewClient().onPageFinished(config, shadowOf(config).getLastLoadedUrl());

		String failed = home.getString(R.string.configLoadErrMsg);
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
				&& failed.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		assertTrue(ohaCtrl(home).getPageList().isEmpty());
	}

	/** Downloads one after another (the download service started once each) each give their own file. */
	@Test
	public void eachDownloadGivesItsOwnFile() throws Exception
	{
		String[] names = {"img/icon.png", "config.js"};
		// a download waits for the service's answer on the main looper: it runs on a thread of its own
		FutureTask<Void> downloads = new FutureTask<>(() -> {
			for (String name : names)
				ohaCtrl(home).DownLoadFileToDir(vendor + "/OHA/oThermo/" + name, "downloads", name.replace('/', '_'), false);
			return null;
		});
		new Thread(downloads).start();
		waitFor(downloads::isDone);
		downloads.get();
		for (String name : names)
			assertArrayEquals(Files.readAllBytes(root.resolve("www.vendor.example/OHA/oThermo/" + name)),
					Files.readAllBytes(new File(home.getFilesDir(), "downloads/" + name.replace('/', '_')).toPath()));
	}

	/** A page archive that can't be unzipped is reported to the caller, not loaded as if unzipped. */
	@Test(expected = java.io.FileNotFoundException.class)
	public void missingPageArchiveFailsTheLoad() throws Exception
	{
		ohaCtrl(home).LoadPageByZipFile(new File(home.getFilesDir(), "none.zip").getPath());
	}
}
