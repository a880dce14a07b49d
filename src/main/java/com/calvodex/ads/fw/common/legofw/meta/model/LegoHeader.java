/*
 * Holds a lego header's title and subTitle from the header config and writes them back, each
 * translated through I18NUtil, leaving out whichever is absent.
 */
package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.Map;

import org.json.JSONObject;

class LegoHeader {
    private final String title;
    private final String subtitle;

    LegoHeader(Map<String, Object> headerConfig) {
        this.title = (String) headerConfig.get(LegoHeader.Attribute.TITLE);
        this.subtitle = (String) headerConfig.get(LegoHeader.Attribute.SUB_TITLE);
    }


    JSONObject toJSON() {
        JSONObject headerJSON = new JSONObject();
        // The null checks keep an absent title or subtitle out of the output instead of
        // translating a null key.
        if(this.title!=null)
            headerJSON.put(LegoHeader.Attribute.TITLE, I18NUtil.getMessage(this.title, new String[0]));
        if(this.subtitle!=null)
            headerJSON.put(LegoHeader.Attribute.SUB_TITLE, I18NUtil.getMessage(this.subtitle, new String[0]));

        return headerJSON;
    }

    private static class Attribute {
        //Header
        private static final String TITLE = "title";
        private static final String SUB_TITLE = "subTitle";
    }

}
