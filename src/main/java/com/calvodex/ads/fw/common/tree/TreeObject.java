/*
 * Contract for a node of a display tree: its labels, identifiers, icon, link, children and JSON
 * form.
 */
package com.calvodex.ads.fw.common.tree;

import java.util.ArrayList;

public interface TreeObject
{
    public String getName();
    public String getID();
    public ArrayList getChildObjectList();
    public boolean isLeaf();
    public String getActionLink(); 
    public String getImageIcon(); 
    public String getGuid();
    public Object convertToJSONObject();
}
