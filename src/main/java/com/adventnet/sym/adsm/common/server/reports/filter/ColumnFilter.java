/*
 * Represents one filter condition on a report attribute: the attribute id, the match criteria id,
 * the processing order and level, the operator joining it to other conditions, and a list of
 * AdmpInput values. It is filled either by the full constructor, which also reads component
 * mapping tables, or from JSON by init, and serializeToJsonObject turns it back into JSON.
 * getCriteria, getESQueryBuilder and getLdapQuery each read the attribute's detail row and pass
 * this object's serialized JSON to AutomationUtil.getComponentObject. The IComponent it returns
 * builds the SQL criteria, Elasticsearch query or LDAP string. addRow writes the condition and its
 * inputs into the scheduled-report filter tables.
 */
package com.adventnet.sym.adsm.common.server.reports.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnFilter {

    /**
     * Defaults used by the no-argument constructor until init or the setters run; matchCriteriaId
     * stays -1 and componentId stays -1 unless a value is supplied or resolved from the mapping
     * table.
     */
    private         Integer               attribId              = 1;
    private         Long                  cfDetailsId           = 1L;
    private         int              matchCriteriaId     = -1;
    private         int              processingOrder     = 1;
    private         int              processingLevel      = 1;
    /**
     * Operator string joining this condition with others; it defaults to "or" and is forwarded to
     * the component only on the memberOf and member paths of getCriteria.
     */
    private         String                processMatchCriteria  = "or";
    private         boolean          isDomainSpecificField = false;
    private         String           domainSpecificDataProviderClass = "";
    private         Long             componentId = -1L;
    private         boolean          isDomainSpecificAttrib = false;
    private int filterLevel =0;
    /**
     * Package-visible and created empty, so serializeToJsonObject and addRow can loop over it at
     * once; init replaces it whenever the JSON carries fieldValues or componentVals.
     */
    ArrayList<AdmpInput>   admpInputList         =  new ArrayList<AdmpInput>();

    public ColumnFilter()
    {
    }

    /**
     * Copies the arguments and then derives componentId, the domain-specific flags and the data
     * provider class from the mapping tables. The caller's list is kept as given, not copied.
     * cfDetailsId and filterLevel are kept but not used to build queries.
     */
    public ColumnFilter(Long cfDetailsId, Integer attribId, int matchCriteriaId, int processingOrder, int processingLevel,
            String processMatchCriteria, ArrayList<AdmpInput> admpInputList, int filterLevel)
    {
        this.attribId               = attribId;
        this.cfDetailsId            = cfDetailsId;
        this.matchCriteriaId        = matchCriteriaId;
        this.processingOrder        = processingOrder;
        this.processingLevel         = processingLevel;
        this.processMatchCriteria   = processMatchCriteria;
        this.admpInputList          = admpInputList;
        this.filterLevel            = filterLevel;
        try 
        {
            // Reads the component mapping rows for this attribute id; only the first row is used.
            DataObject dataObject = CommonUtil.getPersistence().get("AdsmAttribToComponentMapping",
                new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), attribId,
                0));
            // With no mapping row, componentId stays -1, both flags stay false and the provider
            // class stays "". The attribute-group lookup is then skipped as well.
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("AdsmAttribToComponentMapping");
                this.componentId                   = (Long)row.get("DEFAULT_COMPONENT_ID");
                this.isDomainSpecificField         = (Boolean)row.get("IS_DOMAIN_SPECIFIC_FIELD");
                this.domainSpecificDataProviderClass = (String)row.get("DOMAIN_SPECIFIC_DP_CLASS");
                
                // The attribute-group mapping is consulted only after a component mapping was
                // found, and it sets only isDomainSpecificAttrib.
                dataObject = CommonUtil.getPersistence().get("AdsmAttribToAttribGroupMapping",
                new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_ID"), attribId,
                0));
                if (!dataObject.isEmpty())
                {
                    row = dataObject.getFirstRow("AdsmAttribToAttribGroupMapping");
                    this.isDomainSpecificAttrib        = (Boolean)row.get("IS_DOMAIN_SPECIFIC_ATTRIB");
                }
            } 
        }
        catch(Exception ex)
        {
        	// Any failure in either lookup is printed and swallowed. Fields assigned before the
        	// failure keep their new values, and the rest keep their defaults.
        	ex.printStackTrace();
        }
    }

    /**
     * Passes a null report id, so the last-logon branch of the full overload always uses the
     * component call without a report id.
     */
    public Criteria getCriteria(ArrayList tableNames, String domainName, Long loginId, AdventNetResourceBundle rb)
    {
      return getCriteria(tableNames,domainName,loginId,rb,null);
    }
    /**
    * 
    * Constructs a `Criteria` object based on the attribute details associated with this instance.
    * @param tableNames A list of table names involved in the criteria.
    * @param domainName The name of the domain.
    * @param loginId The login ID.
    * @param rb `AdventNetResourceBundle` used for i18n.
    * @param reportId The report ID, or null.
    * @return A `Criteria` object.
    */
    public Criteria getCriteria(ArrayList tableNames, String domainName, Long loginId, AdventNetResourceBundle rb,Integer reportId)
    {
        Criteria criteria = null;
        // With no attribute detail row, the method returns null and leaves tableNames unchanged.
        Row row = ReportAttributesUtil.getAttributeDetailsRow(this.getAttribId());
        if(row != null)
        {
            // The component is chosen from this filter's own serialized JSON, so componentId,
            // matchCriteriaId and the field values all shape the criteria it returns.
            IComponent iComponent = AutomationUtil.getComponentObject(this.serializeToJsonObject(), domainName, loginId, rb);

            Column column;
            String tableName = (String) row.get("TABLE_NAME");
            String attribColumnName = (String) row.get("ATTRIB_COLUMN_NAME");
            String attribLdapName = (String) row.get("ATTRIB_LDAP_NAME");

            /*memberOf and member are resolved through the linked attribute table*/
            if(attribLdapName.equalsIgnoreCase("memberOf") && LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName))
            {
                // memberOf on one of the memberOf tables is redirected to the linked-attribute
                // table's FRONTLINK_OBJECT_ID. It uses the overload that takes column and table
                // names plus processMatchCriteria.
                tableName = "ADSMLinkedAttrMemberDetails";
                attribColumnName = "FRONTLINK_OBJECT_ID";
                criteria = iComponent.getCriteria(attribColumnName,tableName, this.matchCriteriaId, this.processMatchCriteria, rb);
            }
            else if(attribLdapName.equalsIgnoreCase("member") && tableName.equalsIgnoreCase("ADSMGroupMembers"))
            {
                // member on ADSMGroupMembers is redirected to the same linked-attribute table, but
                // to BACKLINK_OBJECT_ID and through the Column overload.
                tableName = "ADSMLinkedAttrMemberDetails";
                attribColumnName = "BACKLINK_OBJECT_ID";
                Column columnName = Column.getColumn(tableName, attribColumnName);
                criteria = iComponent.getCriteria(columnName, this.matchCriteriaId, this.processMatchCriteria, rb);
            }
            else
            {
                column = Column.getColumn(tableName, attribColumnName);
                // The report id matters only for the LAST_LOGON_TIME and LAST_LOGON_TIMESTAMP
                // columns, compared without regard to case; all other columns take the plain call.
                if(reportId != null && (column.getColumnName().equalsIgnoreCase("LAST_LOGON_TIME") || column.getColumnName().equalsIgnoreCase("LAST_LOGON_TIMESTAMP")))
                {
                  // Only report ids 53 and 78 have the report id forwarded to the component; any
                  // other id falls back to the plain call.
                  if(reportId.intValue() == 53 || reportId.intValue() == 78) {
                    criteria = iComponent.getCriteria(column, this.matchCriteriaId,rb,reportId);
                  }
                  else {
                    criteria = iComponent.getCriteria(column, this.matchCriteriaId,rb);
                  }
                }
                else {
                  criteria = iComponent.getCriteria(column, this.matchCriteriaId,rb);
                }
            }

            // The caller's list is changed in place, and the table added is the redirected one on
            // the memberOf and member paths. It is added once, and only when a criteria was
            // produced, so a null result leaves the list untouched.
            if(!tableNames.contains(tableName) && criteria != null)
            {
                tableNames.add(tableName);
            }
        }
        return criteria;
    }

    
    /**
     * Constructs an Elasticsearch `ESQueryBuilder` object from a column filter.
     * @param domainName The name of the domain.
     * @param loginId The login ID.
     * @param rb `AdventNetResourceBundle` used for i18n.
     * @return An `ESQueryBuilder` object.
     */
    public ESQueryBuilder getESQueryBuilder(String domainName, Long loginId, AdventNetResourceBundle rb)
    {
        ESQueryBuilder queryBuilder = null;
        // Uses the index-field detail row instead of the attribute detail row; with no row, it
        // returns null without creating a component.
        Row row = ReportAttributesUtil.getIndexFieldDetailsRow(this.getAttribId());
        if(row != null)
        {
            String fieldName = (String) row.get("FIELD_NAME");
            IComponent iComponent = AutomationUtil.getComponentObject(this.serializeToJsonObject(), domainName, loginId, rb);
            queryBuilder = iComponent.getESQueryBuilder(fieldName, this.matchCriteriaId, rb);
        }
        return queryBuilder;
    }

    /**
     * Builds an LDAP query string from a column filter using a component object.
     * @param domainList A list of domain names.
     * @param loginId The login ID.
     * @param rb `AdventNetResourceBundle` used for i18n.
     * @return A String representing the LDAP query.
     */
    public String getLdapQuery(ArrayList domainList, Long loginId, AdventNetResourceBundle rb)
    {
        // Starts as an empty string, so a missing attribute detail row yields "" rather than null.
        String ldapQuery="";
        Row row = ReportAttributesUtil.getAttributeDetailsRow(this.getAttribId());
        if(row != null)
        {
            // Only the first domain picks the component; an empty list throws here. The whole list
            // still goes to the component's getLdapQuery along with the raw detail row.
            IComponent iComponent = AutomationUtil.getComponentObject(this.serializeToJsonObject(), (String) domainList.get(0), loginId, rb);
            ldapQuery = iComponent.getLdapQuery(row, this.matchCriteriaId, domainList, rb);
        }
        return ldapQuery;
   }

   /**
    * Modifies a column value based on the match criteria wildcard.
    * Appends '*' or prepends '*' to the value based on the criteria.
    * @param value The column value to modify.
    * @return The modified value.
    */
   public String getColumnValue(String value) {
        // Adds wildcards by match criteria id. With "abc", 6 gives "abc*", 7 gives "*abc" and 8
        // gives "*abc*"; any other id returns "abc" unchanged.
        switch (this.matchCriteriaId) {
            case 6:
                value+= '*';
                break;
            case 7:
                value = '*' + value;
                break;
            case 8:
                value = '*' + value + '*';
                break;
            default:
                break;
        }
        return value;
    }
    

    /**
     * Initializes a ColumnFilter object from a JSONObject.
     * @param mgmtRuleFieldObj A JSONObject representing the column filter.
     */
    public void init(JSONObject mgmtRuleFieldObj)
    {
        // attribId, matchCriteriaId, processingOrder, processMatchCriteria and componentId are
        // required. A missing one throws, and the catch prints it, so keys before it are applied
        // and later ones are not. filterLevel is never read here.
        try
        {
            this.attribId = mgmtRuleFieldObj.getInt("attribId");
            // An absent cfDetailsId or processingLevel falls back to 1, matching the field
            // defaults.
            this.cfDetailsId = mgmtRuleFieldObj.has("cfDetailsId") ? mgmtRuleFieldObj.getLong("cfDetailsId") : 1L;
            
            this.matchCriteriaId = mgmtRuleFieldObj.getInt("matchCriteriaId");
            this.processingOrder = mgmtRuleFieldObj.getInt("processingOrder");
            this.processMatchCriteria = mgmtRuleFieldObj.getString("processMatchCriteria");
            this.processingLevel = mgmtRuleFieldObj.has("processingLevel") ? mgmtRuleFieldObj.getInt("processingLevel") : 1;
            this.componentId    = mgmtRuleFieldObj.getLong("componentId");
            this.isDomainSpecificField    = mgmtRuleFieldObj.has("isDomainSpecificField") ? mgmtRuleFieldObj.getBoolean("isDomainSpecificField") : false;
            // Accepts either key. serializeToJsonObject writes only
            // domainSpecificDataProviderClassName, so JSON produced by this class always takes the
            // else branch, where optString gives "" if that key is also absent.
            if(mgmtRuleFieldObj.has("domainSpecificDataProviderClass"))
            {
                this.domainSpecificDataProviderClass = mgmtRuleFieldObj.getString("domainSpecificDataProviderClass");
            }
            else
            {
                this.domainSpecificDataProviderClass = mgmtRuleFieldObj.optString("domainSpecificDataProviderClassName");
            }
            
            this.isDomainSpecificAttrib    = mgmtRuleFieldObj.has("isDomainSpecificAttrib") ? mgmtRuleFieldObj.getBoolean("isDomainSpecificAttrib") : false;
            if(mgmtRuleFieldObj.has("fieldValues"))
            {
                // fieldValues builds one AdmpInput per array element, replacing any earlier list.
                admpInputList = new ArrayList<AdmpInput>();
                JSONArray admpInputsArray = mgmtRuleFieldObj.getJSONArray("fieldValues");
                for(int i=0; i< admpInputsArray.length(); i++)
                {
                    AdmpInput admpInput = new AdmpInput(admpInputsArray.getJSONObject(i));
                    admpInputList.add(admpInput);
                }
            }
            // When both fieldValues and componentVals are present, this block runs second and
            // replaces the list with a single AdmpInput built from componentVals. The
            // componentVals object is modified in place inside the caller's JSON.
            if(mgmtRuleFieldObj.has("componentVals")) {
                Boolean isFcOption = false;
                admpInputList = new ArrayList<AdmpInput>();
                JSONObject admpInputs = mgmtRuleFieldObj.getJSONObject("componentVals");
                // Applies only when greyText is given without name or multipleInput; the grey text
                // becomes the name and the existing value is written back, so value must be
                // present.
                if(!admpInputs.has("multipleInput") && !admpInputs.has("name") && admpInputs.has("greyText")) {
                    admpInputs.put("isMultiple", false);
                    admpInputs.put("name", admpInputs.getString("greyText"));
                    admpInputs.put("value", admpInputs.getString("value"));
                }
                else if(admpInputs.has("FcOption") && !admpInputs.getJSONArray("FcOption").isEmpty()) {
                    JSONArray  fcOption = admpInputs.getJSONArray("FcOption");
                    for(int i =0;i<fcOption.length();i++) {
                        JSONObject fcObject = fcOption.getJSONObject(i);
                        if(fcObject.getBoolean("isSelected")) {
                            isFcOption = true;
                            admpInputs.put("isMultiple", false);
                            admpInputs.put("name", fcObject.getString("label"));
                            admpInputs.put("value", fcObject.getString("value"));
                            // For component id 154, the value comes from dateValue unless that is
                            // absent or "0", in which case the option's label is used instead of
                            // its value.
                            if(componentId == 154) {
                                if(admpInputs.has("dateValue") && !(admpInputs.getString("dateValue").equalsIgnoreCase("0"))) {
                                    admpInputs.put("value",admpInputs.getString("dateValue"));
                                }
                                else {
                                    admpInputs.put("value",fcObject.getString("label"));
                                }
                            }
                            break;
                        }
                    }
                }
                else if(admpInputs.has("expiryValue")) {
                    admpInputs.put("isMultiple", false);
                    admpInputs.put("name", "");
                    admpInputs.put("value", admpInputs.getString("expiryValue"));
                    // With an end value the two are joined, so expiryValue "10" and endDateValue
                    // "20" give the value "10 - 20".
                    if(admpInputs.has("endDateValue")) {
                        admpInputs.put("value",admpInputs.getString("expiryValue")+" - "+admpInputs.getString("endDateValue"));
                    }
                }
                else if(admpInputs.has("userName")) {
                    admpInputs.put("isMultiple", false);
                    admpInputs.put("name", "");
                    admpInputs.put("value", admpInputs.getString("userName"));
                }
                // userTypedValue overrides any value set above with an empty name, unless a
                // selected FcOption was found.
                if(admpInputs.has("userTypedValue") && !isFcOption) {
                    admpInputs.put("isMultiple", false);
                    admpInputs.put("name", "");
                    admpInputs.put("value", admpInputs.getString("userTypedValue"));
                }
                // name and isMultiple are ensured on every path before AdmpInput is built from the
                // object.
                if(!admpInputs.has("name")){
                    admpInputs.put("name", "");
                }
                if(!admpInputs.has("isMultiple")){
                    admpInputs.put("isMultiple", false);
                }
                AdmpInput admpInput = new AdmpInput(admpInputs);
                admpInputList.add(admpInput);
            }
        }
        catch(Exception je)
        {
            je.printStackTrace();
        }
    }

    /**
     * Converts this ColumnFilter object to a JSONObject.
     * @return A JSONObject representing this column filter.
     */
    public JSONObject serializeToJsonObject()
    {
        // Errors are printed and the object built so far is returned; JSON library calls are
        // assumed to be the only failure source.
        JSONObject mgmtRuleField = new JSONObject();
        try
        {
            mgmtRuleField.put("attribId", this.attribId);
            mgmtRuleField.put("cfDetailsId", this.cfDetailsId);

            mgmtRuleField.put("matchCriteriaId", this.matchCriteriaId);
            mgmtRuleField.put("processingOrder", this.processingOrder);
            mgmtRuleField.put("processingLevel", this.processingLevel);
            mgmtRuleField.put("processMatchCriteria", this.processMatchCriteria);
            mgmtRuleField.put("componentId", this.componentId);
            mgmtRuleField.put("isDomainSpecificField", this.isDomainSpecificField);
            // Written under the ...ClassName key, which init reads only when
            // domainSpecificDataProviderClass is absent.
            mgmtRuleField.put("domainSpecificDataProviderClassName", this.domainSpecificDataProviderClass);
            mgmtRuleField.put("isDomainSpecificAttrib", this.isDomainSpecificAttrib);
            // filterLevel is written but init does not read it back, so a round trip through init
            // keeps the target's existing filterLevel.
            mgmtRuleField.put("filterLevel",this.filterLevel);

            JSONArray admpInputArray = new JSONArray();
            for(int i=0; i<this.admpInputList.size(); i++)
            {
                AdmpInput admpInput = this.admpInputList.get(i);
                JSONObject admpInputJsonObject = admpInput.serializeToJsonObject();
                admpInputArray.put(admpInputJsonObject);
            }
            // fieldValues is left out entirely for an empty list, so init on this JSON keeps the
            // target's existing input list.
            if(admpInputArray.length() > 0)
            {
                mgmtRuleField.put("fieldValues", admpInputArray);
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return mgmtRuleField;
    }

    public void addRow(DataObject dataObj, Long schedulerValueMapping) throws Exception
    {
        // attribId goes into COLUMN_ID. The cfDetailsId field is not written; the row's own
        // generated id is used instead.
        Row row = new Row("ScheduleReportCFRowDetails");
        row.set("SCHEDULER_VALUES_MAPPING", schedulerValueMapping);
        row.set("COLUMN_ID", this.attribId);
        row.set("MATCH_CRITERIA_ID", this.matchCriteriaId);
        row.set("PROCESS_MATCH_CRITERIA", this.processMatchCriteria);
        row.set("PROCESSING_ORDER", this.processingOrder);
        row.set("PROCESSING_LEVEL", this.processingLevel);
        dataObj.addRow(row);
        // Fills the generated COLUMN_FILTER_DETAILS_ID on the row just added, and only after this
        // call is the key read below.
        DataAccess.generateValues(row);
        Long cfDetailsId = (Long) row.get("COLUMN_FILTER_DETAILS_ID");
        for(int i=0; i<admpInputList.size(); i++)
        {
        AdmpInput admpInput = admpInputList.get(i);
        Row adpRow = new Row("ScheduleReportCFInputDetails");
        adpRow.set("COLUMN_FILTER_DETAILS_ID",cfDetailsId);
        // Each input gets its own row linked to the generated key. AdmpInput.addRow also receives
        // the data object and the names of the multiple-input table and its key column.
        admpInput.addRow(adpRow, dataObj,"ScheduleReportCFMultipleInputs", "COLUMN_FILTER_SINGLE_INPUT_ID");
        }

    }

    /**
     * componentId has no setter; only the full constructor and init change it.
     */
    public Long getComponentId() {
        return componentId;
    }

    public Integer getAttribId() {
        return attribId;
    }

    public void setAttribId(Integer attribId) {
        this.attribId = attribId;
    }

    public Long getCfDetailsId() {
        return cfDetailsId;
    }

    public void setCfDetailsId(Long cfDetailsId) {
        this.cfDetailsId = cfDetailsId;
    }

    public int getMatchCriteriaId() {
        return matchCriteriaId;
    }

    public void setMatchCriteriaId(int matchCriteriaId) {
        this.matchCriteriaId = matchCriteriaId;
    }

    public int getProcessingOrder() {
        return processingOrder;
    }

    public void setProcessingOrder(int processingOrder) {
        this.processingOrder = processingOrder;
    }
    
    
    public int getProcessingLevel() {
        return processingLevel;
    }

    public void setProcessingLevel(int processingLevel) {
        this.processingLevel = processingLevel;
    }

    public String getProcessMatchCriteria() {
        return processMatchCriteria;
    }

    public void setProcessMatchCriteria(String processMatchCriteria) {
        this.processMatchCriteria = processMatchCriteria;
    }

    public ArrayList<AdmpInput> getAdmpInputList() {
        return admpInputList;
    }

    public void setAdmpInputList(ArrayList<AdmpInput> admpInputList) {
        this.admpInputList = admpInputList;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColumnFilter columnFilter = (ColumnFilter) o;
        // Equality ignores attribId, cfDetailsId, componentId and the domain flags; only
        // processingOrder, matchCriteriaId and processMatchCriteria must match before the inputs
        // are checked.
        if(this.processingOrder != columnFilter.processingOrder || this.matchCriteriaId!= columnFilter.matchCriteriaId || !this.processMatchCriteria.equals(columnFilter.processMatchCriteria)){
            return false;
        }
        // Inputs are compared pairwise by name, and the filters differ only if two inputs share a
        // name but are not equal. Inputs without a same-named counterpart are ignored, so an empty
        // list on either side passes this check.
        for(AdmpInput admpInput : this.getAdmpInputList()) {
            for (AdmpInput admpInput1 : columnFilter.getAdmpInputList()) {
                if (admpInput.getName().equals(admpInput1.getName()) && !(admpInput.equals(admpInput1))) {
                    return false;
                }
            }
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // Implements the inherited hashCode method because equals is override
        return super.hashCode();
    }

}
