package com.syvimex.OHA.WebCtrl;

import android.content.Context;

import com.a.a.a.a.a_2;
import com.a.a.a.a.b_2;
import com.a.a.a.a.c_2;
import com.a.a.a.a.d_2;
import com.a.a.a.a.e_2;
import com.a.a.a.a.b.a.f;
import com.a.a.a.a.d.d;
import com.syvimex.OHA.logging.Logger;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AliyunUiOssCtrl {

    private c_2 ossClient = null;
    private Context context = null;
    private final String bucketName = "oha-oss";
    private final String syncPrefix = "sync/";

    public AliyunUiOssCtrl(Context context)
    {
        this.context = context;

        // credentials and endpoint come from the native library
        System.loadLibrary("SecurityNew");

        // The native getters only resolve after the library load above, so this line must stay
        // after it.
        f ossCredentialProvider = new f(getKeyId(), getSecretId());
        a_2 conf = new a_2();
        conf.c(2000);
        conf.b(2000);
        conf.a(5);
        conf.d(2);
        ossClient = new d_2(this.context.getApplicationContext(), getEndPoint(), ossCredentialProvider, conf);
    }

    private native String getKeyId();
    private native String getSecretId();
    private native String getEndPoint();

    public InputStream getInputStream(String uri) throws b_2, e_2 {
        Logger.info("AliyunCtrl.getInputStream() start");

        com.a.a.a.a.d.d get = new com.a.a.a.a.d.d(
                bucketName
                ,syncPrefix + uri.substring(23)
        );
        // The stream goes to the caller, who must close it.
        InputStream is = ossClient.a(get).b();

        Logger.info("AliyunCtrl.getInputStream() end");

        return is;
    }

    /**
     * Returns false on either exception type, so false can also mean the lookup failed, not only
     * that the object is absent.
     */
    private boolean objectExists(String name) {
        Logger.info("AliyunOssCtrl.isObjectExist("+name+")");
        try {
            d headObject = new d(
                    bucketName
                    ,name
            );
            ossClient.a(headObject);
            return true;
        } catch (b_2 e) {
            e.printStackTrace();
            Logger.info("AliyunOssCtrl.isObjectExist ClientException:"+e.getMessage());
        } catch (e_2 e) {
            e.printStackTrace();
            Logger.info("AliyunOssCtrl.isObjectExist ServiceException:"+e.getMessage());
        }
        return false;
    }

    public boolean isUrlObjectExist(String url) throws MalformedURLException {
        // URL path already starts with "/"
        return objectExists("sync" + new URL(url).getPath());
    }
}
