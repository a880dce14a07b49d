package com.adventnet.sym.adsm.common.webclient.fileserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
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

/**
 *
 * Action Class for DFS Server Management
 * 
 */
public class DFSServerMgmtAction extends DispatchAction{

	private Logger logger = Logger.getLogger(DFSServerMgmtAction.class.getName());

	/**
	 * The double-checked locking in getInstance relies on this being volatile, so a thread that
	 * sees a non-null instance also sees it fully constructed.
	 */
	private static volatile DFSServerMgmtAction instance = null;

	/*
	 * Both instance variable and the getInstance() method is to make this as
	 * Singleton class.
	 */
	public static DFSServerMgmtAction getInstance() {
		if (instance == null) {
			synchronized (DFSServerMgmtAction.class) {
				// Checked again under the lock so two threads that both passed the first check do
				// not each create an instance.
				if (instance == null) {
					instance = new DFSServerMgmtAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Action method to load the CVC of a report.
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	public ActionForward loadCVC(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		String tile = "permissionMgmt";
		try{
			String reportIdStr = request.getParameter("reportId");
			// parseInt throws on a missing or non-numeric reportId; the catch below turns that
			// into accessDenied.
			Integer reportId = Integer.parseInt(reportIdStr);
			Long actionId = ClientUtil.getActionId(reportId);
			// The required permission is the action id mapped to the requested report, not a fixed
			// one.
			if(!ClientAuthorizationUtil.isAuthorized(request,actionId)){//checking authorization
				tile = "accessDenied";
			}
			Long cvcId = CVCUtil.getCVCId(reportId);
			Long cvcDataId = CVCUtil.getDefaultDataModelId("FileServerMgmt");
			request.setAttribute("reportId", reportId);
			request.setAttribute("cvcId", cvcId);
			request.setAttribute("cvcDataId", cvcDataId);
		}catch(Exception e){
			e.printStackTrace();
			tile = "accessDenied";
		}
		return mapping.findForward(tile);
	}

	/**
	 * Action method to List Servers.
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	public ActionForward manageServers(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.MANAGE_DFS_SERVER_ACTION_ID)){//checking authorization
			// Returning null sends no forward, so an unauthorized request gets an empty response.
			return null;
		}
		String tile = "dfsServerList";
		return mapping.findForward(tile);
	}

	/**
	 * Action method to View Background Task status.
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	public ActionForward viewBackgroundTasks(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		String tile = "fileServerBackground";
		return mapping.findForward(tile);
	}

	/**
	 * Action method to retrieve Results.
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	public ActionForward loadRVC(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{

		String tile = "permissionMgmt";

		try{
			//Retrieve management details of the generation
			String genIDstr = request.getParameter("generationId");
			// A missing or non-numeric generationId throws here and leads to errorPage, not
			// accessDenied.
			Long generationId = new Long(genIDstr);
			HashMap mgmtDetails = FileServerMgmtUtil.getMgmtDetails(generationId);
			Integer reportId = (Integer)mgmtDetails.get("REPORT_ID");
			// A generation with no REPORT_ID in its management details is treated as not viewable.
			if(reportId!=null) {
				Long cvcId = CVCUtil.getCVCId(reportId);
				Long cvcDataId = (Long)mgmtDetails.get("CVC_DATA_ID");
				request.setAttribute("reportId", reportId);
				request.setAttribute("cvcId", cvcId);
				request.setAttribute("cvcDataId", cvcDataId);
				// Check if user is authorized to view the Result
				if(!ClientAuthorizationUtil.isSuperAdmin(request)) {// Only for super admin
					tile = "accessDenied";
				}
			}
			else{
				tile = "accessDenied";
			}			
		}catch(Exception e){
			tile = "errorPage";
			e.printStackTrace();
		}
		return mapping.findForward(tile);
	}

	public ActionForward updateMETrackCount(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		return null;
	}

	/**
	 * Action method to add file servers
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward addFileServers(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		PrintWriter writer = null;
		try{
			JSONObject jsonObject = null;
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.MANAGE_DFS_SERVER_ACTION_ID)){//checking authorization
				jsonObject = new JSONObject();
				jsonObject.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response,jsonObject);
				return null;
			}
			ResourceBundleMgr.getInstance().getBundle(request);
			ArrayList<String> uniqueIdList = new ArrayList<String>();
			// Only the keys of the uniqueId JSON object are used as ids; the values are ignored.
			jsonObject = new JSONObject(request.getParameter("uniqueId"));
			Iterator it = jsonObject.keys();
			while(it.hasNext()){
				String objectGuid = (String) it.next();
				uniqueIdList.add(objectGuid);
			}
			// The client receives the JSON built by addFileServer, not the request data.
			jsonObject = ManageDFSNamespaceList.addFileServer(uniqueIdList);
			response.setContentType("application/json");
			writer = response.getWriter();
			writer.print(jsonObject.toString());
		}catch (Exception e) {
			e.printStackTrace();
			// The writer is closed only on failure. If the failure came before getWriter, nothing
			// has been written.
			if(writer != null){
				writer.close();
			}
		}
		return null;
	}

	/**
	 * Action method to remove file servers
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward removeFileServers(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		PrintWriter writer = null;
		try{
			JSONObject jsonObject = null;
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.MANAGE_DFS_SERVER_ACTION_ID)){//checking authorization
				jsonObject = new JSONObject();
				jsonObject.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response,jsonObject);
				return null;
			}

			ArrayList<String> objectGUIDList = new ArrayList<String>();
			jsonObject = new JSONObject(request.getParameter("computers"));
			Iterator it = jsonObject.keys();
			while(it.hasNext()){
				String objectGuid = (String) it.next();
				objectGUIDList.add(objectGuid);
			}
			ManageDFSNamespaceList.removeFileServers(objectGUIDList);
			response.setContentType("application/json");
			writer = response.getWriter();
			writer.print(jsonObject.toString());
		}catch (Exception e) {
			e.printStackTrace();
			if(writer != null){
				writer.close();
			}
		}
		return null;
	}

	/**
	 * Method to Save CVC Data.
	 * 
	 * @param cvcData
	 * @return
	 * @throws Exception
	 */
	private DataObject saveCVCData(JSONObject cvcData) throws Exception{
		Long cvcDataId = null;
		// The caller reads CVC_DATA_ID from the returned CVConfigurationData row itself.
		DataObject cvcDataDO = CVCDataUtil.saveCVCData(cvcData);
		Row cvcDataRow = cvcDataDO.getFirstRow("CVConfigurationData");
		cvcDataId = (Long)cvcDataRow.get("CVC_DATA_ID");
		return cvcDataDO;
	}

	/**
	 * Method to fetch the background task details(ie) rows
	 * in JSONArray to send as Response object
	 * 
	 * @param backgroundTaskList
	 * @param columnList
	 * @return JSONArray
	 */
	private static JSONArray getTaskRowDetailsJSON(ArrayList backgroundTaskList,ArrayList columnList){

		JSONArray rowDetails = new JSONArray();
		JSONArray row = null;
		try{
			// A null task list yields an empty array.
			for(int index=0;backgroundTaskList!=null && index<backgroundTaskList.size();index++){
				row = new JSONArray();
				HashMap hash = (HashMap) backgroundTaskList.get(index);
				// The first cell is always the generation id, so each row has columnList.size() +
				// 1 cells. With two columns, for example, a row looks like [genId, value1, "-"].
				row.put(hash.get("REPORT_GENERATION_ID"));//pushing reportGenerationId
				for(int j=0;j<columnList.size();j++){
					HashMap colMap = (HashMap) columnList.get(j);
					Integer columnId = (Integer) colMap.get("COLUMN_ID");
					// Values are keyed by the Integer COLUMN_ID. A column with no value for this
					// task becomes "-".
					if(hash.containsKey(columnId)){//To avoid null pointer exception
						String value = (String)hash.get(columnId);
						// Values are HTML-escaped because they are rendered into a page.
						row.put(ClientUtil.htmlEscape(value));
					}else{
						row.put("-");
					}
				}
				rowDetails.put(row);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rowDetails;
	}

	/**
	 * Method to fetch the permission of the folder
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception 
	 */
	public ActionForward getFolderPermission(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		String  tile = "viewFolderPermission";
		try {			
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String isCopyFolderPermissionStr = request.getParameter("isCopyFolderPermission");
			// A missing parameter means false. Otherwise Boolean.valueOf is true only for "true",
			// ignoring case.
			Boolean isCopyFolderPermission = isCopyFolderPermissionStr != null ? Boolean.valueOf(isCopyFolderPermissionStr) : false;

			String cvcIdStr = request.getParameter("cvcId");
			Long cvcId= Long.parseLong(cvcIdStr);
			DataObject dataObj = CVCUtil.getCVConfiguration(cvcId);
			Row permissionConfig = dataObj.getFirstRow("CVCPermissionConfig");
			String permObjectType = (String) permissionConfig.get("PERM_OBJECT_TYPE"); 


			String folderPathJSONStr = request.getParameter("folderPath");
			JSONObject folderPathJSON = new JSONObject(folderPathJSONStr);

			ArrayList permissionProps = new ArrayList();
			// If folderPath has no keys, the forward gets an empty permission list and no
			// serverName attribute.
			String folderPath="";
			String includeInherited = request.getParameter("includeInherited");
			// Same rule as isCopyFolderPermission: only a case-insensitive "true" includes
			// inherited entries.
			boolean isIncludeInherited = includeInherited != null && includeInherited.equalsIgnoreCase("true");
			AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(request);
			Iterator it = folderPathJSON.keys();		
			// Only the first folder is processed
			if(it.hasNext()){
				String folder = (String) it.next();
				folderPath=folder;
				request.setAttribute("serverName", FileServerMgmtUtil.getServerForFolder(folderPath));
				permissionProps = FileServerMgmtUtil.getFolderPermissions(request, folderPath, loginId, rb, isIncludeInherited, permObjectType, false,isCopyFolderPermission);
			}
			request.setAttribute("permissionProps", permissionProps);
			// Copy mode renders the new-permission field instead, so it also needs the
			// configuration and the caller's inputIndex.
			if(isCopyFolderPermission != null && isCopyFolderPermission) {
				request.setAttribute("dataObj", dataObj);
				request.setAttribute("inputIndex", request.getParameter("inputIndex"));
				tile = "newPermissionField";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(tile);
	}

	/**
	 * Method to get list of Selected File Servers and Folders
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception 
	 */
	public ActionForward getSelectedFolderView(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		String selectedList = request.getParameter("selectedList");
		// selectedList must be a JSON array. Parse errors propagate because this method has no
		// catch.
		JSONArray jsonArray = new JSONArray(selectedList);
		request.setAttribute("SelectedFolders",FileServerMgmtUtil.getSelectedFoldersList(jsonArray));
		return mapping.findForward("selectedFoldersView");
	}

	/**
	 * Method to save the given CVC data and return its CVC Data Id for previewing the folders
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getCVCDataIdForPreview(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{

		PrintWriter writer = null;
		try{
			// The saved data is stored and its new id is returned, so the client can preview
			// folders against it.
			JSONObject jsonObject = new JSONObject(request.getParameter("CVCData"));
			DataObject cvcDataDO = saveCVCData(jsonObject);

			Row cvcDataRow = cvcDataDO.getFirstRow("CVConfigurationData");
			Long cvcDataId = (Long)cvcDataRow.get("CVC_DATA_ID");

			JSONObject rvcJsonObject = new JSONObject();
			rvcJsonObject.put("cvcDataId", cvcDataId);

			response.setContentType("application/json");
			writer = response.getWriter();
			writer.print(rvcJsonObject.toString());
		}catch (Exception e) {
			e.printStackTrace();
			if(writer!=null){
				writer.close();
			}
		}
		return null;
	}

	/**
	 * Method to get Detailed Managemnet Results of permission Mgmt
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward getDetailedMgmtResult(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		
		String folderInputIdStr = request.getParameter("inputId");
		// Long.valueOf throws on a missing or non-numeric inputId, and this method does not catch
		// it.
		Long folderInputId = Long.valueOf(folderInputIdStr);
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(request);
		ArrayList<Properties> resultProps = new ArrayList<Properties>();

		HashMap resultHash = FileServerMgmtUtil.getModificationResults(folderInputId, rb, false);
	
		// The table is keyed by the localized permission label, so the lookup must use the same
		// bundle that was passed to getModificationResults.
		Hashtable<Long,ArrayList<Properties>> result = 
			(Hashtable) resultHash.get(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission"));
		
		// Merges the per-error-code lists into one flat list, so the grouping by error code is not
		// kept in the request attribute.
		for(Long errorCode : result.keySet()){
			resultProps.addAll(result.get(errorCode));
		}
		
		request.setAttribute("result",resultProps);
		request.setAttribute("folderName",resultHash.get("folderName"));
		
		return mapping.findForward("result");
	}

	/**
	 * Method to get Groups with Same folder Permission
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward getGroupsWithSamePermission(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try {

			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

			String uniqueIdStr = request.getParameter("uniqueId");		
			Long uniqueId = Long.valueOf(uniqueIdStr);
			AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(request);

			Hashtable<String,Properties> groupList = FileServerMgmtUtil.getGroupsWithSamePermission(uniqueId, authObject, loginId, rb);

			request.setAttribute("groupList", groupList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The forward is groupList even when the lookup failed, in which case the groupList
		// attribute is absent.
		return mapping.findForward("groupList");
	}

	/**
	 * Checks if all file servers are among the selected ones and writes the result as JSON
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward isAllFileServersSelected(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		PrintWriter writer = null;
		JSONObject jsonObj = new JSONObject();
		String fileServerListJSONStr = request.getParameter("fileServerList");
		try {
			JSONObject fileServerList = new JSONObject(fileServerListJSONStr);
			ArrayList<String> fileServers = new ArrayList<String>();

			Iterator itC = fileServerList.keys();
			while(itC.hasNext()) {
				String objGUID = (String) itC.next();
				fileServers.add(objGUID);
			}
			// An empty or key-less fileServerList always gives false, even when no file servers
			// are stored.
			if(fileServers.size() > 0) {				
				//File servers whose OBJECT_GUID is not among the selected ones (9 = NOT_IN)
				Criteria c = new Criteria(Column.getColumn("ADSMFileServers", "OBJECT_GUID"), StrUtil.getStringArray(fileServers), 9);
				DataObject dO = ManageFileServerList.getFileServersDataObject();
				Iterator itS = dO.getRows("ADSMFileServers", c);	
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
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Action method for operation updates; currently does nothing.
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception 
	 */
	public ActionForward updateOpertaion(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		return null;
	}
	
	/**
	 * Method to get Groups with Same folder Permission, written as JSON
	 * @param request
	 * @param response
	 */
	public void getGroupsWithSamePermission(HttpServletRequest request,HttpServletResponse response){
		try {

			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			JSONObject responseObj = new JSONObject();

			String uniqueIdStr = request.getParameter("uniqueId");		
			Long uniqueId = Long.valueOf(uniqueIdStr);
			AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(request);

			Hashtable groupList = FileServerMgmtUtil.getGroupsWithSamePermission(uniqueId, authObject, loginId, rb);

			// The Hashtable is converted to a JSON object keyed the same way.
			responseObj.put("groupList", FcJSONUtility.mapToJSONObject(groupList));
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
