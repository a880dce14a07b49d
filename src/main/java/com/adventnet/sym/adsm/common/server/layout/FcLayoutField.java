/*
 * Holds the settings of one field placed in a form layout and moves them between four forms: a
 * Hashtable of column values, a JSONObject, a FcLayoutFields table row and a live IComponent built
 * by reflection. Constructors fill the fields through init(Hashtable, ...). When FcLayoutUtil
 * accepts the component id, they load the data provider class that FcDefaultLayout names for that
 * id and let it initialise itself with this field. The DataObject constructors also read parent
 * and child field ids from a field map table. serializeToJsonObject and init(JSONObject) mirror
 * each other, and clone chains them. Many behaviour methods hand this field to the IComponent, so
 * that component must have been created first.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds information about field in a layout table.
 */

public class FcLayoutField implements FcLayoutPart, FcLayoutRhsConstants, FcLayoutConstants
{
    /**
     * These defaults last only until init(Hashtable) runs. It assigns each key it reads directly,
     * so a key missing from the hashtable leaves null here rather than the default.
     */
    private Long layoutFieldId    = 1L ;
    private Long fieldGroupId     = 1L ;
    private Long fieldId          = 1L ;
    private Long componentId      = 1L ;
    private Integer   attribSeq         = 1 ;
    private Boolean isHidden          = false ;
    private String  position          = "RHS";
    private String  attribDisplayText = "" ;
    private Boolean isMandatory       = false ;
    private Boolean isReadOnly        = false ;
	private Boolean isEnabledForBulkEdit = false;
	/**
	 * Stored as a primitive int, so init(Hashtable) unboxes the "isEnabledForBulkModification"
	 * entry. The hashtable must therefore hold an Integer under that key, or a
	 * NullPointerException is thrown.
	 */
	private int isEnabledForBulkModification = 0;
	private Boolean isClearInADIfEmpty = true;
	
    private Boolean isAvoidDuplication = false ;
    /**
     * Defaults to true, unlike the other duplication flags. On an object built by the default
     * constructor, addRow and init(Hashtable) therefore treat duplication details as active unless
     * this flag is changed.
     */
    private Boolean isOtherDataSourceDuplication = true;
    private Boolean isHavingValidation= false;
    private Boolean isImmdeiateDuplicationCheck= false;
    private String  helpText          = "" ;
    private String  defaultValue      = "" ;
    private Long minLen           = 1L ;
    private Long maxLen           = 255L ;
    /**
     * Read from the hashtable and written to the SYSTEM_RESTRICTED_LENGTH column. The JSON path
     * reads it only when the key is present, so the 255 default survives JSON input that lacks it.
     */
    private Long systemRestrictedLength = 255L;
    private String domainName = "";
    private Boolean isDomainSpecificField = false;
    private String domainSpecificDataProviderClassName = "";
    private String validationIds = "";
	
    private Boolean isCustomField             = false;
    
    private Boolean isAvailableInTemplate	= true; // to control whether particular field is available in template

    /**
     * These four flags and isAvailableInTemplate are never read by init(Hashtable). An object
     * built from a hashtable keeps these defaults until a setter or init(JSONObject) changes them.
     */
    private Boolean isRestricted          = false ;
    private Boolean isAuthorized          = true ;
    private Boolean isComponentLevelAuthorized          = false ;
    private Boolean isTemplateData = false;

    
    /**
     * Both detail objects start non-null, so serializeToJsonObject can call them without a null
     * check. setFcAvoidDuplicationDetails ignores null, so this stays non-null there too.
     */
    private FcAvoidDuplication fcAvoidDuplicationDetails = new  FcAvoidDuplication();
    private FcFieldsValidation fcValidationDetails = new FcFieldsValidation();
    
    /**
     * Created only by initComponentObject. It stays null when the component id is rejected by
     * FcLayoutUtil, when class loading fails, or when JSON input has no "ComponentVals".
     */
    private IComponent iComponent;

    /**
     * Set only through setFcAttributeList. It is neither written by serializeToJsonObject nor read
     * by init(JSONObject), so a clone starts with a null list.
     */
    private ArrayList<FcAttributes> fcAttributesList ;
    /**
     * Stored in the JSON form under "rb" as the object itself, and read back by init(JSONObject)
     * with a cast.
     */
    AdventNetResourceBundle rb = null;
    private Integer iamAppId = null;
    /**
     * Filled from the field map table or from JSON. When null, serializeToJsonObject omits the
     * key, because org.json's put removes a key whose value is null.
     */
    private Long parentFieldId = null;
    /**
     * Destination field ids of map rows whose source is this field. It stays null when no map
     * table exists or the field was built without a DataObject.
     */
    private ArrayList<Long> childFieldArr = null;
    /**
     * Only init(JSONObject) and setActionId change this. Rows written by addRow do not include it.
     */
    private Long actionId = 0L;
    
    private Integer adDataLevel = 0;
    
    private String customValRegex = "";
    private String customValErrorMsg = "";

    /**
     * Creates a new object based on hashtable containing attribute values .
     *
     * @param dataObj     Representation of row in form of DataObject
     * @param fcLayoutFieldHash   FcLayoutField attribute values
     * @param domainName The specified Domain
     */

    public FcLayoutField(DataObject dataObj, Hashtable fcLayoutFieldHash, AdventNetResourceBundle rb, String domainName)
    {
        // init must come first, because the component check and initComponentObject read
        // componentId, and setParentChildFieldId reads fieldId.
        this.init(fcLayoutFieldHash, rb);
        if ( FcLayoutUtil.isValidComponentId(componentId) ) {
            // Only this constructor passes domainName on. That value matters only for component id
            // 24 in the three-argument initComponentObject.
            this.initComponentObject(dataObj, new JSONObject(), domainName);
        }
        setParentChildFieldId(dataObj);
    }
    
    /**
     * Creates a new object based on hashtable containing attribute values .
     *
     * @param dataObj     Representation of row in form of DataObject
     * @param fcLayoutFieldHash   FcLayoutField attribute values
     */

    public FcLayoutField(DataObject dataObj, Hashtable fcLayoutFieldHash, AdventNetResourceBundle rb)
    {
        this.init(fcLayoutFieldHash, rb);
        if ( FcLayoutUtil.isValidComponentId(componentId) ) {
            this.initComponentObject(dataObj, new JSONObject());
        }
        setParentChildFieldId( dataObj );
    }

