/*
 * Fetches notification records from a remote server, chooses which ones to show, and records what
 * was shown. getNotificationUrl builds a filter expression covering product, enabled types, dates,
 * location, language and recipients, using getNotificationCriteria and getCountriesCriteria, and
 * appends it to the stored server URL; processCreatorURL performs the HTTP call.
 * notificationSegregation filters returned records against ADSNotificationDetails rows and
 * per-license quotas, updateNotifyDetails writes those rows, and updateNotifyCount posts a count
 * change to the update URL. disableNotifications and setNotficationScheduleState switch
 * notifications off for excluded countries. Every method catches Exception and logs it, so callers
 * get empty, partial or null results instead of exceptions.
 */
package com.calvodex.ads.fw.instanotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstaNotificationUtil {
	private static Logger logger = Logger.getLogger("ADSLogger");

	private static final String NOTIFY_SERVER_TABLE = "ADSNotificationServerDetails";
	public static final String NOTIFY_DETAILS_TABLE = "ADSNotificationDetails";
	private static final String NOTIFY_TYPES_TABLE = "ADSNotificationTypes";
	public static final String ADS_PRODUCT_TABLE = "ADSProducts";
	public static final String ADS_PRODUCT_NAME = "PRODUCT_NAME";

	/**
	 * Values written to the local NOTIFICATION_TYPE column and used as keys in the
	 * notificationSegregation result, unlike the CREATOR_ values, which are matched against the
	 * remote record types and parent names.
	 */
	public static final String EVENT_NOTIFICATION = "EVENT_NOTIFICATION";
	public static final String INSTANT_NOTIFICATION = "INSTANT_NOTIFICATION";
	public static final String CREATOR_EVENT_NOTIFICATION = "Event Notification";
	public static final String CREATOR_INSTANT_NOTIFICATION = "Instant Notification";
	private static final String DEFAULT_LANGUAGE = "English";
	private static final String DEFAULT_ALL_PRODUCTS = "All";
	/**
	 * Wildcard value meaning every country, used for both REGIONAL_COUNTRY_VALUES and
	 * INCLUDED_COUNTRIES.
	 */
	private static final String DEFAULT_ALL_COUNTRIES = "ALL";
	public static final String SCHEDULE_NAME = "InstaNotification";
	public static final String DISABLE_INSTA_NOTIFY_TYPE = "DISABLE_INSTA_NOTIFY_TYPE";

	/**
	 * Sends a GET request when isGet is true, otherwise a POST, and returns the response body.
	 * Lines are joined without separators. Any failure, including a bad URL, yields the empty
	 * string, because response is assigned only after the whole body has been read.
	 */
	public static String processCreatorURL(String creatorURL, boolean isGet) {
		String response = "";
		BufferedReader rd = null;
		try {
			URL url = new URL(creatorURL);
			HttpURLConnection conn = null;

			if(isGet) {
				conn = ADSURLConnection.openADSURLGetConnection(url);
			}
			else {
				conn = ADSURLConnection.openADSURLConnection(creatorURL);
				conn.setRequestMethod("POST");
			}

			int responseCode = conn.getResponseCode();
			InputStream isr = null;

			// Responses outside 2xx are read from the error stream, so callers receive the
			// server's error text rather than an exception.
			if(responseCode >= 200 && responseCode < 300){
				isr = conn.getInputStream();
			} else {
				isr = conn.getErrorStream();
			}

			rd = new BufferedReader(new InputStreamReader(isr));
			String line;
			StringBuilder result = new StringBuilder("");
			while ((line = rd.readLine()) != null)
				result.append(line);

			response = result.toString();
			Level logLevel = Level.FINE;
			logger.log(logLevel, "response is " + response);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in processCreatorURL ", e);
		} finally {
			if(rd != null)
				try {
					rd.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		return response;
	}

	/**
	 * Builds the type, date and location part of the remote filter from the enabled notification
	 * types that have a parent name. A type whose parent is not Instant Notification (ignoring
	 * case) goes into the event group. Returns "" when no type qualifies. With instant type A and
	 * event type B, the result is "( ((TYPE==Instant) && ((SUB==A)) && countries) ||
	 * ((TYPE==Event) && ((SUB==B)) && dates && location ) )".
	 */
	private static String getNotificationCriteria(String countryCode) {
		String eventCriteria = "";
		String instantCriteria = "";
		try {
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();

			for (int i = 0; i < allNotifyTypes.length(); i++) {
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
				if(notifyObj.has("NOTIFICATION_PARENT_NAME") && notifyObj.getBoolean("IS_ENABLED")) {
					String typeName = notifyObj.getString("NOTIFICATION_NAME");
					String parentNotification = notifyObj.getString("NOTIFICATION_PARENT_NAME");
					if(CREATOR_INSTANT_NOTIFICATION.equalsIgnoreCase(parentNotification)) {
						// The first entry of each group opens two extra parentheses, which the
						// closing code below relies on. Later subtypes are joined with || inside
						// them.
						if("".equals(instantCriteria)) {
							instantCriteria += "((NOTIFICATION_NAME.NOTIFICATION_TYPE ==\""+CREATOR_INSTANT_NOTIFICATION+"\")"+
									" && ((NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
						}
						else {
							instantCriteria += "|| (NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
						}
					}
					else {
						if("".equals(eventCriteria)) {
							eventCriteria += "((NOTIFICATION_NAME.NOTIFICATION_TYPE ==\""+CREATOR_EVENT_NOTIFICATION+"\")"+
									" && ((NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";	
						}
						else {
							eventCriteria += "|| (NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
						}
					}
				}
			}
			String countryCriteria = getCountriesCriteria();
			if(!"".equals(eventCriteria)) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
				String currentDate = dateFormat.format(new Date());
				// Event records must already have started, must not have ended and must have an
				// event date of today or later. All three dates are written in the dd-MMM-yyyy
				// text form.
				String dateCrit = "(NOTIFICATION_NAME.NOTIFICATION_START_DATE <=\""+currentDate+"\" && "+
						"NOTIFICATION_NAME.NOTIFICATION_END_DATE>=\""+currentDate+"\""
						+ " && NOTIFICATION_NAME.EVENT_DATE>=\""+currentDate+"\" )";
				String locationCrit = "(NOTIFICATION_NAME.REGIONAL_COUNTRY_VALUES==\""+DEFAULT_ALL_COUNTRIES+"\" ";
				
				// With no country code, only records marked for ALL regions match.
				locationCrit += "".equals(countryCode) ? ")" : "||NOTIFICATION_NAME.REGIONAL_COUNTRY_VALUES.contains(\""+countryCode+"\"))";

				eventCriteria += ") && "+dateCrit+ " && "+locationCrit+" )";
				// Closes the two open parentheses of each group. When both groups exist, they are
				// joined with || and the result is stored back in instantCriteria, which is what
				// the method returns.
				instantCriteria = instantCriteria.length() > 0 ? "( "+instantCriteria+") && "+countryCriteria+") || "+eventCriteria+" )" : eventCriteria;
			}
			else if (!"".equals(instantCriteria)) {
				instantCriteria += ") && "+countryCriteria+" )";
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in getNotificationCriteria ", e);
		}
		return instantCriteria;
	}

	/**
	 * Returns a clause requiring that the record's included countries be ALL, contain the product
	 * locale or contain the upper-cased country name, and that its excluded countries contain
	 * neither. The country-name tests are left out when the location details have no countryName.
	 * Returns "" on failure.
	 */
	public static String getCountriesCriteria() {
		String cri = "";
		try {
			JSONObject locationDetails = CountryUtil.getLocationDetails(); 
			String country = locationDetails.has("countryName") ? locationDetails.getString("countryName").toUpperCase() : null;
			String productLocale = I18NUtil.getProductLocale().toString().toUpperCase();

			String incudedCri = country != null ? " || NOTIFICATION_NAME.INCLUDED_COUNTRIES.contains(\""+country+"\")" : "";
			String excludedCri = country != null ? " && !NOTIFICATION_NAME.EXCLUDED_COUNTRIES.contains(\""+country+"\")" : "";

			String localeIncludedCriteria = "(NOTIFICATION_NAME.INCLUDED_COUNTRIES==\"" + DEFAULT_ALL_COUNTRIES +"\" || NOTIFICATION_NAME.INCLUDED_COUNTRIES.contains(\""+productLocale+"\")"+incudedCri+")";
			String localeExcludedCriteria = "(!NOTIFICATION_NAME.EXCLUDED_COUNTRIES.contains(\""+productLocale+"\")"+excludedCri+")";
			String localeCriteria = localeIncludedCriteria +" && "+ localeExcludedCriteria;
			cri = "("+localeCriteria+")";
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception while getCountriesCriteria: ", e);
		}
		return cri;
	}

	/**
	 * Reads SERVER_URL from the first server-details row joined to the product named in
	 * productDetails, then appends an encoded criteria parameter. The stored URL is expected to
	 * already carry a query string, because the parameter is joined with &. Returns null when the
	 * lookup fails. A failure after the URL is read returns it without the criteria.
	 */
	public static String getNotificationUrl(JSONObject productDetails, JSONObject locationDetails) {
		String url = null;
		try {
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(NOTIFY_SERVER_TABLE, ADS_PRODUCT_TABLE),
					new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productDetails.getString("productName"), 0));
			Row r = dob.getFirstRow(NOTIFY_SERVER_TABLE);
			url = (String) r.get("SERVER_URL");
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
			String currentDate = dateFormat.format(new Date());
			// A missing countryCode becomes "", which limits event records to those marked for ALL
			// regions.
			String countryCode = locationDetails.optString("countryCode","");
			String productCrit = "( NOTIFICATION_NAME.PRODUCT_NAME==\""+productDetails.getString("productName")+"\" "
					+ "|| NOTIFICATION_NAME.PRODUCT_NAME==\""+DEFAULT_ALL_PRODUCTS+"\" )";
			// Accepts records in the product language or in English. notificationSegregation later
			// prefers the non-English copy.
			String langCrit = "(LANGUAGE==\""+productDetails.getString("language")+"\" || LANGUAGE==\""+DEFAULT_LANGUAGE+"\")";
			String notifyCriteria = getNotificationCriteria(countryCode);
			String userCriteria = "(NOTIFICATION_NAME.REGISTERED_USERS==\"All\"";
			// adminMail is split on commas, and each trimmed non-blank address adds a match. For
			// "a@x, ,b@x" the clause is REGISTERED_USERS=="All" || contains("a@x") ||
			// contains("b@x").
			String toAddress[] = productDetails.getString("adminMail").split(",");
			for(int i =0; i < toAddress.length; i++) {
				String address = toAddress[i].trim();
				if(address.length() > 0) {
					userCriteria += " || NOTIFICATION_NAME.REGISTERED_USERS.contains(\""+address+"\")";
				}
			}
			userCriteria += " )";
			String criteria = "("+productCrit+" && "+notifyCriteria+" && "+langCrit+" && "+userCriteria+" )";
			url += "&criteria="+URLEncoder.encode(criteria,"UTF-8");
			logger.log(Level.FINE, "Notification Criteria URL :" +url);
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in getNotificationUrl ",e);
			logger.log(Level.INFO, "Error in building creator URL ");
		}
		return url;
	}

	/**
	 * Picks, from the records returned by the server, one event notification and all instant
	 * notifications that have not been shown yet and still have quota. eventNoificationMap is
	 * mutated in place: each chosen event record adds an entry eventName -> {index -> {notifyName,
	 * eventName, EventDate}}. The returned object has EVENT_NOTIFICATION and/or
	 * INSTANT_NOTIFICATION keys. It is empty when nothing qualifies, and partial if an exception
	 * occurs.
	 */
	public static JSONObject notificationSegregation(String productName, String language, JSONArray availableList, JSONObject eventNoificationMap) {
		JSONObject finalNotification = new JSONObject();
		try {
			Date nearestEventDate = null;
			long highestPriority = 0;
			String priorityNotifyNme = null;
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(NOTIFY_DETAILS_TABLE, ADS_PRODUCT_TABLE),
					new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productName, 0));
			// Collects the indexes already recorded for this product. Any row whose type is not
			// INSTANT_NOTIFICATION counts as an event.
			Iterator iterator = dob.getRows(NOTIFY_DETAILS_TABLE);
			ArrayList<String> notifiedEventList = new ArrayList<String>();
			ArrayList<String> notifiedInstantList = new ArrayList<String>();
			while (iterator.hasNext()) {
				Row notifyRow = (Row) iterator.next();
				String notifyType = (String)notifyRow.get("NOTIFICATION_TYPE");
				if(INSTANT_NOTIFICATION.equalsIgnoreCase(notifyType)) {
					notifiedInstantList.add((String)notifyRow.get("NOTIFICATION_INDEX"));
				}
				else {
					notifiedEventList.add((String)notifyRow.get("NOTIFICATION_INDEX"));
				}
			}

			JSONObject eventNotificationList = new JSONObject();
			JSONObject instantNotificationList = new JSONObject();
			for(int i =0; i< availableList.length(); i++) {
				JSONObject notifyObject = availableList.getJSONObject(i);
				String notifyName = notifyObject.getString("NOTIFICATION_NAME");
				String notifyType = notifyObject.getString("NOTIFICATION_NAME.NOTIFICATION_TYPE");
				Long indexNumber = notifyObject.getLong("NOTIFICATION_NAME.INDEX_NUMBER");
				String indexStr = indexNumber.toString();
				boolean notifyCountAvail = true;
				String licenseTypeCode = LicenseManager.getLicenseCode();
				// License code R uses the customer limit and count, and any other code uses the
				// lead limit and count. A limit of 0 means unlimited. For example, limit 3 and
				// count 3 skips the record, while limit 0 and count 50 keeps it.
				if("R".equals(licenseTypeCode)) {
					long customerLimit = notifyObject.getLong("NOTIFICATION_NAME.CUSTOMER_NOTIFY_LIMIT");
					long customerCount = notifyObject.getLong("NOTIFICATION_NAME.CUSTOMER_NOTIFY_COUNT");
					notifyCountAvail = (customerLimit == 0 || customerLimit > customerCount) ? true : false;
				} else {
					long leadLimit = notifyObject.getLong("NOTIFICATION_NAME.LEAD_NOTIFY_LIMIT");
					long leadCount = notifyObject.getLong("NOTIFICATION_NAME.LEAD_NOTIFY_COUNT");
					notifyCountAvail = (leadLimit == 0 || leadLimit > leadCount) ? true : false;
				}
				if(notifyCountAvail) {
					if(CREATOR_EVENT_NOTIFICATION.equalsIgnoreCase(notifyType) && !notifiedEventList.contains(indexStr)) {
						String eventName = notifyObject.getString("NOTIFICATION_NAME.EVENT_NAME");
						// Records share a name across languages. An existing English copy is
						// replaced by the later record with that name, while a non-English copy is
						// kept, so the product-language version wins whatever the order.
						if(eventNotificationList.has(notifyName)) {
							JSONObject obj = eventNotificationList.getJSONObject(notifyName);
							if(DEFAULT_LANGUAGE.equals(obj.getString("LANGUAGE"))) {
								eventNotificationList.put(notifyName, notifyObject);
							}
						}
						else {
							eventNotificationList.put(notifyName, notifyObject);
						}
						JSONObject eventNotifyList;
						if(eventNoificationMap.has(eventName)) {
							eventNotifyList = eventNoificationMap.getJSONObject(eventName);
						}
						else {
							eventNotifyList = new JSONObject();
						}
						JSONObject eventNotify = new JSONObject();
						eventNotify.put("notifyName", notifyName);
						eventNotify.put("eventName", eventName);
						eventNotify.put("EventDate", notifyObject.getString("NOTIFICATION_NAME.EVENT_DATE"));
						eventNotifyList.put(indexStr, eventNotify);
						eventNoificationMap.put(eventName, eventNotifyList);

						long priority = notifyObject.getLong("NOTIFICATION_NAME.EVENT_PRIORITY");
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
						Date eventDate = dateFormat.parse((notifyObject.getString("NOTIFICATION_NAME.EVENT_DATE")));
						// The first eligible event is always taken. After that, a higher
						// EVENT_PRIORITY wins, and on equal priority the earlier event date wins.
						// For example, priority 5 on 10-Jan loses to priority 5 on 05-Jan.
						// nearestEventDate is set whenever priorityNotifyNme is, so compareTo
						// never receives null here.
						if(priorityNotifyNme == null || highestPriority < priority || ( (highestPriority == priority) && eventDate.compareTo(nearestEventDate) < 0) ) {
							highestPriority = priority;
							nearestEventDate = eventDate;
							priorityNotifyNme = notifyName;
						}
					}
					else if(CREATOR_INSTANT_NOTIFICATION.equalsIgnoreCase(notifyType) && !notifiedInstantList.contains(indexStr)) {
						if(instantNotificationList.has(notifyName)) {
							JSONObject obj = instantNotificationList.getJSONObject(notifyName);
							if(DEFAULT_LANGUAGE.equals(obj.getString("LANGUAGE"))) {
								instantNotificationList.put(notifyName, notifyObject);
							}

						}
						else {
							instantNotificationList.put(notifyName, notifyObject);
						}

					}
				}
			}

			if(priorityNotifyNme != null) {
				// Taken from eventNotificationList rather than the record seen during selection,
				// so a later language replacement under the same name is the one returned.
				finalNotification.put(EVENT_NOTIFICATION, eventNotificationList.getJSONObject(priorityNotifyNme));
			}
			if(instantNotificationList.length() > 0) {
				finalNotification.put(INSTANT_NOTIFICATION, instantNotificationList);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in notificationSegregation  ", e);
		}

		return finalNotification;
	}

	/**
	 * Rewrites this product's shown-notification rows in one persistence update. Event rows whose
	 * EVENT_DATE is before today are deleted. Then one EVENT_NOTIFICATION row is added per key of
	 * notifiedEvents, with the key as the index and EventDate from its value, and one
	 * INSTANT_NOTIFICATION row is added per entry of instantIndexes. notifiedEvents may be null,
	 * but instantIndexes must not be.
	 */
	public static void updateNotifyDetails(String productName,JSONObject notifiedEvents, JSONArray instantIndexes) {
		try {
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(NOTIFY_DETAILS_TABLE, ADS_PRODUCT_TABLE),
					new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productName, 0));
			Criteria instantCrit = new Criteria(Column.getColumn(NOTIFY_DETAILS_TABLE, "NOTIFICATION_TYPE"),
					INSTANT_NOTIFICATION, 0);
			Criteria eventCrit = new Criteria(Column.getColumn(NOTIFY_DETAILS_TABLE, "NOTIFICATION_TYPE"),
					EVENT_NOTIFICATION, 0);
			long productId = CommonUtil.getProductId();
			ArrayList expiredEvents = new ArrayList();
			Iterator evNy = dob.getRows(NOTIFY_DETAILS_TABLE,eventCrit);
			while (evNy.hasNext()) {
				Row eventNotify = (Row) evNy.next();
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
				Date eventExpiryDate = dateFormat.parse((String)eventNotify.get("EVENT_DATE"));
				// Formatting and re-parsing today's date drops the time of day, so an event dated
				// today still compares equal and is kept.
				Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
				if(eventExpiryDate.compareTo(currentDate) < 0) {
					expiredEvents.add(eventNotify);
				}
			}

			// Deletion happens after the iteration ends, so the data object is not changed while
			// its rows are being iterated.
			for(int i = 0; i < expiredEvents.size(); i++) {
				dob.deleteRow((Row)expiredEvents.get(i));
			}

			if(notifiedEvents != null) {
				Iterator<String> it = notifiedEvents.keys();
				while (it.hasNext()) {
					String indexNumber = it.next();
					JSONObject notifyObj = notifiedEvents.getJSONObject(indexNumber);
					Row r = new Row(NOTIFY_DETAILS_TABLE);
					r.set("PRODUCT_ID", Long.valueOf(productId));
					r.set("NOTIFICATION_INDEX", indexNumber);
					r.set("NOTIFICATION_TYPE", EVENT_NOTIFICATION);
					r.set("EVENT_DATE", notifyObj.getString("EventDate"));
					dob.addRow(r);
				}
			}

			if(instantIndexes.length() > 0) {
				for(int i =0; i< instantIndexes.length(); i++) {
					String instantIndex = instantIndexes.getString(i);
					Row r = new Row(NOTIFY_DETAILS_TABLE);
					r.set("PRODUCT_ID", Long.valueOf(productId));
					r.set("NOTIFICATION_INDEX", instantIndex);
					r.set("NOTIFICATION_TYPE", INSTANT_NOTIFICATION);
					dob.addRow(r);
				}
			}
			CommonUtil.getPersistence().update(dob);

		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in updateNotifyDetails ", e);
		}
	}

	/**
	 * Reads UPDATE_URL for the product and POSTs a criteria that matches the given index numbers,
	 * together with a count parameter chosen by license. For the IDs ["7","9"], the criteria is
	 * (INDEX_NUMBER=="7"||INDEX_NUMBER=="9"). An empty array gives "()". The server's response is
	 * only logged.
	 */
	public static void updateNotifyCount(String productName, JSONArray notifyIDs) {
		try {
			String url = null;
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(NOTIFY_SERVER_TABLE, ADS_PRODUCT_TABLE),
					new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productName, 0));
			Row r = dob.getFirstRow(NOTIFY_SERVER_TABLE);
			url = (String) r.get("UPDATE_URL");
			String criteria = "(";
			for(int i =0; i < notifyIDs.length(); i++) {
				if(i!=0) {
					criteria += "||";
				}
				criteria += "INDEX_NUMBER==\""+notifyIDs.getString(i)+"\"";
			}
			criteria += ")";
			url += "&criteria="+URLEncoder.encode(criteria);

			//--Updating Notify Count based on license---
			if("R".equals(LicenseManager.getLicenseCode())) {
				url += "&CUSTOMER_NOTIFY_COUNT=-1";
			}
			else {
				url += "&LEAD_NOTIFY_COUNT=-1";
			}
			logger.log(Level.INFO, "Response is"+processCreatorURL(url, false));
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in updateNotifyCount ", e);
		}
	}

	@SuppressWarnings("unchecked")
	public static void disableNotifications(String type) {
		try {
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
			JSONObject disabledStatus = new JSONObject(); 

			for (int i = 0; i < allNotifyTypes.length(); i++) {
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
				if(notifyObj.has("NOTIFICATION_PARENT_NAME") && ( type == null || notifyObj.getString("NOTIFICATION_PARENT_NAME").equalsIgnoreCase(type)) ) {
					disabledStatus.put(notifyObj.getString("ID"),false);
				}
			}

			InstaNotificationHandler.updateNotificationTypeDetails(disabledStatus);
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception while disabling insta notifications", e);
		}
	}

	/**
	 * Acts only when the current country is excluded. With no DISABLE_INSTA_NOTIFY_TYPE parameter,
	 * the whole schedule is switched off. A value of EVENT or INSTANT, ignoring case, disables
	 * only that category of types and leaves the schedule running. Any other value changes
	 * nothing.
	 */
	public static void setNotficationScheduleState() {
		try {
			if(CountryUtil.isExcludedCountry()) {
				String scheduleName = CommonUtil.getProductParamValue("INSTA_NOTIFICATION_SCHEDULER_NAME");
				// Falls back to the default schedule name when the product parameter is absent.
				scheduleName = scheduleName != null ? scheduleName : SCHEDULE_NAME;
				logger.log(Level.INFO,"Disabling Event and Product Notifications");
				String definedState = CommonUtil.getProductParamValue(DISABLE_INSTA_NOTIFY_TYPE);
				if(definedState == null) {
					// 4 is the admin status that disables the schedule
					SchedulerUtil.setTaskInputAdminStatus(scheduleName,4);
				}
				else if (definedState.equalsIgnoreCase("EVENT")) {
					disableNotifications(CREATOR_EVENT_NOTIFICATION);
				}
				else if (definedState.equalsIgnoreCase("INSTANT")) {
					disableNotifications(CREATOR_INSTANT_NOTIFICATION);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while modifying instanotification scheduler: ", e);
		}
	}
}
