/*
 * Callback for connection lifecycle: connect, an integer status result, and close.
 */
package com.syvimex.oha_api.API;

public interface StatusListener {
    void onConnect();
    void onStatus(int result);
    void onClose();
}
