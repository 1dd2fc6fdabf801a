/*
 * Formats bytes as plain or spaced hex or as printable ASCII, and parses hex text back into bytes.
 * isPrintable defines the printable range that decodeAscii relies on; the other methods are
 * independent of one another.
 */
package com.syvimex.oha_api.bluetooth;

import java.io.ByteArrayOutputStream;

/**
 * Provides common utilities for stringifying and displaying loosely formatted
 * data such as Hex streams and UTF-8 text.
 *
 */
@SuppressWarnings("deprecation")

public class HexUtils {
    /* UTF-8 printable character ranges */
    public static int minPrintable = 0x20;
    public static int maxPrintable = 0x7e;

    final static private char[] hexArray = "0123456789ABCDEF".toCharArray();
    //byte[] bytes -> String
    public static String toHexString(byte[] bytes) {
        // Each byte becomes two uppercase digits, high nibble first, e.g. {0x0A, 0xFF} gives
        // "0AFF".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    //byte[] bytes -> String
    public static String toSpacedHex(byte[] bytes, int offset, int length) {
        if (length <= 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < (offset + length); i++) {
            // Every byte ends up as its unsigned two-digit value: values up to 0xFE are unchanged
            // by % 0xFF and 0xFF takes its own branch, so {0x01, 0xFF} gives "01 FF".
            if (bytes[i] < 0) {
                // Show negative and non-printable UTF-8 characters in hex:
                int b = bytes[i] & 0xFF;
                if (bytes[i] != (byte) 0xFF)
                    sb.append(String.format(" %02X", b % 0xFF));
                else
                    sb.append(String.format(" %02X", 0xFF));
            } else {
                sb.append(String.format(" %02X", bytes[i] % 0xFF));
            }
        }
        // Each entry starts with a space, so the first one is removed; the length check above
        // keeps this from running on an empty builder.
        return sb.deleteCharAt(0).toString();
    }

    //int -> bool
    public static boolean isPrintable(int value) {
        return ((value >= minPrintable) && (value <= maxPrintable));
    }

    //String -> byte : "AA BB CC" or "AABBCC"
    public static byte[] hexToBytes(String spacedHex) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        int i = 0;
        String s;
        // Spaces are skipped; otherwise two characters are taken and trimmed, so a single digit
        // before a space or at the end is read alone, e.g. "AA B CC" gives {0xAA, 0x0B, 0xCC}.
        // Non-hex text makes Integer.parseInt throw NumberFormatException.
        while (i < spacedHex.length()) {
            if (spacedHex.charAt(i) == ' ') i++;
            else {
                if ((i + 1) < spacedHex.length()) {
                    s = spacedHex.substring(i, i + 2).trim();
                    i += 2;
                } else {
                    s = spacedHex.substring(i, ++i);
                }
                byteStream.write(Integer.parseInt(s, 16));
            }
        }
        return byteStream.toByteArray();
    }

    //text characters -> String
    public static String decodeAscii(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        boolean spacePending = false;
        // Zero bytes are accepted only as trailing padding: "AB" followed by zeros gives "AB", but
        // a printable byte after a zero, or any other non-printable byte, returns null. A length
        // of 0 gives "".
        for (int i = offset; i < (offset + length); i++) {
            int c = bytes[i] & 0xff;
            if (isPrintable(c)) {
                if (spacePending) return null;
                sb.append((char) c);
            } else if (c == 0) {
                spacePending = true;
            } else {
                // Not valid ASCII/UTF-8
                return null; // Can't decode this
            }
        }
        return sb.toString();
    }

}
