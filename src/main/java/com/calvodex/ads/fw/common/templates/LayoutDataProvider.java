/*
 * Per-template context that lazily loads rows from persistence and caches what it derives from
 * them. It builds the layout-to-handler and component-to-handler maps, the UI component definition
 * rows, the validation rows and the template's type. The queries are scoped by componentIds and
 * uiComponentIDs, which must be set before the lazy getters run. Each cache is filled on first use
 * and then reused. The provider also holds component containers built from a Template, a
 * naming-format array and a resource bundle, and it returns the singleton component services.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class LayoutDataProvider implements Cloneable
{
    public static final Logger LOGGER = Logger.getLogger("ADSLogger"); 
    public String templateTypeName;
    /**
     * Null until getComponentVsHandlerMap or updateCompnentVsHandlerMap runs; keys are template
     * component ids, values handler class names, and components without a handler class are
     * absent.
     */
    protected HashMap<Long,String> componentVsHandlerMap;
    /**
     * Keyed by the ADSTemplateCompDefinition UNIQUE_ID, with the handler of that definition's UI
     * component as the value.
     */
    protected HashMap<Long,String> layoutVsHandlerMap;
    public Long templateId;
    public Long templateTypeId;
    protected JSONArray namingFormats;
    protected Boolean isUpdateDynamicData = Boolean.FALSE;

    public HashMap<Long,TemplateComponentFields> templateComponentFieldsMap = new HashMap<>();

    public Boolean isSaveTemplate()
    {
        return isSaveTemplate;
    }

    public Boolean isSaveTemplate = Boolean.FALSE;
    /**
     * Cached definition rows; stays null while loading fails, so the getter retries on the next
     * call.
     */
    protected DataObject uicompTableDo; 
    protected DataObject validationsTemplateDo;

    /**
     * Both id lists must be non-null before the lazy getters run, since their toArray calls throw
     * NullPointerException on a null list.
     */
    public ArrayList<Long> componentIds;
    public ArrayList<Long> uiComponentIDs;
    //UIComponents - sub-component

    protected ADSTemplateUIComponentContainer templateUIComponentContainer;
    protected ADSTemplateComponentContainer templateComponentContainer;
    
    private ResourceBundle resourceBundle;
    public void setTemplateId(Long templateId)
    {
        this.templateId = templateId;
    }

    public ADSTemplateUIComponentContainer getTemplateUIComponentContainer()
    {
        return this.templateUIComponentContainer;
    }

    public ADSTemplateComponentContainer getTemplateComponentContainer()
    {
        return this.templateComponentContainer;
    }

    public void setTemplateUIComponentContainer(ADSTemplateUIComponentContainer templateUIComponentContainer)
    {
        this.templateUIComponentContainer = templateUIComponentContainer;
    }

    public void setTemplateComponentContainer(ADSTemplateComponentContainer templateComponentContainer)
    {
        this.templateComponentContainer = templateComponentContainer;
    }

    /**
     * Replaces the current container with a new one built from the template; the old container is
     * not updated.
     */
    public void updateTemplateUIComponentContainer(Template template)
    {
        ADSTemplateUIComponentContainer templateUIComponentContainer = new ADSTemplateUIComponentContainer();
        templateUIComponentContainer.init(template);

        this.setTemplateUIComponentContainer(templateUIComponentContainer);
    }

    public void updateTemplateComponentContainer(Template template)
    {
        ADSTemplateComponentContainer templateComponentContainer = new ADSTemplateComponentContainer();
        templateComponentContainer.init(template);

        this.setTemplateComponentContainer(templateComponentContainer);
    }

    public void setIsUpdateDynamicData(Boolean isUpdateDynamicData)
    {
        this.isUpdateDynamicData = isUpdateDynamicData;
    }

    public Boolean isUpdateDynamicData()
    {
        return this.isUpdateDynamicData;
    }
    
    /**
     * On first call this loads the definitions whose UNIQUE_ID is in uiComponentIDs together with
     * ADSUIComponents rows and derives the map. If the load fails, the error is logged, null is
     * returned and the next call tries again.
     */
    public HashMap<Long,String> getLayoutVsHandlerMap()
    {
        if( layoutVsHandlerMap == null )
        {
            try
            {    
                List<String> tables = new ArrayList<>();
                tables.add( "ADSTemplateCompDefinition" );
                tables.add("ADSUIComponents");
                List<String> optional = new ArrayList<>();
                Criteria criteria = new Criteria( Column.getColumn( tables.get(0), "UNIQUE_ID"),uiComponentIDs.toArray(), 8);
                DataObject dataObject = CommonUtil.getPersistenceLite().get( tables, optional, criteria );
                updateLayoutHandlerMap( dataObject );
            }
            catch ( DataAccessException e )
            {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return layoutVsHandlerMap;
    }
    
    /**
     * The first pass must finish before the second, because it builds UI_COMPONENT_ID to
     * COMPONENT_HANDLER from ADSUIComponents. The second pass maps each definition's UNIQUE_ID
     * through that lookup. For example, UI component 5 with handler H and definitions 101 and 102
     * pointing at 5 give {101=H, 102=H}. A definition whose UI component has no row or a null
     * handler is left out. Each call replaces the cached map, so passing an already loaded
     * DataObject seeds the cache without a query.
     */
    public void updateLayoutHandlerMap( DataObject dataObject ) throws DataAccessException
    {
        layoutVsHandlerMap = new HashMap<>();
        Iterator rows = dataObject.getRows( "ADSUIComponents" );
        HashMap<Long,String> uiCompMap = new HashMap<>();
        while ( rows.hasNext() )
        {
            Row row = (Row) rows.next();
            Long uiCompID = (Long) row.get( "UI_COMPONENT_ID" );
            String handler = (String)row.get( "COMPONENT_HANDLER" );
            uiCompMap.put( uiCompID, handler );
        }
        rows = dataObject.getRows( "ADSTemplateCompDefinition" );
        while ( rows.hasNext() )
        {
            Row row = (Row) rows.next();
            Long uiCompID = (Long) row.get( "UI_COMPONENT_ID" );
            Long layoutID = (Long) row.get( "UNIQUE_ID" );
            String handler = uiCompMap.get(uiCompID);
            if(handler != null)
            {
                layoutVsHandlerMap.put( layoutID, handler );
            }
        }
    }
   
    /**
     * Unlike the layout getter, a DataAccessException propagates here and leaves the cache null.
     */
    public HashMap<Long,String> getComponentVsHandlerMap() throws DataAccessException
    {
        if( componentVsHandlerMap == null )
        {
            Criteria criteria = new Criteria( Column.getColumn( "ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), componentIds.toArray(), 8 );
            DataObject dObj = CommonUtil.getPersistenceLite().get( "ADSTemplateComponents", criteria );
            updateCompnentVsHandlerMap( dObj );
        }
        return componentVsHandlerMap;
    }
    
    /**
     * Each call starts a fresh map; rows with a null COMPONENT_HANDLER_CLASS are skipped rather
     * than stored as null.
     */
    public void updateCompnentVsHandlerMap( DataObject dObj) throws DataAccessException
    {
        componentVsHandlerMap = new HashMap<>();
        Iterator rows = dObj.getRows( "ADSTemplateComponents" );
        while( rows.hasNext() )
        {
            Row row = (Row) rows.next();
            String componentHandlerClass = (String)row.get( "COMPONENT_HANDLER_CLASS" );
            if( componentHandlerClass == null )
            {
                continue;
            }
            Long componentID =  (Long) row.get( "TEMPLATE_COMPONENT_ID" );
            componentVsHandlerMap.put( componentID, componentHandlerClass );
        }
    }

    /**
     * Loads the definitions for uiComponentIDs with default values and UI component rows listed as
     * optional. A failed load caches null, so later calls retry.
     */
    public DataObject getUIComponentTableDo()
    {
        if( uicompTableDo == null )
        {
            DataObject dataObject = null;
            try
            {
                List<String> tables = new ArrayList<>();
                tables.add( "ADSTemplateCompDefinition" );
                tables.add( "ADSTemplateCompDefaultValues" );
                tables.add( "ADSUIComponents" );
                List<String> optional = new ArrayList<>();
                optional.add( "ADSTemplateCompDefaultValues" );
                optional.add( "ADSUIComponents" );
                Criteria criteria = new Criteria( Column.getColumn( "ADSTemplateCompDefinition", "UNIQUE_ID" ), uiComponentIDs.toArray(), 8 );
                dataObject = CommonUtil.getPersistenceLite().get( tables, optional, criteria );
            }
            catch ( DataAccessException e )
            {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            uicompTableDo = dataObject;
        }

        return uicompTableDo;
    }

    /**
     * Selects validation-map rows by TEMPLATE_COMPONENT_ID over componentIds from the tables
     * chosen by fillValidationTables, then sorts them by VALIDATION_ORDER. Callers therefore see
     * validations in that order per component. A failed load caches null, and a later call tries
     * again.
     */
    public DataObject getValidationTemplateDO()
    {
        if( validationsTemplateDo == null )
        {
            DataObject dataObject = null;
            try
            {
                List<String> tables = new ArrayList<>();
                List<String> optional = new ArrayList<>();

                this.fillValidationTables(tables, optional);

                Criteria criteria = new Criteria( Column.getColumn( "ADSTemplateComponentValidationMap", "TEMPLATE_COMPONENT_ID" ), componentIds.toArray(), 8 );
                dataObject = CommonUtil.getPersistenceLite().get( tables, optional, criteria );
                dataObject.sortRows("ADSTemplateComponentValidationMap",new SortColumn[]{ new SortColumn("ADSTemplateComponentValidationMap" , "VALIDATION_ORDER", true)});
            }
            catch ( DataAccessException e )
            {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            validationsTemplateDo = dataObject;
        }
        return validationsTemplateDo;
    }

    /**
     * Overridable hook choosing the tables for the validation query; the base version lists both
     * tables as optional too.
     */
    protected void fillValidationTables(List<String> tables, List<String> optional)
    {
        tables.add( "ADSTemplateComponentValidationMap" );
        tables.add( "ADSValidations" );
        optional.add( "ADSTemplateComponentValidationMap" );
        optional.add( "ADSValidations" );
    }

    /**
     * Created empty on first call and then returned as the same instance, so callers add formats
     * to it in place.
     */
    public JSONArray getNamingFormats()
    {
        if( namingFormats == null )
        {
            namingFormats = new JSONArray();
        }
        return namingFormats;
    }

    /**
     * templateId is set before the query, so it stays changed even if the lookup throws. Type id
     * and name both come from the first ADSUITemplateTypes row of the result.
     */
    public void setTemplateInfo( Long templateId ) throws DataAccessException
    {
        this.templateId = templateId;
        List<String> tables = new ArrayList<>();
        tables.add( "ADSUITemplates" );
        tables.add( "ADSUITemplateTypes" );
        List<String> optional = new ArrayList<>();
        Criteria criteria = new Criteria( Column.getColumn( "ADSUITemplates", "TEMPLATE_ID" ), templateId, 0 );
        DataObject dataObject = CommonUtil.getPersistenceLite().get( tables, optional, criteria );
        templateTypeId = (Long) dataObject.getFirstRow( "ADSUITemplateTypes").get("TEMPLATE_TYPE_ID");
        templateTypeName = (String) dataObject.getFirstRow( "ADSUITemplateTypes" ).get( "TEMPLATE_TYPE_NAME" );
    }
    
    /**
     * Object.clone gives a shallow copy, so the copy shares the maps, id lists, containers and
     * cached DataObjects with this provider.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    /**
     * Nothing is stored; each call returns the service's own singleton.
     */
    public TemplateComponentService getComponentService()
    {
        return TemplateComponentService.getInstance();
    }
    
    public TemplateUIComponentService getUIComponentService()
    {
        return TemplateUIComponentService.getInstance();
    }
    
    /**
     * Fetched from I18N once and cached. setResourceBundle overrides the cache, and passing null
     * there makes the next call fetch again.
     */
    public ResourceBundle getResourceBundle() throws Exception
    {
        if(this.resourceBundle == null)
        {
            this.resourceBundle = I18N.getInstance().getBundle();
        }
        
        return this.resourceBundle;
    }
    
    public void setResourceBundle(ResourceBundle rb)
    {
        this.resourceBundle = rb;
    }
    
}
