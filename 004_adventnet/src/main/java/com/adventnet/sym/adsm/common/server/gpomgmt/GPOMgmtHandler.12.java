package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtHandler {

    protected static Logger logger = Logger.getLogger(GPOMgmtHandler.class.getName());

    /**
     * This method takes care about Manage linked GPOs
     * @param operation, Name of the operation
     * @param gpoDetails, Details of GPO
     * @param returnMsg, Status message
     * @param domainName, Domain Name
     * @param loginId, login ID to perform the action.
     * @param audit_info, Audit info of the action.
     * @param auditDataObj, AuditDataObject
     * @param locGuids, Locations guids of the parent location
     * @param rb, Resource bundle
     * @return status of the operation
     * */
    public static int manageLink(String operation,Hashtable gpoDetails,JSONObject returnMsg,
            String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj,ArrayList locGuids,AdventNetResourceBundle rb){

        // Flag value which will say error even for one
        int anyError = 0;

        try{
            ArrayList<Properties> results = null;

            String curLocGuid = (String)gpoDetails.get("locGuid");
            String curLocNativeGuid = (String)gpoDetails.get("curLocNativeGuid");
            String gpoDn = (String)gpoDetails.get("gpoDn");
            String locName = (String)gpoDetails.get("objectName");
            String objectCN = (String)gpoDetails.get("objectCN");
            String canonicalForm = (String)gpoDetails.get("canonicalForm");

            ArrayList<String> gpoLdaps = new ArrayList<String>();
            gpoLdaps.add("LDAP://"+gpoDn);

            JSONArray detailsArr = returnMsg.getJSONArray("statusList");

            String colData = (String)returnMsg.get("colData");
            String col = (String)returnMsg.get("col");
            String oprtn = (String)returnMsg.get("oprtn");

            ArrayList modifyAttributeList = new ArrayList();
            String errmsg = null;

            if(!operation.equals("blockInheritance") && !operation.equals("unblockInheritance")){ // Specifies a single operatioin not a block or unblock inheritance
                try{
                    if(operation.equals("bulkRemoveLink")){
                        results = ADHandlerGPO.gpoLinkRemove(domainName,loginId, curLocNativeGuid, gpoLdaps);
                    }
                    else if(operation.equals("bulkDisableLink")){
                        results = ADHandlerGPO.gpoLinkDisable(domainName, loginId, curLocNativeGuid, gpoLdaps);
                    }
                    else if(operation.equals("bulkEnableLink")){
                        results = ADHandlerGPO.gpoLinkEnable(domainName, loginId, curLocNativeGuid, gpoLdaps);
                    }
                    else if(operation.equals("bulkEnforce")){
                        results = ADHandlerGPO.gpoLinkEnforce(domainName, loginId, curLocNativeGuid, gpoLdaps);
                    }
                    else if(operation.equals("bulkRemoveEnforce")){
                        results = ADHandlerGPO.gpoLinkRemoveEnforce(domainName, loginId, curLocNativeGuid, gpoLdaps);
                    }
                }catch(LocalizedException le){
                    // On a localized failure, one error result is made per requested GPO so the
                    // reporting and auditing below run the same way as for a partial failure.
                    le.printStackTrace();
                    results = new ArrayList<Properties>();
                    for(String curLdap : gpoLdaps){
                        Properties curProp = new Properties();
                        curProp.put("gpoldap", curLdap);
                        curProp.put("msgtype", "error");
                        curProp.put("msg", le.getMessage(rb));
                        results.add(curProp);
                    }
                }

                // A null result (unknown operation name) or an empty list is handled by the
                // generic failure branch further down.
                if(results != null && results.size() > 0){
                    
                    int resSize = results.size();

                    ArrayList<String> gpoDns = new ArrayList<String>();
                    ArrayList<String> failedGpoDns = new ArrayList<String>();

                    // Each result maps to one GPO; any entry not marked "success" (including a
                    // missing msgtype) counts as failed and sets the error flag.
                    for(int i = 0; i < resSize; i++){ // Check any error exists
                        String msgtype = (String)results.get(i).getProperty("msgtype");
                        if(msgtype != null && msgtype.equalsIgnoreCase("success")){
                            gpoDns.add(results.get(i).getProperty("gpoldap").substring(7));
                        }
                        else{
                            failedGpoDns.add(results.get(i).getProperty("gpoldap").substring(7));
                            anyError = 1;
                        }
                    }

                    if(gpoDns.size() > 0){
                        if(operation.equals("bulkRemoveLink")){ // Success of remove link
                            returnMsg.put("overAllMsg",rb.getString("admp.mgmt.gpo_mgmt_links_removed_successfully"));
                            // Link rows are read for the removed GPOs before any cleanup, so the
                            // details and audit entries can name the linked objects and GPOs.
                            ArrayList<Properties> removedLinks = getLinkedObjToGpoNamesOf(curLocGuid, gpoDns);
                            // locGuids receives the removed GPO DNs here, while the inheritance
                            // branch adds the location GUID instead.
                            locGuids.addAll(gpoDns);
                            for(Properties p: removedLinks){

                                String objectCanonicalForm = StrUtil.getCanonicalFormDN(p.getProperty("LINKED_OBJECT_DN"));

                                JSONObject curDetail = new JSONObject();
                                curDetail.put("msg",rb.getString("admp.mgmt.gpo_mgmt_rem_link_suc"));
                                curDetail.put("msgtype","success");
                                curDetail.put("objName",objectCanonicalForm);
                                detailsArr.put(curDetail);

                                Properties prop = new Properties();
                                prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.operation"));
                                prop.put("ATTRIB_VALUE",rb.getString("admp.mgmt.gpo_mgmt.remove_links"));
                                modifyAttributeList.add(prop);

                                prop = new Properties();
                                prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.canonical_name"));
                                prop.put("ATTRIB_VALUE",p.getProperty("LINKED_OBJECT_CN"));
                                modifyAttributeList.add(prop);

                                prop = new Properties();
                                prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.gpo_name"));
                                prop.put("ATTRIB_VALUE",p.get("GPO_NAME"));
                                modifyAttributeList.add(prop);

                                errmsg = rb.getString("admp.mgmt.gpo_mgmt_rem_link_suc");
                            }
                        }
                        else{ //Success of other operations
                            // Only the non-remove operations update the stored link rows, using
                            // the column and value supplied in returnMsg.
                            updateLinkedObjToGpos(curLocGuid, gpoDns, col, colData);
                        }
                    }

                    // Adding all unremoved links to details
                    if(failedGpoDns.size() != 0 && operation.equals("bulkRemoveLink")){
                        returnMsg.put("overAllMsgType","error");
                        returnMsg.put("overAllMsg",rb.getString("admp.mgmt.gpo_mgmt_unable_to_rem_some_gpo_links"));
                        ArrayList<Properties> unremovedLinks = getLinkedObjToGpoNamesOf(curLocGuid, failedGpoDns);

                        for(Properties p: unremovedLinks){

                            String objectCanonicalForm = StrUtil.getCanonicalFormDN(p.getProperty("LINKED_OBJECT_DN"));

                            JSONObject curDetail = new JSONObject();
                            curDetail.put("msg",rb.getString("admp.mgmt.gpo_mgmt_prob_in_rem_gpo_link"));
                            curDetail.put("msgtype","error");
                            curDetail.put("objName",objectCanonicalForm);
                            detailsArr.put(curDetail);
                            
                            Properties prop = new Properties();
                            prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.operation"));
                            prop.put("ATTRIB_VALUE",rb.getString("admp.mgmt.gpo_mgmt.remove_links"));
                            modifyAttributeList.add(prop);

                            prop = new Properties();
                            prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.canonical_name"));
                            prop.put("ATTRIB_VALUE",p.getProperty("LINKED_OBJECT_CN"));
                            modifyAttributeList.add(prop);

                            prop = new Properties();
                            prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.gpo_name"));
                            prop.put("ATTRIB_VALUE",p.get("GPO_NAME"));
                            modifyAttributeList.add(prop);

                            errmsg = rb.getString("admp.mgmt.gpo_mgmt_prob_in_rem_gpo_link");
                        }

                    }

                }
                else{ // Error exists
                    
                    // Reached when the operation name matched none of the branches above, or when
                    // the call returned no results.
                    anyError = 1;
                    logger.log(Level.INFO,"Operation "+operation+" on obj "+curLocGuid+" might be failed: "+gpoLdaps);
                    errmsg = rb.getString("admp.mgmt.gpo_mgmt_unable_to_do_the_req_operation");

                    JSONObject curDetail = new JSONObject();
                    curDetail.put("msg",rb.getString("admp.mgmt.gpo_mgmt_unable_to_do_the_req_operation"));
                    curDetail.put("msgtype","error");
                    curDetail.put("objName",canonicalForm);
                    detailsArr.put(curDetail);
                }

                // Remove-link has already produced its per-object details above, so only the other
                // operations are reported from the stored link rows.
                if(!operation.equals("bulkRemoveLink")){
                    gpoLdaps.set(0, gpoLdaps.get(0).substring(7));
                    ArrayList<Properties> showResults = getSelectedLinkedObjToGpoDet(curLocGuid, gpoLdaps);

                    for(Properties pr : showResults){

                        String curGpoDn = pr.getProperty("GPO_DN");
                        String objectCanonicalForm = StrUtil.getCanonicalFormDN(pr.getProperty("LINKED_OBJECT_DN"));

                        // Defaults to an error message key when no result matches this GPO, so an
                        // unmatched row is reported and audited as a failure.
                        String msg = "admp.mgmt.common.text.error";
                        String msgtype = "error";

                        if(results != null){
                            int resSize = results.size();
                            for(int i = 0; i < resSize ; i++){
                                String thisGpoDn = results.get(i).getProperty("gpoldap").substring(7);
                                if(thisGpoDn.equalsIgnoreCase(curGpoDn)){
                                    msgtype = (String)results.get(i).getProperty("msgtype");
                                    msg = (String)results.get(i).getProperty("msg");
                                    // Removing the matched entry lets a later row for the same GPO
                                    // DN fall back to the default error message instead of reusing
                                    // this result; the break keeps the loop index valid after
                                    // removal.
                                    results.remove(i);
                                    break;
                                }
                            }
                        }

                        // msgtype comes from the result and may differ in case from "error"; an
                        // unmatched row keeps the default and always counts as an error.
                        if(msgtype.equals("error")){
                            anyError = 1;
                        }

                        JSONObject curDetail = new JSONObject();
                        curDetail.put("msg",rb.getString(msg));
                        curDetail.put("msgtype",msgtype);
                        curDetail.put("objName",objectCanonicalForm);
                        detailsArr.put(curDetail);

                        Properties p = new Properties();
                        p.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.operation"));
                        p.put("ATTRIB_VALUE",oprtn);
                        modifyAttributeList.add(p);

                        p = new Properties();
                        p.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.canonical_name"));
                        p.put("ATTRIB_VALUE",pr.getProperty("LINKED_OBJECT_CN"));
                        modifyAttributeList.add(p);

                        p = new Properties();
                        p.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.gpo_name"));
                        p.put("ATTRIB_VALUE",pr.get("GPO_NAME"));
                        modifyAttributeList.add(p);

                        errmsg = rb.getString(msg);
                    }

                }

                // The audit is written once per call with the last message set in the loops, even
                // when several links were handled.
                TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"),
                rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos") ,
                locName,domainName,modifyAttributeList,
                new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),
                errmsg,
                (Long) audit_info.get("object_id"),auditDataObj,rb);
                                
                // The audit status is derived from error_msg, so it must be set before
                // fillAuditObjectStatus runs.
                audit_info.put("error_msg",errmsg);
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

            }
            else{ // Specifies a block/ Unblock inheritanc

                Properties resProp = null;
                try{
                    if(operation.equals("unblockInheritance")){
                        // The last argument is 0 to unblock inheritance and 1 to block it; any
                        // operation name other than "unblockInheritance" reaches this branch and
                        // blocks.
                        resProp = ADHandlerGPO.gpoInheritance(domainName, loginId, curLocNativeGuid, 0);
                    }
                    else{
                        resProp = ADHandlerGPO.gpoInheritance(domainName, loginId, curLocNativeGuid, 1);
                    }
                }catch(LocalizedException le){
                    le.printStackTrace();
                    resProp = new Properties();
                    resProp.put("msgtype", "error");
                    resProp.put("msg", le.getMessage(rb));
                }
                // A result without a msgtype counts as a failure and is neither reported nor
                // audited.
                if(resProp != null && resProp.get("msgtype") != null){
                    if(resProp.getProperty("msgtype").equals("success")){
                        locGuids.add(curLocGuid);
                    }

                    JSONObject curDetail = new JSONObject();
                    // The "msg" value is used as a resource bundle key here, so results must carry
                    // keys rather than translated text.
                    curDetail.put("msg",rb.getString((String)resProp.getProperty("msg")));
                    curDetail.put("msgtype",resProp.getProperty("msgtype"));
                    curDetail.put("objName",canonicalForm);
                    detailsArr.put(curDetail);

                    Properties prop = new Properties();
                    prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.gpo_mgmt.operation"));
                    prop.put("ATTRIB_VALUE",oprtn);
                    modifyAttributeList.add(prop);

                    prop = new Properties();
                    prop.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.canonical_name"));
                    prop.put("ATTRIB_VALUE",objectCN);
                    modifyAttributeList.add(prop);

                    TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"),
                    rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos") ,
                    locName,domainName,modifyAttributeList,
                    new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),
                    rb.getString((String)resProp.getProperty("msg")),
                    (Long) audit_info.get("object_id"),auditDataObj,rb);

                    audit_info.put("error_msg",rb.getString((String)resProp.getProperty("msg")));
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

                }
                else{
                    anyError = 1;
                    logger.log(Level.INFO,"Block / Unblock GPO inheritance Failed for obj: "+curLocNativeGuid);
                }

            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return anyError;

    }

    /**
     * This method generate a new uniqueId when a copyGPO table for uniqueID exists already.
     * @param uniqueId, the current unique id
     * @return returns the newly generated unique
     */
    public static Long generateNewUniqueIdOnDuplicate(Long uniqueId) {
        Long newUniqueId = uniqueId;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMGPOCopyDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMGPOCopyDetails", "UNIQUE_ID"));
            // The comparison constant 0 is passed as the criteria type for matching rows whose
            // UNIQUE_ID equals the given id.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMGPOCopyDetails", "UNIQUE_ID"), uniqueId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(dataObject.isEmpty())  // Same UniqueId not Already Used
            {
            	return newUniqueId;
            }
            // The current time in milliseconds becomes the replacement id, so two calls within the
            // same millisecond get the same value.
            newUniqueId = System.currentTimeMillis();
            
            String oldMigTable = "CopyGPOMigrationTable_" + uniqueId +".migtable";
            String newMigTable = "CopyGPOMigrationTable_" + newUniqueId +".migtable";
            
            String basePath = System.getProperty("server.home") + File.separator + "temp" + File.separator + "copyGPO" + File.separator;
            
            // UniqueId already exists in ADSMGPOCopyDetails, so move the old migration table to the new id
            File file = new File(basePath+newMigTable);
            // If a migration table already exists under the new id, it is kept and the old file is
            // not moved.
            if(file.exists()){
            	return newUniqueId;
            }
            file = new File(basePath+oldMigTable);
            if(file.exists()){
            	// The return value of renameTo is ignored, so a failed move still returns the new
            	// id.
            	file.renameTo(new File(basePath+newMigTable));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return newUniqueId;
    }

    /**
     * This method finds the unique GPO name on the domain for the given GPO Name
     * @param domain, Name of the domain
     * @param loginID, User id to perform the action
     * @param gpoName, Name of the GPO which needs to be checked
     * @param suffix, suffix value
     * @return GPO name
     */
public static String getUniqueGPOName(String domain,Long loginID,String gpoName, int suffix){
		String finalGPOName = gpoName;
		try{
			// A suffix of -2 skips the AD lookup and returns the name unchanged.
			if(suffix == -2) return finalGPOName; // -2 denotes Rename Operation is not need for name check
		
    		java.lang.String[] attributeArray = {"objectGUID", "name","distinguishedName"};
    		ArrayList attributeList = new ArrayList(Arrays.asList(attributeArray));
    		String searchQuery = "";
    		
    		String name = gpoName;
    		// -1 means the bare name is tried first. Any other value N tries the bare name first,
    		// then continues with N, N+1 and so on. For example, with suffix 2 the names tried are
    		// "Name", then "Name 2", "Name 3".
    		if(suffix == -1)
    			suffix = 0;
    		else
    			suffix--; // Decrement as it will be incremented below starting from 0
    		do{   // Generate a unique name

    		    // finalGPOName holds the name whose search query is being built, so after the loop
    		    // it is the first candidate not found in AD.
    		    finalGPOName = name;

    		    // The name is escaped before it goes into the LDAP filter, so characters such as
    		    // '(' or '*' cannot change the filter.
    		    searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(displayName="+EscapeUtil.escapeLdapSearchStr(name)+"))";

    		    suffix++;
    		    name = gpoName +" "+suffix;

    		}while(isAlreadyPresentInAD(domain,loginID,searchQuery,attributeList));
    		
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return finalGPOName;
		
	}
	
	private static boolean isAlreadyPresentInAD(String domain,Long loginID,String searchQuery,ArrayList attributeList){
	
		try{
			
			ArrayList emptyGPOs = ADHandlerGPO.getGPOsWithoutListener(domain, loginID, searchQuery, attributeList);
			
			// A null result or an empty list means no GPO has this display name.
			return (emptyGPOs !=null && emptyGPOs.size() > 0);  // GPO Present
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Lookup errors are treated as "not present", which also ends the unique-name loop instead
		// of repeating it forever.
		return false; // Assume not exists
	}
	
	public static void getLinkGUIDList(JSONObject selectedLinkDNHash, ArrayList<String> linkGuidList, String destinationDomain){
		try {
			ArrayList<String> linkObjList = new ArrayList<>();
			
			Iterator itr = selectedLinkDNHash.keys();
			
			while(itr.hasNext()) {
				String guid= itr.next().toString();
				
				// A value equal to the destination domain means the key stands for the domain
				// root, so the domain's GUID from its default naming context replaces it.
				if(selectedLinkDNHash.getString(guid).equalsIgnoreCase(destinationDomain)) {
					String defaultNamingContext = DomainUtil.getDefaultNamingContext(destinationDomain);
					guid = OUUtil.getDomainGuid(defaultNamingContext, "DEFAULT_NAMING_CONTEXT");
				}
					
				linkObjList.add(guid);
			}
			// Entries are collected in a local list first, so linkGuidList is left unchanged if an
			// exception occurs partway through.
			linkGuidList.addAll(linkObjList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void getLinkGUIDFromSourceGPO(String sourceGPODN, ArrayList<String> linkGuidList, String sourceDomain, Long loginID, int forSite) {
		try {
			Properties gpoProps = ADHandlerGPO.getGPODetails(sourceDomain, loginID, sourceGPODN, forSite, sourceDomain);
			if (gpoProps != null && gpoProps.get("gpodetails") != null) {
				ArrayList<Properties> gpolinkdetails = (ArrayList<Properties>) gpoProps.get("gpodetails");
				String guid = null;
				if (gpolinkdetails.size() > 0) {
					for (Properties p : gpolinkdetails) {
						guid = (String) p.getProperty("locGuid");
						// GUIDs already in the list are skipped, so the caller's list holds no
						// duplicates from this source.
						if (!linkGuidList.contains(guid)) {
							linkGuidList.add(guid);
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	

}
