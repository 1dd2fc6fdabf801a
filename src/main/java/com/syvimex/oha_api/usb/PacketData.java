/*
 * Keeps a copy of the given bytes, so later changes to the caller's array do not affect it.
 */
package com.syvimex.oha_api.usb;

import java.util.Arrays;

public class PacketData {
    private byte[] data = null;

    public PacketData(byte[] data) {
        this.data = Arrays.copyOf(data, data.length);
    }

    public byte[] getData() {
        return this.data;
    }
}
