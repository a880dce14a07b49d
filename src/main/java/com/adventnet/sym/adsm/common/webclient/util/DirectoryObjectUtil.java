/*
 * Builds and prunes the tree of directory objects that a web page shows, and renders one node with
 * its direct children as JSON or XML. A tree is either loaded whole from ADHandler or built as a
 * synthetic domainDNS root whose children are the topmost OUs of a given list. Deeper levels are
 * filled in later by the getDirectoryObject overloads that take an existing root and a DN, or in
 * bulk from the ADSMOUDetails table. getObject is the shared lookup that walks child maps keyed by
 * DN. getOpenNodes, getParentOUs and setChildNodes prepare and insert the OUs a page needs
 * expanded.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no state; every method is static and works on DirectoryObject trees that are passed in or
 * kept in the HTTP session.
 */
public class DirectoryObjectUtil 
{
	/**
	 * Renders with showContainerOnly set, so children are listed only when at least one of them
	 * can be expanded further.
	 */
	public static ByteArrayOutputStream getADOXMLElement(DirectoryObject dirObject,String rootPath)
	{
		return getADOXMLElement(dirObject,  rootPath,true);
	}
	
	/**
	 * Passes no domain and a loginId of -1, which skips the workflow OU lookup, so no child is
	 * marked isWorkflow and every child gets disable="false".
	 */
	public static ByteArrayOutputStream getADOXMLElement(DirectoryObject dirObject,String rootPath,boolean showContainerOnly)
	{
		return getADOXMLElement(dirObject,  rootPath,showContainerOnly, null,new Long(-1));
	}
	
	/**
	 * Serialises one node and its direct children into a JSON string shaped
	 * {"data":{"count","parent","child"}}. count is the node's depth below rootPath in
	 * comma-separated tokens: NodeId "OU=Sales,DC=corp,DC=com" has 3 tokens and rootPath
	 * "DC=corp,DC=com" has 2, so count is "1". Each name and ID is given raw, script-escaped,
	 * HTML-escaped and HTML-then-script-escaped. Any exception is printed and an empty string is
	 * returned, because returnValue is set only after the whole object is built.
	 */
	public static String getADOJSONElement(DirectoryObject dirObject,String rootPath,boolean showContainerOnly) {
		JSONObject json = new JSONObject();
		JSONObject data= new JSONObject();
		
		String returnValue="";
		try {
		
			String NodeId = dirObject.getID();
			StringTokenizer tokenizer = new StringTokenizer(NodeId, ",");
	        int cnt = tokenizer.countTokens();
			StringTokenizer rootToken = new StringTokenizer(rootPath, ",");
	        int rtcnt = rootToken.countTokens();
	        	
	        data.put("count",new Integer(cnt-rtcnt).toString());
	        JSONObject parent= new JSONObject();
	        parent.put("NodeId", NodeId);
	        parent.put("scriptEscapedNodeId",ClientUtil.scriptEscape(dirObject.getID()) );
	        parent.put("htmlEscapedNodeId",ClientUtil.htmlEscape(dirObject.getID()) );
	        parent.put("aLink", dirObject.getActionLink());
	        parent.put("displayName", dirObject.getName());
	        parent.put("scriptEscapedDisplayName", ClientUtil.scriptEscape(dirObject.getName()));
	        parent.put("htmlEscapedDisplayName",ClientUtil.htmlEscape(dirObject.getName()) );
	        // The combined form is always HTML-escaped first and then script-escaped; the child
	        // entries use the same order.
	        String str =ClientUtil.htmlEscape(dirObject.getName());
	        str=ClientUtil.scriptEscape(str);
	        parent.put("htmlScriptEscapedDisplayName",str );
	        str =ClientUtil.htmlEscape(dirObject.getID());
	        str=ClientUtil.scriptEscape(str);
	        parent.put("htmlScriptEscapedNodeId",str );
	        parent.put("imageIcon", dirObject.getImageIcon());
	        
	        data.put("parent", parent);
	        ArrayList childObjectList = dirObject.getChildObjectList();
	        int childCount = childObjectList.size();
	        boolean grandChild =true;
	        // With showContainerOnly, children are emitted only if some child is not a leaf or is
	        // an organizationalUnit. If every child is a leaf of another class, or there are no
	        // children, the "child" key is left out of data entirely. Without showContainerOnly,
	        // an empty child list gives "child": [].
	        if(showContainerOnly){
	        	grandChild = false;
	        	for(int i=0; i< childCount; i++){
		        	DirectoryObject temp = (DirectoryObject) childObjectList.get(i);
		        	String objectClass = temp.getObjectClass();
		        	if(!temp.isLeaf()||objectClass.equalsIgnoreCase("organizationalUnit"))
		        	{
		        		grandChild = true;
		        	}
		        	
		        }
	        	
	        }
	        if(grandChild){
	        	List<JSONObject> childList = new ArrayList<JSONObject>();
		        for(int i=0; i< childCount; i++){
		        	DirectoryObject temp = (DirectoryObject) childObjectList.get(i);
		        	JSONObject child = new JSONObject();
		        	child.put("NodeId", temp.getID());
		        	child.put("scriptEscapedNodeId", ClientUtil.scriptEscape(temp.getID()));
		        	child.put("htmlEscapedNodeId", ClientUtil.htmlEscape(temp.getID()));
		        	child.put("aLink", temp.getActionLink());
		        	child.put("displayName", temp.getName());
		        	child.put("scriptEscapedDisplayName",ClientUtil.scriptEscape(temp.getName()) );
		     	        
		        	String str1 =ClientUtil.htmlEscape(temp.getName());
		     	        // The parameter is read again for every child. When it is "true", the HTML
		     	        // display name is followed by a small gray bracketed path built from
		     	        // StrUtil.getContainerFlowFromDN of the child's DN, a slash and the name.
		     	        // The parent entry in this JSON form never gets that suffix.
		     	        if(ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true")){
		     	        	child.put("htmlEscapedDisplayName",str1+"<span class=\"graytxt\" style=\"font-size:9px;\"> ["+ClientUtil.htmlEscape(StrUtil.getContainerFlowFromDN(temp.getID()))+"/"+str1+"]</span>" );
		     	        }	        
		     	        else{
		     	        	child.put("htmlEscapedDisplayName",str1 );
		     	        }
		     	       // The canonical suffix is only concatenated into the put above, so str1
		     	       // still holds the plain escaped name and htmlScriptEscapedDisplayName never
		     	       // carries the path.
		     	       str1=ClientUtil.scriptEscape(str1);
		               	child.put("htmlScriptEscapedDisplayName",str1 );
		               	
		               	str1 =ClientUtil.htmlEscape(temp.getID());
		     	        
		              	str1=ClientUtil.scriptEscape(str1);
		              	
		              	child.put("htmlScriptEscapedNodeId",str1 );
		        	child.put("imageIcon",temp.getImageIcon());
		        	// leaf is emitted as the string "true" or "false", not as a JSON boolean.
		        	child.put("leaf", new Boolean(temp.isLeaf()).toString());
		        	childList.add(child);
		        }
		        data.put("child",childList); 
	        }
	        
	        json.put("data",data);
	        returnValue = json.toString();
	        
		} catch (Exception e) {
			e.printStackTrace();
		}

        return returnValue;
		
	}
	
