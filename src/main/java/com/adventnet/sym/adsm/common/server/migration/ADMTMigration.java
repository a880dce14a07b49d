/*
 * Builds a command line for user or group migration from the settings held by the base handler and
 * hands it to ADHandler.migrateADObject against the target domain. One known failure text in the
 * response becomes a localized error in the shared result. migrateUser and migrateGroup each start
 * a fresh command buffer, add the include file, domain, controller and OU switches, then add one
 * switch per checked option. addParameter writes into that buffer, so it can only run after one of
 * them has created it. getGroupCustomAuditList turns the checked options into audit rows.
 */
package com.adventnet.sym.adsm.common.server.migration;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADMTMigration extends ADMigrationHandler {
	
	/**
	 * Rebuilt from scratch by each migrate call; stays null until the first one, so addParameter
	 * called earlier fails.
	 */
	private StringBuffer command;
	/**
	 * Switch names passed to addParameter; intra is also used as a switch name, giving
	 * /intraforest:"yes" or "no".
	 */
	private final String sourceDomainParam="SD";
	private final String targetDomainParam="TD";
	private final String sourceDCParam="SDC";
	private final String targetDCParam="TDC";
	private final String targetOUParam="TO";
	private final String intra="intraforest";
	private String includeFileName="";
	
	private static final Logger LOGGER =
			Logger.getLogger(ADMTMigration.class.getName());
	
	public ADMTMigration(boolean isInterForestMigration, long loginID, long migrationID,
			String sourceDomainDN, String targetDomain, String targetOUDN, String includeFileName, JSONObject checkBoxData ,AdventNetResourceBundle rb){
		
		super(isInterForestMigration, loginID, migrationID, sourceDomainDN, targetDomain, targetOUDN, checkBoxData, rb);
		this.includeFileName = includeFileName;
	}
	
	/**
	 * Appends one switch in the form /name:"value", escaping the value but not the name; for
	 * example ("SD", "corp.com") adds /SD:"corp.com".
	 */
	public void addParameter(String parameter,String  value){
		
		command.append(" /").append(parameter).append(":");
		command.append("\"").append(escapeQuotedValue(value)).append("\"");
	}

	/**
	 * Puts a backtick before every backtick, straight double quote, dollar sign and typographic
	 * double quote, so a value cannot end the surrounding quotes; for example a"b$c becomes
	 * a`"b`$c. A null value becomes the text null through String.valueOf.
	 */
	private static String escapeQuotedValue(String value){
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for(int i=0; i<text.length(); i++){
			char c = text.charAt(i);
			if(c=='`' || c=='"' || c=='$' || c=='\u201C' || c=='\u201D' || c=='\u201E'){
				sb.append('`');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns null; in this handler only user and group migration build a command.
	 */
	@Override
	public Properties exportUser(){
		return null;
	}

	@Override
	public Properties exportGroup() {
		
		return null;
	}

	@Override
	public Properties migrateUser() {
		
		command = new StringBuffer("ADMT USER");
		command.append(" /f ").append("\"").append("..\\temp\\").append(escapeQuotedValue(includeFileName)).append("\"");
		
		addParameter(sourceDomainParam, sourceDomain);
		addParameter(sourceDCParam, sourceServer);
		addParameter(targetDomainParam, targetDomain);
		addParameter(targetDCParam, targetServer);
		String message = "";
		// An empty target OU stops the run before anything is sent: the result gets a localized
		// alert and STATUS 2.
		if(targetOU.isEmpty())
		{
			message=rb.getString("admp.mgmt.migration_admtrootou_alert");
			result.put("statusDescription", message);
			result.put("STATUS", 2);
			return result;
		}
		// Written inline rather than through addParameter, but with the same quoting and escaping.
		command.append(" /").append(targetOUParam).append(":").append("\"").append(escapeQuotedValue(targetOU)).append("\"");
		// Intra-forest is the reverse of the inter-forest flag.
		addParameter(intra,isInterForestMigration?"no":"yes");
		
			//Check box items
		if(checkBoxData.has(roamProKey) && checkBoxData.getBoolean(roamProKey)){
			addParameter("translateroamingprofile","yes");
        }
        // SID migration is requested only when the SID option is on and the native-SID key is
        // present and off; if the native-SID key is missing, no mss switch is added.
        if(checkBoxData.has(migrateSIDKey) && checkBoxData.getBoolean(migrateSIDKey) && checkBoxData.has(migrateSIDNatively) && !checkBoxData.getBoolean(migrateSIDNatively)){
            addParameter("mss","yes");
        }
        
        if(checkBoxData.has(userRightsKey) && checkBoxData.getBoolean(userRightsKey)){
        	addParameter("updateuserrights","yes");
        }
        
        // Unlike the other options, group migration is always stated explicitly, as yes or no.
        if(checkBoxData.has(migAssociatedKey) && checkBoxData.getBoolean(migAssociatedKey)){
        	addParameter("migrategroups","yes");
        }else{
        	addParameter("migrategroups","no");
        }
        
        if(checkBoxData.has(upPrevMigKey) && checkBoxData.getBoolean(upPrevMigKey)){
        	addParameter("updatepreviouslymigratedobjects","yes");
        }
        
        // Group membership fixing is requested on every run that gets this far.
        addParameter("fixgroupmembership","yes");
        
        Properties userMigResult = ADHandler.migrateADObject(targetDomain,loginId,command.toString(),"Migration_" + migrationId, true);
        LOGGER.log(Level.INFO, "Batch user migration result - "+userMigResult.getProperty("statusDescription"));
        // Only this one response text is inspected, and any other outcome leaves result as it was.
        // The response must carry a statusDescription, or this call fails.
        if(userMigResult.getProperty("statusDescription").contains("The term 'ADMT' is not recognized"))
        {
    		message=rb.getString("admp.mgmt.migration.admt_error_message");
			result.put("statusDescription", message);
			result.put("STATUS", 2);
        }
		return result;
	}

	@Override
	public Properties migrateGroup() {
		
		// Same layout as migrateUser, but with no check for an empty target OU, so an empty value
		// is sent as /TO:"".
		command = new StringBuffer("ADMT GROUP");
		command.append(" /f ").append("\"").append("..\\temp\\").append(escapeQuotedValue(includeFileName)).append("\"");
		
		addParameter(sourceDomainParam,sourceDomain);
		addParameter(sourceDCParam,sourceServer);
		addParameter(targetDomainParam,targetDomain);
		addParameter(targetDCParam,targetServer);
		command.append(" /").append(targetOUParam).append(":").append("\"").append(escapeQuotedValue(targetOU)).append("\"");
		addParameter(intra,isInterForestMigration?"no":"yes");
			
		//Check box items
		if(checkBoxData.has(migrateGrpSidKey) && checkBoxData.getBoolean(migrateGrpSidKey)){
			addParameter("migratesids","yes");
        }
        
		if(checkBoxData.has(userRightsKey) && checkBoxData.getBoolean(userRightsKey)){
        	addParameter("updategrouprights","yes");
        }
        
        // Member migration is always stated as yes or no, like migrategroups for users.
        if(checkBoxData.has(copyGrpMembersKey) && checkBoxData.getBoolean(copyGrpMembersKey)){
        	addParameter("migratemembers","yes");
        }else{
        	addParameter("migratemembers","no");
        }
        
        if(checkBoxData.has(upPrevMigKey) && checkBoxData.getBoolean(upPrevMigKey)){
        	addParameter("updatepreviouslymigratedobjects","yes");
        }
        
        addParameter("fixgroupmembership","yes");
        
		Properties groupMigResult = ADHandler.migrateADObject(targetDomain,loginId,command.toString(),"Migration_" + migrationId, true);
		 String message = "";
        LOGGER.log(Level.INFO, "Batch user migration result - "+groupMigResult.getProperty("statusDescription"));
        if(groupMigResult.getProperty("statusDescription").contains("The term 'ADMT' is not recognized"))
        {
    		message=rb.getString("admp.mgmt.migration.admt_error_message");
			result.put("statusDescription", message);
			result.put("STATUS", 2);
        }
		return result;
	}

	@Override
	public Properties migrateContact() {
		
		return null;
	}

	@Override
	public Properties migrateGPO() {
		
		return null;
	}

	@Override
	public String createGPOMigrationTable() {
		
		return null;
	}

	@Override
	public Properties exportContact() {
		
		return null;
	}

	@Override
	public Properties exportGPO() {
		
		return null;
	}
	
	/**
	 * Splits the response on Object= to get one piece per object; index 0, the text before the
	 * first marker, is skipped. The tail from Task with task identifier is cut off the last piece.
	 * Each piece containing the canonical name of objectDN sets the status: Successful gives
	 * STATUS "1" and an empty description. Completed with Warnings or Errors stores the text after
	 * that marker, with STATUS 1 if WRN appears, else 2 if ERR appears. A later matching piece
	 * overwrites an earlier one.
	 */
	private void processStatusMessage(Properties migResult){
		String admtResponse = migResult.getProperty("statusDescription");
		String[] values = admtResponse.split("Object=");
		String commonName = DirectoryObjectUtil.getCanonicalNameFromDN(objectDN, sourceDomain); 
		values[values.length - 1] = values[values.length - 1].split("Task with task identifier")[0];
		String prefix = "";
		for(int i=1; i<values.length; i++){
			if(values[i].contains(commonName)){
				if(values[i].contains("Object Migration Status='Successful'")){
					migResult.put("STATUS", String.valueOf(1));
					migResult.put("statusDescription", "");
				}else if(values[i].contains("Object Migration Status='Completed with Warnings or Errors'")){
					migResult.put("statusDescription", values[i].split("Object Migration Status='Completed with Warnings or Errors'")[1].trim());
					if(values[i].contains("WRN")){
						migResult.put("STATUS", 1);
					}else if(values[i].contains("ERR")){
						migResult.put("STATUS", 2);
					}
				}
			}
		}
		
	}

	/**
	 * Returns null rather than an empty list, unlike the contact and GPO variants.
	 */
	@Override
	protected ArrayList<Hashtable> getUserCustomAuditList() {
		return null;
	}

	@Override
	protected ArrayList<Hashtable> getGroupCustomAuditList() {
		
		// Starts from the audit rows shared by all migration types and appends one row per checked
		// option.
		ArrayList<Hashtable> propList= super.getCommonAuditList();
		try{
		
		// Maps option keys to resource keys for their labels; keys in checkBoxData with no entry
		// here are left out of the audit.
		HashMap<String,String> groupCheckBox=new HashMap<String,String>();
		groupCheckBox.put(userRightsKey,"admp.mgmt.user_mgmt.migration.updateuserrights");
		groupCheckBox.put(fixGroupMembershipKey,"admp.mgmt.group_mgmt.migration.fixmemberships");
		groupCheckBox.put(migrateGrpSidKey,"admp.mgmt.group_mgmt.migration.migrategroupsid");
		groupCheckBox.put("admtMigration","admp.mgmt.migration.admt_migration");
		groupCheckBox.put(copyGrpMembersKey,"admp.mgmt.group_mgmt.migration.copygroupmembers");
		groupCheckBox.put(upPrevMigKey,"admp.mgmt.user_mgmt.migration.updatepreviousobjects");
		
		// Rows follow the key order of checkBoxData. Each row holds the localized label as both
		// LDAP and display name, plus the raw option value.
		Iterator<String> keys =  checkBoxData.keys();
		while(keys.hasNext())
		{
			String key=keys.next();
			String rbString = groupCheckBox.get(key);
			if(rbString!=null){
				Properties checkBoxval=new Properties();
				checkBoxval.put("ATTRIB_LDAP_NAME", rb.getString(rbString));
				checkBoxval.put("ATTRIB_DISP_NAME", rb.getString(rbString));
				checkBoxval.put("ATTRIB_VALUE",checkBoxData.get(key));
				propList.add(checkBoxval);
			}
		}
		
		// Extra row for associated objects, added only when copying group members is on and
		// associatedMigration is non-empty.
		if(checkBoxData.has(copyGrpMembersKey) && checkBoxData.getBoolean(copyGrpMembersKey) && associatedMigration.length()!=0)
		{
			Properties checkBoxval=new Properties();
			checkBoxval.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.migration.migratedassociatedobjects"));
			checkBoxval.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.migration.migratedassociatedobjects"));
			checkBoxval.put("ATTRIB_VALUE",associatedMigration);
			propList.add(checkBoxval);
		}
		}
		catch(Exception e)
		{
			// Any failure is printed, and the rows built so far are still returned.
			e.printStackTrace();
		}
		return propList;
	}

	@Override
	protected ArrayList<Hashtable> getContactCustomAuditList() {
		return new ArrayList<Hashtable>();
	}

	@Override
	protected ArrayList<Hashtable> getGPOCustomAuditList() {
		return new ArrayList<Hashtable>();
	}

}
