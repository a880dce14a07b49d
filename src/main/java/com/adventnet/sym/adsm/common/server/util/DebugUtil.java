package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugUtil
{
	
	private static Logger out = Logger.getLogger(DebugUtil.class.getName());
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	private static final List<String> RESTRICTED_KEYS = Arrays.asList("password", "AuthToken", "AuthTicket","USER_PASSWORD","HANDSHAKE_KEY","pwd");
	
	//Below list is created to print the automation task name in the logs for Automations where user is expected to select some task from predefined list of tasks
	//where the tasks are expected to be an action on targetPlatform. Therefore on the basis of these ids we will print the automation name
	//Automation task id(TP_SRC_ENABLED_ACTION_IDS) and automation task name(TP_SRC_ENABLED_ACTION_NAMES) are mapped based on the index.
	public static Long[] TP_SRC_ENABLED_ACTION_IDS = new Long[]  {21L, 23L, 24L, 6L, 5L, 1L, 2L, 3L, 10L, 4L, 8L, 9L, 11L, 12L, 15L,
																13L, 14L, 16L, 17L, 18L};
	
	//Modify the below array based on the automation task which requires selection of some task from predefined list of tasks
	public static String[] TP_SRC_ENABLED_ACTION_NAMES = new String[]  {"Create Users", 							// 21
																	"Modify User Attributes", 				// 23
																	"Modify User by Template",  			// 24
																	"Reset Password", 		                // 6
																	"Unlock Users", 		                // 5
																	"Disable users",	                 	// 1
																	"Enable Users",		                    // 2
																	"Delete Users", 		                // 3
																	"Custom Script", 	                    // 10
																	"Move Users",                           // 4
																	"Add To Group",                         // 8
																	"Remove from Group", 	                // 9
																	"Disable/Delete Mailbox",               // 11
																	"Hide from Exchange address lists", 	// 12
																	"Move Home Folder",                     // 15
																	"Create Mailbox",                       // 13
																	"Manage user photos",                   // 14
																	"Delete Home Folder",                   // 16
																	"Disable Lync",                         // 17
																	"Auto reply",                           // 18
																	};										

	/**
	 * To print the messages in the log using the default logger of this class
	 * @param message Objects
	 */
	public static void printMsg(Object message, Object ... key)
	{
		printMsg(out, message, key);
	} 
	
	/**
	 * To print the messages in the log with the specified logger
	 * @param logger Logger instance
	 * @param message Objects
	 */
	public static void printMsg(Logger logger, Object message, Object ... key)
	{
		try
		{
			if(isDebugModeEnabled())
			{
				// trace[0] is getStackTrace and trace[1] is this method, so trace[2] is the direct
				// caller. Calls routed through the one-argument overload or printResponseParams
				// report that wrapper's file and line instead of the original caller.
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				if(key.length > 0)
				{
					// Only key[0] is used as a label; any further varargs are ignored. A null
					// message throws here and is caught below, so nothing is logged.
					logger.log(Level.FINE, "[" + trace[2].getFileName() + ":" + trace[2].getLineNumber() + "]: " + key[0] + ": " + message.toString());
				}
				else
				{
					logger.log(Level.FINE, "[" + trace[2].getFileName() + ":" + trace[2].getLineNumber() + "]: " + message.toString());
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	} 
	
	/**
	 * To print the HttpServletRequest parameters in the log using the default logger of this class
	 * @param req Http servlet request
	 */
	public static void printRequestParams(HttpServletRequest req)
	{
		printRequestParams(out, req);
	}
	
	/**
	 * To print the HttpServletRequest parameters in the log with the specified logger
	 * @param req Http servlet request
	 * @param logger Logger instance
	 */
	public static void printRequestParams(Logger logger, HttpServletRequest req)
	{
		try
		{
			if(isDebugModeEnabled())
			{
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				logger.log(Level.FINE, "[" + trace[2].getFileName() + ":" + trace[2].getLineNumber() + "]: Printing all parameters received from the request");
				for(Enumeration paramNames = req.getParameterNames(); paramNames.hasMoreElements();)
				{
					final String paramName = paramNames.nextElement().toString();
					String paramValue = req.getParameter(paramName);
					try
					{
						if(RESTRICTED_KEYS.contains(paramName))
						{
							
							if(paramName.equalsIgnoreCase("password") || paramName.equalsIgnoreCase("USER_PASSWORD") || paramName.equalsIgnoreCase("pwd"))
							{
								paramValue = "******";	
							}
							
							else
							{
							   
								if(paramName.equalsIgnoreCase("AuthToken"))
								{
									// For AuthToken the parameter value is replaced by the request
									// attribute of the same name before masking. If that attribute
									// is null, the value falls through to "******".
									paramValue = (String)req.getAttribute("AuthToken");
								}
								
								if((paramValue != null) && (paramValue.length() >= 36))
								{
									// This keeps characters 0-3 and 32-35 and puts 21 asterisks
									// between them. For a 36-character token, 8 characters stay
									// visible; anything after index 35 is dropped. Values shorter
									// than 36 are fully masked.
									paramValue = paramValue.substring(0, 4) + "*********************" + paramValue.substring(32, 36);
								}
								else
								{
									paramValue = "******";
								}
								
							}
							
						}
						else if( paramValue.charAt( 0 ) == '{'  )    //  JSONObject
						{
							// Values that start with '{' or '[' but are not valid JSON also end in
							// the catch block. There they are logged in plain form unless a
							// restricted key name appears somewhere inside the text.
							JSONObject resultResponse = new JSONObject (paramValue);
							screenSensitiveDataInJson(resultResponse);
							paramValue = resultResponse.toString();
						}
						
						else if( paramValue.charAt( 0 ) == '['  )    //  JSONArray
						{
							JSONArray resultResponse = new JSONArray (paramValue);
							screenSensitiveDataInJsonArray(resultResponse);
							paramValue = resultResponse.toString();	
						}
						
						logger.log(Level.FINE, "[" + trace[2].getFileName() + ":" + trace[2].getLineNumber() + "]: " + paramName + ": " + paramValue);
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
						boolean doesValueContainSensitiveKeys = false;
						// This is a fallback for values that could not be parsed. It checks
						// case-sensitive substrings of the raw text for the key names, not for the
						// values.
						for(String sensitiveKey:RESTRICTED_KEYS)
						{
							// paramValue is still null when the parameter has no value, and then
							// this line throws out of the loop. The outer catch ends logging for
							// the remaining parameters.
							if(paramValue.contains(sensitiveKey))
							{
								doesValueContainSensitiveKeys = true;
								break;
							}
						}
						if(doesValueContainSensitiveKeys == false)
						{
							logger.log(Level.FINE, "[" + trace[2].getFileName() + ":" + trace[2].getLineNumber() + "]: " + paramName + ": " + paramValue);	
						}
						else
						{
							logger.log(Level.FINE, "[" + trace[2].getFileName() + ":" + trace[2].getLineNumber() + "]: " + paramName + ": *****Value screened as it has sensitive key(s)*****" );	
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * To print the response string in the log
	 * @param logger Logger instance
	 * @param responseStr Response string
	 */
	public static void printResponseParams(Logger logger, String responseStr)
	{
		try
		{
			if(isDebugModeEnabled())
			{
			// When the response is neither an object nor an array, resultResponse stays null.
			// printMsg then fails on message.toString(), catches that failure itself, and the body
			// is never logged.
			Object resultResponse = null;
			// A null or empty responseStr throws here and moves to the catch below. There the
			// contains scan on a null responseStr throws again, and that exception is not caught.
			if( responseStr.charAt( 0 ) == '{'  )    //  JSONObject
			{
				resultResponse = new JSONObject (responseStr);
				screenSensitiveDataInJson((JSONObject)resultResponse);
				
			}
			else if( responseStr.charAt( 0 ) == '['  )    //  JSONArray
			{
				resultResponse = new JSONArray (responseStr);
				screenSensitiveDataInJsonArray((JSONArray)resultResponse);
			}
			else
			{
				logger.log(Level.FINE, "Response is neither JSONObject nor JSONArray." );	
			}
			// The JSON has already been masked in place, so its toString output carries the
			// screened values.
			printMsg(logger, resultResponse,"ResultResponse");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			boolean doesResponseContainSensitiveKeys = false;
			for(String sensitiveKey:RESTRICTED_KEYS)
			{
				if(responseStr.contains(sensitiveKey))
				{
					doesResponseContainSensitiveKeys = true;
					break;
				}
			}
			if(doesResponseContainSensitiveKeys == false)
			{
				printMsg(logger, responseStr,"ResultResponse");
			}
			else
			{
				printMsg(logger, "*****Response screened as it contains sensitive key(s)*****","ResultResponse");
			}
		}
	}
	
	/**
	 * This method identifies if the respArray contains JSONObject or JSONArray as its child node, if it contains object of any type then it rotates 
	 * respective method to screen the sensitive data from it.
	 * @param respArray
	 * @throws Exception
	 */
	public static void screenSensitiveDataInJsonArray(JSONArray respArray) throws Exception
	{
		// Only nested containers are walked. Scalar elements are left unchanged, because masking
		// is keyed on object keys only.
		int len = respArray.length();
		for ( int index = 0; index < len ; index ++ )
		{
			Object child =  respArray.get(index);
			if( child instanceof JSONObject){
				screenSensitiveDataInJson((JSONObject)child);
			}
			else if(child instanceof JSONArray)
			{
				screenSensitiveDataInJsonArray((JSONArray)child);
			}
			
		}	
	}
	
	/**
	 * This method screens the sensitive data from json object sent as parameter if it contains any of the restricted keys.
	 * "password", "USER_PASSWORD" and "pwd" => actual value is hidden fully,
	 * other restricted keys => actual value is hidden partially
	 * @param resultJson
	 * @throws Exception
	 */
	public static void screenSensitiveDataInJson(JSONObject resultJson) throws Exception
	{
		for(final Iterator<String>  itr = resultJson.keys(); itr.hasNext();)
		{
			String key = itr.next();
			Object value = resultJson.get(key);
			String valueStr;
			// Matching is exact and case-sensitive, so a key like "Password" is not masked.
			if(RESTRICTED_KEYS.contains(key))
			{
				// This cast fails with ClassCastException when a restricted key holds a non-string
				// such as a number or a nested object. The whole screening then aborts, and the
				// caller uses its raw-text fallback.
				valueStr = (String)resultJson.get(key);
				
				if(key.equalsIgnoreCase("password") || key.equalsIgnoreCase("USER_PASSWORD") || key.equalsIgnoreCase("pwd"))
				{
					valueStr = "******";	
				}
				else
				{
					if((valueStr != null) && (valueStr.length() >= 36))
					{
						valueStr = valueStr.substring(0, 4) + "*********************" + valueStr.substring(32, 36);
					}
					else
					{
						valueStr = "******";
					}
					
				}
				
				// Calling put on a key that already exists replaces its value and adds no key. The
				// keys iterator is therefore still walking the same key set.
				resultJson.put(key, valueStr);
			}
			else if(value  instanceof JSONObject)
			{
				screenSensitiveDataInJson((JSONObject)value);
			}
			else if(value instanceof JSONArray)
			{
				JSONArray valueArray = (JSONArray) value;
				int len = valueArray.length();
				// Unlike screenSensitiveDataInJsonArray, this loop goes only one level into
				// arrays. Arrays nested inside arrays under an object key are not screened.
				for ( int index = 0; index < len; index++ )
				{
					Object child =  valueArray.get(index);
					if( child instanceof JSONObject)
					{
						screenSensitiveDataInJson((JSONObject)child);
					}
					
				}
			}
			
		}
	}
	
	/**
	 * Every debug print above is gated on this check. It is true only when the configured level is
	 * exactly "DEBUG", case-sensitive.
	 */
	public static boolean isDebugModeEnabled()
	{
		return "DEBUG".equals(ADSMPersUtil.getLoggLevel());
	}

	/**
	 * This method prints the task name for the provided actionID, looked up by index in
	 * TP_SRC_ENABLED_ACTION_IDS and TP_SRC_ENABLED_ACTION_NAMES.
	 * 
	 * @param requestActionId
	 */
	public static void printAutomationTaskName(Long requestActionId)
	{
		boolean adTask = false;
		// The ID and name arrays are matched by index, so the two arrays must stay the same length
		// and in the same order. An ID added without a name throws ArrayIndexOutOfBoundsException.
		for(int i=0; i<TP_SRC_ENABLED_ACTION_IDS.length; i++)
		{
			// compareTo is used instead of == because the values are boxed Longs. A null
			// requestActionId throws NullPointerException.
			if(requestActionId.compareTo(TP_SRC_ENABLED_ACTION_IDS[i]) == 0)
			{
				adTask = true;
				// There is no break, so a duplicated ID would log once for each match.
				sIMFLogger.log(Level.INFO, "Task set for this Automation is: " + TP_SRC_ENABLED_ACTION_NAMES[i]);
			}
		}
		if(adTask == false)
		{
			sIMFLogger.log(Level.INFO, "Selected task for this automation is not from AD Task tab. Could be M365 Task or Policy");
		}
	}
	
	/**
	 * This method prints the names of the attributes selected by the user while creating automation for Modify Attribute
	 * @param attribPropsMap
	 * @param validSelected
	 * @param customAttributeNameListString
	 */
	public static void printAttributesToBeModified(ArrayList<Hashtable> attribPropsMap, String validSelected, String customAttributeNameListString)
	{
		ArrayList<String> attributeNameList = new ArrayList<String>();
		// Both strings must be non-null, and they are split outside the try block, so a null
		// throws to the caller. An empty custom string splits to [""], which adds one empty name
		// to the list.
		String[] validSelectedArray =  validSelected.split(";");
		String[] customAttributeNameListArray =  customAttributeNameListString.split(";");
		
		try
		{
			for(Hashtable attribProps :  attribPropsMap)
			{
				// ATTRIB_ID must be stored as an Integer. Any other type makes the cast fail, and
				// the catch below logs the failure.
				Integer attribId = (Integer) attribProps.get("ATTRIB_ID");
				for(int i=0; i<validSelectedArray.length ; i++)
				{
					if(attribId.toString().equals(validSelectedArray[i]))
					{
						attributeNameList.add((String) attribProps.get("ATTRIB_LDAP_NAME"));
					}
				}
			}
			for(String s : customAttributeNameListArray)
			{
				attributeNameList.add(s);
			}
			sIMFLogger.log(Level.INFO, "Attributes to be modified: " + attributeNameList);
		}
		catch(Exception e)
		{
			sIMFLogger.log(Level.INFO, "Exception occured while printing attributes to be modified. Error message: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * This method prints the advanced criteria set for an automation
	 * @param integAdvncCriteriaObj
	 */
	public static void printAdvancedCriteria(DataObject integAdvncCriteriaObj)
	{
		if(isDebugModeEnabled())
		{
			StringBuffer advancedCriteria = new StringBuffer();
			Row row = null;
			
			try
			{
				Iterator it = integAdvncCriteriaObj.getRows("AutoIntegAdvancCriteriaDetails");
				// The first row is handled on its own because it has no joining operator. Each
				// later row is prefixed with AND or OR taken from PROCESS_MATCH_CRITERIA.
				if(it.hasNext())
				{
					sIMFLogger.log(Level.INFO, "--Advanced Criteria set for this automation--");
					
					row = (Row)it.next();
					advancedCriteria.append("\nProcessing Order: "+ row.get("PROCESSING_ORDER")) .append(", ");
					advancedCriteria.append("Column Name: "+(String)row.get("COLUMN_NAME")) 
									.append(", Match Criteria: ")
									.append(getConditionString( Integer.parseInt((String)row.get("MATCH_CRITERIA"))))
									.append(", Column Value: ")
									.append((String)row.get("COLUMN_VALUE"))
									.append(", Processing Level: ")
									.append(row.get("PROCESSING_LEVEL"));
					
					while(it.hasNext())
					{
						row = (Row)it.next();
						advancedCriteria.append("\n");
						advancedCriteria.append("Processing Order: "+ row.get("PROCESSING_ORDER"));
						// Any value other than "or", in any case, is shown as AND. A null value
						// throws and ends the whole printout.
						if(((String)row.get("PROCESS_MATCH_CRITERIA")).equalsIgnoreCase("or"))
						{
							advancedCriteria.append(", Operator: OR, ");
						}
						else
						{
							advancedCriteria.append(", Operator: AND, ");
						}
						
						advancedCriteria.append("Column Name: "+(String)row.get("COLUMN_NAME")) 
										.append(", Match Criteria: ")
										.append(getConditionString( Integer.parseInt((String)row.get("MATCH_CRITERIA"))))
										.append(", Column Value: ")
										.append((String)row.get("COLUMN_VALUE"))
										.append(", Processing Level: ")
										.append(row.get("PROCESSING_LEVEL"));
					}
				}
				// The header above is logged at INFO, but the details are logged at FINE. With no
				// rows, only an empty body is logged.
				sIMFLogger.log(Level.FINE, "Advanced Criteria Set for this Automation: \n"+ advancedCriteria.toString());
			}
			catch (Exception e)
			{
				sIMFLogger.log(Level.SEVERE, "Exception occured while printing the advanced criteria set for this automation. Error message: "+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This returns "" when the lookup fails or finds no row, so one bad criterion does not stop
	 * the printout.
	 */
	private static String getConditionString(int matchCriteria)
	{
		try {
			Criteria crit = new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"),matchCriteria, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADMPMgmtRulesMatchCriterias", crit);
			Row row = dataObj.getFirstRow("ADMPMgmtRulesMatchCriterias");
			String condition = (String) row.get("MATCH_CRITERIA_NAME");
			
			return condition;
		}
		catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while processing single condition. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * This method prints the response data received from source whether it is get_deleted or get_added sync
	 * @param syncType
	 * @param totalRecordsReceived
	 * @param filteredRecords
	 * @param newlyReceivedRecords
	 */
	public static void printResponseData(String syncType, int totalRecordsReceived, ArrayList<Hashtable> filteredRecords, ArrayList<Hashtable> newlyReceivedRecords, ArrayList<Hashtable> recordsSatisfiedAdvncCriteria )
	{
		if(syncType.equalsIgnoreCase(AutomationConstants.GET_ADDED))
		{
			// The count of old records is derived from the totals. For example, 50 received with
			// 20 new gives 30 old. A negative result would mean the input lists are inconsistent.
			sIMFLogger.log(Level.INFO, "Old records stored in temporary table contains: " + (totalRecordsReceived - newlyReceivedRecords.size()) + " records.");
			sIMFLogger.log(Level.INFO, "Newly received records from source contains: " + newlyReceivedRecords.size() + " records.");
			sIMFLogger.log(Level.FINE, "Newly received records: \n" + newlyReceivedRecords);
			sIMFLogger.log(Level.INFO, "No of records which doesn't satisfies the advanced criteria: "+(newlyReceivedRecords.size()-recordsSatisfiedAdvncCriteria.size()) );
		}
		else
		{
			sIMFLogger.log(Level.INFO, "Comparing with the temporary table in local DB, ");
			sIMFLogger.log(Level.INFO, "No of records which are not Filtered: " + (totalRecordsReceived - filteredRecords.size()));
			sIMFLogger.log(Level.INFO, "No of records which got Filtered: " + filteredRecords.size());
			sIMFLogger.log(Level.FINE, "Filtered records: \n" + filteredRecords);
			sIMFLogger.log(Level.INFO, "No of records which doesn't satisfies the advanced criteria: "+(filteredRecords.size()-recordsSatisfiedAdvncCriteria.size()));
		}
		sIMFLogger.log(Level.FINE, "Records that satisfies Advanced Criteria: \n"+recordsSatisfiedAdvncCriteria);
	}
	
	/**
	 * This method prints error objects detail in the logs
	 * errorObject contains info corresponding to which object(user/group) the error is applicable
	 * reason(either value not found in AD or value not unique) for which error occurred
	 * 
	 * @param objectsErrorDetail
	 */
	public static void printObjectsErrorDetail(JSONObject objectsErrorDetail)
	{
		try
		{
			// ERROR_OBJECTS_IDENTIFIER_MAP is required, and if it is missing, getJSONObject throws
			// into the catch. Both error-category maps are optional, and their keys are the
			// constants' integer values converted to strings.
			final JSONObject errorObjectsIdentifierMap = objectsErrorDetail.getJSONObject("ERROR_OBJECTS_IDENTIFIER_MAP");
			
			JSONObject valuesNotUnique = null;
			if(objectsErrorDetail.has(Integer.toString(AutomationConstants.VALUE_NOT_UNIQUE)))
			{
				valuesNotUnique = objectsErrorDetail.getJSONObject(Integer.toString(AutomationConstants.VALUE_NOT_UNIQUE));
			}
			
			JSONObject valuesNotFound = null;
			if(objectsErrorDetail.has(Integer.toString(AutomationConstants.VALUE_NOT_FOUND_IN_AD)))
			{
				valuesNotFound = objectsErrorDetail.getJSONObject(Integer.toString(AutomationConstants.VALUE_NOT_FOUND_IN_AD));
			}
			
			for(final Iterator<String>  errorIndexes = errorObjectsIdentifierMap.keys(); errorIndexes.hasNext();)
			{
				final String indx = errorIndexes.next();
				
				final StringBuilder msgBuilder = new StringBuilder();
				// The same index can appear in both categories. The separator is added only when
				// the first part has already been written.
				if(valuesNotUnique != null && valuesNotUnique.has(indx))
				{
					msgBuilder.append(" not unique values present for: ");
					msgBuilder.append(valuesNotUnique.get(indx));
				}

				if(valuesNotFound != null && valuesNotFound.has(indx))
				{
					if(msgBuilder.length() > 0)
					{
						msgBuilder.append(" , ");
					}
					msgBuilder.append(" not found values present for: ");
					msgBuilder.append(valuesNotFound.get(indx));
				}
				sIMFLogger.log(Level.INFO,"Identifier: "+errorObjectsIdentifierMap.get(indx)+ " -> " +msgBuilder.toString());
			}
			// The empty INFO line separates this block from the log lines that follow.
			sIMFLogger.log(Level.INFO,"");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception occured while printing error object detail. Error message: "+e.getMessage());
		}
	}
	

}
