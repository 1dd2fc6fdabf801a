package com.syvimex.home;

import static com.syvimex.home.VendorServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.UsbDeviceMonitor;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.stub.web.DeviceListHooks;
import com.syvimex.usermanual.fra_user_manual_main;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The USB OTG check with its dialogs, and the help pages with the online device list. */
@RunWith(RobolectricTestRunner.class)
public class OtgCheckerTest
{
	String savedServer;

	@Before
	public void pointTheListAtTheStandIn() throws Exception
	{
		start();
		DeviceListHooks.install(web);
		savedServer = fra_user_manual_main.statisticsServer;
		fra_user_manual_main.statisticsServer = web.url("127.0.0.1");
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G930F");
		// a new user: settings and the popup of an earlier test's Home stay in static fields
		AppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
		AppPreferences.setInitialTermsAgreed(false);
		// A status stored by an earlier test in this process must not carry over into this one.
		AppPreferences.usbOtgStatus = 0;
		DialogHelper.termsPopup = null;
	}

	@After
	public void restore()
	{
		fra_user_manual_main.statisticsServer = savedServer;
		AppPreferences.setInitialTermsAgreed(false);
		AppPreferences.usbOtgStatus = 0;
		// Two tests set the start-up error dialog flag to false; it is set back to true for later
		// tests.
		AppPreferences.setInitAppShowOtgErrorDialog(true);
		DialogHelper.termsPopup = null;
	}

	/** The latest OTG dialog shown (the daily update notice may show beside it). */
	static Dialog latest()
	{
		Dialog found = null;
		// Keeps the last showing dialog that has a msg_tv view, so the update notice is skipped;
		// null when none shows, which the waits poll on.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.msg_tv) != null)
				found = d;
		return found;
	}

	static String message(Dialog dialog)
	{
		return ((TextView) dialog.findViewById(R.id.msg_tv)).getText().toString();
	}

	@Test
	public void newUserAgreesThenSeesTheOtgStatusAndTheHelpPages() throws Exception
	{
		Home home = HomeHost.start();
		// The terms appear in a PopupWindow, not a Dialog, so they are fetched from the
		// application's shadow.
		PopupWindow terms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(terms.isShowing());
		terms.getContentView().findViewById(R.id.btnOk).performClick();
		assertTrue(AppPreferences.initialTermsAgreed);

		// The status dialog shows only after the terms are agreed and the main looper has run.
		waitFor(() -> latest() != null);
		Dialog status = latest();
		assertEquals(home.getString(R.string.otg_Unknown), message(status));
		// The link button closes the status dialog and opens the help pages in helpContainer.
		status.findViewById(R.id.btnOpenLink).performClick();
		assertFalse(status.isShowing());
		HomeHost.run(50);

		ViewGroup help = (ViewGroup) home.findViewById(R.id.helpContainer);
		ViewPager pages = (ViewPager) help.findViewById(R.id.myviewpager);
		assertEquals(4, pages.getAdapter().getCount());
		// page 1: the server's list holds two reports for this model
		TextView result = (TextView) help.findViewById(R.id.tvResult);
		// The leading space is part of the text the page shows for the two reports.
		waitFor(() -> result.getText().toString().equals(" 2"));
		help.findViewById(R.id.tvSupportOtgNext).performClick();
		// From item 1, Next moves to item 2; back then steps to item 1 rather than finishing Home.
		assertEquals(2, pages.getCurrentItem());
		HomeHost.run(50);
		// back steps to the page before, and the app stays
		home.onBackPressed();
		assertEquals(1, pages.getCurrentItem());
		assertFalse(home.isFinishing());
		help.findViewById(R.id.tvSupportOtgNext).performClick();
		// page 3 asks whether to check the USB host now
		help.findViewById(R.id.btnChkUsbHost).performClick();
		assertEquals(home.getString(R.string.UsbOtgCheckMessage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		help.findViewById(R.id.action_close).performClick();
		// Closing removes the help view, leaving its container empty.
		assertEquals(0, help.getChildCount());
	}

	@Test
	public void unknownModelIsNotOnTheList() throws Exception
	{
		ShadowBuild.setModel("X-1");
		Home home = startHome();
		// Opens the help pages directly, with no status dialog first.
		home.showOtgHelp();
		HomeHost.run(50);
		TextView result = (TextView) home.findViewById(R.id.tvResult);
		waitFor(() -> result.getText().toString().equals(home.getString(R.string.no_msg)));
		assertEquals(home.getString(R.string.otg_help_step1_2),
				((TextView) home.findViewById(R.id.tvSupportOtgNext)).getText().toString());
	}

	@Test
	public void otgIconShowsTheHostOkOrItsError() throws Exception
	{
		// With the terms already agreed, no terms popup comes before the icon is tapped.
		AppPreferences.setInitialTermsAgreed(true);
		AppPreferences.setUsbOtgHostOk(true);
		Home home = HomeHost.start();
		home.findViewById(R.id.ivOtg_main_list).performClick();
		waitFor(() -> latest() != null);
		Dialog ok = latest();
		assertEquals(home.getString(R.string.otg_OK), message(ok));
		ok.findViewById(R.id.btnOk).performClick();

		AppPreferences.setUsbOtgHostOk(false);
		// the user's "don't show again" covers the start only, not a check that is asked for
		AppPreferences.setInitAppShowOtgErrorDialog(false);
		home.findViewById(R.id.ivOtg_main_list).performClick();
		// The first dialog may still be among the shown dialogs, so the wait needs a different
		// one.
		waitFor(() -> latest() != ok && latest() != null);
		assertEquals(home.getString(R.string.otg_host_error), message(latest()));
		// and the icon turns red
		ImageView otg = (ImageView) home.findViewById(R.id.ivOtg_main_list);
		waitFor(() -> shadowOf(otg.getDrawable()).getCreatedFromResId() == R.drawable.otg_warning_red);
	}

	@Test
	public void deviceThatLinuxSeesButTheUsbManagerLacksShowsTheOtgStatus() throws Exception
	{
		// A temporary directory stands in for Linux's USB device tree, holding one device with its
		// vendor and product ids as text files. UsbDeviceMonitor's path field is pointed at it by
		// reflection, and the old value is kept for the finally block.
		File tree = Files.createTempDirectory("usb").toFile();
		File device = new File(tree, "1-1");
		device.mkdir();
		Files.write(new File(device, "idVendor").toPath(), "22f5\n".getBytes());
		Files.write(new File(device, "idProduct").toPath(), "7168\n".getBytes());
		Field path = UsbDeviceMonitor.class.getDeclaredField("usbDevicesPath");
		path.setAccessible(true);
		Object saved = path.get(null);
		path.set(null, tree.getPath());
		try {
			AppPreferences.setInitialTermsAgreed(true);
			AppPreferences.setInitAppShowOtgErrorDialog(false); // no status dialog at start
			Home home = HomeHost.start();
			// With the start-up dialog turned off, nothing shows right after start. The dialog
			// that follows comes from the device found in the tree.
			assertNull(ShadowDialog.getLatestDialog());
			waitFor(() -> latest() != null);
			assertEquals(home.getString(R.string.otg_Unknown), message(latest()));
		} finally {
			path.set(null, saved);
			AppPreferences.setInitAppShowOtgErrorDialog(true);
		}
	}
}
