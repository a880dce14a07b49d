/*
 * Stores and reads per-user business hours in the ADSBusinessHours table, one row per USER_ID, and
 * supplies the option lists a settings form needs. Selected weekdays are kept in the SELECTED_DAYS
 * column as a bitmask. setBusinessHours turns a DAYS array of day numbers into that mask before
 * writing, and getBusinessHours turns the mask back into a DAYS array when reading. Reads fall
 * back to the row of the admin login in the application domain when the requested user has none,
 * and report this through IS_USER_CONFIGURED.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * Config settings for Business hours.
 *
 */

public class BusinessHoursHandler {

    private static final String ADS_BUSINESS_HOURS = "ADSBusinessHours";
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns the scheduler's shared time, hour and day arrays under FROM_TIMES, TO_TIMES and
     * AVAIL_DAYS; a failure is logged and null is returned.
     */
    public static JSONObject getUIComponents() throws Exception{
         JSONObject uiComponents = null;
         try {
            uiComponents = new JSONObject();
            uiComponents.put("FROM_TIMES", SchedulerUtil.timeArray);
            uiComponents.put("TO_TIMES", SchedulerUtil.hoursArray);
            uiComponents.put("AVAIL_DAYS", SchedulerUtil.daysArray);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getUIComponents"+e.getMessage());
        }
        return uiComponents;
    }

    /**
     * Returns every non-null column of the user's row, or of the admin's row when the user has
     * none, plus DAYS and IS_USER_CONFIGURED; returns null when neither row exists or the lookup
     * fails.
     */
    public static JSONObject getBusinessHours(Long userId) throws Exception{
        JSONObject businessHours = null;
        try {
            Criteria cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS, cr);
            Boolean isUserConfigured = true;
            // No row for this user, so the admin's settings are reused as defaults and marked as
            // not the user's own.
            if (dO.isEmpty()) {
                Long adminId = AuthUtil.getUserId("admin", CommonUtil.getApplicationDomainName());
                cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), adminId, QueryConstants.EQUAL);
                dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS, cr);
                isUserConfigured = false;
            }
            
            if (!dO.isEmpty()) {
                businessHours = new JSONObject();
                Row row = dO.getFirstRow(ADS_BUSINESS_HOURS);
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    if (row.get(col) != null) {
                        businessHours.put(col, row.get(col));
                    }
                }
            }
            // SELECTED_DAYS 5 becomes DAYS [1, 3]. If SELECTED_DAYS is absent, the lookup throws,
            // the exception is logged, and the object is returned without DAYS or
            // IS_USER_CONFIGURED.
            if (businessHours != null) {
                businessHours.put("DAYS", getDaysAsJSONArray(Integer.parseInt(businessHours.get("SELECTED_DAYS").toString())));
                businessHours.put("IS_USER_CONFIGURED", isUserConfigured);
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getBusinessHours "+e.getMessage());

        }
        return businessHours;
    }

    /**
     * Needs USER_ID and DAYS. It writes the derived SELECTED_DAYS back into the caller's settings
     * object, then creates or updates the user's row from every key that matches a column name.
     * Unlike the other methods here, failures are logged and rethrown.
     */
    public static void setBusinessHours(JSONObject settings) throws Exception{
        try{
            Long userId = settings.getLong("USER_ID");
            long days = getDaysAsLong(settings.getJSONArray("DAYS"));
            settings.put("SELECTED_DAYS", days);
            Criteria cr = new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(ADS_BUSINESS_HOURS, cr);
            Row row = dO.getRow(ADS_BUSINESS_HOURS);
            if(dO.isEmpty()){ 
                row = new Row(ADS_BUSINESS_HOURS);
                row.set("USER_ID",userId);
            }
            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (settings.has(col)) {
                    // Values are read as strings and converted to each column's declared type, so
                    // JSON numbers and booleans are accepted as well.
                    row.set(col, MetaDataUtil.convert(settings.getString(col), row.getColumnType(col)));
                }
            }
            if(dO.isEmpty()){ dO.addRow(row);} else{ dO.updateRow(row);}
            CommonUtil.getPersistence().update(dO);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.setBusinessHours"+e.getMessage());
            throw e;
        }
    }
    
    public static void deleteBusinessHours(Long userId) throws Exception{
        try {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(ADS_BUSINESS_HOURS, "USER_ID"), userId, QueryConstants.EQUAL));
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception occured in BusinessHoursHandler.deleteBusinessHours"+e.getMessage());
        }
    }

    /**
     * Sets bit (day − 1) for each day number, so [1, 3] gives 1 | 4 = 5. Repeated days change
     * nothing, and an empty array gives 0.
     */
    private static long getDaysAsLong(JSONArray arr) throws Exception{
        long val=0;
        for(int i=0;i<arr.length();i++){
            val |= (long) Math.pow(2, (arr.getInt(i) - 1));
        }
        return val;
    }

    /**
     * Reverses getDaysAsLong for bits 0 to 6 only: 5 has bits 0 and 2 set, giving [1, 3], and any
     * higher bits are ignored.
     */
    private static JSONArray getDaysAsJSONArray(long days) {
        JSONArray daysArray = null;
        try {
            daysArray = new JSONArray();
            for (int i = 0; i < 7; i++) {
                long value = (long) Math.pow(2, i);
                if ((((long) days) & value) == value) {
                    daysArray.put(i + 1);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in BusinessHoursHandler.getDaysAsJSONArray"+e.getMessage());
        }
        return daysArray;
    }
}
