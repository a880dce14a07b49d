/*
 * Moves or deletes a user's terminal-services home folder and profile-path folder, and keeps the
 * matching AD attributes in step with the folders. getModifiedViewColumns adds four
 * ADSMUserTerminalDetails columns to the inherited list, so each result row carries the TS paths
 * that the other methods read back with getValue. modifyUser checks authorization and then routes
 * on the form property tsHomeFolderAction to moveTSHomeFolder or deleteTSHomeFolder. Each of these
 * first removes the selected attributes that the delegated operator may not act on for this dn,
 * then handles the rest one at a time: folder work goes through ADHandlerForMgmt or DeleteUtil,
 * attribute writes go through ADHandler, and each step is audited through TechAuditAPI. Both
 * return the status text built up along the way.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Extends MoveHomeFoldersListener and relies on its inherited members (reportId, rb, logger,
 * domainVsIds, authObject, isPostMgmtActionSyncNeeded) and its helpers getValue and
 * deleteSharedFolder.
 */
public class MoveDeleteTSHomeFolderListener extends MoveHomeFoldersListener{
	/**
	 * Every instance is bound to report id 1039; the constructor does nothing else.
	 */
	public MoveDeleteTSHomeFolderListener(){
		reportId = new Integer(1039);
	}
	
	/**
	 * Takes the parent's column list for the report and appends four descriptors to it, all from
	 * table ADSMUserTerminalDetails with RELATIONAL_TYPE 0. Attribute ids 1120 (profile path) and
	 * 1121 (home directory) are the values that moveTSHomeFolder and deleteTSHomeFolder later read
	 * from the result row with getValue. The list returned by super is changed in place and
	 * returned.
	 */
	public ArrayList getModifiedViewColumns(Integer reportId){
		ArrayList attribList = super.getModifiedViewColumns(reportId);

		Properties tsProfilePathProps = new Properties();
		tsProfilePathProps.put("ATTRIB_COLUMN_NAME","TS_PROFILE_PATH");				
		tsProfilePathProps.put("ATTRIB_ID", new Integer(1120) );
		tsProfilePathProps.put("ATTRIB_DISP_NAME","reports.TS.TS_profile_path" );
		tsProfilePathProps.put("TABLE_NAME","ADSMUserTerminalDetails" );
		tsProfilePathProps.put("ATTRIB_LDAP_NAME","tsProfilePath" );
		tsProfilePathProps.put("RELATIONAL_TYPE",new Integer(0) );
		attribList.add(tsProfilePathProps);

		Properties tsHomeDriveProps = new Properties();
		tsHomeDriveProps.put("ATTRIB_COLUMN_NAME","TS_HOME_DRIVE");				
		tsHomeDriveProps.put("ATTRIB_ID", new Integer(1122) );
		tsHomeDriveProps.put("ATTRIB_DISP_NAME","reports.TS.TS_home_drive" );
		tsHomeDriveProps.put("TABLE_NAME","ADSMUserTerminalDetails" );
		tsHomeDriveProps.put("ATTRIB_LDAP_NAME","tsHomeDirDrive" );
		tsHomeDriveProps.put("RELATIONAL_TYPE",new Integer(0) );
		attribList.add(tsHomeDriveProps);

		Properties tsHomeFolderProps = new Properties();
		tsHomeFolderProps.put("ATTRIB_COLUMN_NAME","TS_HOME_DIRECTORY");				
		tsHomeFolderProps.put("ATTRIB_ID", new Integer(1121) );
		tsHomeFolderProps.put("ATTRIB_DISP_NAME","reports.TS.TS_home_directory" );
		tsHomeFolderProps.put("TABLE_NAME","ADSMUserTerminalDetails" );
		tsHomeFolderProps.put("ATTRIB_LDAP_NAME","tsHomeDir" );
		tsHomeFolderProps.put("RELATIONAL_TYPE",new Integer(0) );
		attribList.add(tsHomeFolderProps);

		// Despite the variable name, this descriptor is the remote home directory column, read
		// from LDAP attribute tsServerRemoteHomeDir.
		Properties tsHomeFolderFlagProps = new Properties();
		tsHomeFolderFlagProps.put("ATTRIB_COLUMN_NAME","TS_REMOTE_HOME_DIRECTORY");				
		tsHomeFolderFlagProps.put("ATTRIB_ID", new Integer(1123) );
		tsHomeFolderFlagProps.put("ATTRIB_DISP_NAME","reports.TS.TS_remote_home_directory" );
		tsHomeFolderFlagProps.put("TABLE_NAME","ADSMUserTerminalDetails" );
		tsHomeFolderFlagProps.put("ATTRIB_LDAP_NAME","tsServerRemoteHomeDir");
		tsHomeFolderFlagProps.put("RELATIONAL_TYPE",new Integer(0) );
		attribList.add(tsHomeFolderFlagProps);

		return attribList;
	}

