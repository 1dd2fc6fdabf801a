package com.syvimex.oha_api.API;

import java.util.ArrayList;

/**
 * Callback that receives a named list of values for an index.
 */
public interface OutputListener {
    void onOutput(int index, String name, ArrayList<String> values) throws Exception;
}
