package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action that builds the per-object edit form used while reviewing or adjusting
 * one entry of a bulk operation; the object is chosen by objectIndexId and the bulk context comes
 * from the bulk form bean.
 */
public class FcBulkExecuteFormAction extends DispatchAction {

    // Prepares the form for editing a single object of a bulk operation.
    public ActionForward editSingleObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try
        {
        	long start = System.currentTimeMillis();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = ClientUtil.getSessionLoginId(request);
            ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            String domainName = fcBulkExecuteFormBean.getDomainName();
            Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
            // objectIndexId is required; a missing or non-numeric value throws here, which the
            // catch block logs before the forward.
            Long objectIndexId = new Long(request.getParameter("objectIndexId"));
            boolean isViewRequest = false;
			if(request.getParameter("isViewRequest") != null) {
				isViewRequest = Boolean.valueOf(request.getParameter("isViewRequest"));
			}
            String processSelSubTabs = request.getParameter("processSelectedSubTabs");
            // Sub-tab processing defaults to on and is only turned off when the parameter is
            // present and parses as false; any value other than "true" (case-insensitive) disables
            // it.
            boolean processSelectedSubTabs = true;
            if(processSelSubTabs != null)
                processSelectedSubTabs = Boolean.parseBoolean(processSelSubTabs);
            FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();
            

            // When a uid is given, the new execute bean is registered under that uid in the
            // session map so later requests for the same form can find it; the map and the uid
            // entry must already exist in the session, otherwise this throws.
            String uid = request.getParameter("uid");
            if(uid != null) {
            	request.setAttribute("uid", uid);
            	JSONObject objIdVsBeans = (JSONObject)session.getAttribute("objIdVsBeans");
            	JSONObject beans = objIdVsBeans.getJSONObject(uid);
            	beans.put("FcExecuteFormBean", fcExecuteFormBean);
            }
            
            Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(objectIndexId);
            fcExecuteFormBean.initForBulkMgmt(request, domainName, layoutId);
            fcExecuteFormBean.initForExecution(request, false);
            boolean applyIamAppDelegation = true;
            // In workflow mode delegation filtering is dropped when there is no requestId, or when
            // the requester may still edit the request; if the request is about to be reviewed,
            // filtering applies only to users who are not reviewers.
            if(fcExecuteFormBean.getIsWorkFlowMode())
			{	
					if(request.getParameter("requestId")!=null) {
            			request.setAttribute("requestId",request.getParameter("requestId"));
            			Long requestId = Long.valueOf(request.getParameter("requestId"));
            			HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
            			int status = 0;
            			long nextWfStatus =0;
            			long requester = 0;
                        // Requester and next status default to 0 when the request has no workflow
                        // status or the keys are absent, which then feeds the authorization check
                        // below.
                        if(requestDetails.get("WFStatus")!=null) {
                            status = Integer.parseInt(requestDetails.get("WFStatus").toString());
                            requester  = Long.parseLong(requestDetails.get("requester")!=null?requestDetails.get("requester").toString():"0");
                            nextWfStatus  = Long.parseLong(requestDetails.get("nextWfStatus")!=null?requestDetails.get("nextWfStatus").toString():"0");
                        }
                        if(WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, requester, status))
                        {
                          applyIamAppDelegation = false;
                        }
                        else if(nextWfStatus==WorkFlowUtil.WORKFLOW_STATUS_REVIEWED)
            		    {
            		    		applyIamAppDelegation  =! authObject.isReviewer();
            		    }
            	   }
					else {
						applyIamAppDelegation = false;
					}
			 }
             fcExecuteFormBean.setApplyIamAppsDelegation( applyIamAppDelegation );
            FcLayout toClientExecuteLayout = new FcLayout(layoutId, rb, domainName);
            // Fields for unconfigured IAM apps are stripped only under delegation, and before
            // empty tabs are removed so that tabs left with no fields disappear too.
            if(applyIamAppDelegation) //This is required only if delegation is applied
            {
            	toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
            }
			toClientExecuteLayout.removeEmptyTab();
            FcFormDataContainer toClientData = new FcFormDataContainer();
            toClientData.init(toClientExecuteLayout);
            
