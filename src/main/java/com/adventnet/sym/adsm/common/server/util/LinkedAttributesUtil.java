/*
 * Resolves directory link relations (group members, the groups an object belongs to, direct
 * reports) into readable values such as names, GUIDs, DNs and account names. The relations are
 * stored as pairs of object ids in link tables. The query builders select those pairs with the
 * starting id aliased as KEY_COL and the linked id as VALUE_COL. getProperties and
 * getPropertiesForReport read the pairs, sort the linked ids into one set per object table and
 * record which keys each linked id belongs to; the getValue* helpers then look the ids up table by
 * table and file the results under those keys. Lookups use ObjectUVHCache when cached values are
 * allowed, an IN query limited by getOUCriteria, or a temporary table loaded from a file when more
 * than 1000 ids arrive in the default view. The public getValues* methods turn the resulting maps
 * into JSON report cells, and getAccessHierarchyValues walks nested group membership.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and the only shared state is the column map filled once at class load,
 * so calls do not depend on each other's order.
 */
public class LinkedAttributesUtil {
	
	/**
	 * Each row of these link tables pairs a FRONTLINK_OBJECT_ID with a BACKLINK_OBJECT_ID and
	 * carries a BACKLINK_OBJECT_TYPE_ID. The same table answers both directions: filtering on the
	 * frontlink gives the linked backlinks, and filtering on the backlink gives the frontlinks.
	 */
	public static final String MEMBERS_TABLE  = "ADSMLinkedAttrMemberDetails";
	public static final String MANAGER_TABLE  = "ADSMLinkedAttrManagerDetails";
	public static final String UNIQUE_ID_LINKED   = "UNIQUE_ID";
	public static final String FRNT_LINK_OBJ_ID   = "FRONTLINK_OBJECT_ID";
	public static final String BACK_LINK_OBJ_ID   = "BACKLINK_OBJECT_ID";
	public static final String OBJ_TYPE_ID        = "BACKLINK_OBJECT_TYPE_ID";
	public static final String IS_PRIMARY_GROUP_LINK = "IS_PRIMARY_GROUP_LINK";
	
	public static final String USER_TABLE = "ADSMUserGeneralDetails";
	public static final String GROUP_TABLE_LINKED = "ADSMGroupGeneralDetails";
	public static final String COMPUTER_TABLE_LINKED = "ADSMComputerGeneralDetails";
	public static final String CONTACT_TABLE_LINKED = "ADSMContactGeneralDetails";
	public static final String OTHER_OBJECTS_TABLE_LINKED = "ADSMOtherObjectGeneralDetails";
	public static final String OU_TABLE_LINKED = "ADSMOUDetails";
	public static final String MEMBER_TABLE = "ADSMGroupMembers";
	public static final List<String> MEMBEROF_TABLES = Arrays.asList("ADSMUserMemberOf","ADSMGroupMemberOf","ADSMComputerMemberOf","ADSMContactMemberOf");

	public static final String OBJECT_TABLE = "ADSMADUVHVsGuidMapping";

	public static final List<String> LINKED_ATTR_LDAPS = Arrays.asList("member", "memberOf", "manager","manager_dn", "directReports","primaryGroupID");

	/**
	 * These ids are compared with BACKLINK_OBJECT_TYPE_ID in getProperties to decide which object
	 * table a linked id is looked up in. ALL_TYPES is passed as the type filter when members of
	 * every kind are wanted.
	 */
	public static final Integer USER_TYPE_ID    = 1;
	public static final Integer GROUP_TYPE_ID   = 2;
	public static final Integer COMPUTER_TYPE_ID= 3;
	public static final Integer CONTACT_TYPE_ID = 4;
	public static final Integer OU_TYPE_ID = 5;
	public static final Integer FOREIGN_SECURITY_PRINCIPALS_TYPE_ID = 19;
	public static final Integer[] ALL_TYPES = {USER_TYPE_ID,GROUP_TYPE_ID,COMPUTER_TYPE_ID,CONTACT_TYPE_ID,OU_TYPE_ID,FOREIGN_SECURITY_PRINCIPALS_TYPE_ID};

	/**
	 * KEY_COL and VALUE_COL let getProperties read any pair query the same way, whichever physical
	 * column was filtered. The forward list query additionally aliases UNIQUE_ID as UNIQUE_ID_COL.
	 */
	private static final String PKCOLALIAS = UNIQUE_ID_LINKED+"_COL";
	private static final String KEY_COL_ALIAS = "KEY_COL";
	private static final String VAL_COL_ALIAS = "VALUE_COL";
	/**
	 * When a lookup in the default view has more id values than this, it goes through a temp table
	 * instead of one IN criterion.
	 */
	private static final int IN_QUERY_LIMIT  = 1000;

	private static final String DN = "DISTINGUISHED_NAME";
	private static final String SAM_ACCOUNT_NAME = "SAM_ACCOUNT_NAME";

	/**
	 * AttribCols and DBCols are parallel arrays: position i of one maps to position i of the
	 * other. Several request names share one logical column; for example MEMBERS, MEMBER_OF and
	 * DIRECT_REPORTS all map to NAME. Both arrays must keep the same order, and DBCols must be at
	 * least as long as AttribCols, or the static block throws ArrayIndexOutOfBoundsException at
	 * class load.
	 */
	private static String[] AttribCols      = {"MEMBERS","GROUP_MEMBER_OBJECTGUID","DISPLAY_MEMBERS","MEMBER_OF","GROUP_OBJECT_GUID","GROUP_MEMBEROF_GUID","MEMBEROF_LOCATION","MEMBEROF_DN","OBJECT_CLASS","ROLE",
																											 "GROUP_MEMBEROF_OBJECTGUID","COMPUTERS_GROUP_GUID","CONTACTS_GROUP_GUID","DIRECT_REPORTS","MEMBER_OU_NAME","MEMBER_DESCRIPTION","MEMBER_OF_OU_NAME","MEMBER_OF_DESCRIPTION",
																											 "SAM_ACCOUNT_NAME_OF_MEMBERS","MEMBER_SAM_ACCOUNT_NAME","MEMBER_DISPLAY_NAME"};
	private static String[] DBCols          = {"NAME","OBJECT_GUID","LOCATION","NAME","OBJECT_GUID","OBJECT_GUID","LOCATION",DN,"OBJECT_TYPE","OBJECT_TYPE",
																						 "OBJECT_GUID","OBJECT_GUID","OBJECT_GUID","NAME","OU_NAME","DESCRIPTION","OU_NAME","DESCRIPTION",
																						 SAM_ACCOUNT_NAME,SAM_ACCOUNT_NAME,"DISPLAY_NAME"};
	/**
	 * Filled once by the static block below and only read afterwards, through getMappedColumn.
	 */
	private static Hashtable<String,String> attribColVsDBCols = new Hashtable<String, String>(); 
	
