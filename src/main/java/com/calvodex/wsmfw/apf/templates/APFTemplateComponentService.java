/*
 * Keeps per-application field data for each template component and uses it to move attribute
 * values, load validations and serialize components. Both init methods fill an
 * APFTemplateComponentFields object with a list of JSON app entries, either from persisted rows or
 * from a JSON description. That object is cached in the layout data provider's map under the
 * component id, so every later method reads the same instance. Get, set and update calls go to the
 * component itself when it implements APFTemplateComponentInterface, and otherwise to the default
 * implementations here. fillJSONObject writes the app list and mandatory flag under the same keys
 * the JSON init reads back.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateComponentService;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.templates.validation.ComponentValidation;
import com.calvodex.wsmfw.apf.templates.uicomponents.NamingFormatComponent;
import com.calvodex.wsmfw.apf.templates.validation.APFComponentValidation;
import com.calvodex.wsmfw.apf.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFTemplateComponentService extends TemplateComponentService
{

    /**
     * Protected so that instances come from getInstance or from subclasses.
     */
    protected APFTemplateComponentService()
    {

    }

    /**
     * Shared instance, created lazily by getInstance.
     */
    private static APFTemplateComponentService apfTemplateComponentInstance = null;

    /**
     * Creates the instance on the first call that finds the field null, and returns the stored
     * instance on every call after that.
     */
    public static APFTemplateComponentService getInstance()
    {
        if (apfTemplateComponentInstance == null)
        {
            synchronized (APFTemplateComponentService.class)
            {
                apfTemplateComponentInstance = new APFTemplateComponentService();
            }
        }
        return apfTemplateComponentInstance;
    }

    /**
     * True when the component itself is flagged mandatory or any of its app fields is mandatory; a
     * null hasMandatoryFields counts as false. Looking up the fields also registers an empty
     * fields object if the component has none yet.
     */
    public Boolean isMandatoryComponent(TemplateComponent templateComponent)
    {
        Boolean isMandatoryComp = templateComponent.isMandatory;
        APFTemplateComponentFields templateComponentFields = getTemplateComponentFields(templateComponent);
        if(isMandatoryComp || (templateComponentFields.hasMandatoryFields != null&& templateComponentFields.hasMandatoryFields))
        {
            return true;
        }
        return false;
    }

    @Override
    public APFTemplateComponentFields getTemplateComponentFields(TemplateComponent templateComponent)
    {
        // The lookup is keyed by templateComponentId, so the id must be set before this is called;
        // the cast requires every entry in the provider's map to be an APFTemplateComponentFields.
        APFTemplateComponentFields templateComponentFields = (APFTemplateComponentFields) templateComponent.getLayoutDataProvider().templateComponentFieldsMap.get(templateComponent.templateComponentId);
        // The first request creates and registers an empty fields object, so later calls for the
        // same id share and mutate that one instance.
        if (templateComponentFields == null)
        {
            templateComponentFields =  new APFTemplateComponentFields();
            templateComponent.getLayoutDataProvider().templateComponentFieldsMap.put(templateComponent.templateComponentId,templateComponentFields);
            return templateComponentFields;
        }
        return templateComponentFields;
    }

    /**
     * The id is set first because getTemplateComponentFields keys on it. App fields are loaded
     * before the base init runs, and the mandatory flag is recomputed afterwards from the loaded
     * app list.
     */
    @Override
    public void init(TemplateComponent templateComponent, DataObject dataObject, Row compRow, ResourceBundle rb, Long valueMapId) throws Exception
    {
        templateComponent.templateComponentId = (Long) compRow.get("TEMPLATE_COMPONENT_ID");
        APFTemplateComponentFields apfTemplateComponentFields = getTemplateComponentFields(templateComponent);
        setAppFields(templateComponent,dataObject,apfTemplateComponentFields);
        super.init(templateComponent, dataObject, compRow, rb, valueMapId);
        updateMandatoryAppFields(templateComponent, apfTemplateComponentFields);
    }

    /**
     * Rebuilds fields from JSON shaped like fillJSONObject's output. APPS entries are appended to
     * the cached list rather than replacing it, so repeating this for the same id duplicates
     * entries. A missing HAS_MANDATORY_FIELDS reads as false, and the flag is taken as given
     * rather than recomputed.
     */
    @Override
    public void init(TemplateComponent templateComponent, JSONObject component, Integer priority, Integer columnIndex) throws Exception
    {
        templateComponent.templateComponentId  = StringUtil.parseLong(component.opt("TEMPLATE_COMPONENT_ID"));
        JSONArray apps = component.optJSONArray("APPS");
        APFTemplateComponentFields apfTemplateComponentFields = getTemplateComponentFields(templateComponent);
        if(apps != null)
        {
            for(Object app : apps)
            {
                apfTemplateComponentFields.appList.add((JSONObject) app);
            }
        }
        apfTemplateComponentFields.hasMandatoryFields = component.optBoolean("HAS_MANDATORY_FIELDS");
        super.init(templateComponent, component, priority, columnIndex);
    }

    /**
     * Turns each APFTemplateApplicationFields row of this component into a JSON app entry carrying
     * logo class, ids, IS_MANDATORY, SHOW_ICON and its attributes. Nothing is added when the
     * provider is not an APFLayoutDataProvider or has no app config details, and rows for apps
     * outside the provider's app id set are skipped.
     */
    private void setAppFields(TemplateComponent templateComponent, DataObject templateDO, APFTemplateComponentFields apfTemplateComponentFields) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("APFTemplateApplicationFields", "TEMPLATE_COMPONENT_ID"), templateComponent.templateComponentId, QueryConstants.EQUAL);
        Iterator<Row> rows = templateDO.getRows("APFTemplateApplicationFields", criteria);
        if(!(templateComponent.getLayoutDataProvider() instanceof APFLayoutDataProvider)){
            return;
        }
        APFLayoutDataProvider layoutDataProvider = (APFLayoutDataProvider) templateComponent.getLayoutDataProvider();
        HashMap<Long, String> appIconMap = layoutDataProvider.getAppIconMap();
        APFTemplateAppConfigDetails apfTemplateAppConfigDetails = layoutDataProvider.getAPFTemplateAppConfigDetails();
        if(apfTemplateAppConfigDetails == null)
        {
            return;
        }
        // Default for rows whose SHOW_ICON is null: with two configured apps the icon is shown,
        // with one it is hidden.
        boolean hasMultipleApps = apfTemplateAppConfigDetails.size() > 1;
        HashSet<Long> appIdSet = layoutDataProvider.getAppIdSet();
        while(rows.hasNext())
        {
            Row appFieldRow = rows.next();

            Long applicationFieldId = (Long) appFieldRow.get("APPLICATION_FIELD_ID");
            Long appID = (Long) appFieldRow.get("APP_ID");

            if(!appIdSet.contains(appID))
            {
                continue;
            }
            JSONObject appDetails = new JSONObject();
            String appLogoPath = appIconMap.get(appID);
            // Builds a CSS class string from the icon map value, so a value x becomes
            // "fw-inline-icon fw-icn-app-x fw-mt-m1".
            appLogoPath = "fw-inline-icon fw-icn-app-"+appLogoPath+" fw-mt-m1";
            appDetails.put("APP_LOGO_PATH",appLogoPath);
            appDetails.put("APP_ID",appID);
            appDetails.put("APPLICATION_FIELD_ID",applicationFieldId);
            appDetails.put("IS_MANDATORY",appFieldRow.get("IS_MANDATORY"));
            boolean showIcon;
            if(appFieldRow.get("SHOW_ICON") != null)
            {
                showIcon = (Boolean) appFieldRow.get("SHOW_ICON");
            }
            else
            {
                showIcon = hasMultipleApps;
            }
            appDetails.put("SHOW_ICON",showIcon);

            // The attributes of this app field are matched by APPLICATION_FIELD_ID and stored as
            // id/type pairs under ATTRIBUTES, which the attribute get and set methods iterate.
            Criteria attributeCrit = new Criteria(Column.getColumn("APFTemplateAttributeFields", "APPLICATION_FIELD_ID"), applicationFieldId, QueryConstants.EQUAL);

            Iterator<Row> attributeRows = templateDO.getRows("APFTemplateAttributeFields", attributeCrit);
            JSONArray attributeList = new JSONArray();
            while(attributeRows.hasNext())
            {
                Row attRow = attributeRows.next();
                JSONObject attribute = new JSONObject();
                attribute.put("ATTRIBUTE_ID",attRow.get("ATTRIBUTE_ID"));
                attribute.put("ATTRIBUTE_TYPE",attRow.get("ATTRIBUTE_TYPE"));
                attributeList.put(attribute);
            }
            appDetails.put("ATTRIBUTES",attributeList);
            apfTemplateComponentFields.appList.add(appDetails);
        }
    }

    public HashMap<Long,Object> getAttributeValue(TemplateComponent templateComponent) throws Exception
    {
        HashMap<Long, Object> attributeValueMap = new HashMap<>();
        return getAttributeValue(templateComponent,attributeValueMap);
    }

    public HashMap<Long,Object> getAttributeValue(TemplateComponent templateComponent, HashMap<Long, Object> attributeValueMap) throws Exception
    {
        return getAttributeValue(templateComponent, attributeValueMap, null);
    }

    /**
     * Lets a component that implements APFTemplateComponentInterface produce its own values; every
     * other component uses getAPFAttributeValue.
     */
    public HashMap<Long,Object> getAttributeValue(TemplateComponent templateComponent,HashMap<Long,Object> attributeValueMap, String valueType) throws Exception
    {
        if( templateComponent instanceof APFTemplateComponentInterface )
        {
            return ((APFTemplateComponentInterface) templateComponent).getAttributeValue(attributeValueMap, valueType);
        }
        return getAPFAttributeValue(templateComponent,attributeValueMap, valueType);
    }

    /**
     * Dispatches exactly like the three-argument getAttributeValue, to the component's own
     * getAttributeValue or to getAPFAttributeValue.
     */
    public HashMap<Long, Object> getModifiedAttributeValues(TemplateComponent templateComponent, HashMap<Long,Object> attributeValueMap, String valueType) throws Exception
    {
        if( templateComponent instanceof APFTemplateComponentInterface )
        {
            return ((APFTemplateComponentInterface) templateComponent).getAttributeValue(attributeValueMap, valueType);
        }
        return getAPFAttributeValue(templateComponent,attributeValueMap, valueType);
    }


    /**
     * Writes the component's value, converted by getComponentValueType for valueType, under every
     * attribute id of every app entry, overwriting existing keys. For example, apps with
     * attributes 5 and 7 put the same value under both 5 and 7. Nothing is written while getValue
     * returns null, and the map passed in is the one returned.
     */
    public HashMap<Long,Object> getAPFAttributeValue(TemplateComponent templateComponent,HashMap<Long,Object> attributeValueMap, String valueType)
    {

        Object value  = templateComponent.getComponentValueType( valueType );
        APFTemplateComponentFields templateComponentFields = getTemplateComponentFields(templateComponent);

        for(JSONObject apps:templateComponentFields.appList)
        {
            // getJSONArray throws when ATTRIBUTES is missing; entries from setAppFields always
            // have it, but entries appended from JSON must carry it too.
            JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
            for(Object attribute : attributes)
            {
                Long attributeId = ((JSONObject) attribute).getLong("ATTRIBUTE_ID");
                if(templateComponent.getValue() != null)
                {
                    attributeValueMap.put(attributeId, value);
                }
            }
        }
        return attributeValueMap;
    }

    public void setAttributeValue(TemplateComponent templateComponent, HashMap<Long, Object> attributeValueMap) throws Exception
    {
        setAttributeValue( templateComponent,attributeValueMap, null);
    }

    /**
     * Components implementing APFTemplateComponentInterface read the map themselves; every other
     * component uses setAPFAttributeValue.
     */
    public void setAttributeValue(TemplateComponent templateComponent,HashMap<Long,Object> attributeValueMap, String type) throws Exception
    {
        if( templateComponent instanceof APFTemplateComponentInterface)
        {
            ((APFTemplateComponentInterface) templateComponent).setAttributeValue(attributeValueMap, type);
            return;
        }
        setAPFAttributeValue(templateComponent, attributeValueMap, type);
    }


    /**
     * Calls updateComponentValue once per attribute id, in app-list then attribute order, passing
     * null when the map has no value for that id.
     */
    public void setAPFAttributeValue(TemplateComponent templateComponent,HashMap<Long,Object> attributeValueMap, String type) throws Exception
    {
        APFTemplateComponentFields templateComponentFields = getTemplateComponentFields(templateComponent);

        for(JSONObject apps:templateComponentFields.appList)
        {
            JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
            for(Object attribute : attributes)
            {
                Long attributeId = ((JSONObject) attribute).getLong("ATTRIBUTE_ID");
                Object value = attributeValueMap.get(attributeId);
                templateComponent.updateComponentValue( type,value );
            }
        }

    }


    /**
     * Components implementing APFTemplateComponentInterface handle the update themselves; every
     * other component uses updateAppSpecificDataImpl.
     */
    public void updateAppSpecificData(TemplateComponent templateComponent) throws Exception
    {
        if( templateComponent instanceof APFTemplateComponentInterface)
        {
            ((APFTemplateComponentInterface) templateComponent).updateAppSpecificData();
            return;
        }
        updateAppSpecificDataImpl(templateComponent);
    }

    /**
     * Forwards the update to each UI component that implements APFTemplateUIComponentInterface,
     * then recomputes hasMandatoryFields from the app list.
     */
    public void updateAppSpecificDataImpl(TemplateComponent templateComponent)
    {
        for(TemplateUIComponent templateUIComponent : templateComponent.getAllUIComponents())
        {
            if( templateUIComponent instanceof APFTemplateUIComponentInterface)
            {
                ((APFTemplateUIComponentInterface) templateUIComponent).updateAppSpecificData();
            }
        }
        updateMandatoryAppFields(templateComponent, getTemplateComponentFields(templateComponent));
    }

    /**
     * Same dispatch as updateAppSpecificData, for domain-specific data.
     */
    public void updateDomainSpecificData(TemplateComponent templateComponent) throws Exception
    {
        if( templateComponent instanceof APFTemplateComponentInterface)
        {
            ((APFTemplateComponentInterface) templateComponent).updateDomainSpecificData();
            return;
        }
        updateDomainSpecificDataImpl(templateComponent);
    }

    /**
     * Unlike the app-specific variant, this leaves hasMandatoryFields unchanged.
     */
    public void updateDomainSpecificDataImpl(TemplateComponent templateComponent)
    {
        for(TemplateUIComponent templateUIComponent : templateComponent.getAllUIComponents())
        {
            if( templateUIComponent instanceof APFTemplateUIComponentInterface)
            {
                ((APFTemplateUIComponentInterface) templateUIComponent).updateDomainSpecificData();
            }
        }
    }

    /**
     * The flag is reset first so that a stale true cannot survive. Entries without IS_MANDATORY
     * count as not mandatory, an empty list gives false, and the loop stops at the first mandatory
     * entry.
     */
    private void updateMandatoryAppFields(TemplateComponent templateComponent, APFTemplateComponentFields apfTemplateComponentFields)
    {
        apfTemplateComponentFields.hasMandatoryFields = false;
        for(JSONObject jsonObject : apfTemplateComponentFields.appList)
        {
            if(jsonObject.has("IS_MANDATORY") && jsonObject.getBoolean("IS_MANDATORY"))
            {
                apfTemplateComponentFields.hasMandatoryFields = true;
                break;
            }
        }
    }

    /**
     * Loads the component's validation map rows and skips two kinds. One is rows linked to
     * application fields that are not in this component's app list. The other is rows whose
     * template type differs from the provider's. Each remaining row becomes a validation, tagged
     * with its app when it is linked to an application field.
     */
    public ArrayList<ComponentValidation> getComponentValidations(TemplateComponent templateComponent, Long templateComponentId, DataObject templateDO) throws Exception
    {
        ArrayList<ComponentValidation> componentValidations = new ArrayList<>();
        APFTemplateComponentFields apfTemplateComponentFields = getTemplateComponentFields(templateComponent);
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponentValidationMap", "TEMPLATE_COMPONENT_ID"), templateComponentId, QueryConstants.EQUAL);
        Iterator<JSONObject> appList = apfTemplateComponentFields.appList.iterator();
        ArrayList<Long> appFieldIds = new ArrayList<>();
        while(appList.hasNext())
        {
            JSONObject app = appList.next();
            if(app.has("APPLICATION_FIELD_ID"))
            {
                appFieldIds.add(app.getLong("APPLICATION_FIELD_ID"));
            }
        }

        // Validations mapped to application fields outside this component are skipped
        Criteria appExcludeCriteria = new Criteria(Column.getColumn("APFTemplateApplicationFieldValidationMapping", "APPLICATION_FIELD_ID"), appFieldIds.toArray(), QueryConstants.NOT_IN);
        Iterator<Row> excludeRows = templateDO.getRows("APFTemplateApplicationFieldValidationMapping", appExcludeCriteria);
        ArrayList<Long> excludeMapList = new ArrayList<>();
        while(excludeRows.hasNext())
        {
            Row excludeRow = excludeRows.next();
            excludeMapList.add((Long) excludeRow.get("COMPONENT_VALIDATION_MAPPING_ID"));
        }

        Iterator<Row> valiMapRows = templateDO.getRows("ADSTemplateComponentValidationMap", criteria);
        while(valiMapRows.hasNext())
        {
            Row mapRow = valiMapRows.next();
            if(excludeMapList.contains(mapRow.get("UNIQUE_ID")))
            {
                continue;
            }
            // The type filter applies only when both sides are non-null. A row with type 3 under a
            // provider with type 4 is skipped, while a row with a null type is kept.
            if(mapRow.get("TEMPLATE_TYPE_ID") != null && templateComponent.getLayoutDataProvider().templateTypeId != null && !mapRow.get("TEMPLATE_TYPE_ID").equals(templateComponent.getLayoutDataProvider().templateTypeId))
            {
                continue;
            }
            Criteria appFieldCriteria = new Criteria(Column.getColumn("APFTemplateApplicationFieldValidationMapping", "COMPONENT_VALIDATION_MAPPING_ID"), mapRow.get("UNIQUE_ID"), QueryConstants.EQUAL);
            // Null when the validation is not tied to any application field; the validation then
            // keeps a null appID and passes the later app filter unconditionally.
            Row appFieldRow = templateDO.getRow("APFTemplateApplicationFieldValidationMapping", appFieldCriteria);
            ComponentValidation componentValidationObject = getComponentValidationObject(templateDO,mapRow,appFieldRow);
            componentValidations.add(componentValidationObject);
        }
        return componentValidations;
    }

    /**
     * Builds the base validation with the two-argument overload. When an application-field mapping
     * exists, it finds the matching APFTemplateApplicationFields row and copies its APP_ID onto
     * the validation. The cast requires the built object to be an APFComponentValidation.
     */
    public ComponentValidation getComponentValidationObject(DataObject templateDO, Row validationMapRow, Row appFieldRow) throws Exception
    {
        ComponentValidation componentValidationObject = getComponentValidationObject(templateDO,validationMapRow);
        if(appFieldRow != null)
        {
            Row appMapRow = templateDO.getFirstRow("APFTemplateApplicationFields", appFieldRow);
            ((APFComponentValidation) componentValidationObject).appID = (Long) appMapRow.get("APP_ID");
        }
        templateDO.getRows("APFTemplateApplicationFields", appFieldRow);
        return componentValidationObject;
    }

    /**
     * Supplies the validation subclass that can carry an appID.
     */
    public ComponentValidation getComponentValidationObjectInstance()
    {
        return new APFComponentValidation();
    }

    /**
     * When the value is eligible for the current app config, copies values between UI components
     * that share a uiComponentDefinitionId. A naming-format source does not copy its value;
     * instead it marks the target as using a rule naming format and records the source's formatId.
     * Returns whether anything was applied.
     */
    public boolean fillRuleValues(TemplateComponent templateComponent, TemplateComponent assignValueComp) throws Exception
    {
        APFLayoutDataProvider layoutDataProvider = (APFLayoutDataProvider) templateComponent.getLayoutDataProvider();
        if(isEligibleAppConfigValue(templateComponent, assignValueComp.value, layoutDataProvider.getAPFTemplateAppConfigDetails()))
        {
            for(TemplateUIComponent templateUIComponent : templateComponent.getAllUIComponents())
            {
                for(TemplateUIComponent uiComp : assignValueComp.getAllUIComponents())
                {
                    if(templateUIComponent.uiComponentDefinitionId.equals(uiComp.uiComponentDefinitionId))
                    {
                        if(uiComp instanceof NamingFormatComponent)
                        {
                            NamingFormatComponent comp1 = (NamingFormatComponent) templateUIComponent;
                            NamingFormatComponent comp2 = (NamingFormatComponent) uiComp;
                            comp1.isRuleNamingFormat = true;
                            comp1.ruleNamingFormatId = comp2.formatId;
                            continue;
                        }
                        templateUIComponent.setValue(uiComp.getValue());
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Components that do not implement APFTemplateComponentInterface accept any value.
     */
    public boolean isEligibleAppConfigValue(TemplateComponent templateComponent, Object value, APFTemplateAppConfigDetails appConfigDetails) throws Exception
    {
        if(templateComponent instanceof APFTemplateComponentInterface)
        {
            return ((APFTemplateComponentInterface) templateComponent).isEligibleAppConfigValue(value, appConfigDetails);
        }
        return true;
    }

    /**
     * With app config details present, a validation carrying an appID is kept only if some config
     * entry has that appId and isSelected is null or true. Validations without an appID are always
     * kept. For example, appID 9 survives only when app 9 is configured and not deselected.
     * Without config details the base list is returned unfiltered.
     */
    @Override
    public ArrayList<ComponentValidation> getComponentValidations(TemplateComponent templateComponent)
    {
        ArrayList<ComponentValidation> componentValidations = super.getComponentValidations(templateComponent);
        APFTemplateAppConfigDetails appConfigDetails = ((APFLayoutDataProvider) templateComponent.getLayoutDataProvider()).getAPFTemplateAppConfigDetails();
        if(appConfigDetails == null)
        {
            return componentValidations;
        }
        ArrayList<ComponentValidation> validations = new ArrayList<>();
        for(ComponentValidation componentValidation : componentValidations)
        {
            if(componentValidation instanceof APFComponentValidation && ((APFComponentValidation) componentValidation).appID != null)
            {
                for(APFTemplateAppConfigDetails.APFTemplateAppConfigDetail appDetails : appConfigDetails)
                {
                    if((appDetails.isSelected == null || appDetails.isSelected) && appDetails.appId != null && appDetails.appId.equals(((APFComponentValidation) componentValidation).appID))
                    {
                        validations.add(componentValidation);
                        break;
                    }
                }
            }
            else
            {
                validations.add(componentValidation);
            }
        }
        return validations;
    }

    /**
     * The base fields are written first; APPS and HAS_MANDATORY_FIELDS are added under the keys
     * that the JSON init reads back.
     */
    @Override
    public void fillJSONObject(TemplateComponent templateComponent, JSONObject templateComponentDetails) throws Exception
    {
        super.fillJSONObject(templateComponent, templateComponentDetails);
        APFTemplateComponentFields apfTemplateComponentFields = getTemplateComponentFields(templateComponent);
        templateComponentDetails.put("APPS",apfTemplateComponentFields.appList);
        templateComponentDetails.put("HAS_MANDATORY_FIELDS",apfTemplateComponentFields.hasMandatoryFields);
    }
}
