/*
 * Serves the web client's workflow request screens as a Struts dispatch action. Each public
 * handler reads servlet parameters, most often a JSON string named params, checks the login's
 * rights through the workflow user handler or the client authorization helper, and passes the work
 * to workflow server classes. It then writes a JSON or XML reply, or forwards to a named page. The
 * class keeps no per-request fields; the only shared state is the static logger and instance, plus
 * the session map objIdVsBeans, where form beans are stored under random uids. Most failures are
 * printed and swallowed, so the client then receives an empty body.
 */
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
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import java.util.HashSet;
import java.util.Hashtable;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestListViewController;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import java.net.URLDecoder;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import java.util.Arrays;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserAction;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Locale;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowComment;

public class WorkFlowAction extends DispatchAction {
		
	/**
	 * One logger named WFLogger is shared by every handler. It traces deletes, approvals, commits,
	 * exports, template changes and schedule moves, and each message carries the request id, task
	 * id and login id involved so a single request can be followed through the log.
	 */
	private static final Logger LOGGER = Logger.getLogger("WFLogger");
	/**
	 * The field is volatile so the double-checked lock in getInstance hands other threads a fully
	 * constructed object. Without volatile, a second thread could see a non-null reference before
	 * the constructor's writes are visible.
	 */
	private static volatile WorkFlowAction instance =null;
	
	/**
	 * Creates the shared instance lazily. The first null check skips locking once the instance
	 * exists. The second check, made inside the class lock, stops two threads that both saw null
	 * from each building their own object. Later calls return the same object.
	 */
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
		
