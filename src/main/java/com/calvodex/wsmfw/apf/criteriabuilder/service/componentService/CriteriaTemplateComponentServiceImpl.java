/*
 * Links criteria rows to template components. It extends criteria queries with joins to the
 * template component tables, stores and deletes the records that tie each criteria row to a
 * component value, and builds component JSON. Work on component instances is delegated to
 * templateComponentHandler, which subclasses may replace. Most methods pair list entries by
 * position, so the lists sent to the handler and the lists it returns must keep the same order and
 * length. getComponentsMap works in two passes: collectComponentIds reserves empty slots per icon,
 * then updateComponentsMap fills them from one batched handler call.
 */
package com.calvodex.wsmfw.apf.criteriabuilder.service.componentService;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateComponentHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.wsmfw.apf.criteriabuilder.constants.APFCriteriaConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaTemplateComponentServiceImpl implements CriteriaComponentService {

    /**
     * Key under which the icon id is stored in the request maps sent to the handler and read back
     * in updateComponentsMap; a subclass can override it to use another key.
     */
    protected String getIconIdKey() {
        return "APP_ID";
    }

    /**
     * Protected and non-final so a subclass constructor can swap the handler, as the APF subclass
     * does; every handler call in this class goes through this field.
     */
    protected TemplateComponentHandler templateComponentHandler = new TemplateComponentHandler();

    @Override
    public SelectQuery addComponentQuery(SelectQuery getRowsQuery) {
        // Inner join, so only field operators that have a template component row are kept, unlike
        // the left join in addSavedComponentQuery.
        getRowsQuery.addJoin(new Join("ADSCriteriaFieldOperators","ADSCriteriaTemplateComponent",new String[]{"FIELD_OPERATOR_ID"},new String[]{"FIELD_OPERATOR_ID"},Join.INNER_JOIN));
        getRowsQuery.addSelectColumn(new Column("ADSCriteriaTemplateComponent","*"));
        return getRowsQuery;
    }

    @Override
    public SelectQuery addSavedComponentQuery(SelectQuery getRowsQuery) {
        // Left joins keep saved rows even when an operator has no component or a criteria row has
        // no stored value; those columns then come back empty.
        getRowsQuery.addJoin(new Join("ADSCriteriaFieldOperators","ADSCriteriaTemplateComponent",new String[]{"FIELD_OPERATOR_ID"},new String[]{"FIELD_OPERATOR_ID"},Join.LEFT_JOIN));
        getRowsQuery.addSelectColumn(new Column("ADSCriteriaTemplateComponent","*"));
        getRowsQuery.addJoin(new Join("ADSCriteriaRows","ADSCriteriaTemplateCompValue",new String[]{"CRITERIA_ROW_ID"},new String[]{"CRITERIA_ROW_ID"},Join.LEFT_JOIN));
        getRowsQuery.addSelectColumn(new Column("ADSCriteriaTemplateCompValue","*"));

        return getRowsQuery;
    }

    @Override
    public void saveValues(JSONArray criteriaRowList, List<Long> critRowIdList, DataObject dataObject) throws Exception {
        // Gathers the componentObject of every criteria row, in array order, so the handler can
        // save them all in one batch.
        ArrayList<JSONObject> reqComponentList = new ArrayList<JSONObject>();
        for(int i = 0; i < criteriaRowList.length(); i++) {
            reqComponentList.add(criteriaRowList.getJSONObject(i).getJSONObject("componentObject"));
        }
        ArrayList<Long> componentValueIdList = templateComponentHandler.saveValues(reqComponentList);
        // Pairs the i-th criteria row id with the i-th saved value id, so critRowIdList must
        // follow the order of criteriaRowList and be no longer than the returned id list, or get
        // throws. Rows are only added to dataObject here and are not written by this method.
        for(int idx = 0; idx < critRowIdList.size(); idx++) {
            Row componentValueRow = new Row("ADSCriteriaTemplateCompValue");
            componentValueRow.set("CRITERIA_ROW_ID", critRowIdList.get(idx));
            componentValueRow.set("COMP_VALUE_ID", componentValueIdList.get(idx));
            dataObject.addRow(componentValueRow);
        }
    }

    @Override
    public void deleteValues(List<Long> critIdList) throws Exception {
        // Loads the given criteria with their rows and linked component value records; left joins
        // let criteria without rows or values come back without error.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSCriteria"));
        Criteria crCriteria = new Criteria(new Column("ADSCriteria", "CRITERIA_ID"), critIdList.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(crCriteria);
        Join join1 = new Join("ADSCriteria", "ADSCriteriaRows", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join1);
        Join join2 = new Join("ADSCriteriaRows", "ADSCriteriaTemplateCompValue", new String[]{"CRITERIA_ROW_ID"}, new String[]{"CRITERIA_ROW_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join2);
        selectQuery.addSelectColumn(new Column("ADSCriteria", "CRITERIA_ID"));
        selectQuery.addSelectColumn(new Column("ADSCriteriaRows", "CRITERIA_ROW_ID"));
        selectQuery.addSelectColumn(new Column("ADSCriteriaTemplateCompValue", "*"));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Iterator<Row> templateCompValueItr = dataObject.getRows("ADSCriteriaTemplateCompValue");
        ArrayList<Long> componentValueIdList = new ArrayList<>();
        // Gathers the value id of every linked record; criteria with no linked value add nothing.
        while (templateCompValueItr.hasNext()) {
            Row tempCompRow = templateCompValueItr.next();
            componentValueIdList.add((long) tempCompRow.get("COMP_VALUE_ID"));
        }
        // Skips the handler call when nothing is linked. Only the component values are passed for
        // deletion; the ADSCriteriaTemplateCompValue link rows are not removed by this method.
        if(!componentValueIdList.isEmpty()) {
            templateComponentHandler.deleteValues(componentValueIdList);
        }
    }

    public JSONObject getComponentDetailForFieldOperatorRow(DataObject dataObject, Row getFieldOperatorRow) throws Exception {
        // Finds the component row that the operator row references in the same DataObject, so the
        // query must have joined ADSCriteriaTemplateComponent for that operator.
        Row compRow = dataObject.getRow("ADSCriteriaTemplateComponent", getFieldOperatorRow);

        return new JSONObject().put("componentId", compRow.get("TEMPLATE_COMPONENT_NAME"));
    }

    @Override
    public void setValueOptions(DataObject dataObject, Row fieldRow, JSONObject profileJSON) throws Exception {}

    @Override
    public JSONObject getComponentsMap(Map<Long,JSONObject> fieldsMap, JSONObject operatorSets, JSONObject properties) throws Exception{

        JSONObject iconVsComponentMap = new JSONObject();

        ArrayList< HashMap<String, Object>> componentIdList = new ArrayList<>();

        // Falls back to -1 when properties is null, JSON null or has no APP_CONFIG_ID; this value
        // is copied into every component entry built below.
        final Long appConfigId=properties!=null && properties!= JSONObject.NULL ? properties.optLong(APFCriteriaConstants.APP_CONFIG_ID,-1):-1;

        // Example: two fields with iconId 5 whose operator sets both offer componentId "text" give
        // one request entry, because the second field finds "text" already reserved, and the
        // result is {"5": {"text": component JSON with APP_CONFIG_ID}}.
        for (Long key : fieldsMap.keySet()) {

            JSONObject value  = fieldsMap.get(key);

            // -1 marks a field without an icon; all such fields share the map key "-1".
            Long iconId = value.optLong("iconId", -1);

            collectComponentIds(value,iconId,appConfigId,operatorSets,iconVsComponentMap,componentIdList);
        }
        // A single handler call fills every slot reserved during the loop.
        updateComponentsMap(componentIdList,iconVsComponentMap);
        return iconVsComponentMap;
    }

    protected void collectComponentIds(JSONObject fieldObj, Long iconId, Long appconfigId,JSONObject operatorSets,JSONObject iconVsComponentMap, ArrayList<HashMap<String, Object>> componentIdList){
        // The field's type is the key of its operator set in operatorSets; a missing set or
        // options array throws JSONException.
        long operatorSetId = fieldObj.getLong("type");

        JSONArray operators = operatorSets.getJSONObject(Long.toString(operatorSetId)).getJSONArray("options");

        JSONObject componentMap = new JSONObject();

        // Reuses the map already built for this icon, so components seen on earlier fields are not
        // requested again.
        if(iconVsComponentMap.has(iconId.toString())){
            componentMap = iconVsComponentMap.getJSONObject(iconId.toString());
        }

        for (Object operator : operators) {

            String componentId = ((JSONObject) operator).getJSONObject("componentDetails").getString("componentId");

            // Skips components already reserved for this icon, so each icon and component pair is
            // requested only once.
            if(componentMap.has(componentId))
                continue;

            HashMap<String, Object> componentObjMap = new HashMap<>();

            // While getIconIdKey returns APP_ID, as here, the next put writes the same key, so the
            // stored value is the raw iconId with -1 included, and updateComponentsMap turns it
            // into the key "-1".
            componentObjMap.put(getIconIdKey(),iconId == -1 ? null : iconId);
            componentObjMap.put(APFCriteriaConstants.APP_ID,fieldObj.optLong("iconId", -1));
            componentObjMap.put("COMPONENT_ID", componentId);
            componentObjMap.put(APFCriteriaConstants.APP_CONFIG_ID,appconfigId);
            componentIdList.add(componentObjMap);

            // The empty object marks the component as taken until updateComponentsMap replaces it
            // with the full component JSON.
            componentMap.put(componentId.toString(), new JSONObject());
        }

        iconVsComponentMap.put(iconId.toString(), componentMap);

    }


    protected void updateComponentsMap(ArrayList< HashMap<String, Object>> componentIdList,JSONObject iconVsComponentMap) throws Exception{
        // The handler is expected to return components in the same order as componentIdList;
        // indexTmp walks both lists together.
        ArrayList<TemplateComponent> componentList = templateComponentHandler.getTemplateComponentList(componentIdList);
        int indexTmp = 0;
        for(HashMap<String, Object> reqComponent : componentIdList) {
            // A null icon id maps back to "-1", the key collectComponentIds uses for fields
            // without an icon.
            String iconId = reqComponent.get(getIconIdKey()) == null ? "-1" : reqComponent.get(getIconIdKey()).toString();
            String componentId = reqComponent.get("COMPONENT_ID").toString();

            JSONObject componentMap = (JSONObject) iconVsComponentMap.get(iconId);
            componentMap.put(componentId, componentList.get(indexTmp).toJSONObject());

            // Copies the app config id onto the component JSON when the request map has one;
            // getComponentsMap supplies -1 when none is set.
            if(reqComponent.get(APFCriteriaConstants.APP_CONFIG_ID)!=null)
                ((JSONObject)componentMap.get(componentId)).put(APFCriteriaConstants.APP_CONFIG_ID,reqComponent.get(APFCriteriaConstants.APP_CONFIG_ID));

            indexTmp++;
        }
    }
    @Override
    public JSONObject getSavedComponentDetails(DataObject dataObject, Row criteriaRow, JSONObject properties) throws Exception {
        // Both rows are found through references on criteriaRow, so dataObject must come from a
        // query extended by addSavedComponentQuery.
        Row fieldOperatorRow = dataObject.getRow("ADSCriteriaFieldOperators", criteriaRow);
        Row tempCompValRow = dataObject.getRow("ADSCriteriaTemplateCompValue", criteriaRow);
        JSONObject componentDetails = getComponentDetailForFieldOperatorRow(dataObject, fieldOperatorRow);

        // Same -1 fallback as in getComponentsMap when properties gives no app config id.
        componentDetails.put(APFCriteriaConstants.APP_CONFIG_ID,properties!=null && properties != JSONObject.NULL ? properties.optLong(APFCriteriaConstants.APP_CONFIG_ID,-1):-1);

        // valueId is what getComponentIdMapList later reads to load the stored value.
        return componentDetails.put("valueId", tempCompValRow.get("COMP_VALUE_ID"));
    }

    @Override
    public void setComponentObjects(JSONArray criteriaRowList) throws Exception {
        // Each row gets the full component JSON of the component at the same index in the
        // handler's result.
        ArrayList<HashMap<String, Object>> componentList = getComponentIdMapList(criteriaRowList);
        ArrayList<TemplateComponent> templateComponentList = templateComponentHandler.getTemplateComponentList(componentList);
        for(int index = 0; index < criteriaRowList.length(); index++) {
            JSONObject criteriaRowObj = (JSONObject) criteriaRowList.get(index);
            criteriaRowObj.put("componentObject",templateComponentList.get(index).toJSONObject());
        }
    }

    @Override
    public void setComponentValueObjects(JSONArray criteriaRowList) throws Exception {
        ArrayList<HashMap<String, Object>> componentList = getComponentIdMapList(criteriaRowList);
        ArrayList<TemplateComponent> templateComponentList = templateComponentHandler.getTemplateComponentList(componentList);
        for(int index = 0; index < criteriaRowList.length(); index++) {
            JSONObject criteriaRowObj = (JSONObject) criteriaRowList.get(index);
            // Unlike setComponentObjects, only the component's current value is copied, into the
            // row's value key.
            criteriaRowObj.put("value", templateComponentList.get(index).getValue());
        }
    }

    @Override
    public void setValueFromComponentObjects(JSONArray criteriaRowList) throws Exception {
        // Here components are rebuilt from each row's value JSON instead of stored ids, and the
        // array is read by position.
        ArrayList<JSONObject> componentList = getComponentList(criteriaRowList);
        TemplateComponent[] templateComponentArray = templateComponentHandler.initTemplateComponents(componentList);
        for(int index = 0; index < criteriaRowList.length(); index++) {
            JSONObject criteriaRowObj = (JSONObject) criteriaRowList.get(index);
            criteriaRowObj.put("value", templateComponentArray[index].getValue());
        }
    }

    private ArrayList<HashMap<String, Object>> getComponentIdMapList(JSONArray criteriaRowList) {
        ArrayList<HashMap<String, Object>> componentList = new ArrayList<HashMap<String, Object>>();
        for(int idx = 0; idx < criteriaRowList.length(); idx++) {
            JSONObject criteriaRowObj = criteriaRowList.getJSONObject(idx);
            JSONObject componentDetails = criteriaRowObj.getJSONObject("componentDetails");
            HashMap<String, Object> componentObjMap = new HashMap<String, Object>();
            // Each row needs componentDetails with componentId and valueId, or the getters throw;
            // iconId is optional and -1 becomes null.
            long iconId = criteriaRowObj.optLong("iconId", -1);
            componentObjMap.put(getIconIdKey(), iconId == -1 ? null : iconId);
            componentObjMap.put("COMPONENT_ID",componentDetails.getString("componentId"));
            componentObjMap.put("VALUE_MAP_ID",componentDetails.getLong("valueId"));
            componentList.add(componentObjMap);
        }
        return componentList;
    }

    private ArrayList<JSONObject> getComponentList(JSONArray criteriaRowList) {
        ArrayList<JSONObject> componentList = new ArrayList<JSONObject>();
        for(int idx = 0; idx < criteriaRowList.length(); idx++) {
            JSONObject criteriaRowObj = criteriaRowList.getJSONObject(idx);
            // Each row's value must be a JSON object, and it is passed to the handler as is.
            JSONObject componentDetails = criteriaRowObj.getJSONObject("value");
            componentList.add(componentDetails);
        }
        return componentList;
    }
}