	/**
	 * Requires permission 1085 for the domain and returns the localized access-denied text without
	 * touching anything if it is missing. props must contain tsHomeFolderAction because it is
	 * dereferenced without a null check. It is matched case-insensitively, and any value other
	 * than move or delete returns an empty string.
	 */
	public String modifyUser(Hashtable result, ArrayList attributeList,ReportBean bean,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj)
	{
		if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{1085L})){
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}
		BeanMap props = (BeanMap)bean.get("props");
		String tsHomeFolderAction = (String)props.get("tsHomeFolderAction");
		// Reset to false on every call, before the branch, so it is false even when the action is
		// unrecognized.
		isPostMgmtActionSyncNeeded = false;		
		if(tsHomeFolderAction.equalsIgnoreCase("move")) {
			return moveTSHomeFolder(result, attributeList, bean, domainName, loginId, audit_info, auditDataObj);
		} else if(tsHomeFolderAction.equalsIgnoreCase("delete")) {			
			return deleteTSHomeFolder(result, attributeList, bean, domainName, loginId, audit_info, auditDataObj);
		}
		return "";
	}

	/**
	 * Moves each selected TS folder to the target the form gives for it, points the AD attribute
	 * at the new location, and then deletes the source unless the matching retain option was
	 * chosen. If the AD write fails, the new copy is removed and the source stays where it was.
	 * The result is all per-attribute messages joined by single spaces, followed by any
	 * not-authorized notice.
	 */
	public String moveTSHomeFolder(Hashtable result, ArrayList attributeList,ReportBean bean,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj)
	{
		logger.log(Level.INFO, "moveTSHomeFolder");
		StringBuffer finalMessage = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		try
		{
			String sid = getValue(result,1144);
			String userName = getValue(result,1006);
			String dn = getValue(result,1004);

			String selectedAttributes[] = (String[])bean.get("selectedAttributes");
			List<String> tempAttributesList = Arrays.asList(selectedAttributes);
			// Arrays.asList returns a fixed-size list, and the removals below would throw
			// UnsupportedOperationException on it, so the entries are copied into an ArrayList
			// first.
			ArrayList<String> selectedAttributesList = new ArrayList<String> (tempAttributesList);
			BeanMap props = (BeanMap)bean.get("props");
			boolean tsRetainHomeFolder = false;
			boolean tsRetainProfilePath = false;
			
			// Partial authorization for Delegation
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1926l, authObject);
			if (!ClientUtil.checkAuthorization(domainVsIds, domainName, 1926l) || !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
				boolean attrExists = false;
				if(selectedAttributesList.contains("tsRetainHomeFolder")) {
					attrExists = true;
					selectedAttributesList.remove(selectedAttributesList.indexOf("tsRetainHomeFolder"));					
				}
				if(selectedAttributesList.contains("tsMoveHomeDirectoryTo")) {
					attrExists = true;
					selectedAttributesList.remove(selectedAttributesList.indexOf("tsMoveHomeDirectoryTo"));					
				}
				if(attrExists) {
					// A separator is added only when an earlier denial is already recorded, so the
					// message reads as "A, B".
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_ts_homefolder"));
				}
			}

			// Same check as above for action 1927, applied to the profile-path retain and move
			// entries.
			ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1927l, authObject);
			if (!ClientUtil.checkAuthorization(domainVsIds, domainName, 1927l) || !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
				boolean attrExists = false;
				if(selectedAttributesList.contains("tsRetainProfilePath")) {
					attrExists = true;
					selectedAttributesList.remove(selectedAttributesList.indexOf("tsRetainProfilePath"));					
				}
				if(selectedAttributesList.contains("tsMoveProfilePathTo")) {
					attrExists = true;
					selectedAttributesList.remove(selectedAttributesList.indexOf("tsMoveProfilePathTo"));					
				}
				if(attrExists) {
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_ts_profile"));
				}
			}
			
			// The retain options are removed only after authorization has been checked, so denied
			// options never set a flag. They do not drive the loop; they only decide whether the
			// source is deleted after a successful move.
			if(selectedAttributesList.contains("tsRetainHomeFolder")) {
				tsRetainHomeFolder = true;
				selectedAttributesList.remove(selectedAttributesList.indexOf("tsRetainHomeFolder"));					
			}
			
			if(selectedAttributesList.contains("tsRetainProfilePath")) {
				tsRetainProfilePath = true;
				selectedAttributesList.remove(selectedAttributesList.indexOf("tsRetainProfilePath"));					
			}
			String task = new String();
			String drive = new String();
			String moveto = "";
			String modifiedMoveFrom = "";
			boolean tsHomefolder = false;
			boolean tsProfilePath = false;
			// The flags and values are reset on every pass. An entry that is neither move target
			// leaves both flags false and movefrom empty, so it adds no text and no audit entry.
			for (String selectedAttribute : selectedAttributesList) {
				tsHomefolder = false;
				tsProfilePath = false;
				boolean moveSuccess = false;
				boolean v2Exists = false;
				String value2 = new String();
				task = new String();
				drive = new String();
				// The destination is the form value stored under the attribute's own name, for
				// example props.get("tsMoveHomeDirectoryTo").
				moveto = (String)props.get(selectedAttribute);
				String movefrom = "";
				if(selectedAttribute.equals("tsMoveHomeDirectoryTo")){
					tsHomefolder = true;
					movefrom = getValue(result,1121);
				}
				else if(selectedAttribute.equals("tsMoveProfilePathTo")) {
					tsProfilePath = true;
					movefrom = getValue(result,1120);
				}
				StringBuffer message = new StringBuffer();
				// Only UNC sources (those starting with two backslashes) are moved. An empty or
				// local path falls to the "user does not have" message.
				if(!movefrom.equals("") && movefrom.length() != 0 && movefrom.startsWith("\\\\")) {
					try {
						String value = moveto;
						if(!moveto.endsWith("\\"))
							value = moveto.concat("\\");
						value2 = value.concat(movefrom.substring(movefrom.lastIndexOf('\\') + 1));
						value2 = FormatClientUtil.getFormatValue(value2, result, domainName, "");					
						ADHandlerForMgmt.moveFolder(domainName, loginId, movefrom, value2);
						// Records that the folder now exists at value2, so the outer catch
						// handlers know there is a copy to remove if a later step throws.
						moveSuccess = true;
						// A profile may have a sibling folder named with ".V2". It is moved
						// alongside the main folder only if java.io.File sees it as an existing
						// directory from this server, and v2Exists records this for the later
						// delete and cleanup calls.
						if(tsProfilePath){
							String v2movefrom = movefrom;
							v2movefrom = v2movefrom.concat(".V2");
							String v2moveto = value2.concat(".V2");
							File f = new File(v2movefrom);
							if(f.exists() && f.isDirectory()){
								v2Exists = true;
								ADHandlerForMgmt.moveFolder(domainName, loginId, v2movefrom, v2moveto);
							} else {
								logger.log(Level.INFO, "V2 Profile Path Doesn't Exist");
							}
						}
						// Builds the AD update: tsHomeDir or tsProfilePath is set to the new path.
						// A home-folder move also sets tsHomeDirDrive from the form field
						// tsMoveHomeDriveTo.
						ArrayList setAttributeList = new ArrayList();
						Properties p = new Properties();
						if(selectedAttribute.equals("tsMoveHomeDirectoryTo")){
							p.put("ATTRIB_LDAP_NAME","tsHomeDir" );
						}
						else if(selectedAttribute.equals("tsMoveProfilePathTo")){
							p.put("ATTRIB_LDAP_NAME","tsProfilePath" );
						}
						p.put("ATTRIB_VALUE",value2);
						setAttributeList.add(p);
						if(selectedAttribute.equals("tsMoveHomeDirectoryTo")){
							Properties p1 = new Properties();
							p1.put("ATTRIB_LDAP_NAME","tsHomeDirDrive");
							drive  = (String)props.get("tsMoveHomeDriveTo");
							p1.put("ATTRIB_VALUE",drive);
							setAttributeList.add(p1);
						}
						ModifyUserListener listener = (ModifyUserListener)bean.getListener();
						try {
							// The attribute is written only after the folder move has succeeded,
							// and the source is deleted only after the write succeeds. A failed
							// source delete adds a warning but does not undo the move.
							ADHandler.setTerminalServiceProps(domainName, loginId, userName, setAttributeList, sid, dn);
							if(tsHomefolder) {
								message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.successfully_moved_ts_homefolder")); 
							}
			                if(tsProfilePath){
			                	message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.successfully_moved_ts_profile_path")); 
			                }
			                if(tsHomefolder && !tsRetainHomeFolder){
			                	boolean tsHomeDeleteStatus = true;
			                	tsHomeDeleteStatus = deleteSharedFolder(false, movefrom,domainName, loginId);
			                	if(!tsHomeDeleteStatus) message.append(rb.getString("admp.mgmt.user_mgmt.move_tshomefolders.statmsg.unable_delete")); 
			                }
			                if(tsProfilePath && !tsRetainProfilePath){
			                	boolean tsProfileDeleteStatus = true;
			                	// true is passed when a .V2 folder was moved, so
			                	// deleteSharedFolder is told about the sibling folder as well.
			                	if(v2Exists)
			                		tsProfileDeleteStatus = deleteSharedFolder(true, movefrom, domainName, loginId);
			                	else
			                		tsProfileDeleteStatus = deleteSharedFolder(false, movefrom, domainName, loginId);
			                	if(!tsProfileDeleteStatus)  message.append(rb.getString("admp.mgmt.user_mgmt.move_tsprofilepath.statmsg.unable_delete")); 
			                }
						} catch (LocalizedException le) {
							if(tsProfilePath){
								if(v2Exists)
									deleteSharedFolder(true, value2, domainName, loginId);
								else
									deleteSharedFolder(false, value2, domainName, loginId);
							}					
							if(tsHomefolder){
								deleteSharedFolder(false, value2, domainName, loginId);							
							}					
							
							if(tsHomefolder) {
								message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_homefolder"), new Object[] {le.getMessage(rb)}));
							}				
							if(tsProfilePath) {
								message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_profile_path"), new Object[] {le.getMessage(rb)}));
							}				
							
						} catch (Exception e) {
							if(tsProfilePath){
								if(v2Exists)
									deleteSharedFolder(true, value2, domainName, loginId);
								else
									deleteSharedFolder(false, value2, domainName, loginId);
							}					
							if(tsHomefolder){
								deleteSharedFolder(false, value2, domainName, loginId);							
							}		
							
							if(tsHomefolder) {
								message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_homefolder"), new Object[] {e.getMessage()}));
							}
							if(tsProfilePath) {
								message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_profile_path"),new Object[]{e.getMessage()}));
							}
							
						} 
					} catch (LocalizedException le) {
						if(moveSuccess){
							deleteSharedFolder(false, value2, domainName, loginId);							
						}						
						if(tsHomefolder) {
							message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_homefolder"), new Object[] {le.getMessage(rb)}));
						}				
						if(tsProfilePath) {
							message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_profile_path"),new Object[] {le.getMessage(rb)}));
						}	
						
					} catch (Exception e) {
						if(moveSuccess){
							deleteSharedFolder(false, value2, domainName, loginId);							
						}							
						if(tsHomefolder) {
							message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_homefolder"),new Object[]{e.getMessage()}));
						}								
						if(tsProfilePath) {
							message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_profile_path"),new Object[]{e.getMessage()}));
						}			
					}
				} else {
					if(tsHomefolder) {
						message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_user_does_not_have_ts_homefolder"));
					}
					if(tsProfilePath) {
						message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_user_does_not_have_ts_profile_path"));
					}
					
				}
				//Audit for each user          	 
				modifiedMoveFrom = movefrom;
				String retainedText = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.folder_retained");
				String deletedText = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.folder_deleted");
				if(tsProfilePath){
					task = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_ts_profile");
					if(movefrom!= null && movefrom != "" ){
						if(tsRetainProfilePath)
							modifiedMoveFrom = modifiedMoveFrom+" "+retainedText;
						else
							modifiedMoveFrom = modifiedMoveFrom+" "+deletedText;
					} else {
						modifiedMoveFrom = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.no_home_folder");
					}
				}
				else if(tsHomefolder){
					// The drive is read again here, so the audit shows the requested drive even
					// when the move failed before the drive was set.
					drive  = (String)props.get("tsMoveHomeDriveTo");
					task = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_ts_homefolder");
					if(movefrom!= null && movefrom != "" ) {
						if(tsRetainHomeFolder)
							modifiedMoveFrom = modifiedMoveFrom+"  "+ retainedText;
						else
							modifiedMoveFrom = modifiedMoveFrom+"  "+ deletedText;
					} else {
						modifiedMoveFrom = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.no_home_folder");
					}
				}
				
				// One audit record per move target, carrying only that attribute's message.
				if(tsProfilePath || tsHomefolder)
					TechAuditAPI.getInstance().auditMoveHomeFolder(loginId, task, this.getValue(result, 1010), domainName,modifiedMoveFrom,moveto,drive,message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb, tsProfilePath);

				// Per-attribute messages are joined with one space, with no leading space before
				// the first.
				if(finalMessage.length() > 0)
					finalMessage.append(" ");
				finalMessage.append(message);
			}
			// Common auditing for unauthorized operation
			if(!authErrorMsg.toString().isEmpty()) {
				finalMessage.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), new Object[] {authErrorMsg.toString()}));
				TechAuditAPI.getInstance().auditMoveHomeFolder(loginId, task, this.getValue(result, 1010), domainName,modifiedMoveFrom,moveto,drive,finalMessage.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb, tsProfilePath);
			}
		}
		catch(Exception e)
		{
			// Anything that escapes is only printed, and the method returns whatever text had been
			// built before the exception.
			e.printStackTrace();
		}
		return finalMessage.toString();
	}
	
	/**
	 * Deletes the selected TS home folder and/or profile folder and then clears the matching AD
	 * attributes. Each delete is preceded by a probe write in validate that confirms the attribute
	 * can be changed. message accumulates across attributes and is returned at the end.
	 */
	public String deleteTSHomeFolder(Hashtable result, ArrayList attributeList, ReportBean bean,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj){
		logger.log(Level.INFO, "deleteTSHomeFolder");
		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		String sid = getValue(result,1144);
		String samAccountName = getValue(result,1006);
		String dn = getValue(result,1004);
		try{
		String directoryPath = "";
		// auditPropList and message both grow across loop passes. The audit for the second
		// attribute therefore includes the first attribute's entry and text, and the final
		// unauthorized audit includes all of them.
		ArrayList auditPropList = new ArrayList();
		String selectedAttributes[] = (String[])bean.get("selectedAttributes");
		List selAttributesList = Arrays.asList(selectedAttributes);
		// Copied into a modifiable ArrayList because the fixed-size list from Arrays.asList cannot
		// take remove.
		ArrayList selectedAttributesList = new ArrayList(selAttributesList);
		
		// Partial authorization for Delegation
		HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1928l, authObject);
		// The operator is denied if they lack action 1928 or if dn is outside their delegated OUs.
		// tsDeleteHomeFolder is removed only when it was selected, so its denial text appears only
		// when the operator actually asked for that delete.
		if ((!ClientUtil.checkAuthorization(domainVsIds, domainName, 1928l) || !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) && selectedAttributesList.contains("tsDeleteHomeFolder")) {
			selectedAttributesList.remove(selectedAttributesList.indexOf("tsDeleteHomeFolder"));					
			if(!authErrorMsg.toString().isEmpty()) {
				authErrorMsg.append(", ");
			}
			authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.delete_ts_homefolder"));
		}

		ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1929l, authObject);
		// Same rule as above for action 1929 and tsDeleteProfile.
		if ((!ClientUtil.checkAuthorization(domainVsIds, domainName, 1929l) || !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) && selectedAttributesList.contains("tsDeleteProfile")) {
			selectedAttributesList.remove(selectedAttributesList.indexOf("tsDeleteProfile"));	
			if(!authErrorMsg.toString().isEmpty()) {
				authErrorMsg.append(", ");
			}
			authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.delete_ts_profile"));
		}
		
		for(int i=0 ; i< selectedAttributesList.size(); i++){	
			boolean isDeleteTSHomeFolder = false;
			boolean isDeleteTSProfile = false;
			boolean isFolderDeleted = true;
			
			String action = (String)selectedAttributesList.get(i);	
			Properties auditProp = new Properties(); ////// Audit Parameters
			if(action.equalsIgnoreCase("tsDeleteHomeFolder")){
				isDeleteTSHomeFolder = true;
				// The home directory path is the column registered as attribute 1121 in
				// getModifiedViewColumns; the profile path below is 1120.
				directoryPath = getValue(result, 1121);
				auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.text.delete_ts_homefolder_from"));
				auditProp.put("ATTRIB_VALUE", directoryPath);
				auditPropList.add(auditProp);
			}else if(action.equalsIgnoreCase("tsDeleteProfile")){
				isDeleteTSProfile = true;
				directoryPath = getValue(result, 1120);
				auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.text.delete_ts_profile_from"));
				auditProp.put("ATTRIB_VALUE", directoryPath);
				auditPropList.add(auditProp);
			}
			
			logger.log(Level.INFO, "deleteTSHomeFolder action: "+action);
				
			ModifyUserListener listener = (ModifyUserListener)bean.getListener();
			// Deletion proceeds only if validate has first rewritten the attribute successfully.
			// If the folder is already missing, a "no folder" message is added but isFolderDeleted
			// stays true, so the .V2 check and the attribute clearing still run.
			if(validate(domainName, loginId, samAccountName, sid, dn, directoryPath, isDeleteTSHomeFolder, isDeleteTSProfile, message)){ //validated success
				
				File folderPath = new File(directoryPath);
				if(folderPath.exists() && folderPath.isDirectory()){
					isFolderDeleted = deleteTSFolder(domainName, loginId, directoryPath, isDeleteTSHomeFolder, isDeleteTSProfile, message);
				} else {
					logger.log(Level.INFO, "Folder Not Exists");
					if(isDeleteTSHomeFolder){
						message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.delete_user_no_ts_homefolder"));
					}
					if(isDeleteTSProfile){
						message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.delete_user_no_ts_profile"));
					}
				}
				
				if(isFolderDeleted == true) {
					// The .V2 sibling of a profile is deleted only after the main folder delete
					// reports success. If the .V2 delete fails, the AD attribute is left as it is.
					if(isDeleteTSProfile) { //checking vista profile folder
						File vistaProfilePath = new File(directoryPath.concat(".V2"));
						if(vistaProfilePath.exists() && vistaProfilePath.isDirectory()){
							isFolderDeleted = deleteTSVistaFolder(domainName, loginId, directoryPath.concat(".V2"), message);
						}
					}
					
					if(isFolderDeleted == true) {
						// Attributes are cleared only once every folder delete that was attempted
						// has succeeded; DeleteUtil.clearADTSAttribute writes its own outcome into
						// message.
						DeleteUtil.clearADTSAttribute(domainName, loginId, samAccountName, dn, attributeList, isDeleteTSHomeFolder, isDeleteTSProfile, listener, message, rb);
					}
				}
			}
			// Audited only for the two known actions, using the cumulative message and property
			// list.
			if(isDeleteTSHomeFolder == true || isDeleteTSProfile == true){
				TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.mgmtname.delete_ts_home_folders"),getValue(result,1010), domainName, auditPropList, new ArrayList(), new ArrayList(), message.toString() , (Long)audit_info.get("object_id"), auditDataObj, rb);
			}	
		}
		
		// Common auditing for unauthorized operation
		if(!authErrorMsg.toString().isEmpty()) {
			message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), new Object[] {authErrorMsg.toString()}));
			TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.mgmtname.delete_ts_home_folders"), this.getValue(result, 1010), domainName, auditPropList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
		}
		
			}catch(Exception e){
				e.printStackTrace();
			}
			return message.toString();
		}
		
		/**
		 * Confirms that a delete may go ahead. The path must be UNC, and writing the path just
		 * read from the result back to its AD attribute (tsHomeDir or tsProfilePath) must succeed.
		 * Any failure returns false and appends an error built from the exception text. A non-UNC
		 * path returns false with the "no remote folder" message.
		 */
		private boolean validate(String domainName,Long loginId, String samAccountName, String sid, String dn, String directoryPath, boolean isDeleteTSHomeFolder, boolean isDeleteTSProfile, StringBuffer message){
			boolean status = true;
			if(directoryPath.startsWith("\\\\")) {
				try {
					ArrayList setAttributeList = new ArrayList();
					Properties profileAttrib = new Properties();
					if(isDeleteTSHomeFolder)
						profileAttrib.put("ATTRIB_LDAP_NAME","tsHomeDir" );
					else if(isDeleteTSProfile)
						profileAttrib.put("ATTRIB_LDAP_NAME","tsProfilePath" );
					profileAttrib.put("ATTRIB_VALUE",directoryPath);
					setAttributeList.add(profileAttrib);
					logger.log(Level.INFO, "Starts checking access permission for setting TS AD attribute: "+setAttributeList);
					ADHandler.setTerminalServiceProps(domainName, loginId, samAccountName, setAttributeList, sid, dn);					

				} catch (LocalizedException le) {
					status = false;
					if(isDeleteTSHomeFolder){
						message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_homefolder"), new Object[] {le.getMessage(rb)}));
					}
					if(isDeleteTSProfile){
						message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_profile"), new Object[] {le.getMessage(rb)}));
					}
					le.printStackTrace();
				} catch (Exception e) {
					status = false;
					if(isDeleteTSHomeFolder){
						message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_homefolder"), new Object[] {e.getMessage()}));
					}
					if(isDeleteTSProfile){
						message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_profile"), new Object[] {e.getMessage()}));
					}
					e.printStackTrace();
				}
			}
			else {
				status = false;
				if(isDeleteTSHomeFolder){
					message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_delete_user_no_remote_ts_homefolder"));
				}
				if(isDeleteTSProfile){
					message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_delete_user_no_remote_ts_profile"));
				}
			}
			return status;
		}
		
		/**
		 * Deletes one folder through DeleteUtil.deleteFolder and appends the success or error
		 * message for whichever of the two flags is set. It returns false on any exception, and
		 * that result stops the .V2 step and the attribute clearing in deleteTSHomeFolder.
		 */
		private boolean deleteTSFolder(String domainName,Long loginId, String directoryPath, boolean isDeleteTSHomeFolder, boolean isDeleteTSProfile,StringBuffer message){
			boolean isFolderDeleted = true;
			try {
				logger.log(Level.INFO, "delete Folder directoryPath: "+directoryPath);                            
	            DeleteUtil.deleteFolder(directoryPath, domainName, loginId);
	            
	            if(isDeleteTSHomeFolder){
		            message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.success_delete_ts_homefolder"));
				}
				if(isDeleteTSProfile){
					message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.success_delete_ts_profile"));					
				}
				
			} catch (LocalizedException le) {
				isFolderDeleted = false;
				if(isDeleteTSHomeFolder){
					message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_homefolder"), new Object[] {le.getMessage(rb)}));
				}
				if(isDeleteTSProfile){
					message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_profile"), new Object[] {le.getMessage(rb)}));
				}
				le.printStackTrace();
			} catch (Exception e) {
				isFolderDeleted = false;
				if(isDeleteTSHomeFolder){
					message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_homefolder"), new Object[] {e.getMessage()}));
				}
				if(isDeleteTSProfile){
					message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_profile"), new Object[] {e.getMessage()}));
				}
				e.printStackTrace();
			}
			return isFolderDeleted;
		}
		
		/**
		 * Deletes the .V2 profile folder through DeleteUtil.deleteFolder. It appends the
		 * vista-profile success or error message and returns false on any exception, which makes
		 * deleteTSHomeFolder skip clearing the attribute.
		 */
		private boolean deleteTSVistaFolder(String domainName,Long loginId, String directoryPath,StringBuffer message){
			boolean isVistaFolderDeleted = true;
			try {
				logger.log(Level.INFO, "delete TS vista Folder directoryPath: "+directoryPath);                            
	            DeleteUtil.deleteFolder(directoryPath, domainName, loginId);
	            
	            message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.success_delete_ts_vista_profile"));				
			} catch (LocalizedException le) {
				isVistaFolderDeleted = false;
				message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_vista_profile"), new Object[] {le.getMessage(rb)}));
				le.printStackTrace();
			} catch (Exception e) {
				isVistaFolderDeleted = false;
				message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.error_delete_ts_vista_profile"), new Object[] {e.getMessage()}));
				e.printStackTrace();
			}
			return isVistaFolderDeleted;
		}

}
