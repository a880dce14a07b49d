/*
 * Reads audit schedule records, their technicians and their notification addresses from
 * persistence tables keyed by a schedule id. It also prunes a schedule's stored technicians
 * against the current logins and group helpdesk entries. Each record becomes a Hashtable keyed by
 * column names, and lists of these go back to callers. The class keeps no state of its own.
 * Failures inside the try blocks are printed, and the method returns whatever it had built by
 * then.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Helper methods to Manage Audit Scheduler
 * 
 */

public class AuditSchedulerUtil
{

  /**
   * Method to get Scheduler details
   * 
   * @param Long scheduleId
   * @return ArrayList
   */
  public static ArrayList getSchedulerDetails(Long scheduleId)
  {
    ArrayList schedulerDetails = new ArrayList();
    try
    {
      String tableName = "ADSMAuditScheduler";
      Criteria crit = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"),
          scheduleId, 0);
      DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
      
      // With no matching row the loop is skipped and an empty list is returned.
      if(!dataObj.isEmpty()){
        Iterator it = dataObj.getRows(tableName);
        
        Hashtable hash = new Hashtable();
        while (it.hasNext())
        {
          Row row = (Row) it.next();
          
          String timePeriod=(String) row.get("TIME_PERIOD");
          
          // Hashtable.put throws NullPointerException on a null value, so a null column here ends
          // the loop; the catch prints it and the list built so far is returned.
          hash.put("SCHEDULE_ID", (Long) row.get("SCHEDULE_ID"));
          hash.put("SCHEDULER_NAME", (String) row.get("SCHEDULER_NAME"));
          hash.put("DESCRIPTION", (String) row.get("DESCRIPTION"));
          hash.put("TIME_PERIOD",timePeriod);
          hash.put("ATTACHMENT_TYPE", (String) row.get("ATTACHMENT_TYPE"));
          hash.put("MAIL_SUBJECT",(String)row.get("MAIL_SUBJECT"));
          hash.put("MAIL_CONTENT",(String)row.get("MAIL_CONTENT"));
          hash.put("MAILING_FORMAT",(String)row.get("MAILING_FORMAT"));
          hash.put("MAIL_ADDRESS", MailServerUtil.getMailIds(scheduleId));
          hash.put("FILE_SERVER_PATH", (String)row.get("FILE_SERVER_PATH"));
          // START_DATE and END_DATE are copied only for the custom period, compared ignoring case;
          // a null TIME_PERIOD throws here and lands in the catch.
          if(timePeriod.equalsIgnoreCase("customPeriod")){
            hash.put("START_DATE",(Long) row.get("START_DATE"));
            hash.put("END_DATE",(Long) row.get("END_DATE"));
          }
          
          schedulerDetails.add(hash);
        }
      }
        
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return schedulerDetails;
  }

