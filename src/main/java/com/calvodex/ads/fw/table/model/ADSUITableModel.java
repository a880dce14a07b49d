/*
 * Contract for a table model, whose execute reads the client request and its JSON and writes the
 * outcome into the response builder.
 */
package com.calvodex.ads.fw.table.model;

import com.calvodex.ads.fw.response.ResponseBuilder;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;

import java.io.IOException;

import org.json.JSONObject;

public interface ADSUITableModel {
	
	public void execute(ClientRequestHandler requestHandler,JSONObject tableStructure,ResponseBuilder responseBuilder) throws IOException;

}
