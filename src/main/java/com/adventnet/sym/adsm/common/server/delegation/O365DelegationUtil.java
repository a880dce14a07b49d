/*
 * Builds delegation limits for Office 365 user and group queries and works out which AD domains
 * and OUs a helpdesk login may see. OU filtering joins the O365 base table to the source-anchor
 * table named by O365InfoCache. When that table is not the AD general-details table, it joins on
 * to the AD table by OBJECT_GUID and adds the OU criteria from O365MgmtHandler;
 * updateO365ObjectsOUDetails uses the same join path to copy DISTINGUISHED_NAME. The OU-list and
 * OU-map methods keep only the login's configured or action-delegated domains that are also in the
 * tenant's LinkedADDomains. Where a domain lists no OUs, they use its DEFAULT_NAMING_CONTEXT
 * instead. Several methods catch exceptions, print the trace and return whatever they had built so
 * far.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;

public class O365DelegationUtil {
	private static final int SIZEOF2BITES=16;

	/**
	 * Adds joins to the caller's query so that only O365 objects whose source anchor matches an AD
	 * object inside the authorized OUs survive. The caller's query is changed in place and nothing
	 * is returned. If an exception is thrown partway, the joins added before it stay on the query.
	 */
	public static void addOURestrictionToQuery(ArrayList authOUList, JSONArray selectedOUsJsonArray, JSONArray unSelectedOUsJsonArray,
			boolean excludeChildOU, Long waadDomainId, SelectQuery query, String objectClass, String baseTableName)
	{
		try
		{
			String adTableName			= "ADSMUserGeneralDetails";
			String baseTableJoinColumn	= "IMMUTABLE_ID";
			// Any objectClass other than "group" is treated as a user, so both the AD table and
			// the join column keep their user defaults.
			if(objectClass.equalsIgnoreCase("group"))
			{
				adTableName				= "ADSMGroupGeneralDetails";
				baseTableJoinColumn		= O365MgmtHandler.GROUP_SOURCE_ANCHOR_AD_JOIN_COLUMN;
			}

			Properties objectClassVsSourceAnchorDetails 	= O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
			Properties sourceAnchorDetails					= (Properties)objectClassVsSourceAnchorDetails.get(objectClass.toLowerCase());
			String joinColumnName							= (String)sourceAnchorDetails.get("COLUMN_NAME");
			String joinTableName							= (String)sourceAnchorDetails.get("TABLE_NAME");
			boolean isDirSyncEnabled						= ((Boolean)objectClassVsSourceAnchorDetails.get("IS_DIR_SYNC_ENABLED")).booleanValue();
			
			// Without directory sync, a mapped WAAD attribute means the anchor value sits in
			// IMMUTABLE_ID even for groups, so the group-specific join column is dropped.
			if(!isDirSyncEnabled && sourceAnchorDetails.containsKey("WAAD_ATTRIB_NAME")){
				baseTableJoinColumn	= "IMMUTABLE_ID";
			}

			int joinType			= Join.INNER_JOIN;
			// True when the source anchor lives in a table other than the AD general-details
			// table, which needs a second hop through OBJECT_GUID to reach the OU data.
			boolean splCaseJoinReqd = !adTableName.equalsIgnoreCase(joinTableName);

			// With no anchor column configured, no join is added and the query stays unfiltered.
			if(joinColumnName!=null)
			{//Check if join column is of char type				
				TableDefinition tableDef	= null;
				ColumnDefinition colDef		= null;
				tableDef					= MetaDataUtil.getTableDefinitionByName(joinTableName);
				colDef						= tableDef.getColumnDefinitionByName(joinColumnName);
				
				// Only a char anchor column can be compared with the base table's join column; any
				// other type falls through to the message below and leaves the query unfiltered.
				if(colDef.getDataType().equalsIgnoreCase("char"))
				{
					Criteria joinCrit 		= null;
					joinCrit				= new Criteria(Column.getColumn(baseTableName, baseTableJoinColumn),
							Column.getColumn(joinTableName, joinColumnName),
							QueryConstants.EQUAL);
					joinCrit 				= joinCrit.and(new Criteria(Column.getColumn(baseTableName, baseTableJoinColumn), null, QueryConstants.NOT_EQUAL)); 
					joinCrit 				= joinCrit.and(new Criteria(Column.getColumn(baseTableName,"IS_DELETED"),true,QueryConstants.NOT_EQUAL));
					Criteria ouCrit 		= null;
					ouCrit		= O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray,unSelectedOUsJsonArray,authOUList, excludeChildOU, adTableName);
					

					// When the anchor table is the AD table itself, its deletion check and the OU
					// criteria go into this single join. Otherwise they belong on the second join
					// below.
					if(!splCaseJoinReqd)
					{
						joinCrit = joinCrit.and(new Criteria(Column.getColumn(joinTableName,"IS_DELETED"),1,QueryConstants.EQUAL));

						if(ouCrit!=null)
						{
							joinCrit	= joinCrit.and(ouCrit);
						}
					}

					query.addJoin(new Join(baseTableName,
							joinTableName,
							joinCrit, joinType));

					if(splCaseJoinReqd)
					{
						Criteria splCaseJoinCrit	= null;
						splCaseJoinCrit				= new Criteria(Column
								.getColumn(
										adTableName, "IS_DELETED"),
										1, QueryConstants.EQUAL);
						splCaseJoinCrit				= splCaseJoinCrit.and(new Criteria(
								Column.getColumn(joinTableName,
										"OBJECT_GUID"), Column.getColumn(
												adTableName, "OBJECT_GUID"),
												QueryConstants.EQUAL));

						if(ouCrit!=null)
						{
							splCaseJoinCrit	= splCaseJoinCrit.and(ouCrit);
						}

						// An inner join here drops O365 rows whose anchor row has no AD match
						// inside the authorized OUs.
						query.addJoin(new Join(joinTableName,
								adTableName,
								splCaseJoinCrit, joinType));
					}
				}
				else
				{
					System.out.println("Source Anchor is not of char type so ou filter could not be applied for o365 domain id"+waadDomainId);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static Criteria getO365DelegatedDomainCrit(ArrayList delegatedO365Domains,
			Long waadDomainId, String objectClass, String baseTableName){
		Criteria authDomainCrit	= null;
		try{
			Properties waadAccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
			if(waadAccountProps != null){
				ArrayList allO365DomainsList = (ArrayList) waadAccountProps.get("WAAD_DOMAINS");

				// Only the counts are compared, not the domain names themselves.
				if(delegatedO365Domains.size() == allO365DomainsList.size()){// all domain delegated
					return authDomainCrit;
				}
			}

			String upnColumn="USER_PRINCIPAL_NAME";
			if(objectClass.equalsIgnoreCase("group"))
				upnColumn="EMAIL_ADDRESS";

			if(delegatedO365Domains.size() > 0){
				for(String o365Domain : (ArrayList<String>)delegatedO365Domains){
					Criteria crit=new Criteria(Column.getColumn(baseTableName, upnColumn), "@"+o365Domain, 11);
					authDomainCrit=authDomainCrit!=null?authDomainCrit.or(crit):crit;
				}
			}
			if(authDomainCrit != null){
				// For the groups table, Security groups are ORed in so they pass whatever their
				// email domain is.
				if(baseTableName.equalsIgnoreCase("O365Groups")){
					authDomainCrit= authDomainCrit.or(new Criteria(Column.getColumn(baseTableName, "GROUP_TYPE"), "Security", QueryConstants.EQUAL));
				}
			}

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return authDomainCrit;
	}

	/**
	 * Keeps, in the order of the login's configured domain list, only the domains that also appear
	 * in the tenant's LinkedADDomains.
	 */
	public static JSONArray getLinkedADDomains(ADMPAuthObject authObj,
			String waadTenantId)
	{
		JSONArray			domainList = new JSONArray();

		ArrayList authorizedDomains = HDTDomainHandler.getHDTConfiguredDomainList(authObj.getLoginId());

		ArrayList linkedADDomains=(ArrayList)authObj.getAuthorizedIamAppAccountDetails(waadTenantId, 3).get("LinkedADDomains");
		for(String domain: (ArrayList<String>)authorizedDomains)
		{
			if(linkedADDomains.contains(domain))
				domainList.put(domain);
		}

		return domainList;
	}

	public static ArrayList getAuthorizedOUList(ADMPAuthObject authObject, String waadTenantId)
	{
		JSONArray domainList = getLinkedADDomains(authObject,waadTenantId);
		return getAuthorizedOUList(authObject, domainList);
	}

	/**
	 * Same domain intersection as getLinkedADDomains, but it reads the account details through
	 * HelpdeskUtil by login id instead of from an auth object.
	 */
	public static ArrayList getAuthorizedOUList(Long loginId, String waadTenantId)
	{
		JSONArray			domainList = new JSONArray();

		Hashtable accVsDetails		= HelpdeskUtil.getWAADAccountDetails(loginId);
		Hashtable iamAppAccountDetails	= (Hashtable) accVsDetails.get(waadTenantId);

		ArrayList linkedADDomains 		= (ArrayList)iamAppAccountDetails.get("LinkedADDomains");
		ArrayList authorizedDomains 	= HDTDomainHandler.getHDTConfiguredDomainList(loginId);

		for(String domain: (ArrayList<String>)authorizedDomains)
		{
			if(linkedADDomains.contains(domain))
				domainList.put(domain);
		}

		return getAuthorizedOUList(loginId, domainList);
	}

	/**
	 * Looks up the OU-to-flag map for one action and domain from the auth object. An empty map
	 * gets the domain's DEFAULT_NAMING_CONTEXT with false, written into the stored map itself. The
	 * result is null when the domain has no entry or any lookup fails.
	 */
	public static HashMap getAuthorizedOUMap(Long loginId, Long actionId,String domainName,ADMPAuthObject authObject)
	{
		HashMap	ouAndExcludeMap=null;
		try
		{
			Hashtable actionDomainOUMap	= authObject.getActionDomainOUsMap();
			Hashtable domainAndExcludeOuMap	= (Hashtable)actionDomainOUMap.get(actionId);
			 ouAndExcludeMap				= (HashMap)domainAndExcludeOuMap.get(domainName);
			 if(ouAndExcludeMap!=null && ouAndExcludeMap.size() == 0)
			 {
				 Properties domainProps = HDTDomainHandler.getDomainProp(domainName, loginId);
				 ouAndExcludeMap.put(domainProps.get("DEFAULT_NAMING_CONTEXT"), false);
			 }

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ouAndExcludeMap;
	}

	/**
	 * Merges the OU-to-flag maps of every domain that is both delegated for the action and linked
	 * to the tenant. If the same OU key comes from two domains, putAll keeps the later domain's
	 * flag.
	 */
	public static HashMap getAuthorizedOUMap(Long loginId, String waadTenantId, Long actionId)
	{
		HashMap	ouAndExcludeMap=new HashMap();
		try
		{
			Hashtable domainAndExcludeOuMap	= HelpdeskUtil.getDelegatedOUMap(loginId,actionId);
			JSONArray			domainList = new JSONArray();

			Hashtable accVsDetails		= HelpdeskUtil.getWAADAccountDetails(loginId);
			Hashtable iamAppAccountDetails	= (Hashtable) accVsDetails.get(waadTenantId);

			ArrayList linkedADDomains 		= (ArrayList)iamAppAccountDetails.get("LinkedADDomains");
			ArrayList authorizedDomains 	= HelpdeskUtil.getDelegatedDomainsForAction(loginId, actionId);

			for(String domain: (ArrayList<String>)authorizedDomains)
			{
				if(linkedADDomains.contains(domain))
					domainList.put(domain);
			}

			for(int i=0;i < domainList.length();i++)
			{
				String 	domain		= (String)domainList.get(i);
				HashMap ouMap = (HashMap)domainAndExcludeOuMap.get(domain);
				// An empty per-domain map means the whole domain is delegated, so its naming
				// context stands in with false. This writes into the map returned by
				// getDelegatedOUMap.
				if(ouMap.size()==0)
				{
					Properties domainProps = HDTDomainHandler.getDomainProp(domain, loginId);
					ouMap.put(domainProps.get("DEFAULT_NAMING_CONTEXT"), false);
				}
				ouAndExcludeMap.putAll(ouMap);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ouAndExcludeMap;
	}

	public static ArrayList getAuthorizedOUList(ADMPAuthObject authObject, JSONArray domainList)
	{
		return getAuthorizedOUList(authObject.getDomainOUsMap(),authObject.getLoginId(), domainList);
	}

	public static ArrayList getAuthorizedOUList(Long loginId, JSONArray domainList)
	{
		Hashtable domainOUsMap = HelpdeskUtil.getOUList(loginId);
		return getAuthorizedOUList(domainOUsMap,loginId, domainList);
	}

	/**
	 * Concatenates the OU lists of the given domains, in domain order. When a domain's list is
	 * empty, its DEFAULT_NAMING_CONTEXT is added to the stored list itself before copying. If a
	 * domain is missing from the map, the exception stops the loop and returns only the earlier
	 * domains' OUs.
	 */
	public static ArrayList getAuthorizedOUList(Hashtable domainOUsMap, Long loginId, JSONArray domainList)
	{
		ArrayList authOUList = new ArrayList();
		try
		{
			for(int i=0;i < domainList.length();i++)
			{
				String domain		= (String)domainList.get(i);
				ArrayList OUList	= (ArrayList)domainOUsMap.get(domain);

				if(OUList.size()==0)
				{
					Properties domainProps = HDTDomainHandler.getDomainProp(domain, loginId);
					OUList.add(domainProps.get("DEFAULT_NAMING_CONTEXT"));
				}

				authOUList.addAll(OUList);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return authOUList;
	}

	public static ArrayList<String> getDelegatedIamAppDomains(Long loginId, String waadTenantId){
		Hashtable accVsDetails              = HelpdeskUtil.getWAADAccountDetails(loginId);
		Hashtable iamAppAccountDetails	= (Hashtable) accVsDetails.get(waadTenantId);
		return getDelegatedIamAppDomains(iamAppAccountDetails);
	}

	/**
	 * Returns the tenant domains whose selected flag is true. The result is an empty list when the
	 * details are null, when every flag is true, and also when no flag is true, so callers get the
	 * same empty list in each of these cases.
	 */
	public static ArrayList<String> getDelegatedIamAppDomains(Hashtable iamAppAccountDetails){
		ArrayList delegatedIamAppDomains = new ArrayList();
		if(iamAppAccountDetails != null){
			Hashtable selectedDomainsHash = (Hashtable) iamAppAccountDetails.get("WaadSelectedDomainsHash");
			Enumeration e = selectedDomainsHash.keys();
			boolean allSelected = true;
			while(e.hasMoreElements()){
				String iamDomain = (String)e.nextElement();
				if(((Boolean)selectedDomainsHash.get(iamDomain))){

					delegatedIamAppDomains.add(iamDomain);
				}
				else{
					allSelected = false;
				}
			}
			if(allSelected){
				return new ArrayList();
			}
		}
		return delegatedIamAppDomains;
	}

	public static Boolean getApplyOURestriction(Long loginId, String waadTenantId, String objectType){
		Hashtable accVsDetails              =HelpdeskUtil.getWAADAccountDetails(loginId);
		Hashtable iamAppAccountDetails  =(Hashtable)accVsDetails.get(waadTenantId);
		ArrayList linkedADDomains=(ArrayList)iamAppAccountDetails.get("LinkedADDomains");
		boolean applyOURestriction =(Boolean) iamAppAccountDetails.get("ApplyOURestriction");
		ArrayList domainNamesList = HDTDomainHandler.getDomainNamesList(loginId);
		Properties iamAppAccountDets = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
		return getApplyOURestriction(iamAppAccountDets, objectType,applyOURestriction,domainNamesList,linkedADDomains);

	}

	/**
	 * Returns false unless at least one of the login's domains is linked to the tenant. Otherwise
	 * the account's ApplyOURestriction setting decides, provided that directory sync is on or the
	 * object type has a mapped WAAD attribute to join on.
	 */
	public static Boolean getApplyOURestriction(Properties iamAppAccountDetails, String objectType,boolean applyOURestriction,
			ArrayList domainNameList,ArrayList linkedADDomains){

		String logicalJoinAttribName = getLogicalJoinAttribName(iamAppAccountDetails, objectType);
		boolean returnVal = false;
		boolean isLinkedDomainDelegated=false;
		for(String domain: (ArrayList<String>)domainNameList)
		{
			if(linkedADDomains.contains(domain))
			{
				isLinkedDomainDelegated=true;
				break;
			}
		}

		if(!isLinkedDomainDelegated)
		{
			return false;
		}

		returnVal = applyOURestriction && ((Boolean)iamAppAccountDetails.get("IS_DIR_SYNC_ENABLED") || logicalJoinAttribName != null);
		return returnVal;
	}

	/**
	 * Reads the WAAD attribute mapped for this object type from WAAD_AD_MAPPING_DETAILS, or
	 * returns null when the type has no mapping.
	 */
	public static String getLogicalJoinAttribName(Properties iamAppAccountDetails, String objectType){
		String waadAttribName =null;
		Properties objTypeVsMappingProps = (Properties) iamAppAccountDetails.get("WAAD_AD_MAPPING_DETAILS");
		Properties mappingObjProps = (Properties)objTypeVsMappingProps.get(objectType);
		if(mappingObjProps != null){
			waadAttribName = (String) mappingObjProps.get("WAAD_ATTRIB_NAME");
		}
		return waadAttribName;
	}

	/**
	 * Turns a base64 immutable id into a braced GUID string. For example, decoded bytes 00 01 ..
	 * 0f become 03 02 01 00 05 04 07 06 08 .. 0f and print as
	 * {03020100-0504-0706-0809-0a0b0c0d0e0f}. Only the first 16 bytes are read. Any failure, such
	 * as fewer than 16 bytes, returns the input unchanged.
	 */
	public static String decodeImmutableId(String immutableId){
		String decodedImmutableId =null;
		try{
			byte[] decodedImmutableIdArr  = Base64.decodeBase64(immutableId.getBytes());
			// the first three GUID fields are stored little-endian
			reverseBytes(decodedImmutableIdArr, 0, 3);
			reverseBytes(decodedImmutableIdArr, 4, 5);
			reverseBytes(decodedImmutableIdArr, 6, 7);
			ByteBuffer bb = ByteBuffer.wrap(decodedImmutableIdArr);
			long firstLong = bb.getLong();
			long secondLong = bb.getLong();
			UUID uuid = new UUID(firstLong,secondLong);
			decodedImmutableId = "{"+uuid.toString()+"}";
		}catch(Exception ex){
			decodedImmutableId = immutableId;
		}
		return decodedImmutableId;
	}

	/**
	 * Reverses arr[from..to] in place, with both ends inclusive, by swapping the outer pair and
	 * recursing inward until the indexes meet.
	 */
	private static void reverseBytes(byte[] arr, int from, int to){
		if(from >= to ) return;
		byte tmp = arr[from];
		arr[from] = arr[to];
		arr[to] = tmp;
		reverseBytes(arr, from+1, to-1);
	}


	/**
	 * Copies each AD object's DISTINGUISHED_NAME onto its matching O365 user or group row, using
	 * the same joins as the OU filter. Only rows with an AD match are updated. Any objectClass
	 * other than "User" targets the group tables.
	 */
	public static void updateO365ObjectsOUDetails(Long waadDomainId , String objectClass){
		try{
			String o365BaseTable		= objectClass.equalsIgnoreCase("User") ? "O365Users" : "O365Groups";
			String adTableName			= objectClass.equalsIgnoreCase("User") ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails" ;
			String baseTableJoinColumn	= objectClass.equalsIgnoreCase("User") ? "IMMUTABLE_ID" : O365MgmtHandler.GROUP_SOURCE_ANCHOR_AD_JOIN_COLUMN;

			Properties objectClassVsSourceAnchorDetails 	= O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
			Properties sourceAnchorDetails					= (Properties)objectClassVsSourceAnchorDetails.get(objectClass.toLowerCase());
			String joinColumnName							= (String)sourceAnchorDetails.get("COLUMN_NAME");
			String joinTableName							= (String)sourceAnchorDetails.get("TABLE_NAME");
			boolean splCaseJoinReqd							= !adTableName.equalsIgnoreCase(joinTableName);

			Criteria joinCrit		= new Criteria(Column.getColumn(o365BaseTable, baseTableJoinColumn), Column.getColumn(joinTableName, joinColumnName), QueryConstants.EQUAL);
			joinCrit 				= joinCrit.and(new Criteria(Column.getColumn(o365BaseTable, baseTableJoinColumn), null,QueryConstants.NOT_EQUAL)); 
			joinCrit 				= joinCrit.and(new Criteria(Column.getColumn(o365BaseTable,"IS_DELETED"),true,QueryConstants.NOT_EQUAL));

			UpdateQuery updateQuery = new UpdateQueryImpl(o365BaseTable);
			Column updateColumn		= Column.getColumn(adTableName, "DISTINGUISHED_NAME");

			updateQuery.addJoin(new Join(o365BaseTable,joinTableName, joinCrit,Join.INNER_JOIN));
			if(splCaseJoinReqd)
			{
				Criteria splCaseJoinCrit= null;
				splCaseJoinCrit = new Criteria(Column.getColumn(joinTableName, "OBJECT_GUID"), Column.getColumn(adTableName, "OBJECT_GUID"), QueryConstants.EQUAL);
				// An inner join here, like the one used for filtering, updates only
				// objects that have an AD match.
				updateQuery.addJoin(new Join(joinTableName, adTableName, splCaseJoinCrit, Join.INNER_JOIN));
			}

			updateQuery.setUpdateColumn("DISTINGUISHED_NAME", updateColumn);
			CommonUtil.getPersistence().update(updateQuery);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	 /**
	  * Maps a report to its action id by joining the given table to ompactionsmappingtable on
	  * ACTION_ID = OMP_ACTION_ID. It returns ADMP_ACTION_ID from the first mapping row, or 0 when
	  * no row matches or the query fails.
	  */
	 public static Long getActionId(Long reportId, String tableName, String columnName)
	 {
		    Long actionID=0L;
		    try {
		      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		      selectQuery.addSelectColumn(Column.getColumn("ompactionsmappingtable","*"));
		      selectQuery.addSelectColumn(Column.getColumn(tableName,"*"));
		      selectQuery.addJoin(new Join(tableName, "ompactionsmappingtable",
		                               new String [] {"ACTION_ID"},
		                               new String [] {"OMP_ACTION_ID"},
		                               Join.INNER_JOIN));
		      selectQuery.setCriteria(new Criteria(Column.getColumn(tableName,columnName),reportId,QueryConstants.EQUAL));
		      DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			  Iterator it=dataObject.getRows("ompactionsmappingtable");
			  if(it.hasNext()){
			  		Row r=(Row)it.next();
			 		actionID= (Long)r.get("ADMP_ACTION_ID");
			  }
		    }
		    catch (Exception e) {
		    	e.printStackTrace();
		    	
			}
		    return actionID;
	  }

	
}
