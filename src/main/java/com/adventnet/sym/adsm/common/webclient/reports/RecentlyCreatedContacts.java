/*
 * Contact variant of the recently-created report. It keeps the parent's constructor, and so its
 * management ids, and its no-argument description. It overrides the category id, the date-based
 * descriptions, the directory query and the LDAP filter, which matches objects of category person
 * and class contact.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyCreatedContacts extends RecentlyCreatedUsersListener
{
	@Override
	public Long getCategoryId() {
		Long categoryId = new Long(1013L);
		return categoryId;
	}

	@Override
	public void setDescription(Object[] args, String dataLableText) {
		if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
			desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_created_contacts.reportdesc_before_N_days"), args);
		}
		else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
			desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_created_contacts.reportdesc_last_N_days"), args);
		}
		else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")) {
			desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_created_contacts.reportdesc_before_date"), args);
		}
		else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
			desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_created_contacts.reportdesc_after_date"), args);
		}
		else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday")) {
			desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_created_contacts.reportdesc_today_yesterday_tomorrow_text"), args);
		}
		else {
			desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_created_contacts.reportdesc_between_dates"), args);
		}
	}

	@Override
	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener, String filterString) throws Exception
	{
		// The filter string reaches ADHandler unchanged, so the date bounds come wholly from
		// getFilterString.
		ADHandler.getRecentlyCreatedContacts(domainName, loginId,distinguishedName, attributeList, listener, filterString);
	}
	
	
	//Builds the LDAP filter for the selected creation date range
	@Override
	public String getFilterString(String startDateVal, String endDateVal, String dataLableText){
		// Both objectCategory=person and objectClass=contact must hold, which keeps user accounts
		// out. Before-labels use startDate with <=, after-a-date uses endDate with >=, and other
		// labels use both bounds. Example: with dates S and E a range filter ends with
		// (whenCreated>=S)(whenCreated<=E).
		String filterString = "";
		Map datesValueMap = DateTimeUtil.getDateInterval(startDateVal, endDateVal, dataLableText);
		String startDate = (String) datesValueMap.get("startDate");
		String endDate = (String) datesValueMap.get("endDate");
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
			filterString = "(&(objectCategory=person)(objectClass=contact)(whenCreated<="+startDate+"))";
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
			filterString = "(&(objectCategory=person)(objectClass=contact)(whenCreated>="+endDate+"))";
		}
		else {
			filterString = "(&(objectCategory=person)(objectClass=contact)(whenCreated>="+startDate+")(whenCreated<="+endDate+"))";
		}
		return filterString;
	}

}
