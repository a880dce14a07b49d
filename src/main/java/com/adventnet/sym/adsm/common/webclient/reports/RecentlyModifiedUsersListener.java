/*
 * Reports user accounts changed within a chosen date window, extending
 * RecentlyCreatedUsersListener and keeping its category id. getFilterString turns the date label
 * into a whenChanged filter on person-category user objects, with one sAMAccountType value
 * excluded. doAction hands that filter to ADHandler.getRecentlyModifiedUsers, which sends matches
 * to the NativeListener. setDescription picks the report text from the same label and the
 * inherited excludeRange flag, so text and filter agree when a custom range is excluded.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyModifiedUsersListener extends RecentlyCreatedUsersListener{
      
    public void setDescription(Object[] args,String dataLableText) {
            // Labels are compared case-insensitively, so dataLableText must be non-null. The
            // excluded custom-range check comes before today and yesterday. A custom range with
            // excludeRange false falls to the between-dates text, as does any unlisted label.
            if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days"))
              desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_modified_users.reportdesc_before_N_days"), args);
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
              desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_modified_users.reportdesc_last_N_days"), args);
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date"))
              desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_modified_users.reportdesc_before_date"), args);
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
              desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_modified_users.reportdesc_after_date"), args);
            else if(dataLableText.equalsIgnoreCase("admp.date_picker.matching_criteria.custom_range")&&(excludeRange))
              desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_modified_users.reportdesc_not_between_dates"), args);
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today")||dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday"))
              desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_modified_users.reportdesc_today_yesterday_tomorrow_text"), args);
            else
              desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_modified_users.reportdesc_between_dates"), args);
     }

      public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList  attributeList, NativeListener listener,String filterString) throws Exception{
               // filterString is forwarded unchanged; no date handling happens here.
               com.adventnet.sym.adsm.common.server.ADHandler.getRecentlyModifiedUsers (domainName,loginId,distinguishedName,attributeList,listener,filterString);
      }


      public String getFilterString(String startDateVal,String endDateVal, String dataLableText){
            String filterString = "";

            // getDateInterval resolves the raw values and label into startDate and endDate
            // strings, which are spliced into the filter without change.
            Map datesValueMap = com.adventnet.sym.adsm.security.server.util.DateTimeUtil.getDateInterval(startDateVal,endDateVal,dataLableText);

            String startDate = (String)datesValueMap.get("startDate");
            String endDate = (String)datesValueMap.get("endDate");

            // Before-style labels use startDate as the only, upper, bound on whenChanged.
            if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")))
            {
               // All four branches repeat the same three object clauses, so a change to which
               // accounts are included must be made in each of them.
               filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(whenChanged<="+startDate+"))";

            }
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
            {
               // The after-a-date label uses endDate as the lower bound.
               filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(whenChanged>="+endDate+"))";
            }

            else if(dataLableText.equalsIgnoreCase("admp.date_picker.matching_criteria.custom_range")&&(excludeRange))
            {
            	 // An excluded custom range matches users changed before startDate or after
            	 // endDate. With bounds S and E the date part is
            	 // (|(!(whenChanged>=S))(!(whenChanged<=E))), the complement of the inclusive case
            	 // below.
            	 filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(!(whenChanged>="+startDate+"))(!(whenChanged<="+endDate+"))))";
            }
            else
            {
                 // Remaining labels, such as last N days, today and yesterday, keep users changed
                 // from startDate through endDate inclusive.
                 filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(whenChanged>="+startDate+")(whenChanged<="+endDate+"))";
            }
            return filterString;
      }

}
