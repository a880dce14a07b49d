/*
 * Turns stored audit data into display rows and records share-permission changes for scheduled
 * reports. getSettingsData walks a map of settings ids to per-variable old/new value maps and
 * emits one JSON row per variable, holding a "values" text and an "action_settings" name, in plain
 * text or HTML. fillShareActionDetails compares the old and new share lists and, only when
 * permissions differ, saves an audit entry through AdminAuditUtil. getReportInputDetails maps a
 * report filter configuration to label/value pairs chosen by report id. processInputValues later
 * turns the time-period value it produced back into readable text through getTimePeriodLabel.
 */
package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdminAuditHandler
{

    /**
     * Subclasses render a multi-valued old or new setting map as text. getSettingsData treats a
     * null or empty result for the old side as "show nothing", and a null result for the new side
     * as an empty string.
     */
    protected abstract String getMultiValue(HashMap value, AdventNetResourceBundle rb, boolean isNoHtml);

    /**
     * Outer keys are settings ids; each maps to a HashMap from a variable key to a map holding
     * "oldVal", "newVal" and an optional "IS_MULTIPLE" flag. The outer LinkedHashMap keeps
     * settings in insertion order, but rows for one setting follow the inner HashMap's order,
     * which is not defined. When isNoHtml is true, old and new values are joined with " | " and no
     * tags; otherwise bold labels and br tags are used.
     */
    protected JSONArray getSettingsData(LinkedHashMap settingsInputData, AdventNetResourceBundle rb, boolean isNoHtml)
    {
        JSONArray data = new JSONArray();
        try
        {
            // One try wraps both loops, so the first exception ends the whole walk and only rows
            // already added are returned.
            Iterator settingsIt = settingsInputData.entrySet().iterator();
            while (settingsIt.hasNext())
            {
                Map.Entry entry = (Map.Entry) settingsIt.next();
                Long settingsId = (Long) entry.getKey();
                HashMap inputData = (HashMap) entry.getValue();
                Iterator inputDataIt = inputData.entrySet().iterator();
                while (inputDataIt.hasNext())
                {
                    JSONObject props = new JSONObject();
                    // Each inner entry starts from an empty string. The later "isEmpty" checks use
                    // it to tell whether an old value was written before the new one is appended.
                    String value = "";
                    Map.Entry inputDataEntry = (Map.Entry) inputDataIt.next();
                    HashMap oldNewData = (HashMap) inputDataEntry.getValue();
                    // A missing IS_MULTIPLE flag means a single value, so the text path below is
                    // taken and no rendering is passed to getMultiValue.
                    Boolean isMultiple = oldNewData.get("IS_MULTIPLE") != null ? (Boolean) oldNewData.get("IS_MULTIPLE") : false;
                    if (isMultiple)
                    {
                        if (oldNewData.get("oldVal") != null)
                        {
                            // The old value is passed to the subclass renderer as a HashMap; a
                            // value of any other type makes this cast throw and ends the walk.
                            String oldVal = getMultiValue((HashMap) oldNewData.get("oldVal"), rb, isNoHtml);

                            if (oldVal != null && !oldVal.isEmpty())
                            {
                                if (isNoHtml)
                                {
                                    value = rb.getString("admp.deleg.hdt_deleg.hdd_reports.old_value") + " " + oldVal;
                                }
                                else
                                {
                                    value = "<B>" + rb.getString("admp.deleg.hdt_deleg.hdd_reports.old_value") + "</B><br>" + oldVal;
                                }
                            }
                        }
                        if (oldNewData.get("newVal") != null)
                        {
                            String newVal = getMultiValue((HashMap) oldNewData.get("newVal"), rb, isNoHtml);
                            if (newVal == null)
                            {
                                newVal = "";
                            }

                            // The label goes in only when both sides rendered something. A lone
                            // new value is shown bare. A null rendered new value is treated as
                            // empty, so nothing is shown for it.
                            if (!value.isEmpty() && !newVal.isEmpty())
                            {
                                if (isNoHtml)
                                {
                                    value += " | " + rb.getString("admp.deleg.hdt_deleg.hdd_reports.new_value") + " ";
                                }
                                else
                                {
                                    value += "<br><br><B>" + rb.getString("admp.deleg.hdt_deleg.hdd_reports.new_value") + "</B><br>";
                                }
                            }
                            value += newVal;
                        }
                    }
                    else
                    {
                        // Single values are resource keys. Each side is localized with
                        // rb.getString rather than shown raw.
                        if (oldNewData.get("oldVal") != null)
                        {
                            if (isNoHtml)
                            {
                                // In plain-text mode the old key is looked up as it is. In HTML
                                // mode the key is escaped first and the escaped form is what gets
                                // looked up.
                                value = rb.getString("admp.deleg.hdt_deleg.hdd_reports.old_value") + " " + rb.getString((String) oldNewData.get("oldVal"));
                            }
                            else
                            {
                                value = "<B>" + rb.getString("admp.deleg.hdt_deleg.hdd_reports.old_value") + "</B>" + rb.getString(EscapeUtil.xssSecurityFilterHtmlEscape((String) oldNewData.get("oldVal"), true));
                            }
                        }
                        // Unlike the multi-valued path, the new-value label is added whenever any
                        // old text exists, even when the new value later resolves to nothing.
                        if (oldNewData.get("newVal") != null)
                        {
                            if (!value.isEmpty())
                            {
                                if (isNoHtml)
                                {
                                    value += " | " + rb.getString("admp.deleg.hdt_deleg.hdd_reports.new_value") + " ";
                                }
                                else
                                {
                                    value += "<br><B>" + rb.getString("admp.deleg.hdt_deleg.hdd_reports.new_value") + "</B>";
                                }
                            }
                            // The new value must be a String here; any other type fails the cast
                            // and is caught by the outer handler.
                            String newVal = (String) oldNewData.get("newVal");
                            // A value starting with "{" is read as a JSON object whose "value"
                            // field is the resource key. The MSG setting skips this parsing and is
                            // always localized as a plain key.
                            if (newVal.startsWith("{") && !settingsId.equals(AdminAuditConstants.MSG))
                            {
                                try
                                {
                                    JSONObject valueObj = new JSONObject(newVal);
                                    // Only a value flagged "isMigrated" is localized without
                                    // escaping; all other JSON values go through the HTML escape
                                    // first, in both output modes.
                                    if (valueObj.optBoolean("isMigrated",false))
                                    {
                                        value += rb.getString((String) valueObj.get("value"));
                                    }
                                    else
                                    {
                                        value += rb.getString(EscapeUtil.xssSecurityFilterHtmlEscape((String) valueObj.get("value"), true));
                                    }
                                }
                                catch (Exception pe)
                                {
                                    // On a parse failure nothing is appended for the new value,
                                    // but any new-value label already appended stays, so the row
                                    // can end with a bare label.
                                    pe.printStackTrace();
                                }
                            }
                            else
                            {
                                value += rb.getString(EscapeUtil.xssSecurityFilterHtmlEscape((String) oldNewData.get("newVal"), true));
                            }
                        }
                        else
                        {
                            // With no new value, a dash is appended after a tagged new-value
                            // label. This branch adds HTML tags whatever isNoHtml is set to.
                            value += "<br><B>" + rb.getString("admp.deleg.hdt_deleg.hdd_reports.new_value") + "</B>" + "-";
                        }
                    }

                    props.put("admp.deleg.hdt_deleg.hdd_reports.values", value);
                    // The setting's display name comes from a resource key looked up by settings
                    // id. The variable, when present, is added in brackets, e.g. "Name
                    // [Variable]".
                    String settingName = rb.getString(AdminAuditUtil.getSettingsName(settingsId));
                    // A null key or the key "-" leaves the setting name bare.
                    if (inputDataEntry.getKey() != null)
                    {
                        String variableStr = (String) inputDataEntry.getKey();
                        // For the help-desk OU-based delegation setting, a key starting with "{"
                        // is a JSON object whose "variable" field holds the resource key for the
                        // bracketed part. Other settings always use the key itself as the resource
                        // key.
                        if (settingsId.equals(AdminAuditConstants.HELP_DESK_OU_BASED_DELEGATION_ID) && variableStr.startsWith("{"))
                        {
                            JSONObject settingsObj = new JSONObject(variableStr);
                            settingName += " [" + rb.getString(settingsObj.getString("variable")) + "]";
                        }
                        else if (!variableStr.equalsIgnoreCase("-"))
                        {
                            settingName += " [" + rb.getString((String) inputDataEntry.getKey()) + "]";
                        }
                    }

                    props.put("admp.deleg.hdt_deleg.hdd_reports.action_settings", settingName);
                    data.put(props);
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only printed; the caller still gets the rows built before the failure.
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Both JSON objects must contain a "shareWithDetails" array whose elements carry a numeric
     * "value" id, a "permission" string and a "label" name. If either is missing, the exception is
     * caught and nothing is saved. An audit entry is written only when the id-to-permission
     * mapping differs between old and new.
     */
    protected static void fillShareActionDetails(Long loginId, JSONObject newData, JSONObject oldData, Long scheduleId, String scheduleName, Long categoryId, AdventNetResourceBundle rb)
    {
        try
        {
            boolean isChanged = false;
            HashMap<Long, String> oldHDTNames = new HashMap<>();
            // Three parallel structures are filled from the old list: ids, permissions and an
            // id-to-label map. The permission map below is rebuilt from the first two by index.
            JSONArray oldHDTs = oldData.getJSONArray("shareWithDetails");
            ArrayList<Long> oldHDTsList = new ArrayList<>();
            ArrayList<String> oldPermissionList = new ArrayList<>();
            for (int i = 0; i < oldHDTs.length(); i++)
            {
                JSONObject hdtObj = oldHDTs.getJSONObject(i);
                Long hdtId = hdtObj.getLong("value");
                oldHDTsList.add(hdtId);
                oldPermissionList.add(hdtObj.getString("permission"));
                oldHDTNames.put(hdtId, hdtObj.getString("label"));
            }

            HashMap<Long, String> newHDTNames = new HashMap<>();
            JSONArray newHDTs = newData.getJSONArray("shareWithDetails");
            ArrayList<Long> newHDTsList = new ArrayList<>();
            ArrayList<String> newPermissionList = new ArrayList<>();
            for (int i = 0; i < newHDTs.length(); i++)
            {
                JSONObject hdtObj = newHDTs.getJSONObject(i);
                Long hdtId = hdtObj.getLong("value");
                newHDTsList.add(hdtId);
                newPermissionList.add(hdtObj.getString("permission"));
                newHDTNames.put(hdtId, hdtObj.getString("label"));
            }

            // Collectors.toMap throws IllegalStateException on a repeated id, so a share list that
            // names the same id twice ends the method with no audit entry.
            HashMap<Long, String> oldHdtPermissionMap = (HashMap<Long, String>) IntStream.range(0, oldHDTsList.size()).boxed().collect(Collectors.toMap(oldHDTsList::get, oldPermissionList::get));
            HashMap<Long, String> newHdtPermissionMap = (HashMap<Long, String>) IntStream.range(0, newHDTsList.size()).boxed().collect(Collectors.toMap(newHDTsList::get, newPermissionList::get));

            // A size difference alone marks a change. When sizes are equal, every old id must map
            // to an equal permission in the new map. An id missing from the new map yields null
            // and counts as a change. Example: old {1:r, 2:rw} and new {1:r, 3:rw} have equal
            // sizes, but id 2 finds null, so isChanged is true.
            if (oldHdtPermissionMap.size() != newHdtPermissionMap.size())
            {
                isChanged = true;
            }
            else
            {
                isChanged = !oldHdtPermissionMap.entrySet().stream().allMatch(e -> e.getValue().equals(newHdtPermissionMap.get(e.getKey())));
            }

            // The saved detail is a two-element list, old first with "old_new" false and new
            // second with "old_new" true. Each element holds "multiInput" → "techniciansList",
            // which is either a JSON object of readOnlyHDTs/writeHDTs names or a resource key.
            if (isChanged)
            {
                HashMap auditSettingDetails = new HashMap();
                ArrayList settingsList = new ArrayList();
                HashMap oldSettings = new HashMap();
                oldSettings.put("isMultiple", true);
                oldSettings.put("old_new", false);
                HashMap multiInputList = new HashMap();
                List<String> readOnlyHDTs = new ArrayList<>();
                List<String> writeHDTs = new ArrayList<>();
                JSONObject hdtDetails = new JSONObject();

                // Ids are split into read-only ("r") and read-write ("rw") name lists, ignoring
                // case. An id with any other permission string appears in neither list. Names come
                // from the label map, and their order follows the HashMap's unspecified entry
                // order.
                readOnlyHDTs = oldHdtPermissionMap.entrySet().parallelStream().filter(e -> e.getValue().equalsIgnoreCase("r")).map(e -> oldHDTNames.get(e.getKey())).collect(Collectors.toList());
                writeHDTs = oldHdtPermissionMap.entrySet().parallelStream().filter(e -> e.getValue().equalsIgnoreCase("rw")).map(e -> oldHDTNames.get(e.getKey())).collect(Collectors.toList());
                hdtDetails.put("readOnlyHDTs", FcJSONUtility.listToJSONArray(readOnlyHDTs));
                hdtDetails.put("writeHDTs", FcJSONUtility.listToJSONArray(writeHDTs));

                multiInputList.put("techniciansList", hdtDetails);
                oldSettings.put("multiInput",multiInputList);
                settingsList.add(oldSettings);

                HashMap newSettings = new HashMap();
                newSettings.put("isMultiple", true);
                newSettings.put("old_new", true);
                multiInputList = new HashMap();

                readOnlyHDTs = newHdtPermissionMap.entrySet().parallelStream().filter(e -> e.getValue().equalsIgnoreCase("r")).map(e -> newHDTNames.get(e.getKey())).collect(Collectors.toList());
                writeHDTs = newHdtPermissionMap.entrySet().parallelStream().filter(e -> e.getValue().equalsIgnoreCase("rw")).map(e -> newHDTNames.get(e.getKey())).collect(Collectors.toList());

                // Only the new side is replaced by the "no access" key when both lists are empty.
                // The old side is always stored as an object, even when its lists are empty.
                if (readOnlyHDTs.isEmpty() && writeHDTs.isEmpty())
                {
                    multiInputList.put("techniciansList", "admp.adminaudit.schedule_audit.no_access");
                }
                else
                {
                    hdtDetails = new JSONObject();
                    hdtDetails.put("readOnlyHDTs", FcJSONUtility.listToJSONArray(readOnlyHDTs));
                    hdtDetails.put("writeHDTs", FcJSONUtility.listToJSONArray(writeHDTs));

                    multiInputList.put("techniciansList", hdtDetails);
                }
                newSettings.put("multiInput", multiInputList);
                settingsList.add(newSettings);

                auditSettingDetails.put(AdminAuditConstants.SHARE_AUTOMATION, settingsList);

                // The entry is recorded under the user's full name for loginId, with the share
                // action constant and the schedule's id, name and category.
                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), categoryId, scheduleName, AdminAuditConstants.ACTION_SHARED, loginId, scheduleId, auditSettingDetails);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a duplicate id or a missing field, is only printed, and no
            // audit entry is saved.
            e.printStackTrace();
        }
    }

    /**
     * Only inputs whose names start with "Group" or "Object_" are read. From each, the values of
     * options whose label is in multiInputsNames are collected. Values keep input order, then
     * option order, and duplicates are kept.
     */
    private static JSONArray getMultiObjectDetails(ArrayList<AdmpInput> inputs, List multiInputsNames)
    {
        JSONArray objectsList = new JSONArray();
        for (AdmpInput admpInput : inputs)
        {
            if (!admpInput.getName().startsWith("Group") && !admpInput.getName().startsWith("Object_"))
            {
                continue;
            }

            ArrayList<FcOption> multiInputs = admpInput.getMultipleInput();
            for (FcOption fcOption : multiInputs)
            {
                if (multiInputsNames.contains(fcOption.getLabel()))
                {
                    objectsList.put(fcOption.getValue());
                }
            }
        }
        return objectsList;
    }

    /**
     * Picks a layout from the report id and returns a list of {label, value} objects. Labels are
     * resource keys, and most values are raw input values or resource keys, left for the caller to
     * localize. The report 957 level values are localized here. An id not matched by any branch
     * returns an empty array. A failure returns whatever entries were added before it.
     */
    protected static JSONArray getReportInputDetails(ReportFilterConfig reportFilterConfig, AdventNetResourceBundle rb)
    {
        JSONArray inputsArray = new JSONArray();
        try
        {
            int reportId = reportFilterConfig.getReportId();
            ArrayList<AdmpInput> inputs = reportFilterConfig.getInputList();
            JSONObject input = new JSONObject();
            // Two entries are produced: the selected values as a JSON-array string, and a
            // match-any or match-all key. The match-all key is used unless an
            // "isMatchAnyAttributes" input is "true".
            if (reportId == 16)
            {
                String isMatchAnyAttributes = "false";
                for (AdmpInput admpInput : inputs)
                {
                    if (admpInput.getName().equalsIgnoreCase("isMatchAnyAttributes"))
                    {
                        isMatchAnyAttributes = admpInput.getValue();
                        break;
                    }
                }

                input.put("label", "admp.reports.user_reports.empty_attribs.reportinput.empty_attribute_list");
                List multiInputsNames = Arrays.asList("INPUT_VALUE");
                input.put("value", getMultiObjectDetails(inputs, multiInputsNames).toString());
                inputsArray.put(input);

                input = new JSONObject();
                input.put("label", "admp.reports.user_reports.empty_attribs.reportinput.matching_crit");
                input.put("value", isMatchAnyAttributes.equalsIgnoreCase("true") ? "admp.reports.user_reports.empty_attribs.reportinputtxt.match_any" : "admp.reports.user_reports.empty_attribs.reportinputtxt.match_all");
                inputsArray.put(input);
            }
            else if (reportId == 35 || reportId == 215)
            {
                // The first input's name, not its value, is turned into a display name. An empty
                // input list throws here, and the catch returns an empty array.
                AdmpInput admpInput = reportFilterConfig.getInputList().get(0);
                input.put("label", "admp.common.attrib_disp_name.attribute_name");
                input.put("value", ReportAttributesUtil.getAttributeNameList(new String[]
                {
                    admpInput.getName()
                }, "ATTRIB_DISP_NAME").get(0));
                inputsArray.put(input);
            }
            else if (reportId == 18 || reportId == 108 || reportId == 38 || reportId == 51)
            {
                // The label depends on the id, but the value is the same object list for all four
                // ids.
                if (reportId == 108)
                {
                    input.put("label", "reports.view_multiusers_groups.users");
                }
                else if (reportId == 18)
                {
                    input.put("label", "admp.adminaudit.schedule_audit.managers");
                }
                else
                {
                    input.put("label", "reports.view_multiusers_groups.groups");
                }
                List multiInputsNames = Arrays.asList("NAME", "INPUT_VALUE", "INPUT_PROPERTIES");
                input.put("value", getMultiObjectDetails(inputs, multiInputsNames).toString());
                inputsArray.put(input);

                // An empty object is still appended if no input is named isExcludeNestedGroups. If
                // several match, the last one's value wins.
                if (reportId == 108)
                {
                    input = new JSONObject();
                    for (AdmpInput admpInput : inputs)
                    {
                        if (admpInput.getName().equalsIgnoreCase("isExcludeNestedGroups"))
                        {
                            input.put("label", "admp.reports.user_reports.group_members.is_exclude_nested_member");
                            input.put("value", admpInput.getValue());
                        }
                    }
                    inputsArray.put(input);
                }

                // Each "notInAnyGroup" input adds its own enabled/disabled entry.
                if (reportId == 38)
                {
                    for (AdmpInput admpInput : inputs)
                    {
                        if (admpInput.getName().equalsIgnoreCase("notInAnyGroup"))
                        {
                            input = new JSONObject();
                            input.put("label", "admp.reports.user_reports.adv_grp_members.show_users_not_in_common_members");
                            input.put("value", admpInput.getValue().equalsIgnoreCase("true") ? "admp.ad_explorer.view_props.user.common.statmsg.enabled" : "admp.ad_explorer.view_props.user.common.statmsg.disabled");
                            inputsArray.put(input);
                        }
                    }
                }
            }
            else if (reportId == 8)
            {
                // from, to and logonAllowed start as null. If any is absent from the inputs, the
                // parsing below throws and, since nothing was added yet, the catch returns an
                // empty array.
                String from = null;
                String to = null;
                String logonAllowed = null;
                ArrayList<String> days = new ArrayList<>();
                for (AdmpInput admpInput : inputs)
                {
                    if (admpInput.getName().equalsIgnoreCase("from"))
                    {
                        from = admpInput.getValue();
                    }
                    else if (admpInput.getName().equalsIgnoreCase("to"))
                    {
                        to = admpInput.getValue();
                    }
                    else if (admpInput.getName().equalsIgnoreCase("logonAllowed"))
                    {
                        logonAllowed = admpInput.getValue();
                    }
                    else if (admpInput.getName().startsWith("Object_"))
                    {
                        // The day value is read from the second option of each "Object_" input.
                        // Empty values are skipped, so only filled-in days count toward the total
                        // of seven.
                        FcOption daysInput = admpInput.getMultipleInput().get(1);
                        if (!daysInput.getValue().isEmpty())
                        {
                            days.add(daysInput.getValue());
                        }
                    }

                }

                // Index 0 is "1 AM" and index 23 is "12 AM". An input hour h maps to hour[h - 1],
                // e.g. "13" becomes "1 PM" and "24" becomes "12 AM". A value outside 1 to 24
                // throws ArrayIndexOutOfBoundsException.
                String[] hour = new String[]
                {
                    "1 AM", "2 AM", "3 AM", "4 AM", "5 AM", "6 AM", "7 AM", "8 AM", "9 AM", "10 AM", "11 AM", "12 PM",
                    "1 PM", "2 PM", "3 PM", "4 PM", "5 PM", "6 PM", "7 PM", "8 PM", "9 PM", "10 PM", "11 PM", "12 AM"
                };
                from = hour[Integer.parseInt(from) - 1];
                to = hour[Integer.parseInt(to) - 1];
                // Exactly "1" selects the permitted-hours key; any other value selects the
                // denied-hours key.
                logonAllowed = logonAllowed.equals("1") ? "reports.logon_hours.input_heading.logon_permitted_hours" : "reports.logon_hours.input_heading.logon_denied_hours";
                String daysStr;
                // All seven days are shown as one resource key. Otherwise the list's toString form
                // is used, e.g. values a and b give "[a, b]".
                if (days.size() == 7)
                {
                    daysStr = "report.logon_hours.all_days";
                }
                else
                {
                    daysStr = days.toString();
                }

                input = new JSONObject();
                input.put("label", "admp.mgmt.user_mgmt.common.text.days");
                input.put("value", daysStr);
                inputsArray.put(input);
                input = new JSONObject();
                input.put("label", "admp.talkback.input_txt.from");
                input.put("value", from);
                inputsArray.put(input);

                input = new JSONObject();
                input.put("label", "admp.talkback.input_txt.to");
                input.put("value", to);
                inputsArray.put(input);

                input = new JSONObject();
                input.put("label", "admp.reports.comp_reports.inactive_comps.reportinput.report_based_on");
                input.put("value", logonAllowed);
                inputsArray.put(input);
            }
            else if (reportId == 21 || reportId == 53 || reportId == 78 || reportId == 12 || reportId == 13 || reportId == 6 || reportId == 7 || reportId == 9 || reportId == 24 || reportId == 14 || reportId == 25 || reportId == 26 || reportId == 111 || reportId == 113 || reportId == 112 || reportId == 213 || reportId == 211|| reportId == 207 || reportId == 212|| reportId == 905 || reportId == 904 || reportId == 903|| reportId == 702 || reportId == 703)
            {
                // Each input except excludeADUser adds one pair to this map: its INPUT_PROPERTIES
                // option value as the key and its INPUT_VALUE option value as the value.
                // getTimePeriodLabel later reads the result by keys such as dateCriteriaId,
                // startDate and ndaysval.
                HashMap timePeriodProps = new HashMap();
                for (AdmpInput admpInput : inputs)
                {
                    String key = null, value = null;
                    if (admpInput.getName().equalsIgnoreCase("excludeADUser"))
                    {
                        continue;
                    }
                    // excludeNonInteractiveLogon is not skipped here, so it is also scanned for
                    // these options. If an input lacks either option, a null key or value goes
                    // into the map.
                    for (FcOption fcOption : admpInput.getMultipleInput())
                    {
                        if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES"))
                        {
                            key = fcOption.getValue();
                        }
                        else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE"))
                        {
                            value = fcOption.getValue();
                        }
                    }
                    // A later input with the same property key overwrites the earlier value.
                    timePeriodProps.put(key, value);
                }

                input = new JSONObject();
                input.put("label", "admp.adminaudit.schedule_audit.time_period");
                // The value stays a JSON object rather than text; processInputValues recognizes it
                // by this label and converts it to a readable period.
                input.put("value", new JSONObject(timePeriodProps));
                inputsArray.put(input);

                // A second pass adds the two flag inputs after the time period, so the time period
                // is always the first entry.
                for (AdmpInput admpInput : inputs)
                {
                    if (admpInput.getName().equalsIgnoreCase("excludeADUser"))
                    {
                        input = new JSONObject();
                        input.put("label", "admp.reports.user_reports.group_members.is_include_ad_inactive_users");
                        input.put("value", admpInput.getValue().equalsIgnoreCase("true") ? "admp.ad_explorer.view_props.user.common.statmsg.enabled" : "admp.ad_explorer.view_props.user.common.statmsg.disabled");
                        inputsArray.put(input);
                    }
                    else if (admpInput.getName().equalsIgnoreCase("excludeNonInteractiveLogon"))
                    {
                        input = new JSONObject();
                        input.put("label", "admp.o365.reports.inactive.azuread.users.exclude.non.interactive.last_logon");
                        input.put("value", admpInput.getValue().equalsIgnoreCase("true") ? "admp.ad_explorer.view_props.user.common.statmsg.enabled" : "admp.ad_explorer.view_props.user.common.statmsg.disabled");
                        inputsArray.put(input);
                    }
                }
            }
            else if (reportId == 504 || reportId == 505)
            {
                // Only the first input's value is used; an empty input list throws and the catch
                // returns an empty array. The next three branches do the same.
                AdmpInput admpInput = reportFilterConfig.getInputList().get(0);
                input.put("label", "admp.reports.common.text_no_of_days");
                input.put("value", admpInput.getValue());
                inputsArray.put(input);
            }
            else if (reportId == 514 || reportId == 515 || reportId == 516)
            {
                AdmpInput admpInput = reportFilterConfig.getInputList().get(0);
                input.put("label", "jsp.home_body.no_of_GPOs");
                input.put("value", admpInput.getValue());
                inputsArray.put(input);
            }
            else if (reportId == 42 || reportId == 5)
            {
                AdmpInput admpInput = reportFilterConfig.getInputList().get(0);
                input.put("label", "admp.reports.schedule_reports.schedule_divs.reportfilter.exclude_disabled");
                input.put("value", admpInput.getValue().equalsIgnoreCase("true") ? "admp.ad_explorer.view_props.user.common.statmsg.enabled" : "admp.ad_explorer.view_props.user.common.statmsg.disabled");
                inputsArray.put(input);
            }
            else if (reportId == 1)
            {
                // The two flag objects are created before the loop and appended whether or not a
                // matching input was found, so an empty object can appear in either slot.
                HashMap timePeriodProps = new HashMap();
                JSONObject disabledInput = new JSONObject();
                JSONObject neverLogonInput = new JSONObject();
                for (AdmpInput admpInput : inputs)
                {
                    if (admpInput.getName().equalsIgnoreCase("excludeDisabled"))
                    {
                        disabledInput.put("label", "admp.reports.schedule_reports.schedule_divs.reportfilter.exclude_disabled");
                        disabledInput.put("value", admpInput.getValue().equalsIgnoreCase("true") ? "admp.ad_explorer.view_props.user.common.statmsg.enabled" : "admp.ad_explorer.view_props.user.common.statmsg.disabled");
                    }
                    else if (admpInput.getName().equalsIgnoreCase("excludeNeverLogon"))
                    {
                        neverLogonInput.put("label", "admp.reports.schedule_reports.schedule_divs.reportfilter.exclude_never_loggedon");
                        neverLogonInput.put("value", admpInput.getValue().equalsIgnoreCase("true") ? "admp.ad_explorer.view_props.user.common.statmsg.enabled" : "admp.ad_explorer.view_props.user.common.statmsg.disabled");
                    }
                    else if (admpInput.getIsMultiple())
                    {
                        String key = null, value = null;
                        for (FcOption fcOption : admpInput.getMultipleInput())
                        {
                            if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES"))
                            {
                                key = fcOption.getValue();
                            }
                            else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE"))
                            {
                                value = fcOption.getValue();
                            }
                        }
                        timePeriodProps.put(key, value);
                    }

                }

                // Output order is fixed: time period, then the disabled flag, then the
                // never-logged-on flag.
                input = new JSONObject();
                input.put("label", "admp.adminaudit.schedule_audit.time_period");
                input.put("value", new JSONObject(timePeriodProps));
                inputsArray.put(input);
                inputsArray.put(disabledInput);
                inputsArray.put(neverLogonInput);
            }
            else if (reportId == 110 || reportId == 10)
            {
                // Same layout as the group branch above: an object list followed by an
                // isExcludeNestedGroups entry, which may be empty.
                input.put("label", "reports.view_multiusers_groups.groups");
                List multiInputsNames = Arrays.asList("NAME", "INPUT_VALUE", "INPUT_PROPERTIES");
                input.put("value", getMultiObjectDetails(inputs, multiInputsNames).toString());
                inputsArray.put(input);

                input = new JSONObject();
                for (AdmpInput admpInput : inputs)
                {
                    if (admpInput.getName().equalsIgnoreCase("isExcludeNestedGroups"))
                    {
                        input.put("label", "admp.reports.user_reports.group_members.is_exclude_nested_member");
                        input.put("value", admpInput.getValue());
                    }
                }
                inputsArray.put(input);
            }
            else if (reportId == 520 || reportId == 523 || reportId == 528)
            {
                input.put("label", "admp.mgmt.gpo_mgmt.gpos");
                List multiInputsNames = Arrays.asList("INPUT_VALUE");
                JSONArray objectsArr = getMultiObjectDetails(inputs, multiInputsNames);
                // An empty selection is shown as the "all GPOs" key instead of an empty array
                // string.
                input.put("value", objectsArr.isEmpty() ? "admp.deleg.hdt_deleg.cre_role.action_name.all_gpos" : objectsArr.toString());
                inputsArray.put(input);

                input = new JSONObject();
                for (AdmpInput admpInput : inputs)
                {
                    if (admpInput.getName().equalsIgnoreCase("showInconsistentGpos"))
                    {
                        input.put("label", "admp.reports.gpo_reports.version_comparison.reportinput.show_inconsistent_gpos");
                        input.put("value", admpInput.getValue());
                    }
                }
                // As with the nested-groups flag, this object is appended even if no
                // showInconsistentGpos input exists.
                inputsArray.put(input);
            }
            else if (reportId == 522 || reportId == 527)
            {
                input.put("label", "admp.reports.gpo_reports.ous_sites");
                List multiInputsNames = Arrays.asList("INPUT_VALUE");
                JSONArray objectsArr = getMultiObjectDetails(inputs, multiInputsNames);
                // An empty selection becomes the "all OUs and sites" key.
                input.put("value", objectsArr.isEmpty() ? "admp.reports.gpo_reports.all_ous_sites" : objectsArr.toString());
                inputsArray.put(input);
            }
            else if (reportId == 105)
            {
                AdmpInput admpInput = reportFilterConfig.getInputList().get(0);
                input.put("label", "admp.reports.group_reports.inputs.no_of_big_groups");
                input.put("value", admpInput.getValue());
                inputsArray.put(input);
            }
            else if (reportId == 420 || reportId == 421)
            {
                AdmpInput admpInput = reportFilterConfig.getInputList().get(0);
                input.put("label", "usermanagement.smtp_address.proxy_address");
                input.put("value", admpInput.getValue());
                inputsArray.put(input);
            }
            else if (reportId == 407)
            {
                input.put("label", "reports.view_multiusers_groups.users");
                List multiInputsNames = Arrays.asList("NAME", "INPUT_VALUE", "INPUT_PROPERTIES");
                input.put("value", getMultiObjectDetails(inputs, multiInputsNames).toString());
                inputsArray.put(input);
            }
            else if (reportId == 206)
            {
                input.put("label", "admp.common.attrib_disp_name.os");
                List multiInputsNames = Arrays.asList("INPUT_VALUE");
                input.put("value", getMultiObjectDetails(inputs, multiInputsNames).toString());
                inputsArray.put(input);
            }
            else if (reportId == 103)
            {
                // One entry per input. An input named neither "type" nor "scope" still adds an
                // entry, with a value but no label.
                for (AdmpInput admpInput : inputs)
                {
                    input = new JSONObject();
                    if (admpInput.getName().equalsIgnoreCase("type"))
                    {
                        input.put("label", "admp.reports.group_reports.group_scopes.group_type");
                    }
                    else if (admpInput.getName().equalsIgnoreCase("scope"))
                    {
                        input.put("label", "admp.reports.group_reports.group_scopes.group_scope");
                    }
                    input.put("value", admpInput.getValue());
                    inputsArray.put(input);
                }
            }
            else if (reportId == 201)
            {
                HashMap timePeriodProps = new HashMap();
                JSONObject ldapCriteriaInput = new JSONObject();
                for (AdmpInput admpInput : inputs)
                {
                    // The criteria entry is skipped when the time period is gathered, and only
                    // multi-valued inputs add pairs to the time-period map.
                    if (admpInput.getName().equalsIgnoreCase("ldapcriteria"))
                    {
                        ldapCriteriaInput.put("label", "admp.reports.comp_reports.inactive_comps.reportinput.report_based_on");
                        // Only "lastlogontime", ignoring case, selects that key. Any other value,
                        // including an unexpected one, selects the password-last-set key.
                        ldapCriteriaInput.put("value", admpInput.getValue().equalsIgnoreCase("lastlogontime") ? "admp.reports.comp_reports.inactive_comps.reportinput.lastlogontime" : "admp.reports.comp_reports.inactive_comps.reportinput.pwdlastset");
                        continue;
                    }
                    String key = null, value = null;
                    if (admpInput.getIsMultiple())
                    {
                        for (FcOption fcOption : admpInput.getMultipleInput())
                        {
                            if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES"))
                            {
                                key = fcOption.getValue();
                            }
                            else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE"))
                            {
                                value = fcOption.getValue();
                            }

                        }
                        timePeriodProps.put(key, value);
                    }
                }

                input = new JSONObject();
                input.put("label", "admp.adminaudit.schedule_audit.time_period");
                input.put("value", new JSONObject(timePeriodProps));
                inputsArray.put(input);
                // The criteria object is appended after the time period even if no ldapcriteria
                // input was present, in which case it is empty.
                inputsArray.put(ldapCriteriaInput);
            }
            else if (reportId == 36)
            {
                for (AdmpInput admpInput : inputs)
                {
                    input = new JSONObject();
                    if (admpInput.getName().equalsIgnoreCase("reportType"))
                    {
                        input.put("label", "admp.common.attrib_disp_name.photo");
                        // A reportType of 1 selects "users with"; every other number selects
                        // "users without". A non-numeric value throws and ends the method.
                        input.put("value", Integer.valueOf(admpInput.getValue()) == 1 ? "reports.photo_report.input_text.users_with" : "reports.photo_report.input_text.users_without");
                    }
                    else if (admpInput.getName().equalsIgnoreCase("attrType"))
                    {
                        input.put("label", "admp.reports.comp_reports.inactive_comps.reportinput.report_based_on");
                        Integer attrType = Integer.valueOf(admpInput.getValue());
                        String attrValue = "";
                        // attrType values 1 to 4 each pick a photo attribute key. Any other number
                        // leaves the value as an empty string.
                        switch (attrType)
                        {
                            case 1:
                                attrValue = "reports.photo_report.input_text.thumbnailPhoto";
                                break;
                            case 2:
                                attrValue = "reports.photo_report.input_text.thumbnailLogo";
                                break;
                            case 3:
                                attrValue = "reports.photo_report.input_text.jpegPhoto";
                                break;
                            case 4:
                                attrValue = "reports.photo_report.input_text.photo";
                                break;
                            default:
                                break;
                        }
                        input.put("value", attrValue);
                    }
                    // Inputs matching neither name still append an empty object.
                    inputsArray.put(input);
                }
            }
            else if (reportId == 951)
            {
                // The same object is reused, so if several serverName inputs exist it is appended
                // more than once and every copy holds the last value.
                for (AdmpInput admpInput : inputs)
                {
                    if (admpInput.getName().equalsIgnoreCase("serverName"))
                    {
                        input.put("label", "admp.mgmt.user_mgmt.cre_single_user.attribname_server_name");
                        input.put("value", admpInput.getValue());
                        inputsArray.put(input);
                    }
                }
            }
            else if (reportId == 957)
            {
                for (AdmpInput admpInput : inputs)
                {
                    input = new JSONObject();
                    if (admpInput.getName().equalsIgnoreCase("path"))
                    {
                        input.put("label", "reports.share_aces.select_share_path");
                        input.put("value", admpInput.getValue());
                        inputsArray.put(input);
                    }
                    else if (admpInput.getName().equalsIgnoreCase("level"))
                    {
                        // Unlike the other branches, the level value is localized here. "0" and
                        // "-1" get fixed phrases; any other value is put into a message pattern,
                        // e.g. "3" fills {0} of the subfolder-levels text.
                        String value = admpInput.getValue();
                        input.put("label", "admp.workflow.attrib_disp_name.level");
                        if (value.equalsIgnoreCase("0"))
                        {
                            value = rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_parent_level");
                        }
                        else if (value.equalsIgnoreCase("-1"))
                        {
                            value = rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_all_levels");
                        }
                        else
                        {
                            value = MessageFormat.format(rb.getString("admp.adminaudit.schedule_audit.subfolder_levels"), new String[]
                            {
                                value
                            });
                        }
                        input.put("value", value);
                        inputsArray.put(input);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The exception is printed and the partly filled array is returned.
            e.printStackTrace();
        }
        return inputsArray;
    }

    /**
     * Expects string values under "dateCriteriaId" and, depending on the id, "startDate",
     * "endDate", "ndaysval" or "dateLable". A missing or non-numeric dateCriteriaId throws, and
     * processInputValues catches it.
     */
    private static String getTimePeriodLabel(HashMap timePeriodProps, AdventNetResourceBundle rb)
    {
        String label;
        Integer id = Integer.parseInt((String) timePeriodProps.get("dateCriteriaId"));
        String startDate = (String) timePeriodProps.get("startDate");
        String endDate = (String) timePeriodProps.get("endDate");
        String valofndays = (String) timePeriodProps.get("ndaysval");
        // Id 40 gives a range like "start - end". Ids 28, 29 and 36 prefix startDate with a
        // localized word. Ids 19, 27, 35 and 38 fill a pattern with ndaysval, e.g. id 19 with "30"
        // formats the last-N-days text with "30". Any other id looks up the "dateLable" value as a
        // resource key.
        if (id == 40)
        {
            label = startDate + " - " + endDate;
        }
        else if (id == 28)
        {
            label = rb.getString("admp.common.matching_criteria_text.before") + " " + startDate;
        }
        else if (id == 29)
        {
            label = rb.getString("admp.common.matching_criteria_text.after") + " " + startDate;
        }
        else if (id == 36)
        {
            label = rb.getString("admp.common.matching_criteria_text.on") + " " + startDate;
        }
        else if (id == 19)
        {
            {
                label = MessageFormat.format(rb.getString("admp.common.matching_criteria.last_N_days_value"), new String[]
                {
                    valofndays
                });
            }
        }
        else if (id == 27)
        {
            {
                label = MessageFormat.format(rb.getString("admp.common.matching_criteria.before_N_days_value"), new String[]
                {
                    valofndays
                });
            }
        }
        else if (id == 35)
        {

            label = MessageFormat.format(rb.getString("admp.common.matching_criteria.next_N_days_value"), new String[]
            {
                valofndays
            });
        }
        else if (id == 38)
        {

            label = MessageFormat.format(rb.getString("admp.common.matching_criteria.last_N_hours_value"), new String[]
            {
                valofndays
            });
        }
        else
        {
            // A missing dateLable passes null to rb.getString; its behaviour on null depends on
            // that class.
            label = rb.getString((String) timePeriodProps.get("dateLable"));
        }

        return label;
    }

    /**
     * Only the time-period entry produced by getReportInputDetails is converted. Every other key,
     * or a time-period value that is not a JSONObject, returns null, so the caller must handle
     * those pairs some other way.
     */
    protected String processInputValues(String key, Object value, AdventNetResourceBundle rb)
    {
        String inputString = null;
        try
        {

            if (!key.equals("admp.adminaudit.schedule_audit.time_period") || !(value instanceof JSONObject))
            {
                return inputString;
            }

            // The JSON object is turned back into a map so getTimePeriodLabel can read it with the
            // same keys that were stored.
            return getTimePeriodLabel(FcJSONUtility.JSONObjectToMap((JSONObject) value), rb);
        }
        catch (Exception e)
        {
            // Any conversion or lookup error yields null, just like an unhandled key.
            e.printStackTrace();
        }
        return inputString;
    }
}
