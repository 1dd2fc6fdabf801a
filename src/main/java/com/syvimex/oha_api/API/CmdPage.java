/*
 * Caches the latest response list for each command name on one page and passes each result to a
 * listener as it arrives. notifyResults replays every cached entry in the order the commands were
 * first seen.
 */
package com.syvimex.oha_api.API;

import java.util.ArrayList;

public class CmdPage {
    /**
     * -1 means no page is assigned. ParamDispatcher never creates a CmdPage for index -1.
     */
    protected int pageIdx = -1;
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<ArrayList<String>> values = new ArrayList<>();
    /**
     * The default listener does nothing, so results arriving before setListener are only cached.
     */
    private OutputListener listener = new OutputListener() {
        public void onOutput(int index, String command, ArrayList<String> response) {}
    };

    protected void notifyResults(int index) throws Exception {
        for (int i = 0; i < this.names.size(); i++) {
            this.listener.onOutput(index, this.names.get(i), this.values.get(i));
        }
    }

    /**
     * Names are compared exactly. A repeated command replaces its list in place and keeps its
     * position, and a new command is appended.
     */
    protected void putResult(int index, String command, ArrayList<String> response) throws Exception {
        int i;
        for (i = 0; i < this.names.size(); i++) {
            if (this.names.get(i).compareTo(command) == 0) {
                this.values.set(i, response);
                break;
            }
        }
        if (i == this.names.size()) {
            this.names.add(command);
            this.values.add(response);
        }
        this.listener.onOutput(index, command, response);
    }

    public void setListener(OutputListener listener) {
        this.listener = listener;
    }
}
