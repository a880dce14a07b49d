package com.calvodex.ads.fw.common.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler class that fetches act specific data of compliance report
 * Example
 *      1. Automated acts will fetch rule analyzer results
 *      2. Document acts will fetch document details
 *      3. Report act will fetch report details
 *
 */
public class ComplianceAnalyzerHandler {

    /**
     * @param complianceData   complinaceData object of current compliance
     * @param resourceBundle   resource bundle object
     * @param isSummary        To fetch Summary or complete details of the act
     * @param isConsolidated   To fetch consolidated results of the act
     * @param responseBuilder  response builder to which the component availability details are added
     * @return                 JSONArray object Containing JSONObject (Act Details containing ACT_DATA and ACT_TYPE)
     * @throws DataAccessException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws BaseStatusCode
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public static JSONArray getComplianceAnalyzerActResults(ComplianceData complianceData, ResponseBuilder responseBuilder, ADSResourceBundle resourceBundle, boolean isSummary, boolean isConsolidated) throws DataAccessException, InstantiationException, IllegalAccessException, ClassNotFoundException, BaseStatusCode, InvocationTargetException, NoSuchMethodException {
        // Builds one JSON entry per CompliancePolicyAct row, with id, name, description and type.
        // ACT_DATA is filled according to the act's verification mode. Products from other
        // installations are gathered so their availability can be reported through
        // responseBuilder.
        DataObject dataObject = complianceData.getDataObject();
        Iterator iterator = dataObject.getRows("CompliancePolicyAct");
        JSONArray actList = new JSONArray();
        HashSet<Long> productIdList = new HashSet<>();
        while (iterator.hasNext()) {
            JSONObject actDetails = new JSONObject();
            // The entry is added before it is filled, so acts that fail no case below still appear
            // with id, name and type.
            actList.put(actDetails);
            Row actRow = (Row) iterator.next();
            actDetails.put("ACT_ID", actRow.get("ACT_ID"));
            actDetails.put("ACT_NAME", actRow.get("ACT_NAME"));
            actDetails.put("DESCRIPTION", actRow.get("DESCRIPTION"));
            // Get Act Verification Method and assign verification data for the act
            Row actVsModeRow = dataObject.getRow("FwComplianceActVsMode", actRow);
            Row actModeRow = dataObject.getRow("FwComplianceActVerificationModes", actVsModeRow);
            // An act with no verification-mode mapping is treated as a REPORT act.
            String mode = actModeRow == null ? "REPORT" : (String) actModeRow.get("NAME");
            actDetails.put("ACT_TYPE", mode);

            Row actVsProductRow = dataObject.getRow("FwComplianceActVsProducts", actRow);
            if (actVsProductRow != null) {
                // Only products other than the current one are collected. Their running state is
                // checked after the loop.
                if(!CommonUtil.isSameProduct((Long) actVsProductRow.get("PRODUCT_ID"))) {
                    productIdList.add((Long) actVsProductRow.get("PRODUCT_ID"));
                }
            }

            switch (mode) {
                case "AUTOMATIC":
                    setAutomatedActResultData(actDetails, resourceBundle, complianceData, dataObject, actRow, isSummary, isConsolidated);
                    break;
                case "DOCUMENT":
                    setDocumentActData(actDetails, dataObject, actRow);
                    break;
                case "REPORT":
                    setReportActData(actDetails, resourceBundle, dataObject, actRow);
                    break;
                default:
                    // An unknown mode name leaves the act without ACT_DATA.
                    break;
            }
        }

        ArrayList<Long> runningProductList = ComplianceUtils.getRunningProductIdsOfAllReports(new ArrayList<>(productIdList));

        JSONObject responseJSON = new JSONObject();
        // IS_SECURITY_POSTURE is passed to getComponentAvailability as a flag and removed
        // afterwards, so it never reaches the response.
        responseJSON.put("IS_SECURITY_POSTURE", true);
        ComplianceHandler.getComponentAvailability(productIdList, runningProductList, responseJSON, resourceBundle.getLocale());
        // A deviceNotAvailable entry that carries a url is dropped from the component details.
        if(responseJSON.has("deviceNotAvailable") && responseJSON.getJSONObject("deviceNotAvailable").has("url")) {
            responseJSON.remove("deviceNotAvailable");
        }
        if(responseJSON.has("IS_SECURITY_POSTURE")) {
            responseJSON.remove("IS_SECURITY_POSTURE");
        }

        // COMPONENT_DETAILS is added only when some availability information is left after the
        // removals.
        if(!responseJSON.isEmpty()){
            responseBuilder.addKeyPair("COMPONENT_DETAILS", responseJSON);
        }

        return actList;
    }

    /**
     * This method fetches the Automated Acts act data, only the "ACT_DATA" and "DESCRIPTION" Parts of the JSONObject actDetails will be set
     * @param actDetails         actDetails JSONObject has the ACT_NAME, ACT_ID, ACT_TYPE, DESCRIPTION, ACT_DATA
     * @param resourceBundle     Resource bundle
     * @param complianceData     complianceData object of the compliance
     * @param dataObject         dataobject object filtered by compliance id
     * @param actRow             Row object of the act
     * @param isSummary          To fetch Summary or complete details of the act
     * @param isConsolidated     To fetch consolidated results of the act
     * @throws DataAccessException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public static void setAutomatedActResultData(JSONObject actDetails, ADSResourceBundle resourceBundle, ComplianceData complianceData, DataObject dataObject, Row actRow, boolean isSummary, boolean isConsolidated) throws DataAccessException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Acts without a rule mapping get no ACT_DATA and keep their raw DESCRIPTION key.
        Row actVsRuleRow = dataObject.getRow("FwComplianceActVsRules", actRow);
        if (actVsRuleRow != null) {
            Row ruleRow = dataObject.getRow("FwComplianceRules", actVsRuleRow);
            Long ruleId = (Long) ruleRow.get("RULE_ID");
            Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), ruleId, 0);
            // Only the parameters flagged IS_VIEW for this rule fill the description placeholders.
            // They are used in row iteration order.
            criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "IS_VIEW"), "true", 0));
            Iterator iterator1 = dataObject.getRows("FwComplianceRuleParamMapping", criteria);
            ArrayList<String> ruleParamValueList = new ArrayList<>();
            while (iterator1.hasNext()) {
                Row row = (Row) iterator1.next();
                ruleParamValueList.add((String) row.get("PARAM_VALUE"));
            }
            String[] ruleParamValueArray = new String[ruleParamValueList.size()];
            ruleParamValueArray = ruleParamValueList.toArray(ruleParamValueArray);
            // DESCRIPTION is overwritten with the localized text, with the parameter values
            // substituted in.
            actDetails.put("DESCRIPTION", resourceBundle.handleGetObject(actDetails.getString("DESCRIPTION"), ruleParamValueArray));

            ComplianceRuleData complianceRuleData = new ComplianceRuleData(ruleRow);
            complianceRuleData.setRuleParams(dataObject);
            // The rule parameters and the selected sources must both be set before getAnalyzer and
            // getResults use this data.
            complianceRuleData.setSelectedSourceData(complianceData);

            ComplianceRuleAnalyzerInterface ruleAnalyzerInterface = complianceRuleData.getAnalyzer();
            JSONObject results = ruleAnalyzerInterface.getResults(complianceRuleData, isSummary, isConsolidated);
            // RESULT_TYPE is added only to full, non-summary results.
            if(!isSummary) {
                results.put("RESULT_TYPE", ruleAnalyzerInterface.getResultTypeDetails(complianceRuleData));
            }

            actDetails.put("ACT_DATA", results);
        }
    }

    /**
     * This method fetches the Document Acts act data, only the "ACT_DATA" Part of the JSONObject actDetails will be set
     * @param actDetails     actDetails JSONObject has the ACT_NAME, ACT_ID, ACT_TYPE, DESCRIPTION, ACT_DATA
     * @param dataObject     dataobject object filtered by compliance id
     * @param actRow         Row object of the act
     * @throws DataAccessException
     */
    public static void setDocumentActData(JSONObject actDetails, DataObject dataObject, Row actRow) throws DataAccessException {
        Row documentRow = dataObject.getRow("FwComplianceDocuments", actRow);
        JSONObject actData = new JSONObject();
        // Document acts are never analysed automatically. They always report status 2, Manual
        // Verification, whether or not a file is attached.
        actData.put("ANALYSIS_STATUS", "Manual Verification");
        actData.put("STATUS_ID", 2);
        // FILE_ID and FILE_NAME are set only when a document row exists.
        if (documentRow != null) {
            String fileName = (String) (documentRow.get("FILE_LOCATION"));
            String fileID = (String) documentRow.get("FILE_LOCATION");
            actData.put("FILE_ID", fileID);
            actData.put("FILE_NAME", fileName);
        }
        actDetails.put("ACT_DATA", actData);
    }

