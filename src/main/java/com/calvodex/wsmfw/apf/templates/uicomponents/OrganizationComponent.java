/*
 * Offers organization attribute values as the choices of a template select field. When built from
 * persisted data, it collects attribute ids from the component's application list, loads the
 * matching ADSTemplateOrgAttributeValues rows and turns each row into a select option. When built
 * from layout JSON, it takes SELECT_FIELDS and IS_RESTRICTED directly. Values are read and saved
 * through ADSTemplateFieldValues and, when dataTableName is set, through a row in that table keyed
 * by the same FIELD_VALUES_ID.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationComponent  extends TemplateUIComponent {
  public static final String ORG_TABLE="ADSTemplateOrgAttributes";
  public static final String ORG_VALUES="ADSTemplateOrgAttributeValues";
  public static final String ATTRIBUTE_NAME="ATTRIBUTE_NAME";
  public static final String ATTRIBUTE_ID="ATTRIBUTE_ID";
  public static final String IS_RESTRICTED="IS_RESTRICTED";
  public static final String ATTRIBUTE_VALUE="ATTRIBUTE_VALUE";
  /**
   * setSelectFields appends options to this array; init(JSONObject) replaces it, with null when
   * SELECT_FIELDS is absent.
   */
  JSONArray selectFields = new JSONArray();
  boolean isRestricted;
  @Override
  public void init(DataObject dataObject, Long deSEId) throws Exception {
    super.init(dataObject, deSEId);
    setSelectFields();
  }
  @Override
  public void init(JSONObject layoutDetailObj) throws Exception {
    super.init(layoutDetailObj);
    this.selectFields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
    // Only the JSON path sets this flag; after init(DataObject) it keeps its default of false.
    this.isRestricted =layoutDetailObj.optBoolean("IS_RESTRICTED");
  }
  private void setSelectFields()
  {
    try{

      TemplateComponent comp = (TemplateComponent) layoutDataProvider.getTemplateComponentContainer().get(templateComponentId);
      ArrayList<JSONObject> appList = APFTemplateComponentService.getInstance().getTemplateComponentFields(comp).appList;
      List<Long> attributeList = new ArrayList<>();
      Iterator<JSONObject> itr = appList.iterator();
      while (itr.hasNext())
      {
        JSONObject app =itr.next();
        // Every app must carry an ATTRIBUTES array; one without it throws, the catch below ends
        // the whole load, and no options are added.
        Iterator attItr = app.optJSONArray("ATTRIBUTES").iterator();
        while (attItr.hasNext())
        {
          JSONObject attr= (JSONObject) attItr.next();
          // An attribute missing ATTRIBUTE_ID contributes 0 to the IN list.
          attributeList.add(attr.optLong(ATTRIBUTE_ID));
        }
      }
      List<String> tables = new ArrayList<>();
      tables.add("APFApplicationOrgAttributeMap");
      tables.add("APFApplicationOrgAttribute");
      tables.add(ORG_TABLE);
      tables.add(ORG_VALUES);
      // Reads all four related tables in one call, filtered to the collected ids; for example, ids
      // [5, 9] fetch the rows mapped to either attribute.
      DataObject dataObject=CommonUtil.getPersistenceLite().get(tables,new Criteria(Column.getColumn("APFApplicationOrgAttributeMap", "ATTRIBUTE_ID"), attributeList.toArray(), QueryConstants.IN));
      // Sorting by ATTRIBUTE_VALUE fixes the order in which the options are appended below.
      dataObject.sortRows(ORG_VALUES,new SortColumn[]{new SortColumn(Column.getColumn(ORG_VALUES,ATTRIBUTE_VALUE),true,false)});
      if(!dataObject.isEmpty())
      {
        Iterator<Row> itr1=dataObject.getRows(ORG_VALUES);
        while (itr1.hasNext())
        {
          Row row = itr1.next();
          JSONObject obj = new JSONObject();
          // Server and client values are the same attribute text, so the submitted value equals
          // the text shown.
          obj.put("SERVER_VALUE",row.get(ATTRIBUTE_VALUE));
          obj.put("CLIENT_VALUE",row.get(ATTRIBUTE_VALUE));
          selectFields.put(obj);
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void setValue(DataObject dObj)
  {
    String val = null;
    try{

      Row templaterow=dObj.getRow("ADSTemplateFieldValues",new Criteria(Column.getColumn("ADSTemplateFieldValues","FIELD_VALUE_MAP_ID"),this.valueMapId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTemplateFieldValues","TEMPLATE_COMP_UNIQUE_ID"), this.uiComponentDefinitionId ,QueryConstants.EQUAL)));
      if(templaterow!=null)
      {
        Long filedValId = (Long)templaterow.get("FIELD_VALUES_ID");
        // When dataTableName is set, the real value lives in that table's row sharing the
        // FIELD_VALUES_ID; otherwise the VALUE column is used directly.
        if(this.dataTableName != null){
          Row valueRow = dObj.getRow(this.dataTableName,new Criteria(Column.getColumn(this.dataTableName,"FIELD_VALUES_ID"),filedValId ,QueryConstants.EQUAL));
          if(valueRow != null){
            val = valueRow.get("VALUE").toString();
          }
        }else{
          val = templaterow.get("VALUE").toString();
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    // Always overwritten, so the value becomes null when no row matches or the read fails.
    this.value = val;
  }

  @Override
  public Object saveValue(DataObject dataObj, String newValue,  String onNotFoundDisplayValue) {
    Object res = null;
    try{
      // A null value saves no rows and returns null.
      if(newValue==null){
        return null;
      }
      // The base class adds the field-value row, and the id it returns keys the mirror row below.
      Object fieldValId = super.saveValue(dataObj, newValue, onNotFoundDisplayValue);
      if(this.dataTableName != null)
      {
        Row valueRow = new Row(this.dataTableName);
        valueRow.set("FIELD_VALUES_ID",fieldValId);
        valueRow.set("VALUE",newValue);
        dataObj.addRow(valueRow);
      }
      // Returns that id, or null if saving threw.
      res= fieldValId;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return res;
  }

  @Override
  public JSONObject toJSON()
  {
    JSONObject obj = super.toJSON();
    try{
      // SELECT_FIELDS may be null here when the JSON layout lacked it.
      obj.put("SELECT_FIELDS",this.selectFields);
      obj.put("IS_RESTRICTED",this.isRestricted);
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return obj;
  }
}
