package com.calvodex.ads.fw.common.risk.riskposture.scoring;

import java.util.List;

/**
 * Shared rollup: risk_score = min(sum(indicator scores)/sum(weightage) * 100, 100).
 *
 * Given a host's per-indicator scores and the summed weightage of the contributing
 * indicators, the result is the host's overall risk score.
 */
public class RiskScoreCalculator {

    private RiskScoreCalculator() {
    }

    /**
     * The host's risk score from its per-indicator scores and the summed weightage of the
     * contributing indicators. 0 when there are no contributing indicators or no weightage.
     */
    public static double sourceScore(List<Double> indicatorScores, int totalWeight) {
        if (indicatorScores == null || indicatorScores.isEmpty()) {
            return 0.0;
        }
        if (totalWeight <= 0) {
            return 0.0;
        }
        double sum = 0.0;
        // Null and non-positive entries are skipped, but the caller's totalWeight still counts
        // their weight, so they pull the score down.
        for (Double indicator : indicatorScores) {
            if (indicator != null && indicator > 0) {
                sum += indicator;
            }
        }
        // Example: indicators 10 and 15 over total weight 50 give 25 / 50 * 100 = 50. The min caps
        // the score at 100 when the indicators outweigh the weight.
        return Math.min((sum / totalWeight) * 100.0, 100.0);
    }
}
