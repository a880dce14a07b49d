package com.calvodex.ads.fw.common.legofw.meta;

import java.util.List;
import java.util.Map;

/**
 * Helpers for the lego configuration read from XML, where every child element comes as a list
 * of element maps, even for elements that may appear only once.
 */
public class LegoMetaUtil {

    /**
     * The one element of the list (e.g. the Header of a lego); null for a missing or empty list.
     * A list of several elements is given back unchanged.
     */
    public static Object flattenSingleElementToObject(List<Map<String, Object>> elements) {
        if (elements == null || elements.isEmpty()) {
            return null;
        }
        return elements.size() == 1 ? elements.get(0) : elements;
    }
}
