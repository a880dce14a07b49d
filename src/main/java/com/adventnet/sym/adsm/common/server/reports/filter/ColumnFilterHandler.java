/*
 * Reads report-filter metadata through CommonUtil.getPersistence() and maps saved
 * matching-criteria IDs to the integer comparators used to build a Criteria. The query methods
 * each run one select, read the needed rows from the returned DataObject in memory, and build
 * lists of Hashtable maps or AdmpInput objects. Each catches any exception, prints it and returns
 * the list built up to that point, so a failure gives an empty or partial list, never an
 * exception. getComparator does no I/O; it switches on the IDs declared in ReportFilterConstants,
 * so the two files must stay in step.
 */
package com.adventnet.sym.adsm.common.server.reports.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * ColumnFilterHandler
 * <br/>This class contains all the database function for ColumnFilter.
 * <br/>Also this class contains mapping for saved search operators with database operators.
 */

public class ColumnFilterHandler {

    /***
     * getAttributeList method
     * <br/>This method gets all the available attribute details.
     * <br/>If multiple domain is enabled, domain specific attributes are excluded.
     * @param reportId          - Report Id
     * @param isMultipleDomain  - If multiple domain is enabled or not
     * @return attribGroupMapList   - Contains all the available attributes
     *
     */
    public static ArrayList<Hashtable> getAttributeList(Integer reportId, boolean isMultipleDomain, AdventNetResourceBundle rb) {
        // The result is returned even when the query throws, so callers see an empty or partly
        // filled list, not an error.
        ArrayList<Hashtable> attribGroupMapList = new ArrayList<Hashtable>();
        try {
            // The joins chain attribute groups to group mappings, component mappings and attribute
            // details, so one fetch brings in every table the loop below reads.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AdsmAttributeGroups"));
            query.addJoin(new Join("AdsmAttributeGroups", "AdsmAttribToAttribGroupMapping", new String[]{"ATTRIB_GROUP_ID"}, new String[]{"ATTRIB_GROUP_ID"}, 1));
            query.addJoin(new Join("AdsmAttribToAttribGroupMapping", "AdsmAttribToComponentMapping", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1));
            query.addJoin(new Join("AdsmAttribToComponentMapping", "ADSMAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 1));

            // The subquery selects the ATTRIB_ID of every ADSMTotalReports row whose REPORT_ID
            // equals reportId; comparator 0 is the value getComparator returns for
            // MATCHING_CRITERIA_IS.
            SelectQuery subSQ = new SelectQueryImpl(Table.getTable("ADSMTotalReports"));
            subSQ.addSelectColumn(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"));
            Criteria crit = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
            subSQ.setCriteria(crit);

            DerivedColumn column = new DerivedColumn("ADSMTotalReports", subSQ);
            // Keeps only attributes whose ID is among the subquery's results; 8 is the value
            // getComparator returns for MATCHING_CRITERIA_IN.
            Criteria repAttribCriteria = new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), column, 8);
            if (isMultipleDomain) {
                // In multiple-domain mode, mapping rows flagged as domain specific are also
                // dropped, so those attributes never reach the result.
                repAttribCriteria = repAttribCriteria.and(new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "IS_DOMAIN_SPECIFIC_ATTRIB"), false, 0));
            }

            query.setCriteria(repAttribCriteria);
            // Selecting all columns makes the DataObject hold rows for every joined table, which
            // the in-memory lookups below rely on.
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Ascending ATTRIB_GROUP_ID sort fixes the order in which groups appear in the
            // returned list.
            query.addSortColumn(new SortColumn(Column.getColumn("AdsmAttributeGroups", "ATTRIB_GROUP_ID"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator attribGroupIterator = dataObject.getRows("AdsmAttributeGroups");
                while (attribGroupIterator.hasNext()) {
                    Row attribGroupRow = (Row) attribGroupIterator.next();
                    Long attribGroupId = (Long) attribGroupRow.get("ATTRIB_GROUP_ID");
                    Hashtable attribGroupMap = new Hashtable();
                    attribGroupMap.put("ATTRIB_GROUP_ID", attribGroupId);
                    // The stored group name is used as a key into the resource bundle, and the
                    // looked-up text is what gets stored.
                    attribGroupMap.put("ATTRIB_GROUP_NAME", rb.getString((String) attribGroupRow.get("ATTRIB_GROUP_NAME")));
                    ArrayList<Hashtable> attribMapList = new ArrayList<Hashtable>();
                    attribGroupMap.put("attribMapList", attribMapList);

                    // This filters rows already in the DataObject by group; no further database
                    // call is made per group.
                    Criteria criteria = new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_GROUP_ID"), attribGroupId, 0);
                    Iterator attribListIterator = dataObject.getRows("AdsmAttribToAttribGroupMapping", criteria);
                    while (attribListIterator.hasNext()) {
                        Row attribRow = (Row) attribListIterator.next();

                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        // Attribute 2011 is always left out, even when the report allows it.
                        if (attribId == 2011) {
                            continue;
                        }
                        Hashtable attribMap = new Hashtable();
                        attribMap.put("ATTRIB_ID", attribId);
                        attribMap.put("IS_DOMAIN_SPECIFIC_ATTRIB", (Boolean) attribRow.get("IS_DOMAIN_SPECIFIC_ATTRIB"));

                        // The component row is found in memory by ATTRIB_ID; if none is present,
                        // the get calls below throw, and the catch ends the whole build, leaving
                        // only the groups already added.
                        Row attribComponentRow = dataObject.getRow("AdsmAttribToComponentMapping", new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), attribId, 0));
                        attribMap.put("DEFAULT_COMPONENT_ID", attribComponentRow.get("DEFAULT_COMPONENT_ID"));
                        attribMap.put("IS_DOMAIN_SPECIFIC_FIELD", attribComponentRow.get("IS_DOMAIN_SPECIFIC_FIELD"));

                        // A null class is turned into an empty string because Hashtable.put throws
                        // on a null value.
                        String domainSpecificDPClass = attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") != null ? (String) attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") : "";
                        attribMap.put("DOMAIN_SPECIFIC_DP_CLASS", domainSpecificDPClass);

                        Row attribDetailsRow = dataObject.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0));
                        attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        attribMap.put("ATTRIB_DISP_NAME", attribDetailsRow.get("ATTRIB_DISP_NAME"));

                        attribMapList.add(attribMap);
                    }
                    // A group left with no attributes, for example one whose only attribute was
                    // 2011, is not added.
                    if (attribMapList.size() > 0) {
                        attribGroupMapList.add(attribGroupMap);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return attribGroupMapList;
    }