            // Fields present in the layout but not in the all-fields default container are added
            // as clones, so changes to the default container never touch the client-side fields.
            FcFormDataContainer allFieldsFormContainer = FcExecuteFormFlow.getDefaultLayoutFormContainer(templateCategoryId, rb, domainName, loginId, fcBulkExecuteFormBean.getDPValues(), FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
            DataObject userDataDetailsDO = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.userDataId, templateCategoryId);
            Long[] dataLevelComponentsArr = {8L, 42L, 62L, 72L};
            FcLayoutField toClientField = null;
            for(Enumeration<FcLayoutField> e = toClientData.elements();e.hasMoreElements();) {
                toClientField = (FcLayoutField) e.nextElement();
                if(allFieldsFormContainer.get(toClientField.getFieldId()) == null) {
                    allFieldsFormContainer.put(toClientField.getFieldId(),  (FcLayoutField) toClientField.clone());
                }
                // For the component ids in this list the data level of the client field is copied
                // onto the all-fields entry, including entries that already existed there.
                if(Arrays.asList(dataLevelComponentsArr).contains(toClientField.getComponentId().longValue())){
                    ((FcLayoutField)allFieldsFormContainer.get(toClientField.getFieldId())).setADDataLevel(toClientField.getADDataLevel());
                }
            }
            FcFormDataContainer userDataContainer = FcBulkExecuteFormFlow.getSingleObjUserDataContainer(objectIndexId, templateCategoryId, allFieldsFormContainer, userDataDetailsDO, domainName, loginId, rb, fcBulkExecuteFormBean.getDPValues(), fcBulkExecuteFormBean.getCsvLdapNames());
			// Domain-specific values are applied to the live client data only when the layout has
			// no domain name; the clone made below always receives them.
			if(FcLayoutViewHandler.isDomainNameEmpty(layoutId)) {
                FcExecuteFormFlow.setDomainSpecificFieldValues(fcBulkExecuteFormBean.getDPValues(), toClientData, domainName, rb, loginId, templateCategoryId);
            }
            ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
            toClientExecuteLayout.setSelectedIamApps(fcExecuteFormBean.getIamApps(), selectedIamAppidList);

            start = System.currentTimeMillis();
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            // The clone of the client data and the layout are taken before any AD values or
            // templates are applied, so the stored result container is rebuilt from the untouched
            // layout state rather than from the edited form.
            FcFormDataContainer cloneToClientData = toClientData.clone();
            FcExecuteFormFlow.setDomainSpecificFieldValues(fcBulkExecuteFormBean.getDPValues(), cloneToClientData, domainName, rb, loginId, templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(cloneToClientData);
            FcLayout cloneToClientLayout = toClientExecuteLayout.clone();

            start = System.currentTimeMillis();

            fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);

