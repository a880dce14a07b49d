/*
 * Checks one value against a list of JSON rule objects and stops at the first rule that fails.
 * Each rule supplies a method name, an optional class name, an error message key and optional
 * params. The class is loaded through WhitelistedReflectionHandler and created with its
 * no-argument constructor. The named method is called with the value and params. A false result
 * becomes a failed ResultModel carrying the translated message.
 */
package com.calvodex.ads.fw.criteriabuilder.service.validationService;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.criteriabuilder.modal.ResultModel;
import com.calvodex.ads.fw.criteriabuilder.modal.ValidationError;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ValidationHandler {
    public static ResultModel validate(List<JSONObject> validations, Object value) throws Exception{
        for (JSONObject validation : validations) {
            // With org.json, getString throws JSONException when the key is absent, so a rule
            // without methodName or errorMessage aborts the whole call instead of failing
            // validation.
            String validatorMethod=validation.getString("methodName");
            // A rule without className is resolved against ValidationUtil; only ValidationUtil
            // is put in the allow-list passed to forName.
            String validatorClass=validation.optString("className","com.calvodex.ads.fw.criteriabuilder.service.validationService.ValidationUtil");
            String errorMessage=validation.getString("errorMessage");
            JSONObject params=validation.optJSONObject("params",new JSONObject());

            WhitelistedReflectionHandler reflectionHandler=new WhitelistedReflectionHandler();
            HashSet<String> safeList=new HashSet<>();
            safeList.add("com.calvodex.ads.fw.criteriabuilder.service.validationService.ValidationUtil");
            Class<?> clazz = reflectionHandler.forName(validatorClass,safeList);
            Object instance = clazz.getDeclaredConstructor().newInstance();
            // Only a public method whose parameters are exactly (Object, JSONObject) is found; any
            // other signature raises NoSuchMethodException out of validate.
            Method method = clazz.getMethod(validatorMethod, Object.class, JSONObject.class);
            // invoke boxes the primitive boolean returned by the ValidationUtil methods, so the
            // cast to Boolean holds for them.
            Boolean result = (Boolean) method.invoke(instance, value, params);
            //if false set error message
            if(!result){
                // errorMessage is used as an i18n key with no arguments, and later rules are never
                // evaluated.
                return new ResultModel(false,new ValidationError(I18NUtil.getMessage(errorMessage, new String[0])));
            }
        }
        // Success still carries a ValidationError, with an empty message.
        return new ResultModel(true,new ValidationError(""));
    }
}
