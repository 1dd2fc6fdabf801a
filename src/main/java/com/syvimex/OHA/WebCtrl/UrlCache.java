/*
 * UrlCache maps a web URL to a file under the app's files directory and serves that file as a
 * WebResourceResponse, downloading it through the NetworkManager taken from the Home context when
 * needed. There are two roots: a global one (filesDir plus AppConfig.cacheDir) and a page one
 * chosen by pageId. Every lookup turns a URL into root + subdirectory + "/" + host + path, where
 * the subdirectory is curCacheDir for load and exists2 and newCacheDir for loadByNetwork. Paths
 * containing ";" are rejected, and isInsideDir must confirm that the result stays under its root.
 * Downloads add to byte and time counters, which takeDownloadStats drains and resetCounters
 * clears.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.ApiConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Random;

/*
UrlCache有两种缓存：页面缓存（每个页面一个文件夹）和全局缓存
*/
public class UrlCache {
    private Handler mainHandler = null;

    protected Context context = null;
    protected File filesDir = null;
    protected int pageId = -1;

    private String pageCacheDir = null;
    private String globalCacheDir = null;
    /**
     * Holds the most recent response returned by load; each cache hit or download overwrites it.
     */
    private WebResourceResponse lastResponse;
    /**
     * Bytes read since the last takeDownloadStats or resetCounters; it is changed under
     * byteCountLock while chunks are read.
     */
    private int downloadedBytes = 0;
    /**
     * Running sum of the drained downloadedBytes values, cleared only by resetCounters.
     */
    private long totalDownloadBytes = 0;
    /**
     * Accumulates the per-chunk read-and-write time of downloads, in nanoseconds; it is updated
     * outside byteCountLock.
     */
    private long downloadTimeNanos = 0;
    private Object byteCountLock = new Object();

    /**
     * The default listener does nothing, so load and loadByNetwork can notify it without a null
     * check.
     */
    private UrlCallback listener = new UrlCallback(){
        @Override public void onUrlStart(String url) {}
        @Override public void onUrlEnd(String url) {}
    };

    public void setListener(UrlCallback listener) {
        this.listener = listener;
    }

    /**
     * A page id of -1 selects the shared "OhaPageCache" folder.
     */
    public UrlCache(Context _context) {
        this(_context, -1);
    }

    public UrlCache(Context _context, int _pageId) {
        context = _context;
        filesDir = _context.getFilesDir();
        pageId = _pageId;

        // For example, pageId 3 gives filesDir/OhaPage_3 and pageId -1 gives
        // filesDir/OhaPageCache; setPageId repeats this rule.
        if (pageId<0)
            pageCacheDir = filesDir.getPath() + File.separator + "OhaPageCache";
        else
            pageCacheDir = filesDir.getPath() + File.separator + "OhaPage_" + pageId;
        // com.syvimex.oha_api.API.AppConfig.cacheDir is appended with no separator in between.
        globalCacheDir = filesDir.getPath() + com.syvimex.oha_api.API.AppConfig.cacheDir;

        this.random = new Random();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // The context must be a Home, because the cast is unconditional; any other Context makes
        // construction fail with ClassCastException.
        Home home = (Home) context;
        networkManager = home.getWebCtrlManager();
    }

    /**
     * Deletes depth-first, removing children before their parent, because a directory can only be
     * deleted once it is empty. A null or missing file is a no-op. A failed delete throws only
     * when showTips is set; otherwise it is ignored and the walk continues.
     */
    private static void deleteRecursive(File fileOrDirectory) throws Exception {
        if (fileOrDirectory == null) return;
        if (!fileOrDirectory.exists()) return;

        if (fileOrDirectory.isFile()){
            boolean ok = fileOrDirectory.delete();
            if (!ok && AppConfig.showTips)
                throw new Exception("The file:" + fileOrDirectory.getAbsolutePath() + " can't be deleted");
            return;
        }

        File[] childFiles = fileOrDirectory.listFiles();
        for (int i=0; i<childFiles.length; i++){
            deleteRecursive(childFiles[i]);
        }
        boolean ok = fileOrDirectory.delete();
        if (!ok && AppConfig.showTips)
            throw new Exception("The directory:" + fileOrDirectory.getAbsolutePath() + " can't be deleted");
    }

