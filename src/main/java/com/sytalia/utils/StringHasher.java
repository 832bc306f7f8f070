/*
 * Hashes the text with MD5 over its UTF-8 bytes and writes the 16-byte digest as lowercase hex.
 */
package com.sytalia.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHasher {
    /**
     * @return the MD5 of the text as 32 hex digits
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Gives two digits per byte, reading negative bytes as unsigned: byte -1 gives
                // "ff" and byte 10 gives "0a", so the digest always makes 32 digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
