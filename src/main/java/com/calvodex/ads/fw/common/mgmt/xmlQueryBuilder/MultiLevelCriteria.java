/*
 * Builds an XPath query by chaining the segments of its TagCriteria in list order.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

import java.util.List;

public class MultiLevelCriteria implements XmlCriteria{
    List<TagCriteria> tagCriteriaList;
    public MultiLevelCriteria(List<TagCriteria> tagCriteriaList){
        this.tagCriteriaList = tagCriteriaList;
    }

    public String toXPathQuery() {
        StringBuilder sb = new StringBuilder();
        for(TagCriteria tagCriteria : this.tagCriteriaList){
            // Each segment begins with "//", so every later tag matches at any depth below the
            // earlier ones, e.g. "//a//b[@k='v']".
            sb.append(tagCriteria.toXPathSegment());
        }
        return sb.toString();
    }
}
