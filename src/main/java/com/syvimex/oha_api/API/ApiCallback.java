/*
 * Declares six overloaded onResult callbacks that deliver results, keyed by category and name
 * strings or by an integer event key with optional payloads.
 */
package com.syvimex.oha_api.API;

public interface ApiCallback {

    void onResult(String category, String name, String newValue) throws Exception;
    void onResult(String condition, String elec, String pre1, String pre2, String pre3, String post) throws Exception;
    void onResult(int eventKey);
    void onResult(int eventKey, String result, String arg1, String arg2);
    void onResult(int eventKey, String result);
    void onResult(int eventKey, boolean result);

}
