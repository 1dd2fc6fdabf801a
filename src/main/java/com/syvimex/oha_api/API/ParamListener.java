package com.syvimex.oha_api.API;

import java.util.ArrayList;

/**
 * Receives parameter responses, plus a done signal that is true for set commands.
 */
public interface ParamListener{

    void onParamsWritten(int archiveId, String command, ArrayList<String> response) throws Exception;

    void onCmdDone(int archiveId, boolean isSet);

}
