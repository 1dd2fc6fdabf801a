package com.syvimex.usermanual;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.syvimex.OHA.WebCtrl.JsBridge;
import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;
import com.syvimex.home.VendorServer;
import com.syvimex.stub.web.StubWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The user manual tab as Home opens it, with the shipped English manual (UserManual_en.db). */
@RunWith(RobolectricTestRunner.class)
public class UserManualTest
{
	Home home;
	fra_user_manual_main manual;

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (work that the code runs on threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Starts Home as the launcher does and shows the manual tab. */
	public static Home startHomeOnManualTab()
	{
		Home home = HomeHost.start();
		home.switchPage(1);
		idle();
		return home;
	}

	@Before
	public void openManualTab()
	{
		home = startHomeOnManualTab();
		manual = home.userManualFragment;
	}

	/** Clicks row n of the panel's list as a user taps it. */
	static void clickRow(ListView list, int n)
	{
		View row = list.getAdapter().getView(n, null, list);
		list.performItemClick(row, n, n);
		idle();
	}

	@Test
	public void manualPageLoadsItsHomePageAndRunsItsCommands() throws Exception
	{
		waitFor(() -> "file:///android_asset/html/home_page/index.html"
				.equals(shadowOf(manual.webView).getLastLoadedUrl()));

		// what the page's "Conditions" link calls
		assertEquals("OK", manual.onWebClick(false, 0, "", "", "oha://home_DetailMap_0"));
		idle();
		assertTrue(manual.mapPopupCtrl.isShown);
		// the panel covers the area it opens over
		View panel = manual.popupLayout.getChildAt(manual.popupLayout.getChildCount() - 1);
		assertEquals(manual.popupLayout.getHeight(), panel.getHeight());
		ExpandableListView groups = (ExpandableListView) manual.popupLayout.findViewById(R.id.expandableListView);
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount()); // Head, Digestion
		// the list shown fills the panel below its buttons
		assertEquals(panel.getHeight() - ((View) panel.findViewById(R.id.btnBodyLine).getParent()).getHeight(), groups.getHeight());

		assertFalse(manual.handleBack());
		assertFalse(manual.mapPopupCtrl.isShown);
		assertEquals(View.INVISIBLE, manual.popupLayout.getVisibility());
		// closed, the panel lets go of the manual's database that showing it opened
		assertFalse(((SQLiteDatabase) ReflectionHelpers.getField(ReflectionHelpers.getField(manual.mapPopupCtrl, "database"), "database")).isOpen());
	}

