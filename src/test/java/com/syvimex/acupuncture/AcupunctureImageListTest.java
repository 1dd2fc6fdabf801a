package com.syvimex.acupuncture;

import static org.junit.Assert.*;
import static com.syvimex.usermanual.UserManualTest.idle;
import static com.syvimex.usermanual.UserManualTest.waitFor;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dallafen.alpha.R;
import com.syvimex.home.Home;
import com.syvimex.usermanual.UserManualTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The acupuncture pictures that the manual's home page opens. */
@RunWith(RobolectricTestRunner.class)
public class AcupunctureImageListTest
{
	@Test
	public void pictureGridOpensAPicture() throws Exception
	{
		Home home = UserManualTest.startHomeOnManualTab();

		// what the page's "Acupuncture pictures" link calls
		assertEquals("OK", home.userManualFragment.onWebClick(false, 0, "", "", "oha://home_AllAccMap_0"));
		idle();
		GridView grid = (GridView) home.findViewById(R.id.img_list);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(13, grid.getAdapter().getCount());

		// a cell's picture is copied from the assets to files/oMassage/ as it is shown
		View cell = grid.getAdapter().getView(2, null, grid);
		File copy = new File(home.getFilesDir(), "oMassage/positions_3_1.png");
		waitFor(() -> copy.length() > 0);

		cell.performClick();
		ImageView picture = (ImageView) home.findViewById(R.id.image_view);
		assertEquals(0xff8b991e, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0)); // positions_3_1.png

		// back closes the picture, then the grid
		assertFalse(home.userManualFragment.handleBack());
		assertNull(home.findViewById(R.id.image_view));
		assertFalse(home.userManualFragment.handleBack());
		assertNull(home.findViewById(R.id.img_list));
	}
}
