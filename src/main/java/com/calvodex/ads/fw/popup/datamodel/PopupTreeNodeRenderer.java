/*
 * Adapts a tree node for rendering by copying fields of its TreeObject into the getters that the
 * tree component reads. setTreeNode must be called for a node before any getter returns something
 * other than null.
 */
package com.calvodex.ads.fw.popup.datamodel;

import com.adventnet.webclient.ClientException;
import com.adventnet.webclient.components.tree.TreeNodeRenderer;
import com.calvodex.ads.fw.tree.DirectoryObjectTreeNode;
import com.calvodex.ads.fw.tree.TreeObject;

import java.util.Properties;

import javax.swing.tree.TreeNode;

public class PopupTreeNodeRenderer implements TreeNodeRenderer
{
	private String actionLink=null;
	private String displayName=null;
	private String id=null;
	private String imageIcon=null;
	private String target=null;

	public PopupTreeNodeRenderer()
	{
	}

	public String getActionLink()
	{
		return(this.actionLink);
	}

	public String getDisplayName()
	{
		return(this.displayName);
	}

	public String getID()
	{
		return(this.id);
	}

	public String getImageIcon()
	{
		return(this.imageIcon);
	}

	public String getTarget()
	{
		return(this.target);
	}

	public void setTreeNode(TreeNode treeNode) throws ClientException
	{
		// The node must be a DirectoryObjectTreeNode that holds a TreeObject; any other type
		// throws ClassCastException.
		DirectoryObjectTreeNode node = (DirectoryObjectTreeNode)treeNode;
		TreeObject object = (TreeObject) node.getUserObject();
		// A TreeObject with a null GUID is given the fixed id "All".
		if(object.getGuid()==null)
		{
		this.id = "All"; 
		}
		else
		{
			this.id=object.getGuid();
		}
		this.actionLink = object.getActionLink();
		this.displayName = object.getName();
		this.imageIcon = object.getImageIcon();
		this.target = "center";
	}

	public Properties getNodeProperties()
	{
		// No extra node properties are supplied.
		return null;
	}

}
