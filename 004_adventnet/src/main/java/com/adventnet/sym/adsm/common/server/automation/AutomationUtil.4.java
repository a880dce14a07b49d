package com.adventnet.sym.adsm.common.server.automation;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the human-readable failure text for one automation run from its rows in
 * ADSMAutoRequestStatus. Returns an empty string when no row matches or when any step throws, so
 * callers cannot tell "no errors" from "lookup failed".
 */
public class AutomationUtil {

    /**
     * errCrit is optional; when given it is ANDed with the AUTO_RAISED_ID match, so only rows
     * passing both are reported.
     */
    public static String getAutoRequestStatus(Long autoRaisedId, AdventNetResourceBundle rb, Criteria errCrit) {
        String statusMessage = "";
        Criteria c;

        try {
            // The trailing 0 is the comparator argument of Criteria; here it selects rows whose
            // AUTO_RAISED_ID matches autoRaisedId.
            c = new Criteria(Column.getColumn("ADSMAutoRequestStatus", "AUTO_RAISED_ID"), autoRaisedId, 0);

            if (errCrit != null) {
                c = c.and(errCrit);
            }

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutoRequestStatus", c);
            // With no matching rows nothing is looked up in the bundle and the result stays empty.
            if (!dataObj.isEmpty()) {
                // This default text doubles as a sentinel: the import message is only appended at
                // the end when it no longer equals the bundle's cvs_import_failed value.
                String csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.cvs_import_failed");
                // The data source type only picks the opening import-failure text. The comparisons
                // call equalsIgnoreCase on the returned value, so a null type throws, and the
                // catch below then yields an empty result.
                String dataSourceType = getDataSourceType(autoRaisedId);
                if (dataSourceType.equalsIgnoreCase("mssql") || dataSourceType.equalsIgnoreCase("oracle")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.db_import_failed");
                } else if (dataSourceType.equalsIgnoreCase("zPeople")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.zp_import_failed");
                } else if (dataSourceType.equalsIgnoreCase("ultipro")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.up_import_failed");
                } else if (dataSourceType.equalsIgnoreCase("bamboohr")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.bambooHR_import_failed");
                } else if (dataSourceType.equalsIgnoreCase("workday")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.wd_import_failed");
                }
                // Same sentinel idea for report execution: it is appended at the end only when
                // something was added to it or it was replaced.
                String reportExecuteStatusMessage = rb.getString("admp.workflow.robo_requester.history.report_execution_failed");
                // Each row carries one error. Most branches overwrite csvImportStatusMessage, so
                // with several rows the last overwriting row wins. Branches using += keep earlier
                // text and add to it.
                for (Iterator it = dataObj.getRows("ADSMAutoRequestStatus"); it.hasNext();) {

                    Row r = (Row) it.next();
                    int errorCode = (Integer) r.get("ERROR_CODE");
                    String errValuesString = (String)r.get("ERROR_VALUES");
                    JSONObject json = null;

                    // A code with a plain message needs no ERROR_VALUES. The helper signals "no
                    // plain message" by returning the text "Error", compared ignoring case. So if
                    // its message for a code is literally "error", the code falls through to the
                    // branches below.
                    String errorMessage = getErrorMessageForSimpleErrorCode( errorCode, rb );
                    if (!errorMessage.equalsIgnoreCase("Error")) {
                        csvImportStatusMessage = errorMessage;
                    } else if (errorCode == AutomationConstants.EMPTY_REPORT_RESULT) {
                        if(errValuesString == null) {
                            reportExecuteStatusMessage = reportExecuteStatusMessage + rb.getString("admp.workflow.robo_requester.history.empty_report_result");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            reportExecuteStatusMessage = reportExecuteStatusMessage + rb.getString("admp.workflow.robo_requester.history.empty_report_result");
                            if(json.length() != 0) {
                                String reportErrorMsg = json.getString("reportMsg");
                                if(reportErrorMsg.equalsIgnoreCase("admp.reports.custom_reports.custom_report.given_domain_not_configured")) {
                                    reportExecuteStatusMessage =  reportErrorMsg;
                                }
                                else if(reportErrorMsg.equalsIgnoreCase("admp.reports.custom_reports.custom_report.configured_ous_are_not_delegated")) {
                                    reportExecuteStatusMessage =  reportErrorMsg;
                                }
                                else if(!reportErrorMsg.isEmpty()) {

                                    json = new JSONObject(reportErrorMsg);
                                    Iterator<String> keys = json.keys();

                                    while(keys.hasNext()) {
                                        String key = keys.next();
                                        String value = json.getString(key);
                                        value = rb.getString(value);
                                        // Localized values may carry markup; only the text before
                                        // the first "<" is kept. For example "Not found<br>"
                                        // becomes "Not found".
                                        if(value.indexOf("<") != -1){
                                            value = value.substring(0,value.indexOf("<"));
                                        }
                                        reportExecuteStatusMessage = reportExecuteStatusMessage + key + " : " + value + " ";
                                    }
                                }
                            }

                        }
                    } else if (errorCode == AutomationConstants.DUPLICATE_HEADERS) {
                        json = new JSONObject(errValuesString);
                        String duplicatedHeaders = json.optString("DuplicatedHeaders");
                        // Replaces any earlier import text, then appends the removal hint to it.
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplicate_header_is_detected"), duplicatedHeaders);
                        csvImportStatusMessage += rb.getString("admp.mgmt.fc_layout_error.remove_duplicate_header_and_import_again");
                    } else if (errorCode == AutomationConstants.INVALID_TEMPLATE_SPECIFIED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.invalid_template_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String templateName = json.optString("templateName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_valid"), templateName, rowIndex);
                        }
                    }  else if (errorCode == AutomationConstants.UNAUTHORIZED_TEMPLATE_SPECIFIED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.unauthorized_template_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String templateName = json.optString("templateName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_authorized"), templateName, rowIndex);
                        }
                    }  else if (errorCode == AutomationConstants.SQL_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_sql"), exception);
                    }  else if(errorCode == AutomationConstants.NO_NEW_RECORDS_CUSTOMHR) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("dataSource");
                        csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.no_new_lines_update_customHR"), exception);
                    } else if(errorCode == AutomationConstants.PK_ID_ERROR_CUSTOMHR) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("dataSource");
                        csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.pk_id_not_unique_null_customHR"), exception);
                    } else if(errorCode == AutomationConstants.MATCH_ATTR_HAS_NULL_CUSTOMHR || errorCode == AutomationConstants.RESPONSE_PARAM_PATH_NOT_FOUND || errorCode == AutomationConstants.MESSAGEBODY_PARAM_PATH_NOT_FOUND) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("dataSource");
                        String colName = json.getString("colName");
                        String message = json.getString("message");
                        if(errorCode == AutomationConstants.MATCH_ATTR_HAS_NULL_CUSTOMHR){
                            csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.match_attr_has_null_customHR"), colName, exception, message);
                        } else if(errorCode == AutomationConstants.RESPONSE_PARAM_PATH_NOT_FOUND){
                            csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.response_param_path_not_present"), colName, exception);
                        } else {
                            csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.messagebody_param_path_not_present"), colName, exception);
                        }
                    }  else if(errorCode == AutomationConstants.NO_NEW_RECORDS_CUSTOMHR_WITH_EXCEPTION) {
                        json = new JSONObject(errValuesString);
                        String dataSource = json.getString("dataSource");
                        String endpointName = json.getString("endpointName");
                        String response_code = json.getString("status_code");
                        csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.no_new_lines_update_customHR_with_exception"), dataSource, endpointName, response_code);
                    } else if(errorCode == AutomationConstants.GIVEN_USERS_NOT_DELEGATED_CUSTOMHR) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("dataSource");
                        csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.given_users_not_delegated_customHR"), exception);
                    }
                    else if (errorCode == AutomationConstants.WORKDAY_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_workday"), exception);
                    } else if(errorCode == AutomationConstants.ZPEOPLE_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_zpeople"), exception);
                    } else if(errorCode == AutomationConstants.ULTIPRO_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_ultipro"), exception);
                    } else if(errorCode == AutomationConstants.BAMBOOHR_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_bambooHR"), exception);
                    }
                    else if(errorCode ==  AutomationConstants.UNAUTHORIZED_OU_SPECIFIED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.unauthorized_ou_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ouName = json.optString("ouName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName, rowIndex);
                        }
                    } else if(errorCode == AutomationConstants.EXCLUDED_GROUP_SPECIFIED){
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.excluded_group_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String groupName = json.optString("groupName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.group_name_is_not_authorized"), groupName, rowIndex);
                        }
                    } else if(errorCode == AutomationConstants.READ_ONLY_ATTRIBUTE_IN_CSV){
                        if(errValuesString == null) {
                            csvImportStatusMessage = csvImportStatusMessage + rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.some_attributes_are_read_only");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String attributes = json.getString("attributes");
                            csvImportStatusMessage = csvImportStatusMessage + java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only"), attributes);
                        }
                    } else if(errorCode == 76){
                        if(errValuesString != null) {
                            json = new JSONObject(errValuesString);
                            String sourceType = json.getString("sourceType");
                            String exceptionTime = json.getString("exceptionTime");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.excep_in_post_execution_update"), sourceType, exceptionTime);
                        }
                    } else if(errorCode == AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.unauthorized_object_dn_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String dn = json.optString("memberName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.object_is_not_authorized"), dn, rowIndex);
                        }
                    }
                    else if(errorCode == AutomationConstants.VALUE_NOT_UNIQUE || errorCode == AutomationConstants.ALL_VALUES_NOT_FOUND_IN_AD || errorCode == AutomationConstants.VALUE_NOT_FOUND_IN_AD) {
                        if(errValuesString != null) {
                            json = new JSONObject(errValuesString);
                            JSONArray ldapKeysArray = json.getJSONArray("ldapKey");
                            JSONArray csvFileNamesArray = json.getJSONArray("csvFileName");
                            if(errorCode == AutomationConstants.VALUE_NOT_UNIQUE) {
                                for(int i = 0; i < ldapKeysArray.length() && i < csvFileNamesArray.length(); i++){
                                    JSONArray lineNumbersArray = json.getJSONArray("lineNo");
                                    csvImportStatusMessage += MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_not_unique"), new Object[] {ldapKeysArray.get(i), lineNumbersArray.get(i)});
                                }
                            } else if(errorCode == AutomationConstants.ALL_VALUES_NOT_FOUND_IN_AD) {
                                for(int i = 0; i < ldapKeysArray.length() && i < csvFileNamesArray.length(); i++){
                                    csvImportStatusMessage += MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.no_match_for_value_in_file_must_be_specified_in_dn_format_or_samaccountname"), new Object[] {ldapKeysArray.get(i), csvFileNamesArray.get(i)});
                                }
                            } else {
                                JSONArray lineNumbersArray = json.getJSONArray("lineNo");
                                for(int i = 0; i < ldapKeysArray.length() && i < lineNumbersArray.length() && i < csvFileNamesArray.length(); i++){
                                    csvImportStatusMessage += MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_in_file_not_found"), ldapKeysArray.get(i), lineNumbersArray.get(i), csvFileNamesArray.get(i));
                                }
                            }
                        }
                    } else if(errorCode == AutomationConstants.NAMING_CONVERSION_ERROR_FOR_EXTERNAL_SOURCE) {
                        if(errValuesString != null) {
                            json = new JSONObject(errValuesString);
                            csvImportStatusMessage = json.optString("errormsg");
                        }
                    } else if(errorCode == 76){
                        if(errValuesString != null) {
                            json = new JSONObject(errValuesString);
                            String sourceType = json.getString("sourceType");
                            String exceptionTime = json.getString("exceptionTime");
                            String exceptionMsg = json.getString("exceptionMsg");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.excep_in_post_execution_update"), sourceType, exceptionMsg, exceptionTime);
                        }
                    }
                    else if(errorCode == AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED_DB) {
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.unauthorized_object_dn_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String dn = json.optString("memberName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.object_is_not_authorized_db"), dn, rowIndex);
                        }
                    }
                    else if(errorCode == AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID){
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.insufficient_details_for_guid");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.insufficient_details_for_guid_header"), ldapKey);
                        }
                    }  else if(errorCode == AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID_FOR_EXTERNAL_SOURCE) {
                        csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.insufficient_details_for_guid_for_external_source");
                    }
                    else if(errorCode == AutomationConstants.IMPORTING_SILENTLY_ACTIVE_ATTRIBUTES){
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden"), ldapKey);
                        }
                    }  else if(errorCode == AutomationConstants.UNAUTHORIZED_ATTRIBUTE_SPECIFIED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized"), ldapKey);
                        }
                    } else if(errorCode == AutomationConstants.READ_ONLY_ATTRIB_UPDATED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only"), ldapKey);
                        }
                    } else if(errorCode == AutomationConstants.IMPORTING_SILENTLY_ACTIVE_ATTRIBUTES_CONFIG){
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden_generic_config");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            String sourceType = json.optString("sourceType");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden_config"), ldapKey, sourceType);
                        }
                    }  else if(errorCode == AutomationConstants.UNAUTHORIZED_ATTRIBUTE_SPECIFIED_CONFIG) {
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized_generic_config");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            String sourceType = json.optString("sourceType");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized_config"), ldapKey, sourceType);
                        }
                    } else if(errorCode == AutomationConstants.READ_ONLY_ATTRIB_UPDATED_CONFIG) {
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only_generic_config");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            String sourceType = json.optString("sourceType");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only_config"), ldapKey, sourceType);
                        }
                    } else if(errorCode == AutomationConstants.MANDATORY_ATTRIB_MISSING_IN_CSV) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_mandatory_attributes_are_not_found_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapNames = json.optString("ldapNames");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_mandatory_attributes_are_not_found"), ldapNames);
                        }
                    } else if(errorCode == AutomationConstants.MANDATORY_ATTRIB_MISSING) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_mandatory_attributes_are_not_found_datasource_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapNames = json.optString("ldapNames");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_mandatory_attributes_are_not_found_datasource"), ldapNames);
                        }
                    } else if(errorCode == AutomationConstants.ACCOUNT_EXPIRES_INVALID_DATA) {
                        csvImportStatusMessage = rb.getString("admp.automation.robo_requester.history.invalid_account_expires");
                    } else if(errorCode == AutomationConstants.INVALID_DN_FORMAT) {
                        json = new JSONObject(errValuesString);
                        String attribute = json.optString("ldapName");
                        csvImportStatusMessage = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format"), attribute);

                    } else if (errorCode == AutomationConstants.CONFIG_MAPPING_MISSING){
                        json = new JSONObject(errValuesString);
                        String attribute = json.optString("attribute");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.automation.integ.mapping.attribute_required"), attribute);

                    }
                    else if(errorCode == 87) {
                        json = new JSONObject(errValuesString);
                        String attribute = json.get("oldReqIds").toString();
                        // The list is built from a single string, so its size is always 1. The
                        // "else" message is always chosen here; the size > 1 message is never
                        // used.
                        ArrayList oldReqId = new ArrayList<>(Collections.singleton(json.get("oldReqIds").toString()));
                        if(oldReqId.size() > 1) {
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.objects_already_processed_or_under_process_request_not_created"), attribute);
                        } else {
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.objects_already_processed_or_under_process_request_not_created_onerequest"), attribute);

                        }

                    }
                    else if(errorCode == 71) {
                        json = new JSONObject(errValuesString);
                        String attribute = json.get("oldReqIds").toString();
                        // As above, size is always 1, so only the else branch runs for code 71.
                        ArrayList oldReqId = new ArrayList<>(Collections.singleton(json.get("oldReqIds").toString()));
                        if(oldReqId.size() > 1) {
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.some_objects_already_processed_or_under_process_onerequest"), attribute);
                        } else {
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.some_objects_already_processed_or_under_process"), attribute);

                        }
                    } else if(errorCode == AutomationConstants.DEFULAT_ERROR_MESSAGE) {
                        csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.empty_result_request_not_created");
                    } else if(errorCode == 85) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.invalid_csv_data");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String value = json.optString("attributeValue");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.invalid_ntfs_attribute_value"), value, rowIndex);
                        }
                    } else if (errorCode == AutomationConstants.CSV_ERROR_OCCURRED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.error_result_csv");
                        }
                        else {
                            // errormsg is treated as a bundle key and looked up, not shown as it
                            // is.
                            json = new JSONObject(errValuesString);
                            String value = json.optString("errormsg");
                            csvImportStatusMessage = rb.getString(value);
                        }
                    }
                    else if (errorCode == AutomationConstants.DN_NAME_FIELD_ERR) {
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.error_result_csv");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            csvImportStatusMessage = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format"), json.optString("attributeName"));
                        }
                    }
                    else {
                        statusMessage += errorMessage;
                    }
                }

                // The import text is added only if some row changed it from the default. A row
                // that appends an empty string still counts as unchanged.
                if (!csvImportStatusMessage.equalsIgnoreCase(rb.getString("admp.workflow.robo_requester.history.cvs_import_failed"))) {
                    statusMessage += csvImportStatusMessage;
                }
                if (!reportExecuteStatusMessage.equalsIgnoreCase(rb.getString("admp.workflow.robo_requester.history.report_execution_failed"))) {
                    statusMessage += reportExecuteStatusMessage;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusMessage;
    }

}
