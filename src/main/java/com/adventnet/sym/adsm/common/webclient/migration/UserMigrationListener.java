/*
 * Builds and runs on-premises Active Directory user migrations. setUsersFromGuidList and
 * getAssociatedObjectsFromAD load the selected users and their associations into the inherited
 * preview rows. migrate then starts an Action thread that reads those rows back from
 * ADONPremMigVSObjectsMapping and migrates each object. It uses PowerShellMigration one object at
 * a time, or ADMTMigration in batches written to UTF-16LE include files. The listener and its
 * thread share inherited state: the migration id, resource bundle, host id, counters and the
 * isCompleted/continueAction flags, which keep a second migrate call from starting while a run is
 * active.
 */
package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.migration.ADMTMigration;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationHandler;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationUtil;
import com.adventnet.sym.adsm.common.server.migration.PowerShellMigration;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a MigrationListener for user objects and as the NativeListener passed to
 * ADHandler.getUserMemberOfAssociation. Most fields it uses (migrationId, rb, hostId, count,
 * range, targetOUDN, ouOption, currentDomainName, targetDomainName, conflictHandling) are
 * inherited, not declared here.
 */
public class UserMigrationListener extends MigrationListener implements NativeListener
{
	private static final Logger LOGGER  = Logger.getLogger(UserMigrationListener.class.getName());

	/**
	 * Creates the inherited collections that addMigResultRow and addRowToDB work on, so the
	 * preview methods can be called right after construction.
	 */
	UserMigrationListener()
	{
		listMappingRow = new ArrayList<>();
		listMigrationRow= new HashMap<>();
	}

	/**
	 * Must be set before Action.run executes, because run reads conflictOption from this object
	 * without a null check.
	 */
	public void setConflictHandling(JSONObject conflictHandling)
	{
		this.conflictHandling = conflictHandling;
	}

