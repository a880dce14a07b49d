package com.calvodex.ads.fw.common.compliance.analyzer.data;

import java.util.List;

/**
 * The outcome of analysing one compliance rule on one source: the rule, the source, the overall
 * result (ComplianceAnalyzerConstants.ResponseConstants.SUCCESS when it passed) and the result
 * of each object checked.
 */
public class ComplianceRuleResult {

    private final Long ruleId;
    private final String sourceData;
    private final Long analysisStatus;
    private final List<ComplianceRuleResultDetails> resultData;

    public ComplianceRuleResult(Long ruleId, String sourceData, Long analysisStatus, List<ComplianceRuleResultDetails> resultData) {
        this.ruleId = ruleId;
        this.sourceData = sourceData;
        this.analysisStatus = analysisStatus;
        this.resultData = resultData;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public String getSourceData() {
        return sourceData;
    }

    public Long getAnalysisStatus() {
        return analysisStatus;
    }

    public List<ComplianceRuleResultDetails> getResultData() {
        return resultData;
    }
}
