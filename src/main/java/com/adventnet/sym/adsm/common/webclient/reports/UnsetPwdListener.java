package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** 
 * The Class UnsetPwdListener will perform the neccessary actions to create and save the
 * values of Unset Password Users.
 * 
 */                                 
public class UnsetPwdListener extends RecentlyExpiredListener
{
	
	 public void getDescription(Object[] args)
    {
        desc = MessageFormat.format(rb.getString("admp.reports.pwd_reports.pwd_unchanged.reportdesc_user_pwd_uchanged_in_recent_days"), args);
    }

	public void setDescription(Object[] args, String dataLableText)
	{
            if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
    	{
    		desc = MessageFormat.format(rb.getString("admp.reports.user_reports.password_unchanged_users.reportdesc_last_N_days"),args);
                }
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
                {
    		desc = MessageFormat.format(rb.getString("admp.reports.user_reports.password_unchanged_users.reportdesc_after_date"),args);
                }
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday"))
                {
    		desc = MessageFormat.format(rb.getString("admp.reports.user_reports.password_unchanged_users.reportdesc_for_date"),args);
                }
            else
                {
		desc = MessageFormat.format(rb.getString("admp.reports.user_reports.password_unchanged_users.reportdesc_between_dates"),args);
                }
	}
	
    /**
     * Check attribute list.
     *
     * @param attributeList the attribute list
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
        if(!attributeList.contains("userAccountControl"))
            attributeList.add("userAccountControl");
    }
	
    /**
     * Do action.
     *
     * @param domainName the domain name
     * @param distinguishedName the distinguished name
     * @param attributeList the attribute list
     * @param listener the listener
     * @param filterString the filter string
     * @throws Exception the exception
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, String filterString) throws Exception
    {
	ADHandler.getRecentlyPwdUnChangedUsers(domainName, loginId, distinguishedName, attributeList, listener, filterString);
    }

    /**
     * Get filter string 
     *
     * @param startDateVal the start date
     * @param endDateVal the end date
     * @param dataLableText the label text
     * @return filterString the newly constructed filter string
     */
	public String getFilterString(String startDateVal, String endDateVal, String dataLableText)
	{
		 String filterString = "";

		 // Both bounds come back as Windows FILETIME values (100-ns ticks since 1601) from
		 // DateTimeUtil.getFileTime, the unit that pwdLastSet is compared in.
		 Map datesValueMap = getDateInterval(startDateVal, endDateVal,dataLableText);
		 // If either date fails to parse, getDateInterval returns an empty map, so get() yields
		 // null and unboxing it throws NullPointerException here.
		 long startDate =(Long)datesValueMap.get("startDate");
		 long endDate= (Long)datesValueMap.get("endDate");
		 // For "after a date" the cut-off is the end of the chosen day; every other criterion cuts
		 // off at the start bound, so the filter matches passwords last set before that instant.
		 if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
			 	// pwdLastSet=0 is excluded because zero marks "must change at next logon" rather
			 	// than a real set time, and it would otherwise match every "older than" test.
			 	filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(pwdLastSet=0))(!(pwdLastSet>="+endDate+")))";
		 }else{
			 filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(pwdLastSet=0))(!(pwdLastSet>="+startDate+")))";
		 }
		return filterString;
		
		
	}

	/**
	 * Gets date interval.
	 *
	 * @param startDateVal the start date
	 * @param endDateVal the end date
	 * @param dataLableText the label text
	 * @return hash map containing dates.
	 */
	public HashMap getDateInterval(String startDateVal,String endDateVal, String dataLableText){
		 HashMap datesValueMap=new HashMap();
		long startDate = 0;
		 long endDate = 0;
		try {
			SimpleDateFormat formatter1;
			 formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
			 Date days;
			 // Parsing is fixed to the US locale so month names such as "Mar" in "05-Mar-2024"
			 // parse regardless of the server's default locale.
			 days =formatter1.parse(startDateVal);
			 startDate = DateTimeUtil.getFileTime(days.getTime());
			 days = formatter1.parse(endDateVal);
			 endDate=DateTimeUtil.getFileTime(days.getTime());
			 // The end date is parsed again so the calendar starts from midnight of that day
			 // before being pushed to 23:59:59.000; the FILETIME taken just before is overwritten.
			 days = formatter1.parse(endDateVal);
			 Calendar endoftheDay = Calendar.getInstance();
			 endoftheDay.setTime(days);
			 // Example: "05-Mar-2024" becomes 05-Mar-2024 23:59:59.000 in the JVM default time
			 // zone, so the whole end day is included.
			 endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH),endoftheDay.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
	    	 endoftheDay.set(Calendar.MILLISECOND, 0);
			 endDate=DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			 if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
				// For "last N days" the typed dates only supply the count N; both bounds are
				// rebuilt relative to the current time, so the result moves with the clock.
				int lastNDays	 = DateTimeUtil.daysBetween(formatter1.parse(startDateVal),formatter1.parse(endDateVal));
				long msPerDay = 24 * 60 * 60 * 1000;
				// lastNDays is an int, but msPerDay is a long, so the product is computed in long;
				// for example 30 days gives 2,592,000,000 ms, which is past the int range.
				long beforeNDays =  lastNDays *msPerDay;
				startDate =DateTimeUtil.getFileTime(System.currentTimeMillis() -beforeNDays );
				endDate = DateTimeUtil.getFileTime(System.currentTimeMillis());
			 }
			 datesValueMap.put("startDate", startDate);
			 datesValueMap.put("endDate", endDate);
		} catch (Exception e) {
			// On failure the error is only printed and the map is returned empty, without
			// startDate or endDate, rather than with zeros.
			e.printStackTrace();
		}
		 return datesValueMap;
	} 
}
