/*
 * Fills a popup table with the member objects linked to one object in one migration, read from the
 * migration's object-mapping and group-member tables. fillTableDataModel first calls init, which
 * reads migrationId and objectGUID from the request's additional-info JSON into fields that both
 * queries use. It then builds the visible columns from the module's default view and counts
 * matching distinct members. Only when that count is positive does it fetch one page of rows,
 * grouped per member name. The tree, search and add/remove fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class MigAssociatedObjectsDataSource implements FillDataModel
{
	/**
	 * Starts at 1 and is replaced by the request's PDM id in init.
	 */
	protected Long pdmId = 1l;

	protected PopupDataModel pdmObject = null;

	protected PopupReqParams popupReqParams = null;
	
	/**
	 * Set in init and used by both queries to filter the mapping rows and the member rows.
	 */
	private long migrationId;
	
	/**
	 * GUID of the object whose members are listed, set in init and matched against the mapping
	 * table's OBJECT_GUID.
	 */
	String objectGUID;

	/**
	 * Initialize instance members.
	 * 
	 * @param popupReqParams
	 * 			The request parameters.
	 */
	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		// The popup selection is found by popup id and login id. The PDM it returns supplies the
		// module name and the single/multiple flag used later.
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
		
		// The additional info must be JSON text holding a numeric migrationId and a string
		// objectGUID. If either key is missing, the getter throws, and fillTableDataModel's catch
		// leaves the model unfilled.
		JSONObject additionalInfo = new JSONObject(popupReqParams.getAdditionalInfo());
		
		this.migrationId = additionalInfo.getLong("migrationId");
		this.objectGUID = additionalInfo.getString("objectGUID");
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel iDataModel) 
	{
		try 
		{
			// Must run first, because the count and row queries read the fields init sets.
			init(popupreqparams);
			PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
			String moduleName = this.pdmObject.getModuleName();
			AdventNetResourceBundle rb = popupreqparams.getRb();
			Long cvId = ColumnConfiguration.getDefaultCvId(moduleName);
			
			ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
			ArrayList<HashMap> viewColumnList = new ArrayList<>(); 
            // A unique-display column is recorded and still shown. A unique-value column is
            // recorded but left out of the view by the continue. Each map must carry both Boolean
            // flags, since unboxing a missing one throws and ends the fill in the catch.
            for (Object o : totalColumnList)
            {
                HashMap map = (HashMap) o;
                
                Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if (isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
                
                Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                if (isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                    continue;
                }
                
                String columnName = map.get("COLUMN_NAME").toString();
                // This column holds the ",<br>"-joined strings built by getAssociatedObjects, and
                // it alone gets the EXCLUDE_ESCAPE_HANDLE flag.
                if(columnName.equals("OBJECT_HIERARCHY")) {
                	map.put("EXCLUDE_ESCAPE_HANDLE", true);
                }
                
                viewColumnList.add(map);
            }
            popupTableModel.setColumnList(viewColumnList);
			
			// Counting first lets an empty result skip the row query. The table then shows the
			// empty-data text with a total of 0.
			int totalCount = getCountOfAssociatedObjects(popupreqparams.getSearchTxt());
			ArrayList<Properties> associatedObjects = new ArrayList<>();
			
			if(totalCount > 0)
			{
				// The request's range is the page size. A starting index of -1 fetches every
				// group.
				getAssociatedObjects(popupreqparams.getStartingIndex(),popupreqparams.getRange(),associatedObjects,popupreqparams.getSearchTxt());
			}
			
			popupTableModel.setEmptyDataText(rb.getString("admp.user_mgmt.native.failure.search_no_object"));
			popupTableModel.setTableViewData(associatedObjects);
			
			popupTableModel.setTotalResultCount(totalCount);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			
		} 
		catch (Exception e) 
		{
			// Any failure only prints the trace, so the model keeps whatever was set before the
			// exception.
			e.printStackTrace();	
		}

	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{
		// Nothing to do here.
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{
		// Nothing to do here.
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{
		// Nothing to do here.
	}
	
	/**
	 * Counts distinct member GUIDs across the mapping rows for this migration and object, joined
	 * to member rows whose PARENT_OBJECT_GUID equals the object's GUID. Any exception yields 0,
	 * which makes fillTableDataModel skip fetching rows.
	 */
	private int getCountOfAssociatedObjects(String searchText)
	{
		int count = 0;
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADONPremMigVSObjectsMapping"));
			// Distinct makes a member reached through several mapping rows count once.
			Column col =  Column.getColumn("MigGroupVSMemberMapping", "MEMBER_OBJECT_GUID").distinct();
			query.addSelectColumn(col.count());
			query.addJoin(new Join("ADONPremMigVSObjectsMapping", "MigGroupVSMemberMapping",new String[]{"OBJECT_GUID"},new String[]{"PARENT_OBJECT_GUID"},1));
			
			Criteria criteria = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "MIGRATION_ID"), migrationId, 0);
			
			criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "OBJECT_GUID"), objectGUID, 0));
			
			criteria = criteria.and(new Criteria(Column.getColumn("MigGroupVSMemberMapping", "MIGRATION_ID"), migrationId, 0));
			
			// A null or empty search adds no name filter. Otherwise the text is compared with
			// MEMBER_SAM_NAME using comparison code 12, unchanged.
			if(searchText != null && !searchText.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("MigGroupVSMemberMapping", "MEMBER_SAM_NAME"), searchText, 12));	
			}
			
			query.setCriteria(criteria);
			
			count = DBUtil.getCount(query);	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * Appends one Properties per MEMBER_SAM_NAME group to the caller's list. The DN and GUID are
	 * taken by MAX, and all association strings of the group are joined with ",<br>". For example,
	 * a member with association rows "A" and "B" gets OBJECT_HIERARCHY "A,<br>B", in an order the
	 * query does not fix.
	 */
	private void getAssociatedObjects(int startIndex,int numOfObjects, ArrayList<Properties> associatedObjects,String searchText)
	{
		Connection connection = null;
		DataSet dataSet = null;
		
		try {
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADONPremMigVSObjectsMapping"));
			Column memberDN = Column.getColumn("MigGroupVSMemberMapping", "MEMBER_DN").maximum();
			memberDN.setColumnAlias("MEMBER_DN");
			query.addSelectColumn(memberDN);
			
			Column aggCol = Column.createFunction("STRING_AGG",
					new Object[] { Column.getColumn("MigGroupVSMemberMapping", "ASSOCIATION_STRING"), ",<br>" });
			aggCol.setType(Types.VARCHAR);
			aggCol.setColumnAlias("ASSOCIATION_STRING");
			query.addSelectColumn(aggCol);
			
			Column memberGUID = Column.getColumn("MigGroupVSMemberMapping", "MEMBER_OBJECT_GUID").maximum();
			memberGUID.setColumnAlias("MEMBER_OBJECT_GUID");
			query.addSelectColumn(memberGUID);
			
			// The group key is the only column selected without an aggregate, so the DN and GUID
			// must go through MAX.
			query.addSelectColumn(Column.getColumn("MigGroupVSMemberMapping", "MEMBER_SAM_NAME"));
			
			GroupByColumn grpByCol = new GroupByColumn(Column.getColumn("MigGroupVSMemberMapping", "MEMBER_SAM_NAME"), false);
			List<GroupByColumn> grpByCols = new ArrayList();
			grpByCols.add(grpByCol);
			GroupByClause groupByClause0 = new GroupByClause(grpByCols);
			query.setGroupByClause(groupByClause0);
		
			query.addJoin(new Join("ADONPremMigVSObjectsMapping", "MigGroupVSMemberMapping",new String[]{"OBJECT_GUID"},new String[]{"PARENT_OBJECT_GUID"},2));
			
			Criteria criteria = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "MIGRATION_ID"), migrationId, 0);
			
			criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "OBJECT_GUID"), objectGUID, 0));
			
			// Member rows are also limited to this migration, as in the count query.
			criteria = criteria.and(new Criteria(Column.getColumn("MigGroupVSMemberMapping", "MIGRATION_ID"), migrationId, 0));
			
			if(searchText != null && !searchText.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("MigGroupVSMemberMapping", "MEMBER_SAM_NAME"), searchText, 12));	
			}
			query.setCriteria(criteria);
			
			if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query, connection);
			
			// The property keys match the view's column names. Properties rejects null values, so
			// a null value ends the loop in the catch, keeping the rows already added.
			while (dataSet.next())
			{
				Properties associationProp = new Properties();
				associationProp.put("OBJECT_NAME", dataSet.getValue("MEMBER_SAM_NAME"));
				associationProp.put("DISTINGUISHED_NAME", dataSet.getValue("MEMBER_DN"));
				associationProp.put("OBJECT_HIERARCHY", dataSet.getValue("ASSOCIATION_STRING"));
				associationProp.put("OBJECT_GUID", dataSet.getValue("MEMBER_OBJECT_GUID"));
				associatedObjects.add(associationProp);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs even after a failure. Either argument may still be null if the connection or
			// query failed.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
}
