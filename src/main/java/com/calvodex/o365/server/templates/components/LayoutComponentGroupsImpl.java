package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.templates.TemplateComponentGroupsImpl;
import com.calvodex.o365.server.db.ColumnDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Template component group for the layout forms. It builds its child groups by reflection, reads
 * and saves field values, and emits a localized JSON definition. Children are created in
 * constructChildren and given the parent's template, account, user, value map, resource bundle and
 * the same non-delegation map before init runs. childrenToJSON then serializes them and flags
 * non-delegated ones.
 */
public class LayoutComponentGroupsImpl extends TemplateComponentGroupsImpl {


    /**
     * Value of usageScope; TEMPLATE_SCOPE is also the default, and only TEMPLATE_RULES_SCOPE
     * changes how saveValue writes.
     */
    public static final int TEMPLATE_SCOPE = 0;
    public static final int TEMPLATE_RULES_SCOPE = 1;

    Long accountId = null;
    int usageScope = 0;

    public static final String BASE_PACKAGE = "com.calvodex.o365.server.management.components";

    /**
     * Keyed by a field's unique id. Children are handed this same map instance, so one map is read
     * by the whole tree.
     */
    HashMap<Long, HashSet<Long>> nonDelegatedUIComponentsDefsVsValues = new HashMap<Long, HashSet<Long>>();

    public void setUsageScope(int usageScope) {
        this.usageScope = usageScope;
    }

    public void setFieldId(Long fieldId) {
        this.fieldGroupId = fieldId;
    }

    public void setNonDelegatedUIComponentsDefsVsValues(HashMap<Long, HashSet<Long>> nonDelegatedUIComponentsDefsVsValues) {
        this.nonDelegatedUIComponentsDefsVsValues = nonDelegatedUIComponentsDefsVsValues;
    }

    public void constructChildren(DataObject compDefn, String compHandler, Long fieldGroupId) throws Exception {
        // The handler class must be a LayoutComponentGroupsImpl subclass with a public no-argument
        // constructor. Otherwise an exception reaches the caller.
        LayoutComponentGroupsImpl child = getComponent(compHandler);
        child.setTemplateId(this.templateId);
        child.setAccountId(accountId);
        child.setUserId(this.userId);
        child.setNonDelegatedUIComponentsDefsVsValues(nonDelegatedUIComponentsDefsVsValues);
        child.setValueMapId(this.valueMapId);
        child.setResourceBundler(rb);
        // Called after all setters, so the copied context is already in place when the child
        // initializes.
        child.init(compDefn, fieldGroupId);
        this.childComponentGroups.add(child);
    }

