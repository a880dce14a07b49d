/*
 * Builds and navigates an in-memory tree of DirectoryObject nodes for a domain, where each
 * container keeps its children in a Properties map keyed by distinguished name, and adds helpers
 * that reshape DN strings. A root is made either from a set of selected OUs, first collapsed to
 * their topmost members by getParentOUs, or from the whole domain via ADHandler. Children are then
 * attached lazily, either from the directory through ADHandler or from the ADSMOUDetails table
 * through OUUtil and the persistence layer. Every attach step first locates its target node with
 * getObject, so parents must already be in the tree before their children are added. Most methods
 * print and swallow exceptions, which can leave a tree partly filled.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DirectoryObjectUtil {
	private static Logger admangLogger = Logger.getLogger("ADMangLogger");
	/**
	 * Reads the tree model stored in the session under attrib, takes the DirectoryObject held by
	 * its root node and searches it by ID. The attribute must already hold a
	 * DirectoryObjectTreeModel, otherwise the cast or the getRoot call fails.
	 */
	public static DirectoryObject getDirectoryObject(String nodeClicked,HttpServletRequest request,String attrib){
		HttpSession session = request.getSession();
		DirectoryObjectTreeModel model = (DirectoryObjectTreeModel)session.getAttribute(attrib);
		DirectoryObject object = (DirectoryObject)((DirectoryObjectTreeNode)model.getRoot()).getUserObject();
       DirectoryObject obj = getDirectoryObject(nodeClicked,object);
	   return obj;
	}
	
	/**
	 * Depth-first, pre-order search over getChildObjectList, not the DN-keyed map that getObject
	 * uses, comparing IDs with case-sensitive equals. The first match in list order wins, and null
	 * means no node in this subtree has that ID.
	 */
	public static DirectoryObject getDirectoryObject(String nodeClicked,DirectoryObject object){
		if(object.getID().equals(nodeClicked)){
			return object;
		}
		ArrayList childList = object.getChildObjectList();
		if(childList.size()>0){
			for(int i=0;i<childList.size();i++){
			DirectoryObject childObject = (DirectoryObject)childList.get(i);
			DirectoryObject obj = getDirectoryObject(nodeClicked,childObject);
			if(obj!=null)
			{
				return obj;
			}
			}
		}
		return null;
	}
	
	
	/**
	 * A selected DN that is a string suffix of any excluded child OU DN is set aside before
	 * collapsing, so it survives even when another selected OU contains it, and is appended at the
	 * end. Example: selected [OU=A,DC=x ; OU=B,OU=A,DC=x] and excluded [OU=C,OU=A,DC=x]: OU=A is
	 * set aside and OU=B stays. getParentOUs then returns [OU=B,OU=A,DC=x], and OU=A,DC=x is
	 * appended to it. The suffix test here is case-sensitive, unlike the one in getParentOUs.
	 */
	public static ArrayList getParentOUsWithExcluded(ArrayList selectedlist,ArrayList excludedChildOUs)
	{
		ArrayList list = (ArrayList)selectedlist.clone();
		ArrayList excludedOUList = new ArrayList();
		for(int i=0;i<list.size();i++)
		{
			String dn = (String)list.get(i);
			for(int counter = 0;excludedChildOUs!=null && counter < excludedChildOUs.size();counter++)
			{
				String excludedOUDN = (String)excludedChildOUs.get(counter);
				if(excludedOUDN.endsWith(dn))
				{
					excludedOUList.add(dn);
					// Stepping i back after the removal makes the next pass read the element that
					// shifted into slot i.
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
	public static ArrayList getParentOUs(ArrayList l){
		return getParentOUs(l,null);
	}
	
	/**
	 * Keeps only the topmost containers per domain. For each entry it scans the later entries in
	 * the same domain (per DomainUtil), compares lowercased strings by suffix, and drops whichever
	 * of the pair lies inside the other. An entry whose map value is true is skipped as the outer
	 * element, though it can still be dropped when an earlier entry is compared against it; map
	 * values must be Boolean. Example: for [OU=B,OU=A,DC=x ; OU=A,DC=x], at i=0 and j=1 the first
	 * ends with the second, so index 0 is removed and [OU=A,DC=x] remains. The input list is
	 * cloned, not modified.
	 */
	public static ArrayList getParentOUs(ArrayList ouList,HashMap ouAndExcludeMap){
		ArrayList list = (ArrayList)ouList.clone();
		for(int i=0;i<list.size();i++){
			String container1 = (String)list.get(i);
			if(ouAndExcludeMap != null && ouAndExcludeMap.get(container1)!=null)
			{
				boolean excludeChildOU = (Boolean) ouAndExcludeMap.get(container1);
				if(excludeChildOU)
				{
					continue;
				}
			}
			String container1Domain = DomainUtil.getDomainNamefromDN(container1);
			String s1 = container1.toLowerCase();
			for(int j=i+1;j<list.size();j++){
				String container2 = (String)list.get(j);
				String container2Domain = DomainUtil.getDomainNamefromDN(container2);
				String s2 = container2.toLowerCase();
				if(container1Domain.equals(container2Domain) && s1.endsWith(s2)){
					// After removing slot i, stepping back makes the next outer pass read the
					// element that moved into that slot.
					list.remove(i);
					i--;
					break;
				}
				else if(container1Domain.equals(container2Domain) &&  s2.endsWith(s1)){
					// Removing j leaves container1 at slot i, and stepping i back makes the outer
					// loop compare container1 again against the shortened list.
					list.remove(j);
					i--;
					break;
				}
			}
		}
		return list;
	}
	
	/**
	 * Defaults: child OUs are not excluded, so added nodes are non-leaf, and no object-class
	 * filter is applied.
	 */
	public static void setChildNodes(String domainName,Long loginId,String domainDN,ArrayList openNode,ArrayList<String> excludedOUsList,DirectoryObject object){
		setChildNodes(domainName,loginId,domainDN,openNode,excludedOUsList,object,false);
	}
	public static void setChildNodes(String domainName,Long loginId,String domainDN,ArrayList openNode,ArrayList<String> excludedOUsList,DirectoryObject object,boolean excludeChildOUs){
		setChildNodes(domainName,loginId,domainDN,openNode,excludedOUsList,object,excludeChildOUs,null);
	}
	/**
	 * Adds a tree node for each DN in openNode, and then for each DN in excludedOUsList, that is
	 * not yet in the tree. Each node is built from its ADSMOUDetails row fetched through
	 * OUUtil.getOUProp and placed in the child map of its container, which is found with
	 * getObject. The lists are processed in order, so a container must appear before the DNs below
	 * it; getOpenNodes lists ancestors from the outermost inward. An empty openNode returns before
	 * excludedOUsList is looked at. Any exception, such as a container that is not found in the
	 * tree, is printed and ends the whole pass.
	 */
	public static void setChildNodes(String domainName,Long loginId,String domainDN,ArrayList openNode,ArrayList<String> excludedOUsList,DirectoryObject object,boolean excludeChildOus,ArrayList filterClasses){
		try{
		 	if(openNode.isEmpty()){
				return;
			}
		 	
		 	DataObject ouProps = OUUtil.getOUProp(domainName,loginId,openNode);
		 	
		 	if(ouProps!=null && !ouProps.isEmpty()){
				for(int i=0;i<openNode.size();i++){
					Properties childs = new Properties();
					String dn = (String)openNode.get(i);
					// The row for this DN is picked out of the batch fetched above. A row whose
					// class is outside filterClasses is skipped, and a DN with no row adds
					// nothing.
					Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"),dn,0);
					Row row = ouProps.getRow("ADSMOUDetails",c);
					if(row!= null){
						String objectClass = (String)row.get("OBJECT_CLASS");
						if(filterClasses!= null && !filterClasses.contains(objectClass)){//filtering only if filter is not null.
							continue;
						}
					}
					DirectoryObject child = new DirectoryObject();
					// Only DNs absent from the tree get a node, so repeated calls don't replace
					// existing nodes or their loaded children.
					DirectoryObject directoryObject = getObject(object,dn);
					if(directoryObject== null && row != null){
					String containerDN = StrUtil.getContainerDNFromDN(dn);
					DirectoryObject parent = new DirectoryObject();
				//	Need to call recursively if directory object would be null for the parentobject.
					parent = getObject(object,containerDN);
					child.setName((String)row.get("NAME"));
					child.setRelativeName((String)row.get("DISTINGUISHED_NAME"));
					child.setGuid((String)row.get("OBJECT_GUID"));
					child.setObjectClass((String)row.get("OBJECT_CLASS"));
					// When child OUs are excluded, the node is marked as a leaf, so the tree
					// offers no expansion below it.
					if(!excludeChildOus){
					child.setIsLeaf(false);
					}
					else
					{
						child.setIsLeaf(true);
					}
					child.setIsContainer(true);
					Properties childProp = parent.getChildObjects();
					// A fresh map is used only when the container has no children yet; otherwise
					// the new node joins the existing map, which keeps siblings that were already
					// loaded.
					if(childProp == null || childProp.isEmpty()){					
					childs.put((String)row.get("DISTINGUISHED_NAME"), child);
					parent.setChildObjects(childs);
					}
					else{
						childProp.put((String)row.get("DISTINGUISHED_NAME"), child);
						parent.setChildObjects(childProp);
					}
					}
				}
		 	}
			
			// Excluded OUs go through the same steps with their own batch lookup, and this list
			// must be non-null.
			if(!excludedOUsList.isEmpty()){
				DataObject dataObject = OUUtil.getOUProp(domainName,loginId,excludedOUsList);
				if(dataObject!=null && !dataObject.isEmpty()){
					for(int i = 0;i<excludedOUsList.size();i++){
						Properties childs = new Properties();
						String dn = excludedOUsList.get(i);
						Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"),dn,0);
						Row row = dataObject.getRow("ADSMOUDetails",c);
						if(row!= null){
							String objectClass = (String)row.get("OBJECT_CLASS");
							if(filterClasses!= null && !filterClasses.contains(objectClass)){//filtering only if filter is not null.
								continue;
							}
						}
						DirectoryObject child = new DirectoryObject();
						DirectoryObject directoryObject = getObject(object,dn);
						if(directoryObject== null && row != null){
						String containerDN = StrUtil.getContainerDNFromDN(dn);
						DirectoryObject parent = new DirectoryObject();
					//	Need to call recursively if directory object would be null for the parentobject.
						parent = getObject(object,containerDN);
						child.setName((String)row.get("NAME"));
						child.setRelativeName((String)row.get("DISTINGUISHED_NAME"));
						child.setGuid((String)row.get("OBJECT_GUID"));
						child.setObjectClass((String)row.get("OBJECT_CLASS"));
						if(!excludeChildOus){
						child.setIsLeaf(false);
						}
						else
						{
							child.setIsLeaf(true);
						}
						child.setIsContainer(true);
						Properties childProp = parent.getChildObjects();
						if(childProp == null || childProp.isEmpty()){					
						childs.put((String)row.get("DISTINGUISHED_NAME"), child);
						parent.setChildObjects(childs);
						}
						else{
							childProp.put((String)row.get("DISTINGUISHED_NAME"), child);
							parent.setChildObjects(childProp);
						}
						}
					}
				}
			}
			
	}catch(Exception e){
		e.printStackTrace();
	}
	}
	/**
	 * Defaults: no class filter, and skipLeafCheck is false.
	 */
	public static DirectoryObject getDirectoryObject(String domainName,Long loginId,String rootPath,ArrayList ouList)throws Exception{
		return getDirectoryObject(domainName,loginId,rootPath,ouList,null,false);
	}

	/**
	 * With a non-empty ouList, builds a synthetic domainDNS root named domainName, with rootPath
	 * as its relative name. Its only children are the topmost selected OUs, read via
	 * OUUtil.getOUProps and keyed by DN; entries whose class is not in filter are left out, and
	 * every child is marked as a non-leaf container. With a null or empty ouList, the whole domain
	 * object comes from ADHandler instead. Failures are printed and rethrown as a plain Exception
	 * that carries only the message.
	 */
	public static DirectoryObject getDirectoryObject(String domainName,Long loginId,String rootPath,ArrayList ouList,ArrayList filter,boolean skipLeafCheck)throws Exception{
		DirectoryObject object = null;
		try{
			if(ouList != null && ouList.size()!=0){
		 object = new DirectoryObject();
		 ArrayList ous = getParentOUs(ouList);
		 ArrayList ouProps = OUUtil.getOUProps(domainName,loginId,ous);
		 Properties childs = new Properties();
		 for(int i=0;i<ouProps.size();i++){
			 Properties p = (Properties)ouProps.get(i);
			 DirectoryObject child = new DirectoryObject();
			 child.setName(p.getProperty("OU_NAME"));
			 child.setRelativeName(p.getProperty("DISTINGUISHED_NAME"));
			 child.setGuid(p.getProperty("OBJECT_GUID"));
			 child.setObjectClass(p.getProperty("OBJECT_CLASS"));
			 
			 child.setIsLeaf(false);
			 child.setIsContainer(true);
			 if(filter == null || filter.contains(p.getProperty("OBJECT_CLASS")))//filtering only if filter is not null.
			 {
				 childs.put(p.getProperty("DISTINGUISHED_NAME"), child);
			 }
		 }
		 	object.setName(domainName);
			object.setRelativeName(rootPath);
			object.setObjectClass("domainDNS");
			object.setChildObjects(childs);
			object.setIsLeaf(false);
			object.setIsContainer(true);
		 }
		 else{
			 object = (DirectoryObject)ADHandler.getDomainObject(domainName, loginId,rootPath,filter,skipLeafCheck);
		 }
		return object;
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}
	/**
	 * Same as the six-argument form, except that isExcludeChildOu marks the selected OU children
	 * as leaves. The flag has no effect when the domain object comes from ADHandler.
	 */
	public static DirectoryObject getDirectoryObject(String domainName,Long loginId,String rootPath,ArrayList ouList,ArrayList filter,boolean skipLeafCheck, boolean isExcludeChildOu)throws Exception{
		DirectoryObject object = null;
		try{
			if(ouList != null && ouList.size()!=0){
		 object = new DirectoryObject();
		 ArrayList ous = getParentOUs(ouList);
		 ArrayList ouProps = OUUtil.getOUProps(domainName,loginId,ous);
		 Properties childs = new Properties();
		 for(int i=0;i<ouProps.size();i++){
			 Properties p = (Properties)ouProps.get(i);
			 DirectoryObject child = new DirectoryObject();
			 child.setName(p.getProperty("OU_NAME"));
			 child.setRelativeName(p.getProperty("DISTINGUISHED_NAME"));
			 child.setGuid(p.getProperty("OBJECT_GUID"));
			 child.setObjectClass(p.getProperty("OBJECT_CLASS"));
			 
			 if(!isExcludeChildOu)
			 {
				 child.setIsLeaf(false);
			 }
			 else
			 {
				child.setIsLeaf(true);
			 }
			 child.setIsContainer(true);
			 if(filter == null || filter.contains(p.getProperty("OBJECT_CLASS")))//filtering only if filter is not null.
			 {
				 childs.put(p.getProperty("DISTINGUISHED_NAME"), child);
			 }
		 }
		 	object.setName(domainName);
			object.setRelativeName(rootPath);
			object.setObjectClass("domainDNS");
			object.setChildObjects(childs);
			object.setIsLeaf(false);
			object.setIsContainer(true);
		 }
		 else{
			 object = (DirectoryObject)ADHandler.getDomainObject(domainName, loginId,rootPath,filter,skipLeafCheck);
		 }
		return object;
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Walks the DN-keyed child maps downward. A key that is a case-sensitive suffix of dn is
	 * either the target, when it equals dn ignoring case, or an ancestor to recurse into. All keys
	 * are scanned, so the result comes from the last matching key in the map's enumeration order.
	 * The starting node itself is never compared, and a node with no child map gives null.
	 * Example: with root children {OU=A,DC=x} and dn OU=B,OU=A,DC=x, the key matches as a suffix,
	 * and recursion into OU=A finds the key OU=B,OU=A,DC=x equal and returns it.
	 */
	public static DirectoryObject getObject(DirectoryObject object, String dn){
		Properties childObjects = object.getChildObjects();
		DirectoryObject ret = null;
		if(childObjects != null){
		Enumeration e = childObjects.keys();
		while(e.hasMoreElements()){
			String key = (String)e.nextElement();
			DirectoryObject obj = (DirectoryObject)childObjects.get(key);
			if(dn.endsWith(key)){
				if(key.equalsIgnoreCase(dn)){
					ret = obj;
				}
				else{
					ret = getObject(obj,dn);
				}
			}
		}
		}
		return ret;
	}
	/**
	 * Defaults: guid is not flagged as a GUID, and children already loaded are not fetched again.
	 */
	public static void getDirectoryObject(DirectoryObject object,String guid,String dn,String domainName,Long loginId){
		getDirectoryObject(object,guid,dn,domainName,loginId,false);
	}
	public static void getDirectoryObject(DirectoryObject object,String guid,String dn,String domainName,Long loginId,boolean isGuidPassed){
		getDirectoryObject(object,guid,dn,domainName,loginId,isGuidPassed,false);
	}
	/**
	 * Lazily loads the children of the node at dn, which must already be in the tree. A null child
	 * map means not yet loaded; an empty map counts as loaded with no children and is kept unless
	 * forceGetChildObjects is set. The children come from the object that ADHandler returns for
	 * guid, and they replace the node's map wholesale. Errors, including a dn that is not found,
	 * are printed and leave the tree unchanged.
	 */
	public static void getDirectoryObject(DirectoryObject object,String guid,String dn,String domainName,Long loginId,boolean isGuidPassed, boolean forceGetChildObjects){
		try{
			DirectoryObject directoryObject = getObject(object,dn);
			if(directoryObject.getChildObjects() == null || forceGetChildObjects){
				DirectoryObject childObject = (DirectoryObject)ADHandler.getDomainObject(domainName, loginId,guid,isGuidPassed);				
				directoryObject.setChildObjects(childObject.getChildObjects());
				
			}
			
		}catch(Exception e){
				e.printStackTrace();
		}
	}
	
	/**
	 * Default: no per-OU exclusion flags, so every direct child OU found is added.
	 */
	public static void getDirectoryObjectFromDB(DirectoryObject object,ArrayList<String> openNodeGUIDs,ArrayList<String> openNode,Hashtable<String,String> guidVsDNHash)
	{
		getDirectoryObjectFromDB(object,openNodeGUIDs,openNode,guidVsDNHash,null);
	}
	/**
	 * Fills the child maps of open nodes from the ADSMOUDetails table instead of the directory.
	 * One query fetches every row whose DN ends with any open node. Then, for each GUID in
	 * openNodeGUIDs, the code looks up its DN in guidVsDNHash, narrows the rows in memory and
	 * keeps only direct children of that DN. The resulting map is attached to the tree node at
	 * that DN only when the node exists and has no child map yet. A GUID missing from guidVsDNHash
	 * gives a null key, which Hashtable rejects, so the handler then ends the whole pass.
	 */
	public static void getDirectoryObjectFromDB(DirectoryObject object,ArrayList<String> openNodeGUIDs,ArrayList<String> openNode,Hashtable<String,String> guidVsDNHash,HashMap ouAndExcludeMap)
	{
		try
		{
			ArrayList<String> backSlashEscOpenNodes = new ArrayList<String>();
			// Each backslash in a DN, as in an escaped comma, is doubled before it reaches the
			// ends-with criteria. The regex and the replacement both need two levels of Java
			// escaping, so one backslash in becomes two out.
			openNode.forEach(str -> backSlashEscOpenNodes.add(str.replaceAll("\\\\", "\\\\\\\\")));
			Criteria ouCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails",backSlashEscOpenNodes);
			SelectQuery query = new SelectQueryImpl(new Table("ADSMOUDetails"));
			query.addSelectColumn(new Column("ADSMOUDetails","UNIQUE_ID"));
			query.addSelectColumn(new Column("ADSMOUDetails","OBJECT_GUID"));
			query.addSelectColumn(new Column("ADSMOUDetails","DISTINGUISHED_NAME"));
			query.addSelectColumn(new Column("ADSMOUDetails","IS_DELETED"));
			query.addSelectColumn(new Column("ADSMOUDetails","NAME"));
			query.addSelectColumn(new Column("ADSMOUDetails","OBJECT_CLASS"));
			query.setCriteria(ouCriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Hashtable<String, Properties> parentOUvsChildOUMap = new Hashtable<>();
			if(dataObject!=null && !dataObject.isEmpty()){
				for(int i=0;i<openNodeGUIDs.size();i++){
					Properties childs = new Properties();
					String parenOUDN = guidVsDNHash.get(openNodeGUIDs.get(i));
					parentOUvsChildOUMap.put(parenOUDN, childs);
					// Rows are narrowed against the DataObject already fetched, not with a new
					// query, using the DN criterion together with the IS_DELETED criterion.
					Criteria c = new Criteria(new Column("ADSMOUDetails","DISTINGUISHED_NAME"),parenOUDN,11);
					c = c.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1, 0));
					Iterator it = dataObject.getRows("ADSMOUDetails",c);
					boolean isExcludeChildOU = false;
					if(ouAndExcludeMap!=null && ouAndExcludeMap.get(parenOUDN)!=null)
					{
						isExcludeChildOU = (Boolean) ouAndExcludeMap.get(parenOUDN);
					}
					while (it.hasNext()) {
						Row row = (Row) it.next();
						String ouDN = (String) row.get("DISTINGUISHED_NAME");
						String containerDN = StrUtil.getContainerDNFromDN(ouDN);
						// The container DN test keeps only immediate children: under OU=A,DC=x,
						// the row OU=B,OU=A,DC=x is kept but OU=C,OU=B,OU=A,DC=x is not. When the
						// parent is flagged to exclude child OUs, a child is kept only if it has
						// its own entry in ouAndExcludeMap.
						if((isExcludeChildOU && ouAndExcludeMap.get(ouDN)==null )|| !containerDN.equalsIgnoreCase(parenOUDN)){
							continue;
						}
					    DirectoryObject child = new DirectoryObject();
						child.setName((String)row.get("NAME"));
						child.setRelativeName((String)row.get("DISTINGUISHED_NAME"));
						child.setGuid((String)row.get("OBJECT_GUID"));
						child.setObjectClass((String)row.get("OBJECT_CLASS"));
						// No leaf flag is set on these nodes, unlike the nodes built in
						// setChildNodes.
						child.setIsContainer(true);
						childs.put((String)row.get("DISTINGUISHED_NAME"), child);
					}
					// Existing child maps are left alone, so children loaded earlier from the
					// directory are not overwritten.
					DirectoryObject directoryObject = getObject(object,parenOUDN);
					if((directoryObject!=null && directoryObject.getChildObjects() == null ) )
					{
						directoryObject.setChildObjects(parentOUvsChildOUMap.get(parenOUDN));
						
					}
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the children as the seven-argument form does with force off. Then, when dn is flagged
	 * true in ouAndExcludeMap, it fetches the OUs below dn via OUUtil.getOUList and cuts that list
	 * down to those in delegatedOUList. Any organizationalUnit child whose DN key is not in that
	 * list is dropped, while children of other classes are always kept. The trimmed map replaces
	 * the node's children.
	 */
	public static void getDirectoryObject(DirectoryObject object,String guid,String dn,String domainName,Long loginId,boolean isGuidPassed,HashMap ouAndExcludeMap,ArrayList delegatedOUList){
		try{
			DirectoryObject directoryObject = getObject(object,dn);
			if(directoryObject.getChildObjects() == null){
				DirectoryObject childObject = (DirectoryObject)ADHandler.getDomainObject(domainName, loginId,guid,isGuidPassed);				
				directoryObject.setChildObjects(childObject.getChildObjects());
			}
			if(ouAndExcludeMap!=null && !ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(dn)!=null && (Boolean)ouAndExcludeMap.get(dn))
			{
				Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails","DISTINGUISHED_NAME"), dn, 11);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 1));//Except root OU.
				ArrayList ouList = OUUtil.getOUList(domainName,criteria);
				ouList.retainAll(delegatedOUList);
				Properties childObjs = directoryObject.getChildObjects();
				Properties delegatedChildObjs = new Properties();
				for(Object key: childObjs.keySet())
				{
					DirectoryObject childObj = (DirectoryObject) childObjs.get(key);
					if(childObj.getObjectClass().equalsIgnoreCase("organizationalUnit") && !(ouList.contains(key)))
					{
						continue;
					}
					delegatedChildObjs.put(key, childObj);
				}
				directoryObject.setChildObjects(delegatedChildObjs);
			}
		}catch(Exception e){
				e.printStackTrace();
		}
	}
	/**
	 * Parses the domain naming context as an LdapName; a value that cannot be parsed gives false.
	 */
	public static boolean isDomainObjectDN(String defaultNamingContext,String objectDN){
		 try
		 {
			LdapName domainLdapName = new LdapName(defaultNamingContext);
			return isDomainObjectDN(domainLdapName, objectDN);
		 }
		 catch(Exception e){
			 e.printStackTrace();
			 return false;
		 }
	}
	
	/**
	 * LdapName indexes RDNs from the right, so getRdn(domain size) is the RDN just below the
	 * domain. The result is true only when the object is deeper than the domain, lies under it,
	 * and that RDN is not a dc one, which rules out child domains. The size test comes first so
	 * that getRdn stays in range. Example: with domain DC=x,DC=com (size 2), OU=A,DC=x,DC=com has
	 * OU=A at index 2 and returns true, while DC=sub,DC=x,DC=com has DC=sub there and returns
	 * false.
	 */
	public static boolean isDomainObjectDN(LdapName domainLdapName,String objectDN)
	{
		try
		{	
			LdapName objectLdapName = new LdapName(objectDN);
			if(objectLdapName.size() <= domainLdapName.size() || objectLdapName.getRdn(domainLdapName.size()).toString().toLowerCase().startsWith("dc") || !objectLdapName.startsWith(domainLdapName)){
    			return false;
    		}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Returns the parent DN: starting at size-2 skips the leftmost RDN, at index size-1, and joins
	 * the rest left to right with commas in Rdn.toString form. Example: CN=u,OU=A,DC=x yields
	 * OU=A,DC=x. A DN that cannot be parsed gives an empty string.
	 */
	public static String getOUNameFromDN(String distinguishname){
		 LdapName dn;
		 String ouName = "";
		 try
		 {
		 dn = new LdapName(distinguishname);
		 for(int i=dn.size()-2;i>=0;i--)
		 {
			 ouName+=dn.getRdn(i).toString();
			 if(i>0)
			 {
				 ouName+=",";
			 }
		 }
		 }catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 return ouName;
	 }
	/**
	 * Walks RDN values from the rightmost, building a slash path and, in parallel, a dotted name.
	 * When the dotted name equals domain, ignoring case, both restart, so the result is the path
	 * below the domain. Example: for CN=u,OU=A,DC=x,DC=com with domain x.com, the path goes com,
	 * then com/x, where x.com matches and both reset, then A, then A/u. A DN that is just the
	 * domain gives an empty string, and if domain never matches, the full path including the dc
	 * values is returned.
	 */
	public static String getCanonicalNameFromDN(String distinguishedName,String domain){
		
		String container = "";
		String containerDN = "";
		boolean isFirst = true;
		try
		{
		LdapName name = new LdapName(distinguishedName);
	    for (Rdn rdn : name.getRdns()) {
	      if(isFirst){
	    	  container = (String) rdn.getValue();
	    	  containerDN = (String) rdn.getValue();
	    	 isFirst = false;
	    	 continue;
	      }
	      container+="/"+rdn.getValue();
	     containerDN = rdn.getValue()+"."+containerDN;
	     if(domain.equalsIgnoreCase(containerDN)){
	    	 container = "";
	    	 isFirst = true;
	     }
	    }
		}catch (Exception e) {
		e.printStackTrace();
		}
	    return container;
	}
	/**
	 * Returns the unescaped value of the leftmost RDN, for example u for CN=u,OU=A,DC=x. An empty
	 * DN or one that cannot be parsed gives an empty string.
	 */
	public static String getNameFromDN(String distinguishname){
		 LdapName dn;
		 String name = "";
		 try
		 {
		 dn = new LdapName(distinguishname);
		 name =(String) dn.getRdn(dn.size()-1).getValue(); 
		 }catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 return name;
	 }
	
	/**
	 * For each selected DN, collects the suffixes that start at each OU= occurrence except the
	 * leftmost, and then likewise for CN=, outermost first and without duplicates. The split piece
	 * count decides how many suffixes are taken, and each step moves lastIndexOf left past the
	 * previous match. Example: OU=C,OU=B,OU=A,DC=x splits into 4 pieces, so two suffixes are
	 * taken: OU=A,DC=x and then OU=B,OU=A,DC=x. A DN with a single OU= adds nothing, and a null
	 * list gives an empty one.
	 */
	public static ArrayList getOpenNodes(ArrayList selOUs){
		ArrayList openNode = new ArrayList();
		String[] dNArr;
		try
		{
			if(selOUs==null)
				return openNode;//no selected OUs, return an empty list
			for(int i=0;i<selOUs.size();i++){
				String dN=(String) selOUs.get(i);
				dNArr = dN.split("OU=");
			 if(dNArr.length>2){
				 int cI = dN.length();
				  for(int j=2;j<dNArr.length;j++)
				  {
	                    int ouIndex = dN.lastIndexOf("OU=",cI);
	                    String dNStr	=	dN.substring(ouIndex,dN.length());
	                    if(!openNode.contains(dNStr))
	                    {
	                    	openNode.add(dNStr);
	                    }
	                    cI=ouIndex-1;
				   }
				  }
				   dNArr = dN.split("CN=");
					 if(dNArr.length>2){
						 int cI = dN.length();
						  for(int j=2;j<dNArr.length;j++)
						  {
			                    int ouIndex = dN.lastIndexOf("CN=",cI);
			                    String dNStr	=	dN.substring(ouIndex,dN.length());
			                    if(!openNode.contains(dNStr))
			                    {
			                    	openNode.add(dNStr);
			                    }
			                    cI=ouIndex-1;
						   }	   
				   }				  
				}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return openNode;
	}
	

	
}
