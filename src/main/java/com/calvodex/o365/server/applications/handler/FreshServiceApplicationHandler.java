/*
 * Collects work items from a ticketing application through events run by APFEventBean. collectData
 * builds filter properties from the integration config file and the UTC-formatted time window, and
 * getTicketIDs pages through the results. For each ticket ID found, collectRequestedItems then
 * asks for its requested items. Results come back as cache bucket IDs whose "apf-ds-" lists and
 * entries are read and removed from APFCacheStorageUtil. updateTaskStatus later fires one
 * configured success or failure action per ticket. Every event call passes through
 * executeInstantEvent, which reads the shared static rate-limit counter.
 */
package com.calvodex.o365.server.applications.handler;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreshServiceApplicationHandler extends ApplicationHandler {
	public static final String FILTER_TICKETS_EVENT = "_FILTER_TICKETS_EVENT";
	public static final String UTC_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final String GET_REQ_ITEMS_EVENT = "_GET_REQ_ITEMS_EVENT";

	/**
	 * Shared by every instance. When it is 5 or less, each event call first sleeps 60 seconds; at
	 * its initial 6 there is no delay.
	 */
	public static int freshserviceRateLimitRemaining = 6;

	/**
	 * Built lazily by isValidURL on its first call.
	 */
	public static HashSet<String> freshServiceUrls = null;

	@Override
	public JSONArray collectData(Long appConfigId, String taskName, Long startTime, Long endTime) throws Exception {
		JSONArray TicketIDs = new JSONArray();
		int page = 1;
		// A zero count tells processTicketBucket that no page has been read yet, so it takes the
		// total from the first response.
		int ticketsToBeProcessed = 0;

		String formattedStartTime = TimeZoneHandler.formatDateTime(startTime, UTC_DATE_TIME_FORMAT,
				TimeZone.getTimeZone("UTC"));
		String formattedEndTime = TimeZoneHandler.formatDateTime(endTime, UTC_DATE_TIME_FORMAT,
				TimeZone.getTimeZone("UTC"));
		String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
		// The config file holds one object per app name, each holding one object per task name.
		// org.json's getJSONObject throws if either key is absent.
		JSONObject ticketDetails = JSONUtil.loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath())
				.getJSONObject(appName);
		if (!ticketDetails.isEmpty()) {
			JSONObject taskObject = ticketDetails.getJSONObject(taskName);
			if (!taskObject.isEmpty()) {
				HashMap<Object, Object> properties = new HashMap<>();
				properties.put("PAGE_NUMBER", page);
				properties.put("FILTER_FIELD", taskObject.getString("FILTER_FIELD"));
				properties.put("FILTER_VALUE", taskObject.getString("FILTER_VALUE"));
				properties.put("START_TIME", formattedStartTime);
				properties.put("END_TIME", formattedEndTime);

				String ticketEventName = appName.toUpperCase() + FILTER_TICKETS_EVENT;
				getTicketIDs(appConfigId, ticketEventName, properties, page, ticketsToBeProcessed, TicketIDs);
			}
		}
		// Called even when no tickets were found; in that case it returns null.
		return collectRequestedItems(appName, appConfigId, TicketIDs);
	}

	public JSONArray collectRequestedItems(String appName, Long appConfigId, JSONArray TicketIDs) throws Exception {
		JSONArray response = new JSONArray();

		HashMap<Object, Object> properties = new HashMap<>();
		// The properties map is reused, and TICKET_ID is overwritten on each iteration.
		String reqItemEventName = appName + GET_REQ_ITEMS_EVENT;

		if (!TicketIDs.isEmpty()) {
			for (int index = 0; index < TicketIDs.length(); index++) {
				String ticketId = TicketIDs.get(index).toString();
				properties.put("TICKET_ID", ticketId);
				JSONArray result = executeInstantEvent(appConfigId, reqItemEventName, properties, null);

				// Tickets with no requested-item buckets are left out of the response.
				if (result != null && !result.isEmpty()) {
					JSONObject obj = new JSONObject();
					obj.put("TICKET_ID", ticketId);
					obj.put("BUCKET_IDS", result);

					response.put(obj);
				}

			}
		}
		// Null rather than an empty array when no ticket produced items.
		return response.isEmpty() ? null : response;
	}

	/**
	 * Recurses one page per call and keeps going while tickets remain. The same ticketIDs array is
	 * filled in place, so the value returned by the inner call is not needed. Example: with a
	 * total of 75 and pages of 30, the remaining count goes 45, then 15, then 0, and page 4 is
	 * never asked for.
	 */
	private JSONArray getTicketIDs(Long appConfigId, String eventName, HashMap<Object, Object> properties, int page,
			int ticketsToBeProcessed, JSONArray ticketIDs) throws Exception {
		properties.put("PAGE_NUMBER", page);
		JSONArray ticketActionResponse = executeInstantEvent(appConfigId, eventName, properties, null);

		if (ticketActionResponse != null) {
			// The first element of the event result is the cache bucket ID whose entries hold the
			// page's API responses.
			ticketsToBeProcessed = processTicketBucket(ticketActionResponse.getString(0), ticketsToBeProcessed,
					ticketIDs);
		}

		// If the event failed and returned null, the count is unchanged, so a positive count still
		// moves on to the next page.
		if (ticketsToBeProcessed > 0) {
			page++;
			getTicketIDs(appConfigId, eventName, properties, page, ticketsToBeProcessed, ticketIDs);
		}

		return ticketIDs;
	}

	/**
	 * The bucket holds a list of cache keys. Each key maps to a JSON string with CODE, IS_SUCCESS
	 * and RESULT. The bucket key is removed before its entries are parsed.
	 */
	private int processTicketBucket(String bucketId, int ticketsToBeProcessed, JSONArray ticketIDs) throws Exception {
		String bucketName = "apf-ds-" + bucketId;
		List<Object> dataList = APFCacheStorageUtil.getList(bucketName);
		APFCacheStorageUtil.remove(bucketName);
		for (Object data : dataList) {
			JSONObject dataObject = new JSONObject(APFCacheStorageUtil.get(data.toString()));
			int apiResponseCode = dataObject.optInt("CODE");
			if (apiResponseCode == 200 && dataObject.optBoolean("IS_SUCCESS")) {
				JSONObject result = dataObject.optJSONObject("RESULT");
				if (result.optInt("total") > 0) {
					int total = result.getInt("total");
					JSONArray tickets = result.getJSONArray("tickets");
					for (int i = 0; i < tickets.length(); i++) {
						JSONObject ticket = tickets.getJSONObject(i);
						ticketIDs.put(ticket.get("id"));
					}

					// On the first page, remaining = total minus this page's size; on later pages,
					// each page's size is subtracted.
					if (ticketsToBeProcessed == 0) {
						ticketsToBeProcessed = total - tickets.length();
						logger.log(Level.INFO, "Total tickets to be processed : " + total);
					} else {
						ticketsToBeProcessed -= tickets.length();
					}
				}
			} else if (!dataObject.optBoolean("IS_SUCCESS")) {
				int errRespCode = dataObject.optInt("CODE");
				String errorMessage = AppErrorStatus.getAppErrorStatus(errRespCode).getStatusKey();
				JSONObject errResponse = dataObject.optJSONObject("RESULT", null);
				String errCode = errResponse != null ? errResponse.optString("code") : null;
				errorMessage = errResponse != null
						? (errResponse.optString("code", null) != null
								? "appfw.application.freshservice.error.".concat(errCode) : errorMessage)
						: errorMessage;

				throw new Exception(errorMessage);
			}
			// Each entry's cache key is removed only after it has been handled successfully.
			APFCacheStorageUtil.remove(data.toString());
		}
		return ticketsToBeProcessed;
	}

	/**
	 * Logs and swallows any failure, returning null, so callers treat an error the same as "no
	 * data".
	 */
	private JSONArray executeInstantEvent(Long appConfigId, String eventName, HashMap<Object, Object> properties,
			APFEventActionCallbackInterface callback) {
		try {
			if (freshserviceRateLimitRemaining <= 5) {
				Thread.sleep(60000);
			}
			APFEventBean instantEventPage = new APFEventBean(appConfigId, eventName, properties, callback).build();
			return instantEventPage.instantExecute();
		} catch (Exception exception) {
			logger.log(Level.SEVERE, exception.getMessage(), exception);
			return null;
		}
	}

	@Override
	public void updateTaskStatus(String correlationId, JSONObject appDetails, TaskStatus taskStatus) {
		try {
			// PROCESSED is set before the action runs, so each appDetails triggers at most one
			// feedback action. PAUSE, WAITING and FUTURE are skipped. SUCCESS selects the SUCCESS
			// action, and any other status selects FAILURE.
			if (!appDetails.optBoolean("PROCESSED") && (taskStatus != TaskStatus.PAUSE) && taskStatus != TaskStatus.WAITING && taskStatus != TaskStatus.FUTURE) {
				appDetails.put("PROCESSED", true);

				if (appDetails.has("FEEDBACK_DETAILS")) {
					JSONObject feedbackDetails = appDetails.getJSONObject("FEEDBACK_DETAILS");

					String actionKey = taskStatus == TaskStatus.SUCCESS ? "SUCCESS" : "FAILURE";
					if (feedbackDetails.has(actionKey)) {
						JSONObject actionDetails = feedbackDetails.getJSONObject(actionKey);
						if (actionDetails.optBoolean("ENABLED")) {
							HashMap<Object, Object> properties = new HashMap<>();

							properties.put("TICKET_ID", appDetails.get("TICKET_ID"));
							// ACTION_PARAMS entries are put after TICKET_ID, so a TICKET_ID key
							// among them replaces the ticket's own ID.
							if (actionDetails.has("ACTION_PARAMS")) {
								JSONObject actionParams = actionDetails.getJSONObject("ACTION_PARAMS");
								for (String key : actionParams.keySet()) {
									properties.put(key, actionParams.get(key));
								}
							}

							Long appConfigId = appDetails.getLong("APP_CONFIG_ID");
							String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId,
									"APP_NAME");
							// The event name is the app name, "_", and the configured ACTION_NAME.
							String eventName = appName + "_" + actionDetails.getString("ACTION_NAME");
							JSONArray result = executeInstantEvent(appConfigId, eventName, properties, null);

							// The action's response buckets are only drained from the cache; their
							// contents are not read.
							if (result != null) {

								for (int i = 0; i < result.length(); i++) {
									int bucketId = result.getInt(i);

									String bucketName = "apf-ds-" + bucketId;
									List<Object> dataList = APFCacheStorageUtil.getList(bucketName);
									APFCacheStorageUtil.remove(bucketName);

									for (Object data : dataList) {
										APFCacheStorageUtil.remove(data.toString());
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unexpected error occurred while notifying task status to application", e);
		}
	}

	/**
	 * Accepts only the four listed URL keys; the set is built on the first call.
	 */
	public static boolean isValidURL(String urlName) {
		if (freshServiceUrls == null) {
			freshServiceUrls = new HashSet<>();
			freshServiceUrls.add("FILTER_TICKETS_URL");
			freshServiceUrls.add("GET_REQ_ITEMS_URL");
			freshServiceUrls.add("ADD_NOTE_URL");
			freshServiceUrls.add("UPDATE_TICKET_STATUS_URL");
		}
		return freshServiceUrls.contains(urlName);
	}
}
