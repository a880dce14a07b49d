/*
 * Equipment-mailbox specialisation of the resource-mailbox creation listener, driven by the shared
 * FcEquipmentMailboxMgmtHandler singleton. initClientData pushes the submitted form data through
 * the handler and reads back the resource type. addAttributeToNativeProps and
 * updateCustomAttributeProperties both ask the handler for LDAP-name-to-value pairs scoped by this
 * listener's domain name. They then hand those pairs to the inherited property builders with the
 * "user" object class. The remaining overrides return the equipment-specific report id, template
 * category and status message keys.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcEquipmentMailboxMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FcEquipmentMailboxCreationListener extends FcResourceMailboxCreationListener {

	@Override
	public void initClientData() {

		// Each of these steps changes the handler singleton's state from the same fromClientData,
		// so they run as one fixed sequence before anything reads results back.
		FcEquipmentMailboxMgmtHandler.getInstance().updateFieldsTableName(fromClientData);
		FcEquipmentMailboxMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
		FcEquipmentMailboxMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
		FcEquipmentMailboxMgmtHandler.getInstance().updateFieldsActionId(fromClientData);
		FcEquipmentMailboxMgmtHandler.getInstance().updateDefaultComponentId(fromClientData);
		FcEquipmentMailboxMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);

			// Read only after the handler has processed the form, so the resource type reflects
			// the submitted data.
			this.resourceType = FcEquipmentMailboxMgmtHandler.getInstance().getResourceType();
		
	}

	@Override
	public void addAttributeToNativeProps(final FcFormDataContainer fromClientData, final FcNativeProperties fcNativeProperties, Properties ldapVsValueProps) throws Exception {

		Properties prop = new Properties();
		prop.put("domainName", this.domainName);
		// The caller's ldapVsValueProps is discarded and rebuilt from the handler, using only the
		// domain name as extra context.
		ldapVsValueProps = FcEquipmentMailboxMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
		// The first argument is false here, while the modification listener passes true for the
		// same call.
		getProperties(false, fromClientData, fcNativeProperties, ldapVsValueProps, "user");

	}

	@Override
	public ArrayList<Hashtable> updateCustomAttributeProperties(final FcFormDataContainer fromClientData) {
		ArrayList<Hashtable> customListTemp = new ArrayList<Hashtable>();
		try {
			FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
			Properties prop = new Properties();
			prop.put("domainName", this.domainName);
			final Properties ldapVsValueProps = FcEquipmentMailboxMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
			// Custom fields are copied into their own container, so the handler updates below
			// touch only those fields and not the main form data.
			customFieldsContainer.splitCustomFields(fromClientData);
			FcEquipmentMailboxMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
			FcEquipmentMailboxMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
			customListTemp = this.getCustomAttribsProperties(customFieldsContainer, false, ldapVsValueProps, "user");
		} catch (Exception ex) {
			// On failure the stack trace is printed and the empty list created above is returned,
			// unless the call on the previous line had already assigned a result.
			ex.printStackTrace();
		}
		return customListTemp;
	}

	@Override
	public Integer getReportId() {
		// Report id for equipment mailbox creation; the matching modification listener returns
		// 10010.
		return 10009;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.webclient.layout.FcResourceMailboxCreationListener#getTemplateCategoryId()
	 */
	@Override
	public Long getTemplateCategoryId() {
		return FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.webclient.layout.FcResourceMailboxCreationListener#getSuccessStatus()
	 */
	@Override
	public String getSuccessStatus() {
		// Message key reported when the equipment mailbox is created.
		return "admp.mgmt.user_mgmt.cre_single.statmsg.success_created_eq";
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.webclient.layout.FcResourceMailboxCreationListener#getErrorStatus()
	 */
	@Override
	public String getErrorStatus() {
		// Message key reported when equipment mailbox creation fails.
		return "admp.mgmt.user_mgmt.cre_single_user.statmsg.eq_mailbox_error";
	}

}
