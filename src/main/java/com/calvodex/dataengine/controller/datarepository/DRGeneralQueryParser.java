package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.controller.view.DEParams;

/**
 * This class provides query utilities for a repository.
 */
public abstract class DRGeneralQueryParser {
    /**
     * Parses a query.
     *
     * @param uQuery is unparsed query given by user
     * @param params is view params associated with query
     * @return string
     * @throws Exception if any error occurs during parsing query
     */
    public abstract String parseQuery(String uQuery, DEParams params) throws Exception;

    /**
     * Forms query string when multiple values are given for an in operator.
     *
     * @param value is the value to be append in query string
     * @param operator is the operator to be append in query string
     * @param isInt is flag to determine if value is integer or string for some special 
     * cases where need to use eachother when using in operator and of different type
     *
     * @return string
     */
    public abstract String parseCommaToLogicalOperator(String value, String operator, boolean isInt, boolean isCaseSensitive);
}
