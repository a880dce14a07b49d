/*
 * Builds the recently-modified contacts report on top of RecentlyCreatedUsersListener by
 * overriding its category id, description text and LDAP filter. getFilterString turns the chosen
 * date label into a whenChanged filter limited to person-category contact objects. doAction hands
 * that filter, with the domain, login, base DN and attribute list, to
 * ADHandler.getRecentlyModifiedContacts, which feeds results to the given NativeListener.
 * setDescription picks the matching resource-bundle text for the same label and stores it in the
 * inherited desc field.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyModifiedContacts extends RecentlyCreatedUsersListener{


     @Override
     public Long getCategoryId() {
          // Returns 1013 on every call, replacing the category id of the parent report.
          Long categoryId = new Long(1013);
          return categoryId;
     }




     @Override
     public void setDescription(Object[] args,String dataLableText) {
          // Labels are compared case-insensitively, so dataLableText must be non-null. Today and
          // yesterday share one text. Any label not listed, a custom range included, falls through
          // to the between-dates text. args fills the placeholders of whichever pattern is chosen.
          if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days"))
               desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_modified_contacts.reportdesc_before_N_days"), args);
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
               desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_modified_contacts.reportdesc_last_N_days"), args);
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date"))
               desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_modified_contacts.reportdesc_before_date"), args);
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
               desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_modified_contacts.reportdesc_after_date"), args);
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today")||dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday"))
               desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_modified_contacts.reportdesc_today_yesterday_tomorrow_text"), args);
          else
               desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_modified_contacts.reportdesc_between_dates"), args);
     }



     /**
      * filterString is passed on unchanged, so the caller supplies the filter, such as one built
      * by getFilterString.
      */
     public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList  attributeList, NativeListener listener,String filterString) throws Exception{
          com.adventnet.sym.adsm.common.server.ADHandler.getRecentlyModifiedContacts (domainName,loginId,distinguishedName,attributeList,listener,filterString);
     }

     public String getFilterString(String startDateVal,String endDateVal, String dataLableText){
          String filterString = "";
          // getDateInterval resolves the raw values and label into a map whose startDate and
          // endDate entries are spliced into the filter text as they are.
          Map datesValueMap = com.adventnet.sym.adsm.security.server.util.DateTimeUtil.getDateInterval(startDateVal,endDateVal,dataLableText);
          String startDate = (String)datesValueMap.get("startDate");
          String endDate = (String)datesValueMap.get("endDate");
          // Before-style labels use startDate as the only, upper, bound on whenChanged. Labels not
          // matched by any branch, such as last N days, today, yesterday or a custom range without
          // excludeRange, get the inclusive range from startDate to endDate.
          if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days"))
               filterString = "(&(objectCategory=person)(objectClass=contact)(whenChanged<="+startDate+"))";
          else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
               // The after-a-date label uses endDate, not startDate, as the lower bound.
               filterString = "(&(objectCategory=person)(objectClass=contact)(whenChanged>="+endDate+"))";
          }
          else if(dataLableText.equalsIgnoreCase("admp.date_picker.matching_criteria.custom_range")&&excludeRange){
               // With excludeRange set, the filter matches contacts changed before startDate or
               // after endDate. With bounds S and E the date part reads
               // (|(!(whenChanged>=S))(!(whenChanged<=E))).
               filterString = "(&(objectCategory=person)(objectClass=contact)(|(!(whenChanged>="+startDate+"))(!(whenChanged<="+endDate+"))))";
          }
          else
               filterString = "(&(objectCategory=person)(objectClass=contact)(whenChanged>="+startDate+")(whenChanged<="+endDate+"))";

          // Every branch assigns filterString, so the initial empty string is never returned.
          return filterString;
     }

}
