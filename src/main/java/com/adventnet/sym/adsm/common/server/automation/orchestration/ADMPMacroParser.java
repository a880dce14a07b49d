/*
 * Resolves #%...%# macro placeholders in message text against data about one directory object,
 * environment variables, custom scripts and webhook calls. A constructor records the object's
 * identity, init loads the env-var, audit and object maps, and parseMacro then has
 * fillObjPropforMacros resolve each macro through getMacroValue into macroVsObjProp before
 * StrUtil.replaceMacros substitutes the values. The macro prefix picks the source: ad, m365, env,
 * api, act and fx each have a branch, and any other prefix falls back to env vars, audit data,
 * object data and then caller-supplied userProps. Values of secured env vars can be collected
 * during a fill and later starred out by maskSecuredMacro. syncMacros refreshes the object's
 * attributes and makes ad lookups prefer object data over audit data.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.NativeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.google.api.client.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPMacroParser {

	/**
	 * Suffix on a macro name asking for the resolved value to be AES-encrypted with the
	 * ZOHO_VAULT_ORG_KEY env var; getMacroValue strips it before any lookup.
	 */
	static String ZOHO_VAULT_ENCRYPTION_MACRO = "_zohovault_encryption";
	/**
	 * Marker that survives URL encoding in the fx branch and is stripped from the final text by
	 * parseMacro.
	 */
	static String APPEND_MACRO = ":APPEND:";
	/**
	 * Stays -1 unless a constructor that takes an object type sets it; it selects the object class
	 * and the attribute metadata.
	 */
	protected Integer objectType = -1;
	protected String baseTableName = null;
	/**
	 * Set by init from the base table, and paired with uniqueColumnValue as the lookup key for
	 * OrchestrationUtil.getObjectDetails.
	 */
	protected String uniqueColumnName = null;
	String objectGUID = null;
	Long auditObjId = null;
	Long loginId;
	DataObject auditObj = null;
	String domainName = "";
	String uniqueColumnValue = "";
	/**
	 * If null, getMacroValue fills it from objData's SAM_ACCOUNT_NAME; it is also the key into
	 * nameVsDetails for password lookups.
	 */
	String sAMAccountName = null;
	/**
	 * Object details loaded by init; entries such as UNIQUE_ID, SAM_ACCOUNT_NAME and
	 * USER_ACCOUNT_CONTROL are read from it.
	 */
	HashMap objData = new HashMap();
	/**
	 * Loaded on the first m365 macro and reused for the rest of this parser's life.
	 */
	HashMap m365Data = new HashMap();
	/**
	 * Merged result of the reflective report calls and HDTAuditUtil; where keys repeat, later puts
	 * in init win.
	 */
	HashMap auditData = new HashMap();
	/**
	 * Tables keyed by sAMAccountName; only their password entries are read here.
	 */
	Hashtable nameVsDetails = null;
	/**
	 * Filled by init; the env and default branches and the encryption step read it, so init must
	 * run before such macros are parsed.
	 */
	Hashtable plainEnvVars = null;
	/**
	 * Macro text mapped to its resolved value; rebuilt by each fillObjPropforMacros call and read
	 * by parseMacro.
	 */
	HashMap macroVsObjProp = new HashMap();
	AdventNetResourceBundle rb;
	ObjectClass objectClass;
	/**
	 * Created only when a fill runs with checkSecuredMacro true; maskSecuredMacro walks it.
	 */
	ArrayList<String> securedMacroValueList = null;
	/**
	 * When false, init loads only the env vars and skips the object and audit data.
	 */
	boolean isTestObjSelected = true;
	/**
	 * Default used by the one-argument parseMacro; getAPIMacroValue switches it temporarily.
	 */
	boolean fillMacroValue = true;
	/**
	 * Set by syncMacros; once true, ad macros prefer objData over auditData.
	 */
	private boolean macrosSynced = false;
	String source = "";
	String module = "";

	/**
	 * Base constructor with no object; objectClass stays null, so init loads only env vars.
	 */
	public ADMPMacroParser(AdventNetResourceBundle rb,String source, String module){
		this.rb = rb;
		this.source = source;
		this.module = module;

	}
	public ADMPMacroParser(Long loginId,String source, String module,AdventNetResourceBundle rb){
		this(rb,source,module);
		this.loginId = loginId;
	}

	/**
	 * Keeps sAMAccountName so init can fall back to it when objectGUID is null or empty.
	 */
	public ADMPMacroParser(String sAMAccountName, String objectGUID, int objectType, Long loginId, String domainName,String source, String module,AdventNetResourceBundle rb){
		this(objectGUID,objectType,loginId,domainName, source, module,rb);
		this.sAMAccountName = sAMAccountName;
	}

	/**
	 * Resolves the ObjectClass for objectType right away and reads its base table from the result.
	 */
	public ADMPMacroParser(String objectGUID, int objectType, Long loginId, String domainName,String source, String module,AdventNetResourceBundle rb){
		this(loginId,source, module,rb);
		this.objectGUID = objectGUID;
		this.objectType = objectType;
		this.domainName = domainName;
		this.source = source;
		this.module = module;
		objectClass = DirectoryObjectAPI.getInstance().getObjectClass(this.objectType);
		baseTableName = objectClass.getBaseTable();
	}

	/**
	 * Adds an audit record id, which makes init load audit details, plus per-name details for
	 * password macros.
	 */
	public ADMPMacroParser(Long auditObjId, String objectGUID, Integer objectType, Hashtable nameVsDetails, Long loginId, String domainName, String source, String module, AdventNetResourceBundle rb) {
		this(objectGUID, objectType, loginId, domainName, source, module, rb);
		this.auditObjId = auditObjId;
		this.nameVsDetails = nameVsDetails;
	}

	/**
	 * With auditObj set, init reads the final audit details from this DataObject instead of
	 * looking them up by id.
	 */
	public ADMPMacroParser(DataObject auditObj, Long auditObjId, String objectGUID, Integer objectType, Hashtable nameVsDetails, Long loginId, String domainName, String source, String module, AdventNetResourceBundle rb) {
		this(auditObjId, objectGUID, objectType, nameVsDetails, loginId, domainName, source, module, rb);
		this.auditObj = auditObj;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setFillMacroValue(boolean status) {
		this.fillMacroValue = status;
	}

	/**
	 * Must run before parsing; without it plainEnvVars is null and the object and audit maps stay
	 * empty.
	 */
	public void init(){
		plainEnvVars = OrchestrationUtil.getPlainTypeEnvVarDetails();
		// With no object class only the env vars are loaded.
		if(objectClass != null){
			if(!isTestObjSelected){
				return;
			}
			baseTableName = objectClass.getBaseTable();
			// Tables not listed keep the current uniqueColumnName; a set objectGUID is still used
			// as the key value, so ADSMComputerGeneralDetails looks up COMPUTER_NAME with that
			// GUID string.
			switch (baseTableName) {
				case "ADSMUserGeneralDetails":
				case "ADSMGroupGeneralDetails":
				case "ADSMContactGeneralDetails":
					uniqueColumnName = "OBJECT_GUID";
					break;
				case "ADSMComputerGeneralDetails":
					uniqueColumnName = "COMPUTER_NAME";
					break;
				case "ADSMOUDetails":
					uniqueColumnName = "NAME";
					break;
				case "O365Users":
					uniqueColumnName = "USER_PRINCIPAL_NAME";
					break;
				default:
					break;
			}

			if(objectGUID != null && !objectGUID.isEmpty()) {
				uniqueColumnValue = objectGUID;
			} else {
				// With no GUID the key becomes SAM_ACCOUNT_NAME, and the GUID is looked up so the
				// m365 branch has one to pass on.
				uniqueColumnName = "SAM_ACCOUNT_NAME";
				if(!Strings.isNullOrEmpty(sAMAccountName)) {
					uniqueColumnValue = sAMAccountName;
					objectGUID = CommonUtil.getObjectGUId(domainName,"SAM_ACCOUNT_NAME",sAMAccountName);
				} else {
					if(auditObjId != null) {
						// Last fallback is the object name on the audit record; with neither a
						// name nor an audit id, init returns before loading audit or object data.
						uniqueColumnValue = HDTAuditUtil.getObjectName(auditObjId);
					} else {
						return;
					}
				}
			}

			try{
				// Both helpers are looked up by class name; any failure is printed, and whatever
				// audit data was already merged is kept.
				Class cname = Class.forName("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportAction");
				Method method = cname.getMethod("getProperties",Long.class,Long.class,boolean.class,Long.class,Long.class,boolean.class);
				Class cname1 = Class.forName("com.adventnet.sym.adsm.common.webclient.util.AuditUtil");
				Method method1 = cname1.getMethod("getMgmtProps",Long.class,AdventNetResourceBundle.class,Long.class,boolean.class,Long.class);
				if(auditObjId != null) {
					// Merge order matters: management props overwrite report properties on shared
					// keys, and HDTAuditUtil details overwrite both.
					auditData.putAll((HashMap)method.invoke(null,auditObjId, loginId, false, 0L, 0L, false));
					auditData.putAll((HashMap)method1.invoke(null,auditObjId, rb, loginId, false, 0L));
					if(auditObj != null) {
						auditData.putAll(HDTAuditUtil.getAuditDetails(auditObj));
					} else {
						auditData.putAll(HDTAuditUtil.getAuditDetails(auditObjId));
					}
				}
		}
		catch(Exception e){
			e.printStackTrace();
		}
			// Makes the caller's sAMAccountName visible to lookups when the audit data lacks it.
			if(!auditData.containsKey("sAMAccountName") && sAMAccountName != null && !sAMAccountName.isEmpty()){
				auditData.put("sAMAccountName", sAMAccountName);
			}
			// Runs even if the audit loading above failed.
			objData = OrchestrationUtil.getObjectDetails(objectClass, uniqueColumnName, uniqueColumnValue, domainName);
		}
	}

	/**
	 * Queries ADSMEnvironmentalVariables by VAR_NAME on each call; returns false when no row
	 * exists or the query fails, and reads only the first row.
	 */
	public Boolean isSecuredEnvVar(String envName) {
		Boolean isSecured = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMEnvironmentalVariables", "VAR_NAME"),envName, 0);
			DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSMEnvironmentalVariables", criteria);
			if (dataObject != null) {
				Row row = dataObject.getFirstRow("ADSMEnvironmentalVariables");
				isSecured = (Boolean)row.get("IS_SECURE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSecured;
	}

	public void setRbString(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	/**
	 * Every public parseMacro overload goes to the private one below, defaulting to no
	 * secured-value collection and an empty userProps.
	 */
	public String parseMacro(String message){
		return parseMacro(message, this.fillMacroValue, new HashMap<String, String>());
	}

	public String parseMacro(String message, Boolean fillMacroValue) {
		return parseMacro(message, fillMacroValue, new HashMap<String, String>());
	}

	public String parseMacro(String message,Boolean fillMacroValue, HashMap<String, String> userProps){
		return parseMacro(message,fillMacroValue,false, userProps);
	}

	public String parseMacro(String message,Boolean fillMacroValue, Boolean maskSecuredMacro) {
		return parseMacro(message, fillMacroValue, maskSecuredMacro, new HashMap<String, String>());
	}

	/**
	 * The maskSecuredMacro flag becomes checkSecuredMacro for the fill. With fillMacroValue false
	 * no fill happens, and the values from the previous fill are substituted again.
	 */
	private String parseMacro(String message,Boolean fillMacroValue, Boolean maskSecuredMacro, HashMap<String, String>  userProps){
		if(fillMacroValue) {
			fillObjPropforMacros(Webhook.getMacros(message), maskSecuredMacro, userProps);
		}
		String parsedContent = StrUtil.replaceMacros(macroVsObjProp, message, this.rb);
		// APPEND_MACRO is used as a regex here, but it contains no special characters, so it
		// matches literally.
		parsedContent=parsedContent.replaceAll(APPEND_MACRO, "");
		return parsedContent;
	}
	
	public void fillObjPropforMacros(ArrayList<Macro> macroList, Boolean checkSecuredMacro){
		fillObjPropforMacros(macroList, checkSecuredMacro, new HashMap<String, String>());
	}

	/**
	 * Resolves each macro in order, then resolves all linked-attribute macros together with a
	 * single membership query.
	 */
	public void fillObjPropforMacros(ArrayList<Macro> macroList, Boolean checkSecuredMacro, HashMap<String, String> userProps) {
		macroVsObjProp = new HashMap();
		if (checkSecuredMacro) {
			securedMacroValueList = new ArrayList<>();
		}
		// sAMAccountName is always added so its attribute metadata is loaded with the others.
		ArrayList<String> macroNameList = Webhook.getAllMacroNames(macroList);
		if(!macroNameList.contains("sAMAccountName")){
			macroNameList.add("sAMAccountName");
		}
		// Attribute metadata is fetched once for every macro name and shared by all getMacroValue
		// calls.
		DataObject attribPropObj = OrchestrationUtil.getLdapAttributesObj(macroNameList,baseTableName,objectClass);
		DataObject attribPropObjForM365 = null;
		ArrayList<Macro> linkedAttrMacroList = new ArrayList<>();
		ArrayList<String> linkedAttrColumns = new ArrayList<>();
        for(Macro macroObj : macroList){
            String macro = macroObj.getMacro();
			// m365 metadata starts as null and is loaded inside getMacroValue only when an m365
			// macro needs it.
			String value = getMacroValue(macroObj, macroNameList, checkSecuredMacro, attribPropObj, attribPropObjForM365, userProps, linkedAttrMacroList, linkedAttrColumns);
			// Linked-attribute macros are stored as "" here and overwritten below when membership
			// values exist.
			macroVsObjProp.put(macro, value);
		}
		if (linkedAttrMacroList.size() > 0) {
			Properties attribProps=null;
			// objData must hold UNIQUE_ID as a numeric string, for example "1042", which is parsed
			// to 1042L and used as the key into the returned table.
			Long uniqueID = Long.parseLong((String) this.objData.get("UNIQUE_ID"));
    		Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(new ArrayList<Long>(Arrays.asList(uniqueID)), loginId, domainName, linkedAttrColumns.toArray(new String[linkedAttrColumns.size()]), LinkedAttributesUtil.ALL_TYPES, false, true, "default");
    		ArrayList<Properties> linkedAttrVals = linkedAttrProp.get(uniqueID);
			if (linkedAttrVals != null && !linkedAttrVals.isEmpty()) {
				for (Macro macro : linkedAttrMacroList) {
					attribProps = OrchestrationUtil.getAttributeDetails(attribPropObj, macro.getName(), objectType);
					// Each linked macro's column name, passed through rb.getString, keys into
					// every returned Properties entry.
					String columnName = attribProps.get("ATTRIB_COLUMN_NAME") != null ? this.rb.getString((String) attribProps.get("ATTRIB_COLUMN_NAME")) : "";
					List<String> groupList = new ArrayList();
					for (Properties attrProps : linkedAttrVals) {
						groupList.add((String) attrProps.get(columnName));
					}
					// List.toString gives "[Sales, HR]"; dropping the first and last characters
					// leaves "Sales, HR", which is then escaped.
					String groupListSring = groupList.toString();
					macroVsObjProp.put(macro.getMacro(), EscapeUtil.getEscapedString(groupListSring.substring(1, groupListSring.length() - 1)));
				}
			} 
		} 
	}

	/**
	 * Returns the value for one macro, or "" when nothing matches or any step throws.
	 * Linked-attribute macros are only queued into the two lists and resolved later by the caller.
	 */
	private String getMacroValue(Macro macroObj, ArrayList<String> macroNameList, Boolean checkSecuredMacro, DataObject attribPropObj, 
								DataObject attribPropObjForM365, HashMap<String, String>  userProps, ArrayList<Macro> linkedAttrMacroList,
								ArrayList<String> linkedAttrColumns) {
		String macro = macroObj.getMacro();
		String macroPrefix = macroObj.getPrefix();
		String macroName = macroObj.getName();
		Boolean isZohoVaultEncrytion = false;
		// For example "password_zohovault_encryption" is looked up as "password" and encrypted at
		// the end.
		if (macroName.endsWith(ZOHO_VAULT_ENCRYPTION_MACRO)) {
			isZohoVaultEncrytion = true;
			macroName = macroName.replace(ZOHO_VAULT_ENCRYPTION_MACRO, "");
		}
		// userName is an alias resolved as sAMAccountName.
		if(macroName.equalsIgnoreCase("userName")) {
			macroName = "sAMAccountName";
		}
		String value="";
		try {
			Properties attribProps=null;

			// Missing metadata leaves the three names as "" and the data handler type as 1.
			attribProps = OrchestrationUtil.getAttributeDetails(attribPropObj, macroName, objectType);
			String displayName = attribProps.get("ATTRIB_DISP_NAME") != null ? this.rb.getString((String) attribProps.get("ATTRIB_DISP_NAME")) : "";
			String columnName = attribProps.get("ATTRIB_COLUMN_NAME") != null ? this.rb.getString((String) attribProps.get("ATTRIB_COLUMN_NAME")) : "";
			String alternateLdap = attribProps.get("ATTRIB_LDAP_NAME") != null ? this.rb.getString((String) attribProps.get("ATTRIB_LDAP_NAME")) : "";
			Long attribDataType = attribProps.get("DATA_HANDLER_TYPE") != null ? (Long)attribProps.get("DATA_HANDLER_TYPE") : 1L;

			// MEMBER_OF and MEMBEROF_DN columns need a membership query, so they return "" now and
			// are handled in fillObjPropforMacros.
			List<String> linkedAttribCols = Arrays.asList("MEMBER_OF", "MEMBEROF_DN");
			if (linkedAttribCols.contains(columnName)) {
				linkedAttrMacroList.add(macroObj);
				linkedAttrColumns.add(columnName);
				return "";
			}

			if(sAMAccountName==null){
				sAMAccountName = (String)this.objData.get("SAM_ACCOUNT_NAME");
			}
			// A password held in nameVsDetails for this account takes precedence over every prefix
			// branch and returns at once.
			if(nameVsDetails != null && sAMAccountName != null && nameVsDetails.containsKey(sAMAccountName) && macroName.equalsIgnoreCase("password")) {
				Hashtable details = (Hashtable)nameVsDetails.get(sAMAccountName);
				if(details.containsKey(macroName)) {
					value = String.valueOf(details.get(macroName));
					if (isZohoVaultEncrytion) {
						value = Crypto.aesEncrypt(value, plainEnvVars.get("ZOHO_VAULT_ORG_KEY").toString());
					}
					return value;
				}
			}

			// A null prefix makes the switch throw; the catch below turns that into an empty
			// value.
			switch (macroPrefix) {
				case "ad": {
					HashMap firstPreferedData = new HashMap();
					HashMap secondPreferedData = new HashMap();
					// Eight keys are tried in order: name, display name, column and LDAP name in
					// the preferred map, then the same four in the other. Before syncMacros runs,
					// ad.department checks auditData first.
					if (macrosSynced) {
						firstPreferedData = this.objData;
						secondPreferedData = this.auditData;
					} else {
						firstPreferedData = this.auditData;
						secondPreferedData = this.objData;
					}
					if(firstPreferedData.containsKey(macroName)){
						value = String.valueOf(firstPreferedData.get(macroName));
					}
					else if(firstPreferedData.containsKey(displayName)){
						value = String.valueOf(firstPreferedData.get(displayName));
					}
					else if(firstPreferedData.containsKey(columnName)){
						value = String.valueOf(firstPreferedData.get(columnName));
					}
					else if(firstPreferedData.containsKey(alternateLdap)){
						value = String.valueOf(firstPreferedData.get(alternateLdap));
					} else if(secondPreferedData.containsKey(macroName)){
						value = String.valueOf(secondPreferedData.get(macroName));
					}
					else if(secondPreferedData.containsKey(displayName)){
						value = String.valueOf(secondPreferedData.get(displayName));
					}
					else if(secondPreferedData.containsKey(columnName)){
						value = String.valueOf(secondPreferedData.get(columnName));
					}
					else if(secondPreferedData.containsKey(alternateLdap)){
						value = String.valueOf(secondPreferedData.get(alternateLdap));
					} 
					// userAccountControl always takes the object's stored USER_ACCOUNT_CONTROL
					// when present.
					if (macroName.equalsIgnoreCase("userAccountControl")) {
						value = this.objData.containsKey("USER_ACCOUNT_CONTROL") ? String.valueOf(this.objData.get("USER_ACCOUNT_CONTROL")) : value;
					}
					// Building the LdapName only checks the value is a valid DN; a non-DN manager
					// value is kept as it is.
					if (macroName.equalsIgnoreCase("manager")) {
						try {
							LdapName ldapName = new LdapName(value);
							value = NativeUtil.getCNFromDN(value);
						} catch (InvalidNameException e) {

						}
					}

					// All-digit values of handler type 9 or 10 are converted with
					// DateTimeUtil.getSystemTime and formatted with DEFAULT_DATE_TIME_FORMAT in
					// Locale.US. A zero accountExpires becomes the never-expires text, and
					// negative values keep their digits.
					if ((attribDataType.equals(9L) || attribDataType.equals(10L)) && value != null && !value.isEmpty() && value.matches("\\d+")) {
						Long dateVal = Long.parseLong(value);
						if(dateVal > 0L) {
							try {
								dateVal = DateTimeUtil.getSystemTime(dateVal);
								value = new SimpleDateFormat(OrchestrationConstants.DEFAULT_DATE_TIME_FORMAT, Locale.US).format(new Date(dateVal));
							} catch(Exception e) {

							}
						} else if(macroName.equals("accountExpires") && dateVal == 0L){
							value = rb.getString("admp.reports.user.account_exp_date.never_expires");
						}
					}
					break;
				}

				case "m365": {
					// m365 uses a fixed object type id, with its own base table and attribute
					// metadata.
					Integer m365ObjectId = 6;
					ObjectClass m365ObjectClass = DirectoryObjectAPI.getInstance().getObjectClass(m365ObjectId);
					String m365BaseTableName = m365ObjectClass.getBaseTable();
					if(this.m365Data.isEmpty()){
						this.m365Data = OrchestrationUtil.getM365Props(m365ObjectClass, this.domainName, this.objectGUID,this.loginId);
					}
					if(attribPropObjForM365 == null) {
						attribPropObjForM365 = OrchestrationUtil.getLdapAttributesObj(macroNameList,m365BaseTableName,m365ObjectClass);
					}
					attribProps = OrchestrationUtil.getAttributeDetails(attribPropObjForM365, macroName, m365ObjectId);

					displayName = attribProps.get("ATTRIB_DISP_NAME") != null ? this.rb.getString((String) attribProps.get("ATTRIB_DISP_NAME")) : "";
					columnName = attribProps.get("ATTRIB_COLUMN_NAME") != null ? this.rb.getString((String) attribProps.get("ATTRIB_COLUMN_NAME")) : "";
					alternateLdap = attribProps.get("ATTRIB_LDAP_NAME") != null ? this.rb.getString((String) attribProps.get("ATTRIB_LDAP_NAME")) : "";

					// Same four-key order as the ad branch, looked up only in m365Data.
					if(this.m365Data.containsKey(macroName)){
						value = String.valueOf(this.m365Data.get(macroName));
					}
					else if(this.m365Data.containsKey(displayName)){
						value = String.valueOf(this.m365Data.get(displayName));
					}
					else if(this.m365Data.containsKey(columnName)){
						value = String.valueOf(this.m365Data.get(columnName));
					}
					else if(this.m365Data.containsKey(alternateLdap)){
						value = String.valueOf(this.m365Data.get(alternateLdap));
					}
					break;
				}
				case "env": {
					if(plainEnvVars.containsKey(macroName)){
						value = String.valueOf(plainEnvVars.get(macroName));
						// An env value may contain macros of its own, which are resolved before
						// the secured check, so the resolved text is what gets masked later.
						value = replaceAllNestedMacros(value, macroNameList, checkSecuredMacro, attribPropObj, attribPropObjForM365, userProps);
						if(checkSecuredMacro && isSecuredEnvVar(macroName)) {
							securedMacroValueList.add(value);
						}
					}
				break;
				}
				case "api": {
					value = getAPIMacroValue(macroObj, rb);
				break;
				}
				case "act": {
					// act supports "technician", the technician name for loginId, and timestamp
					// macros.
					if(macroName.equalsIgnoreCase("technician"))
						value = HelpdeskUtil.getName(loginId);
					else if(macroName.startsWith("timestamp")) {
						try {
							// Format is timestamp_<pattern>_<action>_<n>;
							// "timestamp_yyyy-MM-dd_afterNDays_3" gives today plus 3 days. Fewer
							// than three parts throws and is printed, leaving "".
							String[] parts = macroName.split("_");
							String dateTimeFormat = parts[1];
							String actionName = parts[2];
							long daysToAdd = 0;
							long daysToMinus = 0;
							long minutesToAdd = 0;
							long minutesToMinus = 0;
							if(actionName.equalsIgnoreCase("after n days") || actionName.equalsIgnoreCase("afterNDays")) {
								daysToAdd = Long.parseLong(parts[3]);
							} else if(actionName.equalsIgnoreCase("before n days") || actionName.equalsIgnoreCase("beforeNDays")) {
								daysToMinus = Long.parseLong(parts[3]);
							} else if(actionName.equalsIgnoreCase("after n minutes") || actionName.equalsIgnoreCase("afterNMinutes")) {
								minutesToAdd = Long.parseLong(parts[3]);
							} else if(actionName.equalsIgnoreCase("before n minutes") || actionName.equalsIgnoreCase("beforeNMinutes")) {
								minutesToMinus = Long.parseLong(parts[3]);
							}
							// An invalid pattern leaves the value ""; an unknown action, or an n
							// of zero or less, formats the current time unchanged.
							if(DateTimeUtil.isValidDateTimeFormat(dateTimeFormat)) {
								DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateTimeFormat);
								LocalDateTime currentDateTime = LocalDateTime.now();
								if(daysToAdd > 0L) {
									currentDateTime = currentDateTime.plusDays(daysToAdd);
								} else if(daysToMinus > 0L) {
									currentDateTime = currentDateTime.minusDays(daysToMinus);
								} else if(minutesToAdd > 0L) {
									currentDateTime = currentDateTime.plusMinutes(minutesToAdd);
								} else if(minutesToMinus > 0L) {
									currentDateTime = currentDateTime.minusMinutes(minutesToMinus);
								}
								value = currentDateTime.format(dtf);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				break;
				}
				case "fx": {
					// The argument arrives wrapped in one extra character at each end, which is
					// stripped: "encodeURIComponent((a b))" gives argument "(a b)", then "a b",
					// then "a+b".
					if(macroName.toLowerCase().startsWith("encodeuricomponent") || macroName.toLowerCase().startsWith("decodeuricomponent")) {
						try {
							String actionName = "";
							String givenValue = "";
							String macroSplited[] = splitFunctionMacroToMacroProp(macroName);
							actionName = macroSplited[0];
							givenValue = macroSplited[1];
							givenValue = givenValue.substring(1,givenValue.length()-1);

							givenValue = replaceAllNestedMacros(givenValue, macroNameList, checkSecuredMacro, attribPropObj, attribPropObjForM365, userProps);

							if(actionName.toLowerCase().equalsIgnoreCase("encodeuricomponent")){
								value = URLEncoder.encode(givenValue,"UTF-8");
								// URLEncoder turns :APPEND: into %3AAPPEND%3A; restoring it lets
								// parseMacro strip the marker later.
								value = value.replaceAll("%3AAPPEND%3A",APPEND_MACRO);
							}
							else if(actionName.toLowerCase().equalsIgnoreCase("decodeuricomponent")){
								value = URLDecoder.decode(givenValue,"UTF-8");
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
					}else if (macroName.toLowerCase().startsWith("findandreplace")) {
						try {
							String givenValue = "";
							String findString = "";
							String replaceString = "";
							int index;

							String macroSplited[] = splitFunctionMacroToMacroProp(macroName);
							// Syntax is findAndReplace(input:X,find:Y,replace:Z);
							// "input:abc,find:b,replace:x" gives "axc". Without the "input:"
							// prefix all three parts stay "" and the result is "".
							if(macroSplited[1].startsWith("input:")){
								String afterInputStr = macroSplited[1].substring(6);
								// Delimiters inside nested macros are skipped, so the input may
								// itself hold a macro containing ",find:".
								index = getIndexOfUptoValueByExcludingNestedMacros(afterInputStr, ",find:");
								givenValue = afterInputStr.substring(0, index);
								findString = afterInputStr.substring(index);
							}
							if(findString.startsWith(",find:")){
								String afterFindStr = findString.substring(6);
								index = getIndexOfUptoValueByExcludingNestedMacros(afterFindStr, ",replace:");
								findString = afterFindStr.substring(0, index);
								replaceString = afterFindStr.substring(index);
							}
							if(replaceString.startsWith(",replace:")){
								replaceString = replaceString.substring(9);
							}
							givenValue = replaceAllNestedMacros(givenValue, macroNameList, checkSecuredMacro, attribPropObj, attribPropObjForM365, userProps);
							// The find text is escaped and the replacement quoted, so "." and "$"
							// are treated literally.
							value = givenValue.replaceAll(escapeRegexChars(findString), Matcher.quoteReplacement(replaceString));
						}catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						// Any other fx name is treated as a custom script function call.
						value = getFunctionDetailsForCustomScript(macroName, macroNameList, checkSecuredMacro, attribPropObj, attribPropObjForM365, userProps);
					}
				break;
				}
				default:{
					// Fallback order: env vars, then the four audit keys, then the four object
					// keys, and finally userProps under "prefix.name".
					if(plainEnvVars.containsKey(macroName)){
						value = String.valueOf(plainEnvVars.get(macroName));
						if(checkSecuredMacro) {
							if(isSecuredEnvVar(macroName)) {
								securedMacroValueList.add(value);
							}
						}
					}
					else if(this.auditData.containsKey(macroName)){
						value = String.valueOf(this.auditData.get(macroName));
					}
					else if(this.auditData.containsKey(displayName)){
						value = String.valueOf(this.auditData.get(displayName));
					}
					else if(this.auditData.containsKey(columnName)){
						value = String.valueOf(this.auditData.get(columnName));
					}
					else if(this.auditData.containsKey(alternateLdap)){
						value = String.valueOf(this.auditData.get(alternateLdap));
					}
					else if(this.objData.containsKey(macroName)){
						value = String.valueOf(this.objData.get(macroName));
					}
					else if(this.objData.containsKey(displayName)){
						value = String.valueOf(this.objData.get(displayName));
					}
					else if(this.objData.containsKey(columnName)){
						value = String.valueOf(this.objData.get(columnName));
					}
					else if(this.objData.containsKey(alternateLdap)){
						value = String.valueOf(this.objData.get(alternateLdap));
					}
					else if(!userProps.isEmpty() && userProps.containsKey(macroPrefix + "." + macroName)) {
						value = userProps.get(macroPrefix + "." + macroName);
					}
					break;
				}
			}
			// Encryption applies to whatever value the branch produced, including "".
			if (isZohoVaultEncrytion) {
				value = Crypto.aesEncrypt(value, plainEnvVars.get("ZOHO_VAULT_ORG_KEY").toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Replaces only the outermost #%...%# macros, tracking depth with a counter. Inner macros are
	 * left for the resolved macro itself to handle. The content is changed while it is scanned, so
	 * the index is moved to just after each inserted value.
	 */
	public String replaceAllNestedMacros(String content, ArrayList<String> macroNameList, boolean checkSecuredMacro, DataObject attribPropObj, DataObject attribPropObjForM365, HashMap<String, String> userProps) {
		if (content.contains("#%") && content.contains("%#")) {
			int startIndex = 0;
			int nestedMacroCount = 0;
			for (int index = 0; index < content.length(); index++) {
				// Each position is checked for the two-character delimiters; the counter tracks
				// nesting depth.
				if (content.substring(index).startsWith("#%")) {
					// The start index is recorded only on entering depth 1, so it marks the
					// outermost opener.
					startIndex = ++nestedMacroCount == 1 ? index : startIndex;
				} else if (content.substring(index).startsWith("%#")) {
					if (nestedMacroCount == 1) {
						// For "Hi #%ad.mail%#!" this yields "ad.mail".
						String nestedMacro = content.substring(startIndex + 2, index);
						Macro nestedMacroObj = new Macro(nestedMacro);
						// Fresh lists are passed, so a linked-attribute macro nested here resolves
						// to "".
						String nestedVal = getMacroValue(nestedMacroObj, macroNameList, checkSecuredMacro, attribPropObj, attribPropObjForM365, userProps, new ArrayList<Macro>(), new ArrayList<String>());
						// String.replace substitutes every identical occurrence of this macro, not
						// only the one found.
						content = content.replace("#%" + nestedMacro + "%#", nestedVal);
						// For "x#%a%#y" with value "VV", startIndex is 1, the content becomes
						// "xVVy" and index becomes 2, so the scan resumes at "y".
						index = startIndex + nestedVal.length() - 1;
					}
					nestedMacroCount = nestedMacroCount - 1;
				}
			}
		}
		return content;
	}
	/**
	 * De-escapes the name, collapses "%%" to "%", drops the last character and splits at the first
	 * "(". Text that de-escaping leaves as "decodeURIComponent((a%%20b))" gives name
	 * "decodeURIComponent" and argument "(a%20b)". Without "(" the substring call throws, and
	 * callers catch it.
	 */
	private String[] splitFunctionMacroToMacroProp(String macroName) {

		macroName = CommonUtil.deEscapeString(macroName, null);
		macroName = macroName.replaceAll("%%", "%");

		macroName = macroName.substring(0,macroName.length()-1);
		String macroProp[] = new String[2];
		macroProp[0] = macroName.substring(0,macroName.indexOf("("));
		macroProp[1] = macroName.substring(macroName.indexOf("(")+1);

		return macroProp;
	}

	// Finds uptoValue outside of any #%...%# nested macro; returns the length when not found.
	private int getIndexOfUptoValueByExcludingNestedMacros(String valueContainsNestedMacros, String uptoValue) {
		int nestedMacroFound = 0;
		int index;
		// For "#%a,find:x%#,find:y" with ",find:", the delimiter inside the macro is skipped and
		// 12 is returned.
		for(index=0; index < valueContainsNestedMacros.length(); index++) {
			if(valueContainsNestedMacros.substring(index).startsWith("#%")){
				nestedMacroFound++;
			} else if(valueContainsNestedMacros.substring(index).startsWith("%#")){
				nestedMacroFound--;
			} else if(nestedMacroFound == 0 && valueContainsNestedMacros.substring(index).startsWith(uptoValue)){
				return index;
			}
		}
		return index;
	}

	/**
	 * Runs a custom script whose name is the text before the first "_" and returns its output, or
	 * "" when no row runs a script or any step fails.
	 */
	public String getFunctionDetailsForCustomScript(String variableName, ArrayList<String> macroNameList, Boolean checkSecuredMacro, DataObject attribPropObj, DataObject attribPropObjForM365, HashMap<String, String>  userProps) {
		String value = "";
		try {
			// Loads every ADMPCustomFunctionDetails row whose FUNCTION_TYPE matches 0; rows are
			// matched by name below.
			DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPCustomFunctionDetails",new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "FUNCTION_TYPE"), 0, 0));
			Iterator iterator = dataObj.getRows("ADMPCustomFunctionDetails");
			String scriptVarName = variableName.split("_",2)[0];
			JSONArray arguments = new JSONArray();
			if (variableName.split("_",2).length > 1) {
				String argumentString = variableName.split("_",2)[1];
				// Arguments are "arg:" segments separated by "::": "myFn_arg:a::arg:b" gives
				// [{"value":"a"},{"value":"b"}].
				Pattern pattern = Pattern.compile("arg:(.*?)(?=(::|$))");
				Matcher matcher = pattern.matcher(argumentString);
				while (matcher.find()) {
					String val = matcher.group(1);
					// "(#%x%#)" loses its parentheses so the inner macro is resolved.
					if(val.startsWith("(#%") && val.endsWith("%#)")) {
						val = val.substring(1, val.length()-1);
					}
					val = replaceAllNestedMacros(val, macroNameList, checkSecuredMacro, attribPropObj, attribPropObjForM365, userProps);
					JSONObject obj = new JSONObject();
					obj.put("value", val);
					arguments.put(obj);
				}
			}
			while(iterator.hasNext()) {
				JSONObject auditProps = new JSONObject();
				Row row = (Row)iterator.next();
				String varName = (String)row.get("FUNCTION_NAME");
				String varValue = null;
				int varType = (Integer)row.get("FUNCTION_TYPE");
				// Only a row with this name and a SCRIPT_ID in its CONFIG_DATA runs; script path
				// and timeout come from getCustomScriptDetails, and trailing line breaks are
				// removed from the output.
				if(varType == 0 && scriptVarName.equals(varName)) {
					String conf = row.get("CONFIG_DATA") != null ? (String) row.get("CONFIG_DATA") : "{}";
					JSONObject configObj = new JSONObject(conf);
					if(configObj.has("SCRIPT_ID")){
						Long customFunId = (Long)row.get("UNIQUE_ID");
						JSONObject customFunProps = new JSONObject();
						customFunProps.put("FUNCTION_NAME",varName);
						customFunProps.put("FUNCTION_ID",customFunId);
						auditProps.put("CUSTOM_FUNCTION_DETAILS",customFunProps);
						auditProps.put("OBJECT_NAME",sAMAccountName);
						Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.util.CustomFunctionUtil");
						Method getCustomScriptDetailsMethod = className.getMethod("getCustomScriptDetails",Long.class);
							JSONObject scriptObj = (JSONObject) getCustomScriptDetailsMethod.invoke(null, configObj.getLong("SCRIPT_ID"));
							Long timeout = Long.parseLong(String.valueOf(scriptObj.get("TIMEOUT")));
							varValue = (String)scriptObj.get("SCRIPT_PATH");
							Method executePowerShellScriptMethod = className.getMethod("executePowerShellScript",JSONArray.class,String.class,Long.class,String.class,String.class,JSONObject.class,AdventNetResourceBundle.class);
							varValue = (String)executePowerShellScriptMethod.invoke(null,arguments,varValue,timeout,source,module,auditProps,this.rb);
							varValue = varValue.replaceAll("[\\r\\n]+$","");
					}
				}
				// If several rows qualify, the last one that returns output wins.
				if(varName != null && varValue != null) {
					value = varValue;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return EscapeUtil.escapeNewLineChars(value);
	}

	/**
	 * The name is "<webhookId>.<key>": "12.status" calls webhook 12 and reads "status" from the
	 * response. Without a dot the whole name is both id and key, and a non-numeric id throws,
	 * which getMacroValue turns into "".
	 */
	private String getAPIMacroValue(Macro macroObj, AdventNetResourceBundle rb) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		String value = "";
		String macroName = macroObj.getName();
		int dotIndex = macroName.indexOf(".");
		Long webhookId = Long.valueOf(dotIndex >= 0 ? macroName.substring(0, dotIndex) : macroName);
		String attrName = dotIndex >= 0 ? macroName.substring(dotIndex + 1) : macroName;
		Class ADMPExternalHCMUtilClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
		Method getCustomHCMAuthDetailsMethod = ADMPExternalHCMUtilClass.getMethod("getCustomHCMAuthDetails", Long.class);
		Method getResponseForCustomConfigMethod = ADMPExternalHCMUtilClass.getMethod("getResponseForCustomConfig", JSONObject.class, Boolean.class, ADMPMacroParser.class);
		Class ADMPExternalHCMJSONParserClass = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMJSONParser");
		Method getValueForKeyMethod = ADMPExternalHCMJSONParserClass.getMethod("getValueForKey", JSONObject.class, String.class, String.class, String.class);
		Method replaceMacroForwebhook = ADMPExternalHCMUtilClass.getMethod("replaceMacroForwebhook", JSONObject.class, JSONObject.class, JSONObject.class, AdventNetResourceBundle.class, ADMPMacroParser.class);
		JSONObject webhookObj = (JSONObject) getCustomHCMAuthDetailsMethod.invoke(null, webhookId);
		// While the webhook's own macros are filled, fillMacroValue is forced true, then set back
		// to false if it was false before.
		boolean isTestConnection = !this.fillMacroValue;
		this.fillMacroValue = isTestConnection ? true : this.fillMacroValue;
		// macroVsObjProp is saved and restored so any filling done through this parser leaves the
		// caller's resolved values in place.
		HashMap macroVsObjPropTemp = this.macroVsObjProp;
		webhookObj = (JSONObject) replaceMacroForwebhook.invoke(null, new JSONObject(), webhookObj, webhookObj, rb, this);
		this.macroVsObjProp = macroVsObjPropTemp;
		this.fillMacroValue = isTestConnection ? false : this.fillMacroValue;
		JSONObject response = (JSONObject) getResponseForCustomConfigMethod.invoke(null, webhookObj, false, this);
		value = (String) getValueForKeyMethod.invoke(null, response, "", attrName, "");
		return value;
	}

	/**
	 * Replaces each collected secured value with a fixed run of asterisks; Pattern.quote makes it
	 * match literally. It needs a prior fill with checkSecuredMacro true.
	 */
	public String maskSecuredMacro(String message) {
		for (String macroValue : securedMacroValueList) {
			if (message.contains(macroValue)) {
				message = message.replaceAll(Pattern.quote(macroValue),"***************");
			}
		}
		return message;
	}

	/**
	 * Masks every value in every object; a non-String value throws and returns only the objects
	 * completed before it.
	 */
	public JSONArray maskSecuredMacro(JSONArray params) {
		JSONArray resultParamArray = new JSONArray();
		try {
			for(int i=0;i<params.length();i++) {
				JSONObject param = params.getJSONObject(i);
				JSONObject resultParam = new JSONObject();
				Iterator<String> iterator = param.keys();
				while(iterator.hasNext()) {
					String key = iterator.next();
					String value = (String) param.get(key);
					resultParam.put(key, maskSecuredMacro(value));
				}
				resultParamArray.put(resultParam);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return resultParamArray;
	}

	/**
	 * Turns a flat object into an array of NAME/VALUE entries with masked values.
	 */
	public JSONArray maskSecuredMacro(JSONObject params) {
		JSONArray resultParamArray = new JSONArray();
		try {
			Iterator<String> iterator = params.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				String value = (String) params.get(key);
				JSONObject resultParam = new JSONObject();
				resultParam.put("NAME", key);
				resultParam.put("VALUE", maskSecuredMacro(value));
				resultParamArray.put(resultParam);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return resultParamArray;
	}

	/**
	 * Returns the names of secured env vars in lower case, or an empty list if the query fails.
	 */
	public ArrayList<String> getSecuredEnvList() {
		ArrayList<String> securedList = new ArrayList<>();
		try {
			String tableName = "ADSMEnvironmentalVariables";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "IS_SECURE"),Boolean.TRUE, 0);
			DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tableName, criteria);
			if (dataObject != null) {
				Iterator<?> itr = dataObject.getRows(tableName);
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					String varName = (String)row.get("VAR_NAME");
					securedList.add(varName.toLowerCase());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return securedList;
	}

	public Long getAuditObjId(){
		return auditObjId;
	}

	public HashMap getObjData(){
		return objData;
	}

	public void setSamAccountName(String sAMAccountName){
		this.sAMAccountName = sAMAccountName;
	}

	public Long getLoginId() {
		return loginId;
	}

	public Integer getObjectType() {
		return objectType;
	}

	public Hashtable getNameVsDetails() {
		return nameVsDetails;
	}

	public void setNameVsDetails(Hashtable nameVsDetails) {
		this.nameVsDetails = nameVsDetails;
	}

	public HashMap getAuditData() {
		return auditData;
	}

	/**
	 * Removes duplicates from the caller's list in place, keeps only attributes valid for the
	 * report type, and runs a normal sync, a multi-DC sync or both. objectType 1 selects
	 * USER_REPORTS and any other value selects GROUP_REPORTS.
	 */
	public void syncMacros(ArrayList macroNames) {
		Set<String> set = new HashSet<>(macroNames);
		macroNames.clear();
		macroNames.addAll(set);
		
		String reportType = (this.objectType.intValue() == 1) ? "USER_REPORTS" : "GROUP_REPORTS";
		macroNames = ADSyncUtil.getValidAttributeList(reportType, macroNames);
		macroNames.remove("objectGUID");
		macroNames.remove("distinguishedName");
		try {
			boolean isMultiDCNeeded = false;
			// Attributes that need the multi-DC sync are taken out of the normal sync list;
			// unique_id is never treated as one.
			ArrayList<String> multiDcAttributes = MultiDCUtil.getMultiDCAttributes(this.baseTableName);
			multiDcAttributes.remove("unique_id");
			for(String ldap : multiDcAttributes) {
				if(macroNames.contains(ldap)) {
					isMultiDCNeeded = true;
					macroNames.remove(ldap);
				}
			}
			if(!macroNames.isEmpty()) {
				ADSyncUtil.runSyncAndWaitForCompletion(this.domainName, reportType, macroNames, true);
			}
			if(isMultiDCNeeded) {
				ArrayList<String> domains = new ArrayList<>();
				domains.add(this.domainName);
				ADSyncUtil.runMultiDCSyncAndWaitForCompletion(domains, this.baseTableName, true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Set even when a sync throws, so ad macros then prefer objData.
		this.macrosSynced = true;
	}

	public void setSourceAndModule(String source, String module) {
		this.source = source;
		this.module = module;
	}

	public void setAuditData(HashMap auditData) {
		this.auditData = auditData;
	}

	/**
	 * Matches regex metacharacters; escapeRegexChars puts a backslash before each one, so "a.b"
	 * becomes "a\.b".
	 */
	static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");

	private static String escapeRegexChars(String s) {
		return SPECIAL_REGEX_CHARS.matcher(s).replaceAll("\\\\$0");
	}
}
