/*
 * Runs a background loop, started and stopped by text commands, that reads samples for one channel
 * from a pluggable SampleSource about every 100 ms, sorts them, averages the values at sorted
 * positions 3 and 4, and writes that result back to the same channel. Set the channel and source
 * first, because the loop reads both fields on every pass.
 */
package com.syvimex.oha_api.API.control;

import java.util.Arrays;

public class FeedbackController {
    private boolean running = false;
    private int channel = -1;
    /**
     * The default source returns null samples, so polling before setSource fails at the sort and
     * stops after two passes.
     */
    private SampleSource source = new SampleSource() {
        @Override
        public void setValue(int channel, int value) {

        }

        @Override
        public int[] readSamples(int channel) {
            return null;
        }
    };

    Thread worker = null;

    private void startPolling() {
        running = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stops polling after two consecutive failures
                boolean errorOccured = false;
                while (running) {
                    try {
                        int[] samples = source.readSamples(channel);

                        // A successful read resets the flag, so only back-to-back failures end the
                        // loop.
                        errorOccured = false;

                        Arrays.sort(samples);

                        // Needs at least five samples, or the index throws and counts as a
                        // failure. For example, {9,1,5,3,7,2,8,4} sorts to {1,2,3,4,5,7,8,9},
                        // giving (4+5)/2 = 4 by integer division.
                        int value = (samples[3]+samples[4])/2;

                        source.setValue(channel, value);

                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (errorOccured) {
                            running = false;
                        } else {
                            errorOccured = true;
                        }
                    }
                }
            }
        }).start();
    }

    private void stopPolling() {
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void handleCommand(int subChannel, String command) {
        // A command without ':' yields one part, so part[1] throws. Only "acup:start" and
        // "acup:stop" act, and subChannel is not read.
        String[] part = command.split(":");
        if (part[0].compareTo("acup") == 0) {
            if (part[1].compareTo("start") == 0) {
                startPolling();
            } else if (part[1].compareTo("stop") == 0) {
                stopPolling();
            }
        }
    }

    public void setSource(SampleSource source) {
        this.source = source;
    }
}
