/*
 * Builds the select-query template for a management report's result view by taking the shared
 * table-view template and adding the report's base table and a MESSAGE column.
 * getSelectQueryTemplate reads the report id and generation id from the request's management
 * details and loads the report's columns and table names. For a non-union view it then extends the
 * template returned by TableViewQueryHandler. The result table name must be set before
 * addMessageColumn runs, because its descriptor copies it.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

/**
* Class to give Management Result Data for Result View in ADMP Web Client.
*/
public class RVMgmtResultDataSource extends RVTableDataSource {

    /**
     * Stays 0 until getSelectQueryTemplate reads a generation id, which is also pushed into the
     * request parameters.
     */
    private Long generationId = 0L;

    public RVMgmtResultDataSource() {
        super();
    }

    /**
    * API sepecifing about Select Query Template
    * @return java.util.HashMap
    */
    protected HashMap getSelectQueryTemplate() {
        HashMap queryTemplate = null;
        try {
            // Validates the data id; an invalid one ends up in the catch block
            Long.valueOf(reqParams.getCvcDataId());
            // The map is created only after the data id parses, so an unparsable id returns null,
            // while a later failure such as a missing JSON key returns the map as it stands at
            // that point.
            queryTemplate = new HashMap();
            JSONObject mgmtDetails = reqParams.getMgmtDetailsJson();
            Integer mgmtReportId = mgmtDetails.getInt("mgmtReportId");
            this.totalColumnList = RVColumnUtil.getMgmtViewColumnList(mgmtReportId);
            this.resultTableName = RVUtil.getReportColumnValue(mgmtReportId, "RESULT_TABLE_NAME");
            String baseTableName = RVUtil.getReportColumnValue(mgmtReportId, "BASE_TABLE_NAME");

            generationId = mgmtDetails.getLong("generationId");
            reqParams.setGenerationId(generationId);

            // For a union query the map created above is returned empty, with only the column
            // list, result table name and generation id updated.
            if(!isUnionQuery){
                //plain view
                queryTemplate = TableViewQueryHandler.getQueryTemplateHashMap(this.totalColumnList, this.reqParams, this.resultTableName, this.tableJoinKey, this.isForExport);
                ArrayList tables = null;
                Object table = queryTemplate.get("TABLES");
                // A single table name given as a String is replaced by a new list that holds only
                // the join added below; an existing list just gains the join.
                if(table instanceof String){
                    tables  = new ArrayList();
                    queryTemplate.put("TABLES",tables);
                }else{
                    tables = (ArrayList)queryTemplate.get("TABLES");
                }
                //Joining the base table with the result table on the join key.
                tables.add(new Join(baseTableName, this.resultTableName, new String[]{this.tableJoinKey}, new String[]{this.tableJoinKey}, 2));
                ArrayList<Column> cols = (ArrayList) queryTemplate.get("COLUMNS");
                cols.add(Column.getColumn(this.resultTableName, "MESSAGE"));
                logger.log(Level.FINE, "Select Query For Plain view(without Union)" + SelectQueryStringUtil.replaceAllTemplatesForKey(this.selectQueryKey,  queryTemplate));
                // Appended after the handler built the template from this list, so the template is
                // built without it; the MESSAGE query column added above pairs with this
                // descriptor.
                addMessageColumn(this.totalColumnList);
		    }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return queryTemplate;
    }

    /**
    * API sepecifing to add Message Column
    * @param columnsList java.util.ArrayList
    */
    private void addMessageColumn(ArrayList columnsList) {
        // Uses the keys the table models read for the header, sort and search flags, so MESSAGE
        // shows as neither sortable nor searchable and is trimmed at 100.
        HashMap msgCol = new HashMap();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        msgCol.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.message"));
        msgCol.put("ATTRIB_COLUMN_NAME", "MESSAGE");
        msgCol.put("RELATIONAL_TYPE", Integer.valueOf(0));
        msgCol.put("ATTRIB_ID", Integer.valueOf(999));
        msgCol.put("TABLE_NAME", this.resultTableName);
        msgCol.put("IS_SORT", false);
        msgCol.put("SHOW_SEARCH", false);
        msgCol.put("TRIM_SIZE", Integer.valueOf(100));
        msgCol.put("ONCLICK_SCRIPT", "");
        msgCol.put("TRANSFORMER_CLASS", "com.adventnet.sym.adsm.common.webclient.transformers.DefaultTransformers");
        columnsList.add(msgCol);
    }	
}
