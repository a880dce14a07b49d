/*
 * Maintains custom directory attributes from end to end. It stores a definition row in
 * ADSMCustomFields and one attribute per report category, held as a column in a category table or,
 * for multivalue data, in a separate CMA table. It also keeps filter and criteria mappings, and
 * management layout fields backed by delegation actions and role permissions. addCustomFields and
 * updateCustomFields write the definition, then updateReportsDetails builds report attributes and
 * records them through updateCategAttribMap and updateCustomAttrColumnFilter, then
 * updateMgmtDetails handles actions and layouts; deleteCustomFields undoes the same chain. The
 * eight-entry static arrays are parallel, indexed by category position i, with ADSMCustomIds
 * storing category i+1.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.OUUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class carries no instance state. The public arrays below are
 * mutable and visible to other callers, so changing an entry affects every method here that
 * indexes into them.
 */
public class CustomAttribUtil {

	/**
	 * Report category tables in category order. Position i is report category id i+1 everywhere in
	 * this class; for example, ADSMGroupCustomDetails at index 2 is category 3.
	 * updateReportsDetails walks this array, deleteCustomDetails maps a category back with
	 * tableArray[categId-1], and updateTotalTable reads the same index of baseTableArray, so
	 * inserting or reordering entries shifts every parallel array with it.
	 */
	public static String tableArray []= {"ADSMUserCustomDetails", "ADSMPasswordCustomDetails", "ADSMGroupCustomDetails", "ADSMComputerCustomDetails", "ADSMExchangeCustomDetails", 
		"ADSMPolicyCustomDetails", "ADSMContactCustomDetails", "ADSMOUCustomDetails"};
	
	// this object Array has been added to update the CMA (Multivalue attribute Details)
	//Object Types are USER = 1,GROUP= 2;COMPUTER=3; OU=5;CONTACT=4;
	public static String [] objectClass= {"user","","group","computer","MailRecipients","","contact","organizationalUnit"};
	/**
	 * Object ids per category index, read by alterCMATable to register a multivalue table in
	 * ADMPObjectMultiValueTables. Entries of 0, at the password and policy positions, register
	 * nothing. For example, a multivalue field tied to User and Contact reports registers its CMA
	 * table with object ids 1 and 4. The objectClass array just above uses the same index and
	 * feeds InputsUtil.getObjectAttrRange in the isAlreadyAssociated checks.
	 */
	public static Integer [] objectID= {1,0,2,3,9,0,4,5};
	/**
	 * Message keys for category headings, returned by the isAlreadyAssociated checks to name the
	 * category where a clash was found. The password and policy positions are blank.
	 */
	public static String reportHeadings[] = {"admp.reports.heading.user_reports", "", "admp.reports.heading.group_reports",
            "admp.reports.heading.computer_reports", "admp.reports.heading.exch_reports", 
            "", "admp.reports.heading.contact_reports", "admp.reports.heading.ou_reports"};
	/**
	 * Management action names. The same strings appear as creationString and modificationString in
	 * initAttributesDetails and are compared against mgmtArray entries and the stored MGMT_ACTIONS
	 * text.
	 */
	public static String[] paramArray = {"userCreation", "userModification", "contactCreation", "contactModification", 
    	"groupCreation", "groupModification", "sharedMailboxCreation", "sharedMailboxModification", "linkedMailboxCreation", 
    	"rmMailboxCreation", "rmMailboxModification", "eqMailboxCreation", "eqMailboxModification", "computerCreation", 
    	"computerModification", "ouCreation", "ouModification"};
        /**
         * Category labels, matched case-insensitively against associateReports entries in the
         * JSON-based isAlreadyAssociated checks. The same labels are the values that getAttributes
         * splits out of FOR_REPORTS.
         */
        public static String reports[]={"User Reports", "Password Reports", "Group Reports", "Computer Reports", "Exchange Reports", 
        		"Policy Reports", "Contact Reports", "OU Reports"};
        /**
         * Base report keys per category index, with "-" where a category has no entry; they stay
         * aligned with tableArray.
         */
        public static String basereports[]={"USER_REPORTS","-", "GROUP_REPORTS", "COMPUTER_REPORTS", "-", 
        		"-", "CONTACT_REPORTS", "OU_REPORTS"};
        /**
         * LDAP search filters per category index, with "-" for categories that have none; they
         * stay aligned with tableArray like the other eight-entry arrays.
         */
        public static String searchString[] = {"(&(objectClass=user)(!(objectClass=computer))(!(sAMAccountType=805306370)))", "-", "(objectClass=group)",
        		"(&(objectClass=computer)(!(objectClass=msDS-ManagedServiceAccount))(!(objectClass=msDS-GroupManagedServiceAccount)))", "-", "-", 
        		"(objectClass=contact)", "(|(objectClass=organizationalUnit)(objectClass=container)(objectClass=builtinDomain))"};
        /**
         * Pairs position by position with dataValue below; both arrays hold six entries.
         */
        private static String[] dataHandler = {"CHAR","INTEGER","BIGINT","BOOLEAN","DATETIME","MULTIVALUE"};
        private static Long[] dataValue = {3L,7L,10L,6L,10L,3L};
        /**
         * Base report tables. The first eight entries line up with tableArray, and
         * updateTotalTable reaches only those, since it loops over tableArray's length; it selects
         * the ADSMReports rows whose BASE_TABLE_NAME equals the entry. The four mailbox tables at
         * the end are not reached by that index.
         */
        private static String[] baseTableArray = {"ADSMUserGeneralDetails","*************","ADSMGroupGeneralDetails","ADSMComputerGeneralDetails",
        		"ADSMMRGeneralDetails","ADSMPwdPolicyDetails","ADSMContactGeneralDetails","ADSMOUDetails","ADSMSharedMailbox","ADSMRoomMailbox","ADSMEquipmentMailbox","ADSMLinkedMailbox"};
		private static Integer[] charCrit = {1,2,3,4,5,6,7,8,9,46,47}; // Match Criteria's, include,exclude,equals,not equals,begins with, not begins and end with shown for checkbox value
		/**
		 * Criteria ids for INTEGER and BIGINT attributes, both paired with component 153 by
		 * getColumnFilterDetails.
		 */
		private static Integer[] integerCrit = {1,3,10,11,12,13}; // Match Criteria's, Null and 'not null' are the two criteria's common to both char and integer
		/**
		 * A single criteria id, paired with component 3 for BOOLEAN attributes.
		 */
		private static Integer[] booleanCrit = {1}; // include shown for checkbox value true and not shown for false
		/**
		 * Shared by DATETIME and UTCTIME attributes with component 151. Its sixteen ids produce
		 * thirty-two criteria rows per attribute in updateCustomAttrColumnFilter.
		 */
		private static Integer[] dateCrit = {4,26,10,11,12,13,15,16,17,18,19,27,20,21,52,35}; //Match Criteria's, including the null and not null match criteria.
		/**
		 * Paired with component 79 for MULTIVALUE attributes; the same 79 is the layout component
		 * that getComponentId gives multivalue fields.
		 */
		private static Integer[] multivalueCrit = {8,51};
		/**
		 * Attribute group id given to every custom attribute's AdsmAttribToAttribGroupMapping row
		 * by updateCustomAttrColumnFilter.
		 */
		private static Long CUSTOM_ATTR_RF_GROUP_ID = 11L;
	
	
		 /**
		     * To add custom fields in database
		     *
		     * @param fieldDetails  The detials of custom field to be saved in database
		     * @return
		     * @throws Exception
		     */
		    public static ArrayList<Long> addCustomFields(Long loginId, HashMap fieldDetails) throws Exception {
		    	// Delegates with a null PII flag, which makes updateReportsDetails skip the PII
		    	// step and leave IS_PII_ENABLED unset.
		    	return addCustomFields(loginId,fieldDetails,null);
		    }
		    
		/**
		 * fieldDetails must carry ldapName, displayName, dataType, forReports and mgmtAction for
		 * the definition row. It must also carry associatedTables (report table names) and
		 * mgmtArray (selected action names), which later steps read. The returned list holds the
		 * roles that gained new action permissions, as gathered by addActionDetails.
		 */
		public static ArrayList<Long> addCustomFields(Long loginId, HashMap fieldDetails, String enablePII) throws Exception {
		    	ArrayList<Long> modifiedRoles = new ArrayList<Long>();
		    	DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		    	Row r = new Row("ADSMCustomFields");
		    	r.set("LDAP_NAME", (String)fieldDetails.get("ldapName"));
		    	r.set("DISPLAY_NAME", (String)fieldDetails.get("displayName"));
			    r.set("DATA_TYPE", (String)fieldDetails.get("dataType"));
			    r.set("FOR_REPORTS", (String)fieldDetails.get("forReports"));
			    r.set("MGMT_ACTIONS", (String)fieldDetails.get("mgmtAction"));
			    dObj.addRow(r);
			    CommonUtil.getPersistence().add(dObj);
			    // FIELD_ID is read back from the same Row after the add, so the report and
			    // management steps below key everything on the stored id and must run after the
			    // insert.
			    Long fieldId = (Long)r.get("FIELD_ID");
			    updateReportsDetails(fieldId, fieldDetails, null,enablePII);
			    // With isNewField true, updateMgmtDetails skips the previous-attribute lookups and
			    // allocates fresh action ids.
			    modifiedRoles = updateMgmtDetails(loginId,fieldId, fieldDetails, null, true);
			    // Resetting after both steps lets ReportAttributeHandler pick up the attributes
			    // that the steps above created or changed.
			    ReportAttributeHandler.getInstance().resetAttributes();
			    System.out.println("modifiedRoles :: "+modifiedRoles);
			    return modifiedRoles;
		 }
		    
		/**
		  * This function is used to return the column filter details of the custom attribute for the columns display
		 *
		 * @param dataType
		 * @return
		 */
		public static ArrayList getColumnFilterDetails(String dataType){
			// The result holds exactly two entries, a Long default component id at index 0 and an
			// Integer[] of match criteria at index 1. For an unlisted type it is empty, which
			// updateCustomAttrColumnFilter treats as nothing to map. Matching ignores case, and
			// UTCTIME shares DATETIME's component 151 and criteria. For example, "bigint" gives
			// [153, integerCrit]. The arrays returned are the static fields themselves.
			ArrayList list = new ArrayList();
			if(dataType.equalsIgnoreCase("CHAR")){
				list.add(new Long(1));
				list.add(charCrit);
			}else if(dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("BIGINT")){
				list.add(new Long(153));
				list.add(integerCrit);
			}else if(dataType.equalsIgnoreCase("BOOLEAN")){
				list.add(new Long(3));
				list.add(booleanCrit);
			}else if(dataType.equalsIgnoreCase("DATETIME")){
				list.add(new Long(151));
				list.add(dateCrit);
			}else if(dataType.equalsIgnoreCase("UTCTIME")){
				list.add(new Long(151));
				list.add(dateCrit);
			}else if(dataType.equalsIgnoreCase("MULTIVALUE")){
				list.add(new Long(79));
				list.add(multivalueCrit);
				}
			return list;
		}
		    
