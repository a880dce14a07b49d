/*
 * Adapts the recently-created-users report to groups by supplying the category id, permission ids,
 * description texts and LDAP filter, then passing the search to
 * ADHandler.getRecentlyCreatedGroups. getFilterString and setDescription both branch on the same
 * matching-criteria label, so a new label has to be handled in both.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyCreatedGroups extends RecentlyCreatedUsersListener{
	public Long getCategoryId(){
		Long categoryId= new Long(1016l);
		return categoryId;
	}
	public RecentlyCreatedGroups() {
		mgmtIds  = new int[]{2003, 2023, 2021, 2001, 2022};
	}
	public void setSyncEnabled(){
		// Sync is always enabled for this report.
		setSyncEnabled(true);
	}
	public void getDescription(){
		// The stored description is a single space, not an empty string.
		desc = " ";
	}
	/**
	 * This method is used to set the message describing the report.
	 * @ This method Use value's from ResourceBundel (i.e property file) by using MessageFormat class.
 	 */
	public void getDescription(Object[] selectedOUList) {
		desc = MessageFormat.format(rb.getString("admp.reports.grp_reports.rec_created.reportdesc_grp_created_in_recent_days_of_the_domains"), selectedOUList);
	}
	/**
	 * This method is used to set the message describing the report.
	 * @ This method Use value's from ResourceBundel (i.e property file) by using MessageFormat class.
 	 */
	public void setDescription(Object[] obj, String dataLableText) {
		// Labels are compared ignoring case; a null label throws NullPointerException.
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
			desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_created_groups.reportdesc_before_N_days"), obj);
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
			desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_created_groups.reportdesc_last_N_days"), obj);
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")){
			desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_created_groups.reportdesc_before_date"), obj);
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
			desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_created_groups.reportdesc_after_date"), obj);
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday")){
			desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_created_groups.reportdesc_today_yesterday_tomorrow_text"), obj);
		}else{
			desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_created_groups.reportdesc_between_dates"), obj);
		}
	}

	public void doAction(final String domainName, final Long loginId, final String distinguishedName, final ArrayList attributeList, final NativeListener listener, String filterString) throws Exception {
		// All arguments, including the prepared filter, are passed to ADHandler unchanged.
		ADHandler.getRecentlyCreatedGroups(domainName, loginId, distinguishedName, attributeList, listener,filterString);
	}

	public String getFilterString(String startDateVal, String endDateVal, String dataLableText) {
		String filterString = "";
		// DateTimeUtil.getDateInterval turns the inputs and the label into startDate and endDate
		// strings, which are placed into the filter as they are.
		Map datesValueMap = DateTimeUtil.getDateInterval(startDateVal,endDateVal,dataLableText);
		String startDate = (String) datesValueMap.get("startDate");
		String endDate = (String) datesValueMap.get("endDate");
		// Labels of the before kind use only startDate, as an inclusive upper bound on
		// whenCreated.
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
			filterString = "(&(objectCategory=group)(objectClass=group)(whenCreated<="+ startDate+ "))";
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
			// After-a-date uses endDate, not startDate, as the inclusive lower bound.
			filterString = "(&(objectCategory=group)(objectClass=group)(whenCreated>="+ endDate+ "))";
		}else{
			// Every other label, including last N days, today and between dates, bounds
			// whenCreated inclusively on both sides.
			filterString = "(&(objectCategory=group)(objectClass=group)(whenCreated>="+ startDate+ ")(whenCreated<="+ endDate + "))";
		}
		return filterString;

	}

}
