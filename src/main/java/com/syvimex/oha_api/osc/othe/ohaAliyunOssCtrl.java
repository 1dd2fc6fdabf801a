/*
 * Writes text to files under the parent of the app's files directory, uploads them to the
 * omass-data2 bucket through one shared OSS client, and then usually deletes the local file. Entry
 * points first store the given Context in a static field and, on first need, call initOssClient,
 * which loads a native library for the endpoint and credentials and builds the client. Uploads and
 * the download are synchronous, so the two start methods sleep and do their work on a new thread.
 * Paths, context and client are static fields shared by all calls, so each call overwrites paths
 * left by the previous one. A downloaded text object can also switch sleep mode off.
 */
package com.syvimex.oha_api.osc.othe;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ohaAliyunOssCtrl {
    /**
     * startSleepModeCheck sets this to its 2048-byte read buffer after reading a download. It
     * stays null until such a read completes, and the sleep-mode check returns early while it is
     * null.
     */
    static byte[] downloadedBytes;

    /**
     * Shared client, created lazily by initOssClient. Each upload or download path tests it for
     * null, creates it on first use, and then reuses it for every later request.
     */
    private static OSS ossClient;
    /**
     * Every entry point overwrites this with the caller's Context. initOssClient and the delayed
     * background threads read it, so it must be set before the client is first created.
     */
    static Context context;
    // OSS上传相关变量
    static byte[] dataBuffer;
    static boolean ready;
    static int counter;
    static int lastError = -1;
    /**
     * Connection and socket timeouts in seconds; initOssClient multiplies them by 1000, so 3 s
     * becomes 3000 ms. Changing them has no effect once the client exists.
     */
    static int connectTimeoutSec = 3;
    static int readTimeoutSec = 3;
    static String lastFilePath = "";

    static String lastWrittenPath = ""; //the last written path when writing the ini file.

    /**
     * Local folder, and with the next field the file path, used by the latest appendAndUploadText
     * call; each call replaces both.
     */
    static String folderPath = "";
    static String currentFilePath;
    /**
     * Path that saveAndUploadText writes and then deletes; the latest call's value remains after
     * it returns.
     */
    static String tempFilePath = "";
    static String ossKey = "";

    /**
     * Local folder, and with the next field the file path, used by the latest appendUserBehavior
     * call. These are kept apart from the appendAndUploadText paths.
     */
    static String userFolderPath = "";
    static String userFilePath;

    static String deviceInfoFolder = "";
    /**
     * sendDeviceInfo sets this before its existence check.
     */
    static String deviceInfoFilePath = "";// device info file path

    /**
     * Writes text to a file named fileName in the parent of the app's files directory and uploads
     * it as AndroidOkDevice_otg/fileName. If the upload call returns normally, it records the text
     * in AppPreferences, and then it deletes the file. Returns an empty string on every path; if
     * the file already exists it returns at once without writing or uploading.
     */
    public static String saveAndUploadText(Context context, String fileName, String text) {
        ohaAliyunOssCtrl.context = context;

        // Creating the client lazily needs context, which the line above has just set.
        if (ossClient == null){
            initOssClient();
        }
        // Takes the parent of the files directory; for example, a files dir /x/app/files gives
        // /x/app/.
        String path = context.getFilesDir().getParent() + "/";
        tempFilePath = path + fileName;

        try {
            File file = new File(tempFilePath);
            // An existing file ends the call with no write or upload. Each completed attempt
            // deletes the file, so the next call goes ahead.
            if (file.exists()) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }

        try {
            // Opens in overwrite mode. An IOException here is only logged, and the upload below is
            // still attempted.
            FileWriter fw = new FileWriter(tempFilePath, false);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(text);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.format(Calendar.getInstance().getTime());
        String folderName = "AndroidOkDevice_otg";
        // Unlike the other upload methods, the object key has no date folder: bucket omass-data2,
        // key AndroidOkDevice_otg/fileName.
        PutObjectRequest put = new PutObjectRequest("omass-data2", folderName + "/" + fileName, tempFilePath);
        try {
            // Synchronous request that blocks the calling thread until it completes or fails. Both
            // SDK exception types are caught and logged, so callers never see an upload failure.
            PutObjectResult putResult = ossClient.putObject(put);

            if (ApiConfig.debugLog) {
                Log.d("PutObject", "WriteTextFile:" + "UploadSuccess");
                Log.d("ETag", "WriteTextFile:" + putResult.getETag());
                Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());
            }
            // Reached only when putObject returns normally, so the preference changes only after
            // an accepted upload.
            AppPreferences.setSentOkDeviceInfo(text);

        } catch (ClientException clientExcepion) {
            clientExcepion.printStackTrace();

        } catch (ServiceException serviceException) {
            Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
            Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
            Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
            Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
            serviceException.printStackTrace();
        }

        // The file is deleted after both a success and a caught failure.
        File file = new File(tempFilePath);
        boolean result = file.delete();

        final String strTest = "delete file:%s";
        if (ApiConfig.debugLog) {
            if (result) {
                Log.d("test", "WriteTextFile:" + String.format(strTest + " = ok", "onFailure"));
            } else {
                Log.d("test", "WriteTextFile:" + String.format(strTest + " = nok", "onFailure"));
            }
        }

        return "";
    }

    // 写配置文件
    public static String sendIniFileToServer(Context context, String objectName, String fileName, String text) {
        // Stores the context for initOssClient, which reads it when building the client.
        ohaAliyunOssCtrl.context = context;

        if (ossClient == null) {
            if (ApiConfig.debugLog)
                Log.d("sentIniFileToServer", "sentIniFileToServer initOss start ");
            initOssClient();
            if (ApiConfig.debugLog)
                Log.d("sentIniFileToServer", "sentIniFileToServer initOss start end");
        }

        try {
            // The local folder is objectName under the parent of the files directory;
            // ensureDirectory creates only its last level.
            String path = context.getFilesDir().getParentFile() + "/" + objectName;
            ensureDirectory(path);
            File file = new File(path, fileName);

            // Saved before the writer opens, so the upload and delete below use this path even if
            // writing fails.
            lastWrittenPath = file.getPath();

            // Overwrites any existing file, with no existence check like the one in
            // saveAndUploadText.
            FileWriter fw = new FileWriter(lastWrittenPath, false);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(text);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // Today's date as eight digits in yyyyMMdd form, used as a folder in the object key.
        String date = df.format(Calendar.getInstance().getTime());
        String folderName = "UserBehavior";
        // The remote folder is always UserBehavior, whatever local objectName was given, so the
        // key is UserBehavior/<yyyyMMdd>/fileName.
        PutObjectRequest put = new PutObjectRequest("omass-data2", folderName + "/" + date + "/" + fileName, lastWrittenPath);
        try {
            PutObjectResult putResult = ossClient.putObject(put);

            if (ApiConfig.debugLog) {
                Log.d("PutObject", "sentIniFileToServer:" + "UploadSuccess" + lastWrittenPath);
                Log.d("ETag", "sentIniFileToServer:" + putResult.getETag());
                Log.d("RequestId", "sentIniFileToServer:" + putResult.getRequestId());
            }
        } catch (ClientException clientExcepion) {
            clientExcepion.printStackTrace();

        } catch (ServiceException serviceException) {
            Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
            Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
            Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
            Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
            serviceException.printStackTrace();
        }

        // Deleted after a success and after a caught failure alike.
        File file = new File(lastWrittenPath);
        boolean result = file.delete();

        final String strTest = "delete file:%s";
        if (ApiConfig.debugLog) {
            if (result) {
                Log.d("test", "sentIniFileToServer:" + String.format(strTest + " = ok", "onFailure"));
            } else {
                Log.d("test", "sentIniFileToServer:" + String.format(strTest + " = nok", "onFailure"));
            }
        }

        // Returns fileName whether or not the write or the upload worked.
        return fileName;
    }

    /**
     * Appends text plus a line break to folderName/fileName under the app data directory. If
     * isSentToAli is set, it then uploads the whole file as folderName/<yyyyMMdd>/fileName and
     * deletes it. An empty fileName returns null before anything is written; every other path
     * returns fileName.
     */
    public static String appendAndUploadText(Context context, String folderName, String fileName, String text, boolean isSentToAli) {

        if (fileName.equals("")) {
            return null;
        }


        ohaAliyunOssCtrl.context = context;
        try {
            // The same folderName names both this local folder and the remote prefix in the key
            // below.
            folderPath = context.getFilesDir().getParent() + "/" + folderName;
            currentFilePath = folderPath + "/" + fileName;

            // FileWriter does not create parent folders, so the folder must exist before the file
            // is opened.
            ensureDirectory(folderPath);

            //如果文件存在，追加内容；如果文件不存在，则创建文件
            FileWriter fw = new FileWriter(currentFilePath, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.append(text);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without an upload the file is kept, so repeated calls keep adding lines until an upload
        // call sends the file and deletes it.
        if (!isSentToAli) {
            return fileName;
        }

        // The client, and with it the native library, is set up only when an upload is needed.
        if (ossClient == null)
            initOssClient();

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(Calendar.getInstance().getTime());
        // For example, folderName logs and fileName a.txt give the key logs/<yyyyMMdd>/a.txt.
        PutObjectRequest put = new PutObjectRequest("omass-data2", folderName + "/" + date + "/" + fileName, currentFilePath);
        try {
            PutObjectResult putResult = ossClient.putObject(put);

            if (ApiConfig.debugLog) {
                Log.d("PutObject", "WriteTextFile:UploadSuccess:" + currentFilePath);
                Log.d("ETag", "WriteTextFile:" + putResult.getETag());
                Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());
            }
        } catch (ClientException clientExcepion) {
            clientExcepion.printStackTrace();

        } catch (ServiceException serviceException) {
            Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
            Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
            Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
            Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
            serviceException.printStackTrace();
        }

        // Deleted even after a caught upload failure, so lines collected since the last upload are
        // not kept locally. appendUserBehavior keeps the file on failure instead.
        File file = new File(currentFilePath);
        boolean result = file.delete();

        final String strTest = "delete file:%s";
        if (ApiConfig.debugLog) {
            if (result) {
                Log.d("test", "WriteTextFile:" + String.format(strTest + " = ok", "onFailure%s", currentFilePath));
            } else {
                Log.d("test", "WriteTextFile:" + String.format(strTest + " = nok", "onFailure%s", currentFilePath));
            }
        }

        return fileName;
    }


    /**
     * Builds a device info line and writes it to a file whose name comes from that line. It
     * uploads the file under one of two folders chosen by noOtg, then deletes it. Returns an empty
     * string if the file already exists or the check throws; otherwise returns fileName, whatever
     * the upload outcome.
     */
    public static String sendDeviceInfo(Context context, boolean noOtg) {
        ohaAliyunOssCtrl.context = context;

        if (ossClient == null) {
            initOssClient();
        }

        // Stays null if the package lookup fails, which puts the text null at the front of the
        // info line.
        String strVersion = null;
        try {
            strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Joins the fields with $ in this order: version, manufacturer, model, OS release.
        String strinfo = strVersion + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" +
                android.os.Build.VERSION.RELEASE;
        if (ApiConfig.debugLog) {
            Log.d("SentOkDeviceInfo", "strinfo: ok" + strinfo);
        }
        // Spaces are removed only for the file name; the uploaded body keeps them.
        String strinfo2 = strinfo.replace(" ", "");

        // Null below GINGERBREAD, which shows up as the text null in the file name.
        String serialNumber = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Build.
                SERIAL : null);

        // For example, serial S1, version 1.2, manufacturer M, model X 1 and release 10 give the
        // body 1.2$M$X 1$10 and the name android$S1$1.2$M$X1$10.txt.
        String fileName = "android$" + serialNumber + "$" + strinfo2 + ".txt";
        String path = context.getFilesDir().getParent() + "/";
        deviceInfoFilePath = path + fileName;

        try {
            File file = new File(deviceInfoFilePath);
            // An existing file ends the call with an empty result and no upload.
            if (file.exists()) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }

        try {
            FileWriter fw = new FileWriter(deviceInfoFilePath, false);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(strinfo);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.format(Calendar.getInstance().getTime());
        String folderName;
        // The key prefix depends on noOtg; the slash appended next separates it from fileName.
        if (noOtg) {
            folderName = "Android_Fail_Device_WithoutOtg";
        } else {
            folderName = "Android_Fail_Device_WithOtgNonHost";
        }
        folderName += "/";

        PutObjectRequest put = new PutObjectRequest("omass-data2", folderName + fileName, deviceInfoFilePath);
        try {
            PutObjectResult putResult = ossClient.putObject(put);

            if (ApiConfig.debugLog) {
                Log.d("PutObject", "WriteTextFile:" + "UploadSuccess");
                Log.d("ETag", "WriteTextFile:" + putResult.getETag());
                Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());
            }
        } catch (ClientException clientExcepion) {
            clientExcepion.printStackTrace();

        } catch (ServiceException serviceException) {
            Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
            Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
            Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
            Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
            serviceException.printStackTrace();
        }

        // Deleted after a success or a caught failure alike, so the next call with the same info
        // writes and uploads again.
        File file = new File(deviceInfoFilePath);
        boolean result = file.delete();

        final String strTest = "delete file:%s";
        if (ApiConfig.debugLog) {
            if (result) {
                Log.d("test", "WriteTextFile:" + String.format(strTest + " = ok", "onFailure"));
            } else {
                Log.d("test", "WriteTextFile:" + String.format(strTest + " = nok", "onFailure"));
            }
        }

        return fileName;
    }

    //delay start to sleep and upload
    public static void startDelayedDeviceInfoUpload(Context context) {
        // Stored for the background thread, which reads this static field rather than the
        // parameter.
        ohaAliyunOssCtrl.context = context;


        // Runs on a new thread so the sleep and the synchronous upload inside saveAndUploadText do
        // not block the caller.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Waits 10 s (10 × 1000 ms). An interrupt is only logged, and the work then
                    // goes on at once.
                    Thread.sleep(1000 * 10); //sleep 10 sec

                } catch (Exception e) {
                    e.printStackTrace();
                }

                String strVersion = null;
                try {
                    // Cuts the version at the first space, so 1.2 beta becomes 1.2. The pos > 0
                    // test leaves a version that starts with a space untouched; sendDeviceInfo
                    // does no such trimming.
                    strVersion = ohaAliyunOssCtrl.context.getPackageManager().getPackageInfo(ohaAliyunOssCtrl.context.getPackageName(), 0).versionName;
                    int pos = strVersion.indexOf(" ");
                    if (pos > 0) {
                        strVersion = strVersion.substring(0, pos);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String strinfo = strVersion + "$" + Build.MANUFACTURER + "$" + Build.MODEL + "$" +
                        Build.VERSION.RELEASE;
                String strinfo2 = strinfo.replace(" ", "");

                // Read without the SDK level check that sendDeviceInfo uses.
                String serialNumber = Build.SERIAL;

                // Compares the info line with its spaces kept. After an accepted upload,
                // saveAndUploadText passes this same line to setSentOkDeviceInfo, so an equal
                // stored value skips the upload.
                if (AppPreferences.sentOkDeviceInfo.equals(strinfo)) {
                    return;
                }

                // Uses the same file name shape as sendDeviceInfo, but saveAndUploadText puts the
                // file under AndroidOkDevice_otg.
                saveAndUploadText(ohaAliyunOssCtrl.context, "android$" + serialNumber + "$" + strinfo2 + ".txt", strinfo);
            }
        });

        task.start();
    }

    //uploads up to 5 files of the folder to the server, deleting each file after its upload attempt
    public static void uploadFolderFiles(Context context, String folderName) {

        // An empty folderName would make the listing cover the data directory itself, so the
        // method returns at once.
        if (folderName.equals("")) {
            return;
        }

        ohaAliyunOssCtrl.context = context;

        try {
            String strDir = context.getFilesDir().getParent() + "/" + folderName;
            File dirFile = new File(strDir);
            // listFiles returns null when the folder is missing or is not a directory. It also
            // gives no guaranteed order, so which files are sent first is not fixed.
            File[] files = dirFile.listFiles();// 列出所有文件
            if (files == null) {
                return;
            }
            if (files.length <= 0) {
                return;
            }

            // The client is created only once there is at least one file.
            if (ossClient == null)
                initOssClient();

            String strPath = "";
            String strName = "";
            int count = files.length;

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            // Only the length of this value, 8, is used, to cut the date part out of each file
            // path.
            String date = df.format(Calendar.getInstance().getTime());

            int max = 5;
            // The loop stops when the list ends or after max files. Each skipped file raises max
            // by one, so skipped files do not count toward the five uploads.
            for (int i = 0; i < count && i < max; i++) {
                strPath = files[i].getAbsolutePath();// 获取文件路径
                strName = files[0].getName();// 获取文件名字

                // Takes the text after the last underscore in the full path, then its first 8
                // characters; /d/logs/run_12345678.txt gives 12345678. If fewer than 8 characters
                // follow, substring throws, and the outer catch ends the whole loop.
                String strDateFolderName = strPath.substring(strPath.lastIndexOf("_") + 1);
                strDateFolderName = strDateFolderName.substring(0, date.length()); //the date part

                if (ApiConfig.debugLog) {
                    Log.i("SentFolderFiles", "SentFolderFiles: strPath=" + strPath);
                    Log.i("SentFolderFiles", "SentFolderFiles: strName=" + strName);
                    Log.i("SentFolderFiles", "SentFolderFiles: strDateFolderName=" + strDateFolderName);
                }

                if (strDateFolderName.indexOf("/") > 0) {
                    if (ApiConfig.debugLog) {
                        Log.i("SentFolderFiles", "SentFolderFiles: return strDateFolderName=" + strDateFolderName);
                    }
                    max++;
                    continue;
                }

                PutObjectRequest put = new PutObjectRequest("omass-data2", folderName + "/" + strDateFolderName + "/" + files[i].getName(), strPath);
                try {
                    PutObjectResult putResult = ossClient.putObject(put);

                    if (ApiConfig.debugLog) {
                        Log.d("PutObject", "SentFolderFiles:" + "UploadSuccess");
                        Log.d("ETag", "SentFolderFiles:" + putResult.getETag());
                        Log.d("RequestId", "SentFolderFiles:" + putResult.getRequestId());
                    }
                } catch (ClientException clientExcepion) {
                    clientExcepion.printStackTrace();

                } catch (ServiceException serviceException) {
                    Log.e("RequestId", "SentFolderFiles:" + serviceException.getRequestId());
                    Log.e("ErrorCode", "SentFolderFiles:" + serviceException.getErrorCode());
                    Log.e("HostId", "SentFolderFiles:" + serviceException.getHostId());
                    Log.e("RawMessage", "SentFolderFiles:" + serviceException.getRawMessage());
                    serviceException.printStackTrace();
                }

                // Deleted after a success or a caught failure, so each file gets only one upload
                // attempt.
                boolean result = files[i].delete();
                final String strTest = "delete file:%s";
                if (ApiConfig.debugLog) {
                    if (result) {
                        Log.d("test", "SentFolderFiles:" + String.format(strTest + " = ok", "onFailure%s", strPath));
                    } else {
                        Log.d("test", "SentFolderFiles:" + String.format(strTest + " = nok", "onFailure%s", strPath));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates only the last path level with mkdir and ignores the result. If a parent is missing,
     * nothing is created, and the caller's FileWriter then throws an IOException, which each
     * caller in this class catches and logs.
     */
    public static void ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Follows the same append-then-upload flow as appendAndUploadText, with three differences: it
     * has its own path fields, it catches any exception while writing, and it returns early on a
     * caught upload failure. That early return keeps the file and its lines for the next upload.
     * An empty fileName returns null; all other paths return fileName.
     */
    public static String appendUserBehavior(Context context, String folderName, String fileName, String text, boolean isSentToAli) {
        if (fileName.equals("")) {
            return null;
        }


        ohaAliyunOssCtrl.context = context;
        try {
            userFolderPath = context.getFilesDir().getParent() + "/" + folderName;
            userFilePath = userFolderPath + "/" + fileName;

            ensureDirectory(userFolderPath);

            //如果文件存在，追加内容；如果文件不存在，则创建文件
            FileWriter fw = new FileWriter(userFilePath, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.append(text);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!isSentToAli) {
            return fileName;
        }

        if (ossClient == null)
            initOssClient();

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(Calendar.getInstance().getTime());
        PutObjectRequest put = new PutObjectRequest("omass-data2", folderName + "/" + date + "/" + fileName, userFilePath);
        try {
            PutObjectResult putResult = ossClient.putObject(put);

            if (ApiConfig.debugLog) {
                Log.d("PutObject", "WriteTextFile:" + "UploadSuccess");
                Log.d("ETag", "WriteTextFile:" + putResult.getETag());
                Log.d("RequestId", "WriteTextFile:" + putResult.getRequestId());
            }
        } catch (ClientException clientExcepion) {
            clientExcepion.printStackTrace();
            // Returning here skips the delete below, so the next successful upload of this file
            // also sends these lines.
            return fileName;

        } catch (ServiceException serviceException) {
            Log.e("RequestId", "WriteTextFile:" + serviceException.getRequestId());
            Log.e("ErrorCode", "WriteTextFile:" + serviceException.getErrorCode());
            Log.e("HostId", "WriteTextFile:" + serviceException.getHostId());
            Log.e("RawMessage", "WriteTextFile:" + serviceException.getRawMessage());
            serviceException.printStackTrace();
            // Same early return for a server-side error, which keeps the file.
            return fileName;
        }

        // Reached only after putObject returned normally.
        File file = new File(userFilePath);
        boolean result = file.delete();

        final String strTest = "delete file:%s";
        if (ApiConfig.debugLog) {
            if (result) {
                Log.d("test", "WriteTextFile:" + String.format(strTest + " = ok", "onFailure%s", userFilePath));
            } else {
                Log.d("test", "WriteTextFile:" + String.format(strTest + " = nok", "onFailure%s", userFilePath));
            }
        }

        return fileName;
    }


    /**
     * True if anything exists at path, whether a file or a directory.
     */
    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    // =====================================================================
    // OSS相关方法
    // =====================================================================

    public static void startSleepModeCheck(Context context) {
        // After 20 seconds it fetches sleep_mode_otg_close/sleep_mode_otg_close.txt. If the text
        // contains both this device's manufacturer and model, sleep mode is switched off. An empty
        // body or any caught failure leaves the setting unchanged.
        ohaAliyunOssCtrl.context = context;

        // Runs on a new thread because of the sleep and the synchronous download.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000 * 20); //sleep 20 sec

                } catch (Exception e) {
                    e.printStackTrace();
                }

                String result = "";

                // The client is created on this background thread if no earlier call has done so.
                if (ossClient == null) {
                    initOssClient();
                }

                String object = "sleep_mode_otg_close/sleep_mode_otg_close.txt";
                GetObjectRequest get = new GetObjectRequest("omass-data2", object);

                try {
                    GetObjectResult getResult = ossClient.getObject(get);

                    // Print the contentLength.
                    Log.d("Content-Length", "" + getResult.getContentLength());

                    // Read the object content.
                    InputStream content = getResult.getObjectContent();
                    // Copies the content in chunks of up to 2048 bytes until read returns -1 at
                    // the end of the stream.
                    byte[] buffer = new byte[2048];
                    int byteCount = -1;
                    ByteArrayOutputStream received = new ByteArrayOutputStream();

                    while ((byteCount = content.read(buffer)) != -1) {
                        received.write(buffer, 0, byteCount);
                    }
                    // Decoded as UTF-8 only after all chunks are collected, so a multi-byte
                    // character split across two chunks still decodes correctly.
                    result = received.toString("UTF-8");

                    // Holds the read buffer itself, not the whole content; only whether it is
                    // non-null matters to the check below.
                    downloadedBytes = buffer;
                    ObjectMetadata contentType = getResult.getMetadata();
                    if (ApiConfig.debugLog) {
                        Log.d("ContentType", contentType.getContentType());
                    }
                } catch (ClientException clientExcepion) {
                    // 客户端异常，例如网络异常等。
                    clientExcepion.printStackTrace();
                } catch (ServiceException serviceException) {
                    // 服务端异常。
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                    serviceException.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // Null only when no download in this process has reached the assignment above.
                if (downloadedBytes == null) {
                    return;
                }

                // A failed request or an empty object leaves result empty, which ends the check.
                if (result.length() == 0) {
                    return;
                }

                // The two strings may appear anywhere in the text, not necessarily on one line.
                // For example, text with M on one line and X1 on another still matches
                // manufacturer M and model X1.
                if (result.contains(Build.MANUFACTURER) && result.contains(Build.MODEL)) {
                    AppPreferences.setSleepMode(false);
                }

            }
        });

        task.start();
    }

    /**
     * Loads the SecurityAPI native library, whose methods supply the endpoint and credentials. It
     * then builds the client with 3000 ms connect and socket timeouts at the default 3 s, at most
     * 5 concurrent requests and 2 retries. It needs context to be set, and every caller in this
     * class sets it first.
     */
    private static void initOssClient() {
        // Must come before the three native calls below. A repeated load of the same library is
        // ignored, so calling this on each client creation does not fail.
        System.loadLibrary("SecurityAPI");

        String endpoint = getEndPoint();
        String keyId = getKeyId();
        String secretId = getSecretId();
        OSSPlainTextAKSKCredentialProvider cred = new OSSPlainTextAKSKCredentialProvider(keyId, secretId);
        ClientConfiguration conf = new ClientConfiguration();

        conf.setConnectionTimeout(connectTimeoutSec * 1000);
        conf.setSocketTimeout(readTimeoutSec * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);

        // Uses the application context, so the client does not keep the caller's Context.
        ossClient = new OSSClient(context.getApplicationContext(), endpoint, cred, conf);
    }

    /**
     * This and the next two methods are implemented in the native library loaded by initOssClient,
     * so they can be called only after that load.
     */
    private static native String getKeyId();

    private static native String getSecretId();

    private static native String getEndPoint();

}
