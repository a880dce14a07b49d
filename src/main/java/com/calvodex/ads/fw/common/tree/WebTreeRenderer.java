/*
 * Adapts a tree node for the web tree component. setTreeNode must be called before the getters,
 * which otherwise return null; it casts the node to DirectoryObjectTreeNode and its user object to
 * TreeObject, so any other node or user-object type fails with ClassCastException. The id, link,
 * name and icon are copied from the TreeObject, while the target is set to "center" for every
 * node.
 */
package com.calvodex.ads.fw.common.tree;

import com.adventnet.webclient.ClientException;
import com.adventnet.webclient.components.tree.TreeNodeRenderer;
import com.calvodex.ads.fw.tree.DirectoryObjectTreeNode;

import java.util.Properties;

import javax.swing.tree.TreeNode;

public class WebTreeRenderer implements TreeNodeRenderer {
    private String actionLink = null;
    private String displayName = null;
    private String id = null;
    private String imageIcon = null;
    private String target = null;

    public String getActionLink() {
        return actionLink;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getID() {
        return id;
    }

    public String getImageIcon() {
        return imageIcon;
    }

    public String getTarget() {
        return target;
    }

    public void setTreeNode(final TreeNode treeNode) throws ClientException {
        final DirectoryObjectTreeNode directoryObjectTreeNode = (DirectoryObjectTreeNode)treeNode;
        final TreeObject treeObject = (TreeObject)directoryObjectTreeNode.getUserObject();
        this.id = treeObject.getID();
        this.actionLink = treeObject.getActionLink();
        this.displayName = treeObject.getName();
        this.imageIcon = treeObject.getImageIcon();
        this.target = "center";
    }

    /**
     * No extra node properties are supplied; callers receive null.
     */
    public Properties getNodeProperties() {
        return null;
    }
}
