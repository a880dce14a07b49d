/*
 * Stores anomaly results given as JSON as ADMPUEBAAnomalyReport rows, each with child
 * ADMPUEBAAnomalyEventDetails rows, and then enables anomaly notification. For each anomaly,
 * addAnomalyToTable maps the JSON fields to columns and takes the event category from
 * getModelvsCategory. It takes event details from the JSON or loads them from the audit table
 * picked by the report name, and derives the domain and entity names from those details. It then
 * adds one parameter row per detail and stores everything with one persistence add per anomaly.
 * Helper methods catch their own exceptions, print the stack trace and return what they have so
 * far.
 */
package com.adventnet.sym.adsm.common.server.ueba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADMPAnomalyReportHandler {
	
	protected static Logger logger = Logger.getLogger("ADMangLogger");
	
    public static void addAnomalyToTable(final List<JSONObject> anomalies){
        try {
        	// Loaded once per batch; a base model id with no mapping row gives a null
        	// EVENT_CATEGORY.
        	HashMap<Integer,String> modelvsCategory = getModelvsCategory();
        	DataObject anomalyDo;
        	for(JSONObject anomaly : anomalies) {
        		// A fresh DataObject per anomaly means each anomaly is stored in its own add call.
        		// An exception from one anomaly, such as a missing key read by getInt or getLong,
        		// leaves the loop, skips the rest of the batch and the notification step, while
        		// anomalies already added stay stored.
        		anomalyDo = CommonUtil.getPersistence().constructDataObject();
        		Integer baseModelId = anomaly.getInt("ANOMALY_DETECTION_BASE_MODEL_ID");
        		// Type defaults to 1 when absent; getAnomalyType maps 1, 2 and 3 to time, count
        		// and pattern keys.
        		Integer anomalyType = anomaly.optInt("ANOMALY_DETECTION_ANOMALY_TYPE", 1);
        		Integer reportId = anomaly.getInt("ANOMALY_DETECTION_REPORT_ID");
        		
        		Row anomalyRow = new Row("ADMPUEBAAnomalyReport");
            	anomalyRow.set("UEBA_REPORT_ID",reportId);
            	anomalyRow.set("UEBA_BASE_MODEL_ID", baseModelId);
            	anomalyRow.set("EVENT_CATEGORY", modelvsCategory.get(baseModelId));
            	// Inner model id is kept as a string, with "-1" when absent.
            	anomalyRow.set("UEBA_INNER_MODEL_ID", anomaly.optString("ANOMALY_DETECTION_INNER_MODEL_ID","-1"));
            	anomalyRow.set("UEBA_ENTITY_TYPE", anomaly.optInt("ANOMALY_DETECTION_ENTITY_TYPE",0));
            	anomalyRow.set("UEBA_ANOMALY_TYPE", anomalyType);
            	anomalyRow.set("UEBA_ANOMALY_TYPE_VALUE", getAnomalyType(anomalyType));
            	anomalyRow.set("UEBA_SCORE", anomaly.optDouble("ANOMALY_DETECTION_SCORE",0));
            	anomalyRow.set("UEBA_ACTUAL_VALUE", anomaly.optString("ANOMALY_DETECTION_ACTUAL_VALUE",null));
            	anomalyRow.set("UEBA_EXPECTED_VALUE", anomaly.optString("ANOMALY_DETECTION_EXPECTED_VALUE",null));
            	anomalyRow.set("UEBA_ANOMALY_MESSAGE", getAnomalyMessage(anomaly.optString("ANOMALY_DETECTION_ANOMALY_MESSAGE",null)));
            	anomalyRow.set("UEBA_ANOMALY_TIME", anomaly.optLong("ANOMALY_DETECTION_ANOMALY_TIME",0L));
            	anomalyRow.set("TIME", anomaly.optLong("TIME", 0L));
            	// opt returns null when the key is absent, so the entity id is then left unset
            	// and the rest of the batch is still stored.
            	if (anomaly.opt("ANOMALY_DETECTION_ENTITY_ID") != null) {
            	    anomalyRow.set("UEBA_ENTITY_ID", anomaly.optInt("ANOMALY_DETECTION_ENTITY_ID"));
            	}
            	// Pattern columns are filled only for type 3 anomalies; other types leave them
            	// unset.
            	if(anomalyType.equals(3)) {
            		anomalyRow.set("BASE_MODEL_PATTERN", anomaly.optString("ANOMALY_DETECTION_BASE_MODEL_PATTERN"));
            		anomalyRow.set("PATTERN_ANOMALY_TYPE", anomaly.optInt("ANOMALY_DETECTION_PATTERN_TYPE",1));
            	}
            	JSONObject eventDetails = anomaly.optJSONObject("ANOMALY_DETECTION_EVENT_DETAILS");
            	// When details are not embedded, EVENT_ID becomes required and is looked up in the
            	// audit table for the report; reports without a lookup branch give an empty
            	// object.
            	if(eventDetails == null) {
            		Long eventId = anomaly.getLong("EVENT_ID");
            	    eventDetails = getEventDetails(reportId, eventId);
            	}
            	String domainName = addDomainName(anomalyRow, eventDetails);
            	String entityName = anomaly.optString("ANOMALY_DETECTION_ENTITY_NAME",null);
            	if(entityName == null) {
            		entityName = getEntityName(eventDetails,reportId);
            	}
            	// The admin name is replaced by a message key only when the domain is the built-in
            	// authentication value compared here.
            	if(domainName != null && domainName.equals("ADManager Plus Authentication") && entityName.equals("admin")) {
            		entityName = "admp.deleg.hdt_deleg.view_hdt.text.admin";
            	}
            	anomalyRow.set("TECHNICIAN_NAME",entityName);
            	anomalyDo.addRow(anomalyRow);
            	// Detail rows go into the same DataObject as the anomaly row, so the add below
            	// stores them together.
            	addAnomalyEventDetails(anomalyDo, eventDetails);
        	    CommonUtil.getPersistence().add(anomalyDo);
            }
            ADMPNotificationHandler.enableAnomalyNotification();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    /**
     * Reads the whole UEBAModelvsCategory table into a map from base model id to EVENT_CATEGORY;
     * an empty table or a failed read gives an empty map, and a repeated model id keeps the last
     * row read.
     */
    public static HashMap<Integer, String> getModelvsCategory(){
    	HashMap<Integer, String> modelvsCategory = new HashMap<>();
    	try {
			DataObject modelVsCatyObj = CommonUtil.getPersistence().get("UEBAModelvsCategory", (Criteria) null);
			if(!modelVsCatyObj.isEmpty()) {
				Iterator iterator = modelVsCatyObj.getRows("UEBAModelvsCategory");
			    while (iterator.hasNext()) {
			          Row row = (Row)iterator.next();
			          Integer modelId = (Integer) row.get("BASE_MODEL_ID");
			          String category = (String) row.get("EVENT_CATEGORY");
			          modelvsCategory.put(modelId,category);
		        }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return modelvsCategory;
    }
    
    /**
     * Same walk over UEBAModelvsCategory as getModelvsCategory, but the value is CATEGORY_NAME.
     */
    public static HashMap<Integer, String> getModelvsCategoryName(){
    	HashMap<Integer, String> modelvsCategory = new HashMap<>();
    	try {
			DataObject modelVsCatyObj = CommonUtil.getPersistence().get("UEBAModelvsCategory", (Criteria) null);
			if(!modelVsCatyObj.isEmpty()) {
				Iterator iterator = modelVsCatyObj.getRows("UEBAModelvsCategory");
			    while (iterator.hasNext()) {
			          Row row = (Row)iterator.next();
			          Integer modelId = (Integer) row.get("BASE_MODEL_ID");
			          String category = (String) row.get("CATEGORY_NAME");
			          modelvsCategory.put(modelId,category);
		        }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return modelvsCategory;
    }
    
    public static void addAnomalyEventDetails(DataObject anomalyDo, JSONObject eventDetails) {
    	try {
    		// Each detail row copies ANOMALY_ID from the anomaly row in the same DataObject, one
    		// row per key with the value as a string; for example {"DOMAIN_NAME":"x","LOGIN_ID":5}
    		// gives two rows with values "x" and "5". A failure partway keeps the rows added so
    		// far.
    		Row anomalyRow = anomalyDo.getRow("ADMPUEBAAnomalyReport");
    		Iterator keys = eventDetails.keys();
    		Row eventRow ;
    		while(keys.hasNext()) {
    			String key = (String) keys.next();
    			eventRow = new Row("ADMPUEBAAnomalyEventDetails");
		    	eventRow.set("ANOMALY_ID",anomalyRow.get("ANOMALY_ID"));
		    	eventRow.set("PARAM_NAME", key);
		    	eventRow.set("PARAM_VALUE", eventDetails.get(key).toString());
		    	anomalyDo.addRow(eventRow);
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    private static String getAnomalyType(final Integer type) {
    	String anomalyType = "";
    	// The Integer is unboxed for the switch, and there is no default case, so any type other
    	// than 1, 2 or 3 returns "".
    	switch(type) {
	    	case 1 : 
	    		anomalyType = "admp.deleg.hdt_deleg.hdd_reports.anomaly_type_time";
		    	break;
	    	case 2 : 
	    		anomalyType = "admp.deleg.hdt_deleg.hdd_reports.anomaly_type_count";
		    	break;
	    	case 3 : 
	    		anomalyType = "admp.deleg.hdt_deleg.hdd_reports.anomaly_type_pattern";
		        break;
    	}
    	return anomalyType;
    }
    
    public static String getAnomalyMessage(String anomalyMessage) {
    	if(anomalyMessage != null) {
    		// Only closing p and div tags are removed and opening tags stay, so "<p>Late
    		// login</p>" becomes "<p>Late login"; replaceAll takes regexes, but these patterns
    		// hold no special characters.
    		anomalyMessage = anomalyMessage.replaceAll("</p>", "").replaceAll("</div>", "");
    	}
    	return anomalyMessage;
    }
    
    private static JSONObject getEventDetails(final Integer reportId,final Long eventId) {
    	JSONObject evenDetails = new JSONObject();
    	try {
    		final String reportName = ADMPUEBAUtil.getReportName(reportId);
        	DataObject eventObj = null;
        	Row eventRow = null;
        	// The report name picks the table and key column: SESSION_KEY for logon reports,
        	// AUDIT_ID for import and export, REQ_MONITOR_TASK_ID for automation. Only the first
        	// matching row is read, and each listed column is stored as a string, so a null column
        	// value throws and the details gathered so far are returned.
        	if(reportName.equals("FAILED_LOGON_AUDIT_REPORT") || reportName.equals("LOGON_AUDIT_REPORT")) {
        		Criteria crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "SESSION_KEY"), eventId, 0);
        		eventObj = CommonUtil.getPersistence().get("ADMPHDTLogonAudit", crit);
        		if (!eventObj.isEmpty()) {
        			eventRow = eventObj.getFirstRow("ADMPHDTLogonAudit");
        			for(final String column : ADMPUEBAConstants.LOGON_REPORT_COLUMNS) {
        				evenDetails.put(column, eventRow.get(column).toString());
        			}
        		}
          	} else if (reportName.equals("DATA_ADMINISTRATION_IMPORT_REPORT") || reportName.equals("DATA_ADMINISTRATION_EXPORT_REPORT")){
      		    Criteria crit = new Criteria(Column.getColumn("ADSMImportExportAudit", "AUDIT_ID"), eventId, 0);
      		    eventObj = CommonUtil.getPersistence().get("ADSMImportExportAudit", crit);
      		    if (!eventObj.isEmpty()) {
      			   eventRow = eventObj.getFirstRow("ADSMImportExportAudit");
      			   for(final String column : ADMPUEBAConstants.IMPORT_EXPORT_COLUMNS) {
       				evenDetails.put(column, eventRow.get(column).toString());
       			  }
      		   }
      	   } else if(reportName.equals("AUTOMATION_REPORT")) {
      		   Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), eventId, 0);
     		    eventObj = CommonUtil.getPersistence().get("ADSMReqMonitorTask", crit);
     		    if (!eventObj.isEmpty()) {
     			   eventRow = eventObj.getFirstRow("ADSMReqMonitorTask");
     			   for(final String column : ADMPUEBAConstants.AUTOMATION_COLUMNS) {
     				   // REQUEST_ACTION holds a numeric id that is turned into an action name,
     				   // which getEntityName then uses as the entity name for automation reports.
     				   if(column.equals("REQUEST_ACTION")) {
     					  evenDetails.put(column, AutomationUtil.getActionName(Long.valueOf(eventRow.get(column).toString())));
     				   } else {
     					  evenDetails.put(column, eventRow.get(column).toString());
     				   }
     			   }
     			   // REQUEST_ID is added only when a request maps to this task; addDomainName
     			   // checks for that key.
     			   final Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(eventId);
     			   if(requestId != null) {
     				   evenDetails.put("REQUEST_ID",requestId.toString());
     			   }
     		   }
      		   
      	   } 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return evenDetails;
    }
    
    private static String getEntityName(JSONObject eventDetails, Integer reportId) {
    	 String entityName = "";
    	 try {
	    	 final String reportName = ADMPUEBAUtil.getReportName(reportId);

	    	 // Failed-logon reports use the host name, automation reports the action, and all
	    	 // others the technician name; a missing key gives "" from optString.
	    	 if(reportName.equals("FAILED_LOGON_AUDIT_REPORT")) {
	    		 entityName = eventDetails.optString("USER_HOST_NAME");
	    	 } else if(reportName.equals("AUTOMATION_REPORT") || reportName.equals("AUTOMATION_OBJECT_COUNT_REPORT")) {
	    		 entityName = eventDetails.optString("REQUEST_ACTION");
	    	 } else {
	    		 entityName = eventDetails.optString("TECHNICIAN_NAME");
	    	 }
    	 } catch (Exception ex) {
    		 ex.printStackTrace();
    	 }
    	 return entityName;
    }
    
    public static String addDomainName(Row anomalyRow, final JSONObject eventDetails) {
    	String domainName = null;
    	try {
    		// DOMAIN_NAME is used when present; otherwise a nonzero LOGIN_ID resolves the domain
    		// through the login user's flat domain name, and failing that a REQUEST_ID key with a
    		// nonzero EVENT_ID resolves it from the automation task.
    		domainName = eventDetails.optString("DOMAIN_NAME", null);
    		if(domainName == null) {
    			final Long loginId = eventDetails.optLong("LOGIN_ID");
    			if(!loginId.equals(0l)) {
        			final Properties properties = HelpdeskUtil.getLoginUserDetails(loginId);
        			String domainFlatName = properties.getProperty("LOGIN_DOMAIN_NAME");
        			// The built-in authentication value is kept as it is; other flat names are
        			// mapped to full domain names through the cache, giving null when unmapped.
        			if(domainFlatName.equals("ADManager Plus Authentication")) {
        				domainName = domainFlatName;
        			} else {
        				domainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName);
        			}
        		} else if(eventDetails.has("REQUEST_ID")) {
        		   final Long reqMonitorTaskId = eventDetails.optLong("EVENT_ID");
        		   if(!reqMonitorTaskId.equals(0l)) {
        			    domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId);
        		   }
        		}
    		}
    		// The column gets "" when no domain was found, but the method still returns null,
    		// which the caller checks before the admin rename.
    		anomalyRow.set("DOMAIN_NAME", domainName != null ? domainName : "");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return domainName;
    }
    
}
