/*
 * Serves the directory-tree views of the web client. Each handler checks the caller's login and
 * delegated rights. It then resolves the domain to browse, either from the domainName parameter or
 * from the user's selected domain, and builds a tree of directory objects limited to the
 * organizational units the caller may see. The `unspecified` entry point reads the methodToCall
 * parameter and uses reflection to call the matching public handler on one shared instance.
 * Several handlers keep a DirectoryObjectTreeModel in the HTTP session under "TreeModel", together
 * with an opened-nodes list; the node-expansion path reads a model that an earlier call must
 * already have stored there. The tree builders and getDirectoryObject write JSON, and expandNodes
 * writes XML, directly to the response and return null; treeAction instead returns the "tree"
 * forward name.
 */
package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The class has no instance fields, only the static singleton holder. All per-request data travels
 * in the request, the response and the HTTP session, so one shared instance serves every call made
 * through the dispatcher.
 */
public class ADTreeAction 
{
	/**
	 * Created lazily by getInstance. The field is volatile so that, under the double-checked
	 * locking below, other threads see a fully constructed object rather than a partly initialised
	 * one.
	 */
	private static volatile ADTreeAction instance = null;

	/**
	 * Returns the shared instance and creates it on the first call. The outer null check skips
	 * locking once the field is set. The inner check, made while holding the class lock, stops two
	 * threads that both saw null from each creating an instance.
	 */
	public static ADTreeAction getInstance()
	{
		if( instance == null ){

			synchronized (ADTreeAction.class) {

				if (instance == null) {

					instance = new ADTreeAction();
				}
			}
		}
		return instance; 
	}

