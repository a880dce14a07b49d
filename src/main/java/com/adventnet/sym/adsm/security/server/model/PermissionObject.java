/*
 * Models one node of a permission tree, holding a name, an ID, an access mask and an ordered child
 * list, and renders the whole tree recursively in three forms. The first is JavaScript statements
 * that rebuild the tree as PermissionObject variables; the second is nested array literals holding
 * checkbox HTML; the third is JSON objects that carry a state block. Each renderer visits the
 * children in list order and recurses into each one, so the caller renders from the root only
 * after setChildObjectList has been applied throughout the tree. The selected and undetermined ID
 * lists drive the JSON state, and one list instance may be shared by many nodes.
 */
package com.adventnet.sym.adsm.security.server.model;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.model.TreeObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * This class is implemented from TreeObject interface and represents the User Rights tree objects. 
 * Here, the tree is constructed and then iterated and each object is converted to its string 
 * representation (JavaScript lines) or to a JSON object.
 *
 ***/
 
public class PermissionObject implements TreeObject{

    /**
     * Stays null until setChildObjectList is called; a null list and an empty list both make the
     * node a leaf in every renderer.
     */
    ArrayList childObjects = null;
    String name = null;
    String id = null;
    long accessMask;
    boolean heading = false;
    PermissionObject parentObject = null;

    /**
     * Node IDs are compared with the decimal string of this value, so only a node whose ID is
     * "983551" counts as full control in toJSONObject.
     */
    private final long FULL_CONTROL = 0x000F01FF;

    /**
     * Both lists are looked up by ID with contains. The constructors that take lists store them by
     * reference, so changes made by the caller show up here and one list can serve a whole tree.
     */
    private ArrayList selectedNodes = null;
    private ArrayList undeterminedNodes = null;

    /**
     * Gives the node fresh empty selection lists, so toJSONObject marks it checked false.
     */
    public PermissionObject(PermissionObject parentObject,String templateName,String templateID,long accMask){
        name = templateName;
        id = templateID;
        accessMask = accMask;
        heading = false;
        this.parentObject = parentObject;
        selectedNodes = new ArrayList();
        undeterminedNodes = new ArrayList();
    }

    public PermissionObject(PermissionObject parentObject,String templateName,String templateID,long accMask, ArrayList selectedNodes, ArrayList undeterminedNodes){
        name = templateName;
        id = templateID;
        accessMask = accMask;
        heading = false;
        this.parentObject = parentObject;
        this.selectedNodes = selectedNodes;
        this.undeterminedNodes = undeterminedNodes;
    }
    public PermissionObject(PermissionObject parentObject,String templateName,String templateID,long accMask,boolean heading, ArrayList selectedNodes, ArrayList undeterminedNodes){
        name = templateName;
        id = templateID;
        accessMask = accMask;
        this.heading = heading;
        this.parentObject = parentObject;
        this.selectedNodes = selectedNodes;
        this.undeterminedNodes = undeterminedNodes;
    }
    public PermissionObject(PermissionObject parentObject,String templateName,String templateID,long accMask,boolean heading){
        name = templateName;
        id = templateID;
        accessMask = accMask;
        this.heading = heading;
        this.parentObject = parentObject;
        selectedNodes = new ArrayList();
        undeterminedNodes = new ArrayList();
    }
    public void setChildObjectList(ArrayList list){
        childObjects = list;
    }

    /**
     * Returns a new empty list when none was set, so items added to that result are not attached
     * to the node; setChildObjectList attaches children.
     */
    public ArrayList getChildObjectList(){
        if (childObjects == null){
            return new ArrayList();
        }else{
            return childObjects;
        }
    }

    public void setParent(PermissionObject parentObject){
        this.parentObject = parentObject;
    }

    public PermissionObject getParent(){
        return parentObject;
    }

    public boolean isLeaf(){
        if ((childObjects == null) || (childObjects.size()==0)){
            return true;
        }
        return false;
    }

    public boolean isHeading(){
        return heading;
    }

    public String getName(){
        return name;
    }

    public String getGuid(){
        return null;
    }

    public String getDistinguishName(){
        return null;
    }

    public String getID(){
        return id;
    }

