/*
 * Converts between content-type strings and enum constants in both directions, with UNKNOWN as the
 * fallback for anything unrecognised.
 */
package com.calvodex.ads.fw.common.table.constants;

public enum ResponseType
{
    APPLICATIONJSON,
    APPLICATIONOCTSTREAM,
    PLAINORHTML,
    APPLICATIONTEXT,
    UNKNOWN;

    /**
     * PLAINORHTML and UNKNOWN both fall to the default and give "text/html", so
     * get(UNKNOWN.getResponseType()) returns PLAINORHTML.
     */
    public String getResponseType()
    {
        switch (this)
        {

            case APPLICATIONJSON:
                return "application/json";
            case APPLICATIONOCTSTREAM:
                return "application/octet-stream";
            case APPLICATIONTEXT:
                return "application/text";
            default:
                return "text/html";
        }
    }

    public static ResponseType get(String contentType)
    {
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (contentType == null)
        {
            return UNKNOWN;
        }
        // Matching is exact and case-sensitive, so "application/json; charset=UTF-8" maps to
        // UNKNOWN.
        switch (contentType)
        {
            case "application/json":
                return APPLICATIONJSON;
            case "text/html":
                return PLAINORHTML;
            case "application/octet-stream":
                return APPLICATIONOCTSTREAM;

            case "application/text":
                return APPLICATIONTEXT;
            default:
                return UNKNOWN;
        }
    }


}
