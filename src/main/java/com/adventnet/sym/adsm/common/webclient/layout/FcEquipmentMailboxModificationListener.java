/*
 * Equipment-mailbox specialisation of the resource-mailbox modification listener, built on the
 * FcEquipmentMailboxModificationMgmtHandler singleton. initClientData fills the modified-fields
 * container for the equipment modification template and splits the custom fields out of it. It
 * then has the handler map attributes and values for the modified fields, the custom fields and
 * the full client data. addAttributeToNativeProps later builds LDAP values from that full client
 * data, optionally adds the mailbox server name, and passes them on as a modification.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcEquipmentMailboxModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;

import java.util.Properties;

public class FcEquipmentMailboxModificationListener extends FcResourceMailboxModificationListener 
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.adventnet.sym.adsm.common.webclient.layout.FcResourceMailboxModificationListener
	 * #initClientData(com.adventnet.sym.adsm.common.server.layout.
	 * FcFormDataContainer,
	 * com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer)
	 */
	@Override
	public void initClientData(final FcFormDataContainer modifiedFieldsContainer, final FcFormDataContainer customFieldsContainer) {
		// Fills modifiedFieldsContainer from the client data and directory data for the equipment
		// modification template category; the two trailing arguments are passed as null.
		FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId, modifiedFieldsContainer, this.fromClientData, this.adData, this.rb, null, null);
		// Custom fields are moved into their own container before attributes are mapped, so each
		// container is mapped separately.
		customFieldsContainer.splitCustomFields(modifiedFieldsContainer);
		FcEquipmentMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);
		FcEquipmentMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
		FcEquipmentMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);
		FcEquipmentMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
		// The full client data is mapped as well, because addAttributeToNativeProps reads its LDAP
		// values from this.fromClientData.
		FcEquipmentMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(this.fromClientData);
		FcEquipmentMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(this.fromClientData);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.adventnet.sym.adsm.common.webclient.layout.FcResourceMailboxModificationListener
	 * #addAttributeToNativeProps(com.adventnet.sym.adsm.common.server.layout.
	 * FcFormDataContainer,
	 * com.adventnet.sym.adsm.common.server.layout.FcNativeProperties,
	 * java.util.Properties)
	 */
	@Override
	public void addAttributeToNativeProps(final FcFormDataContainer fromClientData, final FcNativeProperties fcNativeProperties, Properties ldapVsValueProps) throws Exception {
		Properties prop = new Properties();
		prop.put("domainName", this.domainName);
		// Values come from this.fromClientData, not the fromClientData parameter, and replace
		// whatever ldapVsValueProps was passed in.
		ldapVsValueProps = FcEquipmentMailboxModificationMgmtHandler.getInstance().getLdapVsValues(this.fromClientData, prop);
		// Properties.setProperty rejects a null value, so the server name is added only when one
		// is set.
		if (this.mailBoxServer != null) {
			ldapVsValueProps.setProperty("mailBoxServerName", this.mailBoxServer);
		}
		// true marks this as a modification, unlike the creation listener's false.
		getProperties(true, fromClientData, fcNativeProperties, ldapVsValueProps, "user");
	}

	/**
	 * @return the reportId
	 */
	@Override
	public Integer getReportId() {
		// Report id for equipment mailbox modification; creation uses 10009.
		return 10010;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.webclient.layout.FcResourceMailboxModificationListener#getTemplateCategoryId()
	 */
	@Override
	public Long getTemplateCategoryId() {
		return FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId;
	}

}
