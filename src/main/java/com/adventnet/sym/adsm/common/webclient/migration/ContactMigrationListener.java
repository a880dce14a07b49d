/*
 * Builds the preview rows for a contact migration, then runs that migration on a background
 * thread. setContactFromGUIDLists reads the chosen contacts from the contact details table and
 * computes each target DN. It checks every proposed name against the target directory and against
 * names already claimed in this run, and resolves clashes using the conflictHandling options.
 * migrate starts an Action thread, which works through the saved mapping rows in two passes,
 * conflicting rows first. For an inter-forest migration, exports are collected, their LDIF files
 * are moved and rewritten for the target domain, and then they are imported in one batch.
 * conflictHandling must be set before previewing or migrating, because both read it.
 */
package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationHandler;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationUtil;
import com.adventnet.sym.adsm.common.server.migration.PowerShellMigration;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteNamingFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in inherited fields shared with the Action thread: isCompleted, migrationId,
 * count, targetOUDN, resolvedConflictNames, rb and hostId.
 */
public class ContactMigrationListener extends MigrationListener implements NativeListener
{
	private static final Logger LOGGER = Logger.getLogger(ContactMigrationListener.class.getName());
	
	/**
	 * Package-private, so only code in this package creates listeners. The inherited result
	 * collections start empty for each listener.
	 */
	ContactMigrationListener()
	{
		listMappingRow = new ArrayList<Properties>();
		listMigrationRow = new HashMap<String, Properties>();
	}
	
	/**
	 * The object is read for the key conflictOption and, depending on that option, for
	 * formatIdList, formatId, appendStartIndex, isAppendCharsSpecified, suffixLength and
	 * fillingChars.
	 */
	public void setConflictHandling(JSONObject conHandling) {
		this.conflictHandling = conHandling;
	}

    @Override
    public void migrate(HttpServletRequest request)
    {
        final HttpSession session = request.getSession();
        final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // hostId is written here on every request, including one that is turned away below.
        // getResult and the Action thread later pass it to the audit calls.
        hostId = request.getRemoteHost();
        Locale locale = request.getLocale();
        // The bundle follows the caller's locale. The thread later uses it for status messages and
        // audit entries.
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try
        {
            // isCompleted doubles as a busy flag, so a request made while a run is in progress
            // returns without starting a second thread.
            if (!isCompleted)
            {
                return;
            }
            // The flag is cleared before any parsing. The catch below sets it back if the JSON
            // parameters are missing or malformed, so a failed request does not leave the listener
            // looking busy.
            isCompleted = false;
            continueAction = true;
            final ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // Both request parameters must hold JSON object text. getString and getBoolean throw
            // when a key is absent, which ends the request in the catch.
            final JSONObject checkBoxData = new JSONObject(request.getParameter("checkboxdata"));
            JSONObject params = new JSONObject(request.getParameter("params"));
            final String domainName = params.getString("domainName");
            final String targetDomainName = params.getString("targetDomainName");
            final JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");
            final boolean isInterForestMigration = params.getBoolean("isInterForestMigration");
            this.setDomainName(domainName);
            updateMigrationParams(domainName,targetDomainName);
            // The thread gets its own copies of the request values. Passing this as the listener
            // lets it write result rows and check for a stop request.
            final Action action = new Action(loginId, domainName, targetDomainName, this, selectedOUDNHash, checkBoxData, isInterForestMigration, authObject);
            // start returns at once, so migrate never waits for the migration itself.
            action.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isCompleted = true;
            continueAction = false;
        }
    }
    
