/*
 * Reads and writes the self-update (automatic download) settings, the schedule that runs the
 * download task and the audit of installed updates, and builds the update history shown to the
 * user. Settings live in the first row of ADSRoboUpdateManager, while ADSRUMScheduler holds the
 * schedule id that links to the Calendar and Task_Input data of the scheduler. The save methods
 * rewrite that settings row, delete and recreate the schedule rows for the id, and then set the
 * admin status of the AutomaticDownloadTask. The history methods combine this product's
 * ADSRUMAudit rows with the settings and, when other products are registered, with each product's
 * own history fetched through the REST API. Each method catches its own exceptions, logs them and
 * returns a default value instead of throwing.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import java.util.ArrayList;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import java.util.Calendar;
import java.util.Date;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import java.util.Iterator;
import org.json.JSONArray;
import com.calvodex.ads.fw.util.JSONUtil;
import java.util.Locale;
import com.calvodex.ads.fw.mail.MailHandler;
import java.text.ParseException;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;
import java.text.SimpleDateFormat;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.taskengine.internal.SchedulerBean;

public class RoboUpdateHandler {
    /**
     * One shared logger for the class; failures in every method are logged at INFO and not
     * rethrown.
     */
    private static Logger logger = Logger.getLogger("ADSLogger"); // NO I18N

    /**
     * Admin status values passed to SchedulerBean.setScheduledTaskAdminStatus for the
     * AutomaticDownloadTask; setRoboUpdateStatus and setUpdateAdminStatus map a boolean onto them.
     */
    public static final int UPDATE_SCHEDULER_DISABLED = 4;
    public static final int UPDATE_SCHEDULER_ENABLED  = 3;

    /**
     * Copies every column of the first ADSRoboUpdateManager row into a JSON object as strings, so
     * a Boolean column arrives as "true" or "false" and a null value as "null". On failure it
     * returns whatever had been copied, possibly an empty object.
     */
    public static JSONObject getSchedulerSettings() {
        JSONObject  schedulerSettings=new JSONObject ();
        try {
            DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            Row sfrow = sharefolderDO.getFirstRow("ADSRoboUpdateManager");
            List<String> columns =  sfrow.getColumns();
            for(String col:columns){
                schedulerSettings.put(col, String.valueOf(sfrow.get(col)));  
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Error in reading scheduler settings from DB"); // NO I18N
        }
        return schedulerSettings;
    }

    /**
     * Switches the self update on or off, both in ADSRoboUpdateManager and as the admin status of
     * the automatic download task (3 enabled, 4 disabled).
     */
    public static void setRoboUpdateStatus(boolean status) {
        try {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            if (!symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager");
                symParamRow.set("ENABLE_UPDATE", status);
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
            // The task's admin status is set even when the settings row is missing, so the
            // scheduler and the table can disagree in that case.
            new com.adventnet.taskengine.internal.SchedulerBean().setScheduledTaskAdminStatus("AutomaticDownloadSchedule", "AutomaticDownloadTask", status ? UPDATE_SCHEDULER_ENABLED : UPDATE_SCHEDULER_DISABLED);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
    }

    /**
     * Saves the automatic download settings of this product.
     * @return one entry for this product: PRODUCT_NAME and STATUS, whether the settings were saved
     */
    public static JSONArray setSchedulerSettings(HttpServletRequest request) {
        // The result starts with STATUS false and is flipped to true only after every step below
        // has run without throwing.
        JSONArray productStatusList = new JSONArray();
        JSONObject productStatus = new JSONObject();
        productStatus.put("PRODUCT_NAME", CommonUtil.getProductName());
        productStatus.put("STATUS", false);
        productStatusList.put(productStatus);
        try {

            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            if (!symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager"); 
                List<String> columns =  symParamRow.getColumns();
                // Only columns whose exact name appears as a request parameter are changed; each
                // value is converted to the column's type by MetaDataUtil.convert.
                for(String col:columns){
                   if(request.getParameter(col)!=null){
                    symParamRow.set(col, MetaDataUtil.convert(request.getParameter(col), symParamRow.getColumnType(col)));
                   }
                }  
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
            // The schedule id stays null when ADSRUMScheduler has no row, and that null is passed
            // to the scheduler helpers below.
            Long scheduleID = null;            
            DataObject symParamDO1 = CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria) null);
            if (!symParamDO1.isEmpty()) {
                Row symParamRow1 = symParamDO1.getFirstRow("ADSRUMScheduler");                
                scheduleID=(Long) symParamRow1.get("SCHEDULE_ID");
            }
            Properties schedulerDetails = new Properties();
            String repeatFrequency = request.getParameter("REPEAT_FREQUENCY");
            // The old schedule row is always deleted first, so choosing "Never" leaves no
            // schedule, and any other frequency gets a fresh one.
            SchedulerHandler.deleteScheduleRow(scheduleID);
            // REPEAT_FREQUENCY must be sent; a null value throws here, the catch logs it and
            // STATUS stays false.
            if(!repeatFrequency.equalsIgnoreCase("Never")){
                schedulerDetails.put("REPEAT_FREQUENCY", repeatFrequency);                
                schedulerDetails.put("HOURS", request.getParameter("HOURS"));                
                schedulerDetails.put("MINUTES", request.getParameter("MINUTES"));
                schedulerDetails.put("DAY_OF_WEEK", request.getParameter("DAY_OF_WEEK"));
                schedulerDetails.put("DATE_OF_MONTH", request.getParameter("DATE_OF_MONTH"));                
                // Order matters: the schedule row must exist before its calendar row and the
                // scheduled task that joins the schedule to AutomaticDownloadTask.
                SchedulerHandler.createScheduleRow(scheduleID,"AutomaticDownloadSchedule","Schedule for automatic downloads and updates");
                SchedulerHandler.createCalenderRow(scheduleID,schedulerDetails);
                SchedulerHandler.createScheduledTaskRow("AutomaticDownloadSchedule","AutomaticDownloadTask");
            }
            else{             
                // With no schedule, RoboUpdateUtil.updateColumnsSelfProduct is called for this
                // product with both flags false.
                RoboUpdateUtil.updateColumnsSelfProduct(CommonUtil.getProductName(), false, false);
            }
            productStatus.put("STATUS", true);
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Error in updating scheduler settings into DB"); //NO I18N
        }
        return productStatusList;
    }

    /**
     * Returns null when ADSRUMScheduler has no row or when reading fails before the JSON object is
     * created; callers must handle that.
     */
    public static JSONObject getCalendarSettings(){
        Long scheduleID = null;
        JSONObject scheduleSettings=null;
        try{
        	
            DataObject symParamDO =CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria)null);
            if(!symParamDO.isEmpty()){
                Row symParamRow = symParamDO.getFirstRow("ADSRUMScheduler");
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID");

                DataObject sdob = null;
                sdob=SchedulerHandler.getSchedulerSettings(scheduleID);
                scheduleSettings= new JSONObject();                
                // Without a Calendar entry for the schedule the settings come back as "Never" with
                // every time field "-1".
                if (sdob.containsTable("Calendar")) {
                    Row calRow = sdob.getFirstRow("Calendar"); 
                    long timeOfDay= 0;
                    long hour = 0;
                    long mins = 0;
                    // TIME_OF_DAY is stored either in hours or in minutes since midnight; e.g. 615
                    // in Minutes gives hour 10 and mins 15, and 9 in Hours gives hour 9 and mins
                    // 0. Any other unit leaves both at 0.
                    if(((String)calRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")){
                        timeOfDay = (Long)calRow.get("TIME_OF_DAY");
                        hour = timeOfDay;
                        mins = 0;
                    }
                    else if(((String)calRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")){
                        timeOfDay = (Long)calRow.get("TIME_OF_DAY");
                        hour = timeOfDay/60;
                        mins = timeOfDay%60;
                    }
                    String shour=String.valueOf(hour);
                    String smins=String.valueOf(mins);

                    // Single digits are zero-padded for display, so hour 9 and mins 0 become "09"
                    // and "00".
                    if(shour.length()==1) shour = "0"+shour;                  
                    if(smins.length()==1) smins = "0"+smins;
                    String temp = (String) calRow.get("REPEAT_FREQUENCY");
                    // Normalises the stored frequency to an initial capital, e.g. "DAILY" becomes
                    // "Daily", matching the "Never" used elsewhere.
                    String repeatFrequency = temp.substring(0, 1).toUpperCase()+temp.substring(1).toLowerCase();
                    scheduleSettings.put("HOURS",shour); //NO I18N
                    scheduleSettings.put("MINUTES", smins); //NO I18N                    
                    scheduleSettings.put("REPEAT_FREQUENCY", repeatFrequency); //NO I18N
                    scheduleSettings.put("DAY_OF_WEEK",  String.valueOf(calRow.get("DAY_OF_WEEK"))); //NO I18N
                    scheduleSettings.put("DATE_OF_MONTH",  String.valueOf(calRow.get("DATE_OF_MONTH"))); //NO I18N
                }
                else{
                    scheduleSettings.put("HOURS",  String.valueOf("-1")); //NO I18N
                    scheduleSettings.put("MINUTES",  String.valueOf("-1")); //NO I18N                    
                    scheduleSettings.put("REPEAT_FREQUENCY", "Never");//NO I18N
                    scheduleSettings.put("DAY_OF_WEEK",  String.valueOf("-1")); //NO I18N
                    scheduleSettings.put("DATE_OF_MONTH",  String.valueOf("-1")); //NO I18N

                }                
            }


        }
        catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Error in reading calendar setting from DB"); //NO I18N
        }
        return scheduleSettings ;
    }

    /**
     * Builds a list of update history entries for this product and, for multi-product setups, for
     * each registered product. j counts products with nothing to show, and k counts the products
     * looked at, starting at 1 for this product.
     */
    public static JSONArray getAllUpdateHistory(HttpServletRequest request) {
        int j= 0; int k = 1;
	    JSONArray updateHistoryList = new JSONArray();
		JSONArray jsonHistory = new JSONArray();
		String errorMessage = null;
		String isSelf = request.getParameter("IS_SELF");
		Long            productID 	   	   = 0L;
        try {
			JSONObject productDetails = null;
			if(request.getParameter("PRODUCT_DETAILS") != null && request.getParameter("PRODUCT_DETAILS").length() >= 0){
				productDetails = new JSONObject(request.getParameter("PRODUCT_DETAILS"));
			}

			// With PRODUCT_DETAILS given, only the products whose tag name occurs in
			// SCHEDULER_SETTINGS.CONFIGURED_PRODUCTS are refreshed; without it every product is
			// included.
			String productToRefresh = (productDetails != null) ? productDetails.getJSONObject("SCHEDULER_SETTINGS").get("CONFIGURED_PRODUCTS").toString() :  null;

			I18N.getInstance().getBundle();
			JSONObject history = new JSONObject();
			if(productToRefresh == null || productToRefresh.contains(CommonUtil.getProductTagName()) ){
				JSONObject   dateTimeFormat  = PersonalizeHandler.getDateTimeFormat(request);
				Locale locale      = I18NUtil.getLocale(request);
	            dateTimeFormat.put("LOCALE", locale);
				updateHistoryList = getUpdateHistoryList(dateTimeFormat);
				 // Only the first entry is checked for the no-data status key, because
				 // getUpdateHistoryList places that key in its single entry when there is no audit
				 // data.
				 history = updateHistoryList.getJSONObject(0);
					if(history.has("STATUS") && history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata")) {
						j++;
					}
			}
			// Remote products are queried only when the ROBO_UPDATE_TYPE parameter exists and the
			// request is not marked IS_SELF.
			if((CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null) && isSelf==null) {
				List<String>  			  tableList = new ArrayList<String>();
				Criteria  c = null;
				tableList.add("ADSProducts");
				tableList.add("ADSProductDetails");
	            DataObject dO = CommonUtil.getPersistence().get(tableList,(Criteria) null);

				Iterator i = dO.getRows("ADSProducts",(Criteria) null);
				while (i.hasNext()) {
						history = new JSONObject();
						// productID keeps the last value across iterations; it is read both for
						// the tag name filter and for the REST call.
						Row r = (Row) i.next(); productID = (Long)   r.get("PRODUCT_ID");
						if(productToRefresh != null) {
							if(!(productToRefresh.contains(CommonUtil.getProductTagName(productID)))) {
								continue;
							}
						}
						k++;
						// A product without the GET_UPDATE_DETAILS API is counted as having
						// nothing to show and adds no entry.
						if(RestAPIUtil.checkApiExists(productID, "GET_UPDATE_DETAILS")) { //No i18N
								try {
									errorMessage = null; // No i18N
									jsonHistory = new JSONArray();
									Properties params = new Properties();
							   		RestAPI api = new RestAPI();
									api.execute(productID, "GET_UPDATE_DETAILS",params); //No i18N
									jsonHistory = new JSONArray(api.getResponseText());
									history     = jsonHistory.getJSONObject(0);
									if(history.has("STATUS") && history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata")) {
										j++;
									}
									// A response that has ERROR_CODE but no PRODUCT_NAME means the
									// remote product reported an error, so the entry is given the
									// display name and an i18n error key as STATUS.
									if((!history.has("PRODUCT_NAME")) && (history.has("ERROR_CODE"))){ // No i18N
										history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID)); // No i18N
										errorMessage = history.optString("ERROR_CODE",null); // No i18N
										history.put("STATUS",constructErrorMessage(errorMessage)); // No i18N
									}
								} catch(Exception e) {
									errorMessage = e.getMessage();
									history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID)); // No i18N
									history.put("STATUS",constructErrorMessage(errorMessage)); // No i18N
								}
								// Unsupported-version errors (code 00000006 or HTTP 400) drop the
								// product from the list and count it as empty; other results and
								// errors are shown.
								if(errorMessage != null && (errorMessage.contains("00000006") || errorMessage.contains("HTTP response code: 400"))) {
										j++;
								} else {
									// Index 0 is overwritten with the possibly amended entry; on
									// an empty jsonHistory this adds it instead.
									jsonHistory.put(0,(history));
									updateHistoryList = JSONUtil.concatJSONArray(updateHistoryList, jsonHistory);
								}
						} else {
							j++;
						 }
				}
			}
			// The trailing flag is added only for a full refresh: true when every product looked
			// at had nothing to show. E.g. own product without data (j=1), one remote without the
			// API (j=2) and one with history (k=3) gives false.
			if(productToRefresh == null) {
				if(j==k) {
					updateHistoryList.put(true);
				} else {
					updateHistoryList.put(false);
				}
			}
        } catch (Exception e) {
           logger.log(Level.INFO, " ", e); //No i18N
        }
        return updateHistoryList;
    }

	/**
     * This Method is used to get update history
     */
    public static JSONArray getUpdateHistoryList(JSONObject dateFormat) {
        JSONArray updateHistoryList = new JSONArray();
        JSONObject              updateHistory = new JSONObject();

        try {
        	JSONArray updateDetails = getRecentUpdateDetails();
        	updateHistory.put("TAG_NAME", CommonUtil.getProductTagName());
        	updateHistory.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
        	JSONObject schedulerSettings = getSchedulerSettings();
			updateHistory.put("SCHEDULER_SETTINGS", schedulerSettings);
			updateHistory.put("CALENDAR_SETTINGS", getCalendarSettings());
            updateHistory.put("MAIL_CONFIG", MailHandler.isMailConfigured());

            String configuredTimeZone = TimeUtil.getConfiguredTimeZone();
            Calendar calendar = Calendar.getInstance();

	            // getBoolean accepts the string "true" or "false" that getSchedulerSettings
	            // stores; a missing key throws and ends the method through the outer catch.
	            if(schedulerSettings.getBoolean("ENABLE_UPDATE")) { //No i18N
            		 // The next run time is read from the scheduler for the update schedule id,
            		 // parsed as a local date-time and converted to the configured time zone in
            		 // the caller's format.
            		 String scheduleTime=String.valueOf(SchedulerUtil.getScheduleTime(getUpdateScheduleID()));
            		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss"); //No i18N
            		 calendar.setTime(sdf.parse(scheduleTime));
            		 scheduleTime = TimeUtil.convertToTimeZone(configuredTimeZone, calendar.getTime(), dateFormat);
	                 updateHistory.put("SCHEDULE_TIME", scheduleTime);
	            }

            // With no audit rows the result still has one entry, whose STATUS is the no-data key
            // that getAllUpdateHistory counts.
            if(updateDetails == null || updateDetails.length() == 0) {
            	updateHistory.put("STATUS", "ads.support.robo_update.patch.status_nodata");
                updateHistoryList.put(updateHistory);
            } else {
                for(int i=0;i<updateDetails.length();i++) {
                	JSONObject jsonUpdateDetails = updateDetails.getJSONObject(i);
                	updateHistory.put("BUILD_NO", jsonUpdateDetails.getLong("BUILD_NO")); //No i18N
                	SimpleDateFormat sdf = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss"); //No i18N
                	Date date = new Date(jsonUpdateDetails.getLong("UPDATED_TIME"));
                	// UPDATE_TIME is built from date itself, so a failure to parse this string
                	// only gets logged at FINE level.
                	String updatedTime = date.toString();
                	try {
                		calendar.setTime(sdf.parse(updatedTime));
					} catch (ParseException e) {
                        logger.log(Level.FINE, " ", e); //No i18N
					}
                	updateHistory.put("UPDATE_TIME", TimeUtil.convertToTimeZone(configuredTimeZone, date, dateFormat));
                	updateHistory.put("STATUS", jsonUpdateDetails.optString("STATUS_MESSAGE", null));
                	updateHistory.put("VERSION", jsonUpdateDetails.optString("VERSION", null));
                	if(jsonUpdateDetails.has("NO_OF_ENTRIES")) {
                		updateHistory.put("NO_OF_ENTRIES",jsonUpdateDetails.optString("NO_OF_ENTRIES", null));
                	}
                	updateHistoryList.put(updateHistory);
                	// A new object is started for the next row so that entries are not shared; its
                	// empty PRODUCT_NAME marks it as a further row of the same product.
                	updateHistory = new JSONObject(); updateHistory.put("PRODUCT_NAME", "");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e); //No i18N
        }
        return updateHistoryList;
    }

    /**
     * Returns "true" when the schedule is saved and enabled, "false" when it is not saved or ends
     * disabled, or an i18n error key when the database does not support enabling updates.
     */
    public static String setUpdateSchedulerSettings(Properties schedulerDetails) {
        if (schedulerDetails.get("ENABLE_UPDATE") == null)
            return "false";

        boolean isDBSupported = BackupDBUtil.isDBSupported();
        // An unsupported database blocks only enabling; a request with ENABLE_UPDATE "false" still
        // goes on to save the settings.
        if (!isDBSupported) {
            if (!schedulerDetails.get("ENABLE_UPDATE").equals("false")) {
                String errorkey = BackupDBUtil.getErrorKey();
                if (errorkey.equals("ads.admin.autobackup.savesettings.dbversionnotsupported"))
                    return "ads.admin.autobackup.savesettings.dbversionnotsupported";
                else
                    return "ads.support.robo_update.savesettings.dbnotsupported";
            }
        }
        boolean updateTableValues = true;
        // When an API result is present, settings are saved only if the API succeeded, the
        // scheduler is enabled or updates are disabled; otherwise "false" is returned and nothing
        // changes.
        if (schedulerDetails.get("API_SUCCESS") != null) 
        {
	        updateTableValues  =  schedulerDetails.get("API_SUCCESS").toString().equalsIgnoreCase("true") 			|
	        									 schedulerDetails.get("ENABLE_SCHEDULER").equals("true") 			|
	        									 schedulerDetails.get("ENABLE_UPDATE").equals("false");
        }
        if ( ! updateTableValues) 
        {
        	return "false";
        }

        Long scheduleID = getUpdateScheduleID();

        // The schedule for the existing id is deleted and rebuilt, then its calendar and the
        // scheduled task are created.
        SchedulerUtil.deleteScheduleRow(scheduleID);
        SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDownloadSchedule", "Schedule for automatic downloads and updates");

        SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);

        SchedulerUtil.createScheduledTaskRow("AutomaticDownloadSchedule", "AutomaticDownloadTask");
        // The task id is looked up through Task_Input for this schedule, so this must come after
        // createScheduledTaskRow; the retry and the task update then use it.
        Long taskID = getUpdateTaskID();

        SchedulerUtil.createScheduledTaskRetry(scheduleID, taskID);
        SchedulerUtil.updateScheduledTask(scheduleID);

        try {
            setRoboUpdateManager(schedulerDetails);
            // Only an enabled scheduler on a supported database keeps the task active; otherwise
            // its admin status is set to disabled and "false" is returned.
            if ( ! schedulerDetails.get("ENABLE_SCHEDULER").equals("false") && isDBSupported)
            {
                return "true"; //No i18N
            }

            setUpdateAdminStatus(false);
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return "false";
    }

    /**
     * Maps a raw error text to an i18n key: 00000006 or HTTP 400 to unsupported version, 00000011
     * to connection failure, an authorization failure to not authorized, anything else to
     * unavailable. A null text makes contains throw, and the catch returns null.
     */
    private static String constructErrorMessage(String errorMessage) {
        try {
        	JSONObject responseObj = null;
            if (errorMessage.contains("00000006") || errorMessage.contains("HTTP response code: 400")) {
            	errorMessage = "ads.support.robo_update.error.unsupportedversion";
            } else if(errorMessage.contains("00000011")) {
            	errorMessage = "ads.support.robo_update.error.connectionfailed";
            } else if (RestAPIUtil.isAuthorizationFailed(errorMessage)) {
            	errorMessage = "ads.restapi.error.user_not_authorized";
            } else {
            	errorMessage = "ads.support.robo_update.error.unavailable";
            }
        } catch(Exception ex) {
			logger.log(Level.INFO, " ", ex); //No i18N
        }
        return errorMessage;
    }

    /**
     * Returns one JSON object per ADSRUMAudit row of this product, with a success or failure
     * status key, sorted on BUILD_NO; it is empty when there are no rows or reading fails.
     */
    public static JSONArray getRecentUpdateDetails() {

        JSONArray updateDetails = new JSONArray();
        try {
        	Criteria c = new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), CommonUtil.getProductId(), 0);  //No i18N
            DataObject dObj = CommonUtil.getPersistence().get("ADSRUMAudit", c); //No i18N
            if ( ! dObj.isEmpty()) {
                JSONObject updateAuditDetails;
                Iterator i = dObj.getRows("ADSRUMAudit",c);
                while (i.hasNext())
                {
                	updateAuditDetails = new JSONObject();
                     Row r = (Row) i.next();
                     updateAuditDetails.put("VERSION", r.get("VERSION"));
                     updateAuditDetails.put("BUILD_NO", r.get("BUILD_NO"));
                     updateAuditDetails.put("UPDATED_TIME", r.get("UPDATED_TIME"));
                     updateAuditDetails.put("STATUS", r.get("STATUS"));
                     // STATUS is cast to Boolean, so a null STATUS in the table throws and ends
                     // the loop through the catch, which returns the empty array.
                     if ((Boolean) r.get("STATUS")) {
                         updateAuditDetails.put("STATUS_MESSAGE", "ads.support.robo_update.patch.status_success");
                     } else {
                    	 updateAuditDetails.put("STATUS_MESSAGE", "ads.support.robo_update.patch.status_failed");
                     }
                     // NO_OF_ENTRIES "SINGLE" is set only when the first row read is also the
                     // last, i.e. exactly one audit row exists.
                     if(!i.hasNext() && updateDetails.length() == 0) {
                     	updateAuditDetails.put("NO_OF_ENTRIES","SINGLE");
                     }
                     updateDetails.put(updateAuditDetails);
                }
             updateDetails = JSONUtil.sortJSONArray(updateDetails, "BUILD_NO"); //No i18N
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating audit values into DB", e); //No i18N
        } return updateDetails;
    }

    /**
     * Reads SCHEDULE_ID from the first ADSRUMScheduler row; null when the table is empty or
     * reading fails.
     */
    public static Long getUpdateScheduleID() {
        Long scheduleID = null;
        try {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria) null);

            if ( ! symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getFirstRow("ADSRUMScheduler"); //No i18N
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID"); //No i18N
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex); //No i18N
        }

        return scheduleID;
    }

    /**
     * Finds the task bound to the update schedule through Task_Input; null when no row matches or
     * reading fails.
     */
    public static Long getUpdateTaskID() {
        Long scheduleID = getUpdateScheduleID();
        Long taskID = null;
        Row symParamRow = null;
        try {
            // With a null schedule id the criteria still runs and returns no row, so the result is
            // null.
            Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, 0); //No i18N
            DataObject symParamDO = CommonUtil.getPersistence().get("Task_Input", c);

            if ( ! symParamDO.isEmpty()) {
                symParamRow = symParamDO.getRow("Task_Input");
                taskID = (Long) symParamRow.get("TASK_ID"); //No i18N
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex); //No i18N
        }

        return taskID;
    }

    /**
     * Writes the given settings into the single ADSRoboUpdateManager row, converting each value to
     * its column type. Nothing is written when the table is empty.
     */
    public static void setRoboUpdateManager(Properties schedulerDetails) {
        try {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            Row symParamRow;

            if ( ! symParamDO.isEmpty()) {
                symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager");
                List<String> columns = symParamRow.getColumns();
                for (String col : columns) {
                	// CONFIGURED_PRODUCTS is written only when the ROBO_UPDATE_TYPE parameter
                	// exists; when no value is given it falls through to the checks below.
                	if(col.equals("CONFIGURED_PRODUCTS") && schedulerDetails.get(col) != null){
                		if(CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null)
                		symParamRow.set(col, schedulerDetails.get(col).toString());
                	}
                	else if (col.equals("RUM_ID")){ //No i18N
                		continue;
                    } else if (schedulerDetails.get(col) != null) {
                        symParamRow.set(col, MetaDataUtil.convert(schedulerDetails.get(col).toString(), symParamRow.getColumnType(col)));
                    } else if ("BOOLEAN".equalsIgnoreCase(symParamRow.getColumnType(col))) {
                        symParamRow.set(col, Boolean.valueOf(false)); // Boolean columns not given in the settings are set to false
                    }
                }
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * This Method is used to set the admin status of the automatic download task
     * @param status {@link Boolean} holding the Status of Roboupdate
     */
    public static void setUpdateAdminStatus(boolean status) {
        // Defaults to enabled and switches to disabled for false, giving the same mapping as
        // setRoboUpdateStatus without touching ADSRoboUpdateManager.
        int statusValue = UPDATE_SCHEDULER_ENABLED;

        try {
            if ( ! status)
            {
                statusValue = UPDATE_SCHEDULER_DISABLED;
            }
            SchedulerBean schedulerBean = new SchedulerBean();
            schedulerBean.setScheduledTaskAdminStatus("AutomaticDownloadSchedule", "AutomaticDownloadTask", statusValue);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
    }

    /**
     * Returns true only if at least one ADSRUMAudit row exists for this product; a read failure
     * counts as no audit data.
     */
    public static boolean isRUMAuditAvailable() {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), CommonUtil.getProductId(), 0); //No i18N
            DataObject dObj = CommonUtil.getPersistence().get("ADSRUMAudit", c); //No i18N

            if (dObj.isEmpty()) {
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex); //No i18N
            return false;
        }
        return true;
    }
}
