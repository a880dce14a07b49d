/*
 * Static helpers that back WidgetsModuleManager. They maintain a profile's
 * FwWidgetsVsProfileMapping rows and read them back with widget names. They also read an installed
 * extension's FwExtensionsVsWidgets rows and turn widget records into profile module data.
 * Selected values arrive as a JSON array of objects that carry WIDGET_ID. addModuleInDB replaces a
 * profile's rows by deleting them first. addModuleData loads the chosen widgets with their
 * locations and passes each one to the module object. Four of the six helpers wrap failures in
 * ExtensionException, while addModuleData and getWidgetsContent let DataAccessException propagate.
 */
package com.calvodex.ads.fw.extensions.common.modules.zapp.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.modules.zapp.widgets.WidgetsModuleConstants.FwWidgets2ProfileMapping;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileModuleObject;
import com.calvodex.ads.fw.platform.common.zapp.widget.WidgetAdapter;
import com.calvodex.ads.fw.platform.common.zapp.widget.WidgetUtil;
import com.calvodex.ads.fw.platform.common.zapp.widget.constant.FwZAppWidgetConstant;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidget;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetsModuleUtil
{

    /**
     * Builds one JSON description per selected widget and passes it to moduleObject.addZAppWidget
     * along with the widget's source and id. Each input object needs a WIDGET_ID key. Widget rows
     * and their location rows come from one DataObject, so getLocations reads from the same object
     * the loop walks.
     */
    public static void addModuleData(ExtensionProfileModuleObject moduleObject, JSONArray selectedValues) throws DataAccessException
    {
        List<Long> widgetIds = JSONUtil.jsonArrayOfJSONObjectsToLongList(selectedValues, WidgetsModuleConstants.FwWidgets2ProfileMapping.WIDGET_ID);
        DataObject customWidgetsDO = WidgetUtil.getWidgetDO(widgetIds.toArray(new Long[0]));        
        Iterator<?> widgetsIterator= customWidgetsDO.getRows("FwWidgets");
        while(widgetsIterator.hasNext())
        {
            Row widgetRow = (Row) widgetsIterator.next();
            FwWidget fwWidget=new FwWidget(widgetRow);
            fwWidget.setWidgetLocations(WidgetUtil.getLocations(customWidgetsDO, widgetRow));  
            JSONObject widget=new JSONObject();
            widget.put("id", fwWidget.getId().toString());
            widget.put("name", fwWidget.getName());
            widget.put("description",fwWidget.getDescription());
            widget.put("mode", fwWidget.getWidgetMode().name());
            // Locations are stored as the toString text of the widget's location value, not as a
            // nested JSON value.
            widget.put("locations", fwWidget.getWidgetLocations().toString());
            widget.put("source", fwWidget.getSource());
            // The stream stays null for every mode except SIGMA_HOSTED. Only hosted widgets carry
            // downloaded content, and addZAppWidget receives null for the rest.
            InputStream is=null;
            if(fwWidget.getWidgetMode().equals(FwZAppWidgetConstant.WidgetMode.SIGMA_HOSTED))
            {
                is = WidgetAdapter.getInstance().downloadWidget(fwWidget);     
            }
            moduleObject.addZAppWidget(is, fwWidget.getSource(), String.valueOf(fwWidget.getId()), widget);
        }
    }
    
    /**
     * Replaces the profile's widget mapping. All existing rows for profileId are deleted, then one
     * row per selected entry is added in a single persistence add. For example, the selection
     * [{WIDGET_ID:5},{WIDGET_ID:9}] leads to two rows, (profile,5) and (profile,9). Duplicate
     * entries in the input are not filtered here.
     */
    public static void addModuleInDB(Long profileId, JSONArray selectedValues)
    {
        try
        {
            deleteModuleInDB(profileId);
            DataObject dataObject =  CommonUtil.getPersistence().constructDataObject();
            // An entry that is not an object, or that lacks a numeric WIDGET_ID, makes
            // getJSONObject or getLong throw. The catch then wraps that in ExtensionException
            // after the delete has already run.
            for(int i=0; i<selectedValues.length(); i++)
            {
                JSONObject widgetDetails=selectedValues.getJSONObject(i);
                Long widgetId = widgetDetails.getLong(WidgetsModuleConstants.FwWidgets2ProfileMapping.WIDGET_ID);
                Row widgetsMappingRow = new Row(WidgetsModuleConstants.FwWidgets2ProfileMapping.TABLE_NAME);
                widgetsMappingRow.set(WidgetsModuleConstants.FwWidgets2ProfileMapping.PROFILE_ID,profileId);
                widgetsMappingRow.set(WidgetsModuleConstants.FwWidgets2ProfileMapping.WIDGET_ID,widgetId);
                dataObject.addRow(widgetsMappingRow);
            }
            DBHandler.getPersistence().add(dataObject); 
        }
        catch(Exception e)
        {
            throw new ExtensionException("Error while adding extension profile in DB: ", e);
        }
    }
    
    /**
     * Deletes all mapping rows whose PROFILE_ID equals profileId. It serves on its own for an
     * empty selection and as the first step of addModuleInDB.
     */
    public static void deleteModuleInDB(Long profileId)
    {
        try
        {
            DeleteQuery deleteQuery = new DeleteQueryImpl(WidgetsModuleConstants.FwWidgets2ProfileMapping.TABLE_NAME);
            deleteQuery.setCriteria(new Criteria(Column.getColumn(WidgetsModuleConstants.FwWidgets2ProfileMapping.TABLE_NAME, WidgetsModuleConstants.FwWidgets2ProfileMapping.PROFILE_ID), profileId, QueryConstants.EQUAL));
            DBHandler.getPersistence().delete(deleteQuery);
        }
        catch(Exception e)
        {
            throw new ExtensionException("Error while updating extension profile in DB: ", e);
        }
    }
    
    /**
     * Returns one object per widget mapped to the profile, shaped as {WIDGET_ID: id as a string,
     * displayName: widget name}. Widgets in development mode are filtered out by the criteria.
     */
    public static JSONArray getSelectedWidgetIdsForProfileId(Long profileId)
    {
        JSONArray result = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(FwWidgets2ProfileMapping.TABLE_NAME));
            selectQuery.addJoin(new Join(FwWidgets2ProfileMapping.TABLE_NAME, "FwWidgets", new String[]{FwWidgets2ProfileMapping.WIDGET_ID}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn(FwWidgets2ProfileMapping.TABLE_NAME, FwWidgets2ProfileMapping.PROFILE_ID), profileId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("FwWidgets", "WIDGET_MODE"), FwZAppWidgetConstant.WidgetMode.DEVELOPMENT_MODE.name(), QueryConstants.NOT_EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(FwWidgets2ProfileMapping.TABLE_NAME, FwWidgets2ProfileMapping.WIDGET_ID));
            selectQuery.addSelectColumn(Column.getColumn(FwWidgets2ProfileMapping.TABLE_NAME, FwWidgets2ProfileMapping.MAPPING_ID));
            selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "NAME"));
            DataObject dataObject =  CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> itr = dataObject.getRows(FwWidgets2ProfileMapping.TABLE_NAME);
            while(itr.hasNext())
            {
                Row row =itr.next();
                // Fetches the FwWidgets row joined to this mapping row. Both values pass through
                // String.valueOf, so a null name would appear as the text "null".
                Row widgetRow = dataObject.getRow("FwWidgets", row);
                result.put(new JSONObject()
                                .put(FwWidgets2ProfileMapping.WIDGET_ID,String.valueOf(row.get(FwWidgets2ProfileMapping.WIDGET_ID)))
                                .put("displayName",String.valueOf(widgetRow.get("NAME"))));
            }
        }
        catch (Exception e)
        {
            throw new ExtensionException("Error while getting selected widget Ids for extension profile: ", e);
        }
        return result;
    }
    
    /**
     * Reads every FwExtensionsVsWidgets row for the installed extension and returns the UUID
     * values as strings, one per mapping row.
     */
    public static JSONArray getSelectedUUIDS(Long extensionUid)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, 
                    WidgetsModuleConstants.FwExtensionsVsWidgets.INSTALLED_EXTENSION_ID), extensionUid, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, criteria);

            JSONArray moduleUuids = new JSONArray();
            Iterator<?> iterator = dataObject.getRows(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE);
            while (iterator.hasNext())
            {
                Row mappingRow = (Row) iterator.next();
                moduleUuids.put(mappingRow.get(WidgetsModuleConstants.FwExtensionsVsWidgets.UUID).toString());
            }
            return moduleUuids;
        }
        catch (DataAccessException e)
        {
            throw new ExtensionException("Exception while obtaining module UUIDs",e);
        }
    }
    
    /**
     * Builds the summary for an installed extension's widgets: an array holding one object with
     * items, count, a route link and three message keys. The inner join reads only widgets mapped
     * to extensionUid. When there are none, the method returns null rather than an empty array,
     * and updateInstalledModuleContent checks for that. For example, two mapped widgets A and B
     * give [{items:[{name:A},{name:B}], count:2, link, linkText, title}].
     */
    public static JSONArray getWidgetsContent(Long extensionUid) throws DataAccessException
    {
        JSONArray content=new JSONArray();
        JSONObject widgetsData=new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwWidgets"));
        selectQuery.addJoin(new Join("FwWidgets", WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, new String[] {"UNIQUE_ID"},new String[] {WidgetsModuleConstants.FwExtensionsVsWidgets.WIDGET_ID}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, 
                WidgetsModuleConstants.FwExtensionsVsWidgets.INSTALLED_EXTENSION_ID), extensionUid, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("FwWidgets", "UNIQUE_ID"));
		selectQuery.addSelectColumn(new Column("FwWidgets", "NAME"));
		selectQuery.addSelectColumn(new Column(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, WidgetsModuleConstants.FwExtensionsVsWidgets.WIDGET_ID));
		selectQuery.addSelectColumn(new Column(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, WidgetsModuleConstants.FwExtensionsVsWidgets.INSTALLED_EXTENSION_ID));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if(!dataObject.isEmpty())
        {
            Iterator<?> widgetRows = dataObject.getRows("FwWidgets");
            	while(widgetRows.hasNext())
    			{
    				Row widgetRow= (Row) widgetRows.next();
	                content.put(new JSONObject().put("name", widgetRow.get("NAME")));
    			}
    		// count is read from the filled items array, so it must be set after the loop.
    		widgetsData.put("items", content);
    		widgetsData.put("count", content.length());
    		widgetsData.put("link", "settings.widgets.widgets-list");
    		widgetsData.put("linkText", "ads.extension_profile.widgets.manage_widgets");
    		widgetsData.put("title", "ads.extensions.customwidgets");
    		return new JSONArray().put(widgetsData);
        }
        else
        {
            return null;
        }
    }

}
