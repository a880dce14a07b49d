/*
 * String tags for a criteria component's data source: database, user input, table model or product
 * request.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ComplianceCriteriaComponentDataSource {

    public static final String DATABASE = "DATABASE";
    public static final String USER_INPUT = "USER_INPUT";
    public static final String TABLE_MODEL = "TABLE_MODEL";
    public static final String PRODUCT_REQUEST = "PRODUCT_REQUEST";

}
