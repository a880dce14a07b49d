/*
 * Loads a report's definition from FwReports, together with its report type row, into fields that
 * the getters expose. When a view tab id is given, it also loads the matching enabled row from
 * FwReportsViews and its joined view type. Every constructor that takes a report id runs init at
 * once, so it queries the database and throws on failure. The no-arg constructor leaves every
 * field at its default. Time range, time zone, comparison settings and some flags are set
 * afterwards by callers through setters.
 */
package com.calvodex.ads.fw.common.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.util.ComparisonRange;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;

import java.util.TimeZone;

public class BaseReports {

     /**
      * Stored as primitives, so they default to 0, and the Long setters throw NullPointerException
      * when given null because of unboxing.
      */
     private long startTime;
     private long endTime;
     private TimeZone timeZone;
     protected Long reportId;
     protected Long viewTabId;
     /**
      * Null until init copies them from the loaded rows.
      */
     protected Long reportTypeId = null;
     protected Long viewTypeId = null;

     protected String reportType = null;
     protected String viewType = null;
     protected String viewChartType = null;
     protected String viewWidgetType = null; 
     protected String viewChartColor = null;
     protected String reportName = null;
     protected String displayName = null;
     /**
      * These defaults of true hold only until init reads the stored values, or for good with the
      * no-arg constructor.
      */
     protected boolean isPredefined = true;
     protected boolean isPredefinedView = true;
     protected boolean isVisible = true;
     protected Integer criteriaLevel = null;
     protected boolean isRedirectionAllowed = true;
     protected Long limit = null;
     protected String criteria = null;
     protected String indexType = null;
     /**
      * False unless the report row has IS_COMPARISON_ENABLED set, or a caller turns it on.
      */
     private boolean isComparisionEnabled;
     private ComparisonRange comparisonRange;
     protected boolean showPercentage = true;
     
     public BaseReports(Long reportId) throws Exception
     {
          this.reportId = reportId;
          init();
     }
     
     public BaseReports()
     {
     }
     
     /**
      * No view tab id is set here, so init skips the view query and the given viewType is kept as
      * passed.
      */
     public BaseReports(Long reportId, String viewType) throws Exception
     {
          this.reportId = reportId;
          this.viewType = viewType;
          init();
     }
     
     /**
      * The view fields are filled only if an enabled view with this id exists for the report;
      * otherwise they keep their defaults.
      */
     public BaseReports(Long reportId, Long viewTabId) throws Exception
     {
          this.reportId = reportId;
          this.viewTabId = viewTabId;
          init();
     }
     
