/*
 * Encoding and decoding use the same reversible XOR step: encode writes each XORed UTF-8 byte as
 * two lowercase hex digits, and decode parses those pairs back and XORs them again.
 */
package com.mc.utils;

import java.nio.charset.StandardCharsets;

/**
 * XOR encoding of passwords and login tokens: UTF-8 bytes XOR a fixed key, as hex text.
 */
public class EncryptUtil {

    private static final byte[] KEY = "mc-xor-key".getBytes(StandardCharsets.UTF_8);

    public static String xOREncode(String plain) {
        if (plain == null) {
            return null;
        }
        byte[] bytes = xor(plain.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes at two digits, so byte -16 prints as f0
            // rather than a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String xORDecode(String encoded) {
        if (encoded == null) {
            return null;
        }
        // Two hex digits make one byte, so an odd trailing character is dropped; non-hex text
        // throws NumberFormatException.
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(encoded.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(xor(bytes), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            // Byte i is XORed with key byte i mod key length, so the key repeats over long input;
            // the array is changed in place.
            bytes[i] ^= KEY[i % KEY.length];
        }
        return bytes;
    }
}
