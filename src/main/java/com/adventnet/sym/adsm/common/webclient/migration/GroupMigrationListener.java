package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.migration.ADMTMigration;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationHandler;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationUtil;
import com.adventnet.sym.adsm.common.server.migration.PowerShellMigration;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMigrationListener extends MigrationListener implements NativeListener {

    private static final Logger LOGGER = Logger.getLogger(GroupMigrationListener.class.getName());

    GroupMigrationListener() {
        listMappingRow = new ArrayList();
        listMigrationRow = new HashMap<Integer, ArrayList>();
    }

    public void setConflictHandling(JSONObject conflictHandling){
    	this.conflictHandling = conflictHandling;
    }

    void setGroupsFromGuidList(JSONArray groupGuidList, ArrayList<String> conflictLDAPAttributes) {
    	try {
    		String tableName = "ADSMGroupGeneralDetails";
        	SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            Hashtable<String, String> ldapVsColumnName = new Hashtable();
            // Fills ldapVsColumnName with LDAP name to column mappings, which the conflict check
            // below uses. The columns added after this are always selected, because the preview
            // rows need them.
            ArrayList<String> columnNameList = ADMigrationUtil.getColumnList(tableName, 2001, 3000, ldapVsColumnName, conflictLDAPAttributes);
            if (!columnNameList.contains("OBJECT_GUID")) {
                columnNameList.add("OBJECT_GUID");
            }
            if (!columnNameList.contains("SAM_ACCOUNT_NAME")) {
                columnNameList.add("SAM_ACCOUNT_NAME");
            }
            if (!columnNameList.contains("GROUP_NAME")) {
                columnNameList.add("GROUP_NAME");
            }
            if (!columnNameList.contains("OU_NAME")) {
                columnNameList.add("OU_NAME");
            }
            if (!columnNameList.contains("DISTINGUISHED_NAME")) {
                columnNameList.add("DISTINGUISHED_NAME");
            }
            if (!columnNameList.contains("GROUPTYPE")) {
                columnNameList.add("GROUPTYPE");
            }
            if (!columnNameList.contains("FULL_NAME")) {
                columnNameList.add("FULL_NAME");
            }
            for(String s : columnNameList){
                query.addSelectColumn(Column.getColumn(tableName, s));
            }
    		// Every element must be a String. Any other element throws and stops the whole
    		// preview, because the cast sits outside the per-row try.
    		String[] guidList =new String[groupGuidList.length()];
			int index = 0;
			for (Object array : groupGuidList ) {
				guidList[index ++] = (String)array;
			}
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			int chunk = 500;
			
			// GUIDs are queried in groups of 500 and the results are appended into one DataObject.
			// For example, 1200 GUIDs make three queries of 500, 500 and 200. An empty list makes
			// no query and adds no rows.
			for (int i = 0; i < guidList.length; i += chunk) {
				String[] chunkArray = Arrays.copyOfRange(guidList, i, Math.min(guidList.length, i + chunk));
				Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), chunkArray, 8);
				query.setCriteria(criteria);
				DataObject dObj = CommonUtil.getPersistence().get(query);
				dataObj.append(dObj);
			}
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows(tableName);
                while (it.hasNext()) {
                	// Errors are caught per row, so one bad row does not stop the others from
                	// being previewed.
                	try {
                        Properties prop = new Properties();
                        Row r = (Row)it.next();
                        String distinguishedName = (String) r.get("DISTINGUISHED_NAME");
                        prop.put("distinguishedName", distinguishedName);
                        prop.put("objectGUID", r.get("OBJECT_GUID"));
                        prop.put("newObjectGUID", r.get("OBJECT_GUID"));
                        prop.put("sAMAccountName", r.get("SAM_ACCOUNT_NAME"));
                        prop.put("groupType", r.get("GROUPTYPE"));
                        prop.put("commonName", r.get("FULL_NAME"));
                        StringBuilder computedTargetOUDN=ADMigrationUtil.getComputedTargetOUDN(currentDomainName, distinguishedName,ouOption, targetOUDN);
                        prop.put("targetDistinguishedName",computedTargetOUDN.toString());
                        prop.put("targetSam", prop.get("sAMAccountName"));
                        prop.put("targetCN", prop.get("commonName"));
                        Properties ldapVsValueProp=new Properties();
                		for (String conflictLDAPAttribute : conflictLDAPAttributes) {
                			if (ldapVsColumnName.get(conflictLDAPAttribute) != null && r.get(ldapVsColumnName.get(conflictLDAPAttribute)) != null)
                				ldapVsValueProp.put(conflictLDAPAttribute, r.get(ldapVsColumnName.get(conflictLDAPAttribute)));
                		}
                		// conflictAttribute is stored only when non-empty. Later stages read any
                		// CONFLICT_ATTRIBUTE value as a conflict.
                		String conflictAttribute = getConflictedAttribute(prop, ldapVsValueProp, computedTargetOUDN.toString(), targetDomainName, tableName, false,conflictLDAPAttributes);
                		if(!conflictAttribute.isEmpty())
                			prop.put("conflictAttribute", conflictAttribute);
                        prop.put("tabID",1);
                        prop.put("objectType","group");
                        prop.put("statusDescription","Migration Previewed");
                        // Preview rows go into tab 1 with STATUS 4. They are saved only if at
                        // least one group row was found.
                        prop.put("STATUS",4);
                		addMigResultRow(prop);
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                }
				addRowToDB(false);
            }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }

    void getAssociatedObjectsFromAD(JSONArray groupGuidList, String domainName, Long loginId) {
    	try {
			LOGGER.log(Level.INFO,"Getting associated objects for Group Migration (from AD) started");
	        ArrayList<String> attributeList = new ArrayList();
	        attributeList.add("objectClass");
	        attributeList.add("objectGuid");
	        attributeList.add("distinguishedName");
	        attributeList.add("groupType");
	        attributeList.add("samAccountName");
	        attributeList.add("cn");
	        attributeList.add("userPrincipalName");
	        ArrayList<String> guidList = FcJSONUtility.getJsonArrayAsList(groupGuidList);
	        ArrayList<String> objList = new ArrayList();
	        objList.add("user");
	        objList.add("group");
			// The nested members found are passed back through this listener. Both calls
			// afterwards write the collected rows to the database.
			ADHandler.getBulkMigNestedMembers(domainName, loginId, GroupMigrationListener.getDNList(guidList,this), attributeList, objList, this);
	    	addRowToDB(true);
	    	addRowToDB(false);
	        LOGGER.log(Level.INFO,"Getting associated objects for Group Migration (from AD) completed");
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Resolves the GUIDs to DNs and rebuilds the listener's objDNvsGuid map from scratch. A null
     * list or a failed query gives an empty list and leaves the map empty.
     */
    private static ArrayList<String> getDNList(ArrayList<String> groupGuidList, GroupMigrationListener grpListener){
    	ArrayList<String> groupDNList = new ArrayList();
    	grpListener.objDNvsGuid = new HashMap<String, String>();
    	if(groupGuidList != null){
    		try{
    			String tableName = "ADSMGroupGeneralDetails";
    			Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), StrUtil.getStringArray(groupGuidList), 8);
                DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                if(!dataObject.isEmpty()){
                    Iterator iterator = dataObject.getRows(tableName);
                    while(iterator.hasNext()){
                        Row row = (Row)iterator.next();
                        String dn = (String)row.get("DISTINGUISHED_NAME");
                        groupDNList.add(dn);
                        grpListener.objDNvsGuid.put(dn, (String)row.get("OBJECT_GUID"));
                    }
                }    			
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	return groupDNList;
    }

    /**
     * Column ids 1001 to 1005 match their columnName strings. The widths add up to 85%.
     */
    static JSONArray getGroupMigrationReviewColumns() throws JSONException{
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "sAMAccountName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.sam_name").put("ATTRIB_COLUMN_NAME", "NAME").put("ATTRIB_ID", 1001).put("columnName","1001").put("columnDispName", "admp.common.attrib_disp_name.sam_name").put("IS_SORT", true).put("colWidth","15%");
        jsonArray.put(json);
        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "distinguishedName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.dist_name").put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME").put("ATTRIB_ID", 1002).put("columnName","1002").put("columnDispName", "admp.common.attrib_disp_name.dist_name").put("IS_SORT", true).put("colWidth","23%");
        jsonArray.put(json);
        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "objectType").put("ATTRIB_DISP_NAME", "admp.reports.common.attribname.object_type").put("ATTRIB_COLUMN_NAME", "OBJECT_TYPE").put("ATTRIB_ID", 1003).put("columnName","1003").put("columnDispName", "admp.reports.common.attribname.object_type").put("IS_SORT", true).put("colWidth","12%");
        jsonArray.put(json);
        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetSAMName").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.target_sam_name").put("ATTRIB_COLUMN_NAME", "TARGET_SAM").put("ATTRIB_ID", 1004).put("columnName","1004").put("columnDispName", "admp.mgmt.migration.target_sam_name").put("IS_SORT", true).put("colWidth","15%");
        jsonArray.put(json);
        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetOUName").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.target_distinguished_name").put("ATTRIB_COLUMN_NAME", "TARGET_CN").put("ATTRIB_ID", 1005).put("columnName","1005").put("columnDispName", "admp.mgmt.migration.target_distinguished_name").put("IS_SORT", true).put("colWidth","20%");
        jsonArray.put(json);
        return jsonArray;
    }

    /**
     * Perform the migration operation.
     *
     * @param request
     *            HTTPServletRequest object.
     */
    @Override
    public void migrate(HttpServletRequest request) {
    	HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        this.hostId = request.getRemoteHost();
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            // Only one migration runs per listener. A call made while isCompleted is false returns
            // without doing anything. The flag is cleared here and set back only in the catch if
            // startup fails.
            if ( !this.isCompleted ) {
               return;
            }
            this.isCompleted = false;
            continueAction = true;
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject checkBoxData = new JSONObject(request.getParameter("checkboxdata"));
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = params.getString("domainName");
            String targetDomainName = params.getString("targetDomainName");
            boolean isInterForestMigration = params.getBoolean("isInterForestMigration");
            this.setDomainName(domainName);
            updateMigrationParams(domainName,targetDomainName);


            Action action = new Action(loginId, domainName, targetDomainName ,(MigrationListener)this, checkBoxData, isInterForestMigration, authObject);
            action.start();
        } catch (Exception e) {
            e.printStackTrace();
            isCompleted = true;
            continueAction = false;
        }
    }

    private class Action extends Thread {

        private final MigrationListener listener;
        private final String domainName;
        private final String targetDomainName;
        private final Long loginId;
        private final JSONObject checkBoxData;
        private final boolean isInterForestMigration;
        private boolean admtMigration = false;
        private final ADMPAuthObject AUTHOBJECT;

        Action (Long loginId, String domainName, String targetDomainName, MigrationListener li, JSONObject checkBoxData, boolean isInterForestMigration, ADMPAuthObject authObject) {
            this.loginId = loginId;
            this.checkBoxData = checkBoxData;
            this.listener = li;
            this.domainName = domainName;
            this.targetDomainName = targetDomainName;
            this.isInterForestMigration = isInterForestMigration;
            this.AUTHOBJECT = authObject;
        }

        @Override
        public void run() {
            ADMigrationHandler migGroup = null;
            if ( this.checkBoxData.optBoolean("admtMigration") ) {
                admtMigration = true;
            } else {
                migGroup = new PowerShellMigration(this.isInterForestMigration,this.loginId, migrationId, domainName , targetDomainName, targetOUDN, this.checkBoxData, rb);
            }
            LOGGER.log(Level.INFO,"Group migration started from " + domainName + " to "+ targetDomainName + " - ADMT Migration: "+ admtMigration);
            // conflictHandling must be set through setConflictHandling before the thread starts.
            // This line runs outside the try, so a null object or a missing "conflictOption" key
            // ends the thread before completedAction is reached.
            boolean isConflictStopMigration = listener.conflictHandling.getString("conflictOption").equalsIgnoreCase("stopMigration");
            try {
                // Order matters here. Tab 1 objects are migrated first, conflicting rows before
                // non-conflicting ones, and their results are written by
                // updateMigrationResultToDB. Only then are the tab 2 associated objects migrated,
                // and only tab 2 reads memberOf lists from the stored migration data.
                if(!admtMigration) {
                    initiateMigration(true, isConflictStopMigration, 1, migGroup);
                    initiateMigration(false, isConflictStopMigration, 1, migGroup);
                    updateMigrationResultToDB();
                    initiateMigration(true, isConflictStopMigration, 2, migGroup);
                    initiateMigration(false, isConflictStopMigration, 2, migGroup);
                } else {
                    // Rows are fetched ordered by TARGET_DISTINGUISHED_NAME, so objects bound for
                    // the same target OU come out next to each other. Each ADMT include file then
                    // covers one OU and at most range entries.
                    DataObject dataObject = getMigrationObjectsDO(migrationId, 1, 0 , null, "TARGET_DISTINGUISHED_NAME");
                    String includeFileName = "";
                        BufferedWriter out = null;
                        int index = 0;
                        setRange(getRange(dataObject.size("ADONPremMigVSObjectsMapping")));
                        String targetOUDN = null;
                        HashMap<String,Properties> cnVsProp = new HashMap<String,Properties>();
                        if(!dataObject.isEmpty()){
                            Iterator it = dataObject.getRows("ADONPremMigVSObjectsMapping");
                            while(it.hasNext()){
                                Row r = (Row)it.next();
                                Properties prop = new Properties();
                                String objectGUID = (String)r.get("OBJECT_GUID");
                                String groupType = (String)r.get("OBJECT_SPECIFIC_ATTRIBUTE1");
                                String objectType = (String)r.get("OBJECT_TYPE");
                                String conflictAttribute = (String)r.get("CONFLICT_ATTRIBUTE");
                                String targetSAM = (String)r.get("TARGET_SAM");
                                String targetCN = (String)r.get("TARGET_CN");
                                String targetOUDistinguishedName = (String)r.get("TARGET_DISTINGUISHED_NAME");
                                // A row whose target OU is outside the technician's delegated
                                // scope is marked as failed (STATUS 2) and skipped. It never
                                // enters an ADMT file.
                                boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(targetOUDistinguishedName, targetDomainName, Long.valueOf(1937L), AUTHOBJECT, true);
                                if(!isAuthorized){
                                    prop.put("STATUS", 2);
                                    prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"),new Object[]{targetOUDistinguishedName}));
                                    LOGGER.log(Level.INFO,"OU not delegated to Group migration");
                                    updateMigResultRow(prop, true);
                                    continue;
                                }
                                // The first authorized row fixes the OU of the first batch.
                                // Because of this, the first row always takes the branch that
                                // opens a new file rather than the flush branch.
                                if(targetOUDN == null)
                                    targetOUDN = targetOUDistinguishedName;
                                prop.put("distinguishedName",r.get("DISTINGUISHED_NAME"));
                                prop.put("objectGUID",objectGUID);
                                prop.put("newObjectGUID",objectGUID);
                                prop.put("sAMAccountName",r.get("NAME"));
                                prop.put("targetDistinguishedName",targetOUDistinguishedName);
                                prop.put("objectType",objectType);
                                prop.put("targetSAM",targetSAM);
                                if(objectType.equalsIgnoreCase("group")){
                                    prop.put("groupType",groupType);
                                }

                                if(conflictAttribute != null && isConflictStopMigration) {
                                    prop.put("conflictAttribute",conflictAttribute);
                                    prop.put("statusDescription",MessageFormat.format(rb.getString("admp.mgmt.migration.err.object_already_exists"), new Object[]{conflictAttribute}));
                                    prop.put("STATUS",2);
                                    updateMigResultRow(prop, true);
                                } else if(targetOUDistinguishedName.equalsIgnoreCase(targetOUDN) && index != range ){
                                    if(includeFileName.isEmpty()) {
                                        includeFileName="Migration_"+System.currentTimeMillis() +".txt";
                                        // The include file is written as UTF-16LE, starting with a
                                        // byte order mark and the header line
                                        // "SourceName,TargetSAM,TargetRDN". storeInADMTFile then
                                        // adds one row per object on a new line.
                                        out=new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get("..\\temp\\" + includeFileName)), StandardCharsets.UTF_16LE));
                                        out.write('\ufeff');
                                        out.write("SourceName,TargetSAM,TargetRDN");
                                    }
                                    storeInADMTFile(out , cnVsProp, prop, (String)r.get("COMMON_NAME"), targetCN, targetSAM);
                                    index++;
                                } else {
                                    // This hands the finished batch to ADMT and waits for its
                                    // status before the next file is opened.
                                    startExecutorAndWait(out , cnVsProp, includeFileName, targetOUDN);
                                    includeFileName="Migration_"+System.currentTimeMillis() +".txt";
                                    out=new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get("..\\temp\\" + includeFileName)), StandardCharsets.UTF_16LE));
                                    out.write('\ufeff');
                                    out.write("SourceName,TargetSAM,TargetRDN");
                                    index = 0;
                                    cnVsProp = new HashMap<String,Properties>();
                                    storeInADMTFile(out , cnVsProp, prop, (String)r.get("COMMON_NAME"), targetCN, targetSAM);
                                    index++;
                                    targetOUDN = targetOUDistinguishedName;
                                }
                                // isCompleted() lets a stop request end the loop after the current
                                // row. Rows already written to the open file are still flushed
                                // below.
                                if(isCompleted())
                                    break;
                            }
                            // This flushes the last partial batch. index is 0 only when no row was
                            // added since the last flush.
                            if(index != 0)
                                startExecutorAndWait(out , cnVsProp, includeFileName, targetOUDN);
                        }
                }
                //Update the Technician Domain association for the migrated groups.
                ADMigrationUtil.updateGroupTechDomainAfterMig(migrationId,domainName,targetDomainName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // count is reset before completedAction so the next run starts from zero.
            count = 0;
            completedAction(migGroup);
            DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "User", "Group" });
            DomainHandler.updateDomainDatas(targetDomainName, loginId, new String[] { "User", "Group" });
            LOGGER.log(Level.INFO,"Group migration completed");

        }

        /**
         * Migrates one tab's rows of the current migrationId. The two calls for a tab pass
         * opposite CONFLICT_ATTRIBUTE criteria, so each row is handled in exactly one of them.
         * When isConflictStopMigration is true, conflicting rows are only reported as failed
         * (STATUS 2) and are not migrated.
         */
        void initiateMigration(boolean isConflictObject, boolean isConflictStopMigration, int tabId, ADMigrationHandler migGroup) {
        	try {
        		DataObject dataObject;
        		if(isConflictObject){
            		dataObject = getMigrationObjectsDO(migrationId, tabId, 0 ,
                            new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"),null,1), "");
                    // Names are updated ahead of migration only for conflicting rows, and only
                    // when the option is not "stopMigration". This lets those objects be created
                    // under their TARGET_CN and TARGET_SAM names.
                    if (!dataObject.isEmpty() && migGroup != null && !isConflictStopMigration) {
                    	migGroup.preMigrationNameUpdate(dataObject);
                    }
            	}else{
            		dataObject = getMigrationObjectsDO(migrationId, tabId, 0 ,
                            new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"),null,0), "");
            	}
                if(!dataObject.isEmpty()){
                    String targetCN;
                    setRange(getRange(dataObject.size("ADONPremMigVSObjectsMapping")));
                    Iterator it = dataObject.getRows("ADONPremMigVSObjectsMapping");
                    while(it.hasNext()){
                        Row r = (Row)it.next();
                        Properties prop = new Properties();
                        String distinguishedName = (String)r.get("DISTINGUISHED_NAME");
                        String objectGUID = (String)r.get("OBJECT_GUID");
                        String objectType = (String)r.get("OBJECT_TYPE");
                        targetCN = (String) r.get("TARGET_CN");
                        String targetOUDistinguishedName = (String)r.get("TARGET_DISTINGUISHED_NAME");
                        prop.put("objectGUID",objectGUID);
                        prop.put("newObjectGUID",objectGUID);
                        if(isConflictObject){
                            String cn = (String)r.get("COMMON_NAME");
                            // replaceFirst matches cn as literal text and changes only the
                            // first match. For example, "CN=Ops,OU=Ops,DC=x" with targetCN "Ops2"
                            // becomes "CN=Ops2,OU=Ops,DC=x".
                            prop.put("distinguishedName",distinguishedName.replaceFirst(Pattern.quote(cn), Matcher.quoteReplacement(targetCN)));
                            prop.put("sAMAccountName",r.get("TARGET_SAM"));
                        }else{
                            prop.put("distinguishedName",distinguishedName);
                            prop.put("sAMAccountName",r.get("NAME"));
                        }
                        prop.put("objectType",objectType);
                        String conflictAttribute = (String)r.get("CONFLICT_ATTRIBUTE");
                        if(conflictAttribute != null && isConflictStopMigration) {
                            prop.put("conflictAttribute",conflictAttribute);
                            prop.put("statusDescription",MessageFormat.format(rb.getString("admp.mgmt.migration.err.object_already_exists"), new Object[]{conflictAttribute}));
                            prop.put("STATUS",2);
                        } else{
                            // The target DN is built from the RDN plus the target OU. For example,
                            // targetCN "Sales" under "OU=Grp,DC=t" gives "CN=Sales,OU=Grp,DC=t".
                            prop.put("targetDistinguishedName","CN="+targetCN+","+targetOUDistinguishedName);
                            if(objectType.equalsIgnoreCase("group")){
                                // Groups and users are checked against different delegation
                                // scopes, each with its own fixed id.
                                boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(targetOUDistinguishedName, targetDomainName, Long.valueOf(1937L), AUTHOBJECT, true);
                                if(!isAuthorized){
                                    prop.put("STATUS", 2);
                                    prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"),new Object[]{targetOUDistinguishedName}));
                                    LOGGER.log(Level.INFO,"OU not delegated to Group migration");
                                } else {
                                    String groupType = (String)r.get("OBJECT_SPECIFIC_ATTRIBUTE1");
                                    prop.put("groupType",groupType);
                                    ArrayList<String> memberOf = new ArrayList<String>();
                                    // Group memberships are migrated only on tab 2, once tab 1
                                    // objects exist in the target. On tab 1, memberOf stays empty.
                                    if(tabId == 2){
                                        memberOf = ADMigrationUtil.getMemberOfList(migrationId, objectGUID);
                                    }
                                    prop.putAll(getResult(domainName, migGroup, memberOf, prop, isInterForestMigration, rb));
                                }
                            }else if(objectType.equalsIgnoreCase("user")){
                                if(ADMigrationUtil.hasLicenseLimitExceeded()){
                                    prop.put("STATUS",2);
                                    prop.put("statusDescription",rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error"));
                                    LOGGER.log(Level.INFO,"User migration license limit exceeded");
                                }
                                boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(targetOUDistinguishedName, targetDomainName, Long.valueOf(1934L), AUTHOBJECT, true);
                                if(!isAuthorized){
                                    prop.put("STATUS", 2);
                                    prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"),new Object[]{targetOUDistinguishedName}));
                                    LOGGER.log(Level.INFO,"OU not delegated to User migration");
                                } else {
                                    ArrayList<String> memberOf = new ArrayList<String>();
                                    if(tabId == 2){
                                        memberOf = ADMigrationUtil.getMemberOfList(migrationId, objectGUID);
                                    }
                                    prop.putAll(UserMigrationListener.getResult(domainName, migGroup, memberOf, prop, isInterForestMigration, rb));
                                }
                            }
                            // These keys are working inputs only. They are removed so that they
                            // are not written into the result row.
                            prop.remove("objectType");
                            prop.remove("groupType");
                            prop.remove("conflictAttribute");
                            // count is raised for every row that was attempted rather than stopped
                            // by a conflict, whatever the row's result.
                            count++;
                        }
                        // A failed row shows its source DN as the target, because no object was
                        // created at the computed target DN.
                        if((Integer)prop.get("STATUS") == 2)
                            prop.put("targetDistinguishedName",distinguishedName);
                        listener.updateMigResultRow(prop, true);
                        // A stop request ends the loop after the current row has been saved.
                        if(listener.isCompleted())
                        	break;
                    }
                }
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }

        void storeInADMTFile(BufferedWriter out ,HashMap<String,Properties> cnVsProp, Properties prop, String commonName, String targetCN, String targetSAM){
            try {
                cnVsProp.put(commonName,prop);
                String sourceName = prop.getProperty("sAMAccountName");
                // Kept under its own key: updateMigResultRow removes sAMAccountName before
                // processMigratedObject reads the source name for SID history.
                prop.put("sourceSAM", sourceName);
                String targetRDN="CN="+targetCN;
                // Each entry is a quoted CSV row with commas in the RDN escaped by the helper. For
                // example, "grp1","grp1_new","CN=Group 1".
                String admtFileEntry="\""+sourceName +"\"" + "," +"\""+targetSAM +"\""+","+"\""+ADMigrationUtil.escapeWithBackwardSlash(targetRDN, ",")+"\"";
                out.newLine();
                out.write(admtFileEntry);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        void startExecutorAndWait(BufferedWriter out ,HashMap<String,Properties> cnVsProp, String includeFileName,  String targetOUDN){
            try {
                out.flush();
                out.close();
                HashMap<String,Properties> samNameVsProp = new HashMap<String,Properties>();
                // If the target OU is created or resolved to another name, the batch uses the
                // returned name. A null return keeps the given DN.
                String processedOUName = ADMigrationHandler.checkAndCreateParent(targetDomainName, targetOUDN, loginId);
                if( processedOUName != null) {
                    targetOUDN = processedOUName;
                }
                ADMigrationHandler migGroup = new ADMTMigration(this.isInterForestMigration, loginId, migrationId,domainName, targetDomainName,targetOUDN, includeFileName, this.checkBoxData, rb);
                ProcessADMTStatus processing=new ProcessADMTStatus(cnVsProp, samNameVsProp, "group");
                // Status processing runs on its own single thread while migrateGroup runs ADMT on
                // this thread. batchOver is set only when migrateGroup returns a non-empty result.
                // Until ProcessADMTStatus ends by itself, that flag is the only path to shutdown.
                ExecutorService executor=Executors.newSingleThreadExecutor();
                executor.execute(processing);
                Properties bulkProp = migGroup.migrateGroup();
                if(bulkProp.isEmpty()==false) {
                    processing.bulkStatus   = (Integer)bulkProp.get("STATUS");
                    processing.bulkStatusDescription   = bulkProp.getProperty("statusDescription");
                    processing.batchOver = true;
                }
                // This loop polls without sleeping until the executor terminates, so it ties up
                // this thread for the whole time ADMT status is being processed.
                while(!executor.isTerminated()) {
                    LOGGER.log(Level.FINE,"Waiting for migration batch status processing to complete");
                    if( processing.batchOver ) {
                        executor.shutdown();
                    }
                }
                executor.shutdown();
                String pDCEmulator = "";

                // A PDC emulator is looked up only for inter-forest migrations with native SID
                // migration turned on. If none is found, any valid DC of the source domain is used
                // instead.
                if ( this.isInterForestMigration &&
                    this.checkBoxData.has("migrateSIDNatively") &&
                        this.checkBoxData.getBoolean("migrateSIDNatively") ) {
                     pDCEmulator = ADHandler.getPDCEmulator(domainName);
                     if(pDCEmulator == null || pDCEmulator.isEmpty()) {
                        pDCEmulator = ADHandler.getValidDcFQDN(domainName, loginId, null);
                    }
                }

                ArrayList<Hashtable> commonAudit = migGroup.getGroupCommonAuditList();

                for(String newSAMName : samNameVsProp.keySet()) {
                    Properties migProp   = samNameVsProp.get(newSAMName);
                    // Post-processing runs only for STATUS 1 and 3. Every entry is audited,
                    // whatever its status.
                    if ( (Integer)migProp.get("STATUS")==1 ||
                         (Integer)migProp.get("STATUS")==3 ) {
                        processMigratedObject(migProp, pDCEmulator);
                    }
                    migGroup.objectName = newSAMName;
                    migGroup.setAssociatedMigration(migProp.getProperty("associatedMigration"));
                    migGroup.auditMigrationDetails((Integer)migProp.get("STATUS"), hostId, domainName,
                                migProp.getProperty("statusDescription"), "group", commonAudit,rb);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        void processMigratedObject(Properties prop,String pDCEmulator) {
             String message = "";
             try {
                message += rb.getString("admp.mgmt.group_mgmt.migration.statmsg.success_migrate_group");
                String statusDescription = prop.getProperty("statusDescription");
                // The row's own status text is appended only if it is non-empty and differs from
                // the standard success message. This stops the success text from being repeated.
                if(statusDescription.isEmpty() == false && (statusDescription.equalsIgnoreCase(rb.getString("admp.mgmt.group_mgmt.migration.statmsg.success_migrate_group")) == false)) {
                    message += " "+statusDescription;
                }

                if(this.isInterForestMigration &&
                    this.checkBoxData.has("migrateSIDNatively") &&
                    this.checkBoxData.getBoolean("migrateSIDNatively"))  {
                    // SID history is migrated only for security group types. Any other group type
                    // gets the "error migrating SID" text appended instead. A groupType that is
                    // missing or not a number throws, and the message is then left unchanged.
                    Long groupType = Long.parseLong(prop.getProperty("groupType"));
                    if(groupType.equals(GroupHandler.globalSecurity) ||
                         groupType.equals(GroupHandler.domainLocalSecurity) ||
                         groupType.equals(GroupHandler.universalSecurity) ||
                         groupType.equals(GroupHandler.builtInDomainLocalSecurity)){
                         NativeError err = ADHandler.MigrateSIDHistory(domainName,targetDomainName,loginId,
                             prop.getProperty("sourceSAM"),
                             prop.getProperty("targetSAM"),
                             pDCEmulator);
                         // The error text is appended only when NativeError returns a message for
                         // the source domain. A null message counts as success.
                         if(err.getErrorMessage(domainName.toUpperCase(), rb) != null) {
                            message += rb.getString("admp.mgmt.user_mgmt.migration.statmsg.err_migrating_sid")
                                   + err.getErrorMessage(domainName.toUpperCase(), rb);
                        }
                    }else {
                        message += rb.getString("admp.mgmt.group_mgmt.migration.statmsg.err_migrating_sid");
                    }
                }
                prop.put("statusDescription", message);
             }catch(Exception e) {
                 e.printStackTrace();
             }
        }

    }

    /**
     * Migrates or exports one group and returns its properties merged with the outcome. A null
     * memberOf means the associated groups could not be resolved, so the result is STATUS 2 and
     * nothing is migrated. Inter-forest groups are only exported and are not audited here.
     * Intra-forest groups are migrated and audited.
     */
    static Properties getResult(String domainName, ADMigrationHandler migGroup, ArrayList<String> memberOf, Properties objectProp, boolean isInterforestMigration, AdventNetResourceBundle rb) {
        Properties result = new Properties();
        try{
            result.putAll(objectProp);
            if(memberOf != null){
                // memberOf is added to the caller's objectProp after result was copied, so it goes
                // to migGroup but never appears in the returned result.
                objectProp.put("memberOf",memberOf);
                migGroup.setInput(objectProp);
                if(isInterforestMigration){
                   Properties migResult = migGroup.exportGroup();
                   result.putAll(migResult);
                }else{
                    Properties migResult = migGroup.migrateGroup();
                    result.putAll(migResult);
                    migGroup.auditMigrationDetails((Integer)result.get("STATUS"), hostId, domainName,
                            result.getProperty("statusDescription"), "group",null,rb);
                }
            }else{
                migGroup.setInput(objectProp);
                result.put("statusDescription", rb.getString("admp.mgmt.group_mgmt.migration.statmsg.err_migrate_associatedgroup"));
                result.put("STATUS", 2);
                migGroup.auditMigrationDetails((Integer)result.get("STATUS"), hostId, domainName,
                        result.getProperty("statusDescription"), "group",null,rb);
            }
        }catch(Exception e){
            e.printStackTrace();
            result.putIfAbsent("STATUS", 2);
            result.putIfAbsent("statusDescription", e.toString());
        }

        return result;
    }

    /**
     * Moves the exported .ldf files from the source server's share to local temp and rewrites each
     * file for the target domain. Then it moves the folder to the target server's share.
     */
    private static void moveAndModifyExportedGroups(String sourceServer, String targetServer, String sourceDomain, String targetDomain,Long loginId, ArrayList<Properties> objectList) {
        boolean isSuc = false;
        try {
			isSuc = ADHandlerForMgmt.moveFolder(sourceDomain, CommonUtil.ADMIN_LOGIN_ID, "\\\\" + sourceServer + "\\C$\\GROUP_MIGRATION\\", "..\\temp\\groupMigration\\");
            GroupMigrationListener.LOGGER.log(Level.INFO, "Migration move folder for groups migration completed with status: "+isSuc);
            for (Properties properties : objectList) {
                String objectName = properties.get("sAMAccountName").toString();
                String objectDN = properties.get("distinguishedName").toString();
                String targetDN = properties.get("targetDistinguishedName").toString();
                String fileName = objectName + ".ldf";
                String filePath = System.getProperty("server.dir") + File.separator + "temp" + File.separator
                        + "groupMigration" + File.separator + fileName;
                File file = new File(filePath);
                if (!file.exists()) {
                    file.mkdir();
                }
                String line ;
                List<String> lines = new ArrayList<String>( );
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                Properties sourceProp = DomainCacheManager.getInstance().getDomainData(sourceDomain);
                Properties targetProp = DomainCacheManager.getInstance().getDomainData(targetDomain);
                // Only one replacement is applied per line, in this order of priority: the
                // object's own DN, then the root naming context, then the domain name. replaceAll
                // reads each search value as a regular expression.
                while ((line = br.readLine()) != null) {
                    if (line.contains(objectDN)) {
                        line = line.replaceAll(objectDN, targetDN);
                        lines.add(line);
                        lines.add(System.lineSeparator());
                    } else if(line.contains((sourceProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT")))) {
                        line = line.replaceAll(sourceProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"), targetProp.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"));
                        lines.add(line);
                        lines.add(System.lineSeparator());
                    } else {
                        line = line.replaceAll(sourceProp.getProperty("DOMAIN_NAME"), targetProp.getProperty("DOMAIN_NAME"));
                        lines.add(line);
                        lines.add(System.lineSeparator());
                    }
                }
                fr.close();
                br.close();
                FileWriter fw = new FileWriter(file);
                BufferedWriter out = new BufferedWriter(fw);
                for (String s : lines) {
                    out.write(s);
                }
                out.flush();
                out.close();
            }
            isSuc = ADHandlerForMgmt.moveFolder(targetDomain, CommonUtil.ADMIN_LOGIN_ID, "..\\temp\\groupMigration\\", "\\\\" + targetServer + "\\C$\\GROUP_MIGRATION\\");
            GroupMigrationListener.LOGGER.log(Level.INFO, "Migration move and modify exported groups completed with status: "+isSuc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
