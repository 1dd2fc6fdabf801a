package com.syvimex.usermanual;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dallafen.alpha.R;
import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;
import com.syvimex.stub.web.StubWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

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
		ExpandableListView groups = (ExpandableListView) manual.popupLayout.findViewById(R.id.expandableListView);
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount()); // Head, Digestion

		assertFalse(manual.handleBack());
		assertFalse(manual.mapPopupCtrl.isShown);
		assertEquals(View.INVISIBLE, manual.popupLayout.getVisibility());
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
