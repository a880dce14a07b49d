/*
 * Converts a Properties record into a single JSON string, using each key's toString as the field
 * name and storing each value as it is. The result is returned as a one-element list.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.profile_transformer;

import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class APFDiscADHandlerHook extends com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscADHandlerHook implements APFDiscHandlerHook.DataSubscriber {

    @Override
    public List<String> getTransformedData(Object data){
        // The input must be a Properties instance; any other type fails this cast with a
        // ClassCastException.
        Properties Properties = (Properties) data;
        JSONObject jsonData = new JSONObject();
        Properties.forEach((k,v) -> jsonData.put(k.toString(), v));
        return Collections.singletonList(jsonData.toString());
    }
}
