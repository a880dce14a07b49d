/*
 * Imports NTFS permission assignments from CSV files for a scheduled request and stores them as
 * linked rows. CheckAndImportCSV accepts a single CSV file or a directory. For each file,
 * checkAndImport uses the stored read offset and modification time to decide whether to read.
 * importFileDetails parses the file and adds its header and records to the request's CSV
 * properties, and checkHeadersValidityForNTFS gates the header. setCVCDataForModifyNTFSPermissions
 * then validates every record, builds the rows in one shared DataObject and persists them
 * together. Separately, the singleton caches attribute metadata in the inherited
 * attributeDetailsMap when it is constructed.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.AddUserRequestHandler;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;

public class FileServerPermissionHandler extends AddUserHandler{

	/**
	 * Shared instance; updateHandler replaces it, so callers that already hold a reference keep
	 * the object they got.
	 */
	private static FileServerPermissionHandler handler = null;
	
	/**
	 * Builds the instance when none exists yet, which also loads attribute details from the
	 * database.
	 */
	public static FileServerPermissionHandler getInstance(){
		if(handler == null){
			synchronized(FileServerPermissionHandler.class){
				handler = new FileServerPermissionHandler();
			}
		}
		return handler;
	}
	
	private FileServerPermissionHandler(){
	    // attributeDetailsMap is inherited from AddUserHandler and is filled once here, so later
	    // lookups read this cached list instead of querying again.
	    attributeDetailsMap = (ArrayList)getAttributeDetailsFromDB();
	}

	/**
	   * Method which returns the attribute details
	   * @return List which contains the attribute details
	**/
	public ArrayList<Hashtable> getAttributeDetailsFromDB(){

		Row row = null;
		Hashtable attributesdetailsTable = null;
		// Each attribute row becomes one Hashtable keyed by the names in
		// UserMgmtUtil.attributeProp; on an exception the rows gathered so far are returned,
		// possibly an empty list.
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
		try{
			// Criteria to get the Attribute Details from the attribute table.
			Criteria attribIdCri = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),new Integer[]{74000,75000},14);
			// Executing the query
			DataObject dataObject = CommonUtil.getCachedPersistence().get(ATTRIB_TABLE,attribIdCri);

			Iterator iterator  = dataObject.getRows(ATTRIB_TABLE);
			
			while(iterator.hasNext()){
				attributesdetailsTable = new Hashtable();
				row = (Row)iterator.next();
				String[] attributeProp = UserMgmtUtil.attributeProp;

				// Prepare the Map Object with Attribute 
				for(String attributeName: attributeProp){
					Object attributeValue = row.get(attributeName);
					// Hashtable rejects null values, so null columns are left out; readers must
					// treat a missing key as a null column.
					if(attributeValue != null){
						attributesdetailsTable.put(attributeName,attributeValue);					
					}				
				}
				arrayList.add(attributesdetailsTable);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return arrayList;
	}
	
	/**
	* Flush the cache and reinitialize the handler
	*/
	public void updateHandler(){
		// Replacing the static field rebuilds the attribute cache from the database; the object
		// this is called on is not changed.
		synchronized(FileServerPermissionHandler.class){
			handler = new FileServerPermissionHandler();
		}
	}
	
	/**
	 * Success requires both that at least one CSV file yielded records and that persisting them
	 * produced a real id. The request's user creation id is then set; in every other case it is
	 * cleared. A missing path, a path that is neither a CSV file nor a directory, or a directory
	 * with no CSV file each add their own error code.
	 */
	public static boolean CheckAndImportCSV(ScheduledRequest robo, Long roboId, String location){

		boolean isParsingDataSuccess = false;
		DataObject dataObj = null;
		try{
			File csvLocation = new File(location);
			// One DataObject collects the rows of every file and is filled and persisted once, at
			// the end.
			dataObj = CommonUtil.getPersistence().constructDataObject();
			boolean isAppendedData_csv = robo.isAppendedData_csv();
			Long loginId = robo.getCreatedBy();

			if(csvLocation.exists()){
				// Only the exact suffixes ".csv" and ".CSV" pass, so "data.Csv" is reported as
				// INVALID_FILE.
				if(csvLocation.isFile() && (location.endsWith(".csv") || location.endsWith(".CSV"))){
					robo.setCurrentProcessingFileName(csvLocation.getName());
					isParsingDataSuccess = checkAndImport(csvLocation, roboId, dataObj, isAppendedData_csv,robo,loginId);
				}
				else if(csvLocation.isDirectory()){
					robo.setIsCSVDirectory(Boolean.TRUE);
					File[] csvFileArray = csvLocation.listFiles();
					boolean isCSVFileFound = false;
					for(int i =0;i<csvFileArray.length;i++){
						String csvName = csvFileArray[i].getName();
						// The name is set for every entry, including non-CSV ones, so after the
						// loop it holds the last entry listed.
						robo.setCurrentProcessingFileName(csvName);
						if(csvName.endsWith(".csv") || csvName.endsWith(".CSV")){
							isCSVFileFound = true;
							// One successful file is enough; later failing files do not reset the
							// flag.
							if(checkAndImport(csvFileArray[i], roboId, dataObj, isAppendedData_csv,robo,loginId))
								isParsingDataSuccess = true;
						}
					}
					if(!isCSVFileFound)
						robo.addErrorCode(AutomationConstants.NO_FILE_FOUND_IN_DIRECTORY);
				}
				else{
					robo.addErrorCode(AutomationConstants.INVALID_FILE);
				}
			}
			else{
				robo.addErrorCode(AutomationConstants.FILE_NOT_FOUND);
			}
			if(isParsingDataSuccess){
				// The records come from the request's CSV properties filled during import; dataObj
				// is still empty at this point.
				Long objectCreationId = setCVCDataForModifyNTFSPermissions(robo,dataObj);
				// -1 means a row failed validation or the rows could not be saved; validation
				// error codes were already added to the request.
				if(objectCreationId.equals(-1L)){
					isParsingDataSuccess = false;
					robo.setUserCreationId(null);
				}
				else{
					robo.setUserCreationId(objectCreationId);
				}
			}
			else{
				robo.setUserCreationId(null);
			}
		}catch(Exception e){
			// On an exception the flag keeps its last value and the user creation id may be left
			// unset.
			e.printStackTrace();
		}
		return isParsingDataSuccess;
	}
	/**
	 * Creates one user list entry and writes one naming-attributes row per CSV record, with its
	 * folder, permission, object SID and naming rows linked by a shared generated USER_INDEX.
	 * Returns -1 on validation failure or on any other exception.
	 */
	private static Long setCVCDataForModifyNTFSPermissions(ScheduledRequest robo, DataObject dataObj){
		Long userCreationID = 0L;
		try {
			// These properties were stored by importFileDetails. For a directory the values from
			// all files are concatenated, while the header is the one stored last.
			ArrayList<Vector> valuesVectorList = (ArrayList<Vector>) robo.getCSVProps("valuesVectorlist");
			Vector<String> headerVector = (Vector) robo.getCSVProps("headerVector");
			FileServerMgmtHandler handler = FileServerMgmtHandler.getInstance();
			String domainName = robo.getDomainName();
			Long loginId = (Long)robo.getCSVProps("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = new ADMPAuthObject(loginId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			Properties p = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			String defaultNamingContext = p.getProperty("DEFAULT_NAMING_CONTEXT");
			// For example, a default naming context "DC=example,DC=com" gives
			// "CN=Users,DC=example,DC=com".
			String containerName = "CN=Users,"+defaultNamingContext;
			// The list entry is created before any record is validated, so it already exists when
			// a later validation returns -1.
			userCreationID = handler.addNewUserList(SchedulerUtil.getSessionId(), domainName, containerName, null, robo.getCreatedBy());
			String detailsColumnName = "USER_CREATION_ID";
			String userIndexColumnName = "USER_INDEX";
			int rowCount = 0;
			for(Vector<String> valueVector : valuesVectorList){
				Iterator iterator = headerVector.iterator();
				// index is the position in valueVector that matches the current header column;
				// importFileDetails keeps only records whose length equals the header's.
				int index = 0;
				String appliesTo = "" , type = "";
				String namingAttributeColumn= "";
				String namingTable = "";
				// The empty defaults mean that a column absent from the header produces no child
				// rows of that kind.
				String[] folderPath = new String[] {};
				String[] namingAttributeArray = new String[] {};
				String[] permissionArray = new String[] {};
				JSONArray errorMsgArr = new JSONArray();
				while(iterator.hasNext()){
					String columnName = (String)iterator.next();
					String folders = "";
					String namingAttribute = "";
					String permission= "";
					if(columnName.equalsIgnoreCase("folderpath")){
						folders =  valueVector.get(index);
						// Quotes are stripped before splitting on ';'. For example,
						// "\"C:\\a;D:\\b\"" gives two paths. An empty cell gives one empty string,
						// not an empty array.
						folders = folders.replaceAll("\"", "");
						folderPath = folders.split(";");
					}
					else if(columnName.equalsIgnoreCase("samAccountName") || columnName.equalsIgnoreCase("distinguishedName")){
						namingAttribute = valueVector.get(index);
						if(columnName.equalsIgnoreCase("distinguishedName")){
							namingAttributeColumn = "BULK_DISTINGUISHED_NAME";
							namingTable = "ADSMAUDistinguishedName";
						}
						else{
							namingAttributeColumn = "BULK_SAM_ACCOUNT_NAME";
							namingTable = "ADSMAUSamaccountName";
						}
						namingAttribute = namingAttribute.replaceAll("\"", "");
						namingAttributeArray = namingAttribute.split(";");
					}
					else if(columnName.equalsIgnoreCase("permission")){
						permission = valueVector.get(index);
						permission = permission.replaceAll("\"", "");
						permissionArray = permission.split(";");
						// The whole permission list is validated at once; any message added to
						// errorMsgArr rejects the import.
						FileServerMgmtHandler.getBulkNTFSValidationErrorMessage("BULK_PERMISSION", new ArrayList<String>(Arrays.asList(permissionArray)), errorMsgArr, authObject, loginId, rb);
						if(errorMsgArr.length()>0){
							HashMap errDetailsMap = new HashMap();
							errDetailsMap.put("attributeValue", valueVector.get(index));
							// rowCount counts completed records, so a failure on the third record
							// reports row 3; returning here skips persistence entirely.
							errDetailsMap.put("row", rowCount+1);
							robo.setErrorCodeValues(85,errDetailsMap);
							robo.addErrorCode(85);
							return -1L;
						}
					}
					else if(columnName.equalsIgnoreCase("appliesTo")){
						appliesTo = valueVector.get(index);
						FileServerMgmtHandler.getBulkNTFSValidationErrorMessage("APPLIES_TO", appliesTo, errorMsgArr, rb);
						if(errorMsgArr.length()>0){
							HashMap errDetailsMap = new HashMap();
							errDetailsMap.put("attributeValue", valueVector.get(index));
							errDetailsMap.put("row", rowCount+1);
							robo.setErrorCodeValues(85,errDetailsMap);
							robo.addErrorCode(85);
							return -1L;
						}
					}
					else if(columnName.equalsIgnoreCase("type")){
						type = valueVector.get(index);
						FileServerMgmtHandler.getBulkNTFSValidationErrorMessage("TYPE", type, errorMsgArr, rb);
						if(errorMsgArr.length()>0){
							HashMap errDetailsMap = new HashMap();
							errDetailsMap.put("attributeValue", valueVector.get(index));
							errDetailsMap.put("row", rowCount+1);
							robo.setErrorCodeValues(85,errDetailsMap);
							robo.addErrorCode(85);
							return -1L;
						}
					}
					// The index advances after every column, whatever its name, so positions stay
					// aligned with the header.
					index++;
				}
				
				rowCount++;
				
				Row customAttributesRow = new Row("ADSMAUNamingAttributes");
	            customAttributesRow.set(detailsColumnName, userCreationID);
	            // The naming row's USER_INDEX is a generated-value holder. Setting that same
	            // holder on the child rows links them to the record, and fillGeneratedValues
	            // resolves it to one value per record.
	            UniqueValueHolder uniqueValueHolder = (UniqueValueHolder) customAttributesRow.get(userIndexColumnName);
	            customAttributesRow.set("APPLIES_TO",appliesTo);
	            customAttributesRow.set("TYPE",type);
                dataObj.addRow(customAttributesRow);

                for(int i = 0; i < folderPath.length; i++){
	            	Row folderRow = new Row("ADSMAUFolderPath");
	            	folderRow.set(detailsColumnName, userCreationID);
	                folderRow.set(userIndexColumnName, uniqueValueHolder);
	                folderRow.set("BULK_FOLDER_PATH", folderPath[i]);
	                dataObj.addRow(folderRow);
	            }
         	            
                for(int i=0;i<permissionArray.length;i++){
                	Row permissionRow = new Row("ADSMAUPermissionDetails");
                	permissionRow.set(detailsColumnName, userCreationID);
                	permissionRow.set(userIndexColumnName, uniqueValueHolder);
                	permissionRow.set("BULK_PERMISSION",permissionArray[i]);
                    dataObj.addRow(permissionRow);
                }
                // This maps the CSV naming column to the property name that getUserDetailsFromName
                // returns.
                String namingColumn = (namingAttributeColumn.equalsIgnoreCase("BULK_DISTINGUISHED_NAME") ? "DISTINGUISHED_NAME" : "SAM_ACCOUNT_NAME");
                // One object SID row is written per object found, so the count can differ from the
                // number of names given.
                ArrayList<Properties> objectList = handler.getUserDetailsFromName(namingAttributeArray,domainName);
                for(int i=0;i<objectList.size();i++){
                	Properties prop = objectList.get(i);
                	Row row = new Row("ADSMAUObjectSID");
                	row.set(detailsColumnName, userCreationID);
                	row.set(userIndexColumnName, uniqueValueHolder);
                	row.set("BULK_OBJECT_SID",prop.getProperty("SID_STRING"));
                	row.set("BULK_OBJECT_NAME",prop.getProperty(namingColumn));
                	row.set("BULK_OBJECT_TYPE",prop.getProperty("OBJECT_CLASS"));
                	dataObj.addRow(row);
                }
                for(int i=0;i<namingAttributeArray.length;i++){
                	Row namingTableRow = new Row(namingTable);
                	namingTableRow.set(detailsColumnName, userCreationID);
                	namingTableRow.set(userIndexColumnName, uniqueValueHolder);
                	namingTableRow.set(namingAttributeColumn, namingAttributeArray[i]);
					dataObj.addRow(namingTableRow);
                }
			}
			// Generated values must be filled before add, or the shared USER_INDEX holders would
			// have no value to store.
			DataAccess.fillGeneratedValues(dataObj);
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including persistence, maps to -1, which CheckAndImportCSV treats as an
			// import failure.
			userCreationID = -1L;
		}
		return userCreationID;
	}
	/**
	 * This method reads a CSV file and imports its data
	 * @param file
	 * @param roboId
	 * @param dataObj
	 */
	private static boolean checkAndImport(File file,Long roboId,DataObject dataObj,boolean isAppendedData_csv,ScheduledRequest robo,Long loginId){
		// This is the stored progress for this file and request: the last line read and the
		// modification time recorded earlier.
		HashMap importedFileDetails = AddUserRequestHandler.getImportedFileDetails(file,roboId);
		Integer skipLines = (Integer)importedFileDetails.get("LINE_LAST_READ");
		Long lastModified = (Long)importedFileDetails.get("LAST_MODIFIED");
		boolean isCsvImportSuccess = false;
		// Without append mode, every run rereads the file from its first record.
		if(!isAppendedData_csv)
			skipLines = 0;
		// importFileDetails skips reading once the request is marked imported, returns 0, and this
		// branch returns false without touching stored progress.
		if (robo.isDataImported()) {
			Integer linesRead = importFileDetails("csv",file.getPath(), skipLines, dataObj, loginId,robo);
			if(linesRead == 0);
			else
				isCsvImportSuccess = true;
		}
		else if(lastModified.equals(file.lastModified()) && isAppendedData_csv){
			robo.addErrorCode(AutomationConstants.FILE_NOT_UPDATED);
		}
		else{
			Integer linesRead = importFileDetails("csv",file.getPath(),skipLines,dataObj,loginId,robo);
			if(linesRead == 0);
			else
				isCsvImportSuccess = true;
			// Only kept records are counted, not skipped blank lines. Skipping 10 and reading 5
			// stores 15; reading 0 stores the old offset unchanged.
			Integer lineLastRead = linesRead + skipLines.intValue();
			// Progress and the file copy are saved even when no record was read.
			AddUserRequestHandler.updateImportedFileDetails(file, roboId,lineLastRead);
			AddUserRequestHandler.saveImportedCSV(roboId, file);
		}
		return isCsvImportSuccess;
	}

	/**
	 * This method is used to read the details from CSV into the request's CSV properties
	 * @param sourceDataType
	 * @param sourceLocation
	 * @param skipLines
	 * @param dataObj
	 */
	private static Integer importFileDetails(String sourceDataType, String sourceLocation, Integer skipLines, DataObject dataObj, Long loginId,ScheduledRequest robo) {

		Integer linesRead = 0;
		Vector headerVector = new Vector();
		ArrayList<Vector> valuesVectorlist = new ArrayList();
		HashMap errDetailsMap = null;
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		String isValidHeaders = "";
		try {
			// Reading happens only for the CSV type and before the request is marked imported;
			// otherwise this returns 0.
			if (sourceDataType.equalsIgnoreCase("CSV") && (!robo.isDataImported() )) {
				// The reader is loaded by name and must offer an (InputStream,
				// AdventNetResourceBundle) constructor and implement FileReaderModel.
				Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.util.CSVReader");

				InputStream fis = new FileInputStream(new File(sourceLocation));

				Constructor constructor = classToInvoke.getConstructor(new Class[]{
					java.io.InputStream.class, com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle.class
				});
				FileReaderModel csvReader = (FileReaderModel)constructor.newInstance(new Object[]{fis,rb});

                                try{
					// The first line is taken as the header.
					headerVector = csvReader.getAllFieldsInLine();
					// A null result means the header is valid; otherwise the localized message is
					// returned but is not used further.
					isValidHeaders = checkHeadersValidityForNTFS(headerVector,rb);
					if(isValidHeaders == null){
						int headerVectorSize = headerVector.size();
						// skipLines counts data lines after the header, as stored by earlier
						// append runs.
						for(int i = 0; i<skipLines.intValue(); i++){
							csvReader.skipToNextLine();
						}
						// Reads until the reader signals the end with an EOFException
						while(true){
							Vector valuesVector = csvReader.getAllFieldsInLine();
							// Blank rows are ignored. Any other row whose field count differs from
							// the header aborts this file with 0 and drops the rows collected so
							// far.
							if(headerVectorSize != valuesVector.size()){
								if(!valuesVector.isEmpty() && !valuesVector.toString().equals("[]")){
									//"Headers count does not match with the value fields."
									robo.addErrorCode(AutomationConstants.VALUE_HEADER_MISMATCH);
									return 0;
								}
							}
							else{
								valuesVectorlist.add(valuesVector);
							}
							}
						
					}
					else{
						robo.addErrorCode(84);
						return 0;
					}
                                }catch (EOFException  eofexception){
					// End of file is the normal exit; the properties change only when this file
					// gave at least one record.
					if(headerVector != null && !valuesVectorlist.isEmpty()){
						//setting headerVector & valuesVectorlist 
						if(headerVector != null && isValidHeaders == null){
						// Each file's header overwrites the previous one.
						robo.setCSVProp("headerVector",headerVector);
						}
						// Records from earlier files of the same request are kept and this file's
						// records are appended to them.
						if(robo.getCSVProps("valuesVectorlist") != null){
							ArrayList<Vector> valuesVectorlistAll = new ArrayList<Vector>((ArrayList)robo.getCSVProps("valuesVectorlist"));
							valuesVectorlistAll.addAll(valuesVectorlist);
							robo.setCSVProp("valuesVectorlist",valuesVectorlistAll);
						}
						else 
							robo.setCSVProp("valuesVectorlist",valuesVectorlist);
						}
						else{
							//"No Records Updated since the file has not been updated."
							robo.addErrorCode(AutomationConstants.NO_NEW_LINES_UPDATE);
							return 0;
						}
				}finally{
					// The reader is closed on every path, including the early returns inside the
					// try.
					csvReader.close();
				}
			}
			// A directory run stays unmarked so the next file is still read; a single-file run is
			// marked, and later calls skip reading.
			if(robo != null && !robo.isCSVDirectory())
				robo.setIsDataImported(Boolean.TRUE);
			// This counts the records from this file only, not the running total in the request.
			linesRead = valuesVectorlist.size();
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		return linesRead;
	}
	
	/**
	 * Returns null when the header is valid, otherwise a localized message. Matching ignores case.
	 * "FolderPath,Permission,AppliesTo,Type,sAMAccountName" passes. Six columns fail the count
	 * check, and five columns without Type report "type" as missing.
	 */
	private static String checkHeadersValidityForNTFS(Vector headerVector,AdventNetResourceBundle rb) {
		
		String[] mandatoryHeaders = {"folderpath","permission","appliesto","type"};
		String[] namingHeaders = {"samaccountname","distinguishedname"};
		ArrayList<String> headerArray = new ArrayList<String>();
		for(Object headerObject:(Vector<Object>)headerVector){
			// Lowercasing lets headers such as "FolderPath" match the lowercase names below.
			headerArray.add(headerObject.toString().toLowerCase());
		}
		boolean isNamingFieldPresent = false;
		if(headerVector.size() == 5){
			for(int i=0;i<mandatoryHeaders.length;i++){
				boolean canContinue = false;
				if(headerArray.contains(mandatoryHeaders[i])){
					canContinue = true;
				}
				if(!canContinue){
//					A mandatory header for NTFS permissions mgmt is missing.
					String err = MessageFormat.format(rb.getString("admp.mgmt.fileserver.perm_mgmt.mandatory_header_missing"), mandatoryHeaders[i]);
					return err;
				}
			}
			for(int i = 0;i<namingHeaders.length ;i++){
				if(headerArray.contains(namingHeaders[i])){
					isNamingFieldPresent = true;
				}
			}
			if(!isNamingFieldPresent){
//				 Please note that naming fields are not provided.
				String err = rb.getString("admp.mgmt.fileserver.perm_mgmt.naming_field_error");
				return err;
			}
			return null;
		}else{
//			The No of headers does not match with the expected number of headers
			String err = rb.getString("admp.mgmt.fileserver.perm_mgmt.header_not_matched");
			return err;
		}
	}
}
