/*
 * Serves a popup table that turns a list of values into directory objects. One operation reads,
 * for one USER_CREATION_ID, the stored values of the column mapped to a chosen LDAP attribute. The
 * other resolves user-selected values against Active Directory and splits them into valid and
 * invalid entries. fillTableDataModel reads the operation from the request's input map, calls the
 * matching lookup method and copies the JSON it returns into the CSVImportDataModel, with its
 * unique and display column names. getObjectDetails searches the directory in batches through
 * getUserSearchString and checks each object it finds against the caller's delegation scope. The
 * popupReqParams field supplies the login, role action and authorized containers, so it must be
 * set, through init or fillTableDataModel, before a lookup method is called.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.CSVImportDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the table data model is filled; tree, add-remove and search requests are accepted and
 * ignored.
 */
public class WorkFlowCSVImportDataSource implements FillDataModel {

    /**
     * Both lookup methods dereference this field inside their try blocks, so if it is null they
     * print the error and return an empty object.
     */
    protected PopupReqParams popupReqParams = null;

    /**
     * Accepts an attribute description: a name starting with a letter, followed by letters, digits
     * or hyphens, or a dotted numeric identifier, each optionally followed by ;options. For
     * example sAMAccountName, 1.2.3 and cn;lang-en pass, while cn=x or name)(a fail.
     */
    private static final Pattern ATTRIBUTE_DESCRIPTION = Pattern.compile("^(?:[A-Za-z][A-Za-z0-9-]*|[0-9]+(?:\\.[0-9]+)*)(?:;[A-Za-z0-9-]+)*$");

    public void init(final PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
    }

