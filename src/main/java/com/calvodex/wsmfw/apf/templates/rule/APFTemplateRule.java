/*
 * A template rule that supplies the APF layout data provider and copies a component's attribute
 * values into a JSON map. Each value is stored under the name that rulesAttrList gives for its
 * attribute id.
 */
package com.calvodex.wsmfw.apf.templates.rule;

import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.rules.TemplateRule;
import com.calvodex.wsmfw.apf.templates.APFLayoutDataProvider;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentService;

import java.util.HashMap;

import org.json.JSONObject;

public class APFTemplateRule extends TemplateRule {

    protected LayoutDataProvider getLayoutDataProvider(){
        return new APFLayoutDataProvider();
    }

    @Override
    public void updateAttributeValues(TemplateComponent templateComponent, JSONObject attrVsValue, HashMap<Long, String> rulesAttrList) throws Exception {
        HashMap<Long, Object> attributeIDvsValue = new HashMap<>();
        ((APFTemplateComponentService) templateComponent.getTemplateComponentService()).getAttributeValue(templateComponent, attributeIDvsValue);
        for (Long attributeId : attributeIDvsValue.keySet()) {
            if(rulesAttrList.containsKey(attributeId)) {
                // Attributes missing from rulesAttrList are skipped, and a null value is stored as
                // JSONObject.NULL so its key still appears in the JSON.
                attrVsValue.put(rulesAttrList.get(attributeId), attributeIDvsValue.get(attributeId) != null ? attributeIDvsValue.get(attributeId) : JSONObject.NULL);
            }
        }
    }
}