	/** Pulling the manual's page down starts its refresh (the spinner, whose end calls onRefresh), as a device page's pull does. */
	@Test
	public void pullDownStartsTheRefresh()
	{
		float down = 300 * manual.getResources().getDisplayMetrics().density;
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}})
			manual.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 100, 10 + down * step[1] / 200, 0));
		assertTrue(manual.refreshLayout.isRefreshing());
	}

	/** The back key closes the open panel; on the manual's home page it leaves the app. */
	@Test
	public void backClosesThePanelThenLeaves()
	{
		manual.onWebClick(false, 0, "", "", "oha://home_DetailMap_0");
		idle();
		home.onBackPressed();
		assertFalse(manual.mapPopupCtrl.isShown);
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/** A finished search's panel has its own bar; its X gives back Home's bar with the search box. */
	@Test
	public void closingAPanelGivesBackHomesBarAndSearchBox()
	{
		ActionBar bar = home.getActionBar();
		int options = bar.getDisplayOptions();
		home.searchOrOpen("Headache");
		idle();
		assertEquals("", home.searchText);
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
		home.findViewById(R.id.action_cancel).performClick();
		idle();
		assertTrue(bar.isShowing());
		assertEquals(options, bar.getDisplayOptions());
		assertEquals(home.getString(R.string.app_name), bar.getTitle());
		View search = home.findViewById(home.getResources().getIdentifier("android:id/search_button", null, null));
		assertTrue(search != null && search.isShown());
	}

	/** Closing a panel gives back Home's bar whatever was typed; a panel that a search from the bar opens shows its title. */
	@Test
	public void theBarAfterTypingOrASearch()
	{
		View search = home.findViewById(home.getResources().getIdentifier("android:id/search_button", null, null));
		// typed in the page's search box, not picked; then a link's panel, closed by its X
		manual.onWebClick(false, 0, "", "", "ohaN://acuSearch\3he");
		manual.onWebClick(false, 0, "", "", "oha://home_DetailMap_Conditions");
		idle();
		home.findViewById(R.id.action_cancel).performClick();
		idle();
		assertTrue(home.getActionBar().isShowing());
		search = home.findViewById(search.getId());
		assertTrue(search.isShown());

		// a search from the bar's box
		search.performClick();
		idle();
		View box = search;
		while (!(box instanceof SearchView))
			box = (View) box.getParent();
		((SearchView) box).setQuery("Headache", true);
		idle();
		assertEquals("Headache", manual.mapPopupCtrl.titleText.getText().toString());
		assertTrue(manual.mapPopupCtrl.titleText.getWidth() > 0);
	}

	/**
	 * The home page as its script runs it (Robolectric runs no JavaScript): each bridge method it
	 * calls exists, its search and pick go through CMD, and each link's command opens its panel
	 * with the link's text as title; every openPage key is linked.
	 */
	@Test
	public void homePageSearchesAndEachLinkOpensItsPanelWithItsTitle() throws Exception
	{
		String page = new String(home.getAssets().open("html/home_page/index.html").readAllBytes(), StandardCharsets.UTF_8);
		Matcher calls = Pattern.compile("OhaJsInterface\\.(\\w+)\\(").matcher(page);
		while (calls.find())
			assertNotNull(JsBridge.class.getMethod(calls.group(1), String.class).getAnnotation(JavascriptInterface.class));
		JsBridge bridge = (JsBridge) shadowOf(manual.webView).getJavascriptInterface("OhaJsInterface");
		assertEquals("Headache\nStomach ache\nHegu\nHead reflex area\n", bridge.CMD("ohaN://acuSearch\3he"));
		bridge.CMD("ohaN://acuGo\3Hegu");
		idle();
		assertTrue(manual.detailPopupCtrl.mbShow);
		assertEquals("Hegu", manual.detailPopupCtrl.mPointName);
		manual.handleBack();

		List<String> panels = Arrays.asList("DetailMap", "OneA2OneS", "Worker", "Student", "Man", "Women", "Beauty",
				"AccMap", "ReflectMap", "Collection");
		List<String> keys = new ArrayList<>();
		Matcher links = Pattern.compile("page\\(this, '([\\w-]+)'\\)\">([^<]+)</a>").matcher(page);
		while (links.find()) {
			keys.add(links.group(1));
			if (!panels.contains(links.group(1)))
				continue;
			assertEquals("OK", bridge.CMD("oha://home_" + links.group(1) + "_" + links.group(2)));
			idle();
			assertEquals(links.group(2), manual.mapPopupCtrl.titleText.getText().toString());
			manual.handleBack();
		}
		assertTrue(keys.toString(), keys.containsAll(panels) && keys.containsAll(Arrays.asList("AllAccMap", "Config",
				"UserLoc", "TermOfUsage", "Feedback", "UsageStatus", "Share", "Otg-Troubleshoot", "Android-Chk-Update")));

		// Config opens the settings menu
		bridge.CMD("oha://home_Config_Settings");
		idle();
		assertNotNull(home.getFragmentManager().findFragmentById(R.id.infoContainer));
	}

	@Test
	public void searchSuggestsSicknessesPointsRegionsAndHistory()
	{
		String list = manual.onWebClick(false, 0, "", "", "ohaN://acuSearch\3a");
		assertEquals(Arrays.asList("Headache", "Stomach ache", "Zusanli", "Neiguan",
				"Head reflex area", "Stomach reflex area", "Insomnia"), Arrays.asList(list.split("\n")));
		assertEquals("a", home.searchText);
	}

	@Test
	public void sicknessSearchListsItsPointsAndAPointOpensWithItsPicture()
	{
		home.searchOrOpen("Headache");
		idle();
		UserManualPanel panel = manual.mapPopupCtrl;
		assertTrue(panel.isShown);
		assertEquals(Arrays.asList(home.getString(R.string.applicationVsPosition_list), "Hegu", "Fengchi"), panel.itemNames);
		// the row shows its text
		TextView text = (TextView) panel.listView.getAdapter().getView(1, null, panel.listView).findViewById(R.id.tvMainText);
		assertEquals("1.Hegu", text.getText().toString());
		for (View v = text; v != null; v = (View) v.getParent())
			assertEquals(View.VISIBLE, v.getVisibility());

		clickRow(panel.listView, 1);
		UserManualPointView point = panel.helpDialog;
		assertTrue(point.mbShow);
		assertEquals(9, point.pointType);
		assertEquals("Hegu", point.mPointName);
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) point.container.findViewById(R.id.image_view)).getDrawable();
		assertEquals(0xff99701e, picture.getBitmap().getPixel(0, 0)); // Acupuncture/img/del/positions_2_1.png
		assertEquals(View.VISIBLE, point.container.findViewById(R.id.btnFocusPoint_0).getVisibility());

		assertFalse(manual.handleBack());
		assertFalse(point.mbShow);
		assertTrue(panel.isShown);
	}

	/** A category sickness (modes 2 to 7) opens as its own type and counts as a sickness press. */
	@Test
	public void categorySicknessOpensItsPointsAsItsCategory()
	{
		manual.openPage("OneA2OneS", "0");
		idle();
		UserManualPanel panel = manual.mapPopupCtrl;
		assertEquals(Arrays.asList("Insomnia"), panel.itemNames);

		clickRow(panel.listView, 0);
		assertEquals(2, panel.helpDialog.pointType);
		assertArrayEquals(new String[] {"Neiguan"}, panel.helpDialog.mPoint);
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) manual.popupLayout.findViewById(R.id.image_view)).getDrawable();
		assertEquals(0xff505050, picture.getBitmap().getPixel(0, 0)); // Acupuncture/img/positions_7.png
		Cursor sick = manual.userManualDb.getPositionsBySick("Insomnia");
		sick.moveToFirst();
		assertEquals(1, sick.getInt(sick.getColumnIndex("press_count")));
		sick.close();
	}

	@Test
	public void shippedDataIsRestoredAndAFavouriteIsSavedAndFoundAgain()
	{
		assertTrue(home.getDatabasePath("UserManual_en.db").exists());
		assertEquals(5, manual.userManualDb.getVersion());

		manual.openPage("Collection", "0");
		idle();
		UserManualPanel panel = manual.mapPopupCtrl;
		String savedSicks = home.getString(R.string.HelpSaveItems_application);
		String savedPoints = home.getString(R.string.HelpSaveItems_points);
		assertEquals(Arrays.asList(savedSicks, "Stomach ache", savedPoints, "Zusanli"), panel.itemNames);

		// a saved sickness opens with its points and its favourite switch
		clickRow(panel.listView, 1);
		assertEquals("Stomach ache", panel.currentKey);
		assertEquals(View.VISIBLE, panel.favoriteImage.getVisibility());
		panel.favoriteImage.performClick();
		assertFalse(manual.savedItemsDb.isSickSaved("S2"));
		panel.favoriteImage.performClick();
		assertTrue(manual.savedItemsDb.isSickSaved("S2"));

		manual.handleBack();
		manual.openPage("Collection", "0");
		idle();
		assertTrue(manual.mapPopupCtrl.itemNames.contains("Stomach ache"));
	}

	/** Search history keeps each text once, newest first, and at most 20: the oldest goes. */
	@Test
	public void searchHistoryKeepsTwentyDistinctTextsNewestFirst()
	{
		UserItemsDatabase history = manual.savedItemsDb;
		for (int i = 1; i <= 20; i++)
			history.addSearchText("query " + i);
		history.addSearchText("query 5");
		Cursor texts = history.getSearchTexts();
		assertEquals(20, texts.getCount());
		texts.moveToFirst();
		assertEquals("query 5", texts.getString(texts.getColumnIndex("SearchText")));
		texts.close();
		// the shipped entry "Insomnia" was the oldest
		assertEquals("", manual.onWebClick(false, 0, "", "", "ohaN://acuSearch\3Insomnia"));
	}

	/** A reflex area's favourite is kept under the area's unit id, not under "". */
	@Test
	public void reflexAreaFavouriteIsSavedUnderItsUnitId()
	{
		home.searchOrOpen("Stomach reflex area");
		idle();
		assertEquals(8, manual.detailPopupCtrl.pointType);
		home.findViewById(R.id.ivFavorite_point).performClick();
		assertTrue(manual.savedItemsDb.isReflectSaved("R2"));
		assertFalse(manual.savedItemsDb.isReflectSaved(""));
	}

	/** The manual's Statistics link loads the statistics page from the stand-in server. */
	@Test
	public void statisticsPageLoadsFromTheStandInServer() throws Exception
	{
		VendorServer.start();
		fra_user_manual_main.statisticsServer = VendorServer.web.url("127.0.0.1");
		String url = fra_user_manual_main.statisticsServer + "/statistic/OHAStatistic.html";
		String homePage = "file:///android_asset/html/home_page/index.html";
		waitFor(() -> homePage.equals(shadowOf(manual.webView).getLastLoadedUrl()));
		// the web view reports the home page done, then hands the next page's request to its client
		WebViewClient client = shadowOf(manual.webView).getWebViewClient();
		client.onPageFinished(manual.webView, homePage);
		manual.openPage("UserLoc", "Statistics");
		VendorServer.waitFor(() -> url.equals(shadowOf(manual.webView).getLastLoadedUrl()));
		String statistics = new String(client.shouldInterceptRequest(manual.webView, url).getData().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(statistics, statistics.contains("<title>Statistics</title>"));
	}

	/** The device list page opens in the in-app browser, from the stand-in server on this machine. */
	@Test
	public void inAppBrowserOpensTheDeviceListAndCloses() throws Exception
	{
		StubWebServer server = new StubWebServer(StubWebServer.defaultRoot());
		String saved = fra_user_manual_main.statisticsServer;
		fra_user_manual_main.statisticsServer = server.url("127.0.0.1");
		try {
			manual.openPage("UsageStatus", "0");
			PageWebClient browser = manual.webPopup;
			assertTrue(browser.attached);
			waitFor(() -> shadowOf(browser.backgroundWebView).getLastLoadedUrl() != null);
			assertTrue(shadowOf(browser.backgroundWebView).getLastLoadedUrl()
					.startsWith(server.url("127.0.0.1") + "/oMass/AndroidDeviceOKList.php?Manufacturer="));

			assertFalse(manual.handleBack());
			assertFalse(browser.attached);
			assertEquals(0, ((RelativeLayout) manual.popupLayout).getChildCount());
		} finally {
			fra_user_manual_main.statisticsServer = saved;
			server.stop();
		}
	}
}
