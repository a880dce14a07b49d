/*
 * Builds an audit activity record for one task run and writes it through HDTAuditHandler. The
 * constructor fills the fixed fields once: category, localized task title, technician, tenant,
 * client IP and the action id mapped to the task. Each addInputStatus call then adds the object
 * name, status text, correlation id and a list of key/value extended properties derived from the
 * UI elements, the input row and the caller's attribute names. A call either creates a new audit
 * entry or extends the one already stored for its correlation id, and calls from all instances are
 * serialized by one static lock.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputStatusHandler {
    private static final Object LOCK_OBJ = new Object();
	private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Resource bundle obtained for userId; localizes the task title and the license-modification
     * keys and names.
     */
    public ADSResourceBundle rb;
	/**
	 * Reused by every addInputStatus call on this instance, so a field set by an earlier call
	 * stays unless a later call overwrites or removes it.
	 */
	private  JSONObject activity = new JSONObject();
	private Long auditActionId=null;
	Long userId;

	/**
	 * Failures are only logged, leaving activity with whatever fields were set before the
	 * exception and auditActionId possibly null.
	 */
	public InputStatusHandler(JSONObject taskProps, Long userId) {
    	try
    	{
			this.userId =userId;
			this.rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
    		// Automation runs are audited under the automation category, everything else as a
    		// plain task.
    		activity.put("CATEGORY_ID", taskProps.optBoolean("IS_AUTOMATION") ?  HDTAuditHandler.ACTIVITY_AUTOMATION : HDTAuditHandler.ACTIVITY_TASK);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXCECUTE);
            activity.put("TARGET", rb.getString(taskProps.optString("TASK_TITLE",null)));
            String  tenantName = Office365Handler.getAccountsCache(taskProps.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT",null);
            activity.put("TECHNICIAN_NAME", UserHandler.getUserCache(taskProps.getLong("USER_ID")));
            activity.put("O365_ACCOUNT_NAME", tenantName);
            activity.put("CLIENT_IP", taskProps.optString("CLIENT_IP"));
            // Reads the ACTION_ID mapped to TASK_ID in O365ActionsVsTasks; without TASK_ID it
            // stays null and no ACTION_ID is written later.
            auditActionId = taskProps.has("TASK_ID") ? (Long)CommonUtil.getPersistence().get("O365ActionsVsTasks", new Criteria(Column.getColumn("O365ActionsVsTasks", "TASK_ID"), taskProps.get("TASK_ID"), 0)).getFirstRow("O365ActionsVsTasks").get("ACTION_ID") : null ;
    	}
    	catch (Exception e)
    	{
    		logger.log(Level.INFO, e.getMessage(), e);
    	}
    }



	/**
	 * Consumes attribs: each name reported from a UI element is removed, and the names still left
	 * are reported afterwards from the input row. result is read for STATUS_LEVEL whenever
	 * ensureUser remains in attribs.
	 */
	public void addInputStatus(String objectName, Hashtable result, JSONObject inputObj, int statusCode,ArrayList<String> attribs ,String correlationId, JSONArray uiElements)
    {
	// Static lock, so the read-and-extend of the stored activity detail for a correlation id is
	// serialized across all instances.
	synchronized (LOCK_OBJ) {
		try
        {
            JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");
            JSONArray extendedProperties = null;
            Row detailRow = HDTAuditHandler.getHDTActivityDetailRow(correlationId);
                    // Properties already stored for this correlation id are the starting list, so
                    // repeated calls append to it; with no stored row or no stored properties the
                    // list starts empty.
                    extendedProperties = detailRow != null && detailRow.get("EXTENDED_PROPERTIES") != null ? new JSONArray((String) detailRow.get("EXTENDED_PROPERTIES")) : new JSONArray();
                    // Most branches skip names in duplicateList so a recorded key is not added
                    // twice; the SITE_PERMISSION_SELECTION, O365_LICENSE_OPERATION and ensureUser
                    // branches do not consult it.
                    Set duplicateList = CollectionUtil.toHashSet(extendedProperties, "KEY");
            // A null uiElements goes straight to the leftover attributes.
            for (int i = 0; uiElements != null && i < uiElements.length(); i++) {
                		   JSONObject uiElement = uiElements.getJSONObject(i);
                		   String paramName = uiElement.optString("PARAM_NAME",null);
                           int dataType = uiElement.getInt("DATA_TYPE");
                        // Elements without VALUE add nothing here, but their names stay in attribs
                        // and may still be reported from the input row below.
                        if(!uiElement.has("VALUE")){
                            continue;
                        }
                		    ColumnDataType columnDataType = ColumnDataType.getColumnDataType(dataType);
                		    switch (columnDataType) {
                       				// Added without checking attribs or duplicateList; the display
                       				// text comes from the element's own VALUE.
                       				case SITE_PERMISSION_SELECTION: {
										String value = uiElement.optString("VALUE");
										JSONObject property = new JSONObject();
										property.put("KEY", paramName);
										property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME",null), uiElement.getLong("FIELD_ID"), this.userId, true));
										extendedProperties.put(property);
										attribs.remove(paramName);
									}
		       							break;
		       							
								case CUSTOM_ATTRIBUTES: {
										// VALUE holds a JSON array of custom attributes, each
										// reported under its SERVER_VALUE name with the input
										// row's value preferred over the entry's VALUE; display
										// conversion still uses the outer element's DATA_TYPE,
										// PARAM_NAME and FIELD_ID.
										JSONArray customAttrs = new JSONArray(uiElement.optString("VALUE",null));
										int attrLength = customAttrs.length();
										for (int itr = 0; itr < attrLength; itr++) {
											JSONObject property = new JSONObject();
											JSONObject custAttr = customAttrs.getJSONObject(itr);
											paramName = custAttr.optString("SERVER_VALUE",null);
											if (!duplicateList.contains(paramName) && attribs.contains(paramName)) {
												String value = inputRow.has(paramName) ? inputRow.optString(paramName, null) : custAttr.optString("VALUE",null);
												property.put("KEY", paramName);
												property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME",null), uiElement.getLong("FIELD_ID"), this.userId, true));
												extendedProperties.put(property);
												attribs.remove(paramName);
											}
										}
									}
									break;

                				case O365_LICENSE_SERVICES: {
										// Value precedence: the input row, then
										// PARAM_DISPLAY_VALUE, then VALUE.
										String value = inputRow.has(paramName) ? inputRow.getString(paramName)
                                                :  uiElement.has("PARAM_DISPLAY_VALUE") ? uiElement.optString("PARAM_DISPLAY_VALUE",null) : uiElement.optString("VALUE",null);
										if (!duplicateList.contains(paramName) && attribs.contains(paramName)) {
											JSONObject property = new JSONObject();
											property.put("KEY", paramName);
											property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME",null), uiElement.getLong("FIELD_ID"), this.userId, true));
											extendedProperties.put(property);
											attribs.remove(paramName);
										}
									}
									break;
                                case O365_LICENSE_OPERATION: {
                                    String value =  uiElement.optString("VALUE",null);
                                    // Each operation key maps to license names and both are
                                    // localized; e.g. a key with two names yields one property
                                    // whose VALUE is the two localized names joined by a comma and
                                    // a space.
                                    if(inputRow.has("LicenseModificationsUI")){
                                        JSONObject licenseModificationsUI = inputRow.getJSONObject("LicenseModificationsUI");
                                        Iterator keys = licenseModificationsUI.keys();
                                        while (keys.hasNext()) {
                                            String key = (String)keys.next();
                                            JSONObject property = new JSONObject();
                                            property.put("KEY",  this.rb.getString(key));
                                            String licensesValue="";
                                            JSONArray licenseNames = licenseModificationsUI.getJSONArray(key);
                                            for (int j = 0;  j < licenseNames.length(); j++) {
                                                licensesValue+=(j>0? ", ": "")+this.rb.getString(licenseNames.getString(j));
                                            }
                                            property.put("VALUE", licensesValue);
                                            extendedProperties.put(property);
                                        }
                                        attribs.remove("LicenseModificationsUI");
                                    }

                                    // Licenses is reported only while it is still in attribs, so a
                                    // second element cannot add it again in the same call.
                                    if(attribs.contains("Licenses")){
                                        JSONObject property = new JSONObject();
                                        // optString gives an empty string when the input row lacks
                                        // paramName, which counts as differing from a non-empty
                                        // VALUE and replaces it.
                                        if(!inputRow.optString(paramName ).equals(value)){
                                            value = inputRow.optString(paramName);
                                        } else if(uiElement.has("PARAM_DISPLAY_VALUE")){
                                            value =  uiElement.getString("PARAM_DISPLAY_VALUE");
                                        }
                                        property.put("KEY", paramName);
                                        property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME",null), uiElement.getLong("FIELD_ID"), this.userId, true));
                                        extendedProperties.put(property);
                                        attribs.remove("Licenses");
                                    }
                                    // Removed even when nothing was added, so the name is not
                                    // reported again from the input row.
                                    attribs.remove(paramName);
                                }
                                break;
                                default:
									JSONObject property = new JSONObject();
									String value =  uiElement.optString("VALUE",null);

									// Same precedence as the Licenses branch: a differing
									// input-row value wins, otherwise PARAM_DISPLAY_VALUE if
									// present, otherwise VALUE.
									if(!inputRow.optString(paramName ).equals(value)){
										value = inputRow.optString(paramName);
                                    } else if(uiElement.has("PARAM_DISPLAY_VALUE") ){
										value =  uiElement.getString("PARAM_DISPLAY_VALUE");
									}
										// Password fields are never audited, and a VALUE equal to
										// the text null is skipped for data type 2007.
										if (attribs.contains(paramName) && !("null".equals(uiElement.optString("VALUE",null)) && dataType==2007) && !"Password".equals(paramName) && !"NewPassword".equals(paramName)  && !duplicateList.contains(paramName)) {
										property.put("KEY", paramName );
										property.put("VALUE", UIDataHandler.getDisplayValueForDBValue(uiElement.getInt("DATA_TYPE"), value, uiElement.optString("PARAM_NAME",null), uiElement.getLong("FIELD_ID"), this.userId, true));
                                            extendedProperties.put(property);
										String paramNameTemp = paramName;
										// removeIf drops every copy of the name, not just the
										// first; paramNameTemp gives the lambda an effectively
										// final copy.
										attribs.removeIf(x -> (x.equals(paramNameTemp)));
                                        }
                                        break;

                                }//end of switch case


					 }
            inputObj.put("INPUT_ROW", inputRow);

            // Attributes no UI element accounted for are reported straight from the input row,
            // with '-' where the row lacks them.
            Iterator<String> names = attribs.iterator();
            while(names.hasNext()){
            	String key =names.next();
            	// ensureUser gets a resource key, not a value: the success key when STATUS_LEVEL
            	// is SUCCESS or PARTIAL_SUCCESS, the failure key otherwise, including when it is
            	// absent.
            	if(key.equalsIgnoreCase("ensureUser")){
        			JSONObject property = new JSONObject();
        			property.put("KEY", key );
        			TaskStatus status = (TaskStatus) result.get("STATUS_LEVEL");
					property.put("VALUE", (status == TaskStatus.SUCCESS || status == TaskStatus.PARTIAL_SUCCESS) ? "o365.common.text.success":"o365.common.text.failure");
        			extendedProperties.put(property);
            		continue;
            	}
				if (!duplicateList.contains(key)&& !"Password".equals(key) && !"NewPassword".equals(key)) {
					JSONObject property = new JSONObject();
                    property.put("KEY", key);
                    property.put("VALUE", inputRow.optString(key, "-"));
                    extendedProperties.put(property);
                }

			}
            // An empty list is put as null, which org.json treats as removing EXTENDED_PROPERTIES,
            // so a list from an earlier call does not linger.
            activity.put("EXTENDED_PROPERTIES", (extendedProperties.length()>0)?extendedProperties:null);
            activity.putOpt("ACTION_ID", auditActionId);
            activity.put("ACTIVITY_OBJECT", objectName);
			if (result != null) {
				// When result is null, PASSWORD keeps the value from the previous call on this
				// instance.
				activity.put("PASSWORD", result.get("Password"));
			}
			// TaskStatus turns the numeric statusCode into the stored status text.
			activity.put("STATUS", TaskStatus.getMessage(statusCode));
			activity.put("CORRELATION_ID", correlationId);
			// With no stored detail row a new audit entry is written; otherwise the existing entry
			// for the correlation id is updated with the merged property list.
			if(detailRow==null){
				HDTAuditHandler.updateHDDAudit(activity, false);
			}else{
				HDTAuditHandler.updateExistingHDTActivity(activity, correlationId);
			}
        }
        catch (Exception e)
        {
            // A failure before the write step, such as a CUSTOM_ATTRIBUTES VALUE that is not a
            // JSON array, means no audit is written for this call.
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    }


	



	}
