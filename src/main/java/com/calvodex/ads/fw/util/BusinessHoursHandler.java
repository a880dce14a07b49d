/*
 * Stores and reads per-user business-hours settings in the ADSBusinessHours table, keyed by
 * USER_ID. setBusinessHours packs a list of day numbers into a bitmask kept in SELECTED_DAYS.
 * getBusinessHours unpacks it and falls back to the admin user's row when the user has none.
 * getUIComponents supplies the selectable times and days from the scheduler. Read and delete
 * failures are logged and swallowed, while save failures are rethrown.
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
    
    /**
     * Renames the scheduler's TIME, HOURS and DAYS arrays to the keys the form uses. Returns null
     * if the lookup or any key fails, because the exception is only logged.
     */
    public static JSONObject getUIComponents(Locale locale) throws Exception{
        JSONObject uiComponents = null;
        try{
            JSONObject scheduleTime = com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.getScheduleTimePeriods(locale);
            uiComponents = new JSONObject();
            uiComponents.put("FROM_TIMES", scheduleTime.getJSONArray("TIME"));
            uiComponents.put("TO_TIMES", scheduleTime.getJSONArray("HOURS"));
            uiComponents.put("AVAIL_DAYS", scheduleTime.getJSONArray("DAYS"));
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getUIComponents"+e.getMessage());
        }
        return uiComponents;
    }
    
    /**
     * 
     * @param userId
     * @return user specific setting details for given userID -- if found
     *         default admin setting details if user specific setting not found
     */
    public static JSONObject getBusinessHours(Long userId) throws Exception{
        JSONObject businessHours = null;
        try{

            Criteria cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS, cr);
            Boolean isUserConfigured = true;
            // When the user has no row, the row of the user named admin in the application domain
            // is used instead, and IS_USER_CONFIGURED later reports false.
            if (dO.isEmpty()) {
                Long adminId = AuthUtil.getUserId("admin", CommonUtil.getApplicationDomainName());
                cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), adminId, QueryConstants.EQUAL);
                dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS, cr);
                isUserConfigured = false;
            }
            if(!dO.isEmpty()){
                businessHours = new JSONObject();
                Row row = dO.getFirstRow(ADS_BUSINESS_HOURS);
                List<String> columns = row.getColumns();
                for(String col : columns){
                    // Null column values are left out, so a key missing from the result means that
                    // column is null.
                    if(row.get(col) != null)
                        businessHours.put(col, row.get(col));
                }
            }
            if (businessHours != null) {
                // SELECTED_DAYS is decoded back into day numbers, for example 21 gives [1,3,5]. If
                // the column is absent, get throws and the method returns null.
                businessHours.put("DAYS", getDaysAsJSONArray(Integer.parseInt(businessHours.get("SELECTED_DAYS").toString())));
                businessHours.put("IS_USER_CONFIGURED", isUserConfigured);
            }
            
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getBusinessHours "+e.getMessage());
        }
        return businessHours;
    }
    
    /**
     * 
     * @param settings
     *          Input : "USER_ID", "DAYS" (array of day numbers 1-7)
     *          and values for the other business hours columns
     */
    public static void setBusinessHours(JSONObject settings) throws Exception{
        // Every failure is logged and passed on to the caller.
        try{
            Long userId = settings.getLong("USER_ID");
            long days = getDaysAsLong(settings.getJSONArray("DAYS"));
            // The mask is put back into settings so the column loop below writes it like any other
            // column; the caller's object is changed as well.
            settings.put("SELECTED_DAYS", days);
            Criteria cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS, cr);
            Row row = dO.getRow(ADS_BUSINESS_HOURS);
            if(dO.isEmpty()){
                row = new Row(ADS_BUSINESS_HOURS);
                row.set("USER_ID", userId);
            }
            List<String> columns = row.getColumns();
            for(String col : columns){
                // Only keys that match column names are copied. Each value goes through its string
                // form and is converted to the column's type.
                if(settings.has(col)){
                    row.set(col, MetaDataUtil.convert(settings.optString(col,null), row.getColumnType(col)));
                }
            }
            // The same emptiness check chooses between insert and update, and the single update
            // call after it writes the change.
            if(dO.isEmpty()){
                dO.addRow(row);
            }
            else{
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.setBusinessHours"+e.getMessage());
            throw e;
        }
        
    }
    
    /**
     * Errors are logged and not rethrown, unlike in setBusinessHours. After a delete,
     * getBusinessHours falls back to the admin row.
     */
    public static void deleteBusinessHours(Long userId) throws Exception{
        try{
            CommonUtil.getPersistence().delete(
                    new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL));
        }catch(Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.deleteBusinessHours"+e.getMessage());
        }
    }

    /**
     * Day n sets bit n-1, so [1,3,5] gives 1|4|16 = 21. A repeated day leaves the mask unchanged
     * because of the OR.
     */
    private static long getDaysAsLong(JSONArray arr) throws Exception {
        long val = 0;
        for (int i = 0; i < arr.length(); i++) {
            val |= (long) Math.pow(2, arr.getInt(i) - 1);
        }
        return val;
    }
    
    /**
     * Only bits 0 to 6 are tested, and day i+1 is added for each set bit in ascending order. For
     * example, 65 gives [1,7], and any higher bits are ignored.
     */
    private static JSONArray getDaysAsJSONArray(long days){
        JSONArray daysArray = null;
        try{
            daysArray = new JSONArray();
            for(int i = 0; i < 7; i++){
                long value = (long) Math.pow(2, i);
                if((days & value) == value){
                    daysArray.put(i+1);
                }
            }
        }
            
        catch(Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getDaysAsJSONArray"+e.getMessage());
        }
        return daysArray;
    }
}
