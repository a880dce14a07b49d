/*
 * Reads and saves the automatic product download and update settings, maintains the scheduler rows
 * that run the download task, and builds update-history data for display. Settings live in the
 * first ADSRoboUpdateManager row and in the schedule whose id is kept in ADSRUMScheduler.
 * setSchedulerSettings collects request values, sends them to each other configured product
 * through the SET_UPDATE_SCHEDULER REST call, then saves the current product's copy through
 * setUpdateSchedulerSettings, which rebuilds the schedule, calendar, task and retry rows before
 * writing the manager row. History comes from ADSRUMAudit for this product and, when
 * ROBO_UPDATE_TYPE is set, from other products through GET_UPDATE_DETAILS. Most methods log
 * failures at INFO and return a partial or default result instead of throwing.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is to handle the details of Automatic Product Downloads tab.
 *
 */
/**
 *
 * This class to handle the activities on automatic download and update settings in Admin tab and
 * self update page from Support tab. </br>The methods present here handles the details of robo update page in admin tab.
 *
 */

public class RoboUpdateHandler {

    /**
     * Admin status values that setUpdateAdminStatus passes to
     * SchedulerBean.setScheduledTaskAdminStatus: 4 when the download task is turned off, 3 when it
     * is turned on.
     */
    public static final int UPDATE_SCHEDULER_DISABLED = 4;
    public static final int UPDATE_SCHEDULER_ENABLED  = 3;
    private static Logger logger=Logger.getLogger("ADSLogger");

    /**
     * This Method is used to get common automatic product download settings details to display in front-end
     * @return {@link JSONObject} holding the details of common robo update settings
     */

    public static JSONObject getSchedulerSettings(){
        // Copies every column of the first ADSRoboUpdateManager row into the result as a string,
        // except CONFIGURED_PRODUCTS, which is expanded into the product array from
        // getSelectedProductDetails. If the read fails, the error is logged and the object holds
        // only the columns added before the failure, possibly none.
        JSONObject schedulerSettings = new JSONObject();

        try {
            DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);

            Row sfrow = sharefolderDO.getFirstRow("ADSRoboUpdateManager");

            List<String> columns = sfrow.getColumns();

            for (String col : columns) {
            	if(col.equals("CONFIGURED_PRODUCTS")){
            	   // The stored value is the string form of a tag list, for example "[TAG_A,
            	   // TAG_B]", as written by setRoboUpdateManager, so getSelectedProductDetails
            	   // matches tags against it by substring.
            	   String productTagName = String.valueOf(sfrow.get(col));
                   schedulerSettings.put(col,getSelectedProductDetails(productTagName));
                   continue;
            	}
                schedulerSettings.put(col, String.valueOf(sfrow.get(col)));
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Error in reading scheduler settings from DB", e);
        }
        return schedulerSettings;
    }
    /**
     * This Method is used to get configured integrated products details
     * @return {@link JSONArray} holding the details of configured integrated products
     */
    public static JSONArray getSelectedProductDetails(String productTagName){
    	// The first array entry describes the running product, found by PRODUCT_NAME, with
    	// productsConfigured telling whether its tag occurs in productTagName. Other products are
    	// added only when the ROBO_UPDATE_TYPE parameter is set and their tag occurs in
    	// productTagName. On any failure the error is logged and the entries built so far are
    	// returned.
    	Boolean multiProductFlag=true;
    	JSONArray configuredproductDetails = new JSONArray();
    	JSONObject productDetails    = null;
    	Long productID; productID =0L;
    	try
    	{
    		List<String>  tableList = new ArrayList<String>();
    		// Selects the ADSProducts row of the running product by its PRODUCT_NAME.
    		Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),CommonUtil.getProductName() , 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSProducts",c);
             Row r = dO.getRow("ADSProducts");
             productDetails = new JSONObject();
             productDetails.put("productID",r.get("PRODUCT_ID"));
             productDetails.put("productName",r.get("PRODUCT_NAME"));
             productDetails.put("displayName",r.get("DISPLAY_NAME"));
             productDetails.put("tagName",r.get("TAG_NAME"));
             // Matching is a plain substring test on the list's string form: with productTagName
             // "[TAG_A, TAG_B]", a row whose tag is "TAG_B" gives true.
             productDetails.put("productsConfigured", productTagName.contains(r.get("TAG_NAME").toString()));
             configuredproductDetails.put(productDetails);
            // Without the ROBO_UPDATE_TYPE parameter the array holds only the running product.
            if(CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE")!=null) {
            	 c = null;
                 tableList.add("ADSProducts");
             	 tableList.add("ADSProductDetails");
                 // ADSProductDetails is fetched together with ADSProducts, but only ADSProducts
                 // rows are walked below.
                 dO = CommonUtil.getPersistence().get(tableList,(Criteria) null);

                Iterator i = dO.getRows("ADSProducts",(Criteria) null);
                while (i.hasNext()) {
                     r = (Row) i.next();
                     // Rows whose tag does not occur in productTagName are left out, so every
                     // later entry has productsConfigured true.
                     if(!productTagName.contains(r.get("TAG_NAME").toString())) {
                    	 continue;
                     }
                     productDetails = new JSONObject();
                     productDetails.put("productID",r.get("PRODUCT_ID"));
                     productDetails.put("productName",r.get("PRODUCT_NAME"));
                     productDetails.put("displayName",r.get("DISPLAY_NAME"));
                     productDetails.put("tagName",r.get("TAG_NAME"));
                     productDetails.put("productsConfigured", productTagName.contains(r.get("TAG_NAME").toString()));
                     configuredproductDetails.put(productDetails);
                 }
            }
    	}
    	catch(Exception e)
    	{
            logger.log(Level.INFO, "Error in getting details from DB", e);
    	}
    return configuredproductDetails;
    }
