package com.calvodex.ads.fw.common.api.rest.filter.objects;

/**
 * "attribute[sub-filter]": a filter on the resource the attribute refers to.
 */
public class ADSRestFilterComplex extends ADSRestFilter {

    private final Node<String> parentAttributeNode;
    private final ADSRestFilter subFilter;

    /**
     * subFilter is applied to the resource the parent attribute refers to, not to the outer
     * resource.
     */
    public ADSRestFilterComplex(Node<String> parentAttributeNode, ADSRestFilter subFilter) {
        this.parentAttributeNode = parentAttributeNode;
        this.subFilter = subFilter;
    }

    @Override
    public Type getType() {
        return Type.COMPLEX;
    }

    public Node<String> getParentAttriuteNode() {
        return parentAttributeNode;
    }

    public ADSRestFilter getSubFilter() {
        return subFilter;
    }
}
