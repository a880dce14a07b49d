/*
 * Holds a template field value together with the naming format chosen for it. The component is
 * built from layout JSON through init(JSONObject) or from persisted data through init(DataObject,
 * Long). setValue(DataObject) reads the stored value from ADSTemplateFieldValues and the linked
 * format id from APFNamingFormatsTemplateField, and saveValue writes both tables back in the same
 * way. toJSON sends the format id and the available naming formats to the client, and
 * getNamingFormatId switches to ruleNamingFormatId when isRuleNamingFormat is set.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.templates.namingformat.UIComponentNamingFormatInterface;

import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NamingFormatComponent  extends TemplateUIComponent implements UIComponentNamingFormatInterface{

    public Long formatId=null;
    public JSONArray namingFormats;
    public boolean isRuleNamingFormat = false;
    public Long ruleNamingFormatId;

    @Override
    public void init(JSONObject layoutDetailObj) throws Exception {
        super.init(layoutDetailObj);
        // optLong yields 0 when FORMAT_ID is absent, so formatId becomes 0 here, not null;
        // saveValue treats 0 as no format.
        this.formatId=layoutDetailObj.optLong("FORMAT_ID");
        if(layoutDetailObj.has("NAMING_FORMATS")){
            this.namingFormats =layoutDetailObj.getJSONArray("NAMING_FORMATS");
        }else{
            // With no NAMING_FORMATS in the layout, the list comes from the provider unless a save
            // is in progress, in which case namingFormats stays null.
            if(!layoutDataProvider.isSaveTemplate()){
                this.namingFormats = layoutDataProvider.getNamingFormats();
            }
        }
    }

    @Override
    public void init(DataObject dataObject, Long deSEId) throws Exception {
        super.init(dataObject, deSEId);
        this.namingFormats = layoutDataProvider.getNamingFormats();
        // The base init may leave the exclude list null, so it is created before NAMING_FORMATS is
        // appended.
        if(this.serverRequestExcludeFields==null) {
            this.serverRequestExcludeFields = new JSONArray();
        }
        this.serverRequestExcludeFields.put("NAMING_FORMATS");
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        obj.put("IS_NAMING_FORMAT", true);
        obj.put("FORMAT_ID", this.formatId);
        obj.put("IS_COMPONENT",true);
        obj.put("NAMING_FORMATS", this.namingFormats);
        return obj;
    }

    @Override
    public void setValues(JSONObject layoutDetailObj){
        super.setValues(layoutDetailObj);
        try {
            // Only plain digit strings pass isNumeric, so "42" sets 42 while "-1" or "" leave
            // formatId unchanged.
            if(layoutDetailObj.has("FORMAT_ID") && StringUtils.isNumeric(layoutDetailObj.get("FORMAT_ID").toString())){
                this.formatId = Long.valueOf(layoutDetailObj.get("FORMAT_ID").toString());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setValue(DataObject dObj)
    {
        String val = null;
        Long fieldValsId = null;
        try{
            // Matches the row on both the value map id and this component's definition id.
            Row templaterow=dObj.getRow("ADSTemplateFieldValues",new Criteria(Column.getColumn("ADSTemplateFieldValues","FIELD_VALUE_MAP_ID"),this.valueMapId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTemplateFieldValues","TEMPLATE_COMP_UNIQUE_ID"), this.uiComponentDefinitionId ,QueryConstants.EQUAL)));
            if (templaterow!=null)
            {
                val = (String)templaterow.get("VALUE");
                fieldValsId = (Long) templaterow.get("FIELD_VALUES_ID");
            }
            // The format link is read in a separate persistence call keyed by FIELD_VALUES_ID;
            // with no link row, formatId keeps whatever it held before.
            if(fieldValsId!=null){
                Criteria cri = new Criteria(Column.getColumn("APFNamingFormatsTemplateField","FIELD_VALUES_ID"),fieldValsId, QueryConstants.EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get("APFNamingFormatsTemplateField", cri);
                if(!dataObj.isEmpty()){
                    Row row = dataObj.getFirstRow("APFNamingFormatsTemplateField");
                    formatId = (Long) row.get("FORMAT_ID");
                }
            }
        }catch(Exception e){
            // Any failure is logged, and val keeps whatever was read before the failure.
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        // An empty value or "-" counts as unset, so this.value is left as it was.
        if(!StringUtil.isNullOrEmpty(val) && !val.equalsIgnoreCase("-"))
        {
            this.value=val;
        }

    }

    @Override
    public Object saveValue(DataObject dataObj, String newValue,  String onNotFoundDisplayValue) {
        Object res = null;
        try{
            Row fieldVals = new Row("ADSTemplateFieldValues");
            fieldVals.set("TEMPLATE_COMP_UNIQUE_ID",this.uiComponentDefinitionId);
            fieldVals.set("FIELD_VALUE_MAP_ID",this.valueMapId);
            fieldVals.set("VALUE", newValue);
            dataObj.addRow(fieldVals);
            // The id the new row holds after being added to dataObj is used to link the
            // naming-format row to it.
            Object fieldValuesId = fieldVals.get("FIELD_VALUES_ID");
            // A null or non-positive format id, such as the 0 from optLong, adds no link row, but
            // the field-value row is still saved.
            if(formatId!=null && formatId>0){
                Row namingFormatRow = new Row("APFNamingFormatsTemplateField");
                namingFormatRow.set("FIELD_VALUES_ID",fieldValuesId);
                namingFormatRow.set("FORMAT_ID",formatId);
                dataObj.addRow(namingFormatRow);
            }
            res= fieldValuesId;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Returns the field-values id, or null if any step threw.
        return res;
    }
    @Override
    public Long getNamingFormatId() {
        // setNamingFormatId always writes formatId, so with isRuleNamingFormat set, a format id
        // that was just set is not what this returns.
        return this.isRuleNamingFormat ? ruleNamingFormatId : formatId;
    }

    @Override
    public void setNamingFormatId(Long namingFormatId) {
        this.formatId = namingFormatId;

    }

    @Override
    public void applyNamingFormat(String namingFormatValue) throws Exception {
        setValue(namingFormatValue);
    }
}
