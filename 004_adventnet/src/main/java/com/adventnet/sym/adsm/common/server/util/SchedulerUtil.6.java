package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON details used by the report scheduler screens: export
 * formats, domains, categories, schedule durations and custom-field match
 * criteria.
 */
public class SchedulerUtil {

  /**
   * Fills retJson with the export formats, the domains delegated to the login, and two category
   * trees. One tree holds every schedulable report and the other only the reports whose ids are in
   * selectedReportIdList. Any exception is printed and swallowed, so retJson may be left partly
   * filled.
   */
  private static void populateCommonSchedulerDetails(JSONObject retJson,
      ArrayList selectedReportIdList, Long loginId, ADMPAuthObject authObject,
      AdventNetResourceBundle rb) {
    try {
      // The value list and the display list are matched by position, so both must keep the same
      // order and length.
      JSONArray formatList = FcJSONUtility.listToJSONArray(Arrays.asList(
          "PDF", "HTML", "XLSX", "CSV", "CSVDE"));
      JSONArray formatListDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
          rb.getString("admp.common.export_type.pdf"),
          rb.getString("admp.common.export_type.html"),
          rb.getString("admp.common.export_type.xlsx"),
          rb.getString("admp.common.export_type.csv"),
          rb.getString("admp.common.export_type.csvde")));

      // XLS is appended to both lists together to keep their positions aligned.
      if (CommonUtil.isIncludeXLSExportOption()) {
        formatList.put("XLS");
        formatListDisp.put(rb.getString("admp.common.export_type.xls"));
      }
      retJson.put("formatList", formatList);
      retJson.put("formatListDisp", formatListDisp);

      JSONArray domainList = new JSONArray();
      ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(
          loginId, 31512L, authObject);
      domainList = DomainUtil.getDomainJsonArray(delegatedDomainList);
      retJson.put("domainList", domainList);

      // get category and report list
      ArrayList categoryList = CategoryHandler.getCategories(authObject
          .getActionArray());
      ArrayList categoryIdsAdded = new ArrayList();
      JSONArray categoryListDetails = new JSONArray();
      Properties reportListOfCategory = new Properties();

      ArrayList selectedCategoryIdsAdded = new ArrayList();
      JSONArray selectedCategoryListDetails = new JSONArray();
      Properties selectedReportListOfCategory = new Properties();

