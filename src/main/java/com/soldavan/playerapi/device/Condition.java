package com.soldavan.playerapi.device;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Condition describes schedule dependency.
 */
public class Condition {
    /**
     * Fields carry no SerializedName, so JSON keys must match the field names exactly, value1 to
     * value4 included.
     */
    private String type;

    /**
     * Returns type of condition object.
     * TODO: Use proper mapping of types.
     */
    public String getType() {
        return type;
    }

    private boolean complement;

    public boolean isComplement() {
        return complement;
    }

    private int operator;

    public int getOperator() {
        return operator;
    }

    /**
     * ConditionComparator orders conditions by this value.
     */
    private int sequence;

    public int getSequence() {
        return sequence;
    }

    private String value1;

    private String value2;

    private String value3;

    private String value4;

    /**
     * Month/day/year on a 12-hour clock with an AM/PM marker, so hh takes 01 to 12.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm:ss aa");

    /**
     * Null or non-integer text yields 0, so 0 cannot be told apart from bad input; "1.5" gives 0
     * here but 1.5 from getDoubleValue1.
     */
    public int getIntValue1() {
        int value = 0;
        try {
            value = Integer.parseInt(value1);
        } catch (NumberFormatException ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    /**
     * Same rule as getIntValue1.
     */
    public int getIntValue2() {
        int value = 0;
        try {
            value = Integer.parseInt(value2);
        } catch (NumberFormatException ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    public int getIntValue3() {
        int value = 0;
        try {
            value = Integer.parseInt(value3);
        } catch (NumberFormatException ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    public int getIntValue4() {
        int value = 0;
        try {
            value = Integer.parseInt(value4);
        } catch (NumberFormatException ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    /**
     * A missing value or text that is not a number yields 0.
     */
    public double getDoubleValue1() {
        double value = 0;
        try {
            value = Double.parseDouble(value1);
        } catch (NumberFormatException | NullPointerException ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    public double getDoubleValue2() {
        double value = 0;
        try {
            value = Double.parseDouble(value2);
        } catch (NumberFormatException | NullPointerException ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    public double getDoubleValue3() {
        double value = 0;
        try {
            value = Double.parseDouble(value3);
        } catch (NumberFormatException | NullPointerException ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    public double getDoubleValue4() {
        double value = 0;
        try {
            value = Double.parseDouble(value4);
        } catch (NumberFormatException | NullPointerException ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    /**
     * Returns null when the value is missing or does not match the pattern; the time is read in
     * the default time zone.
     */
    public Date getDateValue1() {
        Date value = null;
        try {
            value = formatter.parseDateTime(value1).toDate();
        } catch (Exception ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    /**
     * Same rule as getDateValue1.
     */
    public Date getDateValue2() {
        Date value = null;
        try {
            value = formatter.parseDateTime(value2).toDate();
        } catch (Exception ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    public Date getDateValue3() {
        Date value = null;
        try {
            value = formatter.parseDateTime(value3).toDate();
        } catch (Exception ex) {
            // Ignore, value not parsable
        }
        return value;
    }

    public Date getDateValue4() {
        Date value = null;
        try {
            value = formatter.parseDateTime(value4).toDate();
        } catch (Exception ex) {
            // Ignore, value not parsable
        }
        return value;
    }

}