		/**
		 * This Function is used to update the Attribute ID for the Attrib to Attrib Group Mapping, Attrib to Filter criteria Mapping and Attrib to default Component mapping
		 * Custom Report match criteria and Attribute id from these tables
		 *
		 * @param fieldId
		 * @param dataType
		 * @param categAttribMap Report category id to attribute id
		 * @return void
		 */
		public static void updateCustomAttrColumnFilter(Long fieldId, String dataType, Hashtable<Long,Integer> categAttribMap){
			// Errors are printed and swallowed, so callers such as updateReportsDetails carry on
			// even when no mapping rows were stored.
			try{
				ArrayList detailsList = getColumnFilterDetails(dataType);
				if (!detailsList.isEmpty()){
					Long defaultComponentId = (Long)detailsList.get(0);
					Integer[] matchCrit = (Integer[])(Integer[])detailsList.get(1);
					DataObject dObj = CommonUtil.getPersistence().constructDataObject();
					// categAttribMap maps report category id to attribute id, and only the
					// attribute ids are used here. Each entry produces one set of rows, all
					// collected in dObj and written by the single add at the end.
					Iterator it = categAttribMap.entrySet().iterator();
					while(it.hasNext()){
						Map.Entry attr = (Map.Entry)it.next();
						// TO set the attribute id in AdsmAttribToAttribGroupMapping
						Row groupMappingrow = new Row("AdsmAttribToAttribGroupMapping");
						groupMappingrow.set("ATTRIB_GROUP_ID",CUSTOM_ATTR_RF_GROUP_ID);
						groupMappingrow.set("ATTRIB_ID", (Integer)attr.getValue());
						dObj.addRow(groupMappingrow);
						// Each criteria id yields one row in each of the two criteria tables; for
						// example, a DATETIME attribute with 16 ids adds 32 rows.
						for(Integer i : matchCrit){
							//re-initializing the rows each time
							//To update the Match Criteria and Attribute Id in AdsmAttribToCFMatchCriteria
							Row matchCriteriarow = new Row("AdsmAttribToCFMatchCriteria");
							//To update the Match Criteria and Attribute Id in ADSMAttribToDBLevelCFMatchCriteria
							Row matchCriteriarow1 = new Row("ADSMAttribToDBLevelCFMatchCriteria");
							matchCriteriarow.set("ATTRIB_ID", (Integer)attr.getValue());
							matchCriteriarow.set("MATCH_CRITERIA_ID", i);
							matchCriteriarow1.set("ATTRIB_ID", (Integer)attr.getValue());
							matchCriteriarow1.set("MATCH_CRITERIA_ID",i);
							dObj.addRow(matchCriteriarow);
							dObj.addRow(matchCriteriarow1);
						}
						//TO update the Component Id for generating the filter form for CMA
						Row compMappingRow = new Row("AdsmAttribToComponentMapping");
						compMappingRow.set("ATTRIB_ID", (Integer)attr.getValue());
						compMappingRow.set("DEFAULT_COMPONENT_ID",defaultComponentId);
						// Only BOOLEAN attributes get the domain-specific flag and the RFBoolean
						// data provider class on their component mapping.
						if(dataType.equalsIgnoreCase("BOOLEAN")) {
							compMappingRow.set("IS_DOMAIN_SPECIFIC_FIELD", true);
							compMappingRow.set("DOMAIN_SPECIFIC_DP_CLASS", "com.adventnet.sym.adsm.common.webclient.layout.dataprovider.RFBoolean");
						}
						dObj.addRow(compMappingRow);
                        Integer attribId = (Integer)attr.getValue();
                        Row customReportMappingRow = new Row("ADSMCRAttribFilterMapping");
                        Row customReportMappingRow1 = new Row("ADSMCRAttribFilterMapping");
                        customReportMappingRow.set("ATTRIB_ID", attribId);
                        customReportMappingRow1.set("ATTRIB_ID", attribId);
                        // The attribute id's range decides the OBJECT_ID of the custom report
                        // filter rows. 1001–2000 gives 1, 2001–3000 gives 2, 3001–4000 gives 3,
                        // 8001–8500 gives 5 and 10001–11000 gives 4, each with one LDAP and one DB
                        // row. Ids outside these ranges get no ADSMCRAttribFilterMapping row. For
                        // example, attribute 2505 yields OBJECT_ID 2 rows for both filter types.
                        if((attribId > 1000) && (attribId <= 2000)) {
                                 
                            customReportMappingRow.set("OBJECT_ID",1);
                            customReportMappingRow.set("FILTER_TYPE","LDAP");
                            dObj.addRow(customReportMappingRow);
                            customReportMappingRow1.set("OBJECT_ID",1);
                                        customReportMappingRow1.set("FILTER_TYPE","DB");
                                        dObj.addRow(customReportMappingRow1);
                                }
                                else if((attribId > 2000) && (attribId <= 3000)) {
                                        customReportMappingRow.set("OBJECT_ID",2);
                                		customReportMappingRow.set("FILTER_TYPE","LDAP");
                                        dObj.addRow(customReportMappingRow);
                                        customReportMappingRow1.set("OBJECT_ID",2);
                                        customReportMappingRow1.set("FILTER_TYPE","DB");
                                        dObj.addRow(customReportMappingRow1);
                                }
                                else if ((attribId > 3000) && (attribId <= 4000)) {
                                        customReportMappingRow.set("OBJECT_ID",3);
                                        customReportMappingRow.set("FILTER_TYPE","LDAP");
                                		dObj.addRow(customReportMappingRow);
                                		customReportMappingRow1.set("OBJECT_ID",3);
                                		customReportMappingRow1.set("FILTER_TYPE","DB");
                                		dObj.addRow(customReportMappingRow1);
                                } 
                                else if ((attribId > 8000) && (attribId <= 8500)) {
                                        customReportMappingRow.set("OBJECT_ID",5);
                                        customReportMappingRow.set("FILTER_TYPE","LDAP");
                                		dObj.addRow(customReportMappingRow);
                                		customReportMappingRow1.set("OBJECT_ID",5);
                                		customReportMappingRow1.set("FILTER_TYPE","DB");
                                		dObj.addRow(customReportMappingRow1);
                                }
                                else if ((attribId > 10000) && (attribId <= 11000)) {
                                        customReportMappingRow.set("OBJECT_ID",4);
                                        customReportMappingRow.set("FILTER_TYPE","LDAP");
                                        dObj.addRow(customReportMappingRow);
                                		customReportMappingRow1.set("OBJECT_ID",4);
                                		customReportMappingRow1.set("FILTER_TYPE","DB");
                                		dObj.addRow(customReportMappingRow1);
                                }
					}
					// One add writes the rows for every category. For a CHAR attribute with id
					// 1501 that is 1 group row, 22 criteria rows, 1 component row and 2 filter
					// rows, 26 in all.
					CommonUtil.getPersistence().add(dObj);	
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	
		/**
		 * This Function is used to update the display name of the custom field for all the schedules in which it is used.
		 *
		 * @param updateCrit
		 * @param dispName
		 * @return void
		 */
		public static void updateDisplayColumn(Criteria updateCrit, String dispName){
			try{
				// updateReportsDetails builds the criteria as an OR over the field's
				// non-multivalue attribute ids, and every matching schedule display column gets
				// the new display name. Failures are only printed.
				UpdateQuery updateQuery = new UpdateQueryImpl("ADSMSPDisplayColumns");
				updateQuery.setCriteria(updateCrit);
				updateQuery.setUpdateColumn("ATTRIB_DISP_NAME",dispName);
				CommonUtil.getPersistence().update(updateQuery);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	
		/**
		 * This function will delete the custom filter details
		 *
		 * @param attribId
		 * @param clearCondition also clears the saved filter conditions and display columns
		 */
		private static void deleteCustomColumnFilter(Integer attribId,boolean clearCondition){
			// The first five tables hold the mappings that updateCustomAttrColumnFilter writes,
			// and they are always cleared so they can be rebuilt. The last three hold saved filter
			// conditions and schedule columns referencing the attribute, and are cleared only when
			// clearCondition is set.
			ArrayList<String> filterTables =new ArrayList<String>(Arrays.asList(new String[] {"AdsmAttribToAttribGroupMapping","AdsmAttribToCFMatchCriteria",
							"AdsmAttribToComponentMapping","ADSMCRAttribFilterMapping","ADSMAttribToDBLevelCFMatchCriteria"}));
			if(clearCondition){
				filterTables.add("ADSMCRFilterDetails");
				filterTables.add("ScheduleReportCFRowDetails");
				filterTables.add("ADSMSPDisplayColumns");
			}
			// The try wraps the whole loop, so a failed delete skips every table after it.
			try{
				for(String tableName: filterTables)
				{
					// ADSMCRFilterDetails and ScheduleReportCFRowDetails store the attribute id in
					// COLUMN_ID; the other tables use ATTRIB_ID.
					if(tableName.equalsIgnoreCase("ADSMCRFilterDetails"))
					{
						Criteria crit = new Criteria(Column.getColumn(tableName,"COLUMN_ID"), attribId, 0);
						CommonUtil.getPersistence().delete(crit);
				
					}
					else
					{
						String columnName = "ATTRIB_ID";
						if((tableName.equals("ADSMCRFilterDetails"))||(tableName.equalsIgnoreCase("ScheduleReportCFRowDetails"))) { 
							columnName = "COLUMN_ID";
						}							
						Criteria crit = new Criteria(Column.getColumn(tableName,columnName), attribId, 0);
						CommonUtil.getPersistence().delete(crit);
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		    
		/*
		    *To add Custom Fields to the required Category
		   */
	    public static ArrayList<Long> updateCustomFields(Long loginId, HashMap fieldDetails, Long fieldId,String enablePII) throws Exception
	    { 
	    	ArrayList<Long> modifiedRoles = new ArrayList<Long>();
	    	// The stored state is captured before the row changes, so that updateReportsDetails
	    	// and updateMgmtDetails can compare the old display name and MGMT_ACTIONS against the
	    	// new ones.
	    	Properties fieldPreviousDetails = getFieldDetails(fieldId);
	    	Criteria criteria = new Criteria(Column.getColumn("ADSMCustomFields","FIELD_ID"), fieldId, 0);
	    	DataObject dObj = CommonUtil.getPersistence().get("ADSMCustomFields", criteria);
	    	Row r = dObj.getFirstRow("ADSMCustomFields");
	        // LDAP_NAME and DATA_TYPE are copied from the stored row into fieldDetails, replacing
	        // what the caller sent. An edit therefore cannot change them, and the later steps see
	        // the stored values.
	        fieldDetails.put("ldapName",(String) r.get("LDAP_NAME"));
	        fieldDetails.put("dataType",(String) r.get("DATA_TYPE"));
	    	r.set("DISPLAY_NAME", (String)fieldDetails.get("displayName"));
	    	r.set("FOR_REPORTS", (String)fieldDetails.get("forReports"));
	    	r.set("MGMT_ACTIONS", (String)fieldDetails.get("mgmtAction"));
	    	dObj.updateRow(r);
	    	CommonUtil.getPersistence().update(dObj);
	    	updateReportsDetails(fieldId, fieldDetails, fieldPreviousDetails,enablePII);
	    	// With isNewField false, updateMgmtDetails looks up the earlier attributes and reuses
	    	// their action ids and column names.
	    	modifiedRoles = updateMgmtDetails(loginId,fieldId, fieldDetails, fieldPreviousDetails, false);
	        ReportAttributeHandler.getInstance().resetAttributes();
	        return modifiedRoles;
	    }
	    
	    /**
	     * To delete the referred custom field property from all the tables.
	     * 
	     * @param customAttribId custom Field Id
	     * @return the failure message, or the success message key
	     */
public static String deleteCustomFields(Long customAttribId)
{
	// message stays empty while every step succeeds and is then replaced by the success key; if an
	// exception occurs, its message is returned instead. A null id skips all work and also returns
	// the success key.
	String message="";
	Criteria criteria = new Criteria(Column.getColumn("ADSMCustomIds","FIELD_ID"), customAttribId, 0);
	Criteria fieldCrit = new Criteria(Column.getColumn("ADSMCustomFields","FIELD_ID"), customAttribId, 0);
	try {
		if (customAttribId != null)
		{
			Integer attribId=null;
			DataObject customIDObj = CommonUtil.getPersistence().get("ADSMCustomIds", criteria);
			// Each ADSMCustomIds row is one report category of the field. For each one, its column
			// or CMA table, filters, saved conditions and attribute row are removed.
			Iterator ite = customIDObj.getRows("ADSMCustomIds", criteria);
			while(ite.hasNext())
			{
				Row r = (Row) ite.next();
			  	attribId = (Integer) r.get("ATTRIB_ID");
			  	Long categId = (Long) r.get("CATEGORY_ID");
			  	Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribId, 0);
			  	DataObject dObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);
			  	Row row = dObj.getFirstRow("ADSMAttributeDetails");
			  	String displayName = (String)row.get("ATTRIB_DISP_NAME");
			  	String tableName = (String)row.get("TABLE_NAME");
			  	String columnName = (String)dObj.getValue("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME",crit);
			  	// Filters and saved conditions go first. The attribute row is deleted only after
			  	// its display name, TABLE_NAME and column name have been read and passed to
			  	// deleteCustomDetails.
			  	deleteCustomColumnFilter(attribId, Boolean.TRUE);
			  	deleteCustomDetails(categId,columnName,fieldCrit,displayName,tableName);
			  	dObj.deleteRows("ADSMAttributeDetails", crit);
			  	CommonUtil.getPersistence().update(dObj);
			 }
			
			//Deleting the field mapped in Layout form
			Long[] templateCategoryIds = {FcExecuteActionConstants.contactCreationTemplateCategoryId,FcExecuteActionConstants.contactModificationTemplateCategoryId,FcExecuteActionConstants.userCreationTemplateCategoryId,FcExecuteActionConstants.userModificationTemplateCategoryId,FcExecuteActionConstants.ouCreationTemplateCategoryId,FcExecuteActionConstants.ouModificationTemplateCategoryId,FcExecuteActionConstants.groupCreationTemplateCategoryId,FcExecuteActionConstants.groupModificationTemplateCategoryId,FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId,FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,FcExecuteActionConstants.computerCreationTemplateCategoryId,FcExecuteActionConstants.computerModificationTemplateCategoryId}; 
			Criteria crit = null;
			for (Long templateCategoryId : templateCategoryIds) {
				// getDetailsInCustomToAttribMapping gives the layout FIELD_ID and ATTRIB_ID of
				// this field in that category; null values mean the field is not in that layout.
				HashMap map = FcLayoutViewHandler.getDetailsInCustomToAttribMapping(templateCategoryId, customAttribId, null, null);
				Long fieldId =(Long)map.get("FIELD_ID");
				attribId =(Integer)(map.get("ATTRIB_ID"));
				if(fieldId != null){
					FcExecuteFormFlow.deleteCustomField(templateCategoryId, fieldId);
				}
				if(attribId!=null)
				{
					// Attribute ids from all layouts are OR-ed into one criteria, so the
					// management attributes are removed by a single delete further down.
					if(crit == null) {
						crit =  new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribId, 0);
					}else {
						crit = crit.or(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribId, 0));
					}
				}
				// This runs before that delete because it reads ACTION_ID and MODIFY_ID from the
				// attribute row in order to remove the delegation actions.
				deleteActionIdDetails(attribId);
			}
			
			// An extra attribute found by getAttribIdofCompMod, in the 3500–4000 band with the
			// same LDAP name, joins the same OR-ed delete.
			Integer attribIdOfCompMod = getAttribIdofCompMod(customAttribId);
			if(attribIdOfCompMod!=null)
			{
				if(crit == null) {
					crit =  new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribIdOfCompMod, 0);
				}else {
					crit = crit.or(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribIdOfCompMod, 0));
				}
			}
			
			if(crit != null) {
				// A single delete covers all management attributes; it is skipped when neither the
				// layouts nor getAttribIdofCompMod returned an id.
				CommonUtil.getPersistence().delete(crit);
			}
			// The per-object-type handlers are refreshed once all attribute rows are removed and
			// before the definition row is deleted.
			AddUserHandler.getInstance().updateHandler();
			ContactUserHandler.getInstance().updateHandler();
			ComputerUserHandler.getInstance().updateHandler();
			ComputerMgmtHandler.getInstance().updateHandler();
			GroupUserHandler.getInstance().updateHandler();
			OUUserHandler.getInstance().updateHandler();
			
			// The definition row is removed last. deleteCustomDetails read its DATA_TYPE inside
			// the loop, and LDAP_NAME is read here first so it can be passed to
			// DBDataSourceUtil.deleteCustomAttribMappings afterwards.
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
			Row r = dataObj.getFirstRow("ADSMCustomFields");
			String deletedField = (String)r.get("LDAP_NAME");
			dataObj.deleteRows("ADSMCustomFields", fieldCrit);
			CommonUtil.getPersistence().update(dataObj);
			
			ReportAttributeHandler.getInstance().resetAttributes();
        	HDTApi.getInstance().updateAuthObject();
        	DBDataSourceUtil.deleteCustomAttribMappings(deletedField);
		}
	}catch (Exception e) {
		e.printStackTrace();
		message = e.getMessage();
	}
	
	// An empty message means no exception occurred, so the success key is returned.
	if(!(message.length()>0))
	{
		message = "admp.CustomFields.custom_fields.successfully_deleted";
	}
	
	return message;
}
/**
 *To get the list of Custom Ldap objects
 * @return list -
 */

public static ArrayList getFieldList()
{
	// Each definition row becomes a Properties holding its columns, with IS_PII_ENABLED unboxed to
	// a boolean. Properties is a Hashtable and rejects null values, so a null column throws; the
	// exception is printed and the rows gathered until then are returned.
	ArrayList fieldList = new ArrayList();
	try{
		Criteria crit=null;
		String tableName = "ADSMCustomFields";
		DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomFields", crit);
		Iterator ite = dataObj.getRows(tableName);
		while(ite.hasNext())
		{
			Row r = (Row) ite.next();
			Properties prop = new Properties();
			prop.put("FIELD_ID",(Long)r.get("FIELD_ID"));
			prop.put("LDAP_NAME",(String)r.get("LDAP_NAME"));
			prop.put("DISPLAY_NAME",(String)r.get("DISPLAY_NAME"));
			prop.put("DATA_TYPE",(String)r.get("DATA_TYPE"));
			prop.put("FOR_REPORTS",(String)r.get("FOR_REPORTS"));
			prop.put("MGMT_ACTIONS",(String)r.get("MGMT_ACTIONS"));
			prop.put("IS_PII_ENABLED", ((Boolean)r.get("IS_PII_ENABLED")).booleanValue());
			fieldList.add(prop);
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	return fieldList;
}    
	
/**
	 * The function is use to to get the Attributes data object for the Custom Fields View Attributes
	 *
	 * @return attributes
	 */
	public static DataObject getAttributes(){
		// Returns the ADSMCustomFields data object fetched with a null Criteria, or null if the
		// fetch throws.
		DataObject obj = null;
		try{
			Criteria criteria = null;
			obj = CommonUtil.getPersistence().get("ADSMCustomFields", criteria);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * This method is used to check is attribute present using condition and column value
	 *
	 * @param str The property value to be checked whether it pre exists
	 * @param columnName The name of the column to be checked for available value
	 * @return the result status of search
	 */
	public static Boolean isDuplicateAttribute(String str, String columnName){
		// Delegates with no field id, so any row holding the value counts as a duplicate.
		return isDuplicateAttribute(str,columnName,null);
	}
	
	public static Boolean isDuplicateAttribute(String str, String columnName, Long fieldId){
		// columnName must be a column of ADSMCustomFields, and str is compared to it. With a
		// fieldId, a second condition on FIELD_ID using comparator 1 is ANDed on. The result is
		// true when any row matches, and false when none do or the lookup fails.
		Boolean isDuplicate = false;
		try{
			Column col = Column.getColumn("ADSMCustomFields", columnName);
			Criteria criteria = new Criteria(col,str,0);
			if(fieldId != null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMCustomFields", "FIELD_ID"), fieldId, 1));
			}
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomFields", criteria);
			isDuplicate = !dataObj.isEmpty();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isDuplicate;
	}
	
	/*
	 * To check whether the LDAP name you chosen is already associated with the other report
	 */
	public static String isAlreadyAssociatedLdap(HttpServletRequest request, String [] tableArray, String ldapName)
	{
		// The positions of the passed tableArray are tested against request parameters, and each
		// position present also selects objectClass and reportHeadings, so the array must follow
		// the static category order. The result is the heading key of the first category whose id
		// band already holds an attribute with this LDAP name, or an empty string.
		String associatedReport="";
		try
		{
			for(int i=0;i<tableArray.length;i++)
			{
				if(request.getParameter(tableArray[i])!=null)
				{
					Properties rangeProps = InputsUtil.getObjectAttrRange(objectClass[i]);
		            Integer minAttrRange = (Integer)rangeProps.get("MIN_RANGE");
		            Integer maxAttrRange = (Integer)rangeProps.get("MAX_RANGE");
		            Integer minCustomAttrRange = (Integer) rangeProps.get("CUSTOM_START_RANGE");
		            // When no custom start is configured, it defaults to 1500 + i*1000; for
		            // example, group at i=2 gets 3500. maxAttrRange is then replaced by that
		            // start, so the search is bounded by MIN_RANGE and the custom start.
		            if(minCustomAttrRange==0)
		            {
		            	minCustomAttrRange=1500+(i*1000);
		            }
		            maxAttrRange = minCustomAttrRange;
					Column ldapCol = Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME");
		            Column idCol = Column.getColumn("ADSMAttributeDetails","ATTRIB_ID");
		            Criteria criteria = new Criteria(ldapCol, ldapName, 0);
		            Criteria minCriteria = criteria.and(new Criteria(idCol, minAttrRange, 4));
		            Criteria maxCriteria = minCriteria.and(new Criteria(idCol, maxAttrRange, 7));
		            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", maxCriteria);
		            if(!dataObj.isEmpty())
		            {
		            	associatedReport  = CustomAttribUtil.reportHeadings[i];
		            	break;
		            }
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return associatedReport;
            }
	
	/**
	 * To get the value of a custom attributes in the form of collection object
	 * 
	 */
	public static ArrayList getCustomAttribForReport(ObjectClass objClass)
	{
		// The ATTRIB_ID window runs from the object class's custom start, or its start range when
		// none is set, to its end range. The join on ATTRIB_ID with ADSMCustomIds ties each
		// attribute to a custom field. Each result is a Hashtable of five columns; Hashtable
		// rejects null values, so a null column ends the loop and the partial list is returned.
		ArrayList attribDetails = new ArrayList();
		try
		{
			int gThan = objClass.getStartRange();
			if(objClass.getCustomAttribStartRange()!=null)
			{
				gThan = objClass.getCustomAttribStartRange();
			}
		    int lThan = objClass.getEndRange();
		    
			Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), gThan, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), lThan, 6));
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
			query.addJoin(new Join("ADSMAttributeDetails","ADSMCustomIds",new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator ite = dataObj.getRows("ADSMAttributeDetails");
			while(ite.hasNext())
			{
				Hashtable customAttribDetails = new Hashtable();
				Row r = (Row) ite.next();
				customAttribDetails.put("ATTRIB_ID",r.get("ATTRIB_ID"));
				customAttribDetails.put("ATTRIB_COLUMN_NAME",r.get("ATTRIB_COLUMN_NAME"));
				customAttribDetails.put("ATTRIB_DISP_NAME",r.get("ATTRIB_DISP_NAME"));
				customAttribDetails.put("ATTRIB_LDAP_NAME",r.get("ATTRIB_LDAP_NAME"));
				customAttribDetails.put("TABLE_NAME",r.get("TABLE_NAME"));
				attribDetails.add(customAttribDetails);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return attribDetails;
	}
	
	/**
     * To get the modified custom field details
     * @param fieldId
     * @return Field Details
     */
    private static Properties getFieldDetails(Long fieldId)
    {
    	// Returns an empty Properties when the id has no row or the read fails. updateCustomFields
    	// passes the result on as the previous details. Null column values throw, because
    	// Properties rejects them.
    	Properties fieldProp = new Properties(); 
        try
        {
        	Criteria crit = new Criteria(Column.getColumn("ADSMCustomFields", "FIELD_ID"), fieldId, 0);
            DataObject dataObject=CommonUtil.getPersistence().get("ADSMCustomFields", crit);
            if(!dataObject.isEmpty()){
            	Row row =dataObject.getFirstRow("ADSMCustomFields");
            	fieldProp.put("FIELD_ID",(Long)row.get("FIELD_ID"));
            	fieldProp.put("LDAP_NAME",(String)row.get("LDAP_NAME"));
            	fieldProp.put("DISPLAY_NAME",(String)row.get("DISPLAY_NAME"));
            	fieldProp.put("DATA_TYPE",(String)row.get("DATA_TYPE"));
            	fieldProp.put("FOR_REPORTS",(String)row.get("FOR_REPORTS"));
            	fieldProp.put("MGMT_ACTIONS",(String)row.get("MGMT_ACTIONS"));
            	fieldProp.put("IS_PII_ENABLED", ((Boolean)row.get("IS_PII_ENABLED")).booleanValue());
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return fieldProp;
    }

	/**
     * To add the attribute details in report tables
     * @param fieldId
     * @param fieldDetails
     * @param fieldPreviousDetails
     * @param enablePII
     * @throws Exception
     */
	public static void updateReportsDetails(Long fieldId, HashMap fieldDetails, Properties fieldPreviousDetails, String enablePII) throws Exception
	{
		// resultantCategAttribMap gathers category id to attribute id for every category the field
		// is associated with after this call. It replaces the ADSMCustomIds rows at the end, so
		// categories dropped here lose their mapping.
		Hashtable<Long,Integer> resultantCategAttribMap = new Hashtable<Long, Integer>();
		Boolean isFirst = true;
		Boolean updateDirObj = false;
		// Starts as the category tables; alterCMATable appends each CMA table it touches, so the
		// PII setting below also reaches multivalue columns.
		ArrayList<String> piiTableList = new ArrayList<String>(Arrays.asList(tableArray));
		// Collects the non-multivalue attribute ids, OR-ed together, for renaming schedule display
		// columns at the end.
		Criteria updateCrit = null;
		for(int i=0;i<tableArray.length;i++)
        {        	
			Boolean isReportModified=Boolean.FALSE;
			boolean isExchReportAttrib = Boolean.FALSE;
			// The Exchange category keeps its multivalue values in its own CMAExch table and takes
			// no part in the isFirst sharing.
			if(tableArray[i].equalsIgnoreCase("ADSMExchangeCustomDetails")){
				isExchReportAttrib=Boolean.TRUE;
			}
        	Long reportCategoryId = new Long(i+1);
        	// This is re-read on every pass, but ADSMCustomIds is only rewritten after the loop,
        	// so every pass sees the mapping stored before this call.
        	Hashtable<Long,Integer> categAttribMap = getCategAttribMap(fieldId);
        	Boolean isNewAttribForReport=false;
        	// A category absent from the stored map is new. Otherwise its attribute id and current
        	// column name come from the attribute cache.
        	isNewAttribForReport = !(categAttribMap.containsKey(reportCategoryId));
            Integer attribId = 0; 
            String columnName = "";
            ArrayList<String> associatedTables = (ArrayList)fieldDetails.get("associatedTables");
            if(isNewAttribForReport)
            {
            	columnName = getColumnName((String)fieldDetails.get("displayName"));
            }
            else
            {
            	attribId = categAttribMap.get(reportCategoryId);
            	Hashtable attributeDetails=ReportAttributeHandler.getInstance().getAttributeProps(attribId.toString());
            	columnName=(String)attributeDetails.get("ATTRIB_COLUMN_NAME");
            	// The category was associated before but is missing from associatedTables now, so
            	// its storage and attribute row are removed. A multivalue CMA table is dropped
            	// only when no association remains, only Exchange remains, or this pass is
            	// Exchange. Otherwise the shared table stays for the remaining categories. Other
            	// types drop the column from the category table.
            	if(!associatedTables.contains(tableArray[i])){
                    String dataType = (String)fieldDetails.get("dataType");
					if(dataType.equalsIgnoreCase("MULTIVALUE")){ 
                        //If Multivalue attribute is modified for deleting any table, check if there are any other tables associated with same attribute. If it is associated with only Exchange report table, instead of deleting the associated attributes, delete the entry and drop the table
                        if(associatedTables.size()==0 || (associatedTables.size()==1 && associatedTables.contains("ADSMExchangeCustomDetails")) || isExchReportAttrib) {
                        	// The definition is checked before dropping, and the table's
                        	// ADMPObjectMultiValueTables rows go with it; updateDirObj then
                        	// triggers the refreshes at the end.
                        	TableDefinition td = MetaDataUtil.getTableDefinitionByName((String)attributeDetails.get("TABLE_NAME"));
                        	if(td !=null){
                        		CommonUtil.getPersistenceNT().dropTable((String)attributeDetails.get("TABLE_NAME"));
                            	Criteria criteri = new Criteria(Column.getColumn("ADMPObjectMultiValueTables","TABLE_NAME"), (String)attributeDetails.get("TABLE_NAME"), 0);
                            	CommonUtil.getPersistence().delete(criteri);	
                            	updateDirObj=true;
                        	}	
                        }
                        
                    }else{
                    	deleteColumnDetails(reportCategoryId, tableArray[i], columnName);
                	}
					
                	Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribId, 0);
                	CommonUtil.getPersistence().delete(crit);
                	isReportModified=Boolean.TRUE;
            	}
            	// Existing attributes always lose their filter mappings, which
            	// updateCustomAttrColumnFilter rebuilds later. Saved conditions and display
            	// columns are also cleared, but only when the category was removed above.
            	deleteCustomColumnFilter(attribId,isReportModified);
            }
            // Categories listed in associatedTables get their attribute created or refreshed. A
            // category that is both new and unlisted is left untouched.
            if(associatedTables!=null && associatedTables.contains(tableArray[i])) 
            {
            	String dataType = (String)fieldDetails.get("dataType");
                String modDataType = dataType;
                String ldapName = (String)fieldDetails.get("ldapName");
                String displayName = (String)fieldDetails.get("displayName");
                // The map uses the column name derived from the current display name, so a renamed
                // field carries its new column into the attribute record, while alterTables
                // renames the physical column.
                Map attribDetailsMap =getDefaultAttribMap(ldapName,displayName,getColumnName(displayName),tableArray[i],null,null,null);
                attribDetailsMap.put("ATTRIB_ID", attribId);
                // Date values are stored in BIGINT columns, rendered by CustomFieldsTransformers
                // and kept out of search. dataType itself stays DATETIME or UTCTIME for
                // updateAttributeDetails, while modDataType sets the column type.
                if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("UTCTIME"))
                {
                    attribDetailsMap.put("TRANSFORMER_CLASS","com.adventnet.sym.adsm.common.webclient.transformers.CustomFieldsTransformers");
                    modDataType = "BIGINT";
                    attribDetailsMap.put("SHOW_SEARCH",false);
                }
                // Multivalue attributes point at their CMA table instead of the category table and
                // use MultipleValueTransformer with TRIM_SIZE 5. For example, the LDAP name
                // "cost-centre" gives CMAcost_centre, or CMAExchcost_centre for Exchange.
                if(dataType.equalsIgnoreCase("MULTIVALUE")){ 
                    attribDetailsMap.put("RELATIONAL_TYPE", 1);
                    attribDetailsMap.put("IS_SORT",false);
                    attribDetailsMap.put("SHOW_SEARCH",false);
                    attribDetailsMap.put("TABLE_NAME",getTableName(ldapName,isExchReportAttrib));
                    attribDetailsMap.put("TRIM_SIZE",new Integer(5));
                    attribDetailsMap.put("TRANSFORMER_CLASS","com.adventnet.sym.adsm.common.webclient.transformers.MultipleValueTransformer");
                    // The id returned here replaces the 0 used for new categories and is the one
                    // recorded in resultantCategAttribMap.
                    attribId = ReportAttributeHandler.getInstance().updateAttributeDetails(attribDetailsMap,tableArray[i], dataType, isNewAttribForReport);
                    alterCMATable(attribId, tableArray[i], displayName, ldapName, columnName, isNewAttribForReport, fieldPreviousDetails, isFirst, i,piiTableList, isExchReportAttrib);
                    // isFirst stays true until the first non-Exchange multivalue category has run.
                    // Only that call creates or renames the shared CMA table and resets its object
                    // registrations; later categories just add their own object id.
                    if(isFirst && !isExchReportAttrib)		// don't set isFirst as false if this is report attributes associated to exchange report
        				isFirst = false;
        	    	updateDirObj=true;
                } else{
                	// Single-value attributes get their id from updateAttributeDetails, then
                	// alterTables adds or alters the column in the category table.
                	attribId = ReportAttributeHandler.getInstance().updateAttributeDetails(attribDetailsMap,tableArray[i], dataType, isNewAttribForReport);
                	alterTables(attribId, tableArray[i], modDataType, columnName, ldapName,displayName, reportCategoryId, isNewAttribForReport, fieldPreviousDetails);
					if(updateCrit == null)
					{
						updateCrit =  new Criteria(Column.getColumn("ADSMSPDisplayColumns","ATTRIB_ID"), attribId, 0);
					}else
					{
						updateCrit = updateCrit.or(new Criteria(Column.getColumn("ADSMSPDisplayColumns","ATTRIB_ID"), attribId, 0));
					}
                }
                resultantCategAttribMap.put(reportCategoryId, attribId);
            }
        }
    	// colName comes from the new display name, matching the column that alterTables and
    	// alterCMATable use after any rename.
    	String colName = getColumnName((String)fieldDetails.get("displayName"));
    	// PII handling needs a non-null enablePII and GDPR compliance enabled. "true" requests
    	// MASK and any other value NONE. IS_PII_ENABLED becomes true only when MASK was requested
    	// and definePIIforColumn reported success.
    	if((enablePII != null) && (CommonUtil.isGDPRComplianceEnabled())){
        	Criteria criteria = new Criteria(Column.getColumn("ADSMCustomFields","FIELD_ID"), fieldId, 0);
        	DataObject dObj = CommonUtil.getPersistence().get("ADSMCustomFields", criteria);
        	Row r = dObj.getFirstRow("ADSMCustomFields");
        	boolean piiStatus = false;
        	String piiLevel = "NONE";
        	String[] tableList = new String[piiTableList.size()];
        	tableList = piiTableList.toArray(tableList);
        	if (!enablePII.equals("") && enablePII.equals("true")){
        		piiLevel = "MASK";
        	}
        	piiStatus = definePIIforColumn(tableList, colName, piiLevel);
        	if(piiStatus && (!piiLevel.equals("NONE"))){
            	r.set("IS_PII_ENABLED", true);
            }else{
            	r.set("IS_PII_ENABLED", false);
            }
        	dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
        }
    	// Set whenever a multivalue category was processed or a CMA table was dropped. It triggers
    	// refreshes of the directory object and of the queue's multivalue table list.
    	if(updateDirObj) {
    		DirectoryObjectAPI.getInstance().updateDirectoryObject();
    		QueueHandler.getInstance().updateMultivalueDBTableObjects();
    	}
	    // To update the details in ADSMCustomIds Table
	    updateCategAttribMap(fieldId, resultantCategAttribMap);
	    // To update the details in All other Tables for Column Filter
	    updateCustomAttrColumnFilter(fieldId, (String)fieldDetails.get("dataType"), resultantCategAttribMap);
	    // Schedule display names are rewritten only on an edit whose display name changed and
	    // which touched at least one non-multivalue attribute.
	    if((fieldPreviousDetails != null) && (!fieldDetails.get("displayName").equals(fieldPreviousDetails.get("DISPLAY_NAME"))) && (updateCrit != null))
		{
			updateDisplayColumn(updateCrit, (String)fieldDetails.get("displayName"));
		}
	}
	
	/**
	 * To get the category id and attribute id for the particular field id.
	 *
	 * @param fieldId
	 * @return ATTRIB ID, CATEGORY ID
	 */
	public static Hashtable<Long, Integer> getCategAttribMap(Long fieldId) {
		// Maps category id to attribute id from ADSMCustomIds; if two rows share a category, the
		// later one read wins. The result is empty for an unknown field or when the read fails.
		Hashtable<Long,Integer> categAttribMap = new Hashtable<Long,Integer>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMCustomIds", "FIELD_ID"), fieldId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomIds", criteria);
			Iterator it = dataObj.getRows("ADSMCustomIds", criteria);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Integer attribId = (Integer) r.get("ATTRIB_ID");
				Long categId = (Long) r.get("CATEGORY_ID");
				categAttribMap.put(categId, attribId);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return categAttribMap;
	}
		  
	/**
	 * To delete the column details from the main table
	 * @param categId
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	private static boolean deleteColumnDetails(Long categId,String tableName,String columnName) 
	{
	    // Builds an alter query on the named column with operation code 3, and returns false only
	    // if the alter throws.
	    boolean status = true;
	    AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName,columnName,3);
	    try {
	   		CommonUtil.getPersistence().alterTable(alt);
	   	} catch (Exception e) {
	       e.printStackTrace();
	       status = false;
	   	}
	   	return status;
	}
	
	/**
	 * To alter the tables by adding or modifying the column for existing tables. 
	 *
	 * @param attribId
	 * @param tableName
	 * @param dataType
	 * @param columnName
	 * @param ldapName
	 * @param displayName
	 * @param reportCategoryId
	 * @param isNewAttrib
	 * @throws Exception
	 */
	private static void alterTables(Integer attribId,String tableName,String dataType, String columnName, String ldapName, String displayName, Long reportCategoryId,Boolean isNewAttrib, Properties fieldPreviousDetails) throws Exception
	{
		Object defaultValue = null;
		// Operation code 1 is used for a new attribute and 2 for an existing one. When an existing
		// attribute's stored column no longer matches the display name, the column is renamed
		// first. For example, stored COST_CENTER with display "Cost Centre" becomes COST_CENTRE,
		// so the second alter targets the new name.
		int operationType = 2;
		if(isNewAttrib)
		{
			operationType = 1;
		}
		if(!isNewAttrib)
		{
			if(!columnName.equalsIgnoreCase(getColumnName(displayName))){
				AlterTableQuery atq = new AlterTableQueryImpl(tableName);
				atq.renameColumn(columnName,getColumnName(displayName));
				DataAccess.alterTable(atq);
				columnName = getColumnName(displayName);
			}
        }
	    AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName,operationType);
	    alt.setColumnName(columnName);
	    alt.setDataType(dataType);
	    // CHAR columns get length 1024 and every other type 250. All are nullable; INTEGER and
	    // BIGINT default to 0, and other types get a null default.
	    if("CHAR".equals(dataType)) {
			alt.setMaxLength(1024);
	    } else {
	        alt.setMaxLength(250);
	    }
	    alt.setNullable(true);
	    if("INTEGER".equals(dataType) || "BIGINT".equals(dataType))
	    {
	    	defaultValue = 0;
	    }
	    alt.setDefaultValue(defaultValue);
	    CommonUtil.getPersistence().alterTable(alt);
	   	// Report wiring happens only on creation: the attribute joins its category's reports and,
	   	// for user and contact tables, report 10001. User attributes also upsert their
	   	// ADSMEmptyAttributeList row on every call, which keeps its names current.
	   	if(isNewAttrib)
	    {
	        // To update the attribute id for the Custom Reports
	   		updateTotalTable(attribId,tableName,false);
            if(tableName.equalsIgnoreCase("ADSMUserCustomDetails") || tableName.equalsIgnoreCase("ADSMContactCustomDetails"))
            {
                updateEmpSearchTotalTable(attribId);
            }
	    }
	   	if(tableName.equalsIgnoreCase("ADSMUserCustomDetails")) {
            // To update the attribute id for the Saved Searches
            updateEmptyAttribTable(attribId, ldapName, displayName);
        	
        }
	}

	/**
     * To add in CMA (Custom Multivalue Attribute) table with respective report categories
     * @param attribId
     * @param reportTableName
     * @param displayName
     * @param ldapName
     * @param columnName
     * @param isNewAttrib
     * @param fieldPreviousDetails
     * @param isFirst
     * @param i
     * @throws Exception
     */
    private static void alterCMATable(Integer attribId,String reportTableName,String displayName, String ldapName,String columnName,Boolean isNewAttrib,Properties fieldPreviousDetails,Boolean isFirst, Integer i, ArrayList<String> piiTableList, boolean isExchReportAttrib) throws Exception
    {
    	// The table name comes from the LDAP name, so all non-Exchange categories of one field
    	// share a table while Exchange has its own.
    	String tableName = getTableName(ldapName,isExchReportAttrib);
    	boolean changeColumnName = false;
    	if(isNewAttrib) {
    		// Only the first non-Exchange category or the Exchange category creates or inspects
    		// the table; later categories reuse what that call built.
    		if (isFirst || isExchReportAttrib) {
            	TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            	// A new table has INDEX as a BIGINT primary key generated under the name
            	// table.COLUMN (for example CMAcost_centre.COST_CENTRE), an id column, and one
            	// nullable CHAR value column named from the display name with max length -1. The
            	// id column is OBJECT_GUID CHAR(50), with its own index, for Exchange and
            	// UNIQUE_ID BIGINT otherwise.
            	if(td ==null){
                	TableDefinition tableDef = new TableDefinition(false);
                    tableDef.setTableName(tableName);
                    ColumnDefinition colDef = new ColumnDefinition();
            		colDef.setTableName(tableName);
            		colDef.setColumnName("INDEX");
            		colDef.setDataType("BIGINT");
            		UniqueValueGeneration uvg = new UniqueValueGeneration();
                	uvg.setGeneratorName(tableName+'.'+getColumnName(displayName));
                	colDef.setUniqueValueGeneration(uvg);
                	colDef.setNullable(false);
                	colDef.setKey(true);
            		tableDef.addColumnDefinition(colDef);
            		if(isExchReportAttrib) {
            			colDef = new ColumnDefinition();
                		colDef.setTableName(tableName);
                		colDef.setColumnName("OBJECT_GUID");
                		colDef.setDataType("CHAR");
                		colDef.setMaxLength(50);
                		colDef.setNullable(false);
                		tableDef.addColumnDefinition(colDef);
            		}else {
            			colDef = new ColumnDefinition();
                		colDef.setTableName(tableName);
                		colDef.setColumnName("UNIQUE_ID");
                		colDef.setDataType("BIGINT");
                		colDef.setNullable(false);
                		tableDef.addColumnDefinition(colDef);
            		}
            		colDef = new ColumnDefinition();
            		colDef.setTableName(tableName);
            		colDef.setColumnName(getColumnName(displayName));
            		colDef.setDataType("CHAR");
            		colDef.setMaxLength(-1);
            		colDef.setNullable(true);
            		tableDef.addColumnDefinition(colDef);
            		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            		pkDef.setName(tableName + "_PK");
            		pkDef.setTableName(tableName);
            		pkDef.addColumnName("INDEX");
            		tableDef.setPrimaryKey(pkDef);
            		if(isExchReportAttrib) {
            			IndexDefinition guidIndex = new IndexDefinition();
                		guidIndex.setName(tableName + "_GUID");
                		guidIndex.addColumn("OBJECT_GUID");
                		tableDef.addIndex(guidIndex);
            		}
            		CommonUtil.getPersistence().createTable("adsm", tableDef);
                }else{
                	// For an existing table, the value column is found by removing INDEX and the
                	// id column from its column names and taking the first one left. A mismatch
                	// with the display name marks it for renaming.
                	List colNames = td.getColumnNames();
                	colNames.remove("INDEX");
                	if(isExchReportAttrib) {
                		colNames.remove("OBJECT_GUID");
                	}else {
                		colNames.remove("UNIQUE_ID");
                	}
                	columnName = colNames.get(0).toString();
                	changeColumnName = !columnName.equalsIgnoreCase(getColumnName(displayName));
                }                
            }
            
	        // To update the attribute id for the Custom Reports
	    	updateTotalTable(attribId,reportTableName,true);
	    	if(reportTableName.equalsIgnoreCase("ADSMUserCustomDetails") || reportTableName.equalsIgnoreCase("ADSMContactCustomDetails"))
	    	{
	    		updateEmpSearchTotalTable(attribId);
	    	}
    	}
    	// A rename happens when an existing table's value column no longer matches, or when a
    	// known attribute has a new display name. It only runs from the call that owns the table.
    	if(changeColumnName || (!isNewAttrib && (isFirst || isExchReportAttrib) && (!columnName.equalsIgnoreCase(getColumnName(displayName)))))
		{
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.renameColumn(columnName,getColumnName(displayName));
			CommonUtil.getPersistence().alterTable(atq);
		}
    	// The owning call clears the table's ADMPObjectMultiValueTables rows before the categories
    	// re-add theirs, so the registrations reflect this run. For example, user then contact
    	// leaves rows for object ids 1 and 4, and a password category adds none because its object
    	// id is 0.
    	if(isFirst || isExchReportAttrib)
    	{
    		Criteria criteri = new Criteria(Column.getColumn("ADMPObjectMultiValueTables","TABLE_NAME"), tableName, 0);
        	CommonUtil.getPersistence().delete(criteri);
    	}
    	if(objectID[i.intValue()] != 0){
        	Row r = new Row("ADMPObjectMultiValueTables");
        	r.set("TABLE_NAME", tableName);
        	r.set("OBJECT_ID", new Integer(objectID[i.intValue()]));
        	DataObject wdo = new WritableDataObject();
        	wdo.addRow(r);
        	CommonUtil.getPersistence().add(wdo);
        }

        // User attributes upsert their empty-attribute row on every call, whether new or existing.
        if(reportTableName.equalsIgnoreCase("ADSMUserCustomDetails")) {
            // To update the attribute id for the Saved Searches
            updateEmptyAttribTable(attribId, ldapName, displayName);
        	
        }
        // Adds the CMA table to the PII list once, even when several categories share it.
        if(!piiTableList.contains(tableName)) {
        	piiTableList.add(tableName);
        }
    }

	/**
	 * To add the Attribute ID in the Custom Reports 
	 * @param attribId
	 * @throws Exception
	 */
	private static void updateTotalTable(int attribId, String tableName, boolean isMultiValue) throws Exception
	{
        // The report table is mapped to its base table by position. ADSMReports rows with that
        // BASE_TABLE_NAME, plus report ids 44, 45, 46, 53 and 78 for the user base, are further
        // limited by a REPORT_ID condition against 1000. Each resulting row gets an
        // ADSMTotalReports row for the attribute.
        String baseTableName = null;
        for(int i=0; i<CustomAttribUtil.tableArray.length; i++){
    		if(CustomAttribUtil.tableArray[i].equalsIgnoreCase(tableName)){
    			baseTableName = CustomAttribUtil.baseTableArray[i];
    		}
    	}
		Criteria crit = new Criteria(Column.getColumn("ADSMReports", "BASE_TABLE_NAME"), baseTableName, 0);
        if(baseTableName != null && baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
        {
            crit = crit.or(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), new Long[] {44L,45L,46L,53L,78L}, 8));
        }
		crit = crit.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), 1000, 6));
		DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports",crit);
		Iterator ite = dataObj.getRows("ADSMReports");
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		while(ite.hasNext())
		{
			Row r = (Row) ite.next();
			int reportId = (Integer) r.get("REPORT_ID");
			Row row = new Row("ADSMTotalReports");
			row.set("REPORT_ID", reportId);
			row.set("ATTRIB_ID", attribId);
			dObj.addRow(row);
		}
        // Single-value attributes also get a management report row: 6008 for the user base, 4002
        // for group, 3000 for computer, 3011 for contact and 9008 for OU. Other bases get none.
        if(!isMultiValue) {
        	//To add custom field in management module if it is enabled for report
            int mgmtReportId = 0;
            if(baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
    		{
        		//To support management module attributes
    			mgmtReportId = 6008;
    		}else if(baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails")){
    			mgmtReportId = 4002;
    		}else if(baseTableName.equalsIgnoreCase("ADSMComputerGeneralDetails")){
    			mgmtReportId = 3000;
    		}else if(baseTableName.equalsIgnoreCase("ADSMContactGeneralDetails")){
    			mgmtReportId = 3011;
    		}else if(baseTableName.equalsIgnoreCase("ADSMOUDetails")){
    			mgmtReportId = 9008;
    		}
            if(mgmtReportId != 0){
            	Row row = new Row("ADSMTotalReports");
            	row.set("REPORT_ID", mgmtReportId);
            	row.set("ATTRIB_ID", attribId);
            	dObj.addRow(row);
            }
        }
		// All rows go through one update on a freshly built data object.
		CommonUtil.getPersistence().update(dObj);
	}
	
	
	/**
     * To add empty attribute details that has to be displayed in search
     * @param attribId
     * @param ldapName
     * @param displayName
     * @throws Exception
     */
    private static void updateEmptyAttribTable(int attribId, String ldapName, String displayName) throws Exception
    {
    	// An upsert keyed by EMPTY_ATTRIB_ID. An existing row gets the current LDAP and display
    	// names; a missing one is created with STATUS 0.
    	Criteria crit = new Criteria(Column.getColumn("ADSMEmptyAttributeList","EMPTY_ATTRIB_ID"), new Integer(attribId), 0);
    	DataObject dObj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", crit);
    	if(!dObj.isEmpty())
    	{
    		Row row = dObj.getFirstRow("ADSMEmptyAttributeList");
    		row.set("ATTRIB_LDAP_NAME", ldapName);
    		row.set("ATTRIB_DISP_NAME", displayName);
    		dObj.updateRow(row);
    		CommonUtil.getPersistence().update(dObj);
    	}
    	else
    	{   
    		Row row = new Row("ADSMEmptyAttributeList");
    		row.set("EMPTY_ATTRIB_ID", new Integer(attribId));
    		row.set("ATTRIB_LDAP_NAME", ldapName);
    		row.set("ATTRIB_DISP_NAME", displayName);
    		row.set("STATUS", new Integer(0));
    		dObj.addRow(row);
    		CommonUtil.getPersistence().add(dObj);
    	}
    }

    /**
    * To Add the Employee Search Attributes for Contact and User Tables  
    * @param attribId
    * @throws Exception
    */
   private static void updateEmpSearchTotalTable(int attribId) throws Exception
   {
       // Adds one ADSMTotalReports row pairing report 10001 with the attribute; it is called for
       // user and contact category tables only.
       DataObject dObj = CommonUtil.getPersistence().constructDataObject();
       Row row = new Row("ADSMTotalReports");
       row.set("REPORT_ID", 10001);
       row.set("ATTRIB_ID", attribId);
       dObj.addRow(row);
       CommonUtil.getPersistence().update(dObj);
   }
	
	/**
	 * To store the Attribute Id and Report Category Id in ADSMCustomIds Table
	 * @param fieldId
	 * @param hashIds
	 */
	private static void updateCategAttribMap(Long fieldId, Hashtable<Long, Integer> hashIds) throws Exception
	{
		// Delete all records corresponding to the fieldId
		Criteria criteria = new  Criteria(Column.getColumn("ADSMCustomIds","FIELD_ID"), fieldId, 0);
		// This replaces rather than merges: every row for the field is deleted, then one row per
		// map entry is added, so an empty map leaves the field with no category mappings.
		CommonUtil.getPersistence().delete(criteria);
		
		// Populate the ADSMCustomIds Table with the given Catgory ID and Attribute ID
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		Enumeration enumer = hashIds.keys();
		while(enumer.hasMoreElements())
		{
			Long cateId = (Long)enumer.nextElement();
			Row row = new Row("ADSMCustomIds");
			row.set("FIELD_ID", fieldId);
			row.set("CATEGORY_ID", cateId);
			row.set("ATTRIB_ID", hashIds.get(cateId));
			dataObj.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObj);
	}
	
	
	/**
     * To provide Custom Management facility to user
     * @param customAttributeId
     * @param fieldDetails
     * @param fieldPreviousDetails
     */
    public static ArrayList<Long> updateMgmtDetails(Long loginId,Long customAttributeId, HashMap fieldDetails, Properties fieldPreviousDetails, Boolean isNewField) throws Exception {
    	// Passes a null category, which makes the overload process every creation template
    	// category.
    	return updateMgmtDetails(loginId, customAttributeId, fieldDetails, fieldPreviousDetails, isNewField, null);
    }
    public static ArrayList<Long> updateMgmtDetails(Long loginId,Long customAttributeId, HashMap fieldDetails, 
			Properties fieldPreviousDetails, Boolean isNewField, Long templateCatId) throws Exception {
    	// fieldDetails must carry dataType, displayName, ldapName and mgmtArray, the selected
    	// creation and modification action names. When templateCatId is given, only that category
    	// is processed, and it must be a creation category key built by initAttributesDetails.
    	// fieldPreviousDetails must be non-null on edits where an earlier attribute exists.
    	ArrayList<Long> modifiedRoles = new ArrayList<Long>();
    	String dataType = (String)fieldDetails.get("dataType");
    	ArrayList<String> mgmtArray = (ArrayList) fieldDetails.get("mgmtArray");
    	// The default column name comes from the new display name; an edit switches to the earlier
    	// attribute's column when one is found.
    	String columnName = getColumnName((String)fieldDetails.get("displayName"));
    	Properties prop = initAttributesDetails();
    	Long[] templateCategoryIds = {FcExecuteActionConstants.contactCreationTemplateCategoryId,FcExecuteActionConstants.userCreationTemplateCategoryId,FcExecuteActionConstants.groupCreationTemplateCategoryId,FcExecuteActionConstants.ouCreationTemplateCategoryId,FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId,FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,FcExecuteActionConstants.computerCreationTemplateCategoryId};
        if(templateCatId != null)
        {
        	templateCategoryIds = new Long[] {templateCatId};
        }
        for (Long templateCategoryId : templateCategoryIds) {
        	HashMap previousMgmtAttribMap = new HashMap();
        	// prop is keyed by creation category ids, so hash is null for any other templateCatId.
        	Hashtable hash=(Hashtable)prop.get(templateCategoryId);
        	String creationString = (String)hash.get("creationString");
        	String modificationString = (String)hash.get("modificationString");
        	Long modificationCategoryId = (Long)hash.get("modificationCategoryId");
        	String tableName = (String)hash.get("generalTable");
        	String utTable = (String)hash.get("utTable");
        	String auTable = (String)hash.get("auTable");
        	// bulkLayoutTable goes through toString, so every entry in initAttributesDetails
        	// supplies a string, which is empty for all but users.
        	String bulkLayoutTable = hash.get("bulkLayoutTable").toString();
        	Long minActionId = (Long)hash.get("minActionId");
        	Long maxActionId = (Long)hash.get("maxActionId");
			if(!isNewField){
				// The earlier attribute is looked up through the creation layout first and the
				// modification layout second.
				getMgmtAttribDetails(templateCategoryId, customAttributeId, previousMgmtAttribMap);
				if(previousMgmtAttribMap.isEmpty()){
					getMgmtAttribDetails(modificationCategoryId, customAttributeId, previousMgmtAttribMap);
				}
				if(!previousMgmtAttribMap.isEmpty() && previousMgmtAttribMap.get("ATTRIB_COLUMN_NAME")!=null)
					columnName = (String)previousMgmtAttribMap.get("ATTRIB_COLUMN_NAME");
			}

			// A category is processed when it had an attribute before or when either of its
			// actions is now selected; otherwise it is skipped.
			if((!isNewField && !previousMgmtAttribMap.isEmpty()) || (mgmtArray.contains(creationString) || mgmtArray.contains(modificationString))){
				Long actionId = null;
				Long modifyId = null;
	            Boolean isNewAttrib = true;
	            Long previousActionId = null;
	            Long previousModifyId = null;
	            Map mgmtHashMap = getDefaultAttribMap((String)fieldDetails.get("ldapName"),(String)fieldDetails.get("displayName"),getColumnName((String)fieldDetails.get("displayName")),tableName,utTable,auTable,bulkLayoutTable);

				if(dataType.equalsIgnoreCase("MULTIVALUE"))
				{
					mgmtHashMap.put("RELATIONAL_TYPE", 1);
					mgmtHashMap.put("IS_SORT", false);
					mgmtHashMap.put("SHOW_SEARCH",false);
				}
				if(!previousMgmtAttribMap.isEmpty()){
					isNewAttrib = false;
					// The earlier ATTRIB_ID goes into the map, and isNewAttrib false is passed
					// with it to updateAttributeDetails.
					mgmtHashMap.put("ATTRIB_ID",((Integer)previousMgmtAttribMap.get("ATTRIB_ID")));
					previousActionId =(Long)previousMgmtAttribMap.get("ACTION_ID");
					previousModifyId =(Long)previousMgmtAttribMap.get("MODIFY_ID");
				}
				// This is the highest used action id in the category's range, or the range minimum
				// if none exists. New ids are taken by pre-incrementing it: with last 5000 and
				// both actions new, actionId becomes 5001 and modifyId 5002.
				Long lastActionId = getLastGeneratedCustomActionId(minActionId, maxActionId);
				// The creation action is kept if it existed, newly allocated if just selected, and
				// otherwise deleted. The shared mailbox keeps it while modification is still
				// selected, and room and equipment keep it while either still selects creation.
				if((mgmtArray.contains(creationString) && (previousActionId != null)))
				{
					actionId = previousActionId;
				}else if(mgmtArray.contains(creationString))
				{
					actionId = ++lastActionId;
				}
				else if(previousActionId != null)
				{
					if(modificationString.equalsIgnoreCase("sharedMailboxModification")){
						if(!mgmtArray.contains(modificationString)){
							deleteActionId(previousActionId);
						}
					}else{
						if(creationString.equalsIgnoreCase("rmMailboxCreation")||creationString.equalsIgnoreCase("eqMailboxCreation")){
							if(!mgmtArray.contains("rmMailboxCreation") && !mgmtArray.contains("eqMailboxCreation")){
								deleteActionId(previousActionId);
							}
						}else{
							deleteActionId(previousActionId);
						}
					}
				}
				// The modification action follows the same keep, allocate or delete rule; for the
				// shared mailbox, the old id survives while creation is still selected.
				if(mgmtArray.contains(modificationString) && (previousModifyId != null)){
					modifyId = previousModifyId;
				}
				else if(mgmtArray.contains(modificationString))	{
					modifyId = ++lastActionId;
				}
				else if(previousModifyId != null)
				{
					if(creationString.equalsIgnoreCase("sharedMailboxCreation")){
						if(!mgmtArray.contains(creationString)){
							deleteActionId(previousModifyId);
						}
					}else{
						deleteActionId(previousModifyId);
					}
				}
				// With both shared mailbox actions selected, the modification reuses the creation
				// id, so one action covers both.
				if(mgmtArray.contains(creationString) && creationString.equalsIgnoreCase("sharedMailboxCreation") && mgmtArray.contains(modificationString) && modificationString.equalsIgnoreCase("sharedMailboxModification"))
				{
					modifyId = actionId;
				}
				boolean dontcreateNewAction = false;
				// Shared and resource mailbox actions are looked up by display name under their
				// parent. When one already exists, its id is reused, and dontcreateNewAction stops
				// new action rows from being written.
				if((mgmtArray.contains(creationString) && creationString.equalsIgnoreCase("sharedMailboxCreation"))||(mgmtArray.contains(modificationString) && modificationString.equalsIgnoreCase("sharedMailboxModification"))){
					Long newActionId = checkAvailableActionId((String)fieldDetails.get("displayName"), DelegationUtil.SHARED_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID);
					if(!newActionId.equals(0L)){
						if(mgmtArray.contains(creationString)){
							actionId = newActionId;
						}
						if(mgmtArray.contains(modificationString)){
							modifyId = newActionId;
						}
						dontcreateNewAction = true;
					}
				}
				if(mgmtArray.contains(creationString) && (creationString.equalsIgnoreCase("rmMailboxCreation") || creationString.equalsIgnoreCase("eqMailboxCreation"))){
					Long newActionId = checkAvailableActionId((String)fieldDetails.get("displayName"), DelegationUtil.RESOURCE_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID);
					if(!newActionId.equals(0L)){
						actionId = newActionId;
						dontcreateNewAction = true;
					}
				}
				mgmtHashMap.put("ACTION_ID", actionId);
				// MODIFY_ID is stored only for categories with their own modification template;
				// linked, room and equipment mailboxes store null.
				if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0){
					mgmtHashMap.put("MODIFY_ID", modifyId);
				}else if((templateCategoryId.compareTo(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) == 0)){
					mgmtHashMap.put("MODIFY_ID", null);
					modifyId = null;
				}
				// The attribute is saved against the category's general table, and its returned id
				// drives the layout fields below.
				Integer attribId = ReportAttributeHandler.getInstance().updateAttributeDetails(mgmtHashMap,tableName, dataType, isNewAttrib);
				// Clearing both ids after the attribute is saved keeps the reused ids on the
				// attribute, while addActionDetails, seeing nulls, adds no action rows or
				// permissions.
				if(dontcreateNewAction) {
					actionId = null;
					modifyId = null;
				}
				addActionDetails(loginId, templateCategoryId, (String)fieldDetails.get("displayName"),actionId, modifyId,previousMgmtAttribMap,modifiedRoles);
				String greyText = getGreyText((String)fieldDetails.get("dataType"), loginId);
				int componentId = getComponentId((String)fieldDetails.get("dataType"));
				ArrayList<Long> supportedComponents = getSupportedComponents((String)fieldDetails.get("dataType"));
				// New attributes, or a call for one given category, add layout fields for the
				// selected actions, skipping the creation layout when a category is given. Edits
				// compare the selection with the stored MGMT_ACTIONS text to add, rename or delete
				// each layout field. An attribute left with neither action is deleted.
				if(isNewAttrib || templateCatId != null)
				{
					//This process is added to display the custom field in the required category layout
					if(mgmtArray.contains(creationString) && templateCatId == null){
						FcExecuteFormFlow.addCustomField(templateCategoryId, attribId, customAttributeId, (String)fieldDetails.get("displayName"), greyText, new Integer(componentId).longValue(), supportedComponents, (String)fieldDetails.get("dataType"));
					}
					if(mgmtArray.contains(modificationString)){
						FcExecuteFormFlow.addCustomField(modificationCategoryId, attribId, customAttributeId, (String)fieldDetails.get("displayName"), greyText, new Integer(componentId).longValue(), supportedComponents, (String)fieldDetails.get("dataType"));
					}
				}else{
					// This branch reads MGMT_ACTIONS from fieldPreviousDetails, so edits depend on
					// the previous details captured by updateCustomFields.
					String fieldPrevMgmtActions = (String)fieldPreviousDetails.get("MGMT_ACTIONS");
					if(mgmtArray.contains(creationString) && !fieldPrevMgmtActions.contains(creationString)){
						FcExecuteFormFlow.addCustomField(templateCategoryId, attribId, customAttributeId, (String)fieldDetails.get("displayName"), greyText, new Integer(componentId).longValue(), supportedComponents, (String)fieldDetails.get("dataType"));
					}else if(mgmtArray.contains(creationString) && fieldPrevMgmtActions.contains(creationString)){
						FcExecuteFormFlow.updateCustomFieldName(templateCategoryId,customAttributeId,(String)fieldDetails.get("displayName"));
					}else if(!mgmtArray.contains(creationString) && fieldPrevMgmtActions.contains(creationString)){
						HashMap map = FcLayoutViewHandler.getDetailsInCustomToAttribMapping(templateCategoryId, customAttributeId, null, null);
						Long fieldId =(Long)map.get("FIELD_ID");
						FcExecuteFormFlow.deleteCustomField(templateCategoryId, fieldId);
					}
					if(mgmtArray.contains(modificationString) && !fieldPrevMgmtActions.contains(modificationString)){
						FcExecuteFormFlow.addCustomField(modificationCategoryId, attribId, customAttributeId, (String)fieldDetails.get("displayName"), greyText, new Integer(componentId).longValue(), supportedComponents, (String)fieldDetails.get("dataType"));
					}else if(mgmtArray.contains(modificationString) && fieldPrevMgmtActions.contains(modificationString)){
						FcExecuteFormFlow.updateCustomFieldName(modificationCategoryId,customAttributeId,(String)fieldDetails.get("displayName"));
					}else if(!mgmtArray.contains(modificationString) && fieldPrevMgmtActions.contains(modificationString)){
						HashMap map = FcLayoutViewHandler.getDetailsInCustomToAttribMapping(modificationCategoryId, customAttributeId, null, null);
						Long fieldId =(Long)map.get("FIELD_ID");
						FcExecuteFormFlow.deleteCustomField(modificationCategoryId, fieldId);
					}
					if(!mgmtArray.contains(modificationString) && !mgmtArray.contains(creationString)){
						Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribId, 0);
						CommonUtil.getPersistence().delete(crit);
					}
				}
				// The handler for the processed object type is refreshed after that category's
				// changes.
				if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0)
					AddUserHandler.getInstance().updateHandler();
				if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0)
					ContactUserHandler.getInstance().updateHandler();
				if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0){
					ComputerUserHandler.getInstance().updateHandler();
					ComputerMgmtHandler.getInstance().updateHandler();
				}
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0)
					GroupUserHandler.getInstance().updateHandler();
				if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0)
					OUUserHandler.getInstance().updateHandler();
			}
		}
        return modifiedRoles;
    }
	
	    public static Long checkAvailableActionId(String attributeName, Long parentId){
		    // Returns the ACTION_ID of an action with exactly this name under parentId, or 0L when
		    // none exists or the lookup fails; callers test for 0L.
		    Long actionId = 0L;
		    try{
		    	SelectQuery sql = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
		    	Criteria criteria = new  Criteria(Column.getColumn("ADMPActionDetails","PARENT_ID"), parentId, 0);
		    	criteria = criteria.and(new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_NAME"), attributeName, 0));
		    	sql.addSelectColumn(Column.getColumn("ADMPActionDetails","ACTION_ID"));
		    	sql.setCriteria(criteria);
		    	DataObject dataObject = CommonUtil.getPersistence().get(sql);
		    	if(!dataObject.isEmpty())
		    	{
		    		Row row = dataObject.getRow("ADMPActionDetails");
		    		actionId = (Long)row.get("ACTION_ID");
		    	}
		    }
		    catch(Exception e)
		    {
		    	e.printStackTrace();
		    }
		    return actionId;
	    }
	private static Properties initAttributesDetails() {
		// For each creation template category id, builds a Hashtable whose keys follow
		// attribNameArray and whose values follow each value array position by position, so a new
		// key needs a value in every array. Room and equipment share the resource action range,
		// and the linked mailbox's modification category is -1.
		Properties prop = new Properties();
		String[] attribNameArray = {"creationString","modificationString","modificationCategoryId","generalTable","utTable","auTable","minActionId","maxActionId","bulkLayoutTable"};
  		Hashtable attribHashtable = new Hashtable();
  		Object[] userCreationValueArray = {"userCreation","userModification",FcExecuteActionConstants.userModificationTemplateCategoryId,"ADSMUserGeneralDetails","ADSMUTCustomAttributes","ADSMAUNamingAttributes",FcExecuteActionConstants.minUserCustomFieldActionId,FcExecuteActionConstants.maxUserCustomFieldActionId,"FcBulkUserCustomAttrVals"};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],userCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.userCreationTemplateCategoryId,attribHashtable);
		attribHashtable = new Hashtable();
		Object[] ouCreationValueArray = {"ouCreation","ouModification",FcExecuteActionConstants.ouModificationTemplateCategoryId,"ADSMOUDetails","FcLayouts","ADSMAUNamingAttributes",FcExecuteActionConstants.minOUCustomFieldActionId,FcExecuteActionConstants.maxOUCustomFieldActionId,""};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],ouCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.ouCreationTemplateCategoryId,attribHashtable);
		attribHashtable = new Hashtable();
		Object[] contactCreationValueArray = {"contactCreation","contactModification",FcExecuteActionConstants.contactModificationTemplateCategoryId,"ADSMContactGeneralDetails","ADSMContactTemplates","ADSMAUNamingAttributes",FcExecuteActionConstants.minContactCustomFieldActionId,FcExecuteActionConstants.maxContactCustomFieldActionId,""};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],contactCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.contactCreationTemplateCategoryId,attribHashtable);
		attribHashtable = new Hashtable();
		Object[] groupCreationValueArray = {"groupCreation","groupModification",FcExecuteActionConstants.groupModificationTemplateCategoryId,"ADSMGroupGeneralDetails","FcLayouts","ADSMAUNamingAttributes",FcExecuteActionConstants.minGroupCustomFieldActionId,FcExecuteActionConstants.maxGroupCustomFieldActionId,""};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],groupCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.groupCreationTemplateCategoryId,attribHashtable);
		attribHashtable = new Hashtable();
		Object[] sharedMBCreationValueArray = {"sharedMailboxCreation","sharedMailboxModification",FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,"ADSMSharedMailbox","FcLayouts","ADSMAUNamingAttributes",FcExecuteActionConstants.minSharedMBCustomFieldActionId,FcExecuteActionConstants.maxSharedMBCustomFieldActionId,""};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],sharedMBCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,attribHashtable);
		attribHashtable = new Hashtable();
		Object[] linkedMBCreationValueArray = {"linkedMailboxCreation","linkedMailboxModification",(-1L),"ADSMLinkedMailbox","FcLayouts","ADSMAUNamingAttributes",FcExecuteActionConstants.minLinkedMBCustomFieldActionId,FcExecuteActionConstants.maxLinkedMBCustomFieldActionId,""};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],linkedMBCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId,attribHashtable);
		attribHashtable = new Hashtable();
		Object[] roomMBCreationValueArray = {"rmMailboxCreation","rmMailboxModification",FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,"ADSMRoomMailbox","FcLayouts","ADSMAUNamingAttributes",FcExecuteActionConstants.minResourceMBCustomFieldActionId,FcExecuteActionConstants.maxResourceMBCustomFieldActionId,""};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],roomMBCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,attribHashtable);
		attribHashtable = new Hashtable();
		Object[] equipmentMBCreationValueArray = {"eqMailboxCreation","eqMailboxModification",FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,"ADSMEquipmentMailbox","FcLayouts","ADSMAUNamingAttributes",FcExecuteActionConstants.minResourceMBCustomFieldActionId,FcExecuteActionConstants.maxResourceMBCustomFieldActionId,""};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],equipmentMBCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,attribHashtable);
		attribHashtable = new Hashtable();
		Object[] computerCreationValueArray = {"computerCreation","computerModification",FcExecuteActionConstants.computerModificationTemplateCategoryId,"ADSMComputerGeneralDetails","FcLayouts","ADSMAUNamingAttributes",FcExecuteActionConstants.minComputerCustomFieldActionId,FcExecuteActionConstants.maxComputerCustomFieldActionId,""};
		for(int i = 0; i < attribNameArray.length; i++) {
			attribHashtable.put(attribNameArray[i],computerCreationValueArray[i]);
		}
		prop.put(FcExecuteActionConstants.computerCreationTemplateCategoryId,attribHashtable);
		return prop;
	}
	
	private static Integer getAttribIdofCompMod(Long customId) {
		// Reads the field's ADSMCustomIds attribute in the band bounded by 3500 and 4000, then the
		// field's LDAP name. It returns an attribute in that band with the same LDAP name, checked
		// against the first id with comparator 1. The result is null when the name is missing or
		// empty, nothing matches, or a read fails.
		Integer attribId = null;
		try {
		Integer reportAttribId = null;
		String attrib_ldap_name = null;
		Criteria criteria = new Criteria(Column.getColumn("ADSMCustomIds","FIELD_ID"), customId, 0);
		criteria = criteria.and(Column.getColumn("ADSMCustomIds","ATTRIB_ID"), 3500, 4);
		criteria = criteria.and(Column.getColumn("ADSMCustomIds","ATTRIB_ID"), 4000, 7);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMCustomIds",criteria);
		if(!dataObject.isEmpty()) {
			reportAttribId = (Integer)dataObject.getFirstRow("ADSMCustomIds").get("ATTRIB_ID");
		}
		criteria = new Criteria(Column.getColumn("ADSMCustomFields","FIELD_ID"), customId, 0);
		dataObject = CommonUtil.getPersistence().get("ADSMCustomFields",criteria);
		if(!dataObject.isEmpty()) {
			attrib_ldap_name = (String)dataObject.getFirstRow("ADSMCustomFields").get("LDAP_NAME");
		}
		if(attrib_ldap_name != null && !attrib_ldap_name.equalsIgnoreCase("")){
			criteria = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), reportAttribId, 1);
			criteria = criteria.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), attrib_ldap_name, 0);
			criteria = criteria.and(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 3500, 4);
			criteria = criteria.and(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), 4000, 7);
			dataObject = CommonUtil.getPersistence().get("ADSMAttributeDetails",criteria);
			if(!dataObject.isEmpty()) {
				attribId = (Integer)dataObject.getFirstRow("ADSMAttributeDetails").get("ATTRIB_ID");
			}
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return attribId;
	}
	private static void getMgmtAttribDetails(Long templateCategoryId,Long customId,HashMap attribMap) throws Exception {
        // Fills attribMap with ATTRIB_ID, ACTION_ID, MODIFY_ID and ATTRIB_COLUMN_NAME only when
        // the layout maps the field to an attribute row that still exists. Otherwise the map stays
        // unchanged, which updateMgmtDetails reads as no earlier attribute.
        Integer attribId = null;
    	HashMap map = FcLayoutViewHandler.getDetailsInCustomToAttribMapping(templateCategoryId, customId, null, null);
    	attribId =(Integer)(map.get("ATTRIB_ID"));
    	if(attribId != null) {
			Criteria c = new  Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAttributeDetails", c);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMAttributeDetails");
				attribMap.put("ATTRIB_ID", attribId);
				attribMap.put("ACTION_ID", (Long)row.get("ACTION_ID"));
				attribMap.put("MODIFY_ID", (Long)row.get("MODIFY_ID"));
				attribMap.put("ATTRIB_COLUMN_NAME", (String)row.get("ATTRIB_COLUMN_NAME"));
			}else{
				System.out.println("Attribute is not found in Attribute Table.. Id : "+ attribId);
			}
		}
	}
	
    public static Long getLastGeneratedCustomActionId(Long gThan,Long lThan) {
    	// Selects the maximum ACTION_ID bounded by gThan and lThan over a raw connection. A null
    	// maximum means no ids are in use yet and returns gThan, so the caller's increment gives
    	// gThan+1; a failure returns 0L. The data set and connection are closed in finally.
    	String actionTable = "ADMPActionDetails";
    	Long actionId = 0L;
        Connection connection = null;
        DataSet dataSet = null;
        Criteria crit = new Criteria(Column.getColumn(actionTable, "ACTION_ID"), gThan, 4);
        crit = crit.and(new Criteria(Column.getColumn(actionTable, "ACTION_ID"), lThan, 6));
        try {
            Table table = Table.getTable(actionTable);
            SelectQueryImpl sq = new SelectQueryImpl(table);
            Column col = Column.getColumn(actionTable, "ACTION_ID");
            col = col.maximum();
            sq.addSelectColumn(col);
            sq.setCriteria(crit);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
            	// MAX over an empty range yields one row with a null value, which triggers the
            	// fallback to gThan.
            	if(dataSet.getValue(1) != null) {
            		actionId = (Long) dataSet.getValue(1);
            	}else {
            		actionId = gThan;
            	}
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return actionId;
    }
	
	private static void deleteActionId(Long actionId)
	{
		try
		{
			// Deletes the ADMPActionDetails row with this id; data access errors are only printed.
			Criteria crit = new Criteria(Column.getColumn("ADMPActionDetails","ACTION_ID"), actionId, 0);
			CommonUtil.getPersistence().delete(crit);
		}
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}
		
	}
	/** 
     * Add the action details
     * @param loginId
     * @param templateCategoryId
     * @param actionName
     * @param actionId
     * @param modifyId
     * @param previousMgmtAttribMap
     * @param modifiedRoles
     * @throws Exception 
     */
    private static void addActionDetails(Long loginId, Long templateCategoryId, String actionName, Long actionId, Long modifyId, HashMap previousMgmtAttribMap, ArrayList<Long> modifiedRoles) throws Exception
    {
        
        // Parent actions come from the template category. Shared, linked, room and equipment
        // mailboxes have only a creation parent, so their modification id adds no row here. For
        // the shared mailbox, a lone modification id is moved into actionId so it is stored under
        // the creation parent.
        Long creationParentId = null;
        Long modificationParentId = null;
        if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.CONTACT_CREATION_CUSTOM_FIELD_PARENT_ID;
        	modificationParentId = DelegationUtil.CONTACT_MODIFICATION_CUSTOM_FIELD_PARENT_ID;
        }else if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.USER_CREATION_CUSTOM_FIELD_PARENT_ID;
        	modificationParentId = DelegationUtil.USER_MODIFICATION_CUSTOM_FIELD_PARENT_ID;
        }else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.OU_CREATION_CUSTOM_FIELD_PARENT_ID;
        	modificationParentId = DelegationUtil.OU_MODIFICATION_CUSTOM_FIELD_PARENT_ID;
        }else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.GROUP_CREATION_CUSTOM_FIELD_PARENT_ID;
        	modificationParentId = DelegationUtil.GROUP_MODIFICATION_CUSTOM_FIELD_PARENT_ID;
        }else if(templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.SHARED_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID;
        	if(actionId == null && modifyId != null){
        		actionId = modifyId;
        	}
        }else if(templateCategoryId.compareTo(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.LINKED_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID;
        }else if(templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.RESOURCE_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID;
        }else if(templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.RESOURCE_MAILBOX_CREATION_CUSTOM_FIELD_PARENT_ID;
        }else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0){
        	creationParentId = DelegationUtil.COMPUTER_CREATION_CUSTOM_FIELD_PARENT_ID;
        	modificationParentId = DelegationUtil.COMPUTER_MODIFICATION_CUSTOM_FIELD_PARENT_ID;
        }
        
        ArrayList<HashMap> actionDetails = new ArrayList<HashMap>();
        Long previousActionId = null;
        Long previousModifyId = null;
        
        if(!previousMgmtAttribMap.isEmpty()){
            previousActionId =(Long)previousMgmtAttribMap.get("ACTION_ID");
            previousModifyId =(Long)previousMgmtAttribMap.get("MODIFY_ID");
        }
        
        // An id with no previous value is queued for insertion; an existing one has its name,
        // parent and priority rewritten.
        if(actionId != null)
        {
            HashMap hashMap = new HashMap();
            hashMap.put("ACTION_ID", actionId);
            hashMap.put("ACTION_NAME", actionName);
            hashMap.put("PARENT_ID", creationParentId);
            hashMap.put("PRIORITY", 1);
            if(previousActionId == null) { 
                actionDetails.add(hashMap); 
            }  else { 
                updateActionDetails(actionId,hashMap); 
            }
        }
        if(modifyId != null && modificationParentId != null)
        {
            HashMap hashMap = new HashMap();
            hashMap.put("ACTION_ID", modifyId);
            hashMap.put("ACTION_NAME", actionName);
            hashMap.put("PARENT_ID", modificationParentId);
            hashMap.put("PRIORITY", 1);
            if(previousModifyId == null) { actionDetails.add(hashMap); }
            else { updateActionDetails(modifyId,hashMap); }
            }
        
        if(!actionDetails.isEmpty())
        {
        	addActionDetails(actionDetails);
        }
        // Permissions go to the login's helpdesk roles plus the super admin and three SDP roles,
        // each added if missing. A role receives a new action only if it already holds the parent
        // action and the action was created in this call.
        ArrayList<Long> roleids = HelpdeskUtil.getHelpdeskRoleList(loginId);
        ArrayList<HashMap> rolePermissionList = new ArrayList<HashMap>();
        if(!roleids.contains(CommonUtil.SUPER_ADMIN_ROLE_ID)){
        	roleids.add(CommonUtil.SUPER_ADMIN_ROLE_ID);
        }
	if(!roleids.contains(DelegationUtil.SDP_ADDON_ROLE_ID)){
		roleids.add(DelegationUtil.SDP_ADDON_ROLE_ID);
	}
	
	if(!roleids.contains(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID)){
		roleids.add(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID);
	}
	//To add the custom permission for the default addon role.
	if(!roleids.contains(DelegationUtil.SDP_ADDON_ROLE_ID_1)){
		roleids.add(DelegationUtil.SDP_ADDON_ROLE_ID_1);
	}
        for(Long roleId : roleids)
        {
            HashSet<Long> actionList = ADMPRoleHandler.getRoleActions(roleId);
        	if(actionList.contains(creationParentId) && actionId!=null && previousActionId==null) {
        		HashMap hashMap = new HashMap();
        		hashMap.put("ADMP_ROLE_ID",roleId);
        		hashMap.put("ACTION_ID",actionId);
        		rolePermissionList.add(hashMap);
        		// modifiedRoles collects the affected roles without duplicates, leaving out super
        		// admin, SDP_ADDON_ROLE_ID and SDP_SUPER_ADMIN_ROLE_ID, and it reaches the callers
        		// of addCustomFields and updateCustomFields.
        		if(!modifiedRoles.contains(roleId) && !roleId.equals(CommonUtil.SUPER_ADMIN_ROLE_ID) && !roleId.equals(DelegationUtil.SDP_ADDON_ROLE_ID) && !roleId.equals(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID)){
        			modifiedRoles.add(roleId);
        		}
        	}
        	if(actionList.contains(modificationParentId) && modifyId!=null && previousModifyId==null) {
        		HashMap hashMap = new HashMap();
        		hashMap.put("ADMP_ROLE_ID",roleId);
        		hashMap.put("ACTION_ID", modifyId);
        		rolePermissionList.add(hashMap);
        		if(!modifiedRoles.contains(roleId) && !roleId.equals(CommonUtil.SUPER_ADMIN_ROLE_ID) && !roleId.equals(DelegationUtil.SDP_ADDON_ROLE_ID) && !roleId.equals(DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID)){
        			modifiedRoles.add(roleId);
        		}
        	}
        }
        
        // Permissions are written even when the list is empty, and then HDTApi's auth object is
        // refreshed.
        addRoleDetails(rolePermissionList);
        HDTApi.getInstance().updateAuthObject();
        
    }
 
    private static void updateActionDetails(Long actionId,HashMap actionMap )
    {
        try
        {
        	// Overwrites the columns named in actionMap on the matching row; with no row, the data
        	// object is saved unchanged. Errors are only printed.
        	Criteria crit = new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0);
        	DataObject dataObj = CommonUtil.getPersistence().get("ADMPActionDetails", crit);
            Iterator it = dataObj.getRows("ADMPActionDetails");
            if(it.hasNext())
            {
                Row row = (Row) it.next();
                row.setAll(actionMap);
                dataObj.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObj);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
                
     public static void addActionDetails(ArrayList<HashMap> actionDetails) throws Exception
    {
        // Inserts one ADMPActionDetails row per map, with each map's keys naming columns; all rows
        // go in one add.
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        for(HashMap map : actionDetails)
        {
            Row row = new Row("ADMPActionDetails");
            row.setAll(map);
            dataObj.addRow(row);
        }
        CommonUtil.getPersistence().add(dataObj);
    }
                
     private static void addRoleDetails(ArrayList<HashMap> roleActionList ) throws Exception
    {
        // Inserts one ADMPRolePermissions row per role and action map in a single add.
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        for(HashMap map : roleActionList)
        {
            Row row = new Row("ADMPRolePermissions");
            row.setAll(map);
            dataObj.addRow(row);
        }
        CommonUtil.getPersistence().add(dataObj);
    }
     
     public static String getGreyText(String dataType, Long loginId) {
			// Returns a hint message key for BOOLEAN, INTEGER and BIGINT, matched in exact upper
			// case, and an empty string for any other type.
			String greyText = "";
			if("BOOLEAN".equals(dataType)) {
				greyText = "admp.mgmt.fc_layout.grey_text_enter_true_or_false";
			}else if("INTEGER".equals(dataType)) {
				greyText = "admp.mgmt.fc_layout.grey_text_enter_integer_values";
			}else if("BIGINT".equals(dataType)) {
				greyText = "admp.mgmt.fc_layout.grey_text_enter_large_integer_values";
			}
			return greyText;
		}
     public static int getComponentId(String dataType) {
			// BOOLEAN gives 17, DATETIME or UTCTIME give 74, MULTIVALUE gives 79 (case ignored),
			// and anything else gives 1. The BOOLEAN and date checks need exact upper case.
			int componentId = 1; 
			if("BOOLEAN".equals(dataType)) {
				componentId = 17;
			}else if("DATETIME".equals(dataType) || "UTCTIME".equals(dataType)) {
				componentId = 74;
			}else if(dataType.equalsIgnoreCase("MULTIVALUE")){
				componentId = 79;
			}
			return componentId;
		}
     
     public static ArrayList<Long> getSupportedComponents(String dataType) {
			// BOOLEAN offers only 17, MULTIVALUE only 79, and every other type the five ids 1, 18,
			// 3, 74 and 2 in that order.
			ArrayList<Long> componentList = new ArrayList<Long>();
			if("BOOLEAN".equals(dataType)) {
				componentList.add(new Integer(17).longValue());
			}else if(dataType.equalsIgnoreCase("MULTIVALUE")){
				componentList.add(new Integer(79).longValue());
			}else {
				componentList.add(new Integer(1).longValue());
				componentList.add(new Integer(18).longValue());
				componentList.add(new Integer(3).longValue());
				componentList.add(new Integer(74).longValue());
				componentList.add(new Integer(2).longValue());
			}
			return componentList;
		}
     /**
      * To get the field name corresponding to the field ID
      * 
      */
      public static String getFieldLDAPName(Long fieldId)
      {
         // Returns the field's LDAP name, taken from the last row read if there are several, or an
         // empty string when none exists or the read fails.
         String ldapName="";
         try
         {
             Criteria criteria = new Criteria(Column.getColumn("ADSMCustomFields", "FIELD_ID"), fieldId, 0);
             DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomFields",criteria);
             Iterator ite = dataObj.getRows("ADSMCustomFields");
             while(ite.hasNext())
             {
                 Row r = (Row) ite.next();
                 ldapName = (String)r.get("LDAP_NAME");
             }
         }
         catch(Exception e)
         {
        	 e.printStackTrace();
         }
         return ldapName;
     }
 
 /**
  * To delete the custom fields
  *
  * @param categId - The category id for ADSMCustomIds Table
  * @param columnName - report table column name
  * @param fieldCrit
  * @param displayName
  * @param tableName
  * @return true/false
  */
 private static boolean deleteCustomDetails(Long categId,String columnName,Criteria fieldCrit,String displayName,String tableName) 
 {
	 // Branches on the field's DATA_TYPE. A multivalue field drops the table named by the
	 // attribute's TABLE_NAME, when its definition exists, and removes its object registrations.
	 // Otherwise the column is removed from tableArray[categId-1]; for example, category 3 is
	 // ADSMGroupCustomDetails. Returns false if any step throws.
	 boolean status =true;
	 try{
		 DataObject dataObj = CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
		 Row row = dataObj.getFirstRow("ADSMCustomFields");
		 if("MULTIVALUE".equalsIgnoreCase(row.get("DATA_TYPE").toString())) {
			 TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			 if(td != null) {
				 CommonUtil.getPersistence().dropTable(tableName);
			     Criteria criteri = new Criteria(Column.getColumn("ADMPObjectMultiValueTables","TABLE_NAME"), tableName, 0);
			     CommonUtil.getPersistence().delete(criteri);
			     DirectoryObjectAPI.getInstance().updateDirectoryObject();
			 }
		 }else{
			 tableName = tableArray[((int)categId.longValue()-1)];
			 AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName,columnName,3);
			 CommonUtil.getPersistence().alterTable(alt);
		 }
	 }catch (Exception e) {
		 e.printStackTrace();
		 status = false;
	 }
	 return status;
 }
  
 /**
  * This Function is used to get the column name to be used in the database
  *
  * @param displayName
  * @return colname
  */
 public static String getColumnName(String displayName)
 {
	 // Upper-cases the name and replaces each character that is not a letter or digit with an
	 // underscore, so "Cost Centre #2" becomes COST_CENTRE__2. Different names can collapse to one
	 // column, as "a-b" and "a b" both give A_B, and Character.isLetterOrDigit keeps non-ASCII
	 // letters.
	 String columnName = displayName.toUpperCase();
	 StringBuffer buffer = new StringBuffer();
	 for(int i=0;i<columnName.length();i++)
	 {
		 char ch = columnName.charAt(i);
		 if(!Character.isLetterOrDigit(ch))
		 {
			 buffer.append("_");
		 }
		 else
		 {
			 buffer.append(ch);
		 }
	 }
	 columnName = buffer.toString();
	 return columnName;
 }

 //this is to get the table name for Multivalue attribute for ex CMA Cost Centre
 /**
  * @param tableName
  * @return
  */
 public static String getTableName(String tableName, boolean isExchReportAttrib)
 {
	 // Prefixes CMA, plus Exch for the Exchange category, and replaces non-letters and non-digits
	 // with underscores while keeping case; "cost centre" gives CMAcost_centre or
	 // CMAExchcost_centre.
	 StringBuffer buffer = new StringBuffer("CMA");
	 if(isExchReportAttrib) {
		 buffer.append("Exch");
	 }
	 for(int i=0;i<tableName.length();i++)
	 {
		char ch = tableName.charAt(i);
		if(!Character.isLetterOrDigit(ch))
		{
			 buffer.append("_");
		}
		else
		{
			 buffer.append(ch);
		}
	 }
	 return buffer.toString();
 }
         
 /**
  * Returns the Default Map for Attributes TAble
  *
  * @param ldapName
  * @param displayName
  * @param columnName
  * @param tableName
  * @param utTableName
  * @return
  */
