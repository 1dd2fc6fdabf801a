/*
 * Holds one parsed version-file line, filled field by field by AppUpdater's check threads.
 */
package com.syvimex.update;

class UpdateBlock {
    public String channel       = null;
    public int versionCode;
    public String downloadUrl   = null;
    public String baseUrl       = null;
    public String extraInfo     = null;
    public String apkName       = null;
}
