/*
 * Room variant: "Room" enables the Room-only steps, and on success it stores a success message and
 * sets isSuccess to true, adding a directory-sync note when o365UserCreationType equals 1.
 */
package com.adventnet.sym.adsm.common.webclient.layout.o365;

public class O365AppsRoomMailboxCreationListener extends O365AppsResourceMailboxCreationListener {

	@Override
	public String getResourceType(){
		return "Room";
	}
	@Override
	public void fillReturnMsg(boolean isSuccess){
		if(isSuccess){
			String successMsg = rb.getString("admp.mgmt.office365.resource_mailbox_created_successfully");
			
			if(o365UserCreationType.equals(1)) {
				successMsg += " "+rb.getString("admp.mgmt.o365.resource_mailbox_creation_info_dirsync");
			}
			nativeStatusProperties.put("message",successMsg);
			nativeStatusProperties.put("isSuccess",true);
		}
	}
}
