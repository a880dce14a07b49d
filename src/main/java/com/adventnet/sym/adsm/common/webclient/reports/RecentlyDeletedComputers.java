/*
 * Reports computer objects deleted within a date window. It reuses the deleted-users listener
 * flow, supplying its own category id, management ids, description patterns and a whenChanged
 * filter over deleted objects. doAction makes sure lastKnownParent is requested before passing the
 * filter to the deleted-computer search, and scheduler sync is reported as unsupported.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyDeletedComputers extends DeletedUsersListener {
    
    public Long getCategoryId()
    {

        Long categoryId = new Long(1040L);
        return categoryId;
    }

    /**
     * Overwrites the first six mgmtIds entries after the parent constructor runs, so the inherited
     * array must have at least six slots.
     */
    public RecentlyDeletedComputers()
    {
        super();
        mgmtIds[0] = 3020;
        mgmtIds[1] = 3018;
        mgmtIds[2] = 3016;
        mgmtIds[3] = 3032;
        mgmtIds[4] = 3017;
        mgmtIds[5] = 3024;
    }

    /**
     * This single-argument form always uses one fixed pattern; setDescription is the one that
     * chooses a pattern by label.
     */
    public void getDescription(Object[] args) {
		desc = MessageFormat.format(rb.getString("admp.reports.comp_reports.rec_deleted.reportdesc_comp_deleted_in_recent_days_of_the_domains"), args);
	}
	
    /**
     * There is no not-between branch here, so a custom range always falls through to the
     * between-dates pattern.
     */
    public void setDescription(Object[] args, String dataLableText) {
        
    	if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
    		desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_deleted_computer.reportdesc_before_N_days"), args);
    	} 
    	else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
    		desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_deleted_computer.reportdesc_last_N_days"), args);
    	}
    	else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")) {
    		desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_deleted_computer.reportdesc_before_date"), args);
    	}
    	else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
    		desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_deleted_computer.reportdesc_after_date"), args);
    	}
    	else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday")) {
    		desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_deleted_computer.reportdesc_today_yesterday_tomorrow_text"), args);
    	} 
    	else {
    		desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_deleted_computer.reportdesc_between_dates"), args);
    	}
    }

    protected void checkAttributeList(ArrayList attributeList)
    {
        if (!attributeList.contains("lastKnownParent"))
        {
            attributeList.add("lastKnownParent");
        }
    }

    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, String filterString) throws Exception
    {
        // Runs on every search and modifies the caller's list in place, adding lastKnownParent at
        // most once.
        checkAttributeList(attributeList);
        ADHandler.getRecentlyDeletedComputers(domainName, filterString, loginId, attributeList, listener);
    }
    
    /**
     * Filters deleted objects on whenChanged, using the same bound rules as the created-users
     * report. Before labels use startDate as an upper bound, after_a_date uses endDate as a lower
     * bound, and everything else gets an inclusive between filter.
     */
    public String getFilterString(String startDateVal, String endDateVal, String dataLableText) {
    
    	String filterString = "";
    
    	Map datesValueMap = DateTimeUtil.getDateInterval(startDateVal, endDateVal, dataLableText);    	
    	
    	String startDate =  (String)datesValueMap.get("startDate");
    	String endDate = (String)datesValueMap.get("endDate");
    	
    	if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
    		filterString = "(&(isDeleted=TRUE)(whenChanged<="+startDate+"))";
    	} else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
    		filterString = "(&(isDeleted=TRUE)(whenChanged>="+endDate+"))";
    	} else {
    		filterString = "(&(isDeleted=TRUE)(whenChanged>="+startDate+")(whenChanged<="+endDate+"))";
    	}
    	
    	return filterString;
    }
    
    
	/**
	 * Opts this report out of scheduler sync.
	 */
	protected boolean isSyncSupportedReport() 
	{
		return Boolean.FALSE;
	}
}
