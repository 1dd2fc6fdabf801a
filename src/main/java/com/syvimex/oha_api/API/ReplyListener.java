/*
 * Callback receiving a string and an array of parameter strings, with an empty nested Marker
 * interface.
 */
package com.syvimex.oha_api.API;

public interface ReplyListener {
    void onReply(String str, String[] params);

    public interface Marker {

    }
}
