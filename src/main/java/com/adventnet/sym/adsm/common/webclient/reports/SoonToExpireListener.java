/*
 * Finds user accounts whose accountExpires value falls in a chosen date window and describes that
 * report. getFilterString calls getDateInterval to turn two dd-MMM-yyyy strings into numeric
 * bounds via DateTimeUtil.getFileTimeFromSystemTime, then embeds them in a directory filter
 * string. doAction passes such a filter to ADHandler.getSoonToExpireUsers. getScheduleDates and
 * fillSelectedInputsForDashboard produce the date strings that the interval parsing expects, and
 * setDescription picks the report text from the date label.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SoonToExpireListener extends RecentlyExpiredListener {

    /**
     * Sets the description for this Report.
     *
     */
    @Override
    public void setDescription(Object[] args,String dataLableText) {
		// The next-N-days and last-N-days labels share one text, today and tomorrow share a
		// second, and any other label falls through to the between-dates text, each filled from
		// args.
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.next_N_days") 
				|| dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
			this.desc = MessageFormat.format(rb.getString("admp.reports.user_reports.soon_to_expire_users.reportdesc_next_N_days"),args);
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") 
				|| dataLableText.equalsIgnoreCase("admp.common.matching_criteria.tomorrow")){
			this.desc = MessageFormat.format(rb.getString("admp.reports.user_reports.soon_to_expire_users.reportdesc_today_yesterday_tomorrow_text"),args);
		}else{
			this.desc = MessageFormat.format(rb.getString("admp.reports.user_reports.soon_to_expire_users.reportdesc_between_dates"),args);    	
		}
	}

    @Override
    public void doAction ( String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener ,String filterString ) throws Exception{
	ADHandler.getSoonToExpireUsers( domainName, loginId, distinguishedName, attributeList, listener, filterString );
    }
	
	
    @Override
	public String getFilterString(String startDateVal,String endDateVal,String dataLableText){
		String filterString = "";
		// The map holds both keys only when both dates parsed, and each value is a boxed Long that
		// is unboxed here.
		Map datesValueMap = getDateInterval(startDateVal,endDateVal,dataLableText);
		long startDate = (Long)datesValueMap.get("startDate");
		long endDate = (Long)datesValueMap.get("endDate");
		// Besides the window bounds, the filter excludes accounts whose accountExpires is 0 or the
		// maximum long value, plus one sAMAccountType.
		filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))(accountExpires>="+startDate+")(accountExpires<="+endDate+"))";
		return filterString;
	}

    @Override
    public HashMap getDateInterval(String startDateVal,String endDateVal,String dataLableText){
    	HashMap datesValueMap = new HashMap();
    	long startDate = 0;
		long endDate = 0;
		try{
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
			Date days = formatter1.parse(startDateVal); 
			startDate = DateTimeUtil.getFileTimeFromSystemTime(days.getTime() - 86400000);
			
			days = formatter1.parse(endDateVal); 
			Calendar c = Calendar.getInstance();
			c.setTime( days );
			// Moves the end to 23:59:59 of its day so the whole end day is inside the window, not
			// just its midnight.
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			days = new Date( c.getTimeInMillis() );
			endDate = DateTimeUtil.getFileTimeFromSystemTime(days.getTime() - 86400000);
			
			Date currentDate = Calendar.getInstance().getTime();
			long currentDay = DateTimeUtil.getFileTimeFromSystemTime(currentDate.getTime() - 86400000);
			
			// If the whole window lies before the current day, both bounds become 0, so the filter
			// asks for accountExpires>=0 and <=0. A window that starts in the past is clipped to
			// begin at the current day.
			if(startDate < currentDay && endDate < currentDay){
				/**
				 * Return empty result
				 */
				startDate=0;
				endDate=0;
			}else if(startDate < currentDay){
				/**
				 * Set startDate to currentDate for further users.
				 */
				startDate = currentDay;
			}
			
			datesValueMap.put("startDate", startDate );
			datesValueMap.put("endDate", endDate );
		}catch(Exception e){
			e.printStackTrace();
		}
		return datesValueMap;
    }
    
    @Override
	public HashMap getScheduleDates(long time){
		HashMap datesMap = new HashMap();
    	SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
     	Date days = new Date(System.currentTimeMillis() + time);
		String endDateVal = formatter1.format(days);
		days = new Date(System.currentTimeMillis());
		String startDateVal = formatter1.format(days);
		datesMap.put("startDate", startDateVal );
		datesMap.put("endDate", endDateVal );
   		return datesMap;   	
    }
    
    @Override
    public void setDashboardInputParams(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean){
    	ListenerUtil.setDashboardInputParams(dashboardReportMapping, request, bean,2);
    }
    
    @Override
	public void fillSelectedInputsForDashboard(HashMap selectedInputs, HashMap inputVals)
	{
    	String startDateVal = null;
		String endDateVal = null;
		String dateLableText = null;
		Integer nDaysVal = 0;
		Integer dateCriteriaId = 0;
		String label;
		String value;
		// Each entry pairs a serverValue name with a clientValue. An absent or empty ndaysval
		// keeps nDaysVal at 0.
		ArrayList valueList =  (ArrayList)inputVals.get("VALUE");
		for(int i=0;i<valueList.size();i++)
		{
			HashMap curr = (HashMap) valueList.get(i);
			label = curr.get("serverValue").toString();
			value = curr.get("clientValue").toString();
			if(label.equalsIgnoreCase("startDate"))
				startDateVal=value;
			if(label.equalsIgnoreCase("endDate"))
				endDateVal=value;
			if(label.equalsIgnoreCase("dateLable"))
				dateLableText=value;
			if(label.equalsIgnoreCase("ndaysval") && value!=null && !value.isEmpty())
				nDaysVal = Integer.valueOf(value);
			if(label.equalsIgnoreCase("dateCriteriaId"))
				dateCriteriaId = Integer.valueOf(value);
		}
		// The raw inputs are resolved into concrete start and end strings, returned as a
		// two-element array in start, end order, before being stored back as list values.
		String dates[] = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
		startDateVal = dates[0];
		endDateVal = dates[1];
		
		selectedInputs.put("dateCriteriaId",ListenerUtil.getInputValueAsList(dateCriteriaId));
		selectedInputs.put("dateLable",ListenerUtil.getInputValueAsList(dateLableText));
		selectedInputs.put("startDate",ListenerUtil.getInputValueAsList(startDateVal));
		selectedInputs.put("endDate",ListenerUtil.getInputValueAsList(endDateVal));
	    }

}
