package com.syvimex.home;

import static com.syvimex.oha_api.oMass.OmassCtrlTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.oMass.MassTables;
import com.syvimex.stub.usb.OmassPlug;
import com.syvimex.stub.usb.OmassStandIn;
import com.syvimex.stub.usb.ShadowOmassConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The oMass Pro panel as Home opens it for a new user, with the stand-in oMass Pro device plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOmassConnection.class)
public class ProPanelTest
{
	ActivityController<Home> controller;
	Home home;
	OmassStandIn device;
	View panel;

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void seconds(int n)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	int proRow()
	{
		for (int i = 0; i < home.homeManager.pages.size(); i++)
			if (home.homeManager.pages.get(i).type == 0)
				return i;
		return -1;
	}

	void tap(int id, int times)
	{
		for (int i = 0; i < times; i++)
			panel.findViewById(id).performClick();
		idle();
	}

	/** Output values the device gets for a strength and frequency level and a width. */
	static int[] output(int strength, int frequency, int width)
	{
		return new int[] {MassTables.sequenceCodes[2 * strength + 1] | MassTables.sequenceCodes[2 * strength] << 8,
				MassTables.commandBytes[2 * frequency + 1] | MassTables.commandBytes[2 * frequency] << 8, width, 0};
	}

	int remaining()
	{
		return new UserBehaviorDao(home).open().getRemainTimes();
	}

	@Before
	public void openProPanel()
	{
		HomeHost.bindServices();
		// A new user: this run's settings, terms not yet agreed, no popup left from an earlier test
		AppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
		AppPreferences.setInitialTermsAgreed(false);
		DialogHelper.termsPopup = null;
		controller = Robolectric.buildActivity(Home.class).setup();
		home = controller.get();
		idle();
		DialogHelper.termsPopup.getContentView().findViewById(R.id.btnOk).performClick();
		idle();
		device = OmassPlug.omassPro();
		OmassPlug.plugIn(home, device);
		await(() -> proRow() >= 0);
		// The device list was empty when Home came up; it fills in when Home is resumed
		controller.pause().resume();
		idle();
		// Tapping the oMass entry's check shows its tab (static settings may still show it from a
		// run before in this process)
		if (!home.fragments.contains(home.homeManager.trackFragment))
		{
			ListView list = (ListView) home.devManagerFragment.getView().findViewById(R.id.fra_list_main);
			list.getAdapter().getView(proRow(), null, list).findViewById(R.id.ivChecked).performClick();
			idle();
		}
		assertTrue(home.fragments.contains(home.homeManager.trackFragment));
		home.switchPage(home.fragments.indexOf(home.homeManager.trackFragment));
		seconds(1);
		panel = home.homeManager.trackFragment.getView();
	}

	@Test
	public void theProWithoutAPageUrlLooksItsPageUpByModel()
	{
		// the Pro's memory holds no URL: its page is the built-in one of its model, not a load of "/Config.html"
		WebView config = ReflectionHelpers.getField(home.homeManager.pageProvider, "configWebView");
		await(() -> shadowOf(config).getLastLoadedUrl() != null);
		assertEquals("http://www.vendor.example/OHA/OHA_API/oMass/Config.html", shadowOf(config).getLastLoadedUrl());
	}

	@Test
	public void runAtChosenLevelsDrivesTheDeviceAndTheClockCountsDown()
	{
		assertTrue(device.isCertified());
		tap(R.id.strgm, 3);
		tap(R.id.freqp, 2);
		SeekBar width = (SeekBar) panel.findViewById(R.id.seekBar1);
		width.setProgress(5);
		shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);
		idle();

		tap(R.id.powerbot, 1);
		// strength rises step by step to the chosen level
		int[] chosen = output(3, 6, 6);
		await(() -> device.output()[0] == chosen[0]);
		assertArrayEquals(chosen, device.output());
		seconds(2);
		int minutes = SettingStore.minute;
		assertEquals(String.format("%02d=58 ", minutes - 1), ((TextView) panel.findViewById(R.id.large_min_sec)).getText().toString());

