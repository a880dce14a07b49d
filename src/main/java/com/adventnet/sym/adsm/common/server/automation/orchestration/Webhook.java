/*
 * Describes one outbound webhook request (URL, method, headers, parameters and body) and collects
 * the macros written in it as %name% tokens. An instance is filled either from stored details
 * looked up by template id or directly from the request parts, and in both cases fillMacros runs
 * once during construction to build macroList. The static getMacros methods scan plain strings or
 * arrays of header and parameter records, and getNextIndex decides which '%' characters count as
 * delimiters. getAllMacroNames and getNestedMacroNames turn Macro objects into name lists, pulling
 * out names nested in #%...%# markers.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Webhook {

    Long webhookId;
    String name;
    String description;
    String url;
    String method;
    String messageType;
    String message;
    JSONArray headers;
    JSONArray parameters;
    ArrayList<Macro> macroList = new ArrayList<>();
    Long appId;

    /**
     * Each absent key falls back to an empty string, an empty array, or 0 for APPID, so fillMacros
     * always gets text and arrays to scan.
     */
    public Webhook(Long webhookTemplateId) {
        try {
            JSONObject webhookDetails = OrchestrationUtil.getWebhookDetails(webhookTemplateId);
            webhookId = webhookTemplateId;
            name = webhookDetails.has("WEBHOOK_NAME") ? webhookDetails.getString("WEBHOOK_NAME") : "";
            description = webhookDetails.has("DESCRIPTION") ? webhookDetails.getString("DESCRIPTION") : "";
            url = webhookDetails.has("URL") ? webhookDetails.getString("URL") : "";
            method = webhookDetails.has("Method") ? webhookDetails.getString("Method") : "";
            messageType = webhookDetails.has("MESSAGE_TYPE") ? webhookDetails.getString("MESSAGE_TYPE") : "";
            message = webhookDetails.has("MESSAGE") ? webhookDetails.getString("MESSAGE") : "";
            headers = webhookDetails.has("HEADERS") ? webhookDetails.getJSONArray("HEADERS") : new JSONArray();
            parameters = webhookDetails.has("PARAMETERS") ? webhookDetails.getJSONArray("PARAMETERS") : new JSONArray();
            appId = webhookDetails.has("APPID") ? webhookDetails.getLong("APPID") : 0L;
            fillMacros();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is defaulted here, so url, headers, parameters and messageType must be non-null
     * because fillMacros reads them. webhookId, name, description and appId stay null.
     */
    public Webhook(String url, JSONArray headers, JSONArray parameters, String method, String messageType, String message) {
        this.url = url;
        this.method = method;
        this.messageType = messageType;
        this.message = message;
        this.headers = headers;
        this.parameters = parameters;
        fillMacros();
    }

    /**
     * Macros are appended in a fixed order: URL, headers, parameters, then body. macroList keeps
     * that order and can hold the same name more than once.
     */
    private void fillMacros() {
        macroList.addAll(getMacros(url));
        if (headers.length() > 0) {
            macroList.addAll(getMacros(headers));
        }
        if (parameters.length() > 0) {
            macroList.addAll(getMacros(parameters));
        }
        if (!messageType.equalsIgnoreCase("NONE")) {
            // A form-encoded body must be JSON array text of key/value records and is scanned
            // record by record, like the headers. Any other type except NONE is scanned as raw
            // text.
            if (messageType.equalsIgnoreCase("X-WWW-FORM-URLENCODED")) {
                macroList.addAll(getMacros(new JSONArray(message)));
            } else {
                macroList.addAll(getMacros(message));
            }
        }
    }

    /**
     * Each record must carry its text under VALUE or, failing that, value; a record with neither
     * makes getString throw.
     */
    public static ArrayList<Macro> getMacros(JSONArray jsonArray) {
        String value = null;
        ArrayList<Macro> macros = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject record = jsonArray.getJSONObject(i);
            value = record.has("VALUE") ? record.getString("VALUE") : record.getString("value");
            macros.addAll(getMacros(value));
        }
        return macros;
    }

    public static ArrayList<Macro> getMacros(String str) {
        int endIndex = 0;
        int startIndex = 0;
        int endToken = 0;
        ArrayList<Macro> macroArray = new ArrayList<>();
        String temp = null;
        startIndex = getNextIndex(str, "%", startIndex);
        while (startIndex != -1 && startIndex < str.length()) {
            endToken = startIndex + 1;
            endIndex = getNextIndex(str, "%", endToken);
            if (endIndex == -1) {
                break;
            }
            temp = str.substring(startIndex + 1, endIndex);
            temp = temp.replace("\\\"", "\"");
            if (temp != null && temp.length() != 0) {
                macroArray.add(new Macro(temp));
            }
            startIndex = getNextIndex(str, "%", endIndex + 1);
        }
        return macroArray;
    }

    public static int getNextIndex(String str, String ch, int startPos) {
        // Skip a match that sits next to '#' (nested macro markers) or next to another '%',
        // so that only plain macros like %macro_name% are taken
        int pos = str.indexOf(ch, startPos);
        // Neighbours are checked only when the match is neither the first nor the last character,
        // so a '%' at either end escapes these checks. Skipping is recursive: in a%%b the '%' at 1
        // is skipped because of the next '%', the one at 2 because of the previous one, and the
        // result is -1.
        if (pos != -1 && pos != 0 && pos < str.length() - 1
                && (str.charAt(pos - 1) == '#' || str.charAt(pos + 1) == '#')) {
            pos = getNextIndex(str, ch, pos + 1);
        } else if (pos != -1 && pos != 0 && pos < str.length() - 1
                && (str.charAt(pos - 1) == '%' || str.charAt(pos + 1) == '%')) {
            pos = getNextIndex(str, ch, pos + 1);
        }
        // A leading backslash makes every following match be skipped
        while (pos != -1) {
            String esccharCheck = String.valueOf(str.charAt(0));
            if (esccharCheck.equals("\\")) {
                pos = str.indexOf(ch, pos + 1);
            } else {
                break;
            }
        }
        return pos;
    }

    public Long getId() {
        return webhookId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getURL() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }

    public JSONArray getHeaders() {
        return headers;
    }

    public JSONArray getParameters() {
        return parameters;
    }

    public ArrayList<Macro> getAllMacros() {
        return macroList;
    }

    public ArrayList<String> getAllMacroNames() {
        ArrayList<String> macroNameList = new ArrayList<>();
        for (Macro macro : macroList) {
            macroNameList.add(macro.getName());
        }
        return macroNameList;
    }

    /**
     * For example, scanning %encodeURIComponent(#%user.email%#)% gives the name
     * encodeURIComponent(#%user.email%#). Because that name holds both markers, it contributes
     * email through getNestedMacroNames. A plain name starting with encodeURIComponent or
     * timestamp is dropped, and every other name is kept as is, duplicates included.
     */
    public static ArrayList<String> getAllMacroNames(ArrayList<Macro> macroList) {
        ArrayList<String> macroNameList = new ArrayList<>();
        ArrayList<String> nestedMacroNameList = new ArrayList<>();
        for (Macro macro : macroList) {
            String macroName = macro.getName();
            if (macroName.contains("#%") && macroName.contains("%#")) {
                nestedMacroNameList = getNestedMacroNames(macro);
                if (nestedMacroNameList.size() > 0) {
                    macroNameList.addAll(nestedMacroNameList);
                    nestedMacroNameList = new ArrayList<>();
                }
            } else if (!(macroName.startsWith("encodeURIComponent") || macroName.startsWith("timestamp"))) {
                macroNameList.add(macroName);
            }
        }
        return macroNameList;
    }

    /**
     * Returns the text of each #%...%# pair in order, cut after its first dot, and an unclosed #%
     * ends the scan. For abc#%a.b.c%#x#%d%# this gives b.c and d.
     */
    public static ArrayList<String> getNestedMacroNames(Macro parent) {
        int endIndex = 0;
        int startIndex = 0;
        int endToken = 0;
        ArrayList<String> macroNames = new ArrayList<>();
        String macroString = parent.getName();
        String temp = null;
        startIndex = macroString.indexOf("#%", 0);
        while (startIndex != -1 && startIndex < macroString.length()) {
            endToken = startIndex + 2;
            endIndex = macroString.indexOf("%#", endToken);
            if (endIndex == -1) {
                break;
            }
            temp = macroString.substring(startIndex + 2, endIndex);
            if (temp != null && temp.length() != 0) {
                int dotIndex = temp.indexOf(".");
                macroNames.add((dotIndex >= 0) ? temp.substring(dotIndex + 1) : temp);
            }
            startIndex = macroString.indexOf("#%", endIndex + 2);
        }
        return macroNames;
    }

    public Long getAppId() {
        return appId;
    }

    /**
     * org.json leaves out a key whose value is null, so for an object built from request parts,
     * webhookId, name, description and appId do not appear.
     */
    public JSONObject serializeToJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("webhookId", webhookId);
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            jsonObject.put("url", url);
            jsonObject.put("method", method);
            jsonObject.put("messageType", messageType);
            jsonObject.put("message", message);
            jsonObject.put("headers", headers);
            jsonObject.put("parameters", parameters);
            jsonObject.put("macroList", macroList);
            jsonObject.put("appId", appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
