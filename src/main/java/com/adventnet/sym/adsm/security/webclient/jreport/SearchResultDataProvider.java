/*
 * Supplies JasperReports rows for one stored search result set, read from ADSMSearchResult by
 * SEARCH_ID. A constructor runs getDefaultTableModel, which takes the search id, sort column and
 * sort order from the request. Jasper then walks the rows with next and reads them with
 * getFieldValue. When serial numbers are on, next and getFieldValue share startingSerialNo as a
 * running counter, so the serialNo field rises by one per row.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class SearchResultDataProvider extends ReportBaseClass{

    private Logger logger = Logger.getLogger(SearchResultDataProvider.class.getName());
    private TableNavigatorModel tableModel  = null;
    private int index = -1;
    /**
     * Static, so each construction replaces the bundle that every instance uses for titles and
     * headers.
     */
    public static AdventNetResourceBundle  rb;
    /**
     * Set only by the three-argument constructor. When it is false, a serialNo field is looked up
     * in the table model like any other field.
     */
    private boolean showSerialNo = false;
    /**
     * Holds the first row's number at the start, and next raises it for each later row.
     */
    private int startingSerialNo = 0;

    public SearchResultDataProvider( HttpServletRequest request) {
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            tableModel = getDefaultTableModel(request);
        } catch( Exception e) {
            data_available = false;
            e.printStackTrace();
        }
     }

    public SearchResultDataProvider( HttpServletRequest request,boolean showSerialNo,int startingSerialNo) {
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            // Assigned before the query runs, so these values hold even if getDefaultTableModel
            // throws.
            this.showSerialNo = showSerialNo;
            this.startingSerialNo = startingSerialNo;
            tableModel = getDefaultTableModel(request);
        } catch( Exception e) {
            data_available = false;
            e.printStackTrace();
        }
     }


    public Map getReportParams() {
        HashMap hm = new HashMap();
        hm.put("NAME", "name");
        hm.put("OBJECT_CLASS", "class");
        hm.put("LOCATION", "location");
        hm.put("SEARCH_ID", new Long(0));
        hm.put("SEARCH_RESULT_ID", new Long(0));
        hm.put("title", rb.getString("jsp.search_main_page.search_result"));
        hm.put("colName", rb.getString("jsp.search_main_page.name"));
        hm.put("colObjectClass", rb.getString("jsp.search_main_page.object_class"));
        hm.put("colLocation", rb.getString("jsp.search_main_page.location"));
        return hm;
    }

    public TableNavigatorModel getDefaultTableModel(HttpServletRequest request) throws Exception {
        Table baseTable = new Table("ADSMSearchResult");
        SelectQueryImpl selectQuery  = new SelectQueryImpl(baseTable);
        Long searchID = null;
        // An attribute must already be a Long, while a parameter is parsed. A non-numeric
        // parameter throws NumberFormatException, which the constructor catches. With neither
        // present, searchID stays null and is still used in the criteria.
        if(request.getAttribute("searchID")!=null){
            searchID = (Long)request.getAttribute("searchID");
        } else if(request.getParameter("searchID") != null){
            searchID = new Long(request.getParameter("searchID"));
        }
        String columnName = "NAME";
        String ascending = "true";
        boolean sortType=true;
        // The sort column name comes straight from the request and defaults to NAME.
        if(request.getParameter("columnName")!=null){
            columnName = request.getParameter("columnName");
        }
        if(request.getParameter("ascending")!=null){
            ascending = request.getParameter("ascending");
        }
        // Only the exact text "true" sorts ascending. "TRUE", "yes" or any other value sorts
        // descending.
        if(ascending.equals("true")){
            sortType = true;
        } else {
            sortType = false;
        }
        SortColumn sortColumn = new SortColumn("ADSMSearchResult",columnName,sortType);
        selectQuery.addSortColumn(sortColumn);
        ArrayList columnList = new ArrayList();
        columnList.add(new Column("ADSMSearchResult","NAME"));
        columnList.add(new Column("ADSMSearchResult","OBJECT_CLASS"));
        columnList.add(new Column("ADSMSearchResult","LOCATION"));
        columnList.add(new Column("ADSMSearchResult","SEARCH_ID"));
        columnList.add(new Column("ADSMSearchResult","SEARCH_RESULT_ID"));
        selectQuery.addSelectColumns(columnList);
        Criteria criteria = new Criteria(new Column("ADSMSearchResult","SEARCH_ID"),searchID,0);
        selectQuery.setCriteria(criteria);
        tableModel = SecurityClientUtil.getTableNavigatorModel(selectQuery);
        // Ends the range at the total record count so the model covers every matching record.
        tableModel.showRange(tableModel.getStartIndex(),tableModel.getTotalRecordsCount());
        // There is no else branch: with no rows, data_available keeps its default of false.
        if(tableModel.getTotalRecordsCount() > 0) {
            data_available = true;
        }
        return tableModel;
    }

	public JRDataSource getJRDataSource() {
		return this;
	}

    public Object getFieldValue(JRField jRField) throws JRException {
        String fieldname = jRField.getName();
		Object value = null;
		// Returns the counter as a String. For example, with startingSerialNo 11 the rows read 11,
		// 12, 13.
		if(fieldname.equalsIgnoreCase("serialNo") && showSerialNo){
			return startingSerialNo+"";
		}else{
            value =  getFieldValue(tableModel,fieldname, index);
		}
		return value;
    }

    public Object getFieldValue(TableNavigatorModel tm,String fieldname,int idx){
        // Scans column names in order, ignoring case. The first match wins, and an unknown name
        // gives null.
        for( int i = 0; i < tm.getColumnCount(); i++ ){
            String colname = tm.getColumnName(i);
            if( colname.equalsIgnoreCase(fieldname)){
                return tm.getValueAt(idx, i);
            }
        }
        return null;
    }

    public TableNavigatorModel getTableModel(){
        return tableModel;
    }

	public boolean next()throws JRException{
    	
		index++;
		// The serial number advances for every row after the first
		if(index!=0){
			startingSerialNo++;
		}
		// Row 0 keeps startingSerialNo and row k gets startingSerialNo plus k. The final call that
		// returns false still raises the counter, but no field is read after it.
		return (index < tableModel.getRowCount());
    }

    public String getDesignFileName() {
        // Base name of the design used for this report.
        return "searchResultReport";
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }
}
