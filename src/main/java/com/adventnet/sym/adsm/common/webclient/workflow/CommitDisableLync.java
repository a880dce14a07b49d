/*
 * Disables a user for Lync by writing FALSE to msRTCSIP-UserEnabled through
 * ADHandlerForMgmt.modifyUser. The Lync server is found through the user's pool, which is looked
 * up by the OBJECT_GUID entry. When no server is found, the change is skipped and an error message
 * is built instead. The result is audited and then recorded through updateResult with an empty
 * GUID.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class CommitDisableLync extends WorkFlowCommitListener{

	public CommitDisableLync() {
		reportId = ReportsUtil.ENABLE_DISABLE_LYNC_USER_REPORT_ID.intValue();
	}

	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,
			AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
		StringBuffer message = new StringBuffer();
		// Starts as false and is set when any step, including the outer catch, fails.
		Boolean errorOccurred = Boolean.FALSE;
		try {
			domainName = (String) result.get(1143);
			final String sid = getValue(result,Integer.valueOf(1144));
			final String distinguishedName = getValue(result,Integer.valueOf(1004));
			final String logonName = getValue(result,Integer.valueOf(1180));
			String format = "sip:%mail%";
			String lyncServer = "";
			String objectId = (String) result.get("OBJECT_GUID");
			String poolName = UserHandler.getPoolName(objectId);
			// A null pool or a pool of "-" leaves lyncServer empty, which sends the request to the
			// no-server error branch.
			if((poolName != null) && !(poolName.equals("-"))){
				lyncServer = LCSServerHandler.getLCSServer(poolName);
			}
			ArrayList setAttributeList = new ArrayList();
			// A single attribute descriptor: one value, FALSE, for msRTCSIP-UserEnabled, mapped to
			// the LCS_ENABLED column. The numeric control and handler codes are passed as they
			// are.
			Properties p = new Properties();
			p.put("ATTRIB_VALUE_COUNT", new Long(1));
			p.put("ATTRIB_COLUMN_NAME", "LCS_ENABLED");
			p.put("DW_CONTROL_CODE", new Long(2));
			p.put("ATTRIB_LDAP_NAME", "msRTCSIP-UserEnabled");
			p.put("DATA_HANDLER_TYPE", new Long(3));
			p.put("ATTRIB_VALUE", "FALSE");
			setAttributeList.add(p);
			try {
				if(!lyncServer.isEmpty()){
					// The descriptor goes in as the set list with an empty second list, together
					// with the inherited attributeList.
					ADHandlerForMgmt.modifyUser(domainName, loginId, sid, distinguishedName, setAttributeList, new ArrayList(), attributeList, null);
					message.append(rb.getString("admp.reports.user_reports.heading.lync_disabled_successfully"));
				}else{
					errorOccurred = Boolean.TRUE;
					message = message.append(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_disable_lync") + rb.getString("admp.mgmt.user_mgmt.cre_template.text_no_lync_servers_found"));
				}
			} catch (LocalizedException le) {
				// The failure prefix and the exception text are appended. Nothing was appended
				// before this point, because the success text is added only after modifyUser
				// returns.
				message = message.append(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_disable_lync") + le.getMessage(rb));
				errorOccurred = Boolean.TRUE;
			} catch (Exception e) {
				message = message.append(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_disable_lync") + e.getMessage());
				errorOccurred = Boolean.TRUE;
			}
			// The audit records the attempted change together with the final message, whether or
			// not the change succeeded.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.reports.report_actions.create_request.options.disable_lync"),getValue(result,Integer.valueOf(1010))
					,domainName, setAttributeList,new ArrayList(),new ArrayList(), message.toString(),(Long) audit_info.get("object_id"), auditDataObj, rb);
			
		} catch (Exception e) {
			e.printStackTrace();
			errorOccurred = Boolean.TRUE;
		}
		updateResult("",message.toString(),errorOccurred);
		return message.toString();
	}
}