            FcExecuteFormFlow.setTemplateData(fcExecuteFormBean);
            FcADMgmtListener iMgmtListener;
            // User and group modification read the current values of the object from the directory
            // and merge them into the form; other categories take the else branch and build the
            // form from stored result and user data.
            if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
                    fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(toClientData));
                    fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId, toClientData, fcExecuteFormBean.getNamingFormatFields()));
                    fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, false));
                    fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, true));
                fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(toClientData));
                FcFormDataContainer adData = new FcFormDataContainer();
                fcExecuteFormBean.setADData(adData);
                
                if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
                {
                    iMgmtListener = (FcUserModificationListener)fcExecuteFormBean.getIMgmtListener();
                }
                else
                {
                     iMgmtListener = (FcGroupModificationListener)fcExecuteFormBean.getIMgmtListener();
                }
                iMgmtListener.setGuid(FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId));
                iMgmtListener.setDomainName(domainName);
                iMgmtListener.setLoginId(loginId);
                iMgmtListener.setIsWorkFlowMode(fcExecuteFormBean.getIsWorkFlowMode());
                // The mandatory-field list returned by the listener is extended in place with
                // rule, naming-format and tab or template attribute names; this full list decides
                // which directory attributes get read.
                ArrayList fieldLdapNamesArray = (ArrayList)iMgmtListener.getMandatoryFields();
                FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean, fieldLdapNamesArray);
                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(toClientData, fieldLdapNamesArray);
                if(fcBulkExecuteFormBean.getIsMgmtModification()) 
                {
                    FcExecuteFormFlow.addFirstDisplyTabLdapNames(fcExecuteFormBean.getExecuteFormLayout(), fieldLdapNamesArray, true, templateCategoryId);
                }
                else
                {
                    fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId,toClientData));
                }
              //All the required mandatory values
                Properties basicFieldsvaluesList = new Properties();
                iMgmtListener.removeLyncAttributes(fieldLdapNamesArray);
                // No directory lookup is made when no attribute names are needed; the empty
                // Properties is used instead.
                if(!fieldLdapNamesArray.isEmpty()) {
                        basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(iMgmtListener.getGuid(), toClientExecuteLayout.getDomainName(), loginId, fieldLdapNamesArray, toClientData);
                }
                //For setting the Combined Send_as Lists
                if(fieldLdapNamesArray.contains("sendAs")){

                    // sendAs handling assumes the fetched properties contain distinguishedName
                    // with at least one entry.
                    ArrayList dnlist =(ArrayList) basicFieldsvaluesList.get("distinguishedName");
                    ArrayList sendAsSIDList = iMgmtListener.getSendAsList((String)(dnlist.get(0)));
                    basicFieldsvaluesList.put("sendAs", sendAsSIDList);
                  }
                boolean getUserFalgs = true;
                if( fcBulkExecuteFormBean.getIsMgmtModification()) 
                {
                         // For template-based bulk modification user flags are read only when the
                         // userFlags attribute was requested.
                         getUserFalgs= fieldLdapNamesArray.contains("userFlags");    
                }
                iMgmtListener.setAuthObject(authObject);
                iMgmtListener.fillMandatoryFields(basicFieldsvaluesList, getUserFalgs);
                //Filling Lync values 
                Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
                if(lyncAttribValuesList != null)
                {
                   basicFieldsvaluesList.putAll( lyncAttribValuesList );
                }
                if(fieldLdapNamesArray.contains("AutoReply")){
                  basicFieldsvaluesList.put("AutoReply", iMgmtListener.getAutoReplyDetails());
                }
                iMgmtListener.fillADValues(toClientData, fcExecuteFormBean.getADData(), basicFieldsvaluesList, loginId, true);

                // Fields are left editable only for user or group modification when the listener
                // reports sub-tab 0; in every other case the listener restricts them.
                boolean restrictFieldsForEdit = true;
                if((templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) && iMgmtListener.getSelectedSubTab() == 0) {
                        restrictFieldsForEdit = false;
                }
                if(restrictFieldsForEdit) {
                        iMgmtListener.restrictFieldsFromEditing(toClientData);
                }
                fcExecuteFormBean.setUserData(userDataContainer);
                FcExecuteFormFlow.applyTemplate(toClientData, userDataContainer);
                //merge user data details with the ad data containers to display
                if(fcBulkExecuteFormBean.getIsMgmtModification()) 
                {
                    // For template-based modification, multi-value fields that have both a
                    // directory value and a user value get the two merged, rather than the user
                    // value replacing the directory one.
                    Enumeration<FcLayoutField> e = toClientData.elements();
                    while(e.hasMoreElements()) {
                        FcLayoutField fcLayoutField = (FcLayoutField)e.nextElement();
                        if(userDataContainer.get(fcLayoutField.getFieldId()) != null && adData.get(fcLayoutField.getFieldId()) != null
                                && FcExecuteFormFlow.multiValueComponentsList.contains(fcLayoutField.getComponentId()))
                        fcLayoutField.getIComponent().mergeADValues((FcLayoutField) adData.get(fcLayoutField.getFieldId()),
                                          (FcLayoutField) userDataContainer.get(fcLayoutField.getFieldId()), null);
                    }
                }

                iMgmtHandler.updateFieldValuesToAttributes(toClientData);
                Properties prop = new Properties();
                prop.put("domainName", fcExecuteFormBean.getDomainName());
                prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
                if(!(iMgmtListener.getGuid() == null || iMgmtListener.getGuid().equals("")))
                  prop.put("objectGuid", iMgmtListener.getGuid());

                Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(toClientData, prop);
                
                FcExecuteFormFlow.applyNamingFormat( ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(),
                                          toClientData, userDataContainer);

                MgmtRuleFlow.applyMgmtRulesInLayout(toClientExecuteLayout.getLayoutId(), toClientData, rb, fcExecuteFormBean.getTemplateData(), userDataContainer, fcExecuteFormBean.getADData());
                
                ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(toClientExecuteLayout, userDataContainer);
                toClientData.put(addedCustomFields);
               
                if(fcBulkExecuteFormBean.getIsMgmtModification())
                {
                     // For OU and group modify categories the object DN itself is used for
                     // authorization; for others it is the DN of its container. Authorized fields
                     // are filled only when a DN was read.
                     ArrayList objectDNList = (ArrayList)basicFieldsvaluesList.get("distinguishedName");
                    if(objectDNList != null)
                        {
                            String ouDN = (String)objectDNList.get(0);
                            if(!FcLayoutConstants.OU_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId) && !FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId)) {
                            ouDN = StrUtil.getContainerDNFromDN((String)objectDNList.get(0));
                        }
                    FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request),toClientData, templateCategoryId, domainName, fcBulkExecuteFormBean.getActionId(),null, ouDN);
                    }
                }
                iMgmtHandler.updateFieldsAttributes(toClientData);
                iMgmtHandler.updateFieldValuesToAttributes(toClientData);
                // Deriving the Exchange sub-tab from the directory data is skipped when the
                // deciding fields are already on the form: the Exchange check for user
                // modification, field 3114 for group modification.
                boolean isSkip = templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)?
                                    FcBulkExecuteFormFlow.isExchSubTabDecidingFieldsPresent(toClientData):  templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId) &&(toClientData.containsKey(Long.valueOf(3114L)));
                if(!isSkip)
                {
                   FcBulkExecuteFormFlow.setExchSelectedSubtabBasedOnADData(prop, basicFieldsvaluesList);
                }
                FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getSingleObjResultDataContainer(objectIndexId, templateCategoryId, domainName, loginId, rb, cloneToClientData, userDataContainer, cloneToClientLayout, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId() , !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues(), fcBulkExecuteFormBean.getCsvLdapNames());
                JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, prop);
                FcBulkExecuteFormFlow.selectSubTabInEditingSingleObject(resultSelectedSubTabDetails, userDataDetailsDO, toClientExecuteLayout, false);
                iMgmtHandler.removeUnSelectedSubTabFields(toClientData,resultSelectedSubTabDetails);
                fcExecuteFormBean.setToClientData(toClientData);
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
                //Set the Action Ids in the toClientdata for AW in WF Mode
                FcLayoutUtil.setActionIDsForFields(toClientData, templateCategoryId);
                }
                 fcExecuteFormBean.setIsBulkModifyUsingTemplate(fcBulkExecuteFormBean.getIsMgmtModification());
                 fcBulkExecuteFormBean.getIMgmtListener().hideFieldsFromEditing(toClientData);
                 request.setAttribute("objectIndexId", objectIndexId);
                 request.setAttribute("layoutId", layoutId);
				 request.setAttribute("isViewRequest", isViewRequest);
                //replace the stored result data of this object with the current form data
                DataObject resultDataObj = CommonUtil.getPersistence().constructDataObject();
                FcBulkExecuteFormFlow.deleteObjectIndexDetails(new Long[]{objectIndexId}, new Integer[]{FcExecuteActionConstants.resultDataId}, templateCategoryId);
                FcBulkExecuteFormFlow.fillDataObject(resultDataObj, objectIndexId,FcExecuteActionConstants.resultDataId, toClientData, templateCategoryId);
                CommonUtil.getPersistence().add(resultDataObj);
                if(fcBulkExecuteFormBean.getIsMgmtModification())
                      request.setAttribute("isMgmtBulkModification", "true");
                request.setAttribute("hideOU", "true");
                return mapping.findForward("editSingleObject");
            }
            else {
	            // Password strings from the stored result are carried into the client data before
	            // the template is applied.
	            FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getSingleObjResultDataContainer(objectIndexId, templateCategoryId, domainName, loginId, rb, cloneToClientData, userDataContainer, cloneToClientLayout, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId() , !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues(), fcBulkExecuteFormBean.getCsvLdapNames());
	            resultDataContainer.updatePwdString(toClientData);
	            start = System.currentTimeMillis();
	            FcExecuteFormFlow.applyTemplate(toClientData, userDataContainer);
	            ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(toClientExecuteLayout, resultDataContainer, templateCategoryId, true);
                toClientData.put(addedCustomFields);
	            
	            FcExecuteFormFlow.initDataContainerData(request, toClientExecuteLayout);
	            fcExecuteFormBean.setDomainName(domainName);
	            fcExecuteFormBean.setUserData(userDataContainer);
	            fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(toClientData));
	            fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId, toClientData, fcExecuteFormBean.getNamingFormatFields()));
	            fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(toClientExecuteLayout.getLayoutId(), false));
	            fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(toClientExecuteLayout.getLayoutId(), true));
	            fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(toClientData));
	            if(!fcBulkExecuteFormBean.getIsWorkFlowMode()) {
	                FcExecuteFormFlow.fillAuthorizedFields(request, toClientData, templateCategoryId, domainName, fcBulkExecuteFormBean.getActionId());
	            }
	            else{
	                FcExecuteFormFlow.fillAuthorizedFieldsForWF(request, toClientData, templateCategoryId, domainName);
	            }
	            Properties prop = new Properties();
	            prop.put("domainName", domainName);
	            prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
                iMgmtHandler.updateFieldsAttributes(toClientData);
	            iMgmtHandler.updateFieldValuesToAttributes(toClientData);
                Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(toClientData, prop);
                FcExecuteFormFlow.applyNamingFormat( ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(),
                                          toClientData, fcExecuteFormBean.getUserData());

                MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, toClientData, rb, fcExecuteFormBean.getTemplateData(), fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData());
	           
	            // The final sub-tab selection combines what the stored result and the user data
	            // each choose; processSelectedSubTabs controls how that selection is applied to
	            // the layout.
	            JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, prop);
	            JSONObject userSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(userDataContainer,prop);
		        JSONObject finalizedSelectedSubTabDetails = iMgmtHandler.getFinalizedSelectedSubTabDetails(resultSelectedSubTabDetails, userSelectedSubTabDetails);
	            FcBulkExecuteFormFlow.selectSubTabInEditingSingleObject(finalizedSelectedSubTabDetails, userDataDetailsDO, toClientExecuteLayout, processSelectedSubTabs);
                fcExecuteFormBean.setToClientData(toClientData);
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
                    //Set the Action Ids in the toClientdata for AW in WF Mode
                    FcLayoutUtil.setActionIDsForFields(toClientData, templateCategoryId);
                }
	            fcBulkExecuteFormBean.getIMgmtListener().hideFieldsFromEditing(toClientData);
                    request.setAttribute("objectIndexId", objectIndexId);
                    request.setAttribute("layoutId", layoutId);
	                request.setAttribute("isViewRequest", isViewRequest);
				    start = System.currentTimeMillis();
                    return mapping.findForward("editSingleObject");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("editSingleObject");
    }
    
}
