/*
 * Holds one report's filter configuration (report id, component, export options, inputs, selected
 * and available columns, sort column and column filters) and turns it into database criteria,
 * search query builders, readable criteria text and JSON. An instance is either parsed from a JSON
 * string and read with init(), or filled from persistence by one of the other init variants for
 * scheduled, automation, dashboard, risk, custom and AD explorer reports. Most variants set
 * reportId first, then load inputs, columns and filters, and finish with initTotalReportColumns,
 * which merges the selected columns with the columns the filters use. Member-of filters share
 * state between calls: getColumnFilterCriteria sets the andMemberOf fields through formCriteria,
 * and getQueryForNotMemberOf later turns each stored AND criterion into its own join, so the first
 * must run before the second on the same instance.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportInputsAPI;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInputUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited JSON map and the typed fields are kept apart: init() copies values from the map
 * into the fields, while serializeToJsonObject builds a new JSONObject from the fields and leaves
 * the inherited map unchanged.
 */
public class ReportFilterConfig extends JSONObject {
	
	static Logger reportLogger = Logger.getLogger("ReportLogger");
    Integer reportId = 0;
	/**
	 * Stays -1 unless init() reads a componentId key or initComponent finds a matching component
	 * row.
	 */
	Long componentId = -1l;
	String reportName = "";
	String reportFileName = "";
	Long scheduleId = 0l;
	/**
	 * Defaults to 1, and init() passes this value to getViewColumn, so call setLoginId before
	 * init() for the columns of another user.
	 */
	Long loginId = 1l;
	Long automationId = 0l;
	Long dashboarReportMapping = 0l;
    Long reportMappingID = 0l;
	/**
	 * Only setGenerationType changes this value from its default of 10.
	 */
	Integer generationType = 10;
	/**
	 * Keeps -1 when no ADSMScheduleReportsMapping row matches, and that value is still used as the
	 * key when inputs, columns and filters are loaded.
	 */
	Long schedulerValuesMapping = -1L;
	boolean isDomainSpecificField = false;
	boolean showLogo = true;
	boolean showSerialNumber = true;
    /**
     * JSON without a showHyphen key leaves hyphens on; the scheduled path takes the value from the
     * SHOW_HYPHEN column.
     */
    boolean showHyphen = true;
	/**
	 * Read from exportRowLimit in JSON or from ROW_LIMIT_IN_EXPORT_FILE, and compared with
	 * equals() in equals(), so it must not be null there.
	 */
	Long exportRowLimit = 0L;
	String domainSpecificDataProviderClass = "";
	/**
	 * Stays -1 until setInitialTimeForRegenerateReport sets it.
	 */
	Long initialTimeForRegenerateReport = -1l;
	
	ArrayList <AdmpInput> inputList = new ArrayList<AdmpInput>();
	/**
	 * Only the JSON path fills this list, with COLUMN_ID, COLUMN_NAME and SORT_BY keys holding the
	 * raw JSON values.
	 */
	ArrayList<Properties> selectedColumnsList = new ArrayList<Properties>();
	/**
	 * Attribute properties (ATTRIB_ID, ATTRIB_DISP_NAME, IS_SORT) loaded from persistence; when
	 * non-empty they take precedence over selectedColumnsList in initTotalReportColumns and are
	 * what serialization writes as selectedColumns.
	 */
	ArrayList<Properties> selectedColumnsPropList = new ArrayList<Properties>();
	/**
	 * Filled only as a side effect of getAvailableColumnsJSONArray, so it stays empty until the
	 * config has been serialized with a non-empty selectedColumnsPropList.
	 */
	ArrayList<Properties> availableColumnsList = new ArrayList<Properties>();
	/**
	 * Accumulates attribute properties from the selected columns plus any filter-only columns;
	 * nothing in this class clears it, so each init call appends to it.
	 */
	ArrayList<Properties> totalAttributeList = new ArrayList<Properties>();
	/**
	 * Holds columnID (an Integer, -1 when no default column exists) and sortBy;
	 * getSelectedColumnsJSONArray casts columnID to Integer.
	 */
	Properties sortColumnProp = new Properties();
	/**
	 * List order matters: it drives the operator folding in the criteria builders and the
	 * table-alias index used for member-of filters.
	 */
	ArrayList<ColumnFilter> columnFilterList = new ArrayList<ColumnFilter>();
	
    /**
     * Set once any AND member-of filter has produced criteria; nothing in this class resets it,
     * and getQueryForNotMemberOf reads it to add the extra joins.
     */
    Boolean andMemberOfExists = false;
    /**
     * Raised by getCriteriaForMemberOf for one filter and lowered by getColumnFilterCriteria as
     * soon as that filter's criteria have been moved aside.
     */
    Boolean andMemberOfToggle = false;
    /**
     * Holds the criteria kept aside for AND member-of filters, in filter order; each one refers to
     * the alias memberOfN that was current when it was built.
     */
    ArrayList andMemberOfCriteria = new ArrayList(); 
    /**
     * Increments once per AND member-of criterion to give aliases memberOf1, memberOf2 and so on;
     * getQueryForNotMemberOf numbers its derived tables from 1 in list order, so the two line up
     * when this counter starts at 0.
     */
    int andMemberOfCount = 0;

    /**
     * Read from the viewType key or the EXPORT_DATA_VIEW column, and compared with Objects.equals
     * in equals().
     */
    String viewType = "";
    
    /**
     * Null until setRb or initForCustomReport sets it; serialization and initReportColumnFilters
     * use it to look up labels and filter inputs.
     */
    AdventNetResourceBundle rb = null;
	
    public ReportFilterConfig() {
    	super();
    }
	
    /**
     * Parses the string into the inherited JSON map only; the typed fields keep their defaults
     * until init() copies the values across.
     */
    public ReportFilterConfig(String jsonString) throws JSONException {
    	super(jsonString);
    }
    
