/*
 * Counts directory objects that match object-class search filters, and writes directory attribute
 * values into database tables. getNewCount queries the directory once per object class, after
 * refreshing stored domain data for the relevant object types, and counts results under the given
 * OU suffixes. updateObjectProperties maps one object's attributes to column values and finds its
 * stored row. addORUpdateRow then either queues that row on DBQueue or adds or updates it
 * directly, and updateQueue waits for a queued table to finish. Exceptions are printed and
 * swallowed throughout, so callers get a partial count or no write rather than an error.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class UpdateObjectUtil {
	
	public static final int ADS_GROUP_TYPE_GLOBAL_GROUP = 0x00000002;
    public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 0x00000004;
    public static final int ADS_GROUP_TYPE_LOCAL_GROUP = 0x00000004;
    public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 0x00000008;
    /**
     * The high bit makes this int negative, but the & and == tests in updateObjectProperties still
     * compare the same bit pattern.
     */
    public static final int ADS_GROUP_TYPE_SECURITY_ENABLED = 0x80000000;
    
	private static final String GROUP_GENERAL_DETAILS="ADSMGroupGeneralDetails";

	private static final String DISTINGUISHED_NAME = "distinguishedName";

	private static final String ATTRIB_COLUMN_NAME = "ATTRIB_COLUMN_NAME";

	private static final String OBJECT_CLASS = "OBJECT_CLASS";
	
	/**
	 * updateQueue polls this instance, while addORUpdateRow enqueues through
	 * DBQueue.getInstance().
	 */
	protected static DBQueue queue = DBQueue.getInstance();
	protected static boolean updateDetails = true;
	
	/**
	 * Returns the matches summed over all classes. An object is counted once for each ouList entry
	 * its distinguished name ends with, or once if ouList is empty. A failure for one class is
	 * printed, and that class adds nothing.
	 */
	public static Integer getNewCount(String[] objectClass,String searchPattern,String domainName,String tableName,String updateList, ArrayList ouList) {

		int count = 0;
		try {
			Integer startRange = null;
			Integer endRange = null;
			for(int m=0; m<objectClass.length; m++){
				ObjectClass obj = DirectoryObjectAPI.getInstance().getObjectClass(objectClass[m]);

				String searchString=obj.getLdapCriteia()+searchPattern+"))";

				// A table given by the caller applies only to the first class, because tableName
				// is cleared at the end of each pass; later classes use their own base table.
				if (tableName == null) {
					tableName = obj.getBaseTable();
					startRange = obj.getStartRange();
					endRange = obj.getEndRange();
				} else {
					startRange = 0;
					endRange = 2000;
				}		

				// Skips the directory query when the filter holds nothing before the two closing
				// parentheses.
				if(!searchString.equalsIgnoreCase("))")) { 

					try{
						ArrayList attributeList = getSIDAttributeList();
						Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,CommonUtil.ADMIN_LOGIN_ID);

						// Tables without "_sids" in the name also request objectGuid and refresh
						// the stored User, Group and Computer data before searching.
						if(tableName.toLowerCase().indexOf("_sids") == -1){
							attributeList.add("objectGuid");
							DomainHandler.updateDomainDatas(domainName,1L,new String[]{"User","Group","Computer"},true);
						}
						if(tableName.equalsIgnoreCase("ADSMComputerGeneralDetails")){
							attributeList.remove("objectClass");
							attributeList.add("name");
							DomainHandler.updateDomainDatas(domainName,1L,new String[]{"Computer"},true);
						}
						if(tableName.equalsIgnoreCase("ADSMUserGeneralDetails")){
							attributeList.remove("objectClass");
							attributeList.add("sAMAccountName");
							attributeList.add("name");
							DomainHandler.updateDomainDatas(domainName,1L,new String[]{"User"},true);
						}
						if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")){
							attributeList.add("groupType");
							DomainHandler.updateDomainDatas(domainName,1L,new String[]{"Group"},true);
						}

						ArrayList newObjectList = ADHandler.getObjectsWOListener(domainDetails,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),attributeList,searchString);

						for(int i=0;i<newObjectList.size();i++){
							Hashtable objectProperties = (Hashtable)newObjectList.get(i);
							// Takes the first distinguishedName value; for example,
							// "CN=a,OU=Sales,DC=x" counts for the ouList entry "OU=Sales,DC=x".
							String distinguishedName = (String)((ArrayList)objectProperties.get(DISTINGUISHED_NAME)).get(0);
							for(int k=0; k<ouList.size(); k++){
								String ouName = (String)ouList.get(k);
								if( distinguishedName.endsWith(ouName) && (!objectProperties.isEmpty()) ){
									count++;
								}
							}
							if(ouList.size() == 0 && (!objectProperties.isEmpty())){
								count++;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}		
				}
				tableName=null;
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Builds a new list on each call, so getNewCount can add and remove entries without affecting
	 * later calls.
	 */
	public static ArrayList getSIDAttributeList(){
		ArrayList ret = new ArrayList();
		try{
			ret.add("objectSID");
			ret.add(DISTINGUISHED_NAME);
			ret.add("objectClass");
			ret.add("cn");
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Writes one directory object, given as attribute name to list of values, into tableName. Only
	 * attributes that ReportAttributeHandler maps to a column within startRange..endRange are
	 * stored.
	 */
	public static void updateObjectProperties(String domainName,String tableName,Hashtable objectProperties,ArrayList attributeList,Integer startRange,Integer endRange,String updateList){
		try{

			Hashtable newProps = new Hashtable();

			String distinguishedName = (String)((ArrayList)objectProperties.get(DISTINGUISHED_NAME)).get(0);

			for(int i=0;i<attributeList.size();i++){
				Hashtable attribProps = ReportAttributeHandler.getInstance().getAttributeID((String)attributeList.get(i), startRange, endRange);

				if(attribProps.size() > 0){
					String columnName = (String)attribProps.get(ATTRIB_COLUMN_NAME);
					String value = "";

					// objectClass is multi-valued and its last entry is used, so [top, person,
					// user] gives "user"; other attributes use their first value.
					if(!columnName.equalsIgnoreCase(OBJECT_CLASS)){
						ArrayList valuesList = (ArrayList)objectProperties.get(attributeList.get(i));
						value = (String)valuesList.get(0);
					}else{
						ArrayList classList = (ArrayList)objectProperties.get("objectClass");
						value = (String)classList.get(classList.size()-1);
					}

					// SID tables use renamed columns and also get a type code and icon: 1 and
					// icn-user by default, 2 for group, 3 for computer.
					if(tableName.toLowerCase().indexOf("_sids") != -1){
						if(columnName.equalsIgnoreCase("COMMON_NAME")){
							columnName = "DISPLAY_NAME" ;
						}
						if(columnName.equalsIgnoreCase(OBJECT_CLASS)){
							columnName = "TYPE_STRING";
							Integer sidIdentifier = 1;
							String imageIcon = "icn-user";
							if(value.equalsIgnoreCase("group")){
								sidIdentifier = 2;
								imageIcon = "icn-users";
							}else if(value.equalsIgnoreCase("computer")){
								sidIdentifier = 3;
								imageIcon = "icn-computer";
							}
							newProps.put("SID_IDENTIFIER", sidIdentifier);
							newProps.put("IMAGE_ICON", imageIcon);
						}
						if(columnName.equalsIgnoreCase("DISTINGUISHED_NAME")){
							columnName = "DN_STRING";
						}
					}else{
						newProps.put("DOMAIN_NAME",domainName);
					}							

					String ouName = ReportAttributeHandler.getInstance().getOUName(domainName, distinguishedName);
					newProps.put("OU_NAME", ouName);

					if(columnName.equalsIgnoreCase("GROUP_TYPE")){

						// value must parse as a decimal int, or the outer catch skips the whole
						// object. For example, -2147483646 is 0x80000002, giving Security with
						// scope Global. Scope is tested as global, then domain local, then
						// universal, and stays unset when none of them match.
						int bitops = (Integer.parseInt(value));	

						if((bitops & ADS_GROUP_TYPE_SECURITY_ENABLED) == ADS_GROUP_TYPE_SECURITY_ENABLED){
							newProps.put(columnName, "Security");
						}else{
							newProps.put(columnName, "Distribution");
						}
						if((bitops & ADS_GROUP_TYPE_GLOBAL_GROUP) == ADS_GROUP_TYPE_GLOBAL_GROUP){
							newProps.put("GROUP_SCOPE", "Global");							
						}else if((bitops & ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP) == ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP){
							newProps.put("GROUP_SCOPE", "Domain Local");
						}else if((bitops & ADS_GROUP_TYPE_UNIVERSAL_GROUP) == ADS_GROUP_TYPE_UNIVERSAL_GROUP){
							newProps.put("GROUP_SCOPE", "Universal");
						}
					}else{
						newProps.put(columnName, value);	
					}							
				}
			}
			Criteria crit = null;

			// Group general-details rows are matched by GUID when the object has one. All other
			// rows are matched by distinguished name, which SID tables store in DN_STRING.
			if(objectProperties.containsKey("objectGuid") && tableName.equals(GROUP_GENERAL_DETAILS)){
				String guid = (String)((ArrayList)objectProperties.get("objectGuid")).get(0);
				crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, QueryConstants.EQUAL);
			}else{
				Column col = Column.getColumn(tableName, "DISTINGUISHED_NAME");
				if(tableName.toLowerCase().indexOf("_sids") != -1){
					col = Column.getColumn(tableName, "DN_STRING");
				}
				crit = new Criteria(col, distinguishedName, QueryConstants.EQUAL);
			}

			DataObject dob = CommonUtil.getPersistence().get(tableName, crit);
			String guid = "";

			// An empty result means there is no stored row, so a new Row is filled. Otherwise only
			// the first matching row is overwritten, and columns not in newProps keep their stored
			// values.
			if(dob.isEmpty()){
				Row r = new Row(tableName);
				Enumeration enumerator = newProps.keys();
				while(enumerator.hasMoreElements()){
					String columnName = (String)enumerator.nextElement();	
					r.set(columnName, newProps.get(columnName));
				}
				// guid stays null unless some attribute mapped to OBJECT_GUID; addORUpdateRow uses
				// it as the queue key.
				guid = (String)newProps.get("OBJECT_GUID");
				addORUpdateRow(dob,r,domainName,tableName,updateList,guid);					
			}
			else{
				Row r = dob.getFirstRow(tableName);

				Enumeration enumerator = newProps.keys();
				while(enumerator.hasMoreElements()){
					String columnName = (String)enumerator.nextElement();	
					r.set(columnName, newProps.get(columnName));
				}
				guid = (String)newProps.get("OBJECT_GUID");
				addORUpdateRow(dob,r,domainName,tableName,updateList,guid);					
			} 			
		}catch(Exception e){
			e.printStackTrace();		
		}
	}
	
	/**
	 * When updateList is "true" (in any case), the row is queued as a one-row list under its table
	 * name and nothing is persisted here. Otherwise, whether dob is empty decides between adding
	 * and updating, and either one is persisted immediately.
	 */
	public static void addORUpdateRow(DataObject dob, Row r,String domainName,String baseTableName,String updateList,String guid){
		try{
			if(updateList != null && updateList.equalsIgnoreCase("true")){
				Hashtable tableRowMap = new Hashtable();
				ArrayList rowObj = new ArrayList();
				rowObj.add(r);
				tableRowMap.put(baseTableName,rowObj);
				DBQueue.getInstance().add(guid,tableRowMap,baseTableName);		
			}else if(dob.isEmpty()){
				dob.addRow(r);	
				CommonUtil.getPersistence().add(dob);
			}else{
				dob.updateRow(r);
				CommonUtil.getPersistence().update(dob);
			}
		}catch (Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Blocks the caller, checking every 100 ms, until the queue reports tableName complete; an
	 * interrupt is printed and the wait continues.
	 */
	protected static void updateQueue(String tableName){
		while(!queue.isCompleted(tableName)){
			try{
				Thread.sleep(100L);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