		tap(R.id.powerbot, 1);
		assertFalse(device.isOutputOn());
		assertEquals(String.format("%02d=00 ", minutes), ((TextView) panel.findViewById(R.id.large_min_sec)).getText().toString());
	}

	@Test
	public void timerDialogSetsTheRunLengthAndTheOneSecondTickEndsIt()
	{
		panel.findViewById(R.id.timerbot).performClick();
		Dialog timer = ShadowDialog.getLatestDialog();
		// one step down from 20 minutes by tens, then one minute at a time
		View tens = timer.findViewById(R.id.setminm), ones = timer.findViewById(R.id.setminm_micro);
		for (View step : new View[] {tens, ones, ones, ones, ones, ones, ones, ones, ones, ones})
			step.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("01", ((TextView) timer.findViewById(R.id.mintext)).getText().toString());
		timer.findViewById(R.id.btnOk).performClick();
		idle();
		assertEquals(1, SettingStore.minute);

		tap(R.id.powerbot, 1);
		await(device::isOutputOn);
		// a run's record is keyed by its start to the wall clock's second
		long started = System.currentTimeMillis() / 1000;
		seconds(59);
		assertTrue(device.isOutputOn());
		seconds(1);
		await(() -> !device.isOutputOn());
		assertFalse(HomeManager.runState.enabled);

		// a second timed run, started in a later second as a user's is, is a record of its own: two rows
		await(() -> System.currentTimeMillis() / 1000 > started);
		tap(R.id.powerbot, 1);
		await(device::isOutputOn);
		seconds(60);
		await(() -> !device.isOutputOn());
		assertEquals(2, new UserBehaviorDao(home).open().queryUsageBetween("2000-01-01", "2100-01-01").getCount());
	}

	@Test
	public void proTabAndADevicePageEachOpenFromTheirOwnRow() throws Exception
	{
		// a device page comes from the stand-in server while the Pro tab shows; then the Pro row's
		// check hides the Pro tab and shows it again
		VendorServer.start();
		VendorServer.plugIn(home, 2, "oThermo");
		VendorServer.waitFor(() -> VendorServer.webPage(home) != null);
		home.viewPager.setCurrentItem(0, false);
		ListView list = (ListView) home.devManagerFragment.getView().findViewById(R.id.fra_list_main);
		for (int i = 0; i < 2; i++)
		{
			list.getAdapter().getView(proRow(), null, list).findViewById(R.id.ivChecked).performClick();
			idle();
		}
		assertTrue(home.fragments.contains(home.homeManager.trackFragment));

		for (int row = 0; row < home.homeManager.pages.size(); row++)
		{
			list.getAdapter().getView(row, null, list).findViewById(R.id.llClickView).performClick();
			seconds(1);
			assertSame(row == proRow() ? home.homeManager.trackFragment : VendorServer.webPage(home),
					home.fragments.get(home.viewPager.getCurrentItem()));
		}
	}

	@Test
	public void runIsRecordedTakenFromTheAllowanceAndListed()
	{
		assertEquals(4800, remaining());
		tap(R.id.powerbot, 1);
		await(device::isOutputOn);
		seconds(3);
		tap(R.id.powerbot, 1);

		// the record holds the run's frequency, strength, width and length
		Cursor run = new UserBehaviorDao(home).open().queryUsageBetween("2000-01-01", "2100-01-01");
		assertTrue(run.moveToFirst());
		assertEquals(1, run.getCount());
		assertEquals(SettingStore.frequency, run.getInt(run.getColumnIndex("use_frequency")));
		assertEquals(SettingStore.intensity, run.getInt(run.getColumnIndex("use_strength")));
		assertEquals(SettingStore.pulseWidth, run.getInt(run.getColumnIndex("use_strength_width")));
		assertEquals(3, run.getInt(run.getColumnIndex("use_period")));
		assertEquals(4800 - 3, remaining());
		// the stopped run's tick service is ended: the allowance stays
		seconds(5);
		assertEquals(4800 - 3, remaining());

		// the usage history from the panel's settings menu lists it; the buy bar stays hidden
		tap(R.id.ivSetting, 1);
		ListView menu = (ListView) home.infoFragment.getView().findViewById(R.id.info_list_main);
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.llClickView).performClick();
		Intent history = shadowOf(home).getNextStartedActivity();
		used_times usage = Robolectric.buildActivity(used_times.class, history).setup().get();
		assertEquals(View.INVISIBLE, usage.findViewById(R.id.RelBuyView).getVisibility());
		ExpandableListView days = (ExpandableListView) usage.findViewById(R.id.expandableListView);
		int listed = 0;
		for (int day = 0; day < days.getExpandableListAdapter().getGroupCount(); day++)
			listed += days.getExpandableListAdapter().getChildrenCount(day);
		assertEquals(1, listed);
	}
}