    /**
     * The cast comes before the try block, so a model of another type throws to the caller.
     * Failures after it are printed and swallowed, leaving the model with whatever had already
     * been set.
     */
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, final DataModel idataModel) {
        CSVImportDataModel csvImportDataModel  = (CSVImportDataModel) idataModel;

        this.popupReqParams = popupReqParams;
        try {
            JSONObject result = null;
            popupReqParams.getRb();
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            // returnVal names the attribute that keys each row; without it, rows are keyed by
            // objectGUID.
            if (inputParamsMap.has("returnVal")) {
                csvImportDataModel.setUniqueColumnMap(inputParamsMap.getString("returnVal"));
            } else {
                csvImportDataModel.setUniqueColumnMap("objectGUID");
            }
            // Default display column; each operation branch replaces it with keyLdapName when
            // present, and an unknown operation keeps name with no data set.
            csvImportDataModel.setUniqueDisplayColumnMap("name");            		
            if (inputParamsMap.has("operation")) {
                String operation = inputParamsMap.getString("operation");
                result = new JSONObject();
                if (operation.equalsIgnoreCase("getCSVUserList")) {
                    // getCSVUserList catches its own errors, so result is never null here; on
                    // failure it is an empty object without isDataAvailable.
                    result = getCSVUserList(inputParamsMap);
                    csvImportDataModel.setCSVImportData(result);
                    String displayColumn = inputParamsMap.optString("keyLdapName","name");
                    csvImportDataModel.setUniqueDisplayColumnMap(displayColumn);
                } else if (operation.equalsIgnoreCase("getObjectDetails")) {
                    JSONObject objectDetails = getObjectDetails(inputParamsMap);
                    // Invalid values go into the import data, while valid objects become the table
                    // rows. If getObjectDetails returned without these arrays, because its inputs
                    // were empty or an error occurred, getJSONArray throws and the outer catch
                    // leaves no data or rows set.
                    result.put("invalidList", objectDetails.getJSONArray("invalidList"));
                    csvImportDataModel.setCSVImportData(result);
                    csvImportDataModel.setTableData(objectDetails.getJSONArray("validList"));
                    String displayColumn = inputParamsMap.optString("keyLdapName","name");
                    csvImportDataModel.setUniqueDisplayColumnMap(displayColumn);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel treeDatamodel) {}

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel addRemoveDataModel) {}

    @Override
    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel searchDataModel) {}
    
    public JSONObject getCSVUserList(JSONObject inputParamsMap) {
    	JSONObject result = new JSONObject();
    	try {
    		popupReqParams.getLoginId();
    		String userCreationID = inputParamsMap.get("userCreationID").toString();
    		String keyLdapName = inputParamsMap.getString("keyLdapName");
    		Criteria crit = null;
    		DataObject dataObject = null;
    		SelectQuery sq = null;
    		Row row = null;
    		boolean dataAvailable = false;
    		JSONArray jsonArray = new JSONArray();
			sq = new SelectQueryImpl(Table.getTable(AddUserHandler.ATTRIB_TABLE));
			// The three conditions are ANDed; if several mapping rows match, only the first one
			// returned is used below.
			crit = new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_LDAP_NAME"), keyLdapName,0);
			crit=crit.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "AU_TABLE_NAME"), "ADSMAUNamingAttributes",0));
			crit=crit.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "TABLE_NAME"), "ADSMUserGeneralDetails",0));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_ID"));
			dataObject = CommonUtil.getPersistence().get(sq);
			if (!dataObject.isEmpty()) {
				row = dataObject.getFirstRow(AddUserHandler.ATTRIB_TABLE);
				if (row != null) {
					// The column name comes from the mapping row, not from the request, and
					// decides which column of the user attribute table is read as VALUE.
					String atribColumnName = (String) row.get("ATTRIB_COLUMN_NAME");
					sq = new SelectQueryImpl(Table.getTable(AddUserHandler.USER_ATTRIBUTE_TABLE));
					sq.addSelectColumn(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, atribColumnName));
					sq.addSelectColumn(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, "USER_INDEX"));
					crit = new Criteria(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE,"USER_CREATION_ID"),userCreationID,0);
					sq.setCriteria(crit);
					dataObject = CommonUtil.getPersistence().get(sq);
					Iterator it = dataObject.getRows(AddUserHandler.USER_ATTRIBUTE_TABLE);
					for(;it.hasNext();)
					{
						row = (Row) it.next();
						// VALUE is cast to String, so a mapped column holding another type throws
						// and the whole list falls into the catch block, giving an empty result.
						jsonArray.put(new JSONObject().put("USER_INDEX", row.get("USER_INDEX")).put("VALUE", (String) row.get(atribColumnName)).put("CHECKED", false));
						dataAvailable = true;
					}
				}
			}
			// With no mapping row or no matching user rows, only isDataAvailable:false is returned
			// and CSVUserList is absent.
			if (dataAvailable && jsonArray.length() >0) {
				result.put("isDataAvailable", true);
				result.put("CSVUserList", jsonArray);
			} else {
				result.put("isDataAvailable", false);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
    
    /**
     * Returns validList, with one object per authorized, distinct directory object, and
     * invalidList, with every value that is out of the domain, unmatched, unauthorized or failed.
     * A missing input key throws and leaves an empty result.
     */
    public JSONObject getObjectDetails(JSONObject inputParamsMap) {
    	JSONObject result = new JSONObject();
    	try {
    		Long loginId = popupReqParams.getLoginId();
    		String keyLdapName = inputParamsMap.getString("keyLdapName");
    		String selectedValues = inputParamsMap.getString("selectedValues");
    		String domainName = inputParamsMap.getString("domainName");
    		Boolean isWorkflowMode = Boolean.valueOf(inputParamsMap.get("isWorkflowMode").toString());
    		Long roleActionId = popupReqParams.getRoleActionId();
    		// An empty selection or domain skips the lookup and returns only the isDataAvailabe
    		// flag, without validList or invalidList.
    		if (selectedValues != null && !selectedValues.isEmpty() &&  domainName != null && !domainName.isEmpty()) {
        		Hashtable includeExcludeGroupOUMap = null;
        		Hashtable domainOUList = new Hashtable();
        		JSONObject details = null;
        		ArrayList duplicateCheckList = new ArrayList();
    			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
    			String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
    			JSONArray selectedValuesJSON = new JSONArray(selectedValues);
    			ArrayList<String> notExistsList = new ArrayList<String>();
    			JSONArray validList = new JSONArray();
    			boolean isAuthorized = false;
    			ArrayList valueList = new ArrayList();
    			ArrayList lowerCaseValueList = new ArrayList();
    			int dataIndex = -1;
    			int valueIndex = -1;
    			ArrayList containerList = null;
    			// containerList is the scope for OU checks. Workflow requests use the requester's
    			// configured OUs; other requests use the caller's authorized OUs, or the domain's
    			// default naming context when none are assigned.
    			if (isWorkflowMode) {
    				containerList = WFRequesterUtil.getOUListDN(domainName, loginId);
    			} else {
    				containerList = popupReqParams.getAuthOUList();
    				if (containerList.size() == 0) {
    					containerList.add(DomainUtil.getDefaultNamingContext(domainName));
    				}
    			}
    	        for (int index = 0; index < selectedValuesJSON.length(); index++) {
    	        	String value = (String) selectedValuesJSON.get(index);
    	        	// Values are rejected up front only when the key is a DN and the value is not
    	        	// under the domain's default naming context; for any other key every value
    	        	// goes to the search.
    	        	if (!((keyLdapName.equalsIgnoreCase("distinguishedName") || keyLdapName.equalsIgnoreCase("dn")) && !DirectoryObjectUtil.isDomainObjectDN(defaultNamingContext,value))) {
    	        		// Only exact-case duplicates are dropped, so values differing only in case
    	        		// both stay pending. The lowercase list, kept at the same index, lets
    	        		// results match case-insensitively, and both lists must stay aligned index
    	        		// for index.
    	        		if (!valueList.contains(value)) {
    	        			dataIndex = dataIndex + 1;
    	        			valueList.add(dataIndex,value);
    	        			lowerCaseValueList.add(dataIndex,value.toLowerCase());
    	        		}
    	        	} else {
        				notExistsList.add(value);
    	        	}
    	        	// Search the directory once per batch of collected values and after the last value
    	        	if (valueList.size() > 0 && (( index != 0 && index % 15 == 0) || (index + 1 == selectedValuesJSON.length()))) {
    	        		String searchString = getUserSearchString(valueList, keyLdapName);
    	    			ArrayList attributeList = new ArrayList();
    	    			attributeList.add("name");
    	    			attributeList.add("distinguishedName");
    	    			attributeList.add("objectClass");
    	    			attributeList.add("sAMAccountName");
    	    			attributeList.add("objectGUID");
    	    			attributeList.add("objectSid");
    	    			// keyLdapName is requested too, so each result can be matched back to the
    	    			// value that found it.
    	    			attributeList.add(keyLdapName);
    	    			ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributeList, searchString);
    	    			if (list != null && list.size() != 0) {
    	    				for(int i=0;i<list.size();i++) {
    	    					isAuthorized = false;
    	    					details = null;
    	    					valueIndex = -1;
    	    					try {
    	    					Properties p = (Properties) list.get(i);
    	    					value = getValue(p, keyLdapName);
    	    					// A result whose value is no longer pending, such as a second
    	    					// object sharing the same value, gets valueIndex -1 and is skipped
    	    					// without touching either list.
    	    					valueIndex = lowerCaseValueList.indexOf(value.toLowerCase());
    	    					if (valueIndex != -1) {
    	    						try {
    	    							// Removing at the same index in both lists keeps them
    	    							// aligned and leaves only unmatched values for the sweep
    	    							// after the loop.
    	    							lowerCaseValueList.remove(valueIndex);
    	    							valueList.remove(valueIndex);
    	    						} catch(Exception e){
    	    							e.printStackTrace();
    	    							continue;
    	    						}
    	    						ArrayList classList = (ArrayList) p.get("objectClass");
    	    						String objectClass = (String) classList.get(classList.size()-1);
    	    						String dn = getValue(p, "distinguishedName");
    	    						Boolean isRequester = WorkFlowUserHandler.isRequester(loginId);
    	    						Boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
    	    						// Groups of a workflow requester, and all non-group objects in
    	    						// workflow mode, are checked against containerList with the
    	    						// requester's exclude-child-OU setting. Other groups go to
    	    						// isAuthorizedGroup. Non-group objects outside workflow use
    	    						// isAuthorizedObject when OU-based delegation is on and a role
    	    						// action is known; otherwise they use the containerList check
    	    						// with child OUs included.
    	    						if (objectClass.equalsIgnoreCase("group")) {
    	    							if (isWorkflowMode && isRequester) {
    	    								boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
    	    								// domainOUList is filled with containerList the first
    	    								// time an OU check needs it and is reused for later
    	    								// results.
    	    								if (domainOUList.get(domainName) == null) {
    	    									domainOUList.put(domainName, containerList);
    	    								}
    	    								if (FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, isExcludeChildOu)) {
    	    									isAuthorized = true;
    	    								}
    	    							} else {
    	    								isAuthorized = HelpdeskUtil.isAuthorizedGroup(loginId, domainName, roleActionId, dn, popupReqParams.getAuthObject(), isOUBasedDelegation);
    	    							}
    	    						} else {
    	    							if (!isWorkflowMode) {
    	    								if (isOUBasedDelegation && roleActionId != null) {
    	    									isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, domainName, roleActionId, popupReqParams.getAuthObject(), false);
    	    								} else {
    	    									if (domainOUList.get(domainName) == null) {
    	    										domainOUList.put(domainName, containerList);
    	    									}
    	    									if (FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, false)) {
    	    										isAuthorized = true;
    	    									}
    	    								}
    	    							} else {
    	    								boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
    	    								if (domainOUList.get(domainName) == null) {
    	    									domainOUList.put(domainName, containerList);
    	    								}
    	    								if (FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, isExcludeChildOu)) {
    	    									isAuthorized = true;
    	    								}
    	    							}
    	    						}
    	    						// Unauthorized values are reported in the directory's
    	    						// spelling, which can differ in case from the value submitted.
    	    						if (!isAuthorized) {
    		    						notExistsList.add(value);
    	    						} else {
    	    							// Objects are deduplicated by lowercase DN, so when two
    	    							// values resolve to one object, the second value is
    	    							// neither valid nor invalid.
    	    							if (!duplicateCheckList.contains(dn.toLowerCase())){
    		    							details = new JSONObject();
    		    							details.put("distinguishedName", dn);
    		    							details.put("name", getValue(p, "name"));
    		    							details.put("isChecked", true);
    		    							details.put("objectSid", getValue(p, "objectSid"));
    		    							details.put("objectGUID",getValue(p, "objectGUID"));   		    							    		    							    	    							
    		    							// The check keeps keyLdapName from overwriting a field
    		    							// set above when it names the same attribute, such as
    		    							// name or distinguishedName.
    		    							if(!details.has(keyLdapName)){
    		    								details.put(keyLdapName, getValue(p, keyLdapName));
    		    							}
    		    							validList.put(details);
    		    							duplicateCheckList.add(dn.toLowerCase());
    	    							} 
    	    						}
    	    					} 
    	    					} catch (Exception e) {
    	    						e.printStackTrace();
    	    						// Only values already removed from the pending lists are added
    	    						// here; unmatched ones are reported by the sweep below.
    	    						if (valueIndex != -1 && !notExistsList.contains(value)) {
    	    							notExistsList.add(value);
    	    						}
    	    					}
    	    				}
    	    				// Values that no result matched are invalid; the contains check keeps
    	    				// a value from being listed twice.
    	    				if (valueList.size() > 0) {
    	    					for(int j = 0; j < valueList.size(); j++) {
    	    						String inValidUser = (String) valueList.get(j);
    	    						if (!notExistsList.contains(inValidUser)) {
    	    							notExistsList.add(inValidUser);
    	    						}
    	    					}
    	    				}
    	    			} else {
		    				notExistsList.addAll(valueList);
    	    			}
    	    			// Fresh lists and dataIndex restart collection for the next batch.
    	    			valueList = new ArrayList();
    	    			lowerCaseValueList = new ArrayList();
    	    			dataIndex = -1;
    	        	}
    	        }
    			result.put("validList", validList);
    			result.put("invalidList", new JSONArray(notExistsList));
    			// The feature counter rises by one for each call that reaches this point, however
    			// many values were processed.
    			ModuleFeatureCountsHandler.getInstance().updateFeatureCount("wf_csv_import", METrackerConstantsUtil.OBJECTS_COUNT, Long.valueOf(1L), loginId, false, false);
    		} else {
    			result.put("isDataAvailabe", false);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return result;
    }

	/**
	 * Expects each attribute to be stored as an ArrayList of values, as the objectClass lookup
	 * also assumes; a non-String first value throws ClassCastException.
	 */
	private String getValue(Properties p, String key) {
		ArrayList list = (ArrayList) p.get(key);
		// Returns the first value of a multi-valued attribute. If the attribute is absent, this
		// throws to the caller.
		return (String) list.get(0);
	}
	/**
	 * For example, [jdoe, asmith] with sAMAccountName gives (&
	 * (&(objectCategory=person)(objectClass=user)) (|(sAMAccountName=jdoe)(sAMAccountName=asmith))
	 * ).
	 */
	private String getUserSearchString(ArrayList valueList, String ldapname) {
		// The attribute name goes into the filter unescaped, so it must match
		// ATTRIBUTE_DESCRIPTION. An invalid key throws, and the outer catch of getObjectDetails
		// turns that into an empty result.
		if (ldapname == null || !ATTRIBUTE_DESCRIPTION.matcher(ldapname).matches()) {
			throw new IllegalArgumentException("Invalid LDAP attribute name: " + ldapname);
		}
		String searchString = "(&(objectCategory=person)(objectClass=user)) ";
		String s = "(|";
		for (int i = 0; i < valueList.size(); i++) {
			// Empty values are skipped; if every value is empty, the OR group becomes (|) with no
			// terms.
			if (!valueList.get(i).toString().isEmpty()) {
				s = s + "(" + ldapname +'=' + CommonUtil.escapeSpecialCharacters((String) valueList.get(i)) + ")";
			}
		}
		s = s + ")";
		searchString = "(& " + searchString + s + " )";
		return searchString;
	}
}
