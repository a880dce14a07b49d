/*
 * Turns a cmdlet template plus a JSON object of input values into one PowerShell command line, and
 * folds the run's output back into JSON results. constructCmdlet picks a builder by the
 * containsMacro flag. The default builder gathers parameters into a " -name value" string that
 * fills %params%. The macro builder substitutes each %name% placeholder in place. Both builders
 * turn any placeholder left over from the template into $null and log the command with password
 * text masked. updateResult copies returned values and the first native error into the result,
 * then mirrors output parameters under their internal names.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.google.common.base.Optional;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CmdletImpl extends SubOperationImpl {
	private String cmdlet;
	private O365SessionHandler.SessionInfo sessionInfo;
	/**
	 * Unboxed by containsMacro(), so a null here throws NullPointerException when constructCmdlet
	 * runs.
	 */
	private Boolean containsMacro;
	CmdletImpl(Long executionId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) {
		super(executionId);
		this.cmdlet = cmdlet;
		this.sessionInfo = sessionInfo;
		this.containsMacro = containsMacro;
	}

	public String getCmdlet() {
		return cmdlet;
	}

	public O365SessionHandler.SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setCmdlet(String cmdlet) {
		this.cmdlet = cmdlet;
	}

	public void setSessionInfo(O365SessionHandler.SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	/**
	 * Collects the cmdlet-side names of output parameters in parameter-list order; these are the
	 * names the execution is asked to return.
	 */
	public String[] getOutputParamsAsArray() {
		List<String> outputParamsList = new ArrayList<>();
		for(Parameter p: getParameterList())
		{
			if(p.isForOutput())
			{
				outputParamsList.add(p.getCmdletParamName());
			}
		}
		return outputParamsList.toArray(new String[outputParamsList.size()]);
	}

	public void updateErrorResult(JSONObject result, String msg) throws Exception
	{
		updateResult(result, msg, TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
	}


	/**
	 * For each output parameter found in result under its cmdlet name, copies the value under its
	 * internal name into both inputObj and result, so later steps that read by internal name see
	 * it; the cmdlet-name key is kept.
	 */
	private void fillInputObjWithOutput(JSONObject result, JSONObject inputObj) throws Exception
	{
		for(Parameter param: getParameterList())
		{
			String cmdletParamName = param.getCmdletParamName();
			if(param.isForOutput() && result.has(cmdletParamName))
			{
				inputObj.put(param.getName(), result.get(cmdletParamName));
				result.put(param.getName(), result.get(cmdletParamName));
			}
		}

	}

	/**
	 * Entries of partial are copied by key string first, so a native error's ERROR_CODE overwrites
	 * any FQID key from partial. The status becomes FAILURE only when the first error message is
	 * non-null; a missing NATIVE_ERROR_MESSAGE falls back to the generic failure key.
	 */
	public void updateResult(Hashtable partial, NativeException nativeException, JSONObject result, JSONObject inputObj) throws Exception
	{
		String msg = "o365.mgmt.common.success";
		boolean error = false;
		if(partial != null)
		{
			for(Object key: partial.keySet())
			{
				result.put(key.toString(), partial.get(key));

			}

		}
		Object rBParams = null;
		if(nativeException != null) {
			JSONObject errorJSON = nativeException.getFirstErrorMessage();
			if (errorJSON != null) {
				error = true;
				msg = errorJSON.optString("NATIVE_ERROR_MESSAGE", "o365.mgmt.common.failure");
				rBParams = errorJSON.opt("NATIVE_ERROR_MESSAGE_PARAMS");
				result.put("FQID", errorJSON.opt("ERROR_CODE"));
			}
		}
		// Runs before the final update so the mirrored output keys are part of the stored result.
		fillInputObjWithOutput(result, inputObj);
		updateResult(result, msg, error ? TaskStatus.FAILURE : TaskStatus.SUCCESS, TaskStatus.MessageType.STRING.getMessageType(), rBParams);
	}

	public String constructCmdlet(JSONObject inputObj, JSONObject hashTable) throws Exception {
		String cmdlet;
		if(containsMacro()) {
			cmdlet = getMacroReplacedCmdlet(inputObj, hashTable);
		}
		else {
			cmdlet = getDefaultMethodCmdlet(inputObj, hashTable);
		}
		return cmdlet;
	}

	private String getDefaultMethodCmdlet(JSONObject attribsVsInput, JSONObject hashTable) throws Exception {
		String cmdlet = getCmdlet();

		// For non-create types the Identity input is backtick-escaped and double-quoted, e.g. a"b
		// becomes "a`"b"; a missing Identity gives "".
		if(!SubOperationImpl.Type.isCreateType(getSubOperationType()))
			cmdlet = cmdlet.contains("%identity%") ? cmdlet.replace("%identity%", " \""+escapeForDoubleQuotedString(attribsVsInput.optString("Identity"))+"\"") : cmdlet;
		
		List<Parameter> macroParams = new ArrayList<>();
		List<Parameter> parameterList = getParameterList();
		// Once an identity parameter with a value has been emitted, later identity parameters are
		// skipped, so at most one is appended.
		boolean identityParamAppended = false;
		StringBuilder params = new StringBuilder();
		JSONObject extensionObject = null;

		String passwordStringToReplace = null;
		// Seeded with the template; raw macro-string values are appended later so their %tokens%
		// also become $null at the end.
		StringBuilder placeholders = new StringBuilder(getCmdlet());

		String quotStr = "";
		for(Parameter parameter: parameterList)
		{
			boolean isIdentity = parameter.isIdentity();

			// Lowercased, and placeholder lookups are case-sensitive, so template placeholders
			// must be lowercase to match.
			String cmdletParamName = parameter.getCmdletParamName().toLowerCase();
			if((identityParamAppended && isIdentity) || cmdletParamName.equalsIgnoreCase("-") || parameter.isIgnored())
				continue;
			String paramName = parameter.getName();
			Object value = attribsVsInput.opt(paramName);
			StringBuilder valueToReplace = new StringBuilder();
			// A parameter whose placeholder is in the template is deferred to the second loop;
			// only MACRO_STRING still goes on, to have its macros resolved.
			if(cmdlet.contains("%"+cmdletParamName+"%"))
			{
				macroParams.add(parameter);
				if(parameter.getDataType() != ColumnDataType.MACRO_STRING)
				{
					continue;
				}
			}
			if(!PowerShellUtil.isPowerShellNullString(value)) {
				String stringToAppend = value.toString();
				identityParamAppended |= isIdentity;
				quotStr = parameter.isCloseWithQuotes() ? "\"" : "";
				ColumnDataType type = parameter.getDataType();

						switch(type)
						{
							case FUTURE_DATE:
								// Keeps the first two comma fields of the value (fewer than two
								// throws), renders them through a temporary date-range template,
								// then trims it and drops its first character to form the flag
								// text. Other FUTURE_DATE parameters fall through to the boolean
								// formatting below, because the break sits inside the if.
								if(cmdletParamName.equalsIgnoreCase("retentionholdduration"))
								{
									String [] array = value.toString().split(",");
									String modifiedValue = array[0]+","+array[1];
									String temp = " %"+cmdletParamName+":#startdateforretentionhold,enddateforretentionhold#% ";
									cmdletParamName = PowerShellUtil.getReplacedDateRangeCmdlet(temp, cmdletParamName, modifiedValue);
									cmdletParamName = cmdletParamName.trim();
									cmdletParamName = cmdletParamName.substring(1,cmdletParamName.length());
									valueToReplace.append(" ");
									break;
								}
							case BOOLEAN:
							case INVERTED_BOOLEAN:
							case PWD_POLICY_STRONG_PWD:
							case PWD_POLICY_EXPIRY:
								valueToReplace.append(" ").append(PowerShellUtil.getPowerShellValueForDBValue(type, stringToAppend)).append(" ");
								break;
							// The resolved value is written back into the input, but the check
							// before the append skips MACRO_STRING, so it reaches the command only
							// through the placeholder loop.
							case MACRO_STRING:
								placeholders.append(' ').append(stringToAppend);
								stringToAppend = PowerShellUtil.getMacrosReplaced(stringToAppend, attribsVsInput);
								valueToReplace.append(" ").append(quotStr).append(stringToAppend).append(quotStr).append(" ");
								attribsVsInput.put(paramName, stringToAppend);
								break;
							// Remembers the exact "-name value" text for masking in the log; with
							// several passwords only the last is masked.
							case PASSWORD:
								stringToAppend = PowerShellUtil.getPowerShellValueForDBValue(type, stringToAppend);
								valueToReplace.append(" ").append(quotStr).append(stringToAppend).append(quotStr).append(" ");
								passwordStringToReplace = "-"+cmdletParamName+" "+quotStr+stringToAppend+quotStr;
								break;
							// Extension attributes go into one JSON object that fills
							// %extensionObject% in single quotes; valueToReplace stays empty, so
							// no flag is appended.
							case EXTENSION_ATTRIBUTE:
								if(extensionObject == null)
								{
									extensionObject = new JSONObject();
								}
								extensionObject.put(cmdletParamName, PowerShellUtil.getPowerShellValueForDBValue(type, stringToAppend));
								break;
							default:
								valueToReplace.append(" ").append(quotStr).append(PowerShellUtil.getPowerShellValueForDBValue(type,stringToAppend)).append(quotStr).append(" ");
						}
			}
			else if(parameter.isNullable())
			{
				// A nullable parameter with no value gets "" inside the extension object, a
				// literal "" for EMPTY_STRING_ALLOWED, and $null otherwise.
				switch (parameter.getDataType()) {
					case EXTENSION_ATTRIBUTE:
						if(extensionObject == null)
						{
							extensionObject = new JSONObject();
						}
						extensionObject.put(cmdletParamName, "");
						break;
					case EMPTY_STRING_ALLOWED:
						valueToReplace.append(" \"\"");
						break;
					default:
						valueToReplace.append(" $null ");
				}
			}

			if(valueToReplace.length() <= 0 || parameter.getDataType().getColumnDataType() == ColumnDataType.MACRO_STRING.getColumnDataType()) {
				continue;
			}

			params.append(" -").append(cmdletParamName);
			params.append(valueToReplace);

		}
		// Tries the placeholder named by the lowercased internal name first, then by the cmdlet
		// name, and only when the input has the key; a deferred placeholder with no input key is
		// left for the $null pass.
		for(Parameter parameter: macroParams)
		{
			String cmdletParamName = parameter.getCmdletParamName().toLowerCase();
			String paramName = parameter.getName();
			if(parameter.isCloseWithQuotes())
			{
				quotStr = "\"";
			}
			else
			{
				quotStr = "";
			}
			if(cmdlet.contains("%"+paramName.toLowerCase()+"%") && attribsVsInput.has(paramName))
			{
				String modifiedValue = PowerShellUtil.getPowerShellValueForDBValue(parameter.getDataType(), attribsVsInput.optString(paramName, null));
				cmdlet = cmdlet.replace("%"+paramName.toLowerCase()+"%", quotStr+modifiedValue+quotStr);
			}
			else if(cmdlet.contains("%"+cmdletParamName+"%") && attribsVsInput.has(paramName))
			{
				String modifiedValue = PowerShellUtil.getPowerShellValueForDBValue(parameter.getDataType(), attribsVsInput.optString(paramName, null));
				cmdlet = cmdlet.replace("%"+cmdletParamName+"%", quotStr+modifiedValue+quotStr);
			}

		}
		
		if(extensionObject != null)
		{
			cmdlet = cmdlet.replace("%extensionObject%","'" + extensionObject.toString() + "'");
		}

		// Runs after the placeholder loop, so %token% text inside the appended parameter values is
		// not substituted by that loop.
		cmdlet = cmdlet.replace("%params%", params.toString());
		cmdlet = replaceUnusedPlaceholders(placeholders.toString(), cmdlet);

		// For example, "-pwd \"s3\"" is logged as "-pwd ********"; the returned command keeps the
		// real value.
		LOGGER.log(Level.INFO,"getDefaultMethodCmdlet :: Cmdlet ::" +(StringUtils.isNotBlank(passwordStringToReplace) ? cmdlet.replace(passwordStringToReplace, "-"+passwordStringToReplace.substring(1, passwordStringToReplace.indexOf(" ")) + " ********") : cmdlet));
		
		return cmdlet;
	}

	/**
	 * Substitutes every parameter directly into its placeholders; flags without a value are either
	 * set to $null or removed.
	 */
	private String getMacroReplacedCmdlet(JSONObject attribsVsInput,JSONObject hashTable) throws Exception {
		String cmdlet = getCmdlet();

		HashMap<String, String> loggerMask = new HashMap<>();
		StringBuilder placeholders = new StringBuilder(getCmdlet());

		for(Parameter parameter:getParameterList()) {
			String paramName = parameter.getName();
			Object value = attribsVsInput.opt(paramName);
			String cmdletParamName = parameter.getCmdletParamName().toLowerCase();
			// A parameter with no data type is handled as NCHAR, which reaches the default branch.
			ColumnDataType type = Optional.fromNullable(parameter.getDataType()).or(ColumnDataType.NCHAR);


			// && binds tighter than ||, so the three date types always enter the switch, even when
			// ignored or with a null value; every other type needs a non-null value and a
			// non-ignored parameter.
			if(!PowerShellUtil.isPowerShellNullString(value) && !parameter.isIgnored() || type == ColumnDataType.DATE_RANGE ||type == ColumnDataType.FUTURE_DATE || type == ColumnDataType.GMT_DATE_FUTURE) {
				String valueToReplace = value == null ? null : value.toString();
						switch (type) {
							case PWD_POLICY_EXPIRY:
							case PWD_POLICY_STRONG_PWD:
							case BOOLEAN:
							case PWD_EXPIRY_DATE:
								// All four types are rendered with the BOOLEAN conversion,
								// including PWD_EXPIRY_DATE.
								cmdlet = cmdlet.replace("%" + cmdletParamName + "%", PowerShellUtil.getPowerShellValueForDBValue(ColumnDataType.BOOLEAN, valueToReplace));
								break;
							case DATE_RANGE:
							case FUTURE_DATE:
							case GMT_DATE_FUTURE:
								String modifiedValue = valueToReplace;
								if(StringUtils.isNotBlank(valueToReplace)) {
									String[] array = modifiedValue.split(",");
									// Keeps only the first two comma-separated fields; a non-blank
									// value with no comma throws.
									modifiedValue = array[0] + "," + array[1];
								}
								cmdlet = PowerShellUtil.getReplacedDateRangeCmdlet(cmdlet, cmdletParamName, modifiedValue);
								break;
							case MACRO_STRING:
								placeholders.append(' ').append(valueToReplace);
								valueToReplace = PowerShellUtil.getMacrosReplaced(valueToReplace, attribsVsInput);
								cmdlet = cmdlet.replace("%" + cmdletParamName + "%", "\"" + PowerShellUtil.getPowerShellValueForDBValue(parameter.getDataType(), valueToReplace) + "\"");
								// The resolved value is stored back with backticks removed.
								attribsVsInput.put(paramName, valueToReplace.replaceAll("`",""));
								break;
							case PASSWORD:
								valueToReplace = PowerShellUtil.getPowerShellValueForDBValue(parameter.getDataType(), valueToReplace);
								if(parameter.isCloseWithQuotes())
								{
									cmdlet = cmdlet.replace("%" + cmdletParamName + "%", "\"" + valueToReplace + "\"");
									// Masks both the flag form and a "$name=\"value\";" assignment
									// form in the log copy.
									loggerMask.put("-"+cmdletParamName+" "+"\""+valueToReplace+"\"","-"+cmdletParamName+" "+"\""+"*********"+"\"");
									loggerMask.put("$"+paramName+"="+"\""+valueToReplace+"\";","$"+paramName+"="+"\""+"*********"+"\";");
								}
								else {
									cmdlet = cmdlet.replace("%" + cmdletParamName + "%", valueToReplace);
									loggerMask.put("-"+cmdletParamName+" "+valueToReplace,"-"+cmdletParamName+" "+"*********");
								}
								break;
							case PERMISSION_SELECTION:
								cmdlet = cmdlet.replace("%" + cmdletParamName + "%", "\"" + PowerShellUtil.getPowerShellValueForDBValue(parameter.getDataType(), valueToReplace) + "\"");
								break;
							// Expects a JSON array of objects with LICENSE_NAME, DISABLED_PLANS
							// and SERVICES; it is regrouped into lists of license names and
							// per-license maps of disabled and selected services. A missing
							// DISABLED_PLANS or SERVICES throws.
							case O365_LICENSE_SERVICES:
								JSONObject licenseObject = new JSONObject();
								JSONArray selectedLicenses = new JSONArray(valueToReplace);
								JSONArray licenseNames = new JSONArray();
								JSONObject disabledPlans = new JSONObject();
								JSONObject selectedPlans = new JSONObject();

								for(int itr=0;itr<selectedLicenses.length();itr++)
								{
									JSONObject selectedLicense = selectedLicenses.getJSONObject(itr);
									licenseNames.put(selectedLicense.optString("LICENSE_NAME", null));
									disabledPlans.put(selectedLicense.optString("LICENSE_NAME", null), selectedLicense.get("DISABLED_PLANS"));
									selectedPlans.put(selectedLicense.optString("LICENSE_NAME", null), selectedLicense.get("SERVICES"));
								}

								licenseObject.put("licenses", licenseNames);
								licenseObject.put("services", disabledPlans);
								licenseObject.put("selectedservices", selectedPlans);

								cmdlet = cmdlet.replace("%" + cmdletParamName + "%", "\"" + PowerShellUtil.getPowerShellValueForDBValue(parameter.getDataType(), licenseObject.toString()) + "\"");
								break;
							default:

								valueToReplace = PowerShellUtil.getPowerShellValueForDBValue(parameter.getDataType(), valueToReplace);
								if(parameter.isCloseWithQuotes())
								{
									cmdlet = cmdlet.replace("%" + cmdletParamName + "%", "\"" + valueToReplace + "\"");
								}
								else
								{
									cmdlet = cmdlet.replace("%" + cmdletParamName + "%", valueToReplace);
								}

						}

				// A handled value skips the empty-value handling below.
				continue;
			}

			// Identity placeholders are not touched here; one left in the template becomes $null
			// in the final pass.
			if(!parameter.isIdentity()){
				// Matches only the lowercase "-name " text, so a template flag in another case is
				// treated as a bare placeholder.
				if(cmdlet.contains("-"+cmdletParamName+" ")) {

					if(parameter.isNullable() && !parameter.isIgnored()){
						cmdlet = cmdlet.replace("%"+cmdletParamName+"%", "$null");
					}
					else {
						// Drops both the placeholder and its flag, e.g. "-office %office% "
						// becomes " ", so the cmdlet is run without that flag.
						cmdlet = cmdlet.replace("%"+cmdletParamName+"%", "");
						cmdlet = cmdlet.replace("-"+cmdletParamName+" ", "");
					}
				}
				else if(cmdlet.contains("%"+cmdletParamName+"%")) {
					cmdlet = cmdlet.replace("%"+cmdletParamName+"%", "$null");
				}

			}

		}

		cmdlet = replaceUnusedPlaceholders(placeholders.toString(), cmdlet);


		// Masks are applied to a copy used only for logging; the unmasked command is returned.
		String cmdletCopy = cmdlet;

		for(Map.Entry<String, String> e : loggerMask.entrySet()) {
			cmdletCopy = cmdletCopy.replace(e.getKey(), e.getValue());
		}

		LOGGER.log(Level.INFO,"getMacroReplacedCmdlet :: Cmdlet ::" +cmdletCopy);

		return cmdlet;
	}

	/**
	 * Finds each %token% (no spaces or % inside) in the template text and replaces it with $null
	 * in the command; tokens already substituted are no longer present, so the replace does
	 * nothing for them.
	 */
	private static String replaceUnusedPlaceholders(String template, String cmdlet) {
		Matcher matcher = Pattern.compile("%([^\\s%]+)%").matcher(template);
		while(matcher.find()) {
			cmdlet = cmdlet.replace(matcher.group(), "$null");
		}
		return cmdlet;
	}

	/**
	 * Puts a backtick before each backtick, $, straight or curly double quote, so the value stays
	 * literal inside a PowerShell double-quoted string, e.g. a$b becomes a`$b.
	 */
	private static String escapeForDoubleQuotedString(String value) {
		return value.replaceAll("([`$\"\u201C\u201D\u201E])", "`$1");
	}

	public boolean containsMacro(){
		return containsMacro;
	}
	@Override
	public boolean isNull(Object value){
		return PowerShellUtil.isPowerShellNullString(value);
	}

}
