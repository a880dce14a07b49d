/*
 * Prepares the data behind selection popups in a web client and returns the name of the page to
 * forward to. execute reads the methodToCall request parameter and reflectively invokes the public
 * handler of that name taking a request and a response. getADObjects works out which OUs the
 * session's login may browse, through OU delegation, workflow requester or self-request rules, and
 * picks the container to open. getObjects and navigatorPage switch on popUpId to load users,
 * groups or mailbox objects with paging and search. The handlers share session state under
 * ADMP_SESSION_LOGIN_ID, ADMP_AUTH_OBJECT, a tree model and an opened-nodes list, which
 * getADObjects empties and the tree-expanding helper appends to.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.UpdateObjectUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Although it extends HttpServlet, the constructor is private, so the only instance comes from
 * getInstance, and requests are routed through execute by handler name.
 */
public class FcPopupInputSelection extends HttpServlet {
	/**
	 * Singleton instance of this class.
	 */
	private static volatile FcPopupInputSelection instance = null;
	
	private FcPopupInputSelection() {
		super();
	}
	
	public static FcPopupInputSelection getInstance() {
		// The unlocked check avoids taking the class lock once the instance exists; the second
		// check inside the lock stops two threads that both saw null from each creating one.
		if (instance == null) {
			synchronized (FcPopupInputSelection.class) {
				if (instance == null) {
					instance = new FcPopupInputSelection();
				}
			}
		}
		return instance;
	} // End of getInstance().
	
	/**
	 * Calls the method in this class.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return Object 
	 */
	public Object execute(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			// Only public methods with exactly the (HttpServletRequest, HttpServletResponse)
			// signature can be reached; a missing or unknown name makes getMethod throw, and
			// execute then returns null.
			String methodToCall = request.getParameter("methodToCall");
			Class[] parameterType = {HttpServletRequest.class,
					HttpServletResponse.class};
			Method method = this.getClass().getMethod(
					methodToCall, parameterType);
			// The handler's return value, usually a forward page name, is passed back unchanged;
			// an exception thrown inside the handler arrives wrapped and is handled by the catch
			// below.
			return method.invoke(this, new Object[]{request,
					response});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only after an exception, so callers see null both for an unknown method and for
		// a failing handler.
		return null;
	} // End of execute
	
	
	/**
	 * Returns the container selection page.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return String contains the name of the forward page
	 */
	public String selectContainer(HttpServletRequest request,
			HttpServletResponse response)  {
		// Needs no request data; the popup page itself drives later calls such as getADObjects.
		return "selectContainerPopUp";
	} // End of selectContainer().
	
