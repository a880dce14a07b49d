/*
 * Gathers requested items from an external ticketing app through framework instant events. It
 * reads per-app, per-task filter settings from the app-integration options file, then pages a
 * filter-tickets event. Each page's response names a storage bucket, and the ticket ids inside
 * that bucket are added to one shared array. It then fires a get-requested-items event once per
 * ticket id and merges the results. Every event call goes through one helper that waits a minute
 * while the shared rate-limit counter is at or below five. The file also maps HTTP error codes to
 * message keys and lists enabled app configurations.
 */
package com.calvodex.o365.server.applications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    public static final String FILTER_TICKETS_EVENT = "_FILTER_TICKETS_EVENT";

    public static final String UTC_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final String GET_REQ_ITEMS_EVENT = "_GET_REQ_ITEMS_EVENT";

    /**
     * This is a shared counter read before every event call. Its starting value of 6 means no wait
     * happens until it is lowered to 5 or below.
     */
    public static int freshserviceRateLimitRemaining = 6;

    public static JSONArray collectData(Long appConfigId, String taskName, Long startTime, Long endTime) throws Exception {
        JSONArray ticketIDs = new JSONArray();
        int page = 1;
        int ticketsToBeProcessed = 0;
        // Both bounds are turned into UTC strings of the form yyyy-MM-ddTHH:mm:ssZ before they go
        // into the event properties.
        String formattedStartTime = TimeZoneHandler.formatDateTime(startTime, UTC_DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"));
        String formattedEndTime = TimeZoneHandler.formatDateTime(endTime, UTC_DATE_TIME_FORMAT, TimeZone.getTimeZone("UTC"));
        String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
        // The org.json getJSONObject call throws if the options file has no entry for this app
        // name, and likewise at the next step if the task name is missing.
        JSONObject ticketDetails = JSONUtil.loadJSONObjectFromFile(CustomOptionsHandler.CustomOptionFiles.APP_INTEGRATION.getCustomizableFilePath()).getJSONObject(appName);
        if (!ticketDetails.isEmpty() && appConfigId != 0) {
            JSONObject taskObject = ticketDetails.getJSONObject(taskName);
            if (!taskObject.isEmpty()) {
                HashMap<Object, Object> properties = new HashMap<Object, Object>();
                properties.put("PAGE_NUMBER", page);
                properties.put("FILTER_FIELD", taskObject.getString("FILTER_FIELD"));
                properties.put("FILTER_VALUE", taskObject.getString("FILTER_VALUE"));
                properties.put("START_TIME", formattedStartTime);
                properties.put("END_TIME", formattedEndTime);
                // The app name is upper-cased here; for example, "desk" gives
                // "DESK_FILTER_TICKETS_EVENT".
                String ticketEventName = appName.toUpperCase() + FILTER_TICKETS_EVENT;
                // The return value is ignored because ticketIDs is filled in place.
                getTicketIDs(appConfigId, ticketEventName, properties, page, ticketsToBeProcessed, ticketIDs);
            }
        }
		// This runs even when no task was processed. In that case ticketIDs is empty and the
		// result is null.
		return collectRequestedItems(appName, appConfigId, ticketIDs);
	}

	public static JSONArray collectRequestedItems(String appName, Long appConfigId, JSONArray ticketIDs) throws Exception {
		JSONArray response = new JSONArray();
		HashMap<Object, Object> properties = new HashMap<Object, Object>();
		// The app name is used as given here, without upper-casing; for example, "desk" gives
		// "desk_GET_REQ_ITEMS_EVENT".
		String reqItemEventName = appName + GET_REQ_ITEMS_EVENT;

		if (!ticketIDs.isEmpty()) {
			for (int index = 0; index < ticketIDs.length(); index++) {
				// One properties map is reused across the loop, so TICKET_ID is overwritten for
				// each event.
				properties.put("TICKET_ID", ticketIDs.get(index).toString());
				// A failed event comes back as null from the helper and adds nothing to the
				// response.
				JSONArray reqItems = executeInstantEvent(appConfigId, reqItemEventName, properties, null);
				if (reqItems != null) {
					response.putAll(reqItems);
				}
			}
		}
		// Callers get null rather than an empty array when no items were collected.
		return response.isEmpty() ? null : response;
	}
			
	/**
	 * Each page recurses once, carrying the remaining count forward. For example, with a total of
	 * 250 and 100 tickets per page, the count goes 150, then 50, then -50, and recursion stops
	 * once it is no longer positive.
	 */
	private static JSONArray getTicketIDs(Long appConfigId, String eventName, HashMap<Object, Object> properties, int page, int ticketsToBeProcessed, JSONArray ticketIDs) throws Exception {
		properties.put("PAGE_NUMBER", page);
		JSONArray ticketActionResponse = executeInstantEvent(appConfigId, eventName, properties, null);
		if (ticketActionResponse != null) {
			// The first element of the event response is taken as the id of the bucket that holds
			// that page's results.
			ticketsToBeProcessed = processTicketBucket(ticketActionResponse.getString(0), ticketsToBeProcessed, ticketIDs);
		}
		if (ticketsToBeProcessed > 0) {
			page = page + 1;
			getTicketIDs(appConfigId, eventName, properties, page, ticketsToBeProcessed, ticketIDs);
		}
		return ticketIDs;
	}
			
	private static int processTicketBucket(String bucketId, int ticketsToBeProcessed, JSONArray ticketIDs) throws Exception {
        String bucketName = "apf-ds-" + bucketId;
        if (APFDataStorageUtil.isBucketExists(bucketName)) {
            List<InputStream> dataList = APFDataStorageUtil.getAllDataFromContainer(bucketName);
            // The local directory copy of the bucket is deleted after its contents have been read
            // into the list of streams.
            String dirPath = System.getProperty("server.home") + File.separator + "apf" + File.separator + bucketName;
            FileUtil.deleteFile(dirPath);
            for (InputStream data : dataList) {
				// Each stored entry is a Java-serialized object whose string form is parsed as
				// JSON.
				JSONObject dataObject = new JSONObject(SerializationUtils.deserialize(data).toString());
				int apiResponseCode = dataObject.optInt("CODE");
				if (apiResponseCode == 200 && dataObject.optBoolean("IS_SUCCESS")) {
					JSONObject result = dataObject.optJSONObject("RESULT");
					// A response with a missing or zero total contributes no ids and leaves the
					// remaining count unchanged.
					if (result.optInt("total") > 0) {
						int total = result.getInt("total");
						JSONArray tickets = result.getJSONArray("tickets");
						for (int i = 0; i < tickets.length(); i++) {
							JSONObject ticket = tickets.getJSONObject(i);
							ticketIDs.put(ticket.get("id"));
						}
						// A count of zero marks the first page, where the remaining count starts
						// at total minus this page's size. Later pages subtract their size from
						// the carried count.
						if (ticketsToBeProcessed == 0) {
							ticketsToBeProcessed = total - tickets.length();
							logger.log(Level.INFO, "Total tickets to be processed : " + total);
						} else {
							ticketsToBeProcessed = ticketsToBeProcessed - tickets.length();
						}
					}
				} else if (!dataObject.optBoolean("IS_SUCCESS")) {
					int errRespCode = dataObject.optInt("CODE");
					String errorMessage = AppErrorStatus.getAppErrorStatus(errRespCode).getStatusKey();
					JSONObject errResponse = dataObject.optJSONObject("RESULT");
					String errCode = errResponse != null ? errResponse.optString("code") : null;
					// If RESULT carries a "code", the message key is built from that vendor code;
					// otherwise the key comes from the HTTP status map. The exception thrown here
					// propagates through getTicketIDs up to collectData.
					errorMessage = errResponse != null ? 
							(errResponse.optString("code", null) != null ? ("appfw.application.freshservice.error." + errCode) : errorMessage)
							: errorMessage;
					throw new Exception(errorMessage);
				}
            }
        }
        return ticketsToBeProcessed;
    }

	private static JSONArray executeInstantEvent(Long appConfigId, String eventName, HashMap<Object, Object> properties, APFEventActionCallbackInterface callback) {
		try {
			// Every caller passes through this check, so a low counter adds a 60-second pause
			// before each event.
			if (freshserviceRateLimitRemaining <= 5) {
				Thread.sleep(60000);
			}
			APFEventBean instantEventPage = new APFEventBean(appConfigId, eventName, properties, callback).build();
			return instantEventPage.instantExecute();
		} catch (Exception exception) {
			logger.log(Level.SEVERE, exception.getMessage(), exception);
		}
		return null;
	}

    public enum AppErrorStatus {
        APP_400(400, "appfw.application.common.error.client_or_validation_error"),
		APP_401(401, "appfw.application.common.error.authentication_failure"),
		APP_403(403, "appfw.application.common.error.access_denied"),
		APP_404(404, "appfw.application.common.error.requested_resource_not_found"),
		APP_405(405, "appfw.application.common.error.method_not_allowed"),
		APP_406(406, "appfw.application.common.error.unsupported_accept_header"),
		APP_409(409, "appfw.application.common.error.inconsistent_conflicting_state"),
		APP_415(415, "appfw.application.common.error.unsupported_content_type"),
		APP_429(429, "appfw.application.common.error.rate_limit_exceeded"),
		APP_500(500, "appfw.application.common.error.unexpected_server_error");

        private int statusCode;
        private String statusKey;
        /**
         * The map is filled in the static block from values(), and lookups use HashMap.get, so a
         * status code not listed above yields null.
         */
        private static final Map<Integer, AppErrorStatus> APP_ERROR_STATUS_MAP = new HashMap<Integer, AppErrorStatus>();
        static {
            for (AppErrorStatus appErrorStatus : AppErrorStatus.values()) {
                APP_ERROR_STATUS_MAP.put(appErrorStatus.getStatusCode(), appErrorStatus);
            }
        }

        private AppErrorStatus(int statusCode, String statusKey) {
            this.statusCode = statusCode;
            this.statusKey = statusKey;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        public String getStatusKey() {
            return this.statusKey;
        }

        public static AppErrorStatus getAppErrorStatus(int statusCode) {
            return APP_ERROR_STATUS_MAP.get(statusCode);
        }
    }

	public static JSONArray getIntegratedApps() throws DataAccessException {
		JSONArray integratedApps = new JSONArray();
		// Comparator 0 is equality, so only app configurations with IS_ENABLED set to true are
		// listed.
		Criteria appCriteria = new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, 0);
		DataObject dObj = CommonUtil.getPersistenceLite().get("APFAppConfig", appCriteria);
		if (!dObj.isEmpty()) {
			Iterator<Row> appConfigRow = dObj.getRows("APFAppConfig");
			while (appConfigRow.hasNext()) {
				Row row = appConfigRow.next();
				// Each entry pairs the display name, as CLIENT_VALUE, with the config id, as
				// SERVER_VALUE. When no app is enabled, the result is an empty array.
				integratedApps.put(new JSONObject()
					.put("CLIENT_VALUE", row.get("APP_CONFIG_NAME"))
					.put("SERVER_VALUE", row.get("APP_CONFIG_ID"))
				);
			}
		}
		return integratedApps;
	}

}