    public static LayoutComponentGroupsImpl getComponent(String handlerClass) throws Exception {
        if (StringUtils.isNotBlank(handlerClass)) {
            return (LayoutComponentGroupsImpl) Class.forName(handlerClass).getConstructor().newInstance();
        } else {
            return new LayoutComponentGroupsImpl();
        }
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void init(Long parentFieldGroupId, Long fieldGroupId) {
        this.parentFieldGroupId = parentFieldGroupId;
        this.init(fieldGroupId);
    }

    public JSONArray childrenToJSON(ArrayList childComponentGroups) {
        JSONArray childGroups = new JSONArray();
        try {
            // Walks the children collected by constructChildren. An exception stops the loop and
            // returns only the groups added so far.
            for (Object childFieldGroup : this.childComponentGroups) {
                JSONObject childGroup = ((LayoutComponentGroupsImpl) childFieldGroup).toJSON();
                Long uniqueId = childGroup.getLong("FIELD_ID");
                String optionsField = childGroup.has("SELECT_FIELDS") ? "SELECT_FIELDS" :
                        childGroup.has("RADIO_FIELDS") ? "RADIO_FIELDS" : null;
                // A child is flagged non-delegated when its id maps to an empty set, or when its
                // select or radio options array is empty. An id absent from the map is not flagged
                // by the first test.
                if (this.nonDelegatedUIComponentsDefsVsValues.containsKey(uniqueId) && this.nonDelegatedUIComponentsDefsVsValues.get(uniqueId).size() == 0 ||
                        optionsField != null && childGroup.getJSONArray(optionsField).length() == 0) {
                    childGroup.put("IS_NON_DELEGATED", true);
                }
                childGroups.put(childGroup);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return childGroups;
    }

    public String getValue(DataObject valueDO) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            Row compDefnRow = valueDO.getRow("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), this.fieldGroupId, 0));
            if (row != null) {
                String value;
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName == null) {
                    value = row.get("VALUE").toString();
                    // The column's data type decides whether the stored text is normalized. A
                    // missing definition row throws and falls back to this.value.
                    switch (ColumnDataType.getColumnDataType((Long) compDefnRow.get("DATA_TYPE"))) {
                        case TRUE_OR_FALSE:
                        case ENABLED_OR_DISABLED:
                        case TRUE_OR_FALSE_NA:
                        case ENABLED_OR_DISABLED_NA:
                        case SINGLE_SELECT:
                            // Boolean-like and single-select values are normalized. "$TRUE" or
                            // "True" becomes "true", and "$false" becomes "false". Any other text,
                            // such as an option id, passes through unchanged.
                            if ("$true".equalsIgnoreCase(value) || Boolean.valueOf(value)) {
                                value = "true";
                            } else if ("$false".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                                value = "false";
                            }
                            break;
                        default:
                            return value;
                    }
                    return value;
                }

                // Only the first data-table row linked to this field is read.
                Row valueRow = valueDO.getRow(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                if (valueRow != null) {
                    return valueRow.get("VALUE").toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDo, String value, String valueDisplayName) {
        try {
            // In rules scope the value row is added directly rather than through the parent's
            // save. The FIELD_VALUES_ID the new row holds is returned.
            if (usageScope == TEMPLATE_RULES_SCOPE) {
                Row row = new Row("ADSTemplateFieldValues");
                row.set("TEMPLATE_COMP_UNIQUE_ID", this.fieldGroupId);
                row.set("FIELD_VALUE_MAP_ID", this.valueMapId);
                row.set("VALUE", value);
                valueDo.addRow(row);
                return row.get("FIELD_VALUES_ID");
            }
            return super.saveValue(valueDo, value, valueDisplayName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            result.put("LABEL", getReplacedLabel());
            if (extendedProperties != null) {
                // Extended properties are nested as a JSON object, and are omitted when unset.
                result.putOpt("EXTENDED_PROPERTIES", new JSONObject(extendedProperties));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces an I18n tag in the label with its value from the resource bundle,
     * eg. label -> {{license-management.global}} is replaced with the bundle value
     * of license-management.global, keeping any text around the tag.
     * A label without a tag is looked up in the resource bundle as a whole.
     * On failure the label is returned unchanged.
     */
    private String getReplacedLabel() {
        if (StringUtils.isBlank(label)) {
            return label;
        }
        // The "start" group is greedy, so with several tags only one is replaced. The key must
        // begin with a lowercase letter or a dot.
        Pattern pattern = Pattern.compile("(?<start>.*)\\{\\{(?<i18n>[a-z.].*)\\}\\}(?<end>.*)");
        Matcher matcher = pattern.matcher(label);
        try {
            if (matcher.matches()) {
                return matcher.group("start") + getI18nString(matcher.group("i18n")) + matcher.group("end");
            } else {
                // A label without a tag is treated as a bundle key as a whole. A missing key
                // throws and the label is returned unchanged.
                return rb.getString(label);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return label;
    }

    public JSONObject getFormatDetails(JSONObject result) {
        return result;
    }

    public boolean validate(String leftValue, int queryConst, String rightValue) {
        // Codes 0 and 1 compare the whole strings case-sensitively. 10 to 13 test prefix, suffix,
        // containment and non-containment. Any other code returns false. Both values must be
        // non-null.
        switch (queryConst) {
            case 0:
                return leftValue.equals(rightValue);

            case 1:
                return !leftValue.equals(rightValue);

            case 8: {
                // Any overlap between the comma-separated items matches, ignoring case. For
                // example, "a,B" against "b,c" is true.
                String[] left = leftValue.split(",");
                String[] right = rightValue.split(",");
                for (String str : left) {
                    for (String rstr : right) {
                        if (str.equalsIgnoreCase(rstr)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            case 9: {
                // The inverse of code 8. "a,B" against "b,c" is false, because "B" equals "b"
                // ignoring case.
                String[] left = leftValue.split(",");
                String[] right = rightValue.split(",");
                for (String str : left) {
                    for (String rstr : right) {
                        if (str.equalsIgnoreCase(rstr)) {
                            return false;
                        }
                    }
                }
                return true;
            }

            case 10:
                return leftValue.startsWith(rightValue);

            case 11:
                return leftValue.endsWith(rightValue);

            case 12:
                return leftValue.contains(rightValue);

            case 13:
                return !leftValue.contains(rightValue);

        }

        return false;
    }

    boolean isEmptyValue() {
        return this.value == null || this.value.isEmpty();
    }

}
