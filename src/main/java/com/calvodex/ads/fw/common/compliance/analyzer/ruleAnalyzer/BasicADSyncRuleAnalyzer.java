/*
 * Holds the Criteria field that subclasses fill in setCriteria before a lookup. This base version
 * sets it to null.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer;

import com.adventnet.ds.query.Criteria;

public abstract class BasicADSyncRuleAnalyzer extends AbstractComplianceRuleAnalyzer {
    Criteria criteria;

    public void setCriteria() {
        this.criteria = null;
    }
}
