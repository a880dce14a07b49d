package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action for the bulk execute form: reports CSV import status
 * and errors, resolves the container for a selection, checks authorization for
 * a field value, edits a single field, and adds a single object to a bulk form.
 */
public class FcBulkExecuteFormAction extends DispatchAction 
{
	public ActionForward getCSVStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		try {
			request.getSession();
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();

			System.out.println("fcBulkExecuteFormBean.getCurrentCSVStatusObj().toString() :"+fcBulkExecuteFormBean.getCurrentCSVStatusObj().toString());
			writer.print(fcBulkExecuteFormBean.getCurrentCSVStatusObj().toString());

		}  catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public ActionForward getCSVImportErrorDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		try {
			request.getSession();
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			String isResetStr = request.getParameter("isReset");
			if(isResetStr == null ){
				JSONArray errorMsg = fcBulkExecuteFormBean.getCurrentCSVStatusObj().getJSONArray("errorMsg");
				if(fcBulkExecuteFormBean.getCurrentCSVStatusObj().has("extraInfo")){
					request.setAttribute("extraInfo", fcBulkExecuteFormBean.getCurrentCSVStatusObj().getString("extraInfo"));    	
				}
				request.setAttribute("errorMsg", errorMsg);

			}          

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("csvImportError");

	}
	public ActionForward getSelectedContainer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {

			Long loginId = ClientUtil.getSessionLoginId(request);
			ADMPAuthObject authObject =ClientUtil.getAuthObject(request);
          
           Long roleActionId = -1L;       	
         	if(request.getParameter("roleActionId") != null){
    			roleActionId = new Long(request.getParameter("roleActionId"));    			
    		}

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			String containerName = "";
			
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(fcBulkExecuteFormBean.getDomainName());
			ArrayList ouList = null;

			if(fcBulkExecuteFormBean.getCommonContainerName()!= null && !fcBulkExecuteFormBean.getCommonContainerName().equals("") ){

			    containerName = fcBulkExecuteFormBean.getCommonContainerName();
			 
				if(fcBulkExecuteFormBean.getIsWorkFlowMode()){
					ouList = WFRequesterUtil.getOUListDN(fcBulkExecuteFormBean.getDomainName(),loginId);
				}
				else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && roleActionId.compareTo(Long.valueOf(-1)) != 0) 
				{
					ouList = HelpdeskUtil.getDelegatedOUListForAction(fcBulkExecuteFormBean.getDomainName(),roleActionId,authObject);
				}
				else {
					ouList = HelpdeskUtil.getOUList(fcBulkExecuteFormBean.getDomainName(),loginId);
				}
			
			
			  if(ouList != null && ouList.size() != 0)
				{
					boolean isAuthorized = FcLayoutAuth.isAuthorizedOU(containerName,ouList,defaultNamingContext);
				 	 if(!isAuthorized){
				      containerName = ouList.get(0).toString();
					 }
				}
			}
			else{
			
			  containerName = FcLayoutUtil.getContainerFieldValue(fcBulkExecuteFormBean.getDefaultLayoutId(),rb);
			if(containerName == null || containerName.equals("")){
				if(fcBulkExecuteFormBean.getIsWorkFlowMode()){
					ouList = WFRequesterUtil.getOUListDN(fcBulkExecuteFormBean.getDomainName(),loginId);
				}
				else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && roleActionId.compareTo(Long.valueOf(-1)) != 0)
				{
					 ouList =  HelpdeskUtil.getDelegatedOUListForAction(fcBulkExecuteFormBean.getDomainName(),roleActionId,authObject);
				}
			  	else{
					ouList = HelpdeskUtil.getOUList(fcBulkExecuteFormBean.getDomainName(),loginId);
					}
				 containerName = UserMgmtUtil.getDefaultContainerName(defaultNamingContext,ouList);      
				
			 }
				
			} 
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("containerName", containerName);
			writer.print(jsonObj.toString());


		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	 public ActionForward checkAuthorization(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	    {
	    	try {
	    		
	    		 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
	                     .getBundle(request);
	    		    		
				Long loginId = ClientUtil.getSessionLoginId(request);
				String ldapName = request.getParameter("ldapName");
		    	String value=request.getParameter("value");
			    ADMPAuthObject authObject = FcExecuteFormFlow.getAuthObject(request);
		    	
			    FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) request.getSession().getAttribute("FcBulkExecuteFormBean");
				if(fcBulkExecuteFormBean.getDPValues() == null){
					fcBulkExecuteFormBean.setDpValues(FcLayoutUtil.getDPValues(fcBulkExecuteFormBean.getTemplateCategoryId(), loginId, fcBulkExecuteFormBean.getDomainName(), rb, fcBulkExecuteFormBean.getIsWorkFlowMode()));
				}
				
				HashMap attribAndActionMap = FcLayoutUtil.getActionIdMapByLdapNames(fcBulkExecuteFormBean.getTemplateCategoryId(),new String[]{ldapName},false);
				Long attribActionId = (Long)attribAndActionMap.get(ldapName);
		    	
				HashMap ouAndExcludeMap = null;
				
			        	if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
			        		
			        		if(attribActionId != 0)
			        			ouAndExcludeMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(fcBulkExecuteFormBean.getDomainName(),attribActionId,authObject);			        		
			        	
			        	}
				boolean isAuthorized = FcBulkExecuteFormFlow.checkAuthorization(ldapName,value,fcBulkExecuteFormBean,loginId,ouAndExcludeMap);
								
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("status", isAuthorized);
				if(isAuthorized){
					jsonObj.put("statusMsg", rb.getString("admp.common.text.success"));
				}else{
					jsonObj.put("statusMsg",  MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.container_is_not_authorized"),value));
				}
				
				writer.print(jsonObj.toString());

				
			}  catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    		return null;
	    }

	
	public ActionForward editField(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			Long objectIndexId = new Long(request.getParameter("objectIndexId"));
			String ldapName = request.getParameter("ldapName");
			String value = request.getParameter("value");
			Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(objectIndexId);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);

			if(fcBulkExecuteFormBean.getDPValues() == null){
				fcBulkExecuteFormBean.setDpValues(FcLayoutUtil.getDPValues(fcBulkExecuteFormBean.getTemplateCategoryId(), loginId, fcBulkExecuteFormBean.getDomainName(), rb, fcBulkExecuteFormBean.getIsWorkFlowMode()));
			}
			
			JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();		
			FcAttributes fcAttr = (FcAttributes)columnsList.get(ldapName);
			
			FcBulkExecuteFormFlow.updateField(fcBulkExecuteFormBean.getTemplateCategoryId(),objectIndexId, FcExecuteActionConstants.userDataId,fcAttr.getAttribColumnName(),value);
			
			boolean checkAuthorization = !(fcBulkExecuteFormBean.getIsWorkFlowMode());
			
			ArrayList<Integer> selectedIamAppidList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);

    	    JSONArray selectedIamAppsJsonArray = new JSONArray();
    		for(Integer iamAppId : selectedIamAppidList)
    		{
    			selectedIamAppsJsonArray.put(iamAppId);
    		}
    		
    		if(fcBulkExecuteFormBean.getIsMgmtModification()){
				
				FcBulkExecuteFormFlow.updateResultDataForBulkModification(request,layoutId,fcBulkExecuteFormBean,new Long[]{objectIndexId},loginId, rb, false); 
			}else{
				   FcBulkExecuteFormFlow.generateResultDataForBulk(request,fcBulkExecuteFormBean.getObjectCreationId(), new Long[]{objectIndexId},FcExecuteActionConstants.resultDataId, fcBulkExecuteFormBean.getDomainName(),fcBulkExecuteFormBean.getTemplateCategoryId(), loginId, rb,layoutId, fcBulkExecuteFormBean.getDPValues(),checkAuthorization,selectedIamAppsJsonArray);
		    	}	
            FcLayoutBulkViewHandler.updateSelectedIamAppsRow(objectIndexId, FcExecuteActionConstants.resultDataId , selectedIamAppidList,fcBulkExecuteFormBean.getTemplateCategoryId());

			FcFormDataContainer resultDataContainer = FcBulkExecuteFormFlow.getSingleObjResultDataContainer(objectIndexId,fcBulkExecuteFormBean.getTemplateCategoryId(),fcBulkExecuteFormBean.getDomainName(),loginId,rb,null,null,null,null,ClientUtil.getAuthObject(request),fcBulkExecuteFormBean.getActionId(),!(fcBulkExecuteFormBean.getIsWorkFlowMode()),fcBulkExecuteFormBean.getDPValues(),fcBulkExecuteFormBean.getCsvLdapNames());
			
			JSONObject singleObjRowDetails = FcExecuteFormFlow.getSingleObjValuesList(resultDataContainer,rb);
			   	String validationStatusMsg = FcLayoutViewHandler.getValidationStatusMsg(objectIndexId);
			   
			boolean isWorkflowMode = false;
			if(request.getParameter("isWorkFlowMode")!=null){    			
    			isWorkflowMode =new Boolean(request.getParameter("isWorkFlowMode")); 
    		}	
			
	         if (isWorkflowMode && request.getParameter("commonDetails") != null)
		       {
					try {
						
							 String commonDetailsString = request.getParameter("commonDetails");
							 JSONObject commonDetailsJson = new JSONObject(commonDetailsString);
	
							 String detailsString = request.getParameter("inputDetails");
							 JSONObject detailsJson =  new JSONObject(detailsString);
							 String oldValue =  detailsJson.getString("oldValue");
							 if(!oldValue.equals(value)){//checking for old value and new value
							     Long taskDetailsId = commonDetailsJson.getLong("taskDetailsId");
								 Long requestId = commonDetailsJson.getLong("requestId");
								 String comments = commonDetailsJson.getString("comments");
								
								 WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
								 auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
								 auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_MODIFIED);
								 auditActivities.updateBoardId();
						         auditActivities.updateIsCSVImportActionType();	
								 auditActivities.setComments(comments);
							
									JSONObject fieldChangesHistory = new JSONObject();
	
									fieldChangesHistory.put("filedName", ldapName);
									fieldChangesHistory.put("oldValue", oldValue);
									fieldChangesHistory.put("newValue", value);
	
									auditActivities.updateAuditActivities(fieldChangesHistory,objectIndexId,new JSONArray(),new JSONArray());
									WorkFlow.updateWFModifiedTime(requestId);
								}
								
								request.setAttribute("requestId",commonDetailsJson.getLong("requestId"));
							
					 	}
			            
			            catch(Exception ex)
			            {
			            	ex.printStackTrace();
			            }
		       }
			  
			  request.setAttribute("CONTAINER_NAME", request.getParameter("CONTAINER_NAME"));
			  request.setAttribute("objectIndexId",objectIndexId);
			  request.setAttribute("validationStatusMsg",validationStatusMsg);
			  request.setAttribute("singleObjRowDetails",singleObjRowDetails);
			  request.setAttribute("sortedColumnsList",fcBulkExecuteFormBean.getSortedColumnsList());
			  request.setAttribute("searchCritLdapNames",fcBulkExecuteFormBean.getSearchCritLdapNames());
			  boolean isModification = fcBulkExecuteFormBean.getIsModification();
			    if(isModification){
			    	if(!isWorkflowMode){
			    		request.setAttribute("isModification","true");
			    	}
			    	request.setAttribute("isImportAndValidate",String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
			    	request.setAttribute("objectGuid",FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId));
			    }
			    request.setAttribute("isWorkFlowMode",request.getParameter("isWorkFlowMode"));
				request.setAttribute("isWorkFlowPage",request.getParameter("isWorkFlowPage"));
	   			
			
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("singleObjectDetailsRow");
	}

	public ActionForward addSingleObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
		   ADMPAuthObject authObject =ClientUtil.getAuthObject(request);

			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			
			String domainName = fcBulkExecuteFormBean.getDomainName();

			Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();

			Long objectIndexId = new Long(request.getParameter("objectIndexId"));

			FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();   			
			String uid =request.getParameter("uid");
			request.setAttribute("uid", uid);

			JSONObject objIdvBeans=(JSONObject)request.getSession().getAttribute("objIdVsBeans");
			JSONObject beanDetails =(JSONObject)objIdvBeans.get(uid);
			beanDetails.put("FcExecuteFormBean",fcExecuteFormBean);

			fcExecuteFormBean.initForBulkMgmt(request,fcBulkExecuteFormBean.getDomainName(), fcBulkExecuteFormBean.getDefaultLayoutId());
				    	    	
			fcExecuteFormBean.setIsWorkFlowMode(fcBulkExecuteFormBean.getIsWorkFlowMode());
		    fcExecuteFormBean.initForExecution(request,fcBulkExecuteFormBean.getDefaultLayoutId(),fcBulkExecuteFormBean.getDomainName(),false); 
		    FcLayout toClientExecuteLayout = new FcLayout(fcBulkExecuteFormBean.getDefaultLayoutId(), rb, domainName);
		    if (!fcBulkExecuteFormBean.getIsWorkFlowMode()) 
			{
                 toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
			}
			toClientExecuteLayout.removeEmptyTab();
			toClientExecuteLayout.setSelectedIamApps(fcExecuteFormBean.getIamApps(), null);
			FcFormDataContainer formContainer = new FcFormDataContainer();

			formContainer.init(toClientExecuteLayout);

            if(FcLayoutViewHandler.isDomainNameEmpty(fcBulkExecuteFormBean.getDefaultLayoutId())){
		
		    	toClientExecuteLayout.setDomainName(domainName);

		             FcExecuteFormFlow.setDomainSpecificFieldValues(fcBulkExecuteFormBean.getDPValues(), formContainer, domainName, rb,loginId,fcExecuteFormBean.getTemplateCategoryId());

             }
			if(!(fcExecuteFormBean.getIsWorkFlowMode())){
			FcExecuteFormFlow.fillAuthorizedFields(request,formContainer,fcExecuteFormBean.getTemplateCategoryId(),domainName,fcExecuteFormBean.getActionId());
			}
			fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);

			fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(formContainer));

			fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId,formContainer,fcExecuteFormBean.getNamingFormatFields()));

			fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(toClientExecuteLayout.getLayoutId(),false));

			fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(toClientExecuteLayout.getLayoutId(),true));

			fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(formContainer));

			FcExecuteFormFlow.initDataContainerData(request,toClientExecuteLayout); 
			fcExecuteFormBean.setDomainName(domainName);

			FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();

			fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());   	 

			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId()); 

			iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);       	 
			iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);

			Properties prop = new Properties();
			prop.put("domainName",domainName);
			prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());

			Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer,prop);

			FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,fcExecuteFormBean.getNamingFormatFields(), fcFormDataContainer,fcExecuteFormBean.getUserData());

			MgmtRuleFlow.applyMgmtRulesInLayout(fcExecuteFormBean.getExecuteFormLayout().getLayoutId(),fcFormDataContainer,rb,fcExecuteFormBean.getTemplateData(),fcExecuteFormBean.getUserData(),fcExecuteFormBean.getADData());

			fcExecuteFormBean.setToClientData(fcFormDataContainer); 

			fcBulkExecuteFormBean.getIMgmtListener().hideFieldsFromEditing(fcFormDataContainer);      	
			FcLayoutUtil.setActionIDsForFields(fcFormDataContainer,templateCategoryId);
			
			request.setAttribute("objectIndexId",objectIndexId);
			request.setAttribute("layoutId",fcExecuteFormBean.getExecuteFormLayout().getLayoutId());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("editSingleObject");
	}
 }
