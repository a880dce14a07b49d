/*
 * Caches, for each template category, the arrays of rule condition fields and rule result fields
 * that MgmtRuleHandler supplies, inside a lazily created singleton. Both construction and reLoad
 * rebuild the two maps by reading every FcTemplateCategory row. The getters return an empty array
 * for any category that has nothing cached.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public final class MgmtRuleConfigurations implements MgmtRuleConstants {

    /**
     * Keyed by template category id; only categories with a non-null, non-empty array are stored.
     */
    private HashMap<Long, JSONArray> ruleConditionFields = new HashMap<>();

    private HashMap<Long, JSONArray> ruleResultFields = new HashMap<>();
    
    Logger logg = Logger.getLogger("FcLogger");
    private static MgmtRuleConfigurations instance = null;
    private static AdventNetResourceBundle rb = null;

    private MgmtRuleConfigurations() {
        logg.log(Level.INFO," Mgmt Rule Initialization started");
        initRuleFields();
        logg.log(Level.INFO," Mgmt Rule Initialization finished");
    }

    public static MgmtRuleConfigurations getInstance() {
        if (instance == null) {
            // To make thread safe
            synchronized (MgmtRuleConfigurations.class) {
                // check again as multiple threads
                // can reach above step
                if (instance == null) {
                    instance = new MgmtRuleConfigurations();
                }
            }
        }
        return instance;
    }

    private void initRuleFields() {
        // The maps are replaced before any reading starts, so a failed load keeps only the
        // categories processed before the error.
        ruleConditionFields = new HashMap<>();
        ruleResultFields = new HashMap<>();
        try {
            // A null criteria reads every row of the table.
            DataObject dataObject = CommonUtil.getPersistence().get("FcTemplateCategory", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("FcTemplateCategory");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long templateCategoryId = (Long) r.get("TEMPLATE_CATEGORY_ID");
                    JSONArray fieldDetails = MgmtRuleHandler.getMgmtRuleConditionFields(templateCategoryId);
                    if (fieldDetails != null && fieldDetails.length() != 0) {
                        ruleConditionFields.put(templateCategoryId, fieldDetails);
                    }
                    fieldDetails = MgmtRuleHandler.getMgmtRuleResultFields(templateCategoryId);
                    if (fieldDetails != null && fieldDetails.length() != 0) {
                        ruleResultFields.put(templateCategoryId, fieldDetails);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONArray getRuleConditionFields(Long templateCategoryId) {
        if(ruleConditionFields.get(templateCategoryId) != null)
        {
            return ruleConditionFields.get(templateCategoryId);
        }
        // A fresh empty array is returned on each miss, while a hit returns the cached array
        // itself, so a change the caller makes to a hit alters the cache.
        return new JSONArray();
    }

    public JSONArray getRuleResultFields(Long templateCategoryId) {
        if(ruleResultFields.get(templateCategoryId) != null)
        {
            return ruleResultFields.get(templateCategoryId);
        }
        return new JSONArray();
    }

    /**
     * Runs the same full rebuild that the constructor runs.
     */
    public void reLoad() {
        initRuleFields();
    }
}
