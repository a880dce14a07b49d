package com.calvodex.ads.fw.common.popup.popupmodel.treemodel;

import com.adventnet.iam.xss.IAMEncoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tree node model class
 *
 * @see TreeModel
 */
public class PopupTreeNode {

    private String text;
    private Object id;
    private ArrayList<PopupTreeNode> childNodes;
    private String type;
    private String displayName;

    /**
     * Constructor to create a tree node
     *
     * @param id
     *            Node id.
     * @param text
     *            Name of the node to be displayed in UI
     * @param type
     *            Icon type
     * @param displayName
     *            Name of the node for searching
     */
    public PopupTreeNode(Object id, String text, String type, String displayName) {
        this.id = id;
        this.text = text;
        // Starts with an empty list so toJson never meets a null list unless setChildNodes passes
        // null.
        this.childNodes = new ArrayList<PopupTreeNode>();
        this.type = type;
        this.displayName = displayName;
    }

    /**
     * Method to convert the node and its children to JSON object.
     *
     * @return JSONObject
     */
    public JSONObject toJson() {
        JSONObject node = new JSONObject();
        node.put("id", this.id);
        // Only the text is HTML-encoded; id, type and displayName go out as given.
        node.put("text", IAMEncoder.encodeHTML(this.text));
        node.put("type", this.type);
        JSONObject li_attr = new JSONObject();
        li_attr.put("displayName", this.displayName);
        node.put("li_attr", li_attr);
        JSONObject state = new JSONObject();
        state.put("selected", false);
        // A node with children is sent expanded with the full child list; a leaf gets "children":
        // true and closed, so it still looks expandable.
        if (!this.childNodes.isEmpty()) {
            JSONArray childNodes = new JSONArray();
            for (PopupTreeNode childNode : this.childNodes) {
                // Recurses over the whole subtree, so depth is limited by the call stack.
                childNodes.put(childNode.toJson());
            }
            node.put("children", childNodes);
            state.put("opened", true);
        }
        else {
            state.put("opened", false);
            node.put("children", true);
        }
        node.put("state", state);
        return node;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getId() {
        return this.id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public ArrayList<PopupTreeNode> getChildNodes() {
        return this.childNodes;
    }

    public void setChildNodes(ArrayList<PopupTreeNode> childNodes) {
        this.childNodes = childNodes;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
