/*
 * Runs a template drop-down whose options can also be grouped by template group name. init loads
 * the flat option list and the group-to-layouts table from component JSON, and chooses the
 * selected layout from the default-layout flag or an explicit "selectedValue". fillMgmtRuleValue
 * then marks the option that matches a saved rule, and serializeToJSONObject writes the options,
 * groups and selection back out. setTemplateGroupMappings builds the same group table from layout
 * rows instead of JSON, and setTemplateCategoryId maps an action id to a template category.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSelection extends FcDropDown {

    /**
     * Maps a group label to its layouts, each stored as a Properties row. It stays null until init
     * or setTemplateGroupMappings runs, and while it is null, serialization leaves out both the
     * groups and the selected value.
     */
    Hashtable<String, ArrayList<Properties>> templateGroupMappings = null;

    /**
     * Id of the selected layout; 0 means no layout has been chosen yet.
     */
    Long selectedValue = 0L;

    Long templateCategoryId = 1L;
    
    private String moduleName = null;

    public Long getTemplateCategoryId() {
        return templateCategoryId;
    }

    /**
     * compareTo matches Long ids by value rather than by reference. An action id that matches no
     * branch keeps the current category, which starts at 1, and a null argument throws.
     */
    public void setTemplateCategoryId(Long admpTaskId) {
        if (admpTaskId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) {
            this.templateCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
        } else if (admpTaskId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0) {
            this.templateCategoryId = FcExecuteActionConstants.userModificationTemplateCategoryId;
        } else if (admpTaskId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) {
            this.templateCategoryId = FcExecuteActionConstants.groupCreationTemplateCategoryId;
        } else if (admpTaskId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) {
            this.templateCategoryId = FcExecuteActionConstants.contactCreationTemplateCategoryId;
        } else if (admpTaskId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
            this.templateCategoryId = FcExecuteActionConstants.userModificationTemplateCategoryId;
        } else if (admpTaskId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0) {
            this.templateCategoryId = 100L;
        } else if (admpTaskId.compareTo(WorkFlowUtil.MAILBOX_CONVERSION_ACTION_ID) == 0) {
            this.templateCategoryId = 200L;
        } else if (admpTaskId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) {
            this.templateCategoryId = FcExecuteActionConstants.computerCreationTemplateCategoryId;
        }
    }

    public void init(JSONObject fcComponentJsonObject) {
        try {
            // "FcOption" is required: without it getJSONArray throws, and the catch leaves the
            // component without a group table or a selection taken from JSON.
            JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
            for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                this.fcOptionList.add(fcOption);
            }
            Hashtable<String, ArrayList<Properties>> templateGroupCategoryMappings = new Hashtable<String, ArrayList<Properties>>();

            if (fcComponentJsonObject.has("tempGroupMap")) {
                JSONArray tempGroupMap = fcComponentJsonObject.getJSONArray("tempGroupMap");
                for (int i = 0; i < tempGroupMap.length(); i++) {
                    JSONObject tempGroupJsonObj = tempGroupMap.getJSONObject(i);

                    // The group's "label" becomes the table key, so a later group with the same
                    // label replaces the earlier group's list.
                    ArrayList<Properties> layoutList = new ArrayList<Properties>();
                    String layoutGroupName = tempGroupJsonObj.getString("label");

                    JSONArray layoutListJson = tempGroupJsonObj.getJSONArray("optionList");
                    for (int j = 0; j < layoutListJson.length(); j++) {
                        JSONObject layoutObj = layoutListJson.getJSONObject(j);
                        Properties layout = new Properties();
                        layout.setProperty("label", layoutObj.getString("LAYOUT_NAME"));
                        layout.setProperty("value", String.valueOf(layoutObj.getLong("LAYOUT_ID")));
                        layout.setProperty("DEFAULT_VALUE", String.valueOf(layoutObj.getLong("DEFAULT_VALUE")));
                        layout.setProperty("TEMPLATE_GROUP", String.valueOf(layoutObj.getLong("TEMPLATE_GROUP")));
                        layout.setProperty("TEMPLATE_GROUP_NAME", layoutObj.getString("TEMPLATE_GROUP_NAME"));
                        // Each default layout overwrites selectedValue, so the last one seen wins:
                        // defaults 5 and then 9 leave 9.
                        Boolean isDefaultLayout = layoutObj.getBoolean("IS_DEFAULT_LAYOUT");
                        if (isDefaultLayout) {
                            selectedValue = layoutObj.getLong("LAYOUT_ID");
                        }
                        layout.setProperty("IS_DEFAULT_LAYOUT",String.valueOf(layoutObj.getBoolean("IS_DEFAULT_LAYOUT")));
                        layoutList.add(layout);
                    }
                    templateGroupCategoryMappings.put(layoutGroupName, layoutList);
                }
            }
            // Assigned only after every group has parsed, so a JSONException inside the loop keeps
            // the previous table, though selectedValue may already have changed.
            this.templateGroupMappings = templateGroupCategoryMappings;
            // A non-zero "selectedValue" overrides the default-layout choice. Defaults that give 9
            // plus a "selectedValue" of 7 end at 7, while a "selectedValue" of 0 keeps 9.
            if (fcComponentJsonObject.has("selectedValue") && fcComponentJsonObject.getLong("selectedValue") != 0) {
                this.selectedValue = fcComponentJsonObject.getLong("selectedValue");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                for (int i = 0; i < valueArray.length(); i++) {
                    JSONObject admpInputJsonObj = valueArray.getJSONObject(i);
                    String inputName = admpInputJsonObj.getString("name");
                    // Only inputs named "template" or "hideFromAddrList", compared
                    // case-insensitively, change the selection. Multi-valued inputs are skipped.
                    if (inputName.equalsIgnoreCase("template") || inputName.equalsIgnoreCase("hideFromAddrList")) {
                        AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                        if (!admpInput.getIsMultiple()) {
                            boolean isValueInList = false;
                            // An empty value is treated as id 0, which selects an option only if
                            // one has the value "0".
                            String id = !admpInput.getValue().isEmpty() ? admpInput.getValue() : "0";
                            Integer ruleTemplteId = Integer.valueOf(id);

                            if (fcOptionList.size() > 0) {
                                // Every option is rewritten: those whose numeric value equals the
                                // rule's id are selected and the rest are deselected. With options
                                // "5" and "12" and a rule value of "12", only "12" ends up
                                // selected. A non-numeric value throws NumberFormatException,
                                // which is caught below and stops processing of the later
                                // fieldValues.
                                for (FcOption fcOption : fcOptionList) {
                                    Integer templateId = Integer.valueOf(fcOption.getValue());
                                    if (templateId.compareTo(ruleTemplteId) == 0) {
                                        fcOption.setIsSelected(true);
                                        isValueInList = true;
                                    } else {
                                        fcOption.setIsSelected(false);
                                    }

                                }
                            }
                            // When no option matches, every option ends up deselected, but
                            // selectedValue keeps its earlier id.
                            if (isValueInList) {
                                selectedValue = Long.valueOf(ruleTemplteId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject() {
        JSONObject fcDropDownJsonObject = new JSONObject();
        try {
            JSONArray fcOptionArray = new JSONArray();
            JSONArray templateGroupMappingsArray = new JSONArray();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption fcOption = fcOptionList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
            fcDropDownJsonObject.put("FcOption", fcOptionArray);
            fcDropDownJsonObject.put("name", this.getName());

            // After an init that completes, the table is non-null even when empty, so
            // "tempGroupMap" and "selectedValue" are written. Hashtable has no fixed key order, so
            // groups may come out in a different order than they went in.
            if (this.templateGroupMappings != null) {
                for (String key : templateGroupMappings.keySet()) {
                    JSONObject tempGroupMap = new JSONObject();
                    tempGroupMap.put("label", key);

                    ArrayList<Properties> layoutList = templateGroupMappings.get(key);
                    JSONArray options = new JSONArray();
                    // Each layout is put in as its stored Properties object. For layouts built by
                    // init, these carry label, value, DEFAULT_VALUE, TEMPLATE_GROUP,
                    // TEMPLATE_GROUP_NAME and IS_DEFAULT_LAYOUT.
                    for (Properties layout : layoutList) {
                        options.put(layout);
                    }

                    tempGroupMap.put("optionList", options);
                    templateGroupMappingsArray.put(tempGroupMap);
                }
                fcDropDownJsonObject.put("tempGroupMap", templateGroupMappingsArray);
                fcDropDownJsonObject.put("selectedValue", selectedValue);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fcDropDownJsonObject;
    }
    
    /**
     * @param moduleName the moduleName to set
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
    
    /**
     * @return the moduleName
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Groups the given layouts by their TEMPLATE_GROUP_NAME.
     */
    public void setTemplateGroupMappings(ArrayList<Properties> layoutList) {
        // Layouts are added by reference in list order, so each group keeps the order of the
        // input. Hashtable rejects a null key, so a layout without TEMPLATE_GROUP_NAME makes
        // containsKey throw. Unlike init, this leaves selectedValue and the option list untouched.
        Hashtable<String, ArrayList<Properties>> templateGroupCategoryMappings = new Hashtable<String, ArrayList<Properties>>();

        for (int k = 0; k < layoutList.size(); k++) {
            String lName = layoutList.get(k).getProperty("TEMPLATE_GROUP_NAME");
            Long lId = (Long) layoutList.get(k).get("LAYOUT_ID");
            if (!templateGroupCategoryMappings.containsKey(lName)) {
                ArrayList<Properties> temp = new ArrayList<Properties>();
                temp.add(layoutList.get(k));
                templateGroupCategoryMappings.put(lName, temp);
            } else {
                ArrayList<Properties> temp = templateGroupCategoryMappings.get(lName);
                temp.add(layoutList.get(k));
            }
        }
        this.templateGroupMappings = templateGroupCategoryMappings;
    }

}
