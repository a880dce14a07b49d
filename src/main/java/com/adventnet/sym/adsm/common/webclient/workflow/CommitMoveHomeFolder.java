/*
 * Commits an approved request to move a user's home folder to a new share and point the account at
 * it. It reads the target path, the drive letter and a retain flag from the request inputs, and
 * builds the new folder path from the old folder's last segment. The folder is copied with
 * moveFolder, and then homeDirectory and homeDrive are updated with modifyUser. If the attribute
 * update fails, the new copy is deleted again; if it succeeds and retain is off, the old folder is
 * deleted. The accumulated message goes to the audit and is returned.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.formats.UserModificationFormatUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class CommitMoveHomeFolder extends WorkFlowCommitListener{

	public CommitMoveHomeFolder() {
		  this.reportId = ReportsUtil.PROFILE_USER_MGMT_REPORT_ID.intValue();
	  }
	@Override
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,
			AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj) {
		domainName=(String)result.get(1143);
		// These attribute names are handed to modifyUser unchanged. The list is not used anywhere
		// else in this class.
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
	    // Copy of the result values as a Hashtable, used only by getFormattedValue to fill in the
	    // new path.
	    resultHash.putAll(result);
	    ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
		String path = new String();
		String drive = new String();
		boolean retainHomeFolder = false;
		// Only multi-valued inputs are read, and options with an empty value are skipped. Labels
		// match ignoring case, so "Retain" with value "TRUE" sets retainHomeFolder. This loop sits
		// outside the try block below.
		for(AdmpInput admpInput: inputsDetails) {
			if(admpInput.getIsMultiple()) {
				ArrayList<FcOption> inputValue = admpInput.getMultipleInput();				
				for(FcOption fcOption: inputValue) {
					if(!fcOption.getValue().equals("")) {
						String text = fcOption.getLabel();
						if (text.equalsIgnoreCase("retain")) {
							if(fcOption.getValue().equalsIgnoreCase("true")) {
								retainHomeFolder = true;
							}
						} else if(fcOption.getLabel().equalsIgnoreCase("drive")) {
							drive = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("path")) {
							path = fcOption.getValue();
						}
					}
				}
			}
		}
		StringBuffer message = new StringBuffer();
		try {
			String sid = getValue(result, Integer.valueOf(1144));
			String dn = getValue(result, Integer.valueOf(1004));
			boolean homefolder = false;
			boolean profilePath = false;
			boolean moveSuccess = false;
			boolean v2Exists = false;
			String value2 =new String();
			String task = new String();
			String moveto = path;
			String movefrom = "";
	        homefolder = true;
	        // The current home folder, read from key 1042. It may be empty when the user has none.
	        movefrom = getValue(result, 1042);
	        String value = moveto;
	        if (!moveto.endsWith("\\")) {
	          value = moveto.concat("\\");
	        }
	        // Appends the last segment of the old path to the target and drops a trailing '$'. For
	        // example, target "\\srv\home" and old folder "\\old\share\jdoe$" give
	        // "\\srv\home\jdoe". With an empty old path, lastIndexOf returns -1, so the whole
	        // empty string is appended and value2 equals the target.
	        value2 = value.concat(movefrom.substring(movefrom.lastIndexOf('\\') + 1));
	        if (value2.endsWith("$")) {
	          value2 = value2.substring(0, value2.length() - 1);
	        }
	        value2 = UserModificationFormatUtil.getFormattedValue(value2, resultHash,
	                this.domainName, "");
	        String validPathMsg = "";
	        // A non-empty validation message stops the move and clears homefolder. As profilePath
	        // is never set in this method, no audit entry is written in this case.
	        if (!movefrom.equals("") && movefrom.length() != 0
	                && !(validPathMsg = MgmtUtil.checkForValidPath(movefrom, value2, rb)).equals("")) {
	            message = message.append(validPathMsg);
	            homefolder = false;
	        } else if (!movefrom.equals("") && movefrom.length() != 0 && movefrom.startsWith("\\\\")) {	
	          try {
	            ADHandlerForMgmt.moveFolder(this.domainName, loginId, movefrom, value2);
	            // Records that the copy exists, so the outer catches know whether the new folder
	            // must be removed.
	            moveSuccess = true;
	            //modify homefolder path
	            ArrayList setAttributeList = new ArrayList();
	            Properties p = new Properties();
	            p.put("ATTRIB_LDAP_NAME", "homeDirectory");
	            p.put("ATTRIB_VALUE", value2);
	            p.put("ATTRIB_VALUE_COUNT", new Long(1));
	            // Both attributes are sent as single values with data handler type 3. The drive is
	            // sent even when no drive input was given, in which case it is an empty string.
	            p.put("DATA_HANDLER_TYPE", new Long(3L));
	            setAttributeList.add(p);
	            Properties p1 = new Properties();
	            p1.put("ATTRIB_LDAP_NAME", "homeDrive");
	            p1.put("ATTRIB_VALUE", drive);
	            p1.put("ATTRIB_VALUE_COUNT", new Long(1));
	            p1.put("DATA_HANDLER_TYPE", new Long(3L));
	            setAttributeList.add(p1);
	            try {
	              ADHandlerForMgmt
	                      .modifyUser(this.domainName, loginId, sid, dn, setAttributeList,
	                              new ArrayList(), attributeList, null);

	              if (homefolder) {
	                message.append(rb
	                        .getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.successfully_moved_homefolder"));
	              }
	              // The old folder is deleted only after both the copy and the attribute update
	              // succeed. A failed delete only adds a warning to the success message.
	              if (homefolder && !retainHomeFolder) {
	            		boolean homeDeleteStatus = true;
	            		homeDeleteStatus = deleteSharedFolder(false, movefrom, this.domainName, loginId);
	            		 if (!homeDeleteStatus) {
	                     message.append(rb
	                             .getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_delete"));
	            		 }
	              }
	            } catch (LocalizedException le) {
	              // The attribute update failed after the copy, so the new folder is deleted to
	              // leave the account pointing at its old home.
	              if (homefolder) {
	                deleteSharedFolder(false, value2, this.domainName, loginId);
	              }
	              if (homefolder) {
	                message = message
	                        .append(MessageFormat
	                                .format(
	                                        rb
	                                                .getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_homefolder"),
	                                        le.getMessage(rb)));
	              }
	            } catch (Exception e) {
	              if (homefolder) {
	                deleteSharedFolder(false, value2, this.domainName, loginId);
	              }
	              if (homefolder) {
	                message = message
	                        .append(MessageFormat
	                                .format(
	                                        rb
	                                                .getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.error_modifying_homefolder"),
	                                        e.getMessage()));
	              }
	            }
	          } catch (LocalizedException le) {
                // Reached when moveFolder itself throws. The new path is deleted only if the move
                // had completed first.
                if (moveSuccess) {
                    deleteSharedFolder(false, value2, this.domainName, loginId);
                }
                if (homefolder) {
                    message = message
                            .append(MessageFormat
                                    .format(
                                            rb
                                                    .getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_homefolder"),
                                            le.getMessage(rb)));
                }
            } catch (Exception e) {
                if (moveSuccess) {
                    deleteSharedFolder(false, value2, this.domainName, loginId);
                }
                if (homefolder) {
                    message = message
                            .append(MessageFormat
                                    .format(
                                            rb
                                                    .getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_homefolder"),
                                            e.getMessage()));
                }
            }
        } else {
            if (homefolder) {
                message
                        .append(rb
                                .getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.unable_move_user_does_not_have_homefolder"));
            }
        }
			String modifiedMoveFrom = movefrom;
			String retainedText = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.folder_retained");
			String deletedText = rb.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.folder_deleted");
			// The audit's source text says retained or deleted based on the retain option alone,
			// not on whether deleteSharedFolder succeeded.
			if (homefolder) {
				task = rb.getString("admp.mgmt.user_mgmt.move_homefolders.mgmtname.move_home_folders");
				if (movefrom == null || movefrom.equals("")) {
					modifiedMoveFrom = rb
							.getString("admp.mgmt.user_mgmt.move_homefolders.statmsg.no_home_folder");
				} else {
					if (retainHomeFolder) {
						modifiedMoveFrom += " " + retainedText;
					} else {
						modifiedMoveFrom += " " + deletedText;
					}
				}
			}
			// True whenever the path check did not fail, because homefolder starts true and only
			// the validation branch clears it.
			if (profilePath || homefolder) {
	        TechAuditAPI.getInstance().auditMoveHomeFolder(loginId, task,
	            getValue(result, Integer.valueOf(1010)), this.domainName,
	            modifiedMoveFrom, moveto, drive, message.toString(),
	            (Long) audit_info.get("object_id"), auditDataObj, rb,profilePath);
	      }
		}
		catch(Exception e) {
			// Exceptions here are only printed, and the message collected so far is still
			// returned.
			e.printStackTrace();
		}
		
		return message.toString();
	}
	
	  /**
	   * Deletes a folder through DeleteUtil and, when v2Flag is set, first deletes the same path
	   * with ".V2" appended. It returns false only when neither deletion succeeded. Every call in
	   * this class passes false, so the result there is simply whether the folder itself was
	   * deleted.
	   */
	  public boolean deleteSharedFolder(boolean v2Flag, String directoryPath,
	          String domainName, Long loginId) {

	      Boolean isFolderDeleted = false;
	      Boolean isVistaFolderDeleted = false;
	      try {
	          if (v2Flag) {
	              //deletes v2 folder 
	              DeleteUtil.deleteFolder(directoryPath.concat(".V2"), domainName, loginId);
	              isVistaFolderDeleted = true;
	          }
	          //deletes the folder itself
	          File homeFile = new File(directoryPath);
	          DeleteUtil.deleteFolder(directoryPath, domainName, loginId);
	          isFolderDeleted = true;
	      } catch (LocalizedException le) {
	          isFolderDeleted = false;
	          le.printStackTrace();
	      } catch (Exception e) {
	          isFolderDeleted = false;
	          e.printStackTrace();
	      }
	      if (!isVistaFolderDeleted && !isFolderDeleted) {
	          return false;
	      }
	      return true;
	  }
}
