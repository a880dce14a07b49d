/*
 * Reports groups changed within a chosen date window, reusing the report machinery of
 * RecentlyCreatedUsersListener. It supplies a group-specific category id, management ids,
 * descriptions and LDAP filter. getFilterString maps the date label to a whenChanged filter on
 * group objects, and doAction passes that filter to ADHandler.getRecentlyModifiedGroups, which
 * sends results to the NativeListener. The description methods write the inherited desc field;
 * setDescription chooses its text by the same label the filter uses.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyModifiedGroups extends RecentlyCreatedUsersListener {

     public Long getCategoryId() {
          // Returns 1016 on every call.
          Long categoryId = new Long(1016);
          return categoryId;
     }

     public RecentlyModifiedGroups(){
    	 super();
         // Assigned after super(), so these ids replace any value the parent constructor put in
         // mgmtIds.
         mgmtIds = new int [] {2003,2023,2021,2001,2022};
     }

     /**
      * No-argument form that always turns syncing on through the inherited
      * setSyncEnabled(boolean).
      */
     public void setSyncEnabled()
     {
          setSyncEnabled(true);
     }
     public void getDescription(){
          // Sets a single space rather than an empty string, so desc is never empty after this
          // call.
          desc =" ";
     }

     public void getDescription(Object[] args) {
          desc = MessageFormat.format(rb.getString("admp.reports.grp_reports.rec_modified.reportdesc_grp_modified_in_recent_days_of_the_domains"), args);
     }

     public void setDescription(Object[] args,String dataLableText) {
          // Labels are compared case-insensitively and must be non-null. Today and yesterday share
          // one text. Anything unlisted, a custom range included, uses the between-dates text,
          // with args filling its placeholders.
          if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days"))
               desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_modified_groups.reportdesc_before_N_days"), args);
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
               desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_modified_groups.reportdesc_last_N_days"), args);
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date"))
               desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_modified_groups.reportdesc_before_date"), args);
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
               desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_modified_groups.reportdesc_after_date"), args);
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today")||dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday"))
               desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_modified_groups.reportdesc_today_yesterday_tomorrow_text"), args);
          else
               desc = MessageFormat.format(rb.getString("admp.reports.group_reports.rec_modified_groups.reportdesc_between_dates"), args);
     }

     public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList  attributeList, NativeListener listener,String filterString) throws Exception{
          // filterString is forwarded unchanged, so the caller builds it, for example with
          // getFilterString.
          com.adventnet.sym.adsm.common.server.ADHandler.getRecentlyModifiedGroups(domainName,loginId,distinguishedName,attributeList,listener,filterString);
     }

     public String getFilterString(String startDateVal,String endDateVal, String dataLableText){
          String filterString = "";
          // startDate and endDate are read from the map returned by getDateInterval and inserted
          // into the filter text as they are.
          Map datesValueMap = com.adventnet.sym.adsm.security.server.util.DateTimeUtil.getDateInterval(startDateVal,endDateVal,dataLableText);
          String startDate = (String)datesValueMap.get("startDate");
          String endDate = (String)datesValueMap.get("endDate");
          // Before-style labels bound whenChanged above by startDate, and after-a-date bounds it
          // below by endDate. Every other label, custom ranges included whatever excludeRange
          // holds, gets an inclusive range. With bounds S and E it reads
          // (&(objectCategory=group)(objectClass=group)(whenChanged>=S)(whenChanged<=E)).
          if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days"))
               filterString = "(&(objectCategory=group)(objectClass=group)(whenChanged<="+startDate+"))";
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
               filterString = "(&(objectCategory=group)(objectClass=group)(whenChanged>="+endDate+"))";
          else
               filterString = "(&(objectCategory=group)(objectClass=group)(whenChanged>="+startDate+")(whenChanged<="+endDate+"))";
          // Each branch assigns filterString, so the initial empty string is never returned.
          return filterString;
     }
}
