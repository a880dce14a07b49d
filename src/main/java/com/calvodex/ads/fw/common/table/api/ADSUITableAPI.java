package com.calvodex.ads.fw.common.table.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.model.ADSUITableModel;
import com.calvodex.ads.fw.common.table.model.ADSUITableModelContainer;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSUITableAPI {

	private static final ADSUITableAPI	ADSUI_TABLE_API		= new ADSUITableAPI();
	private static final Logger			LOGGER				= Logger.getLogger(ADSUITableAPI.class.getName());

	private ADSUITableAPI() {
	}

	public static ADSUITableAPI getInstance() {
		return ADSUI_TABLE_API;
	}

	/**
	 * Writes the data of the table named in the request to the response.
	 *
	 * @param req
	 * @param res
	 * @return always <code>null</code>, the data is written to the response
	 * @throws IOException
	 */
	public String getTableData(HttpServletRequest req, HttpServletResponse res) throws IOException {

		ClientRequestHandler tableHandler = new ClientRequestHandler(req, res);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		tableHandler.setContentType(ResponseType.APPLICATIONJSON);

		JSONObject request;
		try {
			request = new JSONObject(tableHandler.getRequestParameter("request"));
			// A missing or JSON-null TABLE_NAME is answered with status 7427 rather than an
			// exception.
			if (!request.isNull("TABLE_NAME")) {

				TableUniqueIdentifier tableIdentifier = new TableUniqueIdentifier(request, tableHandler.getLocale());

				// Clear the table from cache if we need to pull the fresh
				// column structure
				if (request.optBoolean("clearCache", false)) {
					ClientTableStructureHandler.removeTableStructureFromCache(tableIdentifier);
				}
				// get the table structure (column details)
				if (request.optBoolean("INCLUDE_STRUCTURE", false)) {
					JSONObject tableStructure = ClientTableStructureHandler.getTableStructure(tableIdentifier);
					// attach the filter data
					if (request.optBoolean("INCLUDE_FILTER", false)) {
						tableStructure.put("filterData", ClientTableStructureHandler.getTableFilterStructure(tableIdentifier, tableHandler.getUserID(), request));
					}
					responseBuilder.addKeyPair("TABLE_STRUCTURE", tableStructure);
				}

				// Get Table Model
				boolean isGroupModel = false;
				// Only the exact value "GROUP" selects the group view; a missing VIEW yields an
				// empty string and the normal model.
				if (request.optString("VIEW").equals("GROUP")) {
					isGroupModel = true;
				}
				ADSUITableModel model = ADSUITableModelContainer.getModel(tableIdentifier);
				if (isGroupModel) {
					model = model.getGroupTableView();
				}

				// After constructing the table model. Do execute operation and add it response.
				model.execute(tableHandler, request, responseBuilder);

				// add the success status
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			} else {
				// Invalid table identifier
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}

		} catch (BaseStatusCode statuscode) {

			responseBuilder.setStatus(statuscode);
		} catch (Exception e) {

			LOGGER.log(Level.INFO, "Exception while getting table data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		// The response is always written, whether the call succeeds or fails, which is why the
		// method returns null.
		tableHandler.writeResponse(responseBuilder.resolveStatusMsg(tableHandler.getLocale()).getResponse());
		return null;
	}

}
