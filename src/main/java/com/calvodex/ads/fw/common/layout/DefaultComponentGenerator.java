/*
 * Component generator that ignores its data model and resource bundles and always produces an
 * empty JSONObject.
 */
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

public class DefaultComponentGenerator implements ComponentGenerator
{

    @Override
    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb)
    {
        return new JSONObject();
    }

}