      for (int i = 0; i < categoryList.size(); i++) {
        Hashtable prop = (Hashtable) categoryList.get(i);
        String categoryName = (String) prop.get("CATEGORY_NAME");
        categoryName = rb.getString(categoryName);
        Long categoryId = (Long) prop.get("REPORT_CATEGORY_ID");
        // Only categories below 12 are walked, three CHILD_LIST levels deep. Reports are read from
        // ACTION_ITEMS at the third level.
        if (categoryId < 12L) {
          ArrayList subCategoryList = (ArrayList) prop.get("CHILD_LIST");
          for (int subPriority = 0; subPriority < subCategoryList.size(); subPriority++) {
            Hashtable categoryProp = (Hashtable) subCategoryList
                .get(subPriority);
            ArrayList subCategoryListChild = (ArrayList) categoryProp
                .get("CHILD_LIST");
            for (int subPriorityChild = 0; subPriorityChild < subCategoryListChild
                .size(); subPriorityChild++) {
              Hashtable categoryPropChild = (Hashtable) subCategoryListChild
                  .get(subPriorityChild);
              ArrayList subCategoryListChild1 = (ArrayList) categoryPropChild
                  .get("CHILD_LIST");
              for (int subPriorityChild1 = 0; subPriorityChild1 < subCategoryListChild1
                  .size(); subPriorityChild1++) {
                Hashtable categoryPropChild1 = (Hashtable) subCategoryListChild1
                    .get(subPriorityChild1);
                ArrayList actionList = (ArrayList) categoryPropChild1
                    .get("ACTION_ITEMS");
                if (actionList != null) {
                  // A category entry is created once per id, before any of its reports are
                  // filtered. Entries that end up with no reports are removed after the loop.
                  if (!categoryIdsAdded.contains(categoryId)) {
                    categoryIdsAdded.add(categoryId);
                    JSONObject categoryDetail = new JSONObject();
                    categoryDetail.put("categoryName", categoryName);
                    categoryDetail.put("categoryId", categoryId);
                    JSONArray reportDetails = new JSONArray();
                    categoryDetail.put("reportDetails", reportDetails);
                    categoryListDetails.put(categoryDetail);
                    // map for finding report details objects based on the
                    // category id
                    reportListOfCategory.put(categoryId, reportDetails);
                  }
                  JSONArray reportDetails = (JSONArray) reportListOfCategory
                      .get(categoryId);
                  // repCategoryId is set once per action list, not once per report. After a report
                  // is moved to 12, later reports in the same list also use 12.
                  Long repCategoryId = categoryId;
                  for (int k = 0; k < actionList.size(); k++) {
                    Hashtable actionProp = (Hashtable) actionList.get(k);
                    Long pid = (Long) actionProp.get("PRIORITY");

                    String reportName = (String) actionProp.get("REPORT_NAME");
                    reportName = rb.getString(reportName);
                    Integer id = (Integer) actionProp.get("REPORT_ID");
                    // Replication reports are left out of both the full tree and the selected
                    // tree.
                    if (!ReplicationUtil.isReplicationReport(id)) {

                      // these reports are not listed for scheduling
                      if (id.intValue() != 10 && id.intValue() != 40
                          && id.intValue() != 43 && id.intValue() != 54
                          && id.intValue() != 801 && id.intValue() != 803
                          && id.intValue() != 517 && id.intValue() != 518
                          && id.intValue() != 525 && id.intValue() != 521
                          && id.intValue() != 526)
                      {
                        // these reports are listed under category 12 with another report id
                        if (id.intValue() == 804) {
                          id = 957;
                          repCategoryId = 12L;

                        } else if (id.intValue() == 805) {
                          id = 951;
                          repCategoryId = 12L;
                        }
                        JSONObject reportDetail = new JSONObject();
                        reportDetail.put("reportName", reportName);
                        reportDetail.put("categoryId", repCategoryId);
                        reportDetail.put("categoryName", categoryName);
                        reportDetail.put("reportId", id);
                        reportDetails.put(reportDetail);
                      }

                      // This check runs even for ids that are left out of the full list. It uses
                      // the id after remapping, so a selection must hold 957 or 951 and not 804 or
                      // 805.
                      if (selectedReportIdList.contains(id)) {
                        // The selected tree is built lazily in the same way, but it is keyed by
                        // repCategoryId, so a remapped report opens a category 12 entry. That
                        // entry takes the name of the category the report came from.
                        if (!selectedCategoryIdsAdded.contains(repCategoryId)) {
                          selectedCategoryIdsAdded.add(repCategoryId);
                          JSONObject categoryDetail = new JSONObject();
                          categoryDetail.put("categoryName", categoryName);
                          categoryDetail.put("categoryId", repCategoryId);
                          JSONArray curreportDetails = new JSONArray();
                          categoryDetail.put("reportDetails",
                              curreportDetails);
                          selectedCategoryListDetails.put(categoryDetail);
                          // map for finding report details objects based on the
                          // category id
                          selectedReportListOfCategory.put(repCategoryId,
                              curreportDetails);
                        }
                        JSONArray selectedReportDetails = (JSONArray) selectedReportListOfCategory
                            .get(repCategoryId);
                        JSONObject reportDetail = new JSONObject();
                        reportDetail.put("reportName", reportName);
                        reportDetail.put("categoryId", repCategoryId);
                        reportDetail.put("categoryName", categoryName);
                        reportDetail.put("reportId", id);
                        selectedReportDetails.put(reportDetail);
                      }
                    }

                  }
                }
              }
            }
          }
        }
      }
      // removing categories which do not have reports
      JSONArray finCategoryListDetails = new JSONArray();
      for (int i = 0; i < categoryListDetails.length(); i++) {
        JSONObject curObj = categoryListDetails.getJSONObject(i);
        JSONArray reportDetails = curObj.getJSONArray("reportDetails");
        if (reportDetails.length() > 0) {
          finCategoryListDetails.put(curObj);
        }
      }

