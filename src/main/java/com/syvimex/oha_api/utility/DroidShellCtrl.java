package com.syvimex.oha_api.utility;

import android.content.Context;

/**
 * Loads a native library by its full path in the app's native library folder
 * (the path OmassCtrl takes when MassConfig.busy is set).
 */
public class DroidShellCtrl {
    private final Context context;

    public DroidShellCtrl(Context context) {
        this.context = context;
    }

    public void loadLibrary(String name) {
        System.load(context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(name));
    }
}
