/*
 * Collects a batch of input records and turns them into either row vectors for attribute updates
 * or a JSON array. Each GenericDataRecord keeps two things from addRecord: named fields read from
 * the data table under the constant keys, and the raw input record. The getValues methods read
 * only the raw input record, using the caller's attribute list as keys, and in the same pass fill
 * the shared indexVsUniqueId map. toJSONArray reads only the named fields and adds the template
 * name. The inner record class reads and writes the enclosing object's state, so a record's output
 * depends on the GenericData that created it.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericData {

    public static final String LOGON_NAME = "sAMAccountName";
    public static final String PASSWORD = "password";
    public static final String FIRST_NAME = "givenName";
    public static final String INITIALS = "initials";
    public static final String LAST_NAME = "sn";
    public static final String DISPLAY_NAME = "displayName";
    public static final String FULL_NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String TITLE = "title";
    public static final String EMAIL_ADDRESS = "mail";
    public static final String WEB_PAGE = "wWWHomePage";
    public static final String PO_BOX = "postOfficeBox";
    public static final String ZIP_CODE = "postalCode";
    public static final String STREET = "streetAddress";
    public static final String CITY = "l";
    public static final String COMPANY = "company";
    public static final String COUNTRY = "co";
    public static final String COUNTRY_CODE = "countryCode";
    public static final String DEPARTMENT = "department";
    public static final String MANAGER = "manager";
    public static final String OFFICE = "physicalDeliveryOfficeName";
    public static final String STATE = "st";
    public static final String FAX = "facsimileTelephoneNumber";
    public static final String HOME_PHONE = "homePhone";
    public static final String TELEPHONE_NUMBER = "telephoneNumber";
    public static final String MOBILE = "mobile";
    public static final String EMPLOYEE_ID = "employeeID";
    public static final String TEMPLATE_NAME = "templateName";
    
    /**
     * Maps a record's 0-based position in records to its parsed UNIQUE_ID value; it is filled only
     * as a side effect of getValues or getValuesForCustomHCM, never cleared, and a later call
     * overwrites entries at the same positions.
     */
    public Hashtable<Integer, Long> indexVsUniqueId = new Hashtable<Integer, Long>();
    /**
     * Read only by getValueVector; when false, a missing input value is stored as null instead of
     * "", whereas getValueVectorForCustomHCM substitutes "" regardless.
     */
    private boolean emptyIfValueIsNull = true;
    /**
     * Stays null until setTemplateName is called; toJSONArray stamps this value onto every
     * record's JSON object.
     */
    private String templateToUse = null;
    
    /**
     * Insertion order from addRecord fixes the index each record receives in getValues, and so its
     * key in indexVsUniqueId.
     */
    ArrayList<GenericDataRecord> records = new ArrayList<GenericDataRecord>();


    /**
     * A null data table makes the record constructor throw before anything is added.
     */
    public void addRecord(Hashtable<String, String> data, Hashtable<String, String> inputRecord) {

        GenericDataRecord record = new GenericDataRecord(data, inputRecord);
        records.add(record);
    }
    public void setTemplateName(String templateName) {
    	templateToUse = templateName;
    }
    public String getTemplateName() {
    	return templateToUse;
    }

    /**
     * attrList and ldapAttrList are read in parallel, so ldapAttrList must be at least as long as
     * attrList; position i names the input key and its target attribute. If any record throws, the
     * loop ends and only the rows built so far are returned, e.g. two rows when the third record
     * fails.
     */
    public ArrayList<Vector> getValues(Vector attrList,Vector ldapAttrList) {

        ArrayList<Vector> values = new ArrayList<Vector>();
        int i = 0;
        try {
        	for (GenericDataRecord record : records) {
	
	             Vector val = record.getValueVector(attrList,ldapAttrList,i);
	             values.add(val);
	             i++;
	        }
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        return values;
    }
    
    /**
     * Same walk as getValues, but with no userAccountControl mapping and no second list, and every
     * missing value becomes "".
     */
    public ArrayList<Vector> getValuesForCustomHCM(Vector attrList) {

        ArrayList<Vector> values = new ArrayList<Vector>();
        int i = 0;
        try {
        for (GenericDataRecord record : records) {

             Vector val = record.getValueVectorForCustomHCM(attrList,i);
             values.add(val);
             i++;
        }
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        return values;
    }
    
    public Hashtable getIndexVsUniqueId() {
    	return indexVsUniqueId;
    }
	/**
	 * With org.json, putting a null removes the key, so the objects carry no templateName when
	 * none was set; an exception ends the loop and returns the objects added so far.
	 */
	public JSONArray toJSONArray() {
		JSONArray dataArray = new JSONArray();
		try {
			for (GenericDataRecord record : this.records) {
				JSONObject jsonObj = record.toJSONObject();
				jsonObj.put(TEMPLATE_NAME, templateToUse);
				dataArray.put(jsonObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataArray;
	}
	
    /**
     * Returns the live list, so callers see and change the same records that getValues and
     * toJSONArray iterate.
     */
    public ArrayList<GenericDataRecord> getRecords() {
    	return records;
    }
    
    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public void setEmptyIfValueIsNull(Boolean value) {
        this.emptyIfValueIsNull = value;
    }

    /**
     * Non-static inner class, so each record writes the enclosing indexVsUniqueId and reads its
     * emptyIfValueIsNull flag.
     */
    public class GenericDataRecord {

        private String firstName;
        private String lastName;
        private String logonName;
        private String password;
        private String initials; 
        private String displayName; 
        private String fullName;
        private String description;
        private String title;
        private String emailAddress;
        private String webPage;
        private String poBox;
        private String zipCode;
        private String street;
        private String city;
        private String company;
        private String country;
        private String countryCode;
        private String dept;
        private String manager;
        private String fax;
        private String office;
        private String state;
        private String homePhone;
        private String telephoneNumber;
        private String mobile;
        private String employeeId;
        /**
         * Set by callers through setStatus and setIsExecutionSuccess after processing;
         * isExecutionSuccess starts false.
         */
        private String executionStatus;
        private boolean isExecutionSuccess;
        
        private Hashtable<String, String> inputRecord;
        
        /**
         * Keys absent from data leave their fields null; inputRecord is stored as passed, not
         * copied.
         */
        GenericDataRecord(Hashtable<String, String> data, Hashtable<String, String> inputRecord) {

            firstName = data.get(FIRST_NAME);
            lastName = data.get(LAST_NAME);
            logonName = data.get(LOGON_NAME);
            password = data.get(PASSWORD);
            initials = data.get(INITIALS); 
            displayName = data.get(DISPLAY_NAME); 
            fullName = data.get(FULL_NAME);
            description = data.get(DESCRIPTION);
            title = data.get(TITLE);
            emailAddress = data.get(EMAIL_ADDRESS);
            webPage = data.get(WEB_PAGE);
            poBox = data.get(PO_BOX);
            zipCode = data.get(ZIP_CODE);
            street = data.get(STREET);
            city = data.get(CITY);
            company = data.get(COMPANY);
            country = data.get(COUNTRY);
            countryCode = data.get(COUNTRY_CODE);
            dept = data.get(DEPARTMENT);
            manager = data.get(MANAGER);
            fax = data.get(FAX);
            office = data.get(OFFICE);
            state = data.get(STATE);
            homePhone = data.get(HOME_PHONE);
            telephoneNumber = data.get(TELEPHONE_NUMBER);
            mobile = data.get(MOBILE);
            employeeId = data.get(EMPLOYEE_ID);
            this.inputRecord = inputRecord;
        }
        
        /**
         * Example: attrList [EMP_NO, STATUS, UNIQUE_ID], ldapAttrList [employeeID,
         * userAccountControl, uid], input {EMP_NO=7, STATUS=Yes, UNIQUE_ID=42}, index 3 gives the
         * vector [7, 0;2] and stores 3→42. The UNIQUE_ID column adds no element, so the vector can
         * be shorter than attrList.
         */
        public Vector getValueVector(Vector attrList,Vector ldapAttrList,int index) throws Exception{

        	Vector value = new Vector();
        	for(int i=0;i<attrList.size();i++){
        		String attr = (String)attrList.get(i);
        		String attrValue = inputRecord.get(attr);
        		
                // Map the many ways of saying "active" onto the enable/disable flag pair
                if (ldapAttrList.get(i).equals("userAccountControl")) {
                	// The value is lowercased before lookup, so "YES" matches; a null or unmatched
                	// value yields "2;0", so this column never produces an empty or null element.
                	ArrayList activeState = new ArrayList<String>(Arrays.asList("true", "yes", "1", "active", "activated","enable","enabled", "512", "0;2", "a"));
                	if (attrValue != null && activeState.contains(attrValue.toLowerCase())) {
                		attrValue = "0;2";
                	} else {
                		attrValue = "2;0";
                	}
                }
        		
        		// Long.parseLong throws NumberFormatException on a null or non-numeric value, and
        		// the exception propagates to the caller's loop.
        		if(attr.equals("UNIQUE_ID")){
        			indexVsUniqueId.put(index, Long.parseLong(attrValue));
        		}
        		else if(attrValue == null && emptyIfValueIsNull){
        			value.add("");
        		}
        		else {
        			value.add(attrValue);
        		}
        	}
        	return value;
        }
        
        /**
         * Fields that are null are left out of the object, since org.json drops keys put with
         * null.
         */
        public JSONObject toJSONObject() throws Exception {

            JSONObject jsonObj = new JSONObject();
            
            jsonObj.put(FIRST_NAME, firstName);
            jsonObj.put(LAST_NAME, lastName);
            jsonObj.put(LOGON_NAME, logonName);
            jsonObj.put(PASSWORD, password);
            jsonObj.put(INITIALS, initials);
            jsonObj.put(DISPLAY_NAME, displayName);
            jsonObj.put(FULL_NAME, fullName);
            jsonObj.put(DESCRIPTION, description);
            jsonObj.put(TITLE, title);
            jsonObj.put(EMAIL_ADDRESS, emailAddress);
            jsonObj.put(WEB_PAGE, webPage);
            jsonObj.put(PO_BOX, poBox);
            jsonObj.put(ZIP_CODE, zipCode);
            jsonObj.put(STREET, street);
            jsonObj.put(CITY, city);
            jsonObj.put(COMPANY, company);
            jsonObj.put(COUNTRY, country);
            jsonObj.put(COUNTRY_CODE, countryCode);
            jsonObj.put(DEPARTMENT, dept);
            jsonObj.put(MANAGER, manager);
            jsonObj.put(FAX, fax);
            jsonObj.put(OFFICE, office);
            jsonObj.put(STATE, state);
            jsonObj.put(HOME_PHONE, homePhone);
            jsonObj.put(TELEPHONE_NUMBER, telephoneNumber);
            jsonObj.put(MOBILE, mobile);
            jsonObj.put(EMPLOYEE_ID, employeeId);
            return jsonObj;
        }
        /**
         * Returns the same table given to the constructor, so changes through it affect later
         * getValues calls.
         */
        public Hashtable getInputRecord(){
        	return inputRecord;
        }
        
        public void setStatus(String msg) {
            this.executionStatus = msg;
        }
        
        public void setIsExecutionSuccess(boolean stat) {
            this.isExecutionSuccess = stat;
        }
        
        public boolean isExecutionSuccess() {
            return this.isExecutionSuccess;
        }

        /**
         * Example: attrList [A, UNIQUE_ID] with input {UNIQUE_ID=5} and index 0 gives [""] and
         * stores 0→5.
         */
        public Vector getValueVectorForCustomHCM(Vector attrList,int index) throws Exception{

        	Vector value = new Vector();
        	for(int i=0;i<attrList.size();i++){
        		String attr = (String)attrList.get(i);
        		String attrValue = inputRecord.get(attr);
        		
        		if(attr.equals("UNIQUE_ID")){
        			indexVsUniqueId.put(index, Long.parseLong(attrValue));
        		}
        		else if(attrValue == null){
        			value.add("");
        		}
        		else {
        			value.add(attrValue);
        		}
        	}
        	return value;
        }
    }

}
