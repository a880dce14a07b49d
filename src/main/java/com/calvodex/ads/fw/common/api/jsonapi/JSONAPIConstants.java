package com.calvodex.ads.fw.common.api.jsonapi;

/**
 * JSON pointers (RFC 6901) that JSON:API error objects use in "source.pointer": the primary data
 * of the request document, and the prefix of one of its attributes (followed by the attribute's
 * name).
 */
public class JSONAPIConstants {

    public static final String DATA_PATH = "/data";

    /**
     * Ends with a slash so an attribute name can be appended directly, e.g.
     * "/data/attributes/name".
     */
    public static final String DATA_ATTRIBUTES_PATH = "/data/attributes/";
}
