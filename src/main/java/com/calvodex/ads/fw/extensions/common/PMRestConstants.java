/*
 * Collects string constants for REST requests, grouped into path segments, query parameters, form
 * fields and headers. Interface fields are implicitly public static final, so each one is a
 * compile-time constant. Some names recur across groups with the same value, such as requestData
 * as both a query parameter and a form field.
 */
package com.calvodex.ads.fw.extensions.common;

public interface PMRestConstants 
{
    public interface PathResource
    {
        String EXTENSION_PROFILES = "extensionprofiles";
        String EXTENSIONS = "extensions";
        String VERSIONS = "versions";
        String ORG = "org";
    }
    
    public interface QueryResource 
    {
        String SIGMA_PORTAL_ID = "portalid";
        String SIGMA_EXTENSION_ID = "extensionid";
        String IDS = "ids";
        String LICENSING = "licensing";
        String LOCALE = "locale";
        String EXTENSION_ID = "extensionId";
        String VERSION = "version";
        String REQUEST_DATA = "requestData";
        String UPLOAD_ID = "uploadId";
        String PRODUCT_ID = "productId";
        String PRODUCT_TAG = "productTag";
        String EXTENSION = "extension";
    }
    
    public interface FormResource 
    {
        String ZIP = "zip";
        String REQUEST_DATA = "requestData";
    }
    
    public interface HeaderResource 
    {
        String PRODUCT_ID = "productId";
        String PRODUCT_TAG = "productTag";
        String ZAAID = "zaaid";
        String EXTENSION_INFO = "X-Extension-Info";
    }
}
