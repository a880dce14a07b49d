/*
 * Builds query criteria, joins and distinct-count queries for O365 risk-assessment reports, read
 * from the O365 user, group, mailbox, activity, admin-role and MFA tables. getO365ObjectsCount
 * reads the report's base table and picks a join key and a starting join list. It then passes a
 * count query to ConstructO365ReportQuery, which adds report-specific filters and tables. After
 * that it builds the joins and ANDs generation-ID limits from constructGenIdCriteria. The
 * joinTables list is shared and changed along this path by checkAndAddToList, so the order of
 * additions decides which tables are joined and which are only filtered by generation ID.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class O365RiskReportUtil 
{
	/**
	 * Default inactivity threshold in days, used whenever the report has no single-value input
	 * configured.
	 */
	public static final int INACTIVE_O365_DAYS = 30;
	/**
	 * Threshold used by getO365ObjectsCount: a risky count below it is reported as zero.
	 */
	public static final int ALLOWED_GLOBAL_ADMIN_COUNT = 5;
	public static final int ALLOWED_PRIVILEGED_ACCOUNTS_COUNT = 10;
	
	public static final String O365_USERS_TABLE = "O365Users";
	public static final String O365_GROUPS_TABLE = "O365Groups";
	public static final String O365_REPORT_GEN_TABLE = "O365ReportGenerationDetails";
	public static final String O365_USER_LAST_ACTIVITY_TABLE = "O365OfficeUserLastActivity";
	public static final String O365_MAILBOX_TABLE = "O365Mailboxes";
	public static final String O365_MAILBOX_SIZE_TABLE = "O365MailboxSize";
	public static final String O365_ADMIN_ROLES_TABLE = "O365AdminRoles";
	public static final String O365_MFA_STATUS_TABLE = "O365UserAuthenticationSettings";
	public static final String ADMP_VS_OMP_REPORT_MAPPING_TABLE = "ADMPVsOMPReportMapping";
	public static final String ACTIVE_DIRECTORY_TAB = "active_directory";
	public static final String MICROSOFT_365_TAB = "microsoft_365";
	
	public static final String[] PRIVILEGED_GROUP_TYPES = {"UnifiedGroup", "Security"};
	/**
	 * Order matters: index 0 is the role matched by GlobalAdministratorRoleCriteria.
	 */
	public static final String[] PRIVILEGED_O365_ROLES = {"Global administrator", "Authentication administrator",
		   "Billing administrator", "Conditional Access administrator", "Exchange administrator", "Helpdesk administrator",
		   "Security administrator", "SharePoint administrator", "User administrator"};
	/**
	 * Paired by index with SERVICE_LAST_ACTIVITY_COLUMNS; both arrays must keep the same length
	 * and order, because InactiveUsersOnO365ServiceCriteria walks this array's length and reads
	 * the other one at the same index.
	 */
	public static final String[] HAS_LICENSE_COLUMNS = {"HAS_TEAMS_LICENSE", "HAS_YAMMER_LICENSE", "HAS_SKYPE_LICENSE", "HAS_SHARE_POINT_LICENSE",
			"HAS_ONE_DRIVE_LICENSE", "HAS_EXCHANGE_LICENSE"};
	
	public static final String[] SERVICE_LAST_ACTIVITY_COLUMNS = {"TEAMS_LAST_ACTIVITY_DATE", "YAMMER_LAST_ACTIVITY_DATE", "SKYPE_LAST_ACTIVITY_DATE", 
			"SHAREPOINT_LAST_ACTIVITY_DATE", "ONEDRIVE_LAST_ACTIVITY_DATE", "EXCHANGE_LAST_ACTIVITY_DATE"};
	
	public static final Integer[] O365_RISK_DATE_TIME_COLS_ATTRIBUTE_IDS = {17411,17415,17414,17417,17421,17422,17423,17424,17425,17426,17427,
			17428,17429,17430,17431,17432,18005};
	
	/**
	 * Generate SQL Builder to get distinct of supplied attribute
	 * Inner join O365AdminRoles with O365Users
	 */
	public static DerivedColumn constructO365AdminRolesSubQuery(Long o365AccountId, String tableKey, Integer o365reportId) {
		
		// The subquery yields the distinct tableKey values of users that have an admin-role row;
		// the join links O365Users.OBJECT_ID to O365AdminRoles.MEMBER_OBJECT_ID.
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(O365_USERS_TABLE));
		subQuery.addSelectColumn(Column.getColumn(O365_USERS_TABLE, tableKey).distinct());
		ArrayList<String> joinTables = new ArrayList<String>();
		
		// Only the admin-roles table is in the list when joins are built, so one join results;
		// O365Users is added later so it is filtered by generation ID without being joined to
		// itself.
		checkAndAddToList(O365_ADMIN_ROLES_TABLE, joinTables);
		ArrayList<Join> joinList = ConstructO365JoinCriteria(O365_USERS_TABLE, "OBJECT_ID", joinTables);
		for(Join join: joinList) {
			subQuery.addJoin(join);
		}
			
		Criteria adminUsersCriteria = O365CommonReportCriteria(O365_USERS_TABLE, o365AccountId);
		checkAndAddToList(O365_USERS_TABLE, joinTables);
		// May be null when no mapped report applies or the lookup fails; the subquery then keeps
		// only the account and IS_DELETED filter.
		Criteria genIdCriteria = constructGenIdCriteria(o365reportId, o365AccountId, joinTables);
		if(genIdCriteria != null) {
			adminUsersCriteria = adminUsersCriteria.and(genIdCriteria);
		}
		subQuery.setCriteria(adminUsersCriteria);		
		
		return new DerivedColumn(O365_USERS_TABLE, subQuery);
	}
	/***
	 * Generate Criteria excluding O365Users that hold an admin role
	 */
	public static Criteria nonPriviledgedO365RoleCriteria(Long o365AccountId, Integer o365reportId){
		// Comparing OBJECT_ID against this subquery excludes every user that holds any admin role.
		DerivedColumn column = constructO365AdminRolesSubQuery(o365AccountId, "OBJECT_ID", o365reportId);
		// 9 - NOT IN
		return new Criteria(Column.getColumn(O365_USERS_TABLE, "OBJECT_ID"), column ,9);
	}
	
	/**
	 * Generate criteria to get Global Administrator role under O365AdminRoles table
	 */
	public static Criteria GlobalAdministratorRoleCriteria() {
		return new Criteria(Column.getColumn(O365_ADMIN_ROLES_TABLE,"ROLE_NAME"),new String[] {PRIVILEGED_O365_ROLES[0]}, 8);
	}

	/***
	 * Check Block Credential is "true" under O365Users
	 */
	public static Criteria BlockedO365AccountsCriteria(){
		return new Criteria(Column.getColumn(O365_USERS_TABLE,"BLOCK_CREDENTIAL"),true ,0);
	}
	/***
	 * Check password is less than current time under O365Users table
	 */
	public static Criteria PasswordExpiryCriteria(){
		// The current instant is passed through TimeZoneHandler.getJVMTime for the admin login
		// before being compared with the stored expiry date.
		long endTime = System.currentTimeMillis();
		Object expiryTime = TimeZoneHandler.getJVMTime(endTime, CommonUtil.ADMIN_LOGIN_ID);  
		Criteria pwdCriteria  = new Criteria(Column.getColumn(O365_USERS_TABLE,"PASSWORD_EXPIRY_DATE"),expiryTime ,7);
		// Users whose password never expires are left out even if their stored expiry date has
		// passed.
		pwdCriteria = pwdCriteria.and(new Criteria(Column.getColumn(O365_USERS_TABLE,"PWD_NEVER_EXPIRES"),false ,0));
		return pwdCriteria;
	}
	/**
	 * Unified and security groups, restricted to those with no members when risky objects are requested
	 */
	public static Criteria EmptyO365GroupsCriteria(boolean includeRiskyObjects){
		// Without risky objects every unified and security group is returned; with them, only
		// groups whose MEMBERS_COUNT is 0.
		Criteria criteria = new Criteria(Column.getColumn(O365_GROUPS_TABLE,"GROUP_TYPE"),PRIVILEGED_GROUP_TYPES ,8);
		if (includeRiskyObjects) {
			criteria = criteria.and(new Criteria(Column.getColumn(O365_GROUPS_TABLE,"MEMBERS_COUNT"),0 ,0));
		}
		return criteria;
	}
	/**
	 * Never or Number of days since Last Logon O365Users
	 * @param isNeverOnly
	 * @param reportId
	 */
    public static Criteria LastLogonO365UsersCriteria(Boolean isNeverOnly, Integer reportId) {
    	// A null DAYS_SINCE_LAST_LOGON matches users with no recorded logon; when isNeverOnly is
    	// true only these match. isNeverOnly must not be null, because it is unboxed.
    	Criteria criteria = new Criteria(Column.getColumn(O365_USERS_TABLE,"DAYS_SINCE_LAST_LOGON"),null ,0);
    	if(isNeverOnly) {
        	return criteria;
        }
    	// The threshold comes from the report's configured input, for example "45" gives null OR
    	// days compared with 45; a non-numeric value makes Long.parseLong throw.
    	String singleValueInput = RiskReportUtil.getSingleValueInputForRiskReport(reportId);
        if(singleValueInput!=null && !singleValueInput.isEmpty()) {
        	Long days = Long.parseLong(singleValueInput);
        	criteria = criteria.or(new Criteria(Column.getColumn(O365_USERS_TABLE,"DAYS_SINCE_LAST_LOGON"),days,4));
        } else {
        criteria = criteria.or(new Criteria(Column.getColumn(O365_USERS_TABLE,"DAYS_SINCE_LAST_LOGON"),INACTIVE_O365_DAYS,4));
        }
        return criteria;
        
    }
    /**
	 * Check mfa_settings status is 'Disabled' or mfa settings is null under O365UserAuthenticationSettings table
	 */
    public static Criteria MfaDiabledStatusCriteria() {
    	// A missing status row counts the same as 'Disabled', so users without any MFA settings
    	// are included.
    	Criteria criteria = new Criteria(Column.getColumn(O365_MFA_STATUS_TABLE,"STATUS"),"Disabled" ,0);
    	criteria = criteria.or(new Criteria(Column.getColumn(O365_MFA_STATUS_TABLE,"STATUS"),null ,0));
        return criteria;
    }
    
    public static Criteria InactiveO365MailboxCriteria(Integer reportId) {
        // Same shape as LastLogonO365UsersCriteria, but on the mailbox-size table and without a
        // never-only mode.
        Criteria criteria =new Criteria(Column.getColumn(O365_MAILBOX_SIZE_TABLE,"DAYS_SINCE_LAST_LOGON"),null ,0);
    	String singleValueInput = RiskReportUtil.getSingleValueInputForRiskReport(reportId);
        if(singleValueInput!=null && !singleValueInput.isEmpty()) {
        	Long days = Long.parseLong(singleValueInput);
        	criteria = criteria.or(new Criteria(Column.getColumn(O365_MAILBOX_SIZE_TABLE,"DAYS_SINCE_LAST_LOGON"),days,4));    
        } else {
        criteria = criteria.or(new Criteria(Column.getColumn(O365_MAILBOX_SIZE_TABLE,"DAYS_SINCE_LAST_LOGON"),INACTIVE_O365_DAYS,4));        
        }
        return criteria;
    }
    
    public static Criteria InactiveUsersOnO365ServiceCriteria(Integer reportId) {
    	Criteria criteria = null;
    	String singleValueInput = RiskReportUtil.getSingleValueInputForRiskReport(reportId);
    	long inActiveDays = INACTIVE_O365_DAYS;
    	if(singleValueInput!=null && !singleValueInput.isEmpty()) {
        	inActiveDays = Long.parseLong(singleValueInput);
        }
    	// The cutoff is now minus the inactive days; for input "60" that is 60 × 86,400,000 =
    	// 5,184,000,000 ms before now.
    	long endTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(inActiveDays);
		Object expiryTime = TimeZoneHandler.getJVMTime(endTime, CommonUtil.ADMIN_LOGIN_ID);
		
    	// Each service gives "licensed AND (last activity before the cutoff OR no activity)", and
    	// the services are ORed together. A user therefore matches if any one licensed service is
    	// idle, and the result is non-null because the arrays are non-empty.
    	for(int index=0; index < HAS_LICENSE_COLUMNS.length; index++) {
    		Criteria serviceCriteria = new Criteria(Column.getColumn(O365_USER_LAST_ACTIVITY_TABLE,HAS_LICENSE_COLUMNS[index]),true ,0);
    		Criteria serivceLastActivity = new Criteria(Column.getColumn(O365_USER_LAST_ACTIVITY_TABLE,SERVICE_LAST_ACTIVITY_COLUMNS[index]),expiryTime ,7);
    		serivceLastActivity = serivceLastActivity.or(new Criteria(Column.getColumn(O365_USER_LAST_ACTIVITY_TABLE,SERVICE_LAST_ACTIVITY_COLUMNS[index]),null ,0));
    		serviceCriteria = serviceCriteria.and(serivceLastActivity);	
    		if (criteria == null) {
    			criteria = serviceCriteria;
    		}else {
    			criteria = criteria.or(serviceCriteria);
    		}
    	}
    	return criteria;
    }
	/***
	 * Check Onpremises Sync Enabled status in O365Users table
	 */
	public static Criteria SyncedO365UsersCriteria(){
		return new Criteria(Column.getColumn(O365_USERS_TABLE,"ONPREMISES_SYNC_ENABLED"),true ,0);
	}
	
	
	/**
	 * Deletion flags differ by table: mailboxes use DELETED, admin roles get no deletion filter,
	 * and every other table uses IS_DELETED.
	 */
	public static Criteria O365CommonReportCriteria(String tableName, Long o365AccountId) {
		Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"),o365AccountId,0);
		if(tableName.equalsIgnoreCase(O365_MAILBOX_TABLE)) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DELETED"),false,0));
		} else if (!tableName.equalsIgnoreCase(O365_ADMIN_ROLES_TABLE)) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"),false,0));
		}
    	return criteria;
    }

	/**
	 * For each report mapped to reportId, the method reads that report's base table. If the table
	 * is in totalTables, it requires GENERATION_ID to match the latest generation for the default
	 * admin user, and these conditions are ANDed. The result is null when nothing applies. An
	 * exception stops the loop and returns whatever was built so far.
	 */
	public static Criteria constructGenIdCriteria(Integer reportId, Long o365AccountId, ArrayList<String> totalTables) {
    	Criteria criteria = null;
    	try {
    		ArrayList<Long> ompReportIds = RiskReportUtil.getADMPVsOMPReportMapping(reportId);
    		for(Long ompReportId: ompReportIds){
				Long adminUserId = RoleHandler.getDefaultAdminUserId();
				DataObject dataObject = ReportHandler.getReportDetails(ompReportId);
				Row reportRow = dataObject.getFirstRow("O365Reports");
				String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
				// The MFA table is never filtered by generation, and a null or empty totalTables
				// skips every mapped report.
				if(baseTableName.equalsIgnoreCase(O365_MFA_STATUS_TABLE)
						|| totalTables == null || totalTables.isEmpty() || !totalTables.contains(baseTableName)){
					continue;
				}
				
				JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(ompReportId, adminUserId, o365AccountId, false, null, true);
				
				// A generation-details result without REPORT_GENERATION_ID adds no condition for
				// that table.
				Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
				if (reportGenId != null) {
					if(criteria == null){
						criteria = new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"),reportGenId,4);
					}else{
						criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"),reportGenId,4));
					}
				}
			}
    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return criteria;
    }
	
	/**
	 * Every join uses the same base key and join type; only the child key varies: MEMBER_OBJECT_ID
	 * for admin roles, GROUP_ID for groups, OBJECT_ID otherwise.
	 */
	public static ArrayList<Join> ConstructO365JoinCriteria(String baseTableName, String baseTableJoinKey, ArrayList<String> joinTableNames) {
		ArrayList<Join> joinList = new ArrayList<>();
    	String childJoinKey = "";
    	int joinType = 2;
    	for(String joinTable: joinTableNames) {
    		if (joinTable.equalsIgnoreCase(O365_ADMIN_ROLES_TABLE)) {
    			childJoinKey = "MEMBER_OBJECT_ID";
    		} else if (joinTable.equalsIgnoreCase(O365_GROUPS_TABLE)) {
    			childJoinKey = "GROUP_ID";
    		} else {
    			childJoinKey = "OBJECT_ID";
    		}
    		Join join = new Join(Table.getTable(baseTableName), Table.getTable(joinTable), new String[] { baseTableJoinKey }, new String[] { childJoinKey }, joinType);
    		joinList.add(join);
    	}
	    return joinList;
	}

	/**
	 * Keeps joinTables free of duplicates, so no table is joined twice even when several steps
	 * request it.
	 */
	public static void checkAndAddToList(String tableName, ArrayList<String> joinTables) {
		if(!joinTables.contains(tableName)) {
			joinTables.add(tableName);
		}
	}
	/**
	 * Add joins and criteria for the supplied report to the query
	 * @param o365ReportId 
	 * @param o365DomainId
	 * @param includeRiskyObjects 
	 * @param baseTableJoinKey 
	 * @param baseTableName 
	 * @param joinTables 
	 */
	public static void ConstructO365ReportQuery(SelectQuery selectQuery, Integer o365ReportId,Long o365DomainId,Boolean includeRiskyObjects, String baseTableName, String baseTableJoinKey, ArrayList<String> joinTables) {
		try {
			// Criteria are keyed by the O365 account ID, which is derived here from the domain ID.
			Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(o365DomainId);
			Criteria criteria = O365CommonReportCriteria(baseTableName, o365AccountId);
			// Cases that set this to false fall through into their paired case. For example, 85
			// runs 82's code, but instead of joining admin roles it excludes admin users through
			// the NOT IN subquery.
			Boolean includeRoles = true;
			switch(o365ReportId) {	
				
			//Privileged objects
				case 80:
					// Without risky objects this report adds no tables or filters beyond the
					// common criteria.
					if(includeRiskyObjects){
						checkAndAddToList(O365_ADMIN_ROLES_TABLE, joinTables);
					}
					break;
					
				case 81:
					checkAndAddToList(O365_ADMIN_ROLES_TABLE, joinTables);
					if(includeRiskyObjects){
						criteria = criteria.and(GlobalAdministratorRoleCriteria());	
					}
					break;
					
				case 85:
					includeRoles = false;
				case 82:
					if(includeRoles) {
						checkAndAddToList(O365_ADMIN_ROLES_TABLE, joinTables);
					} else {
						criteria = criteria.and(nonPriviledgedO365RoleCriteria(o365AccountId, o365ReportId));
					}
					if(includeRiskyObjects){
						// 82/85 use the report's configured day threshold, while 83/87 below pass
						// true and so match only users who never logged on.
						criteria = criteria.and(LastLogonO365UsersCriteria(false, o365ReportId));	
					}
					break;
					
				case 87:
					includeRoles = false;
				case 83:
					if(includeRoles) {
						checkAndAddToList(O365_ADMIN_ROLES_TABLE, joinTables);
					} else {
						criteria = criteria.and(nonPriviledgedO365RoleCriteria(o365AccountId, o365ReportId));
					}
					if(includeRiskyObjects){
						criteria = criteria.and(LastLogonO365UsersCriteria(true, null));	
					}
					break;
					
				case 84:
					includeRoles = false;
				case 79:
					if(includeRoles) {
						checkAndAddToList(O365_ADMIN_ROLES_TABLE, joinTables);
					} else {
						criteria = criteria.and(nonPriviledgedO365RoleCriteria(o365AccountId, o365ReportId));
					}
					if(includeRiskyObjects){
						// The MFA join is requested here, but getO365ObjectsCount already puts
						// this table in the list for user-based base tables, so checkAndAddToList
						// leaves it as is there.
						checkAndAddToList(O365_MFA_STATUS_TABLE, joinTables);
						criteria = criteria.and(MfaDiabledStatusCriteria());
					}
					break;
				case 90:
					criteria = criteria.and(EmptyO365GroupsCriteria(includeRiskyObjects));
					break;		
				case 92:
					checkAndAddToList(O365_ADMIN_ROLES_TABLE, joinTables);
					if(includeRiskyObjects){
						criteria = criteria.and(SyncedO365UsersCriteria());
					}
					break;
				//Risky Objects
				case 89:
					includeRoles = false;
				case 95:
					if(includeRoles) {
						checkAndAddToList(O365_ADMIN_ROLES_TABLE, joinTables);
					} else {
						criteria = criteria.and(nonPriviledgedO365RoleCriteria(o365AccountId, o365ReportId));
					}
					if(includeRiskyObjects){
						criteria = criteria.and(BlockedO365AccountsCriteria());	
					}
					break;
				case 93:
					if(includeRiskyObjects){
						criteria = criteria.and(InactiveUsersOnO365ServiceCriteria(o365ReportId));	
					}
					break;
				}
			
			// Joins are built before the base table is added to the list, so the base table is
			// never joined to itself. It is added on the next line so constructGenIdCriteria can
			// still limit it by generation.
			ArrayList<Join> joinList = ConstructO365JoinCriteria(baseTableName, baseTableJoinKey, joinTables);
			for(Join join: joinList) {
			   selectQuery.addJoin(join);
			}
			checkAndAddToList(baseTableName, joinTables);
			Criteria genIdCriteria = constructGenIdCriteria(o365ReportId, o365AccountId, joinTables);
			if(genIdCriteria != null) {
				criteria = criteria.and(genIdCriteria);
			}
			selectQuery.setCriteria(criteria);
		}catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchecked; getO365ObjectsCount catches it and returns 0.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Counts the objects a report would list, with optional extra search criteria. For reports 80
	 * and 81 in risky mode without search criteria, counts under the allowed limits are reported
	 * as zero.
	 */
	public static Integer getO365ObjectsCount(Integer o365ReportId, Long o365DomainId, Boolean includeRiskyObjects, Criteria columnSearchCriteria) {
		
		Integer count = 0;
		try {
			Row reportRow = com.adventnet.sym.adsm.common.server.reports.ReportHandler.getReportDetailsRow(o365ReportId);
			String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
			String baseTableJoinKey = "OBJECT_ID";
			
			ArrayList<String> joinTables = new ArrayList<>();
			// User-based base tables start with the MFA table in the join list; groups,
			// last-activity and mailbox tables start empty. Mailboxes keep OBJECT_ID as the key.
			joinTables.add(O365_MFA_STATUS_TABLE);
			
			if(baseTableName.equalsIgnoreCase(O365_GROUPS_TABLE)) {
				baseTableJoinKey = "GROUP_ID";
				joinTables = new ArrayList<>();
			}
			else if (baseTableName.equalsIgnoreCase(O365_USER_LAST_ACTIVITY_TABLE)) {
				// O365OfficeUserLastActivity rows are keyed by HASH_ID, which is both what is
				// counted and the key its joins use.
				baseTableJoinKey = "HASH_ID";
				joinTables = new ArrayList<>();
			}
			else if (baseTableName.equalsIgnoreCase(O365_MAILBOX_TABLE)) {
				joinTables = new ArrayList<>();
			}
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
			// Counting distinct key values stops joins that return several rows per object, such
			// as a user with several roles, from inflating the count.
			selectQuery.addSelectColumn(Column.getColumn(baseTableName,baseTableJoinKey).distinct().count());
			
			ConstructO365ReportQuery(selectQuery, o365ReportId, o365DomainId, includeRiskyObjects, baseTableName, baseTableJoinKey, joinTables);
			
			if(columnSearchCriteria != null) {
				// ConstructO365ReportQuery either sets a criteria or throws. A failure there is
				// caught below, and the method then returns the count as 0.
				selectQuery.setCriteria(selectQuery.getCriteria().and(columnSearchCriteria));
			}
			count = DBUtil.getCount(selectQuery);
			// The limit applies only to report 80 (10) and report 81 (5); every other report has
			// limit 0 and is never zeroed. For example, report 81 with count 3 gives 0, while a
			// count of 6 stays 6.
			if (includeRiskyObjects && count != 0 && columnSearchCriteria == null) {
				int membersCount = 0;
				if (o365ReportId.equals(80)) {
					membersCount = ALLOWED_PRIVILEGED_ACCOUNTS_COUNT;
				} else if (o365ReportId.equals(81)) {
					membersCount = ALLOWED_GLOBAL_ADMIN_COUNT;
				}
				if (count < membersCount) {
					count = 0;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Any failure while reading report details, building the query or counting leaves the
		// count at 0.
		return count;
	}
}