	/**
	 * Does the same rendering as the JSON form, but as an XML document. Its root data element
	 * holds one count element with a value attribute, one parent element and one child element per
	 * child, with every value carried as an attribute. It also marks children for the workflow OU
	 * list and applies the canonical-name suffix to the parent as well. The result is null if
	 * anything before serialisation throws, because outNode is assigned only just before the
	 * transform.
	 */
	public static ByteArrayOutputStream getADOXMLElement(DirectoryObject dirObject,String rootPath,boolean showContainerOnly,String domainName,Long loginId)
	{
		
		ByteArrayOutputStream outNode =null;
		ArrayList WFRequesterOU = new ArrayList();
		
		// The workflow OU list is fetched only when a loginId other than -1 and a domain are both
		// given. Otherwise it stays empty, every child gets disable="false", and no child gets an
		// isWorkflow attribute.
		if (loginId != -1 && domainName != null) 
		{
            WFRequesterOU = WFRequesterUtil.getEscapedOUExcludeDNList(domainName, loginId);
        }
		
		// Read once per call, unlike the JSON renderer, so the parent and all children use the
		// same setting.
		boolean showCanonicalName=ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true");
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder(); 
            Document document = builder.newDocument(); 
            Element data = document.createElement("data"); //create the root element
            document.appendChild(data);
			String NodeId = dirObject.getID();
			StringTokenizer tokenizer = new StringTokenizer(NodeId, ",");
	        int cnt = tokenizer.countTokens();
			StringTokenizer rootToken = new StringTokenizer(rootPath, ",");
	        int rtcnt = rootToken.countTokens();
	        Element count = document.createElement("count");
	        // Same depth-below-root token count as in the JSON renderer.
	        count.setAttribute("value", new Integer(cnt-rtcnt).toString());
	        data.appendChild(count);
	        Element parent = document.createElement("parent");
	        parent.setAttribute("NodeId", dirObject.getID());
	        parent.setAttribute("scriptEscapedNodeId",ClientUtil.scriptEscape(dirObject.getID()) );
	        parent.setAttribute("htmlEscapedNodeId",ClientUtil.htmlEscape(dirObject.getID()) );
	        String str =ClientUtil.htmlEscape(dirObject.getName());
	        if(showCanonicalName){
	        	parent.setAttribute("htmlEscapedDisplayName",str+"<span class=\"graytxt\" style=\"font-size:9px;\"> ["+ClientUtil.htmlEscape(StrUtil.getContainerFlowFromDN(dirObject.getID()))+"/"+str+"]</span>" );
	        }	        
	        else{
	        	parent.setAttribute("htmlEscapedDisplayName",str );
	        }
	        str=ClientUtil.scriptEscape(str);
	        parent.setAttribute("htmlScriptEscapedDisplayName",str );
	        parent.setAttribute("aLink", dirObject.getActionLink());
	        parent.setAttribute("displayName", dirObject.getName());
	        parent.setAttribute("scriptEscapedDisplayName", ClientUtil.scriptEscape(dirObject.getName()));
	        str =ClientUtil.htmlEscape(dirObject.getID());
	        str=ClientUtil.scriptEscape(str);
	        parent.setAttribute("htmlScriptEscapedNodeId",str );
	        parent.setAttribute("imageIcon", dirObject.getImageIcon());
	        data.appendChild(parent);
	        ArrayList childObjectList = dirObject.getChildObjectList();
	        int childCount = childObjectList.size();
	        boolean grandChild =true;
	        // Same container-only rule as the JSON renderer: if no child is expandable or an OU,
	        // no child elements are written.
	        if(showContainerOnly){
	        	grandChild = false;
	        	for(int i=0; i< childCount; i++){
		        	DirectoryObject temp = (DirectoryObject) childObjectList.get(i);
		        	String objectClass = temp.getObjectClass();
		        	if(!temp.isLeaf()||objectClass.equalsIgnoreCase("organizationalUnit"))
		        	{
		        		grandChild = true;
		        	}
		        	
		        }
	        	
	        }
	        if(grandChild){
		        for(int i=0; i< childCount; i++){
		        	DirectoryObject temp = (DirectoryObject) childObjectList.get(i);
		        	Element child = document.createElement("child");
		        	child.setAttribute("NodeId", temp.getID());
		        	child.setAttribute("scriptEscapedNodeId", ClientUtil.scriptEscape(temp.getID()));
		        	child.setAttribute("htmlEscapedNodeId", ClientUtil.htmlEscape(temp.getID()));
		        			child.setAttribute("aLink", temp.getActionLink());
		        			child.setAttribute("displayName", temp.getName());
		        			child.setAttribute("scriptEscapedDisplayName",ClientUtil.scriptEscape(temp.getName()) );
		     	        
		        			String str1 =ClientUtil.htmlEscape(temp.getName());
		     	        if(showCanonicalName){
		     	        	child.setAttribute("htmlEscapedDisplayName",str1+"<span class=\"graytxt\" style=\"font-size:9px;\"> ["+ClientUtil.htmlEscape(StrUtil.getContainerFlowFromDN(temp.getID()))+"/"+str1+"]</span>" );
		     	        }	        
		     	        else{
		     	        	child.setAttribute("htmlEscapedDisplayName",str1 );
		     	        }
		     	       str1=ClientUtil.scriptEscape(str1);
		               	child.setAttribute("htmlScriptEscapedDisplayName",str1 );
		               	child.setAttribute("object_guid", temp.getGuid());
		               	// When the list is non-empty, every child is flagged isWorkflow. A child
		               	// whose ID is not among the entries returned by getEscapedOUExcludeDNList
		               	// is disabled, and the match is an exact, case-sensitive List.contains.
		               	if(WFRequesterOU.size() > 0 ){
		               		child.setAttribute("isWorkflow","true");
		               	}
		               	
		               	if(WFRequesterOU.size() > 0 && !WFRequesterOU.contains(temp.getID())){
		               		child.setAttribute("disable","true");
		               	}
		               	else{
		               		child.setAttribute("disable","false");
		               	}
		               	str1 =ClientUtil.htmlEscape(temp.getID());
		     	        
		              	str1=ClientUtil.scriptEscape(str1);
		              	
		               	child.setAttribute("htmlScriptEscapedNodeId",str1 );
		        	child.setAttribute("imageIcon",temp.getImageIcon());
		        	child.setAttribute("leaf", new Boolean(temp.isLeaf()).toString());
		        	data.appendChild(child);
		        }
	        }
	        // Only the data element is handed to the transformer, and the output encoding is taken
	        // from the file.encoding system property.
	        DOMSource source = new DOMSource(data);
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));
	        outNode = new ByteArrayOutputStream();
	        StreamResult result = new StreamResult(outNode);
	        transformer.transform(source, result);
	        
	        
	        
		} catch (Exception e) {
			e.printStackTrace();
		}

        return outNode;
	}


	/**
	 * The session must already hold a DirectoryObjectTreeModel under attrib; the search starts
	 * from the user object of its root node.
	 */
	public static DirectoryObject getDirectoryObject(String nodeClicked,HttpServletRequest request, String attrib)
	{
		HttpSession session = request.getSession();
		DirectoryObjectTreeModel model = (DirectoryObjectTreeModel)session.getAttribute(attrib);
		DirectoryObject object = (DirectoryObject)((DirectoryObjectTreeNode)model.getRoot()).getUserObject() ;
		return  getDirectoryObject(nodeClicked,object);
	}
	
	/**
	 * Runs a depth-first, pre-order search through getChildObjectList, comparing IDs with
	 * case-sensitive equals. The first match wins, and null means no node in the subtree has that
	 * ID.
	 */
	public static DirectoryObject getDirectoryObject(String nodeClicked,DirectoryObject object)
	{
		
		if(object.getID().equals(nodeClicked))
		{
			return object;
		}
		else 
		{
			DirectoryObject obj = null;
			ArrayList childList = object.getChildObjectList();
			if(childList.size() > 0)
			{
				for(int i=0;i<childList.size();i++)
				{
					DirectoryObject childObject = (DirectoryObject)childList.get(i);
					obj =  getDirectoryObject(nodeClicked,childObject);
					if(obj!=null)
					{
						return obj;
					}
				}
			}
			
		}
		
		return null;
	}
	
	/**
	 * Collapses the selected OUs to their topmost members, except that any selected OU that is a
	 * suffix of an excluded child DN is set aside first and appended at the end. Example: selected
	 * ["OU=A,DC=x", "OU=B,OU=A,DC=x"] with excluded ["OU=C,OU=A,DC=x"]. "OU=A,DC=x" is set aside,
	 * "OU=B,OU=A,DC=x" then survives collapsing because its ancestor is gone, and the result is
	 * ["OU=B,OU=A,DC=x", "OU=A,DC=x"]. This suffix check is case-sensitive, and selectedlist
	 * itself is not changed because a clone is edited.
	 */
	public static ArrayList getParentOUsWithExcluded(ArrayList selectedlist,ArrayList excludedChildOUs)
	{
		ArrayList list = (ArrayList)selectedlist.clone();
		ArrayList excludedOUList=new ArrayList();
		
		/** Move the selected OUs that contain an excluded child OU into a separate list*/
		for (int i = 0; i <list.size(); i++) {
			String dn = (String) list.get(i);
			for (int counter = 0; excludedChildOUs!=null && counter < excludedChildOUs.size(); counter++) {
				String excludedOUDN = (String) excludedChildOUs.get(counter);
				if (excludedOUDN.endsWith(dn)) {
					excludedOUList.add(dn);
					// Stepping i back after removal keeps the element that slides into slot i from
					// being skipped.
					list.remove(i);
					i--;
					break;
				}
		    }
		  }
		
		list = getParentOUs(list);
		list.addAll(excludedOUList);
		return list;
	}

	/**
	 * Keeps only DNs with no ancestor in the list by comparing lowercased strings as suffixes, and
	 * returns a new list, leaving l untouched. For ["OU=B,OU=A,DC=x", "ou=a,dc=x"], the first ends
	 * with the second, so it is removed and ["ou=a,dc=x"] remains. Of two equal DNs, only the
	 * later one is kept.
	 */
	public static ArrayList getParentOUs(ArrayList l) 
	{
		ArrayList list = (ArrayList)l.clone();
		for(int i=0;i<list.size();i++)
		{
			String s1 = ((String)list.get(i)).toLowerCase();
			for(int j=i+1;j<list.size();j++)
			{
				String s2 = ((String)list.get(j)).toLowerCase();
				// After either removal, i is decremented and the inner loop breaks, so slot i is
				// checked again from i+1. If j was removed, the same s1 is compared against what
				// follows; if i was removed, the element that moved into slot i is checked next.
				if(s1.endsWith(s2))
				{
					list.remove(i);
					i--;
					break;
				}
				else if(s2.endsWith(s1))
				{
					list.remove(j);
					i--;
					break;
				}
			}
		}
		return list;
	}
	
	
	/**
	 * Uses no filter, keeps the leaf check and leaves child OUs expandable.
	 */
	public static DirectoryObject getDirectoryObject(String domainName,Long loginId,String rootPath,ArrayList ouList) throws Exception
	{
		return getDirectoryObject(domainName,loginId,rootPath,ouList,null, false, false);
	}

	/**
	 * With a non-empty ouList, returns a synthetic domainDNS root named domainName with
	 * relativeName rootPath, whose children are the topmost OUs of ouList keyed by distinguished
	 * name in a Properties map. isExcludeChildOu makes those children leaves; otherwise they are
	 * expandable containers. A non-null filter keeps only children whose OBJECT_CLASS it contains,
	 * and it is also passed to ADHandler in the full-domain case. Exceptions are printed and
	 * rethrown unchanged.
	 */
	public static DirectoryObject getDirectoryObject(String domainName, Long loginId, String rootPath, ArrayList ouList, ArrayList filter, boolean skipLeafCheck, boolean isExcludeChildOu)
			throws Exception {
		DirectoryObject object =null;
		try
		{
			if(ouList!=null && ouList.size() != 0)
			{
				object = new DirectoryObject();
				
				ArrayList ous = getParentOUs(ouList);
				ArrayList ouProps = OUUtil.getOUProps(domainName, loginId,ous);
				/**
				 * When the only parent OU is the domain root itself, load the props of the full OU list instead
				 * **/
				
				String defaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
				
				// The check counts the props returned, not the collapsed DNs, and compares
				// DISTINGUISHED_NAME with the naming context ignoring case.
				if (ouProps.size() == 1) {
					Properties ouProp = (Properties) ouProps.get(0);
					if(defaultNamingContext.equalsIgnoreCase(ouProp.getProperty("DISTINGUISHED_NAME"))){
						ouProps = OUUtil.getOUProps(domainName, loginId, ouList);
					}
				}
				
				Properties childs = new Properties();
				for(int i=0; i< ouProps.size();i++)
				{
					Properties p = (Properties)ouProps.get(i);
					DirectoryObject child = new DirectoryObject();
					child.setName(p.getProperty("OU_NAME"));
					child.setRelativeName(p.getProperty("DISTINGUISHED_NAME"));
					child.setGuid(p.getProperty("OBJECT_GUID"));
					child.setObjectClass(p.getProperty("OBJECT_CLASS"));
					if(!isExcludeChildOu) {
						child.setIsLeaf(false);
					} else {
						child.setIsLeaf(true);
					}
					
					child.setIsContainer(true);
					/**
					 * Only objects whose class is in the filter are added as child objects
					 */
					if(filter == null || filter.contains(p.getProperty("OBJECT_CLASS"))) {	
						// Because children are keyed by DN, two props with the same
						// DISTINGUISHED_NAME leave only the later child.
						childs.put(p.getProperty("DISTINGUISHED_NAME"),child);	
					}
				}
				object.setName(domainName);
				object.setRelativeName(rootPath);
				object.setObjectClass("domainDNS");
				object.setChildObjects(childs);
				object.setIsLeaf(false);
				object.setIsContainer(true);
			}
			else
			{
				object = (DirectoryObject)ADHandler.getDomainObject(domainName,loginId,rootPath, filter, skipLeafCheck);
			}
			return object;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			throw exc;
		}
	}
	
	/**
	 * Performs the same restricted-root construction as the filtered overload, but without the
	 * filter or the default-naming-context check. With an empty or null ouList, the whole domain
	 * object comes from the three-argument ADHandler.getDomainObject.
	 */
	public static DirectoryObject getDirectoryObject(String domainName, Long loginId, String rootPath, ArrayList ouList, boolean isExcludeChild)
			throws Exception {
		DirectoryObject object =null;
		try
		{
			if(ouList!=null && ouList.size() != 0)
			{
				object = new DirectoryObject();
				
				ArrayList ous = getParentOUs(ouList);
				ArrayList ouProps = OUUtil.getOUProps(domainName, loginId, ous);
				Properties childs = new Properties();
				for(int i=0; i< ouProps.size();i++)
				{
					Properties p = (Properties)ouProps.get(i);
					DirectoryObject child = new DirectoryObject();
					child.setName(p.getProperty("OU_NAME"));
					child.setRelativeName(p.getProperty("DISTINGUISHED_NAME"));
					child.setGuid(p.getProperty("OBJECT_GUID"));
					child.setObjectClass(p.getProperty("OBJECT_CLASS"));
					if(!isExcludeChild) {
						child.setIsLeaf(false);
					} else {
						child.setIsLeaf(true);
					}
					
					child.setIsContainer(true);
					childs.put(p.getProperty("DISTINGUISHED_NAME"),child);
				}
				object.setName(domainName);
				object.setRelativeName(rootPath);
				object.setObjectClass("domainDNS");
				object.setChildObjects(childs);
				object.setIsLeaf(false);
				object.setIsContainer(true);
			}
			else
			{
				object = (DirectoryObject)ADHandler.getDomainObject(domainName,loginId,rootPath);
			}
			return object;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			throw exc;
		}
	}

	/**
	 * getDomainObjectGPM supplies a list whose element 0 serves as the domain root when ouList is
	 * empty. Element 1 is added as an extra child only when ClientAuthorizationUtil approves the
	 * session for domainName with the id 1808. With a non-empty ouList, the root is synthetic as
	 * in the other builders. Exceptions are printed and rethrown as a new Exception carrying only
	 * the message.
	 */
	public static DirectoryObject getDirectoryObjectGPM(HttpServletRequest request,String domainName,Long loginId,String rootPath,ArrayList ouList) throws Exception
	{
		DirectoryObject object =null;
		try
		{
			ArrayList<DirectoryObject> dirobjects = ADHandler.getDomainObjectGPM(domainName,loginId,rootPath);
			if(ouList!=null && ouList.size() != 0)
			{
				object = new DirectoryObject();
				Properties childs = new Properties();
				ArrayList ous = getParentOUs(ouList);
				ArrayList ouProps = OUUtil.getOUProps(domainName, loginId, ous);
				for(int i=0; i< ouProps.size();i++)
				{
					
					Properties p = (Properties)ouProps.get(i);
					DirectoryObject child = new DirectoryObject();
					child.setName(p.getProperty("OU_NAME"));
					child.setRelativeName(p.getProperty("DISTINGUISHED_NAME"));
					child.setGuid(p.getProperty("OBJECT_GUID"));
					child.setObjectClass(p.getProperty("OBJECT_CLASS"));
					child.setIsLeaf(false);
					child.setIsContainer(true);
					childs.put(p.getProperty("DISTINGUISHED_NAME"),child);
					
				}
				object.setName(domainName);
				object.setRelativeName(rootPath);
				object.setObjectClass("domainDNS");
                // The extra node goes into the same map after the OU children, keyed by its ID, so
                // it replaces an OU child with the same key.
                if (ClientAuthorizationUtil.isAuthorized(request.getSession(), domainName, new Long(1808))) {
                        childs.put(dirobjects.get(1).getID(), dirobjects.get(1));
                    }
				object.setChildObjects(childs);
				object.setIsLeaf(false);
				object.setIsContainer(true);
			}
			else
			{
				object = dirobjects.get(0);
				Properties objectChildObjects=new Properties();
                // Here the extra node is put first and the root's own children are copied over it
                // with putAll, so on a key clash the root's child wins. The root's child map must
                // be non-null for putAll.
                if (ClientAuthorizationUtil.isAuthorized(request.getSession(), domainName, new Long(1808))) {
                        objectChildObjects.put(dirobjects.get(1).getID(), dirobjects.get(1));
                    }
                objectChildObjects.putAll(object.getChildObjects());
				object.setChildObjects(objectChildObjects);
			}
			return object;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			throw new Exception(exc.getMessage());
		}
	}
	
	/**
	 * Finds the descendant of object whose key equals dn, ignoring case. It descends only into
	 * children whose key is a case-sensitive suffix of dn. Example: for dn "OU=B,OU=A,DC=x", the
	 * child keyed "OU=A,DC=x" matches as a suffix, so the search recurses into it and returns its
	 * child keyed "OU=B,OU=A,DC=x". object itself is never returned, and nodes below a null child
	 * map are not reached, so both cases give null.
	 */
	public static DirectoryObject getObject(DirectoryObject object,String dn)
	{
		Properties childObjects = object.getChildObjects();
		DirectoryObject ret = null;
		if(childObjects!=null)
		{
			Enumeration e = childObjects.keys();
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				DirectoryObject obj = (DirectoryObject)childObjects.get(key);
				if(dn.endsWith(key)){
					if(key.equalsIgnoreCase(dn)){
						ret = obj;
						break;
					}else{
						ret = getObject(obj,dn);
						if(ret != null)
						{
							break;
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Loads the children of the node at dn on first expansion, with no filter and with the leaf
	 * check kept.
	 */
	public static void getDirectoryObject(DirectoryObject object,String dn,Properties selectedDomain,Long loginId)
	{
		getDirectoryObject(object,dn,selectedDomain,loginId,null, false);
	}
	
	/**
	 * If the node's child map is still null, the one-level object that ADHandler returns for that
	 * DN supplies its children; an already loaded node is left as it is. Any exception, including
	 * the one raised when getObject cannot find dn, is printed and swallowed, leaving the tree
	 * unchanged.
	 */
	public static void getDirectoryObject(DirectoryObject object,String dn,Properties selectedDomain,Long loginId, ArrayList filter, boolean skipLeafCheck)
	{
		
		try
		{
			DirectoryObject directoryObject = getObject(object,dn);
			if(directoryObject.getChildObjects() == null)
			{
				DirectoryObject childObject = (DirectoryObject)ADHandler.getDomainObject(selectedDomain.getProperty("DOMAIN_NAME"),loginId,dn, filter, skipLeafCheck);
				directoryObject.setChildObjects(childObject.getChildObjects());
			}
			
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	/**
	 * Passes no group include/exclude map, so only the delegated-OU pruning applies.
	 */
	public static void getDirectoryObject(DirectoryObject object,String dn,Properties selectedDomain,Long loginId, ArrayList filter, boolean skipLeafCheck, HashMap ouAndExcludeMap)
	{
		getDirectoryObject(object,dn,selectedDomain,loginId, filter, skipLeafCheck, ouAndExcludeMap, null);
	}
	
	/***
	 * @param ouAndExcludeMap
	 * KEY - OU_DN, VALUE - whether the OU is an excluded OU or an included OU
	 */
	public static void getDirectoryObject(DirectoryObject object, String dn, Properties selectedDomain, Long loginId, ArrayList filter, boolean skipLeafCheck,
			HashMap ouAndExcludeMap, Hashtable includeExcludeGroupOUMap) {
		// Loads dn's children as the simpler overload does, then prunes them: OU children against
		// the delegated OU map, and group children against the group include/exclude lists. Each
		// pruning replaces the child map with a new Properties, and any exception is printed and
		// swallowed.
		try {
			DirectoryObject directoryObject = getObject(object, dn);

			/* When dn refers to the root object itself, use the root object */
			String forwardSlashEscapedDn = dn.replaceAll("/", "\\\\/");
			if (forwardSlashEscapedDn.equalsIgnoreCase(object.getDistinguishName())) {
				directoryObject = object;
			}

			if (directoryObject.getChildObjects() == null) {
				DirectoryObject childObject = (DirectoryObject) ADHandler.getDomainObject(
						selectedDomain.getProperty("DOMAIN_NAME"), loginId, dn, filter, skipLeafCheck);
				directoryObject.setChildObjects(childObject.getChildObjects());
			}
			if(null != ouAndExcludeMap && !ouAndExcludeMap.isEmpty())
			{
				ArrayList delegatedOUList = new ArrayList(ouAndExcludeMap.keySet());
				// Pruning happens only when dn itself maps to true; a false value or an absent dn
				// leaves all children. The OU list from two DISTINGUISHED_NAME criteria on dn is
				// intersected with the map's keys by retainAll. Any organizationalUnit child
				// outside that intersection is dropped, while other classes are kept;
				// List.contains makes the DN case matter.
				if(ouAndExcludeMap.get(dn) != null && (Boolean)ouAndExcludeMap.get(dn))
				{
					Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 11);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 1));
					ArrayList ouList = OUUtil.getOUList(selectedDomain.getProperty("DOMAIN_NAME"), criteria);
					ouList.retainAll(delegatedOUList);

					Properties childObjs = directoryObject.getChildObjects();
					Properties delegatedChildObjs = new Properties();
					for (Object key : childObjs.keySet()) {
						DirectoryObject childObj = (DirectoryObject) childObjs.get(key);
						if (childObj.getObjectClass().equalsIgnoreCase("organizationalUnit") && !ouList.contains(key)) {
							continue;
						}
						delegatedChildObjs.put(key, childObj);
					}
					directoryObject.setChildObjects(delegatedChildObjs);
				}
			}
			
			// Runs after the OU pruning, so it sees the already pruned map. A group child is kept
			// only if HelpdeskUtil.isAuthorizedGroup accepts it with the lists stored under
			// INCLUDED_GROUPOU and EXCLUDED_GROUPOU, and every non-group child is kept.
			if(includeExcludeGroupOUMap != null) {
				Properties childObjs = directoryObject.getChildObjects();
				Properties delegatedChildObjs = new Properties();
				for (Object key : childObjs.keySet()) {
					DirectoryObject childObj = (DirectoryObject) childObjs.get(key);
					if (childObj.getObjectClass().equalsIgnoreCase("group")) {
						ArrayList groupIncludeList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
						ArrayList groupExcludeList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
						if(!HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList,ouAndExcludeMap, loginId, (String)key)) 
						{
							continue;
						}
					}
					delegatedChildObjs.put(key, childObj);
				}
				directoryObject.setChildObjects(delegatedChildObjs);
			}
		} 
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Can fetch from ADHandler by GUID when isGuidPassed is set, and forceGetChildObjects replaces
	 * already loaded children with a fresh fetch. The fetched children are still attached to the
	 * node that getObject finds by dn, so guid and dn must name the same object.
	 */
	public static void getDirectoryObject(DirectoryObject object,String guid,String dn,String domainName,Long loginId, boolean isGuidPassed, boolean forceGetChildObjects, ArrayList filter)
	{
		
		try
		{
			
			DirectoryObject directoryObject = getObject(object,dn);
			
			if(directoryObject.getChildObjects() == null||forceGetChildObjects)
			{
				DirectoryObject childObject = (DirectoryObject)ADHandler.getDomainObject(domainName,loginId,guid, isGuidPassed,filter,false);
		
				directoryObject.setChildObjects(childObject.getChildObjects());
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	
	/**
	 * Collects suffixes of each selected DN that start at an OU= or CN= component, walking from
	 * the right, so a page can expand those nodes. Example: "OU=C,OU=B,OU=A,DC=x" splits into 4
	 * pieces on "OU=", so 2 passes add "OU=A,DC=x" and then "OU=B,OU=A,DC=x", outermost first; the
	 * DN itself is not added. Duplicates across DNs are skipped, and a null list gives an empty
	 * result.
	 */
	public static ArrayList getOpenNodes(ArrayList selOUs)
	{
		ArrayList openNode=new ArrayList();
		try{
			if(selOUs==null)
			{
				return openNode;
			}
			for(int i=0;i<selOUs.size();i++)
			{
				String dN=(String)selOUs.get(i);
				String[] dNArr=dN.split("OU=");
				if(dNArr.length>2)
				{
					int cI=dN.length();
					for(int j=2;j<dNArr.length;j++)
					{
						// cI moves to just before each match, so the next lastIndexOf finds the
						// component to its left and the substring grows by one component per pass.
						int ouIndex=dN.lastIndexOf("OU=",cI);
						String dNStr=dN.substring(ouIndex,dN.length());
						if(!openNode.contains(dNStr))
						{
							openNode.add(dNStr);
						}
						cI=(ouIndex-1);
					}
				}
				dNArr=dN.split("CN=");
				if(dNArr.length>2)
				{
					int cI=dN.length();
					for(int j=2;j<dNArr.length;j++)
					{
						int ouIndex=dN.lastIndexOf("CN=",cI);
						String dNStr=dN.substring(ouIndex,dN.length());
						if(!openNode.contains(dNStr))
						{
							openNode.add(dNStr);
						}
						cI=(ouIndex-1);
					}
				}
			}
			
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return openNode;
	}
	/**
	 * Inserts the OUs in openNode that the tree lacks, then the excluded OUs the same way, each
	 * under the node that getObject finds for its container DN. A node is added only when the
	 * table has a row with that exact DN. Its parent must already be in the tree, which is why
	 * outer DNs must come before inner ones, as getOpenNodes orders them. If a parent is not
	 * found, the exception is printed and the remaining DNs are skipped.
	 */
	public static void setChildNodes(String domainName,Long loginId,String domainDN,ArrayList openNode,ArrayList<String> excludedOUsList,DirectoryObject object,boolean excludeChildOus)
	{
		try
		{
			if(!openNode.isEmpty())
			{
				DataObject ouProps = OUUtil.getOUProp(domainName, loginId,openNode);
				if(ouProps!=null && !ouProps.isEmpty())
				{
					for(int i=0;i<openNode.size();i++)
					{
						Properties childs = new Properties();
						String dn = (String)openNode.get(i);
						Criteria c=new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"),dn,0 );
						Row row = ouProps.getRow("ADSMOUDetails", c);
						DirectoryObject child = new DirectoryObject();
						DirectoryObject directoryObject = getObject(object,dn);
						if(directoryObject==null && row!=null)
						{
							String containerDN=StrUtil.getContainerDNFromDN(dn);
							DirectoryObject parent = new DirectoryObject();
							parent=getObject(object,containerDN);
							child.setName((String)row.get("NAME"));
							child.setRelativeName((String) row.get("DISTINGUISHED_NAME"));
							child.setGuid((String)row.get("OBJECT_GUID"));
							child.setObjectClass((String)row.get("OBJECT_CLASS"));
							if(!excludeChildOus)  {
								child.setIsLeaf(false);
							} else {
								child.setIsLeaf(true);
							}
							child.setIsContainer(true);
							Properties childProp = parent.getChildObjects();
							// A non-empty child map is extended in place; otherwise a map holding
							// only this child replaces it. After that the parent's map is
							// non-null, so the lazy loaders above will not fetch its other
							// children.
							if(childProp!=null && !childProp.isEmpty())
							{
								childProp.put((String) row.get("DISTINGUISHED_NAME"),child);
								parent.setChildObjects(childProp);
							}else{
								childs.put((String) row.get("DISTINGUISHED_NAME"),child);
								parent.setChildObjects(childs);
							}
						}
					}
				}

				// Excluded OUs are added separately so that they can be opened as well
				if (!excludedOUsList.isEmpty()) {
					DataObject dataObject = OUUtil.getOUProp(domainName, loginId, excludedOUsList);
					// An empty lookup for the excluded list returns at once; the open nodes have
					// already been inserted by then.
					if (dataObject == null || dataObject.isEmpty()) {
						return;
					}

					for (int i = 0; i < excludedOUsList.size(); i++) {
						Properties childs = new Properties();
						String dn = excludedOUsList.get(i);
						Criteria c = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
						Row row = dataObject.getRow("ADSMOUDetails", c);
						DirectoryObject child = new DirectoryObject();
						DirectoryObject directoryObject = getObject(object, dn);
						if (directoryObject == null && row != null) {
							String containerDN = StrUtil.getContainerDNFromDN(dn);
							DirectoryObject parent = new DirectoryObject();
							parent = getObject(object, containerDN);
							child.setName((String) row.get("NAME"));
							child.setRelativeName((String) row.get("DISTINGUISHED_NAME"));
							child.setGuid((String) row.get("OBJECT_GUID"));
							child.setObjectClass((String) row.get("OBJECT_CLASS"));
							if (!excludeChildOus) {
								child.setIsLeaf(false);
							} else {
								child.setIsLeaf(true);
							}

							child.setIsContainer(true);
							Properties childProp = parent.getChildObjects();
							if (childProp != null && !childProp.isEmpty()) {
								childProp.put((String) row.get("DISTINGUISHED_NAME"), child);
								parent.setChildObjects(childProp);
							} else {
								childs.put((String) row.get("DISTINGUISHED_NAME"), child);
								parent.setChildObjects(childs);
							}
						}
					}

				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
	
	/**
	 * For each open-node GUID, resolves its DN through guidVsDNHash and attaches its direct child
	 * OUs from ADSMOUDetails. They are attached only to a node already in the tree whose child map
	 * is still null. One query loads every row matched by OUUtil's criteria over openNode, and
	 * each parent's rows are then picked from that result in memory. Nothing happens when the
	 * query returns no rows.
	 */
	public static void getDirectoryObjectFromDB(DirectoryObject object,ArrayList<String> openNodeGUIDs,ArrayList<String> openNode,Hashtable<String, String> guidVsDNHash)
	{
		try{
			Criteria ouCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", openNode);
			SelectQuery query= new SelectQueryImpl(new Table("ADSMOUDetails"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
			query.addSelectColumn(new Column("ADSMOUDetails", "OBJECT_GUID"));
			query.addSelectColumn(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"));
			query.addSelectColumn(new Column("ADSMOUDetails", "IS_DELETED"));
			query.addSelectColumn(new Column("ADSMOUDetails", "NAME"));
			query.addSelectColumn(new Column("ADSMOUDetails", "OBJECT_CLASS"));
			query.setCriteria(ouCriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Hashtable<String,Properties> parentOUvsChildOUMap=new Hashtable<String,Properties>();
			
			if (dataObject == null || dataObject.isEmpty()) {
				return;
			}
			for(int i=0;i<openNodeGUIDs.size();i++)
			{
				Properties childs = new Properties();
				String parenOUDN=guidVsDNHash.get(openNodeGUIDs.get(i));
				// The map is stored here and read back below, so each parent receives exactly the
				// children built in this pass.
				parentOUvsChildOUMap.put(parenOUDN, childs);
				// Rows are narrowed by a DISTINGUISHED_NAME criterion on the parent DN and an
				// IS_DELETED criterion with the value 1. The container check below then keeps only
				// rows whose immediate container equals the parent, ignoring case. Example: for
				// parent "OU=A,DC=x", "OU=B,OU=A,DC=x" is kept and "OU=C,OU=B,OU=A,DC=x" is not.
				Criteria c=new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"),parenOUDN,11 );
				c=c.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),new Integer(1),0));
				Iterator it = dataObject.getRows("ADSMOUDetails", c);
				while(it.hasNext())
				{
					Row row=(Row)it.next();
					String ouDN=(String)row.get("DISTINGUISHED_NAME");
					String containerDN=StrUtil.getContainerDNFromDN(ouDN);
					if(containerDN.equalsIgnoreCase(parenOUDN))
					{
						DirectoryObject child = new DirectoryObject();
						child.setName((String)row.get("NAME"));
						child.setRelativeName((String) row.get("DISTINGUISHED_NAME"));
						child.setGuid((String)row.get("OBJECT_GUID"));
						child.setObjectClass((String)row.get("OBJECT_CLASS"));
						// Unlike the other builders, these children get no leaf flag, so they keep
						// whatever DirectoryObject sets by default.
						child.setIsContainer(true);
						childs.put((String) row.get("DISTINGUISHED_NAME"),child);

					}
				}
				DirectoryObject directoryObject = getObject(object,parenOUDN);
				if(directoryObject!=null && directoryObject.getChildObjects()==null)
				{
					directoryObject.setChildObjects(parentOUvsChildOUMap.get(parenOUDN));
				}
			}
			
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
}
