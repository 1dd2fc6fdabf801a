/*
 * Holds keyed string entries, each tagged with a type, alongside public descriptive fields. setInt
 * creates or overwrites an entry with type 0, and getInt reads it back only while its type is
 * still 0.
 */
package com.syvimex.oha_api.API;

import com.syvimex.oha_api.link.LinkController;

import java.util.ArrayList;

public class ParamList {
    public String key = "";
    public String label = "";
    public String description = "";
    public boolean enabled = false;
    public int minValue = -1;
    public int maxValue = -1;
    public String unit = "";
    public String hint = "";
    public LinkController owner = null;

    /**
     * type -1 marks an entry never given a value; setInt uses 0 for integers.
     */
    private class Entry {
        public int type = -1;
        public String key = null;
        public String value;
    }

    public ArrayList<Entry> entries = new ArrayList<Entry>();

    /**
     * Linear scan returning the first entry with an equal key, or null.
     */
    private Entry findEntry(String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).key.compareTo(key) == 0) {
                return entries.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the entry's index, appending a new entry when the key is absent: with two entries
     * and an unknown key the loop ends at 2, the index the appended entry receives.
     */
    private int ensureEntry(String key) {
        Entry entry = null;
        int i;
        for ( i = 0; i < entries.size(); i++) {
            if (entries.get(i).key.compareTo(key) == 0) {
                entry = entries.get(i);
                break;
            }
        }
        if(null == entry) {
            entry = new Entry();
            entry.key = key;
            entries.add(entry);
        }
        return i;
    }

    /**
     * Throws when the key is absent or its type is not 0; a stored value that is not a number
     * throws NumberFormatException.
     */
    public int getInt(String key) throws Exception {
        Entry entry;
        entry = findEntry(key);
        if (null == entry) {
            throw new Exception("Integer parameter(" + key + ") can not be found!!");
        }
        else if (entry.type != 0) {
            throw new Exception("String parameter(" + key + ")with type int does not match parameter in list(" + entry.type + ")!!");
        }
        else {
            return Integer.parseInt(entry.value);
        }
    }

    /**
     * Overwrites any earlier type and value for the key, storing the number as decimal text.
     */
    public void setInt(String key,int value) {
        int pos = ensureEntry(key);
        Entry entry = entries.get(pos);
        entry.type = 0;
        entry.value = "" + value;
        entries.set(pos, entry);
    }
}
