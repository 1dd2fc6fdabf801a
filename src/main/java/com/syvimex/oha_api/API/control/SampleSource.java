/*
 * Lets the polling loop read a channel's samples and write a computed value back.
 */
package com.syvimex.oha_api.API.control;

public interface SampleSource {
    void setValue(int channel, int value);
    int[] readSamples(int channel) throws Exception;
}
