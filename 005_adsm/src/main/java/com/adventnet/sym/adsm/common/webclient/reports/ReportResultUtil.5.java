package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportResultUtil {
    
    public static SelectQuery getCountSQ(Criteria c, Long generationId, String resultTableName, ArrayList tableNames, String tableKey, ReportFilterConfig reportFilterConfig, Boolean isTempTableResult, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap)
    {
    	return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, reportFilterConfig, Boolean.FALSE, isMemberOfOrMembers, memberBasedCriteriaMap,"default");
    }
	public static SelectQuery getCountSQ(Criteria c, Long generationId, String resultTableName, String baseTableName, ArrayList tableNames, String tableKey, ReportFilterConfig reportFilterConfig, Boolean isTempTableResult, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap,String viewOf){
		 SelectQuery sq = null;
         boolean isInsertQuery = false;
		 try {
                 // When a temporary result table already exists for this generation, it replaces
                 // the result table and is keyed by UNIQUE_ID. Rows then need no
                 // REPORT_GENERATION_ID filter, so the criterion is skipped at the next step.
                 if(ReportHandler.useTableName(resultTableName)){
                     String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                     if(tempTableName != null) {
                        isTempTableResult = true;
                        resultTableName = tempTableName;
                        tableKey="UNIQUE_ID";
                     }
                 }
			Column col = new Column(resultTableName, tableKey);
			Criteria crit = null;
			if (generationId != null && !isTempTableResult) {
				crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			}
			if (c != null && crit != null) {
				crit = crit.and(c);
			} else if (crit == null && c != null) {
				crit = c;
			}
			sq = new SelectQueryImpl(new Table(resultTableName));
			// Any view other than "default" returns early. It counts distinct UNIQUE_IDs through a
			// derived table, so the base table, the table-list joins and the member and
			// not-member-of filters below are never applied to it.
			if (!viewOf.equalsIgnoreCase("default"))
			{
	
				String objTable = "ADSMGroupGeneralDetails";
				// With an empty table list the outer query is rooted on ADSMGroupGeneralDetails.
				// Otherwise the first listed table is used.
				if (tableNames.size() > 0) {
					objTable = tableNames.get(0).toString();
				}
	
				sq.addSelectColumn(Column.getColumn(resultTableName, "UNIQUE_ID").distinct());
				sq.addJoin(new Join(Table.getTable(resultTableName), Table.getTable(objTable), new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
				new Row(resultTableName);
				if(crit != null)
				{
					sq.setCriteria(crit);
				}
				SelectQuery query = new SelectQueryImpl(new Table(objTable));
	 			query.addJoin(new Join(Table.getTable(objTable), new DerivedTable(resultTableName, sq), new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
	            Join join  = null;
                if(viewOf.equalsIgnoreCase("member"))
                {
                    join = new Join(Table.getTable(objTable), Table.getTable("ADSMLinkedAttrMemberDetails"), new String[] { "UNIQUE_ID" }, new String[] { "FRONTLINK_OBJECT_ID" }, 1);
                }
                else if(viewOf.equalsIgnoreCase("memberof"))
                {
                    join = new Join(Table.getTable(objTable), Table.getTable("ADSMLinkedAttrMemberDetails"), new String[] { "UNIQUE_ID" }, new String[] { "BACKLINK_OBJECT_ID" }, 1);
                   
                }
                if(join != null)
                {
                    query.addJoin(join);
                }
                query.addSelectColumn(new Column(resultTableName, "UNIQUE_ID").count());
				return query;
			}
			else if(resultTableName.equals("ADSMGPOVersionReportResult")){
				col = Column.getColumn(null,"*");
			}
			else if(reportFilterConfig!=null && reportFilterConfig.getReportId().equals(ReportsUtil.USERS_NOT_IN_GROUP_ID) && reportFilterConfig.getNotInAnyGroup(reportFilterConfig.getInputList()))
            {
                JSONArray rvcFiltersArray= new JSONArray();
                ReportHandler.getrvcFiltersArray(reportFilterConfig, rvcFiltersArray);
                sq=new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                SelectQuery derivedQuery = getIntersectSubquery(rvcFiltersArray, resultTableName, generationId, tableKey, isTempTableResult.booleanValue());
                DerivedTable derivedtable = new DerivedTable(resultTableName, derivedQuery);
                sq.addJoin(new Join(Table.getTable("ADSMUserGeneralDetails"), derivedtable, new String[] { tableKey }, new String[] { tableKey }, 2));
                col = Column.getColumn ("ADSMUserGeneralDetails",tableKey).distinct();
                isInsertQuery = true;
            }
			else{
				col = col.distinct();
			}
			sq.addSelectColumn(col.count());
			
			// Once a base table is given, generic joins in the loop hang off it instead of the
			// result table.
			String mainTableName = resultTableName;
			if (baseTableName != null) {
				Join join = new Join(Table.getTable(resultTableName), Table.getTable(baseTableName), new String[] { tableKey }, new String[] { tableKey }, 2);
				sq.addJoin(join);
				mainTableName = baseTableName;
			}
			
			for (int i = 0; i < tableNames.size(); i++) {
				String tableName = (String) tableNames.get(i);
				if(tableName.equals("ADSMGPOVersions") ){
					Join join = new Join(Table.getTable(resultTableName),Table.getTable(tableName),new String[] { tableKey ,"DOMAIN_CONTROLLER_NAME" },new String[] { tableKey, "DOMAIN_CONTROLLER_NAME"},2);
					sq.addJoin(join);
				}else if(tableName.equals("ADSMWMIFilters")){
					Join join = new Join(Table.getTable("ADSMGPODetails"),Table.getTable(tableName),new String[] { "WMI_ID" },new String[] { tableKey },1);
					sq.addJoin(join);
				}else{
				
					// After ADSMLinkedAttrMemberDetails is in the query, no further generic joins
					// are added. The base table is skipped because it is already joined.
					if (!sq.getTableList().contains("ADSMLinkedAttrMemberDetails") && ((baseTableName==null) || (!tableName.equalsIgnoreCase(baseTableName)) ))
                	{
						if(!isInsertQuery || !tableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
                    	{
                        	String tableJoinKey = tableKey;
	                        if(tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails"))
	                        {
	                            // "memberOf" joins the key to BACKLINK_OBJECT_ID. Any other value,
	                            // including "members", joins it to FRONTLINK_OBJECT_ID.
	                            if(isMemberOfOrMembers.equalsIgnoreCase("memberOf"))
	                            {
	                                tableJoinKey = "BACKLINK_OBJECT_ID";
	                            }
	                            else
	                            {
	                                tableJoinKey = "FRONTLINK_OBJECT_ID";
	                            }
					                } 
					                else if( tableName.equals("ADSMComputerObjectDetails") && tableNames.contains("ADSMComputerGeneralDetails"))
	                        {
	                            sq.addJoin(new Join(Table.getTable("ADSMComputerGeneralDetails"), Table.getTable(tableName), new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
	                            continue;
	                        }
	                        Join join = new Join(Table.getTable(mainTableName), Table.getTable(tableName), new String[] { tableKey }, new String[] { tableJoinKey }, 1);	
	                        if(!tableName.equalsIgnoreCase("ADSMReplErrorDetails"))	{
					                sq.addJoin(join);
	                        }
	                    }
                    }
				}
 			}
			
			if (reportFilterConfig != null) {
				reportFilterConfig.getQueryForNotMemberOf(sq, resultTableName, tableKey);
			}
			if (memberBasedCriteriaMap != null &&  !memberBasedCriteriaMap.isEmpty() ){
				if((Boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent")){
					CustomReportUtil.updateQueryForMemberOfCriteria(sq, resultTableName, isMemberOfOrMembers, (ArrayList) memberBasedCriteriaMap.get("memberbasedCritList"));
				}
			}
			if (crit != null) {
				sq.setCriteria(crit);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sq;
	}

	/**
	 * Unlike the other overload, this one always filters on REPORT_GENERATION_ID and counts a
	 * caller-chosen column without distinct. additionalJoins must not be null.
	 */
	public static SelectQuery getCountSQ(Criteria c, Long generationId, String resultTableName, ArrayList tableNames, String tableKey, String uniqueColum, String uniqueColumnTable, Hashtable additionalJoins) {
		SelectQuery sq = null;
		try {
			Column col = new Column(uniqueColumnTable, uniqueColum);
			Criteria crit = new Criteria(new Column(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			if (c != null) {
				crit = crit.and(c);
			}
			sq = new SelectQueryImpl(new Table(resultTableName));
			sq.addSelectColumn(col.count());
			sq.setCriteria(crit);
			for (int i = 0; i < tableNames.size(); i++) {
				String tableName = (String) tableNames.get(i);
				Join join = null;
				if (additionalJoins.containsKey(tableName)) {
					ArrayList additionalColumns = (ArrayList) additionalJoins.get(tableName);
					// The join key is tableKey followed by the listed columns, on both sides. For
					// example, tableKey "K" with ["A", "B"] joins on K, A and B.
					String[] columns = new String[additionalColumns.size() + 1];
					columns[0] = tableKey;
					for (int j = 0; j < additionalColumns.size(); j++) {
						columns[j + 1] = (String) additionalColumns.get(j);
					}
					join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), columns, columns, 2);
				} else {
					join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), new String[] { tableKey }, new String[] { tableKey }, 2);
				}
				sq.addJoin(join);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sq;
	}

	/**
	 * New tables needed by the search columns are appended to the caller's tableNames. Returns
	 * null when there is no search text.
	 */
	public static Criteria getColumnSearchCriteria(ArrayList totalColumnList, ReportReqParams reqParams, ArrayList tableNames) {
		
		Criteria andCriteria=null;
		JSONObject searchTextJson = reqParams.getSearchStringJson();
		JSONObject searchCriteriaType = reqParams.getSearchCriteriaTypeJson();
		String matchingCriteria = reqParams.getMatchCriteria();
		if (searchTextJson!=null && searchTextJson.length()>0) {
		try {
			Criteria crit = null;
			
			// Report 440 seeds the result with a list match on ERROR_LEGEND. Per-column criteria
			// are then combined with it by AND or OR.
			if(reqParams.getReportId() == 440 && searchTextJson.has("ERROR_LEGEND"))
			{	
				JSONArray searchValues = searchTextJson.getJSONArray("ERROR_LEGEND");
				andCriteria = new Criteria(Column.getColumn("ADSMReplNCResultRows", "ERROR_LEGEND"), searchValues.toList().toArray(), 8);
			}
			
			for (int i = 0; i < totalColumnList.size(); i++) {
				Properties attributeProperties = (Properties) totalColumnList.get(i);
				Integer id = (Integer) attributeProperties.get("ATTRIB_ID");
				String table = (String) attributeProperties.get("TABLE_NAME");
				Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE"); 
				Integer dataHandlerType = ((Long) attributeProperties.get("DATA_HANDLER_TYPE")).intValue();
				String attribColumnName=(String)attributeProperties.get("ATTRIB_COLUMN_NAME");
				// This column is searched on the result table, which line 307 keeps out of
				// tableNames.
				if(attribColumnName.equals("DOMAIN_CONTROLLER_NAME") && table.equals("ADSMGPOVersions")){
					table="ADSMGPOVersionReportResult";	
				}
				// Columns with relational type 1 are never searched.
				if(!(relationalType.equals(new Integer(1))) && searchTextJson.has(attribColumnName)){
					// A JSON error on one column is caught here, so the remaining columns are
					// still searched.
					try{
					String searchText=searchTextJson.getString(attribColumnName);
					// Database wildcard characters in the user text are escaped before '*' is
					// added.
					searchText=DBUtil.escapeDBWildChars(searchText);
					// Uses the column's criteria type from the request, or 2 when none is given.
					Integer criteriaFlag =searchCriteriaType.optInt(attribColumnName, -1) != -1 ?searchCriteriaType.getInt(attribColumnName) : 2 ;		
					if(id.equals(6058))
					{
						table="ADSMWMIFilters";
						attribColumnName="WMI_NAME";
					}
					if(!(searchText==null || searchText.equalsIgnoreCase("")))
					{
						if(reqParams.getReportId() == 440 && attribColumnName.equals("LAST_SYNC_RESULT") )
						{
							// For report 440 "success" and "critical" both compare the value with
							// 0, using comparator 0 and 1 respectively. Other text is matched
							// exactly.
							if (searchText.equalsIgnoreCase("success"))
								crit =new Criteria(Column.getColumn(table, attribColumnName), new Integer(0), 0);
							else if(searchText.equalsIgnoreCase("critical"))
								crit =new Criteria(Column.getColumn(table, attribColumnName), new Integer(0), 1);
							else
								crit = new Criteria(Column.getColumn(table, attribColumnName),searchText , 0);
						}
						else
						{
							if(dataHandlerType.intValue() == 6) {
								// Both the literal words and their localisation keys map to the
								// stored "true"/"false" values.
								if(searchText.equalsIgnoreCase("true") || searchText.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_true")) {
									crit = new Criteria(Column.getColumn(table, attribColumnName), "true" ,0);
								}else if (searchText.equalsIgnoreCase("false") || searchText.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_false")) {
									crit = new Criteria(Column.getColumn(table, attribColumnName), "false" ,0);
								}
								else {
									// Line 249 guarantees a non-empty string, so charAt(0) and
									// charAt(len-1) are in range. Plain text "abc" becomes
									// "*abc*".
									int len = searchText.length();
									if(searchText.charAt(0)=='*' && searchText.charAt(len-1)=='*')
										searchText = "*" + searchText +"*";
									else if(searchText.charAt(len-1)=='*')
										searchText = searchText +"*";
									else if(searchText.charAt(0)=='*')
										searchText = "*" + searchText;
									else
										searchText = "*" + searchText +"*";
									crit = new Criteria(Column.getColumn(table, attribColumnName),searchText , criteriaFlag);
								}
							}
							else {
								if (attribColumnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
									boolean isLocked = true;
									Long generationId = reqParams.getGenerationId();
									// Any text containing "Not_Locked" searches for unlocked
									// accounts. Everything else searches for locked ones.
									if (searchText.contains("Not_Locked")) {
										isLocked = false;
									} 
									crit = getLockoutCriteria(isLocked, generationId);

								}
								else {
									int len = searchText.length();
									if(searchText.charAt(0)=='*' && searchText.charAt(len-1)=='*')
										searchText = "*" + searchText +"*";
									else if(searchText.charAt(len-1)=='*')
										searchText = searchText +"*";
									else if(searchText.charAt(0)=='*')
										searchText = "*" + searchText;
									else
										searchText = "*" + searchText +"*";
									crit = new Criteria(Column.getColumn(table, attribColumnName),searchText , criteriaFlag);

								}
							}
						}
						
						if(!table.isEmpty() && !tableNames.contains(table) && !table.equals("ADSMGPOVersionReportResult")){
							tableNames.add(table);
						}
						
						// Only "AND" and "OR", in any case, add this column's criterion to the
						// result.
						if(matchingCriteria.equalsIgnoreCase("AND"))
						{
							if(andCriteria == null )
								andCriteria=crit;
							else
								andCriteria = andCriteria.and(crit);
						}
						else if(matchingCriteria.equalsIgnoreCase("OR"))
						{
							if(andCriteria == null )
								andCriteria=crit;
							else
								andCriteria = andCriteria.or(crit);
						}
						
					}
					}catch(JSONException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return andCriteria;
	}


	/**
	 * This uses stored or request search values, encoded as "search<ATTRIB_ID>=value" pairs joined
	 * by '&'. It always stores the criteria and table list on the bean, even after an exception.
	 */
	public static Criteria getColumnSearchCriteria(HttpServletRequest request, ReportBean bean, ArrayList attributeList, ArrayList tableNames) {
		Criteria crit = null;
		bean.getListener();
		try {
			String searchString = (String) bean.get("searchString");

			boolean search = false;

			// A "search" request parameter rebuilds the string from the search<id> parameters and
			// discards the stored one.
			if (request.getParameter("search") != null) {
				searchString = "";
				search = true;
			}

			for (int i = 0; i < attributeList.size(); i++) {
				Properties p = (Properties) attributeList.get(i);
				Integer id = (Integer) p.get("ATTRIB_ID");
				String val = null;

				if (search) {
					if (request.getParameter("search" + id.toString()) != null) {
						val = request.getParameter("search" + id);
						if (!searchString.equalsIgnoreCase("")) {
							searchString += "&";
						}
						searchString += "search" + id + "=" + val;
					}
				} else {
					val = getSearchString(searchString, id);
				}

				if (val != null && !val.equalsIgnoreCase("")) {
					String tableName = (String) (p.getProperty("TABLE_NAME"));
					String columnName = (String) (p.getProperty("ATTRIB_COLUMN_NAME")); 
					Column col = Column.getColumn(tableName, columnName);

					TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
					String dataType = colDef.getDataType();

					// Non-boolean columns are matched with comparator 2, and boolean columns
					// exactly with comparator 0.
					if (!dataType.equals("BOOLEAN")) {
						
						// a '*' preceded by a backslash is escaped and does not count as a wildcard
						boolean hasWildCard = false;
						int index = val.indexOf("*");
						while(index != -1)
						{
							if(index!=0 && val.charAt(index-1) == '\\')
								index = val.indexOf("*", index+1);
							else
							{
								hasWildCard = true;
								break;
							}
						}
						// "a\*b" has only an escaped '*', so it becomes "*a\*b*". "a*b" is left
						// unchanged.
						if(!hasWildCard)
							val = "*" + val + "*";
						if (crit == null) {
							crit = new Criteria(col, val, 2);
						} else {
							crit = crit.and(new Criteria(col, val, 2));
						}
					} else {
						if (crit == null) {
							crit = new Criteria(col, val, 0);
						} else {
							crit = crit.and(new Criteria(col, val, 0));
						}
					}

					if (!tableNames.contains(tableName)) {
						tableNames.add(tableName);
					}
				}
			}
			// A new search restarts paging at the first page.
			if (search) {
				bean.set("searchString", searchString);
				bean.set("FROM_INDEX", 1l);
				bean.set("PAGE_NUMBER", "1");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bean.set("searchCriteria", crit);
		bean.set("searchTableNames", tableNames);
		return crit;
	}

	/**
	 * Returns the value for search<id>, or "" when absent. In "search12=abc&search13=x" with id 12
	 * the value is "abc".
	 */
	public static String getSearchString(String searchString, Integer id) {
		String val = "";
		int index = searchString.indexOf("search" + id + "=");
		if (index != -1) {
			if (searchString.indexOf("&", index) != -1) {
				val = searchString.substring(searchString.indexOf("=", index) + 1, searchString.indexOf("&", index));
			} else {
				val = searchString.substring(searchString.indexOf("=", index) + 1);
			}
		}

		return val;
	}

	/**
	 * Replaces the value of search<id>, or appends the pair when it is absent. With an empty
	 * string the result starts with '&'. For example, id 12 with "new" turns
	 * "search12=abc&search13=x" into "search12=new&search13=x".
	 */
	public static String setSearchString(String searchString, Integer id, String value) {
		String key = "search" + id;
		int index = searchString.indexOf(key + "=");
		if (index != -1) {
			if (searchString.indexOf("&", index) != -1) {
				int nextIndex = searchString.indexOf("=", index);
				searchString = searchString.substring(0, nextIndex + 1) + value + searchString.substring(searchString.indexOf("&", nextIndex));
			} else {
				searchString = searchString.substring(0, searchString.indexOf("=", index) + 1) + value;
			}
		} else {
			searchString += "&" + key + "=" + value;
		}

		return searchString;
	}

	/**
	 * Like the Integer overload, but the key is used as given, without the "search" prefix.
	 */
	public static String getSearchString(String searchString, String id) {
		String val = "";
		int index = searchString.indexOf(id + "=");
		if (index != -1) {
			if (searchString.indexOf("&", index) != -1) {
				val = searchString.substring(searchString.indexOf("=", index) + 1, searchString.indexOf("&", index));
			} else {
				val = searchString.substring(searchString.indexOf("=", index) + 1);
			}
		}

		return val;
	}

	/**
	 * Like the Integer overload, but the key is used as given. An absent key is appended after
	 * '&'.
	 */
	public static String setSearchString(String searchString, String id, String value) {
		int index = searchString.indexOf(id + "=");
		if (index != -1) {
			if (searchString.indexOf("&", index) != -1) {
				int nextIndex = searchString.indexOf("=", index);
				searchString = searchString.substring(0, nextIndex + 1) + value + searchString.substring(searchString.indexOf("&", nextIndex));
			} else {
				searchString = searchString.substring(0, searchString.indexOf("=", index) + 1) + value;
			}
		} 
		else 
		{
			searchString += "&" + id + "=" + value;
		}
		return searchString;
	}
}
