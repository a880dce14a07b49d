/*
 * A Struts form bean that drives a wizard for creating or modifying a security role template, a
 * list of access control entries (ACEs) on directory schema objects. init handles each wizard card
 * and then calls initSchemaValues, which loads parallel lists of schema names, GUIDs and paths for
 * the technician's default domain. getPermissions builds a tree of PermissionObject nodes for the
 * selected schema object and keeps its root in permissionObject. searchPermissions and the add
 * path of allowDeny read that root, so getPermissions must run first. allowDeny and its helpers
 * edit aceList, and saveTemplate passes that list to TemplateHandler.
 */
package com.adventnet.sym.adsm.security.webclient.model;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.security.server.TemplateHandler;
import com.adventnet.sym.adsm.security.server.model.PermissionObject;
import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * Form properties such as operation, cardName, TEMPLATE_NAME and the schema lists are read and
 * written by name through the inherited get and set, so they live in the form, not in fields.
 */
public class TemplateBean extends DynaValidatorForm {
	/**
	 * Each element is a Hashtable describing one ACE, keyed by PERMISSION_GUID, APPLIES_GUID,
	 * ACCESS_MASK, ACE_TYPE, TYPE_STRING and display strings; addToACEList inserts new entries at
	 * index 0, so the newest entry comes first.
	 */
	private ArrayList aceList = new ArrayList();
	/**
	 * Root of the permission tree last built by getPermissions; searchPermissions searches it and
	 * checkForAdd locates selected nodes and their ancestors in it.
	 */
	private PermissionObject permissionObject = null;
	/**
	 * Set by checkForAdd when an ACE is rejected and set back to null when one is accepted;
	 * allowDeny copies the current value into the request.
	 */
	private String warningMessage = null;
	/**
	 * Action ID passed to HDTDomainHandler so it can pick the technician's default domain for this
	 * kind of action.
	 */
	private static Long DELEGATE_ROLE_ACTION_ID=new Long(1805L);
	public void setPermissionObject(PermissionObject permissionObject) {
		this.permissionObject = permissionObject;
	}

	public PermissionObject getPermissionObject() {
		return permissionObject;
	}

	public void setAceList(ArrayList aclist) {
                this.aceList = aclist;
	}