      retJson.put("categoryListDetails", finCategoryListDetails);
      retJson.put("selectedCategoryListDetails", selectedCategoryListDetails);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the details for a new scheduled report that uses the weekly to annual schedule types.
   * The report choices start with nothing selected. Any exception is printed and the partly filled
   * object is still returned.
   */
  public static JSONObject getNewACCScheduledReportDetails(
      AdventNetResourceBundle rb, Long loginId, ADMPAuthObject authObject) {
    JSONObject retJson = new JSONObject();
    try {
      populateCommonSchedulerDetails(retJson, new ArrayList(), loginId,
          authObject, rb);

      JSONObject scheduleDurationObj = new JSONObject();
      retJson.put("scheduleDuration", scheduleDurationObj);

      JSONArray accSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
          rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
          rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly"),
          rb.getString("admp.reports.schedule_reports.scheduler_creation.quarterly"),
          rb.getString("admp.reports.schedule_reports.scheduler_creation.semi_annually"),
          rb.getString("admp.reports.schedule_reports.scheduler_creation.annually")));
      JSONArray accSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
          "weekly","monthly", "quarterly",  "semi-annually", "annually"));
      
      JSONArray accCusSchTypesDisp = FcJSONUtility
          .listToJSONArray(Arrays.asList(
              rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
              rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
              rb.getString("admp.reports.sched_reports.sch_create.input_text.years")));

      JSONArray accCusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
          "repweeks", "repmonths", "repyears"));
      scheduleDurationObj.put("schTypesDisp", accSchTypesDisp);
      scheduleDurationObj.put("schTypes", accSchTypes);
      scheduleDurationObj.put("cusSchTypesDisp", accCusSchTypesDisp);
      scheduleDurationObj.put("cusSchTypes", accCusSchTypes);

      scheduleDurationObj.put("repSchedule", "monthly");
      scheduleDurationObj.put("frequency", "repnone");
      scheduleDurationObj.put("repeatType", "repweeks");
      scheduleDurationObj.put("selectedMonthValues", "");
      scheduleDurationObj.put("selectedDayValues", "");
      scheduleDurationObj.put("startDate", "");
      scheduleDurationObj.put("isCustomSch", false);

      // Suggests the next start time on a five-minute step that is always later than now. For
      // example, 10:12 becomes 10:15 and 10:15 becomes 10:20. From minute 55 on, it rolls to
      // minute 0 of the next hour.
      Calendar cal = Calendar.getInstance();
      int currentHour = cal.get(Calendar.HOUR_OF_DAY);
      int currentMinute = cal.get(Calendar.MINUTE);
      if (currentMinute >= 55) {
        currentMinute = 0;
        currentHour++;
      } else {
        currentMinute = currentMinute - (currentMinute % 5) + 5;
      }
      scheduleDurationObj.put("dailysel1", currentHour);
      scheduleDurationObj.put("dailysel2", currentMinute);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return retJson;
  }

  /**
   * Builds the details for a new scheduled report that uses the hourly to monthly schedule types.
   * It differs from the method above only in its type lists, its defaults and the save-and-run
   * flag.
   */
  public static JSONObject getNewScheduledReportDetails(
      AdventNetResourceBundle rb, Long loginId, ADMPAuthObject authObject) {
    JSONObject retJson = new JSONObject();
    try {
      populateCommonSchedulerDetails(retJson, new ArrayList(), loginId,
          authObject, rb);

      JSONObject scheduleDurationObj = new JSONObject();
      retJson.put("scheduleDuration", scheduleDurationObj);

      JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
          rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
          rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),
          rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
          rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),
          rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")));

      JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
          "repdays", "repweeks", "repmonths", "repyears", "repminutes"));

      JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(
        rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),
        rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),
        rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
        rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")));

      JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(
          "hourly", "daily", "weekly", "monthly"));
      scheduleDurationObj.put("schTypesDisp", schTypesDisp);
      scheduleDurationObj.put("schTypes", schTypes);
      scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
      scheduleDurationObj.put("cusSchTypes", cusSchTypes);

      scheduleDurationObj.put("repSchedule", "hourly");
      scheduleDurationObj.put("frequency", "repnone");
      scheduleDurationObj.put("repeatType", "repdays");
      scheduleDurationObj.put("selectedMonthValues", "");
      scheduleDurationObj.put("selectedDayValues", "");
      scheduleDurationObj.put("startDate", "");
      scheduleDurationObj.put("isCustomSch", false);

      // Same five-minute rounding as above. For example, 09:57 becomes hour 10 and minute 0.
      Calendar cal = Calendar.getInstance();
      int currentHour = cal.get(Calendar.HOUR_OF_DAY);
      int currentMinute = cal.get(Calendar.MINUTE);
      if (currentMinute >= 55) {
        currentMinute = 0;
        currentHour++;
      } else {
        currentMinute = currentMinute - (currentMinute % 5) + 5;
      }
      scheduleDurationObj.put("dailysel1", currentHour);
      scheduleDurationObj.put("dailysel2", currentMinute);
      
      //save and run temporary control
      String showSaveAndRun = ADSMPersUtil.getTempParameter("SHOW_SAVE_AND_RUN");
      // An absent parameter shows the option. Any stored value other than "true" (case ignored)
      // hides it, because parseBoolean returns false for it.
      if(showSaveAndRun == null) {
    	  showSaveAndRun = "true";
      }
      retJson.put("showSaveAndRun", Boolean.parseBoolean(showSaveAndRun));
        
    } catch (Exception e) {
      e.printStackTrace();
    }
    return retJson;
  }

  /**
   * Returns the attribute groups for the report, the component type of each attribute, and the
   * match criteria allowed for each attribute. It returns null if any step throws.
   */
  public static JSONObject getCFDetails(Integer reportId,
      Boolean isMultipleDomain, AdventNetResourceBundle rb) {
    try {
      JSONObject retObj = new JSONObject();
      // Collects every attribute id in group order. These ids limit the query below and drive the
      // match criteria list, so an id found in two groups is listed twice there.
      ArrayList<Integer> attrIds = new ArrayList<Integer>();
      Integer.valueOf(1021);

      ArrayList<Hashtable> attribGroupMapList = ColumnFilterHandler
          .getAttributeList(reportId, isMultipleDomain, rb);
      JSONArray attribGroupMapListJson = new JSONArray();
      for (int i = 0; i < attribGroupMapList.size(); i++) {
        Hashtable curDetail = attribGroupMapList.get(i);
        JSONObject curObj = new JSONObject();
        curObj.put("ATTRIB_GROUP_ID", curDetail.get("ATTRIB_GROUP_ID"));
        curObj.put("label", curDetail.get("ATTRIB_GROUP_NAME"));
        ArrayList<Hashtable> attribMapList = (ArrayList) curDetail
            .get("attribMapList");
        JSONArray optionList = new JSONArray();
        for (int j = 0; j < attribMapList.size(); j++) {
          Hashtable attribMap = attribMapList.get(j);
          JSONObject curAttrObj = new JSONObject();
          curAttrObj.put("IS_DOMAIN_SPECIFIC_ATTRIB",
              attribMap.get("IS_DOMAIN_SPECIFIC_ATTRIB"));
          curAttrObj.put("label",
              rb.getString((String) attribMap.get("ATTRIB_DISP_NAME")));
          curAttrObj.put("value", attribMap.get("ATTRIB_ID"));
          curAttrObj.put("ATTRIB_ID", attribMap.get("ATTRIB_ID"));
          curAttrObj.put("ATTRIB_COLUMN_NAME",
              attribMap.get("ATTRIB_COLUMN_NAME"));
          optionList.put(curAttrObj);
          attrIds.add((Integer) attribMap.get("ATTRIB_ID"));
        }
        curObj.put("optionList", optionList);
        attribGroupMapListJson.put(curObj);
      }
      retObj.put("attribGroupMapList", attribGroupMapListJson);

      // One query loads the attributes, their default components and their match criteria. The
      // rows are then looked up in memory from the DataObject, which avoids a query for each
      // attribute.
      Table baseTable = Table.getTable("ADSMAttributeDetails");
      SelectQuery query = new SelectQueryImpl(baseTable);
      query.addJoin(new Join(baseTable, Table
          .getTable("AdsmAttribToComponentMapping"), new String[] { "ATTRIB_ID" },
          new String[] { "ATTRIB_ID" }, 2));
      query.addJoin(new Join(Table.getTable("AdsmAttribToComponentMapping"),
          Table.getTable("FcComponents"), new String[] { "DEFAULT_COMPONENT_ID" },
          new String[] { "COMPONENT_ID" }, 2));

      query.addJoin(new Join(baseTable, Table
          .getTable("AdsmAttribToCFMatchCriteria"), new String[] { "ATTRIB_ID" },
          new String[] { "ATTRIB_ID" }, 2));
      query.addJoin(new Join(Table.getTable("AdsmAttribToCFMatchCriteria"),
          Table.getTable("ADMPMgmtRulesMatchCriterias"),
          new String[] { "MATCH_CRITERIA_ID" },
          new String[] { "MATCH_CRITERIA_ID" }, 2));

      query.addSelectColumn(Column.getColumn("ADSMAttributeDetails",
          "ATTRIB_ID"));
      query.addSelectColumn(Column.getColumn("AdsmAttribToComponentMapping",
          "ATTRIB_ID"));
      query.addSelectColumn(Column.getColumn("AdsmAttribToComponentMapping",
          "DEFAULT_COMPONENT_ID"));
      query.addSelectColumn(Column.getColumn("FcComponents", "COMPONENT_ID"));
      query.addSelectColumn(Column.getColumn("FcComponents", "COMPONENT_TYPE"));
      query.addSelectColumn(Column.getColumn("AdsmAttribToCFMatchCriteria",
          "ATTRIB_ID"));
      query.addSelectColumn(Column.getColumn("AdsmAttribToCFMatchCriteria",
          "MATCH_CRITERIA_ID"));
      query.addSelectColumn(Column.getColumn("ADMPMgmtRulesMatchCriterias",
          "MATCH_CRITERIA_ID"));
      query.addSelectColumn(Column.getColumn("ADMPMgmtRulesMatchCriterias",
          "MATCH_CRITERIA_NAME"));
      query.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails",
          "ATTRIB_ID"), attrIds.toArray(new Integer[attrIds.size()]),
          8));

      // Sorting by attribute and then by criteria id makes each attribute's criteria list come out
      // in ascending id order.
      ArrayList list = new ArrayList();
      list.add(new SortColumn(Column.getColumn("ADSMAttributeDetails",
          "ATTRIB_ID"), true));
      list.add(new SortColumn(Column.getColumn("AdsmAttribToCFMatchCriteria",
          "MATCH_CRITERIA_ID"), true));
      query.addSortColumns(list);
      DataObject dataObj = CommonUtil.getPersistence().get(query);

      JSONArray attribVsComponentList = new JSONArray();
      for (int i = 0; i < attribGroupMapList.size(); i++) {
        Hashtable curDetail = attribGroupMapList.get(i);
        ArrayList<Hashtable> attribMapList = (ArrayList) curDetail
            .get("attribMapList");

        for (int j = 0; j < attribMapList.size(); j++) {
          Hashtable attribMap = attribMapList.get(j);
          JSONObject curAttrObj = new JSONObject();
          curAttrObj.put("ATTRIB_ID", attribMap.get("ATTRIB_ID"));
          curAttrObj.put("ATTRIB_DISP_NAME",
              rb.getString((String) attribMap.get("ATTRIB_DISP_NAME")));
          curAttrObj.put("DEFAULT_COMPONENT_ID",
              attribMap.get("DEFAULT_COMPONENT_ID"));
          curAttrObj.put("IS_DOMAIN_SPECIFIC_FIELD",
              attribMap.get("IS_DOMAIN_SPECIFIC_FIELD"));
          curAttrObj.put("DOMAIN_SPECIFIC_DP_CLASS",
              attribMap.get("DOMAIN_SPECIFIC_DP_CLASS"));

          // The component is looked up by the default component id taken from the attribute map,
          // not by the id in the query rows.
          Row componentRow = dataObj.getRow("FcComponents", new Criteria(
              Column.getColumn("FcComponents", "COMPONENT_ID"),
              attribMap.get("DEFAULT_COMPONENT_ID"), 0));
          curAttrObj.put("COMPONENT_TYPE",
              (String) componentRow.get("COMPONENT_TYPE"));
          attribVsComponentList.put(curAttrObj);
        }
      }
      retObj.put("attribVsComponentList", attribVsComponentList);

      JSONArray attribVsMatchCriteriaList = new JSONArray();
      for (int i = 0; i < attrIds.size(); i++) {
        JSONObject curAttrObj = new JSONObject();
        Integer attribId = attrIds.get(i);
        curAttrObj.put("ATTRIB_ID", attribId);
        Iterator critIterator = dataObj.getRows("AdsmAttribToCFMatchCriteria",
            new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria",
                "ATTRIB_ID"), attribId, 0));
        JSONArray matchingCriteriaList = new JSONArray();
        while (critIterator.hasNext()) {
          Row critRow = (Row) critIterator.next();
          Row row = dataObj.getRow("ADMPMgmtRulesMatchCriterias", new Criteria(
              Column.getColumn("ADMPMgmtRulesMatchCriterias",
                  "MATCH_CRITERIA_ID"), (Integer) critRow.get("MATCH_CRITERIA_ID"),
              0));
          JSONObject matchingCriteriaMap = new JSONObject();
          matchingCriteriaMap.put("value", row.get("MATCH_CRITERIA_ID"));
          String matchCriteriaName = (String) row.get("MATCH_CRITERIA_NAME");
          // Names containing _N_ are rewritten before the resource lookup, so the bundle key used
          // is the _no_of_ form.
          if (matchCriteriaName.contains("_N_")) {
            matchCriteriaName = matchCriteriaName.replaceAll("_N_",
                "_no_of_");
          }
          // match criteria 51 is not offered
          if (((Integer) row.get("MATCH_CRITERIA_ID")).intValue() == 51) {
            continue;
          }
          matchingCriteriaMap.put("label", rb.getString(matchCriteriaName));
          matchingCriteriaList.put(matchingCriteriaMap);
        }
        curAttrObj.put("matchingCriteriaList", matchingCriteriaList);
        attribVsMatchCriteriaList.put(curAttrObj);
      }
      retObj.put("attribVsMatchCriteriaList", attribVsMatchCriteriaList);
      return retObj;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
