/*
 * Reads objects from one fixed OSS bucket, keyed by "sync/" plus the path of a given URL. The
 * constructor builds one shared client from credentials and an endpoint returned by native
 * methods, so it must finish before any lookup. getInputStream returns an object's content, and
 * isUrlObjectExist tests whether the same key can be read.
 */
package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.syvimex.OHA.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AliyunUiOssCtrl {

    private OSS ossClient = null;
    private Context context = null;
    private final String bucketName = "oha-oss";
    private final String syncPrefix = "sync/";

    public AliyunUiOssCtrl(Context context)
    {
        this.context = context;

        // credentials and endpoint come from the native library
        System.loadLibrary("SecurityNew");

        // The native getters only work after loadLibrary above has run, so this call must come
        // after it.
        OSSPlainTextAKSKCredentialProvider ossCredentialProvider = new OSSPlainTextAKSKCredentialProvider(getKeyId(), getSecretId());
        ClientConfiguration conf = new ClientConfiguration();
        // Connection and socket timeouts are in milliseconds, so each wait is capped at two
        // seconds, with up to two retries per failed request.
        conf.setConnectionTimeout(2000);
        conf.setSocketTimeout(2000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        ossClient = new OSSClient(this.context.getApplicationContext(), getEndPoint(), ossCredentialProvider, conf);
    }

    private native String getKeyId();
    private native String getSecretId();
    private native String getEndPoint();

    public InputStream getInputStream(String uri) throws ClientException, ServiceException, MalformedURLException {
        Logger.info("AliyunCtrl.getInputStream() start");

        // The same key as isUrlObjectExist: "sync" and the URL's path.
        GetObjectRequest get = new GetObjectRequest(
                bucketName
                ,syncPrefix + new URL(uri).getPath().substring(1)
        );
        // Client and service errors propagate to the caller here, and the caller owns the returned
        // stream and must close it.
        InputStream is = ossClient.getObject(get).getObjectContent();

        Logger.info("AliyunCtrl.getInputStream() end");

        return is;
    }

    /**
     * Returns false on any exception, so false can also mean the lookup failed, not only
     * that the object is absent.
     */
    private boolean objectExists(String name) {
        Logger.info("AliyunOssCtrl.isObjectExist("+name+")");
        try {
            GetObjectRequest headObject = new GetObjectRequest(
                    bucketName
                    ,name
            );
            // Existence is tested by fetching the object and closing its stream at once; close can
            // throw IOException.
            ossClient.getObject(headObject).getObjectContent().close();
            return true;
        } catch (ClientException e) {
            e.printStackTrace();
            Logger.info("AliyunOssCtrl.isObjectExist ClientException:"+e.getMessage());
        } catch (ServiceException e) {
            e.printStackTrace();
            Logger.info("AliyunOssCtrl.isObjectExist ServiceException:"+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isUrlObjectExist(String url) throws MalformedURLException {
        // URL path already starts with "/"
        return objectExists("sync" + new URL(url).getPath());
    }
}
