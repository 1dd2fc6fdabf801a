/*
 * Single-method callback that receives an integer and a boolean result.
 */
package com.syvimex.oha_api.API;

public interface CommandListener {
    void onResult(int i,boolean b);
}
