package com.syvimex.oha_api.API;

/**
 * Status callbacks keyed by an event id, with zero, one or two message strings.
 */
public interface ResultListener {

    void onStatus(int eventKey, String msg1);
    void onStatus(int eventKey, String msg1, String msg2);
    void onStatus(int eventKey);

}
