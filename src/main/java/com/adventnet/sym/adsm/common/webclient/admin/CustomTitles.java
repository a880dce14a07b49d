/*
 * Serves the JSON endpoints of a Struts action that manages organization attributes (titles,
 * departments, offices and companies) kept as rows of the ADSMOrgAttributes table.
 * getOrgAttribLayouts sends the tab and paging layout, and getOrgAttributes then fills one tab
 * with one searched page of rows. validateOrgAttribsCsvList runs an uploaded CSV through doImport,
 * which checks the file in a fixed order and then strips unusable columns and rows with
 * removeNonLDAPHeaderValues. The request-level updateOrgAttributes handles CSV, add, delete and
 * combo-visibility flags, and passes each name list to the per-type overload, which inserts new
 * rows or revives soft-deleted ones. The handlers check the general org-attribute permission first
 * and then the permission for each type.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomTitles extends Action {
	/**
	 * Lazily created shared instance; volatile so a thread that sees it non-null also sees a fully
	 * built object under the double-checked locking below.
	 */
	private static volatile CustomTitles instance = null;

    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static CustomTitles getInstance() {
        if(instance == null) {
            synchronized(CustomTitles.class) {
                if (instance == null) {
                    instance = new CustomTitles();
                }
            }
        }
        return instance;
    }
    /**
     * Sends only layout: every resultList is empty and totalCount is 0, so the rows for a tab come
     * from a later getOrgAttributes call. An unauthorized caller gets just isAuthorized false; any
     * exception is printed and the response may be left unwritten.
     */
    public void getOrgAttribLayouts(final HttpServletRequest request, final HttpServletResponse response) {
    		JSONObject responseObj = new JSONObject();
    		JSONObject jsonObj = null;
			try {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				HttpSession session = request.getSession();
				// The login id keys the per-user default page size read below; it is null if the
				// session lacks the attribute.
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				
				if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORG_ATTRIBUTES_ACTION_ID)) {
					responseObj.put("isAuthorized", false);
				} else {
					responseObj.put("isAuthorized", true);
					
					JSONArray tabList = new JSONArray();
					JSONObject tab = null;
					JSONArray cols = null;
					// tabs, tabCols and actionIds are parallel arrays: position i ties a tab id to
					// its column label key and its permission, so a new type must be added at the
					// same index in all three.
					String[] tabs = {"titles", "departments", "offices", "companies"};
					String[] tabCols = {"admp.admin.custom_settgs.title_dep.text_title","admp.admin.custom_settgs.title_dep.text_department", "admp.admin.custom_settgs.off_comp.text_office", "admp.admin.custom_settgs.off_comp.text_company"};
					Long[] actionIds = {AdminConfigConstants.TITLES_ACTION_ID, AdminConfigConstants.DEPARTMENTS_ACTION_ID, AdminConfigConstants.OFFICES_ACTION_ID, AdminConfigConstants.COMPANIES_ACTION_ID};
					for(int i=0; i<tabs.length; i++){
						// Tabs the user has no permission for are left out entirely, so tabList
						// can hold anywhere from zero to four tabs.
						if(ClientAuthorizationUtil.isAuthorized(request, actionIds[i])){
							tab = new JSONObject();
							tab.put("tabId", tabs[i]);
							tab.put("resultList", new JSONArray());
							cols = new JSONArray();
							JSONObject col = new JSONObject();
							col.put("columnName", "orgAttribName");
							col.put("columnDispName", rb.getString(tabCols[i]));
							col.put("IS_SORT", false);
							col.put("colWidth", "95%");
							cols.put(col);
							tab.put("cols", cols);
							tabList.put(tab);
						}
					}
					responseObj.put("tabList", tabList);
					
					// Initial paging starts at row 1 and ends at the user's saved range, e.g. a
					// saved range of 25 shows rows 1 to 25; totalCount stays 0 until real data is
					// fetched.
					jsonObj = new JSONObject();
		            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("OrgAttribute");
		            Integer range = NavigateRangeUtil.getDefaultRange("OrgAttribute", loginId);
		            
		            jsonObj.put("startIndex", 1);
		            jsonObj.put("toIndex", range);
		            jsonObj.put("rangeList", new JSONArray(rangeList));
		            jsonObj.put("range", range);
		            jsonObj.put("isMiniNav", false);
		            jsonObj.put("totalCount", 0);
		            jsonObj.put("isNavigate", false);
		            
		            responseObj.put("pageNavigateData", jsonObj);
				}
				
				response.setContentType("application/json");
	            PrintWriter writer = response.getWriter();
	            writer.print(responseObj.toString());
	            writer.close();
	            
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
	
	/**
	 * Expects a JSON string in the "params" parameter with type, isNavigate, range, searchText and
	 * startIndex. It answers with the total match count, one page of rows and the combo-visibility
	 * value for the type.
	 */
	public void getOrgAttributes(final HttpServletRequest request, final HttpServletResponse response) {
		
		JSONObject responseObj = new JSONObject();
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORG_ATTRIBUTES_ACTION_ID)){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
		    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		    
		    HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			String type = (String) reqParams.get("type");
			
	    	// actionId stays 0L when type is none of the four known codes, and the permission
	    	// check below then runs against 0.
	    	Long actionId = 0L;
	    	if(type.equals("TITLE")){
	    		actionId = AdminConfigConstants.TITLES_ACTION_ID;
	    	}else if(type.equals("DEPT")){
	    		actionId = AdminConfigConstants.DEPARTMENTS_ACTION_ID;
	    	}else if(type.equals("OFFICE")){
	    		actionId = AdminConfigConstants.OFFICES_ACTION_ID;
	    	}else if(type.equals("COMPANY")){
	    		actionId = AdminConfigConstants.COMPANIES_ACTION_ID;
	    	}
	    	
	    	// Second gate: the general org-attribute permission passed, but the caller must also
	    	// hold the permission for this specific type.
	    	if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			// org.json get throws if the key is absent; the exception lands in the catch at the
			// end, which only prints it, so nothing is written.
			boolean isNavigate = (Boolean) reqParams.get("isNavigate");
	        if(isNavigate){
	        	// When the user changed the page size, it is saved as the new default, so the next
	        	// getOrgAttribLayouts starts with it.
	        	NavigateRangeUtil.setDefaultRange("OrgAttribute", reqParams.getInt("range"), loginId);
	        }
			
	        String searchText = (String) reqParams.get("searchText");
	        // Builds a contains-style pattern: "sales" becomes "*sales*", and an empty search
	        // becomes "*" so every name matches. The pattern then goes through escapeDBWildChars
	        // before the LIKE criteria uses it.
	        if (!searchText.equals("")) {
	            searchText = "*" + searchText + "*";
	        } 
	        else {
	            searchText = "*";
	        }
	        searchText = DBUtil.escapeDBWildChars(searchText);
	        
	        // Rows must be of the requested type, not soft-deleted (IS_DELETED is the string
	        // "FALSE"), and have a name matching the pattern.
	        Criteria crit = new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_TYPE"), type, QueryConstants.EQUAL);
	        crit = crit.and(new Criteria(Column.getColumn("ADSMOrgAttributes", "IS_DELETED"),"FALSE",QueryConstants.EQUAL));
	        crit = crit.and(new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_NAME"),searchText,QueryConstants.LIKE));
	        
	        // count and the page share one criteria, so the total agrees with the filter; the page
	        // holds up to range rows beginning at startIndex.
	        responseObj.put("count", DBUtil.getCount(crit,"ADSMOrgAttributes", "ORG_ATTRIB_ID"));
	        responseObj.put("orgAttributes", AdminUtil.getOrgAttributes(crit, (int) reqParams.get("startIndex"), (int) reqParams.get("range"), rb));
	        
	        // Builds the combo key for the type: OFFICE becomes "OFFICES_COMBO" and the others
	        // take "_COMBO", e.g. "TITLE_COMBO", matching the comboTypes names used when the
	        // setting is updated.
	        if(type.equalsIgnoreCase("OFFICE")){
				type = type + "S_COMBO";
			}else{
				type = type + "_COMBO";
			}
	        responseObj.put("refParam", AdminUtil.getRefValue(type));
	        
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns true as soon as any header cell's text is empty, e.g. a header line
	 * "ldapName,,value" whose middle cell reads as empty.
	 */
	private Boolean hasEmptyValue(Vector headerVector) {
        for (Object object : headerVector) {
            if (object.toString().isEmpty()) {
                return true;
            }
        }
      
        return false;
    }
	/**
	 * Requires both "ldapName" and "value" among the headers, case-insensitively; other headers
	 * are allowed here. Each found name is removed from the list, and j-- keeps the loop on the
	 * element that slid into its place. ["LDAPNAME","Value","note"] empties the list and returns
	 * true; ["ldapName"] leaves "value" and returns false.
	 */
	private Boolean isValidHeaders(Vector headerVector){
		boolean header = false;
		ArrayList<String> keyLdapNames = new ArrayList<String>(Arrays.asList("ldapName", "value"));
		int j;
		for(j=0;j<keyLdapNames.size();j++){
			String keyNames = keyLdapNames.get(j);
			for(int i = 0;i<headerVector.size();i++){
				String s =(String) headerVector.get(i);
				if(s.equalsIgnoreCase(keyNames)){
					keyLdapNames.remove(j);
					j--;
					break;
				}
			}
		}
		if(keyLdapNames.isEmpty()){
			header=true;
		}
		return header;
	}
	/**
	 * Returns true if at least one data row has, in its ldapName column, one of the four names,
	 * compared case-sensitively. isValidHeaders runs first, so an ldapName header exists and the
	 * default index 0 is not relied on.
	 */
	private Boolean isValidateCsvValues(Vector headerVector, ArrayList<Vector> valueList) {

		List<String> ldapNames = new ArrayList<String>(Arrays.asList("title","department","company","physicalDeliveryOfficeName"));
		int LdapNameHeaderindex = 0;
		for (int i = 0; i < headerVector.size(); i++) {
			String headerStr = (String) headerVector.get(i);
			if (headerStr.equalsIgnoreCase("ldapName")) {
				LdapNameHeaderindex = i;
				break;
			}
		}
		// Stops at the first matching row; rows with other ldapName values are not rejected here
		// but dropped later by removeNonLDAPHeaderValues.
		for (Vector valuesVector: valueList) {
			String valueStr = (String) valuesVector.get(LdapNameHeaderindex);
			
			if (ldapNames.contains(valueStr)) {
				return true;
			}

		}

		return false;
	}
	/**
	 * Reads the header line and then every row, and on success fills headers and values with the
	 * stripped data. Checks run in this order: header present, no empty header cell, required
	 * headers, equal row widths, at least one data row, at least one known ldapName. Each failure
	 * adds exactly one ERROR/SOLUTION map to errorList and returns false, so the caller reads the
	 * cause from the first entry.
	 */
	private Boolean doImport(FileReaderModel csvReader, AdventNetResourceBundle rb, HttpServletRequest request,JSONArray headers,
              JSONArray values,ArrayList<Hashtable> errorList,JSONObject warning) throws IOException {
    	try {
    		Vector headerVector = null, valuesVector = null;
    		ArrayList<Vector> valueList = new ArrayList<Vector>();
    		int headerSize = 0;
    			// An EOFException is an IOException, so an end-of-file on the header line is
    			// caught by the first handler, which only prints it; headerVector then stays null
    			// and the empty-file check below reports it.
    			try{
    			headerVector = csvReader.getAllFieldsInLine();
    			headerSize = headerVector.size();
    	    	}catch(IOException e){
    	    		e.printStackTrace();
    	    	}
    	    	catch(Exception headerVectorException){
    	    		Hashtable<String, String> error;
    	    		if(headerVectorException instanceof EOFException){
    	    			csvReader.close();
    	    			error = new Hashtable<String, String>();
                        error.put("ERROR", rb.getString("admp.mgmt.fc_layout_error.empty_file"));
                        error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.provide_both_header_and_value"));
                        errorList.add(error);
                        return false;	
    	    		}
    	    		else{
    	    			csvReader.close();
    	    			error = new Hashtable<String, String>();
                        error.put("ERROR", headerVectorException.getMessage());
                        error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                        errorList.add(error);
                        return false;
    	    		}
    	    	}
    		// A null or fieldless header means nothing usable was read, and the user is told to
    		// supply both a header and values.
    		if (headerVector == null || headerVector.isEmpty()) {
                csvReader.close();
                Hashtable<String, String> error = new Hashtable<String, String>();
                error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.empty_file"));
                error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.provide_both_header_and_value"));
                errorList.add(error);
                return false;
            }
    		if(hasEmptyValue(headerVector)){
    			csvReader.close();
        		Hashtable<String, String> error= new Hashtable<String, String>();
        		error.put("ERROR", rb.getString("admp.mgmt.fc_layout_error.empty_header_is_detected"));
        		error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.remove_empty_header_and_import_again"));
        		errorList.add(error);
                return false;
    		}
    		Boolean isValidHeaders= isValidHeaders(headerVector);
    		if(!isValidHeaders){
    			csvReader.close();
        		Hashtable<String, String> error= new Hashtable<String, String>();
        		error.put("ERROR", rb.getString("admp.admin.org_attr.insufficient_headers"));
        		error.put("SOLUTION", rb.getString("admp.admin.org_attr.insufficient_headers_solution"));
        		errorList.add(error);
                return false;
    		}
    		// Every row must have exactly headerSize fields. With a 3-column header, the first
    		// 2-field row stops the import, and no later rows are read.
    		try{
    			// Reads rows until the reader signals the end of the file with an EOFException
    			while(true) {
    				valuesVector = csvReader.getAllFieldsInLine();
                    if (valuesVector.size() != headerSize) {
                    	csvReader.close();
                        Hashtable<String, String> error = new Hashtable<String, String>();
                        error.put("ERROR", rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));
                        error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                        errorList.add(error);
                        return false;
                    }
                    else{
                     valueList.add(valuesVector);
                    }
                  
                }
    		}
    		catch (EOFException eofexception){
    			csvReader.close();
            }catch(IOException e){
            	e.printStackTrace();
            	Hashtable<String, String> error = new Hashtable<String, String>();
                error.put("ERROR", e.getMessage());
                error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                errorList.add(error);
                return false;
            }
    		catch(Exception valuesVectorException){
    			if(!(valuesVectorException instanceof EOFException)){
    	    		valuesVectorException.printStackTrace();
    	    		csvReader.close();
        	    	Hashtable<String, String> error = new Hashtable<String, String>();
                    error.put("ERROR", valuesVectorException.getMessage());
                    error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
                    errorList.add(error);
                    return false;
    	    	}
                else{
                	csvReader.close();
                }
        	}
    		// A file with only a header line reaches this point with no rows and is rejected.
    		if(valueList.isEmpty()){
    			csvReader.close();
        		Hashtable<String, String> error= new Hashtable<String, String>();
        		error.put("ERROR", rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
        		error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
        		errorList.add(error);
                return false;
    		}
    		Boolean isValidValues = isValidateCsvValues(headerVector,valueList);
    		if(!isValidValues)
    		{	csvReader.close();
    			Hashtable<String,String > error = null;
    			error=new Hashtable<String,String>();
    			error.put("ERROR",rb.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names"));
    			error.put("SOLUTION",rb.getString("admp.admin.org_attr.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names_solution"));
    			// The AlertInModel flag is carried by validateOrgAttribsCsvList into the response
    			// as alertInModel, marking this error apart from the others.
    			error.put("AlertInModel","true");
    			errorList.add(error);
    			return false;
    			
    		}
    		// Mutates headerVector and valueList in place, so the JSON built below holds only the
    		// ldapName and value columns and recognized rows; it also fills warning when anything
    		// was dropped.
    		removeNonLDAPHeaderValues(headerVector,valueList,warning);
    		for (Object header:headerVector){
    			headers.put((String) header);

            }
            for (Vector valueVector:valueList) {
                JSONArray array = new JSONArray();
            	for (Object value:valueVector) {
            		array.put((String) value);
            	}
                values.put(array);
            }
    	}catch(IOException e){
    		e.printStackTrace();
    		Hashtable<String, String> error = new Hashtable<String, String>();
            error.put("ERROR", e.getMessage());
            error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
            errorList.add(error);
            return false;
    	}
    	return true;
    }
	/**
	 * Keeps only the ldapName and value columns, and only rows whose ldapName is one of the four
	 * names, matched case-sensitively, so "Title" is dropped. Example: header [ldapName, value,
	 * note] with rows [title, Engineer, x] and [mail, a, y] leaves header [ldapName, value], rows
	 * [[title, Engineer]], and a warning.
	 */
	public void removeNonLDAPHeaderValues(Vector headerVector,ArrayList<Vector> valueList, JSONObject warning) {
		List<String> ldapNames = new ArrayList<String>(Arrays.asList("title","department","company","physicalDeliveryOfficeName"));
		Boolean nonLdapNameHeader=false;
		Boolean nonLDAPValue =  false;
		int ldapNameHeaderindex = -1;
		try{
			Vector invalidHeaders = new Vector();
			ArrayList invalidHeadersIndex = new ArrayList();
			for (int i = 0; i < headerVector.size(); i++) {
				String headerStr = (String) headerVector.get(i);
				// If several headers equal "ldapname", the index of the last one is kept.
				if (headerStr.equalsIgnoreCase("ldapname")) {
					ldapNameHeaderindex = i;
				}	
				else if(!headerStr.equalsIgnoreCase("ldapname") && !headerStr.equalsIgnoreCase("value"))
				{
					invalidHeaders.add(headerVector.get(i));
					invalidHeadersIndex.add(i);
					
				}
		   }
			// Rows with an unknown ldapName are collected during the loop and removed only after
			// it, since removing from valueList while iterating it would break the for-each.
			ArrayList<Vector> nonLDAPRows = new ArrayList<Vector>();
			for (Vector valuesVector: valueList) {
				String valueStr = (String) valuesVector.get(ldapNameHeaderindex);
				if (ldapNames.contains(valueStr)) {
					// Remove from the highest index down so earlier removals don't shift later ones
					for(int i=invalidHeadersIndex.size()-1;i>=0;i--){
						// The (int) cast unboxes the stored index so Vector.remove(int) removes by
						// position instead of remove(Object) searching for an equal element.
						valuesVector.remove((int)invalidHeadersIndex.get(i));
					}
				}
				else{
					nonLDAPRows.add(valuesVector);
				}

		      }
			// headerVector.removeAll drops every header equal to an extra one, and the rows had
			// the same columns removed above, so both stay aligned.
			if(invalidHeaders.size()> 0|| nonLDAPRows.size()>0){
				headerVector.removeAll(invalidHeaders);
				valueList.removeAll(nonLDAPRows);
				warning.put("status", "warning");
				// The message is a resource key, not text; validateOrgAttribsCsvList turns it into
				// text with the bundle.
				warning.put("message",  "admp.admin.org_attr.statmsg.remaining_values_skipped");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}
    /**
     * Parses the first file of the multipart "csvFile" field as comma-separated, double-quoted
     * UTF-8, and answers either the cleaned headers and values or the first validation error. The
     * cast assumes the request arrives wrapped as a SecurityRequestWrapper.
     */
    public void validateOrgAttribsCsvList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject responseObj = new JSONObject();
        ArrayList<Hashtable> errorList = null;
        try {
        	if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORG_ATTRIBUTES_ACTION_ID)){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
        	@SuppressWarnings("unchecked")
			ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>)((SecurityRequestWrapper)request).getMultipartParameters("csvFile");
        	// With no uploaded file, get(0) throws IndexOutOfBoundsException, which the handler
        	// below turns into the empty-file message.
        	UploadedFileItem uploadedFileItem = filesList.get(0);
        	File f = uploadedFileItem.getUploadedFile();
        	InputStream stream = new FileInputStream(f);
            String encoding = "UTF-8";
            CSVReader csvReader = new CSVReader(stream,',','"',false,true,true,encoding,rb);
            errorList = new ArrayList<Hashtable>();
            Vector headerVector = null;
            ArrayList<Vector> valueList = null;
            JSONArray headers = new JSONArray();
            JSONArray values = new JSONArray();
            JSONObject warning = new JSONObject();
            boolean status = doImport(csvReader, rb, request,headers,values,errorList,warning);
            if(status){
            	responseObj.put("headers",headers);
            	responseObj.put("values", values);
            	// A warning from removeNonLDAPHeaderValues replaces the plain true status with
            	// "warning" plus the text of its stored message key.
            	if(warning.has("status") && warning.get("status")!=""){
            		responseObj.put("status",warning.get("status"));
            		responseObj.put("message",rb.getString((String)warning.get("message")));
            	}else{
            		responseObj.put("status", true);
            	}
            }
            else{
            	responseObj.put("status", false);
                JSONArray statusJsonArray =  new JSONArray();
                // Only the first error is reported, wrapped in a one-element array as errorMsg,
                // with its SOLUTION as extraInfo.
                statusJsonArray.put(errorList.get(0).get("ERROR"));
                responseObj.put("errorMsg",statusJsonArray);
                responseObj.put("extraInfo",errorList.get(0).get("SOLUTION"));
                if(errorList.get(0).get("AlertInModel")!=null){
                	responseObj.put("alertInModel",errorList.get(0).get("AlertInModel"));
                }
            }
        }
        catch(IndexOutOfBoundsException e){
        	e.printStackTrace();
        	responseObj.put("errorMsg", rb.getString("admp.mgmt.fc_layout_error.empty_file"));
            responseObj.put("extraInfo", rb.getString("admp.mgmt.fc_layout_error.provide_both_header_and_value"));
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after success, validation failure or a caught exception, so the client always
        // gets a JSON body here; only the authorization failure returns earlier.
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }
    /**
     * Runs the CSV, Add, Delete and showCombo sections in that order, each only when its parameter
     * is set, and they all write into one responseObj, messageBuf and messagesJson, so a later
     * section's status overwrites an earlier one. A failed permission check in Add or Delete
     * writes only isAuthorized false and returns, which skips the cache clear and the final
     * response.
     */
    public void updateOrgAttributes(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject responseObj = new JSONObject();
    	
    	if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORG_ATTRIBUTES_ACTION_ID)){
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    	StringBuilder messageBuf= new StringBuilder();
    	JSONArray messagesJson = new JSONArray();
    	ArrayList unAuthorizedAttribs = new ArrayList();
    	// types and actionIds are parallel arrays, and the CSV section's tabs array follows the
    	// same order, so one index selects a type, its permission and its tab name.
    	String[] types = {"TITLE", "DEPT", "OFFICE", "COMPANY"};
    	Long[] actionIds = {AdminConfigConstants.TITLES_ACTION_ID, AdminConfigConstants.DEPARTMENTS_ACTION_ID, AdminConfigConstants.OFFICES_ACTION_ID, AdminConfigConstants.COMPANIES_ACTION_ID};
		
    	/************ CSV Imports *******************/
    	if("true".equalsIgnoreCase(request.getParameter("isCsv"))){
    		
    		JSONObject reqParams = new JSONObject(request.getParameter("params"));
    		String[] tabs = {"titles", "departments", "offices", "companies"};
    		
    		// Each type is handled in its own try, so a missing key in params or a failure for one
    		// type is printed and the loop goes on with the remaining types.
    		for(int j=0; j<types.length; j++){
    			try {
    				String type = types[j];
        			
        			JSONArray orgJSONArray = (JSONArray) reqParams.get(type);
        			if(orgJSONArray.length() == 0){
        				continue;
        			}
        			
                    // Unauthorized types are skipped and collected so that one combined warning
                    // can name them all after the loop.
                    if(!ClientAuthorizationUtil.isAuthorized(request, actionIds[j])){
                    	unAuthorizedAttribs.add(tabs[j]);
                    	continue;
                    }
                    
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < orgJSONArray.length(); i++) {
                        list.add(orgJSONArray.getString(i));
                     }
                    String[] orgAttribs = list.toArray(new String[list.size()]);
                    // Each handled type adds one status message to messagesJson and the same text
                    // to messageBuf.
                    updateOrgAttributes(type, orgAttribs, responseObj, messagesJson, messageBuf, rb);
                    
        		} catch (Exception e) {
                    e.printStackTrace();
                }
    		}
    		
        	if(unAuthorizedAttribs.size()>0){
        		// ArrayList.toString gives "[titles, offices]"; cutting the first and last
        		// characters leaves "titles, offices" for the message.
        		String attribs = unAuthorizedAttribs.toString();
        		attribs = attribs.substring(1, attribs.length()-1);
	    		messagesJson.put(MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_not_authorized"), attribs));
	    		responseObj.put("status", "warning");
	    	}
            // A per-type list is sent only when there is more than one message; with one message
            // the array is emptied and the client relies on the combined "message" text.
            if(messagesJson.length()>1){
            	responseObj.put("statusMessages", true);
            }else{
            	responseObj.put("statusMessages", false);
            	messagesJson = new JSONArray();
            }
    	}
    	/************ CSV Imports *******************/
    	
    	/************ Add Org Attribute *******************/
    	if("true".equalsIgnoreCase(request.getParameter("Add"))){
        	String type = request.getParameter("type");
        	try {
        		// An unknown type gives index -1; actionIds[-1] then throws, and the catch below
        		// prints the exception and skips the add.
        		int index = Arrays.asList(types).indexOf(type);
            	if(!ClientAuthorizationUtil.isAuthorized(request, actionIds[index])){
    				responseObj.put("isAuthorized", false);
    				response.setContentType("application/json");
    				ClientUtil.writeJSONResponse(response, responseObj);
    				return;
    			}
        		
    			String orgAttributes=request.getParameter("orgAttributes");
            	// Names arrive separated by semicolons, e.g. "HR;Sales" gives two names; blank
            	// pieces are skipped by the trim check in the per-type method.
            	String[] orgAttribs = orgAttributes.split(";");
                updateOrgAttributes(type, orgAttribs, responseObj, messagesJson, messageBuf, rb);
            }catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	/************ Add Org Attribute *******************/
    	
    	/************ Delete Org Attribute *******************/
    	if("true".equalsIgnoreCase(request.getParameter("Delete"))){
    		try {
            	
            	String attribIDs = request.getParameter("attribID");
            	// IDs are comma-separated and trimmed before parsing; a non-numeric id throws
            	// NumberFormatException and the generic delete error is reported.
            	String[] attribID = attribIDs.split(",");
            	Long[] attribIdValues = new Long[attribID.length];
            	for(int i=0; i<attribID.length; i++){
            		attribIdValues[i] = Long.valueOf(attribID[i].trim());
            	}
            	DataObject attribDO = CommonUtil.getPersistence().get("ADSMOrgAttributes", new Criteria(Column.getColumn("ADSMOrgAttributes", "ORG_ATTRIB_ID"), attribIdValues, QueryConstants.IN));
            	Iterator attribRows = attribDO.getRows("ADSMOrgAttributes");
            	// Every stored row among the requested ids must have a known type the caller may
            	// manage; one failing row rejects the whole request before
            	// AdminUtil.isDeletableOrgAtrrib is called.
            	while(attribRows.hasNext()){
            		int index = Arrays.asList(types).indexOf((String) ((Row) attribRows.next()).get("ORG_ATTRIB_TYPE"));
            		if(index < 0 || !ClientAuthorizationUtil.isAuthorized(request, actionIds[index])){
            			responseObj.put("isAuthorized", false);
            			response.setContentType("application/json");
            			ClientUtil.writeJSONResponse(response, responseObj);
            			return;
            		}
            	}
            	
            	ArrayList notDeletedAttribIdsList = new ArrayList<String>(Arrays.asList(attribID)); 
            	int deletedSize = 0;
            	
            	HashMap<String, Object> returnValues = AdminUtil.isDeletableOrgAtrrib(attribID, rb);
            	ArrayList deletedAttribIdsList = (ArrayList) returnValues.get("deletedIds");
            	// Not-deleted ids are the requested id strings minus the deletedIds returned by
            	// AdminUtil.
            	notDeletedAttribIdsList.removeAll(deletedAttribIdsList);
            	deletedSize = deletedAttribIdsList.size();
            	
                // Example: with 3 ids requested, 3 deleted gives success, 0 gives a warning that
                // the values are in use, and 2 gives a warning formatted with the count 2.
                if(deletedSize == attribID.length){
                	messageBuf.append(rb.getString("admp.admin.custom_settgs.off_comp.statmsg.success_removed_values"));
                	responseObj.put("status", "success");
                	responseObj.put("deleted", FcJSONUtility.listToJSONArray(deletedAttribIdsList));
                }else{
                	if(deletedSize == 0){
                		messageBuf.append(rb.getString("admp.admin.custom_settgs.off_comp.statmsg.remov_unsuccessfull_values_currently_use"));
                	}else{
                		messageBuf.append(MessageFormat.format(rb.getString("admp.admin.custom_settgs.off_comp.statmsg.success_removed_values_only_other_values_currently_use"),deletedSize));
                	}
                	responseObj.put("status", "warning");
                	responseObj.put("attribDetails", FcJSONUtility.mapToJSONObject((HashMap)returnValues.get("attribDetails")));
                	responseObj.put("notDeleted", FcJSONUtility.listToJSONArray(notDeletedAttribIdsList));
                	responseObj.put("type", returnValues.get("type"));
                }
            } catch (Exception e) {
                messageBuf.append(rb.getString("admp.admin.custom_settgs.title_dep.statmsg.error_in_deleting_dept"));
                e.printStackTrace();
            }
    	}
    	
    	/******************Show Combo Update********************/
    	if (request.getParameter("showCombo")!=null) {
    		// comboTypes is parallel to actionIds; each name is the key built from its type in
    		// getOrgAttributes.
    		String[] comboTypes = {"TITLE_COMBO", "DEPT_COMBO", "OFFICES_COMBO", "COMPANY_COMBO"};
    		Boolean showCombo = Boolean.valueOf(request.getParameter("showCombo"));
    		String field = request.getParameter("refParam");
    		
        	// A refParam outside comboTypes, or a missing one, gives -1, and actionIds[-1] throws
        	// here with no catch in this block, so the exception leaves the method.
        	int index = Arrays.asList(comboTypes).indexOf(field);
        	Boolean isComboAuthorized = ClientAuthorizationUtil.isAuthorized(request, actionIds[index]);
        	if(!isComboAuthorized){
                responseObj.put("isAuthorized", false);
            }
        	
        	// The setting is written only for a non-empty field the caller is authorized for;
        	// otherwise only isAuthorized false is added.
        	if(field!=null && !field.equals("") && isComboAuthorized){
	    		AdminUtil.setRefValue(field,showCombo);
	    	}
        }
    	/******************Show Combo Update********************/
    	
    	LayoutCache.getInstance().clear();
    	
    	try {
    		// The message joins the text appended by every section that ran, in the order they
    		// ran.
    		responseObj.put("message", messageBuf.toString());
    		responseObj.put("messages", messagesJson);
    		
    		response.setContentType("application/json");
	        PrintWriter writer = response.getWriter();
	        writer.print(responseObj.toString());
	        writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
    	
	/**
	 * Loads the whole ADSMOrgAttributes table once and then handles each trimmed, non-empty name:
	 * a new name becomes a new non-deleted row, a soft-deleted match is revived, and an active
	 * match is counted as a duplicate. Changes are saved in one update only if at least one row
	 * was added or revived, and the outcome goes to messagesJson and messageBuf and sets
	 * responseObj's status.
	 */
	public void updateOrgAttributes(String type, String[] orgAttribs, JSONObject responseObj, JSONArray messagesJson, StringBuilder messageBuf, AdventNetResourceBundle rb) throws Exception {
			
		try {
			int count = 0,duplicateCount = 0;
        	Boolean duplicateValues=false;
		    Row r=null;
		    
		    // Title labels are the defaults, used for TITLE and for any type the branches below do
		    // not match.
		    String fieldValue = rb.getString("admp.common.attrib_disp_name.title");
		    String fieldValues = rb.getString("admp.admin.custom_settgs.title_dep.text_titles");
		    
			if(type.equalsIgnoreCase("OFFICE")){
				fieldValue = rb.getString("admp.common.attrib_disp_name.office");
				fieldValues = rb.getString("admp.admin.custom_settgs.off_comp.text_offices");
			}else if(type.equalsIgnoreCase("COMPANY")){
				fieldValue = rb.getString("admp.common.attrib_disp_name.company");
				fieldValues = rb.getString("admp.admin.custom_settgs.off_comp.text_companies");
			}else if(type.equalsIgnoreCase("DEPT")){
				fieldValue = rb.getString("admp.common.attrib_disp_name.dept");
				fieldValues = rb.getString("admp.admin.custom_settgs.title_dep.text_departments");
			}
	        
			// A null criteria fetches every row of the table, deleted ones included, so the
			// duplicate check and the revive lookup work against this in-memory copy.
			DataObject dataobj = CommonUtil.getPersistence().get("ADSMOrgAttributes",(Criteria)null);
		    
		    for(int i=0;i<orgAttribs.length; i++){
		    	if(orgAttribs[i].trim().length()>0){
		    		Boolean duplicate =  CustomOffices.duplicateCheck(dataobj,orgAttribs[i].trim(),type );
			    	if(!duplicate){
			    		r = new Row("ADSMOrgAttributes");
			    		r.set("ORG_ATTRIB_NAME", orgAttribs[i].trim());
				        r.set("ORG_ATTRIB_TYPE", type);
				        r.set("IS_DELETED","FALSE");
				        dataobj.addRow(r);
				        ++count;
			    	}else{
			    		// The lookup needs both the same name and the same type, so an equal name
			    		// stored under another type is not a match; only the first matching row is
			    		// examined.
			    		Criteria criteria = new Criteria(Column.getColumn("ADSMOrgAttributes","ORG_ATTRIB_NAME"),orgAttribs[i].trim(),QueryConstants.EQUAL );
				    	criteria = criteria.and(new Criteria(Column.getColumn("ADSMOrgAttributes","ORG_ATTRIB_TYPE"),type,QueryConstants.EQUAL ));
				    	Iterator it = dataobj.getRows("ADSMOrgAttributes", criteria);
				    	if(it.hasNext()){
				    		r = (Row) it.next();
				    		String isDeleted = (String) r.get("IS_DELETED");
				    		// A revived row counts like a new one, so it triggers the save and
				    		// appears in the added count passed to showStatus.
				    		if(isDeleted.equals("TRUE")){
				    			r.set("ORG_ATTRIB_NAME",orgAttribs[i].trim());
				    			r.set("IS_DELETED","FALSE");
				    			dataobj.updateRow(r);
				    			++count;
				    		}else{
				    			duplicateValues =true;
				    			++duplicateCount;
				    		}
				    		
				    	}
			    	}
			    }
		    }
            // When every name was a duplicate or blank, nothing is written; status is then
            // "warning" if duplicates were found, else "success".
            if(count >0){
            	CommonUtil.getPersistence().update(dataobj);
            }
            String statusMessage = CustomOffices.showStatus(fieldValues, fieldValue, duplicateValues, duplicateCount, count, rb);
            messagesJson.put(statusMessage);
            messageBuf.append(statusMessage);
           
            if(duplicateValues){
            	responseObj.put("status","warning");
            }else{
            	responseObj.put("status","success");
            }
            
		} catch (DataAccessException e) {
			responseObj.put("status","error");
			if(type.equalsIgnoreCase("OFFICE")){
				messageBuf.append(rb.getString("admp.admin.custom_settgs.off_comp.statmsg.off_name_exceeds"));
			}else if(type.equalsIgnoreCase("COMPANY")){
				messageBuf.append(rb.getString("admp.admin.custom_settgs.off_comp.statmsg.comp_name_exceeds"));
			}else if(type.equalsIgnoreCase("DEPT")){
				messageBuf.append(rb.getString("admp.admin.custom_settgs.title_dep.statmsg.dept_name_exceeds"));
			}else{
				messageBuf.append(rb.getString("admp.admin.custom_settgs.title_dep.statmsg.title_name_exceeds"));
			}
		}catch (Exception e) {
			responseObj.put("status","error");
			if(type.equalsIgnoreCase("OFFICE")){
				messageBuf.append(rb.getString("admp.admin.custom_settgs.off_comp.statmsg.error_in_saving_office"));
			}else if(type.equalsIgnoreCase("COMPANY")){
				messageBuf.append(rb.getString("admp.admin.custom_settgs.off_comp.statmsg.error_in_saving_company"));
			}else if(type.equalsIgnoreCase("DEPT")){
				messageBuf.append(rb.getString("admp.admin.custom_settgs.title_dep.statmsg.error_in_saving_dept"));
			}else{
				messageBuf.append(rb.getString("admp.admin.custom_settgs.title_dep.statmsg.error_in_saving_title"));
			}
			e.printStackTrace();
		}
	}
    
}