	/**
	 * Fills request attributes for the userDetailsTable page of one task and forwards to it.
	 * Depending on the workflow state, it prepares either a read-only status view or an editable
	 * form bean, then stores the bean in the session under a new uid. The requestId and
	 * taskDetailsId parameters are parsed before any try block, so a missing or non-numeric value
	 * throws out of the method.
	 */
	public ActionForward userDetailsTable( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
			 HttpSession session		= request.getSession();
			 Long loginId				= ClientUtil.getSessionLoginId(request);
			 Long requestId				= new Long(request.getParameter("requestId")); 
			 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			 Long taskDetailsId 		= new Long(request.getParameter("taskDetailsId"));
			 String forwardPage 		= "userDetailsTable";
			 WFViewRequest wfViewRequest= new WFViewRequest(requestId,rb);
			 // Task details are refreshed before the task is looked up, so the task object read
			 // next reflects the stored inputs and creation details.
			 wfViewRequest.updateWFTaskDetails();	
			 WFTask wfTask			    = wfViewRequest.getWFTask(taskDetailsId);
			 BusinessWorkflow businessWF = new BusinessWorkflow(requestId,loginId);
			 // These attributes are set before the try blocks. The forward page therefore still
			 // receives the workflow status, the BusinessWorkflow object and the task id even when
			 // the task data read below fails.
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
						// Scans every input and keeps the last one named templateCategoryId,
						// ignoring case. Such an input must exist. Otherwise templateCategoryId
						// stays null, the toString calls below throw into the inner catch, and the
						// page is forwarded without uid, domain or template attributes.
						for(AdmpInput admpInput: wfTask.getInputList()){
			                   if(admpInput.getName().equalsIgnoreCase("templateCategoryId")){
			                       	templateCategoryId 		= new Long(admpInput.getValue());
			                   }
						}
						FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
						// pageNavigation is optional JSON holding startIndex, range and totalCount
						// integers. When present, it sets the bean's window and passes totalCount
						// to the page unchanged. getInt throws on any absent key, which ends in
						// the inner catch.
						if(request.getParameter("pageNavigation")!=null){
							JSONObject pageNavigation  = null;
							pageNavigation  = new JSONObject(request.getParameter("pageNavigation"));
							fcBulkExecuteFormBean.setStartIndex(pageNavigation.getInt("startIndex"));
							fcBulkExecuteFormBean.setRange(pageNavigation.getInt("range"));
							request.setAttribute("totalCount",pageNavigation.getInt("totalCount"));
						}
						// resultMap comes from the task's creation details. Its domain, container,
						// template name and layout id feed both branches below and the attributes
						// set at the end.
						String domainName 	= (String) resultMap.get("DOMAIN_NAME");
						String containerName 	= (String) resultMap.get("CONTAINER_NAME");
						String templateName 	= (String) resultMap.get("TEMPLATE_NAME");
						Long layoutId 	= (Long) resultMap.get("LAYOUT_ID");
						// A task with an empty template name and layout -1 has no saved layout, so
						// the template category's default layout and that layout's name are used
						// instead. When the name test passes, layoutId is unboxed for the -1
						// comparison and must not be null.
						if(templateName !=null && templateName.equals("") && layoutId == -1){
							layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,false);
							templateName = FcLayoutViewHandler.getLayoutName(layoutId,null);
						}		
						// The read-only status view is chosen when the next workflow status is 0
						// and either the current status is not rejected or the request is no
						// longer open. Example: next status 0, current status rejected and request
						// still open makes both inner tests false, so the editable branch runs
						// instead.
						if((businessWF.getNextWorkflowStatus().compareTo(0)==0 && ((businessWF.getCurrentWorkFlowStatus().intValue()!=WorkFlowUtil.WORKFLOW_STATUS_REJECTED) || ((wfViewRequest.getRequestStatus().intValue()!=WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN)))) ){
								// Tasks other than single and bulk user creation read their status
								// rows from the creation id alone. The two user creation tasks
								// read them through the bulk user layout view and also get a
								// column map built from that view.
								if(wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)!=0 && wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)!=0){
									ArrayList objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(userCreationID);
									request.setAttribute("objectStatusList",objectStatusList );
								}else{
									ArrayList objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,userCreationID,null);
									ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,2);
									HashMap mapList =  new HashMap();
									// i numbers only the kept columns, starting at 0, so mapList
									// keys stay consecutive even when columns are skipped. For
									// example, if columns 0 and 2 match and column 1 does not,
									// they are stored under keys 0 and 1.
									int i=0;
									for(int k=0;k<columnList.size();k++){
										Properties propList = new Properties();
										HashMap map = (HashMap)columnList.get(k);
												// Only columns from the four bulk user value and
												// index tables are kept. Each becomes a one-entry
												// Properties that maps COL_NAME to COLUMN_NAME. A
												// column map without TABLE_NAME throws when cast and
												// compared.
												if (((String)map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSingleVals") || ((String)map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkObjectIndexDetails") || ((String)map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserSelectContainerVals") || ((String)map.get("TABLE_NAME")).equalsIgnoreCase("FcBulkUserManagerVals")){
													propList.put((String)map.get("COL_NAME"),(String)map.get("COLUMN_NAME"));
													mapList.put(i,propList);
													i++;
										}
									}
									request.setAttribute("mapList",mapList );
									request.setAttribute("objectStatusList",objectStatusList );
								}
								// The category is set on the bean here because this branch never
								// calls initBean. The session copy stored below still needs to
								// carry the template category.
								fcBulkExecuteFormBean.setTemplateCategoryId(templateCategoryId.toString());
								request.setAttribute("templateCategoryId", templateCategoryId);
								request.setAttribute("CONTAINER_NAME", "");							
							}
						else{	
					  		// In the editable branch, initBean loads the bean from the task's
					  		// creation id, layout id and domain, with fixed false and true flags.
					  		// setUserDetailsRows then puts the row data for the page into the
					  		// request, using the current workflow status and task id.
					  		fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(), userCreationID, layoutId,domainName,false,true);
					  		WorkFlowClientUtil.setUserDetailsRows(request,fcBulkExecuteFormBean ,resultMap,rb,businessWF.getCurrentWorkFlowStatus(),taskDetailsId);
							request.setAttribute("CONTAINER_NAME", containerName);
						}
		 			    // Every page load stores its bean under a fresh random uid and passes the
		 			    // uid to the page. Later calls that send the uid back, such as
		 			    // applyTemplate, refer to this bean instead of another tab's bean.
		 			    String uid = UUID.randomUUID().toString();
		 			   // The objIdVsBeans map is created on first use and put back into the
		 			   // session after each addition. This handler only adds entries and never
		 			   // removes them.
		 			   JSONObject objIdVsBeans = (JSONObject) session.getAttribute("objIdVsBeans");
		 			   JSONObject beans  = new JSONObject();
		 			    if(objIdVsBeans == null){
		 			        	objIdVsBeans = new JSONObject();
		 			    }
		 			    beans.put("FcBulkExecuteFormBean", fcBulkExecuteFormBean);
		 			    objIdVsBeans.put(uid,beans);
		 			    session.setAttribute("objIdVsBeans", objIdVsBeans);
		 			    request.setAttribute("uid", uid);
						request.setAttribute("DOMAIN_NAME", domainName);
						// The template name is looked up in the resource bundle before it is
						// shown, while the layout id is passed through as a number.
						request.setAttribute("TEMPLATE_NAME", rb.getString(templateName) );
						request.setAttribute("LAYOUT_ID",layoutId );
						}catch(Exception e){
							e.printStackTrace();
						}		    
				} catch (Exception e) {
					e.printStackTrace();
				}
				 // The forward runs whatever happened above, so a failure shows up as the same
				 // page with some attributes absent, not as an error page.
				 return mapping.findForward(forwardPage) ;
		}

		/**
		 * Deletes one user creation entry identified by the numeric Id parameter and writes
		 * nothing back. A missing or non-numeric Id is printed and ignored. Returning null tells
		 * Struts that the response needs no forward.
		 */
		public ActionForward deleteUserCreationRequest(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
				try{
					Long userRequestID = new Long(request.getParameter("Id"));
					WorkFlowUtil.deleteUserCreationRequest(userRequestID);
					}catch(Exception exception){
					exception.printStackTrace();
				}
				return null;
		}
		
		/**
		 * Exports the whole request list in the format named by exportType, or an empty type when
		 * that parameter is absent. The report design file is found under the web application's
		 * real path. The header holds the login's full name, the generation time in the login's
		 * own date format and a fixed description. The columns are the login's default list
		 * columns.
		 */
		public ActionForward exportWFRequests( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
	        try{
	        	// getRealPath resolves the web application root on disk. The design file path is
	        	// then assembled with the platform's file separator, so the same code works with
	        	// either slash style.
	        	String basepath=request.getSession().getServletContext().getRealPath("/");
	            String reportFileName = basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"showAllUsersReport.xml";
				String searchFilter = request.getParameter("searchFilter");
				Long loginId = ClientUtil.getSessionLoginId(request);
				Map inputParams = new  HashMap();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(System.currentTimeMillis()));
				String fullName = rb.getString(WorkFlowUtil.getFullName(loginId)); 
				// MessageFormat puts the translated full name into the description pattern's first
				// placeholder. The generation time is formatted with the login's date format
				// before it goes into the header parameters.
				inputParams.put("desc",MessageFormat.format(rb.getString("admp.workflow.export.description"), fullName));
				inputParams.put("date", genTime);
				inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
				ArrayList<Properties> defaultColumnList = WFAttributeHandler.getInstance().getListReqDefaultColumnListProps(loginId);
				String reportType = request.getParameter("exportType");
				if(reportType == null) {
					reportType = "";
				}
				// exportRequests writes the file straight into the response with the search filter
				// and columns prepared here. That is why the action returns null instead of
				// forwarding.
				WorkFlowClientUtil.exportRequests( reportFileName, reportType, searchFilter, defaultColumnList, inputParams, request, response);
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return null;
		}
		
		/**
		 * Changes one attribute value of one object in a task's pending data and replies with a
		 * Success or Error status XML element. The row is found by the object index together with
		 * the task's creation id, so an index belonging to another task matches no row and the
		 * result is Error.
		 */
		public ActionForward modifyAttribute( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
				boolean saveFlag 	   = true;
				try{
					Long loginId 		 = ClientUtil.getSessionLoginId(request);
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
					// requestId is read through toString on the parameter. A missing parameter
					// throws NullPointerException into the catch, and the reply becomes Error.
					Long requestId 		= Long.parseLong(request.getParameter("requestId").toString());
					WFViewRequest wfViewRequest 	= new WFViewRequest(requestId,rb);
					// Only callers that the workflow user handler allows to edit this request
					// reach the update. Anyone else gets Error, and no table is touched.
					if(WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest,loginId,requestId).get("isAllowToEdit")){
		 					// Only an object of this request's task and an attribute its details page lists may be changed.
		 					WFTask wfTask = wfViewRequest.getWFTask(Long.valueOf(request.getParameter("taskDetailsId")));
		 					String index 		= request.getParameter("index");
		 					String attribute    = request.getParameter("attribute");
		 					String value        = request.getParameter("value");
		 					String ldapName     = request.getParameter("ldapName");
		 					String oldValue     = request.getParameter("oldValue");
		 					// CSV modification tasks keep their per-object values in
		 					// FCBulkUserSingleVals, keyed by OBJECT_INDEX_ID. All other tasks use
		 					// ADSMAUNamingAttributes, keyed by USER_INDEX. Both choices must
		 					// change together, because the criteria below use the pair.
		 					Boolean isBulkCSV  = wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0;
		 					String tableName = "ADSMAUNamingAttributes";
		 					String columnName = "USER_INDEX";
		 					if(isBulkCSV){
		 						tableName = "FCBulkUserSingleVals";
		 						columnName = "OBJECT_INDEX_ID";
		 					}
		 					// index must be a numeric string. A missing or malformed index throws
		 					// into the catch, which replies Error.
		 					Long longIndex = new Long(index);
							UpdateQuery updateQuery = new  UpdateQueryImpl(tableName);
							Criteria criteria = new Criteria(new Column(tableName,columnName),longIndex,0);
							// For CSV tasks the creation id is stored on FcBulkObjectIndexDetails,
							// so this criterion refers to that table and depends on the join added
							// below. Other tasks filter USER_CREATION_ID on the updated table
							// itself.
							criteria = criteria.and(new Criteria(isBulkCSV ? new Column("FcBulkObjectIndexDetails","OBJECT_CREATION_ID") : new Column(tableName,"USER_CREATION_ID"),wfTask.getUserCreationId(),0));
							if(isBulkCSV){
								// CSV rows are further limited to OBJECT_INDEX_TYPE 1 and joined
								// to FcBulkObjectIndexDetails on OBJECT_INDEX_ID with join type 2.
								// The join is what makes the OBJECT_CREATION_ID criterion above
								// resolvable.
								criteria = criteria.and(new Criteria(new Column(tableName,"OBJECT_INDEX_TYPE"),1,0));
								updateQuery.addJoin(new Join(tableName,"FcBulkObjectIndexDetails",new String[]{"OBJECT_INDEX_ID"},new String[]{"OBJECT_INDEX_ID"},2));
							}
							updateQuery.setCriteria(criteria);
							// The updated column is the attribute name exactly as sent. The check
							// on the next line decides whether the update actually runs.
							updateQuery.setUpdateColumn(attribute, value);
	                		// saveFlag is true only when the attribute is listed for the task and
	                		// at least one row changed. Because of the && short-circuit, an
	                		// unlisted attribute never runs the update. A listed attribute that
	                		// matches no row also yields false.
	                		saveFlag = AddUserHandler.getInstance().getAttributeDetails(attribute, wfTask.getUserDetailsAttribList()) != null && CommonUtil.getPersistence().update(updateQuery) > 0;
						    // Audit and modified-time updates happen only for a real change. A
						    // null oldValue counts as changed when value is non-null, and equal
						    // strings are skipped. Resending the same value therefore reports
						    // Success without writing an audit entry.
						    if(saveFlag && (oldValue == null ? value != null : !oldValue.equals(value))){
						    	Long taskDetailsId = Long.valueOf( request.getParameter("taskDetailsId"));
						    	// The audit is tied to the same task as the update. It is typed as
						    	// a task object modification and filled with the board and CSV
						    	// import details before the change history is added.
						    	WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
						    	auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
						    	auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_MODIFIED);
						    	auditActivities.updateBoardId();
						    	auditActivities.updateIsCSVImportActionType();
						    	// The change history records the LDAP name sent by the client with
						    	// the old and new values. It is stored against the object index
						    	// that was updated, with empty added and removed arrays.
						    	JSONObject fieldChangesHistory = new JSONObject();
						    	fieldChangesHistory.put("filedName", ldapName);
						    	fieldChangesHistory.put("oldValue", oldValue);
						    	fieldChangesHistory.put("newValue", value);
						    	auditActivities.updateAuditActivities(fieldChangesHistory, longIndex,new JSONArray(),new JSONArray());
							    // The request's modified time moves only after an audited change,
							    // so edits that changed nothing leave it as it was.
							    WorkFlow.updateWFModifiedTime(requestId);
						    }
	 				}else{
	 					saveFlag = Boolean.FALSE;
	 				} 
				}catch(Exception e){
					saveFlag = false ;
	 				e.printStackTrace();
				}
				// The status element carries the outcome. The action returns null because the
				// response body has already been written.
				if (saveFlag) {
					ClientUtil.setStatusXMLElement(response, "Success", "");
				} else {
					ClientUtil.setStatusXMLElement(response, "Error", "");
				}
				return null;
		}
		
		/**
		 * Writes as JSON the workflow tab links that WorkFlowController builds for this request.
		 * Failures are printed and the response stays empty.
		 */
		public void getQuickLinks(HttpServletRequest request, HttpServletResponse response) {
			try {
				JSONObject responseObj = WorkFlowController.getWorkflowTabs(request);
				ClientUtil.writeJSONResponse(response, responseObj);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Builds the create-request menu for the login as labelled groups of links, in the order
		 * user, group, computer, contact and folder permission. A group is added only when at
		 * least one of its links is allowed. Each link pairs an ACTION_ID with a translated name.
		 */
		public void getCreateRequestQuickLinks(HttpServletRequest request, HttpServletResponse response) {
			try {
				JSONObject responseObj = new JSONObject();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				long loginId = ClientUtil.getSessionLoginId(request);
				// Both lists come from the login's requester roles. The action list is tested with
				// Long literals, and the subcategory list with int literals that box to Integer.
				// The lists must hold those exact types to match, since a Long 1 never equals an
				// Integer 1.
				Properties WFReqTypesAndActions = WorkFlowUserHandler.getWFReqTypesAndActions(loginId);
				ArrayList actionListForRequestor = (ArrayList) WFReqTypesAndActions.get("requestTypesList");
				ArrayList subCategoryListForRequestor = (ArrayList) WFReqTypesAndActions.get("subCategoryWFaction");
				JSONArray quicklinkArray = new JSONArray();
				JSONObject quickLinks = new JSONObject();
				JSONArray links = new JSONArray();
				// Each fixed action id found in the requester's list adds one link. The ids are
				// written to JSON as plain ints, whatever type was used to find them.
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
				// Subcategory 1 adds the user modification entry with ACTION_ID -2, a negative
				// value instead of one of the action ids tested above.
				if (subCategoryListForRequestor.contains(1)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", -2);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_user_modification"));
					links.put(link);
				}
				// Empty groups are left out, so the client never receives a group label with no
				// links under it.
				if (links.length() > 0) {
					quickLinks.put("LABEL", rb.getString("admp.mgmt.fc_layout_common.text_user"));
					quickLinks.put("VALUE", links);
					quicklinkArray.put(quickLinks);
				}
				
				// The group object and link array are replaced here, not cleared. The previous
				// objects are already referenced from quicklinkArray, and clearing them would
				// empty the group that was just added.
				quickLinks = new JSONObject();
				links = new JSONArray();
				if(actionListForRequestor.contains(43L)) {
					JSONObject link = new JSONObject();
					link.put("ACTION_ID", 43);
					link.put("ACTION_NAME", rb.getString("admp.workflow.layout.createrequest.category_single_group_creation"));
					links.put(link);
				}
				// The group modification entry needs subcategory 2 together with at least one of
				// the six listed group action ids. Subcategory 2 by itself adds nothing, and so
				// does an action id without the subcategory.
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
				// Computer creation uses the WorkFlowUtil constant both for the list test and for
				// the ACTION_ID sent. Unlike the user entries, the numeric id is not written
				// inline.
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
				// Contact creation and the contact modification subcategory, 4, make up the
				// contact group. The modification entry again carries a negative ACTION_ID.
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
				// Only action 5001 forms the folder permission group, so that group has at most
				// one link.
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
				// The self-modify-only flag is sent with the menu. getCreateRequestList returns
				// the same flag.
				responseObj.put("isOnlySelfModifyAuthorized", ClientAuthorizationUtil.isOnlySelfModifyAuthorized(loginId));
				ClientUtil.writeJSONResponse(response, responseObj);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns the requester roles shaped for the create-request screen and the
		 * self-modify-only flag. The roles are built with the fixed argument 4, passed to
		 * getRequestorRolesForWFDisplayJson. Failures are printed, and nothing is written.
		 */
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

    /**
     * Sends the request list page's starting settings: close and admin flags, saved filters, the
     * default WorkFlowView window, enabled boards, distinct workflow elements and the requester
     * flags. Row data is fetched separately through listRequestsResults, so this call returns an
     * empty summary table.
     */
    public void listRequests(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            ADMPAuthObject admpAuthObject = ClientUtil.getAuthObject(request);
            Long loginId = ClientUtil.getSessionLoginId(request);

            // Non-technicians get an unauthorized response and none of the view settings below.
            if (!WorkFlowUserHandler.isWorkflowTechnician(null, loginId)) {
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }

            // Saved request filters are returned as given, so the client can offer them before any
            // rows are loaded.
            JSONArray requestFilters = WorkFlowUserHandler.getRequestFiltersList(loginId);
            Boolean isAdmin = false;
            // Login id 1 is treated as the administrator here, while listRequestsResults compares
            // against CommonUtil.ADMIN_LOGIN_ID.
            if (loginId == 1) {
                isAdmin = true;
            }

            // boardList holds the board ids the login belongs to. Both requester flags are derived
            // from it.
            ArrayList<Long> boardList = WorkFlowUserHandler.getBoardsForUser(loginId);

            // Membership of either the requester board or the self-requester board makes the login
            // a requester.
            boolean isRequester = boardList.contains(WorkFlowUserHandler.REQUESTER_BOARD_ID) || boardList.contains(WorkFlowUserHandler.SELF_REQUESTER_BOARD_ID);
            // Requester-only means the login is on none of the reviewer, approver and executor
            // boards. For example, boards {requester, approver} give isRequester true and
            // isRequesterOnly false.
            boolean isRequesterOnly = !boardList.contains(WorkFlowUserHandler.REVIEWER_BOARD_ID) && !boardList.contains(WorkFlowUserHandler.APPROVER_BOARD_ID) && !boardList.contains(WorkFlowUserHandler.EXECUTOR_BOARD_ID);
            // A requester whose board list holds only one board is treated as requester-only even
            // when the board checks above said otherwise.
            if (isRequester && WorkFlowUserHandler.getBoardsForUser(loginId).size() == 1) {
                isRequesterOnly = Boolean.TRUE;
            }

            Boolean canClose = false;
            // The delegated action list comes from the session's authorization object, so this
            // flag reflects the rights held when the login was established.
            HashSet<Long> actionIds = admpAuthObject.getActionList();
            // Closing requests from the list view is offered only to users whose delegated actions
            // include the workflow configuration action, the same action requestMgmtAction checks
            // before it closes.
            if(actionIds.contains(DelegationUtil.WF_CONFIG_ACTION_ID)){
                canClose = true;
            }
            responseObj.put("canClose", canClose);
            responseObj.put("isAdmin", isAdmin);
            responseObj.put("requestFilters", requestFilters);
            responseObj.put("pageNavigation", NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WorkFlowView"));
            // summaryList is sent as an empty table here; listRequestsResults returns the filled
            // summary with the first page of rows.
            responseObj.put("summaryList", new Hashtable());
            responseObj.put("boardIds", WorkFlowUserHandler.getEnabledBoardsForUser(loginId));
            responseObj.put("availableWFelementsList", WorkFlowUtil.getDistinctWFElement());
            responseObj.put("isRequester", isRequester);
            responseObj.put("isRequesterOnly", isRequesterOnly);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of request rows for the list view. It reads the window, sort, filter and
     * search text from params, recounts only on a fresh search, queries the page, and adds the
     * board member maps, column layout, counts and summary the client needs to draw it.
     */
    public void listRequestsResults(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        Long loginId = ClientUtil.getSessionLoginId(request);
        JSONObject responseObj = new JSONObject();
        try {
            // params must hold pageNavigation with range, startIndex and toIndex, plus ascending,
            // isNavigation, attributeId, searchFilter and searchString. A missing key throws, and
            // nothing is written.
            JSONObject json = new JSONObject(request.getParameter("params"));
            JSONObject pageNavigation = json.getJSONObject("pageNavigation");
            // org.json keeps small JSON numbers as Integer, so these casts hold only while the
            // client sends plain integers; a decimal or quoted value throws ClassCastException and
            // the handler writes no response.
            Integer range = (Integer) pageNavigation.get("range");
            Integer startIndex = (Integer) pageNavigation.get("startIndex");
            Integer toIndex = (Integer) pageNavigation.get("toIndex");
            Boolean ascending = (Boolean) json.get("ascending");
            Boolean isNavigation = (Boolean) json.get("isNavigation");
            // attributeId and searchFilter go through toString and parseInt, so both a JSON number
            // and a numeric string are accepted, unlike the direct Integer casts above.
            Integer attributeId = Integer.parseInt(json.get("attributeId").toString());
            Integer searchFilter = Integer.parseInt(json.get("searchFilter").toString());
            Object searchString = json.get("searchString");
            if (searchString instanceof String) {
                // Each backslash in the search text is doubled before it reaches the query layer,
                // so a typed backslash is matched literally; non-string values such as null pass
                // through untouched.
                searchString = ((String) searchString).replaceAll("\\\\", "\\\\\\\\");
            }


            Boolean isNavigate = false;

            // isNavigate is optional and defaults to false. When true, the requested range is
            // saved as the login's default for the WorkFlowView list, so later visits open with
            // the same page size.
            if (pageNavigation.has("isNavigate")) {
                isNavigate = pageNavigation.getBoolean("isNavigate");
            }

            if (isNavigate) {
                NavigateRangeUtil.setDefaultRange("WorkFlowView", range, loginId);
            }

        

            // A user with no saved column layout falls back to the layout stored for login id 1.
            ArrayList<HashMap> defaultColumnList = WFAttributeHandler.getInstance().getListReqDefaultColumnList(loginId);
            if (defaultColumnList.isEmpty()) {
                defaultColumnList = WFAttributeHandler.getInstance().getListReqDefaultColumnList(1L);
            }

            Integer count = -1;
            // Only a fresh search recounts rows. On page-to-page navigation count stays -1, so the
            // request is not skipped and recordsCount and totalCount go back as -1.
            if (!isNavigation) {
                count = WorkFlow.getListReqResultCount(searchFilter.toString(), loginId, searchString);
                // When a new search returns fewer rows than the current start, the page resets to
                // the first window, for example count 5 with start 21 and range 20 becomes 1 to
                // 20, so the list does not open on an empty page.
                if(startIndex > count) {
                    startIndex = 1;
                    toIndex = range;
                    pageNavigation.put("startIndex", startIndex);
                    pageNavigation.put("toIndex", toIndex);
                }
            }

            JSONArray result = new JSONArray();
            int maxDescriptionLength = 0;
            Properties props = new Properties();

            // A count of zero skips the query, leaving an empty result and a maxDescriptionLength
            // of 0; -1 from navigation still runs it.
            if (count != 0) {
                // The page is requested as the window startIndex to toIndex after any reset above.
                // The Boolean.FALSE and null arguments are fixed for this list view. The same
                // props object carries the description width back to this method.
                result = WFRequestListViewController.getAllRequests(searchFilter.toString(), defaultColumnList, attributeId, ascending, loginId, searchString, rb, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, startIndex, toIndex, props);
                // getAllRequests is expected to fill props with maxDescriptionLength; if it is
                // absent, the unboxing cast throws and no response is written.
                maxDescriptionLength = (int) props.get("maxDescriptionLength");
            }
            // Board members are keyed by board id. Boards 2, 3 and 4 feed the reviewer, approver
            // and committer maps, and each map is built with the request's bundle.
            Hashtable<Long, ArrayList<Hashtable>> boardMembersHash = WorkFlowUserHandler.getBoardMembers();
            ArrayList<Hashtable> reviewersList = boardMembersHash.get(2L);
            ArrayList<Hashtable> approversList = boardMembersHash.get(3L);
            ArrayList<Hashtable> committersList = boardMembersHash.get(4L);

            HashMap reviewersMap = WorkFlowClientUtil.getWFUsersMap(reviewersList, rb);
            HashMap approversMap = WorkFlowClientUtil.getWFUsersMap(approversList, rb);
            HashMap committersMap = WorkFlowClientUtil.getWFUsersMap(committersList, rb);

            responseObj.put("reviewersList", reviewersMap);
            responseObj.put("approversList", approversMap);
            responseObj.put("committersList", committersMap);
            responseObj.put("isAdmin", loginId.equals(CommonUtil.ADMIN_LOGIN_ID));
            // The column JSON is built from the default column list chosen above and the
            // description width, so a login with no saved layout gets the layout of login 1.
            responseObj.put("columnList", WorkFlowClientUtil.getDefaultColumnListJson(defaultColumnList, rb, maxDescriptionLength));
            responseObj.put("result", result);
            responseObj.put("recordsCount", count);
            // totalCount is written into the same pageNavigation object that is sent back, so the
            // client receives its window, any reset start and the count together.
            pageNavigation.put("totalCount", count);
            responseObj.put("pageNavigation", pageNavigation);
            // The summary list is rebuilt for the login with every page, so the filter counts
            // beside the list stay current.
            responseObj.put("summaryList", WorkFlow.getSummaryList(loginId));
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the login's chosen list columns in the order received. selectedCols is a JSON array of
     * attribute id strings. A non-string entry fails the String cast, so nothing is saved and
     * nothing is written.
     */
    public void saveCustomizedColumns(HttpServletRequest request, HttpServletResponse response) {
        Long loginId = ClientUtil.getSessionLoginId(request);
        JSONObject responseObj = new JSONObject();
        String selectedCols = request.getParameter("selectedCols");
        try {
            JSONArray selectedColsJSON = new JSONArray(selectedCols);
            ArrayList subList = new ArrayList();
            for (int i = 0; i < selectedColsJSON.length(); i++) {
                Properties properties = new Properties();
                // Each selected column must arrive as a numeric string; its position in the array
                // becomes its display PRIORITY, starting at 0.
                Integer attributeId = new Integer((String) selectedColsJSON.get(i));
                properties.put("WF_ATTRIB_ID", attributeId);
                properties.put("PRIORITY", new Integer(i));
                subList.add(properties);
            }

            // saveColumns receives the whole ordered list in one call. Status true is written only
            // after it returns without throwing.
            WFAttributeHandler.getInstance().saveColumns(loginId, subList);
            responseObj.put("status", true);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a page of business rules with their columns and total count for callers authorized
     * for action id 8000. Defaults for navigation and sort are written back into the params object
     * itself, so the row query and the reply see the same values.
     */
    public void getBusinessRuleRows(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long loginId = ClientUtil.getSessionLoginId(request);
        JSONObject responseObj = new JSONObject();
        // The authorization check runs before params are parsed, so an unauthorized caller gets
        // the unauthorized reply even when params are malformed.
        if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
            ClientUtil.writeAsUnauthorizedRequest(response);
            return;
        }
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // The column layout comes from the default custom view named WFBUSINESSRULE, and the
            // full column list is used for both rows and headers.
            Long cvId = ColumnConfiguration.getDefaultCvId("WFBUSINESSRULE");
            ArrayList columnList = ColumnConfiguration.getTotalColumnList(cvId);
            // Search text is matched against the rule name and description only. The same two
            // columns are passed to both the count and the row query.
            String[] searchColumns = {"BUSINESS_RULE_NAME","BUSINESS_RULE_DESC"}; 
            
            JSONObject jsonObject = new JSONObject(request.getParameter("params"));
            // With no navigation block, the user's saved default range is used; a supplied block
            // stores its range as the new default.
            JSONObject pageNavigation = jsonObject.optJSONObject("pageNavigation");
            if (pageNavigation == null) {
                pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WFBusinessRule");
                jsonObject.put("pageNavigation", pageNavigation);
            } else {
                NavigateRangeUtil.setDefaultRange("WFBusinessRule", pageNavigation.getInt("range"), loginId);
            }
            
            String sortAttributeId = jsonObject.optString("sortAttributeId");
            // An empty or missing sort attribute falls back to sorting by rule id.
            if(sortAttributeId.equalsIgnoreCase("")){
                sortAttributeId = "BUSINESS_RULE_ID";
                jsonObject.put("sortAttributeId",sortAttributeId); 
            }
            
            // The search text arrives URL-encoded; after decoding, backslashes are doubled for the
            // same literal matching as the request list. The count and the row query both use this
            // escaped text, so totalCount matches the rows shown.
            String searchText = URLDecoder.decode(jsonObject.getString("searchText"), "UTF-8").replace("\\", "\\\\");
            jsonObject.put("searchText",searchText);
           
            Integer count = WFRuleHandler.getWFBusinessRulesCount(searchText,searchColumns);
            // The row query receives jsonObject after the defaults and escaped search text were
            // put back into it. Its window, sort and search therefore match the count and the
            // navigation that is echoed back.
            JSONArray rulesList = WFRuleHandler.getWFBusinessRulesRows(jsonObject, columnList, searchColumns, rb);
            JSONArray columns = WFRuleHandler.getWFBusinessRulesColumns(columnList, rb); 
            
            pageNavigation.put("totalCount", count);
            responseObj.put("count", count);
            responseObj.put("pageNavigation", pageNavigation);
            responseObj.put("columnList", columns);
            responseObj.put("rulesList", rulesList);
            ClientUtil.writeJSONResponse(response, responseObj);                
        } catch (Exception e) {
            e.printStackTrace();
        }
         
    }

    /**
     * Adds or updates one business rule from params after three gates: authorization for action id
     * 8000, the demo cap, and a name uniqueness check. Each outcome is returned as a JSON status
     * of success or error with a translated message.
     */
    public void saveOrUpdateBusinessRules(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject responseObj = new JSONObject();
        try {
            if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            // BUSINESS_RULE_ID 0 asks for a new rule; any other id updates that rule. The id must
            // be numeric, because getLong throws otherwise.
            Long ruleId = requestParams.getLong("BUSINESS_RULE_ID");
            String ruleName = requestParams.getString("BUSINESS_RULE_NAME");
            // The demo limit is checked first, so in demo mode an add past the cap is refused even
            // when the name is free.
            if(isDemoRestrictionApplied(ruleId)){
                responseObj.put("status", "error");
                responseObj.put("statusMsg",rb.getString("admp.workflow.businessworkflow.message_demo_demo_max_count_reached"));
            }else if (!WorkFlowUtil.isBusinessRuleNameAvailable(ruleName , ruleId)) {
                responseObj.put("status", "error");
                responseObj.put("statusMsg", rb.getString("admp.workflow.assigningrule.alert.rule_name_already_exists"));
            } else {
                String ruleDesc = requestParams.getString("BUSINESS_RULE_DESC");
                // Reviewer, approver and executer counts must be present as numbers. getLong
                // throws otherwise, and the outer catch writes no reply.
                Long reviewerCount = requestParams.getLong("REVIEWER");
                Long approverCount = requestParams.getLong("APPROVER");
                Long executerCount = requestParams.getLong("EXECUTER");
                String message = rb.getString("admp.workflow.businessworkflow.message_updated_status_success");
                String isSuccess = "success"; 
                // A rule id of 0 means a new rule, which changes only the success message; the
                // save call handles both add and update.
                if(ruleId.equals(0L)){
                    message = rb.getString("admp.workflow.businessworkflow.message_added_status_success");
                }
                // A failing save is caught here, so the client still gets an error status and
                // message instead of an empty reply.
                try{
                    WFRuleHandler.saveOrUpdateBusinessRule(ruleId,ruleName,ruleDesc,reviewerCount,approverCount,executerCount);
                }catch(Exception e){
                    e.printStackTrace();
                    isSuccess = "error";
                    message = rb.getString("admp.workflow.businessworkflow.message_added_status_erro");
                }
                responseObj.put("status", isSuccess);
                responseObj.put("statusMsg",message);
            }
            // Every path past authorization writes the reply here, including the demo and
            // duplicate-name refusals.
            ClientUtil.writeJSONResponse(response, responseObj);   
        }catch (Exception e){
            e.printStackTrace();;
        }
    }

    /**
     * Only additions, rule id 0, are capped: in demo mode at most 10 business rules may exist, and
     * edits to existing rules are never blocked. Counting with an empty search string counts all
     * rules.
     */
    public Boolean isDemoRestrictionApplied(Long ruleId){
        Boolean isRestricted = false;
        if(CommonUtil.isDemo()){
            if(ruleId.equals(0L)){
                Integer maxWFRuleCount = 10;
                String[] searchColumns = {"BUSINESS_RULE_NAME","BUSINESS_RULE_DESC"}; 
                Integer count = WFRuleHandler.getWFBusinessRulesCount("",searchColumns);
                // With the cap at 10, a count of 10 already blocks the next addition, while a
                // count of 9 allows one more.
                if(count>=maxWFRuleCount){
                    isRestricted = true;
                }
            }
        }
        return isRestricted;
    }

    /**
     * Tells the client whether a business rule may be deleted, for callers authorized for action
     * id 8000. ruleId must be numeric, or the catch prints the error and nothing is written.
     */
    public void isdeleteBusinessRuleAllowed(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            Long ruleId = new Long(request.getParameter("ruleId"));
            // The list of mapped assigning rules decides the answer, and any non-empty list blocks
            // deletion.
            ArrayList list = WorkFlowUtil.getMappedAsssigningRulesForBusinessRule(ruleId);
            Boolean isAllowed = true;
            String errorMsg = "";
            // A business rule still mapped to any assigning rule cannot be deleted; the client
            // gets a message key, not translated text.
            if (list.size() > 0) {
                isAllowed = false;
                errorMsg = "admp_admin_selfupdate_layout_custom_field_in_use";
            }
            responseObj.put("canDelete", isAllowed);
            responseObj.put("errorMsg", errorMsg);
            
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one business rule when no assigning rule maps to it, and replies with isSuccess and
     * a translated message. The message holds the error key until the delete call returns
     * normally.
     */
    public void deleteBusinessRules(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            Long ruleId = new Long(request.getParameter("ruleId"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            boolean isSuccess = false;
            String message = "admp.workflow.businessworkflow.message_delete_status_error";
            ArrayList  list = WorkFlowUtil.getMappedAsssigningRulesForBusinessRule(ruleId);
            // Mapping is checked again at delete time, so a rule mapped after the
            // isdeleteBusinessRuleAllowed check is still kept. A failed delete leaves isSuccess
            // false and sends the error message.
            if (list.size() == 0) {
                try{
                    WFRuleHandler.deleteBusinessRule(ruleId);
                    isSuccess = true;
                    message = "admp.workflow.businessworkflow.message_deleted_status_success";
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            responseObj.put("isSuccess", isSuccess);
            // message holds a bundle key until this point and is translated once, whichever
            // outcome was reached.
            responseObj.put("message",rb.getString(message));
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one business rule for the edit form, renaming REVIEWER, APPROVER and EXECUTER to
     * reviewerCount, approverCount and executerCount in the reply. Callers need action id 8000.
     */
    public void editBusinessRules(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            Long ruleId = new Long(request.getParameter("ruleId"));
            // A field absent from the returned table is put as null, and org.json drops a key
            // whose value is null. An absent field is therefore simply left out of the reply.
            Hashtable businessRuleHash = WorkFlowUtil.getBusinessRule(ruleId);
            responseObj.put("BUSINESS_RULE_ID", ruleId);
            responseObj.put("BUSINESS_RULE_NAME", businessRuleHash.get("BUSINESS_RULE_NAME"));
            responseObj.put("BUSINESS_RULE_DESC", businessRuleHash.get("BUSINESS_RULE_DESC"));
            responseObj.put("reviewerCount", businessRuleHash.get("REVIEWER"));
            responseObj.put("approverCount", businessRuleHash.get("APPROVER"));
            responseObj.put("executerCount", businessRuleHash.get("EXECUTER"));
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes or deletes a batch of requests chosen in the list view, for callers allowed the
     * workflow configuration action. It replies with one isSuccess for the batch and a rebuilt
     * summary list. The operation name selects the branch.
     */
    public void requestMgmtAction(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject responseObj = new JSONObject();
            Long loginId = ClientUtil.getSessionLoginId(request);
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            String operation = requestParams.getString("operation");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // The params are parsed before the authorization check, so malformed params from an
            // unauthorized caller end in the catch block with no response written.
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            if(operation!= null && operation.equals("close")){
                // selectedRequests may hold ids as numbers or strings. Each goes through toString
                // and parseLong, so a non-numeric entry sends the whole batch into the catch
                // before anything is closed.
                JSONArray selectedRequests = requestParams.getJSONArray("selectedRequests");
                Long[] requestIds;
                ArrayList<Long> requestIdList = new ArrayList<>();
                for(int i=0;i<selectedRequests.length();i++){
                    String requestIdStr = selectedRequests.get(i).toString();
                    Long requestId = Long.parseLong(requestIdStr);
                    WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
                    // Each selected request is checked on its own; ones the user may not edit are
                    // dropped silently instead of failing the whole batch.
                    Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId); 
                    if(isAuthourized.get("isAllowToEdit")) {
                        requestIdList.add(requestId);
                    }
                }
                // When no request passed the edit check, an empty array still reaches
                // closeMultipleRequests.
                requestIds = requestIdList.toArray(new Long[0]);
                // SLA mappings are removed only after the batch close reports success, and only
                // for the requests that passed the edit check.
                Boolean isSuccess = WorkFlowUtil.closeMultipleRequests( requestIds, loginId, rb);
                if (isSuccess) {
                    for (long requestId : requestIds) {
                        WFSlaHandler.removeExistingRequestSlaMapping(requestId);
                    }
                }
                responseObj.put("isSuccess", isSuccess);
                // The summary list is rebuilt after the change so the counts shown beside the list
                // match the new state.
                responseObj.put("summaryList", WorkFlow.getSummaryList(loginId));
            }else if(operation!= null && operation.equals("delete")){
                String[] selectedGUIDsStr;
                JSONArray selectedRequests = requestParams.getJSONArray("selectedRequests");
                ArrayList<String> guidList = new ArrayList<>();
                for (int i = 0; i < selectedRequests.length(); i++) { 
                    String requestIdStr = selectedRequests.get(i).toString();
                    Long requestId = Long.parseLong(requestIdStr);
                    WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
                    Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId); 
                    if(isAuthourized.get("isAllowToEdit")) {
                        // Delete works on the id strings as sent, for the requests that passed the
                        // edit check.
                        guidList.add(requestIdStr);
                    }
                }
                selectedGUIDsStr = guidList.toArray(new String[0]);
                
                // deleteRequests receives the id strings, and its single result covers the whole
                // batch.
                Boolean isSuccess = WorkFlowUtil.deleteRequests(selectedGUIDsStr);
                responseObj.put("isSuccess", isSuccess);
                responseObj.put("summaryList", WorkFlow.getSummaryList(loginId));
            }
            // An operation other than close or delete returns an empty JSON object.
            ClientUtil.writeJSONResponse(response, responseObj);
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

	/**
	 * Decides whether the caller may change the template of a request's first task. Five action
	 * name keys map to a template category, and both modification keys map to the user
	 * modification category. Any other action name needs no template right, and the method returns
	 * true.
	 */
	private static boolean getAuthorizationForWorkflowTemplate(String actionName, HttpServletRequest request, String domain){
		Long templateCategoryId = null;
		// The first two names are compared case-sensitively, while the other three ignore case.
		if(actionName.equals("admp.reports.report_actions.create_request.options.create_user")){
			templateCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
		}else if(actionName.equals("admp.reports.report_actions.create_request.options.create_group")){
			templateCategoryId = FcExecuteActionConstants.groupCreationTemplateCategoryId;
		}else if(actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_comp")){
			templateCategoryId = FcExecuteActionConstants.computerCreationTemplateCategoryId;
		}else if(actionName.equalsIgnoreCase("admp.workflow.layout.createrequest.category_modify_users_by_csv")){
			templateCategoryId = FcExecuteActionConstants.userModificationTemplateCategoryId;
		}else if(actionName.equalsIgnoreCase("admp.workflow.layout.createrequest.category_single_group_modification")){
	        templateCategoryId = FcExecuteActionConstants.userModificationTemplateCategoryId;
		}else{
			return true;
		}
		// The action id that guards template changes for the chosen category is looked up and then
		// checked for the request's domain.
		Long actionIdWfTemplate = FcLayoutViewHandler.getActionIdForChangingWorkflowTemplate(templateCategoryId);
		return ClientAuthorizationUtil.isAuthorizedForChooseTemplate(request, domain, actionIdWfTemplate);
	}

	/**
	 * Builds the full view of one request: per-task result counts, the template right, the resend
	 * link, the task ids the login may still modify, access certification details and workflow
	 * details. Instant task sets are walked first and successive sets after; both add to
	 * taskDetailsIdList.
	 */
	public void viewRequests(HttpServletRequest aRequest,HttpServletResponse aResponse)
    {
        Long loginId = ClientUtil.getSessionLoginId(aRequest);
		try
		{
            JSONObject responseObj = new JSONObject();
            Long requestId = Long.parseLong(aRequest.getParameter("requestId"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(aRequest);
            // While the IsAssociateAssigningRuleCompleted parameter reads false, ignoring case,
            // each view first associates an assigning rule with this request.
            String isAssociateAssigningRuleCompleted = ADSMPersUtil.getSyMParameter("IsAssociateAssigningRuleCompleted");
	    if(isAssociateAssigningRuleCompleted.equalsIgnoreCase("false")){
	    		WFRuleHandler.checkAndAssociateAssigningRule(requestId);
	    }
            // This view object is built with the login id, while most other handlers build theirs
            // from the request id and bundle only.
            WFViewRequest wfviRequest = new WFViewRequest(requestId, loginId, rb);
            ArrayList taskDetailsIdList = new ArrayList();
            BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
            
            Long requestMode = wfviRequest.getRequestMode();
            // An access certification request past its expiry time that may still be rejected is
            // processed as expired before its tasks are read, so the view shows the state after
            // that processing.
            if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) && System.currentTimeMillis() >= wfviRequest.getExpiryTime() && WorkFlowUtil.isAllowToRejectRequest(requestId)) {
            	ACCUtil.processExpiredRequests(wfviRequest, rb);
            }
            Long scheduleId = 0L;
			ArrayList<WFTaskSet> wfTaskSetList = wfviRequest.getInstantTaskSetList();
			for( WFTaskSet wfTaskSet : wfTaskSetList)
			{
			    // scheduleId keeps the schedule of the last instant task set. The certification
			    // settings read after the loop use that value.
			    scheduleId = wfTaskSet.getScheduleId();
			    for( WFTask workFlowTask : wfTaskSet.getAdmpTaskList() )
				{
				    Long reqMonitorTaskId = workFlowTask.getReqMonitorTaskId();
				    // For access certification, a task's result count is the sum of its
				    // certification counts; for example, counts 3, 2 and 0 give 5. Other tasks ask
				    // the task for the login's own result count.
				    if(wfviRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){ 
				    	// PREVENT_SELF_CERTIFICATION defaults to false when the schedule's
				    	// settings leave it out.
				    	Boolean preventSelfCertify = ACCUtil.getACCSettings(scheduleId, "SCHEDULE_ID").optBoolean("PREVENT_SELF_CERTIFICATION", false); 
					HashMap<String,Integer> certDetailsCount = WFRequestUtil.getCertificationDetailsCount(loginId,preventSelfCertify,"",workFlowTask);
					Integer totalCount = 0;
					for (Map.Entry<String,Integer> entry : certDetailsCount.entrySet()) totalCount+=entry.getValue();	
				    	workFlowTask.setCertificationObjCount(certDetailsCount);
				    	workFlowTask.setReqActionResultCount(Long.valueOf(totalCount.toString()));
					}
					else {
				        workFlowTask.setReqActionResultCount(workFlowTask.getReqActionResultCount(loginId));
					}
				    // Only tasks whose data the workflow still lets this login change are listed,
				    // judged by whether each task has executed.
				    if(businessWF.isAllowToModifyRequestData(workFlowTask.isExecuted())){
				    	taskDetailsIdList.add(reqMonitorTaskId);
				    }
				}
			}
			
			// The first task of the first instant set drives the template right, the resend link
			// and the completion check. A request with no instant task set throws here, and the
			// view is not written.
			WFTaskSet firstTaskSet = wfTaskSetList.get(0);
			WFTask firstTask = firstTaskSet.getAdmpTaskList().get(0);
			Long firstReqMonitorTaskId = firstTask.getReqMonitorTaskId();
			Long reqActionId = firstTask.getRequestActionId();
			responseObj.put("isAuthorizedForWorkflowTemplate",getAuthorizationForWorkflowTemplate(firstTask.getReqActionName(),aRequest,wfviRequest.getDomainName()));
			boolean isUnclosedCommittedRequest = wfviRequest.isUnclosedCommittedRequest();
			
			//Authorize user to resend request for failed objects.
			boolean canResendRequest = loginId.equals(wfviRequest.getRequester());
			// For request mode 1, a login tied to the request's automation may also resend. Anyone
			// the handler lets manage failed requests is checked last.
			if (wfviRequest.getRequestMode().longValue() == 1 && (!canResendRequest)){
			    canResendRequest = isResendRequestForLogin(loginId, requestId);
			}

			if(!canResendRequest){
			    canResendRequest = WorkFlowUserHandler.isAuthorizedToManageFailedRequests(requestId, loginId);
			}
			responseObj.put("canResendRequest",canResendRequest);

			// The link appears only when some objects failed in an unclosed committed request that
			// the login may resend. The action must be in the first seven ids and not among the
			// three excluded, which leaves contact, single user, bulk user and computer creation.
			if( (reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0
				|| reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) ==0)
				&& isUnclosedCommittedRequest && canResendRequest && !FcLayoutViewHandler.isAllObjectsSucceeded(firstTask.getUserCreationId()) 
				&& reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)!=0
				&& reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)!=0
				&& reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)!=0
			)
			{
				responseObj.put("resendRequestLink",true);
				responseObj.put("requestId",requestId);
				responseObj.put("taskDetailsId",firstReqMonitorTaskId);
				responseObj.put("info", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
			 } 
			// Successive task sets get plain per-login result counts, with no certification
			// branch.
			wfTaskSetList = wfviRequest.getSuccessiveTaskSetList();
			for(WFTaskSet wfTaskSet : wfTaskSetList) {
			    for( WFTask workFlowTask : wfTaskSet.getAdmpTaskList() ) {
			        Long reqMonitorTaskId = workFlowTask.getReqMonitorTaskId();
			        workFlowTask.setReqActionResultCount(workFlowTask.getReqActionResultCount(loginId));
				if(businessWF.isAllowToModifyRequestData(workFlowTask.isExecuted())){
					taskDetailsIdList.add(reqMonitorTaskId);
				}
			    }
			}

			WorkFlowClientUtil.viewRequest(wfviRequest, aRequest, responseObj);

			// The list's toString form, for example [12, 15], loses its brackets and spaces to
			// become 12,15. An empty list becomes an empty string.
			String taskDetailsIdString = taskDetailsIdList.toString();
			taskDetailsIdString = taskDetailsIdString.substring(1, taskDetailsIdString.length()-1).replaceAll("\\s", "");
			responseObj.put("taskDetailsIdList", taskDetailsIdString);
				
			// Certification requests add the certification settings, the expiry text and alert
			// flag, and whether the assignee macro is the resource owner macro.
			if( requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) ){ 
			    Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			    String macro = (String)hash.get("MACRO");
                JSONObject accSettings = ACCUtil.getACCSettings(scheduleId, "SCHEDULE_ID");
			    JSONObject expireTimeDetails = WorkFlowUtil.getExpireTimeDetails(wfviRequest.getExpiryTime(), wfviRequest.getRequestId(), rb);

			    JSONObject accDetails = new JSONObject();
                accDetails.put("accSettings", accSettings);
			    accDetails.put("requestId", wfviRequest.getRequestId());
			    // boardId carries the request's next workflow status.
			    accDetails.put("boardId", wfviRequest.getNextWorkflowStatus());
			    accDetails.put("isResOwnerMacroTechnician", (WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO.equalsIgnoreCase(macro)));
			    accDetails.put("inlineMultiValue", true);
			    
			    responseObj.put("accDetails", accDetails);
			    responseObj.put("isACC", true);
			    responseObj.put("expiryTime", expireTimeDetails.optString("expiryTime"));
			    responseObj.put("showExpireAlert", expireTimeDetails.optBoolean("showExpireAlert", false));
			}
			
			responseObj.put("wfDetails", WorkFlowClientUtil.getRequestWorkFlowDetailsObj(requestId, loginId, rb));
			boolean isDemo = CommonUtil.isDemo();
			// In demo mode the completion check is skipped and false is sent.
			boolean isWFTaskExecutionCompleted = !isDemo && WorkFlowUtil.isWFTaskExecutionCompleted(firstTaskSet.getReqMonitorId());
			responseObj.put("isWFTaskExecutionCompleted", isWFTaskExecutionCompleted);
		 	ClientUtil.writeJSONResponse(aResponse, responseObj);
		 }
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	// True when the login created the request's automation or is mapped to its schedule.
	private boolean isResendRequestForLogin(Long loginId, Long requestId) {
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			// The task set is joined to both the schedule-to-login mapping and the automation
			// table on SCHEDULE_ID, so either table can supply the match tested below.
			query.addJoin(new Join("ADSMReqMonitorTaskSet","ScheduleIdVsLoginIdMapping",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},1));
			query.addJoin(new Join("ADSMReqMonitorTaskSet","ADSMAutomation",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},2));
			// The chained calls group as (automation creator or mapped login) and request id. A
			// request with neither link returns no task set row, and the method answers false.
			Criteria cr = (new Criteria(Column.getColumn("ADSMAutomation","CREATED_BY"),loginId,0)).or(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),loginId,0)).and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet","REQ_MONITOR_ID"),requestId,0));
			query.setCriteria(cr);
			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
			query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"));
			// The read goes through the cached persistence layer. Any failure is printed and
			// treated as no right to resend.
			DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
			if( dataObject.getRow("ADSMReqMonitorTaskSet") == null) {
				return false;
			}				
			return true;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return false;
		}
	}	

	/**
	 * Returns a request's history grouped by day in the login's date format and time zone, with
	 * each day's entries sorted by timestamp. Callers without the automation management action
	 * need manage or view rights on the request.
	 */
	public void getRequestHistory(HttpServletRequest aRequest,HttpServletResponse aResponse) {
		try
		{
			JSONObject responseObj = new JSONObject();
			Long loginId = ClientUtil.getSessionLoginId(aRequest);
			Long requestId = Long.parseLong(aRequest.getParameter("requestId"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(aRequest);
			WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
			if(!ClientAuthorizationUtil.isAuthorized(aRequest, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)){
				Hashtable<String , Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId);
				if(!(isAuthourized.get("isAuthorizedToManage")) && !(isAuthourized.get("isAuthorizedToView"))){
					ClientUtil.writeAsUnauthorizedRequest(aResponse);
					return;
				}
			}
			Hashtable dateTimeFormat 		= DateTimeUtil.getDateTimeFormats(loginId);
			String dateFormat = (String)dateTimeFormat.get("dateFormat");
			String timeFormat = (String)dateTimeFormat.get("timeFormat");
			SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
			
			// Both formatters take the login's time zone, so day buckets and times match what the
			// login sees elsewhere.
			dateFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
			SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
			timeFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
			// The request's own history arrives with times already formatted. Object histories for
			// the tasks listed in params are appended after it.
			JSONArray historyJSON = wfviRequest.getRequestHistory(rb, loginId, timeFormatter);
			// params is a JSON array of objects with requestAction and taskDetailsId numbers and
			// an optional reqActionName.
			JSONArray params = new JSONArray(aRequest.getParameter("params"));
			for(int i = 0 ; i < params.length() ; i++) {
				JSONObject paramObj = params.getJSONObject(i);
				// The certification flag depends only on the request, yet it is recomputed for
				// every entry in params.
				boolean getCertificationHistoy = wfviRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
				JSONObject objectHistory = WorkFlowUtil.getObjectHistory(requestId, paramObj.getLong("requestAction"), paramObj.getLong("taskDetailsId"), rb, loginId, paramObj.optString("reqActionName"), getCertificationHistoy);
				Iterator iterator = objectHistory.keys();
				// Object histories are keyed by timestamp strings in milliseconds. Each key is
				// parsed back into a timestamp field so the entries can be grouped and sorted with
				// the rest.
				while(iterator.hasNext()) {
					String time = (String)iterator.next();
					JSONObject objectJSON = objectHistory.getJSONObject(time);
					objectJSON.put("timestamp", Long.parseLong(time));
					historyJSON.put(objectJSON);
				}
			}
			
			JSONObject datesJSON = new JSONObject();
			for(int i = 0; i < historyJSON.length(); i++) {
				// Each entry is placed in the bucket for its formatted date. JSONObject.append
				// creates an array for the first entry of a date and adds to that array
				// afterwards.
				String date = dateFormatter.format(new Date(historyJSON.getJSONObject(i).getLong("timestamp")));
				datesJSON.append(date,historyJSON.getJSONObject(i));
			}
			JSONArray returnArr = new JSONArray(); 
			for(String date : datesJSON.keySet()) { 
				JSONObject returnObj = new JSONObject();
				returnObj.put("date",date);
				JSONArray dataJSON = new JSONArray();
				JSONArray dateArray = datesJSON.getJSONArray(date);
				for(int i = 0; i < dateArray.length(); i++){
					JSONObject temp = dateArray.getJSONObject(i);
					// index numbers the entries in arrival order before the sort below, so it need
					// not match the displayed order.
					temp.put("index", i);
				        // Every entry carries the same fixed table layout settings for the
				        // client's table.
				        JSONObject tableLayout = new JSONObject();
				        tableLayout.put("enableScrollbar",true);
				        tableLayout.put("applyfloatThead",true);
				        tableLayout.put("reflowTHead",false);
				        tableLayout.put("tableMaxHeight",275);
				        tableLayout.put("showToolbar",false);
				        tableLayout.put("hasNavigate",false);
				        tableLayout.put("isSingleOrMultiple",0);
					temp.put("tableLayout", tableLayout);
					dataJSON.put(temp);	
				}
				List<JSONObject> dataList = new ArrayList<>();
				for (int i = 0; i < dataJSON.length(); i++) {
				    dataList.add(dataJSON.getJSONObject(i));
				}
				// Within a day, entries sort by ascending timestamp. Days are then ordered by
				// sortJsonArray on the date text.
				dataList.sort(Comparator.comparing((JSONObject lhs) -> lhs.getLong("timestamp")));
				returnObj.put("data", dataList);
				returnArr.put(returnObj);
			}
			
			responseObj.put("history", FcJSONUtility.sortJsonArray(returnArr,"date"));
			ClientUtil.writeJSONResponse(aResponse, responseObj);
		}
		catch(Exception exp)
		{
		    exp.printStackTrace();
		}
	}

    /**
     * Returns one page of a task's result rows with columns, counts and management flags. Photo
     * modification, NTFS permission CSV and all other tasks each take their own branch for rows
     * and counts. Every branch echoes the navigation with its totalCount filled in.
     */
    public void getReqTaskResultRows(HttpServletRequest request , HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            Long requestId = requestParams.getLong("requestId");
            Long loginId = ClientUtil.getSessionLoginId(request);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject pageNavigation = null;
            // Without pageNavigation, the window comes from the login's saved defaults for the
            // access certification module when isACC is true, or for BulkModification otherwise.
            if(requestParams.has("pageNavigation")) {
                pageNavigation= requestParams.getJSONObject("pageNavigation");
            } else if (requestParams.optBoolean("isACC", false)) {
                pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, ACCConstants.MODULE_NAME);
            } else {
                pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "BulkModification");
            }
            Long fromIndex = pageNavigation.getLong("startIndex");
            String rangeStr = pageNavigation.get("range").toString();
            // isNavigate is fixed to the string true for the getDefaultRange call below.
            String isNavigate = "true";
            String pageNumber = request.getParameter("PAGE_NUMBER");
            Boolean sortingOrder = requestParams.optBoolean("ascending", true);
            String searchText = null;
            if(requestParams.has("searchText")) {
                searchText = requestParams.getString("searchText");
            }
            String statusFilter = null;
            if(requestParams.has("statusFilter")) {
                // statusFilter is read as an int and stored as a string in the query properties.
                statusFilter = String.valueOf(requestParams.getInt("statusFilter"));
            }
            Long taskDetailsId = requestParams.getLong("taskDetailsId");
            WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
            wfViewRequest.updateWFTaskDetails();
            BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
            WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
            // The task gets the request's mode before any rows are read, so its row and count
            // queries know whether this is a certification request.
            wfTask.setRequestMode(wfViewRequest.getRequestMode());
            Integer range = ClientUtil.getDefaultRange(rangeStr,isNavigate, "BulkModification", loginId);
            if(pageNumber == null) {
                pageNumber = "1";
            }
            Boolean prevenSelfCert = false;
            // Self-certification prevention is read from the campaign's settings only when the
            // request has a campaign id, and it defaults to false.
            if(wfViewRequest.getCampaignId() != null) {
                prevenSelfCert = ACCUtil.getACCSettings(wfViewRequest.getCampaignId(),"CAMPAIGN_ID").optBoolean("PREVENT_SELF_CERTIFICATION", false);
            }
            Hashtable requestProperties = new Hashtable();
            requestProperties.put("RANGE", range);
            requestProperties.put("FROM_INDEX", fromIndex);
            requestProperties.put("ascending", sortingOrder.toString());
            if(searchText != null) {
                requestProperties.put("searchText", searchText);
            }
            if(statusFilter != null) {
                requestProperties.put("statusFilter", statusFilter);
            }
            requestProperties.put("preventSelfCertification", prevenSelfCert);
            Long reqActionId = wfTask.getRequestActionId();
            LOGGER.info(String.format("Is taskId: %s executed or not? %s", taskDetailsId, wfTask.isExecuted()));
            // Photo modification reads its file name format, operation id and attribute name from
            // the task's multi-value inputs, and a later match overrides an earlier one.
            if(reqActionId.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0) {
                String uniqueOperationId = "";
                String photoFileNameFormat = "";
                String attribute = "";
                ArrayList<AdmpInput> inputList =  wfTask.getInputList();
                for(AdmpInput admpInput : inputList) {
                    ArrayList<FcOption> multiInputDetailsMap= admpInput.getMultipleInput();
                    for(FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if(label.equalsIgnoreCase("format")) {
                            photoFileNameFormat = fcOption.getValue();
                        } else if(label.equalsIgnoreCase("uniqueOperationId")) {
                            uniqueOperationId = fcOption.getValue();
                        } else if(label.equalsIgnoreCase("attributeName")) {
                            attribute = fcOption.getValue();
                        }
                    }
                }
                ArrayList<HashMap> columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId);
                // The first commit column names the table that GUID results are read from. The
                // value stored under key 1143 in the first result row is taken as the domain name,
                // so at least one result row must exist.
                HashMap h = columnList.get(0);
                ArrayList matchedUserObjectIdLists = WorkFlowCommit.getReqMonitorTaskGUIDResult(taskDetailsId, requestId,columnList,(String) h.get("TABLE_NAME"));
                String domainName = "";
                HashMap resultMap =  (HashMap)matchedUserObjectIdLists.get(0);
                domainName = ((String)resultMap.get(1143));
                JSONArray matchedUserObjectIdList = UserMgmtUtil.getObjectId(uniqueOperationId, matchedUserObjectIdLists);
                ArrayList attribListToUI =new ArrayList();
                attribListToUI.add("OBJECT_GUID");
                attribListToUI.add("SID_STRING");
                attribListToUI.add("DISPLAY_NAME");
                attribListToUI.add("SAM_ACCOUNT_NAME");
                JSONObject matchedSearchCrit = new JSONObject();
                matchedSearchCrit.put("OBJECT_GUID_LIST", matchedUserObjectIdList);
                JSONArray matchedUserDetails = new JSONArray();
                // Users are fetched only when some GUIDs matched, using the navigation's
                // startIndex and range. totalCount is the number of matched ids, not the page
                // size.
                if(matchedUserObjectIdList.length() > 0) {
                    JSONObject result = UserMgmtUtil.getUsers(null, domainName , pageNavigation.getInt("startIndex")
                            , pageNavigation.getInt("range"), attribListToUI, null, matchedSearchCrit,null);
                    matchedUserDetails = (JSONArray)result.get("userDetails");
                }
                JSONArray unmatchedPhotoList = UserMgmtUtil.getUnmatchedPhotoList(uniqueOperationId);
                responseObj.put("totalObjectId", matchedUserObjectIdList);
                responseObj.put("uniqueOperationId", uniqueOperationId);
                responseObj.put("unmatchedPhotoList", unmatchedPhotoList);
                responseObj.put("photoFileNameFormat", photoFileNameFormat);
                responseObj.put("selectedAttribute", attribute);
                responseObj.put("resultList", matchedUserDetails);
                responseObj.put("domainName",domainName);
                pageNavigation.put("totalCount", matchedUserObjectIdList.length());
                responseObj.put("pageNavigation", pageNavigation);
            }else if(reqActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0) {
                // removeObjectFromTask tells the client whether rows may still be removed from
                // this task, judged by whether the task has executed.
                boolean removeObjectFromTask = businessWF.isAllowToModifyRequestData(wfTask.isExecuted());
                wfTask.setReportId();
                Integer reportId = wfTask.getReportId();
                ArrayList<HashMap> columnList = wfTask.getColumnList();
                Integer attributeId;
                // The sort column comes from attributeId when it is sent, otherwise from the
                // task's own sort column.
                if(requestParams.has("attributeId")) {
                    attributeId = requestParams.getInt("attributeId");
                } else {
                    attributeId = wfTask.getSortColumnId();
                }
                requestProperties.put("attributeId", attributeId);
                ArrayList resultList = wfTask.getRequestModifyPermissionResultRows(requestProperties,columnList,loginId);
                Long count = wfTask.getReqActionResultCount(loginId);
                responseObj.put("columnList", columnList);
                responseObj.put("resultList", resultList);
                responseObj.put("removeObjectFromTask", removeObjectFromTask);
                responseObj.put("totalCount", count);
                pageNavigation.put("totalCount", count);
                responseObj.put("pageNavigation", pageNavigation);
                HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
                Long ruleId = (Long)requestDetails.get("ruleId");
                Integer wFstatusId = (Integer)requestDetails.get("WFStatus");
                Long wFCount = (Long)requestDetails.get("WFCount");
                // The rule's next element for the current status and processed count names the
                // board whose assigned technician counts as managing this request.
                int currentWorkFlow = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(wFstatusId, wFCount);
                Long temp=new Long(""+currentWorkFlow);
                Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFstatusId,temp, loginId);
                request.setAttribute("actionNameList",new JSONObject());
                request.setAttribute("fromIndex",fromIndex);
                responseObj.put("attributeId",attributeId);
                responseObj.put("ascending",sortingOrder);
                request.setAttribute("RANGE", range);
                request.setAttribute("pageNumber", pageNumber);
                request.setAttribute("recordsCount",count);
                request.setAttribute("requestId",requestId);
                request.setAttribute("taskDetailsId", taskDetailsId);
                request.setAttribute("reportId", reportId);
                request.setAttribute("isAuthorizedToManage",isAuthorizedToManage);
            } else {
                boolean removeObjectFromTask = businessWF.isAllowToModifyRequestData(wfTask.isExecuted());
                wfTask.setReportId();
                Integer reportId = wfTask.getReportId();
                ArrayList<HashMap> columnList = null;
                // Notification tasks take columns from the automation's report. Report 15 is used
                // when the automation has none, and again when the chosen report's column list
                // holds a single entry.
                if(!reqActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)) {
                    columnList = wfTask.getColumnList();
                } else {
                    Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
                    reportId = AutomationUtil.getReportId(automationId);
                    reportId = reportId != 0 ? reportId : 15;
                    columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(reportId,1L,true);
                    if(columnList.size() == 1) {
                        columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(15,1L,true);
                    }
                }
                Integer attributeId;
                if(requestParams.has("attributeId")) {
                    attributeId = requestParams.getInt("attributeId");
                } else {
                    attributeId = wfTask.getSortColumnId();
                }
                requestProperties.put("attributeId", attributeId);
                requestProperties.put("domainName",wfViewRequest.getDomainName());
                Hashtable multipleValuesSids = new Hashtable();
                // The row query also fills multipleValuesSids with the ids whose multi-valued
                // attributes are resolved after the rows are read.
                ArrayList resultList = wfTask.getRequestResultRows(requestProperties,columnList,multipleValuesSids,loginId);
                if(reqActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)) {
                    resultList = WorkFlowClientUtil.getCustomizedSingleValues(columnList, resultList,loginId,rb);
                }
                String key = ReportsUtil.TABLE_KEY;
                // Reports in the O365 list key their multi-valued lookups by the O365 table key
                // instead of the common one.
                if(Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
                    key = ReportsUtil.O365_TABLE_KEY;
                }
                String pwdType = null;
                // Only password tasks look for a PasswordType input. The first match within one
                // input ends that input's option scan, but later inputs are still scanned.
                if(reqActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                    ArrayList<AdmpInput> inputList =  wfTask.getInputList();
                    for(AdmpInput admpInput : inputList) {
                        if (admpInput.getIsMultiple()) {
                            ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();
                            for (FcOption fcOption : multiInputDetailsMap) {
                                String label = fcOption.getLabel();
                                if (label.equalsIgnoreCase("PasswordType")) {
                                    pwdType = fcOption.getValue();
                                    break;
                                }
                            }
                        }
                    }
                }
                boolean hidePassword = PasswordUtil.getHidePasswordValue();
                boolean hideRndPwd = PasswordUtil.getShowRandomPasswordValue();
                boolean savePassword = PasswordUtil.getSavePasswordValue();
                // isRndPwd is true only for the generatePassword type, ignoring case. It and the
                // three password settings decide how password cells in the rows are shown.
                boolean isRndPwd = pwdType != null ? pwdType.equalsIgnoreCase("generatePassword") : false;
                WorkFlow.updateHidePasswordDetials(resultList,columnList,hidePassword,savePassword,isRndPwd,hideRndPwd);
                ArrayList subColumnList = new ArrayList();
                // Multi-valued and linked values are filled into multipleValuesSids in place, then
                // adjusted for O365 and general display before they are sent.
                WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids,key,null);
                if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
                    WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList,multipleValuesSids, loginId);
                } else {
                    WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList,multipleValuesSids,loginId);
                }
                ReportResultUtil.getCustomizedO365Values(multipleValuesSids,rb);
                ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                HashMap<String,Integer> certificationCount = new HashMap<>();
                Long count ;
                // Certification tasks total their per-status counts. Other tasks count search
                // matches when search text is given, and otherwise use the login's full result
                // count.
                if(wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
                    certificationCount = WFRequestUtil.getCertificationDetailsCount(loginId, prevenSelfCert,searchText,wfTask);
                    count = 0L;
                    for(Map.Entry<String,Integer> entry : certificationCount.entrySet()){
                        count += entry.getValue();
                    }
                } else {
                    if(searchText != null && !searchText.equals("")) {
                        count = wfTask.getRequestResultRowsCount(requestProperties,columnList,multipleValuesSids,loginId);
                        wfTask.getReqActionResultCount(loginId,prevenSelfCert);
                    }
                    else {
                        count = wfTask.getReqActionResultCount(loginId,prevenSelfCert);
                    }
                }
                // Search is offered only for request monitor flows that are not CVC requests.
                boolean showSearch = wfTask.isReqMonitorFlow() && !wfTask.isCVCRequest();
                responseObj.put("columnList", columnList);
                responseObj.put("resultList", resultList);
                responseObj.put("multipleValuesSids", multipleValuesSids);
                responseObj.put("removeObjectFromTask", removeObjectFromTask);
                responseObj.put("showSearch",showSearch);
                responseObj.put("totalCount", count);
                pageNavigation.put("totalCount", count);
                responseObj.put("pageNavigation", pageNavigation);
                HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
                Long ruleId = (Long)requestDetails.get("ruleId");
                Integer wFstatusId = (Integer)requestDetails.get("WFStatus");
                Long wFCount = (Long)requestDetails.get("WFCount");
                int currentWorkFlow = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(wFstatusId, wFCount);
                Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFstatusId,new Long(""+currentWorkFlow), loginId);
                request.setAttribute("actionNameList",new JSONObject());
                request.setAttribute("fromIndex",fromIndex);
                responseObj.put("attributeId", attributeId);
                responseObj.put("ascending", sortingOrder);
                // For certification, revoked entitlements are looked up by the OBJECT_GUIDs on
                // this page, and row removal is turned off whatever was decided above.
                if(wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
                    ArrayList<String> uniqIds = new ArrayList<>();
                    for(int index = 0; index < resultList.size(); index++){
                        HashMap hashMap = (HashMap)resultList.get(index);
                        uniqIds.add((String)hashMap.get("OBJECT_GUID"));
                    }
                    responseObj.put("revokedObjDetails",WFAccessCertificationHandler.getRevokedEntitlementList(taskDetailsId,uniqIds,requestId,loginId));
                    responseObj.put("revokeObjAvailable", ACCConstants.REVOKE_POPUP_WF_ACTION_ID.contains(wfTask.getRequestActionId()));
                    responseObj.put("reqAccObjectStatusDetail",certificationCount);
                    responseObj.put("removeObjectFromTask",false);
                }
                request.setAttribute("RANGE", range);
                request.setAttribute("pageNumber", pageNumber);
                request.setAttribute("recordsCount",count);
                request.setAttribute("requestId",requestId);
                request.setAttribute("taskDetailsId", taskDetailsId);
                request.setAttribute("reportId", reportId);
                request.setAttribute("isAuthorizedToManage",isAuthorizedToManage);
            }
            ClientUtil.writeJSONResponse(response,responseObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Exports one workflow request task. Reads a JSON "params" request parameter holding
	 * requestId, taskDetailsId and reportType, with optional attributeId, ascending, searchText
	 * and statusFilter. Any exception is printed and swallowed, so the caller receives no error
	 * response.
	 */
	public void exportTaskData(HttpServletRequest request, HttpServletResponse response)
	{
		LOGGER.info("Export data is started");
		try {
			// The params JSON is parsed before anything else, so malformed params end in the catch
			// without any reply.
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long taskDetailsId = requestParams.getLong("taskDetailsId");
			String reportType = requestParams.getString("reportType");
			// getString throws when the key is absent rather than returning null, so reportType
			// must be present in params.
			if (reportType == null) {
				reportType = "";
			}
			request.getSession().getServletContext().getRealPath("/");
			Long loginId = ClientUtil.getSessionLoginId(request);
			// Request details supply creationTime, workflowStatus and status for the report
			// header.
			HashMap requestDetails = WorkFlow.getRequestDetails(requestId, loginId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Map inputParams = new HashMap();
			inputParams.put("loginId", loginId);
			ArrayList resultList = new ArrayList();
			WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
			// The report id is set on the task before the permission check, so task loading runs
			// even for callers who are later refused.
			wfTask.setReportId();
			//checking permission
			if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
				Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
				// Either manage or view rights on the request allow the export. The unboxed
				// lookups assume both keys are always present in the returned table.
				if (!isAuthourized.get("isAuthorizedToManage") && !isAuthourized.get("isAuthorizedToView")){
					JSONObject responseObj = new JSONObject();
					responseObj.put("isAuthorized",false);
					response.setContentType("application/json");
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				}
			}
			wfTask.setRequestMode(wfViewRequest.getRequestMode());
			ArrayList attributelist = new ArrayList();
			Long requestAction = wfTask.getRequestActionId();
			Integer reportId = 0;
			ArrayList<HashMap> columnList = null;
			// Notification tasks build their export columns from the automation's report. Every
			// other task takes its columns and export attributes from the task itself.
			if(requestAction.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)){
			Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
			reportId = AutomationUtil.getReportId(automationId);
			// A report id of 0 means the automation has none, so report 15 is used instead.
			reportId =(reportId==0) ? 15 : reportId;
			columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(reportId,1L, true);
			//Fall back to the columns of report 15
			if(columnList.size() == 1){
				columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(15,1L, true);
			}
			// The loop stops one short of the end, so the last entry of columnList is never copied
			// as an attribute. With 5 entries, only indexes 0 to 3 become attributes.
			for(int i=0 ; i<columnList.size()-1 ; i++)
			{
				HashMap attributes = columnList.get(i);
				Properties p= new Properties();
				// Each column map is copied into Properties, so the exporter receives the same
				// keys in the type it reads.
				p.putAll(attributes);
				attributelist.add(p);
			}
			
			/*Adding Message Value for Execution SummaryTable*/
			Integer wfStatusId = WorkFlowUtil.getWorkflowStatus(requestId);
			// The MESSAGE column is added only for committed workflows. Its attribute id 1101454
			// is the same key that is read back from result rows further down.
			if(wfStatusId.compareTo(Integer.valueOf(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)) == 0){
			Properties prop = new Properties();
				prop.put("ATTRIB_ID", 1101454);
				prop.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.message");
				prop.put("ATTRIB_LDAP_NAME", "MESSAGE");
				prop.put("RELATIONAL_TYPE", 0);
				prop.put("TABLE_NAME", "ADSMWorkFlowResult");
				prop.put("ATTRIB_COLUMN_NAME", "MESSAGE");
				attributelist.add(prop);
			}
			}
			else{
			columnList = wfTask.getColumnList();
			attributelist =  wfTask.getAttributeListForExport();
		}
			// The task-specific branches below may replace attributelist. The columnList and
			// reportId chosen above still feed the notification table key and the multi-value
			// lookups.
			String creationTime = (String) requestDetails.get("creationTime");
			// resultMap supplies DOMAIN_NAME and USER_CREATION_ID for the template branch and the
			// export header.
			HashMap resultMap = wfTask.getRequestUserCreationDetails();
			String domainName = (String) resultMap.get("DOMAIN_NAME");
			Long userCreationID = (Long) resultMap.get("USER_CREATION_ID");
			// Workflow status and request status are stored as bundle keys and translated for the
			// header.
			String workflowStatus = rb.getString((String) requestDetails.get("workflowStatus"));
			String status = (String) requestDetails.get("status");

			inputParams.put("creationTime", creationTime);
			inputParams.put("requestType", rb.getString(AutomationUtil.getActionName(requestAction)));
			inputParams.put("subject", wfViewRequest.getSubject());
			inputParams.put("isWorkFlow", true);
			inputParams.put("wfStatus", workflowStatus);
			inputParams.put("reqStatus", rb.getString(status));
			inputParams.put("requestId", wfViewRequest.getRequestId().toString());
			// tableKey starts as the common table key, and the non-template branch may replace it.
			inputParams.put("tableKey", ReportsUtil.TABLE_KEY);
			inputParams.put("createdBy",rb.getString(WorkFlowUtil.getFullName(loginId)));
			
			ArrayList<Properties> taskList = new ArrayList<Properties>();

			// The parentheses close after MODIFY_USER_ACTION_ID. Because of this, the null check
			// on requestAction guards only the first five ids, while the last three comparisons
			// still run on requestAction.
			if( requestAction != null && (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)== 0) || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)==0)
			{
				Long templateCategoryID = 0L;
				Boolean isMgmtModification = false;
				// request is always non-null here, so the inputParams fallback is never reached.
				// inputParams never holds templateCategoryID at this point anyway.
				if(request != null) {
					// The template category and modification flag come from the bulk execute form
					// bean that ClientUtil finds for this request.
					FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
					templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
					isMgmtModification = fcBulkExecuteFormBean.getIsMgmtModification();
				} else if(inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null){
					templateCategoryID = (Long)inputParams.get("templateCategoryID");
				}
				
				attributelist = WorkFlowUtil.getTemplateActionAttributes(templateCategoryID, isMgmtModification, rb);
				// User create and modify results are read per container through the layout view.
				// Other template actions read results by creation id alone.
				if(requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0){
					Properties prop = FcLayoutViewHandler.getObjectCreationIdDetails(userCreationID);
					String containerName = (String)prop.get("CONTAINER_NAME");
					resultList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, userCreationID, containerName, rb,true,-1, 0, loginId, requestId);
				}
				else{
					resultList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(userCreationID, null, rb, loginId, requestId);
				}
					
										
				// The file name and report name both follow the template category.
				String name =  WorkFlowUtil.getExportFileName(templateCategoryID);
				inputParams.put("fileName", name);
				inputParams.put("reportName", name);
				inputParams.put("domain", domainName);
				inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));		
				
				// The template name shown in the input summary is found among the task's inputs,
				// not in resultMap.
				ArrayList inputList = wfTask.getInputList();
				Iterator iter = inputList.iterator();
				String templateName = "";
				// Takes the first input whose localized name equals "template", ignoring case.
				// That input's value is parsed as a layout id. If no such input exists, the
				// template name stays empty.
				while(iter.hasNext()) {
					Object input = iter.next();
					AdmpInput admpInput = (AdmpInput)input;
					String inputName = admpInput.getName();

					if(rb.getString(inputName).equalsIgnoreCase("template") ) {
							templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue() ), rb);	
						break;
					}
				}
				Properties taskProperties = new Properties();
				taskProperties.put("attributeList", attributelist);
				taskProperties.put("resultList", resultList);
				// Template actions carry no multi-valued attribute lookups, so an empty table is
				// passed.
				taskProperties.put("multipleValuesSids", new Hashtable());
				taskProperties.put("inputParams", inputParams);
				taskProperties.put("taskId", taskDetailsId);
				taskProperties.put("requestType", rb.getString(AutomationUtil.getActionName(requestAction)));
				taskProperties.put("inputDetails", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name")+" : "+templateName);
				taskList.add(taskProperties);

			}
			else {
				// setActionInputValue prepares the input summary that
				// getReqActionInputDisplayValue returns for the task section below.
				wfTask.setActionInputValue(rb);
				// This count, read without a login id, decides whether any rows are loaded at all.
				Long count = wfTask.getReqActionResultCount();
				String tableKey=ReportsUtil.TABLE_KEY;
				// O365 management and revoke actions key their rows by GROUP_ID for group actions
				// and OBJECT_ID for everything else.
				if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId()) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())){ 
					if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())){
					tableKey="GROUP_ID";
				}
				else{
					tableKey="OBJECT_ID";
				}
				}		
				
				//O365 reports sent through notifications use the O365 table key
				if(wfTask.getRequestActionId().equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)
									&& Arrays.asList(ReportsUtil.o365reports).contains(reportId))
								{
					tableKey = ReportsUtil.O365_TABLE_KEY;
				}
				inputParams.put("tableKey", tableKey);
				inputParams.put("fileName", "ADMPWorkflowExecutedResult");
				inputParams.put("reportName", "ADMPWorkflowExecutedResult");
				Hashtable multipleValuesSidsTable = new Hashtable();
				
				// A null or zero result count skips result loading. In that case resultList stays
				// empty and multipleValuesSidsTable is not filled.
				if(count != null && count.intValue() != 0) {
					Integer attributeId = 0;
					// opt returns null only when the key is missing. When it is absent, the task's
					// own sort column is used.
					if(requestParams.opt("attributeId")!=null)
						attributeId = new Integer(requestParams.getInt("attributeId"));
					else
						attributeId = wfTask.getSortColumnId();
					String sortingOrder = "true";
					// ascending must be a JSON boolean when present; a string would fail the cast.
					if(requestParams.opt("ascending")!=null)
						sortingOrder = ((Boolean) requestParams.get("ascending")).toString();

					String searchText = requestParams.optString("searchText","");
					// statusFilter is -1 when absent, and searchText is an empty string.
					Integer statusFilter = requestParams.optInt("statusFilter",-1);
					
					if(requestAction.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID)==0){
						// NTFS permission rows are read with null request properties and copied
						// into Hashtables. Hashtable refuses null values, so a row map holding a
						// null value throws while it is copied.
						ArrayList<HashMap> resMap = wfTask.getRequestModifyPermissionResultRows(null, wfTask.getColumnList(), loginId);
						
						for(HashMap map : resMap) {
							Hashtable htable = new Hashtable();
							htable.putAll(map);
							// OBJECT_GUID is converted to its string form. A row without that key
							// throws NullPointerException.
							htable.put("OBJECT_GUID", htable.get("OBJECT_GUID").toString());
							resultList.add(htable);
						}
					}
					else
						resultList = wfTask.getRequestResult(attributelist, multipleValuesSidsTable, attributeId, sortingOrder, loginId, searchText, statusFilter);
					
					// For action 6001, the MESSAGE cell holds an execution id as a string. It is
					// replaced with the localized execution status when the ADSIMExecution row
					// exists. Otherwise the raw id is kept.
					if(requestAction.equals(6001L))
					{
						for(int i=0;i<resultList.size();i++ )
								{
									Hashtable abba = (Hashtable)resultList.get(i);
									if(abba.containsKey(1101454))
									{
										// The execution id text must parse as a long, or the
										// export stops in the catch.
										Long exeId = Long.valueOf((String) abba.get(1101454));
										Criteria crit = new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"),exeId,0);
										DataObject DO = CommonUtil.getPersistence().get("ADSIMExecution",crit);
										if(!DO.isEmpty()) {
											Row r1=DO.getFirstRow("ADSIMExecution");
											abba.put(1101454,rb.getString((String)OrchestrationUtil.execStatusVsReadableForm.get(r1.get("STATUS"))));
											resultList.set(i,abba);
										}
									}
								}
					}
					// Multi-valued and linked attributes are looked up through
					// multipleValuesSidsTable, after the result rows have been loaded. M365 revoke
					// actions use the access certification handler for linked values.
					WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSidsTable, tableKey, null);
					if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)){
						WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSidsTable, loginId);
					}else{
						WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSidsTable, loginId);
					}
					ReportResultUtil.getCustomizedO365Values(multipleValuesSidsTable, rb);
					
					ReportResultUtil.getCustomizedMultipleValues(multipleValuesSidsTable);
					
				}


				// One Properties per task carries the attributes, rows, multi-values, header
				// inputs, task id, action type and input summary to the exporter.
				Properties taskProperties = new Properties();
				taskProperties.put("attributeList", attributelist);
				taskProperties.put("resultList", resultList);
				taskProperties.put("multipleValuesSids", multipleValuesSidsTable);
				taskProperties.put("inputParams", inputParams);
				taskProperties.put("taskId", taskDetailsId);
				taskProperties.put("requestType", rb.getString(AutomationUtil.getActionName(requestAction)));
				taskProperties.put("inputDetails", wfTask.getReqActionInputDisplayValue());
				taskList.add(taskProperties);
				
			}

			// Every path that reaches here passes a single-task list. The response is written by
			// the export call.
			WorkFlowClientUtil.export(request, response, rb, loginId, inputParams, taskList, reportType);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		LOGGER.info("Export data is finished");

	}

    /**
     * Builds the bulk-task result rows for a workflow request and writes them as a report of
     * reportType, then records an export audit entry when export auditing is on.
     */
    @SuppressWarnings("deprecation")
    public void dynamicExport(HttpServletRequest request,HttpServletResponse response,Map inputParams,HashMap resultMap,WFTask wfTask,Long loginId,Long requestId,Long requestAction,Long userCreationID,String domainName,Long taskDetailsId,String reportType,String reportFileName,AdventNetResourceBundle rb){
        // templateCategoryId is filled from the task inputs below and passed to getUserDetailsRows
        // along with the creation id, layout and domain.
        Long templateCategoryId = null;
        inputParams.put("actionText", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
        inputParams.put("dateText", rb.getString("admp.reports_export.pageheader.generated_at"));
        String action = "";
        // These checks are independent ifs; at most one should match, and an unmatched action
        // leaves "action" unset in inputParams.
        if(requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)==0){
            action = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_user_modify";
        }
        if(requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0){
            action = "admp.reports.report_actions.create_request.options.create_bulk_user";
        }
        if(requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)==0){
            action = "jsp.UserManagement.UserAdmin.create_bulk_contacts";
        }
        if(requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)==0){
            action = "admp.deleg.hdt_deleg.cre_role.action_name.cre_group";
        }
        // Only the first templateCategoryId input is used; if none exists, templateCategoryId
        // stays null and is passed on as null.
        for (AdmpInput admpInput:wfTask.getInputList()){
            if (admpInput.getName().equalsIgnoreCase("templateCategoryId")){
                templateCategoryId = new Long(admpInput.getValue());
                break;
            }
        }
        Long layoutId = (Long)resultMap.get("LAYOUT_ID");
        BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
        
        JSONObject pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "BulkModification");
        // Integer.MAX_VALUE as the range makes the navigation return every row, so the export is
        // not cut to one page.
        pageNavigation.put("range", Integer.MAX_VALUE);
        
        JSONObject responseObj = new JSONObject();
        Hashtable fcBulkExecuteParams = new Hashtable();
        
        fcBulkExecuteParams.put("templateCategoryId", templateCategoryId);
        fcBulkExecuteParams.put("userCreationID", userCreationID);
        fcBulkExecuteParams.put("layoutId", layoutId);
        fcBulkExecuteParams.put("domainName", domainName);
        fcBulkExecuteParams.put("pageNavigation", pageNavigation);
        
        // responseObj must come back holding sortedColumnsList and objectsList, or the get calls
        // below throw.
        WorkFlowClientUtil.getUserDetailsRows(request, fcBulkExecuteParams, resultMap, rb, businessWF.getCurrentWorkFlowStatus(),taskDetailsId,responseObj,requestId);
        
        JSONArray sortedColumnsArr = (JSONArray)responseObj.get("sortedColumnsList");
        ArrayList sortedColumnsList = new ArrayList();
        
        for(int i=0;i<sortedColumnsArr.length();i++){
            sortedColumnsList.add(sortedColumnsArr.get(i));
        }
        JSONArray objectsList = (JSONArray)responseObj.get("objectsList");
        ArrayList resultValueList = new ArrayList();
        ArrayList resultValueIDList = new ArrayList();
        
        // Maps each attribute id, as a string, to its ATTRIB_COLUMN_NAME, so row values can be
        // keyed by column name.
        Hashtable atrrIdVsColumnName = new Hashtable();
        ArrayList modifiedsortedColumnsList = new ArrayList();
        
        // Each column JSON is copied key by key into a Hashtable, the form the CSV exporter takes
        // for its column list.
        for(int i=0;i<sortedColumnsList.size();i++){
            JSONObject sortedColumnObj = (JSONObject)sortedColumnsList.get(i);
            Hashtable sortedColumnMap = new Hashtable();
            Iterator<String> keys = sortedColumnObj.keys();
            
            while( keys.hasNext() ) {
                String key = keys.next();
                sortedColumnMap.put(key, sortedColumnObj.get(key));
                if(key.equals("ATTRIB_COLUMN_NAME")){
                    atrrIdVsColumnName.put(String.valueOf(sortedColumnObj.get("ATTRIB_ID")), sortedColumnObj.get(key));
                }
            }
            
            modifiedsortedColumnsList.add(sortedColumnMap);
        }
        
        // Adds a synthetic status column appended last; 604 and CREATION_MESSAGE must match the
        // keys put into every row at lines 154 and 155.
        Hashtable attributeProp = new Hashtable();
        attributeProp.put("ATTRIB_ID", 604);
        attributeProp.put("ATTRIB_LDAP_NAME", "message");
        attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.text_status"));
        attributeProp.put("TABLE_NAME", "EMPTY");
        attributeProp.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
        modifiedsortedColumnsList.add(attributeProp);
        
        for(int i=0;i<objectsList.length();i++){
            JSONObject obj = objectsList.getJSONObject(i);
            Iterator<String> attrIds = obj.keys();
            Properties resultProps = new Properties();
            Properties resultIDProps = new Properties();
            
            while( attrIds.hasNext() ) {
                String attrId = attrIds.next();
                // Only attribute entries that are themselves JSON objects carry a VALUE; plain
                // entries such as creationMessage are skipped here and handled separately below.
                if(obj.get(attrId).getClass().getSimpleName().equals("JSONObject")){
                    JSONObject attr = (JSONObject)obj.get(attrId);
                    // Attributes whose id has no column mapping from sortedColumnsList are
                    // dropped, so the export only holds columns that will be shown.
                    if(atrrIdVsColumnName.get(attrId)!=null){
                        resultProps.put(atrrIdVsColumnName.get(attrId), attr.get("VALUE"));
                        try{
                            // The ID-keyed props use Integer keys, so a non-numeric attribute id
                            // is left out of resultIDProps but still kept in resultProps by column
                            // name.
                            Integer attributeId = Integer.parseInt(attrId);
                            resultIDProps.put(attributeId, attr.get("VALUE").toString());
                        } catch(Exception ex){
                            //IGNORE
                        }
                    }
                }
            }
            
            String creationMessage = obj.optString("creationMessage");
            // Trouble-shoot and redirect link texts only make sense in the web view, so they are
            // stripped or replaced with plain text before export; a row with no message gets no
            // status value.
            if(creationMessage!=null && !creationMessage.isEmpty()){
                if(rb!=null && creationMessage.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))){
                    creationMessage = creationMessage.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
                }
                if(rb!=null && creationMessage.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))){
                    creationMessage = creationMessage.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), rb.getString("admp.mgmt.o365.exchange_online_later"));
                }
                if(rb!=null && creationMessage.contains(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"))){
                    creationMessage = creationMessage.replace(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"), "");
                }
                // Line breaks are removed so the message stays on one cell line in the exported
                // file.
                creationMessage = creationMessage.replace("<br/>", "");
                resultProps.put("CREATION_MESSAGE", creationMessage);
                resultIDProps.put(604, creationMessage);
            }
            
            resultValueList.add(resultProps);
            resultValueIDList.add(resultIDProps);
        }
        // The action label is added only when one of the four action checks matched.
        if(!action.equals("")){
            inputParams.put("action", rb.getString(action));
        }
        
        String actionText = "";
        // The fallback actionId is audited only when the form bean carries no actionId of its own;
        // a bean-supplied id always wins at line 190.
        Integer actionId = 0;
        FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
        // Only the four template categories below override reportFileName, actionText and
        // actionId; any other category keeps the caller's file name, an empty actionText and
        // actionId 0.
        if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            reportFileName = "UserCreationStatus";
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_mod_obj";
            actionId = 1003;
        }
        else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
            reportFileName = "ContactCreationStatus";
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_contacts";
            actionId = 1061;
        }
        else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
            reportFileName = "GroupCreationStatus";
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_group";
            actionId = 1056;
        }
        else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            reportFileName = "UserModificationStatus";
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.mod_users";
            actionId = 1010;
        }
        // exportResultsForAttributes receives the by-name and by-id row lists in matching order,
        // together with the columns, including the status column.
        CSVUserAction.exportResultsForAttributes(reportFileName, reportType, resultValueList, resultValueIDList, modifiedsortedColumnsList, inputParams, request, response);
        if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
            actionId = fcBulkExecuteFormBean.getActionId() == null ? actionId.intValue() : fcBulkExecuteFormBean.getActionId().intValue();
            // The audit records the file name with the report type as extension and the exported
            // row count. For example, with reportType CSV and 40 rows for user creation, it names
            // UserCreationStatus.CSV, format csv and 40 rows.
            DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId),
                    request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", actionText, actionId,
                    "-", Boolean.FALSE, reportFileName + "." + reportType, reportType.toLowerCase(),
                    "-", resultValueList.size());
        }
    }

    /**
     * Removes the selected rows from a modify-using-template task: each selected GUID found in the
     * task's objects is audited, then all found objects are deleted in one call. Returns false if
     * any audit update or the delete fails.
     */
    public boolean deleteModifyUsingTemplateTasks(WFTask wfTask, HttpServletRequest request, WFTaskAuditActivities auditActivities, JSONArray selectedGuidArray) {
        boolean isSuccess = true;
        // The bundle below is chosen by the request locale, while other handlers pass the request
        // itself.
        Long loginId = ClientUtil.getSessionLoginId(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        HashMap userRequestDetails = wfTask.getRequestUserCreationDetails();
        Long templateCategoryId = null;
        
        // Unlike dynamicExport, this loop does not break, so the last templateCategoryId input
        // wins; templateCategoryId must be set or line 223 throws a NullPointerException.
        for (AdmpInput admpInput:wfTask.getInputList()){
            if (admpInput.getName().equalsIgnoreCase("templateCategoryId")){
                templateCategoryId = new Long(admpInput.getValue());
            }
        }
        
        // A fresh bean is built just for this removal and is not stored in the session.
        FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
        
        String domainName = (String) userRequestDetails.get("DOMAIN_NAME");
        String templateName = (String) userRequestDetails.get("TEMPLATE_NAME");
        
        Long  layoutId = (Long) userRequestDetails.get("LAYOUT_ID");
        Long  userCreationId = (Long) userRequestDetails.get("USER_CREATION_ID");
        
        // A task with an empty template name and layout -1 falls back to the category's default
        // layout; layoutId must be non-null here or unboxing throws.
        if (templateName != null && templateName.equals("") && layoutId == -1L) {
            layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
        }
        
        fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(), userCreationId, layoutId, domainName);
        
        auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
        auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_REMOVED);
        
        auditActivities.updateBoardId();
        auditActivities.updateIsCSVImportActionType();
        auditActivities.setIsCVCRequest();
        // CVC requests are audited as CVC row removals instead of plain task object removals.
        if (auditActivities.isCVCRequest()) {
            auditActivities.setAuditActivityType(WFRequestUtil.CVC_ROW_REMOVED);
        }
        
        // All objects of the creation id are loaded with -1 for both window arguments and then
        // turned into value rows carrying objectGuid and objectIndexId.
        JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, (Long)null, userCreationId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId(), false, fcBulkExecuteFormBean.getDPValues());
        JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
        FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray,columnsList);
        JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
        ArrayList<Long> objectUniqueIdsList = new ArrayList<Long>();
        
        // Maps each GUID to its position in objectsList so every selected GUID is looked up once;
        // GUIDs not in the task are ignored.
        HashMap<String,Integer> gUIDVsObjectsDetailsIndexMap = new HashMap<String,Integer>();
        for (int indx=0; indx<objectsList.length(); indx++) {
            JSONObject currentObject = (JSONObject) objectsList.get(indx);
            gUIDVsObjectsDetailsIndexMap.put(currentObject.get("objectGuid").toString(), indx);
        }
        for (int ai=0; ai<selectedGuidArray.length(); ai++) {
            String selectedGUID = selectedGuidArray.getString(ai);
            if (gUIDVsObjectsDetailsIndexMap.containsKey(selectedGUID)) {
                JSONObject objectDetails = (JSONObject) objectsList.get(gUIDVsObjectsDetailsIndexMap.get(selectedGUID));

                Long uniqueObjectIndexId = objectDetails.getLong("objectIndexId");
                objectUniqueIdsList.add(uniqueObjectIndexId);
                JSONArray mObjectDetailsArray = new JSONArray();
                // Each audit entry carries only that one object's details.
                mObjectDetailsArray.put(objectDetails);
                // Once one audit update fails, later ones are skipped by the short-circuit, but
                // their ids were already added and are still passed to the delete.
                isSuccess = isSuccess && auditActivities.updateAuditActivities(new JSONObject(), uniqueObjectIndexId, mObjectDetailsArray, new JSONArray());
            }
        }        
        
        // The delete runs only if every audit update succeeded.
        isSuccess = isSuccess && FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), objectUniqueIdsList, fcBulkExecuteFormBean.getTemplateCategoryId());
        
        return isSuccess;
    }

    /**
     * Handles the request to remove selected result rows from one or more tasks of a workflow
     * request and replies with JSON holding the status, a message and the per-task result counts.
     */
    public void deleteWFResultRows(HttpServletRequest request,HttpServletResponse response) {
        try {
            // The reply is built only after the edit check passes, so a refused caller receives
            // isAuthorized alone.
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            boolean isRefreshRequired = false;
            // selectedList holds the GUIDs to remove and is applied to every listed task.
            JSONArray selectedGuidArray = requestParams.getJSONArray("selectedList");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = ClientUtil.getSessionLoginId(request);
            Long requestId = requestParams.getLong("requestId");
            
            JSONObject wfTaskDetailsJson = requestParams.getJSONObject("wfTaskDetails");
            // comments is required; getString throws when it is absent.
            String comments = wfTaskDetailsJson.getString("comments");
           
            // taskDetailsId may hold several ids separated by commas; each must parse as a Long or
            // the whole request fails into the catch.
            String[] taskDetailsIdList = wfTaskDetailsJson.get("taskDetailsId").toString().split(",");
            
            String message = rb.getString("admp.workflow.workflow_result.text.successfully_removed_objects");
            
            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
            
            // Users without edit rights get only isAuthorized false, and nothing is removed.
            if (!isAuthourized.get("isAllowToEdit")) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            
            Boolean isSuccess=true;
            JSONObject wfTaskCount = new JSONObject();
            for (int i=0; i<taskDetailsIdList.length; i++) {
                Long taskDetailsId = Long.parseLong(taskDetailsIdList[i]);
                // Tasks are taken from the view without a prior updateWFTaskDetails call.
                WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
                Long requestActionId = wfTask.getRequestActionId();
                WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, taskDetailsId, loginId);
                auditActivities.setComments(comments);
                LOGGER.info(String.format("Going the delete GUIDs for the requestId: %s by loginId: %s; taskDetailsId: %s; Comments::: %s;", requestId,loginId,taskDetailsId,comments));
                // Only modify-user tasks change the stored objects, so only they require the
                // client to refresh.
                if (requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                    isRefreshRequired = true;
                    isSuccess = isSuccess && deleteModifyUsingTemplateTasks(wfTask, request, auditActivities, selectedGuidArray);
                }
                else{
                    auditActivities.updateBoardId();
                    auditActivities.updateIsCSVImportActionType();
                    auditActivities.setIsCVCRequest();
                    if (auditActivities.isCVCRequest()) {
                        auditActivities.setAuditActivityType(WFRequestUtil.CVC_ROW_REMOVED);
                    }
                    // Unlike the modify branch, this assignment does not combine with earlier
                    // results, so a later success hides an earlier failure in the final isSuccess.
                    isSuccess = auditActivities.updateAuditActivities(new JSONObject(), Long.valueOf(-1L), new JSONArray(), selectedGuidArray);
                }
                LOGGER.info(String.format("Delete object guid operation status: %s; currentWorkFlow status: %s;", isSuccess, auditActivities.getBoardId()));
                if(!isSuccess){
                    message = rb.getString("admp.workflow.workflow_result.text.error_occurred_while_delete");
                }
                // The count is read after the removal so the client can show each task's updated
                // result count.
                Long count = wfTask.getReqActionResultCount();
                wfTaskCount.put(taskDetailsId.toString(), count);
            }
            // The request's modified time is updated even when a removal failed.
            WorkFlow.updateWFModifiedTime(requestId);
            responseObj.put("isSuccess", isSuccess);
            responseObj.put("message", message);
            responseObj.put("isRefreshRequired", isRefreshRequired);
            responseObj.put("objectCounts", wfTaskCount);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Handles web requests for changing a task within a workflow request,
     * such as deleting a task or running it manually, and reports the
     * outcome back as JSON.
     */
    public void modifyTask(HttpServletRequest request, HttpServletResponse response)
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            // The reply object stays empty until a status is set, so the catch path writes no body
            // at all.
            JSONObject responseObj = new JSONObject();
            // The "params" request parameter must hold a JSON object with requestId, taskDetailsId
            // and operation; a missing or non-numeric field throws and ends in the catch below
            // with no response body written.
            JSONObject params = new JSONObject(request.getParameter("params"));
            Long requestId = params.getLong("requestId"); 
            Long taskDetailsId = params.getLong("taskDetailsId"); 
            String operation = params.getString("operation"); 
            Long loginId = ClientUtil.getSessionLoginId(request);
            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            // Authorization is checked against the view of this request before any task is
            // touched, so an unauthorized caller only ever receives isAuthorized false.
            Hashtable<String, Boolean> isAuthourized =  WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
            // Unboxing assumes the returned table always contains isAllowToEdit; a missing key
            // would throw a NullPointerException here.
            if(!isAuthourized.get("isAllowToEdit"))
            {
                responseObj.put("isAuthorized", false);
                 response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            // Task details are loaded only after authorization passes; getWFTask below depends on
            // them being present.
            wfViewRequest.updateWFTaskDetails();
            WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
            // Comments stay empty for both operations, so delete and run are recorded without
            // user-entered text.
            String comments = "";
            Properties prop = new Properties();
            String statusMessage = "";
            // Status stays Success unless a delete fails; a failed run changes only statusMessage,
            // not status.
            String status = "Success";
            // Any operation other than delete or run falls through and returns Success with an
            // empty statusMessage.
            if(operation.equals("delete"))
            {
                LOGGER.info(String.format("Delete WFTask request: Requested by loginId: %s; requested Task: %s; taskDetailsId: %s",loginId,wfTask.getRequestActionId(), taskDetailsId));
                boolean isDeleted = wfViewRequest.deleteWFTask(loginId,taskDetailsId, comments, rb);
                if(isDeleted)
                {
                    String fullName = rb.getString(WorkFlowUtil.getFullName(loginId));
                    // The audit text joins the login's full name, the deleted task's translated
                    // action name and the current time in the login's format.
                    String time = DateTimeUtil.formatDate(System.currentTimeMillis(), loginId);
                    statusMessage= rb.getString("admp.workflow.view_request.delete_task_success");
                    String deletedTaskName = rb.getString(AutomationUtil.getActionName(wfTask.getRequestActionId()));

                    String auditText = MessageFormat.format(rb.getString("admp.workflow.view_request.workflow_status.deleted_by"), fullName,deletedTaskName, time);
                    // prop collects auditText and count but is never added to responseObj, so the
                    // client receives only status and statusMessage.
                    prop.put("auditText", auditText);
                    
                    LOGGER.info("Successfully deleted the requested task");
                }
                else
                {
                    status = "Error"; 
                    statusMessage= rb.getString("admp.workflow.view_request.delete_task_error");
                    LOGGER.info("Exception\\Error occurred when deleting the task");
                }
            }
            else if(operation.equals("run"))
            {
                LOGGER.info(String.format("Before time-based task execution, manual execute request received for the taskDetailsId: %s by loginId: %s",taskDetailsId,loginId));
                statusMessage= rb.getString("admp.workflow.view_request.stat_msg.follow_up_task_execution_success");
                Long automationId = wfViewRequest.getAutomationId();
                // The notification macro is registered before the task executes, keyed by
                // requestId, so notifications raised during execution can resolve automation,
                // raised request and request ids.
                if(automationId!=null)
                {
                    NotificationMacro notificationMacro = new AutomationNotificationMacro();
                    Hashtable ids = new Hashtable();
                    ids.put("automationId",automationId);
                    ids.put("autoRaisedId",wfViewRequest.getRaisedRequestId());
                    ids.put("requestId",requestId);
        
                    ids.put("errorMessage",rb.getString("admp.automation.notification.success_message"));   
                    notificationMacro.init(ids);
                    // The macro map is a static map keyed by request id, so a later run of the
                    // same request replaces this entry.
                    NotificationTemplateHandler.macroMap.put(requestId, notificationMacro);
                }
                String message = wfViewRequest.executedWFTask(loginId, taskDetailsId, comments, rb);
                // The result count is read from the task object fetched before execution; it
                // reflects whatever that object holds after executedWFTask returns.
                String count = wfTask.getReqActionResultCount().toString();
                prop.put("count", count);
                // Only a message equal to "error", ignoring case, marks the run as failed; any
                // other text keeps the success message.
                if(message.equalsIgnoreCase("error"))
                {
                    statusMessage= rb.getString("admp.workflow.view_request.stat_msg.follow_up_task_execution_failure");
                }
                LOGGER.info(String.format("Status message of the follow-up task, taskDetailsId: %s is %s",taskDetailsId,statusMessage));
            }

           
            responseObj.put("status",status);
            responseObj.put("statusMessage",statusMessage);
            ClientUtil.writeJSONResponse(response,responseObj);
            
         } 
        catch (Exception ex) 
        {  
            // Failures are only printed, so the client gets an empty response rather than a JSON
            // error.
            ex.printStackTrace();
        }
    }

    /**
     * Approves, schedules, rejects or cancels a workflow request and sends the related notifications.
     * @param request the <code>HttpServletRequest</code> request.
     * @param response the <code>HttpServletResponse</code> response.
     */
    public void approveRequest(HttpServletRequest request, HttpServletResponse response) {
        // The bundle and login id are read before the try, so they are available to every branch
        // and to the catch path.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        long loginId = ClientUtil.getSessionLoginId(request);
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            String action = requestParams.getString("actionName");
            Long requestId = requestParams.getLong("requestId");

            WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
            Integer wFstatusId = wfviRequest.getWorkflowStatus();

            // For apply and cancel, the caller must be an assigned technician of board 3 at the
            // current status; listRequestsResults reads approvers from board 3. Other actions need
            // manage rights on the request.
            boolean isAssignedTechnician = action.equalsIgnoreCase("apply") || action.equalsIgnoreCase("cancel")
                    ? WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFstatusId, 3L, loginId)
                    : WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId).get("isAuthorizedToManage");
            // The requester may cancel their own request without being a technician. Everyone else
            // who failed the check gets the refusal reply.
            if (!isAssignedTechnician
                    && !(action.equalsIgnoreCase("cancel") && Long.valueOf(loginId).equals(wfviRequest.getRequester()))) {
                LOGGER.info("LoginId: " + loginId + " not having permission to process the request");
                responseObj.put("message", "Technician not having a permission to process the request");
                responseObj.put("isAuthorized", false);
            } else {
                // Comments is required. additionalActions and wfExecutionValue are optional and
                // default to an empty array and Immediately.
                String comment = requestParams.getString("Comments");
                JSONArray additionalActions = requestParams.optJSONArray("additionalActions");
                String wfExecutionValue = requestParams.optString("wfExecutionValue", "Immediately");

                if (additionalActions == null) {
                    additionalActions = new JSONArray();
                }

                LOGGER.info(String.format("Approve request for the requestId: %s by loginId: %s; wfExecutionValue: %s; comment: %s", requestId, loginId, wfExecutionValue, comment));
                String message = "";
                try {
                    if (action.equalsIgnoreCase("apply")) {
                        // Immediately approves now. Any other value is treated as a schedule
                        // choice and passed to createWFRequestScheduleTask.
                        if (wfExecutionValue.equalsIgnoreCase("Immediately")) {
                            //Approve request
                            int wFStatusId = wfviRequest.getWorkflowStatus();
                            // Approval proceeds when the status may move to approved or the
                            // request is already scheduled, so a scheduled request can still be
                            // approved.
                            if (!WorkFlowClientUtil.isAllowToModifyWFStatus(wfviRequest, WorkFlowUtil.WORKFLOW_STATUS_APPROVED) && wFStatusId != WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED) {
                                LOGGER.info("Approval request skipped");
                                message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
                            } else {
                                wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_APPROVED;

                                // modifyRequestWorkflowWithCount reports through its table:
                                // isModified for the change itself and isWFStatusChanged for a
                                // move to another board.
                                Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfviRequest, loginId, comment, wFStatusId, null);
                                if (hash.get("isModified") != null && (Boolean) hash.get("isModified")) {
                                    boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();

                                    // A template-based task gets its board status recorded with
                                    // the layout id as a templateName input. layoutId must be
                                    // non-null, since toString is called on it.
                                    if (isTemplateBasedActionAvailable) {
                                        WFTask wfTask = wfviRequest.getTemplateBasedWFTask();

                                        if (wfTask != null) {
                                            HashMap resultMap = wfTask.getRequestUserCreationDetails();
                                            Long layoutId = (Long) resultMap.get("LAYOUT_ID");

                                            WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
                                            auditActivities.setCurrentWFStatus(wFStatusId);

                                            AdmpInput admpInput = new AdmpInput("templateName", layoutId.toString(), false);
                                            auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
                                        }
                                    }

                                    message = rb.getString("admp.workflow.viewrequest.statmsg.approved_success");
                                    Long wfProcessedCount = wfviRequest.getwFProcessedCount();
                                    boolean isWFStatusChanged = false;
                                    Boolean isNotificationNeeded = true;
                                    HashMap audit_info = new HashMap();
                                    if (hash.get("isWFStatusChanged") != null) {
                                        isWFStatusChanged = (Boolean) hash.get("isWFStatusChanged");
                                    }
                                    // The commit follows approval straight away only when the
                                    // status changed and the rule has no element after approved
                                    // for this processed count, which is when getNextElement
                                    // returns 0.
                                    if (isWFStatusChanged && BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId()).getNextElement(WorkFlowUtil.WORKFLOW_STATUS_APPROVED, wfProcessedCount).intValue() == 0) {
                                        boolean canCommit = true;
                                        if (WorkFlowUtil.anySSPApprovalTask(wfviRequest)) {
                                            JSONObject status = JumpToHandler.getProductStatus("CalvoDex ADSelfService Plus");
                                            // When a status is returned and its ERROR_CODE differs
                                            // from the compared code, the message is set and the
                                            // commit is skipped.
                                            if (status != null && !(status.get("ERROR_CODE").toString()).equalsIgnoreCase("00000000")) {
                                                message = "admp.workflow.viewrequest.statmsg.execute_failed_ssp_down";
                                                // Skip the commit when the request has an SSP approval task and SSP is down.
                                                canCommit = false;
                                            }
                                        }
                                        // Demo mode also blocks the commit, whatever the product
                                        // status check found.
                                        if (CommonUtil.isDemo()) {
                                            message = "ads.common.error.demo_mode";
                                            canCommit = false;
                                        }
                                        if (canCommit) {
                                            ArrayList<Long> additionExecutionActions = new ArrayList<>();
                                            for (int i = 0; i < additionalActions.length(); i++) {
                                                // Additional action ids may arrive as numbers or
                                                // strings, and each must parse as a long.
                                                String actionIdObj = String.valueOf(additionalActions.get(i));
                                                Long actionId = Long.valueOf(actionIdObj);
                                                additionExecutionActions.add(actionId);
                                            }
                                            Long objectCreationID = wfviRequest.getADMPTaskForNotification();
                                            boolean isResetPasswordAction = wfviRequest.getIsResetPasswordAction();
                                            wfviRequest.setAdditionalExecutionActions(additionExecutionActions);
                                            // Notification audit data comes from the reset
                                            // password notification for password resets, and
                                            // otherwise from the created object's details when the
                                            // request has one.
                                            if (isResetPasswordAction) {
                                                audit_info = wfviRequest.getResetPasswordNotification();
                                            } else if (objectCreationID != null) {
                                                audit_info = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
                                            }
                                            // For request mode 1, the automation is found from the
                                            // raised request id and a notification macro is
                                            // registered under the request id. If that automation
                                            // sends its own notification, the workflow
                                            // notification is turned off.
                                            if (wfviRequest.getRequestMode() == 1) {
                                                Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
                                                NotificationMacro notificationMacro = new AutomationNotificationMacro();
                                                Hashtable ids = new Hashtable();
                                                ids.put("automationId", automationId);
                                                ids.put("autoRaisedId", wfviRequest.getRaisedRequestId());
                                                ids.put("requestId", requestId);
                                                ids.put("audit_info", audit_info);
                                                ids.put("domainName", wfviRequest.getDomainName());
                                                ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
                                                notificationMacro.init(ids);
                                                Map macroMap = NotificationTemplateHandler.macroMap;
                                                macroMap.put(requestId, notificationMacro);
                                                if (AutomationUtil.isNotifyEnabledAutomation(automationId)) {
                                                    isNotificationNeeded = false;
                                                }
                                            }
                                            String statusMessage = wfviRequest.commitRequestedTask(loginId, comment, rb);
                                            // The commit's status is a bundle key, translated and
                                            // appended to the approval message after an ampersand.
                                            message = message + " & " + rb.getString(statusMessage);
                                        }
                                    }
                                    if (isWFStatusChanged) {
                                        // The rule executor runs as a thread, but the loop polls
                                        // every 100 ms until it ends, so the reply waits for it to
                                        // finish.
                                        WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, requestId, rb, loginId, wfviRequest.getWfRuleId(), isNotificationNeeded, audit_info);
                                        ruleExecutor.start();
                                        while (ruleExecutor.isAlive()) {
                                            Thread.sleep(100);
                                        }
                                    } else {
                                        // When the status did not change board, the previous
                                        // assignee is cleared instead of running the rule.
                                        WFAssigningRuleUtil.removePreviousAssignee(requestId, loginId);
                                    }
                                } else {
                                    message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
                                }
                            }
                        } else {
                            //Schedule request
                            String exeTime = WorkFlowUtil.createWFRequestScheduleTask(requestId, wfExecutionValue, loginId, comment, WorkFlowUtil.WORKFLOW_PRE_STAUS_APPROVER, additionalActions.toString());
                            LOGGER.info("Execution time: " + exeTime);

                            if (WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED, WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN)) {
                                LOGGER.info("Successfully updated the WFRequestExecution audit entries for the approver");
                            }
                            message = rb.getString("admp.workflow.viewrequest.statmsg.scheduled_success");
                        }
                    } else {
                        // Reject or cancel request
                        Integer statusId = wfviRequest.getWorkflowStatus();
                        BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId());
                        int currentWorkFlow = businessWorkflowRule.getNextElement(statusId, wfviRequest.getwFProcessedCount());
                        WFAssignToRule ruledetails = new WFAssignToRule(wfviRequest.getWfRuleId(), rb);
                        ruledetails.initRuleResultData(true);
                        Long[] rejectedNotificationTemplateIds = ruledetails.getRejectedNotificationTemplateIdList(Long.valueOf(currentWorkFlow));
                        JSONObject jsonObject;
                        NotificationTemplate notificationTemplate;
                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                        if (rejectedNotificationTemplateIds != null){
                            for (Long notificationTemplateId : rejectedNotificationTemplateIds){
                                jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                                notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                                associatedTemplates.add(notificationTemplate);
                            }
                        }
                        // Cancel needs the cancel action and a request that may still be rejected.
                        // Any other action takes the reject test. A cancel that is not allowed
                        // also fails that test and leaves the message empty.
                        if (action.equalsIgnoreCase("cancel") && WorkFlowClientUtil.isAllowToRejectRequeset(requestId)) {
                            int wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_CANCELED;
                            wfviRequest.updateRejectRequestTaskStatus();
                            if (WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, wFStatusId, WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED)) {
                                //Canceled Request
                                message = rb.getString("admp.workflow.viewrequest.statmsg.canceled_success");
                                NotificationMacro macro = new WFNotificationMacro();
                                Hashtable macroDetailsMap = new Hashtable();
                                macroDetailsMap.put("requestId", requestId);
                                // The macro carries the board element as trigger id and the closed
                                // request status.
                                macroDetailsMap.put("triggerId", (long) currentWorkFlow);
                                macroDetailsMap.put("domainName", wfviRequest.getDomainName());
                                macroDetailsMap.put("isWorkFlow", true);
                                macroDetailsMap.put("adsmWorkFlowStatusID", (long) WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED);
                                macro.init(macroDetailsMap);
                                Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
                                Integer reportId = AutomationUtil.getReportId(automationId);
                                // A report id of 0 becomes 15, as in exportTaskData.
                                reportId = reportId == 0 ? 15 : reportId;

                                // Only the first instant task set is reported. Each of its tasks
                                // adds one Properties entry for the notification trigger.
                                WFTaskSet instantTaskSetList = wfviRequest.getInstantTaskSetList().get(0);
                                ArrayList attributelist;
                                ArrayList resultList;
                                Hashtable multipleValuesSids;
                                ArrayList reportFileName;
                                Map inputParams = new HashMap();
                                ArrayList<Properties> taskPropList = new ArrayList<>();
                                for (int i = 0; i < instantTaskSetList.getAdmpTaskList().size(); i++) {
                                    attributelist = new ArrayList();
                                    resultList = new ArrayList();
                                    multipleValuesSids = new Hashtable();
                                    reportFileName = new ArrayList();
                                    WFTask admpTaskList = instantTaskSetList.getAdmpTaskList().get(i);

                                    // getInputParams fills the fresh lists and the shared
                                    // inputParams for this task. Element 0 of attributelist and
                                    // resultList is read below, so it must add at least one of
                                    // each.
                                    WorkFlowUtil.getInputParams(requestId, wfviRequest, rb, loginId, attributelist, resultList, inputParams, multipleValuesSids, reportFileName, admpTaskList);
                                    Long requestAction = admpTaskList.getRequestActionId();
                                    if (requestAction != null && (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                                        Long templateCategoryID = 0L;
                                        Boolean isMgmtModification = false;
                                        // This path checks the bean for null before use and then
                                        // falls back to the values in inputParams.
                                        FcBulkExecuteFormBean fcBulkExecuteFormBean = null;
                                        if (request != null) {
                                            fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
                                        }
                                        if (fcBulkExecuteFormBean != null) {
                                            templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
                                            isMgmtModification = fcBulkExecuteFormBean.getIsMgmtModification();
                                        } else if (inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null) {
                                            templateCategoryID = (Long) inputParams.get("templateCategoryID");
                                        }
                                        // The template attribute list replaces whatever
                                        // getInputParams added, so element 0 becomes the template
                                        // attributes.
                                        attributelist.clear();
                                        attributelist.add(WorkFlowUtil.getTemplateActionAttributes(templateCategoryID, isMgmtModification, rb));
                                        ArrayList inputList = admpTaskList.getInputList();
                                        String templateName = "";
                                        for (Object input : inputList) {
                                            AdmpInput admpInput = (AdmpInput) input;
                                            String inputName = admpInput.getName();
                                            if (rb.getString(inputName).equalsIgnoreCase("template")) {
                                                templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue()), rb);
                                                break;
                                            }
                                        }
                                        inputParams.put("inputDetails", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name") + " : " + templateName);
                                        String name = WorkFlowUtil.getExportFileName(templateCategoryID);
                                        inputParams.put("fileName", name);
                                        inputParams.put("reportName", name);
                                        inputParams.put("domain", wfviRequest.getDomainName());
                                        inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));

                                    } else {
                                        String tableKey = ReportsUtil.TABLE_KEY;
                                        if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                            if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                                tableKey = "GROUP_ID";
                                            } else {
                                                tableKey = "OBJECT_ID";
                                            }
                                        }
                                        if (admpTaskList.getRequestActionId().equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID) && Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
                                            tableKey = ReportsUtil.O365_TABLE_KEY;
                                        }
                                        inputParams.put("tableKey", tableKey);
                                        ArrayList columnList = admpTaskList.getColumnList();
                                        WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids, tableKey, null);
                                        if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)) {
                                            WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                        } else {
                                            WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                        }
                                        ReportResultUtil.getCustomizedO365Values(multipleValuesSids, rb);
                                        ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                                    }
                                    Properties taskProperties = new Properties();
                                    taskProperties.put("attributeList", attributelist.get(0));
                                    taskProperties.put("resultList", resultList.get(0));
                                    taskProperties.put("multipleValuesSids", multipleValuesSids);
                                    taskProperties.put("taskId", admpTaskList.getReqMonitorTaskId());
                                    // requestType and inputDetails are removed from inputParams as
                                    // they move onto the task, so the next task starts without
                                    // them.
                                    taskProperties.put("requestType", inputParams.remove("requestType"));
                                    taskProperties.put("inputDetails", inputParams.remove("inputDetails"));
                                    taskPropList.add(taskProperties);
                                }
                                if (wfviRequest.getSuccessiveTaskSetList().size() > 0) {
                                    inputParams.put("successiveTaskExists", true);
                                }
                                // The notification trigger and the push notification run as
                                // threads and are not waited for, unlike the rule executor.
                                NotificationTrigger trigger = new NotificationTrigger(wfviRequest.getDomainName(), rb, loginId, macro, "Workflow", wfviRequest.getSource(), "ADSMWorkflowExecutedResult", taskPropList, inputParams);
                                trigger.setNotificationTemplates(associatedTemplates);
                                trigger.start();
                                new PushNotificationTrigger(loginId, (long) currentWorkFlow, requestId, new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
                            } else {
                                message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
                            }
                        } else if (WorkFlowClientUtil.isAllowToRejectRequeset(requestId)) {
                            int wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_REJECTED;
                            wfviRequest.updateRejectRequestTaskStatus();
                            // Reject passes null as the request status, where cancel passes the
                            // cancelled status.
                            if (WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, wFStatusId, null)) {
                                //Remove existing entry in SLA mapping table.
                                WFSlaHandler.removeExistingRequestSlaMapping(requestId);
                                message = rb.getString("admp.workflow.viewrequest.statmsg.rejected_success");
                                NotificationMacro macro = new WFNotificationMacro();
                                Hashtable macroDetailsMap = new Hashtable();
                                macroDetailsMap.put("requestId", requestId);
                                macroDetailsMap.put("triggerId", (long) currentWorkFlow);
                                macroDetailsMap.put("domainName", wfviRequest.getDomainName());
                                macroDetailsMap.put("isWorkFlow", true);
                                macroDetailsMap.put("adsmWorkFlowStatusID", (long) WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED);
                                macro.init(macroDetailsMap);

                                Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
                                Integer reportId = AutomationUtil.getReportId(automationId);
                                reportId = reportId == 0 ? 15 : reportId;

                                WFTaskSet instantTaskSetList = wfviRequest.getInstantTaskSetList().get(0);
                                ArrayList attributelist;
                                ArrayList resultList;
                                Hashtable multipleValuesSids;
                                ArrayList reportFileName;
                                Map inputParams = new HashMap();
                                ArrayList<Properties> taskPropList = new ArrayList<>();
                                for (int i = 0; i < instantTaskSetList.getAdmpTaskList().size(); i++) {
                                    attributelist = new ArrayList();
                                    resultList = new ArrayList();
                                    multipleValuesSids = new Hashtable();
                                    reportFileName = new ArrayList();
                                    WFTask admpTaskList = instantTaskSetList.getAdmpTaskList().get(i);

                                    WorkFlowUtil.getInputParams(requestId, wfviRequest, rb, loginId, attributelist, resultList, inputParams, multipleValuesSids, reportFileName, admpTaskList);
                                    Long requestAction = admpTaskList.getRequestActionId();
                                    if (requestAction != null && (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                                        Long templateCategoryID = 0L;
                                        Boolean isMgmtModification = false;
                                        if (request != null) {
                                            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
                                            templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
                                            isMgmtModification = fcBulkExecuteFormBean.getIsMgmtModification();
                                        } else if (inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null) {
                                            templateCategoryID = (Long) inputParams.get("templateCategoryID");
                                        }
                                        attributelist.clear();
                                        attributelist.add(WorkFlowUtil.getTemplateActionAttributes(templateCategoryID, isMgmtModification, rb));
                                        ArrayList inputList = admpTaskList.getInputList();
                                        String templateName = "";
                                        for (Object input : inputList) {
                                            AdmpInput admpInput = (AdmpInput) input;
                                            String inputName = admpInput.getName();
                                            if (rb.getString(inputName).equalsIgnoreCase("template")) {
                                                templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue()), rb);
                                                break;
                                            }
                                        }
                                        inputParams.put("inputDetails", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name") + " : " + templateName);
                                        String name = WorkFlowUtil.getExportFileName(templateCategoryID);
                                        inputParams.put("fileName", name);
                                        inputParams.put("reportName", name);
                                        inputParams.put("domain", wfviRequest.getDomainName());
                                        inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));
                                    } else {
                                        String tableKey = ReportsUtil.TABLE_KEY;
                                        if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                            if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                                tableKey = "GROUP_ID";
                                            } else {
                                                tableKey = "OBJECT_ID";
                                            }
                                        }
                                        if (admpTaskList.getRequestActionId().equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID) && Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
                                            tableKey = ReportsUtil.O365_TABLE_KEY;
                                        }
                                        inputParams.put("tableKey", tableKey);
                                        ArrayList columnList = admpTaskList.getColumnList();
                                        WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids, tableKey, null);
                                        if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)) {
                                            WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                        } else {
                                            WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                        }
                                        ReportResultUtil.getCustomizedO365Values(multipleValuesSids, rb);
                                        ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                                    }
                                    Properties taskProperties = new Properties();
                                    taskProperties.put("attributeList", attributelist.get(0));
                                    taskProperties.put("resultList", resultList.get(0));
                                    taskProperties.put("multipleValuesSids", multipleValuesSids);
                                    taskProperties.put("taskId", admpTaskList.getReqMonitorTaskId());
                                    taskProperties.put("requestType", inputParams.remove("requestType"));
                                    taskProperties.put("inputDetails", inputParams.remove("inputDetails"));
                                    taskPropList.add(taskProperties);
                                }
                                if (wfviRequest.getSuccessiveTaskSetList().size() > 0) {
                                    inputParams.put("successiveTaskExists", true);
                                }
                                NotificationTrigger trigger = new NotificationTrigger(wfviRequest.getDomainName(), rb, loginId, macro, "Workflow", wfviRequest.getSource(), "ADSMWorkflowExecutedResult", taskPropList, inputParams);
                                trigger.setNotificationTemplates(associatedTemplates);
                                trigger.start();
                                new PushNotificationTrigger(loginId, (long) currentWorkFlow, requestId, new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
                            } else {
                                message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // message stays empty when no branch sets it. The inner catch keeps any message
                // set before a failure, so the reply can report success text for a step that ran
                // before the error.
                responseObj.put("message", message);
            }
            ClientUtil.writeJSONResponse(response, responseObj);
       } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reopens a request so it runs through the workflow again. The status change uses an extra
	 * true argument, then the rule executor for the open status runs to completion. For access
	 * certification requests, default certifiers are updated afterwards.
	 */
	public void resendRequest(HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		long loginId = ClientUtil.getSessionLoginId(request);
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			String comment = requestParams.getString("Comments");
			String action = requestParams.getString("actionName");
			String message = "";
			
			if (action != null) {
				try {
					Integer wFStatusId = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN;
					WFViewRequest wfviewRequest = new WFViewRequest(requestId, rb);
					Hashtable<?, ?> hash = WorkFlow.modifyRequestWorkflowWithCount(wfviewRequest, Long.valueOf(loginId), comment, wFStatusId, null, Boolean.TRUE.booleanValue());
					
					if (null != hash.get("isModified") && (boolean) hash.get("isModified")) {
						message = rb.getString("admp.workflow.viewrequest.statmsg.resend_success");
						// The rule id for the executor is taken from the status change's result
						// table, not from the view.
						WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, requestId, rb, Long.valueOf(loginId),
							(Long) hash.get("ruleId"));
						ruleExecutor.start();
						
						// Polling every 100 ms keeps the reply waiting until the executor thread
						// ends.
						while (ruleExecutor.isAlive()) {
							Thread.sleep(100L);
						}
						
						if (wfviewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
							ACCUtil.updateDefaultCertifierForACCRequest(wfviewRequest, rb);
						}
					}
					else {
						message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when the inner try failed; it then stays empty or holds
				// whatever was set before the failure.
				responseObj.put("message", message);
			}
			else {
				LOGGER.info("Action can not be null");
			}
			
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes one request, setting both the closed workflow status and the closed request status.
	 * On success, the entries of the raised automation request get the translated success message.
	 */
	public void closeRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			Long requestId = requestParams.getLong("requestId");
			String comment = requestParams.getString("Comments");
			String action = requestParams.getString("actionName");
			String message = "";
			WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
			
			if (action != null) {
				try {
					int wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_CLOSED;
					// Both status values are passed boxed, and a false result gives the
					// exception-occurred message.
					if (WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, Integer.valueOf(wFStatusId), Integer.valueOf(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED))) {
						message = rb.getString("admp.workflow.viewrequest.statmsg.close_success");
						AutomationUtil.updateAutoRequestEntries(wfviRequest.getRaisedRequestId(), message);
					}
					else {
						message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				responseObj.put("message", message);
			}
			else {
				LOGGER.info("Action can not be null");
			}
			
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a request reviewed for a technician assigned to board 2 at the current status. It then
	 * either runs the rule executor or clears the old assignee, as approval does.
	 */
	public void reviewRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
			Integer wFstatusId = wfviRequest.getWorkflowStatus();
			
			if (WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId, wFstatusId, 2L, loginId)) {
				Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_REVIEWED;
				String comment = requestParams.getString("Comments");
				LOGGER.info(String.format("Review request for the requestId: %s by loginId: %s; comment: %s", requestId, loginId, comment));
				String action = requestParams.getString("actionName");
				
				// A non-apply action, or a status that may not move to reviewed, gives the review
				// failure message.
				if ("apply".equalsIgnoreCase(action) && WorkFlowClientUtil.isAllowToModifyWFStatus(wfviRequest, wFStatusId)) {
					String message = "";
					Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfviRequest, loginId, comment, wFStatusId, null);
					Boolean isWFStatusChanged;
					
					if (null != hash.get("isModified") && (boolean) hash.get("isModified")) {
						boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();
						if (isTemplateBasedActionAvailable) {
							WFTask wfTask = wfviRequest.getTemplateBasedWFTask();
							if (wfTask != null) {
								HashMap resultMap = wfTask.getRequestUserCreationDetails();
								Long layoutId = (Long) resultMap.get("LAYOUT_ID");
								WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
								auditActivities.setCurrentWFStatus(wFStatusId);
								AdmpInput admpInput = new AdmpInput("templateName", layoutId.toString(), false);
								auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
							}
						}
						message = rb.getString("admp.workflow.viewrequest.statmsg.reviewed_success");
					}
					else {
						message = rb.getString("admp.workflow.viewrequest.statmsg.reviewed_failure");
					}
					
					// The board step follows whatever the result table reports, even after a
					// failed change.
					if (null != hash.get("isWFStatusChanged")) {
						isWFStatusChanged = (Boolean) hash.get("isWFStatusChanged");
						if (isWFStatusChanged) {
							WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, requestId, rb, loginId,
								(Long) hash.get("ruleId"));
							ruleExecutor.start();
							
							while (ruleExecutor.isAlive()) {
								Thread.sleep(100L);
							}
						}
						else {
							WFAssigningRuleUtil.removePreviousAssignee(requestId, loginId);
						}
					}
					responseObj.put("message", message);
				}
				else {
					responseObj.put("message", rb.getString("admp.workflow.viewrequest.statmsg.reviewed_failure"));
				}
			}
			else {
				LOGGER.info("LoginId: " + loginId + " not having permission to process the request");
				responseObj.put("message", "Technician not having a permission to process the request");
				responseObj.put("isAuthorized", false);
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Commits a request now, or schedules its commit, for a technician assigned to board 4 at the
	 * current status. Demo mode stops it before params are read.
	 */
	public void commitRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject responseObj = new JSONObject();
			
			if (CommonUtil.isDemo()) {
				responseObj.put("isAuthorized", false);
				responseObj.put("status", "error");
				responseObj.put("message", rb.getString("ads.common.error.demo_mode"));
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
				
			String message = "";
			Long requestId = requestParams.getLong("requestId");
			WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);			
			Integer wFstatusId = wfviRequest.getWorkflowStatus();
			
			if (WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId, wFstatusId, 4L, loginId)) {
				String comment = requestParams.getString("Comments");
				// additionalActions must be present as a string holding a JSON array; an empty
				// string means none.
				String additionalActionsSt = requestParams.getString("additionalActions");
				// wfExecutionValue may be any JSON type and is compared as text.
				String WFExecutionValue = requestParams.get("wfExecutionValue").toString();
				ArrayList<Long> additionExecutionActions = new ArrayList<>();
				JSONArray jsonArray = null != additionalActionsSt && !additionalActionsSt.equalsIgnoreCase("") ? new JSONArray(additionalActionsSt) : new JSONArray();
				
				for (int i = 0; i < jsonArray.length(); i++) {
					String actionIdObj = String.valueOf(jsonArray.get(i));
					Long actionId = Long.valueOf(actionIdObj);
					additionExecutionActions.add(actionId);
				}
				String action = requestParams.getString("actionName");
				boolean canCommit = true;
				
				if (WFExecutionValue.equalsIgnoreCase("Immediately")) {
					// An immediate commit needs the apply action and a request that may still be
					// rejected; otherwise the message stays empty.
					if ("apply".equalsIgnoreCase(action) && WorkFlowClientUtil.isAllowToRejectRequeset(requestId)) {
						try {
							if (WorkFlowUtil.anySSPApprovalTask(wfviRequest)) {
								JSONObject status = JumpToHandler.getProductStatus("CalvoDex ADSelfService Plus");
								// When a status is returned and its ERROR_CODE differs from the
								// compared code, the translated down message is set and the commit
								// is skipped.
								if (status != null && !"00000000".equalsIgnoreCase(status.get("ERROR_CODE").toString())) {
									message = rb.getString("admp.workflow.viewrequest.statmsg.execute_failed_ssp_down");
									canCommit = false;
								}
							}
							
							if (canCommit) {
								Boolean isNotificationNeeded = true;
								Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
								wfviRequest.setAdditionalExecutionActions(additionExecutionActions);
								
								// For request mode 1, a notification macro is registered under the
								// request id before the commit runs. If the automation notifies by
								// itself, the workflow notification is skipped.
								if (wfviRequest.getRequestMode().longValue() == 1L) {
									Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
									NotificationMacro notificationMacro = new AutomationNotificationMacro();
									Hashtable ids = new Hashtable<>();
									ids.put("automationId", automationId);
									ids.put("autoRaisedId", wfviRequest.getRaisedRequestId());
									ids.put("requestId", requestId);
									ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
									notificationMacro.init(ids);
									NotificationTemplateHandler.macroMap.put(requestId, notificationMacro);
									if (AutomationUtil.isNotifyEnabledAutomation(automationId)) {
										isNotificationNeeded = false;
									}
								}
								
								Long objectCreationID = wfviRequest.getADMPTaskForNotification();
								HashMap audit_info = new HashMap<>();
								// The commit runs before audit data is gathered. message is the
								// text the commit returns and is not translated here.
								message = wfviRequest.commitRequestedTask(Long.valueOf(loginId), comment, rb);
								boolean isResetPasswordAction = wfviRequest.getIsResetPasswordAction();
								if (isNotificationNeeded) {
									if (isResetPasswordAction) {
										audit_info = wfviRequest.getResetPasswordNotification();
									}
									else if (null != objectCreationID) {
										audit_info = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
									}
								}
								
								boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();
								if (isTemplateBasedActionAvailable) {
									WFTask wfTask = wfviRequest.getTemplateBasedWFTask();
									if (wfTask != null) {
										HashMap resultMap = wfTask.getRequestUserCreationDetails();
										Long layoutId = (Long) resultMap.get("LAYOUT_ID");
										WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
										auditActivities.setCurrentWFStatus(wFStatusId);
										AdmpInput admpInput = new AdmpInput("templateName", layoutId.toString(), false);
										auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
									}
								}
								
								LOGGER.info("Message: while committing " + message);
								// Workflow notifications go out only when the automation does not
								// send its own.
								if (isNotificationNeeded) {
									Integer statusId = wfviRequest.getWorkflowStatus();
									BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId());
									// The trigger id is the rule's next element, computed from the
									// status read after the commit.
									int currentWorkFlow = businessWorkflowRule.getNextElement(statusId, wfviRequest.getwFProcessedCount());
									WFAssignToRule ruledetails = new WFAssignToRule(wfviRequest.getWfRuleId(), rb);
									ruledetails.initRuleResultData(true);
									Long notificationTemplateIds[] = ruledetails.getNotificationTemplateIdList((long) currentWorkFlow);
									ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
									if (null != notificationTemplateIds) {
										for (Long notificationTemplateId : notificationTemplateIds) {
											JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
											NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
											associatedTemplates.add(notificationTemplate);
										}
									}
									
									NotificationMacro macro = new WFNotificationMacro();
									Hashtable macroDetailsMap = new Hashtable<>();
									macroDetailsMap.put("requestId", requestId);
									macroDetailsMap.put("auditDO", AutomationSingleNotify.getDataObjectForMacro(requestId));
									macroDetailsMap.put("triggerId", (long) currentWorkFlow);
									macroDetailsMap.put("domainName", wfviRequest.getDomainName());
									macroDetailsMap.put("isWorkFlow", true);
									macroDetailsMap.put("adsmWorkFlowStatusID", (long) WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
									macroDetailsMap.put("audit_info", audit_info);
									// replaceFirst turns a \bin\.. segment of the server home into
									// \audit-data, and Notification is then appended. For example,
									// C:\srv\bin\.. becomes C:\srv\audit-data\Notification, inside
									// which a Technician_ folder for the login is created.
									String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
									filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
									filePath += File.separator + "Notification";
									String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
									macroDetailsMap.put("storageDir", storageDir);
									macro.init(macroDetailsMap);
									NotificationTrigger trigger = new NotificationTrigger(wfviRequest.getDomainName(), rb, Long.valueOf(loginId), macro, "Workflow", wfviRequest.getSource());
									trigger.setNotificationTemplates(associatedTemplates);
									trigger.start();
								}
								// A push notification goes out after every immediate commit,
								// whether or not the workflow notification was sent.
								new PushNotificationTrigger(loginId, wFStatusId.longValue(), requestId, 
										new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
							}
						}					
						catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					if (additionalActionsSt == null) {
						additionalActionsSt = "";
					}
					// Scheduling stores the time choice and actions with the executor pre-status
					// and marks the request scheduled and open.
					String exeTime = WorkFlowUtil.createWFRequestScheduleTask(requestId, WFExecutionValue, loginId, comment, WorkFlowUtil.WORKFLOW_PRE_STAUS_EXECUTOR, additionalActionsSt);
					LOGGER.info("Execution time: " + exeTime);
					if (WorkFlow.modifyRequestWorkflow(wfviRequest, Long.valueOf(loginId), comment, Integer.valueOf(WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED), Integer.valueOf(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN))) {
						message = rb.getString("admp.workflow.viewrequest.statmsg.scheduled_success");
						LOGGER.info("Successfully updated the WFRequestExecution audit entries for Executor");
					}
				}
			}
			else {
				LOGGER.info("LoginId: " + loginId + " not having permission to process the request");
				responseObj.put("isAuthorized", false);
			}
			// An unauthorized caller also gets the message field, which stays empty.
			responseObj.put("message", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * This method checks, for each task of the request, whether any of the
	 * selected objects exist in that task's data and returns the ids of the
	 * tasks that have none.
	 * @param request
	 * @param response
	 */
	public void checkObjectCount(HttpServletRequest request, HttpServletResponse response) {
		// The defaults hold when the request read below fails or finds nothing: monitor flow true
		// and category 0.
		boolean isReqMonitorFlow = true;
		Integer categoryId = 0;
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONArray emptyTaskId = new JSONArray();
			SelectQuery reqMonitorFlowCheckQuery = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			Join join1 = new Join("ADSMRequests","ADSMRequestDetails",new String[]{"REQUEST_ID"},new String[] {"REQUEST_ID"},1);
			reqMonitorFlowCheckQuery.addJoin(join1);
			// ADSMRequests is joined to its details, so one read gives both the monitor flow flag
			// and the category.
			reqMonitorFlowCheckQuery.addSelectColumn(Column.getColumn(null, "*"));
			reqMonitorFlowCheckQuery.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(reqMonitorFlowCheckQuery);
				if (!dataObject.isEmpty()) {
					Row requestRow = dataObject.getRow("ADSMRequests");
					isReqMonitorFlow = (Boolean) requestRow.get("IS_REQ_MONITOR_FOLLOWED");
					Row reqDetailsRow = dataObject.getRow("ADSMRequestDetails");
					categoryId = (Integer) reqDetailsRow.get("CATEGORY");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Permission management requests check each task's CVC summary for a selected unique
			// id that has not been removed. A task failing its lookup is printed and skipped, not
			// reported as empty.
			if (categoryId.equals(WorkFlowUtil.WF_CATEGORY_PERMISSION_MANAGEMENT)) {
				String[] selectedSidList = FcJSONUtility.getStringArray(requestParams.getJSONArray("selectedList"));
				JSONObject wfTaskDetailsJson = requestParams.getJSONObject("wfTaskDetails");
				String[] taskDetailsIdList = wfTaskDetailsJson.get("taskDetailsId").toString().split(",");
				for (int i = 0; i < taskDetailsIdList.length; i++) {
					try {
						Long taskId = Long.parseLong(taskDetailsIdList[i]);
						DataObject dObj = WorkFlowUtil.getCVCDataObject(taskId);
						Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), selectedSidList, 9);
						c = c.and(new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), taskId, 0));
						c = c.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"), false, 0));
						Iterator it = dObj.getRows("WFCVCDataSummary",c);
						if(!it.hasNext()){
							emptyTaskId.put(taskId);
						} 
					}catch (Exception e) {
						e.printStackTrace();
					}
				} 	
			} else {
				if (isReqMonitorFlow) {
					JSONArray selectedGuidList = requestParams.getJSONArray("selectedList");
					String[] selectedSidList = FcJSONUtility.getStringArray(selectedGuidList);
					String[] taskDetailsIdList = requestParams.getJSONObject("wfTaskDetails").get("taskDetailsId").toString().split(",");
					for (int i = 0; i < taskDetailsIdList.length; i++) {
						Long taskId = Long.parseLong(taskDetailsIdList[i]);
						Long reqActionId = WFRequestUtil.getRequestActionId(taskId);

						// NTFS permission CSV tasks count selected ids among the naming attributes
						// of the task's creation id. Modify user tasks count selected GUIDs in the
						// bulk object index. All other tasks count rows in the task result
						// details.
						if (reqActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0) {
							Long user_creation_id = WFRequestUtil.getUserCreationId(taskId);
							SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
							Column col = Column.getColumn(null, "*").count();

							Criteria c = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), selectedSidList, 9)
									.and(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), user_creation_id, 0);
							query.addSelectColumn(col);
							query.setCriteria(c);
							int rowCount = DBUtil.getCount(query);

							if (rowCount == 0) {
								emptyTaskId.put(taskId);
							}
						} else if (reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
							Long user_creation_id = WFRequestUtil.getUserCreationId(taskId);
							SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
							Column col = Column.getColumn(null, "*").count();
							Criteria c = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"), selectedSidList, 9);
							c = c.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), user_creation_id, 0));
							query.addSelectColumn(col);
							query.setCriteria(c);
							int rowCount = DBUtil.getCount(query);

							if (rowCount == 0) {
								emptyTaskId.put(taskId);
							}
						} else {
							SelectQuery query = new SelectQueryImpl(Table.getTable("REQMONITORTASKRESULTDETAILS"));
							Column col = Column.getColumn(null, "*").count();
							Criteria c = new Criteria(Column.getColumn("REQMONITORTASKRESULTDETAILS", "REQ_MONITOR_TASK_ID"), taskId, 0);
							c = c.and(new Criteria(Column.getColumn("REQMONITORTASKRESULTDETAILS", "OBJECT_GUID"), selectedSidList, 9));
							query.addSelectColumn(col);
							query.setCriteria(c);
							int rowCount = DBUtil.getCount(query);

							if (rowCount == 0) {
								emptyTaskId.put(taskId);
							}
						}
					}
					// When every task still holds a selected object and the technician was
					// assigned by macro, selecting exactly as many objects as the macro gives them
					// marks every task empty. For example, 5 selected and 5 macro objects lists
					// all task ids.
					if(emptyTaskId.length() == 0){
						Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId,loginId);
						Boolean isMacroBasedTechnician = (Boolean)hash.get("IS_ASSIGNED_BY_MACRO");
						if(isMacroBasedTechnician){
							String macro = (String) hash.get("MACRO");
							Hashtable macroCountHash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId,loginId);
							if(selectedGuidList.length() == macroCountHash.size()){
								for(int i =0; i<taskDetailsIdList.length; i++){
									Long taskId = Long.parseLong(taskDetailsIdList[i]);
									emptyTaskId.put(taskId);
								}
							}
						} 
					}
				} else if (!isReqMonitorFlow) {
					responseObj.put("emptyTask", "false");
				}
			}
			responseObj.put("emptyTaskId",emptyTaskId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to update assignee for specified requestId.
	 * @param request
	 * @param response
	 */
	public void updateAssignee(HttpServletRequest request, HttpServletResponse response) {
		// Only the admin login changes assignees here. Any other login gets the success status and
		// message with nothing changed.
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String message = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
			String status = "success";
			try{
				Long loginId = ClientUtil.getSessionLoginId(request);
				Long requestId = requestParams.getLong("requestId");
				JSONArray assigneeIdList = requestParams.getJSONArray("assigneeId");
				if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
					HashMap requestDetails = WorkFlow.getRequestDetails(requestId,loginId);
					Integer wFstatusId = (Integer)requestDetails.get("WFStatus");
					Long ruleId = (Long)requestDetails.get("ruleId");
					Long wFCount = (Long)requestDetails.get("WFCount");
					ArrayList<Properties> assigneeList = new ArrayList<>();
					for(int i = 0; i<assigneeIdList.length(); i++){
						Properties props = new Properties();
						// assigneeId holds login ids, and each becomes a Properties with LOGIN_ID
						// as a string.
						props.setProperty("LOGIN_ID",assigneeIdList.getString(i));
						assigneeList.add((props));
					}
					BusinessWorkflowRule bwf = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
					Integer nextWorkFlow = bwf.getNextElement(wFstatusId, wFCount);
					Integer statusId = wFstatusId;
					// When the next element equals the current status, assignment goes to the
					// previous element instead. For example, status 3 with next element 3 assigns
					// to the element before 3.
					if(nextWorkFlow.equals(statusId)){
						wFstatusId = bwf.getPrevWFElementId(statusId);
					}
					// The assignment and its audit both use the status id chosen above, so they
					// always name the same board.
					WFAssigningRuleUtil.assignRequestToTechnician(assigneeList, Boolean.FALSE, requestId, 0L, (long)wFstatusId);
					WorkFlow.updateAssigneeAudit(assigneeList,requestId,wFstatusId);
				}
			}catch(Exception e){
				status = "error";
				message = rb.getString("admp.workflow.view_request.fsm.error_in_modifying_the_request");
				e.printStackTrace();
			}
			responseObj.put("status", status);
			responseObj.put("message", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to apply template
	 * @param request
	 * @param response
	 */
	public void applyTemplate(HttpServletRequest request, HttpServletResponse response) {
		// Applies another layout to the objects of a template task and audits the template change.
		// The caller must be allowed to edit the request.
		try {
			JSONObject responseObj = new JSONObject();
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long templateId = requestParams.getLong("templateId");
			Long requestId = requestParams.getLong("requestId");
			Long taskDetailsId = requestParams.getLong("taskDetailsId");
			// uid is copied into the request attributes before the template flow runs.
			String uid = requestParams.getString("uid");
			request.setAttribute("uid", uid);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
			Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
			if(!isAuthourized.get("isAllowToEdit")){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return; 
			}
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
			HashMap requestDetails = WorkFlow.getRequestDetails(requestId,loginId);
			String workflowStatus = rb.getString((String)requestDetails.get("workflowStatus"));
			Long userCreationID = wfTask.getUserCreationId();
			LOGGER.info(String.format("Going to apply the templateId: %s to the requestId: %s by loginId: %s; userCreationId: %s; workflowStatus: %s",templateId,requestId,loginId,userCreationID,workflowStatus));
			HashMap resultMap = wfTask.getRequestUserCreationDetails();
			Long templateCategoryId = null;
			// The last matching templateCategoryId input wins.
			for(AdmpInput admpInput : wfTask.getInputList()){
				if(admpInput.getName().equalsIgnoreCase("templateCategoryId")){
					templateCategoryId = new Long(admpInput.getValue());
				}	
			}
			String domainName = (String) resultMap.get("DOMAIN_NAME");
			Long layoutId = (Long)resultMap.get("LAYOUT_ID");
			Hashtable fcBulkExecuteParams = new Hashtable();
			fcBulkExecuteParams.put("objectCreationId", userCreationID);
			fcBulkExecuteParams.put("domainName", domainName);
			fcBulkExecuteParams.put("templateCategoryId",templateCategoryId);
			fcBulkExecuteParams.put("dpValues", FcLayoutUtil.getDPValues(templateCategoryId, loginId,domainName, rb,true));
			fcBulkExecuteParams.put("selectedLayoutId", templateId);
			fcBulkExecuteParams.put("isWorkflowMode",true);
			Long oldLayoutId  = null;
			// For layout -1, the category's default layout is taken as the old layout, both for
			// the template flow and for the audit's old name.
			if (layoutId == -1L) {
				oldLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
			} else {
				oldLayoutId = layoutId;
			}
			FcBulkExecuteFormFlow.applyTemplateForBulkObjects(request, oldLayoutId , fcBulkExecuteParams);
			WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, taskDetailsId, loginId);
			auditActivities.setAuditActivityType(WFRequestUtil.TASK_ACTIVITY_TYPE);
			auditActivities.updateBoardId();
			auditActivities.updateIsCSVImportActionType();
			String selectedTemplateName = FcLayoutViewHandler.getLayoutName(templateId, null);
			String oldTemplateName = FcLayoutViewHandler.getLayoutName(oldLayoutId, null);
			JSONObject fieldChangesHistory = new JSONObject();
			fieldChangesHistory.put("filedName", "admp.popup.common.label_template_name");
			fieldChangesHistory.put("oldValue", oldTemplateName);
			fieldChangesHistory.put("newValue", selectedTemplateName);
			auditActivities.updateAuditActivities(fieldChangesHistory, -1L,new JSONArray(),new JSONArray());
			// For a requester, the new template is also recorded against the task's board status.
			if(WorkFlowUserHandler.isRequester(loginId)){
				AdmpInput admpInput = new AdmpInput("templateName",templateId.toString(),false);
				auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
			}
			WorkFlow.updateWFModifiedTime(requestId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception ex) {
			LOGGER.info("Exception occurred while applying template in workflow mode");
			ex.printStackTrace();
		}
	}

	/**
	 * This method is used to update inputs. 
	 * @param request
	 * @param response
	 */
	public void updateInputs(HttpServletRequest request, HttpServletResponse response) {
		// Sets one input of a task and audits the change, labelled as the container field. The
		// caller must be allowed to edit the request.
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long reqMonitorTaskId =  requestParams.getLong("reqMonitorTaskId");
			String paramName = requestParams.getString("paramName");
			String paramValue = requestParams.getString("paramValue");
			long loginId = ClientUtil.getSessionLoginId(request);
			// The bundle is chosen by login id here, not by the request.
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Long.valueOf(loginId));
			WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
			Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
			if(!isAuthourized.get("isAllowToEdit")){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(reqMonitorTaskId);
			wfTask.updateInputValues(paramName,paramValue);
			Long reqActionId = wfTask.getRequestActionId();
			JSONObject detailsJson = requestParams.getJSONObject("inputDetails");
			String oldValue = detailsJson.getString("oldValue");
			JSONObject fieldChangesHistory = new JSONObject();
			fieldChangesHistory.put("filedName",rb.getString("admp.mgmt.fc_layout_common.text_container"));
			fieldChangesHistory.put("oldValue",oldValue);
			fieldChangesHistory.put("newValue",paramValue);
			WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
			auditActivities.updateBoardId();
			auditActivities.updateIsCSVImportActionType();
			// Object-based create and modify tasks are audited as object modifications. Move tasks
			// are audited as task activity, and others keep the default type.
			if (reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0
					||reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
					||reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0|| reqActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
					||reqActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) {
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
				auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_MODIFIED);
			} else if (Arrays.asList(WorkFlowUtil.MOVE_OBJECT_ACTION_IDS).contains(reqActionId)) {
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_ACTIVITY_TYPE);
			}
			auditActivities.updateAuditActivities(fieldChangesHistory, -1L,new JSONArray(),new JSONArray());
			WorkFlow.updateWFModifiedTime(requestId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * JSON form of userDetailsTable. Attribute modification tasks get a table of user details.
     * Other tasks get either finished status rows or editable form data, plus edit rights and a
     * session uid for the bean.
     */
    public void getUserDetails(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        Long loginId = ClientUtil.getSessionLoginId(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            Long requestId = requestParams.getLong("requestId");
            Long taskDetailsId = requestParams.getLong("taskDetailsId");
            BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            wfViewRequest.updateWFTaskDetails();
            WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
            HashMap resultMap = wfTask.getRequestUserCreationDetails();
            Long userCreationID = wfTask.getUserCreationId();
            JSONObject pageNavigation;
            if (requestParams.has("pageNavigation")) {
                pageNavigation = requestParams.getJSONObject("pageNavigation");
            } else {
                pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "BulkModification");
            }
            int fromIndex = pageNavigation.getInt("startIndex");
            int range = pageNavigation.getInt("range");
            responseObj.put("layoutView", "tableView");
            if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                // Attribute modification returns the user details, the custom attributes and, when
                // any exist, the creation status rows.
                ArrayList<Hashtable> attributeList = wfTask.getUserDetailsAttribList();
                responseObj.put("attribSize", attributeList.size());
                responseObj.put("userDetailsList",
                        AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList));
                Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
                responseObj.put("customAttributes", customAttributes);
                // customAttributeList gathers distinct custom attribute names across all users, in
                // the order the Hashtable enumerations yield them.
                ArrayList customAttributeList = new ArrayList<>();
                if (!customAttributes.isEmpty()) {
                    Enumeration enumeration = customAttributes.keys();
                    while (enumeration.hasMoreElements()) {
                        Object key = enumeration.nextElement();
                        Hashtable nameVsValues = (Hashtable) customAttributes.get(key);
                        if (!nameVsValues.isEmpty()) {
                            Enumeration innerEnumeration = nameVsValues.keys();
                            while (innerEnumeration.hasMoreElements()) {
                                Object attributeName = innerEnumeration.nextElement();
                                if (!customAttributeList.contains(attributeName)) {
                                    customAttributeList.add(attributeName);
                                }
                            }
                        }
                    }
                }
                responseObj.put("customAttributeList", customAttributeList);
                String[] resultAttributeArray = wfTask.getUserDetailsResultAttribList();
                ArrayList<Hashtable> attribList = AddUserHandler.getInstance()
                        .getAttributeTableMap(resultAttributeArray);
                // Two status columns are appended after the result attributes, so status and
                // message are read with each row.
                Hashtable hash1 = new Hashtable<>();
                hash1.put("RELATIONAL_TYPE", new Integer(0));
                hash1.put("ATTRIB_COLUMN_NAME", "CREATION_STATUS");
                hash1.put("ATTRIB_LDAP_NAME", "Creation Status");
                hash1.put("ATTRIB_DISP_NAME", "Creation Status");
                attribList.add(hash1);
                Hashtable hash2 = new Hashtable<>();
                hash2.put("RELATIONAL_TYPE", new Integer(0));
                hash2.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
                hash2.put("ATTRIB_LDAP_NAME", "Status");
                hash2.put("ATTRIB_DISP_NAME", "admp.mgmt.common.text.status");
                attribList.add(hash2);
                ArrayList creationStatusList = AddUserHandler.getInstance()
                        .getCreationStatus(userCreationID, attribList);
                if (creationStatusList != null && !creationStatusList.isEmpty()) {
                    ArrayList<Hashtable> resultAttributeList = ReportAttributesUtil.getAttributeProps(resultAttributeArray,
                            "ATTRIB_COLUMN_NAME", "User");
                    responseObj.put("resultAttributeList", resultAttributeList);
                    responseObj.put("creationStatusList", creationStatusList);
                }
                responseObj.put("layoutView", "tableView");
            } else {
                try {
                    Long templateCategoryId = null;
                    for (AdmpInput admpInput : wfTask.getInputList()) {
                        if (admpInput.getName().equalsIgnoreCase("templateCategoryId")) {
                            templateCategoryId = new Long(admpInput.getValue());
                            break;
                        }
                    }
                    FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
                    String domainName = (String) resultMap.get("DOMAIN_NAME");
                    String containerName = (String) resultMap.get("CONTAINER_NAME");
                    String templateName = (String) resultMap.get("TEMPLATE_NAME");
                    Long layoutId = (Long) resultMap.get("LAYOUT_ID");
                    if (templateName != null && templateName.equals("") && layoutId.longValue() == -1L) {
                        layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
                    }
                    if (businessWF.getNextWorkflowStatus().compareTo(Integer.valueOf(0)) == 0
                            && (businessWF.getCurrentWorkFlowStatus().intValue()
                            != WorkFlowUtil.WORKFLOW_STATUS_REJECTED
                            || wfViewRequest.getRequestStatus().intValue() != WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN)) {
                        // The columns come from the layout view matching the action. An action
                        // with no match leaves the column list empty.
                        if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0
                                && wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0) {
                            JSONArray columns = new JSONArray();
                            ArrayList columnList = new ArrayList<>();
                            if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID,
                                        2);
                            } else if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID,
                                        2);
                            } else if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,
                                        2);
                            } else if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)
                                    == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID,
                                        2);
                            } else if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) {
                                columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID,
                                        2);
                            }
                            int i = 0;
                            for (int k = 0; k < columnList.size(); k++) {
                                HashMap map = (HashMap) columnList.get(k);
                                JSONObject column = new JSONObject();
                                column.put("ATTRIB_DISP_NAME", rb.getString(map.get("COLUMN_NAME").toString()));
                                column.put("TABLE_NAME", map.get("TABLE_NAME"));
                                column.put("ATTRIB_COLUMN_NAME", map.get("COL_NAME"));
                                column.put("SHOW_SEARCH", false);
                                column.put("ATTRIB_ID", map.get("COL_NAME"));
                                column.put("RELATIONAL_TYPE", 0);
                                columns.put(column);
                                i++;
                            }
                            ArrayList objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(userCreationID);
                            responseObj.put("objectsList", objectStatusList);
                            pageNavigation.put("totalCount", objectStatusList.size());
                            responseObj.put("totalCount", objectStatusList.size());
                            responseObj.put("pageNavigation", pageNavigation);
                            responseObj.put("sortedColumnsList", columns);
                        } else {
                            ArrayList objectStatusList;
                            // When the client already knows totalCount, only the requested window
                            // is read and that count is echoed. Otherwise all rows are read and
                            // counted.
                            if (pageNavigation.has("totalCount")) {
                                objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,
                                        userCreationID, null, null, false, fromIndex, range);
                            } else {
                                objectStatusList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,
                                        userCreationID, null, null, false);
                            }
                            ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID,
                                    2);
                            JSONArray columns = new JSONArray();
                            for (int k = 0; k < columnList.size(); k++) {
                                HashMap map = (HashMap) columnList.get(k);
                                JSONObject column = new JSONObject();
                                column.put("ATTRIB_DISP_NAME", rb.getString(map.get("COLUMN_NAME").toString()));
                                column.put("TABLE_NAME", map.get("TABLE_NAME"));
                                column.put("ATTRIB_COLUMN_NAME", map.get("COL_NAME"));
                                column.put("SHOW_SEARCH", false);
                                column.put("ATTRIB_ID", map.get("COL_NAME"));
                                column.put("RELATIONAL_TYPE", 0);
                                columns.put(column);
                            }
                            if (pageNavigation.has("totalCount")) {
                                responseObj.put("objectsList", objectStatusList);
                                responseObj.put("totalCount", pageNavigation.get("totalCount"));
                            } else {
                                responseObj.put("objectsList", objectStatusList);
                                pageNavigation.put("totalCount", objectStatusList.size());
                                responseObj.put("totalCount", objectStatusList.size());
                            }
                            responseObj.put("pageNavigation", pageNavigation);
                            responseObj.put("sortedColumnsList", columns);
                        }
                        // The same null-template precondition as userDetailsTable applies: without
                        // a templateCategoryId input this throws into the inner catch.
                        fcBulkExecuteFormBean.setTemplateCategoryId(templateCategoryId.toString());
                        responseObj.put("templateCategoryId", templateCategoryId);
                        responseObj.put("CONTAINER_NAME", "");
                    } else {
                        Hashtable fcBulkExecuteParams = new Hashtable<>();
                        fcBulkExecuteParams.put("templateCategoryId", templateCategoryId);
                        fcBulkExecuteParams.put("userCreationID", userCreationID);
                        fcBulkExecuteParams.put("layoutId", layoutId);
                        fcBulkExecuteParams.put("domainName", domainName);
                        fcBulkExecuteParams.put("pageNavigation", pageNavigation);
                        fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(), userCreationID, layoutId,
                                domainName);
                        WorkFlowClientUtil.getUserDetailsRows(request, fcBulkExecuteParams, resultMap, rb,
                                businessWF.getCurrentWorkFlowStatus(), taskDetailsId, responseObj, requestId);
                        responseObj.put("CONTAINER_NAME", containerName);
                        responseObj.put("templateCategoryId", templateCategoryId);
                        fcBulkExecuteFormBean.setWorkflowPage(true);
                        // In layout view, the first object's objectIndexId is added to the reply,
                        // so objectsList must then be non-empty.
                        if (responseObj.has("layoutView") && responseObj.getString("layoutView").equals("layoutView")) {
                            JSONArray objectsList = responseObj.getJSONArray("objectsList");
                            JSONObject json = objectsList.getJSONObject(0);
                            responseObj.put("objectIndexId", json.getLong("objectIndexId"));
                        }
                    }
                    responseObj.put("HAS_ACTIONS", businessWF.isAllowToModifyRequestData(wfTask.isExecuted()));
                    HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
                    Long ruleId = (Long) requestDetails.get("ruleId");
                    Integer wFstatusId = (Integer) requestDetails.get("WFStatus");
                    Long wFCount = (Long) requestDetails.get("WFCount");
                    int currentWorkFlow = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId)
                            .getNextElement(wFstatusId, wFCount);
                    Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,
                            wFstatusId, new Long("" + currentWorkFlow), loginId);
                    // The footer may be edited by the assigned technician of the next board, or by
                    // a requester the handler allows to edit at this status.
                    boolean isAuthorizedToEditFooter = isAuthorizedToManage
                            || WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, wfViewRequest.getRequester(),
                            wFstatusId);
                    responseObj.put("isAuthorizedToEditFooter", isAuthorizedToEditFooter);
                    // As in userDetailsTable, the bean is stored in the session under a fresh
                    // random uid that is returned to the client.
                    String beanId = UUID.randomUUID().toString();
                    JSONObject objIdVsBeans = (JSONObject) session.getAttribute("objIdVsBeans");
                    JSONObject beans = new JSONObject();
                    if (objIdVsBeans == null) {
                        objIdVsBeans = new JSONObject();
                    }
                    beans.put("FcBulkExecuteFormBean", fcBulkExecuteFormBean);
                    objIdVsBeans.put(beanId, beans);
                    session.setAttribute("objIdVsBeans", objIdVsBeans);
                    responseObj.put("uid", beanId);
                    responseObj.put("DOMAIN_NAME", domainName);
                    responseObj.put("TEMPLATE_NAME", rb.getString(templateName));
                    responseObj.put("LAYOUT_ID", layoutId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forward version for attribute and CSV modification tasks: it sets request attributes and
     * forwards to modifyUserDetails. Other tasks forward to userDetails with only the common
     * attributes set.
     */
    public ActionForward getModifyUserDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        long loginId = ClientUtil.getSessionLoginId(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String forwardPage = "userDetails";
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            Long requestId = requestParams.getLong("requestId");
            Long taskDetailsId = requestParams.getLong("taskDetailsId");
            BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            wfViewRequest.updateWFTaskDetails();
            WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
            request.setAttribute("WORKFLOW_STATUS", businessWF.getCurrentWorkFlowStatus());
            request.setAttribute("BusinessWorkflow", businessWF);
            request.setAttribute("requestId", requestId);
            request.setAttribute("taskDetailsId", taskDetailsId);
            ArrayList<AdmpInput> taskInputDetails = wfTask.getUserDetailsInputs(rb);
            request.setAttribute("taskInputDetails", taskInputDetails);
            request.setAttribute("requestActionId", wfTask.getRequestActionId());
            request.setAttribute("requestId", requestId);
            Long userCreationID = wfTask.getUserCreationId();
            responseObj.put("layoutView", "tableView");
            if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0
                    || wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                boolean isLdapName = false;
                ArrayList<Hashtable> attributeList = wfTask.getUserDetailsAttribList();
                ArrayList<Hashtable> userDetailsList = null;
                // CSV tasks read their details by LDAP name through the CSV list, and isLdapName
                // passes that choice to the attribute map below.
                if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                    userDetailsList = AddUserHandler.getInstance()
                            .getUserDetailsListWithCSV(userCreationID, attributeList);
                    isLdapName = true;
                    request.setAttribute("isBulkCSV", true);
                } else {
                    userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);
                    request.setAttribute("isBulkCSV", false);
                }
                int attribSize = 0;
                attribSize = attributeList.size();
                request.setAttribute("attribSize", attribSize);
                request.setAttribute("userDetailsList", userDetailsList);
                Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
                request.setAttribute("customAttributes", customAttributes);
                ArrayList customAttributeList = new ArrayList<>();
                if (!customAttributes.isEmpty()) {
                    Enumeration enumeration = customAttributes.keys();
                    while (enumeration.hasMoreElements()) {
                        Object key = enumeration.nextElement();
                        Hashtable nameVsValues = (Hashtable) customAttributes.get(key);
                        if (!nameVsValues.isEmpty()) {
                            Enumeration innerEnumeration = nameVsValues.keys();
                            while (innerEnumeration.hasMoreElements()) {
                                Object attributeName = innerEnumeration.nextElement();
                                if (!customAttributeList.contains(attributeName)) {
                                    customAttributeList.add(attributeName);
                                }
                            }
                        }
                    }
                }
                request.setAttribute("customAttributeList", customAttributeList);
                String[] resultAttributeArray = wfTask.getUserDetailsResultAttribList();
                // Custom attribute names are removed from the result attributes before the table
                // map is built, since they are listed separately.
                ArrayList<String> resultAttributeListModified = new ArrayList<>(Arrays.asList(resultAttributeArray));
                resultAttributeListModified.removeAll(customAttributeList);
                String[] resultAttributeArrayModified = resultAttributeListModified.toArray(new String[0]);
                ArrayList<Hashtable> attribList = AddUserHandler.getInstance()
                        .getAttributeTableMap(resultAttributeArrayModified, Boolean.valueOf(isLdapName));
                Hashtable hash1 = new Hashtable<>();
                hash1.put("RELATIONAL_TYPE", new Integer(0));
                hash1.put("ATTRIB_COLUMN_NAME", "CREATION_STATUS");
                hash1.put("ATTRIB_LDAP_NAME", "Creation Status");
                hash1.put("ATTRIB_DISP_NAME", "Creation Status");
                attribList.add(hash1);
                Hashtable hash2 = new Hashtable<>();
                hash2.put("RELATIONAL_TYPE", new Integer(0));
                hash2.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
                hash2.put("ATTRIB_LDAP_NAME", "Status");
                hash2.put("ATTRIB_DISP_NAME", "admp.mgmt.common.text.status");
                attribList.add(hash2);
                ArrayList creationStatusList;
                // Attribute modification takes its status rows from creation status, while CSV
                // tasks read them from the CSV details list.
                if (wfTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
                    creationStatusList = AddUserHandler.getInstance().getCreationStatus(userCreationID, attribList);
                } else {
                    creationStatusList = AddUserHandler.getInstance()
                            .getUserDetailsListWithCSV(userCreationID, attribList);
                }
                if (creationStatusList != null && !creationStatusList.isEmpty()) {
                    ArrayList<Hashtable> resultAttributeList = ReportAttributesUtil.getAttributeProps(resultAttributeArray,
                            "ATTRIB_COLUMN_NAME", "User");
                    request.setAttribute("resultAttributeList", resultAttributeList);
                    request.setAttribute("creationStatusList", creationStatusList);
                }
                forwardPage = "modifyUserDetails";
                responseObj.put("layoutView", "tableView");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(forwardPage);
    }

	/**
	 * Removes one object from a task's pending data by objectIndexId and echoes the id back. CSV
	 * modification tasks delete through the form flow with the fixed value 6. Others delete
	 * through the user creation request.
	 */
	public ActionForward deleteSingleObject(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject responseObj = new JSONObject();
			Long requestId = new Long(request.getParameter("requestId"));
			Long objectIndexId = new Long(request.getParameter("objectIndexId"));
			Long taskDetailsId = new Long(request.getParameter("taskDetailsId"));
			WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
			Long userCreationID = wfTask.getUserCreationId();
			if(wfTask.getRequestActionId().equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)){
				FcExecuteFormFlow.deleteSingleObject(userCreationID,objectIndexId,6L);
			}
			else{
				WorkFlowUtil.deleteUserCreationRequest(objectIndexId);
			}
			responseObj.put("ID", objectIndexId);
			ClientUtil.writeJSONResponse(response, responseObj);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the inputs, the first result row's message and the current stored values for the one
	 * object of a self-service request task. The range is 1, so only the first row is read.
	 */
	public void getSSPWFRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long taskDetailsId = requestParams.getLong("taskDetailsId");
			Long loginId = ClientUtil.getSessionLoginId(request);
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
			wfviRequest.updateWFTaskDetails();
			WFTask wfTask = wfviRequest.getWFTask(taskDetailsId);
			Hashtable requestTableFilters = new Hashtable();
			Integer range =1;
			requestTableFilters.put("RANGE", range);
			requestTableFilters.put("FROM_INDEX", 1l);
			requestTableFilters.put("ascending", "true");
			requestTableFilters.put("attributeId", wfTask.getSortColumnId());
			ArrayList<HashMap> ResultColumns = wfTask.getColumnList();
			Hashtable multiValues= new Hashtable();
			ArrayList requestRows =  wfTask.getRequestResultRows(requestTableFilters, ResultColumns, multiValues, loginId);
			ArrayList needColumns = new ArrayList();
			// The first input's multi-value options give both the LDAP names to look up and the
			// requested values.
			AdmpInput admpInputDetails = wfTask.getInputList().get(0);
			int i = 0;
			JSONObject inputDetails = new JSONObject();
			String[] ldapName=  new String[admpInputDetails.getMultipleInput().size()]; 
			for(FcOption admpDetails : admpInputDetails.getMultipleInput()) {
				ldapName[i++] = admpDetails.getLabel();
				inputDetails.put(admpDetails.getLabel(), admpDetails.getValue());
			}
			if(requestRows != null && !requestRows.isEmpty()) {
			
				// attribute id under which the result row holds the request message
				Integer messageAttribId=1101454;
				Object message = ((HashMap)requestRows.get(0)).get(messageAttribId);
				if(message == null)
				{
					inputDetails.put("message","-");
				}
				else
				{
					inputDetails.put("message",message);
				}
			}
			ArrayList<Hashtable>   attributeList=  ReportAttributesUtil.getAttributeProps(ldapName, "ATTRIB_LDAP_NAME", "user");
			Hashtable attrib = null;
			Set<String> tempSet1 = new LinkedHashSet<>();
			JSONObject attributes = new JSONObject();
			for (int j=0 ; j<attributeList.size();j++) 
			 {
					attrib = attributeList.get(j);
					Enumeration<String> enumeration = attrib.keys();
					JSONObject jsonObject = new JSONObject();
					while (enumeration.hasMoreElements()) {
						String keyName = enumeration.nextElement();
						keyName = keyName.trim();
						Object keyValue = attrib.get(keyName);
						jsonObject.put(keyName, keyValue);
					}
					jsonObject.put("IS_SORT", false);
					jsonObject.put("SHOW_SEARCH", "false");
					attributes.put((String)jsonObject.get("ATTRIB_LDAP_NAME"),jsonObject);
					tempSet1.add((String)jsonObject.get("TABLE_NAME"));
					needColumns.add(jsonObject);  
			 }
			// The task's last column is appended after the input attributes.
			needColumns.add(new JSONObject(ResultColumns.get(ResultColumns.size()-1)));
			if(requestRows != null && !requestRows.isEmpty()){
				HashMap record = (HashMap) requestRows.get(0);
				ArrayList tableType = new ArrayList(tempSet1);
				// Current values are read for the row's OBJECT_GUID from every table the
				// attributes use. Each attribute then takes its column from the first row of its
				// table as ATTRIB_VALUE.
				Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"), (String)record.get("OBJECT_GUID"), 0);
				for (String tableName  : tempSet1) {
					if(!tableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
						criteria =criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_GUID"), (String)record.get("OBJECT_GUID"), 0));
				}
				}
				DataObject dataObject = CommonUtil.getPersistence().get(tableType, criteria);
				Iterator tableNames = attributes.keys();

				while(tableNames.hasNext()) {
				    
				    JSONObject attribute = attributes.getJSONObject((String)tableNames.next());
				    Row row = dataObject.getFirstRow(attribute.getString("TABLE_NAME"));
					attribute.put("ATTRIB_VALUE", row.get(attribute.getString("ATTRIB_COLUMN_NAME").toString()));
				 }
			
			}
			
			JSONArray resultArray = new JSONArray();
			resultArray.put(inputDetails);
			responseObj.put("columnList", needColumns);
			responseObj.put("inputDetails", resultArray);
			responseObj.put("actualDetails", attributes);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Lists the edit actions available for one result row, given its object id, table, column and
	 * subcategory. The final true argument is passed unchanged.
	 */
	public void getResultRowEditActions(HttpServletRequest request, HttpServletResponse response)
	{
		try{
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long objectId = requestParams.getLong("objectId");
			String reqTableName = requestParams.getString("reqTableName");
			String reqColumnName = requestParams.getString("reqColumnName");
			Integer subCategory= requestParams.getInt("subCategory");
			responseObj.put("editActions", WorkFlowUtil.getRequestRowEditActions(subCategory, reqTableName, reqColumnName, objectId, true));
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Applies the selected edit actions to one result row for callers allowed to edit, and audits
	 * only the rows that changed.
	 */
	public void applyResultRowEditActions(HttpServletRequest request, HttpServletResponse response)
	{
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
		String status = "success";
		try{
			long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			JSONObject selectedActions = requestParams.getJSONObject("selectedActions");
			Long uniqueId = requestParams.getLong("uniqueId");
			Long taskDetailsId = requestParams.getLong("taskDetailsId");
			Long requestId = requestParams.getLong("requestId");
			Hashtable<String, Boolean> isAuthourized =WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(new WFViewRequest(requestId,rb), loginId, requestId);
			if(!isAuthourized.get("isAllowToEdit")){
				responseObj.put("isAuthorized",false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			try{
				ArrayList<Properties> changedRows = WorkFlowUtil.updateRequestRowEditActions(selectedActions, uniqueId, taskDetailsId);
				// An empty change list writes no audit entry.
				if(!changedRows.isEmpty())
				{
					WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
					auditActivities.setAuditActivityType(WFRequestUtil.REQ_ROW_EDIT_ACTION_MODIFIED);
					auditActivities.updateBoardId();
					auditActivities.updateIsCSVImportActionType();
					auditActivities.setIsCVCRequest();
					JSONArray changesJSON = new JSONArray();
					for(Properties changesProp : changedRows)
					{
						changesJSON.put((Object) changesProp);
					}
					auditActivities.updateAuditActivities(new JSONObject(), -1l, changesJSON, new JSONArray());
				}
			}
			catch(Exception e){
				status = "error";
				message = rb.getString("admp.workflow.view_request.fsm.error_in_modifying_the_request");
				e.printStackTrace();
			}
			responseObj.put("taskDetailsId", taskDetailsId);
			responseObj.put("status", status);
			responseObj.put("statusMessage", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the list of revert durations offered to the client.
	 */
	public void getRequestRevertDurations(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject().put("durationList",WorkFlowUtil.getRequestRevertDurationsList());
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Changes one value of a request. For workflow requests, that is an additional execution
	 * action's value; otherwise it is a task's duration input. The value is written and audited,
	 * and the modified time is moved, only when the new value differs.
	 */
	public void editAdditionalExecutionActions(HttpServletRequest request, HttpServletResponse response)
	{
		long loginId = ClientUtil.getSessionLoginId(request);
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
		String status="success";
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long reqMonitorTaskId = requestParams.getLong("reqMonitorTaskId");
			Long actionId = requestParams.getLong("actionId");
			boolean isWFRequest = requestParams.getBoolean("isWFRequest");
			String valueStr = requestParams.get("value").toString();
			if(isWFRequest){
				WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
				Hashtable<String, Boolean> isAuthourized =WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId);
				if(!isAuthourized.get("isAllowToEdit")){
					responseObj.put("isAuthorized",false);
					response.setContentType("application/json");
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable("ReqExeAdditionalActionDetails"));
				query.addJoin(new Join("ReqExeAdditionalActionDetails","ReqExeAdditionalActions",new String[] {"ACTION_ID"},new String[] {"ACTION_ID"},2));
				query.addSelectColumn(Column.getColumn(null, "*"));
				Criteria c = new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "REQUEST_ID"),requestId, 0);
				c = c.and(new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "ACTION_ID"),actionId, 0));
				query.setCriteria(c);
				DataObject dObj = CommonUtil.getPersistence().get(query);
				// When no matching row exists, nothing changes, but success is still returned.
				Row r = dObj.getFirstRow("ReqExeAdditionalActionDetails");
				if(r !=null)
				{
					String actionValue = (String)r.get("ACTION_VALUE");
					if(!valueStr.equals(actionValue)){
						r.set("ACTION_VALUE", valueStr);
						dObj.updateRow(r);
						CommonUtil.getPersistence().update(dObj);
						Row actionRow= dObj.getFirstRow("ReqExeAdditionalActions");
						Properties auditProp = new Properties();
						auditProp.put("ACTION_NAME", (String)actionRow.get("INPUT_NAME"));
						auditProp.put("ACTION_ID",actionId);
						auditProp.put("OLD_ACTION_VALUE", actionValue);
						auditProp.put("NEW_ACTION_VALUE",valueStr);
						JSONArray changesJSON = new JSONArray();
						changesJSON.put((Object) auditProp);
						WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,reqMonitorTaskId,loginId);
						auditActivities.setAuditActivityType(WFRequestUtil.REQ_ADDITIONAL_EXE_ACTION_MODIFIED);
						auditActivities.updateBoardId();
						auditActivities.updateIsCSVImportActionType();
						auditActivities.setIsCVCRequest();
						auditActivities.updateAuditActivities(new JSONObject(), -1l, changesJSON, new JSONArray());
						WorkFlow.updateWFModifiedTime(requestId);
						
					}
				}
			}
			else{
				Long singleInputId = requestParams.getLong("singleInputId");
				Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","TASK_SINGLE_INPUT_ID"), singleInputId,0);
				// Non-workflow requests change the multi-input whose CLIENT_VALUE is duration.
				c= c.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","CLIENT_VALUE"), "duration",0));
				DataObject dObj = CommonUtil.getPersistence().get("ReqMonitorTaskMultiInput",c);
				Row r = dObj.getFirstRow("ReqMonitorTaskMultiInput");
				if(r !=null)
				{
					String actionValue = (String)r.get("SERVER_VALUE");
					if(!valueStr.equals(actionValue)){
						r.set("SERVER_VALUE", valueStr);
						dObj.updateRow(r);
						CommonUtil.getPersistence().update(dObj);
						Properties auditProp = new Properties();
						auditProp.put("ACTION_NAME", "admp.workflow.view_request.input_details.revert_changes");
						auditProp.put("ACTION_ID",actionId);
						auditProp.put("OLD_ACTION_VALUE", actionValue);
						auditProp.put("NEW_ACTION_VALUE",valueStr);
						JSONArray changesJSON = new JSONArray();
						changesJSON.put((Object) auditProp);
						WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,reqMonitorTaskId,loginId);
						auditActivities.setAuditActivityType(WFRequestUtil.REQ_ADDITIONAL_EXE_ACTION_MODIFIED);
						auditActivities.updateBoardId();
						auditActivities.updateIsCSVImportActionType();
						auditActivities.setIsCVCRequest();
						auditActivities.updateAuditActivities(new JSONObject(), -1l, changesJSON, new JSONArray());
						WorkFlow.updateWFModifiedTime(requestId);
						
					}
				}
			}
			responseObj.put("status", status);
			responseObj.put("message", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e)
		{
			// A failure sends the error status through a new reply object.
			status = "error";
			message = rb.getString("admp.workflow.view_request.fsm.error_in_modifying_the_request");
			e.printStackTrace();
			try {
				JSONObject responseObj = new JSONObject();
				responseObj.put("status", status);
				responseObj.put("message", message);
				ClientUtil.writeJSONResponse(response, responseObj);
			}catch (Exception e2) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Moves a scheduled request's execution time for logins allowed to change it, updating both
	 * the request and its schedule's task input. Failures propagate to the caller instead of being
	 * printed.
	 */
	public void updateWFExecutionTime(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    JSONObject responseObj = new JSONObject();
	    String message = "--";
	    Long loginId = ClientUtil.getSessionLoginId(request);
	    JSONObject requestParams = new JSONObject(request.getParameter("params"));
	    Long requestId = requestParams.getLong("requestId");
	    Long scheduleId = 0l;
	    String WFExecutionValue = requestParams.get("wfExecutionValue").toString();
	    // The time comes back as dd-MMM-yyyy HH:mm:ss text. It is reparsed with the US locale and
	    // reformatted as yyyy-MM-dd HH:mm:ss for the scheduler, turning a month abbreviation into
	    // numeric form.
	    String executionTime = WorkFlowUtil.getWFReqExecutionTime(WFExecutionValue);
	    Boolean canChangeWFScheduledTime = WorkFlowUserHandler.canChangeWFScheduledTime(requestId, WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED, loginId);
	    if(canChangeWFScheduledTime)
	    {
	        WorkFlowUtil.updateWFRequestExecutionTime(requestId, executionTime);
	        message = executionTime;
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
			Date executeDate = formatter1.parse(executionTime);
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String executeDateValue = formatter2.format(executeDate);
	        LOGGER.info(String.format("Update the execution time of the requestId: %s by loginId: %s to %s", requestId, loginId, executeDate));
			Hashtable requestDetails = WorkFlowUtil.getWFReqestScheduleMapping("REQUEST_ID", requestId);
			// Without a schedule mapping, scheduleId stays 0, and 0 is passed to the scheduler
			// update.
			if(requestDetails.size() > 0 ){
				scheduleId = (Long)requestDetails.get("SCHEDULE_ID");
			}
	        WorkFlowUtil.updateTaskInputSchedulerTime(scheduleId,executeDateValue);
	        responseObj.put("status", "success");
	    }
	    else
	    {
	        responseObj.put("status", "failed");
	    }
	    responseObj.put("newExecutionTime", message);
	    ClientUtil.writeJSONResponse(response, responseObj);
	}

	/**
	 * Lists domains for a selection. Each selected domain the login may use is listed along with
	 * the domains DomainUtil returns for it in scope. With no selection, only the scoped domains
	 * of selectedDomainName are listed. userDomainProp maps each added domain to the domain it
	 * came from.
	 */
	public void getTrustedDomains(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			Long loginId = ClientUtil.getSessionLoginId(request);
			String domainName = request.getParameter("selectedDomainName");
			boolean isWorkFlowMode = Boolean.parseBoolean(request.getParameter("isWFMode"));
			String selectedDomainsStr = request.getParameter("selectedDomains");
			ArrayList selectedDomains = null;

			if (selectedDomainsStr != null) {
				JSONArray selectedDomainsArr = new JSONArray(selectedDomainsStr);
				selectedDomains = (ArrayList) FcJSONUtility.JSONArrayToList(selectedDomainsArr);
			}

			ArrayList<String> authorisedDomainList = HDTDomainHandler.getDomainNamesList(loginId);
			// Workflow mode uses the requester's domain list instead of the helpdesk list.
			if (isWorkFlowMode) {
				authorisedDomainList = WFRequesterUtil.getDomainNamesList(loginId);
			}
			int actionId = Integer.parseInt(request.getParameter("actionId"));
			String scope = "cross-forest";
			// Actions 54 and 55 limit the scope to the forest; all others search across forests.
			if (actionId == 54 || actionId == 55) {
				scope = "forest";
			}

			ArrayList temp = new ArrayList();
			JSONObject userDomainProp = new JSONObject();
			if (selectedDomains != null) {
				for (int i = 0; i < selectedDomains.size(); i++) {
					domainName = (String) selectedDomains.get(i);
					if (authorisedDomainList.contains(domainName)) {
						temp.add(DomainUtil.getDomainDetails(domainName));
						ArrayList<String> domainList = DomainUtil.getDomainListByScope(scope, domainName, loginId, authorisedDomainList, null);
						for (String trustedDomain : domainList) {
							// Domains already in the selection are skipped, so they are not added
							// a second time through another domain.
							if (!selectedDomains.contains(trustedDomain)) {
								temp.add(DomainUtil.getDomainDetails(trustedDomain));
								userDomainProp.put(trustedDomain, domainName);
							}

						}

					}
				}
			} else {
				ArrayList<String> domainList = DomainUtil.getDomainListByScope(scope, domainName, loginId, authorisedDomainList, null);
				for (String trustedDomain : domainList) {
					temp.add(DomainUtil.getDomainDetails(trustedDomain));
					userDomainProp.put(trustedDomain, domainName);
				}
			}
			JSONArray domainArr = DomainUtil.getDomainJsonArray(temp);

			responseObj.put("array", domainArr);
			responseObj.put("userDomainProp", userDomainProp);
			ClientUtil.writeJSONResponse(response, responseObj);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates a task's license selection and usage location inputs, audits each changed value, and
	 * writes the stored rows only when something changed.
	 */
	public void editM365SelectedLicenses(HttpServletRequest request, HttpServletResponse response) {
		long loginId = ClientUtil.getSessionLoginId(request);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
		String status = "success";
		try {

			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			long requestId = requestParams.getLong("requestId");
			long reqMonitorTaskId = requestParams.getLong("reqMonitorTaskId");
			JSONArray multipleInput = requestParams.getJSONArray("multipleInput");
			long taskSingleInputId = requestParams.getLong("singleInputId");

			JSONObject multiInputJsonObj = new JSONObject();
			Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler
					.isUserAuthourizedForWFRequestTaskAction(new WFViewRequest(requestId, rb), loginId, requestId);
			if (!isAuthourized.get("isAllowToEdit")) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			String usageLocation = null;

			JSONObject server_value = null;
			// multipleInput entries carry a label and a value, and the selectedO365Licenses value
			// is JSON text.
			for (int i = 0; i < multipleInput.length(); i++) {
				multiInputJsonObj = (JSONObject) multipleInput.get(i);
				String label = multiInputJsonObj.get("label").toString();
				if (label.equalsIgnoreCase("selectedO365Licenses")) {
					String value = multiInputJsonObj.get("value").toString();
					server_value = new JSONObject(value);

				} else if (label.equalsIgnoreCase("usageLocation")) {
					usageLocation = multiInputJsonObj.get("value").toString();
				}

			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskMultiInput"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			String[] clientValueCritArr = { "selectedO365Licenses", "usageLocation" };
			Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID"), taskSingleInputId,
					0);
			// Both stored inputs of the single input id are read together and compared with the
			// new values.
			c = c.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE"), clientValueCritArr, 8));

			query.setCriteria(c);

			DataObject dObj = (DataObject) CommonUtil.getPersistence().get(query);
			Iterator iterator = dObj.getRows("ReqMonitorTaskMultiInput");
			JSONObject actionValue;
			String actionvalue;
			JSONArray changesJSON = new JSONArray();
			boolean isModified = false;

			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();

				// Usage location is compared ignoring case and is skipped when it was not sent.
				if (r.get("CLIENT_VALUE").toString().equalsIgnoreCase("usageLocation") && usageLocation != null) {
					String oldUsageLocation = r.get("SERVER_VALUE").toString();
					if (!oldUsageLocation.equalsIgnoreCase(usageLocation)) {
						isModified = true;
						r.set("SERVER_VALUE", usageLocation);
						dObj.updateRow(r);
						Properties auditProp = new Properties();
						auditProp.put("ACTION_NAME", "admp.reports.o365.usage_Location");
						auditProp.put("ACTION_ID", 4L);
						auditProp.put("OLD_ACTION_VALUE", oldUsageLocation);
						auditProp.put("NEW_ACTION_VALUE", usageLocation);
						changesJSON.put((Object) auditProp);
					}
				} else {
					// Any row other than usage location is treated as the license row, and its
					// stored text is compared with the new license JSON's text.
					actionvalue = (String) r.get("SERVER_VALUE");
					actionValue = new JSONObject(actionvalue);

					if (!server_value.toString().equals(actionvalue)) {
						isModified = true;
						r.set("SERVER_VALUE", server_value);
						dObj.updateRow(r);
						Properties auditProp = new Properties();
						auditProp.put("ACTION_NAME", "admp.reports.o365.Licenses");
						auditProp.put("ACTION_ID", 4L);
						// Audit values show only the selected licenses and their selected plans,
						// not the whole stored JSON.
						auditProp.put("OLD_ACTION_VALUE", selectedLicenses(actionValue));
						auditProp.put("NEW_ACTION_VALUE", selectedLicenses(server_value));
						changesJSON.put((Object) auditProp);
					}
				}

			}

			// The audit and modified time are written before the database update in this handler.
			if (isModified) {
				WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, reqMonitorTaskId, loginId);
				auditActivities.setAuditActivityType(WFRequestUtil.REQ_ADDITIONAL_EXE_ACTION_MODIFIED);
				auditActivities.updateBoardId();
				auditActivities.updateIsCSVImportActionType();
				auditActivities.setIsCVCRequest();
				auditActivities.updateAuditActivities(new JSONObject(), -1L, changesJSON, new JSONArray());
				WorkFlow.updateWFModifiedTime(requestId);
				CommonUtil.getPersistence().update(dObj);
			}
			responseObj.put("status", status);
			responseObj.put("message", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			status = "error";
			message = rb.getString("admp.workflow.view_request.fsm.error_in_modifying_the_request");
			e.printStackTrace();
			try {
				JSONObject responseObj = new JSONObject();
				responseObj.put("status", status);
				responseObj.put("message", message);
				ClientUtil.writeJSONResponse(response, responseObj);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			
		}
	}

	/**
	 * Reduces a license JSON to a map from each selected license's display name to the display
	 * names of its selected service plans. Unselected licenses are left out. A selected license
	 * with no selected plans maps to an empty array.
	 */
	public JSONObject selectedLicenses(JSONObject accountSkuList) {

		JSONArray licenseArray = (JSONArray) accountSkuList.get("accountSKUDetailsList");
		JSONObject selectedLicenses = new JSONObject();
		for (int i = 0; i < licenseArray.length(); i++) {
			JSONObject licenseJSON = (JSONObject) licenseArray.get(i);
			JSONArray jsonArray = new JSONArray();
			if (licenseJSON.getBoolean("IS_SELECTED")) {
				JSONArray servicePlans = (JSONArray) licenseJSON.get("ServicePlans");
				for (int j = 0; j < servicePlans.length(); j++) {
					JSONObject serviceSelected = (JSONObject) servicePlans.get(j);
					if (serviceSelected.getBoolean("IS_SELECTED")) {
						jsonArray.put(serviceSelected.get("SERVICE_NAME_DISP_VAL"));
					}
				}
				String skuDispVal = (String) licenseJSON.get("ACCOUNT_SKU_DISP_VAL");
				selectedLicenses.put(skuDispVal, jsonArray);
			}
		}
		return selectedLicenses;
	}

	/**
	 * Posts a comment on a request for the automation manager or a login with manage or view
	 * rights. A blank comment is not posted and reports isSuccess false.
	 */
	public void postRequestComment(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
			boolean isSuccess;
			if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
				Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler
						.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
				if (!isAuthourized.get("isAuthorizedToManage") && !isAuthourized.get("isAuthorizedToView")) {
					ClientUtil.writeAsUnauthorizedRequest(response);
					return;
				}
			}

			String strComment = requestParams.getString("comment");
			// Whitespace-only comments count as blank.
			if (strComment.trim().isEmpty()) {
				isSuccess = false;
			} else {
				isSuccess = WorkFlowComment.postRequestComment(requestId, loginId, strComment);
			}
			responseObj.put("isAuthorized", true);
			responseObj.put("isSuccess", isSuccess);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a request's comments under the same rights as posting one.
	 */
	public void getRequestComments(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
			if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
				Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler
						.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
				if (!isAuthourized.get("isAuthorizedToManage") && !isAuthourized.get("isAuthorizedToView")) {
					ClientUtil.writeAsUnauthorizedRequest(response);
					return;
				}
			}
			responseObj.put("isAuthorized", true);
			JSONArray responseArray = WorkFlowComment.getRequestComments(requestId, rb);
			responseObj.put("comments", responseArray);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates certification decisions for a task after checking edit rights. The request id is
	 * derived from the task id, not taken from the client.
	 */
	public void updateCertificationStatus(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject reqParams = new JSONObject(request.getParameter("params").toString());
			Long reqMonitorTaskId = reqParams.getLong("reqMonitorTaskId");
			Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
			Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler
					.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
			if (!isAuthourized.get("isAllowToEdit")) {
				ClientUtil.writeAsUnauthorizedRequest(response);
				return;
			}
			// The handler builds the whole reply itself from the params, login and bundle.
			JSONObject responseObj = WFAccessCertificationHandler.updateOptimizedCertification(reqParams, loginId, rb);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