private static Map getDefaultAttribMap(String ldapName, String displayName,String columnName, String tableName,String utTableName,String auTableName,String bulkLayoutTaleName)
 {
     // Fourteen keys are paired by position with fourteen values. RELATIONAL_TYPE 0,
     // ATTRIB_DATA_TYPE 1, ATTRIB_VALUE_COUNT 1L and HELP_TEXT null are defaults that callers
     // override where needed, such as RELATIONAL_TYPE 1 and ATTRIB_ID for multivalue attributes.
     String[] KeyName = {"ATTRIB_LDAP_NAME","ATTRIB_DISP_NAME","ATTRIB_COLUMN_NAME","TABLE_NAME","RELATIONAL_TYPE","ATTRIB_DATA_TYPE","AJAX_SUPPORT","BULK_EDIT","ON_MOUSE_HELP","ATTRIB_VALUE_COUNT","HELP_TEXT","UT_TABLE_NAME","AU_TABLE_NAME","BULK_LAYOUT_TABLE_NAME"};          Object[] KeyValue = {ldapName,displayName,columnName,tableName,0,1,0,0,0,1L,null,utTableName,auTableName,bulkLayoutTaleName};
     Map attribDetailsMap = new HashMap();
     for(int i=0;i<KeyName.length;i++)
     {
         attribDetailsMap.put(KeyName[i], KeyValue[i]);
     }
     return attribDetailsMap;
 }
 
 /**
  * This Function deletes the Action ids which are generated while creating custom field
  *
  * @param attribId
  */
 private static void deleteActionIdDetails(Integer attribId)
 {
     try{
     	// Reads ACTION_ID and MODIFY_ID from the attribute row and deletes each non-null action,
     	// so it must run while the attribute row still exists. Errors are only printed.
     	Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribId, 0);
     	DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);
     	if(!dataObj.isEmpty())
     	{
             Row r = dataObj.getFirstRow("ADSMAttributeDetails");
             Long actionId = (Long) r.get("ACTION_ID");
             Long modifyId = (Long) r.get("MODIFY_ID");
             if(actionId != null)
             {
            	 Criteria criter = new Criteria(Column.getColumn("ADMPActionDetails","ACTION_ID"), actionId, 0);
                 CommonUtil.getPersistence().delete(criter);
             }
             if(modifyId != null)
             {
            	 Criteria criter = new Criteria(Column.getColumn("ADMPActionDetails","ACTION_ID"), modifyId, 0);
                 CommonUtil.getPersistence().delete(criter);
             }
         }
     }
     catch(Exception e)
     {
    	 e.printStackTrace();
     }
 }
 
