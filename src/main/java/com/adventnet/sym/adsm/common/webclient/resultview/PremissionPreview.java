/*
 * Builds one page of a folder permission preview for a list view. initDataSource reads the header
 * columns, then queries the ADSMPremissionPreviewResult table for the folder named in the output
 * filters. If no rows are stored yet for that folder, it combines the folder's current permissions
 * with the changes configured in the request's data, saves them as rows, and reads them back.
 * fillTableDataValues turns each row into a map keyed by column id, with a row icon class, and a
 * separate count query sets the total. The getters return state that initDataSource fills, so it
 * has to run first.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class PremissionPreview implements DataSource, TableDataSource
{
    private List tableData = new ArrayList();
    private ArrayList totalColumnList = new ArrayList();
    private Long totalResultCount = 0L;
    private Hashtable multipleValueSids = new Hashtable();
    /**
     * Display flags for the client, filled by setDetails during initDataSource.
     */
    private Hashtable details = new Hashtable();
	private HashMap uniqueColumnIdentityMap = new HashMap();
	private int uniqueId;
	
    public List getTableData() {
        return this.tableData;
    }

    public Long getTotalResultCount() {
    	return this.totalResultCount;
    }

    public ArrayList getColumnList() {
    	return this.totalColumnList;
    }
    
	
	public Hashtable getMulitpleValuesSids() {
    	    return multipleValueSids;
    }

    public Hashtable getDetails() {
    	return details;
    }

	/**
	 * Each call puts the same two keys into the one shared map, so repeated calls overwrite them
	 * rather than adding entries.
	 */
	public HashMap getUniqueColIdentityMap()
    {
    	uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
    	
    	uniqueColumnIdentityMap.put("COLUMN_NAME","ACCOUNT_NAME");
    	return  uniqueColumnIdentityMap;
    }


    public int getUniqueId() {
    	return uniqueId;
    }
    

    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler)
    {
    	try
    	{
    		setUniqueId(reqParams.getFilterId());

    		ArrayList headerColumnList = new ArrayList();
    		// The column layout is read from the admin login's view configuration, whichever user
    		// makes the request.
    		Long cvId  =  ColumnConfiguration.getCVId("FolderPermPreview", DelegationUtil.ADMIN_LOGIN_ID);
    		setDetails(dataObject, reqParams);
    		headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
    		setTotalColumnList(headerColumnList);

    		String baseTableName = "ADSMPremissionPreviewResult";
    		SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));

			ArrayList selectColumnList = new ArrayList();
			for (int colList = 0; colList < headerColumnList.size(); colList++)
			{
				HashMap colDetails = (HashMap) headerColumnList.get(colList);
				selectColumnList.add(Column.getColumn(baseTableName, (String) colDetails.get("COLUMN_NAME")));
			}
			// UNIQUE_ID and PERMISSION_TYPE are selected beyond the visible columns because
			// fillTableDataValues reads them for the row key and the icon.
			selectColumnList.add(Column.getColumn(baseTableName, "UNIQUE_ID"));
			selectColumnList.add(Column.getColumn(baseTableName, "PERMISSION_TYPE"));

			query.addSelectColumns(selectColumnList);

			// Rows are grouped by permission type, then ACE type, then account name, so pages stay
			// stable across requests.
			query.addSortColumn(new SortColumn(baseTableName, "PERMISSION_TYPE", true));
			query.addSortColumn(new SortColumn(baseTableName, "ACE_TYPE", true));
			query.addSortColumn(new SortColumn(baseTableName, "ACCOUNT_NAME", true));

			Criteria criteria = null;

			ArrayList outputFilters = reqParams.getOutputFilters();

			Long folderInputId = null;
			// Each filter replaces the criteria, so when several filters are given only the last
			// one's folder id is used. With no filters, criteria and folderInputId stay null, and
			// no preview is generated.
			for (int index = 0; index < outputFilters.size(); index++)
			{
				JSONObject json = (JSONObject)outputFilters.get(index);
				
				// Only the first key of each filter is taken as the folder input id
				Iterator iter = json.keys();
				if (iter.hasNext())
				{
					String inputIdStr = (String) iter.next();

					criteria = new Criteria(Column.getColumn(baseTableName, "FOLDER_INPUT_ID"), new Long(inputIdStr), QueryConstants.EQUAL);
					if(reqParams.getIsBasicView())
					{
						// In basic view, rows of permission type 3 are left out, so the removed
						// icon does not appear there.
						criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "PERMISSION_TYPE"), 3L, QueryConstants.NOT_EQUAL));
					}
					folderInputId = new Long(inputIdStr);
				}
			}
			
			query.setCriteria(criteria);

			// Range takes a start index and a row count. For fromIndex 1 and toIndex 25 this gives
			// start 1 and 25 rows.
			Range range = new Range(reqParams.getFromIndex(), reqParams.getToIndex() - reqParams.getFromIndex() + 1);
			query.setRange(range);

    		DataObject dObj = null;
    		// Reads of the preview table are serialized on the shared preview lock, so they do not
    		// overlap with writes made under the same lock.
    		synchronized (FileServerMgmtHandler.getFsmPreviewSyncObj())
    		{
    			dObj = CommonUtil.getPersistence().get(query);
    		}

    		if (!dObj.isEmpty())
    		{
    			fillTableDataValues(dObj, baseTableName, headerColumnList, reqParams.getIsBasicView());
    		}
    		else if (folderInputId != null)
    		{
    			Long cvcId = CVCUtil.getCVCId(reqParams.getReportId());
    			DataObject dataObj  = CVCUtil.getCVConfiguration(cvcId);

				// The permission object type from the configuration selects how folder and
				// selected permissions are interpreted below.
				Row permissionConfig = dataObj.getFirstRow("CVCPermissionConfig");
				String permObjectType = (String) permissionConfig.get("PERM_OBJECT_TYPE");

				ArrayList components = CVCDataUtil.getComponentsList(cvcId);
				DataObject cvcDO = CVCDataUtil.getCVCDataDO(reqParams.getCvcDataId(), components);

				Criteria folderCriteria = new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), folderInputId, QueryConstants.EQUAL);
				Row folderRow = cvcDO.getRow("CVCFolderSelectionData", folderCriteria);
				String folderPath = (String) folderRow.get("FOLDER_PATH");

				// The folder's current permissions, looked up by its path, are the base that the
				// selected changes are merged into.
				Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> folderPermissions = FileServerMgmtUtil.getUserBasedFolderPermissions(null, folderPath, reqParams
						.getLoginId(), rb, true, permObjectType);

				JSONObject cvcData = CVCDataUtil.getCVCData(reqParams.getCvcDataId(), reqParams.getReportId(), cvcId);

				Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> selectedPermissions = FileServerMgmtUtil.getPermissionComponentData(cvcData, permObjectType, rb);

				JSONObject checkBoxComponents = (JSONObject) cvcData.get("CHECK_BOX_COMPONENT");
				Iterator ite = checkBoxComponents.keys();
				// Both flags stay false unless the checkbox component carries them. Key names are
				// matched ignoring case.
				Boolean removeExisting = false;
				Boolean isInherited = false;
				while (ite.hasNext())
				{
					String fieldName = (String) ite.next();
					if (fieldName.equalsIgnoreCase("IsInherited"))
					{
						isInherited = (Boolean) checkBoxComponents.get(fieldName);
					}
					else if (fieldName.equalsIgnoreCase("RemoveExisting"))
					{
						removeExisting = (Boolean) checkBoxComponents.get(fieldName);
					}
				}

				// New rows are collected in one writable object so they can be stored with a
				// single add.
				DataObject dO = new WritableDataObject();
				HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>> previewPermissions = FileServerMgmtUtil.getCombinedPermissions(folderPermissions, selectedPermissions,
						isInherited, removeExisting, permObjectType, rb);

    			Properties props;
    			ArrayList<Properties> permissions;
				String permission;

    			// The combined map is nested by permission type, then ACE type, then inherit type.
    			// Each Properties entry at the bottom becomes one row.
    			for (Integer permissionType : previewPermissions.keySet())
    			{
    				for (Long aceType : previewPermissions.get(permissionType).keySet())
    				{
    					for (Long inheritType : previewPermissions.get(permissionType).get(aceType).keySet())
    					{

    						for (Iterator it = previewPermissions.get(permissionType).get(aceType).get(inheritType).iterator(); it.hasNext();)
    						{
    							props = (Properties) it.next();
    							permissions = (ArrayList) props.get("permission");
    							Row r = new Row(baseTableName);
    							r.set("ACCOUNT_NAME", props.get("trustee"));
    							r.set("APPLIES_TO", props.get("appliesTo"));
    							r.set("ACE_TYPE", props.get("aceType"));
    							// IS_INHERITED is set only for a non-empty value. Otherwise the
    							// column is left unset.
    							if ((props.get("isInherited") != null) && !((String) props.get("isInherited")).equals(""))
    							{
    								r.set("IS_INHERITED", props.get("isInherited"));
    							}
    							// The permission type arrives as an Integer and is widened to the
    							// Long that the column and fillTableDataValues expect.
    							r.set("PERMISSION_TYPE", new Long((Integer) props.get("permissionType")));
    							r.set("FOLDER_INPUT_ID", folderInputId);
    							// The access mask strings are joined with ", ". Masks A and B give
    							// "A, B", and an empty list gives "".
    							permission = "";
    							for (Properties permProps : permissions)
    							{
    								if (permission.equals(""))
    								{
    									permission += permProps.get("ACCESS_MASK_STRING");
    								}
    								else
    								{
    									permission += ", " + permProps.get("ACCESS_MASK_STRING");
    								}
    							}
    							r.set("PERMISSION", permission);
    							dO.addRow(r);
    						}
    					}
    				}
    			}
    			
    			// Insert and re-read happen under one lock, so no other holder of the lock can
    			// change the table between them. The same query and range then return the page
    			// just stored.
    			synchronized (FileServerMgmtHandler.getFsmPreviewSyncObj())
    			{
    				CommonUtil.getPersistence().add(dO);

    				dObj = CommonUtil.getPersistence().get(query);
    			}
    			fillTableDataValues(dObj, baseTableName, headerColumnList, reqParams.getIsBasicView());
    		}

    		// The count query reuses the page criteria without a range, so the total covers every
    		// matching row. A null criteria counts the whole table.
    		query = new SelectQueryImpl(Table.getTable(baseTableName));
			query.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID").count());
			query.setCriteria(criteria);
    		setTotalResultCount((long)DBUtil.getCount(query).intValue());
    	}
    	catch (Exception ex)
    	{
    		// Any failure is only printed. The view keeps whatever rows were added before it, and
    		// the total count is left unchanged.
    		ex.printStackTrace();
    	}
    }

    /**
     * Each result row becomes a map keyed by the Integer column id, plus the string keys UNIQUE_ID
     * and ROW_ICON.
     */
    private void fillTableDataValues(DataObject dObj, String baseTableName, ArrayList headerColumnList, Boolean isBasicView)
    {
		try
		{
			Iterator it = dObj.getRows(baseTableName);
			HashMap rowData = null;
			while (it.hasNext())
			{
			    rowData = new HashMap();
			    Row r = (Row) it.next();
			    HashMap inputValues = null;
			    // UNIQUE_ID is copied only when present, so rows built from a partial select can
			    // still be shown.
			    if (r.get("UNIQUE_ID") != null)
			    {
			    	rowData.put("UNIQUE_ID", r.get("UNIQUE_ID"));
			    }

			    for (int index = 0; index < headerColumnList.size(); index++)
			    {
			    	inputValues = new HashMap();
			    	HashMap details = (HashMap) headerColumnList.get(index);
			    	Integer columnId = (Integer) details.get("COLUMN_ID");
			    	String columnName = (String) details.get("COLUMN_NAME");
			    	// Cells are cast to String, so every header column is expected to hold text.
			    	rowData.put(columnId, (String) r.get(columnName));
			    }
			    Long permissionType = (Long) r.get("PERMISSION_TYPE");
			    rowData.put("ROW_ICON", getRowIconClass(permissionType.intValue(), isBasicView));
			    tableData.add(rowData);
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
    }

    /**
     * Maps the permission type to a CSS icon class: 1 is new (or modified in basic view), 2 is
     * modified, 3 is removed, and any other value is an existing permission.
     */
    private String getRowIconClass(Integer permissionType, Boolean isBasicView)
    {
		switch (permissionType)
		{
			case 1:
			{
				return isBasicView ? "comm-icon mod-prmin-icon" : "comm-icon new-prmin-icon";
			}

			case 2:
			{
				return "comm-icon mod-prmin-icon";
			}

			case 3:
			{
				return "comm-icon removed-prmin-icon";
			}

			default:
			{
				return "comm-icon ext-prmin-icon";
			}
		}
    }

    public void setTotalResultCount(Long totalResultCount) {
		this.totalResultCount = totalResultCount;
    }

    /**
     * <p>
     * This method sets the headerColumnList.
     * </p>
     *
     * @param columnList list of header columns. 
     */
    public void setTotalColumnList(ArrayList columnList) {
    	this.totalColumnList = columnList;
    }

    /**
     * <p>
     * This method sets the uniqueId.
     * </p>
     *
     * @param uniqueId int.
     */
    public void setUniqueId(int uniqueId) {
    	this.uniqueId = uniqueId;
    }

    private void setDetails(DataObject dataObject,RVReqParams reqParams) throws Exception {

		details.put("uniqueId",reqParams.getFilterId());
		details.put("SHOW_IMAGE",false);
		details.put("SHOW_SEARCH",false);
		details.put("SELECTABLE",0);
		details.put("IS_ACTION_COLUMN",false);
		details.put("COLUMN_CUSTOM_ENABLE",false);
		details.put("RELATIONALTYPE", false);
		// The unique column reported to the client is OBJECT_GUID, while the identity map names
		// ACCOUNT_NAME.
		details.put("UNIQUE_COLUMN_NAME", "OBJECT_GUID");
    }
}
