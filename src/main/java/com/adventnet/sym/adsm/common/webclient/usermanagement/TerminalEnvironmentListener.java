/*
 * Applies starting-program settings and three tsDeviceClient flags from a bulk form to one
 * directory user, and prepares a confirmation text for empty program fields. modifyUser checks a
 * domain-level permission. It then gates each form key by its own action permission plus the
 * delegated-OU check on the user's DN, building Properties entries for allowed keys and a denial
 * list for the rest. It passes the entries to ADHandler.setTerminalServiceProps and audits the
 * result. setEmptyFieldsMessage reads the form layout kept in the session and stores a request
 * attribute naming empty program fields.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.component.FcTsEnvironment;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class TerminalEnvironmentListener extends ModifyUserListener
{
	
	public TerminalEnvironmentListener()
	{
		this.reportId = new Integer(1016);
		this.isLayoutBulkMgmt = true;
		return;
	}
	
	public String modifyUser(Hashtable  result, ArrayList attributeList , ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj)
	{
		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		try{
			// Domain gate on action 1030; on denial it returns before anything is changed or
			// audited.
			if( ! ClientUtil.checkAuthorization( this.domainVsIds, domainName, new long[]{1030L})){
					return rb.getString("client.DomainAction.access_is_denied");
			}
			String sid = getValue(result, 1144);
			String dn =  getValue(result, 1004);
			String userName = getValue(result, 1006);
			// Set to false on every call that passes the domain gate, before any attribute work.
			this.isPostMgmtActionSyncNeeded=false;
			ModifyUserListener listener = (ModifyUserListener)bean.getListener();
		
			ArrayList setAttributeList = new ArrayList();
			
			if(layoutProps.get("tsInheritInitialProgram") != null){
				// The starting-program keys share one permission, action 1261, combined with the
				// delegated-OU check on dn.
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1261L, authObject);
				if((ClientUtil.checkAuthorization( this.domainVsIds, domainName, 1261L)) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
					String startProgramOption = (String)layoutProps.get("tsInheritInitialProgram");
					// "0" forwards tsIntialProgram and tsWorkingDir when present and sets the
					// inherit flag to "0". "1" clears both paths to "" and sets it to "1". Any
					// other value adds nothing and reports no denial.
					if(startProgramOption.equals("0")){
						if(layoutProps.get("tsIntialProgram") != null){
							Properties p = new Properties();
							String pgmFileName = (String)layoutProps.get("tsIntialProgram");
							p.put("ATTRIB_LDAP_NAME", "tsIntialProgram");
							if(pgmFileName.equals(""))
								pgmFileName = "";
							p.put("ATTRIB_VALUE",pgmFileName);
							setAttributeList.add(p);
						}
		
						if(layoutProps.get("tsWorkingDir") != null){
							Properties p1 = new Properties();
							String startIn = (String)layoutProps.get("tsWorkingDir");
							if(startIn.equals(""))
								startIn = "";
							p1.put("ATTRIB_LDAP_NAME", "tsWorkingDir");
							p1.put("ATTRIB_VALUE", startIn);
							setAttributeList.add(p1);
						}
						Properties p2 = new Properties();
						p2.put("ATTRIB_LDAP_NAME", "tsInheritInitialProgram");
						p2.put("ATTRIB_VALUE", "0");
						setAttributeList.add(p2);
					}
					else if(startProgramOption.equals("1")){
							Properties p = new Properties();
							p.put("ATTRIB_LDAP_NAME", "tsIntialProgram");
							p.put("ATTRIB_VALUE", "");
		
							Properties p1 = new Properties();
							p1.put("ATTRIB_LDAP_NAME", "tsWorkingDir");
							p1.put("ATTRIB_VALUE", "");
		
							Properties p2 = new Properties();
							p2.put("ATTRIB_LDAP_NAME", "tsInheritInitialProgram");
							p2.put("ATTRIB_VALUE", "1");
						
							setAttributeList.add(p);
							setAttributeList.add(p1);
							setAttributeList.add(p2);
					}
				}else{
					if( ! authErrorMsg.toString().isEmpty())
						authErrorMsg.append(", ");
					authErrorMsg.append( rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.starting_pgm") );
				}
			}
			String[] selectedAttributes = {"tsDeviceClientDrives","tsDeviceClientPrinters","tsDeviceClientDefaultPrinter"};
			// selectedAttributes, actionIds and actionName are parallel: index i pairs an
			// attribute with its permission id and its denial text key.
			long[] actionIds = {1294L,1295L,1296L};
			String[] actionName = {
				"admp.deleg.hdt_deleg.cre_role.action_name.ts_dc_drives",
				"admp.deleg.hdt_deleg.cre_role.action_name.ts_dc_printers",
				"admp.deleg.hdt_deleg.cre_role.action_name.ts_dc_def_printer"
			};
			for(int i=0;i<selectedAttributes.length;i++){
				if(layoutProps.get(selectedAttributes[i]) != null){
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionIds[i], authObject);
					if(ClientUtil.checkAuthorization( this.domainVsIds, domainName, actionIds[i]) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
						String value = (String)layoutProps.get(selectedAttributes[i]);
						// The flag is normalised: "1" stays "1", and any other value, e.g. "true"
						// or "", is sent as "0".
						if (value.equalsIgnoreCase("1")){
							value = "1";
						}
                        else{
							value = "0";
                        }
		
						Properties p = new Properties();
						p.put("ATTRIB_LDAP_NAME",selectedAttributes[i]);
						p.put("ATTRIB_VALUE",value);
						setAttributeList.add(p);
					}else{
						if( ! authErrorMsg.toString().isEmpty())
							authErrorMsg.append(", ");
						authErrorMsg.append ( rb.getString (actionName[i]) );
					}
				}
			}
			// The log shows userName under the SID/userName label; the update call below receives
			// userName, sid and dn together.
			logger.log(Level.INFO,"MODIFY USER, DOMAIN :  " + domainName + " SID/userName : " + userName+ " ATTRIBUTELIST : " +setAttributeList);
			try{
				if(setAttributeList.size() != 0){				
					ADHandler.setTerminalServiceProps(domainName, loginId, userName,  setAttributeList, sid, dn);
					if(message.length() == 0)
						message.append(rb.getString ("groupmanagement.messages.successfully_modified"));
					else
						message.insert(0, rb.getString ("groupmanagement.messages.successfully_modified_error") + " : ");
				}else{
					// Nothing present and authorized: no update call, and the message starts with
					// the unable-to-modify text.
					message.insert(0, rb.getString("usermanagement.messages.unable_modify_user") + " : ");
				}			
			}catch(LocalizedException le){
				// A failure replaces the message with unable-to-modify text plus the exception
				// message; denied actions are still appended afterwards.
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+le.getMessage(rb));
			}catch(Exception e){ 
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+e.getMessage());
			}
			if( ! authErrorMsg.toString().isEmpty()){
				message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"),authErrorMsg.toString()) );
			}
			// The audit runs after both success and a caught update failure, recording
			// setAttributeList and the final message. It is skipped only when the domain gate
			// denies or an earlier exception reaches the outer catch.
			TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString ("admp.mgmt.user_mgmt.ts_env.mgmtname.terminal_service_env_attribs"),getValue(result,1010), domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return message.toString();
	}
	 
	/**
	 * Builds a confirmation prompt for bulk modification of the program field. It reads
	 * FcExecuteFormBean from the session and loads its layout into a new FcFormDataContainer, then
	 * looks up field 40072. Only when that field's bulk flag equals 2 and its component is enabled
	 * does it collect the names of empty entries. Both empty gives "program name,start-in name"
	 * joined by a comma. Any exception, e.g. a missing session bean, is printed and no attribute
	 * is set.
	 */
	public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean){
		try{
		String emptyFields="";
		HttpSession session = request.getSession();
		FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
		FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
			fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
			FcLayoutField fcLayoutField = fcFormDataContainer.get(40072L);
			if(fcLayoutField != null && fcLayoutField.getIsEnabledForBulkModification() == 2){
				FcTsEnvironment  fcTsEnvironment =(FcTsEnvironment)fcLayoutField.getIComponent();
				if(fcTsEnvironment.getIsEnabled()){
					String programFileName = fcTsEnvironment.getProgramFileName();
					String startInPath = fcTsEnvironment.getStartInPath();
					if(programFileName == null || programFileName.equals(""))
						emptyFields = rb.getString ("admp.mgmt.user_mgmt.cre_single_user.attribname_pgm_file_name");
					if(startInPath == null || startInPath.equals(""))	
						emptyFields = emptyFields +( emptyFields.equals("")? "":",")+rb.getString ("admp.mgmt.user_mgmt.cre_single_user.attribname_start_in");
				}
			}
		// The request attribute is set only when at least one field was empty, so a page can test
		// for its presence.
		if(!emptyFields.equals("")){
			
				emptyFields= MessageFormat.format(rb.getString("admp.mgmt.common.confirm.blank_values_cleared_in_ad_want_to_continue"),emptyFields);
				request.setAttribute("emptyFields",emptyFields);
		}
		}
		catch(Exception e){
		e.printStackTrace();
		}
	 
	}
}
