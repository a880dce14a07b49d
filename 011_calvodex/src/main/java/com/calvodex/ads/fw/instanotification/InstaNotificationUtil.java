/*
 * Builds Creator filter strings that pick notifications for a product, language, country and
 * registered-user state. From the fetched notifications it picks one highest-priority event
 * notification and all instant notifications whose indexes are not yet stored for the product in
 * ADSNotificationDetails. It records shown notifications in that same table while pruning expired
 * event rows, sends count updates to Creator, and disables notification types or the schedule for
 * excluded countries. getCriteria calls getNotificationCriteria, which builds its clause from the
 * enabled types returned by InstaNotificationHandler. notificationSegregation reads the table that
 * updateNotifyDetails writes, so indexes saved there are filtered out later. Every public method
 * catches exceptions and logs them at INFO level.
 */
package com.calvodex.ads.fw.instanotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CreatorCriteriaUtil;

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

	public static final String NOTIFY_DETAILS_TABLE = "ADSNotificationDetails";
	private static final String NOTIFY_TYPES_TABLE = "ADSNotificationTypes";
	public static final String ADS_PRODUCT_TABLE = "ADSProducts";
	public static final String ADS_PRODUCT_NAME = "PRODUCT_NAME";
	public static final String EVENT_NOTIFICATION = "EVENT_NOTIFICATION";
	public static final String INSTANT_NOTIFICATION = "INSTANT_NOTIFICATION";

	public static final String CREATOR_EVENT_NOTIFICATION = "Event Notification";
	public static final String CREATOR_INSTANT_NOTIFICATION = "Instant Notification";

	private static final String DEFAULT_LANGUAGE = "English";
	private static final String DEFAULT_ALL_PRODUCTS = "All";
	private static final String DEFAULT_ALL_COUNTRIES = "ALL";

	public static final String SCHEDULE_NAME = "InstaNotification";
	public static final String DISABLE_INSTA_NOTIFY_TYPE = "DISABLE_INSTA_NOTIFY_TYPE";

	/**
	 * 	
	 * @param countryCode
	 * @return - Criteria string for all the notification types that are enabled.
	 */
	private static String getNotificationCriteria(String countryCode)
	{
		// An empty string here means no clause has been started yet. Each enabled type is appended
		// as an OR'd sub-type test under its parent. For instant types A and B this builds
		// ((NOTIFICATION_TYPE=="Instant Notification") && ((SUB_TYPE=="A")|| (SUB_TYPE=="B"),
		// leaving two parentheses open that are closed further down.
		String eventCriteria = "",instantCriteria = "";
		try
		{
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
			for(int i=0;i<allNotifyTypes.length();i++)
			{
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
				// Types with no parent name or with IS_ENABLED false add no clause at all.
				if(!notifyObj.has("NOTIFICATION_PARENT_NAME") || !notifyObj.getBoolean("IS_ENABLED"))
				{
					continue;
				}
				String typeName = notifyObj.optString("NOTIFICATION_NAME" , null);
				String parentNotification = notifyObj.optString("NOTIFICATION_PARENT_NAME" , null);
				// Any parent other than Instant Notification is grouped under the event clause.
				if(CREATOR_INSTANT_NOTIFICATION.equalsIgnoreCase(parentNotification))
				{
					if("".equals(instantCriteria))
					{
						instantCriteria += "((NOTIFICATION_NAME.NOTIFICATION_TYPE ==\""+CREATOR_INSTANT_NOTIFICATION+"\") && ((NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
	                }
	                else
					{
						instantCriteria += "|| (NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
	                }
	            }
	            else
	            {
					if("".equals(eventCriteria))
					{
						eventCriteria += "((NOTIFICATION_NAME.NOTIFICATION_TYPE ==\""+CREATOR_EVENT_NOTIFICATION+"\") && ((NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
	                }
	                else
					{
						eventCriteria += "|| (NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
	                }
	            }
	        }
	        
	        // The country include/exclude filter applies only to the instant clause. Event
	        // notifications are located through REGIONAL_COUNTRY_VALUES instead.
	        String countryCriteria = CreatorCriteriaUtil.getCountriesCriteria("NOTIFICATION_NAME.INCLUDED_COUNTRIES","NOTIFICATION_NAME.EXCLUDED_COUNTRIES");
	        
	        if(!"".equals(eventCriteria))
	        {
	        	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
	        	String currentDate = dateFormat.format(new Date());
				String dateCrit = "(NOTIFICATION_NAME.NOTIFICATION_START_DATE <=\""+currentDate+"\" && NOTIFICATION_NAME.NOTIFICATION_END_DATE>=\""+currentDate+"\" && NOTIFICATION_NAME.EVENT_DATE>=\""+currentDate+"\" )";
				// When countryCode is empty, only notifications whose REGIONAL_COUNTRY_VALUES is
				// "ALL" match.
				String locationCrit = "(NOTIFICATION_NAME.REGIONAL_COUNTRY_VALUES==\"ALL\" " + ("".equals(countryCode) ? ")" : "||NOTIFICATION_NAME.REGIONAL_COUNTRY_VALUES.contains(\""+countryCode+"\"))");
				// This closes the sub-type group and requires today to lie within the start and
				// end dates, with the event date not yet passed.
				eventCriteria += ") && " + dateCrit + " && " + locationCrit + " )";
				// When both kinds exist the result has the shape (instant && country) || event.
				// With events only, the event clause is returned alone.
				instantCriteria = instantCriteria.length() > 0 ? "( "+instantCriteria+ ") && "+countryCriteria+") || "+eventCriteria+" )" : eventCriteria;
	        }
	        else if(!"".equals(instantCriteria))
	        {
	            // With only instant types, this closes both open parentheses and ANDs in the
	            // country filter.
	            instantCriteria += ") && "+countryCriteria+")";
	        }
	    }
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in getNotificationCriteria ",e);
	    }
	    // If no enabled type has a parent, this stays empty and getCriteria embeds the empty
	    // string unchanged.
	    return instantCriteria;
	}

	public static String getCriteria(JSONObject productDetails,JSONObject locationDetails)
	{
		String criteria = null;
		try
		{
			// The country code defaults to empty when the location has none; that selects the
			// ALL-only branch in getNotificationCriteria.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
			String currentDate = dateFormat.format(new Date());
			String countryCode = locationDetails.optString("countryCode" , "");
			// A notification matches if it targets this product or "All", and is in the requested
			// language or English. A missing productName or language key is concatenated as the
			// text "null".
			String productCrit = "( NOTIFICATION_NAME.PRODUCT_NAME==\""+productDetails.optString("productName", null)+"\" || NOTIFICATION_NAME.PRODUCT_NAME==\""+DEFAULT_ALL_PRODUCTS+"\" )";
			String langCrit = "(LANGUAGE==\""+productDetails.optString("language", null)+"\" || LANGUAGE==\""+DEFAULT_LANGUAGE+"\")";
			String notifyCriteria = getNotificationCriteria(countryCode);
			String userCriteria = CreatorCriteriaUtil.getRegisterUserCriteria("NOTIFICATION_NAME.REGISTERED_USERS", true);
			// The four parts are ANDed together. If an exception occurs before this line, the
			// method returns null.
			criteria = "("+productCrit+" && "+notifyCriteria+" && "+langCrit+" && "+userCriteria+" )";
			logger.log(Level.FINE, "Notification Criteria :" + criteria);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in InstaNotificationUtil.getCriteria() ",e);
		}
		return criteria;
	}
	/**
	 * 
	 * @param productName
	 * @param language
	 * @param availableList - list of notifications fetched from the Creator.
	 * @param eventNoificationMap - Map of Event Name as key and notification rows as value. It is passed by reference.
	 * @return - Json Object with the notifications to be shown to the user.
	 */
	public static JSONObject notificationSegregation(String productName,String language,JSONArray availableList,JSONObject eventNoificationMap )
	{
		JSONObject finalNotification = new JSONObject();
		try
		{
			Date nearestEventDate = null;
			long highestPriority = 0;
			String priorityNotifyNme = null;
			// Loads this product's stored notification rows so that notifications already recorded
			// are not offered again.
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(new String[]{NOTIFY_DETAILS_TABLE, ADS_PRODUCT_TABLE}), new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productName, 0));
			Iterator iterator = dob.getRows(NOTIFY_DETAILS_TABLE);
			ArrayList<String> notifiedEventList = new ArrayList<>();
			ArrayList<String> notifiedInstantList = new ArrayList<>();
			// Stored indexes are split by type. Any NOTIFICATION_TYPE other than
			// INSTANT_NOTIFICATION is treated as an event index.
			while (iterator.hasNext())
			{
				Row notifyRow = (Row) iterator.next();
				String notifyType = (String) notifyRow.get("NOTIFICATION_TYPE");
				if (INSTANT_NOTIFICATION.equalsIgnoreCase(notifyType))
				{
					notifiedInstantList.add((String) notifyRow.get("NOTIFICATION_INDEX"));
				}
				else
				{
					notifiedEventList.add((String) notifyRow.get("NOTIFICATION_INDEX"));
				}
			}
			JSONObject eventNotificationList = new JSONObject();
			JSONObject instantNotificationList = new JSONObject();

			for(int i=0;i<availableList.length();i++)
			{
				JSONObject notifyObject = availableList.getJSONObject(i);
				String notifyName = notifyObject.optString("NOTIFICATION_NAME" , null);
				String notifyType = notifyObject.optString("NOTIFICATION_NAME.NOTIFICATION_TYPE" , null);
				// getLong throws if INDEX_NUMBER is missing. That sends control to the catch
				// block, which returns whatever has been placed in finalNotification so far.
				Long indexNumber = notifyObject.getLong("NOTIFICATION_NAME.INDEX_NUMBER");
				String indexStr = indexNumber.toString();
				boolean notifyCountAvail = true;

				// A limit of 0 means no limit. Otherwise the notification is kept only while its
				// count is below the limit: limit 3 with count 2 is kept, limit 3 with count 3 is
				// skipped. Licensed users are checked against customer fields, all others against
				// lead fields.
				if(CreatorCriteriaUtil.isLicensedUser())
				{
					long customerLimit = notifyObject.getLong("NOTIFICATION_NAME.CUSTOMER_NOTIFY_LIMIT");
					long customerCount = notifyObject.getLong("NOTIFICATION_NAME.CUSTOMER_NOTIFY_COUNT");
					notifyCountAvail = customerLimit == 0 || customerLimit > customerCount;
				}
				else
				{
					long leadLimit = notifyObject.getLong("NOTIFICATION_NAME.LEAD_NOTIFY_LIMIT");
					long leadCount = notifyObject.getLong("NOTIFICATION_NAME.LEAD_NOTIFY_COUNT");
					notifyCountAvail = leadLimit == 0 || leadLimit > leadCount;
				}
				if(notifyCountAvail)
				{
					if(CREATOR_EVENT_NOTIFICATION.equalsIgnoreCase(notifyType) && !notifiedEventList.contains(indexStr))
					{
					
						String eventName = notifyObject.optString("NOTIFICATION_NAME.EVENT_NAME" , null);
						// Entries are deduplicated by NOTIFICATION_NAME. An existing English entry
						// is replaced by the later row, but a non-English entry is kept. So with
						// rows French then English, or English then French, the French row wins
						// either way.
						if(eventNotificationList.has(notifyName))
						{
							JSONObject obj = eventNotificationList.getJSONObject(notifyName);
							if(DEFAULT_LANGUAGE.equals(obj.optString("LANGUAGE" , null)))
							{
								eventNotificationList.put(notifyName , notifyObject);
							}
						}
						else
						{
							eventNotificationList.put(notifyName , notifyObject);
						}

						JSONObject eventNotifyList;
						// The caller's eventNoificationMap is changed in place. It maps eventName
						// to an object of index → {notifyName, eventName, EventDate}, and records
						// every eligible event, not only the one chosen below.
						if(eventNoificationMap.has(eventName))
						{
							eventNotifyList = eventNoificationMap.getJSONObject(eventName);
						}
						else
						{
							eventNotifyList = new JSONObject();
						}
						JSONObject eventNotify = new JSONObject();
						eventNotify.put("notifyName" , notifyName);
						eventNotify.put("eventName" , eventName);
						eventNotify.put("EventDate" , notifyObject.optString("NOTIFICATION_NAME.EVENT_DATE",null));
						eventNotifyList.put(indexStr, eventNotify);
						eventNoificationMap.put(eventName,eventNotifyList);
						

						long priority = notifyObject.getLong("NOTIFICATION_NAME.EVENT_PRIORITY");
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
						Date eventDate = dateFormat.parse(notifyObject.optString("NOTIFICATION_NAME.EVENT_DATE",null));

						// The first eligible event is always taken. After that, a higher
						// EVENT_PRIORITY wins, and on equal priority the earlier event date wins.
						// Example: priority 2 on 10-Jan, then priority 2 on 05-Jan, gives 05-Jan;
						// a later priority 3 row would replace both.
						if(priorityNotifyNme == null || (highestPriority < priority || (highestPriority == priority && eventDate.compareTo(nearestEventDate) < 0)))
						{
							highestPriority = priority;
							nearestEventDate = eventDate;
							priorityNotifyNme = notifyName;
						}
					}
					else if(CREATOR_INSTANT_NOTIFICATION.equalsIgnoreCase(notifyType) && !notifiedInstantList.contains(indexStr))
					{
						if(instantNotificationList.has(notifyName))
						{
							JSONObject obj = instantNotificationList.getJSONObject(notifyName);
							if(DEFAULT_LANGUAGE.equals(obj.optString("LANGUAGE" , null)))
							{
								instantNotificationList.put(notifyName , notifyObject);
							}
						}
						else
						{
							instantNotificationList.put(notifyName , notifyObject);
						}
					}
				}
			}
			if(priorityNotifyNme != null)
			{
				// EVENT_NOTIFICATION holds the single chosen object, namely whichever language
				// version survived deduplication under that name.
				finalNotification.put(EVENT_NOTIFICATION, eventNotificationList.getJSONObject(priorityNotifyNme));
			}
			if(instantNotificationList.length() > 0)
			{
				// INSTANT_NOTIFICATION holds an object keyed by notification name, and is added
				// only when at least one instant notification qualified.
				finalNotification.put(INSTANT_NOTIFICATION, instantNotificationList);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in notificationSegregation  ",e);
		}
		return finalNotification;

	}

	public static void updateNotifyDetails(String productName , JSONObject notifiedEvents , JSONArray instantIndexes)
	{
		try
		{
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(new String[]{NOTIFY_DETAILS_TABLE, ADS_PRODUCT_TABLE}), new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productName, 0));
			
			Criteria instantCrit = new Criteria(Column.getColumn(NOTIFY_DETAILS_TABLE, "NOTIFICATION_TYPE"), INSTANT_NOTIFICATION, 0);
			Criteria eventCrit = new Criteria(Column.getColumn(NOTIFY_DETAILS_TABLE, "NOTIFICATION_TYPE"), EVENT_NOTIFICATION, 0);
			long productId = CommonUtil.getProductId();

			// Expired rows are collected during the scan and deleted only after the iteration has
			// finished.
			ArrayList expiredEvents = new ArrayList();
			Iterator evNy = dob.getRows(NOTIFY_DETAILS_TABLE , eventCrit);
			while (evNy.hasNext())
			{
				Row eventNotify = (Row) evNy.next();
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
				Date eventExpiryDate = dateFormat.parse((String) eventNotify.get("EVENT_DATE"));
				// Formatting and re-parsing truncates the current time to midnight. An event dated
				// today compares equal and is kept; one dated yesterday compares below and is
				// deleted.
				Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
				if (eventExpiryDate.compareTo(currentDate) < 0)
				{
					expiredEvents.add(eventNotify);
				}
			}
			for (int i = 0; i < expiredEvents.size(); i++) 
			{
				dob.deleteRow((Row) expiredEvents.get(i));
			}

			// notifiedEvents is keyed by index and must carry EventDate in each value, the same
			// shape as the inner objects of eventNoificationMap. Each key becomes one
			// EVENT_NOTIFICATION row.
			if(notifiedEvents != null)
			{
				Iterator<String> it = notifiedEvents.keys();
				while(it.hasNext())
				{
					String indexNumber = it.next();
					JSONObject notifyObj = notifiedEvents.getJSONObject(indexNumber);
					Row r = new Row(NOTIFY_DETAILS_TABLE);
					r.set("PRODUCT_ID", Long.valueOf(productId));
					r.set("NOTIFICATION_INDEX", indexNumber);
					r.set("NOTIFICATION_TYPE", EVENT_NOTIFICATION);
					r.set("EVENT_DATE", notifyObj.optString("EventDate" , null));
					dob.addRow(r);
				}
			}

			// instantIndexes must not be null, because length() is called on it directly. Each
			// entry adds an INSTANT_NOTIFICATION row, which has no event date.
			if(instantIndexes.length() > 0)
			{
				for(int i=0;i<instantIndexes.length();i++)
				{
					String instantIndex = instantIndexes.optString(i , null);
					Row r = new Row(NOTIFY_DETAILS_TABLE);
					r.set("PRODUCT_ID", Long.valueOf(productId));
					r.set("NOTIFICATION_INDEX", instantIndex);
					r.set("NOTIFICATION_TYPE", INSTANT_NOTIFICATION);
					dob.addRow(r);
				}
			}

			// A single update persists the deletions and the added rows together.
			CommonUtil.getPersistence().update(dob);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in updateNotifyDetails ",e);
		}
	}

	public static void updateNotifyCount(String productName, JSONArray notifyIDs)
	{
		try
		{
			// The IDs are ORed into one filter: [5, 7] becomes
			// (INDEX_NUMBER=="5"||INDEX_NUMBER=="7"), and an empty array gives "()".
			String criteria = "(";
			for(int i=0;i<notifyIDs.length();i++)
			{
				if (i != 0) criteria += "||";
				criteria += "INDEX_NUMBER==\""+notifyIDs.optString(i, null)+"\"";
			}
			criteria += ")";
			JSONObject params = new JSONObject();
			// Sends -1 for the same count column that notificationSegregation checks: customer for
			// licensed users, lead otherwise.
			if(CreatorCriteriaUtil.isLicensedUser())
			{
				params.put("CUSTOMER_NOTIFY_COUNT" , -1);
			}
			else
			{
				params.put("LEAD_NOTIFY_COUNT" , -1);
			}
			CreatorAPIHandler.updateData("INSTA_NOTIFICATION_CREATE_NOTIFICATION_FORM", "Notification_Report", params , criteria);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in updateNotifyCount ",e);
		}
	}

	public static void disableNotifications(String type)
	{
		try
		{
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
			JSONObject disabledStatus = new JSONObject();
			for(int i=0;i<allNotifyTypes.length();i++)
			{
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
				// Entries without a parent name are never touched.
				if(!notifyObj.has("NOTIFICATION_PARENT_NAME"))
				{
					continue;
				}
				else if(type == null || notifyObj.optString("NOTIFICATION_PARENT_NAME").equalsIgnoreCase(type))
				{
					disabledStatus.put(notifyObj.optString("ID"),Boolean.FALSE);
				}
			}
			InstaNotificationHandler.updateNotificationTypeDetails(disabledStatus);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while disabling insta notifications",e);
		}
	}

	public static void setNotficationScheduleState()
	{
		try
		{
			// Nothing changes unless the current country is excluded.
			if(CountryUtil.isExcludedCountry())
			{
				String scheduleName = CommonUtil.getProductParamValue("INSTA_NOTIFICATION_SCHEDULER_NAME");
				// Uses the product-configured scheduler name if one is set, otherwise the default
				// InstaNotification.
				scheduleName = scheduleName != null ? scheduleName : SCHEDULE_NAME;
				logger.log(Level.INFO,"Disabling Event and Product Notifications");
				String definedState = CommonUtil.getProductParamValue(DISABLE_INSTA_NOTIFY_TYPE);
				// With no DISABLE_INSTA_NOTIFY_TYPE set, the whole schedule's admin status is
				// changed. EVENT or INSTANT disables only that parent's types, and any other value
				// does nothing.
				if(definedState == null)
				{
					SchedulerUtil.setTaskInputAdminStatus(scheduleName, 4);
				}

				else if(definedState.equalsIgnoreCase("EVENT"))
				{
					disableNotifications(CREATOR_EVENT_NOTIFICATION);
				}
				else if(definedState.equalsIgnoreCase("INSTANT"))
				{
					disableNotifications(CREATOR_INSTANT_NOTIFICATION);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while modifying instanotification scheduler: ",e);
		}
	}
}
