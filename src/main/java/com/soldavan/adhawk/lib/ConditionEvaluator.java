/*
 * Decides whether a list of scheduling conditions holds right now. It uses Joda comparators that
 * look only at the date or only at the time of day, plus Calendar fields for the day, week and
 * month checks.
 */
package com.soldavan.adhawk.lib;

import com.soldavan.playerapi.device.Condition;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTimeComparator;

/**
 * Evaluates conditions in list order against the current local time, each combined by its operator
 * with the result of those before it. An empty list yields true.
 */
public class ConditionEvaluator
{
	/**
	 * 0 = AND
	 * 1 = OR
	 * 2 = AND NOT
	 * 3 = OR NOT
	 */
	public static boolean eval(List<Condition> conditions) {
		Date now = Calendar.getInstance().getTime();
		// Date.getDay gives 0 for Sunday through 6 for Saturday, so bitDay runs from 1 on Sunday
		// to 64 on Saturday. DaysOfWeek matches when the condition's mask has that bit set; for
		// example, mask 62 matches Monday through Friday.
		int bitDay = (1 << now.getDay());
		DateTimeComparator timeComparator = DateTimeComparator.getTimeOnlyInstance(); 
		DateTimeComparator dateComparator = DateTimeComparator.getDateOnlyInstance();
		// Because the result starts as true, a first condition with operator 1 or 3 always leaves
		// it true, while operator 0 makes the result equal to that condition's own value.
		boolean last = true;
		for (Condition c : conditions) {
			// A condition type that is not recognised leaves curr false.
			boolean curr = false;
			if ("AfterDate".equals(c.getType())) {
				// The After and Before checks are strict, so the boundary date or time itself
				// fails them. The range checks below include both ends and treat a null bound as
				// open.
				curr = dateComparator.compare(now, c.getDateValue1()) > 0;
				} else if ("AfterTime".equals(c.getType())) {
				curr = timeComparator.compare(now, c.getDateValue1()) > 0;
			} else if ("Always".equals(c.getType())) {
				curr = true;
			} else if ("Never".equals(c.getType())) {
				curr = false;
			} else if ("BeforeDate".equals(c.getType())) {
				curr = dateComparator.compare(now, c.getDateValue1()) < 0;
			} else if ("BeforeTime".equals(c.getType())) {
				curr = timeComparator.compare(now, c.getDateValue1()) < 0;
			} else if ("DateRange".equals(c.getType())) {
				boolean range = true;
				if (c.getDateValue1() != null) {
					range = dateComparator.compare(now, c.getDateValue1()) >= 0; 
				}
				if (c.getDateValue2() != null) {
					range &= dateComparator.compare(now, c.getDateValue2()) <= 0; 
				}
				curr = range;
			} else if ("TimeRange".equals(c.getType())) {
				boolean range = true;
				if (c.getDateValue1() != null) {
					range = timeComparator.compare(now, c.getDateValue1()) >= 0; 
				}
				if (c.getDateValue2() != null) {
					range &= timeComparator.compare(now, c.getDateValue2()) <= 0; 
				}
				curr = range;
			} else if ("DayOfMonth".equals(c.getType())) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				curr = cal.get(Calendar.DAY_OF_MONTH) == c.getIntValue1();
			} else if ("NotDayOfMonth".equals(c.getType())) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				curr = cal.get(Calendar.DAY_OF_MONTH) != c.getIntValue1();
			} else if ("MonthOfYear".equals(c.getType())) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				// Calendar.MONTH counts from 0, so January is 0 and December is 11. Week numbers
				// depend on the default locale's first day of the week.
				curr = cal.get(Calendar.MONTH) == c.getIntValue1();
			} else if ("NotMonthOfYear".equals(c.getType())) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				curr = cal.get(Calendar.MONTH) != c.getIntValue1();
			} else if ("WeekOfYear".equals(c.getType())) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				curr = cal.get(Calendar.WEEK_OF_YEAR) == c.getIntValue1();
			} else if ("NotWeekOfYear".equals(c.getType())) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				curr = cal.get(Calendar.WEEK_OF_YEAR) != c.getIntValue1();
			} else if ("WeekOfMonth".equals(c.getType())) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				curr = cal.get(Calendar.WEEK_OF_MONTH) == c.getIntValue1();
			} else if ("NotWeekOfMonth".equals(c.getType())) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(now);
				curr = cal.get(Calendar.WEEK_OF_MONTH) != c.getIntValue1();
			} else if ("DaysOfWeek".equals(c.getType())) {
				curr = (c.getIntValue1() & bitDay) != 0;
			}
			// operand 0=and 1=or 2=and not 3=or not, applied to the result so far
			if (c.getOperator() == 0 && (last == false || curr == false)) { 
				last = false;
			} else if (c.getOperator() == 1 && (last || curr)) {
				last = true;
			} else if (c.getOperator() == 2 && (last == false || curr)) {
				last = false;
			} else if (c.getOperator() == 3 && (last || !curr)) {
				last = true;
			}
		}
		return last;
	}
}
