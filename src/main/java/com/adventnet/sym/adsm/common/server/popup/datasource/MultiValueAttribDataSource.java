/*
 * Fills a popup table with organisation attribute values for one form field. getCriteria maps the
 * field id to the attribute's LDAP name, and the ADSMOrgAttributes rows of that type whose name
 * matches a wildcard search are loaded and sorted by name. The whole sorted list is then paged in
 * memory with the 1-based start and end indexes that init captured. The total count is the size of
 * the full filtered list before paging. The other fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MultiValueAttribDataSource implements FillDataModel {
	
	private Long pdmId = 1l;

    private PopupDataModel pdmObject = null;

    private PopupReqParams popupReqParams = null;
    
    /**
     * 1-based, inclusive start of the page. It is taken from the request in init and may be raised
     * in fillTableDataModel.
     */
    private int startIndex;
    
    /**
     * Inclusive end of the page, lowered to the row count when it runs past it.
     */
    private int endIndex;

    /**
     * Initialize instance members.
     * 
     * @param popupReqParams
     *            The request parameters.
     */
    public void init(PopupReqParams popupReqParams)
    {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance()
                .getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
        
        this.startIndex = popupReqParams.getStartingIndex();
        this.endIndex = popupReqParams.getToIndex();
    }
	
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection=null;
		DataSet dataSet=null;
		int totalCount = 0;
		
		init(popupReqParams);
		try {
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// fieldId arrives as a string in the input params. A missing or non-numeric value
			// throws, and the catch leaves the table unfilled.
			Long fieldId = Long.parseLong(inputParamsMap.getString("fieldId"));
			String tableName = "ADSMOrgAttributes";
			
			/* Set column */
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
	        for(int k=0; k < totalColumn.size(); k++) {
	            HashMap map = (HashMap) totalColumn.get(k);
	            
	            Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
	            if(isUniqueColumn) {
	                popupTableModel.setUniqueColumnMap(map);
	            }
	            
	            Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
	                if (isUniqueDisplayColumn) {
	            	popupTableModel.setUniqueDisplayColumnMap(map);
	            }
	        }
	          
	      String searchTxt = popupReqParams.getSearchTxt();
		  // Each backslash is doubled before wrapping, so "a\b" becomes "a\\b" and then "*a\\b*".
		  // The search text must not be null.
		  searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
		
		  // An empty search becomes a lone "*".
		  if(!searchTxt.equals("")) {
			searchTxt = "*"+searchTxt+"*";
		  } else {
			  searchTxt = "*";
		  }
			
	      Criteria criteria = getCriteria(fieldId, tableName, searchTxt);
			    
			// Criteria is null when the field has no LDAP name or the lookup failed. The model's
			// table data is then left as it was.
			if(criteria != null){
				DataObject dataObj = DataAccess.get(tableName, criteria);
				SortColumn sortCol = new SortColumn(tableName,"ORG_ATTRIB_NAME",true);
				dataObj.sortRows(tableName,new SortColumn[] {sortCol});
				popupTableModel.setTableDataWithDO(dataObj, tableName);
			}
			
			totalCount = popupTableModel.getTableData().size();
			// With 25 rows, a request for rows 21–30 clamps the end to 25, and subList(20, 25)
			// returns rows 21–25.
			if(endIndex > totalCount) {
				endIndex = totalCount;
			}
			// A starting index past the rows yields an empty page. A starting index of 0 makes
			// subList throw; the catch then leaves the full list unpaged with no total count set.
			if(startIndex-1 > endIndex) {
				startIndex = endIndex+1;
			}
			List tableData = popupTableModel.getTableData().subList(startIndex-1, endIndex);
			popupTableModel.setTableData(tableData);
			    
			popupTableModel.setTotalResultCount(totalCount);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
    /**
     * Returns null when no attribute is mapped to the field, its LDAP name is empty, or the lookup
     * throws. Only the first joined row is used.
     */
    public Criteria getCriteria(Long fieldId, String tableName, String searchText){
		
		Criteria criteria =null;
		try {
			String attribLdapName = null;
			
			//get ldap name using fieldId.
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addJoin(new Join("FcFieldToAttributes","ADSMAttributeDetails",new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},1));
			query.setCriteria(new Criteria(Column.getColumn("FcFieldToAttributes", "FIELD_ID"), fieldId, 0));
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADSMAttributeDetails");
				// A null LDAP name becomes "", so the check below treats it as having no name.
				attribLdapName = row.get("ATTRIB_LDAP_NAME") == null ? "" : (String)row.get("ATTRIB_LDAP_NAME");
			}
			
			// Criteria based on ldap name.
			if(attribLdapName!=null && !attribLdapName.isEmpty()){
				// Rows must have that exact type, and their name is compared with the wildcard
				// search using code 12.
				criteria = new Criteria(Column.getColumn(tableName,"ORG_ATTRIB_TYPE"), attribLdapName, 0);
				criteria = criteria.and(new Criteria(Column.getColumn(tableName,"ORG_ATTRIB_NAME"), searchText, 12));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return criteria;
		
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		// NO need to implement.
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		// NO need to implement.
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		// NO need to implement.
		
	}
}
