/*
 * Commits a request that deletes a user's home folder. It reads the folder path from the result
 * map, drops a trailing '$' and expands the path through UserModificationFormatUtil. It removes
 * the folder with DeleteUtil and then clears the user's homeDrive and homeDirectory through
 * ADHandlerForMgmt.modifyUser. Unlike the sibling listeners, it never calls updateResult. Any
 * exception outside the inner try is only printed, and the method returns whatever message has
 * accumulated so far.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.formats.UserModificationFormatUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class CommitDeleteHomeFolder extends WorkFlowCommitListener {
	public CommitDeleteHomeFolder(){
		super();
		// Uses the modify-user-profile-attributes report id rather than a delete report.
		this.reportId = ReportsUtil.MODIFY_USER_PROFILE_ATTRIBUTES_REPORT_ID;
	}

	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj) {
		
		
		domainName = (String) result.get(new Integer(1143));
		// These LDAP attribute names are passed to modifyUser together with the attribute changes.
		ArrayList attributeList = new ArrayList();
		attributeList.add("distinguishedName");
		attributeList.add("objectGUID");
		attributeList.add("objectSID");
		attributeList.add("homeDirectory");
		attributeList.add("scriptPath");
		attributeList.add("profilePath");
		attributeList.add("sAMAccountName");
		attributeList.add("userPrincipalName");
		attributeList.add("name");
		
		Hashtable resultHash = new Hashtable();
		resultHash.putAll(result);
		
		ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
		new String();
		new String();
		StringBuffer message = new StringBuffer();
		try {
				String sid = getValue(result,new Integer(1144));
				String dn = getValue(result,new Integer(1004));
				// With these fixed values, every homefolder branch below runs, and the audit is
				// always sent with profilePath false.
				boolean profilePath=false;
				boolean homefolder =true;
			
				String folderToBeDeleted="";
				// If this value were null, endsWith would throw and the outer catch would skip the
				// audit, returning an empty message.
				folderToBeDeleted = getValue(result,new Integer(1042));
				
				//There may be '$' appended. It needs to be removed
				String formatedFolder = folderToBeDeleted;
				// Drops one trailing '$', so "share$" becomes "share". The untrimmed value is
				// still what gets audited.
				if(folderToBeDeleted.endsWith("$")){
					formatedFolder =folderToBeDeleted.substring(0, folderToBeDeleted.length()-1);
				}
				// Formatting runs before the emptiness check, so it also runs for an empty path.
				formatedFolder = UserModificationFormatUtil.getFormattedValue(formatedFolder,resultHash,domainName,"");
				// Only a non-empty path is removed; otherwise the "user does not have a home
				// folder" text is appended.
				if( ((!folderToBeDeleted.equals("")) && (folderToBeDeleted.length() != 0) ) )
				{
					try
					{
						// The shared message buffer is passed in, and any failure text from the
						// catches below is appended after whatever it already holds.
						DeleteUtil.removeFolder(formatedFolder, "HomeFolder", domainName, loginId, rb, message);
						ArrayList setAttributeList = new ArrayList();
						// Each Properties entry describes one attribute change with an empty
						// ATTRIB_VALUE. The changes are sent only if removeFolder returns without
						// throwing.
						Properties homeDriveAttrib = new Properties();
						homeDriveAttrib.put("ATTRIB_LDAP_NAME","homeDrive");
						homeDriveAttrib.put("ATTRIB_VALUE","");
						homeDriveAttrib.put("ATTRIB_VALUE_COUNT",new Long(1));
						homeDriveAttrib.put("DATA_HANDLER_TYPE",new Long(3));
						homeDriveAttrib.put("DW_CONTROL_CODE",new Long(1));
						setAttributeList.add(homeDriveAttrib);
						Properties homeDirectoryAttrib = new Properties();
						homeDirectoryAttrib.put("ATTRIB_LDAP_NAME","homeDirectory");
						homeDirectoryAttrib.put("ATTRIB_VALUE","");
						homeDirectoryAttrib.put("ATTRIB_VALUE_COUNT",new Long(1));
						homeDirectoryAttrib.put("DATA_HANDLER_TYPE",new Long(3));
						homeDirectoryAttrib.put("DW_CONTROL_CODE",new Long(1));
						setAttributeList.add(homeDirectoryAttrib);
						// The user is identified by SID and DN. The empty list and the null last
						// argument leave those parameters without content.
						ADHandlerForMgmt.modifyUser( domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null );
					}
					catch (LocalizedException le)
					{
						// The unlocalized getMessage() is substituted into the localized template.
						if (homefolder)
							message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.delete_homefolders.statmsg.unable_delete_homefolder"),le.getMessage()));
					}
					catch (Exception e)
					{
						if (homefolder)
							message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.delete_homefolders.statmsg.unable_delete_homefolder"),e.getMessage()));
					}
				}
				else
				{
					if (homefolder)
						message.append(rb.getString("admp.mgmt.user_mgmt.delete_homefolders.statmsg.unable_delete_user_does_not_have_homefolder"));
				}
				// The audit records the path as read, including any trailing '$'.
				String deletedFrom=folderToBeDeleted;
				rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.folder_deleted");
				String task = "";
				if (homefolder)
				{
					task = rb.getString("admp.mgmt.user_mgmt.delete_homefolders.mgmtname.delete_home_folders");
					// For an empty path, the audit shows the localized "no home folder" text
					// instead of a blank value.
					if(folderToBeDeleted==null || folderToBeDeleted.equals(""))	deletedFrom=rb.getString("admp.mgmt.user_mgmt.delete_homefolders.statmsg.no_home_folder");
				}
				
				// The audit gets the object id from audit_info and the accumulated message. A
				// failure inside it ends in the outer catch.
				if (profilePath || homefolder)
					TechAuditAPI.getInstance().auditDeleteHomeFolder( loginId, task, getValue(result, Integer.valueOf(1010)), domainName, deletedFrom, message.toString(),
					(Long)audit_info.get("object_id"), auditDataObj,rb,profilePath);
		}
		catch (Exception e) {
			// Only printed. The caller still receives the partial message and cannot tell that the
			// commit failed.
			e.printStackTrace();
		}
				
			
		
		return message.toString();
	
}
}
