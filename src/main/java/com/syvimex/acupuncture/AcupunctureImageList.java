/*
 * Shows a three-column grid of position images inside a caller's container and opens a full
 * picture view when a cell is tapped. The constructor inflates the layout once. show attaches the
 * layout and waits for the grid to be laid out before it creates the adapter; hide and handleBack
 * detach it again. The static loaders first read from the app's oMassage files folder, which
 * ImageCache writes into, and fall back to bundled assets when no file is there.
 */
package com.syvimex.acupuncture;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dallafen.alpha.R;
import com.syvimex.usermanual.PictureDisplayView;

import java.io.File;
import java.io.IOException;

public class AcupunctureImageList {
	/**
	 * When true, show sets columnCount back to 3 both before and after layout.
	 */
	private static boolean useFixedColumns = true;
	private static int columnCount = 3;
	
	private LayoutInflater inflater;
	private View rootView;
	
	private GridView gridView = null;
	private Context context;
	private DisplayMetrics metrics;
	private ImageAdapter adapter;
	
	private ViewGroup container;
	PictureDisplayView pictureDisplay;
	
	/**
	 * Becomes true only once the posted layout callback has installed the adapter, so hide and
	 * handleBack ignore calls made before that.
	 */
	public boolean shown = false;
			
	public AcupunctureImageList(Context _context){
		context = _context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.acupuncture_img_list, null);
	}
	
	/**
	 * Looks for name.png in the files folder first, otherwise decodes the same name from the asset
	 * root; an index outside ImageNames.positionNames throws.
	 */
	public static Bitmap loadImage(Context context, int index) throws IOException {
		String imageName = ImageNames.positionNames[index] + ".png";
		
		String imagePath = context.getFilesDir().getPath() + "/oMassage/";
        File file = new File(imagePath);
        if(!file.exists()){
        	file.mkdirs();
        }
        
        imagePath += imageName;
        file = new File(imagePath);
    	if(file.exists()){
    		return BitmapFactory.decodeFile(imagePath);
    	}
    	else{
	        AssetManager assets = context.getResources().getAssets();
	        return BitmapFactory.decodeStream(assets.open(imageName));
    	}
	}
	
	/**
	 * Variant 0 reads name.png and any other value reads name_1.png, which is the file name
	 * ImageCache writes after copying from Acupuncture/img/del/.
	 */
	public static Bitmap loadImageVariant(Context context, int index, int variant) throws IOException {		
		String imageName = variant == 0 ? ImageNames.positionNames[index] + ".png" : ImageNames.positionNames[index] + "_1.png";
		
		String imagePath = context.getFilesDir().getPath() + "/oMassage/";
        File file = new File(imagePath);
        if(!file.exists()){
        	file.mkdirs();
        }
        
        imagePath += imageName;
        file = new File(imagePath);
    	if(file.exists()){
    		return BitmapFactory.decodeFile(imagePath);
    	}
    	else{
	        AssetManager assets = context.getResources().getAssets();
	        return BitmapFactory.decodeStream(assets.open("Acupuncture/img/del/" + imageName));
    	}
	}
	
	/**
	 * Builds the same path that ImageCache.getCachePath uses and creates the folder if needed; the
	 * file itself may not exist yet.
	 */
	public static String getImagePath(Context context, String imageName) {
        String imagePath = context.getFilesDir().getPath() + "/oMassage/";
        
        File file = new File(imagePath);
        if(!file.exists()){
        	file.mkdirs();
        }
        
        imagePath += imageName +".png";
        return imagePath;
	}
	
	public void release(){
		if(gridView != null){
			gridView.setAdapter(null);
			gridView = null;
		}
	}

	public void show(ViewGroup _container){
		container = _container;
		gridView = (GridView)rootView.findViewById(R.id.img_list);
				
		metrics = context.getResources().getDisplayMetrics();
		int screenWidthDp = (int)(metrics.widthPixels / metrics.density);
		
		if(useFixedColumns){
			columnCount = 3;
			gridView.setNumColumns(columnCount);
		}
		pictureDisplay = new PictureDisplayView(context);
		container.addView(rootView);
		
		// Posting waits for layout, because getWidth returns 0 before the grid has been measured.
		gridView.post(new Runnable(){
			@Override
			public void run(){
				if(useFixedColumns)
					gridView.setNumColumns(columnCount);
				
				// Example: a grid 900 px wide gives cells 300 px wide and 330 px tall.
				int imgWidth = gridView.getWidth() / columnCount;
				int imgHeight = (int)( 1.1f * imgWidth );
				
				adapter = new ImageAdapter(context, null, imgWidth, imgHeight);
				adapter.setOnImageSelectedListener(new OnImageSelectedListener(){
					@Override
					public void onSelected(int index) {
						pictureDisplay.show(container, index);
					}
				});
				
				gridView.setAdapter(adapter);		
				shown = true;
			}
		});
	}
	
	public void hide(){
		if(shown){
			container.removeView(rootView);
			shown = false;
		}
	}
	
	/**
	 * Returns false after closing an open picture view and leaves the grid shown; otherwise it
	 * removes the grid if it is shown and returns true.
	 */
	public boolean handleBack() {
		if(shown){
			if(pictureDisplay.attached){
				pictureDisplay.hide();
				return false;
			}
			else{
				container.removeView(rootView);
				shown = false;
			}
		}
		return true;		
	}

}
