/*
 * Static helpers that turn JSON selections and rows held in a DataObject into Hashtable,
 * Properties and list structures. They query persistence tables for object classes, attributes,
 * filters, OUs and organization attribute values. Column selection flows from
 * processColumnCustomData through fillFilterSpecificColumns, which appends a LAST_LOGON_TIME entry
 * for the "user" class, to getNonReplAttribs, which moves those entries out again into a separate
 * map. The lists are shared and changed in place, so the order of those calls matters. Most
 * methods catch every exception, print it and return whatever was built so far, so callers get
 * empty or partial results rather than errors.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.csv.ImportCSVUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputsUtil {

    /**
     * Reads DEFAULT_NAMING_CONTEXT from the JSON, derives DOMAIN_NAME from it, and stores a
     * CONTAINER_LIST of distinguished names. A missing key or a non-String value throws, is
     * printed, and leaves only the entries put before the failure.
     */
    public static Hashtable processDomainSelectionData(JSONObject domainSelectJSON) {
        Hashtable domainSelectionDetails = new Hashtable();
        try {
            String defaultNaminContext = (String) domainSelectJSON.get("DEFAULT_NAMING_CONTEXT");
            String domainName = DomainUtil.getDomainName(defaultNaminContext);
            domainSelectionDetails.put("DOMAIN_NAME", domainName);
            domainSelectionDetails.put("DEFAULT_NAMING_CONTEXT", defaultNaminContext);

            ArrayList containerList = new ArrayList();

            // optJSONArray returns null when OUS is absent or not an array, and in that case the
            // whole naming context becomes the single container.
            JSONArray ous = domainSelectJSON.optJSONArray("OUS");
            if (ous != null) {
                String ouName = "";
                for (int i = 0; i < ous.length(); i++) {
                    // Each OUS element must be a GUID String. It is resolved to its distinguished
                    // name before the overlap test, so duplicates are found by DN, not by GUID.
                    ouName = OUUtil.getOUDNFromGUID((String) ous.get(i));
                    if (!containerList.contains(ouName)) {
                        boolean add = false;
                        // add turns true if any stored container is unrelated to ouName by suffix,
                        // and the first OU always goes in. Example: with [OU=A,DC=x],
                        // OU=B,OU=A,DC=x ends with the stored name and is skipped. With
                        // [OU=A,DC=x, OU=C,DC=x] the same DN is added because OU=C is unrelated.
                        // An ancestor arriving after its only stored descendant is dropped, and
                        // the descendant stays.
                        for (int j = 0; j < containerList.size(); j++) {
                            String containerName = (String) containerList.get(j);
                            if (!containerName.endsWith(ouName) && !ouName.endsWith(containerName)) {
                                add = true;
                            }
                        }
                        if (add || containerList.size() == 0) {
                            containerList.add(ouName);
                        }
                    }
                }
            } else {
                if (!containerList.contains(defaultNaminContext)) {
                    containerList.add(defaultNaminContext);
                }
            }

            domainSelectionDetails.put("CONTAINER_LIST", containerList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return domainSelectionDetails;
    }

    /**
     * Reads the object ids stored in cvcDO and maps them to object class names through the list
     * overload; any failure yields an empty list.
     */
    public static ArrayList getObjectsList(DataObject cvcDO) {
        ArrayList objectIds = new ArrayList();
        try {
            ArrayList objectIdList = CVCDataUtil.getObjectIds(cvcDO);
            objectIds = getObjectsList(objectIdList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectIds;
    }

    /**
     * Fetches the ADMPObjects rows for the given ids and returns, per row, the class name resolved
     * through DirectoryObjectAPI. The result holds class names, not ids, so two ids of the same
     * class give that name twice. Order follows the rows of the returned DataObject.
     */
    public static ArrayList getObjectsList(ArrayList objectIdList) {
        ArrayList objectIds = new ArrayList();
        try {

            Criteria crit = new Criteria(Column.getColumn("ADMPObjects", "OBJECT_ID"), objectIdList.toArray(), 8);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPObjects", crit);
            Iterator it = dataObj.getRows("ADMPObjects");
            objectIds.clear();
            while (it.hasNext()) {
                Row r = (Row) it.next();
                ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass((String) r.get("OBJECT_CLASS"));
                objectIds.add(objClass.getObjectClass());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectIds;
    }

    /**
     * Builds a table from each imported entry's USER_INDEX to Properties mapping LDAP attribute
     * names to value strings. It covers the import recorded in cvcDO and the attributes that
     * import holds for objID.
     */
    public static Hashtable<Long, Properties> getImportResult(DataObject cvcDO, Integer objID, Integer reportId) {
        Hashtable<Long, Properties> valuesTable = new Hashtable<Long, Properties>();
        try {
            Long ucID = CVCDataUtil.getImportID(cvcDO);
            ArrayList atribIDs = CVCDataUtil.getImportedAttribs(cvcDO, objID);
            ArrayList attributeList = new ArrayList();
            AddUserHandler handler = AddUserHandler.getInstance();
            // For objID 3 the attribute lookup switches to ComputerMgmtHandler's instance; every
            // other id uses AddUserHandler.
            if (objID == 3) {
                handler = ComputerMgmtHandler.getInstance();
            }
            for (int i = 0; i < atribIDs.size(); i++) {
                // Looks up each imported LDAP name's attribute details. Empty results and custom
                // attributes are left out here because custom values are merged separately from
                // ImportCSVUtil, and equal detail tables are kept once.
                Hashtable hash = handler.getAttributeDetails("ATTRIB_LDAP_NAME", atribIDs.get(i));
                Integer attribId = (Integer) hash.get("ATTRIB_ID");

                if (!hash.isEmpty() && !handler.isCustomAttribute(attribId)) {
                    if (!attributeList.contains(hash)) {
                        attributeList.add(hash);
                    }
                }
            }

            DirectoryObjectAPI.getInstance().getObjectClass(objID).getObjectClass();
            // The user details always come from AddUserHandler, even when the computer handler
            // supplied the attribute details.
            ArrayList userDetailsList = AddUserHandler.getInstance().getUserDetailsList(ucID, attributeList, -1, 0, null, 0);

            // When no details come back and reportId is 54, the custom attributes stored for the
            // import id are returned as the whole result, skipping the merge below.
            if (userDetailsList.isEmpty() && reportId.equals(54)) {
                valuesTable = ImportCSVUtil.getCustomAttributes(ucID);
                return valuesTable;
            }
            // The indices are collected first so that custom attributes for all entries are
            // fetched in one call rather than once per entry.
            ArrayList<Long> indexList = new ArrayList<Long>();
            for (int i = 0; i < userDetailsList.size(); i++) {
                Hashtable userAttributeDetails = (Hashtable) userDetailsList.get(i);
                Long id = (Long) userAttributeDetails.get("USER_INDEX");
                indexList.add(id);
            }

            Hashtable<Long, Properties> customTable = ImportCSVUtil.getCustomAttributes(indexList);
            for (int i = 0; i < userDetailsList.size(); i++) {
                Hashtable userDetails = (Hashtable) userDetailsList.get(i);
                Long index = (Long) userDetails.get("USER_INDEX");
                // An existing Properties is reused if two detail entries share an index, so their
                // values merge into one.
                Properties properties = valuesTable.get(index);
                if (properties == null) {
                    properties = new Properties();
                    valuesTable.put(index, properties);
                }
                ArrayList<Hashtable> list = (ArrayList<Hashtable>) userDetails.get("USER_VALUES");
                for (Hashtable hashtable : list) {
                    String columnName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                    Object value = hashtable.get("ATTRIB_VALUE");
                    // A null value is stored as an empty string, since Properties, like Hashtable,
                    // rejects null values. A null column name would still throw and end the method
                    // with a partial table.
                    String displayObject = value == null ? "" : value.toString();
                    properties.setProperty(columnName, displayObject);
                }
                // Custom attributes are merged last, so a custom key equal to a standard LDAP name
                // overwrites the standard value.
                Properties prop = customTable.get(index);
                if (prop != null && !prop.isEmpty()) {
                    properties.putAll(prop);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return valuesTable;
    }

    /**
     * Maps each ATTRIB_LDAP name selected for objID in cvcDO to its MATCH_CRITERIA_ID. When an
     * attribute appears in several rows, the last row read wins. A null name or id throws from
     * Hashtable.put and ends the scan.
     */
    public static Hashtable getAttribVsFilterType(DataObject cvcDO, Integer objID) {
        Hashtable attrVsFilterType = new Hashtable();
        try {
            Criteria crit = new Criteria(Column.getColumn("CVCCriteriaSelection", "OBJECT_ID"), objID, 0);
            Iterator it = cvcDO.getRows("CVCCriteriaSelection", crit);
            while (it.hasNext()) {
                Row attrRow = (Row) it.next();
                String attrID = (String) attrRow.get("ATTRIB_LDAP");
                Integer filterType = (Integer) attrRow.get("MATCH_CRITERIA_ID");
                attrVsFilterType.put(attrID, filterType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attrVsFilterType;
    }

    /**
     * Returns a table keyed by lowercased object class name. Each key holds a list of column
     * detail tables with table, LDAP name, column name, relational type, data handler type and
     * attribute id, which fillFilterSpecificColumns and getNonReplAttribs later read and change.
     */
    public static Hashtable processColumnCustomData(JSONArray columnsArray) {
        Hashtable objVsColumnsList = new Hashtable();
        try {
            ArrayList totalColList = new ArrayList();
            ArrayList objectIds = new ArrayList();
            // Each element must be a JSONObject holding both OBJECT_ID and ATTRIB_ID, or the JSON
            // getter throws and the result stays empty.
            for (int i = 0; i < columnsArray.length(); i++) {
                JSONObject columnsJSON = (JSONObject) columnsArray.get(i);
                objectIds.add(columnsJSON.get("OBJECT_ID"));
                totalColList.add(columnsJSON.get("ATTRIB_ID"));
            }
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), totalColList.toArray(), 8);
            // The cached AttributeCategories personality is read once in full, and both the object
            // rows and the attribute rows are then filtered in memory from it.
            DataObject dataObj = CommonUtil.getCachedPersistence().getForPersonality("AttributeCategories", (Criteria) null);
            Iterator it = dataObj.getRows("ADMPObjects", crit);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String objClass = ((String) r.get("OBJECT_CLASS")).toLowerCase();
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objClass);
                // The attribute rows are chosen by comparing ATTRIB_ID with the class's start and
                // end range values, not by the attribute ids taken from the JSON.
                Criteria crit1 = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), objectClass.getStartRange(), 4);
                crit1 = crit1.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), objectClass.getEndRange(), 6));
                Iterator it1 = dataObj.getRows("ADSMAttributeDetails", crit1);
                // A class reached through more than one object row keeps its earlier list, and the
                // range rows are appended to it again.
                ArrayList columnsList = (ArrayList) objVsColumnsList.get(objClass);
                if (columnsList == null) {
                    columnsList = new ArrayList();
                }
                while (it1.hasNext()) {
                    Row r1 = (Row) it1.next();
                    Hashtable colDetails = new Hashtable();
                    colDetails.put("TABLE_NAME", r1.get("TABLE_NAME"));
                    colDetails.put("ATTRIB_LDAP_NAME", r1.get("ATTRIB_LDAP_NAME"));
                    colDetails.put("ATTRIB_COLUMN_NAME", r1.get("ATTRIB_COLUMN_NAME"));
                    colDetails.put("RELATIONAL_TYPE", (Integer) r1.get("RELATIONAL_TYPE"));
                    colDetails.put("DATA_HANDLER_TYPE", r1.get("DATA_HANDLER_TYPE"));
                    colDetails.put("ATTRIB_ID", (Integer) r1.get("ATTRIB_ID"));
                    columnsList.add(colDetails);
                }
                objVsColumnsList.put(objClass, columnsList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objVsColumnsList;
    }

    /**
     * Resolves the selected non-logical filter ids into a table from lowercased object name to a
     * Properties of GROUP_TYPE to a list of filter ids as Strings. The outer map is a Properties
     * returned through its Hashtable type.
     */
    public static Hashtable processFilterSelectionData(JSONArray filtersArray) {
        Properties objVsFilterDetails = new Properties();
        try {
            ArrayList filters = new ArrayList();
            for (int i = 0; i < filtersArray.length(); i++) {
                JSONObject filterJSON = (JSONObject) filtersArray.get(i);
                filters.add(filterJSON.get("FILTER_ID"));
            }
            Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigData", "FILTER_ID"), filters.toArray(), 8);
            crit = crit.and(new Criteria(Column.getColumn("ADSMFilterDetails", "IS_LOGICAL_FILTER"), false, 0));
            DataObject dataObj = CommonUtil.getPersistence().getForPersonality("FilterData", crit);
            Iterator it = dataObj.getRows("CVCFilterConfigData");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                // getObjectDetails runs one query per filter row. If it returns empty Properties,
                // the toLowerCase call below throws and the remaining rows are not processed.
                Properties objectDetails = getObjectDetails((Integer) r.get("OBJECT_ID"));

                Properties typeVsFilterDetails = (Properties) objVsFilterDetails.get(((String) objectDetails.get("OBJECT_NAME")).toLowerCase());
                String groupType = (String) r.get("GROUP_TYPE");
                ArrayList filtersList = null;
                // A new object entry always starts a fresh list, while an existing one reuses the
                // list for this group type. The put below registers the list either way.
                if (typeVsFilterDetails == null) {
                    typeVsFilterDetails = new Properties();
                    objVsFilterDetails.put(((String) objectDetails.get("OBJECT_NAME")).toLowerCase(), typeVsFilterDetails);
                    filtersList = new ArrayList();
                } else {
                    filtersList = (ArrayList) typeVsFilterDetails.get(groupType);
                    if (filtersList == null) {
                        filtersList = new ArrayList();
                    }
                }
                typeVsFilterDetails.put(groupType, filtersList);
                // Ids are stored as Strings here, while getLogicalFilters keeps them as Long, so a
                // Long filter id will not match entries in this list.
                String filterId = r.get("FILTER_ID").toString();
                if (!filtersList.contains(filterId)) {
                    filtersList.add(filterId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return objVsFilterDetails;
    }

    /**
     * Returns OBJECT_ID and OBJECT_NAME of the first ADMPObjects row for objId. If no row matches
     * or a value is null, the exception is printed and the Properties comes back missing the
     * entries not yet stored.
     */
    public static Properties getObjectDetails(Integer objId) {
        Properties objDetails = new Properties();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADMPObjects", "OBJECT_ID"), objId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPObjects", crit);
            Row r = dataObj.getFirstRow("ADMPObjects");
            objDetails.put("OBJECT_ID", r.get("OBJECT_ID"));
            objDetails.put("OBJECT_NAME", r.get("OBJECT_NAME"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objDetails;
    }

    /**
     * Reports the attribute id range of a class under MIN_RANGE, MAX_RANGE and CUSTOM_START_RANGE.
     * CUSTOM_START_RANGE is an Integer, 0 when the class has none, and because it is not a String,
     * Properties.getProperty returns null for it, so read it with get.
     */
    public static Properties getObjectAttrRange(String objClass) {
        Properties objRangeDetails = new Properties();
        try {
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objClass);
            objRangeDetails.put("MIN_RANGE", objectClass.getStartRange());
            objRangeDetails.put("MAX_RANGE", objectClass.getEndRange());
            objRangeDetails.put("CUSTOM_START_RANGE", objectClass.getCustomAttribStartRange() == null ? 0 : objectClass.getCustomAttribStartRange().intValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objRangeDetails;
    }

    /**
     * Shapes the result like processFilterSelectionData, but only for logical filters, with a
     * Hashtable outer map and filter ids kept as Long. This shape is what
     * fillFilterSpecificColumns reads.
     */
    public static Hashtable getLogicalFilters(JSONArray filtersArray) {
        Hashtable objVsFilterDetails = new Hashtable();
        try {
            ArrayList filters = new ArrayList();
            for (int i = 0; i < filtersArray.length(); i++) {
                JSONObject filterJSON = (JSONObject) filtersArray.get(i);
                filters.add(filterJSON.get("FILTER_ID"));
            }
            Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigData", "FILTER_ID"), filters.toArray(), 8);
            crit = crit.and(new Criteria(Column.getColumn("ADSMFilterDetails", "IS_LOGICAL_FILTER"), true, 0));
            DataObject dataObj = CommonUtil.getPersistence().getForPersonality("FilterData", crit);
            Iterator it = dataObj.getRows("CVCFilterConfigData");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                // getObjectDetails returns Properties, which extends Hashtable, so this assignment
                // needs no cast.
                Hashtable objectDetails = getObjectDetails((Integer) r.get("OBJECT_ID"));

                Hashtable typeVsFilterDetails = (Hashtable) objVsFilterDetails.get(((String) objectDetails.get("OBJECT_NAME")).toLowerCase());
                String groupType = (String) r.get("GROUP_TYPE");
                ArrayList filtersList = null;
                if (typeVsFilterDetails == null) {
                    typeVsFilterDetails = new Hashtable();
                    objVsFilterDetails.put(((String) objectDetails.get("OBJECT_NAME")).toLowerCase(), typeVsFilterDetails);
                    filtersList = new ArrayList();
                } else {
                    filtersList = (ArrayList) typeVsFilterDetails.get(groupType);
                    if (filtersList == null) {
                        filtersList = new ArrayList();
                    }
                }
                typeVsFilterDetails.put(groupType, filtersList);
                // The cast requires FILTER_ID to be read as a Long; any other type throws
                // ClassCastException and stops the scan.
                Long filterId = (Long) r.get("FILTER_ID");
                if (!filtersList.contains(filterId)) {
                    filtersList.add(filterId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return objVsFilterDetails;
    }

    /**
     * For the "user" key only, appends one lastLogon column entry to the user column list for each
     * group type under "user" in logicalFilterDetails, so two group types add two identical
     * entries. columnDetails is changed in place. Nothing is caught: a "user" column key without a
     * matching logical filter entry throws NullPointerException to the caller.
     */
    public static void fillFilterSpecificColumns(Hashtable columnDetails, Hashtable logicalFilterDetails) {
        Enumeration e = columnDetails.keys();
        while (e.hasMoreElements()) {
            String objClass = (String) e.nextElement();
            // The key must be the lowercased class name, as processColumnCustomData produces it.
            if (objClass.equals("user")) {
                Hashtable filterVsGroups = (Hashtable) logicalFilterDetails.get(objClass);
                ArrayList columnsList = (ArrayList) columnDetails.get(objClass);
                Enumeration filterEnum = filterVsGroups.keys();
                while (filterEnum.hasMoreElements()) {
                    ArrayList filtersList = (ArrayList) filterVsGroups.get(filterEnum.nextElement());
                    Hashtable colDetails = new Hashtable();
                    colDetails.put("TABLE_NAME", "ADSMUserGeneralDetails");
                    colDetails.put("ATTRIB_LDAP_NAME", "lastLogon");
                    colDetails.put("ATTRIB_COLUMN_NAME", "LAST_LOGON_TIME");
                    colDetails.put("RELATIONAL_TYPE", Integer.valueOf("0"));
                    colDetails.put("ATTRIB_ID", Integer.valueOf("1029"));
                    // Adding to a list value does not change the Hashtable's keys, so the
                    // enumeration over columnDetails stays valid.
                    columnsList.add(colDetails);
                }
            }
        }
    }

    /**
     * Moves every column entry whose ATTRIB_COLUMN_NAME is LAST_LOGON_TIME out of the lists in
     * columnDetails into a new table with the same class keys. Every class gets a list, possibly
     * empty, and columnDetails is changed in place. An entry without a column name throws to the
     * caller.
     */
    public static Hashtable getNonReplAttribs(Hashtable columnDetails) {
        Hashtable nonReplAttribDetails = new Hashtable();
        Enumeration e = columnDetails.keys();

        while (e.hasMoreElements()) {
            String objClass = (String) e.nextElement();
            ArrayList columnsList = (ArrayList) columnDetails.get(objClass);
            ArrayList nonReplAttribsList = (ArrayList) nonReplAttribDetails.get(objClass);
            if (nonReplAttribsList == null) {
                nonReplAttribsList = new ArrayList();
                nonReplAttribDetails.put(objClass, nonReplAttribsList);
            }
            for (int i = 0; i < columnsList.size(); i++) {
                String columnName = (String) ((Hashtable) columnsList.get(i)).get("ATTRIB_COLUMN_NAME");
                if (columnName.equals("LAST_LOGON_TIME")) {
                    // remove shifts later elements left, so i steps back to examine the element
                    // now at this index. Example: for [A, L, L, B], removing index 1 leaves [A, L,
                    // B]; without i-- the loop would move to index 2 and skip the second L.
                    nonReplAttribsList.add(columnsList.remove(i));
                    i--;
                }
            }
        }
        return nonReplAttribDetails;
    }

    /**
     * Finds the CVCDomainSelectData rows for domainDn and gathers their OU GUIDs. It returns the
     * outermost OU DNs from getParentOus, or domainDn alone when a row has no stored OUs.
     */
    public static ArrayList getContainerList(DataObject cvcDO, String domainDn) {
        ArrayList containerList = new ArrayList();
        try {
            Iterator it = cvcDO.getRows("CVCDomainSelectData", new Criteria(Column.getColumn("CVCDomainSelectData", "DEFAULT_NAMING_CONTEXT"), domainDn, 0));
            while (it.hasNext()) {
                Hashtable domainDetails = new Hashtable();
                Row r = (Row) it.next();
                Long domainDataId = (Long) r.get("DOMAIN_DATA_ID");
                domainDetails.put("DEFAULT_NAMING_CONTEXT", r.get("DEFAULT_NAMING_CONTEXT"));
                Iterator ouIter = cvcDO.getRows("CVCDomainSelectOUData", new Criteria(Column.getColumn("CVCDomainSelectOUData", "DOMAIN_DATA_ID"), domainDataId, 0));
                ArrayList ouList = new ArrayList();
                while (ouIter.hasNext()) {
                    Row r1 = (Row) ouIter.next();
                    ouList.add(r1.get("OBJECT_GUID"));
                }
                // containerList is replaced for each matching row, so with several rows only the
                // last row's OUs are returned. With no matching row the result stays empty rather
                // than holding domainDn.
                containerList = getParentOus(ouList);
                if (containerList.size() == 0) {
                    containerList.add(domainDn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return containerList;
    }

    /**
     * Lists the naming context of each CVCDomainSelectData row in cvcDO, in row order, with
     * duplicates kept.
     */
    public static ArrayList getDomainList(DataObject cvcDO) {
        ArrayList domainsList = new ArrayList();
        try {
            Iterator it = cvcDO.getRows("CVCDomainSelectData");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                domainsList.add(r.get("DEFAULT_NAMING_CONTEXT"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainsList;
    }

    /**
     * Reports IS_SELECTED of the last CVCCheckBoxData row read, and false when there are no rows.
     * A null value fails unboxing, which is caught, leaving the value from earlier rows.
     */
    public static boolean isExcludeNestedGroups(DataObject cvcDO) {
        boolean isExcludeNestedGroups = false;
        try {
            Iterator it = cvcDO.getRows("CVCCheckBoxData");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                isExcludeNestedGroups = (Boolean) r.get("IS_SELECTED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExcludeNestedGroups;
    }

    /**
     * Loads the ADSMOUDetails rows for the given GUIDs and keeps their distinguished names with
     * the same suffix test as processDomainSelectionData. The order follows the returned rows, not
     * the order of ouList.
     */
    public static ArrayList getParentOus(ArrayList ouList) {
        ArrayList ouDns = new ArrayList();
        try {
            DataObject ouDO = CommonUtil.getPersistence().get("ADSMOUDetails", new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), ouList.toArray(), 8));
            Iterator ouRows = ouDO.getRows("ADSMOUDetails");
            while (ouRows.hasNext()) {
                Row r = (Row) ouRows.next();
                String ouName = (String) r.get("DISTINGUISHED_NAME");
                if (!ouDns.contains(ouName)) {
                    boolean add = false;
                    for (int j = 0; j < ouDns.size(); j++) {
                        String containerName = (String) ouDns.get(j);
                        if (!containerName.endsWith(ouName) && !ouName.endsWith(containerName)) {
                            add = true;
                        }
                    }
                    if (add || ouDns.size() == 0) {
                        ouDns.add(ouName);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ouDns;
    }

    /**
     * Reads the distinct values of attributeName from tableName for domainName that are not yet
     * stored for orgType. It then inserts them into ADSMOrgAttributes with orgType as their type.
     */
    public static void updateOrgAttribValuesFromAD(String domainName, String tableName, String attributeName, String orgType) {
        try {
            ArrayList attribValList = new ArrayList();
            // attributeName fills getAttribValList's colName parameter and orgType its attribName
            // parameter, which becomes the type used in the duplicate check.
            ArrayList orgAttribList = getAttribValList(tableName, attributeName, orgType, domainName);
            attribValList = new ArrayList();
            attribValList.addAll(orgAttribList);
            updateOrgAttribInDO(attribValList, orgType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the trimmed, non-empty, distinct values of colName from the selected tableName rows,
     * skipping values already stored in ADSMOrgAttributes with type attribName.
     */
    public static ArrayList getAttribValList(String tableName, String colName, String attribName, String domainName) {
        ArrayList attribValList = new ArrayList();
        try {
            Table table = Table.getTable(tableName);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            // Rows are selected on colName against "-", on DOMAIN_NAME against domainName and on
            // IS_DELETED against 1. The same criteria are applied again when reading rows from the
            // result.
            Criteria criteria = new Criteria(Column.getColumn(tableName, colName), "-", 1);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(tableName, criteria);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String attribStr = (String) r.get(colName);
                    // A null column value throws here; the exception is printed and the values
                    // gathered so far are returned.
                    attribStr = attribStr.trim();
                    if (attribStr.length() > 0 && !attribValList.contains(attribStr)) {
                        // duplicateCheck runs one query per new value; the fresh list passed in
                        // only receives the matched id and is then dropped.
                        if (!duplicateCheck(attribStr, attribName, new ArrayList())) {
                            attribValList.add(attribStr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attribValList;
    }

    /**
     * Inserts one ADSMOrgAttributes row per value, all of type attribType, in a single add. A
     * failure is only printed, and nothing is returned to signal it.
     */
    public static void updateOrgAttribInDO(ArrayList attribValList, String attribType) {
        try {
            DataObject obj = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < attribValList.size(); i++) {
                Row r = new Row("ADSMOrgAttributes");
                r.set("ORG_ATTRIB_NAME", attribValList.get(i));
                r.set("ORG_ATTRIB_TYPE", attribType);
                obj.addRow(r);
            }
            CommonUtil.getPersistence().add(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when ADSMOrgAttributes already holds a row with this name and type, and appends
     * the first such row's ORG_ATTRIB_ID to notDeleted. Unlike most methods here, query errors are
     * thrown to the caller.
     */
    public static Boolean duplicateCheck(String attribValue, String colName, ArrayList<Long> notDeleted) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_NAME"), attribValue, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_TYPE"), colName, 0));
        DataObject dataobj = CommonUtil.getPersistence().get("ADSMOrgAttributes", criteria);
        if (!dataobj.isEmpty()) {
            Row r = dataobj.getFirstRow("ADSMOrgAttributes");
            notDeleted.add((Long) r.get("ORG_ATTRIB_ID"));
            return true;
        }
        return false;
    }

    /**
     * Loads all ADSMRefParameters rows from the cached persistence and picks the one named
     * refParam in memory. Boolean.valueOf yields true only for the text "true" in any letter case,
     * so a missing row, a null value or any other text gives false.
     */
    public static Boolean getRefValue(String refParam) {
        Boolean refValue = false;
        try {
            Column col = Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME");
            Criteria criteria = new Criteria(col, refParam, 0);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMRefParameters", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("ADSMRefParameters", criteria);
                if (row != null) {
                    refValue = Boolean.valueOf((String) row.get("REF_PARAM_VALUE"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return refValue;
    }
}