  /**
   * Method to get Selected Help Desk Technicians
   * 
   * @param Long scheduleId
   * @return ArrayList
   */
  public static ArrayList getSchedulerTechnicians(Long scheduleId)
  {
    ArrayList techList = new ArrayList();
    try
    {
      Criteria crit = new Criteria(Column.getColumn("ADSMAuditTechnicians",
          "SCHEDULE_ID"), scheduleId, 0);
      DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditTechnicians",
          crit);
      // Each stored row becomes its own map of id and type, in the order the rows come back; no
      // rows gives an empty list, and a null id or type makes put throw, which keeps only the
      // entries read so far.
      Iterator it = dataObj.getRows("ADSMAuditTechnicians");
      while (it.hasNext())
      {
        Hashtable ids = new Hashtable();
        Row row = (Row) it.next();
        ids.put("TECHNICIAN_ID", row.get("TECHNICIAN_ID"));
        ids.put("TECHNICIAN_TYPE", row.get("TECHNICIAN_TYPE"));
       
        techList.add(ids);

      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return techList;
  }

  /**
   * Method to remove previously selected help desk technicians
   * 
   * @param ArrayList selectedHDT, Long scheduleId
   * @return ArrayList
   */
  public static ArrayList removePreviousSelectedHDT(ArrayList selectedHDT, Long scheduleId)
  {
    ArrayList userTechList = new ArrayList();
    ArrayList groupTechList = new ArrayList();
    ArrayList groupHDTList = new ArrayList();
    ArrayList userHDTList = new ArrayList();
    ArrayList selectedTech = new ArrayList();
    Hashtable ids = new Hashtable();
    
    // This split runs outside the try: only a TECHNICIAN_TYPE equal to Integer 1 counts as a user,
    // and any other value, including a Long 1, goes to the group list; a missing type throws
    // NullPointerException to the caller.
    for (int i = 0; i < selectedHDT.size(); i++)
    {
      Hashtable selectedList = (Hashtable) selectedHDT.get(i);
      if (selectedList.get("TECHNICIAN_TYPE").equals(1))
      {
        userTechList.add(selectedList.get("TECHNICIAN_ID"));
      }
      else
      {
        groupTechList.add(selectedList.get("TECHNICIAN_ID"));
      }
    }

    DataObject dataObject;
    Iterator iterator;
    try
    {
      Criteria criteria = new Criteria(new Column("ADSMAuditTechnicians",
          "SCHEDULE_ID"), scheduleId, 0);
      // The schedule's stored technician rows are fetched first; the deletes below act on this
      // DataObject and take effect only when it is passed to update.
      DataObject dobj= CommonUtil.getPersistence().get("ADSMAuditTechnicians", criteria);
      Criteria crit;
      // Known group ids are read from ADMPGroupBasedHDT only when a group was selected, so the
      // full table read is skipped otherwise.
      if(groupTechList.size()> 0){
      dataObject = CommonUtil.getPersistence().get("ADMPGroupBasedHDT",
          (Criteria) null);
      iterator = dataObject.getRows("ADMPGroupBasedHDT");
      while (iterator.hasNext())
      {
        Row r = (Row) iterator.next();
        groupHDTList.add(r.get("GROUP_ID"));
      }
      }
      // Likewise, all LOGIN_ID values are read from AAALogin only when a user was selected.
      if(userTechList.size()> 0){
        dataObject = CommonUtil.getPersistence().get("AAALogin",
            (Criteria) null);
        iterator = dataObject.getRows("AAALogin");
        while (iterator.hasNext())
        {
          Row r = (Row) iterator.next();
          userHDTList.add(r.get("LOGIN_ID"));
        }
        }
      // Groups not found are removed in place, and stepping i back rechecks the slot the next
      // element shifted into. For [5,7,9] with 7 unknown, 7 is removed at i=1, i drops to 0, then
      // rises to 1 and checks 9.
      for (int i = 0; i < groupTechList.size(); i++)
      {
        ids = new Hashtable();
        if (!groupHDTList.contains(groupTechList.get(i)))
        {
          groupTechList.remove(groupTechList.get(i));
          i = i - 1;
        }
        else
        {
          ids.put("TECHNICIAN_ID", groupTechList.get(i));
          ids.put("TECHNICIAN_TYPE", 2);
          selectedTech.add(ids);
        }
      }
      // Users get the same pruning against the login ids; kept entries are added after the groups
      // and tagged with type 1.
      for (int i = 0; i < userTechList.size(); i++)
      {
        ids = new Hashtable();
        if (!userHDTList.contains(userTechList.get(i)))
        {
          userTechList.remove(userTechList.get(i));
          i = i - 1;
        }
        else
        {
          ids.put("TECHNICIAN_ID", userTechList.get(i));
          ids.put("TECHNICIAN_TYPE", 1);
          selectedTech.add(ids);
        }
      }

      // Delete stored technicians of this schedule that are no longer selected
      Criteria crit1=new Criteria(new Column("ADSMAuditTechnicians",
      "SCHEDULE_ID"),scheduleId, 0);
      // The group criterion combines the schedule id, the pruned group ids under comparator 9, and
      // TECHNICIAN_TYPE 2, so rows of type 1 fall outside it.
      crit1 = crit1.and(new Criteria(
            new Column("ADSMAuditTechnicians", "TECHNICIAN_ID"),
            groupTechList.toArray(), 9));
      crit = crit1.and(new Criteria(
    		 new Column("ADSMAuditTechnicians", "TECHNICIAN_TYPE"), 2,
                  0));
      dobj.deleteRows("ADSMAuditTechnicians", crit);

      Criteria userCrit = new Criteria(new Column("ADSMAuditTechnicians",
      "SCHEDULE_ID"),scheduleId, 0);
      userCrit = userCrit.and(new Criteria(
            new Column("ADSMAuditTechnicians", "TECHNICIAN_ID"),
            userTechList.toArray(), 9));
      // The user criterion mirrors the group one, restricted to TECHNICIAN_TYPE 1.
      userCrit = userCrit.and(new Criteria(
    	  new Column("ADSMAuditTechnicians", "TECHNICIAN_TYPE"), 1,
                    0));
      dobj.deleteRows("ADSMAuditTechnicians", userCrit);
      
      // Writing dobj back persists both deletes in one update; an exception anywhere above skips
      // it.
      CommonUtil.getPersistence().update(dobj);
    }

    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // The returned list holds only entries that passed the existence check, groups first, each a
    // fresh map of id and type.
    return selectedTech;
  }

  /**
   * Method to get Audit Scheduler Details
   * 
   * @param Long scheduleId
   * @return Hashtable
   */
  public static Hashtable getAuditSchedulerDetails(Long scheduleId)
  {
    Hashtable details = new Hashtable();
    try
    {
      Criteria crit = new Criteria(Column.getColumn("ADSMAuditScheduler",
          "SCHEDULE_ID"), scheduleId, 0);
      DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditScheduler",
          crit);
      Iterator it = dataObj.getRows("ADSMAuditScheduler");
      // If several rows match, each pass overwrites the same keys, so the last row's values
      // remain.
      while (it.hasNext())
      {
        Row row = (Row) it.next();
        details.put("LOGIN_ID", (Long) row.get("LOGIN_ID"));
        details.put("SCHEDULER_NAME", (String) row.get("SCHEDULER_NAME"));
        details.put("TIME_PERIOD", (String) row.get("TIME_PERIOD"));
        details.put("ATTACHMENT_TYPE", (String) row.get("ATTACHMENT_TYPE"));
        details.put("MAILING_FORMAT", (String) row.get("MAILING_FORMAT"));
        // The technician list comes from a separate query in getSchedulerTechnicians and is
        // fetched again for each matching row.
        details.put("TECHNICIANS", getSchedulerTechnicians(scheduleId));
        details.put("FILE_SERVER_PATH", (String)row.get("FILE_SERVER_PATH"));
        // A null TIME_PERIOD, or any null value put into the Hashtable, throws and skips the mail
        // lookup, so EMAIL_ADDRESS is then absent from the result.
        if(((String) row.get("TIME_PERIOD")).equalsIgnoreCase("customPeriod")){
          details.put("START_DATE", (Long) row.get("START_DATE"));
          details.put("END_DATE", (Long) row.get("END_DATE"));
        }
      }

      // Addresses are read here straight from ADSMNotificationIds, while getSchedulerDetails takes
      // them from MailServerUtil.
      ArrayList mailId = new ArrayList();
      Criteria criteria = new Criteria(Column.getColumn("ADSMNotificationIds",
          "SCHEDULE_ID"), scheduleId, 0);
      DataObject dob = CommonUtil.getPersistence().get("ADSMNotificationIds",
          criteria);
      Iterator iterator = dob.getRows("ADSMNotificationIds");
      while (iterator.hasNext())
      {
        Row row = (Row) iterator.next();
        String mail = (String) row.get("MAIL_ID");
        mailId.add(mail);
      }
      // EMAIL_ADDRESS is set even when the list is empty or no schedule row matched, as long as
      // both queries succeed.
      details.put("EMAIL_ADDRESS", mailId);
    }

    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return details;
  }
  

  /**
    * Method to get ReportType
    * 
    * @param Long scheduleId
    * @return String
    */
  public static String getReportType(Long scheduleId){
    // Starts as an empty string, which is returned when no schedule row exists or the query fails
    // before the format is read.
    String reportType="";
    try{
      Column col=Column.getColumn("ADSMAuditScheduler","SCHEDULE_ID");
      Criteria crit=new Criteria(col,scheduleId,0);
      DataObject dob=CommonUtil.getPersistence().get("ADSMAuditScheduler",crit);
      if(!dob.isEmpty()){
        Row r =dob.getFirstRow("ADSMAuditScheduler");
        reportType=(String)r.get("MAILING_FORMAT");
      }
      // Only a present row with a null MAILING_FORMAT falls back to PDF_summary; the empty string
      // from a missing row is kept.
      if(reportType== null){
        reportType="PDF_summary";
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return reportType;
  }
}
