/*
 * Base for avoiding duplicates in generated attribute values: subclasses decide through
 * isDuplicateAttribute whether a candidate in uiInputs is already taken, and this class produces
 * the candidates. applyNamingFormat expands each naming format in turn into uiInputs under
 * paramName and stops at the first candidate that is not a duplicate. appendNumericSuffix extends
 * the current value with a counter or a padded number. getFormatedValue applies a format's
 * character-cleanup flags to each field value, and sendRequest wraps a REST call for subclasses.
 * Both candidate builders change uiInputs in place and return nothing.
 */
package com.calvodex.o365.server.templates.components;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreventDuplicationComponent {
    public static Logger logger = Logger.getLogger("O365Logger");
    public String fieldName;
    /**
     * Localized resource bundle, fetched once when each instance is constructed.
     */
    public ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
    protected TaskInputProvider taskInputProvider;

    public void setTaskInputProvider(TaskInputProvider taskInputProvider) {
        this.taskInputProvider = taskInputProvider;
    }

    public void applyNamingFormat(Long accountId, JSONObject details, JSONObject uiInputs, String paramName, HashMap delegatedAttribVsFeasibleValues) {
        // Formats are tried in list order; if every candidate is a duplicate, the loop ends with
        // the last format's result left in uiInputs.
        JSONArray formatList = TaskUtils.getFormatList(details.getString("NAMING_FORMAT_LIST"));
        for (int i = 0; i < formatList.length(); i++) {
            JSONObject formatObj = formatList.getJSONObject(i);
            String valueFormat = formatObj.optString("FORMAT_VALUE", "");
            // %field% followed by an optional length (trailing '#' takes from the end) and an optional [U]/[L] case
            Pattern pattern = Pattern.compile("%(\\w+)%([0-9]+#?)?(\\[[UL]\\])?");
            Matcher matcher = pattern.matcher(valueFormat);
            StringBuffer sb = new StringBuffer();
            // Example: format "%givenName%1[L].%sn%" with givenName "John" and sn "Smith" turns
            // the first token into "J" and then "j", and the second into "Smith", giving
            // "j.Smith"; "%sn%3#" would give "ith".
            while (matcher.find()) {
                String fieldName = matcher.group(1);
                String numberPart = matcher.group(2);
                String casePart = matcher.group(3);
                String fieldValue = uiInputs.optString(fieldName, "");
                // An exact key wins; a case-insensitive match through JSONUtil is used only when
                // the exact key is absent, and a field missing in both ways becomes empty.
                if (!uiInputs.has(fieldName) && JSONUtil.hasCaseInsensitive(uiInputs, fieldName)) {
                    fieldValue = Objects.toString(JSONUtil.getStringCaseInsensitive(uiInputs, fieldName), "");
                }
                fieldValue = this.getFormatedValue(formatObj, fieldValue);
                if (!fieldValue.isEmpty()) {
                    if (numberPart != null) {
                        boolean fromEnd = numberPart.endsWith("#");
                        int len = Integer.parseInt(numberPart.replace("#", ""));
                        // A length of zero, or one longer than the value, leaves the value whole;
                        // for example, "%sn%9" on "Smith" stays "Smith".
                        if (len > 0 && len <= fieldValue.length()) {
                            if (fromEnd) {
                                fieldValue = fieldValue.substring(fieldValue.length() - len);
                            } else {
                                fieldValue = fieldValue.substring(0, len);
                            }
                        }
                    }
                    if (casePart != null) {
                        if (casePart.equals("[U]")) {
                            fieldValue = fieldValue.toUpperCase();
                        } else if (casePart.equals("[L]")) {
                            fieldValue = fieldValue.toLowerCase();
                        }
                    }
                }
                // quoteReplacement keeps $ and backslashes in field values literal; an empty field
                // value still removes its token.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(fieldValue));
            }
            matcher.appendTail(sb);
            valueFormat = sb.toString();
            // Second pass for placeholders whose key has characters outside \w, which the pattern
            // above cannot match. Keys are matched case-insensitively, and values get the same
            // cleanup but no length or case modifiers.
            Iterator<String> keys = uiInputs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String placeholder = "%" + key + "%";
                String fieldValue = uiInputs.optString(key, "");
                fieldValue = this.getFormatedValue(formatObj, fieldValue);
                valueFormat = valueFormat.replaceAll("(?i)" + Pattern.quote(placeholder), fieldValue);
            }
            // Truncation to RESTRICTED_LENGTH happens before leftover placeholders are removed, so
            // the final value can end up shorter than the limit.
            if (formatObj.has("RESTRICTED_LENGTH")) {
                int len = formatObj.optInt("RESTRICTED_LENGTH", -1);
                if (len != -1 && valueFormat.length() > len) {
                    valueFormat = valueFormat.substring(0, len);
                }
            }
            // Any %name% with no matching input is removed; for example, "%dept%.x" becomes ".x".
            valueFormat = valueFormat.replaceAll("%[a-zA-Z0-9]+%", "");
            if (paramName.equals("upn") && uiInputs.has("UserPrincipalName")) {
                uiInputs.put("UserPrincipalName", valueFormat + "@" + uiInputs.getString("UserPrincipalName").split("@")[1]);
                if (uiInputs.has("upn")) {
                    uiInputs.put("upn", valueFormat);
                }
            } else {
                uiInputs.put(paramName, valueFormat);
            }
            if (!this.isDuplicateAttribute(accountId, details, uiInputs, paramName, delegatedAttribVsFeasibleValues)) {
                break;
            }
        }
    }

    public String getFormatedValue(JSONObject formatObj, String valueFormat) {
        // The cleanup steps run in this fixed order on every field value, and TRIM_SPACES_DOTS
        // strips whitespace and dots anywhere in the string, so "J. R." becomes "JR".
        if (formatObj.optBoolean("REMOVE_SPACE", false)) {
            valueFormat = valueFormat.replaceAll("\\s+", "");
        }
        if (formatObj.optBoolean("TRIM_SPACES_DOTS", false)) {
            valueFormat = valueFormat.replaceAll("[\\s.]+", "");
        }
        if (formatObj.optBoolean("REMOVE_UMLAUTS", false)) {
            // Each character in the listed set is dropped, not replaced with another letter.
            valueFormat = valueFormat.replaceAll("[\\u00E4\\u00F6\\u00FC\\u00C4\\u00D6\\u00DC\\u00DF]", "");
        }
        if (formatObj.has("REMOVE_CHARACTERS")) {
            String chars = formatObj.optString("REMOVE_CHARACTERS", "");
            // Works by code point, so characters outside the Basic Multilingual Plane are removed
            // whole; for example, REMOVE_CHARACTERS "-_" turns "a-b_c" into "abc".
            int[] codePoints = chars.codePoints().toArray();
            for (int cp : codePoints) {
                String target = new String(Character.toChars(cp));
                valueFormat = valueFormat.replace(target, "");
            }
        }
        return valueFormat;
    }

    /**
     * Callers store the candidate in uiInputs under paramName before calling; a true result makes
     * applyNamingFormat try the next format and appendNumericSuffix the next number.
     */
    public abstract boolean isDuplicateAttribute(Long accountId, JSONObject details, JSONObject uiInputs, String paramName, HashMap delegatedAttribVsFeasibleValues);

    /**
     * No-op hook here; subclasses may override it to adjust an input object.
     */
    public void updateInputObjects(JSONObject inputObj) {
    }

    public abstract void setComponentParams(JSONObject details);

    /**
     * The response object is handed to RestAPIUtil.makeRestCall and returned as it stands, so
     * after any exception the caller gets whatever it holds, possibly nothing. A null queryMap
     * leaves the request's query map untouched.
     */
    public JSONObject sendRequest(JSONObject apiDetails, long accountId, HashMap<String, String> queryMap) {
        JSONObject response = new JSONObject();
        try {
            RestAPIRequest restAPIRequest = RestAPIUtil.getRestAPIRequest(apiDetails.getString("API_NAME"), accountId);
            if (queryMap != null) {
                restAPIRequest.setQueryMap(queryMap);
            }
            RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return response;
    }
    public void appendNumericSuffix(Long accountId, JSONObject details, JSONObject uiInputs, String paramName, HashMap delegatedAttribVsFeasibleValues) {
        String result = uiInputs.getString(paramName);
        // APPEND_NUMBER_FROM is optional; when absent the start number is empty.
        String startNumber = details.optString("APPEND_NUMBER_FROM", "");
        // Auto-increment takes precedence over the other modes: it appends 1, 2, 3 and so on to
        // the original value, rechecks each candidate, and returns on the first non-duplicate, so
        // it keeps looping for as long as duplicates are reported.
        if (details.has("IS_AUTO_INCREMENT") && details.getBoolean("IS_AUTO_INCREMENT")) {
            long initNumber = 1;
            String tempResult = result;
            while (true) {
                result = tempResult;
                result += initNumber;
                uiInputs.put(paramName, result);
                boolean isDupe = this.isDuplicateAttribute(accountId, details, uiInputs, paramName, delegatedAttribVsFeasibleValues);
                if (!isDupe) {
                    return;
                }
                initNumber++;
            }
        } else if (details.has("SUFFIX_STRING_DUPLICATION") && details.getBoolean("SUFFIX_STRING_DUPLICATION")) {
            // Example: SUFFIX_LENGTH "3", FILL_VALUE "0" and APPEND_NUMBER_FROM "7" give "007", so
            // "jsmith" becomes "jsmith007"; a start number already at or beyond the length is
            // appended unpadded.
            long suffixLength = Long.parseLong(details.getString("SUFFIX_LENGTH"));
            char paddingChar = details.getString("FILL_VALUE").charAt(0);
            String numberPart = String.valueOf(startNumber);
            if (numberPart.length() < suffixLength) {
                int deficit = Math.toIntExact(suffixLength - numberPart.length());
                // new char[deficit] holds NUL characters, which are then swapped for the padding
                // character.
                String padding = new String(new char[deficit]).replace('\0', paddingChar);
                numberPart = padding + numberPart;
            }
            result += numberPart;
            uiInputs.put(paramName, result);
        } else if (details.has("APPEND_NUMBER_FROM")) {
            result += startNumber;
            uiInputs.put(paramName, result);
        }
    }
}
