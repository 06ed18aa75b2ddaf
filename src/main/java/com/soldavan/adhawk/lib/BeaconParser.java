/*
 * Matches raw Bluetooth LE scan records against a layout string and pulls identifier bytes out of
 * them. setBeaconLayout parses the layout once into byte offsets and the bytes that must match;
 * the parser is then reused for every scan record. fromScanData slides the layout along the record
 * and returns the identifiers at the first position where the match bytes agree. The RSSI and
 * device arguments are not read by the matching.
 */
package com.soldavan.adhawk.lib;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads beacon advertisements by a layout string of comma-separated terms, each with an inclusive
 * byte range counted from the start of the manufacturer-specific data:
 * <ul>
 * <li>m:0-3=4c000215 the bytes that must match (hex) for the advertisement to be this beacon type</li>
 * <li>i:4-19 an identifier (one term per identifier, in order)</li>
 * <li>p:24-24 the calibrated transmit power</li>
 * </ul>
 */
public class BeaconParser {

    private static final Pattern MATCHER_PATTERN = Pattern.compile("m:(\\d+)-(\\d+)=([0-9A-Fa-f]+)");
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("i:(\\d+)-(\\d+)");
    private static final Pattern POWER_PATTERN = Pattern.compile("p:(\\d+)-(\\d+)");

    private int matchingStartOffset;
    private int matchingEndOffset;
    /**
     * Starts empty. With no "m:" term the compared slice is one byte long and never equals this
     * empty array, so fromScanData always returns null.
     */
    private byte[] matchingBytes = new byte[0];
    private final List<Integer> identifierStartOffsets = new ArrayList<Integer>();
    private final List<Integer> identifierEndOffsets = new ArrayList<Integer>();
    /**
     * Only the end byte of the power term is kept; it counts solely toward the record length that
     * fromScanData requires.
     */
    private int powerEndOffset;

    public BeaconParser() {
    }

    public BeaconParser setBeaconLayout(String beaconLayout) {
        // A later "m:" term replaces an earlier one, while each "i:" term appends, so a second
        // call adds identifiers after the first call's. Terms that match no pattern are ignored,
        // and digit runs too large for an int throw NumberFormatException.
        for (String term : beaconLayout.split(",")) {
            term = term.trim();
            Matcher matcher = MATCHER_PATTERN.matcher(term);
            if (matcher.matches()) {
                matchingStartOffset = Integer.parseInt(matcher.group(1));
                matchingEndOffset = Integer.parseInt(matcher.group(2));
                matchingBytes = hexToBytes(matcher.group(3));
                continue;
            }
            matcher = IDENTIFIER_PATTERN.matcher(term);
            if (matcher.matches()) {
                identifierStartOffsets.add(Integer.parseInt(matcher.group(1)));
                identifierEndOffsets.add(Integer.parseInt(matcher.group(2)));
                continue;
            }
            matcher = POWER_PATTERN.matcher(term);
            if (matcher.matches()) {
                powerEndOffset = Integer.parseInt(matcher.group(2));
            }
        }
        return this;
    }

    /**
     * Looks for the matching bytes at every offset of the scan record, since the manufacturer
     * data may follow other advertisement structures (flags, names). The first offset where they
     * match and the record holds every field of the layout gives the result; null when there is
     * none.
     */
    public BeaconParserResult fromScanData(byte[] scanData, int rssi, BluetoothDevice device) {
        // lastOffset is the highest byte any term reads. For example, with terms m:2-3, i:4-19 and
        // p:24-24 it is 24, so a 30-byte record is tried at starts 0 through 5.
        int lastOffset = Math.max(matchingEndOffset, powerEndOffset);
        for (int end : identifierEndOffsets) {
            lastOffset = Math.max(lastOffset, end);
        }
        // The bound keeps every range inside the record, so copyOfRange never pads with zeros past
        // the end. A record no longer than lastOffset is never tried and yields null.
        for (int start = 0; start + lastOffset < scanData.length; start++) {
            // copyOfRange's end is exclusive, hence the +1 on the inclusive layout offsets.
            if (!Arrays.equals(Arrays.copyOfRange(scanData, start + matchingStartOffset, start + matchingEndOffset + 1),
                    matchingBytes)) {
                continue;
            }
            List<Identifier> identifiers = new ArrayList<Identifier>();
            for (int i = 0; i < identifierStartOffsets.size(); i++) {
                // Identifiers are taken in layout order, each as the inclusive byte range shifted
                // by the current start.
                identifiers.add(new Identifier(Arrays.copyOfRange(scanData, start + identifierStartOffsets.get(i),
                        start + identifierEndOffsets.get(i) + 1)));
            }
            return new BeaconParserResult(identifiers);
        }
        return null;
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex digits make one byte; with an odd digit count the last digit is dropped, so
        // "abc" yields one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
