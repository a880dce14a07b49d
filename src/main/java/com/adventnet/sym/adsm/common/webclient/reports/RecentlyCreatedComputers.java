/*
 * Computer variant of the recently-created report. It keeps the parent listener's flow and
 * replaces only the category id, the management ids, the description texts, the directory query
 * and the LDAP filter, which matches objects that are both of category and class computer.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyCreatedComputers extends RecentlyCreatedUsersListener
{

	@Override
	public Long getCategoryId() {
		Long categoryId = new Long(1040L);
		return categoryId;
	}

	public RecentlyCreatedComputers()
	{
		// This overwrites the first five slots of the array made by the parent constructor, so
		// that array needs at least five entries; any later slots keep the parent's values.
		mgmtIds[0] = 3020;
		mgmtIds[1] = 3018;
		mgmtIds[2] = 3016;
		mgmtIds[3] = 3032;
		mgmtIds[4] = 3017;
	}

	@Override
	public void getDescription()
	{
		// A fixed prefix with a trailing space, so the period text can follow it.
		desc = rb.getString("client.reports.RecentlyCreatedComputers.computers_created_in_last")+" ";
	}

	@Override
	public void getDescription(Object[] args)
	{
		desc = MessageFormat.format(rb.getString("admp.reports.comp_reports.rec_created.reportdesc_comp_created_in_recent_days_of_the_domains"),args);
	}
	
	@Override
	public void setDescription(Object[] args, String dataLableText) {
		if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
			desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_created_computer.reportdesc_before_N_days"), args);
		}
		else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
			desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_created_computer.reportdesc_last_N_days"), args);
		}
		else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")) {
			desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_created_computer.reportdesc_before_date"), args);
		}
		else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
			desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_created_computer.reportdesc_after_date"), args);
		}
		else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday")) {
			desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_created_computer.reportdesc_today_yesterday_tomorrow_text"), args);
		}
		else {
			desc = MessageFormat.format(rb.getString("admp.reports.computer_reports.rec_created_computer.reportdesc_between_dates"), args);
		}
	}
	
	@Override
	public void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener, String filterString) throws Exception
	{
		// The filter built by getFilterString is passed through unchanged to the directory query.
		ADHandler.getRecentlyCreatedComputers(domainName, loginId,distinguishedName, attributeList, listener, filterString);
	}
	
	//Builds the LDAP filter for the selected creation date range
	@Override
	public String getFilterString(String startDateVal, String endDateVal, String dataLableText){
		// DateTimeUtil turns the inputs into startDate and endDate strings. The two before-labels
		// bound only by startDate with <=, after-a-date bounds only by endDate with >=, and every
		// other label uses both. Example: for last-N-days with dates S and E the filter is
		// (&(objectCategory=computer)(objectClass=computer)(whenCreated>=S)(whenCreated<=E)).
		String filterString = "";
		Map datesValueMap = DateTimeUtil.getDateInterval(startDateVal, endDateVal, dataLableText);
		String startDate = (String) datesValueMap.get("startDate");
		String endDate = (String) datesValueMap.get("endDate");
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
			filterString = "(&(objectCategory=computer)(objectClass=computer)(whenCreated<="+startDate+"))";
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
			filterString = "(&(objectCategory=computer)(objectClass=computer)(whenCreated>="+endDate+"))";
		}
		else {
			filterString = "(&(objectCategory=computer)(objectClass=computer)(whenCreated>="+startDate+")(whenCreated<="+endDate+"))";
		}
		return filterString;
	}

}
