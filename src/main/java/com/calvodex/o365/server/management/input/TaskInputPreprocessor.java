/*
 * Builds the parameter object for a management task by merging UI inputs and handler default
 * values into the caller's JSONObject, then filling in derived values. Every processData overload
 * leads to the six-argument version. It expands custom-attribute defaults, copies UI inputs, and
 * runs processField over license-service UI elements and each default. Next it lets the provider's
 * executor adjust the cmdlet parameters and derives the password, SMTP address and URL. Unless
 * templatesRuleProcessed is set, it then applies template rules and UI validation. A Hashtable of
 * generated values is shared by these steps and handed to TemplateRules.validate.
 */
package com.calvodex.o365.server.management.input;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.admin.NamingFormats;
import com.calvodex.o365.server.admin.PasswordPolicy;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.templates.TemplateRules;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskInputPreprocessor {
	private static Logger logger = CommonConstants.logger;
	
	/**
	 * Shorthand that passes no provider, so the executor adjustment step is skipped.
	 */
	public static JSONObject processData(UIInputHandler uiInputHandler, JSONObject inputObj, Boolean generatePassword) {
		return processData(uiInputHandler, inputObj, generatePassword, null);
	}
	
	/**
	 * Turns each CUSTOM_ATTRIBUTES field into plain NCHAR fields appended to the same array, then
	 * drops the original entry. For example, with three fields where index 1 holds two attributes,
	 * the array grows to five and ends with four. The appended entries are NCHAR, so the loop
	 * reaches them without expanding them again.
	 */
	private static void modifyDefaultVals(JSONArray fieldValues) {
		Integer removeIndex = null;
		for(int i=0; i<fieldValues.length(); i++) {
			JSONObject field = fieldValues.getJSONObject(i);
			String paramValue = field.optString("VALUE");
			int paramDataType = field.getInt("DATA_TYPE");
			if (ColumnDataType.getColumnDataType(paramDataType) == ColumnDataType.CUSTOM_ATTRIBUTES) {
				// Removal waits until after the loop so earlier indexes stay valid while entries
				// are being appended.
				removeIndex = i;
				JSONArray customAttrs = new JSONArray(paramValue);
				int attrLength = customAttrs.length();
				for(int itr=0; itr<attrLength; itr++) {
					JSONObject custAttr = customAttrs.getJSONObject(itr);
					// Each custom attribute becomes its own NCHAR field entry
					JSONObject attrField = new JSONObject(field.toString());
					// A missing SERVER_VALUE gives null, and JSONObject.put with null drops
					// PARAM_NAME from the copy.
					attrField.put("PARAM_NAME", custAttr.optString("SERVER_VALUE",null));
					attrField.put("VALUE", custAttr.optString("VALUE", null));
					attrField.put("DATA_TYPE", ColumnDataType.NCHAR.getColumnDataType());
					fieldValues.put(attrField);
				}
			}
		}
		if(removeIndex != null) {
			JSONUtil.removeObjectFromJsonArray(fieldValues, removeIndex);
		}
	}
	
	/**
	 * Defaults to running template rules and validation, and to keeping values already in
	 * inputObj.
	 */
	public static JSONObject processData(UIInputHandler uiInputHandler, JSONObject inputObj, Boolean generatePassword, TaskInputProvider provider) {
		return processData(uiInputHandler, inputObj, generatePassword, provider, false, false);
	}
	/**
	 * Merges the UI inputs and default values into the input object and applies naming formats,
	 * password generation and template rules. When isPolicy is set, UI inputs overwrite existing values.
	 * @return JSONObject
	 */
    public static JSONObject processData(UIInputHandler uiInputHandler, JSONObject inputObj, Boolean generatePassword, TaskInputProvider provider, boolean templatesRuleProcessed, boolean isPolicy) {
    	try {
			JSONArray defaultValues = uiInputHandler.getDefaultValues();
			// Mutates the handler's default array in place before it is read below.
			modifyDefaultVals(defaultValues);
			JSONObject uiInputs = uiInputHandler.getUIInputs();
			PasswordPolicy policy = new PasswordPolicy();
			Hashtable<String, String> modifiedValues = new Hashtable<String, String>();
			Iterator<String> keys = uiInputs.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Unless isPolicy is set, values already in inputObj take precedence over UI
				// inputs.
				if (inputObj.has(key) && !isPolicy) {
					continue;
				}
				inputObj.put(key, uiInputs.get(key));
			}
			JSONArray uiElements = uiInputHandler.getUIElements();
			if (uiElements != null) {
				int uiEleLength = uiElements.length();
				for (int j=0; j<uiEleLength; j++) {
					JSONObject field = uiElements.getJSONObject(j);
					int paramDataType = field.getInt("DATA_TYPE");
					// Only license-service elements are handled here. Because overwrite is false,
					// only fields carrying a FORMAT_ID change inputObj.
					if (ColumnDataType.getColumnDataType(paramDataType) == ColumnDataType.O365_LICENSE_SERVICES) {
						processField(field, inputObj, modifiedValues, false);
					}
				}
			}
			int length = defaultValues.length();
			for(int i=0; i<length; i++) {
				JSONObject field = defaultValues.getJSONObject(i);
				String paramName = field.optString("PARAM_NAME", null);
				// Read-only defaults are always refreshed from the UI, while other defaults only
				// fill absent keys. Both cases require the UI to supply that parameter.
				if((field.optBoolean("IS_READONLY") || !inputObj.has(paramName)) && uiInputs.has(paramName)) {
					inputObj.put(paramName, uiInputs.get(paramName));
				}
				// With overwrite false, a default's own VALUE is never copied; only naming-format
				// values are generated.
				processField(field, inputObj, modifiedValues, false);
			}
			
			try {
				// Executor failures are logged and ignored so that preprocessing continues.
				if(provider != null && provider.executor != null) {
					provider.executor.modifyCmdletParamsForExecution(inputObj);
				}
			}
			catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(),e);
			}
			// Runs after the executor step, so derived values see any parameters it changed.
			processInputObj(inputObj, modifiedValues, uiInputs, policy, generatePassword);
			
			JSONArray templateRules = uiInputHandler.getTemplateRules();
			if(templateRules != null && !templatesRuleProcessed) {
				TemplateRules.validate(templateRules, inputObj, modifiedValues);
			}
			// One flag skips both template rules and UI validation, so callers set it once those
			// have already run.
			if(!templatesRuleProcessed) {
				uiInputHandler.validateUIInputs(uiInputHandler.getAccountId(), inputObj, uiInputHandler.templateId, provider);
			}
    	}
		catch (Exception e) {
			// On any exception, the error is logged and passed on to the caller.
			logger.log(Level.INFO, "ManagementTask -> inputPreProcessor",e);
			// The failure reaches the caller as an unchecked exception wrapping the original
			// cause.
			throw new RuntimeException(e.getMessage(), e);
		}
		return inputObj;
	}

	private static void processInputObj(JSONObject inputObj, Hashtable<String, String> modifiedValues, JSONObject uiInputs, PasswordPolicy policy, boolean generatePassword) throws Exception {
		// Because && binds tighter than ||, this reads as (a Password key with blank values in
		// both inputObj and the UI) or (generatePassword with no Password key).
		if(inputObj.has("Password") && PowerShellUtil.isNullString(uiInputs.optString("Password")) && PowerShellUtil.isNullString((String)inputObj.get("Password")) || generatePassword && !inputObj.has("Password")) {
			inputObj.put("Password", PasswordPolicy.generatePassword(policy, HDTAuthHandler.getDefaultADSResourceBundle()));
			modifiedValues.put("Password", (String)inputObj.get("Password"));
		}
		if(inputObj.has("primarySmtpAddressPrefix") && (!inputObj.has("PrimarySmtpAddress") || PowerShellUtil.isNullString(inputObj.optString("PrimarySmtpAddress"))) && PowerShellUtil.isNullString(uiInputs.optString("PrimarySmtpAddress"))) {
			inputObj.put("PrimarySmtpAddress", (inputObj.get("primarySmtpAddressPrefix") + "@" + inputObj.get("Domain")));
			modifiedValues.put("PrimarySmtpAddress", (String)inputObj.get("PrimarySmtpAddress"));
		}
		if(inputObj.has("UrlSuffix") && inputObj.has("UrlPrefix")){
			// Joined with no separator, and the result is not recorded in modifiedValues.
			inputObj.put("Url", (inputObj.get("UrlPrefix") + inputObj.get("UrlSuffix").toString()));
		}
	}
	/**
	 * Fills a blank target from the field's naming format, or copies the field's VALUE when
	 * overwrite is set. Any exception, including the one a null PARAM_NAME causes at
	 * equalsIgnoreCase, is logged and swallowed so the remaining fields still get processed.
	 */
	public static void processField(JSONObject field, JSONObject inputObj, Hashtable<String, String> modifiedValues, Boolean overwrite) {
		try {
			String paramName = field.optString("PARAM_NAME", null);
			int paramDataType = field.getInt("DATA_TYPE");
			ColumnDataType.getColumnDataType(paramDataType);
			
			if (field.has("FORMAT_ID")) {
				/* Set values based on the naming format id */
				String value = null;
				if(paramName.equalsIgnoreCase("upn")) {
					if (PowerShellUtil.isNullString(inputObj.optString("UserPrincipalName"))) {
						value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<String, String>());
						value += "@"+inputObj.get("Domain");
						inputObj.put("UserPrincipalName", value);
						if(modifiedValues != null) {
							modifiedValues.put("UserPrincipalName", value);
						}
					}
				} else if(paramName.equalsIgnoreCase("newUpn")) {
					if (PowerShellUtil.isNullString(inputObj.optString("NewUserPrincipalName"))){
						value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<String, String>());
						value += "@"+inputObj.get("Domain");
						inputObj.put("NewUserPrincipalName", value);
						if(modifiedValues != null) {
							modifiedValues.put("NewUserPrincipalName", value);
						}
					}
				} else if(paramName.equalsIgnoreCase("EmailLocal")) {
					// Uses optString for EmailDomain and requires it to be non-blank, so this
					// branch does not fail on a missing domain.
					if (PowerShellUtil.isNullString(inputObj.optString("Email")) && !PowerShellUtil.isNullString(inputObj.optString("EmailDomain"))) {
						value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<String, String>());
						value += "@"+inputObj.optString("EmailDomain");
						inputObj.put("Email", value);
						if(modifiedValues != null) {
							modifiedValues.put("Email", value);
						}
					}
				} else { 
					if (PowerShellUtil.isNullString(inputObj.optString(paramName))) { //Set values based on formatid for fields other than upn, newUpn, EmailLocal.
						value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<String, String>());
						inputObj.put(paramName, value);
						if(modifiedValues != null) {
							modifiedValues.put(paramName, value);
						}
					}
				}
			} else if (overwrite) {
				// Hashtable rejects null keys and values, so a field without PARAM_NAME or VALUE
				// throws at the next line and is only logged.
				inputObj.put(field.optString("PARAM_NAME", null), field.optString("VALUE", null));
				modifiedValues.put(field.optString("PARAM_NAME", null), field.optString("VALUE", null));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ManagementTask -> processField",e );
		}
	}
	
}
