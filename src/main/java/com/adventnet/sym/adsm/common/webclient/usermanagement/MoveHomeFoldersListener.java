/*
 * Moves or deletes a directory user's home folder and roaming profile folder, depending on the
 * "homeFolderAction" value in the report bean's props. modifyUser checks a domain-level permission
 * and then hands off to moveHomeFolder or deleteHomeFolder. Each of those first removes from its
 * own copy of the selected keys any action the caller is not delegated for for this user's DN, and
 * collects the names of those actions into a denial note. It then works through the remaining
 * keys: ADHandlerForMgmt moves folders and writes directory attributes, DeleteUtil removes
 * folders, and TechAuditAPI records an audit entry for each action. Outcome texts are appended to
 * StringBuffers and returned as one status string. The helpers validate, deleteFolder and
 * deleteProfileFolder report through a message buffer passed in, and deleteSharedFolder returns a
 * boolean; rb, logger, domainVsIds and authObject are inherited fields.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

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
 * Listener fixed to one report id; it overrides the inherited modifyUser entry point so that both
 * folder actions go through the same permission gate.
 */
public class MoveHomeFoldersListener extends ModifyUserListener{
    
    public MoveHomeFoldersListener(){
        // Every instance sets the inherited reportId to 1024.
        reportId = new Integer(1024);
    }
    
