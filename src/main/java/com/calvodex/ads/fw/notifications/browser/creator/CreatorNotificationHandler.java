/*
 * Keeps a local ADSCreatorNotification table in step with notification records fetched from the
 * creator service and hands out the rows still due for display. insertCreatorNotifications stores
 * records whose id is new and whose view limit is not used up. getAvailableNotifications returns
 * unexpired rows not yet linked to a browser notification, and deleteRemovedCreatorNotifications
 * drops stored ids that are absent from the fetched list. The link is the CREATOR_NOTIFICATION_ID
 * key inside each browser notification's extra params. Exceptions are logged at INFO and
 * swallowed, so each method returns its default or partial result.
 */
package com.calvodex.ads.fw.notifications.browser.creator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.notifications.browser.BrowserNotificationUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CreatorCriteriaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorNotificationHandler implements CreatorNotificationConstants {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Combines three conditions with &&: the product must be the current product or "All", plus
	 * the registered-user and country criteria. For product P the first part is (
	 * PRODUCT_NAME=="P" || PRODUCT_NAME=="All" ).
	 */
	public static String getNotificationCreatorCriteria(){
		String productName = CommonUtil.getProductName();
		String productCrit = "( PRODUCT_NAME==\""+productName+"\" || PRODUCT_NAME==\""+DEFAULT_ALL_PRODUCTS+"\" )";
		return "("+productCrit+"&&"+CreatorCriteriaUtil.getRegisterUserCriteria()+"&&"+CreatorCriteriaUtil.getCountriesCriteria()+")";
	}
	
	/**
	 * The null criteria reads every stored row. On an exception the ids collected so far are
	 * returned.
	 */
	public static ArrayList getCreatorNotificationIds() {
		ArrayList<Long>notificationIds = new ArrayList();
		String tableName = TableNameConstants.ADSCreatorNotification.TABLE;
		try {
			Iterator<Row> it = DBUtil.getRows(tableName,(Criteria)null);
			for (; (it != null) && it.hasNext();) {
				JSONObject params = new JSONObject();
				Row row = it.next();
				notificationIds.add((Long)row.get(TableNameConstants.ADSCreatorNotification.CREATOR_NOTIFICATION_ID));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getCreatorNotificationIds()", e);
		}
		return notificationIds;
	}
	
	/**
	 * Loads the whole table into one DataObject, marks the stale rows for deletion, then writes
	 * them in a single update. For example, with stored ids [1,2,3] and fetched ids [2,3], only
	 * row 1 is deleted. An empty fetched list deletes every stored row.
	 */
	public static void deleteRemovedCreatorNotifications(ArrayList<Long> notificationIds , JSONArray creatorDataList) {
		try {
			ArrayList <Long> creatorNotificationIds = new ArrayList();
			String tableName = TableNameConstants.ADSCreatorNotification.TABLE;
			Criteria criteria = null;
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
			for (int i = 0; i < creatorDataList.length(); i++) {
				JSONObject notificationData = (JSONObject)creatorDataList.get(i);
				// A missing or non-numeric NOTIFICATION_ID throws here. That aborts the method
				// before the update, so nothing is deleted.
				long creatorNotificationId = Long.parseLong(notificationData.optString(CreatorNotificationConstants.NOTIFICATION_ID));
				creatorNotificationIds.add(creatorNotificationId);
			}
			for (long notificationId : notificationIds) {
				// The long is autoboxed to Long, and ArrayList.contains compares values with
				// equals, not references.
				if(!creatorNotificationIds.contains(notificationId)) {
					dataObject.deleteRows(tableName,new Criteria(Column.getColumn(tableName,TableNameConstants.ADSCreatorNotification.CREATOR_NOTIFICATION_ID) ,notificationId,QueryConstants.EQUAL));
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception in deleteRemovedCreatorNotifications ",e);
		}
	}
	
	/**
	 * Every row is written with its own update inside one try. A failure on one record keeps the
	 * rows already written and skips all later records. All rows get the icon passed in, not a
	 * per-record icon.
	 */
	public static void insertCreatorNotifications(JSONArray notificationDataList , String notificationIcon) {
		try {
			for(int i = 0 ; i<notificationDataList.length() ; i++) {
				JSONObject notificationData = (JSONObject) notificationDataList.get(i);
				long notificationId = Long.parseLong(notificationData.optString(NOTIFICATION_ID));
				// A record is skipped if its id is already stored or if its view count has reached
				// its limit.
				if(!isNotificationAvailable(notificationId) && isNotificationCountAvailable(notificationData)) {
					WritableDataObject dO = new WritableDataObject();
					Row row = new Row(TableNameConstants.ADSCreatorNotification.TABLE);
					row.set(TableNameConstants.ADSCreatorNotification.CREATOR_NOTIFICATION_ID , notificationId) ;
					row.set(TableNameConstants.ADSCreatorNotification.NOTIFICATION_TITLE , notificationData.optString(NOTIFICATION_HEADER)) ;
					row.set(TableNameConstants.ADSCreatorNotification.NOTIFICATION_CONTENT , notificationData.optString(NOTIFICATION_MSG)) ;
					row.set(TableNameConstants.ADSCreatorNotification.USER_ROLE , notificationData.optString(USER_ROLE)) ;
					// A key that is present but empty takes the else branch, the same as a missing
					// key. The added day is 86,400,000 ms (24 × 60 × 60 × 1000).
					if (notificationData.has(CreatorNotificationConstants.NOTIFICATION_EXPIRY_DATE)
							&& !notificationData.optString(CreatorNotificationConstants.NOTIFICATION_EXPIRY_DATE).isEmpty()) {
						// one day is added so the notification stays valid through the expiry date
						row.set(TableNameConstants.ADSCreatorNotification.EXPIRY_DATE ,(TimeUtil.convertDateAsMillisec(notificationData.optString(CreatorNotificationConstants.NOTIFICATION_EXPIRY_DATE) ,NOTIFICATION_DATE_FORMATE)+86400000L)) ;
					} else {
						// -1 marks no expiry. getAvailableNotifications matches it explicitly
						// because it is never greater than the current time.
						row.set(TableNameConstants.ADSCreatorNotification.EXPIRY_DATE ,-1L) ;
					}
					row.set(TableNameConstants.ADSCreatorNotification.ICON_ID , NotificationHandler.getNotificationIconId(notificationIcon)) ;
					// When the URL is missing or empty, the column is left unset.
					if(notificationData.has(ONCLICK_URL) && !notificationData.optString(ONCLICK_URL).isEmpty()) {
						row.set(TableNameConstants.ADSCreatorNotification.ONCLICK_URL , notificationData.optString(ONCLICK_URL)) ;
					}
					dO.addRow(row);
					DBHandler.getPersistenceObject().update(dO);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in insertCreatorNotifications ",e);
		}
	}
	
	/**
	 * Selects rows with EXPIRY_DATE greater than now, or EXPIRY_DATE equal to -1. Each row's
	 * columns are copied into JSON under the column names.
	 */
	public static JSONArray getAvailableNotifications() {
		JSONArray creatorNotification = new JSONArray();
		String tableName = TableNameConstants.ADSCreatorNotification.TABLE;
		Criteria c1 = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSCreatorNotification.EXPIRY_DATE), TimeUtil.getcurrentTimeInMilliSec(), QueryConstants.GREATER_THAN);
		Criteria c2 = new Criteria(Column.getColumn(tableName, TableNameConstants.ADSCreatorNotification.EXPIRY_DATE), -1L, QueryConstants.EQUAL);
		Criteria c = DBUtil.orCriteria(c1, c2);
		try {
			Iterator<Row> it = DBUtil.getRows(tableName,c);
			for (; (it != null) && it.hasNext();) {
				JSONObject params = new JSONObject();
				Row row = it.next();
				List<String> columns = row.getColumns();
				for (String col : columns) {
					params.put(col, row.get(col));
				}
				// This scans every browser notification's extra params for each row. A row that
				// already has a browser notification is left out, so it is not notified twice.
				if(!isBrowserNotificationAvailable(params.getLong(CreatorNotificationConstants.CREATOR_NOTIFICATION_ID))){
					params.put(NOTIFICATION_TYPE, CREATOR_NOTIFIER);
					params.put(NOTIFICATION_CENTER_ID, BrowserNotificationUtil.getBrowserNotificationCenterId(CREATOR_NOTIFIER));
					JSONObject extraParams = new JSONObject();
					extraParams.put(CREATOR_NOTIFICATION_ID, params.getLong(CreatorNotificationConstants.CREATOR_NOTIFICATION_ID));
					// Stored as JSON text, for example {"CREATOR_NOTIFICATION_ID":42}, so the
					// browser notification can be traced back to this row.
					params.put(CreatorNotificationConstants.EXTRA_PARAMS, extraParams.toString());
					creatorNotification.put(params);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getAvailableNotifications()", e);
		}
		return creatorNotification;
	}
	
	/**
	 * Single-record variant. It has no view-limit check, stores the parsed expiry without the
	 * extra day, and takes the icon from the record's NOTIFICATION_ICON field.
	 */
	public static void insertCreatorNotification(JSONObject notificationData) {
		try {
				long creatorNotificationId = Long.parseLong(notificationData.optString(NOTIFICATION_ID));
				if(!isNotificationAvailable(creatorNotificationId)) {
					WritableDataObject dO = new WritableDataObject();
					Row row = new Row(TableNameConstants.ADSCreatorNotification.TABLE);
					row.set(TableNameConstants.ADSCreatorNotification.CREATOR_NOTIFICATION_ID , creatorNotificationId) ;
					row.set(TableNameConstants.ADSCreatorNotification.NOTIFICATION_TITLE , notificationData.optString(NOTIFICATION_HEADER)) ;
					row.set(TableNameConstants.ADSCreatorNotification.NOTIFICATION_CONTENT , notificationData.optString(NOTIFICATION_MSG)) ;
					row.set(TableNameConstants.ADSCreatorNotification.USER_ROLE , notificationData.optString(USER_ROLE)) ;
					if (notificationData.has(CreatorNotificationConstants.NOTIFICATION_EXPIRY_DATE)
							&& !notificationData.optString(CreatorNotificationConstants.NOTIFICATION_EXPIRY_DATE).isEmpty()) {
						row.set(TableNameConstants.ADSCreatorNotification.EXPIRY_DATE ,TimeUtil.convertDateAsMillisec(notificationData.optString(CreatorNotificationConstants.NOTIFICATION_EXPIRY_DATE) ,NOTIFICATION_DATE_FORMATE)) ;
					} else {
						row.set(TableNameConstants.ADSCreatorNotification.EXPIRY_DATE ,-1L) ;
					}
					row.set(TableNameConstants.ADSCreatorNotification.ICON_ID , NotificationHandler.getNotificationIconId(notificationData.optString(NOTIFICATION_ICON))) ;
					if(notificationData.has(ONCLICK_URL) && !notificationData.optString(ONCLICK_URL).isEmpty()) {
						row.set(TableNameConstants.ADSCreatorNotification.ONCLICK_URL , notificationData.optString(ONCLICK_URL)) ;
					}
					dO.addRow(row);
					DBHandler.getPersistenceObject().update(dO);
				}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in insertCreatorNotification ",e);
		}
	}
	
	/**
	 * Entries without the key are skipped. If getLong fails on one entry, the error is logged and
	 * the scan continues with the next entry.
	 */
	public static boolean isBrowserNotificationAvailable(long creatorNotificationId) {
		HashMap<Long,JSONObject> extraParams = BrowserNotificationUtil.getBrowserNotificationExtraParams();
		for(JSONObject extraParam : extraParams.values()) {
			try {
				if(extraParam.has(CreatorNotificationConstants.CREATOR_NOTIFICATION_ID) && extraParam.getLong(CreatorNotificationConstants.CREATOR_NOTIFICATION_ID)==creatorNotificationId) {
					return true;
				}
			}
			catch(Exception e) {
				logger.log(Level.INFO,"Exception in isBrowserNotificationAvailable ",e);
			}
		}
		return false;
	}
	
	/**
	 * The argument is a browser notification id. Its extra params give the creator id, which
	 * becomes the criteria NOTIFICATION_ID==<id>. The value "-1" is then sent to the counter
	 * column chosen by the license code.
	 */
	public static void updateCreatorNotificationViewCount(String notificationId) {
		try {
			JSONObject extraParams = BrowserNotificationUtil.getBrowserNotificationExtraParams(Long.valueOf(notificationId));
			String criteria = NOTIFICATION_ID+"=="+extraParams.getLong(CREATOR_NOTIFICATION_ID);
			Boolean isLicensedUser = "R".equals(LicenseManager.getLicenseCode());
			String columnName = isLicensedUser ? CUSTOMERS_VIEW_COUNT : LEADS_VIEW_COUNT;
				JSONObject params = new JSONObject();
				params.put(columnName, "-1");
				CreatorAPIHandler.updateData(MODULE_NAME, FORM_NAME, params, criteria);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in updateCreatorNotificationViewCount :" + e.getMessage());
		}
	}
	
	/**
	 * Returns true only when a row with this id exists. An exception yields false, which lets the
	 * insert methods go ahead.
	 */
	public static boolean isNotificationAvailable(long creatorNotificationId) {
		boolean isAvailable = false;
		String tableName = TableNameConstants.ADSCreatorNotification.TABLE;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, CREATOR_NOTIFICATION_ID), creatorNotificationId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(tableName, c);
			if (dO.isEmpty()) {
				return isAvailable;
			}
			isAvailable = true;
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in isNotificationAvailable ",e);
		}
		return isAvailable;
	}
	
	/**
	 * Compares the limit with the count for the license type. For example, limit 5 with count 5
	 * gives false and count 4 gives true, while limit -1 always gives true. A missing key makes
	 * getLong throw, and the initial true is returned.
	 */
	public static boolean isNotificationCountAvailable(JSONObject notifyObject) {
	    boolean notifyCountAvail = true;
	    try {
	      String licenseTypeCode = LicenseManager.getLicenseCode();
	      if ("R".equals(licenseTypeCode)) {
	        long customerLimit = notifyObject.getLong(CUSTOMER_NOTIFY_LIMIT);
	        long customerCount = notifyObject.getLong(CUSTOMERS_VIEW_COUNT);
	        notifyCountAvail = (customerLimit == -1L) || (customerLimit > customerCount);
	      } else {
	        long leadLimit = notifyObject.getLong(LEAD_NOTIFY_LIMIT);
	        long leadCount = notifyObject.getLong(LEADS_VIEW_COUNT);
	        notifyCountAvail = (leadLimit == -1L) || (leadLimit > leadCount);
	      }
	    } catch (Exception e) {
	      logger.log(Level.INFO,"Exception in isNotificationCountAvailable ",e);
	    }
	    return notifyCountAvail;
	  }
}
