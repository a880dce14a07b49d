/*
 * Lists the model configurations with ids 1 to 14, and derives an anomaly type and an interval
 * from each constant's name.
 */
package com.calvodex.ads.fw.anomalydetection.config;

import java.util.Arrays;

public enum ModelConfig {

    TIME_15(0x1),
    TIME_30(0x2),
    TIME_60(0x3),
    TIME_120(0x4),
    COUNT_60(0x5),
    COUNT_360(0x6),
    COUNT_720(0x7),
    COUNT_1440(0x8),
    SEASONAL_COUNT_60(0x9),
    SEASONAL_COUNT_360(0xA),
    SEASONAL_COUNT_720(0xB),
    SEASONAL_COUNT_1440(0xC),
    PATTERN(0xD),
    SMART_THRESHOLD(0xE);

    private final int configId;

    ModelConfig(int configId) {
        this.configId = configId;
    }

    public int getConfigId() {
        return configId;
    }

    /**
     * Linear search; returns null for an id with no constant, e.g. 0 or 15.
     */
    public static ModelConfig getModelConfig(int configId) {
        for (ModelConfig config : ModelConfig.values()) {
            if (config.configId == configId) {
                return config;
            }
        }
        return null;
    }

    /**
     * Drops a trailing all-digit name part: SEASONAL_COUNT_360 gives SEASONAL_COUNT, while PATTERN
     * stays PATTERN.
     */
    public String getAnomalyType() {
        String name = this.name();
        String[] parts = name.split("_");
        String lastPart = parts[parts.length - 1];

        if (lastPart.chars().allMatch(Character::isDigit)) {
            return String.join("_", Arrays.copyOf(parts, parts.length - 1));
        }
        return name;
    }

    /**
     * Parses the last name part: COUNT_1440 gives 1440, and PATTERN or SMART_THRESHOLD give 0.
     */
    public Integer getInterval() {
        String name = this.name();
        String[] parts = name.split("_");
        String lastPart = parts[parts.length - 1];

        try {
            return Integer.parseInt(lastPart);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