	/**
	 * Returns the AD objects.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return String contains the name of the forward page
	 * @throws Exception
	 */
	public String getADObjects(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = null;
		try{
			HttpSession session = request.getSession();
			// Starts each browse with an empty opened-nodes list so nodes expanded in an earlier
			// popup are not shown as open.
			session.setAttribute("TreeModel_showLines_showRootNode_OPENED-NODES", new ArrayList());
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String nodeClicked = request.getParameter("container");
			// -1 marks that no role action was passed; the delegation branch below only runs when
			// it differs from -1.
			Long roleActionId = -1L;
			if(request.getParameter("uid") != null){
				request.setAttribute("uid",request.getParameter("uid"));
			}
			if(request.getParameter("roleActionId") != null){
				// A non-numeric roleActionId throws here and falls into the catch, which sets the
				// connectivity error message.
				roleActionId =  new Long(request.getParameter("roleActionId")).longValue();
			}
			rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			String domainName = request.getParameter("domainName");
			Properties selectedDomain = null;
			// Without a domainName parameter the domain currently selected for this login is used,
			// and its name is read back from DOMAIN_NAME.
			if(domainName == null){
				selectedDomain  = HDTDomainHandler.getSelectedDomain(loginId);
				domainName = selectedDomain.getProperty("DOMAIN_NAME");
			}else{
				selectedDomain  = HDTDomainHandler.getConfiguredValues(domainName,loginId);
			}
			// The domain's default naming context is the root DN used to build the CN=Users
			// fallback container.
			String domainPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
			ArrayList subOUList;
			boolean isWorkflow = (Boolean.parseBoolean(request.getParameter("isWorkFlow")));
			boolean isSelfRequest = (Boolean.parseBoolean(request.getParameter("isSelfRequest")));
			String searchText = null;
			if(request.getParameter("searchText")!=null){
				searchText = request.getParameter("searchText");
			}
			boolean isExcludeChild;
			if(!isWorkflow){
				// OU-based delegation applies only when the global parameter is true and a role
				// action was given; a null result becomes an empty list so the size checks below
				// are safe.
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && (roleActionId).compareTo(-1L)!=0){
					subOUList = HelpdeskUtil.getDelegatedOUListForAction(domainName, roleActionId, authObject);
					if(subOUList==null){
						subOUList = new ArrayList();
					}
				}
				else{
					subOUList = ClientAuthorizationUtil.getAuthorizedOUList(request,domainName);
				}
			}else{
				// Workflow mode first gathers the requester's OU DNs, then re-reads matching OUs
				// for the domain through a criteria.
				Criteria c;
				if(isSelfRequest){
					// isExcludeChild is assigned on both workflow branches before it is read at
					// the criteria choice.
					isExcludeChild = SelfRequesterUtil.isExcludeChildOu(domainName);
					subOUList = SelfRequesterUtil.getOuDnListWithExcludeChildOu(domainName);
				}else{
					isExcludeChild = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
					if(WorkFlowUserHandler.isRequester(loginId)){
						subOUList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChild);
					}
					else{
						subOUList = HelpdeskUtil.getEscapedOUDNList(domainName,loginId);
					}	
				}
				
				// isExcludeChild selects the equals criteria instead of the ends-with criteria on
				// ADSMOUDetails; the OUs read with it replace subOUList.
				if(isExcludeChild){
					c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", subOUList);
				}
				else{
					c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", subOUList);
				}
				subOUList = OUUtil.getOUList(domainName, c);
				// When no OU matches, the domain's Users container is offered so the popup always
				// has a node to open.
				if(subOUList.size()==0){
					subOUList.add("CN=Users,"+domainPath);
				}
			}
			
