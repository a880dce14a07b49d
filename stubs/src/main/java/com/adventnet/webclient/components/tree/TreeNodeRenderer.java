// Stand-in for the host framework's web client components: turns one node of a tree model into
// what the web tree shows for it (name, link, target frame, icon, id and extra properties).
package com.adventnet.webclient.components.tree;

import com.adventnet.webclient.ClientException;

import java.util.Properties;

import javax.swing.tree.TreeNode;

public interface TreeNodeRenderer {

    /** Takes the node to render; the getters then describe it. */
    void setTreeNode(TreeNode treeNode) throws ClientException;

    String getID();

    String getDisplayName();

    String getActionLink();

    String getTarget();

    String getImageIcon();

    Properties getNodeProperties();
}
