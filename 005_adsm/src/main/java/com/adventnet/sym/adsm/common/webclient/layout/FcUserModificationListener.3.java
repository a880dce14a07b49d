package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcUserModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcUserModificationListener extends FcADMgmtListener {
	String distinguishedName = "";
	String guid = "";
	boolean isMailBoxEnabledUser = false;
	boolean isMailEnabledUser = false;
	boolean isO365Enabled = false;
	public static int NO_MAIL_USER = 0;
	public static int MAIL_BOX_ENABLED_USER = 1;
	public static int MAIL_ENABLED_USER = 2;
	public static int NO_LCSLYNC_USER = 0;
	public static int LCS_ENABLED_USER = 1;
	public static int LYNC_ENABLED_USER = 2;
	public static int NO_O365_USER = 0;
	public static int O365_ENABLED_USER = 1;

	/**
	 * Returns the new workflow request id, or a negative code: -1 unlicensed, -2 out of OU scope,
	 * -4 no change. Any exception is printed and the value returned is still -1, the same as the
	 * unlicensed code.
	 */
	public Long createRequest(String domainName, JSONObject wfCreateRequestJson, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer aDData, Long loginId, Long layoutId, FcLayout executeFormLayout, Long templateCategoryId, HttpServletRequest request) {

		boolean isRequestCreated = false;
		Long requestId = -1L;
		try {
			this.domainName = domainName;
			this.fromClientData = fromClientData;
			this.userData = userData;
			this.adData = aDData;
			this.loginId = loginId;

			// -1: workflow is not licensed
			Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
			// The workflow license is only enforced outside the trial edition; trial installs go
			// on even when the module is unlicensed.
			if (!LicenseMgr.getInstance().isTrailEdition()) {
				if (!errorId) {
					return -1L;
				}

			}
			
			customFieldsContainer = new FcFormDataContainer();
			customFieldsContainer.splitCustomFields(fromClientData,false);
			
			Long objectCreationId = FcExecuteFormFlow.getNewObjectCreationId();
			Long objectIndexId = FcExecuteFormFlow.getNewObjectIndexId(objectCreationId, layoutId, guid);

			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			creationId = objectCreationId;
			this.objectIndexId = objectIndexId;

			// Each container gets its attributes set before its values are mapped to them. Custom
			// fields come from a split of the client data and are processed separately.
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);

			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
			
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);

			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);

			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(userData);

			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(userData);

			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(adData);

			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(adData);

			FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userData, FcExecuteActionConstants.userModificationTemplateCategoryId);
			FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, fromClientData, FcExecuteActionConstants.userModificationTemplateCategoryId);

			ArrayList<String> selectedSubTabs = FcBulkExecuteFormFlow.getSelectedSubTabs(executeFormLayout);
			FcBulkExecuteFormFlow.updateDataObjectForSubTabs(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedSubTabs, templateCategoryId);
			JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
			FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, templateCategoryId);
			// The data object is saved before the scope and no-change checks, so a request
			// rejected with -2 or -4 still leaves these rows stored under the new creation id.
			CommonUtil.getPersistence().add(dataObj);
			String containerName = FcLayoutUtil.getOUNameFromContainer(fromClientData);
			// When the form has no container, the user's current OU is taken from the
			// distinguished name.
			if (containerName.equals("")) {
				containerName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
			}

			// Self requests read their OU scope from self-service settings, and other requests
			// from the requester's login. The self path also admits the target container when the
			// submitted container equals the one read from the directory, so a user who is not
			// moved stays in scope.
			boolean isSelfRequest = wfCreateRequestJson.optLong("mode") == AutomationConstants.SELF_REQUEST_MODE;
			ArrayList ouList;
			if(isSelfRequest){
				ouList = SelfRequesterUtil.getOuDnList(domainName);
				if(FcLayoutUtil.getOUNameFromContainer(fromClientData).equals(FcLayoutUtil.getOUNameFromContainer(adData))){
					ouList.add(containerName);
				}
			}
			else {
				ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
			}
			// -2: the container is outside the requester's OU scope
			if ((ouList.size() > 0) && (!ouList.contains(containerName))) {
				// A direct match missed, so the scope is widened from the OU table: exact matches
				// only when child OUs are excluded, otherwise every OU whose name ends with a
				// listed entry, which takes in descendants.
				boolean isExcludeChildOu;
				if(isSelfRequest){
					isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
				} else {
					isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
				}
				
				Criteria c;
				if (isExcludeChildOu) {
					c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
				} else {
					c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
				}

				ouList = OUUtil.getOUList(domainName, c);
				if (!ouList.contains(containerName)) {
					return -2L;
				}
			}

			FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			JSONArray resultFieldsJsonArray = FcExecuteFormFlow.getModifiedFieldsList(templateCategoryId, fromClientData, fcExecuteFormBean.getADData(), rb, true, fcExecuteFormBean, loginId, true, false);
			IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();

			// -4: nothing was modified
			boolean isSubTabChanged = iMgmtListener.getTemplateSelectedSubTab() != iMgmtListener.getSelectedSubTab();
			if ((resultFieldsJsonArray.length() == 0) && (!isSubTabChanged)) {
				return -4L;
			}

			FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, containerName, layoutId);
			requestId = FcExecuteFormFlow.createWorkFlowRequest(objectCreationId, FcExecuteActionConstants.userModificationTemplateCategoryId, loginId, domainName, wfCreateRequestJson, rb);

			if (isSelfRequest){
				ModuleFeatureCountsHandler.getInstance().incrementFeatureCount(METrackerConstantsUtil.SELF_REQUEST_RAISED, METrackerConstantsUtil.REQUESTS_CREATED, loginId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestId;
	}

	public void setMemberOfValues(ArrayList MemberOfList, ArrayList PrimaryGroupList, int dataLevel) {
		try {

			String scope = getScopeFromDataLevel(dataLevel);
			if (MemberOfList != null) {
				Hashtable authorizedGroupList = new Hashtable();
				memberOfList = new ArrayList();
				String[] columns = new String[] { "DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUPTYPE", "GROUP_NAME" };
				// Lists larger than 40 groups go through the bulk loader, and smaller ones are
				// resolved group by group from their DNs. Either way only the groups that pass the
				// add-group authorization come back, so the member list holds only authorized
				// groups.
				if(MemberOfList.size()>40){
					authorizedGroupList = loadMemberOfData(MemberOfList,scope,FcExecuteActionConstants.userModificationAddGrpActionId,authObject);
				}else {
					authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, MemberOfList, FcExecuteActionConstants.userModificationAddGrpActionId, authObject, scope);
				}

				Iterator iter = authorizedGroupList.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					Properties properties = (Properties) authorizedGroupList.get(key);
					memberOfList.add((String) properties.get("DISTINGUISHED_NAME"));
				}
				groupDetailsTable = authorizedGroupList;
			}
			// Only the first entry is read as the primary group RID. memberOfList is only built
			// when MemberOfList is non-null, so a null MemberOfList with a primary group throws
			// here, and the exception is caught and printed.
			if (PrimaryGroupList != null) {
				String primaryGroupRID = (String) PrimaryGroupList.get(0);
				Properties defaultprops = GroupHandler.getGroupDetailsFromRID(primaryGroupRID, domainName);
				// The primary group is appended once, so it is not duplicated when it already
				// appears among the member-of groups.
				if (!memberOfList.contains((String) defaultprops.get("Distinguished_Name"))) {
					memberOfList.add((String) defaultprops.get("Distinguished_Name"));
				}
				adPrimaryGroupDN = (String) defaultprops.get("Distinguished_Name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entries have the form "id:name" and are split only at the first colon, so a name may itself
	 * contain colons. An entry with no colon throws, which aborts the rest of the method. Only the
	 * ids are written back, under existingO365Members and existingO365Roles.
	 */
	public void setO365MemberOfAndRoles(Properties valuesList) {
		try {
			ArrayList valueList = (ArrayList) valuesList.get("GroupMemberObjectId");
			ArrayList<String> existingList = new ArrayList();
			if (valueList != null) {
				for (int i = 0; i < valueList.size(); i++) {
					String groupDetails = (String) valueList.get(i);
					String[] val = groupDetails.split(":", 2);
					FcOption objectAdded = new FcOption(val[0], val[1]);
					existingList.add(val[0]);
				}
				if (!existingList.isEmpty()) {
					valuesList.put("existingO365Members", existingList);
				}
				existingList = new ArrayList();

				// Roles are read only when group members exist, because this block sits inside the
				// member-list null check.
				valueList = (ArrayList) valuesList.get("O365Roles");
				existingList = new ArrayList();
				if (valueList != null) {
					String[] roleIds = new String[valueList.size()];
					for (int i = 0; i < valueList.size(); i++) {
						String groupDetails = (String) valueList.get(i);
						String[] val = groupDetails.split(":", 2);
						roleIds[i] = val[0];
					}
					DataObject roleDO = O365Util.getDOForO365RoleDetails(roleIds);
					// A role id with no matching row in the role details table is left out of
					// existingO365Roles.
					for (int i = 0; (i < roleIds.length) && (!roleDO.isEmpty()); i++) {
						Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "OBJECT_ID"), roleIds[i], 0);
						Row row = roleDO.getRow("ADSMWAADO365RoleDetails", c);
						if (row != null) {
							String roleName = (String) row.get("ROLE_NAME");
							existingList.add(roleIds[i]);
							FcOption objectAdded = new FcOption(roleIds[i], roleName);
						}
					}
					if (!existingList.isEmpty()) {
						valuesList.put("existingO365Roles", existingList);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getSelectedSubTab() {
		if (isMailBoxEnabledUser) {
			return MAIL_BOX_ENABLED_USER;
		}
		if (isMailEnabledUser) {
			return MAIL_ENABLED_USER;
		}
		return NO_MAIL_USER;
	}

	@Override
	public int getO365SelectedSubTab() {
		if (isO365Enabled) {
			return O365_ENABLED_USER;
		}
		return NO_O365_USER;
	}

	@Override
	public int getLyncSelectedSubTab() {
		if (isLcsEnabled) {
			return LCS_ENABLED_USER;
		}
		if (isLyncEnabled) {
			return LYNC_ENABLED_USER;
		}
		return NO_LCSLYNC_USER;
	}
}
