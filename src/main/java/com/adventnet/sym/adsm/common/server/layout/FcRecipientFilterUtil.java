/*
 * Reads recipient-filter configuration from persistence tables and shapes it into Hashtables,
 * strings, lists and JSON for filter building. Match-criteria lookups resolve display names
 * through the given resource bundle, and getSupportedMatchCriterias calls getMatchCriteriaDetails
 * once per criterion row. getRecipientFilterFields groups a template category's filter fields by
 * field group. getComponentDetails builds a component for one filter field by loading classes by
 * name. Each method catches Exception inside its body, prints the stack trace and carries on with
 * what it had already built, which is often empty or partial.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcRecipientFilterUtil {
    private static Logger logg = Logger.getLogger("FcLogger");
    private static String FIELDS_IN_RECIPIENT_FILTER_MAPPING = "FcFieldsInReciFilterMapping";
    private static String RECIPIENT_FILTER_MATCH_CRITERIAS ="FcReciFilterMatchCriterias";
    private static String FIELD_IN_FILTER_MATCH_CRITERIAS = "FcFieldsInReciFilterCriterias";
    private static String RECIPIENT_FILTER_LDAPCMDLET = "FcRecipientLdapToCmdletname";

    public static  Hashtable getMatchCriteriaDetails(int matchCriteriaId,AdventNetResourceBundle rb) {
        // Uses a Properties instance as the Hashtable. Being a Hashtable, it throws on a null
        // value, so a null column value stops the fill and leaves only the keys put before it.
        Hashtable hash = new Properties();
        try
        {
            Criteria crit = new Criteria(Column.getColumn(RECIPIENT_FILTER_MATCH_CRITERIAS,"MATCH_CRITERIA_ID"),Integer.valueOf(matchCriteriaId),0);
            DataObject dataObj = CommonUtil.getPersistence().get(RECIPIENT_FILTER_MATCH_CRITERIAS, crit);
            // Reads only the first row that matches the id.
            Row r = dataObj.getFirstRow(RECIPIENT_FILTER_MATCH_CRITERIAS);

            // Uses the stored name as a resource-bundle key and returns the localized text, not
            // the raw column value.
            hash.put("matchCriteriaName",rb.getString((String)r.get("MATCH_CRITERIA_NAME")));
            hash.put("cmdLetName",(String) r.get("CMDLET_NAME"));
            hash.put("isNegation",(Boolean)r.get("IS_NEGATION"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return hash;
    }

    public static String getAttributeCmdLetName(String attribName) {
        // Stays empty if the lookup throws.
        String attribCmdLetName = "";
        try {
            Criteria crit = new Criteria(Column.getColumn(RECIPIENT_FILTER_LDAPCMDLET,"ATTRIB_LDAP_NAME"),attribName,0);
            // Unlike the other lookups in this class, this one goes through the cached
            // persistence.
            DataObject dataObj = CommonUtil.getCachedPersistence().get(RECIPIENT_FILTER_LDAPCMDLET, crit);
            Row r = dataObj.getFirstRow(RECIPIENT_FILTER_LDAPCMDLET);

            attribCmdLetName = (String)r.get("ATTRIB_CMDLET_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attribCmdLetName;
    }

    public static ArrayList getFieldVsLdapNames(Long fieldId) {
        ArrayList ldapNameList = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldToAttributes"));
            query.addSelectColumn(Column.getColumn(null,"*"));

            // Joins each field-to-attribute row to its attribute-details row on ATTRIB_ID, so the
            // LDAP name comes from ADSMAttributeDetails rather than from the mapping table.
            query.addJoin(new Join("FcFieldToAttributes","ADSMAttributeDetails",new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"},1));

            query.setCriteria(new Criteria(Column.getColumn("FcFieldToAttributes","FIELD_ID"),fieldId,0));

            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()){
                // Reads every joined attribute row, so a field mapped to several attributes yields
                // several LDAP names.
                Iterator it = dataObj.getRows("ADSMAttributeDetails");

                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    ldapNameList.add((String) r.get("ATTRIB_LDAP_NAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ldapNameList;
    }

    public static JSONArray getRecipientFilterFields(Long templateCategoryId) {
        JSONArray fieldDetailsArray=new JSONArray();
        ArrayList fieldGroupIdsArray=new ArrayList();
        JSONArray fieldGroupDetailsJsonArray=new JSONArray();
        try{
            Criteria crit = new Criteria(Column.getColumn(FIELDS_IN_RECIPIENT_FILTER_MAPPING,"TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
            DataObject dataObj = CommonUtil.getPersistence().get(FIELDS_IN_RECIPIENT_FILTER_MAPPING, crit);

            Iterator it = dataObj.getRows(FIELDS_IN_RECIPIENT_FILTER_MAPPING);
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long fieldId = (Long)r.get("FIELD_ID");
                String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
                JSONObject fieldDetailsJsonObj = new JSONObject(fieldDetailsStr);
                // getLong accepts a number or a numeric string. Putting the value back stores it
                // as a Long, so later readers see a numeric group id.
                Long fieldGroupId = fieldDetailsJsonObj.getLong("fieldGroupId");
                fieldDetailsJsonObj.put("fieldGroupId",fieldGroupId);

                // Adds each group once, in first-seen order. For example, fields in groups 5, 7, 5
                // produce group entries for 5 and then 7, while all three field objects go into
                // fieldDetailsArray. Long.equals makes the contains check compare by value.
                if (!fieldGroupIdsArray.contains(fieldGroupId)) {
                    fieldGroupIdsArray.add(fieldGroupId);
                    JSONObject fieldGroupDetailsJsonObj = FcLayoutViewHandler.getFieldGroupDetails(fieldGroupId);
                    JSONObject fieldGroupJsonObj = new JSONObject();
                    fieldGroupJsonObj.put("fieldGroupId",fieldGroupId);
                    fieldGroupJsonObj.put("fieldGroupName",fieldGroupDetailsJsonObj.getString("fieldGroupName"));
                    fieldGroupDetailsJsonArray.put(fieldGroupJsonObj);
                }
                fieldDetailsArray.put(fieldDetailsJsonObj);

            }
            // Passes both arrays to splitFieldsToGroup, but only the group array is returned.
            FcLayoutUtil.splitFieldsToGroup(fieldDetailsArray,fieldGroupDetailsJsonArray);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return fieldGroupDetailsJsonArray;
    }

    public static JSONArray getSupportedMatchCriterias(Long fieldId,AdventNetResourceBundle rb) {
        JSONArray supportedMatchCriteriasArray = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn(FIELD_IN_FILTER_MATCH_CRITERIAS,"FIELD_ID"),fieldId,0);
            DataObject dataObj = CommonUtil.getPersistence().get(FIELD_IN_FILTER_MATCH_CRITERIAS, crit);

            Iterator it = dataObj.getRows(FIELD_IN_FILTER_MATCH_CRITERIAS);
            while(it.hasNext()){
                Row r = (Row)it.next();
                // A null id fails when it is unboxed into getMatchCriteriaDetails's int parameter,
                // which ends the loop with the criteria gathered so far.
                Integer matchCriteriaId = (Integer)r.get("MATCH_CRITERIA_ID");
                Hashtable matchCriteriaDetails = getMatchCriteriaDetails(matchCriteriaId,rb);
                JSONObject matchCriteriaObj = new JSONObject();
                matchCriteriaObj.put("matchCriteriaId",matchCriteriaId);
                // If the details lookup failed, the name is null and org.json's put leaves the key
                // out, so the entry carries only its id.
                matchCriteriaObj.put("matchCriteriaName",(String)matchCriteriaDetails.get("matchCriteriaName"));
                supportedMatchCriteriasArray.put(matchCriteriaObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return supportedMatchCriteriasArray;
    }

    public static JSONArray getAllMatchCriterias(AdventNetResourceBundle rb) {
        JSONArray matchCriteriasArray= new JSONArray();
        try{
            // A null Criteria fetches every match-criterion row.
            DataObject dataObj = CommonUtil.getPersistence().get(RECIPIENT_FILTER_MATCH_CRITERIAS, (Criteria) null);

            Iterator it = dataObj.getRows(RECIPIENT_FILTER_MATCH_CRITERIAS);
            while(it.hasNext()){
                Row r = (Row)it.next();
                JSONObject matchCriteriaObj = new JSONObject();
                matchCriteriaObj.put("matchCriteriaId",(Integer)r.get("MATCH_CRITERIA_ID"));
                matchCriteriaObj.put("matchCriteriaName",rb.getString((String)r.get("MATCH_CRITERIA_NAME")));
                matchCriteriasArray.put(matchCriteriaObj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return matchCriteriasArray;
    }

    public static JSONObject getComponentDetails(JSONObject filterFieldObj, String domainName, Long loginId,AdventNetResourceBundle rb) {
        IComponent iComponent  = null ;
        try {
            Long componentId = filterFieldObj.getLong("defaultComponentId");
            JSONObject componentJsonObj =FcLayoutViewHandler.getComponentDetails(componentId);

            String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
            // DATA_PROVIDER_CLASS names the component class itself, which is instantiated by
            // reflection and cast to IComponent.
            Class componentProviderClass =  Class.forName(providerClassName);

             iComponent = (IComponent)componentProviderClass.newInstance();

            boolean isDomainSpecificField = filterFieldObj.getBoolean("isDomainSpecificField");
            // For a domain-specific field, a second provider class named in the filter field is
            // instantiated. It receives the new component through setDefaultValue, together with
            // the values FcLayoutUtil.getDPValues returns for this login and domain.
            if(isDomainSpecificField){
                String domainSpecificproviderClassName = filterFieldObj.getString("domainSpecificDataProviderClassName");
                Class domainSpecificDataProviderClass = Class.forName(domainSpecificproviderClassName);
                IDataProvider iDataProvider =  (IDataProvider)domainSpecificDataProviderClass.newInstance();
                iDataProvider.setDefaultValue(FcLayoutUtil.getDPValues(loginId, domainName, rb), iComponent, componentId.intValue(), domainName, rb, loginId);
            }
            // Called after the domain-specific provider step, whether or not that step ran.
            iComponent.fillMgmtRuleValue(filterFieldObj);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Serialization happens outside the try, so the component is returned in whatever state it
        // reached even when a later step failed.
        return iComponent.serializeToJSONObject();
    }
}
