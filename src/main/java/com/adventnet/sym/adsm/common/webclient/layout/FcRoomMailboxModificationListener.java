/*
 * Handles modification of room mailboxes by reusing the resource-mailbox listener and changing
 * three things: which template category's fields are filled, which report id is returned and how
 * the attribute properties are built. initClientData fills the modified fields for the room
 * template category and splits the custom fields out. The handler singleton then updates
 * attributes and values on each container. addAttributeToNativeProps builds the attribute-to-value
 * properties from the inherited client data and may add the mailbox server. It then hands them to
 * the inherited getProperties.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcRoomMailboxModificationMgmtHandler;

import java.util.Properties;

public class FcRoomMailboxModificationListener extends FcResourceMailboxModificationListener
{
	@Override
	public void initClientData(FcFormDataContainer modifiedFieldsContainer,FcFormDataContainer customFieldsContainer)
	{
		// The category id passed here is the same constant that getTemplateCategoryId returns, so
		// the filled fields match the category this listener reports.
		FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,modifiedFieldsContainer,fromClientData,adData,rb,null,null);
		// Runs after fillModifiedFields, so the split works on the already filled container.
		customFieldsContainer.splitCustomFields(modifiedFieldsContainer);
	       FcRoomMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);
           FcRoomMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
		   FcRoomMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);
           FcRoomMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);

		// The inherited fromClientData container gets the same two handler calls in the same
		// order, attributes first and then values.
		FcRoomMailboxModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
		FcRoomMailboxModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
	}

	@Override
	public void addAttributeToNativeProps(FcFormDataContainer fromClientData,FcNativeProperties fcNativeProperties,Properties ldapVsValueProps)throws Exception
	{
		Properties prop=new Properties();
        // Reads the inherited this.fromClientData field, not the parameter of the same name, and
        // replaces the ldapVsValueProps argument, so whatever the caller passed in is not used.
        ldapVsValueProps = FcRoomMailboxModificationMgmtHandler.getInstance().getLdapVsValues(this.fromClientData,prop);
		//inorder to modify the mailboxStoreServer value
		if(mailBoxServer != null)
		{
			ldapVsValueProps.setProperty("mailBoxServerName",mailBoxServer);
		}
		// The true flag and "user" are passed unchanged to the inherited getProperties, together
		// with the parameter fromClientData.
		getProperties(true,fromClientData,fcNativeProperties,ldapVsValueProps,"user");
	}

	@Override
	public Integer getReportId()
	{
		// Fixed report id; nothing in this class derives it.
		return 10006;
	}
	
	
	
	@Override
	public Long getTemplateCategoryId()
	{
		return FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId;
	}
	
}
