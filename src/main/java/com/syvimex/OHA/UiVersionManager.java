/*
 * Keeps several UI versions per page as directories in app-private storage, each holding a
 * _dateInfo JSON file with version, date, lock flag and config URL. A page maps to one directory,
 * which holds a current directory, a new directory and snapshot directories named prevDir plus "_"
 * plus a date. createUi writes the JSON and, for non-new pages, rotates the bare prevDir and trims
 * snapshots beyond maxUiCount via getUiInfoList and removeUi2. setUiVersion2 swaps the current
 * directory with a chosen snapshot and reports the URL through the Setting callback, which the
 * lock and info methods also rely on to read the same JSON.
 */
package com.syvimex.OHA;

import android.content.Context;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.oha_api.API.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UiVersionManager {
	private Context context = null;

	//JSON key for infoFiles
	private final String versionKey = "Version";
	private final String dateKey = "Date";
	private final String lockKey = "Lock";
	private final String urlKey = "Url";

	/**
	 * Snapshots at list index maxUiCount or later are deletion candidates after each non-new
	 * createUi; locked ones survive.
	 */
	private int maxUiCount = 3;

	/**
	 * The default callback does nothing and returns null, so getUiInfo's fallback version is null
	 * until setCallback installs a real one.
	 */
	private Setting callback = new Setting() {
		@Override
		public String getValue(int index) {
			return null;
		}
		@Override
		public void setValue(int index, String value) {
		}
	};
	
	
	public UiVersionManager(Context context) {
		this.context = context;
	}
	

    public DeviceInfo getCurrentUiInfo() {
		return getUiInfo(null);
	}


	
	/**
	 * A null page or a model name starting with "&" shares the root cache directory; any other
	 * page gets its own OhaPage_<pageId> directory, so pageId must be unique per page.
	 */
	public File getPageDir(PageInfo info) {
		if (info == null) {
			return getRootDir();
		}
		else if (info.modelName.startsWith("&")) {
			return getRootDir();
		}
		else {
			return getPageFile(info.pageId);
		}
		
	}
	

	private File getRootDir(){
		String dirStr = AppConfig.cacheDir;
		File ifile = new File(context.getFilesDir(), dirStr);
		return ifile;
	}
	
	private File getPageFile(int number) {
		String fileStr = "OhaPage_" + number;
		File ifile = new File(context.getFilesDir(), fileStr);
		return ifile;
	}
	
    public void setCallback(Setting _callback) {
    	callback = _callback;
    }
    
    
	/**
	 * A new page writes into curDir with date "default"; otherwise the JSON goes into newDir
	 * stamped with the current 12-digit time, then snapshot cleanup runs.
	 */
	public void createUi(PageInfo info, Boolean _isNewPage) throws IOException, JSONException {
		Logger.info("OhaVersionManager.createUiJson start, _isNewPage=" + _isNewPage);
		String name2 = AppConfig.newDir;
		if (_isNewPage) {
			name2 = AppConfig.curDir;
		}
		int index = info.pageId;
		String filePath = info.modelName;
		if (filePath.startsWith("&")) {
			// no special handling for '&' paths
		}
		// The target file is <pageDir>/<curDir or newDir>/_dateInfo and is overwritten if present.
		File ifile = new File(getPageDir(info), name2 + File.separator + "_dateInfo");
		JSONObject json = new JSONObject();
		json.put(versionKey, info.version);
		String _dateTime;
		if (_isNewPage) {
			_dateTime = "default";
		}else {
			_dateTime = getCurrentDate();
		}
		json.put(dateKey, _dateTime);
		json.put(lockKey, false);
		json.put(urlKey, info.configUrl);
		
		//safety code
		if(!ifile.getParentFile().exists()){
			// Without the parent directory, the FileOutputStream in writeJson would fail with
			// FileNotFoundException.
			ifile.getParentFile().mkdirs();
		}
		writeJson(ifile, json);
		
		
		//case not _newPage
		if (!_isNewPage) {
			//Old dirFile process
			try {
				File oldFile = new File(getPageDir(info), AppConfig.prevDir);
				File oldFile2 = new File(getPageDir(info), AppConfig.prevDir + "_" + "old");
				// The bare prevDir is kept at most once as prevDir_old: if that already exists,
				// the bare prevDir is deleted instead of renamed.
				if (oldFile.exists()) {
					if (oldFile2.exists()) {
						deleteRecursively(oldFile);
					}else {
						oldFile.renameTo(oldFile2);
						//set old page _uiInfo
						json.put(versionKey, "unknown");
						json.put(dateKey, "old");
						File oldInfo = new File(oldFile2, "_dateInfo");
						writeJson(oldInfo, json);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("Error, prev file process error!!");
			}
			
			//Keep MaxUiNo UI version
			try {
				// The list is ordered newest first, so with maxUiCount 3 and five entries, indices
				// 3 and 4 are passed to removeUi2; failures are only logged.
				ArrayList<DeviceInfo> uiInfoList = getUiInfoList(info);
				if (uiInfoList.size() > maxUiCount) {
					for (int i = maxUiCount; i < uiInfoList.size(); i++) {
						removeUi2(info, uiInfoList.get(i).date);
					}
				}
			}  catch (Exception e) {
				e.printStackTrace();
				Logger.error("Keep MaxUiNo UI error!!");
			}
		}
		
	}
	
	public void setLock(PageInfo info, String _date, boolean _isLock) throws Exception {
		setDirLock(getVersionDir(info, _date), _isLock);
	}
	
	public void setCurrentLock(PageInfo info, boolean _isLock) throws Exception {
		File ifile = getPageDir(info);
		File dirFile = new File(ifile, AppConfig.curDir);
		setDirLock(dirFile, _isLock);
	}
	
	
	public boolean isLocked(PageInfo info, String _date) throws Exception {
		return isDirLocked(getVersionDir(info, _date));
	}
	
	/**
	 * The date is not format-checked here, and any failure, including a missing directory, yields
	 * null rather than an exception.
	 */
	public DeviceInfo getUiInfo(PageInfo info, String _date) {
		DeviceInfo uiInfo = new DeviceInfo();
		try {
			File dirFile = new File(getPageDir(info), AppConfig.prevDir + "_" + _date);
			return readUiInfo2(dirFile);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public boolean isCurrentLocked(PageInfo info) throws Exception {
		File ifile = getPageDir(info);
		File dirFile = new File(ifile, AppConfig.curDir);
		return isDirLocked(dirFile);
	}
	
	public void createNewUi(PageInfo info) throws IOException, JSONException {
		createUi(info, false);
	}
	
	/**
	 * Returns false without deleting when the snapshot is locked; a bad date format, missing
	 * directory or plain file throws instead.
	 */
	public boolean removeUi2(PageInfo info, String _date) throws Exception {
		Logger.info("removeUi(" + info.pageId + ", " + _date + ") start");
		checkDateFormat(_date);
		String dirStr = AppConfig.prevDir + "_" + _date;
		File dirFile = getVersionDir(info, _date);
		if (!dirFile.exists()) {
			throw new Exception("Error!!No such version with the _date(" + _date + ") !!_dirFile=" + dirFile.getPath());
		}
		else if (!dirFile.isDirectory()){
			throw new Exception("Error!!UI file(" + dirFile.getPath() + ") is not a directory!!");
		}
		else if (isDirLocked(dirFile)) {
			return false;
		}
		else {
			return deleteRecursively(dirFile);
		}
	}
	
	/**
	 * If the current directory cannot be read, a fallback is returned with date "unKnown" and a
	 * version taken from the callback by pageId.
	 */
	public DeviceInfo getUiInfo(PageInfo info) {
		File ifile = getPageDir(info);
		File dirFile = new File(ifile, AppConfig.curDir);
		DeviceInfo uiInfo = new DeviceInfo();
		try {
			return readUiInfo2(dirFile);
		} catch (Exception e) {
			e.printStackTrace();
			uiInfo.date = "unKnown";
			uiInfo.version = (info == null) ? "unknown" : callback.getValue(info.pageId);
			return uiInfo;
		}
	}
	
	/**
	 * The current directory's date must be read first because it names the snapshot the current
	 * directory is moved into.
	 */
	public void setUiVersion2(PageInfo info, String _date) throws Exception {
		Logger.info("setUiVersion(" + info.pageId + ", " + _date + ")");

		File _prev = getVersionDir(info, _date);
		File _pageDir = getPageDir(info);
		File dirFile = new File(_pageDir, AppConfig.curDir);
		DeviceInfo uiInfo = readUiInfo2(dirFile);
		File _newPrev = new File(_pageDir, AppConfig.prevDir + "_" + uiInfo.date);
		Logger.info("setUiVersion cp0: _newPrev=" + _newPrev.getAbsolutePath() + ", _prev=" + _prev.getAbsolutePath());
		if (!_prev.exists()) {
			throw new Exception("Error!!The UI with updateTime=" + _date + " does not exist(" + _prev.getAbsolutePath() + ")");
		}
		// Order matters: current is moved aside before the chosen snapshot takes its name;
		// renameTo results are not checked.
		dirFile.renameTo(_newPrev);
		
		_prev.renameTo(dirFile);
		
		// This check runs after both renames, so the swap has already happened when a null URL
		// throws.
		if (uiInfo.url == null) {
			throw new Exception("Error!!configUrl is null");
		} else {
			callback.setValue(info.pageId, uiInfo.url);
		}
		
		Logger.info("OhaCtrl.setUiVersion end");
	}
	
	
	/**
	 * Produces entries like "old:unknown:N,default:1.0:Y", comma-joined in getUiInfoList order
	 * with no trailing comma.
	 */
	public String getUiListText(PageInfo info) {
		Logger.info("OhaVersionManager.getUiList start");
		ArrayList<DeviceInfo> uiInfoList = getUiInfoList(info);
		String ret = "";
		for (int i = 0; i < uiInfoList.size(); i++) {
			if (i != 0) {
				ret += ",";
			}
			DeviceInfo uiInfo = uiInfoList.get(i);
			String _uiInfo = uiInfo.date + ":" + uiInfo.version + ":" + (uiInfo.locked ? "Y" : "N");
			ret += _uiInfo;
			Logger.info("OhaVersionManager.getUiList cp, i=" + i + ", _uiInfo=" + _uiInfo);
		}
		Logger.info("OhaVersionManager.getUiList end, _ret=" + ret);
		return ret;
	}
	
	public ArrayList<DeviceInfo> getUiInfoList(PageInfo info) {
		File ifile = getPageDir(info);
		File[] verDirFiles = ifile.listFiles();
		if (verDirFiles == null) {
			verDirFiles = new File[0];
		}
		ArrayList<DeviceInfo> uiInfoList = new ArrayList<DeviceInfo>();
		// matches() requires the whole name, so only entries named "Prev_" plus a suffix count;
		// group(1) is that suffix.
		Pattern pattern = Pattern.compile("Prev(?:_(.*))$");

		for (File verFile : verDirFiles) {
			Matcher matcher = pattern.matcher(verFile.getName());
			//case verFile is prev
			if (matcher.matches()) {
				try {
					DeviceInfo uiInfo = new DeviceInfo();
					File infoTxtFile = new File(verFile, "_dateInfo");
					JSONObject json = readJson(infoTxtFile);
					if (json != null) {
						if (json.has(versionKey)) {
							uiInfo.version = json.getString(versionKey);
						}
						if (json.has(dateKey)) {
							uiInfo.date = json.getString(dateKey);
						}
						if (json.has(lockKey)) {
							uiInfo.locked = json.getBoolean(lockKey);
						}
					}

					// "default" entries are appended, so they end up after dated entries that are
					// inserted in front of them.
					if (uiInfo.date.compareTo("default") == 0) {
						uiInfoList.add(uiInfo);
						continue;
					}
					else if (uiInfo.date.compareTo("old") == 0) {
						// "old" goes before a trailing "default" entry
						if ((uiInfoList.size() > 0) && (uiInfoList.get(uiInfoList.size()-1).date.compareTo("default") == 0)) {
							uiInfoList.add(uiInfoList.size()-1, uiInfo);
						} else {
							uiInfoList.add(uiInfo);
						}
						continue;
					}
					
					// Dated entries are sorted descending by string comparison, which is
					// chronological for zero-padded 12-digit stamps; a new date is placed before
					// the first smaller date or before any "old"/"default" entry.
					String date2 = matcher.group(1);

					//get putIndex
					int putIndex;
					{
						putIndex = uiInfoList.size();
						boolean isFound = false;
						for (int i = 0; !isFound && i < uiInfoList.size(); i++) {
							String curDate = uiInfoList.get(i).date;
							if ((curDate.compareTo(date2) < 0) ||
								(curDate.compareTo("old") == 0) || (curDate.compareTo("default") == 0)) {
								isFound = true;
								putIndex = i;
								break;
							}
						}
					}
					
					if (uiInfo.date.compareTo("old") == 0) {
						uiInfoList.add(uiInfo);
					}
					else if (uiInfo.date.compareTo(date2) == 0) {
						uiInfoList.add(putIndex, uiInfo);
					}
					else {
						// A directory whose suffix differs from its JSON date is logged and left
						// out of the list.
						Logger.warn("OhaCtrl.getUiInfoList Warning,  Date name(" + date2 + ") and Json value(" + uiInfo.date + ") mismatch"); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}

		for (int i = 0; i < uiInfoList.size(); i++) {
			Logger.info("VerList(" + i + "), updateTime=" + uiInfoList.get(i).date + ", version=" + uiInfoList.get(i).version + ", lock=" + uiInfoList.get(i).locked);
		}
		return uiInfoList;
	}

	
	/**
	 * Requires an existing directory; a missing _dateInfo returns an empty DeviceInfo, and absent
	 * keys leave fields at their defaults.
	 */
	private DeviceInfo readUiInfo2(File ifile) throws Exception {
		Logger.info("readUiInfo(" + ifile.getPath() + ") start");
		if (!ifile.exists()) {
			throw new Exception("Error!!" + ifile.getPath() + " does not exist");
		}
		if (ifile.isFile()) {
			throw new Exception("Error!!" + ifile.getPath() + " must be a directory");
		}
		
		DeviceInfo uiInfo = new DeviceInfo();
		
		File infoTxtFile = new File(ifile, "_dateInfo");
		JSONObject json = readJson(infoTxtFile);
		if (json == null)
			return uiInfo;
		if (json.has(versionKey)) {
            uiInfo.version = json.getString(versionKey);
            Logger.info("OhaVersionManager.readUiInfo, read version=" + uiInfo.version);
		}
		if (json.has(dateKey)) {
            uiInfo.date = json.getString(dateKey);
            Logger.info("OhaVersionManager.readUiInfo, read updateTime=" + uiInfo.date);
		}
		if (json.has(lockKey)) {
            uiInfo.locked = json.getBoolean(lockKey);
            Logger.info("OhaVersionManager.readUiInfo, read isLock=" + uiInfo.locked);
		}
		if (json.has(urlKey)) {
            uiInfo.url = json.getString(urlKey);
            Logger.info("OhaVersionManager.readUiInfo, read URL=" + uiInfo.url);
		}
		return uiInfo;
	}
	
	/**
	 * Returns null only when the file does not exist; other read or parse errors propagate to the
	 * caller.
	 */
	private JSONObject readJson(File file) throws IOException, JSONException {
        FileInputStream fin;
        JSONObject json = null;
        byte[] buf = new byte[1024];
        String fileStr = "";
		try {
			fin = new FileInputStream(file);
			int len;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = fin.read(buf)) != -1) {
                // Bytes are collected until end of file and decoded once afterwards.
                bos.write(buf, 0, len);
            }
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            fileStr = bos.toString();
            json = new JSONObject(fileStr);
            fin.close();
            
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	private void writeJson(File file, JSONObject json) throws IOException, JSONException {
		// Writes with two-space indentation and replaces any existing content.
		String data = json.toString(2);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(data.getBytes());
		fos.close();
	}

	/**
	 * The date is validated before the path is built, so malformed dates throw rather than
	 * pointing at an unexpected directory.
	 */
	private File getVersionDir(PageInfo info, String _date) throws Exception {
		File pageDir = getPageDir(info);
		checkDateFormat(_date);
		File dirFile = new File(pageDir, AppConfig.prevDir + "_" + _date);
		return dirFile;
	}
	
	
	private String getCurrentDate() {
		Calendar cal = Calendar.getInstance(); 
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence months + 1 below; the result is year, month, day,
		// hour and minute zero-padded to 4+2+2+2+2 = 12 digits, matching checkDateFormat.
		int months = cal.get(Calendar.MONTH);
		int days = cal.get(Calendar.DATE);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int mins = cal.get(Calendar.MINUTE);
		String date = String.format("%04d%02d%02d%02d%02d", year, months + 1, days, hours, mins);
		return date;
	}

	/**
	 * Only the Lock key is changed; other keys are preserved, and a missing _dateInfo is created
	 * holding just the lock.
	 */
	private void setDirLock(File dir, boolean isLock) throws Exception {
		if (!dir.isDirectory()) {
			throw new Exception("Error! " + dir.getAbsolutePath() + " is not a directory");
		}
		File infoTxtFile = new File(dir, "_dateInfo");
		JSONObject json = readJson(infoTxtFile);
		if (json == null) {
			json = new JSONObject();
		}
		json.put(lockKey, isLock);
		writeJson(infoTxtFile, json);
	}
	
	/**
	 * A missing _dateInfo or a missing or non-boolean Lock value counts as unlocked.
	 */
	private boolean isDirLocked(File dir) throws Exception {
	       if (!dir.isDirectory()) {
	    	   throw new Exception("Error! " + dir.getAbsolutePath() + " is not a directory");
	       }
	       File infoTxtFile = new File(dir, "_dateInfo");
	       if (!infoTxtFile.exists()) {
	    	   return false;
	       }
	       JSONObject json = readJson(infoTxtFile);
	       if (json == null) {
	    	   return false;
	       }
	       try {
	    	   return json.getBoolean(lockKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void checkDateFormat(String _date) throws Exception {
		// With matches(), the whole string must be exactly "old", "default" or twelve digits.
		Pattern pattern = Pattern.compile("(?:old|default)$|(?:[0-9]{12})$");
		Matcher matcher = pattern.matcher(_date);
		if (!matcher.matches()) {
			throw new Exception("Error!! _uiKey(" + _date + ") has wrong format");
		}
	}
    
	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; the result
	 * reflects only the top-level delete, and a missing path returns false.
	 */
	private boolean deleteRecursively(File fileOrDir) {
		if (!fileOrDir.exists())
			return false;
		
		if (fileOrDir.isDirectory()) {
			for (File child : fileOrDir.listFiles()) {
				deleteRecursively(child);
			}
		}
		return fileOrDir.delete();
	}

}
