package com.net.http.tls.verifier;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.x500.X500Principal;

/**
 * 解析证书主题（X.500 distinguished name, RFC 2253 form）并查找指定属性的值，
 * CertHostnameVerifier 用它读取 subject common name。
 */
final class DistinguishedNameParser {
    private final String dn;
    private int pos;

    DistinguishedNameParser(X500Principal principal) {
        this.dn = principal.getName(X500Principal.RFC2253);
    }

    /**
     * Returns the value of the first attribute of the given type (case-insensitive), which in
     * RFC 2253 order is the most specific one, or null when the name has none.
     */
    String findValue(String attributeType) {
        pos = 0;
        while (pos < dn.length()) {
            int eq = dn.indexOf('=', pos);
            if (eq < 0) {
                return null;
            }
            String type = dn.substring(pos, eq).trim();
            pos = eq + 1;
            String value = readValue();
            if (type.equalsIgnoreCase(attributeType)) {
                return value;
            }
            pos++; // the ',', ';' or '+' that ends this attribute
        }
        return null;
    }

    /** Reads one attribute value, undoing quotes and backslash escapes (\, and \XX hex bytes). */
    private String readValue() {
        while (pos < dn.length() && dn.charAt(pos) == ' ') {
            pos++;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean quoted = pos < dn.length() && dn.charAt(pos) == '"';
        if (quoted) {
            pos++;
        }
        int keep = 0; // bytes up to the last character that is not an unescaped trailing space
        while (pos < dn.length()) {
            int c = dn.codePointAt(pos);
            if (quoted ? c == '"' : (c == ',' || c == ';' || c == '+')) {
                break;
            }
            pos += Character.charCount(c);
            if (c == '\\' && pos < dn.length()) {
                if (pos + 1 < dn.length() && isHex(dn.charAt(pos)) && isHex(dn.charAt(pos + 1))) {
                    bytes.write(Integer.parseInt(dn.substring(pos, pos + 2), 16));
                    pos += 2;
                } else {
                    writeChar(bytes, dn.codePointAt(pos));
                    pos += Character.charCount(dn.codePointAt(pos));
                }
                keep = bytes.size();
            } else {
                writeChar(bytes, c);
                if (quoted || c != ' ') {
                    keep = bytes.size();
                }
            }
        }
        if (quoted) {
            pos++; // closing quote
            while (pos < dn.length() && dn.charAt(pos) == ' ') {
                pos++;
            }
        }
        return new String(bytes.toByteArray(), 0, keep, StandardCharsets.UTF_8);
    }

    private static void writeChar(ByteArrayOutputStream bytes, int codePoint) {
        byte[] b = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
        bytes.write(b, 0, b.length);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
