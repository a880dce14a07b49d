/*
 * Holds a root DirectoryObjectTreeNode built around a TreeObject with a null parent, and exposes
 * it through getRoot. The TreeModel navigation methods give fixed answers: no child, count 0,
 * index 0, never a leaf. The listener and path methods do nothing, and both JSON methods return
 * null, so getRoot is the only source of data.
 */
package com.adventnet.sym.adsm.common.server.model;

import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.json.JSONObject;

public class DirectoryObjectTreeModel implements TreeModel, DataModel
{
	public DirectoryObjectTreeNode rootNode=null;

	/**
	 * Leaves rootNode null until setData is called.
	 */
	public DirectoryObjectTreeModel(){
    }

   public DirectoryObjectTreeModel(TreeObject dirObject){
   	rootNode = new DirectoryObjectTreeNode(dirObject,null);
   }

	/**
	 * Replaces any previous root without notifying anyone.
	 */
	public void setData(TreeObject dirObject)
	{
		rootNode = new DirectoryObjectTreeNode(dirObject,null);
	}

	public void addTreeModelListener(TreeModelListener l){
	}

	public Object getChild(Object parent, int ind){
		return null;
	}

	public int getChildCount(Object p){
		return 0;
	}

	public int getIndexOfChild(Object p, Object c) {
		return 0;
	}

	public Object getRoot() {
		return rootNode;
	}

	public boolean isLeaf(Object n){
		return false;
	}

	public void removeTreeModelListener(TreeModelListener l){
	}

	public void valueForPathChanged(TreePath p, Object v){

	}
	public JSONObject toJSONObject(){
		return null;
	}
	
	public JSONObject convertToJSONObject(Boolean appendCanonicalForm){
		return null;
	}

}
