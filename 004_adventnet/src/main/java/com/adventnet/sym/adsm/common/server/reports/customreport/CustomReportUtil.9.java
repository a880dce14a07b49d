package com.adventnet.sym.adsm.common.server.reports.customreport;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Builds LDAP filter strings for date-based report criteria, keyed by numeric match-criteria ids,
 * and classifies report ids into the AD search id and the custom report range.
 */
public class CustomReportUtil {

	public static final Integer ADSEARCH_REPORT_ID = 20000;
	public static final Integer CUSTOM_REPORT_ID_RANGE_START = 20001;
	public static final Integer CUSTOM_REPORT_ID_RANGE_END = 30000;

	/**
	 * Returns a filter on ldapName for the criterion in timePeriodProps, with ranges ending no
	 * later than now. On any parse or calendar failure inside the try, the stack trace is printed
	 * and "" is returned. An unparsable or missing dateCriteriaId throws before the try, so it
	 * reaches the caller.
	 */
	public static String getTimebasedLDAPQuery(HashMap timePeriodProps,String ldapName,Integer reportId,AdventNetResourceBundle rb)
	{
		String ldapQuery = "";
		String timeValue = "";
		Integer matchCriteriaId=Integer.parseInt((String)timePeriodProps.get("dateCriteriaId"));
		String startDate=(String)timePeriodProps.get("startDate");
		String endDate=(String)timePeriodProps.get("endDate");
		String valofndays = (String) timePeriodProps.get("ndaysval");
		try{
		SimpleDateFormat inputDateFormat= new SimpleDateFormat("dd-MMM-yyyy",java.util.Locale.US);
		SimpleDateFormat outputDateFormat= new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);
		// startDate and endDate must be "dd-MMM-yyyy" with US month names, such as "10-Mar-2024",
		// even for criteria that never use them. A missing or malformed value fails here, so the
		// result is "".
		Date date=inputDateFormat.parse(startDate);
		startDate=outputDateFormat .format(date);
		date=inputDateFormat.parse(endDate);
		endDate=outputDateFormat.format(date);
		//format based ldapQuery
		if (ldapName.equalsIgnoreCase("whenCreated") || ldapName.equalsIgnoreCase("whenChanged")) {
			return CustomReportUtil.getFormatBasedLdapQuery(matchCriteriaId, startDate, endDate, valofndays, ldapName, rb);
		}
	    
		SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		// Drops milliseconds so "now" and every bound derived from it fall on whole seconds.
		calendar.set(Calendar.MILLISECOND, 0);
		long timeValue1 = 0L;
		long timeValue2 = DateTimeUtil.getFileTime(calendar.getTimeInMillis());
		long currentTime = timeValue2; //timeValue2 contains the current time in LDAP Format
		if(matchCriteriaId == 16){
			Calendar firstDay = (Calendar) calendar.clone();
			// Moves back to the calendar's first day of the week, which depends on the default
			// locale. With Sunday (1) first and today Wednesday (4), it adds 1-4 = -3 days.
			firstDay.add(Calendar.DAY_OF_WEEK,(firstDay.getFirstDayOfWeek()-firstDay.get(Calendar.DAY_OF_WEEK)));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			// Sunday plus 6 days gives Saturday, so the range covers the whole current week up to
			// 23:59:59.
			lastDay.add(Calendar.DAY_OF_YEAR, 6);
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if(matchCriteriaId == 15){
			Calendar firstDay = (Calendar) calendar.clone();
			// Moves to the 1st of the month. On the 17th it adds -(17-1) = -16 days.
			firstDay.add(Calendar.DAY_OF_MONTH,-(firstDay.get(Calendar.DATE)-1));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.set(Calendar.MILLISECOND,0);
			// From the 1st, adding a month, setting day 1 and stepping back a day gives the
			// month's last day. Feb 1 becomes Mar 1, then Feb 28 or 29.
			lastDay.add(Calendar.MONTH, 1);
			lastDay.set(Calendar.DATE, 1);
			lastDay.add(Calendar.DATE, -1);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if((matchCriteriaId == 18) || (matchCriteriaId == 17) || (matchCriteriaId == 19 || matchCriteriaId == 27)){
			int N_Days = 7;
			if(matchCriteriaId == 18){
				N_Days = 30;
			}
			else if(matchCriteriaId == 17){
				N_Days = 7;
			}
			else if(matchCriteriaId == 19 || matchCriteriaId == 27){
				// For criteria 19 and 27 the day count comes from "ndaysval". If that value is
				// null or not a number, the exception is caught and "" is returned.
				N_Days = Integer.valueOf(valofndays);
			}
			Calendar temp = (Calendar) calendar.clone();
			// The start is exactly N days before now, keeping the current time of day. The end
			// stays at now.
			temp.add(Calendar.DATE, -N_Days);
			timeValue1 = DateTimeUtil.getFileTime(temp.getTimeInMillis());
		}
		else if(matchCriteriaId == 20){
			Calendar today = (Calendar) calendar.clone();
			today.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
			today.set(Calendar.MILLISECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(today.getTimeInMillis());
			
			Calendar todayEnd = (Calendar) calendar.clone();
			todayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
			todayEnd.set(Calendar.MILLISECOND, 0);
			timeValue2 = DateTimeUtil.getFileTime(todayEnd.getTimeInMillis());
		}
		else if(matchCriteriaId == 21){
			Calendar yesterday = (Calendar) calendar.clone();
			// On the 1st, day 0 is accepted by the lenient calendar and becomes the last day of
			// the previous month.
			yesterday.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) - 1, 0, 0, 0);
			yesterday.set(Calendar.MILLISECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(yesterday.getTimeInMillis());
			
			Calendar yesterdayEnd = (Calendar) calendar.clone();
			yesterdayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) - 1, 23, 59, 59);
			yesterdayEnd.set(Calendar.MILLISECOND, 0);
			timeValue2 = DateTimeUtil.getFileTime(yesterdayEnd.getTimeInMillis());
		}
		else
		{	
			if(matchCriteriaId == 52) {
				Date d1 = formatter1.parse(startDate); 
				// The start is one day (86,400,000 ms) before local midnight of startDate. For
				// 2024-03-10 it is 2024-03-09 00:00.
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime((d1.getTime() - 24 * 60 * 60 * 1000));
				d1 = formatter1.parse(endDate); 
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(d1);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			} else {
				Date d1 = formatter1.parse(startDate); 
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime((d1.getTime() - 24 * 60 * 60 * 1000));
				d1 = formatter1.parse(endDate); 
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(d1);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			}
			
		
		}
		// No bound may lie in the future. An end computed past now, such as the rest of this week
		// or month, is clamped to now.
		if(timeValue2 > currentTime){
			timeValue2 = currentTime;
		}
		// Criteria 10, 27 and 28 match values at or before the start bound only. For 27 that means
		// at least N days ago.
		if((matchCriteriaId == 10) || (matchCriteriaId == 27) || (matchCriteriaId == 28)){
			ldapQuery = "("+ldapName+"<="+timeValue1+")";
		}
		else if(matchCriteriaId == 13){
			ldapQuery = "("+ldapName+">="+timeValue1+")";
		}
		else if((matchCriteriaId == 12) || (matchCriteriaId == 29)){
			// Criteria 12 and 29 match values at or after the end bound, which is at most now.
			ldapQuery = "("+ldapName+">="+timeValue2+")";
		}
		else if(matchCriteriaId == 11){
			ldapQuery = "("+ldapName+"<="+timeValue2+")";
		}
		// pwdLastSet for reports 25 and 26: the value lies strictly between both bounds
		else if((ldapName.equalsIgnoreCase("pwdLastSet")) && (reportId == 25 || reportId == 26))
		{
			ldapQuery = "(!("+ldapName+"<="+timeValue1+"))"+"(!("+ldapName+">="+timeValue2+"))";
		}
		else{
			// Every other criterion matches the closed range from timeValue1 to timeValue2.
			ldapQuery = "(&("+ldapName+">="+timeValue1+")"+"("+ldapName+"<="+timeValue2+"))";
		}
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ldapQuery;
	}
/**
 * Time based for future dates
 */
	
