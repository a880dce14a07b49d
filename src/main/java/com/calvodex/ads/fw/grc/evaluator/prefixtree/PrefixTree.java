/*
 * Pairs a PrefixTreeMatcher with the DynamicGroupMetaInfo built beside it and exposes both through
 * final fields, so the pair never changes after construction.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree;

public class PrefixTree {
    private final PrefixTreeMatcher prefixTreeMatcher;
    private final DynamicGroupMetaInfo dynamicGroupMetaInfo;

    public PrefixTree(PrefixTreeMatcher prefixTreeMatcher, DynamicGroupMetaInfo dynamicGroupMetaInfo) {
        this.prefixTreeMatcher = prefixTreeMatcher;
        this.dynamicGroupMetaInfo = dynamicGroupMetaInfo;
    }

    public PrefixTreeMatcher getPrefixTreeMatcher() {
        return prefixTreeMatcher;
    }

    public DynamicGroupMetaInfo getDynamicGroupMetaInfo() {
        return dynamicGroupMetaInfo;
    }
}
