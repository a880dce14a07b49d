/*
 * Reports organizational units changed within a chosen date window, extending
 * RecentlyCreatedOUsListener. getFilterString resolves the date label through the inherited
 * getDateInterval into start and end values and builds a whenChanged filter on OU objects.
 * doAction passes that filter, with the domain, login, base DN and attributes, to
 * ADHandler.getRecentlyModifiedOUs, which reports results to the NativeListener. The two
 * description methods store formatted resource-bundle text in the inherited desc field.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyModifiedOUsListener extends RecentlyCreatedOUsListener {


	public Long getCategoryId() {
		Long categoryId = new Long(1068);
		return categoryId;
	}

	public void getDescription(Object[] args) 
	{
		// Formats one fixed pattern whatever the date label is, with args filling its
		// placeholders.
		desc = MessageFormat.format( rb.getString("admp.reports.ou_reports.rec_modified.reportdesc_ous_modified_in_recent_days_of_the_domains"), args);
	}
	
	 public void setDescription(Object[] args,String dataLableText) {
         // Picks the pattern from the date label, compared case-insensitively, so a null label
         // throws. Today and yesterday share one text. Any unlisted label, custom ranges included,
         // uses the between-dates text.
         if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days"))
              desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_modified_ou.reportdesc_before_N_days"), args);
         else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
              desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_modified_ou.reportdesc_last_N_days"), args);
         else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date"))
              desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_modified_ou.reportdesc_before_date"), args);
         else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
              desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_modified_ou.reportdesc_after_date"), args);
         else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today")||dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday"))
              desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_modified_ou.reportdesc_today_yesterday_tomorrow_text"), args);
         else
              desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_modified_ou.reportdesc_between_dates"), args);
    }
	
	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList  attributeList, NativeListener listener,String filterString) throws Exception
	{

		// The filter is used as given; no date logic runs here.
		ADHandler.getRecentlyModifiedOUs(domainName,loginId,distinguishedName,attributeList,listener,filterString);
	}
	
	public String getFilterString(String startDateVal,String endDateVal, String dataLableText)
	{

		String filterString = "";

		// The interval comes from the inherited getDateInterval rather than from a direct
		// DateTimeUtil call.
		Map datesValueMap = getDateInterval(startDateVal, endDateVal, dataLableText);
		String startDate = (String)datesValueMap.get("startDate");
		String endDate = (String)datesValueMap.get("endDate");

		// Before-style labels use startDate as the only, upper, bound on whenChanged.
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")))
		{
			filterString = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)(whenChanged<="+startDate+"))";
		}

		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
		{
			// The after-a-date label uses endDate as the lower bound.
			filterString = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)(whenChanged>="+endDate+"))";
		}
		else
		{
			// Every other label, a custom range included, gets an inclusive range. With bounds S
			// and E it reads
			// (&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)(whenChanged>=S)(whenChanged<=E)).
			filterString = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)(whenChanged>="+startDate+")(whenChanged<="+endDate+"))";
		}

		// Each branch assigns filterString, so the initial empty string is never returned.
		return filterString;
	}

}
