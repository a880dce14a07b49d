package com.calvodex.ads.fw.tree;

/**
 * The tree of directory objects a popup shows: a root node built from a TreeObject (the object
 * and its children); without data the tree has no root.
 */
public class DirectoryObjectTreeModel {

    public DirectoryObjectTreeNode rootNode = null;

    public DirectoryObjectTreeModel() {
    }

    public DirectoryObjectTreeModel(TreeObject dirObject) {
        setData(dirObject);
    }

    public void setData(TreeObject dirObject) {
        // The root has no parent. Each call replaces the whole tree.
        this.rootNode = new DirectoryObjectTreeNode(dirObject, null);
    }
}
