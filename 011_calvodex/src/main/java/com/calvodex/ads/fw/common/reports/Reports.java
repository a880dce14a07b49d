/*
 * Builds on BaseReports by choosing which field layouts to load for a report. The base constructor
 * first loads the stored definition. Then this class's own init parses the criteria string into
 * JSON and dispatches on the view type when one is known, or otherwise on the report type. The
 * protected handler methods fill row, column and data fields, multi-report mappings or table
 * structure, and they can be overridden; the custom handlers are hooks that subclasses can fill
 * in. Paging, aggregation limit and user id are set later by callers.
 */
package com.calvodex.ads.fw.common.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Reports extends BaseReports
{
     
     /**
      * Not null after any constructor that takes a report id; it stays null with the no-arg
      * constructor.
      */
     protected JSONObject jsonCriteria;

     /**
      * Paging bounds are supplied by callers and default to 0.
      */
     private int startIndex=0;
     private int endIndex=0;
     /**
      * Set to true by every view handler and by the matrix and summary report handlers; normal,
      * multi and adstable reports leave it false.
      */
     private boolean isAggregation = false;
     private int aggregationLimit;
     private Long userId;
     private long exportID;
     /**
      * getRowFieldsAsString reads only each holder's key.
      */
     private List<SingleKeyMultiValHolder<? extends ReportsFieldInfo,ReportsFieldInfo>> columnFields = null;
     protected List<SingleKeyMultiValHolder<? extends ReportsFieldInfo,ReportsFieldInfo>> rowFields = null;
     protected List<? extends ReportsFieldInfo> dataFields = null;
     protected List<Long> multiReportIds = null;
     protected List<String> multiReportDisplayNames = null;
     protected JSONObject adsUITableStructure = null;
     protected JSONObject adsUITableDetails = null;

     /**
      * Neither init runs, so jsonCriteria and every field list stay null.
      */
     public Reports()
     {

     }

     /**
      * BaseReports loads the stored definition first, then init picks the handler from the loaded
      * types.
      */
     public Reports(Long reportId) throws Exception
     {
          super(reportId);
          init();
     }

     public Reports(Long reportId, Long viewTabId) throws Exception
     {
          super(reportId, viewTabId);
          init();
     }

     /**
      * The given name becomes viewType in BaseReports and selects the view handler directly.
      */
     public Reports(Long reportId, String viewName) throws Exception
     {
          super(reportId, viewName);
          init();
     }

     private void init() throws Exception
     {
          try
          {
               // A null criteria becomes "", which org.json rejects with JSONException. A missing
               // or malformed criteria therefore both end up as an empty object.
               this.jsonCriteria = new JSONObject(this.criteria != null ? this.criteria : "");
          }
          catch(JSONException e)
          {
               this.jsonCriteria = new JSONObject();
          }

          // The view type takes precedence over the report type. It comes from a constructor
          // argument or from the view row that BaseReports loaded.
          if(viewType != null)
          {
               switch(viewType)
               {
                    case "MATRIX":
                         matrixView();
                         break;

                    // These three view types share the same summary field loading.
                    case "SUMMARY":
                    case "DETECTIONVIEW":
                    case "ANOMALY":
                         summaryView();
                         break;

                    case "TOPLEAST":
                         topLeastView();
                         break;

                    // Unknown view types go to customView, which still marks the report as an
                    // aggregation.
                    default:
                         customView();
                         break;
               }
          }
          else
          {
               // reportType comes from the report type row loaded by BaseReports; a switch on a
               // null String throws NullPointerException.
               switch(reportType)
               {
                    case "normal":
                         normalReport();
                         break;

                    case "summary":
                         summaryReport();
                         break;

                    case "multi":
                         multiReport();
                         break;

                    case "adstable":
                         adsTableReport();
                         break;

                    case "matrix":
                         matrixReport();
                         break;

                    default:
                         customReport();
                         break;
               }
          }
     }

     public JSONObject getJsonCriteria() {
          return jsonCriteria;
     }

     public int getStartIndex()
     {
          return this.startIndex;
     }
     public void setStartIndex(int startIndex)
     {
          this.startIndex = startIndex;
     }
     public int getEndIndex()
     {
          return this.endIndex;
     }
     public void setEndIndex(int endIndex)
     {
          this.endIndex = endIndex;
     }
     public boolean isAggregation() {
          return isAggregation;
     }

     public void setAggregation(boolean isAggregation) {
          this.isAggregation = isAggregation;
     }
     
     public int getAggregationLimit()
     {
          return this.aggregationLimit;
     }
     public void setAggregationLimit(int aggregationLimit)
     {
          this.aggregationLimit = aggregationLimit;
     }

     public List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> getColumnFields() {
          return columnFields;
     }

     public void setColumnFields(List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> columnFields) {
          this.columnFields = columnFields;
     }

     public List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> getRowFields()
     {
          return rowFields;
     }
     public void setRowFields(List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> rowFields) {
          this.rowFields = rowFields;
     }

     /**
      * Maps each row field holder's key to its field key in list order; for example, two holders
      * give a two-element array. It throws NullPointerException when rowFields was never loaded,
      * as with multi reports.
      */
     public String[] getRowFieldsAsString()
     {
          String[] fields = new String[rowFields.size()];
          for(int i = 0; i < rowFields.size(); i++)
          {
               ReportsFieldInfo fieldInfo = rowFields.get(i).getKey();
               fields[i] = fieldInfo.getFieldKey();
          }
          return fields;
     }

     /**
      * Same mapping over dataFields, which is null unless a matrix or summary handler, or a
      * caller, has set it.
      */
     public String[] getDataFieldsAsString()
     {
          String[] fields = new String[dataFields.size()];
          for(int i = 0; i < dataFields.size(); i++)
          {
               ReportsFieldInfo fieldInfo = dataFields.get(i);
               fields[i] = fieldInfo.getFieldKey();
          }
          return fields;
     }

     public List<Long> getMultiReportIds()
     {
          return this.multiReportIds;
     }

     public List<String> getMultiReportDisplayNames() {
          return this.multiReportDisplayNames;
     }

     public void setDataFields(List<? extends ReportsFieldInfo> dataFields) {
          this.dataFields = dataFields;
     }

     public List<? extends ReportsFieldInfo> getDataFields() {
          return dataFields;
     }


     /* Report Type Methods */

     protected void normalReport() throws Exception
     {
          // Normal reports load only table row fields and are not marked as aggregations.
          rowFields = FieldsUtil.getTableFields(reportId);
     }

     protected void matrixReport() throws Exception
     {
          isAggregation = true;
          // Uses the first view tab for the report and replaces viewTabId with its ID. org.json
          // throws JSONException if no tab exists.
          JSONObject viewTab = ViewsUtil.getViewTabs(reportId).getJSONObject(0);
          viewTabId = viewTab.getLong("ID");
          // A tab without LIMIT leaves the limit null.
          limit = viewTab.has("LIMIT") ? viewTab.getLong("LIMIT") : null;
          viewType = (String)ViewsUtil.getViewTypeDetails(viewTabId, "VIEW_TYPE");
          rowFields = FieldsUtil.getRowFields(viewTabId);
          columnFields = FieldsUtil.getColumnFields(viewTabId);
          // optString returns "" for absent keys, unlike BaseReports, which leaves these view
          // fields null when no view row is found.
          viewChartColor = viewTab.optString("CHART_COLOR");
          viewChartType = viewTab.optString("CHART_TYPE");
          viewWidgetType = viewTab.optString("WIDGET_TYPE");
          dataFields = FieldsUtil.getDataFields(viewTabId);
     }

     protected void summaryReport() throws Exception
     {
          isAggregation = true;
          JSONObject viewTab = ViewsUtil.getViewTabs(reportId).getJSONObject(0);
          viewTabId = viewTab.getLong("ID");
          limit = viewTab.has("LIMIT") ? viewTab.getLong("LIMIT") : null;
          // getBoolean throws JSONException when SHOW_PERCENTAGE is missing, so summary tabs must
          // carry it.
          showPercentage = viewTab.getBoolean("SHOW_PERCENTAGE");
          // viewType is set after dispatch has already happened, so no view handler runs for this
          // report.
          viewType = (String)ViewsUtil.getViewTypeDetails(viewTabId, "VIEW_TYPE");
          rowFields = FieldsUtil.getRowFields(viewTabId);
          dataFields = FieldsUtil.getDataFields(viewTabId);
          viewChartColor = viewTab.optString("CHART_COLOR");
          viewChartType = viewTab.optString("CHART_TYPE");
          viewWidgetType = viewTab.optString("WIDGET_TYPE");

     }

     protected void multiReport() throws Exception
     {
          // Reads all mapping rows for this report and sorts them on PRIORITY in memory before
          // iterating.
          DataObject dobj = DBHandler.getPersistenceObject().get("FwMultiReportMapping", new Criteria(Column.getColumn("FwMultiReportMapping", "REPORT_ID"), reportId, 0));
          dobj.sortRows("FwMultiReportMapping", new SortColumn[]{new SortColumn("FwMultiReportMapping", "PRIORITY", true)});

          Iterator<?> it = dobj.getRows("FwMultiReportMapping");
          // The two lists are filled in step, so index i of the ids matches index i of the display
          // names.
          multiReportIds = new ArrayList<>();
          multiReportDisplayNames = new ArrayList<>();
          while(it.hasNext())
          {
               Row row = (Row)it.next();
               multiReportIds.add((Long) row.get("REFERENCE_REPORT_ID"));
               multiReportDisplayNames.add((String) row.get("DISPLAY_NAME"));
          }
     }

     protected void adsTableReport() throws Exception
     {
          // When no details are found, both adsUITableDetails and adsUITableStructure stay null.
          adsUITableDetails = ReportsUtil.getADSUITableDetails(reportId);

          if(adsUITableDetails != null)
          {
               String adsTableName = adsUITableDetails.getString("NAME");
               // The table structure is looked up by the table NAME taken from the details.
               TableUniqueIdentifier uniqueIdentifier = new TableUniqueIdentifier(adsTableName);

               adsUITableStructure = ClientTableStructureHandler.getTableStructure(uniqueIdentifier);
          }
     }

     protected void customReport() throws Exception
     {
          //for customization
     }


     /* View Type Methods */


     protected void matrixView() throws Exception
     {
          isAggregation = true;
          rowFields = FieldsUtil.getRowFields(viewTabId);
          columnFields = FieldsUtil.getColumnFields(viewTabId);
          dataFields = FieldsUtil.getDataFields(viewTabId);
     }

     protected void summaryView() throws Exception
     {
          isAggregation = true;
          rowFields = FieldsUtil.getRowFields(viewTabId);
          dataFields = FieldsUtil.getDataFields(viewTabId);
     }

     /**
      * Only marks the report as an aggregation; row, column and data fields stay null.
      */
     protected void topLeastView() throws Exception
     {
          isAggregation = true;
     }

     protected void customView() throws Exception
     {
          isAggregation = true;
          //for customization
     }

     public void setUserID(Long userID) {
          this.userId = userID;
     }

     public Long getUserID() {
          return this.userId;
     }
}
