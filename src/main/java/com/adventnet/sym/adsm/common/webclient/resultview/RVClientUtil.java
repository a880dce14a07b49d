/*
 * Imports a CSV of directory objects, validates its header and turns each data row into attribute
 * values before passing them on to a handler that adds them. The header row is checked for at
 * least one identifying column chosen by the result-view id. Each header is then resolved to an
 * attribute-details table, or kept aside as a custom attribute when no table is found. Each row
 * becomes a column-name-to-value table plus a list of custom name/value properties. The two
 * parallel lists go to ComputerUserHandler when rvId is 20, and to AddUserHandler otherwise.
 * Failures come back in the returned JSON rather than as exceptions.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;

import java.io.EOFException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class RVClientUtil {
	/**
	 * Passes no fallback stream and no tab, so the uploaded file is the only input and
	 * connectionBased stays false.
	 */
	public static JSONObject csvImport(FormFile csvFile, final Long ID, final Integer rvId, AdventNetResourceBundle aNetResource) {
		return csvImport(csvFile, ID, rvId, aNetResource, null, null);
	}
	/**
	 * Returns a JSONObject whose importErrorMessage is filled on any failure. headerJsonArray is
	 * added once the headers are resolved. When csvFile is null, fileIS is read instead.
	 * selectedTab only controls the connectionBased flag handed to AddUserHandler.
	 */
	public static JSONObject csvImport(FormFile csvFile, final Long ID, final Integer rvId, AdventNetResourceBundle aNetResource, InputStream fileIS, String selectedTab) {
		// These rvIds share one header rule (UPN, ObjectId or EmailAddress) and the
		// EmailAddress-to-PrimarySmtpAddress renaming below.
		Integer[] O365BulkUserMgmtFilterIds = {222, 220, 230, 239, 241, 243};
		JSONObject jObject = new JSONObject();  
		CSVReader readCsv = null;
		try {
			// Every early return and the outer catch overwrite this key, so it keeps its initial
			// value only when the import runs to the end.
			jObject.put("importErrorMessage", "");
			String fileName = null;
			InputStream inputStream = null;
			if(csvFile != null) {
				fileName = csvFile.getFileName();
			} else {
				inputStream = fileIS;
			}
			Vector headerVector = new Vector();
			Vector messageVector = new Vector();
			StringBuilder message = new StringBuilder();
			// A stream that cannot be opened ends the import with the exception text as the
			// message.
			if(fileName != null ) {
				try {
					inputStream = csvFile.getInputStream();
				} catch (Exception e) {
					e.printStackTrace();
					message.append(e.getMessage());
					jObject.put("importErrorMessage",message.toString());
					return jObject;
				}
			}
			readCsv = new CSVReader(inputStream, aNetResource);
			// The flag never changes, so the row loop below ends only when the reader throws,
			// normally EOFException at end of input. The flag also makes the error line number add
			// 2.
			boolean csv = true;
			ArrayList<Vector> messageArrayList = new ArrayList<Vector>();
			try {
				headerVector = readCsv.getAllFieldsInLine();
			} catch (Exception eofException) {
				// End of input while reading the header leaves headerVector empty, which the next
				// check reports as an empty file.
				if (eofException instanceof EOFException) {
					readCsv.close();
				} else {
					eofException.printStackTrace();
					readCsv.close();
					jObject.put("importErrorMessage", eofException.getMessage());
					return jObject;
				}

			}
			if (headerVector.isEmpty()) {
				jObject.put("importErrorMessage",aNetResource.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows"));
				return jObject;
			} else {
				// Each branch requires at least one identifying column, compared
				// case-insensitively. Other rvIds have no header check. The first match is enough;
				// other columns are not validated here.
				boolean isHeaderAvailable = false;
				if (Arrays.asList(O365BulkUserMgmtFilterIds).contains(rvId)) {
					for (Object object : headerVector) {

						if ("UserPrincipalName".equalsIgnoreCase((String) object) || "ObjectId".equalsIgnoreCase((String) object) || "EmailAddress".equalsIgnoreCase((String) object)) {
							isHeaderAvailable = true;
							break;
						}
					}
					if (!isHeaderAvailable) {
						jObject.put("importErrorMessage", aNetResource.getString("admp.mgmt.o365.error.upn_or_objectid_is_must"));
						return jObject;
					}
				} else if (rvId.equals(224)) {
					for (Object object : headerVector) {
						if ("UserPrincipalName".equalsIgnoreCase((String) object) || "ObjectId".equalsIgnoreCase((String) object)) {
							isHeaderAvailable = true;
							break;
						}
					}
					if (!isHeaderAvailable) {
						jObject.put("importErrorMessage", aNetResource.getString("admp.mgmt.general.error.upn_or_objectid_is_must"));
						return jObject;
					}
				} 
				else if (rvId.equals(-1)) {
					for (Object object : headerVector) {
						for (int i = 0; i < CommonUtil.KEY_LDAP_NAMES.length; i++) {
							if (CommonUtil.KEY_LDAP_NAMES[i].equalsIgnoreCase((String) object)) {
								isHeaderAvailable = true;
								break;
							}
						}
					}
					if (!isHeaderAvailable) {
						jObject.put("importErrorMessage", aNetResource.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names_try_Using_keyldap"));
						return jObject;
					}
				} else if (rvId.equals(RVCConstants.O365_CRT_USER_RVC_ID) || rvId.equals(RVCConstants.O365_REMOTE_USER_RVC_ID)) {
					for (Object object : headerVector) {

						if ("userPrincipalName".equalsIgnoreCase((String) object) || "objectGuid".equalsIgnoreCase((String) object) || "samAccountName".equalsIgnoreCase((String) object) || "distinguishedName".equalsIgnoreCase((String) object)) {
							isHeaderAvailable = true;
							break;
						}
					}
					if (!isHeaderAvailable) {
						jObject.put("importErrorMessage", aNetResource.getString("admp.mgmt.o365.error.upn_sam_dn_objid_is_must"));
						return jObject;
					}
				}
				else if (rvId.equals(20)) {
					for (Object object : headerVector) {
						if ("name".equalsIgnoreCase((String) object) || "objectGuid".equalsIgnoreCase((String) object)) {
							isHeaderAvailable = true;
							break;
						}
					}
					if (!isHeaderAvailable) {
						jObject.put("importErrorMessage", aNetResource.getString("admp.mgmt.gpo_mgmt.errors.computername_or_objectguid_is_must"));
						return jObject;
					}
				}
			}
			try {
				// Each successful read appends one data row. The throw from the read ends the loop
				// before anything is appended, so no extra row is ever added.
				do {
					messageVector = readCsv.getAllFieldsInLine();
					messageArrayList.add(messageVector);
				} while (csv);
			} catch (Exception eofException) {

				if (eofException instanceof EOFException) {
					readCsv.close();
					// End of input with no rows collected means the file held only a header line.
					if (messageArrayList.isEmpty()) {
						jObject.put("importErrorMessage",aNetResource.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
						return jObject;
					}
				} else {
					eofException.printStackTrace();
					readCsv.close();
					// Only the first "<br>" is removed from the reader's message before it is
					// returned.
					String errMsg = eofException.getMessage().replaceFirst("<br>", "");
					jObject.put("importErrorMessage", errMsg);
					return jObject;
				}
			}
			int headerVectorSize = 0;

			ArrayList<Hashtable> csvList = new ArrayList<Hashtable>();
			ArrayList unknownAttribtesList = new ArrayList();
			Hashtable userDetailsHash = null;
			JSONArray attribArray = new JSONArray();
			if (headerVector != null) {
				Hashtable attributesdetails = null;
				headerVectorSize = headerVector.size();
				// Resolves each header to an attribute-details table, and the branch order decides
				// which ID wins. Example: "UserPrincipalName" resolves to ID 1005 when rvId is -1,
				// but to 17004 for an id such as 222. Each fixed-ID lookup takes element 0, so it
				// relies on the ID existing.
				for (Object headerObject : headerVector) {
					attributesdetails = null;
					// For the O365 create and remote-user views, the four identifier headers use
					// fixed IDs. All other headers are looked up by LDAP name through
					// AddUserHandler.
					if(rvId.equals(RVCConstants.O365_CRT_USER_RVC_ID) ||rvId.equals(RVCConstants.O365_REMOTE_USER_RVC_ID)) {
						if (headerObject.toString().equalsIgnoreCase("userPrincipalName")) {
							ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"1005"}, "ATTRIB_ID", null);//1005 - upn
							attributesdetails = attributeList.get(0);
						}
						else if (headerObject.toString().equalsIgnoreCase("objectGuid")) {
							ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"1145"}, "ATTRIB_ID", null);//1145 - objectguid
							attributesdetails = attributeList.get(0);
						}
						else if (headerObject.toString().equalsIgnoreCase("samAccountName")) {
							ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"1006"}, "ATTRIB_ID", null);//sam
							attributesdetails = attributeList.get(0);
						}
						else if (headerObject.toString().equalsIgnoreCase("distinguishedName")) {
							ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"1004"}, "ATTRIB_ID", null);//DN
							attributesdetails = attributeList.get(0);
						}
						else {
							attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", headerObject);
						}
					}
					else if(headerObject.toString().equalsIgnoreCase("UserPrincipalName") && rvId.equals(224)){
						ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"1005"}, "ATTRIB_ID", null); //1005 - UPN
						attributesdetails = attributeList.get(0);
					} else if(headerObject.toString().equalsIgnoreCase("ObjectId") && rvId.equals(224)){
						ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"4011"}, "ATTRIB_ID", null);// 4011 - ObjectId
						attributesdetails = attributeList.get(0);
					}
					else if(rvId.equals(20)){
						// For rvId 20, every header is looked up through ComputerUserHandler,
						// including UPN and ObjectId.
						attributesdetails = ComputerUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", headerObject);
					}
					else if (headerObject.toString().equalsIgnoreCase("UserPrincipalName") && rvId.equals(-1)) {
						ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"1005"}, "ATTRIB_ID", null);//1005 - upn
						attributesdetails = attributeList.get(0);
					} else if (headerObject.toString().equalsIgnoreCase("UserPrincipalName")) {
						ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"17004"}, "ATTRIB_ID", null);//17004 - upn in o365
						attributesdetails = attributeList.get(0);
					} else if (headerObject.toString().equalsIgnoreCase("ObjectId")) {
						ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"17001"}, "ATTRIB_ID", null);//o365 attrib id
						attributesdetails = attributeList.get(0);
					} else if (headerObject.toString().equalsIgnoreCase("EmailAddress")) {
						ArrayList<Hashtable> attributeList = ReportAttributesUtil.getAttributeProps(new String[] {"17031"}, "ATTRIB_ID", null);//Email attrib id
						attributesdetails = attributeList.get(0);
					}
					else {
						// Any header not caught by the branches above is looked up by LDAP name
						// through AddUserHandler.
						attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", headerObject);
					}
					// An empty result means the header is not a known attribute, so it is
					// collected for the custom-attribute path. A known attribute is kept only
					// once. attribArray then lists exactly the headers that map to attributes.
					if (!attributesdetails.isEmpty()) {
						if (!csvList.contains(attributesdetails)) {
							csvList.add(attributesdetails);
							attribArray.put(headerObject);
						}
					} else {
						unknownAttribtesList.add(headerObject);
					}
				}
			}
			// This is added before rows are parsed, so a row-length error still returns the
			// resolved headers.
			jObject.put("headerJsonArray", attribArray);
			ArrayList<Hashtable> userHashTableList = new ArrayList<Hashtable>();
			ArrayList<ArrayList> customHashTableList = new ArrayList<ArrayList>();
			if ( headerVector != null) {
				int row = 0;
				if (!messageArrayList.isEmpty()) {
					for (Vector messageVector1 : messageArrayList) {
						try {
							String ldapName = null;
							userDetailsHash = new Hashtable();
							ArrayList attributeArray = new ArrayList();
							// Value i in a row pairs with header i. A row shorter than the header
							// just leaves later columns unset. A longer row makes headerVector.get
							// throw, which the catch below reports.
							for (int msgVectorSize = 0; msgVectorSize < messageVector1.size(); msgVectorSize++) {

								Object attributeValueObject = messageVector1.get(msgVectorSize);
								String attributeNameString = (String) headerVector.get(msgVectorSize);
								// The renaming happens before both the custom-attribute check and
								// the LDAP-name match, so both use PrimarySmtpAddress for this
								// column.
								if(attributeNameString.equalsIgnoreCase("EmailAddress") && ( Arrays.asList(O365BulkUserMgmtFilterIds).contains(rvId) || 
										rvId.equals(224))){
									attributeNameString = "PrimarySmtpAddress";
								}
								// Custom values are split on every ';' with StringTokenizer, which
								// drops empty pieces and honours no escape. Example: "a;;b" gives
								// two properties, a and b.
								if (unknownAttribtesList.contains(attributeNameString)) {
									String attributeStringValues = (String) attributeValueObject;
									StringTokenizer values = new StringTokenizer(attributeStringValues, ";");
									while (values.hasMoreElements()) {
										String attValue = (String) values.nextElement();
										Properties properties = new Properties();
										properties.setProperty("CUSTOM_ATTRIB_NAME", attributeNameString);
										properties.setProperty("CUSTOM_ATTRIB_VALUE", attValue);
										attributeArray.add(properties);
									}
								} else {
									// Only the csvList entry whose LDAP name equals the column
									// name stores the value, keyed by its ATTRIB_COLUMN_NAME. Two
									// columns resolving to the same entry therefore leave the
									// later column's value.
									for (Hashtable attributeListElement : csvList) {
										ldapName = (String) attributeListElement.get("ATTRIB_LDAP_NAME");
										Integer relType =(Integer) attributeListElement.get("RELATIONAL_TYPE");
										// Relational type 1 stores a list rather than a string.
										// Example: "a;b\;c" splits into ["a", "b\;c"], keeping the
										// backslash in the second value.
										if(relType==1){
										  ArrayList l=new ArrayList();	
										  String attributeStringValues = (String) attributeValueObject;
										  // split on ';' unless it is escaped with a backslash
										  String[] values=attributeStringValues.split("(?<!\\\\);");
										  for(String str:values)
										  {
											  l.add(str);
										  }
										  if (ldapName.equalsIgnoreCase(attributeNameString)) {										
											userDetailsHash.put(attributeListElement.get("ATTRIB_COLUMN_NAME"), l);
										   }
									    }
									  else
									  {
										if (ldapName.equalsIgnoreCase(attributeNameString)) {
										userDetailsHash.put(attributeListElement.get("ATTRIB_COLUMN_NAME"), attributeValueObject);
										}
									 }
								   }
								}
							}
							// Both lists grow together, so index i in each describes the same CSV
							// row, as the handlers receive them.
							userHashTableList.add(userDetailsHash);
							customHashTableList.add(attributeArray);
						} catch (ArrayIndexOutOfBoundsException wrongRowException) {
							wrongRowException.printStackTrace();
							row = messageArrayList.indexOf(messageVector1);
							if (csv) {
								row += 2;
							} else {
								row++;
							}
							message = new StringBuilder();
							message.append(aNetResource.getString("usermanagement.message.at_line"));
							message.append(" ").append(row);
							message.append(" ").append(aNetResource.getString("usermanagement.message.in_the_file")).append(", ");
							message.append(messageVector1.size());
							message.append(" ").append(aNetResource.getString("usermanagement.message.values_are_found_against"));
							message.append(" ").append(headerVectorSize);
							message.append(" ").append(aNetResource.getString("usermanagement.message.values_in_the_header"));
							jObject.put("importErrorMessage", message.toString());
							return jObject;
						}
					}
				}
			}
			// The handler runs only when at least one row was parsed. rvId 20 always goes to
			// ComputerUserHandler with connectionBased false.
			if(!userHashTableList.isEmpty()){
				boolean connectionBased = false;
				if(selectedTab != null && selectedTab.equalsIgnoreCase("O365"))
					connectionBased = true;
				if(rvId.equals(20)) {
					ComputerUserHandler.getInstance().addUserDetailsList(ID, userHashTableList, csvList, customHashTableList, false, null, null);
				}
				else	AddUserHandler.getInstance().addUserDetailsList(ID, userHashTableList, csvList, customHashTableList, connectionBased, null, null);
			}
		} catch (Exception ex) {
			// Any other failure, including one from a handler, is replaced by a generic localized
			// message.
			ex.printStackTrace();
			try {
				jObject.put("importErrorMessage", aNetResource.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		} finally {
			// The reader may already be closed by an EOF branch above, so this close can be a
			// second call. Its exception is only printed.
			try {
				if (readCsv != null) {
					readCsv.close();
					readCsv = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jObject;
	}

}
