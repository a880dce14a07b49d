/*
 * Starts an export of the target user's Exchange mailbox to a file path taken from the action
 * settings. After init, the mail server is resolved from homeMDB. A path containing % placeholders
 * is filled in from the user's General and Account properties and created if it is missing.
 * DeleteUtil.exportMailbox is then asked to run a uniquely named request, and an empty returned
 * message counts as a started export. The configured path is audited after the try, so it is
 * recorded whether or not the export ran.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteNamingFormat;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/*Export user mailbox action*/
public class IMExportUserMailBoxHandler extends ADMPIMBlockAction{

	public void execute(HashMap inputMap, Properties actionStatus){
		try {
			reportID = ReportsUtil.EXPORT_MAILBOX_EXCHANGE;
			init(inputMap, actionStatus, this.getClass().getName());
			// When present, this audit object id is passed on in exportProps as AUDIT_OBJECT_ID.
			Long auditObjId = macroParser.getAuditObjId();
			Properties exchangeServerProp = (Properties) actionProps.get("ExchangeServer");
			if(exchangeServerProp == null){
                executionStatus = 2;
				throw new LocalizedException("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox");
			}
			String homeMDB = (String)exchangeServerProp.get("homeMDB");
			if (homeMDB != null){
				String mailServer = DeleteUtil.getMailServer(domainName, homeMDB);
				boolean	usePowershell = ExchangeUtil.checkExchange2007(mailServer);
				// Several spellings of the logon-name key all map to sAMAccountName, so a path
				// template using any of them resolves. The later putAll calls overwrite these keys
				// if General or Account also hold them.
				Properties ldapProperties = new Properties();
				ldapProperties.setProperty("sAMAccountName", sAMAccountName);
				ldapProperties.setProperty("userName", sAMAccountName);
				ldapProperties.setProperty("username", sAMAccountName);
				ldapProperties.setProperty("LogonName", sAMAccountName);
				ldapProperties.setProperty("logonName", sAMAccountName);
				ldapProperties.putAll((Properties) actionProps.get("General"));
				ldapProperties.putAll((Properties) actionProps.get("Account"));
				boolean folderExists = true;
				String filePath =  (String)actionProps.get("export_user_mailbox_path");
				// Paths without % are used as given and are neither checked nor created here.
				if (filePath.contains("%")) {
					filePath = FcExecuteNamingFormat.getFormatValue(filePath, null, ldapProperties);
					try {
						File folder = new File(filePath);
						if (!folder.exists()) {
							// A failed folder creation does not fail the action: a false return or
							// a LocalizedException sets folderExists to false, and the export call
							// is then skipped.
							folderExists = ADHandler.createFolder(domainName,
									executedBy, filePath);
						}
					} catch (LocalizedException ex) {
						ex.printStackTrace();
						folderExists = false;
					}
				}
				String batchName = "ADMP_EXPORT_" + System.currentTimeMillis();
				Properties exportProps = new Properties();
				exportProps.put("filePath", filePath);
				exportProps.put("batchName", batchName);
				exportProps.put("isMailboxDelete", "false");
				exportProps.put("isMailboxDisable", "false");
				// Example: sAMAccountName user1 in domain corp.local gives user1_corp_local_
				// followed by the current milliseconds. When sAMAccountName is null, the name
				// taken from dn is used instead.
				String requestName = ((sAMAccountName == null) ? StrUtil
						.getNameFromDN(dn) : sAMAccountName);
				requestName += "_" + domainName.replace(".", "_");
				requestName += "_" + System.currentTimeMillis();
				exportProps.put("requestName", requestName);
				if(auditObjId != null){
					exportProps.put("AUDIT_OBJECT_ID", auditObjId);
        }
				if (folderExists) {
					executionStatusMsg = DeleteUtil.exportMailbox(mailServer,
							domainName, homeMDB, executedBy, objectGUID, 
							CommonUtil.escapeDN(dn), exportProps, usePowershell,rb,rb.getString("admp.common.text.orchestration"));
        }
				blockAuditProps.put("admp.auto.mgmt_profile.orchestration_template.folder_path",filePath);
				// An empty message means the export call raised no error, so the export is
				// reported as started.
				if (executionStatusMsg.isEmpty()) {
					executionStatusMsg = rb.getString("admp.mgmt.user_mgmt.disable_mailbox.statmsg_successfully_started_export_mailbox");
					executionStatus = 2;
        }
				sIMFLogger.log(Level.INFO, "Export User Mailbox - Export Message: {0}", executionStatusMsg);
			}else{
                executionStatus = 2;
				executionStatusMsg = "admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox";

			}
		}
		catch (LocalizedException ex) {
			ex.printStackTrace();
    		sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg= ex.getMessage();
		}
		catch (Exception ex) {
			ex.printStackTrace();
    		sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		//Auditing the exported path
		Properties auditProp = new Properties();
		auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.reports_export.pageheader.exported_at"));
		// The audit uses the raw configured value, not the path produced after placeholder
		// substitution.
		auditProp.put("ATTRIB_VALUE",(String)actionProps.get("export_user_mailbox_path"));
		auditAttributesList.add(auditProp);
		
		windUp(actionStatus);
	}
}
