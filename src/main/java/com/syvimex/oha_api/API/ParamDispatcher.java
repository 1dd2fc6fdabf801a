/*
 * Routes each incoming command result by its name. Commands registered with addSetCmd or addGetCmd
 * go straight to the ParamListener, followed by onCmdDone. Any other command is cached in the
 * CmdPage for its pageIdx. That page's listener logs the result and forwards it to
 * onParamsWritten. Pages are created lazily in setParam2 except for pageIdx -1, which gets no
 * page.
 */
package com.syvimex.oha_api.API;

import android.util.Log;

import com.syvimex.oha_api.LogUtil;

import java.util.ArrayList;

public class ParamDispatcher {
    private ArrayList<String> setCmds = new ArrayList<>();
    private ArrayList<String> getCmds = new ArrayList<>();
    private ArrayList<CmdPage> pages = new ArrayList<>();
    /**
     * The default listener does nothing until setListener installs a real one.
     */
    protected ParamListener listener = new ParamListener() {
        public void onParamsWritten(int event, String command, ArrayList<String> response) {}
        public void onCmdDone(int archiveId, boolean isSet) {}
    };

    /**
     * Linear search that returns the first page whose pageIdx matches, or null.
     */
    private CmdPage findPage(int pageIdx) {
        if (this.pages.size() == 0) {
            return null;
        }

        int i = 0;
        while (i < this.pages.size()) {
            CmdPage page = (CmdPage)this.pages.get(i);

            if(page.pageIdx == pageIdx){
                return page;
            }
            else {
                i++;
            }
        }

        return null;
    }

    /**
     * setParam2 adds a page only when findPage finds none, so each pageIdx has at most one page.
     * Removing it means the next setParam2 for that index starts a fresh, empty cache.
     */
    protected void removePage(int pageIdx) {
        int i = 0;
        while (i < this.pages.size()) {
            if (((CmdPage)this.pages.get(i)).pageIdx == pageIdx) {
                this.pages.remove(i);
            }
            i++;
        }
    }

    protected void setParam2(int index, int pageIdx, String command, ArrayList<String> values) throws Exception {
        CmdPage page = findPage(pageIdx);
        // With pageIdx -1 no page is created, and page stays null for the rest of the method.
        if ((page == null) && (pageIdx != -1)) {
            page = new CmdPage();
            page.pageIdx = pageIdx;
            page.setListener(new OutputListener() {
                public void onOutput(int index, String command, ArrayList<String> response) throws Exception {
                    LogUtil.info("ohaDeviceIntf.writeCmd cp0 :" + command);
                    if (ApiConfig.debugLog && response != null) {
                        int i = 0;
                        while (i < response.size()) {
                            LogUtil.info("ohaDeviceIntf.writeCmd cp0. " + i + ":=" + (String)response.get(i));
                            i++;
                        }
                    }
                    ParamDispatcher.this.listener.onParamsWritten(index, command, response);
                }
            });
            this.pages.add(page);
        }
        if (setCmds.contains(command)) {
            // Replays the page only when values is non-null and empty and a page exists. For
            // example, a set command with an empty list first re-sends every cached result of the
            // page, then reports itself.
            if (!((values == null) || (values.size() != 0) || (page == null))) {
                LogUtil.info("ohaDeviceIntf.writeCmd cp4 :outputParams:" + command);
                page.notifyResults(index);
            }
            LogUtil.info("ohaDeviceIntf.writeCmd cp1 :" + command);
            // The order is fixed: the response first, then onCmdDone with isSet true.
            this.listener.onParamsWritten(index, command, values);
            this.listener.onCmdDone(pageIdx, true);
        } else if (getCmds.contains(command)) {
            LogUtil.info("ohaDeviceIntf.writeCmd cp2 :" + command);
            this.listener.onParamsWritten(index, command, values);
            this.listener.onCmdDone(pageIdx, false);
        } else {
            Log.i(ApiConfig.authorName, "OhaDeviceApi setParam(), pageIdx=" + pageIdx + ", cmd=" + command);
            if (page != null) {
                page.putResult(index, command, values);
            }
        }
    }

    protected void setListener(ParamListener listener) {
        this.listener = listener;
    }

    /**
     * Matching uses equals on the full string. The set list is checked first, so a command in both
     * lists is handled as a set.
     */
    protected void addSetCmd(String command) {
        this.setCmds.add(command);
    }

    protected void addGetCmd(String command) {
        this.getCmds.add(command);
    }
}
