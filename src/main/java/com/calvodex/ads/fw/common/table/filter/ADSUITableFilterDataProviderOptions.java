package com.calvodex.ads.fw.common.table.filter;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the classes that give the choices of a table's column filters: each filter is a
 * public static method of the subclass that takes the request and returns the options.
 */
public class ADSUITableFilterDataProviderOptions {

    /** Calls the filter method of that name on the options class with the request. */
    public JSONArray getFilterData(Class<?> optionsClass, String filterMethod, JSONObject request) throws Exception {
        if (!ADSUITableFilterDataProviderOptions.class.isAssignableFrom(optionsClass)) {
            throw new IllegalArgumentException(optionsClass.getName() + " does not give table filter options");
        }
        // Only a public method with exactly one JSONObject parameter is found. Invoking with null
        // needs it static, and the result must be a JSONArray.
        Method method = optionsClass.getMethod(filterMethod, JSONObject.class);
        return (JSONArray) method.invoke(null, request);
    }
}