/**
  * To get the list of fields using the datatype
  *
  * @param dataType
  * @return
  */
 public static ArrayList getFieldLdapNames(String dataType)
 {
	 // Lists the LDAP names of fields whose DATA_TYPE equals dataType; the list is empty when
	 // nothing matches or the query fails.
	 ArrayList fieldList = new ArrayList();		
	 try{
		 String tableName = "ADSMCustomFields";
		 SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
		 query.addSelectColumn(Column.getColumn(tableName, "FIELD_ID"));
		 query.addSelectColumn(Column.getColumn(tableName, "LDAP_NAME"));
		 Criteria crit = new Criteria(Column.getColumn("ADSMCustomFields", "DATA_TYPE"), dataType, 0);	
		 query.setCriteria(crit);
		 DataObject dataObj = CommonUtil.getPersistence().get(query);
		 Iterator ite = dataObj.getRows(tableName);
		 while(ite.hasNext())
		 { 
			 Row r = (Row) ite.next();
			 fieldList.add(r.get("LDAP_NAME"));
		 }
	 }
	 catch(Exception e)
	 {
		 e.printStackTrace();
	 }
	 return fieldList;
 }	
 /**
  * 
  * @param tableList - table names has to be passed in array format
  * @param colName - column name without space
  * @param piiType - type of possibilities NONE,MASK
  */
 public static boolean definePIIforColumn(String[] tableList,String colName, String piiType) 
	{
		// Visits only tables that have a TableDetails row. For each whose definition has colName
		// (index -1 means absent), the pii attribute is set. The result is the status of the last
		// table updated, or false when no table has the column or an error occurs. A null or empty
		// piiType is treated as NONE.
		boolean piiStatus = false;
		try 
		{
			if(piiType == null || piiType.equals(""))
			{
				piiType = "NONE";
			}
			Criteria criteria1 = new Criteria(Column.getColumn("TableDetails","TABLE_NAME"), tableList, 8);
			DataObject dataObj1 = CommonUtil.getPersistence().get("TableDetails",criteria1);
			for(Iterator itr1 = dataObj1.getRows("TableDetails"); itr1.hasNext();)
			{
				Row r = (Row) itr1.next();
				String tName = (String)r.get("TABLE_NAME");
				TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(tName);
				
				int index = tDef.getColumnIndex(colName, true);
		
				if(index != -1)
				{
					piiStatus = MetaDataUtil.setAttribute(tName, colName, "pii", piiType);
				}
				
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return piiStatus;
	}
 
 //this is to get the custom attributes of the avaliable
 public static JSONObject getAttributes(JSONObject reqParams, Long loginId, AdventNetResourceBundle rb){
        // reqParams must hold sortCol, sortingOrder, isNavigate, searchText, startIndex and range;
        // isNavigate stores range as the login's default. A search text of "cost" becomes "*cost*"
        // and an empty one "*". The result is escaped by DBUtil.escapeDBWildChars and matched
        // against the LDAP or display name.
        JSONObject responseObj = new JSONObject();
  try {
	   String sortCol=(String)reqParams.get("sortCol");
	   boolean sortingOrder=(Boolean)reqParams.get("sortingOrder");
	   boolean isNavigate = (Boolean)reqParams.get("isNavigate");
	   if(isNavigate){
		   NavigateRangeUtil.setDefaultRange("CustomAttribute", reqParams.getInt("range"), loginId);
		}
	   String searchText = (String)reqParams.get("searchText");
	   if(!searchText.equals("")) {
		   searchText = "*"+searchText+"*";
	   }else {
		   searchText = "*";
	   }
	   searchText = DBUtil.escapeDBWildChars(searchText);
	   Criteria crit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), searchText, 2);
	   crit=crit.or((new Criteria(Column.getColumn("ADSMCustomFields", "DISPLAY_NAME"), searchText, 2)));
	   // The count uses the same criteria with no range, so it reports all matches while
	   // customAttrs holds one page.
	   responseObj.put("count", DBUtil.getCount(crit,"ADSMCustomFields", "FIELD_ID"));
	   JSONArray customAttribs = new JSONArray();
	   SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCustomFields"));
	   query.addSelectColumn(Column.getColumn(null, "*"));
	   query.setCriteria(crit);
       query.addSortColumn(new SortColumn("ADSMCustomFields", sortCol, sortingOrder));
	   // startIndex and range must be Integer values; they page the rows after sorting by sortCol.
	   query.setRange(new Range((Integer)reqParams.get("startIndex"), (Integer)reqParams.get("range")));
	   DataObject dataObj = CommonUtil.getPersistence().get(query);
	   if(!dataObj.isEmpty()){
		   Iterator it = dataObj.getRows("ADSMCustomFields");
		   while(it.hasNext())
		   {
		    Row r = (Row) it.next();
			JSONObject customAttrib = new JSONObject();
			customAttrib.put("uniqueId",(Long)r.get("FIELD_ID") );
	     	customAttrib.put("DISPLAY_NAME", (String)r.get("DISPLAY_NAME"));
	     	customAttrib.put("LDAP_NAME", (String)r.get("LDAP_NAME"));
	     	customAttrib.put("PII", (Boolean)r.get("IS_PII_ENABLED"));
	     	String dataType = (String)r.get("DATA_TYPE");
	     	customAttrib.put( "dataType", dataType);
	     	// Unknown data types get an empty display text.
	     	String dataTypeDisplayText="";
	     	if(dataType.equalsIgnoreCase("CHAR")){
	     		dataTypeDisplayText = rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_unicode_string");
			 }else if(dataType.equalsIgnoreCase("INTEGER")){
				dataTypeDisplayText = rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_integer");
			 }else if(dataType.equalsIgnoreCase("BOOLEAN")){
				dataTypeDisplayText = rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_boolean");
			 }else if(dataType.equalsIgnoreCase("BIGINT")){
				dataTypeDisplayText = rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_large_integer");
			 }else if(dataType.equalsIgnoreCase("DATETIME")){
				dataTypeDisplayText = rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_date_time");
			 }else if(dataType.equalsIgnoreCase("MULTIVALUE")){
				dataTypeDisplayText = rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_multivalue_string");
			 }else if(dataType.equalsIgnoreCase("UTCTIME")){
				dataTypeDisplayText = rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_utc_coded_time");
			 }
	     	customAttrib.put("DATA_TYPE", dataTypeDisplayText);
	     	JSONArray associateReports=new JSONArray();
			// FOR_REPORTS is split on commas and trimmed. Each known name becomes its localized
			// label, joined with ", ", and non-empty raw names go to associateReports. An empty
			// value yields one empty part, so the label text becomes "-" and the array stays
			// empty.
			String reportIDString=(String)r.get("FOR_REPORTS");
			String[] reportIDArray=reportIDString.split(",");
			StringBuffer reportString = new StringBuffer();
			for(int i=0;i<reportIDArray.length;i++)
			{
				String reportName = reportIDArray[i].trim();
				if(i!=0)
					reportString.append(", ");
				if(reportName.equalsIgnoreCase("User Reports")){
					reportString.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.reportname.user_reports"));
				}else if(reportName.equalsIgnoreCase("Password Reports")){
					reportString.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.reportname.password_reports"));
				}else if(reportName.equalsIgnoreCase("Group Reports")){
					reportString.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.reportname.groups_reports"));
				}else if(reportName.equalsIgnoreCase("Computer Reports")){
					reportString.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.reportname.computer_reports"));
				}else if(reportName.equalsIgnoreCase("Exchange Reports")){
					reportString.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.reportname.exchange_reports"));
				}else if(reportName.equalsIgnoreCase("Policy Reports")){
					reportString.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.reportname.policy_reports"));
				}else if(reportName.equalsIgnoreCase("Contact Reports")){
					reportString.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.reportname.contact_reports"));
				}else if(reportName.equalsIgnoreCase("OU Reports")){
					reportString.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.reportname.ou_reports"));
				}
				if(!reportName.equalsIgnoreCase(""))
			        associateReports.put(reportName);
			}
			if(reportString.length()==0)
				reportString.append("-");
			
			customAttrib.put("FOR_REPORTS", reportString.toString());
			customAttrib.put("associateReports", associateReports);
			
	     	JSONArray associateMgmts=new JSONArray();
	     	String mgmtActionStr=(String)r.get("MGMT_ACTIONS");
	     	// MGMT_ACTIONS follows the same scheme without trimming, so entries must match the
	     	// action names exactly.
	     	String[] mgmtActionArr=mgmtActionStr.split(",");
	     	StringBuffer mgmtAction = new StringBuffer();
			for(int i=0;i<mgmtActionArr.length;i++)
			{
				if(i!=0)
					mgmtAction.append(", ");
				if(mgmtActionArr[i].equals("userCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.mgmtname.user_creation"));
				}else if(mgmtActionArr[i].equals("userModification")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.mgmtname.user_modification"));
				}else if(mgmtActionArr[i].equals("contactCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_contact_creation"));
				}else if(mgmtActionArr[i].equals("contactModification")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_contact_modification"));
				}else if(mgmtActionArr[i].equals("groupCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_group_creation"));
				}else if(mgmtActionArr[i].equals("groupModification")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_group_modification"));
				}else if(mgmtActionArr[i].equals("ouCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_ou_creation"));
				}else if(mgmtActionArr[i].equals("ouModification")){
					mgmtAction.append(rb.getString("admp.mgmt.grp_mgmt.mgmtcategory.ou_modification"));	
				}else if(mgmtActionArr[i].equals("sharedMailboxCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_sh_mailbox_creation"));
				}else if(mgmtActionArr[i].equals("linkedMailboxCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_lk_mailbox_creation"));
				}else if(mgmtActionArr[i].equals("sharedMailboxModification")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_sh_mailbox_modification"));
				}else if(mgmtActionArr[i].equals("rmMailboxCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_rm_mailbox_creation"));
				}else if(mgmtActionArr[i].equals("rmMailboxModification")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_rm_mailbox_modification"));
				}else if(mgmtActionArr[i].equals("eqMailboxCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_eq_mailbox_creation"));
				}else if(mgmtActionArr[i].equals("eqMailboxModification")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribvalue_eq_mailbox_modification"));
				}else if(mgmtActionArr[i].equals("computerCreation")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.mgmtname.computer_creation"));
				}else if(mgmtActionArr[i].equals("computerModification")){
					mgmtAction.append(rb.getString("admp.admin.custom_settgs.ldap_attrbs.mgmtname.computer_modification"));
				}
				if(!mgmtActionArr[i].equals(""))
					associateMgmts.put(mgmtActionArr[i]);
			}
			if(mgmtAction.length()==0)
				mgmtAction.append("-");
			customAttrib.put("MGMT_ACTIONS", mgmtAction.toString());
			customAttrib.put("associateMgmts", associateMgmts);
			customAttribs.put(customAttrib);
	       }
		}
	   responseObj.put("customAttrs", customAttribs);
  }catch(Exception e){
	  e.printStackTrace();
  }
  return responseObj;
 }		

