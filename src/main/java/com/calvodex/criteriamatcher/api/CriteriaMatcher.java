package com.calvodex.criteriamatcher.api;

import com.calvodex.criteriamatcher.common.datacontainer.DataContainer;

/**
 * Api declarations given for Criteria Matching algorithms
 *
 */
public interface CriteriaMatcher {
    /**
     * Returns true if the given datacontainer matches with the algorithm
     *
     * @param dataContainer
     * @return
     * @throws Exception
     */
    Boolean match(DataContainer dataContainer) throws Exception;

}
