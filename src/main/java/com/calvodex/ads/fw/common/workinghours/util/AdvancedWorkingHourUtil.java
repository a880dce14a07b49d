package com.calvodex.ads.fw.common.workinghours.util;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.workinghours.AdvancedWorkingHourHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedWorkingHourUtil {

    /**
     * Lazily cached on first call and never reloaded, so later changes to the product parameter
     * are not seen until restart.
     */
    private static Boolean isOptimisationNeeded = null;
    private static Boolean isMultipleAllowed = null;
    private static final String ALL_DAYS = "[1,2,3,4,5,6,7]";
    private static final String FULL_HOURS = "[\"0-24\"]";

    /**
     * Use this method to check whether working hours optimisation is needed
     * @return Boolean
     */
    public static Boolean getIsOptimisationNeeded() {
        if (isOptimisationNeeded == null) {
            isOptimisationNeeded = Boolean.parseBoolean(CommonUtil.getProductParamValue("FW_ADVANCED_WORKING_HOURS_IS_OPTIMISATION_NEEDED"));
        }
        return isOptimisationNeeded;
    }

    /**
     * Use this method to check whether multiple working hours is allowed
     * @return Boolean
     */
    public static Boolean getIsMultipleAllowed() {
        if (isMultipleAllowed == null) {
            String workingHoursType = CommonUtil.getProductParamValue("FW_ADVANCED_WORKING_HOURS_TYPE");
            // Only the value "multiple", in any case, enables multiple working hours. A missing
            // value means single.
            isMultipleAllowed = "multiple".equalsIgnoreCase(workingHoursType);
        }
        return isMultipleAllowed;
    }

    public enum DATE_FILTER_TYPE{
        ALL_HOURS, WORKING_HOURS, NON_WORKING_HOURS, CUSTOM_HOURS
    }

    /**
     * Use this method to get the non working hours
     * Returns working hours from 0-24 expects given working hrs
     *
     *@param workingHours contains list of working hours
     *       Eg. ["8-18","20-24"]
     *@return working hours except given working hrs
     *        Eg. ["0-8","18-20"]
     *@throws Exception
     */
    public static JSONArray getNonWorkingHours(JSONArray workingHours) throws Exception {
        // Null or empty working hours give no non-working hours, rather than the whole day.
        if(workingHours != null && workingHours.length() > 0){
            ArrayList<Integer> workingHoursArray = getIndividualHourList(workingHours);
            ArrayList<Integer> nonWorkingHours = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23));
            // Example: working ["8-18","20-24"] leaves 0-7 and 18-19, which format as
            // ["0-8","18-20"].
            nonWorkingHours.removeAll(workingHoursArray);
            return getFormattedRange(nonWorkingHours, false);
        }
        return new JSONArray();
    }

    /**
     * Use this method to get the non working days
     * Returns working days from 1-7 expects given working days
     *
     *@param workingDaysArray contains list of working days
     *       Eg. [2,3,5,7]
     *@return working day numbers except given working day numbers
     *        Eg. [1,4,6]
     */
    public static JSONArray getNonWorkingDays(JSONArray workingDaysArray) {
        JSONArray nonWorkingDaysArray = new JSONArray();
        // i walks days 1 to 7 and j walks the input. This works only if the input is sorted
        // ascending without duplicates.
        int i = 1 , j = 0;
        while(i < 8) {
            if(j < workingDaysArray.length()) {
                // Example: [2,3,5,7] gives [1,4,6]. An unsorted input stalls j and marks later
                // working days as non-working.
                int day = Integer.parseInt(workingDaysArray.get(j).toString());
                if (i == day) {
                    i++;
                    j++;
                } else {
                    nonWorkingDaysArray.put(i++);
                }
            } else {
                nonWorkingDaysArray.put(i++);
            }
        }
        return nonWorkingDaysArray;
    }

    /**
     * Used to return all the working and non working hours and days
     * @return all working and non working hours and days
     *       Eg.
     *       {
     *          workingHours : ["9-18", "20-24"],
     *          workingDays : [2,3,5,6,7],
     *          nonWorkingHours : ["0-9", "18-20"],
     *          nonWorkingDays : [1,4]
     *       }
     *@throws Exception
     */
    public static JSONObject getAllWorkingHours() throws Exception {
        JSONObject finalResult = new JSONObject();
        JSONObject result = ((AdvancedWorkingHourHandler) ObjectFactory.getInstance().getImpl("WORKING_HOURS_IMPL_CLASS")).getDefaultWorkingHour();
        JSONArray workingHours = result.getJSONArray("workingHours");
        JSONArray workingDays = result.getJSONArray("workingDays");
        finalResult.put("workingHours", workingHours);
        finalResult.put("workingDays", workingDays);
        finalResult.put("nonWorkingHours", getNonWorkingHours(workingHours));
        finalResult.put("nonWorkingDays", getNonWorkingDays(workingDays));
        return finalResult;
    }

    /**
     * Use this method to check whether the current time falls under Working hours filter
     * @param days Array of days that needed to be filtered ex: [1,2,5]
     * @param hours Array with start and end hour ex: ["0-2", "5-7"]
     * @param type DATE_FILTER_TYPE
     * @return  Boolean value of status
     */
    public static Boolean isCurrentTimeInWHFilter(JSONArray days, JSONArray hours, long type,String timeZone) {
        // Every day at full hours matches whatever the filter type, so non-working filters also
        // return true here.
        if (days.toString().equals(ALL_DAYS) && hours.toString().equals(FULL_HOURS))
            return true;
        // CUSTOM_HOURS matches like WORKING_HOURS. Every other type value inverts the match.
        if(type == DATE_FILTER_TYPE.WORKING_HOURS.ordinal() || type == DATE_FILTER_TYPE.CUSTOM_HOURS.ordinal())
            return checkCurrentTimeInWHFilter(days, hours, timeZone);
        else
            return !checkCurrentTimeInWHFilter(days, hours, timeZone);
    }

    /**
     * Gets the formatted Hours Range
     * @param hourList list of hours to be converted to ranges
     * @param isRangeForDB flag used to generate the start exclusive of the range for db operation
     * @return JSONArray of hour ranges
     */
    private static JSONArray getFormattedRange(ArrayList<Integer> hourList, boolean isRangeForDB) {
        JSONArray resultHours = new JSONArray();
        int start = -1;
        int addition = 1;
        if(isRangeForDB){
            addition = 1;
        }
        // An empty list leaves lastHour at -1, so the method returns an empty array.
        int lastHour = hourList.size() > 0 ? hourList.get(hourList.size() - 1) : -1;
        // Each hour is compared with its successor, and the last hour is closed after the loop.
        // Example: [0..7,18,19] gives ["0-8","18-20"].
        for(int i=0;i<hourList.size()-1;i++){
            int hour = hourList.get(i);
            if(start == -1) {
                if (hour + 1 != hourList.get(i + 1)) {
                    resultHours.put(hour + "-" + (hour + addition));
                } else {
                    start = hour;
                }
            } else {
                if(hour + 1 != hourList.get(i + 1)){
                    resultHours.put(start + "-" + (hour + addition));
                    start = -1;
                }
            }
        }
        if(lastHour != -1) {
            if (start == -1) {
                resultHours.put(lastHour + "-" + (lastHour + addition));
            } else {
                resultHours.put(start + "-" + (lastHour + addition));
            }
        }
        return resultHours;
    }

    /**
     * Used to get the list of individual hours from the working hrs
     * @param ranges Ex: ["8-18","20-24"]
     * @return  Ex: [8,9,10,11,12,13,14,15,16,17,20,21,22,23]
     * @throws Exception
     */
    public static ArrayList<Integer> getIndividualHourList(JSONArray ranges) throws Exception {
        ArrayList<Integer> rangeList = new ArrayList<>();
        for(int i = 0; i < ranges.length(); i++){
            String withHyphen = ranges.get(i).toString();
            String[] individualHours = withHyphen.split("-");
            int start = Integer.parseInt(individualHours[0]);
            int end = Integer.parseInt(individualHours[1]);
            // Both ends must be in 0..24, otherwise status code 7427 is thrown. A start at or
            // above the end adds no hours.
            if(end > 24 || end < 0 || start > 24 || start < 0) {
                throw com.calvodex.ads.fw.common.response.BaseStatusCode.getBaseStatusCode(7427);
            }
            // Ranges are end-exclusive, so "20-24" adds 20 to 23. Overlapping ranges are merged by
            // the contains check.
            for(int j = start; j < end; j++){
                if(!rangeList.contains(j)) {
                    rangeList.add(j);
                }
            }
        }
        Collections.sort(rangeList);
        return rangeList;
    }

    /**
     * Helper method to check whether the current time falls under Working hours filter
     * @param daysArray Array of days that needed to be filtered
     * @param hoursArray Array with start and end hour
     * @return  Boolean value of status
     */
    private static Boolean checkCurrentTimeInWHFilter(JSONArray daysArray, JSONArray hoursArray,String timeZone) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the same numbering the stored days
        // use.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Boolean isDayEqualsToCurrentDay=false;
        Boolean isTimeEqualsToCurrentTime=false;
        for (Object item : daysArray) {
            if (Integer.parseInt(item.toString()) == day) {
                isDayEqualsToCurrentDay = true;
                break;
            }
        }
        for (Object item : hoursArray) {
            String[] splitted=item.toString().split("-");
            // The start hour is inclusive and the end exclusive, so "9-18" matches 9:00 through
            // 17:59.
            if (Integer.parseInt(splitted[0])<=hour && Integer.parseInt(splitted[1])>hour) {
                isTimeEqualsToCurrentTime = true;
                break;
            }
        }
        return isDayEqualsToCurrentDay && isTimeEqualsToCurrentTime;
    }

    /**
     * Use this method to get the formatted DateTimeFilterAsString
     * This method will returns  ALL_HOURS|WORKING_HOURS|NON_WORKINGS_HOURS for given index
     * @param dateTimeFilter Working hours index
     * @return  dateTimeFilterString
     */
    public static String getDateTimeFilterAsString(Long dateTimeFilter) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getDefaultLocale());
        // Any value other than WORKING_HOURS or NON_WORKING_HOURS, including CUSTOM_HOURS, is
        // labelled as all hours.
        if(dateTimeFilter == DATE_FILTER_TYPE.WORKING_HOURS.ordinal()){
            return rb.getString("ads.export.working_hours");
        } else if(dateTimeFilter == DATE_FILTER_TYPE.NON_WORKING_HOURS.ordinal()){
            return rb.getString("ads.export.non_working_hours");
        }
        return rb.getString("ads.export.all_hours");
    }

    /**
     * Use this method to get the formatted DateTimeFilterRange with active hours and days
     * This method will returns range of working hours and days for insisted input
     * @param dateTimeFilter Working hours index
     * @return date ranged active hours and days
     *        (hour1 | hour2) \n (day1 | day2) \n
     *      EX: (00-10 | 14-21)
     *          (sun | mon)
     * @throws Exception
     */
    public static String getDateTimeFilterHoursRange(Long dateTimeFilter) throws Exception {
        AdvancedWorkingHourHandler advancedWorkingHourHandler = (AdvancedWorkingHourHandler) ObjectFactory.getInstance().getImpl("WORKING_HOURS_IMPL_CLASS");
        if(advancedWorkingHourHandler == null) {
            return null;
        }
        JSONObject defaultData = advancedWorkingHourHandler.getDefaultWorkingHour();
        JSONArray workingDays = defaultData.getJSONArray("workingDays");
        JSONArray workingHours = defaultData.getJSONArray("workingHours");
        if(dateTimeFilter == DATE_FILTER_TYPE.WORKING_HOURS.ordinal()){
            return getHoursRangeString(workingDays, workingHours);
        } else if(dateTimeFilter == DATE_FILTER_TYPE.NON_WORKING_HOURS.ordinal()){
            // With every day at full hours there is no non-working time, so the working range is
            // shown instead.
            if(workingDays.toString().equals(ALL_DAYS) && workingHours.toString().equals(FULL_HOURS)) {
                return getHoursRangeString(workingDays, workingHours);
            }
            String daysString = getHoursRangeString(workingDays, getNonWorkingHours(workingHours));
            // The output has two parts: non-working hours on working days, then whole non-working
            // days at 0-24. A newline is added only when the first part is not empty.
            return daysString + (daysString.length() > 0 ? "\n" : "") + getHoursRangeString(getNonWorkingDays(workingDays), new JSONArray().put("0-24"));
        }
        return null;
    }

    /**
     * Retrieves the hours range String from the active hours and days
     * @param workingDays Active Days JSONArray
     * @param workingHours Active Hours JSONArray
     * @return HoursRange hours range string
     */
    private static String getHoursRangeString(JSONArray workingDays, JSONArray workingHours) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getDefaultLocale());
        if(workingDays.length() > 0 && workingHours.length() > 0){
            String[] days = {"ads.common.text.sun", "ads.common.text.mon", "ads.common.text.tue", "ads.common.text.wed", "ads.common.text.thu", "ads.common.text.fri", "ads.common.text.sat"};
            StringBuilder result = new StringBuilder();
            result.append("( ");
            for (Object item : workingHours) {
                result.append(item + " " + rb.getString("ads.export.hour"));
                // The separator is left out for any entry equal to the last entry, so a repeated
                // final value also drops its separator.
                if (!workingHours.getString(workingHours.length() - 1).equals(item)) {
                    result.append(" | ");
                }
            }
            result.append(" )");
            result.append("\n( ");
            for (Object item : workingDays) {
                // Day numbers 1 to 7 index the names Sunday to Saturday. The cast assumes the
                // array holds Integer values.
                result.append(rb.getString(days[(Integer) item - 1]));
                if (workingDays.getInt(workingDays.length() - 1) != (Integer) item) {
                    result.append(" | ");
                }
            }
            result.append(" )");

            return result.toString();
        }
        return "";
    }

    public static boolean hasSameWorkingDays(JSONArray oldWorkingDays, JSONArray newWorkingDays){
        // The day numbers are compared as sets, in any order.
        return JSONUtil.jsonArrayToSetLong(oldWorkingDays).equals(JSONUtil.jsonArrayToSetLong(newWorkingDays));
    }

    /**
     * Equal length and each old range being present in the new array count as the same hours, in
     * any order.
     */
    public static boolean hasSameWorkingHours(JSONArray oldWorkingHours, JSONArray newWorkingHours){
        if(oldWorkingHours.length() != newWorkingHours.length())
            return false;
        List<Object> newWorkingHoursList = newWorkingHours.toList();
        for(int i = 0 ; i < oldWorkingHours.length() ; i++){
            if(!newWorkingHoursList.contains(oldWorkingHours.get(i)))
                return false;
        }
        return true;
    }
}