    public String getActionLink(){
        // Wraps both values in single quotes and joins them with a comma, e.g. ID abc and mask 5
        // give 'abc','5'.
        String actionLink = ("'"+this.id+"','"+this.accessMask+"'");
        return actionLink;
    }

    public String getImageIcon(){
        return null;
    }

    public long getAccessMask(){
        return accessMask;
    }

    public String toString(){
        return new String("Permission Name="+this.name+":ID="+this.id+":ChildObjects="+getChildObjectList());
    }

    private static String escapeJs(String value){
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c < 0x20 || c == 0x2028 || c == 0x2029){
                sb.append(String.format("\\u%04x", (int) c));
            }else{
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Code for writing arraylist containing the details of the permission tree
    */

    String parent = null;
    String previous = null;

    /**
     * The num prefix gives each node a unique variable name, made by adding "_" and the child index, so
     * child 2 of node "0" becomes po0_2. Children are emitted before their parent so that array0 is
     * filled before po0 refers to it.
     */
    public String getScriptString(String num){
        StringBuffer buf = new StringBuffer();

        // A leaf passes null as the children argument, while a branch passes its filled array.
        if (isLeaf()) {
            buf.append("po");
            buf.append(num);
            buf.append(" = new PermissionObject(\"");
            buf.append(escapeJs(this.parent)+"\",\"");
            buf.append(escapeJs(this.name)+"\",\"");
            buf.append(this.id+"\",\""+this.accessMask+"\", null); \n");
        }else{
            // Declares the child array first, then emits each child i under the name num_i and
            // stores it at index i, and only then builds this node. For example, num 0 with two
            // children gives array0, po0_0, array0[0], po0_1, array0[1] and finally po0.
            int len = childObjects.size();
            buf.append("array"+num+"= new Array("+len+"); \n");
            for (int i=0;i<len;i++){
                // The child's parent field is set only while the child call runs, then put back,
                // so the child writes this node's name as its parent.
                PermissionObject po = (PermissionObject) childObjects.get(i);
                // previous is a field of this node, not of the child, and it is restored only
                // after the child returns. The child's own recursion saves into its own previous
                // field, so nesting does not overwrite this saved value.
                previous = po.parent;
                po.parent = name;
                buf.append(po.getScriptString(num+"_"+String.valueOf(i)));

                buf.append("array");
                buf.append(num);
                buf.append("["+i+"] = po");
                buf.append(num+"_"+String.valueOf(i));
                buf.append("; \n");
                po.parent = previous;
            }
            buf.append("po");
            buf.append(num);
            buf.append(" = new PermissionObject(\"");
            buf.append(escapeJs(this.parent) +"\",\"");
            buf.append(escapeJs(this.name)+"\",\"");
            buf.append(this.id+"\",\""+this.accessMask+"\",");
            buf.append("array"+num+"); \n");
        }
        return buf.toString();
    }

    public String getTreeScriptString(String num){

        StringBuffer treebuf = new StringBuffer();

        // A non-heading leaf becomes one checkbox element closed with null,null; a heading leaf
        // writes nothing.
        if (isLeaf()){
            if (!isHeading()){
            /* this is the lowest level check box without any child boxes */
            /* No images are required. But blacktxt class is required*/
                treebuf.append("['</a><table><tr><td class=\"blacktxt\"><input type=\"checkbox\" id=\"\\'"+getID()+"\\',\\'"+getAccessMask()+"\\'"+
                       "\" name=\"cb\"  value=\"\\'"+getID()+"\\',\\'"+getAccessMask()+"\\'\" onclick=\"processCheckBox(\\'"+getID()+"\\',\\'"+getAccessMask()+
                       "\\')\"></td><a><td class=\"blacktxt\">"+escapeJs(EscapeUtil.escSplCharsAsHTML(getName()))+"</td></tr></table>',null,null],");
            }
        }else{
            int len = childObjects.size();
            // A heading branch shows only its name, with no checkbox. Either kind of branch opens
            // an array with its name and two nulls, appends each child's element, and closes with
            // ],, so every element, leaf or branch, ends in a trailing comma.
            if (isHeading()){
                treebuf.append("['</a><table><tr><td class=\"blacktxt\">"+escapeJs(EscapeUtil.escSplCharsAsHTML(getName()))+"</td></tr></table><a>',null,null,");
            }else
            {
                treebuf.append("['</a><table><tr><td class=\"blacktxt\"><input type=\"checkbox\" id=\"\\'"+getID()+"\\',\\'"+getAccessMask()+"\\'"+"\" name=\"cb\" "+
                       "value=\"\\'"+getID()+"\\',\\'"+getAccessMask()+"\\'\" onclick=\"processCheckBox(\\'"+getID()+"\\',\\'"+getAccessMask()+"\\')\" >"+
                       "</td><a><td class=\"blacktxt\">"+escapeJs(EscapeUtil.escSplCharsAsHTML(getName()))+"</td></tr></table>',null,null,");
            }
            for (int i=0;i<len;i++){

                PermissionObject po = (PermissionObject) childObjects.get(i);
                // The child key is num followed by the index with no separator, e.g. num 1 and
                // child 2 give 12.
                treebuf.append(po.getTreeScriptString(num+String.valueOf(i)));
            }
            treebuf.append("],");
        }
        return treebuf.toString();
    }

    /**
     * Defaults both isAllObjects and appendCanonicalForm to false.
     */
    public JSONObject toJSONObject(String key)
    {
        return this.toJSONObject( key, false);
    }

    public JSONObject toJSONObject(String key, Boolean isAllObjects)
    {
        return this.toJSONObject( key, isAllObjects, false);
    }
    public JSONObject toJSONObject(String key, Boolean isAllObjects, Boolean appendCanonicalForm)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            if(key.equalsIgnoreCase("OBJECT_GUID"))
            {
                jsonObject.put("id",this.getID());
            }
            else
            {
                jsonObject.put("id",this.getID());
            }

            jsonObject.put("text",EscapeUtil.escSplCharsAsHTML(this.getName()));

            JSONObject state = new JSONObject();
            // A heading is disabled and never selected. Otherwise selected takes precedence over
            // undetermined when an ID is in both lists, and an undetermined node is also opened.
            if(heading)
            {
                state.put("disabled",true);
            }
            else
            {
                if(selectedNodes.contains(this.getID()))
                {
                    state.put("selected",true);
                }
                else if(undeterminedNodes.contains(this.getID()))
                {
                    state.put("undetermined",true);
                    state.put("opened",true);
                }
                else
                {
                    state.put("checked",false);
                }
            }

            // Opens full-control and undetermined nodes and writes every other node as closed.
            if(this.getID().equals(String.valueOf(FULL_CONTROL)) || undeterminedNodes.contains(this.getID()))
            {
                state.put("opened",true);
            }
            else
            {
                state.put("opened",false);
            }

            ArrayList childList = this.getChildObjectList();
            if(childList.size() != 0 )
            {
                JSONArray childs = new JSONArray();

                for(int index = 0; index < childList.size(); index++)
                {
                    PermissionObject childObject = (PermissionObject) childList.get(index);

                    String objectClass = "permission";
                    // Each child is serialized through toJSONObject(key), so it uses its own
                    // selection lists and the default false flags.
                    if( (isAllObjects) || (objectClass.equalsIgnoreCase("permission")) )
                    {
                        childs.put(childObject.toJSONObject(key));
                    }
                }
                jsonObject.put("children",childs);
            }
            else
            {
                // A leaf gets a boolean in place of the child array, which is true only for full
                // control; that is also the only leaf left opened.
                jsonObject.put("children",this.getID().equals(String.valueOf(FULL_CONTROL)) ? true:false);
                state.put("opened",this.getID().equals(String.valueOf(FULL_CONTROL)) ? true:false);
            }
            jsonObject.put("state",state);
            jsonObject.put("state",state);
        }
        catch (Exception e)
        {
            // Any exception stops the filling early, and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Both convertToJSONObject overloads return null; the JSON output comes from toJSONObject.
     */
    public Object convertToJSONObject(String key) {
        return null;
    }

    public Object convertToJSONObject(String key, Boolean isAllObjects) {
        return null;
    }
}
