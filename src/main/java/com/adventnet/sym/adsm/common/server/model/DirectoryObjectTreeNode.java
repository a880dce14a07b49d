package com.adventnet.sym.adsm.common.server.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Swing tree node over a TreeObject of the directory (a domain, OU or container) and the nodes of
 * its children, built with the node.
 */
public class DirectoryObjectTreeNode implements TreeNode {

    private final TreeObject rootObject;
    private final Vector<DirectoryObjectTreeNode> childList = new Vector<DirectoryObjectTreeNode>();
    private final DirectoryObjectTreeNode parent;

    public DirectoryObjectTreeNode(TreeObject object, DirectoryObjectTreeNode parent) {
        this.rootObject = object;
        this.parent = parent;
        // The whole subtree is built here, once and recursively. Later changes to the TreeObject's
        // children are not reflected.
        ArrayList children = object.getChildObjectList();
        if (children != null) {
            for (Object child : children) {
                this.childList.add(new DirectoryObjectTreeNode((TreeObject) child, this));
            }
        }
    }

    @Override
    public Enumeration children() {
        return Collections.enumeration(this.childList);
    }

    @Override
    public boolean getAllowsChildren() {
        // Taken from the object, not from childList, so a non-leaf object with no children still
        // allows children.
        return !this.rootObject.isLeaf();
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return this.childList.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return this.childList.size();
    }

    @Override
    public int getIndex(TreeNode node) {
        // Gives -1 for a node that is not a child, as TreeNode requires.
        return this.childList.indexOf(node);
    }

    @Override
    public TreeNode getParent() {
        return this.parent;
    }

    @Override
    public boolean isLeaf() {
        return this.rootObject.isLeaf();
    }

    /** The directory object of the node. */
    public Object getUserObject() {
        return this.rootObject;
    }
}
