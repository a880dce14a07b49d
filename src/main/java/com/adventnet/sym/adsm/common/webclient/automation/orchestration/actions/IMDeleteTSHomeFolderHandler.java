/*
 * Runs one orchestration step that moves or deletes a user's Terminal Services home folder.
 * execute reads the folder path from the tsHomeDir entry of the "TerminalService" properties, adds
 * audit rows, then calls moveTSFolder when the input asks for "move_ts_home_folder" and
 * deleteTSFolder otherwise. A delete removes the folder and, if it is gone, clears the Terminal
 * Services attributes in AD. A move relocates the folder, writes the new path into tsHomeDir and
 * then removes the old folder through deleteSharedFolder; if a step after the move fails, the
 * destination folder is deleted. Outcomes are left in executionStatus and executionStatusMsg
 * before windUp(status) runs.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class IMDeleteTSHomeFolderHandler extends ADMPIMBlockAction{

	public void execute(HashMap input,Properties status) {
		try {
		    reportID = ReportsUtil.MOVE_DELETE_TS_HOMEFOLDER;
	        init(input, status, this.getClass().getName());
	        // Keeps only the text between the braces, so "{abc-123}" becomes "abc-123"; a GUID
	        // lacking either brace makes substring throw, and the general catch reports the
	        // generic error key.
	        this.objectGUID = this.objectGUID.substring(this.objectGUID.indexOf("{")+1,this.objectGUID.indexOf("}"));
	        blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
	        Properties terminalProp = (Properties) actionProps.get("TerminalService");
	        String folderPath = (String) terminalProp.get("tsHomeDir");
	        Properties auditProp = new Properties();
	        // The mode is read from input, not actionProps; a missing key or any other value falls
	        // to the delete branch.
	        if( input.containsKey("delete_move_ts_home_folder") && input.get("delete_move_ts_home_folder").equals("move_ts_home_folder")){
	        	
	        	String moveTo = (String) input.get("move_ts_home_folder_location"); 
	        	if(sAMAccountName != null){
	        		moveTo= moveTo+ (moveTo.endsWith("\\")? "" :"\\")+sAMAccountName;
	        	}
	        	auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.source_home_folder_path"));
				// A path of zero or one character is shown in the audit as the no-home-folder text
				// instead of the path.
				auditProp.put("ATTRIB_VALUE", folderPath.length()>1 ?  folderPath : rb.getString("admp.mgmt.user_mgmt.delete_homefolders.statmsg.no_home_folder") );
				auditAttributesList.add(auditProp);
				auditProp = new Properties();
				auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_homefolders.input.move_home_folder"));
				auditProp.put("ATTRIB_VALUE",moveTo);
				auditAttributesList.add(auditProp);
				
        		moveTSFolder(folderPath,moveTo);
	        }else{
	        	auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.text.delete_ts_homefolder_from"));
	        	// Here a path of zero or one character is audited as "-".
	        	auditProp.put("ATTRIB_VALUE", folderPath.length()>1 ? folderPath : "-");
	        	auditAttributesList.add(auditProp);
	        	
	        	deleteTSFolder(folderPath);
	        }
		} catch (LocalizedException ex) {
			ex.printStackTrace();
        	sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
        	ex.printStackTrace();
        	sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
		windUp(status);
	}
	
	/**
	 * Deletes only a non-null, non-empty path; otherwise the status message becomes the
	 * folder-not-exist key and executionStatus is left as it was.
	 */
	public void deleteTSFolder(String folderPath){
		if(folderPath != null && !folderPath.isEmpty()) {
        	StringBuffer removeMsg = new StringBuffer();
            boolean isFolderDeleted = DeleteUtil.removeFolder(folderPath, "Terminal HomeFolder", domainName, executedBy, rb, removeMsg);
            if(isFolderDeleted) {
            	/** Clear the terminal service home folder attributes in AD **/
            	if(sAMAccountName!=null){
            		DeleteUtil.clearADTSAttribute(domainName, executedBy, sAMAccountName ,dn, null, true, false, null, removeMsg, rb);
            	}
                executionStatus = 2;
                // Both outcome texts are formatted with "Terminal HomeFolder" as the first
                // argument and the removal text as the second.
                executionStatusMsg = MessageFormat.format(rb.getString("usermanagement.message.successfully_deleted_the"), "Terminal HomeFolder", removeMsg.toString());
            } else {
            	executionStatusMsg = MessageFormat.format(rb.getString("usermanagement.message.unable_deleted_the"), "Terminal HomeFolder", removeMsg.toString());
            }
        	sIMFLogger.log(Level.INFO, "Delete Remote Terminal Service Home Folder - Remove Message: ", removeMsg);
	    }
	    else{
	    	this.executionStatusMsg = "admp.mgmt.common.statmsg.folder_not_exist_access_denied";
	    }
	}
	
	/**
	 * Messages here are appended to executionStatusMsg with a newline instead of replacing it;
	 * moveSuccess records whether the folder move returned, so the catch blocks remove the
	 * destination only after a completed move.
	 */
	public void moveTSFolder(String folderPath,String moveto){
		Boolean moveSuccess = false;
  		if(folderPath != null && !folderPath.isEmpty()) {
    	  	try{
    	   		// The trailing backslash is added before the path goes through getFormatValue with
    	   		// the account name under key 1006.
    	   		if(!moveto.endsWith("\\")){
    	   			moveto = moveto.concat("\\");
    	   		}
    	   	        
			Hashtable result = new Hashtable();
    		result.put(new Integer(1006),sAMAccountName);
			moveto = FormatClientUtil.getFormatValue(moveto, result, domainName, "");
			ADHandlerForMgmt.moveFolder(domainName,executedBy, folderPath, moveto);
			moveSuccess = true;
    	         	        
			// Success is recorded as soon as the move returns; later failures only append text and
			// leave executionStatus at 2.
			this.executionStatus = 2;
    	    	        
			ArrayList setAttributeList = new ArrayList();
			Properties p = new Properties();
			p.put("ATTRIB_LDAP_NAME", "tsHomeDir");
			p.put("ATTRIB_VALUE", moveto);
			setAttributeList.add(p);
    	    	        
			blockAuditProps.put("admp.mgmt.user_mgmt.move_homefolders.mgmtname.source_home_folder_path",folderPath);
			blockAuditProps.put("admp.mgmt.user_mgmt.move_homefolders.input.move_home_folder",moveto);
    	    	        
			p = new Properties();
			p.put("ATTRIB_LDAP_NAME", "tsHomeDirDrive");
    	         	        
			try {
				// Only the tsHomeDir row is in the list, so that is the one attribute set to the
				// new path.
				ADHandler.setTerminalServiceProps(domainName, executedBy, sAMAccountName, setAttributeList, this.sid, this.dn);
				this.executionStatusMsg += "\n" + rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.successfully_moved_ts_homefolder");
				//Delete the Folder
				boolean tsHomeDeleteStatus = true;
				// The old folder is removed only after AD points at the new path; if that removal
				// fails a note is appended but the move still counts as done.
				tsHomeDeleteStatus=deleteSharedFolder(folderPath,domainName,executedBy);
				if(!tsHomeDeleteStatus) {
					this.executionStatusMsg += "\n" + rb.getString("admp.mgmt.user_mgmt.move_tshomefolders.statmsg.unable_delete");
				}
			} catch (LocalizedException le) {
					// If updating AD fails, the destination folder is removed and the failure
					// text, localized through rb, is appended.
					deleteSharedFolder(moveto,domainName,executedBy);
					this.executionStatusMsg += "\n" + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_homefolder"), le.getMessage(rb));
			}catch(Exception e){
				deleteSharedFolder(moveto,domainName,executedBy);
				this.executionStatusMsg += "\n" + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_homefolder"), e.getMessage());
			}
		}catch (LocalizedException le) {
			if(moveSuccess){
				deleteSharedFolder(moveto,domainName,executedBy);
			}
			this.executionStatusMsg += "\n" + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_homefolder"), le.getMessage(rb));
    	}catch(Exception e){
    		if(moveSuccess){
				deleteSharedFolder(moveto,domainName,executedBy);
			}
    		this.executionStatusMsg += "\n" + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_ts_homefolder"), e.getMessage());
    	}
	  }
	  else {
		  // A null or empty source path appends the no-TS-home-folder text and attempts nothing.
		  this.executionStatusMsg += "\n" + rb.getString("admp.mgmt.user_mgmt.move_delete_ts_homefolders.statmsg.unable_move_user_does_not_have_ts_homefolder");
	  }
	}
	
	/**
	 * Returns true only when the path exists as a directory and DeleteUtil.deleteFolder returns
	 * without throwing; a missing path gives false without an error, and any exception is logged
	 * and swallowed. The domainName and executedBy parameters shadow the inherited fields of the
	 * same names.
	 */
	public boolean deleteSharedFolder(String directoryPath, String domainName, Long executedBy) {
    	Boolean isFolderDeleted = false;
    	try {
        	File folderPath = new File(directoryPath);
    		if(folderPath.exists() && folderPath.isDirectory()) {
    			logger.log(Level.INFO, "Starts deleting previous homeFolder/profile after moved to new location, directoryPath: "+directoryPath);
    			DeleteUtil.deleteFolder(directoryPath, domainName, executedBy);
    			isFolderDeleted = true;
    		}
    	} catch (LocalizedException le) {
    		isFolderDeleted = false;
    		logger.log(Level.INFO, "Error deleting previous homeFolder/profile Folder:"+le.getMessage(rb));
    		le.printStackTrace();
    	} catch (Exception e) {
    		isFolderDeleted = false;
    		logger.log(Level.INFO, "Error deleting previous homeFolder/profile Folder:"+e.getMessage());
    		e.printStackTrace();
    	} 
    	if(isFolderDeleted) {
			return true;
		} else {
			return false;
		}
    }

}
