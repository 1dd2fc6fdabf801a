/*
 * Declares one method that takes an offset and a byte buffer, returns an int, and may throw any
 * Exception.
 */
package com.syvimex.oha_api.oMass;

public interface ByteWriter {
    public int writeBytes(int offset, byte[] buffer) throws Exception;
}
