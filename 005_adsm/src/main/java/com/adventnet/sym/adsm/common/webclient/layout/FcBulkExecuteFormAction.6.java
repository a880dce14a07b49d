package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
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

public class FcBulkExecuteFormAction extends DispatchAction{

	private Logger log = Logger.getLogger("FcLogger");

	public ActionForward navigateByPage(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			int startIndex = new Integer(request.getParameter("startIndex"));
			fcBulkExecuteFormBean.setStartIndex(startIndex);
			JSONArray objectDetailsArray	= FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, 
					fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, startIndex, fcBulkExecuteFormBean.getRange(), "VALIDATION_STATUS_MESSAGE", request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
			
			JSONObject columnsList		= fcBulkExecuteFormBean.getColumnsList();
			FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
			JSONArray objectsList 		= FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
			fcBulkExecuteFormBean.setStartIndex(startIndex);

			fcBulkExecuteFormBean.setEndIndex(objectsList.length() + fcBulkExecuteFormBean.getStartIndex() -1);
			request.setAttribute("objectsList", objectsList);
			ArrayList sortedColumnsList	= FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
			FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
			// Storing the sortedColumnsList in bean for performing sort functionality
			fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
			request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());
			request.setAttribute("sortedColumnsList", sortedColumnsList);
			boolean isModification = fcBulkExecuteFormBean.getIsModification();
			if (isModification) {
				request.setAttribute("isImportAndValidate",String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
				request.setAttribute("isModification", "true");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}

	public ActionForward navigateByRange(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			int range = new Integer(request.getParameter("range"));
			fcBulkExecuteFormBean.setStartIndex(1); // reseting the start index to 1
			// resetting range value in FcBulkExecuteFormBean 
			fcBulkExecuteFormBean.setRange(range);
			JSONArray objectDetailsArray	= FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, fcBulkExecuteFormBean.getStartIndex(), range, "VALIDATION_STATUS_MESSAGE", request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
			
			JSONArray objectsList 		= FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);

			fcBulkExecuteFormBean.setEndIndex(objectsList.length() + fcBulkExecuteFormBean.getStartIndex() -1); // resetting the end index
			request.setAttribute("objectsList", objectsList);
			ArrayList sortedColumnsList	= FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
			FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
			// Storing the sortedColumnsList in bean for performing sort functionality
			fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
			request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());
			request.setAttribute("sortedColumnsList", sortedColumnsList);
			boolean isModification = fcBulkExecuteFormBean.getIsModification();
			if (isModification) {
				request.setAttribute("isImportAndValidate",String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
				request.setAttribute("isModification", "true");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}
	
	public ActionForward getNavigationBarDetails(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try{
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			response.setContentType("application/json");
			PrintWriter writer		= response.getWriter();
			JSONObject jsonObj		= new JSONObject();
			jsonObj.put("startIndex", fcBulkExecuteFormBean.getStartIndex());
			jsonObj.put("endIndex", fcBulkExecuteFormBean.getEndIndex());
			jsonObj.put("range", fcBulkExecuteFormBean.getRange());
			jsonObj.put("totalCount", fcBulkExecuteFormBean.getTotalCount());
			writer.print(jsonObj.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward copySingleObject(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){

		try{

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			Long objectIndexId					= new Long(request.getParameter("objectIndexId"));
			boolean status						= FcExecuteFormFlow.copySingleObject(objectIndexId, 
					fcBulkExecuteFormBean.getTemplateCategoryId(), null);

			response.setContentType("application/json");
			PrintWriter writer		= response.getWriter();
			JSONObject jsonObj		= new JSONObject();
			jsonObj.put("status", status);
			if(status)
				jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.copied_row_appended_successfully"));
			else
				jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.copy_failed"));
			writer.print(jsonObj.toString());

		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward deleteSingleObject(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){

		try{

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			Long objectIndexId				= new Long(request.getParameter("objectIndexId"));
			boolean isWorkflowMode = false;
			if(request.getParameter("isWorkFlowMode")!=null){
				isWorkflowMode  = new Boolean(request.getParameter("isWorkFlowMode"));
			}
			if(isWorkflowMode && request.getParameter("commonDetails")!=null){
				try{
					
					String commonDetailsString = request.getParameter("commonDetails");
					JSONObject commonDetailsJson= new JSONObject(commonDetailsString);
					Long taskDetailsId = commonDetailsJson.getLong("taskDetailsId");
					Long requestId = commonDetailsJson.getLong("requestId");
					String comments = commonDetailsJson.getString("comments");
					WFTaskAuditActivities auditActivities=new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
					auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
					auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_REMOVED);
					auditActivities.updateBoardId();
					auditActivities.updateIsCSVImportActionType();
					auditActivities.setComments(comments);
					// add single audit activities
					JSONArray objectDetailsArray	= FcBulkExecuteFormFlow.getObjectDetails(null, (Long) null, 
							fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), objectIndexId, fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId(), false , fcBulkExecuteFormBean.getDPValues());
					
					JSONObject columnsList		= fcBulkExecuteFormBean.getColumnsList();
					FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
					JSONArray objectsList 		= FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
					auditActivities.updateAuditActivities(new JSONObject(), objectIndexId, objectsList, new JSONArray());

				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			boolean status		= FcExecuteFormFlow.deleteSingleObject(
					fcBulkExecuteFormBean.getObjectCreationId(), objectIndexId, fcBulkExecuteFormBean.getTemplateCategoryId());

			response.setContentType("application/json");
			PrintWriter writer		= response.getWriter();
			JSONObject jsonObj		= new JSONObject();
			jsonObj.put("status", status);
			if(status)
				jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.row_successfully_deleted"));
			else
				jsonObj.put("statusMsg", rb.getString("admp.mgmt.fc_layout_text.cant_delete_row"));
			writer.print(jsonObj.toString());

		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward getTemplateDetails(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = ClientUtil.getSessionLoginId(request);
		Long selectedTemplateId	= new Long(request.getParameter("templateId"));
		FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
		boolean isWorkflowMode = false;
		if(request.getParameter("workflowMode")!=null){
			isWorkflowMode  = new Boolean(request.getParameter("workflowMode"));
		}
		
		if(isWorkflowMode && request.getParameter("commonDetails")!=null){
			try{
				
				
				String commonDetailsString = request.getParameter("commonDetails");
				JSONObject commonDetailsJson= new JSONObject(commonDetailsString);
				Long taskDetailsId = commonDetailsJson.getLong("taskDetailsId");
				Long requestId = commonDetailsJson.getLong("requestId");
				String comments = commonDetailsJson.getString("comments");
				
				WFTaskAuditActivities auditActivities=new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_ACTIVITY_TYPE);
				auditActivities.updateBoardId();
				auditActivities.updateIsCSVImportActionType();
				auditActivities.setComments(comments);
				auditActivities.getCurrentWFStatus();
				
			
				String detailsString = request.getParameter("inputDetails");
				JSONObject detailsJson = new JSONObject(detailsString);
				Long oldTemplateId=detailsJson.getLong("oldTemplateId");
				String selectedTemplateName=FcLayoutViewHandler.getLayoutName(selectedTemplateId, null);
				String oldTemplateName=FcLayoutViewHandler.getLayoutName(oldTemplateId,null);
				JSONObject fieldChangesHistory=new JSONObject();
				fieldChangesHistory.put("filedName", "admp.popup.common.label_template_name");
				fieldChangesHistory.put("oldValue",oldTemplateName );
				fieldChangesHistory.put("newValue",selectedTemplateName );
				auditActivities.updateAuditActivities(fieldChangesHistory, -1L, new JSONArray(), new JSONArray());
				/* update the newly entered values as per workflow stage config */
				if(WorkFlowUserHandler.isRequester(loginId)){
					AdmpInput  admpInput= new AdmpInput("templateName",selectedTemplateId.toString(),false);
					auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
				}
				log.log(Level.INFO, "The technician "+loginId+" is trying to change the templateName from "+oldTemplateName+" to new template "+selectedTemplateName +" workflow stage is "+auditActivities.getBoardId()+" requestId : "+requestId);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		
		}
		
		ArrayList<Properties> list = null;
		if(fcBulkExecuteFormBean.getIsWorkFlowMode()){
			list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName());
		}else{
			list = FcLayoutViewHandler.getTemplateNames(loginId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), -1, ""); 
		}

		request.setAttribute("selectedDomainName", fcBulkExecuteFormBean.getDomainName());
		request.setAttribute("selectedTemplateId", selectedTemplateId.toString());
		request.setAttribute("selectedTemplateName", FcLayoutViewHandler.getLayoutName(selectedTemplateId, rb));
		request.setAttribute("templateListSize", list.size());
		request.setAttribute("applyTemplateFunction", "FcBulkLayoutDetails.applyTemplateForBulkObjects('"+selectedTemplateId+"', '"+fcBulkExecuteFormBean.getDomainName()+"', '"+fcBulkExecuteFormBean.getTemplateCategoryId()+"')");
		request.setAttribute("templateCategoryId", fcBulkExecuteFormBean.getTemplateCategoryId().toString());
		request.setAttribute("isWorkFlowMode", fcBulkExecuteFormBean.getIsWorkFlowMode());
		return mapping.findForward("layoutDetails");
	}

	public ActionForward applyTemplate(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			Long templateId			= new Long(request.getParameter("templateId"));
			Long oldLayoutId		= fcBulkExecuteFormBean.getDefaultLayoutId();
			fcBulkExecuteFormBean.setDefaultLayoutId(templateId);
			fcBulkExecuteFormBean.setIamApps(new FcIamApps(fcBulkExecuteFormBean.getTemplateCategoryId(), templateId, rb));
			
			FcBulkExecuteFormFlow.applyTemplateForBulkObjects(request, oldLayoutId, fcBulkExecuteFormBean);
			JSONArray objectDetailsArray	= FcBulkExecuteFormFlow.getObjectDetails(fcBulkExecuteFormBean, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, "VALIDATION_STATUS_MESSAGE", request, fcBulkExecuteFormBean.getActionId(), !fcBulkExecuteFormBean.getIsWorkFlowMode(), fcBulkExecuteFormBean.getDPValues());
			
			// reset columnsList when applying new template
			fcBulkExecuteFormBean.setColumnsList(new JSONObject());
			JSONObject columnsList		= fcBulkExecuteFormBean.getColumnsList();
			FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
			JSONArray objectsList 		= FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);

			int range = fcBulkExecuteFormBean.getRange();
			fcBulkExecuteFormBean.setStartIndex(1); // resetting the start index to 1
			if(objectsList.length() < range) {
				fcBulkExecuteFormBean.setEndIndex(objectsList.length() + fcBulkExecuteFormBean.getStartIndex() -1);
			}
			else {
				fcBulkExecuteFormBean.setEndIndex(range);
			}
			request.setAttribute("objectsList", objectsList);
			ArrayList sortedColumnsList	= FcBulkExecuteFormFlow.sortColumnsList(fcBulkExecuteFormBean.getColumnsList());
			FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, objectsList);
			// Storing the sortedColumnsList in bean for performing sort functionality
			fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);
			request.setAttribute("searchCritLdapNames", fcBulkExecuteFormBean.getSearchCritLdapNames());
			request.setAttribute("sortedColumnsList", sortedColumnsList);
			boolean isModification = fcBulkExecuteFormBean.getIsModification();
			if (isModification) {
				request.setAttribute("isImportAndValidate",String.valueOf(fcBulkExecuteFormBean.IsImportAndValidate()));
				request.setAttribute("isModification", "true");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("objectsList");
	}
	
	public ActionForward getOUNameAvailableStatus(ActionMapping mapping,ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		try{
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			JSONObject jsonObj		= new JSONObject().put("isOUNameAvailable", !fcBulkExecuteFormBean.isOUSelectionVisible());
			ClientUtil.writeJSONResponse(response, jsonObj);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward getMgmtOperationsDetails(ActionMapping mapping,ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		try{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
			String mgmtOperText		= FcLayoutUtil.getBulkMgmtOperationText(fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getIsWorkFlowMode(), rb);
			JSONObject jsonObj		= new JSONObject();
			jsonObj.put("mgmtOperText", mgmtOperText);
			ClientUtil.writeJSONResponse(response, jsonObj);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
