package com.syvimex.oha_api.API;

/**
 * Callback that receives an indexed array of string values.
 */
public interface ListListener {
    void onList(int index, String[] values);
}
