package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflow;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowAction extends DispatchAction {
		
	private static final Logger LOGGER = Logger.getLogger("WFLogger");
	private static volatile WorkFlowAction instance =null;
	
	public static WorkFlowAction getInstance() {
			if(instance == null){
				synchronized (WorkFlowAction.class) {
						if(instance == null){
								instance = new WorkFlowAction();
						}
				}
			}
			return instance;
	}
		
	public ActionForward userDetailsTable( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
			 HttpSession session		= request.getSession();
			 Long loginId				= ClientUtil.getSessionLoginId(request);
			 Long requestId				= new Long(request.getParameter("requestId")); 
			 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			 Long taskDetailsId 		= new Long(request.getParameter("taskDetailsId"));
			 String forwardPage 		= "userDetailsTable";
			 WFViewRequest wfViewRequest= new WFViewRequest(requestId,rb);
			 wfViewRequest.updateWFTaskDetails();	
			 WFTask wfTask			    = wfViewRequest.getWFTask(taskDetailsId);
			 BusinessWorkflow businessWF = new BusinessWorkflow(requestId,loginId);
			 request.setAttribute("WORKFLOW_STATUS", businessWF.getCurrentWorkFlowStatus());
			 request.setAttribute("BusinessWorkflow", businessWF);
			 request.setAttribute("taskDetailsId",taskDetailsId );
			 try {
					HashMap resultMap 			= wfTask.getRequestUserCreationDetails();  
					ArrayList<AdmpInput> taskInputDetails 	= wfTask.getUserDetailsInputs(rb);
					request.setAttribute("taskInputDetails", taskInputDetails);
					request.setAttribute("requestActionId", wfTask.getRequestActionId());
					request.setAttribute("requestId", requestId);
					Long userCreationID 		= wfTask.getUserCreationId();
				 try {
						Long templateCategoryId 		= null;
						for(AdmpInput admpInput: wfTask.getInputList()){
			                   if(admpInput.getName().equalsIgnoreCase("templateCategoryId")){
			                       	templateCategoryId 		= new Long(admpInput.getValue());
			                   }
						}
						FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
						if(request.getParameter("pageNavigation")!=null){
							JSONObject pageNavigation  = null;
							pageNavigation  = new JSONObject(request.getParameter("pageNavigation"));
							fcBulkExecuteFormBean.setStartIndex(pageNavigation.getInt("startIndex"));
							fcBulkExecuteFormBean.setRange(pageNavigation.getInt("range"));
							request.setAttribute("totalCount",pageNavigation.getInt("totalCount"));
						}
						String domainName 	= (String) resultMap.get("DOMAIN_NAME");
						String containerName 	= (String) resultMap.get("CONTAINER_NAME");
						String templateName 	= (String) resultMap.get("TEMPLATE_NAME");
						Long layoutId 	= (Long) resultMap.get("LAYOUT_ID");
						if(templateName !=null && templateName.equals("") && layoutId == -1){
							layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,false);
							templateName = FcLayoutViewHandler.getLayoutName(layoutId,null);
						}		
						if((businessWF.getNextWorkflowStatus().compareTo(0)==0 && ((businessWF.getCurrentWorkFlowStatus().intValue()!=WorkFlowUtil.WORKFLOW_STATUS_REJECTED) || ((wfViewRequest.getRequestStatus().intValue()!=WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN)))) ){
								if(wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)!=0 && wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)!=0){
									ArrayList objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(userCreationID);
									request.setAttribute("objectStatusList",objectStatusList );
								}else{
									ArrayList objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,userCreationID,null);
									ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,2);
									HashMap mapList =  new HashMap();
									int i=0;
									for(int k=0;k<columnList.size();k++){
										Properties propList = new Properties();
										HashMap map = (HashMap)columnList.get(k);
												if (((String)map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals") || ((String)map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails") || ((String)map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals") || ((String)map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserManagerVals")){
													propList.put((String)map.get("COL_NAME"),(String)map.get("COLUMN_NAME"));
													mapList.put(i,propList);
													i++;
										}
									}
									request.setAttribute("mapList",mapList );
									request.setAttribute("objectStatusList",objectStatusList );
								}
								fcBulkExecuteFormBean.setTemplateCategoryId(templateCategoryId.toString());
								request.setAttribute("templateCategoryId", templateCategoryId);
								request.setAttribute("CONTAINER_NAME", "");							
							}
						else{	
					  		fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(), userCreationID, layoutId,domainName,false,true);
					  		WorkFlowClientUtil.setUserDetailsRows(request,fcBulkExecuteFormBean ,resultMap,rb,businessWF.getCurrentWorkFlowStatus(),taskDetailsId);
							request.setAttribute("CONTAINER_NAME", containerName);
						}
		 			    String uid = UUID.randomUUID().toString();
		 			   JSONObject objIdVsBeans = (JSONObject) session.getAttribute("objIdVsBeans");
		 			   JSONObject beans  = new JSONObject();
		 			    if(objIdVsBeans == null){
		 			        	objIdVsBeans = new JSONObject();
		 			    }
		 			    beans.put("FcBulkExecuteFormBean", (FcBulkExecuteFormBean) fcBulkExecuteFormBean);
		 			    objIdVsBeans.put(uid,beans);
		 			    session.setAttribute("objIdVsBeans", objIdVsBeans);
		 			    request.setAttribute("uid", uid);
						request.setAttribute("DOMAIN_NAME", domainName);
						request.setAttribute("TEMPLATE_NAME", rb.getString(templateName) );
						request.setAttribute("LAYOUT_ID",layoutId );
						}catch(Exception e){
							e.printStackTrace();
						}		    
				} catch (Exception e) {
					e.printStackTrace();
				}
				 return mapping.findForward(forwardPage) ;
		}

		public ActionForward deleteUserCreationRequest(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
				try{
					Long userRequestID = new Long(request.getParameter("Id"));
					WorkFlowUtil.deleteUserCreationRequest(userRequestID);
					}catch(Exception exception){
					exception.printStackTrace();
				}
				return null;
		}
		
		public ActionForward exportWFRequests( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
	        try{
	        	String basepath=request.getSession().getServletContext().getRealPath("/");
	            String reportFileName = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"showAllUsersReport.xml";
				String searchFilter = request.getParameter("searchFilter");
				Long loginId = ClientUtil.getSessionLoginId(request);
				Map inputParams = new  HashMap();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(System.currentTimeMillis()));
				String fullName = rb.getString(WorkFlowUtil.getFullName(loginId)); 
				inputParams.put("desc",MessageFormat.format(rb.getString("admp.workflow.export.description"), fullName));
				inputParams.put("date", genTime);
				inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
				ArrayList<Properties> defaultColumnList = (ArrayList<Properties>) WFAttributeHandler.getInstance().getListReqDefaultColumnListProps(loginId);
				String reportType = request.getParameter("exportType");
				if(reportType == null) {
					reportType = "";
				}
				WorkFlowClientUtil.exportRequests( reportFileName, reportType, searchFilter, defaultColumnList, inputParams, request, response);
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return null;
		}
		
		public ActionForward modifyAttribute( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
				boolean saveFlag 	   = true;
				try{
					Long loginId 		 = ClientUtil.getSessionLoginId(request);
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
					Long requestId 		= Long.parseLong(request.getParameter("requestId").toString());
					WFViewRequest wfViewRequest 	= new WFViewRequest(requestId,rb);
					if((Boolean) WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest,loginId,requestId).get("isAllowToEdit")){
		 					String index 		= request.getParameter("index");
		 					String attribute    = request.getParameter("attribute");
		 					String value        = request.getParameter("value");
		 					String ldapName     = request.getParameter("ldapName");
		 					String oldValue     = request.getParameter("oldValue");
		 					Boolean isBulkCSV  = Boolean.valueOf( request.getParameter("isBulkCSV"));
		 					String tableName = "ADSMAUNamingAttributes";
		 					String columnName = "USER_INDEX";
		 					if(isBulkCSV){
		 						tableName = "FCBulkUserSingleVals";
		 						columnName = "OBJECT_INDEX_ID";
		 					}
		 					Long longIndex = new Long(index);
							UpdateQuery updateQuery = new  UpdateQueryImpl(tableName);
							Criteria criteria = new Criteria(new Column(tableName,columnName),longIndex,0);
							if(isBulkCSV){
								criteria = criteria.and(new Criteria(new Column(tableName,"OBJECT_INDEX_TYPE"),1,0));
							}
							updateQuery.setCriteria(criteria);
							updateQuery.setUpdateColumn(attribute, value);
	                		CommonUtil.getPersistence().update(updateQuery);
						    if(oldValue == null ? value != null : !oldValue.equals(value)){
						    	Long taskDetailsId = Long.valueOf( request.getParameter("taskDetailsId"));
						    	WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
						    	auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
						    	auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_MODIFIED);
						    	auditActivities.updateBoardId();
						    	auditActivities.updateIsCSVImportActionType();
						    	JSONObject fieldChangesHistory = new JSONObject();
						    	fieldChangesHistory.put("filedName", ldapName);
						    	fieldChangesHistory.put("oldValue", oldValue);
						    	fieldChangesHistory.put("newValue", value);
						    	auditActivities.updateAuditActivities(fieldChangesHistory, longIndex,new JSONArray(),new JSONArray());
							    WorkFlow.updateWFModifiedTime(requestId);
						    }
	 				}else{
	 					saveFlag = Boolean.FALSE;
	 				} 
				}catch(Exception e){
					saveFlag = false ;
	 				e.printStackTrace();
				}
				if (saveFlag) {
					ClientUtil.setStatusXMLElement(response, "Success", "");
				} else {
					ClientUtil.setStatusXMLElement(response, "Error", "");
				}
				return null;
		}
		
		public void getQuickLinks(HttpServletRequest request, HttpServletResponse response) {
			try {
				JSONObject responseObj = WorkFlowController.getWorkflowTabs(request);
				ClientUtil.writeJSONResponse(response, responseObj);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void getCreateRequestQuickLinks(HttpServletRequest request, HttpServletResponse response) {
			try {
				JSONObject responseObj = new JSONObject();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				long loginId = ClientUtil.getSessionLoginId(request);
				Properties WFReqTypesAndActions = WorkFlowUserHandler.getWFReqTypesAndActions(loginId);
				ArrayList actionListForRequestor = (ArrayList) WFReqTypesAndActions.get("requestTypesList");
				ArrayList subCategoryListForRequestor = (ArrayList) WFReqTypesAndActions.get("subCategoryWFaction");
				JSONArray quicklinkArray = new JSONArray();
				JSONObject quickLinks = new JSONObject();
				JSONArray links = new JSONArray();
				if(actionListForRequestor.contains(21L)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", 21);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_single_user_creation"));
					links.put(link);
				}
				if(actionListForRequestor.contains(22L)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", 22);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_bulk_user_creation"));
					links.put(link);
				}
				if(actionListForRequestor.contains(24L)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", 24);
					link.put("ACTION_NAME", rb.getString("admp.reports.report_actions.create_request.options.modify_user"));
					links.put(link);
				}
				if(actionListForRequestor.contains(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_modify_users_by_csv"));
					links.put(link);
				}
				if (subCategoryListForRequestor.contains(1)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", -2);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_user_modification"));
					links.put(link);
				}
				if (links.length() > 0) {
					quickLinks.put("LABEL", rb.getString("admp.mgmt.fc_layout_common.text_user"));
					quickLinks.put("VALUE", links);
					quicklinkArray.put(quickLinks);
				}
				
				quickLinks = new JSONObject();
				links = new JSONArray();
				if(actionListForRequestor.contains(43L)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", 43);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_single_group_creation"));
					links.put(link);
				}
				if (subCategoryListForRequestor.contains(2)
								&& (actionListForRequestor.contains(86L)
									|| actionListForRequestor.contains(87L)
									|| actionListForRequestor.contains(44L)
									|| actionListForRequestor.contains(45L)
									|| actionListForRequestor.contains(42L)
									|| actionListForRequestor.contains(41L))){
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", -41);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_group_modification"));
					links.put(link);
				}
				if (links.length() > 0) {
					quickLinks.put("LABEL", rb.getString("admp.mgmt.fc_layout_title.text_group"));
					quickLinks.put("VALUE", links);
					quicklinkArray.put(quickLinks);
				}
				quickLinks = new JSONObject();
				links = new JSONArray();
				if(actionListForRequestor.contains(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID )) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_single_computer_creation"));
					links.put(link);
				}
				if (subCategoryListForRequestor.contains(3)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", -31);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_computer_modification"));
					links.put(link);
				}
				if (links.length() > 0) {
					quickLinks.put("LABEL", rb.getString("admp.mgmt.fc_layout_common.text_computer"));
					quickLinks.put("VALUE", links);
					quicklinkArray.put(quickLinks);
				}
				quickLinks = new JSONObject();
				links = new JSONArray();
				if(actionListForRequestor.contains(52L)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", 52);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_single_contact_creation"));
					links.put(link);
				}
				if (subCategoryListForRequestor.contains(4)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", -51);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_contact_modification"));
					links.put(link);
				}
				if (links.length() > 0) {
					quickLinks.put("LABEL", rb.getString("admp.mgmt.fc_layout_common.text_contact"));
					quickLinks.put("VALUE", links);
					quicklinkArray.put(quickLinks);
				}
				quickLinks = new JSONObject();
				links = new JSONArray();
				if(actionListForRequestor.contains(5001L)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", 5001);
					link.put("ACTION_NAME", rb.getString("admp.workflow.actions.perm_mgmt.set_folder_permission"));
					links.put(link);
				}
				if (links.length() > 0) {
					quickLinks.put("LABEL", rb.getString("usermanagement.set_folder_permissions.permission"));
					quickLinks.put("VALUE", links);
					quicklinkArray.put(quickLinks);
				}
				responseObj.put("quickLinks", quicklinkArray);
				responseObj.put("isOnlySelfModifyAuthorized", ClientAuthorizationUtil.isOnlySelfModifyAuthorized(loginId));
				ClientUtil.writeJSONResponse(response, responseObj);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void getCreateRequestList(HttpServletRequest request, HttpServletResponse response) {
			JSONObject responseObj = new JSONObject();
			try{
				long loginId 		= ClientUtil.getSessionLoginId(request);
				AdventNetResourceBundle rb 		= ResourceBundleMgr.getInstance().getBundle(request);
				responseObj.put("reqRoles", WorkFlowUserHandler.getRequestorRolesForWFDisplayJson(Long.valueOf(loginId), 4, rb));
				responseObj.put("isOnlySelfModifyAuthorized", ClientAuthorizationUtil.isOnlySelfModifyAuthorized(loginId));
				ClientUtil.writeJSONResponse(response, responseObj);
		   } catch (Exception e) {
			      e.printStackTrace();
		   }
		}
}
