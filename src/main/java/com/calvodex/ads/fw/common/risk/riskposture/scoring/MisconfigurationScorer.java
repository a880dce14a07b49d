/*
 * Turns one rule's violation percentage into a weighted indicator score.
 */
package com.calvodex.ads.fw.common.risk.riskposture.scoring;

import com.calvodex.ads.fw.common.risk.riskassessment.RuleDefinition;

/**
 * Misconfiguration scoring rule:
 *   indicator = (violationPercentage / 100) * rule.weightage.
 * A non-positive percentage contributes 0.
 */
public class MisconfigurationScorer {

    private MisconfigurationScorer() {
    }

    public static double indicator(RuleDefinition rule, int violationPercentage) {
        if (violationPercentage <= 0) {
            return 0.0;
        }
        // Dividing by 100.0 keeps the arithmetic in floating point, so 40 percent on a rule of
        // weightage 25 gives 10.0 rather than 0.
        return (violationPercentage / 100.0) * rule.getWeightage();
    }
}
