/*
 * Connects the widgets module to the extension module framework and hands most of the work to
 * WidgetsModuleUtil. Saving a profile replaces the profile's widget mapping rows and then adds
 * widget data to the profile's widgets module object. An empty selection only clears those
 * mappings. Queries about installed extensions read the FwExtensionsVsWidgets mapping: UUID
 * lookup, a content summary appended to a caller's array, and a count of widgets tied to no
 * installed extension. Metadata generation and both processData variants always throw, and the
 * hooks for module data and usages do nothing.
 */
package com.calvodex.ads.fw.extensions.common.modules.zapp.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.extensions.common.Version;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionDataObject;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleManager;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleMeta;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileModuleObject;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileObject;
import com.calvodex.ads.fw.platform.common.zapp.widget.constant.FwZAppWidgetConstant;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class WidgetsModuleManager extends ExtensionModuleManager
{
    private static final Logger LOGGER = Logger.getLogger(WidgetsModuleManager.class.getName());

    /**
     * Counts the widgets that are not in development mode and have no FwExtensionsVsWidgets row.
     * The left join leaves INSTALLED_EXTENSION_ID null for unmapped widgets, and the null
     * criterion keeps only those. For example, a hosted widget with no mapping is counted, but the
     * same widget mapped to an installed extension is not. Math.toIntExact throws if the count
     * exceeds the int range, and the catch turns any failure into ExtensionException.
     */
    @Override
    public Integer getModuleTotalCount()
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwWidgets"));
            selectQuery.addJoin(new Join("FwWidgets", 
                    WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, new String[]{"UNIQUE_ID"}, new String[]{WidgetsModuleConstants.FwExtensionsVsWidgets.WIDGET_ID}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, WidgetsModuleConstants.FwExtensionsVsWidgets.WIDGET_ID));
            selectQuery.addSelectColumn(Column.getColumn(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, WidgetsModuleConstants.FwExtensionsVsWidgets.INSTALLED_EXTENSION_ID));
            
            Criteria criteria = new Criteria(new Column("FwWidgets", "WIDGET_MODE"), FwZAppWidgetConstant.WidgetMode.DEVELOPMENT_MODE.name(), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(new Column(WidgetsModuleConstants.FwExtensionsVsWidgets.TABLE, WidgetsModuleConstants.FwExtensionsVsWidgets.INSTALLED_EXTENSION_ID), null, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            return Math.toIntExact(DBUtilHandler.getTotalCount(selectQuery));
        }
        catch(Exception e)
        {
            throw new ExtensionException("Error while creating getting total widgets count: ", e);
        }
    }

    @Override
    public JSONArray getProfileSelectedValues(Long profileId)
    {
        return WidgetsModuleUtil.getSelectedWidgetIdsForProfileId(profileId);
    }

    /**
     * A non-empty selection first rewrites the profile's mapping rows through addModuleInDB, which
     * deletes and then re-adds them. It then adds widget content to the module object looked up by
     * the WIDGETS component name. A null or empty array only deletes the profile's mappings. If
     * addModuleData fails, the database step has already run before the ExtensionException is
     * thrown.
     */
    @Override
    public void saveProfileModule(JSONArray selectedValues, ExtensionProfileObject profileObj)
    {
        Long profileId = profileObj.getProfileId();
        if (selectedValues != null && selectedValues.length() > 0)
        {
            WidgetsModuleUtil.addModuleInDB(profileId,selectedValues);
            ExtensionProfileModuleObject moduleObj = profileObj.getModuleObject(ExtensionComponent.WIDGETS.getName());
            try
            {
                WidgetsModuleUtil.addModuleData(moduleObj, selectedValues);
            }
            catch (Exception e)
            {
                throw new ExtensionException("Error while creating custom widget profile zip: ",e);
            }
        }
        else
        {
            WidgetsModuleUtil.deleteModuleInDB(profileId);
        }
    }
    
    /**
     * This module's data goes through no generate or process path: this method and both
     * processData overloads throw ExtensionException for any input.
     */
    @Override
    public <T> ExtensionModuleMeta generateMetaData(T moduleData)
    {
        throw new ExtensionException("Invalid Module");
    }

    @Override
    public ExtensionDataObject processData(JSONObject data, JSONArray selectedUuids, Version builderVersion, ExtensionDataObject extensionDataObject) throws ExtensionException
    {
        throw new ExtensionException("Invalid Module");
    }

    @Override
    public ExtensionDataObject processData(Document xmlDocument, JSONArray selectedUuids, Version builderVersion, ExtensionDataObject extensionDataObject) throws ExtensionException
    {
        throw new ExtensionException("Invalid Module");
    }

    /**
     * Left empty, so calls have no effect for this module.
     */
    @Override
    public void updateExtensionModuleData(JSONObject moduleObject)
    {
        
    }



    /**
     * Returns one UUID string per FwExtensionsVsWidgets row that belongs to the installed
     * extension.
     */
    @Override
    public JSONArray getExtensionModuleUUIDs(Long extensionUId)
    {
        return WidgetsModuleUtil.getSelectedUUIDS(extensionUId);
    }

    /**
     * Appends the widget summary to the caller's moduleContents array in place. When the extension
     * has no mapped widgets, getWidgetsContent returns null and nothing is added. A
     * DataAccessException from the query is rethrown as ExtensionException with the data-access
     * error code.
     */
    @Override
    public void updateInstalledModuleContent(Long extensionUId,
            JSONArray moduleContents)
    {
        try
        {
            JSONArray widgetsContent = WidgetsModuleUtil.getWidgetsContent(extensionUId);
            if(widgetsContent!=null && !widgetsContent.isEmpty())
            {
                JSONUtil.concatJSONArray(moduleContents, widgetsContent);  
            }
        }
        catch (DataAccessException  e)
        {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
    }

    /**
     * Left empty, so widget usages add nothing to moduleUsages.
     */
    @Override
    public void updateInstalledModuleUsages(Long extensionUId,JSONArray moduleUsages)
    {
        
    }
}
