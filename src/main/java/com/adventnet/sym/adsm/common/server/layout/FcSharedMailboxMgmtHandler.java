/*
 * Lazily creates one handler for the shared mailbox creation template category and fixes its
 * sub-tab selection. getInstance assigns the category id and then runs
 * initDataObjForFieldsToAttributes under the class lock. The three sub-tab selection methods
 * ignore their arguments and each returns a new JSON object with noMail and noLcs true and
 * mailbox, mailEnabled, lcs and lync false. removeUnSelectedSubTabFields always returns an empty
 * list, so no field is reported for removal.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class FcSharedMailboxMgmtHandler extends FcADMgmtHandler {
	
	private void FcSharedMailboxMgmtHandler()
	{
	}
	
	private static FcSharedMailboxMgmtHandler fcSharedMailboxMgmtHandler = null;
	
	public static FcSharedMailboxMgmtHandler getInstance(){
		synchronized(FcSharedMailboxMgmtHandler.class){
			if(fcSharedMailboxMgmtHandler == null){
				fcSharedMailboxMgmtHandler =  new FcSharedMailboxMgmtHandler();
				fcSharedMailboxMgmtHandler.templateCategoryId = FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId;
				fcSharedMailboxMgmtHandler.initDataObjForFieldsToAttributes();
			}
		}
		return fcSharedMailboxMgmtHandler;				
	}
	
	/**
	 * Each call builds a fresh object, so a caller may change the result without affecting later
	 * calls.
	 */
	public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties prop)
	{
		JSONObject selectedSubTabDetails = new JSONObject();
		try
		{
			selectedSubTabDetails.put("noMail",true);
			selectedSubTabDetails.put("mailbox",false);
			selectedSubTabDetails.put("mailEnabled",false);
			selectedSubTabDetails.put("noLcs", true);
			selectedSubTabDetails.put("lcs",false);
			selectedSubTabDetails.put("lync",false);
		}
		catch(Exception e)
		{
			// The catch is there because JSONObject.put may declare JSONException; on failure the
			// partly filled object is returned.
			e.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
	public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean appendDefaultValues)
	{
		JSONObject selectedSubTabDetails = new JSONObject();
		try
		{
			selectedSubTabDetails.put("noMail",true);
			selectedSubTabDetails.put("mailbox",false);
			selectedSubTabDetails.put("mailEnabled",false);
			selectedSubTabDetails.put("noLcs", true);
			selectedSubTabDetails.put("lcs",false);
			selectedSubTabDetails.put("lync",false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return selectedSubTabDetails;	
	}
	
	/**
	 * Both the template's selection and the user's selection are discarded, and the result is the
	 * same fixed selection.
	 */
	public JSONObject getFinalizedSelectedSubTabDetails(JSONObject templateSelectedSubTabDetails, JSONObject userSelectedSubTabDetails)
	{
		JSONObject selectedSubTabDetails = new JSONObject();
		try
		{
			selectedSubTabDetails.put("noMail",true);
			selectedSubTabDetails.put("mailbox",false);
			selectedSubTabDetails.put("mailEnabled",false);
			selectedSubTabDetails.put("noLcs", true);
			selectedSubTabDetails.put("lcs",false);
			selectedSubTabDetails.put("lync",false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return selectedSubTabDetails;
	}
	
	public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails)
	{
		ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
		 
		return list;
	}
}
