/*
 * Checks ConditionEvaluator.eval on Condition lists that Gson parses from short JSON strings with
 * single quotes. Helpers build those strings: T and F are fixed conditions, when() fills value1
 * and optionally value2, and op() swaps the operator. The first test decides each condition type
 * against the current clock. The second shows how the operators fold the list from left to right.
 */
package com.soldavan.adhawk.lib;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldavan.playerapi.device.Condition;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionEvaluatorTest {

    /**
     * Both constants end in "operator:0}", and op() depends on exactly that ending.
     */
    private static final String T = "{type:'Always',operator:0}", F = "{type:'Never',operator:0}";

    /** Evaluates conditions written as the schedule's JSON (no sequence: list order). */
    private static boolean eval(String... conditions) {
        // Joining the strings inside brackets gives a JSON array; the anonymous TypeToken keeps
        // the generic List<Condition> type, which a plain class literal would lose.
        List<Condition> list = new Gson().fromJson("[" + String.join(",", conditions) + "]",
                new TypeToken<List<Condition>>() {}.getType());
        return ConditionEvaluator.eval(list);
    }

    private static String when(String type, String value1, String value2) {
        // When value2 is null the key is left out entirely, so the parsed Condition has no value2
        // rather than an empty string.
        return "{type:'" + type + "',value1:'" + value1 + "'" + (value2 == null ? "" : ",value2:'" + value2 + "'") + "}";
    }

    @Test
    public void eachConditionTypeIsDecidedAgainstNow() {
        String past = "01/01/2000 12:00:00 AM", future = "01/01/2099 12:00:00 AM";
        String midnight = "01/01/2000 12:00:00 AM", lastSecond = "01/01/2000 11:59:59 PM";
        // An empty list evaluates to true.
        assertEquals(true, eval());
        assertEquals(true, eval(T));
        assertEquals(false, eval(F));
        // A type the evaluator does not know evaluates to false.
        assertEquals(false, eval("{type:'Sometimes'}"));
        assertEquals(true, eval(when("AfterDate", past, null)));
        assertEquals(false, eval(when("AfterDate", future, null)));
        assertEquals(true, eval(when("BeforeDate", future, null)));
        assertEquals(false, eval(when("BeforeDate", past, null)));
        assertEquals(true, eval(when("AfterTime", midnight, null)));
        // The after-time check gives false even though the date is in the past, so only the time
        // of day counts here, not the date.
        assertEquals(false, eval(when("AfterTime", lastSecond, null)));
        assertEquals(true, eval(when("BeforeTime", lastSecond, null)));
        assertEquals(false, eval(when("BeforeTime", midnight, null)));
        assertEquals(true, eval(when("DateRange", past, future)));
        assertEquals(false, eval(when("DateRange", past, "12/31/2000 12:00:00 AM")));
        // With no end value, a start date in the future still gives false.
        assertEquals(false, eval(when("DateRange", future, null)));
        // With value1 missing, the range is open at the start and only the future end date is
        // checked.
        assertEquals(true, eval("{type:'DateRange',value2:'" + future + "'}"));
        assertEquals(true, eval(when("TimeRange", midnight, lastSecond)));
        // A range from midnight to midnight is empty, so it is never true.
        assertEquals(false, eval(when("TimeRange", midnight, midnight)));

        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day is 0 to 6. For example, Tuesday is 3, so
        // day is 2 and the mask 1 << 2 is 4.
        int day = now.get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(true, eval(when("DaysOfWeek", String.valueOf(1 << day), null)));
        // 127 sets all seven day bits; clearing today's bit leaves a mask that matches every day
        // except today.
        assertEquals(false, eval(when("DaysOfWeek", String.valueOf(127 & ~(1 << day)), null)));
        // MonthOfYear is zero-based, as Calendar.MONTH.
        String[] types = {"DayOfMonth", "MonthOfYear", "WeekOfYear", "WeekOfMonth"};
        // Each entry lines up by index with the type name in types, and each is read from the same
        // now.
        int[] fields = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.WEEK_OF_MONTH};
        for (int i = 0; i < types.length; i++) {
            int value = now.get(fields[i]);
            assertEquals(types[i], true, eval(when(types[i], String.valueOf(value), null)));
            // value + 1 can never equal today's value, so the plain type fails and its Not variant
            // succeeds.
            assertEquals(types[i], false, eval(when(types[i], String.valueOf(value + 1), null)));
            assertEquals(types[i], false, eval(when("Not" + types[i], String.valueOf(value), null)));
            assertEquals(types[i], true, eval(when("Not" + types[i], String.valueOf(value + 1), null)));
        }
    }

    @Test
    public void operatorsCombineTheConditionsInListOrder() {
        // Each step combines its condition with the result so far, so a later OR can make it true.
        assertEquals(true, eval(T, T));
        // Operator 0 acts as AND here: F then T and T then F both give false.
        assertEquals(false, eval(F, T));
        assertEquals(false, eval(T, F));
        // Operator 1 acts as OR: true OR false is true.
        assertEquals(true, eval(T, op(F, 1)));
        assertEquals(true, eval(T, op(F, 2)));
        // Operator 2 gives true for T with F and false for T with T, as exclusive or does.
        assertEquals(false, eval(T, op(T, 2)));
        assertEquals(true, eval(T, op(F, 3)));
        assertEquals(true, eval(T, op(F, 1), T));
        // The fold runs (F OR F) OR T, so the last step is the one that makes the result true.
        assertEquals(true, eval(F, op(F, 1), op(T, 1)));
        // Operator 3 gives true both for T with F and for F with F.
        assertEquals(true, eval(F, op(F, 3)));
    }

    private static String op(String condition, int operator) {
        // This replaces the text "0}", which works only because the operator is the last key in T
        // and F.
        return condition.replace("0}", operator + "}");
    }
}
