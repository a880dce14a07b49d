/*
 * Represents one directory entry as a tree node: relativeName holds its distinguished name,
 * returned by getID and getDistinguishName. Child nodes are stored in a Properties keyed by a
 * caller-chosen key. toJSONObject and convertToJSONObject walk that child map recursively and emit
 * nested JSON nodes with id, text, state, children and type, taking children in key order from
 * getChildObjectList. The two renderers differ in child filtering and escaping. htmlEscape and
 * scriptEscape are standalone string helpers.
 */
package com.adventnet.sym.adsm.common.server.model;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonIconUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryObject implements TreeObject
{
   /**
    * Free-form attribute bag, set and read only through setProperties and getProperties.
    */
   Properties prop						=null;
   String key							=null;
   String parentKey						=null;
   boolean leaf							=false;
   boolean isContainer					=false;
   /**
    * Child DirectoryObject values keyed by sort key; null means no children are attached.
    */
   Properties childObjects				=null;
   
   String adsPath						=null;
   String guid							=null;
   String relativeName					=null;
   String name							=null;
   String objectClass					=null;
   

   public DirectoryObject()
   {
       prop = new Properties();
   }   

   /**
    * Keeps only container-like children and omits the canonical path, as the overloads below show.
    */
   public JSONObject toJSONObject(String uniqueKey) {
		return toJSONObject(uniqueKey,false);
   }
   
   public JSONObject toJSONObject(String uniqueKey,Boolean isAllObjects){
	   return toJSONObject(uniqueKey,isAllObjects,false);
   }

   /**
    * The id is the GUID when uniqueKey equals OBJECT_GUID in any letter case, and the DN
    * otherwise.
    */
   public JSONObject toJSONObject(String uniqueKey,Boolean isAllObjects, Boolean appendCanonicalForm){
		JSONObject jsonObject = new JSONObject();
		try{
			if(uniqueKey.equalsIgnoreCase("OBJECT_GUID"))
			{
				jsonObject.put("id", this.guid);				
			}
			else
			{
				jsonObject.put("id", this.relativeName);
			}
			// With the canonical form requested, every object except a domain gets its name
			// followed by a grey bracket holding the container path and name, e.g. Sales
			// [path/Sales]. An empty container path falls back to the bare name.
			if(appendCanonicalForm && !"domainDNS".equalsIgnoreCase(this.objectClass)){
				String canonicalForm = EscapeUtil.escSplCharsAsHTML(StrUtil.getContainerFlowFromDN(this.relativeName));
				StringBuilder sb = new StringBuilder("");
				sb.append(EscapeUtil.escSplCharsAsHTML(this.name));
				sb.append("<span class=\"admp-light-text admp-ml-10\">[");
				sb.append(canonicalForm);
				sb.append("/");
				sb.append(EscapeUtil.escSplCharsAsHTML(this.name));
				sb.append("]</span>");
				if(canonicalForm.equalsIgnoreCase("")){
					jsonObject.put("text",EscapeUtil.escSplCharsAsHTML(this.name));
				}else{
					jsonObject.put("text",sb.toString());
				}
				
			}else{
				jsonObject.put("text",EscapeUtil.escSplCharsAsHTML(this.name));
			}
			
			JSONObject li_attr = new JSONObject();
			// The plain-text copy in li_attr has no domain exception, so a domain node also gets
			// the bracketed form here.
			if(appendCanonicalForm){
				String canonicalForm = EscapeUtil.escSplCharsAsHTML(StrUtil.getContainerFlowFromDN(this.relativeName));
				StringBuilder sb = new StringBuilder("");
				sb.append(EscapeUtil.escSplCharsAsHTML(this.name));
				sb.append(" [");
				sb.append(canonicalForm);
				sb.append("/");
				sb.append(EscapeUtil.escSplCharsAsHTML(this.name));
				sb.append("]");
				if(canonicalForm.equalsIgnoreCase("")){
					li_attr.put("display_name",EscapeUtil.escSplCharsAsHTML(this.name));
				}else{
					li_attr.put("display_name",sb.toString());
				}
				jsonObject.put("li_attr",li_attr);
			}else{
				li_attr.put("display_name",EscapeUtil.escSplCharsAsHTML(this.name));
				jsonObject.put("li_attr",li_attr);
			}
			JSONObject state = new JSONObject();
			state.put("checked", false);
			ArrayList childList = this.getChildObjectList();
			// Any attached children mark the node opened. Without isAllObjects only container,
			// organizationalUnit, builtinDomain, msExchSystemObjectsContainer and lostAndFound
			// children are kept, so the array can be empty while opened is still true.
			if(childList.size() != 0){
				JSONArray childs = new JSONArray();
				for(int i=0; i<childList.size(); i++){
					DirectoryObject childObject = (DirectoryObject)childList.get(i);
					String objectClass = childObject.getObjectClass(); 
					if(isAllObjects || objectClass.equalsIgnoreCase("container") || objectClass.equalsIgnoreCase("organizationalUnit") 
						|| objectClass.equalsIgnoreCase("builtinDomain") || objectClass.equalsIgnoreCase("msExchSystemObjectsContainer") 
						|| objectClass.equalsIgnoreCase("lostAndFound")){
						childs.put(childObject.toJSONObject(uniqueKey,isAllObjects,appendCanonicalForm));
					}
				}
				jsonObject.put("children",childs);
				state.put("opened", true);
			}else{
				// With no attached children, children is false for a leaf and true for any
				// non-leaf.
				if(this.leaf == true){
					jsonObject.put("children",false);
				}else{
					jsonObject.put("children",true);
				}
				state.put("opened", false);
			}
			jsonObject.put("state",state);
			// Type is ou for organizational units; other nodes are typed container unless
			// isAllObjects is set, in which case the raw objectClass is used.
			if(this.objectClass != null && this.objectClass.equalsIgnoreCase("organizationalUnit")){
				jsonObject.put("type", "ou");
			}else{
				if(!isAllObjects){
					jsonObject.put("type", "container");
				}else{
					jsonObject.put("type", this.objectClass);
				}
			}
		
		}
		catch(Exception e){
			// Any exception is printed, and the partly filled object is returned.
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	@Override
	public JSONObject convertToJSONObject(String uniqueKey,Boolean appendCanonicalForm){
		JSONObject jsonObject = new JSONObject();
		try{
			if(uniqueKey.equalsIgnoreCase("OBJECT_GUID"))
			{
				jsonObject.put("id",this.guid);				
			}
			else
			{
				jsonObject.put("id",this.relativeName);
			}
			if(appendCanonicalForm && !"domainDNS".equalsIgnoreCase(this.objectClass)){
				String canonicalForm = ADMPEncoder.encodeHTML(StrUtil.getContainerFlowFromDN(this.relativeName));
				StringBuilder sb = new StringBuilder("");
	            sb.append(ADMPEncoder.encodeHTML(this.name));
	            sb.append("<span class=\"admp-light-text admp-ml-10\">[");
	            sb.append(canonicalForm);
	            sb.append("/");
	            sb.append(ADMPEncoder.encodeHTML(this.name));
	            sb.append("]</span>");
                if(canonicalForm.equalsIgnoreCase("")){
                    jsonObject.put("text",EscapeUtil.escSplCharsAsHTML(this.name));
                }else{
                    jsonObject.put("text",sb.toString());
                }
			}else{
				jsonObject.put("text",EscapeUtil.escSplCharsAsHTML(this.name));
			}
			JSONObject state = new JSONObject();
			state.put("checked", false);
			ArrayList childList = this.getChildObjectList();
			if(childList.size() != 0){
				JSONArray childs = new JSONArray();
				for(int i=0; i<childList.size(); i++){
					DirectoryObject directoryObject = (DirectoryObject)childList.get(i);
					directoryObject.getObjectClass();
					childs.put(directoryObject.convertToJSONObject(uniqueKey,appendCanonicalForm));
				}
				jsonObject.put("children", childs);
				state.put("opened", true);
			}else{
				if(this.leaf == true){
					jsonObject.put("children", false);
				}else{
					jsonObject.put("children", true);
				}				
				state.put("opened", false);
			}
			jsonObject.put("state",state);
			jsonObject.put("type",this.objectClass);
			jsonObject.put("metadata", this.guid);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}		
		return jsonObject;
	}

   public void setProperties(Properties p)
   {
   	prop=p;
   }

   public Properties getProperties()
   {
   	return prop;
   }

   public void setChildObjects(Properties p)
   {
   	childObjects=p;
   }
   
   public Properties getChildObjects()
   {
   	return childObjects;
   }

   /**
    * Returns the children in the natural order of their keys, so the keys must be mutually
    * comparable; keys b and a yield the child for a first. With no child map the list is empty.
    */
   public ArrayList getChildObjectList()
   {
   	ArrayList list=new ArrayList();
   	if(childObjects!=null)
   	{
	   	TreeSet set = new TreeSet(childObjects.keySet());
	   	Iterator it = set.iterator();
	   	while(it.hasNext())
			{
	   		list.add(childObjects.get(it.next()));
			}
   	}
   	return list;
   }
   
   public void setIsContainer(boolean bool)
   {
   	isContainer=bool;
   }

   public boolean isContainer()
   {
   	return isContainer;
   }

   public void setIsLeaf(boolean bool)
   {
   	this.leaf=bool;
   }

   public boolean isLeaf()
   {
   	return leaf;
   }
 
   public void setParentKey(String parentKey)
   {
   	this.parentKey=parentKey;
   }

   public String getParentKey()
   {
   	return parentKey;
   }

   public void setKey(String key) 
   {
	   this.key = key;
   }

   public String getKey() 
   {
	   return this.key;
   }

	public void setGuid(String guid){
		this.guid=guid;
	}

	public String getGuid(){
		return guid;
	}

	public void setName(String name){
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
   
   
	public void setRelativeName(String relativeName)
	{
		this.relativeName = relativeName;
	}
	
	public String getID()
	{
		return this.relativeName;
	}
	
	public void setObjectClass(String objectClass){
		this.objectClass = objectClass;
	}

	public String getObjectClass() 
	{
		return this.objectClass;
	}

   /**
    * Inserts guid, objectClass and leaf as they are: guid g1, class user and leaf true give
    * 'guid=g1&objectClass=user', 'true'.
    */
   public String getActionLink(){
   	String escapedRelativeName = htmlEscape(this.relativeName);
    escapedRelativeName = scriptEscape(escapedRelativeName);
	
    String escapedName = htmlEscape(this.name);
    escapedName = scriptEscape(escapedName);
    
    String actionLink = "'guid="+guid+"&objectClass="+objectClass+"', '"+leaf+"'";
    	
   	return actionLink;
   }
   
   public String getImageIcon(){
   	return CommonIconUtil.getTreeIcon(objectClass);
   }

   /**
    * Includes the child map, so each child's toString is printed too.
    */
   public String toString(){
   	return new String("Name="+name+":Leaf="+leaf+":RelativeName="+relativeName+
   	":Class="+objectClass+":ChildObjects="+getChildObjects());
   }
   
    /**
     * Doubles backslashes first, then puts a backslash before each double and single quote, so the
     * backslashes added for quotes are not doubled again. For example a\b'c becomes a\\b\'c. Null
     * stays null.
     */
    public String scriptEscape (String value)   
	{
		if(value==null)
		{
			return null;
		}
		
		String[] chars = {"\\","\"","'"};//No I18N
		
		String ret = value;
		
		for(String s : chars)
		{
			if(ret.contains(s))
			{
				if(s.equalsIgnoreCase("\\"))//No I18N
				{
					// In both regex arguments four source backslashes stand for one: the pattern
					// matches a single backslash and the replacement writes two.
					ret = ret.replaceAll("\\\\","\\\\\\\\");
				}
				else
				{
					ret = ret.replaceAll(s,"\\\\"+s);
				}
				
			}
		}
		
		return ret;
	}
	
	/**
	 * & is replaced first, so the entities added later are not escaped again. For example, "<a&"
	 * becomes "&lt;a&amp;".
	 */
	public String htmlEscape (String value) 
	{
		if(value==null)
		{
			return null;
		}
		
		String[] chars = {"&",">","<","\""};//No I18N
		String[] vals = {"&amp;","&gt;","&lt;","&quot;"};//No I18N
		
		String ret = value;
		
		for(int i=0;i<chars.length;i++)
		{
			String s = chars[i];
			String v = vals[i];
			if(ret != null && ret.contains(s))
			{
				// None of these four characters is special in a regular expression, so replaceAll
				// replaces them literally.
				ret = ret.replaceAll(s,v);
			}
				
		}
		
		
		
		return ret;
	}

	@Override
	public String getDistinguishName() {
		// Same value as getID: the DN kept in relativeName.
		return this.relativeName;
	}

	@Override
	public Object convertToJSONObject(String string) {
		// Returns null; the JSON renderings come from the overloads above.
		return null;
	}
}
