/*
 * Defines ping status flags as separate bits and decodes an int bit mask into the set of flags it
 * contains.
 */
package com.soldavan.playerapi.device;

import java.util.EnumSet;

public enum PingType {
    ALIVE(0x1),
    DOWNLOADING(0x2),
    PLAYING(0x4),
    MOTION(0x8),
    BEACON_ENTER(0x10),
    BEACON_EXIT(0x20);

    /**
     * Translates a 32 bit set of flags to a set of enumerated values.
     *
     * @param value Integer value.
     * @return Set of values
     *
     */
    public static EnumSet<PingType> getPingType(int value) {
        // Each flag is tested on its own, so several can be present at once: 0x5 gives ALIVE and
        // PLAYING, 0 gives an empty set, and bits above 0x20 are ignored.
        EnumSet<PingType> statusFlags = EnumSet.noneOf(PingType.class);
        if ((ALIVE.value & value) == ALIVE.value) {
            statusFlags.add(ALIVE);
        }
        if ((DOWNLOADING.value & value) == DOWNLOADING.value) {
            statusFlags.add(DOWNLOADING);
        }
        if ((PLAYING.value & value) == PLAYING.value) {
            statusFlags.add(PLAYING);
        }
        if ((MOTION.value & value) == MOTION.value) {
            statusFlags.add(MOTION);
        }
        if ((BEACON_ENTER.value & value) == BEACON_ENTER.value) {
            statusFlags.add(BEACON_ENTER);
        }
        if ((BEACON_EXIT.value & value) == BEACON_EXIT.value) {
            statusFlags.add(BEACON_EXIT);
        }
        return statusFlags;
    }

    private final int value;

    private PingType(int value){
        this.value = value;
    }

    /**
     * Returns the flag's bit; OR-ing the values of several flags builds a mask that getPingType
     * decodes back.
     */
    public int getValue(){
        return this.value;
    }
}
