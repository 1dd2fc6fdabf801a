package com.syvimex.OHA.utility;

import android.content.Context;
import android.os.Environment;

import com.syvimex.oha_api.API.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 
 * Utility class which allow to create a zip file with contents of application cache dir located in internal storage
 *
 */
public class CacheArchiver {

	/**
	 * create a zip file with contents of global cache dir located in internal storage. Note that file is overwritten when created.
	 * @param context - context object
	 * @throws IOException
	 */
	public static void zipGlobalCache(Context context) throws IOException {
		zipGlobalCache(context, true);
	}
	
	
	/**
	 * create a zip file with contents of global cache dir located in internal storage. When existing file is true, file is overwritten.
	 * Otherwise zip file is created with name including count 
	 * @param context - context object
	 * @param overwriteExisting - if true existing file is overwritten. 
	 * @throws IOException
	 */
	public static void zipGlobalCache(Context context, boolean overwriteExisting) throws IOException {
		File cacheGlobalDir = new File(context.getFilesDir(), AppConfig.cacheDir + File.separator + AppConfig.curCacheDir);
		File mediaDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File destZip = new File(mediaDir, AppConfig.cacheDir + ".zip");
		Logger.logInfo("DebugUtility.zipGlobalCache, global cache dir="+cacheGlobalDir.getAbsolutePath());
		if(overwriteExisting && destZip.exists()) {
			destZip.delete();
		}
		int count = 1;
		while(destZip.exists()) {
			destZip = new File(mediaDir, AppConfig.cacheDir + "(" + count + ")" + ".zip");
			count++;
		}
		Logger.logInfo("DebugUtility.zipGlobalCache, output zip file="+destZip.getAbsolutePath());
		zipDirectoryToFile(cacheGlobalDir, destZip);
	}

	/**
	 * utility to create a zip file using a directory (can contain other dirs recursively) as input.
	 * @param sourceDir - the directory to be zipped
	 * @param destZip - the output zip file
	 * @throws IOException
	 */
	private static void zipDirectoryToFile(File sourceDir, File destZip) throws IOException {
		ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destZip)));
		try{
			addToZip(sourceDir, zipStream);
		}finally{
			zipStream.close();
		}
	}

	private static void addToZip(File sourceFile, ZipOutputStream zipStream) throws IOException {
		if (sourceFile.isDirectory()) {
			File[] children = sourceFile.listFiles();
			for (int i = 0; i < children.length; i++) {
				addToZip(children[i], zipStream);
			}
		}else if(sourceFile.isFile()) {
			ZipEntry zipEntry = new ZipEntry(sourceFile.getPath());	                      
			zipStream.putNextEntry(zipEntry);	                      
			FileInputStream in = new FileInputStream(sourceFile);
			BufferedInputStream origin = new BufferedInputStream(in, 2048);
			try{
				int count;
				byte data[] = new byte[2048];
				while ((count = origin.read(data, 0, 2048)) != -1) {
					zipStream.write(data, 0, count);
				}
			} finally {
				origin.close();
			}
		}
	}
	
	/**
	 * create a zip file in the downloads directory with contents of the page cache dir OhaPage_0.
	 * @param context - context object
	 * @param overwriteExisting - if true existing file is overwritten.
	 * @throws IOException
	 */
	public static void zipPageCache(Context context, boolean overwriteExisting) throws IOException {
		File pageDir = new File(context.getFilesDir(), File.separator + "OhaPage_0");
		File mediaDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File destZip = new File(mediaDir, File.separator+"OhaPage_0.zip");
		Logger.logError("DebugUtility.zipPageCache,  cache dir="+pageDir.getAbsolutePath());
		if(overwriteExisting && destZip.exists()) {
			destZip.delete();
		}
		int count = 1;
		while(destZip.exists()) {
			destZip = new File(mediaDir, "OhaPage_0" + "(" + count + ")" + ".zip");
			count++;
		}
		Logger.logError("DebugUtility.zipPageCache, output zip file="+destZip.getAbsolutePath());
		zipDirectoryToFile(pageDir, destZip);
	}
}
