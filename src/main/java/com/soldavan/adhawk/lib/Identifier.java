/*
 * Wraps the bytes of one identifier and reads them either as an unsigned number or as a dashed
 * UUID string; both readings use the array exactly as passed to the constructor, which keeps the
 * caller's array rather than a copy.
 */
package com.soldavan.adhawk.lib;

/**
 * One beacon identifier as the advertisement carries it: the raw bytes of one "i:" range of a
 * BeaconParser layout, in advertisement (big-endian) order.
 */
public class Identifier {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final byte[] value;

    public Identifier(byte[] value) {
        this.value = value;
    }

    /**
     * The unsigned big-endian value of the bytes, e.g. 0x01 0x02 gives 258.
     */
    public int toInt() {
        int result = 0;
        for (byte b : value) {
            // Each byte is masked to 0..255 before it is shifted in; only up to four bytes fit in
            // an int, and with four the top bit becomes the sign, so 0xff 0xff 0xff 0xff gives -1.
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    /**
     * The 16 bytes of a UUID identifier read as a lower-case dashed UUID (8-4-4-4-12 hex digits).
     */
    @Override
    public String toString() {
        String hex = toHexString();
        // Needs at least 16 bytes (32 hex digits), or substring throws; bytes past the sixteenth
        // are ignored.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }

    private String toHexString() {
        StringBuilder sb = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // High nibble first, so 0x1f becomes "1f"; masking after the shift drops the sign
            // extension of negative bytes.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
