/*
 * Builds a JasperReports data source over role templates joined to their delegation details. A
 * constructor runs getDefaultTableModel, which reads the filter and search JSON from the request,
 * builds and runs the select query, and keeps the resulting TableNavigatorModel in the tableModel
 * field. Jasper then walks the rows with next(), which advances the shared index cursor. It reads
 * each cell through getFieldValue(JRField), which looks the column up by name, formats times and
 * delegation paths, and can emit a running serial number.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.TemplateHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONObject;

/**
 * Report data source listing security role templates together with
 * their delegation details from the ADSMDelegationDetails table.
 **/
public class TemplateListDataProvider extends ReportBaseClass{

    private Logger logger = Logger.getLogger(TemplateListDataProvider.class.getName());
    private TableNavigatorModel tableModel = null;
    /**
     * Row cursor that starts at -1, so the first next() call lands on row 0.
     */
    private int index=-1;
    /**
     * This field is static, so all instances share one bundle, and each constructor replaces it
     * with the bundle for its own request locale.
     */
    public static AdventNetResourceBundle rb = null;
    Locale locale;
    /**
     * Session login id, used to pick the per-user date format for MODIFIED_TIME.
     */
    private Long loginId =0L;
    private boolean showSerialNo = false;
    /**
     * Serial number reported for the current row; next() raises it on every row after the first.
     */
    private int startingSerialNo = 0;

    /**
     * If building the model throws, the error is printed, data_available is set false and
     * tableModel stays null.
     */
    public TemplateListDataProvider(HttpServletRequest request){
	Locale locale=request.getLocale();
	rb=ResourceBundleMgr.getInstance().getBundle(locale);
	loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        try{
	    tableModel = getDefaultTableModel(request);
	}catch(Exception e){
	    this.data_available=false;
	    e.printStackTrace();
	}
    }

    public TemplateListDataProvider(HttpServletRequest request, boolean showSerialNo, int startingSerialNo){
	Locale locale=request.getLocale();
	rb=ResourceBundleMgr.getInstance().getBundle(locale);
	loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        try{
	    tableModel = getDefaultTableModel(request);
	    // These are assigned after the query runs, so if getDefaultTableModel throws, the serial
	    // settings keep their defaults of false and 0.
	    this.showSerialNo=showSerialNo;
	    this.startingSerialNo=startingSerialNo;
	}catch(Exception e){
	    this.data_available=false;
	    e.printStackTrace();
	}
    }

    /**
     * Maps each field key to a fixed sample value of its type, then adds the localized report
     * title and column headings from the bundle.
     */
    public Map getReportParams(){
	HashMap hm= new HashMap();
	hm.put("TEMPLATE_NAME","name");
	hm.put("MODIFIED_TIME",new Long(0L));
	hm.put("TEMPLATE_ID",new Long(0L));
	hm.put("DELEGATION_PATH","path");
	hm.put("DELEGATION_ID",new Long(0L));
	hm.put("title", rb.getString("admp.ad_delegation.view_security_role.export.title"));
	hm.put("colName", rb.getString("admp.ad_delegation.view_security_role.export.col_name"));
	hm.put("colLastModified", rb.getString("admp.ad_delegation.view_security_role.export.col_last_modified"));
	hm.put("colDelegObj", rb.getString("admp.ad_delegation.view_security_role.export.col_delegated_AD_objects"));
	hm.put("appliedToObj", rb.getString("jsp.view_template.applied_to"));
	return hm;
    }

    /**
     * Builds and runs the template query, stores the model in the field as well as returning it,
     * and sets data_available only when the total count is above zero.
     */
    public TableNavigatorModel getDefaultTableModel(HttpServletRequest request)throws Exception{
	Table baseTable = new Table("ADSMTemplates");
	Table joinTable = new Table("ADSMDelegationDetails");
	SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);

