/*
 * Static helpers that read Microsoft 365 and Azure AD data from the persistence layer: role
 * details, applications, group members and source anchor values for hybrid users; one helper also
 * maps error text to resource keys. Most methods build a Criteria, fetch rows through
 * CommonUtil.getPersistence() and copy the needed columns into a map, list or DataObject. Tenant
 * IDs are first turned into a WAAD domain ID through O365MgmtHandler, and for group members that
 * ID is then turned into an O365 account ID. Exceptions are printed and swallowed, so callers get
 * an empty map or list, or a null DataObject, rather than an error.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class O365Util {
	
	public final static String M365_USERS_TABLE = "O365Users";
	public final static String M365_GROUPS_TABLE = "O365Groups";
	public final static String M365_GROUP_MEMBERS_TABLE = "O365GroupMembers";
	
	/* RoleDetails Table */
   /**
	*  OBJECT_ID  - GUID of the role.
	*  OBJECT_TYPE  - Type of the role (Built-in or custom)
	*  ROLE_NAME   - Role name (Global administrator)
	*  WAAD_DOMAIN_ID  - Domain ID. 
	*  Returns a map with IS_PRIVILEGED and ROLE_NAME of the matching role (empty if none)
	*/
   public static HashMap getO365RoleDetailForId(Long waadDomainId, String ObjectID){
		DataObject dataObj = null;
		HashMap o365RoleDetailMap = new HashMap();
		try{
			// Both the role GUID and the domain must match. If several rows match, each later row
			// overwrites the two map entries; with no match or on failure the map comes back
			// empty.
			Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","OBJECT_ID"),ObjectID,0);
			c=c.and(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","WAAD_DOMAIN_ID"),waadDomainId,0));
			dataObj = CommonUtil.getPersistence().get("ADSMWAADO365RoleDetails", c);
			
			Iterator it=dataObj.getRows("ADSMWAADO365RoleDetails");
			while(it.hasNext())
			{
			    Row r=(Row)it.next();
			    o365RoleDetailMap.put("IS_PRIVILEGED", (Boolean)r.get("IS_PRIVILEGED"));
			    o365RoleDetailMap.put("ROLE_NAME", (String)r.get("ROLE_NAME"));
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return o365RoleDetailMap;
	}
	
	/**
	 * Count query - If true, no sorting or range is applied
	 * startIndex - Specify the start index for the pagination 
	 * range - No of records to be fetched
	 * isACC - If true, retrieve all the roles; otherwise only built-in roles except the default user roles
	 */
	public static DataObject getO365Roles(Long waadDomainId, String searchTxt, Boolean isCountQuery, Integer startIndex, Integer range, Boolean isACC){
		DataObject dataObj = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADO365RoleDetails"));
		try{
			Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","WAAD_DOMAIN_ID"),waadDomainId,0);
			if(searchTxt != null && !searchTxt.equals("")){
				// Each backslash is doubled before the text is wrapped in * wildcards, so the
				// search "a\b" becomes the pattern "*a\\b*".
				searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
				searchTxt = "*"+searchTxt+"*";
				c=c.and(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","ROLE_NAME"),searchTxt,2));
			}
			// isACC and isCountQuery are unboxed, so a null flag throws inside the try and the
			// method returns null, as it does on any query failure.
			if(!isACC){
				c = c.and(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","OBJECT_TYPE"),"Built-in",0));
				// Without isACC, only Built-in rows are kept, and the three OBJECT_IDs in this
				// list are left out.
				ArrayList defaultUserRoleIds = new ArrayList(Arrays.asList("10dae51f-b6af-4016-8d66-8c2a99b929b3","2af84b1e-32c8-42b7-82bc-daa82404023b",
						"a0b1b346-4d3e-4e8b-98f8-753987be4970"));
				c = c.and(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","OBJECT_ID"),defaultUserRoleIds.toArray(),9));
			}
			// A count query skips sorting and the Range so it sees every matching row; a list
			// query is sorted by ROLE_NAME ascending and returns range rows from startIndex.
			if(!isCountQuery){
				query.addSortColumn(new SortColumn("ADSMWAADO365RoleDetails","ROLE_NAME",true));
				Range setRange = new Range(startIndex,range);
				query.setRange(setRange);
			}
			query.setCriteria(c);
			Column col1 = Column.getColumn("ADSMWAADO365RoleDetails", "*");
			query.addSelectColumn(col1);
			dataObj = CommonUtil.getPersistence().get(query);
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Count query - If true, no sorting or range is applied
	 * startIndex - Specify the start index for the pagination 
	 * range - No of records to be fetched
	 */
	public static DataObject getO365Applications(Long o365AccountId, String searchTxt, Boolean isCountQuery, Integer startIndex, Integer range){
		DataObject dataObj = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365Applications"));
		try{
			Criteria c = new Criteria(Column.getColumn("O365Applications","O365_ACCOUNT_ID"),o365AccountId,0);
			c = c.and(new Criteria(Column.getColumn("O365Applications","IS_DELETED"),false,0));
			// Rows are further limited by the report-generation criteria built for this account
			// and the SERVICE_PRINCIPAL report.
			Long reportId = ReportHandler.getReportId("SERVICE_PRINCIPAL");
			c = c.and(O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId));
			if(searchTxt != null && !searchTxt.equals("")){
				searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
				searchTxt = "*"+searchTxt+"*";
				Criteria searchCrit = new Criteria(Column.getColumn("O365Applications","DISPLAY_NAME"),searchTxt,2);
				// The name and APP_ID matches are grouped before being ANDed, so the account,
				// deletion and generation filters apply to both; the TAGS filter added
				// later still applies to both branches.
				searchCrit = searchCrit.or(new Criteria(Column.getColumn("O365Applications","APP_ID"),searchTxt,2));
				c=c.and(searchCrit);
			}
			if(!isCountQuery){
				query.addSortColumn(new SortColumn("O365Applications","DISPLAY_NAME",true));
				Range setRange = new Range(startIndex,range);
				query.setRange(setRange);
			}
			// The TAGS filter is added after the paging setup, but it narrows count and list
			// queries alike.
			c = c.and(new Criteria(Column.getColumn("O365Applications","TAGS"),"*WindowsAzureActiveDirectoryIntegratedApp*",2));
			query.setCriteria(c);
			Column col1 = Column.getColumn("O365Applications", "*");
			query.addSelectColumn(col1);
			dataObj = CommonUtil.getPersistence().get(query);
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

	public static DataObject getDOForO365RoleDetails(String[] objectIDS){
		DataObject dataObj = null;
		try{
			// Each entry is compared with both OBJECT_ID and ROLE_NAME, so GUIDs, names or a mix
			// may be passed; there is no WAAD_DOMAIN_ID filter, so rows from any domain can match.
			// Returns null if the fetch fails.
			Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","OBJECT_ID"),objectIDS,8);
			c=c.or(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","ROLE_NAME"),objectIDS,8));
			dataObj = CommonUtil.getPersistence().get("ADSMWAADO365RoleDetails", c);
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}
	
	public static ArrayList getO365RolesForAudit(String o365TenantId, ArrayList objectIDS){
		DataObject dataObj = null;
		ArrayList roleList = new ArrayList();
		try{
			// The tenant ID is resolved to the WAAD domain ID that keys the role table. The list
			// holds only ROLE_NAME values in row order, and it stays empty on no match or on any
			// failure, including a null objectIDS.
			Long accId = O365MgmtHandler.getWaadDomainId(o365TenantId);
			Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","OBJECT_ID"),objectIDS.toArray(),8);
			c = c.and(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails","WAAD_DOMAIN_ID"),accId,0));
			dataObj = CommonUtil.getPersistence().get("ADSMWAADO365RoleDetails", c);
			Iterator it=dataObj.getRows("ADSMWAADO365RoleDetails");
			while(it.hasNext())
			{
			    Row r=(Row)it.next();
			    roleList.add((String)r.get("ROLE_NAME"));
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return roleList;
	}
	
	/**
	 * Used in conditions for excluding hybrid users from Azure AD or Microsoft 365 reports.
	 * @param guid of the hybrid user
	 * @param tenantId
	 * @return sourceAnchor values for the guid corresponding to the immutableId/mS-DS-ConsistencyGuid of user
	 */
	public static HashMap getSourceAnchorValue(String guid, String tenantId)
	{
		HashMap sourceAnchorValueMap = new HashMap();
		// The guid itself is the default result, used as is when the source anchor column is
		// OBJECT_GUID.
		String sourceAnchorValue = guid;
		
		try {
			
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
			Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
			Properties sourceAnchorProps = (Properties) sourceAnchorDetails.get("user");
			
			String columnName = (String) sourceAnchorProps.get("COLUMN_NAME");
			if(!columnName.equalsIgnoreCase("OBJECT_GUID"))
			{
				String tableName = (String) sourceAnchorProps.get("TABLE_NAME");
				// The lookup value gets braces only when it has none, so "abc" is searched as
				// "{abc}".
				if(guid.indexOf("{") == -1) {
					guid = "{"+guid+"}";
				}
				Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, 0);
				DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
				// Null means no usable anchor exists: no user row, an empty value, or "-" in the
				// MS_DS_CONSISTENCYGUID column. An empty map means the lookup itself failed.
				if(dataObj.isEmpty()) {
					return null;
				}
				Row userValuesRow = dataObj.getRow(tableName);
				sourceAnchorValue = (String) userValuesRow.get(columnName);
				if(sourceAnchorValue == null || sourceAnchorValue.equals(""))
				{
					return null;
				} else if(columnName.equalsIgnoreCase("MS_DS_CONSISTENCYGUID") && sourceAnchorValue.equals("-"))	{
					return null;
				}
			}
			sourceAnchorValueMap.put("sourceAnchorValue",sourceAnchorValue);	
			// isGUIDValue is false only when the column is neither consistency guid nor
			// OBJECT_GUID and the value differs from the lookup guid. Example: an OBJECT_GUID
			// column with guid "abc" gives {sourceAnchorValue=abc, isGUIDValue=true}.
			if(!columnName.equalsIgnoreCase("MS_DS_CONSISTENCYGUID") && !columnName.equalsIgnoreCase("OBJECT_GUID") && !sourceAnchorValue.equals(guid)) {
				sourceAnchorValueMap.put("isGUIDValue",false);
			} else {
				sourceAnchorValueMap.put("isGUIDValue",true);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return sourceAnchorValueMap;
	}
	
	public static String getCustomErrorMsg(String error, String commandName, AdventNetResourceBundle rb) {
		String errorMsg = "";
		// error and commandName must be non-null. The first phrase is matched case-sensitively,
		// while "couldn't be found" is checked on the lowercased text; "user not found" and
		// "aadsts50034" are case-sensitive.
		if ((error.contains("the operation couldn't be performed") && error.toLowerCase().contains("couldn't be found")) 
				|| error.contains("user not found") || error.contains("aadsts50034")) {
			if(commandName.equals("EXCHONLINECMD")) {
				return "admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user";
			} else {
				return "admp.ad_mgmt.modify_user.user_not_found";
			}
		} else if (error.toLowerCase().contains("mailbox not found")) {
			return "admp.admin.custom_settgs.dis_policy.cannot_find_o365_mailbox_for_user";
		}
		// Text that matches no rule is returned unchanged, so callers may get either a resource
		// key or the raw message.
		return error;
	}
	
	/**
	 * Retrieve user or group members of the Microsoft group
	 * @param o365TenantId
	 * @param groupIds
	 * @param isUser true - USER, false - GROUP
	 * */
	public static ArrayList<String> getO365GroupMembers(String o365TenantId, ArrayList groupIds, Boolean isUser){
		ArrayList<String> membersList = new ArrayList<String> ();
		DataObject dataObj = null;
		String memberType = isUser ? "User" : "Group";
		try{
			Long waadDomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
			// The group members table is keyed by the O365 account ID, so the tenant goes through
			// two lookups: tenant to WAAD domain ID, then to account ID.
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
			
			Criteria c = new Criteria(Column.getColumn("O365GroupMembers","GROUP_ID"),groupIds.toArray(),8);
			c = c.and(new Criteria(Column.getColumn("O365GroupMembers","IS_DELETED"),false,0));
			c = c.and(new Criteria(Column.getColumn("O365GroupMembers","O365_ACCOUNT_ID"),o365AccountId,0));
			// A user request also takes Guest members; a group request matches MEMBER_TYPE "Group"
			// only.
			if(memberType.equalsIgnoreCase("User")) {
				Criteria userMemberCritera = new Criteria(Column.getColumn("O365GroupMembers","MEMBER_TYPE"), "User", 0);
				userMemberCritera = userMemberCritera.or(new Criteria(Column.getColumn("O365GroupMembers","MEMBER_TYPE"), "Guest", 0));
				c = c.and(userMemberCritera);
			} else {
				c = c.and(new Criteria(Column.getColumn("O365GroupMembers","MEMBER_TYPE"),memberType,0));
			}
			dataObj = CommonUtil.getPersistence().get("O365GroupMembers", c);
			
			Iterator it=dataObj.getRows("O365GroupMembers");
			while(it.hasNext())
			{
			    Row r=(Row)it.next();
			    membersList.add((String)r.get("OBJECT_ID"));
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return membersList;
	}
	
	/**
	 * Adds the join and filters for O365 users mapped to AD users of the given domain to the query.
	 * */
	public static void setCriteriaForM365HybridUsers(String domainName, SelectQuery m365HybridUsersQuery, Criteria m365UsersCriteria, int joinType)
	{
		try {
			// The join is added only when the domain has a mapping attribute; it links
			// O365Users.IMMUTABLE_ID to that AD column.
			Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
			String mapKey = (String) keyProps.get("ATTRIB_COLUMN_NAME");
			if (mapKey != null) {
				Join join = new Join("O365Users", "ADSMUserGeneralDetails", new String[] {"IMMUTABLE_ID"}, new String[] { mapKey }, joinType);
				m365HybridUsersQuery.addJoin(join);
			}
			// The domain and IS_DELETED filters are ANDed onto the caller's criteria and set on
			// the query whether or not the join was added; the caller's Criteria variable is not
			// reassigned.
			m365UsersCriteria = m365UsersCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
			m365UsersCriteria = m365UsersCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));
			m365HybridUsersQuery.setCriteria(m365UsersCriteria);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
