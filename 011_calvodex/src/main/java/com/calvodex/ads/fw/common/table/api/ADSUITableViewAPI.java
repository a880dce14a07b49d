package com.calvodex.ads.fw.common.table.api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.adapter.TableViewAdapter;
import com.calvodex.ads.fw.common.table.filter.ADSUITableViewsHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * ADSUITableViewAPI will have the operations related to table views: getting,
 * saving and deleting a view, each checked by the configured
 * {@link TableViewAdapter}.
 */
public class ADSUITableViewAPI {

	private static final ADSUITableViewAPI	ADSUI_TABLE_VIEW_API	= new ADSUITableViewAPI();
	private static final Logger				LOGGER					= Logger.getLogger(ADSUITableViewAPI.class.getName());

	private ADSUITableViewAPI() {
	}

	public static ADSUITableViewAPI getInstance() {
		return ADSUI_TABLE_VIEW_API;
	}

	/**
	 * This method is used to get the details of a web table view configuration.
	 * 
	 * @param req
	 *            client request hand object.
	 * @param res
	 *            clint response handler.
	 * @return always <code>null</code>, the data is written to the response in JSON representation.
	 * @throws IOException
	 *             if the response could not be written.
	 */
	public String getTableViewDetails(HttpServletRequest req, HttpServletResponse res) throws IOException {

		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, res);
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder rb = new ResponseBuilder();

		JSONObject responseJson = null;
		String requestParameter = clientRequestHandler.getRequestParameter("request");
		try {
			JSONObject reqJSONObject = null;
			// Without a request parameter nothing is done, and the response is written with no
			// status set by this method.
			if (requestParameter != null) {
				Long userId = clientRequestHandler.getUserID();
				// The access check is delegated to the configured adapter. Its boolean result is
				// passed on to the handler rather than stopping the request here, but the adapter
				// may also deny access by throwing BaseStatusCode.
				TableViewAdapter tableViewAdapter = (TableViewAdapter) ObjectFactory.getInstance().getImpl("UI_TABLE_VIEW_ADAPTER_IMPL_CLASS");
				reqJSONObject = new JSONObject(requestParameter);
				// VIEW_ID is required here; getLong throws when it is missing, which ends in
				// status 7427.
				Long viewId = reqJSONObject.getLong("VIEW_ID");
				boolean viewAccess = tableViewAdapter.isViewAccessGranted(userId, viewId);
				responseJson = ADSUITableViewsHandler.getViewDetails(userId, viewId, clientRequestHandler.getLocale(), viewAccess);
				rb.setResponse(responseJson);
				rb.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
		} catch (DataAccessException e) {

			LOGGER.log(Level.INFO, "Exception while getting table view data : ", e);
			rb.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode baseStatusCode) {

			rb.setStatus(baseStatusCode);
		} catch (Exception e) {

			LOGGER.log(Level.INFO, "Exception while getting view data : ", e);
			rb.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		clientRequestHandler.writeResponse(rb.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Saves the configuration of a web table view.
	 * 
	 * @param req
	 *            {@link HttpServletRequest}
	 * 
	 * @param res
	 *            {@link HttpServletResponse}
	 * 
	 * @return always <code>null</code>, the data is written to the response.
	 * 
	 * @throws IOException
	 *             if the response could not be written.
	 */
	public String saveTableViewDetails(HttpServletRequest req, HttpServletResponse res) throws IOException {

		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, res);
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder rb = new ResponseBuilder();

		String requestParameter = clientRequestHandler.getRequestParameter("request");
		try {
			JSONObject reqJSONObject = null;
			if (requestParameter != null) {
				reqJSONObject = new JSONObject(requestParameter);
				Long userId = clientRequestHandler.getUserID();
				TableViewAdapter tableViewAdapter = (TableViewAdapter) ObjectFactory.getInstance().getImpl("UI_TABLE_VIEW_ADAPTER_IMPL_CLASS");
				// A missing VIEW_ID becomes -1, the value the adapter contract uses for a new
				// view.
				Long viewId = reqJSONObject.optLong("VIEW_ID", -1L);
				// Access is checked before the adapter preprocesses the request, so the check sees
				// the JSON as the client sent it.
				boolean saveAccess = tableViewAdapter.isUpdateAccessGranted(userId, viewId);
				// processRequestData may modify reqJSONObject in place, and saveView then receives
				// the modified object.
				tableViewAdapter.processRequestData(reqJSONObject);
				JSONObject responseJson = ADSUITableViewsHandler.saveView(userId, reqJSONObject, saveAccess);
				rb.setResponse(responseJson);
				rb.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
		} catch (DataAccessException e) {

			LOGGER.log(Level.INFO, "Exception while saving table view data : ", e);
			rb.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode baseStatusCode) {

			rb.setStatus(baseStatusCode);
		} catch (Exception e) {

			LOGGER.log(Level.INFO, "Exception while saving view data : ", e);
			rb.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		clientRequestHandler.writeResponse(rb.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * To delete a particular table view from the database
	 * 
	 * @param req
	 *            {@link HttpServletRequest}
	 * 
	 * @param res
	 *            {@link HttpServletResponse}
	 * 
	 * @return always <code>null</code>, the status is written to the response.
	 * 
	 * @throws IOException
	 *             if the response could not be written.
	 */
	public String deleteTableView(HttpServletRequest req, HttpServletResponse res) throws IOException {

		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, res);
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder rb = new ResponseBuilder();

		String requestParameter = clientRequestHandler.getRequestParameter("request");
		try {
			JSONObject reqJSONObject = null;
			if (requestParameter != null) {
				reqJSONObject = new JSONObject(requestParameter);
				Long userId = clientRequestHandler.getUserID();
				TableViewAdapter tableViewAdapter = (TableViewAdapter) ObjectFactory.getInstance().getImpl("UI_TABLE_VIEW_ADAPTER_IMPL_CLASS");
				// Unlike save, delete needs an explicit VIEW_ID; without it the request ends in
				// status 7427.
				Long viewId = reqJSONObject.getLong("VIEW_ID");
				boolean deleteAccess = tableViewAdapter.isDeleteAccessGranted(userId, viewId);
				// A false result from deleteView is reported as 7433, separately from the
				// exception statuses.
				if (ADSUITableViewsHandler.deleteView(userId, viewId, deleteAccess)) {
					rb.setStatus(BaseStatusCode.getBaseStatusCode(0));
				} else {
					rb.setStatus(BaseStatusCode.getBaseStatusCode(7433));
				}
			}
		} catch (DataAccessException e) {

			LOGGER.log(Level.INFO, "Exception while deleting table view : ", e);
			rb.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode baseStatusCode) {

			rb.setStatus(baseStatusCode);
		} catch (Exception e) {

			LOGGER.log(Level.INFO, "Exception while deleting view : ", e);
			rb.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		clientRequestHandler.writeResponse(rb.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
		return null;
	}

}
