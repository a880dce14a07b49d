/*
 * Turns JSON replies from external HR endpoints into employee records, and builds key trees and
 * path lists from sample replies for column mapping. getResponseAndParse fetches the full body
 * through getTotalResponse. For repeat-call endpoints, getTotalResponse calls the endpoint page by
 * page, joins the pages into one JSON array text and uses updateAuthJSON to rewrite the request
 * between calls. The body then goes through getParsedResponse and the recursive
 * parseJSONArray/parseJSONOject walk. That walk fills the inherited currentEmployee map, keyed by
 * dotted path, and hands each finished record to checkAndAddCurrentEmployee, while
 * parseForDependents repeats fetch and parse for dependent endpoints. The static helpers share
 * static fields that each entry call resets: parseResponse and getChildElements describe a reply's
 * keys, editResponse renames keys by alias, and the macro methods fill a request from a record.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fetch and parse methods pass most of their state through fields inherited from
 * ADMPExternalHCMParser (macroParser, matchingKeyPath, mainMatchingKeyPath, currentEmployee,
 * constraintsCheckObj, rb, sIMFLogger), not through return values. A parse therefore depends on
 * what earlier calls left in those fields.
 */
public class ADMPExternalHCMJSONParser extends ADMPExternalHCMParser{

    /**
     * Working state for the static tree builders. parseResponse and getChildElements reset
     * childElements, responseObj and parentChildPair at the start of each call, so values from an
     * earlier call are dropped.
     */
    static ArrayList<String> childElements;
    static JSONObject responseObj;
    static JSONArray newArr;
    static Map<String, List<String>> parentChildPair;
    static Map<String, List<String>> childMap;
    /**
     * Collects each leaf key with the dotted paths where it occurs. getChildElements resets it on
     * entry and returns it as its result.
     */
    static JSONObject childObj;
    /**
     * parseJSONObject sets this to false before each mergeArray call. parseObjectForMerge sets it
     * to true when it finds a node with the same text, which lets the caller choose between
     * replacing the array with the merged copy and appending the new node.
     */
    static Boolean found;

    /**
     * Only stores the macro parser, after the implicit call to the superclass no-argument
     * constructor. getTotalResponse and the macro-filling helpers read macroParser later.
     */
    public ADMPExternalHCMJSONParser(ADMPMacroParser macroparser)
    {
        macroParser = macroparser;
    }
    /**
     * Hands the requester to the superclass constructor and leaves macroParser as the superclass
     * set it.
     */
    public ADMPExternalHCMJSONParser(ADMPExternalHCMInputDataSource requester) throws Exception {
        super(requester);
    }

    @Override
    public boolean getResponseAndParse(Long webhookId, JSONObject authJSON, boolean checkRepeatCall, JSONObject columnsObj, String matchPath)
    {
        boolean processInterrupted = false;
        // Stored in the inherited field because the rest of the parse reads matchingKeyPath from
        // it as well as from the argument.
        matchingKeyPath = matchPath;
        // getTotalResponse always receives true here, so paging follows the webhook's own setting.
        // checkRepeatCall only decides whether the parser treats the outer array as a page
        // wrapper.
        String response = getTotalResponse(authJSON, webhookId, true);
        // When true, parseJSONArray skips the first array level, because getTotalResponse wraps
        // the pages in that array.
        Boolean isRepeatCall = checkRepeatCall ? ADMPExternalHCMUtil.checkIsRepeatCallEnabled(webhookId) : false;
        if(!response.isEmpty())
        {
            try {
                // A fresh record map is needed because the walk writes leaf values into
                // currentEmployee and getParsedResponse flushes the last record from it when the
                // walk ends.
                currentEmployee = new HashMap<>();
                // getParsedResponse logs and swallows exceptions thrown while parsing. This catch
                // therefore only sees exceptions raised after that method's try block, such as
                // from the final checkAndAddCurrentEmployee call or the status lookup before it.
                getParsedResponse(response, columnsObj, mainMatchingKeyPath, matchingKeyPath, isRepeatCall, webhookId, false, new JSONObject(), 0);
            } catch (Exception e) {
                processInterrupted = true;
                sIMFLogger.log(Level.INFO, "Process Interrupted for the webhook id: " + webhookId + ". Error message: " + e.getMessage());
                e.printStackTrace();
            }
        }
        else
        {
            sIMFLogger.log(Level.INFO, "Error in fetching response for Endpoint: " + webhookId);
        }
        return processInterrupted;
    }