	/**
	 * Preview step: for each user GUID it reads the stored user row and works out its target
	 * sAMAccountName, CN, UPN and OU DN. It also checks for conflicts in the target domain and
	 * stores one preview row per user, with STATUS 4, through addMigResultRow and then
	 * addRowToDB(false).
	 */
	void setUsersFromGuidList(JSONArray userGuidList, ArrayList<String> conflictLDAPAttributes, String upnSuffix)
	{
		try
		{
			String tableName = "ADSMUserGeneralDetails";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			Hashtable<String,String> ldapVsColumnName = new Hashtable<>();
			// getColumnList fills ldapVsColumnName as a side effect; that map is used below to
			// turn each conflict LDAP attribute into its column name.
			ArrayList<String> columnNameList = ADMigrationUtil.getColumnList(tableName, 1001, 1500, ldapVsColumnName, conflictLDAPAttributes);
			// The six checks below add the columns the row loop reads directly, whether or not
			// getColumnList already chose them.
			if(!columnNameList.contains("OBJECT_GUID"))
			{
				columnNameList.add("OBJECT_GUID");
			}
			if(!columnNameList.contains("SAM_ACCOUNT_NAME"))
			{
				columnNameList.add("SAM_ACCOUNT_NAME");
			}
			if(!columnNameList.contains("OU_NAME"))
			{
				columnNameList.add("OU_NAME");
			}
			if(!columnNameList.contains("LOGON_NAME"))
			{
				columnNameList.add("LOGON_NAME");
			}
			if(!columnNameList.contains("DISTINGUISHED_NAME"))
			{
				columnNameList.add("DISTINGUISHED_NAME");
			}
			if(!columnNameList.contains("COMMON_NAME"))
			{
				columnNameList.add("COMMON_NAME");
			}
			for(String s : columnNameList)
			{
				query.addSelectColumn(Column.getColumn(tableName,s));
			}			
			// The JSONArray entries are cast to String, so a non-string GUID throws here and the
			// outer catch drops the whole preview.
			String[] guidList = new String[userGuidList.length()];
			int index = 0;
			for(Object array : userGuidList)
			{
				guidList[index++]= (String) array;
			}
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			// GUIDs are queried in IN-lists of at most 500, and each result is appended to
			// dataObj. For example, 1200 GUIDs give the ranges 0–500, 500–1000 and 1000–1200.
			int chunk = 500;
			for(int i =0;i<guidList.length;i+=chunk){
			 String[] chunkArray= Arrays.copyOfRange(guidList, i, Math.min(guidList.length, i+chunk));
			 Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"),chunkArray, QueryConstants.IN);
			 query.setCriteria(criteria);
			 DataObject dObj = CommonUtil.getPersistence().get(query);
			 dataObj.append(dObj);
			}
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows(tableName);
				while(it.hasNext())
				{
					// Each row has its own try, so one bad row is logged and skipped while the
					// other rows are still previewed.
					try {
						Properties prop= new Properties();
						Row r = (Row)it.next();
						String logonName = (String) r.get("LOGON_NAME");
						String distinguishedName = (String) r.get("DISTINGUISHED_NAME");					
						prop.put("distinguishedName", distinguishedName);
						prop.put("objectGUID", r.get("OBJECT_GUID"));
						// newObjectGUID starts as the source GUID; processMigratedObject later
						// overwrites it with the GUID read from the target domain.
						prop.put("newObjectGUID", r.get("OBJECT_GUID"));
						prop.put("sAMAccountName", r.get("SAM_ACCOUNT_NAME"));
						prop.put("commonName", r.get("COMMON_NAME"));
						if((logonName != null) && (!logonName.isEmpty())) {
							prop.put("upn", logonName);
							int length = (logonName.lastIndexOf("@") != -1) ? logonName.lastIndexOf("@") : logonName.length();
							String upnPrefix = logonName.substring(0, length);
							prop.put("targetUPN", upnPrefix+"@"+upnSuffix);
						}
						// The target OU DN comes from the source DN, the inherited ouOption and
						// targetOUDN, so these must be set before this method runs.
						StringBuilder computedTargetOUDN = ADMigrationUtil.getComputedTargetOUDN(currentDomainName, distinguishedName, ouOption, targetOUDN);
						// Target SAM and CN start equal to the source values; the review grid or
						// preMigrationNameUpdate can change them before migration.
						prop.put("targetSam", prop.get("sAMAccountName"));
						prop.put("targetCN", prop.get("commonName"));
						prop.put("targetDistinguishedName", computedTargetOUDN.toString());


						// Collects only the conflict attributes that have a value on this row. An
						// attribute with no column mapping or a null value is left out and so is
						// not checked.
						Properties ldapVsValueProp = new Properties();
						for(String conflictLDAPAttribute : conflictLDAPAttributes)
						{
							// The special name upn has no entry in ldapVsColumnName, so it is read
							// straight from LOGON_NAME.
							if(conflictLDAPAttribute.equalsIgnoreCase("upn"))
							{
								if(r.get("LOGON_NAME") != null)
									ldapVsValueProp.put(conflictLDAPAttribute, r.get("LOGON_NAME"));
								continue;
							}
							if((ldapVsColumnName.get(conflictLDAPAttribute) != null) && (r.get(ldapVsColumnName.get(conflictLDAPAttribute)) != null))
								ldapVsValueProp.put(conflictLDAPAttribute, r.get(ldapVsColumnName.get(conflictLDAPAttribute)));
						}
						// An empty result means no conflict was found, and then no
						// conflictAttribute key is stored; initiateMigration later tells
						// conflicting rows apart by whether CONFLICT_ATTRIBUTE is null.
						String conflictAttribute = getConflictedAttribute(prop, ldapVsValueProp, computedTargetOUDN.toString(), targetDomainName, tableName, (logonName != null), conflictLDAPAttributes);
						if(!conflictAttribute.isEmpty())
						{
							prop.put("conflictAttribute", conflictAttribute);
						}
						// tabID 1 places the user in the first pass of Action.run; associated
						// objects loaded from AD are handled in the tab 2 pass.
						prop.put("tabID",1);
						prop.put("objectType", "user");
						prop.put("statusDescription", "Migration Previewed");
						prop.put("STATUS", 4);
						addMigResultRow(prop);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// Writes all rows collected above in one call after the loop; it is skipped when
				// no stored user matched the GUIDs.
				addRowToDB(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the groups and users associated with the selected users in the live directory. This
	 * listener is passed as the callback, so results arrive through the inherited NativeListener
	 * methods.
	 */
	void getAssociatedObjectsFromAD(JSONArray userGuidList, String domainName, Long loginId)
	{
		try {
			LOGGER.log(Level.INFO, "Getting associated objects for User Migration (from AD) started");
			ArrayList<String> attributeList = new ArrayList<>();
			attributeList.add("objectClass");
			attributeList.add("objectGuid");
			attributeList.add("distinguishedName");
			attributeList.add("groupType");
			attributeList.add("samAccountName");
			attributeList.add("cn");
			attributeList.add("userPrincipalName");
			ArrayList<String> guidList = FcJSONUtility.getJsonArrayAsList(userGuidList);
			ArrayList<String> objList = new ArrayList<>();
			objList.add("user");
			objList.add("group");
			// getDNList also rebuilds objDNvsGuid, which the callbacks can use to map a returned
			// DN back to the selected user's GUID.
			ADHandler.getUserMemberOfAssociation(domainName, loginId, getDNList(guidList,this), attributeList, objList, this);
			// Both row sets are written after the directory walk finishes, the true set first and
			// then the false set.
			addRowToDB(true);
			addRowToDB(false);
			LOGGER.log(Level.INFO, "Getting associated objects for User Migration (from AD) completed");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns GUIDs into DNs using one IN query on ADSMUserGeneralDetails. A GUID with no stored row
	 * is silently left out of the result.
	 */
	private static ArrayList<String> getDNList(ArrayList<String> groupGuidList, UserMigrationListener userListener)
	{
		ArrayList<String> groupDNList = new ArrayList<>();
		// The map is replaced before the null check, so a null GUID list still leaves an empty map
		// rather than entries from an earlier call.
		userListener.objDNvsGuid = new HashMap<>();
		if(groupGuidList != null)
		{
			try {
				String tableName = "ADSMUserGeneralDetails";
				Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), StrUtil.getStringArray(groupGuidList),QueryConstants.IN);
				DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
				if(!dataObject.isEmpty())
				{
					Iterator iterator = dataObject.getRows(tableName);
					while(iterator.hasNext())
					{
						Row row = (Row) iterator.next();
						String dn = (String) row.get("DISTINGUISHED_NAME");
						groupDNList.add(dn);
						// Keyed by DN, so if two rows share a DN only the last GUID read is kept.
						userListener.objDNvsGuid.put(dn, (String)row.get("OBJECT_GUID"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return groupDNList;
	}

	/**
	 * Column descriptors for the user migration review grid. ATTRIB_ID and columnName carry the
	 * same number, as an int and as a string.
	 */
	static JSONArray getUserMigrationReviewColumns() throws JSONException
	{
		// The five colWidth values add up to 85%: 15 + 23 + 12 + 15 + 20.
		JSONArray jsonArray = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "sAMAccountName")
		.put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.sam_name")
		.put("ATTRIB_COLUMN_NAME", "NAME")
		.put("ATTRIB_ID", 1001) 
		.put("columnName", "1001")
		.put("columnDispName", "admp.common.attrib_disp_name.sam_name")
		.put("IS_SORT", true)
		.put("colWidth", "15%");
		jsonArray.put(json);

		json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "distinguishedName")
		.put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.dist_name")
		.put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME")
		.put("ATTRIB_ID", 1002) 
		.put("columnName", "1002")
		.put("columnDispName", "admp.common.attrib_disp_name.dist_name")
		.put("IS_SORT", true)
		.put("colWidth", "23%");
		jsonArray.put(json);

		json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "objectType")
		.put("ATTRIB_DISP_NAME", "admp.reports.common.attribname.object_type")
		.put("ATTRIB_COLUMN_NAME", "OBJECT_TYPE")
		.put("ATTRIB_ID", 1003) 
		.put("columnName", "1003")
		.put("columnDispName", "admp.reports.common.attribname.object_type")
		.put("IS_SORT", true)
		.put("colWidth", "12%");
		jsonArray.put(json);

		json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "targetSAMName")
		.put("ATTRIB_DISP_NAME", "admp.mgmt.migration.target_sam_name")
		.put("ATTRIB_COLUMN_NAME", "TARGET_SAM")
		.put("ATTRIB_ID", 1004) 
		.put("columnName", "1004")
		.put("columnDispName", "admp.mgmt.migration.target_sam_name")
		.put("IS_SORT", true)
		.put("colWidth", "15%");
		jsonArray.put(json);

		json = new JSONObject(); 
		json.put("ATTRIB_LDAP_NAME", "targetOUName")
		.put("ATTRIB_DISP_NAME", "admp.mgmt.migration.target_distinguished_name")
		.put("ATTRIB_COLUMN_NAME", "TARGET_CN")
		.put("ATTRIB_ID", 1005) 
		.put("columnName", "1005")
		.put("columnDispName", "admp.mgmt.migration.target_distinguished_name")
		.put("IS_SORT", true)
		.put("colWidth", "20%");
		jsonArray.put(json);
		return jsonArray;
	}

	/**
	 * Entry point from the web request. It captures session, host and locale data on this thread,
	 * then hands the work to an Action thread so the request returns at once.
	 */
	@Override
	public void migrate(HttpServletRequest request) 
	{
		LOGGER.log(Level.INFO, "User migration started");
		HttpSession session = request.getSession();
		// hostId and rb are stored in inherited fields because the Action thread and the static
		// getResult read them later.
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		hostId = request.getRemoteHost();
		Locale locale = request.getLocale();
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try
		{
			// Acts as a single-run guard: while a previous run has not set isCompleted back to
			// true, the request is ignored.
			if(!isCompleted)
				return;
			// Both flags are set before the thread starts. If anything before action.start()
			// throws, the catch below restores them so later calls are not locked out.
			isCompleted = false;
			continueAction = true;
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// checkboxdata carries the migration options (admtMigration, pwdOption,
			// migrateSIDNatively and others) that Action reads while it runs.
			JSONObject checkBoxData = new JSONObject(request.getParameter("checkboxdata"));
			JSONObject params = new JSONObject(request.getParameter("params"));
			String domainName = params.getString("domainName");
			String targetDomainName = params.getString("targetDomainName");
			boolean isInterForestMigration = params.getBoolean("isInterForestMigration");
			// Must run before Action is built, since the thread works with the migrationId and
			// domain fields this call prepares.
			updateMigrationParams(domainName, targetDomainName);
			Action action =new Action(loginId, domainName, targetDomainName, checkBoxData, isInterForestMigration, authObject);
			action.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			isCompleted = true;
			continueAction = false;
		}
	}

	/**
	 * Escapes the characters that have a special meaning inside an LDAP search filter value.
	 */
	private static String escapeLdapFilterValue(String value)
	{
		// Null passes through unchanged, so the filter built from it will contain the text null.
		if(value == null)
			return null;
		// The backslash is replaced first; otherwise the backslashes added by the later
		// replacements would be escaped a second time. For example, a*b becomes a\2ab.
		return value.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
	}

	/**
	 * Background worker for one migration run. It holds the request's options and the caller's
	 * ADMPAuthObject, which decides which target OUs the caller may write to.
	 */
	private class Action extends Thread
	{
		private String domainName = null;
		private String targetDomainName =null;
		private boolean isInterForestMigration =false;
		private boolean admtMigration = false;
		private Long loginId = null;
		private final ADMPAuthObject AUTHOBJECT;
		private final JSONObject checkBoxData;

		/**
		 * The thread name makes this worker easy to find in thread dumps and logs.
		 */
		Action(Long loginId, String domainName, String targetDomainName, JSONObject checkBoxData, boolean isInterForestMigration, ADMPAuthObject authObject)
		{
			this.loginId=loginId;
			this.checkBoxData=checkBoxData;
			this.domainName=domainName;
			this.targetDomainName=targetDomainName;
			this.isInterForestMigration=isInterForestMigration;
			AUTHOBJECT = authObject;
			super.setName("UserMigrationActionThread");
		}

		/**
		 * Picks one of two paths. The per-object path uses PowerShellMigration. The ADMT path
		 * groups users by target OU into include files and runs them in batches. Both end with the
		 * same cleanup.
		 */
		@Override
		public void run()
		{
			ADMigrationHandler migUser = null;
			// With ADMT selected, migUser stays null, so completedAction receives null on that
			// path.
			if(checkBoxData.optBoolean("admtMigration"))
			{
				admtMigration=true;
			}
			else
			{
				migUser = new PowerShellMigration(isInterForestMigration, loginId, migrationId, domainName, targetDomainName, targetOUDN, checkBoxData, rb);
			}
			LOGGER.log(Level.INFO, "User migration started from "+domainName+" to "+targetDomainName+" - ADMT Migration: "+admtMigration);
			// stopMigration makes conflicting objects fail with an error row instead of being
			// renamed and migrated.
			boolean isConflictStopMigration =  conflictHandling.getString("conflictOption").equalsIgnoreCase("stopMigration");
			try {
				// Order matters: tab 1 rows (conflicting, then clean) are migrated and their
				// results flushed before tab 2 rows, which read member-of lists that may point at
				// objects from tab 1.
				if(!admtMigration)
				{
					initiateMigration(true,isConflictStopMigration, 1, migUser);
					initiateMigration(false,isConflictStopMigration, 1, migUser);
					updateMigrationResultToDB();
					initiateMigration(true,isConflictStopMigration, 2, migUser);
					initiateMigration(false,isConflictStopMigration, 2, migUser);
				}
				else
				{
					// ADMT path. Rows are ordered by TARGET_DISTINGUISHED_NAME, so users bound for
					// the same OU come in sequence and can share one include file.
					DataObject dataObject = MigrationListener.getMigrationObjectsDO(migrationId, 1, 0, null, "TARGET_DISTINGUISHED_NAME");
					String includeFileName = "";
					BufferedWriter out = null; 
					int index = 0;
					// range caps how many users go into one ADMT include file.
					setRange(getRange(dataObject.size("ADONPremMigVSObjectsMapping")));
					String targetOUDN = null;
					// Maps each user's source CN to its property set, so the ADMT status processor
					// can match results back to the right row.
					HashMap<String, Properties> cnVsProp = new HashMap<String, Properties>();
					if(!dataObject.isEmpty())
					{
						Iterator it = dataObject.getRows("ADONPremMigVSObjectsMapping");
						while(it.hasNext())
						{
							Row r = (Row)it.next();
							Properties prop = new Properties();
							String objectGUID = (String) r.get("OBJECT_GUID");
							String targetUPN = (String) r.get("TARGET_OBJECT_SPECIFIC_ATTRIBUTE1");
							String objectType = (String) r.get("OBJECT_TYPE");
							String conflictAttribute = (String) r.get("CONFLICT_ATTRIBUTE");
							String targetSAM = (String) r.get("TARGET_SAM");
							String targetCN = (String) r.get("TARGET_CN");
							String targetOUDistinguishedName = (String) r.get("TARGET_DISTINGUISHED_NAME");

							// The target OU is checked against permission 1934 for this caller. A
							// user it fails for is recorded with STATUS 2 and takes no part in
							// batching.
							boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(targetOUDistinguishedName, targetDomainName, 1934L, AUTHOBJECT, true);
							if(!isAuthorized)
							{
								prop.put("STATUS", 2);
								prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"),targetOUDistinguishedName));
								LOGGER.log(Level.INFO, "OU not delegated to User migration");
								updateMigResultRow(prop, true);
								continue;
							}
							// The first authorized row fixes the OU of the first batch, so that
							// row always takes the branch that opens a new include file.
							if(targetOUDN == null)
								targetOUDN = targetOUDistinguishedName;
							prop.put("distinguishedName", r.get("DISTINGUISHED_NAME"));
							prop.put("objectGUID", objectGUID);
							prop.put("newObjectGUID", objectGUID);
							prop.put("sAMAccountName", r.get("NAME"));
							prop.put("targetSAM", targetSAM);
							prop.put("targetDistinguishedName", targetOUDistinguishedName);
							prop.put("objectType", objectType);
							String password = "";
							// Password choices: sameUserName uses the target SAM, generatePassword
							// builds one from the configured password policy, ownPassword uses the
							// given value, and anything else leaves the password empty.
							if(checkBoxData.has("pwdOption") && checkBoxData.get("pwdOption").equals("sameUserName")){
								password = targetSAM; 
							}else if(checkBoxData.has("pwdOption") && checkBoxData.get("pwdOption").equals("generatePassword")){
								PasswordPolicy pwdPolicy = new PasswordPolicy();
								pwdPolicy.setPolicyDetails();
								password = PasswordGenerator.generatePassword(pwdPolicy,rb);
							}else if(checkBoxData.has("pwdOption") && checkBoxData.get("pwdOption").equals("ownPassword")){
								password = (String) checkBoxData.get("ownPassword"); 
							}
							prop.put("password", password); 
							// A dash in the target UPN column means there is no UPN, so no upn key
							// is set.
							if((targetUPN != null) && !targetUPN.equals("-"))
							{
								prop.put("upn", targetUPN);
							}
							if(ADMigrationUtil.hasLicenseLimitExceeded())
							{
								prop.put("STATUS", 2);
								prop.put("statusDescription", rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error"));
								LOGGER.log(Level.INFO, "User migration license limit exceeded");
							}
							else if ((conflictAttribute != null) && isConflictStopMigration)
							{
								prop.put("conflictAttribute", conflictAttribute);
								prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.migration.err.object_already_exists") ,conflictAttribute));
								prop.put("STATUS", 2); 
								updateMigResultRow(prop, true);
							}
							else if(targetOUDistinguishedName.equalsIgnoreCase(targetOUDN) && (index != range))
							{
								// Batching rule: a row joins the open file while its OU matches
								// and fewer than range users are in it. For example, with range 3,
								// four users in OU A and then one in OU B give three batches: A
								// with 3, A with 1, and B with 1.
								if(includeFileName.isEmpty()) {
									includeFileName = "Migration_"+System.currentTimeMillis()+".txt";
									out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get("..\\temp\\"+includeFileName)),  StandardCharsets.UTF_16LE));
									// byte order mark
									out.write(0xFEFF);
									out.write("SourceName,TargetSAM,TargetRDN,TargetUPN");
								}
								storeInADMTFile(out, cnVsProp, prop, (String) r.get("COMMON_NAME"), targetCN, targetSAM);
								index++;
							}
							else
							{
								// Runs the finished batch, then opens a fresh file and map for
								// this row. This happens when the OU changes or the batch is full.
								startExecutorAndWait(out, cnVsProp, includeFileName, targetOUDN);
								// Reset for the next batch
								includeFileName = "Migration_"+System.currentTimeMillis()+".txt";
								out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get("..\\temp\\"+includeFileName)),  StandardCharsets.UTF_16LE));
								out.write(0xFEFF);
								out.write("SourceName,TargetSAM,TargetRDN,TargetUPN");
								index = 0;
								cnVsProp = new HashMap<String, Properties>();
								storeInADMTFile(out, cnVsProp, prop, (String) r.get("COMMON_NAME"), targetCN, targetSAM);
								index++;
								targetOUDN = targetOUDistinguishedName;
							}
							if(isCompleted())
								break;
						}
						// The last open batch is run here, since the loop only runs a batch when a
						// following row arrives.
						if(index != 0)
							startExecutorAndWait(out, cnVsProp, includeFileName, targetOUDN);
					}
				}
				// Runs after either path completes, even if the loop stopped early because
				// isCompleted() reported true.
				ADMigrationUtil.updateTechDomainAfterMig(migrationId, domainName, targetDomainName);			
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// These steps are outside the try, so the counter reset, the completion callback and
			// the refresh of user and group data for both domains happen even when migration
			// threw.
			count=0;
			completedAction(migUser);
			DomainHandler.updateDomainDatas(domainName,loginId,new String[] {"User","Group"});
			DomainHandler.updateDomainDatas(targetDomainName,loginId,new String[] {"User","Group"});
			LOGGER.log(Level.INFO, "User migration completed");
		}


		/**
		 * Migrates one slice of the tab's rows, chosen by whether CONFLICT_ATTRIBUTE is set, and
		 * writes each outcome with updateMigResultRow. It stops early once isCompleted() reports
		 * true.
		 */
		void initiateMigration(boolean isConflictObject, boolean isConflictStopMigration, int tabId, ADMigrationHandler migUser)
		{
			try {
				DataObject dataObject;
				if(isConflictObject)
				{
					dataObject = MigrationListener.getMigrationObjectsDO(migrationId, tabId, 0, new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, QueryConstants.NOT_EQUAL), "");
					// Conflicting rows are renamed first through preMigrationNameUpdate, but only
					// when they will actually be migrated, meaning the conflict option is not
					// stopMigration.
					if(!dataObject.isEmpty() && (migUser != null) && !isConflictStopMigration)
						migUser.preMigrationNameUpdate(dataObject);
				}
				else
					dataObject = MigrationListener.getMigrationObjectsDO(migrationId, tabId, 0, new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, QueryConstants.EQUAL), "");

				if(!dataObject.isEmpty())
				{
					// range is set again for each slice from that slice's row count.
					setRange(getRange(dataObject.size("ADONPremMigVSObjectsMapping")));
					Iterator it = dataObject.getRows("ADONPremMigVSObjectsMapping");
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						Properties prop = new Properties();
						String distinguishedName = (String)r.get("DISTINGUISHED_NAME");
						String objectGUID = (String) r.get("OBJECT_GUID");
						String objectType = (String) r.get("OBJECT_TYPE");
						String conflictAttribute = (String) r.get("CONFLICT_ATTRIBUTE");
						String targetCN = (String) r.get("TARGET_CN");
						String targetOUDistinguishedName = (String) r.get("TARGET_DISTINGUISHED_NAME");
						String targetUPN = (String) r.get("TARGET_OBJECT_SPECIFIC_ATTRIBUTE1");
						prop.put("objectGUID", objectGUID);
						prop.put("newObjectGUID", objectGUID);
						// A conflicting object is addressed by its renamed identity: the DN uses
						// the target CN and the sAMAccountName comes from TARGET_SAM instead of
						// NAME.
						if(isConflictObject)
						{
							String cn = (String) r.get("COMMON_NAME");				
							// For a conflicting object, the first occurrence of the old CN in the
							// DN is replaced by the target CN. replaceFirst matches cn as literal
							// text.
							prop.put("distinguishedName", distinguishedName.replaceFirst(java.util.regex.Pattern.quote(cn), java.util.regex.Matcher.quoteReplacement(targetCN)));
							prop.put("sAMAccountName", r.get("TARGET_SAM"));
						}
						else {
							prop.put("distinguishedName", distinguishedName);
							prop.put("sAMAccountName", r.get("NAME"));
						}
						if((targetUPN != null) && !targetUPN.equals("-"))
						{
							prop.put("upn", targetUPN);
						}
						prop.put("objectType", objectType);
						if(ADMigrationUtil.hasLicenseLimitExceeded())
						{
							prop.put("STATUS", 2);
							prop.put("statusDescription", rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error"));
							LOGGER.log(Level.INFO, "User migration license limit exceeded");
						}
						else if ((conflictAttribute != null) && isConflictStopMigration)
						{
							prop.put("conflictAttribute", conflictAttribute);
							prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.migration.err.object_already_exists") ,conflictAttribute));
							prop.put("STATUS", 2);
						}
						else
						{
							// The new DN is built as CN=targetCN under the target OU. For example,
							// jdoe2 and OU=Staff,DC=new,DC=local give
							// CN=jdoe2,OU=Staff,DC=new,DC=local.
							prop.put("targetDistinguishedName", "CN="+targetCN+","+targetOUDistinguishedName);
							if(objectType.equalsIgnoreCase("user"))
							{
								// Users are checked against permission 1934 and groups against
								// 1937. Only a user that fails the check is also audited here.
								boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(targetOUDistinguishedName, targetDomainName, 1934L, AUTHOBJECT, true);
								if(!isAuthorized)
								{
									prop.put("STATUS", 2);
									prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"),targetOUDistinguishedName));
									LOGGER.log(Level.INFO, "OU not delegated to User migration");
									migUser.auditMigrationDetails((Integer) prop.get("STATUS"), hostId, domainName, prop.getProperty("statusDescription"), "user", null, rb);
								}
								else
								{
									ArrayList<String> memberOf = new ArrayList<String>();
									// Member-of lists are loaded only in the tab 2 pass. In tab 1
									// an empty list is passed, which getResult still treats as
									// non-null.
									if(tabId == 2) {
										memberOf = ADMigrationUtil.getMemberOfList(migrationId, objectGUID);
									}
									prop.putAll(getResult(domainName, migUser, memberOf, prop, isInterForestMigration, rb));
								}
							}
							else if(objectType.equalsIgnoreCase("group"))
							{
								boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(targetOUDistinguishedName, targetDomainName, 1937L, AUTHOBJECT, true);
								if(!isAuthorized)
								{
									prop.put("STATUS", 2);
									prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"),targetOUDistinguishedName));
									LOGGER.log(Level.INFO, "OU not delegated to Group migration");
								}
								else
								{
									String groupType = (String) r.get("OBJECT_SPECIFIC_ATTRIBUTE1");
									prop.put("groupType", groupType);
									ArrayList<String> memberOf = new ArrayList<String>();
									if(tabId == 2) {
										memberOf = ADMigrationUtil.getMemberOfList(migrationId, objectGUID);
									}
									prop.putAll(GroupMigrationListener.getResult(domainName, migUser, memberOf, prop, isInterForestMigration, rb));
								}
							}
							// These keys are taken out before updateMigResultRow, so it receives
							// only the result fields.
							prop.remove("objectType");
							prop.remove("upn");
							prop.remove("conflictAttribute");
							count++;
						}
						// Rows with STATUS 2 get their source DN back as the target DN, because no
						// new object was created.
						if(((Integer)prop.get("STATUS")) == 2)
							prop.put("targetDistinguishedName", distinguishedName);
						updateMigResultRow(prop, true);
						if(isCompleted())
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Appends one CSV line to the include file and records the row in cnVsProp. Because the
		 * map is keyed by common name, a second user with the same CN replaces the first one's
		 * entry.
		 */
		void storeInADMTFile(BufferedWriter out, HashMap<String, Properties> cnVsProp, Properties prop, String commonName, String targetCN, String targetSAM)
		{
			try {
				cnVsProp.put(commonName, prop);
				String sourceName = prop.getProperty("sAMAccountName");
				// Kept under its own key: updateMigResultRow removes sAMAccountName before
				// processMigratedObject reads the source name for SID history.
				prop.put("sourceSAM", sourceName);
				String targetUPN = (prop.getProperty("upn") != null) ? prop.getProperty("upn") : "";
				String targetRDN = "CN="+targetCN;
				// Each field is wrapped in double quotes, and the RDN first goes through
				// escapeWithBackwardSlash with a comma. For example, jdoe, jdoe2 and CN jdoe2
				// become "jdoe","jdoe2","CN=jdoe2","".
				String admtFileEntry = "\""+sourceName+"\",\""+targetSAM+"\",\""+ADMigrationUtil.escapeWithBackwardSlash(targetRDN, ",")+"\",\""+targetUPN+"\"";
				out.newLine();
				out.write(admtFileEntry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs one ADMT batch. ADMTMigration.migrateUser runs on this thread while
		 * ProcessADMTStatus runs on its own executor and fills samNameVsProp. After that, each
		 * user gets post-processing and an audit entry.
		 */
		void startExecutorAndWait(BufferedWriter out, HashMap<String, Properties> cnVsProp, String includeFileName, String targetOUDN)
		{
			try {
				// The include file must be flushed and closed before ADMT reads it by name.
				out.flush();
				out.close();
				HashMap<String, Properties> samNameVsProp = new HashMap<String, Properties>();
				// If checkAndCreateParent returns a name, that name is used as the batch's OU;
				// null keeps the given OU.
				String processedOUName = ADMigrationHandler.checkAndCreateParent(targetDomainName, targetOUDN, loginId);
				if(processedOUName != null)
					targetOUDN = processedOUName;

				ADMigrationHandler migUser = new ADMTMigration(isInterForestMigration, loginId, migrationId, domainName, targetDomainName, targetOUDN, includeFileName, checkBoxData, rb);
				ProcessADMTStatus processing = new ProcessADMTStatus(cnVsProp, samNameVsProp, "user");
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(processing);
				// A non-empty bulk result hands its overall status to the status processor and
				// marks the batch as over.
				Properties bulkProp = migUser.migrateUser();
				if(!bulkProp.isEmpty())
				{
					processing.bulkStatus = (Integer) bulkProp.get("STATUS");
					processing.bulkStatusDescription = bulkProp.getProperty("statusDescription");
					processing.batchOver = true;
				}
				// Spins until the executor terminates. Shutdown is only requested once batchOver
				// is true, so the loop cannot end before that flag is set.
				while(!executor.isTerminated()) {
					LOGGER.log(Level.FINE, "Waiting for migration batch status processing to complete");
					if(processing.batchOver)
						executor.shutdown();
				}
				executor.shutdown();
				ArrayList<Hashtable> commonList = migUser.getUserCommonAuditList();
				String pDCEmulator ="";
				// For SID-history migration the PDC emulator is resolved once per batch, falling
				// back to any valid DC when none is found.
				if(isInterForestMigration && checkBoxData.has("migrateSIDNatively") && checkBoxData.getBoolean("migrateSIDNatively"))
				{
					pDCEmulator = ADHandler.getPDCEmulator(domainName);
					if(pDCEmulator == null || pDCEmulator.isEmpty()) {
						pDCEmulator =  ADHandler.getValidDcFQDN(domainName, loginId, null);
					}
				}
				for(String newSAMName : samNameVsProp.keySet())
				{
					try {
						Properties migProp = samNameVsProp.get(newSAMName);
						// Each user gets its own copy of the shared audit list, so custom entries
						// do not pile up across users.
						ArrayList<Hashtable> auditList = new ArrayList<Hashtable>(commonList);
						// Only rows with STATUS 1 or 3 are looked up in the target domain and get
						// password and UPN fixes; all rows are still audited.
						if((((Integer) migProp.get("STATUS")) == 1) || (((Integer) migProp.get("STATUS")) == 3))
						{
							processMigratedObject(newSAMName, migProp, pDCEmulator);
							String targetUPN = migProp.getProperty("upn");
							String password = migProp.getProperty("password");
							String newSID = migProp.getProperty("newObjectSID");
							String newDN = migProp.getProperty("targetDistinguishedName");
							String newUPN = migProp.getProperty("newUPN");
							// The password is set only for intra-forest moves, and only when the
							// lookup found a SID and a DN; processMigratedObject stores an empty
							// string when it found nothing.
							if(!isInterForestMigration && password != null && !password.isEmpty() && !newSID.isEmpty() && !newDN.isEmpty())
							{
								String pwdMessage = migUser.updatePassword(password, newSID, newDN);
								if(pwdMessage != null)
								{
									migProp.put("statusDescription", migProp.getProperty("statusDescription") + pwdMessage);
								}
							}
							// When the directory UPN differs from the wanted target UPN, it is
							// corrected afterwards.
							if((newUPN != null) && (targetUPN != null) && (!newUPN.equals(targetUPN)))
							{
								migUser.updateUPN(targetUPN, newDN, targetDomainName, newSAMName);
							}
							auditList.addAll(migUser.getUserCustomAuditList(password, targetUPN, newDN, null));
						}
						migUser.objectName = newSAMName;
						migUser.auditMigrationDetails((Integer) migProp.get("STATUS"), hostId, domainName, migProp.getProperty("statusDescription"), "user", auditList, rb);
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "Error while post processing user - "+newSAMName);
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Finds the newly created user in the target domain by its new sAMAccountName. It then
		 * writes the result back into prop: status, a message, and the new GUID, SID, UPN and DN.
		 */
		void processMigratedObject(String objectName, Properties prop, String pDCEmulator)
		{
			String message = "";
			String newGuid = null;
			String newDistinguishedName = null;
			String newSid = null;
			String newUPN = null;
			try {
				ArrayList<String> attribList = new ArrayList<String>();
				attribList.add("objectGuid");
				attribList.add("objectSid");
				attribList.add("distinguishedName");
				attribList.add("samAccountName");
				attribList.add("userPrincipalName");

				Properties domainDetails = HDTDomainHandler.getConfiguredValues(targetDomainName, loginId); 
				String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");

				// The account name is escaped so that characters such as * or ( in it cannot
				// change the LDAP filter.
				String searchString = "(&(objectClass=user)(objectCategory=person)(|(sAMAccountName="+escapeLdapFilterValue(objectName)+")))";
				ArrayList userDetailsList = ADHandler.getObjectsWOListener(domainDetails, defaultNamingContext, attribList, searchString);
				if(!userDetailsList.isEmpty())
				{
					// Only the first match is used, and the first value of each multi-valued
					// attribute.
					Properties userProp = (Properties) userDetailsList.get(0);
					newGuid = (String) ((ArrayList)userProp.get("objectGuid")).get(0);
					newDistinguishedName = (String) ((ArrayList)userProp.get("distinguishedName")).get(0);
					newSid = (String) ((ArrayList)userProp.get("objectSid")).get(0);
					newUPN = (String) ((ArrayList)userProp.get("userPrincipalName")).get(0);
					message = rb.getString("admp.mgmt.user_mgmt.migration.statmsg.success_migrate_user");
					String statusDescription = prop.getProperty("statusDescription");
					// Any extra status text from the ADMT run is added after the success message,
					// unless that text is the same success message.
					if(!statusDescription.isEmpty() && !statusDescription.equalsIgnoreCase(rb.getString("admp.mgmt.user_mgmt.migration.statmsg.success_migrate_user")))
					{
						message = message+" "+statusDescription;
					}
					if(isInterForestMigration && checkBoxData.has("migrateSIDNatively") && checkBoxData.getBoolean("migrateSIDNatively"))
					{
						NativeError err;
						err = ADHandler.MigrateSIDHistory(domainName, targetDomainName, loginId, (String) prop.get("sourceSAM"),objectName, pDCEmulator);
						if(err.getErrorMessage(domainName.toUpperCase(), rb) != null)
						{
							message = message+rb.getString("admp.mgmt.user_mgmt.migration.statmsg.err_migrating_sid")+err.getErrorMessage(domainName.toUpperCase(), rb);
						}
					}
					// STATUS is replaced with 1 only when a status was already set; a row with no
					// status is left without one.
					if(prop.get("STATUS") != null)
					{
						prop.put("statusDescription", message);
						prop.put("STATUS", 1);
					}
				}
				else
				{
					// A user the search does not find in the target domain gets STATUS 2 with the
					// error text, followed by any earlier description.
					message = rb.getString("admp.mgmt.user_mgmt.migration.statmsg.err_migrate_user");
					String statusDescription = prop.getProperty("statusDescription");
					if((statusDescription != null) && !statusDescription.isEmpty())
					{
						message = message+statusDescription;
					}
					prop.put("statusDescription", message);
					prop.put("STATUS", 2);
				}
				// Missing values are stored as empty strings rather than nulls, which is what
				// startExecutorAndWait checks before changing the password.
				prop.put("newObjectGUID", (newGuid != null) ? newGuid : "");
				prop.put("newObjectSID", (newSid != null) ? newSid : "");
				prop.put("newUPN", (newUPN != null) ? newUPN : "");
				prop.put("targetDistinguishedName", (newDistinguishedName != null) ? newDistinguishedName : "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes exported .ldf files from the source server's C$ share, rewrites them for the target
	 * domain, and copies the folder to the target server's share. Each file is named after the
	 * object's sAMAccountName.
	 */
	private static void moveAndModifyExportedUsers(String sourceServer, String targetServer, String sourceDomain, String targetDomain, ArrayList<Properties> objectList)
	{
		try {
			boolean isSuc  = ADHandlerForMgmt.moveFolder(sourceDomain, CommonUtil.ADMIN_LOGIN_ID, "\\\\" + sourceServer + "\\C$\\USER_MIGRATION\\",
					"..\\temp\\userMigration\\");
			LOGGER.log(Level.INFO, "Migration move exported users completed with status: " + isSuc);
			for(Properties properties : objectList) 
			{
				String objectName = properties.get("sAMAccountName").toString();
				String objectDN = properties.get("distinguishedName").toString();
				String targetDN = properties.get("targetDistinguishedName").toString();
				String fileName = objectName+".ldf";
				String filePath = System.getProperty("server.dir") + File.separator + "temp"+File.separator+"userMigration"+File.separator+ fileName;
				File file = new File(filePath);
				if(!file.exists())
				{
					file.mkdir();
				}
				List<String> lines = new ArrayList<String>();
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String line;
				Properties sourceProp = DomainCacheManager.getInstance().getDomainData(sourceDomain);
				Properties targetProp = DomainCacheManager.getInstance().getDomainData(targetDomain);
				while((line = br.readLine()) != null)
				{
					// Only the first matching rule is applied to each line: object DN, then root
					// naming context, then the userAccountControl line (replaced with the fixed
					// value 244), then the domain name.
					if(line.contains(objectDN))
					{
						line = line.replaceAll(objectDN, targetDN);
					}
					else if(line.contains(sourceProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"))) {
						line = line.replaceAll(sourceProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"), targetProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"));
					}
					else if(line.contains("userAccountControl")) {
						line = "userAccountControl: 244";
					}
					else {
						line = line.replaceAll(sourceProp.getProperty("DOMAIN_NAME"), targetProp.getProperty("DOMAIN_NAME"));
					}
					// Each line is stored with its own separator, because the writer below writes
					// the list entries exactly as they are.
					lines.add(line);
					lines.add(System.lineSeparator());
				}
				fr.close();
				br.close();
				FileWriter fw = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(fw);
				for(String s : lines)
				{
					out.write(s);
				}
				out.flush();
				out.close();
			}
			// The rewritten folder is pushed to the target server only after every object's file
			// has been processed.
			isSuc  = ADHandlerForMgmt.moveFolder(targetDomain, CommonUtil.ADMIN_LOGIN_ID, "..\\temp\\userMigration\\",
					"\\\\" + targetServer + "\\C$\\USER_MIGRATION\\");
			LOGGER.log(Level.INFO, "Migration move and modify exported users completed with status: " + isSuc);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Migrates one object through migUser and returns objectProp merged with the handler's result.
	 * It is static so that both the user and the group paths can call it.
	 */
	static Properties getResult(String domainName, ADMigrationHandler migUser, ArrayList<String> memberOf, Properties objectProp, boolean isInterforestMigration, AdventNetResourceBundle rb)
	{
		Properties result = new Properties();
		try 
		{
			// The copy is made before memberOf is added to objectProp, so the returned properties
			// do not include the member list.
			result.putAll(objectProp);
			// A null member-of list is treated as a failure to resolve associated groups; an empty
			// list still migrates the object.
			if(memberOf != null)
			{
				objectProp.put("memberOf", memberOf);
				migUser.setInput(objectProp);
				if(objectProp.get("objectType").equals("group"))
				{
					Properties migResult = migUser.migrateGroup();
					result.putAll(migResult);
					migUser.auditMigrationDetails((Integer) result.get("STATUS"), hostId, domainName, result.getProperty("statusDescription"), "group", null, rb);
				}
				else if(objectProp.get("objectType").equals("user"))
				{
					// Inter-forest users are exported rather than migrated directly, and no audit
					// entry is written here for them.
					if(isInterforestMigration) 
					{
						Properties migResult = migUser.exportUser();
						result.putAll(migResult);
					}
					else
					{
						Properties migResult = migUser.migrateUser();
						result.putAll(migResult);
						migUser.auditMigrationDetails((Integer) result.get("STATUS"), hostId, domainName, result.getProperty("statusDescription"), "user", null, rb);
					}
				}
			}
			else 
			{
				// setInput still runs on failure, presumably so the audit entry below refers to
				// this object.
				migUser.setInput(objectProp);
				result.put("statusDescription", rb.getString("admp.mgmt.group_mgmt.migration.statmsg.err_migrate_associatedgroup"));
				result.put("STATUS", 2);
				migUser.auditMigrationDetails((Integer) result.get("STATUS"), hostId, domainName, result.getProperty("statusDescription"), "user", null, rb);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// putIfAbsent keeps any status and description already merged from the handler before
			// the exception.
			result.putIfAbsent("STATUS", 2);
			result.putIfAbsent("statusDescription", e.toString());
		}
		return result;
	}
}