			// With no container requested, the first permitted OU is opened, or CN=Users under the
			// root when the list is empty; for domainPath DC=corp,DC=local that is
			// CN=Users,DC=corp,DC=local.
			if(nodeClicked == null || ("").equals(nodeClicked)){
				if(subOUList.size() == 0){
					nodeClicked = "CN=Users,"+domainPath;
				}else{
				    nodeClicked = (String)subOUList.get(0);
				}
			}
			String nodeClickedClone = nodeClicked;
			request.setAttribute("container",nodeClickedClone);
			request.setAttribute("selectedDomainName",domainName);
			request.setAttribute("roleActionId",roleActionId);
			request.setAttribute("domainPath",domainPath);
			request.setAttribute("searchText",searchText);
		}catch(Exception e){
			e.printStackTrace();
			// An errorMessage already placed on the request is kept, so only failures without a
			// message get the generic connectivity text.
			if(request.getAttribute("errorMessage") == null){
				request.setAttribute("errorMessage",rb.getString("admp.mgmt.common.statmsg.unable_fetch_check_connectivity_status"));
			}			
		}
		// A forwardPage parameter overrides the default "ado" page, and a page is returned even
		// after an error.
		if(request.getParameter("forwardPage")!=null){
			return request.getParameter("forwardPage");
		}else{
			return "ado";
		}
	} // End of getADObjects().
	
	/**
	 * Sets the DirectoryObject to the request.
	 * @param selectedDomain Properties contains the selected domain
	 * @param request HttpServletRequest
	 * @param ouList List contains the ou list
	 * @throws Exception
	 */
	private void setDirectoryObject(Properties selectedDomain,HttpServletRequest request,ArrayList ouList,boolean isExcludeChild) throws Exception{
		// Builds a fresh tree model from ouList and stores it in the session under TreeModel,
		// replacing any earlier tree.
		try{
			String domainName = selectedDomain.getProperty("DOMAIN_NAME");
			String rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			boolean isWorkflow = false;
			String nodeClicked = request.getParameter("container");
			if(nodeClicked == null || ("").equals(nodeClicked)){
				if(ouList.size() == 0){
					nodeClicked = "CN=Users,"+rootPath;
				}else{
				    nodeClicked = (String)ouList.get(0);
				}
			}
			if(request.getParameter("isWorkFlow") !=null){
				isWorkflow = new Boolean(request.getParameter("isWorkFlow")).booleanValue();
			}
			// In workflow mode a click on the domain root itself is redirected to the Users
			// container.
			if(nodeClicked!=null && rootPath.equalsIgnoreCase(nodeClicked) && isWorkflow) {
                nodeClicked = "CN=Users,"+rootPath;
            }
            // The chosen node is added to the caller's ouList, only when that list already has
            // entries, so the tree built below includes it.
            if(nodeClicked!=null && !ouList.isEmpty()) {
                ouList.add(nodeClicked);
            }
			DirectoryObject object = null;
			// The exclude-child overload is used only when child OUs must be left out.
			if(!isExcludeChild){
				object = DirectoryObjectUtil.getDirectoryObject(domainName,loginId,rootPath,ouList);
			}
			else{
				object = DirectoryObjectUtil.getDirectoryObject(domainName,loginId,rootPath,ouList,isExcludeChild);
			}
			DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(object);
			request.setAttribute("rootPath", rootPath);
			session.setAttribute("TreeModel",model);
			if(request.getParameter("uid") != null){
				request.setAttribute("uid",request.getParameter("uid"));
			}
		}catch(Exception e){
			e.printStackTrace();
			// The original stack trace is printed above; callers receive a new Exception carrying
			// only the message.
			throw new Exception(e.getMessage());
		}
	}// end of setDirectoryObject().
	
	private void setDirectoryObject(Properties selectedDomain,String nodeClicked,HttpServletRequest request){
		// Uses the default TreeModel session key.
		setDirectoryObject(selectedDomain,nodeClicked,request,"TreeModel");
	}
	/**
	 * Sets the directory object to the request.
	 * @param selectedDomain Properties contains the selected domain
	 * @param nodeClicked String contains the node selected by the client.
	 * @param request HttpServletRequest
	 */
	private void setDirectoryObject(Properties selectedDomain,String nodeClicked,HttpServletRequest request,String modelName){
		// Expands an existing session tree at nodeClicked instead of rebuilding it from an OU
		// list.
		try{
			String rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// The model must already be in the session under modelName; if it is absent the call
			// on it fails and the catch at the end leaves the session unchanged.
			DirectoryObjectTreeModel model = (DirectoryObjectTreeModel) session.getAttribute(modelName);
			
			DirectoryObject object = (DirectoryObject)((DirectoryObjectTreeNode)model.getRoot()).getUserObject();
			Long roleActionId = -1L;
			if(request.getParameter("roleActionId") != null){
				roleActionId =  new Long(request.getParameter("roleActionId")).longValue();
			}
			// Only a node whose DN contains the root after its start is expanded: for root
			// DC=corp,DC=local, OU=Sales,DC=corp,DC=local gives index 9, while the root itself
			// gives 0 and a DN outside the domain gives -1.
			int index = (nodeClicked).indexOf(rootPath);
			if(index>0){
                try{
                	ArrayList filterCriteria=new ArrayList(); 
            		filterCriteria.add("organizationalUnit");
            		filterCriteria.add("container");
            		HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(selectedDomain.getProperty("DOMAIN_NAME"), roleActionId, authObject);
                	// Loads organizationalUnit and container children under nodeClicked into the
                	// existing root object, limited by the delegated OU and exclusion map for the
                	// role action; a failure is printed and the model is still rebuilt.
                	DirectoryObjectUtil.getDirectoryObject(object, nodeClicked,selectedDomain,loginId, filterCriteria,true,ouAndExcludeMap);
                }catch(Exception e){
                	e.printStackTrace();
                }
				// The new model wraps the same root object, now holding the loaded children.
				DirectoryObjectTreeModel newModel = new DirectoryObjectTreeModel(object);
				session.setAttribute(modelName,newModel);
				request.getParameter("bookmark");
				// Recording the node in the opened-nodes list keeps it expanded when the tree is
				// redrawn.
				ArrayList pathToOpen = (ArrayList)session.getAttribute("TreeModel_showLines_showRootNode_OPENED-NODES");
				if(pathToOpen == null){
					pathToOpen = new ArrayList();
				}
				pathToOpen .add(nodeClicked);
				session.setAttribute("TreeModel_showLines_showRootNode_OPENED-NODES", pathToOpen);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}// end of setDirectoryObject()
	
	
	/**
	 * Method entry point for getObject. Forwards the type of object.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return String
	 */
	public String getObjects(HttpServletRequest request, HttpServletResponse response) {
		String domainName = request.getParameter("domainName");
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ArrayList ouList = ClientAuthorizationUtil.getAuthorizedOUList(request,domainName);
		// popUpId must be numeric: 1 sets up single user selection, 2 loads groups, 3 sets up
		// multiple delivery-restriction selection; other values set only the common attributes
		// below.
		Long popUpId = new Long(request.getParameter("popUpId"));
		if(popUpId.longValue() == 1){
			request.setAttribute("type","single");
			request.setAttribute("objectClass","user");
			request.setAttribute("submitPageMethod","setManager");
			request.setAttribute("cancelPageMethod","closePopUp");
		}else if(popUpId.longValue() == 2){
			
			String strJSON = request.getParameter("selectedGroups");
			// Passes range 0 and start index 1; setGroupDatas fetches as many rows as its own
			// count, so the range is not used for groups.
			setGroupDatas(request,domainName,loginId,null,ouList,0,1, strJSON);
			request.setAttribute("submitPageMethod","setMemberOfObjects");
			request.setAttribute("cancelPageMethod","closePopUp");
		}else if (popUpId.longValue() == 3){
			request.setAttribute("type","multiple");
			request.setAttribute("submitPageMethod","setDeliveryRestrictedObjects");
			request.setAttribute("cancelPageMethod","closePopUp");
		}
		request.setAttribute("domainName",domainName);
		request.setAttribute("popUpId",popUpId);
		request.setAttribute("inputId",request.getParameter("inputId"));
		return "selectObjects";
	} // End of getObjects().
	
	public void setUserDatas(HttpServletRequest request,String domainName,Long loginId,String searchPattern,ArrayList ouList,int range,int startIndex){
		// update=true refreshes the domain's SIDs before counting, so the count and list reflect
		// current directory data.
		if(request.getParameter("update") != null && (request.getParameter("update")).equalsIgnoreCase("true")){
			DomainUtil.addSIDs(domainName,loginId,true);
		}		
		String[] userClass = {"user"};
		// The total count and the requested page are fetched separately; the page is sorted by
		// DISPLAY_NAME.
		Long count = new Long(CommonUtil.getUserCount(searchPattern,domainName,ouList,userClass).intValue());
		ArrayList objectList = CommonUtil.getUserList(searchPattern,domainName,startIndex,range,null,"DISPLAY_NAME","true",ouList,loginId);
		request.setAttribute("objectList",objectList);
		request.setAttribute("count",count);
	}
	
	// Splits the groups into available and already selected ones for the group membership selection.
	public void setGroupDatas(HttpServletRequest request,String domainName,Long loginId,String searchPattern,ArrayList ouList,int range,int startIndex, String selectedGroupsJSONString){
		try {
			// Fetches from startIndex as many rows as the total count, not a fixed page.
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			Long count = new Long(GroupHandler.getGroupsCount(defaultNamingContext,searchPattern,null,null,loginId,ouList,request.getParameter("update"),null));
			DataObject dataObj = GroupHandler.getGroups(defaultNamingContext,searchPattern,null,null,startIndex,count.intValue(),loginId,ouList);
			
			ArrayList<Properties> availableGroupsList = new ArrayList<Properties>();
			ArrayList<Properties> selectedGroupsList = new ArrayList<Properties>();
			
			Iterator it = dataObj.getRows("ADSMGroupGeneralDetails");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Properties prop = new Properties();
				prop.setProperty("DISPLAY_NAME", (String)r.get("GROUP_NAME"));
				prop.setProperty("DN_STRING", (String)r.get("DISTINGUISHED_NAME"));
				availableGroupsList.add(prop);
			}
			
			// The JSON must be an object with a selectedGroups array of label/value entries; null
			// or malformed input throws, and then neither request attribute is set.
			JSONObject objJSON = new JSONObject(selectedGroupsJSONString);
			JSONArray selectedGroupsJSONArray = objJSON.getJSONArray("selectedGroups");
			for(int i=0;i<selectedGroupsJSONArray.length();i++){
				JSONObject obj = selectedGroupsJSONArray.getJSONObject(i);
				Properties prop = new Properties();
				prop.setProperty("DISPLAY_NAME", obj.get("label").toString());
				prop.setProperty("DN_STRING", obj.get("value").toString());
				selectedGroupsList.add(prop);
			}
			
			ArrayList<Properties> tobeDeletedProps = new ArrayList<Properties>();
			// Properties equality compares every entry, so a group leaves the available list only
			// when both DISPLAY_NAME and DN_STRING match a selected one; every equal copy is
			// collected.
			for (Properties properties : selectedGroupsList) {
				if(properties !=null){
					for (Properties properties2 : availableGroupsList) {
						if(properties2.equals(properties)){
							tobeDeletedProps.add(properties2);
						}
					}
				}
			}
			
			// Removal happens after the scan because removing inside the loop over
			// availableGroupsList would fail with a concurrent modification; each remove deletes
			// the first equal entry.
			for (Properties properties : tobeDeletedProps) {
				availableGroupsList.remove(properties);
			}
		
			request.setAttribute("availableGroups",availableGroupsList);
			request.setAttribute("selectedGroups",selectedGroupsList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Method entry point for listObjects JSP.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return String
	 */
	public String navigatorPage(HttpServletRequest request,
			HttpServletResponse response) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try{
			// Without RANGE and FROM_INDEX parameters the first 100 rows from index 0 are listed;
			// non-numeric values throw and skip to the catch.
			int range = 100;
			int startIndex = 0;
			String rangeStr = request.getParameter("RANGE");
			String startIndexStr = request.getParameter("FROM_INDEX");
			if(rangeStr != null){
				range = Integer.parseInt(rangeStr);
			}
			if(startIndexStr != null){
				startIndex = Integer.parseInt(startIndexStr);
			}
			
			String domainName = request.getParameter("domainName");
			ArrayList ouList = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
			/*
			 * Checking whether search enabled.
			 */
			String searchPattern = null;
			String searchText = request.getParameter("searchText");
			// Text without a wildcard is wrapped on both sides, so smith becomes *smith*; text
			// already containing * is used as typed.
			if(searchText != null && !searchText.equalsIgnoreCase("")){
				if(searchText.indexOf("*") == -1){
					searchPattern = "*"+searchText+"*";
				}else{
					searchPattern = searchText;
				}
				request.setAttribute("searchText", searchText);
			}
			
			Long popUpId = new Long(request.getParameter("popUpId"));
			if(popUpId.longValue() == 1){
				HttpSession session = request.getSession();
				Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				String objectClass ="user";
				if(request.getParameter("objectClass") != null){
					objectClass = request.getParameter("objectClass");
				}
				new ArrayList();
				Long.valueOf(0L);
				// Only objectClass user loads a list; any other class gets column headers but no
				// objectList or count.
				if(objectClass.equals("user")){
					setUserDatas(request,domainName,loginId,searchPattern,ouList,range,startIndex);
				}
				request.setAttribute("objectClass",objectClass);
				request.setAttribute("firstColumnHeader",rb.getString("admp.common.attrib_disp_name.display_name"));
				request.setAttribute("secondColumnHeader",rb.getString("admp.common.attrib_disp_name.location"));
			}else if (popUpId.longValue() == 3){
				HttpSession session = request.getSession();
				Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				// update=true reloads mailbox objects and refreshes the group count, passing the
				// raw searchText rather than the wildcard pattern.
				if(request.getParameter("update") != null && (request.getParameter("update")).equalsIgnoreCase("true")){
					ExchangeHandler.addMailBoxObjects(domainName,loginId,true);
					String[] group = {"group"};
					UpdateObjectUtil.getNewCount(group,searchText,domainName,null,request.getParameter("update"),ouList);	
				}
				// Count and page are fetched separately, giving the list page its total for paging
				// controls.
				Long count = ExchangeHandler.getMailBoxObjectsCount(searchPattern,domainName,ouList);
				ArrayList objectList = ExchangeHandler.getMailBoxObjects(searchPattern,domainName,startIndex,range,ouList);
				request.setAttribute("objectList",objectList);
				request.setAttribute("count",count);
				request.setAttribute("firstColumnHeader",rb.getString("admp.common.attrib_disp_name.display_name"));
				request.setAttribute("secondColumnHeader",rb.getString("admp.common.attrib_disp_name.e_mail"));
			}
			request.setAttribute("popUpId",popUpId);
			request.setAttribute("type",request.getParameter("type"));
			request.setAttribute("domainName",domainName);
		}catch(Exception e){
			// On error the attributes set so far remain and listObjects is still returned.
			e.printStackTrace();
		}
		return "listObjects";
	} // End of navigatorPage().
} // End of FcPopupInputSelection.
