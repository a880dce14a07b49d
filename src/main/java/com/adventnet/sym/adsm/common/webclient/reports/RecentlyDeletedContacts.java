/*
 * Supplies a recently deleted contacts report. setDescription picks a localized description from
 * the date-range key, and getFilterString turns a date interval into an LDAP filter that matches
 * deleted objects by whenChanged. doAction passes the domain, login, cookie, attribute list,
 * listener and a filter to ADHandler.getRecentlyDeletedContacts. The desc and rb fields used here
 * are inherited from DeletedUsersListener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class RecentlyDeletedContacts extends DeletedUsersListener
{

    @Override
    public void setDescription(Object[] o, String dateRange) {
        // Range keys are matched case-insensitively, and the result is written into the inherited
        // desc field; a null dateRange throws NullPointerException on this first comparison. The
        // array o supplies the MessageFormat arguments {0}, {1} and so on.
        if (dateRange.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
            desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_deleted_contact.reportdesc_before_N_days"), o);
        } else if (dateRange.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
            desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_deleted_contact.reportdesc_last_N_days"), o);
        } else if (dateRange.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")) {
            desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_deleted_contact.reportdesc_before_date"), o);
        } else if (dateRange.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
            desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_deleted_contact.reportdesc_after_date"), o);
        } else if (dateRange.equalsIgnoreCase("admp.common.matching_criteria.today") || dateRange.equalsIgnoreCase("admp.common.matching_criteria.yesterday")) {
            // Today and yesterday share one bundle text.
            desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_deleted_contact.reportdesc_today_yesterday_tomorrow_text"), o);
        } else {
            // Any key not matched above, such as a between-dates range or an unknown value, uses
            // the between-dates text.
            desc = MessageFormat.format(rb.getString("admp.reports.contact_reports.rec_deleted_contact.reportdesc_between_dates"), o);
        }

    }

    public Long getCategoryId()
    {
        // Returns a new Long on each call; the value is fixed for this report.
        Long catId = new Long(1013);
        return catId;
    }
    /**
     * Ensures lastKnownParent is among the requested attributes.
     * @param attributeList
     */
    protected void checkAttributeList(ArrayList attributeList){
    	// The contains check keeps the attribute from being added twice; the caller's list is
    	// changed in place.
    	if(!attributeList.contains("lastKnownParent")){
    		attributeList.add("lastKnownParent");
    	}
    }

    /**
     * Get the recently Deleted.
     * @param domainName
     * @param loginID
     * @param cookie
     * @param attributeList
     * @param listener
     * @param filterString
     * @throws java.lang.Exception
     */
    public void doAction(String domainName, Long loginID, String cookie, ArrayList attributeList, NativeListener listener, String filterString) throws Exception
    {
    	
    	ADHandler.getRecentlyDeletedContacts(domainName,loginID,cookie,attributeList,listener, filterString);
    }

    /** Returns the time specific filter string based on the date
     * interval given
     * @param startDateVal Start Date of the interval
     * @param endDateVal - end Date of the interval
     * @param dateRange - Date range selected
     * @return - filter string
     */
    public String getFilterString(String startDateVal, String endDateVal, String dateRange)
    {
        String filterString = "";
        // Only the startDate and endDate entries of the returned map are read, and they are
        // inserted into the filter text as they are.
        Map datesValueMap = DateTimeUtil.getDateInterval(startDateVal, endDateVal, dateRange);
        String startDate = (String)datesValueMap.get("startDate");
        String endDate = (String)datesValueMap.get("endDate");
        // Before-ranges use startDate as the inclusive upper bound, e.g. before_N_days with
        // startDate S gives (&(isDeleted=TRUE)(whenChanged<=S)), while after_a_date uses endDate
        // as the inclusive lower bound.
        if (dateRange.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dateRange.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
            filterString = "(&(isDeleted=TRUE)(whenChanged<=" + startDate + "))";
        }
        else if (dateRange.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
            filterString = "(&(isDeleted=TRUE)(whenChanged>=" + endDate + "))";
        }
        else {
            // Every other key, including last_N_days, today and yesterday, gets both bounds
            // inclusive: (&(isDeleted=TRUE)(whenChanged>=S)(whenChanged<=E)).
            filterString = "(&(isDeleted=TRUE)(whenChanged>=" + startDate + ")(whenChanged<=" + endDate + "))";
        }
        return filterString;
    }

   /**
    * Returns whether the report supports sync mode
    * @return
    */
    protected boolean isSyncSupportedReport()
    {
        // Boolean.FALSE unboxes to the primitive false.
        return Boolean.FALSE;
    }

}