    /**
     * Returns the body text of one call, or of several pages joined as a JSON array. For example,
     * accepted pages A and B followed by a final page C give "[A,B,C]". Failures write message
     * "Failure" and noError false into constraintsCheckObj; the returned text may then be empty or
     * partial.
     */
    public String getTotalResponse(JSONObject authJSON, Long webhookId, Boolean checkRepeatCall)
    {
        Boolean notInterrupted = true;
        StringBuffer totalResp = new StringBuffer();
        try
        {
            // Works on a copy rebuilt from the string form, so macro replacement and paging
            // updates never change the caller's authJSON.
            JSONObject configDetailsObj = new JSONObject(authJSON.toString());
            Boolean isCustomHRDetailsUpdated = false;
            Boolean isRepeatCall = false;
            if(checkRepeatCall)
            {
                isRepeatCall = ADMPExternalHCMUtil.checkIsRepeatCallEnabled(webhookId);
            }
            // Counts the pages accepted so far, starting at 1. It is passed to processCondition
            // (attribute 3 compares it with a page limit) and checked against repeatUpto.
            int index = 1;
            if(isRepeatCall)
            {
                String oldMsgResponse = "";
                // The loop ends only when a branch clears notInterrupted. An exception leaves
                // through the outer catch, which returns whatever text was collected up to that
                // point.
                while(notInterrupted)
                {
                    // Macros are replaced on every pass, so values that updateAuthJSON wrote for
                    // the next page are resolved before the request is sent.
                    configDetailsObj = ADMPExternalHCMUtil.replaceMacroForwebhook(new JSONObject(), configDetailsObj, configDetailsObj, rb, macroParser);
                    JSONObject resObj = ADMPExternalHCMUtil.getResponseForCustomConfig(configDetailsObj, true, macroParser);
                    // The first FAILURE triggers one updateCustomHRDetails call and a retry of the
                    // same request. isCustomHRDetailsUpdated stops later failures from retrying
                    // again; they fall through to the final else branch and end the loop.
                    if(resObj.getString("MESSAGE").equals("FAILURE") && !isCustomHRDetailsUpdated)
                    {
                        ADMPExternalHCMUtil.updateCustomHRDetails(configDetailsObj);
                        isCustomHRDetailsUpdated = true;
                        continue;
                    }
                    else if(resObj.getString("MESSAGE").equals("SUCCESS") && resObj.getInt("STATUS_CODE") >= 200 && resObj.getInt("STATUS_CODE") <= 299)
                    {
                        String response = (String)resObj.get("RESPONSE_MSG");
                        // processCondition, from the superclass, evaluates the endpoint's
                        // continuation criteria against this page and the current index.
                        Boolean critSatisfied = processCondition(response, webhookId, configDetailsObj, resObj, index);
                        // processCondition already returns false for a body equal to the previous
                        // one. This check also sets notInterrupted to false, so the closing branch
                        // does not append the duplicate body and only "]" is added.
                        if(response.equals(oldMsgResponse))
                        {
                            sIMFLogger.log(Level.INFO, "Same response message received. Stopping the repeat calling iteration process.");
                            critSatisfied = false;
                            notInterrupted = false;
                        }
                        // Kept so the next pass can compare its page with this one.
                        oldMsgResponse = response;
                        if(critSatisfied)
                        {
                            // The limit check runs before the append. Once the limit is passed,
                            // the array is closed and that page is not added. Example: with
                            // repeatUpto 3, the limit trips when index is 4, before the fourth page
                            // is appended.
                            if(constraintsCheckObj.optBoolean("isLimitRepeatCalling") && index > constraintsCheckObj.getInt("repeatUpto"))
                            {
                                notInterrupted = false;
                                constraintsCheckObj.put("message", "Repeat calling limit reached.");
                                constraintsCheckObj.put("noError", false);
                                sIMFLogger.log(Level.INFO, "Repeat calling limit(" + constraintsCheckObj.getInt("repeatUpto") + ") reached while getting total response.");
                                // If the limit trips before any page was added, the result is
                                // "[]". Otherwise the closing bracket completes the array opened
                                // earlier. The continue then exits the loop because notInterrupted
                                // is false.
                                totalResp.append(totalResp.length() == 0 ? "[]" : "]");
                                continue;
                            }
                            // The first accepted page opens the array, and later pages are
                            // separated by commas, so two pages X and Y become "[X,Y".
                            if(totalResp.length() == 0)
                            {
                                totalResp.append("[");
                                totalResp.append(response);
                            }
                            else
                            {
                                totalResp.append(",");
                                totalResp.append(response);
                            }
                            // Builds the request for the next page from this response, using the
                            // stored repeat criteria, for example by increasing an offset
                            // parameter.
                            JSONObject obj = updateAuthJSON(configDetailsObj, webhookId, resObj);
                            configDetailsObj = new JSONObject(obj.toString());
                            // Incremented only after a page has been appended, so index always
                            // equals the number of appended pages plus one.
                            index++;
                        }
                        else
                        {
                            // A page that fails the condition is still added as the last element
                            // if it looks like JSON. If the first page already fails, the result
                            // is "[A]". A duplicate page is not added, because notInterrupted was
                            // cleared above.
                            if(notInterrupted && (response.startsWith("[") || response.startsWith("{")))
                            {
                                if(totalResp.length() == 0)
                                {
                                    totalResp.append("[");
                                    totalResp.append(response);
                                }
                                else
                                {
                                    totalResp.append(",");
                                    totalResp.append(response);

                                }

                            }
                            // This closes the array opened at the first append when the condition
                            // is no longer met. The limit branch above closes it on its own path.
                            totalResp.append("]");
                            notInterrupted = false;
                        }
                    }
                    else
                    {
                        sIMFLogger.log(Level.FINE, "failed to get a successful response. RESPONSE_MSG:\n"+resObj.getString("MESSAGE")+"\n\n\n");

                        // Closes brackets left open when a later call fails. The loop pairs a
                        // leading '[' with a trailing ']' from both ends and stops at the first
                        // pair that does not match. For example, "[[1],[2]" has a match at the
                        // outer ends, then an unmatched '[' at position 1 against '2', so one ']'
                        // is appended and the result is "[[1],[2]]".
                        if(totalResp.length() != 0)
                        {
                            int bCounter = 0;
                            for(int bOpen = 0, bClose = totalResp.length() -1; bOpen < bClose && totalResp.charAt(bOpen) == '['; ++bOpen, --bClose)
                            {
                                ++bCounter;
                                if(totalResp.charAt(bClose) != ']')
                                {
                                    break;
                                }
                                --bCounter;
                            }
                            while(bCounter-- > 0)
                            {
                                totalResp.append("]");
                            }
                        }
                        // A failure stops paging and is reported through constraintsCheckObj,
                        // which callers read for the message and the noError flag.
                        notInterrupted = false;
                        constraintsCheckObj.put("message", "Failure");
                        constraintsCheckObj.put("noError", false);
                    }
                }
            }
            else
            {
                // Without repeat calling, one request is made and its body is returned as-is, with
                // no array wrapper.
                configDetailsObj = ADMPExternalHCMUtil.replaceMacroForwebhook(new JSONObject(), configDetailsObj, configDetailsObj, rb, macroParser);
                JSONObject resObj = ADMPExternalHCMUtil.getResponseForCustomConfig(configDetailsObj, true, macroParser);
                // This path checks only MESSAGE and ignores STATUS_CODE, unlike the paging path,
                // which requires 2xx.
                if(resObj.getString("MESSAGE").equals("SUCCESS"))
                {
                    String response = (String)resObj.get("RESPONSE_MSG");
                    totalResp.append(response);
                }
                else
                {
                    constraintsCheckObj.put("message", "Failure");
                    constraintsCheckObj.put("noError", false);
                }
            }

        }
        catch(Exception e)
        {
            // On an exception the partly built text is still returned, so callers may receive an
            // empty string.
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting total response. Error message: " + e.getMessage());
            e.printStackTrace();
        }

        return totalResp.toString();
    }

    @Override
    public Boolean processSingleCondition(int matchCriteria, int attribId, String conditionValue, JSONObject resObj, String paramColName, String paramsCurrVal, int index) throws Exception {

        Boolean satisfied = false;
        String response = (String)resObj.get("RESPONSE_MSG");
        if(attribId == 1)
        {
            // Whitespace is removed from both sides so that formatting does not matter; for
            // example "{ }" and "{}" compare equal.
            String conditionVal = conditionValue.replaceAll("\\s+","");
            String responseVal = response.replaceAll("\\s+","");
            // Both sides are normalized, so an empty array, an empty object, "null" or "nil" all
            // become "empty". A condition of "[]" therefore matches a response of "{}".
            conditionVal = checkForEmptyResponse(conditionVal);
            responseVal = checkForEmptyResponse(responseVal);
            satisfied = InputDataSource.processSingleCondition(matchCriteria, responseVal, conditionVal);
        }
        else if(attribId == 2)
        {
            // The value is looked up first among response headers by conditionValue, then in the
            // body at the path that getPathForDBName gives for it.
            String value = getValueForKey(resObj, conditionValue, ADMPExternalHCMUtil.getPathForDBName(conditionValue), "");

            // Satisfied while the current parameter value does not exceed the response value. With
            // a current value of 100 and a response total of 250 it is true; with 300 it is false.
            // A non-numeric value throws NumberFormatException to the caller.
            if(Integer.parseInt(paramsCurrVal) > Integer.parseInt(value))
            {
                satisfied = false;
            }
            else
            {
                satisfied = true;
            }
        }
        else if(attribId == 3)
        {

            // With a limit of "3", indexes 1 to 3 are satisfied and index 4 is not.
            if(index > Integer.parseInt(conditionValue))
            {
                satisfied = false;
            }
            else
            {
                satisfied = true;
            }
        }
        return satisfied;
    }

    @Override
    public String checkForEmptyResponse(String response) {
        String status = response;
        if(response.startsWith("["))
        {
            JSONArray responseArr = new JSONArray(response);
            if(responseArr.isEmpty())
            {
                status = "empty";
            }
        }
        else if(response.startsWith("{"))
        {
            JSONObject responseObj = new JSONObject(response);
            if(responseObj.isEmpty())
            {
                status = "empty";
            }
        }
        else
        {
            if(response.isEmpty() || response.equalsIgnoreCase("null") || response.equalsIgnoreCase("nil") || response.equalsIgnoreCase("")){
                status = "empty";
            }
        }
        return status;
    }

    @Override
    public String getIteratorColumnValue(JSONObject authJSON, String iterColName) throws Exception
    {
        String val = "";
        int i = 0;
        JSONArray parameter = (JSONArray)authJSON.get("parameter");
        while(i < parameter.length())
        {
            JSONObject param = parameter.getJSONObject(i);
            String name = param.getString("key");
            String value = param.optString("value");
            if(name.equalsIgnoreCase(iterColName))
            {
                val = value;
                break;
            }
            else
            {
                i++;
            }
        }
        return val;
    }

