package com.soldavan.playerapi.device;

import java.util.EnumSet;

/**
 * Defines a set of days of week values.
 */
public enum DayOfWeekType {
    /**
     * One bit per day; the values must stay distinct powers of two for the mask test below.
     */
    SUNDAY(1L),
    MONDAY(2L),
    TUESDAY(4L),
    WEDNESDAY(8L),
    THURSDAY(16L),
    FRIDAY(32L),
    SATURDAY(64L),
    ;

    /**
     * Translates a 64 bit set of flags to a set of enumerated values.
     *
     * @param value Integer value.
     * @return Set of values
     *
     */
    public static EnumSet<DayOfWeekType> getDaysOfWeek(long value) {
        // Example: 65 = 1 + 64 gives SUNDAY and SATURDAY; 127 gives every day; 0 gives an empty
        // set. Bits above 64 are ignored.
        EnumSet<DayOfWeekType> days = EnumSet.noneOf(DayOfWeekType.class);
        if ((SUNDAY.value & value) == SUNDAY.value) {
            days.add(SUNDAY);
        }
        if ((MONDAY.value & value) == MONDAY.value) {
            days.add(MONDAY);
        }
        if ((TUESDAY.value & value) == TUESDAY.value) {
            days.add(TUESDAY);
        }
        if ((WEDNESDAY.value & value) == WEDNESDAY.value) {
            days.add(WEDNESDAY);
        }
        if ((THURSDAY.value & value) == THURSDAY.value) {
            days.add(THURSDAY);
        }
        if ((FRIDAY.value & value) == FRIDAY.value) {
            days.add(FRIDAY);
        }
        if ((SATURDAY.value & value) == SATURDAY.value) {
            days.add(SATURDAY);
        }
        return days;
    }

    private final long value;

    private DayOfWeekType(long value){
        this.value = value;
    }

    public long getValue(){
        return this.value;
    }
}
