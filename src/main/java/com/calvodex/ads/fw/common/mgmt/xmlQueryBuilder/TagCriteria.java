/*
 * Renders one XPath step: "//" plus the tag name, followed by a bracketed predicate when an
 * attribute or combined criteria is attached.
 */
package com.calvodex.ads.fw.common.mgmt.xmlQueryBuilder;

public class TagCriteria implements XmlCriteria{

    String tagName;
    private XmlCriteria criteria;

    public TagCriteria(String tagName){
        this(tagName,null);
    }
    public TagCriteria(String tagName, XmlCriteria criteria){
        this.tagName = tagName;
        this.criteria = criteria;
    }

    public void setCriteria(XmlCriteria criteria){
        this.criteria = criteria;
    }

    String toXPathSegment(){
        String segment = "//"+this.tagName;
        // A criteria of any other type, or none at all, produces the bare step "//tag".
        if(this.criteria != null && criteria instanceof CombinedCriteria){
            segment += "["+((CombinedCriteria)this.criteria).toXPathPredicate()+"]";
        }else if(this.criteria != null && criteria instanceof AttributeCriteria){
            segment += "["+((AttributeCriteria)this.criteria).toXPathPredicate()+"]";
        }
        return segment;
    }

}
