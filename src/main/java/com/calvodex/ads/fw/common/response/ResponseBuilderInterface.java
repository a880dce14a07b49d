package com.calvodex.ads.fw.common.response;

/**
 * Type of the response builder implementation that ObjectFactory hands out for
 * RESPONSE_BUILDER_IMPL (by default com.calvodex.ads.fw.common.response.ResponseBuilder).
 */
public interface ResponseBuilderInterface {
}