    /**
     * Headers are checked before the body, and the first header value whose name equals colName
     * (any case) wins. Otherwise the body is searched for fieldPath. The result is "" when nothing
     * is found and "null" when the field holds JSON null. valueForKey is a one-slot array so the
     * recursive helpers can share and report the first hit.
     */
    public static String getValueForKey(JSONObject resObj, String colName, String fieldPath, String mainMatchingKeyPath) {
        String valueForKey[] = new String[1];
        valueForKey[0] =  "";
        String response = (String)resObj.get("RESPONSE_MSG");
        //Checking if colName in headers
        JSONObject responseHeader = (JSONObject)resObj.get("RESPONSE_HEADERS");
        Iterator keys = responseHeader.keys();
        while(keys.hasNext())
        {
            String key = (String)keys.next();
            // Each header value must be a JSONArray; only its first element is returned.
            JSONArray headerValues = (JSONArray) responseHeader.get(key);
            if(key.equalsIgnoreCase(colName))
            {
                return (String) headerValues.get(0);
            }
        }
        // fieldName is the key the walk compares at each level, while fieldPath is the full dotted
        // path it must also match.
        String fieldName = ADMPExternalHCMUtil.getDBNameForPath(fieldPath);
        // Any body that does not start with '[' is parsed as an object, so non-JSON text throws
        // here.
        if(response.startsWith("["))
        {
            JSONArray responseArr = new JSONArray(response);
            getFieldValuesArray(responseArr, fieldPath, fieldName, "", mainMatchingKeyPath, valueForKey);
        }
        else
        {
            JSONObject responseObj = new JSONObject(response);
            getFieldValuesObject(responseObj, fieldPath, fieldName, "", mainMatchingKeyPath, valueForKey);
        }
        return valueForKey[0];
    }

