/*
 * Runs one orchestration step that modifies a single directory user, taking the new attribute
 * values from one of three sources picked by modifyByType: a stored modification template, values
 * pulled out of earlier webhook responses, or the matching row of a CSV file. Each branch fills a
 * parallel pair of header and value vectors, which are then trimmed, passed through
 * FcLayoutAuth.convertNameToDN and handed to ModifyUser for the change itself. init must run
 * first, because it loads the action properties and object details that the branches read. windUp
 * runs last, after success or after a caught exception. The outcome is kept in the inherited
 * executionStatus, executionStatusMsg and delegationAuditEnabled fields.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUser;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMModifyUserHandler extends ADMPIMBlockAction {

	/**
	 * A LocalizedException thrown inside is caught, and its message becomes executionStatusMsg.
	 * Any other exception sets a fixed message key instead. executionStatus is set to 2 only after
	 * a successful modification and to 3 only on a name-to-DN failure, so other failures leave the
	 * value it already had.
	 */
	@Override
	public void execute(HashMap input, Properties status) {
		String actionName = "";
		Vector headerVector=new Vector();
		Vector valuesVector = new Vector();
		String dataSource = "";
		int headerSize = 0;
		// Passed unchanged to ModifyUser.init as the template category for every source type.
		Long templateCategoryId = 6L;

		// Reset for each run and set to true only on the two name-to-DN error paths below.
		delegationAuditEnabled= false;
		JSONObject attributeConfig = new JSONObject();
		String anchorLDAP = "";
		try {

			// Set before init so init sees the single-user report; the CSV branch replaces it with
			// MODIFY_USER_BY_CSV.
			reportID = ReportsUtil.SINGLE_USER_MODIFICATION_REPORT_ID;
			init(input, status, this.getClass().getName());
			
			// Any value other than the template or webhook names falls through to the CSV branch.
			// However, the column filtering further down runs only when the value is exactly
			// modify_by_csv, ignoring case. A null value throws inside the try and ends up in the
			// generic exception handler.
			String modifyByType = (String) actionProps.get("modifyByType");

			// Computer objects cannot be modified by this action
			if(objectType == 2) {
				// Records which object was rejected before throwing, so the failure audit can name
				// it.
				blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);//No I18N
				throw new LocalizedException(rb.getString("ads.login.session_attrib_differs_exception"));
			}
			
			Properties toAudit = new Properties();
			// Created before the branches so that each branch can set the anchor attribute and
			// attribute config on it before init is called later.
			ModifyUser action = new ModifyUser(domainName, executedBy, rb, false);
			
			// The template branch sends one pair of columns, sAMAccountName and templateName, and
			// sets no CSV attribute config.
			if(modifyByType.equalsIgnoreCase("modify_by_template")) { // No I18N
				actionName = "admp.orchestration.action.modify_by_template"; 
				headerVector.add("sAMAccountName"); // No I18N
				valuesVector.add(sAMAccountName);

				headerVector.add("templateName"); // No I18N
				// The template id is stored as a String, converted to Long, resolved to a layout
				// name through FcLayout, and then localized through rb.
				String templateName = rb.getString(getTemplateName(Long.valueOf((String)actionProps.get("modification_template_name"))));
				valuesVector.add(templateName);
				
				toAudit.setProperty("admp.orchestration.action.modify_by", "admp.orchestration.action.modify_by_template");			
				toAudit.setProperty("admp.mgmt.user_mgmt.cre_template.text_template_name",rb.getString(templateName));

				dataSource = "";	
			} else if(modifyByType.equalsIgnoreCase("modify_by_webhook")) { // No I18N
				toAudit.setProperty("admp.orchestration.action.modify_by", "admp.orchestration.action.modify_by_webhook");			
				actionName = "admp.orchestration.action.modify_by_webhook"; // No I18N
				String webhookParamMapping = (String) actionProps.get("webhookParamMapping");
				JSONArray paramMappings = new JSONArray(webhookParamMapping);
				Properties	sharedProps = (Properties)actionProps.get("sharedProps");
				JSONArray webhookResults 	= (JSONArray)sharedProps.get("webhookResult");	
				ArrayList<Long> webhookIds = getWebhookIds(paramMappings);
				
				HashMap<Long, HashMap<String, ArrayList<String>>> webhookIdVsDetail = new HashMap<Long, HashMap<String, ArrayList<String>>>();
				initializeWebhookIdVsDetail(webhookIdVsDetail, paramMappings);
				HashMap<String, String> ldapVsValue = getLdapVsValue(webhookIdVsDetail, webhookResults, webhookIds);
				
				// The helpers swallow their own errors, so a missing result, an unparsable
				// response or an unmapped path all end up here as an empty map, which leads to the
				// empty-webhook error.
				if(!ldapVsValue.isEmpty()) {
					// The current object is anchored by its distinguishedName, and the attribute
					// config is rebuilt from the webhook headers so that ModifyUser treats exactly
					// those headers as the modified attributes.
					action.setAnchorLDAP("distinguishedName"); // No I18N
					action.setAnchorLDAPValue(getADValue("distinguishedName", null));
					updateHeaderAndValueVectors(ldapVsValue, headerVector, valuesVector);
					attributeConfig = getAttributeConfig(headerVector);
					action.setCSVAttributeConfig(attributeConfig);
				} else {
					throw new LocalizedException("admp.orchestration.modify_by_webhook.empty"); // No I18N
				}
				
				dataSource = "modify_by_webhook";
			} else {

			 reportID = ReportsUtil.MODIFY_USER_BY_CSV;
			 // The JSON carries the chosen modAttrNames and customAttrs, plus searchAttrNames,
			 // which pick the CSV row that belongs to the current object.
			 attributeConfig = new JSONObject((String)actionProps.get("selectAttributeToModify"));
			 JSONArray searchAttrNames = attributeConfig.has("searchAttrNames") ? (JSONArray) attributeConfig.get("searchAttrNames"): null;
			action.setCSVAttributeConfig(attributeConfig);
			
			toAudit.setProperty("admp.orchestration.action.modify_by", "admp.orchestration.action.modify_by_csv");			
			toAudit.setProperty("admp.orchestration.modify_user.csv.file_path", (String) actionProps.get("csvFilePath"));	
			actionName = "admp.orchestration.action.modify_by_csv"; // No I18N
			String fileEncoding = (String) actionProps.get("csvEncodingType");
			String filePath = (String) actionProps.get("csvFilePath");
			anchorLDAP = "sAMAccountName";
			dataSource = "";	
			JSONArray values = new JSONArray();
			int count = 0;
			InputStream stream = null;
				try {
					String[] file = filePath.split("\\\\");
					int fileValue = file[file.length-1].length();
					if(fileValue > 150){
						throw new LocalizedException(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.alert_file_name_graterthan_150"));
					}
					stream = new FileInputStream( new File(filePath) );
					CSVReader csvReader = new CSVReader( stream, fileEncoding,rb );
					// The first line is the header, converted to LDAP names, and its size is the
					// column count that every data row is compared against.
					headerVector = csvReader.getFieldsInLineAsLDAP();
					headerSize = headerVector.size();
					boolean readCSV = true;
					// Read rows until one matches the current object on all search attributes
					do 
					{

						// The loop exits only on a match, so running out of rows ends it through
						// the EOFException handled below. count records how many data rows were
						// read, which tells an empty file apart from one with no match.
						valuesVector = csvReader.getAllFieldsInLine();
						count++;
						if(headerSize == valuesVector.size()) {
							// If a search attribute has no matching header column, index stays -1
							// and the row is treated as not matching.
							for(int i=0 ; i<searchAttrNames.length() ; i++) {
								int index = -1;
								String searchAttr = (String) searchAttrNames.get(i);
								for(int j=0 ; j<headerSize ; j++) {
									if(headerVector.get(j).toString().equalsIgnoreCase(searchAttr)) {
										index = j;
										break;
									}
								} 
								
								String aDValue = getADValue(searchAttr, "USER_REPORTS"); // No I18N
								String csvValue = index > -1 ? (String) valuesVector.get(index) : null;
								// Example: with search attributes [sAMAccountName, mail], a row is
								// taken only if both of its columns equal the object's values,
								// ignoring case. The first mismatch breaks out to read the next
								// row, and the match on the last attribute stops the loop with
								// valuesVector holding that row.
								if(csvValue != null && csvValue.equalsIgnoreCase(aDValue)) {
									if(i == searchAttrNames.length()-1) {
										readCSV = false;
										break;
									} else {
										continue;
									}
								} else {
									break;
								}
							}
						} else if(!(valuesVector.isEmpty() || valuesVector.toString().equals("[]"))){ // No I18N
								csvReader.close();
								throw new LocalizedException("admp.mgmt.fc_layout_error.header_and_value_size_should_equal");//No i18n
						}
						
					} while (readCSV);
					
				} catch (FileNotFoundException fnfexception) {
					
						throw new LocalizedException(MessageFormat.format(rb.getString("ads.incident_workflow.file_not_found"), filePath));
				} catch(EOFException eofexception) {
			         // count is incremented only after a row is returned, so if the end is reached
			         // at the first data read, count is still 0 and the file is reported as empty.
			         if(count == 0){
	        				throw new LocalizedException("admp.orchestration.modify_by_csv.empty_csv");
        				} else{
    					throw new LocalizedException("admp.orchestration.modify_by_csv.no_matching_data_found");
        				}
					} finally {
						// The stream is closed on every outcome, including a normal match.
						if(stream != null) {
							stream.close();
						}
					}
				// Rows from the CSV are applied to the object whose sAMAccountName equals the
				// current object's value.
				action.setAnchorLDAP(anchorLDAP);
				action.setAnchorLDAPValue(getADValue(anchorLDAP,null));
			}
			
			// Built from toAudit before TEMPLATE_NAME and ORCHESTRATION_TEMPLATE_NAME are added,
			// so those two keys reach only ModifyUser and not the block audit.
			blockAuditProps = new JSONObject(toAudit);
			
			if(headerVector.indexOf("templateName")>-1)
			toAudit.setProperty("TEMPLATE_NAME",(String) valuesVector.get(headerVector.indexOf("templateName")));
			toAudit.setProperty("ORCHESTRATION_TEMPLATE_NAME", (String) input.get("orchestrationTemplateName"));
			
			// Used only as the format argument of the DN-format error message below.
			String[] attributeArr = new String[] {"manager", "managedBy","memberOf","removeMemberOf"}; //no I18N
			

			if(modifyByType.equalsIgnoreCase("modify_by_csv")) { // No I18N
				// Example: headers [sAMAccountName, mail, title, dept], modAttrNames [title],
				// searchAttrNames [mail] and anchor sAMAccountName leave [sAMAccountName, mail,
				// title]. Selected names must match case-sensitively, while the anchor matches
				// ignoring case. Each value is removed at the same index as its header so the two
				// vectors stay aligned, and i is stepped back because every later element shifts
				// left.
				String[] selectedAttr = ModifyUser.toStringArrayAndAppend(attributeConfig.get("modAttrNames"),
						attributeConfig.get("customAttrs"), 
						attributeConfig.get("searchAttrNames"));
				
				// Keep only the selected columns and the anchor column
				List<String> selectedAttrList = Arrays.asList(selectedAttr);
				for (int i = 0; i < headerVector.size(); i++) {
					if (!(selectedAttrList.contains(headerVector.get(i).toString()) || (!anchorLDAP.isEmpty() && anchorLDAP.equalsIgnoreCase(headerVector.get(i).toString())))) {
						headerVector.remove(i);
						valuesVector.remove(i);
						i--;
					} 
				}
			}
			// convertNameToDN takes a list of rows, so the single row is wrapped in a list.
			ArrayList array= new ArrayList();
			array.add(valuesVector);
			JSONObject statusObject = FcLayoutAuth.convertNameToDN(array, headerVector,domainName,executedBy,dataSource);//No i18n
			// The modification runs only when a non-empty result without ERROR_KEY comes back. An
			// ERROR_KEY result, or a null or empty result, ends the step with status 3 instead.
			if (statusObject != null && statusObject.length() != 0){
				if (statusObject.has("ERROR_KEY")) {//No I18N
					JSONObject errorString = new JSONObject();
					// The first of ERROR_KEY_PARAMS names the offending attribute in the info
					// text.
					Object[] params = (Object[])(Object[]) statusObject.get("ERROR_KEY_PARAMS");//No I18N
					errorString.put("errorMsg", MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params));//No I18N
					errorString.put("errorInfo", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.text.attribute_info"), params[0]));//No I18N
					
					executionStatus = 3;
					executionStatusMsg = MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params);
					delegationAuditEnabled = true;
				} else {
							// init takes the final header and value vectors together with the
							// audit properties. execute returns resultMsg, errorOccured and
							// auditId, and may also return additionalUserDetails.
							action.init(headerVector, valuesVector,templateCategoryId, 
									modifyByType, toAudit, loginId, domainName, "admp.common.text.orchestration", actionName, rb);//No I18N
							JSONObject result = action.execute();
							executionStatusMsg = result.getString("resultMsg"); //No I18N
							if (!result.getBoolean("errorOccured")) { //no I18N
								executionStatus = 2;
							} else if (executionStatusMsg.isEmpty()) {
								executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), executionStatusMsg);
							}
							
							String password = null;
							// Webhook and CSV runs may not have a name preloaded, so it is read
							// from the parsed object data.
							if(sAMAccountName == null) {
								HashMap objectDetails = macroParser.getObjData();
								sAMAccountName = (String) objectDetails.get("SAM_ACCOUNT_NAME"); // NO I18N
							}
							Hashtable userDetails = macroParser.getNameVsDetails();
							Hashtable details = null;
							if(userDetails != null && userDetails.containsKey(sAMAccountName)) {
								details = (Hashtable) userDetails.get(sAMAccountName);
							}
							// A password column in the input takes precedence over one that
							// ModifyUser generated and reported in additionalUserDetails. The
							// chosen password is stored in the macro parser's per-user table under
							// sAMAccountName.
							if(headerVector.contains("password")) {
								password = (String) valuesVector.get(headerVector.indexOf("password"));
							} else if(result.has("additionalUserDetails")) { // No I18N
								password = (String) ((Hashtable)result.get("additionalUserDetails")).get("password");
							}
							
							if(password != null) {
								if(details != null) {
									details.put("password", password);
								} else {
									details = new Hashtable();
									details.put("password", password);
									userDetails.put(sAMAccountName, details);
								}
							}
							
							// An auditId of -1 means no delegation audit row was written, so there
							// are no technician details to update.
							Long delegationAuditId = result.getLong("auditId");//No i18n
							if(delegationAuditId.longValue() != -1) {
								updateDelegationAuditTechnicianDetails(delegationAuditId);
							}
				}
			}
			else{
				// Reached when convertNameToDN returns null or an empty object. The message names
				// the manager, managedBy and membership columns as needing DN or sAMAccountName
				// values.
				JSONObject errorString = new JSONObject();
				errorString.put("errorMsg", MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"),new Object[]{attributeArr}));//No I18N
				errorString.put("errorInfo", rb.getString("admp.mgmt.csv_import.common.text.dn_example"));//No I18N
				executionStatus = 3;
				executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"),new Object[]{attributeArr});
				delegationAuditEnabled = true;
			}
			sIMFLogger.log(Level.INFO, "Modify user  - Status Message: {0}",executionStatusMsg);
		} catch (LocalizedException ex) {

			// The message of a LocalizedException may be a resource key as thrown, and it is
			// stored as is.
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		} catch (Exception ex) {

			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		windUp(status);
	}
	
	/**
	 * Reads the string webhookId of each parameter mapping as a Long, keeping duplicates. On a bad
	 * entry, it returns the ids read so far.
	 */
	private ArrayList<Long> getWebhookIds(JSONArray webhookResults) {
		ArrayList<Long> webhookIds = new ArrayList<>();
		try {
			for(int i = 0; i<webhookResults.length() ; i++) {
				JSONObject webhookResult = webhookResults.getJSONObject(i);
				webhookIds.add(Long.valueOf((String)webhookResult.get("webhookId")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return webhookIds;
	}

	/**
	 * Reads LAYOUT_NAME from the first FcLayout row selected by the LAYOUT_ID criterion. That name
	 * is then used by the caller as a resource key.
	 */
	private String getTemplateName(Long layoutID) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"),layoutID, 0);//No i18n
		DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);//no i18n
		Row row = dataObj.getFirstRow("FcLayout");//no i18n
		String templateName = (String) row.get("LAYOUT_NAME");//no i18n
		return templateName;
	}
	
    /**
     * A null input gives an empty array. Otherwise each element of the JSONArray is converted with
     * optString.
     */
    public static String[] toStringArray(Object object){
        	 if(object==null)
        		 return new String[0];
             String[] arr = new String[((JSONArray)object).length()];
             for (int i = 0; i < arr.length; i++) {
                 arr[i] = ((JSONArray)object).optString(i);
             }
             return arr;
         }
	
	/**
	 * Appends in HashMap iteration order, which is not fixed. Each header still sits at the same
	 * index as its value.
	 */
	public static void updateHeaderAndValueVectors(HashMap<String, String> ldapVsValue, Vector headerVector, Vector valuesVector) {
        try {
        	for (Map.Entry<String, String> entry : ldapVsValue.entrySet()) {
        	    String key = entry.getKey();
        	    String value = entry.getValue();
        	    headerVector.add(key);
        	    valuesVector.add(value);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a map from webhookId to parameter path to a list of LDAP names. A path mapped more
	 * than once accumulates all of its LDAP names. An error stops at that mapping but keeps the
	 * entries built so far.
	 */
	public static void initializeWebhookIdVsDetail(HashMap<Long, HashMap<String, ArrayList<String>>> webhookIdVsDetail,
			JSONArray paramMappings) {
		try {
			for(int i=0 ; i<paramMappings.length() ; i++) {
				JSONObject paramMapping = (JSONObject)paramMappings.get(i);
				Long webhookId = Long.valueOf((String) paramMapping.get("webhookId"));
				if(!webhookIdVsDetail.containsKey(webhookId)) {
					webhookIdVsDetail.put(webhookId, new HashMap<String, ArrayList<String>>());
				}
				
				HashMap paramVsLdap = webhookIdVsDetail.get(webhookId);
				if(!paramVsLdap.containsKey(paramMapping.get("param"))) {
					paramVsLdap.put(paramMapping.get("param"), new ArrayList<>());
				}
				ArrayList<String> entry = (ArrayList) paramVsLdap.get(paramMapping.get("param"));
				entry.add((String) paramMapping.get("ldap"));
				paramVsLdap.put(paramMapping.get("param"), entry);
				webhookIdVsDetail.put(webhookId, paramVsLdap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only results whose numeric WEBHOOK_ID appears among the mapped ids are parsed. When two
	 * results fill the same LDAP name, the later result overwrites the earlier one.
	 */
	public HashMap<String, String> getLdapVsValue(HashMap<Long, HashMap<String, ArrayList<String>>> webhookIdVsDetail,
			JSONArray webhookResults, ArrayList<Long> webhookIds) {

		HashMap<String, String> ldapVsValue = new HashMap<String, String>();
		try {
			for(int i=0 ; i<webhookResults.length() ; i++) {
				JSONObject webhookResult = webhookResults.getJSONObject(i);
				Long webhookId = webhookResult.getLong("WEBHOOK_ID");
				if(webhookIds.contains(webhookId)) {
					String responseStr = webhookResult.getString("RESPONSE_STATUS_MESSAGE");
					updateParamValue(responseStr, webhookIdVsDetail.get(webhookId), ldapVsValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return ldapVsValue;
		
	}
	
	/**
	 * Only text starting with { or [ is parsed, so leading whitespace or plain text yields
	 * nothing. For an array, nested first elements are unwrapped, so [[{"a":1}]] is read as
	 * {"a":1}. An empty array is skipped.
	 */
	public void updateParamValue(String webhookResponse, HashMap<String, ArrayList<String>> paramPathVsLdap, HashMap<String, String> ldapVsValue) {
	    try {
	        if (webhookResponse != null && !webhookResponse.isEmpty()) {
	            JSONObject response = null;

	            if (webhookResponse.startsWith("{")) {
	                response = new JSONObject(webhookResponse);
	            } else if (webhookResponse.startsWith("[")) {
	                JSONArray responseArray = new JSONArray(webhookResponse);
	                if (!responseArray.isEmpty()) {
	                	// Unwrap nested arrays down to the first object
	                	Object respObj = responseArray.get(0);
	                	while(respObj instanceof JSONArray) {
		                	responseArray = (JSONArray)respObj;
		                	respObj = responseArray.get(0);
	                	}
	                    response = responseArray.getJSONObject(0);
	                }
	            }

	            if (response != null) {
	                traverseAndUpdateParamValue(response, "", paramPathVsLdap, ldapVsValue);
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Paths are dot-joined keys, for example {"user":{"mail":"x"}} gives "user.mail". For an
	 * array, only the first element, after unwrapping nested arrays, is visited, and only if it is
	 * an object.
	 */
	private void traverseAndUpdateParamValue(JSONObject response, String currentPath, HashMap<String, ArrayList<String>> paramPathVsLdap, HashMap<String, String> ldapVsValue) {
	    try {
	        for (String key : response.keySet()) {
	            Object value = response.get(key);
	            String newPath = currentPath.isEmpty() ? key : currentPath + "." + key;

	            if (value instanceof JSONObject) {
	                traverseAndUpdateParamValue((JSONObject) value, newPath, paramPathVsLdap, ldapVsValue);
	            } else if (value instanceof JSONArray) {
	            	if(((JSONArray)value).length() > 0) {
	            		while(((JSONArray)value).get(0) instanceof JSONArray) {
		                	value = ((JSONArray)value).get(0);
	            		}
		            	if(((JSONArray)value).get(0) instanceof JSONObject) {
		            		traverseAndUpdateParamValue((JSONObject) ((JSONArray)value).get(0), newPath, paramPathVsLdap, ldapVsValue);
		            	}
	            	}
	            } else {
	                // A leaf value is kept only if its full dotted path is mapped. Non-string
	                // leaves are turned into text first. Each value goes through parseMacro and is
	                // stored under every LDAP name mapped to that path.
	                if (paramPathVsLdap.containsKey(newPath)) {
	                	ArrayList<String> ldapList = paramPathVsLdap.get(newPath);
	                	if(value instanceof String) {
		                	value = macroParser.parseMacro((String)value, true);
	                	} else {
	                		value = macroParser.parseMacro(value.toString(), true);
	                	}
	                	for(String ldap : ldapList) {
	                		ldapVsValue.put(ldap, (String)value);
	                	}
	                }
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Produces the same shape as the CSV attribute config, without searchAttrNames. totalAttrIds
	 * is the same array object as modAttrIds, and modAttrNames follows the header order.
	 */
	public static JSONObject getAttributeConfig(Vector headersList) {
		JSONObject attributeConfig = new JSONObject();
		try {
		    JSONArray modAttrIds = getAttributeIds(headersList);
		    JSONArray totalAttrIds = modAttrIds;
		    JSONArray modAttrNames = new JSONArray();
		    for(Object attrName : headersList) {
		    	modAttrNames.put((String)attrName);
		    }
		    
		    attributeConfig.put("modAttrIds", modAttrIds);
		    attributeConfig.put("totalAttrIds", totalAttrIds);
		    attributeConfig.put("modAttrNames", modAttrNames);
		    attributeConfig.put("customAttrs", new JSONArray());
		}catch(Exception e) {
			e.printStackTrace();
		}
		return attributeConfig;
	}
	

	/**
	 * Returns ATTRIB_ID values as strings for the ADSMAttributeDetails rows whose LDAP name is
	 * among the headers, further limited by the ATTRIB_ID and AU_TABLE_NAME criteria. Headers
	 * without a row add no id, and the ids come back in row order rather than header order. On any
	 * error it returns whatever was collected so far.
	 */
	private static JSONArray getAttributeIds(Vector headerVector) {

		JSONArray modAttrIds = new JSONArray();
		try {
	    	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));

			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), headerVector.toArray(new String[headerVector.size()]), 8);
			criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_ID"), Integer.valueOf(2000), 7));
			criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1));
			query.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Row row;
				for( Iterator iterator = dataObject.getRows("ADSMAttributeDetails"); iterator.hasNext(); ) {
					row = (Row)iterator.next();
					modAttrIds.put(Integer.toString((int)row.get("ATTRIB_ID")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return modAttrIds;
    }
}
