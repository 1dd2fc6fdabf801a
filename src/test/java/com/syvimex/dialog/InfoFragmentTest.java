/*
 * Checks the menu Home opens from menuInfo: About with its version text, a language change that
 * restarts Home in Chinese, the terms popup and About's terms and privacy links, and terms shown
 * again after being dismissed unanswered. The Pro panel's menu is checked for its usage history
 * screen and end sound choice. Each test starts Home through HomeHost and taps a row by clicking
 * its llClickView.
 */
package com.syvimex.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;
import com.syvimex.home.used_times;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** The settings (info) menu that Home shows. */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest
{
	/**
	 * Lets Home's posted work run first, so the fragment is in infoContainer before it is looked
	 * up and its list returned.
	 */
	static ListView menu(Home home)
	{
		HomeHost.run(50);
		return ((InfoFragment) home.getFragmentManager().findFragmentById(R.id.infoContainer)).listView;
	}

	/**
	 * Builds the row view from the adapter and clicks its llClickView, the part of the row that
	 * takes the tap.
	 */
	static void tapRow(ListView list, int position)
	{
		list.getAdapter().getView(position, null, list).findViewById(R.id.llClickView).performClick();
	}

	static AlertDialog latestDialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void menuOpensAboutAndChangesTheLanguage() throws Exception
	{
		Home home = HomeHost.start();
		shadowOf(home).clickMenuItem(R.id.menuInfo);
		ListView list = menu(home);
		// Four rows in the plain menu; the Pro panel's menu has five.
		assertEquals(4, list.getAdapter().getCount());

		// Row 3 is About, which opens as a popup window rather than a dialog.
		tapRow(list, 3);
		PopupWindow about = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(about.isShowing());
		String text = ((TextView) about.getContentView().findViewById(R.id.msg_tv)).getText().toString();
		// The text starts with the localized Version label, " : " and then 1.0.
		assertTrue(text, text.startsWith(home.getString(R.string.Version) + " : 1.0"));
		about.getContentView().findViewById(R.id.btnOk).performClick();

		// Row 0 opens the language choice; item 1 picks zh-CN and the positive button applies it.
		tapRow(list, 0);
		shadowOf(latestDialog()).clickOnItem(1);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HomeHost.run(0);
		assertEquals("zh-CN", LanguageSettings.getLocaleTag(home));
		assertEquals(Locale.CHINA, home.getResources().getConfiguration().locale);
		// Applying the language finishes this Home.
		assertTrue(home.isFinishing());
		// Home starts again in the new language
		for (int i = 0; i < 100 && shadowOf(home).peekNextStartedActivity() == null; i++) Thread.sleep(100);
		// The loop above waits up to about ten seconds (100 tries of 100 ms) for the restart
		// before this check.
		assertEquals(Home.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** The terms a new user first sees, and About's Terms of use and Privacy policy, show their texts. */
	@Test
	public void termsPopupAndAboutsTermsAndPrivacyShowTheirTexts()
	{
		Home home = HomeHost.start();
		// DialogHelper keeps the terms popup in a static field, and this start of Home has it
		// showing.
		View terms = DialogHelper.termsPopup.getContentView();
		assertTrue(DialogHelper.termsPopup.isShowing());
		String termsText = home.getString(R.string.terms_of_use_msg);
		assertEquals(termsText, ((TextView) terms.findViewById(R.id.msg_tv)).getText().toString());
		// Tapping the privacy title fills in the policy text, kept here to compare with About's
		// link later.
		terms.findViewById(R.id.tvRightOfPrivacyTitle).performClick();
		String policy = ((TextView) terms.findViewById(R.id.tvRightOfPrivacyContent)).getText().toString();
		assertTrue(policy, policy.startsWith("The app keeps your settings"));
		terms.findViewById(R.id.btnOk).performClick();

		shadowOf(home).clickMenuItem(R.id.menuInfo);
		tapRow(menu(home), 3);
		View about = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// About's terms link opens a dialog with the same text as the first popup; the note link
		// below opens the policy.
		about.findViewById(R.id.tvterms_of_use_title).performClick();
		assertEquals(termsText, ((TextView) latestDialog().findViewById(R.id.msg_tv)).getText().toString());
		about.findViewById(R.id.tvNoteLink).performClick();
		assertEquals(policy, ((TextView) latestDialog().findViewById(R.id.msg_tv)).getText().toString());
	}

	/** Terms closed with Back, unanswered, show again when Home next starts. */
	@Test
	public void termsClosedWithBackShowAgainAtTheNextStart()
	{
		// a new user, whatever an earlier test agreed to
		AppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
		// Sets the agreement to false so the next start treats the user as new.
		AppPreferences.setInitialTermsAgreed(false);
		HomeHost.start();
		// Dismissing without OK leaves the agreement false, so the next start shows the popup
		// again.
		DialogHelper.termsPopup.dismiss(); // what Back does to the focused popup
		HomeHost.start();
		assertTrue(DialogHelper.termsPopup.isShowing());
	}

	@Test
	public void proPanelMenuOpensTheUsageHistoryAndSetsTheEndSound()
	{
		Home home = HomeHost.start();
		// With both flags set Home opens the Pro panel's menu; the same call at the end closes it,
		// as the final null check shows.
		home.setInfoFlags(true, true);
		ListView list = menu(home);
		assertEquals(5, list.getAdapter().getCount());

		tapRow(list, 0);
		Intent history = shadowOf(home).getNextStartedActivity();
		assertEquals(used_times.class.getName(), history.getComponent().getClassName());
		// The history screen is started with bIsUserTimmeCharge set to false.
		assertFalse(history.getBooleanExtra("bIsUserTimmeCharge", true));

		tapRow(list, 2);
		// Ten end sound choices: item 5 turns the sound on with select01.ogg, and item 0 turns it
		// off.
		assertEquals(10, latestDialog().getListView().getAdapter().getCount());
		shadowOf(latestDialog()).clickOnItem(5);
		assertTrue(AppPreferences.enableEndSound);
		assertEquals("select01.ogg", AppPreferences.soundName);
		shadowOf(latestDialog()).clickOnItem(0);
		assertFalse(AppPreferences.enableEndSound);

		home.setInfoFlags(true, true);
		HomeHost.run(50);
		assertNull(home.getFragmentManager().findFragmentById(R.id.infoContainer));
	}
}
