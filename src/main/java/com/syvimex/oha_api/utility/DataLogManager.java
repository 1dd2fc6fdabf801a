package com.syvimex.oha_api.utility;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public   class DataLogManager
{
	/**
	 * 此类负责记录一些数据，如用户的脚本行为，设备信息，然后上传
	 * 将记录分为设备信息和用户行为两种类型
	 *
	 */
	
	final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Raw text from a "//pattern_" command; it only appears in behavior lines when opmode is
	 * false.
	 */
	String pattern = "2";
	/**
	 * Parsed from str/freq/width/param commands; recordBehavior prints each with at least two
	 * digits.
	 */
	int str = 1,fre = 1,width = 1;

	/**
	 * Set by "//start" and cleared by pause/stop; forced behavior lines choose between real and
	 * zeroed values by this flag.
	 */
	public boolean started = false;
	/**
	 * Non-forced behavior lines choose between real and zeroed values by this flag.
	 */
	public boolean active=true;
	/**
	 * When false, non-forced behavior lines use the variant that ends with "Pattern" and the
	 * pattern text.
	 */
	boolean opmode = true;
	Context context;
	IpLocator.LocationInfo ipInfo;

	/**
	 * Both buffers are guarded by synchronizing on the list itself, because worker threads and
	 * callers touch them concurrently.
	 */
	ArrayList<String> mStrBehavior_List = new ArrayList<String>();
	ArrayList<String> mStrDevInfo_List = new ArrayList<String>();
	ArrayList<String> mStrDevInfo_List2 = new ArrayList<String>();

	//白名单
	String devicewhite = "asus:ASUS_T00N;\nasus:ASUS_T00P;";
	/**
	 * Seeds ipInfo with the stored coordinates so recordBehavior can work before the IP lookup
	 * answers; locateCity later replaces the object.
	 */
	public DataLogManager(Context context)
	{
		this.context = context;
		ipInfo = new IpLocator.LocationInfo();

		if(ApiConfig.debugLog) {
			Log.i("DataLogManager", "DataLogManager init " + AppPreferences.lon + ";" + AppPreferences.lat);
			Log.i("DataLogManager", "DataLogManager init " + ipInfo.longitude + ";" + ipInfo.latitude);
		}

		ipInfo.longitude = AppPreferences.lon;
		ipInfo.latitude = AppPreferences.lat;
		locateCity();
	}
	boolean closed = false;
	/**
	 * The device check runs only while the stored sleepModeChecked flag is unset. contains() tests
	 * substrings of the whole whitelist text, so the pair check passes whenever both values appear
	 * anywhere in it.
	 */
	public void onStart()
	{
		// While closed is true, sendDevInfo drops the pending fileName instead of uploading it.
		closed = true;
		if(!AppPreferences.sleepModeChecked)
		{
			AppPreferences.setSleepModeChecked (true);
			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			if((devicewhite.contains(manufacturer)&&devicewhite.contains(model))||
					manufacturer.contains("ASUS") || manufacturer.contains("asus") ||
					manufacturer.contains("oppo") || manufacturer.contains("OPPO"))
				AppPreferences.setSleepMode(false);

		}
	}

	Thread uploadThread = null; 
	/**
	 * Each call starts a new thread that uploads the device_info folder; the reference is kept so
	 * cancelUpload can interrupt it.
	 */
	public void onPause()
	{
		closed = false;
		if(uploadThread != null)
			uploadThread = null;
		uploadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (ApiConfig.debugLog)
					Log.i("DataLogManager", "onPause :SentFolderFiles cp1");
				ohaAliyunOssCtrl.uploadFolderFiles(context, "device_info");
				if (ApiConfig.debugLog)
					Log.i("DataLogManager", "onPause :SentFolderFiles cp2");
			}
		});
		if(!uploadThread.isAlive())
			uploadThread.start();

	}

		/**
		 * Acts only when param.key starts with "oMass" or "&oMass"; otherwise, and for every
		 * handled command, it returns "OK", and a null param returns null. Branches are tested in
		 * order, so the first substring match wins. A failed integer parse is caught, and fields
		 * assigned before the failure keep their new values.
		 */
		public String recordWebScript(ParamList param,int paramValue, String _strUrlClickInfo) {
			if (param == null)
				return null;
			if (ApiConfig.debugLog)
				Log.i("DataLogManager", "RecordWebScriptData _strUrlClickInfo= " + _strUrlClickInfo);
			try {
				try{
					if (param.key.indexOf("oMass") == 0 || param.key.indexOf("&oMass") == 0) {

						// oha://start
						// oha://pause_0_0_0
						// 	oha://lock  锁定
						// 	oha://unlock 解锁


						// oha://pattern_14
						// oha://str_0
						// oha://freq_1
						// oha://width_1

						// oha://opmode_1    0>>>2
						if (_strUrlClickInfo.contains("//start")) {
							opmode = false;
							this.active = true;
							this.started = true;
							return "OK";
						} else if (_strUrlClickInfo.contains("//pause_") || _strUrlClickInfo.contains("//stop")) {
							// Records a line with the current values before active is cleared, so
							// the last line still carries the running settings.
							this.recordBehavior(false);
							this.active = false;
							this.started = false;
							return "OK";
						} else if (_strUrlClickInfo.contains("//pattern_")) {
							String[] array_param = _strUrlClickInfo.split("_");
							if (array_param.length < 2)
								return "OK";
							pattern = array_param[1];

							// Settings that arrive while stopped are stored but not logged; while
							// started, control falls through to recordBehavior at the end of the
							// block.
							if (!started)
								return "OK";
						} else if (_strUrlClickInfo.contains("//str_")) {
							String[] array_param = _strUrlClickInfo.split("_");
							if (array_param.length < 2)
								return "OK";
							str = Integer.parseInt(array_param[1]);

							if (!started)
								return "OK";
						} else if (_strUrlClickInfo.contains("//freq_")) {
							String[] array_param = _strUrlClickInfo.split("_");
							if (array_param.length < 2)
								return "OK";
							fre = Integer.parseInt(array_param[1]);

							if (!started)
								return "OK";
						} else if (_strUrlClickInfo.contains("//width_")) {
							String[] array_param = _strUrlClickInfo.split("_");
							if (array_param.length < 2)
								return "OK";
							width = Integer.parseInt(array_param[1]);

							if (!started)
								return "OK";
						} else if (_strUrlClickInfo.contains("//opmode_1")) {
							opmode = false;
							return "OK";
						} else if (_strUrlClickInfo.contains("//opmode_0") || _strUrlClickInfo.contains("//opmode_2")) {
							opmode = true;
							return "OK";
						} else if (_strUrlClickInfo.contains("//opmode_3")) {
							opmode = false;
							return "OK";
						} else if (_strUrlClickInfo.contains("//param_")) {
							String[] array_param = _strUrlClickInfo.split("_");
							if (array_param.length < 4)
								return "OK";
							str = Integer.parseInt(array_param[1]);
							fre= Integer.parseInt(array_param[2]);
							width= Integer.parseInt(array_param[3]);

							if (!started)
								return "OK";
						} else if (_strUrlClickInfo.contains("oha://lock")) {
							return "OK";
						} else if (_strUrlClickInfo.contains("oha://unlock")) {
							return "OK";
						} else
							return "OK";
						// Reached only by the pattern, str, freq, width and param branches, and
						// only while started.
						recordBehavior(false);
					}
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}catch(Throwable e)
			{

			}
			return "OK";
	}

	final SimpleDateFormat millisFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");;
	boolean cityFlag = false;
	boolean useDateDir = false;

	/**
	 * The constructor clones the list so the caller can clear the shared buffer right after
	 * creating the task. If cloning throws, items stays null.
	 */
	public abstract class BufferedTask implements Runnable
	{
		public BufferedTask(boolean f, ArrayList<String> l)
		{
			isFinal = f;
			try
			{
				items = (ArrayList<String>)l.clone();
			}
			catch(Exception e)
			{
			  e.printStackTrace();
			}
		}
		public BufferedTask(boolean f, boolean b,ArrayList<String> l, String dir)
		{
			subDir=dir;
			isFinal = f;
			refreshAfter = b;
			try
			{
				items = (ArrayList<String>)l.clone();
			}
			catch(Exception e)
			{
			  e.printStackTrace();
			}
		}
		protected boolean isFinal, refreshAfter;
		ArrayList<String> items = null;
		String subDir;
	}
	
	private class BehaviorUploadTask extends BufferedTask
	{
		public BehaviorUploadTask(boolean f, ArrayList<String> l)
		{
			super(f, l);
		}
		
		 @Override
		 public void run()
		 {
			 // The file-name timestamp is taken here, before the ten-second sleep below.
			 Calendar c = Calendar.getInstance();
			 final String FOLDER = "UserBehavior";
			 String output = "";
			 int size = items.size();
			 // A non-final task with nothing buffered does nothing, but a final task still sends,
			 // even with empty output.
			 if(!isFinal && size == 0) {
				items.clear();
				 return;
			 }
			 for(int i = 0;i<size;i++) {
				 output += items.get(i);
			 }
			 items.clear();
			 String fileName = "";
			 String serialNumber = null;
			 // Before API 9 serialNumber stays null, and the name then contains "android_null_".
			 if (Build.VERSION.SDK_INT >= 9)
				  serialNumber = Build.SERIAL;


			 try
			 {
				 // Delays the upload by ten seconds; an interrupt is caught, and the upload then
				 // proceeds at once.
				 Thread.sleep(10000);
			 }
			 catch (Exception e)
			 {
				 e.printStackTrace();
			 }
			 if(isFinal) {
			 	// Final batches are sent as a whole file marked "_FF_"; other batches are appended
			 	// and uploaded under "_00_".
			 	fileName =  "android_" + serialNumber + "_" + timestampFormat.format(c.getTime()) + "_FF_NA_NA.txt";
				ohaAliyunOssCtrl.sendIniFileToServer(context, FOLDER, fileName, output);
			 }
		 	else {
				fileName =  "android_" + serialNumber + "_" + timestampFormat.format(c.getTime()) + "_00_NA_NA.txt";

			 	ohaAliyunOssCtrl.appendAndUploadText(context, FOLDER, fileName, output, true);
			}
			 
		 }
	}

 	float signalValue = 0.0f;
 	String fileName = "";
 	String extraInfo = "";
 	public String devInfo = "";
 	/**
 	 * A zero-length array used only as the monitor that serializes DevInfoUploadTask runs.
 	 */
 	byte[] lock = new byte[0];
	/**
	 * Always buffers an "extra=lon_lat" line first (with a Time line when headerAndFooter is set),
	 * even when param is null. The header block is built only while devInfo is empty. With
	 * tryQuickUpdate and a header present, it spawns a DevInfoUploadTask whose refreshAfter is
	 * isPlatformTypeRapper.
	 */
	public void recordDevInfo(ParamList param, String extra, String lon_lat, boolean headerAndFooter, boolean tryQuickUpdate, boolean isPlatformTypeRapper) {
		cityFlag = isPlatformTypeRapper;
		Calendar c = Calendar.getInstance();
		String info = "";
		if (headerAndFooter)
			info = String.format("Time=%s\n%s=%s\n", millisFormat.format(c.getTime()), extra, lon_lat);
		else
			info = String.format("%s=%s\n", extra, lon_lat);
		synchronized (mStrDevInfo_List) {
			mStrDevInfo_List.add(info);
		}
		if (param == null)
			return;
		if (ipInfo == null)
		{
			return ;
		}
		String strDevInfo= "";
		// A quick update needs both coordinates to differ from "0"; isPlatformTypeRapper builds
		// the header regardless of location.
		if ((devInfo.length() == 0 && tryQuickUpdate && !ipInfo.longitude.equals("0") && !ipInfo.latitude.equals("0"))
				|| (devInfo.length() == 0 && isPlatformTypeRapper))
		{
			String protocol = "OTG";
			if (param.minValue == 1)
				protocol = "BT";
			String uci = "",ud="",us="";
			// Units shorter than 16 characters leave the three fields empty. For
			// "ABCDEFGHIJKLMNOP", UCI="AB", UD="CDEF", US="GHIJKLMNO", and the last character is
			// ignored.
			if(param.unit != null && param.unit.length() >= 16) {
				 uci = param.unit.substring(0, 2);
				 ud = param.unit.substring(2, 6);
				 us = param.unit.substring(6, 15);
			}
			devInfo = "LON="+ipInfo.longitude + "\n" + "LAT="+ipInfo.latitude+"\n" +
					"MN="+param.key+"\n"+"URL="+param.description+"\n"+"FV="+param.hint+"\n"+"UCI=0x"+uci+"\n"+"UD="+ud
					+"\n"+"US="+us+"\n"+
					"PM="+Build.MANUFACTURER + "\n" + "PPM="+Build.MODEL + "\n" + "PO="+Build.VERSION.RELEASE + "\n" +
					"PV="+signalValue + "\n" + "AV="+AppPreferences.appVersion+"(LAT="+AppPreferences.appVersionCode+")" + "\n";
			String serialNumber = null;
			if (Build.VERSION.SDK_INT >= 9)
				serialNumber = Build.SERIAL;
			// Kept in the field so later tasks and sendDevInfo keep writing to this same file
			// until sendDevInfo clears it.
			fileName = "android_" + serialNumber +"_" + protocol + "_" +timestampFormat.format(c.getTime()) + ".txt";
			if(ApiConfig.debugLog)
			{
				Log.d(ApiConfig.waveformName, "RecordDevInfo mStrDevInfo = " + devInfo);
				Log.d(ApiConfig.waveformName, "RecordDevInfo mStrDevInfo mIpInfo.mstr_lon= " + ipInfo.longitude);
			}
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            String date = format.format(c.getTime());
			if(useDateDir) {
				// The existence check stops the header from being written twice into a file that
				// already exists.
				if(!ohaAliyunOssCtrl.fileExists(context.getFilesDir().getParent() + "/device_info/" + date + "/" + fileName))
					ohaAliyunOssCtrl.appendUserBehavior(context, "device_info/"+date, fileName, devInfo, false);
			}else
				if(!ohaAliyunOssCtrl.fileExists(context.getFilesDir().getParent() + "/device_info/" +  fileName))
					ohaAliyunOssCtrl.appendUserBehavior(context, "device_info", fileName, devInfo, false);

            // Only set when the header is built in this call; otherwise the task gets an empty
            // subDir.
            strDevInfo = date;
		}
		if( tryQuickUpdate) {
			if (devInfo.length() == 0) {
				return;
			} else synchronized (mStrDevInfo_List) {
				try
				{
					new Thread(new DevInfoUploadTask(true, isPlatformTypeRapper, mStrDevInfo_List, strDevInfo)).start();
				}
				catch(Exception e)
				{
				  e.printStackTrace();
				}
				mStrDevInfo_List.clear();
			}
		}
	}
	/**
	 * Does nothing without a pending fileName. It then empties the buffer and devInfo so the next
	 * recordDevInfo builds a fresh header and a new file name. When closed, the name is simply
	 * discarded.
	 */
	public void sendDevInfo(String  strDevInfo)
	{
		if(ipInfo == null)return;
		if (fileName.equals(""))
			return;
		if (fileName.equals(""))
			return ;
		synchronized (mStrDevInfo_List) {
			mStrDevInfo_List.clear();
		}
		devInfo = "";
		if(ApiConfig.debugLog)
			Log.d(ApiConfig.waveformName, "RecordDevInfo lock sent: " + fileName+" : ");
		if(closed)
		{
			fileName = "";
			if(ApiConfig.debugLog)
				Log.d(ApiConfig.waveformName, "RecordDevInfo lock sent return;: " + fileName+" : ");
			return;
		}
		ohaAliyunOssCtrl.appendUserBehavior(context, strDevInfo, fileName, "", true);
		fileName = "";
	}




	/**
	 * Inside lock, joins the snapshot, appends it to the current fileName, and only then, if
	 * refreshAfter is set, calls sendDevInfo. An empty snapshot returns before sendDevInfo.
	 */
	private class DevInfoUploadTask extends BufferedTask
	{
		public DevInfoUploadTask(boolean f, boolean b, ArrayList<String> l, String str)
		{
			super(f, b, l, str);
		}

		 @Override
		 public void run()
		 {
			 if(ApiConfig.debugLog)
				 Log.d(ApiConfig.waveformName, "RecordDevInfo lock begin");
			if(items == null)return;
			 synchronized (lock) // mutually exclusive
			 {
			 	if(ApiConfig.debugLog)
			 		Log.d(ApiConfig.waveformName, "RecordDevInfo lock end 1: " + fileName);
				 int size = items.size();
				 if(size == 0) {
					 if (ApiConfig.debugLog)
						 Log.d(ApiConfig.waveformName, "RecordDevInfo lock end 2: size = 0 ");
					 return;
				 }
				 String str = "";
				 for(int i = 0;i<size;i++) {
					 str += items.get(i);
				 }
				 if(ApiConfig.debugLog)
					 Log.d(ApiConfig.waveformName, "RecordDevInfo lock end 2: "+ str);

				 if(useDateDir) {
					 ohaAliyunOssCtrl.appendUserBehavior(context, "device_info/"+subDir, fileName, str, false);
				 }else
					 ohaAliyunOssCtrl.appendUserBehavior(context, "device_info", fileName, str, false);
				 items.clear();

				 if(refreshAfter) {
					if(useDateDir)
					 sendDevInfo("device_info/"+subDir);
					 else
						sendDevInfo("device_info");
				 }
			 }
		 }
	}
	
	/**
	 * Returns false when ipInfo is null or a coordinate is exactly "0". Fields print in the order
	 * fre, str, width, then a constant 2; with fre=1, str=5, width=3 the result is "01050302LON…".
	 * The pattern variant writes 0 in place of fre.
	 */
	public boolean recordBehavior(boolean force)
	{
		if(ipInfo == null)return false;
		Calendar c = Calendar.getInstance();
		String timestamp = timestampFormat.format(c.getTime());
		String strinfo ="";
		if (ipInfo.longitude.equals("0") || ipInfo.latitude.equals("0")) {
			if(ApiConfig.debugLog)
		  		Log.d("debug", "sentOmassBehavior error : lon and lat are null");
			return false;
		}
		if(force){
			if(started)
			strinfo = String.format("%02d%02d%02d%02dLON%sLAT%s\n", fre,str,width, 2, ipInfo.longitude, ipInfo.latitude);
			else
			strinfo = String.format("%02d%02d%02d%02dLON%sLAT%s\n", 0,0,0, 2, ipInfo.longitude, ipInfo.latitude);
		} else {
			if(!opmode)
			{
				if(active)
					strinfo = String.format("%02d%02d%02d%02dLON%sLAT%sPattern%s\n",0,str,width,2,ipInfo.longitude,ipInfo.latitude,pattern);
				else
					strinfo = String.format("%02d%02d%02d%02dLON%sLAT%sPattern%s\n",0,0,0,2,ipInfo.longitude,ipInfo.latitude,pattern);
			}
			else
			{
				if(active)
					strinfo = String.format("%02d%02d%02d%02dLON%sLAT%s\n", fre,str,width, 2, ipInfo.longitude, ipInfo.latitude);
				else
					strinfo = String.format("%02d%02d%02d%02dLON%sLAT%s\n", 0,0,0, 2, ipInfo.longitude, ipInfo.latitude);
			}
    
		}
		String strs = timestamp+strinfo;
		// 14 stamp digits plus 8 field digits put "LON" at index 22. One three-digit value moves
		// it to 23, which is still accepted; two extra digits move it to 24, and the line is
		// rejected.
		if(strs.indexOf("LON")>23)
		{
			if(ApiConfig.debugLog)
				Log.d(ApiConfig.waveformName, "strinfo: return " + strs);
			return false;
		}
		synchronized (mStrBehavior_List) {
			mStrBehavior_List.add(strs);
		}
		return true;
	}
		 
	/**
	 * The flag becomes the task's isFinal, which selects between whole-file send and append.
	 */
	public void flushBehaviors(boolean e)
	{
		synchronized (mStrBehavior_List) {
			new Thread(new BehaviorUploadTask(e, mStrBehavior_List)).start();
			mStrBehavior_List.clear(); 
		}
	}
	/**
	 * Affects only the folder-upload thread started by onPause.
	 */
	public void cancelUpload()
	{
		if(uploadThread != null && uploadThread.isAlive())
		{
			uploadThread.interrupt();
		}
	}

	void locateCity()
	{
		IpLocator locator = new  IpLocator();
		locator.locateByGeoPlugin();

		// On a result, replaces ipInfo, then on a new thread records a forced line and flushes it
		// as final one second later.
		locator.setListener(new IpLocator.LocationCallback() {
			@Override
			public void onLocationResult(IpLocator.LocationInfo loc) {
				if(ApiConfig.debugLog)
					Log.d(ApiConfig.waveformName, "onStart:locateCityName_2 end :contry:"+loc.country);
				ipInfo = loc;
				if(ApiConfig.debugLog) {
					Log.i("DataLogManager","DataLogManager onGetCityFinish " + AppPreferences.lon + ";" + AppPreferences.lat);
					Log.i("DataLogManager","DataLogManager onGetCityFinish " + ipInfo.longitude + ";" + ipInfo.latitude);
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						recordBehavior(true);
						try {
							Thread.sleep(1000);
							flushBehaviors(true);
						}catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				} ).start();
			}
		});
	}
	/**
	 * Starts the delayed device-info upload, then flushes buffered behavior lines as a non-final
	 * batch.
	 */
	public void uploadAll()
	{
		ohaAliyunOssCtrl.startDelayedDeviceInfoUpload(context);

		try {
			flushBehaviors(false);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
