/*
 * Drives the device manager tab with the vendor server started before each test. The list version
 * is checked by plugging in an oThermo device, then tapping, long-pressing and deleting its row;
 * the rename listener, the OTG and Bluetooth status icons, and the full-screen web version with
 * its JS bridge are checked in turn. Tab 0 is the manager and tab 2 the page a plug-in opens, as
 * the waits on the view pager show.
 */
package com.syvimex.devmanager;

import static com.syvimex.home.VendorServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.HostWebView;
import com.syvimex.stub.ble.BleSession;
import com.syvimex.stub.usb.OmassPlug;
import com.syvimex.stub.usb.OmassStandIn;
import com.syvimex.stub.usb.ShadowOmassConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** The device manager tab lists the device pages and acts on them, in both its versions. */
@RunWith(RobolectricTestRunner.class)
public class DevManagerTest
{
	@Before
	public void startServer() throws Exception
	{
		start();
	}

	/**
	 * Builds a new view for position 0 on each call, passing no view to recycle, so it reflects
	 * the adapter's state at that moment.
	 */
	static View row(DevManagerListView list)
	{
		return list.listView.getAdapter().getView(0, null, list.listView);
	}

	/**
	 * Takes the latest dialog of any kind and casts it, so a ClassCastException results if some
	 * other dialog type came last.
	 */
	static AlertDialog latestDialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void listsThePagesAndItsMenuActsOnOne() throws Exception
	{
		Home home = startHome();
		DevManagerListView list = ((DevManagerFragment) home.fragments.get(0)).webViewHelper;
		plugIn(home, 1, "oThermo");
		// Both must hold: the adapter lists the page and Home has moved to the new page's tab.
		waitFor(() -> list.listView.getAdapter() != null && list.listView.getAdapter().getCount() == 1
				&& home.viewPager.getCurrentItem() == 2);
		View row = row(list);
		assertEquals("oThermo", ((TextView) row.findViewById(R.id.tvName)).getText().toString());

		// a tap on the row opens its page
		home.viewPager.setCurrentItem(0);
		// The pager was moved back to 0 first, so the wait shows the click, not the plug-in,
		// switched tabs.
		row.findViewById(R.id.llClickView).performClick();
		waitFor(() -> home.viewPager.getCurrentItem() == 2);

		// a long press opens the menu alone; only "&" models can be renamed
		home.viewPager.setCurrentItem(0);
		// performLongClick returns true only if a listener took the press.
		assertTrue(row.findViewById(R.id.llClickView).performLongClick());
		AlertDialog menu = latestDialog();
		// Five menu items, and the pager stays on tab 0, so the long press did not also act as a
		// click.
		assertEquals(5, menu.getListView().getAdapter().getCount());
		assertEquals(0, home.viewPager.getCurrentItem());
		// Item 0 is rename; oThermo is not an "&" model, so a toast refuses it.
		shadowOf(menu).clickOnItem(0);
		assertEquals(home.getString(R.string.title_no_edit), ShadowToast.getTextOfLatestToast());

		// delete asks first, and Home keeps the page of a connected device
		row(list).findViewById(R.id.llClickView).performLongClick();
		// Item 1 is delete; its confirmation then becomes the latest dialog, and its positive
		// button confirms.
		shadowOf(latestDialog()).clickOnItem(1);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted removal and its toast run before the checks.
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(home.getString(R.string.dev_running_close_remove)));
		// Still one page, because Home keeps the page of a connected device.
		assertEquals(1, home.homeManager.pages.size());

