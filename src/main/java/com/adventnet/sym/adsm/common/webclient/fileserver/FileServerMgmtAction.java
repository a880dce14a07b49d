/*
 * Serves the file-server permission-management screens as a Struts dispatch action: most public
 * methods handle one request and either forward to a named tile or write a JSON body and return
 * null. A management run starts in saveCVCConfig. It stores the submitted configuration, builds
 * the status-updater class named in the report's view configuration, and queues a task with
 * FileServerTaskManager under a new generation id. The polling methods read that task's status by
 * generation id while the manager still holds an updater for it, and read the stored generation
 * status after that. export renders a finished run through JasperReports, splitting long row lists
 * into chunks that are saved as temporary print files. The static resource bundle and action
 * category last set by export are read by getDetailsString and exportSummaryViewReport.
 */
package com.adventnet.sym.adsm.common.webclient.fileserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskManager;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskMgmtUtil;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener;
import com.adventnet.sym.adsm.common.webclient.delegation.HDTReportListener;
import com.adventnet.sym.adsm.common.webclient.reports.JRArrayList;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileServerMgmtAction extends DispatchAction{
	
	/**
	 * Rows filled into one JasperPrint by exportSummaryViewReport before a new chunk starts. With
	 * 150000 rows the chunks hold 60001, 60001 and 29998 rows.
	 */
	private static int splitNumber = 60001;
	/**
	 * Key under which each export row holds its folder object id as a Long. It is also the id
	 * column handed to the JRDesignUtil width and band helpers.
	 */
	private static Integer FOLDER_ID = 9104;
	
	/**
	 * Report ids that manageServers compares the reportId parameter against to choose both the
	 * list tile and the permission it checks.
	 */
	private static Integer NETAPP_MANAGEMENT_ID = 8007;
	private static Integer ISILON_MANAGEMENT_ID = 8008;
	/**
	 * Bundle shared by all callers. export overwrites it with the bundle for the request locale,
	 * and getDetailsString reads it, so it stays null until export has run once.
	 */
	public static AdventNetResourceBundle rb = null;
	
	/**
	 * Created lazily; volatile lets the double-checked lock in getInstance hand a fully built
	 * object to other threads.
	 */
	private volatile static FileServerMgmtAction instance = null;
	/**
	 * Message key naming the kind of permission change. export sets it from the report id and both
	 * export paths write it into the audit record; it keeps its previous value when no branch in
	 * export matches.
	 */
	private static String actionCategory;
	
	/**
	 * Checks for null once without the lock for the common case, then again inside the lock, so
	 * two threads that both pass the first check still create only one object.
	 */
	public static FileServerMgmtAction getInstance(){
		if(instance == null )
	       {
	           synchronized(FileServerMgmtAction.class)
	           {
	        	   if(instance == null)
	               {
	                  instance = new FileServerMgmtAction();
	               }
	           }
	       }
	     return instance;
	}
	
	/**
	 * Prepares the configuration page for the report named by reportId. The action id mapped to
	 * that report decides whether the caller may see the page. The report id, its configuration
	 * view id and the default "FileServerMgmt" data model id go into request attributes for the
	 * tile. Any exception, including a missing or non-numeric reportId, sends the caller to
	 * accessDenied.
	 */
	public ActionForward loadCVC(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String tile = "permissionMgmt";
		try 
		{
			String reportIdStr = request.getParameter("reportId");
			Integer reportId = Integer.parseInt(reportIdStr);
			Long actionId = ClientUtil.getActionId(reportId);
			// A failed check only switches the forward target; the lookups and attributes below
			// still run.
			if(!ClientAuthorizationUtil.isAuthorized(request,actionId))
			{
				tile = "accessDenied"; 
			}
			Long cvcId = CVCUtil.getCVCId(reportId);
			Long cvcDataId = CVCUtil.getDefaultDataModelId("FileServerMgmt");
		    
			request.setAttribute("reportId", reportId);
			request.setAttribute("cvcId", cvcId);
			request.setAttribute("cvcDataId", cvcDataId);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			tile = "accessDenied"; 
		}
		return mapping.findForward(tile);
	}
	
	/**
	 * Picks the server list from the optional reportId parameter. With no id, the generic list is
	 * shown under the manage-file-server permission. Each of the two storage report ids checks its
	 * own permission and switches the tile, and any other id falls through to fileServerList. An
	 * unauthorized caller gets null, so nothing is forwarded.
	 */
	public ActionForward manageServers(ActionMapping mapping, ActionForm form,	HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		Integer reportId = null;
		// No try block here, so a non-numeric reportId throws NumberFormatException out of the
		// method.
		reportId = request.getParameter("reportId") != null ? Integer.parseInt(request.getParameter("reportId")) : null;
		String tile = "fileServerList";
		if(reportId == null)
		{
			if (!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.MANAGE_FILE_SERVER_ACTION_ID)) 
			{
				return null;
			}
		}
		else if(reportId.equals(NETAPP_MANAGEMENT_ID))
		{
			if (!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.MANAGE_NETAPP_SERVER_ACTION_ID)) 
			{
				return null;
			}
			tile = "netappServerList";
		}
		else if (reportId.equals(ISILON_MANAGEMENT_ID))
		{
			if (!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.MANAGE_ISILON_SERVER_ACTION_ID)) 
			{
				return null;
			}
			tile = "isilonServerList";
		}
		return mapping.findForward(tile);
	}
	
	/**
	 * Forwards to the background-task page only for callers holding the permission-management
	 * action; everyone else gets null.
	 */
	public ActionForward viewBackgroundTasks(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		if (!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.PERMISSION_MGMT_ACTION_ID)) {
			return null;
		}
		String tile = "fileServerBackground";
		
		
		
		return mapping.findForward(tile);
		
	}
	
	/**
	 * Prepares the result page for the run named by generationId. The run's stored details supply
	 * the report id and configuration data id. Without a recorded report id the caller goes to
	 * accessDenied, and only a super admin keeps the default tile. A missing or bad generationId,
	 * or any lookup failure, leads to errorPage.
	 */
	public ActionForward loadRVC(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String tile = "permissionMgmt";
		try 
		{
			String genIDstr 			= request.getParameter("generationId");
			Long generationId			= new Long(genIDstr);
			HashMap mgmtDetails 		= FileServerMgmtUtil.getMgmtDetails(generationId);
			Integer reportId	= (Integer) mgmtDetails.get("REPORT_ID");
			// The attributes are set before the super-admin check, so a denied request still
			// carries them while forwarding to accessDenied.
			if(reportId != null)
			{
				Long cvcId		= CVCUtil.getCVCId(reportId);
				Long cvcDataId 	= (Long) mgmtDetails.get("CVC_DATA_ID");
				request.setAttribute("reportId", reportId);
				request.setAttribute("cvcId", cvcId);
				request.setAttribute("cvcDataId", cvcDataId);
				if(!ClientAuthorizationUtil.isSuperAdmin(request))
				{
					tile = "accessDenied";
				}
			}
			else
			{
				tile = "accessDenied";	
			}
		} 
		catch (Exception e) 
		{
			tile = "errorPage";
			e.printStackTrace();
		}
		return mapping.findForward(tile);
	}
	
	
	public ActionForward updateMETrackCount(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		
		return null;
	}
	
	/**
	 * Writes the result-view configuration JSON for one run. The generation id maps to the report
	 * and configuration data ids. The report's view data object supplies the RVC id from its
	 * ADSMReportToRVCDataMapping row. ResultViewDataHandler then builds the JSON with the caller's
	 * login id and locale bundle, and the run-state fields are added before writing.
	 */
	public ActionForward getRVCConfig(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		PrintWriter writer			= null;
		try 
		{
			HttpSession session			= request.getSession();
			// Login id saved in the session under ADMP_SESSION_LOGIN_ID; it is passed on so the
			// configuration is built for this login.
			Long loginId 				= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String genIDstr 			= request.getParameter("generationId");
			Long generationId			= new Long(genIDstr);
			HashMap mgmtDetails 		= FileServerMgmtUtil.getMgmtDetails(generationId);
			Integer reportId	= (Integer) mgmtDetails.get("REPORT_ID");
			AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
			Long cvcDataId		 		= (Long) mgmtDetails.get("CVC_DATA_ID");
			DataObject rvcDataObject 	= ResultViewDataHandler.getRVCDataObject(reportId);
			Row reportToViewMappingrow  = rvcDataObject.getRow("ADSMReportToRVCDataMapping");
			Integer rvcDataId			= (Integer) reportToViewMappingrow.get("RVC_ID");
			JSONObject rvcJsonObject	= ResultViewDataHandler.getRVCConfigJson(reportId,rvcDataId,cvcDataId,rvcDataObject,rb,loginId);
			rvcJsonObject.put("generationId", generationId);
			// An updater still held by the task manager marks the run as in progress. Without one,
			// the stored status message and status of the finished run are copied in instead.
			if(FileServerTaskManager.getInstance().getTaskStatus(generationId)!=null){
				rvcJsonObject.put("isReportRunning", true);
			}
			else{
				HashMap genDetails = FileServerTaskMgmtUtil.getGenerationStatus(rb,generationId);
				rvcJsonObject.put("statusMessage", genDetails.get("statusMessage"));
				rvcJsonObject.put("status", genDetails.get("status"));
				rvcJsonObject.put("isReportRunning", false);
			}
			response.setContentType("application/json");
			writer = response.getWriter();
			writer.print(rvcJsonObject.toString());
		}
		catch(Exception e){
			e.printStackTrace();
			// writer is assigned only once the JSON is complete, so it is closed here only when
			// the print itself failed; other failures leave the body empty.
			if(writer!=null){
				writer.close();
			}
		}
		return null;
	}
	
	/**
	 * Starts a management run from the submitted form. CVCData is saved first to get a
	 * configuration data id. The report's view configuration names the status-updater class, and
	 * initiateMgmtTask queues the task and returns its generation id. The reply is the same view
	 * JSON getRVCConfig builds, with isReportRunning set to true.
	 */
	public ActionForward saveCVCConfig(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		PrintWriter writer			= null;
		try 
		{
			String reportIdStr			= request.getParameter("reportId");
			Integer reportId 				= Integer.parseInt(reportIdStr);
			String action				= request.getParameter("action");
			HttpSession session			= request.getSession();
			AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId 				= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String hostId				= request.getRemoteHost();
			ADMPAuthObject authObject   = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			JSONObject jsonObject		= new JSONObject(request.getParameter("CVCData"));
			// Saving must come before initiateMgmtTask, which needs both the saved data object and
			// its CVC_DATA_ID.
			DataObject cvcDataDO 		= saveCVCData(jsonObject);
			Row cvcDataRow				= cvcDataDO.getFirstRow("CVConfigurationData");
			Long cvcDataId				= (Long) cvcDataRow.get("CVC_DATA_ID");
			DataObject rvcDataObject 	= ResultViewDataHandler.getRVCDataObject(reportId);
			Row rvcDataRow		 		= rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
			String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
			// If the task is rejected, initiateMgmtTask throws, so no data model mapping is saved
			// and nothing is written to the response.
			Long generationId 			= initiateMgmtTask(loginId, reportId, action, dynamicHandlerClassName, rvcDataObject, cvcDataDO, cvcDataId, hostId, rb, authObject);
			// Links the session, login and report to the saved data id and the new generation;
			// this runs only after the task has been queued.
			CVCUtil.saveDataModelId(session.getId(),loginId,reportId,cvcDataId,generationId);
			Row reportToViewMappingrow  = rvcDataObject.getRow("ADSMReportToRVCDataMapping");
			Integer rvcDataId			= (Integer) reportToViewMappingrow.get("RVC_ID");
			JSONObject rvcJsonObject	= ResultViewDataHandler.getRVCConfigJson(reportId,rvcDataId,cvcDataId,rvcDataObject,rb,loginId);
			rvcJsonObject.put("generationId", generationId);
			rvcJsonObject.put("isReportRunning", true);
			response.setContentType("application/json");
			writer = response.getWriter();
			writer.print(rvcJsonObject.toString());
		}
		catch(Exception e){
			e.printStackTrace();
			if(writer!=null){
				writer.close();
			}
		}
		return null;
	}
	
	
	/**
	 * Adds the file servers picked on the page. The computers parameter is a JSON object whose
	 * keys are object GUIDs; its values are not read. The GUIDs go to
	 * ManageFileServerList.addFileServer with the caller's login id and remote host, and that
	 * call's JSON result is written back. Callers without the manage-file-server permission get
	 * {"isAuthorized": false}.
	 */
	public ActionForward addFileServers(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		PrintWriter writer	=	null;
		try 
		{
			JSONObject jsonObject = null;
			if (!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.MANAGE_FILE_SERVER_ACTION_ID)) {
				jsonObject = new JSONObject();
				jsonObject.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response,jsonObject);
				return null;
			}
			AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
			ArrayList<String> objectGUIDList			= new ArrayList<String>();
			// A missing or malformed computers parameter throws here; the catch below prints it
			// and the response stays empty.
			jsonObject	= new JSONObject(request.getParameter("computers"));
			Iterator it = jsonObject.keys();
			while(it.hasNext()) 
			{
				String objectGuid = (String)it.next();
				objectGUIDList.add(objectGuid);
			}
			HttpSession session			=	request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String hostId				= request.getRemoteHost();
			jsonObject		= ManageFileServerList.addFileServer(objectGUIDList, loginId,hostId, rb);
			response.setContentType("application/json");
			writer = response.getWriter();
			writer.print(jsonObject.toString());
		}
		catch(Exception e){
			e.printStackTrace();
			if(writer!=null){
				writer.close();
			}
		}
		return null;
	}
	
	/**
	 * Uses the same permission check and GUID-key parsing as addFileServers, but calls
	 * ManageFileServerList.removeFileServers and writes back the parsed request object rather than
	 * a result from the removal.
	 */
	public ActionForward removeFileServers(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		PrintWriter writer	=	null;
		try 
		{
			JSONObject jsonObject = null;
			if (!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.MANAGE_FILE_SERVER_ACTION_ID)) {
				jsonObject = new JSONObject();
				jsonObject.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response,jsonObject);
				return null;
			}
			ArrayList<String> objectGUIDList			= new ArrayList<String>();
			jsonObject	= new JSONObject(request.getParameter("computers"));
			Iterator it = jsonObject.keys();
			while(it.hasNext()) 
			{
				String objectGuid = (String)it.next();
				objectGUIDList.add(objectGuid);
			}
			HttpSession session			= request.getSession();
			Long loginId 				= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String hostId				= request.getRemoteHost();
			AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
			ManageFileServerList.removeFileServers(objectGUIDList, loginId,hostId,rb);
			response.setContentType("application/json");
			writer = response.getWriter();
			// Echoes the request's computers object, keyed by the GUIDs that were sent for
			// removal.
			writer.print(jsonObject.toString());
		}
		catch(Exception e){
			e.printStackTrace();
			if(writer!=null){
				writer.close();
			}
		}
		return null;
	}
	
	/**
	 * Stores the configuration JSON through CVCDataUtil and returns the resulting data object.
	 * Callers read CVC_DATA_ID from its first CVConfigurationData row themselves.
	 */
	private DataObject saveCVCData(JSONObject cvcData) throws Exception {
		Long cvcDataId = null;
		
		DataObject cvcDataDO = CVCDataUtil.saveCVCData(cvcData);
		Row cvcDataRow = cvcDataDO.getFirstRow("CVConfigurationData");
		cvcDataId		= (Long) cvcDataRow.get("CVC_DATA_ID");
		
		return cvcDataDO;
	} 
	
	/**
	 * Builds and queues one management task. The status-updater class is loaded by its configured
	 * name and initialized with the view data object and data id. A report generation record is
	 * added to get the generation id, and the header columns of the admin's PermissionMgmt view
	 * travel with the task. If the manager refuses the task, an Exception with message ERROR is
	 * thrown after the generation record has already been added.
	 */
	private Long initiateMgmtTask(Long loginId, Integer reportId, String action, String dynamicHandlerClassName, DataObject rvcDataObject, DataObject cvcDataDO, Long cvcDataId, String hostId, AdventNetResourceBundle rb, ADMPAuthObject authObject) throws Exception
	{
		Long generationId=0L;
		// The name comes from the CLASS_NAME column and is trimmed of surrounding whitespace. The
		// class needs a no-argument constructor reachable by reflection and must implement
		// StatusUpdater, or the load or the cast throws.
		StatusUpdater statusUpdater = (StatusUpdater)Class.forName(dynamicHandlerClassName.trim()).newInstance();
		statusUpdater.init(rvcDataObject,cvcDataId);	//initialize the dynamic status updation handler
		generationId = ReportHandler.addReportGenerationDetails(reportId,"",loginId);
		
		// The columns come from the admin login's view, so every caller's task gets the same
		// column layout.
		Long cvId = ColumnConfiguration.getCVId("PermissionMgmt", DelegationUtil.ADMIN_LOGIN_ID);
		ArrayList columnList = ColumnConfiguration.getHeaderColumnList(cvId);
		
		FileServerMgmtTask task = new FileServerMgmtTask(statusUpdater,generationId,loginId,cvcDataDO,action,columnList,reportId,hostId,rb,authObject);
		Boolean ret = FileServerTaskManager.getInstance().addTask(task,generationId);
		if(!ret){
			throw new Exception("ERROR");
		}
		return generationId;
	}
	
	/**
	 * Polled while a run is in progress; the params JSON carries generationId. While the task
	 * manager still holds an updater for that id, the updater builds the reply from the same
	 * params. Once none is held, the reply is isCompleted true together with the stored status
	 * message and status.
	 */
	public ActionForward getDynamicUpdateDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject jsonObject		= null;
		try {
			JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
			Long generationId = (long) reqJSONObject.getInt("generationId");
			StatusUpdater dynamicUpdator = FileServerTaskManager.getInstance().getTaskStatus(generationId);			
			AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
			if(dynamicUpdator==null)
			{
				jsonObject = new JSONObject();
				jsonObject.put("isCompleted",true);
				HashMap genDetails = FileServerTaskMgmtUtil.getGenerationStatus(rb,generationId);
				jsonObject.put("statusMessage", genDetails.get("statusMessage"));
				jsonObject.put("status", genDetails.get("status"));
			}
			else
			{
				jsonObject = dynamicUpdator.getJSONObject(reqJSONObject,rb);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObject.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Reports how many tasks the manager counts right now. The message stays empty at zero; for a
	 * count of 3 it is the localized running-in-background text formatted with 3.
	 */
	public ActionForward getFileServerMgmtTaskDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject jsonObject		= null;
		try {
		
			AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
			Integer currentTaskCount=FileServerTaskManager.getInstance().getCurrentTaskCount();
			String statusMessage="";
			if(currentTaskCount>0){
				statusMessage = MessageFormat.format(rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.have_tasks_running_in_background"), currentTaskCount );
			}
			jsonObject = new JSONObject();
			jsonObject.put("statusMessage",statusMessage);
			jsonObject.put("currentTaskCount", currentTaskCount);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObject.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return null;
	}
	
/**
 * Writes the background task table for the caller's login as JSON with rows and count keys. Errors
 * are printed and leave the response empty.
 */
public ActionForward getFileServerMgmtBackgroundTaskDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject jsonObject		= null;
		try {
			JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));		
			
			AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session=request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			jsonObject = getLatestBackgroundTaskListJSON(rb,loginId,reqJSONObject);
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObject.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		return null;
	}



/**
 * Reads the column layout of the admin's BackgroundTasks view and fetches tasks for the login with
 * the fixed arguments 0 and 25. rows holds one array per task and count holds the total from
 * getTotalBackgroundtaskCount. On failure the partly filled object is returned, possibly without
 * either key.
 */
private static JSONObject getLatestBackgroundTaskListJSON(AdventNetResourceBundle rb,
		Long loginId, JSONObject jsonObject) 
{
	JSONObject statusJson = new JSONObject();
	ArrayList headerColumnList = new ArrayList();
	try 
	{
		Long cvId = ColumnConfiguration.getCVId("BackgroundTasks", DelegationUtil.ADMIN_LOGIN_ID);
		headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
		
		ArrayList backgroundTaskList = FileServerTaskMgmtUtil.getBackgroundTaskList(rb,loginId,headerColumnList ,0,25);
		 
		 statusJson.put("rows",getTaskRowDetailsJSON(backgroundTaskList,headerColumnList));
		 statusJson.put("count",FileServerTaskMgmtUtil.getTotalBackgroundtaskCount());
		
		 
	}
	catch(Exception e){
		e.printStackTrace();
	}
	return statusJson;
}

/**
 * Turns each task map into a JSON array. The first cell is REPORT_GENERATION_ID, followed by one
 * cell per header column in column order. Task maps are keyed by Integer COLUMN_ID. A value found
 * there is HTML-escaped, and a missing one becomes "-". For columns 11 and 12 and a task holding
 * only 11, the row is [genId, escaped value, "-"]. A null list gives an empty array.
 */
private static JSONArray getTaskRowDetailsJSON(ArrayList backgroundTaskList, ArrayList columnList) 
{
	JSONArray rowDetails = new JSONArray();
	JSONArray row = null;
	try
	{
		for(int index=0;backgroundTaskList!=null && index<backgroundTaskList.size();index++){
			row = new JSONArray();
			HashMap hash = (HashMap) backgroundTaskList.get(index);
			row.put(hash.get("REPORT_GENERATION_ID"));
			for(int j=0;j<columnList.size();j++){
				HashMap colMap = (HashMap) columnList.get(j);
				Integer columnId = (Integer) colMap.get("COLUMN_ID");
				if(hash.containsKey(columnId)){
					// A value that is not a String throws ClassCastException; the outer catch then
					// returns the rows built up to that point.
					String value = (String) hash.get(columnId);
					row.put(ClientUtil.htmlEscape(value));
				}
				else{
					row.put("-");
				}
			}
			rowDetails.put(row);
		}	
	}
	catch(Exception ex){
		ex.printStackTrace();
	}
	return rowDetails;
}

	
	/**
	 * Stops the task for generationId. The admin login may stop any task; other logins only
	 * generations that ReportHandler confirms as theirs. No body is written in any case, and
	 * without generationId nothing happens.
	 */
	public ActionForward stopTask(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		try{
			if(request.getParameter("generationId")!=null){
				Long generationId = Long.valueOf(request.getParameter("generationId"));
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				// The login id comes straight from the session; if it is missing, equals throws
				// and the catch below prints the error.
				if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !ReportHandler.isAuthorizedGenerationId(generationId, loginId)){
					return null;
				}
				FileServerTaskManager.getInstance().stopTask(generationId);		
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Loads one folder's permission list for display. The permission object type comes from the
	 * CVCPermissionConfig row of the configuration named by cvcId. Only the first key of the
	 * folderPath JSON object is used as the path. When isCopyFolderPermission is true, the
	 * configuration and inputIndex are added and the newPermissionField tile is used. Errors are
	 * printed and the forward still happens, possibly without permissionProps.
	 */
	public ActionForward getFolderPermission(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String tile = "viewFolderPermission";
		try{ 
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String isCopyFolderPermissionStr = request.getParameter("isCopyFolderPermission");
			// Boolean.valueOf yields true only for a case-insensitive "true"; anything else, and
			// an absent parameter, count as false.
			Boolean isCopyFolderPermission = (isCopyFolderPermissionStr !=null) ? Boolean.valueOf(isCopyFolderPermissionStr).booleanValue() : false;
			String cvcIdStr = request.getParameter("cvcId");
			Long cvcId = Long.parseLong(cvcIdStr);
			DataObject dataObj = CVCUtil.getCVConfiguration(cvcId);
			Row permissionConfig = dataObj.getFirstRow("CVCPermissionConfig");
			String permObjectType = (String)permissionConfig.get("PERM_OBJECT_TYPE");
			String folderPathJSONStr = request.getParameter("folderPath");
			JSONObject folderPathJSON = new JSONObject(folderPathJSONStr);
			ArrayList permissionProps = new ArrayList();
			String includeInherited = request.getParameter("includeInherited");
			// Inherited entries are included only when includeInherited is "true" in any case.
			boolean isIncludeInherited = includeInherited != null && includeInherited.equalsIgnoreCase("true");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Iterator it = folderPathJSON.keys();
			// With more than one key, which path is used depends on the JSON object's key
			// iteration order.
			if(it.hasNext()) {
				String folderPath = (String)it.next();
				// The server that owns the folder is resolved from the path itself and exposed to
				// the tile.
				request.setAttribute("serverName", FileServerMgmtUtil.getServerForFolder(folderPath));
				permissionProps = FileServerMgmtUtil.getFolderPermissions(request,folderPath,loginId,rb,isIncludeInherited,permObjectType,false,isCopyFolderPermission);
			}
			request.setAttribute("permissionProps", permissionProps);
			if(isCopyFolderPermission != null  && isCopyFolderPermission) {
				request.setAttribute("dataObj", dataObj);
				request.setAttribute("inputIndex", request.getParameter("inputIndex"));
				tile = "newPermissionField";
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}	
		return mapping.findForward(tile);
	}
	
	
	/**
	 * Parses selectedList as a JSON array, lets FileServerMgmtUtil turn it into the
	 * SelectedFolders attribute, and forwards to selectedFoldersView. Parse errors propagate,
	 * since nothing is caught here.
	 */
	public ActionForward getSelectedFolderView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String selectedList=request.getParameter("selectedList");
		JSONArray jsonArray=new JSONArray(selectedList);
		request.setAttribute("SelectedFolders",FileServerMgmtUtil.getSelectedFoldersList(jsonArray));
		return mapping.findForward("selectedFoldersView");
	}
	
	/**
	 * Saves CVCData the same way saveCVCConfig does but queues no task. It only returns the new
	 * cvcDataId so a preview can refer to the stored configuration.
	 */
	public ActionForward getCVCDataIdForPreview(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter writer	=	null;
		try {
			JSONObject jsonObject		= new JSONObject(request.getParameter("CVCData"));
			DataObject cvcDataDO 		= saveCVCData(jsonObject);
			Row cvcDataRow				= cvcDataDO.getFirstRow("CVConfigurationData");
			Long cvcDataId				= (Long) cvcDataRow.get("CVC_DATA_ID");
			JSONObject rvcJsonObject	= new JSONObject();
			rvcJsonObject.put("cvcDataId", cvcDataId);
			response.setContentType("application/json");
			writer = response.getWriter();
			writer.print(rvcJsonObject.toString());			
		}
		catch(Exception e){
			e.printStackTrace();
			if(writer!=null){
				writer.close();
			}
		}
		return null;
	}
	
	
	/**
	 * Shows the outcome for one folder input. Under the localized permission label, the
	 * modification results hold a table from error code to result entries. All entries are merged
	 * into one list for the result tile along with folderName. Nothing is caught, so a bad inputId
	 * or a missing label entry raises out of the method.
	 */
	public ActionForward getDetailedMgmtResult(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) 
	{
		String folderInputIdStr = request.getParameter("inputId");
		Long folderInputId = Long.valueOf(folderInputIdStr);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		ArrayList<Properties> resultProps =  new ArrayList<Properties>();
		HashMap resultHash = FileServerMgmtUtil.getModificationResults(folderInputId,rb,false);
		// The table is keyed by localized text, so this lookup uses the same bundle that was
		// passed to getModificationResults.
		Hashtable<Long,ArrayList<Properties>> result = (Hashtable)resultHash.get(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission"));
		Iterator<Long> resultKeys = result.keySet().iterator();
		Long errorCode;
		// Entries come out grouped by error code, and the groups follow the Hashtable's iteration
		// order, not any numeric order.
		while(resultKeys.hasNext()) {
			errorCode = resultKeys.next();
			resultProps.addAll(result.get(errorCode));
		}
		request.setAttribute("result", resultProps);
		request.setAttribute("folderName", resultHash.get("folderName"));
		return mapping.findForward("result");
	}
	
	/**
	 * Fetches the groups that getGroupsWithSamePermission returns for uniqueId, using the
	 * session's auth object and login, and forwards them to the groupList tile. On failure the
	 * error is printed and the tile is shown without the attribute.
	 */
	public ActionForward getGroupsWithSamePermission(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			String uniqueIdStr =  request.getParameter("uniqueId");
			Long uniqueId = Long.valueOf(uniqueIdStr);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Hashtable<String,Properties> groupList = FileServerMgmtUtil.getGroupsWithSamePermission(uniqueId,authObject,loginId,rb);
			request.setAttribute("groupList", groupList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("groupList");
	}
	
	/**
	 * Tells whether the keys of fileServerList cover every stored file server. It asks for
	 * ADSMFileServers rows whose GUID is not among the keys, and any such row means not everything
	 * is selected. With stored A, B and C and keys A and C, B remains, so the answer is false.
	 */
	public ActionForward isAllFileServersSelected(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response){
		PrintWriter writer	=	null;
		JSONObject jsonObj = new JSONObject();
		String fileServerListJSONStr = request.getParameter("fileServerList");
		try {
			JSONObject fileServerList = new JSONObject(fileServerListJSONStr);
			ArrayList<String> fileServers = new ArrayList<String>();
			String objGUID;
			Iterator itC = fileServerList.keys();
			while(itC.hasNext()) {
				objGUID = (String)itC.next();
				fileServers.add(objGUID);
			}
			// An empty selection answers false without a lookup, even when no servers are stored.
			if(fileServers.size()>0) {
				// 9 is the NOT_IN comparator: file servers outside the selection
				Criteria c = new Criteria(Column.getColumn("ADSMFileServers", "OBJECT_GUID"),StrUtil.getStringArray(fileServers),9);
				DataObject dO = ManageFileServerList.getFileServersDataObject();
				// getRows applies the criterion to the rows of the full server data object that
				// was just fetched.
				Iterator itS = dO.getRows("ADSMFileServers",c);
				if(itS.hasNext()) {
					jsonObj.put("isAllSelected", false);
				}
				else {
					jsonObj.put("isAllSelected", true);
				}	
			}
			else {
				jsonObj.put("isAllSelected", false);
			}	
 			response.setContentType("application/json");
			writer = response.getWriter();
			writer.print(jsonObj.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Writes nothing and returns null, so the dispatcher forwards nowhere.
     */
    public ActionForward updateOpertaion(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        return null;
    }
    
	/**
	 * JSON form of the dispatch method with the same name. It does the same lookup, but the group
	 * table is converted with FcJSONUtility and written as {"groupList": ...} instead of being
	 * forwarded. It lacks the dispatch signature, so it is called directly.
	 */
	public void getGroupsWithSamePermission(HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			JSONObject responseObj = new JSONObject();
			String uniqueIdStr =  request.getParameter("uniqueId");
			Long uniqueId = Long.valueOf(uniqueIdStr);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Hashtable groupList = FileServerMgmtUtil.getGroupsWithSamePermission(uniqueId,authObject,loginId,rb);
			responseObj.put("groupList",FcJSONUtility.mapToJSONObject(groupList));
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Exports a finished run. The report id picks the description, the audit category and the
     * permission to check. Callers other than the admin need that permission and ownership of the
     * generation, or they are forwarded to 403Error. pdf and html go through
     * exportSummaryViewReport. Every other type is built here as one flat list. A swap-file
     * virtualizer keeps filled pages on disk and is cleaned up in finally.
     */
    public ActionForward export(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	JRSwapFileVirtualizer virtualizer = null;
    	try{
    		String generationId = request.getParameter("generationId");
    		HttpSession session = request.getSession();		
    		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        	Locale locale = request.getLocale();
        	// Overwrites the shared static bundle that getDetailsString reads later.
        	rb = ResourceBundleMgr.getInstance().getBundle(locale);
        	
        	String productHome = System.getProperty("product.home");
    		if(productHome == null)
    		{
    			productHome = System.getProperty("server.home");
    		}
    		
	    	Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			String reportFileName;			
			String basepathForFile= request.getSession().getServletContext().getRealPath("/");

	        String reportName = "";
	        String reportType = request.getParameter("reportType");
			HashMap inputParams = new HashMap();
			// Falls back to the general permission-management action when the id matches none of
			// the four branches below.
			Long actionId = DelegationUtil.PERMISSION_MGMT_ACTION_ID;
			if(reportId.equals(ReportsUtil.MODIFY_FOLDER_PERMISSIONS_REPORT_ID)){
				inputParams.put("desc", rb.getString("admp.mgmt.fileserver.mgmtdesc.add_modify_permission"));
			actionCategory="admp.mgmt.fileserver.mgmtname.modify_permission";
				actionId = DelegationUtil.MODIFY_FOLDER_PERMISSION_MGMT_ACTION_ID;
			}else if(reportId.equals(ReportsUtil.REMOVE_FOLDER_PERMISSIONS_REPORT_ID)){
				inputParams.put("desc", rb.getString("admp.mgmt.fileserver.mgmtdesc.remove_permission"));
			   actionCategory="admp.mgmt.fileserver.mgmtname.remove_permission";
				actionId = DelegationUtil.REMOVE_FOLDER_PERMISSION_MGMT_ACTION_ID;
			}else if(reportId.equals(ReportsUtil.MODIFY_SHARE_PERMISSIONS_REPORT_ID)){
				inputParams.put("desc", rb.getString("admp.mgmt.fileserver.mgmtdesc.add_modify_share_permission"));
			actionCategory="admp.mgmt.fileserver.mgmtname.modify_share_permission";
				actionId = DelegationUtil.MODIFY_SHARE_PERMISSION_MGMT_ACTION_ID;
			}else if(reportId.equals(ReportsUtil.REMOVE_SHARE_PERMISSIONS_REPORT_ID)){
				inputParams.put("desc", rb.getString("admp.mgmt.fileserver.mgmtdesc.remove_share_permission"));
			actionCategory="admp.mgmt.fileserver.mgmtname.remove_share_permission";
				actionId = DelegationUtil.REMOVE_SHARE_PERMISSION_MGMT_ACTION_ID;
			}
			if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				// A null session login id throws at the equals above, and a bad generationId
				// throws at parseLong; both end in the catch with no response.
				if(!(ClientAuthorizationUtil.isAuthorized(request, actionId) && ReportHandler.isAuthorizedGenerationId(Long.parseLong(generationId), loginId))){
					return new ActionForward("/403Error.do");
				}
			}
			
	        String jasperDir = basepathForFile + "jasperreports" + File.separator + "jasper" + File.separator;
			// Swap storage lives in the webapp's jasperreports/jasper folder with 1024-byte blocks
			// that grow 100 at a time. The virtualizer keeps up to 100 pages in memory and owns
			// the swap file, so cleanup removes it.
			JRSwapFile swapFile = new JRSwapFile(jasperDir, 1024, 100);
        	virtualizer = new JRSwapFileVirtualizer(100, swapFile, true);
        	reportFileName = basepathForFile + "jasperreports" + File.separator + "jrxml" + File.separator + "MasterReportDesign.xml";
    		reportName = rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt");    		
        	inputParams.put("title", rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"));
        	
	        inputParams.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
	        Date date = new Date();
	        String genTime = DateTimeUtil.getDateFormat(loginId).format(date); 
	        inputParams.put("date", genTime);
	        
	        // Any type other than pdf or html, compared without case, takes this single-report
	        // path; a missing reportType throws here.
	        if(!reportType.equalsIgnoreCase("pdf") && !reportType.equalsIgnoreCase("html")){
				ArrayList attributeList = FileServerMgmtUtil.getAttributeListForStandardReport(reportId);
				boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
				AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);
				
				reportFileName = request.getSession().getServletContext().getRealPath("/") + "jasperreports" + File.separator + "jrxml" + File.separator + "showAllUsersReport.xml";
				JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
				reportFileName = "FSMReport";
				request.setAttribute("reportFileName",reportFileName);
				ArrayList list=new ArrayList();
				// getExportData fills list in place with one entry per exported row. The count
				// taken from it is reported to the audit.
				FileServerMgmtUtil.getExportData(Long.parseLong(generationId),attributeList,new Hashtable(),list,reportType,rb);
				Integer count=list.size();
				
				ReportJRDataSource dataSource=new ReportJRDataSource(list,new Hashtable(),showSerialNo,ReportExportUtil.STARTING_SERIAL_NUMBER,reportType);
				// The bands are aligned and the title font is set before the widths are computed
				// and the header and detail bands are filled.
				JRFieldDesignUtil.alignBands(reportType,jasperDesign,inputParams);
				JRFieldDesignUtil .setPDFFontForPageHeaderTitleBand(reportType,jasperDesign,locale,loginId);
				JRDesignBand headerBand=(JRDesignBand)jasperDesign.getColumnHeader();
				JRDesignBand detailBand=(JRDesignBand)jasperDesign.getDetail();
				Hashtable exportParams = JRFieldDesignUtil.exportSettings();
		        int pageColumnWidth = jasperDesign.getColumnWidth();
		        boolean flexWidth = true; 
				String fixedExportWidth = (String)exportParams.get("FIXED_EXPORT_WIDTH");
				// When FIXED_EXPORT_WIDTH is "TRUE", the column width comes from the export
				// settings instead of the template.
				if(fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")){
					flexWidth = false;
					pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
				}
				Hashtable columnWidths = new Hashtable();
				columnWidths = JRDesignUtil.calculateWidthForAuditReport(attributeList,list,new Hashtable(),reportType,"summary",FOLDER_ID,true,false);
				
				// maxColumnWidth is removed so only per-column widths remain. With 500 and four
				// columns left, the width becomes 500 + 5 * 2 = 510 and the page width 570.
				Integer widthValue = (Integer)columnWidths.remove("maxColumnWidth");
	            if(widthValue!=null){
	            	pageColumnWidth  = widthValue+((columnWidths.size()+1)*2);
		        	 jasperDesign.setColumnWidth(pageColumnWidth);
		        	 jasperDesign.setPageWidth(pageColumnWidth+60);
	            }
				JRDesignUtil.fillBand(columnWidths,jasperDesign,headerBand,detailBand,attributeList,reportType,null,0,rb,loginId,showSerialNo,locale);
				
				// The design is compiled only after all bands are filled, because changes made
				// later would not reach the compiled report.
				JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
				inputParams.put("title", rb.getString("admp.mgmt.fileserver.sub_heading.permission_mgmt"));
				inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
				inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
				inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
				inputParams.put("date", DateTimeUtil.getDateFormat(loginId).format(new Date()));
				JasperPrint print=JasperFillManager.fillReport(jasperReport,inputParams,dataSource);
				// Writes the filled print to the response as FSMReport, then audits the export
				// with the row count.
				ReportExportUtil.exportReport(reportType,request,response,print,reportFileName,loginId);
				
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId),
						request.getRemoteAddr(), "admp.mgmt.fileserver.sub_heading.permission_mgmt", actionCategory, reportId, "-", Boolean.FALSE, "FSMReport", reportType.toLowerCase(), "-", count);
	        }
	        else{
	        	ArrayList attributeList = FileServerMgmtUtil.getAttributeList(FileServerMgmtUtil.ATTRIBUTE_IDS_SUMMARY);
	        	// inputParams already carries the virtualizer, description, title and date, which
	        	// the summary and details fills use.
	        	exportSummaryViewReport(reportFileName,reportType,attributeList, reportName, inputParams,null,loginId,response,request,Long.parseLong(generationId));
	        }
	            
    	 }catch (Exception e) {
            e.printStackTrace();
        }
        finally{
        	if(virtualizer != null){
        		virtualizer.cleanup();
        	}
        }
        return null;
    }
    
    /**
     * Builds the summary-with-details export used for pdf and html. It first fills a summary
     * report of one row per folder in chunks of splitNumber rows. Then, for each folder, it fills
     * a details report from that folder's entries. Every filled print is saved under
     * webapps/adsm/temp as FSMDetails-uuid-k.jrprint, with k counting up in fill order.
     * HDTAuditReportListener exports the file list, the export is audited, and finally the temp
     * files are deleted. It returns true whether or not an exception occurred.
     */
    private static boolean exportSummaryViewReport(String reportFileName,String format,ArrayList attributelist,String reportName, HashMap inputs,String filePath,Long loginId,HttpServletResponse response,HttpServletRequest request,Long generationId) {
    	String reportType = "summary";
    	int k = 0;
    	String tempFileId = UUID.randomUUID().toString();
        boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
        Locale locale = I18NUtil.getDefaultLocale(loginId);
        int AddToPgNumber = 0;
        if(request != null){
        	// When a request is given, its locale replaces the login's default locale for the
        	// bundle and fonts.
        	locale = I18NUtil.getDefaultLocale(request);
        }
        Integer reportId = Integer.parseInt(request.getParameter("reportId"));
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // Sets the listener's static bundle to this locale before auditReportExporterWithHugeData
        // runs.
        HDTAuditReportListener.rb = rb;
        JRArrayList summaryViewPrintList = new JRArrayList();
        try {
        	reportName = rb.getString(reportName);
            reportFileName="MasterReportDesign.xml";
        	String productHome = System.getProperty("product.home");
    		if(productHome == null)
    		{
    			productHome = System.getProperty("server.home");
    		}
        	// Templates and temp files resolve under product.home, or server.home when that is
        	// unset, rather than the servlet context path that export uses.
        	String basepath = productHome + File.separator + "webapps" + File.separator + "adsm" + File.separator;
        	reportFileName =basepath+"jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
        	File folder =new File(basepath+"temp");
        	folder.mkdirs();
        	
            ArrayList detailsPrintList = new ArrayList();

            ArrayList resultList = new ArrayList();
            Hashtable detailsListHash = new Hashtable();
            FileServerMgmtUtil.getExportData(generationId,attributelist,detailsListHash,resultList,format,rb);  
            ArrayList summaryResultForDataSource = new ArrayList();
            // Each row is cloned so that changing its folder cell leaves resultList untouched; the
            // details loop below still reads the Long folder id from there. Rows whose folder has
            // no details get "JR_PAGE_ANCHOR_0_1" in place of the id.
            for (int i = 0; i < resultList.size(); i++) {
            	Hashtable SummaryRow= (Hashtable)resultList.get(i);
            	SummaryRow	= (Hashtable)SummaryRow.clone();
            	Long objid = (Long)SummaryRow.get(FOLDER_ID);
            	ArrayList detailsList = (ArrayList)detailsListHash.get(objid);
            	if(detailsList.size() == 0){
            		SummaryRow.put(FOLDER_ID,"JR_PAGE_ANCHOR_0_1");
            	}
            	summaryResultForDataSource.add(SummaryRow);
            }
            JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
            HDTReportListener.setPDFFontForTitleBand(format,jasperDesign,locale,loginId);
            reportFileName = "FSMReport";
			// Formats containing pdf or html keep pagination on for the summary fill.
			if(format.toLowerCase().indexOf("pdf")!=-1 || format.toLowerCase().indexOf("html")!=-1)
            {
            	inputs.put("IS_IGNORE_PAGINATION", false);
			}
        	JRDesignBand headerBand=(JRDesignBand)jasperDesign.getColumnHeader();
			JRDesignBand detailBand=(JRDesignBand)jasperDesign.getDetail();
			Hashtable columnWidths = new Hashtable();
			columnWidths  = JRDesignUtil.calculateWidthForAuditReport(attributelist,summaryResultForDataSource,new Hashtable(),format,reportType,FOLDER_ID,true,false);
			// With no column widths, the detail band gets the no-data layout and the summary is
			// filled once without a data source.
			if(columnWidths.isEmpty()) {
				JRDesignUtil.fillNoDataBand(jasperDesign,detailBand,format,rb,locale);
			}
			else {
				JRDesignUtil.fillBandForAuditReport(columnWidths,jasperDesign,headerBand,detailBand,attributelist,format,null,0,rb,loginId,reportType,showSerialNo,false,locale,FOLDER_ID,true);
			}
       
        	JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			
			
            inputs.put("title", reportName);
            inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            if(!columnWidths.isEmpty()){
            	// startindex is 1-based and is also handed to the data source as the first serial
            	// number. Each chunk covers indexes startindex-1 up to toIndex-1 exclusive, with
            	// toIndex clamped to size+1, so the last chunk ends at the final row.
            	for (int startindex = 1; startindex <= summaryResultForDataSource.size();) { 
            		Hashtable inputParams=new Hashtable();
            		inputs.put("AddToPgNumber", AddToPgNumber);
            		int toIndex = startindex + splitNumber;
            		if(toIndex > summaryResultForDataSource.size()){
            			toIndex =  summaryResultForDataSource.size()+1;
            		}              
            	
            		List sublist = summaryResultForDataSource.subList(startindex-1, toIndex-1);
            		ArrayList summaryResultForDataSourceSublist= new ArrayList(sublist.size());
            		summaryResultForDataSourceSublist.addAll(sublist);

            		ReportJRDataSource dataSource = new ReportJRDataSource(summaryResultForDataSourceSublist,inputParams,showSerialNo,startindex,reportType);
            		JasperPrint print = JasperFillManager.fillReport(jasperReport,inputs,dataSource);
            		// AddToPgNumber sums the pages filled so far, and the next fill receives it.
            		// If the first chunk fills 40 pages, the second is told 40 pages come before
            		// it.
            		AddToPgNumber = AddToPgNumber + print.getPages().size();
            		startindex = startindex + splitNumber;
            		checkFolderExist(basepath+"temp");
            		// The shared random id keeps concurrent exports apart. k keeps files in fill
            		// order, which is the order the exporter receives them.
            		JRSaver.saveObject(print,basepath + "temp"+ File.separator+"FSMDetails-"+tempFileId+"-"+k+".jrprint");
            		summaryViewPrintList.add(basepath + "temp"+ File.separator+"FSMDetails-"+tempFileId+"-"+k+".jrprint");
            		k++;
            	}
            }
            else{
            	JasperPrint print = JasperFillManager.fillReport(jasperReport,inputs);
        		AddToPgNumber = AddToPgNumber + print.getPages().size();
        		checkFolderExist(basepath+"temp");
        		JRSaver.saveObject(print,basepath + "temp"+ File.separator+"FSMDetails-"+tempFileId+"-"+k+".jrprint");
        		summaryViewPrintList.add(basepath + "temp"+ File.separator+"FSMDetails-"+tempFileId+"-"+k+".jrprint");
            }
            String RepDetails=basepath+"jasperreports" + File.separator + "jrxml" + File.separator + "SummaryReportWithRewind.xml";
			JasperDesign jasperDes = JRXmlLoader.load(RepDetails);
            JRDesignBand detailsBand=(JRDesignBand)jasperDes.getDetail();
			JRDesignBand columnHeaderBand=(JRDesignBand)jasperDes.getColumnHeader();
			HDTReportListener.setPDFFontForTitleBand(format,jasperDes,locale,loginId);
			// For pdf, every text field in the details template's detail and summary bands gets a
			// 9-point Arial_normal font built from the locale's PDF exporter font.
			if(format.toLowerCase().indexOf("pdf")!=-1)
			{
				JRFont reportPDFFont = JRFieldDesignUtil.getPDFExporterFont(locale,loginId);		
				JRDesignReportFont normalFont  = JRFieldDesignUtil.getJRDesignReportFont("Arial_normal" ,reportPDFFont, 9, false, false);
				if(jasperDes.getDetail() != null) {
					JRDesignBand subDetailBand = (JRDesignBand)jasperDes.getDetail();
					JRElement elements1[] = subDetailBand.getElements();
					for(int i1=0;i1<elements1.length;i1++) {
						if(elements1[i1] instanceof JRDesignTextField){
							((JRDesignTextField)elements1[i1]).setFont(normalFont);
						}
					}
				}
				if(jasperDes.getSummary()!=null){
					JRDesignBand summaryBand = (JRDesignBand)jasperDes.getSummary();
					JRElement elements1[] = summaryBand.getElements();				
					for(int i1=0;i1<elements1.length;i1++) {
						if(elements1[i1] instanceof JRDesignTextField){
							((JRDesignTextField)elements1[i1]).setFont(normalFont);
						}
					}
				}
			}
			ArrayList detailsAttributeList = new ArrayList();
			// The folder-permission modification report uses the summary detail attributes; every
			// other report uses the standard set.
			if(reportId.equals(ReportsUtil.MODIFY_FOLDER_PERMISSIONS_REPORT_ID)) {
				detailsAttributeList = FileServerMgmtUtil.getAttributeList(FileServerMgmtUtil.DETAIL_ATTRIBUTE_IDS_SUMMARY);
			}
			else {
				detailsAttributeList = FileServerMgmtUtil.getAttributeList(FileServerMgmtUtil.DETAIL_ATTRIBUTE_IDS_STANDARD);
			}
			// Widths are computed from an empty row list, so only the attribute definitions shape
			// the details columns.
			columnWidths  = JRDesignUtil.calculateWidthForAuditReport(detailsAttributeList,new ArrayList(),new Hashtable(),format,reportType,FOLDER_ID,false,false);
			if(!columnWidths.isEmpty()){
				JRDesignUtil.fillBandForAuditReport(columnWidths,jasperDes,columnHeaderBand,detailsBand,detailsAttributeList,format,null,0,rb,loginId,reportType,false,false,locale,FOLDER_ID,false);			
			}
			JasperReport jasperRep = JasperCompileManager.compileReport(jasperDes);
	
			// Walks resultList in the same order the summary rows were filled, so the details
			// prints follow the summary pages folder by folder.
			for (int i = 0; i < resultList.size(); i++) {
                Hashtable SummaryRow= (Hashtable)resultList.get(i);
                Long objid = (Long)SummaryRow.get(FOLDER_ID);
                ArrayList detailsList = (ArrayList)detailsListHash.get(objid);
                JasperReport jReport = jasperRep;
                if(SummaryRow != null){
    				// The ObjectName parameter takes the row's cell under key 9102; the localized
    				// labels below are put again on each pass because inputs is one shared map.
    				inputs.put("ObjectName" ,SummaryRow.get(new Integer(9102)));
    			}
    			inputs.put("TechName", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.technician_name"));
    			inputs.put("ActName", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_name"));
    			inputs.put("ObjName", rb.getString("admp.mgmt.user_mgmt.photo_mgmt.photo_folder"));    			
    			inputs.put("ActTime", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_time"));
    			inputs.put("summaryView", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view").toLowerCase());
    			inputs.put("AttribName", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_name"));
				inputs.put("AttribValue", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.attribute_value"));        			
				inputs.put("account", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_account"));
				inputs.put("permission", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission"));
				inputs.put("appliesTo", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_applies_to"));
				inputs.put("type", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type"));
				inputs.put("status", rb.getString("admp.mgmt.fileserver.perm_mgmt.status"));
                inputs.put("Description", rb.getString("admp.reports_export.pageheader.description"));
                inputs.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
                inputs.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
                inputs.put("ObjectId", Long.toString(objid.longValue()));
                // A folder with no details produces no print at all, which matches the anchor
                // placed in its summary row.
                for (int startindex = 1; startindex <= detailsList.size();) {
                	inputs.put("AddToPgNumber", AddToPgNumber);
                	int toIndex = startindex + splitNumber;
                	if(toIndex > detailsList.size()){
                		toIndex = detailsList.size()+1;
                	}              

                	List sublist = detailsList.subList(startindex-1, toIndex-1);
                	ArrayList summaryResultForDataSourceSublist= new ArrayList(sublist.size());
                	summaryResultForDataSourceSublist.addAll(sublist);
               
                	ReportJRRewindableDataSource datasrc= new ReportJRRewindableDataSource(summaryResultForDataSourceSublist);
                	JasperPrint jrPrintObject= JasperFillManager.fillReport(jReport,inputs,datasrc);
                	// Page numbering carries on from the summary pages and earlier folders, so
                	// every saved print knows its starting page.
                	AddToPgNumber = AddToPgNumber + jrPrintObject.getPages().size();
                	startindex = startindex + splitNumber;
                	JRSaver.saveObject(jrPrintObject,basepath + "temp"+ File.separator+"FSMDetails-"+tempFileId+"-"+k+".jrprint");
                	summaryViewPrintList.add(basepath + "temp"+ File.separator+"FSMDetails-"+tempFileId+"-"+k+".jrprint");
                	k++;
                }
        	}
    		summaryViewPrintList.addAll(detailsPrintList);
		    // The listener receives the summary chunk files followed by each folder's details
		    // files, in the order they were saved.
		    HDTAuditReportListener.auditReportExporterWithHugeData(summaryViewPrintList,format,reportFileName,filePath,response,request,locale,loginId);
		    DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId),
		 		request.getRemoteAddr(), "admp.mgmt.fileserver.sub_heading.permission_mgmt", actionCategory, reportId, "-", Boolean.FALSE, "FSMReport", format, "-", resultList.size());

		} catch (Exception ex) {
            ex.printStackTrace();
            return true;
		}
        finally{
        	// Runs even after a failed export, so temp .jrprint files from a partial run are still
        	// removed.
        	summaryViewPrintList.deleteJRFiles();
        }
        
        return true;
    }
    
    
    /**
     * Returns the localized view-details label when objId parses as a long, and the empty string
     * otherwise. "42" gives the label, while "abc" or null gives "". It reads the static bundle
     * last set by export.
     */
    public static String getDetailsString(String objId){
		try{
			Long.valueOf(Long.parseLong(objId));
		}
		catch(Exception e){
			return "";
		}
		return rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.view_details"); 		
	}
    
    /**
     * Creates the directory with mkdir, which builds only the last level, so the parent must
     * already exist. exportSummaryViewReport creates the temp folder with mkdirs before calling
     * this, and failures here are only printed.
     */
    private static void checkFolderExist(String dirName){
	try{
		File dir = new File(dirName );
		if(!dir.exists()){
			dir.mkdir();
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	}
	
	
}
