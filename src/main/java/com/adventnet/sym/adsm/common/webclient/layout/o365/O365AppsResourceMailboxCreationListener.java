/*
 * Creates an Office 365 room or equipment resource mailbox from a form request and then applies
 * follow-up settings to it. doAction stores the request context in inherited fields, gives the
 * listener a new status Properties and calls createResourceMailbox. That method loads the tenant
 * configuration and lets initAttributeIAMValues fill the attribute lists. It then creates the
 * mailbox, and on success sets Exchange attributes (Room only) and user attributes, schedules
 * calendar settings (Room only) and appends custom script output. Subclasses supply the resource
 * type and the success message, and callers read the outcome from the "isSuccess" and "message"
 * entries via getNativeStatusProps.
 */
package com.adventnet.sym.adsm.common.webclient.layout.o365;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365AppsResourceMailboxCreationListener extends O365AppsUserCreationListener {
	private static Logger logg = Logger.getLogger("ADMangLogger");

	private void createResourceMailbox(){
		// The lists are recreated on every call so that entries from an earlier request on this
		// listener are not sent again; initAttributeIAMValues runs later, once they are in place.
		attribListToNative	= new ArrayList();
		attributeList			= new ArrayList();
		exchangeAttribToNative	= new ArrayList();
		modifyExchangeAttribToNative	= new ArrayList();
		modifyCalendarAttribToNative	= new ArrayList();
		fillValuesForExchOnline	= true;
		
		
		// The status starts as a failure with an empty message, so an early return reports failure
		// and later steps can append text to the message.
		nativeStatusProperties.put("isSuccess",false);
		nativeStatusProperties.put("message","");	
		
		String sourceAction	= rb.getString("admp.workflow.layout.createrequest.category_single_roommailbox_creation");
		setSourceAction(sourceAction);
		
		// A null configuration ends the run before any remote call is made, and no syslog entry is
		// sent in that case.
		Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName,loginId);
		if(o365ConfigProp==null){
			nativeStatusProperties.put("message", rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
			return;
		}
		String o365TenantId = o365ConfigProp.getProperty("username");
		o365ConfigProp.getProperty("password");
		initAttributeIAMValues(o365ConfigProp,false);
		
		boolean isSuccess = false;
		
		// fillReturnMsg is where a subclass records success in the status; the base version does
		// nothing, so "isSuccess" stays false unless it is overridden.
		isSuccess = O365MgmtUtil.addNewResourceMailbox(nativeStatusProperties, o365TenantId,getResourceType(), exchangeAttribToNative, rb);
		fillReturnMsg(isSuccess);
		
		if(isSuccess && getResourceType().equalsIgnoreCase("Room") && modifyExchangeAttribToNative.size()> 0 ){
			logg.log(Level.FINE,getResourceType()+"Mailbox Created. Proceeding to set Exchange attributes.");
			// The Identity that the creation call wrote into the status is added as a
			// single-valued "S:" entry, so the follow-up modify targets the new mailbox.
			addAttribValueToModifyExchangeList("Identity", "S:"+nativeStatusProperties.getProperty("Identity"));
			O365MgmtUtil.modifyResourceMailbox(nativeStatusProperties, o365TenantId, modifyExchangeAttribToNative, rb);
		}
		
		if(isSuccess && attribListToNative.size()> 0 ){
			logg.log(Level.FINE,getResourceType()+"Mailbox Created. Proceeding to set user attributes.");
				addAttribValueToList("Identity", "S:"+nativeStatusProperties.getProperty("Identity"));
			O365MgmtUtil.modifyUser(nativeStatusProperties, o365TenantId, attribListToNative, rb);
		}
		
		if(isSuccess){
			// Calendar settings are not applied now but handed to the delayed scheduler, with a
			// task id of the identity, "_" and the current epoch milliseconds, such as "room1_"
			// followed by that number.
			if(getResourceType().equalsIgnoreCase("Room") && modifyCalendarAttribToNative.size() > 0){
				String identity = nativeStatusProperties.getProperty("Identity");
				addAttribValueToModifyCalendarList("Identity", "S:"+identity);
				ArrayList<Properties> singArrayList = new ArrayList<>();
				ArrayList<Properties> multiValList = new ArrayList<>();
				getValueListForRoomMailboxDelayedTask(modifyCalendarAttribToNative,singArrayList,multiValList);
				
				String delayedTaskMsg = DelayedSchedulerUtil.createNewDelayedTaskSchedule(o365TenantId, 
				        identity+"_"+new Date().getTime(), identity, singArrayList, multiValList, rb, loginId,getSourceAction(),O365MgmtUtil.modifyExchOnlineRoomMailboxTaskTypeId);
				// The scheduler's own message is used when it is non-empty; otherwise a generic
				// notice from the bundle is appended.
				if(delayedTaskMsg!=null && delayedTaskMsg.length()>0){
                    nativeStatusProperties.put("message", nativeStatusProperties.get("message")+" "+delayedTaskMsg);
                }
                else
                    nativeStatusProperties.put("message", nativeStatusProperties.get("message")+" "+rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"));	
			}
			
			// Equipment uses the equipment key; any other type, including the base class's empty
			// string, uses the room key.
			String source = getResourceType().equalsIgnoreCase("Equipment") ? "admp.mgmt.fc_layout.o365_eqmbx_creation" : "admp.mgmt.fc_layout.o365_roommbx_creation";
			String customScriptResult = checkCustomScript(source);
			if(customScriptResult!=null && !customScriptResult.equals(""))
				nativeStatusProperties.put("message",nativeStatusProperties.getProperty("message")+"  "+customScriptResult);
		}
		
		// The syslog entry is sent on both success and failure, as long as the tenant
		// configuration was found.
		String resourceType = getResourceType();
		if(resourceType.equalsIgnoreCase("Equipment"))
			sendSysLogs(rb.getString("admp.mgmt.fc_layout.o365_eqmbx_creation"), nativeStatusProperties.getProperty("message"),o365TenantId);
		else
			sendSysLogs(rb.getString("admp.mgmt.fc_layout.o365_roommbx_creation"), nativeStatusProperties.getProperty("message"),o365TenantId);
	}
	/**
	 * Sorts calendar entries by value prefix: "S:" and "B:" entries go unchanged to the
	 * single-value list, and "P:" entries are split on single spaces into a list, so "P:a b"
	 * becomes VALUE ["a","b"]. Entries with a null VALUE or another prefix are dropped, and two
	 * spaces in a row yield an empty element.
	 */
	private void getValueListForRoomMailboxDelayedTask(ArrayList modifyCalendarAttribToNative,ArrayList<Properties> singArrayList,ArrayList<Properties> multiValList) {
		for(int i=0;i<modifyCalendarAttribToNative.size();i++){
			Properties attribProp = (Properties)modifyCalendarAttribToNative.get(i);
			if(attribProp.get("VALUE")!=null){
				String parameter = (String)attribProp.get("PARAMETER");
				String value = (String)attribProp.get("VALUE");
				if(value.startsWith("S:") || value.startsWith("B:")){
					singArrayList.add(attribProp);
				}else if(value.startsWith("P:")){
					// space-separated multi-value attribute
					value = value.substring("P:".length());
					ArrayList newValue = new ArrayList();
					newValue.addAll(Arrays.asList(value.split(" ")));
					Properties newAttribProp = new Properties();
					newAttribProp.put("VALUE", newValue);
					newAttribProp.put("PARAMETER", parameter);
					multiValList.add(newAttribProp);
				}
				
			}
		}
	
	}
	/**
	 * The base returns "", which matches neither "Room" nor "Equipment", so none of the Room-only
	 * steps run.
	 */
	public String getResourceType(){
		return "";
	}
	public void fillReturnMsg(boolean isSuccess){
		
	}
	/**
	 * objectClass is set before the creation runs, and the status Properties object is replaced on
	 * every call.
	 */
	@Override
	public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
		this.creationId		= creationId;
		this.domainName		= domainName;
		this.executeLayout	= executeLayout;
		this.fromClientData	= fromClientData;
		this.userData		= userData;
		this.fcIamApps		= fcIamApps;
		this.loginId		= loginId;
		nativeStatusProperties = new Properties();

		objectClass	= "o365RoomMailbox";
		createResourceMailbox();
	}

	@Override
	public Properties getNativeStatusProps() {
		return nativeStatusProperties;
	}

	@Override
	public void setRb(AdventNetResourceBundle rb) {
		this.rb	= rb;		
	}

}
