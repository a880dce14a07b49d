/*
 * Declares how a report request fills the outer and inner frames of the response. Each method
 * writes into the ResponseBuilder and returns an int.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import org.json.JSONObject;

public interface ReportsHandlerInterface {

    int getOuterFrameData(JSONObject reqJSON, ResponseBuilder respBuilder, ClientRequestHandler requestHandlerInstance) throws Exception;

    int getInnerFrameData(JSONObject reqJSON, ResponseBuilder respBuilder, ClientRequestHandler requestHandlerInstance) throws Exception;

}
