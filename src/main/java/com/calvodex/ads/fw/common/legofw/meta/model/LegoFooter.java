/*
 * Models a lego footer as an ordered list of buttons parsed from the footer's Button elements, and
 * emits them under the key buttons. A button with neither a label nor a style counts as a default
 * action and is written as its bare action string. Other buttons become objects with a translated
 * label and whatever action and style they carry.
 */
package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class LegoFooter {

    private final List<LegoFooter.Button> buttons;

    LegoFooter(Map<String, Object> footerConfig) {

        // The footer config must contain a Button list, because the loop dereferences it without a
        // null check.
        List<Map<String, Object>> buttonMaps = (List<Map<String, Object>>) footerConfig.get(LegoFooter.Button.BUTTON);
        this.buttons = new ArrayList<>();
        for (Map<String, Object> buttonMap : buttonMaps) {
            this.buttons.add(new LegoFooter.Button(buttonMap));
        }
    }

    JSONObject toJSON() {
        JSONObject footerJSON = new JSONObject();
        JSONArray buttonsJSON = new JSONArray();
        for (LegoFooter.Button button : this.buttons) {
            if(button.isDefaultAction()){
                buttonsJSON.put(button.getAction());
                continue;
            }
            buttonsJSON.put(button.toJSON());
        }
        footerJSON.put(LegoFooter.Button.BUTTONS, buttonsJSON);
        return footerJSON;
    }


    private static class Button {
        private static final String BUTTON = "Button";
        private static final String BUTTONS = "buttons";
        private final String label;
        private final String action;
        private final String style;
        private final boolean isDefaultAction;

        private Button(Map<String, Object> buttonMap) {
            this.action = (String) buttonMap.get(LegoFooter.Button.Attribute.ACTION);
            this.label = (String) buttonMap.get(LegoFooter.Button.Attribute.LABEL);
            this.style = (String) buttonMap.get(LegoFooter.Button.Attribute.STYLE);
            // For example, a button with only the action cancel serializes as the string cancel,
            // while one with the action save and a label serializes as an object.
            this.isDefaultAction = this.label == null && this.style == null;
        }

        private boolean isDefaultAction() {
            return isDefaultAction;
        }

        private String getAction() {
            return action;
        }


        private JSONObject toJSON() {
            JSONObject buttonJSON = new JSONObject();
            if (this.label != null) {
                // Only the attributes that are set appear in the object.
                buttonJSON.put(LegoFooter.Button.Attribute.LABEL, I18NUtil.getMessage(this.label, new String[0]));
            }
            if (this.action != null) {
                buttonJSON.put(LegoFooter.Button.Attribute.ACTION, this.action);
            }
            if (this.style != null) {
                buttonJSON.put(LegoFooter.Button.Attribute.STYLE, this.style);
            }
            return buttonJSON;
        }

        private static class Attribute {
            private static final String LABEL = "label";
            private static final String ACTION = "action";
            private static final String STYLE = "style";

        }
    }
}
