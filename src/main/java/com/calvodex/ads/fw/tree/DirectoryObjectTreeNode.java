/*
 * Wraps a TreeObject hierarchy as a Swing TreeNode tree. The constructor builds every descendant
 * node at once from getChildObjectList, keeping children in list order and linking each back to
 * its parent.
 */
package com.calvodex.ads.fw.tree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class DirectoryObjectTreeNode implements TreeNode
{
	private TreeObject rootObject     = null;
	private Vector  childList = new Vector();
	private DirectoryObjectTreeNode parent = null;
	
	/**
	 * Children receive this directly, so their parent links are correct even though this node's
	 * own parent is set last. A TreeObject that reaches itself through its children makes
	 * construction recurse until the stack overflows.
	 */
	public DirectoryObjectTreeNode(TreeObject object, DirectoryObjectTreeNode parent)
	{
		rootObject = object;
		
		ArrayList list = rootObject.getChildObjectList();

		int size = list.size();

		for(int i=0; i<size; i++)
		{
			TreeObject childObject = (TreeObject)list.get(i);

			childList.add(new DirectoryObjectTreeNode(childObject, this));
		}
		this.parent = parent;
	}

	@Override
	public Enumeration children()
	{
		return null;
	}

	@Override
	public boolean getAllowsChildren()
	{
		return true;
	
	}

	@Override
	public TreeNode getChildAt(int childIndex)
	{
		return (DirectoryObjectTreeNode) childList.get(childIndex);
	}

	@Override
	public int getChildCount()
	{
		return childList.size();
	}

	@Override
	public int getIndex(TreeNode node)
	{
		return 0;
	}

	@Override
	public TreeNode getParent()
	{
		return parent;
	}

	@Override
	public boolean isLeaf()
	{
		// Leaf status comes from the wrapped TreeObject, not from the child count.
		return rootObject.isLeaf();
	}
	
	public Object getUserObject()
	{
		return rootObject;
	}
}
