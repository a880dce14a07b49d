/*
 * Builds a query Criteria on a time column from a match criteria id and the dateValue inherited
 * from RFAccountExpires. Each id selects how a start time and an end time are computed, either
 * from the current moment truncated to whole seconds or from dateValue. The id then decides the
 * final Criteria. It is either a direct comparison with dateValue, a single ColumnFilterHandler
 * comparator on one bound, or a BETWEEN range over both bounds.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RFPwdExpiryDate extends RFAccountExpires {

    public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
        Criteria criteria = null;
        // The bounds default to 0 and now, so branches that set only timeValue1 keep the current
        // moment as the end.
        Long timeValue1 = 0L;
        Long timeValue2 = 0L;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        calendar.set(Calendar.MILLISECOND, 0);
        timeValue2 = calendar.getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (matchCriteriaId == 16) {
            Calendar cal = (Calendar) calendar.clone();
            // Steps back to the first day of the week, using the calendar's configured first day.
            // For example, with Sunday first and today Wednesday, (4 - 1 + 7) % 7 = 3 days back
            // reaches Sunday at 00:00:00. The end is six days later, Saturday at 23:59:59.
            cal.add(Calendar.DAY_OF_WEEK, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7));
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.HOUR_OF_DAY, 00);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);
            timeValue1 = cal.getTimeInMillis();
            Calendar cal2 = (Calendar) cal.clone();
            cal2.add(Calendar.DAY_OF_YEAR, 6);
            cal2.set(Calendar.MILLISECOND, 0);
            cal2.set(Calendar.HOUR_OF_DAY, 23);
            cal2.set(Calendar.MINUTE, 59);
            cal2.set(Calendar.SECOND, 59);

            timeValue2 = cal2.getTimeInMillis();
        } else if (matchCriteriaId == 15) {
            Calendar currentMonthBefore = (Calendar) calendar.clone();
            // Moving back by (date - 1) days reaches the 1st of the month; on the 17th, for
            // example, that is 16 days back.
            currentMonthBefore.add(Calendar.DATE, -(currentMonthBefore.get(Calendar.DATE) - 1));
            currentMonthBefore.set(Calendar.MILLISECOND, 0);
            currentMonthBefore.set(Calendar.HOUR_OF_DAY, 00);
            currentMonthBefore.set(Calendar.MINUTE, 00);
            currentMonthBefore.set(Calendar.SECOND, 00);

            timeValue1 = currentMonthBefore.getTimeInMillis();
            Calendar currentMonthAfter = (Calendar) currentMonthBefore.clone();

            currentMonthAfter.set(Calendar.MILLISECOND, 0);
            currentMonthAfter.add(Calendar.MONTH, 1); // adding 1 month to current month
            currentMonthAfter.set(Calendar.DATE, 1); // setting the date to the first date
            // Worked example: from March 1, adding a month gives April 1, and going back one day
            // gives March 31, so the range ends March 31 at 23:59:59.
            currentMonthAfter.add(Calendar.DATE, -1); // got the last date of the current month.
            currentMonthAfter.set(Calendar.HOUR_OF_DAY, 23);
            currentMonthAfter.set(Calendar.MINUTE, 59);
            currentMonthAfter.set(Calendar.SECOND, 59);

            timeValue2 = currentMonthAfter.getTimeInMillis();
        }else if (matchCriteriaId == 17
                || matchCriteriaId == 18
                || matchCriteriaId == 19
                || matchCriteriaId == 27) {
            int N_Days = 7;
            if( matchCriteriaId == 18) {
                N_Days = 30;
            }else if(matchCriteriaId == 17) {
                N_Days = 7;
            }else if(matchCriteriaId == 19
                    || matchCriteriaId == 27 ) {
                // dateValue must parse as an int here. Non-numeric text throws
                // NumberFormatException, which this method does not catch.
                N_Days = Integer.valueOf(dateValue);
            }

            Calendar cal = (Calendar) calendar.clone();
            // The start is exactly N days before now and keeps the current time of day. For
            // example, id 18 at 10:15:00 spans from 10:15:00 thirty days earlier up to now.
            cal.add(Calendar.DATE, -N_Days);
            timeValue1 = cal.getTimeInMillis();

        } else if (matchCriteriaId == 21) {
            Calendar yesterdayMorning = (Calendar) calendar.clone();
            // Subtracting one from the day of month on the 1st relies on Calendar's default
            // lenient mode, which rolls into the last day of the previous month.
            yesterdayMorning.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) - 1, 00, 00, 00);
            yesterdayMorning.set(Calendar.MILLISECOND, 0);
            timeValue1 = yesterdayMorning.getTimeInMillis();
            Calendar yesterdayEvening = (Calendar) calendar.clone();
            yesterdayEvening.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) - 1, 23, 59, 59);
            yesterdayEvening.set(Calendar.MILLISECOND, 0);
            timeValue2 = yesterdayEvening.getTimeInMillis();
        } else if (matchCriteriaId == 20) {
            Calendar today = (Calendar) calendar.clone();
            today.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            today.set(Calendar.MILLISECOND, 0);
            timeValue1 = today.getTimeInMillis();
            Calendar todayEvening = (Calendar) calendar.clone();
            todayEvening.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            todayEvening.set(Calendar.MILLISECOND, 0);
            timeValue2 = todayEvening.getTimeInMillis();
        }else if (matchCriteriaId == 1 || matchCriteriaId == 3) {
            // compared directly against dateValue below
        }
        else {
            // Reached by every id not handled above, including 10 to 13. The two bounds come from
            // dateValue with offsets 0 and 24.
            timeValue1 = DateTimeUtil.getSystemTimeFromDate(dateValue, 0);
            timeValue2 = DateTimeUtil.getSystemTimeFromDate(dateValue, 24);
        }
        if(matchCriteriaId == 1 || matchCriteriaId == 3){
            criteria = new Criteria(column, dateValue, ColumnFilterHandler.getComparator(matchCriteriaId));
        } else {
            // One-sided comparisons also exclude rows whose column holds 0 or -1. Ids 10, 13 and
            // 27 compare against the start, while 11 and 12 compare against the end.
            if(matchCriteriaId == 10 || matchCriteriaId == 13 || matchCriteriaId == 27) {
                criteria = new Criteria(column, timeValue1, ColumnFilterHandler.getComparator(matchCriteriaId));
                criteria = criteria.and(new Criteria(column,0,QueryConstants.NOT_EQUAL));
                criteria = criteria.and(new Criteria(column,-1,QueryConstants.NOT_EQUAL));
            }else if(matchCriteriaId == 12 || matchCriteriaId == 11) {
                criteria = new Criteria(column, timeValue2, ColumnFilterHandler.getComparator(matchCriteriaId));
                criteria = criteria.and(new Criteria(column,0,QueryConstants.NOT_EQUAL));
                criteria = criteria.and(new Criteria(column,-1,QueryConstants.NOT_EQUAL));
            }else{
                // Ids 15 to 21, and any other id not handled earlier, end here and match the
                // column between the two computed bounds.
                criteria = new Criteria(column, new Long[]{timeValue1,timeValue2}, QueryConstants.BETWEEN);
            }
        }
        return criteria;
    }
}
