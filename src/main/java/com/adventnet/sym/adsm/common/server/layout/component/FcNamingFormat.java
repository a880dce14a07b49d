/*
 * Holds the state of one naming-format field on a layout form: a chosen format (id, display name,
 * pattern and the case, space, umlaut and trim flags read with it) plus a free-text formatted
 * value. Values come in from a stored layout row, from JSON, from CSV cells, from a bulk layout
 * table, from values read by setValuesFromAD, or from rule JSON. They go out through
 * serializeToJSONObject, setAttributesToAD, addRow/updateRow and the bulk-row writers. The static
 * id-keyed maps are shared by all instances and must be set through their setters before
 * fillMgmtRuleValue can turn a format id into a name and pattern. Rule checks compare the
 * formatted value case-insensitively against a single rule input.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcNamingFormat extends Component{
    /**
     * -1 means no format is selected; the reset paths in init and fillMgmtRuleValue write -1L back
     * here.
     */
    private Long formatId=-1L;
    /**
     * Free-text value of the field. setFormattedValue stores whitespace-only input as "", so
     * hasEmptyValue's exact "" test also catches blank input set that way.
     */
    private String formattedValue = "";
    private String formatDisplayName = "";
    private String formatValue = "";
    private Integer restrictedLength= -1;
    private Integer formateCase= 0;
    private boolean removeSpace=false;
    private boolean removeUmaluts=false;
    private boolean trimSpacesDots=false;
    /**
     * Set when a template value exists but the client sent an empty one; addRowForBulkMgmt then
     * writes an empty column instead of skipping the field. It travels through the JSON form as an
     * optional key.
     */
    protected boolean defaultValueUserInput = false;
    /**
     * Starts true; fillMgmtRuleValue sets it false for non-ruling (action) values, and
     * getRuleFieldListDisplayValue then shows formatDisplayName instead of formattedValue.
     */
    private boolean isConditionField=true;
    
    public static ArrayList<Hashtable> formatNames =null;
    public static ArrayList<Hashtable> formatValues =null;
    /**
     * Shared lookup maps read only by fillMgmtRuleValue; each is null-checked there, so unset maps
     * give an empty pattern and an empty name rather than an error.
     */
    public static Hashtable<Long, String>  formatIdVsName= null;
    public static Hashtable<Long, String>  formatIdVsValue= null;
    
    public static void setFormatIdVsName(Hashtable<Long, String> formatIdVsName) {
        FcNamingFormat.formatIdVsName = formatIdVsName;
    }

    public static void setFormatIdVsValue(Hashtable<Long, String> formatIdVsValue) {
        FcNamingFormat.formatIdVsValue = formatIdVsValue;
    }

    public static void setFormatNames(ArrayList<Hashtable> formatNames) {
        FcNamingFormat.formatNames = formatNames;
    }

    public static void setFormatValues(ArrayList<Hashtable> formatValues) {
        FcNamingFormat.formatValues = formatValues;
    }
    
    /**
     * Links the new layout row to the field row through LAYOUT_FIELD_ID, so the field row must
     * already carry that id. The current formatId, possibly -1, is stored as FORMAT_ID.
     */
    public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException {
        Row layoutRow= new Row(layoutDatatableName);
        layoutRow.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        layoutRow.set("FORMAT_ID",this.formatId);
        dataObj.addRow(layoutRow);
    }

    /**
     * Finds the FcLayoutFields row for this field's id, then the layout row named by that row's
     * LAYOUT_FIELD_ID, and stores the current formatId in it. A missing field row records a
     * FIELD_UNAVAILABILITY entry under the field id and returns false. A missing layout row
     * returns false with no entry. Any exception is printed and also gives false.
     */
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException{
        Criteria criteria = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),0);
        try {
            Row fieldsRow=dataObj.getRow("FcLayoutFields",criteria);
            if(fieldsRow==null){
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }else{
                // The key is taken from the row found in the data object rather than from
                // fcLayoutField, so the lookup matches what is actually stored there.
                criteria = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),(Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
                Row layoutRow= dataObj.getRow(layoutDatatableName,criteria);
                if(layoutRow==null){
                    return false;
                }
                layoutRow.set("FORMAT_ID", formatId);
                dataObj.updateRow(layoutRow);
                return true;
    
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId= userDataField.getComponentId();
        if(componentId == 9)
        {
            // The cast relies on the component-id check above: a field with that id is expected to
            // hold an FcNamingFormat.
            FcNamingFormat fcNamingFormat = (FcNamingFormat)userDataField.getIComponent();
            this.setFormattedValue(fcNamingFormat.getFormattedValue());
            
            if(userDataField.getIsEnabledForBulkModification()==2)
            {
                this.setFormatId(fcNamingFormat.getFormatId());
            }
        }
    }
    
    public void init(FcLayoutField fcLayoutField) {
        this.init(fcLayoutField, new JSONObject());
    }

    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        
        try
        {
            Thread.dumpStack();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Takes state from a non-empty JSON object first. With an empty JSON object and a null data
     * object it sets nothing of its own. Otherwise it reads the layout row for this field's
     * LAYOUT_FIELD_ID. Exceptions are printed, and any fields assigned before the failure keep
     * their new values.
     */
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        try {
            super.init(fcLayoutField);
            if(fcComponentJsonObject.length() > 0)
            {
                this.init(fcComponentJsonObject);
            }
            else if(dataObject == null)
            {           
                try
                {
                    Thread.dumpStack();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Criteria criteria = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), 0);
                Row row=dataObject.getRow(layoutDatatableName, criteria);
                // This local hides the field of the same name; it stays -1 when there is no layout
                // row, which steers the reset below.
                Long formatId=-1L;
                if(row!=null){
                    formatId=(Long) row.get("FORMAT_ID");
                    if(!formatId.equals(-1L))
                    {
                        // Full details come from FormatUtil. If only AdvancedFormatUtil knows the
                        // id, just the id is kept and the texts are blanked. If neither knows it,
                        // the id falls back to -1. Example: FORMAT_ID 5, known only to the
                        // advanced table, gives formatId 5 with empty name, pattern and value.
                        Row formatRow= FormatUtil.getFormatRow(formatId);
                        if(formatRow != null){
                            formatDisplayName = (String) formatRow.get("FORMAT_DISPLAY_NAME");
                            formateCase = (Integer) formatRow.get("FORMAT_CASE");
                            this.formatId=(Long) formatRow.get("FORMAT_ID");
                            formatValue=(String)formatRow.get("FORMAT_VALUE");
                            removeSpace = (Boolean)formatRow.get("REMOVE_SPACE");
                            removeUmaluts = (Boolean)formatRow.get("REMOVE_UMLAUTS");
                            trimSpacesDots=(Boolean)formatRow.get("TRIM_SPACES_DOTS");
                            formattedValue="";
                        }else{
                        	formatRow= AdvancedFormatUtil.getFormatRow(formatId);
                        	if(formatRow != null){
                        		this.formatId=(Long) formatRow.get("FORMAT_ID");
                        	}else{
                        		this.formatId=-1L;
                        	}
                            formatDisplayName = "";
                            formatValue="";
                            formattedValue="";
                        }
                    }
                }
                // Any case with no row, a null id or id -1 clears the selection and every text, so
                // stale values from a previous init never survive.
                if(row==null || formatId==null || formatId.equals(-1L)){
                    formatDisplayName="";
                    this.formatId=-1L;
                    formatValue="";
                    formattedValue="";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the same keys that serializeToJSONObject writes. The four value keys are required: a
     * missing one throws JSONException, which is printed, leaving that field and the later ones
     * unchanged. defaultValueUserInput is optional and keeps its current value when absent.
     */
    public void init(JSONObject fcComponentJsonObject) {
        try {
                formatId = fcComponentJsonObject.getLong("formatId");
                setFormattedValue(fcComponentJsonObject.getString("formattedValue"));
                formatValue = fcComponentJsonObject.getString("formatValue");
                formatDisplayName = fcComponentJsonObject.getString("formatDisplayName");
                if( fcComponentJsonObject.has("defaultValueUserInput") ){
                    defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
                }

            } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        
        boolean returnValue=false;

        FcNamingFormat toClientComponent=(FcNamingFormat) toClientField.getIComponent();
        String toClientValue=toClientComponent.getFormattedValue();
        String fromClientValue=this.getFormattedValue();
        
        if(!fromClientValue.equals(toClientValue))
            returnValue=true;
        
        if( !toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("") )
        {
            defaultValueUserInput = true;
        }
        
        return returnValue;
    }

    @Override
    public JSONObject serializeToJSONObject() {
        JSONObject fcNamingFormatJsonObject  = new JSONObject();
        try {
            fcNamingFormatJsonObject.put("formatId", formatId);
            fcNamingFormatJsonObject.put("formatDisplayName", formatDisplayName);
            fcNamingFormatJsonObject.put("formattedValue", formattedValue);
            fcNamingFormatJsonObject.put("formatValue", formatValue);
            fcNamingFormatJsonObject.put("defaultValueUserInput", defaultValueUserInput);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fcNamingFormatJsonObject;
    }
    
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        setAttributesToAD(fcLayoutField, isModification, null); 
    }
    
    /**
     * Only the first attribute of the field is written. Order of choice: a new object with an
     * empty value gets null; bulk flag 1 gets null; flag 2 gets the format id as text; otherwise
     * the formatted value. Example: modification, flag 0, value "j.doe" gives "j.doe". With
     * configProps, csvLdapNames, selectedLdapNames and, for selected names, overrideTemplateConfig
     * must be present.
     */
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        
        ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
        FcAttributes  fcAttribute=fcAttributesList.get(0); 
        

        if(!isModification && hasEmptyValue())
        {
            fcAttribute.setAttributeValue(null);
        }
        else if(fcLayoutField.getIsEnabledForBulkModification() == 1){
            fcAttribute.setAttributeValue(null);
        }else if(fcLayoutField.getIsEnabledForBulkModification() == 2){
            fcAttribute.setAttributeValue(Long.toString(getFormatId()));
        }else{
            fcAttribute.setAttributeValue(getFormattedValue());
        }
        
        if(configProps != null)
        {
            String ldapName               = fcAttribute.getAttribLdapName();
            ArrayList csvLdapNames        = (ArrayList)configProps.get("csvLdapNames"); 
            ArrayList selectedLdapNames   = (ArrayList)configProps.get("selectedLdapNames"); 
            
            // Attributes listed in the CSV but not selected are left untouched. Selected ones are
            // skipped only when empty and clearing is off, so an empty selected value with
            // clearIfEmpty true still clears the attribute.
            if(csvLdapNames.contains(ldapName))
            {
                if(!selectedLdapNames.contains(ldapName))
                {
                    dontUpdateAttributeInAD(fcAttribute);
                }
                else
                {
                    boolean clearIfEmpty          = fcLayoutField.getIsClearInADIfEmpty();
                    boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
                            
                    // When overrideTemplateConfig is set, the value in configProps replaces the
                    // field's own clear-if-empty setting.
                    if(overrideTemplateConfig)
                    {
                        clearIfEmpty = (Boolean)configProps.get("clearIfEmpty");
                    }
                            
                    if(hasEmptyValue() && !clearIfEmpty)
                    {
                        dontUpdateAttributeInAD(fcAttribute);
                    }
                }
            }
        }
    }
    
    /**
     * An empty value is still shown (as "") when its attribute is a CSV column and the field is
     * neither hidden nor read-only; otherwise an empty value is shown as null.
     */
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
    {
        ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
        FcAttributes  fcAttribute=fcAttributesList.get(0); 
        
        boolean showInUI = false;
        if( prop.get("csvLdapNames") != null )
        {
            ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
            if( csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly() )
            {
               showInUI = true;
            }
        }
        
        if( hasEmptyValue() && !showInUI )
        {
            fcAttribute.setAttributeValue(null);
        }
        else
        {
            fcAttribute.setAttributeValue(this.getFormattedValue()); 
        }
    }
    
    /**
     * headerVector and valueVector are parallel: the value at each index belongs to the header at
     * the same index. Headers match the attribute's LDAP name ignoring case. A non-blank cell sets
     * the value. A blank cell counts as filled only for modifications, so an empty CSV cell can
     * clear an existing value. Every matching header is added to filledheaders, blank or not.
     */
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector,Vector valueVector, ArrayList filledheaders,Properties prop) throws Exception {
        
        boolean isFilled=false;
        
        ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
        FcAttributes  fcAttribute=fcAttributesList.get(0); 
        String ldapName = fcAttribute.getAttribLdapName();
        
        boolean isModification = prop.get("isModification") != null ? ((Boolean)prop.get("isModification")).booleanValue() : false;

        for (int i = 0; i < headerVector.size(); i++) {
            
            String headerLdapName = headerVector.get(i).toString();
            String value = valueVector.get(i).toString();

            if (ldapName.equalsIgnoreCase(headerLdapName)) {

                if( value != null && !value.trim().equals("")){
                	setFormattedValue(value);
                    isFilled = true;
                }
                else 
                {
                    if(isModification)
                    {
                        isFilled=true;
                    }
                }
                filledheaders.add(headerLdapName);
            }
        }
        return isFilled;
    }
    
    /**
     * For non-custom fields a row is written when the value is non-empty, or when it is empty and
     * defaultValueUserInput is set. The object-index row is reused or created first. A non-empty
     * value writes the attribute's stored value, not formattedValue, so the attribute must already
     * hold it, for example through setAttributesToAD. Custom fields are written only when
     * non-empty, through addCustomAttribRow.
     */
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId, Integer objectIndexType,Long templateCategoryId) throws DataAccessException {
        
        ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
        
        FcAttributes  fcAttr=fcAttributesList.get(0);
        
        if(!fcLayoutField.getIsCustomField())
        {
            if( formattedValue != null && (!formattedValue.equals("") || (formattedValue.equals("") && defaultValueUserInput) ) )
            {
                String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
                
                if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
                {
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                    if(row == null)
                    {
                        row  = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        dataObj.addRow(row);
                    }
                    if(formattedValue.equals("")){
                        row.set(fcAttr.getAttribColumnName(),"");
                    }
                    else
                    {
                        row.set(fcAttr.getAttribColumnName(),fcAttr.getAttribValue());
                    }
                    dataObj.updateRow(row);
                }
            }
        }
        else
        {
            if( formattedValue != null && !formattedValue.equals("") )
            {
                FcLayoutUtil.addCustomAttribRow(dataObj,templateCategoryId,fcAttr.getAttribLdapName(),formattedValue,objectIndexId, objectIndexType);
            }
        }

    }
    
    /**
     * Reads the first row of the attribute's bulk layout table. hasValue is true when the column
     * is non-null, or when it is null but the attribute is a CSV column. Either way, the formatted
     * value is set to the column value, or to "" when it is null.
     */
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj,Long templateCategoryId,Properties prop) throws DataAccessException {
        boolean hasValue=false;
        
        ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
        FcAttributes  fcAttr=fcAttributesList.get(0);
        
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

        if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
        {
            Row row=dataObj.getFirstRow(bulkLayoutTableName);
            
            if(row != null)
            {
                if( row.get(fcAttr.getAttribColumnName()) != null )
                {
                    hasValue = true;
                }
                else if(prop.get("csvLdapNames") != null)
                {
                    ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
                    if(csvLdapNames.contains(fcAttr.getAttribLdapName())){
                        hasValue = true;
                    }
                }

                setFormattedValue( row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName()) );
            }
        }
        return hasValue;
    }
    
    /**
     * Assigns directly, bypassing setFormattedValue, so whitespace-only text stays as given and
     * hasEmptyValue reports it as non-empty.
     */
    public void fillCustomValue(FcLayoutField fcLayoutField,String ldapName,String value) throws DataAccessException{
        this.formattedValue=value;
    }
    
    /**
     * Exact comparison with ""; it relies on setFormattedValue having turned blank input into "".
     */
    public boolean hasEmptyValue(){
        
        if(formattedValue.equals("")){
            return true;
        }else{
            return false;
        }
    }
    
    public Object getValueForValidation() {
        return formattedValue;
    }
    
    /**
     * Takes the first value listed under the attribute's LDAP name and puts a clone of the field
     * holding that value into adDataContainer under the field id. This field's own value is
     * replaced only when showADValue is set and the template value is empty. No entry for the name
     * changes nothing.
     */
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer,Properties valuesList, Properties prop, boolean showADValue) {
        ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
        FcAttributes  fcAttribute=fcAttributesList.get(0); 
        String ldapName=fcAttribute.getAttribLdapName();
        ArrayList valueList=(ArrayList) valuesList.get(ldapName);
        String templateValue = getFormattedValue(); 
        
        if(valueList!=null){
            String adValue=(String) valueList.get(0);
            FcLayoutField adField=fcLayoutField.clone();
            ((FcNamingFormat)adField.getIComponent()).setFormattedValue(adValue);
            adDataContainer.put(adField.getFieldId(), adField);
            
            if(showADValue && (templateValue == null || templateValue.equals("")))
            {
                this.setFormattedValue(adValue);
            }
        }
    }
    
    public String getRuleFieldListDisplayValue( AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
        return getRuleFieldListDisplayValue( null, rb, canAddHelpTxt);
    }
    
    /**
     * With no field or bulk flag 0, condition fields show formattedValue and action fields show
     * formatDisplayName, falling back to the default text when empty. With any other flag, an
     * empty value with a display name shows that name looked up as a resource key. All returned
     * values are HTML-escaped except the default text. Example: an action field with display name
     * "{First.Last}" shows that name escaped.
     */
    public String getRuleFieldListDisplayValue( FcLayoutField fcLayoutField, AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {
        if( fcLayoutField == null ||  fcLayoutField.getIsEnabledForBulkModification() == 0 )
        {
            if(isConditionField)
            {
                if(formattedValue.equals(""))
                {
                    return getRuleFieldListDefaultDisplayValue( rb, canAddHelpTxt);
                }
                return EscapeUtil.escSplCharsAsHTML(formattedValue);
            }
            if(formatDisplayName.equals(""))
            {
                return getRuleFieldListDefaultDisplayValue( rb, canAddHelpTxt);
            }
            return EscapeUtil.escSplCharsAsHTML(formatDisplayName);
        }
        else 
        {
            if( formattedValue.isEmpty() && getFormatDisplayName() != null && !getFormatDisplayName().isEmpty())
            {
                String displayValue = getFormatDisplayName();
                return EscapeUtil.escSplCharsAsHTML(rb.getString(displayValue));
            }
            if( formattedValue.equals("") )
            {
                return getRuleFieldListDefaultDisplayValue( rb, canAddHelpTxt);
            }
            else
            {
                return EscapeUtil.escSplCharsAsHTML(formattedValue);
            }
        }
        
    }
    
    /**
     * Joins the no-value text and, when help is wanted, the clear-in-AD notice with three spaces.
     */
    public String getRuleFieldListDefaultDisplayValue( AdventNetResourceBundle rb, boolean canAddHelpTxt)
    {   
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
        
        if(canAddHelpTxt)
        {
            returnValue = returnValue+"   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
        }
        
        return returnValue;
    }
    
    /**
     * Whitespace-only input is stored as "". Example: "   " becomes "", while " a " is kept
     * untrimmed.
     */
    public void setFormattedValue(String formattedValue) {
    	 if(formattedValue.trim().length()==0)
         {
    		 formattedValue="";
         }
         this.formattedValue = formattedValue;
    }
    
    public String getFormattedValue() {
        return formattedValue;
    }

    public String getFormatDisplayName() {
        return formatDisplayName;
    }

    public void setFormatDisplayName(String formatDisplayName) {
        this.formatDisplayName = formatDisplayName;
    }
    
    public void setFormatId(Long userValue)
    {
        formatId= userValue;
    }
    
    public Long getFormatId() {
        return formatId;
    }

    public String getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(String formatValue) {
        this.formatValue = formatValue;
    }

    /**
     * Uses only the first entry of fieldValues and ignores multiple-value input. Ruling fields
     * take the input as the formatted value directly. Other fields treat it as a format id: name
     * and pattern come from the static maps, and the name is wrapped in braces unless the id is
     * -1, in which case the formatted value is cleared. Example: "12" with name "First.Last" gives
     * display "{First.Last}"; an unknown id gives "{}".
     */
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try
        {
                if(valueObj.has("fieldValues"))
                {
                    JSONArray valueArray=valueObj.getJSONArray("fieldValues");
                    boolean isRulingField = true;
                    if( valueObj.has("isRulingField"))
                    {
                        isRulingField = valueObj.getBoolean("isRulingField");
                    }
                    
                    JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                    AdmpInput admpInput= new AdmpInput(admpInputJsonObj);

                    if (!admpInput.getIsMultiple()) 
                    {
                        if(isRulingField)
                        {
                            formattedValue =  admpInput.getValue();
                        }
                        else
                        {
                            isConditionField=false;
                            String formatIdStr = admpInput.getValue();
                            String format = "";
                            String formatDisplayName = "";
                            Long   formatId = null;
                            try
                            {
                                formatId = Long.parseLong(formatIdStr);
                                if( formatIdVsValue != null && formatIdVsValue.get(formatId) != null )
                                {
                                    format = formatIdVsValue.get(formatId).toString();
                                }
                                if( formatIdVsName != null && formatIdVsName.get(formatId) != null )
                                {
                                    formatDisplayName = formatIdVsName.get(formatId).toString();
                                }
                                if( formatId != -1L )
                                {
                                    formatDisplayName = "{"+formatDisplayName+"}";
                                }
                                else
                                {
                                    this.setFormattedValue("");
                                }
                                this.setFormatId(formatId);
                                this.setFormatValue(format);
                                this.setFormatDisplayName(formatDisplayName);
                            }
                            catch( NumberFormatException e)
                            {
                                this.setFormatId(-1L);
                                this.setFormattedValue(formatIdStr);
                            }
                        }
                    }
                }
            
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // for rule management
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
    {
        try
        {
            
            if(!valueObj.has("fieldValues"))
            {
                return false;
            }
        
            JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                
            JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
            AdmpInput admpInput= new AdmpInput(admpInputJsonObj);
            if(admpInput.getIsMultiple())
            {
                return false;
            }
            
            String dbValue = admpInput.getValue();
                
            if( matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS )
            {
                if( formattedValue.equalsIgnoreCase(dbValue) )
                {
                    return true;
                }
                return false;
            }
            else if ( matchCriteriaId == 2 )
            {
                // The blank guard matters because every string contains "", so without it an empty
                // value would match an empty rule input.
                if( !formattedValue.trim().isEmpty() && formattedValue.toLowerCase().contains(dbValue.toLowerCase()) )
                {
                    return true;
                }
                return false;
            }
            else if ( matchCriteriaId == 3 )
            {
                if( !formattedValue.trim().isEmpty() && !formattedValue.equalsIgnoreCase(dbValue) )
                {
                    return true;
                }
                return false;
            } 
            else if (matchCriteriaId == 4)
            {
                if( formattedValue.trim().isEmpty() )
                {
                    return true;
                }
                return false;
            }
            else if (matchCriteriaId == 5)
            {
                if( !formattedValue.trim().isEmpty() )
                {
                    return true;
                }
                return false;
            }
            else if( matchCriteriaId == 6 )
            {
                if( formattedValue.toLowerCase().startsWith(dbValue.toLowerCase()) )
                {
                    return true;
                }
                return false;
            }
            else if ( matchCriteriaId == 7 )
            {
                if( formattedValue.toLowerCase().endsWith(dbValue.toLowerCase()) )
                {
                    return true;
                }
                return false;
            }
            else if ( matchCriteriaId == 8 )
            {
                if( !formattedValue.trim().isEmpty() && formattedValue.toLowerCase().contains(dbValue.toLowerCase()) )
                {
                    return true;
                }
                return false;
            }
            else if ( matchCriteriaId == 9 )
            {
                // Inverse of the contains test, with blank values also failing. Example:
                // "John.Doe" with input "smith" gives true; "" gives false.
                if( formattedValue.trim().isEmpty() || formattedValue.toLowerCase().contains(dbValue.toLowerCase()) )
                {
                    return false;
                }
                return true;
            }
            
            return false;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    //for CSV import
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception
    {
        JSONObject fieldValuesObj = new JSONObject();
        Boolean isRulingField = fieldDetailJsonObj.getBoolean("isRulingField");
        int lineNo = (Integer) supportedProps.get("lineNo");
        Hashtable<String, Long> formatValueVsId = (Hashtable<String, Long>) supportedProps.get("formatValueVsId");
        
        AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
        if(!isRulingField)
        {
            String val = inputValue.trim();
            if( !val.trim().equalsIgnoreCase("") )
            {
                val = val.substring(1,val.length()-1).trim().toLowerCase();

                if( ! formatValueVsId.containsKey(val) )
                {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.notSupportedFormat"),lineNo));
                }
                fieldValuesObj.put("value", (Long) formatValueVsId.get(val));
            }
            else
            {
                fieldValuesObj.put("value", "-1");
            }
        }
        else
        {
            fieldValuesObj.put("value", inputValue);
        }

        fieldValuesObj.put("isMultiple" , "false");
        fieldValuesObj.put("name" , "");
        fieldValuesObj.put("multipleInput" , new JSONArray());
        
        return fieldValuesObj;
    }
    
    //for CSV Export
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps)
    {
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        Hashtable<Long, String> formatIdVsValue = (Hashtable<Long, String>) supportedProps.get("formatIdVsValue");
        Boolean isCondition = (Boolean) supportedProps.get("isCondition");
        if(!isCondition)
        {
            String value="";
            if(!((String)(fieldValueJson.get("value"))).trim().equals("-1")){
                value = (String)formatIdVsValue.get(Long.parseLong((String)(fieldValueJson.get("value"))));
                fieldProp.put("value", "{"+value+"}");
            }
            else{
                fieldProp.put("value", value);
            }
        }
        else
        {
            fieldProp.put("value" , URLDecoder.decode(((String)(fieldValueJson.get("value"))).trim()).replaceAll("\\\\\\\\", "\\\\" ));
        }

        return fieldProp;
    }
}
