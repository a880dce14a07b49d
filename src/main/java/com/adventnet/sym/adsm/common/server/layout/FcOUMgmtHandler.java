/*
 * Supplies a single shared handler for the OU creation template category and fixes its sub-tab
 * selection. getInstance creates the handler once under the class lock and assigns the category id
 * before calling initDataObjForFieldsToAttributes, so that call runs with the id already set. Both
 * getSelectedSubTabDetails overloads ignore their arguments and report the same fixed choice: no
 * mail and no LCS. removeUnSelectedSubTabFields returns a new empty list whatever it is given.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class FcOUMgmtHandler extends FcADMgmtHandler {
    private static FcOUMgmtHandler fcOUCreationMgmtHandler = null;

    private void FcOUMgmtHandler() {

    }

    public static FcOUMgmtHandler getInstance() {
        synchronized (FcOUMgmtHandler.class) {
            if (fcOUCreationMgmtHandler == null) {
                fcOUCreationMgmtHandler = new FcOUMgmtHandler();
                fcOUCreationMgmtHandler.templateCategoryId = FcExecuteActionConstants.ouCreationTemplateCategoryId;
                fcOUCreationMgmtHandler.initDataObjForFieldsToAttributes();
            }
        }
        return fcOUCreationMgmtHandler;
    }

    @Override
    public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties prop){
        JSONObject selectedSubTabDetails = new JSONObject();
        // Exactly one flag in each group is true: noMail among the mail options and noLcs among
        // the LCS options. The other overload sets the same six values and has to stay in step
        // with this one.
        try{
            selectedSubTabDetails.put("noMail",true);
            selectedSubTabDetails.put("mailbox",false);
            selectedSubTabDetails.put("mailEnabled",false);
            
            selectedSubTabDetails.put("noLcs",true);
            selectedSubTabDetails.put("lcs",false);
            selectedSubTabDetails.put("lync",false);

        }catch(Exception e){
            e.printStackTrace();
        }

        return selectedSubTabDetails;
    }

    @Override
    public JSONObject getSelectedSubTabDetails(FcLayout fcLayout,boolean appendDefaultValues){
        JSONObject selectedSubTabDetails = new JSONObject();
        try{
            selectedSubTabDetails.put("noMail",true);
            selectedSubTabDetails.put("mailbox",false);
            selectedSubTabDetails.put("mailEnabled",false);
            
            selectedSubTabDetails.put("noLcs",true);
            selectedSubTabDetails.put("lcs",false);
            selectedSubTabDetails.put("lync",false);

        }catch(Exception e){
            e.printStackTrace();
        }

        return selectedSubTabDetails;
    }

    @Override
    public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer,JSONObject selectedSubTabDetails){
        // Returns a fresh empty list on each call, so a caller can modify it without affecting
        // later calls.
        ArrayList<FcLayoutField> list = new ArrayList<FcLayoutField>();

        return list;
    }
}