     private void init() throws Exception {
          
          SelectQuery reportsSelectQuery = ReportsUtil.getReportsTableSelectQuery(false);
          ReportsUtil.selectReportsColumns(reportsSelectQuery);
          ReportsUtil.selectReportsTypesColumns(reportsSelectQuery);
          
          // Only the requested report's row is selected. The report type columns are selected into
          // the same query so that FwReportsTypes can be read from the same DataObject below.
          reportsSelectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
          
          DataObject dobj = DBHandler.getPersistenceLiteObject().get(reportsSelectQuery);
          Row row = dobj.getFirstRow("FwReports");
          this.reportName = (String)row.get("REPORT_NAME");
          this.displayName = (String)row.get("DISPLAY_NAME");
          // A report without a display name shows its report name instead.
          if(this.displayName == null){
               this.displayName = this.reportName;
          }
          this.indexType = (String)row.get("INDEX_TYPE");
          
          this.criteria = (String)row.get("CRITERIA");
          this.criteriaLevel = (Integer)row.get("CRITERIA_LEVEL");
          // These casts unbox Boolean to boolean, so a null column value throws
          // NullPointerException.
          this.isVisible = (Boolean)row.get("IS_VISIBLE");
          this.isPredefined = (Boolean)row.get("IS_PREDEFINED");
          this.isRedirectionAllowed = (Boolean)row.get("IS_REDIRECTION_ALLOWED");
          // The row's column list is checked first, so a result without this column yields false
          // instead of reading a column that is absent.
          this.isComparisionEnabled = row.getColumns().contains("IS_COMPARISON_ENABLED") ? (Boolean)row.get("IS_COMPARISON_ENABLED") : false;
          // comparisonRange stays null when comparison is disabled. A missing COMPARISON_RANGE
          // column falls back to ComparisonRange.AUTO.
          if(isComparisionEnabled)
          {
              comparisonRange = ComparisonRange.getComparisonRange(row.getColumns().contains("COMPARISON_RANGE") ? (Integer)row.get("COMPARISON_RANGE") : ComparisonRange.AUTO);
          }
          reportTypeId = (Long)row.get("REPORT_TYPE_ID");
          Row reportTypeRow = dobj.getFirstRow("FwReportsTypes");
          this.reportType = (String)reportTypeRow.get("REPORT_TYPE");
                    
          // The view details are looked up only when a tab id was given.
          if(viewTabId!=null){
               SelectQuery viewsSelectQuery = new SelectQueryImpl(Table.getTable("FwReportsViews"));
               // Sorting on PRIORITY decides which row getFirstRow returns when more than one row
               // matches.
               viewsSelectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));
               Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, 0);
               // A view must belong to this report, be enabled and have the requested VIEW_ID; all
               // three criteria are ANDed.
               crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), Boolean.TRUE, 0));
               crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, 0));
               viewsSelectQuery.setCriteria(crit);
               // The join on VIEW_TYPE_ID brings the view type row into the same result, which is
               // read below as viewTypesRow.
               viewsSelectQuery.addJoin(new Join("FwReportsViews", "FwReportsViewsTypes",
                          new String[] { "VIEW_TYPE_ID" }, new String[] { "VIEW_TYPE_ID" }, 2));
               ReportsUtil.selectReportsViewsColumns(viewsSelectQuery);
               ReportsUtil.selectReportsViewsTypesColumns(viewsSelectQuery);
               
               DataObject viewDO = DBHandler.getPersistenceLiteObject().get(viewsSelectQuery);
               
               // With no matching view, limit stays null, showPercentage stays true and viewType
               // keeps whatever value it had.
               if(!viewDO.isEmpty()){
          
                    Row viewsRow = viewDO.getFirstRow("FwReportsViews");
                    this.limit = (Long)viewsRow.get("LIMIT");
                    showPercentage = (Boolean)viewsRow.get("SHOW_PERCENTAGE");
                    Row viewTypesRow = viewDO.getFirstRow("FwReportsViewsTypes");
                    this.viewTypeId = (Long)viewTypesRow.get("VIEW_TYPE_ID");
                    // This overrides any view type passed to a constructor.
                    this.viewType = (String)viewTypesRow.get("VIEW_TYPE");
                    viewChartType = (String)viewsRow.get("CHART_TYPE");
                    viewWidgetType = (String)viewsRow.get("WIDGET_TYPE");
                    viewChartColor = (String) viewsRow.get("CHART_COLOR");
                    this.isPredefinedView = (Boolean)viewsRow.get("IS_PREDEFINED");
               }
          }
     }
     
     public Long getStartTime() {
          return startTime;
     }
     public void setStartTime(Long startTime) 
     {
          this.startTime = startTime;
     }
     public Long getEndTime() 
     {
          return endTime;
     }
     public void setEndTime(Long endTime)
     {
          this.endTime = endTime;
     }
     /**
      * The time interval is the difference of the two bounds; for example, a start of 1000 and an
      * end of 4000 give 3000. It is 0 when neither bound is set.
      */
     public Long getTimeInterval()
     {
          return endTime - startTime;
     }

     public TimeZone getTimeZone() 
     {
          return this.timeZone;
     }
     public void setTimeZone(TimeZone timeZone) 
     {
          this.timeZone = timeZone;
     }
     public Integer getCriteriaLevel()
     {
          return criteriaLevel;
     }
     public void setCriteriaLevel(Integer criteriaLevel)
     {
          this.criteriaLevel = criteriaLevel;
     }
     public String getDisplayName() 
     {
          return displayName;
     }
     public String getReportName() 
     {
          return reportName;
     }
     public Long getReportTypeId() 
     {
          return reportTypeId;
     }
     public String getChartType() 
     {
          return viewChartType;
     }

     public String getWidgetType() 
     {
          return viewWidgetType;
     }

     public String getChartColor() 
     {
          return viewChartColor;
     }

     public Long getViewTypeId() 
     {
          return viewTypeId;
     }

     public String getReportType() 
     {
          return reportType;
     }
     public String getViewType() 
     {
          return viewType;
     }

     public String getCriteria() {
          return criteria;
     }

     public boolean isPredefined()
     {
          return isPredefined;
     }

     public boolean isPredefinedView()
     {
          return isPredefinedView;
     }

     public boolean isVisible() {
          return this.isVisible;
     }

     public Long getReportId() 
     {
          return reportId;
     }

     public Long getViewTabId() 
     {
          return viewTabId;
     }

     /**
      * Lets callers override the IS_REDIRECTION_ALLOWED value that init loaded.
      */
     public void setRedirectionAllowed(boolean isRedirectionAllowed)
     {
          this.isRedirectionAllowed = isRedirectionAllowed;
     }
     
     public boolean isRedirectionAllowed()
     {
          return isRedirectionAllowed;
     }
     
     public Long getLimit() 
     {
          return limit;
     }

    public boolean isComparisionEnabled() {
        return isComparisionEnabled;
    }

    public void setComparisionEnabled(boolean isComparisionEnabled) {
        this.isComparisionEnabled = isComparisionEnabled;
    }

    public ComparisonRange getComparisonRange() {
        return comparisonRange;
    }

    public void setComparisonRange(ComparisonRange comparisonRange) {
        this.comparisonRange = comparisonRange;
    }

    public boolean showPercentage() {
        return showPercentage;
    }

    public void setShowPercentage(boolean percentage) {
        this.showPercentage = percentage;
    }

    public String getIndexType() {
        return indexType;
    }

}
