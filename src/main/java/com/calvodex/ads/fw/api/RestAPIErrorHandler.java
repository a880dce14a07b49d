package com.calvodex.ads.fw.api;

/**
 * The REST API error handler under the package of its callers; its members live in
 * com.calvodex.ads.fw.common.api.RestAPIErrorHandler.
 */
public interface RestAPIErrorHandler extends com.calvodex.ads.fw.common.api.RestAPIErrorHandler {
}
