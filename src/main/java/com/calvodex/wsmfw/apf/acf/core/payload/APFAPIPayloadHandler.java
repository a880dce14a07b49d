/*
 * Builds the request body for an API call on apiBuilder from an action's input properties. When
 * the URL needs a payload, the builder's body content and the input properties are merged and
 * mapped to entity data through the app entity's attributes. The result is then reshaped by the
 * request structure stored for the URL, if there is one.
 */
package com.calvodex.wsmfw.apf.acf.core.payload;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.api.attribute.APFAttributeHandler;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class APFAPIPayloadHandler {
    /**
     * Leaves its result in apiBuilder's body content, replacing whatever loadBodyContent put
     * there. Callers should read getBodyContent only after this returns.
     */
    public static void constructAPIPayload(APFActionInput actionInput, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception
    {
        apiBuilder.loadBodyContent(actionInput.getProperties());
        JSONObject entityData = new JSONObject((HashMap<String, Object>) apiBuilder.getBodyContent());
        // Without a payload, entityData stays the plain JSON copy of the loaded body content.
        if(urlBuilder.IsPayloadNeeded()) {
            HashMap<Object, Object> bodyContent;
            if (apiBuilder.getBodyContent() == null) {
                bodyContent = actionInput.getProperties();
            }
            else {

                // The copy keeps the builder's own map unchanged. Because putAll runs second, an
                // input property overrides a body-content entry with the same key. For example,
                // body {a=1} plus input {a=2, b=3} gives {a=2, b=3}.
                bodyContent = new HashMap<>((HashMap<Object,Object>) apiBuilder.getBodyContent());
                if(actionInput.getProperties() != null) {
                    bodyContent.putAll(actionInput.getProperties());
                }
            }
            // getEntityData receives the merged map together with the current entityData, and its
            // return value replaces entityData.
            APFAttributeBean attributeBuilder = new APFAttributeBean(actionInput.getAppEntityId()).build();
            entityData = APFAttributeHandler.getEntityData(attributeBuilder, bodyContent, entityData);
        }
        // The stored values for this URL decide the final shape. A null REQUEST_STRUCTURE, or no
        // row at all, keeps entityData as built.
        Row urlValuesRow = (Row) DBUtil.getRowFromTable("APFAPIValues", "URL_ID", actionInput.getURLId());
        if(urlValuesRow != null) {
            String path = (String) urlValuesRow.get("REQUEST_STRUCTURE");
            apiBuilder.setBodyContent(path == null ? entityData : JSONTransformerUtil.transform(path, entityData));
        }
        else {
            apiBuilder.setBodyContent(entityData);
        }
    }
}