	/**
	 * Five fixed column descriptors for the review grid. Each columnName is its ATTRIB_ID as a
	 * string, which matches the keys that geObjectsProp fills in each row. Only the object type
	 * column, 1003, is marked as not sortable, and the widths add up to 85%.
	 */
	static JSONArray getContactMigrationReviewColumns() throws JSONException
	{
		JSONArray jsonArray  = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "name").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.name").put("ATTRIB_COLUMN_NAME", "NAME").put("ATTRIB_ID", 1001).put("columnName","1001").put("columnDispName", "admp.common.attrib_disp_name.name").put("IS_SORT", true).put("colWidth","15%");
		jsonArray.put(json);
		json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "distinguishedName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.dist_name").put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME").put("ATTRIB_ID", 1002).put("columnName","1002").put("columnDispName", "admp.common.attrib_disp_name.dist_name").put("IS_SORT", true).put("colWidth","23%");
		jsonArray.put(json);
		json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "objectType").put("ATTRIB_DISP_NAME", "admp.reports.common.attribname.object_type").put("ATTRIB_COLUMN_NAME", "OBJECT_TYPE").put("ATTRIB_ID", 1003).put("columnName","1003").put("columnDispName", "admp.reports.common.attribname.object_type").put("IS_SORT", false).put("colWidth","12%");
		jsonArray.put(json);
		json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "targetName").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.target_name").put("ATTRIB_COLUMN_NAME", "TARGET_SAM").put("ATTRIB_ID", 1004).put("columnName","1004").put("columnDispName", "admp.mgmt.migration.target_name").put("IS_SORT", true).put("colWidth","15%");
		jsonArray.put(json);
		json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME", "targetOUName").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.target_distinguished_name").put("ATTRIB_COLUMN_NAME", "TARGET_CN").put("ATTRIB_ID", 1005).put("columnName","1005").put("columnDispName", "admp.mgmt.migration.target_distinguished_name").put("IS_SORT", true).put("colWidth","20%");
		jsonArray.put(json);
		return jsonArray;
	}
    
	/**
	 * For each GUID, builds a preview row with a computed target DN and a conflict verdict. It
	 * marks the row with status 4 and the text "Migration Previewed", then stores all rows
	 * together at the end.
	 */
	void setContactFromGUIDLists(JSONArray contactGuidList, ArrayList<String> conflictLDAPAttributes)
	{
		try
		{
			// Starts empty. getColumnList is the only call that receives it before it is read as
			// an LDAP-name to column-name map in the row loop.
			Hashtable<String, String> ldapVsColumnName = new Hashtable<String, String>();
			String tableName = "ADSMContactGeneralDetails";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID"));
			
            ArrayList<String> columnNameList = ADMigrationUtil.getColumnList(tableName, 10001, 11000, ldapVsColumnName , conflictLDAPAttributes);
	        // These five columns are read for every row below, whatever the conflict attributes
	        // are. The contains checks keep a column from being selected twice.
	        if(!columnNameList.contains("OBJECT_GUID"))
	        {
	        	columnNameList.add("OBJECT_GUID");
	        }
	        if(!columnNameList.contains("DISTINGUISHED_NAME"))
	        {
	        	columnNameList.add("DISTINGUISHED_NAME");
	        }
	        if(!columnNameList.contains("FULL_NAME"))
	        {
	        	columnNameList.add("FULL_NAME");
	        }
	        if(!columnNameList.contains("COMMON_NAME"))
	        {
	        	columnNameList.add("COMMON_NAME");
	        }
	        if(!columnNameList.contains("OU_NAME"))
	        {
	        	columnNameList.add("OU_NAME");
	        }
	        
			for(String s : columnNameList)
			{
				selectQuery.addSelectColumn(Column.getColumn(tableName,s));
			}
			
	        // A non-string entry in the JSON array fails the cast. The outer catch then abandons
	        // the whole preview, not just that entry.
	        String[] guidList = new String[contactGuidList.length()];
	        int index = 0;
	        for(Object array : contactGuidList)
			{
	        	guidList[index++] = (String) array;
			}
	        DataObject dataObj = (DataObject)CommonUtil.getPersistence().constructDataObject();
			DataObject dObj;
			// Query the GUIDs in chunks to keep the IN clause bounded
			int chunk = 500;
			// The same query is reused with its criteria replaced on each pass, and each result is
			// appended into one DataObject. For example, 1200 GUIDs give slices [0,500),
			// [500,1000) and [1000,1200), with Math.min capping the last slice.
			for( int i = 0; i < guidList.length; i += chunk )
			{
				String[] chunkArray = Arrays.copyOfRange(guidList, i, Math.min(guidList.length, i + chunk));
				Criteria criteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "OBJECT_GUID"), chunkArray, 8);
				selectQuery.setCriteria(criteria);
				dObj =  CommonUtil.getPersistence().get(selectQuery);
				dataObj.append(dObj);
			}
			
			// An empty GUID list, or no matching rows, skips both the row loop and the database
			// write.
			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows(tableName);
				while(iterator.hasNext())
				{
					// The per-row catch skips a row that fails, such as one with a null
					// OBJECT_GUID, and still previews the rest.
					try
					{
						Row r = (Row) iterator.next();
						Properties prop = new Properties();
						String distinguishedName = (String) r.get("DISTINGUISHED_NAME");
						String guid = r.get("OBJECT_GUID").toString();
						String commonName =  (String) r.get("COMMON_NAME");
						String fullName = (String) r.get("FULL_NAME");
						
						prop.put("distinguishedName", distinguishedName);
						prop.put("objectGUID", guid);
						prop.put("newObjectGUID",guid);
						// When COMMON_NAME is null, the name is taken from the DN's first
						// component instead.
						prop.put("commonName", commonName != null ? commonName : ADMigrationUtil.getNameFromDN(distinguishedName));
						StringBuilder computedTargetOUDN = ADMigrationUtil.getComputedTargetOUDN(currentDomainName, distinguishedName, ouOption, targetOUDN);
						prop.put("targetDistinguishedName", computedTargetOUDN.toString());
						// For a contact, FULL_NAME fills the sAMAccountName slot, or an empty
						// string when it is absent. targetSam and targetCN start as copies that
						// getConflictedAttribute may replace.
						prop.put("sAMAccountName", fullName != null ? fullName : "");
						prop.put("objectType", "Contact");
						prop.put("targetSam", prop.get("sAMAccountName"));
						prop.put("targetCN", prop.get("commonName"));
						
						Properties ldapVsValueProp=new Properties();
						// Only conflict attributes that have a mapped column and a non-null value
						// are passed on. They are the input values for a naming format.
						for(String conflictLDAPAttribute :  conflictLDAPAttributes)
						{
							if( ldapVsColumnName.get(conflictLDAPAttribute)!=null && r.get(ldapVsColumnName.get(conflictLDAPAttribute))!=null )
							{
								ldapVsValueProp.put(conflictLDAPAttribute, r.get(ldapVsColumnName.get(conflictLDAPAttribute)));
							}
						}
						
						// This call can change targetCN and targetSam in prop. An empty result
						// leaves conflictAttribute unset on the row.
						String conflictAttribute = getConflictedAttribute(prop, ldapVsValueProp, computedTargetOUDN.toString(), targetDomainName, "ADSMContactGeneralDetails");
						if(conflictAttribute!=null && !conflictAttribute.isEmpty())
						{
							prop.put("conflictAttribute", conflictAttribute);
						}
						
						prop.put("tabID", 1);
						prop.put("statusDescription", "Migration Previewed");
						prop.put("STATUS", 4);
						addMigResultRow(prop);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				// Called once, after all rows have been added, not once per row.
				addRowToDB(false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "" when the target DN is free, "canonicalName" when a clash was found and a name was
	 * kept, or the unable-to-resolve message key. Either way, it writes the chosen target CN into
	 * prop.
	 */
	String getConflictedAttribute(Properties prop, Properties ldapVsValueProp, String computedTargetOUDN, String targetDomain, String tableName)
	{
		String conflictAttribute="";
		String name = prop.get("commonName").toString();
		String distinguishedName = prop.getProperty("distinguishedName");
		try
		{
			ArrayList detailsList  = new ArrayList();
			boolean isConflict = isConflictInAD(name, distinguishedName, computedTargetOUDN, targetDomain, detailsList);
			if(isConflict)
			{
				// With stopMigration, no new name is sought. The original name is still recorded
				// below, and "canonicalName" still marks the row as conflicting. A missing
				// conflictOption throws, and the catch returns "".
				boolean stopMigration=conflictHandling.getString("conflictOption").equalsIgnoreCase("stopMigration");
				String newAttributeValue=name;
				if(!stopMigration)
		        {
		        	String attribValue = ADMigrationUtil.getNameFromDN((String) prop.get("distinguishedName"));
					newAttributeValue = getNewAttributeValue(ldapVsValueProp, prop, tableName, computedTargetOUDN, targetDomain, attribValue);
		        }
		        // getNewAttributeValue returns this message key, instead of a name, when no naming
		        // format gives a free value.
		        if(newAttributeValue.equals("admp.mgmt.migration.unable_to_resolve_conflict_err_msg"))
		        {
		        	conflictAttribute=newAttributeValue;
		        }
		        else
		        {
		        	// Claiming the DN makes later objects in the same preview that compute the
		        	// same DN count as conflicts in isConflictInAD.
		        	resolvedConflictNames.add("CN="+newAttributeValue+","+computedTargetOUDN);
		        	
		        	// targetSam follows the new name only when the original sAMAccountName
		        	// equalled the name, ignoring case. Otherwise it keeps its own value.
		        	if(name.equalsIgnoreCase(prop.getProperty("sAMAccountName"))){
		        		prop.put("targetSam", newAttributeValue);
		        	}
		        	
		        	prop.put("targetCN",newAttributeValue);
		        	conflictAttribute="canonicalName";
		        }
			}
			else
			{
				// Names without a conflict are also claimed, so two source objects with the same
				// name under the same target OU cannot both pass.
				resolvedConflictNames.add("CN="+name+","+computedTargetOUDN);
				prop.put("targetCN",name);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return conflictAttribute;
	}
	/**
	 * Reads the configured columns of report view 4058. Unlike the fixed review columns,
	 * columnName here is the numeric attribute ID, and PRIORITY is the column's position in the
	 * list. An exception returns the columns built so far.
	 */
	public static JSONArray getContactMigrationDisplayColumns() {
		 
		JSONArray columns = new JSONArray();
		try {
			 ArrayList attributelist =  ReportAttributeHandler.getInstance().getViewColumn(4058);
			 for(int i=0;i<attributelist.size();i++) {
			 	
			 	Properties attrProp = (Properties)attributelist.get(i);
			 	JSONObject prop = new JSONObject();
			 	String disName = (String)attrProp.get("ATTRIB_DISP_NAME");
			 	Integer disAttrId = (Integer)attrProp.get("ATTRIB_ID");
			 	String columnName = (String)attrProp.get("ATTRIB_COLUMN_NAME");
			 	
			 	prop.put("ATTRIB_ID", disAttrId);
			 	prop.put("ATTRIB_LDAP_NAME",(String)attrProp.get("ATTRIB_LDAP_NAME"));
			 	prop.put("columnDispName", disName);
			 	prop.put("ATTRIB_COLUMN_NAME", columnName);
			 	prop.put("columnName", disAttrId);
			 	prop.put("IS_SORT", attrProp.get("IS_SORT"));
			 	prop.put("PRIORITY", i);
			 	columns.put(prop);
			 }
			}
		catch(Exception e) {
			e.printStackTrace();
		}
		return columns;
	}	
	
	/**
	 * Moves the export folder from the source share to local temp, rewrites each contact's LDIF
	 * for the target domain, and then moves the folder to the target share. The result is false
	 * when a rewrite fails, and otherwise reflects the last folder move.
	 */
	static boolean moveAndModifyExportedContacts(String sourceServer, String targetServer, String sourceDomain, String targetDomain, Long loginId, ArrayList<Properties> objectList)
	{
		boolean isSuc = false;
		try
		{
			// The source and target share paths are built in the same way from a server name. The
			// local side is a relative temp folder.
			isSuc = ADHandlerForMgmt.moveFolder(sourceDomain, CommonUtil.ADMIN_LOGIN_ID, "\\\\" + sourceServer + "\\C$\\Program Files\\CalvoDex\\CONTACT_MIGRATION\\", "..\\temp\\contactMigration\\");
			for(Properties properties : objectList)
			{
				String objectDN = properties.get("distinguishedName").toString();
				String targetDN = properties.get("targetDistinguishedName").toString();
				// uniqId comes from the UNIQUE_ID that initiateMigration copied in, so an object
				// with id 42 is read from Contact_42.ldf.
				String uniqId = String.valueOf(properties.get("uniqId"));
				String fileName = "Contact_" + uniqId + ".ldf";
				String filePath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "contactMigration" + File.separator + fileName;
				File file = new File(filePath);
				if(!file.exists())
				{
					file.mkdir();
				}
				
				// Rewrite the exported LDIF so that it points at the target domain
				List<String> lines = new ArrayList<String>();
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String line;
				// Both domains' cached data is looked up again for every object.
				// ROOT_DOMAIN_NAMING_CONTEXT and DOMAIN_NAME from this data drive the
				// replacements.
				Properties sourceProp = DomainCacheManager.getInstance().getDomainData(sourceDomain);
				Properties targetProp = DomainCacheManager.getInstance().getDomainData(targetDomain);
				while((line = br.readLine()) != null)
				{
					// Each line gets only one rewrite, in priority order: the object's full DN
					// becomes its target DN; otherwise the source root naming context becomes the
					// target's; otherwise the source domain name becomes the target's. A dn: line
					// holding the object's DN is therefore replaced whole, not piece by piece.
					if(line.contains(objectDN))
					{
						line = line.replace(objectDN, targetDN); 
					}
					else if(line.contains(sourceProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT")))
					{
						line = line.replace(sourceProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"), targetProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT")); 
					}
					else
					{
						line = line.replace(sourceProp.getProperty("DOMAIN_NAME"), targetProp.getProperty("DOMAIN_NAME"));
					}
					// readLine strips line endings, so a separator is stored as its own entry
					// after each line. The file is written back with the platform's separator.
					lines.add(line);
					lines.add(System.lineSeparator());
				}
				fr.close();
				br.close();
				// FileWriter truncates the same file, which is safe only because the whole file is
				// already held in memory and the reader is closed.
				FileWriter fw = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(fw);
				for(String s : lines)
				{
					out.write(s);
				}
				out.flush();
				out.close();
			}
			isSuc = ADHandlerForMgmt.moveFolder(targetDomain, CommonUtil.ADMIN_LOGIN_ID, "..\\temp\\contactMigration\\", "\\\\" + targetServer + "\\C$\\Program Files\\CalvoDex\\CONTACT_MIGRATION\\");
		}
		catch(Exception ex)
		{
			// Any failure, including a single unreadable LDIF file, makes the whole move report
			// false.
			ex.printStackTrace();
			isSuc = false;
		}
		return isSuc;
	}
	
	/**
	 * The handler's output is layered over a copy of the input, so its keys, such as STATUS and
	 * statusDescription, override the input's. If the call throws, the input properties are still
	 * returned.
	 */
	private static Properties getResult( String domainName,ADMigrationHandler migCon, final Properties objectProp, boolean isInterforestMigration, AdventNetResourceBundle rb)
	{
		final Properties result = new Properties();
		try
		{
			result.putAll(objectProp);
			migCon.setInput(objectProp);	
			// An inter-forest object is only exported here. Its import and audit happen later in
			// Action.run. An intra-forest migration is audited immediately.
			if(isInterforestMigration)
			{
				result.putAll(migCon.exportContact());
			}
			else
			{
				result.putAll(migCon.migrateContact());
				migCon.auditMigrationDetails((Integer)result.get("STATUS"), hostId, domainName,result.getProperty("statusDescription"), "contact",null, rb);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * isConflictCount picks the same CONFLICT_ATTRIBUTE null test that initiateMigration uses for
	 * its conflict pass, and the opposite test otherwise. Search text is wrapped in asterisks, so
	 * "ann" becomes "*ann*". A null searchTxt throws, and the method returns 0.
	 */
	int getObjCount(String searchTxt, boolean isConflictCount) {
		
		int count = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADONPremMigVSObjectsMapping"));
			selectQuery.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping","UNIQUE_ID").count());
			Criteria criteria = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping","MIGRATION_ID"), migrationId,0);
			if(isConflictCount)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping","CONFLICT_ATTRIBUTE"), null, 1));
			}
			else
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping","CONFLICT_ATTRIBUTE"), null, 0));
			}
			
			if(!searchTxt.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping","NAME"),"*"+searchTxt+"*",2));
			}
			selectQuery.setCriteria(criteria);
			count = DBUtil.getCount(selectQuery);
			}
		catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Returns one page of rows for the current migration. It uses the non-conflict
	 * CONFLICT_ATTRIBUTE test, sorts by NAME ascending, and starts at startIndex for range rows.
	 * Unlike getObjCount, the search text is passed without added wildcards.
	 */
	JSONArray geObjectsProp(int startIndex, int range,String searchText)
	{
		JSONArray userArray = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADONPremMigVSObjectsMapping"));
			query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"));
			query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "TARGET_SAM"));
			query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "TARGET_CN"));
			query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "TARGET_DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "TAB_ID"));
			
			Criteria criteria = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "MIGRATION_ID"), migrationId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, 0));
			
			if(searchText != null & !Objects.equals(searchText, "")) {
				Criteria criteria1 = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"), searchText , 12);
				criteria = criteria.and(criteria1);
			}
			
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"),true);
			query.addSortColumn(sortColumn);
			query.setRange(new Range(startIndex, range));
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("ADONPremMigVSObjectsMapping");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					JSONObject json = new JSONObject();
					String name = (String)r.get("NAME");
					String distinguishedName = (String)r.get("DISTINGUISHED_NAME");
					String targetDN = (String)r.get("TARGET_DISTINGUISHED_NAME");
					String targetCN = (String)r.get("TARGET_CN");
					String targetSAM = (String)r.get("TARGET_SAM");
					// Both DNs are turned into canonical form, the source against
					// currentDomainName and the target OU against the target domain. 1005 then
					// joins the target OU and CN, for example "t.com/Sales/Ann1".
					String canonicalName = ADMigrationUtil.getCNFromDN(distinguishedName, currentDomainName, true, true);
					String targetCNOU = ADMigrationUtil.getCNFromDN(targetDN, targetDomainName, true, true);
					// The keys match the review column IDs from getContactMigrationReviewColumns.
					// 1003 is not filled, and 1011 holds the raw source DN. Both the checkbox ID
					// and uniqueId are the object GUID.
					json.put("1001", name);
					json.put("1002", canonicalName);
					json.put("1004", targetSAM);
					json.put("1005", targetCNOU+"/"+targetCN);
					json.put("1011", distinguishedName);
					json.put("chkBoxId", r.get("OBJECT_GUID"));
					json.put("uniqueId", r.get("OBJECT_GUID"));
					userArray.put(json);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return userArray;
	}
	
	/**
	 * Reports a conflict when the target directory holds another object at CN=name under the
	 * computed OU, or when that DN was already claimed in this run. Any exception is logged and
	 * reported as no conflict.
	 */
	private boolean isConflictInAD(String name, String dn, String computedTargetOUDN , String targetDomain, ArrayList detailsList) {
    	boolean isConflict=false;
    	try
    	{
    	
    		ArrayList<String> attributeList = new ArrayList<String>();
        	attributeList.add("distinguishedName");
    		Properties domainDetails = HDTDomainHandler.getConfiguredValues(targetDomain,1L);
        	String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
    		String newDN ="CN="+name+","+computedTargetOUDN;
    		// The filter excludes the object's own DN, so an object whose target DN equals its
    		// current DN does not clash with itself. For name "Ann" and OU "OU=Sales,DC=t,DC=com",
    		// it matches only distinguishedName=CN=Ann,OU=Sales,DC=t,DC=com. Both values go
    		// through escapeSpecialCharacters.
    		String searchString="(&(!(distinguishedName="+CommonUtil.escapeSpecialCharacters(dn)+"))(|(distinguishedName="+CommonUtil.escapeSpecialCharacters(newDN)+")))";
    		ArrayList temp = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributeList, searchString);
    		if(temp != null)
    		{
    			detailsList.addAll(temp);
    		}
    		// A name already resolved for another object in this run also counts as a conflict
    		if((detailsList!= null && !detailsList.isEmpty()) || CommonUtil.containsIgnoreCaseArrayList(resolvedConflictNames, newDN))
    		{
    			// Callers pass an empty list, so any entry here comes from this search.
    			isConflict=true;
    		}
    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return isConflict;
    }
	
	/**
	 * Handles three conflict options. Any other option returns "". The two numbering loops stop
	 * only when isConflictInAD reports no conflict, which includes its failure case.
	 */
	private String getNewAttributeValue(Properties ldapVsValueProp, Properties prop, String tableName, String computedTargetOUDN, String targetDomain, String attribValue ) {
		String newAttribValue="";
		try {
			if(conflictHandling.getString("conflictOption").equalsIgnoreCase("applyNamingFormat")) {
				// When formatIdList is empty, the single formatId becomes a one-element list.
				// Formats are tried in order, and the loop stops at the first result that is free.
				Long []longFormatIdList=StrUtil.getLongArrayFromString(conflictHandling.getJSONArray("formatIdList") );
				if( longFormatIdList.length<=0 )
				{
					long  formatId = conflictHandling.getLong("formatId");
					longFormatIdList=new Long[]{formatId};
				}
				JSONObject formatIdVsFormatValue=FormatUtil.getFormatIdVsFormatValue(longFormatIdList);
				for( Long formatId :longFormatIdList ) {
					String formatValue="";
					// A format ID with no stored value is formatted with an empty format string.
					if( formatIdVsFormatValue.has(String.valueOf(formatId)) )
					{
						formatValue = (String)formatIdVsFormatValue.get(String.valueOf(formatId));
					}
	        		 newAttribValue=FcExecuteNamingFormat.getFormattedValue(formatValue,formatId,ldapVsValueProp);
	        		 if( !isConflictInAD(newAttribValue, prop.getProperty("distinguishedName"), computedTargetOUDN,targetDomain, new ArrayList()) )
	        		 {
	        		     break;
	        		 }
				}
				// The last value tried is checked again. An empty value, "-" or a value that still
				// clashes all give the message key that getConflictedAttribute treats as
				// unresolved.
				if( !newAttribValue.isEmpty() && !newAttribValue.equals("-") && !isConflictInAD(newAttribValue, prop.getProperty("distinguishedName"),computedTargetOUDN ,targetDomain, new ArrayList()))
				{
					return newAttribValue;
				}
				newAttribValue = "admp.mgmt.migration.unable_to_resolve_conflict_err_msg";
				return newAttribValue;
			}
			boolean isObjectAvailable=true;
			if(conflictHandling.getString("conflictOption").equalsIgnoreCase("appendingNumber")) {
				// Appends a growing index to the name taken from the DN. From appendStartIndex 1
				// with no padding, "Ann" becomes "Ann1", then "Ann2", and so on until one is free.
				long startingIndex = conflictHandling.getLong("appendStartIndex");
				String iterationValue = "";
				while(isObjectAvailable) {
					iterationValue=getIterationValue(conflictHandling,startingIndex);
					newAttribValue=getAppendOrIncrementNewValue(attribValue, iterationValue, false);
					startingIndex++;
					isObjectAvailable=isConflictInAD(newAttribValue, prop.getProperty("distinguishedName"),computedTargetOUDN,targetDomain, new ArrayList());
				}
			}
			else if(conflictHandling.getString("conflictOption").equalsIgnoreCase("incrementSuffix")) {
				// Always counts from 1 and replaces the name's trailing digits. "Ann07" tries
				// "Ann08", then "Ann09"; "Ann" tries "Ann1", then "Ann2".
				Long	startIndex = 1L;
				String iterationValue="";
				while(isObjectAvailable) {
					iterationValue = getIncrementedValue(attribValue, startIndex);
					newAttribValue=getAppendOrIncrementNewValue(attribValue, iterationValue, true);
					startIndex++;
					isObjectAvailable=isConflictInAD(newAttribValue, prop.getProperty("distinguishedName"),computedTargetOUDN,targetDomain, new ArrayList());
				}
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return newAttribValue;
	}
	
	/**
	 * Without padding, the index is returned as is. With padding, fillingChars is prepended until
	 * the length reaches suffixLength. The start is then cut so that the whole index ends the
	 * string at exactly suffixLength. For index 7, length 3 and "0", the result is "007"; with
	 * "ab", it is "ab7". The index must have at most suffixLength digits, since substring is given
	 * suffixLength minus its digit count.
	 */
	private static String getIterationValue(JSONObject conflictHandling, Long  startingIndex) {
		String iterationVal=startingIndex.toString();
		if(conflictHandling.getBoolean("isAppendCharsSpecified")) {
			int fixedLengthVal = conflictHandling.getInt("suffixLength");
			String charToBeFilled = conflictHandling.getString("fillingChars");
			int itLen = iterationVal.length();
			while(itLen < fixedLengthVal)
			{
				iterationVal = charToBeFilled + iterationVal; 
				itLen = iterationVal.length();
			}
			
			if(itLen>=fixedLengthVal)
			{
				int startingIndexLen=startingIndex.toString().length();
				iterationVal=iterationVal.substring(0, fixedLengthVal-startingIndexLen);
				iterationVal=iterationVal+startingIndex;
			}
		}
		return iterationVal;
	}
	private static String getIncrementedValue(String attribValue, Long startIndex) {
		String incVal = "";
		// matches() must cover the whole string, so only names made of non-digits followed by
		// trailing digits qualify. "A1B2" has a digit in the middle and falls through to the plain
		// start index.
		String regex = "[^0-9]*([0-9]+)$"; 
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(attribValue);
		String numStr="";
		if(matcher.matches()){	
			numStr = matcher.group(1);	
		}
		if(!numStr.isEmpty()) {
			Long number = Long.parseLong(numStr);
			// The width of the original digits is kept with leading zeros. "009" plus 1 gives
			// "010", while "99" plus 1 gives "100", which is wider.
			number += startIndex;
			incVal = number.toString(); 
			while(incVal.length() < numStr.length()) {
				incVal = "0" + incVal;
			}
		}
		else {
			incVal = startIndex.toString();
		}
		return incVal;
	}
	/**
	 * With incSuffix, trailing digits are dropped before the iteration value is added, so "Ann07"
	 * with "08" gives "Ann08". A name without trailing digits, or the append mode, simply
	 * concatenates: "Ann" plus "1" gives "Ann1".
	 */
	private static String getAppendOrIncrementNewValue(String attributeValue, String iterationValue, boolean incSuffix) {
		String newAttribValue = attributeValue + iterationValue;
		if(incSuffix)
		{
			String regex = "[^0-9]*([0-9]+)$"; 
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(attributeValue);
			if(matcher.matches()){	
				String s = matcher.group(1);
				newAttribValue = attributeValue.substring(0,attributeValue.length()-s.length()) + iterationValue;
			}
		}
		return newAttribValue;
	}
	/**
	 * An inner thread, so it reads the outer fields migrationId, targetOUDN, rb and hostId, and
	 * updates count as it progresses.
	 */
	private class Action extends Thread
	{
		private MigrationListener listener = null;
        private String domainName = null;
        private String targetDomainName = null;
        private boolean isInterForestMigration = false;
		private Long loginId = null;
		private JSONObject checkBoxData;
		private final ADMPAuthObject AUTHOBJECT;

		Action(final Long loginId, final String domainName, final String targetDomainName, final MigrationListener li, final JSONObject selectedOUDNHash, final JSONObject checkBoxData, final boolean isInterForestMigration, final ADMPAuthObject authObject)
		{
			this.loginId = loginId;
			this.checkBoxData = checkBoxData;
			this.listener = li;
			this.domainName = domainName;
            this.targetDomainName = targetDomainName;
            this.isInterForestMigration = isInterForestMigration;
            AUTHOBJECT = authObject;
		}
		
		@Override
		public void run()
		{
			isExportingCompleted = false;
			ADMigrationHandler migContact = new PowerShellMigration(isInterForestMigration, loginId, migrationId, domainName, targetDomainName, targetOUDN, checkBoxData, rb);
			LOGGER.log(Level.INFO, "Contact migration started from " + domainName + " to " + targetDomainName);
			// This is read outside the try, so a missing conflictOption ends the thread before the
			// completion steps below.
			boolean isConflictStopMigration = listener.conflictHandling.getString("conflictOption").equalsIgnoreCase("stopMigration");
			try
			{
				ArrayList<Properties> objectList = new ArrayList();
				
				// Conflict rows are handled first. objectList collects successful inter-forest
				// exports from both passes for the later import.
				initiateMigration(true,isConflictStopMigration,migContact,objectList);
				initiateMigration(false,isConflictStopMigration,migContact,objectList);
				
				if(isInterForestMigration && !objectList.isEmpty())
				{
					// count is reset so that progress restarts for the import phase.
					// isExportingCompleted marks the switch from exporting to importing.
					count = 0;
					isExportingCompleted = true;
					
					// The first domain controller listed for each domain hosts that domain's
					// share.
					Properties domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
					ArrayList<String> dcList = (ArrayList<String>)domainProps.get("DOMAIN_CONTROLLER_LIST");
					String sourceServer = dcList.get(0);
					domainProps = HDTDomainHandler.getConfiguredValues(targetDomainName, loginId);
					dcList = (ArrayList<String>)domainProps.get("DOMAIN_CONTROLLER_LIST");
					String targetServer = dcList.get(0);
					if(!moveAndModifyExportedContacts(sourceServer, targetServer, domainName, targetDomainName, loginId, objectList))
					{
						String error = "Exported contacts could not be moved to the target domain";
						// The exported contacts are not imported; each is reported as failed so
						// its result row is still written.
						for(Properties properties : objectList)
						{
							// Status 2 is the failure code that initiateMigration also uses. The
							// throw skips the import and the folder cleanup but still reaches the
							// completion steps.
							properties.put("STATUS", 2);
							properties.put("statusDescription", error);
							listener.updateMigResultRow(properties);
						}
						throw new Exception(error);
					}
					
					for(Properties properties : objectList)
					{
						// Each exported object is now imported with the same handler, and audited
						// after its result row is updated.
						migContact.setInput(properties);
						properties.putAll(migContact.migrateContact());
						listener.updateMigResultRow(properties);
						migContact.auditMigrationDetails((Integer)properties.get("STATUS"), hostId, domainName,properties.getProperty("statusDescription"), "contact",null, rb);
						count++;
						// A stop request is checked after each import. The cleanup below still
						// runs when the loop breaks early.
						if(listener.isCompleted())
						{
							break;
						}
					}
					
					// Cleanup only runs after a successful move. It removes the source share, the
					// local temp folder and the target share.
					ADHandlerForMgmt.removeFolder(domainName, CommonUtil.ADMIN_LOGIN_ID, "\\\\" + sourceServer + "\\C$\\Program Files\\CalvoDex\\CONTACT_MIGRATION\\");
					FileUtils.deleteDirectory(new File("..\\temp\\contactMigration\\"));
					ADHandlerForMgmt.removeFolder(targetDomainName, CommonUtil.ADMIN_LOGIN_ID, "\\\\" + targetServer + "\\C$\\Program Files\\CalvoDex\\CONTACT_MIGRATION\\");
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			// These steps run whether or not the try threw. They reset progress, finish the run
			// and refresh both domains' cached contact data.
			count = 0;
			completedAction(migContact);
			DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"CONTACT"});
			DomainHandler.updateDomainDatas(targetDomainName,loginId,new String[]{"CONTACT"});
			LOGGER.log(Level.INFO, "Contact migration completed");
		}
		
		/**
		 * Loads this pass's mapping rows and builds input properties for each one. It then
		 * migrates or exports the row, or marks it failed, and writes its result. For inter-forest
		 * runs, successful exports are held back in objectList.
		 */
		void initiateMigration( boolean isConflictObject, boolean isConflictStopMigration, ADMigrationHandler migContact, ArrayList<Properties> objectList ) 
		{
			try
			{
				DataObject dataObject;
				
				if(isConflictObject)
				{
					dataObject = MigrationListener.getMigrationObjectsDO(migrationId, 1, 0, new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, 1), "");
					if(!dataObject.isEmpty() && !isConflictStopMigration)
					{
						// Renaming happens before any row is processed, and only when conflicts
						// are being resolved rather than stopping the migration.
						migContact.preMigrationNameUpdate(dataObject);
					}
				}
				else
				{
					dataObject = MigrationListener.getMigrationObjectsDO(migrationId, 1, 0, new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, 0), "");
				}
				
				if(!dataObject.isEmpty())
			    {
					// The range is sized from the row count of this pass alone.
					setRange(getRange(dataObject.size("ADONPremMigVSObjectsMapping")));
					Iterator it = dataObject.getRows("ADONPremMigVSObjectsMapping");
					while(it.hasNext())
				    {
						Row r = (Row) it.next();
				    	Properties prop = new Properties();
				    	String distinguishedName = (String)r.get("DISTINGUISHED_NAME");
						String objectGUID = (String)r.get("OBJECT_GUID");
						String targetCN = (String)r.get("TARGET_CN");
						String targetOUDistinguishedName = (String)r.get("TARGET_DISTINGUISHED_NAME");
						
						if(isConflictObject) 
						{
							String cn = r.get("COMMON_NAME") != null ? (String)r.get("COMMON_NAME") : ADMigrationUtil.getNameFromDN(distinguishedName);
							// The first occurrence of the common name in the DN is replaced
							// literally with the resolved target CN, so "CN=Ann,OU=Sales,DC=s"
							// with target "Ann1" becomes "CN=Ann1,OU=Sales,DC=s". Pattern.quote
							// and quoteReplacement keep regex characters in either name from
							// taking effect.
							prop.put("distinguishedName",distinguishedName.replaceFirst(Pattern.quote(cn),Matcher.quoteReplacement(targetCN)));
							prop.put("sAMAccountName", r.get("TARGET_SAM"));
						}
						else 
						{
							prop.put("distinguishedName",distinguishedName);
							prop.put("sAMAccountName", r.get("NAME"));
						}
						
						prop.put("uniqId",r.get("UNIQUE_ID"));
						prop.put("objectGUID", objectGUID);
						prop.put("newObjectGUID", objectGUID);
						prop.put("objectType", r.get("OBJECT_TYPE"));

						String conflictAttribute=(String)r.get("CONFLICT_ATTRIBUTE");
						// With the stopMigration option, a conflicting row is marked failed with
						// an already-exists message, and the else-if below keeps it from being
						// migrated.
						if(conflictAttribute!=null && isConflictStopMigration) {
							prop.put("conflictAttribute", conflictAttribute);
							prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.migration.err.object_already_exists"), migContact.getConflictAttribute()) );
							prop.put("STATUS", 2);
						}
						
						// The authorization check is applied last. An unauthorized target OU
						// overrides any earlier status message and blocks the migration, even for
						// a row without a conflict.
						boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(targetOUDistinguishedName, targetDomainName, 1938L, AUTHOBJECT, true);
						if(!isAuthorized)
	                    {
	                        prop.put("STATUS", 2);
	                        prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"), targetOUDistinguishedName));
	                        LOGGER.log(Level.INFO, "OU not delegated to Contact migration");
	                    }
						else if(conflictAttribute==null || !isConflictStopMigration)
						{
							// The target DN is assembled from the resolved CN and the stored
							// target OU DN.
							prop.put("targetDistinguishedName","CN="+targetCN+ "," + targetOUDistinguishedName);
							prop.putAll(getResult(domainName, migContact, prop, isInterForestMigration, rb));
						}
						
						if(Objects.equals(prop.get("STATUS"), 2))
			    		{
			    			// A failed row reports its source DN as its target DN.
			    			prop.put("targetDistinguishedName",distinguishedName);
			    		}
						
						// Successfully exported inter-forest objects are imported later in a batch
						if(isInterForestMigration)
						{
							// Status 1 rows are held for the batch import, and their results are
							// written only after importing. Every other row is written at once.
							if(Objects.equals(prop.get("STATUS"), 1))
			    			{
			    				objectList.add(prop);
			    			}
			    			else
			    			{
			    				listener.updateMigResultRow(prop);
			    			}
						}
						else
						{
							listener.updateMigResultRow(prop);
						}
						count++;
						if(listener.isCompleted())
						{
							// This ends only the current pass. run still calls the other pass,
							// which checks the flag after its own first row.
							break;
						}
				    }
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
