/*
 * Describes a tree entry that DirectoryObjectTreeNode wraps and WebTreeRenderer reads for display.
 */
package com.calvodex.ads.fw.tree;

import java.util.ArrayList;

public interface TreeObject
{
	public String getName();
	
	public String getID();
	
	/**
	 * Every element must be a TreeObject, because DirectoryObjectTreeNode casts each one.
	 */
	public ArrayList getChildObjectList();
	
	public boolean isLeaf(); 
	
	public String getActionLink();
	
	public String getImageIcon();
	
	public String getGuid();
	
}
