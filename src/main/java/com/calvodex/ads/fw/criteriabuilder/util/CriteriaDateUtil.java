/*
 * Turns a date operator and its operand into a window of startDate and endDate epoch milliseconds.
 * Relative operators are computed on a Calendar in the default time zone and locale at call time.
 * Explicit operators read the bounds from the operand's JSON text. The public getDateValue can
 * then rescale both bounds to 100-nanosecond ticks counted from a shifted epoch. Two further
 * helpers detect a date-time picker and build a window from one picked moment.
 */
package com.calvodex.ads.fw.criteriabuilder.util;

import com.calvodex.ads.fw.criteriabuilder.constants.Operator;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CriteriaDateUtil {

    public static JSONObject getDateValue(Operator operator, Object object,Boolean isWindowsTime) {
        JSONObject result = getDateValue(operator, object);
        // isWindowsTime is unboxed, so a null flag throws NullPointerException.
        if (isWindowsTime) {
            result.put("startDate", convertUnixTimeToWindowsTime(result.getLong("startDate")));
            result.put("endDate", convertUnixTimeToWindowsTime(result.getLong("endDate")));
        }
        return result;
    }

    private static JSONObject getDateValue(Operator operator, Object object) {
        JSONObject result = new JSONObject();
        Long timeValue1 = 0L; //from Epoch to Current Time is taken by Default.
        // Operators that set only startDate keep this current time as endDate, as do operators
        // matched by no branch, which keep the full 0-to-now window.
        Long timeValue2 = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // Cleared so that midnight starts built with calendar.set land on whole seconds.
        calendar.set(Calendar.MILLISECOND, 0);

        if (operator.equals(Operator.YESTERDAY) || operator.equals(Operator.TODAY)) {
            //Yesterday and Today
            int diff = 0;
            if (operator.equals(Operator.YESTERDAY)) {
                diff = 1;
            }
            // On day 1, YESTERDAY asks for day 0; the lenient Calendar rolls that to the last day
            // of the previous month.
            calendar.set(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH) - diff,
                    0, 0, 0);
            timeValue1 = calendar.getTimeInMillis();
            // Uses the calendar just moved to the start day, so YESTERDAY ends at 23:59:59.999 of
            // yesterday, not today.
            calendar.set(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.getActualMaximum(Calendar.HOUR_OF_DAY),
                    calendar.getActualMaximum(Calendar.MINUTE),
                    calendar.getActualMaximum(Calendar.SECOND)
            );
            calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
            timeValue2 = calendar.getTimeInMillis();
        } else if (operator.equals(Operator.THIS_WEEK)) {
            // Moves within the current week as the Calendar's locale defines it.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());  // First Day Of the Week based on Locale
            setMinimumFromHours(calendar);
            timeValue1 = calendar.getTimeInMillis();
            // Uses the first day plus six, so the end follows the locale's first day of the
            // week.
            calendar.add(Calendar.DAY_OF_MONTH, 6); // Last day of this week based on Locale
            setMaximumFromHours(calendar);
            timeValue2 = calendar.getTimeInMillis();
        } else if (operator.equals(Operator.THIS_MONTH)) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            setMinimumFromHours(calendar);
            timeValue1 = calendar.getTimeInMillis();
            // getActualMaximum gives 28 to 31 depending on the month.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            setMaximumFromHours(calendar);
            timeValue2 = calendar.getTimeInMillis();
        } else if (operator.equals(Operator.NEXT_MONTH)) {
            // add clamps the day first: from day 31 it lands on the next month's last day, and the
            // next line then moves to day 1.
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            setMinimumFromHours(calendar);
            timeValue1 = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            setMaximumFromHours(calendar);
            timeValue2 = calendar.getTimeInMillis();
        } else if (operator.equals(Operator.IS) || operator.equals(Operator.IS_NOT) || operator.equals(Operator.ON_A_DATE) || operator.equals(Operator.NOT_ON_A_DATE) || operator.equals(Operator.BETWEEN) || operator.equals(Operator.NOT_BETWEEN)) {
            // The operand's text must be JSON with numeric startDate and endDate, or getLong
            // throws JSONException.
            JSONObject valueObject = new JSONObject(object.toString());
            timeValue1 = valueObject.getLong("startDate");
            timeValue2 = valueObject.getLong("endDate");
        } else if (operator.equals(Operator.BEFORE_A_DATE) || operator.equals(Operator.AFTER_A_DATE)) {
            JSONObject valueObject = new JSONObject(object.toString());
            // Only startDate is read; endDate stays at the current time.
            timeValue1 = valueObject.getLong("startDate");
        } else if (operator.equals(Operator.LAST_60_DAYS) || operator.equals(Operator.LAST_90_DAYS) || operator.equals(Operator.LAST_30_DAYS) || operator.equals(Operator.LAST_7_DAYS) || operator.equals(Operator.LAST_N_DAYS) || operator.equals(Operator.BEFORE_N_DAYS)) {
            int N_Days = 0;
            if (operator.equals(Operator.LAST_7_DAYS)) {
                N_Days = 7;
            } else if (operator.equals(Operator.LAST_30_DAYS)) {
                N_Days = 30;
            } else if (operator.equals(Operator.LAST_60_DAYS)) {
                N_Days = 60;
            } else if (operator.equals(Operator.LAST_90_DAYS)) {
                N_Days = 90;
            } else {
                // LAST_N_DAYS and BEFORE_N_DAYS get the same window here; a non-integer operand
                // throws NumberFormatException.
                N_Days = Integer.parseInt(object.toString());
            }
            calendar.set(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE),
                    calendar.getActualMaximum(Calendar.HOUR_OF_DAY),
                    calendar.getActualMaximum(Calendar.MINUTE),
                    calendar.getActualMaximum(Calendar.SECOND)
            );
            calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
            timeValue2 = calendar.getTimeInMillis();
            // Example for 7 days: the end is today at 23:59:59.999; minus 7 days plus 1 second
            // gives a start at 00:00:00.999 six days ago, so today and the six days before are
            // covered.
            calendar.add(Calendar.DAY_OF_MONTH, -N_Days);
            calendar.add(Calendar.SECOND, 1);
            timeValue1 = calendar.getTimeInMillis();
        } else if (operator.equals(Operator.LAST_1_HOURS) || operator.equals(Operator.LAST_12_HOURS) || operator.equals(Operator.LAST_24_HOURS) || operator.equals(Operator.LAST_N_HOURS)) {
            int N_hrs = 0;
            if (operator.equals(Operator.LAST_1_HOURS)) {
                N_hrs = 1;
            } else if (operator.equals(Operator.LAST_12_HOURS)) {
                N_hrs = 12;
            } else if (operator.equals(Operator.LAST_24_HOURS)) {
                N_hrs = 24;
            } else {
                N_hrs = Integer.parseInt(object.toString());
            }
            // Counts back from now with milliseconds cleared; endDate stays the current time.
            calendar.add(Calendar.HOUR, -N_hrs);
            timeValue1 = calendar.getTimeInMillis();
        } else if (operator.equals(Operator.NEXT_7_DAYS) || operator.equals(Operator.NEXT_30_DAYS) || operator.equals(Operator.NEXT_N_DAYS)) {
            int N_Days = 0;
            if (operator.equals(Operator.NEXT_7_DAYS)) {
                N_Days = 7;
            } else if (operator.equals(Operator.NEXT_30_DAYS)) {
                N_Days = 30;
            } else {
                N_Days = Integer.parseInt(object.toString());
            }
            // Day + 1 at midnight is the start of tomorrow, and leniency rolls month ends over.
            calendar.set(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE) + 1,
                    0, 0, 0
            );
            timeValue1 = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE, N_Days);
            // Example for 7 days: tomorrow 00:00:00 plus 7 days minus 1 second ends at
            // 23:59:59.000 seven days from today, covering tomorrow through that day.
            calendar.add(Calendar.SECOND, -1);
            timeValue2 = calendar.getTimeInMillis();
        }
        result.put("startDate", timeValue1);
        result.put("endDate", timeValue2);
        return result;
    }

    public static boolean isTimePicker(JSONObject meta){
        if (meta == null) {
            return false;
        }
        JSONObject componentDetails = meta.optJSONObject("componentDetails");
        if (componentDetails == null) {
            return false;
        }
        // getString throws JSONException if componentDetails exists without component_type.
        return "dateTimeInput".equals(componentDetails.getString("component_type"));
    }

    /*
     * Wraps a single picked moment as startDate. For a date-only picker (time mode off),
     * endDate is added at 23:59:59.999 after startDate, covering the rest of that day.
     */
    public static JSONObject wrapSingleMomentDate(long epochMillis, boolean timePicker) {
        JSONObject result = new JSONObject().put("startDate", epochMillis);
        if (!timePicker) {
            // The added span is 86,399,999 ms, one millisecond short of 24 hours, whatever the
            // time zone.
            long endOfDay = epochMillis
                    + TimeUnit.HOURS.toMillis(23)
                    + TimeUnit.MINUTES.toMillis(59)
                    + 59 * 1000
                    + 999;
            result.put("endDate", endOfDay);
        }
        return result;
    }

    /**
     * Sets the time fields to their largest values, giving 23:59:59.999 for the week and month
     * ends.
     */
    private static void setMaximumFromHours(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    private static void setMinimumFromHours(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }

    private static Long convertUnixTimeToWindowsTime(Long unixTime) {
        // Null, zero and negative values pass through unchanged, so the default startDate of 0
        // stays 0. Otherwise 1500 ms becomes 1 s, plus 11644473600, times 10^7, and milliseconds
        // below a second are dropped.
        if (unixTime != null && unixTime > 0) {
            unixTime /= 1000L;
            unixTime += 11644473600L;
            unixTime *= 10000000L;
        }
        return unixTime;
    }

    private static Object convertWindowsTimeToUnixTime(Long windowsTime) {
        // Integer division by 10^7 drops sub-second ticks, so the result is whole seconds
        // expressed in milliseconds; non-positive input is returned as is.
        if (windowsTime != null && windowsTime > 0) {
            windowsTime /= 10000000L;
            windowsTime -= 11644473600L;
            windowsTime *= 1000L;
        }
        return windowsTime;
    }

}
