/*
 * Shows one acupuncture position image at a time in an inflated layout that callers add to and
 * remove from their own container. show() attaches the root view, picks the position name for the
 * given index and decodes either a file-based "_1" variant (mode 1) or a packaged asset (mode 0),
 * then hands the bitmap to a ZoomImageHandler. The forward and backward arrows step the shared
 * index with wrap-around and reload through AcupunctureImageList.loadImageVariant. The segmented
 * control switches mode and reloads the same index. index, mode, bitmap and fileName are shared by
 * all of these paths.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.dallafen.alpha.R;
import com.syvimex.acupuncture.AcupunctureImageList;
import com.syvimex.acupuncture.ImageNames;
import com.syvimex.home.AppConfig;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PictureDisplayView implements CompoundButton.OnCheckedChangeListener,RadioGroup.OnCheckedChangeListener{

    Context context;
    private LayoutInflater inflater;
    private ViewGroup container;
    private View rootView;
    private ImageView imageView;
    ImageView forwardButton,backwardButton;
    private SegmentedRadioGroup segmentGroup;
    /**
     * 1 selects the "_1" variant in show() and is set by button_one; button_three sets 0, the
     * plain asset.
     */
    public int mode = 1;
	private DisplayMetrics displayMetrics;
	ZoomImageHandler pictureView;
	private Bitmap bitmap;
	private int index = 0;
	/**
	 * Set by show() and cleared by hide(), so hide() removes the root view only while it is
	 * attached.
	 */
	public boolean attached = false;
	String pendingName = "";
	/**
	 * Current image's asset name including ".png"; show() sets it and the zoom handler's page
	 * callback replaces it.
	 */
	String fileName = "";
	  public PictureDisplayView(Context context) {
		  this.context = context;
		  inflater = (LayoutInflater) context
			      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent so show() can add it to whatever container it is given.
	    rootView = inflater.inflate(R.layout.picture_display, null);
	    displayMetrics = context.getResources().getDisplayMetrics();
	    
	    int hres = displayMetrics.widthPixels;
	    float density  = displayMetrics.density;
	    initViews();
	  }
	  /**
	   * Appends ".png" to the bare name under the asset folder; returns null when the asset can't
	   * be opened, so callers must check.
	   */
	  private InputStream openAssetStream(String assetName){
		  InputStream ims = null;
    try {
  	ims = context.getResources().getAssets().open("Acupuncture/img/del/"+assetName+".png");
    	return ims;

         }  catch(IOException ex){
           	ex.printStackTrace();
           	return null;
          }
    }

	  /**
	   * The checked-change listener is registered before the initial check() so that check() can
	   * drive onCheckedChanged and set mode.
	   */
	  protected void initViews(){
		  imageView = (ImageView)rootView. findViewById( R.id.image_view );
		  segmentGroup = (SegmentedRadioGroup) rootView.findViewById(R.id.segment_pic);
		  forwardButton = (ImageView)rootView. findViewById( R.id.ivPageForward );
		  backwardButton = (ImageView)rootView. findViewById( R.id.ivPageBackward );
		  
		  forwardButton.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v){ 
	        	 
	        	  index += 1;
	        	  // Wraps around: with N names, stepping forward from N-1 gives N, which resets to
	        	  // 0.
	        	  if(index <0){index=ImageNames.positionNames.length-1;}else if(index >=ImageNames.positionNames.length){index=0;}
	    		  try {
	    			  bitmap = AcupunctureImageList.loadImageVariant(context, index, mode);
	    			} catch (IOException ex) {
	    				ex.printStackTrace();
	    				// When the variant loader throws, falls back to decoding the asset named
	    				// by fileName.
	    				loadSelectedBitmap(index);
	    			}
		    			imageView.setImageBitmap(bitmap);
	        	  }
		  });
		  backwardButton.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v){ 
	        	  index -= 1;
	        	  // Stepping back from 0 gives -1, which wraps to the last name.
	        	  if(index <0){index=ImageNames.positionNames.length-1;}else if(index >=ImageNames.positionNames.length){index=0;}
	    			 
	    			 try {

	    		    	bitmap = AcupunctureImageList.loadImageVariant(context, index, mode);
	    		    } catch (IOException ex) {
	    		    	ex.printStackTrace();
	    		    	loadSelectedBitmap(index);
	    		    }
			    	imageView.setImageBitmap(bitmap);
	          }
		  });
		  segmentGroup.setOnCheckedChangeListener(this);
		  // With forYm the plain variant is forced and the switch is hidden.
		  if(AppPreferences.forYm){
	   			segmentGroup.check(R.id.button_three);
				segmentGroup.setVisibility(View.INVISIBLE);
	   		}else{
	   			segmentGroup.check(R.id.button_one);
	   		}
	  }
	  /**
	   * Decodes the asset named by fileName into bitmap and makes the mode switch visible again.
	   */
	  void loadSelectedBitmap(int index){
		  InputStream ims=null;
		  if(fileName!=""&&fileName!=null){fileName = fileName.toLowerCase();}
		  else{
			   ims = openAssetStream("omassage_body01");
		  }
		  try {
	   		segmentGroup.setVisibility(View.VISIBLE);
			ims = context.getResources().getAssets().open("Acupuncture/img/del/"+ fileName );
			
			// available() is taken as the whole asset size, so the asset is read with a single
			// call before decoding.
			byte[] buff = new byte[ims.available()];
		    ims.read(buff);
		    bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
			}
			catch (IOException e)
			{
				Log.e("test", "write file", e);

			}
			finally {
			      // Closes the stream even after a read failure; a close error is swallowed.
			      if (ims != null)
			        try {
			          ims.close();
			        } catch (IOException ignore) {
			        }
		}
	  }
	  /**
	   * index must be a valid position in ImageNames.positionNames; the container is remembered
	   * for hide().
	   */
	  public void show(ViewGroup container,int index){
		  String name;
			    this.container = container;
			    attached = true;
				    container.addView(rootView);
				    this.index = index;
				    
				    name = ImageNames.positionNames[index];
			    	// Mode 1 decodes name+"_1" from the path getImagePath returns; decodeFile
			    	// yields null if that file can't be decoded.
			    	if(mode == 1){
			    		name += "_1";
				    	if(AppConfig.showTips){Log.d("test","select bitmap name: "+name);	}
				    	File file = new File(AcupunctureImageList.getImagePath(this.context, name));
				    	if(AppConfig.showTips){Log.d("test","select bitmap name: "+file.getPath());	}
				    	bitmap = BitmapFactory.decodeFile(file.getPath());
			    	}else{
			    		InputStream ims=null;
			    		try {
					   ims = context.getResources().getAssets().open("Acupuncture/img/del/"+ name +".png" );
					   byte[] buff = new byte[ims.available()];
					    ims.read(buff);
					    bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    			finally {
      			if (ims != null)
        			try {
          				ims.close();
        			} catch (IOException ignore) {
        			}
    		}
			    	}
			    	// For example, name "X" in mode 1 becomes "X_1.png".
			    	fileName = name + ".png";
			    	imageView.setImageBitmap(bitmap);
			    	// A new handler is built on every show() from the already decoded bitmap and
			    	// current index.
			    	pictureView = new ZoomImageHandler(context,displayMetrics,imageView,bitmap,this.index);
			    	pictureView.setPageListener(new ZoomImageHandler.PageListener() {
						@Override
						public void onPageChanged(String pageName) {
							// A page change resets the switch to the build's default segment and
							// stores the new page name for the asset fallback.
							if(AppPreferences.forYm){
		    	    			segmentGroup.check(R.id.button_three);
		    	    		}else{
		    	    			segmentGroup.check(R.id.button_one);
		    	    		}
							fileName = pageName;
						}
			    	});
					// Puts the image's bottom edge at three fifths of the screen height, e.g. 1152
					// on a 1920 px screen.
					imageView.setBottom(displayMetrics.heightPixels*3/5);
	  }
		public void hide(){
				    if(attached){
				    	container.removeView(rootView);
				    	attached = false;
				    }
		  }
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the segmented group is handled; other groups are ignored.
		if(group==segmentGroup){
			if(checkedId == R.id.button_one){mode = 1;
        		try { 
        			bitmap = AcupunctureImageList.loadImageVariant(context, index, mode);
			    }
			    catch (IOException e) { 
			    	e.printStackTrace();
			    }
        	}else if(checkedId == R.id.button_three){mode = 0;
				try { 
        			bitmap = AcupunctureImageList.loadImageVariant(context, index, mode);
        		}
			    catch (IOException e) { 
			    	e.printStackTrace();
			    }
        	}

			// If the loader threw, the previous bitmap is shown again.
			imageView.setImageBitmap(bitmap);
		}
		
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}
}
