/*
 * Finds organizational units and the objects inside them in stored directory data, for report
 * pages and a REST listing. The child-object lookups turn selected OU distinguished names into
 * match criteria on a general-details table for one object class. They use a map that marks which
 * selected OUs must match only their direct objects. The OU listing and counting methods build
 * criteria per domain: domain, optional exclusion or OU scope, OU class and deleted flag. They
 * join extra attribute tables on UNIQUE_ID and then read either paged, sorted rows into Properties
 * or a single count. Each list method has a count method that builds the same filters, so paging
 * totals stay consistent only while both are changed together.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.SingleObjectModificationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * All members are static and the class keeps no fields; each method that opens a database
 * connection closes it in its own finally block.
 */
public class OUHandler {
	/**
	 * Returns every object of the given class whose distinguished name ends with the OU's DN, so
	 * objects in nested OUs are included too. The table name is built from the class, e.g. "User"
	 * gives "ADSMUserGeneralDetails". On success the result has both DISTINGUISHED_NAME and
	 * FULL_NAME lists, with matching positions, and empty lists when nothing matches. If the query
	 * throws, the error is printed and the returned table has neither key.
	 */
	public static Hashtable getChildObjects(String sObjectType, String sOUDN)
	{
		
		ArrayList objsDNList = new ArrayList();
		ArrayList FullNameList = new ArrayList();
		Hashtable objsList = new Hashtable();

		 
		try {
			String tableName = "ADSM" + sObjectType +"GeneralDetails";
			// The escaped DN, not the caller's string, is what the suffix match below compares
			// against.
			sOUDN = EscapeUtil.getEscapedOuDN(sOUDN); 
			// 11 : distinguished name ends with the OU DN
			Criteria mainCrit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), sOUDN, 11);
			DataObject dO = CommonUtil.getPersistence().get(tableName, mainCrit);
			if (!dO.isEmpty())
			{
				Iterator it = dO.getRows(tableName);
				while(it.hasNext())
				{
					Row objRow = (Row)it.next();
					objsDNList.add(objRow.get("DISTINGUISHED_NAME"));
					FullNameList.add(objRow.get("FULL_NAME"));
				}

			}

