package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.actions.DispatchAction;

public class FcExecuteFormAction extends DispatchAction
{
    /**
     * Builds a fresh listener for the template category and copies identity, auth and delegation
     * state from the given listener and bean, so the modify form is filled from the object's
     * current directory values.
     */
    public IMgmtListener initializeIMgmtListenerForModifyAction(FcExecuteFormBean fcExecuteFormBean, HttpServletRequest request, Long templateCategoryId, IMgmtListener listener,Long loginId,Boolean isOUDelegation,FcLayout toClientExecuteLayout,FcFormDataContainer fcFormDataContainer,FcExecuteFormBean newFcExecuteFormBean) throws Exception{
        
        /** Get the IMgmtListener that handles the current templateCategoryId. It is used to get and set the values of the execute form fields in the working object.*/
        Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
        Class listenerClass = Class.forName((String)prop.get("LISTENER_CLASS_NAME"));
        IMgmtListener iMgmtListener = (IMgmtListener)listenerClass.newInstance();
        Properties mandatoryFieldsvaluesList = new Properties();
        iMgmtListener.setGuid(listener.getGuid());
        iMgmtListener.setDomainName(fcExecuteFormBean.getDomainName());
        iMgmtListener.setLoginId(loginId);
        iMgmtListener.setO365ObjectId(listener.getO365ObjectId());
        iMgmtListener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
        ArrayList authorizedOUList = ClientAuthorizationUtil.getAuthorizedOUList(request, fcExecuteFormBean.getDomainName());
        iMgmtListener.setAuthorizedOUList(authorizedOUList);
        HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), FcExecuteFormFlow.getAuthObject(request));
        // With OU delegation, the delegated OU keys replace the authorized OU list set just above;
        // if the map is null, the authorized list stays.
        if(isOUDelegation && ouMap != null){
            iMgmtListener.setAuthorizedOUList(new ArrayList(ouMap.keySet()));
        }
        // Include and exclude group OU lists are set only for group modification; the delegated
        // lookup also passes the action and auth object.
        if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
            Hashtable includeExcludeGroupOUMap;
            if (isOUDelegation) {
                includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getActionId(),isOUDelegation,FcExecuteFormFlow.getAuthObject(request));
            } else {
                includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName());
            }
            iMgmtListener.setIncludeGroupOuList(((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU")));
            iMgmtListener.setExcludeGroupOuList(((ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU")));
        }
        ArrayList mandatoryFieldsArray = iMgmtListener.getMandatoryFields();
        // The field list is built up before the fetch, and Lync attributes are taken out of it;
        // their values come from the listener further down.
        FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean, mandatoryFieldsArray);
        FcExecuteFormFlow.addNamingFormatFieldsLdapNames(fcFormDataContainer, mandatoryFieldsArray);
        FcExecuteFormFlow.addTemplateMandatoryLdapNames(fcFormDataContainer, mandatoryFieldsArray);
        FcExecuteFormFlow.addFirstDisplyTabLdapNames(toClientExecuteLayout, mandatoryFieldsArray, true, templateCategoryId);
        iMgmtListener.removeLyncAttributes(mandatoryFieldsArray);
        // When no field is needed, no lookup is made and the listener fills from an empty
        // Properties.
        if(!mandatoryFieldsArray.isEmpty()){
            mandatoryFieldsvaluesList =  FcExecuteFormFlow.getObjectProperties(iMgmtListener.getGuid(),fcExecuteFormBean.getDomainName(),loginId , mandatoryFieldsArray,fcExecuteFormBean.getToClientData(),iMgmtListener.getO365ObjectId());
        }
        String className = fcExecuteFormBean.getIMgmtListener().getClass().toString();
        // Matches the runtime class name of the bean's listener, so only that exact class takes
        // the two-argument fill; subclasses do not.
        boolean isModifySingleUser = className.equalsIgnoreCase("class com.adventnet.sym.adsm.common.webclient.layout.FcUserModificationListener");  
        if (isModifySingleUser)
              iMgmtListener.fillMandatoryFields(mandatoryFieldsvaluesList, false);
        else
              iMgmtListener.fillMandatoryFields(mandatoryFieldsvaluesList);
        Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
        // Lync values are merged after the mandatory fill, so they reach fillADValues but not
        // fillMandatoryFields, and they overwrite fetched keys of the same name.
        if(lyncAttribValuesList !=  null){
            mandatoryFieldsvaluesList.putAll(lyncAttribValuesList);
        }
        // Workflow mode is copied before fillADValues so that call sees it.
        iMgmtListener.setIsWorkFlowMode(listener.getIsWorkFlowMode());
        iMgmtListener.fillADValues(fcFormDataContainer, newFcExecuteFormBean.getADData(),mandatoryFieldsvaluesList, loginId, true);
        boolean restrictFieldsForEdit = true;
        // Fields stay editable only on sub tab 0 of user or group modification; every other case
        // restricts them.
        if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
            if(iMgmtListener.getSelectedSubTab() == 0){
                restrictFieldsForEdit = false;
            }
        }
        if(restrictFieldsForEdit){
            iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
        }                
        return iMgmtListener;
    } 
}
