package com.talsanix.client;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {	 
    private static int MAX_MATCH = Integer.MAX_VALUE;

    /**
     * Returns MAX_MATCH when both sequences are equal or are the same reference, and 0 when either
     * is null. Otherwise it returns the index of the first difference: "abc"/"abd" gives 2, and
     * "ab"/"abc" gives 2.
     */
    private static int commonPrefixLength(CharSequence x, CharSequence y) {
        if (x == y) return MAX_MATCH;
        if (x == null || y == null) return 0;
        int result = 0;
        for (; result < x.length() && result < y.length(); result++) {
            if (x.charAt(result) != y.charAt(result)) break;
        }
        return (result >= x.length() && result >= y.length()) ? MAX_MATCH : result;
    }
    
    /**
     *  Hex-encodes the SHA1 value of a string (ISO-8859-1 encoding is used).
     */
    public static String sha1Hex(String string) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Each ISO-8859-1 char encodes to one byte, so string.length() equals the byte count.
        md.update(string.getBytes("iso-8859-1"),0,string.length());
        byte[] sha1hash = md.digest();

        return bytesToHex(sha1hash);
    }

    private static String bytesToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Emits the high nibble first, then the low one: byte 0xA5 gives "a5". A SHA-1 digest
            // yields 40 chars.
            for (int j = 4; ; j -= 4) {
                // The & 0xf mask drops the sign bits that the byte-to-int promotion spreads.
                int nibble = (b >>> j) & 0xf;
                char c = nibble >= 0 && nibble <= 9 ? (char) ('0' + nibble)
                        : (char) ('a' + (nibble - 10));
                buf.append(c);
                if (j == 0) {
                    break;
                }
            }
        }
        return buf.toString();
    }

}
