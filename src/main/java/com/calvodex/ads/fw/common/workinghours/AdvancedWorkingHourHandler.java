/*
 * Stores and reads working-hours entries in the FwAdvancedWorkingHours table.
 * getWorkingHourBuilder turns request JSON into a builder, which builds a normalised
 * AdvancedWorkingHour whose hours and days are written as JSON text; reads parse that text back
 * into arrays. AdvancedWorkingHourUtil.getIsMultipleAllowed decides the mode. Adding, deleting and
 * choosing a default only act when multiple entries are allowed. Updates find the row by UNIQUE_ID
 * in that mode and by NAME otherwise, and the read result is shaped as a list or as a single
 * entry.
 */
package com.calvodex.ads.fw.common.workinghours;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.workinghours.util.AdvancedWorkingHourUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedWorkingHourHandler {
    protected static final Logger LOGGER = Logger.getLogger(AdvancedWorkingHourHandler.class.getName());

    /**
     * In single mode the one entry can only be changed through updateWorkingHours, so adding fails
     * with status 7431.
     */
    public void addWorkingHours(JSONObject requestJson) throws Exception {
        if(AdvancedWorkingHourUtil.getIsMultipleAllowed()) {
            AdvancedWorkingHour.AdvancedWorkingHourBuilder workingHoursBuilder = getWorkingHourBuilder(requestJson);
            AdvancedWorkingHour advancedWorkingHour = workingHoursBuilder.build();
            addWorkingHours(advancedWorkingHour);
        } else {
            LOGGER.log(Level.INFO, "Single Working Hours Product cannot add working hours but only update");
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }

    /**
     * The function is used to add Working Hours entry to DB
     * @param advancedWorkingHour
     * @throws Exception
     */
    private void addWorkingHours(AdvancedWorkingHour advancedWorkingHour) throws Exception {
        // IS_DEFAULT is not written here, so a new entry changes its default flag only through
        // setDefaultWorkingHours. Hours and days are stored as JSON text.
        JSONObject newRow = new JSONObject();
        newRow.put(AdvancedWorkingHourConstants.Request.WORKING_HOURS, advancedWorkingHour.workingHours.toString());
        newRow.put(AdvancedWorkingHourConstants.Request.WORKING_DAYS, advancedWorkingHour.workingDays.toString());
        newRow.put(AdvancedWorkingHourConstants.Request.IS_ENABLED, advancedWorkingHour.isEnabled);
        if(advancedWorkingHour.name != null){
            newRow.put(AdvancedWorkingHourConstants.Request.NAME, advancedWorkingHour.name);
            newRow.put(AdvancedWorkingHourConstants.Request.DISPLAY_NAME, advancedWorkingHour.displayName);
        }
        DBUtil.addRow("FwAdvancedWorkingHours",newRow);
    }

    /**
     * The function is used to get Working Hours from DB
     * @return JSONObject  responseJson contains -> workingHoursType , workingHoursSettings
     * @throws Exception
     */
    public JSONObject getWorkingHours() throws Exception {
        // Every row of the table is read, with no filter.
        DataObject obj = DBUtil.getDataObject("FwAdvancedWorkingHours",null,null);
        Iterator rows = obj.getRows("FwAdvancedWorkingHours");
        return getSingleOrMultipleWorkingHours(rows);
    }

    /**
     * The function is used to get Single or Multiple working hours entry
     * @return JSONObject  responseJson contains -> workingHoursType and workingHoursSettings
     */
    protected JSONObject getSingleOrMultipleWorkingHours(Iterator rows) {
        JSONObject responseJson = new JSONObject();
        JSONObject workingHoursObject = null;
        JSONArray workingHoursSettingsArray = new JSONArray();

        // The stored hours and days text is parsed back into arrays; name, flags and UNIQUE_ID are
        // not copied into the result.
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String workingHours = (String) row.get(AdvancedWorkingHourConstants.Request.WORKING_HOURS);
            String workingDays = (String) row.get(AdvancedWorkingHourConstants.Request.WORKING_DAYS);
            workingHoursObject = new JSONObject();
            workingHoursObject.put(AdvancedWorkingHourConstants.Response.WORKING_HOURS, new JSONArray(workingHours));
            workingHoursObject.put(AdvancedWorkingHourConstants.Response.WORKING_DAYS, new JSONArray(workingDays));
            workingHoursSettingsArray.put(workingHoursObject);
        }

            if(AdvancedWorkingHourUtil.getIsMultipleAllowed()) {
                responseJson.put(AdvancedWorkingHourConstants.Response.WORKING_HOURS_TYPE, "multiple");
                responseJson.put(AdvancedWorkingHourConstants.Response.WORKING_HOURS_SETTINGS, workingHoursSettingsArray);
            } else {
                responseJson.put(AdvancedWorkingHourConstants.Response.WORKING_HOURS_TYPE, "single");
                // In single mode only the first returned row is shown. With no rows the value is
                // null, and putting null into a JSONObject removes the key, so
                // workingHoursSettings is then absent.
                Object object = workingHoursSettingsArray.length() > 0 ? workingHoursSettingsArray.get(0) : null;
                responseJson.put(AdvancedWorkingHourConstants.Response.WORKING_HOURS_SETTINGS, object);
            }

        return responseJson;
    }


    /**
     * The function is used to update Working Hours entry
     * @param requestJson
     * @return Updated AdvancedWorkingHour object
     * @throws Exception
     */
    public AdvancedWorkingHour updateWorkingHours(JSONObject requestJson) throws Exception {

        // Building first normalises the incoming hours and days, so the equality check below
        // compares normalised values with what is stored.
        AdvancedWorkingHour.AdvancedWorkingHourBuilder workingHoursBuilder = getWorkingHourBuilder(requestJson);
        AdvancedWorkingHour advancedWorkingHour = workingHoursBuilder.build();
        String name = advancedWorkingHour.getName();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwAdvancedWorkingHours"));
        selectQuery.addSelectColumn(Column.getColumn("FwAdvancedWorkingHours", "*"));
        // In single mode the row is found by NAME, using the underscore form produced by the
        // builder. In multiple mode UNIQUE_ID becomes required and replaces this criterion rather
        // than being combined with it.
        Criteria criteria = new Criteria(Column.getColumn("FwAdvancedWorkingHours", "NAME"), name, 0);

        if(AdvancedWorkingHourUtil.getIsMultipleAllowed()) {
            long uniqueId = requestJson.getLong(AdvancedWorkingHourConstants.Request.UNIQUE_ID);
            criteria = new Criteria(Column.getColumn("FwAdvancedWorkingHours", "UNIQUE_ID"), uniqueId, 0);
        }
        selectQuery.setCriteria(criteria);
        DataObject obj = CommonUtil.getPersistence().get(selectQuery);

        // Only the first matching row is updated, and a missing row returns null rather than
        // failing.
        Row row = obj.getRow("FwAdvancedWorkingHours");
        if (row == null) {
            LOGGER.log(Level.INFO, "No rows present for the given criteria");
            return null;
        }
        // This comparison must run before the row is overwritten. When both hours and days equal
        // the stored ones, status 7432 is raised with the localised same-entry message and nothing
        // is saved.
        if(AdvancedWorkingHourUtil.hasSameWorkingHours(new JSONArray((String) row.get(AdvancedWorkingHourConstants.Request.WORKING_HOURS)), advancedWorkingHour.workingHours)
                && AdvancedWorkingHourUtil.hasSameWorkingDays(new JSONArray((String) row.get(AdvancedWorkingHourConstants.Request.WORKING_DAYS)), advancedWorkingHour.workingDays))  {
            throw BaseStatusCode.getBaseStatusCode(7432, I18N.getInstance().getBundle().getString(AdvancedWorkingHourConstants.CommonConstants.FW_ADVANCED_WORKING_HOURS_I18N_SAME_KEY));
        }

        // IS_ENABLED keeps its stored value even when the request carries it.
        row.set(AdvancedWorkingHourConstants.Request.WORKING_HOURS, advancedWorkingHour.workingHours.toString());
        row.set(AdvancedWorkingHourConstants.Request.WORKING_DAYS, advancedWorkingHour.workingDays.toString());
        // A request without a name keeps the stored NAME and DISPLAY_NAME.
        if(advancedWorkingHour.name != null){
            row.set(AdvancedWorkingHourConstants.Request.NAME, advancedWorkingHour.name);
            row.set(AdvancedWorkingHourConstants.Request.DISPLAY_NAME, advancedWorkingHour.displayName);
        }
        // The changed row reaches the database only through the persistence update after it is
        // marked.
        obj.updateRow(row);
        CommonUtil.getPersistence().update(obj);
        return advancedWorkingHour;
    }

    /**
     * The function is used to enable or disable single working hour
     * @param requestJson
     * @param enableOrDisable
     * @throws Exception
     */
    public void enableOrDisableWorkingHours(JSONObject requestJson, boolean enableOrDisable) throws Exception {
        // NAME is required here and is converted to the stored underscore form before matching.
        String name = requestJson.getString("NAME").replaceAll(" ","_");
        Criteria criteria = new Criteria(Column.getColumn("FwAdvancedWorkingHours", "NAME"), name, 0);
        // With UNIQUE_ID, the match also requires IS_DEFAULT to be false, so the default entry
        // cannot be toggled this way. Without UNIQUE_ID, every row with that name is updated, the
        // default included.
        if(requestJson.has(AdvancedWorkingHourConstants.Request.UNIQUE_ID)) {
            long uniqueId = requestJson.getLong(AdvancedWorkingHourConstants.Request.UNIQUE_ID);
            criteria = criteria.and(new Criteria(Column.getColumn("FwAdvancedWorkingHours", "UNIQUE_ID"), uniqueId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("FwAdvancedWorkingHours", AdvancedWorkingHourConstants.Request.IS_DEFAULT), false, 0));
        }
        DBUtil.updateColumn("FwAdvancedWorkingHours",criteria,  "IS_ENABLED", enableOrDisable);
    }


    /**
     * The function is used to set default working hour for the given uniqueId
     * @param uniqueId
     * @throws Exception
     */
    public void setDefaultWorkingHours(long uniqueId) throws Exception {
        if (AdvancedWorkingHourUtil.getIsMultipleAllowed()) {
            // The query returns the current default plus the target, and something changes only
            // when these are two different rows. For example, default 5 and target 9 give rows 5
            // and 9; row 9 is set true and row 5 false, and both are saved in one update. If the
            // target is already the default, or no default exists, one row comes back and only a
            // log line results.
            Criteria criteriaToMatchDefault = new Criteria(Column.getColumn("FwAdvancedWorkingHours", "IS_DEFAULT"), true, 0);
            Criteria criteriaToMatchUID = new Criteria(Column.getColumn("FwAdvancedWorkingHours", "UNIQUE_ID"), uniqueId, 0);

            DataObject obj = CommonUtil.getPersistence().get("FwAdvancedWorkingHours", criteriaToMatchDefault.or(criteriaToMatchUID));
            Iterator rows = obj.getRows("FwAdvancedWorkingHours");

            if (rows != null && obj.size("FwAdvancedWorkingHours") == 2) {
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    if ((long) row.get("UNIQUE_ID") == uniqueId) {
                        row.set(AdvancedWorkingHourConstants.Request.IS_DEFAULT, true);
                    } else {
                        row.set(AdvancedWorkingHourConstants.Request.IS_DEFAULT, false);
                    }
                    obj.updateRow(row);
                }
                CommonUtil.getPersistence().update(obj);
            } else {
                LOGGER.log(Level.INFO, "Can't able to set default for the given WorkingHours");
            }
        }
    }

    /**
     * the function is used delete the working hour
     * @param uniqueId
     * @throws Exception
     */
    public void deleteWorkingHours(long uniqueId) throws Exception {
        if (AdvancedWorkingHourUtil.getIsMultipleAllowed()) {
            // The IS_DEFAULT false condition keeps the default entry from being deleted. In single
            // mode the call does nothing.
            Criteria criteria = new Criteria(Column.getColumn("FwAdvancedWorkingHours", "UNIQUE_ID"), uniqueId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("FwAdvancedWorkingHours", AdvancedWorkingHourConstants.Request.IS_DEFAULT), false, 0));
            DBUtil.deleteRow("FwAdvancedWorkingHours", criteria);
        }
    }

    /**
     * The function is used to get the default working hours from DB
     * @return JSONObject which contains (workingHours,workingDays)
     * @throws Exception
     */
    public JSONObject getDefaultWorkingHour() throws Exception   {
        Criteria criteriaToMatchDefault = new Criteria(Column.getColumn("FwAdvancedWorkingHours", AdvancedWorkingHourConstants.Request.IS_DEFAULT), true, 0);
        // Returns null when no row is marked default; otherwise the hours and days text is parsed
        // back into arrays.
        Row row = DBUtil.getRowFromTable("FwAdvancedWorkingHours",criteriaToMatchDefault);
        if(row != null) {
            JSONObject result = new JSONObject();
            result.put(AdvancedWorkingHourConstants.Response.WORKING_HOURS, new JSONArray(row.get(AdvancedWorkingHourConstants.Request.WORKING_HOURS).toString()));
            result.put(AdvancedWorkingHourConstants.Response.WORKING_DAYS, new JSONArray(row.get(AdvancedWorkingHourConstants.Request.WORKING_DAYS).toString()));
            return result;
        }
        return null;
    }

    /**
     * The function returns AdvancedWorkingHourBuilder object from request JSON
     * @param requestJson
     * @return AdvancedWorkingHourBuilder
     */
    protected static AdvancedWorkingHour.AdvancedWorkingHourBuilder getWorkingHourBuilder(JSONObject requestJson) {
        // WORKING_HOURS and WORKING_DAYS must be present as strings holding JSON arrays, for
        // example "[\"8-12\"]"; getString or the JSONArray parser throws otherwise.
        JSONArray workingHoursArray = new JSONArray(requestJson.getString(AdvancedWorkingHourConstants.Request.WORKING_HOURS));
        JSONArray workingDaysArray = new JSONArray(requestJson.getString(AdvancedWorkingHourConstants.Request.WORKING_DAYS));
        AdvancedWorkingHour.AdvancedWorkingHourBuilder hoursObjectBuilder = new AdvancedWorkingHour.AdvancedWorkingHourBuilder();
        hoursObjectBuilder.setWorkingDays(workingDaysArray);
        hoursObjectBuilder.setWorkingHours(workingHoursArray);
        hoursObjectBuilder.setIsOptimisationNeeded(AdvancedWorkingHourUtil.getIsOptimisationNeeded());
        // NAME is optional. displayName keeps the text as given, while setName turns spaces into
        // underscores, so "Night Shift" is shown as is and stored as "Night_Shift".
        if (requestJson.has(AdvancedWorkingHourConstants.Request.NAME)) {
            String name = requestJson.getString(AdvancedWorkingHourConstants.Request.NAME);
            hoursObjectBuilder.setDisplayName(name);
            hoursObjectBuilder.setName(name);
        }
        // IS_ENABLED defaults to true in the builder, and IS_DEFAULT is never taken from the
        // request.
        if(requestJson.has(AdvancedWorkingHourConstants.Request.IS_ENABLED)) {
            hoursObjectBuilder.setEnabled(requestJson.getBoolean(AdvancedWorkingHourConstants.Request.IS_ENABLED));
        }
        return hoursObjectBuilder;
    }

}
