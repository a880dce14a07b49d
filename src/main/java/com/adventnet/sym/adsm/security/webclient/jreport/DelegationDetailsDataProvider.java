/*
 * Supplies JasperReports rows for the delegation details of one template, which
 * TemplateDataProvider passes on as a subreport data source. The constructor runs
 * getDefaultTableModel, which queries ADSMTemplates joined to ADSMDelegationDetails for one
 * template, sorts by DELEGATION_ID and keeps the result in tableModel. Jasper then calls next to
 * move a row cursor that starts at -1, and getFieldValue to read the current row's columns by
 * name. getFieldValue turns the delegation path and the security principal into display names. The
 * static rb bundle is replaced on each construction, and getReportParams reads it for column
 * headers.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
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

/**
 * DelegationDetailsDataProvider : Provides data source for exporting Delegation details in Template Report.
 */
public class DelegationDetailsDataProvider extends ReportBaseClass{

    private Logger logger = Logger.getLogger(TemplateDataProvider.class.getName());
    /**
     * Holds the query result. It stays null if the constructor's query throws, and data_available
     * is then left false.
     */
    private TableNavigatorModel tableModel  = null;
    /**
     * Row cursor read by getFieldValue. It starts at -1 so that the first call to next moves it to
     * row 0.
     */
    private int index = -1;
    /**
     * Because this is static, every construction replaces the bundle that all instances read their
     * header text from.
     */
    public static AdventNetResourceBundle  rb;

    /**
     * Constructor
     * @param request
     */
    public DelegationDetailsDataProvider( HttpServletRequest request) {
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // Any failure here is caught, including a bad templateId or a failed query. tableModel
        // then stays null and data_available stays false.
        try {
            tableModel = getDefaultTableModel(request);
        } catch( Exception e) {
            data_available = false;
            e.printStackTrace();
        }
     }

    /**
     * Report parameters
     */
    public Map getReportParams() {
        HashMap hm = new HashMap();
        // Fixed values stored under the field names. Only the three COL_ entries below carry
        // localized header text.
        hm.put("DELEGATION_ID", new Long(0));
        hm.put("DElEGATION_PATH", "ado");
        hm.put("SECURITY_PRINCIPAL", "sid");
        hm.put("DOMAIN_NAME", "domain");
        // Key Headers
        hm.put("COL_DELEGATED_AD_OBJECTS", rb.getString("admp.ad_delegation.search_ace.export.col_delegated_AD_objects"));
        hm.put("COL_AD_OBJECT", rb.getString("jsp.view_template.applied_on"));
        hm.put("COL_SECURITY_PRINCIPAL", rb.getString("jsp.view_template.applied_to"));
        return hm;
    }

