/*
 * Checks a remote version file for a newer build of the app and offers it to the user through
 * dialogs posted to the Home activity's main handler. Each of the three public checks first reads
 * the installed versionCode. It then starts a worker thread that downloads oha_version_file.txt
 * from AppConfig.updateUrl and parses the line whose first field matches a region key into a
 * shared UpdateBlock. Depending on the result, the thread shows a dialog or deletes leftover APK
 * files. checkUpdate is the manual path, while checkNotice and delayedCheckNotice stop early when
 * today's date equals the stored do-not-update or last-check date. The context must be a Home,
 * because every dialog method casts it.
 */
package com.syvimex.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.dallafen.alpha.R;
import com.syvimex.OHA.UrlDownloader;
import com.syvimex.OHA.utility.AlertHelper;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUpdater {
    /**
     * Used as a plain Context and, in the dialog methods, cast to Home, so a non-Home context
     * fails there with ClassCastException.
     */
    private Context context;
    /**
     * Set by the last check call; it selects the region key for parsing and, in showNoticeDialog,
     * which URL the Update button opens.
     */
    private boolean inChina = false;
    /**
     * Matched against the first field of each version-file line; check threads overwrite it with
     * China or WithoutChina for updates, or those names with a _notice suffix for notices.
     */
    private String regionKey = "China";
    /**
     * Set from the caller by each check; the dialog methods require it non-null and then replace
     * it with Home's mainHandler.
     */
    public Handler handler = null;


    UrlDownloader ohaHelper;
    /**
     * Built in the constructor from the external storage directory plus /OHA; deleteOldApk removes
     * apkFileName from it.
     */
    String apkDir = "";
    String tempDirName = "apk_temp";
    String apkFileName = "OHA.apk";
    /**
     * Replaced with a fresh instance by each check before its thread starts, filled on the worker
     * thread and read later by click handlers, so a newer check changes what an open dialog's
     * Update button opens.
     */
    UpdateBlock updateBlock;
    boolean checking = false;
    /**
     * Only checkUpdate stores its thread here, so only manual checks refuse to start while a
     * previous one is still running.
     */
    Thread checkThread = null;
    /**
     * Set only by showNoticeDialog; checkUpdate and showNoticeDialog both return early while it is
     * showing.
     */
    AlertDialog updateDialog = null;
    /**
     * Installed versionCode read at the start of each check; a remote version must be strictly
     * greater to count as an update.
     */
    int appVersionCode;
    /**
     * Today's yyyy-MM-dd string written by the checkUpdate and checkNotice threads; checkNotice
     * saves it as the last check date once a newer version is found.
     */
    String checkDate;

    public AppUpdater(Context context) {
        this.context = context;
        ohaHelper = new UrlDownloader(this.context);
        apkDir = Environment.getExternalStorageDirectory() + "/OHA";
    }

    /**
     * Removes leftover files named apkFileName from both the external OHA folder and the app's
     * internal files/apk_temp folder; the checks call it when the remote version is not newer.
     * Missing files are skipped and the result of delete is ignored.
     */
    void deleteOldApk() {
        File oldFileToDelete = new File(apkDir, apkFileName);
        if( oldFileToDelete.exists() ) {
            oldFileToDelete.delete();

            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:delete file %s:%s", apkDir, apkFileName));
            }
        }
        oldFileToDelete = new File(context.getFilesDir()+"/"+tempDirName, apkFileName);
        if( oldFileToDelete.exists() ) {
            oldFileToDelete.delete();
            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:delete  file %s:%s", context.getFilesDir()+"/"+tempDirName, apkFileName));
            }
        }
    }

    /**
     * Manual check that ignores the daily gates, shows a progress dialog, and ends with a notice
     * dialog, an already-newest dialog or a network-failure alert. NameNotFoundException can only
     * come from reading the app's own package info, before any thread starts.
     */
    public void checkUpdate(boolean inchina, Handler handler) throws PackageManager.NameNotFoundException {
        // An empty update URL disables this check, as it does in the two notice checks.
        if( AppConfig.updateUrl.length() == 0 ) return;

        // Refuses to start while a notice dialog from an earlier check is still on screen or the
        // previous manual thread is still alive.
        if( updateDialog!=null && updateDialog.isShowing()) {
            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:tmAlertDialog.isShowing return.."));
            }
            return;
        }
        if( checkThread != null && checkThread.isAlive()) {
            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:tOnlineCheck.isAlive return.."));
            }
            return;
        }

        SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd");
        Date date           = new Date();
        long timestamp      = date.getTime();
        String strNowTimeDay= fmt.format(timestamp);

        // A manual check goes on even if the user chose not to update today
        if( AppPreferences.donotUpdateDate.equals((strNowTimeDay)) ) {
            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:Settings.mStrDonotUpdateDate.equals(strNowTimeDay)"));
            }
        }
        // Assigned before the thread starts so the worker and the dialog methods see this call's
        // region and handler.
        this.inChina = inchina;
        this.handler = handler;
        PackageInfo packageInfo;
        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        appVersionCode = packageInfo.versionCode;

        // A fresh block has versionCode 0, so if no line matches the region key the comparison
        // below treats the installed app as up to date.
        updateBlock = new UpdateBlock();

        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    if (AppConfig.showTips) {
                        Log.d("update", String.format("Update_apk:mcontext = null"));
                    }
                    return;
                }

                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                long timestamp = date.getTime();
                checkDate = fmt.format(timestamp);

                // The progress dialog is dismissed on both the success path and the exception
                // path.
                DialogHelper.showProgress(context);

                URLConnection conn;
                boolean bFindUpdateVersion = false;
                try {
                    // Manual checks match the plain China or WithoutChina lines, not the _notice
                    // lines used by the notice checks.
                    regionKey = inChina ? "China":"WithoutChina";

                    URL url = new URL(AppConfig.updateUrl + "oha_version_file.txt");
                    conn = url.openConnection();
                    // Connect and read time out after 5 s and 10 s; a timeout throws into the
                    // catch below and shows the network-failure alert.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.connect();
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    BufferedReader br = new BufferedReader(isr);

                    String line_vnum = "";
                    int i;
                    // Lines have the form
                    // key#;#versionCode#;#downloadUrl#;#baseUrl#;#extraInfo#;#apkName; with no
                    // break, each matching line overwrites the block, so the last matching line
                    // wins.
                    while ((line_vnum = br.readLine()) != null) {
                        i = line_vnum.indexOf("//"); // skip comment lines
                        // Only lines beginning with // are skipped, so a // inside a URL field
                        // does not hide the line.
                        if (i == 0) {
                            continue;
                        }
                        String[] subdatum;
                        String delim = "#;#";
                        // split takes a regex, but #;# has no special characters and so splits
                        // literally; trailing empty fields are dropped, so a line whose last field
                        // is empty yields fewer than six parts.
                        subdatum = line_vnum.split(delim);
                        if (subdatum.length < 6) {
                            continue;
                        }
                        if (regionKey.equals(subdatum[0])) {
                            bFindUpdateVersion = true;
                        } else {
                            bFindUpdateVersion = false;
                        }
                        if (bFindUpdateVersion) {
                            updateBlock.channel = subdatum[0];
                            // A non-numeric version field throws NumberFormatException, which the
                            // catch below reports as a network failure.
                            updateBlock.versionCode = Integer.parseInt(subdatum[1]);
                            updateBlock.downloadUrl = subdatum[2];
                            updateBlock.baseUrl = subdatum[3];
                            updateBlock.extraInfo = subdatum[4];
                            updateBlock.apkName = subdatum[5];
                        }
                    }

                    DialogHelper.dismissProgress();
                    // Example: remote 41 with installed 41 cleans old APKs and shows the
                    // already-newest dialog; remote 42 shows the notice dialog.
                    if (updateBlock.versionCode <= appVersionCode) {
                        deleteOldApk();
                        if (AppConfig.showTips) {
                            Log.d("update", String.format("Update_apk:mUpdateApkBlock.nWebVersionCode<=mnAppCurVersionCode"));
                        }
                        isr.close();
                        br.close();
                        showAlreadyNewestDialog();
                        return;
                    }

                    isr.close();
                    br.close();
                    showNoticeDialog();

                    if (AppConfig.showTips)
                        Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");
                } catch (Exception ee) {
                    // Any failure lands here; the alert is routed through the handler the caller
                    // supplied.
                    ee.printStackTrace();
                    DialogHelper.dismissProgress();
                    AlertHelper.showErrorAlert(AppUpdater.this.handler, context, context.getResources().getString(R.string.oha),
                            context.getResources().getString(R.string.NetworkFailMsg),
                            context.getResources().getString(R.string.OK));
                }
            }
        });
        checkThread.start();
    }

    /**
     * Shown by delayedCheckNotice with three choices whose stored preferences feed the notice
     * checks: RemindLater stores today as the do-not-update date, DoNotUpdate stores this
     * versionCode, and Update opens the download.
     */
    void showUpdateDialog() {
        if (context == null) {
            return;
        }

        // The handler is only a precondition here; it is replaced with Home's mainHandler below.
        if (handler == null) {
            return;
        }

        Home home = (Home)context;
        // isDestroyed exists only from API 17, so older devices check isFinishing alone before a
        // dialog is attached to the activity.
        if (Build.VERSION.SDK_INT >= 17) {
            if( home.isDestroyed() || home.isFinishing()) {
                return;
            }
        } else {
            if(home.isFinishing()) {
                return;
            }
        }
        // Posting to the main handler moves dialog creation off the worker thread that called this
        // method.
        handler = ((Home)context).mainHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setTitle(context.getString(R.string.UpdateApp))
                        .setMessage(context.getString(R.string.UpdateMsg)+"\n\n"+context.getString(R.string.UpdateAppMsg))
                        .setNeutralButton(context.getString(R.string.RemindLater),      new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd");
                                Date date           = new Date();
                                long timestamp      = date.getTime();
                                String strNowTimeDay= fmt.format(timestamp);
                                // checkNotice and delayedCheckNotice compare this day string for
                                // equality and return early for the rest of the day.
                                AppPreferences.setDonotUpdateDate(strNowTimeDay);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.Update), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A downloadUrl of "null" falls back to baseUrl/apkName, as in showNoticeDialog.
                                Uri uri = Uri.parse(updateBlock.downloadUrl.equals("null")
                                        ? updateBlock.baseUrl + "/" + updateBlock.apkName : updateBlock.downloadUrl);
                                // Opens the URL in whatever activity handles ACTION_VIEW; no
                                // download happens in this class.
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                        })
                        .setPositiveButton(context.getString(R.string.DoNotUpdate), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // delayedCheckNotice ends silently for any remote versionCode less
                                // than or equal to this stored value.
                                AppPreferences.setDonotUpdateVersionCode(updateBlock.versionCode);
                                // Passes the string "null" as the last check date, which never
                                // equals a yyyy-MM-dd day string.
                                AppPreferences.setLastCheckUpdateDate("null");
                            }
                        }).create().show();
            }
        });
    }



    /**
     * Silent daily check that reads the _notice line for the region and calls showNoticeDialog
     * only when its version is newer. Errors are only printed, with no alert.
     */
    public void checkNotice(boolean inchina, Handler handler) throws PackageManager.NameNotFoundException {

        if( AppConfig.updateUrl.length() == 0 ) return;

        SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd");
        Date date           = new Date();
        long timestamp      = date.getTime();
        String strNowTimeDay= fmt.format(timestamp);

        if( AppPreferences.donotUpdateDate.equals((strNowTimeDay)) ) {
            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:Settings.mStrDonotUpdateDate.equals(strNowTimeDay)"));
            }
            return;
        }
        if( AppPreferences.lastCheckUpdateDate.equals((strNowTimeDay))) {
            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:mStrLastCheckUpdateDate"));
            }
            return;
        }
        this.inChina = inchina;
        this.handler = handler;

        PackageInfo packageInfo;
        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        appVersionCode = packageInfo.versionCode;

        // As in checkUpdate, no matching line leaves versionCode 0, and the check then ends
        // silently.
        updateBlock = new UpdateBlock();

        Thread tOnlineCheck = new Thread(new Runnable() {
            @Override
            public void run() {

                if( context==null ) {
                    if( AppConfig.showTips) {
                        Log.d("update", String.format("Update_apk:mcontext = null"));
                    }
                    return;
                }
                SimpleDateFormat sdf    = new SimpleDateFormat("yyyy-MM-dd");
                Date curDate            = new Date();
                long timestamp          = curDate.getTime();
                checkDate               = sdf.format(timestamp);
                URLConnection conn;
                try {
                    // Notice checks read separate China_notice and WithoutChina_notice lines.
                    regionKey = inChina ? "China_notice":"WithoutChina_notice";

                    URL url = new URL(AppConfig.updateUrl+"oha_version_file.txt");
                    conn = url.openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.connect();
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    BufferedReader br = new BufferedReader(isr);

                    String line_vnum = "";
                    int i;
                    while ((line_vnum = br.readLine()) != null) {
                        i = line_vnum.indexOf("//"); // skip comment lines
                        if (i == 0)
                            continue;
                        String[] subdatum;
                        String delim = "#;#";
                        subdatum = line_vnum.split(delim);
                        if (subdatum.length < 6) {
                            continue;
                        }

                        // Unlike checkUpdate, the loop breaks on the first matching line, so
                        // earlier lines take precedence.
                        if( !regionKey.equals(subdatum[0])) {
                            continue;
                        }
                        updateBlock.channel         = subdatum[0];
                        updateBlock.versionCode = Integer.parseInt(subdatum[1]);
                        updateBlock.downloadUrl     = subdatum[2];
                        updateBlock.baseUrl         = subdatum[3];
                        updateBlock.extraInfo       = subdatum[4];
                        updateBlock.apkName         = subdatum[5];
                        break;
                    }
                    // Old APKs are deleted on every successful read, whether or not a newer
                    // version exists.
                    deleteOldApk();
                    isr.close();
                    br.close();
                    if( updateBlock.versionCode <= appVersionCode) {
                        if( AppConfig.showTips) {
                            Log.d("update", String.format("Update_apk:mUpdateApkBlock.nWebVersionCode<=mnAppCurVersionCode"));
                        }
                        return;
                    }
                    // The date is saved only when a newer version is found, so a day with no
                    // update keeps checking on later calls.
                    AppPreferences.setLastCheckUpdateDate(checkDate);

                    showNoticeDialog();

                    if( AppConfig.showTips)Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
        tOnlineCheck.start();
    }

    /**
     * Builds the update dialog used by checkUpdate and checkNotice and keeps it in updateDialog,
     * so a second one is not stacked while it shows.
     */
    void showNoticeDialog() {
        if (context == null) {
            return;
        }
        if (handler == null) {
            return;
        }
        if( updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        Home home = (Home)context;
        if (Build.VERSION.SDK_INT >= 17) {
            if( home.isDestroyed() || home.isFinishing()) {
                return;
            }
        } else {
            if(home.isFinishing()) {
                return;
            }
        }
        handler = ((Home)context).mainHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String message = context.getString(R.string.UpdateMsg);
                // The extra message line appears only outside China with a real downloadUrl, which
                // is the same case in which the Update button opens downloadUrl.
                if(!inChina && !updateBlock.downloadUrl.equals("null")) {
                    message = message+"\n\n"+ context.getString(R.string.UpdateAppMsg);
                }

                updateDialog = new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setTitle(context.getString(R.string.UpdateApp))
                        .setMessage(message)
                        .setNegativeButton(context.getString(R.string.Update), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Uri uri;
                                // Inside China the button always opens baseUrl/apkName; outside
                                // China it opens downloadUrl unless that is the literal string
                                // "null". Example: baseUrl B and apkName a.apk give B/a.apk.
                                if(inChina) {
                                    uri = Uri.parse(updateBlock.baseUrl + "/" + updateBlock.apkName);
                                }
                                else {
                                    if(!updateBlock.downloadUrl.equals("null")) {
                                        uri = Uri.parse(updateBlock.downloadUrl);
                                    }
                                    else {
                                        uri = Uri.parse(updateBlock.baseUrl + "/" + updateBlock.apkName);
                                    }
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                        })

                        .setPositiveButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            // Cancel has no action of its own; the dialog closes when any button
                            // is pressed.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                updateDialog.show();
            }
        });
    }

    /**
     * Startup variant of checkNotice that waits 5 seconds, applies the same daily gates, also
     * honours the stored do-not-update version, and offers the three-button showUpdateDialog.
     */
    public void delayedCheckNotice(boolean inchina, Handler handler) throws PackageManager.NameNotFoundException {

        if( AppConfig.updateUrl.length() == 0 ) return;

        SimpleDateFormat fmt= new SimpleDateFormat("yyyy-MM-dd");
        Date date           = new Date();
        long timestamp      = date.getTime();
        String strNowTimeDay= fmt.format(timestamp);

        if( AppPreferences.donotUpdateDate.equals((strNowTimeDay)) ) {
            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:Settings.mStrDonotUpdateDate.equals(strNowTimeDay)"));
            }
            return;
        }
        if( AppPreferences.lastCheckUpdateDate.equals((strNowTimeDay))) {
            if( AppConfig.showTips) {
                Log.d("update", String.format("Update_apk:mStrLastCheckUpdateDate"));
            }
            return;
        }
        this.inChina = inchina;
        this.handler = handler;

        PackageInfo packageInfo;
        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        appVersionCode = packageInfo.versionCode;

        updateBlock = new UpdateBlock();

        Thread tOnlineCheck = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // If the thread is interrupted, the wait ends early and the check still
                    // proceeds.
                    Thread.sleep(5000);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if( context==null ) {
                    if( AppConfig.showTips) {
                        Log.d("update", String.format("Update_apk:mcontext = null"));
                    }
                    return;
                }
                SimpleDateFormat sdf    = new SimpleDateFormat("yyyy-MM-dd");
                Date curDate            = new Date();
                long timestamp          = curDate.getTime();
                // Uses a local day string and leaves checkDate untouched.
                String checkDay         = sdf.format(timestamp);
                URLConnection conn;
                boolean bFindUpdateVersion= false;
                try {
                    regionKey = inChina ? "China_notice":"WithoutChina_notice";

                    URL url = new URL(AppConfig.updateUrl+"oha_version_file.txt");
                    conn = url.openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.connect();
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    BufferedReader br = new BufferedReader(isr);

                    String line_vnum = "";
                    int i;
                    while ((line_vnum = br.readLine()) != null) {
                        i = line_vnum.indexOf("//"); // skip comment lines
                        if (i == 0)
                            continue;
                        String[] subdatum;
                        String delim = "#;#";
                        subdatum = line_vnum.split(delim);
                        if (subdatum.length < 6) {
                            continue;
                        }

                        // As in checkNotice, the break makes the first matching line win.
                        if( regionKey.equals(subdatum[0])) {
                            bFindUpdateVersion = true;
                        }
                        else {
                            bFindUpdateVersion = false;
                        }
                        if( bFindUpdateVersion )
                        {
                            updateBlock.channel         = subdatum[0];
                            updateBlock.versionCode = Integer.parseInt(subdatum[1]);
                            updateBlock.downloadUrl     = subdatum[2];
                            updateBlock.baseUrl         = subdatum[3];
                            updateBlock.extraInfo       = subdatum[4];
                            updateBlock.apkName         = subdatum[5];
                            break;
                        }
                    }
                    // Checked before the installed version. Example: a stored do-not-update value
                    // of 42 and a remote version of 42 end silently, even when the installed app
                    // is 41.
                    if( updateBlock.versionCode <= AppPreferences.donotUpdateVersionCode ) {
                        deleteOldApk();
                        if( AppConfig.showTips) {
                            Log.d("update", String.format("Update_apk:mUpdateApkBlock.nWebVersionCode<=Settings.mnDonotUpdateVersionCode"));
                        }
                        isr.close();
                        br.close();
                        return;
                    }
                    if( updateBlock.versionCode <= appVersionCode) {
                        deleteOldApk();
                        if( AppConfig.showTips) {
                            Log.d("update", String.format("Update_apk:mUpdateApkBlock.nWebVersionCode<=mnAppCurVersionCode"));
                        }
                        isr.close();
                        br.close();
                        return;
                    }
                    isr.close();
                    br.close();
                    // Saved only when the update dialog is about to be offered.
                    AppPreferences.setLastCheckUpdateDate(checkDay);

                    showUpdateDialog();

                    if( AppConfig.showTips)Log.i("TENS", "Hello, loadOhaHomeBlock ohactrl end");
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });
        tOnlineCheck.start();
    }

    /**
     * Tells the user the installed app is current; only checkUpdate calls it, with the same guards
     * as the other dialogs.
     */
    void showAlreadyNewestDialog() {
        if (context == null) {
            return;
        }

        if (handler == null) {
            return;
        }

        Home home = (Home)context;
        if (Build.VERSION.SDK_INT >= 17) {
            if( home.isDestroyed() || home.isFinishing()) {
                return;
            }
        } else {
            if(home.isFinishing()) {
                return;
            }
        }
        handler = ((Home)context).mainHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setTitle(context.getString(R.string.UpdateApp))
                        .setMessage(context.getString(R.string.UpdateMsg_AlreadyNewly))
                        .setNegativeButton(context.getString(R.string.OK),      new DialogInterface.OnClickListener() {
                            // OK does nothing beyond closing the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
            }
        });
    }

}
