/*
 * Picks one push notification to show a user from records fetched through CreatorAPIHandler, and
 * records what the user did with it in the ADSPushNotificationAudit table. getPushNotification
 * first has getCriteria build a filter string from product, build, licence, country and a lower
 * bound on notification id. chooseLatestNotification then keeps entries still under their view
 * limit, preferring IMPORTANT ones, and getPushNotificationDetails swaps in text for the user's
 * locale. addNotifierAudit and updateViewCount write back, and getLastNotificationId reads those
 * audit rows to set the next fetch's id bound. Every method catches exceptions, logs them at INFO
 * and returns a default.
 */
package com.calvodex.ads.fw.onpremise.notifications.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CreatorCriteriaUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotificationHandler {
	
	/**
	 * Shared by every method for exception logging, always at INFO level.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Returns an empty JSONObject when the criteria, fetch or selection yields nothing or throws.
	 * Otherwise it returns the four keys built by getPushNotificationDetails.
	 */
	public static JSONObject getPushNotification(Long userId, String userLocale) {
		JSONObject notificationDetails = new JSONObject();

		try {
			String criteria = getCriteria(userId);

			JSONArray creatorList = CreatorAPIHandler.getAllRecords("PUSH_NOTIFICATION", "All_Push_Notifications", criteria);
			if (creatorList != null && creatorList.length() > 0) {
				JSONObject latestPushNotification = chooseLatestNotification(creatorList);
				if (latestPushNotification != null && latestPushNotification.length() > 0) {
					notificationDetails = getPushNotificationDetails(latestPushNotification, userLocale);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.getPushNotification():", e);
		}

		return notificationDetails;
	}

	/**
	 * Scans the whole array, so the last qualifying entry in array order wins within each severity
	 * group. Returns null when no entry passes the count check or an exception occurs.
	 */
	private static JSONObject chooseLatestNotification(JSONArray creatorList) {
		JSONObject latestNotificationDetails = null;

		try {
			JSONObject latestImportantSeverityNotification = null;
			JSONObject latestOtherSeverityNotification = null;

			ADSObjectBuilder.getInstance();
			for (int i = 0; i < creatorList.length(); i++) {
				JSONObject notificationObject = creatorList.getJSONObject(i);

				if (isNotificationCountAvailable(notificationObject)) {
					String notificationSeverity = notificationObject.optString("SEVERITY");
					// optString gives an empty string for a missing SEVERITY, so such entries fall
					// into the other-severity group.
					if (notificationSeverity.equals("IMPORTANT")) {
						latestImportantSeverityNotification = notificationObject;
					} else {
						latestOtherSeverityNotification = notificationObject;
					}
				}
			}

			// Any qualifying IMPORTANT entry beats every other severity, wherever it appears in
			// the array.
			latestNotificationDetails = latestImportantSeverityNotification != null ? latestImportantSeverityNotification : latestOtherSeverityNotification;
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.chooseLatestNotification():", e);
		}

		return latestNotificationDetails;
	}

	/**
	 * Licence status picks which limit/count pair applies. optLong yields 0 for a missing key, so
	 * a missing limit counts as unlimited. Any exception makes the entry not qualify.
	 */
	private static boolean isNotificationCountAvailable(JSONObject notificationObject) {
		try {
			boolean isLicensedUser = CreatorCriteriaUtil.isLicensedUser();
			if (isLicensedUser) {
				Long customerLimit = notificationObject.optLong("CUSTOMER_NOTIFY_LIMIT");
				Long customerCount = notificationObject.optLong("CUSTOMERS_VIEW_COUNT");
				// Example: limit 100 with count 99 qualifies; limit 100 with count 100 does not;
				// limit 0 always qualifies.
				return customerLimit == 0l || customerLimit > customerCount;
			} else {
				Long leadLimit = notificationObject.optLong("LEAD_NOTIFY_LIMIT");
				Long leadCount = notificationObject.optLong("LEADS_VIEW_COUNT");
				return leadLimit == 0l || leadLimit > leadCount;
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.isNotificationCountAvailable():", e);
		}

		return false;
	}

	/**
	 * A locale match replaces the record's default NOTIFICATION_CONTENT and REDIRECT_URL. A
	 * missing subform or a malformed entry throws before any put, so the caller gets an empty
	 * object.
	 */
	private static JSONObject getPushNotificationDetails(JSONObject latestPushNotification, String userLocale) {
		JSONObject notificationDetails = new JSONObject();

		try {
			JSONArray creatorContent = latestPushNotification.getJSONArray("NOTIFICATION_CONTENT_SUBFORM");
			String notificationContent = latestPushNotification.optString("NOTIFICATION_CONTENT");
			String notificationURL = latestPushNotification.optString("REDIRECT_URL");

			for (int i = 0; i < creatorContent.length(); i++) {
				JSONObject contentObj = creatorContent.getJSONObject(i);

				// display_value holds locale::::content::::redirect link
				String[] subFormDetails = contentObj.getString("display_value").split("::::", -1);
				// The -1 limit keeps trailing empty parts, so "en::::Hi::::" gives an empty link
				// rather than two parts. Fewer than two separators makes the index reads throw.
				String locale = subFormDetails[0];
				String content = subFormDetails[1];
				String redirectLink = subFormDetails[2];

				// The comparison ignores case and the first matching subform row wins.
				if (locale.equalsIgnoreCase(userLocale)) {
					notificationContent = content;
					notificationURL = redirectLink;
					break;
				}
			}

			notificationDetails.put("NOTIFICATION_CONTENT", notificationContent);
			notificationDetails.put("REDIRECT_URL", notificationURL);
			notificationDetails.put("NOTIFICATION_ID", latestPushNotification.optLong("NOTIFICATION_ID"));
			notificationDetails.put("SEVERITY", latestPushNotification.optString("SEVERITY"));
			return notificationDetails;
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.chooseContent():", e);
		}

		return notificationDetails;
	}

	/**
	 * The first call for a user/notification pair inserts a row with the given status. Later calls
	 * change only IMPORTANT rows, and only to STATUS_CLOSED. So a viewed IMPORTANT notification
	 * can later be marked closed, while other severities keep their first recorded status.
	 */
	public static void addNotifierAudit(Long userId, Long statusFlag, Long notificationId, String severity) {
		try {
			if (!isNotificationAuditAdded(notificationId, userId)) {
				JSONObject rowDataAsJSON = new JSONObject();
				rowDataAsJSON.put(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.USER_ID, userId);
				rowDataAsJSON.put(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.STATUS_FLAG, statusFlag);
				rowDataAsJSON.put(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.NOTIFICATION_ID, notificationId);
				rowDataAsJSON.put(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.SEVERITY, severity);
				DBUtil.addRow(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, rowDataAsJSON);

			} else if (severity.equals("IMPORTANT") && statusFlag.equals(PushNotificationConstants.STATUS_CLOSED)) {
				// The update matches on user and notification id only, whatever the current
				// status.
				Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.USER_ID), userId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL));

				JSONObject rowDataAsJSON = new JSONObject();
				rowDataAsJSON.put(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.STATUS_FLAG, statusFlag);
				DBUtil.updateRow(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, criteria, rowDataAsJSON);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.addNotifierAudit(): ", e);
		}
	}

	/**
	 * The remote update runs only while no STATUS_VIEWED audit row exists for this pair. The
	 * caller has to record the view through addNotifierAudit for later calls to skip it.
	 */
	public static void updateViewCount(Long notificationId, Long userId) {
		try {
			if (!isNotificationViewed(notificationId, userId)) {
				String criteria = CreatorCriteriaUtil.equalsIdCriteria("NOTIFICATION_ID", notificationId);

				boolean isLicensedUser = CreatorCriteriaUtil.isLicensedUser();
				// The column chosen mirrors the counter that isNotificationCountAvailable compares
				// against its limit for the same licence state.
				String columnName = isLicensedUser ? "CUSTOMERS_VIEW_COUNT" : "LEADS_VIEW_COUNT";

				JSONObject params = new JSONObject();
				params.put(columnName, "-1");

				CreatorAPIHandler.updateData("PUSH_NOTIFICATION", "All_Push_Notifications", params, criteria);
			}

		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.updateViewCount(): ", e);
		}

	}

	/**
	 * True only when an audit row matches user, notification and STATUS_VIEWED. A query failure
	 * reads as not viewed.
	 */
	public static boolean isNotificationViewed(Long notificationId, Long userId) {
		boolean isNotificationViewed = false;

		try {
			Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.USER_ID), userId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.STATUS_FLAG), PushNotificationConstants.STATUS_VIEWED, QueryConstants.EQUAL));

			Row row = DBUtil.getFirstRow(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, criteria);
			if (row != null) {
				isNotificationViewed = true;
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.isNotificationViewed(): ", e);
		}

		return isNotificationViewed;
	}

	/**
	 * True when any audit row exists for the pair, whatever its status. A query failure reads as
	 * absent, which lets addNotifierAudit try an insert.
	 */
	public static boolean isNotificationAuditAdded(Long notificationId, Long userId) {
		boolean isAuditAdded = false;

		try {
			Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.USER_ID), userId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.NOTIFICATION_ID), notificationId, QueryConstants.EQUAL));

			Row row = DBUtil.getFirstRow(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, criteria);
			if (row != null) {
				isAuditAdded = true;
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.isNotificationAuditAdded(): ", e);
		}

		return isAuditAdded;
	}

	/**
	 * Returns 0 when the user has no audit rows or the read throws, so the id filter then starts
	 * from 0.
	 */
	private static Long getLastNotificationId(Long userID) {
        Long notificationId = 0l;
        try {
            Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.USER_ID), userID, QueryConstants.EQUAL);
            // Takes the first audit row for the user, ordered on NOTIFICATION_ID according to the
            // false flag passed to DBUtil.getFirstRow.
            Row row = DBUtil.getFirstRow(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.NOTIFICATION_ID, criteria, false);
            if (row != null) {
                notificationId = (Long) row.get(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.NOTIFICATION_ID);
                String severity = (String) row.get(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.SEVERITY);
                Long statusFlag = (Long) row.get(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.STATUS_FLAG);

                // An IMPORTANT notification that was only viewed, not closed, must stay fetchable.
                // With last id 42, the bound becomes 41, so the greater-than filter still admits
                // 42.
                if (severity.equals("IMPORTANT") && statusFlag.equals(PushNotificationConstants.STATUS_VIEWED))
                    notificationId = notificationId - 1;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in PushNotificationHandler.getNotificationId(): ", e);
        }
        return notificationId;
    }

	/**
	 * Returns null if any helper throws, since the string is assembled only after every part
	 * succeeds.
	 */
	private static String getCriteria(Long userId) {
		String criteria = null;
		try {
			String productCriteria = CreatorCriteriaUtil.getProductNameCriteria(CommonUtil.getProductName());

			String existingBuildNumber = CommonUtil.getBuildNumber();
			String buildNumberCriteria = CreatorCriteriaUtil.getBuildNumberCriteria(existingBuildNumber);

			Long lastNotificationId = getLastNotificationId(userId);
			// Only notifications with an id above the bound from getLastNotificationId are
			// fetched.
			String notificationIdCriteria = CreatorCriteriaUtil.greaterThanIdCriteria("NOTIFICATION_ID", lastNotificationId);

			boolean isLicensedUser = CreatorCriteriaUtil.isLicensedUser();
			String subscriberCriteria = CreatorCriteriaUtil.getRegisterUserCriteria("ENABLED_FOR", isLicensedUser, false);

			String countriesCriteria = CreatorCriteriaUtil.getCountriesCriteria("INCLUDED_COUNTRIES", "EXCLUDED_COUNTRIES");

			// All five conditions are joined with && and wrapped in parentheses. Each part must
			// already be a complete expression for the remote filter.
			criteria = "(" + productCriteria + " && " + buildNumberCriteria + " && " + notificationIdCriteria + " && " + subscriberCriteria + " && " + countriesCriteria + ")";
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.getCriteria(): ", e);
		}

		return criteria;
	}

	/**
	 * Result example: {"7":{"STATUS_VIEWED":[3,5],"STATUS_CLOSED":[4]}}. An empty string is
	 * returned on error.
	 */
	public static String getMETrackAudit() {
		String meTrackData = "";

		try {
			Iterator iteratorObject = DBUtil.getRows(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.TABLE_NAME, TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.USER_ID, true);
			
			JSONObject statusViewedObject = new JSONObject();
			JSONObject statusClosedObject = new JSONObject();
			ArrayList<String> userIds = new ArrayList<>();
			JSONObject meTrackObject = new JSONObject();
			// The rows are read with USER_ID and a true flag passed to DBUtil.getRows. The list
			// keeps each user once, in first-seen order.
			while (iteratorObject != null && iteratorObject.hasNext()) {
				Row row = (Row) iteratorObject.next();

				Long userId = (Long) row.get(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.USER_ID);
				Long statusFlag = (Long) row.get(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.STATUS_FLAG);
				
				if (!userIds.contains(userId.toString())) {
					userIds.add(userId.toString());
				}

				if (statusFlag.equals(PushNotificationConstants.STATUS_VIEWED)) {
					// append creates the array on first use, so a user's ids collect in row order.
					statusViewedObject.append(userId.toString(), (Long) row.get(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.NOTIFICATION_ID));
				} else if (statusFlag.equals(PushNotificationConstants.STATUS_CLOSED)) {
					statusClosedObject.append(userId.toString(), (Long) row.get(TableNameConstants.ADSPUSHNOTIFICATIONAUDIT.NOTIFICATION_ID));
				}
			}
			
			for (String userId : userIds) {
				JSONObject userData = new JSONObject();
				// org.json removes a key put with a null value, so a user with no rows of a status
				// has no key for it.
				userData.put("STATUS_VIEWED", statusViewedObject.opt(userId));
				userData.put("STATUS_CLOSED", statusClosedObject.opt(userId));
				
				meTrackObject.put(userId, userData);
			}
			meTrackData = meTrackObject != null ? meTrackObject.toString() : "";
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in PushNotificationHandler.getCriteria(): ", e);
		}

		return meTrackData;
	}

}