	public static String getFutureTimebasedLDAPQuery(HashMap timePeriodProps,String ldapName,Integer reportId,AdventNetResourceBundle rb)
	{
		String ldapQuery = "";
		String timeValue = "";
		Integer matchCriteriaId=Integer.parseInt((String)timePeriodProps.get("dateCriteriaId"));
		String startDate=(String)timePeriodProps.get("startDate");
		String endDate=(String)timePeriodProps.get("endDate");
		String valofndays = (String) timePeriodProps.get("ndaysval");
		try{
		SimpleDateFormat inputDateFormat= new SimpleDateFormat("dd-MMM-yyyy",java.util.Locale.US);
		SimpleDateFormat outputDateFormat= new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);
		Date date=inputDateFormat.parse(startDate);
		startDate=outputDateFormat .format(date);
		date=inputDateFormat.parse(endDate);
		endDate=outputDateFormat.format(date);
		//format based ldapQuery
		if (ldapName.equalsIgnoreCase("whenCreated") || ldapName.equalsIgnoreCase("whenChanged")) {
			return CustomReportUtil.getFormatBasedLdapQuery(matchCriteriaId, startDate, endDate, valofndays, ldapName, rb);
		}
	    
		SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		calendar.set(Calendar.MILLISECOND, 0);
		long timeValue1 = 0L;
		long timeValue2 = DateTimeUtil.getFileTime(calendar.getTimeInMillis());
		// In this method, "now" is the lower limit instead of the upper one.
		long currentTime = timeValue2; //timeValue2 contains the current time in LDAP Format
		if(matchCriteriaId == 16){
			Calendar firstDay = (Calendar) calendar.clone();
			firstDay.add(Calendar.DAY_OF_WEEK,(firstDay.getFirstDayOfWeek()-firstDay.get(Calendar.DAY_OF_WEEK)));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.add(Calendar.DAY_OF_YEAR, 6);
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if(matchCriteriaId == 15){
			Calendar firstDay = (Calendar) calendar.clone();
			firstDay.add(Calendar.DAY_OF_MONTH,-(firstDay.get(Calendar.DATE)-1));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.add(Calendar.MONTH, 1);
			lastDay.set(Calendar.DATE, 1);
			lastDay.add(Calendar.DATE, -1);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if(matchCriteriaId == 34){
			Calendar firstDay = (Calendar) calendar.clone();
			// Criterion 34 first jumps two months ahead and then to the 1st of that month. From
			// Jan 15 the start is Mar 1.
			firstDay.add(Calendar.MONTH, 2);
			firstDay.add(Calendar.DAY_OF_MONTH,-(firstDay.get(Calendar.DATE)-1));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.set(Calendar.MILLISECOND,0);
			// The end adds two more months to that 1st and steps back a day. Starting from Mar 1
			// it reaches Apr 30, so the range spans two whole months.
			lastDay.add(Calendar.MONTH, 2);
			lastDay.set(Calendar.DATE, 1);
			lastDay.add(Calendar.DATE, -1);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if((matchCriteriaId == 35) || (matchCriteriaId == 33) || (matchCriteriaId == 32)){
			int N_Days = 7;
			if(matchCriteriaId == 33){
				N_Days = 30;
			}
			else if(matchCriteriaId == 32){
				N_Days = 7;
			}
			else if(matchCriteriaId == 35){
				N_Days = Integer.valueOf(valofndays);
			}
			
			Calendar temp1 = (Calendar) calendar.clone();
			// The end is the last second of the day N days ahead. The start stays 0 and is raised
			// to now below.
			temp1.add(Calendar.DATE, N_Days);
			temp1.set(Calendar.HOUR_OF_DAY, 23);
			temp1.set(Calendar.MINUTE, 59);
			temp1.set(Calendar.SECOND, 59);
			timeValue2 = DateTimeUtil.getFileTime(temp1.getTimeInMillis());
		}
		else if(matchCriteriaId == 20){
			Calendar today = (Calendar) calendar.clone();
			today.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
			today.set(Calendar.MILLISECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(today.getTimeInMillis());
			
			Calendar todayEnd = (Calendar) calendar.clone();
			todayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
			todayEnd.set(Calendar.MILLISECOND, 0);
			timeValue2 = DateTimeUtil.getFileTime(todayEnd.getTimeInMillis());
		}
	
		else if(matchCriteriaId == 31){
			Calendar tomorrow = (Calendar) calendar.clone();
			// On the last day of a month, day+1 rolls over to the 1st of the next month.
			tomorrow.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)+ 1, 0, 0, 0);
			tomorrow.set(Calendar.MILLISECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(tomorrow.getTimeInMillis());
			
			Calendar tomorrowEnd = (Calendar) calendar.clone();
			tomorrowEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)+ 1, 23, 59, 59);
			tomorrowEnd.set(Calendar.MILLISECOND, 0);
			timeValue2 = DateTimeUtil.getFileTime(tomorrowEnd.getTimeInMillis());
		}
		
		else
		{	
			if(matchCriteriaId == 52) {
				Date d1 = formatter1.parse(startDate); 
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime((d1.getTime() - 24 * 60 * 60 * 1000));
				d1 = formatter1.parse(endDate); 
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(d1);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			} else {
				Date d1 = formatter1.parse(startDate); 
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime((d1.getTime() - 24 * 60 * 60 * 1000));
				d1 = formatter1.parse(endDate); 
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(d1);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			}
			
		
		}
		// No bound may lie in the past. Ranges that started earlier, such as this week, begin at
		// now.
		if(timeValue1 < currentTime){
			timeValue1 = currentTime;
		}
		
		if(matchCriteriaId == 13){
			ldapQuery = "("+ldapName+">="+timeValue1+")";
		}
		else if((matchCriteriaId == 12) || (matchCriteriaId == 29)){
			ldapQuery = "("+ldapName+">="+timeValue2+")";
		}
		else{
			ldapQuery = "(&("+ldapName+">="+timeValue1+")"+"("+ldapName+"<="+timeValue2+"))";
		}
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ldapQuery;
	}

	/**
	 * Same criteria as the numeric builders, but the bounds are yyyyMMddHHmmss strings with ".0Z"
	 * appended. Start and end dates arrive as "yyyy-MM-dd". No clamp to now is applied here.
	 */
	public static String getFormatBasedLdapQuery(Integer matchCriteriaId,String startDate,String endDate,String valofndays,String ldapName,AdventNetResourceBundle rb)
	{
		String ldapQuery = "";
		
		try{
		SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);
		SimpleDateFormat formatter2=new SimpleDateFormat("yyyyMMddHHmmss",java.util.Locale.US);
	    
	   Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		calendar.set(Calendar.MILLISECOND, 0);
		
		Date current=new Date(System.currentTimeMillis());
		String currentValue=formatter2.format(current);
		// Appending ".0Z" gives values such as "20240310153000.0Z".
		currentValue=currentValue+".0Z";
		String s1="";
		// The end bound defaults to now and the start bound to "". Branches that set only s1
		// therefore keep now as their end.
		String s2 = formatter2.format(calendar.getTimeInMillis());
		s2=s2+".0Z";
		
		
		if(matchCriteriaId == 16){
		
			Calendar firstDay = (Calendar) calendar.clone();
			firstDay.add(Calendar.DAY_OF_WEEK,(firstDay.getFirstDayOfWeek()-firstDay.get(Calendar.DAY_OF_WEEK)));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			current=new Date(firstDay.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";
		
		
		Calendar lastDay = (Calendar) firstDay.clone();
		lastDay.add(Calendar.DAY_OF_YEAR, 6);
		lastDay.set(Calendar.MILLISECOND,0);
		lastDay.set(Calendar.HOUR_OF_DAY,23);
		lastDay.set(Calendar.MINUTE,59);
		lastDay.set(Calendar.SECOND,59);
		current=new Date(lastDay.getTimeInMillis());
	    s2=formatter2.format(current);
	    s2=s2+".0Z";
		}
		else if(matchCriteriaId == 15){
			Calendar firstDay = (Calendar) calendar.clone();
			firstDay.add(Calendar.DAY_OF_MONTH,-(firstDay.get(Calendar.DATE)-1));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			current=new Date(firstDay.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.add(Calendar.MONTH, 1);
			lastDay.set(Calendar.DATE, 1);
			lastDay.add(Calendar.DATE, -1);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			current=new Date(lastDay.getTimeInMillis());
		    s2=formatter2.format(current);
		    s2=s2+".0Z";
		}
		else if((matchCriteriaId == 18) || (matchCriteriaId == 17) || (matchCriteriaId == 19 || matchCriteriaId == 27)){
			int N_Days = 7;
			if(matchCriteriaId == 18){
				N_Days = 30;
			}
			else if(matchCriteriaId == 17){
				N_Days = 7;
			}
			else if(matchCriteriaId == 19 || matchCriteriaId == 27){
				N_Days = Integer.valueOf(valofndays);
			}
			Calendar temp = (Calendar) calendar.clone();
			temp.add(Calendar.DATE, -N_Days);
			current=new Date(temp.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";

		}
		
		else if(matchCriteriaId == 20){
			Calendar today = (Calendar) calendar.clone();
			today.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DATE), 0, 0, 0);
			today.set(Calendar.MILLISECOND, 0);
			current=new Date(today.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";
			Calendar todayEnd = (Calendar) calendar.clone();
			todayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DATE), 23, 59, 59);
			todayEnd.set(Calendar.MILLISECOND, 0);
			current=new Date(todayEnd.getTimeInMillis());
		    s2=formatter2.format(current);
		    s2=s2+".0Z";
		}
		else if(matchCriteriaId == 21){
			Calendar yesterday = (Calendar) calendar.clone();
			yesterday.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DATE) - 1, 0, 0, 0);
			yesterday.set(Calendar.MILLISECOND, 0);
			current=new Date(yesterday.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";
			Calendar yesterdayEnd = (Calendar) calendar.clone();
			yesterdayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DATE) - 1, 23, 59, 59);
			yesterdayEnd.set(Calendar.MILLISECOND, 0);
			current=new Date(yesterdayEnd.getTimeInMillis());
		    s2=formatter2.format(current);
		    s2=s2+".0Z";
		}
		else
		{	
			if(matchCriteriaId == 52 || matchCriteriaId == 36) {
				// Unlike the numeric builders, the start is midnight of startDate itself, with no
				// day subtracted.
				Date d1=formatter1.parse(startDate); 
				long d8=d1.getTime();
				d1= new Date(d8);
				current=d1;
			    s1=formatter2.format(current);
			    s1=s1+".0Z";
				 d1 = formatter1.parse(endDate); 
				 Calendar endoftheDay = (Calendar) calendar.clone();
				 endoftheDay.setTime(d1);
				 endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), 
							endoftheDay.get(Calendar.DATE), 23, 59, 59);
				 endoftheDay.set(Calendar.MILLISECOND, 0);

				 current=new Date(endoftheDay.getTimeInMillis());

				 s2=formatter2.format(current);
			     s2=s2+".0Z";
				
			} else {
				Date d1=formatter1.parse(startDate); 
				long d8=d1.getTime();
				d1= new Date(d8);
				current=d1;
			    s1=formatter2.format(current);
			    s1=s1+".0Z";
				 d1 = formatter1.parse(endDate); 
				 Calendar endoftheDay = (Calendar) calendar.clone();
				 endoftheDay.setTime(d1);
				 endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), 
							endoftheDay.get(Calendar.DATE), 23, 59, 59);
				 endoftheDay.set(Calendar.MILLISECOND, 0);

				 current=new Date(endoftheDay.getTimeInMillis());

				 s2=formatter2.format(current);
			     s2=s2+".0Z";
				
			
			}
		
		}
		
		// Criteria 10, 27 and 28 match at or before s1. If s1 was never set, the filter compares
		// against an empty value.
		if((matchCriteriaId == 10) || (matchCriteriaId == 27) || (matchCriteriaId == 28)){
			ldapQuery = "("+ldapName+"<="+s1+")";
		}
		else if(matchCriteriaId == 13){
			ldapQuery = "("+ldapName+">="+s1+")";
		}
		else if((matchCriteriaId == 12) || (matchCriteriaId == 29)){
			ldapQuery = "("+ldapName+">="+s2+")";
		}
		
		
		else if(matchCriteriaId == 11){
			ldapQuery = "("+ldapName+"<="+s2+")";
		}
		else{
			ldapQuery = "(&("+ldapName+">="+s1+")"+"("+ldapName+"<="+s2+"))";
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ldapQuery;
	}

	public static boolean isADSearch(Integer reportId) {
		// equals compares the Integer values rather than their identity. A null reportId throws
		// NullPointerException.
		return reportId.equals(ADSEARCH_REPORT_ID);
	}

	public static boolean isCustomReport(Integer reportId) {
		// The range includes its start and excludes its end. 20001 through 29999 are custom
		// reports. 20000 (AD search) and 30000 are not.
		return ((reportId >= CUSTOM_REPORT_ID_RANGE_START) && (reportId < CUSTOM_REPORT_ID_RANGE_END));
	}


}
