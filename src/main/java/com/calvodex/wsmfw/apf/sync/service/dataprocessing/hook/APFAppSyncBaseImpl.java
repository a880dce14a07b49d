/*
 * Fills in per-application attributes of a discovery row during sync, choosing the rules by the
 * entity's base table name. It also maps COUNTRY values to two-letter codes, keeping the raw value
 * as a fallback. Two cases read related rows through the persistence layer to turn ids in the
 * payload into department and designation names. The other cases copy payload fields or give them
 * defaults, mostly only for a CREATION operation. Exceptions raised inside the hook are logged
 * rather than thrown, and each lookup has its own catch, so one failed lookup does not stop the
 * next.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFAppSyncBaseImpl extends APFSyncBaseImpl {

    public static final Logger LOGGER = Logger.getLogger(APFAppSyncBaseImpl.class.getName());

    @Override
    public Object transformData(String udAttrName, Object value) throws Exception {
        if (udAttrName.equals("COUNTRY")) {
            return getCountryCode(String.valueOf(value));
        }
        return super.transformData(udAttrName, value);
    }

    @Override
    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject,  String mgmtOperation) {
        try {

            // This is a switch on a String: a null base table name throws NullPointerException,
            // which the outer catch logs, and a name with no case leaves the row untouched.
            switch (apfAppEntity.getBaseTableName()) {
                case "APFDiscZohoPeopleUserDetails":
                    if (apfAppEntity.getBaseTableName().equalsIgnoreCase("APFDiscZohoPeopleUserDetails") ) {
                        // The department name is resolved only when the payload carries
                        // DepartmentId; otherwise DEPARTMENT keeps whatever the row already holds.
                        if(dataAsJSONObject.has("DepartmentId")) {
                            try{
                                SelectQuery query = new SelectQueryImpl(Table.getTable("APFDiscZohoPeopleDepartmentsDetails"));
                                // Exact match on the payload's DepartmentId value, which is passed
                                // to the criteria without conversion.
                                query.setCriteria(new Criteria(new Column("APFDiscZohoPeopleDepartmentsDetails", "DEPARTMENT_ID"), dataAsJSONObject.get("DepartmentId"), QueryConstants.EQUAL));
                                query.addSelectColumn(new Column("APFDiscZohoPeopleDepartmentsDetails", "UNIQUE_ID"));
                                query.addSelectColumn(new Column("APFDiscZohoPeopleDepartmentsDetails", "DEPARTMENT_ID"));
								query.addSelectColumn(new Column("APFDiscZohoPeopleDepartmentsDetails", "DEPARTMENT_NAME"));
                                DataObject dataObject = CommonUtil.getPersistence().get(query);
                                // If several rows match, only the first is used; if none match,
                                // DEPARTMENT is not written.
                                if(!dataObject.isEmpty()) {
                                    Row row = dataObject.getFirstRow("APFDiscZohoPeopleDepartmentsDetails");
                                    discoveryRow.set("DEPARTMENT", row.get("DEPARTMENT_NAME"));
                                }
                            }
                            catch(Exception e) {
                                // Logged and swallowed so the designation lookup below still runs.
                                LOGGER.log(Level.SEVERE,"Error while getting department name",e);
                            }
                        }

                        // Same pattern as the department lookup: DesignationId is matched exactly,
                        // the first matching row's DESIGNATION_NAME goes to DESIGNATION, and no
                        // match leaves the column unchanged.
                        if(dataAsJSONObject.has("DesignationId")) {
                            try {
                                SelectQueryImpl query = new SelectQueryImpl(Table.getTable("APFDiscZohoPeopleDesignationsDetails"));
                                query.setCriteria(new Criteria(new Column("APFDiscZohoPeopleDesignationsDetails", "DESIGNATION_ID"), dataAsJSONObject.get("DesignationId"), QueryConstants.EQUAL));
                                query.addSelectColumn(new Column("APFDiscZohoPeopleDesignationsDetails", "UNIQUE_ID"));
                                query.addSelectColumn(new Column("APFDiscZohoPeopleDesignationsDetails", "DESIGNATION_ID"));
								query.addSelectColumn(new Column("APFDiscZohoPeopleDesignationsDetails", "DESIGNATION_NAME"));
                                DataObject dataObject = CommonUtil.getPersistence().get(query);
                                if(!dataObject.isEmpty()) {
                                    Row row = dataObject.getFirstRow("APFDiscZohoPeopleDesignationsDetails");
                                    discoveryRow.set("DESIGNATION", row.get("DESIGNATION_NAME"));
                                }
                            }
                            catch(Exception e) {
                                LOGGER.log(Level.SEVERE,"Error while getting designation name",e);
                            }
                        }
                    }
                    break;
                case "APFDiscFreshserviceUserDetails":
                    // optBoolean yields false when active is missing or not convertible, so
                    // IS_OCCASIONAL is set only for a true value and is never reset to false here.
                    if(dataAsJSONObject.optBoolean("active")) {
                        discoveryRow.set("IS_OCCASIONAL", Boolean.TRUE);
                    }
                    if (apfAppEntity.getBaseTableName().equalsIgnoreCase("APFDiscFreshserviceUserDetails")) {
                        if(dataAsJSONObject.has("department_id")) {
                            try {
                                SelectQuery query = new SelectQueryImpl(Table.getTable("APFDiscFreshserviceDepartmentsDetails"));
                                // IN criteria over every id in the department_id list, so one
                                // query returns a row for each matching department.
                                query.setCriteria(new Criteria(new Column("APFDiscFreshserviceDepartmentsDetails", "DEPARTMENT_ID"), ((ArrayList) (dataAsJSONObject.get("department_id"))).toArray(), QueryConstants.IN));
                                query.addSelectColumn(new Column("APFDiscFreshserviceDepartmentsDetails", "UNIQUE_ID"));
								query.addSelectColumn(new Column("APFDiscFreshserviceDepartmentsDetails", "DEPARTMENT_ID"));
								query.addSelectColumn(new Column("APFDiscFreshserviceDepartmentsDetails", "DEPARTMENT_NAME"));
                                DataObject dataObject = CommonUtil.getPersistence().get(query);
                                if(!dataObject.isEmpty()) {
                                    // Joins all matched names with ", " and then trims the final
                                    // separator: names Sales and Support build "Sales, Support, ",
                                    // and dropping the last two characters stores "Sales,
                                    // Support".
                                    StringBuilder stringBuilder = new StringBuilder();
                                    Iterator itr = dataObject.getRows("APFDiscFreshserviceDepartmentsDetails");
                                    while (itr.hasNext()) {
                                        Row row = (Row) itr.next();
                                        stringBuilder.append(row.getString("DEPARTMENT_NAME")).append(", ");
                                    }
                                    discoveryRow.set("DEPARTMENT_NAMES", stringBuilder.substring(0, stringBuilder.length() - 2));
                                }
                            }
                            catch(Exception e) {
                                // Logged only; the creation defaults below still apply.
                                LOGGER.log(Level.SEVERE,"Error while getting department name",e);
                            }
                        }
                    }
                    // On creation, fields absent from the payload get fixed defaults (active true,
                    // vip_user false, time format "12h", has_logged_in false), while fields that
                    // are present are copied.
                    if(mgmtOperation.equals("CREATION")) {
                        discoveryRow.set("IS_ACTIVE", dataAsJSONObject.optBoolean("active", true));
                        discoveryRow.set("IS_VIP_USER", dataAsJSONObject.optBoolean("vip_user", false));
                        discoveryRow.set("TIME_FORMAT", dataAsJSONObject.optString("time_format", "12h"));
                        discoveryRow.set("HAS_LOGGED_IN", dataAsJSONObject.optBoolean("has_logged_in", false));
                    }
                    break;
                case "APFDiscFreshdeskUserDetails":
                    if(dataAsJSONObject.has("agent_type")) { // agent_type 1 is a support agent, 2 a field agent and 3 a collaborator
                        // The type is compared as a string, so any value other than 1, 2 or 3
                        // leaves TYPE unset.
                        String type = dataAsJSONObject.getString("agent_type");
                        if(type.equalsIgnoreCase("1")) {
                            discoveryRow.set("TYPE", "support_agent");
                        } else if(type.equalsIgnoreCase("2")) {
                            discoveryRow.set("TYPE", "field_agent");
                        } else if(type.equalsIgnoreCase("3")) {
                            discoveryRow.set("TYPE", "collaborator");
                        }
                    }
                    // Creation defaults for agent fields the payload leaves out: inactive,
                    // unavailable, language "en" and the given time zone name.
                    if(mgmtOperation.equals("CREATION")) {
                        discoveryRow.set("IS_AGENT_ACTIVE", dataAsJSONObject.optBoolean("agent_active", false));
                        discoveryRow.set("IS_AVAILABLE", dataAsJSONObject.optBoolean("available", false));
                        discoveryRow.set("AGENT_LANGUAGE", dataAsJSONObject.optString("agent_language", "en"));
                        discoveryRow.set("AGENT_TIME_ZONE", dataAsJSONObject.optString("agent_time_zone", "Eastern Time (US & Canada)"));
                    }
                    break;
                case "APFDiscBamboohrUserDetails":
                    // Status is mapped only for operations other than CREATION, storing the text
                    // Active or Inactive rather than a boolean; an absent status leaves IS_ACTIVE
                    // alone.
                    if(!mgmtOperation.equals("CREATION")) {
                        if(dataAsJSONObject.has("status")) { // status true maps to Active, otherwise Inactive
                            discoveryRow.set("IS_ACTIVE", dataAsJSONObject.optBoolean("status")? "Active" : "Inactive");
                        }
                    }
                    break;
                case "APFDiscHubSpotUserDetails":
                    // Only a created record is marked not deleted; other operations leave
                    // IS_DELETED as it is.
                    if(mgmtOperation.equals("CREATION")) {
                        discoveryRow.set("IS_DELETED", Boolean.FALSE);
                    }
                    break;
            }

        } catch (Exception e) {
            // Catches anything thrown by the switch or by the creation defaults, so the hook
            // reports errors through the log and returns normally, as its signature declares no
            // exception.
            LOGGER.log(Level.SEVERE,"Error while applying client value :: ",e);
        }
    }

    @Override
    protected String getCountryCode(String countryValue) throws Exception {
        // The base lookup returns null for a name missing from its map; falling back to the input
        // keeps the original text instead of clearing COUNTRY.
        String countryCode = super.getCountryCode(countryValue);
        if (countryCode == null) {
            countryCode = countryValue;
        }
        return countryCode;
    }
}
