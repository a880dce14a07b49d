package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Builds per-report column lists from ADSMViewReports (which attributes a report shows, per login,
 * ordered by PRIORITY_ID) joined against ADSMAttributeDetails (how each attribute is stored and
 * displayed). Every lookup catches its own exceptions and returns whatever was collected so far,
 * so callers get an empty or partial list rather than an exception.
 */
public class ReportAttributeHandler {

    /**
     * Cache of attribute lists keyed by report id text plus lower-cased object class. It starts as
     * null and nothing shown assigns it, so getViewAttributes fails on its first lookup unless it
     * is set elsewhere first.
     */
    private Hashtable reportIdVsViewAttributesMap = null;

    /**
     * Returns the attribute column names of a report, in PRIORITY_ID order, caching the result per
     * report and object class. The returned list is the cached instance itself, so a caller that
     * changes it changes what later callers see.
     */
    public ArrayList getViewAttributes(Integer reportId, String objectClass) {
        // Key is the report id followed by the object class with no separator, e.g. report 12 with
        // "User" gives "12user". A null object class keys on the id alone, so it never shares an
        // entry with a filtered lookup.
        String key = reportId.toString();
        if (objectClass != null) {
            objectClass = objectClass.toLowerCase();
            key = key + objectClass;
        }
        // A cached empty list counts as a hit, so a report with no rows is queried only once.
        ArrayList viewList = (ArrayList) reportIdVsViewAttributesMap.get(key);
        if (viewList == null) {
            viewList = new ArrayList();
            Connection connection = null;
            DataSet dataSet = null;
            try {
                Table baseTable = Table.getTable("ADSMAttributeDetails");
                Table joinTable = Table.getTable("ADSMViewReports");

                SelectQueryImpl sq = new SelectQueryImpl(baseTable);
                // Joins on ATTRIB_ID so only attributes attached to a report come back.
                sq.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
                // Operator 0 is used throughout this class for matching a single value.
                Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);

                Criteria objCrit = getObjectClassCriteria(objectClass);
                if (objCrit != null) {
                    criteria = criteria.and(objCrit);
                }
                sq.setCriteria(criteria);

                Column column = new Column("ADSMAttributeDetails", "ATTRIB_ID");
                sq.addSelectColumn(column);
                Column column1 = new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME");
                sq.addSelectColumn(column1);
                boolean isAscending = true;
                // Ascending priority fixes the column order the report shows.
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), isAscending);
                sq.addSortColumn(sortcolumn);
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(sq, connection);
                while (dataSet.next()) {
                    // Index 1 is ATTRIB_COLUMN_NAME, the second select column; ATTRIB_ID is only
                    // fetched, not returned.
                    viewList.add(dataSet.getValue(1));
                }
                // Only a successful query is cached; after an exception the empty or partial list
                // is returned uncached, so the next call tries again.
                reportIdVsViewAttributesMap.put(key, viewList);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }
        return viewList;
    }

    /**
     * Overloads without a login use login 1, whose rows this class also uses as the fallback when
     * a login has no rows of its own.
     */
    public ArrayList getViewColumn(Integer reportId) {
        return getViewColumn(reportId, Long.valueOf(1L));
    }

    public ArrayList getViewColumn(Integer reportId, Long loginId) {
        return getViewColumn(reportId, null, loginId);
    }

    public ArrayList getViewColumn(Integer reportId, Long loginId, ArrayList columnList) {
        return getViewColumn(reportId, null, loginId, columnList, "default");
    }

    public ArrayList getViewColumn(Integer reportId, String objectClass) {
        return getViewColumn(reportId, objectClass, Long.valueOf(1L));
    }

    public ArrayList getViewColumn(Integer reportId, String objectClass, Long loginId) {
        // Any viewOf other than "member" or "memberof", in any case, adds no extra attributes, so
        // "Default" and "default" behave the same.
        return getViewColumn(reportId, objectClass, loginId, (ArrayList) null, "Default");
    }

    public ArrayList getViewColumn(Integer reportId, String objectClass, Long loginId, ArrayList columnList) {
        return getViewColumn(reportId, objectClass, loginId, columnList, "default");
    }

    /**
     * Returns one Properties per displayable attribute. The list comes from columnList when it is
     * given and non-empty, otherwise from the report's saved view in priority order. The order of
     * the list is kept, and ids with no matching attribute row for the object class are dropped.
     */
    public ArrayList getViewColumn(Integer reportId, String objectClass, Long loginId, ArrayList columnList, String viewOf) {
        ArrayList viewList = new ArrayList();
        Iterator viewIterator;
        try {
            // Loads every attribute detail row once so the loop below looks ids up in memory
            // instead of querying per id.
            DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails", (Criteria) null);
            ArrayList attribList = new ArrayList();
            if (columnList == null || columnList.isEmpty()) {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
                sq.addSortColumn(sortcolumn);
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
                // Reads the whole ADSMViewReports table with no criteria; filtering happens in
                // memory next, so the sort order fixes the order of the rows returned.
                DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
                Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
                Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
                Criteria objViewCrit = getObjectClassCriteria(objectClass, "ADSMViewReports");
                if (objViewCrit != null) {
                    crit = crit.and(objViewCrit);
                }
                viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
                // A login with no rows of its own for this report falls back to login 1's layout.
                if (!viewIterator.hasNext()) {
                    loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                    viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
                }
                while (viewIterator.hasNext()) {
                    Row viewRow = (Row) viewIterator.next();
                    attribList.add(viewRow.get("ATTRIB_ID"));
                }
            } else {
                // Copied so the member and memberof additions below do not change the caller's
                // list.
                attribList = (ArrayList) columnList.clone();
            }

            if (viewOf.equalsIgnoreCase("member")) {
                // Only 2011 is checked for duplicates; the other ids are appended without a check,
                // so one already present in columnList appears twice.
                if (!attribList.contains(Integer.valueOf(2011))) {
                    attribList.add(Integer.valueOf(2011));
                }
                attribList.add(Integer.valueOf(2071));
                attribList.add(Integer.valueOf(2081));
                attribList.add(Integer.valueOf(2067));
                attribList.add(Integer.valueOf(2068));
            } else if (viewOf.equalsIgnoreCase("memberof")) {
                // 2012 is added only when none of 2012, 1021, 3014 or 10011 is present yet.
                if (!(attribList.contains(Integer.valueOf(2012)) || attribList.contains(Integer.valueOf(1021)) || attribList.contains(Integer.valueOf(3014)) || attribList.contains(Integer.valueOf(10011)))) {
                    attribList.add(Integer.valueOf(2012));
                }
                attribList.add(Integer.valueOf(2069));
                attribList.add(Integer.valueOf(2070));
            }

            // Built once outside the loop because it depends only on objectClass; it narrows each
            // attribute lookup as well.
            Criteria objCrit = getObjectClassCriteria(objectClass);
            for (int i = 0; i < attribList.size(); i++) {
                Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
                if (objCrit != null) {
                    attributeCrit = attributeCrit.and(objCrit);
                }
                Row attrRow = attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
                if (attrRow != null) {
                    Properties prop = new Properties();
                    prop.put("ATTRIB_ID", attrRow.get("ATTRIB_ID"));
                    prop.put("ATTRIB_DISP_NAME", attrRow.get("ATTRIB_DISP_NAME"));
                    prop.put("ATTRIB_LDAP_NAME", attrRow.get("ATTRIB_LDAP_NAME"));
                    prop.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
                    prop.put("DATA_HANDLER_TYPE", attrRow.get("DATA_HANDLER_TYPE"));
                    prop.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
                    prop.put("ATTRIB_COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
                    prop.put("SHOW_SEARCH", attrRow.get("SHOW_SEARCH"));
                    prop.put("IS_SORT", attrRow.get("IS_SORT"));
                    prop.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
                    prop.put("TRIM_SIZE", attrRow.get("TRIM_SIZE"));
                    // A missing help text becomes an empty string and a missing IAMAPP_ID becomes
                    // 1, so callers can read both without null checks. Properties, being a
                    // Hashtable, rejects null values, so any other column that is null raises
                    // NullPointerException here, and the outer catch ends the method with a
                    // partial list.
                    prop.put("HELP_TEXT", (attrRow.get("HELP_TEXT") != null) ? attrRow.get("HELP_TEXT") : "");
                    prop.put("IAMAPP_ID", (attrRow.get("IAMAPP_ID") != null) ? attrRow.get("IAMAPP_ID") : Integer.valueOf(1));
                    viewList.add(prop);
                }
            }
            // Runs last so the column filtering sees the fully assembled list.
            viewList = getInstance().removeUnauthorizedColumnProps(reportId, loginId, viewList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }

    public ArrayList getViewIndexFieldColumns(Integer reportId, String objectClass, Long loginId) {
        return getViewIndexFieldColumns(reportId, objectClass, loginId, (ArrayList) null);
    }

    /**
     * Same column resolution as getViewColumn, but it uses getObjectClassColumnCriteria, does not
     * filter the attribute lookup by object class, and adds FIELD_ID and FIELD_NAME for attributes
     * mapped to an ES field.
     */
    public ArrayList getViewIndexFieldColumns(Integer reportId, String objectClass, Long loginId, ArrayList columnList) {
        ArrayList viewList = new ArrayList();
        Iterator viewIterator;
        try {
            DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails", (Criteria) null);
            DataObject fieldDO = CommonUtil.getCachedPersistence().get("ESFieldDetails", (Criteria) null);
            DataObject fieldToAttributeDO = CommonUtil.getCachedPersistence().get("ESFieldToAttributes", (Criteria) null);
            ArrayList attribList = new ArrayList();
            if (columnList == null || columnList.isEmpty()) {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
                sq.addSortColumn(sortcolumn);
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
                sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
                DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
                Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
                Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
                Criteria objCrit = getObjectClassColumnCriteria(objectClass);
                if (objCrit != null) {
                    crit = crit.and(objCrit);
                }
                viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
                if (!viewIterator.hasNext()) {
                    loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                    viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
                }
                while (viewIterator.hasNext()) {
                    Row viewRow = (Row) viewIterator.next();
                    attribList.add(viewRow.get("ATTRIB_ID"));
                }
            } else {
                attribList = (ArrayList) columnList.clone();
            }

            for (int i = 0; i < attribList.size(); i++) {
                Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
                Row attrRow = attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
                if (attrRow != null) {
                    Properties prop = new Properties();
                    prop.put("ATTRIB_ID", attrRow.get("ATTRIB_ID"));
                    prop.put("ATTRIB_DISP_NAME", attrRow.get("ATTRIB_DISP_NAME"));
                    prop.put("ATTRIB_LDAP_NAME", attrRow.get("ATTRIB_LDAP_NAME"));
                    prop.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
                    prop.put("DATA_HANDLER_TYPE", attrRow.get("DATA_HANDLER_TYPE"));
                    prop.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
                    prop.put("ATTRIB_COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
                    prop.put("SHOW_SEARCH", attrRow.get("SHOW_SEARCH"));
                    prop.put("IS_SORT", attrRow.get("IS_SORT"));
                    prop.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
                    prop.put("TRIM_SIZE", attrRow.get("TRIM_SIZE"));
                    prop.put("HELP_TEXT", (attrRow.get("HELP_TEXT") != null) ? attrRow.get("HELP_TEXT") : "");
                    prop.put("IAMAPP_ID", (attrRow.get("IAMAPP_ID") != null) ? attrRow.get("IAMAPP_ID") : Integer.valueOf(1));

                    Iterator fieldToAttrsIt = fieldToAttributeDO.getRows("ESFieldToAttributes", new Criteria(Column.getColumn("ESFieldToAttributes", "ATTRIB_ID"), (Integer) attrRow.get("ATTRIB_ID"), 0));
                    // Only the first field mapped to an attribute is used; any further mappings
                    // are ignored.
                    if (fieldToAttrsIt.hasNext()) {
                        Row fieldToAttrsRow = (Row) fieldToAttrsIt.next();
                        Long fieldId = (Long) fieldToAttrsRow.get("FIELD_ID");
                        Iterator fieldIt = fieldDO.getRows("ESFieldDetails", new Criteria(Column.getColumn("ESFieldDetails", "FIELD_ID"), fieldId, 0));
                        if (fieldIt.hasNext()) {
                            Row fieldRow = (Row) fieldIt.next();
                            prop.put("FIELD_ID", fieldRow.get("FIELD_ID"));
                            prop.put("FIELD_NAME", fieldRow.get("FIELD_NAME"));
                        }
                    }
                    viewList.add(prop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }

    public ArrayList getReportPreviewColumns(Integer reportId, Long loginId) {
        return getReportPreviewColumns(reportId, loginId, null);
    }

    /**
     * Columns for a report preview as maps. Attributes with RELATIONAL_TYPE 1 and image or
     * logon-hours columns are left out, using operator 1 for "not equal".
     */
    public ArrayList getReportPreviewColumns(Integer reportId, Long loginId, Integer objectId) {
        // The result is discarded; the call only throws NullPointerException early when reportId
        // is null.
        reportId.toString();
        ArrayList viewList = new ArrayList();
        Iterator viewIterator;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            sq.addSortColumn(sortcolumn);
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
            DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails", (Criteria) null);
            DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
            Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
            Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            if (objectId != null) {
                ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                // Operator 14 with a two-element array limits ATTRIB_ID to the object class's
                // start and end range.
                crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports", "ATTRIB_ID"), new Integer[]{objClass.getStartRange(), objClass.getEndRange()}, 14));
            }
            viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
            if (!viewIterator.hasNext()) {
                loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
            }
            ArrayList attribList = new ArrayList();
            while (viewIterator.hasNext()) {
                Row viewRow = (Row) viewIterator.next();
                attribList.add(viewRow.get("ATTRIB_ID"));
            }

            for (int i = 0; i < attribList.size(); i++) {
                Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"), Integer.valueOf(1), 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "LOGON_HOURS", 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "PHOTO_FILE", 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "THUMBNAIL_LOGO", 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "JPEG_PHOTO", 1));
                attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "PHOTO_ATTR", 1));
                Row attrRow = attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
                if (attrRow != null) {
                    HashMap details = new HashMap();
                    details.put("COLUMN_ID", attrRow.get("ATTRIB_ID"));
                    details.put("COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
                    details.put("DISPLAY_NAME", attrRow.get("ATTRIB_DISP_NAME"));
                    details.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
                    details.put("IS_SORT", attrRow.get("IS_SORT"));
                    details.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
                    // HashMap allows null values, unlike the Properties used in getViewColumn, so
                    // this key is present with no value.
                    details.put("COLUMN_VISIBLE_SIZE", null);
                    details.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
                    details.put("IS_UNIQUE_VALUE_COLUMN", false);
                    details.put("IS_UNIQUE_DISPLAY_COLUMN", false);
                    viewList.add(details);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }

    /**
     * Returns raw view rows joined to attribute details for one login, or the rows for login 1 if
     * that login has none. Returns null if the query fails.
     */
    public DataObject getViewColumnDO(Integer reportId, Long loginId) {
        DataObject viewDO = null;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            sq.addSortColumn(sortcolumn);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // Join type 1 differs from the type 2 used in getViewAttributes.
            sq.addJoin(new Join("ADSMViewReports", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1));
            Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
            Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            sq.setCriteria(crit.and(loginCrit));
            viewDO = CommonUtil.getPersistence().get(sq);
            Iterator viewIterator = viewDO.getRows("ADSMViewReports", crit.and(loginCrit));
            if (!viewIterator.hasNext()) {
                // The fallback runs a second query against the database rather than filtering the
                // first result.
                crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
                loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                sq.setCriteria(crit.and(loginCrit));
                viewDO = CommonUtil.getPersistence().get(sq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewDO;
    }

    public ArrayList getEditColumn(Integer reportId, ArrayList viewList) {
        return getEditColumn(reportId, Integer.valueOf(0), viewList);
    }

    public ArrayList getEditColumn(Integer reportId, Integer objectId, ArrayList viewList) {
        return getEditColumn(reportId, Long.valueOf(1L), objectId, viewList);
    }

    /**
     * Returns the columns in the full set that are not in viewList. It compares with equals on
     * Properties, so an entry counts as visible only if it has exactly the same keys and values.
     */
    public ArrayList getEditColumn(Integer reportId, Long loginId, Integer objectId, ArrayList viewList) {
        ArrayList totalList = getTotalColumn(reportId, loginId, objectId);
        ArrayList nonVisibleList = new ArrayList();
        for (int i = 0; i < totalList.size(); i++) {
            Properties prop = (Properties) totalList.get(i);
            if (!viewList.contains(prop)) {
                nonVisibleList.add(prop);
            }
        }
        return nonVisibleList;
    }

    public ArrayList getTotalColumn(Integer reportId) {
        // Passes null as the login and -1 for the other two arguments.
        return getTotalColumn(reportId, null, -1, -1);
    }

}
