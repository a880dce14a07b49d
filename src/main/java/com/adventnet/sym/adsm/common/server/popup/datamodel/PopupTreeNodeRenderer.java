package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.common.server.model.TreeObject;
import com.adventnet.webclient.ClientException;
import com.adventnet.webclient.components.tree.TreeNodeRenderer;

import java.util.Properties;

import javax.swing.tree.TreeNode;

/**
 * Copies per-node display fields from the node's TreeObject each time setTreeNode is called.
 */
public class PopupTreeNodeRenderer implements TreeNodeRenderer {

    private String actionLink = null;
	private String displayName = null;
	private String id = null;
	private String imageIcon = null;
	private String target = null;
	private String distinguishedName = null;
    
	/** Default constructor */
	public PopupTreeNodeRenderer() {
	}

	/** Returns the action link for the node */
	public String getActionLink() {
		return actionLink;
	}

	/** Returns the display name for the node */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the id for the node */
	public String getID() {
		return id;
	}

	/** Returns the image icon for the node */
	public String getImageIcon() {
		return imageIcon;
	}

	/** Returns the target for the node */
	public String getTarget() {
		return target;
	}

	/** Set the treenode. */
	public void setTreeNode(TreeNode treeNode) throws ClientException {
		// The node must be a DirectoryObjectTreeNode holding a TreeObject, or the casts throw
		// ClassCastException.
		DirectoryObjectTreeNode node = (DirectoryObjectTreeNode)treeNode;

		TreeObject to = (TreeObject)node.getUserObject();
		// A node without a GUID gets the id "All".
		if(to.getGuid() == null)
		{
			id = "All";
		}
		else
		{
			id = to.getGuid();
		}
		
		// Taken from getID and exposed only through getNodeProperties.
		distinguishedName = to.getID();
		actionLink = to.getActionLink();
		displayName = to.getName();
		imageIcon = to.getImageIcon();
		target = "center";
	}

    public Properties getNodeProperties(){
		Properties prop = new Properties();
		// Properties rejects null values, so this throws if setTreeNode was not called or getID
		// returned null.
		prop.put("distinguishedName",distinguishedName);
		return prop;
    }

}
