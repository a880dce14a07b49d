package com.calvodex.wsmfw.apf.templates;

import com.calvodex.ads.fw.common.templates.TemplateComponentFields;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class stores the component object related to configurations specific to APF
 */
public class APFTemplateComponentFields extends TemplateComponentFields {
    /**
     * Entries are raw JSON objects and start empty.
     */
    public ArrayList<JSONObject> appList = new ArrayList<JSONObject>();
    public Boolean hasMandatoryFields;
}