	public ArrayList getAceList() {
		return this.aceList;
	}
	/**
	 * Resolves the technician's default domain from their domain-to-actions map and returns its
	 * DOMAIN_NAME property; initSchemaValues and getPermissions both use it, so the schema lists
	 * and the permission lookups target the same domain.
	 */
	private String getDomain(Long userID , Hashtable domainVsactions){
		Properties properties = null; 
		properties = HDTDomainHandler.getDefaultDomainForTechinician(userID,domainVsactions,DELEGATE_ROLE_ACTION_ID);
		return properties.getProperty("DOMAIN_NAME");

	}
	/**
	 * Prepares the form for the current wizard card, then always reloads the schema-related lists;
	 * any exception is printed and rethrown to the caller.
	 */
	public void init(HttpServletRequest request) throws Exception {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		Hashtable p;

		try {
			String operation = (String) get("operation");
			String cardName =(String) get("cardName");
			// The login ID must already be in the session; TemplateHandler and the AD lookups are
			// all keyed by it.
			Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			// A modify whose TEMPLATE_NAME differs from previousTemplateName is a first load of
			// that template, so its ACEs and description are fetched; later modify calls with the
			// same name skip this and keep the aceList being edited.
			if (operation.equals("modify") && (!get("TEMPLATE_NAME").equals(get("previousTemplateName")))) {
				aceList = new ArrayList();
				p = TemplateHandler.get((Long)get("TEMPLATE_ID"),loginId);
				// Stored name and description are passed through the resource bundle, so values
				// saved as bundle keys come back as localized text.
				this.set("TEMPLATE_NAME", rb.getString((String) get("TEMPLATE_NAME")));
				this.set("DESCRIPTION", rb.getString((String) p.get("DESCRIPTION")));
				// Replaces the list created just above with the stored ACEs of the template.
				aceList = (ArrayList) p.get("aceList");
				request.setAttribute("operation",operation);
			}
			else if (operation.equals("new") && cardName.equals("introduction")){
				// The introduction card starts a new template, so any ACEs left from an earlier
				// wizard run are dropped.
				this.set("operation", operation);
				this.set("cardName", cardName);
				aceList = new ArrayList();
			}
			else if (operation.equals("new") && cardName.equals("description")){
				// The later cards of a new template only write their own values back and keep the
				// accumulated aceList.
				this.set("TEMPLATE_NAME",(String) get("TEMPLATE_NAME"));
				this.set("DESCRIPTION",(String) get("DESCRIPTION"));
				this.set("operation", operation);
				this.set("cardName", cardName);
			}
			else if (operation.equals("new") && cardName.equals("schemaobjects")){
				this.set("TEMPLATE_NAME",(String) get("TEMPLATE_NAME"));
				this.set("DESCRIPTION",(String) get("DESCRIPTION"));
				this.set("operation", operation);
				this.set("cardName", cardName);
			}
			else if (operation.equals("new") && cardName.equals("summary")){
				this.set("TEMPLATE_NAME",(String) get("TEMPLATE_NAME"));
				this.set("DESCRIPTION",(String) get("DESCRIPTION"));
				this.set("operation", operation);
				this.set("cardName", cardName);
			}
			else if (operation.equals("save")) {
				this.set("operation", operation);
			}
			// Recording the current name here is what makes the reload check above skip on the
			// next modify request for the same template.
			this.set("previousTemplateName", get("TEMPLATE_NAME"));
			// Runs for every operation, so the schema and applies-to choices are always set before
			// the page renders.
			this.initSchemaValues(request);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Fills three parallel form lists, schemaObjects (labels), schemaIDGuidList and adsPathList,
	 * where one index describes one schema class and index 0 is the generic-rights entry. The
	 * lists are kept across requests while the domain stays the same. Also sets the applies-to
	 * choices and common-schema lists and selects the first entry of each. Any failure is printed
	 * and rethrown as a new Exception carrying the localized schema-error text plus the original
	 * message.
	 */
	public void initSchemaValues(HttpServletRequest request) throws Exception  {

		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		HttpSession session = request.getSession();
		String domainName;
		
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// The session must hold ADMP_AUTH_OBJECT; its domain-to-actions map is what getDomain uses
		// to choose the domain.
		ADMPAuthObject aObj = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		Hashtable domainVsactions = aObj.getDomainActionMap();

		try {
			domainName = getDomain(loginId,domainVsactions);
			ArrayList schemaObjects = (ArrayList)get("schemaObjects");
			ArrayList schemaIDGuidList = (ArrayList) get("schemaIDGuidList");
			ArrayList adsPathList = (ArrayList)get("adsPathList");
			// Non-empty lists mean the schema data was loaded earlier, so it is rebuilt only when
			// the domain has changed.
			if ( (schemaObjects != null) && (schemaObjects.size() != 0) ) {
				// On a domain change the lists are emptied and the method calls itself; the inner
				// call then takes the else branch, since schemaObjects is now empty, and loads the
				// new domain's data.
				if (!domainName.equals( get("previousDomainName"))) {
					this.set("schemaObjects", new ArrayList());
					this.set("schemaIDGuidList", new ArrayList());
					this.set("adsPathList", new ArrayList());
					initSchemaValues(request);

					this.set("previousDomainName", domainName);
				}
			}
			else {
				schemaObjects = new ArrayList();
				// Each element of schemaList is a Properties whose values are ArrayLists of
				// attribute values; getString reads one of those values.
				ArrayList schemaList = ADHandler.getSchemaObjects(domainName,loginId);
				// Display specifiers are looked up under "<lDAPDisplayName>-display" and hold a
				// list whose index 0 is a replacement name and index 1 the text for the label.
				Properties displayProp = ADHandler.getDisplaySpecifiers(domainName, loginId);

				this.set("previousDomainName", domainName);
				Properties p;
				// l1, l2 and l3 hold name, GUID and path in server order; the same index refers to
				// the same schema class until they are sorted below.
				ArrayList l1 = new ArrayList();
				ArrayList l2 = new ArrayList();
				ArrayList l3 = new ArrayList();
				Properties displayValuesCaseSensitiveMap = new Properties();
				for (int i=0; i<schemaList.size(); i++) {
					p = (Properties)schemaList.get(i);
				
					String ldapDisplayName = getString(p,"lDAPDisplayName");
					String schemaId = getString(p,"schemaIDGUID");
					String distinguishedName = getString(p,"distinguishedName");

					// With a display specifier, values.get(0) becomes the sort name and
					// values.get(1) fills the label; without one, the first lDAPDisplayName value
					// is the key and its second value fills the label.
					if (displayProp.get(ldapDisplayName+"-display") != null) {

						ArrayList values = (ArrayList)displayProp.get(ldapDisplayName+"-display");
						displayValuesCaseSensitiveMap.put(values.get(0) , MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.cre_sec_role.text.schema_objects"), values.get(1)));
						ldapDisplayName = (String) values.get(0);
					}
                                        else {
						displayValuesCaseSensitiveMap.put(getString(p,"lDAPDisplayName") , MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.cre_sec_role.text.schema_objects") ,getString(p,"lDAPDisplayName",1)));
                                        }

					l1.add(ldapDisplayName);
					l2.add(schemaId);
					l3.add(distinguishedName);
				}
				// TreeSet sorts names in case-sensitive natural order and drops duplicate names.
				// Example: l1 = ["user","Computer","group"] gives "Computer","group","user",
				// looked up at indexes 1, 2 and 0. For a duplicated name, indexOf finds the first
				// entry, so only that entry's GUID and path are kept.
				TreeSet sortedList = new TreeSet( (ArrayList)l1.clone());
				Iterator itS = sortedList.iterator();
				while (itS.hasNext()) {
					String s = (String) itS.next();
					int index = l1.indexOf(s);
					String str = (String) l1.get(index);

					// Each name is replaced by its formatted label where one was built; the GUID
					// and path still come from the same index, so the three lists stay aligned
					// after sorting.
					if (displayValuesCaseSensitiveMap.get(str) != null) {
						str = displayValuesCaseSensitiveMap.getProperty(str);
					}

					schemaObjects.add(str);
					schemaIDGuidList.add(l2.get(index));
					adsPathList.add(l3.get(index));
				}
				// Index 0 becomes the generic-rights entry, with the string "null" as GUID and
				// path; getPermissions treats that GUID as a request for the generic rights tree.
				schemaObjects.add(0, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.text.generic_rights"));
				schemaIDGuidList.add(0, "null");
				adsPathList.add(0, "null");
				this.set("schemaObjects", schemaObjects);
				this.set("schemaIDGuidList", schemaIDGuidList);
				this.set("adsPathList", adsPathList);	
			}

			ArrayList commonSchemaIDGuidList = new ArrayList();
			ArrayList commonSchemaObjects = new ArrayList();
			// Common schemas come back as Properties with SCHEMAID_GUID and SCHEMA_OBJECT and are
			// split into two parallel lists in the same order.
			ArrayList commonSchemasList = SecurityClientUtil.getCommonSchemas(request);
			for (int i=0; i<commonSchemasList.size(); i++) {
				Properties prop = (Properties)commonSchemasList.get(i);
				commonSchemaIDGuidList.add(prop.get("SCHEMAID_GUID"));
				commonSchemaObjects.add(prop.get("SCHEMA_OBJECT"));
			}
			ArrayList appliesToList = new ArrayList();
			ArrayList appliesToListValues = new ArrayList();
			// Applies-to codes with their labels at the same index: "0x0" is this object only,
			// "0x2" is this object and all children, "0xA" is child objects only; addToACEList
			// turns them into inherit flags 0, 2 and 10.
			appliesToList.add("0x0");
			appliesToList.add("0x2");
			appliesToList.add("0xA");
			appliesToListValues.add(rb.getString("client.model.template_bean.thisobjectonly"));
			appliesToListValues.add(rb.getString("client.model.template_bean.thisobjectandallchildobjects"));
			appliesToListValues.add(rb.getString("client.model.template_bean.childobjectonly"));
			this.set("appliesToList", appliesToList);
			this.set("appliesToListValues", appliesToListValues);
			// Selects the first choice of each list; an empty common-schema list makes get(0)
			// throw, which the catch below turns into the schema error message.
			this.set("appliesTo", (String)appliesToList.get(0));
			this.set("schemaIDGuid", schemaIDGuidList.get(0));
			this.set("commonSchemaObjects", commonSchemaObjects);
			this.set("commonSchemaIDGuidList",commonSchemaIDGuidList);
			this.set("commonSchemaIDGuid",(String)commonSchemaIDGuidList.get(0));
		} //try block ends
		catch(Exception e) {
			e.printStackTrace();
			String message = "";
			if (e.getMessage() != null) {
				message = rb.getString("admp.delegation.security_deleg.cre_sec_role.error_msg.schema_error") + e.getMessage();
			}
			else {
				message = rb.getString("admp.delegation.security_deleg.cre_sec_role.error_msg.schema_error"); 
			}
			throw new Exception(message);
		}
	}
	/**
	 * Returns the first value of a multi-valued attribute.
	 */
	private String getString(Properties p,String key) {
		return getString(p,key,0);
	}
        /**
         * Attribute values are stored as ArrayLists, so index picks one of them; the key must be
         * present with at least index+1 values.
         */
        private String getString(Properties p,String key,int index) {
                ArrayList l = (ArrayList) p.get(key);
                return (String)l.get(index);
        }

	/**
	 * Builds or reuses the permission tree for the schema object chosen in schemaIDGuid. A changed
	 * selection rebuilds the tree: the flat generic tree for "null", or else a tree built from the
	 * permissions ADHandler returns for that object's path. The root is stored in the request, in
	 * the session as a DirectoryObjectTreeModel, and in permissionObject. An unchanged selection
	 * reuses the session model. Exceptions are printed and not rethrown, so the request attributes
	 * may be missing afterwards.
	 */
	public void getPermissions(HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject aObj = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsactions = aObj.getDomainActionMap();
			String schemaIDGuid = (String)get("schemaIDGuid");
			String previousSchemaIDGuid = (String)get("previousSchemaIDGuid");
			PermissionObject po = null;
			ArrayList pathList = new ArrayList();
			// previousSchemaIDGuid must be a non-null form value, because it is the receiver of
			// equals.
			if (!previousSchemaIDGuid.equals(schemaIDGuid)) {
				if (schemaIDGuid.equals("null")) {
					po = getGenericRights(request,pathList);
				}
				else { //specific objects
					ArrayList adsPathList = (ArrayList) get("adsPathList");
					ArrayList schemaIDGuidList = (ArrayList) get("schemaIDGuidList");
					// The path is taken from adsPathList at the index of the GUID in
					// schemaIDGuidList, which works because initSchemaValues keeps the two lists
					// aligned.
					Properties permissions = ADHandler.getPermissions(getDomain(loginId,domainVsactions), loginId, (String)adsPathList.get(schemaIDGuidList.indexOf(schemaIDGuid)), schemaIDGuid); 
					pathList = new ArrayList();
					po = getPermissionObjects(request, permissions,pathList);
				} //else ends specific objects block
				DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(po);
				request.setAttribute("PermissionObject", po);
		  		// The model goes into the session, not the request, so the else branch can recover
		  		// the same tree on a later request without querying AD again.
		  		session.setAttribute("PermissionModel", model);
				request.setAttribute("path", pathList);
				// Script strings are generated from the root, identified as "0".
				request.setAttribute("scriptString",po.getScriptString("0"));
				request.setAttribute("treeScriptString",po.getTreeScriptString("0"));
				ArrayList schemaObjects = (ArrayList) get("schemaObjects");
				permissionObject = po;
				// Recording the GUID makes the next call with the same selection take the reuse
				// branch.
				this.set("previousSchemaIDGuid",schemaIDGuid);
			} //if  block ends
			else {
				// Requires an earlier call in the same session to have stored PermissionModel; the
				// tree is recovered as the user object of its root node.
				DirectoryObjectTreeModel model = (DirectoryObjectTreeModel) session.getAttribute("PermissionModel");
				DirectoryObjectTreeNode node = (DirectoryObjectTreeNode)model.getRoot();
				po = (PermissionObject)node.getUserObject();
				request.setAttribute("scriptString",po.getScriptString("0"));
				request.setAttribute("treeScriptString",po.getTreeScriptString("0"));
			} //else block ends
		} //try block ends
		catch(Exception e) {
			e.printStackTrace();	
		} 
	}

	/**
	 * Searches the current permission tree by name, ignoring case. The query and every node name
	 * are lowercased. A query containing '*' must match the whole name, with each '*' becoming
	 * ".*" and every other character quoted. Example: "read*" matches "read all properties" but
	 * not "can read". A query without '*' matches anywhere in the name. Results go into request
	 * attributes. permissionObject must already be set by getPermissions.
	 */
	public void searchPermissions(HttpServletRequest request) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
          PermissionObject po = permissionObject;
		  String searchPermission = (String)get("searchPermission");
          searchPermission = searchPermission.toLowerCase();
		  String searchPattern = null;
		  StringBuffer searchBuffer = new StringBuffer();
		  boolean flag = false;			

		  // Only detects whether any '*' is present; the pattern is built in the next step.
		  for(int i=0; i<searchPermission.length(); i++) {	  
			  if(searchPermission.charAt(i)=='*'){
				  flag = true;
			  }
			 
		  }
			
			if(flag == true){
			for(int i=0; i<searchPermission.length(); i++) {
				
				if(searchPermission.charAt(i)=='*'){
					// Pattern.matches anchors at both ends, so a leading or trailing '*' is what
					// allows text before or after the query.
					searchBuffer.append(".*");
				}
				else{
					// other characters are matched literally
					searchBuffer.append(Pattern.quote(String.valueOf(searchPermission.charAt(i))));
				}
				
			}
			
			searchPattern = searchBuffer.toString();
			}
			else{
				// Quoting the whole query means characters such as '.' or '(' are matched
				// literally.
				searchPattern = ".*"+Pattern.quote(searchPermission)+".*";
			}
		  
          ArrayList searchList = new ArrayList();
		  // Matches are collected in depth-first pre-order, parents before their children.
		  searchPermissionObject(po,searchPattern, searchList);
		  request.setAttribute("scriptString",po.getScriptString("0"));
		
		  int searchSize = searchList.size();
		  // On success searchLength holds the match count as an Integer; with no match it holds a
		  // localized string and the list is empty, so the page receives different types in the
		  // two cases.
		  if(searchSize > 0) {
			  ArrayList searchPermissionList = new ArrayList();
			  for(int i=0; i<searchList.size(); i++) {
				  Properties properties = new Properties();
				  properties.put("Permission_Name", ((PermissionObject)searchList.get(i)).getName());
				  properties.put("Permission_ID", ((PermissionObject)searchList.get(i)).getActionLink());
				  searchPermissionList.add(properties);
			  }
			  request.setAttribute("searchPermissionList", searchPermissionList);
			  request.setAttribute("searchLength", new Integer(searchPermissionList.size()));
		  }
		  else {
			  System.out.println("Entering Search with no result");
			  request.setAttribute("searchPermissionList", new ArrayList());
			  request.setAttribute("searchLength", rb.getString("usermanagement.terminal_environment.no"));
		  }
	}

	/**
	 * Checks this node, then recurses into each child; nodes whose child list is null end the
	 * descent.
	 */
	private void searchPermissionObject(PermissionObject permission, String regex, ArrayList list) {
		
		String name = permission.getName();
	    name = name.toLowerCase();
		if(Pattern.matches(regex, name)) {	
			list.add(permission);
		}

		ArrayList childList = permission.getChildObjectList();
		if(childList != null) {
			for(int i=0; i<childList.size(); i++) {
				searchPermissionObject((PermissionObject)childList.get(i),regex,list);
			}
		}
	}

	/**
	 * Saves the template and returns a localized message for the page. The Hashtable carries name,
	 * description, modifier and the current aceList, and TEMPLATE_ID is added only for modify. For
	 * modify, status 5 and 0 map to two success texts and any other code is formatted into a
	 * status message. Any other operation calls add and keeps the created message. An exception's
	 * own message becomes the result, so failures are reported through the return value, not
	 * thrown.
	 */
	public String saveTemplate(HttpServletRequest request) {
		String operation = (String)get("operation");
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		HttpSession session = request.getSession();
		int statusCode = 0;
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String message = rb.getString("admp.create_security_role.successfully_created.message");
		Hashtable p = new Hashtable();
		p.put("TEMPLATE_NAME", get("TEMPLATE_NAME"));
		if (operation.equals("modify")) {
			p.put("TEMPLATE_ID",get("TEMPLATE_ID"));
		}
		p.put("DESCRIPTION", get("DESCRIPTION"));
		// The request must carry an authenticated principal, because its name is recorded as
		// MODIFIED_BY.
		System.out.println("Modified By : "+request.getUserPrincipal().getName());
		p.put("MODIFIED_BY", request.getUserPrincipal().getName());
		p.put("aceList",aceList);
			System.out.println("From TemplateBean Properties : "+p);
			try {
				if (operation.equals("modify"))
				{
					statusCode = TemplateHandler.modify(p,loginId);
					System.out.println("Status Code is "+statusCode);
					// Example: a status of 3 falls to the last branch and is formatted into the
					// status-code message with argument 3.
					if(statusCode==5)
					message = rb.getString("admp.create_security_role.successfully_modified.message");
					else if (statusCode==0)
					message = rb.getString("admp.create_security_role.successfully_modified_delegated.message");
					else
					message = MessageFormat.format(rb.getString("admp.create_security_role.status_code.message"), new Object[] {(statusCode)});
				}
					
				else
					TemplateHandler.add(p);
			}
			catch (Exception e) {
				message = e.getMessage();
			}
			return message;

	}

	/**
	 * Edits aceList in one of three modes chosen by aceOperation. An empty value adds ACEs from
	 * the selectedValues parameter, with the allow parameter choosing allow or deny. "DeleteAll"
	 * clears the list. Any other value deletes or retypes the one entry named by aceListValue.
	 * warningMessage is then put into the request, except on the early returns.
	 */
	public void allowDeny(HttpServletRequest request) {
		String aceOperation = (String)get("aceOperation");
		if (aceOperation.equals("")){
			String action = request.getParameter("allow");
			// Without an allow or selectedValues parameter nothing is changed and no warning
			// attribute is set.
			if(action == null) {
				return;
			}
			else if(action.equals("true")) {
				// The action becomes the allow or deny resource key, which is stored as
				// TYPE_STRING and compared against in checkForAdd.
				action = "admp.mgmt.security_mgmt.permission.allow";
			}
			else {
				action = "admp.mgmt.security_mgmt.permission.deny";
			}
			String selectedValues = request.getParameter("selectedValues");
			if (selectedValues == null) {
				return;
			}
			// selectedValues is a comma-separated list of "guid~name=mask". Example: "null~List
			// Contents=4" gives GUID "null", name "List Contents" and mask 4. A token without '~'
			// or '=' throws StringIndexOutOfBoundsException, and a non-numeric mask throws
			// NumberFormatException; neither is caught here.
			StringTokenizer token = new StringTokenizer(selectedValues, ",");
			String string;
			ArrayList schemaIDGuidList = new ArrayList();
			ArrayList permissionIdList = new ArrayList();
			ArrayList schemaNameList = new ArrayList();
			while(token.hasMoreTokens()) {
				string = (String)token.nextElement();
				int andIndex = string.indexOf("~");
				int index = string.indexOf("=");
				String schemaIDGuid = string.substring(0,andIndex);
				String schemaName = string.substring(andIndex+1,index);
				String permissionId = string.substring(index+1,string.length());
				schemaIDGuidList.add(schemaIDGuid);
				schemaNameList.add(schemaName);
				permissionIdList.add(new Long(permissionId));
			}
			// The add path relies on permissionObject from getPermissions, because checkForAdd
			// looks up the selected node and its ancestors in that tree.
			PermissionObject po = permissionObject;
			addToACEList(request,po,schemaIDGuidList,schemaNameList,permissionIdList,action);
		}

                else if (aceOperation.equals("DeleteAll")) {
                        aceList.clear();
		}
		else {
			// aceListValue has the form "guid,mask=...": text before the first ',' is the GUID and
			// text up to the first '=' is the mask. Example: "null,16=x" names the entry with GUID
			// "null" and mask 16.
			String selectedACEListValue = request.getParameter("aceListValue"); //PermissionGUID & mask
			for (int i=0; i<aceList.size(); i++) {
				Hashtable p = (Hashtable)aceList.get(i);
                        	String schemaIDGuid = (String)p.get("PERMISSION_GUID");
	       			String appliesGuid = (String)p.get("APPLIES_GUID");
                        	Long  accessMask =(Long)p.get("ACCESS_MASK");
				String str = selectedACEListValue;
				String schemaId = str.substring(0,str.indexOf(","));
				Long acsMask = new Long(str.substring(str.indexOf(",")+1, str.indexOf("=")));
				// Entries are matched on GUID and mask only; APPLIES_GUID is not compared, so
				// where several entries share both, delete removes the first of them.
				if (schemaId.equals(schemaIDGuid) && acsMask.equals(accessMask)) {
                                	if (aceOperation.equals("delete")) {
						// The loop stops after the first deletion, so at most one entry is removed
						// per request.
						aceList.remove(i);
						i--;
						break;
					}
					else {
						// Any other aceOperation is expected to be the allow or deny key; the ACE
						// type is recomputed for the new direction, as in addToACEList.
						Long aceType = null;
						if (aceOperation.equals("admp.mgmt.security_mgmt.permission.allow"))
						{
							// Generic rights, where both GUIDs are "null", use types 0 and 1;
							// anything object-specific uses 5 and 6.
							if (!(schemaId.equals("null")) || !(appliesGuid.equals("null")))
							aceType = new Long(5);
							else
							aceType = new Long(0);
						}
						else if(aceOperation.equals("admp.mgmt.security_mgmt.permission.deny"))
						{
							if (!(schemaId.equals("null")) || !(appliesGuid.equals("null")))
							aceType = new Long(6);
							else
                                                        aceType = new Long(1);
						}
						p.put("TYPE_STRING",aceOperation);
						p.put("ACE_TYPE",aceType);
					}
				}
			}
		}
		// Publishes whatever checkForAdd last left in the field; after an accepted add this is
		// null.
		request.setAttribute("warningMessage",warningMessage);
	}
		
	/**
	 * Turns each selected permission into an ACE Hashtable and inserts the accepted ones at the
	 * front of aceList. The form's appliesTo value sets APPLIES_GUID, the inherit flag and the
	 * applies-to label, which are the same for every selected permission. checkForAdd decides per
	 * permission and may also remove existing entries.
	 */
	private void addToACEList(HttpServletRequest request,PermissionObject po,ArrayList schemaIDGuidList,ArrayList schemaNameList, ArrayList permissionIdList, String action) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		boolean check = false;
		ArrayList objectschemaIDGuidList = (ArrayList)get("schemaIDGuidList");
		ArrayList objectSchemaObjects = (ArrayList)get("schemaObjects");
		String appliesTo = (String)get("appliesTo");
                String appliesGuid = null;
                Long inheritFlag = null;
                String appliesToString = null;
                // The three fixed codes keep APPLIES_GUID as "null" and differ only in inherit
                // flag (0, 10, 2) and label.
                if(appliesTo.equals("0x0")) {
                        appliesGuid="null";
			inheritFlag = new Long(0);
			appliesToString = rb.getString("client.model.template_bean.thisobjectonly");
                }
                else if(appliesTo.equals("0xA")) {
                        appliesGuid="null";
			inheritFlag = new Long(10);
			appliesToString = rb.getString("client.model.template_bean.childobjectonly");
                }
                else if(appliesTo.equals("0x2")) {
                        appliesGuid="null";
			inheritFlag = new Long(2);
			appliesToString = rb.getString("conf.temp_det.key13");
                }
                else {
                        // Any other appliesTo is treated as a schema GUID: the ACE is limited to
                        // that object class with inherit flag 10, and its label is read from the
                        // parallel schema lists at that GUID's index.
                        appliesGuid=appliesTo;
			inheritFlag = new Long(10);
			appliesToString = (String)objectSchemaObjects.get(objectschemaIDGuidList.indexOf(appliesTo));
                }
		if(schemaIDGuidList.size() > 0) {	
			for(int i=0; i<schemaIDGuidList.size(); i++) {
				String schemaIDGuid = (String)schemaIDGuidList.get(i);
				Long permissionId = (Long)permissionIdList.get(i);
	
				String schemaName = (String)schemaNameList.get(i);
				// The check runs against aceList as it stands, including entries added for earlier
				// items of this same selection.
				check = checkForAdd(aceList,schemaIDGuid,permissionId,appliesToString,action,po, rb);
				if(check) {
					Hashtable p = new Hashtable();
					p.put("PERMISSION_GUID",schemaIDGuid);
					p.put("APPLIES_GUID", appliesGuid);
					p.put("ACCESS_MASK", permissionId);
					// The ACE type is 0 for allow or 1 for deny when both GUIDs are "null" (generic
					// rights). With an object-specific permission or applies-to GUID it is 5 or 6.
					boolean allowAce = action.equals("admp.mgmt.security_mgmt.permission.allow");
					// Example: GUID "null" with appliesTo "0x0" and allow gives 0; the same with a
					// specific schema GUID and deny gives 6.
					p.put("ACE_TYPE", (schemaIDGuid.equals("null") && appliesGuid.equals("null")) ? new Long(allowAce ? 0 : 1) : new Long(allowAce ? 5 : 6));
					p.put("TYPE_STRING",action);
					p.put("PERMISSION_STRING", schemaName);
					p.put("APPLIESTO_STRING", appliesToString);
					p.put("INHERIT_TYPE_FLAG", inheritFlag);
					// Every ACE built here has the object-type flag "1".
					p.put("OBJECT_TYPE_FLAG", "1");
					// Front insertion keeps the newest entry first, matching the order of the
					// entries loaded by init.
					aceList.add(0,p);
				}
			}
		}
	}

	/**
	 * Decides whether a new ACE for schemaId and maskLong may be added, comparing it with each
	 * existing entry that has the same applies-to label. A same-permission entry whose TYPE_STRING
	 * is "Deny" blocks the add; an existing non-"Deny" entry blocks a new allow and is removed for
	 * a new deny. An entry on any ancestor node blocks the add when it is "Deny", or when it is
	 * allow and the new ACE is allow too. An accepted ACE also removes entries for its descendant
	 * nodes. Rejection leaves a localized warning in warningMessage.
	 */
	private boolean checkForAdd(ArrayList list,String schemaId, Long maskLong, String appliesToString,String aceString,PermissionObject po, AdventNetResourceBundle rb) { 
		boolean flag = true;
		// The GUID and mask must name a node in the tree passed in, since its ancestors and
		// children are read directly.
		PermissionObject obj = getPermissionObject(po,schemaId,maskLong.longValue());
		ArrayList parentList = new ArrayList();
		// Ancestors are collected nearest first, up to the root; a GUID-and-mask match on any of
		// them counts as coverage by a parent.
		getParentObjects(obj,parentList);
		if (list.size() > 0) {
			for(int i=0; i<list.size(); i++) {
				Hashtable prop = (Hashtable)list.get(i);
				String schemaid = (String)prop.get("PERMISSION_GUID");
				Long mask =(Long)prop.get("ACCESS_MASK");
				String allow = (String)prop.get("TYPE_STRING");
				String appliesToStr = (String)prop.get("APPLIESTO_STRING");
				// The applies-to label is part of the key, so the same permission with a different
				// scope never conflicts.
				if(schemaId.equals(schemaid) && mask.equals(maskLong)  && appliesToStr.equals(appliesToString)) {
					if(allow.equals("Deny")) {
						if(aceString.equals("admp.mgmt.security_mgmt.permission.allow")) {
							warningMessage = rb.getString("admp.delegation.security_deleg.cre_sec_role.warning_msg.deny_ace_already_exists");
						}
						else {
							warningMessage = rb.getString("admp.delegation.security_deleg.cre_sec_role.warning_msg.ace_already_exists");
						}
						flag = false;
					}
					else {
						if(aceString.equals("admp.mgmt.security_mgmt.permission.allow")) {
							warningMessage = rb.getString("admp.delegation.security_deleg.cre_sec_role.warning_msg.ace_already_exists");
							flag = false;
						}
						else if(aceString.equals("admp.mgmt.security_mgmt.permission.deny")) {
							 warningMessage = null;
							 flag = true;
							 // A deny replaces an existing allow on the same permission, so the
							 // old entry is removed before the new one is inserted.
							 list.remove(i);
						}
					}
				}
				// The ancestor check runs for each existing entry as long as no earlier test has
				// rejected the add, so every entry is compared with every ancestor.
				if(flag && parentList.size() > 0) {
					for(int j=0; j<parentList.size(); j++) {
						PermissionObject parentObj = (PermissionObject)parentList.get(j);
						String parentId = parentObj.getID();
						Long parentMask = new Long(parentObj.getAccessMask());
						if(parentId.equals(schemaid) && mask.equals(parentMask) && appliesToStr.equals(appliesToString) ) {
							if(allow.equals("Deny")) {
								 warningMessage = rb.getString("admp.delegation.security_deleg.cre_sec_role.warning_msg.parent_deny_ace_exists");
								 flag = false;
							}
							else {
								if(aceString.equals("admp.mgmt.security_mgmt.permission.allow")) {
									warningMessage = rb.getString("admp.delegation.security_deleg.cre_sec_role.warning_msg.parent_allow_ace_exists"); 
									flag = false;
								}
								else if(aceString.equals("admp.mgmt.security_mgmt.permission.deny")) {
									warningMessage = null;		
									flag = true;
								}
							}
						}
					}
				}
			}
		}
		// The new entry covers its descendants' entries with the same scope, so those are removed
		// before it is inserted.
		if(flag) {
			if(obj.getChildObjectList().size() > 0) {
				deleteChildObjects(obj, list,appliesToString);
			}
			warningMessage = null;
		}
		return flag;
	}

	/**
	 * Recursively removes every ACE whose GUID, mask and applies-to label match any descendant of
	 * obj, visiting children before grandchildren.
	 */
	private void deleteChildObjects(PermissionObject obj, ArrayList list,String appliesToString) {
		ArrayList childList = obj.getChildObjectList();
		if(childList.size() > 0) {
			for(int i=0; i<childList.size(); i++) {
				PermissionObject childObject = (PermissionObject)childList.get(i);
				String childId = childObject.getID();
				Long childMask = new Long(childObject.getAccessMask());
				for(int j=0; j < list.size(); j++) {
					Hashtable prop = (Hashtable)list.get(j);
					String schemaid = (String)prop.get("PERMISSION_GUID");
					Long mask =(Long)prop.get("ACCESS_MASK");
					String appliesToStr = (String)prop.get("APPLIESTO_STRING");
					if(schemaid.equals(childId) && mask.equals(childMask) && appliesToStr.equals(appliesToString)) {
						list.remove(j);
					}
				}
				if(childObject.getChildObjectList().size() > 0) {
					deleteChildObjects(childObject,list,appliesToString);
				}
			}
		}
	}

	/**
	 * Finds the first index at which schemaIDGuidList holds id and permissionIdList, at the same
	 * index, holds permissionId; returns -1 if none. Example: ids ["a","b","a"], masks [4,16,32],
	 * id "a", mask 32: index 0 fails on mask 4, the search resumes from 1, finds "a" at 2, and 32
	 * matches, so 2 is returned.
	 */
	private int getSelectedValueIndex(ArrayList schemaIDGuidList,ArrayList permissionIdList, String id, long permissionId) {
		int index = 0;
			while(true) {
				index = listIndexOf(schemaIDGuidList, index, id);
				if(index == -1) {
					return -1;
				}
				else {
					if(((Long)permissionIdList.get(index)).equals(new Long(permissionId))) {
						return index;
					}
				}
				// Moving one past a rejected index ensures the next search cannot return it again,
				// so the loop ends.
				index++;
			}
	}

	/**
	 * Linear search for id starting at index; returns -1 if it is not found from there on.
	 */
	private int listIndexOf(ArrayList list, int index, String id) {
		for (int i=index; i<list.size(); i++) {
			if((list.get(i)).equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds the generic-rights tree: a Full Control root with thirteen standard children, each
	 * built with the string "null" where object-specific nodes carry a GUID. The root mask 983551
	 * is the sum of the thirteen child masks (1+2+4+8+16+32+64+128+256 = 511, plus
	 * 65536+131072+262144+524288 = 983040), so it covers each child. Only "FullControl" is added
	 * to pathList.
	 */
	private PermissionObject getGenericRights(HttpServletRequest request,ArrayList pathList) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po = new PermissionObject(null, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.fullcontrol"),"null",983551);
		pathList.add("FullControl");
		ArrayList list = new ArrayList();
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.listcontents"),"null",4));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.readallproperties"),"null",16));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.writeallproperties"),"null",32));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.delete"),"null",65536));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.deletesubtree"),"null",64));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.readpermissions"),"null",131072));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.modifypermissions"),"null",262144));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.modifyowner"),"null",524288));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.allvalidatedwrites"),"null",8));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.allextendedrights"),"null",256));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.createallchildobjects"),"null",1));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.deleteallchildobjects"),"null",2));
		list.add(new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.listobject"),"null",128));
		po.setChildObjectList(list);
		return po;
	}

	/**
	 * Builds the tree for one schema object with the same thirteen branches and masks as the
	 * generic tree, in the same order. Read all, write all, validated writes, extended rights and
	 * create and delete child objects are expanded from prop's extendedPermission,
	 * schemaPermission and objectClasses data. pathList receives the localized Full Control label,
	 * then one tag per branch in call order.
	 */
	private PermissionObject getPermissionObjects(HttpServletRequest request,Properties prop, ArrayList pathList) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po = new PermissionObject(null, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.fullcontrol"),"null",983551);
		pathList.add(rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.fullcontrol"));
		ArrayList list = new ArrayList();
		list.add(getListContents(request,pathList, po));
		list.add(getReadAll(request,prop,pathList, po));
		list.add(getWriteAll(request,prop,pathList, po));
		list.add(getDelete(request,pathList,po));
		list.add(getDeleteSubtree(request,pathList,po));
		list.add(getReadPermissions(request,pathList, po));
		list.add(getModifyPermissions(request,pathList, po));
		list.add(getModifyOwner(request,pathList, po));
		list.add(getValidatedWrites(request,prop,pathList, po));
		list.add(getExtendedRights(request,prop,pathList, po));
		list.add(getCreateAllChildObjects(request,prop,pathList, po));
		list.add(getDeleteAllChildObjects(request,prop,pathList, po));
		list.add(getListObject(request, pathList, po));
		po.setChildObjectList(list);
		return po;
	}

	/**
	 * Leaf branch with mask 4 and no children; adds the listContents tag.
	 */
	private PermissionObject getListContents(HttpServletRequest request,ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject listContents = new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.listcontents"),"null",4);
		pathList.add("listContents");
		return listContents;
	}

	/**
	 * Builds Read All (mask 16) with two grouping children. One groups property sets, made from
	 * extended-permission entries, and the other groups single properties, made from the schema
	 * attribute lists. Every node under this branch carries mask 16, so checkForAdd treats all of
	 * them as descendants of Read All for the same mask.
	 */
	private PermissionObject getReadAll(HttpServletRequest request, Properties permissions,ArrayList pathList, PermissionObject po) { 
	
/*
********************************************************************
How the Structure will look like
	
	ReadAll 
		|
		 -----------------> Read property set -------> PropertySet1 ----------> Read Property1
				 |								     |
				  ------------> Read property list --     				      |
		|										      |
				        				      --------> Read Property2
	
	
********************************************************************	
*/
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.readallproperties"),"null",16);
		pathList.add("readAll");
		ArrayList list = new ArrayList();
	
	
		//Read Property Set
		PermissionObject po2 = new PermissionObject(po1,rb.getString("admp.ad_delegation.create_security_role.available_permission.read_property_set"),"null",16,true);
		ArrayList list2 = new ArrayList();
		ArrayList extendedList = (ArrayList)permissions.get("extendedPermission");
		for(int i=0; i<extendedList.size(); i++) {
			Properties p = (Properties)extendedList.get(i);
			String validAccesses = getString(p,"validAccesses");
			String displayName = getString(p,"displayName");
			String rightsGUID = getString(p,"rightsGUID");
			ArrayList  l;
			l = (ArrayList)p.get("properties");
			// validAccesses "48" is 16 + 32, the read and write property masks, so the same
			// property sets are listed here and under getWriteAll.
			if(validAccesses.equals("48")) {
				PermissionObject po2_1 = new PermissionObject(po2,rb.getString("admp.ad_delegation.create_security_role.available_permission.read")+displayName,rightsGUID,16);
				// A property set's member properties become its children with a read prefix; an
				// empty list leaves the set without children.
				if(l.size() > 0) {
					po2_1.setChildObjectList(getPropertyObjects(l,rb.getString("admp.ad_delegation.create_security_role.available_permission.read"),16L,po2_1));
				}
				list2.add(po2_1);
			  
			}
		}
		po2.setChildObjectList(list2);
		list.add(po2);
		//Read Property 	
		PermissionObject po3 = new PermissionObject(po1,rb.getString("admp.ad_delegation.create_security_role.available_permission.read_property_permissions"),"null",16,true);
		ArrayList list3 = new ArrayList();
		// All four attribute lists must be present in schemaPermission as ArrayLists, because each
		// is iterated without a null check.
		String[] arr	= {"mayContain","mustContain","systemMayContain","systemMustContain"};
		Properties property = (Properties)permissions.get("schemaPermission");
	        for(int i=0; i<arr.length; i++) {
			ArrayList l = (ArrayList)property.get(arr[i]);
			for(int j=0; j<l.size(); j++) {
				Properties p = (Properties)l.get(j);
				String displayName = getString(p,"ldapDisplayName");
				String schemaIDGuid = getString(p,"schemaIDGUID");
				PermissionObject po3_1 = new PermissionObject(po3,rb.getString("admp.ad_delegation.create_security_role.available_permission.read")+displayName,schemaIDGuid,16);
				list3.add(po3_1);
			}
		}
		po3.setChildObjectList(list3);
		list.add(po3);
	
		po1.setChildObjectList(list);
		
		return po1;
	}

	/**
	 * Mirror of getReadAll for Write All with mask 32: property sets with validAccesses "48" and
	 * the same four attribute lists, labelled with the write prefix.
	 */
	private PermissionObject getWriteAll(HttpServletRequest request,Properties permissions, ArrayList pathList, PermissionObject po) {
	
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.write_all_properties"),"null",32);
		pathList.add("writeAll");
		ArrayList list = new ArrayList();
		//Write Property Set
		
	
		PermissionObject po2 = new PermissionObject(po1,rb.getString("admp.ad_delegation.create_security_role.available_permission.write_property_set"),"null",32,true);
			
		ArrayList list2 = new ArrayList();
		ArrayList extendedList = (ArrayList)permissions.get("extendedPermission");
		for(int i=0; i<extendedList.size(); i++) {
			Properties p = (Properties)extendedList.get(i);
			String validAccesses = getString(p,"validAccesses");
			String displayName = getString(p,"displayName");
			String rightsGUID = getString(p,"rightsGUID");
			ArrayList  l;
			l = (ArrayList)p.get("properties");
			if(validAccesses.equals("48")) {
				PermissionObject po2_1 = new PermissionObject(po2,rb.getString("admp.ad_delegation.create_security_role.available_permission.write")+displayName,rightsGUID,32);
				if(l.size() > 0) {
					po2_1.setChildObjectList(getPropertyObjects(l,rb.getString("admp.ad_delegation.create_security_role.available_permission.write"),32L,po2_1));
				}
				list2.add(po2_1);		
			}
		}
		 po2.setChildObjectList(list2);
		 list.add(po2);
	//Write property
	
		
		PermissionObject po3 = new PermissionObject(po1,rb.getString("admp.ad_delegation.create_security_role.available_permission.write_property_permissions"),"null",32,true);
			
		ArrayList list3 = new ArrayList();
		String[] arr    = {"mayContain","mustContain","systemMayContain","systemMustContain"};
                Properties property = (Properties)permissions.get("schemaPermission");
                for(int i=0; i<arr.length; i++) {
                        ArrayList l = (ArrayList)property.get(arr[i]);
                        for(int j=0; j<l.size(); j++) {
                                Properties p = (Properties)l.get(j);
				String displayName = getString(p,"ldapDisplayName");
				String schemaIDGuid = getString(p,"schemaIDGUID");
				PermissionObject po3_1 = new PermissionObject(po3,rb.getString("admp.ad_delegation.create_security_role.available_permission.write")+displayName,schemaIDGuid,32);
				list3.add(po3_1);
			}
		}
	
		po3.setChildObjectList(list3);
		list.add(po3);
		po1.setChildObjectList(list);
		return po1;
	}
	/**
	 * Leaf branch with mask 65536; adds the deletePermission tag.
	 */
	private PermissionObject getDelete(HttpServletRequest request, ArrayList pathList,PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.delete"),"null",65536);
		pathList.add("deletePermission");
		return po1;
	}
	
	/**
	 * Leaf branch with mask 64; adds the deleteSubtree tag.
	 */
	private PermissionObject getDeleteSubtree(HttpServletRequest request, ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.delete_subtree"),"null",64);
		pathList.add("deleteSubtree");
		return po1;
	}
		
	/**
	 * Leaf branch with mask 131072; adds the readPermissions tag.
	 */
	private PermissionObject getReadPermissions(HttpServletRequest request, ArrayList pathList,PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.read_permissions"),"null",131072);
		pathList.add("readPermissions");
		return po1;
	}

	/**
	 * Leaf branch with mask 262144; adds the modifyPermissions tag.
	 */
	private PermissionObject getModifyPermissions(HttpServletRequest request, ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.modify_permissions"),"null",262144);
		pathList.add("modifyPermissions");
		return po1;
	}

	/**
	 * Leaf branch with mask 524288; adds the modifyOwner tag.
	 */
	private PermissionObject getModifyOwner(HttpServletRequest request, ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.modify_owner"),"null",524288);
		pathList.add("modifyOwner");
		return po1;
	}

	/**
	 * Validated Writes (mask 8) gets one child per extended-permission entry whose validAccesses
	 * is "8", labelled with its display name and GUID; the entry's properties become grandchildren
	 * without a prefix, because null is passed.
	 */
	private PermissionObject getValidatedWrites(HttpServletRequest request,Properties permissions, ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.all_validated_writes"),"null",8);
		pathList.add("validatedWrites");
		ArrayList list = new ArrayList();

		ArrayList extendedList = (ArrayList)permissions.get("extendedPermission");
		for(int i=0; i<extendedList.size(); i++) {
			Properties p = (Properties)extendedList.get(i);
			String validAccesses = getString(p,"validAccesses");
			String displayName = getString(p,"displayName");
			String rightsGUID = getString(p,"rightsGUID");
			ArrayList  l;
			l = (ArrayList)p.get("properties");
			if(validAccesses.equals("8")) {
				PermissionObject po2 = new PermissionObject(po1,displayName,rightsGUID,8);
				if(l.size() > 0) {
					po2.setChildObjectList(getPropertyObjects(l,null,8,po2));
				}
				list.add(po2);
			}
		}
		po1.setChildObjectList(list);
		return po1;
	}

	/**
	 * Extended Rights (mask 256) gets one child per extended-permission entry whose validAccesses
	 * is "256", built the same way as getValidatedWrites.
	 */
	private PermissionObject getExtendedRights(HttpServletRequest request, Properties permissions, ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.all_extended_rights"),"null",256);
		pathList.add("extendedRights");
		ArrayList list = new ArrayList();

		ArrayList extendedList = (ArrayList)permissions.get("extendedPermission");

		for(int i=0; i<extendedList.size(); i++) {
			Properties p = (Properties)extendedList.get(i);
			String validAccesses = getString(p,"validAccesses");
			String displayName = getString(p,"displayName");
			String rightsGUID = getString(p,"rightsGUID");
			ArrayList  l;
			l = (ArrayList)p.get("properties");
			if(validAccesses.equals("256")) {
				PermissionObject po2 = new PermissionObject(po1,displayName,rightsGUID,256);
				if(l.size() > 0) {
					po2.setChildObjectList(getPropertyObjects(l,null,256,po2));
				}
				list.add(po2);
			}
		}
		po1.setChildObjectList(list);
		return po1;
	}

	/**
	 * Create All Child Objects (mask 1) gets one child per object class, labelled from the second
	 * lDAPDisplayName value and identified by the class's schemaIDGUID.
	 */
	private PermissionObject getCreateAllChildObjects(HttpServletRequest request, Properties permissions, ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.create_all_child_objects"),"null",1);
		pathList.add("createObjectsPermissions");
		ArrayList list = new ArrayList();

		ArrayList l = (ArrayList)permissions.get("objectClasses");
		for(int i=0; i<l.size(); i++) {
			Properties p = (Properties)l.get(i);

			String ldapDisplayName = getString(p,"lDAPDisplayName",1);
			String rightsGUID = getString(p,"schemaIDGUID");
			PermissionObject po2 = new PermissionObject(po1,MessageFormat.format(rb.getString("admp.ad_delegation.create_security_role.available_permission.create_objects"),ldapDisplayName),rightsGUID,1);
		
			list.add(po2);
		}
		po1.setChildObjectList(list);
		return po1;
	}

	/**
	 * Delete All Child Objects (mask 2) has the same per-class children as
	 * getCreateAllChildObjects, with the delete-objects label.
	 */
	private PermissionObject getDeleteAllChildObjects(HttpServletRequest request, Properties permissions, ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject po1 = new PermissionObject(po,rb.getString("admp.ad_delegation.create_security_role.available_permission.delete_all_child_objects"),"null",2);
		pathList.add("deleteObjectsPermissions");
		ArrayList list = new ArrayList();

		ArrayList l = (ArrayList)permissions.get("objectClasses");
		for(int i=0; i<l.size(); i++) {
			Properties p = (Properties)l.get(i);

			String ldapDisplayName = getString(p,"lDAPDisplayName",1);
			String rightsGUID = getString(p,"schemaIDGUID");
			PermissionObject po2 = new PermissionObject(po1,MessageFormat.format(rb.getString("admp.ad_delegation.create_security_role.available_permission.delete_objects"),ldapDisplayName),rightsGUID,2);
			list.add(po2);
		}
		po1.setChildObjectList(list);
		return po1;
	}
	/**
	 * Leaf branch with mask 128; adds the listObject tag.
	 */
	private PermissionObject getListObject(HttpServletRequest request, ArrayList pathList, PermissionObject po) {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		PermissionObject listObject = new PermissionObject(po, rb.getString("admp.mgmt.security_mgmt.cre_sec_role.permission.listobject"),"null",128);
		pathList.add("listObject");
		return listObject;
	}
	/**
	 * Makes one leaf node per property, under parent and with the caller's mask, using the
	 * property's schemaIDGUID. A non-null readWrite is joined to the name with a space. Example:
	 * "Read" and "mail" give "Read mail".
	 */
	private ArrayList getPropertyObjects(ArrayList list, String readWrite, long accessMask, PermissionObject parent) {
		ArrayList retList = new ArrayList();
		for(int i=0; i<list.size(); i++) {
			Properties p = (Properties)list.get(i);
			String displayName = getString(p,"ldapDisplayName");
			String schemaIDGuid = getString(p,"schemaIDGUID");	
			if (readWrite != null) {
	                        displayName = readWrite+" "+displayName;
        		}
			PermissionObject o = new PermissionObject(parent,displayName,schemaIDGuid,accessMask);
			retList.add(o);
		}
		return retList;
	}

	/**
	 * Depth-first pre-order search for the first node whose ID equals schemaId and whose mask
	 * equals accessMask; returns null if none matches. Many nodes share the ID "null", so the mask
	 * is what tells them apart. Example: in the generic tree, "null" with mask 16 skips the root
	 * (983551) and List Contents (4) and returns Read All.
	 */
	private PermissionObject getPermissionObject(PermissionObject po,String schemaId,long accessMask) {
		boolean ret = false;
		String id = po.getID();
		long mask = po.getAccessMask();
		if(id.equals(schemaId) && mask==accessMask) {
			ret = true;
			return po;
		}
		if(ret == false) {
			ArrayList childList = po.getChildObjectList();
			if(childList.size() > 0) {
				for(int i=0; i<childList.size(); i++) {
					PermissionObject res = getPermissionObject((PermissionObject)childList.get(i),schemaId,accessMask);
					if(res != null) {
						return res;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Appends every ancestor of po, nearest parent first, ending with the root; a root node adds
	 * nothing.
	 */
	private void getParentObjects(PermissionObject po, ArrayList list) {
		PermissionObject parentObject = po.getParent();
		if(parentObject != null) {
			list.add(parentObject);
			getParentObjects(parentObject, list);
		}
	}
}
