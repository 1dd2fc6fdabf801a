package com.syvimex.OHA.WebCtrl;

/**
 * Receives the outcome of a URL load, either success or failure with an error code.
 */
public interface CacheListener {
    /**
     * 在加载失败时调用
     * @param url url地址
     * @param errorCode 错误码
     * @param description 错误描述
     */
    void onUrlError(String url, int errorCode, String description);

    /**
     * url加载成功
     * @param url url地址
     */
    void onUrlLoaded(String url);
}
