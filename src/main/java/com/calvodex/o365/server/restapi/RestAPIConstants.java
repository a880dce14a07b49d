/*
 * Names the tables and columns that hold REST API URLs, their paths, common parameters and path
 * parameters, plus integer codes for parameter kinds. It holds public static final values only and
 * has no behaviour.
 */
package com.calvodex.o365.server.restapi;

public class RestAPIConstants
{
    public static final String REST_API_URL_TABLE = "O365RestAPIURLs";
    public static final String REST_API_URL_PATH_TABLE = "O365RestAPIURLPaths";
    public static final String REST_API_COMMON_PARAMS_TABLE = "O365RestAPIURLCommonParams";
    public static final String REST_API_PATH_PARAMS_TABLE = "O365RestAPIURLPathParams";

    public static final String REST_API_URL_ID = "REST_API_URL_ID";
    public static final String REST_API_URL_NAME = "REST_API_URL_NAME";
    public static final String REST_API_URL = "REST_API_URL";
    public static final String REST_API_URL_ENDPOINT = "REST_API_URL_ENDPOINT";
    public static final String REST_API_URL_TYPE = "REST_API_URL_TYPE";

    public static final String REST_API_URL_PATH_NAME = "REST_API_URL_PATH_NAME";
    public static final String REST_API_URL_PATH_METHOD = "REST_API_URL_PATH_METHOD";
    public static final String REST_API_URL_PATH = "REST_API_URL_PATH";
    public static final String REST_API_URL_PATH_ID = "REST_API_URL_PATH_ID";

    public static final String PARAM_NAME = "PARAM_NAME";
    public static final String PARAM_VALUE = "PARAM_VALUE";
    public static final String PARAM_TYPE = "PARAM_TYPE";

    public static final String PATH_PARAM_TYPE = "PATH_PARAM_TYPE";
    public static final String PATH_PARAM_NAME = "PATH_PARAM_NAME";
    public static final String PATH_PARAM_VALUE = "PATH_PARAM_VALUE";

    /**
     * Codes 1 to 3 are header, query and path parameters. Codes 4 to 6 are the PROVIDED_ forms of
     * the same three kinds, each exactly three above its plain counterpart.
     */
    public static final int HEADER_PARAM = 1;
    public static final int QUERY_PARAM = 2;
    public static final int PATH_PARAM = 3;

    public static final int PROVIDED_HEADER_PARAM = 4;
    public static final int PROVIDED_QUERY_PARAM = 5;
    public static final int PROVIDED_PATH_PARAM = 6;

}