/**
 * This Method is used to get selected products
 * @return {@link List} holding the selected products details
 */
    public static List getSelectedProducts(HttpServletRequest request){
    		// Reads the JSON array in the selectedProductList parameter and keeps the stored
    		// TAG_NAME of each ADSProducts row whose tag equals an entry, ignoring case, so the
    		// result uses the database spelling of each tag. The running product's row is then
    		// checked again on its own, matched by PRODUCT_NAME. On failure the error is logged
    		// and the tags collected so far are returned.
    		List<String> configuredProducts 	 = new ArrayList<String>();
    		List<String>  		     tableList 	 = new ArrayList<String>();

    		try
    		{
    			Criteria  c 							  = null;
    					  tableList.add("ADSProducts");
    					  tableList.add("ADSProductDetails");
    	            DataObject    dO   				      = CommonUtil.getPersistence().get(tableList,(Criteria) null);
    	             // new JSONArray throws when selectedProductList is missing or not a JSON
    	             // array, which ends the method with an empty list.
    	             JSONArray productTagList  		      = new JSONArray(request.getParameter("selectedProductList"));
    	             Iterator<Row> i 					      = dO.getRows("ADSProducts",(Criteria) null);

    	             while (i.hasNext()) {
	                     Row r = i.next();

	                 	for(int j = 0;j<productTagList.length();j++) {
	                 			if(productTagList.getString(j).equalsIgnoreCase(r.get("TAG_NAME").toString())) {
	                 				configuredProducts.add(r.get("TAG_NAME").toString());
	                 			}
	                 	}
    	             }
    	            	 // Second lookup for the running product alone, so its tag is added when
    	            	 // it is in the request list.
    	            	 c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),CommonUtil.getProductName() , 0);
    		             dO = CommonUtil.getPersistence().get("ADSProducts",c);
    	                 Row r = dO.getRow("ADSProducts");
    	                 for(int j = 0;j<productTagList.length();j++) {
    	                	 if(productTagList.getString(j).equalsIgnoreCase(r.get("TAG_NAME").toString())) {
    	                		 configuredProducts.add(r.get("TAG_NAME").toString());
    	                	 }
    	                 }
    		}
    		catch(Exception e)
    		{
    			logger.log(Level.INFO, "Error in updating scheduler settings into DB", e);
    		}

    				 return configuredProducts;
    }

    /**
     * This Method is used to set common automatic product download settings details
     * @param request {@link HttpServletRequest} holding user input details of common robo update settings
     * @return {@link JSONArray} holding the details of setting the common auyomatic download settings after update.
     */
    public static JSONArray setSchedulerSettings(HttpServletRequest request){
    	// Returns one status object per product handled: each remote product's entry is added as
    	// its REST call finishes, and the running product's entry is appended last after the local
    	// save. Each loop pass builds a Properties copy of the request values; remote products
    	// receive it through SET_UPDATE_SCHEDULER, while the running product's copy is held back,
    	// given API_SUCCESS, and saved through setUpdateSchedulerSettings.
    	boolean saveSchedulerStatus      = false;
    	JSONArray integratedProducts     = new JSONArray();
    	Properties    currentProductSchedulerDetails = new Properties();
    	JSONObject              currentProductStatus = new JSONObject();

    	try {

				   		   // Calling toString on a missing parameter throws, which skips all
				   		   // saving and returns the empty array; only IS_EMBER may be absent.
				   		   String repeatFrequency  	= request.getParameter("REPEAT_FREQUENCY").toString();
				   		   String enableAutoUpdate 	= request.getParameter("ENABLE_UPDATE").toString();
				   		   String notifyAdmin      	= request.getParameter("NOTIFY_ADMIN").toString();
				   		   String updateSelf      	= request.getParameter("UPDATE_MY_SELF").toString();
				   		   String notifyAfterUpgrade    = request.getParameter("NOTIFY_AFTER_UPGRADE").toString();
				   		   String isEmber 		     	= request.getParameter("IS_EMBER");//To check for which the changes are made and save based on that.
				   		   List configuredProducts  	= getSelectedProducts(request);
				   		   // configuredProducts.toString() gives a string such as "[TAG_A,
				   		   // TAG_B]", which is what the substring checks in this method and in
				   		   // getSelectedProductDetails run against.
				   		   JSONArray productDetails     = getSelectedProductDetails(configuredProducts.toString());
				   		   String  currentProduct	= CommonUtil.getProductName();
				   		   boolean apiSuccess       = false;

				   		 for(int i = 0;i<productDetails.length();i++) {
							   Properties    schedulerDetails 	 = new Properties();
							   // Reset on each pass so one product's REST result cannot carry over
							   // to the next.
							   saveSchedulerStatus 				 = false;
							   JSONObject integratedProductNames = productDetails.getJSONObject(i);
							   String productName			     = integratedProductNames.optString("productName",null);
							   JSONObject          productStatus = new JSONObject();

							   productStatus.put( "PRODUCT_NAME", integratedProductNames.optString("displayName",null));
						   		schedulerDetails.put("PRODUCT_NAME",integratedProductNames.optString("tagName",null));
						   		// CONFIGURED_PRODUCTS holds the List itself; setRoboUpdateManager
						   		// later stores its toString form.
						   		schedulerDetails.put("CONFIGURED_PRODUCTS", configuredProducts);

						   		// When IS_EMBER is absent every listed product is processed; when
						   		// it is present, products whose tag is not in the selected list
						   		// are skipped and get no status entry.
						   		if(configuredProducts.toString().contains(schedulerDetails.get("PRODUCT_NAME").toString()) || isEmber == null) {
						    	   schedulerDetails.put("ENABLE_UPDATE", enableAutoUpdate);
						    	   schedulerDetails.put("REPEAT_FREQUENCY", repeatFrequency);
						    	   schedulerDetails.put("HOURS", request.getParameter("HOURS").toString());
					    		   schedulerDetails.put("MINUTES", request.getParameter("MINUTES").toString());
							       schedulerDetails.put("DAY_OF_WEEK", request.getParameter("DAY_OF_WEEK").toString());
							       schedulerDetails.put("DATE_OF_MONTH", request.getParameter("DATE_OF_MONTH").toString());
							       schedulerDetails.put("UPDATE_MY_SELF", updateSelf);
							       schedulerDetails.put("NOTIFY_ADMIN", notifyAdmin);
							       schedulerDetails.put("NOTIFY_AFTER_UPGRADE", notifyAfterUpgrade);

							       // The scheduler is enabled only when ENABLE_UPDATE is "true"
							       // and the product is marked configured or is the running
							       // product. For example, ENABLE_UPDATE "true" for an unselected
							       // remote product still yields ENABLE_SCHEDULER and
							       // ENABLE_UPDATE "false".
							       if ( (enableAutoUpdate.equalsIgnoreCase("true")) && (integratedProductNames.optString("productsConfigured").equals("true") || currentProduct.equalsIgnoreCase(productName))){
							    	   schedulerDetails.put("ENABLE_SCHEDULER", "true");
							       } else {
							    	    RoboUpdateUtil.updateColumnsSelfProduct(productName,false,false);
							       		schedulerDetails.put("ENABLE_SCHEDULER", "false");
							       		schedulerDetails.put("ENABLE_UPDATE", "false");
							       }

							       // Products other than the running one receive their settings
							       // over REST when ROBO_UPDATE_TYPE is set; the running product
							       // takes the local branch.
							       if(!currentProduct.equalsIgnoreCase(productName) && (CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null)){
							    	    try {
							    	        Properties        params = new Properties();
									   		RestAPI 			api = new RestAPI();
											params.put("schedulerSettings", schedulerDetails);
											api.execute(integratedProductNames.getLong("productID"),"SET_UPDATE_SCHEDULER",params);
											String responseText = api.getResponseText();
											// A "true" reply marks success, "false" leaves STATUS
											// false with no message, and any other text becomes a
											// localized error through getErrorMessage; a null
											// reply only records STATUS false.
											if(responseText != null){
												if(responseText.equalsIgnoreCase("true")){
									        		saveSchedulerStatus = true;
									        	} else if(!responseText.equalsIgnoreCase("false")){
									        		productStatus.put( "EXCEPTION", getErrorMessage(responseText));
									        	}
											}
											productStatus.put( "STATUS", saveSchedulerStatus);
											// apiSuccess turns true once any remote product
											// accepts the settings and is handed to the local save
											// as API_SUCCESS.
											apiSuccess |= saveSchedulerStatus;
									   } catch(Exception e) {
									       // If the call throws before STATUS is set, the entry
									       // carries only EXCEPTION.
									       productStatus.put( "EXCEPTION",  getErrorMessage(e.getMessage()));
									       logger.log(Level.INFO, e.getMessage(), e);
									   }
									   integratedProducts.put( productStatus);
							       } else {
								       // A running product missing from the selected list keeps
								       // the ENABLE_UPDATE sent in the request but has its
								       // scheduler turned off, overriding the "true" that the
								       // check above gives it.
								       if( ! configuredProducts.toString().contains(schedulerDetails.get("PRODUCT_NAME").toString())){
								    	   schedulerDetails.put("ENABLE_SCHEDULER", "false");
								       }
								       schedulerDetails.put( "PARENT_PRODUCT", "true");
								       currentProductSchedulerDetails 	= schedulerDetails;
								       currentProductStatus     = productStatus;
							       }
						   		}
						   	}
						   // If the loop never reached the local branch, this puts API_SUCCESS
						   // into an empty Properties, and setUpdateSchedulerSettings then returns
						   // "false" because ENABLE_UPDATE is missing.
						   currentProductSchedulerDetails.put("API_SUCCESS", apiSuccess);
						    String response = setUpdateSchedulerSettings(currentProductSchedulerDetails);
						    saveSchedulerStatus = false;
				            // setUpdateSchedulerSettings returns "true", "false" or a resource
				            // key; a key is turned into a localized message by getErrorMessage.
				            if(response.equalsIgnoreCase("false") || response.equalsIgnoreCase("true")) {
				                saveSchedulerStatus = Boolean.valueOf(response);
						       currentProductStatus.put( "STATUS", saveSchedulerStatus);
				            } else {
						       currentProductStatus.put( "EXCEPTION", getErrorMessage(response));
				            }

				             integratedProducts.put( currentProductStatus);
            }
			catch (Exception e) {
                         logger.log(Level.INFO, "Error in updating scheduler settings into DB", e);
            }
    	return integratedProducts;
    	}

    /**
     * This Method is used to set automatic download settings details
     * @param schedulerDetails {@link Properties} holding the details of common automatic download and update settings to be saved
     * @return String holding the status of the save settings of common robo update settings.
     */

    public static String setUpdateSchedulerSettings(Properties schedulerDetails) {
        // Without ENABLE_UPDATE nothing is saved.
        if (schedulerDetails.get("ENABLE_UPDATE") == null)
            return "false";

        // On an unsupported database, turning updates on is refused with one of two resource keys,
        // chosen from BackupDBUtil's error key; turning them off still continues.
        boolean isDBSupported = BackupDBUtil.isDBSupported();
        if (!isDBSupported) {
            if (!schedulerDetails.get("ENABLE_UPDATE").equals("false")) {
                String errorkey = BackupDBUtil.getErrorKey();
                if (errorkey.equals("ads.admin.autobackup.savesettings.dbversionnotsupported"))
                    return "ads.admin.autobackup.savesettings.dbversionnotsupported";
                else
                    return "ads.support.robo_update.savesettings.dbnotsupported";
            }
        }
        // API_SUCCESS is present only when called from setSchedulerSettings. The non-short-circuit
        // | evaluates all three tests and lets the tables update when a remote product accepted
        // the settings, the scheduler is enabled locally, or updates are off; for example,
        // API_SUCCESS false, ENABLE_SCHEDULER "false" and ENABLE_UPDATE "true" return "false"
        // without touching any table.
        boolean updateTableValues = true;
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

        // The schedule is rebuilt in order: delete the old schedule row, recreate it under the
        // same id, add the calendar from the settings, link the task, then read the task id so the
        // retry row can be created for both ids. getUpdateTaskID is called only after the task row
        // is created.
        Long scheduleID = getUpdateScheduleID();

        SchedulerUtil.deleteScheduleRow(scheduleID);
        SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDownloadSchedule", "Schedule for automatic downloads and updates");

        SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);

        SchedulerUtil.createScheduledTaskRow("AutomaticDownloadSchedule", "AutomaticDownloadTask");
        Long taskID = getUpdateTaskID();

        SchedulerUtil.createScheduledTaskRetry(scheduleID, taskID);
        SchedulerUtil.updateScheduledTask(scheduleID);

        try {
            // The manager row is written even when the scheduler is off. "true" is returned only
            // for an enabled scheduler on a supported database; otherwise the task's admin status
            // is set to disabled before "false" is returned.
            setRoboUpdateManager(schedulerDetails);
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
     * This Method is used to set self update status details
     * @param status {@link Boolean} holding the Status of Roboupdate
     */
    public static void setRoboUpdateStatus(boolean status) {
        // Sets ENABLE_UPDATE on the manager row when one exists, and also applies the matching
        // admin status to the download task when the table is empty.
        try {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);

            if ( ! symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager");
                symParamRow.set("ENABLE_UPDATE", status);
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
            setUpdateAdminStatus(status);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
    }

    /**
     * This Method is used to set the admin status of the automatic download task
     * @param status {@link Boolean} holding the Status of Roboupdate
     */
    public static void setUpdateAdminStatus(boolean status) {
        // true maps to UPDATE_SCHEDULER_ENABLED and false to UPDATE_SCHEDULER_DISABLED for the
        // AutomaticDownloadSchedule and AutomaticDownloadTask pair.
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
     * Overwrites the columns of the first ADSRoboUpdateManager row from schedulerDetails,
     * converting each string to the column's type with MetaDataUtil.convert. RUM_ID is kept, and
     * any other column missing from schedulerDetails is set to false. Nothing is written when the
     * table is empty.
     */
    public static void setRoboUpdateManager(Properties schedulerDetails) {
        try {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
            Row symParamRow;

            if ( ! symParamDO.isEmpty()) {
                symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager");
                List<String> columns = symParamRow.getColumns();
                for (String col : columns) {
                	// When CONFIGURED_PRODUCTS is given but ROBO_UPDATE_TYPE is unset, the column
                	// matches this branch and keeps its stored value instead of falling through to
                	// the false default.
                	if(col.equals("CONFIGURED_PRODUCTS") && schedulerDetails.get(col) != null){
                		if(CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null)
                		symParamRow.set(col, schedulerDetails.get(col).toString());
                	}
                	else if (col.equals("RUM_ID")){ //No i18N
                		continue;
                    } else if (schedulerDetails.get(col) != null) {
                        symParamRow.set(col, MetaDataUtil.convert(schedulerDetails.get(col).toString(), symParamRow.getColumnType(col)));
                    } else {
                        symParamRow.set(col, Boolean.valueOf(false)); // Columns not given in the settings are set to false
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
     * This Method is used to get Calendar Settings details
     * @return {@link JSONObject} holding the details of Calendar Settings
     */
    public static JSONObject getCalendarSettings() {
        // Returns null when ADSRUMScheduler is empty or the read fails before the object is
        // created. Otherwise it formats the Calendar row of the stored schedule for display, or
        // fills -1 placeholders with "Daily" when the schedule has no Calendar table.
        Long scheduleID = null;
        JSONObject scheduleSettings = null;
        try {
            DataObject symParamDO = CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria) null);

            if ( ! symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getFirstRow("ADSRUMScheduler");
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID"); //No i18N

                DataObject sdob = null;
                sdob = SchedulerUtil.getSchedulerSettings(scheduleID);
                scheduleSettings = new JSONObject();
                if (sdob.containsTable("Calendar")) {
                    Row calRow = sdob.getFirstRow("Calendar");
                    long timeOfDay = 0;
                    long hour = 0;
                    long mins = 0;
                    // TIME_OF_DAY counts hours or minutes depending on UNIT_OF_TIME; with
                    // "Minutes", 570 gives hour 9 and mins 30. Any other unit leaves both at 0.
                    if(calRow.get("UNIT_OF_TIME").toString().equalsIgnoreCase("Hours")) { //No i18N
                    	timeOfDay = (Long) calRow.get("TIME_OF_DAY"); //No i18N
                    	hour = timeOfDay;
                    	mins = 0;
                    }
                    else if(calRow.get("UNIT_OF_TIME").toString().equalsIgnoreCase("Minutes")) { //No i18N
                    	timeOfDay = (Long) calRow.get("TIME_OF_DAY"); //No i18N
                    	hour = timeOfDay/60;
                    	mins = timeOfDay%60;
                    }
                    String shour = String.valueOf(hour);
                    String smins = String.valueOf(mins);
                    String sdate = String.valueOf(calRow.get("DATE_OF_MONTH")); //No i18N
                    // Single-digit values get a leading zero, so 9 and 30 become "09" and "30",
                    // and date 5 becomes "05".
                    if(shour.length() == 1)
                    	shour = "0" + shour; //No i18N
                    if(smins.length() == 1)
                    	smins = "0" + smins; //No i18N
                    if(sdate.length() == 1)
                    	sdate = "0" + sdate; //No i18N
                    String temp=calRow.get("REPEAT_FREQUENCY").toString(); //No i18N
                    // Only the first letter is upper-cased, so "WEEKLY" becomes "Weekly".
                    String repeatFrequency = temp.substring(0,1).toUpperCase()+temp.substring(1).toLowerCase();

                    scheduleSettings.put("HOURS", shour); //No i18N
                    scheduleSettings.put("MINUTES", smins); //No i18N
                    scheduleSettings.put("REPEAT_FREQUENCY", repeatFrequency); //No i18N
                    scheduleSettings.put("DAY_OF_WEEK", String.valueOf(calRow.get("DAY_OF_WEEK"))); //No i18N
                    scheduleSettings.put("DATE_OF_MONTH", sdate); //No i18N
                } else {
					scheduleSettings.put("HOURS", String.valueOf("-1")); //No i18N
					scheduleSettings.put("MINUTES", String.valueOf("-1")); //No i18N
					scheduleSettings.put("REPEAT_FREQUENCY", "Daily"); //No i18N
					scheduleSettings.put("DAY_OF_WEEK", String.valueOf("-1")); //No i18N
					scheduleSettings.put("DATE_OF_MONTH", String.valueOf("-1")); //No i18N
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in reading calendar setting from DB", e); //No i18N
        }
        return scheduleSettings;
    }

    /**
     * Maps a REST or save error text to a message. The two numeric codes and the two database keys
     * become localized strings from the resource bundle, an authorization failure returns the key
     * ads.restapi.error.user_not_authorized, and anything else becomes the localized unavailable
     * message. A null argument throws inside the try and is returned as null.
     */
    public static String getErrorMessage(String errorMessage) {
        try{
        	 ADSResourceBundle rb  = I18N.getInstance().getBundle();
             JSONObject          responseObj  = null;
             if (errorMessage.contains("00000006")) {
            	 errorMessage = rb.getString("ads.support.robo_update.savesettings.unsupportedversion");
             }else if(errorMessage.contains("00000011")){
            	 errorMessage = rb.getString("ads.support.robo_update.savesettings.connectionfailed");
             } else if(errorMessage.contains("ads.support.robo_update.savesettings.dbnotsupported") ||
            		                 errorMessage.contains("ads.admin.autobackup.savesettings.dbversionnotsupported")) {
               	 // In this case the incoming text is itself the key, as returned by
               	 // setUpdateSchedulerSettings.
               	 errorMessage = rb.getString(errorMessage);
			} else if (RestAPIUtil.isAuthorizationFailed(errorMessage)) {
				errorMessage = "ads.restapi.error.user_not_authorized";
			} else {
            	 errorMessage = rb.getString("ads.support.robo_update.savesettings.unavailable");
             }
        } catch(Exception ex) {
            logger.log(Level.INFO, " ", ex); //No i18N
        }
         return errorMessage;
    }

    /**
     * This Method is used to get automatic download schedule id
     * @return {@link Long} holding the id of download schedule
     */

    public static Long getUpdateScheduleID() {
        // Reads SCHEDULE_ID from the first ADSRUMScheduler row. The result is null when the table
        // is empty or the read fails, and setUpdateSchedulerSettings then passes that null to its
        // schedule calls.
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
     * Finds the Task_Input row of the download schedule and returns its TASK_ID, or null when none
     * exists or the lookup fails.
     */
    public static Long getUpdateTaskID() {
        Long scheduleID = getUpdateScheduleID();
        Long taskID = null;
        Row symParamRow = null;
        try {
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
     * True only when ADSRUMAudit has a row for the running product's id; a failed read counts as
     * false.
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

    /**
     * Builds one object per ADSRUMAudit row of the running product, with a status message key
     * chosen from the boolean STATUS, then sorts the array by BUILD_NO through
     * JSONUtil.sortJSONArray. On failure the entries built so far are returned unsorted.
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
                     if ((Boolean) r.get("STATUS")) {
                         updateAuditDetails.put("STATUS_MESSAGE", "ads.support.robo_update.patch.status_success");
                     } else {
                    	 updateAuditDetails.put("STATUS_MESSAGE", "ads.support.robo_update.patch.status_failed");
                     }
                     // NO_OF_ENTRIES is set only when there is exactly one row: the iterator is
                     // already exhausted while nothing has been added yet.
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
     * This Method is used to get update history
     */
    public static JSONArray getUpdateHistoryList(JSONObject dateFormat) {
        // The first object carries the product's tag, display name, scheduler and calendar
        // settings, mail flag and, when updates are enabled, the next schedule time, plus the
        // first audit entry's fields. Each later audit entry gets a new object whose PRODUCT_NAME
        // is an empty string. With no audit rows, one object with the nodata status key is
        // returned.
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

	            // getBoolean accepts the "true" or "false" string that getSchedulerSettings
	            // stores; a missing ENABLE_UPDATE throws and leaves the list empty.
	            if(schedulerSettings.getBoolean("ENABLE_UPDATE")) { //No i18N
            		 // The schedule time is parsed with the pattern "yyyy-MM-dd hh:mm:ss" and
            		 // converted to the configured time zone in the caller's date format.
            		 String scheduleTime=String.valueOf(SchedulerUtil.getScheduleTime(getUpdateScheduleID()));
            		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss"); //No i18N
            		 calendar.setTime(sdf.parse(scheduleTime));
            		 scheduleTime = TimeUtil.convertToTimeZone(configuredTimeZone, calendar.getTime(), dateFormat);
	                 updateHistory.put("SCHEDULE_TIME", scheduleTime);
	            }

            if(updateDetails == null || updateDetails.length() == 0) {
            	updateHistory.put("STATUS", "ads.support.robo_update.patch.status_nodata");
                updateHistoryList.put(updateHistory);
            } else {
                for(int i=0;i<updateDetails.length();i++) {
                	JSONObject jsonUpdateDetails = updateDetails.getJSONObject(i);
                	updateHistory.put("BUILD_NO", jsonUpdateDetails.getLong("BUILD_NO")); //No i18N
                	SimpleDateFormat sdf = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss"); //No i18N
                	// new Date reads UPDATED_TIME as milliseconds since the epoch; the shown time
                	// comes from this Date, converted to the configured zone.
                	Date date = new Date(jsonUpdateDetails.getLong("UPDATED_TIME"));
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
                	// A new object for each following entry, so only the first carries the
                	// product-level fields.
                	updateHistory = new JSONObject(); updateHistory.put("PRODUCT_NAME", "");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e); //No i18N
        }
        return updateHistoryList;
    }

    /**
     * This Method is used to get all updates history
     */

    public static JSONArray getAllUpdateHistory(HttpServletRequest request) {
        // j counts products with nothing to show, and k counts products considered, starting at 1
        // for the running product. When no product list is given, a final boolean is appended that
        // is true only when every considered product had nothing to show. For example, no local
        // audit rows and one remote product answering nodata give j 2, k 2 and true.
        int j= 0; int k = 1;
	    JSONArray updateHistoryList = new JSONArray();
		JSONArray jsonHistory = new JSONArray();
		String errorMessage = null;
		String isSelf = request.getParameter("IS_SELF");
		Long            productID 	   	   = 0L;
        try {
			JSONObject productDetails = null;
			// When PRODUCT_DETAILS is given, only products whose tag occurs in its
			// SCHEDULER_SETTINGS CONFIGURED_PRODUCTS string are refreshed, and no trailing boolean
			// is added.
			if(request.getParameter("PRODUCT_DETAILS") != null && request.getParameter("PRODUCT_DETAILS").length() >= 0){
				productDetails = new JSONObject(request.getParameter("PRODUCT_DETAILS"));
			}

			String productToRefresh = (productDetails != null) ? productDetails.getJSONObject("SCHEDULER_SETTINGS").get("CONFIGURED_PRODUCTS").toString() :  null;

			I18N.getInstance().getBundle();
			JSONObject history = new JSONObject();
			if(productToRefresh == null || productToRefresh.contains(CommonUtil.getProductTagName()) ){
				JSONObject   dateTimeFormat  = PersonalizeHandler.getDateTimeFormat(request);
				Locale locale      = I18NUtil.getLocale(request);
	            dateTimeFormat.put("LOCALE", locale);
				updateHistoryList = getUpdateHistoryList(dateTimeFormat);
				 // Only the first entry is checked for the nodata status.
				 history = updateHistoryList.getJSONObject(0);
					if(history.has("STATUS") && history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata")) {
						j++;
					}
			}
			// Remote products are queried only when ROBO_UPDATE_TYPE is set and IS_SELF is absent.
			if((CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE") != null) && isSelf==null) {
				List<String>  			  tableList = new ArrayList<String>();
				Criteria  c = null;
				tableList.add("ADSProducts");
				tableList.add("ADSProductDetails");
	            DataObject dO = CommonUtil.getPersistence().get(tableList,(Criteria) null);

				Iterator i = dO.getRows("ADSProducts",(Criteria) null);
				while (i.hasNext()) {
						history = new JSONObject();
						Row r = (Row) i.next(); productID = (Long)   r.get("PRODUCT_ID");
						if(productToRefresh != null) {
							if(!(productToRefresh.contains(CommonUtil.getProductTagName(productID)))) {
								continue;
							}
						}
						k++;
						// Products without a GET_UPDATE_DETAILS API count as having nothing to
						// show.
						if(RestAPIUtil.checkApiExists(productID, "GET_UPDATE_DETAILS")) { //No i18N
								try {
									errorMessage = null; // No i18N
									Properties params = new Properties();
							   		RestAPI api = new RestAPI();
									api.execute(productID, "GET_UPDATE_DETAILS",params); //No i18N
									jsonHistory = new JSONArray(api.getResponseText());
									// Only the first element of the reply is inspected and may be
									// replaced; the rest of the reply array is appended unchanged.
									history     = jsonHistory.getJSONObject(0);
									if(history.has("STATUS") && history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata")) {
										j++;
									}
									// A reply with ERROR_CODE but no PRODUCT_NAME becomes an error
									// entry named after the product, with its status mapped by
									// constructErrorMessage.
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
								// Errors containing 00000006 or an HTTP 400 are counted in j and
								// left out of the list; other errors are shown with their mapped
								// status.
								if(errorMessage != null && (errorMessage.contains("00000006") || errorMessage.contains("HTTP response code: 400"))) {
										j++;
								} else {
									jsonHistory.put(0,(history));
									updateHistoryList = JSONUtil.concatJSONArray(updateHistoryList, jsonHistory);
								}
						} else {
							j++;
						 }
				}
			}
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
     * This Method is used to construct error message
     */

    private static String constructErrorMessage(String errorMessage) {
        // Maps error text to a resource key rather than a localized string: 00000006 and HTTP 400
        // share the unsupported-version key, 00000011 gives connectionfailed, an authorization
        // failure gives the restapi key, and anything else gives unavailable. A null argument is
        // logged and returned as null.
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
     * Creates the Patch folder through cmd when it is absent, then sets its permissions with
     * icacls when WINDIR's system32 folder has it. Otherwise it uses cacls with an account name
     * printed by ConvertSIDTOAccountName.exe from the server's bin folder. Exceptions are rethrown
     * to the caller.
     */
    public static void setPatchFolderPermission() throws Exception {
    	String command = null;
    	String params = null;
    	 File patch = new File(RoboUpdateUtil.createFolder("\\Patch")); //NO i18N
    	 String patchFolder = patch.getAbsolutePath();
    	try {
    		if(!patch.exists()) {
    			command = "cmd";  //No i18N
    		    params  = "/c mkdir '" +patchFolder+ "'"; //No i18N
    		    ProcessUtil.execute(true,command,params);
    		}
    		String icacls = System.getenv("WINDIR")+File.separator+"system32\\icacls.exe";  //No i18N
    	    File icaclsExe = new File(icacls); // NO i18N

    		String cacls = System.getenv("WINDIR")+File.separator+"system32\\cacls.exe";  //No i18N
    	    File caclsExe = new File(cacls); // NO i18N
    	    if(icaclsExe.exists()) {
    	    	params = "\'"+patchFolder+"' /grant *S-1-5-11:(NP)(RX)"; //NO i18N
    	    	ProcessUtil.execute(true,icacls,params);
    	    	params = "\'"+patchFolder+"' /T /grant:r *S-1-5-11:(OI)(CI)F"; //NO i18N
    			ProcessUtil.execute(true,icacls,params);
    			params = "\'"+patchFolder+"' /T /C /grant *S-1-5-11:(OI)(CI)(F)"; //NO i18N
    		 	ProcessUtil.execute(true,icacls,params);
    	    } else if(caclsExe.exists()){
    	        	File convertSID = new File(System.getProperty("server.home")+File.separator +"bin"+File.separator +"ConvertSIDTOAccountName.exe"); // NO i18N
    	    		command = convertSID.getAbsolutePath();
    	    		String accountName = ProcessUtil.execute(command);
    	    		// With no account name from the helper, cacls is not run.
    	    		if(accountName != null){
    	    			params = "\'"+patchFolder+"' /E /G "+accountName+":R"; //NO i18N
    	    			ProcessUtil.execute(true,cacls,params);
    	        		params = "\'"+patchFolder+"' /E /T /C /G "+accountName+":F"; //NO i18N
    	    			ProcessUtil.execute(true,cacls,params);
    	    		}
    		}
    	} catch (Exception e) {
    		throw e;
    	}
    }
  }
