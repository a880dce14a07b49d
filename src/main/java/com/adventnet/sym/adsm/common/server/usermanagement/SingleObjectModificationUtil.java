/*
 * Builds query criteria and display values for the single-object modification views of users,
 * computers, groups, contacts and OUs. The getSearchCriteria overloads all funnel into the
 * six-argument form. That form picks a list of attribute properties, drops the columns that must
 * not be searched, ORs one pattern criterion per kept column and ANDs the result onto the caller's
 * criteria. fillResult walks an attribute list, reads each column from a DataSet and stores a
 * display value in the result Properties. It gets that value through getvalue, getDataType or
 * decryption. getGUIDFromDN and getDataType each read the first matching row from persistence.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class SingleObjectModificationUtil {

	
	private static Logger out =  java.util.logging.Logger.getLogger("ADMangLogger");
	/**
	 * These report ids are compared by equals against the reportId argument of getSearchCriteria
	 * to choose a custom search column profile.
	 */
	public static Integer MODIFY_SINGLE_USER_REPORT_ID = 6008;
	public static Integer MODIFY_SINGLE_COMPUTER_REPORT_ID = 3000;
	public static Integer MODIFY_SINGLE_GROUP_REPORT_ID = 4002;
	public static Integer MODIFY_SINGLE_CONTACT_REPORT_ID = 3011;
	public static Integer MODIFY_SINGLE_OU_REPORT_ID = 9008;
	
	/**
	 * Passes only a profile, so the search columns come from that search profile and no custom
	 * LDAP filter applies.
	 */
	public static Criteria getSearchCriteria(Criteria criteria, String searchPattern, Long profile_id){
		return getSearchCriteria(criteria, searchPattern, profile_id, null, null, null);
	}

	/**
	 * Passes a report and login, so the report's view columns are used when both are non-null,
	 * filtered by the custom list if reportId is one of the five constants.
	 */
	public static Criteria getSearchCriteria(Criteria criteria, String searchPattern, Integer reportId, Long loginId){
		return getSearchCriteria(criteria, searchPattern, null, reportId, loginId, null);
	}


	/**
	 * Takes the profile first and the criteria third, unlike the other overloads; the object id
	 * selects the object-specific search profile list.
	 */
	public static Criteria getSearchCriteria(Long profile_id, int object_id, Criteria criteria, String searchPattern) {
		return getSearchCriteria(criteria, searchPattern, profile_id, null, null, object_id);
	}
	/**
	 * Returns the input criteria unchanged when no column survives the filters. Otherwise it
	 * returns criteria AND (col1 match OR col2 match ...), so criteria must be non-null in that
	 * case.
	 */
	public static Criteria getSearchCriteria(Criteria criteria, String searchPattern, Long profile_id, Integer reportId, Long loginId,Integer object_id){
		Criteria searchCrit = null;
		ArrayList searchList = new ArrayList();
		ArrayList customSearchList = new ArrayList();
		// For any other report id customSearchList stays empty, which turns off the LDAP-name
		// filter below.
		if(reportId != null && !reportId.equals(null)){	
			if(reportId.equals(MODIFY_SINGLE_USER_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_USER_SEARCH_COLUMNS_PROFILE_ID);
			}
			else if(reportId.equals(MODIFY_SINGLE_COMPUTER_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_COMPUTER_SEARCH_COLUMNS_PROFILE_ID);
			}
			else if(reportId.equals(MODIFY_SINGLE_GROUP_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_GROUP_SEARCH_COLUMNS_PROFILE_ID);
			}
			else if(reportId.equals(MODIFY_SINGLE_CONTACT_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_CONTACT_SEARCH_COLUMNS_PROFILE_ID);
			}
			else if(reportId.equals(MODIFY_SINGLE_OU_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_OU_SEARCH_COLUMNS_PROFILE_ID);
			}
		}
		// Source precedence: report view columns need both reportId and loginId. Failing that, a
		// non-null object_id uses the object-specific profile list. Otherwise only profile_id is
		// used.
		if( (reportId != null && !reportId.equals(null)) && (loginId!=null && !loginId.equals(null))){
			searchList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
		}
		else if(object_id != null){
			searchList = SearchProfileHandler.getSPAttributeList("ADSMSPSearchColumns",
					profile_id, null, null, object_id);
		} 
		else{
			
			searchList = SearchProfileHandler.getSPAttributeList("ADSMSPSearchColumns",profile_id);
			
		}	

		for(int i = 0 ; i < searchList.size() ; i++){
			Properties searchProperties = (Properties)searchList.get(i);
			String searchtable = searchProperties.getProperty("TABLE_NAME");
			String searchColumn = searchProperties.getProperty("ATTRIB_COLUMN_NAME");
			Long attrDataHandlerType = (Long)searchProperties.get("DATA_HANDLER_TYPE");
			String showSearchValue = searchProperties.getProperty("SHOW_SEARCH");
			String ldapName = searchProperties.getProperty("ATTRIB_LDAP_NAME");
			// With a non-empty custom list, a column is kept only if its ATTRIB_LDAP_NAME is in
			// that list.
			if(!customSearchList.isEmpty() ){
				if(!customSearchList.contains(ldapName)){
					continue;
				}
			}

			// The distinguished-name column is left out only when the pattern is "C*" in any
			// letter case.
			if(searchColumn.equalsIgnoreCase("DISTINGUISHED_NAME") && searchPattern.equalsIgnoreCase("C*")){
				continue;
			}
			if(searchColumn.equalsIgnoreCase("LOCK_OUT_STATUS")){
				continue;
			}
			if(searchColumn.equalsIgnoreCase("LOGON_COUNT")){
				continue;
			}

			// Attributes with data handler types 6, 7, 9 or 10 are never added to the search.
			if(attrDataHandlerType != null 
					&& (attrDataHandlerType.longValue() == 6L || attrDataHandlerType.longValue() == 7L 
					|| attrDataHandlerType.longValue() == 9L || attrDataHandlerType.longValue() == 10L)){
				continue;
			}

			if(showSearchValue != null && showSearchValue.equalsIgnoreCase("false")){
				continue;
			}
			// The first kept column starts the criterion and later ones are ORed on. For example,
			// if columns A and C are kept and B is skipped, the result is A-match OR C-match.
			if(i==0){
				searchCrit =  new Criteria(Column.getColumn(searchtable, searchColumn), searchPattern, 2, false);
			}else if(searchCrit == null){
				searchCrit =  new Criteria(Column.getColumn(searchtable, searchColumn), searchPattern, 2, false);
			}
			else{
				searchCrit = searchCrit.or(new Criteria(Column.getColumn(searchtable, searchColumn), searchPattern, 2, false));
			}
		}


		if(searchCrit != null){
			criteria=criteria.and(searchCrit);
		}
		return criteria;
	}
	
	/**
	 * Maps a raw stored string to display text by column name, falling through to the value itself
	 * for unknown columns. value must be non-null. A non-numeric value for the numeric columns
	 * throws, and fillResult catches it.
	 */
	public static String getvalue(AdventNetResourceBundle rb, String columnName, String value, Long loginId) {
		StringBuilder tdCellValue = new StringBuilder(); 
		String	 trimedValue = "";

		if (columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")) {
			// "0" shows the never-expires text; any other value is parsed as a file time.
			if (!value.equals("0")) {
				Long fileTime = Long.parseLong(value.toString());
				value = DateTimeUtil.getAccountExpiresDateFromFileTime(fileTime, rb, loginId);
			}
			else {
				value = rb.getString("admp.reports.user.account_exp_date.never_expires");
			}
			trimedValue = value.toString();
		}
		else if (columnName.equalsIgnoreCase("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("COMPUTER_STATUS") ||
				columnName.equalsIgnoreCase("GROUP_TYPE") || columnName.equalsIgnoreCase("BITLOCKER_STATUS") || columnName.equalsIgnoreCase("GROUP_SCOPE")
				) {
			// For these status columns the stored value is itself the resource bundle key.
			trimedValue = rb.getString(value);
		}
		else if (columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") ) {
			// "-2" shows "-", "0" shows the must-change-at-next-logon text, and "-1" shows
			// never-expires. Any other number is formatted as a date.
			if (!value.equals("0") && !value.equals("-1") && !value.equals("-2")) { 
				Long time = Long.parseLong(value.toString());
				value = DateTimeUtil.formatDate(time, loginId);
			}
			else {
				if(value.equals("-2")) {
					value = "-";
				}
				else if(value.equals("0")) {
					value = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
				}
				else {
					value = rb.getString("admp.reports.user.pwd_exp_date.never_expires");
				}
			}
			trimedValue = value.toString();
		}
		else if (columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD") ) {
			value = DateTimeUtil.getDaysToExpire(value.toString(), rb);
			trimedValue = value.toString();
		}
		else if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") ) {
			// "0" shows the not-applicable text; for example "0" gives not-applicable, while a
			// nonzero value gives the day count from getNoOfDays.
			Long longObj = new Long(value.toString());
			value = rb.getString("admp.common.text.not_applicable");
			if(longObj.longValue() != 0) {
				value = new Long(DateTimeUtil.getNoOfDays(longObj)).toString();
			}
			trimedValue = value.toString();
		}
		else if (columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET") ) {
			value = rb.getString(DateTimeUtil.getDaysSincePasswordSet(value.toString()));
			trimedValue = value.toString();
		}
		else if (columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED")|| columnName.equalsIgnoreCase("LAST_LOGON_TIME") || columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("LAST_LOGOFF_TIME") || columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") || columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") || columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("LAST_ACCESS_TIME") || columnName.equalsIgnoreCase("LAST_WRITE_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("CHANGED_ON") || columnName.equalsIgnoreCase("LOCK_OUT_TIME")|| columnName.equalsIgnoreCase("O365_LAST_LOGON_TIME")|| columnName.equalsIgnoreCase("O365_LAST_LOGOFF_TIME")) {
			// "0" and "-" stay as they are, except that PASSWORD_LAST_SET then shows the
			// must-change text. An unparsable value is kept unchanged.
			if(!value.equals("0") && !value.equals("-")) {
				try	{
					Long fileTime = Long.parseLong(value.toString());
					value = DateTimeUtil.getDateFromFileTime(fileTime, loginId);
				} catch (NumberFormatException ex) {
					value = value.toString();
				}
			}
			else {
				if(columnName.equalsIgnoreCase("PASSWORD_LAST_SET")) {
					value = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
				}
			}
			trimedValue = value.toString();
		}
		else if (columnName.equalsIgnoreCase("IS_SUSPENDED") ) {
			if(value.equalsIgnoreCase("true")){
				trimedValue = rb.getString("admp.reports.gapps.text.user_status_suspended");
			}else{
				trimedValue = rb.getString("admp.reports.gapps.text.user_status_active");
			}
		}
		else if (columnName.equalsIgnoreCase("CHANGEPASSWORDATNEXTLOGIN") ) {//No I18N
			if(value.equalsIgnoreCase("true")){
				trimedValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.true");
			}else{
				trimedValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.false");
			}
		}
		else if (columnName.equalsIgnoreCase("USAGE_LOCATION")) {
			 value = O365MgmtHandlerUtil.getCountryName(value);
			trimedValue = value;
		}
		else {
			trimedValue = value.toString();
		}
		tdCellValue.append(trimedValue);
		return tdCellValue.toString();
	}


	/**
	 * ORs one criterion per OU DN on the DISTINGUISHED_NAME column of baseTableName. An empty list
	 * returns criteria unchanged.
	 */
	public static Criteria getOUSearchCriteria(Criteria criteria, ArrayList ouList, String baseTableName){
	Criteria ouCrit = null;
	for(int i = 0 ; i < ouList.size() ;i++){
		String ouDN = (String)ouList.get(i);
		Criteria crite = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), ouDN, 11);
		if(ouCrit == null){
			ouCrit = crite;
		}
		else{
			ouCrit = ouCrit.or(crite);
		}
	}
	if(ouCrit != null){
		criteria = criteria.and(ouCrit);
	}
		return criteria;
	}

	/**
	 * Each attribute runs in its own try, so a failing attribute adds no entry for its column and
	 * the loop goes on. A null attributeList adds nothing.
	 */
	public static void fillResult(DataSet dataSet,	Properties result, ArrayList attributeList, AdventNetResourceBundle rb, Long loginId){
		for (int i = 0; attributeList != null &&  i < attributeList.size(); i++) {
			try{
			Properties attributeProperties = (Properties) attributeList.get(i);
			String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
			Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
			String attributeTableName = attributeProperties.getProperty("TABLE_NAME");
			Long attributeType = (Long) attributeProperties.get("DATA_HANDLER_TYPE");
			String dataType = "";

			// Attribute 1255 is computed from the DataSet's lockout status, not from its own
			// column. It also stores the boolean under IS_ACCOUNT_LOCKED.
			if(attributeId.intValue() == 1255){
				boolean isLocked = UserHandler.getLockoutStatus(dataSet);
				String lockoutStatus = rb.getString("admp.reports.user.customized_column_values.Not_Locked");
				if(isLocked){
					lockoutStatus = rb.getString("report.user.account_status.locked");
				}
				result.put(columnName,lockoutStatus);
				result.put("IS_ACCOUNT_LOCKED", isLocked);
			}
				else if (dataSet.getValue(columnName) != null) {
					Object obj = dataSet.getValue(columnName);
					// For CustomDetails attributes of handler type 9 or 10, only type 10 looks up
					// the field's data type. Type 9 keeps "" and so is treated as a file time;
					// only type 10 with BIGINT goes through getvalue.
					if ((attributeTableName.contains("CustomDetails")) && (attributeType != null && (attributeType.equals(9L) || attributeType.equals(10L)))) {
						if (attributeType.equals(10L)) {
							dataType = getDataType(attributeId);
						}
						if (!dataType.equalsIgnoreCase("BIGINT")) {

							String value = obj.toString();
							if (!value.equals("0") && !value.equals("-")) {
								try {
									Long fileTime = Long.parseLong(value);
									obj = DateTimeUtil.getDateFromFileTime(fileTime, loginId);
								} catch (NumberFormatException ex) {
									ex.printStackTrace();
								}
							}
						} else {
							obj = getvalue(rb, columnName, obj.toString(), loginId);
						}
				  } else if(attributeId.equals(ReportAttributesUtil.LAPS_PWD_ATTR_ID)){
					   String value = obj.toString();
					   try {
						   if(!value.equals("-")){
							   obj =  CommonUtil.decrypt(value);
						   }else{
							   obj = value;
						   }
					   }  catch (Exception e) {
							e.printStackTrace();
						}
				  } else {
					  	obj = getvalue(rb, columnName, obj.toString(), loginId);
					  }
				   result.put(columnName, obj);
				}else{
					result.put(columnName, "-");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}


	}
	
	/**
	 * Returns OBJECT_GUID from the first row of tableName matching both the DN and the domain
	 * name. It returns null when no row matches or any exception occurs.
	 */
	public static String getGUIDFromDN(String dn, String tableName, String domainName) {
		String guid = null;
		try{
			Criteria crit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), dn, 0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.setCriteria(crit);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(tableName);
				guid = (String) row.get("OBJECT_GUID");
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return guid;
	}
	
	/**
	 * Joins attribute details to custom fields on the LDAP name to get the field's DATA_TYPE. It
	 * returns "" when no row matches. DataAccessException reaches the caller, where fillResult's
	 * per-attribute catch handles it.
	 */
	public static String getDataType(Integer attributeId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
		Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attributeId, 0);
		query.addJoin(new Join("ADSMAttributeDetails", "ADSMCustomFields", new String[]{"ATTRIB_LDAP_NAME"}, new String[]{"LDAP_NAME"}, 2));
		query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
		query.addSelectColumn(Column.getColumn("ADSMCustomFields","DATA_TYPE"));
		query.addSelectColumn(Column.getColumn("ADSMCustomFields","FIELD_ID"));
		String dataType = "";
		DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
		if(!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ADSMCustomFields");
			dataType = (String) row.get("DATA_TYPE");
		}
		return dataType;
	}
	
}
