/*
 * Reports computers by when they were last changed, reusing the listener flow inherited from
 * RecentlyCreatedUsersListener. It overrides the category, the mgmtIds entries, the description
 * text, the search call and the LDAP filter. The filter's whenChanged bounds come as strings from
 * DateTimeUtil.getDateInterval. doAction passes that filter to
 * ADHandler.getRecentlyModifiedComputers for each container.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyModifiedComputersListener extends RecentlyCreatedUsersListener
{
	 public Long getCategoryId()
    {
        Long categoryId = new Long(1040L);
        return categoryId;
    }
    
    /**
     * Fills the first five entries of the inherited mgmtIds array, which must therefore hold at
     * least five elements.
     */
    public RecentlyModifiedComputersListener()
    {
		mgmtIds[0]=3020;
		mgmtIds[1]=3018;
		mgmtIds[2]=3016;
		mgmtIds[3]=3032;
		mgmtIds[4]=3017;
    }
    /**
     * Formats one fixed pattern with args, without looking at any date label.
     */
    public void getDescription(Object[] args)
    {
        desc = MessageFormat.format(rb.getString("admp.reports.comp_reports.rec_modified.reportdesc_comp_modified_in_recent_days_of_the_domains"), args);
    }
    /**
     * Picks the computer-report pattern by date label. Unmatched labels, including next_N_days,
     * use the between-dates pattern.
     */
    public void setDescription(Object[] args,String dataLableText) {
	   if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
        desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_modified_computer.reportdesc_before_N_days"), args);
	   }else if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
	    desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_modified_computer.reportdesc_last_N_days"), args);
	   }else if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.before_a_date")){
       desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_modified_computer.reportdesc_before_date"), args);
	   }else if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
	    desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_modified_computer.reportdesc_after_date"), args);
	   }else if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.today") || (dataLableText).equalsIgnoreCase("admp.common.matching_criteria.yesterday")){
	    desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_modified_computer.reportdesc_today_yesterday_tomorrow_text"), args);
	   }else { 
	    desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_modified_computer.reportdesc_between_dates"), args); 
	   }
   }	
    
    public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener,String filterString) throws Exception
    {
		ADHandler.getRecentlyModifiedComputers(domainName,loginId,distinguishedName,attributeList,listener,filterString);
    }
	/**
	 * Before-style labels bound whenChanged from above by startDate, and after_a_date bounds it
	 * from below by endDate rather than startDate. Other labels use both bounds.
	 */
	public String getFilterString(String startDateVal,String endDateVal,String dataLableText){
		String filterString = "";
		Map datesValueMap = DateTimeUtil.getDateInterval(startDateVal,endDateVal,dataLableText);
		String startDate = (String)datesValueMap.get("startDate");
		String endDate = (String)datesValueMap.get("endDate");
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")|| dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
			filterString="(&(objectCategory=computer)(objectClass=computer)(whenChanged<="+startDate+"))"; 
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){ 
			filterString="(&(objectCategory=computer)(objectClass=computer)(whenChanged>="+endDate+"))"; 
		}else{
			filterString="(&(objectCategory=computer)(objectClass=computer)(whenChanged>="+startDate+")(whenChanged<="+endDate+"))";
		}		
		return filterString;
	}
}
