/*
 * Turns a Microsoft 365 mailbox's automatic reply on, on a schedule, or off. It builds an Exchange
 * Online PowerShell command from form input and runs it through the queued executor. execute calls
 * initialize, then getCmdScript, reads the returned Hashtable as JSON, and picks a success or
 * error message from its IS_ERROR flag. getCmdScript parses label/value pairs, chooses command
 * parameters from flag values, and records audit properties along the way. It then runs the
 * command and returns the executor's result.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.O365AutoReplyMacro;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMM365AutoReply extends IMM365BlockAction {
	@Override
	public void execute(HashMap input, Properties status) {
		Hashtable resultData = new Hashtable();
		String cmdScript = "";
		ArrayList disableBuiltInUserLicenseList = new ArrayList();
		String attributeName = null;
		String attributeValue = null;
		String taskName = "";
		String objectId = "";
		String upn = "";
		try {
			// initialize throws a LocalizedException when actionProps holds M365_ERR, and the
			// matching catch below uses its message as the status.
			initialize(input, status);
			resultData = getCmdScript(input);
			if (resultData != null) {
				try {
					// IS_ERROR must be a Boolean and ERROR_MESSAGE a resource key. Otherwise the
					// inner catch reports the whole result table's text instead.
					JSONObject response = new JSONObject(resultData);
					if ((Boolean)(response.get("IS_ERROR"))) {
						executionStatusMsg = "\n" + rb.getString("admp.admin.custom_settgs.del_policy.o365_error") + " " + rb.getString((String)(response.get("ERROR_MESSAGE")));
					} else {
						executionStatusMsg = "\n" + rb.getString("admp.workflow.create_request.auto_reply.success_message");
						// Status 2 is set only when the executor reports no error.
						executionStatus=2;
					}
				} catch(Exception e) {
					executionStatusMsg = "\n" + rb.getString("admp.admin.custom_settgs.del_policy.o365_error") + " " + rb.getString(String.valueOf(resultData));
					e.printStackTrace();
				}
			}
			sIMFLogger.log(Level.INFO,"Mailbox auto reply in M365 - Status Message: {0}",executionStatusMsg);
		} catch (LocalizedException ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
			executionStatusMsg = ex.getMessage();
		} catch (Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
			// For generic failures, the M365_ERR value from actionProps is preferred over the
			// fixed exception key.
			if (actionProps.get("M365_ERR") != null) {
				executionStatusMsg = (String)(actionProps.get("M365_ERR"));
			} else {
				executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
			}
		}
		// Runs after getCmdScript has filled blockAuditProps and before windUp.
		setDelegationAuditPropsFromBlockAuditProps();
		windUp(status);
	}

	/**
	 * Builds and runs the command only when input has a mailbox_auto_reply entry. Otherwise, or if
	 * any exception is printed, it returns the empty table it started with.
	 */
	public Hashtable getCmdScript(HashMap input) {
		String cmdScript = "";
		String taskName = "";
		Hashtable resultData = new Hashtable();
		try {
			if (input.containsKey("mailbox_auto_reply")) {
				// The entry is a JSON array of label/value objects. Non-string values go through
				// String.valueOf, so a boolean true is stored as the text "true" and still passes
				// the equalsIgnoreCase checks below.
				JSONArray inputList = new JSONArray((String)input.get("mailbox_auto_reply"));
				HashMap<String, String> inputDetails = new HashMap<String, String>();
				for (int i = 0; i < inputList.length() ; i++) {
					JSONObject json = inputList.getJSONObject(i);
					if (json.has("value") && (json.get("value") instanceof String)) {
						inputDetails.put((String)json.get("label"), (String)json.get("value"));
					} else {
						inputDetails.put(String.valueOf(json.get("label")), String.valueOf(json.get("value")));
					}
				}

				HashMap result = new HashMap();
				// objectGuid and objectID are the only values offered to macro parsing and format
				// substitution for both messages.
				result.put("objectGuid", input.get("objectGuid"));
				result.put("objectID", input.get("o365UserObjectId"));
				reportID = 12030;
				// The identity is the escaped, quoted M365 object id. Each parameter appended
				// later ends with a space, so the pieces stay separated.
				cmdScript = "Set-MailboxAutoReplyConfiguration -Identity \"" + CommonUtil.getPowerShellEscapedValue((String)(input.get("o365UserObjectId"))) + "\" ";
				taskName = "admp.reports.report_actions.create_request.options.mailbox_auto_reply";
				// Only "send" in any letter case enables replies. Any other value takes the
				// Disabled branch, which also clears both messages with $null.
				if (inputDetails.get("IsSendAutoReply").equalsIgnoreCase("send")) {
					blockAuditProps.put("admp.workflow.create_request.auto_reply.auto_reply_state", "Enabled");
					Hashtable r = new Hashtable();
					r.putAll(result);
					String insideMsg = inputDetails.get("InsideMessage");
					// The inside message is macro-parsed first and then format-substituted, both
					// against r, and is escaped before quoting.
					insideMsg = O365AutoReplyMacro.parseMacro(insideMsg,rb,r,tenantId);
					insideMsg = FormatClientUtil.getFormatValueForCustomScript(insideMsg, r, domainName, "");
					cmdScript = cmdScript + "-InternalMessage \"" + CommonUtil.getPowerShellEscapedValue(insideMsg) + "\" ";
					blockAuditProps.put("admp.mgmt.user_automation.auto_reply.inside_msg",insideMsg);

					if (inputDetails.get("IsAutoReplyTimeBased").equalsIgnoreCase("true")) {
						SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Date, hour and minute are joined as "yyyy-MM-dd HH:mm" and printed again
						// with seconds. For example, StartHr "9" and StartMin "5" give a time part
						// of "09:05:00".
						String startTime = outputFormat.format(inputFormat.parse(inputDetails.get("ReplyStartDate") + " " + inputDetails.get("StartHr") + ":" + inputDetails.get("StartMin")));
						String endTime = outputFormat.format(inputFormat.parse(inputDetails.get("ReplyEndDate") + " " + inputDetails.get("EndHr") + ":" + inputDetails.get("EndMin")));
						cmdScript = cmdScript + "-AutoReplyState Scheduled -StartTime \"" + CommonUtil.getPowerShellEscapedValue(startTime)+"\" -EndTime \"" + CommonUtil.getPowerShellEscapedValue(endTime) + "\" ";
						blockAuditProps.put("admp.workflow.robo_requester.history.start_time",startTime);
						blockAuditProps.put("admp.mgmt.user_automation.auto_reply.end_time",endTime);
					} else {
						cmdScript = cmdScript + "-AutoReplyState Enabled ";
					}

					if (inputDetails.get("IsSendOutsideMsg").equalsIgnoreCase("true")) {
						// Excluding senders limits the external audience to Known; otherwise it is
						// All.
						if (inputDetails.get("IsSendExcludeSenders").equalsIgnoreCase("true")) {
							blockAuditProps.put("admp.workflow.create_request.auto_reply.send_exclude_contacts", "Enabled");
							cmdScript = cmdScript + "-ExternalAudience Known ";
						} else {
							blockAuditProps.put("admp.workflow.create_request.auto_reply.send_exclude_contacts", "Disabled");
							cmdScript = cmdScript + "-ExternalAudience All ";
						}

						String outsideMsg = inputDetails.get("OutsideMessage");
						outsideMsg = O365AutoReplyMacro.parseMacro(outsideMsg,rb,r,tenantId);
						outsideMsg = FormatClientUtil.getFormatValueForCustomScript(outsideMsg,r,domainName,"");

						cmdScript = cmdScript + "-ExternalMessage \"" + CommonUtil.getPowerShellEscapedValue(outsideMsg) + "\" ";
						blockAuditProps.put("admp.mgmt.user_automation.auto_reply.outside_msg",outsideMsg);
					} else {
						// Without an outside message, both the external audience and the external
						// message are explicitly cleared.
						cmdScript = cmdScript + "-ExternalAudience None -ExternalMessage $null ";
					}
				} else {
					cmdScript = cmdScript + "-AutoReplyState Disabled -InternalMessage $null -ExternalMessage $null ";
					blockAuditProps.put("o365.reports.col_name.auto_reply_state", "Disabled");
				}

				// The finished command runs on the Exchange Online queue for tenantId with no
				// extra arguments.
				resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommandInQueue(cmdScript, tenantId, new String[]{}, rb);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return resultData;
	}
}
