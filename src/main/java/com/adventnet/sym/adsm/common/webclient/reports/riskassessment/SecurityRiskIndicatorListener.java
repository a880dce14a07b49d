/*
 * Builds Elasticsearch queries for security-permission risk reports and trims the attribute
 * columns those reports show in table view. getRiskReportQueryBuilder reads the report's stored
 * criteria map and removes the special keys from it (privileged flags, REPORT_FILTER, PERMISSION).
 * It turns each of those keys into a sub-query through the helper methods below, turns any keys
 * left over into plain field filters, and ANDs every non-empty result onto a base clause for
 * allowed security ACEs. The OU delegation clause from getOUCriteriaBuilder is ANDed last. The
 * code reads domainName, reportId, loginId and authObject from the parent listener, and
 * getOUCriteriaBuilder fills authObject lazily.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.reports.NonInheritableListener;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityRiskIndicatorListener extends NonInheritableListener {
    
    /**
     * Special keys are removed from fieldNameVsValueMap as they are read, so that only ordinary
     * field criteria reach getFieldFilterQueryBuilder; a PERMISSION entry left in the map would be
     * parsed a second time as a generic field.
     */
    @Override
    public ESQueryBuilder getRiskReportQueryBuilder(Integer reportId, String indexName, boolean isReportGeneration)  {
        // Only this empty builder plus the OU clause is returned if loading the criteria throws
        // before the base clause is built.
        ESQueryBuilder queryBuilder = new ESQueryBuilder();
        try {
            
            HashMap<String, ArrayList<String>> fieldNameVsValueMap = RiskReportUtil.getReportFieldsCriteriaParams(reportId);
            boolean isExcludePrivilegedTrusteesSid = false;
            boolean isSearchOnPrivilegedObjectsOnly = false;
            
            // Each flag is the first element of its value list; Boolean.parseBoolean yields false
            // for anything but a case-insensitive "true".
            if(fieldNameVsValueMap.containsKey("IS_EXCLUDE_PRIVILEGED_TRUSTEES_SID")){
                isExcludePrivilegedTrusteesSid  = Boolean.parseBoolean(fieldNameVsValueMap.remove("IS_EXCLUDE_PRIVILEGED_TRUSTEES_SID").get(0));
            }
            
            if(fieldNameVsValueMap.containsKey("IS_SEARCH_ON_PRIVILEGED_OBJECTS_ONLY")){
                isSearchOnPrivilegedObjectsOnly  = Boolean.parseBoolean(fieldNameVsValueMap.remove("IS_SEARCH_ON_PRIVILEGED_OBJECTS_ONLY").get(0));
            }
            
            // Base clause: PERMISSION_TYPE matches "security" AND ACE_TYPE matches the allow-type
            // key.
            queryBuilder = new ESQueryBuilder("PERMISSION_TYPE", "security", Integer.valueOf(0));
            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, new ESQueryBuilder("ACE_TYPE", "ads.common.native.permissions.accesstype_allow", Integer.valueOf(0)), "AND");
            
            // The first element of REPORT_FILTER is a JSON object string holding FIELD_NAME and
            // FIELD_VALUE.
            if(fieldNameVsValueMap.containsKey("REPORT_FILTER")) {
                ArrayList reportFilterList = fieldNameVsValueMap.remove("REPORT_FILTER");
                JSONObject reportFilter = new JSONObject((String)reportFilterList.get(0));
                ESQueryBuilder reportSpecificQueryBuilder = getReportSpecificQueryBuilder(reportFilter, domainName, indexName, isReportGeneration);
                
                // A sub-builder whose inner query is null is skipped, so an empty builder never
                // joins the AND chain; the same check guards each merge below.
                if(reportSpecificQueryBuilder!=null && reportSpecificQueryBuilder.getQueryBuilder()!=null){
                    queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, reportSpecificQueryBuilder, "AND");
                }
            }
            
            // The first element of PERMISSION is a JSON array string; its values are ORed by
            // getPermissionQueryBuilder.
            if(fieldNameVsValueMap.containsKey("PERMISSION")){
                ArrayList permissionsList = fieldNameVsValueMap.remove("PERMISSION");
                JSONArray permissionsArray = new JSONArray((String)permissionsList.get(0));
                ESQueryBuilder permissionQueryBuilder = getPermissionQueryBuilder(permissionsArray);
                
                if(permissionQueryBuilder!=null && permissionQueryBuilder.getQueryBuilder()!=null){
                    queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, permissionQueryBuilder, "AND");
                }
            }
            
            if(!fieldNameVsValueMap.isEmpty()){
                ESQueryBuilder fieldFilterQueryBuilder = getFieldFilterQueryBuilder(fieldNameVsValueMap);
                
                if(fieldFilterQueryBuilder!=null && fieldFilterQueryBuilder.getQueryBuilder()!=null){
                    queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, fieldFilterQueryBuilder, "AND");
                }
            }
            
            // Privileged trustee details are looked up only when at least one of the two flags is
            // true.
            if(isExcludePrivilegedTrusteesSid || isSearchOnPrivilegedObjectsOnly){
                ESQueryBuilder privilegedObjectsQueryBuilder=getPrivilegedObjectsQueryBuilder(isExcludePrivilegedTrusteesSid,isSearchOnPrivilegedObjectsOnly);
                
                if(privilegedObjectsQueryBuilder!=null && privilegedObjectsQueryBuilder.getQueryBuilder()!=null){
                    queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, privilegedObjectsQueryBuilder, "AND");
                }
            }
            
        } catch (Exception e) {
            // The exception is only printed; any clauses combined before the failure are kept and
            // still get the OU clause below.
            e.printStackTrace();
        }
        // This runs outside the try, so delegation scoping is applied even when building the
        // criteria failed.
        ESQueryBuilder ouQueryBuilder = getOUCriteriaBuilder();
             
        if(ouQueryBuilder != null && ouQueryBuilder.getQueryBuilder() != null) {
            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, ouQueryBuilder, "AND");
        }
        return queryBuilder;
    }
    
     /**
      * Returns the OU scope for the current login, choosing between two modes with the
      * OU_BASED_DELEGATION parameter. The ADMPAuthObject is created from loginId only once and is
      * then kept in the field for later calls. If no OU is found in the non-delegation mode, an
      * empty builder is returned, and the caller skips it.
      */
     public ESQueryBuilder getOUCriteriaBuilder() {
    	if(authObject == null) {
    		authObject = new ADMPAuthObject(loginId);
    	}
    	HashMap ouAndExcludeMap = new HashMap();
        ESQueryBuilder ouDelegationQueryBuilder = new ESQueryBuilder();
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            // Delegated OUs and exclusions for the security risk assessment action; if this is
            // null, an empty map is passed on below.
            HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT, authObject);
            
            if (ouMap != null) {
            	if(ouMap.isEmpty()) {
            		// An empty delegation map is replaced by the domain's default naming context
            		// mapped to false, so that the query is built over the domain root instead of
            		// over no OUs.
            		ouMap.put(DomainUtil.getDefaultNamingContext(domainName), false);
            	}
            	ouAndExcludeMap.putAll(ouMap);
            }
            ouDelegationQueryBuilder = OUUtil.getOUQueryBuilderForExludedOus(ouAndExcludeMap, false);
    	} else {
        // Without OU-based delegation, the OUs listed for this domain in the auth object's
        // domain-to-OU map are used.
        ArrayList authOUList = null;
        if (authObject != null) {
        	authOUList = (ArrayList) authObject.getDomainOUsMap().get(domainName);
        }
        if (authOUList != null && authOUList.size() > 0) {
            for(int indx = 0; indx < authOUList.size(); indx++) {
                String ouDN = (String) authOUList.get(indx);
                // Each OU adds a DISTINGUISHED_NAME clause that is ORed with the clauses built so
                // far; for OUs [A, B] the result is B OR A.
                ESQueryBuilder ouQueryBuilder = new ESQueryBuilder("DISTINGUISHED_NAME", ouDN, Integer.valueOf(11));
                if(ouDelegationQueryBuilder!=null && ouDelegationQueryBuilder.getQueryBuilder()!=null)
                    ouDelegationQueryBuilder = ESQueryBuilder.getESQueryBuilder(ouQueryBuilder,ouDelegationQueryBuilder,"OR");
                else
                    ouDelegationQueryBuilder = ouQueryBuilder;            
            }
        	}
        }
        return ouDelegationQueryBuilder;
    }
     
    /**
     * Gives one PERMISSION clause per array value, all ORed; ["X","Y"] becomes X OR Y. An empty
     * array returns the empty builder. A non-string element throws ClassCastException, which the
     * caller's try catches.
     */
    public ESQueryBuilder getPermissionQueryBuilder(JSONArray permissionsArray){
        ESQueryBuilder permissionQueryBuilder = new ESQueryBuilder();
        for(int i=0 ; i<permissionsArray.length();i++){
            String fieldValue = (String)permissionsArray.get(i);
            if(i==0){
                permissionQueryBuilder = new ESQueryBuilder("PERMISSION",fieldValue, Integer.valueOf(2));
            }else{
                permissionQueryBuilder = ESQueryBuilder.getESQueryBuilder(permissionQueryBuilder, new ESQueryBuilder("PERMISSION",fieldValue, Integer.valueOf(2)),"OR");
            }
        }
        return permissionQueryBuilder;
    }
    
    public ESQueryBuilder getFieldFilterQueryBuilder(HashMap<String, ArrayList<String>> fieldNameVsValueMap) {
        ESQueryBuilder fieldValueQueryBuilder = new ESQueryBuilder();
        // Each field's values are ORed, and the clauses of the different fields are ANDed.
        for(String fieldName : fieldNameVsValueMap.keySet()){
            // Only the first list element is read, and it must be a JSON array string. For
            // example, {OWNER:["[\"a\",\"b\"]"], TYPE:["[\"c\"]"]} gives (OWNER a OR OWNER b) AND
            // TYPE c, with fields taken in HashMap iteration order.
            JSONArray fieldValuesList = new JSONArray(fieldNameVsValueMap.get(fieldName).get(0));
            ESQueryBuilder fieldQueryBuilder = new ESQueryBuilder();

            for(int i=0; i<fieldValuesList.length();i++){
                String fieldValue = (String)fieldValuesList.get(i);
                if(i==0){
                    fieldQueryBuilder = new ESQueryBuilder(fieldName,fieldValue, Integer.valueOf(2));
                }else{
                    fieldQueryBuilder = ESQueryBuilder.getESQueryBuilder(fieldQueryBuilder, new ESQueryBuilder(fieldName,fieldValue, Integer.valueOf(2)),"OR");
                }
            }
            // A field whose array is empty leaves fieldQueryBuilder empty and adds nothing.
            if(fieldQueryBuilder.getQueryBuilder()!=null){
                if(fieldValueQueryBuilder.getQueryBuilder()!=null){
                    fieldValueQueryBuilder = ESQueryBuilder.getESQueryBuilder(fieldValueQueryBuilder, fieldQueryBuilder, "AND");
                }else{
                    fieldValueQueryBuilder = fieldQueryBuilder;
                }
            }
        }
        return fieldValueQueryBuilder;
    }
    
    /**
     * Builds TRUSTEE_SID and OBJECT_GUID clauses from the privileged trustee SID and GUID lists
     * that RiskReportUtil returns for this domain and report. The method is called from inside the
     * caller's try, so a failure here drops only the privileged part of the query.
     */
    public ESQueryBuilder getPrivilegedObjectsQueryBuilder(Boolean isExcludePrivilegedTrusteesSid,Boolean isSearchOnPrivilegedObjectsOnly){
        ESQueryBuilder privilegedObjectsQueryBuilder=new ESQueryBuilder();
        HashMap<String,ArrayList> privilegedTrusteesDetails= RiskReportUtil.privilegedObjectsDetailsMap(domainName, reportId, null);
        
        ArrayList privilegedTrusteesSIDList= privilegedTrusteesDetails.get("SID_LIST");
        ArrayList privilegedTrusteesGUIDList=privilegedTrusteesDetails.get("GUID_LIST");
        
        
        // The SID clause is built over the whole privileged SID list at once, as an array value.
        if(isExcludePrivilegedTrusteesSid){
            privilegedObjectsQueryBuilder=new ESQueryBuilder("TRUSTEE_SID",privilegedTrusteesSIDList.toArray(), Integer.valueOf(9));
            privilegedObjectsQueryBuilder=ESQueryBuilder.getESQueryBuilder(privilegedObjectsQueryBuilder, new ESQueryBuilder("TRUSTEE_SID",privilegedTrusteesSIDList.toArray(), Integer.valueOf(9)),"AND");
            
        }
        if(isSearchOnPrivilegedObjectsOnly){
            // The GUID clause is ANDed onto an existing SID clause; if there is no SID clause, it
            // starts the builder.
            if(privilegedObjectsQueryBuilder!=null && privilegedObjectsQueryBuilder.getQueryBuilder()!=null)
                privilegedObjectsQueryBuilder= ESQueryBuilder.getESQueryBuilder(privilegedObjectsQueryBuilder, new ESQueryBuilder("OBJECT_GUID", privilegedTrusteesGUIDList.toArray(), Integer.valueOf(8)),"AND");
            else
                privilegedObjectsQueryBuilder=new ESQueryBuilder("OBJECT_GUID",privilegedTrusteesGUIDList.toArray(), Integer.valueOf(8));
            
             privilegedObjectsQueryBuilder=ESQueryBuilder.getESQueryBuilder(privilegedObjectsQueryBuilder, new ESQueryBuilder("OBJECT_GUID",privilegedTrusteesGUIDList.toArray(), Integer.valueOf(8)),"AND");
        }
        return privilegedObjectsQueryBuilder;
    }
    
    /**
     * In table view, removes PERMISSION and OWNER for Broken Inheritance Risk Report
     * and removes attributes other than Trustee for other risk reports.
     */
    
    @Override
    public JSONArray getUpdatedAttrList(JSONArray attributeList, Boolean isTableView) {
        JSONArray updatedAttrList = new JSONArray();
        
        for (int i=0; i < attributeList.length(); i++) {
            JSONObject attributeProp = (JSONObject) attributeList.get(i);
            // The casts need ATTRIB_ID stored as an Integer and ATTRIB_LDAP_NAME stored as a
            // String; any other type throws.
            Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
            String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
            
            boolean isBrokenInheritanceRiskReport = reportId.equals(RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_REPORT_ID);
            boolean isPermissionOrOwner = ldapName.equalsIgnoreCase("PERMISSION") || ldapName.equalsIgnoreCase("OWNER");
            boolean isTrusteeAttribute = Arrays.asList(RiskAssessmentConstants.TRUSTEE_ATTRIBUTE_IDS).contains(attribId);
            
            // For example, in table view the broken inheritance report drops an attribute named
            // "owner", because the name check ignores case. Any other report keeps only attributes
            // whose IDs are in TRUSTEE_ATTRIBUTE_IDS. Outside table view, every attribute is kept
            // in its original order.
            if (isTableView) {
                if ((isBrokenInheritanceRiskReport && !isPermissionOrOwner)
                        || (!isBrokenInheritanceRiskReport && isTrusteeAttribute)) {
                    updatedAttrList.put(attributeProp);
                }

            }
            else {
                updatedAttrList.put(attributeProp);
            }
        }
        return updatedAttrList;
    }
    
    /**
     * Chooses the filter by the keyword in FIELD_VALUE and applies it to the index field named by
     * FIELD_NAME. An unknown keyword, or a missing key (getString throws and the exception is
     * printed), returns an empty builder, which the caller skips. The domainName parameter hides
     * the listener field of the same name.
     */
    public ESQueryBuilder getReportSpecificQueryBuilder(JSONObject reportFilter, String domainName, String indexName, Boolean isReportGeneration){
        ESQueryBuilder queryBuilder = new ESQueryBuilder();
        try {
            
            String  reportFilterFieldName   = reportFilter.getString("FIELD_NAME");
            String  reportFilterValue       = reportFilter.getString("FIELD_VALUE");
             
        switch (reportFilterValue){

            // Matches FIELD_NAME against the DC DN list OR the DC OU DN list; if the map is null,
            // the builder stays empty.
            case "DC_DN":
                HashMap dcAndDCOuDnMap = RiskReportUtil.getDCandDCOuDnList(domainName);
                if(dcAndDCOuDnMap!=null){
                    ArrayList dcDnList = (ArrayList) dcAndDCOuDnMap.get("DC_DN_LIST");
                    ArrayList dcOUDNList = (ArrayList) dcAndDCOuDnMap.get("DC_OU_DN_LIST");
                    
                    queryBuilder= new ESQueryBuilder(reportFilterFieldName,dcDnList.toArray(), Integer.valueOf(8));
                    queryBuilder= ESQueryBuilder.getESQueryBuilder(queryBuilder, new ESQueryBuilder(reportFilterFieldName,dcOUDNList.toArray(), Integer.valueOf(8)),"OR");
                }
                break;
            case "ADMIN_SD_HOLDER_DN":
                String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                // For a naming context "DC=example,DC=com" this gives
                // "CN=AdminSDHolder,CN=System,DC=example,DC=com".
                String adminSDHolderDN="CN=AdminSDHolder,CN=System,"+defaultNamingContext;
                
                queryBuilder=new ESQueryBuilder(reportFilterFieldName,adminSDHolderDN, Integer.valueOf(0));
                break;
            case "DEFAULT_NAMING_CONTEXT":
                defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                queryBuilder=new ESQueryBuilder(reportFilterFieldName,defaultNamingContext,Integer.valueOf(0));
                break;
            case "BROKEN_INHERITANCE":
                //  get domain objects DN list where inheritance is enabled.
                Long riskId = RiskReportUtil.REPORT_ID_VS_RISK_ID.get(reportId); 
                // The risk ID for the report comes from the static REPORT_ID_VS_RISK_ID map. The
                // handler returns the DNs that the clause below is built on.
                ArrayList inheritanceEnabledObjsDN = RiskReportHandler.getInheritanceEnabledObjsDN(riskId,domainName, indexName, isReportGeneration);
                queryBuilder= new ESQueryBuilder(reportFilterFieldName,inheritanceEnabledObjsDN.toArray(), Integer.valueOf(9));
                break;
            case "SHADOW_ADMIN":
                //  get shadow admin trustees GUID list
                riskId = RiskReportUtil.REPORT_ID_VS_RISK_ID.get(reportId); 
                HashMap<String,ArrayList> privilegedTrusteesDetails=RiskReportUtil.privilegedObjectsDetailsMap(domainName, null, riskId);
                // Copying the GUID list means addAll below does not change the list held in
                // privilegedTrusteesDetails.
                ArrayList privilegedTrusteesGUIDList = new ArrayList(privilegedTrusteesDetails.get("GUID_LIST"));
                
                ArrayList shadowAdminGUIDList = RiskReportHandler.getShadowAdminObjsGUIDList(riskId, domainName, indexName, privilegedTrusteesDetails, isReportGeneration);
                privilegedTrusteesGUIDList.addAll(shadowAdminGUIDList);
                
                // Requires FIELD_NAME to be among the shadow admin GUIDs AND OBJECT_GUID to be
                // among the privileged plus shadow admin GUIDs.
                queryBuilder= new ESQueryBuilder(reportFilterFieldName, shadowAdminGUIDList.toArray(), Integer.valueOf(8));
                queryBuilder=ESQueryBuilder.getESQueryBuilder(queryBuilder, new ESQueryBuilder("OBJECT_GUID",privilegedTrusteesGUIDList.toArray(), Integer.valueOf(8)),"AND");
                break;
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryBuilder;
    }
    
    /**
	 * get domain objects DN list where inheritance is enabled.
     *
     * @param indexName
     * @return domain objects DN list where inheritance is enabled.
	 */
    public static ArrayList<String> getInheritanceEnabledObjsDN(String indexName){
        // On any error, the DNs collected so far are returned, which may be an empty list.
        ArrayList<String> inheritanceEnabledObjsDN = new ArrayList<>();
        
        try {
        
        ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexName,true);
        // Matches ACE entries whose INHERITED_ACE field holds the inherited-true key.
        ESQueryBuilder queryBuilder     =  new ESQueryBuilder("INHERITED_ACE", "ads.common.native.permissions.inherited_true", Integer.valueOf(0));
        esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
        
        // Grouping and selecting on DISTINGUISHED_NAME makes each result row stand for one
        // distinct object DN.
        ArrayList GroupByColumns = new ArrayList();
        GroupByColumns.add("DISTINGUISHED_NAME");
        
        ArrayList GroupBySelectColumns = new ArrayList();
        GroupBySelectColumns.add("DISTINGUISHED_NAME");
        
        esSearchRetriever.setGroupByColumns(GroupByColumns);
        esSearchRetriever.setGroupBySelectColumns(GroupBySelectColumns);
        esSearchRetriever.setAggAfterKeyProps(-1, -1, new JSONObject());
        
        ArrayList resultList = esSearchRetriever.searchAndRetrieveGroupByResult();
        
        for(int i=0; i<resultList.size(); i++){
            // Each group-by row is a map whose COLUMN_VALUES entry holds the selected column
            // values.
            Map<String,Object> resultMapWithCount = (Map) resultList.get(i);   
            Map<String,Object> resultMap                    = (Map) resultMapWithCount.get("COLUMN_VALUES");
            
            String dn = (String)resultMap.get("DISTINGUISHED_NAME");
            inheritanceEnabledObjsDN.add(dn);
        
        }
        }catch (Exception e) {
           e.printStackTrace(); 
        }
        return inheritanceEnabledObjsDN;
    }
}
