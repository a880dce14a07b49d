/*
 * Builds one page of a result-view table of file servers whose joined computer record matches a
 * fixed operating-system LIKE pattern, and reports how many servers match in total. initDataSource
 * does all the work: it records the filter id and view flags, loads the header columns of the
 * shared "FileServerList" column view, builds a joined, sorted and paged select, turns each result
 * row into a map keyed by column id, and runs a second count query with the same criteria. The
 * getters only hand back these fields, so their values mean something only after initDataSource
 * has run on the instance.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class IsilonServerList implements DataSource,TableDataSource{

	/**
	 * One map per fetched row, appended in sort order by initDataSource; nothing here clears it,
	 * so rows from a second call are added after those of the first.
	 */
	private List tableData = new ArrayList();
	private ArrayList totalColumnList = new ArrayList();
	/**
	 * Count of all rows matching the criteria, not only the current page; it stays 0 if
	 * initDataSource fails before the count query finishes.
	 */
	private Long totalResultCount = 0l;
	private Hashtable multipleValueSids = new Hashtable();
	/**
	 * View-level flags for the result view, filled by setDetails.
	 */
	private Hashtable details = new Hashtable();
	private HashMap uniqueColumnIdentityMap = new HashMap();
	private int uniqueId;


	@Override
	public List getTableData() {
		return  tableData;
	}

	@Override
	public Long getTotalResultCount() {
		return totalResultCount;
	}

	@Override
	public Hashtable getMulitpleValuesSids() {
		return multipleValueSids;
	}

	@Override
	public ArrayList getColumnList() {
		return totalColumnList;
	}

	public int getUniqueId(){
		return this.uniqueId;
	}

	/**
	 * Each call puts the same two keys again, so repeat calls leave the map as it was; the column
	 * id is the identity key and COLUMN_NAME is shown through DISPLAY_NAME.
	 */
	public HashMap getUniqueColIdentityMap() {
		uniqueColumnIdentityMap.put("COLUMN_ID","COLUMN_ID");
		uniqueColumnIdentityMap.put("COLUMN_NAME","DISPLAY_NAME");
		return uniqueColumnIdentityMap;
	}

	public Hashtable getDetails()
	{
		return this.details;
	}


	@Override
	public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams,
			DataObject dataObject, boolean isForExport, boolean isForScheduler) {

				DataSet dataSet = null;
				Connection connection = null;
				try{
					setUniqueId(reqParams.getFilterId());
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();

					ArrayList headerColumnList = new ArrayList();
					// The column view is looked up for the admin login id, so the header columns
					// are the same whoever makes the request.
					Long cvId = ColumnConfiguration.getCVId("FileServerList", DelegationUtil.ADMIN_LOGIN_ID);

					setDetails(dataObject,reqParams);
					headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
					// Must come before the select loop below, which reads the header columns from
					// the field rather than from the local list.
					setTotalColumnList(headerColumnList);

					String baseTableName = "ADSMFileServers";
					String joinTableName = "ADSMComputerGeneralDetails";
					SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
					Join join = new Join(baseTableName,joinTableName,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
					query.addJoin(join);

					ArrayList selectColumnList = new ArrayList();

					// Each header column is selected from the base table under its own name, and
					// its map is marked searchable with that name as the attribute column; these
					// are the same maps getColumnList later returns.
					for (int colList = 0; colList < totalColumnList.size(); colList++) {
						HashMap colDetails = (HashMap)totalColumnList.get(colList);
						String columnName = (String)colDetails.get("COLUMN_NAME");
						selectColumnList.add(Column.getColumn("ADSMFileServers", columnName));
						colDetails.put("SHOW_SEARCH","true");
						colDetails.put("ATTRIB_COLUMN_NAME",columnName);
					}

					// Added after the header columns so each row carries its server GUID even when
					// no header column shows it.
					selectColumnList.add(Column.getColumn("ADSMFileServers", "OBJECT_GUID"));
					query.addSelectColumns(selectColumnList);
					query.addSortColumn(new SortColumn(baseTableName, "NAME", true));
					// Both fixed conditions test columns of the joined computer table; the inner
					// join already drops servers that have no matching computer row.
					Criteria c = new Criteria(Column.getColumn(joinTableName,"IS_DELETED"),1,QueryConstants.EQUAL);
					c = c.and(new Criteria(Column.getColumn(joinTableName,"OPERATING_SYSTEM"),"OneFS",QueryConstants.LIKE));

					String matchingCriteria = reqParams.getMatchCriteria();
					JSONObject searchJsonObj = reqParams.getSearchStringJson();
					Criteria searchCrit = null;
					Iterator keys=null;
					// Each search key names a base-table column whose value must contain the given
					// text. The first term is used as is, and later ones are joined by OR or AND
					// as matchCriteria says; any other matchCriteria value leaves the later terms
					// out. For example {"k1":"a","k2":"b"} with "OR" gives k1 contains a OR k2
					// contains b.
					if(searchJsonObj != null){
						keys = searchJsonObj.keys();
						while(keys.hasNext()) {
							String key = (String)keys.next();
							String value = searchJsonObj.getString(key);
							Criteria crit = new Criteria(Column.getColumn(baseTableName, key),value,QueryConstants.CONTAINS);
							if(searchCrit == null){
								searchCrit = crit;
							}else if(matchingCriteria.equalsIgnoreCase("OR")){
								searchCrit = searchCrit.or(crit);
							}else if(matchingCriteria.equalsIgnoreCase("AND")){
								searchCrit = searchCrit.and(crit);
							}
						}
					}

					// check for search Criteria
					if(searchCrit != null){
						// The search terms narrow the fixed filter, so they are ANDed on as one
						// group however they were joined among themselves.
						c = c.and(searchCrit);
					}

					query.setCriteria(c);

					reqParams.getLoginId();
					// Treats both indices as inclusive: fromIndex 1 and toIndex 25 give a window
					// of 25 rows starting at 1.
					Range range = new Range(reqParams.getFromIndex(), reqParams.getToIndex() - reqParams.getFromIndex() + 1);
					query.setRange(range);

					dataSet = relationalAPI.executeQuery(query, connection);

					HashMap rowData = null;

					// Values are keyed by the Integer column id rather than the column name, to
					// match the COLUMN_ID identity key; OBJECT_GUID is added only when it is
					// non-null.
					while (dataSet.next()) {
						rowData = new HashMap();
						HashMap inputValues = null;
						if(dataSet.getValue("OBJECT_GUID")!=null){
							rowData.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
						}
						for (int index = 0; index < totalColumnList.size(); index++) {
							inputValues = new HashMap();
							HashMap details = (HashMap)totalColumnList.get(index);
							Integer columnId = (Integer)details.get("COLUMN_ID");
							String columnName = (String)details.get("COLUMN_NAME");
							rowData.put(columnId, (String) dataSet.getValue(columnName));
						}
						// Every row gets the same client click handler, so selecting it goes
						// through the table view's row-select script.
						rowData.put("ONCLICK_ACTION_SCRIPT",    "RVTableView.onRowSelect(this)");
						tableData.add(rowData);
					}

					// A new query with the same join and criteria but no range, sort or header
					// columns, so the count covers all matching servers and not only this page.
					query = new SelectQueryImpl(Table.getTable(baseTableName));
					join = new Join(baseTableName,joinTableName,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
					query.addJoin(join);
					query.addSelectColumn(Column.getColumn("ADSMFileServers", "OBJECT_GUID").count());
					query.setCriteria(c);
					setTotalResultCount(Long.valueOf(DBUtil.getCount(query)));
				}catch(Exception ex){
					ex.printStackTrace();
				}finally {
					// Runs on success and failure alike, so the data set and connection opened
					// above are passed to the close helper in both cases.
					DBUtil.closeDataSetAndConnection(dataSet,connection);
				}

			}

			public void setTotalResultCount(Long totalResultCount ){
				this.totalResultCount = totalResultCount;
			}

			public void setTotalColumnList(ArrayList columnList){
				this.totalColumnList = columnList;
			}

			public void setUniqueId(int uniqueId){
				this.uniqueId=uniqueId;
			}

			/**
			 * Sets the fixed flags first, then finds the menu mapped to this filter id in the
			 * given DataObject and copies four display flags from that menu's details row; when no
			 * details object is returned, only the fixed flags are set.
			 */
			private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception{
				details.put("uniqueId",reqParams.getFilterId());
				details.put("SELECTABLE",2);
				details.put("IS_ACTION_COLUMN", false);
				details.put("RELATIONALTYPE", false);
				//Lets process the view based properties.
				Row viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE,RVCConstants.FILTER_ID),reqParams.getFilterId(),QueryConstants.EQUAL));
				DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(RVCConstants.RVMENUDETAILS_TABLE, new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE,RVCConstants.RV_MENU_ID),(Integer)viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID),QueryConstants.EQUAL));
				if(dataObj!=null)
				{
					Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
					details.put("SHOW_IMAGE", (Boolean)viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
					details.put("SHOW_SEARCH", (Boolean)viewToObjectTypeMapping.get("SHOW_SEARCH"));
					details.put("COLUMN_CUSTOM_ENABLE", (Boolean)viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
					details.put("UNIQUE_COLUMN_NAME",(String) viewToObjectTypeMapping.get("UNIQUE_COLUMN_NAME"));

				}
			}

			/**
			 * ORs one ends-with test on the computer's distinguished name for each entry, so a
			 * computer matches if its name ends with any listed entry; an empty list gives null.
			 */
			private static Criteria getCriteria(ArrayList ouList) {
				Criteria ouCrit = null;
				try {
					for(int i=0;i<ouList.size();i++) {
						String ouDN = (String) ouList.get(i);
						Criteria crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDN, QueryConstants.ENDS_WITH);
						if (ouCrit == null) {
							ouCrit = crite;
						}  else {
							ouCrit = ouCrit.or(crite);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				return ouCrit;
			}
		}