    /***
     * getSupportMatchingCriteriaList method
     * <br/>This method gets the matching criteria supported by the attribute.
     * @param attribId  - Attribute Id
     * @return  matchingCriteriaList
     *
     */
    public static ArrayList<Hashtable> getSupportMatchingCriteriaList(Integer attribId, AdventNetResourceBundle rb) {
        ArrayList<Hashtable> matchingCriteriaList = new ArrayList<Hashtable>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AdsmAttribToCFMatchCriteria"));
            query.addJoin(new Join("AdsmAttribToCFMatchCriteria", "ADMPMgmtRulesMatchCriterias", new String[]{"MATCH_CRITERIA_ID"}, new String[]{"MATCH_CRITERIA_ID"}, 1));
            // With attribId 1, no criteria are set, so criteria linked to any attribute are
            // returned; a null attribId throws here and gives an empty list.
            if (attribId.compareTo(1) != 0) {//Means its not search All attributes
                query.setCriteria(new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria", "ATTRIB_ID"), attribId, 0));
            }
            query.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // The loop walks the joined match-criteria rows, not the attribute mapping rows,
                // so each map describes one criterion.
                Iterator iterator = dataObject.getRows("ADMPMgmtRulesMatchCriterias");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Hashtable matchingCriteriaMap = new Hashtable();
                    matchingCriteriaMap.put("MATCH_CRITERIA_ID", row.get("MATCH_CRITERIA_ID"));
                    // The stored criterion name is a resource-bundle key; the map holds the
                    // translated text.
                    matchingCriteriaMap.put("MATCH_CRITERIA_NAME", rb.getString((String) row.get("MATCH_CRITERIA_NAME")));
                    matchingCriteriaList.add(matchingCriteriaMap);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return matchingCriteriaList;
    }

    /***
     * getCfInputList method
     * <br/>This method gets the input based on column filter details id
     * @param cfDetailsId    - Column Filter Details Id
     * @return admpInputList - List of Input values for particular column filter
     *
     */
    public static ArrayList<AdmpInput> getCfInputList(Long cfDetailsId, AdventNetResourceBundle rb) {
        // Uses the schedule-report input tables and column names; the other overload lets callers
        // with tables of the same shape reuse the logic.
        return getCfInputList(cfDetailsId, "ScheduleReportCFInputDetails", "ScheduleReportCFMultipleInputs", "COLUMN_FILTER_DETAILS_ID", "COLUMN_FILTER_SINGLE_INPUT_ID", rb);
    }

    /**
     * Fetches the inputTable rows whose filterIdColName equals cfDetailsId and builds one
     * AdmpInput per row, in the order the DataObject yields them.
     */
    public static ArrayList<AdmpInput> getCfInputList(Long cfDetailsId, String inputTable, String multipleInputTable, String filterIdColName, String inputIdColName, AdventNetResourceBundle rb) {
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try {
            Criteria crit = new Criteria(Column.getColumn(inputTable, filterIdColName), cfDetailsId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(inputTable, crit);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows(inputTable);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    AdmpInput admpInput = new AdmpInput();
                    // init gets the whole DataObject plus the multiple-input table and ID column
                    // names, so it can resolve further values itself.
                    admpInput.init(row, dataObj, multipleInputTable, inputIdColName, rb);
                    admpInputList.add(admpInput);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return admpInputList;
    }

    /**
     * Maps the filter's matching criteria ID to a query comparator.
     */

    public static int getComparator(int matchingCriteriaId) {
        // Any ID without a case, such as MATCHING_CRITERIA_NEVER (14) or MATCHING_CRITERIA_TODAY
        // (20), falls to default and returns this 0, the same value as IS.
        int comparator = 0;

        switch (matchingCriteriaId) {

            // IS and IS_EMPTY both give 0, and IS_NOT and IS_NOT_EMPTY both give 1, so the
            // returned int alone does not tell them apart.
            case ReportFilterConstants.MATCHING_CRITERIA_IS:
                comparator = 0;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_CONTAINS:
                comparator = 12;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_IS_NOT:
                comparator = 1;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_IS_EMPTY:
                comparator = 0;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_IS_NOT_EMPTY:
                comparator = 1;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_STARTS_WITH:
                comparator = 10;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_ENDS_WITH:
                comparator = 11;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_LIKE:
                comparator = 2;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_NOT_CONTAINS:
                comparator = 13;
                break;
            // Fall-through: BEFORE_N_DAYS (27) returns 7, the same as LESS_THAN (10).
            case ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN:
            case ReportFilterConstants.MATCHING_CRITERIA_BEFORE_N_DAYS:
                comparator = 7;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN_EQUAL:
                comparator = 6;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN:
                comparator = 5;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN_EQUAL:
                comparator = 4;
                break;
            // IN, ARE and INCLUDE give 8, and NOT_IN and ARE_NOT give 9.
            // MATCHING_CRITERIA_TOMORROW (31) and NEXT_7_DAYS (32) share values with ARE_NOT and
            // INCLUDE, so they receive 9 and 8 too, and they cannot get their own cases because
            // duplicate case labels do not compile.
            case ReportFilterConstants.MATCHING_CRITERIA_IN:
                comparator = 8;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_NOT_IN:
                comparator = 9;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_ARE:
                comparator = 8;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_ARE_NOT:
                comparator = 9;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_INCLUDE:
                comparator = 8;
                break;
            // The DOESNOT forms return 10 and 11, the same as STARTS_WITH and ENDS_WITH.
            case ReportFilterConstants.MATCHING_CRITERIA_DOESNOT_STARTS_WITH:
                comparator = 10;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_DOESNOT_ENDS_WITH:
                comparator = 11;
                break;
            case ReportFilterConstants.MATCHING_CRITERIA_NOT_LIKE:
                comparator = 3;
                break;
            // AFTER_N_DAYS (53) returns 5, the same as GREATER_THAN (12).
            case ReportFilterConstants.MATCHING_CRITERIA_AFTER_N_DAYS:
                comparator = 5;
                break;
            default:
                break;
        }
        return comparator;
    }
}
