/*
 * Pairs a PrefixTreeMatcher with the DGMetaInfo that goes with it, in one immutable holder.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.prefixtree;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.PrefixTreeMatcher;

public class PrefixTree
{
    private final PrefixTreeMatcher prefixTreeMatcher;
    private final DGMetaInfo dgMetaInfo;
    public PrefixTree(PrefixTreeMatcher prefixTreeMatcher, DGMetaInfo dgMetaInfo)
    {
        this.prefixTreeMatcher = prefixTreeMatcher;
        this.dgMetaInfo = dgMetaInfo;
    }
    
    public PrefixTreeMatcher prefixTreeMatcher()
    {
        return prefixTreeMatcher;
    }

    public DGMetaInfo dgMetaInfo()
    {
        return dgMetaInfo;
    }
}
