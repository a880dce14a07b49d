package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RoboUpdateHandler {
    private static Logger logger = Logger.getLogger("ADSLogger"); // NO I18N

    public static JSONObject getSchedulerSettings() {
        JSONObject  schedulerSettings=new JSONObject ();
        try {
            DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            Row sfrow = sharefolderDO.getFirstRow("ADSRoboUpdateManager");
            List<String> columns =  sfrow.getColumns();
            for(String col:columns){
                schedulerSettings.put(col, String.valueOf(sfrow.get(col)));  
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Error in reading scheduler settings from DB"); // NO I18N
        }
        return schedulerSettings;
    }

    public static void setSchedulerSettings(HttpServletRequest request) {
        try {

            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            if (!symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager"); 
                List<String> columns =  symParamRow.getColumns();
                for(String col:columns){
                   if(request.getParameter(col)!=null){
                    symParamRow.set(col, MetaDataUtil.convert(request.getParameter(col), symParamRow.getColumnType(col)));
                   }
                }  
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
            Long scheduleID = null;            
            DataObject symParamDO1 = CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria) null);
            if (!symParamDO1.isEmpty()) {
                Row symParamRow1 = symParamDO1.getFirstRow("ADSRUMScheduler");                
                scheduleID=(Long) symParamRow1.get("SCHEDULE_ID");
            }
            Properties schedulerDetails = new Properties();
            String repeatFrequency = request.getParameter("REPEAT_FREQUENCY");
            SchedulerHandler.deleteScheduleRow(scheduleID);
            if(!repeatFrequency.equalsIgnoreCase("Never")){
                schedulerDetails.put("REPEAT_FREQUENCY", repeatFrequency);                
                schedulerDetails.put("HOURS", request.getParameter("HOURS"));                
                schedulerDetails.put("MINUTES", request.getParameter("MINUTES"));
                schedulerDetails.put("DAY_OF_WEEK", request.getParameter("DAY_OF_WEEK"));
                schedulerDetails.put("DATE_OF_MONTH", request.getParameter("DATE_OF_MONTH"));                
                SchedulerHandler.createScheduleRow(scheduleID,"AutomaticDownloadSchedule","Schedule for automatic downloads and updates");
                SchedulerHandler.createCalenderRow(scheduleID,schedulerDetails);
                SchedulerHandler.createScheduledTaskRow("AutomaticDownloadSchedule","AutomaticDownloadTask");
            }
            else{             
                RoboUpdateUtil.updateColumnsSelfProduct(CommonUtil.getProductName(), false, false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Error in updating scheduler settings into DB"); //NO I18N
        }
    }

    public static JSONObject getCalendarSettings(){
        Long scheduleID = null;
        JSONObject scheduleSettings=null;
        try{
        	
            DataObject symParamDO =CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria)null);
            if(!symParamDO.isEmpty()){
                Row symParamRow = symParamDO.getFirstRow("ADSRUMScheduler");
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID");

                DataObject sdob = null;
                sdob=SchedulerHandler.getSchedulerSettings(scheduleID);
                scheduleSettings= new JSONObject();                
                if (sdob.containsTable("Calendar")) {
                    Row calRow = sdob.getFirstRow("Calendar"); 
                    long timeOfDay= 0;
                    long hour = 0;
                    long mins = 0;
                    if(((String)calRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")){
                        timeOfDay = (Long)calRow.get("TIME_OF_DAY");
                        hour = timeOfDay;
                        mins = 0;
                    }
                    else if(((String)calRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")){
                        timeOfDay = (Long)calRow.get("TIME_OF_DAY");
                        hour = timeOfDay/60;
                        mins = timeOfDay%60;
                    }
                    String shour=String.valueOf(hour);
                    String smins=String.valueOf(mins);

                    if(shour.length()==1) shour = "0"+shour;                  
                    if(smins.length()==1) smins = "0"+smins;
                    String temp = (String) calRow.get("REPEAT_FREQUENCY");
                    String repeatFrequency = temp.substring(0, 1).toUpperCase()+temp.substring(1).toLowerCase();
                    scheduleSettings.put("HOURS",shour); //NO I18N
                    scheduleSettings.put("MINUTES", smins); //NO I18N                    
                    scheduleSettings.put("REPEAT_FREQUENCY", repeatFrequency); //NO I18N
                    scheduleSettings.put("DAY_OF_WEEK",  String.valueOf(calRow.get("DAY_OF_WEEK"))); //NO I18N
                    scheduleSettings.put("DATE_OF_MONTH",  String.valueOf(calRow.get("DATE_OF_MONTH"))); //NO I18N
                }
                else{
                    scheduleSettings.put("HOURS",  String.valueOf("-1")); //NO I18N
                    scheduleSettings.put("MINUTES",  String.valueOf("-1")); //NO I18N                    
                    scheduleSettings.put("REPEAT_FREQUENCY", "Never");//NO I18N
                    scheduleSettings.put("DAY_OF_WEEK",  String.valueOf("-1")); //NO I18N
                    scheduleSettings.put("DATE_OF_MONTH",  String.valueOf("-1")); //NO I18N

                }                
            }


        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Error in reading calendar setting from DB"); //NO I18N
        }
        return scheduleSettings ;
    }

}
