/*
 * Checks a remote notification service for messages meant for this product, emails the admin, and
 * records what was sent; static helpers also list and toggle rows of the notification types table.
 * The constructor loads mail settings, the admin locale and location details into instance fields.
 * isNotificationAvailable uses these to fetch the available list and keeps it in availableList.
 * sendNotification reads that list, so it has to be called after a successful availability check,
 * or it works on an empty array. Every failure is logged at INFO and swallowed, never thrown.
 */
package com.calvodex.ads.fw.instanotification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NInterface;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstaNotificationHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Used in three roles: as the base table, under two aliases for the self join in
     * getAllNotificationTypes, and as the table loaded and written back in
     * updateNotificationTypeDetails.
     */
    private static final String NOTIFY_TYPES_TABLE = "ADSNotificationTypes";

    /**
     * Stays null if getMailSettings throws. isNotificationAvailable checks for this. sendMail does
     * not, so it ends in its catch and returns false.
     */
    JSONObject mailSettings = null;
    /**
     * Starts as an empty array and is replaced only by isNotificationAvailable. It is replaced
     * even when the response holds an empty form list.
     */
    JSONArray availableList = new JSONArray();
    String productName = null;
    /**
     * Holds only the countryCode and countryName keys that the location lookup actually returned.
     */
    JSONObject locationDetails = new JSONObject();
    /**
     * These two defaults remain whenever the I18N lookup in setProductParams fails.
     */
    String language = "English";
    Locale locale = new Locale("en", "US");

    /**
     * If loading mail settings throws, setProductParams is skipped, so productName stays null and
     * language and locale keep their defaults.
     */
    public InstaNotificationHandler() 
    {
        
        try 
        {
            mailSettings = MailHandler.getMailSettings();
            setProductParams();
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception in InstaNotificationHandler constructor ", e); 
        }   
    }

    private void setProductParams() 
    {
        
        productName = CommonUtil.getProductName();
        try 
        {
            // With no configured class name the default I18N instance is used. Otherwise the named
            // class is loaded by reflection.
            String className = CommonUtil.getProductParamValue("I18N_CLASS_NAME");
            I18NInterface i18nObject = null;
            if (className == null) 
            {
                i18nObject = I18N.getInstance();
            }
            else 
            {
                Class cls = Class.forName(className);
                
                // A static no-argument getInstance is tried first. If lookup or invocation fails,
                // the no-argument constructor is used instead. A missing class or a wrong type
                // reaches the outer catch and keeps the English defaults.
                try {
                    Method method = cls.getMethod("getInstance");
                    i18nObject = (I18NInterface) method.invoke(null);
                }
                catch (Exception e) 
                {
                    i18nObject = (I18NInterface) cls.newInstance();
                }

            }
            
            locale = i18nObject.getAdminLocale();
            // The language name is rendered in English whatever the admin locale is; a French
            // admin locale, for example, gives "French". It is sent to the service as the
            // language.
            language = locale.getDisplayLanguage(new Locale("en", "US"));
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception in getting default admin Language  ", e);
        }
        
        // This call sits outside a try. Only the key copying below is guarded.
        JSONObject retrievedDetail = CountryUtil.getLocationDetails(); 
        try 
        {
            //copy only the location keys that are present
            if(retrievedDetail.has("countryCode"))
            {
                locationDetails.put("countryCode",retrievedDetail.getString("countryCode"));
            }

            if(retrievedDetail.has("countryName"))
            {
                locationDetails.put("countryName",retrievedDetail.getString("countryName"));
            }
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception in setProductParams  ", e);
        }
    }

    /**
     * Returns true only when an admin mail address is configured and the service response holds a
     * non-empty Notification_Language_Form array. As a side effect it stores that array for
     * sendNotification.
     */
    public boolean isNotificationAvailable() 
    {
    
        boolean isNotifyAvail = false;
        try {
            if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) 
            {   
                JSONObject productDetails = new JSONObject();
                productDetails.put("productName", productName);
                productDetails.put("language", language);
                productDetails.put("adminMail", mailSettings.getString("ADMIN_MAIL_ID"));

                // The product name, language and admin address, together with the location keys,
                // are passed to build the URL, and "&raw=true" is appended to the result.
                String creatorURL = InstaNotificationUtil.getNotificationUrl(productDetails, locationDetails)+"&raw=true";
                logger.log(Level.FINE, "creatorURL is "+creatorURL);
                String response = InstaNotificationUtil.processCreatorURL(creatorURL,true);
                // A response that is not a JSON object throws here, and the catch turns that into
                // false.
                JSONObject notificationDetails = new JSONObject(response);
                if (notificationDetails.has("Notification_Language_Form")) 
                {
                    availableList = notificationDetails.getJSONArray("Notification_Language_Form");
                    if (availableList.length() > 0) 
                    {
                        isNotifyAvail = true;
                    }
                }
                
            }
            else
            {
                logger.log(Level.INFO, "Insta Notification failed because Admin Mail is not configured ");
            }
        } 
        catch (Exception e) 
        {
            isNotifyAvail = false;
            logger.log(Level.INFO, "Exception in isNotificationAvailable ", e);
        }
        return isNotifyAvail;
    }

    /**
     * Chooses between an event mail, a combined event mail and a single instant mail. It then
     * records sent indexes through InstaNotificationUtil. eventNoificationMap is passed in empty
     * and is read at the end by event name.
     */
    public void sendNotification() 
    {   
        String lastNotifyEvent = null;
        try 
        {
            JSONObject eventNoificationMap = new JSONObject();
            JSONObject finalNotification = InstaNotificationUtil.notificationSegregation(productName, language,
                    availableList, eventNoificationMap);
            
            // notifiedIndexes collects every index mailed, for the count update. instantIndexes
            // collects only instant indexes, for updateNotifyDetails.
            JSONArray notifiedIndexes = new JSONArray();
            JSONArray instantIndexes = new JSONArray();

            // getting the already notified details
            DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList("ADSNotificationDetails","ADSProducts"), 
                new Criteria(Column.getColumn("ADSProducts","PRODUCT_NAME"), productName, QueryConstants.EQUAL));
            
            // Keys are the NOTIFICATION_INDEX values already recorded for this product. The null
            // check below allows for no object at all.
            JSONObject notifiedIDs = JSONUtil.getTableDataAsJSON(dataObject, "ADSNotificationDetails","NOTIFICATION_INDEX");

            boolean isCombined =false;
            boolean hasInstant = finalNotification.has("INSTANT_NOTIFICATION");
            
            if(finalNotification.has("EVENT_NOTIFICATION")) 
            {
                JSONObject eventObject = finalNotification.getJSONObject("EVENT_NOTIFICATION");
                // An event counts as combined when its MAPPING_IDS is non-empty. A combined mail
                // covers the mapped instant notifications as well.
                isCombined = !(eventObject.optString("MAPPING_IDS").equals(""));
                // COMBINED_SUBJECT is used only when combined and non-empty, otherwise
                // MAIL_SUBJECT. The content switches to COMBINED_MAIL_CONTENT whenever the event
                // is combined.
                String eventSubject = isCombined && !eventObject.optString("COMBINED_SUBJECT").equals("")?
                                        eventObject.getString("COMBINED_SUBJECT") : eventObject.getString("MAIL_SUBJECT");
                String eventContent = isCombined? eventObject.getString("COMBINED_MAIL_CONTENT") : eventObject.getString("MAIL_CONTENT");
                String notifiedIndex = eventObject.getString("NOTIFICATION_NAME.INDEX_NUMBER");
                
                // send the mail as Event or combined
                logger.log(Level.INFO, "Event Notification");
                // A plain event is mailed only when no instant notifications exist. With
                // isCombined false and hasInstant true, this block is skipped, and only the
                // instant branch below sends mail.
                if( ( isCombined || !hasInstant ) && sendMail(eventSubject,eventContent)) 
                { 
                    notifiedIndexes.put(notifiedIndex);
                    lastNotifyEvent = eventObject.getString("NOTIFICATION_NAME.EVENT_NAME");
                    if(isCombined) 
                    {
                        // Splits on commas with any surrounding spaces, so "12 , 15,18" gives 12,
                        // 15 and 18. IDs already recorded are skipped so they are not counted
                        // twice.
                        String[] mappedIDs = eventObject.getString("MAPPING_IDS").split("\\s*,\\s*");
                        for (String instantID : mappedIDs) 
                        {
                            if(notifiedIDs == null || !notifiedIDs.has(instantID)) 
                            {
                                notifiedIndexes.put(instantID);
                                instantIndexes.put(instantID);
                            }
                        }
                    }
                }
            }

            // send the mail as INSTANT when no combined mail was sent
            if( hasInstant && !isCombined) 
            {
                JSONObject finalInstantNotify = finalNotification.getJSONObject("INSTANT_NOTIFICATION");
                Iterator nameItr = finalInstantNotify.keys();
                // The loop keeps the entry with the largest index. For indexes 3, 7 and 5, only
                // the subject and content of 7 are mailed and recorded.
                Long latestInstant = 0L;
                String instaSubject="", instaContent="";
                while(nameItr.hasNext()) 
                {   
                    JSONObject instantObject = finalInstantNotify.getJSONObject((String)nameItr.next());
                    String instantIndex = instantObject.getString("NOTIFICATION_NAME.INDEX_NUMBER");
                    if(Long.valueOf(instantIndex) > latestInstant) 
                    {
                        latestInstant = Long.valueOf(instantIndex);
                        instaSubject = instantObject.getString("MAIL_SUBJECT");
                        instaContent = instantObject.getString("MAIL_CONTENT");
                    }
                    // Logged once per instant entry, not once per mail.
                    logger.log(Level.INFO, "Instant Notification");
                }
                
                // send the mail for index with highest number
                if(sendMail(instaSubject, instaContent)) 
                {
                    // Recorded as a Long, while event and mapped indexes are stored as strings.
                    notifiedIndexes.put(latestInstant);
                    instantIndexes.put(latestInstant);
                }
            }

            // The notify count is updated only when at least one mail went out.
            if(notifiedIndexes.length() > 0) 
            {
                //updating all the notified indexes
                InstaNotificationUtil.updateNotifyCount(productName, notifiedIndexes);
            }
            else 
            {
                logger.log(Level.INFO, "Available Notifications are already notified ");
            }

            // Runs even when nothing was mailed. lastNotifyEvent stays null unless an event or
            // combined mail was sent.
            InstaNotificationUtil.updateNotifyDetails(productName, eventNoificationMap.optJSONObject(lastNotifyEvent), instantIndexes);
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception in sendNotification ", e);
        }
    }

    /**
     * Returns true only when MailAction.sendMail returns without throwing. A missing FROM_MAIL_ID
     * or ADMIN_MAIL_ID, or null mailSettings, ends in the catch and returns false. The mail goes
     * to the admin address as HTML.
     */
    private boolean sendMail(String subject, String message) 
    {
        boolean isSend = false;
        try 
        {
            JSONObject settings = new JSONObject();
            settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
            settings.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
            settings.put("SUBJECT", subject);
            settings.put("MESSAGE", message);
            settings.put("ENABLE_HTML_FORMAT", true);
            MailAction.sendMail(settings);
            isSend = true;
            logger.log(Level.INFO, "Mail sent to "+mailSettings.getString("ADMIN_MAIL_ID"));
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception in  sendMail ", e);
        }
        return isSend;
    }


    /*
     * Method to get Notification Types for listing  
     */
    public static JSONArray getAllNotificationTypes()   
    {
        // Left-joins the table to itself on PARENT_ID equal to NOTIFICATION_ID to fetch each
        // type's parent name, and returns the types sorted by ascending ID. On an exception the
        // rows read so far are returned.
        JSONArray allNotifyTypes = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try 
        {   
            SelectQuery query = new SelectQueryImpl(Table.getTable(NOTIFY_TYPES_TABLE, "NOTIFICATION_TYPES_TABLE"));
            query.addJoin(new Join(Table.getTable(NOTIFY_TYPES_TABLE, "NOTIFICATION_TYPES_TABLE"),
                    Table.getTable(NOTIFY_TYPES_TABLE, "NOTIFICATION_PARENT_TABLE"), new String[]{"PARENT_ID"},
                    new String[]{"NOTIFICATION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "NOTIFICATION_ID"));
            query.addSelectColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "NOTIFICATION_NAME"));
            query.addSelectColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "IS_ENABLED"));
            // The parent's NOTIFICATION_NAME is aliased so it does not clash with the child column
            // of the same name in the data set.
            query.addSelectColumn(Column.getColumn("NOTIFICATION_PARENT_TABLE", "NOTIFICATION_NAME", "NOTIFICATION_PARENT_NAME"));
            query.addSortColumn(new SortColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "NOTIFICATION_ID"), true));
        
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) 
            {
                JSONObject notifyObj = new JSONObject();
                Long notifyId = dataSet.getAsLong("NOTIFICATION_ID");

                notifyObj.put("ID", notifyId);
                notifyObj.put("DISPLAY_TEXT", dataSet.getAsString("DISPLAY_NAME"));
                notifyObj.put("NOTIFICATION_NAME", dataSet.getAsString("NOTIFICATION_NAME"));
                notifyObj.put("IS_ENABLED", dataSet.getAsBoolean("IS_ENABLED"));
                String parentNotification = dataSet.getAsString("NOTIFICATION_PARENT_NAME"); 
                
                // Types without a parent get a null from the left join, and the key is left out
                // rather than set to null.
                if(parentNotification != null)
                {
                    notifyObj.put("NOTIFICATION_PARENT_NAME",parentNotification);
                }

                allNotifyTypes.put(notifyObj);
            }
        } 
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception in getAllNotificationTypes ", e);
        }
        finally {
            // Closes the data set and the connection whether or not the query failed.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
    
        return allNotifyTypes;        
    } 

    /*
     *  Method to update the enabled state of notification types based on the notification id 
     */
    public static void updateNotificationTypeDetails(JSONObject updatedNotifyValues) 
    {
        try 
        {
            DataObject obj = CommonUtil.getPersistence().get(NOTIFY_TYPES_TABLE, (Criteria) null);
            if (!obj.isEmpty()) 
            {
                Iterator notifyTypeItr = obj.getRows(NOTIFY_TYPES_TABLE);
                while(notifyTypeItr.hasNext()) 
                {
                    Row typeRow = (Row) notifyTypeItr.next();
                    // The Long ID is turned into a string so it can match the JSON keys.
                    String notifyId = ((Long) typeRow.get("NOTIFICATION_ID")).toString();
                    if (updatedNotifyValues.has(notifyId)) 
                    {
                        typeRow.set("IS_ENABLED", Boolean.valueOf(updatedNotifyValues.getBoolean(notifyId)));
                        obj.updateRow(typeRow);
                    }
                }
                // Runs only after the loop. If any value is not a boolean, getBoolean throws
                // first, and none of the changes are saved.
                CommonUtil.getPersistence().update(obj);
            }
        }
        catch (Exception e) 
        {
            logger.log(Level.INFO, "Exception in updateNotificationTypeDetails ", e);
        }
    }

}