		// "more webs" opens the search overlay; back closes it
		list.moreWebsButton.performClick();
		assertTrue(list.searchPanel.attached);
		// canGoBack both reports true and closes the overlay, as the next check shows.
		assertTrue(((DevManagerFragment) home.fragments.get(0)).canGoBack());
		assertFalse(list.searchPanel.attached);
	}

	/** A renamed page (the rename dialog's OK, which the list offers "&" models) shows its new names on its tab and the bar. */
	@Test
	public void aRenamedPageShowsItsNewNames() throws Exception
	{
		Home home = startHome();
		FragmentOhaWebCtrl page = plugInPage(home, "oThermo");
		((DevManagerFragment) home.fragments.get(0)).webViewHelper.listener.onItemRenamed(page.ohaId, "Desk lamp", "Study room");
		// The new names go both into the page's title and subtitle fields and into the action bar.
		assertEquals("Desk lamp", page.title);
		assertEquals("Study room", page.subtitle);
		assertEquals("Desk lamp", home.getActionBar().getTitle().toString());
		assertEquals("Study room", home.getActionBar().getSubtitle().toString());
	}

	static int icon(Home home, int id)
	{
		// Reads the resource id the icon's drawable was built from, so icon state is checked by id
		// rather than by pixels.
		return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The OTG icon follows the plugged USB device (its long press shows the OTG help), the Bluetooth icon the BLE device. */
	@Test
	@Config(shadows = {ShadowOmassConnection.class, HostWebView.class})
	public void statusIconsFollowTheUsbAndBleDevices() throws Exception
	{
		// BleSession supplies the Home used here (s.home); end() in finally closes it whether or
		// not a check fails.
		BleSession s = new BleSession("C0:FF:EE:12:34:56", -40);
		try {
			OmassStandIn usb = OmassPlug.omassPro();
			OmassPlug.plugIn(s.home, usb);
			waitFor(() -> icon(s.home, R.id.ivOtg_main_list) == R.drawable.otg_connect);
			assertTrue(s.home.findViewById(R.id.ivOtg_main_list).performLongClick());
			assertNotNull(s.home.findViewById(R.id.myviewpager));
			OmassPlug.unplug(s.home, usb);
			waitFor(() -> icon(s.home, R.id.ivOtg_main_list) == R.drawable.otg_warning_gray);

			// Before any BLE connection the icon is the disabled one; opening the popup and
			// connecting to the first listed device switches it.
			assertEquals(R.drawable.bluetooth_disable, icon(s.home, R.id.ivBluetooth));
			s.openPopup();
			s.connect(s.devices.get(0));
			waitFor(() -> icon(s.home, R.id.ivBluetooth) == R.drawable.bluetooth_enable);
		} finally {
			s.end();
		}
	}

	@Test
	public void webVersionListsThePagesToItsAssetPage() throws Exception
	{
		// fullScreen is static and selects the web version of the manager; finally sets it back so
		// later tests get the list version.
		AppConfig.fullScreen = true;
		try {
			Home home = startHome();
			DevManagerWebView web = ((DevManagerFragment) home.fragments.get(0)).devWebView;
			assertEquals("file:///android_asset/html/DeviceManager/index.html", shadowOf(web.webView).getLastLoadedUrl());
			assertTrue(home.getAssets().open("html/DeviceManager/index.html").read() > 0);
			plugIn(home, 1, "oThermo");
			waitFor(() -> home.homeManager.pages.size() == 1);

			// what the page asks through its bridge, as its script does
			Object bridge = shadowOf(web.webView).getJavascriptInterface("OhaJsInterface");
			// The bridge's class is not named here, so CMD is found by reflection; setAccessible
			// lets the call through even if that class is not public.
			Method command = bridge.getClass().getMethod("CMD", String.class);
			command.setAccessible(true);
			// getPagedata answers fields split by carriage returns: field 0 the model, field 2 the
			// page URL, field 3 the icon path; field 1 is not checked.
			String[] fields = ((String) command.invoke(bridge, "ohadm://getPagedata")).split("\r");
			assertEquals("oThermo", fields[0]);
			assertEquals(vendor + "/OHA/oThermo/default.html", fields[2]);
			assertTrue(fields[3].endsWith("/img/icon.png"));
			assertEquals("0", command.invoke(bridge, "ohadm://getMapdata"));
			// The %20 in the command comes out as a space in the toast.
			command.invoke(bridge, "oha://showToast_" + "hello%20there");
			waitFor(() -> "hello there".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			AppConfig.fullScreen = false;
		}
	}
}
