package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkExecuteFormAction extends DispatchAction
{
	
	private Logger log = Logger.getLogger("FcLogger") ;

	public ActionForward saveSingleObjectDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			log.log(Level.INFO," Saving single object details starts");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			Properties auditProp = null;
			
			String jsonString = request.getParameter("FcExecuteLayout");
			Long objectIndexId = new Long(request.getParameter("objectIndexId"));
			Long layoutId = new Long(request.getParameter("layoutId"));
			
			Boolean isWorkFlowPage = false;
			if(request.getParameter("isWorkFlowPage") != null)
			{
				isWorkFlowPage = new Boolean(request.getParameter("isWorkFlowPage"));
			}
			
			Boolean isWFCreationPage = (request.getParameter("isWFCreationPage") != null) && Boolean.parseBoolean(request.getParameter("isWFCreationPage"));
			
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
				
			if(isWorkFlowPage && objectIndexId != -1)
			{
				Long requestId = new Long(request.getParameter("requestId"));
				Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(new WFViewRequest(requestId, rb), loginId, requestId);
				if(!isAuthourized.get("isAllowToEdit"))
				{
					//forward to 404 error
					return new ActionForward("/404Error.do");
				}
				Long taskDetailsId = new Long(request.getParameter("taskDetailsId"));
				auditProp = new Properties();
				
				auditProp.put("requestId", requestId);
				auditProp.put("taskDetailsId", taskDetailsId);
				auditProp.put("loginId", loginId);
				auditProp.put("layoutId", layoutId);
				auditProp.put("authObj", ClientUtil.getAuthObject(request));
				auditProp.put("parentactionId", fcBulkExecuteFormBean.getActionId());
  				auditProp.put("dpValue", fcBulkExecuteFormBean.getDPValues());
			}
			
			long l = System.currentTimeMillis();
			JSONObject fcLayoutJsonObj = new JSONObject();
			fcLayoutJsonObj = new JSONObject(jsonString);
			FcLayout executeFormLayout = new FcLayout();
			executeFormLayout.init(fcLayoutJsonObj);
			FcFormDataContainer fromClientData = new FcFormDataContainer();
			fromClientData.init(executeFormLayout, true);
			
			Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
			Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
			
			FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			FcFormDataContainer userData = fcExecuteFormBean.getUserData();
			
			if(!isWFCreationPage)// Applies the authorized fields before updating
			{
				String ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData);
				FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fromClientData, templateCategoryId, executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId(), null, ouDN);
			}
			ArrayList<FcLayoutField> removedFields = FcExecuteFormFlow.updateUserData (templateCategoryId, fromClientData, fcExecuteFormBean.getToClientData(), userData);

			if(userData.containsKey(FcExecuteActionConstants.PASSWORD_COMPONENT_ID) && fromClientData.containsKey(FcExecuteActionConstants.PASSWORD_COMPONENT_ID))
			{
				FcLayoutField fcLayoutField = (FcLayoutField)fromClientData.get(FcExecuteActionConstants.PASSWORD_COMPONENT_ID);
				FcPassword fcPassword = (FcPassword)fcLayoutField.getIComponent();
				if(fcPassword.getGeneratePassword() == 2 && fcPassword.getPasswordString().equals(""))
				{
					PasswordPolicy pwdPolicy = new PasswordPolicy();
					pwdPolicy.setPolicyDetails();
					String passwordStr = PasswordGenerator.generatePassword(pwdPolicy, rb);//Generates a random password
					fcPassword.setPasswordString(passwordStr);
					fromClientData.updatePwdString(userData);
				}
			}
			
			ArrayList<String> selectedSubTabs = FcBulkExecuteFormFlow.getSelectedSubTabs(executeFormLayout);
			l = System.currentTimeMillis();
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);  

			iMgmtHandler.updateFieldsAttributes(fromClientData);
			iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
			Properties prop = new Properties();
			prop.put("domainName",fcBulkExecuteFormBean.getDomainName());
			
			JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fromClientData, prop);
			
			removedFields.addAll(iMgmtHandler.removeUnSelectedSubTabFields(userData, iMgmtHandler.getSelectedSubTabDetails(executeFormLayout, false)));
 			
			JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
			
			if(isWorkFlowPage && templateCategoryId.compareTo(6L) == 0)
			{
				FcExecuteFormFlow.updateToBeRemovedGroupListForUserData(userData, fcExecuteFormBean.getADData());
			}
			
			boolean status = FcBulkExecuteFormFlow.saveSingleObjectDetails(objectCreationId, objectIndexId, layoutId, userData, fromClientData, templateCategoryId, rb, 
					fcBulkExecuteFormBean.getDomainName(), removedFields, selectedSubTabDetails, selectedSubTabs, selectedIamAppsJsonArray, fcExecuteFormBean.getIamApps(), auditProp, fcBulkExecuteFormBean);

			if(fcBulkExecuteFormBean.getIsMgmtModification())
			{
				FcBulkExecuteFormFlow.saveSingleObjectADDetails(objectCreationId, objectIndexId, fcBulkExecuteFormBean.getDomainName(), fcExecuteFormBean.getADData(), templateCategoryId);
			}
			request.setAttribute("isObjectSaved",status);
			
			l = System.currentTimeMillis();
			int objectCount = 0;
			objectCount = FcLayoutViewHandler.getBulkObjectDetailsTotalCount(objectCreationId);
		    fcBulkExecuteFormBean.setStartIndex(1);
			
			if(objectCount < fcBulkExecuteFormBean.getRange())
			{
				fcBulkExecuteFormBean.setEndIndex(objectCount+fcBulkExecuteFormBean.getStartIndex() -1);
			}
			else
			{
				fcBulkExecuteFormBean.setEndIndex(fcBulkExecuteFormBean.getRange());
			}
			fcBulkExecuteFormBean.setTotalCount(FcLayoutViewHandler.getBulkObjectDetailsTotalCount(objectCreationId));
    		JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, objectCreationId, templateCategoryId, fcBulkExecuteFormBean.getDomainName(),loginId, rb, fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange(),"VALIDATION_STATUS_MESSAGE",request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
    		JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
			FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
    		JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
    		
			l = System.currentTimeMillis();
    		request.setAttribute("objectsList",objectsList);
    		request.setAttribute("isWorkFlowPage", String.valueOf(isWorkFlowPage));
			ArrayList sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
			
			FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
			
			fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
			request.setAttribute("sortedColumnsList", sortedColumnsList);
			request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());	
			request.setAttribute("uid", request.getParameter("uid"));	
			boolean isModification = fcBulkExecuteFormBean.getIsModification();
			if(isModification)
			{
				request.setAttribute("isImportAndValidate", String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
				request.setAttribute("isModification", "true");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}
	
	public ActionForward getObjectDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
			try {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = ClientUtil.getSessionLoginId(request);
				FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
				Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
				Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
				boolean isModification = fcBulkExecuteFormBean.getIsModification();

				int count =0;
				count = FcLayoutViewHandler.getBulkObjectDetailsTotalCount(objectCreationId);
				fcBulkExecuteFormBean.setTotalCount(count);
				if(count < fcBulkExecuteFormBean.getStartIndex())
				{
					fcBulkExecuteFormBean.setStartIndex(1);
				}
	    		JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, objectCreationId, templateCategoryId, fcBulkExecuteFormBean.getDomainName(),loginId, rb, fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange(),"VALIDATION_STATUS_MESSAGE",request, fcBulkExecuteFormBean.getActionId(),!fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
	    		JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
				FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
	    		JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
				fcBulkExecuteFormBean.setEndIndex(fcBulkExecuteFormBean.getStartIndex() + objectsList.length() -1);
				
	    		request.setAttribute("objectsList", objectsList);
				ArrayList sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
				FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
				fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
				request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());	
				request.setAttribute("sortedColumnsList", sortedColumnsList);
				request.getSession().setAttribute("FcBulkExecuteFormBean", fcBulkExecuteFormBean);
				if(isModification)
				{
					request.setAttribute("isImportAndValidate", String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
					request.setAttribute("isModification", "true");
				}
				
			}
			catch (Exception e) {

				e.printStackTrace();
			}
			
			return mapping.findForward("objectsList");
	}
	
	public ActionForward fillUpdateADPopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			ArrayList searchCritLdapNames = new ArrayList();
			if(fcBulkExecuteFormBean.getSearchCritLdapNames()!=null)
			{
				searchCritLdapNames = fcBulkExecuteFormBean.getSearchCritLdapNames();
			}
			String searchString = "(&(objectClass=user)(objectCategory=user)";
			String searchCriteriaText = "client.csv.CSVUserListener.match_criteria_for_users_in_AD";
			
			ArrayList templateMandatoryLdapNames = new ArrayList();
			Vector headerVector = fcBulkExecuteFormBean.getHeaderVector();
			if(headerVector != null)
			{
				int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
				if(templateNameHeaderIndex == -1)
				{
					Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
					FcLayout selectedLayout = new FcLayout(selectedLayoutId, rb, fcBulkExecuteFormBean.getDomainName());					
					FcFormDataContainer selectedLayoutContainer = new FcFormDataContainer();
					selectedLayoutContainer.init(selectedLayout);
					FcExecuteFormFlow.addTemplateMandatoryLdapNames(selectedLayoutContainer, templateMandatoryLdapNames);
					
					ArrayList<Long> defaultMandatoryFieldIds = FcLayoutViewHandler.getMandatoryFieldsList(FcExecuteActionConstants.userModificationTemplateCategoryId);
					ArrayList defaultMandatoryFieldLdapNames = FcLayoutViewHandler.getLDAPNames(defaultMandatoryFieldIds);
					
					templateMandatoryLdapNames.removeAll(defaultMandatoryFieldLdapNames);
				}
			}
			request.setAttribute("templateMandatoryLdapNames", templateMandatoryLdapNames);			
			request.setAttribute("csvLdapNames", fcBulkExecuteFormBean.getCsvLdapNames());
			request.setAttribute("searchCritLdapNames", searchCritLdapNames);			
			request.setAttribute("searchString", searchString);
			request.setAttribute("searchCriteriaText", rb.getString(searchCriteriaText));
			request.setAttribute("keyLdapNameList", fcBulkExecuteFormBean.getKeyLdapNameList());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("updateADPopup");
    }
	
	public ActionForward fillSearchCriteriaPopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			ArrayList searchCritLdapNames = new ArrayList();
			if(fcBulkExecuteFormBean.getSearchCritLdapNames()!=null)
			{
				searchCritLdapNames = fcBulkExecuteFormBean.getSearchCritLdapNames();
			}
			String searchString = "(&(objectClass=user)(objectCategory=user)";
			String searchCriteriaText = "client.csv.CSVUserListener.match_criteria_for_users_in_AD";
			request.setAttribute("csvLdapNames", fcBulkExecuteFormBean.getCsvLdapNames());
			request.setAttribute("searchCritLdapNames", searchCritLdapNames);			
			request.setAttribute("searchString", searchString);
			request.setAttribute("searchCriteriaText", rb.getString(searchCriteriaText));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("searchCriteriaPopup");
    }

	/**
 * Method to sort objects list based on validation status
 * @return ActionForward
 */

	public ActionForward sortValidationStatusColumn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
		    
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = ClientUtil.getSessionLoginId(request);
				FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			    
		    	fcBulkExecuteFormBean.setStartIndex(1);
				
	    		JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(),loginId, rb, fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange(),"VALIDATION_STATUS_MESSAGE",request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
	    		JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
				fcBulkExecuteFormBean.setEndIndex(fcBulkExecuteFormBean.getStartIndex() + objectsList.length() -1);
				
	    		request.setAttribute("objectsList", objectsList);

				ArrayList sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
				FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
				fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
				request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());	
				request.setAttribute("sortedColumnsList", sortedColumnsList);
				boolean isModification = fcBulkExecuteFormBean.getIsModification();
				if(isModification)
				{
					request.setAttribute("isImportAndValidate", String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
					request.setAttribute("isModification", "true");
				}
		}
		
		
		catch (Exception e) {

			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}
	
}
