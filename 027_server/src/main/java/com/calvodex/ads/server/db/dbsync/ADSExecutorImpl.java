/*
 * Applies incoming database-sync event rows to local state, choosing a branch by the row's module
 * name. Domain configuration rows become a property set that adds or updates a domain and its
 * controller list, and then the controller priorities are refreshed. Domain controller rows append
 * a new controller to a domain that is already stored, and SSO and centralized-settings rows
 * update the NTLM configuration. Technician-related rows must pass a build-number check on the
 * publishing product before the parent executor runs them. Any exception is caught and its message
 * returned as the result, while handled rows return "success".
 */
package com.calvodex.ads.server.db.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.domain.DomainControllerPriorityHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of the DB Sync executor for ADS.
 * Handles synchronization events for domains, domain controllers, SSO configuration, centralized settings and technician sync.
 */
public class ADSExecutorImpl extends ExecutorImpl {
    /**
     * Log output from execute and its helper goes to this one named logger.
     */
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canExecute(String moduleName) {
        // Technician-sync module names are accepted even when the parent check would reject them;
        // every other name is left to the parent.
        return isTechnicianSyncModule(moduleName) ||  super.canExecute(moduleName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String execute(JSONObject jsonRow) {
        // Stays "success" for rows that are skipped or handled here, and is replaced by the
        // exception text when a step throws.
        String result = "success";        
        try {
            String moduleName = jsonRow.optString("MODULE_NAME", null);
            out.log(Level.FINE, "Module Name: " + moduleName);
            // Rows for modules this executor cannot run are acknowledged as success, not reported
            // as errors, so the caller sees no failure.
            if(!canExecute(moduleName)){
                return result;
            }
            // Matched case-sensitively, unlike the DomainController, SSOConfig and
            // CentralizedSettings names below.
            if(moduleName.equals("DomainConfiguration")){ //Execute Domain
                Properties domainProperties = convertModuleJsonRowToProperties(jsonRow);
                String domainName = domainProperties.getProperty("DomainName");
                out.log(Level.FINE, "Domain Name: " + domainName);
                String userName = domainProperties.getProperty("UserName");
                out.log(Level.FINE, "User Name: " + userName);
                String password = domainProperties.getProperty("Password");
                // A result of length 0 is treated as the domain not being stored locally, and the
                // event values are then used as they are.
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                
                if(domainDetails.length() != 0){
                    // The stored domain name replaces the event's name, so every later lookup and
                    // write uses the local form.
                    domainName = domainDetails.optString("DOMAIN_NAME", null);
                    // Stored credentials are used only when the event carries no user name, and
                    // the password is taken together with the user name even if the event sent its
                    // own password.
                    if(domainDetails.has("USER_NAME") && userName == null){
                        userName = domainDetails.optString("USER_NAME", null);
                        password = domainDetails.optString("PASSWORD", null);
                    }
                }
                // getInt throws when OPERATION is absent, and the catch block turns that into the
                // returned result.
                int operation = jsonRow.getInt("OPERATION");
                out.log(Level.FINE, "Operation: " + operation);

                // Only 1 (add) and 2 (modify) change the domain; any other value skips straight to
                // the delegation sync call below.
                if(operation == 1 || operation == 2){ // Add/Modify
                    String authenticationRequired = domainProperties.getProperty("IsAuthRequired");
                    String domainFlatName = domainProperties.getProperty("DomainFlatName");
                    String isDefaultDomain = domainProperties.getProperty("IsDefaultDomain");
                    String  isLDAPsslEnabled = domainProperties.getProperty("IS_LDAP_SSL_ENABLED");
                    // A missing DCList makes split throw, which the catch turns into the result,
                    // and entries are not trimmed, so "dc1, dc2" keeps the leading space on "
                    // dc2".
                    String[] dcs = domainProperties.getProperty("DCList").split(",");
                    List<String> dcList = Arrays.asList(dcs);
                    out.log(Level.FINE, "Domain Controller List: " + dcList);
                    ArrayList dcArrayList = new ArrayList();
                    // Priorities follow list order from 1; for example, "dc1,dc2,dc3" gives dc1
                    // priority 1, dc2 priority 2 and dc3 priority 3, stored as Long values.
                    long priority = 1;
                    for(String dcName : dcList){
                        Properties dcProp = new Properties();
                        dcProp.put("DOMAIN_CONTROLLER_NAME",dcName);
                        dcProp.put("PRIORITY_ID",priority++);
                        dcArrayList.add(dcProp);
                    }
                    
                    // Collects the column values that are passed to either the add or the update
                    // call.
                    Properties prop = new Properties();
                    prop.put("DOMAIN_NAME", domainName);

                    if(domainProperties.containsKey("DomainDN")){
                        prop.put("DEFAULT_NAMING_CONTEXT", domainProperties.getProperty("DomainDN"));
                    }
                    
                    if(domainProperties.containsKey("DomainFunctionalLevel")){
                        prop.put("FUNCTIONAL_LEVEL", domainProperties.getProperty("DomainFunctionalLevel"));
                    }
                    
                    if(domainProperties.containsKey("DomainDNSName")){
                        prop.put("DOMAIN_DNS_NAME", domainProperties.getProperty("DomainDNSName"));
                    }
                    
                    if(domainFlatName != null){
                        prop.put("DOMAIN_FLAT_NAME", domainFlatName);
                    }
                    // Credentials are copied only when the event says whether authentication is
                    // required. Null credentials are skipped because Properties rejects null
                    // values.
                    if(authenticationRequired != null){
                        if(userName != null){
                            prop.put("USER_DISTINGUISHED_NAME",userName);
                        }
                        if(password != null){
                            prop.put("PASSWORD", password);
                        }
                        prop.put("IS_AUTHENTICATION_REQUIRED", authenticationRequired);   
                    }
                    // An absent value, or any text other than "true" in any case, is written as
                    // "false".
                    if(isDefaultDomain!=null && isDefaultDomain.equalsIgnoreCase("true")){
                        prop.put("IS_DEFAULT_DOMAIN","true");
                    }
                    else{
                        prop.put("IS_DEFAULT_DOMAIN","false");
                    }
                    // When the event has no SSL flag, the current setting is looked up by domain
                    // name, so this property always has a value.
                    if(isLDAPsslEnabled != null){
                        prop.put("IS_LDAP_SSL_ENABLED", isLDAPsslEnabled);
                    }
                    else{
                        String CheckLdapSSLEnabled = Boolean.toString(ADSDomainHandler.isLDAPSSLEnabled(domainName));
                        prop.put("IS_LDAP_SSL_ENABLED", CheckLdapSSLEnabled);
                    }
                    prop.put("DOMAIN_CONTROLLER_LIST", dcArrayList);
                    // Add runs only for operation 1 on a domain not yet stored; an add for an
                    // existing domain, and every modify, go to the branch below.
                    if(operation == 1 && !DomainHandler.checkDomainExists(domainName)){
                        out.log(Level.FINE, "Entered in to Domain Handler ADD Operation");
                        boolean status = DomainHandler.addDomainDetails(prop, new boolean[]{true});
                        out.log(Level.FINE, "The Domain Addition Status at DomainConfiguration Addition : " + status);
                        // The new domain becomes the default when no default exists yet or when
                        // the event marks it as default.
                        if(DomainHandler.getDefaultDomainName() == null || prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")){
                            DomainHandler.setDefaultDomain(domainName, new boolean[] { true });
                        }
                        out.log(Level.INFO, "Update DC priority according to the reachability time");
                        // After an add, controller priorities are recomputed from reachability
                        // time, so the 1..n order from the event may change.
                        DomainControllerPriorityHandler.getInstance().updateDomainDCPriority(domainName);
                    }
                    else {
                        // Without IsAuthRequired, only the default flag and the LDAP SSL setting
                        // are applied, and the rest of prop is not written.
                        if(authenticationRequired == null){ // LDAP SSL // Add or Modify
                            // The default is changed only for a domain that exists locally.
                            if (DomainHandler.checkDomainExists(domainName) && prop.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
                                DomainHandler.setDefaultDomain(domainName, new boolean[] { true });
                            }

                            // Only an SSL flag sent in the event is applied; the value looked up
                            // as a fallback above is not written on this path.
                            if(isLDAPsslEnabled != null){
                                ADSDomainHandler.updateLDAPSSL(domainName, Boolean.parseBoolean(isLDAPsslEnabled), new boolean[] {true});
                            }
                        }
                        else{
                            if(authenticationRequired != null){       
                                // optString without a default yields an empty string when the tag
                                // is missing, so the product lookup still receives a value.
                                String publisherProductTagName = jsonRow.optString("PUBLISHER_PRODUCT_TAG_NAME");
                                out.log(Level.FINE, "Publisher Tag Name: " + publisherProductTagName);
                                JSONObject productDetails = CommonUtil.getADSProductDetails("TAG_NAME", publisherProductTagName);
                                // For a remotely hosted publisher whose event says authentication
                                // is not required, prop is marked so the update is told to skip
                                // the authentication update.
                                if (productDetails.optBoolean("IS_REMOTELY_HOSTED") && !authenticationRequired.equalsIgnoreCase("true")) {
                                    prop.put("SKIP_AUTHENTICATION_UPDATE","true");
                                }
                                boolean status = DomainHandler.updateDomainDetails(prop, new boolean[]{true});
                                out.log(Level.FINE, "The Domain Update Status at DomainConfiguration Update : " + status);
                                out.log(Level.INFO, "Update DC priority according to the reachability time");
                                DomainControllerPriorityHandler.getInstance().updateDomainDCPriority(domainName);

                                // The credential id is compared before and after the update; if
                                // the update produced a different credential row, the old row is
                                // deleted so it is not left behind.
                                if(domainDetails.has("CREDENTIAL_ID")){ 
                                   	long existingCredentialId = domainDetails.getLong("CREDENTIAL_ID");
                                    JSONObject updatedDomainDetails = DomainHandler.getDomainDetails(domainName);
                                    // getLong throws if the refreshed details lack CREDENTIAL_ID,
                                    // and the catch block reports it.
                                    long credenatialIdAfterUpdate = updatedDomainDetails.getLong("CREDENTIAL_ID");
                                    if(existingCredentialId != credenatialIdAfterUpdate){
                                        DBUtil.deleteRow(DomainHandler.credentialsTableName, new Criteria(Column.getColumn(DomainHandler.credentialsTableName, "CREDENTIAL_ID"), existingCredentialId, 0));
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs for every DomainConfiguration row that reaches here, whatever its
                // operation, including operations that made no domain change.
                super.handleDelegationSyncModule(moduleName, jsonRow); 
            }
            else if(moduleName.equalsIgnoreCase("DomainController")){
                    // Unlike the domain branch, a missing OPERATION returns a skip message instead
                    // of throwing.
                    if (!jsonRow.has("OPERATION")) {
					    out.log(Level.WARNING, "Missing OPERATION key");
					    return "Skipping: Missing OPERATION key";
				    }
                    int operation = jsonRow.getInt("OPERATION");
                    out.log(Level.FINE, "Operation: " + operation);
                    Properties dcProperties = convertModuleJsonRowToProperties(jsonRow);
                    
                    String domainNameFromEvent = dcProperties.getProperty("DOMAIN_NAME");
                    String dcNameFromEvent = dcProperties.getProperty("DOMAIN_CONTROLLER_NAME");
                    // isEmpty is true for null or "", so a name made only of whitespace still
                    // passes.
                    if (StringUtils.isEmpty(domainNameFromEvent) || StringUtils.isEmpty(dcNameFromEvent)) {
                        out.log(Level.WARNING, "Missing domain or DC name in properties");
                        return "Skipping: Missing domain/DC name";
                    } 

                    // Controller events for a domain not stored locally are skipped, so a
                    // controller is never added without its domain.
                    boolean isDomainExist = ADSDomainHandler.checkDomainExists(domainNameFromEvent);
                    if(!isDomainExist) {
                        result = "Skipping Execution of the DomainController module Row. Domain doesn't exist";
                        out.log(Level.INFO, result);
                        return result;
                    }
                    
                    // Only operation 1 changes anything; see the helper.
                    handleDomainControllerUpdate(domainNameFromEvent, dcNameFromEvent, operation);
                    
            }
            else if(moduleName.equalsIgnoreCase("SSOConfig")){ //Execute NTLM SSO
                // Values in the flattened map are strings, and org.json getBoolean accepts the
                // strings "true" and "false".
                JSONObject ssoConfig = getRowDetails(jsonRow);
                boolean isDomainExists = ADSDomainHandler.checkDomainExists(ssoConfig.optString("DOMAIN_DNS_NAME", null));
                // Requires an existing domain, IS_ENABLED true and the NTLM library present, so
                // events that disable SSO change nothing here.
                if(isDomainExists && ssoConfig.has("IS_ENABLED") && ssoConfig.getBoolean("IS_ENABLED") && NTLMSSOUtil.isNTLMJarPresent()) {
                    // The running NTLM service for the domain is torn down before the new
                    // configuration is applied.
                    NTLMSSOSettings.destroyNTLMService(ssoConfig.optString("DOMAIN_DNS_NAME", null));
                    NTLMSSOUtil.setSSOConfiguration(ssoConfig, new boolean[]{true});
                }
            }

            else if (moduleName.equalsIgnoreCase("CentralizedSettings")) {
                JSONObject ntlmStatus = getRowDetails(jsonRow);
                int operation = jsonRow.getInt("OPERATION"); // ADD - 1, MODIFY - 2, DELETE - 3
                 // Apply only if operation is ADD or MODIFY and key is valid
                if ((operation == 1 || operation == 2) 
                        && ntlmStatus.has("NTLM_ENABLED_PRODUCTS")) {

                   	JSONObject ntlmProducts = new JSONObject();
                    // The stored setting is a JSON object keyed by product; when none is stored,
                    // the merge starts from an empty object.
                    String products = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
                    if (products != null) {
                        ntlmProducts = new JSONObject(products);
                    }
                    // Incoming keys overwrite stored ones and other keys are kept; for example,
                    // stored {"A":"true","B":"false"} merged with incoming {"B":"true"} gives
                    // {"A":"true","B":"true"}.
                    JSONObject product = new JSONObject(ntlmStatus.optString("NTLM_ENABLED_PRODUCTS", new JSONObject().toString()));
                    Iterator<String> keys = product.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        ntlmProducts.put(key, product.get(key));
                    }
                   	// The whole merged object is written back, not only the changed keys.
                   	CommonUtil.setCentralizedSettings("NTLM_ENABLED_PRODUCTS", ntlmProducts.toString());                    
                }
            }
            else if(moduleName.equals("ProductSync") || moduleName.equals("ADSProducts")){
                // Product modules are not executed here
            }
            else{
                
                // ADSFeatures rows for either of the two CTM feature names go through the same
                // version check as TechnicianSync.
                boolean isCTMFeatureSync = false;
                if (moduleName.equals("ADSFeatures")) {
                    JSONObject feature = getRowDetails(jsonRow);
                    String featureName = feature.optString("FEATURE_NAME");
                    isCTMFeatureSync = "CENTRALISED_TECHNICIAN_MANAGEMENT".equals(featureName)
                            || "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED".equals(featureName);
                    out.log(Level.INFO, "ADSFeatures module sync: CTM : " + isCTMFeatureSync + " : "+ jsonRow.optString("PUBLISHER_PRODUCT_TAG_NAME"));
                }

                if(moduleName.equals("TechnicianSync") || isCTMFeatureSync){
                    String publisherProductName = jsonRow.optString("PUBLISHER_PRODUCT_TAG_NAME", null);
                    // The publishing product's cached build number is compared with the minimum
                    // build supported for technician management.
                    Long productId = CommonUtil.getProductIdByTagName(publisherProductName);
                    JSONObject versionDetails = VersionManager.getCachedProductVersion(productId);
                    Long supportedVersion = CommonUtil.getSupportedVersion(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT");
                    // The row is skipped as success when the build number is absent, below the
                    // supported build, or the supported build is 0; for example, build 5900
                    // against a supported 6000 is skipped.
                    if (!versionDetails.has("BUILD_NUMBER") || versionDetails.getLong("BUILD_NUMBER") < supportedVersion || supportedVersion == 0) {
                        return result;
                    }
                    if (isCTMFeatureSync){
                        
                        out.log(Level.INFO, "Triggering sync for ADSFeatures CTM sync " + publisherProductName);

                        // Only CTM feature rows from the ADMP publisher are applied directly here;
                        // rows from other publishers go to the parent executor.
                        if (publisherProductName.equals("ADMP")) {
                            JSONObject rowDetails = getRowDetails(jsonRow);
                            int operation = jsonRow.getInt("OPERATION"); // ADD - 1, MODIFY - 2, DELETE - 3
                            if(operation == 1 || operation == 2){ // Don't process delete events
                                String featureName = rowDetails.optString("FEATURE_NAME", (String)null); 
                                // The feature is always written as enabled, whatever the row
                                // holds.
                                Boolean isEnabled = true;
                                String key = null;
                                // The text "null" in the column is treated the same as no module
                                // name.
                                if(rowDetails.has("DB_SYNC_MODULE_NAME") && !"null".equalsIgnoreCase(rowDetails.optString("DB_SYNC_MODULE_NAME", (String)null))) {
                                    key = rowDetails.optString("DB_SYNC_MODULE_NAME", (String)null);
                                }
                                // When the column is absent, null is passed rather than false.
                                Boolean isDBSyncEnabled = rowDetails.has("IS_DB_SYNC_ENABLED") ? rowDetails.getBoolean("IS_DB_SYNC_ENABLED") : null; 
                                FeatureUtil.setFeatureDetails(productId, featureName, isEnabled, key, isDBSyncEnabled, new boolean[]{true});  
                                // ADMP add and modify rows end here; delete rows fall through to
                                // the parent executor.
                                return result;
                            }
                        }   
                   }
                        
                }

                // All other modules, and technician rows that pass the version check, are handled
                // by the parent.
                return super.execute(jsonRow);
            }
        }
        catch(Exception e){
            // The exception's message is returned, or its toString when the message is null; the
            // reason is logged only at FINE.
            result = e.getMessage() != null ? e.getMessage() : e.toString();
              out.log(Level.INFO,"Unable to Execute Module : "+ jsonRow.optString("MODULE_NAME"));
              out.log(Level.FINE,"Unable to Execute Row - Reason : " + result);
        }
        return result;
    }

    /**
     * Updates the domain controller list by adding the new DC if it doesn't exist.
     *
     * @param domainNameFromEvent The domain name received from the event.
     * @param dcNameFromEvent The domain controller name received from the event.
     * @param operation The operation to be performed on the domain controller list (1 for add).
     * @throws Exception If an error occurs during the update.
     */
    @SuppressWarnings("unchecked")
    private void handleDomainControllerUpdate(String domainNameFromEvent, String dcNameFromEvent, int operation) throws Exception {
        // Reads the domain's current details, whose controller list is extended and written back.
        Properties domainDetails = ADSNativeHandler.getDomainDetails(domainNameFromEvent, null);

        // Existing DC list
        ArrayList<String> dcList = null;
            
        if (domainDetails.containsKey("DOMAIN_CONTROLLER_LIST")) {
            // The cast expects the stored list to hold controller names as strings.
            dcList = (ArrayList<String>) domainDetails.get("DOMAIN_CONTROLLER_LIST");
        } else {
            dcList = new ArrayList<String>();
        }
        // The comparison ignores case and trims the event name, while the name added below is kept
        // exactly as received.
        boolean isDcPresent = dcList.stream().anyMatch(dc -> dc.equalsIgnoreCase(dcNameFromEvent.trim()));

        boolean proceedToDomainUpdate = false;
        // Only operation 1 with a controller not already listed triggers an update; modify, delete
        // and duplicates change nothing.
        if (!isDcPresent && operation == 1) {
            dcList.add(dcNameFromEvent);
            proceedToDomainUpdate = true;
        }

        if (proceedToDomainUpdate) {

            //Preparing DC properties object.
            ArrayList<Properties> dcPropsList = new ArrayList<>();
            // The whole list is renumbered in order with the new controller last; for example,
            // [dc1, dc2] plus dc3 gives priorities 1, 2, 3 before the reachability refresh.
            long priority = 1;
            for (String dcName : dcList) {
                Properties dcProps = new Properties();
                dcProps.put("DOMAIN_CONTROLLER_NAME", dcName);
                dcProps.put("PRIORITY_ID", priority++);
                dcPropsList.add(dcProps);
            }   

            // Update domain details
            domainDetails.put("DOMAIN_CONTROLLER_LIST", dcPropsList);
            // The same details object is written back, so every other domain field is sent
            // unchanged.
            boolean status = DomainHandler.updateDomainDetails(domainDetails, new boolean[]{true});
            out.log(Level.FINE, "The Domain Update Status at DomainController Event : " + status);
            out.log(Level.INFO, "Update DC priority according to the reachability time");
            DomainControllerPriorityHandler.getInstance().updateDomainDCPriority(domainNameFromEvent);
        }

    }    

    /**
     * Checks if the given module name is related to technician sync.
     *
     * @param moduleName The name of the module to check.
     * @return true if it's a technician sync module, false otherwise.
     */
    private boolean isTechnicianSyncModule(String moduleName){
        // Exact, case-sensitive match against a fixed set of nine names; null gives false.
        return (moduleName != null &&
        (moduleName.equals("TechnicianSync") ||
        moduleName.equals("TechnicianRoleSync") ||
        moduleName.equals("DelegationSync") ||
        moduleName.equals("OMPADAPTenantSync") ||
        moduleName.equals("TenantSync") ||
        moduleName.equals("ForestSync") ||
        moduleName.equals("OrganizationSync") ||
        moduleName.equals("TechnicianStatusSync") ||
        moduleName.equals("FarmSync"))
        );
    }

    /**
     * Builds a column name to value map from the COLUMNS array of the row.
     */
    protected JSONObject getRowDetails(JSONObject row) throws Exception {
        // Flattens the COLUMNS array into a map of NAME to VALUE, and a missing COLUMNS array
        // makes getJSONArray throw.
        JSONObject rowDetails = new JSONObject();
        JSONArray columns = row.getJSONArray("COLUMNS");
        for(int i=0; i<columns.length(); i++){
            JSONObject column = columns.getJSONObject(i);
            // A missing NAME becomes the key "", a repeated name keeps its last value, and a null
            // VALUE leaves the key absent because org.json put removes a key when given null.
            rowDetails.put(column.optString("NAME"), column.optString("VALUE", null));
        }
        return rowDetails;
    }
}
