/*
 * Mails product notifications to the configured admin address and reads or updates the stored
 * notification types. A handler instance loads mail settings, product name, admin language and
 * country details when it is built. `isNotificationAvailable` has to run before
 * `sendNotification`, because it is what fills `availableList` from the remote response;
 * `sendNotification` then splits that list into event and instant notifications, mails one of them
 * and records the result. The static methods work on their own against the `ADSNotificationTypes`
 * table. Every failure is logged at INFO and swallowed, so callers see false, an empty or partial
 * array, or no change.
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
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstaNotificationHandler
{
    private static  Logger logger = Logger.getLogger("ADSLogger");
    private static final String NOTIFY_TYPES_TABLE = "ADSNotificationTypes";
    /**
     * Stays null if `getMailSettings` throws; `isNotificationAvailable` then reports false, and
     * any `sendMail` call fails inside its own catch and returns false.
     */
    JSONObject mailSettings = null;
    /**
     * Empty until `isNotificationAvailable` replaces it with the remote
     * `Notification_Language_Form` array.
     */
    JSONArray availableList = new JSONArray();
    String productName = null;
    JSONObject locationDetails = new JSONObject();
    /**
     * These defaults stay in effect when the admin locale lookup in `setProductParams` fails.
     */
    String language = "English";
    Locale locale = new Locale("en", "US");
    /**
     * If `getMailSettings` throws, `setProductParams` is skipped, so `productName` stays null and
     * the language, locale and location keep their defaults.
     */
    public InstaNotificationHandler()
    {
        try
        {
            this.mailSettings = MailHandler.getMailSettings();  //get  mail settings
            setProductParams();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in InstaNotificationHandler constructor ",e);
        }
    }
    /**
     * `productName` is set outside the try, so a failed locale lookup still keeps it. Only
     * `countryCode` and `countryName` are copied from the location details, each one only when
     * present.
     */
    private void setProductParams()
    {
        this.productName = CommonUtil.getProductName();
        try
        {
            this.locale = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getAdminLocale();
            // The language name is always rendered in English whatever the admin locale is, so a
            // French admin locale gives "French", not "français".
            this.language = locale.getDisplayLanguage(new Locale("en", "US"));
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in getting default admin Language  ",e);
        }
        JSONObject retrievedDetail =  CountryUtil.getLocationDetails();
        try
        {
            if(retrievedDetail.has("countryCode"))
            {
                this.locationDetails.put("countryCode",retrievedDetail.optString("countryCode",null));
            }
            if(retrievedDetail.has("countryName"))
            {
                this.locationDetails.put("countryName",retrievedDetail.optString("countryName",null));
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in setProductParams  ",e);
        }
    }
    /**
     * Returns true only when admin mail is configured, the remote response parses as JSON, and its
     * `Notification_Language_Form` array has at least one entry.
     */
    public boolean isNotificationAvailable()
    {
        boolean isNotifyAvail = false;
        try
        {
            if(this.mailSettings != null && this.mailSettings.has("ADMIN_MAIL_ID"))
            {
                JSONObject productDetails = new JSONObject();
                productDetails.put("productName",this.productName);
                productDetails.put("language",this.language);
                productDetails.put("adminMail",this.mailSettings.optString("ADMIN_MAIL_ID",null));
                // The request carries product name, admin language, admin mail and country
                // details, with the `raw=true` flag added to the end.
                String creatorURL = InstaNotificationUtil.getNotificationUrl(productDetails,this.locationDetails)+"&raw=true";
                logger.log(Level.FINE, "creatorURL is "+creatorURL);
                String response = InstaNotificationUtil.processCreatorURL(creatorURL,true);
                JSONObject notificationDetails = new JSONObject(response);
                if(notificationDetails.has("Notification_Language_Form"))
                {
                    // This replaces any earlier list even when the new array is empty; in that
                    // case the method returns false.
                    this.availableList = notificationDetails.getJSONArray("Notification_Language_Form");
                    if(this.availableList.length() > 0)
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
            // A response that is not valid JSON also ends up here and reports false.
            isNotifyAvail = false;
            logger.log(Level.INFO, "Exception in isNotificationAvailable ",e);

        }
        return isNotifyAvail;
    }

    /**
     * Sends at most one mail per call. A combined event (one with `MAPPING_IDS`) is mailed and
     * covers its instant IDs. A plain event is held back whenever instant notifications exist, and
     * only the latest instant is mailed. With no instants, the plain event is mailed. Afterwards
     * it updates notify counts and notify details.
     */
    public void sendNotification()
    {
        String lastNotifyEvent = null;
        try
        {
            // Passed to `notificationSegregation` and later read by the name of the event that was
            // mailed.
            JSONObject eventNoificationMap = new JSONObject();
            JSONObject finalNotification = InstaNotificationUtil.notificationSegregation(this.productName,this.language,this.availableList,eventNoificationMap);
            JSONArray notifiedIndexes = new JSONArray();
            JSONArray instantIndexes = new JSONArray();
            DataObject dO = CommonUtil.getPersistence().get(Arrays.asList(new String[] {"ADSNotificationDetails","ADSProducts"}),
                    new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), this.productName,  QueryConstants.EQUAL));
            // Indexes already stored for this product, keyed by `NOTIFICATION_INDEX`; used below
            // so a combined mail does not re-record instants already marked.
            JSONObject notifiedIDs =  JSONUtil.getTableDataAsJSON(dO,"ADSNotificationDetails","NOTIFICATION_INDEX");
            boolean isCombined = false;
            boolean hasInstant = finalNotification.has("INSTANT_NOTIFICATION");
            if(finalNotification.has("EVENT_NOTIFICATION"))
            {
                JSONObject eventObject = finalNotification.getJSONObject("EVENT_NOTIFICATION");
                // `optString` gives "" when `MAPPING_IDS` is absent, so a missing key counts as
                // not combined.
                isCombined = !eventObject.optString("MAPPING_IDS").equals("") ;
                // A combined event falls back to `MAIL_SUBJECT` when `COMBINED_SUBJECT` is empty,
                // but its content has no such fallback.
                String eventSubject = (isCombined && !eventObject.optString("COMBINED_SUBJECT").equals("")) ? eventObject.optString("COMBINED_SUBJECT",null) : eventObject.optString("MAIL_SUBJECT",null);
                String eventContent = (isCombined) ? eventObject.optString("COMBINED_MAIL_CONTENT",null) : eventObject.optString("MAIL_CONTENT",null) ;
                String notifiedIndex = eventObject.optString("NOTIFICATION_NAME.INDEX_NUMBER",null);
                logger.log(Level.INFO, "Event Notification");
                // The instant branch below sends instead, so the admin gets the latest instant
                // rather than the plain event.
                if(!isCombined && hasInstant)
                {
                    //do not notify now
                }
                else
                {
                    if(sendMail(eventSubject, eventContent))
                    {
                        notifiedIndexes.put(notifiedIndex);
                        lastNotifyEvent = eventObject.optString("NOTIFICATION_NAME.EVENT_NAME",null);
                        if(isCombined) //get all IDS and mark instant as notified
                        {
                            // The regex also drops spaces around commas, e.g. "3 , 5,7" splits to
                            // "3", "5", "7".
                            String[] mappedIDs = eventObject.optString("MAPPING_IDS").split("\\s*,\\s*");
                            for(String instantID: mappedIDs)
                            {
                                // When no stored details exist (`notifiedIDs` is null), every
                                // mapped ID is recorded.
                                if( !(notifiedIDs != null && notifiedIDs.has(instantID)) )
                                {
                                    notifiedIndexes.put(instantID);  //for notify count update
                                    instantIndexes.put(instantID);  //for instant index update
                                }
                            }
                        }
                    }
                }
            }
            // Skipped when a combined event was handled, since that mail already covered the
            // mapped instants.
            if(hasInstant && !isCombined)
            {

                JSONObject finalInstantNotify = finalNotification.getJSONObject("INSTANT_NOTIFICATION");
                Iterator nameItr = finalInstantNotify.keys();
                // Starting at 0 means only indexes above 0 are chosen. For indexes 4, 9, 7 the
                // loop keeps 9 and its subject and content. A missing or non-numeric index makes
                // `Long.valueOf` throw, which ends the whole method in the catch before any mail
                // goes out.
                Long latestInstant = 0L;
                String instaSubject = "";
                String instaContent = "";
                while(nameItr.hasNext())
                {
                    JSONObject instantObject = finalInstantNotify.getJSONObject((String)nameItr.next());
                    String instantIndex = instantObject.optString("NOTIFICATION_NAME.INDEX_NUMBER",null);
                    if(Long.valueOf(instantIndex) > latestInstant)  //get latest instant
                    {
                        latestInstant = Long.valueOf(instantIndex);
                        instaSubject = instantObject.optString("MAIL_SUBJECT",null);
                        instaContent = instantObject.optString("MAIL_CONTENT",null);
                    }
                    logger.log(Level.INFO, "Instant Notification");
                }
                if(sendMail(instaSubject,instaContent))
                {
                    notifiedIndexes.put(latestInstant);
                    instantIndexes.put(latestInstant); //for instant index update
                }
            }
            // Counts are updated only for mails that were actually sent.
            if(notifiedIndexes.length() > 0)
            {
                InstaNotificationUtil.updateNotifyCount(this.productName,notifiedIndexes);
            }
            else
            {
                logger.log(Level.INFO, "Available Notifications are already notified ");
            }
            // Runs even when nothing was mailed. `lastNotifyEvent` is then null,
            // `optJSONObject(null)` yields null, and the instant indexes may be empty.
            InstaNotificationUtil.updateNotifyDetails(this.productName,eventNoificationMap.optJSONObject(lastNotifyEvent),instantIndexes);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in sendNotification ",e);
        }
    }
    /**
     * Reports true once `MailAction.sendMail` returns without throwing. The HTML mail goes from
     * `FROM_MAIL_ID` to `ADMIN_MAIL_ID`.
     */
    private boolean sendMail(String subject, String message)
    {
        boolean isSend = false;
        try
        {
            JSONObject settings = new JSONObject();
            settings.put("FROM_MAIL_ID", this.mailSettings.optString("FROM_MAIL_ID",null));
            settings.put("TO_ADDRESSES", this.mailSettings.optString("ADMIN_MAIL_ID",null));
            settings.put("SUBJECT", subject);
            settings.put("MESSAGE", message);
            settings.put("ENABLE_HTML_FORMAT",true);
            MailAction.sendMail(settings);
            isSend = true;
            logger.log(Level.INFO, "Mail sent to "+this.mailSettings.optString("ADMIN_MAIL_ID",null));
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in  sendMail ",e);
        }
        return isSend;
    }

    /**
     * Joins the table to itself, from `PARENT_ID` to a parent's `NOTIFICATION_ID`, so each row can
     * carry its parent's name. Rows come back in ascending ID order. A failure partway through
     * leaves the rows read so far in the returned array.
     */
    public static JSONArray getAllNotificationTypes()
    {
        JSONArray allNotifyTypes = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable(NOTIFY_TYPES_TABLE, "NOTIFICATION_TYPES_TABLE"));
            // A left join keeps types that have no parent; their parent columns come back null.
            query.addJoin(new Join(Table.getTable(NOTIFY_TYPES_TABLE, "NOTIFICATION_TYPES_TABLE"),
                    Table.getTable(NOTIFY_TYPES_TABLE, "NOTIFICATION_PARENT_TABLE"), new String[]
                            {"PARENT_ID"}, new String[]{"NOTIFICATION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "NOTIFICATION_ID"));
            query.addSelectColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "NOTIFICATION_NAME"));
            query.addSelectColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "IS_ENABLED"));
            // The alias keeps the parent's `NOTIFICATION_NAME` apart from the child's column of
            // the same name.
            query.addSelectColumn(Column.getColumn("NOTIFICATION_PARENT_TABLE", "NOTIFICATION_NAME","NOTIFICATION_PARENT_NAME"));
            query.addSortColumn(new SortColumn(Column.getColumn("NOTIFICATION_TYPES_TABLE", "NOTIFICATION_ID"),true));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query,connection);
            while(dataSet.next())
            {
                JSONObject notifyObj = new JSONObject();
                Long notifyId = dataSet.getAsLong("NOTIFICATION_ID");
                notifyObj.put("ID", notifyId);
                notifyObj.put("DISPLAY_TEXT", dataSet.getAsString("DISPLAY_NAME"));
                notifyObj.put("NOTIFICATION_NAME", dataSet.getAsString("NOTIFICATION_NAME"));
                notifyObj.put("IS_ENABLED", dataSet.getAsBoolean("IS_ENABLED"));
                String parentNotification = dataSet.getAsString("NOTIFICATION_PARENT_NAME");
                // Types with no parent leave the key out entirely rather than storing null.
                if(parentNotification != null)
                {
                    notifyObj.put("NOTIFICATION_PARENT_NAME", parentNotification);
                }
                allNotifyTypes.put(notifyObj);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in getAllNotificationTypes ",e);
        }
        finally
        {
            // Runs on success and failure alike, so the data set and connection are released
            // either way.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return allNotifyTypes;
    }
    /**
     * Keys are `NOTIFICATION_ID` values as decimal strings and values are booleans, e.g. {"12":
     * false} disables type 12. IDs not in the map are left as they are. A value that is not a
     * boolean makes `getBoolean` throw before `update` runs, so none of the changes are saved.
     */
    public static void updateNotificationTypeDetails(JSONObject updatedNotifyValues)
    {
        try {
            DataObject obj = CommonUtil.getPersistence().get(NOTIFY_TYPES_TABLE, (Criteria) null);
            if(!obj.isEmpty())
            {
                Iterator notifyTypeItr = obj.getRows(NOTIFY_TYPES_TABLE);
                while(notifyTypeItr.hasNext())
                {
                    Row typeRow = (Row) notifyTypeItr.next();
                    // The ID is turned into a string so it matches the JSON keys, which are always
                    // strings.
                    String notifyId = ((Long) typeRow.get("NOTIFICATION_ID")).toString();
                    if(updatedNotifyValues.has(notifyId))
                    {
                        typeRow.set("IS_ENABLED", Boolean.valueOf(updatedNotifyValues.getBoolean(notifyId)));
                        obj.updateRow(typeRow);
                    }
                }
                // A single `update` call saves every changed row together.
                CommonUtil.getPersistence().update(obj);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in updateNotificationTypeDetails ",e);
        }
    }
}
