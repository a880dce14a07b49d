package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.SummaryViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Builds report result data for the web client: dashboard summaries, UI-customized rows,
 * shared-permission rows, and chart and input helpers.
 */
public class ReportResultUtil 
{
	public static JSONArray getSummaryDashBoardDetails(JSONObject reqParam,AdventNetResourceBundle rb)
    {
        try
        {
            Integer reportId = reqParam.getInt("reportId");
            Long generationId = reqParam.getLong("generationId");
            JSONArray filtersArray = SummaryViewHandler.getSummaryFilters(reportId,rb);
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
            String baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
            String tableJoinKey="OBJECT_GUID";
            JSONObject countColumnProps = null;
            for(int i=0;i<filtersArray.length();i++)
            {
                JSONObject tabVsFilter = (JSONObject)filtersArray.getJSONObject(i);
                Integer tabId = tabVsFilter.getInt("TAB_ID");
                // reqParam is changed in place, so the caller sees the last tabId (and
                // generationId when rvcFilter is set). The filter and count calls below read tabId
                // from it for the current tab.
                reqParam.put("tabId",tabId);
                if(reportId == 957){
                	// The join key and count column are only switched for report 957. For other
                	// reports countColumnProps stays null.
                	tableJoinKey="ACLS_ID";
                	JSONObject viewConfig = getReportGroupViewConfig(tabId, reqParam.getLong("viewId"), rb);
                    String primColumStr = (String)viewConfig.getString("PRIMARY_COLUMN");
                    countColumnProps = ReportAttributeHandler.getAttributePropsJSON(primColumStr);
                }
                ArrayList totalList = ReportAttributeHandler.getInstance().getTotalColumn(reportId, tabId, true);
                String className = (String)reportRow.get("CLASS_NAME");
                // A new listener is built by reflection for each tab from the trimmed CLASS_NAME,
                // then loaded with that tab's total columns.
                Class classToInvoke = Class.forName(className.trim());
                AbstractListener listener = (AbstractListener)classToInvoke.newInstance();
                listener.setGenerationId(generationId);
                listener.updateAttributeList(null,totalList);
                // The criteria and table list start fresh for each tab. The static
                // getReportFilterCriteria may add tables to tableNames, and the same list is
                // passed on to the count.
                Criteria andCriteria= null;
                ArrayList<String> tableNames = new ArrayList<String>();
                tableNames.add(baseTableName);
                if(reqParam.has("rvcFilter") && reqParam.getJSONObject("rvcFilter").length() != 0)
                {
                	reqParam.put("generationId", generationId);
                	Method getReportFilterCriteria = classToInvoke.getMethod("getReportFilterCriteria", new Class[]{Criteria.class,JSONObject.class,ArrayList.class});
                    andCriteria = (Criteria)getReportFilterCriteria.invoke(null,andCriteria,reqParam,tableNames);
                }
                JSONArray filterObjs = tabVsFilter.getJSONArray("FILTER");
                for(int j=0;j<filterObjs.length();j++)
                {
                    JSONObject filterObj = filterObjs.getJSONObject(j);
                    Long filterId = filterObj.getLong("FILTER_ID");
                    Long filterCriId = filterObj.getLong("FILTER_CRITERIA_ID");
                    Long filterCriterFlagValue = SummaryViewHandler.getFilterCriteriaFlagId(filterCriId);
                    // COUNT is written into the filter objects of filtersArray itself, so the
                    // returned array carries the counts.
                    filterObj.put("COUNT",SummaryViewHandler.getFilterCriteriaCount(filterId.intValue(), reqParam, resultTableName, filterCriterFlagValue,false, totalList,tableJoinKey,countColumnProps,andCriteria,tableNames));
                }
            }
            return filtersArray;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return new JSONArray();
        }
    }
	public static JSONArray getUICustomizedData(JSONArray columns, JSONArray resultRows, JSONObject multipleValuesSids,Long loginId,AbstractListener listener,String uniqueColumn,Boolean isReportRunning,Boolean hasMessageColumn)
    {
    	// The report id and permission flag come from the listener, and showImgClass is always
    	// false here.
    	return getUICustomizedData(listener.getReportId(), columns, resultRows, multipleValuesSids, loginId, uniqueColumn, isReportRunning, listener.isPermissionColumnIncluded(), hasMessageColumn, false);
    }
    public static JSONArray getUICustomizedData(JSONArray columns, JSONArray resultRows, JSONObject multipleValuesSids,Long loginId,AbstractListener listener,String uniqueColumn,Boolean isReportRunning,Boolean hasMessageColumn, String viewOf)
    {
    	return getUICustomizedData(listener.getReportId(), columns, resultRows, multipleValuesSids, loginId, uniqueColumn, isReportRunning, listener.isPermissionColumnIncluded(), hasMessageColumn, false, viewOf);
    }
    public static JSONArray getUICustomizedData(Integer reportId, JSONArray columns, JSONArray resultRows, JSONObject multipleValuesSids,Long loginId,String uniqueColumn,Boolean isReportRunning,Boolean hasPermissionColumn,Boolean hasMessageColumn,Boolean showImgClass)
    {
    	// "defult" is passed as viewOf, so it only affects a column whose ATTRIB_LDAP_NAME equals
    	// that text.
    	return getUICustomizedData(reportId, columns, resultRows, multipleValuesSids, loginId, uniqueColumn, isReportRunning, hasPermissionColumn, hasMessageColumn, showImgClass, "defult");
    }
    public static JSONArray getUICustomizedData(Integer reportId, JSONArray columns, JSONArray resultRows, JSONObject multipleValuesSids,Long loginId,String uniqueColumn,Boolean isReportRunning,Boolean hasPermissionColumn,Boolean hasMessageColumn,Boolean showImgClass, String viewOf)
    {
        JSONArray resultData = new JSONArray();
        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            for(int i=0;i<resultRows.length();i++)
            {
                JSONObject resultDatum = (JSONObject)resultRows.getJSONObject(i);
                // rowValue is null when the row has no uniqueColumn, and it is then used for both
                // VALUE and the message KEY.
                String rowValue = resultDatum.optString(uniqueColumn,null);
                JSONObject row = new JSONObject().put("VALUE",rowValue);
                // A row is clickable only outside report 431, without a permission column, and
                // when ONCLICK_PARAMS is present. Otherwise the keys are still filled with empty
                // strings so every row has the same shape.
                if(reportId!=431 && !hasPermissionColumn &&  resultDatum.has("ONCLICK_PARAMS")){
                    row.put("CLASS","pointer");
                    if(resultDatum.has("objectType") && resultDatum.getString("objectType").equalsIgnoreCase("Unknown object")){
                        row.put("TITLE", rb.getString("admp.reports.common.reportresult.unknown_deleted_obj_props"));
                    }else{
                        row.put("TITLE", rb.getString("admp.reports.common.reportresult.view_edit_obj_props"));
                    }
                    if(resultDatum.getJSONObject("ONCLICK_PARAMS").has("ACTION"))
                        row.put("ACTION",resultDatum.getJSONObject("ONCLICK_PARAMS").get("ACTION"));
                    else
                        row.put("ACTION", "openProperties");
                    row.put("ONCLICK_PARAMS", resultDatum.getJSONObject("ONCLICK_PARAMS"));
                } else {
                    row.put("CLASS","").put("TITLE", "").put("ACTION", "openProperties").put("ONCLICK_PARAMS", "");
                }
                JSONArray resultColumns = new JSONArray();
                // The display types are indexed by column position j, so the list has to line up
                // with columns.
                ArrayList displayColumnType = ListenerUtil.getDisplayColumnKey(columns,reportId,isReportRunning, viewOf);
                for(int j=0;j<columns.length();j++)
                {
                    JSONObject dataColumn =(JSONObject) columns.getJSONObject(j);
                    // For report 803 with a permission column, the NTFS_PERMISSION column is
                    // dropped, so resultColumns can be shorter than columns and positions no
                    // longer match one to one.
                    if(reportId!=803 || !hasPermissionColumn || !dataColumn.getString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NTFS_PERMISSION"))
                    {
                        Integer displayType = (Integer)displayColumnType.get(j);
                        // These overrides run in order and the last match wins: 23 beats 19, which
                        // beats 16.
                        if(j==0 && showImgClass && resultDatum.has("OBJECT_CLASS"))
                        {
                            displayType = 16;
                        }
                        if(dataColumn.has("ATTRIB_LDAP_NAME") && dataColumn.getString("ATTRIB_LDAP_NAME").equalsIgnoreCase(viewOf)){
                        	displayType = 19;
                        }
                        if(dataColumn.get("ATTRIB_ID").toString().equalsIgnoreCase("2077")){
                        	displayType = 23;
                        }
                        JSONObject resultColumn = ListenerUtil.getUICustomizedValue(resultDatum,dataColumn,displayType,multipleValuesSids,rowValue,loginId,reportId);
                        resultColumns.put(resultColumn);
                    }
                }
                // This needs ONCLICK_PARAMS with an ACTION on every row. If it is missing, the
                // exception ends the loop and only the rows already built are returned.
                if(hasPermissionColumn && !isReportRunning){
                    JSONObject resultColumn = new JSONObject().put("IS_LINK",true).put("VALUE",rb.getString("admp.reports.compl_reports.common.reportresulttxt.permissions"))
                                                                .put("ACTION_NAME",resultDatum.getJSONObject("ONCLICK_PARAMS").get("ACTION"))
                                                                .put("ONCLICK_PARAMS", resultDatum.getJSONObject("ONCLICK_PARAMS"));
                    resultColumns.put(resultColumn);
                }
                if(hasMessageColumn){
                    JSONObject resultColumn = new JSONObject().put("IS_MESSAGE",true).put("KEY", rowValue);
                    // MESSAGE holds a bundle key. A row is marked as an error when the localized
                    // text contains the localized error word.
                    String message = rb.getString(resultDatum.getString("MESSAGE"));
                    if(message.contains(rb.getString("admp.mgmt.common.text.error"))){
                        resultColumn.put("ERROR", true);
                    } else{
                        resultColumn.put("ERROR", false);
                    } 
                    resultColumn.put("VALUE",message);
                    resultColumns.put(resultColumn);
                }//end of hasMessageColumn
                row.put("COLUMNS",resultColumns);
                resultData.put(row);
            } // end of for
        }
        catch(Exception ex)
        {
            // On failure the rows converted before the exception are still returned.
            ex.printStackTrace();
        }
        return resultData;
    }
   