    /**
     * Canonical paths resolve ".." segments and links, so a host or path that climbs out of
     * baseDir returns false. Appending the separator stops a base of "/x/cache" from matching
     * "/x/cache2/f", and it means the base itself does not count as inside. An IOException also
     * yields false, so callers reject the URL.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps the read or write error so it can be rethrown after both streams are closed.
     */
    private Exception downloadErr = null;
    private Random random;
    /**
     * Set by cancel() and reset at the start of each download; it is only checked after a read or
     * write has failed.
     */
    private boolean cancelled = false;
    private NetworkManager networkManager;

    /**
     * Streams url into targetFile, creating parent directories. On any failure the partial file is
     * deleted and the error rethrown. A read error after cancel() is thrown as a CacheException.
     */
    private void downloadAndStore(String url, File targetFile) throws Exception {
        Logger.info("UrlCache.downloadAndStore("+url+") start: MainThread=" + (Looper.myLooper()==Looper.getMainLooper()));

        // Clearing the flag here means a cancel() issued before this download started does not
        // affect it.
        cancelled = false;

        try {
            Logger.info("UrlCache.downloadAndStore cp0, url="+url);
            InputStream is = networkManager.getInputStream(url);

            Logger.info("UrlCache.downloadAndStore cp1, url="+url);
            FileOutputStream fos = null;

            File parent = targetFile.getParentFile();
            if (!parent.exists()) {
                boolean dirsOK = parent.mkdirs();
                if (!dirsOK) {
                    throw new Exception("Storage access error!!(2)");
                }
            }

            try {
                if (AppConfig.showTips)
                    Log.w("TENS", "FileOutputStream(" + targetFile.getPath() + ")");
                // Opening the stream truncates any file already at this path.
                fos = new FileOutputStream(targetFile);
            }
            catch (FileNotFoundException e1) {
                e1.printStackTrace();
                String errSting = "FileOutputStream Exception(" + e1.getMessage() + ")";
                Logger.error(errSting);

                String errMsg = "Storage access error(0)!!";
                if (AppConfig.showTips)
                    errMsg += "(File:" + e1.getMessage()+")";
                throw new Exception(errMsg);
            }

            byte[] buf = new byte[2*1000];
            boolean ok = true;

            try {
                long t1 = System.nanoTime();
                // The counter is updated right after each read so that takeDownloadStats can see
                // progress while a download is still running.
                int count = is.read(buf);
                if (count > 0) {
                    synchronized (byteCountLock) {
                        downloadedBytes += count;
                    }
                }

                while (count>0) {
                    fos.write(buf, 0, count);
                    // t1 is reset after each write, so each interval covers one write plus the
                    // following read.
                    downloadTimeNanos += System.nanoTime() - t1;
                    t1 = System.nanoTime();
                    count = is.read(buf);
                    if (count > 0) {
                        synchronized (byteCountLock) {
                            downloadedBytes += count;
                        }
                    }
                }

                Logger.info("UrlCache.downloadAndStore cp2, download OK");
            }
            catch (Exception e) {
                // The error is held rather than thrown so that fos and is are still closed below.
                ok = false;
                downloadErr = e;
                e.printStackTrace();
            }

            // A close failure throws a generic storage exception, which replaces any read error
            // held in downloadErr.
            try {
                if (fos != null) {
                    fos.close();
                    if (AppConfig.showTips)
                        Log.i("TENS", "UrlCache:fos for " + targetFile.getPath() + " is closed");
                }
                if (is != null) is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                throw new Exception("Storage access error(1)!!");
            }

            if (!ok) {
                // A failure after cancel() is reported as CacheException, which loadByNetwork
                // turns into a null result.
                if (cancelled) throw new CacheException();
                throw downloadErr;
            }
        }
        catch (Exception e) {
            // This outer handler also covers the stream, mkdirs and open failures. It deletes any
            // partial file so that later existence checks never find truncated content, then
            // rethrows the same exception.
            e.printStackTrace();
            Logger.warn("UrlCache.downloadAndStore(" + url + ") exception: " + e.getMessage());
            if (targetFile.exists()) {
                targetFile.delete();
            }
            throw e;
        }

        Logger.info("UrlCache.downloadAndStore("+url+") end");
    }

