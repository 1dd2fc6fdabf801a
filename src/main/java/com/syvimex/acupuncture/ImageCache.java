/*
 * Loads grid images off the main thread with AsyncTask and keeps the decoded bitmaps in a shared
 * in-memory LRU cache. On a miss, the asset is first copied into the app's oMassage files folder.
 * It is then decoded from that file at a sample size fitted to the cell, so later loads skip the
 * copy. The cache and the set of running tasks are static, and each constructor replaces both of
 * them.
 */
package com.syvimex.acupuncture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class ImageCache {
	
	private static LruCache<String, Bitmap> memoryCache = null;
	private static Set<LoadImageTask> activeTasks = null;
	
	private Resources resources;
	private Context context;
	private String packageName;
	
	/**
	 * Downsamples only when the image is taller than requested, using the larger of the two
	 * ratios, rounded. Example: a 600×900 image for a 200×220 cell gives ratios 3.0 and 4.09, so
	 * the sample size is 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		final int width = options.outWidth;
		final int height = options.outHeight;
		
		int inSampleSize = 1;
		if(height > reqHeight){
			final float heightRatio = (float) height / (float) reqHeight;
			final float widthRatio = (float) width / (float) reqWidth;
			
			inSampleSize = widthRatio > heightRatio ? Math.round(widthRatio) : Math.round(heightRatio);
		}
		
		return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmap(String fileName, int reqWidth, int reqHeight){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the sample size can be chosen before any
		// pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(fileName, options);
	}

	public ImageCache(Context _context){
		context = _context;
		resources = _context.getResources();
		packageName = context.getPackageName();
		
		// The cast applies before the division. The limit is in bytes because sizeOf returns byte
		// counts; for example, a 256 MB heap allows 33554432 bytes.
		final int maxMemory = (int) Runtime.getRuntime().maxMemory() / 8;
		memoryCache = new LruCache<String, Bitmap>(maxMemory){
			@Override
			protected int sizeOf(String key, Bitmap bitmap){
				return bitmap.getByteCount();
			}
		};
		
		activeTasks = new HashSet<LoadImageTask>();
	}
	
	/**
	 * Returns null when the asset cannot be opened, after printing the exception.
	 */
	private InputStream openAssetStream(String imageName){
		InputStream inputStream = null;
		
		try {
			inputStream = resources.getAssets().open("Acupuncture/img/del/" + imageName + ".png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return inputStream;
	}
	
	// Copies the asset into the files cache, then decodes whatever was written
	private void loadAndCache(String imageName, int reqWidth, int reqHeight){
		InputStream is = null;
		
		BufferedOutputStream bos = null;
		
		File file = null;
		
		try{
			is = openAssetStream(imageName);
			file = new File(getCachePath(imageName));
			
			bos = new BufferedOutputStream(new FileOutputStream(file));
			
			byte[] buffer = new byte[1024];
			int nBytes = 0;
			
			// Any failure in this copy is printed and swallowed. If the written file is empty or
			// missing, decoding below returns null and nothing is cached.
			while((nBytes = is.read(buffer)) != -1){
				bos.write(buffer, 0, nBytes);
				bos.flush();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try {
				if (is != null)
					is.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(file != null){
			Bitmap bitmap = decodeSampledBitmap(file.getPath(), reqWidth, reqHeight);
			if(bitmap != null){
				cacheBitmap(imageName, bitmap);
			}
		}
	}
	
	private String getCachePath(String imageName){
		String imagePath = context.getFilesDir().getPath() + "/oMassage/";
        File file = new File(imagePath);
        if(!file.exists()){
        	file.mkdirs();
        }
        
        imagePath += imageName + ".png";
        return imagePath;
	}
	
	public Bitmap getBitmap(String key){
		return memoryCache.get(key);
	}
	
	/**
	 * Keeps the first bitmap stored under a key and drops any later one.
	 */
	public void cacheBitmap(String key, Bitmap bitmap){
		if(getBitmap(key) == null){
			memoryCache.put(key, bitmap);
		}
	}
	
	class LoadImageTask extends AsyncTask<String, String, Bitmap>{
		private ImageView target;
		private String imageName;
		private int width, height;
		
		public LoadImageTask(ImageView _target, int _width, int _height){
			target = _target;
			width = _width;
			height = _height;
		}
		
		/**
		 * Copies the asset when the file is missing, then decodes the file again at the requested
		 * size.
		 */
		private Bitmap loadBitmap(final String key, final int reqWidth, final int reqHeight){
			File file = new File(getCachePath(key));
			if(!file.exists()){
				loadAndCache(key, reqWidth, reqHeight);
			}

			Bitmap bitmap = null;
			
			if(key != null){
				bitmap = decodeSampledBitmap(file.getPath(), reqWidth, reqHeight);
				if(bitmap != null){
					cacheBitmap(key, bitmap);
				}
			}
			
			return bitmap;
		}
		
		protected Bitmap decodeInBackground(String... params) {
			imageName = params[0];
			
			// Keys are image names such as positions_1_1.
			Bitmap bitmap = getBitmap(imageName);
			if(bitmap == null){
				bitmap = loadBitmap(imageName, width, height);
			}
			
			return bitmap;
		}
		
		protected void applyBitmap(Bitmap bitmap) {
			if(bitmap != null){
				target.setImageBitmap(bitmap);
			}
			
			// This runs on the main thread after doInBackground, so the view is updated here; the
			// task then leaves the active set.
			activeTasks.remove(this);
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			return decodeInBackground(params);
		}
		
		@Override 
		protected void onPostExecute(Bitmap bitmap){
			applyBitmap(bitmap);
		}
	}
	
	public void loadImage(int index, ImageView target, int width, int height){
		LoadImageTask task = new LoadImageTask(target, width, height);
		activeTasks.add(task);
		// Appends _1, so index 0 loads positions_1_1 from Acupuncture/img/del/positions_1_1.png.
		task.execute(ImageNames.positionNames[index] + "_1");
	}
}
