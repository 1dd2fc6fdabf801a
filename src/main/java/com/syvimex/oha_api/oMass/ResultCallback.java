/*
 * Declares one callback that receives an error code, a message, a file path and three boolean
 * flags.
 */
package com.syvimex.oha_api.oMass;

public interface ResultCallback {
    public void onUploadResult(int errcode, String errmsg, String filePath, boolean isMassEndpoint, boolean isWaveform, boolean isFlush);
}
