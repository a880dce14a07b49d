/*
 * Passes the input object through as DATA, under the fixed summary component name, provided it
 * holds a ROWS array. Otherwise it logs at INFO and returns an empty model.
 */
package com.calvodex.ads.fw.dashboard.modules;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.dashboard.DashboardWidgetTypes;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SummaryComponentGenerator implements ComponentGenerator {
    private static Logger logger = Logger.getLogger("ADSLogger");
    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) {
        JSONObject componentModel = new JSONObject();
        try{
            // throws when ROWS is missing, leaving the model empty
            jsonObject.getJSONArray("ROWS");
            // The input object itself is stored rather than a copy, so any later change to it
            // shows in the model.
            componentModel.put("DATA", jsonObject);
            componentModel.put("responseType", "JSON");
            // Unlike the other generators, COMP_ID is not consulted, so the name is always the
            // summary default.
            componentModel.put("NAME", DashboardWidgetTypes.SUMMARY.getDefaultClientComponentName());
        }catch(Exception e){
            logger.log(Level.INFO,"Exception in generating summary component",e);
        }
        return componentModel;
    }
}
