package com.syvimex.oha_api.API;

/**
 * Callback that receives a keyed string value together with an integer progress.
 */
public interface ValueListener {
    public void onValue(String key, int progress, String value);
}