    public static ArrayList getSharesRows1(ArrayList attributeList,AbstractListener listener,AdventNetResourceBundle rb)
    {
        Connection connection = null;
        ArrayList resultList = null; 
        DataSet dataSet = null;
        try
        {
            SelectQuery sq = listener.getSelectQuery(attributeList, null, null);
            // The fetch is limited to Range(0,1000), so larger result sets come back cut short.
            sq.setRange(new Range(0,1000));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            // resultList stays null if building or running the query fails.
            resultList = new ArrayList();
            while(dataSet.next()){
                    Hashtable resultTable = new Hashtable();
                    for(int i=0;attributeList!=null && i<attributeList.size();i++)
                    {
                        // The per-attribute catch skips only the failing attribute, and the row is
                        // still added.
                        try
                        {
                            Properties attributeProperties = (Properties)attributeList.get(i);
                            String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                            Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                            if(dataSet.getValue(columnName)!=null){
                                Object obj = dataSet.getValue(columnName);
                                if(columnName.equalsIgnoreCase("PERMISSIONS")){                    
                                    resultTable.put(attributeId,splitPermissions(ListenerUtil.getUICustomizedValues(attributeId, obj),rb));
                                } else {
                                    resultTable.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                                }
                            } else {
                                // A Hashtable cannot hold null values. A null PERMISSIONS becomes
                                // an empty string, and other null columns are left out of the row.
                                if(columnName.equalsIgnoreCase("PERMISSIONS")){
                                    resultTable.put(attributeId,"");
                                }
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    resultList.add(resultTable);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The dataSet is closed before its connection. Errors while closing are ignored.
                if(dataSet!= null)
                    dataSet.close();
                if(connection!= null)
                    connection.close();
            }
            catch (SQLException e) {
            }
        }
        return resultList;
    }
    
    public static JSONArray getChartCustomizedDataPoints(Properties prop, Integer chartType) {
        JSONArray series = new JSONArray();
        return series;
    }
    
    public static void fillChartConfig(JSONObject chartConfigJson, Properties props) {
        JSONObject config = new JSONObject();
        try {            
            // Missing plot settings default to the strings "null" and "false", not JSON null or a
            // boolean.
            config.put("plotBackgroundColor", (props.containsKey("plotBackgroundColor")?props.get("plotBackgroundColor"):"null"));
            config.put("plotBorderWidth", (props.containsKey("plotBorderWidth")?props.get("plotBorderWidth"):"null"));
            config.put("plotShadow", (props.containsKey("plotShadow")?props.get("plotShadow"):"false"));
            config.put("type", (props.containsKey("type")?props.get("type"):"pie"));
            chartConfigJson.put("chart",config);
            JSONObject title = new JSONObject();
            // The default title is a resource key, not display text.
            title.put("text", (props.containsKey("title")?props.get("title"):"admp.reports.report_chart_summary"));
            chartConfigJson.put("title",title);
            if (props.contains("tooltip")) {
                JSONObject tooltip = new JSONObject();
                tooltip.put("printFormat",props.get("tooltip"));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static boolean isInputAvailable(Long generationId) {
        try {
            
            Criteria criteria = new Criteria(Column.getColumn("ADSMReportOtherInputDetails", "REPORT_GENERATION_ID"), generationId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReportOtherInputDetails", "INPUT_PROPERTY_NAME"), "ouSitesList", 0));
            DataObject dao = CommonUtil.getPersistence().get("ADSMReportOtherInputDetails", criteria);
            
            // With no stored ouSitesList input, the input counts as available.
            if (dao.isEmpty()) {
                return true;
            } else {
                Row r = dao.getRow("ADSMReportOtherInputDetails");
                String inputString = (String)r.get("INPUT_PROPERTY_VALUE");
                JSONObject selectedList = new JSONObject(inputString);
                if (selectedList.isEmpty()) {
                    return false;
                }
                // getJSONObject throws when either key is missing. The catch then makes the method
                // return true.
                JSONObject selectedOUsJSON = selectedList.getJSONObject(String.valueOf(5));
                JSONObject selectedSitesJSON = selectedList.getJSONObject(String.valueOf(210));
                // false is returned only when both selections are empty. An empty stored object
                // also returns false above.
                if(selectedOUsJSON.isEmpty() && selectedSitesJSON.isEmpty()) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace(); // No I18N
        }
        return true;
    }
    
}