    public class CacheException extends Exception {
    }

    /*
        * 从缓存中加载url，页面缓存中没有时下载到页面缓存
        * */
    public WebResourceResponse load(String url, boolean network) throws Exception{
        // Looks in the global curCacheDir tree first and then in the page tree, and serves
        // whichever file exists. When neither exists it downloads into the page tree, unless
        // network is true, in which case it throws instead. It returns null for ";" paths, paths
        // that escape their root, or an entry that is a directory.
        Logger.info("UrlCache.load(" + url + ") start");

        String mimeType = "";
        try {
            // guessContentTypeFromName returns null for unknown extensions, and that null is
            // passed to the response unchanged.
            mimeType = URLConnection.guessContentTypeFromName(url);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Decoding before parsing turns percent-encoded "/" or ".." into real path segments; the
        // isInsideDir checks below catch any that climb out of the root.
        String decodedUrl = URLDecoder.decode(url, "UTF-8");
        Uri uri = Uri.parse(decodedUrl);
        String path = uri.getEncodedPath();
        if (path.contains(";")) return null;

        // Any dot in the path counts, so "/app" becomes "/app/_oha_default.html", while
        // "/app/x.js" and "/v1.2/page" are left unchanged.
        if (!path.contains(".")) path += "/_oha_default.html";

        String host = uri.getHost();
        // For example, host "h" and path "/a.js" give filesDir + cacheDir + curCacheDir +
        // "/h/a.js".
        File _globalCachedFile = new File(filesDir.getPath() + com.syvimex.oha_api.API.AppConfig.cacheDir
                + com.syvimex.oha_api.API.AppConfig.curCacheDir + File.separator
                + host + path);
        Logger.info("UrlCache.load, globalCachedFile=" + _globalCachedFile.getPath()+", _dir="+host+", _path="+path);

        if (!isInsideDir(new File(filesDir.getPath() + com.syvimex.oha_api.API.AppConfig.cacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir), _globalCachedFile)) {
            return null;
        }

        if (_globalCachedFile.exists()) {
            if (_globalCachedFile.isDirectory()) {
                return null;
            }

            // The response owns this open stream; the encoding is passed as an empty string.
            lastResponse = new WebResourceResponse(mimeType, "", new FileInputStream(_globalCachedFile));
            Logger.info("UrlCache.load(" + url + ") end==> return _globalCachedFile");
            return lastResponse;
        }

        Logger.info("UrlCache.load("+_globalCachedFile+")"+" null");

        File _pageCacheFile = new File(pageCacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir + File.separator + host + path);
        if (!isInsideDir(new File(pageCacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir), _pageCacheFile)) {
            return null;
        }
        if (_pageCacheFile.exists()) {
            Logger.info("UrlCache.load(" + url + ")  " + pageCacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir + File.separator + host + path);

            if (_pageCacheFile.isDirectory()) {
                Logger.warn("UrlCache.load(" + url + ") exception==> _pageCacheFile is a directory");
                return null;
            }
        }
        else {
            Logger.info("UrlCache.load, _pageCacheFile does not exist, create and write dateInfo");

            // With network true a missing file is an error, so only files that are already cached
            // are served.
            if (network) {
                throw new Exception("UrlCache Exception!!" + url + " is not in cache");
            }

            try {
                // This download goes into the page curCacheDir tree, unlike loadByNetwork, which
                // writes under newCacheDir.
                downloadAndStore(url, _pageCacheFile);
            } catch (Exception e) {
                Logger.warn("UrlCache.load(" + url + ") exception==> " + e.getMessage());
                // The listener receives the decoded URL, not the raw one.
                listener.onUrlEnd(decodedUrl);
                e.printStackTrace();
                throw e;
            }
        }

        // This line is reached both for a page file that already existed and for one that was just
        // downloaded.
        lastResponse = new WebResourceResponse(mimeType, "", new FileInputStream(_pageCacheFile));
        Logger.info("UrlCache.load(" + url + ") end==> return _cachedFile");
        return lastResponse;
    }

    /**
     * Only sets a flag; it takes effect when a read or write then fails, turning that failure into
     * CacheException.
     */
    public void cancel() {
        if (AppConfig.showTips)
            Log.w("TENS","UrlCache.cancel cp0");
        cancelled = true;
    }

    public void setPageId(int _pageId) {
        this.pageId = _pageId;

        if (pageId<0)
            pageCacheDir = filesDir.getPath() + File.separator + "OhaPageCache";
        else
            pageCacheDir = filesDir.getPath() + File.separator + "OhaPage_" + pageId;
    }

    /**
     * Derives the same global-then-page paths as load but only tests for existence. An entry that
     * is a directory counts as present here, while load returns null for it. A decoding failure
     * returns false.
     */
    public boolean exists2(String urlString) {
        try {
            urlString = URLDecoder.decode(urlString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        Uri uri = Uri.parse(urlString);
        String path = uri.getEncodedPath();
        if (path.contains(";")) {
            return false;
        }

        if (!path.contains(".")) {
            path += "/_oha_default.html";
        }
        String host = uri.getHost();
        File _globalCacheFile = new File(globalCacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir + File.separator
                + host + path);
        Logger.info("UrlCache.exists(), _globalCacheFile=" + _globalCacheFile.getPath());

        if (!isInsideDir(new File(globalCacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir), _globalCacheFile)) {
            return false;
        }

        if (_globalCacheFile.exists()) {
            Logger.info("UrlCache.exists(), _globalCacheFile exists");
            return true;
        }

        File _pageCacheFile = new File(pageCacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir + File.separator
                + host + path);
        if (!isInsideDir(new File(pageCacheDir + com.syvimex.oha_api.API.AppConfig.curCacheDir), _pageCacheFile)) {
            return false;
        }
        return _pageCacheFile.exists();
    }

    /**
     * 加载缓存的或从远程加载
     */
    public WebResourceResponse loadCachedOrFetch(String url) throws Exception {
        // Cache first; a missing file is downloaded into the page cache.
        return load(url, false);
    }

    public WebResourceResponse loadFromNetwork(String url) throws Exception {
        return loadByNetwork(url, false);
    }

    /*
        * 只从远程加载，并存到缓存中
        * */
    public WebResourceResponse loadByNetwork(String url, boolean isGlobal) throws Exception {
        // Always downloads, overwriting the file under newCacheDir in the global or page root. It
        // returns null for ";" paths, escaping paths, cancellation, or a FileNotFoundException.
        try {
            Logger.info("UrlCache.loadByNetwork("+url+") start, _isGlobal="+isGlobal);

            String _cacheDir;
            if (isGlobal) _cacheDir = globalCacheDir;
            else _cacheDir = pageCacheDir;

            String decodedUrl = URLDecoder.decode(url, "utf-8");
            // Here the MIME type is guessed from the decoded URL, whereas load guesses it from the
            // raw one.
            String mimeType = URLConnection.guessContentTypeFromName(decodedUrl);
            Uri uri = Uri.parse(decodedUrl);

            String path = uri.getEncodedPath();
            String host = uri.getHost();

            if( path.contains(";")) {
                return null;
            }

            if (!path.contains(".")) {
                path += "/_oha_default.html";
            }

            // Only newDir is created here; the file's own parent directories are created by
            // downloadAndStore.
            File newDir = new File(_cacheDir + com.syvimex.oha_api.API.AppConfig.newDir);
            if(!newDir.exists()) {
                newDir.mkdirs();
            }
            File _cachedFile = new File(_cacheDir + com.syvimex.oha_api.API.AppConfig.newCacheDir + File.separator + host + path);

            // For example, in test mode the global path "/OHA/OHA_API/Test/x.js" is stored as
            // "/OHA/OHA_API/x.js".
            if(isGlobal && com.syvimex.oha_api.API.AppConfig.testMode) {
                //测试模式下，Test目录下的文件存到OHA_API目录下
                String tempPath = path.replace("OHA/OHA_API/Test", "OHA/OHA_API");
                _cachedFile = new File(_cacheDir + com.syvimex.oha_api.API.AppConfig.newCacheDir + File.separator + host + tempPath);
            }

            if (!isInsideDir(new File(_cacheDir + com.syvimex.oha_api.API.AppConfig.newCacheDir), _cachedFile)) {
                return null;
            }

            // CacheException yields null. A timeout calls onUrlEnd and then onUrlStart before
            // rethrowing, and any other error calls onUrlEnd and rethrows. SocketTimeoutException
            // must be caught before Exception for this to compile.
            try {
                downloadAndStore(url, _cachedFile);
            } catch (CacheException ce) {
                ce.printStackTrace();
                return null;
            } catch (SocketTimeoutException e) {
                listener.onUrlEnd(decodedUrl);
                listener.onUrlStart(decodedUrl);
                e.printStackTrace();
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                listener.onUrlEnd(decodedUrl);
                throw e;
            }

            FileInputStream fis = new FileInputStream(_cachedFile);
            Logger.info("UrlCache.loadByNetwork("+url+") end");
            return new WebResourceResponse(mimeType, "", fis);

        }
        catch (FileNotFoundException e) {
            // A FileNotFoundException rethrown by the inner handler, or raised when opening the
            // stored file, ends here and yields null instead of propagating.
            e.printStackTrace();

            Logger.warn("UrlCache.loadByNetwork Exception(" + e.getMessage() + ")");
        }

        return null;
    }

    public void clearPageCache() throws Exception {
        // Deletes only the newCacheDir subtree of the page root.
        File cacheRoot = new File(pageCacheDir+ com.syvimex.oha_api.API.AppConfig.newCacheDir);
        deleteRecursive(cacheRoot);
    }

    /**
     * Removes the com.syvimex.oha_api.API.AppConfig.newDir subtree of the global root.
     */
    public void clearGlobalCache() throws Exception {
        // This uses newDir, whereas clearPageCache uses newCacheDir.
        File cacheRoot = new File(globalCacheDir+ com.syvimex.oha_api.API.AppConfig.newDir);
        deleteRecursive(cacheRoot);
    }

    /**
     * The byte counters are cleared under the lock; the time counter is cleared outside it.
     */
    public void resetCounters() {
        synchronized (byteCountLock) {
            downloadedBytes = 0;
            totalDownloadBytes = 0;
        }
        downloadTimeNanos = 0;
    }

    /**
     * Returns {bytes, nanos} accumulated since the previous call and moves the bytes into
     * totalDownloadBytes. For example, after 5000 bytes it returns {5000, t}, adds 5000 to the
     * total, and a following call with no reads returns {0, 0}.
     */
    public long [] takeDownloadStats() {
        long count = downloadedBytes;
        long downTime = downloadTimeNanos;

        synchronized (byteCountLock) {
            totalDownloadBytes += downloadedBytes;
            downloadedBytes = 0;
        }
        downloadTimeNanos =0;

        if (AppConfig.showTips) Log.i(AppConfig.defaultName, "Debug:downloadByteNo=" + totalDownloadBytes);
        return new long[]{count, downTime};
    }
}
