/*
 * Builds the rows of a directory object's property view, and fills the data those rows are read
 * from. getUICustomizedValues walks the attributes of one category, labels each through the
 * resource bundle, and turns the raw value from resultData, or from terminal properties, into
 * display text; some attributes expand into several rows. getExchangeAttrVals and
 * getBitLockerAttrVals put multi-valued data into resultData under attribute-id keys for that walk
 * to read. getManagerDetails and getSendOnBehalfUserNames run lookups for single attributes during
 * the walk. refreshADExplorerAttrData starts a domain data refresh, and getUICustomizedData trims
 * member lists in report rows to a short preview. Errors are printed and each method returns
 * whatever it had built.
 */
package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.UserAccountControl;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the one static field is the lazily built skip list.
 */
public class ADExplorerHandler {

	/**
	 * Filled by skipADExplorerAttributes on its first call and shared by every later call; it
	 * holds boxed Integer ids, so contains only matches Integer arguments.
	 */
	private static ArrayList toBeSkippedAttrList = null;

	public ADExplorerHandler() {
	}

	/**
	 * Returns true for attribute ids that get no row of their own. Several of them are read
	 * instead as companions inside another attribute's branch of getUICustomizedValues: 1086 under
	 * 1087, 1093 to 1095 under 1080, 1226 under 1096, 1174 under 1110, 1172 and 1173 under 1111,
	 * and 3102 under 3037.
	 */
	private static boolean skipADExplorerAttributes(Integer attribId) {
		// The list is built once, on the first call, and reused after that.
		if (toBeSkippedAttrList == null) {
			toBeSkippedAttrList = new ArrayList();
			toBeSkippedAttrList.add(1086);
			toBeSkippedAttrList.add(1093);
			toBeSkippedAttrList.add(1094);
			toBeSkippedAttrList.add(1095);
			toBeSkippedAttrList.add(1226);
			toBeSkippedAttrList.add(1174);
			toBeSkippedAttrList.add(1172);
			toBeSkippedAttrList.add(1173);
			toBeSkippedAttrList.add(3102);
			toBeSkippedAttrList.add(3103);
			toBeSkippedAttrList.add(3104);
		}

		if (toBeSkippedAttrList.contains(attribId)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a list of rows. Each row is an ArrayList whose first cell is the localized label;
	 * later cells hold the display value and, for some attributes, a marker string plus a
	 * Properties or list payload. attributeHash must map categoryId to an ArrayList of attribute
	 * Properties carrying ATTRIB_ID, ATTRIB_LDAP_NAME and ATTRIB_DISP_NAME. resultData holds raw
	 * values keyed by the attribute id as a string.
	 */
	public static ArrayList getUICustomizedValues(Integer categoryId, JSONObject resultData, Hashtable attributeHash, AdventNetResourceBundle rb, Long loginId, Properties terminalProps, String domainName, boolean fromExport, boolean allowLAPSPwdExport) {
		// row is reused across branches; several branches add a row and start a fresh one, leaving
		// the last row to be finished by the common append at the end of the loop.
		ArrayList rowsList = new ArrayList();
		ArrayList row = null;

		try {

			// A categoryId absent from attributeHash gives null here, and the exception that
			// follows leaves rowsList empty.
			ArrayList attributeList = (ArrayList) attributeHash.get(categoryId);
			for (int i = 0; i < attributeList.size(); i++) {
				Properties attributeProp = (Properties) attributeList.get(i);
				Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");

				if(skipADExplorerAttributes(attribId)){
					continue;
				}
				// Password attributes are exported only when allowed or for the admin login
				if (attribId.equals(3045) || attribId.equals(3051) || attribId.equals(3050)) {
					// The restriction applies only to exports; the on-screen view handles these
					// values further down by masking them.
					if(fromExport) {
						if(!allowLAPSPwdExport && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
						{
							continue;
						}
					}
				}
				String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
				row = new ArrayList();
				// For this fixed set of ids, and for 1090 only in category 42, the label key is
				// looked up in displayNameHash by attribute id. Every other attribute is looked up
				// by its LDAP name, falling back to the stored display name.
				if (attribId.intValue() == 8001 || attribId.intValue() == 3001 || attribId.intValue() == 3009 || attribId.intValue() == 2047 || attribId.intValue() == 1034 || attribId.intValue() == 1010 || (attribId.intValue() == 1090 && categoryId.intValue() == 42)) {
					row.add(rb.getString(ADExplorerConstants.displayNameHash.get(attribId).toString()));
				} else {
					if (ADExplorerConstants.displayNameHash.containsKey(ldapName)){
						row.add(rb.getString(ADExplorerConstants.displayNameHash.get(ldapName).toString()));
					}
					else {
						// Only one of each pair is kept, chosen by resultData's isDSRMPassword
						// flag: when it is true, 3051 and 3055 are dropped; when it is false or
						// absent, 3050 and 3054 are dropped. The check sits only in this branch,
						// so it applies just to attributes labelled from ATTRIB_DISP_NAME.
						if(((attribId.equals(3051) || attribId.equals(3055)) && resultData.optBoolean("isDSRMPassword")) || ((attribId.equals(3050) || attribId.equals(3054)) && resultData.optBoolean("isDSRMPassword") == false))
						{
							continue;
						}
						row.add(rb.getString(attributeProp.get("ATTRIB_DISP_NAME").toString()));
					}
				}

				Object value = null; 
				// Categories 48, 49 and 50, and attributes 1126 and 1120 of category 35, take
				// their values from terminalProps rather than from resultData.
				if (categoryId.intValue() == 48 || categoryId.intValue() == 49 || categoryId.intValue() == 50 || (categoryId.intValue() == 35 && (attribId.intValue() == 1126 || attribId.intValue() == 1120))) {
					// With no terminal properties, each such attribute shows not applicable. 8027
					// and 3037 are still kept out of the list here, matching the rule at the end
					// of the loop.
					if(terminalProps == null || terminalProps.isEmpty()) {
						row.add(rb.getString("admp.common.text.not_applicable"));
						if (attribId.intValue() != 8027 && attribId.intValue() != 3037) {
							rowsList.add(row);
						}
						continue;
					}
					// In category 35, 1126 only reports whether an initial program is set; in the
					// terminal categories it is relabelled and shows the program text itself.
					if (attribId.intValue() == 1126 && categoryId.equals(35)) {
						value = "admp.ad_explorer.view_props.user.common.statmsg.disabled";
						if(terminalProps.get("tsIntialProgram") != null && !terminalProps.get("tsIntialProgram").toString().equals("")) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
						}
					} else if(attribId.intValue() == 1126 ) {
						value = "admp.common.text.not_applicable";
						// Discards the label built above and replaces it with the program-logon
						// label.
						row = new ArrayList();
						row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.program_logon"));
						if(terminalProps.get("tsIntialProgram") != null && !terminalProps.get("tsIntialProgram").toString().equals("")) {
							value = terminalProps.get("tsIntialProgram");
						}
					} else if(attribId.intValue() == 1120) {
						value = "admp.ad_explorer.view_props.user.common.statmsg.disabled";
						if(terminalProps.get("tsProfilePath") != null && !terminalProps.get("tsProfilePath").toString().equals("")) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
						}
					} else if(attribId.intValue() == 1127) {
						value = "admp.common.text.not_applicable";
						if(terminalProps.get("tsWorkingDir") != null && !terminalProps.get("tsWorkingDir").toString().equals("")) {
							value = terminalProps.get("tsWorkingDir");
						}
					} else if(attribId.intValue() == 1128) {
						value = "admp.ad_explorer.view_props.user.attrib_disp_name.client_not_connect_at_logon";
						// Drive, printer and default-printer mapping count as enabled only when
						// the property is exactly "1"; any other value, including absence, gives
						// the not-connected message.
						if(terminalProps.get("tsDeviceClientDrives") != null && terminalProps.get("tsDeviceClientDrives").toString().equals("1")) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
						}
					} else if(attribId.intValue() == 1129) {
						value = "admp.ad_explorer.view_props.user.attrib_disp_name.client_printer_not_connected_at_logon";
						if(terminalProps.get("tsDeviceClientPrinters") != null && terminalProps.get("tsDeviceClientPrinters").toString().equals("1")) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
						}
					} else if(attribId.intValue() == 1130) {
						value = "admp.ad_explorer.view_props.user.exch_props.statmsg.not_connected_default_client_printer";
						if(terminalProps.get("tsDeviceClientDefaultPrinter") != null && terminalProps.get("tsDeviceClientDefaultPrinter").toString().equals("1")) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
						}
					} else if(attribId.intValue() == 1131) {
						// A missing or non-numeric property shows as not applicable, here and for
						// 1132 and 1133.
						Integer val = parseIntOrNull(terminalProps.get("tsTimeOutSettingsDisConnections"));
						// The stored timeout is in milliseconds and is shown in whole minutes by
						// integer division: 1800000 becomes 30 and 90000 becomes 1, while 0 shows
						// never.
						if(val != null && val != 0) {
							Integer temp = (val) / (1000 * 60);
							value = temp + " (in Mins)";
						} else if (val != null && val == 0) {
							value = rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.never");
						} else {
							value = rb.getString("admp.common.text.not_applicable");
						}

					}
					else if(attribId.intValue() == 1132) {
						Integer val = parseIntOrNull(terminalProps.get("tsTimeOutSettingsConnections"));
						if(val != null && val != 0) {
							Integer temp = (val) / (1000 * 60);
							value = temp + " (in Mins)";
						} else if (val != null && val == 0) {
							value = rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.never");
						}
						else {
							value = rb.getString("admp.common.text.not_applicable");
						}
					}
					else if(attribId.intValue() == 1133) {
						Integer val = parseIntOrNull(terminalProps.get("tsTimeOutSettingsIdle"));
						if(val != null && val != 0) {
							Integer temp = (val) / (1000 * 60);
							value = temp + " (in Mins)";
						} else if (val != null && val == 0) {
							value = rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.never");
						}
						else {
							value = rb.getString("admp.common.text.not_applicable");
						}
					}
					else if(attribId.intValue() == 1135) {
						value = terminalProps.get("tsReConnectSettings");
						// Only "0" and "1" are mapped; anything else, including a missing
						// property, shows not applicable. The same holds for 1134 below.
						if(value != null && !value.toString().isEmpty() && value.toString().equalsIgnoreCase("0")) {
							value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.allow_from_any_client.allow_from_any_client");
						} else if(value != null && !value.toString().isEmpty() && value.toString().equalsIgnoreCase("1")) {
							value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.allow_from_any_client.allow_from_originating_client");
						} else {
							value = rb.getString("admp.common.text.not_applicable");
						}
					}
					else if(attribId.intValue() == 1134) {
						value = terminalProps.get("tsBrokenTimeOutSettings");
						if(value != null && !value.toString().isEmpty() && value.toString().equalsIgnoreCase("0")) {
							value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.allow_from_any_client.disconnect_session");
						} else if(value != null && !value.toString().isEmpty() && value.toString().equalsIgnoreCase("1")) {
							value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.allow_from_any_client.end_session");
						} else {
							value = rb.getString("admp.common.text.not_applicable");
						}
					}
					else if(attribId.intValue() == 1136) {
						// One shadow setting yields three rows. The first two are added here, and
						// the level-of-control row is finished by the common append below. "0"
						// disables shadowing. For "3" the rows read enabled, permission required
						// and view session; for "2" they read enabled, permission not required and
						// interact with session.
						String dataStr = (String) terminalProps.get("tsShadowSettings");
						if(dataStr != null && !dataStr.isEmpty() && dataStr.equals("0")) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.disabled";
						} else {
							value = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
						}
						row.add(rb.getString(value.toString()));
						rowsList.add(row);
						row = new ArrayList();
						row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.requires_user_permission"));
						if(dataStr != null && !dataStr.isEmpty() && (dataStr.equals("3") || dataStr.equals("1"))) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
						} else if(dataStr != null && !dataStr.isEmpty() && (dataStr.equals("2") || dataStr.equals ("4"))) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.disabled";
						} else {
							value = "admp.common.text.not_applicable";
						}
						row.add(rb.getString(value.toString()));
						rowsList.add(row);
						row = new ArrayList();
						row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.level_of_control"));
						if(dataStr != null && !dataStr.isEmpty() && (dataStr.equals("4") || dataStr.equals("3"))) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.view_users_session";
						} else if(dataStr != null && !dataStr.isEmpty() && (dataStr.equals("2") || dataStr.equals("1"))) {
							value = "admp.ad_explorer.view_props.user.common.statmsg.interact_with_session";
						} else {
							value = "admp.common.text.not_applicable";
						}
					}
					// Each terminal-category value passes through rb.getString here, including
					// values already localized above, so a branch may leave either a bundle key or
					// text.
					row.add(rb.getString(value.toString()));
				} 
				else {
					// Attributes absent from resultData leave value null.
					if(resultData.has(attribId.toString())){
						value = resultData.get(attribId.toString());
					}
					// A missing value shows not applicable, except for 1111, whose row also
					// depends on the companion ids 1172 and 1173 read in its own branch.
					if (value == null && attribId.intValue() != 1111) {
						row.add(rb.getString("admp.common.text.not_applicable"));
					} else {
						String dataStr = "" ;
						// For these ids, a distinguished-name value is rewritten through StrUtil
						// as its container path, a slash and its name. Empty and "-" values skip
						// this and fall through to the later checks.
						if (value != null && !value.equals("") && !value.equals("-")&&(attribId.intValue() == 8003 || attribId.intValue() == 1004 || attribId.intValue() == 3020 || attribId.intValue() == 2003 || attribId.intValue() == 10004 || attribId.intValue() == 3040 || attribId.intValue() == 2065 || attribId.intValue() == 19202)) {
							value = StrUtil.getContainerFlowFromDN(value.toString()) + "/" + StrUtil.getNameFromDN(value.toString());
						} else if ((ldapName.equalsIgnoreCase("whenCreated") || ldapName.equalsIgnoreCase("whenChanged") || ldapName.equalsIgnoreCase("ms-Mcs-AdmPwdExpirationTime")) && value.equals("-") == false) {
							value = value.equals(0L) ? "-" : DateTimeUtil.getDateFromFileTime(Long.valueOf(Long.parseLong(value.toString())), loginId);
						} else if ((attribId.intValue() == 20009 || attribId.intValue() == 20017) && value.equals("") == false && value.equals("-") == false) {
							// These two ids hold a numeric time that DateTimeUtil.formatDate
							// renders for the login; both "0" and 0L show "-".
							if(value.equals("0") || value.equals(0L)) {
								value = "-";
							} else {
								Long timeValue = Long.parseLong(value.toString());
								value = DateTimeUtil.formatDate(timeValue, loginId);
							}
						} else if (attribId.intValue() == 20010 && value.equals("") == false && value.equals("-") == false) {
							// The stored text "true", in any case, means suspended; any other text
							// shows active.
							if(value.toString().equalsIgnoreCase("true")) {
								value = rb.getString("admp.reports.gapps.text.user_status_suspended");
							} else {
								value = rb.getString("admp.reports.gapps.text.user_status_active");
							}
						} else if (attribId.intValue() == 1135 && value.equals("-") == false) {
							if(value.equals("0")) {
								value = "admp.ad_explorer.view_props.user.common.statmsg.allow_from_any_client.allow_from_any_client";
							} else if(value.equals("1")) {
								value = "admp.ad_explorer.view_props.user.common.statmsg.allow_from_any_client.allow_from_originating_client";
							}
						} else if (attribId.intValue() == 1134 && value.equals("-") == false) {
							if(value.equals("0")) {
								value = "admp.ad_explorer.view_props.user.common.statmsg.allow_from_any_client.disconnect_session";
							} else if(value.equals("1")) {
								value = "admp.ad_explorer.view_props.user.common.statmsg.allow_from_any_client.end_session";
							}
						} else if (attribId.intValue() == 1146) {
							// "-" and empty become an empty string; other values pass through
							// unchanged.
							dataStr = "" ;
							if (!value.toString().equalsIgnoreCase("-") && !value.toString().equalsIgnoreCase("")) {
								dataStr = value.toString() ;
							}
							value = dataStr;
						} else if (attribId.intValue() == 1081) {
							if(value.toString().isEmpty()) {
								value = "admp.ad_explorer.view_props.user.statmsg.nothing";
							}
						} else if (attribId.intValue() == 1119 && value.equals("") == false && value.equals("-") == false) {
							if(value.toString().equals("0")) {
								value = "admp.ad_explorer.view_props.user.statmsg.nothing";
							}
						} else if (attribId.intValue() == 1110 && value.toString().isEmpty() == false) {
							// The value is kept only when it is not "-" or "0". Otherwise
							// companion 1174 decides: any value there other than "-" or "0" shows
							// set-by-caller, and anything else shows nothing. For example, "0"
							// here with 1174 = "5" gives set-by-caller.
							dataStr = "";
							if (!value.toString().equals("-") && !value.toString().equalsIgnoreCase("0")) {
								dataStr = value.toString();
							}
							value = resultData.get("1174");
							if (dataStr.equals("") && value!= null && !value.toString().equals("-") && !value.toString().equalsIgnoreCase("0")) {
								dataStr = rb.getString("admp.ad_explorer.view_props.user.dialin.statmsg.set_by_caller");
							} else if (dataStr.equals("")) {
								dataStr = rb.getString("admp.ad_explorer.view_props.user.statmsg.nothing");
							}
							value = dataStr;
						} else if (attribId.intValue() == 1087) {
							// The value must be a JSONArray. A non-empty list shows
							// accept-only-from followed by the array's JSON text. Otherwise, a
							// non-empty companion 1086 list shows everyone-except followed by that
							// list. Failing both, the default key for accepting from everyone is
							// used.
							dataStr = "admp.deleg.hdt_deleg.cre_role.action_name.accept_msg_frm_everyone";
							if (((JSONArray) value).length() != 0) {
								dataStr = rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.accept_message_only_from") + " " + value;
							} else if (resultData.get("1086") != null && ((JSONArray) resultData.get("1086")).length() != 0) {
								dataStr = rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.accept_message_only_from_everyone_except") + " " + resultData.get("1086").toString();
							}
							value = dataStr;
						} else if (attribId.intValue() == 1080) {
							// "Yes" gives a single storage-limit row showing default values. Any
							// other value replaces the label row and emits three rows from
							// companions 1093, 1094 and 1095, each shown as unlimited when
							// missing, empty or "-". The first two are added here and the third is
							// finished by the common append.
							row = new ArrayList();
							if (value.equals("Yes")) {
								row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.storage_limit"));
								value = rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.default_values");
							} else {
								row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.issue_warning_at"));
								if (resultData.get("1093") != null && !resultData.get("1093").toString().equalsIgnoreCase("-") && !resultData.get("1093").toString().equalsIgnoreCase("")) {
									value = resultData.get("1093").toString();
								} else {
									value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.unlimited");
								}
								row.add(rb.getString(value.toString()));
								rowsList.add(row);
								row = new ArrayList();
								row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.prohibit_send_at"));
								if (resultData.get("1094") != null && !resultData.get("1094").toString().equalsIgnoreCase("-") && !resultData.get("1094").toString().equalsIgnoreCase("")) {
									value = resultData.get("1094").toString();
								} else {
									value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.unlimited");
								}
								row.add(rb.getString(value.toString()));
								rowsList.add(row);
								row = new ArrayList();
								row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.prohibit_send_and_receive_at"));
								if (resultData.get("1095") != null && !resultData.get("1095").toString().equalsIgnoreCase("-") && !resultData.get("1095").toString().equalsIgnoreCase("")) {
									value = resultData.get("1095").toString();
								} else {
									value = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.unlimited");
								}
							}
						}
						else if (attribId.intValue() == 3037 && value.equals("-") == false && value.equals("") == false) {
							// The status row is added right away, and this id is excluded from the
							// common append. Only on screen, and only when the status is the
							// enabled key, each entry of the list under 3102 adds three rows from
							// its name, reoveryGuid and recoverPassword fields.
							row.add(rb.getString(value.toString()));
							rowsList.add(row);
							if(fromExport == false && value.equals("admp.reports.user.customized_column_values.Enabled")) {
								JSONArray bitLockerDetails = (JSONArray) resultData.get("3102");
								for(int index = 0; index < bitLockerDetails.length(); index++) {
									JSONObject bitLockerDetail = (JSONObject) bitLockerDetails.get(index);
									row = new ArrayList();
									row.add(rb.getString("admp.popup.common.label_folder_name"));
									row.add(bitLockerDetail.get("name"));
									rowsList.add(row);
									row = new ArrayList();
									row.add(rb.getString("admp.common.attrib_disp_name.recov_guid"));
									row.add(bitLockerDetail.get("reoveryGuid"));
									rowsList.add(row);
									row = new ArrayList();
									row.add(rb.getString("admp.common.attrib_disp_name.recov_pass"));
									row.add(bitLockerDetail.get("recoverPassword"));
									rowsList.add(row);
								}
							}
						}

						else if (attribId.intValue() == 1096) {
							// Companion 1226 gives the period, or -1 when it is "-".
							int garbageCollPeriod = (resultData.get("1226")!= null && !resultData.get("1226").toString().equals("-")) ? Integer.parseInt(resultData.get("1226").toString()) : -1;
							dataStr = "admp.ad_explorer.view_props.user.exch_props.statmsg.default_values";
							// "No" writes the period into the current row, adds that row, and
							// starts a second row labelled do-not-delete-until-backed-up whose
							// value is enabled. Otherwise the single row shows the period when
							// known, or default values. For example, 1226 = "14" with "Yes" shows
							// 14.
							if (value.equals("No")) {
								dataStr = garbageCollPeriod + "";
								row.add(dataStr);
								rowsList.add(row);
								row = new ArrayList();
								row.add(rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.do_not_delete_items_until_the_store_has_been_backed_up"));
								dataStr = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
							} else if (garbageCollPeriod!=-1) {
								dataStr = garbageCollPeriod + "";
							}
							value = dataStr;
						}
						else if (attribId.intValue() == 1031) {
							// 0L means the account never expires; any other value is a file-time
							// number converted by DateTimeUtil using the bundle and the login.
							String val = value.equals(0L) ? rb.getString("admp.reports.user.account_exp_date.never_expires") : DateTimeUtil.getAccountExpiresDateFromFileTime(Long.valueOf(Long.parseLong(value.toString())), rb, loginId);
							value = val;
						}
						else if (attribId.intValue() == 1150) {
							// Produces two rows from one value. The first is enabled only for "0";
							// the second, password never expires, is enabled only for "-1" and is
							// finished by the common append.
							String val  = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
							if(value.toString().equals("0")) {
								val = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
							}
							row.add(val);
							rowsList.add(row);
							row = new ArrayList();
							row.add(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_pwd_never_expires"));
							val = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
							if(value.toString().equals("-1")) {
								val = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
							}
							value = val;
						} else if (attribId.intValue() == 1112) {
							// "Yes" allows access, "No" denies it, and anything else shows default
							// values.
							if (value.equals("Yes")) {
								value = rb.getString("admp.ad_explorer.view_props.user.dialin.statmsg.allow_access");
							} else if (value.equals("No")) {
								value = rb.getString("admp.ad_explorer.view_props.user.dialin.statmsg.deny_access");
							} else {
								value = rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.default_values");
							}
						}
						else if (attribId.intValue() == 1111) {
							// Shows ip-address-assigned when this value, or either companion 1172
							// or 1173, holds something other than empty or "-"; otherwise it shows
							// nothing.
							if((value != null && !value.equals("") && !value.equals("-")) || (resultData.get("1172") != null && !resultData.get("1172").equals("") && !resultData.get("1172").equals("-")) || (resultData.get("1173") !=null && !resultData.get("1173").equals("") && !resultData.get("1173").equals("-"))) {
								value = rb.getString("admp.ad_explorer.view_props.user.statmsg.ip_address_assigned");
							} else {
								value = rb.getString("admp.ad_explorer.view_props.user.statmsg.nothing");
							}
						}
						else if (attribId.intValue() == 8027) {
							// Adds the DN row itself and is excluded from the common append. When
							// ObjectUVHCache resolves the DN to a unique id, one more row per
							// related attribute is added from getManagerDetails, showing not
							// applicable for attributes it did not return.
							row.add(value.toString());
							rowsList.add(row);
							Long uniqueId = null;
							if (value.equals("") == false && value.equals("-") == false) {
								uniqueId = ObjectUVHCache.getInstance().getUserUVHFromDN(value.toString());
							}
							if (uniqueId != null) {
								// Attribute ids whose values are fetched for the resolved user;
								// their order here sets the attribute list the rows are built
								// from.
								ArrayList managerList = new ArrayList();
								managerList.add(1066);
								managerList.add(1052);
								managerList.add(1050);
								managerList.add(1053);
								managerList.add(1055);
								managerList.add(1056);
								managerList.add(1060);
								ReportAttributeHandler attrHandler = ReportAttributeHandler.getInstance();
								ArrayList attributeLists = attrHandler.getAttributeProps(managerList);
								Properties managerProp = getManagerDetails(uniqueId, attributeLists);
								for(int index = 0; index < attributeLists.size(); index++) {
									Properties prop = (Properties) attributeLists.get(index);
									String displayName = (String) prop.get("ATTRIB_DISP_NAME");
									Integer attributeId = (Integer) prop.get("ATTRIB_ID");
									row = new ArrayList();
									row.add(rb.getString(displayName));
									value = "admp.common.text.not_applicable";
									if(managerProp.containsKey(attributeId)) {
										value = managerProp.get(attributeId).toString();
									}
									row.add(rb.getString(value.toString()));
									rowsList.add(row);
								}
							}
						}
						else if(attribId.intValue() == 17136 && value.toString().equalsIgnoreCase("-") == false && value.toString().equalsIgnoreCase("") == false) {
							// "Enabled", in any case, maps to the enabled key; every other value
							// maps to disabled.
							if(value.toString().equalsIgnoreCase("Enabled")) {
								value = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
							} else {
								value = "admp.ad_explorer.view_props.user.common.statmsg.disabled";                      
							}
						}
						else if(attribId.intValue() == 17351 && value.toString().equalsIgnoreCase("-") == false && value.toString().equalsIgnoreCase("") == false) {
							// A value that parses as true shows disabled; anything else shows
							// active.
							if((Boolean.valueOf(value.toString()))) {
								value = "admp.ad_explorer.view_props.user.common.statmsg.disabled";
							} else {
								value = "report.user.password_status.active";                      
							}
						}
						else if(value.toString().equalsIgnoreCase("-") == false && value.toString().equalsIgnoreCase("") == false && (attribId.intValue() == 17354 || attribId.intValue() == 17356)) {
							// Drops the first five characters when the text is longer than four:
							// "abcdefg" becomes "fg", and a five-character value becomes empty.
							// Shorter values show not applicable.
							if (value.toString().length() > 4) {
								value = (value.toString()).substring(5);
							} else {
								value = "admp.common.text.not_applicable";
							}
						}
						else if(attribId.intValue() == 17355 && value.toString().equalsIgnoreCase("-") == false && value.toString().equalsIgnoreCase("") == false ) {
							// The value is a comma-separated list of object ids, resolved to user
							// principal names.
							value = getSendOnBehalfUserNames((String)value);
						}
						else if (attribId.equals(3045) || attribId.equals(3051) || attribId.equals(3050)) {
							// 3045 is stored encrypted and is decrypted here; the other two are
							// used as stored. On screen, the row shows a mask, the marker
							// lapsPwdProp, and a Properties carrying the plain value and an info
							// message key. In exports, the plain value becomes the cell.
							String lapsPwdValue = "";
							if(attribId.equals(3045))
							{
								lapsPwdValue = value != null && !value.equals("-") && !value.equals("")? com.adventnet.sym.adsm.common.server.util.CommonUtil.decrypt((String)value) : null;
							}
							else
							{
								lapsPwdValue = value != null && !value.equals("-") && !value.equals("")? (String)value : null;
							}
							if(lapsPwdValue != null)
							{
								if(!fromExport) {
									row.add("********");
									row.add("lapsPwdProp");
									Properties lapsPwdProp = new Properties();
									lapsPwdProp.put("headerInfo", true);
									lapsPwdProp.put("headerInfoMsg", "admp.common.attrib_disp_name.local_admin_pwd_info");
									lapsPwdProp.put("lapsPwdValue", lapsPwdValue);
									row.add(lapsPwdProp);
								} else {
									value = lapsPwdValue;
								}
							}
							else {
								row.add(rb.getString("admp.common.text.not_applicable"));
							}
						}
						else if(attribId.intValue() == 17348 && value.equals("-") == false) {
							// The value is JSON mapping each license key to an object of service
							// keys and states. Each license's localized name maps to a
							// comma-joined list of its services whose state is Success, in any
							// case. The list is built by stripping the brackets from the list's
							// toString, so services a and b give "a, b". The row carries the list
							// and the marker showLicense.
							ArrayList licenseList = new ArrayList();
							JSONObject valueObj = new JSONObject(value.toString());
							Properties licenseProp = new Properties();
							for(String licenseKey : valueObj.keySet()) {
								String licenseDisplayName = rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU(licenseKey));
								JSONObject serviceObj = valueObj.getJSONObject(licenseKey);
								ArrayList serviceDisplayNameList = new ArrayList();
								for(String serviceKey : serviceObj.keySet()) {
									if(serviceObj.getString(serviceKey).equalsIgnoreCase("Success")) {
										serviceDisplayNameList.add(rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(serviceKey)));
									}
								}
								String serviceDisplayNames = serviceDisplayNameList.toString();
								if(serviceDisplayNames.length() > 0) {
									licenseProp.put(licenseDisplayName, serviceDisplayNames.substring(1, serviceDisplayNames.length() - 1));
								}
							}
							licenseList.add(licenseProp);
							if(licenseList.isEmpty()) {
								row.add("-");
							} else {
								row.add(licenseList);
							}
							row.add("showLicense");
						}
						//User Account Control
						else if (attribId.intValue() == 1171 && value.equals("-") == false) {
							Properties userAccountProp = UserAccountControl.getAccountOptions((String) value, rb);
							row = new ArrayList();
							row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.user_cant_change_pwd"));
							String dn = (String)resultData.get("1004");
							boolean userCantChangePwd  = false;
							if(dn != null && !dn.isEmpty() && !dn.equalsIgnoreCase("-")) {
								userCantChangePwd = ADHandler.getUserCantChangePwd(domainName, loginId, dn);
							}
							if(userCantChangePwd) {
								row.add(rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled"));
							} else {
								row.add(rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled"));
							}
							rowsList.add(row);
							row = new ArrayList();
							row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.store_pwd_using_reversible_encrypt"));
							row.add(rb.getString(userAccountProp.getProperty("encryptTextPasswordAllowed")));
							rowsList.add(row);
							row = new ArrayList();
							row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.account_disabled"));
							row.add(rb.getString(userAccountProp.getProperty("accountDisabled")));
							rowsList.add(row);
							row = new ArrayList();
							row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.smart_card_required"));
							row.add(rb.getString(userAccountProp.getProperty("smartCardRequired")));
							rowsList.add(row);
							row = new ArrayList();
							row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.account_trusted_for_delegation"));
							row.add(rb.getString(userAccountProp.getProperty("trustedForDelegation")));
							rowsList.add(row);
							row = new ArrayList();
							row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.account_cant_delegated"));
							row.add(rb.getString(userAccountProp.getProperty("notDelegated")));
							rowsList.add(row);
							row = new ArrayList();
							row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.use_des_encrypt_types_for_this_account"));
							row.add(rb.getString(userAccountProp.getProperty("useDESKeyOnly")));
							rowsList.add(row);
							row = new ArrayList();
							row.add(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.do_not_require_kerberos_preauthentication"));
							value = rb.getString(userAccountProp.getProperty("requirePreAuthentication"));
						}
						else if (value instanceof JSONArray) {
							// Other list values are joined with commas, or shown as "-" when
							// empty. For 3014 and 1021, the first entry equal to the primary group
							// under 3022 or 1023 respectively is left out: ["A","B"] with primary
							// "A" gives "B".
							JSONArray list = ((JSONArray) value);
							boolean isRemoved = false;
							dataStr = "-";
							for (int index = 0; index < list.length(); index++) {
								if((attribId.intValue() == 3014 || attribId.intValue() == 1021) && isRemoved == false) {
									String primaryGroupAttribId = "1023";
									if(attribId.intValue() == 3014) {
										primaryGroupAttribId = "3022";
									}
									String primaryGroupId = (String) resultData.get(primaryGroupAttribId);
									if (primaryGroupId != null && (list.get(index).toString()).equals(primaryGroupId)) {
										isRemoved = true;
										continue;
									}
								}
								if(list.length() != 0) {
									if(dataStr.equals("-")) {
										dataStr = (String) list.get(index);
									} else {
										dataStr = dataStr + "," + (String) list.get(index);
									}
								}

							}
							value = dataStr;
						} else if(value.equals("-") || value.toString().isEmpty()){
							value = "admp.common.text.not_applicable";
							if(attribId.intValue() == 1091) {
								value = rb.getString("admp.ad_explorer.view_props.user.exch_props.statmsg.default_values");
							}
						}
					}
					// 8027 and 3037 add their rows in their own branches, so they get no value
					// cell and no append here.
					if(attribId.intValue() != 8027 && attribId.intValue() != 3037) {
						row.add(rb.getString(value.toString()));
					} 
				}
				if(attribId.intValue() != 8027 && attribId.intValue() != 3037) {
					rowsList.add(row);
				}
			}

		} catch (Exception e) {
			// Any failure ends the walk; rows already added are kept and returned.
			e.printStackTrace();
		}

		return rowsList;
	}

	/**
	 * A missing or non-numeric timeout value gives null.
	 */
	private static Integer parseIntOrNull(Object value) {
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so both give null.
			return Integer.parseInt((String) value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the new generation id, or -1 when adding the generation record fails. The record is
	 * created first so that its id can be passed both to the domain details and to DomainProcess,
	 * through props along with the resource bundle.
	 */
	public static Long refreshADExplorerAttrData(String domainName, Long loginId, boolean isWaitForComplete, AdventNetResourceBundle rb) {
		Long generationId = -1L;
		try {
			Hashtable props = new Hashtable();
			props.put("resourceBundle", rb);
			generationId = ReportHandler.addReportGenerationDetails(999, "", loginId, ReportHandler.MANUAL_GENERATION);

			Hashtable emptyHash = new Hashtable();
			ArrayList domainList = new ArrayList();
			domainList.add(domainName);
			// The domain details are filled for this one domain, with empty maps for the other
			// three inputs.
			ListenerUtil.fillDomainDetails(generationId, domainList, emptyHash, emptyHash, emptyHash);

			props.put("generationId", generationId);
			// The refresh runs under the task name adexplorer; isWaitForComplete is passed through
			// unchanged.
			DomainProcess.getInstance().process(domainName, loginId, "adexplorer", props, true, isWaitForComplete);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return generationId;
	}

	/**
	 * Reads multi-valued columns for the objects in uniqueIdList and writes, for the first id
	 * only, a list of values per attribute id into resultData. exchangeMultiValAttr maps LDAP
	 * names to attribute Properties carrying TABLE_NAME, ATTRIB_COLUMN_NAME and ATTRIB_ID.
	 * uniqueIdList must not be empty for any values to be written back.
	 */
	public static void getExchangeAttrVals(JSONObject resultData, Hashtable<String, ArrayList<Properties>> exchangeMultiValAttr, ArrayList<Long> uniqueIdList) {
		try {
			ArrayList columnList = new ArrayList();
			ArrayList columnNameList = new ArrayList();
			ArrayList tableNames = new ArrayList();
			Properties uniqueIdVsColsProp = new Properties();
			Properties tableNameVsColList = new Properties();
			Properties colNameVsId = new Properties();
			String baseTableName = "ADSMUserGeneralDetails";

			Enumeration<String> attrEnum = exchangeMultiValAttr.keys();
			while (attrEnum.hasMoreElements()) {
				String ldapKey = attrEnum.nextElement();
				ArrayList<Properties> attribList = exchangeMultiValAttr.get(ldapKey);
				ArrayList<Object> valueList = new ArrayList<Object>();
				// Each attribute first gets an empty list in resultData, so attributes with no
				// stored rows still read as an empty list; all attributes under one LDAP key share
				// that list object.
				for (int i = 0; i < attribList.size(); i++) {
					Properties attributeProp = (Properties) attribList.get(i);
					String tableName = (String) attributeProp.get("TABLE_NAME");
					String columnName = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
					Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
					Column column = new Column(tableName, columnName);
					ArrayList colList = new ArrayList();
					// Collects column names per table; they are used later to read each table's
					// rows.
					if (tableNameVsColList.containsKey(tableName)) {
						colList = (ArrayList) tableNameVsColList.get(tableName);
					}
					colList.add(columnName);
					tableNameVsColList.put(tableName, colList);
					if (!columnList.contains(column)) {
						columnList.add(column);        
					}
					if (!columnNameList.contains(columnName)) {
						columnNameList.add(columnName);
					}
					if (!tableNames.contains(tableName)) {
						tableNames.add(tableName);
					}
					colNameVsId.put(columnName, attribId);
					resultData.put(attribId.toString(), valueList);
				}
				// The base table is the query's root and is never joined to itself.
				tableNames.remove(baseTableName);
			}
			String uniqueColumn = "UNIQUE_ID";
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);

			Column keyColumn = Column.getColumn(baseTableName, uniqueColumn);
			if (!columnList.contains(keyColumn)) {
				columnList.add(keyColumn);           
			}
			// Each other table is joined to the base on UNIQUE_ID, and its UNIQUE_ID is selected
			// too, so that its rows can be grouped by id.
			for (int i = 0; i < tableNames.size(); i++) {
				String table = (String) tableNames.get(i);
				Join join = new Join(baseTable, Table.getTable(table), new String[]{
						uniqueColumn},
						new String[]{
							uniqueColumn},
							1);
				query.addJoin(join);
				keyColumn = Column.getColumn(table, uniqueColumn);
				if (!columnList.contains(keyColumn)) {
					columnList.add(keyColumn);
				}
			}
			query.addSelectColumns(columnList);
			// Restricts the base rows to the given ids, passed as an array.
			Criteria criteria = new Criteria(Column.getColumn(baseTableName, uniqueColumn), uniqueIdList.toArray(), 8);
			query.setCriteria(criteria);
			// One fetch brings back rows of the base table and of all joined tables.
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Properties colVsValue = null;

			Enumeration enu = tableNameVsColList.keys();
			while (enu.hasMoreElements()) {
				String tableName = enu.nextElement().toString();
				ArrayList colList = (ArrayList) tableNameVsColList.get(tableName);

				// Rows of every table are folded into one map per unique id, from column name to
				// all non-null values seen; a table with three rows for one id gives a
				// three-element list.
				Iterator iterator = dataObj.getRows(tableName);
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Object value = row.get(uniqueColumn);
					// Every table's rows carry UNIQUE_ID, because it was added to the select list
					// for each table.
					Long uniqueId = new Long(value.toString());
					ArrayList valueList = null;
					colVsValue = new Properties();
					if (uniqueIdVsColsProp.containsKey(uniqueId)) {
						colVsValue = (Properties) uniqueIdVsColsProp.get(uniqueId);
					}
					for (int colIndex = 0; colIndex < colList.size(); colIndex++) {
						String columnName = colList.get(colIndex).toString();
						value = row.get(columnName);
						valueList = new ArrayList();
						if (colVsValue.containsKey(columnName)) {
							valueList = (ArrayList) colVsValue.get(columnName);
						}
						if (value != null) {
							valueList.add(value);
						}
						colVsValue.put(columnName, valueList);
					}
					uniqueIdVsColsProp.put(uniqueId, colVsValue);
				}
			}
			// Only the first id's values are copied into resultData, replacing the empty lists set
			// up above; columns with no rows for that id keep the empty list.
			colVsValue = (Properties) uniqueIdVsColsProp.get((Long) uniqueIdList.get(0));
			for (int i = 0; i < columnNameList.size()&& colVsValue != null; i++) {
				String columnName = (String) columnNameList.get(i).toString();
				Integer attribId = (Integer) colNameVsId.get(columnName);
				if (colVsValue.containsKey(columnName)) {
					resultData.put(attribId.toString(), (ArrayList) colVsValue.get(columnName));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a map from Integer attribute id to the value in the row for uniqueId, or to the
	 * not-applicable key when that value is null, empty or "-". When no row is found the map stays
	 * empty, and the caller shows not applicable for those attributes too. The data set and
	 * connection are closed in finally.
	 */
	public static Properties getManagerDetails(Long uniqueId, ArrayList attributeLists) {
		Connection connection = null;
		DataSet dataSet = null;
		Properties managerProp = new Properties();
		try {
			String baseTableName = "ADSMUserGeneralDetails";
			ArrayList columnList = new ArrayList();
			ArrayList columnNameList = new ArrayList();
			ArrayList tableNames = new ArrayList();

			for (int i = 0; i < attributeLists.size(); i++) {
				Properties attributeProp = (Properties) attributeLists.get(i);
				String tableName = (String) attributeProp.get("TABLE_NAME");
				String columnName = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
				Column column = new Column(tableName, columnName);
				if (!columnList.contains(column)) {
					columnList.add(column);        
				}
				if (!columnNameList.contains(columnName)) {
					columnNameList.add(columnName);
				}
				if (!tableNames.contains(tableName)) {
					tableNames.add(tableName);
				}
			}
			// The base table is the query's root; every other table is joined to it on UNIQUE_ID.
			tableNames.remove(baseTableName);
			Table baseTable = Table.getTable(baseTableName);
			String uniqueColumn = "UNIQUE_ID";
			SelectQuery query = new SelectQueryImpl(baseTable);
			for (int i = 0; i < tableNames.size(); i++) {
				String table = (String) tableNames.get(i);
				Join join = new Join(baseTable, Table.getTable(table), new String[] {uniqueColumn},new String[] {uniqueColumn}, 1);
				query.addJoin(join);
			}
			Column keyColumn = Column.getColumn(baseTableName, uniqueColumn);
			if (!columnList.contains(keyColumn)) {
				columnList.add(keyColumn);           
			}
			query.addSelectColumns(columnList);
			Criteria criteria = new Criteria(Column.getColumn(baseTableName, uniqueColumn), uniqueId, 0);
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query);
			dataSet = relationalAPI.executeQuery(query, connection);
			// If several rows came back, later rows overwrite earlier ones attribute by attribute.
			while (dataSet.next()) {
				for (int i = 0; i < attributeLists.size(); i++) {
					Properties attributeProp = (Properties) attributeLists.get(i);
					String columnName = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
					Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");
					managerProp.put(attributeId, "admp.common.text.not_applicable");
					if (dataSet.getValue(columnName) != null) {
						Object obj = dataSet.getValue(columnName);
						if (obj.equals("") == false&&obj.equals("-") == false) {
							managerProp.put(attributeId, obj);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return managerProp;
	}

	/**
	 * Returns the user principal names of the O365Users rows whose OBJECT_ID appears in the
	 * comma-separated list, joined with ", ". Ids with no matching row are left out. On a query
	 * error, the names gathered so far, possibly none, are returned.
	 */
	private static String getSendOnBehalfUserNames(final String value) {

		final StringBuilder stringBuilder = new StringBuilder();
		try {

			// Splitting keeps any spaces around the ids, so "a, b" looks up "a" and " b".
			String[] objectIds = value.split(",");

			final SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365Users"));
			query.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID"));
			query.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), objectIds, 8));
			final DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				final Iterator itr = dObj.getRows("O365Users");
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					if(stringBuilder.length()==0){
						stringBuilder.append(r.get("USER_PRINCIPAL_NAME"));
					}
					else{
						stringBuilder.append(", "+r.get("USER_PRINCIPAL_NAME"));
					}
				}
			}
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}


		/**
		 * Rewrites attributes 2011 and 2012 in place in each result Hashtable, using member lists
		 * from multipleValuesSids keyed first by the row's UNIQUE_ID and then by attribute id.
		 * Rows without an entry there are left unchanged.
		 */
		public static void getUICustomizedData(ArrayList hashColList, ArrayList resultList,Hashtable multipleValuesSids){
		Iterator memIterator = resultList.iterator();
		while(memIterator.hasNext()){
			Object hash =  memIterator.next();
			// Each result row must carry UNIQUE_ID; its text is parsed to a Long to match the keys
			// of multipleValuesSids.
			Long uniqId = Long.parseLong(((Hashtable)hash).get("UNIQUE_ID").toString());
			Iterator iterator = hashColList.iterator();
			while(iterator.hasNext()){
				Object props = iterator.next();
				Properties prop = (Properties)props;
				Integer attribId = (Integer)prop.get("ATTRIB_ID");
				if(attribId == 2011 ||attribId == 2012){
					JSONObject json = new JSONObject();
					if(multipleValuesSids !=null && multipleValuesSids.get(uniqId) !=null){
						Hashtable hashList = (Hashtable)multipleValuesSids.get(uniqId);
						ArrayList memList = (ArrayList)hashList.get(attribId);
						String value = "";
						Boolean hasMore = false;
						// An empty or absent member list shows "-".
						if(memList == null || memList.size() ==0 ){
							((Hashtable)hash).put(attribId, "-");
						}else{
							for(int i =0;i<memList.size();i++){
								// At most four members are joined with semicolons, and a fifth
								// sets hasMore. For six members, the cell becomes JSON with the
								// first four in VALUE, VALUES_COUNT 2, and the attribute's column,
								// display and table names for the more action.
								if(i > 3){
									hasMore = true;
									break;
								}
								if(value.equals("")){
									value = (String)memList.get(i);
								}else{
									value = value + ";"+memList.get(i);
								}
								
							}
							if(hasMore){
								json.put("VALUES_COUNT", memList.size()-4);
								json.put("HAS_MORE_ACTION", true);
								json.put("ATTRIB_COLUMN_NAME",prop.get("ATTRIB_COLUMN_NAME"));
								json.put("ATTRIB_DISP_NAME",prop.get("ATTRIB_DISP_NAME"));
								json.put("TABLE_NAME",prop.get("TABLE_NAME"));
								json.put("VALUE",value);
								((Hashtable)hash).put(attribId, json);
							}else{
								((Hashtable)hash).put(attribId, value);
							}
						}
					}
					
				}
			}
			
		}
	}
			
		/**
		 * Puts the same BitLocker detail list, looked up by the computer's name and the domain,
		 * under every attribute id in bitLockerMultiValAttr. When objectGuid finds no computer
		 * object, each id gets an empty list.
		 */
		public static void getBitLockerAttrVals(JSONObject resultData, Hashtable<String, ArrayList<Properties>> bitLockerMultiValAttr, String domainName, String objectGuid) {
		try {
			Row r = DirectoryObjectAPI.getInstance().getObject(objectGuid, "computer");
			String computerName = "";
			ArrayList bitLockerDetailList = new ArrayList();
			if (r != null) {
				computerName = (String) r.get("COMPUTER_NAME");
				bitLockerDetailList = ObjectPropertiesAction.getBitlockerInfo(computerName, domainName);
			}
			Enumeration<String> attrEnum = bitLockerMultiValAttr.keys();
			while (attrEnum.hasMoreElements()) {
				String ldapKey = attrEnum.nextElement();
				ArrayList<Properties> attribList = bitLockerMultiValAttr.get(ldapKey);
				for (int i = 0; i < attribList.size(); i++) {
					Properties attributeProp = (Properties) attribList.get(i);
					Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
					resultData.put(attribId.toString(), bitLockerDetailList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
