/*
 * Reads the header rows of CSV files at a path and keeps the stored parameter rows of a CSV data
 * source in step with them. getCSVFiles resolves a path to a single .csv file or to a recursive
 * directory walk ordered by modification time, fetchCSVColumns reads and checks each file's
 * header, and getCSVColumnsFromFile merges the results into one set. Callers use that set to
 * validate a path, to register the path as a webhook row and save one
 * ADSMExternalAppResponseParams row per column, or to reconcile stored columns with the current
 * files. Other methods check whether configured or mapped attributes still exist and build JSON
 * lists of registered sources and mapped columns. The reporting methods catch exceptions and
 * return an error status, false, zero or an empty result, while the file helpers throw and the
 * save, update and remove methods log and rethrow.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSVDataSourceUtil {
	
	private static Logger sIMFLogger                     = Logger.getLogger("SIMFLogger");
	
	public static final String RECENTLY_MODIFIED_MACRO = "%recently_modified%";
	public static final Integer MAX_COUNT_OF_RECENT_FILES = 1;
	/**
	 * Header length limit in characters; fetchCSVColumns logs and drops any header longer than
	 * this instead of failing, so a 151-character header simply does not become a column.
	 */
	public static final Integer HEADER_MAX_LENGTH=150;
	
	/**
	 * Returns a table whose statusMessage key is always set; columnVSDataType (each column mapped
	 * to a DATA_TYPE of "1") and attributeList are added only when the columns were read without
	 * error.
	 */
	public static Hashtable validateCSVAndGetColumns(String csvPath,AdventNetResourceBundle rb) {
		
		Hashtable<String,Object> columnDetails = new Hashtable<>();
		String statusMessage="success";
		try {
			// A null path fails here and is reported through the generic catch below, using the
			// exception text because there is no message.
			csvPath=csvPath.trim();
			HashSet<String> csvColumns=getCSVColumnsFromFile(csvPath,rb);
			JSONObject columnVsDataType=new JSONObject();
			ArrayList columnlist = new ArrayList();
			// Because the columns come from a HashSet, attributeList has no duplicates and its
			// order is not the header order.
			for(String attribute:csvColumns) {
				JSONObject dataTypeDetails=new JSONObject();
				dataTypeDetails.put("DATA_TYPE","1");
				columnVsDataType.put(attribute, dataTypeDetails);
				columnlist.add(attribute);
			}
			columnDetails.put("columnVSDataType", columnVsDataType);
			columnDetails.put("attributeList", columnlist);
		}catch(FileNotFoundException ex) {
			ex.printStackTrace();
			statusMessage = ex.getMessage();
		}catch(Exception e) {
			e.printStackTrace();
			statusMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		// statusMessage is always present; on failure it holds the exception message (or the
		// exception text when there is no message), which for
		// the file checks above is already localized text.
		columnDetails.put("statusMessage", statusMessage);
		return columnDetails;
	}
	
	/**
	 * Merges the headers of every CSV file under the path into one set, so a column present in
	 * several files appears once. It throws FileNotFoundException carrying localized text when no
	 * CSV file is found or when every file yields no usable header.
	 */
	public static HashSet<String> getCSVColumnsFromFile(String csvPath,AdventNetResourceBundle rb) throws Exception{
		
		HashSet<String> csvColumns=new HashSet<String>();
		ArrayList<String> csvFiles=getCSVFiles(csvPath);
		
		if(!csvFiles.isEmpty()) {
			for(int i=0;i<csvFiles.size();i++) {
				
				csvColumns.addAll(fetchCSVColumns(csvFiles.get(i),rb));
			}
			
			if(csvColumns.isEmpty()) {
				throw new FileNotFoundException(rb.getString("admp.admin.integration.csv.empty_file"));
			}
		}else {
			throw new FileNotFoundException(rb.getString("admp.admin.integrations.csv.no_file_found_in_directory"));
		}
		return csvColumns;
	}
	
	/**
	 * Accepts either a file whose name ends in .csv or .CSV, returned as a one-element list of its
	 * absolute path, or a directory, which is walked recursively; anything else, including a
	 * missing path or a file with another extension, throws with a message that is a resource key
	 * rather than localized text.
	 */
	public static ArrayList<String> getCSVFiles(String csvPath) throws Exception{
		
		ArrayList<String> fileList =new ArrayList<String>();
		File file=new File(csvPath);
		
		if(file.isFile() && (file.getName().endsWith(".csv") || file.getName().endsWith(".CSV"))) {
			
			fileList.add(file.getAbsolutePath());
			
		}else if(file.isDirectory()) {
			
			fileList=getCSVFilesFromDirecotry(file);
			
		}else {
			
			throw new Exception("admp.orchestration.provide_valid_folder_path");
		}
		return fileList;
	}
	
	/**
	 * Lists entries sorted by last-modified time, oldest first, and recurses into subdirectories,
	 * so a subdirectory's files are inserted at the position where that subdirectory sorted. For
	 * example, entries a.csv (t=1), sub (t=2) holding b.csv, and c.csv (t=3) give a, b, c.
	 */
	public static ArrayList<String> getCSVFilesFromDirecotry(File file) {
		
		ArrayList<String> fileList = new ArrayList<String>();
		File[] files = file.listFiles();
		// listFiles returns null for an unreadable path, which leaves the result empty rather than
		// failing.
		if(files != null) {
			 List<File> csvFilesList=Arrays.asList(files);
			 // Arrays.asList is backed by the array, so sorting it in place works even though the
			 // list cannot grow.
			 csvFilesList.sort(Comparator.comparingLong(File::lastModified));
			 
				for(int i=0;i<csvFilesList.size();i++) {
					
					String fileName= csvFilesList.get(i).getName();
					// The contains check stops the same absolute path from being added twice.
					if((fileName.endsWith(".csv") || fileName.endsWith(".CSV")) && !fileList.contains(csvFilesList.get(i).getAbsolutePath())) {
						fileList.add(csvFilesList.get(i).getAbsolutePath());
					}else {
						if(csvFilesList.get(i).isDirectory()) {
							fileList.addAll(getCSVFilesFromDirecotry(csvFilesList.get(i)));
						}
					}
				}
		}
		return fileList;
	}
	
	/**
	 * Reads the first line of one CSV file as its header and returns the accepted column names in
	 * header order. Empty headers and duplicate headers abort with localized exceptions, and
	 * over-long headers are skipped.
	 */
	public static ArrayList<String> fetchCSVColumns(String csvLocation,AdventNetResourceBundle rb) throws Exception{
		
		ArrayList<String> columnList = new ArrayList<String>();
		Integer headerSize=0;
		
		// The reader class is loaded by name and built through its (InputStream,
		// AdventNetResourceBundle) constructor; it must implement FileReaderModel or the cast
		// below fails.
		Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.util.CSVReader");
		InputStream fis = new FileInputStream(new File(csvLocation));
		
		Constructor ct = classToInvoke.getConstructor(new Class[] {InputStream.class, AdventNetResourceBundle.class});
		FileReaderModel csvReader = (FileReaderModel)ct.newInstance(new Object[] {fis, rb});     
		
		Vector headerVector=new Vector();
		Vector headerCustomNameVector=new Vector();
		// A failure while reading the header is only logged; headerVector then keeps its initial
		// empty value, so the file contributes no columns instead of raising an error.
		try
		{
            headerCustomNameVector= csvReader.getAllFieldsInLine();
            headerVector=csvReader.getLDAPHeaderFromCustomizedHeader(headerCustomNameVector); 
		}
		catch(Exception headerVectorException)
		{
			sIMFLogger.log(Level.SEVERE,"Exception! headerVectorException. Error message: "+headerVectorException.getMessage());
		}
		finally
		{
			// The reader is closed in every case before the header is examined, so the checks
			// below cannot leave it open.
			csvReader.close();
		}
		
		// getLDAPHeaderFromCustomizedHeader may hand back null, which is treated as a file with no
		// headers.
		if(headerVector != null) {
            headerSize=headerVector.size();
			for(int hvitr=0;hvitr<headerSize; hvitr++)
	        {
	           
	           Object object = headerVector.get(hvitr); 
	           Hashtable headerMap=new Hashtable();
	          
	           // An empty header aborts the whole file even if other headers are valid.
	           if(object.toString().isEmpty())
	           { 
	               throw new Exception(rb.getString("client.csv.CSVUserAction.an_empty_header_is_detected_please_remove_the_empty_header_and_import_again")); 
	           }else {
	             String header = object.toString();
	        	 if(header.length() > HEADER_MAX_LENGTH) {
	        		 sIMFLogger.info("Warning: The header '"+header+"' value cannot contain more than 150 characters in CSV File : "+csvLocation+". ");
	        	 }else {
	        		 // Duplicates are checked only among accepted headers; for headers Name,
	        		 // Email, Name the third throws, but a duplicate of a skipped over-long header
	        		 // does not.
	        		 if(columnList.contains(object.toString()))
		        	 {  
		        		throw new Exception(rb.getString("admp.mgmt.fc_layout_error.popup_duplicate_header_is_detected")); 
		        	 }
		        	 columnList.add(object.toString());
	        	 }
	           }
	        }
		}
		return columnList;
	}
	
	/**
	 * Convenience form that checks a single column by wrapping it in a one-element list.
	 */
	public static Boolean isColumnsExistsInFile(String path,String columnName,AdventNetResourceBundle rb) {
		
		ArrayList<String> list=new ArrayList<String>();
		list.add(columnName);
		
		return isColumnsExistsInFile(path,list,rb);
	}
	
	/*
	 * Lists down the files from directory and verifies the attributes exist in every non-empty file in a folder
	 * returns false if any non-empty file misses an attribute or if all files are empty, else true
	 */
	public static Boolean isColumnsExistsInFile(String path,ArrayList<String> columnList,AdventNetResourceBundle rb) {
		
		try {
			
			ArrayList<String> fileList =getCSVFiles(path);
			ArrayList<String> csvColumns;
			
			if(!fileList.isEmpty()) {
				
				boolean isAllFilesEmpty = true;
				
				// Each file is read separately, so one file lacking a required column is enough to
				// return false even if other files contain it.
				for(Object file:fileList) {
					
					csvColumns= fetchCSVColumns((String)file,rb);
					if(!csvColumns.isEmpty()) {
						
						isAllFilesEmpty = false;
						// The required list is cloned for each file so removeAll never changes the
						// caller's list; what remains are the names missing from this file. For
						// example, required [A, B] against a file with [A, C] leaves [B] and
						// returns false.
						ArrayList<String> tempList= (ArrayList<String>) columnList.clone();
						tempList.removeAll(csvColumns);
						
						if(!tempList.isEmpty()) {
							
							return false;
						}
					}
				}
				if(isAllFilesEmpty) {
					return false;
				}
				return true;
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Stores the CSV path in the URL column of a new ADSMWebhooks row for the app and returns its
	 * WEBHOOK_ID, read from the row after the add. It returns 0 if any step throws.
	 */
	public static Long addCSVAsWebhook(Long appID,String path) {
		
		Long webhookID=0l;
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row webhookRow = new Row("ADSMWebhooks");
			webhookRow.set("URL", path);
			webhookRow.set("WEBHOOK_NAME", "CSV DataSource");
			webhookRow.set("Method", "");
			webhookRow.set("MESSAGE_TYPE", "none");
			webhookRow.set("MESSAGE", "");
			webhookRow.set("WEBHOOK_TYPE", Integer.valueOf(0));
			webhookRow.set("MODULE", "AUTOMATION");
			webhookRow.set("APP_ID", appID);
			dataObject.addRow(webhookRow);
			CommonUtil.getPersistence().add(dataObject);
			webhookID= (Long) webhookRow.get("WEBHOOK_ID");
		
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return webhookID;
	}
	
	/**
	 * Adds one ADSMExternalAppResponseParams row per key of columnDetails, using the column name
	 * as parameter name, path and database column name. All rows go to the persistence layer in a
	 * single add call, and any failure is logged and rethrown.
	 */
	public static void saveColumnDetails(Long appInstanceID,Long webhookID,JSONObject columnDetails) throws Exception{
		
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Iterator keys = columnDetails.keys();	
			while (keys.hasNext()) {
				String columnName =(String) keys.next();
				JSONObject customDetails= (JSONObject) columnDetails.get(columnName);

				Row webhookResponseRow = new Row("ADSMExternalAppResponseParams");
				webhookResponseRow.set("PARAM_NAME", columnName);
				webhookResponseRow.set("PARAM_PATH", columnName);
				webhookResponseRow.set("APP_INSTANCE_ID", appInstanceID);
				webhookResponseRow.set("WEBHOOK_ID", webhookID);
				webhookResponseRow.set("RESPONSE_TYPE", "CSV");
				webhookResponseRow.set("RESPONSE_CODE", Integer.valueOf(200));
				webhookResponseRow.set("PARAM_DB_COLUMN_NAME", columnName);
				webhookResponseRow.set("CUSTOM_DETAILS", customDetails);
				dataObject.addRow(webhookResponseRow);	
			}
			CommonUtil.getPersistence().add(dataObject);
		}catch(Exception ex) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while saving param details for the csv webhookId: "+webhookID+". Error message: "+ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Loads every stored parameter row for this webhook and app instance and replaces its
	 * CUSTOM_DETAILS with the entry of the same PARAM_NAME in columnDetails.
	 */
	public static void updateColumnDetails(Long appInstanceID,Long webhookID,JSONObject columnDetails) throws Exception{
		
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookID ,  0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"), appInstanceID,  0));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", criteria);
			
			Iterator itr=dataObject.getRows("ADSMExternalAppResponseParams");
			while(itr.hasNext())
			{
				Row row=(Row) itr.next();
				String columnName=(String) row.get("PARAM_NAME");
				// JSONObject.get throws when the key is absent, so every stored parameter needs an
				// entry; one missing name aborts the loop and nothing is written.
				JSONObject customDetails= (JSONObject) columnDetails.get(columnName);
				row.set("CUSTOM_DETAILS", customDetails);
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		}catch(Exception ex) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while saving param details for the csv webhookId: "+webhookID+". Error message: "+ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
	}
	
	
	/**
	 * Deletes the stored parameter rows for this app instance and webhook whose database column
	 * name is among columnList; the criteria are built so that rows of other instances or webhooks
	 * are untouched.
	 */
	public static void removeColumnDetails(Long appInstanceID,Long webhookID,ArrayList columnList) throws Exception{
		
		try {
			Criteria deleteCrit = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"),appInstanceID, 0);
			deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"),webhookID, 0));
			deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_DB_COLUMN_NAME"),columnList.toArray(), 8));
			CommonUtil.getPersistence().delete(deleteCrit);	
		}catch(Exception ex) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while saving param details for the csv webhookId: "+webhookID+". Error message: "+ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Reconciles without deleting, so stored columns that no longer appear in the file are kept.
	 */
	public static JSONObject checkAndUpdateCSVColumns(Long webhookID, Long appInstanceID, String csvPath,
			AdventNetResourceBundle rb) {

		return checkAndUpdateCSVColumns(webhookID, appInstanceID, csvPath, rb, Boolean.FALSE);
	}
	/*
	 * It gets the columns from csv and check against existing columns
	 * and add it if not exits. 
	 * It would remove the columns which are not exists in file if removeNotExist is true
	 */
	public static JSONObject checkAndUpdateCSVColumns(Long webhookID, Long appInstanceID, String csvPath,
			AdventNetResourceBundle rb, Boolean removeNotExist) {
		
		JSONObject responseObj = new JSONObject();
		String status = "error";
		String statusMessage = "admp.admin.integration.csv.error_while_updating";
		
		try {
			
			// With no path given, the path saved for the webhook is used, so a refresh can re-read
			// the registered location.
			if(csvPath == null || csvPath.isEmpty()) {
				csvPath = ADMPExternalHCMUtil.getWebhookURL(webhookID);
			}
			ArrayList<String> existingCSVColumns = ADMPExternalHCMUtil.getAllParamColumnNames(webhookID,appInstanceID);
			ArrayList<String> currentCSVFileColumns = new ArrayList<String>(getCSVColumnsFromFile(csvPath, rb));
			
			// New columns are the file columns minus the stored ones; with stored [A, B] and file
			// columns [B, C], only C is saved, with DATA_TYPE "1".
			ArrayList<String> tempList= (ArrayList<String>) currentCSVFileColumns.clone();
			tempList.removeAll(existingCSVColumns);
			if(!tempList.isEmpty()) {
				JSONObject columnNameVsDataType = new JSONObject();
				for(String column:tempList) {
					JSONObject dataType = new JSONObject();
					dataType.put("DATA_TYPE","1");
					columnNameVsDataType.put(column,dataType);
				}
				saveColumnDetails(appInstanceID,webhookID,columnNameVsDataType);
			}
			
			// With removeNotExist set, the reverse difference is deleted; in the same example A is
			// removed.
			if(removeNotExist){
				tempList= (ArrayList<String>) existingCSVColumns.clone();
				tempList.removeAll(currentCSVFileColumns);
				
				if(!tempList.isEmpty()) {
					removeColumnDetails(appInstanceID, webhookID, tempList);
				}
			}
			status="success";
			statusMessage="admp.admin.integrated_csv.import_success";
		}catch (Exception ex) {
			ex.printStackTrace();
			// On failure the exception message replaces the default resource key and is then
			// passed through the bundle below like any key.
			statusMessage = ex.getMessage();
		}
		// Without a bundle the raw key or message is returned as the status message.
		if(rb != null) {
			statusMessage = rb.getString(statusMessage);
		}
		responseObj.put("status", status);
		responseObj.put("statusMessage",statusMessage);
		
		return responseObj;
	}
	
	
	/*
	 * Method to fetch the currently available CSV columns and check against the existing configured attributes. 
	 * if the attributes are missing show error conflicts
	 */
	public static JSONObject canProceedToUpdateCSV(String csvPath,Long webhookID,AdventNetResourceBundle rb){
		
		String statusMessage = "No Conflicts";
		String status = "success";
		JSONObject responseObj=new JSONObject();
		
		try {
			
			// Called only for its exceptions: it fails with a FileNotFoundException when there are
			// no CSV files or all of them are empty, and its result is not used.
			getCSVColumnsFromFile(csvPath,rb);
			ArrayList<String> configuredAttributes = ADMPExternalHCMUtil.getConfiguredAttr(webhookID);
			
			// A webhook with no configured attributes passes without the per-file check.
			if(!configuredAttributes.isEmpty()) {
				if(!isColumnsExistsInFile(csvPath, configuredAttributes,rb)) {
					status = "error";
					statusMessage = rb.getString("admp.admin.integration.csv.mapped_attribute_missing_in_file");
				}
			}
		}catch(FileNotFoundException fnfe) {
			status = "error";
			statusMessage = rb.getString(fnfe.getMessage());
		}catch (Exception ex) {
			ex.printStackTrace();
			status = "error";
			statusMessage = rb.getString("admp.admin.integration.csv.error_while_updating");
		}
		
		responseObj.put("status", status);
		responseObj.put("statusMessage", statusMessage);
		return responseObj;
	}
	
	/**
	 * Builds one {label: path, value: webhookID} entry per registered webhook in the order of the
	 * returned map; errors give whatever was collected so far.
	 */
	public static JSONArray getCSVList(Long appID) {
		
		JSONArray csvList=new JSONArray();
		try {
			LinkedHashMap<Long,String> webhookIDVsURL=ADMPExternalHCMUtil.getAvailableWebhookDetails(appID);
			if(!webhookIDVsURL.isEmpty()) {
				for(Long webhookID:webhookIDVsURL.keySet()) {
					String path=webhookIDVsURL.get(webhookID);
					JSONObject csv=new JSONObject();
					csv.put("label", path);
					csv.put("value", webhookID);
					csvList.put(csv);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return csvList;
	}
	
	/**
	 * Returns true only when at least one stored parameter of this webhook and app instance is
	 * referenced by an AutoIntegAdvancCriteriaDetails row through ATTRIB_ID; no parameters or any
	 * error give false.
	 */
	public static Boolean isWebhookAttributesConfiguredInAutomation(Long appInstanceID,Long webhookID) {
		
		Boolean isConfigured=false;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "APP_INSTANCE_ID"),appInstanceID, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"),webhookID, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", crit);
			ArrayList<Long> attributeList= new ArrayList<Long>();
			
			if(!dataObject.isEmpty()) {
				Iterator itr=dataObject.getRows("ADSMExternalAppResponseParams");
				while(itr.hasNext()) {
					Row row=(Row) itr.next();
					attributeList.add((Long) row.get("PARAM_ID"));
				}
				DataObject configObj = CommonUtil.getPersistence().get("AutoIntegAdvancCriteriaDetails",
						new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "ATTRIB_ID"),
								attributeList.toArray(), 8));
				
				if(!configObj.isEmpty()) isConfigured=true;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return isConfigured;
	}
	
	/**
	 * Builds column descriptors for the mapped attributes of one configuration of the
	 * integratedCSV app by joining the app, its instances, their response parameters,
	 * configurations and attribute mappings into one data object.
	 */
	public static JSONArray getMappedAttrColumns(int configId) {
		JSONArray columnArray = new JSONArray();
		try {
			ArrayList uniqueColumnPath = new ArrayList<>();
			SelectQuery query = new SelectQueryImpl(new Table("ADSMExternalApps"));
			query.addSelectColumn(new Column(null, "*"));
			query.addJoin(new Join(new Table("ADSMExternalApps"), new Table("ADSMExternalAppDetails"),
					new String[] { "APP_ID" }, new String[] { "APP_ID" }, 1));
			query.addJoin(new Join(new Table("ADSMExternalAppDetails"), new Table("ADSMExternalAppResponseParams"),
					new String[] { "APP_INSTANCE_ID" }, new String[] { "APP_INSTANCE_ID" }, 1));
			query.addJoin(
					new Join(new Table("ADSMExternalAppDetails"), new Table("ADSMExternalAppConfigurations"),
							new String[] { "APP_INSTANCE_ID" }, new String[] { "APP_INSTANCE_ID" }, 1));
			query.addJoin(new Join(new Table("ADSMExternalAppConfigurations"),
					new Table("ADSMExternalAppConfigAttrMapping"), new String[] { "CONFIG_ID" },
					new String[] { "CONFIG_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), "integratedCSV", 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"),
					Integer.valueOf(configId), 0));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);

			if (dataObj != null && !dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADSMExternalAppConfigAttrMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long paramId = (Long) row.get("PARAM_ID");
					String sourceColumnName = (String) row.get("PARAM_DB_COLUMN_NAME");
					// Mappings whose IS_MATCHING_ATTRIB is "NamingFormat" produce no column.
					String namingFormat = (String) row.get("IS_MATCHING_ATTRIB");
					if (namingFormat != null && namingFormat.equals("NamingFormat")) {
						continue;
					}
					criteria = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"), paramId, 0);
					// The matching parameter row is taken from the same joined data object by
					// PARAM_ID, not from a new query.
					Row responseParamRow = dataObj.getRow("ADSMExternalAppResponseParams", criteria);

					String paramPath = (String) responseParamRow.get("PARAM_PATH");
					// Deduplicates by PARAM_PATH, so two mappings of the same CSV column yield one
					// descriptor.
					if (uniqueColumnPath.contains(paramPath)) {
						continue;
					}
					uniqueColumnPath.add(paramPath);
					JSONObject columnDetails = new JSONObject();
					// The database column name comes from the upper-cased source name, while the
					// original spelling is kept as the display format; every descriptor is
					// non-primary with a fixed length of 250.
					columnDetails.put("DB_COLUMN", ADMPExternalHCMUtil.getDBSpecificColumnName(sourceColumnName.toUpperCase()));
					columnDetails.put("DISPLAY_FORMAT", sourceColumnName);
					columnDetails.put("IS_PRIMARY", false);
					columnDetails.put("LENGTH", 250);
					columnArray.put(columnDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return columnArray;
	}
}
