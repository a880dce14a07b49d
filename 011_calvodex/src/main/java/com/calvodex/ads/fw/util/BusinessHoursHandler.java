/*
 * Stores and reads per-user business hours in the ADSBusinessHours table, one row per USER_ID, and
 * supplies the time and day choices for the settings form from the scheduler's time periods. Days
 * travel in and out as a JSON array of day numbers 1 to 7 but are stored as a bitmask in
 * SELECTED_DAYS: setBusinessHours packs them with getDaysAsLong and getBusinessHours unpacks them
 * with getDaysAsJSONArray. A user with no row reads the row of the admin user of the application
 * domain instead.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class BusinessHoursHandler {
    private static final String ADS_BUSINESS_HOURS = "ADSBusinessHours";

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static JSONObject getUIComponents() throws Exception{
        return getUIComponents(I18NUtil.getDefaultLocale());
    }
    
    public static JSONObject getUIComponents(Locale locale) throws Exception{
        // Stays null, and null is returned, when the scheduler lookup or any of the three arrays
        // fails, since the exception is only logged.
        JSONObject uiComponents = null;
        try {
            JSONObject scheduleTime = com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.getScheduleTimePeriods(locale);
            uiComponents = new JSONObject();
            uiComponents.put("FROM_TIMES", scheduleTime.getJSONArray("TIME"));
            uiComponents.put("TO_TIMES",scheduleTime.getJSONArray("HOURS"));
            uiComponents.put("AVAIL_DAYS",scheduleTime.getJSONArray("DAYS"));
        }catch (Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getUIComponents"+e.getMessage());
        }
        return uiComponents;
    }

    public static JSONObject getBusinessHours(Long userId) throws Exception{
        JSONObject businessHours = null;
        try {
            Criteria cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS,cr);
            // Tells the caller whether the returned hours are the user's own or the admin's
            // fallback row.
            Boolean isUserConfigured = true;
            if(dO.isEmpty()){
                Long adminId = AuthUtil.getUserId("admin", CommonUtil.getApplicationDomainName());
                cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), adminId, QueryConstants.EQUAL);
                dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS,cr);
                isUserConfigured = false;
            }
            if(!dO.isEmpty()){
                businessHours = new JSONObject();
                Row row = dO.getFirstRow(ADS_BUSINESS_HOURS);
                List<String> columns = row.getColumns();
                for(String col : columns){
                    // Null columns are left out, so unset values are absent from the JSON rather
                    // than present as null.
                    if(row.get(col) != null){
                        businessHours.put(col,row.get(col));
                    }
                }
            }
            if(businessHours!=null){
                // SELECTED_DAYS 5 gives DAYS [1,3]; if SELECTED_DAYS is missing or not numeric the
                // exception is caught below and the object is returned without DAYS or
                // IS_USER_CONFIGURED.
                businessHours.put("DAYS",getDaysAsJSONArray(Integer.parseInt(businessHours.get("SELECTED_DAYS").toString())));
                businessHours.put("IS_USER_CONFIGURED",isUserConfigured);
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getBusinessHours "+e.getMessage());
        }
        return businessHours;

    }

    public static void setBusinessHours(JSONObject settings) throws Exception{
        try {
            // USER_ID and DAYS are required; without them getLong or getJSONArray throws, and the
            // exception is logged and rethrown.
            Long userId = settings.getLong("USER_ID");
            long days = getDaysAsLong(settings.getJSONArray("DAYS"));
            // Written into the caller's settings object so the column loop below copies it like
            // any other field.
            settings.put("SELECTED_DAYS",days);
            Criteria cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS, cr);
            Row row = dO.getRow(ADS_BUSINESS_HOURS);
            if(dO.isEmpty()){
                row = new Row(ADS_BUSINESS_HOURS);
                row.set("USER_ID", userId);
            }
            List<String> columns = row.getColumns();
            for(String col : columns){
                if(settings.has(col)){
                    // Each value is converted from its string form to the column's type; only
                    // columns present in settings are set, so an update keeps the stored values of
                    // the rest.
                    row.set(col, MetaDataUtil.convert(settings.optString(col,null),row.getColumnType(col)));
                }
            }
            // A new row must be added, while a fetched row is marked as updated, before the data
            // object is persisted.
            if(dO.isEmpty())
                dO.addRow(row);
            else
                dO.updateRow(row);
            CommonUtil.getPersistence().update(dO);
        }catch (Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.setBusinessHours"+e.getMessage());
            throw e;
        }

    }

    public static void deleteBusinessHours(Long userId) throws Exception{
        try {
            // Removes every row for the user; later reads then fall back to the admin's row, and
            // failures here are only logged.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL));
        }catch (Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.deleteBusinessHours"+e.getMessage());
        }
    }

    private static long getDaysAsLong(JSONArray arr) throws Exception{
        long val = 0;
        for(int i=0;i<arr.length();i++){
            // Day d sets bit d-1, so [1,3] gives 1|4 = 5; repeated days change nothing because of
            // the OR.
            val = val | (long)Math.pow(2,(arr.getInt(i)-1));
        }
        return val;
    }

    private static JSONArray getDaysAsJSONArray(long days){
        JSONArray daysArray = null;
        try {
            daysArray = new JSONArray();
            // Only bits 0 to 6 are read, so any higher bits in the stored value are ignored.
            for(int i=0;i<7;i++){
                long value = (long)Math.pow(2,i);
                if((days&value)==value){
                    // JSON ARRAY is 0 indexed. Do not confuse. While inserting into the table it is OK to start from 1
                    // Hence the +1
                    daysArray.put(i+1);
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getDaysAsJSONArray"+e.getMessage());
        }
        return daysArray;
    }
}