			objsList.put("DISTINGUISHED_NAME",objsDNList);
			objsList.put("FULL_NAME",FullNameList);


		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return objsList;

	}
	/**
	 * Returns the distinguished names and full names of the objects inside the selected OUs.
	 * For an OU flagged in the exclusion table (or for every OU when isExcludeChildOU is set)
	 * only its direct objects are matched through OU_DN_NAME, otherwise every object whose
	 * distinguished name ends with the OU's DN is matched.
	 *
	 * @param objectClass
	 * @param listSelectedOUs
	 * @param listUnSelectedContainers
	 * @param isExcludeChildOU
	 * @return the DISTINGUISHED_NAME and FULL_NAME lists of the matching objects
	 */
	public static Hashtable getChildObjects(String objectClass, ArrayList listSelectedOUs, ArrayList listUnSelectedContainers,Boolean isExcludeChildOU)
	{
		ArrayList objsDNList = new ArrayList();
		ArrayList FullNameList = new ArrayList();

		Hashtable objsList = new Hashtable();
                                                   
		// The table name is built from the class exactly as in the single-OU overload, so both
		// read the same per-class table.
		String tableName = "ADSM" + objectClass +"GeneralDetails";
		Criteria mainCrit = null;
		String ouDN=null;
		
		Hashtable containersVsChildExclusionHash = getContainersVsChildExclusionHash(listSelectedOUs, listUnSelectedContainers);//OU vs. whether its child OUs are excluded

		Set<Map.Entry<String, Boolean>> entrySet = containersVsChildExclusionHash.entrySet();
		
		try {
			// Each selected OU contributes one term: the first term starts the criteria and later
			// ones are OR'd onto it, so the Hashtable's iteration order does not change which rows
			// match.
			for(Map.Entry<String, Boolean> currentOUEntry:entrySet){	
				 if(mainCrit == null) {
					
					 // Either the caller's flag or the OU's own map entry switches an OU to
					 // direct-object matching on OU_DN_NAME. E.g. with selected A and its sub-OU
					 // B, A maps to true and adds only objects directly in A, while B maps to
					 // false and adds everything under B.
					 if(isExcludeChildOU|currentOUEntry.getValue()){	// Exclude the Child OU
						 mainCrit = new Criteria(Column.getColumn(tableName, "OU_DN_NAME"), currentOUEntry.getKey(), 0);

					 }
					 else																				//	Include the Child OU
					 {
						 // With these regex strings, replaceAll doubles every backslash, so
						 // "OU=A\,B" becomes "OU=A\\,B". Only the suffix match on
						 // DISTINGUISHED_NAME gets this; the exact OU_DN_NAME match uses the key
						 // unchanged.
						 ouDN = currentOUEntry.getKey().replaceAll("\\\\", "\\\\\\\\");
						 mainCrit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
					 }
				 }
				 else {
					 if(isExcludeChildOU|currentOUEntry.getValue()){	// Exclude the Child OU
						 mainCrit = mainCrit.or(new Criteria(Column.getColumn(tableName, "OU_DN_NAME"), currentOUEntry.getKey(), 0));
					 }
					 else{//Include the Child OU
						 ouDN = currentOUEntry.getKey().replaceAll("\\\\", "\\\\\\\\");
						 mainCrit = mainCrit.or(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11));
					 }
				   }
				}
			
			// An empty selection leaves mainCrit null, so the query is skipped and an empty
			// Hashtable comes back. Unlike the single-OU method, both keys are also absent when
			// the query matches no rows, so callers must handle missing keys.
			if(containersVsChildExclusionHash.size()>0){
				DataObject dO = CommonUtil.getPersistence().get(tableName, mainCrit);
				if (!dO.isEmpty())
				{
					Iterator it = dO.getRows(tableName);
					while(it.hasNext())
					{
						Row objRow = (Row)it.next();
						objsDNList.add(objRow.get("DISTINGUISHED_NAME"));
						FullNameList.add(objRow.get("FULL_NAME"));
					}
					objsList.put("DISTINGUISHED_NAME",objsDNList);
					objsList.put("FULL_NAME",FullNameList);
				}
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return objsList;

	}
	
	/**
	 * Maps each selected container to true when it is the parent of another selected or
	 * unselected container, so its child containers are not searched through it,
	 * and to false otherwise.
	 *
	 * @param selectedContainerList
	 * @param unSelectedContainerList
	 * @return selected containers vs. their child exclusion flag
	 */
	public static Hashtable getContainersVsChildExclusionHash(ArrayList<String> selectedContainerList, ArrayList<String> unSelectedContainerList)
	{
		Hashtable<String, Boolean> containersVsChildExclusionHash = new Hashtable<>();
		// A selected OU is flagged true when another selected OU or any unselected container lies
		// under it by DN suffix, and false otherwise. Duplicate names in the selected list count
		// as two matches, so a repeated OU is flagged true.
		for(String selectedOU:selectedContainerList){
			if(checkIsOUParentOfAnyOtherOUs(selectedOU,selectedContainerList)||isOUParentOfAnyUnSelectedOU(selectedOU,unSelectedContainerList))
				containersVsChildExclusionHash.put(selectedOU, true);
			else if(!checkIsOUParentOfAnyOtherOUs(selectedOU,selectedContainerList)){
	            containersVsChildExclusionHash.put(selectedOU, false);
			}
		}
		return containersVsChildExclusionHash;
	}
	

	//Returns true when any container of the unselected list ends with ouName
	private static boolean isOUParentOfAnyUnSelectedOU(String ouName,ArrayList<String> listUnSelectedOU){
		// One suffix match is enough here, whereas the selected-list check needs two, because
		// there the OU always matches its own entry.
		for(String currentOU:listUnSelectedOU){
			if(currentOU.endsWith(ouName))
				return true;
		}
		return false;
	}

	//Returns true when more than one container of the list ends with ouName
    private static boolean checkIsOUParentOfAnyOtherOUs(String ouName,ArrayList<String> listContainersOU){
            // The count includes ouName's own entry. E.g. for "OU=A,DC=x" in ["OU=A,DC=x",
            // "OU=B,OU=A,DC=x"] the count reaches 2 and A is reported as a parent, while
            // "OU=B,OU=A,DC=x" counts only 1.
            int numberOfParentOuCount=0;
            for(String currentOU:listContainersOU){
            	if(currentOU.endsWith(ouName))
			    	   numberOfParentOuCount++;
			    	   // This check is outside the if and runs on every element, stopping the scan
			    	   // once a second match has been seen.
			    	   if(numberOfParentOuCount>1)//no need to look further
			    		   break;
            }
            return numberOfParentOuCount>1?true:false;  
    }
	
	/**
	 * Single-domain form that wraps the domain in a one-element list; ouList, if given, must then
	 * hold that domain's OU list at index 0.
	 */
	public static ArrayList getOUsList(String domainName,String searchPattern, int startIndex,int records,Long loginId,ArrayList ouList,String sortColumn,String order,HashMap excludeMap,AdventNetResourceBundle rb) {
		ArrayList sourceList = new ArrayList();
		sourceList.add(domainName);
		return getOUsList(sourceList,searchPattern, startIndex,records,loginId,ouList,sortColumn,order,excludeMap,rb);
	}
	/**
	 * Keeps the per-domain criteria by passing skipDomainCriteria as false.
	 */
	public static ArrayList getOUsList(ArrayList sourceList,String searchPattern, int startIndex,int records,Long loginId,ArrayList ouList,String sortColumn,String order,HashMap excludeMap,AdventNetResourceBundle rb) {
		return getOUsList(sourceList,searchPattern,startIndex,records,loginId,ouList,sortColumn,order,excludeMap,rb,false);
	}

	
	
	
	/**
	 * Returns one Properties per matching OU row, holding the login's view columns as filled by
	 * fillResult, plus OBJECT_GUID and DOMAIN_NAME when they are not null. The base table comes
	 * from the report details row, with the first view column's table as fallback. Paging uses
	 * startIndex and records, and on failure the error is printed and any rows already read are
	 * returned.
	 */
	public static ArrayList getOUsList(ArrayList sourceList,String searchPattern, int startIndex,int records,Long loginId,
			ArrayList ouList,String sortColumn,String order,HashMap excludeMap,AdventNetResourceBundle rb,Boolean skipDomainCriteria) {
		ArrayList result = new ArrayList();
		String tName = null;
		String orderBy = null;
		Connection con = null;
		DataSet tempDS = null;
		try{
			ArrayList tables = new ArrayList();
			ArrayList attribs = new ArrayList();
			ArrayList objectList = new ArrayList();
			objectList.add(Integer.valueOf(5));
			Row reportRow = ReportHandler.getReportDetailsRow(Integer.parseInt("9008"));
			tName = (String)reportRow.get("BASE_TABLE_NAME");
			ArrayList viewColumns = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(Integer.parseInt("9008")), loginId);
			// A case-insensitive match of sortColumn takes that column's table and exact name. If
			// sortColumn arrives null, the first view column becomes the sort key, and later
			// columns no longer replace it because sortColumn is then set.
			for(int i=0;i<viewColumns.size();i++){
				Properties prop = (Properties)viewColumns.get(i);
				String deftbName = prop.getProperty("TABLE_NAME");
				Column cCol = Column.getColumn(deftbName, prop.getProperty("ATTRIB_COLUMN_NAME"));
				attribs.add(cCol);
				if(tName == null){
					tName = deftbName;
				}
				if(sortColumn != null && sortColumn.equalsIgnoreCase(prop.getProperty("ATTRIB_COLUMN_NAME"))){
					orderBy = deftbName;
					sortColumn = prop.getProperty("ATTRIB_COLUMN_NAME");
				}
				if(sortColumn == null){
					orderBy = deftbName;
					sortColumn = prop.getProperty("ATTRIB_COLUMN_NAME");
				}
				// Each table other than the base one is collected once, for the UNIQUE_ID joins
				// below.
				if(!tables.contains(deftbName) && !deftbName.equalsIgnoreCase(tName)){
					tables.add(deftbName);
				}
			}
			// The joins are on UNIQUE_ID, so that column exists in several tables; its sort is
			// pinned to the base table.
			if(sortColumn.equalsIgnoreCase("UNIQUE_ID")){
				orderBy = tName;
			}
			Criteria tabCrit = null;
			// Each domain gives one group: its DOMAIN_NAME match, narrowed by the exclusion map,
			// or, when that map is null or empty, by the OU list at the domain's index. The groups
			// are OR'd, so ouList must line up with sourceList by position. With
			// skipDomainCriteria true, tabCrit stays null and only the class, deleted-flag and
			// search filters apply.
			if(!skipDomainCriteria){
				for(int inc=0;inc<sourceList.size();inc++){
					String caseStr = (String) sourceList.get(inc);
					Criteria gpCrit = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), caseStr,0);

					if (excludeMap != null && !excludeMap.isEmpty()) {
						Criteria searchCrit = OUUtil.getOUCriteriaForExludedOus("ADSMOUDetails", excludeMap, null, false);
						if( searchCrit != null)
						 gpCrit = gpCrit.and(searchCrit);
					}
					else if(ouList != null && !ouList.isEmpty()) {
						gpCrit = SingleObjectModificationUtil.getOUSearchCriteria(gpCrit,(ArrayList) ouList.get(inc),"ADSMOUDetails");	
					}
					if (tabCrit != null) {
						tabCrit = tabCrit.or(gpCrit);
					} else {
						tabCrit = gpCrit;
					}
				}

			}
			
			Criteria mainCrit =null;

			// The OU class and deleted-flag filter is ANDed onto the whole OR of domain groups, so
			// it applies to every group.
			Criteria searchCrit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_CLASS"), "organizationalUnit", 0);
			Criteria delCrit=new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1,0);

			searchCrit = searchCrit.and(delCrit);

			if( tabCrit != null ) {
				mainCrit = tabCrit.and(searchCrit);
			}else{
				mainCrit = searchCrit;
			}

			// Free-text search is added last, over the full criteria, using the same report id and
			// login as the view columns.
			if(searchPattern != null && searchPattern != "") {
				mainCrit = SingleObjectModificationUtil.getSearchCriteria(mainCrit, searchPattern,Integer.valueOf(Integer.parseInt("9008")),loginId);
			}
			Table tabName;
			tabName= Table.getTable(tName);
			SelectQuery queryAll = new SelectQueryImpl(tabName);
			queryAll.setCriteria(mainCrit);
			for(int i=0;i<tables.size();i++){
				String baseTb = (String) tables.get(i);
				Join join = new Join(tabName,Table.getTable(baseTb),new String[] {"UNIQUE_ID"},new String[] {"UNIQUE_ID"},1);
				queryAll.addJoin(join);
			}

			// OBJECT_GUID and DOMAIN_NAME are added only if absent, so attribs holds no duplicates
			// and indexOf below finds the single domain column.
			Column guidColumn = Column.getColumn(tName,"OBJECT_GUID");
			if(!attribs.contains(guidColumn)){
				attribs.add(guidColumn);
			}
			Column domainColumn = Column.getColumn(tName,"DOMAIN_NAME");
			if(!attribs.contains(domainColumn)){
				attribs.add(domainColumn);
			}


			queryAll.addSelectColumns(attribs);
			boolean asc = true;
			// Only the exact string "descending" sorts descending; anything else, including null,
			// sorts ascending.
			if(order != null && order.equals("descending")){
				asc = false;
			}
			if(sortColumn != null){
				queryAll.addSortColumn(new SortColumn(orderBy,sortColumn,asc));
			}
			// A startIndex of -1 turns paging off and returns all matching rows.
			if(startIndex != -1){
				queryAll.setRange(new Range(startIndex,records));
			}
			con=RelationalAPI.getInstance().getConnection();
			tempDS = RelationalAPI.getInstance().executeQuery(queryAll, con);
			result = new ArrayList();

			while(tempDS.next()){
				Properties prop = new Properties();				
				SingleObjectModificationUtil.fillResult(tempDS, prop, viewColumns,rb,loginId);
				Object guidObj = null;
				Object domainNameObj=null;

				// The GUID is read by column name and the domain by position.
				// indexOf(domainColumn)+1 turns the zero-based list index into the numbering
				// getValue uses, the same numbering under which getValue(1) reads the first column
				// in the count queries.
				guidObj = tempDS.getValue("OBJECT_GUID");
				if(guidObj != null){
					prop.put("OBJECT_GUID",guidObj);
				}
				domainNameObj = tempDS.getValue((attribs.indexOf(domainColumn)+1));
				if(domainNameObj != null){
					prop.put("DOMAIN_NAME",domainNameObj);
				}

				result.add(prop);				
			}
		}catch(Exception e){
			e.printStackTrace();
			return result;
		} finally {
			// Runs after success, after failure and after the return inside the catch block, so
			// the data set and connection are released on every path.
			DBUtil.closeDataSetAndConnection(tempDS, con);
		}
		return result;
	}
	
	/**
	 * Single-domain count with loginId -1L; it applies the getOUsList filters without paging or
	 * sorting.
	 */
	public static Integer getSUMOUCount(String domainName,String searchPattern, ArrayList ouList, HashMap excludeMap){
		ArrayList searchList = new ArrayList();
		searchList.add(domainName);
		return getSUMOUCount(searchList,searchPattern,ouList,excludeMap,-1L);
	}
	public static Integer getSUMOUCount(ArrayList selectedDomainList,String searchPattern, ArrayList ouList, HashMap excludeMap, long loginId){
		return getSUMOUCount(selectedDomainList,searchPattern,ouList,excludeMap,loginId, false);
	}
	
	/**
	 * Counts OUs using the same domain, exclusion or OU-list, class, deleted-flag and search
	 * filters as getOUsList, so it can give the total for that method's pages. Returns 0 when
	 * nothing matches or the query fails, since the error is only printed.
	 */
	public static Integer getSUMOUCount(ArrayList selectedDomainList,String searchPattern, ArrayList ouList, HashMap excludeMap, long loginId,Boolean skipDomainCriteria){
		ArrayList result = new ArrayList();
		String tName = null;
		Connection con = null;
		DataSet tempDS = null;
		int count = 0;
		try{
			ArrayList tables = new ArrayList();
			ArrayList objectList = new ArrayList();
			objectList.add(Integer.valueOf(5));
			ArrayList viewColumns = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(Integer.parseInt("9008")), Long.valueOf(loginId));
			// The base table here is the first view column's table, not the report details row
			// that getOUsList reads.
			for(int i=0;i<viewColumns.size();i++){
				Properties prop = (Properties)viewColumns.get(i);
				String deftbName = prop.getProperty("TABLE_NAME");
				if(tName == null){
					tName = deftbName;
				}
				if(!tables.contains(deftbName) && !deftbName.equalsIgnoreCase(tName)){
					tables.add(deftbName);
				}
			}
			// With no view columns for the login, counting falls back to ADSMOUDetails.
			if(viewColumns.size() == 0 && tName == null){
				tName = "ADSMOUDetails";
			}
			// When the only view table is ADSMOUCustomDetails, ADSMOUDetails is joined anyway,
			// because every filter below refers to ADSMOUDetails columns.
			if(tables.size() == 0 && tName != null && tName.equalsIgnoreCase("ADSMOUCustomDetails")){
				tables.add("ADSMOUDetails");
			}
			Criteria tabCrit = null;
			if(!skipDomainCriteria)
			{
				for(int inc=0;inc<selectedDomainList.size();inc++){
					String caseStr = (String) selectedDomainList.get(inc);
					Criteria gpCrit = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), caseStr,0);
					if (excludeMap != null && !excludeMap.isEmpty()) {
						Criteria searchCrit = OUUtil.getOUCriteriaForExludedOus("ADSMOUDetails", excludeMap);
						if (searchCrit != null)
							gpCrit = gpCrit.and(searchCrit);
					}
					else if(ouList != null && !ouList.isEmpty()){
						gpCrit = SingleObjectModificationUtil.getOUSearchCriteria(gpCrit,(ArrayList)ouList.get(inc),"ADSMOUDetails");
					}
					if(tabCrit != null){
						tabCrit = tabCrit.or(gpCrit);
					}else{
						tabCrit = gpCrit;
					}
				}
			}
			Criteria mainCrit =null;
			Criteria searchCrit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_CLASS"), "organizationalUnit", 0);
			Criteria delCrit=new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1,0);
			searchCrit = searchCrit.and(delCrit);
			if( tabCrit != null ) {
				mainCrit = tabCrit.and(searchCrit);
			}else{
				mainCrit = searchCrit;
			}
			if(searchPattern != null && searchPattern != ""){	
				mainCrit = SingleObjectModificationUtil.getSearchCriteria(mainCrit, searchPattern,Integer.valueOf(Integer.parseInt("9008")),Long.valueOf(loginId));
			}
			Table tabName;
			tabName= Table.getTable(tName);
			SelectQuery queryAll = new SelectQueryImpl(tabName);
			queryAll.setCriteria(mainCrit);
			for(int i=0;i<tables.size();i++){
				String baseTb = (String) tables.get(i);
				Join join = new Join(tabName,Table.getTable(baseTb),new String[] {"UNIQUE_ID"},new String[] {"UNIQUE_ID"},1);
				queryAll.addJoin(join);
			}
 			// COUNT over the base table's UNIQUE_ID yields a single row; the loop keeps the last
 			// value read, which is cast to Integer.
 			Column ouCol = Column.getColumn(tName,"UNIQUE_ID").count();
			queryAll.addSelectColumn(ouCol);
			con=RelationalAPI.getInstance().getConnection();
			tempDS = RelationalAPI.getInstance().executeQuery(queryAll, con);
			result = new ArrayList();
		
			while(tempDS.next()){
				count = (Integer)tempDS.getValue(1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(tempDS, con);
		}
		return count;
	}
	
	/**
	 * 
	 * @param selectedDomainList
	 * @param searchFilterText
	 * @param StartIndex
	 * @param rangeTot
	 * @param loginId
	 * @param listOfOUinSearchCriteria
	 * @param sortBy
	 * @param sortOrder
	 * @param exOUCriteria
	 * @param rb
	 * @param selectAttribList
	 * @param searchPageFilterCriteria
	 * @param profId
	 * @return
	 */
	public static ArrayList getRestAPIOUsList(ArrayList<String> selectedDomainList, String searchFilterText, int StartIndex,int rangeTot,Long loginId,
			ArrayList listOfOUinSearchCriteria,String sortBy,String sortOrder,
			Map<String,HashMap> exOUCriteria,
			AdventNetResourceBundle rb,ArrayList<Properties> selectAttribList, Criteria searchPageFilterCriteria,Long profId) {
		// The base table is fixed to ADSMOUDetails, selected attributes from other tables are
		// joined on UNIQUE_ID, and rows are filled from selectAttribList rather than report view
		// columns.
		ArrayList OUresultObj = new ArrayList();
		String tName = null;
		String orderBy = null;
		Connection con = null;
		DataSet tempDS = null;
		try{
			ArrayList tables = new ArrayList();
			ArrayList attribs = new ArrayList();
			tName = "ADSMOUDetails";
			for(int i=0;i<selectAttribList.size();i++){
				Properties prop = selectAttribList.get(i);
				String deftbName = prop.getProperty("TABLE_NAME");
				Column cCol = Column.getColumn(deftbName, prop.getProperty("ATTRIB_COLUMN_NAME"));
				attribs.add(cCol);
				if(sortBy != null && sortBy.equalsIgnoreCase(prop.getProperty("ATTRIB_COLUMN_NAME"))){
					orderBy = deftbName;
					sortBy = prop.getProperty("ATTRIB_COLUMN_NAME");
				}
				if(sortBy == null){
					orderBy = deftbName;
					sortBy = prop.getProperty("ATTRIB_COLUMN_NAME");
				}
				if(!tables.contains(deftbName) && !deftbName.equalsIgnoreCase(tName)){
					tables.add(deftbName);
				}
			}
			Criteria mainCrit =null;
			// Unlike getOUsList, the class and deleted-flag filters sit inside each domain group,
			// and exclusions are looked up by domain name. The OU-search list is still read by
			// index, so it must line up with selectedDomainList.
			for(int k=0;k<selectedDomainList.size();k++){
				String domainName = selectedDomainList.get(k);
				Criteria gpCrit = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName,0);
				gpCrit = gpCrit.and(new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_CLASS"), "organizationalUnit", 0));
				gpCrit = gpCrit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1, 0));
				if (exOUCriteria != null && !exOUCriteria.isEmpty() && (exOUCriteria.get(domainName) != null)) {					
					Criteria searchCrit1 = OUUtil.getOUCriteriaForExludedOus("ADSMOUDetails", exOUCriteria.get(domainName));
					if(searchCrit1 != null){
						gpCrit = gpCrit.and(searchCrit1);
					}					
				}
				else if(listOfOUinSearchCriteria != null && !listOfOUinSearchCriteria.isEmpty()) {
					gpCrit = SingleObjectModificationUtil.getOUSearchCriteria(gpCrit,(ArrayList) listOfOUinSearchCriteria.get(k),"ADSMOUDetails");	
				}
				if (mainCrit != null) {
					mainCrit = mainCrit.or(gpCrit);
				} else {
					mainCrit = gpCrit;
				}
			}

			// A free-text filter goes through the profile-based search builder; when it is
			// present, searchPageFilterCriteria is not applied.
			if (searchFilterText != null && searchFilterText != ""){
				mainCrit = SingleObjectModificationUtil.getSearchCriteria(profId, 5, mainCrit, searchFilterText);
			}	
			else if(searchPageFilterCriteria != null) {
				mainCrit = mainCrit.and(searchPageFilterCriteria);
			}

			Table tabName;
			tabName= Table.getTable(tName);
			SelectQuery queryAll = new SelectQueryImpl(tabName);
			queryAll.setCriteria(mainCrit);
			for(int i=0;i<tables.size();i++){
				String baseTb = (String) tables.get(i);
				Join join = new Join(tabName,Table.getTable(baseTb),new String[] {"UNIQUE_ID"},new String[] {"UNIQUE_ID"},1);
				queryAll.addJoin(join);
			}

			queryAll.addSelectColumns(attribs);
			boolean asc = true;
			if(sortOrder != null && sortOrder.equals("descending")){
				asc = false;
			}
			
			// A sort key that is not among the selected attributes gets its table from attribute
			// metadata; if none is found, no sort column is added.
			if (sortBy != null && orderBy == null) {
				orderBy = getSortTable(sortBy);
			}
			if(sortBy != null && orderBy != null){
				queryAll.addSortColumn(new SortColumn(orderBy,sortBy,asc));
			}
			// A StartIndex of -1 turns paging off and returns every matching row.
			if(StartIndex != -1){
				queryAll.setRange(new Range(StartIndex,rangeTot));
			}
			con=RelationalAPI.getInstance().getConnection();
			tempDS = RelationalAPI.getInstance().executeQuery(queryAll, con);
			OUresultObj = new ArrayList();
			
			while(tempDS.next()){
				Properties prop = new Properties();
				SingleObjectModificationUtil.fillResult(tempDS, prop, selectAttribList,rb,loginId);
				OUresultObj.add(prop);				
			}
		}catch(Exception e){
			e.printStackTrace();
			return OUresultObj;
		} finally {
			DBUtil.closeDataSetAndConnection(tempDS, con);
		}
		return OUresultObj;
	}
	
	/**
	 * Counts rows using the same domain groups, filters and joins as getRestAPIOUsList. Returns 0
	 * when nothing matches or the query fails.
	 */
	public static Integer getRestAPIOUCount(ArrayList<String> selectedDomainList,String searchFilterText,Long loginId, ArrayList listOfOUinSearchCriteria, Map<String,HashMap> exOUCriteria,ArrayList<Properties> selectAttribList,
			Criteria searchPageFilterCriteria,Long profId) {
		ArrayList result = new ArrayList();
		String tName = null;
		Connection con = null;
		DataSet tempDS = null;
		int count = 0;
		try{
			ArrayList tables = new ArrayList();
			tName = "ADSMOUDetails";
			for(int i=0;i<selectAttribList.size();i++){
				Properties prop = selectAttribList.get(i);
				String deftbName = prop.getProperty("TABLE_NAME");
				if(!tables.contains(deftbName) && !deftbName.equalsIgnoreCase(tName)){
					tables.add(deftbName);
				}
			}
			Criteria mainCrit =null;
			 for(int k=0;k<selectedDomainList.size();k++){
				 String domainName = selectedDomainList.get(k);
				 Criteria gpCrit = new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), domainName,0);
				 gpCrit = gpCrit.and(new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_CLASS"), "organizationalUnit", 0));
				 gpCrit = gpCrit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), 1, 0));
				 if (exOUCriteria != null && !exOUCriteria.isEmpty() && (exOUCriteria.get(domainName) != null)) {					
					 Criteria searchCrit1 = OUUtil.getOUCriteriaForExludedOus("ADSMOUDetails", exOUCriteria.get(domainName));
					 if(searchCrit1 != null){
						 gpCrit = gpCrit.and(searchCrit1);
					 }					
				 }
				 else if(listOfOUinSearchCriteria != null && !listOfOUinSearchCriteria.isEmpty()) {
					 gpCrit = SingleObjectModificationUtil.getOUSearchCriteria(gpCrit,(ArrayList) listOfOUinSearchCriteria.get(k),"ADSMOUDetails");	
				 }
				 if (mainCrit != null) {
					 mainCrit = mainCrit.or(gpCrit);
				 } else {
					 mainCrit = gpCrit;
				 }
			 }
			 if (searchFilterText != null && searchFilterText != ""){
				 mainCrit = SingleObjectModificationUtil.getSearchCriteria(profId, 5, mainCrit, searchFilterText);
			 }	
			 else if(searchPageFilterCriteria != null) {
				 mainCrit = mainCrit.and(searchPageFilterCriteria);
			 }
			 Table tabName;
			 tabName= Table.getTable(tName);
			 SelectQuery queryAll = new SelectQueryImpl(tabName);
			 queryAll.setCriteria(mainCrit);
			 for(int i=0;i<tables.size();i++){
				 String baseTb = (String) tables.get(i);
				 Join join = new Join(tabName,Table.getTable(baseTb),new String[] {"UNIQUE_ID"},new String[] {"UNIQUE_ID"},1);
				 queryAll.addJoin(join);
			 }
			 // A null table with "*" gives COUNT(*), which counts rows of the joined query.
			 Column ouCol = Column.getColumn(null,"*").count();
			 queryAll.addSelectColumn(ouCol);
			 con=RelationalAPI.getInstance().getConnection();
			 tempDS = RelationalAPI.getInstance().executeQuery(queryAll, con);

			 while(tempDS.next()){
				 count = (Integer)tempDS.getValue(1);
			 }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 finally{
			 DBUtil.closeDataSetAndConnection(tempDS, con);
		 }
		 return count;
	}
	/**
	 * Finds the table that holds the named column for the OU object class. The search is limited
	 * to attribute IDs within that class's start and end range, so a column of the same name in
	 * another class is ignored. Returns the first match's TABLE_NAME, or null when nothing matches
	 * or the lookup throws.
	 */
	private static String getSortTable(String clmName){
		try {
			ObjectClass objClass =  DirectoryObjectAPI.getInstance().getObjectClass("organizationalUnit");
			Integer minValue=objClass.getStartRange();
			Integer maxValue=objClass.getEndRange();
			Table attributeTable = Table.getTable("ADSMAttributeDetails");
			SelectQuery attribQuery = new SelectQueryImpl(attributeTable);
			attribQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			attribQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			Criteria clmCrit = new Criteria (Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), clmName, 0);
			// attribute id within the OU object class range
			clmCrit = clmCrit.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), minValue, 4);
			clmCrit = clmCrit.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), maxValue, 6);
			attribQuery.setCriteria(clmCrit);

			DataObject repAttrib = CommonUtil.getPersistence().get(attribQuery);

			if (repAttrib.isEmpty()){
				return null;
			}
			Row attName = repAttrib.getFirstRow("ADSMAttributeDetails");
			return (String)attName.get("TABLE_NAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Describes an OU to ReportsUtil.getObjectGUID: the LDAP names name and distinguishedName are
	 * paired by position with the ADSMOUDetails columns NAME and DISTINGUISHED_NAME. That helper
	 * then resolves the GUID for the domain.
	 */
	public static String getOUGUID(Properties ouDetails, String domain, Boolean isLdapVsValue)
	{
		HashMap objectType = new HashMap();
		objectType.put("keyLdapNames",new String[]{"name","distinguishedName"});
		objectType.put("keyColumnNames",new String[]{"NAME","DISTINGUISHED_NAME"});
		objectType.put("tableName","ADSMOUDetails");
		objectType.put("objectType","organizationalUnit");
		return ReportsUtil.getObjectGUID(ouDetails,domain,isLdapVsValue,objectType);
	}
}