    /**
     * Array elements do not add an index to the path. A path such as "items.id" therefore matches
     * id inside any element of items. The first element that yields a non-empty value stops the
     * scan.
     */
    public static void getFieldValuesArray(JSONArray arrObj, String fieldPath, String fieldName, String path, String mainMatchingKeyPath, String[] valueForKey)
    {
        for(int i = 0; i < arrObj.length(); i++)
        {
            if(arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {
                getFieldValuesArray((JSONArray) arrObj.get(i), fieldPath, fieldName, path, mainMatchingKeyPath, valueForKey);
                if (valueForKey[0] != "")
                {
                    break;
                }
            }
            else if(arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {
                getFieldValuesObject((JSONObject) arrObj.get(i), fieldPath, fieldName, path, mainMatchingKeyPath, valueForKey);
                if (valueForKey[0] != "")
                {
                    break;
                }
            }
        }
    }

    /**
     * path holds the dotted keys from the root to the current object and is restored after each
     * key. For fieldPath "data.user.id" and fieldName "id", walking {"data":{"user":{"id":7}}}
     * builds "data", then "data.user", then "data.user.id", which matches and yields "7". A key
     * equal to fieldName is never descended into, even when its path does not match.
     */
    public static void getFieldValuesObject(JSONObject responseObj, String fieldPath, String fieldName, String path, String mainMatchingKeyPath, String[] valueForKey)
    {
        Iterator<String> keys = responseObj.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            if(key.equalsIgnoreCase(fieldName))
            {
                if(path.equalsIgnoreCase(""))
                {
                    path = key;
                }
                else
                {
                    path = path + "." + key;
                }
                if(path.equalsIgnoreCase(fieldPath))
                {
                    // JSON null becomes the text "null". It is not "", so it also ends the search.
                    if (responseObj.isNull(key)) {
                        valueForKey[0] = "null";
                    } else {
                        if (responseObj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {
                            JSONArray arr = (JSONArray) responseObj.get(key);
                            // An array value yields its first element cast to String, so a
                            // non-string first element throws ClassCastException. An empty array
                            // leaves "" and the search goes on.
                            if (!arr.isEmpty()) {
                                valueForKey[0] = (String) arr.get(0);
                            }
                        } else {
                            // Numbers and booleans are turned into text, so 7 becomes "7".
                            valueForKey[0] = String.valueOf(responseObj.get(key));
                        }
                    }
                }
                else
                {
                    // Strips ".key" from the end of the path. For path "data.user" and key "user",
                    // lastIndexOf is 5, giving "data". When the key sits at the start, the path
                    // resets to "".
                    if(path.lastIndexOf(key) > 1)
                    {
                        path = path.substring(0, (path.lastIndexOf(key) - 1));
                    }
                    else
                    {
                        path = "";
                    }
                }
                if(valueForKey[0] != "")
                {
                    break;
                }
            }
            else if(responseObj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
            {
                // A nested object extends the path before the recursion, so its keys are compared
                // with fieldPath at their full depth.
                if(path.isEmpty())
                {
                    path = key;
                }
                else
                {
                    path = path + ".";
                    path = path + key;
                }
                getFieldValuesObject((JSONObject) responseObj.get(key), fieldPath, fieldName, path, mainMatchingKeyPath, valueForKey);
                if(valueForKey[0] != "")
                {
                    break;
                }
                else
                {
                    if(path.lastIndexOf(key) > 1)
                    {
                        path = path.substring(0, (path.lastIndexOf(key) - 1));
                    }
                    else
                    {
                        path = "";
                    }
                }
            }
            else if(responseObj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray"))
            {
                // Arrays extend the path with their own key only, and getFieldValuesArray then
                // searches every element under that path.
                if(path.isEmpty())
                {
                    path = key;
                }
                else
                {
                    path = path + ".";
                    path = path + key;
                }
                getFieldValuesArray((JSONArray) responseObj.get(key), fieldPath, fieldName, path, mainMatchingKeyPath, valueForKey);
                if(valueForKey[0] != "")
                {
                    break;
                }
                else
                {
                    if(path.lastIndexOf(key) > 1)
                    {
                        path = path.substring(0, (path.lastIndexOf(key) - 1));
                    }
                    else
                    {
                        path = "";
                    }
                }
            }
        }
    }

    @Override
    public JSONObject updateAuthJSON(JSONObject authJSON, Long webhookId, JSONObject resObj) {

        JSONObject obj = new JSONObject(authJSON.toString());
        try
        {
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteria", "WEBHOOK_ID"), webhookId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppEndpointRepeatCriteria", cri);
            if(!dObj.isEmpty())
            {
                Row row = dObj.getFirstRow("ADSMExternalAppEndpointRepeatCriteria");
                Integer optionType = (Integer) row.get("OPTION_TYPE");
                Integer fieldType = (Integer) row.get("FIELD_TYPE");
                // REPLACE_WITH: INC_BY names the response field whose value is copied, and
                // PARAM_NAME names the parameter or header that receives it.
                if(optionType == AutomationConstants.REPLACE_WITH)
                {
                    String replaceWithColName = (String) row.get("INC_BY");
                    String value = getValueForKey(resObj, replaceWithColName, ADMPExternalHCMUtil.getPathForDBName(replaceWithColName), "");
                    String paramColName = (String) row.get("PARAM_NAME");
                    if(fieldType == AutomationConstants.ENDPOINT_FIELD)
                    {
                        // The whole endpoint URL is replaced by the value, which is typically a
                        // next-page link taken from the response.
                        obj.put("endpointUrl", (value == null ? "null" : value));
                    }
                    else if(fieldType == AutomationConstants.PARAMETER_FIELD)
                    {
                        // The parameter is matched ignoring case. The matching entry is removed
                        // and appended again with the new value, so its position moves to the end.
                        // When nothing matches, no entry is added.
                        JSONArray parameter = (JSONArray)obj.get("parameter");
                        int i = 0;
                        while(i < parameter.length())
                        {
                            JSONObject param = parameter.getJSONObject(i);
                            String name = param.getString("key");
                            if(name.equalsIgnoreCase(paramColName))
                            {
                                parameter.remove(i);
                                param.put("value", value);
                                param.put("key", name);
                                parameter.put(param);
                                break;
                            }
                            i++;
                        }
                        obj.put("parameter", parameter);
                    }
                    else if(fieldType == AutomationConstants.HEADER_FIELD)
                    {
                        JSONArray header = (JSONArray)obj.get("header");
                        int i = 0;
                        while(i < header.length())
                        {
                            JSONObject head = header.getJSONObject(i);
                            String name = head.getString("key");
                            if(name.equalsIgnoreCase(paramColName))
                            {
                                header.remove(i);
                                head.put("value", value);
                                head.put("key", name);
                                header.put(head);
                                break;
                            }
                            i++;
                        }
                        obj.put("header", header);
                    }
                }
                else if(optionType == AutomationConstants.INCREASE_BY)
                {
                    // INCREASE_BY: PARAM_NAME names the value to step and INC_BY holds the integer
                    // step, so a parameter "offset" of "0" with step "50" becomes "50", then "100"
                    // on the next page.
                    String iterColName = (String) row.get("PARAM_NAME");
                    Integer incBy = Integer.parseInt((String) row.get("INC_BY"));
                    // Names with this prefix are only logged; the request is returned unchanged.
                    if (iterColName.startsWith("MBP__")) {
                        sIMFLogger.log(Level.INFO, "message body update not supported for json webhook.");
                    }
                    else if (iterColName.startsWith("BodyParam_")) {
                        // The ten-character "BodyParam_" prefix is dropped and the rest is split
                        // on dots into a path inside the message body. For example,
                        // "BodyParam_paging.start" gives ["paging","start"]. The body is rebuilt
                        // from the original authJSON.
                        String[] jsonPath = iterColName.substring(10).split("\\.");
                        String messageBody = ADMPExternalHCMUtil.IncrementMessageBody(jsonPath, authJSON);
                        obj.put("messageBody", messageBody);
                    }
                    else {
                        JSONArray parameter = (JSONArray) obj.get("parameter");
                        int i = 0;
                        while (i < parameter.length()) {
                            JSONObject param = parameter.getJSONObject(i);
                            String name = param.getString("key");
                            if (name.equalsIgnoreCase(iterColName)) {
                                // The current value must be integer text. Otherwise
                                // NumberFormatException is caught below before the entry is
                                // removed, so the copy goes back unchanged.
                                Integer value = Integer.parseInt(param.getString("value"));

                                parameter.remove(i);
                                value = value + incBy;
                                param.put("value", Integer.toString(value));
                                parameter.put(param);
                                break;
                            }
                            i++;
                        }
                        obj.put("parameter", parameter);
                    }
                }
                else if(optionType == AutomationConstants.APPEND)
                {
                    // APPEND reverses the roles: INC_BY is the request key to set and PARAM_NAME
                    // is the response field to read. Keys are matched case-sensitively here, and a
                    // missing key is added as a new entry. Only parameter and header fields are
                    // handled.
                    String keyName = (String) row.get("INC_BY");
                    String priorResponseKey = (String) row.get("PARAM_NAME");
                    String value = getValueForKey(resObj, priorResponseKey, ADMPExternalHCMUtil.getPathForDBName(priorResponseKey), "");
                    if(fieldType == AutomationConstants.PARAMETER_FIELD)
                    {
                        JSONArray parameter = (JSONArray)obj.get("parameter");
                        int i = 0;
                        boolean isKeyNamePresent = false;
                        while(i < parameter.length())
                        {
                            JSONObject param = parameter.getJSONObject(i);
                            String name = param.getString("key");
                            if(name.equals(keyName))
                            {
                                isKeyNamePresent = true;
                                parameter.remove(i);
                                param.put("value", value);
                                param.put("key", name);
                                parameter.put(param);
                                break;
                            }
                            i++;
                        }
                        if(!isKeyNamePresent)
                        {
                            JSONObject param = new JSONObject();
                            param.put("value", value);
                            param.put("key", keyName);
                            parameter.put(param);
                        }
                        obj.put("parameter", parameter);

                    }
                    else if(fieldType == AutomationConstants.HEADER_FIELD)
                    {
                        JSONArray header = (JSONArray)obj.get("header");
                        int i = 0;
                        boolean isKeyNamePresent = false;
                        while(i < header.length())
                        {
                            JSONObject head = header.getJSONObject(i);
                            String name = head.getString("key");
                            if(name.equals(keyName))
                            {
                                isKeyNamePresent = true;
                                header.remove(i);
                                head.put("value", value);
                                head.put("key", name);
                                header.put(head);
                                break;
                            }
                            i++;
                        }
                        if(!isKeyNamePresent)
                        {
                            JSONObject param = new JSONObject();
                            param.put("value", value);
                            param.put("key", keyName);
                            header.put(param);
                        }
                        obj.put("header", header);
                    }
                }
            }
        }
        catch(Exception e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured while updating auth json for repeat call. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String getUpdatedMessageBody(String messageBody, String path, Integer incBy){
        return "";
    }

    /**
     * Chooses the array or object walk by the first character, starting at the root with an empty
     * path. Parse errors are logged, not rethrown. Afterwards the last record left in
     * currentEmployee is flushed, unless constraintsCheckObj holds status false.
     */
    private void getParsedResponse(String response, JSONObject columnsObj, String mainMatchingKeyPath, String matchingKeyPath, Boolean isRepeatCall, Long webhookId, Boolean isDependentParsing, JSONObject baseColumnObj, int duplicateEntriesCount) throws Exception {
        try
        {
            if(response.startsWith("["))
            {
                JSONArray responseArr = new JSONArray(response);
                parseJSONArray(responseArr, columnsObj,"", mainMatchingKeyPath, matchingKeyPath, 0, "", true, isRepeatCall, 0, webhookId, isDependentParsing, baseColumnObj, duplicateEntriesCount);
            }
            else if(response.startsWith("{"))
            {
                JSONObject responseObj = new JSONObject(response);
                parseJSONOject(responseObj, columnsObj, "", mainMatchingKeyPath, matchingKeyPath, 0, "", true, isRepeatCall, 0, webhookId, isDependentParsing, baseColumnObj, duplicateEntriesCount);
            }
            else
            {
                throw new Exception("INVALID RESPONSE. Response doesn't starts with [ or {");
            }
        }
        catch(Exception e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured in getting parsed response. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        // Equivalent to "status is missing or true".
        if(!constraintsCheckObj.has("status") || (constraintsCheckObj.has("status") && constraintsCheckObj.getBoolean("status")))
        {
            checkAndAddCurrentEmployee(currentEmployee, webhookId, columnsObj, baseColumnObj, duplicateEntriesCount);
        }
    }

    /**
     * inArrayFlag marks whether the walk is already inside the array whose elements are records.
     * With isRepeatCall, the first array met is the page wrapper built by getTotalResponse. It
     * only clears isRepeatCall and leaves inArrayFlag at 0, so the next array down becomes the
     * record array. Without it, the first array sets inArrayFlag to 1 and remembers its path in
     * arrayChkPath.
     */
    private void parseJSONArray(JSONArray arrObj, JSONObject columnObj, String path, String mainMatchingKeyPath, String matchingKeyPath, int inArrayFlag, String arrayChkPath, Boolean canCreate, Boolean isRepeatCall, int index, Long webhookId, Boolean isDependentParsing, JSONObject baseColumnObj, int duplicateEntriesCount) throws Exception {

        if(inArrayFlag == 0 && isRepeatCall)
        {
            isRepeatCall = false;
        }
        else if(inArrayFlag == 0 && !isRepeatCall)
        {
            if(isDependentParsing)
            {
                // Dependent parsing adds fields to the base record, so it never sets canCreate.
                canCreate = false;
            }
            else
            {
                canCreate = true;
            }
            inArrayFlag = 1;
            arrayChkPath = path;
        }
        else if(inArrayFlag == 1 && !path.equals(arrayChkPath) )
        {
            // An array nested below the record array, at another path, clears canCreate for its
            // subtree.
            canCreate = false;
        }
        int i = 0;
        while(i < arrObj.length())
        {
            if(arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray"))
            {
                parseJSONArray((JSONArray) arrObj.get(i), columnObj, path, mainMatchingKeyPath, matchingKeyPath, inArrayFlag, arrayChkPath, canCreate, isRepeatCall, i, webhookId, isDependentParsing, baseColumnObj, duplicateEntriesCount);
            }
            else if(arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
            {
                parseJSONOject((JSONObject) arrObj.get(i), columnObj, path, mainMatchingKeyPath, matchingKeyPath, inArrayFlag, arrayChkPath, canCreate, isRepeatCall, i, webhookId, isDependentParsing, baseColumnObj, duplicateEntriesCount);
            }
            // An element is complete when matchingKeyPath lies under the array's path. It is then
            // flushed and a new map is started. With matchingKeyPath "users.id", each element of
            // the "users" array becomes one record. At the root, path "" prefixes every key path,
            // so each top-level element is flushed.
            if(matchingKeyPath.startsWith(path))
            {
                checkAndAddCurrentEmployee(currentEmployee, webhookId, columnObj, baseColumnObj, duplicateEntriesCount);
                currentEmployee = new HashMap<>();
            }
            // The walk goes on only while constraintsCheckObj holds status true. When status is
            // missing or false, it stops after the current element.
            if(!constraintsCheckObj.has("status") || (constraintsCheckObj.has("status") && !constraintsCheckObj.getBoolean("status")))
            {
                break;
            }
            i++;
        }
    }

    /**
     * Extends path with each key and restores it afterwards. Leaf values are stored under their
     * full dotted path when columnObj lists that path. Array elements share their array's path, so
     * elements that are not flushed between them overwrite the same keys in currentEmployee.
     */
    private void parseJSONOject(JSONObject responseObj, JSONObject columnObj, String path, String mainMatchingKeyPath, String matchingKeyPath, int inArrayFlag, String arrayChkPath, Boolean canCreate, Boolean isRepeatCall, int index, Long webhookId, Boolean isDependentParsing, JSONObject baseColumnObj, int duplicateEntriesCount) throws Exception {
        Iterator<String> keys = responseObj.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            if(path.isEmpty())
            {
                path = key;
            }
            else
            {
                path = path + "." + key;
            }
            if(responseObj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
            {
                parseJSONOject((JSONObject) responseObj.get(key), columnObj, path, mainMatchingKeyPath, matchingKeyPath, inArrayFlag, arrayChkPath, canCreate, isRepeatCall, index, webhookId, isDependentParsing, baseColumnObj, duplicateEntriesCount);
            }
            else if(responseObj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray"))
            {
                parseJSONArray((JSONArray) responseObj.get(key), columnObj, path, mainMatchingKeyPath, matchingKeyPath, inArrayFlag, arrayChkPath, canCreate, isRepeatCall, index, webhookId, isDependentParsing, baseColumnObj, duplicateEntriesCount);
            }
            else
            {
                if(columnObj.has(path))
                {
                    // Non-empty values are stored as text. In dependent parsing, paths already in
                    // baseColumnObj are skipped, so the base webhook's values are kept.
                    if (!responseObj.isNull(key) && !String.valueOf(responseObj.get(key)).isEmpty()) {
                        if (!isDependentParsing || (isDependentParsing && !baseColumnObj.has(path))) {
                            currentEmployee.put(path, String.valueOf(responseObj.get(key)));
                        }
                    }
                    else
                    {
                        // A null or empty value at the match path is recorded in
                        // constraintsCheckObj with the MATCH_ATTR_HAS_NULL_CUSTOMHR error code.
                        if(matchingKeyPath.equalsIgnoreCase(path))
                        {
                            constraintsCheckObj.put("message", "null");
                            constraintsCheckObj.put("errorcode", AutomationConstants.MATCH_ATTR_HAS_NULL_CUSTOMHR);
                        }
                        String nl = null;
                        // Stored as a null entry so the column exists in the record. This happens
                        // whether or not the path is in baseColumnObj.
                        currentEmployee.put(path, nl);
                    }
                }
            }
            // Removes ".key" from the end of the path, or resets it when the key is at the start,
            // so the next sibling key starts from the parent path.
            if(path.lastIndexOf(key) > 1)
            {
                path = path.substring(0,(path.lastIndexOf(key) - 1));
            }
            else
            {
                path = "";
            }
        }
    }

//  This Method generates a json tree of the column names found in the response,
//    used for creating the tree view and displaying the mapping to db columns.
public static JSONArray parseResponse(JSONObject responseJSON)
{
    // Resets the shared static state so the tree reflects only this response.
    responseObj = new JSONObject();
    childElements = new ArrayList<String>();
    JSONArray result = new JSONArray();
    try {
        JSONArray arrNew = new JSONArray();
        parentChildPair = new HashMap<>();
        // Starts at the root with an empty parent and path. The result is a JSON array of leaf key
        // names and {"text","children"} nodes.
        result = parseJSONObject(responseJSON, childElements, responseObj, "", arrNew, parentChildPair, "");
    }
    catch (Exception e)
    {
        sIMFLogger.log(Level.SEVERE, "Exeption occured when parsing response. Error message: " + e.getMessage());
        e.printStackTrace();
    }
    return result;
}

    /**
     * Same as the object overload, but for a response whose root is an array.
     */
    public static JSONArray parseResponse(JSONArray responseJSON)
    {
        responseObj = new JSONObject();
        childElements = new ArrayList<String>();
        JSONArray result = new JSONArray();
        try {
            JSONArray arrNew = new JSONArray();
            parentChildPair = new HashMap<>();
            result = parseJSONArray(responseJSON, childElements, responseObj, "", arrNew, parentChildPair, "");
        }
        catch (Exception e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured when parsing response. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

//    This method parses the array in the response and finds out every object/array element in the response.
    private static JSONArray parseJSONArray(JSONArray arrObj, ArrayList childElements, JSONObject responseObj, String parent, JSONArray newArr, Map<String, List<String>> ParentChildPair, String path)
    {
       // Every element is parsed under the same path, and nested arrays are flattened into it.
       // Scalar elements add nothing. newArr is reassigned because parseJSONObject can return a
       // merged copy in place of the array it received.
       for(int i = 0; i < arrObj.length(); i++)
       {
           if(arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray"))
           {
               newArr = parseJSONArray((JSONArray) arrObj.get(i), childElements, responseObj, parent, newArr, ParentChildPair, path);
           }
           else if(arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
           {
               newArr = parseJSONObject((JSONObject) arrObj.get(i), childElements, responseObj, parent, newArr, ParentChildPair, path);
           }
       }
       return newArr;
    }

    /**
     * Adds key as a leaf to newArr at most once per parent path. A key not yet seen anywhere is
     * added. A key seen elsewhere is added when its path is new, or when that path does not list
     * it yet. So "id" under "users" and "id" under "groups" both appear, while a second "id" under
     * "users" from another array element is skipped.
     */
    public static void addPath(Map<String, List<String>> ParentChildPair, ArrayList childElements, JSONArray newArr, String path,String key)
    {
        if(!childElements.contains(key)){
            newArr.put(key);
            childElements.add(key);
            List<String> current = ParentChildPair.get(path);
            if (current == null) {
                current = new ArrayList<String>();
                ParentChildPair.put(path, current);
            }
            current.add(key);
        }else{
            if(!ParentChildPair.containsKey(path)){
                newArr.put(key);
                childElements.add(key);
                List<String> current = ParentChildPair.get(path);
                if (current == null) {
                    current = new ArrayList<String>();
                    ParentChildPair.put(path, current);
                }
                current.add(key);
            }else{
                List<String> current = ParentChildPair.get(path);
                if(!current.contains(key)){
                    current.add(key);
                    newArr.put(key);
                    childElements.add(key);
                }
            }
        }
    }

//    This method parses the JSONObject from the array or if responseJSON is json object.
    private static JSONArray parseJSONObject(JSONObject obj, ArrayList childElements, JSONObject responseObj, String parent, JSONArray newArr, Map<String, List<String>> ParentChildPair, String path)
    {
        Iterator<String> keys = obj.keys();
        JSONObject newObj = new JSONObject();
        while(keys.hasNext())
        {
            String key = keys.next();
            if(obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {
                // Each nested key starts a fresh node and a fresh child array, so siblings never
                // share children.
                newObj = new JSONObject();
                if(path.isEmpty())
                {
                    path = key;
                }
                else
                {
                    path = path + ".";
                    path = path + key;
                }
                JSONArray child = parseJSONArray((JSONArray) obj.get(key), childElements, newObj, key, new JSONArray(), ParentChildPair, path);
                // An array that gave no children, such as ["a","b"], is recorded as a leaf only
                // when its first element is a String. It is filed under a path that already
                // includes the key itself. Empty arrays and arrays of numbers add nothing.
                if (child.length() > 0) {
                    newObj.put("text", key);
                    newObj.put("children", child);
                }else{
                    JSONArray arr = (JSONArray) obj.get(key);
                    if(arr.length() > 0){
                        if(arr.get(0).getClass().getSimpleName().equalsIgnoreCase("String")){
                            addPath(ParentChildPair, childElements, newArr, path, key);
                        }
                    }
                }
                if(path.lastIndexOf(key) > 1)
                {
                    path = path.substring(0,(path.lastIndexOf(key) - 1));
                }
                else
                {
                    path = "";
                }
            }
            else if(obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {
                if(path.isEmpty())
                {
                    path = key;
                }
                else
                {
                    path = path + ".";
                    path = path + key;
                }
                newObj = new JSONObject();
                JSONArray child = parseJSONObject((JSONObject) obj.get(key), childElements, newObj, key, new JSONArray(), ParentChildPair, path);
                if (child.length() > 0) {
                    newObj.put("text", key);
                    newObj.put("children", child);
                }
                if(path.lastIndexOf(key) > 1)
                {
                    path = path.substring(0,(path.lastIndexOf(key) - 1));
                }
                else
                {
                    path = "";
                }
            }
            else
            {
                addPath(ParentChildPair, childElements, newArr, path, key);
            }
            // When several array elements hold the same nested key, their children end up in one
            // node. For example, a first element address {city} and a second address {zip} give
            // {text: address, children: [city, zip]}.
            if (newObj.isEmpty() == false) {
                if (newArr.length() == 0) {
                    newArr.put(newObj);
                } else {
                    // find if text value is there in array
                    // if present then append it's child to this and put it into array.
                    // if not present just insert newObj into array.
                    found = false;
                    // mergeArray returns a rebuilt copy of newArr with the children appended to
                    // each node of the same text, at any depth. found tells whether such a node
                    // existed.
                    JSONArray arr = mergeArray(newArr, (JSONArray) newObj.get("children"), (String) newObj.get("text"), new JSONArray(), new JSONObject());
                    if (found == false) {
                        newArr.put(newObj);
                    } else {
                        // The merged copy replaces newArr, so callers must use the returned array,
                        // not the one they passed in.
                        newArr = arr;
                    }
                }
                newObj = new JSONObject();
            }
        }
        return newArr;
    }

    // iterate over newArr and then call object if any object is encountered and if object contains text as same then it's children node
    // should be merged with arrayTobeInserted
    public static JSONArray mergeArray(JSONArray newArr, JSONArray arrayTobeInserted, String text, JSONArray mergedArray, JSONObject mergeObj){
        for(int i=0; i< newArr.length(); i++){
            if(newArr.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {
                mergedArray.put(mergeArray((JSONArray) newArr.get(i), arrayTobeInserted, text, new JSONArray(), new JSONObject()));
            }else if(newArr.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject")) {
                mergedArray.put(parseObjectForMerge((JSONObject) newArr.get(i), arrayTobeInserted, text, new JSONArray(), new JSONObject()));
            }else{
                mergedArray.put(newArr.get(i));
            }
        }
        return mergedArray;
    }

    // iterate over object and the on finding object or array calls merge array.
    public static JSONObject parseObjectForMerge(JSONObject obj, JSONArray arrayTobeInserted, String text,  JSONArray mergedArray, JSONObject mergeObj){
        Iterator<String> keys = obj.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            if(obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray")) {
                JSONArray arr = mergeArray((JSONArray) obj.get(key), arrayTobeInserted, text, new JSONArray(), new JSONObject());
                mergeObj.put(key, arr);
            }else if(obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject")){
                JSONObject obj1 = parseObjectForMerge((JSONObject)obj.get(key), arrayTobeInserted, text, new JSONArray(), new JSONObject());
                mergeObj.put(key, obj1);
            }else{
                if(key.equals("text")){
                    if(obj.get(key).equals(text)){
                        found = true;
                        JSONArray childArr = (JSONArray) obj.get("children");
                        for(int j=0; j<arrayTobeInserted.length(); j++) {
                            childArr.put(arrayTobeInserted.get(j));
                        }
                        mergeObj.put("children", childArr);
                        mergeObj.put("text", obj.get(key));
                    }else{
                        mergeObj.put("text",obj.get(key));
                    }
                }
            }
        }
        return mergeObj;
    }

    //  For Getting Dependent Fields Paths
    public static JSONObject getChildElements(JSONObject responseJSON){
        responseObj = new JSONObject();
        childElements = new ArrayList<String>();
        JSONArray result = new JSONArray();
        childObj = new JSONObject();
        try {
            JSONArray arrNew = new JSONArray();
            parentChildPair = new HashMap<>();
            result = parseJSONObject(responseJSON, childElements, responseObj, "", arrNew, parentChildPair, childObj, "");
        }catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occurred when getting child elements. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return childObj;
    }

    //  For Getting Dependent Fields Paths
    public static JSONObject getChildElements(JSONArray responseJSON){
        responseObj = new JSONObject();
        childElements = new ArrayList<String>();
        JSONArray result = new JSONArray();
        childObj = new JSONObject();
        try {
            JSONArray arrNew = new JSONArray();
            parentChildPair = new HashMap<>();
            result = parseJSONArray(responseJSON, childElements, responseObj, "", arrNew, parentChildPair, childObj, "");
        }catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occurred when getting child elements. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return childObj;
    }

    /**
     * Elements share the caller's path, and nested arrays are flattened. newArr is reassigned from
     * the recursive calls.
     */
    public static JSONArray parseJSONArray(JSONArray arrObj, ArrayList childElements, JSONObject responseObj, String parent, JSONArray newArr,
                                           Map<String, List<String>> ParentChildPair, JSONObject childObj, String path)
    {
        for(int i = 0; i < arrObj.length(); i++)
        {
            if(arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray"))
            {
                newArr = parseJSONArray((JSONArray) arrObj.get(i), childElements, responseObj, parent, newArr, ParentChildPair, childObj, path);
            }
            else if(arrObj.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
            {
                newArr = parseJSONObject((JSONObject) arrObj.get(i), childElements, responseObj, parent, newArr, ParentChildPair,  childObj, path);
            }
        }
        return newArr;
    }

    /**
     * Uses the same once-per-parent-path rule as addPath. It also appends the full path (path.key,
     * or key when path is empty) to the key's list in childObj, so a key found under several
     * parents collects several paths.
     */
    public static void addChileColumn(JSONObject childObj, String key, ArrayList childElements, String path, Map<String, List<String>> ParentChildPair, JSONArray newArr){
        JSONArray pathArr = new JSONArray();
        if(childObj.has(key)){
            pathArr = (JSONArray) childObj.get(key);
        }
        if(!childElements.contains(key)){
            newArr.put(key);
            childElements.add(key);
            if(path.isEmpty()) {
                pathArr.put(key);
            }
            else {
                pathArr.put(path + "." + key);
            }
            childObj.put(key, pathArr);
            List<String> current = ParentChildPair.get(path);
            if (current == null) {
                current = new ArrayList<String>();
                ParentChildPair.put(path, current);
            }
            current.add(key);
        }else{
            if(!ParentChildPair.containsKey(path)){
                newArr.put(key);
                childElements.add(key);
                if(path.isEmpty()) {
                    pathArr.put(key);
                }
                else {
                    pathArr.put(path + "." + key);
                }
                childObj.put(key, pathArr);
                List<String> current = ParentChildPair.get(path);
                if (current == null) {
                    current = new ArrayList<String>();
                    ParentChildPair.put(path, current);
                }
                current.add(key);
            }else{
                List<String> current = ParentChildPair.get(path);
                if(!current.contains(key)){
                    current.add(key);
                    newArr.put(key);
                    childElements.add(key);
                    if(path.isEmpty()) {
                        pathArr.put(key);
                    }
                    else {
                        pathArr.put(path + "." + key);
                    }
                    childObj.put(key, pathArr);
                }
            }
        }
    }

    //    This method parses the JSONObject from the array or if responseJSON is json object.
    public static JSONArray parseJSONObject(JSONObject obj, ArrayList childElements, JSONObject responseObj, String parent, JSONArray newArr,
                                            Map<String, List<String>> ParentChildPair, JSONObject childObj, String path)
    {
        Iterator<String> keys = obj.keys();
        JSONObject newObj = new JSONObject();
        while(keys.hasNext())
        {
            String key = keys.next();
            if(obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray"))
            {
                parent = key;
                if(path.isEmpty())
                {
                    path = key;
                }
                else
                {
                    path = path + ".";
                    path = path + key;
                }
                // The path includes the array's key but no element index, so all elements report
                // the same paths.
                parseJSONArray((JSONArray) obj.get(key), childElements, newObj, parent, newArr, ParentChildPair, childObj, path);
                if(path.lastIndexOf(key) > 1)
                {
                    path = path.substring(0,(path.lastIndexOf(key) - 1));
                }
                else
                {
                    path = "";
                }
                // An array of strings is recorded after the path has been restored, so
                // {"user":{"tags":["x"]}} records tags at "user.tags". The tree builder files such
                // an array under a path that already ends with its key.
                JSONArray arr = (JSONArray) obj.get(key);
                if(!arr.isEmpty()){
                    if(arr.get(0).getClass().getSimpleName().equalsIgnoreCase("String")){
                        addChileColumn(childObj, key, childElements, path, ParentChildPair, newArr);
                    }
                }
            }
            else if(obj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
            {
                parent = key;
                if(path.isEmpty())
                {
                    path = key;
                }
                else
                {
                    path = path + ".";
                    path = path + key;
                }
                parseJSONObject((JSONObject) obj.get(key), childElements, newObj, parent, newArr, ParentChildPair, childObj, path);
                if(path.lastIndexOf(key) > 1)
                {
                    path = path.substring(0,(path.lastIndexOf(key) - 1));
                }
                else
                {
                    path = "";
                }
            }
            else
            {
                JSONArray pathArr = new JSONArray();
                if(childObj.has(key)){
                    pathArr = (JSONArray) childObj.get(key);
                }
                // The first sighting of a key is handled here. Repeats go to addChileColumn, which
                // decides from parentChildPair whether this path is new.
                if(!childElements.contains(key)){
                    newArr.put(key);
                    childElements.add(key);
                    if(path.isEmpty()) {
                        pathArr.put(key);
                    }
                    else {
                        pathArr.put(path + "." + key);
                    }
                    childObj.put(key, pathArr);
                    List<String> current = ParentChildPair.get(path);
                    if (current == null) {
                        current = new ArrayList<String>();
                        ParentChildPair.put(path, current);
                    }
                    current.add(key);
                }else{
                    addChileColumn(childObj, key, childElements, path, ParentChildPair, newArr);
                }
            }
        }
        return newArr;
    }

    /**
     * Applies each aliasObj entry in order, each one to the output of the previous. If an entry
     * lacks path, pathWithoutKey or aliasName, getString throws. The exception is logged and the
     * text with the earlier aliases applied is returned.
     */
    public static String editResponse(String response, JSONObject authJSON)
    {
        String changedRespose = response;
        try
        {
            if(authJSON.has("aliasObj")) {
                JSONArray aliasArr = (JSONArray) authJSON.get("aliasObj");
                for (int i = 0; i < aliasArr.length(); i++) {
                    JSONObject obj1 = aliasArr.getJSONObject(i);
                    String path = obj1.getString("path");
                    String pathWithoutKey = obj1.getString("pathWithoutKey");
                    String aliasName = obj1.getString("aliasName");

                    changedRespose = changeResponseWithAlias(changedRespose, path, pathWithoutKey, aliasName);
                }
            }
        }
        catch(Exception e)
        {
            sIMFLogger.log(Level.SEVERE, "Exception occured when editing response. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return changedRespose;
    }

    /**
     * The rename is located by pathWithoutKey. A body that does not start with '[' is parsed as an
     * object.
     */
    public static String changeResponseWithAlias(String response, String path, String pathWithoutKey, String aliasName)
    {
        String changedRes = "";
        if(response.startsWith("["))
        {
            JSONArray resultantres = new JSONArray(response);
            resultantres = parseArrayAliasChange(resultantres, pathWithoutKey, "", new JSONArray(), new JSONObject(), aliasName);
            changedRes = resultantres.toString();
        }
        else
        {
            JSONObject resultantres = new JSONObject(response);
            resultantres = parseObjectAliasChange(resultantres, pathWithoutKey, "", new JSONArray(), new JSONObject(), aliasName);
            changedRes = resultantres.toString();
        }
        return changedRes;
    }

    /**
     * Rebuilds the array with the same currPath for every element, so an alias at a path inside an
     * array applies to all of its elements.
     */
    private static JSONArray parseArrayAliasChange(JSONArray responseArr, String path, String currPath, JSONArray resultantarr, JSONObject resultantobj, String aliasName)
    {
        for(int i = 0; i < responseArr.length(); i++)
        {
            if(responseArr.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONArray"))
            {
                resultantarr.put(parseArrayAliasChange((JSONArray)responseArr.get(i), path, currPath, new JSONArray(), new JSONObject(), aliasName));
            }
            else if(responseArr.get(i).getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
            {
                resultantarr.put(parseObjectAliasChange((JSONObject)responseArr.get(i), path, currPath, new JSONArray(), new JSONObject(), aliasName));
            }
        }

        return resultantarr;
    }

    /**
     * Rebuilds the object while tracking the dotted path. When currPath equals the target
     * (ignoring case), each key of the object at that path is written under aliasName. For
     * example, pathWithoutKey "data.user" with {"fname":"A"} and alias "firstName" gives
     * {"firstName":"A"}. An empty pathWithoutKey matches the root object itself.
     */
    private static JSONObject parseObjectAliasChange(JSONObject responseObj, String path, String currPath, JSONArray resultantarr, JSONObject resultantobj, String aliasName)
    {
        Iterator<String> keys = responseObj.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            if(currPath.equalsIgnoreCase(path))
            {
                resultantobj.put(aliasName, responseObj.get(key));
            }
            else
            {
                if(responseObj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONArray"))
                {
                    if(!currPath.isEmpty())
                    {
                        currPath = currPath + "." + key;
                    }
                    else
                    {
                        currPath = key;
                    }
                    JSONArray arr = parseArrayAliasChange((JSONArray)responseObj.get(key), path, currPath, new JSONArray(), new JSONObject(), aliasName);
                    resultantobj.put(key, arr);
                    if(currPath.lastIndexOf(key) > 1)
                    {
                        currPath = currPath.substring(0,(currPath.lastIndexOf(key) - 1));
                    }
                    else
                    {
                        currPath = "";
                    }
                }
                else if(responseObj.get(key).getClass().getSimpleName().equalsIgnoreCase("JSONObject"))
                {
                    if(!currPath.isEmpty())
                    {
                        currPath = currPath + "." + key;
                    }
                    else
                    {
                        currPath = key;
                    }
                    JSONObject obj = parseObjectAliasChange((JSONObject) responseObj.get(key), path, currPath, new JSONArray(), new JSONObject(), aliasName);
                    resultantobj.put(key, obj);
                    if(currPath.lastIndexOf(key) > 1)
                    {
                        currPath = currPath.substring(0,(currPath.lastIndexOf(key) - 1));
                    }
                    else
                    {
                        currPath = "";
                    }
                }
                else
                {
                    resultantobj.put(key, responseObj.get(key));
                }

            }
        }
        return resultantobj;
    }

    @Override
    public void parseForDependents(HashMap<String,String> currentEmployee, Long baseWebhookId, JSONArray dependentWebhooks, JSONObject baseColumnObj) throws Exception {

        for(int i = 0; i < dependentWebhooks.length(); i++)
        {
            JSONObject dependentWebhookObj = (JSONObject) dependentWebhooks.get(i);
            // webhookId must be stored as a Long in the dependent entry, or the cast throws
            // ClassCastException.
            Long dependentWebhookId = (Long) dependentWebhookObj.get("webhookId");
            JSONObject webhookJSON =  ADMPExternalHCMUtil.getCustomHCMAuthDetails(dependentWebhookId);
            fillMacrosForWebhookObj(webhookJSON, baseWebhookId, currentEmployee, macroParser);
            String response = getTotalResponse(webhookJSON, dependentWebhookId, true);
            //DEPENDENT PARSING
            Long paramId = (Long)dependentWebhookObj.get("paramId");
            // The dependent's match path comes from its paramId, and it decides in parseJSONArray
            // where a dependent element ends.
            String matchpath = ADMPExternalHCMUtil.getParamPath(paramId);
            JSONObject columnsObj = ADMPExternalHCMUtil.getFieldElements(dependentWebhookId, new JSONObject());
            Boolean isRepeatCall = ADMPExternalHCMUtil.checkIsRepeatCallEnabled((Long)dependentWebhookObj.get("webhookId"));
            // isDependentParsing is true, so base-webhook columns already in baseColumnObj are not
            // overwritten and no new records are started.
            getParsedResponse(response, columnsObj, mainMatchingKeyPath, matchpath, isRepeatCall, dependentWebhookId, true, baseColumnObj, 0);
        }
    }

    /**
     * Replaces macros whose prefix equals webhookId, taking values from the test response or from
     * currentEmployee. The remaining macros are passed to macroParser. An employee value that is
     * absent is replaced with an empty string.
     */
    public static String getMacroReplacedString(String content, Long webhookId, HashMap<String,String> currentEmployee, boolean isTestAndSave, JSONObject response, AdventNetResourceBundle resourceBundle, ADMPMacroParser macroParser) throws Exception {

        ArrayList<Macro> macroList = Webhook.getMacros(content);
        if(!macroList.isEmpty()) {
            for (int i = 0; i < macroList.size(); i++) {
                Macro macroObj = macroList.get(i);
                String prefix = macroObj.getPrefix();
                String macroName = macroObj.getName();
                // Rebuilt with the percent signs so the text matches the macro as it appears in
                // content.
                String macro = "%" + macroObj.getMacro() + "%";
                String valueToReplace = null;
                if (prefix.equals(webhookId.toString())) {
                    if (isTestAndSave) {
                        // In test-and-save mode the macro name is used as a dotted path into the
                        // sample response, which must carry RESPONSE_MSG and RESPONSE_HEADERS.
                        // Otherwise the value comes from the record by the same key.
                        valueToReplace = getValueForKey(response, "", macroName, "");
                    } else {
                        valueToReplace = currentEmployee.get(macroName);
                    }
                    // quoteReplacement stops '$' or '\' in the value from being read as group
                    // references by replaceAll.
                    valueToReplace = Matcher.quoteReplacement(valueToReplace == null ? "" : valueToReplace);
                    content = content.replaceAll(StrUtil.escapeRegexChars(macro), valueToReplace);
                }
            }
        }
        // Macros for other prefixes are resolved only here, after this webhook's own macros have
        // been replaced.
        content = macroParser.parseMacro(content);
        return content;
    }

    /**
     * Fills macros in every value of every entry, except isAuthHeader, which is copied unchanged.
     * Values must be strings. An exception stops the loop, so the returned array holds only the
     * entries finished before it.
     */
    public static JSONArray parseAndFillMacro(JSONArray params, Long webhookId, HashMap<String,String> currentEmployee, boolean isTestAndSave, JSONObject response, AdventNetResourceBundle rb, ADMPMacroParser macroParser){
        JSONArray resultParamArray = new JSONArray();
        try {
            for (int i = 0; i < params.length(); i++) {
                JSONObject param = params.getJSONObject(i);
                JSONObject resultParam = new JSONObject();
                Iterator<String> iterator = param.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if(!key.equals("isAuthHeader")) {
                        String value = (String) param.get(key);
                        resultParam.put(key, getMacroReplacedString(value, webhookId, currentEmployee, isTestAndSave, response, rb, macroParser));
                    }else{
                        resultParam.put(key, param.get(key));
                    }
                }
                resultParamArray.put(resultParam);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return resultParamArray;
    }

    /**
     * Fills the endpoint, parameters, headers and message body of webhookJSON in place, using the
     * base webhook's record values. All four are computed before any is written back.
     */
    private static void fillMacrosForWebhookObj(JSONObject webhookJSON, Long baseWebhookId,  HashMap<String, String> currentEmployee, ADMPMacroParser macroParser) throws Exception {
        String endpointURL = getMacroReplacedString(webhookJSON.getString("endpointUrl"), baseWebhookId, currentEmployee, false, new JSONObject(), rb, macroParser);
        JSONArray params = parseAndFillMacro(webhookJSON.getJSONArray("parameter"), baseWebhookId, currentEmployee, false, new JSONObject(), rb, macroParser);
        JSONArray headers = parseAndFillMacro(webhookJSON.getJSONArray("header"), baseWebhookId, currentEmployee, false, new JSONObject(), rb, macroParser);
        // A form-urlencoded body is stored as JSON array text of key/value entries, so it is
        // filled entry by entry like the parameters and then serialized again. Any other body is
        // filled as plain text.
        String messageBody = webhookJSON.optString("messageType", "").equalsIgnoreCase("X-WWW-FORM-URLENCODED")?
                parseAndFillMacro(new JSONArray(webhookJSON.getString("messageBody")), baseWebhookId, currentEmployee, false, new JSONObject(), rb, macroParser).toString() :
                getMacroReplacedString(webhookJSON.getString("messageBody"), baseWebhookId, currentEmployee, false, new JSONObject(), rb, macroParser);
        webhookJSON.put("endpointUrl", endpointURL);
        webhookJSON.put("parameter", params);
        webhookJSON.put("header", headers);
        webhookJSON.put("messageBody", messageBody);
    }
}