    /**
     * This method fetches the Report Acts act data, only the "ACT_DATA" Part of the JSONObject actDetails will be set
     * @param actDetails          actDetails JSONObject has the ACT_NAME, ACT_ID, ACT_TYPE, DESCRIPTION, ACT_DATA
     * @param resourceBundle      Resource Bundle
     * @param dataObject          dataobject object filtered by compliance id
     * @param actRow              Row object of the act
     * @throws DataAccessException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static void setReportActData(JSONObject actDetails, ADSResourceBundle resourceBundle, DataObject dataObject, Row actRow) throws DataAccessException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        JSONObject actData = new JSONObject();
        // Report acts always report status 1, Success.
        actData.put("ANALYSIS_STATUS", "Success");
        actData.put("STATUS_ID", 1);
        JSONArray reportdata = new JSONArray();
        // The report groups are read from a sub-object limited to rows related to this act.
        DataObject actDataObject = dataObject.getDataObject(dataObject.getTableNames(), actRow);
        Iterator reportGroupIterator = actDataObject.getRows("ComplianceReportGroup");
        while (reportGroupIterator.hasNext()) {
            JSONObject reportGroupObject = new JSONObject();
            Row reportGroupRow = (Row) reportGroupIterator.next();
            Long groupID = (Long) reportGroupRow.get("COMPONENT_ID");
            // The group's component row is assumed to exist. If it is missing, the lookup below
            // throws a NullPointerException.
            Row componentRow = dataObject.getRow("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), groupID, 0));
            reportGroupObject.put("GROUP_NAME", resourceBundle.getString((String) componentRow.get("COMPONENT_NAME")));
            JSONArray reportListJSONArray = new JSONArray();
            // The reports of a group are selected from the whole dataObject by COMPONENT_ID, not
            // from the act's sub-object.
            Iterator reportListIterator = dataObject.getRows("ComplianceReportDetails", new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), groupID, 0));
            while (reportListIterator.hasNext()) {
                Row reportRow = (Row) reportListIterator.next();
                JSONObject reportJSON = new JSONObject();
                Long reportId = (Long) reportRow.get("REPORT_ID");
                reportJSON.put("REPORT_ID", reportId);
                String reportName = (String) reportRow.get("REPORT_NAME");
                // Report names are localized only when a bundle is given.
                if(resourceBundle != null) {
                    reportName = resourceBundle.getString(reportName);
                }
                reportJSON.put("REPORT_NAME", reportName);
                reportListJSONArray.put(reportJSON);
            }
            reportGroupObject.put("REPORT_LIST", reportListJSONArray);
            reportdata.put(reportGroupObject);
        }
        actData.put("REPORT_DATA", reportdata);
        actDetails.put("ACT_DATA", actData);
    }
}