/**
* To check whether the LDAP name you chosen is already associated with the other report
*/
public static String isAlreadyAssociatedLdap(JSONArray associateReports, String ldapName, String displayName){
	// Spaces in displayName become underscores, so "Cost Centre" becomes "Cost_Centre". The lookup
	// matches either the LDAP name or ATTRIB_COLUMN_NAME, within the same id band as the
	// request-based version. The first selected category in reports order returns its heading key;
	// with no match, the result is an empty string.
	String associatedReport="";
	displayName = displayName.replaceAll(" ", "_");
	try
	{
		for(int i=0;i<CustomAttribUtil.reports.length;i++)
		{
			boolean isExists = false;
			// A category counts as selected when any associateReports entry equals its label,
			// ignoring case.
			for(int j=0;j<associateReports.length(); j++){
				String reportCategory = (String)associateReports.get(j);
				if(reportCategory.equalsIgnoreCase(CustomAttribUtil.reports[i])){
					isExists = true;
				}
			}
			if(isExists){
				Properties rangeProps = InputsUtil.getObjectAttrRange(objectClass[i]);
			    Integer minAttrRange = (Integer)rangeProps.get("MIN_RANGE");
			    Integer maxAttrRange = (Integer)rangeProps.get("MAX_RANGE");
			    Integer minCustomAttrRange = (Integer) rangeProps.get("CUSTOM_START_RANGE");
			    if(minCustomAttrRange==0)
			    {
			    	minCustomAttrRange=1500+(i*1000);
			    }
			    maxAttrRange = minCustomAttrRange;
			    Column ldapCol = Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME");
			    Column displayCol = Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME");
			    Column idCol = Column.getColumn("ADSMAttributeDetails","ATTRIB_ID");
			    Criteria criteria = new Criteria(ldapCol, ldapName, 0);
			    criteria = criteria.or(new Criteria(displayCol, displayName, 0));
			    Criteria minCriteria = criteria.and(new Criteria(idCol, minAttrRange, 4));
			    Criteria maxCriteria = minCriteria.and(new Criteria(idCol, maxAttrRange, 7));
			    DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", maxCriteria);
			    if(!dataObj.isEmpty())
			    {
			    	associatedReport  = CustomAttribUtil.reportHeadings[i];
			    	break;
			    }
			}
		}
	}
	catch(Exception e){
		e.printStackTrace();
    }
	return associatedReport;
}
/**
* To check whether the Display name you chosen is already associated with the other report
*/
public static String isAlreadyAssociatedDisplayName(JSONArray associateReports, String displayName){
	String associatedReport="";
	// Uses the same category scan and id band as isAlreadyAssociatedLdap, but compares only
	// ATTRIB_COLUMN_NAME with the underscored display name.
	displayName = displayName.replaceAll(" ", "_");
	try
	{
		for(int i=0;i<CustomAttribUtil.reports.length;i++)
		{
			boolean isExists = false;
			for(int j=0;j<associateReports.length(); j++){
				String reportCategory = (String)associateReports.get(j);
				if(reportCategory.equalsIgnoreCase(CustomAttribUtil.reports[i])){
					isExists = true;
				}
			}
			if(isExists){
				Properties rangeProps = InputsUtil.getObjectAttrRange(objectClass[i]);
			    Integer minAttrRange = (Integer)rangeProps.get("MIN_RANGE");
			    Integer maxAttrRange = (Integer)rangeProps.get("MAX_RANGE");
			    Integer minCustomAttrRange = (Integer) rangeProps.get("CUSTOM_START_RANGE");
			    if(minCustomAttrRange==0)
			    {
			    	minCustomAttrRange=1500+(i*1000);
			    }
			    maxAttrRange = minCustomAttrRange;
			    Column displayCol = Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME");
			    Column idCol = Column.getColumn("ADSMAttributeDetails","ATTRIB_ID");
			    Criteria criteria = new Criteria(displayCol, displayName, 0);
			    Criteria minCriteria = criteria.and(new Criteria(idCol, minAttrRange, 4));
			    Criteria maxCriteria = minCriteria.and(new Criteria(idCol, maxAttrRange, 7));
			    DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", maxCriteria);
			    if(!dataObj.isEmpty())
			    {
			    	associatedReport  = CustomAttribUtil.reportHeadings[i];
			    	break;
			    }
			}
	    }
	}
	catch(Exception e){
		e.printStackTrace();
    }
	return associatedReport;
}

             /**
              * Checks whether the content refers to any PII enabled custom attribute as %LDAP_NAME%.
              * @param content
              *                  - content to be saved for the object.
              * @return
              *                 - true if a PII enabled attribute is referred in the content.
              */
             public static boolean containsPIIAttribute(String content){
             	// Checks content for %LDAP_NAME% of each PII-enabled field, case-sensitively, for
             	// example "%employeeID%". Returns true at the first hit, and false when none match
             	// or the query fails.
             	try{
             		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCustomFields"));
             		query.setCriteria(new Criteria(Column.getColumn("ADSMCustomFields", "IS_PII_ENABLED"), true, 0));
             		query.addSelectColumn(Column.getColumn("ADSMCustomFields", "FIELD_ID"));
             		query.addSelectColumn(Column.getColumn("ADSMCustomFields", "LDAP_NAME"));
             		DataObject dataObj = CommonUtil.getPersistence().get(query);
             		Iterator<?> it = dataObj.getRows("ADSMCustomFields");
             		while(it.hasNext()){
             			Row row = (Row) it.next();
             			String ldapName = (String)row.get("LDAP_NAME");
             			if(content.contains("%"+ldapName+"%")){
             				return true;
             			}
             		}
             	}catch(Exception e){
                     e.printStackTrace();
                 }
                 return false;
            }
             
        /**
         * @param params
         * @param loginId
         * @param columnList
         * @return The list of values for the given table and the requested columns
         */
        public static DataObject getResultList(String params, Long loginId, ArrayList<HashMap> columnList){
                // params is parsed with org.json, whose getString throws when searchPattern is
                // missing. The table comes from the first columnList entry only, so the list must
                // be non-empty and every column must belong to that table; both failures happen
                // before the try and reach the caller.
                ArrayList details = new ArrayList();
                DataObject dataObj = null;
                JSONObject json = new JSONObject(params);
                String searchPattern = json.getString("searchPattern");
                HashMap columnProp = columnList.get(0);
                String tableName = (String)columnProp.get("TABLE_NAME");
                try{
                        // The subquery takes the maximum UNIQUE_ID per ATTRIBUTE_NAME, and the
                        // main query keeps rows that meet a UNIQUE_ID criterion against that
                        // derived column, using comparator 8.
                        SelectQuery subquery = new SelectQueryImpl(Table.getTable(tableName));
                        Column maxCount = (Column.getColumn(tableName,"UNIQUE_ID")).maximum();
                        subquery.addSelectColumn(maxCount);
                        ArrayList list = new ArrayList();
                        list.add(Column.getColumn(tableName, "ATTRIBUTE_NAME"));
                GroupByClause gpc = new GroupByClause(list);
                subquery.setGroupByClause(gpc);
                DerivedColumn column = new DerivedColumn("DerivedColAlias", subquery);
                Criteria crit = new Criteria(new Column(tableName,"UNIQUE_ID"), column, 8);
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSortColumn(new SortColumn(tableName, "ATTRIBUTE_NAME", true));
                Criteria criteria = null;
                for(int i=0;i<columnList.size();i++)
                {
                        columnProp = columnList.get(i);
                        query.addSelectColumn(Column.getColumn(tableName, (String)columnProp.get("COLUMN_NAME")));
                }
                // A non-empty pattern is wrapped in asterisks and matched on ATTRIBUTE_NAME with
                // the extra false flag, then ANDed with the subquery criterion.
                if(!searchPattern.equals("") && searchPattern!=null){
                        searchPattern = "*"+searchPattern+"*";
                        criteria = new Criteria(Column.getColumn(tableName, "ATTRIBUTE_NAME"), searchPattern, 2, false);
                }
                if(criteria !=null)
                {
                criteria = criteria.and(crit);
                }
                else
                {
                      criteria = crit;
                }
            // Rows flagged IS_DEFAULT or IS_DEFUNCT are always excluded. The method returns null
            // if the query throws.
            Criteria criteria1 = new Criteria(Column.getColumn(tableName, "IS_DEFAULT"), false, 0);
            criteria1=criteria1.and(new Criteria(Column.getColumn(tableName, "IS_DEFUNCT"), false, 0));
            criteria=criteria.and(criteria1);
                query.setCriteria(criteria);
                dataObj =  CommonUtil.getPersistence().get(query);

                }catch(Exception e){
                        e.printStackTrace();
                }
                return dataObj;

        }            
}
