/*
 * Serves a mobile API request that lists the members of the requested Active Directory groups,
 * read from stored group-members reports (report id 40). checkAuthorization and fillResultFormat
 * decide access and write the error entry, while commitMobileRequest validates each group,
 * optionally regenerates the report, then turns stored rows into per-group JSON entries. The
 * invalidDomain flag and the actionIds array are shared between these methods. Every result, error
 * or member list, is appended to the inherited outputFormat array as an object keyed by
 * sAMAccountName.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ColumnCustomizationHandler;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MListGroupMembersListener extends MobileCommitListener {
	/**
	 * Read from the request attribute in the constructor; supplies the domain-to-action map and is
	 * passed on to delegation lookups and report generation.
	 */
	ADMPAuthObject authObject;
	/**
	 * Set only by checkAuthorization and read by fillResultFormat, so the domain-specific error
	 * message appears only when checkAuthorization has run first.
	 */
	boolean invalidDomain = false;
	/**
	 * Access is granted if any one of these actions is allowed, and the delegated OU maps of all
	 * of them are merged for filtering.
	 */
	Long[] actionIds = {3050L, 1047L, 1154L, 1162L};
	
	public MListGroupMembersListener(HttpServletRequest request) {
		super(request);
		this.authObject = (ADMPAuthObject) (request.getAttribute("ADMP_AUTH_OBJECT"));
	}

	@Override
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try{
			Properties domainProp = DomainUtil.getDomainDetails(this.domainName);
			// An empty result marks the domain as unconfigured and denies access before any action
			// check.
			if(domainProp.isEmpty()) {
				invalidDomain = true;
				return false;
			}
			Hashtable domainVsIds = this.authObject.getDomainActionMap();
			// The loop does not stop early; one allowed action is enough to set the result to
			// true.
			for(Long actionId : actionIds) {
				if(ClientUtil.checkAuthorization(domainVsIds, this.domainName, actionId)) {
					isAuthorized = true;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isAuthorized;
	}

	@Override
	public void fillResultFormat() {
		// Appends exactly one SEVERE entry whose message depends on why checkAuthorization failed.
		JSONObject errorJson = new JSONObject();
		try {
			if(invalidDomain) {
				errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"), domainName));
			} else {
				errorJson.put("statusMessage", "Access Denied");
			}
			errorJson.put("status", "SEVERE");
			this.outputFormat.put(errorJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void commitMobileRequest() {
		// Parsed before the try block, so malformed inputFormat is not caught by the handler
		// below.
		JSONArray inputFormat = new JSONArray(request.getParameter("inputFormat"));
		try {
			Hashtable errorDetails = null;
			List<Properties> validGrps = new ArrayList<Properties>();
			HashMap ouAndExcludeMap = new HashMap();
			// When two actions map the same OU, putAll keeps the value from the later action id in
			// the array.
			for(Long actionId : actionIds) {
				HashMap map = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, actionId, authObject);
				if(map != null){
					ouAndExcludeMap.putAll(map);
				}
			}
			ArrayList authOuList = new ArrayList (ouAndExcludeMap.keySet());
			for(int i=0; i < inputFormat.length(); i++) {
				JSONObject inputGrp = (JSONObject) inputFormat.get(i);
				// Every element needs a sAMAccountName key; a missing key throws, is caught at the
				// end, and stops processing of all later groups while keeping entries already
				// appended.
				Properties grpDetails = getGroupDetails((String) inputGrp.get("sAMAccountName"));
				// An empty Properties result is treated as an unknown group and reported without
				// stopping the loop.
				if(grpDetails.size() == 0) {
					JSONObject message = new JSONObject();
					message.put("sAMAccountName", (String) inputGrp.get("sAMAccountName"));
					message.put("statusMessage", rb.getString("admp.mgmt.grp_mgmt.invalid_group_name"));
					message.put("Members", new JSONObject());
					this.outputFormat.put(message);
					continue;
				} else {
					// OU and group scopes are combined into a single include list and a single
					// exclude list before the group's distinguished name is checked against them.
					ArrayList groupIncludeList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
					groupIncludeList.addAll(HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));
					ArrayList groupExcludeList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
					groupExcludeList.addAll(HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));
					if(!HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, (String)grpDetails.get("DISTINGUISHED_NAME"))){
						JSONObject message = new JSONObject();
						message.put("sAMAccountName", (String) inputGrp.get("sAMAccountName"));
						message.put("statusMessage", rb.getString("groupmanagement.messages.not_authorized_group"));
						message.put("Members", new JSONObject());
						this.outputFormat.put(message);
						continue;
					}
				}
				// Only groups that exist and pass the delegation check reach the report stage.
				validGrps.add(grpDetails);
			}
			// With refresh=true (any case), one report is generated for all valid groups together
			// before any stored data is read; errorDetails stays null otherwise.
			if(request.getParameter("refresh").equalsIgnoreCase("true")) {
				errorDetails = generateFreshReport(ADMPAPIUtil.getDomainName(this.domainName), (ArrayList) validGrps, request.getSession().getId()); 
			}
			
			for(Iterator<?> grpIt = validGrps.iterator();grpIt.hasNext();) {
				Properties grpProps = (Properties) grpIt.next();
				String sAMAccountName = grpProps.getProperty("SAM_ACCOUNT_NAME");
				DataObject grpMembersDO = getGroupMembersDataObject(sAMAccountName);
				
				Hashtable grpMemberDetails = new Hashtable();
				// No input-selection table means no stored report exists for this group.
				if(!grpMembersDO.containsTable("CVCInputSelectionData")) {
					JSONObject message = new JSONObject();
					if(request.getParameter("refresh").equalsIgnoreCase("true")) {
						message.put("sAMAccountName", sAMAccountName);
						// org.json drops a key whose value is null, so when there are no error
						// details the entry carries no statusMessage.
						message.put("statusMessage", errorDetails != null ? errorDetails.get(sAMAccountName) : null);
						message.put("Members", new JSONObject());
					} else {
						message.put("sAMAccountName", sAMAccountName);
						message.put("statusMessage", rb.getString("admp.reports.group_reports.adv_grp_members.no_prev_report"));
						message.put("Members", new JSONObject());
					}
					this.outputFormat.put(message);
					continue;
				} else if(grpMembersDO.containsTable("ADSMMembersReportResult")){
					JSONObject message = new JSONObject();
					ArrayList memberGuids = new ArrayList();
					// Member GUIDs are taken only from result rows whose INPUT_ID matches the
					// first input-selection row.
					Iterator memberIt = grpMembersDO.getRows("ADSMMembersReportResult", new Criteria(Column.getColumn("ADSMMembersReportResult","INPUT_ID"),grpMembersDO.getFirstRow("CVCInputSelectionData").get("INPUT_ID"),QueryConstants.EQUAL));
					while(memberIt.hasNext()) {
						Row member = (Row) memberIt.next();
						memberGuids.add(member.get("OBJECT_GUID"));
					}
					if(!memberGuids.isEmpty()) {
						// Counted before OU filtering, so with 10 GUIDs of which 3 lie outside the
						// delegated OUs the count is 10 while the arrays list 7.
						grpMemberDetails.put("Total_Members_Count", memberGuids.size());
						if(grpMembersDO.containsTable("ADSMUserGeneralDetails")) {
							JSONArray usersArray = new JSONArray();
							Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"),memberGuids.toArray(),QueryConstants.IN);
							// Restricts listed users to those the login is delegated over; the
							// same pattern is repeated for groups, computers and contacts.
							crit = withOUCriteria(crit, HelpdeskUtil.getOUCriteria(this.loginId, this.domainName, "ADSMUserGeneralDetails", "DISTINGUISHED_NAME", authOuList, ouAndExcludeMap));
							Iterator userIt = grpMembersDO.getRows("ADSMUserGeneralDetails", crit);
							while(userIt.hasNext()) {
								Row userRow = (Row) userIt.next();
								JSONObject user = new JSONObject();
								user.put("sAMAccountName", userRow.get("SAM_ACCOUNT_NAME"));
								user.put("domainName", userRow.get("DOMAIN_NAME"));
								usersArray.put(user);
							}
							grpMemberDetails.put("Users", usersArray);
						}
						if(grpMembersDO.containsTable("ADSMGroupGeneralDetails")) {
							JSONArray groupArray = new JSONArray();
							Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"),memberGuids.toArray(),QueryConstants.IN);
							crit = withOUCriteria(crit, HelpdeskUtil.getOUCriteria(this.loginId, this.domainName, "ADSMGroupGeneralDetails", "DISTINGUISHED_NAME", authOuList, ouAndExcludeMap));
							Iterator groupIt = grpMembersDO.getRows("ADSMGroupGeneralDetails", crit);
							while(groupIt.hasNext()) {
								Row groupRow = (Row) groupIt.next();
								JSONObject group = new JSONObject();
								group.put("sAMAccountName", groupRow.get("SAM_ACCOUNT_NAME"));
								group.put("domainName", groupRow.get("DOMAIN_NAME"));
								groupArray.put(group);
							}
							grpMemberDetails.put("Groups", groupArray);
						}
						if(grpMembersDO.containsTable("ADSMComputerGeneralDetails")) {
							JSONArray compArray = new JSONArray();
							Criteria crit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","OBJECT_GUID"),memberGuids.toArray(),QueryConstants.IN);
							crit = withOUCriteria(crit, HelpdeskUtil.getOUCriteria(this.loginId, this.domainName, "ADSMComputerGeneralDetails", "DISTINGUISHED_NAME", authOuList, ouAndExcludeMap));
							Iterator compIt = grpMembersDO.getRows("ADSMComputerGeneralDetails", crit);
							while(compIt.hasNext()) {
								Row compRow = (Row) compIt.next();
								JSONObject comp = new JSONObject();
								comp.put("sAMAccountName", compRow.get("SAM_ACCOUNT_NAME"));
								comp.put("domainName", compRow.get("DOMAIN_NAME"));
								compArray.put(comp);
							}
							grpMemberDetails.put("Computers", compArray);
						}
						if(grpMembersDO.containsTable("ADSMContactGeneralDetails")) {
							JSONArray contactArray = new JSONArray();
							Criteria crit = new Criteria(Column.getColumn("ADSMContactGeneralDetails","OBJECT_GUID"),memberGuids.toArray(),QueryConstants.IN);
							crit = withOUCriteria(crit, HelpdeskUtil.getOUCriteria(this.loginId, this.domainName, "ADSMContactGeneralDetails", "DISTINGUISHED_NAME", authOuList, ouAndExcludeMap));
							Iterator contactIt = grpMembersDO.getRows("ADSMContactGeneralDetails", crit);
							while(contactIt.hasNext()) {
								Row contactRow = (Row) contactIt.next();
								JSONObject contact = new JSONObject();
								// Contacts are reported by common name under the sAMAccountName
								// key.
								contact.put("sAMAccountName", contactRow.get("COMMON_NAME"));
								contact.put("domainName", contactRow.get("DOMAIN_NAME"));
								contactArray.put(contact);
							}
							grpMemberDetails.put("Contacts", contactArray);
						}
						message.put("sAMAccountName", sAMAccountName);
						message.put("Members", grpMemberDetails);
						this.outputFormat.put(message);	
					}
				}
				// Still empty when the result table is absent or holds no GUIDs for this input; a
				// group with members already got its entry above and skips this.
				if(grpMemberDetails.isEmpty()) {
					JSONObject message = new JSONObject();
					message.put("sAMAccountName", sAMAccountName);
					message.put("statusMessage",rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.alert_no_members_for_selected_group"));
					message.put("Members", new JSONObject());
					this.outputFormat.put(message);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null OU criteria means no OU restriction, so the GUID criteria is returned unchanged.
	 */
	private static Criteria withOUCriteria(Criteria crit, Criteria ouCrit) {
		return ouCrit == null ? crit : crit.and(ouCrit);
	}

	/**
	 * Builds the report 40 parameters from the given groups, generates the report, waits for it to
	 * finish and returns its task errors; the caller looks these up by sAMAccountName, and any
	 * exception yields null.
	 */
	public Hashtable generateFreshReport(String domainName, ArrayList validGrps, String sessionId) {
		Hashtable errorDetails = null;
		try {
			JSONObject params = new JSONObject();
			String domainDN = DomainUtil.getDefaultNamingContext(domainName);
			// Scopes the report to the whole default naming context with an empty OU list.
			params.put("DOMAIN_SELECTION_COMPONENT", (new JSONObject()).put("DEFAULT_NAMING_CONTEXT", domainDN).put("OUS", new JSONArray()));
			JSONObject groups = new JSONObject();
			for(Iterator<?> grpIt = validGrps.iterator();grpIt.hasNext();){
				Properties grpProps = (Properties) grpIt.next();
				// Keys the group selection by object GUID with the sAMAccountName as value.
				groups.put(grpProps.getProperty("OBJECT_GUID"), grpProps.getProperty("SAM_ACCOUNT_NAME"));
			}
			params.put("GROUP_MEMBERS_SELECTION_COMPONENT", (new JSONObject()).put("group", groups));
			params.put("OBJECT_TYPES_COMPONENT", new JSONArray("[1,2,3,4]"));
			
			Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVC", "REPORT_ID"), Long.valueOf(40L), QueryConstants.EQUAL);
		    DataObject dataObj = CommonUtil.getPersistence().get("ADMPReportsCVC", crit);
            Row reportRow = dataObj.getFirstRow("ADMPReportsCVC");
            Long cvcId = (Long) reportRow.get("CVC_ID");

            // Reuses column and filter choices previously saved for this login so the fresh report
            // matches the user's configured view.
            Long cvcDataId = AdvancedReportsUtil.getCVCDataId(40,this.loginId,null);
            JSONObject jsonObject = CVCDataUtil.getCVCData(cvcDataId, 40, cvcId);
            if(jsonObject.has("COLUMN_CUSTOMIZATION_COMPONENT")) {
            	params.put("COLUMN_CUSTOMIZATION_COMPONENT", new JSONArray(String.valueOf(jsonObject.get("COLUMN_CUSTOMIZATION_COMPONENT"))));
            }
            if(jsonObject.has("FILTER_SELECTION_COMPONENT")) {
            	params.put("FILTER_SELECTION_COMPONENT", new JSONArray(String.valueOf(jsonObject.get("FILTER_SELECTION_COMPONENT"))));
            }
            // Saves the new configuration; its CVC_DATA_ID becomes the data model id passed to the
            // status updater and stored for the session.
            DataObject cvcDataDO = CVCDataUtil.saveCVCData(params);
            Row cvcDataRow = cvcDataDO.getFirstRow("CVConfigurationData");
            Long dataModelId = (Long)cvcDataRow.get("CVC_DATA_ID");
            
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(Integer.valueOf(40), cvcDataDO);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String)rvcDataRow.get("CLASS_NAME");
            // The status updater class is named by the result-view configuration and created by
            // reflection, so it must have a public no-argument constructor.
            StatusUpdater statusUpdater =  (StatusUpdater)Class.forName(dynamicHandlerClassName.trim()).newInstance();
            statusUpdater.init(rvcDataObject, dataModelId);
            Long generationId = ReportController.getInstance().generateReport(Integer.valueOf(40), this.loginId, cvcDataDO, statusUpdater, rb, false, this.authObject);
            // Links the generated report to this session and login.
            CVCUtil.saveDataModelId(sessionId, this.loginId, 40, dataModelId, generationId);
            ColumnCustomizationHandler.insertViewColumns(cvcDataDO, rvcDataObject, this.loginId, Long.valueOf(40), false, true);
            // Block until the report generation task has finished
            while(!statusUpdater.isCompleted()) {
                Thread.sleep(100L);
            }
            // Reached only after completion; an exception earlier leaves errorDetails null.
            errorDetails = statusUpdater.getTaskErrors(rb);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return errorDetails;
	}	
}
