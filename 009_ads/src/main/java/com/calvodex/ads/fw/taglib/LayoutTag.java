/*
 * JSP tag that looks up the layout for the tag's user and layout name, stores its LAYOUT_ID in the
 * attributes, and prints a script that asks the client-side LayoutUtil to load it with the user,
 * tag id and layout name as JSON. The rendered tag is kept in the session, and getLayoutTag
 * rebuilds a tag from attributes saved under a layout id.
 */
package com.calvodex.ads.fw.taglib;

import com.calvodex.ads.fw.layout.LayoutBean;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.json.JSONObject;

public class LayoutTag extends com.calvodex.ads.fw.common.taglib.LayoutTag {

    public LayoutTag() {

    }

    private LayoutTag(HashMap attributesValue) {
        super(attributesValue);
    }

    public int doStartTag() throws JspException {
        try {
            // Created here when absent so the three keys below can always be added.
            if (params == null) {
                params = new JSONObject();
            }
            JSONObject layoutDataModel = new LayoutBean((HttpServletRequest) pageContext.getRequest()).getLayout(userId, layoutName);
            attributesValue.put("layoutId", layoutDataModel.optString("LAYOUT_ID", null));
            layoutTagId = getUniqueLayoutTagId();
            params.put("userId", userId);
            params.put("layoutTagId", layoutTagId);
            params.put("layoutName", layoutName);
            // params is embedded inside single quotes, so single quotes in it are escaped to keep
            // the generated script intact.
            pageContext.getOut().print("<script>adsjQuery(document).ready(function(){" + "LayoutUtil.triggerFunction('LoadLayout', '" + params.toString().replace("'", "\\x27") + "')" + "});</script>");
            // Each render replaces the session entry, so it holds the most recently rendered tag.
            pageContext.getSession().setAttribute("layoutTag", this);
        } catch (Exception ex) {
            throw new JspTagException("LayoutTag: " + ex.getMessage());
        }
        return SKIP_BODY;
    }

    /**
     * Builds a new tag from the attribute map stored for the id; an unknown id passes null to the
     * parent constructor.
     */
    public static LayoutTag getLayoutTag(Long layoutUniqueId) {
        return new LayoutTag(attributeMap.get(layoutUniqueId));
    }
}
