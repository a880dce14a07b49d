/*
 * Converts a storage limit between three forms: a JSON object with the keys IssueWarningQuota,
 * ProhibitSendQuota, ProhibitSendReceiveQuota and RetainDeletedItems, the template UI components
 * whose parameter names match those keys, and per-app attribute maps keyed by attribute id.
 * fillUIComponentValues pushes the JSON into the UI components, and getUIComponentValues rebuilds
 * the JSON from them. Both methods also write the shared value field. A native value replaces the
 * template value only while that value is unset or has no warning quota. getAttributeValue and
 * setAttributeValue add or strip a KB suffix on the three quota fields, and isModified compares
 * the four keys as strings.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentFields;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageLimitComponent extends TemplateComponent implements APFTemplateComponentInterface {
    @Override
    public void fillComponentNativeValues(Object value) throws DataAccessException {
        // The native value is recorded on every call, even when the current template value is
        // kept.
        this.nativeValue = value;
        // With no template value yet, the native value becomes the UI, client and template value
        // in one step.
        if (this.value == null) {
            this.fillUIComponentValues(value);
            this.toClientValue = value;
            this.templateValue = value;
        } else {
            JSONObject storageLimit = (JSONObject) this.value;
            // A template value whose IssueWarningQuota is missing or empty counts as not filled
            // in, so the native value replaces it. Any other template value is left as it was.
            if (!storageLimit.has("IssueWarningQuota") || storageLimit.getString("IssueWarningQuota").equals("")) {
                this.fillUIComponentValues(value);
                this.toClientValue = value;
                this.templateValue = value;
            }
        }
    }

    @Override
    public void fillUIComponentValues(Object value) {
        ArrayList<TemplateUIComponent> allLayoutList = this.getAllUIComponents();
        JSONObject storageLimit = (JSONObject) value;
        // A null value leaves both the UI components and this.value unchanged, because it returns
        // before the assignment below.
        if (storageLimit == null) {
            return;
        }
        this.value = value;
        // With a null default, optString yields null for a missing key. A parameter absent from
        // the JSON is therefore set to null on its UI component, not left as it was.
        String issueWarning = storageLimit.optString("IssueWarningQuota", null);
        String prohibitSend = storageLimit.optString("ProhibitSendQuota", null);
        String prohibitSendReceive = storageLimit.optString("ProhibitSendReceiveQuota", null);
        String deletedItems = storageLimit.optString("RetainDeletedItems", null);
        for (TemplateUIComponent templateUIComponent : allLayoutList) {
            String paramName = templateUIComponent.paramName;
            // UI components without a parameter name have no storage limit key and are skipped.
            if (paramName == null) {
                continue;
            }
            if (paramName.equals("IssueWarningQuota")) {
                templateUIComponent.setValue(issueWarning);
            } else if (paramName.equals("ProhibitSendQuota")) {
                templateUIComponent.setValue(prohibitSend);
            } else if (paramName.equals("ProhibitSendReceiveQuota")) {
                templateUIComponent.setValue(prohibitSendReceive);
            } else if (paramName.equals("RetainDeletedItems")) {
                templateUIComponent.setValue(deletedItems);
            }
        }
    }

    /**
     * Reads the four parameters back from the given layout list, starting each at an empty string
     * so a parameter not found stays empty. Stores the rebuilt JSON as this.value before returning
     * it. If a parameter appears twice, its last occurrence wins.
     */
    protected Object getUIComponentValues(ArrayList<TemplateUIComponent> layoutList) {
        String issueWarning = "";
        String prohibitSend = "";
        String prohibitSendReceive = "";
        String deletedItems = "";
        JSONObject uiStorageLimit = null;
        for (TemplateUIComponent templateUIComponent : layoutList) {
            String paramName = templateUIComponent.paramName;
            if (paramName == null) {
                continue;
            }
            if (paramName.equals("IssueWarningQuota")) {
                issueWarning = templateUIComponent.value;
            } else if (paramName.equals("ProhibitSendQuota")) {
                prohibitSend = templateUIComponent.value;
            } else if (paramName.equals("ProhibitSendReceiveQuota")) {
                prohibitSendReceive = templateUIComponent.value;
            } else if (paramName.equals("RetainDeletedItems")) {
                deletedItems = templateUIComponent.value;
            }
        }
        uiStorageLimit = new JSONObject();
        uiStorageLimit.put("IssueWarningQuota", issueWarning);
        uiStorageLimit.put("ProhibitSendQuota", prohibitSend);
        uiStorageLimit.put("ProhibitSendReceiveQuota", prohibitSendReceive);
        uiStorageLimit.put("RetainDeletedItems", deletedItems);
        this.value = uiStorageLimit;
        return uiStorageLimit;
    }

    @Override
    public boolean isModified(Object attributeValue, Object nativeValue) {
        // attributeValue must be a JSONObject. nativeValue is reparsed from its string form, so it
        // may be a JSONObject or JSON text.
        JSONObject jsonStorageLimit = (JSONObject) attributeValue;
        JSONObject jsonDirectoryData = null;
        if (nativeValue != null) {
            jsonDirectoryData = new JSONObject(nativeValue.toString());
        }
        // Without a native value, only a non-empty IssueWarningQuota counts as a change, and the
        // other three keys are not looked at.
        if (nativeValue == null) {
            if (attributeValue != null && !jsonStorageLimit.optString("IssueWarningQuota", "").equals("")) {
                return true;
            }
            return false;
        }
        if (attributeValue != null) {
            // Each key is compared as a string, with a missing key read as empty. So
            // {"ProhibitSendQuota":""} and {} compare equal, while "2048" against "2048KB" counts
            // as changed.
            boolean isProhibitSendChanged = !jsonStorageLimit.optString("ProhibitSendQuota", "")
                    .equals(jsonDirectoryData.optString("ProhibitSendQuota", ""));
            boolean isIssueWarningChanged = !jsonStorageLimit.optString("IssueWarningQuota", "")
                    .equals(jsonDirectoryData.optString("IssueWarningQuota", ""));
            boolean isProhibitSendReceiveChanged = !jsonStorageLimit.optString("ProhibitSendReceiveQuota", "")
                    .equals(jsonDirectoryData.optString("ProhibitSendReceiveQuota", ""));
            boolean isDeletedItemsChanged = !jsonStorageLimit.optString("RetainDeletedItems", "")
                    .equals(jsonDirectoryData.optString("RetainDeletedItems", ""));
            if (!isIssueWarningChanged && !isDeletedItemsChanged && !isProhibitSendChanged
                    && !isProhibitSendReceiveChanged) {
                return false;
            }
            return true;
        }
        // A null attribute value against an existing native value is treated as modified.
        return true;
    }

    @Override
    public HashMap<Long, Object> getAttributeValue(HashMap<Long, Object> attributeValueMap, String valueType)
            throws DataAccessException {
        // The value selected by valueType must be a JSONObject. Each app's ATTRIBUTES entries must
        // carry ATTRIBUTE_ID and ATTRIBUTE_TYPE.
        Object value = this.getComponentValueType(valueType);
        JSONObject jsonValue = (JSONObject) value;
        ArrayList<JSONObject> appList = ((APFTemplateComponentFields) this.getTemplateComponentService()
                .getTemplateComponentFields(this)).appList;
        for (JSONObject apps : appList) {
            JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
            for (Object attribute : attributes) {
                Long attributeId = ((JSONObject) attribute).getLong("ATTRIBUTE_ID");
                String attributeType = ((JSONObject) attribute).getString("ATTRIBUTE_TYPE");
                // The three quota types get this unit appended, so an IssueWarningQuota of 2048 is
                // stored as 2048KB. RetainDeletedItems is passed without it.
                String size = "KB";
                // Attribute types are matched verbatim against these literals, and any other type
                // adds nothing to the map.
                switch (attributeType) {
                    case "ISSUE_WARNING_QUOTA":
                        String warningQuotaValue = jsonValue.optString("IssueWarningQuota");
                        // optString returns an empty string for a missing key. An absent or empty
                        // quota therefore adds no entry and leaves any existing entry for that id
                        // untouched.
                        if (!StringUtil.isNullOrEmpty(warningQuotaValue)) {
                            attributeValueMap.put(attributeId, warningQuotaValue + size);
                        }
                        break;
                    case "PROHIBIT_SEND_QUOTA":
                        String prohibitSendValue = jsonValue.optString("ProhibitSendQuota");
                        if (!StringUtil.isNullOrEmpty(prohibitSendValue)) {
                            attributeValueMap.put(attributeId, prohibitSendValue + size);
                        }
                        break;
                    case "PROHIBIT_SEND_REVEIVE_QUOTA":
                        String prohibitSendReceiveValue = jsonValue.optString("ProhibitSendReceiveQuota");
                        if (!StringUtil.isNullOrEmpty(prohibitSendReceiveValue)) {
                            attributeValueMap.put(attributeId, prohibitSendReceiveValue + size);
                        }
                        break;
                    case "RETAIN_DELETED_ITEMS_FOR":
                        String retainDeletedItemsfor = jsonValue.optString("RetainDeletedItems");
                        if (!StringUtil.isNullOrEmpty(retainDeletedItemsfor)) {
                            attributeValueMap.put(attributeId, retainDeletedItemsfor);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return attributeValueMap;
    }

    @Override
    public void setAttributeValue(HashMap<Long, Object> attributeValueMap, String type) throws Exception {
        ArrayList<JSONObject> appList = ((APFTemplateComponentFields) this.getTemplateComponentService()
                .getTemplateComponentFields(this)).appList;
        for (JSONObject apps : appList) {
            // A fresh JSON value is built for each app and written through updateComponentValue,
            // giving one update per app in appList order.
            JSONObject value = new JSONObject();
            JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
            for (Object attribute : attributes) {
                Long attributeId = ((JSONObject) attribute).getLong("ATTRIBUTE_ID");
                String attributeType = ((JSONObject) attribute).getString("ATTRIBUTE_TYPE");
                if (attributeType.equals("ISSUE_WARNING_QUOTA")) {
                    // Every occurrence of KB is removed from the stored text, turning 2048KB back
                    // into 2048. A missing map entry gives null in place of a quota.
                    value.put("IssueWarningQuota",
                            attributeValueMap.get(attributeId) != null
                                    ? attributeValueMap.get(attributeId).toString().replace("KB", "")
                                    : null);
                } else if (attributeType.equals("PROHIBIT_SEND_QUOTA")) {
                    value.put("ProhibitSendQuota",
                            attributeValueMap.get(attributeId) != null
                                    ? attributeValueMap.get(attributeId).toString().replace("KB", "")
                                    : null);
                } else if (attributeType.equals("PROHIBIT_SEND_REVEIVE_QUOTA")) {
                    value.put("ProhibitSendReceiveQuota",
                            attributeValueMap.get(attributeId) != null
                                    ? attributeValueMap.get(attributeId).toString().replace("KB", "")
                                    : null);
                } else if (attributeType.equals("RETAIN_DELETED_ITEMS_FOR")) {
                    // RetainDeletedItems is copied as stored, with no unit removed, matching
                    // getAttributeValue, which adds none.
                    value.put("RetainDeletedItems", attributeValueMap.get(attributeId));
                }
            }
            this.updateComponentValue(type, value);
        }
    }
}