	static {
		for(int i =0; i<AttribCols.length; i++){
			attribColVsDBCols.put(AttribCols[i], DBCols[i]);
		}
	}
	/**
	 * Returns the logical column for a request name, or the name itself when it has no mapping.
	 * For example, MEMBEROF_DN gives DISTINGUISHED_NAME, while an unmapped name such as
	 * DOMAIN_NAME comes back unchanged. A null argument makes Hashtable.get throw; the catch
	 * leaves col at its initial "", so null input yields "".
	 */
	public static String getMappedColumn(String attribCol){
		String col = "";
		try {
			col = attribColVsDBCols.get(attribCol);
			if (col == null) {
				col = attribCol;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return col;
	}

	/**
	 * Uses the "default" view, in which NAME on the user table resolves to SAM_ACCOUNT_NAME rather
	 * than FULL_NAME.
	 */
	public static String getTableSpecificColumn(String tableName,String columnName) {
		return getTableSpecificColumn(tableName, columnName, "default");
	}

	/**
	 * Translates a logical column (usually one already passed through getMappedColumn) into the
	 * physical column of the given object table. An empty result means the table has no such
	 * column; every caller treats "" as "do not select or read this column". For example, NAME
	 * gives GROUP_NAME on the group table, COMPUTER_NAME on the computer table, and
	 * DISTINGUISHED_NAME on the other-objects table.
	 */
	public static String getTableSpecificColumn(String tableName,String columnName,String viewType) {
		String dbCol = "";
			// Only the user table depends on viewType: the "default" view gives the account name,
			// and any other view gives the full name.
			if("NAME".equalsIgnoreCase(columnName)) {
			switch (tableName) {
				case USER_TABLE:
					if(viewType.equalsIgnoreCase("default")) {
						dbCol = SAM_ACCOUNT_NAME;
					}else {
						dbCol = "FULL_NAME";
					}
					break;
				case GROUP_TABLE_LINKED:
					dbCol = "GROUP_NAME";
					break;
				case COMPUTER_TABLE_LINKED:
					dbCol = "COMPUTER_NAME";
					break;
				case CONTACT_TABLE_LINKED:
					dbCol = "FULL_NAME";
					break;
				case OU_TABLE_LINKED:
					dbCol = "NAME";
					break;
				default:
					dbCol = DN;
					break;
			}
		} else if ("ALLFULLNAME".equalsIgnoreCase(columnName)) {
			switch (tableName) {
				case USER_TABLE:
					dbCol = "FULL_NAME";
					break;
				case GROUP_TABLE_LINKED:
					dbCol = "GROUP_NAME";
					break;
				case COMPUTER_TABLE_LINKED:
					dbCol = "COMPUTER_NAME";
					break;
				case CONTACT_TABLE_LINKED:
					dbCol = "FULL_NAME";
					break;
				case OU_TABLE_LINKED:
					dbCol = "NAME";
					break;
				default:
					dbCol = DN;
					break;
			}
		} 
		else if("OBJECT_TYPE".equalsIgnoreCase(columnName)) {
			switch (tableName) {
				case USER_TABLE:
				case GROUP_TABLE_LINKED:
				case CONTACT_TABLE_LINKED:
				case OU_TABLE_LINKED:
					dbCol = "OBJECT_CLASS";
					break;
				case COMPUTER_TABLE_LINKED:
					dbCol = "ROLE";
					break;
			}
		} else if ("LOCATION".equalsIgnoreCase(columnName)) {
			// LOCATION is read from the DN column; the callers turn it into canonical form after
			// reading.
			dbCol = DN;
		} else if ("SEARCH_NAME".equalsIgnoreCase(columnName)){
			switch (tableName) {
				case USER_TABLE:
				case CONTACT_TABLE_LINKED:
					dbCol = "FULL_NAME";
					break;
				case GROUP_TABLE_LINKED:
					dbCol = "GROUP_NAME";
					break;
				case COMPUTER_TABLE_LINKED:
					dbCol = "COMPUTER_NAME";
					break;
				case OU_TABLE_LINKED:
					dbCol = "NAME";
					break;
				default:
					dbCol = DN;
					break;
			}
		} else if("SID_STRING".equalsIgnoreCase(columnName)){
			switch(tableName) {
				case USER_TABLE:
				case GROUP_TABLE_LINKED:
				case COMPUTER_TABLE_LINKED:
					dbCol = columnName;
					break;
			}
		} else if(SAM_ACCOUNT_NAME.equalsIgnoreCase(columnName)) {
			switch(tableName){
				case USER_TABLE:
				case GROUP_TABLE_LINKED:
				case COMPUTER_TABLE_LINKED:
					dbCol = columnName;
					break;
				case CONTACT_TABLE_LINKED:
					dbCol = "FULL_NAME";
					break;
			}
		}else if(SAM_ACCOUNT_NAME.equalsIgnoreCase(columnName)) {
			switch(tableName) {
				case CONTACT_TABLE_LINKED:
					dbCol = "FULL_NAME";
					break;
				case OU_TABLE_LINKED:
					break;
				default:
					dbCol = columnName;
					break;
			}
		} else {
			dbCol = columnName;
		}
		
		// The other-objects table has a narrower schema, so any column its table metadata does not
		// list becomes "". If the metadata lookup itself fails, the column is kept as it is.
		if(!dbCol.equalsIgnoreCase("") && tableName.equalsIgnoreCase(OTHER_OBJECTS_TABLE_LINKED)) {
			try {
				if(!MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames().contains(dbCol)) {
					dbCol = "";
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return dbCol;
	}

	/**
	 * Selects the links where the given id is the frontlink. For example, for a group id this
	 * returns its members, with KEY_COL set to the group and VALUE_COL set to each member. A
	 * non-empty typeArray restricts the member types; null or an empty array means all types.
	 */
	public static SelectQuery getForwardLinkValues (Long frntLinkId, String tableName,Integer[] typeArray){ 
		SelectQuery sq = null;
		try{
			sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, UNIQUE_ID_LINKED));
			sq.addSelectColumn(Column.getColumn(tableName, FRNT_LINK_OBJ_ID,KEY_COL_ALIAS));
			sq.addSelectColumn(Column.getColumn(tableName, BACK_LINK_OBJ_ID,VAL_COL_ALIAS));	
			sq.addSelectColumn(Column.getColumn(tableName, OBJ_TYPE_ID));
			Criteria crit = new Criteria(Column.getColumn(tableName, FRNT_LINK_OBJ_ID), frntLinkId, QueryConstants.EQUAL);
			if(typeArray != null && typeArray.length > 0){
				crit = crit.and(Column.getColumn(tableName,OBJ_TYPE_ID),typeArray,QueryConstants.IN);
			}
			sq.setCriteria(crit);
		}catch(Exception e){
			e.printStackTrace();
		}
		return sq;
	}
	
	/**
	 * Same as the single-id form, but for many frontlinks through one IN criterion; the list must
	 * not be null.
	 */
	public static SelectQuery getForwardLinkValues (ArrayList<Long> frntLinkList, String tableName,Integer[] typeArray){ 
		SelectQuery sq = null;
		try{
			sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, UNIQUE_ID_LINKED,PKCOLALIAS));
			sq.addSelectColumn(Column.getColumn(tableName, FRNT_LINK_OBJ_ID,KEY_COL_ALIAS));
			sq.addSelectColumn(Column.getColumn(tableName, BACK_LINK_OBJ_ID,VAL_COL_ALIAS));	
			sq.addSelectColumn(Column.getColumn(tableName, OBJ_TYPE_ID));
			Criteria crit = new Criteria(Column.getColumn(tableName, FRNT_LINK_OBJ_ID), frntLinkList.toArray(), QueryConstants.IN);
			if(typeArray != null && typeArray.length > 0){
				crit = crit.and(Column.getColumn(tableName,OBJ_TYPE_ID),typeArray,QueryConstants.IN);
			}
			sq.setCriteria(crit);
		}catch(Exception e){
			e.printStackTrace();
		}
		return sq;
	}

	/**
	 * Reverse direction: filters on the backlink, so KEY_COL is the given id and VALUE_COL is each
	 * frontlink it is linked from. For example, for a member id in MEMBERS_TABLE this gives the
	 * groups holding it. Here the type filter applies to the key object, not to the values.
	 */
	public static SelectQuery getBackLinkValues (Long backLinkId,String tableName,Integer[] typeArray) {
		SelectQuery sq = null;
		try{
			sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, UNIQUE_ID_LINKED));
			sq.addSelectColumn(Column.getColumn(tableName, BACK_LINK_OBJ_ID,KEY_COL_ALIAS));
			sq.addSelectColumn(Column.getColumn(tableName, FRNT_LINK_OBJ_ID,VAL_COL_ALIAS));
			sq.addSelectColumn(Column.getColumn(tableName, OBJ_TYPE_ID));
			Criteria crit = new Criteria(Column.getColumn(tableName, BACK_LINK_OBJ_ID), backLinkId, QueryConstants.EQUAL);
			if(typeArray != null && typeArray.length > 0){
				crit = crit.and(Column.getColumn(tableName,OBJ_TYPE_ID),typeArray,QueryConstants.IN);
			}
			sq.setCriteria(crit);
		}catch(Exception e){
			e.printStackTrace();
		}
		return sq;
	}

	
	public static SelectQuery getBackLinkValues (ArrayList<Long> backLinkList, String tableName,Integer[] typeArray) {
		SelectQuery sq = null;
		try{
			sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, UNIQUE_ID_LINKED));
			sq.addSelectColumn(Column.getColumn(tableName, BACK_LINK_OBJ_ID,KEY_COL_ALIAS));
			sq.addSelectColumn(Column.getColumn(tableName, FRNT_LINK_OBJ_ID,VAL_COL_ALIAS));
			sq.addSelectColumn(Column.getColumn(tableName, OBJ_TYPE_ID));
			Criteria crit = new Criteria(Column.getColumn(tableName, BACK_LINK_OBJ_ID), backLinkList.toArray(), QueryConstants.IN);
			if(typeArray != null && typeArray.length > 0){
				crit = crit.and(Column.getColumn(tableName,OBJ_TYPE_ID),typeArray,QueryConstants.IN);
			}
			sq.setCriteria(crit);
		}catch(Exception e){
			e.printStackTrace();
		}
		return sq;
	}


	/**
	 * Returns only the list filed under uniqueId. The result is empty when there are no members or
	 * when any step fails. Unlike the list form, this form does not turn off the cache when
	 * SAM_ACCOUNT_NAME is requested.
	 */
	public static ArrayList<Properties> getMembers(Long uniqueId,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues){
		ArrayList<Properties> valuesList = new ArrayList<Properties>();
		try{
			SelectQuery sq = getForwardLinkValues(uniqueId, MEMBERS_TABLE, typeIds);
			Hashtable<Long,ArrayList<Properties>> props = getProperties(loginId, domainName, MEMBERS_TABLE, sq, columnNames, isWFMode, Boolean.FALSE, Boolean.FALSE, useCachedValues, "default");
			if(props.containsKey(uniqueId)){
				valuesList = props.get(uniqueId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return valuesList;
	}
	/**
	 * Each element goes through toString and Long.valueOf. If any element is not numeric, the
	 * method returns null, not an empty map, so callers must check for null.
	 */
	public static Hashtable<Long,ArrayList<Properties>> getMembers(Object[] uniqueIdArray,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues,String viewOf){
		try{
			ArrayList<Long> idList = new ArrayList<Long>();
			for(Object id : uniqueIdArray) {
				idList.add(Long.valueOf(id.toString()));
			}
			return getMembers(idList, loginId, domainName, columnNames, typeIds, isWFMode, useCachedValues, viewOf);
		}
		catch(NumberFormatException nfe){
			System.out.println(nfe.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	public static Hashtable<Long,ArrayList<Properties>> getMembers(ArrayList<Long> uniqueIdList,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues){
		return getMembers(uniqueIdList,loginId, domainName, columnNames, typeIds, isWFMode, useCachedValues,"default");
	}
	/**
	 * The cache path can fill only name, GUID, DN and location, so requesting any column that maps
	 * to SAM_ACCOUNT_NAME forces a database lookup.
	 */
	public static Hashtable<Long,ArrayList<Properties>> getMembers(ArrayList<Long> uniqueIdList,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues,String viewOf){
		Hashtable<Long,ArrayList<Properties>> props = new Hashtable<Long,ArrayList<Properties>>();
		try{
			SelectQuery sq = getForwardLinkValues(uniqueIdList, MEMBERS_TABLE, typeIds);
			for(String col : columnNames)
			{
				if(getMappedColumn(col).equalsIgnoreCase(SAM_ACCOUNT_NAME))
					useCachedValues=false;
			}
			props = getProperties(loginId, domainName, MEMBERS_TABLE, sq, columnNames, isWFMode, Boolean.FALSE, Boolean.FALSE, useCachedValues, viewOf);
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Report shape: for each key, a map from column to the list of values, one entry per linked
	 * object found.
	 */
	public static Hashtable<Long,Hashtable<String,ArrayList<Object>>> getMembersForReport(ArrayList<Long> uniqueIdList,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues, String viewOf){
		Hashtable<Long,Hashtable<String,ArrayList<Object>>> props = new Hashtable<Long,Hashtable<String,ArrayList<Object>>>();
		try{
			SelectQuery sq = getForwardLinkValues(uniqueIdList, MEMBERS_TABLE, typeIds);
			props = getPropertiesForReport(loginId, domainName, MEMBERS_TABLE, sq, columnNames, isWFMode, Boolean.FALSE, Boolean.FALSE, useCachedValues, viewOf);
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}

	public static Hashtable<Long,ArrayList<Properties>> getMemberOf(Object[] uniqueIdArray,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues,String viewOf){
		try{
			ArrayList<Long> idList = new ArrayList<Long>();
			for(Object id : uniqueIdArray) {
				idList.add(Long.valueOf(id.toString()));
			}
			return getMemberOf(idList, loginId, domainName, columnNames, typeIds, isWFMode, useCachedValues, viewOf);
		}
		catch(NumberFormatException nfe){
			System.out.println(nfe.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Splits the ids into chunks of 2000 and passes the same props map to every chunk, so the
	 * results accumulate. For example, 4500 ids give chunks [0,2000), [2000,4000) and [4000,4500).
	 * Both flags are TRUE, so every linked id is treated as a group. An empty list skips the loop
	 * and returns an empty map.
	 */
	public static Hashtable<Long,ArrayList<Properties>> getMemberOf(ArrayList<Long> uniqueIdList,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues,String viewOf){
		Hashtable<Long,ArrayList<Properties>> props = new Hashtable<Long,ArrayList<Properties>>();
		try{
			int CHUNK_SIZE = 2000;
	        int totalSize = uniqueIdList.size();
	        for (int startIndex = 0; startIndex < totalSize; startIndex += CHUNK_SIZE) {
	                int endIndex = Math.min(startIndex + CHUNK_SIZE,totalSize);
		            ArrayList<Long> chunkedIdList = new ArrayList<Long>(uniqueIdList.subList(startIndex,endIndex));
		            SelectQuery sq = getBackLinkValues(chunkedIdList, MEMBERS_TABLE, typeIds);
	                getProperties(loginId, domainName, MEMBERS_TABLE, sq, columnNames, isWFMode, Boolean.TRUE, Boolean.TRUE, useCachedValues, viewOf, props);
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Runs one query with no chunking and no type filter; the typeIds argument is not passed on.
	 */
	public static Hashtable<Long,Hashtable<String,ArrayList<Object>>> getMemberOfForReport(ArrayList<Long> uniqueIdList,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues,String viewOf){
		Hashtable<Long,Hashtable<String,ArrayList<Object>>> props = new Hashtable<Long,Hashtable<String,ArrayList<Object>>>();
		try{
			SelectQuery sq = getBackLinkValues(uniqueIdList, MEMBERS_TABLE, null);
			props = getPropertiesForReport(loginId, domainName, MEMBERS_TABLE, sq, columnNames, isWFMode, Boolean.TRUE, Boolean.TRUE, useCachedValues,viewOf);
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}

	/**
	 * A direct join of the link table to the group table, matching FRONTLINK_OBJECT_ID with the
	 * group UNIQUE_ID; the inner join drops links whose frontlink is not a group row. The result
	 * maps each backlink id to a map from column to values. Within one id, index i of every column
	 * list comes from the same joined row.
	 */
	public static HashMap<Long, HashMap<String, ArrayList<String>>>  getMemberOf (ArrayList<Long> uniqueIDs, String[] columnList){
		DataSet memberofDataSet=null;
		Connection conn=null;
		HashMap result = new HashMap<Long, HashMap<String, ArrayList<String>>>(); 
		try{
			Table base = Table.getTable(MEMBERS_TABLE);
			SelectQuery sqMemberOf = new SelectQueryImpl(base);
			Criteria crit = new Criteria(Column.getColumn(MEMBERS_TABLE,"BACKLINK_OBJECT_ID"), uniqueIDs.toArray(), QueryConstants.IN);
			crit.and(new Criteria(Column.getColumn(MEMBERS_TABLE,"BACKLINK_OBJECT_TYPE_ID"), USER_TYPE_ID, QueryConstants.EQUAL));
			sqMemberOf.setCriteria(crit);
			Join join = new Join(base,Table.getTable(GROUP_TABLE_LINKED),new String[]{"FRONTLINK_OBJECT_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN);
			sqMemberOf.addJoin(join);
			sqMemberOf.addSelectColumn(Column.getColumn(MEMBERS_TABLE,"BACKLINK_OBJECT_ID"));
			for (String column: columnList){
				sqMemberOf.addSelectColumn(Column.getColumn(GROUP_TABLE_LINKED,column));
			}
			conn=  RelationalAPI.getInstance().getConnection();
			memberofDataSet = RelationalAPI.getInstance().executeQuery(sqMemberOf, conn);
			while(memberofDataSet.next()){
				Long unquieId = (Long)memberofDataSet.getValue("BACKLINK_OBJECT_ID");
				HashMap grpMap = new HashMap<String, ArrayList<String>>();
				// The first row for an id registers its map, and later rows for the same id append
				// to the lists already there.
				if(result.containsKey(unquieId)){
					grpMap = (HashMap)result.get(unquieId);
				}
				else{
					result.put(unquieId, grpMap);
				}
				for(int i=0;columnList!=null && i<columnList.length;i++){
					if(grpMap.containsKey(columnList[i])){
						ArrayList attList = (ArrayList)grpMap.get(columnList[i]);
						attList.add(memberofDataSet.getValue(columnList[i]));
					}
					else{
						ArrayList attList = new ArrayList<String>();
						attList.add(memberofDataSet.getValue(columnList[i]));
						grpMap.put(columnList[i], attList);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
	            DBUtil.closeDataSetAndConnection(memberofDataSet, conn);
	        }
		return result;
	}
	
	/**
	 * Returns null if any element is not numeric, like the other Object[] overloads.
	 */
	public static Hashtable<Long,ArrayList<Properties>> getDirectReports(Object[] uniqueIdArray,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues){
		try{
			ArrayList<Long> idList = new ArrayList<Long>();
			for(Object id : uniqueIdArray) {
				idList.add(Long.valueOf(id.toString()));
			}
			return getDirectReports(idList, loginId, domainName, columnNames, typeIds, isWFMode, useCachedValues);
		}
		catch(NumberFormatException nfe){
			System.out.println(nfe.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}	
	/**
	 * Queries MANAGER_TABLE with the given ids as backlinks, so the values are the frontlink ids
	 * linked to them. The flag pair (backlink TRUE, memberOf FALSE) makes getProperties ignore the
	 * row type when it places values; see the aliasing note there.
	 */
	public static Hashtable<Long,ArrayList<Properties>> getDirectReports(ArrayList<Long> uniqueIdList,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues){
		Hashtable<Long,ArrayList<Properties>> props = new Hashtable<Long,ArrayList<Properties>>();
		try{
			SelectQuery sq = getBackLinkValues(uniqueIdList, MANAGER_TABLE,typeIds);
			props = getProperties(loginId, domainName, MANAGER_TABLE, sq, columnNames, isWFMode, Boolean.TRUE, Boolean.FALSE, useCachedValues, "default");
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Unlike getDirectReports, this passes isBackLink FALSE, so each value is placed by its row's
	 * type id, which typeIds limits to users and contacts.
	 */
	public static Hashtable<Long,Hashtable<String,ArrayList<Object>>> getDirectReportsForReport(ArrayList<Long> uniqueIdList,Long loginId, String domainName, String[] columnNames,Integer[] typeIds,boolean isWFMode, boolean useCachedValues){
		Hashtable<Long,Hashtable<String,ArrayList<Object>>> props = new Hashtable<Long,Hashtable<String,ArrayList<Object>>>();
		try{
			SelectQuery sq = getBackLinkValues(uniqueIdList, MANAGER_TABLE,typeIds);
			props = getPropertiesForReport(loginId, domainName, MANAGER_TABLE, sq, columnNames, isWFMode, Boolean.FALSE, Boolean.FALSE, useCachedValues,"default");
		}catch(Exception e){
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * For each LDAP attribute key, this collects the requested columns, fetches the linked values
	 * for every id in uniqueIdList, and writes them into the caller's JSON. Single-valued
	 * attributes become cells of the matching row in resultRows. Multi-valued ones become summary
	 * objects keyed by attribute id. Keys other than member, memberOf and directReports fetch
	 * nothing.
	 */
	public static void getValuesForReport(Long loginId,JSONObject resultRows,Hashtable<String,ArrayList<JSONObject>> linkedAttribs,JSONObject multipleValueSids,ArrayList<Long> uniqueIdList, boolean useCachedValues, String viewOf) {
		try {
			Enumeration<String> attrEnum = linkedAttribs.keys();
			while(attrEnum.hasMoreElements()){
				String ldapKey = attrEnum.nextElement();
				ArrayList<JSONObject> attribList = linkedAttribs.get(ldapKey);
				ArrayList<String> columnList = new ArrayList<String>();
				ArrayList<Integer> relationTypeIds = new ArrayList<>();
				Hashtable<Integer,String> idVsColumn = new Hashtable<Integer, String>();
				for(JSONObject attribJSON :attribList) {
					// ATTRIB_ID and RELATIONAL_TYPE are cast straight to Integer, so the JSON must
					// hold them as ints. A ClassCastException jumps to the outer catch and ends
					// processing of all remaining keys.
					Integer attribId = (Integer)attribJSON.get("ATTRIB_ID");
					String colName = attribJSON.getString("ATTRIB_COLUMN_NAME");
					Integer relationalType = (Integer)attribJSON.get("RELATIONAL_TYPE");
					// RELATIONAL_TYPE 1 marks an attribute that is shown as a multi-value summary.
					// The attribute of the key being viewed is kept single-valued, because in that
					// view each linked object gets its own combined row key.
					if(Integer.valueOf(1).equals(relationalType) && !ldapKey.equalsIgnoreCase(viewOf)) {
					relationTypeIds.add(attribId);
					}
					colName = getMappedColumn(colName);
					columnList.add(colName);
					idVsColumn.put(attribId,colName);
				}
				Hashtable<Long,Hashtable<String,ArrayList<Object>>> props = null;
				if("member".equalsIgnoreCase(ldapKey)){
					// Member and memberOf views need combined keys, and only the database paths
					// build them, so the cache is bypassed for the viewed key.
					if (viewOf.equalsIgnoreCase("member")) {
						useCachedValues=false;
					}

					if(columnList.contains(SAM_ACCOUNT_NAME)) {
						useCachedValues=false;
					}
					props = getMembersForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), ALL_TYPES, false, useCachedValues,viewOf);

				}else if("memberOf".equalsIgnoreCase(ldapKey)){
					if (viewOf.equalsIgnoreCase("memberof")) {
						useCachedValues=false;
					}
					props = getMemberOfForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), null, false, useCachedValues,viewOf);
				}
				else if("directReports".equalsIgnoreCase(ldapKey)){
					props = getDirectReportsForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), new Integer[] {USER_TYPE_ID,CONTACT_TYPE_ID}, false, useCachedValues);
				}
				// In the member and memberOf views, the keys in props can be the combined ids
				// built in getValuePropsForReport, and resultRows is looked up by the same
				// strings.
				if(props != null && !props.isEmpty()){
					Enumeration<Long> keyEnum = props.keys();
					while(keyEnum.hasMoreElements()) {
						Long uniqueId = keyEnum.nextElement();
						Hashtable<String,ArrayList<Object>> colVsValue = props.get(uniqueId);
						JSONObject resultTable=null;
						// Ids with no row in resultRows skip the single-value cells but can still
						// receive multi-value summaries.
						if(resultRows.optJSONObject(uniqueId.toString())!=null)
						 {
							resultTable = resultRows.getJSONObject(uniqueId.toString());
						 }
						Enumeration<Integer> idEnum = idVsColumn.keys();
						while(idEnum.hasMoreElements()) {
							Integer attribId =idEnum.nextElement();
							String columnName = idVsColumn.get(attribId);
							ArrayList<Object> valueList = colVsValue.get(columnName);
							if(valueList == null || valueList.isEmpty()){
								continue;
							}
							if(!relationTypeIds.contains(attribId)){
								if(resultTable != null) {
								resultTable.put(attribId.toString(), valueList.get(0));
								}
							} else {
								if(viewOf.equalsIgnoreCase(ldapKey)) {
									if(resultTable != null) {
									resultTable.put(attribId.toString(), valueList.get(0));
								}
								} 
								else  {
									// Summary fields: valuesList holds every value, valuesCount
									// holds the total, valuesStr holds a short preview, and
									// isMoreLinkExists flags a list longer than the preview.
									JSONObject attribObj = multipleValueSids.optJSONObject(uniqueId.toString());
									if(attribObj == null){
										attribObj = new JSONObject();
									}
									JSONObject multiValObj = new JSONObject();
									multiValObj.put("isMoreLinkExists", Boolean.FALSE);
									multiValObj.put("valuesList", new JSONArray(valueList));

									// The break comes after the value at index i is appended, so
									// the preview holds at most six values. For example, eight
									// values a to h give "a;b;c;d;e;f", valuesCount 8 and
									// isMoreLinkExists true. Exactly six values give the full list
									// and false.
									StringBuffer sb = new StringBuffer();
									for(int i=0; i<valueList.size(); i++) {
										if(i != 0) {
											sb.append(';');
										}
										Object value = valueList.get(i);
										sb.append(value.toString());
										if(i > 4) {
											break;
										}
									}
									multiValObj.put("valuesStr", sb.toString());
									multiValObj.put("valuesCount", valueList.size());
									if(valueList.size() > 5) {
										multiValObj.put("isMoreLinkExists", Boolean.TRUE);
									}
									attribObj.put(attribId.toString(), multiValObj);
								}
							}
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Variant for rows that are keyed by table key instead of object id. Each object id is turned
	 * into its GUID through ObjectUVHCache, and guidVsTableKey maps that GUID to the list of row
	 * keys showing the object. Every attribute that has values is written as a summary into the
	 * multipleValueSids entry of each such row key. The report is always fetched in the "default"
	 * view.
	 */
	public static void getValuesForNTFSReport(Long loginId,Hashtable guidVsTableKey,Hashtable<String,ArrayList<JSONObject>> linkedAttribs,JSONObject multipleValueSids,ArrayList<Long> uniqueIdList, boolean useCachedValues) {
		try {
			Enumeration<String> attrEnum = linkedAttribs.keys();
			while(attrEnum.hasMoreElements()){
				String ldapKey = attrEnum.nextElement();
				ArrayList<JSONObject> attribList = linkedAttribs.get(ldapKey);
				ArrayList<String> columnList = new ArrayList<String>();
				ArrayList<Integer> relationTypeIds = new ArrayList<>();
				Hashtable<Integer,String> idVsColumn = new Hashtable<Integer, String>();
				Hashtable<Integer,String> idVsColName = new Hashtable<Integer, String>();
				for(JSONObject attribJSON :attribList) {
					Integer attribId = (Integer)attribJSON.get("ATTRIB_ID");
					String colName = attribJSON.getString("ATTRIB_COLUMN_NAME");
					Integer relationalType = (Integer)attribJSON.get("RELATIONAL_TYPE");
					if(Integer.valueOf(1).equals(relationalType)) {
					relationTypeIds.add(attribId);
					}
					// Keeps the unmapped attribute column name, which is written out as
					// COLUMN_NAME.
					idVsColName.put(attribId, colName);
					colName = getMappedColumn(colName);
					columnList.add(colName);
					idVsColumn.put(attribId,colName);
				}
				// SAM_ACCOUNT_NAME needs the database lookup, which prefixes the domain, so the
				// cache is turned off.
				if(columnList.contains(SAM_ACCOUNT_NAME)) {
					useCachedValues=false;
				}
				Hashtable<Long,Hashtable<String,ArrayList<Object>>> props = null;
				if("member".equalsIgnoreCase(ldapKey)){
					props = getMembersForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), ALL_TYPES, false, useCachedValues,"default");
				}else if("memberOf".equalsIgnoreCase(ldapKey)){
					props = getMemberOfForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), null, false, useCachedValues,"default");
				} else if("directReports".equalsIgnoreCase(ldapKey)) {
					props = getDirectReportsForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), new Integer[] {USER_TYPE_ID,CONTACT_TYPE_ID}, false, useCachedValues);
				}
				if(props != null && !props.isEmpty()){
					Enumeration<Long> keyEnum = props.keys();
					while(keyEnum.hasMoreElements()) {
						Long uniqueId = keyEnum.nextElement();
						Hashtable<String,ArrayList<Object>> colVsValue = props.get(uniqueId);
						Enumeration<Integer> idEnum = idVsColumn.keys();
						while(idEnum.hasMoreElements()) {
							Integer attribId =idEnum.nextElement();
							String columnName = idVsColumn.get(attribId);
							ArrayList<Object> valueList = colVsValue.get(columnName);
							String guid = ObjectUVHCache.getInstance().getGuid(uniqueId);
							// The object is skipped when it has no values, no cached GUID, or no
							// row keys for its GUID.
							if(valueList == null || valueList.isEmpty() || guid == null || guidVsTableKey.get(guid) == null){
								continue;
							}
							ArrayList uniqueKeyVals = (ArrayList)guidVsTableKey.get(guid);
							for(int l=0;l<uniqueKeyVals.size();l++) {
								// getJSONObject requires an existing entry for every row key. A
								// missing one throws JSONException, which reaches the outer catch
								// and stops all remaining attributes.
								JSONObject attribObj = multipleValueSids.getJSONObject(String.valueOf(uniqueKeyVals.get(l)));
								JSONObject multiValObj = new JSONObject();
								multiValObj.put("isMoreLinkExists", Boolean.FALSE);
								multiValObj.put("valuesList", new JSONArray(valueList));

								StringBuffer sb = new StringBuffer();
								for(int i=0; i<valueList.size(); i++) {
									if(i != 0) {
										sb.append(';');
									}
									Object value = valueList.get(i);
									sb.append(value.toString());
									if(i > 4) {
										break;
									}
								}
								// Besides the preview fields built as in getValuesForReport, each
								// summary records the source column, GUID and object id so the row
								// can be traced back.
								multiValObj.put("COLUMN_NAME",idVsColName.get(attribId));
								multiValObj.put("OBJECT_GUID",guid);
								multiValObj.put("UNIQUE_ID",uniqueId.toString());
								multiValObj.put("valuesStr", sb.toString());
								multiValObj.put("valuesCount", valueList.size());
								if(valueList.size() > 5) {
									multiValObj.put("isMoreLinkExists", Boolean.TRUE);
								}
								attribObj.put(attribId.toString(), multiValObj);
							}
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Management view: single-valued attributes are written into the object's row in resultRows,
	 * and multi-valued ones are stored as raw value lists in the Hashtable that multipleValueSids
	 * holds for the row's OBJECT_GUID.
	 */
	public static void getValuesForMgmt(Long loginId,JSONObject resultRows,Hashtable<String,ArrayList<JSONObject>> linkedAttribs,Hashtable multipleValueSids,ArrayList<Long> uniqueIdList, boolean useCachedValues) {
		try {
			Enumeration<String> attrEnum = linkedAttribs.keys();
			while(attrEnum.hasMoreElements()){
				String ldapKey = attrEnum.nextElement();
				ArrayList<JSONObject> attribList = linkedAttribs.get(ldapKey);
				ArrayList<String> columnList = new ArrayList<String>();
				ArrayList<Integer> relationTypeIds = new ArrayList<>();
				Hashtable<Integer,String> idVsColumn = new Hashtable<Integer, String>();
				for(JSONObject attribJSON :attribList) {
					Integer attribId = (Integer)attribJSON.get("ATTRIB_ID");
					String colName = attribJSON.getString("ATTRIB_COLUMN_NAME");
					Integer relationalType = (Integer)attribJSON.get("RELATIONAL_TYPE");
					if(Integer.valueOf(1).equals(relationalType)) {
					relationTypeIds.add(attribId);
					}
					colName = getMappedColumn(colName);
					// Duplicate columns are requested once, and attributes that map to the same
					// column then read the same value list.
					if(!columnList.contains(colName)) {
						columnList.add(colName);
					}
					idVsColumn.put(attribId,colName);
				}
				Hashtable<Long,Hashtable<String,ArrayList<Object>>> props = null;
				if("member".equalsIgnoreCase(ldapKey)){
					props = getMembersForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), ALL_TYPES, false, useCachedValues,"default");
				}else if("memberOf".equalsIgnoreCase(ldapKey)){
					props = getMemberOfForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), null, false, useCachedValues,"default");
				} else if("directReports".equalsIgnoreCase(ldapKey)) {
					props = getDirectReportsForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), new Integer[] {USER_TYPE_ID,CONTACT_TYPE_ID}, false, useCachedValues);
				}
				if(props != null && !props.isEmpty()){
					Enumeration<Long> keyEnum = props.keys();
					while(keyEnum.hasMoreElements()) {
						Long uniqueId = keyEnum.nextElement();
						Hashtable<String,ArrayList<Object>> colVsValue = props.get(uniqueId);
						// Every id that has values must already have a row in resultRows that
						// carries OBJECT_GUID. Otherwise getJSONObject or getString throws, and
						// the outer catch ends the whole method.
						JSONObject resultTable = resultRows.getJSONObject(uniqueId.toString());
						String object_guid = resultTable.getString("OBJECT_GUID");
						Enumeration<Integer> idEnum = idVsColumn.keys();
						while(idEnum.hasMoreElements()) {
							Integer attribId =idEnum.nextElement();
							String columnName = idVsColumn.get(attribId);
							ArrayList<Object> valueList = colVsValue.get(columnName);
							if(valueList == null || valueList.isEmpty()){
								continue;
							}
							if(!relationTypeIds.contains(attribId)){
							resultTable.put(attribId.toString(), valueList.get(0));
							}
							else {
								// The caller must have put a Hashtable for each GUID into
								// multipleValueSids beforehand, because it is read and written
								// here but never created.
								Hashtable attribObj = (Hashtable)multipleValueSids.get(object_guid);
								attribObj.put(attribId,valueList);
							}
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Scans the whole table into a map from UNIQUE_ID to OBJECT_GUID. If the query fails, the
	 * result holds whatever was read so far, possibly nothing.
	 */
	public static HashMap<Long, String> getUVHVsGuid(String tableName) {
		HashMap<Long, String> uvhVsGuid = new HashMap<Long, String>();
		try {
			Table table = Table.getTable(tableName);
			SelectQuery selectQuery = new SelectQueryImpl(table);
			selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows(tableName);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				uvhVsGuid.put((Long) (row.get("UNIQUE_ID")), (String) row.get("OBJECT_GUID"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return uvhVsGuid;
	}

	/**
	 * The template category string selects the object table, and values not listed keep the user
	 * table. Returns "" when no row matches. A null templateCatId makes the string switch throw
	 * NullPointerException, which is caught, so the result is "" as well.
	 */
	public static String getGuidForUVH(String uniqueId,String templateCatId){
		String objGuid = "";
		try {
			String tableName = USER_TABLE;
			switch (templateCatId) {
			case "5":
			case "6":
				tableName = USER_TABLE;
				break;
			case "3":
			case "4":
				tableName = COMPUTER_TABLE_LINKED;
				break;
			case "7":
			case "8":
				tableName = GROUP_TABLE_LINKED;
				break;
			case "1":
			case "2":
				tableName = CONTACT_TABLE_LINKED;
				break;
			case "9":
			case "18":
				tableName= OU_TABLE_LINKED;
				break;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			// The id is matched as given, in its string form, against UNIQUE_ID.
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject !=null && !dataObject.isEmpty()) {
				Row r =dataObject.getFirstRow(tableName);
				objGuid = (String) r.get("OBJECT_GUID");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return objGuid;
	}

	/**
	 * Starts a fresh result map; the chunked getMemberOf calls the other overload so that chunks
	 * share one map.
	 */
	private static Hashtable<Long,ArrayList<Properties>> getProperties(Long loginId, String domainName,String tableName, SelectQuery sq, String[] columnNames,boolean isWFMode, boolean isBackLink, boolean isMemberOf,boolean useCachedValues, String viewOf){
		return getProperties(loginId, domainName, tableName, sq, columnNames, isWFMode, isBackLink, isMemberOf, useCachedValues, viewOf, new Hashtable<Long,ArrayList<Properties>>());
	}
	
	/**
	 * Runs in two phases. First it reads every key/value pair from sq, sorts the values into
	 * per-table id sets and records the keys of each value. Then it asks each object table for the
	 * values' details and files them under the keys in propertiesMap. sq must come from one of the
	 * four link builders, since it is read through the KEY_COL, VALUE_COL and
	 * BACKLINK_OBJECT_TYPE_ID names.
	 */
	private static Hashtable<Long,ArrayList<Properties>> getProperties(Long loginId, String domainName,String tableName, SelectQuery sq, String[] columnNames,boolean isWFMode, boolean isBackLink, boolean isMemberOf,boolean useCachedValues, String viewOf,Hashtable<Long,ArrayList<Properties>> propertiesMap){
		try{
			HashSet<Long> userIdSet = new HashSet<Long>();
			HashSet<Long> grpIdSet  = new HashSet<Long>();
			HashSet<Long> compIdSet = new HashSet<Long>();
			HashSet<Long> contIdSet = new HashSet<Long>();
			HashSet<Long> ouIdSet = new HashSet<Long>();
			HashSet<Long> foreignSecurityPrincipalsIdSet = new HashSet<Long>();


			Hashtable<Long,ArrayList<Long>> valueVsKeyMap = new Hashtable<Long,ArrayList<Long>>();
			Connection conn = null;
			DataSet ds = null;
			try {
				conn = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(sq,conn);
				while(ds.next()){
					// A null key, value or type makes the unboxing throw; the inner catch stops
					// reading, but the lookups below still run for the ids collected so far.
					Long key   = ((Long) ds.getValue(KEY_COL_ALIAS)).longValue();
					Long value = ((Long) ds.getValue(VAL_COL_ALIAS)).longValue();
					Integer objType = ((Integer) ds.getValue(OBJ_TYPE_ID)).intValue();
					// In a backlink query the row type describes the key object, not the value, so
					// values are placed by context: memberOf values are groups, and otherwise the
					// values go into the user set.
					if(isBackLink) {
						if(isMemberOf) {
							grpIdSet.add(value);
						} else {
							userIdSet.add(value);
							//without cached values every backlink is looked up in all object tables
							if(!useCachedValues) {
								// After these assignments all six names refer to one set, so every
								// table below is queried with the same ids and each id yields
								// details only from the table that holds it. With the cache on,
								// only the user set is filled.
								ouIdSet = userIdSet;
								contIdSet = userIdSet;
								compIdSet = userIdSet;
								grpIdSet = userIdSet;
								foreignSecurityPrincipalsIdSet = userIdSet;
							}
						}
					}else{
						if(USER_TYPE_ID.equals(objType)){
							userIdSet.add(value);
						}
						else if(GROUP_TYPE_ID.equals(objType)){
							grpIdSet.add(value);
						}
						else if(COMPUTER_TYPE_ID.equals(objType)){
							compIdSet.add(value);
						}
						else if(CONTACT_TYPE_ID.equals(objType)){
							contIdSet.add(value);
						} 
						else if (OU_TYPE_ID.equals(objType)) {
							ouIdSet.add(value);
						}
						else if (FOREIGN_SECURITY_PRINCIPALS_TYPE_ID.equals(objType)) {
							foreignSecurityPrincipalsIdSet.add(value);
						}
					}
					// Maps each linked id to every key it was reached from. For example, member 7
					// in groups 10 and 11 gives 7 -> [10, 11]. A repeated pair adds its key twice,
					// which doubles that value in the results.
					ArrayList<Long> keyList = valueVsKeyMap.get(value);
					if(keyList == null){
						keyList = new ArrayList<Long>();
						valueVsKeyMap.put(value, keyList);
					}
					keyList.add(key);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				DBUtil.closeDataSetAndConnection(ds, conn);
			}
			// Tables are queried in a fixed order, and each call appends to propertiesMap. An id
			// that sits in several sets adds entries from every table that returns a row for it.
			getValueProperties(loginId, domainName, USER_TABLE, userIdSet, columnNames, valueVsKeyMap,propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValueProperties(loginId, domainName, GROUP_TABLE_LINKED, grpIdSet, columnNames, valueVsKeyMap,propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValueProperties(loginId, domainName, COMPUTER_TABLE_LINKED, compIdSet, columnNames, valueVsKeyMap,propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValueProperties(loginId, domainName, CONTACT_TABLE_LINKED, contIdSet, columnNames, valueVsKeyMap,propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValueProperties(loginId, domainName, OU_TABLE_LINKED, ouIdSet, columnNames, valueVsKeyMap, propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValueProperties(loginId, domainName, OTHER_OBJECTS_TABLE_LINKED, foreignSecurityPrincipalsIdSet, columnNames, valueVsKeyMap, propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);

		}catch(Exception e){
			e.printStackTrace();
		}
		return propertiesMap;
	}
	
	/**
	 * Same two-phase reading as getProperties, but it fills the column-to-list report shape. The
	 * backlink aliasing here happens whether or not cached values are allowed.
	 */
	private static Hashtable<Long,Hashtable<String,ArrayList<Object>>> getPropertiesForReport(Long loginId, String domainName,String tableName, SelectQuery sq, String[] columnNames,boolean isWFMode, boolean isBackLink, boolean isMemberOf,boolean useCachedValues, String viewOf){
		Hashtable<Long,Hashtable<String,ArrayList<Object>>> propertiesMap = new Hashtable<Long,Hashtable<String,ArrayList<Object>>>();
		try{
			HashSet<Long> userIdSet = new HashSet<Long>();
			HashSet<Long> grpIdSet  = new HashSet<Long>();
			HashSet<Long> compIdSet = new HashSet<Long>();
			HashSet<Long> contIdSet = new HashSet<Long>();
			HashSet<Long> ouIdSet = new HashSet<Long>();
			HashSet<Long> foreignSecurityPrincipalsIdSet = new HashSet<Long>();


			Hashtable<Long,ArrayList<Long>> valueVsKeyMap = new Hashtable<Long,ArrayList<Long>>();
			Connection conn = null;
			DataSet ds = null;
			try {
				conn = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(sq,conn);
				while(ds.next()){
					Long key   = ((Long) ds.getValue(KEY_COL_ALIAS)).longValue();
					Long value = ((Long) ds.getValue(VAL_COL_ALIAS)).longValue();
					Integer objType = ((Integer) ds.getValue(OBJ_TYPE_ID)).intValue();
					if(isBackLink) {
						if(isMemberOf) {
							grpIdSet.add(value);
						} else {
							userIdSet.add(value);
							ouIdSet = userIdSet;
							contIdSet= userIdSet;
							compIdSet= userIdSet;
							grpIdSet= userIdSet;
							foreignSecurityPrincipalsIdSet = userIdSet;
						}
					}else{
						if(USER_TYPE_ID.equals(objType)){
							userIdSet.add(value);
						}
						else if(GROUP_TYPE_ID.equals(objType)){
							grpIdSet.add(value);
						}
						else if(COMPUTER_TYPE_ID.equals(objType)){
							compIdSet.add(value);
						}
						else if(CONTACT_TYPE_ID.equals(objType)){
							contIdSet.add(value);
						} 
						else if (OU_TYPE_ID.equals(objType)) {
							ouIdSet.add(value);
						}
						else if (FOREIGN_SECURITY_PRINCIPALS_TYPE_ID.equals(objType)) {
							foreignSecurityPrincipalsIdSet.add(value);
						}
					}
					ArrayList<Long> keyList = valueVsKeyMap.get(value);
					if(keyList == null){
						keyList = new ArrayList<Long>();
						valueVsKeyMap.put(value, keyList);
					}
					keyList.add(key);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				DBUtil.closeDataSetAndConnection(ds, conn);
			}
			
			getValuePropsForReport(loginId, domainName, USER_TABLE, userIdSet, columnNames, valueVsKeyMap,propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValuePropsForReport(loginId, domainName, GROUP_TABLE_LINKED, grpIdSet, columnNames, valueVsKeyMap,propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValuePropsForReport(loginId, domainName, COMPUTER_TABLE_LINKED, compIdSet, columnNames, valueVsKeyMap,propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValuePropsForReport(loginId, domainName, CONTACT_TABLE_LINKED, contIdSet, columnNames, valueVsKeyMap,propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValuePropsForReport(loginId, domainName, OU_TABLE_LINKED, ouIdSet, columnNames, valueVsKeyMap, propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			getValuePropsForReport(loginId, domainName, OTHER_OBJECTS_TABLE_LINKED, foreignSecurityPrincipalsIdSet, columnNames, valueVsKeyMap, propertiesMap, isWFMode, useCachedValues,isMemberOf, viewOf);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return propertiesMap;
	}
	
	/**
	 * Fills propertiesMap from one of three sources: cached DN and GUID values, a temp-table
	 * lookup when more than IN_QUERY_LIMIT ids arrive in the default view, or a single IN query
	 * limited by getOUCriteria. Each key collects one value per column for each linked object
	 * found.
	 */
	private static void getValuePropsForReport(Long loginId,String domainName, String tableName, HashSet<Long> idSet, String[] columnNames, Hashtable<Long,ArrayList<Long>> valueVsKeyMap, Hashtable<Long,Hashtable<String,ArrayList<Object>>> propertiesMap, boolean isWFMode, boolean useCacheValues, boolean MemberOf, String viewType){
		if(idSet.isEmpty()){
			return;
		}
		try {
			// Ids without a cached DN are skipped. Only NAME, OBJECT_GUID, DISTINGUISHED_NAME and
			// LOCATION receive real values; any other column gets "-". Column names are compared
			// as given, without getMappedColumn.
			if(useCacheValues)
			{
				Iterator<Long> idItr = idSet.iterator();
				while(idItr.hasNext()){
					Long uvh = idItr.next();
					ArrayList<Long> keyList = valueVsKeyMap.get(uvh);
					if(keyList != null){
						for(Long key : keyList){
							String dn = ObjectUVHCache.getInstance().getDN(uvh);
							if(dn == null){
								continue;
							}
							Hashtable<String,ArrayList<Object>> colVsValueMap = propertiesMap.get(key);
							if(colVsValueMap == null){
								colVsValueMap = new Hashtable<String,ArrayList<Object>>();
								propertiesMap.put(key, colVsValueMap);
							}
							for(String column : columnNames)
							{
								String value="-";
								ArrayList<Object> colValueList = colVsValueMap.get(column);
								if(colValueList == null)
								{
									colValueList = new ArrayList<Object>();
									colVsValueMap.put(column, colValueList);
								}
								if(column.equalsIgnoreCase("NAME")){
									value = StrUtil.getNameFromDN(dn);
								}
								else if(column.equalsIgnoreCase("OBJECT_GUID"))
								{
									String guid = ObjectUVHCache.getInstance().getGuid(uvh);
									value = guid;
								}
								else if(column.equalsIgnoreCase("DISTINGUISHED_NAME")) {
									value = dn;
								}
								else if (column.equalsIgnoreCase("LOCATION"))
									value = StrUtil.getCanonicalFormDN(dn);
								colValueList.add(value);
							}
						}
					}
				}
			}
			else if(idSet.size() > IN_QUERY_LIMIT && viewType.equalsIgnoreCase("default"))
			{
				getValuePropsForReportByTempTable(loginId,domainName, tableName,idSet, columnNames, valueVsKeyMap, propertiesMap, isWFMode);
			}
			else {
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				Criteria crit = new Criteria(Column.getColumn(tableName, UNIQUE_ID_LINKED), idSet.toArray(), QueryConstants.IN);
				// Always builds the non-workflow scope here, whatever isWFMode says.
				Criteria ouCrit = getOUCriteria(loginId,domainName,tableName,Boolean.FALSE);
				if(ouCrit != null){
					crit = crit.and(ouCrit);
				}
				for(String col : columnNames) {
					if(col != null)
					{
						String dbCol = getTableSpecificColumn(tableName, getMappedColumn(col), viewType);
						if(!dbCol.isEmpty()) {
						sq.addSelectColumn(Column.getColumn(tableName, dbCol));
						}
					}
					
					
				}
				// DOMAIN_NAME supplies the domain prefix for account names, UNIQUE_ID matches rows
				// back to their keys, and the DN is the NAME fallback.
				sq.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
				sq.addSelectColumn(Column.getColumn(tableName, UNIQUE_ID_LINKED));
				sq.addSelectColumn(Column.getColumn(tableName, DN));
				sq.setCriteria(crit);
				DataObject dObj = CommonUtil.getPersistence().get(sq);
				if(dObj != null && !dObj.isEmpty()){
					Iterator itr = dObj.getRows(tableName);
					while(itr.hasNext()){
						Row r = (Row) itr.next();
						Long objId = (Long) r.get(UNIQUE_ID_LINKED);
						String objDN = (String) r.get(DN);
						
						ArrayList<Long> keyList = valueVsKeyMap.get(objId);
						if(keyList != null){
							for(Long key : keyList){
								Long uniqKey;
								// In the member view of member lists, or the memberof view of
								// memberOf lists, the key and object id are joined as decimal
								// digits. For example, key 12 and object 345 give 12345, so each
								// pair gets its own entry. If the joined digits exceed the long
								// range, parseLong throws and the catch below ends this table.
								if((viewType.equalsIgnoreCase("member") && !MemberOf) || (viewType.equalsIgnoreCase("memberof") && MemberOf)) {
									uniqKey = Long.parseLong(key.toString()+objId.toString());
								} else {
									uniqKey = Long.parseLong(key.toString());
								}
								Hashtable<String,ArrayList<Object>> colVsValueMap = propertiesMap.get(uniqKey);
								if(colVsValueMap == null){
									colVsValueMap = new Hashtable<String,ArrayList<Object>>();
									propertiesMap.put(uniqKey, colVsValueMap);
								}
								for(String column : columnNames){
									String dbCol = getTableSpecificColumn(tableName, getMappedColumn(column), viewType);
									// Columns the table cannot supply are skipped, so their lists
									// do not grow for this object.
									if(dbCol.isEmpty()) {
										if(column.equalsIgnoreCase(SAM_ACCOUNT_NAME) && tableName.equals(CONTACT_TABLE_LINKED)) {
											ArrayList<Object> colValueList = colVsValueMap.get(column);
											if(colValueList == null)
											{
												colValueList = new ArrayList<Object>();
												colVsValueMap.put(column, colValueList);
											}
											if(viewType.equalsIgnoreCase("default")) {
												colValueList.add("NA");
											} else if(viewType.equalsIgnoreCase("default")) {
												Object value = r.get("FULL_NAME");
												Properties domainObj = DomainUtil.getDomainProperties((String)r.get("DOMAIN_NAME"));
												String cachedDomainName = domainObj.getProperty("DOMAIN_FLAT_NAME");
												value = cachedDomainName + "/" + value;
												colValueList.add(value);
											}
										}
										continue;
									}
									Object value = r.get(dbCol);
									// A row with no value in its name column falls back to its DN.
									if(value == null && column.equalsIgnoreCase("NAME")){
										value = objDN;
									}
									ArrayList<Object> colValueList = colVsValueMap.get(column);
									if(colValueList == null)
									{
										colValueList = new ArrayList<Object>();
										colVsValueMap.put(column, colValueList);
									}
									if (column.equalsIgnoreCase("LOCATION"))
									{
										value = StrUtil.getCanonicalFormDN(value.toString());
									}
									else if(column.equalsIgnoreCase(SAM_ACCOUNT_NAME))
									{
										Properties domainObj = DomainUtil.getDomainProperties((String)r.get("DOMAIN_NAME"));
										String cachedDomainName = domainObj.getProperty("DOMAIN_FLAT_NAME");
										value = cachedDomainName + "/" + value;
									}
									// Null and empty values become "-" so that each read column
									// still gains exactly one entry per linked object.
									if(value==null || value.toString().isEmpty())
										value = "-";
									colValueList.add(value);
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * Loads the ids into a temp table, fills its columns from the source table and reads the values back,
	 * avoiding an IN criteria with a large number of ids.
	 */
	private static void getValuePropsForReportByTempTable(Long loginId, String domainName, String tableName, HashSet<Long> idSet, String[] columns, Hashtable<Long,ArrayList<Long>> valueVsKeyMap, Hashtable<Long,Hashtable<String,ArrayList<Object>>> propertiesMap, boolean isWFMode) throws Exception
	{
		// The steps must run in this order: create the temp table, write one file line per id,
		// bulk-load the file, copy the details from the source table, and read back within the OU
		// scope. The finally block then drops the table and deletes the file, and any failure is
		// rethrown to getValuePropsForReport.
		String tempTableName = "";
		File tempFile = null;
		FileOutputStream fStream = null;
	
		try {
			QueryGenerator qGen = QueryGeneratorFactory.getInstance()
					.getQueryGenerator();
			CommonUtil.getPersistence().constructDataObject();
			String dirName = System.getProperty("server.home") + File.separator
					+ "temp" + File.separator;
			// The same timestamp names both the temp table and its key column TEMP_ID<time>, so
			// every later reference must reuse this value.
			Long time=System.currentTimeMillis();
			List<String> columnList = new ArrayList<String>();
			// Names go straight to the default-view getTableSpecificColumn without
			// getMappedColumn, so they must already be logical column names, as getValuesForReport
			// supplies them.
			for(String col : columns){ // columns for temp table will take the value of actual column name
				String dbCol = getTableSpecificColumn(tableName, col);
				// Several logical columns can resolve to the same physical one, and the list
				// becomes the temp table's column set, so each column is kept once.
				if(!columnList.contains(dbCol)) {
					columnList.add(dbCol);
				}
			}
			// DOMAIN_NAME and the DN are needed when reading back, for the account-name prefix and
			// the NAME fallback.
			if(!columnList.contains("DOMAIN_NAME")) {
				columnList.add("DOMAIN_NAME");
			}
			if(!columnList.contains(DN)) {
				columnList.add(DN);
			}
			tempTableName = QueueUtil.createTempTableWithNullCols(tableName, time,
					columnList);
			Criteria ouCrit = getOUCriteria(loginId,domainName,tempTableName,isWFMode);
				// columnOrder lists the key column followed by columnList, such as
				// "TEMP_ID<time>,SAM_ACCOUNT_NAME,DOMAIN_NAME,DISTINGUISHED_NAME". It must match
				// the field order of each line written below.
				StringBuilder sb = new StringBuilder();
				sb.append("TEMP_ID"+time.toString());
				for (int i = 0; i < columnList.size(); i++) {
					sb.append(",");
					sb.append(columnList.get(i));
				}
				String columnOrder = sb.toString();
				fStream = new FileOutputStream(dirName + "" +tempTableName+".txt",false);
				OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream,QueueUtil.getFileEncoding());
				PrintWriter writer = new PrintWriter(oStreamWriter, false);
				
				Iterator<Long> itr = idSet.iterator();
				int i=0;
				while(itr.hasNext()){
					Long uniqId = itr.next();
					String rowString ="";
					// Each line holds the escaped id, then for each column a delimiter and the
					// generator's null marker; only a UNIQUE_ID column repeats the id. The update
					// step fills in the real values later.
					rowString = qGen.getEscapedString(uniqId);
					for(int j=0;j<columnList.size();j++){
						if(columnList.get(j).equalsIgnoreCase("UNIQUE_ID"))
						{
							rowString += qGen.getFieldDelimiter() + qGen.getEscapedString(uniqId);
						}
						else{
							rowString += qGen.getFieldDelimiter() + qGen.getDBNullValue();	
						}
					}
					writer.println(rowString);
					i++;
				}	
				// Closing the writer flushes the file before the load query reads it.
				writer.close();
				tempFile = new File(dirName + "" +tempTableName+".txt");
				// The load query is given the canonical path with forward slashes.
				dirName = tempFile.getCanonicalPath();
				dirName = dirName.replace('\\', '/');
				qGen.loadDataQuery(tempTableName, columnOrder,
						dirName, qGen.getFieldDelimiter(),
						"\r\n", "\"", null);
				// all columns except the row key get their values from the actual table
				updateDetailsToTempTable(tableName,tempTableName,"TEMP_ID"+time.toString(),columnList); //time is converted to string to use it as column name
				// Only rows that match the OU scope are read, so ids outside it get no entry.
				DataObject dObj = CommonUtil.getPersistence().get(tempTableName, ouCrit);
				 if (dObj != null && !dObj.isEmpty()) {
				Iterator rowItr = dObj.getRows(tempTableName);
				while (rowItr.hasNext()) {
					Row r = (Row) rowItr.next();
					// The key column comes back as whatever type the temp table holds, so it is
					// parsed through its string form.
					Long objId = Long.parseLong(r.get("TEMP_ID"+time.toString()).toString());
					String objDN = (String) r.get(DN);
					ArrayList<Long> keyList = valueVsKeyMap.get(objId);
					if (keyList != null) {
						for (Long key : keyList) {
							// Keys are used unchanged, since combined keys are never needed on
							// this path.
							Hashtable<String,ArrayList<Object>> colVsValueMap = propertiesMap.get(key);
							if(colVsValueMap == null){
								colVsValueMap = new Hashtable<String,ArrayList<Object>>();
								propertiesMap.put(key, colVsValueMap);
							}
							for(String column : columns){
								String dbCol = getTableSpecificColumn(tableName, column);
								Object value = r.get(dbCol);
								if(value == null && column.equalsIgnoreCase("NAME")){
									value = objDN;
								}
								else if(column.equalsIgnoreCase("LOCATION") && value != null)
								{
									value = StrUtil.getCanonicalFormDN(value.toString());
								}
								else if(column.equalsIgnoreCase(SAM_ACCOUNT_NAME))
								{
									Properties domainObj = DomainUtil.getDomainProperties((String)r.get("DOMAIN_NAME"));
									String cachedDomainName = domainObj.getProperty("DOMAIN_FLAT_NAME");
									value = cachedDomainName + "/" + value;
								}
									 
								ArrayList<Object> colValueList = colVsValueMap.get(column);
								if(colValueList == null)
								{
									colValueList = new ArrayList<Object>();
									colVsValueMap.put(column, colValueList);
								}
								if(value==null || value.toString().isEmpty())
									value = "-";
								colValueList.add(value);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The table and file are removed only when the table name was assigned; the output
			// stream is closed last.
			if (tempTableName != null && !tempTableName.isEmpty()) {
				QueueUtil.dropTempTable(tempTableName);
				tempFile.delete();
			}
			if (fStream != null) {
				fStream.close();
			}
		}

	}
	/*
	 * Copies the listed columns from the source table into the temp table, matching rows on UNIQUE_ID.
	 */
	private static void updateDetailsToTempTable(String tableName,String tempTableName,String columnName,List<String> columnList) throws Exception
	{
		// Copies the listed columns, under the same names, from the source table into the temp
		// table for rows where the source UNIQUE_ID equals the temp key column, for example
		// "ADSMUserGeneralDetails.UNIQUE_ID=<temp>.TEMP_ID<time>". The SQL comes from
		// QueryGenerator, and a null query raises an exception.
		Connection conn = null;
		Statement stat = null;
		try {
			String[] columns = columnList.toArray(new String[columnList.size()]);
			QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String cri = tableName + "." + "UNIQUE_ID"+"="+tempTableName + "." + columnName;
			String updateQuery = qGen.updateTempTable(tempTableName, tableName, Arrays.asList(columns), Arrays.asList(columns), cri, null);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			stat = conn.createStatement();
				if (updateQuery != null) {
					stat.executeUpdate(updateQuery);
				} else {
					throw new Exception("The update query from Query Generator is null");
				}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtil.closeStmtAndConnection(stat, conn);
		}
	}
	
	/**
	 * Properties counterpart of the report temp-table lookup. It builds one Properties per object
	 * read back and adds that same instance under every key the object belongs to. Property names
	 * are the caller's column names, and the lookups use the mapped names.
	 */
	private static void getValuePropsByTempTable(Long loginId,String domainName,String tableName, HashSet<Long> idSet, String[] columns, Hashtable<Long,ArrayList<Long>> valueVsKeyMap, Hashtable<Long,ArrayList<Properties>> propertiesMap, boolean isWFMode) throws Exception
	{
		String tempTableName = "";
		File tempFile = null;
		FileOutputStream fStream = null;
		// mapcol runs parallel to columns, so mapcol[i] is looked up and the value is stored under
		// columns[i].
		String[] mapcol = new String[columns.length];
		try {
			for(int i =0; i<columns.length; i++) {
				mapcol[i] = getMappedColumn(columns[i]);
			}
			QueryGenerator qGen = QueryGeneratorFactory.getInstance()
					.getQueryGenerator();
			CommonUtil.getPersistence().constructDataObject();
			String dirName = System.getProperty("server.home") + File.separator
					+ "temp" + File.separator;
			Long time=System.currentTimeMillis();
			List<String> columnList = new ArrayList<String>();
			for(String col : mapcol){
				String dbCol = getTableSpecificColumn(tableName, col);
				if(!columnList.contains(dbCol)) {
					columnList.add(dbCol);
				}
			}
			if(!columnList.contains("DOMAIN_NAME")) {
				columnList.add("DOMAIN_NAME");
			}
			if(!columnList.contains(DN)) {
				columnList.add(DN);
			}
			tempTableName = QueueUtil.createTempTableWithNullCols(tableName, time,
					columnList);
			Criteria ouCrit = getOUCriteria(loginId,domainName,tempTableName,isWFMode);
				StringBuilder sb = new StringBuilder();
				sb.append("TEMP_ID"+time.toString());
				for (int i = 0; i < columnList.size(); i++) {
					sb.append(",");
					sb.append(columnList.get(i));
				}
				String columnOrder = sb.toString();
				fStream = new FileOutputStream(dirName + "" +tempTableName+".txt",false);
				OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream,QueueUtil.getFileEncoding());
				PrintWriter writer = new PrintWriter(oStreamWriter, false);
				
				Iterator<Long> itr = idSet.iterator();
				int i=0;
				while(itr.hasNext()){
					Long uniqId = itr.next();
					String rowString ="";
					rowString = qGen.getEscapedString(uniqId);
					for(int j=0;j<columnList.size();j++){
						if(columnList.get(j).equalsIgnoreCase("UNIQUE_ID"))
						{
							rowString += qGen.getFieldDelimiter() + qGen.getEscapedString(uniqId);
						}
						else{
							rowString += qGen.getFieldDelimiter() + qGen.getDBNullValue();	
						}
					}
					writer.println(rowString);
					i++;
				}	
				writer.close();
				tempFile = new File(dirName + "" +tempTableName+".txt");
				dirName = tempFile.getCanonicalPath();
				dirName = dirName.replace('\\', '/');
				qGen.loadDataQuery(tempTableName, columnOrder,
						dirName, qGen.getFieldDelimiter(),
						"\r\n", "\"", null);
				updateDetailsToTempTable(tableName,tempTableName,"TEMP_ID"+time.toString(),columnList);
				DataObject dObj = CommonUtil.getPersistence().get(tempTableName, ouCrit);
				 if (dObj != null && !dObj.isEmpty()) {
				Iterator rowItr = dObj.getRows(tempTableName);
				while (rowItr.hasNext()) {
					Properties prop = new Properties();
					Row r = (Row) rowItr.next();
					Long objId = Long.parseLong(r.get("TEMP_ID"+time.toString()).toString());
					String objDN = (String) r.get(DN);
					// i is reused here as the index into columns, kept in step with mapcol.
					i=0;
					for (String col : mapcol) {
						String dbCol = getTableSpecificColumn(tableName, getMappedColumn(col));
						Object value =r.get(dbCol);
						if (value == null && col.equalsIgnoreCase("NAME")) 
						{
							value = objDN;
						}
						// Null values are left out, because Properties cannot hold null.
						if (value != null) {
							if (col.equalsIgnoreCase("LOCATION"))
							{
								value = StrUtil.getCanonicalFormDN(value.toString());
							}
							else if(col.equalsIgnoreCase(SAM_ACCOUNT_NAME))
							{
								Properties domainObj = DomainUtil.getDomainProperties((String)r.get("DOMAIN_NAME"));
								String cachedDomainName = domainObj.getProperty("DOMAIN_FLAT_NAME");
								value = cachedDomainName + "/" + value;
							}
							prop.put(columns[i], value);
						}
						i++;
					}
					ArrayList<Long> keyList = valueVsKeyMap.get(objId);
					if (keyList != null) {
						for (Long key : keyList) {
							ArrayList<Properties> propList = propertiesMap.get(key);
							if (propList == null) {
								propList = new ArrayList<Properties>();
								propertiesMap.put(key, propList);
							}
							// The same Properties instance is shared by every key, so changing it
							// for one key changes it for all of them.
							propList.add(prop);
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (tempTableName != null && !tempTableName.isEmpty()) {
				QueueUtil.dropTempTable(tempTableName);
				tempFile.delete();
			}
			if (fStream != null) {
				fStream.close();
			}
		}

	}
	
	/**
	 * Properties counterpart of getValuePropsForReport: it uses the same three lookup paths, but
	 * each found object adds one Properties to the list of every key it belongs to, and the OU
	 * scope follows isWFMode.
	 */
	private static void getValueProperties(Long loginId,String domainName, String tableName, HashSet<Long> idSet, String[] columnNames, Hashtable<Long,ArrayList<Long>> valueVsKeyMap, Hashtable<Long,ArrayList<Properties>> propertiesMap, boolean isWFMode, boolean useCacheValues,boolean MemberOf, String viewType){
		if(idSet.isEmpty()){
			return;
		}
		try {
			// Every requested column gets an entry, with "" for anything other than name, GUID, DN
			// or location. For the other-objects table, columns missing from its metadata are
			// skipped.
			if(useCacheValues)
			{
				Iterator<Long> idItr = idSet.iterator();
				while(idItr.hasNext()){
					Long uvh = idItr.next();
					ArrayList<Long> keyList = valueVsKeyMap.get(uvh);
					if(keyList != null){
						for(Long key : keyList){
							String dn = ObjectUVHCache.getInstance().getDN(uvh);
							if(dn == null){
								continue;
							}
							Properties prop = new Properties();
							ArrayList<Properties> propList = propertiesMap.get(key);
							if(propList == null){
								propList = new ArrayList<Properties>();
								propertiesMap.put(key, propList);
							}							
							for(String column : columnNames)
							{
								String dbCol = getMappedColumn(column);
								if(tableName.equalsIgnoreCase(OTHER_OBJECTS_TABLE_LINKED)) {
									if(!MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames().contains(dbCol)) {
										continue;
									}
								}
								String value = "";
								if(dbCol.equalsIgnoreCase("NAME")){
									value = StrUtil.getNameFromDN(dn);
								}
								else if(dbCol.equalsIgnoreCase("OBJECT_GUID"))
								{
									String guid = ObjectUVHCache.getInstance().getGuid(uvh);
									value = guid;
								}
								else if(dbCol.equalsIgnoreCase(DN)) {
									value = dn;
								}
								else if (dbCol.equalsIgnoreCase("LOCATION"))
									value = StrUtil.getCanonicalFormDN(dn);
								prop.put(column, value);
							}
							propList.add(prop);
						}
					}
				}
			}
			else if(idSet.size() > IN_QUERY_LIMIT && viewType.equalsIgnoreCase("default"))
			{
				getValuePropsByTempTable(loginId,domainName, tableName,idSet, columnNames, valueVsKeyMap, propertiesMap, isWFMode);
			}
			else {
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				Criteria crit = new Criteria(Column.getColumn(tableName, UNIQUE_ID_LINKED), idSet.toArray(), QueryConstants.IN);
				// On this path only rows whose IS_DELETED column equals 1 are read.
				crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, QueryConstants.EQUAL));
				Criteria ouCrit = getOUCriteria(loginId,domainName,tableName,isWFMode);
				if(ouCrit != null){
					crit = crit.and(ouCrit);
				}
				// Property keys are the caller's column names; only the lookups use the mapped
				// names.
				List<String> Columns =new ArrayList<>();
				for(int index=0;index<columnNames.length;index++)
				{
					Columns.add(columnNames[index]);
				}
				for(String col : Columns) {

					String dbCol = getTableSpecificColumn(tableName, getMappedColumn(col), viewType);
					if(dbCol.isEmpty())
					continue;
					sq.addSelectColumn(Column.getColumn(tableName, dbCol));
				}
				sq.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
				sq.addSelectColumn(Column.getColumn(tableName, UNIQUE_ID_LINKED));
				sq.addSelectColumn(Column.getColumn(tableName, DN));
				sq.setCriteria(crit);
				DataObject dObj = CommonUtil.getPersistence().get(sq);
				if(dObj != null && !dObj.isEmpty()){
					Iterator itr = dObj.getRows(tableName);
					while(itr.hasNext()){
						Properties prop = new Properties();
						Row r = (Row) itr.next();
						Long objId = (Long) r.get(UNIQUE_ID_LINKED);
						String objDN = (String) r.get(DN);
						for(String col : Columns) {
							String dbCol = getTableSpecificColumn(tableName, getMappedColumn(col), viewType);
							if (!dbCol.isEmpty()) {
								Object value = r.get(dbCol);
								if (value == null && getMappedColumn(col).equalsIgnoreCase("NAME")) {
									value = objDN;
								}
								// Null values are left out, so a missing column is absent from the
								// Properties instead of present with a placeholder.
								if (value != null) {
									if (getMappedColumn(col).equalsIgnoreCase("LOCATION")) {
										value = StrUtil.getCanonicalFormDN(value.toString());
									} else if (getMappedColumn(col).equalsIgnoreCase(SAM_ACCOUNT_NAME)) {
										Properties domainObj = DomainUtil.getDomainProperties((String) r.get("DOMAIN_NAME"));
										String cachedDomainName = domainObj.getProperty("DOMAIN_FLAT_NAME");
										value = cachedDomainName + "/" + value;
									}
									prop.put(col, value);
								}
							} else {
								// A contact with no value for the members' account-name column
								// shows "NA" in the member view and the domain-prefixed full name
								// in the default view; in other views it gets nothing.
								if (col.equalsIgnoreCase("SAM_ACCOUNT_NAME_OF_MEMBERS") && tableName.equals(CONTACT_TABLE_LINKED)) {
									if (viewType.equalsIgnoreCase("member")) {
										prop.put(col, "NA");
									} else if (viewType.equalsIgnoreCase("default")) {
										Object value = r.get("FULL_NAME");
										Properties domainObj = DomainUtil.getDomainProperties((String) r.get("DOMAIN_NAME"));
										String cachedDomainName = domainObj.getProperty("DOMAIN_FLAT_NAME");
										value = cachedDomainName + "/" + value;
										prop.put(col, value);
									}
								}
							}
						}
						ArrayList<Long> keyList = valueVsKeyMap.get(objId);
						if(keyList != null){
							for(Long key : keyList){
								// Keys are combined as in getValuePropsForReport, for example 12
								// and 345 give 12345. The reassignment affects only the local loop
								// variable, and each object's single Properties instance is filed
								// under every resulting key.
								if((viewType.equalsIgnoreCase("member") && !MemberOf) || (viewType.equalsIgnoreCase("memberof") && MemberOf)) {
									key = Long.parseLong(key.toString()+objId.toString());
								}
								ArrayList<Properties> propList = propertiesMap.get(key);
								if(propList == null){
									propList = new ArrayList<Properties>();
									propertiesMap.put(key, propList);
								}
								propList.add(prop);
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the criterion that limits object rows to what the login may see. With a domain, the
	 * result is DOMAIN_NAME = domain combined by AND with the OU scope when one exists. Without a
	 * domain, it ORs those combinations over every domain authorised for the login. It returns
	 * null on failure or when no domain is authorised, and callers then add no scope.
	 */
	private static Criteria getOUCriteria(Long loginId, String domainName,String tableName, boolean isWFMode) {
			Criteria ouCrit = null;
		try {
			boolean isExclChildOU = Boolean.FALSE;

			String OU_DN_COL = "OU_DN_NAME";
			String DOMAIN_COL = "DOMAIN_NAME";
			// This criterion is used only when domainName is non-empty; the branch below builds a
			// new one for each authorised domain.
			Criteria domainCrit = new Criteria(Column.getColumn(tableName, DOMAIN_COL), domainName, QueryConstants.EQUAL);

				if(domainName != null && !domainName.isEmpty()){
					if(isWFMode){
						isExclChildOU = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
						ouCrit = GroupHandler.getWFOUCriteria(domainName, loginId, isExclChildOU, tableName, OU_DN_COL);
					}else{
						ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName, tableName);
					}	
					if(ouCrit != null){
						ouCrit = domainCrit.and(ouCrit);
					}
					else{
						ouCrit = domainCrit;
					}
				}else{
					// For example, with authorised domains A and B the result is (scopeA AND
					// DOMAIN_NAME=A) OR (scopeB AND DOMAIN_NAME=B). A domain without an OU scope
					// contributes its domain test alone.
					ArrayList<String> authorisedDomainList = isWFMode ? WFRequesterUtil.getDomainNamesList(loginId) : HDTDomainHandler.getDomainNamesList(loginId);
					Criteria tempCrit = null;
					for(String domain : authorisedDomainList){
						domainCrit = new Criteria(Column.getColumn(tableName, DOMAIN_COL), domain, QueryConstants.EQUAL);
						Criteria criteria = null;
						if(isWFMode){
							isExclChildOU = WFRequesterUtil.isExcludeChildOu(domain, loginId);
							criteria = GroupHandler.getWFOUCriteria(domain, loginId, isExclChildOU, tableName, OU_DN_COL);
						}else{
							criteria = HelpdeskUtil.getOUCriteria(loginId, domain, tableName);
						}
						if(criteria == null){
							criteria = domainCrit;
						}else{
							criteria = criteria.and(domainCrit);
						}
						if(tempCrit == null){
							tempCrit = criteria;
						}else{
							tempCrit = tempCrit.or(criteria);
						}
					}
					ouCrit = tempCrit;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			return ouCrit;
	}

	/**
	 * Fills resultData with one value list per attribute id for the first id in uniqueIdList,
	 * using the default view. Only the member and memberOf keys are fetched.
	 */
	public static void getLinkedAttribValues(Long loginId,JSONObject resultData,Hashtable<String,ArrayList<Properties>> linkedAttributes, ArrayList<Long> uniqueIdList, boolean useCachedValues)
	{
		try{
			Enumeration<String> attrEnum = linkedAttributes.keys();
			String viewOf = "default";
			while(attrEnum.hasMoreElements()){
				String ldapKey = attrEnum.nextElement();
				ArrayList<Properties> attribList = linkedAttributes.get(ldapKey);
				ArrayList<String> columnList = new ArrayList<String>();
				ArrayList<Integer> relationTypeIds = new ArrayList<>();
				Hashtable<Integer,String> idVsColumn = new Hashtable<Integer, String>();
				ArrayList<Object> valueList=new ArrayList<>();
				for(Properties prop :attribList) {
					Integer attribId = (Integer)prop.get("ATTRIB_ID");
					String colName = prop.get("ATTRIB_COLUMN_NAME").toString();
					Integer relationalType = (Integer)prop.get("RELATIONAL_TYPE");
					if(Integer.valueOf(1).equals(relationalType) && !ldapKey.equalsIgnoreCase(viewOf)) {
					relationTypeIds.add(attribId);
					}
					colName = getMappedColumn(colName);
					columnList.add(colName);
					idVsColumn.put(attribId,colName);
					// Every attribute is first set to an empty list, so each requested attribute
					// id appears in resultData even when no values are found.
					resultData.put(attribId.toString(), valueList);
				}
				Hashtable<Long,Hashtable<String,ArrayList<Object>>> props = null;
				if("member".equalsIgnoreCase(ldapKey)){
					props = getMembersForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), ALL_TYPES, false, useCachedValues,viewOf);
				}else if("memberOf".equalsIgnoreCase(ldapKey)){
					props = getMemberOfForReport(uniqueIdList, loginId, null, columnList.toArray(new String[columnList.size()]), null, false, useCachedValues,viewOf);
				}
				if(props != null && !props.isEmpty()){
					// Only the first id is read; any other ids in the list only widen the query.
					Long uniqueId = uniqueIdList.get(0);
						Hashtable<String,ArrayList<Object>> colVsValue = props.get(uniqueId);
						Enumeration<Integer> idEnum = idVsColumn.keys();
						while(idEnum.hasMoreElements()) {
							Integer attribId =idEnum.nextElement();
							String columnName = idVsColumn.get(attribId);
							if(colVsValue.get(columnName) != null && !colVsValue.get(columnName).isEmpty()) {
								valueList = colVsValue.get(columnName);
							}
							resultData.put(attribId.toString(), valueList);
						}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Collects, for every group reachable from uvhId through nested membership, each name path
	 * leading to it, keyed by group GUID, and appends each newly found GUID to guidList.
	 */
	public static void getAccessHierarchyValues(Long uvhId,Hashtable<String,ArrayList<ArrayList<String>>> guidVsAccessHierarchyMap,ArrayList guidList)
	{
		try
		{
			HashSet<Long> grpIdSet = getMemberOfUniqueIds(uvhId);
			HashSet<Long> visitedGroups = new HashSet<>();
			getMemberOfAccessHierarchy(grpIdSet,guidList,guidVsAccessHierarchyMap, new ArrayList<String>(), visitedGroups);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the frontlink ids of MEMBERS_TABLE rows where uvhId is the backlink, that is, the
	 * groups that directly contain it. Each call opens its own connection, so walking a hierarchy
	 * costs one query per group visited.
	 */
	public static HashSet<Long> getMemberOfUniqueIds (Long uvhId){
		Connection conn = null;
		DataSet ds = null;
		HashSet<Long> grpIdSet  = new HashSet<Long>();
		ArrayList<Long> uniqueIdList = new ArrayList<Long>();
		try {
			conn = RelationalAPI.getInstance().getConnection();
			uniqueIdList.add(uvhId);
			SelectQuery selectQuery = getBackLinkValues(uniqueIdList, MEMBERS_TABLE, null);
			ds = RelationalAPI.getInstance().executeQuery(selectQuery,conn);
			while(ds.next()){
				Long value = ((Long) ds.getValue(VAL_COL_ALIAS)).longValue();
				grpIdSet.add(value);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return grpIdSet;
 	}

	/**
	 * A depth-first walk that records, for each group, the chain of names from the starting
	 * object's direct group down to it. visitedGroups holds only the current path, so a cycle such
	 * as G1 -> G2 -> G1 stops, while a group reachable by two routes is visited once per route.
	 */
	public static void getMemberOfAccessHierarchy(HashSet<Long> grpIdSet,ArrayList<String> guidList,Hashtable<String,ArrayList<ArrayList<String>>> guidVsAccessHierarchyMap,ArrayList<String> parentValueList, HashSet<Long> visitedGroups) {
	try
	{
		Iterator<Long> idItr = grpIdSet.iterator();
		while (idItr.hasNext()) {
				Long uvh = idItr.next();
				if(visitedGroups.contains(uvh)) {
					continue;
				}
				visitedGroups.add(uvh);
				String dn = ObjectUVHCache.getInstance().getDN(uvh);
				String guid = ObjectUVHCache.getInstance().getGuid(uvh);
				// Groups without a cached DN are skipped, and the groups containing them are not
				// explored through this route.
				if (dn == null) {
					continue;
				}
				ArrayList<ArrayList<String>> hierarchyList = new ArrayList<ArrayList<String>>();
				ArrayList<String> valueList = new ArrayList<String>();
				// The path is the parent's chain plus this group's name. For example, if the
				// object is in G1 and G1 is in G2, G1 records [G1] and G2 records [G1, G2].
				String value = StrUtil.getNameFromDN(dn);
				if(!parentValueList.isEmpty()) {
					valueList.addAll(parentValueList);
				}
				valueList.add(value);
				hierarchyList.add(valueList);
				// Each further route to the same group adds another chain to that group's list.
				if(guidVsAccessHierarchyMap.containsKey(guid)) {
					ArrayList<ArrayList<String>> existingHierarchies = guidVsAccessHierarchyMap.get(guid);
					existingHierarchies.addAll(hierarchyList);
				} else {
					guidVsAccessHierarchyMap.put(guid, hierarchyList);
				}
				// guidList keeps each GUID once, in the order it was first reached.
				if(!guidList.contains(guid)) {
					guidList.add(guid);
				}
				getMemberOfAccessHierarchy(getMemberOfUniqueIds(uvh), guidList, guidVsAccessHierarchyMap,valueList,visitedGroups);
				// Removing the group after its subtree lets sibling branches reach it again by a
				// different route.
				visitedGroups.remove(uvh);
			}
		}
		catch(Exception e) {
		e.printStackTrace();
		}
	}
 }