	Join join = null;
	//Default join type
	int joinType = 1;
	System.out.println("Join type 1 is "+joinType);
	String filter = null;
	// A request attribute takes precedence over a request parameter of the same name.
	if(request.getAttribute("filter")!= null){
	    filter = (String)request.getAttribute("filter");
	}else{
	    if(request.getParameter("filter")!= null){
		filter = request.getParameter("filter");
	    }
	}

	if(filter !=null){
	    System.out.println("The Filter si "+filter);
	    //change join type to display only delegated role templates
	    if(filter.equals("applied")){
		joinType = 2;
	    }
	}
	System.out.println("Join type 2 is "+joinType);
	// Joins on TEMPLATE_ID; join type 1 is the default and only the "applied" filter switches it
	// to 2.
	join = new Join(baseTable,joinTable, new String[] {"TEMPLATE_ID"},new String[] {"TEMPLATE_ID"}, joinType);
	selectQuery.addJoin(join);

        // Starts from the filter-specific criteria from SecurityClientUtil, which may be null; any
        // search terms are ANDed onto it.
        Criteria templatesCritera = SecurityClientUtil.getDelegatedSecurityRoleTemplateCriteria(filter);

        //Search Option Enabled From WebClient , get SearchText string
        String searchTextStr = (request.getParameter("searchID") != null) ? request.getParameter("searchID") :"{}";
        // searchID holds a JSON object keyed by column name, e.g. {"TEMPLATE_NAME":"adm"}; when
        // the parameter is absent, the empty object adds no search criteria.
        JSONObject searchTextJSON = new JSONObject(searchTextStr);

        String searchColumns[] ={"TEMPLATE_NAME","DESCRIPTION"};
        for(String searchColumn : searchColumns){
            if (searchTextJSON.has(searchColumn)){	//SearchText Available
                String searchText = searchTextJSON.getString(searchColumn);
                // Escaping runs before the wildcard wrapping, so the asterisks added below are not
                // escaped; a null or empty result is skipped.
                searchText = DBUtil.escapeDBWildChars(searchText);
                if(searchText !=null && !searchText.equalsIgnoreCase(""))
                {
                    int len = searchText.length();
                    // Every branch adds asterisks: "adm" becomes "*adm*", "adm*" becomes "adm**",
                    // "*adm" becomes "**adm" and "*adm*" becomes "**adm**".
                    if (searchText.charAt(0) == '*' && searchText.charAt(len-1)=='*'){
                        searchText = "*"+searchText+"*";
                    }else if (searchText.charAt(len-1)=='*'){
                        searchText = searchText + "*";
                    }else if (searchText.charAt(0) == '*'){
                        searchText = "*"+searchText;
                    }else{
                        searchText = "*"+searchText+"*";
                    }

                    if (templatesCritera != null){
                        templatesCritera = templatesCritera.and( new Criteria(Column.getColumn("ADSMTemplates",searchColumn),searchText,2));
                    }
                    else{
                        templatesCritera = new Criteria(Column.getColumn("ADSMTemplates",searchColumn),searchText,2);
                    }
                }
            }
        }

        if(templatesCritera != null){
            selectQuery.setCriteria(templatesCritera);
	}

	// Rows come back ordered by template creation time.
	SortColumn sortColumn = new SortColumn("ADSMTemplates","CREATION_TIME",true);
	selectQuery.addSortColumn(sortColumn);

	// Only these columns can be found by getFieldValue(TableNavigatorModel, ...); DELEGATION_PATH
	// is not among them and is derived from DELEGATION_OBJECT_NAME instead.
	ArrayList columnList = new ArrayList();
	Column templateID = new Column("ADSMTemplates","TEMPLATE_ID");
	Column templateName = new Column("ADSMTemplates","TEMPLATE_NAME");
    	Column modifiedTime = new Column("ADSMTemplates","MODIFIED_TIME");
	Column delegationID = new Column("ADSMDelegationDetails","DELEGATION_ID");
	Column delegationPath = new Column("ADSMDelegationDetails","DELEGATION_OBJECT_NAME");
       	Column delegatedPrincipal = new Column("ADSMDelegationDetails","SECURITY_PRINCIPAL_NAME");
	columnList.add(templateID);
	columnList.add(templateName);
	columnList.add(modifiedTime);
	columnList.add(delegationID);
	columnList.add(delegationPath);
	columnList.add(delegatedPrincipal);
	selectQuery.addSelectColumns(columnList);


