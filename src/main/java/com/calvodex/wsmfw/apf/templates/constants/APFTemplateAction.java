/*
 * Defines the three template actions, each holding a string name equal to its constant name. A
 * static map, filled once when the class loads, turns a name back into its constant.
 */
package com.calvodex.wsmfw.apf.templates.constants;

import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum APFTemplateAction {

    CREATION("CREATION"),
    MODIFICATION("MODIFICATION"),
    DELETION("DELETION");

    private final String templateActionName;

    APFTemplateAction(String templateActionName) {
        this.templateActionName = templateActionName;
    }

    public String getTemplateActionName() {
        return this.templateActionName;
    }

    /**
     * Keyed by action name. Because every name is distinct, each constant appears exactly once.
     */
    private static final Map<String, APFTemplateAction> LOOKUP = new HashMap<>();

    static {
        for (APFTemplateAction t : values()) {
            LOOKUP.put(t.getTemplateActionName(), t);
        }
    }

    /**
     * Fetch the TemplateAction Object based on action name
     *
     * @param templateActionName Name of the template action as a string
     * @return TemplateAction Object
     */
    public static APFTemplateAction getTemplateAction(String templateActionName) {
        // The lookup is exact and case-sensitive, so "creation" or a null name finds no entry and
        // raises an unprocessable-entity ADSException instead of returning null.
        final APFTemplateAction templateAction = LOOKUP.get(templateActionName);
        if (Objects.isNull(templateAction)) {
            throw new ADSException(ADSError.UNPROCESSABLE_ENTITY, "Invalid template action name");
        }
        return templateAction;
    }
}
