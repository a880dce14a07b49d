/*
 * Holds a directory object tree for a popup picker, with display flags and ID and name column
 * maps, and serializes it to JSON for the client. setData stores the root TreeObject and also
 * wraps it in a DirectoryObjectTreeNode as the inherited root node, so both stay in step. The two
 * JSON methods build the same payload and differ only in which root method renders the tree. Both
 * read the canonical-name parameter on each call and pass the ID column from uniqueColumnMap's
 * "COLUMN_NAME" entry to the root.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.common.server.model.TreeObject;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model to represent a tree
 *
 */

public class PopupTreeDataModel extends DirectoryObjectTreeModel {

    /** Check whether root node to be displayed or not */ 
	private boolean showRootNode = false;
	/** Check whether root node is auhorized or not */
	private boolean isRootAuthorized = true; 
	
	/**
	 * Sent as "isSingle"; no constructor sets it, so it is null until setIsSingleOrMultiple runs.
	 */
	private Integer isSingle;
	
	/** Hash map which holds the ID column for tree data. */
	private HashMap uniqueColumnMap;
    
	/** Hash map which holds the Name column for tree data. */
	private HashMap uniqueDisplayColumnMap;
    
	/** List of open nodes */
	private ArrayList openNodes;
	
	/** List of unauthorized OUs */
	private ArrayList unauthorizedOUs;
	
	/**
	 * The root as a TreeObject, rendered by the JSON methods; kept alongside the inherited node
	 * wrapper.
	 */
	private TreeObject rootObject;
	
	/**
	 * Forwarded to the root's toJSONObject only.
	 */
	private Boolean isAllObjects = false;

    /**
	 * Create an empty tree model.
	 */
	public PopupTreeDataModel() { 
		super();
		// Clears the inherited root node so an empty model has no tree until setData.
		this.rootNode = null;
		this.rootObject = null;
		this.openNodes = new ArrayList();
		this.uniqueColumnMap = new HashMap();
		this.uniqueDisplayColumnMap = new HashMap();
	}

	/**
	 * Create a tree model.
	 * @param root the root (TreeObject) for the tree.
	 */
	public PopupTreeDataModel(TreeObject root) { 
		// Initializes openNodes, both column maps and rootObject, like the no-arg constructor.
		super(root);
		this.rootObject = root;
		this.openNodes = new ArrayList();
		this.uniqueColumnMap = new HashMap();
		this.uniqueDisplayColumnMap = new HashMap();
	}

	public JSONObject toJSONObject(){
		JSONObject jsonObject = new JSONObject();
		try { 	
			// The parameter text is compared with "true" ignoring case; any other value disables
			// canonical names for this call.
			boolean isEnabledForGroupCanonicalName = ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true") ? true : false;
			jsonObject.put("showRootNode",this.showRootNode);
			jsonObject.put("isRootAuthorized",this.isRootAuthorized);
			jsonObject.put("isSingle", this.isSingle);
			jsonObject.put("uniqueColumnMap",FcJSONUtility.mapToJSONObject(this.uniqueColumnMap));
			jsonObject.put("uniqueDisplayColumnMap",FcJSONUtility.mapToJSONObject(this.uniqueDisplayColumnMap));
			jsonObject.put("openNodes",FcJSONUtility.listToJSONArray(this.openNodes));
			// A null list is sent as an empty array so the "unauthorizedOUs" key is present.
			if(this.unauthorizedOUs  != null ){
				jsonObject.put("unauthorizedOUs",FcJSONUtility.listToJSONArray(this.unauthorizedOUs));
			}else{
				jsonObject.put("unauthorizedOUs", new JSONArray());
			}
			// With no root the client gets an empty object rather than a missing key; any
			// exception is printed and the partial object returned.
			if(this.rootObject != null) {
				jsonObject.put("rootNode", this.rootObject.toJSONObject((String)this.uniqueColumnMap.get("COLUMN_NAME"), this.isAllObjects, isEnabledForGroupCanonicalName));
			}else {
				jsonObject.put("rootNode", new JSONObject());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	/**
	 * Same payload as toJSONObject, but the root is rendered by its convertToJSONObject, which is
	 * not passed isAllObjects.
	 */
	public JSONObject convertToJSONObject(Boolean showAllObjects){
		JSONObject jsonObject = new JSONObject();
		try { 	
			boolean isEnabledForGroupCanonicalName = ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true") ? true : false;
			jsonObject.put("showRootNode",this.showRootNode);
			jsonObject.put("isRootAuthorized",this.isRootAuthorized);
			jsonObject.put("isSingle", this.isSingle);
			jsonObject.put("uniqueColumnMap",FcJSONUtility.mapToJSONObject(this.uniqueColumnMap));
			jsonObject.put("uniqueDisplayColumnMap",FcJSONUtility.mapToJSONObject(this.uniqueDisplayColumnMap));
			jsonObject.put("openNodes",FcJSONUtility.listToJSONArray(this.openNodes));
			if(this.unauthorizedOUs != null){
				jsonObject.put("unauthorizedOUs",FcJSONUtility.listToJSONArray(this.unauthorizedOUs));
			}else{
				jsonObject.put("unauthorizedOUs", new JSONArray());
			}
			if(this.rootObject != null) {
				jsonObject.put("rootNode", this.rootObject.convertToJSONObject((String)this.uniqueColumnMap.get("COLUMN_NAME"), isEnabledForGroupCanonicalName));
			}else {
				jsonObject.put("rootNode", new JSONObject());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
    /**
	 * Set data to tree model.
	 * @param root the root (TreeObject) for the tree.
	 */
	public void setData(TreeObject root) {
		// A null root is ignored and the current tree kept; otherwise rootObject and the inherited
		// root node are replaced together.
		if(root != null) { 
			this.rootObject = root;
			this.rootNode = new DirectoryObjectTreeNode(root, null);
		}	    
    }
    
    public void setIsSingleOrMultiple(Integer isSingle){
        this.isSingle = isSingle;
    }
    
    public void setShowRootNode(){
           // No method clears this flag once it is set.
           showRootNode = true;
       }
    
    public boolean getShowRootNode(){
        return showRootNode;
    }
    
    public void setIsRootNodeAuthorized(boolean isRootAuthorized){
        this.isRootAuthorized = isRootAuthorized;
    } 
    
    public boolean getIsRootAuthorized() {
        return this.isRootAuthorized;
    }
    
    public Integer getIsSingleOrMultiple(){
        return this.isSingle;
    }
    
    public void setOpenNodes(ArrayList openNodes){
        this.openNodes = openNodes;
    } 
    
    public ArrayList getOpenNodes() {
        return this.openNodes;
    } 
    
    public void setUniqueColumnMap(HashMap map){
        this.uniqueColumnMap = map;
    }
    
    public HashMap getUniqueColumnMap() {
        return this.uniqueColumnMap;
    }
    
    public void setUniqueDisplayColumnMap(HashMap map){
        this.uniqueDisplayColumnMap = map;
    } 
    
    public HashMap getUniqueDisplayColumnMap() {
        return this.uniqueDisplayColumnMap;
    }
    
    public Boolean getIsAllObjects() {
    	return this.isAllObjects;
    }
    
    public void setIsAllObjects(Boolean isAllObjects) {
    	this.isAllObjects = isAllObjects;
    }
    public void setUnauthorizedOUs(ArrayList list) {
    	this.unauthorizedOUs = list;
    }
    
    public ArrayList getUnauthorizedOUs() {
    	return this.unauthorizedOUs;
    }
    
    public TreeObject getRootObject() {
    	return this.rootObject;
    }
    
}
