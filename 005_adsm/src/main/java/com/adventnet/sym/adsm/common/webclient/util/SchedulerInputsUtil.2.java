package com.adventnet.sym.adsm.common.webclient.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultview.ColumnCustomizationHandler;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerInputsUtil {

  public static String getTimeStringFromJson(String timeJson, AdventNetResourceBundle rb)
  {
    String time = null;
    try {
      JSONObject timeObj = new JSONObject(timeJson);
      for (final Iterator keys = timeObj.keys(); keys.hasNext();) {
        String key = (String) keys.next();
        JSONArray array = (JSONArray) timeObj.get(key);
        Object value[] = new Object[array.length()];
        if(key.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_years")){
          if(array.length() == 5){
            key = "admp.reports.sched_reports.sch_view.info.repeat_type_years_no_date";
          }
        }else if(key.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_months")){
          if(array.length() == 4){
            key = "admp.reports.sched_reports.sch_view.info.repeat_type_months_no_date";
          }
        }else if(key.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_weeks")){
          if(array.length() == 4){
            key = "admp.reports.sched_reports.sch_view.info.repeat_type_weeks_no_date";
          }
        }else if(key.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_days")){
          if(array.length() == 3){
            key = "admp.reports.sched_reports.sch_view.info.repeat_type_days_no_date";
          }
        }
        for (int i = 0; i < array.length(); i++) {
          String str = new String();
          Object object = array.get(i);
          if(object instanceof JSONObject) {
            JSONObject jsonObj = new JSONObject(array.get(i).toString());
            for (final Iterator jsonObjKeys = jsonObj.keys(); jsonObjKeys.hasNext();) {
              String jsonObjKey = (String) jsonObjKeys.next();
              str += rb.getString(jsonObjKey);
              str += " " + rb.getString(jsonObj.get(jsonObjKey).toString());
            }
          }
          else if(object instanceof JSONArray){
            JSONArray jsonArray = new JSONArray(array.get(i).toString());
            String strArray[] = new String[jsonArray.length()];
            for (int j = 0; j < jsonArray.length(); j++) {
              strArray[j] = rb.getString(jsonArray.get(j).toString());
            }
            str = Arrays.toString(strArray);
          }
          else {
            str = rb.getString(array.get(i).toString());
          }
          value[i] = str;
        }
        time = MessageFormat.format(rb.getString(key), value);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return time;
  }

  public static void addNotificationIDs(String IDS, Long admpScheduleId) {
    try {
      String ids = IDS;
      ArrayList v = new ArrayList();
      StringTokenizer token = new StringTokenizer(ids, ",");
      while (token.hasMoreElements()) {
        String s = (String) token.nextElement();
        v.add(s);
      }
      Column col = Column.getColumn("AdvancedSchedulerNotifyIds", "ADMP_SCHEDULE_ID");
      Criteria crit = new Criteria(col, admpScheduleId, 0);
      DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("AdvancedSchedulerNotifyIds", crit);
      if(!dataObj.isEmpty()) {
        CommonUtil.getPersistence().delete(crit);
      }
      for (int i = 0; i < v.size(); i++) {
        String id = (String) v.get(i);
        Row row = new Row("AdvancedSchedulerNotifyIds");
        row.set("ADMP_SCHEDULE_ID", admpScheduleId);
        row.set("MAIL_ID", id);
        dataObj.addRow(row);
        CommonUtil.getPersistence().update(dataObj);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public static ArrayList getSchedulers(final Long loginId, final String tableName) {
    ArrayList schedulerList = new ArrayList();
    try {
      Column col = new Column(tableName, "LOGIN_ID");
      Criteria criteria = null;
      if (loginId == 1) {
        criteria = new Criteria(col, null, 1);
      } else {

        criteria = new Criteria(col, loginId, 0);

        // include schedules shared with this login
        ArrayList sharedSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
        final Long[] sharedSheduleArray = new Long[sharedSheduleList.size()];
        criteria = criteria.or(new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), sharedSheduleList.toArray(sharedSheduleArray), 8));
      }
      ArrayList domains = null;
      DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);

      if (!dataObj.isEmpty()) {
        Iterator it = dataObj.getRows(tableName);
        while (it.hasNext()) {

          Row row = (Row) it.next();
          Properties prop = new Properties();
          prop.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));

          prop.put("NOTIFICATION_EMAIL_ADDRESS", MailServerUtil.getMailIds((Long) row.get("SCHEDULE_ID")));
          if(tableName.equalsIgnoreCase("ADSMScheduler"))
          {
          domains = SchedulerUtil.getSchedulerDomains((Long) row.get("SCHEDULE_ID"));
          if(domains != null) {
            prop.put("DOMAIN_NAME", domains);
          }
          }
          else if(tableName.equalsIgnoreCase("ADSMAdvancedScheduler")){
            domains  = new ArrayList();
            Long cvcDataId = (Long) row.get("CVC_DATA_ID");
            if(!cvcDataId.equals(0L)) {
              domains = CVCDataUtil.getCVCSelectedDomain(cvcDataId);
            } else {
              domains = CustomReportUtil.getDomainList((Integer)row.get("REPORT_ID"));
            }
            System.out.println("CVC DAtai id "+row.get("CVC_DATA_ID")+" for domain name is "+domains);
            prop.put("DOMAIN_NAME", domains);
            prop.put("NOTIFICATION_EMAIL_ADDRESS",AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long) row.get("ADMP_SCHEDULE_ID")));
          }
          prop.put("DESCRIPTION", row.get("DESCRIPTION"));
          prop.put("SCHEDULER_NAME", row.get("SCHEDULER_NAME"));
          prop.put("TIME", row.get("TIME").toString());
          prop.put("Status", SchedulerUtil.getStatus(row.get("SCHEDULER_NAME")
              .toString()));
          schedulerList.add(prop);
        }

      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return schedulerList;
  }

  public static void addSchedulerDetails(final Long scheduleId, Long loginId, HttpServletRequest request, final boolean isUpdate,final String time) throws Exception {
    UniqueValueHolder admpScheduleUniqueId = null;
    Long admpScheduleId = null;
    
    try {
      Locale locale = request.getLocale();
      final AdventNetResourceBundle rb = (AdventNetResourceBundle) ResourceBundleMgr.getInstance().getBundle(locale);
      
      JSONObject cvcDataJsonObject = new JSONObject(request.getParameter("CVCData"));
      if(cvcDataJsonObject.has("selectedDomain")){
        String domainDN = DomainUtil.getDefaultNamingContext(cvcDataJsonObject.getString("selectedDomain"));
        cvcDataJsonObject.put("DOMAIN_SELECTION_COMPONENT",new JSONObject().put("DEFAULT_NAMING_CONTEXT", domainDN).put("OUS", new JSONArray()));
        cvcDataJsonObject.remove("selectedDomain");
      } else if(cvcDataJsonObject.has("gSuiteAccountId")) {
        Long gSuiteAccountId = cvcDataJsonObject.getLong("gSuiteAccountId");
        cvcDataJsonObject.put("GAPPS_ACCOUNT_SEL_COMPONENT",new JSONObject().put("GAPPS_ACCOUNT_ID", gSuiteAccountId));
      }
      final JSONObject notifyDataJsonObject = new JSONObject(request.getParameter("NotificationData"));
      final JSONObject schedulerDataJsonObject = new JSONObject(request.getParameter("schedulerData"));
      if (!(CommonUtil.isValidStoragePath(schedulerDataJsonObject.getString("storagePath"), schedulerDataJsonObject.getString("schedulerName")))){              
          throw new Exception(rb.getString("admp.reports.special_char_validation"));
      }
    	
      Long dataModelId = 0L;
      if (isUpdate) {
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdvancedScheduler", new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, 0));
        Row row = dataObj.getRow("ADSMAdvancedScheduler");
        Long cvcDataId = (Long) row.get("CVC_DATA_ID");
        Criteria deleteCriteria = new Criteria(Column.getColumn("CVConfigurationData", "CVC_DATA_ID"), cvcDataId, 0);
        CommonUtil.getPersistence().delete(deleteCriteria);
        System.out.println("We need to detail the cvcdataid related entries "+cvcDataId);
        final Column column = Column.getColumn("ADSMScheduleReportsMapping","SCHEDULE_ID");
        final Criteria crit = new Criteria(column, scheduleId, 0);
        CommonUtil.getPersistence().delete(crit);
      }

      if(cvcDataJsonObject.length() != 0){
        DataObject cvcDataDO = CVCDataUtil.saveCVCData(cvcDataJsonObject);
        Row cvcDataRow = cvcDataDO.getFirstRow("CVConfigurationData");
        dataModelId = (Long) cvcDataRow.get("CVC_DATA_ID");

        DataObject  rvcDataObject =  ResultViewDataHandler.getRVCDataObject(Integer.valueOf(schedulerDataJsonObject.getInt("reportId")),cvcDataDO);
        ColumnCustomizationHandler.insertViewColumns(cvcDataDO, rvcDataObject, loginId, Long.valueOf(schedulerDataJsonObject.get("reportId").toString()),true,false);
      }
      System.out.println("cvcdatamodel id "+dataModelId);

        DataObject dob = (DataObject) CommonUtil.getPersistence().constructDataObject();

        Row row = new Row("ADSMAdvancedScheduler");
        row.set("LOGIN_ID", loginId);
        if (isUpdate) {
          Criteria criteria = new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, 0);
          dob = CommonUtil.getPersistence().get("ADSMAdvancedScheduler", criteria);
          if(!dob.isEmpty()){
            row = dob.getFirstRow("ADSMAdvancedScheduler");
            loginId = (Long) row.get("LOGIN_ID");
            row.set("LOGIN_ID", loginId);
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            admpScheduleId = (Long) row.get("ADMP_SCHEDULE_ID");
          }
        }
        else {
          row.set("CREATION_TIME", System.currentTimeMillis());
        }
        row.set("SCHEDULE_ID", scheduleId.longValue());
        row.set("CVC_DATA_ID", dataModelId);
        row.set("SCHEDULER_NAME", schedulerDataJsonObject.getString("schedulerName").trim());   
        row.set("DESCRIPTION", schedulerDataJsonObject.getString("description"));
        row.set("TIME", time);
        row.set("REPORT_ID", schedulerDataJsonObject.getInt("reportId"));
        row.set("MAILING_FORMAT", schedulerDataJsonObject.getString("mailingFormat"));
        row.set("FILE_SERVER_PATH", schedulerDataJsonObject.getString("storagePath"));
        row.set("ATTACHMENT_TYPE", notifyDataJsonObject.getString("attachmentType"));
        row.set("IS_ATTACHMENT", notifyDataJsonObject.getBoolean("isEnableAttachment"));
        row.set("IS_SEND_LINK", notifyDataJsonObject.getBoolean("isSendLink"));
        row.set("MAIL_SUBJECT",notifyDataJsonObject.getString("subject"));
        row.set("MAIL_CONTENT",CommonUtil.checkAndSanitizeHTML(notifyDataJsonObject.getString("mailContent")));
        row.set("OVERWRITE_FILES",schedulerDataJsonObject.getBoolean("isOverwrite"));
        row.set("DONT_CREATE_EXTRA_FOLDER",schedulerDataJsonObject.get("DONT_CREATE_EXTRA_FOLDER"));  
        row.set("CUSTOM_SCHEDULER",schedulerDataJsonObject.getBoolean("isCustom"));      
        row.set("CREATED_TIME",new Timestamp(System.currentTimeMillis()));
        row.set("DISABLE_MAIL_NOTIFICATION",notifyDataJsonObject.getBoolean("DISABLE_MAIL_NOTIFICATION"));
                
         Row schSettingsRow = new Row("ADSMScheduleReportsMapping");
         schSettingsRow.set("SCHEDULE_ID", scheduleId.longValue());
         schSettingsRow.set("REPORT_ID",schedulerDataJsonObject.getInt("reportId"));
         final JSONObject advancedSettings = new JSONObject(request.getParameter("advancedSettings"));
         schSettingsRow.set("REPORT_FILE_NAME",advancedSettings.getString("reportName"));
         schSettingsRow.set("SHOW_LOGO",advancedSettings.getBoolean("showLogo"));
         schSettingsRow.set("SHOW_SERIAL_NUMBER",advancedSettings.getBoolean("showSerialNumber"));
         if(advancedSettings.has("showHyphen")){ 
             schSettingsRow.set("SHOW_HYPHEN",advancedSettings.getBoolean("showHyphen"));
           }else{
             schSettingsRow.set("SHOW_HYPHEN",true);
           }
         if(advancedSettings.has("exportViewType")){
           schSettingsRow.set("EXPORT_DATA_VIEW",advancedSettings.getString("exportViewType"));
         }else if(schedulerDataJsonObject.getInt("reportId") == 40) {
           schSettingsRow.set("EXPORT_DATA_VIEW", ReportsUtil.getExportDataViewDescription("SEPARATE_FILES"));
         }
         final DataObject schdataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
         schdataObj.addRow(schSettingsRow);
         CommonUtil.getPersistence().add(schdataObj);
        System.out.println("ADSMSAdvancedScheduler row "+row+" admpscheduler id "+admpScheduleId);
        if (isUpdate) {
        dob.updateRow(row);
        System.out.println("Update the existing scheduler admpscheduler id "+admpScheduleId+" UPDATE DO "+dob);
        CommonUtil.getPersistence().update(dob);
        }
        else  {
          admpScheduleUniqueId = (UniqueValueHolder) row.get("ADMP_SCHEDULE_ID");
          System.out.println("Creating new scheduler "+admpScheduleUniqueId);
          dob.addRow(row);
          CommonUtil.getPersistence().add(dob);
          admpScheduleId = (Long) admpScheduleUniqueId.getValue();
        }
        System.out.println("ADMP SChedule di "+admpScheduleId);
        addNotificationIDs(notifyDataJsonObject.getString("emailIds"), admpScheduleId);
  
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }


public static String getTimeFreqString(JSONObject notifyDataJsonObject, AdventNetResourceBundle rb) {
    JSONObject time = new JSONObject();
    JSONArray timeArray = new JSONArray();
    try {
        final String scheduleType = notifyDataJsonObject.getString("scheduleType");
        int day = 0;
        int date = 0;
        int hours = 0;
        int minutes = 0;
        if(scheduleType.equalsIgnoreCase("daily"))
        {
          hours = notifyDataJsonObject.getInt("hours");
          minutes = notifyDataJsonObject.getInt("minutes");
          timeArray.put(formatNumber(hours, 2));
          timeArray.put(formatNumber(minutes, 2));
          time.put("client.reports.SchedulerAction.daily", timeArray);
        }
        else if(scheduleType.equalsIgnoreCase("weekly"))
        {
          final String weekDays[] = new String[] { "admp.common.days.sunday", "admp.common.days.monday", "admp.common.days.tuesday",
          "admp.common.days.wednesday", "admp.common.days.thursday", "admp.common.days.friday", "admp.common.days.saturday" };
          day = notifyDataJsonObject.getInt("day");
          hours = notifyDataJsonObject.getInt("hours");
          minutes = notifyDataJsonObject.getInt("minutes");
          timeArray.put(weekDays[day-1]);
          timeArray.put(formatNumber(hours, 2));
          timeArray.put(formatNumber(minutes, 2));
          time.put("client.reports.SchedulerAction.weekly_on", timeArray);
        }
        else if (scheduleType.equalsIgnoreCase("monthly"))
        {
          date = notifyDataJsonObject.getInt("date");
          hours = notifyDataJsonObject.getInt("hours");
          minutes = notifyDataJsonObject.getInt("minutes");
          timeArray.put(date);
          timeArray.put(formatNumber(hours, 2));
          timeArray.put(formatNumber(minutes, 2));
          time.put("client.reports.SchedulerAction.monthly_on", timeArray);
        }
        else if (scheduleType.equalsIgnoreCase("hourly"))
        {
          hours = notifyDataJsonObject.getInt("hours");
          timeArray.put(hours);
          time.put("client.reports.SchedulerAction.for_each", timeArray);
        }
        else if (scheduleType.equalsIgnoreCase("Custom"))
        {
          hours = notifyDataJsonObject.getInt("hours");
          minutes = notifyDataJsonObject.getInt("minutes");
          time = SchedulerInputsHandler.getTimeString(notifyDataJsonObject.get("repeatType").toString(), notifyDataJsonObject.getInt("repeatInterval"), notifyDataJsonObject.get("startDate").toString(), hours, minutes, notifyDataJsonObject.get("selectedDays").toString(), notifyDataJsonObject.get("monthdaydate").toString(), notifyDataJsonObject.getInt("monthdatesel"), notifyDataJsonObject.getInt("monthweeksel"), notifyDataJsonObject.getInt("monthdaysel"), notifyDataJsonObject.get("selectedMonths").toString(), rb);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    return time.toString();
    
}

}