    @Override
    public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj){  
        
        // The caller must hold permission id 1043 in this domain before any props are read;
        // otherwise the localized access-denied text is the whole result and nothing is moved or
        // deleted.
        if(!(ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{1043L}))){
            return rb.getString("admp.mgmt.common.statmsg.access_denied");
        }
        
        BeanMap props = (BeanMap)bean.get("props");
        String homeFolderAction = (String) props.get("homeFolderAction");
        
        // The action is matched ignoring case, so "Move" or "DELETE" dispatch the same way as the
        // lower-case forms.
        if(homeFolderAction.equalsIgnoreCase("move")){
            return moveHomeFolder(result,attributeList, bean, domainName, loginId, audit_info,auditDataObj);
        }else if(homeFolderAction.equalsIgnoreCase("delete")){
             return deleteHomeFolder(result,attributeList, bean, domainName, loginId, audit_info,auditDataObj);
        }
        
        // Any other action value does no work and yields an empty status string.
        return "";
    }
    
    /**
     * Returns the status texts of every processed move key joined by single spaces, followed by
     * the denial note when some action was stripped. Each move key runs in this order: build the
     * destination, validate it, move the folder, write the directory attribute(s), and then delete
     * the source unless retain was chosen. A failure at any step skips the later steps for that
     * key, and the other keys still run. Anything thrown outside the per-key handling is printed,
     * and whatever was gathered so far is returned.
     */
    public String moveHomeFolder(Hashtable result,ArrayList attributeList,ReportBean bean,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj){
        
        logger.log(Level.INFO,"moveHomeFolder");
        StringBuffer finalMessage = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        
        try
        {
            // sid is passed to the attribute write, and dn is the object checked against the
            // delegated OUs below.
            String sid = getValue(result,1144);
            String dn = getValue(result,1004);
            String[] selectedAttributes = (String[]) bean.get("selectedAttributes");
            
            // Arrays.asList gives a fixed-size list that rejects remove, so it is copied into an
            // ArrayList because the permission and retain steps below remove keys from it.
            List<String> tempAttributesList = Arrays.asList(selectedAttributes);
            ArrayList<String> selectedAttributesList = new ArrayList<String>(tempAttributesList);
            BeanMap props = (BeanMap)bean.get("props");
            
            boolean retainHomeFolder = false;
            boolean retainProfilePath = false;
            
            // The home-folder keys stay only if the caller holds id 1811 in the domain and
            // HelpdeskUtil.isAuthorizedObject accepts dn against the OU/exclude map fetched for
            // that same id. When either test fails, both "retainHomeFolder" and
            // "moveHomeDirectoryTo" are dropped, so that move never runs. The action name goes
            // into the denial note only if one of those keys had been selected.
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1811L, authObject);
            if(!(ClientUtil.checkAuthorization(domainVsIds, domainName, 1811L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))){
            	boolean attrExists = false;
            	if(selectedAttributesList.contains("retainHomeFolder")){
                	attrExists = true;
                    selectedAttributesList.remove(selectedAttributesList.indexOf("retainHomeFolder"));
                }
            	if(selectedAttributesList.contains("moveHomeDirectoryTo")){
            		attrExists = true;
                    selectedAttributesList.remove(selectedAttributesList.indexOf("moveHomeDirectoryTo"));
                }
            	if(attrExists){
            		// A separator is added only when a name is already present, so two denials
            		// read "first, second".
            		if (!authErrorMsg.toString().isEmpty()) {
            			authErrorMsg.append(", ");
            		}
            		authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_home_folders"));
                }
            }
            // Same gate for the profile keys, using id 1812, "retainProfilePath" and
            // "moveProfilePathTo"; the map is fetched again because it is specific to the action
            // id.
            ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1812L, authObject);
            if(!(ClientUtil.checkAuthorization(domainVsIds, domainName, 1812L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))){
            	boolean attrExists = false;
            	if(selectedAttributesList.contains("retainProfilePath")){
                	attrExists = true;
                    selectedAttributesList.remove(selectedAttributesList.indexOf("retainProfilePath"));
                }
            	if(selectedAttributesList.contains("moveProfilePathTo")){
            		attrExists = true;
                    selectedAttributesList.remove(selectedAttributesList.indexOf("moveProfilePathTo"));
                }
            	if(attrExists){
            		if (!authErrorMsg.toString().isEmpty()) {
            			authErrorMsg.append(", ");
            		}
            		authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_profile_path"));
                }
            }
            
            // Retain keys are turned into flags and removed so the loop sees only targets.
            // Example: with {moveHomeDirectoryTo, retainHomeFolder} both permitted,
            // retainHomeFolder becomes true and the loop handles only moveHomeDirectoryTo.
            if(selectedAttributesList.contains("retainHomeFolder")){
            	retainHomeFolder = true;
                selectedAttributesList.remove(selectedAttributesList.indexOf("retainHomeFolder"));
            }
            if(selectedAttributesList.contains("retainProfilePath")){
            	retainProfilePath = true;
            	selectedAttributesList.remove(selectedAttributesList.indexOf("retainProfilePath"));
            }
            
            
            boolean homefolder=false;
            boolean profilePath = false;
            
             
            // These four are declared outside the loop because the denial audit after the loop
            // reuses whatever the last iteration left in them.
            String task=new String();
            String modifiedMoveFrom = "" ;
            String drive = new String();
            String moveto = "";
            for(String selectedAttribute:selectedAttributesList)
            {
                // Delete keys belong to deleteHomeFolder and are passed over here.
                if(selectedAttribute.equalsIgnoreCase("deleteHomeFolder") || selectedAttribute.equalsIgnoreCase("deleteProfile")){
                	continue;
                }
                
                // Flags and buffers are reset on every pass so one key's outcome never leaks into
                // the next.
                homefolder = false;
                profilePath = false;
                boolean moveSuccess = false;
                boolean v2Exists = false;
                String value2 = new String();
                drive = new String();
                task = new String();
                // The destination folder is read from props under the same name as the key, e.g.
                // props["moveHomeDirectoryTo"].
                moveto = (String)props.get(selectedAttribute);

                String movefrom = "";
                if(selectedAttribute.equals("moveHomeDirectoryTo"))
                {
                    homefolder=true;
                    // A key that is neither move key leaves both flags false and movefrom empty,
                    // so it ends in the last branch and produces no status text and no audit
                    // entry.
                    movefrom = getValue(result,1042); //to get home folder path
                }
                else if(selectedAttribute.equals("moveProfilePathTo"))
                {
                    profilePath= true;
                    movefrom =  getValue(result,1024); // to get profile path
                }
                
                StringBuffer message = new StringBuffer();
                
                //Appending filename to the path
                String value = moveto ;
                
                // The destination gets a trailing backslash before the source's last segment is
                // appended, so "\\srv2\home" and "\\srv2\home\" both end up as the same parent
                // path.
                if(!moveto.endsWith("\\")){         //if not ends with \ - will append, else it wont
                        value = moveto.concat("\\");
                }
                value2=value.concat(movefrom.substring((movefrom.lastIndexOf('\\')+1)));
                
                // Every later move, attribute write and cleanup uses this value as returned by
                // FormatClientUtil.getFormatValue for this user's result data.
                value2 = FormatClientUtil.getFormatValue(value2,result,domainName,"");
                String validPathMsg = "";
                // The assignment inside the test keeps the checkForValidPath text. A non-empty
                // text stops the move and becomes the status. A valid source that starts with two
                // backslashes is moved. An empty source, or one that is not a network share path,
                // gets the "user does not have" text in the last branch.
                if(!movefrom.equals("") && movefrom.length()!=0 && !(validPathMsg = MgmtUtil.checkForValidPath(movefrom, value2, rb)).equals(""))
                {
                    message = message.append(validPathMsg);
                    // Clearing homefolder here also skips the success/retain audit further down
                    // for an invalid home folder path; profilePath is left unchanged.
                    homefolder = false;
                }
                else if(!movefrom.equals("") && movefrom.length()!=0 && movefrom.startsWith("\\\\"))
                {
                	 try
                    {
                   	 	 logger.log(Level.INFO, "Home folder / profile Move operation starts");
                         // A false result is turned into a LocalizedException so the outer catch
                         // reports "unable to move"; moveSuccess stays false, so no cleanup of the
                         // destination is tried.
                         moveSuccess = ADHandlerForMgmt.moveFolder(domainName,loginId,movefrom,value2);
                         if(!moveSuccess)
                                throw new LocalizedException("admp.mgmt.common.statmsg.folder_not_exist_access_denied");
                                  //moving V2, V5 and V6 profile paths if they exist
                                  String v2moveto ="";
                                  String v2movefrom =""; 
                                  // A profile can have sibling folders named with the suffixes
                                  // .V2, .V5 and .V6. Each one that exists as a directory, as seen
                                  // by this process through java.io.File, is moved to value2 plus
                                  // the same suffix. The results of these extra moves are not
                                  // checked.
                                  if(profilePath){
                                       v2movefrom = movefrom ;
                                       File v2 = new File(v2movefrom + ".V2");
                                       File v5 = new File(v2movefrom + ".V5");
                                       File v6 = new File(v2movefrom + ".V6");
                                  
                                          if(v2.exists() && v2.isDirectory())
                                          {
                                              logger.log(Level.INFO, "V2 Profile Path Exist");
                                              v2moveto = value2 + ".V2" ;
                                              v2Exists = true;
                                              ADHandlerForMgmt.moveFolder(domainName,loginId,v2movefrom + ".V2",v2moveto);
                                          }
                                          if(v5.exists() && v5.isDirectory())
                                          {
                                              logger.log(Level.INFO, "V5 Profile Path Exist");
                                              v2moveto = value2 + ".V5" ;
                                              v2Exists=true;
                                              ADHandlerForMgmt.moveFolder(domainName,loginId,v2movefrom + ".V5",v2moveto);
                                          }
                                          if(v6.exists() && v6.isDirectory())
                                          {
                                              logger.log(Level.INFO, "V6 Profile Path Exist");
                                              v2moveto = value2 + ".V6" ;
                                              v2Exists=true;
                                              ADHandlerForMgmt.moveFolder(domainName,loginId,v2movefrom + ".V6",v2moveto);
                                          }
                                  }
                                    
                                    // Each attribute to write is a Properties entry with the LDAP
                                    // name, the single new value, a value count of 1 and handler
                                    // type 3; the home folder write adds a second entry for
                                    // homeDrive.
                                    ArrayList setAttributeList = new ArrayList();
                                    Properties p = new Properties();
                                    if(selectedAttribute.equals("moveHomeDirectoryTo")){
                                        p.put("ATTRIB_LDAP_NAME","homeDirectory");
                                    }
                                    else if(selectedAttribute.equals("moveProfilePathTo")){
                                        p.put("ATTRIB_LDAP_NAME","profilePath");
                                    }
                                    p.put("ATTRIB_VALUE",value2);
                                    p.put("ATTRIB_VALUE_COUNT",new Long(1));
                                    p.put("DATA_HANDLER_TYPE",new Long(3));
                                    setAttributeList.add(p);

                                     if(selectedAttribute.equals("moveHomeDirectoryTo")){
                                            Properties p1 = new Properties();
                                            p1.put("ATTRIB_LDAP_NAME","homeDrive");
                                            // The drive letter comes from props as given and is
                                            // written together with homeDirectory in the same
                                            // modifyUser call.
                                            drive=(String)props.get("moveHomeDriveTo");
                                            p1.put("ATTRIB_VALUE",drive);
                                            p1.put("ATTRIB_VALUE_COUNT",new Long(1));
                                            p1.put("DATA_HANDLER_TYPE",new Long(3));
                                            setAttributeList.add(p1);
                                    }
                         ModifyUserListener listener = (ModifyUserListener) bean.getListener();
                         try
                         {
                              // The directory attribute is written only after the folder move has
                              // succeeded, and the source is deleted only after this write
                              // succeeds. A failed write therefore leaves the original folder in
                              // place, and the catches below remove the copy at value2.
                              ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,setAttributeList,new ArrayList(),attributeList,null);
                              if(homefolder){
                                    message.append(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.successfully_moved_homefolder"));  // Homefolder moved successfully
                              }
                              if(profilePath){
                                    message.append(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.successfully_moved_profile_path"));  // Profile Path moved successfully
                              }
                              //move action without retain specifies Delete action  
                              if(homefolder && !retainHomeFolder)
                              {
                                   boolean homeDeleteStatus = true;
                                   // deleteSharedFolder returns false only when none of its
                                   // deletes succeeded; that case adds the unable-to-delete text
                                   // after the success text.
                                   homeDeleteStatus=deleteSharedFolder(true,movefrom, domainName, loginId);    // for deleting the previous home folder content
                                   if(!homeDeleteStatus)
                                           message.append(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_delete"));
                              }
                              if(profilePath && !retainProfilePath)
                              {
                                   boolean profileDeleteStatus=true;
                                   profileDeleteStatus=deleteSharedFolder(true,movefrom, domainName, loginId);    // for deleting previous profile path folder content
                                   if(!profileDeleteStatus)
                                    message.append(rb.getString("admp.mgmt.user_mgmt.move_profilepath.statmsg.unable_delete"));
                              }
                         }
                         catch(LocalizedException le)
                         {
                             // The directory write failed: the copy at value2 is removed for
                             // whichever folder kind was being moved, and the error is reported
                             // with the localized text of the exception.
                             if(profilePath){
                                   if(v2Exists)
                                           deleteSharedFolder(true,value2, domainName, loginId);
                                   else 
                                           deleteSharedFolder(true,value2, domainName, loginId);
                             }
                             if(homefolder)
                                     deleteSharedFolder(true,value2, domainName, loginId);
                             if(homefolder)
                                    message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_homefolder"),le.getMessage(rb)));
                             if(profilePath)
                             	message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_profile_path"),le.getMessage(rb)));
                             
                         }
                         catch(Exception e)
                         {
                             // Same rollback and reporting as above, for exceptions that are not
                             // localized; the raw getMessage text is placed into the message
                             // pattern.
                             if(profilePath){
                                   if(v2Exists)
                                           deleteSharedFolder(true,value2, domainName, loginId);
                                   else 
                                           deleteSharedFolder(true,value2, domainName, loginId);

                             }
                             if(homefolder)
                                     deleteSharedFolder(true,value2, domainName, loginId);
                                     
                             if(homefolder)
                                    message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_homefolder"),e.getMessage()));
                             if(profilePath)
                             	message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_profile_path"),e.getMessage()));                            
                         }
                    }
                    catch(LocalizedException le)
                    {
                        // This catch handles failures up to and including the attribute build,
                        // such as the exception thrown on a failed move. The copy at value2 is
                        // removed only when the main move had already succeeded.
                        if(moveSuccess) 
                                deleteSharedFolder(true,value2,domainName,loginId);
                        if(homefolder)
                                message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_homefolder"),le.getMessage(rb)));
                        if(profilePath)
                                message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_profile_path"),le.getMessage(rb)));
                    }
                    catch(Exception e)
                    {
                         if(moveSuccess) 
                                 deleteSharedFolder(true,value2,domainName,loginId);
                         if(homefolder)
                                message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_homefolder"),e.getMessage()));
                         if(profilePath)
                                message = message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_profile_path"),e.getMessage()));
                    }
                }
                else
                {
                    // The source is empty or not a path starting with two backslashes, so there is
                    // nothing to move for this key.
                    if(homefolder)
                        message.append(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_user_does_not_have_homefolder"));
                    if(profilePath)
                    	message.append(rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_user_does_not_have_profile_path"));	
                }

                modifiedMoveFrom = movefrom ;
                String retainedText = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.folder_retained");
                String deletedText = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.folder_deleted");
                if(profilePath ){
                	task=rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.move_profilepath");
                	if(movefrom != null && !movefrom.isEmpty() ){
                        if(retainProfilePath)
                              modifiedMoveFrom = modifiedMoveFrom + " " + retainedText ;
                        else
                        	modifiedMoveFrom = modifiedMoveFrom + " " + deletedText ;
                    }else{
                          modifiedMoveFrom = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.no_home_folder") ; // If no HomeFolder	 
                    }
                }else if(homefolder)
                {
                    // The drive is read again because drive was reset at the start of this pass;
                    // the audit of a profile move keeps it empty.
                    drive=(String)props.get("moveHomeDriveTo");
                   
                    task=rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.move_home_folders");
                    if(movefrom != null && !movefrom.isEmpty() ){
                        if(retainHomeFolder)
                              modifiedMoveFrom = modifiedMoveFrom + " " + retainedText ;
                        else
                            modifiedMoveFrom = modifiedMoveFrom + " " + deletedText ;
                    }
                    else{
                          modifiedMoveFrom = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.no_home_folder"); // If no HomeFolder
                    }
                }
                // An audit entry is written only while one of the flags is still set, so keys that
                // were skipped or had an invalid home folder path leave no entry.
                if(profilePath || homefolder){
                    TechAuditAPI.getInstance().auditMoveHomeFolder(loginId,task,getValue(result,1010),domainName,modifiedMoveFrom,moveto,drive,message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb,profilePath);
                }
                // A space separates this key's text from earlier ones; the first key adds none.
                if(finalMessage.length()>0)
                    finalMessage.append(" ");
                finalMessage.append(message);
            }
            //no rights on a property message from above task
            if(!authErrorMsg.toString().isEmpty()){
            	// The denial note is appended after all per-key texts and audited once. That audit
            	// carries the task, target, drive and profile flag left by the last loop pass, or
            	// empty values if no move key ran.
            	finalMessage.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
	            TechAuditAPI.getInstance().auditMoveHomeFolder(loginId,task,getValue(result,1010),domainName,modifiedMoveFrom,moveto,drive,finalMessage.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb,profilePath);
            }
     
        }
        catch(Exception e)
        {
            // The exception is printed and not rethrown, so the caller always gets a string,
            // possibly partial.
            e.printStackTrace();
        }
        return finalMessage.toString();
    }       
    
    /**
     * For each permitted delete key, the path is read from the user's result (ids 1042 and 1024,
     * as in the move path). validate must first succeed in writing that same value back to the
     * directory. The folder is then deleted, along with a profile's .V2/.V5/.V6 siblings, and the
     * directory attribute is cleared through DeleteUtil.clearADAttribute if deletion succeeded.
     * One message buffer gathers the text for all actions and is returned.
     */
    public String deleteHomeFolder(Hashtable result,ArrayList attributeList,ReportBean bean,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj){
        
        logger.log(Level.INFO,"deleteHomeFolder");
        String sid = getValue(result,1144);
        String dn = getValue(result,1004);
        
        
    	StringBuffer message = new StringBuffer();
    	StringBuffer authErrorMsg = new StringBuffer();
    	try
        {
           String directoryPath = "";
           // The list grows across iterations and is never cleared, so when both actions run the
           // second audit also lists the first action's path entry.
           ArrayList auditPropList = new ArrayList();
           
           String[] selectedAttributes = (String[]) bean.get("selectedAttributes");
           
           boolean isDeleteProfile = false;
           boolean isDeleteHomeFolder = false;
           List selAttributesList = Arrays.asList(selectedAttributes);
           ArrayList selectedAttributesList = new ArrayList(selAttributesList);
           
           HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1813L, authObject);
           // The key must also be selected, so an action that was not asked for never appears in
           // the denial note; 1813 gates the home folder and 1814 the profile.
           if(!(ClientUtil.checkAuthorization(domainVsIds, domainName, 1813L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)) && selectedAttributesList.contains("deleteHomeFolder")){
        	   selectedAttributesList.remove(selectedAttributesList.indexOf("deleteHomeFolder"));
        	   if (!authErrorMsg.toString().isEmpty()) {
        		   authErrorMsg.append(", ");
        	   }
        	   authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.delete_homefolder"));
           }
           ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1814L, authObject);
           if(!(ClientUtil.checkAuthorization(domainVsIds, domainName, 1814L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)) && selectedAttributesList.contains("deleteProfile")){
        	   selectedAttributesList.remove(selectedAttributesList.indexOf("deleteProfile"));
        	   if (!authErrorMsg.toString().isEmpty()) {
        		   authErrorMsg.append(", ");
        	   }
        	   authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.delete_profile"));
           }
           // Iterates the mutable copy left after the permission checks; at most the two delete
           // keys lead to deletion or auditing.
           for(int i=0; i< selectedAttributesList.size(); i++){
     	        //delete command
     	        isDeleteHomeFolder = false;
     	        isDeleteProfile = false;
     	        // Starts true, so a key with no deletion attempt does not count as a failure.
     	        boolean isFolderDeleted = true;
     	        String action = (String)selectedAttributesList.get(i);
     	        Properties auditProp = new Properties();
     	        if(action.equalsIgnoreCase("deleteHomeFolder")){
     	        	isDeleteHomeFolder = true;
     	        	directoryPath = getValue(result,1042);	
     	        	auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.text.delete_homefolder_from"));
     	            auditProp.put("ATTRIB_VALUE",directoryPath);
     	            auditPropList.add(auditProp);	
     	        }
     	        else if(action.equalsIgnoreCase("deleteProfile")){
     	        	isDeleteProfile = true;
     	        	directoryPath = getValue(result,1024);
     	        	auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.text.delete_profile_from"));
     	            auditProp.put("ATTRIB_VALUE",directoryPath);
     	            auditPropList.add(auditProp);
     	        }
     	        logger.log(Level.INFO,"deleteHomeFolder action: " + action);
     	       
     	        
     	       ModifyUserListener listener = (ModifyUserListener) bean.getListener();
     	        // validate doubles as a write-access probe: on failure it has already added its
     	        // own text to message, and nothing is deleted for this key.
     	        if(validate(domainName,loginId,sid,dn,directoryPath,isDeleteHomeFolder,isDeleteProfile,message))
                {  
                   try{
                	   
     	        		isFolderDeleted=deleteFolder(domainName,loginId,directoryPath,isDeleteHomeFolder,isDeleteProfile,message);
                	}
                	catch (Exception e) {
                		   logger.log(Level.INFO,"Folder Not Exists");
                		   if(isDeleteHomeFolder)
     	      	            	message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.delete_user_no_homefolder"));//user doesnt have home folder
     	      	            if(isDeleteProfile)
     	      	            	message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.delete_user_no_profile"));	
     	   
     	                    e.printStackTrace();
     	              }
                   // Only a successful main deletion goes on to the profile suffix folders and to
                   // clearing the attribute.
                   if(isFolderDeleted==true)
                   {        	   
	                   if(isDeleteProfile) //checking and deleting profile folder V2,V5,V6
	                   {
	                    String vistaProfilePath = directoryPath ;
	                    File folderV2 = new File(vistaProfilePath + ".V2");
	                    File folderV5 = new File(vistaProfilePath + ".V5");
	                    File folderV6 = new File(vistaProfilePath + ".V6");  
	                    // The suffix folders are checked in the order .V2, .V5, .V6. Each existing
	                    // one is deleted, its label is placed into the status text, and
	                    // isFolderDeleted takes the result of the latest one.
	                    if(folderV2.exists() && folderV2.isDirectory())
	                    {
	                        isFolderDeleted=deleteProfileFolder(domainName,loginId,vistaProfilePath + ".V2","Vista profile",message);//deleted V2 path
	                    }
	                    if(folderV5.exists() && folderV5.isDirectory())
	                    {
	                        isFolderDeleted=deleteProfileFolder(domainName,loginId,vistaProfilePath + ".V5","V5 Profile",message);//deleted V5 path
	                    }
	                    if(folderV6.exists() && folderV6.isDirectory())
	                    {
	                        isFolderDeleted=deleteProfileFolder(domainName,loginId,vistaProfilePath + ".V6","V6 Profile",message);//V6 path
	                    }
	                   }
	                   if(isFolderDeleted){
	                       // The attribute is cleared only after the folders are gone, so a failed
	                       // deletion leaves the directory still pointing at the existing folder.
	                       DeleteUtil.clearADAttribute(domainName,loginId,sid,dn,attributeList,isDeleteHomeFolder,isDeleteProfile,listener,message,rb);
	                   }
                   }
              }
     	        	
     	        // The audit records the message buffer as built so far, which includes texts from
     	        // any earlier action in this call.
     	        if(isDeleteHomeFolder || isDeleteProfile)
     	          	TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.mgmtname.delete_home_folder"),getValue(result,1010),domainName,auditPropList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
     	             
             }
	    	//no rights on a property message from above task
            if(!authErrorMsg.toString().isEmpty()){
            	// Denied actions are reported after the loop and audited once more with the full
            	// message and every path entry gathered.
            	message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
	            TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.mgmtname.delete_home_folder"),getValue(result,1010),domainName,auditPropList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
            }
         }
        catch(Exception e)
        {
            e.printStackTrace();
        }
            return message.toString();
    
        }
        
        /**
         * Returns true only for a path starting with two backslashes whose attribute write
         * succeeds. The write puts the current path back unchanged into homeDirectory or
         * profilePath, so it tests write permission without changing the value. Any other path
         * returns false with a "no remote folder" text, and any exception returns false with the
         * error text; in every failure case the reason is appended to message.
         */
        private boolean validate(String domainName,Long loginId,String sid,String dn,String directoryPath,boolean isDeleteHomeFolder,boolean isDeleteProfile , StringBuffer message){
            boolean status = true;
            
            if(directoryPath.startsWith("\\\\"))
            {
                try
                {
                    ArrayList setAttributeList = new ArrayList();
                    Properties profileAttrib = new Properties();
                    if(isDeleteHomeFolder == true){
                        profileAttrib.put("ATTRIB_LDAP_NAME","homeDirectory");
                    }
                    else if(isDeleteProfile == true){
                        profileAttrib.put("ATTRIB_LDAP_NAME","profilePath");
                    }
                    profileAttrib.put("ATTRIB_VALUE",directoryPath);
                    profileAttrib.put("ATTRIB_VALUE_COUNT",new Long(1));
                    profileAttrib.put("DATA_HANDLER_TYPE",new Long(3));
                    setAttributeList.add(profileAttrib);
                    logger.log(Level.INFO, "Starts checking access permission for setting AD attribute: " + setAttributeList);
                    
                    ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,setAttributeList,new ArrayList(),null,null);
                }
                catch(LocalizedException le)
                {
                	status = false;
                	if(isDeleteHomeFolder)
                         message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_clear_homefolder"),le.getMessage(rb)));

                    if(isDeleteProfile)
                         message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_clear_profile"),le.getMessage(rb)));
 
                    le.printStackTrace();
                }
                catch(Exception e)
                {
                	status = false;
                	if(isDeleteHomeFolder)
                        message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_clear_homefolder"),e.getMessage()));

                    if(isDeleteProfile)
                        message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_clear_profile"),e.getMessage())); 
                   e.printStackTrace();
                }

            }   
            else
            {
            	status = false;
                if(isDeleteHomeFolder)
                    message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_remote_homefolder"));

                if(isDeleteProfile)
                    message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_remote_profile"));
            }
            return status;
        }
        
        /**
         * Deletes one folder through DeleteUtil and appends a success or error text for whichever
         * kind is flagged. Exceptions are caught here and reported only through the false result
         * and the message.
         */
        private boolean deleteFolder(String domainName,Long loginId,String directoryPath,boolean isDeleteHomeFolder,boolean isDeleteProfile,StringBuffer message){
            boolean isFolderDeleted = true;
            try
            {
                logger.log(Level.INFO, "delete Folder directoryPath: " + directoryPath);
                DeleteUtil.deleteFolder(directoryPath, domainName,loginId);
                if(isDeleteHomeFolder)
                    message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.success_delete_homefolder"));//Deleted home folder sucessfully

                if(isDeleteProfile)
                    message.append(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.success_delete_profile"));//Deleted profile folder sucessfully	
            }
            catch(LocalizedException le)
            {
            	isFolderDeleted = false;
                if(isDeleteHomeFolder)
                    message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_homefolder"),le.getMessage(rb)));

                if(isDeleteProfile)
                    message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_profile"),le.getMessage(rb)));

                le.printStackTrace();
            }
            catch(Exception e)
            {
            	isFolderDeleted = false;
                if(isDeleteHomeFolder)
                    message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_homefolder"),e.getMessage()));

                if(isDeleteProfile)
                    message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_profile"),e.getMessage()));

                e.printStackTrace();
            }
        return isFolderDeleted;
    }
        
        /**
         * Same as deleteFolder for one profile suffix folder; the profile label is the first
         * argument of the localized pattern, and the error text is the second in the failure
         * patterns.
         */
        private boolean deleteProfileFolder(String domainName,Long loginId,String directoryPath,String profile,StringBuffer message){
            
    	boolean isVistaFolderDeleted = true;
        try
        {
                logger.log(Level.INFO, "delete profile path Folder directoryPath: " + directoryPath);
                DeleteUtil.deleteFolder(directoryPath, domainName, loginId);
                message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.success_delete_profile_extension"),profile));
            }
            catch(LocalizedException le)
            {
            	isVistaFolderDeleted = false;
            	message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_profile_extension"),profile,le.getMessage(rb)));
            	le.printStackTrace();
            }
            catch(Exception e)
            {
            	isVistaFolderDeleted = false;
            	message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.error_delete_profile_extension"),profile,e.getMessage()));
                e.printStackTrace();
            }
        return isVistaFolderDeleted;
    }
        /**
         * Every call in this class passes v2Flag true. The path is then deleted without an
         * existence check first; if a directory is still seen there afterwards, it is deleted
         * again. The result is true when either delete completed. For example, if the first delete
         * succeeds and the second throws, the result is still true; if the first throws, the
         * existence check is skipped and the result is false.
         */
        public boolean deleteSharedFolder(boolean v2Flag,String directoryPath, String domainName,Long loginId)
        {
            Boolean isFolderDeleted = false;
            Boolean isVistaFolderDeleted=false;
            try
            {
                if(v2Flag)
                {
                    logger.log(Level.INFO, "Starts deleting VX homeFolder/profile after moved to new location, directoryPath: " + directoryPath);
                    DeleteUtil.deleteFolder(directoryPath, domainName, loginId);
                    isVistaFolderDeleted = true;
                }
                File folderPath = new File(directoryPath);
                         
                if(folderPath.exists() && folderPath.isDirectory())
                {
                    logger.log(Level.INFO, "Starts deleting previous homeFolder/profile after moved to new location, directoryPath: " +directoryPath);
                    DeleteUtil.deleteFolder(directoryPath, domainName, loginId);
                    isFolderDeleted = true;
                }
                
            }
            catch(LocalizedException le)
            {
            	isFolderDeleted = false;
                logger.log(Level.INFO, "Error deleting previous homeFolder/profile Folder:" + le.getMessage(rb));
                le.printStackTrace();
            }
            catch(Exception e)
            {
            	isFolderDeleted = false;
                logger.log(Level.INFO, "Error deleting previous homeFolder/profile Folder:" +e.getMessage());
                e.printStackTrace();
            }
           
                if(isVistaFolderDeleted || isFolderDeleted){
            	    return true;
                }
                return false;
        }
        
}
