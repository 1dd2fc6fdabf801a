package com.syvimex.home;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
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
 * under target/start/. Not a test: surefire runs it only when asked, with -Dtest=StartHome.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class StartHome
{
	@Test
	public void start() throws Exception
	{
		Home home = HomeHost.start();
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
