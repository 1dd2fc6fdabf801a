/*
 * Picks one of three hosts by racing plain TCP connects on worker threads, then fetches resources
 * from it: URLs are rewritten for the chosen host index, host 1 is read through the OSS client,
 * and the others are read over HTTP. The chosen index lives in hostId, which the connect threads
 * and the caller share; later calls first re-probe that host and race again only when the probe
 * fails. Host selection must run off the main looper, and each public read selects at least twice,
 * once inside getUrlByServer and once directly. readJson falls back from the rewritten URL to the
 * original URL and then to a cached file under the app's files directory, while test mode replaces
 * the raced result with a cycling serverMode.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

    /**
     * These arrays are parallel with ports and connectTimes. Index i describes the same host in
     * each, and hostId and serverMode index into them, so length and order must stay in step.
     * hostNames and ports are settings: runs and tests point them at a server on this machine.
     */
    public static String[] hostNames = new String[] {"www.vendor.example", "oss-cn-beijing.aliyuncs.com", "203.0.113.10"};
    private static String[] hostPaths = new String[] {"www.vendor.example/sync", "203.0.113.20/", "203.0.113.10/OHAUI/sync"};
    public static int[] ports = {80, 80, 80};
    /**
     * Used as the socket connect timeout in connectSocket, as the URLConnection connect and read
     * timeouts, and as the Apache client connection and socket timeouts, all in milliseconds.
     */
    private int timeoutMillis = 8000;
    private ConnectivityManager connectivityManager;
    private Context context;

    /**
     * Replaced by a fresh zero-permit semaphore at the start of each race; each attempt's thread
     * adds one permit when it ends.
     */
    private Semaphore connectDone;
    private AliyunUiOssCtrl ossCtrl;
    /**
     * Bound to the main looper so the test-mode toast is shown on the UI thread, since
     * selectHostId refuses to run there.
     */
    private Handler mainHandler;
    /**
     * Index into hostNames, or -1 when no host is chosen. It is set by the first connect thread to
     * succeed or by the test-mode override, and reset to -1 when a re-probe fails or no network is
     * active.
     */
    private int hostId = -1;
    /**
     * Connect duration in milliseconds for each host index from its last successful attempt, -1
     * until one succeeds. Each successful thread writes its own slot even if another host already
     * won.
     */
    private long[] connectTimes = new long[] {-1, -1, -1};
    /**
     * An empty array used only as the monitor held while a connect thread writes hostId.
     */
    private String[] lock = new String[0];
    public int defaultHostId = 0;

    /**
     * Static, so it applies to every instance. When true, selectHostId ends by forcing hostId to
     * serverMode.
     */
    public static boolean isTestServer;

    /**
     * Stays -1 until test mode first resolves a host, then holds the host index that replaces the
     * raced hostId.
     */
    private int serverMode = -1;
    /**
     * When true in test mode, it skips the re-probe shortcut so that a race runs, advances
     * serverMode by one step and is then cleared.
     */
    private boolean changeServerRequested = false;
    /**
     * The starting serverMode in test mode, so with no change requested hostId becomes 1 and reads
     * go through the OSS client.
     */
    private int defaultServerId = 1;    // 1=Aliyun, 2=Amazon

    public NetworkManager(Context context) {
        // Uses the same 8000 ms as the field's default.
        this(context, 8000);
    }

    public NetworkManager(Context context, int timeoutMillis) {
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        this.ossCtrl = new AliyunUiOssCtrl(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        hostId = -1;
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * One connect attempt to the host at a fixed index. hostName and port are copied from the
     * static arrays when the runnable is built, so later edits to those arrays do not reach a race
     * that has started.
     */
    private class ConnectRunnable implements Runnable {
        private String hostName;
        private int hostIndex = -1;
        private int port;

        public ConnectRunnable(int hostIndex) {
            this.hostIndex = hostIndex;
            this.hostName = hostNames[hostIndex];
            this.port = ports[hostIndex];
        }

        @Override
        public void run() {
            try {
                long timeStart = System.currentTimeMillis();
                connectSocket(hostName, port);
                long timeSocketConnected = System.currentTimeMillis();
                // Check, then set: once a host has won, slower successes leave hostId alone and
                // only record their time.
                if (hostId < 0) {
                    synchronized (lock) {
                        hostId = hostIndex;
                    }
                }

                Logger.info("NetworkManager.connectRunnable hostName=" + hostName + ", socketConnect running time=" + (timeSocketConnected - timeStart) + "ms");
                connectTimes[hostIndex] = timeSocketConnected - timeStart;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Released on failure as well as success. The waiter therefore counts every attempt
            // that ends, whatever its result.
            connectDone.release();
        }
    }

    /**
     * Only tests reachability: the name is resolved, a socket is connected and closed at once, and
     * nothing is sent. timeoutMillis bounds the connect but not the name lookup. Failures are
     * printed and rethrown, so callers see the original exception type.
     */
    private void connectSocket(String hostName, int port) throws IOException {

        String hostAddress;

        try {
            InetAddress address = InetAddress.getByName(hostName);
            hostAddress = address.getHostAddress();
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(hostAddress, port), timeoutMillis);
            socket.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Static, and it counts a network that is still connecting as available, unlike checkNetwork,
     * which needs a connected one. Returns false when there is no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean ret = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        return ret;
    }

    /**
     * Returns an index usable with hostNames and ports. It throws when called on the main looper,
     * when no network is active, or, outside test mode, when every attempt fails. A cached hostId
     * costs one blocking probe per call; otherwise one thread per host races and the first to
     * connect wins.
     */
    private int selectHostId() throws Exception {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("Error!!");
        }

        // 已經連接好的，就不需重新連接
        if ((hostId >= 0) && !(isTestServer && changeServerRequested)) {
            try {
                connectSocket(hostNames[hostId], ports[hostId]);
                Logger.info("getHostId (cp1), hostname=" + hostNames[hostId]);
                return hostId;
            }
            catch (Exception e) {
                // A failed probe clears hostId, so the race below can choose a host again unless
                // test mode overrides it.
                hostId = -1;
                e.printStackTrace();
            }
        }

        // Network fail
        if (!isNetworkAvailable(context)) {
            hostId = -1;
            throw new Exception("Network is fail");
        }

        // 同時連接特定多台主機，
        List<Thread> threads = new ArrayList<>();
        // Must be created before the threads start, because each thread releases whichever
        // semaphore the field holds when its attempt ends.
        connectDone = new Semaphore(0);
        int i;
        for (i=0; i<hostNames.length; i++) {
            threads.add(new Thread(new ConnectRunnable(i)));
        }

        for (i=0; i<hostNames.length; i++) {
            threads.get(i).start();
        }

        // Wait until an attempt has succeeded or every attempt has finished
        int finished = 0;
        // Each acquire consumes one finished attempt. With three hosts, if host 0 fails and host 2
        // connects next, the loop runs twice and exits with hostId 2 while host 1 may still be
        // connecting. If all three fail, it runs three times and hostId stays -1.
        do {
            connectDone.acquire(1);
            finished++;
        } while (hostId < 0 && finished < hostNames.length);
        // 送慢的threads沒有必要再繼續下去了
        Logger.info("getHostId cp2, isTestServer=" + isTestServer);
        if (isTestServer) {
            if (serverMode == -1) {
                serverMode = defaultServerId;
            }

            Logger.info("getHostId cp2a, doChangeServer=" + changeServerRequested);
            if (changeServerRequested) {
                String serverName = "";
                // Cycles 0 to 2, 2 to 1, and anything else, including 1, to 0. From the default 1,
                // successive requests give 0 (Vendor), then 2 (Amazon), then 1 (Aliyun) again.
                if (serverMode == 0) {
                    serverMode = 2;
                    serverName = "Amazon";
                }
                else if (serverMode == 2) {
                    serverMode = 1;
                    serverName = "Aliyun";
                }
                else {
                    serverMode = 0;
                    serverName = "Vendor";
                }

                changeServerRequested = false;
                // Posted through the main handler because this method only runs on worker threads;
                // the anonymous task reads the label back as name.
                mainHandler.post(new BaseTask(serverName) {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Server is set as:" + name, Toast.LENGTH_SHORT).show();
                    }
                });
                Logger.info("getHostId cp2b, Server is set as=" + serverName);
            }

            // Applied even when every connect failed, so in test mode the method returns
            // serverMode instead of throwing.
            hostId = serverMode;
        }

        // Asks the remaining attempt threads to stop. Any that still connect later find hostId
        // already set and leave it.
        for (i=0; i<hostNames.length; i++) {
            threads.get(i).interrupt();
        }

        // Reached outside test mode when every attempt failed.
        if (hostId < 0) {
            throw new Exception("Network is fail");
        }

        Logger.info("getHostId is OK(cp3), hostname=" + hostNames[hostId]);
        return hostId;
    }

    /**
     * Stricter than isNetworkAvailable: a network that is only connecting counts as unavailable
     * here, and readJson then goes straight to the cache.
     */
    private boolean checkNetwork() {
        boolean check = false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info != null && info.isConnected()) {
            check = true;
        }
        Logger.info("checkNetwork start, return=" + check);
        return check;
    }


    /**
     * Sends a HEAD request and treats only 200 as existing. setFollowRedirects is static, so
     * turning it off here applies to every later HttpURLConnection in the process. A redirect such
     * as 302 is therefore returned as it is and counts as missing.
     */
    private boolean isExistByHttp(String url) throws IOException {
        Logger.info("NetworkManager.isExistByHttp(" + url + ") start");
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection con =  (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("Connection", "close");
        con.setRequestMethod("HEAD");
        int code = con.getResponseCode();
        Logger.info("NetworkManager.isExistByHttp: response code=" + code);
        return (code == HttpURLConnection.HTTP_OK);
    }

    private String getUrlByServer(String _url) {
        String newUrl = _url;
        int _nHostId = -1;
        try {
            _nHostId = selectHostId();
            switch(_nHostId) {
                case 0:
                    newUrl = _url.replaceFirst("www\\.vendor\\.example(:\\d+)?", "$0/sync");
                    break;
                case 2:
                    newUrl = _url.replace("www.vendor.example", "www.mirror.example/OHAUI/sync");
                    break;
                default:
                    newUrl = _url;
                    break;
            }

            // Cast inside the try, so a context that is not a Home is only logged here, whereas
            // exists and readJson cast outside any catch and need a Home.
            Home home = (Home) context;
            home.homeManager.sendCommand("A_EVEN", "NewWorkManager.getUrlByServer _nHostId=" + _nHostId+ ";"
                    + ", input:" + _url + ", output:" + newUrl, true);

            Logger.info("NetworkManager.getUrlByServer, input:" + _url + ", output:" + newUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return newUrl;
    }

    /**
     * Returns an unread stream from the opened connection; the caller owns it and must close it.
     */
    private InputStream getInputStreamByHttp(String url) throws Exception {

        Logger.info("NetworkManager.getInputStreamByHttp start, _url=" + url);
        URLConnection urlConnection = null;
        try {
            URL urlObj = new URL(url);
            // Rebuilding the URL through the multi-argument URI constructor quotes characters a
            // URL may not hold, so a path such as /a b.html is requested as /a%20b.html.
            URI urlInfo = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), urlObj.getHost(), urlObj.getPort(), urlObj.getPath(), urlObj.getQuery(), urlObj.getRef());
            URL newUrlObj = urlInfo.toURL();
            urlConnection = newUrlObj.openConnection();

            urlConnection.setRequestProperty("Accept-Language", "*");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.error("NetworkManager.getInputStreamByHttp() Exception(" + e.getMessage());
            throw new Exception("The UI page contains invalid URL:" + url);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("NetworkManager.getInputStreamByHttp() Exception(" + e.getMessage());
            throw e;
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            Logger.error("NetworkManager.getInputStreamByHttp() Exception (" + ex.getMessage());

            throw ex;
        }

        // Set before getInputStream, which is what opens the connection, so both limits apply to
        // it.
        urlConnection.setConnectTimeout(timeoutMillis);
        urlConnection.setReadTimeout(timeoutMillis);

        InputStream inputStream = null;
        try {
            Logger.info("NetworkManager.getInputStreamByHttp before urlConnection.getInputStream()");
            inputStream = urlConnection.getInputStream();
            Logger.info("NetworkManager.getInputStreamByHttp after urlConnection.getInputStream()");
        } catch (IOException e) {
            Logger.error("NetworkManager.getInputStreamByHttp exception, message=" + e.getMessage());
            e.printStackTrace();
            throw e;
        }

        return inputStream;
    }

    /**
     * Returns null only for a 404. Any other status, for example 500, still has its body read and
     * returned as the JSON text, decoded as UTF-8.
     */
    private String readJsonByHttp(String _url) throws IOException {

        String JsonStr = null;

        Logger.info("NetworkManager.readJsonByHttp, _url=" + _url);
        HttpGet request = new HttpGet(_url);
        HttpParams params = new BasicHttpParams();

        params.setParameter("charset", "UTF-8");
        HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
        HttpConnectionParams.setSoTimeout(params, timeoutMillis);
        HttpClient client = new DefaultHttpClient(params);

        HttpResponse response;
        try {
            response = client.execute(request);
            Logger.info("NetworkManager.readJsonByHttp, url=" + _url + ", response=" + response.getStatusLine().getStatusCode());
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        if(response.getStatusLine().getStatusCode() == (HttpURLConnection.HTTP_NOT_FOUND)) return null;
        HttpEntity entity = response.getEntity();
        try {
            JsonStr = EntityUtils.toString(entity, "UTF-8");
            Logger.info("OhaCtgrl.getJsonObj JsonString=" + JsonStr);
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return JsonStr;
    }

    /**
     * The URL is passed to the OSS client as given, and the whole object is buffered in memory
     * before it is decoded.
     */
    private String readJsonByAliyun(String _url) throws ClientException, ServiceException, IOException {
        InputStream io = ossCtrl.getInputStream(_url);
        byte[] rawByte = new byte[1024];
        int readCount = 0;
        // decoded once at the end, so a character split between two reads stays whole
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while ((readCount = io.read(rawByte)) > 0) {
            text.write(rawByte, 0, readCount);
        }
        io.close();
        return text.toString("UTF-8");
    }


    private File getCacheFile(String _url) throws UnsupportedEncodingException {
        Uri uri = Uri.parse(URLDecoder.decode(_url, "UTF-8"));
        String _path = uri.getEncodedPath();
        if (_path.contains(";")) {
            // Cache only action, encoded, not supported
            return null;
        }
        String _dir = uri.getHost();
        final File cacheFile = new File(context.getFilesDir(), AppConfig.cacheDir + AppConfig.curCacheDir + File.separator + _dir + _path);
        Logger.info("NetworkManager.getCacheFile, globalCachedFile=" + cacheFile.getPath() + ", _dir=" + _dir + ", _path=" + _path);

        return cacheFile;
    }

    /**
     * Must run off the main looper. Checks the rewritten URL on the selected host, through the OSS
     * client for host 1 and by a HEAD request otherwise. When that reports missing, it checks the
     * original URL by HEAD, so true means either copy answered. Selection errors propagate.
     */
    public boolean exists(String _url) throws Exception {
        String newUrl = _url;
        boolean isExist = false;
        
        Logger.info("NetworkManager.exists(" + _url + ") start");

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("NetworkManager.exists can't be run at UI thread");
        }

        newUrl = getUrlByServer(_url);
        // Selects again instead of reusing the choice made during the rewrite; with a cached host,
        // this costs one more socket probe.
        int _nHostId = selectHostId();

        switch (_nHostId) {
            case 1:
                isExist = ossCtrl.isUrlObjectExist(newUrl);
                break;
            case 0:
            default:
                isExist = isExistByHttp(newUrl);
                break;
        }

        Home home = (Home) context;
        home.homeManager.sendCommand("A_EVEN", "NewWorkManager.isExist _nHostId=" + _nHostId+ ";_isExist=" + isExist, true);

        if (isExist) {
            return true;
        }

        return isExistByHttp(_url);

    }

    public InputStream getInputStream(String url) throws Exception {

        InputStream inputStream = null;

        if ( (url.indexOf("http://www.vendor.example/OHA/OHA_API" ) == 0 ) && (url.indexOf("Test") == -1) ) {

            String newUrl = getUrlByServer(url);
            Logger.info("NetworkManager.getInputStream start, url=" + url + ", new url=" + newUrl);

            try {
                int _nHostId = selectHostId();
                switch (_nHostId) {
                    case 1:
                        Logger.info("NetworkManager.getInputStream case aliyunServer");
                        inputStream = ossCtrl.getInputStream(newUrl);
                        break;
                    case 0:
                    default:
                        Logger.info("NetworkManager.getInputStream case default");
                        inputStream = getInputStreamByHttp(newUrl);
                        break;
                }

                Logger.info("NetworkManager.getInputStream end, url=" + url + ", new url=" + newUrl);
            }
            catch (Exception e){
                e.printStackTrace();
                throw e;
            }
        }
        else {
            try {
                Logger.info("NetworkManager.getInputStream start, url=" + url);
                inputStream = getInputStreamByHttp(url);
                Logger.info("NetworkManager.getInputStream end, url=" + url);
            }
            catch (Exception e){
                e.printStackTrace();
                throw e;
            }
        }

        return inputStream;
    }


    /**
     * Returns the parsed JSON, or the cached copy, possibly null, when the network is not
     * connected or every network read fails. The order is the rewritten URL on the selected host,
     * then the original URL over HTTP, then the cache file. A 404 gives null text, which also
     * moves on to the original URL. Malformed JSON is reported and thrown, not replaced by the
     * cache.
     */
    public JSONObject readJson(String _url) throws IOException, JSONException {

        String JsonStr = null;

        if (!checkNetwork()) {
            Home home = (Home) context;
            home.homeManager.sendCommand("A_EVEN", "NewWorkManager.readJson checkNetwork fail readJsonByCache _url=" + _url, false);
            return readJsonByCache(_url);
        }

        int _nHostId = -1;
        String newUrl = getUrlByServer(_url);

        Home home = (Home) context;
        home.homeManager.sendCommand("A_EVEN", "NewWorkManager.readJson _newUrl=" + newUrl + ", _url :"+_url, true);

        // 有新的URL，先從網路上找看有沒有---------------------------------------------------------------------------------
        try {
            _nHostId = selectHostId();
            switch (_nHostId) {
                case 1:
                    JsonStr = readJsonByAliyun(newUrl);
                    break;
                case 0:
                default:
                    JsonStr = readJsonByHttp(newUrl);
                    break;
            }
            home.homeManager.sendCommand("A_EVEN", "NewWorkManager.readJson _nHostId="+ _nHostId, true);

        }
        catch (Exception e) {
            e.printStackTrace();
            String errMsg = "NewWorkManager.readJson Exception="+e.toString();
            home.homeManager.sendCommand("A_EX", errMsg, true);

            // Any failure on the selected host, including host selection itself, falls back to the
            // original URL over plain HTTP.
            try {
                JsonStr = readJsonByHttp(_url);

            } catch (Exception e1) {
                errMsg = "NewWorkManager.readJson Exception2=" + e1.toString();
                home.homeManager.sendCommand("A_EX", errMsg, true);

                // null when there is no cache file either, as in the no-network case above
                return readJsonByCache(_url);
            }

        }

        // Reached when an HTTP read answered 404. If the original URL was already read in the
        // catch above and gave 404, it is requested a second time here.
        if (JsonStr == null) {
            try {
                String errMsg = "NewWorkManager.readJson _jsonStr=null";
                home.homeManager.sendCommand("A_EX", errMsg, true);

                JsonStr = readJsonByHttp(_url);

            } catch (Exception e1) {
                String errMsg = "NewWorkManager.readJson _jsonStr=null Exception="+e1.toString();
                home.homeManager.sendCommand("A_EX", errMsg, true);

                // null when there is no cache file either, as in the no-network case above
                return readJsonByCache(_url);
            }
        }

        // Still null after the retry means the original URL answered 404, so the cache is the last
        // source.
        if (JsonStr == null) {
            return readJsonByCache(_url);
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(JsonStr);
        }catch (JSONException e){
            e.printStackTrace();
            String errMsg = "NewWorkManager.readJson JSONException Exception="+e.toString();
            home.homeManager.sendCommand("A_EX", errMsg, true);
            throw e;
        }
        return jsonObject;
    }

    /**
     * Returns null when the URL's path contains a semicolon or the cache file does not exist.
     * Other read errors and invalid JSON propagate to the caller.
     */
    public JSONObject readJsonByCache(String _url) throws IOException, JSONException {
        // Fall back to the locally cached copy
        File cacheFile = getCacheFile(_url);
        if (cacheFile == null) {
            return null;
        }
        FileInputStream fileInputStream = null;

        byte[] rawByte = new byte[1024];
        int readCount = 0;
        String text = "";

        try {
            fileInputStream = new FileInputStream(cacheFile);
            // Full 1024-byte chunks are appended whole and a final short read is appended by its
            // length. A 2500-byte file is read as 1024 + 1024 + 452 bytes, then decoded once.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((readCount = fileInputStream.read(rawByte)) == 1024) {
                bytes.write(rawByte, 0, readCount);
            }
            if (readCount > 0) {
                bytes.write(rawByte, 0, readCount);
            }
            // Decoded with the platform default charset, whereas the network readers name UTF-8.
            text = bytes.toString();

            JSONObject jsonObject = new JSONObject(text);
            fileInputStream.close();
            return jsonObject;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

    }

}
