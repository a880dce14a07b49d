/*
 * Adapts a DirectoryObjectTreeNode for the web tree component. setTreeNode copies the wrapped
 * TreeObject's id, link, name and icon into fields, and the getters return those values until the
 * next setTreeNode call, or null before the first.
 */
package com.calvodex.ads.fw.tree;

import com.adventnet.webclient.ClientException;
import com.adventnet.webclient.components.tree.TreeNodeRenderer;

import java.util.Properties;

import javax.swing.tree.TreeNode;

public class WebTreeRenderer implements TreeNodeRenderer
{
	private String actionLink  = null;
	private String displayName = null;
	private String id          = null;
	private String imageIcon   = null;
	private String target      = null;
	
	@Override
	public String getActionLink()
	{
		return actionLink;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String getID()
	{
		return id;
	}

	@Override
	public String getImageIcon()
	{
		return imageIcon;
	}

	@Override
	public Properties getNodeProperties()
	{
		return null;
	}

	@Override
	public String getTarget()
	{	
		return target;
	}

	@Override
	public void setTreeNode(TreeNode treeNode) throws ClientException
	{
		// The node must be a DirectoryObjectTreeNode whose user object is a TreeObject; otherwise
		// the casts throw ClassCastException.
		DirectoryObjectTreeNode node     = (DirectoryObjectTreeNode) treeNode;
		TreeObject              treeObj  = (TreeObject) node.getUserObject();
		
		id = treeObj.getID();
		
		actionLink  = treeObj.getActionLink();
		
		displayName = treeObj.getName();
		
		imageIcon = treeObj.getImageIcon();
		
		// Every node gets the same target, "center".
		target = "center";
	}
}
