/*
 * Manages automatic-update scheduling and update history for the running product. When the
 * ROBO_UPDATE_TYPE product parameter is set, it does the same for the other products listed in
 * ADSProducts. Settings are read from the single ADSRoboUpdateManager row and the scheduler
 * calendar and returned to callers as JSON. Settings posted in a request are split per product:
 * each other product receives them through a RestAPI call, and the running product's copy is saved
 * last by rebuilding its schedule, calendar and task rows. Update history comes from ADSRUMAudit
 * and is merged with history fetched from the other products. Most methods catch exceptions, log
 * them at INFO and return whatever they had built so far.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProcessUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoboUpdateHandler
{
    /**
     * Admin status value meaning disabled; setUpdateAdminStatus passes the same value, 4, as a
     * literal when its flag is false.
     */
    public static final int UPDATE_SCHEDULER_DISABLED = 4;
    /**
     * Admin status value meaning enabled; setUpdateAdminStatus passes the same value, 3, as a
     * literal when its flag is true.
     */
    public static final int UPDATE_SCHEDULER_ENABLED = 3;

    /**
     * Shared by every method here, and every caught failure is logged at INFO level.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Copies each column of the first ADSRoboUpdateManager row into a JSON object as text. The
     * CONFIGURED_PRODUCTS column is the exception: it is expanded into an array of product
     * details. On any failure the object keeps only the columns copied before the exception.
     */
    public static JSONObject getSchedulerSettings()
    {
        JSONObject schedulerSettings = new JSONObject();
        try
        {
            DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            Row sfrow = sharefolderDO.getFirstRow("ADSRoboUpdateManager");
            List<String> columns = sfrow.getColumns();
            String col;
            for(Iterator<String> it = columns.iterator(); it.hasNext();)
            {
                col = it.next();
                if(col.equals("CONFIGURED_PRODUCTS"))
                {
                    // setRoboUpdateManager stores this column as a list's text form, such as
                    // "[ABC, XYZ]". getSelectedProductDetails matches tags against that text, not
                    // against parsed items.
                    String productTagName = String.valueOf(sfrow.get(col));
                   schedulerSettings.put(col, getSelectedProductDetails(productTagName));
                }
                else
                {
                    // String.valueOf turns a null column value into the text "null" rather than
                    // leaving the key out.
                    schedulerSettings.put(col, String.valueOf(sfrow.get(col)));
                }
            }

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error in reading scheduler settings from DB", e);
        }
        return schedulerSettings;
    }

       /**
        * The returned array always starts with the running product, found by product name. That
        * entry's productsConfigured flag says whether its tag occurs in productTagName. When
        * ROBO_UPDATE_TYPE is set, one entry is appended for each ADSProducts row whose tag occurs
        * in the text. A failure leaves only the entries added so far.
        */
       public static JSONArray getSelectedProductDetails(String productTagName)
    {
        Boolean productsConfigured = true;
        JSONArray configuredproductDetails = new JSONArray();
        JSONObject productDetails = null;
        Long PRODUCT_ID = 0L;
        try
        {
            List<String> tableList = new ArrayList<String>();
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSProducts", c);
            Row r = dO.getRow("ADSProducts");
            productDetails = new JSONObject();
            productDetails.put("productID", r.get("PRODUCT_ID"));
            productDetails.put("productName", r.get("PRODUCT_NAME"));
            productDetails.put("displayName", r.get("DISPLAY_NAME"));
            productDetails.put("tagName", r.get("TAG_NAME"));
            // contains is a plain substring test on the text. A tag therefore counts as configured
            // if its characters appear anywhere in the list text, for example "ABC" inside "[ABC,
            // XYZ]".
            productDetails.put("productsConfigured", (productTagName.contains(r.get("TAG_NAME").toString())) ? true : false);
            configuredproductDetails.put(productDetails);
            if (CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null)
            {
                c = null;
                tableList.add("ADSProducts");
                tableList.add("ADSProductDetails");
                dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
                for (Iterator i = dO.getRows("ADSProducts", (Criteria) null); i.hasNext();)
                {
                    r = (Row) i.next();
                    // Rows whose tag is absent from the text are skipped. Every entry added inside
                    // this loop therefore has productsConfigured set to true.
                    if (!productTagName.contains(r.get("TAG_NAME").toString()))  continue;
                    productDetails = new JSONObject();
                    productDetails.put("productID", r.get("PRODUCT_ID"));
                    productDetails.put("productName", r.get("PRODUCT_NAME"));
                    productDetails.put("displayName", r.get("DISPLAY_NAME"));
                    productDetails.put("tagName", r.get("TAG_NAME"));
                    productDetails.put("productsConfigured", (productTagName.contains(r.get("TAG_NAME").toString())) ? true : false);
                    configuredproductDetails.put(productDetails);

                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error in getting details from DB", e);
        }
        return configuredproductDetails;
    }

    /**
     * Returns the tags of products whose request parameter, named by the tag itself, is exactly
     * "true". Each ADSProducts row is checked first, then the running product is looked up by name
     * and checked again. If the running product is also an ADSProducts row, its tag can appear
     * twice in the list.
     */
    public static List getSelectedProducts(HttpServletRequest request){
        List<String> configuredProducts = new ArrayList();
         List<String> tableList = new ArrayList();
         try
        {
            Criteria c = null;
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            DataObject dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            for (Iterator<Row> i = dO.getRows("ADSProducts", (Criteria) null); i.hasNext();)
            {
                Row r = i.next();
                String products = request.getParameter(r.get("TAG_NAME").toString());
                // equals is case-sensitive, so a value such as "TRUE" or "on" leaves the product
                // unselected.
                if (products != null && products.equals("true"))
                {
                    configuredProducts.add(r.get("TAG_NAME").toString());
                }
            }
           // This second lookup appends the running product's tag after all tags found in the
           // loop.
           c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL);
          dO = CommonUtil.getPersistence().get("ADSProducts", c);
          Row r = dO.getRow("ADSProducts");
         String products = request.getParameter(r.get("TAG_NAME").toString());
            if (products != null && products.equals("true"))
            {
                configuredProducts.add(r.get("TAG_NAME").toString());

            }
         }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error in updating scheduler settings into DB", e);
        }
        return configuredProducts;
    }

    /**
     * Saves the scheduler settings posted in the request and returns one status object per
     * product. For each product entry it builds a Properties set from the request. Other products
     * receive that set through a SET_UPDATE_SCHEDULER call. The running product's set is held back
     * and saved last through setUpdateSchedulerSettings, with API_SUCCESS telling whether any
     * remote call succeeded. The running product's status is always the last element when the
     * method completes.
     */
    public static JSONArray setSchedulerSettings(HttpServletRequest request)
    {
        boolean saveSchedulerStatus = false;
        JSONArray integratedProducts = new JSONArray();
        Properties currentProductSchedulerDetails = new Properties();
        JSONObject currentProductStatus = new JSONObject();;
        try
        {
            // Calling toString on a missing parameter throws. The outer catch then logs the error
            // and returns the array, which is still empty at this point.
            String repeatFrequency = request.getParameter("REPEAT_FREQUENCY").toString();
            String enableAutoUpdate = request.getParameter("ENABLE_UPDATE").toString();
            String notifyAdmin = request.getParameter("NOTIFY_ADMIN").toString();
            String updateSelf = request.getParameter("UPDATE_MY_SELF").toString();
            String notifyAfterUpgrade = request.getParameter("NOTIFY_AFTER_UPGRADE").toString();
            // IS_EMBER may be absent. When it is null, every product entry is processed whether or
            // not it was selected.
            String isEmber = request.getParameter("IS_EMBER");
            List configuredProducts = getSelectedProducts(request); 
            // The selected list is passed in its text form, for example "[ABC, XYZ]". The details
            // therefore hold the running product first, then one entry per selected tag when
            // ROBO_UPDATE_TYPE is set.
            JSONArray productDetails = getSelectedProductDetails(configuredProducts.toString());

            String currentProduct = CommonUtil.getProductName();

            // Combined with OR across products, so it becomes true as soon as one remote product
            // answers "true" and stays true.
            boolean apiSuccess = false;
            for (int i = 0; i < productDetails.length(); i++)
            {
                Properties schedulerDetails = new Properties();
                // Reset for each product so a previous product's success does not carry into this
                // product's STATUS.
                saveSchedulerStatus = false;
                JSONObject integratedProductNames = productDetails.getJSONObject(i);
                String productName = integratedProductNames.getString("productName");
                JSONObject productStatus = new JSONObject();
                productStatus.put("PRODUCT_NAME", integratedProductNames.getString("displayName"));
                schedulerDetails.put("PRODUCT_NAME",integratedProductNames.getString("tagName"));
                // Each product receives the whole selected list as a List object.
                // setRoboUpdateManager later stores its toString form.
                schedulerDetails.put("CONFIGURED_PRODUCTS",configuredProducts);
                // A product is handled when its tag occurs in the selected list text or when
                // IS_EMBER is missing. Other products produce no status entry at all.
                if (configuredProducts.toString().contains((String)schedulerDetails.get("PRODUCT_NAME")) || isEmber == null)
                {
                    schedulerDetails.put("ENABLE_UPDATE", enableAutoUpdate);
                    schedulerDetails.put("REPEAT_FREQUENCY", repeatFrequency);
                    schedulerDetails.put("HOURS", request.getParameter("HOURS").toString());
                    schedulerDetails.put("MINUTES", request.getParameter("MINUTES").toString());
                    schedulerDetails.put("DAY_OF_WEEK", request.getParameter("DAY_OF_WEEK").toString());
                    schedulerDetails.put("DATE_OF_MONTH", request.getParameter("DATE_OF_MONTH").toString());

                    if (enableAutoUpdate.equalsIgnoreCase("true") && (integratedProductNames.getString("productsConfigured").equals("true") || currentProduct.equalsIgnoreCase(productName)))
                    {
                        schedulerDetails.put("ENABLE_SCHEDULER", "true");
                        schedulerDetails.put("UPDATE_MY_SELF", updateSelf);
                        schedulerDetails.put("NOTIFY_ADMIN", notifyAdmin);
                        schedulerDetails.put("NOTIFY_AFTER_UPGRADE", notifyAfterUpgrade);
                    }
                    else
                    {
                        // When the scheduler is not enabled, both ENABLE_SCHEDULER and
                        // ENABLE_UPDATE are forced to "false". This happens after
                        // RoboUpdateUtil.updateColumnsSelfProduct is called with two false flags.
                        RoboUpdateUtil.updateColumnsSelfProduct(productName, false, false);
                        schedulerDetails.put("ENABLE_SCHEDULER", "false");
                        schedulerDetails.put("ENABLE_UPDATE","false");
                    }

                    // Only other products are sent remotely, and only when ROBO_UPDATE_TYPE is
                    // set. Without that parameter the details array holds just the running
                    // product, which takes the else branch.
                    if (!currentProduct.equalsIgnoreCase(productName) && CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null)
                    {
                        try
                        {
                            Properties params = new Properties();
                            RestAPI api = new RestAPI();
                            params.put("schedulerSettings", schedulerDetails);
                            api.execute(Long.valueOf(integratedProductNames.getLong("productID")), "SET_UPDATE_SCHEDULER", params);
                            String responseText = api.getResponseText();
                            // A reply of "true" means success. A reply of "false" is a plain
                            // failure with no message. Any other text is turned into a localized
                            // message. A null reply leaves STATUS false with no EXCEPTION key.
                            if (responseText != null)
                            {
                                if(responseText.equalsIgnoreCase("true"))
                                {
                                    saveSchedulerStatus = true;
                                }
                                else if(!responseText.equalsIgnoreCase("false"))
                                {
                                    productStatus.put("EXCEPTION", getErrorMessage(responseText));
                                }
                            }
                            // STATUS is written only when the call returns. If it throws, the
                            // entry carries only EXCEPTION, but it is still added below.
                            productStatus.put("STATUS", saveSchedulerStatus);
                            apiSuccess |= saveSchedulerStatus;
                        }
                        catch (Exception e)
                        {
                            productStatus.put("EXCEPTION", getErrorMessage(e.getMessage()));
                            logger.log(Level.INFO, e.getMessage(), e);
                        }
                        // Added for each remote product, whether it succeeded or failed, in the
                        // order of the details array.
                        integratedProducts.put(productStatus);
                    }
                    else
                    {
                        // Turns the running product's scheduler off when its tag is not among the
                        // selected ones. This branch is reached for an unselected product only
                        // when IS_EMBER was missing.
                        if(!configuredProducts.toString().contains((String)schedulerDetails.get("PRODUCT_NAME")))
                        {
                        schedulerDetails.put("ENABLE_SCHEDULER", "false");
                        }
                        schedulerDetails.put("PARENT_PRODUCT", "true");
                        // Only the last entry reaching this branch is kept. It is saved after the
                        // loop so the remote results can feed API_SUCCESS.
                        currentProductSchedulerDetails = schedulerDetails;
                        currentProductStatus = productStatus;
                    }
                }
            }
            // Suppose no entry reached the else branch. The Properties object is then the empty
            // one created at the start and holds only API_SUCCESS. setUpdateSchedulerSettings
            // returns "false" at its first check because ENABLE_UPDATE is missing.
            currentProductSchedulerDetails.put("API_SUCCESS", apiSuccess);
            String response = setUpdateSchedulerSettings(currentProductSchedulerDetails);
            saveSchedulerStatus = false;
            // The reply is "true", "false", or a resource key such as the unsupported-database
            // key. The key is translated by getErrorMessage.
            if (response.equalsIgnoreCase("false") || response.equalsIgnoreCase("true"))
            {
                saveSchedulerStatus = Boolean.valueOf(response);
                currentProductStatus.put("STATUS", saveSchedulerStatus);
            }
            else
            {
                currentProductStatus.put("EXCEPTION", getErrorMessage(response));
            }
            integratedProducts.put(currentProductStatus);

        }
        catch (Exception e)
        {
           logger.log(Level.INFO, "Error in updating scheduler settings into DB", e);
        }

        return integratedProducts;
    }

    /**
     * Returns "true", "false", or a resource key explaining a refusal. A request without
     * ENABLE_UPDATE is rejected outright. Otherwise the schedule rows are rebuilt in a fixed
     * order: delete, create schedule, calendar, scheduled task, retry, update. After that the
     * ADSRoboUpdateManager row is written. The code before the try block is unguarded, so an
     * exception there reaches the caller.
     */
    public static String setUpdateSchedulerSettings(Properties schedulerDetails)
    {
        if (schedulerDetails.get("ENABLE_UPDATE") == null)
        {
            return "false";
        }
            String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
            // Only a DBName of "postgres", in any letter case, counts as supported. A null
            // configuration value would throw here.
            boolean isDBSupported = bundledDBName.equalsIgnoreCase("postgres");
            // On other databases, disabling ("false") is still allowed. Any other ENABLE_UPDATE
            // value is refused with the key.
            if(!(isDBSupported) && !schedulerDetails.get("ENABLE_UPDATE").equals("false"))
            {
                return "ads.support.robo_update.savesettings.dbnotsupported";
            }
            boolean updateTableValues = true;
            if(schedulerDetails.get("API_SUCCESS") != null)
            {
                // The non-short-circuit | evaluates all three lookups, so ENABLE_SCHEDULER must be
                // present whenever API_SUCCESS is. For example, API_SUCCESS false,
                // ENABLE_SCHEDULER "false" and ENABLE_UPDATE "true" return "false" without
                // touching any table. That combination occurs when the running product was left
                // unselected.
                updateTableValues = ((schedulerDetails.get("API_SUCCESS").toString().equalsIgnoreCase("true")) | (schedulerDetails.get("ENABLE_SCHEDULER").equals("true")) | (schedulerDetails.get("ENABLE_UPDATE").equals("false")));
            }
           if(!(updateTableValues))
           {
               return "false";
           }

             // The ID comes from the first ADSRUMScheduler row and is null when that table is
             // empty. The same ID is used for every row recreated below.
             Long scheduleID = getUpdateScheduleID();
        SchedulerUtil.deleteScheduleRow(scheduleID);
        SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDownloadSchedule", "Schedule for automatic downloads and updates");
        SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);
        SchedulerUtil.createScheduledTaskRow("AutomaticDownloadSchedule", "AutomaticDownloadTask");
        // getUpdateTaskID looks up Task_Input by this same schedule ID. The lookup therefore runs
        // only after the schedule and task rows have been recreated.
        Long taskID = getUpdateTaskID();
        SchedulerUtil.createScheduledTaskRetry(scheduleID, taskID);
        SchedulerUtil.updateScheduledTask(scheduleID);
        try
        {
            setRoboUpdateManager(schedulerDetails);
            // "true" is returned only when the scheduler is not "false" and the database is
            // supported. Every other path disables the task's admin status and falls through to
            // "false".
            if(!schedulerDetails.get("ENABLE_SCHEDULER").equals("false") && isDBSupported)
            {
                return "true";
            }
            setUpdateAdminStatus(false);
        }
        catch (Exception e)
        {
           logger.log(Level.INFO, e.getMessage(), e);
        }
       
        return "false";
    }

    /**
     * Writes ENABLE_UPDATE in the first ADSRoboUpdateManager row, then sets the task's admin
     * status to match. The admin status is set even when the table has no row.
     */
    public static void setRoboUpdateStatus(boolean status)
    {
        try
        {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            if (!symParamDO.isEmpty())
            {
                Row symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager");
                symParamRow.set("ENABLE_UPDATE", status);
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
            setUpdateAdminStatus(status);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
        }
    }

    public static void setUpdateAdminStatus(boolean status)
    {
        try
        {
            // true maps to 3 and false maps to 4, the same values as the two constants. They apply
            // to the AutomaticDownloadSchedule and AutomaticDownloadTask pair.
            int statusValue = 3;
            if(!status)
                statusValue = 4;
            SchedulerBean schedulerBean = new SchedulerBean();
            schedulerBean.setScheduledTaskAdminStatus("AutomaticDownloadSchedule", "AutomaticDownloadTask", statusValue);

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
        }
    }
    /**
     * Overwrites each column of the first ADSRoboUpdateManager row from the properties; RUM_ID is
     * never touched. CONFIGURED_PRODUCTS is written as text only when it is present and
     * ROBO_UPDATE_TYPE is set. Every other column takes the converted property value only when
     * ENABLE_UPDATE is exactly "true" (case-sensitive) and the property exists. Otherwise the
     * column is set to false, so a disabling save resets every other column, including
     * ENABLE_UPDATE.
     */
    public static void setRoboUpdateManager(Properties schedulerDetails)
    {
        try
        {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            if (!symParamDO.isEmpty())
            {
                Row symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager");
                String col;
                List<String> columns = symParamRow.getColumns();
                for(Iterator<String> it = columns.iterator(); it.hasNext(); )
                {
                    col = it.next();
                    // If CONFIGURED_PRODUCTS is present but ROBO_UPDATE_TYPE is not set, this
                    // branch is still taken, so the column keeps its old value. If the property is
                    // missing, the column falls through to the last branch instead and is set to
                    // false.
                    if(col.equals("CONFIGURED_PRODUCTS") && schedulerDetails.get(col) != null)
                     {
                         if (CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null)
                        symParamRow.set(col, schedulerDetails.get(col).toString());
                     }
                    else if(col.equals("RUM_ID"))
                     {
                      continue;
                     }
                     else if(schedulerDetails.get(col) != null && schedulerDetails.get("ENABLE_UPDATE").equals("true"))
                    {
                        // MetaDataUtil.convert turns the text form into the column's declared
                        // type, so values such as "9" or "true" fit typed columns.
                        symParamRow.set(col, MetaDataUtil.convert(schedulerDetails.get(col).toString(), symParamRow.getColumnType(col)));
                    }
                    else
                    {
                        symParamRow.set(col, false);
                    }
                }
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
        }
        catch (Exception e)
        {
           logger.log(Level.INFO, e.getMessage(),e);
        }
    }

    /**
     * Builds the schedule time fields from the Calendar table of the schedule named in
     * ADSRUMScheduler. Returns null when that table is empty or a failure occurs before the object
     * is created. When the schedule has no Calendar table, placeholder values of "-1" and "Daily"
     * are returned instead.
     */
    public static JSONObject getCalendarSettings()
    {
        Long scheduleID = null;
        JSONObject scheduleSettings = null;
        try
        {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria) null);
            if (!symParamDO.isEmpty())
            {
                Row symParamRow = symParamDO.getFirstRow("ADSRUMScheduler");
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID");
                DataObject sdob = null;
                sdob = SchedulerUtil.getSchedulerSettings(scheduleID);
                scheduleSettings = new JSONObject();
                if (sdob.containsTable("Calendar"))
                {
                    Row calRow = sdob.getFirstRow("Calendar");   
                    long timeOfDay =0, hour =0,mins =0;
                    // For the Hours unit, TIME_OF_DAY is the hour itself. For the Minutes unit it
                    // is split: 570 gives hour 9 and mins 30, shown as "09" and "30". Any other
                    // unit leaves both at 0, shown as "00".
                    if (calRow.get("UNIT_OF_TIME").toString().equalsIgnoreCase("Hours"))
                    {
                        timeOfDay = (Long) calRow.get("TIME_OF_DAY");
                        hour = timeOfDay;
                        mins = 0;
                    }
                    else if(calRow.get("UNIT_OF_TIME").toString().equalsIgnoreCase("Minutes")){
                        timeOfDay = (Long) calRow.get("TIME_OF_DAY");
                        hour = timeOfDay/60;
                        mins = timeOfDay%60;
                    }    
                    String shour = String.valueOf(hour);
                    String smins = String.valueOf(mins);
                    String sdate = String.valueOf(calRow.get("DATE_OF_MONTH"));
                    // Single digits are padded with a leading zero, so hour 7 becomes "07" and
                    // date 3 becomes "03".
                    if(shour.length() == 1)
                    {
                        shour = "0" + shour;
                    }
                    if(smins.length() == 1)
                    {
                        smins = "0" + smins;
                    }
                    if(sdate.length() == 1)
                    {
                        sdate = "0" + sdate;
                    }
                    String temp  = calRow.get("REPEAT_FREQUENCY").toString();
                    // Capitalizes only the first letter, so "WEEKLY" becomes "Weekly". An empty
                    // value would throw at substring and leave the object partly filled.
                    String repeatFrequency = temp.substring(0,1).toUpperCase() + temp.substring(1).toLowerCase();
                    scheduleSettings.put("HOURS", shour);
                    scheduleSettings.put("MINUTES", smins);
                    scheduleSettings.put("REPEAT_FREQUENCY", repeatFrequency);
                    scheduleSettings.put("DAY_OF_WEEK", String.valueOf(calRow.get("DAY_OF_WEEK")));
                    scheduleSettings.put("DATE_OF_MONTH", sdate);

                }
                else
                {
                    scheduleSettings.put("HOURS", String.valueOf("-1"));
                    scheduleSettings.put("MINUTES", String.valueOf("-1"));
                    scheduleSettings.put("REPEAT_FREQUENCY", "Daily");
                    scheduleSettings.put("DAY_OF_WEEK", String.valueOf("-1"));
                    scheduleSettings.put("DATE_OF_MONTH", String.valueOf("-1"));
                }
               
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error in reading calendar setting from DB", e);
        }
        return scheduleSettings;
    }

     /**
      * Maps a raw error text to a localized message by substring. The two numeric codes select
      * their own keys. The unsupported-database key is looked up directly, and anything else
      * becomes the generic unavailable message. If the lookup or the contains check throws, for
      * example on null input, the input is returned unchanged.
      */
     public static String getErrorMessage(String errorMessage)
    {
        try{
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject responseObj = null;
        if(errorMessage.contains("00000006"))
        {
            errorMessage = rb.getString("ads.support.robo_update.savesettings.unsupportedversion");
        }
        else if(errorMessage.contains("00000011"))
        {
            errorMessage = rb.getString("ads.support.robo_update.savesettings.connectionfailed");
        }
        else if(errorMessage.contains("ads.support.robo_update.savesettings.dbnotsupported"))
        {
            errorMessage = rb.getString(errorMessage);
        }
        else{
            errorMessage = rb.getString("ads.support.robo_update.savesettings.unavailable");
        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();        }
        
        return errorMessage;
    }

    /**
     * Returns SCHEDULE_ID from the first ADSRUMScheduler row, or null when the table is empty or
     * the read fails.
     */
    public static Long getUpdateScheduleID()
    {
        Long scheduleID = null; 
        try 
        {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria) null);
            if (!symParamDO.isEmpty())
            {
                Row symParamRow = symParamDO.getFirstRow("ADSRUMScheduler");
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
        }
        return scheduleID;
    }

    /**
     * Returns TASK_ID from the Task_Input row whose SCHEDULE_ID matches the update schedule.
     * Returns null when no row matches or the read fails.
     */
    public static Long getUpdateTaskID()
    {
        Long scheduleID = getUpdateScheduleID();
        Long taskID = null;
        Row symParamRow = null;
        try
        {
            Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get("Task_Input", c);
            if (!symParamDO.isEmpty())
            {
                symParamRow = symParamDO.getRow("Task_Input");
                taskID = (Long) symParamRow.get("TASK_ID");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
        }
        return taskID;
    }

    /**
     * Lists the ADSRUMAudit rows for the running product's ID, each with a resource key chosen by
     * its boolean STATUS. The result is sorted on UPDATED_TIME by JSONUtil. A failure part-way
     * through returns the rows gathered so far, unsorted.
     */
    public static JSONArray getRecentUpdateDetails()
    {
        JSONArray updateDetails = new JSONArray();
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSRUMAudit", c);
            if (!dObj.isEmpty())
            {
                for (Iterator i = dObj.getRows("ADSRUMAudit", c); i.hasNext();)
                {
                    JSONObject updateAuditDetails = new JSONObject();
                    Row r = (Row) i.next();
                    updateAuditDetails.put("VERSION", r.get("VERSION"));
                    updateAuditDetails.put("BUILD_NO", r.get("BUILD_NO"));
                    updateAuditDetails.put("UPDATED_TIME", r.get("UPDATED_TIME"));
                    updateAuditDetails.put("STATUS", r.get("STATUS"));
                    if((Boolean)r.get("STATUS"))
                    {
                        updateAuditDetails.put("STATUS_MESSAGE", "ads.support.robo_update.patch.status_success");
                    }
                    else
                    {
                        updateAuditDetails.put("STATUS_MESSAGE", "ads.support.robo_update.patch.status_failed");
                    }
                     // This is true only for the first row when it is also the last, so
                     // NO_OF_ENTRIES marks exactly one audit row.
                     if(!i.hasNext() && updateDetails.length() == 0)
                    {
                        updateAuditDetails.put("NO_OF_ENTRIES", "SINGLE");
                    }
                    updateDetails.put(updateAuditDetails);
                }
                updateDetails = JSONUtil.sortJSONArray(updateDetails, "UPDATED_TIME");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
        return updateDetails;
    }

    /**
     * Builds the running product's history rows. The first row carries the product-level fields:
     * tag, name, scheduler and calendar settings, mail flag, and the schedule time when updates
     * are enabled. Later rows carry only their own update fields. With no audit rows, a single row
     * with the no-data status key is returned.
     */
    public static JSONArray getUpdateHistoryList()
    {
        JSONArray updateHistoryList = new JSONArray();
        JSONObject updateHistory = new JSONObject();
        try
        {
            JSONArray updateDetails = getRecentUpdateDetails();
            updateHistory.put("TAG_NAME", CommonUtil.getProductTagName());
            updateHistory.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
            JSONObject schedulerSettings = getSchedulerSettings();
            updateHistory.put("SCHEDULER_SETTINGS", schedulerSettings);
            updateHistory.put("CALENDAR_SETTINGS", getCalendarSettings());
            updateHistory.put("MAIL_CONFIG", MailHandler.getMailSettings().has("SERVER_NAME"));
            // getBoolean reads the stored text "true" or "false". If ENABLE_UPDATE is missing
            // because the settings read failed, it throws, and the list is returned empty.
            if (schedulerSettings.getBoolean("ENABLE_UPDATE"))
            {
                updateHistory.put("SCHEDULE_TIME", SchedulerUtil.getScheduleTime(getUpdateScheduleID()));
            }
            if ((updateDetails != null) && (updateDetails.length() != 0))
            {
                for (int i = 0; i < updateDetails.length(); i++)
                {
                    JSONObject jsonUpdateDetails = updateDetails.getJSONObject(i);
                    updateHistory.put("BUILD_NO", Long.valueOf(jsonUpdateDetails.getLong("BUILD_NO")));
                    Date date = new Date(jsonUpdateDetails.getLong("UPDATED_TIME"));
                    // Formats UPDATED_TIME, taken as epoch milliseconds, with the full month name
                    // in the default locale and time zone.
                    DateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
                    updateHistory.put("UPDATE_TIME", dateFormat.format(date));
                    updateHistory.put("STATUS", jsonUpdateDetails.getString("STATUS_MESSAGE"));
                    updateHistory.put("VERSION", jsonUpdateDetails.getString("VERSION"));
                    if(jsonUpdateDetails.has("NO_OF_ENTRIES"))
                        updateHistory.put("NO_OF_ENTRIES", jsonUpdateDetails.getString("NO_OF_ENTRIES"));
                    updateHistoryList.put(updateHistory);
                    // A fresh object holding only an empty PRODUCT_NAME replaces the current one.
                    // The product-level fields set above therefore appear on the first row only.
                    updateHistory = new JSONObject();
                    updateHistory.put("PRODUCT_NAME","");

                }
            }
                else
                {
                    updateHistory.put("STATUS", "ads.support.robo_update.patch.status_nodata");
                    updateHistoryList.put(updateHistory);
                }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
        }
        return updateHistoryList;
    }

    /**
     * Merges the running product's history with history fetched through GET_UPDATE_DETAILS from
     * each other product. A PRODUCT_DETAILS parameter limits the products refreshed to tags found
     * in its CONFIGURED_PRODUCTS text. IS_SELF skips the remote products. When no filter is given,
     * a trailing boolean is appended; it is true only when every queried product lacked usable
     * history.
     */
    public static JSONArray getAllUpdateHistory(HttpServletRequest request)
    {
        // j counts products without usable history, k counts products queried
        int j = 0, k = 1;
        JSONArray updateHistoryList = new JSONArray();
        JSONArray jsonHistory = new JSONArray();
        String errorMessage = null;
        String isSelf = request.getParameter("IS_SELF");
        Long productID = 0L;
         try
            {
               JSONObject productDetails = null;
               if(request.getParameter("PRODUCT_DETAILS") != null && request.getParameter("PRODUCT_DETAILS").length() > 0)
               productDetails = new JSONObject(request.getParameter("PRODUCT_DETAILS"));
               String productToRefresh = (productDetails != null) ? productDetails.getJSONObject("SCHEDULER_SETTINGS").get("CONFIGURED_PRODUCTS").toString() :  null;
               ADSResourceBundle rb = I18N.getInstance().getBundle();
               JSONObject history = new JSONObject();
                  if(productToRefresh == null || productToRefresh.contains(CommonUtil.getProductTagName()))
                  {
                    updateHistoryList = getUpdateHistoryList();
                     // getJSONObject(0) throws if the local list is empty. The outer catch then
                     // returns that empty list.
                     history = updateHistoryList.getJSONObject(0);
                      if(history.has("STATUS") && history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata"))
                            j++;
                  }
                    if (CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null && isSelf == null)
                       {
                          List<String> tableList = new ArrayList();
                          Criteria c = null;
                          tableList.add("ADSProducts");
                          tableList.add("ADSProductDetails");

                          DataObject dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
                          for (Iterator i = dO.getRows("ADSProducts", (Criteria) null); i.hasNext();)
                          {
                              // A new object for each product ensures that a failed call carries
                              // only the name and status set below.
                              history = new JSONObject();
                                Row r = (Row) i.next();
                                productID = (Long) r.get("PRODUCT_ID");
                              // Rows whose tag does not occur in the filter text are skipped and
                              // are not counted in k.
                              if(productToRefresh == null || productToRefresh.contains(CommonUtil.getProductTagName(productID)))                 
                              {
                                 try
                                  {
                                      k++;
                                        errorMessage = null;
                                      Properties params = new Properties();
                                      RestAPI api = new RestAPI();
                                      api.execute(productID, "GET_UPDATE_DETAILS", params);
                                       // The reply is parsed as a JSON array. Only its first
                                       // element is inspected, but the whole array is appended
                                       // below.
                                       jsonHistory = new JSONArray(api.getResponseText());
                                       history = jsonHistory.getJSONObject(0);
                                      if(history.has("STATUS") && history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata"))
                                      j++;
                                      // An error reply without a product name is given the display
                                      // name and a status key. errorMessage keeps the raw code for
                                      // the counting check below.
                                      if(!history.has("PRODUCT_NAME") && history.has("ERROR_CODE"))
                                   {     
                                      history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
                                       errorMessage = history.getString("ERROR_CODE");
                                      history.put("STATUS", constructErrorMessage(errorMessage));
                                   }
                                  }
                                   catch (Exception e)
                                  {
                                    // After a failed call the array is emptied, so only the built
                                    // entry with the name and status is added.
                                    jsonHistory = new JSONArray();
                                    errorMessage = e.getMessage();
                                    history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
                                    history.put("STATUS", constructErrorMessage(errorMessage));

                                  }
                                // Unsupported-version and HTTP 400 results count as no usable
                                // history and are left out of the list. For example, local no-data
                                // (j 1) plus one remote HTTP 400 and one remote no-data reply give
                                // j 3 and k 3, so true is appended.
                                if (errorMessage != null && (errorMessage.contains("00000006") || errorMessage.contains("HTTP response code: 400")))
                                    j++;
                                else{
                                // put(0, ...) replaces the first element, or sets it when the
                                // array is empty, so the edited entry is what gets concatenated.
                                jsonHistory.put(0, history);
                                updateHistoryList = JSONUtil.concatJSONArray(updateHistoryList, jsonHistory);
                                }
                                }
                               }
                            }
                       if(productToRefresh == null){
                          if (j == k)
                         updateHistoryList.put(true);
                   else
                         updateHistoryList.put(false);
                          } 
        }
       catch (Exception e)
       {
          logger.log(Level.INFO, " ", e);
       }
       return updateHistoryList;
    }

    /**
     * Unlike getErrorMessage, this returns resource keys, not translated text, and it treats HTTP
     * 400 the same as the unsupported-version code. If the input is null, the exception is printed
     * and null is returned.
     */
    private static String constructErrorMessage(String errorMessage)
    {
       try{
        JSONObject responseObj = null;
           if(errorMessage.contains("00000006") || errorMessage.contains("HTTP response code: 400"))
            {
               errorMessage = "ads.support.robo_update.error.unsupportedversion";
            }
           else if(errorMessage.contains("00000011"))
            {
               errorMessage = "ads.support.robo_update.error.connectionfailed";
            }
       else{
                errorMessage = "ads.support.robo_update.error.unavailable";
            }
       }
       catch(Exception ex)
      {
        ex.printStackTrace();
      }
       return errorMessage;
    }
    
    public static void setPatchFolderPermission() throws Exception
    {
        //Check for icacls and cacls exe
        //if icacls exist than give permission using icacls commands
        //else give permission using cacls commands
        String command = null;
        String params = null;
        // The folder path comes from RoboUpdateUtil.createFolder. The existence check below
        // decides whether cmd is run to create it.
        File patch = new File(RoboUpdateUtil.createFolder("\\Patch"));
        String patchFolder = patch.getAbsolutePath();
        try
        {
            if (!patch.exists())
            {
                command = "cmd";
                params = "/c mkdir '"+patchFolder+"'";
                ProcessUtil.execute(true, command, params);
            }
            // Both tool paths are built from WINDIR. If that variable is unset, the paths begin
            // with "null", neither file exists, and no permissions are changed.
            String icacls = System.getenv("WINDIR") + File.separator + "system32\\icacls.exe";
            File icaclsExe = new File(icacls);
            String cacls = System.getenv("WINDIR") + File.separator + "system32\\cacls.exe";
            File caclsExe = new File(cacls);
            if (icaclsExe.exists())
            {
                // The first icacls call grants read and execute on the folder itself without
                // propagation. The second replaces the grant with full access, inherited by files
                // and subfolders, recursively. The third grants full access again, continuing past
                // errors. The calls run in this order.
                params = "'"+patchFolder+"' /grant *S-1-5-11:(NP)(RX)";
                ProcessUtil.execute(true, icacls, params);
                params = "'"+patchFolder+"' /T /grant:r *S-1-5-11:(OI)(CI)F";
                ProcessUtil.execute(true, icacls, params);
                params = "'"+patchFolder+"' /T /C /grant *S-1-5-11:(OI)(CI)(F)";
                ProcessUtil.execute(true, icacls, params);
            }
            else if (caclsExe.exists())
            {
                // cacls needs an account name rather than a SID, so the helper in server.home/bin
                // is run to produce one.
                File convertSID = new File(System.getProperty("server.home") + File.separator + "bin"
                        + File.separator + "ConvertSIDTOAccountName.exe");
                command = convertSID.getAbsolutePath();
                String accountName = ProcessUtil.execute(command);
                // If the helper returns null, neither cacls call runs. Otherwise read access is
                // added in edit mode, then full access is added recursively, continuing past
                // errors.
                if (accountName != null)
                {
                    params = "'"+patchFolder+"' /E /G " + accountName + ":R";
                    ProcessUtil.execute(true, cacls, params);
                    params = "'"+patchFolder+"' /E /T /C /G " + accountName + ":F";
                    ProcessUtil.execute(true, cacls, params);
                }
            }
        }
        catch (Exception e)
        {
            // Rethrown unchanged, so callers see failures from process execution directly.
            throw e;
        }
    }    
}
