/*
 * Tree model for popup selection. It wraps a TreeObject as the root node and carries display
 * options for the popup: whether the root is shown, which nodes start open, and whether selection
 * is single or multiple.
 */
package com.calvodex.ads.fw.popup.datamodel;

import com.calvodex.ads.fw.tree.DirectoryObjectTreeModel;
import com.calvodex.ads.fw.tree.DirectoryObjectTreeNode;
import com.calvodex.ads.fw.tree.TreeObject;

import java.util.ArrayList;

public class PopupTreeDataModel extends DirectoryObjectTreeModel
{
	private boolean showRootNode =false;
	private Integer isSingle;

	private ArrayList openNodes; // Nodes to be opened



	public PopupTreeDataModel()
	{
		super();
		// The inherited rootNode is cleared after the superclass constructor runs, so the tree
		// stays empty until setData is called.
		this.rootNode=null;
	}
	public PopupTreeDataModel(TreeObject tree)
	{
		super(tree);
	}

	@Override
	public void setData(TreeObject tree)
	{
		this.rootNode = new DirectoryObjectTreeNode(tree,null);
	}

	public void setIsSingleOrMultiple(Integer isSingle) {
		this.isSingle = isSingle;

	}
	public void setShowRootNode(){
		this.showRootNode=true;

	}

	public boolean getShowRootNode(){
		return this.showRootNode;
	}

	public void setOpenNodes(ArrayList openNodes){
		this.openNodes=openNodes;
	}
	public ArrayList getOpenNodes(){
		return openNodes;
	}
	/**
	 * <pre>
	 * Return the selection type, single or multiple.
	 * </pre>
	 **/
	public Integer getIsSingleOrMultiple() {
		return this.isSingle;

	}



}
