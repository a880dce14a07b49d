/*
 * A node of a popup tree that serialises itself, and recursively all of its children, into nested
 * JSON objects carrying id, text, type, display name and an open/selected state.
 */
package com.calvodex.ads.fw.common.mgmt.popup.popupmodel.treemodel;

import com.adventnet.iam.xss.IAMEncoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupTreeNode {
    private String text;
    private Object id;
    /**
     * Starts as an empty list, and the getter returns that same list, so callers can build the
     * tree by adding to it directly.
     */
    private ArrayList<PopupTreeNode> childNodes;
    private String type;
    private String displayName;

    public PopupTreeNode(Object id,String text,String type,String displayName){
        this.id = id;
        this.text = text;
        this.childNodes = new ArrayList<>();
        this.type = type;
        this.displayName = displayName;
    }

    public JSONObject toJson(){
        JSONObject node = new JSONObject();
        // A null id leaves the "id" key out, since org.json drops null values.
        node.put("id",this.id);
        //XSS safe text
        node.put("text", IAMEncoder.encodeHTML(this.text));
        node.put("type",this.type);
        JSONObject li_attr = new JSONObject();
        li_attr.put("displayName",this.displayName);
        node.put("li_attr",li_attr);
        JSONObject state = new JSONObject();
        state.put("selected",false);
        // A node with children is emitted with them as an array and marked opened; the recursion
        // is as deep as the tree, and selected is always false.
        if(!childNodes.isEmpty()){
            JSONArray childNodeJsonArr = new JSONArray();
            for(PopupTreeNode childNode : childNodes){
                childNodeJsonArr.put(childNode.toJson());
            }
            node.put("children",childNodeJsonArr);
            state.put("opened",true);
        }else{
            state.put("opened",false);
            // A leaf gets the literal true in place of a children array, so consumers see a
            // boolean here rather than a list.
            node.put("children",true);
        }
        node.put("state",state);
        return node;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public ArrayList<PopupTreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(ArrayList<PopupTreeNode> childNodes) {
        this.childNodes = childNodes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
