/*
 * Serves custom functions stored in ADMPCustomFunctionDetails and the script rows in
 * ADMPCustomScriptDetails that some of them point to. A function row's CONFIG_DATA is JSON text.
 * When it holds a SCRIPT_ID, getCustomScriptDetails supplies that script's path, arguments and
 * timeout; otherwise any ARGUMENTS array in the config itself is used. The paged listing and the
 * macro listing both follow this lookup, and saveCustomScript writes the script rows they read.
 * executePowerShellScript turns a path plus argument objects into one command line for
 * CustomScript to run. Most methods catch every exception, print it and return whatever they had
 * built so far.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionUtil {

    /**
     * Returns a total match count and one page of functions: count covers all matching rows, while
     * customFuncs holds only range rows starting at startIndex. isNavigate, searchText, startIndex
     * and range must be present, since get throws on a missing key. Any exception is printed and
     * the partly built object is returned, so a failure after the count step yields count without
     * customFuncs.
     */
    public static JSONObject getCustomFunctionDetails(JSONObject reqParams, Long loginId, AdventNetResourceBundle rb) {
        JSONObject responseObj = new JSONObject();
        try {
            // A missing sortingOrder means descending (false), and a missing sortCol sorts by
            // FUNCTION_NAME.
            Boolean ascending = reqParams.has("sortingOrder") ? (Boolean) reqParams.get("sortingOrder") : false;
            String sortColumn = reqParams.has("sortCol") ? (String) reqParams.get("sortCol") : "FUNCTION_NAME";

            boolean isNavigate = (Boolean) reqParams.get("isNavigate");
            if(isNavigate) {
                // Stores the page size as this login's default range for the CustomFunction view.
                NavigateRangeUtil.setDefaultRange("CustomFunction", reqParams.getInt("range"), loginId);
            }
            String searchText = (String)reqParams.get("searchText");
            // An empty search becomes a lone asterisk, and text such as ab becomes *ab*. The whole
            // pattern then goes through DBUtil.escapeDBWildChars.
            if(!searchText.equals("")) {
                searchText = "*" + searchText + "*";
            } else {
                searchText = "*";
            }
            searchText=DBUtil.escapeDBWildChars(searchText);
            // The same pattern is matched with LIKE against either the display name or the
            // function name.
            Criteria crit = new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "DISPLAY_NAME"), searchText, QueryConstants.LIKE);
            crit = crit.or(new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "FUNCTION_NAME"), searchText, QueryConstants.LIKE));

            responseObj.put("count", DBUtil.getCount(crit, "ADMPCustomFunctionDetails", "UNIQUE_ID"));
            JSONArray customFunctions = new JSONArray();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPCustomFunctionDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn("ADMPCustomFunctionDetails", sortColumn, ascending));
            query.setRange(new Range((Integer) reqParams.get("startIndex"), (Integer) reqParams.get("range")));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADMPCustomFunctionDetails");
                while (it.hasNext()) {

                    Row r = (Row) it.next();
                    JSONObject customFunction = new JSONObject();
                    customFunction.put("UNIQUE_ID", (Long)r.get("UNIQUE_ID"));
                    // DISPLAY_NAME and DESCRIPTION are used as resource keys and resolved through
                    // rb, while FUNCTION_NAME is sent as stored.
                    customFunction.put("DISPLAY_NAME", rb.getString((String) r.get("DISPLAY_NAME")));
                    customFunction.put("FUNCTION_NAME", (String) r.get("FUNCTION_NAME"));
                    customFunction.put("DESCRIPTION", rb.getString((String) r.get("DESCRIPTION")));
                    Integer functiontype = (Integer) r.get("FUNCTION_TYPE");
                    // Configuration Details

                    String config = (r.get("CONFIG_DATA") != null && !((String) r.get("CONFIG_DATA")).isEmpty()) ? (String) r.get("CONFIG_DATA") : "{}";
                    JSONObject configObj = new JSONObject(config);
                    // SCRIPT_ID takes precedence over ARGUMENTS. If no script row matches,
                    // getCustomScriptDetails returns an empty object, so opt yields null and put
                    // with null drops the key; the function then carries none of these fields.
                    if(!configObj.isEmpty() && configObj.has("SCRIPT_ID")){
                        JSONObject customScriptDetails = getCustomScriptDetails(configObj.getLong("SCRIPT_ID"));
                        customFunction.put("SCRIPT_ID",customScriptDetails.opt("SCRIPT_ID"));
                        customFunction.put("ARGUMENTS", customScriptDetails.opt("ARGUMENTS"));
                        customFunction.put("TIMEOUT",customScriptDetails.opt("TIMEOUT"));
                        customFunction.put("DISPLAY_VALUE",customScriptDetails.opt("SCRIPT_PATH"));
                        
                    } else  if(!configObj.isEmpty() && configObj.has("ARGUMENTS")){
                        // The stored ARGUMENTS value is turned into text and reparsed, so it may
                        // be held either as a nested array or as array text.
                        customFunction.put("ARGUMENTS", new JSONArray(configObj.get("ARGUMENTS").toString()));
                    }
                    // Type 1 gets the inbuilt label and every other value gets the script label.
                    // FUNCTION_TYPE is unboxed here, so a null type throws and the catch ends the
                    // whole listing.
                    switch(functiontype){
                        case 1:
                            customFunction.put("FUNCTION_TYPE_NAME", rb.getString("admp.admin.server_settings.custom_functions_inbuilt"));
                            break;
                        default:
                            customFunction.put("FUNCTION_TYPE_NAME", rb.getString("ads.incident_workflow.script"));
                            break;
                    }
                    customFunction.put("FUNCTION_TYPE", functiontype);
                    customFunctions.put(customFunction);
                }
            }
            responseObj.put("customFuncs", customFunctions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    /**
     * Looks up one script row by id and returns its path, timeout, id and arguments. An empty
     * object comes back if no row matches or the lookup fails.
     */
    public static JSONObject getCustomScriptDetails(Long scriptId) {
        JSONObject obj = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPCustomScriptDetails", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomScriptDetails", criteria);
            if(dataObject != null && !dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("ADMPCustomScriptDetails");
                obj.put("SCRIPT_PATH", row.get("SCRIPT_PATH"));
                JSONArray argArr = new JSONArray();
                String arg = (String)row.get("ARGUMENTS");
                // ARGUMENTS is held as JSON array text; null or empty text gives an empty array
                // instead of being parsed.
                if(arg != null && !arg.isEmpty()){
                    argArr = new JSONArray(arg);
                }
                obj.put("ARGUMENTS", argArr);
                obj.put("TIMEOUT",row.get("TIMEOUT"));
                obj.put("SCRIPT_ID",row.get("SCRIPT_ID"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Collects macros from each argument object's value field through Webhook.getMacros, in
     * argument order and without removing duplicates. A missing value key throws to the caller.
     */
    public static ArrayList<Macro> getMacroList(JSONArray arguments){
        ArrayList<Macro> macros = new ArrayList<>();
        for (int ind = 0; ind < arguments.length(); ind++) {
            String value = arguments.getJSONObject(ind).getString("value");
            macros.addAll(Webhook.getMacros(value));
        }
        return macros;
    }
    /**
     * Builds one command line: the script path in double quotes, then each argument value after a
     * single space. A value is quoted when splitting on spaces gives more than one piece, so path
     * s.ps1 with values a and b c gives "s.ps1" a "b c", while a value with only a trailing space
     * stays unquoted. CustomScript runs the command with the timeout. A non-null execution status
     * is written into the caller's auditProps.
     */
    public static String executePowerShellScript(JSONArray scriptArguments, String scriptPath,Long timeout, String source,String module, JSONObject auditProps, AdventNetResourceBundle rb) throws IOException, InterruptedException {
        String command = "";
        command += "\"" + scriptPath + "\"";
        for (int i = 0; i < scriptArguments.length(); i++) {
            command += " ";
            String value = ((JSONObject) scriptArguments.get(i)).getString("value");
            command += (value.split(" ").length > 1) ? "\"" + value + "\"" : value;
        }
        CustomScript customScript = new CustomScript(rb,timeout,command,true,source,module,auditProps);
        String output = customScript.runThread();
        String executionStatus = customScript.getScriptExecutionStatus();
        if(executionStatus != null) {
            auditProps.put("executionStatus",executionStatus);
        }
        return output;
    }

    /**
     * With SCRIPT_ID present, updates that script row's arguments, timeout and path; if no row has
     * that id, nothing is written and an empty object is returned. Without SCRIPT_ID, a new row is
     * added. ARGUMENTS, TIMEOUT and SCRIPT_PATH must all be present, since get throws on a missing
     * key and the catch then returns an empty object.
     */
    public static JSONObject saveCustomScript(JSONObject configuration){
        JSONObject obj = new JSONObject();
        try {
            if(configuration.has("SCRIPT_ID")){
                Long scriptId = configuration.getLong("SCRIPT_ID");
                Criteria criteria = new Criteria(Column.getColumn("ADMPCustomScriptDetails", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomScriptDetails", criteria);
                if(!dataObject.isEmpty()){
                    Row row = dataObject.getFirstRow("ADMPCustomScriptDetails");
                    row.set("ARGUMENTS",configuration.get("ARGUMENTS"));
                    row.set("TIMEOUT",configuration.get("TIMEOUT"));
                    row.set("SCRIPT_PATH",configuration.get("SCRIPT_PATH"));
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                    obj.put("SCRIPT_ID", row.get("SCRIPT_ID"));
                }
            }
            else{
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                Row row =new Row("ADMPCustomScriptDetails");
                row.set("ARGUMENTS",configuration.get("ARGUMENTS"));
                row.set("TIMEOUT",configuration.get("TIMEOUT"));
                row.set("SCRIPT_PATH",configuration.get("SCRIPT_PATH"));
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
                // SCRIPT_ID is read from the row only after the add call, so the result carries
                // whatever id the row holds once it is stored.
                obj.put("SCRIPT_ID", row.get("SCRIPT_ID"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Lists every custom function, since a null criteria matches all rows. Each entry holds the
     * resolved display name, function name, id, type and, when configured, the arguments, using
     * the same SCRIPT_ID-before-ARGUMENTS rule as the paged listing. An exception stops the loop
     * and returns the entries gathered before it.
     */
    public static JSONArray getCustomFunctionMacros(AdventNetResourceBundle rb){
        JSONArray macros = new JSONArray();
        try{
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomFunctionDetails",(Criteria)null);
            Iterator iterator = dataObject.getRows("ADMPCustomFunctionDetails");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                String macro = (String) row.get("FUNCTION_NAME");
                String DISPLAY_NAME = (String) row.get("DISPLAY_NAME");
                JSONObject macroObj = new JSONObject();
                macroObj.put("MACRO",rb.getString(DISPLAY_NAME));
                macroObj.put("MACRO_NAME",macro);
                macroObj.put("uniqueId",row.get("UNIQUE_ID"));
                macroObj.put("FUNCTION_TYPE",row.get("FUNCTION_TYPE"));
                // Only null is mapped to {} here; an empty string goes straight to the JSONObject
                // constructor.
                String conf = (row.get("CONFIG_DATA") != null) ? (String) row.get("CONFIG_DATA") : "{}";
                JSONObject configObj = new JSONObject(conf);
                if(configObj.has("SCRIPT_ID")){
                    JSONObject scriptObj = CustomFunctionUtil.getCustomScriptDetails(configObj.getLong("SCRIPT_ID"));
                    macroObj.put("ARGUMENTS", scriptObj.opt("ARGUMENTS"));
                } else if(!configObj.isEmpty() && configObj.has("ARGUMENTS")){
                    macroObj.put("ARGUMENTS", new JSONArray(configObj.get("ARGUMENTS").toString()));
                }
                macros.put(macroObj);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return macros;
    }

    /**
     * Returns the UNIQUE_ID of the function whose FUNCTION_NAME matches exactly, or -1 when no row
     * matches or the lookup fails.
     */
    public static Long getCustomFunctionId(String functionName){
        Long functionId = -1l;
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADMPCustomFunctionDetails","FUNCTION_NAME"),functionName,QueryConstants.EQUAL);
            // This lookup goes through the fully qualified CommonUtil of another package, not the
            // imported one.
            DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPCustomFunctionDetails",criteria);
            if(dataObject != null && !dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("ADMPCustomFunctionDetails");
                functionId = (Long)row.get("UNIQUE_ID");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return functionId;
    }
}
