/*
 * Describes one command: its names, category, type, options, numeric range, step, display prefix
 * and suffix, flags and two URLs. copy assigns every field to a fresh instance. The strings and
 * extra are shared references, so both instances point to the same DeviceExtra object.
 */
package com.syvimex.oha_api.API;

public class CommandInfo {

    public int index = -1;
    public String name = null;
    public String shortName = null;
    public String category = null;
    public String type = null;
    public String options = null;
    public String minValue = null;
    public String maxValue = null;
    public String step = null;
    public String prefix = "";
    public String suffix = "";
    public DeviceExtra extra;
    public boolean readOnly = false;
    public boolean enabled = true;
    public String configUrl, softUrl;

    /**
     * Delegates to copy rather than super.clone, so the class does not need to implement
     * Cloneable. The result is a CommandInfo returned as Object.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    public CommandInfo copy() {
        CommandInfo cmdInfo = new CommandInfo();

        cmdInfo.index = index;
        cmdInfo.name = name;
        cmdInfo.shortName = shortName;
        cmdInfo.category = category;
        cmdInfo.type = type;
        cmdInfo.options = options;
        cmdInfo.step = step;
        cmdInfo.minValue = minValue;
        cmdInfo.maxValue = maxValue;
        cmdInfo.prefix = prefix;
        cmdInfo.suffix = suffix;
        cmdInfo.extra = extra;
        cmdInfo.readOnly = readOnly;
        cmdInfo.enabled = enabled;
        cmdInfo.configUrl = configUrl;
        cmdInfo.softUrl = softUrl;

        return cmdInfo;
    }

}
