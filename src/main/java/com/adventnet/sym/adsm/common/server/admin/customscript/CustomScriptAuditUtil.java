/*
 * Records each script run as an audit row in two steps that share one DataObject.
 * auditCustomScriptExecution adds a row with start time and EXECUTING status, fills in its
 * generated EXECUTION_ID, and, for custom functions, also adds a row linking that id to the
 * function before persisting both. The caller keeps the returned id and the same DataObject and
 * later passes them to updateCustomScriptExecutionResult, which stamps the end time, result and
 * COMPLETED status. Both methods print exceptions rather than throw them.
 */
package com.adventnet.sym.adsm.common.server.admin.customscript;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CustomScriptAuditUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomScriptAuditUtil.class.getName());

    public static final String CUSTOM_SCRIPT_AUDIT_TABLE = "ADSMCustomScriptExecutionAudit";
    public static final String CUSTOM_FUNCTIONS_CUSTOM_SCRIPT_MAPPING_TABLE = "ADSMCustomFunctionVsScriptExecution";

    /**
     * Status codes stored in STATUS; a row holds EXECUTING until its result is recorded, then
     * COMPLETED.
     */
    public static final Integer EXECUTING = 1;
    public static final Integer COMPLETED = 2;

    public static final String RESULT = "RESULT";
    public static final String STATUS = "STATUS";
    public static final String SOURCE = "SOURCE";
    public static final String MODULE = "MODULE";
    public static final String EXECUTION_ID = "EXECUTION_ID";
    public static final String OBJECT_NAME = "OBJECT_NAME";
    public static final String SCRIPT_COMMAND = "SCRIPT_COMMAND";
    public static final String SCRIPT_FORMAT = "SCRIPT_FORMAT";
    public static final String EXECUTION_START_TIME = "EXECUTION_START_TIME";
    public static final String EXECUTION_END_TIME = "EXECUTION_END_TIME";
    public static final String CUSTOM_FUNCTION_ID = "CUSTOM_FUNCTION_ID";
    public static final String CUSTOM_FUNCTION_NAME = "CUSTOM_FUNCTION_NAME";


    public static Long auditCustomScriptExecution(AdventNetResourceBundle rb, DataObject auditObj, String source, String module, Boolean isCustomFunction, JSONObject auditProps) {
        // Stays 0 when a failure occurs before the generated id is read, so callers get 0 instead
        // of an exception.
        Long audit_id = 0L;
        try {
            Row row = new Row(CUSTOM_SCRIPT_AUDIT_TABLE);
            row.set(EXECUTION_START_TIME, new Timestamp(System.currentTimeMillis()));
            row.set(SOURCE, source);
            row.set(MODULE, module);
            row.set(OBJECT_NAME, auditProps.optString(OBJECT_NAME, ""));
            row.set(SCRIPT_COMMAND, auditProps.optString(SCRIPT_COMMAND, ""));
            row.set(SCRIPT_FORMAT, auditProps.optString(SCRIPT_FORMAT, ""));
            row.set(STATUS, EXECUTING);
            auditObj.addRow(row);
            // Fills in the generated EXECUTION_ID before the add, so the mapping row below can
            // reference the id in the same persistence call.
            DataAccess.fillGeneratedValues(auditObj);
            audit_id = (Long) row.get(EXECUTION_ID);
            if(isCustomFunction) {
                JSONObject customFunProps = auditProps.optJSONObject("CUSTOM_FUNCTION_DETAILS", new JSONObject());
                // optLong returns a primitive that is boxed here, so a missing key yields 0, not
                // null. Only an explicit -1 skips the mapping row.
                Long functionId = customFunProps.optLong("FUNCTION_ID");
                if(functionId!=null && functionId!=-1) {
                    Row mappingRow = new Row(CUSTOM_FUNCTIONS_CUSTOM_SCRIPT_MAPPING_TABLE);
                    mappingRow.set(EXECUTION_ID, audit_id);
                    mappingRow.set(CUSTOM_FUNCTION_ID, functionId);
                    mappingRow.set(CUSTOM_FUNCTION_NAME, customFunProps.optString("FUNCTION_NAME", null));
                    auditObj.addRow(mappingRow);
                }
            }    
            // Persists the audit row and any mapping row together.
            CommonUtil.getPersistence().add(auditObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return audit_id;
    }


    public static void updateCustomScriptExecutionResult(Long auditId, String result, DataObject auditObj) {
        try {
            // comparator 0: equality match on the execution id
            Criteria crit = new Criteria(Column.getColumn(CUSTOM_SCRIPT_AUDIT_TABLE, EXECUTION_ID), auditId, 0);
            // Looks up the row only in the given DataObject without querying the database, so it
            // must be the object passed to auditCustomScriptExecution. Otherwise nothing is found
            // and nothing is updated.
            Row auditRow = auditObj.getRow(CUSTOM_SCRIPT_AUDIT_TABLE, crit);
            if(auditRow!=null) {
                auditRow.set(EXECUTION_END_TIME, new Timestamp(System.currentTimeMillis()));
                auditRow.set(RESULT, result);
                auditRow.set(STATUS, COMPLETED);
                auditObj.updateRow(auditRow);
                CommonUtil.getPersistence().update(auditObj);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
