/*
 * Shows acupuncture images from assets in one ImageView. The forward and backward views step
 * pageIndex through ImageNames.positionNames with wraparound and load through
 * AcupunctureImageList, falling back to loadImage. The segmented group switches imageName between
 * its base name and its "_1" variant and reloads. ZoomImageHandler receives the starting bitmap
 * and index, and its page listener resets the segment and stores the name that the segment handler
 * later edits.
 */
package com.syvimex.usermanual;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.dallafen.alpha.R;
import com.dallafen.alpha.oMassageApp;
import com.syvimex.acupuncture.AcupunctureImageList;
import com.syvimex.acupuncture.ImageNames;

import java.io.IOException;
import java.io.InputStream;

public class PictureDisplay extends Activity 
		implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

	private Bitmap bitmap;
	private ImageView imageView;
	ImageView pageForwardView;
	ImageView pageBackwardView;
	private SegmentedRadioGroup segmentGroup;
	private DisplayMetrics metrics;
	public int scale = 1;
	private int pageIndex = 0;

	ZoomImageHandler navigator;

	/**
	 * Returns null after printing the trace when the asset cannot be opened, so callers must check
	 * for null.
	 */
	private InputStream openImageStream(String string) {
		InputStream in = null;
		try {
			in = getResources().getAssets().open(
					"Acupuncture/img/del/" + string + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;
	}
	String imageDir = "";
	String imageName = "";
	/**
	 * Reads "Acupuncture/img/del/" plus the lowercased imageName in full and decodes it into
	 * bitmap; asset names must therefore be lowercase.
	 */
	void loadImage(int scale) {
		InputStream in = null;
		if (imageName!="" && imageName!=null) {
			imageName = imageName.toLowerCase();
		}
		else {
			in = openImageStream("omassage_body01");
		}
		InputStream inputStream = null;
		try {
			segmentGroup.setVisibility(View.VISIBLE);
			inputStream = getResources().getAssets().open(
					"Acupuncture/img/del/"+imageName);
			byte[] b = new byte[ inputStream.available() ];
			inputStream.read(b);
			bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		} catch (IOException e) {
			// On failure bitmap keeps its previous value, so the view keeps showing the last
			// image.
			Log.e("test", "write file", e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) { 
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Events from other groups are ignored, and any other checked id returns without a reload.
		if ( group == this.segmentGroup) {
			if ( checkedId == R.id.button_one ) {
				// Requires ".png" in the name and cuts two more characters when a second "_"
				// follows the first, e.g. "positions_2_1.png" becomes "positions_2.png".
				if (imageName.substring(imageName.indexOf("_")+1).indexOf("_") > 0) {
					imageName = imageName.substring(0, imageName.indexOf(".png"));
					imageName = imageName.substring(0, imageName.length()-2)+".png";
				}
			}
			else if ( checkedId == R.id.button_three ) {
				// "positions_2.png" becomes "positions_2_1.png"; a name already suffixed stays.
				if (imageName.substring(imageName.indexOf("_")+1).indexOf("_") <= 0) {
					imageName = imageName.substring(0, imageName.indexOf(".png"));
					imageName = imageName+"_1.png";
				}
			}
			else {
				return;
			}
			loadImage(0);
			imageView.setImageBitmap(bitmap);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_display );
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		imageView = (ImageView) this.findViewById(R.id.image_view);

        pageForwardView = (ImageView) this.findViewById(R.id.ivPageForward);
        pageBackwardView = (ImageView) this.findViewById(R.id.ivPageBackward);
        segmentGroup = (SegmentedRadioGroup) findViewById(R.id.segment_pic);
        segmentGroup.setOnCheckedChangeListener(this);
        
        pageForwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Wraps, e.g. with eight names index 7 becomes 8 and then 0.
				pageIndex++;
				if( pageIndex < 0 ){
					pageIndex = ImageNames.positionNames.length - 1;
                }
                else if( pageIndex >= ImageNames.positionNames.length ){
                    pageIndex = 0;
                }
				try {	
					// The fallback reads the asset named by imageName, whatever pageIndex now is.
					bitmap = AcupunctureImageList.
							loadImageVariant(PictureDisplay.this, pageIndex,scale);
				} catch (IOException e) {
					e.printStackTrace();
					loadImage(pageIndex);					
				}
				
				imageView.setImageBitmap(bitmap);
			}
		});
    	
    	pageBackwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pageIndex--;
				if( pageIndex < 0 ){
                    pageIndex = ImageNames.positionNames.length - 1;
                }
                else if( pageIndex >= ImageNames.positionNames.length ){
                    pageIndex = 0;
                }
				try {		
					// Unlike forward, this ignores scale.
					bitmap = AcupunctureImageList.loadImage(PictureDisplay.this, pageIndex);
				} catch (IOException e) {
					e.printStackTrace();
					loadImage(pageIndex);					
				}
				imageView.setImageBitmap(bitmap);
				
			}
		});
		// The first image is the application logo, while the name and index come from the app's
		// version and versionCode.
		bitmap = ((oMassageApp) this.getApplication()).getLogo();
		imageName = ((oMassageApp) this.getApplication()).getVersion() + ".png";		
		int version = ((oMassageApp) this.getApplication()).versionCode;
		pageIndex = version;
		imageView.setImageBitmap(bitmap);
		
		navigator = new ZoomImageHandler(
					this, metrics, this.imageView, bitmap, pageIndex);

		navigator.setPageListener(new ZoomImageHandler.PageListener() {
			@Override
			public void onPageChanged(String imageName) {
				// RadioGroup.check fires onCheckedChanged when the selection changes, so that
				// handler still sees the old imageName; nothing fires if button_one is already
				// checked.
				segmentGroup.check(R.id.button_one);
				PictureDisplay.this.imageName = imageName;
			}
		});
		// A view keeps only its latest click listener, so the backward view closes the activity.
		pageBackwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Integer math, e.g. a height of 1920 gives 1920*3/5 = 1152.
		imageView.setBottom(this.metrics.heightPixels * 3/5);
	}
}