	/**
	 * Copies the parsed JSON into the fields. reportId, componentId, showLogo, showSerialNumber,
	 * exportRowLimit and isDomainSpecificField are read with getters that throw when the key is
	 * missing; any exception is printed and the fields not yet reached keep their earlier values.
	 * After parsing, the view columns for the current loginId are loaded and the total attribute
	 * list is rebuilt.
	 */
	public void init() {
		try {
			this.reportId = this.getInt("reportId");
            this.componentId = this.getLong("componentId");
            // The domainSpecificDataProviderClass key wins over
            // domainSpecificDataProviderClassName; serializeToJsonObject writes the second name,
            // so JSON produced by this class still reads back.
            if(this.has("domainSpecificDataProviderClass")){
            	this.domainSpecificDataProviderClass = this.getString("domainSpecificDataProviderClass");
            }else if(this.has("domainSpecificDataProviderClassName")){
            	this.domainSpecificDataProviderClass = this.getString("domainSpecificDataProviderClassName");
            }
            if(this.has("reportFileName")) {
                // The file name goes through CommonUtil.replaceFolderSplChars before it is stored,
                // so getReportFileName may differ from the raw JSON value.
                this.reportFileName = CommonUtil.replaceFolderSplChars(this.getString("reportFileName"));
            }
            this.showLogo = this.getBoolean("showLogo");
            this.showSerialNumber = this.getBoolean("showSerialNumber");
            if(this.has("showHyphen")){
                this.showHyphen = this.getBoolean("showHyphen");
            }else {
                this.showHyphen = true;
            }
            this.exportRowLimit = this.getLong("exportRowLimit");
            this.isDomainSpecificField = this.getBoolean("isDomainSpecificField");
            
            // Each list is replaced before parsing, so calling init() twice does not duplicate
            // inputs, selected columns or filters.
            this.inputList = new ArrayList<AdmpInput>();
            if(this.has("fieldValues")){
                JSONArray inputJson = this.getJSONArray("fieldValues");
                for (int i = 0; i < inputJson.length(); i++) {
                    AdmpInput admpInput = new AdmpInput(inputJson.getJSONObject(i));
                    this.inputList.add(admpInput);
                }
            }
            this.selectedColumnsList = new ArrayList<Properties>();
            if(this.has("selectedColumns")){
            	 JSONArray selectedColumns = this.getJSONArray("selectedColumns");
                 for(int j = 0; j < selectedColumns.length(); j++) {
                     JSONObject selectedColumn = selectedColumns.getJSONObject(j);
                     int columnId = selectedColumn.getInt("columnID");
                     // Entries whose columnID is 1047 are left out, so they never reach
                     // selectedColumnsList, the total attribute list or the equality check.
                     if(columnId != 1047) {
                         Properties selectedColumnProps = new Properties();
                         selectedColumnProps.put("COLUMN_ID", selectedColumn.get("columnID"));
                         selectedColumnProps.put("COLUMN_NAME", selectedColumn.get("columnName"));
                         // SORT_BY keeps the JSON value as is; equals() compares it with
                         // Object.equals, so "asc" and a Boolean false count as different values.
                         selectedColumnProps.put("SORT_BY", selectedColumn.get("sortBy"));
                         this.selectedColumnsList.add(selectedColumnProps);
                     }
                 }
            }
            this.columnFilterList = new ArrayList<ColumnFilter>();
			// conditionFilters takes priority when both keys exist; columnFilterList is the key
			// that serializeToJsonObject writes.
			if(this.has("conditionFilters") || this.has("columnFilterList")){
				  JSONArray inputJson = this.optJSONArray("conditionFilters");
                if(inputJson == null) {
                    inputJson = this.getJSONArray("columnFilterList");
                }
				 for (int i = 0; i < inputJson.length(); i++) {
	            	 ColumnFilter columnFilter = new ColumnFilter();
	            	 columnFilter.init(inputJson.getJSONObject(i));
	            	 this.columnFilterList.add(columnFilter);
				 }
            }
            if(this.has("viewType")) {
                this.viewType = this.getString("viewType");
            }
			// Loaded after the JSON fields, so a non-empty view-column list makes
			// initTotalReportColumns ignore the JSON selectedColumns when it builds the total
			// attribute list.
			this.selectedColumnsPropList = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
            this.initTotalReportColumns();
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
		
	/**
	 * Sets up an automation report: the component comes from the workflow category table and the
	 * columns from AutomationUtil, while inputs and column filters are loaded through the schedule
	 * mapping row for this schedule and report.
	 */
	public void init(Integer reportId, Integer categoryId, Long scheduleId) {
		this.reportId = reportId;
		this.scheduleId = scheduleId;
		initComponent(reportId, categoryId);
		
		Long licVal = 1l;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), reportId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", criteria);
			// With no mapping row, schedulerValuesMapping keeps its current value (-1 by default)
			// and the loads below still run with it.
			if(!dataObj.isEmpty()) {
				Row r = dataObj.getRow("ADSMScheduleReportsMapping");
				this.schedulerValuesMapping = (Long)r.get("SCHEDULER_VALUES_MAPPING");
			}
			
			// Order matters: inputs and filters both depend on the schedulerValuesMapping found
			// above, and initTotalReportColumns must come last because it reads both the columns
			// and the filters.
			this.initReportInputs(reportId, this.schedulerValuesMapping);
			this.initAutomationColumns(categoryId);
			this.initReportColumnFilters(this.schedulerValuesMapping);
            this.initTotalReportColumns();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Uses the inputs supplied by the caller and loads no column filters or component.
     * schedulerValuesMapping is not looked up here, so the current field value (-1 unless set
     * earlier) is used; a non-null scheduleId loads stored columns and sort, while null falls back
     * to the user's view columns.
     */
    public void initForACC(Integer reportId, Long scheduleId, Long loginId, ArrayList<AdmpInput> inputList) {
        this.reportId = reportId;
        this.scheduleId = scheduleId;
        this.loginId = loginId;
        this.inputList = inputList;
        this.initReportColumns(this.schedulerValuesMapping, scheduleId, loginId);
        this.initTotalReportColumns();
    }
	
	/**
	 * Sets up a scheduled report: the file name and component come first, then the mapping row
	 * gives the export options and the schedulerValuesMapping key that inputs, columns and filters
	 * are loaded with.
	 */
	public void init(Integer reportId, Long scheduleId, Long loginId) {
		this.reportId = reportId;
		this.scheduleId = scheduleId;
        this.loginId = loginId;
        reportFileName = SchedulerInputsHandler.getReportFileName(scheduleId, reportId);
		initComponent(reportId);
		
		Long licVal = 1l;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), reportId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", criteria);
			if(!dataObj.isEmpty()) {
				Row r = dataObj.getRow("ADSMScheduleReportsMapping");
				this.schedulerValuesMapping = (Long)r.get("SCHEDULER_VALUES_MAPPING");
                // The export options from the mapping row replace the defaults; without a row the
                // defaults of true, true, true, 0 and "" stay in place.
                this.showLogo = (Boolean)r.get("SHOW_LOGO");
                this.showSerialNumber = (Boolean)r.get("SHOW_SERIAL_NUMBER");
                this.showHyphen = (Boolean)r.get("SHOW_HYPHEN");
                this.exportRowLimit = (Long)r.get("ROW_LIMIT_IN_EXPORT_FILE");
                this.viewType = (String)r.get("EXPORT_DATA_VIEW");
			}
			
			this.initReportInputs(reportId, this.schedulerValuesMapping);
			// initReportColumns reads this.loginId on the scheduled path, which was set above to
			// the same value passed here.
			this.initReportColumns(this.schedulerValuesMapping,scheduleId,loginId);
			this.initReportColumnFilters(this.schedulerValuesMapping);
			this.initTotalReportColumns();
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	/**
	 * Adds every attribute list in the explorer view table for the given key to
	 * totalAttributeList. The lists are appended, not replaced, and their order follows the
	 * Hashtable's key enumeration, which has no defined order.
	 */
	public void initForAdExplorer(String columnsFor){
		 try{
			 Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes(columnsFor);
			 ArrayList viewlist = new ArrayList();
			 for(Enumeration e = hash.keys(); e.hasMoreElements();) {
	             Integer key = (Integer) e.nextElement();
	             totalAttributeList.addAll((ArrayList)hash.get(key)); 
			 }
			 }catch(Exception e){
				 e.printStackTrace();
			 }
	}
	 private void initAutomationColumns(Integer categoryId) {
		 this.selectedColumnsPropList = AutomationUtil.getAutomationReportColumnList(categoryId);
	 }
	
    /**
     * Builds reportColumns from the ATTRIB_ID of each selected property, or from the parsed
     * COLUMN_IDs when no properties exist, and then adds the properties of filter attributes not
     * already present. Example: selected columns 5 and 7 with filters on 7 and 9 add the
     * properties for 5 and 7, then only those for 9.
     */
    private void initTotalReportColumns() {
        ArrayList reportColumns = new ArrayList();
        ArrayList filterColumns = new ArrayList();
        if((this.selectedColumnsPropList != null) && (this.selectedColumnsPropList.size() > 0)) { 
            // Appends to whatever totalAttributeList already holds.
            this.totalAttributeList.addAll(this.selectedColumnsPropList);
             for(Properties prop : this.selectedColumnsPropList) {
                 reportColumns.add(prop.get("ATTRIB_ID"));
             }
        }else if((this.selectedColumnsList != null) && (this.selectedColumnsList.size() > 0)) {
            for(Properties prop: this.selectedColumnsList) {
				// COLUMN_ID may be a String or a number here. The JSON path in init() stores whatever
				// type the JSON holds.
				reportColumns.add(Integer.valueOf(prop.get("COLUMN_ID").toString()));
			}
            this.totalAttributeList.addAll(ReportAttributeHandler.getInstance().getAttributeProps(reportColumns));
        }
        for(ColumnFilter columnFilter : this.columnFilterList) {
            // reportColumns holds Integer values in both branches, so an Integer attribId matches
            // by value; an attribute used by several filters is added once per filter.
            if(!reportColumns.contains(columnFilter.getAttribId())) {
                filterColumns.add(columnFilter.getAttribId());
            }
        }
         if(!filterColumns.isEmpty()){
             ArrayList filterColumnProps = ReportAttributeHandler.getInstance().getAttributeProps(filterColumns);
             this.totalAttributeList.addAll(filterColumnProps);
         }
    }
	
    /**
     * Loads dashboard inputs for the mapping and the user's view columns, then picks the report's
     * default sort column in ascending order; no column filters are loaded.
     */
    public void initForDashboard(Integer reportId, Long loginId, Long dashboarReportMapping) {
		this.reportId = reportId;
        this.dashboarReportMapping = dashboarReportMapping;
        this.initComponent(reportId);
        
        try {
            this.inputList = ReportInputsAPI.getDashboardReportInputsList(dashboarReportMapping);
            this.initDashboardReportColumns(loginId, dashboarReportMapping, false);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
	
    /**
     * The inputs come from the risk assessment helper for the domain and user; columns load with a
     * null dashboard mapping. loginId is stored after the columns load, which receive loginId
     * directly.
     */
    public void initForRiskReport(Long riskId, Integer reportId,String domainName, Long loginId) {
		this.reportId = reportId;
        
        try {
            this.inputList = RiskReportInputUtil.getReportInputsList(riskId, domainName, reportId, loginId);
            
            this.initDashboardReportColumns(loginId, null, false);
                this.loginId = loginId;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Passes null fieldValues, so an unsaved report (mapping 0) starts with no inputs.
	 */
	public void initForCustomReport(Integer crReportId, Long reportMappingID, AdventNetResourceBundle rb){

            this.initForCustomReport(crReportId, reportMappingID, null, rb);
        }
    
    /**
     * A non-zero reportMappingID loads the saved inputs; 0 builds them from fieldValues instead,
     * and a null fieldValues leaves the list empty. Only rb, reportId, reportMappingID and
     * inputList are set; columns and filters are left alone.
     */
    public void initForCustomReport(Integer crReportId, Long reportMappingID, JSONArray fieldValues, AdventNetResourceBundle rb){
            this.rb = rb;
            this.reportId = crReportId;
            this.reportMappingID = reportMappingID;
        try{
            if(reportMappingID != 0) {
                this.inputList = ReportInputsAPI.getCustomReportInputList(reportMappingID);
            }else{
                this.inputList = new ArrayList<AdmpInput>();
                if(fieldValues!=null) {
                    for (int i = 0; i < fieldValues.length(); i++) {
                        AdmpInput admpInput = new AdmpInput(fieldValues.getJSONObject(i));
                        this.inputList.add(admpInput);
                    }
                }
            }


        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
	
	/**
	 * When isMinimal is true the current selectedColumnsPropList is kept. Either way the sort
	 * property is overwritten with the report's default column (or -1 when none) and "asc".
	 */
	private void initDashboardReportColumns(Long loginId, Long dashboardReportMapping, Boolean isMinimal) {
        if(!isMinimal){
            this.selectedColumnsPropList = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
        }
        Integer columnID = ReportAttributesUtil.getDefaultSortingProp(reportId,this.selectedColumnsPropList);
        if(columnID == null){
            columnID = -1;
        }
        this.sortColumnProp.put("columnID", columnID);
        this.sortColumnProp.put("sortBy","asc");
    }
	
	/**
	 * Reads the first workflow row for the report and subcategory; with no row, componentId, the
	 * provider class and the domain-specific flag keep their current values.
	 */
	private void initComponent(Integer reportId, Integer categoryId) {
		try {
			DataObject dataObject = null;
			Criteria criteria = null;
			Row row = null;

            criteria = new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports", "REPORT_ID"), reportId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports", "SUB_CATEGORY"), categoryId, 0));
            dataObject = CommonUtil.getPersistence().get("ADSMWorkFlowCategoryReports", criteria);
			if(!dataObject.isEmpty()) {
                row = dataObject.getFirstRow("ADSMWorkFlowCategoryReports");
				this.componentId = (Long)row.get("COMPONENT_ID");
				this.domainSpecificDataProviderClass = (String)row.get("DOMAIN_SPECIFIC_DP_CLASS");
		        this.isDomainSpecificField = (Boolean)row.get("IS_DOMAIN_SPECIFIC_FIELD");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    
    /**
     * Same as the category variant, but looks the report up in the schedule component table by
     * report id alone.
     */
    private void initComponent(Integer reportId){
    	try{
    		DataObject dataObject = null;
    		Criteria criteria = null;
    		Row row = null;
         
    		criteria = new Criteria(Column.getColumn("ADSMScheduleReportComponent", "REPORT_ID"), reportId, 0);
    		dataObject = CommonUtil.getPersistence().get("ADSMScheduleReportComponent", criteria);
				if(!dataObject.isEmpty()) {
					row = dataObject.getFirstRow("ADSMScheduleReportComponent");
					this.componentId = (Long)row.get("COMPONENT_ID");
					this.domainSpecificDataProviderClass = (String)row.get("DOMAIN_SPECIFIC_DP_CLASS");
			        this.isDomainSpecificField = (Boolean)row.get("IS_DOMAIN_SPECIFIC_FIELD");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	}
    	
	private void initReportInputs(Integer reportId, Long schedulerValuesMapping) {
		this.inputList =  ReportInputsAPI.getReportInputsList(reportId, schedulerValuesMapping);
	}
	
	/**
	 * With a scheduleId, the stored columns for the current loginId field and the stored sort
	 * column are used. Without one, the user's view columns are loaded, and reports 957 and 951
	 * use the index-field columns for "NTFS" instead. A missing sort falls back to the default
	 * column (or -1) in ascending order.
	 */
	private void initReportColumns(Long schedulerValuesMapping, Long scheduleId,Long loginId) {
		if(scheduleId != null){
			this.selectedColumnsPropList = ReportInputsAPI.getReportColumnsProp(reportId,this.loginId, schedulerValuesMapping);
			this.sortColumnProp = ReportInputsAPI.getReportSortColumn(schedulerValuesMapping);
		}else {
			if(reportId.intValue() != 957 && reportId.intValue() != 951){
				this.selectedColumnsPropList = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
			}else{
				this.selectedColumnsPropList = ReportAttributeHandler.getInstance().getViewIndexFieldColumns(reportId,"NTFS",loginId);
			}
		}
		if(this.sortColumnProp.isEmpty()){
			Integer columnID = ReportAttributesUtil.getDefaultSortingProp(reportId,this.selectedColumnsPropList);
			if(columnID == null){
				columnID = -1;
			}
			this.sortColumnProp.put("columnID", columnID);
			this.sortColumnProp.put("sortBy","asc");
		}
	}
    
	/**
	 * Loads stored filter rows for the mapping in ascending PROCESSING_ORDER and appends a
	 * ColumnFilter for each to the list. Each filter's inputs are fetched with the rb held by this
	 * instance at that moment.
	 */
	private void initReportColumnFilters(Long schedulerValuesMapping) {
		try {
	        SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduleReportCFRowDetails"));
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        query.setCriteria(new Criteria(Column.getColumn("ScheduleReportCFRowDetails", "SCHEDULER_VALUES_MAPPING"), schedulerValuesMapping, 0));
	        query.addSortColumn(new SortColumn(Column.getColumn("ScheduleReportCFRowDetails", "PROCESSING_ORDER"), true));
	        DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
                 Iterator iterator = dataObject.getRows("ScheduleReportCFRowDetails");
                 // Processing orders are renumbered 1, 2, 3 in sorted order, so stored values 3, 7
                 // and 9 become 1, 2 and 3.
                 Integer processingOrder = 1;
                 while (iterator.hasNext()) {
                     Row row = (Row)iterator.next();
                     Long cfDetailsId = (Long)row.get("COLUMN_FILTER_DETAILS_ID");
                     Integer attribId = (Integer)row.get("COLUMN_ID");
                     Integer matchingCriteriaId = (Integer)row.get("MATCH_CRITERIA_ID");
                     String processMatchCriteria = (String)row.get("PROCESS_MATCH_CRITERIA");
                     Integer processingLevel = (Integer)row.get("PROCESSING_LEVEL");
                     // Rows without a processing level are treated as level 1.
                     if (processingLevel == null) {
                         processingLevel = 1;
                     }
                     ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(cfDetailsId, rb);
                     ColumnFilter columnFilter = new ColumnFilter(cfDetailsId, attribId, matchingCriteriaId, processingOrder, processingLevel, processMatchCriteria, inputList, 0);
                     this.columnFilterList.add(columnFilter);
                     processingOrder++;
                 }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Folds the filters' search queries left to right, using each later filter's own
     * processMatchCriteria as the operator: A, B (or), C (and) gives ((A OR B) AND C). Filters
     * that return a null builder are skipped, and the first filter's operator is never used.
     * Returns null when no filter yields a builder or when an exception is thrown before any
     * builder is set.
     */
    public ESQueryBuilder getColFilterQueryBuilder(String domainName, Long loginId, AdventNetResourceBundle rb) {
        ESQueryBuilder queryBuilder = null;
        try {
            int index = 0;
			for(ColumnFilter columnFilter : this.columnFilterList) {
                ESQueryBuilder colFilterQueryBuilder = columnFilter.getESQueryBuilder(domainName, loginId, rb);
                if(index != 0 && queryBuilder != null && colFilterQueryBuilder != null) {
                    if(columnFilter.getProcessMatchCriteria().equalsIgnoreCase("or")) {
                        queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colFilterQueryBuilder, "OR");
                    }
                    else {
                        queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colFilterQueryBuilder, "AND");
                    }
                }
                else if(colFilterQueryBuilder != null) {
                    queryBuilder = colFilterQueryBuilder;
                }
                index++;
             }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return queryBuilder;
    }
	
	/**
	 * Uses the level-based evaluation, not the old left-to-right folding.
	 */
	public Criteria getColumnFilterCriteria(ArrayList tableNames, String domainName, Long loginId, Integer reportId, Row r, Long generationId, AdventNetResourceBundle rb) {
		return this.getColumnFilterCriteria(tableNames, domainName, loginId, reportId, r, generationId, false, rb);
    }
	/**
	 * Builds one criterion per filter through formCriteria. In the old flow they are folded left
	 * to right with each later filter's AND/OR; otherwise the criteria, their processing levels
	 * and their AND/OR words are kept in parallel lists, which CriteriaBuilderUtil turns into a
	 * grouping pattern and evaluates. An exception in the loop is printed, and whatever was
	 * collected up to that point is still evaluated in the new flow.
	 */
	public Criteria getColumnFilterCriteria(ArrayList tableNames, String domainName, Long loginId, Integer reportId, Row r, Long generationId, Boolean isOldFlowCriteriaGen,AdventNetResourceBundle rb) {
		Criteria criteria = null;
        ArrayList<Integer> processingLevels = new ArrayList<Integer>();
        ArrayList<String> processMatchCriteria = new ArrayList<String>();
        ArrayList<Criteria> criteriaList = new ArrayList<Criteria>();
        try{
               int index = 0;
			   for(ColumnFilter columnFilter : this.columnFilterList) {
                   Criteria crit = this.formCriteria(columnFilter,index,tableNames,domainName,loginId,reportId,r,generationId,rb);
                   if((this.andMemberOfExists) && (this.andMemberOfToggle)) {   // AND member-of criteria are kept aside and joined later as separate tables
                       this.andMemberOfCriteria.add(crit);
                       // The slot keeps its position as null, so criteriaList stays aligned with
                       // processingLevels and processMatchCriteria, and the moved criterion is
                       // joined later by getQueryForNotMemberOf.
                       crit = null;
                       // Lowering the toggle here keeps the next filter's criterion from being
                       // diverted too.
                       this.andMemberOfToggle = false;
                    }
                   if(isOldFlowCriteriaGen){
                       if((index != 0) && (criteria != null)) {
                           if(columnFilter.getProcessMatchCriteria().equalsIgnoreCase("or")) {
                               criteria = criteria.or(crit);
                           }
                           else {
                               criteria = criteria.and(crit);
                           }
                       }
                       else {
                           criteria=crit;
                       }
                   } else {
                       // All three lists grow together, one entry per filter, so the evaluator can
                       // pair position i across them.
                       criteriaList.add(crit);
                       processingLevels.add(columnFilter.getProcessingLevel());
                       processMatchCriteria.add(columnFilter.getProcessMatchCriteria());
                   }
                   index++;
               }
         }catch(Exception ex){
        	 ex.printStackTrace();
         }
        if(isOldFlowCriteriaGen == false) {
            String criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels, processMatchCriteria);
            criteria = CriteriaBuilderUtil.evaluateCriteriaFilters(criteriaString, criteriaList);
        }
		return criteria;
	}
    /**
     * Uses the filter's own criteria unless its attribute is 3014, 1021, 2012 or 10011 and its
     * match criteria id is 1, 2, 3 or 6. Of those, id 3 compares BACKLINK_OBJECT_ID with null on a
     * table aliased with criteriaOrderCount (index 2 gives ADSMLinkedAttrMemberDetails2), which
     * matches the derived table that getQueryForNotMemberOf names with the same list index; ids 1,
     * 2 and 6 go to getCriteriaForMemberOf in form mode.
     */
    public Criteria formCriteria(ColumnFilter columnFilter,int criteriaOrderCount,ArrayList tableNames,String domainName,Long loginId,Integer reportId,Row r,Long generationId,AdventNetResourceBundle rb){
        Criteria crit = null;
        StringBuilder memberOfTable = new StringBuilder();
        if(!((columnFilter.getAttribId().equals(3014))||(columnFilter.getAttribId().equals(1021))||(columnFilter.getAttribId().equals(2012))||(columnFilter.getAttribId().equals(10011)))||(!((columnFilter.getMatchCriteriaId()==1) || (columnFilter.getMatchCriteriaId()==3)|| (columnFilter.getMatchCriteriaId()==2) || (columnFilter.getMatchCriteriaId()==6)))){
            crit = columnFilter.getCriteria(tableNames, domainName, loginId, rb,reportId);
        }else{
            if((columnFilter.getMatchCriteriaId()==3)){
                String tableName = "ADSMLinkedAttrMemberDetails";
                tableName = tableName+criteriaOrderCount;
                crit = new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"),null, 0);
            }else{                    
                crit = getCriteriaForMemberOf(columnFilter,memberOfTable,true);
            }
        }
        return crit;
    }
    
    /**
     * Adds joins to the caller's query for member-of filters. For match criteria 3, a derived
     * table of matching BACKLINK_OBJECT_IDs is joined on tableKey under an index-suffixed name;
     * for other match criteria, one plain join on ADSMLinkedAttrMemberDetails is added. Each
     * stored AND member-of criterion then gets its own aliased derived table joined on UNIQUE_ID,
     * so getColumnFilterCriteria must have run first.
     */
    public void getQueryForNotMemberOf(SelectQuery query,String tableName,String tableKey){
		ArrayList<ColumnFilter> columnFilterList = this.getcolumnFilterList();
        SelectQuery memberOfQuery = null;
		int index = 0;
		try {
	        	for(ColumnFilter columnFilter : columnFilterList) {
	                // The index below counts every filter, not just member-of ones, so derived
	                // table names follow the same positions that formCriteria used.
	                if((columnFilter.getAttribId().equals(3014))||(columnFilter.getAttribId().equals(1021))||(columnFilter.getAttribId().equals(2012))||(columnFilter.getAttribId().equals(10011))){
	                    if(columnFilter.getMatchCriteriaId()==3){
	                    	StringBuilder memberOfTableName = new StringBuilder();
	                    	// Form mode is off here, so no AND flags change and the criteria use
	                    	// the plain table name, which is the base table of the derived query.
	                    	Criteria columnForCriteria = getCriteriaForMemberOf(columnFilter,memberOfTableName,false);
	                    	String memberOfTableNameAsString = memberOfTableName.toString();
	                    	memberOfQuery = new SelectQueryImpl(Table.getTable(memberOfTableNameAsString));
	    	                memberOfQuery.addSelectColumn(Column.getColumn(memberOfTableNameAsString,"BACKLINK_OBJECT_ID"));
	    	                if(columnForCriteria!=null){
	    	                	memberOfQuery.setCriteria(columnForCriteria);
	    	                }
	    	                // The suffix is added after the inner query is built: the inner query
	    	                // reads the plain table, and the outer alias gets the index.
	    	                memberOfTableNameAsString = memberOfTableNameAsString+index;
	    	                DerivedTable groupMembersTable = new DerivedTable(memberOfTableNameAsString,memberOfQuery);
	    	                query.addJoin(new Join(Table.getTable(tableName), groupMembersTable, new String[]{tableKey}, new String[]{"BACKLINK_OBJECT_ID"}, 1));
	                    }else{
	                    	 Join join = new Join(Table.getTable(tableName), Table.getTable("ADSMLinkedAttrMemberDetails"), new String[]{tableKey}, new String[]{"BACKLINK_OBJECT_ID"}, 1);  
                             // Checking the existing joins keeps several member-of filters from
                             // adding the same plain join more than once.
                             if(!query.getJoins().contains(join)){
                            	 query.addJoin(join);
                             }
	                    }
	                }
	                index ++;
	        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(this.andMemberOfExists){        //each AND member-of criteria gets its own derived table joined to the query
        	Criteria criteria = null;
        	// Starts at 1 to match the aliases memberOf1, memberOf2 and so on produced by
        	// getCriteriaForMemberOf.
        	int count = 1;
        	for(int i = 0 ; i < this.andMemberOfCriteria.size() ; i++){
        		Criteria crit = (Criteria)this.andMemberOfCriteria.get(i); 
        		String tableName_ = "ADSMLinkedAttrMemberDetails";
				String tableAlias = "memberOf" + count;
				count++;
           		// Each derived table uses its own alias, so several AND member-of conditions can
           		// be applied through separate joins in the same query.
           		Table table = Table.getTable(tableName_, tableAlias);
                SelectQuery memberOfQuery_ = new SelectQueryImpl(table);
                memberOfQuery_.addSelectColumn(Column.getColumn(tableAlias, "BACKLINK_OBJECT_ID"));
                memberOfQuery_.setCriteria(crit);
                DerivedTable derivedMemberOfTable = new DerivedTable(tableAlias, memberOfQuery_);
                query.addJoin(new Join(Table.getTable(tableName), derivedMemberOfTable, new String[]{"UNIQUE_ID"}, new String[]{"BACKLINK_OBJECT_ID"}, 2));
        	}
        }
    }
    
    /**
     * Works from the filter's last input only, since the loop overwrites name and value on each
     * pass. A value starting with "{" that differs from the name is looked up as a group GUID in
     * ObjectUVHCache; otherwise groups are matched by GROUP_NAME using the input name. The
     * matching group ids become a FRONTLINK_OBJECT_ID criterion, aliased per AND filter in form
     * mode. The base table name is appended to the caller's builder.
     */
    public Criteria getCriteriaForMemberOf(ColumnFilter columnFilter,StringBuilder tableName, boolean isFormCriteria){
    	String columnForCriteria = null;
		String variable_name = null;
		String inputValue = null;
		Long uvhID = null;

		ArrayList<AdmpInput> admpInputList = columnFilter.getAdmpInputList();
		for(int i = 0 ; i < admpInputList.size() ; i++){
			AdmpInput admpInput = admpInputList.get(i);
			inputValue = admpInput.getValue();
			variable_name = admpInput.getName();
		}

		if(inputValue.startsWith("{")){
			if(!Objects.equals(variable_name, inputValue)){     //a value equal to the name is a name in braces, not a GUID
				uvhID = ObjectUVHCache.getInstance().getGroupUVH(inputValue);
				columnForCriteria = "OBJECT_GUID";
			}
		}
		// Also reached when a brace-prefixed value equals the name, so matching falls back to the
		// group name.
		if(columnForCriteria == null){
			columnForCriteria = "GROUP_NAME";
			inputValue = variable_name;
		}
		// For match criteria other than 1, 3 and 6, the value is escaped and wrapped in asterisks,
		// so a name Sales with id 2 is sent as *Sales* using comparator 12.
		if(columnFilter.getMatchCriteriaId() != 1 && columnFilter.getMatchCriteriaId() != 3 && columnFilter.getMatchCriteriaId() != 6 && !inputValue.equals("")){
			inputValue = EscapeUtil.getEscapedString(inputValue);
			inputValue = "*" + inputValue + "*";
		}
		tableName.append("ADSMLinkedAttrMemberDetails");

		ArrayList<Long> uvhIDList = new ArrayList<>();
		// Without a GUID hit, every group row matching the name or GUID is collected; a failed
		// query is printed and leaves the id list empty.
		if(uvhID == null){
			try {
    			Criteria crit = null;
    			if(columnFilter.getMatchCriteriaId()==2 ){
    				crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", columnForCriteria), inputValue, 12);
    			}else if(columnFilter.getMatchCriteriaId()==6){
    				crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", columnForCriteria), inputValue, 10);
    			}else{	
    				crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", columnForCriteria), inputValue, 0);
    			}
    			DataObject dataObj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit);
    			if(!dataObj.isEmpty()) {
    				for(Iterator iterator = dataObj.getRows("ADSMGroupGeneralDetails");iterator.hasNext();) {
    					Row row = (Row)iterator.next();
    					uvhIDList.add((Long)row.get("UNIQUE_ID"));
    				}
    			}
            }
            catch (Exception e) {
            	e.printStackTrace();
    		}
		}else{
			uvhIDList.add(uvhID);
		}
        Criteria criteria = null;
		if(!uvhIDList.isEmpty()){
           		// Only form mode with an AND filter raises the member-of flags, so calls from
           		// getQueryForNotMemberOf never divert criteria.
           		if(columnFilter.getProcessMatchCriteria().equalsIgnoreCase("AND") && isFormCriteria) {
                   this.andMemberOfExists = true;
                   this.andMemberOfToggle = true;
                   this.andMemberOfCount = this.andMemberOfCount + 1;    //each AND memberof value is handled as a separate table
                   Table table = Table.getTable("ADSMLinkedAttrMemberDetails", "memberOf" + this.andMemberOfCount);

                   criteria = new Criteria(Column.getColumn("memberOf"+this.andMemberOfCount,"FRONTLINK_OBJECT_ID"),uvhIDList.toArray(),8);
               }else {
                   criteria = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"), uvhIDList.toArray(), 8);
               }
           	}else {
           		// With no matching group, the criterion compares FRONTLINK_OBJECT_ID with 0L, not
           		// with the id array.
           		criteria = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"), 0l, 0);
		}
        return criteria;
	}
    /**
     * Builds a pattern from each filter's processing level and the localized and/or word, then
     * asks CriteriaBuilderUtil to replace the placeholders with processing orders. rb must not be
     * null when filters exist; any exception returns the default "(1)".
     */
    public String getCriteriaPatternString(AdventNetResourceBundle rb){
        String criteriaPatternValue = "(1)";
        ArrayList<Integer> processingLevels = new ArrayList<Integer>();
        ArrayList<String> processMatchCriteria = new ArrayList<String>();
        try {
            for(ColumnFilter columnFilter : this.columnFilterList) {
                processingLevels.add(columnFilter.getProcessingLevel());
                String processMatchCriteriaString = columnFilter.getProcessMatchCriteria();
                if(processMatchCriteriaString.equalsIgnoreCase("and")) {
                    processMatchCriteria.add(rb.getString("admp.mgmt.fc_layout.component_text.and"));
                } else {
                    processMatchCriteria.add(rb.getString("admp.mgmt.fc_layout.component_text.or"));
                }
           }
           String criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels, processMatchCriteria);
           criteriaPatternValue = CriteriaBuilderUtil.replaceHashesWithProcessingOrders(criteriaString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return criteriaPatternValue;
    }
	/**
	 * Writes the fields to a new JSONObject under the keys init() reads back. Report and category
	 * names come from CategoryHandler and rb, with blanks and categoryId 0 when no details exist.
	 * fieldValues, availableColumns and columnFilterList are written only when their lists are
	 * non-empty, while selectedColumns is always present, possibly as an empty array.
	 */
	public JSONObject serializeToJsonObject() throws Exception {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("reportId", this.reportId);
        jsonObject.put("reportFileName", this.reportFileName);
        jsonObject.put("showLogo", this.showLogo);
        jsonObject.put("showSerialNumber", this.showSerialNumber);
        jsonObject.put("showHyphen", this.showHyphen);
        jsonObject.put("exportRowLimit", this.exportRowLimit);
        Hashtable reportCategoryDetails = CategoryHandler.getReportCategoryDetails(reportId);
        if(!reportCategoryDetails.isEmpty()){
	        jsonObject.put("reportName", rb.getString((String)reportCategoryDetails.get("REPORT_NAME")));
	        jsonObject.put("categoryId", reportCategoryDetails.get("CATEGORY_ID"));
	        jsonObject.put("categoryName", rb.getString((String)reportCategoryDetails.get("CATEGORY_NAME")));
        }else{
        	jsonObject.put("reportName", "");
            jsonObject.put("categoryId", 0);
            jsonObject.put("categoryName", "");
        }
        // isInputExist is written as the string "true" or "false", not as a JSON boolean.
        boolean input = SchedulerUtil.isInputExist(reportId);
        if(input)
        	jsonObject.put("isInputExist", "true");
        else
        	jsonObject.put("isInputExist", "false");
        jsonObject.put("componentId", this.componentId);
		jsonObject.put("isDomainSpecificField", this.isDomainSpecificField);
		jsonObject.put("domainSpecificDataProviderClassName", this.domainSpecificDataProviderClass);

		// taskId repeats reportId as a Long.
		jsonObject.put("taskId", Long.valueOf(reportId.intValue()));
        if(!this.inputList.isEmpty()) {
            jsonObject.put("fieldValues", this.getAdmpInputJSONArray());
        }
        // selectedColumns is built from selectedColumnsPropList, so a config filled only from JSON
        // selectedColumns serializes an empty array unless view columns were loaded.
        jsonObject.put("selectedColumns", this.getSelectedColumnsJSONArray());
        if(!this.selectedColumnsPropList.isEmpty()) {
            jsonObject.put("availableColumns", this.getAvailableColumnsJSONArray());
        }
        if(!this.columnFilterList.isEmpty()) {
            jsonObject.put("columnFilterList", this.getColumnFilterJSONArray());
            }

		return jsonObject;
	}
	
	public String serializeToJsonString() throws Exception {
        JSONObject rfConfigJSON = this.serializeToJsonObject();
		return rfConfigJSON.toString();
		
	}
	
	/**
	 * Each selected property becomes columnID, localized columnName and isSortable. Only the
	 * column matching the sort columnID gets the stored sortBy, and all others get the string
	 * "false". Example: sortColumnProp {columnID 12, sortBy "desc"} marks column 12 "desc"; the
	 * default -1 marks no column.
	 */
	private JSONArray getSelectedColumnsJSONArray() throws Exception {
		JSONArray selectedColumns = new JSONArray();
        Integer sortColumnID = (Integer)sortColumnProp.get("columnID");
        String sortBy = (String)sortColumnProp.get("sortBy");
        if(!this.selectedColumnsPropList.isEmpty()) {
			for(Properties selectedColumnProp : this.selectedColumnsPropList){
				JSONObject selectedColumn = new JSONObject();
				selectedColumn.put("columnID", selectedColumnProp.get("ATTRIB_ID"));
				selectedColumn.put("columnName", rb.getString((String)selectedColumnProp.get("ATTRIB_DISP_NAME")));
                selectedColumn.put("isSortable", (Boolean)selectedColumnProp.get("IS_SORT"));
                if((sortColumnID != null) && ((Integer)selectedColumnProp.get("ATTRIB_ID")).equals(sortColumnID)){
                    selectedColumn.put("sortBy", sortBy);
                }
                else {
                    selectedColumn.put("sortBy", "false");
                }
				selectedColumns.put(selectedColumn);
			}
		}
		return selectedColumns;
	}
	
	/**
	 * Stores the editable columns for the report in availableColumnsList as a side effect, using
	 * the overload with 14 for reports 957 and 951, and drops columns the current loginId may not
	 * see. Attributes whose LDAP name is isDeleted are skipped.
	 */
	private JSONArray getAvailableColumnsJSONArray() throws Exception {
		JSONArray availableColumns = new JSONArray();
		if(reportId.intValue() != 957 && reportId.intValue() != 951){
			this.availableColumnsList = ReportAttributeHandler.getInstance().getEditColumn(reportId,this.selectedColumnsPropList);
		}else{
			this.availableColumnsList = ReportAttributeHandler.getInstance().getEditColumn(reportId, Integer.valueOf(14), this.selectedColumnsPropList);
		}
        this.availableColumnsList = ReportAttributeHandler.getInstance().removeUnauthorizedColumnProps(reportId,  loginId, this.availableColumnsList);
        for(Properties availProp : this.availableColumnsList) {
            if((((String)availProp.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("isDeleted"))){
            	continue;
            }
            JSONObject availableColumnsProp = new JSONObject();
			availableColumnsProp.put("columnID", availProp.get("ATTRIB_ID"));
			availableColumnsProp.put("columnName", rb.getString((String)availProp.get("ATTRIB_DISP_NAME")));
            availableColumnsProp.put("isSortable", (Boolean)availProp.get("IS_SORT"));
			availableColumns.put(availableColumnsProp);
		}
		return availableColumns;
	}
    
	/**
	 * Delegates to ColumnFilter.serializeToJsonObject for each filter, keeping list order.
	 */
	public JSONArray getColumnFilterJSONArray() throws Exception {
		JSONArray cfJSONArray = new JSONArray();
		for(ColumnFilter columnFilter : this.columnFilterList) {
			cfJSONArray.put(columnFilter.serializeToJsonObject());
        }
		return cfJSONArray;
	}
	
	private JSONArray getAdmpInputJSONArray() throws Exception {
		JSONArray admpInputArray = new JSONArray();
		for(AdmpInput admpInput : this.inputList) {
			admpInputArray.put(admpInput.serializeToJsonObject());
		}
		return admpInputArray;
	}

	public Integer getReportId() {
		return reportId;
	}

	public Long getComponentId() {
		return componentId;
	}

	public String getReportName() {
		return reportName;
	}
	
	public String getReportFileName() {
		return reportFileName;
	}
	
	public Long getScheduleId() {
		return scheduleId;
	}

	public Long getLoginId() {
		return loginId;
	}

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

	public void setGenerationType(Integer generationType) {
		this.generationType = generationType;
	}
	public Integer getGenerationType() {
		return generationType;
	}
    
    public Long getAutomationId() {
        return automationId;
    }
    
    public boolean getReportShowLogo() {
    	return showLogo;
    }
    
    public boolean getReportShowSerialNumber() {
    	return showSerialNumber;
    }

    public boolean getReportShowHyphen() {
        return showHyphen;
    }

	public Long getReportExportRowLimit() {
		return exportRowLimit;
	}
    
    public String getViewType() {
        return viewType;
    }
	
	public void setAutomationId(Long automationId) {
		this.automationId = automationId;
	}
	
	public boolean isDomainSpecificField() {
		return isDomainSpecificField;
	}

	public String getDomainSpecificDataProviderClass() {
		return domainSpecificDataProviderClass;
	}
	
	
	/**
	 * Returns the live list, so changes made by a caller also change this config.
	 */
	public ArrayList<AdmpInput> getInputList() {
		return inputList;
	}

	public ArrayList<Properties> getSelectedColumnsList() {
		return selectedColumnsList;
	}


	public ArrayList<Properties> getSelectedColumnsPropList() {
		return selectedColumnsPropList;
	}

	public Properties getSortColumnProp() {
		return sortColumnProp;
	}

	/**
	 * Returns the live list that getQueryForNotMemberOf iterates.
	 */
	public ArrayList<ColumnFilter> getcolumnFilterList() {
		return columnFilterList;
	}
	
	public Long getInitialTimeForRegenerateReport() {
		return initialTimeForRegenerateReport;
	}
	
	public void setInitialTimeForRegenerateReport(Long	time){
		this.initialTimeForRegenerateReport = time;
	}
	/**
	 * Appends to the current inputs; every array element must be a JSONObject or the cast fails.
	 */
	public void setReportInput(JSONArray reportInput) {
		for(Object input : reportInput) {
			this.inputList.add(new AdmpInput((JSONObject) input));
		}
	}
	/**
	 * Appends filters built from cfDetailsId, attribId, matchCriteriaId, processingOrder,
	 * processingLevel, processMatchCriteria and inputArray, all of which are required. The given
	 * processing orders are kept as they are, whereas initReportColumnFilters renumbers them.
	 */
	public void setReportColumnFilterList(JSONArray columnFilterList){
		for(Object columnFilter : columnFilterList) {
			JSONObject columnFilterObject = (JSONObject)columnFilter;
			ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
			for(Object input : columnFilterObject.getJSONArray("inputArray")) {
				inputList.add(new AdmpInput((JSONObject)input));
			}
			ColumnFilter filter = new ColumnFilter(columnFilterObject.getLong("cfDetailsId"),columnFilterObject.getInt("attribId"),columnFilterObject.getInt("matchCriteriaId"),columnFilterObject.getInt("processingOrder"),columnFilterObject.getInt("processingLevel"),columnFilterObject.getString("processMatchCriteria"),inputList,0);
			this.columnFilterList.add(filter);
	}
	}
	public void setRb(AdventNetResourceBundle rb) {
		this.rb = rb;
	}
	
	public Long getSchedulerValuesMapping() {
		return schedulerValuesMapping;
	}
	
	public ArrayList<Properties> getTotalAttributeList() {
		return totalAttributeList;
	}
    
    /**
     * Scans the given list for the first input named notInAnyGroup (any case) and parses its
     * value, so only "true" in any case yields true; with no such input it returns false.
     */
    public boolean getNotInAnyGroup(ArrayList<AdmpInput> reportFilterConfig){
        for(AdmpInput admpInput: reportFilterConfig){
            if(admpInput.getName().equalsIgnoreCase("notInAnyGroup")){
                return Boolean.parseBoolean(admpInput.getValue());
            }
        }
        return false;
    }

    /**
     * Two configs are equal when they share reportId, filter count and viewType; inputs with the
     * same names, each paired by name and checked with AdmpInput.equals regardless of order; file
     * name, logo, serial-number flag and row limit; the same column ids in the same order with a
     * matching SORT_BY; and pairwise-equal filters.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportFilterConfig rfConfig = (ReportFilterConfig) o;

        if(
            !(this.reportId.equals(rfConfig.reportId)) ||
                (this.columnFilterList.size() != rfConfig.columnFilterList.size()) || !Objects.equals(this.viewType, rfConfig.viewType) ){
            return false;
            }

        ArrayList<String> nameList1 = new ArrayList<String>();
        ArrayList<String> nameList2 = new ArrayList<String>();

        if(this.inputList.size() != rfConfig.inputList.size()){
            return false;
        }
        AdmpInput input1, input2;
        for(int i=0;i<this.inputList.size();i++){
            input1 = this.inputList.get(i);
            nameList1.add(input1.getName());
            for(int j=0;j<rfConfig.inputList.size();j++) {
                input2 = rfConfig.inputList.get(j);
                if (!nameList2.contains(input2.getName())) {
                    nameList2.add(input2.getName());
                }
                if(!input1.getName().equals(input2.getName())){
                    continue;
                }
                if(!input1.equals(input2)){
                    return false;
                }
                break;
            }
        }
        // The name lists catch inputs present on only one side, which the name-matching loop
        // skips.
        if(CommonUtil.isDiffList(nameList1, nameList2)){
            return false;
        }

        if(
            !(this.reportFileName.equals(rfConfig.reportFileName)) ||
                !(this.showLogo == (rfConfig.showLogo)) ||
                !(this.showSerialNumber == (rfConfig.showSerialNumber)) ||
                !(this.exportRowLimit.equals(rfConfig.exportRowLimit))
        ){
            return false;
        }
        // COLUMN_IDs are compared as strings, so Integer 5 from one source equals "5" from JSON on
        // the other, and each column must also find one with the same id and an equal SORT_BY.
        boolean isColumnListSame = (this.selectedColumnsList.size() == rfConfig.selectedColumnsList.size()) &&
                                    IntStream.range(0, this.selectedColumnsList.size()).allMatch(i->this.selectedColumnsList.get(i).get("COLUMN_ID").toString()
                                            .equals(String.valueOf(rfConfig.selectedColumnsList.get(i).get("COLUMN_ID")))) &&
                                    this.selectedColumnsList.stream()
                                    .allMatch(properties -> rfConfig.selectedColumnsList.stream()
                                            .anyMatch(properties1 -> properties.get("COLUMN_ID").toString().equals(String.valueOf(properties1.get("COLUMN_ID")))
                                                    && properties.get("SORT_BY").equals(properties1.get("SORT_BY"))));
        if(!isColumnListSame){
            return false;
        }

        if(!(this.columnFilterList.size() == rfConfig.columnFilterList.size())){
            return false;
        }

        ColumnFilter filter1;
        ColumnFilter filter2;
        // Filters are compared by position: attribute id and cfDetailsId first, then
        // ColumnFilter.equals.
        for(int i=0;i<this.columnFilterList.size();i++) {
            filter1 = this.columnFilterList.get(i);
            for(int j=0;j<rfConfig.columnFilterList.size();j++) {
                filter2 = rfConfig.columnFilterList.get(i);
                if (!filter1.getAttribId().equals(filter2.getAttribId()) || !filter1.getCfDetailsId().equals(filter2.getCfDetailsId())) {
                    return false;
                }
                if(!filter1.equals(filter2)){
                    return false;
                }
            }
       }

        return true;
    }

    /**
     * Hashes the scalar fields, the lists and sortColumnProp by content through their own
     * hashCode, and includes rb.
     */
    @Override
    public int hashCode(){
        return Objects.hash(
                this.reportId,
                this.componentId,
                this.reportName,
                this.reportFileName,
                this.scheduleId,
                this.loginId,
                this.automationId,
                this.dashboarReportMapping,
                this.generationType,
                this.schedulerValuesMapping,
                this.isDomainSpecificField,
                this.domainSpecificDataProviderClass,
                this.initialTimeForRegenerateReport,
                this.inputList,
                this.selectedColumnsList,
                this.selectedColumnsPropList,
                this.availableColumnsList,
                this.totalAttributeList,
                this.sortColumnProp,
                this.columnFilterList,
                this.rb

        );
    }

    /**
     * Uses the advanced layout, which follows the filters' processing levels.
     */
    public static String getCriteriaString(JSONArray columnFilterJSONArray, AdventNetResourceBundle rb) {
        return getCriteriaString(columnFilterJSONArray,rb,true);
    }

    /**
     * Builds readable text, one part per filter, as display name, quoted match name and its
     * values, then joins the parts either through the level pattern (advanced) or by left nesting.
     * Example: parts A, B (AND) and C (OR) nest as (((A) and B) or C) with localized words.
     * criteriaString is only assigned after the whole build succeeds, so any exception returns the
     * empty string.
     */
    public static String getCriteriaString(JSONArray columnFilterJSONArray, AdventNetResourceBundle rb,Boolean isAdvancedFilter) {
        String criteriaString = new String();
        ArrayList<Integer> processingLevelList = new ArrayList<Integer>();
        ArrayList<String> processMatchCriteriaList = new ArrayList<String>();
        ArrayList<String> criteriaList = new ArrayList<String>();
        try {
             for(int i=0; i < columnFilterJSONArray.length(); i++) {
                 ColumnFilter columnFilter = new ColumnFilter();
                 columnFilter.init((JSONObject) columnFilterJSONArray.get(i));
                 Hashtable attribProp = ReportAttributeHandler.getInstance().getAttributeProps(columnFilter.getAttribId().toString());
                 String attribName = rb.getString((String) attribProp.get("ATTRIB_DISP_NAME"));
                 Integer attribId = (Integer) attribProp.get("ATTRIB_ID");
                 String matchCriteria = MgmtRuleHandler.getMatchCriteriaName(columnFilter.getMatchCriteriaId(), rb);
                 ArrayList<AdmpInput> inputList = columnFilter.getAdmpInputList();
                 JSONArray valArray = new JSONArray();
                 List<Integer> memberOfAttrIds = Arrays.asList(new Integer[]{1021, 2012, 3014, 10011});
                 List<Integer> countryAttrIds = Arrays.asList(new Integer[]{1055, 17007, 17017, 10020});
                 List<Integer> nameAttrIds = Arrays.asList(new Integer[]{1004});
                 List<Integer> multiInputIds = Arrays.asList(new Integer[]{1023, 3022, 1004, 1021, 2011, 1068});

                 // The order of checks matters: multiple inputs are handled first, then member-of
                 // names, country codes, attribute 2006, attribute 1004 names, and finally the
                 // value as a resource key.
                 for (AdmpInput admpInput : inputList) {
                     if (admpInput.getIsMultiple()) {
                         // Attributes in multiInputIds add only the raw value of the option
                         // labelled NAME; other multiple inputs add every option value, localized.
                         if (multiInputIds.contains(attribId)) {
                             getMultiInputDetails(admpInput.getMultipleInput(), valArray, "NAME",rb);
                         } else {
                             getMultiInputDetails(admpInput.getMultipleInput(), valArray, null,rb);
                         }
                     } else if(memberOfAttrIds.contains(attribId)) {
                         valArray.put(admpInput.getName());
                     }else if(countryAttrIds.contains(attribId)){
                         // Country codes are turned into the co column of ADSMCountriesList; a
                         // code with no row adds nothing.
                         Criteria cri = new Criteria(Column.getColumn("ADSMCountriesList","countryCode"), admpInput.getValue(), 0);
                         DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList", cri);
                         if(!dataObject.isEmpty()){
                             Row r = dataObject.getRow("ADSMCountriesList");
                             valArray.put((String)r.get("co"));
                         }
                     } else if(attribId.equals(2006)){
                         // The value is first localized as a key, then replaced for domain_local,
                         // global and universal by their group-creation labels.
                         String value = rb.getString(admpInput.getValue());
                         if(admpInput.getValue().equalsIgnoreCase("domain_local")){
                             value = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.domain_local");
                         }else if(admpInput.getValue().equalsIgnoreCase("global")){
                             value = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.global");
                         }else if(admpInput.getValue().equalsIgnoreCase("universal")){
                             value = rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.universal");
                         }
                         valArray.put(value);
                     } else if(nameAttrIds.contains(attribId)){
                         valArray.put(rb.getString(admpInput.getName()));
                     } else {
                         valArray.put(rb.getString(admpInput.getValue()));
                     }
                 }
                 processingLevelList.add(columnFilter.getProcessingLevel());
                 processMatchCriteriaList.add(columnFilter.getProcessMatchCriteria());
                 String criteriaStr = attribName + " \"" + matchCriteria + "\" " + StrUtil.getCommaSeperatedString(valArray, null);
                 criteriaList.add(criteriaStr);
             }
             if(isAdvancedFilter) {
                 criteriaString = "("+getFilterString(processingLevelList, processMatchCriteriaList, criteriaList)+")";
             }else{
                 StringBuilder builder = new StringBuilder();
                 for(int i=0;i<criteriaList.size();i++) {
                     if (i != 0) {
                         builder.insert(0, "(");
                         String processCriteria = "admp.mgmt.fc_layout.component_text.or";
                         if (processMatchCriteriaList.get(i).equalsIgnoreCase("AND")) {
                             processCriteria = "admp.mgmt.fc_layout.component_text.and";
                         }
                         builder.append(" " + rb.getString(processCriteria) + " ");
                         builder.append(criteriaList.get(i));
                         builder.append(")");
                     } else {
                         builder.append("(" + criteriaList.get(i) + ")");
                     }
                 }
                 criteriaString = builder.toString();
             }
        }catch(Exception e){
            e.printStackTrace();
        }
        return criteriaString;
    }

    /**
     * With a null inputName, every option's value is localized and added. Otherwise only the first
     * option whose label matches inputName (any case) adds its raw value, and the loop stops
     * there.
     */
    private static void getMultiInputDetails(ArrayList<FcOption> multiInputs, JSONArray valArray, String inputName, AdventNetResourceBundle rb){
        for(FcOption option  :  multiInputs){
            if(inputName == null){
                valArray.put(rb.getString(option.getValue()));
            } else {
                if(option.getLabel().equalsIgnoreCase(inputName)){
                    valArray.put(option.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Turns the pattern from CriteriaBuilderUtil into text with two stacks: # pushes the next
     * criterion, & and | push an operator, ( is skipped, and ) pops one operator and two operands
     * and pushes the joined text. Example: ((#&#)|#) with A, B, C gives "A and (B)", then "A and
     * (B) or (C)". A null or empty pattern returns null.
     */
    private static String getFilterString(ArrayList<Integer> processingLevels, ArrayList<String> processMatchCriteria, ArrayList<String> criteriaList){
        String criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels, processMatchCriteria);
        if(criteriaString == null || criteriaString.equalsIgnoreCase("")) {
            return null;
        }
        // A single criterion is returned directly, without the extra brackets the stack would
        // need.
        if(criteriaString.equalsIgnoreCase("(#)")){
            return criteriaList.get(0);
        }
        Stack<String> criteriaStack = new Stack<>();
        Stack<String> operatorStack = new Stack<>();
        int criteriaCount = 0;
        for(int i=0;i<criteriaString.length();i++){
            String value = String.valueOf(criteriaString.charAt(i));
            switch (value){
                case "(":
                    break;
                case ")":
                    String operator = operatorStack.pop();
                    String secondOperand = criteriaStack.pop();
                    String firstOperand = criteriaStack.pop();
                    if(operator.equalsIgnoreCase("&")) {
                        criteriaStack.push(firstOperand + " and (" + secondOperand + ")");
                    } else {
                        criteriaStack.push(firstOperand + " or (" + secondOperand + ")");
                    }
                    break;
                case "&":
                case "|":
                    operatorStack.push(value);
                    break;
                case "#":
                    criteriaStack.push(criteriaList.get(criteriaCount));
                    criteriaCount = criteriaCount + 1;
                    break;
            }
        }
        return criteriaStack.pop();
    }

}