    /**
     * Preparing TableNavigatorModel using the query.
     * @param request
     * @return
     * @throws Exception
     */
    public TableNavigatorModel getDefaultTableModel(HttpServletRequest request) throws Exception {
        Long templateId = null;
        String templateNameString= null;
        // Picks the template from the first source present: the request attribute
        // templateNameString, then the parameter templateNameString, then the parameter
        // templateId. If none is present, both stay null and the criteria below compare the name
        // with null. A non-numeric templateId makes Long.valueOf throw NumberFormatException,
        // which the constructor catches.
        if(request.getAttribute("templateNameString") != null)
        	templateNameString = (String)request.getAttribute("templateNameString");
        else if(request.getParameter("templateNameString") != null)
        	templateNameString = request.getParameter("templateNameString");
        else if (request.getParameter("templateId")!= null)
        	templateId = Long.valueOf(request.getParameter("templateId"));
        System.out.println("templateNameString : "+templateNameString);
        Table baseTable = new Table("ADSMTemplates");
        Table delegationJoinTable = new Table("ADSMDelegationDetails");
        SelectQueryImpl selectQuery  = new SelectQueryImpl(baseTable);
        // Links ADSMTemplates to ADSMDelegationDetails on TEMPLATE_ID, so each result row pairs
        // the template with one delegation entry.
        Join delegationJoin =  new Join(baseTable,delegationJoinTable,new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"},1);
        selectQuery.addJoin(delegationJoin);
        ArrayList columnList = new ArrayList();
        Column templateID = new Column("ADSMTemplates","TEMPLATE_ID");
        Column templateName = new Column("ADSMTemplates","TEMPLATE_NAME");
        Column delegationID = new Column("ADSMDelegationDetails","DELEGATION_ID");
        Column delegationPath = new Column("ADSMDelegationDetails","DELEGATION_PATH");
        Column securityPrincipal = new Column("ADSMDelegationDetails","SECURITY_PRINCIPAL");
        Column domainName = new Column("ADSMDelegationDetails","DOMAIN_NAME");
        columnList.add(templateID);
        columnList.add(templateName);
        columnList.add(delegationID);
        columnList.add(delegationPath);
        columnList.add(securityPrincipal);
        columnList.add(domainName);
        // getFieldValue finds these columns by name, ignoring case. DOMAIN_NAME must stay selected
        // for SECURITY_PRINCIPAL to resolve.
        selectQuery.addSelectColumns(columnList);
        Criteria criteria;
		// templateId is only set when no name was found, so the value used here is the one that
		// was actually supplied.
		if(templateId != null)
			criteria = new Criteria(templateID,templateId,0);
		else
			criteria = new Criteria(templateName,templateNameString,0);
        selectQuery.setCriteria(criteria);
        SortColumn sortColumn = new SortColumn("ADSMDelegationDetails","DELEGATION_ID",true);
        selectQuery.addSortColumn(sortColumn);
        tableModel = SecurityClientUtil.getTableNavigatorModel(selectQuery);
        // Passes the total record count as the end of the range, so the model covers all matching
        // records. next and getRowCount depend on this.
        tableModel.showRange(tableModel.getStartIndex(),tableModel.getTotalRecordsCount());
        // This is the only place that sets data_available to true. When there are no rows it keeps
        // its default of false.
        if(tableModel.getTotalRecordsCount() > 0) {
            data_available = true;
        } else {
        	System.out.println("No Data available");
        }
        return tableModel;
    }

    /**
     * Used to supply this object as the data source
     */
	public JRDataSource getJRDataSource() {
		return this;
	}

    /**
     * Used to get the value from the field of the table for the ds
     */
	public Object getFieldValue(JRField jRField) throws JRException {
		// Reads the raw value from the current row, then replaces two fields with display text.
		// Every other field passes through unchanged, and a name with no matching column gives
		// null.
		String fieldname = jRField.getName();
		Object value =  getFieldValue(tableModel,fieldname, index);
		if(fieldname.equals("DELEGATION_PATH")){
            String dPath = (String)value;
            // A null path shows as " -- " with spaces, unlike the "--" used for a missing
            // principal.
            if( dPath == null) {
                return  " -- ";
            } else {
                return StrUtil.getNameFromDN(dPath);
            }
        }
		else if(fieldname.equals("SECURITY_PRINCIPAL")){
            String sid = (String)value;
            if(sid == null) {
                return "--";
            } else {
                // The domain is read from the same row index, so the SID is resolved within the
                // domain stored with that delegation.
                String domainName = (String)getFieldValue(tableModel, "DOMAIN_NAME",index);
                return CommonUtil.getNameFromID(sid,domainName,true);
            }
        }
		return value;
    }

    /**
     * Used to get the value from the field of the table model
     * @param tm : TableNavigatorModel
     * @param fieldname
     * @param idx
     * @return
     */
    public Object getFieldValue(TableNavigatorModel tm,String fieldname,int idx){
        // Scans column names in order, ignoring case. The first match wins, and an unknown name
        // returns null rather than raising an error.
        for( int i = 0; i < tm.getColumnCount(); i++ ){
            String colname = tm.getColumnName(i);
            if( colname.equalsIgnoreCase(fieldname)){
                return tm.getValueAt(idx, i);
            }
        }
        return null;
    }

    /**
     * Return the table model
     * @return TableNavigatorModel
     */
    public TableNavigatorModel getTableModel(){
        return tableModel;
    }

	public boolean next()throws JRException{
    	// The cursor advances before the check. With 3 rows, the calls return true at indexes 0, 1
    	// and 2 and false at 3.
    	index++;
    	return (index < tableModel.getRowCount());
    }

    /**
     * DesignFile name
     */
    public String getDesignFileName() {
        // Base name of the design. TemplateDataProvider points its subreport at
        // delegationDetailsReport.jasper in the jasper folder.
        return "delegationDetailsReport";
    }

    /**
     * Returns the number of rows in the table model
     * @return int
     */
    public int getRowCount() {
        return tableModel.getRowCount();
    }

}
