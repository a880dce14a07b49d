package com.calvodex.criteriamatcher.common.operation;

/**
 * Interface which represents Operation classes to be matched
 * New operation classes should be user-written and should implement this interface
 * Operations once compiled as an Jar file should be loaded into the system manually in case of new Operation classes
 *
 */
public interface Operation {
    /**
     * If expectedValue corresponds to actualValue , then returns {@code true}
     *
     * @param expectedValue
     * @param actualValue
     * @return {@code boolean} value as result of matching expectedValue with actualValue
     */
    boolean match(Object expectedValue, Object actualValue);
}
