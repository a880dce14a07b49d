/*
 * Supplies input values by string key to a CriteriaMatcher's match.
 */
package com.calvodex.criteriamatcher.common.datacontainer;

public interface DataContainer {

    Object getValue(String key);
}
