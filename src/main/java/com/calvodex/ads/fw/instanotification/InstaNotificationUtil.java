/*
 * Builds filter expressions for a remote notification server, fetches its notifications, picks
 * which ones to show, and records locally which were already shown. getNotificationUrl reads the
 * product's server URL from the persistence layer and appends a URL-encoded criteria string built
 * by getNotificationCriteria and getCountriesCriteria. processCreatorURL performs the HTTP calls
 * and returns the body text. notificationSegregation filters the returned list against locally
 * stored indexes and send limits; updateNotifyDetails and updateNotifyCount then record the shown
 * items locally and on the server. The remaining methods turn types or the schedule off for
 * excluded countries, and each method logs exceptions at INFO instead of throwing.
 */
package com.calvodex.ads.fw.instanotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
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
    private static final String NOTIFY_SERVER_TABLE = "ADSNotificationServerDetails", NOTIFY_TYPES_TABLE = "ADSNotificationTypes";
    public static final String NOTIFY_DETAILS_TABLE = "ADSNotificationDetails";
    /**
     * The upper-case names are the type keys used in local rows and in the result of
     * notificationSegregation, while the spaced names are the values the server and the type list
     * carry in NOTIFICATION_TYPE and NOTIFICATION_PARENT_NAME.
     */
    public static final String ADS_PRODUCT_TABLE = "ADSProducts", ADS_PRODUCT_NAME = "PRODUCT_NAME", EVENT_NOTIFICATION = "EVENT_NOTIFICATION", INSTANT_NOTIFICATION = "INSTANT_NOTIFICATION", CREATOR_EVENT_NOTIFICATION = "Event Notification", CREATOR_INSTANT_NOTIFICATION = "Instant Notification";
    private static final String DEFAULT_LANGUAGE = "English";
    private static final String DEFAULT_ALL_PRODUCTS = "All";
    private static final String DEFAULT_ALL_COUNTRIES = "ALL";
    /**
     * Fallback schedule name, used when the product parameter INSTA_NOTIFICATION_SCHEDULER_NAME is
     * not set.
     */
    public static final String SCHEDULE_NAME = "InstaNotification";
    /**
     * Product parameter read by setNotficationScheduleState; "EVENT" and "INSTANT" each select one
     * kind to disable.
     */
    public static final String DISABLE_INSTA_NOTIFY_TYPE = "DISABLE_INSTA_NOTIFY_TYPE";
    
    /**
     * Sends a GET or POST with no request body through the proxy-aware opener and returns the
     * whole response body as one string. If the DENY_INTERNET_ACCESS system property equals "true"
     * in any case, it returns the key "ads.creator.access.restricted" without a network call. On
     * any exception it returns "".
     */
    public static String processCreatorURL (String creatorURL , boolean isGet) {
        String response = "";
        BufferedReader rd = null;
        try {
            if (System.getProperty("DENY_INTERNET_ACCESS").equalsIgnoreCase("true")) {
                  return "ads.creator.access.restricted";
            }
            URL url = new URL (creatorURL);

            HttpURLConnection conn = ADSURLConnection.openADSURLConnectionWithProxy(url, true);
            if (isGet) conn.setRequestMethod("GET");
            else conn.setRequestMethod("POST");

            int responseCode = conn.getResponseCode();
            // Non-2xx responses are read from the error stream, so the server's error text is
            // still returned and logged, because HttpURLConnection.getInputStream throws for 4xx
            // and 5xx codes.
            InputStream stream = responseCode >= 200 && responseCode < 300 ? conn.getInputStream() : conn.getErrorStream();
            rd = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuilder result = new StringBuilder("");
            // readLine drops line terminators, so a multi-line body comes back joined with no
            // separators.
            while ((line = rd.readLine()) != null) {
                    result.append(line);
            }
            response = result.toString();
            logger.log(Level.FINE,"response is "+response);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in processCreatorURL ",e);
        } finally {
            // Close failures are only printed and do not change the returned response.
            if (rd != null) {
            try {
                    rd.close();
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }
        }
        return response;
    }

    /**
     * Only entries that have a parent name and IS_ENABLED true contribute. Entries whose parent is
     * "Instant Notification" (any case) go into the instant part, and all other parents go into
     * the event part. Each part ORs its subtypes under one type clause; for instant subtypes A and
     * B the result is ((TYPE=="Instant Notification") && ((SUB_TYPE=="A")|| (SUB_TYPE=="B")) &&
     * countries ). Returns "" when nothing qualifies. Event parts are also filtered by date and
     * region, and instant parts by the country criteria.
     */
    private static String getNotificationCriteria (String countryCode) {
        String eventCriteria = "", instantCriteria = "";
        try {
            JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
            for (int i=0; i<allNotifyTypes.length(); i++) {
                JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
                if (notifyObj.has("NOTIFICATION_PARENT_NAME") && notifyObj.getBoolean("IS_ENABLED")) {
                    String typeName = notifyObj.optString("NOTIFICATION_NAME",null);
                    String parentNotification = notifyObj.optString("NOTIFICATION_PARENT_NAME",null);
                    if (CREATOR_INSTANT_NOTIFICATION.equalsIgnoreCase(parentNotification)) {
                        // The first subtype of a kind opens the type clause and leaves two
                        // brackets open; each later subtype only appends an OR term, so the
                        // closing text added below must close exactly those two.
                        if ("".equals(instantCriteria)) instantCriteria += "((NOTIFICATION_NAME.NOTIFICATION_TYPE ==\""+CREATOR_INSTANT_NOTIFICATION+"\") && ((NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
                        else instantCriteria += "|| (NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
                    }
                    else {
                        if ("".equals(eventCriteria)) eventCriteria += "((NOTIFICATION_NAME.NOTIFICATION_TYPE ==\""+CREATOR_EVENT_NOTIFICATION+"\") && ((NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
                        else eventCriteria += "|| (NOTIFICATION_NAME.NOTIFICATION_SUB_TYPE == \""+typeName+"\")";
                    }
                }
            }
            // Computed once but used only in the instant part; the event part filters on
            // REGIONAL_COUNTRY_VALUES instead.
            String countryCriteria = getCountriesCriteria();
            if (!"".equals(eventCriteria)) {
                // Dates go to the server as text in dd-MMM-yyyy form, with the month abbreviation
                // taken from the JVM's default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                String currentDate = dateFormat.format(new Date());
                // Keeps event notifications whose display window contains today and whose event
                // day is today or later.
                String dateCrit = "(NOTIFICATION_NAME.NOTIFICATION_START_DATE <=\""+currentDate+"\" && NOTIFICATION_NAME.NOTIFICATION_END_DATE>=\""+currentDate+"\" && NOTIFICATION_NAME.EVENT_DATE>=\""+currentDate+"\" )";
                // With an empty countryCode only entries marked "ALL" match; otherwise entries
                // whose region list contains the code also match. Both branches of the ternary
                // supply the bracket that closes this clause.
                String locationCrit = "(NOTIFICATION_NAME.REGIONAL_COUNTRY_VALUES==\""+DEFAULT_ALL_COUNTRIES+"\" "+("".equals(countryCode)? ")" : "||NOTIFICATION_NAME.REGIONAL_COUNTRY_VALUES.contains(\""+countryCode+"\"))");
                eventCriteria += ") && "+dateCrit+" && "+locationCrit+" )";
                // When both kinds exist, the instant part, which still has its two brackets open,
                // has its subtype bracket closed before the country criteria, so the country rule
                // applies to every subtype, and is then ORed with the finished event part.
                // The bracket counts in the pieces built above depend on each other, so change
                // them together.
                instantCriteria = instantCriteria.length() > 0 ? "( " +instantCriteria+") && "+countryCriteria+ ") || "+eventCriteria +" )" : eventCriteria;
            } else {
                // When there are only instant types, the two open brackets are closed here around
                // the country criteria.
                if (!"".equals(instantCriteria)) {
                    instantCriteria += ") && "+countryCriteria+ " )";
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getNotificationCriteria ",e);
        }
        return instantCriteria;
    }
    
    /**
     * Returns ((INCLUDED=="ALL" || INCLUDED contains LOCALE [|| INCLUDED contains COUNTRY]) &&
     * (!EXCLUDED contains LOCALE [&& !EXCLUDED contains COUNTRY])), with both values upper-cased.
     * A locale string such as en_US is matched as EN_US. The bracketed country terms appear only
     * when the location details have countryName. Returns "" if any step throws.
     */
    public static String getCountriesCriteria() {
        String cri =  "";
        try {
            JSONObject locationDetails = CountryUtil.getLocationDetails();
            String country = locationDetails.has("countryName") ? locationDetails.optString("countryName").toUpperCase() : null;
            String productLocale = I18NUtil.getProductLocale().toString().toUpperCase();
            String incudedCri = country!=null?" || NOTIFICATION_NAME.INCLUDED_COUNTRIES.contains(\""+country+"\")":"";
            String excludedCri = country!=null?" && !NOTIFICATION_NAME.EXCLUDED_COUNTRIES.contains(\""+country+"\")":"";

            String localeIncludedCriteria = "(NOTIFICATION_NAME.INCLUDED_COUNTRIES==\""+DEFAULT_ALL_COUNTRIES+"\" || NOTIFICATION_NAME.INCLUDED_COUNTRIES.contains(\""+productLocale+"\")"+incudedCri+")";
            String localeExcludedCriteria = "(!NOTIFICATION_NAME.EXCLUDED_COUNTRIES.contains(\""+productLocale+"\")"+excludedCri+")";
            String localeCriteria = localeIncludedCriteria + " && " + localeExcludedCriteria;
            cri = "(" + localeCriteria + ")";
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while getCountriesCriteria: ",e);
        }
        return(cri);
    }
    
    /**
     * Builds the notification server URL with a criteria query parameter that filters by product
     * (or All), enabled types, language (or English), and registered admin mail (or All). Returns
     * null if building fails partway.
     */
    public static String getNotificationUrl (JSONObject productDetails,JSONObject locationDetails) {
        String url = null;
        try {
            // Joins the server-details table with the product table, matching on the product name
            // passed in productDetails.
            DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(NOTIFY_SERVER_TABLE,ADS_PRODUCT_TABLE), new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productDetails.optString("productName",null), QueryConstants.EQUAL));
            Row r = dob.getFirstRow(NOTIFY_SERVER_TABLE);
            // The criteria is appended with "&", so the stored SERVER_URL must already contain a
            // query part.
            url = (String) r.get("SERVER_URL");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String currentDate = dateFormat.format(new Date());
            // A missing countryCode becomes "", which limits event notifications to region "ALL".
            String country = locationDetails.optString("countryCode","");
            String productCrit = "( NOTIFICATION_NAME.PRODUCT_NAME==\""+productDetails.optString("productName",null)+"\" || NOTIFICATION_NAME.PRODUCT_NAME==\""+DEFAULT_ALL_PRODUCTS+"\" )";
            String langCrit = "(LANGUAGE==\""+productDetails.optString("language",null)+"\" || LANGUAGE==\""+DEFAULT_LANGUAGE+"\")";
            String notifyCriteria = getNotificationCriteria(country);
            String userCriteria = "(NOTIFICATION_NAME.REGISTERED_USERS==\"All\"";
            // adminMail is split on commas, trimmed, and blank pieces are skipped, so "p, ,q" adds
            // contains terms for p and q only; the "All" term always stays.
            String[] toAddress =  productDetails.optString("adminMail",null).split(",");
            for (int i=0;i<toAddress.length;i++) {
                String address = toAddress[i].trim();
                if (address.length() > 0) userCriteria += " || NOTIFICATION_NAME.REGISTERED_USERS.contains(\""+address+"\")";
            }
            userCriteria += " )";
            String criteria = "("+productCrit+" && "+notifyCriteria+" && "+langCrit+" && "+userCriteria+" )";
            // Encoding as UTF-8 keeps the quotes, spaces and operators of the expression intact
            // inside one query parameter.
            url = url + "&criteria="+URLEncoder.encode(criteria, "UTF-8");
            logger.log(Level.FINE,"Notification Criteria URL :"+url);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in getNotificationUrl ",e);
            logger.log(Level.INFO,"Error in building creator URL ");
            url = null;
        }
        return url;
    }
    
    /**
     * Returns at most two keys: EVENT_NOTIFICATION with the single chosen event object, and
     * INSTANT_NOTIFICATION with a name-to-object map of instant ones; a kind with no candidates is
     * left out. Items whose index is already stored for this product, or whose send limit is used
     * up, are skipped. eventNoificationMap is filled in place with eventName → {index →
     * {notifyName, eventName, EventDate}}, the shape updateNotifyDetails later reads.
     */
    public static JSONObject notificationSegregation (String productName,String language, JSONArray availableList,JSONObject eventNoificationMap) {
        JSONObject finalNotification = new JSONObject();
        try {
            Date nearestEventDate = null;
            long highestPriority = 0;
            String priorityNotifyNme = null;
            DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(NOTIFY_DETAILS_TABLE,ADS_PRODUCT_TABLE), new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productName, QueryConstants.EQUAL));
            Iterator iterator = dob.getRows(NOTIFY_DETAILS_TABLE);
            ArrayList<String> notifiedEventList = new ArrayList<>();
            ArrayList<String> notifiedInstantList = new ArrayList<>();
            
            // Stored indexes are split by type: rows typed INSTANT_NOTIFICATION go to the instant
            // list, and every other type counts as an event.
            while (iterator.hasNext()) {
                Row notifyRow = (Row) iterator.next();
                String notifyType = (String) notifyRow.get("NOTIFICATION_TYPE");
                if (INSTANT_NOTIFICATION.equalsIgnoreCase(notifyType)) notifiedInstantList.add((String) notifyRow.get("NOTIFICATION_INDEX"));
                else notifiedEventList.add((String) notifyRow.get("NOTIFICATION_INDEX"));
            }
            JSONObject eventNotificationList = new JSONObject();
            JSONObject instantNotificationList = new JSONObject();
            
            for(int i=0;i<availableList.length();i++) {
                JSONObject notifyObject = availableList.getJSONObject(i);
                String notifyName = notifyObject.optString("NOTIFICATION_NAME",null);
                String notifyType = notifyObject.optString("NOTIFICATION_NAME.NOTIFICATION_TYPE",null);
                Long indexNumber = notifyObject.getLong("NOTIFICATION_NAME.INDEX_NUMBER");
                // Indexes are compared as decimal strings, so stored NOTIFICATION_INDEX values
                // must use the same plain form, such as "12".
                String indexStr = indexNumber.toString();
                boolean notifyCountAvail = true;
                String licenseTypeCode = LicenseManager.getLicenseCode();
                // License code "R" checks the customer counters and any other code checks the lead
                // counters. A limit of 0 means no limit; otherwise the count must be below it, so
                // limit 3 with count 3 is skipped and limit 0 with count 9 is kept.
                if ("R".equals(licenseTypeCode)) {
                    long customerLimit = notifyObject.getLong("NOTIFICATION_NAME.CUSTOMER_NOTIFY_LIMIT");
                    long customerCount = notifyObject.getLong("NOTIFICATION_NAME.CUSTOMER_NOTIFY_COUNT");
                    notifyCountAvail = customerLimit == 0 || customerLimit > customerCount;
                }
                else {
                    long leadLimit = notifyObject.getLong("NOTIFICATION_NAME.LEAD_NOTIFY_LIMIT");
                    long leadCount = notifyObject.getLong("NOTIFICATION_NAME.LEAD_NOTIFY_COUNT");
                    notifyCountAvail = leadLimit == 0 || leadLimit > leadCount;
                }
                if (notifyCountAvail) {
                    if (CREATOR_EVENT_NOTIFICATION.equalsIgnoreCase(notifyType) && !notifiedEventList.contains(indexStr)) {
                        String eventName = notifyObject.optString("NOTIFICATION_NAME.EVENT_NAME",null);
                        // For a repeated name, the stored object is replaced only when its
                        // LANGUAGE is English, so a localized variant, once stored, is kept over
                        // an English one that comes later.
                        if (eventNotificationList.has(notifyName)) {
                            JSONObject obj = eventNotificationList.getJSONObject(notifyName);
                            if (DEFAULT_LANGUAGE.equals(obj.optString("LANGUAGE",null))) eventNotificationList.put(notifyName, notifyObject);
                        } else     eventNotificationList.put(notifyName, notifyObject);
                        JSONObject eventNotifyList ;
                        
                        if(eventNoificationMap.has(eventName)) {
                            eventNotifyList = eventNoificationMap.getJSONObject(eventName);
                        }
                        else {
                            eventNotifyList = new JSONObject();
                        }
                        JSONObject eventNotify = new JSONObject();
                        eventNotify.put("notifyName", notifyName);
                        eventNotify.put("eventName", eventName);
                        eventNotify.put("EventDate", notifyObject.optString("NOTIFICATION_NAME.EVENT_DATE",null));
                        eventNotifyList.put(indexStr,eventNotify);
                        eventNoificationMap.put(eventName,eventNotifyList);
                        long priority = notifyObject.getLong("NOTIFICATION_NAME.EVENT_PRIORITY");
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                        Date eventDate = dateFormat.parse(notifyObject.optString("NOTIFICATION_NAME.EVENT_DATE",null));
                        // The first candidate is always taken; after that a higher EVENT_PRIORITY
                        // wins, and an equal priority wins only with an earlier event date.
                        // nearestEventDate is null only while priorityNotifyNme is null, so the
                        // short-circuit keeps compareTo from getting null.
                        if (priorityNotifyNme == null || highestPriority < priority || (highestPriority == priority && eventDate.compareTo(nearestEventDate) < 0)) {
                            highestPriority = priority;
                            nearestEventDate = eventDate;
                            priorityNotifyNme = notifyName;
                        }
                    }
                    else if (CREATOR_INSTANT_NOTIFICATION.equalsIgnoreCase(notifyType) && !notifiedInstantList.contains(indexStr)) {
                        if (instantNotificationList.has(notifyName)) {
                            JSONObject obj = instantNotificationList.getJSONObject(notifyName);
                            if (DEFAULT_LANGUAGE.equals(obj.optString("LANGUAGE",null))) instantNotificationList.put(notifyName, notifyObject);
                        } else instantNotificationList.put(notifyName, notifyObject);
                    }
                }
            }
            // Looks up the stored object by the chosen name, which after the language rule may be
            // a different variant than the one that won on priority.
            if (priorityNotifyNme != null) finalNotification.put(EVENT_NOTIFICATION, eventNotificationList.getJSONObject(priorityNotifyNme));
            if (instantNotificationList.length() > 0) finalNotification.put(INSTANT_NOTIFICATION, instantNotificationList);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in notificationSegregation  ",e);
        }
        
        return finalNotification;
    }
    
    /**
     * Loads this product's rows and deletes EVENT rows whose event date is before today. It then
     * adds one EVENT row for each key of notifiedEvents, taking its date from EventDate, and one
     * INSTANT row for each entry of instantIndexes. New rows take PRODUCT_ID from
     * CommonUtil.getProductId rather than from productName. notifiedEvents may be null.
     */
    public static void updateNotifyDetails (String productName,JSONObject notifiedEvents, JSONArray instantIndexes) {
        try {
            DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(NOTIFY_DETAILS_TABLE,ADS_PRODUCT_TABLE), new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productName, QueryConstants.EQUAL));
            Criteria instantCrit = new Criteria(Column.getColumn(NOTIFY_DETAILS_TABLE, "NOTIFICATION_TYPE"), INSTANT_NOTIFICATION, QueryConstants.EQUAL);
            Criteria eventCrit = new Criteria(Column.getColumn(NOTIFY_DETAILS_TABLE, "NOTIFICATION_TYPE"), EVENT_NOTIFICATION, QueryConstants.EQUAL);
            Row r ;
            Iterator evNy;
            long productId = CommonUtil.getProductId();
            // Expired rows are gathered first and removed only after the iterator finishes, which
            // keeps deletion out of the iteration.
            ArrayList expiredEvents = new ArrayList();
            evNy = dob.getRows(NOTIFY_DETAILS_TABLE,eventCrit);
            while (evNy.hasNext()) {
                Row eventNotify = (Row) evNy.next();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                Date eventExpiryDate = dateFormat.parse((String) eventNotify.get("EVENT_DATE"));
                // Formatting and then parsing today drops the time of day, so an event dated today
                // is not treated as expired.
                Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
                if (eventExpiryDate.compareTo(currentDate) < 0) expiredEvents.add(eventNotify);
            }
            for (int i=0;i<expiredEvents.size();i++) {
                dob.deleteRow((Row) expiredEvents.get(i));
            }
            
            if (notifiedEvents != null) {
                Iterator it = notifiedEvents.keys();
                while (it.hasNext()) {
                    String indexNumber  = (String) it.next();
                    JSONObject notifyObj = notifiedEvents.getJSONObject(indexNumber);
                    r = new Row(NOTIFY_DETAILS_TABLE);
                    r.set("PRODUCT_ID",productId );
                    r.set("NOTIFICATION_INDEX", indexNumber);
                    r.set("NOTIFICATION_TYPE", EVENT_NOTIFICATION);
                    r.set("EVENT_DATE", notifyObj.optString("EventDate",null));
                    dob.addRow(r);
                }
            }
            if (instantIndexes.length() > 0) {
                for (int i=0;i<instantIndexes.length();i++) {
                    String instantIndex = instantIndexes.optString(i,null);
                    r = new Row(NOTIFY_DETAILS_TABLE);
                    r.set("PRODUCT_ID",productId );
                    r.set("NOTIFICATION_INDEX", instantIndex);
                    r.set("NOTIFICATION_TYPE", INSTANT_NOTIFICATION);
                    dob.addRow(r);
                }
            }
            // A single update writes the deletions and the new rows together.
            CommonUtil.getPersistence().update(dob);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in updateNotifyDetails ",e);
        }
    }
    
    /**
     * Builds a criteria string such as (INDEX_NUMBER=="7"||INDEX_NUMBER=="9") for IDs 7 and 9; an
     * empty array gives "()". It appends this to the stored UPDATE_URL and adds -1 for the counter
     * that matches the license code, customer for "R" and lead otherwise. The request is sent as a
     * POST and its response is only logged.
     */
    public static void updateNotifyCount (String productName,JSONArray notifyIDs) {
        try {
            String url = null;
            DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(NOTIFY_SERVER_TABLE,ADS_PRODUCT_TABLE), new Criteria(Column.getColumn(ADS_PRODUCT_TABLE, ADS_PRODUCT_NAME), productName, QueryConstants.EQUAL));
            Row r = dob.getFirstRow(NOTIFY_SERVER_TABLE);
            url = (String) r.get("UPDATE_URL");
            String criteria = "(";
            for (int i=0;i<notifyIDs.length();i++) {
                if (i != 0) criteria+="||";
                criteria+="INDEX_NUMBER==\""+notifyIDs.optString(i,null)+"\"";
            }
            criteria += ")";
            url = url + "&criteria="+URLEncoder.encode(criteria);
            if ("R".equals(LicenseManager.getLicenseCode())) url = url + "&CUSTOMER_NOTIFY_COUNT=-1";
            else url = url + "&LEAD_NOTIFY_COUNT=-1";
            logger.log(Level.INFO,"Response is"+processCreatorURL(url, false));
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in updateNotifyCount ",e);
        }
    }

    /**
     * A null type selects every entry that has a parent name; otherwise only entries whose parent
     * matches, ignoring case, are selected. Each selected ID is mapped to false, and the map is
     * passed to the handler in one call, even when it is empty.
     */
    public static void disableNotifications(String type){
        try {
           JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
           JSONObject disabledStatus = new JSONObject();
           for (int i=0;i<allNotifyTypes.length();i++) {
               JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
               if (notifyObj.has("NOTIFICATION_PARENT_NAME") && (type == null || notifyObj.optString("NOTIFICATION_PARENT_NAME").equalsIgnoreCase(type))) {
                   disabledStatus.put(notifyObj.optString("ID"), Boolean.FALSE); 
               }
           }
           InstaNotificationHandler.updateNotificationTypeDetails(disabledStatus);
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while disabling insta notifications", e);
        }
    }

    /**
     * Does nothing unless the current country is excluded. If DISABLE_INSTA_NOTIFY_TYPE is unset,
     * it passes status 4 for the whole schedule; "EVENT" or "INSTANT" disables only that kind of
     * type instead, and any other value changes nothing.
     */
    public static void setNotficationScheduleState() {
        try {
            if (CountryUtil.isExcludedCountry()) {
                String scheduleName = CommonUtil.getProductParamValue("INSTA_NOTIFICATION_SCHEDULER_NAME");
                // Falls back to SCHEDULE_NAME when the product has no scheduler name parameter.
                scheduleName = scheduleName != null ? scheduleName : SCHEDULE_NAME ;
                logger.log(Level.INFO, "Disabling Event and Product Notifications");
                String definedState = CommonUtil.getProductParamValue(DISABLE_INSTA_NOTIFY_TYPE);
                if(definedState == null){
                    SchedulerUtil.setTaskInputAdminStatus(scheduleName, 4);
                }
                else if(definedState.equalsIgnoreCase("EVENT")){                                                         //No I18N 
                    disableNotifications(CREATOR_EVENT_NOTIFICATION);
                }
                else if(definedState.equalsIgnoreCase("INSTANT")){                                                        //No I18N 
                    disableNotifications(CREATOR_INSTANT_NOTIFICATION);
                }
            }
        }catch (Exception e) {
            logger.log(Level.INFO, "Exception while modifying instanotification scheduler: ", e);
        }
    }

}
