/*
 * Reads a CSV through a FileReaderModel, where the first line is the header and every later line
 * is a data row. doImport checks the header for being empty, having empty cells, or repeating a
 * name regardless of case. It then fetches each object class's attributes and custom-attribute
 * split and reads every row, requiring each to match the header width. When updateAUTable is set,
 * it maps each cell to an attribute column name. This builds one hashtable of values and one list
 * of custom-attribute Properties per row, and these are shared across all object classes. Problems
 * are collected in errorList as ERROR/SOLUTION pairs of localized text, and isSuccess becomes true
 * only when every check passes. The handling modes, reportId and updateAUTable must be set before
 * doImport runs.
 */
package com.adventnet.sym.adsm.common.server.csv;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to read object attribute details from a CSV file.
 * The import is successful only if all checks are valid, otherwise an error is added to the error list.
 */
public class ImportCSV {
	private Logger							logger=	Logger.getLogger(ImportCSV.class.getName());
	private ArrayList<ObjectClass> 			objectsList = null;
	private int                             userCreationID = -1;
	/**
	 * Object class id mapped to the header names imported for it, in first-seen order, both
	 * matched LDAP names and custom attribute names.
	 */
	private Hashtable<Integer, ArrayList<String>> importedAttributes = null;
	private boolean                         isSuccess = false;
	/**
	 * When false, doImport stops after reading the rows, so only headerVector and valueList are
	 * filled.
	 */
	boolean 								updateAUTable = true;
	/**
	 * Each entry holds an "ERROR" and a "SOLUTION" message.
	 */
	private ArrayList<Hashtable> 			errorList = null;
    private FileReaderModel                 csvReader = null;
    /**
     * Attribute descriptor hashtables that matched at least one header, with each descriptor added
     * at most once.
     */
    ArrayList<Hashtable> importedAttribList = null;
    /**
     * Object class id mapped to the attribute descriptors from ImportCSVUtil.getAttributeList,
     * each with ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME and RELATIONAL_TYPE.
     */
    Hashtable<Integer,ArrayList<Hashtable>> objVsAttributedetails = null;
    /**
     * Object class id mapped to the header names that doCustomAttributeValidation classed as
     * custom attributes.
     */
    Hashtable<Integer,ArrayList<String>> objVSCustomAttribs = null;
    /**
     * Each handling mode is one of the ImportCSVUtil constants ALLOW, IGNORE or ERROR, and
     * doImport branches on it.
     */
    private Integer customAttributeHandling = ImportCSVUtil.ALLOW;
    private Integer multiValueAttributeHandling = ImportCSVUtil.ALLOW;
    private Integer multiDCAttributeHandling =ImportCSVUtil.IGNORE;

	/**
	 * Data rows read after the header, each with as many cells as the header.
	 */
	ArrayList<Vector> valueList = null;
	Vector headerVector = null;
	/**
	 * Per-row maps of attribute column name to value; a multi-valued attribute's value is an
	 * ArrayList of its parts.
	 */
	ArrayList<Hashtable> userDetailsList = null;
	ArrayList					customAttributesList = null;	//custom attribute properties per row

	/**
	 * 
	 * @param reader
	 * @param objTypes - object class objects whose attributes are matched against the CSV header
	 * @param rb
	 */
	public ImportCSV(FileReaderModel reader, ArrayList objTypes, AdventNetResourceBundle rb)//FileReaderModel, ArrayList (ObjectClass)
	{
		csvReader = reader;
		objectsList = objTypes;
		// The rb field, declared further down, is used for every error message.
		this.rb = rb;
		errorList = new ArrayList<Hashtable>();
		importedAttribList = new ArrayList<Hashtable>();
		importedAttributes = new Hashtable<Integer, ArrayList<String>>();
		objVsAttributedetails = new Hashtable<Integer, ArrayList<Hashtable>>();
		headerVector = new Vector();
		valueList = new ArrayList<Vector>();
		userDetailsList = new ArrayList<Hashtable>();
		customAttributesList=new ArrayList();
		objVSCustomAttribs = new Hashtable<Integer, ArrayList<String>>();
	}

