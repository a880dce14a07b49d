/*
 * Holds one shared PlaybookRecommendationEngine in a static field. getEngineInstance returns null
 * until initializeEngine has succeeded at least once.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.provider;

import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.core.PlaybookRecommendationEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InstanceProvider {

    private static final Logger LOGGER = Logger.getLogger(InstanceProvider.class.getName());

    private static PlaybookRecommendationEngine playbookRecommendationEngineInstance;

    public static PlaybookRecommendationEngine getEngineInstance() {
        return playbookRecommendationEngineInstance;
    }

    public static PlaybookRecommendationEngine initializeEngine() {
        try {
            // Each call builds a new engine and replaces the previous one. If construction fails,
            // the earlier instance, or null, is returned.
            playbookRecommendationEngineInstance = new PlaybookRecommendationEngine();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "error while initializing playbookrecommendation engine", e);
        }
        return playbookRecommendationEngineInstance;
    }
}