	//for the "recent" filter only the first few delegation details are fetched
	if(filter != null && filter.equals("recent")){
	    System.out.println("Setting Range ...");
	    Range range = new Range(1,5);
	    selectQuery.setRange(range);
	}

	tableModel = SecurityClientUtil.getTableNavigatorModel(selectQuery);

	// Sets the model's visible range from its start index up to the total record count, so next()
	// and getRowCount see the rows up to that count.
	tableModel.showRange(tableModel.getStartIndex(),tableModel.getTotalRecordsCount());

	if(tableModel.getTotalRecordsCount()>0L)
	    this.data_available=true;

 	return tableModel;
    }

    public JRDataSource getJRDataSource(){
	return this;
    }

    /**
     * Jasper calls this for each field after next(), so index must already point at a loaded row.
     */
    public Object getFieldValue(JRField jRField)throws JRException{
	String fieldname=jRField.getName();
	Object value=null;
        // serialNo comes from the counter only when enabled; otherwise it falls through to the
        // column lookup, which returns null when no column matches.
        if (fieldname.equalsIgnoreCase("serialNo") && showSerialNo){
          return startingSerialNo+"";
        }
	value =getFieldValue(this.tableModel,fieldname,this.index);
	// MODIFIED_TIME is cast to Long and formatted with the date format configured for loginId.
	if(fieldname.equals("MODIFIED_TIME")){
	    Long longObj = (Long) value;
	    SimpleDateFormat simpleDateFormat = DateTimeUtil.getDateFormat(loginId);
	    return simpleDateFormat.format(longObj);
	}
	// DELEGATION_PATH reads the current row's DELEGATION_OBJECT_NAME and turns it into a display
	// name; a null value prints " -- ", as it does for DELEGATION_OBJECT_NAME itself below.
	if(fieldname.equals("DELEGATION_PATH")){
	    String strObj = (String)getFieldValue(this.tableModel,"DELEGATION_OBJECT_NAME",this.index);
            if(strObj == null) return " -- " ;
            else
                return TemplateHandler.getObjectDisplayName(strObj);
        }
	if(fieldname.equals("DELEGATION_OBJECT_NAME")){
	    String strObj = (String)value;
            if(strObj == null)
                return " -- " ;
        }
	return value;
    }


    /**
     * Scans for the first column whose name matches case-insensitively and returns null when none
     * does. Only an exact "TEMPLATE_NAME" match treats the stored value as a bundle key and
     * returns its localized text.
     */
    public Object getFieldValue(TableNavigatorModel tm, String fieldname, int idx){
	for(int i=0;i<tm.getColumnCount();i++){
	    String colname=tm.getColumnName(i);
	    if(colname.equalsIgnoreCase(fieldname)){
		if(fieldname.equals("TEMPLATE_NAME")){
		    return rb.getString((String)tm.getValueAt(idx,i));
		}else{
		    return tm.getValueAt(idx,i);
		}
	    }
	}
	return null;
    }

    public TableNavigatorModel getTableModel(){
	return this.tableModel;
    }

    /**
     * Advances the cursor and reports whether it is still inside the loaded rows. With
     * startingSerialNo 11, rows 0, 1 and 2 report 11, 12 and 13. With zero rows, the first call
     * returns false.
     */
    public boolean next() throws JRException{
	index++;
	if (index != 0){
	  startingSerialNo++;
	}
	return index < tableModel.getRowCount();
    }

    /**
     * Name of the report design paired with this data source.
     */
    public String getDesignFileName(){
	return "templateListReport";
    }


    public int getRowCount(){
	return this.tableModel.getRowCount();
    }


}
