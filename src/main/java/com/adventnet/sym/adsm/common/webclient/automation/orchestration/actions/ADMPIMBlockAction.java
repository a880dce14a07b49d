package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class ADMPIMBlockAction extends IMBlockAction {

	/**
	 * One logger shared by every instance; each block logs its start and finish through it, with
	 * timestamps, so a run can be followed in a single log.
	 */
	static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	/**
	 * Report whose ACTION_ID createAuditReportLog uses to find the action name and category for
	 * the delegation audit. It stays 0 unless something assigns it before windUp.
	 */
	protected int reportID;
	/**
	 * Built in init when a literal user name is given; otherwise it is the parser the caller
	 * supplied. getADValue relies on it to resolve "%attr%" macros.
	 */
	protected ADMPMacroParser macroParser = null;
	protected String sAMAccountName = "";
	protected String sid = "";
	protected String dn = "";
	/**
	 * Stays null until init resolves it, and init throws if it is still null at the end. It is
	 * kept without braces, so "{abc}" is stored as "abc".
	 */
	protected String objectGUID = null;
	protected String domainName = "";
	/**
	 * Login recorded in the audits and used to look up the technician name. executedBy, by
	 * contrast, is passed to the directory and local-DB lookups.
	 */
	protected Long loginId = null;
	protected Long executedBy = null;
	/**
	 * init assigns the input map itself, not a copy, so the putAll calls in init also add the user
	 * properties to the caller's input map.
	 */
	protected HashMap actionProps = null;
	/**
	 * When false, windUp skips createAuditReportLog; the execution audit and the metric are still
	 * written.
	 */
	protected boolean delegationAuditEnabled = true;
	/**
	 * Filled by createAuditReportLog with the object row id from the delegation audit, so it is
	 * null until that method gets past fillAuditObjDetails.
	 */
	protected Long delegationAuditObjectId = null;
	protected AdventNetResourceBundle rb = null;
	/**
	 * windUp treats only the value 2 as success: that is the only value that adds end_time and
	 * reports "true". Any other value, including the starting 3, reports "false".
	 */
	int executionStatus = 3;
	/**
	 * Holds a resource-bundle key, not display text. windUp stores the key itself in
	 * blockAuditProps and passes its localized text to addExecutionAudit.
	 */
	String executionStatusMsg = "";
	/**
	 * Set together with moduleFeatureName by fillModuleFeatureName. Both stay "" for a handler
	 * class the switch does not list, and windUp still sends them to the metric counter.
	 */
	String propertyName = "";
	String moduleFeatureName = "";
	/**
	 * Key/value pairs for the execution audit. windUp adds result_message and, on success,
	 * end_time to it just before writing.
	 */
	JSONObject blockAuditProps = new JSONObject();
	/**
	 * Attribute entries for the delegation audit, each a Properties with ATTRIB_LDAP_NAME and
	 * ATTRIB_VALUE. init puts the orchestration template name first.
	 */
	ArrayList auditAttributesList = new ArrayList();
	/**
	 * Copied from the input in init. createAuditReportLog uses it to choose the group audit (value
	 * 2) or the user audit, and it also maps it to an audit object type.
	 */
	int objectType = 0;
	/**
	 * Cache of dn, sid and sAMAccountName that init reads, and on a directory lookup fills and
	 * puts back under "sharedProps" in the input. Later reads of that input key therefore see the
	 * resolved values.
	 */
	Properties sharedProps = new Properties();

	/**
	 * Initialises the block and performs pre execution steps, such as fetching
	 * domain name, sAMAccountName, dn, sid, objectGUID and User props.
	 * @param input - The input HashMap containing the essentail obejcts and
	 *              properties required to perform the IMBlock operation.
	 * @param status - the executionStatus of the IMBlock.
	 * @param handlerClassName - the class name of the IMBlock.
	 * @throws Exception if unable to perform the pre-initialisation tasks.
	 */
	protected void init(HashMap input, Properties status, String handlerClassName) throws Exception
	{
		// From here to the end, init must run before anything that uses rb, the identity fields or
		// the metric names; windUp and getADValue depend on all three.
		sIMFLogger.log(Level.INFO,"IMBlock Execution Started for :: "+dBlockName+" at - "+System.currentTimeMillis());
		loginId = (Long) input.get("loginId");
		executedBy = (Long) input.get("executedBy");
		rb = (AdventNetResourceBundle) input.get("rb");
		// The cast unboxes the stored Object, so "objectType" must be an Integer in the input.
		objectType = (int) input.get("objectType");
		actionProps = input;
		sharedProps = (Properties) input.get("sharedProps");

		Properties auditProp = new Properties();
		// Becomes the first delegation-audit attribute: the localized label "orchestration
		// template" paired with the template name from the input.
		auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.auto.mgmt_profile.orchestration_template"));
		auditProp.put("ATTRIB_VALUE", input.get("orchestrationTemplateName"));
		auditAttributesList.add(auditProp);

		// if the user name is given directly and not as the %USERNAME% macro
		if (input.get("userName") != null && !((String) input.get("userName")).contains("%USERNAME%")) {
			// Options chosen for this handler class. Their values are loaded for the target user
			// and merged into actionProps through getUserProps.
			Set<String> optionList = OrchestrationUtil.getOptionList(handlerClassName);

			// CREATE MACRO PARSER
			sAMAccountName = (String) input.get("userName");
			// Splits a qualified name at the first separator. "CORP/jdoe" gives domain "CORP" and
			// user "jdoe". For "a/b/c", components[1] is "b", so anything after a second slash is
			// dropped.
			if (sAMAccountName.contains("/")) {
				String[] components = sAMAccountName.split("/");
				sAMAccountName = components[1];
				domainName = components[0];
			} else if (sAMAccountName.contains("\\")) {
				// The regex "\\\\" matches one literal backslash, so "CORP\jdoe" splits into
				// "CORP" and "jdoe" the same way as the slash form.
				String[] components = sAMAccountName.split("\\\\"); // escape character in java, for the pattern you want to use backslash, so we're adding another backslash to escape the backslash.
				sAMAccountName = components[1];
				domainName = components[0];
			}
			// A bare name with no separator leaves domainName as its starting "", so it is
			// rejected here before any lookup runs.
			if (domainName == null || domainName.isEmpty() || sAMAccountName == null || sAMAccountName.isEmpty()) {
				throw new LocalizedException(rb.getString("ads.incident_workflow.no_username_provided"));
			}
			objectGUID = CommonUtil.getObjectGUId(domainName, "SAM_ACCOUNT_NAME", sAMAccountName);
			// Keeps the text between the braces of the returned GUID, turning "{1a2b}" into
			// "1a2b"; the lookup result is expected to carry both braces.
			objectGUID = objectGUID.substring(objectGUID.indexOf("{") + 1, objectGUID.indexOf("}"));
			// getUserProps also overwrites sid and dn from the local DB. Lines below replace them
			// again with the macro parser's data, so the parser's values are the ones that remain.
			actionProps.putAll(getUserProps(optionList));

			// The parser is built from the resolved account and GUID. init() must run before
			// getObjData is read, because the three fields below come from that data.
			macroParser = new ADMPMacroParser(sAMAccountName, objectGUID, (int) input.get("objectType"), executedBy, domainName, String.valueOf(input.get("orchestrationTemplateName")), "admp.common.text.orchestration", rb);
			macroParser.init();
			dn = (String) macroParser.getObjData().get("DISTINGUISHED_NAME");
		    sid = (String) macroParser.getObjData().get("SID_STRING");
		    sAMAccountName = (String) macroParser.getObjData().get("SAM_ACCOUNT_NAME");
		}
		else {
			// Macro-driven path: the caller supplies the parser, domain and GUID. Only the audit
			// source label is changed, to the current template name.
			macroParser = (ADMPMacroParser) input.get("macroParser");
			macroParser.setSource(String.valueOf(input.get("orchestrationTemplateName")));
			domainName = (String) input.get("domainName");
			objectGUID = (String) actionProps.get("objectGuid");

			// A cached dn in sharedProps takes priority over the parser's DISTINGUISHED_NAME. On
			// this path sharedProps must therefore be present in the input.
			dn = sharedProps.get("dn") == null ? (String) macroParser.getObjData().get("DISTINGUISHED_NAME") : (String) sharedProps.get("dn");
			// If user is found in recycle bin, DN will be empty or DN contains "CN=Deleted Objects" in it. If we have filled it already, we can bypass below steps.
			if (dn == null  || dn.isEmpty() || (dn.contains("CN=Deleted Objects") && (handlerClassName.contains("IMMoveUserHandler") || handlerClassName.contains("IMRemoveUserFromAllGroupsHandler")))) {
				// The GUID may arrive in braces here. It is stripped so the "<GUID=...>" search
				// string below gets the bare form.
				if (objectGUID.startsWith("{")) {
					objectGUID = objectGUID.substring(objectGUID.indexOf("{") + 1,objectGUID.indexOf("}"));
				}
				ArrayList attributeList = new ArrayList();
				String searchString = "<GUID=" + objectGUID + ">";
				// attributes to fetch from AD
				attributeList.add("distinguishedName");
				attributeList.add("objectSID");
				attributeList.add("sAMAccountName");
				try {
					// Reads the three attributes straight from the directory by GUID and takes the
					// first value of each. Any failure, including a missing attribute, becomes the
					// localized "object does not exist" error, with the stack trace printed first.
					Properties userProp = ADHandler.getObjectProperties(domainName, executedBy, searchString, attributeList);
					dn = (String) ((ArrayList) userProp.get("distinguishedName")).get(0);
				    sid = (String) ((ArrayList) userProp.get("objectSID")).get(0);
				    sAMAccountName = (String) ((ArrayList) userProp.get("sAMAccountName")).get(0);
				    // Caching the fresh values lets a later init given this same input skip the
				    // directory query, because dn is then non-empty. The exception is a
				    // deleted-object DN for the move or remove-from-groups handlers.
				    sharedProps.put("dn", dn);
				    sharedProps.put("sid", sid);
				    sharedProps.put("sAMAccountName", sAMAccountName);
				    input.put("sharedProps", sharedProps);
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new LocalizedException(rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
				}
			}
			else {
				// Each value prefers the cache over the parser data, separately, so a cached sid
				// can be paired with a parser-supplied sAMAccountName.
				sid = sharedProps.get("sid") == null ? (String) macroParser.getObjData().get("SID_STRING") : (String) sharedProps.get("sid");
				sAMAccountName = sharedProps.get("sAMAccountName") == null ? (String) macroParser.getObjData().get("SAM_ACCOUNT_NAME") : (String) sharedProps.get("sAMAccountName");
			}
			// Merges the caller's precomputed "userProps" into actionProps. Because actionProps is
			// the input map, those keys also land in the input itself.
			actionProps.putAll((HashMap) input.get("userProps"));
		}

		// Both paths reach this check. On the macro path it catches a missing "objectGuid" in the
		// input before any audit or metric is written.
		if (objectGUID == null) { // Object doesn't exist, or, Invalid value for Object GUID.
			throw new LocalizedException(rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
		}

		// Fill module and feature name for feature metrics.
		fillModuleFeatureName(handlerClassName);
	}

	/**
	 * Performs the post operation steps after execution of IMBlock,
	 * such as audit creation of block execution,
	 * delegation audit log update and feature metrics trigger.
	 * @param status - The executionStatus of the IMBlock.
	 */
	protected void windUp(Properties status)
	{
		// Add IMBlock execution data to DB
		blockAuditProps.put("admp.deleg.hdt_deleg.result_message", executionStatusMsg);
		// Only success records an end_time. A failed block's audit carries the result message but
		// no end time.
		if (executionStatus == 2) // end_time should be obtained only when this block is succesfully executed.
			blockAuditProps.put("admp.orchestration.block.prop.end_time", String.valueOf(System.currentTimeMillis()));
		// rb.getString is given the stored key, so executionStatusMsg must be a valid bundle key
		// by this point; the starting "" is also passed through unchanged.
		addExecutionAudit(executionStatus, rb.getString(executionStatusMsg), blockAuditProps);

		if (delegationAuditEnabled) {
			// Errors inside createAuditReportLog are logged and not rethrown, so the metric update
			// and status flag below still run when the delegation audit fails.
			createAuditReportLog(auditAttributesList);
		}

		//Feature Metrics Trigger
		ModuleFeatureCountsHandler.getInstance().updateFeatureCount(moduleFeatureName, propertyName, 1L, 1L, false, false);

		// The caller sees the result only as the string "true" or "false" under "status"; the
		// numeric code and message reach it only through the audits.
		status.put("status", executionStatus == 2 ? "true" : "false");
		sIMFLogger.log(Level.INFO,"IMBlock Execution Finished for :: "+dBlockName+" with status - `"+executionStatus+"` and message - `"+executionStatusMsg+"` at - "+System.currentTimeMillis());
	}

	/**
	 * Returns the values for all the AD Parameters required for the IMBlock during execution.
	 * @param optionList - The List of options selected by the user in the UI for a block.
	 * @return userProperties A HashMap of key-value pairs of the options in optionList with their
	 *                        values for the given user.
	 */
	protected HashMap getUserProps(Set<String> optionList)
	{
		// The map starts empty and is returned empty when optionList is null. The sid and dn side
		// effects below happen in every case.
		HashMap userProperties = new HashMap();
		Properties ldapvsvalueprops = new Properties();

		// Looks up the user in the local DB by sAMAccountName within domainName. The values come
		// back in the order requested, so index 0 is SID_STRING and index 1 is DISTINGUISHED_NAME.
		ldapvsvalueprops.put("SAM_ACCOUNT_NAME", sAMAccountName);
		Vector<String> propValuesRequiredAsInDB = new Vector<String>();
		propValuesRequiredAsInDB.add("SID_STRING");
		propValuesRequiredAsInDB.add("DISTINGUISHED_NAME");
		Vector<String> userProps = UserHandler.getUserValueVectorFromAvailableAttribs(ldapvsvalueprops, domainName, propValuesRequiredAsInDB);
		sid = userProps.get(0);
		dn = userProps.get(1);

		if (optionList != null) {
			// Option values are fetched by GUID, so objectGUID must already be set, as init does
			// before calling this method.
			userProperties = OrchestrationUtil.getUserProps(optionList, objectGUID, domainName, executedBy);
		}

		return userProperties;
	}

	/**
	 * Creates the delegation audit log for the IMBlock.
	 * @param attrList - ArrayList containing the remarks for the audit.
	 */
	protected void createAuditReportLog(ArrayList attrList)
	{
		// All audit rows are built into one data object and stored by the single update near the
		// end, so nothing is persisted if an earlier step fails.
		sIMFLogger.log(Level.INFO,"Started Creating Audit Report Log");
		DataObject auditDataObj = null;
		try {
			auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String message = executionStatusMsg;
			// The report's ACTION_ID leads to the action name and category, which label the audit.
			// This requires reportID to match a row in ADSMReports.
			DataObject reportObj = CategoryHandler.getReportDetails(reportID);
			Long actionID = (Long) reportObj.getFirstRow("ADSMReports").get("ACTION_ID");
			Properties actionDetails = HDTAuditUtil.getActionDetails(actionID);
			String actionCategory = (String) actionDetails.get("ACTION_CATEGORY");
			String actionName = (String) actionDetails.get("ACTION_NAME");
			String hostId = System.getProperty("server.name");
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Long.valueOf(reportID), actionName, actionCategory, null, auditDataObj, rb, "admp.common.text.orchestration");

			// The audit object row is keyed to the new audit id and the target identity. Its id is
			// kept in delegationAuditObjectId and passed on to the modification audit and the
			// status row.
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, sAMAccountName, objectGUID, domainName, auditDataObj, OrchestrationUtil.getObjectType(objectType));
			delegationAuditObjectId = object_id;

			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id", object_id);

			// Audit entry for Office 365 objects when a tenant is given, else for AD group or user.
			if (actionProps.containsKey("tenantId") && (actionProps.get("tenantId") != null)) {
				String tenantId = (String) actionProps.get("tenantId");
				TechAuditAPI.getInstance().auditO365Modification(loginId, actionName, sAMAccountName, tenantId, attrList, null, null, message, (Long) audit_info.get("object_id"), auditDataObj, rb);
			} else {
				if (objectType == 2) {
					TechAuditAPI.getInstance().auditGroupModification(loginId, actionName, sAMAccountName, domainName, attrList, null, null, message, (Long) audit_info.get("object_id"), auditDataObj, rb);
				} else {
					TechAuditAPI.getInstance().auditUserModification(loginId, actionName, sAMAccountName, domainName, attrList, null, null, message, (Long) audit_info.get("object_id"), auditDataObj, rb);
				}
			}

			// The status row records the message key, not localized text, under "error_msg"
			// together with the object id.
			audit_info.put("error_msg", message);
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
		} catch (DataAccessException e) {
			// Both catches only log, so a failure at any step leaves nothing stored and the caller
			// is not told.
			sIMFLogger.log(Level.INFO, "Audit Log creation failed. Unable to create Audit Data Object");
		} catch (Exception e) {
			sIMFLogger.log(Level.INFO, e.getMessage());
		}
		sIMFLogger.log(Level.INFO,"Audit Report Log creation completed");
	}

	/**
	 * Get the value of a specified AD attribute from local DB.
	 * @param lDAPKey - AD attribute name
	 * @param reportType - report type of the AD attribute
	 * @return String - value of the AD attribute.
	 * @throws LocalizedException if unable to fetch the AD attribute value.
	 */
	protected String getADValue(String lDAPKey, String reportType) throws LocalizedException {
		//get value from AD/Cache
		String lDAPValue = "";

		// Directly check for DN and sAMAccountName as they are already fetched during block initilisation.
		if (lDAPKey.equalsIgnoreCase("dn")) {
			// dn and sAMAccountName are answered from the fields set in init, case-insensitively,
			// without parsing a macro. "DN" returns dn, for example.
			lDAPValue = dn;
		} else if (lDAPKey.equalsIgnoreCase("sAMAccountName")) {
			lDAPValue = sAMAccountName;
		} else {
			// Any other key is resolved as the macro "%key%". For "mail", the parser is asked for
			// "%mail%".
			lDAPValue = macroParser.parseMacro("%" + lDAPKey + "%", true);
		}

		// No value found locally: sync the attribute if it is valid for the report type, else query AD.
		if (lDAPValue.isEmpty() && reportType != null) {
			// An empty local value with a report type triggers a refresh. getValidAttributeList
			// returns one entry only when this single key is syncable for that report type.
			ArrayList lDAPList = new ArrayList();
			lDAPList.add(lDAPKey);
			if (ADSyncUtil.getValidAttributeList(reportType, lDAPList).size() == 1) {
				try {
					// Sync errors are only logged, and the macro is parsed again regardless. A
					// failed sync therefore ends in the "no data" error below rather than a sync
					// error.
					ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, lDAPList, true);
				} catch (Exception e) {
					sIMFLogger.log(Level.INFO, "Error occured during sync of " + lDAPList.toString());
				}
				lDAPValue = macroParser.parseMacro("%" + lDAPKey + "%", true);
			}
			else {
				// A key that cannot be synced is read directly from the directory by GUID. A
				// failed query is reported as an invalid match attribute naming the key.
				String searchString = "<GUID=" + objectGUID + ">";
				Properties userProp = null;
				try {
					userProp = ADHandler.getObjectProperties(domainName, executedBy, searchString, lDAPList);
				} catch (Exception e) {
					throw new LocalizedException(MessageFormat.format(rb.getString("admp.orch.modify_by_csv.invalid_match_attribute"), lDAPKey));
				}
				// The value read here is the first value of the requested lDAPKey. If
				// userProp lacks that attribute this throws a NullPointerException rather than a
				// LocalizedException.
				lDAPValue = (String) ((ArrayList) userProp.get(lDAPKey)).get(0);
			}
		}

		// Also reached when reportType is null: an empty local value is then never refreshed and
		// fails here with the key in the message.
		if (lDAPValue.isEmpty()) {
			throw new LocalizedException(MessageFormat.format(rb.getString("admp.orch.modify_by_csv.match_attribute_no_data"), lDAPKey));
		}

		return lDAPValue;
	}

	/**
	 * Wrap the name and value of the attribute into Properties object.
	 * @param name - name of the attribute
	 * @param val - value of the attribute
	 * @return Properties - p which contains mapping of the name and value of the attribute.
	 */
	protected Properties setProperties(String name, String val)
	{
		// Builds an entry in the same shape as those in auditAttributesList, ready to add to the
		// list passed to createAuditReportLog.
		Properties p = new Properties();
		p.put("ATTRIB_LDAP_NAME", name);
		p.put("ATTRIB_VALUE", val);
		return p;
	}

	// Set the delegation audit properties from the block audit properties.
	protected void setDelegationAuditPropsFromBlockAuditProps() {
		// Appends one entry per key, in the JSON object's key order, and checks nothing for
		// duplicates, so a second call adds every key again.
		Iterator<String> keys = blockAuditProps.keys();

		// windUp adds result_message and end_time to blockAuditProps without calling this method,
		// so only keys present at the time of the call reach the delegation audit.
		while( keys.hasNext() ) {
			String key = keys.next();
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME", key);
			auditProp.put("ATTRIB_VALUE", blockAuditProps.getString(key));
			auditAttributesList.add(auditProp);
		}
	}

	// Fill module and feature name for feature metrics.
	protected void fillModuleFeatureName(String handlerClassName) {
		// Matches the fully qualified handler class name exactly. An unlisted name, or a short
		// name, leaves moduleFeatureName and propertyName as "".
		switch(handlerClassName) {

		// Each case sets a pair: the feature key and the counter property that windUp increments
		// by one for that feature.
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteTSHomeFolderHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_delete_remote_terminal_service_home_folder";
			propertyName = "orch_delete_remote_terminal_service_home_folder_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMWebhookHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_webhook";
			propertyName = "orch_webhook_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMNotificationHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_notification";
			propertyName = "orch_notification_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserTSProfileHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_delete_roaming_terminal_service_profiles";
			propertyName = "orch_delete_roaming_terminal_service_profiles_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteDisableLyncUserHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_disable_delete_lync_user";
			propertyName = "orch_disable_delete_lync_user_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteMoveHomeFolderHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_delete_move_remote_home_folders";
			propertyName = "orch_delete_move_remote_home_folders_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserProfileHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_delete_roaming_profiles";
			propertyName = "orch_delete_roaming_profiles_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteUserMailBoxHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_delete_mailbox";
			propertyName = "orch_delete_mailbox_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDisableUserMailboxHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_disable_mailbox";
			propertyName = "orch_disable_mailbox_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMHideFromExchAddrListHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_hide_frm_exch_addr_list";
			propertyName = "orch_hide_frm_exch_addr_list_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMExportUserMailBoxHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_export_mailbox";
			propertyName = "orch_export_mailbox_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMSetMailBoxRightsHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_exch_set_mailbox_rights";
			propertyName = "orch_exch_set_mailbox_rights_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMBlockM365UserHandler":
			propertyName = "orch_block_o365_users_triggered_count";
			moduleFeatureName = "admp.automation.orchestration.orch_block_o365_users";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMConvertM365MailboxToSharedMailboxHandler":
			propertyName = "orch_o365_mailbox_to_shared_mailbox_triggered_count";
			moduleFeatureName = "admp.automation.orchestration.orch_o365_mailbox_to_shared_mailbox";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteM365AccountHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_delete_o365_account";
			propertyName = "orch_delete_o365_account_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMEnableDisableLitigationHoldHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_lit_hold";
			propertyName = "orch_lit_hold_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMHideUnHideExchAddrListInM365Handler":
			moduleFeatureName = "admp.automation.orchestration.orch_hide_unhide_from_address_lists";
			propertyName = "orch_hide_unhide_from_address_lists_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveFromAllMSTeamsHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_remove_from_all_ms_teams";
			propertyName = "orch_remove_from_all_ms_teams_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveUserFromAllM365GroupsHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_remove_from_all_o365_groups";
			propertyName = "orch_remove_from_all_o365_groups_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRevokeM365LicenseHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_revoke_o365_license";
			propertyName = "orch_revoke_o365_license_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRevokeM365SessionHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_revoke_o365_sessions";
			propertyName = "orch_revoke_o365_sessions_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMResetPasswordInM365Handler":
			moduleFeatureName = "admp.automation.orchestration.orch_reset_pwd";
			propertyName = "orch_reset_pwd_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteGsuiteUserHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_delete_google_apps";
			propertyName = "orch_delete_google_apps_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDisableGsuiteUserHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_disable_google_apps";
			propertyName = "orch_disable_google_apps_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMResetPasswordInGSuiteHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_gapps_reset_password";
			propertyName = "orch_gapps_reset_password_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveInboxRulesInM365Handler":
			moduleFeatureName = "admp.automation.orchestration.orch_m365_remove_inbox_rules";
			propertyName = "orch_m365_remove_inbox_rules_triggered_count";
			break;
		// The modify-user block counts under three features, chosen by "modifyByType" in
		// actionProps: "modify_by_template", "modify_by_csv", or any other value, which counts as
		// webhook. Each branch ends in its own break, so control never falls into the next case.
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMModifyUserHandler":
			if (actionProps.get("modifyByType").equals("modify_by_template")) {
				moduleFeatureName = "admp.automation.orchestration.orch_ad_modify_user_by_templates";
				propertyName = "orch_ad_modify_user_by_templates_triggered_count";
				break;
			} else if (actionProps.get("modifyByType").equals("modify_by_csv")) {
				moduleFeatureName = "admp.automation.orchestration.orch_ad_modify_user_by_csv";
				propertyName = "orch_ad_modify_user_by_csv_triggered_count";
				break;
			} else {
				moduleFeatureName = "admp.automation.orchestration.orch_ad_modify_user_by_webhook";
				propertyName = "orch_ad_modify_user_by_webhook_triggered_count";
				break;
			}
		// Cases from here on follow the same pattern. Adding a new handler needs both names set
		// here, or its runs are counted under empty names.
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMM365AutoReply":
			moduleFeatureName = "admp.automation.orchestration.orch_auto_reply";
			propertyName = "orch_auto_reply_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMScriptExecutionHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_custom_script";
			propertyName = "orch_custom_script_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMCriteriaDecisionHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_decision_basedon_criteria";
			propertyName = "orch_decision_basedon_criteria_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDecisionWithPreviousResultHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_decision_basedon_results";
			propertyName = "orch_decision_basedon_results_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDeleteADUserHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_delete";
			propertyName = "orch_delete_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDisableADUserHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_disable";
			propertyName = "orch_disable_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMInvalidateAuthtokenHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_invalidate_admp_authtoken";
			propertyName = "orch_invalidate_admp_authtoken_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMMoveUserHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_move";
			propertyName = "orch_move_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMOverrideAccidentalDeletionHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_override_prevent_accidental_deletion";
			propertyName = "orch_override_prevent_accidental_deletion_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveDirectReportsHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_remove_direct_reports";
			propertyName = "orch_remove_direct_reports_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveEUMAddressHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_remove_eum_address";
			propertyName = "orch_remove_eum_address_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMRemoveUserFromAllGroupsHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_remove_from_all_groups";
			propertyName = "orch_remove_from_all_groups_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMTimeDelayHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_time_delay";
			propertyName = "orch_time_delay_triggered_count";
			break;
		case "com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMUnlockADUserHandler":
			moduleFeatureName = "admp.automation.orchestration.orch_unlock";
			propertyName = "orch_unlock_triggered_count";
			break;
		}
	}

	/**
	 * Update the technician name and login Id details of the auditing user initiating the changes during delegation audit
	 * @param auditId - the audit Id of the audit operation in delegation audit
	 */
	protected void updateDelegationAuditTechnicianDetails(Long auditId)
	{
		try {
			// Loads the ADSMAuditDetails row whose AUDIT_ID equals auditId. An empty result means
			// there is nothing to update, and the method returns without a change.
			DataObject auditDetailsDataObj = CommonUtil.getPersistence().get("ADSMAuditDetails", new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_ID"), auditId, 0));
			if (!auditDetailsDataObj.isEmpty()) {
				Row auditDetailsRow = auditDetailsDataObj.getFirstRow("ADSMAuditDetails");
				// Overwrites the recorded login and technician name with this block's loginId and
				// the full name looked up for it, then stores the changed row.
				auditDetailsRow.set("LOGIN_ID", loginId);
				auditDetailsRow.set("TECHNICIAN_NAME", WorkFlowUtil.getFullName(loginId));
				auditDetailsDataObj.updateRow(auditDetailsRow);
				CommonUtil.getPersistence().update(auditDetailsDataObj);
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so the caller continues even when the audit row
			// keeps its old technician details.
			e.printStackTrace();
		}

	}
}
