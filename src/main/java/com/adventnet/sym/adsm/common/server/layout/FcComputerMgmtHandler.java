/*
 * Specialises FcADMgmtHandler for the computer-creation template category, kept as one lazily
 * built instance. The sub-tab overrides ignore their inputs and always report the same selection:
 * noMail and noLcs true, and mailbox, mailEnabled, lcs and lync false.
 * removeUnSelectedSubTabFields likewise returns a new empty list on every call.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class FcComputerMgmtHandler extends FcADMgmtHandler {
	
	private static FcComputerMgmtHandler fcComputerMgmtHandler;
	
	private void FcComputerMgmtHandler(){
		
	}

	/**
	 * Creation, category assignment and initialisation all happen inside the class lock, so a
	 * concurrent caller waits and then receives the initialised instance.
	 */
	public static FcComputerMgmtHandler getInstance(){
		synchronized(FcComputerMgmtHandler.class){
            if(fcComputerMgmtHandler == null){
                    fcComputerMgmtHandler = new FcComputerMgmtHandler();
                    // The category is assigned before initDataObjForFieldsToAttributes runs, the
                    // same order FcBulkMgmtHandler uses through setTemplateCategoryId.
                    fcComputerMgmtHandler.templateCategoryId = FcExecuteActionConstants.computerCreationTemplateCategoryId;
                    fcComputerMgmtHandler.initDataObjForFieldsToAttributes();
            }
        }
        return fcComputerMgmtHandler;
    }


	@Override
	public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties templateSubTabDetailsFromClient) {
		JSONObject selectedSubTabDetails = new JSONObject();
		try {
			selectedSubTabDetails.put("noMail", true);
			selectedSubTabDetails.put("mailbox", false);
			selectedSubTabDetails.put("mailEnabled", false);
			selectedSubTabDetails.put("noLcs", true);
			selectedSubTabDetails.put("lcs", false);
			selectedSubTabDetails.put("lync", false);
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return selectedSubTabDetails;
	}

	@Override
	public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean isFcTemplate) {
		JSONObject selectedSubTabDetails = new JSONObject();
		try {
			selectedSubTabDetails.put("noMail", true);
			selectedSubTabDetails.put("mailbox", false);
			selectedSubTabDetails.put("mailEnabled", false);
			
			selectedSubTabDetails.put("noLcs", true);
			selectedSubTabDetails.put("lcs", false);
			selectedSubTabDetails.put("lync", false);
		} catch (Exception e) {
			e.printStackTrace();
		}   
		return selectedSubTabDetails;
	}

	/**
	 * Both the template's and the user's selections are ignored in favour of the same fixed
	 * selection.
	 */
	@Override
	public JSONObject getFinalizedSelectedSubTabDetails(JSONObject templateSelectedSubTabDetails,
			JSONObject userSelectedSubTabDetails) {

		JSONObject selectedSubTabDetails = new JSONObject();
		try {
			selectedSubTabDetails.put("noMail", true);
			selectedSubTabDetails.put("mailbox", false);
			selectedSubTabDetails.put("mailEnabled", false);
			
			selectedSubTabDetails.put("noLcs", true);
			selectedSubTabDetails.put("lcs", false);
			selectedSubTabDetails.put("lync", false);
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return selectedSubTabDetails;	
	}

	@Override
	public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabObject) {
		ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();
		return list;
	}
}
