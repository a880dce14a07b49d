/*
 * Base type that every component handler created by Template.componentToJSON must extend: it holds
 * the display and input settings of one field group, declares the init, JSON and value methods
 * each handler supplies, and provides a shared resource bundle lookup and a condition check on
 * field values. Callers set the bundle, template id and disable flag before init, and
 * getResourceBundle loads the shared I18N bundle on demand when none was set.
 */
package com.calvodex.ads.fw.templates;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TemplateComponentGroups implements TemplateConstants {

    protected static Logger logger = Logger.getLogger("ADSLogger");

    public Boolean isInitCompleted = Boolean.FALSE;

    public Long fieldGroupId;

    public Long parentFieldGroupId = -1L;

    public String label;

    public String helpText;

    public boolean isEnabled;

    public boolean isVisible;

    public boolean isMandatory;

    public boolean isReadOnly = false;

    public Long priority;

    public ArrayList childComponentGroups = new ArrayList<>();

    public Long userId = null;

    public Long templateId = null;

    public String htmlTagName;

    public String styleClasses;

    public String emberComponent;

    public String componentHandler;

    public String margin;

    public String padding;

    public String border;

    public String inlineStyles;

    public String placeHolder;

    public String toolTip;

    public String inputFieldType;

    public String value;

    public String paramName;

    public Long dataType;

    public String macros;

    public String extendedProperties;

    public String paramDisplayName;

    public String dataTableName = null;

    public Long valueMapId = null;

    public Long formatId = null;

    public boolean disableAllComps = false;

    protected ADSResourceBundle rb;

    public abstract void setDisableAllComps(boolean disableAllComps);

    public abstract boolean getDisableAllComps();

    public abstract void setFieldId(Long fieldId);

    public abstract void setValueMapId(Long valueMapId);

    public abstract void setDataTableName(String dataTableName);

    public abstract void init(Long fieldId);

    public abstract void init(Long fieldId, Long valueMapId);

    @Override
    public abstract String toString();

    public abstract JSONObject toJSON();

    public abstract String getValue(DataObject templateDO);

    public abstract Object saveValue(DataObject trackerDO, String tableName, String templateValue);

    public abstract void init(DataObject compDO, Long fieldGroupId);

    public abstract void constructChildren(DataObject compDO, String compHandler, Long fieldGroupId) throws Exception;

    public abstract JSONArray childrenToJSON(ArrayList childComponentGroups);

    public abstract String getDisplayValue(DataObject compDO);

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setResourceBundler(ADSResourceBundle rb) {
        this.rb = rb;
    }

    /**
     * Caches the bundle once loaded; if loading throws, it logs, returns null and tries again on
     * the next call.
     */
    public ADSResourceBundle getResourceBundle() {
        try {
            if (rb == null) {
                rb = I18N.getInstance().getBundle();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return rb;
    }

    /**
     * Blank keys, null included, come back unchanged without touching the bundle; any other key is
     * looked up in the bundle from getResourceBundle.
     */
    public String getI18nString(String i18nKey) {
        if (StringUtils.isBlank(i18nKey)) {
            return i18nKey;
        }
        return this.getResourceBundle().getString(i18nKey);
    }

    public void setFormatId(Long formatId) {
        this.formatId = formatId;
    }
    
    /**
     * Compares value against the entry under this handler's paramName in values; a missing entry
     * reads as an empty string, so code 0 then matches only an empty value and code 10 matches any
     * value.
     */
    public boolean validateValues(String value,int queryConst,JSONObject values) {
        String rightValue = values.optString(paramName);
        return validate(value, queryConst, rightValue);
    }

    /**
     * Lowercases both sides first, so every comparison ignores case, and neither side may be null.
     * Codes: 0 equal, 1 not equal, 10 starts with, 11 ends with, 12 contains, 13 does not contain,
     * 8 and 9 list overlap; any other code returns false.
     */
    public boolean validate(String leftValue, int queryConst, String rightValue) {
        leftValue = leftValue.toLowerCase();
        rightValue = rightValue.toLowerCase();
        switch (queryConst) {
            case 0: {
                return leftValue.equals(rightValue);
            }
            case 1: {
                return !leftValue.equals(rightValue);
            }
            case 10: {
                return leftValue.startsWith(rightValue);
            }
            case 11: {        
                return leftValue.endsWith(rightValue);
            }
            case 12: {         
                return leftValue.contains(rightValue);
            }
            case 13: {     
                return !leftValue.contains(rightValue);
            }
            case 8: { 
                // Comma separated lists match if any entry is shared
                String[] left = leftValue.split(",");
                String[] right = rightValue.split(",");
                for(String str : left){
                    for(String rstr : right){
                        if(str.equalsIgnoreCase(rstr)){
                            return true;
                        }
                    }
                }
                return false;
            }
            case 9:{
                // Comma separated lists match only if no entry is shared
                String[] leftr = leftValue.split(",");
                String[] rightr = rightValue.split(",");
                for(String str : leftr){
                    for(String rstr : rightr){
                        if(str.equalsIgnoreCase(rstr))
                            return false;
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }
            
            
}
