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
 * Password-changed report: narrows recently-expired users to those whose pwdLastSet falls in the
 * chosen interval.
 */
public class ResetPwdListener extends RecentlyExpiredListener {

	@Override
	public void getDescription(Object[] args) {
		desc = MessageFormat.format(rb.getString("admp.reports.pwd_reports.pwd_changed.reportdesc_user_pwd_changed_in_recent_days"), args);
	}

	@Override
	public void setDescription(Object[] args, String dataLableText) {
		
		// Picks the description pattern by criteria key; any unknown key falls through to the
		// between-dates text.
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.password_changed_users.reportdesc_last_N_days"),
				args);
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.password_changed_users.reportdesc_after_date"),
					args);
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || 
				dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday"))
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.password_changed_users.reportdesc_for_date"),
					args);
		}else{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.password_changed_users.reportdesc_between_dates"),
					args);
		}
	}

	/**
	 * Check for whether the attribute list contains the necessary attributes
	 * required 
	 * @param attributeList list of attributes to be brought
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		// Added so the account control flags are always fetched, whatever the caller selected.
		if(!attributeList.contains("userAccountControl"))
			attributeList.add("userAccountControl");
	}

	/**
	 * Do action for the corresponding listener. call the corresponding handler method for this
	 * @param domainName
	 * @param loginId
	 * @param distinguishedName
	 * @param attributeList
	 * @param listener
	 * @param filterString
	 * @throws Exception
	 */
	@Override
	public void doAction(String domainName,
			Long loginId,
			String distinguishedName, 
			ArrayList attributeList,
			NativeListener listener,
			String filterString) 
	throws Exception {
		ADHandler.getRecentlyPwdChangedUsers(domainName, loginId, distinguishedName, attributeList, listener, filterString);
	}
	
	/**
	 * Get the AD query to fetch the users in the container for the selected interval
	 * @param startDateVal - start date of interval
	 * @param endDateVal - end date of interval
	 * @param dataLableText - interval criteria
	 * @return AD query
	 */
	@Override
	public String getFilterString(String startDateVal, String endDateVal, String dataLableText){		
		
		String filterString ="";
		
		// If date parsing failed the map is empty and these unboxings throw.
		Map datesValueMap = getDateInterval(startDateVal, endDateVal, dataLableText);
		long startDate = (Long)datesValueMap.get("startDate");
		long endDate = (Long)datesValueMap.get("endDate");
		
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
			
			// pwdLastSet is compared in file-time units from getDateInterval; "not <= X" means
			// strictly after X.
			filterString ="(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(pwdLastSet<="+endDate+")))";
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
			
			filterString ="(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(pwdLastSet<="+startDate+")))";
			
		}else{		
			
			// Default range is exclusive on both ends: start < pwdLastSet < end-of-day.
			filterString ="(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(pwdLastSet<="+startDate+"))(!(pwdLastSet>="+endDate+")))";
		}
		return filterString;
	}
	
	/**
	 * Get the start date and end date based on the interval selected
	 * @param startDateVal
	 * @param endDateVal
	 * @param dataLableText
	 * @return HashMap with start date and end date as key value pair
	 */
	@Override
	public HashMap getDateInterval(String startDateVal, String endDateVal, String dataLableText){
		
		HashMap datesValueMap = new HashMap();
		
		long startDate=0;
		long endDate=0;
		
	  try{
		    // Dates must be in "dd-MMM-yyyy" with US month names, e.g. "05-Mar-2021".
		    SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
		    
		    Date days = formatter1.parse(startDateVal);
		    startDate = DateTimeUtil.getFileTime(days.getTime());
		   
		    days = formatter1.parse(endDateVal);
		    
		    endDate = DateTimeUtil.getFileTime(days.getTime());
		    
		    days = formatter1.parse(endDateVal);
		    // Moves the end to 23:59:59.000 of that day, in the server's default time zone, so the
		    // end day is included.
		    Calendar endoftheDay = Calendar.getInstance();
			endoftheDay.setTime(days);
			endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
			endoftheDay.set(Calendar.MILLISECOND, 0);
		    endDate = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
		   					
			if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
				
			   // The last-N-days window is rebuilt from now: e.g. 7 days apart gives now minus
			   // 604,800,000 ms up to now, ignoring the parsed dates.
			   int lastNDays = DateTimeUtil.daysBetween(formatter1.parse(startDateVal), formatter1.parse(endDateVal));
			   long l = lastNDays * 24 * 60 * 60 * 1000L;
			   startDate = DateTimeUtil.getFileTime(System.currentTimeMillis() - l);
			   endDate=DateTimeUtil.getFileTime(System.currentTimeMillis());					
		   }
			
			datesValueMap.put("startDate",startDate);
			datesValueMap.put("endDate",endDate);
		
	   } catch (Exception e) {
	      e.printStackTrace();
	   } 
	   
	   return datesValueMap;
	}

}