    /**
     * To set this field's parent and child field id
     * @param dataObj
     */
    private void setParentChildFieldId(DataObject dataObj){
       try{
           // Empty means neither map table is in the DataObject. In that case the whole lookup is
           // skipped and parentFieldId and childFieldArr stay null.
           String baseTableName = "";
           // When both tables are present, FcADFieldsToIAMFieldsMap wins and the layout map is
           // ignored.
           if(dataObj.containsTable("FcADFieldsToIAMFieldsMap"))
           {
               baseTableName = "FcADFieldsToIAMFieldsMap";
           }
           else if(dataObj.containsTable("FcADFieldsToIAMFieldsLayoutMap"))
           {
               baseTableName = "FcADFieldsToIAMFieldsLayoutMap";
           }
           if(!"".equals(baseTableName))
           {
               // Selects the rows whose SOURCE_FIELD_ID is compared to this field's id using
               // comparator code 0. Each such row contributes its DESTINATION_FIELD_ID as a child.
               Iterator itr = dataObj.getRows(baseTableName, new Criteria (Column.getColumn(baseTableName, "SOURCE_FIELD_ID"), fieldId, 0));
               if(itr != null){
                   int i = 0;
                   // The list is created as soon as the iterator is non-null. A field with no
                   // matching rows therefore ends up with an empty list rather than null.
                   this.childFieldArr = new ArrayList();
                   while(itr.hasNext()){
                       Row r = (Row)itr.next();
                       Long destinationFieldId = (Long)r.get("DESTINATION_FIELD_ID");
                       this.childFieldArr.add(destinationFieldId);
                   }
               }
               
               // Runs the same lookup in the other direction. Only the first matching row is read,
               // so if several rows name this field as a destination, the DataObject's row order
               // decides the parent.
               Iterator itr1 = dataObj.getRows(baseTableName, new Criteria (Column.getColumn(baseTableName, "DESTINATION_FIELD_ID"), fieldId, 0));
               if(itr1 != null && itr1.hasNext()){
                   Row r = (Row)itr1.next();
                   Long sourceFieldId = (Long)r.get("SOURCE_FIELD_ID");
                   this.parentFieldId = sourceFieldId;
               }
           }
        }catch ( DataAccessException e) {
           e.printStackTrace();
       }catch ( Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Builds without a DataObject, so no parent or child lookup happens and both of those fields
     * stay null. The component, if created, gets a null DataObject.
     */
    public FcLayoutField(Hashtable fcLayoutFieldHash, AdventNetResourceBundle rb)
    {
        this.init(fcLayoutFieldHash, rb);
	    if ( FcLayoutUtil.isValidComponentId(componentId) ) {
            this.initComponentObject(null, new JSONObject());
        }
    }

    /**
     * Casts each entry to the field's type; a value of another type throws ClassCastException. The
     * hashtable must hold Boolean values for isAvoidDuplication, isOtherDataSourceDuplication and
     * isHavingValidation, because the checks below unbox them.
     */
    public void init(Hashtable fcLayoutFieldHash , AdventNetResourceBundle rb)
    {
	this.layoutFieldId      =  (Long)         fcLayoutFieldHash.get("layoutFieldId"); 
        this.fieldGroupId       =  (Long)         fcLayoutFieldHash.get("fieldGroupId"); 
        this.fieldId            =  (Long)         fcLayoutFieldHash.get("fieldId"); 
        this.componentId        =  (Long)         fcLayoutFieldHash.get("componentId"); 
        this.attribSeq          =  (Integer)         fcLayoutFieldHash.get("attribSeq"); 
        this.isHidden           =  (Boolean)         fcLayoutFieldHash.get("isHidden"); 
        this.position           =  (String)       fcLayoutFieldHash.get("position"); 
        this.attribDisplayText  =  (String)       fcLayoutFieldHash.get("attribDisplayText"); 
        this.defaultValue       =  (String)       fcLayoutFieldHash.get("defaultValue"); 
        this.isMandatory        =  (Boolean)         fcLayoutFieldHash.get("isMandatory");
        this.isReadOnly         =  (Boolean)         fcLayoutFieldHash.get("isReadOnly");
	
		this.isClearInADIfEmpty = (Boolean) fcLayoutFieldHash.get("isClearInADIfEmpty");
		
        this.isAvoidDuplication = (Boolean) fcLayoutFieldHash.get("isAvoidDuplication");
		
        this.isOtherDataSourceDuplication = (Boolean) fcLayoutFieldHash.get("isOtherDataSourceDuplication");
		
        this.isHavingValidation = (Boolean) fcLayoutFieldHash.get("isHavingValidation");
        this.isImmdeiateDuplicationCheck = (Boolean) fcLayoutFieldHash.get("isImmdeiateDuplicationCheck");
		this.isEnabledForBulkModification = (Integer) fcLayoutFieldHash.get("isEnabledForBulkModification");
		
		// Duplication details are parsed from the JSON under "avoidDuplicationDetails" (lower-case
		// a) if either flag is true. For example, false and true still build them from that entry,
		// while false and false give empty details.
		if (this.isAvoidDuplication || this.isOtherDataSourceDuplication ){
			this.fcAvoidDuplicationDetails = new  FcAvoidDuplication((JSONObject)fcLayoutFieldHash.get("avoidDuplicationDetails"));
		}else{
			this.fcAvoidDuplicationDetails = new  FcAvoidDuplication();
		}
		// Validation details are parsed only when validation is switched on. Otherwise an empty
		// FcFieldsValidation replaces any earlier one, so calling init again resets them.
		if (this.isHavingValidation ){
			this.fcValidationDetails = new  FcFieldsValidation((JSONObject)fcLayoutFieldHash.get("fcValidationDetails"));
		}else{
			this.fcValidationDetails = new  FcFieldsValidation();
		}

        this.isCustomField = (Boolean) fcLayoutFieldHash.get("isCustomField");
        this.minLen            = (Long) fcLayoutFieldHash.get("minLen");
        this.maxLen            = (Long) fcLayoutFieldHash.get("maxLen");
        this.helpText          = (String) fcLayoutFieldHash.get("helpText");
        this.isDomainSpecificField = (Boolean) fcLayoutFieldHash.get("isDomainSpecificField");
        this.domainSpecificDataProviderClassName = (String) fcLayoutFieldHash.get("domainSpecificDataProviderClassName");
		this.validationIds = (String) fcLayoutFieldHash.get("validationIds");
		this.domainName = (String) fcLayoutFieldHash.get("domainName");
		this.systemRestrictedLength = (Long)fcLayoutFieldHash.get("systemRestrictedLength");
        String formatTemp = (String)fcLayoutFieldHash.get("format");
        this.rb                 = rb;
        this.iamAppId  = (Integer) fcLayoutFieldHash.get("iamAppId");
        this.adDataLevel = (Integer) fcLayoutFieldHash.get("adDataLevel");
        this.customValRegex = (String) fcLayoutFieldHash.get("customValRegex");
        this.customValErrorMsg = (String) fcLayoutFieldHash.get("customValErrorMsg");
    }

    /**
     * Reads keys in a fixed order. The getX calls up to the bulk-edit check throw JSONException
     * for a missing key; that exception is caught at the end. Every assignment after the failing
     * key is then skipped, and those fields keep their previous values.
     */
    public void init(JSONObject fcLayoutFieldObj)
    {
        try{
            this.layoutFieldId            = fcLayoutFieldObj.getLong("layoutFieldId");
            this.fieldGroupId             = fcLayoutFieldObj.getLong("fieldGroupId");
            this.fieldId                  = fcLayoutFieldObj.getLong("fieldId");
            this.componentId              = fcLayoutFieldObj.getLong("componentId");
            this.attribSeq                = fcLayoutFieldObj.getInt("attribSeq");
            this.isHidden                 = fcLayoutFieldObj.getBoolean("isHidden");
            this.position                 = fcLayoutFieldObj.getString("position");
            this.attribDisplayText        = fcLayoutFieldObj.getString("attribDisplayText");
            this.defaultValue             = fcLayoutFieldObj.getString("defaultValue");
            this.isMandatory              = fcLayoutFieldObj.getBoolean("isMandatory");
            this.isReadOnly               = fcLayoutFieldObj.getBoolean("isReadOnly");
            this.isAvoidDuplication       = fcLayoutFieldObj.getBoolean("isAvoidDuplication");
            this.isOtherDataSourceDuplication= fcLayoutFieldObj.getBoolean("isOtherDataSourceDuplication");
            this.isHavingValidation       = fcLayoutFieldObj.getBoolean("isHavingValidation");
            this.isImmdeiateDuplicationCheck = fcLayoutFieldObj.getBoolean("isImmdeiateDuplicationCheck");
            this.isCustomField            = fcLayoutFieldObj.getBoolean("isCustomField");
            this.minLen                   = fcLayoutFieldObj.getLong("minLen");
            this.maxLen                   = fcLayoutFieldObj.getLong("maxLen");
            this.helpText                 = fcLayoutFieldObj.getString("helpText");
            this.isDomainSpecificField    = fcLayoutFieldObj.getBoolean("isDomainSpecificField");
            this.domainSpecificDataProviderClassName = fcLayoutFieldObj.getString("domainSpecificDataProviderClassName");
            // Uses get().toString() rather than getString, so a number or array stored under this
            // key is accepted and kept as its text.
            this.validationIds            = fcLayoutFieldObj.get("validationIds").toString();
            this.isAvailableInTemplate    = fcLayoutFieldObj.getBoolean("isAvailableInTemplate");
            this.isRestricted             = fcLayoutFieldObj.getBoolean("isRestricted");
            this.isAuthorized             = fcLayoutFieldObj.getBoolean("isAuthorized");
            this.isComponentLevelAuthorized = fcLayoutFieldObj.getBoolean("isComponentLevelAuthorized");
            this.isTemplateData           = fcLayoutFieldObj.getBoolean("isTemplateData");
            this.adDataLevel                 = fcLayoutFieldObj.getInt("adDataLevel");
            
            this.customValRegex    = fcLayoutFieldObj.getString("customValRegex");
            this.customValErrorMsg    = fcLayoutFieldObj.getString("customValErrorMsg");
            // Reads "AvoidDuplicationDetails" with a capital A, matching what
            // serializeToJsonObject writes. The hashtable path uses a lower-case key.
            this.fcAvoidDuplicationDetails = new FcAvoidDuplication(fcLayoutFieldObj.getJSONObject("AvoidDuplicationDetails")); 
            this.fcValidationDetails       = new FcFieldsValidation(fcLayoutFieldObj.getJSONObject("fcValidationDetails")); 
            
            // From here the keys are optional: each is read only if present, so JSON produced
            // before these keys existed, or with null values dropped by put, still loads fully.
            if ( fcLayoutFieldObj.has("isEnabledForBulkEdit")) {
            	this.isEnabledForBulkEdit = fcLayoutFieldObj.getBoolean("isEnabledForBulkEdit");
            }
            if ( fcLayoutFieldObj.has("isEnabledForBulkModification")) {
            	this.isEnabledForBulkModification = fcLayoutFieldObj.getInt("isEnabledForBulkModification");
            }
            
            if(fcLayoutFieldObj.has("actionId"))
            {
            	this.actionId = fcLayoutFieldObj.getLong("actionId");
            }
            
            // The component is rebuilt only when component values are present and the id is valid.
            // serializeToJsonObject writes "ComponentVals" only when a component exists, so a
            // clone gets a component exactly when its source had one.
            if ( fcLayoutFieldObj.has("ComponentVals") &&
                    FcLayoutUtil.isValidComponentId(componentId) ){
                this.initComponentObject(null, fcLayoutFieldObj.getJSONObject("ComponentVals"));
            }
            
            if(fcLayoutFieldObj.has("iamAppId")){
                this.iamAppId = fcLayoutFieldObj.getInt("iamAppId");
            }
            
            if(fcLayoutFieldObj.has("parentFieldId")){
                this.parentFieldId = fcLayoutFieldObj.getLong("parentFieldId");
            }
            
            if(fcLayoutFieldObj.has("systemRestrictedLength"))
            {
                this.systemRestrictedLength = fcLayoutFieldObj.getLong("systemRestrictedLength");
            }
            // Always reset to a fresh list, so after this method childFieldArr is never null, even
            // when the JSON has no "childFieldArr".
            this.childFieldArr = new ArrayList<>();
            if(fcLayoutFieldObj.has("childFieldArr")){
                JSONArray childFieldJsonArrTemp = fcLayoutFieldObj.getJSONArray("childFieldArr");
                int length = (childFieldJsonArrTemp != null) ? childFieldJsonArrTemp.length() : 0;
                for(int i = 0; i < length; i++){
                    this.childFieldArr.add(childFieldJsonArrTemp.getLong(i));
                }
            }
            if(fcLayoutFieldObj.has("isClearInADIfEmpty")) {
            	this.isClearInADIfEmpty = fcLayoutFieldObj.getBoolean("isClearInADIfEmpty");
            }
            // The cast works when the value is the bundle object that serializeToJsonObject put
            // there. Any other type throws ClassCastException, which the JSONException handler
            // does not catch.
            if(fcLayoutFieldObj.has("rb")) {
            	this.rb = (AdventNetResourceBundle) fcLayoutFieldObj.get("rb");
            }
        }catch(JSONException je){
            je.printStackTrace();
        }
    }

   /**
    * Default constructor.
    */
    public FcLayoutField() {
	}

    /**
     * Serialize this object to a JSON object.
     *
     * @return the JSON object containing the class attributes.
     */
    @Override
    public JSONObject serializeToJsonObject()
    {
        // Builds the JSON form read back by init(JSONObject). Fields holding null are left out,
        // because org.json's put with a null value removes the key. A missing required key then
        // makes init(JSONObject) stop early, as described there.
        JSONObject fcLayoutField = new JSONObject();
        try {
            fcLayoutField.put("layoutFieldId", this.layoutFieldId);
            fcLayoutField.put("fieldGroupId", this.fieldGroupId);
            fcLayoutField.put("fieldId", this.fieldId);
            fcLayoutField.put("componentId", this.componentId);
            fcLayoutField.put("attribSeq", this.attribSeq);
            fcLayoutField.put("isHidden", this.isHidden);
            fcLayoutField.put("position", this.position);
            fcLayoutField.put("attribDisplayText", this.attribDisplayText);
            fcLayoutField.put("defaultValue", this.defaultValue);
            fcLayoutField.put("isMandatory", this.isMandatory);
            fcLayoutField.put("isReadOnly", this.isReadOnly);
            
			fcLayoutField.put("isClearInADIfEmpty", this.isClearInADIfEmpty);

            fcLayoutField.put("isAvoidDuplication", this.isAvoidDuplication);
            fcLayoutField.put("isOtherDataSourceDuplication", this.isOtherDataSourceDuplication);
			fcLayoutField.put("isHavingValidation", this.isHavingValidation);
            fcLayoutField.put("isImmdeiateDuplicationCheck", this.isImmdeiateDuplicationCheck);
            fcLayoutField.put("isCustomField", this.isCustomField);
            fcLayoutField.put("minLen", this.minLen);
            fcLayoutField.put("maxLen", this.maxLen);
            fcLayoutField.put("helpText", this.helpText);
            fcLayoutField.put("isDomainSpecificField", this.isDomainSpecificField);
            fcLayoutField.put("domainSpecificDataProviderClassName", this.domainSpecificDataProviderClassName);
            fcLayoutField.put("validationIds", this.validationIds);
            fcLayoutField.put("isAvailableInTemplate", this.isAvailableInTemplate);
            fcLayoutField.put("isRestricted", this.isRestricted);
            fcLayoutField.put("isAuthorized", this.isAuthorized);
            fcLayoutField.put("isComponentLevelAuthorized", this.isComponentLevelAuthorized);
            
            fcLayoutField.put("isTemplateData", this.isTemplateData);
            fcLayoutField.put("isEnabledForBulkEdit" , this.isEnabledForBulkEdit);
            fcLayoutField.put("isEnabledForBulkModification", this.isEnabledForBulkModification);
            
            // Puts the bundle object itself into the JSON. This is what lets clone and
            // init(JSONObject) recover it, and toString prints whatever this object yields.
            fcLayoutField.put("rb", this.rb);

            fcLayoutField.put("AvoidDuplicationDetails", fcAvoidDuplicationDetails.serializeToJSONObject());
            fcLayoutField.put("fcValidationDetails", fcValidationDetails.serializeToJSONObject());
            fcLayoutField.put("systemRestrictedLength", this.systemRestrictedLength);
            fcLayoutField.put("iamAppId", this.iamAppId);
            fcLayoutField.put("parentFieldId", this.parentFieldId);
            fcLayoutField.put("actionId", this.actionId);
            fcLayoutField.put("adDataLevel", this.adDataLevel);
            
            fcLayoutField.put("customValRegex", this.customValRegex);
            fcLayoutField.put("customValErrorMsg", this.customValErrorMsg);
            // Always writes an array, empty when the list is null. That way the "childFieldArr"
            // key is present for init(JSONObject).
            JSONArray childFieldJsonArr = new JSONArray();
            if(this.childFieldArr != null){
                int length = this.childFieldArr.size();
                for(int j = 0; j < length; j++){
                    childFieldJsonArr.put(this.childFieldArr.get(j));  
                }
            }
            fcLayoutField.put("childFieldArr", childFieldJsonArr);
            new JSONArray();
            // Component values are written only when a component exists and its id is valid.
            // Without this key, init(JSONObject) leaves the copy without a component.
            if ((this.iComponent != null) &&
                    FcLayoutUtil.isValidComponentId(componentId)) {
                fcLayoutField.put("ComponentVals", (iComponent != null) ? (iComponent.serializeToJSONObject()) : null);
            }
        } catch (JSONException e) {
            // Errors are printed and the partly filled object is still returned.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fcLayoutField;
    }

    /**
     * This method is not supported. Use addRow(r,dataObj) instead.
     */

    @Override
    public Row addRow(Row r)
    {
		// Always returns null and adds nothing. The two-argument overloads below do the real work.
		return null;
    }

    /**
     * Adds this instance as a row in the FcLayoutFields table.
     */

    public Row addRow( Row fcFieldGroupRow , DataObject dataObj ) throws DataAccessException
    {
	// Same as a normal copy: crossCopyTemplate false keeps the duplication columns and detail
	// rows.
	return addRow(fcFieldGroupRow, dataObj, false);
    }

    /**
     * Adds this instance as a row in the FcLayoutFields table. When crossCopyTemplate
     * is set, the duplication settings are not copied.
     */

    public Row addRow( Row fcFieldGroupRow , DataObject dataObj, boolean crossCopyTemplate) throws DataAccessException
    {
        // FIELD_GROUP_ID comes from the parent group row passed in, not from this.fieldGroupId, so
        // the new row follows the group it is being added under.
        Row  r = new Row("FcLayoutFields");
        r.set("FIELD_GROUP_ID", fcFieldGroupRow.get("FIELD_GROUP_ID"));
        r.set("FIELD_ID", this.fieldId);
        r.set("COMPONENT_ID", this.componentId);
        r.set("ATTRIB_SEQ", this.attribSeq);
        r.set("IS_HIDDEN", this.isHidden);
        r.set("POSITION", this.position);
        r.set("ATTRIB_DISPLAY_TEXT", this.attribDisplayText);
        r.set("IS_MANDATORY", this.isMandatory);
        r.set("IS_READONLY", this.isReadOnly);
        
        // When copying across templates, the three duplication columns are left unset on the new
        // row instead of taking this field's values.
        if(crossCopyTemplate == false){
        	r.set("IS_AVOID_DUPLICATION", this.isAvoidDuplication);
        	r.set("IS_OTHER_DATA_SOURCE_DUPLICATION", this.isOtherDataSourceDuplication);
        	
        	r.set("IS_IMMEDIATE_DUPLICATION_CHECK", this.isImmdeiateDuplicationCheck);
        }
        
        r.set("IS_HAVING_VALIDATION", this.isHavingValidation);
        r.set("IS_CUSTOM_FIELD", this.isCustomField);
        r.set("HELP_TEXT", this.helpText);
        r.set("DEFAULT_VALUE",	  this.defaultValue);
        r.set("MINLEN", this.minLen);
        r.set("MAXLEN", this.maxLen);
        r.set("IS_DOMAIN_SPECIFIC_FIELD", this.isDomainSpecificField);
        r.set("DOMAIN_SPECIFIC_DP_CLASS", this.domainSpecificDataProviderClassName);
		r.set("VALIDATION_IDS", this.validationIds);
        r.set("SYSTEM_RESTRICTED_LENGTH", this.systemRestrictedLength);
		r.set("IS_ENABLED_FOR_BULK_MODIFICATION", this.isEnabledForBulkModification);
		r.set("AD_DATA_LEVEL", this.adDataLevel);
		r.set("IS_CLEARIFEMPTY", this.isClearInADIfEmpty);
        // Detail rows go into dataObj before the main row, and receive r so they can tie
        // themselves to it. Cross-template copies skip them, matching the unset duplication
        // columns above.
        if ( (this.isAvoidDuplication || this.isOtherDataSourceDuplication) && (crossCopyTemplate == false)){
            this.fcAvoidDuplicationDetails.addRow(r,dataObj);
        }
        // Unlike duplication, validation details are written on cross-template copies too.
        if ( this.isHavingValidation ){
            this.fcValidationDetails.addRow(r,dataObj);
        }
        // A custom validation row is added only for a non-empty regex. Null or "" adds nothing,
        // even if an error message is set.
        if ( this.customValRegex != null && !this.customValRegex.isEmpty() ) {
            setCustomValidationDetails( r, dataObj );
        }
	// The main row is added last and returned, so the caller can read columns set on it.
	dataObj.addRow(r);
    return r;
    }

    
    /**
     * Creates a copy of this field through its JSON form.
     */
    @Override
    public FcLayoutField clone(){
        // Copies by round-tripping through JSON, so the copy holds new detail objects and a newly
        // built component. Anything the JSON form lacks, such as fcAttributesList, is not copied.
        JSONObject fcLayoutFieldObj = this.serializeToJsonObject();
        FcLayoutField fcLayoutField = new FcLayoutField();
        fcLayoutField.init(fcLayoutFieldObj);
        // Set directly so the copy shares the same bundle even when rb was null and so was missing
        // from the JSON.
        fcLayoutField.setAdventNetResourceBundle(rb);
        return fcLayoutField;
    }

    /**
     * initialize component obj. it can call in init to initialize component
     * object and used in clone
     */
    public void initComponentObject(){
        // Builds the component with no DataObject and empty JSON values. This suits a field whose
        // settings came from elsewhere.
        initComponentObject(null, new JSONObject());
    }

    private void initComponentObject(DataObject dataObj, JSONObject fcComponentJsonObj)
    {
        initComponentObject(dataObj, fcComponentJsonObj, null);
    }
    
    /**
     * Instantiates the component's data provider class and initializes it.
     */
    private void initComponentObject(DataObject dataObj, JSONObject fcComponentJsonObj, String domainName)
    {
        // Both lookups are keyed by componentId, so the id must be set before this runs.
        String dataProviderClassName = FcDefaultLayout.getInstance()
				.getDataProviderClass(componentId);
        String layoutDataTableName = FcDefaultLayout.getInstance()
				.getLayoutDataTableName(componentId);
        
        try{
            // Loads the provider class by name and makes a new instance through its no-argument
            // constructor. Each call replaces any earlier component.
            Class dataProviderClass = Class.forName( dataProviderClassName );
            iComponent = ((IComponent)dataProviderClass.newInstance());
            // Only component id 24 receives the domain name, and only when one was given. Every
            // other id, or a null domain, uses the three-argument init.
            if(this.componentId == 24 && domainName != null){
                iComponent.init(dataObj,this, fcComponentJsonObj, domainName);
            }else{
                iComponent.init(dataObj,this, fcComponentJsonObj);
            }
        } catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}  
    }

    /**
     * May return null, as described at the field. The delegating methods below call it without
     * checking.
     */
    public IComponent getIComponent(){
        return this.iComponent;
    }
    
    public Long getFieldId()
    {
        return this.fieldId;
    }
    
    public String getPosition()
    {
        return this.position;
    }
    
    public Long getLayoutFieldId()
    {
        return this.layoutFieldId;
    }
    
    public Long getFieldGroupId()
    {
        return this.fieldGroupId;
    }
    
    public Long getComponentId()
    {
        return this.componentId;
    }
    
    public Integer getAttribSeq()
    {
        return this.attribSeq;
    }
    
    public Boolean getIsHidden()
    {
        return this.isHidden;
    }
    
    public String getDefaultValue()
    {
        return this.defaultValue;
    }
    
    public String getAttribDisplayText()
    {
        return this.attribDisplayText;
    }
    
    public Boolean getIsMandatory()
    {
        return this.isMandatory;
    }
    
    public Boolean getIsReadOnly()
    {
        return this.isReadOnly;
    }

    public Boolean getIsClearInADIfEmpty()
    {
    	return this.isClearInADIfEmpty;
    }
    
    public void setIsClearInADIfEmpty(boolean value) {
    	this.isClearInADIfEmpty = value;
    }
	
    public Boolean getIsAvoidDuplication()
    {
        return this.isAvoidDuplication;
    }

    public FcAvoidDuplication getFcAvoidDuplicationDetails()
    {
        return this.fcAvoidDuplicationDetails;
    }

	public Boolean getIsHavingValidation()
    {
        return this.isHavingValidation;
    }

    public FcFieldsValidation getFcValidationDetails()
    {
        return this.fcValidationDetails;
    }

    public Boolean getIsCustomField()
    {
        return this.isCustomField;
    }
	
    public Long getMinLen()
    {
        return this.minLen;
    }
	
    public Long getMaxLen()
    {
        return this.maxLen;
    }
	
    public String getHelpText()
    {
        return this.helpText;
    }

    public Boolean getIsDomainSpecificField()
    {
        return this.isDomainSpecificField;
    }
	
    public String getDomainSpecificDataProviderClassName()
    {
        return this.domainSpecificDataProviderClassName;
    }
	
    public String getValidationIds()
    {
        return this.validationIds;
    }

    public Boolean getIsAvailableInTemplate()
    {
        return this.isAvailableInTemplate;
    }
	
    public Boolean getIsRestricted()
    {
        return this.isRestricted;
    }

    public Boolean getIsAuthorized()
    {
        return this.isAuthorized;
    }
	
    public Boolean getIsTemplateData(){
    	return this.isTemplateData;
    }
	
    public Boolean getIsComponentLevelAuthorized()
    {
        return this.isComponentLevelAuthorized;
    }

    public ArrayList<FcAttributes> getFcAttributeList()
    {
        return this.fcAttributesList;
    }

    public void setFcAttributeList(ArrayList<FcAttributes> fcAttributesList)
    {
        this.fcAttributesList = fcAttributesList;
    }

    public AdventNetResourceBundle getAdventNetResourceBundle(){
        return this.rb;
    }
	
    public String getDomainName(){
        return this.domainName;
    }
    
    public Long getSystemRestrictedLength()
    {
        return this.systemRestrictedLength;
    }
	
    public Boolean getIsOtherDataSourceDuplication() {
		return isOtherDataSourceDuplication;
	}

	public void setIsOtherDataSourceDuplication(Boolean isOtherDataSourceDuplication) {
		this.isOtherDataSourceDuplication = isOtherDataSourceDuplication;
	}

    public void setAdventNetResourceBundle(AdventNetResourceBundle rb){
        this.rb = rb;
    }

    public void setAttribSeq(Integer attribSeq){
        this.attribSeq = attribSeq;
    }

    public void setPosition(String position){
        this.position= position;
    }

    public void setFieldId(Long fieldId)
    {
        this.fieldId = fieldId;
    }

    public void setFieldGroupId(Long fieldGroupId)
    {
        this.fieldGroupId = fieldGroupId;
    }

    public void setIsRestricted(Boolean isRestricted)
    {
        this.isRestricted = isRestricted;
    }

    public void setIsAuthorized(Boolean isAuthorized)
    {
        this.isAuthorized = isAuthorized;
    }

    public void setIsTemplateData(Boolean isTemplateData)
    {
        this.isTemplateData = isTemplateData;
    }

    public void setIsHidden(Boolean isHidden)
    {
        this.isHidden = isHidden;
    }

    public void setIsComponentLevelAuthorized(Boolean isComponentLevelAuthorized)
    {
        this.isComponentLevelAuthorized = isComponentLevelAuthorized;
    }

    public void setComponentId(Long componentId)
    {
        this.componentId = componentId;
    }

    public void setLayoutFieldId(Long layoutFieldId)
    {
        this.layoutFieldId = layoutFieldId;
    }

    public void setIsDomainSpecificField(Boolean isDomainSpecificField)
    {
        this.isDomainSpecificField = isDomainSpecificField;
    }

    public void setIsCustomField(Boolean isCustomField)
    {
        this.isCustomField = isCustomField;
    }

    public void setDomainSpecificDataProviderClassName(String domainSpecificDataProviderClassName)
    {
        this.domainSpecificDataProviderClassName = domainSpecificDataProviderClassName;
    }

    public void setValidationIds(String validationIds)
    {
        this.validationIds = validationIds;
    }

    public void setIsAvailableInTemplate(Boolean isAvailableInTemplate)
    {
        this.isAvailableInTemplate = isAvailableInTemplate;
    }
	public void setAttribDisplayText(String attribDisplayText)
    {
        this.attribDisplayText = attribDisplayText;
    }

    public void setDomainName(String domainName){
        this.domainName = domainName;
    }

    public void setIsAvoidDuplication(Boolean userValue)
    {
        this.isAvoidDuplication = userValue;
    }

    /**
     * Null is ignored, so the existing details, never null, are kept.
     */
    public void setFcAvoidDuplicationDetails(FcAvoidDuplication userValue)
    {
        if (userValue != null) {
            this.fcAvoidDuplicationDetails = userValue;
        }
    }
	
    public Integer getIamAppId() {
        return iamAppId;
    }
    
    public void setIamAppId(Integer iamAppId) {
        this.iamAppId = iamAppId;
    }
    public Long getParentFieldId() {
        return parentFieldId;
    }

    public void setParentFieldId(Long parentFieldId) {
        this.parentFieldId = parentFieldId;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this field.
     */
    public ArrayList<Long> getChildFieldArr() {
        return childFieldArr;
    }
    
    public void setChildFieldArr(ArrayList<Long> childFieldArr) {
        this.childFieldArr = childFieldArr;
    }

    public Boolean getIsEnabledForBulkEdit() {
    	return this.isEnabledForBulkEdit;
    }

    public int getIsEnabledForBulkModification() {
    	return this.isEnabledForBulkModification;
    }

    public void setIsEnabledForBulkEdit(Boolean isEnabledForBulkEdit) {
    	this.isEnabledForBulkEdit = isEnabledForBulkEdit;
    }

    public void setIsEnabledForBulkModification( int value ) {
    	this.isEnabledForBulkModification = value;
    }

    public Integer getADDataLevel() {
    	return this.adDataLevel;
    }

    public void setADDataLevel(int value ) {
    	this.adDataLevel = value;
    }
    
    public String getCustomValRegex() {
        return customValRegex;
    }

    public void setCustomValRegex(String customValRegex) {
        this.customValRegex = customValRegex;
    }

    public String getCustomValErrorMsg() {
        return customValErrorMsg;
    }

    public void setCustomValErrorMsg(String customValErrorMsg) {
        this.customValErrorMsg = customValErrorMsg;
    }
    
    /**
     * This method is used to get the custom field's LDAP Name
     * 
     * @return String
     */
    public String getCustomFieldLdapName()
    {
		// Resolves the LDAP name in one of two ways. Component id 16 asks its
		// FcAdditionalCustomAttribute component. Any other custom field takes the first entry of
		// fcAttributesList. Everything else returns null.
		String ldapName = null;

		// Unboxes componentId, so it must not be null. For id 16 the component must be an
		// FcAdditionalCustomAttribute, or the cast throws.
		if (getComponentId().intValue() == 16) {
			FcAdditionalCustomAttribute additionalCustomAttr = (FcAdditionalCustomAttribute) getIComponent();
			ldapName = additionalCustomAttr.getLdapName();
		} else if (getIsCustomField()) {
			ArrayList<FcAttributes> fcAttributesList = getFcAttributeList();

			// A custom field with a null or empty attribute list returns null. When there are
			// several entries, only the first one's name is used.
			if ((fcAttributesList != null) && (fcAttributesList.size() > 0)) {
				FcAttributes fcAttr = fcAttributesList.get(0);
				ldapName = fcAttr.getAttribLdapName();
			}
		}

		return ldapName;
    }

    public boolean isUserChangedField(FcLayoutField toClientField) {
    	return isUserChangedField(toClientField, false);
    	}
    
    /**
     * Returns false without consulting anything when the component id is not valid. Otherwise this
     * field's component compares itself against toClientField, and the flag selects its AD-value
     * comparison mode.
     */
    public boolean isUserChangedField(FcLayoutField toClientField, boolean isAdValueComparison) {
        boolean returnValue = false;
        if ( FcLayoutUtil.isValidComponentId( getComponentId() ) ) {
            IComponent fromClientC = this.getIComponent();
            returnValue = fromClientC.isUserChangedValue(toClientField, isAdValueComparison);
        }
        return returnValue;
    }

    public void applyTemplate(FcLayoutField userDataField) {
        // The id checked is userDataField's, but the component used is this field's. The bulk
        // modification setting is copied only when that check passes.
        if (FcLayoutUtil.isValidComponentId( (userDataField.getComponentId()) )) {
            IComponent toClientC = this.getIComponent();
            toClientC.applyTemplate( userDataField );
            setIsEnabledForBulkModification( userDataField.getIsEnabledForBulkModification() );
        }
    }

    /**
     * Returns true only when the field is authorized, not read-only and not hidden. Otherwise it
     * records ldapName in one list and returns false. Authorization comes from the component when
     * isComponentLevelAuthorized is set, else from isAuthorized.
     */
    public boolean isAuthorizedforCSV(String ldapName, ArrayList<String> unAuthorizedLdapNameList, ArrayList<String> hiddenLdapNameList, ArrayList<String> readOnlyLdapNameList, List<String> keyLdapNameList, boolean checkAuthorization) {
        boolean authorized =  false;
        if ( isComponentLevelAuthorized ) {
            authorized = this.getIComponent().isAuthorizedforCSV( this, ldapName ); 
        } else {
            authorized = this.isAuthorized;
        }
        if ( authorized && !this.isReadOnly && !this.isHidden) { 
            return true;
        }else if(checkAuthorization && !authorized) {
        	if(Arrays.stream(CommonUtil.KEY_LDAP_NAMES).anyMatch(ldap -> ldap.equalsIgnoreCase(ldapName))) {
        		keyLdapNameList.add(ldapName);
        	}else if(!unAuthorizedLdapNameList.contains(ldapName))
			{
				unAuthorizedLdapNameList.add(ldapName);
			}
			return false;
		}
		else if(this.isReadOnly){
			if(!readOnlyLdapNameList.contains(ldapName)) {
				readOnlyLdapNameList.add(ldapName);
			}
			return false;
		}
        else if(this.isHidden){
			if(!hiddenLdapNameList.contains(ldapName)) {
				hiddenLdapNameList.add(ldapName);
			}
			return false;
		}
		// Reached only when the field is unauthorized, checkAuthorization is false, and the field
		// is neither read-only nor hidden. In that case it returns true.
		return true;
	}

    /**
     * Passes this field to its component to set the attributes sent to AD. This happens only when
     * the id is valid and the field has mapped attributes. Component 16 with no attributes passes
     * silently; any other id prints the error below.
     */
    public void setAttributesToSentToAD( boolean isModification, Properties configProps ) {
        if ( FcLayoutUtil.isValidComponentId( getComponentId() ) ) {

            IComponent iComponent = getIComponent();
            ArrayList<FcAttributes> fcAttributes = getFcAttributeList();
            if ( fcAttributes != null && fcAttributes.size() != 0 ) {
                iComponent.setAttributesToAD( this, isModification, configProps );
            } else {
if ( getComponentId().intValue() != 16 ) { 
                System.out.println( "SEVERE ERROR : there is no entry for field id" + getFieldId() + " in FcFieldsToAttributes table");
}
            }
        }
    }

    /**
     * Unlike the method above, this does not check the component id. It only requires a non-empty
     * attribute list, and then needs a non-null component.
     */
    public void updateFieldValueToAttributeForNative( Hashtable requiredProps, ArrayList<Hashtable> propList ) {
        IComponent iComponent = getIComponent();
        ArrayList<FcAttributes> fcAttributesList = getFcAttributeList();
        if ( fcAttributesList != null && fcAttributesList.size() != 0 ) {
            iComponent.updateFieldValueToAttributeForNative( this, requiredProps, propList );
        }
    }

// displays current value from AD for the data provided
    public void setValueForBulkDisplay(FcFormDataContainer userDataContainer, Properties prop) 
    {
    	// Same as the three-argument form with no result container.
    	setValueForBulkDisplay(userDataContainer, prop, null);
    }
    
// displays current value from AD for the data provided
    public void setValueForBulkDisplay( FcFormDataContainer userDataContainer, Properties prop, FcFormDataContainer resultDataContainer) {
        IComponent iComponent = getIComponent();
        // With a user data container, the component receives this field's own entry, looked up by
        // fieldId. Without one, the component uses the overload that takes no user data.
        if ( userDataContainer != null ) {
            iComponent.setValueForBulkDisplay( this, userDataContainer.get( getFieldId() ), prop, resultDataContainer );
        } else {
            iComponent.setValueForBulkDisplay( this, prop, resultDataContainer );
        }
    }
    
    public void setValueForAuditDisplay(Properties prop, FcFormDataContainer resultDataContainer){
        IComponent iComponent = getIComponent();
        iComponent.setValueForAuditDisplay( this, prop, resultDataContainer );
    }
    
    /**
     * Delegates entirely to the component; this field's own settings are not passed along.
     */
    public boolean isConditionSatisfied( JSONObject valueObj, int matchCriteriaId ) {
        IComponent iComponent = getIComponent();
        boolean isSatisfied = iComponent.isConditionSatisfied( valueObj, matchCriteriaId );
        return isSatisfied;
    }
    
    public boolean isNamingFormatField(){
        int componentId = getComponentId().intValue();
        // Checks the component id, unboxed to int, against FcLayoutUtil's list of naming format
        // components. A null componentId throws when unboxed.
        return FcLayoutUtil.namingFormatComponentIdList.contains(componentId);
    }

    public boolean fillValuesFromCSV( Vector headerVector, Vector valueVector, ArrayList filledheaders , Properties prop) throws Exception {    	
        IComponent iComponent = getIComponent();
        // The component fills this field from the CSV vectors, adds what it used to filledheaders,
        // and reports whether it filled anything.
        boolean isFilled = iComponent.fillValuesFromCSV(this, headerVector, valueVector, filledheaders, prop);
        return isFilled;
    }

    public void mergeUserData( FcLayoutField previousUserDataContainer ) {
        IComponent iComponent = getIComponent();
        // The component merges the values held in the earlier field into this one.
        iComponent.mergeUserData( this, previousUserDataContainer );
    }

    public void addRowForBulkMgmt( DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId ) throws DataAccessException { 
        IComponent iComponent = getIComponent();
        iComponent.addRowForBulkMgmt(this, dataObj, objectIndexId, objectIndexType, templateCategoryId );
    }

    public boolean fillFromBulkLayoutTable( DataObject dataObj, Long templateCategoryId, Properties prop ) throws DataAccessException { 
        IComponent iComponent = getIComponent();
        boolean hasValue = iComponent.fillFromBulkLayoutTable(this, dataObj, templateCategoryId, prop );
        return hasValue;
    }

    public void updateRowForDeletion(DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId ) throws DataAccessException { 
        IComponent iComponent = getIComponent();
        iComponent.updateRowForDeletion(this, dataObj, objectIndexId, objectIndexType, templateCategoryId );
    }

    public void fillCustomValue( String ldapName, String value ) throws DataAccessException {
        IComponent iComponent = getIComponent();
        iComponent.fillCustomValue(this, ldapName, value );
    }

    /**
     * Unlike isAuthorizedforCSV, hidden fields are not rejected here. Without component-level
     * authorization, an authorized, non-read-only field is editable whether hidden or not.
     */
    public boolean canEditInBulkMgmtUI(String columnName) {
    	if ( isComponentLevelAuthorized ) {
            IComponent iComponent = getIComponent();
            return iComponent.canEditInBulkMgmtUI(this, columnName);
        }

    	if ( isAuthorized && !isReadOnly ) {
            return true;
        }
        return false;
    }

    @Override
    public String toString () {
        // Prints the full JSON form, so it includes every serialized key and the resource bundle
        // entry.
        return this.serializeToJsonObject().toString();
    }
    
    /**
     * Linear search with compareTo, so matching is by numeric value. It returns false when the
     * list is null or empty.
     */
    public boolean containsChildFieldId(Long fieldIdToFind){
        if(this.childFieldArr != null){
            for(Long childFieldIdLong : this.childFieldArr){
                if(childFieldIdLong.compareTo(fieldIdToFind) == 0){
                    return true;
                }
            }
        }
        return false;
    }
	public Boolean getIsImmdeiateDuplicationCheck() {
		return isImmdeiateDuplicationCheck;
	}

	public void setIsImmdeiateDuplicationCheck(Boolean isImmdeiateDuplicationCheck) {
		this.isImmdeiateDuplicationCheck = isImmdeiateDuplicationCheck;
	}

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }
    public void updateDataLevelChange(){
        // Hands the current data level and domain name to the component. Both must be set first,
        // and the component must exist.
        getIComponent().updateDataLevelChange(adDataLevel, domainName);
    }
    /**
     * Adds one fcfieldcustomvalidation row keyed by the given row's LAYOUT_FIELD_ID, holding this
     * field's regex and error message. Errors are printed and swallowed, so addRow still adds its
     * main row afterwards.
     */
    public void setCustomValidationDetails( Row row, DataObject dataObj ) {
        try {
            Row newRow = new Row("fcfieldcustomvalidation");
            newRow.set("LAYOUT_FIELD_ID", row.get("LAYOUT_FIELD_ID"));
            newRow.set("CUSTOM_VAL_REGEX", this.customValRegex);
            newRow.set("CUSTOM_VAL_ERR_MSG", this.customValErrorMsg);
            dataObj.addRow(newRow);
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
}