	/**
	 * Request dispatcher. It looks up the public method named by the methodToCall parameter and
	 * invokes it on the shared instance. Any other name must match a public method that takes
	 * exactly (HttpServletRequest, HttpServletResponse). Every failure is printed and turns into a
	 * null return: a missing parameter, an unknown method name, or an exception thrown inside the
	 * handler (arriving wrapped by reflection).
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response)
	{
		String forwardString = null;
		try
		{
			String methodToCall = request.getParameter("methodToCall");
			Method method;//No I18N
			// A null methodToCall throws NullPointerException here; it is caught below and the
			// method returns null. "buildJSTree" gets its own branch because two overloads share
			// that name. The dispatcher always picks the three-argument form and passes null for
			// the extra Object, so the two-argument overload is never reached from here.
			if(methodToCall.equals("buildJSTree"))
			{
				method = (ADTreeAction.class).getMethod(methodToCall, new Class[]{HttpServletRequest.class, HttpServletResponse.class, Object.class});
				forwardString = (String) method.invoke(getInstance(), new Object[]{request,response,null});
			}
			else
			{
				// Method.invoke returns null for void handlers such as getDirectoryObject and
				// expandNodes' callers that write their own response, so forwardString stays null
				// for them.
				method = (ADTreeAction.class).getMethod(methodToCall, new Class[]{HttpServletRequest.class, HttpServletResponse.class});
				forwardString = (String) method.invoke(getInstance(), new Object[]{request,response});
			}	

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return forwardString;
	}

	/**
	 * Prepares request attributes for the "tree" view. Only the admin login or a holder of the AD
	 * explorer right gets past the check. Everyone else is redirected to the 403 page, and the
	 * method returns null so no view is forwarded. With bookmark=yes, the session tree is rebuilt
	 * from the domain root and every ancestor of the bookmarked node is expanded, so the view
	 * opens with that node's path already loaded.
	 */
	public String treeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		Long loginId = ClientUtil.getSessionLoginId(request);
		String nodeClicked = request.getParameter("nodeClicked");//No I18N
		String bookMarks = request.getParameter("bookmark");//No I18N
		String domainName = request.getParameter("domainName");//No I18N
		Properties selectedDomain;
		// An explicit domainName parameter selects that domain's configured values. Without it the
		// user's currently selected domain is used. The lookup happens before the rights check
		// below, which does not depend on the domain.
		if(domainName!= null){
			selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);			
		}
		else{
			selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
		}
		
		if(!( loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID)) && !(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_EXPLORER_ACTION_ID))){
			response.sendRedirect("/403Error.do");//No I18N
			return null;
		}
		// The two-argument setDirectoryObject must run first. It stores a fresh "TreeModel" in the
		// session and resets the opened-nodes list. The static overload used in the loop below
		// reads that model and appends to that list.
		if(bookMarks != null && bookMarks.equals("yes")){//No I18N
			setDirectoryObject(selectedDomain, request);
			String domainPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");//No I18N
			StringTokenizer domainTokenizer = new StringTokenizer(domainPath, ",");//No I18N
			// Both DNs are split only on commas, and each token counts as one RDN level.
			int domainTokenCount = domainTokenizer.countTokens();
			StringTokenizer nodeTokenizer = new StringTokenizer(nodeClicked, ",");//No I18N
			int nodeTokenCount = nodeTokenizer.countTokens();
			// Counts the ancestors that lie strictly between the clicked node and the domain root.
			// Example: the root "DC=corp,DC=local" has 2 tokens and
			// "CN=Bob,OU=East,OU=Sales,DC=corp,DC=local" has 5, so parentsCount = 5 - 2 - 1 = 2.
			// When the counts are equal (the root itself was bookmarked), it stays 0. A zero or
			// negative value skips the expansion entirely.
			int parentsCount = 0;
			if(domainTokenCount!=nodeTokenCount){
				parentsCount = nodeTokenCount - domainTokenCount - 1;
			}
			if(parentsCount > 0)
			{
				// Each entry strips one more leading RDN. In the example above, parentArray[0] is
				// "OU=East,OU=Sales,DC=corp,DC=local" and parentArray[1] is
				// "OU=Sales,DC=corp,DC=local".
				String[] parentArray = new String[parentsCount];
				for(int i=0; i < parentsCount; i++)
				{
					if(i == 0){
						parentArray[i] = nodeClicked.substring(nodeClicked.indexOf(",")+1,nodeClicked.length());					//NO I18N
					}
					else{						
						parentArray[i] = parentArray[i-1].substring(parentArray[i-1].indexOf(",")+1,parentArray[i-1].length());//No I18N
					}
				}
				// Walks from the ancestor nearest the domain root down toward the clicked node.
				// Each ancestor is expanded in the session model with no class filter,
				// skipLeafCheck false and an empty exclusion map. The selectedObject attribute
				// ends as the nearest parent, unless nodeClicked overwrites it just below.
				for(int i=parentsCount; i > 0; i--)
				{
					setDirectoryObject(selectedDomain, parentArray[i-1], request, null, false, new HashMap());
					request.setAttribute("selectedObject", parentArray[i-1]);	//No I18N
				}
			}
		}
		// When a node was clicked it wins over the last ancestor written by the bookmark loop, so
		// the view highlights the node itself.
		if(nodeClicked != null){
			request.setAttribute("selectedObject",nodeClicked);//No I18N
		}
		request.setAttribute("DOMAIN_NAME", selectedDomain.getProperty("DOMAIN_NAME"));//No I18N
		ADMPAuthObject authObj = ClientUtil.getAuthObject(request);
		// The domain list is limited to domains where the user holds the AD explorer action,
		// filtered through the session's auth object.
		ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.AD_EXPLORER_ACTION_ID, authObj);
		request.setAttribute("domainList", domainList);											//No I18N
		return "tree";//No I18N
	}
	
	/**
	 * Builds the JSON tree for the client's tree widget and writes it to the response. The steps
	 * are: check rights; pick the OU list allowed for this caller (self-request, workflow
	 * requester, OU-based delegation or plain authorization); find the unique column from the
	 * column configuration; then either load the children of one clicked node, or build the root
	 * level with paths opened toward the selected node. Errors while building the tree are
	 * printed, and the response is still written with whatever the tree model holds. The method
	 * returns null because the response is already complete.
	 */
	public String buildJSTree(HttpServletRequest request, HttpServletResponse response, Object dummy) throws Exception
    {
        // getSession() with no argument creates a session if none exists, so the session-based
        // lookups below have one to read.
        request.getSession();
        Long loginId = ClientUtil.getSessionLoginId(request);
        ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
        // -1 means no role action was passed. With -1 the role check below is skipped, and the
        // OU-based delegated list at the OU-selection step is not used.
        Long roleActionId = -1L;
        if(request.getParameter("roleActionId") != null){//No I18N
            // The value is parsed outside any try block, so a non-numeric roleActionId throws
            // NumberFormatException out of the method.
            roleActionId =  new Long(request.getParameter("roleActionId"));//No I18N
        }
        String nodeClicked = request.getParameter("nodeClicked");//No I18N
        String domainName = request.getParameter("domainName");//No I18N
        String filterClass = request.getParameter("filterClass"); //No I18N
        boolean isWorkflow = Boolean.parseBoolean(request.getParameter("isWorkflow")); //No I18N
        boolean isSelfRequest = Boolean.parseBoolean(request.getParameter("isSelfRequest")); //No I18N
        String selectedNode = request.getParameter("selectedNode"); //No I18N
        selectedNode = CommonUtil.htmlDeEscape(selectedNode);
        String key = request.getParameter("key");//No I18N
        String domainDN = null;
        Properties selectedDomain;
        if(domainName != null){
            selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);         
        }
        else{
            selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
            domainName = selectedDomain.getProperty("DOMAIN_NAME");//No I18N
        }
        // All rights checks use the domain name taken from the resolved properties, not the raw
        // request parameter.
        String authenticatedDomainName = selectedDomain.getProperty("DOMAIN_NAME");//No I18N
        // The role-specific check applies only to non-workflow calls that carry a role action id.
        if(!isWorkflow){
            if( !(roleActionId.equals(-1L)) && !(ClientAuthorizationUtil.isAuthorized(request,authenticatedDomainName, roleActionId)))
            {
                response.sendRedirect("/403Error.do");//No I18N
                return null;
            }
        }
        // Access is granted if any one of these holds: a workflow self-request by a configured
        // self requester; the admin login; a workflow call by a workflow requester; the AD
        // explorer or management tab right on this domain; or any of the five create or modify
        // workflow actions on this domain. Only when all fail is the caller redirected to the 403
        // page.
        if( !(isWorkflow && isSelfRequest && SelfRequesterUtil.isSelfRequester(loginId)) && !(  loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID)) 
                    && !(isWorkflow && WorkFlowUserHandler.isRequester(loginId))
                    && !(ClientAuthorizationUtil.isAuthorized(request, authenticatedDomainName, DelegationUtil.AD_EXPLORER_ACTION_ID)) 
                    && !(ClientAuthorizationUtil.isAuthorized(request, authenticatedDomainName, DelegationUtil.MANAGEMENT_TAB_ACTION_ID)) 
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_USER_ACTION_ID))
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_BULK_USER_ACTION_ID))
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.MODIFY_USER_ACTION_ID))
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_GROUP_ACTION_ID))
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_CONTACT_ACTION_ID))){
                response.sendRedirect("/403Error.do");//No I18N
                return null;
            }
        // Used only to build the fallback "CN=Users,<root>" container in the workflow branch.
        String domainPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");//No I18N
        JSONObject json = new JSONObject();
        JSONObject dataModelObject = new JSONObject();

        try {
            // The key parameter is echoed back unchanged, and it is put into the same JSON object
            // again just before writing.
            json.put("domainName", domainName);//No I18N
            json.put("nodeClicked", nodeClicked);//No I18N
            json.put("key", key);//No I18N
            ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.AD_EXPLORER_ACTION_ID, authObject);
            request.setAttribute("domainList", domainList);                                         //No I18N
            json.put("authObject", authObject);
            ResourceBundleMgr.getInstance().getBundle(request);
            PopupTreeDataModel treeModel = new PopupTreeDataModel();


            // A failure inside this block is printed and then ignored. The JSON below is still
            // produced from treeModel, possibly without data.
            try{
                JSONObject inputParamsMap = new JSONObject();
                ArrayList filterClasses = null;
                if(domainName != null){
                    // domainDN comes from DomainUtil rather than from selectedDomain. It is the
                    // value every root comparison below is made against.
                    domainDN = DomainUtil.getDefaultNamingContext(domainName);
                }
                ArrayList ouList;
                boolean isExcludeChild = false;
                //Gets the OU list for the current logged in user.
                if(!isWorkflow){
                    // With the OU_BASED_DELEGATION system parameter on and a role action supplied,
                    // the list holds the OUs delegated for that action. The domain root DN is
                    // removed if present, so only OUs below the root remain.
                    if((Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) && (roleActionId.compareTo(Long.valueOf(-1L)) != 0)){
                        ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, roleActionId, authObject);
                        if(ouList != null && ouList.size() >= 1 && ouList.contains(domainDN)){
                            ouList.remove(domainDN);
                        }
                    }
                    else{
                        ouList = ClientAuthorizationUtil.getAuthorizedOUList(request,domainName);		
                    }
                }
                else{
                    // Workflow branch. A base list comes from the self-request settings or the
                    // requester settings. It is then matched against the ADSMOUDetails table, with
                    // equality criteria when child OUs are excluded and ends-with criteria
                    // otherwise, to give the final OU DN list. An empty result falls back to the
                    // default Users container under the domain root.
                    Criteria c;
					
                    if(isSelfRequest){
						isExcludeChild = SelfRequesterUtil.isExcludeChildOu(domainName);				
						ouList = SelfRequesterUtil.getOuDnListWithExcludeChildOu(domainName);
                    }
                    else{
						isExcludeChild = WFRequesterUtil.isExcludeChildOu(domainName, loginId);	
						// A workflow caller who is not a requester gets the OU DN list from
						// HelpdeskUtil, still under the exclude-child setting read just above.
						if(WorkFlowUserHandler.isRequester(loginId)){
                            ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChild);
                        }
						else{
                            ouList = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
                        }
					}
                    if(isExcludeChild){
                        c=OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
                    }
                    else{
                        c=OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                    }
                    ouList = OUUtil.getOUList(domainName, c);
                    if (ouList.size()==0)
                    {
                        ouList.add( "CN=Users,"+domainPath);//No I18N
                    }
                }
                // Scans the column configuration for view id 15. The last column flagged
                // IS_UNIQUE_VALUE_COLUMN sets uniqueColumn and the model's unique column map. The
                // last one flagged IS_UNIQUE_DISPLAY_COLUMN sets the display map. Both flags are
                // unboxed from Boolean, so a map missing either flag throws here and ends in the
                // inner catch.
                String uniqueColumn = null;
                Long cvId = 15L;
                ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
                for (int k=0;k<totalColumn.size(); k++){
                    HashMap map = (HashMap)totalColumn.get(k);
                    Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");//No I18N
                    if(isUniqueColumn)
                    {
                        treeModel.setUniqueColumnMap(map);
                        uniqueColumn = (String)map.get("COLUMN_NAME");//No I18N
                    }
                    Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");//No I18N
                    if(isUniqueDisplayColumn)
                    {
                        treeModel.setUniqueDisplayColumnMap(map);
                    }
                }
                // The client may send the domain name itself as nodeClicked. It is mapped to the
                // domain DN so that the root-level branch below is taken instead of a single-node
                // load.
                if(domainName.equalsIgnoreCase(nodeClicked))
                {
                    nodeClicked = domainDN; 
                }

                boolean isOUBasedDelegation;
                // Workflow calls never use OU-based delegation, even when the system parameter is
                // on.
                if(isWorkflow){
                    isOUBasedDelegation = false;
                }
                else{
                    isOUBasedDelegation= Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                }
                HashMap ouAndExcludeMap = null;
                if(isOUBasedDelegation){
                    // The delegated OU map with its exclusions for the role action. It is passed
                    // to the clicked-node reload and to the database load of open nodes when
                    // delegation is on; otherwise it stays null.
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(selectedDomain.getProperty("DOMAIN_NAME"), roleActionId, authObject);
                }


                DirectoryObject directoryObject = null;
                boolean showOUTreeStructure = CommonUtil.showOUTreeStructure();
                // The copy is taken before the pruning below. It lets the later open-node step
                // tell whether any OU restriction existed at all: an empty or null copy means the
                // caller sees the whole domain.
                ArrayList<String> originalOUList = null;
                if(ouList!=null){
                    originalOUList = (ArrayList<String>)ouList.clone();
                }
                // When the OU tree-structure display is on, the OU list is reshaped in two steps.
                // First, any OU nested under another listed OU is dropped, because it ends with
                // that OU's DN. Then, for each remaining OU, the DN of its top-level ancestor
                // directly below the domain root is appended. Example with root "DC=corp,DC=local"
                // and the list [OU=East,OU=Sales,DC=corp,DC=local;
                // OU=West,OU=Sales,DC=corp,DC=local; OU=Dev,OU=IT,DC=corp,DC=local]: nothing is
                // dropped, then OU=Sales and OU=IT are added once each.
                if(showOUTreeStructure){
                    ArrayList<String> containerDNList = new ArrayList<String>();
                    ArrayList<String> toBeRemovedList = new ArrayList<String>();
                    if(ouList!=null)
                    {
                        // Pairs are tested on the unmodified copy, so removals do not shift the
                        // indices being compared. The break stops after the first containing OU is
                        // found, which keeps each nested DN from being added to the removal list
                        // more than once.
                        for (int i=0;i<originalOUList.size();i++)
                        {
                            String ou1 =originalOUList.get(i);
                            for (int j= 0; j<originalOUList.size(); j++)
                            {
                                if(i == j)
                                {
                                    continue;
                                }
                                String ou2 =originalOUList.get(j);
                                if(!ou1.equals(ou2))
                                {
                                    if(ou1.endsWith(ou2))
                                    {
                                        toBeRemovedList.add(ou1);
                                        break;
                                    }
                                }
                            }
                        }
                        ouList.removeAll(toBeRemovedList);

                        for (int i = 0; i < ouList.size(); i++) {
                            String dn = (String) ouList.get(i);
                            // Climbs one RDN at a time with getContainerDNFromDN. When the next
                            // step would reach domainDN, the current DN is the top-level ancestor;
                            // it is recorded unless it is already in the list. A DN equal to
                            // domainDN skips the loop.
                            while(!dn.equalsIgnoreCase(domainDN)){
                                String temp = dn;
                                dn = StrUtil.getContainerDNFromDN(dn);
                                if(!containerDNList.contains(temp) && dn.equalsIgnoreCase(domainDN)){
                                    containerDNList.add(temp);
                                    break;
                                }
                            }
                        }

                    }

                    if(!containerDNList.isEmpty()){
                        ouList.addAll(containerDNList);
                    }
                }

                // A non-empty node other than the domain root means only that node's children are
                // loaded. Otherwise the root-level tree is built, together with the nodes to open.
                if(nodeClicked != null && nodeClicked.length() != 0 && !(nodeClicked.equalsIgnoreCase(domainDN))){
                    String ouGuid=null;

                    // When the unique column is OBJECT_GUID, the client sends a GUID rather than a
                    // DN, so it is converted here. If no DN is found, nothing is loaded and
                    // directoryObject stays null for setData.
                    if( (uniqueColumn != null) && uniqueColumn.equals("OBJECT_GUID"))//No I18N
                    {
                        ouGuid = nodeClicked;
                        nodeClicked = OUUtil.getOUDNFromGUID(nodeClicked);
                    }
                    if(nodeClicked != null)
                    {
                        ArrayList<String> filter = new ArrayList<String>();
                        // Filtering to organizationalUnit also admits container objects. With any
                        // other filterClass, the filter list stays empty.
                        if(filterClass != null && filterClass.equalsIgnoreCase("organizationalUnit")){//No I18N
                            filter.add("organizationalUnit");//No I18N
                            filter.add("container");//No I18N
                        }
                        directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, nodeClicked, null, filter, true, isExcludeChild);
						// With OU-based delegation the same directory object is loaded a second
						// time. This pass uses the delegated OU and exclusion map and the group
						// include/exclude map for this role action.
						if(isOUBasedDelegation){            
                            Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, roleActionId, isOUBasedDelegation, authObject);
                            DirectoryObjectUtil.getDirectoryObject(directoryObject, nodeClicked, selectedDomain, loginId, filter, true, ouAndExcludeMap, includeExcludeGroupOUMap);
                        }
                               
                    }
                }
                else{
                    // The root-level OU-only view admits four container-like classes and passes
                    // the caller's OU list. Without the filter, the four-argument overload loads
                    // the root restricted by ouList alone.
                    if(filterClass != null && filterClass.equalsIgnoreCase("organizationalUnit")){//No I18N
						filterClasses = new ArrayList<String>();
                        filterClasses.add("organizationalUnit");//No I18N
                        filterClasses.add("container");//No I18N
                        filterClasses.add("builtinDomain");//No I18N
						filterClasses.add("lostAndFound");//No I18N
                        directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList, filterClasses, false, isExcludeChild);
                    }
                    else{
                        directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList);
                    }
                    // The root node is always shown. It is marked as not authorized whenever an OU
                    // restriction list is present, so only the listed OUs beneath it are usable.
                    treeModel.setShowRootNode();
                    if(ouList!=null && !ouList.isEmpty()){
                        treeModel.setIsRootNodeAuthorized(false);
                    }
                    else if(inputParamsMap != null &&  (inputParamsMap.has("domainGuidNeeded")) && (inputParamsMap.get("domainGuidNeeded").toString().equals("true"))){//No I18N
                        DomainUtil.updateDomainGuids();
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));//No I18N
                        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));//No I18N
                        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"));//No I18N
                        sq.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0));//No I18N
                        DataObject domDataObj = CommonUtil.getPersistence().get(sq);
                        String domGuid = (String)domDataObj.getRow("ADSMDomainConfiguration").get("DOMAIN_GUID");//No I18N
                        directoryObject.setGuid(domGuid);
                    }
                    // Computes which tree nodes should start opened. The nodes are recorded by
                    // GUID in the tree model.
                    if(showOUTreeStructure){
                        ArrayList selOUs = new ArrayList();
                        ArrayList selectedOUs = new ArrayList();
                        // selOUs becomes the same list object as ouList, so a selectedNode
                        // appended below is also appended to ouList.
                        selOUs = ouList;
                        // Computed before selectedNode is appended, so it reflects only the
                        // caller's OU list. It is also subtracted from the selected node's open
                        // path further down.
                        ArrayList unAuthorizedOUs = DirectoryObjectUtil.getOpenNodes(selOUs);
                        treeModel.setUnauthorizedOUs(unAuthorizedOUs);
                        if(selectedNode!=null && !selectedNode.isEmpty()){
                            selOUs.add(selectedNode);
                            selectedOUs.add(selectedNode);
                        }
                        ArrayList openNodeGUIDs = new ArrayList();
                        Hashtable<String, String> guidVsDNHash = new Hashtable<String, String>();
                        ArrayList excludedOUsList = new ArrayList(); 

                        // Entries of selOUs that getOpenNodes did not return are collected as
                        // excluded OUs for setChildNodes.
                        if(!selOUs.isEmpty()){
                            ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
                            for(int i=0; i < selOUs.size(); i++ ) {
                                String node = (String)selOUs.get(i);
                                if(!openNode.contains(node)){
                                    excludedOUsList.add(node);
                                }
                            }
                            if(!openNode.isEmpty())
                            {
                                // Looks up each open node's row in ADSMOUDetails by distinguished
                                // name. Nodes with no row or no GUID are skipped, so openNodeGUIDs
                                // can be shorter than openNode. guidVsDNHash maps each GUID found
                                // back to its DN.
                                DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
                                if(dataObject !=null && !dataObject.isEmpty()){
                                    for(int i=0; i < openNode.size(); i++)
                                    {
                                        Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"), (String)openNode.get(i), 0);//No I18N
                                        Row guidRow = dataObject.getRow("ADSMOUDetails", c);//No I18N
                                        String objectGuid = null;
                                        if(guidRow!= null){
                                            objectGuid = (String)guidRow.get("OBJECT_GUID");//No I18N
                                        }
                                        if(objectGuid!=null){
                                            openNodeGUIDs.add(objectGuid);
                                            guidVsDNHash.put(objectGuid, (String)openNode.get(i));
                                        }
                                    }
                                }
                            }
                            // With GUIDs found and no OU restriction, the whole open path is
                            // loaded from the database in one call. Otherwise, child nodes are set
                            // for the restricted tree, and each authorized node on the selected
                            // node's path is loaded individually.
                            if((!openNodeGUIDs.isEmpty()) && (originalOUList == null || originalOUList.isEmpty()))
                            {
                                DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash);
                            }
                            else
                            {
                                // Only the selected node's path is loaded here, minus the nodes
                                // already treated as unauthorized. With no selectedNode this list
                                // stays empty and dObj stays null.
                                ArrayList openNodesForSelectedOUs = DirectoryObjectUtil.getOpenNodes(selectedOUs);
                                openNodesForSelectedOUs.removeAll(unAuthorizedOUs);
                                DirectoryObjectUtil.setChildNodes(domainName, loginId, domainDN, openNode, excludedOUsList, directoryObject, isExcludeChild);
                        
                                DataObject dObj= null;
                                if(!openNodesForSelectedOUs.isEmpty()){
                                    dObj = OUUtil.getOUProp(domainName, loginId, openNodesForSelectedOUs);
                                }
                                if(dObj !=null && !dObj.isEmpty()){
                                    for(int i=0; i < openNodesForSelectedOUs.size(); i++){
                                        Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"), (String)openNodesForSelectedOUs.get(i), 0);//No I18N
                                        Row guidRow = dObj.getRow("ADSMOUDetails", c);//No I18N
                                        String objectGuid = null;
                                        if(guidRow!= null){
                                            objectGuid = (String)guidRow.get("OBJECT_GUID");//No I18N
                                        }
                                        // objectGuid is passed even when no row matched, in which
                                        // case it is null.
                                        DirectoryObjectUtil.getDirectoryObject(directoryObject, objectGuid, (String)openNodesForSelectedOUs.get(i), domainName, loginId, true,true,filterClasses);
                                    }
                                }
                            }
                        }

                        // The model's open nodes are GUIDs. A DN without a GUID row therefore
                        // never opens.
                        treeModel.setOpenNodes(openNodeGUIDs);
                    }
                    else{
                        // Without the OU tree structure, only the path to selectedNode is opened.
                        // The root object is renamed to the domain name for display.
                        ArrayList selOUs = new ArrayList();
                        if(selectedNode!=null && !selectedNode.isEmpty()){
                            selOUs.add(selectedNode);
                        }
                        ArrayList openNodeGUIDs = new ArrayList();
                        Hashtable<String, String> guidVsDNHash = new Hashtable<String, String>();
                        if(!selOUs.isEmpty()){
                            ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
                            if(!openNode.isEmpty())
                            {
                                DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
                                if(dataObject !=null && !dataObject.isEmpty()){
                                    for(int i=0; i < openNode.size(); i++)
                                    {
                                        Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"), (String)openNode.get(i), 0);//No I18N
                                        Row guidRow = dataObject.getRow("ADSMOUDetails", c);//No I18N
                                        String objectGuid = null;
                                        if(guidRow!= null){
                                            objectGuid = (String)guidRow.get("OBJECT_GUID");//No I18N
                                        }
                                        if(objectGuid!=null){
                                            openNodeGUIDs.add(objectGuid);
                                            guidVsDNHash.put(objectGuid, (String)openNode.get(i));
                                        }
                                    }
                                }
                                if(!openNodeGUIDs.isEmpty()){
                                    // This is the server-side DirectoryObjectUtil, a different
                                    // class from the imported webclient one. Its overload also
                                    // takes the delegated OU and exclusion map, which is null when
                                    // delegation is off.
                                    com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash, ouAndExcludeMap);
                                }
                            }
                        }

                        treeModel.setOpenNodes(openNodeGUIDs);
                        directoryObject.setName(domainName);
                    }
                }
                // directoryObject may be null here when a clicked GUID did not resolve to a DN.
                treeModel.setData(directoryObject);
                
            }
            catch(Exception e){
                e.printStackTrace();
            }
            DataModel iDataModel = treeModel;
            // The tree model, including any data set above, is converted to JSON after the inner
            // try, so the conversion runs even when building the tree failed.
            dataModelObject = iDataModel.convertToJSONObject(true);
            response.setContentType("application/json");                   //No I18N
            PrintWriter out = response.getWriter();
            json.put("dataModelObject", dataModelObject);               //No I18N
            json.put("key",key);                                             //No I18N
            // println adds a trailing line break after the JSON text. The writer is flushed but
            // not closed; the container closes it with the response.
            out.println(json.toString());
            out.flush();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Null tells the dispatcher that no view is forwarded; the JSON has already been written.
        return null;
    }
	
	/**
	 * Expands one node of the session-held tree and returns its children as XML. The rights check
	 * uses the AD explorer and management tab rights without naming a domain, plus the five
	 * workflow actions on the resolved domain. A missing roleActionId defaults to 0 here, not -1.
	 * Errors after the rights check are printed, and the response may then be left empty.
	 */
	public String expandNodes( HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		Long loginId = ClientUtil.getSessionLoginId(request);
		
		try
		{

			boolean showContainerOnly = false;
			String domainName = request.getParameter("domainName");//No I18N
			String modelName = request.getParameter("modelName"); //No I18N
			String showContainerOnlyStr = request.getParameter("showContainersOnly"); //No I18N
			Long roleActionId = request.getParameter("roleActionId") != null ? new Long( request.getParameter("roleActionId") ) : 0L; //No I18N
			String rootPath = null;
			Properties selectedDomain = null;
			// Both branches take the root DN from the resolved domain's DEFAULT_NAMING_CONTEXT.
			// Only the no-parameter branch also fills domainName from the selected domain.
			if(domainName == null)
			{
				selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
				domainName = selectedDomain.getProperty("DOMAIN_NAME");
				rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
			}
			else
			{
				selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);
				rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
			}

			String authenticatedDomainName = selectedDomain.getProperty("DOMAIN_NAME");//No I18N
			if( !( loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) ) &&
										!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_EXPLORER_ACTION_ID)) &&
										!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MANAGEMENT_TAB_ACTION_ID)) && 
										!(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_USER_ACTION_ID)) && 
										!(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)) && 
										!(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.MODIFY_USER_ACTION_ID)) && 
										!(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_GROUP_ACTION_ID)) && 
										!(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_CONTACT_ACTION_ID)))
			{
					response.sendRedirect("/403Error.do");//No I18N
					return null;
			}
			
			// Only the exact string "true" turns the container-only filter on.
			if(showContainerOnlyStr != null && showContainerOnlyStr.equals("true"))
			{		//No I18N
				showContainerOnly = true;
			}

			// The default matches the session attribute that the tree-building methods store.
			if(modelName == null)//No I18N
			{
				modelName = "TreeModel";//No I18N 
			}

			String nodeClicked = request.getParameter("nodeClicked");//No I18N
			ArrayList<String> filter = new ArrayList<String>();
			if(showContainerOnly)
			{
				filter.add("organizationalUnit");//No I18N
				filter.add("container");//No I18N
			}
			ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
			// The delegated OU and exclusion map is loaded whatever the OU_BASED_DELEGATION
			// setting, using roleActionId (0 when absent).
			HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(selectedDomain.getProperty("DOMAIN_NAME"), roleActionId, authObject);
			// The public overload always updates the model stored under "TreeModel", while the
			// object fetched on the next line is looked up under modelName. The two refer to the
			// same model only with the default name.
			setDirectoryObject(selectedDomain, nodeClicked, request, filter, showContainerOnly, ouAndExcludeMap);

			DirectoryObject object = DirectoryObjectUtil.getDirectoryObject(nodeClicked, request, modelName);//No I18N
			boolean isWorkflow = false;
			if(request.getParameter("workflow")!=null) //No I18N
			{
				isWorkflow = Boolean.parseBoolean(request.getParameter("workflow")); //No I18N
			}
			ByteArrayOutputStream outNode = new ByteArrayOutputStream();
			// The workflow variant of the XML builder also receives the domain name and login id.
			// Either call replaces the empty stream created above.
			if(isWorkflow)
			{
				outNode = DirectoryObjectUtil.getADOXMLElement(object, rootPath, showContainerOnly, domainName,loginId);
			}
			else{
				outNode = DirectoryObjectUtil.getADOXMLElement(object, rootPath, showContainerOnly);
			}
			outNode.toByteArray();
			response.setContentType("text/xml; charset=UTF-8");      //No I18N
			PrintWriter writer = response.getWriter();
			// print(Object) writes outNode.toString(), which decodes the buffered bytes with the
			// platform default charset.
			writer.print(outNode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Public entry point that always targets the "TreeModel" session attribute.
	 */
	public static void setDirectoryObject(Properties selectedDomain, String nodeClicked, HttpServletRequest request, ArrayList filter, boolean skipLeafCheck, HashMap ouAndExcludeMap)
	{
		setDirectoryObject(selectedDomain, nodeClicked, request, "TreeModel", filter, skipLeafCheck, ouAndExcludeMap);
	}

	/**
	 * Expands nodeClicked inside the object tree held by the session model. The root object is
	 * modified in place, and a new model wrapping it replaces the session attribute. The expansion
	 * runs only when rootPath occurs in nodeClicked after index 0. Example: with root
	 * "DC=corp,DC=local", "OU=Sales,DC=corp,DC=local" gives index 9 and is expanded, while the
	 * root itself gives 0 and is ignored. The match is case-sensitive. Any failure is printed and
	 * swallowed, including a missing session model or a null nodeClicked.
	 */
	private static void setDirectoryObject(Properties selectedDomain, String nodeClicked, HttpServletRequest request, String modelName, ArrayList filter, boolean skipLeafCheck, HashMap ouAndExcludeMap)
	{
		try {

			String rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
			HttpSession session = request.getSession();
			Long loginId = ClientUtil.getSessionLoginId(request);
			DirectoryObjectTreeModel model = (DirectoryObjectTreeModel) session.getAttribute(modelName);
			DirectoryObject object = (DirectoryObject) ((DirectoryObjectTreeNode)model.getRoot()).getUserObject();

			int index = nodeClicked.indexOf(rootPath);
			if(index > 0)
			{
				DirectoryObjectUtil.getDirectoryObject(object,nodeClicked,selectedDomain,loginId, filter, skipLeafCheck, ouAndExcludeMap);
				DirectoryObjectTreeModel newModel = new DirectoryObjectTreeModel(object);
				session.setAttribute(modelName, newModel);
				String bookMarks = request.getParameter("bookmark"); //No I18N
				// For bookmarks, the expanded DN is appended to the opened-nodes list. That list
				// must already be in the session, stored there by the two-argument overload;
				// otherwise the add throws and the catch below swallows it.
				if(bookMarks != null && bookMarks.equals("yes")){//No I18N
					ArrayList pathToOpen = new ArrayList();
					pathToOpen = (ArrayList)session.getAttribute("TreeModel_showLines_showRootNode_OPENED-NODES");//No I18N
					pathToOpen.add(nodeClicked);
					session.setAttribute("TreeModel_showLines_showRootNode_OPENED-NODES", pathToOpen);//No I18N
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Starts a fresh tree at the domain root, fetched through ADHandler and marked with
	 * objectClass domainDNS. It stores a new "TreeModel" in the session, sets request attributes
	 * for the root DN and for the first child's GUID, class and name, and resets the opened-nodes
	 * list to empty. The bookmark path in treeAction calls this before any ancestor expansion.
	 */
	private void setDirectoryObject(Properties selectedDomain,HttpServletRequest request)
	{
		String domainName = selectedDomain.getProperty("DOMAIN_NAME");
		String rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
		HttpSession session = request.getSession();
		Long loginId = ClientUtil.getSessionLoginId(request);

		request.setAttribute("DOMAIN_NAME", domainName);						//No I18N
		try{
			DirectoryObject object = null;		
			object = (DirectoryObject)ADHandler.getDomainObject(domainName, loginId, rootPath);	

			object.setObjectClass("domainDNS");//No I18N
			if(object != null)
			{
				DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(object);
				session.setAttribute("TreeModel", model);//No I18N
				request.setAttribute("nodeClicked",rootPath);//No I18N
				ArrayList list = object.getChildObjectList();
				// Only the first child is exposed, as the default selection for the view.
				if(list.size() > 0)
				{
					DirectoryObject childObject = (DirectoryObject)list.get(0);
					request.setAttribute("guid", childObject.getGuid());//No I18N
					request.setAttribute("objectClass", childObject.getObjectClass());//No I18N
					request.setAttribute("objectName", childObject.getName());//No I18N
				}
			}
			session.setAttribute("TreeModel_showLines_showRootNode_OPENED-NODES", new ArrayList());//No I18N
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

 /**
  * JSON variant of the tree builder, with the same OU pruning and open-node logic as the
  * three-argument form. The dispatcher never reaches it. A failed check writes isAuthorized false
  * as JSON instead of redirecting. There is no self-request path. The explorer and management
  * rights are checked without a domain. OU-based delegation is not switched off for workflow
  * calls. The domain list uses the fixed action id 6000. The response adds
  * isAuthorizedForSecurityDelegation for action id 1806.
  */
 public void buildJSTree(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        request.getSession();
        Long loginId = ClientUtil.getSessionLoginId(request);
        ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
        Long roleActionId = -1L;
        if(request.getParameter("roleActionId") != null){//No I18N
            roleActionId =  new Long(request.getParameter("roleActionId"));//No I18N
        }
        String nodeClicked = request.getParameter("nodeClicked");//No I18N
        String domainName = request.getParameter("domainName");//No I18N
        String filterClass = request.getParameter("filterClass"); //No I18N
        String isWorkflow = request.getParameter("isWorkflow"); //No I18N
        String selectedNode = request.getParameter("selectedNode"); //No I18N
        selectedNode = CommonUtil.htmlDeEscape(selectedNode);
        String key = request.getParameter("key");//No I18N
        String domainDN = null;
        Properties selectedDomain= new Properties();
        if(domainName != null){
            selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);         
        }
        else{
            selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
            domainName = selectedDomain.getProperty("DOMAIN_NAME");//No I18N
        }
        String authenticatedDomainName = selectedDomain.getProperty("DOMAIN_NAME");//No I18N
        // Boolean.valueOf gives false for null or any text other than a case-insensitive "true",
        // so a missing isWorkflow parameter means a non-workflow call.
        if(!Boolean.valueOf(isWorkflow)){
            if( !(roleActionId.equals(-1L)) && !(ClientAuthorizationUtil.isAuthorized(request,authenticatedDomainName, roleActionId)))
            {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
        }
        if( !(  loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID)) 
                    && !(Boolean.valueOf(isWorkflow) && WorkFlowUserHandler.isRequester(loginId))
                    && !(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_EXPLORER_ACTION_ID)) 
                    && !(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MANAGEMENT_TAB_ACTION_ID)) 
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_USER_ACTION_ID))
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_BULK_USER_ACTION_ID))
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.MODIFY_USER_ACTION_ID))
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_GROUP_ACTION_ID))
                    && !(ClientAuthorizationUtil.isAuthorizedWorkflowAction(request,authenticatedDomainName,WorkFlowUtil.CREATE_CONTACT_ACTION_ID))){
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
        String domainPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");//No I18N
        try {
            responseObj.put("domainName", domainName);//No I18N
            responseObj.put("nodeClicked", nodeClicked);//No I18N
            responseObj.put("key", key);//No I18N
            ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, 6000L, authObject);
            request.setAttribute("domainList", domainList);                                         //No I18N
            ResourceBundleMgr.getInstance().getBundle(request);
            PopupTreeDataModel treeModel = new PopupTreeDataModel();
            try{
                JSONObject inputParamsMap = new JSONObject();
                ArrayList filterClasses = null;
                if(domainName != null){
                    domainDN = DomainUtil.getDefaultNamingContext(domainName);
                }
                ArrayList ouList = new ArrayList();
                //Gets the OU list for the current logged in user.
                boolean isExcludeChild = false;
                // Only a workflow requester carries the exclude-child setting into the tree load.
                // Other workflow callers filter their list by that setting, but their children are
                // loaded with isExcludeChild still false.
                if(isWorkflow != null && isWorkflow.equalsIgnoreCase("true")){ //No I18N
					boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);	
						if(WorkFlowUserHandler.isRequester(loginId)){
                        ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
                        isExcludeChild = isExcludeChildOu;
						}
						else{
                        ouList = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
						}
					Criteria c = null;
					if(isExcludeChildOu){
                        c=OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
					}
                    else{
						c=OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                    }
					ouList = OUUtil.getOUList(domainName, c);
                   if (ouList.size()==0)
                    {
                        ouList.add( "CN=Users,"+domainPath);//No I18N
                    }
                }
                else if((Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) && (roleActionId.compareTo(Long.valueOf(-1L)) != 0)){
                    ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, roleActionId, authObject);
                    if(ouList != null && ouList.size() >=1 && ouList.contains(domainDN)){
                        ouList.remove(domainDN);
                    }
                }
                else{
                    ouList = ClientAuthorizationUtil.getAuthorizedOUList(request,domainName);       
                }
                
                String uniqueColumn = null;
                Long cvId = 15L;
                ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
                for (int k=0;k<totalColumn.size(); k++){
                    HashMap map = (HashMap)totalColumn.get(k);
                    Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");//No I18N
                    if(isUniqueColumn)
                    {
                        treeModel.setUniqueColumnMap(map);
                        uniqueColumn = (String)map.get("COLUMN_NAME");//No I18N
                    }
                    Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");//No I18N
                    if(isUniqueDisplayColumn)
                    {
                        treeModel.setUniqueDisplayColumnMap(map);
                    }
                }
                if(domainName.equalsIgnoreCase(nodeClicked))
                {
                    nodeClicked = domainDN; 
                }
                // Computed for workflow calls too, unlike the three-argument variant, so
                // delegation maps can also apply to workflow trees here.
                Boolean isOUBasedDelegation= Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                HashMap ouAndExcludeMap = null;
                if(isOUBasedDelegation){
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(selectedDomain.getProperty("DOMAIN_NAME"), roleActionId, authObject);
                }

                DirectoryObject directoryObject = null;
                boolean showOUTreeStructure = CommonUtil.showOUTreeStructure();
                ArrayList<String> originalOUList = null;
                if(ouList!=null){
                    originalOUList = (ArrayList<String>)ouList.clone();
                }
                // Same two-step pruning as the three-argument variant. Nested OUs are dropped,
                // then the top-level ancestor below the domain root is added for each remaining
                // OU.
                if(showOUTreeStructure){
                    ArrayList<String> containerDNList = new ArrayList<String>();
                    ArrayList<String> toBeRemovedList = new ArrayList<String>();
                    if(ouList!=null)
                    {
                        for (int i=0;i<originalOUList.size();i++)
                        {
                            String ou1 =originalOUList.get(i);
                            for (int j= 0; j<originalOUList.size(); j++)
                            {
                                if(i == j)
                                {
                                    continue;
                                }
                                String ou2 =originalOUList.get(j);
                                if(!ou1.equals(ou2))
                                {
                                    if(ou1.endsWith(ou2))
                                    {
                                        toBeRemovedList.add(ou1);
                                        break;
                                    }
                                }
                            }
                        }
                        ouList.removeAll(toBeRemovedList);

                        for (int i = 0; i < ouList.size(); i++) {
                            String dn = (String) ouList.get(i);
                            while(!dn.equalsIgnoreCase(domainDN)){
                                String temp = dn;
                                dn = StrUtil.getContainerDNFromDN(dn);
                                if(!containerDNList.contains(temp) && dn.equalsIgnoreCase(domainDN)){
                                    containerDNList.add(temp);
                                    break;
                                }
                            }
                        }

                    }

                    if(!containerDNList.isEmpty()){
                        ouList.addAll(containerDNList);
                    }
                }

                // A non-root clicked node loads just that node's children. An empty or root node
                // builds the root level with opened paths.
                if(nodeClicked != null && nodeClicked.length() != 0 && !(nodeClicked.equalsIgnoreCase(domainDN))){
                    String ouGuid=null;

                    if( (uniqueColumn != null) && uniqueColumn.equals("OBJECT_GUID"))//No I18N
                    {
                        ouGuid = nodeClicked;
                        nodeClicked = OUUtil.getOUDNFromGUID(nodeClicked);
                    }
                    if(nodeClicked != null)
                    {
                        ArrayList<String> filter = new ArrayList<String>();
                        if(filterClass != null && filterClass.equalsIgnoreCase("organizationalUnit")){//No I18N
                            filter.add("organizationalUnit");//No I18N
                            filter.add("container");//No I18N
                        }
                        directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, nodeClicked, null, filter, true, isExcludeChild);
						if(isOUBasedDelegation){            
                            Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, roleActionId, isOUBasedDelegation, authObject);
                            DirectoryObjectUtil.getDirectoryObject(directoryObject, nodeClicked, selectedDomain, loginId, filter, true, ouAndExcludeMap, includeExcludeGroupOUMap);
                        }
                               
                    }
                }
                else{
                    if(filterClass != null && filterClass.equalsIgnoreCase("organizationalUnit")){//No I18N
						filterClasses = new ArrayList<String>();
                        filterClasses.add("organizationalUnit");//No I18N
                        filterClasses.add("container");//No I18N
                        filterClasses.add("builtinDomain");//No I18N
						filterClasses.add("lostAndFound");//No I18N
                        directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList, filterClasses, false, isExcludeChild);
                    }
                    else{
                        directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList);
                    }
                    treeModel.setShowRootNode();
                    if(ouList!=null && !ouList.isEmpty()){
                        treeModel.setIsRootNodeAuthorized(false);
                    }
                    else if(inputParamsMap != null &&  (inputParamsMap.has("domainGuidNeeded")) && (inputParamsMap.get("domainGuidNeeded").toString().equals("true"))){//No I18N
                        DomainUtil.updateDomainGuids();
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));//No I18N
                        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));//No I18N
                        sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"));//No I18N
                        sq.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, 0));//No I18N
                        DataObject domDataObj = CommonUtil.getPersistence().get(sq);
                        String domGuid = (String)domDataObj.getRow("ADSMDomainConfiguration").get("DOMAIN_GUID");//No I18N
                        directoryObject.setGuid(domGuid);
                    }
                    // selOUs aliases ouList here as well, so appending selectedNode also extends
                    // ouList.
                    if(showOUTreeStructure){
                        ArrayList selOUs = new ArrayList();
                        ArrayList selectedOUs = new ArrayList();
                        selOUs = ouList;
                        ArrayList unAuthorizedOUs = DirectoryObjectUtil.getOpenNodes(selOUs);
                        treeModel.setUnauthorizedOUs(unAuthorizedOUs);
                        if(selectedNode!=null && !selectedNode.isEmpty()){
                            selOUs.add(selectedNode);
                            selectedOUs.add(selectedNode);
                        }
                        ArrayList openNodeGUIDs = new ArrayList();
                        Hashtable<String, String> guidVsDNHash = new Hashtable<String, String>();
                        ArrayList excludedOUsList = new ArrayList(); 

                        if(!selOUs.isEmpty()){
                            ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
                            for(int i=0; i < selOUs.size(); i++ ) {
                                String node = (String)selOUs.get(i);
                                if(!openNode.contains(node)){
                                    excludedOUsList.add(node);
                                }
                            }
                            if(!openNode.isEmpty())
                            {
                                DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
                                if(dataObject !=null && !dataObject.isEmpty()){
                                    for(int i=0; i < openNode.size(); i++)
                                    {
                                        Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"), (String)openNode.get(i), 0);//No I18N
                                        Row guidRow = dataObject.getRow("ADSMOUDetails", c);//No I18N
                                        String objectGuid = null;
                                        if(guidRow!= null){
                                            objectGuid = (String)guidRow.get("OBJECT_GUID");//No I18N
                                        }
                                        if(objectGuid!=null){
                                            openNodeGUIDs.add(objectGuid);
                                            guidVsDNHash.put(objectGuid, (String)openNode.get(i));
                                        }
                                    }
                                }
                            }
                            // Same choice as before. With no original OU restriction the open path
                            // is loaded from the database in one call; otherwise children are set
                            // and the selected path is loaded node by node.
                            if((!openNodeGUIDs.isEmpty()) && (originalOUList == null || originalOUList.isEmpty()))
                            {
                                DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash);
                            }
                            else
                            {
                                ArrayList openNodesForSelectedOUs = DirectoryObjectUtil.getOpenNodes(selectedOUs);
                                openNodesForSelectedOUs.removeAll(unAuthorizedOUs);
                                DirectoryObjectUtil.setChildNodes(domainName, loginId, domainDN, openNode, excludedOUsList, directoryObject, isExcludeChild);
                        
                                DataObject dObj= null;
                                if(!openNodesForSelectedOUs.isEmpty()){
                                    dObj = OUUtil.getOUProp(domainName, loginId, openNodesForSelectedOUs);
                                }
                                if(dObj !=null && !dObj.isEmpty()){
                                    for(int i=0; i < openNodesForSelectedOUs.size(); i++){
                                        Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"), (String)openNodesForSelectedOUs.get(i), 0);//No I18N
                                        Row guidRow = dObj.getRow("ADSMOUDetails", c);//No I18N
                                        String objectGuid = null;
                                        if(guidRow!= null){
                                            objectGuid = (String)guidRow.get("OBJECT_GUID");//No I18N
                                        }
                                        DirectoryObjectUtil.getDirectoryObject(directoryObject, objectGuid, (String)openNodesForSelectedOUs.get(i), domainName, loginId, true,true,filterClasses);
                                    }
                                }
                            }
                        }

                        treeModel.setOpenNodes(openNodeGUIDs);
                    }
                    else{
                        ArrayList selOUs = new ArrayList();
                        if(selectedNode!=null && !selectedNode.isEmpty()){
                            selOUs.add(selectedNode);
                        }
                        ArrayList openNodeGUIDs = new ArrayList();
                        Hashtable<String, String> guidVsDNHash = new Hashtable<String, String>();
                        if(!selOUs.isEmpty()){
                            ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
                            if(!openNode.isEmpty())
                            {
                                DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
                                if(dataObject !=null && !dataObject.isEmpty()){
                                    for(int i=0; i < openNode.size(); i++)
                                    {
                                        Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"), (String)openNode.get(i), 0);//No I18N
                                        Row guidRow = dataObject.getRow("ADSMOUDetails", c);//No I18N
                                        String objectGuid = null;
                                        if(guidRow!= null){
                                            objectGuid = (String)guidRow.get("OBJECT_GUID");//No I18N
                                        }
                                        if(objectGuid!=null){
                                            openNodeGUIDs.add(objectGuid);
                                            guidVsDNHash.put(objectGuid, (String)openNode.get(i));
                                        }
                                    }
                                }
                                if(!openNodeGUIDs.isEmpty()){
                                    com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash, ouAndExcludeMap);
                                }
                            }
                        }
                        treeModel.setOpenNodes(openNodeGUIDs);
                        directoryObject.setName(domainName);
                    }
                }
                treeModel.setData(directoryObject);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            DataModel iDataModel = treeModel;
            // Built after the inner try, so a partly built or empty tree is still sent.
            JSONObject dataModelObject = iDataModel.convertToJSONObject(true);
            responseObj.put("dataModelObject", dataModelObject);               //No I18N
            responseObj.put("key",key);                                             //No I18N
            // Added only by this variant, from ClientUtil.checkAuthorization for action id 1806 on
            // the domain.
            responseObj.put("isAuthorizedForSecurityDelegation", ClientUtil.checkAuthorization(request, domainName, 1806L));
            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
 
 	/**
 	 * Returns JSON describing the root of the domain named by the selectedDomain parameter and
 	 * stores a fresh session tree model for it. The caller must hold the AD explorer right on that
 	 * domain. A LocalizedException from the lookup or the tree build adds error=true. Other
 	 * exceptions are only printed. The finally block writes responseObj in every outcome, so a
 	 * failure part-way sends whatever keys were already put.
 	 */
 	public void getDirectoryObject(HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try{
			String domainName = request.getParameter("selectedDomain"); //No I18N
			if (!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)) {
				ClientUtil.writeAsUnauthorizedRequest(response);
				return;
			}
			Long loginId = ClientUtil.getSessionLoginId(request);
			Properties selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			setDirectoryObject(selectedDomain, request, responseObj);
		}
		catch(LocalizedException le){
			le.printStackTrace();
			responseObj.put("error", true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			ClientUtil.writeJSONResponse(response, responseObj);
		}
	}
	
	/**
	 * Builds the root tree restricted to the OUs the caller may explore. Under OU-based delegation
	 * this is the list delegated for the AD explorer action, with the root DN removed; otherwise
	 * it is the caller's authorized OU list. The response gets the domain name and the root DN.
	 * When the root has children, it also gets the first child's GUID, class and escaped name, and
	 * nodeClicked is replaced with that child's DN. Exceptions are printed and rethrown so the
	 * caller can flag LocalizedException as an error.
	 */
	private void setDirectoryObject(Properties selectedDomain, HttpServletRequest request, JSONObject responseObj) throws Exception
	{
		String domainName = selectedDomain.getProperty("DOMAIN_NAME");
		String rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
		HttpSession session = request.getSession();
		Long loginId = ClientUtil.getSessionLoginId(request);
		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		ArrayList ouList;
		if((Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))){
			ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, DelegationUtil.AD_EXPLORER_ACTION_ID, authObject);
			if(ouList !=null && !ouList.isEmpty()){
				// remove(Object) drops only the first entry equal to the root DN, and does nothing
				// when the list does not contain it.
				ouList.remove(rootPath);
			}
		}
		else{
			ouList = ClientAuthorizationUtil.getAuthorizedOUList(request,domainName);		
		}
        responseObj.put("DOMAIN_NAME", domainName);						//No I18N
		DirectoryObject object = null;		
		try{
			object = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, rootPath, ouList);	

			object.setObjectClass("domainDNS");//No I18N
			DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(object);
			// Replaces any earlier session model, so later expandNodes calls start from this root.
			session.setAttribute("TreeModel", model);//No I18N
			responseObj.put("nodeClicked",rootPath);//No I18N
			ArrayList list = object.getChildObjectList();
			if(list.size() > 0){
				DirectoryObject childObject = (DirectoryObject)list.get(0);
				responseObj.put("guid", childObject.getGuid());//No I18N
				responseObj.put("objectClass", childObject.getObjectClass());//No I18N
				// The child's name is HTML-escaped before it goes into the JSON. The GUID, the
				// object class and the DN are sent as they are.
				responseObj.put("objectName", EscapeUtil.xssSecurityFilterHtmlEscape(childObject.getName(),true));//No I18N
				responseObj.put("nodeClicked", childObject.getDistinguishName());//No I18N
			}
				// Resets the opened-nodes list to empty. Because it sits inside the try, a failure
				// above leaves the previous list in the session.
				session.setAttribute("TreeModel_showLines_showRootNode_OPENED-NODES", new ArrayList());//No I18N
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
}