	public void doImport(){
		try{
			Vector valuesVector = new Vector();
			int headerSize = 0;
			// This loop runs at most once and serves as a block that any failed check can leave
			// with break.
			while(true){
					try{
						headerVector = csvReader.getAllFieldsInLine(); //header is always at first row
						headerSize = headerVector.size();
					}catch(Exception ex){
						Hashtable<String,String> error = new Hashtable<String,String>();
						errorList.add(error);
						if(ex instanceof EOFException){
							csvReader.close();
							ex.printStackTrace();
							
							error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.empty_file"));
							error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.provide_both_header_and_value"));
						}
						else
						{
							ex.printStackTrace();
							csvReader.close();
							
							error.put("ERROR",ex.getMessage());
							error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
							
						}
						break;
					}
					logger.log(Level.INFO,"Header:"+headerVector);
					boolean isCSVHeaderValid = checkDuplicateCSVHeader(headerVector);
					if(headerVector!=null && !headerVector.isEmpty())
					{
						// Empty header cells are checked before duplicates, so a header with both
						// faults reports only the empty cell.
						if(ImportCSVUtil.hasEmptyValue(headerVector)){
							Hashtable<String,String> error = new Hashtable<String,String>();
							error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.empty_header_is_detected"));
							error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.remove_empty_header_and_import_again"));
							errorList.add(error);							
							break;
						}else if(!isCSVHeaderValid){
							Hashtable<String,String> error = new Hashtable<String,String>();
							error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.popup_duplicate_header_is_detected"));
							error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.remove_duplicate_header_and_import_again"));
							errorList.add(error);
							break;
						}
						//checking and getting all attributes which exists in CSV header & checking custom attribs
						for (ObjectClass objClass : objectsList) {  
							ArrayList<Hashtable> attributeList = ImportCSVUtil.getAttributeList(objClass,customAttributeHandling);
							objVsAttributedetails.put(objClass.getId(), attributeList);
							ArrayList<String> customAttribList = new ArrayList<String>();
							// A failed custom-attribute check ends the import at once, before any
							// data row is read.
							if(!ImportCSVUtil.doCustomAttributeValidation(objClass,attributeList,headerVector,customAttributeHandling,customAttribList, multiValueAttributeHandling)){
								Hashtable<String,String> error = new Hashtable<String,String>();
								error.put("ERROR",rb.getString("admp.reports.csv.error.custom_attribs_notallowed"));
								error.put("SOLUTION",rb.getString("admp.mgmt.csv.error.removecustom_header.configure"));
								errorList.add(error);
								return;
							}
							objVSCustomAttribs.put(objClass.getId(),customAttribList);
						}
						// Reads rows until the reader signals the end with EOFException. For
						// example, with a 3-column header, a 2-cell row stops the import with a
						// size error.
						while(true){	
							try {								
								valuesVector = csvReader.getAllFieldsInLine();								
								if(valuesVector.size() != headerSize){
									csvReader.close();
									Hashtable<String,String> error = new Hashtable<String, String>();
									error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));
									error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
									errorList.add(error);
									return;
								}
								valueList.add(valuesVector);
							} catch (EOFException eofException) {							
								csvReader.close();
								break;						
							}catch(IOException ioException){
								ioException.printStackTrace();								
								Hashtable<String,String> error = new Hashtable<String,String>();
								error.put("ERROR",ioException.getMessage());
								error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
								errorList.add(error);
								return;
							}catch(Exception ex){
								if(!(ex instanceof EOFException)){
									ex.printStackTrace();									
									csvReader.close();
									Hashtable<String,String> error = new Hashtable<String,String>();
									error.put("ERROR",ex.getMessage());
									error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
									errorList.add(error);								
									return;
								}else {
									csvReader.close();
								}
								break;
							}
						}							
						// A header with no data rows is rejected.
						if(valueList.isEmpty()){
							Hashtable<String,String> error = new Hashtable<String,String>();
							error.put("ERROR",rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
							error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
							errorList.add(error);							
							break;
						}
						if(updateAUTable)									
						{
							for (ObjectClass objClass : objectsList) {  							
								ArrayList<Hashtable> attributeList = objVsAttributedetails.get(objClass.getId());
								// An object class with no recorded custom list gets an empty one,
								// so every header is treated as an ordinary attribute.
								ArrayList	objCustomList = objVSCustomAttribs.get(objClass.getId()) == null ?  
										new ArrayList() :objVSCustomAttribs.get(objClass.getId());
								// A LinkedHashSet keeps the imported names unique and in the order
								// they first appear in the header.
								LinkedHashSet                importAttribList = new LinkedHashSet();

								// j is the 1-based number of the current row, used to find that
								// row's entry in userDetailsList and customAttributesList.
								int j = 1; //userDetails rwos couter
								for (Object v : valueList) {   //all the rows (vector) in the given CSV file (for each object)
									try{ 
										Vector vector = (Vector)v;
										// When an earlier object class already stored a map at
										// this position, it is reused. Values for the same row
										// from every object class therefore merge into one
										// hashtable.
										Hashtable userDetails = userDetailsList.size() < j ? new Hashtable() : userDetailsList.get(j-1);
										ArrayList arrayList = customAttributesList.size() < j ? new ArrayList() : (ArrayList)customAttributesList.get(j-1);
										for (int i = 0; i < vector.size(); i++) {
											Object object = vector.get(i);  		//value
											String headerObject = (String) headerVector.get(i);	//header
											// Under ALLOW, each custom header's cell becomes a
											// Properties pair of name and value in the row's
											// custom list.
											if(customAttributeHandling == ImportCSVUtil.ALLOW && objCustomList.contains(headerObject))
											{
												Properties properties = new Properties();
												properties.setProperty("CUSTOM_ATTRIB_NAME",headerObject);
												properties.setProperty("CUSTOM_ATTRIB_VALUE",object.toString());
												arrayList.add(properties);												
												//To differenciate between custom attribute and attributes of an object which are imported
												if(!importAttribList.contains(headerObject))
													importAttribList.add(headerObject);												

											}
																						
											// An ordinary header is matched against the class's
											// LDAP names regardless of case, and the scan stops at
											// the first match.
											if( !objCustomList.contains(headerObject) )//checking for custom attrib
											{
												for (Hashtable hashtable : attributeList) {		//all the attributes of the object class
													//hashtable - ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, RELATIONAL_TYPE
													String ldapName=(String) hashtable.get("ATTRIB_LDAP_NAME");
													Integer relationalType =(Integer)hashtable.get("RELATIONAL_TYPE");
													if(ldapName.equalsIgnoreCase(headerObject)){
														
														// RELATIONAL_TYPE 1 marks a multi-valued attribute.
														// Under IGNORE, continue moves on to the next
														// descriptor, so the cell is not stored from this
														// one.
														if(relationalType==1)//MULTI VALUED ATTRIBUTE HANDLING
														{											
															if(multiValueAttributeHandling == ImportCSVUtil.IGNORE)
																continue;
															else if(multiValueAttributeHandling == ImportCSVUtil.ERROR)
															{
																Hashtable<String,String> error = new Hashtable<String,String>();
																error.put("ERROR", rb.getString("admp.reports.csv.error.multi_val_attribs_notallowed"));
																error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
																errorList.add(error);
																return;	
															}
															else if(multiValueAttributeHandling == ImportCSVUtil.ALLOW)	{														
																ArrayList l=new ArrayList();													
																String str=(String) object;															
																//To handle escape character
																String[] multiValuesArray=str.split("(?<!\\\\);");
			        										    	for(String string :multiValuesArray){
				        							        			l.add(string);
				        							        			}
																if(ldapName.equalsIgnoreCase(headerObject)){//matching column of header and value		
																	userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), l);
																	//To differenciate between custom attribute and attributes of an object which are imported																	
																	if(! importAttribList.contains(ldapName))
																	{
																		importAttribList.add(ldapName);
																	}
																	if(!importedAttribList.contains(hashtable))
																	{
																		importedAttribList.add(hashtable);
																	}
																}
																// The inner break stops the descriptor scan once the
																// list has been stored, and the outer one covers the
																// other handling modes.
																break;							
															}
															break;
														} else if(MultiDCUtil.isSupportedAttribute(ldapName,null)) {
															if(multiDCAttributeHandling == ImportCSVUtil.IGNORE)
																continue;
															else if(multiDCAttributeHandling == ImportCSVUtil.ERROR) {
																Hashtable<String,String> error = new Hashtable<String,String>();
																error.put("ERROR", rb.getString("admp.reports.csv.error.non_repl_attribs_notallowed "));
																error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
																errorList.add(error);
																return;	
															}
														}
														
														// A single-valued cell is stored as read, keyed by
														// the attribute's column name.
														userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);
														//To differenciate between custom attribute and attributes of an object which are imported
														if(! importAttribList.contains(ldapName))
														{
															importAttribList.add(ldapName);
														}
														if(!importedAttribList.contains(hashtable)){
															importedAttribList.add(hashtable); 	//adding the matched attributes into the list				
														}														
														break;
														
														
													}
												}			
											}				
										}											
										// A row map or custom list is appended only if it gained
										// entries and is not yet in the list. Maps reused from an
										// earlier object class are therefore not added twice.
										if(userDetails.size() > 0){
											if(userDetailsList.size() < j){
												userDetailsList.add(userDetails); //collecting the user details for every row
											}											
										}					
										if(arrayList.size() > 0){
											if(customAttributesList.size() < j)
											{
												customAttributesList.add(arrayList);//collecting the custom attribute details for every row
											}											
										}								
										j++;
									}catch(Exception ex){
										ex.printStackTrace();
										Hashtable<String,String> error = new Hashtable<String,String>();
										error.put("ERROR",ex.toString());
										error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
										errorList.add(error);
										return;
									}		      							      				

								}//end of valueList
								// Saved after all rows, so it holds every name this object class
								// imported from any row.
								importedAttributes.put(objClass.getId(), new ArrayList(importAttribList));
							}//end of for objid list							
							// Rejects files in which no cell matched a known attribute. When
							// reportId is 54, a file carrying only custom attributes is still
							// accepted.
							if(userDetailsList.isEmpty() && (!reportId.equals(54) ||  customAttributesList.isEmpty())){	//report 54 may import only custom attributes
								Hashtable<String,String> error = new Hashtable<String,String>();
								error.put("ERROR",rb.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names"));
								error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
								errorList.add(error);							
								return;							
							}
						}
					}else{
						Hashtable<String,String> error = new Hashtable<String,String>();
						error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.empty_file"));
						error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.provide_both_header_and_value"));
						errorList.add(error);						
						break;
					}									
				// Reached only when no check above broke out of the loop or returned.
				isSuccess = true;
				break;
			}//end of while(true)
		}catch (IOException ioException) {			
			ioException.printStackTrace();
			Hashtable<String,String> error = new Hashtable<String,String>();
			error.put("ERROR",ioException.getMessage());
			error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
			errorList.add(error);
		}
		return;   

	}


	/**
	 *  Check whether there are any duplicate headers in the given CSV
	 * @param header vector
	 * @return boolean value
	 */
	public boolean checkDuplicateCSVHeader(Vector headerVector)
	{
		// Counts each name in lower case, so "cn" and "CN" count as the same name. Returns false
		// on the second occurrence, so ["cn","sn","CN"] fails at index 2. An empty vector returns
		// true.
		Hashtable<String,Integer> ldapCountHash = new Hashtable();
		ArrayList ldapList=new ArrayList();
		for(int i=0;i<headerVector.size();i++)
		{
			String ldapName = (String)headerVector.get(i);     
			String lowerCaseLdapName=ldapName.toLowerCase();    // as L_C and C_L both ldap names are correct
			int count=ldapCountHash.get(lowerCaseLdapName) == null ?0: ldapCountHash.get(lowerCaseLdapName);
			if(count==1)
			{
				return false;
			}
			count=count+1;
			ldapCountHash.put(lowerCaseLdapName, count);

		}
		return true;

	}

	public Integer getCustomAttributeHandling() {
		return customAttributeHandling;
	}

	/**
	 * Controls whether custom-attribute headers are stored, and is passed to ImportCSVUtil when
	 * validating them.
	 */
	public void setCustomAttributeHandling(Integer customAttributeHandling) {
		this.customAttributeHandling = customAttributeHandling;
	}

	public Integer getMultiValueAttributeHandling() {
		return multiValueAttributeHandling;
	}

	/**
	 * Chooses whether multi-valued attributes are split and stored, skipped, or rejected.
	 */
	public void setMultiValueAttributeHandling(Integer multiValueAttributeHandling) {
		this.multiValueAttributeHandling = multiValueAttributeHandling;
	}

	public Integer getMultiDCAttributeHandling() {
		return multiDCAttributeHandling;
	}

	/**
	 * Chooses how attributes that MultiDCUtil reports as supported are treated; the default is
	 * IGNORE.
	 */
	public void setMultiDCAttributeHandling(Integer multiDCAttributeHandling) {
		this.multiDCAttributeHandling = multiDCAttributeHandling;
	}

	/**
	 * @return userCreationID
	 */
	public int getUserCreationID(){
		return userCreationID;
	}

	/**
	 * To get imported Attributes List
	 * @return Hashtable <objectID, AttributeList>
	 */
	public Hashtable<Integer, ArrayList<String>> getImportedAttributes(){
		return importedAttributes;
	}


	/**
	 * to check whether the CSV file has been imported properly or not.
	 * @return boolean
	 */
	public boolean isSuccess(){

		// True only after a doImport run that passed every check.
		return isSuccess;
	}

	/**
	 * 
	 * returns the errorlist in the form of ArrayList
	 * @return ArrayList<Hashtables<String err msg, String solution Msg>>
	 * 
	 */
	public ArrayList<Hashtable> getErrorList()
	{       
		return errorList;
	}

	private String domainName = null;
	private AdventNetResourceBundle rb = null;
	private Integer reportId = 0;

	/**
	 * Replaces the reader that doImport reads the header and rows from.
	 */
	public void setFileReader(FileReaderModel fileReader){
		this.csvReader = fileReader;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public ArrayList<Hashtable> getImportedAttribList() {
		return importedAttribList;
	}

	/**
	 * Passing false limits doImport to reading and checking the file, with no attribute mapping.
	 */
	public void setUpdateAUTable(boolean updateAUTable) {
		this.updateAUTable = updateAUTable;
	}

	public Vector getHeaderVector() {
		return headerVector;
	}

	public ArrayList<Vector> getValueList() {
		return valueList;
	}

	public ArrayList<Hashtable> getUserDetailsList() {
		return userDetailsList;
	}

	public ArrayList getCustomAttributesList() {
		return customAttributesList;	
	}
	
	/**
	 * Only the value 54 changes behaviour, by letting a file that has only custom attributes pass
	 * the final check.
	 */
	public void setReportId(Integer reportId){
		this.reportId = reportId;
	}
	
}
