/*
 * Stores and reads directory domain settings across a domain table, a domain-controller table, a
 * forest table, a credential table and a name registry, linked by DOMAIN_ID, FOREST_ID and
 * CREDENTIAL_ID. Adding a domain writes in a fixed order so each generated key exists before the
 * row that needs it: the credential, then the forest, then the domain, then its DCs, then the name
 * registration. Reads join these rows back into Properties or JSONObject results. When the product
 * parameter ADS_DOMAIN_IMPL_CLASS names a class, several reads go to that ADSDomainInterface
 * implementation instead of the tables. Many methods log errors and return null, false, -1 or an
 * empty result instead of throwing, so callers must check what comes back.
 */
package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the ADDiscoveryDBInterface callbacks by delegating to the static helpers below.
 * Instances hold no state of their own; everything lives in the database tables named by the
 * static fields.
 */
public class ADSDomainHandler implements ADDiscoveryDBInterface 
{
   protected static final Logger LOGGER = Logger.getLogger(ADSDomainHandler.class.getName());
   /**
    * Queries read these fields at call time. A few methods spell out the same table names as
    * literals, so changing a field does not redirect those methods.
    */
   public static String tableName = "ADSDomainConfiguration";
   public static String tableDCName = "ADSDCConfiguration";
   public static String credentialsTableName = "ADSCredentials";
   public static String tableForestName = "ADSForestConfiguration";
   public static final String ADSDOMAINS = "ADSDomains";
   /**
    * Computed once, when the class loads, from CommonUtil.getApplicationDomainName().
    * getAllowedDomainsList compares against it to decide when to list every domain instead of one.
    */
   public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();            

   /**
    * Matches on the numeric DOMAIN_ID only. It returns the DOMAIN_NAME column, not the DNS or flat
    * name.
    */
   public static String getDomainName(Long domainId) throws DataAccessException{
        // Throws if no row matches, since the first row is dereferenced directly.
        return (String) DBUtil.getFirstRow(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL)).get("DOMAIN_NAME");
    }

         @Override
         public void addDetails( Properties prop ) throws Exception {
            // Passes a single false flag, so the persistence calls inside addDomainDetails receive
            // that one-element flag array. The boolean result is dropped and failures surface as
            // exceptions.
            addDomainDetails( prop, false );
         }

         @Override
         public Properties getDetails( String domainName ) throws Exception {
            // The IS_DOMAIN_EXISTS value added below is a Boolean object, not a String, so
            // Properties.getProperty returns null for it. Callers must read it with get.
            Properties prop = new Properties();
            // The new domain will be the default when no domain is marked default yet, e.g. for
            // the first one added.
            Criteria crit = new Criteria(Column.getColumn("ADSDomainConfiguration", "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
            DataObject dataObj = DBHandler.getPersistenceObject().get("ADSDomainConfiguration", crit);
            if(dataObj.isEmpty())
                prop.put("IS_DEFAULT_DOMAIN", "true");
            else 
            	prop.put("IS_DEFAULT_DOMAIN", "false");
            // checkDomainExists matches the name against the DNS, flat or domain name, ignoring
            // case. So a flat name such as "CORP" reports an existing domain even when DOMAIN_NAME
            // differs.
            prop.put("IS_DOMAIN_EXISTS", checkDomainExists(domainName));
            return prop;
         }
         
        public static String getDomainFlatName( String domainName ) throws Exception {
            // Goes through getDomainDetails. When ADS_DOMAIN_IMPL_CLASS is set, the flat name
            // comes from that implementation, not from the table.
            JSONObject domainDetails = getDomainDetails(domainName);
            // Returns null both for an unknown domain and for one stored without a flat name.
            return domainDetails.has("DOMAIN_FLAT_NAME") ? (String) domainDetails.get("DOMAIN_FLAT_NAME") : null;
        }

         @Override
         public void deleteDetails( Properties prop ) throws Exception {
            // Deletes only the credential rows whose DOMAIN_NAME equals the given value. The
            // domain row, its DCs, its forest and its registry entry are not touched here.
            deleteCredentials( (String) prop.get("DOMAIN_NAME") );
         }
         
         public static void deleteCredentials( String domainName ) throws Exception {
        	 // Only a Criteria is handed to delete, so the target table is taken from the
        	 // criteria's column. Every credential row stored for that domain name is removed.
        	 Criteria c = new Criteria(Column.getColumn("ADSCredentials", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        	 DBHandler.getPersistenceObject().delete(c);
         }

         @Override
         public ArrayList getModuleValuesList( String domainName ) throws Exception {
            ArrayList<Properties> list = new ArrayList<>();
            // Always a one-element list holding the Properties from getDomainCredentialValues.
            // Lookup errors propagate instead of giving an empty list.
            list.add(getModuleValuesProp( domainName ));
            return list;
         }

         @Override
         public Properties getModuleValuesProp( String domainName ) throws Exception {
            return getDomainCredentialValues(domainName);
         }
         
        /**
         * Matches the given name against the DNS name, the flat name or the domain name, ignoring case.
         * @param domainName
         * @return
         */
        public static Criteria getDomainCriteria(String domainName) {
            // Any one of the three columns is enough for a match. A value that equals one domain's
            // flat name and another domain's DNS name matches both rows, and callers that read one
            // row see only the first.
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.or(Column.getColumn(tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.or(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            return criteria;
        }
        /**
         * Provide a criteria matching rows whose stored GUID equals the given one or that have no GUID stored
         * @param guid Guid to match rows with Stored GUIDs
         * @return Criteria
         */
        protected static Criteria getGuidBasedDomainCriteria(String guid) {
            // Callers combine this with getDomainCriteria using and(), giving (name matches) AND
            // (GUID equals, ignoring case, OR GUID is null).
            Criteria guidCriteria = new Criteria(Column.getColumn(tableName, "GUID"), guid, QueryConstants.EQUAL, false);
            // Rows with no stored GUID are also matched, so domains saved before a GUID was known
            // still match a GUID lookup.
            guidCriteria = guidCriteria.or(Column.getColumn(tableName, "GUID"), null, QueryConstants.EQUAL);
            return guidCriteria;
        }
         
        /**
         * Always returns true when it returns at all; a failure surfaces as an exception, not
         * false. The flags reach only the add call, not constructDataObject. A null list throws at
         * the loop.
         */
        private static boolean addDCList(List<String> dcList, Long domainId,boolean ...flags) throws Exception{
             boolean added = false;
             // Priorities start at 1 and follow list order, e.g. [dc1, dc2, dc3] become 1, 2, 3.
             long priority = 1;
             // All DC rows are collected in one DataObject so they are written with a single add
             // call.
             DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
             for(String dcName : dcList ){
                 Row row = new Row(tableDCName);
                 row.set("DOMAIN_CONTROLLER_NAME", dcName);
                 row.set("PRIORITY_ID", priority);
                 row.set("DOMAIN_ID", domainId);
                 dataObject.addRow(row);
                 priority++;
             }
             // An empty list writes nothing but still reports success.
             if(!dataObject.isEmpty()){
                 DBHandler.getPersistenceObject(flags).add(dataObject);
             }
             added = true;
             return added;
         }
        
        /**
         * To add the domain details
         */
        public static boolean addDomainDetails(Properties prop, boolean... flags) throws Exception{
            // Nothing here opens a transaction. Each write stands on its own, so rows written
            // before a later step throws remain stored. The method returns true or throws; it
            // never returns false.
            boolean added = false;
            String domainName = prop.getProperty("DOMAIN_NAME");
            String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
            String domainDNSName = prop.getProperty("DOMAIN_DNS_NAME");
            String authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED");
            String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
            String password = prop.getProperty("PASSWORD");
            String isDefaultDomain = prop.getProperty("IS_DEFAULT_DOMAIN");
            String domainDnsZones =  prop.getProperty("DOMAIN_DNS_ZONES");
            String guid = prop.getProperty("GUID");
            Long credentialId = null;
            Long forestId = null; 

            DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
            Row row = new Row(tableName);
            // Properties that are absent leave their columns null, because getProperty returns
            // null. DOMAIN_CONTROLLER_LIST is not a String, so it is read with get further down.
            row.set("DOMAIN_NAME",domainName);
            row.set("DOMAIN_FLAT_NAME",domainFlatName);
            row.set("IS_DEFAULT_DOMAIN",isDefaultDomain);
            row.set("DOMAIN_DNS_NAME",domainDNSName);
            row.set("STATUS_MESSAGE", prop.getProperty("STATUS_MESSAGE"));
            // When both keys are present, FUNCTIONAL_LEVEL is applied afterwards and its value is
            // the one stored in DOMAIN_FUNCTIONAL_LEVEL.
            if (prop.containsKey("DOMAIN_FUNCTIONAL_LEVEL")) {         
             row.set("DOMAIN_FUNCTIONAL_LEVEL", prop.getProperty("DOMAIN_FUNCTIONAL_LEVEL"));
            }
            row.set("DEFAULT_NAMING_CONTEXT", prop.getProperty("DEFAULT_NAMING_CONTEXT"));
            row.set("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
            if (prop.containsKey("FUNCTIONAL_LEVEL")) {
                row.set("DOMAIN_FUNCTIONAL_LEVEL", prop.getProperty("FUNCTIONAL_LEVEL"));
            }
            // Without "true", CREDENTIAL_ID stays null. If getCredentialId fails it returns -1,
            // and that value is stored as the domain's CREDENTIAL_ID.
            if(authenticationRequired != null && authenticationRequired.equalsIgnoreCase("true")){
                credentialId = getCredentialId(userName,password,domainName);
            }
            row.set("CREDENTIAL_ID", credentialId);
            row.set("DOMAIN_DNS_ZONES", domainDnsZones);
            // The forest row is written before the domain row so FOREST_ID can be stored on it; a
            // forest failure is only logged and leaves FOREST_ID null.
            forestId = addForestDetails( prop, credentialId, flags );
            row.set("FOREST_ID",forestId);
            if (guid != null) {
                row.set("GUID", guid);
            }
            dataObject.addRow(row);
            // The domain row must be added before the DCs, since DOMAIN_ID is read back from this
            // row after the add and used as the DC foreign key.
            DBHandler.getPersistenceObject(flags).add(dataObject);
            // DOMAIN_CONTROLLER_LIST may hold Properties or plain names. Any failure here,
            // including an empty list at get(0), falls back to treating it as names; an empty list
            // then adds no DC rows.
            try{
                // If DOMAIN_CONTROLLER_LIST is missing, both this block and the fallback throw.
                // The method then throws after the domain row and its forest are already stored.
                ArrayList dcList = (ArrayList)prop.get("DOMAIN_CONTROLLER_LIST");
                if(dcList.get( 0 ) instanceof Properties){
                    Properties dcDetails = (Properties) dcList.get( 0 ) ;
                    if(dcDetails.containsKey( "PRIORITY_ID" )){        // entries carry their own priority
                        // Entries carry their own PRIORITY_ID and MESSAGE and are stored as given;
                        // addDCs does not receive the persistence flags.
                        addDCs(dcList,(Long)row.get("DOMAIN_ID"));
                    }
                    else{       // only names are given; priorities follow the list order
                        // Example: entries {DOMAIN_CONTROLLER_NAME=dc1} and
                        // {DOMAIN_CONTROLLER_NAME=dc2} become the names [dc1, dc2]. addDCList
                        // stores them with priorities 1 and 2.
                        ArrayList dcNameList = new ArrayList();
                        for( int i=0;i<dcList.size();i++){
                            dcDetails = (Properties) dcList.get( i ) ;
                            dcNameList.add( dcDetails.getProperty( "DOMAIN_CONTROLLER_NAME" ) );
                        }
                        addDCList( dcNameList, (Long) row.get( "DOMAIN_ID" ), flags );
                    }
                }
                else{
                    // Plain String entries are stored in list order, so the first name gets
                    // priority 1.
                    addDCList( dcList, (Long) row.get( "DOMAIN_ID" ), flags );
                }
            }
            catch ( Exception e ) {
                 // Reached for any exception above, including an empty list failing at get(0). An
                 // empty list adds no DC rows and the method carries on.
                 List<String> dcList = (List<String>) prop.get("DOMAIN_CONTROLLER_LIST");
                 addDCList(dcList, (Long) row.get("DOMAIN_ID"), flags);
            }
            added = true;
            // Registration in ADSDomains happens last and swallows its own errors, so a failure
            // there never undoes the domain already stored.
            addDomains( domainName, domainFlatName, domainDNSName );
            return added;
        }

		/**
		 * Uses the default persistence object, not the caller's flags. Because every error is
		 * caught and only logged, the declared exception is never thrown from here.
		 */
		public static void addDomains(String domainName, String domainFlatName, String domainDNSName) throws Exception {
			try {
               // A domain already registered under any of its three names is not added again; only
               // DOMAIN_NAME is stored.
               Criteria criteria = new Criteria(Column.getColumn(ADSDOMAINS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
               criteria = criteria.or(Column.getColumn(ADSDOMAINS, "DOMAIN_NAME"), domainFlatName, QueryConstants.EQUAL, false);
               criteria = criteria.or(Column.getColumn(ADSDOMAINS, "DOMAIN_NAME"), domainDNSName, QueryConstants.EQUAL, false);
               DataObject dataObj = DBHandler.getPersistenceObject().get(ADSDOMAINS, criteria);
               if(dataObj.isEmpty()) {
                  Row row = new Row(ADSDOMAINS);
                  row.set("DOMAIN_NAME", domainName);
                  dataObj.addRow(row); 
                  // The empty DataObject returned by the lookup is reused to carry the new row.
                  DBHandler.getPersistenceObject().add(dataObj);
               }
            } 
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while adding domains : ", e);
            }
		}
         /**
          * Sets the admin status of the domain (enabling/disabling it).
          */
         public static void changeDomainStatus(Properties prop) throws Exception{
            // A missing or non-numeric ADMIN_STATUS throws NumberFormatException before any
            // database access. An unknown domain name changes nothing and raises no error.
            String domainName = prop.getProperty("DOMAIN_NAME");
            int status = Integer.parseInt(prop.getProperty("ADMIN_STATUS"));
            Criteria crt = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            DataObject dataObj = DBHandler.getPersistenceObject().get(tableName, crt);
            if (!dataObj.isEmpty()) {
               Row row = dataObj.getFirstRow(tableName);
               row.set("ADMIN_STATUS", status);
               dataObj.updateRow(row);
               DBHandler.getPersistenceObject().update(dataObj);
            }            
         }

		/**
		 * Only the DOMAIN_NAME column of ADSDomains is searched. addDomains stores just the name
		 * it was given as domainName, so a lookup by a flat or DNS name finds nothing unless that
		 * exact name was registered. A miss or an error gives null.
		 */
		public static Long getDomainUID(String domainName) {
            Long domainUID = null;
            try {
               // Reads the whole ADSDomains table from the cached persistence and filters in
               // memory, ignoring case.
               DataObject dataObj = DBHandler.getCachedReadPersistence().get(ADSDOMAINS, (Criteria)null);
               if (!dataObj.isEmpty()) {
                  Criteria criteria = new Criteria(Column.getColumn(ADSDOMAINS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
                  Row r = dataObj.getRow(ADSDOMAINS, criteria);
                  if (r != null) {
                    domainUID = (Long) r.get("DOMAIN_UID");
                  }
               }
            }
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while getting domain UID : ", e);
            }
            return domainUID;
         }       
         
        /**
         * @param domainId
         * @return Credentials
         * @throws Exception 
         */
        public static Map<String, String> getDomainCredential(Long domainId) throws Exception
        {
            // getDomainDetailsFromID returns an empty object for an unknown ID. A null flat name
            // is never put into that object, so get("DOMAIN_FLAT_NAME") throws a JSONException in
            // both cases.
            JSONObject domainDetails = getDomainDetailsFromID(domainId);
            // The flat name, not DOMAIN_NAME, is used both for the credential lookup and as the
            // DOMAIN entry.
            String domainName = domainDetails.get("DOMAIN_FLAT_NAME").toString();
            Properties domainCredentialValues = getDomainCredentialValues(domainName);
            // Throws if the credential values carry no IS_AUTHENTICATION_REQUIRED; without
            // authentication, empty strings are returned as user and password.
            boolean isAuthReq = Boolean.parseBoolean(domainCredentialValues.get("IS_AUTHENTICATION_REQUIRED").toString());
            // getDomainCredentialValues masks unauthenticated domains with "****". This method
            // turns that into empty strings, e.g. IS_AUTHENTICATION_REQUIRED "false" gives
            // USERNAME "" and PASSWORD "".
            String userName = !isAuthReq ? "" : (String) domainCredentialValues.get("USER_NAME");
            String password = !isAuthReq ? "" : (String) domainCredentialValues.get("PASSWORD");
            
            Map<String, String> credentials = new HashMap<>();
            credentials.put("DOMAIN", domainName);
            credentials.put("USERNAME",userName);
            credentials.put("PASSWORD",password);
            return credentials;
        }

        /**
         * Returns null when there is neither a FOREST_NAME string nor a ROOT_DOMAIN_NAMING_CONTEXT
         * key, or when the insert fails; the failure is only logged. FOREST_ID is read from the
         * row after the add, once the persistence layer has filled in the generated key.
         */
        public static Long addForestDetails(Properties prop,Long credentialId, boolean... flags) throws Exception {
            Long forestId 	= null;
            try {
                DataObject dataObj = null;
                Row r = new Row("ADSForestConfiguration");
                if(prop.getProperty("FOREST_DN") != null) {
                	r.set("FOREST_NAME", prop.getProperty("FOREST_NAME") );
                }
                if(prop.getProperty("FOREST_DN") != null) {
                	r.set("FOREST_DN", prop.getProperty("FOREST_DN") );
                }
                // The naming contexts, DNS zones and credential link are set on every forest row,
                // and are null when the properties are absent.
                r.set("ROOT_DOMAIN_NAMING_CONTEXT", prop.getProperty("ROOT_DOMAIN_NAMING_CONTEXT") );
                r.set("SCHEMA_NAMING_CONTEXT", prop.getProperty("SCHEMA_NAMING_CONTEXT") );
                r.set("CONFIGURATION_NAMING_CONTEXT", prop.getProperty("CONFIGURATION_NAMING_CONTEXT") );
                r.set("FOREST_DNS_ZONES", prop.getProperty("FOREST_DNS_ZONES"));
                r.set("CREDENTIAL_ID", credentialId );
                // FOREST_NAME picks this branch, but dataObj is freshly constructed and so always
                // empty; the row is always inserted.
                if(prop.getProperty("FOREST_NAME") != null) {
                    dataObj = DBHandler.getPersistenceObject().constructDataObject();
                    if(dataObj.isEmpty()) 
                    {
                        dataObj.addRow( r );
                        // The caller's flags reach the add call, while constructDataObject uses
                        // the default persistence object.
                        DBHandler.getPersistenceObject(flags).add( dataObj );
                        forestId = (Long) r.get( "FOREST_ID" );
                    }
                    else {
                        Row row = dataObj.getFirstRow( "ADSForestConfiguration" );
                        forestId = (Long) row.get( "FOREST_ID" );
                    }
                }
                else if(prop.containsKey("ROOT_DOMAIN_NAMING_CONTEXT")) {
                    dataObj = DBHandler.getPersistenceObject().constructDataObject();
                    dataObj.addRow( r );
                    DBHandler.getPersistenceObject(flags).add( dataObj );
                    forestId = (Long) r.get( "FOREST_ID" );
                }
            } 
            catch(Exception e) 
            {
                LOGGER.log(Level.SEVERE, "Exception while inserting in ADDFORESTCONFIGURATION  table :", e);
            }
            return forestId;
        }

        /**
         * Matches on DOMAIN_NAME only, not on the flat or DNS names that getDomainCriteria
         * accepts. Returns null when no row matches or when the domain has no forest linked.
         */
        public static Long getForestId(String domainName) throws Exception {
            Long forestId = null;
            Column col = Column.getColumn(tableName, "DOMAIN_NAME");
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            DataObject dataObj = DBHandler.getPersistenceObject().get(tableName,criteria);
            if( !dataObj.isEmpty() ){
               Row r = dataObj.getFirstRow( tableName );
               forestId = (Long) r.get( "FOREST_ID" );
            }
            return forestId;
        }

		public static boolean checkDomainExists(String domainName) throws Exception {
            // A null GUID means the name match alone decides the result.
            return checkDomainExists(domainName, null);
         } 
		 
		public static boolean checkDomainExists(String domainName, String guid) throws Exception {
            JSONObject domainDetails = getDomainDetails( domainName, guid );
            // DOMAIN_NAME is present only when a matching row was found; lookup errors are logged
            // and read as "does not exist".
            return domainDetails.has( "DOMAIN_NAME" );         
         }
        
        /**
         * Removes every DC row of the domain. Errors are logged and reported as false instead of
         * being thrown, and updateDomainDetails does not look at the result.
         */
        private static boolean deleteDCList(Long domainId){
            boolean deleted = false;
            try {
               Criteria criteria = new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
               DBHandler.getPersistenceObject().delete(criteria);
               deleted=true;
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting DCs List : ", e);
            }
            return deleted;
        }

        /**
         * Only rows in the domain table are deleted. DC, credential, forest and ADSDomains rows
         * are left for the caller to remove. The flags select the persistence object.
         */
        public static boolean deleteDomain(String domainName, boolean...flags) throws Exception {
            boolean deleted = false;
            Persistence persistence = DBHandler.getPersistenceObject(flags);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            // Deletion is by exact DOMAIN_NAME; the method returns true whether or not a row
            // existed.
            persistence.delete(criteria);
            deleted = true;
            return deleted;
        }

		/**
		 * Copies every column of the credential row, including PASSWORD exactly as stored. Columns
		 * holding null are left out, because JSONObject.put with a null value removes the key. The
		 * result is null when there is no row or the lookup fails.
		 */
		public static JSONObject getCredential(Long credentialId) {
            JSONObject result= null;
            try {
               Criteria criteria = new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL);
               DataObject dataObject = DBHandler.getPersistenceObject().get(credentialsTableName, criteria);
               if (!dataObject.isEmpty()) {
                  Row row = dataObject.getFirstRow(credentialsTableName);
                  List<String> columns = row.getColumns();
                  result= new JSONObject();
                  for(String column : columns ){
                     result.put( column, (Object) row.get( column ) );
                  }
               }
            }
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while getting credentials : ", e);
            }
			return result;
         }

		public static Long getCredentialId(String username, String password, String domainName) {
            // -1 is returned when the lookup or write fails; that value can then be stored as
            // CREDENTIAL_ID by callers.
            Long result = -1L;
            try {
               // Both comparisons are exact, so the same user name under two domain names yields
               // two separate credential rows.
               Criteria criteria = new Criteria(Column.getColumn(credentialsTableName, "USER_NAME"), username, QueryConstants.EQUAL);
               criteria = criteria.and(Column.getColumn(credentialsTableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
               DataObject dataObject = DBHandler.getPersistenceObject().get(credentialsTableName, criteria);
               // One credential row per user name and domain: a new pair inserts a row, an
               // existing one only has its password replaced.
               if (dataObject.isEmpty()) {
                  dataObject = new WritableDataObject();
                  Row row = new Row(credentialsTableName);
                  row.set("USER_NAME", username);
                  row.set("PASSWORD", password);
                  row.set("DOMAIN_NAME", domainName);
                  dataObject.addRow(row);
                  DBHandler.getPersistenceObject().add(dataObject);
                  // CREDENTIAL_ID is read after the add, when the persistence layer has filled in
                  // the generated key.
                  result = (Long) row.get("CREDENTIAL_ID");
               }
			   else{
                  Row row = dataObject.getFirstRow(credentialsTableName);
                  row.set("PASSWORD", password);
                  dataObject.updateRow(row);
                  DBHandler.getPersistenceObject().update(dataObject);
                  result = (Long) row.get("CREDENTIAL_ID");
               }
            }
			catch(DataAccessException e) {
               LOGGER.log(Level.SEVERE, "Exception while getting credentials ID: ", e);
            }
            return result;
        }
             	
	 /**
     * get the DCList associated with the domain name
     * @param domainName domain name
     * @return list of dc name
     */
         public static List<String> getDCList(String domainName) 
         {
             // Delegates with a null GUID, so only the name is matched.
             return getDCList(domainName, null);
         }
         
         /**
          * Returns an empty list, never null, when the domain is unknown, has no DCs or the lookup
          * fails. The list is the same List object that getDomainDetails placed under DC_LIST, and
          * its order follows PRIORITY_ID when it came from the tables.
          */
         public static List<String> getDCList(String domainName, String guid)
         {
            List<String> dcList = new ArrayList<>();
            try {
               JSONObject domainDetails = getDomainDetails(domainName, guid);
               if (domainDetails.has("DC_LIST")) {
                  dcList = (List<String>) domainDetails.get("DC_LIST");
               }              
            }
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while getting DC List: ", e);
            }
			return dcList;
         }
	    /**
         * get the DCList associated with the domain name
         * @param domainName domain name
         * @return list of dc name
         */
         public static List<String> getDomainConfigurationList(String domainName) 
         {
             return getDomainConfigurationList(domainName, null);
         }
         
         public static List<String> getDomainConfigurationList(String domainName, String guid)
         {
            List<String> dcList = new ArrayList<>();
            try
            {
                // Unlike getDCList, this always queries the tables and never consults
                // ADS_DOMAIN_IMPL_CLASS.
                Criteria criteria = getDomainCriteria(domainName);
                if(guid != null)
                {
                    criteria = criteria.and(getGuidBasedDomainCriteria(guid));
                }
                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                Column domainCols =  Column.getColumn(tableName, "*");
                Column dcCols = Column.getColumn(tableDCName, "*");
                ArrayList colList = new ArrayList();
                colList.add(domainCols);
                colList.add(dcCols);
                sq.addSelectColumns(colList);
                sq.setCriteria(criteria);
                // The LEFT JOIN keeps matched domains that have no DCs. If the name matches
                // several domains, their DCs are merged into one list sorted by priority; for
                // example, two domains each with a priority-1 DC put both names ahead of any
                // priority-2 name.
                sq.addJoin(new Join(tableName, tableDCName, new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN));
                SortColumn sortCol = new SortColumn(Column.getColumn(tableDCName, "PRIORITY_ID"), true);
                sq.addSortColumn(sortCol);
                DataObject dataObject = DBHandler.getPersistenceObject().get(sq);
                // Rows come back in PRIORITY_ID ascending order because of the sort column, so
                // index 0 is the highest-priority DC. A domain with no DCs gives an empty list.
                Iterator iterator=dataObject.getRows(tableDCName);
                while(iterator.hasNext()){
                   Row row = (Row) iterator.next();
                   dcList.add( (String) row.get("DOMAIN_CONTROLLER_NAME"));
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception while getting Domain Configuration List", e);
            }
            return dcList;
         }

		public static List<String> getDomainConfigurationList(Long domainId) {
            List<String> dcList = new ArrayList<>();
            try {
               // An exact DOMAIN_ID match, so at most one domain's DCs are returned, in ascending
               // PRIORITY_ID order.
               Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
               SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
               Column domainCols =  Column.getColumn(tableName, "*");
               Column dcCols = Column.getColumn(tableDCName, "*");
               ArrayList colList = new ArrayList();
               colList.add(domainCols);
               colList.add(dcCols);
               sq.addSelectColumns(colList);
               sq.setCriteria(criteria);
               sq.addJoin(new Join(tableName, tableDCName, new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN));
               SortColumn sortCol = new SortColumn(Column.getColumn(tableDCName, "PRIORITY_ID"), true);
               sq.addSortColumn(sortCol);
               // Only tableDCName rows are read back; a domain whose LEFT JOIN finds no DC rows
               // yields an empty list, not null entries.
               DataObject dataObject = DBHandler.getPersistenceObject().get(sq);
               Iterator iterator = dataObject.getRows(tableDCName);
               while(iterator.hasNext()){
                 Row row = (Row) iterator.next();
                 dcList.add( (String) row.get("DOMAIN_CONTROLLER_NAME"));
               }
            }
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while getting domain configuration list : ", e);
            }
			return dcList;
         }

		/**
		 * getDomainDetails(true) can write to the table while promoting a default.
		 * optJSONObject(0) gives null when no domains are stored, and null is also returned on
		 * error.
		 */
		public static JSONObject getDefaultDomainDetails() {
            JSONObject domainDetails = null;
            try {
               domainDetails = getDomainDetails(true).optJSONObject(0);
            }
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while getting default domain details: ", e);
            }
			return domainDetails;
         }
         
        public static String getDefaultDomainName() {
            String domainName = null;
            try {
               // When no domain is stored, getDefaultDomainDetails returns null and this call
               // throws a NullPointerException. That is caught and logged, and the result stays
               // null.
               domainName = getDefaultDomainDetails().optString("DOMAIN_NAME", null);
            }
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while getting default domain name: ", e);
            }
			return domainName;
        }
		
         public static Properties getDomainCredentialValues(String domainName) throws Exception {
             return getDomainCredentialValues(domainName, null);
	 }
		 
        /**
         * Passing a null GUID to JSONObject.put removes the key, so an implementation class later
         * receives "" from optString, not null.
         */
        public static Properties getDomainCredentialValues(String domainName, String guid) throws Exception {
            Criteria criteria = getDomainCriteria(domainName);
            if(guid != null)
            {
                Criteria guidCrit = getGuidBasedDomainCriteria(guid);
                criteria = criteria.and(guidCrit);
            }
            JSONObject domainData = new JSONObject();
            domainData.put("DOMAIN_NAME", domainName);
            domainData.put("CRITERIA", criteria);
            domainData.put("GUID", guid);
            return getDomainCredentialValues(domainData);
        }

        public static Properties getDomainCredentialValues(Long domainId) throws Exception {
            JSONObject domainData = new JSONObject();
            domainData.put("DOMAIN_ID", domainId);
            // An exact DOMAIN_ID match. The DOMAIN_ID key steers the implementation-class branch
            // to its ID overload.
            domainData.put("CRITERIA", new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            return getDomainCredentialValues(domainData);
        }

        /**
         * Builds the Properties by copying the domain columns, then the forest columns, then the
         * credential columns, and finally adds the DC list, USER_DOMAIN_NAME and an SSL flag. The
         * lookup errors below are logged and then rethrown.
         */
        private static Properties getDomainCredentialValues(JSONObject domainData) throws Exception {
            Properties p = new Properties();
            // A configured ADS_DOMAIN_IMPL_CLASS replaces the table lookup entirely; the CRITERIA
            // entry is then unused.
            String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
            if( className != null ) {
                // A new instance is created on every call, and the class must have a no-argument
                // constructor and implement ADSDomainInterface. This branch is outside the try, so
                // loading or cast failures propagate unlogged.
                Class classToInvoke = Class.forName(className);
                ADSDomainInterface domainAPI = (ADSDomainInterface) classToInvoke.newInstance();
                                  
                p = domainData.has("DOMAIN_ID") ? domainAPI.getDomainCredentialValues(Long.valueOf(domainData.getLong("DOMAIN_ID")))
                                                : domainAPI.getDomainCredentialValues(domainData.getString("DOMAIN_NAME"), domainData.optString("GUID"));                                    
            }
            else {
               int error_code = 0;
               try {
                  Criteria criteria = (Criteria) domainData.get("CRITERIA");
                  SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                  Column c1 = new Column(tableName, "*");
                  Column c2 = new Column(credentialsTableName, "*");
                  Column c3 = new Column(tableForestName, "*");
                  ArrayList colList = new ArrayList();
                  colList.add(c1);
                  colList.add(c2);
                  colList.add(c3);
                  sq.addSelectColumns(colList);
                  sq.setCriteria(criteria);
                  Join join1 = new Join(tableName, tableForestName, new String[]{"FOREST_ID"}, new String[]{"FOREST_ID"}, Join.LEFT_JOIN);
                  sq.addJoin(join1);
                  Join join2 = new Join(tableName, credentialsTableName, new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN);
                  sq.addJoin(join2);
                  DataObject dataObj = DBHandler.getPersistenceObject().get(sq);
                  // Throws when no domain matches; the exception is logged and rethrown.
                  Row r = dataObj.getRow(tableName);
                  List columnNames = r.getColumns();
                  String columnName = "";
                  for (int i = 0; i < columnNames.size(); i++) {
                      columnName = (String) columnNames.get(i);
                      // Null values are skipped because Properties, as a Hashtable, rejects null
                      // values with a NullPointerException.
                      if(r.get(columnName) != null)
                         p.put(columnName, r.get(columnName));
                  }
                  // Forest columns are merged only when a forest is linked. Later merges overwrite
                  // same-named keys, so forest and credential columns win over domain ones such as
                  // CREDENTIAL_ID.
                  if (p.get("FOREST_ID") != null) {
                      r = dataObj.getRow(tableForestName);
                      columnNames = r.getColumns();
                      columnName = "";
                      for (int i = 0; i < columnNames.size(); i++) {
                          columnName = (String) columnNames.get(i);
                          if (r.get(columnName) != null) {
                            p.put(columnName, r.get(columnName));
                          }
                      }
                  }
                  // Throws if IS_AUTHENTICATION_REQUIRED was never set, because null values are
                  // skipped when copying.
                  if(p.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true")){
                      // The credential row has its own DOMAIN_NAME column, so this merge replaces
                      // p's DOMAIN_NAME with the credential's value. That value then drives the DC
                      // lookup, USER_DOMAIN_NAME and the SSL check below.
                      r = dataObj.getRow(credentialsTableName);
                      columnNames = r.getColumns();
                      columnName = "";
                      for (int i = 0; i < columnNames.size(); i++) {
                          columnName = (String) columnNames.get(i);
                          if (r.get(columnName) != null) {
                            p.put(columnName, r.get(columnName));
                          }
                      }
                      String encryptedPassword = (String) p.get("PASSWORD");
                      if (encryptedPassword != null) {
                        p.put("PASSWORD", encryptedPassword);
                      }
                      String userName = (String)p.get("USER_NAME");
                      p.put("USER_DISTINGUISHED_NAME", userName);
                      int backSlashindex = userName.indexOf("\\");
                      int atIndex = userName.indexOf("@");
                      if (backSlashindex != -1) {
                        userName = userName.substring(backSlashindex + 1);
                      }
                      else if (atIndex != -1) {
                        userName = userName.substring(0, atIndex);
                      }
                      p.put("USER_NAME", userName);
                  }
                  else{
                      // Domains without authentication get the fixed mask "****" for all three
                      // credential keys instead of missing keys.
                      p.put("USER_NAME", "****");
                      p.put("USER_DISTINGUISHED_NAME", "****");
                      p.put("PASSWORD", "****");
                  }
                  // Both the DC list and the SSL flag are looked up with p's DOMAIN_NAME and GUID.
                  // isLDAPSSLEnabled matches DOMAIN_NAME exactly, and a GUID absent from p is
                  // passed as null.
                  p.put("DOMAIN_CONTROLLER_LIST",getDCList(((String)p.get("DOMAIN_NAME")), ((String)p.get("GUID"))));
                  String userDomain = (String) p.get("DOMAIN_NAME");
                  p.put("USER_DOMAIN_NAME",userDomain);
                  p.put("SSL", String.valueOf(isLDAPSSLEnabled(((String)p.get("DOMAIN_NAME")), ((String)p.get("GUID")))));
               }
               catch(Exception e) {
                 LOGGER.log(Level.SEVERE, "Exception while getting domain credential values: ", e);
                 // error_code is only ever 0 here, so this branch is not taken.
                 if (error_code == 1) {
                   throw new Exception("ads.error.product_settings.general.sso.no_credentials_found");
                 }
                  throw e;
               }
           }
           return p;
     }
        /**
         * 
         * @return List of DomainDetails JSONObject
         */
        public static JSONArray getDomainDetails() {
           return getDomainDetails(false);
        }
		
		 /**
          * 
          * @param defaultDomain
          * @return List of DomainDetails JSONObject
          */
         public static JSONArray getDomainDetails(boolean defaultDomain) {
            // With false, every stored domain is returned. Each row triggers a further
            // getDomainDetails lookup by name, which can also fetch credentials and DCs. Lookup
            // errors are logged and give an empty or partial array.
            JSONArray domainList = new JSONArray();
            Criteria crit;
            try {
               if(defaultDomain) {
                  crit  = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), defaultDomain, QueryConstants.EQUAL);
               }
			   else{
                  crit = null;
               }
               SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName));
               selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			   DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
               if (!dataObject.isEmpty()) {
                  // The default-domain filter is applied in memory on the fetched rows, not in the
                  // query, so firstRow below can still be read when no row matches.
                  Iterator iterator = dataObject.getRows(tableName, crit);
                  while (iterator.hasNext()) {
                     Row domainRow = (Row) iterator.next();
                     // The re-lookup goes through getDomainCriteria. If another domain's flat or
                     // DNS name equals this DOMAIN_NAME, that lookup can return the other row.
                     JSONObject domainDetails = getDomainDetails((String)domainRow.get("DOMAIN_NAME"));
                     domainList.put(domainDetails);
                  }
                  // When no row is marked default, the first stored domain is promoted: it is
                  // returned and persisted as default, so a read call can write to the table.
                  if (domainList.isEmpty() && defaultDomain) {
                     Row firstRow = dataObject.getFirstRow(tableName);
                     JSONObject domainDetails = getDomainDetails((String)firstRow.get("DOMAIN_NAME"));
                     domainList.put(domainDetails);
                     // setDefaultDomain also clears the flag on every other domain, keeping at
                     // most one default.
                     setDefaultDomain((String)firstRow.get("DOMAIN_NAME"), true);
                  }
               }
		    } 
			catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting domain details: ", e);
            }
            return domainList;
        }
         
        public static JSONObject getDomainDetails(String domainName){
            // A null GUID means only the name criteria are used.
            return getDomainDetails( domainName, null);
        }

        /**
         * Returns an empty object when nothing matches, and a partly filled one if an error occurs
         * midway, since errors are logged and not thrown. With the implementation class, the
         * result comes entirely from it except for DC_LIST.
         */
        public static JSONObject getDomainDetails(String domainName, String guid) {
            JSONObject domainDetails = new JSONObject();
            try {
               String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
               if(className != null) {
                  Class classToInvoke = Class.forName(className);
                  ADSDomainInterface domainAPI = (ADSDomainInterface) classToInvoke.newInstance();
				  domainDetails = domainAPI.getDomainDetails(domainName, guid);
               }
			   else{ 
                  Criteria criteria = getDomainCriteria(domainName);
                  if (guid != null) {
                     Criteria guidCriteria = getGuidBasedDomainCriteria(guid);
                     criteria = criteria.and(guidCriteria);
                  }
                  DataObject dataObj = DBHandler.getPersistenceObject().get(tableName, criteria);
                  if (!dataObj.isEmpty()) {
                     JSONUtil.getTableFirstRowInJSON(dataObj, tableName, domainDetails);
                     // Only domains with a CREDENTIAL_ID get the second lookup.
                     // JSONUtil.getTableFirstRowInJSON adds the credential row's columns to the
                     // same object.
                     if (domainDetails.has("CREDENTIAL_ID")) {
                        criteria = new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), domainDetails.get("CREDENTIAL_ID"), QueryConstants.EQUAL);
                        dataObj = DBHandler.getPersistenceObject().get(credentialsTableName, criteria);
                        JSONUtil.getTableFirstRowInJSON(dataObj, credentialsTableName, domainDetails);
                     }
                  }
               }
			   // A DC_LIST already supplied by the implementation class is kept; otherwise it is
			   // loaded by DOMAIN_ID when known, else by name and GUID.
			   if(!domainDetails.has("DC_LIST")){
				   List<String> dcList = null;
				   if(domainDetails.has("DOMAIN_ID")){
					   // DOMAIN_ID is parsed from its string form, so this works whether the JSON
					   // holds it as a Long, an Integer or a String.
					   dcList = getDomainConfigurationList(Long.valueOf(Long.parseLong(domainDetails.get("DOMAIN_ID").toString())));  
				   }
				   else{
					   dcList = getDomainConfigurationList(domainName, guid);
				   }
				   // putOpt with null leaves the key absent, so callers test has("DC_LIST")
				   // instead of finding an empty list.
				   domainDetails.putOpt("DC_LIST", !dcList.isEmpty() ? dcList : null);
			   }
            }
			catch(Exception ex) {
               LOGGER.log(Level.SEVERE, "Exception in getDomainDetails(String domainName, String guid): ", ex);
            }
            return domainDetails;
        }

		/**
		 * Without an implementation class this is the same as getDomainDetails(false). Errors from
		 * the implementation are logged and give an empty array.
		 */
		public static JSONArray getAllDomainDetails() {
            JSONArray domainList = new JSONArray();
            try {
               String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
               if (className != null) {
                  Class classToInvoke = Class.forName(className);
                  ADSDomainInterface domainAPI = (ADSDomainInterface) classToInvoke.newInstance();
                  domainList = domainAPI.getAllDomainDetails();
               }
			   else{
                  domainList = getDomainDetails(false);
               }
            }
			catch(Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception while getting all domain details", exp);
            }
            return domainList;
        }

		/**
		 * loginId reaches only the implementation class. Without one, every stored domain is
		 * returned whatever the login.
		 */
		public static JSONArray getAllDomainDetails(Long loginId) {
            JSONArray domainList = new JSONArray();
            try {
               String className = CommonUtil.getProductParamValue("ADS_DOMAIN_IMPL_CLASS");
               if (className != null) {
                  Class classToInvoke = Class.forName(className);
                  ADSDomainInterface domainAPI = (ADSDomainInterface) classToInvoke.newInstance();
                  domainList = domainAPI.getAllDomainDetails(loginId);
               }
			   else{
                  domainList = getDomainDetails(false);
               }
            }
			catch(Exception exp){
                LOGGER.log(Level.SEVERE, "Exception while getting all domain details", exp);
            }
            return domainList;
        }
        
        public static JSONObject getForestDetailsFromID(String forestID){
            JSONObject forestDetails = null;
            try{
               // The ID is compared as given, ignoring case; null is returned when no forest
               // matches or the lookup fails.
               Criteria criteria = new Criteria(Column.getColumn(tableForestName, "FOREST_ID"), forestID, QueryConstants.EQUAL, false);
               DataObject dataObj = DBHandler.getPersistenceObject().get(tableForestName, criteria);
               if(!dataObj.isEmpty()){
                  forestDetails = new JSONObject();
                  Row row = dataObj.getFirstRow(tableForestName);
                  List<String> columns = row.getColumns();
                  // Null columns are left out, because JSONObject.put with a null value removes
                  // the key.
                  for(String col : columns ){
                     forestDetails.put(col, (Object) row.get(col));
                  }
               }
            }
            catch(Exception exp){
               LOGGER.log(Level.SEVERE, "Exception while getting forest details id", exp);
            }
            return forestDetails;
        }

        /**
         * Returns an empty object, never null, on a miss or an error, unlike
         * getForestDetailsFromID, which returns null. Null columns are omitted in the same way.
         */
        public static JSONObject getDomainDetailsFromID(Long domainID) {
            JSONObject domainDetails = new JSONObject();
            try{ 
                Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainID, QueryConstants.EQUAL, false);
                DataObject dataObj = DBHandler.getPersistenceObject().get(tableName, criteria);
                if(!dataObj.isEmpty()){
                    Row row = dataObj.getFirstRow(tableName);
                    List<String> columns = row.getColumns();
                    for(String col : columns ){
                        domainDetails.put(col, (Object) row.get(col));
                    }
                }
            }
            catch(Exception exp){
                LOGGER.log(Level.SEVERE, "Exception while getting domain details from ID", exp);
            }
            return domainDetails;
        }
         
        /**
         * Matches DOMAIN_NAME exactly. An unknown name changes nothing and still returns true.
         * false comes back only when an exception reaches the catch, and errors inside
         * updateOtherDomainDefaultStatus are swallowed there.
         */
        public static boolean setDefaultDomain(String domainName, boolean... flags) throws Exception{
            try {
               Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
               DataObject dataObj = DBHandler.getPersistenceObject(flags).get(tableName, criteria);
               if (!dataObj.isEmpty()) {
                  Row r = dataObj.getRow(tableName);
                  r.set("IS_DEFAULT_DOMAIN", "true");
                  dataObj.updateRow(r);
                  DBHandler.getPersistenceObject(flags).update(dataObj);
                  // The other domains are cleared only after this row is saved. If the clearing
                  // fails, two domains can be marked default at once.
                  updateOtherDomainDefaultStatus(domainName, flags);
               }
			   return true;
            } 
			catch (Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while setting default domain: ", e);
               return false;
            }
        }

		/**
		 * A null credentialId removes the forest's credential link. A null or unknown forestId
		 * finds no row and changes nothing; errors are only logged.
		 */
		public static void updateCredentialsForForest(Long forestId, Long credentialId){
            try {
               Criteria c = new Criteria(Column.getColumn(tableForestName, "FOREST_ID"), forestId, QueryConstants.EQUAL);
               DataObject dataObj = DBHandler.getPersistenceObject().get(tableForestName, c);
               if (!dataObj.isEmpty()) {
                  Row r = dataObj.getFirstRow(tableForestName);
                  r.set("CREDENTIAL_ID", credentialId);
                  dataObj.updateRow(r);
                  DBHandler.getPersistenceObject().update(dataObj);
               }
            }
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while updating credentials for forest: ", e);
            }
        }

        /**
         * Each entry must be a Properties whose PRIORITY_ID is a Long, or the cast throws and
         * nothing is written. Priorities are stored as given, duplicates included. The default
         * persistence object is used because no flags are accepted.
         */
        public static void addDCs( ArrayList dcList, Long domainId ) throws Exception {

            DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
            for(int i=0;i<dcList.size();i++) {
                Properties p = (Properties)dcList.get(i);
                Row row = new Row(tableDCName);
                row.set("DOMAIN_CONTROLLER_NAME", (String)p.get("DOMAIN_CONTROLLER_NAME") );
                row.set("PRIORITY_ID", (Long)p.get("PRIORITY_ID") );
                if(p.get("MESSAGE") != null) {
                	row.set("MESSAGE", (String)p.get("MESSAGE") );
                }
                row.set("DOMAIN_ID", domainId);
                dataObject.addRow(row);
            }
            if(!dataObject.isEmpty())
                DBHandler.getPersistenceObject().add(dataObject);
        }

        /**
         * Finds the row by exact DOMAIN_NAME, narrowed by GUID when one is given. Returns false
         * when no row matches or any error reaches the outer catch, and true otherwise, even when
         * the DC update was rolled back.
         */
        public static boolean updateDomainDetails(Properties prop, boolean... flags) throws Exception
        {
            boolean updated = false;
            try {
		String domainName = prop.getProperty("DOMAIN_NAME");
        String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
        String domainDNSName = prop.getProperty("DOMAIN_DNS_NAME");
                String defaultNamingContext = prop.getProperty("DEFAULT_NAMING_CONTEXT");
                String authenticationRequired = prop.getProperty("IS_AUTHENTICATION_REQUIRED");
                String skipAuthenticationUpdate = prop.getProperty("SKIP_AUTHENTICATION_UPDATE");
                String userName = prop.getProperty("USER_DISTINGUISHED_NAME");
                String password = prop.getProperty("PASSWORD");
                String statusMessage = prop.getProperty("STATUS_MESSAGE");
                String guid = prop.getProperty("GUID");
                
                // The flags pick the persistence object for the lookup and for the later row
                // update, but not for the DC rewrite or the forest credential update.
                Persistence persistence = DBHandler.getPersistenceObject(flags);
                Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                if (guid != null) {
                   criteria = criteria.and(getGuidBasedDomainCriteria(guid));
                }
                DataObject dataObject = persistence.get(tableName, criteria);
                if (!dataObject.isEmpty()) {
                  Row row = dataObject.getFirstRow(tableName);
                  Long domainId = (Long) row.get("DOMAIN_ID");
                  Long forestId = (Long) row.get("FOREST_ID");
                  Long credentialId = null;
                  // SKIP_AUTHENTICATION_UPDATE="true" leaves the domain's and forest's credential
                  // link untouched.
                  if(!"true".equalsIgnoreCase(skipAuthenticationUpdate))
                  {
                      // Throws when authentication is to be updated but IS_AUTHENTICATION_REQUIRED
                      // is missing; that is caught below and returns false.
                      if (authenticationRequired.equalsIgnoreCase("true")) 
                      {
                          credentialId = getCredentialId(userName,password,domainName);
                      }
                      // Switching authentication off only unlinks the credential; the credential
                      // row itself stays in its table.
                      row.set("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
                      // Turning authentication off stores a null CREDENTIAL_ID on the domain and
                      // on its forest.
                      row.set("CREDENTIAL_ID", credentialId);
                      updateCredentialsForForest(forestId,credentialId);
                  }
		            // Absent name and naming-context properties keep their stored values; only
		            // supplied ones overwrite.
		            if (domainFlatName!=null) {
			          row.set("DOMAIN_FLAT_NAME",domainFlatName);
                  }
		            if (domainDNSName!=null) {
			          row.set("DOMAIN_DNS_NAME",domainDNSName);
                  }
                  if (defaultNamingContext !=null) {
                     row.set("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
                  }
                  if (guid != null) {
                     row.set("GUID", guid);
                  }
                  // STATUS_MESSAGE is always overwritten, with null when not supplied, unlike the
                  // name fields above.
                  row.set("STATUS_MESSAGE", statusMessage);
                  dataObject.updateRow(row);
                  DBHandler.getPersistenceObject(flags).update(dataObject);
                  // A missing list throws and is caught by the outer handler after the row update
                  // has already been saved, so the call returns false.
                  ArrayList dcList = (ArrayList)prop.get("DOMAIN_CONTROLLER_LIST");
                  // An empty list is only logged, and the stored DCs stay as they were.
                  if(dcList.size() > 0){
                      try {
                         // Deleting and re-adding DCs runs in one transaction so a failed add
                         // restores the old list; a failure only logs and still reports success.
                         DataAccess.getTransactionManager().begin();
                         // Both calls use the default persistence object without the caller's
                         // flags; they rely on the surrounding transaction for atomicity.
                         deleteDCList(domainId);
                         addDCs(dcList,domainId);
                         DataAccess.getTransactionManager().commit();
                      }
                      catch(Exception e)
                      {
                         LOGGER.log(Level.SEVERE, "Error in updating the DC List . Reason:",e);
                         // If rollback itself throws, that exception escapes to the outer handler,
                         // so the method logs it and returns false.
                         DataAccess.getTransactionManager().rollback();
                      }
                  }
                  else
                  {
                      LOGGER.log(Level.WARNING, "Error in updating the DC List . Reason : DC List is Empty");
                  }
                  updated = true;
               }
            }
            catch(Exception ex){  
               LOGGER.log(Level.SEVERE, "Exception while updating domain details: ", ex);
            }
            return updated;
        }

		/**
		 * Clears IS_DEFAULT_DOMAIN on every row other than the named one that still has it set.
		 * The update is issued even when no rows matched, and errors are only logged.
		 */
		private static void updateOtherDomainDefaultStatus(String domainName, boolean... flags) {
            try {
               // Clears every other default row in one update so only the named domain stays
               // default.
               Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.NOT_EQUAL);
               criteria = criteria.and(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
               DataObject dataObject = DBHandler.getPersistenceObject(flags).get(tableName, criteria);
               Iterator rows = dataObject.getRows(tableName);
               while (rows.hasNext()) {
                  Row row = (Row) rows.next();
                  row.set("IS_DEFAULT_DOMAIN", "false");
                  dataObject.updateRow(row);
               }
               DBHandler.getPersistenceObject(flags).update(dataObject);
            }
			catch(Exception e) {
               LOGGER.log(Level.SEVERE, "Exception while updating other domain's default status: ", e);
            }
        }
        
        public static ArrayList getDomainIDList(ArrayList domainNameList) throws Exception {
           // This local variable shadows the static tableName field and holds the same table name.
           String tableName = "ADSDomainConfiguration";
           // Matching ignores case. IDs come back as strings, in input order, and names with no
           // row are skipped, so the result can be shorter than the input.
           Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainNameList.toArray(new String[domainNameList.size()]), QueryConstants.IN, false);
           DataObject dObj = DBHandler.getPersistenceObject().get(tableName, crit);
           ArrayList domainIDList = new ArrayList();
           if (!dObj.isEmpty()) {
               for (int i = 0; i < domainNameList.size(); i++) {
                  String domainName = (String) domainNameList.get(i);
                  Row r = dObj.getRow(tableName, new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                  if( r != null ) {
                     domainIDList.add(String.valueOf((r.get("DOMAIN_ID"))));
                  }
               }
           }
           return domainIDList;
        }
        
        /**
         * Returns one Properties per matching row of any table, leaving out null columns because
         * Properties rejects null values. The list is empty when nothing matches, and errors
         * propagate.
         */
        public static ArrayList getList(String tableName, Criteria c) throws Exception{
           ArrayList resultList = new ArrayList();
           DataObject dataObj = DBHandler.getPersistenceObject().get(tableName, c);
           if (!dataObj.isEmpty()) {
               Iterator it = dataObj.getRows(tableName);
               while(it.hasNext()){
                  Row r = (Row)it.next();
                  List columnNames = r.getColumns();
                  String columnName = "";
                  Properties p = new Properties();
                  for (int i = 0; i < columnNames.size(); i++) {
                     columnName = (String) columnNames.get(i);
                     if(r.get(columnName) != null)
                         p.put(columnName, r.get(columnName));
                  }
                  resultList.add(p);
               }
           }
           return resultList;
        }
         
        public static void updateLDAPSSL( JSONArray selectedDomains ) 
        {
            try{
                if(selectedDomains != null)
                {
                    // Loads every domain row. Only rows passed to updateRow are marked as changed
                    // before the single update at the end.
                    DataObject dataObject = DBHandler.getPersistenceObject().get(tableName, (Criteria)null);
                    Iterator<?> itr = dataObject.getRows(tableName, (Criteria)null);
                    while(itr.hasNext()) 
                    {
                        Row row = (Row) itr.next();
                        String domainName = (String) row.get("DOMAIN_DNS_NAME");
                        // Domains are matched on DNS name. Every row is visited, so domains not
                        // listed have SSL turned off; a null array changes nothing.
                        if(JSONUtil.hasObject(selectedDomains, domainName))
                        {
                            // The unboxing throws if IS_LDAP_SSL_ENABLED is null; the whole update
                            // is then abandoned and only logged.
                            if(!(boolean)row.get("IS_LDAP_SSL_ENABLED"))
                            {
                                row.set("IS_LDAP_SSL_ENABLED", true);
                                dataObject.updateRow(row);
                            }
                            // The continue skips the disabling branch for domains that are in the
                            // selection.
                            continue;
                        }
                        if((boolean)row.get("IS_LDAP_SSL_ENABLED"))
                        {
                            row.set("IS_LDAP_SSL_ENABLED", false);
                            dataObject.updateRow(row);
                        }	
                    }
                    DBHandler.getPersistenceObject().update(dataObject);         
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error in setting LDAP SSL Value  ", e);
            }
         }
        public static void updateLDAPSSL( String domainName, boolean value, boolean... flags )
        {
            try{
                // Matches DOMAIN_NAME exactly. The caller's flags pick the persistence object for
                // both the read and the write, and errors are only logged.
                Criteria crit = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                DataObject dataObject = DBHandler.getPersistenceObject(flags).get(tableName,crit);
                // A missing domain throws here and is only logged, so nothing is changed.
                Row r = dataObject.getRow(tableName);
                r.set("IS_LDAP_SSL_ENABLED",value);
                dataObject.updateRow(r);
                DBHandler.getPersistenceObject(flags).update(dataObject);
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "error in updating LDAP SSL Value ", e);
            }
        }

		public static boolean isLDAPSSLEnabled( String domainName ) 
        {
            return isLDAPSSLEnabled(domainName, null);
        }

        /**
         * A null name returns false without a query. The match is on DOMAIN_NAME only, so a flat
         * or DNS name returns false unless it equals the stored DOMAIN_NAME.
         */
        public static boolean isLDAPSSLEnabled( String domainName, String guid ) {
            boolean isSSLEnabled=false;
            try{
                if(domainName != null)
                {
                    Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                    if(guid != null)
                    {
                        Criteria guidCrit = getGuidBasedDomainCriteria(guid);
                        crit = crit.and(guidCrit);
                    }
                    DataObject dataObject = DBHandler.getPersistenceObject().get(tableName,crit);
                    Row row = dataObject.getFirstRow(tableName);
                    // Any miss or null value is logged and read as SSL off.
                    isSSLEnabled = (boolean)row.get("IS_LDAP_SSL_ENABLED");
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error Getting LDAPS STATUS", e);
            }
            return isSSLEnabled;
        }

		/**
		 * Each entry holds only the raw domain-table columns, without the DC_LIST or credential
		 * data that getDomainDetails adds, and null columns are left out. A named domain is
		 * matched exactly, and an unknown one gives an empty array.
		 */
		public static JSONArray getAllowedDomainsList(String domainName){
            JSONArray domainList = new JSONArray();
            try {
			   Criteria crit = null;
               // A null name or the application's own authentication domain lists every domain
               // rather than one.
               if(domainName != null && !domainName.equals(ADS_AUTHENTICATION)) {
                  crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
               }				   
			   DataObject dataObject = DBHandler.getPersistenceObject().get(tableName, crit);
               Iterator iterator = dataObject.getRows(tableName);
               while (iterator.hasNext()) {
                  JSONObject domainDetails = new JSONObject();
                  Row domainRow = (Row) iterator.next();
                  List<String> columns = domainRow.getColumns();
                  for (String col : columns) {
                     domainDetails.put(col, (Object) domainRow.get(col));
                  }
                  domainList.put(domainDetails);
               }
            }
            catch(Exception exp){
               LOGGER.log(Level.SEVERE, "Exception while getting allowed domains list", exp);
            }
            return domainList;
        }

        public static JSONArray getAllowedDomainsList(){
            // A null name takes the branch in getAllowedDomainsList that returns every domain.
            return getAllowedDomainsList(null);
        }

        /**
         * Builds on getAllDomainDetails(loginId), so an implementation class can limit the result
         * to what that login may see. The DNS names come back in the same order.
         */
        public static ArrayList<String> getAllowedDomainList( Long loginId )
        {
            ArrayList<String> domainList = new ArrayList<>();

            JSONArray domainDetails = getAllDomainDetails (loginId);

            for (int i = 0; i < domainDetails.length(); i++) {

                JSONObject domainDetail = domainDetails.optJSONObject(i);
                // Domains without a DNS name contribute an empty string.
                domainList.add(domainDetail.optString("DOMAIN_DNS_NAME"));

            }

            return domainList;
        }

        /**
         * Get domain ID from domain details table
         * @param domainName
         * @return
         */
        public static Long getDomainId(String domainName){
            // Callers should treat 0 as "not found". null is returned only when this call itself
            // throws.
            try{
                // optLong yields 0, not null, when no domain matches.
                return getDomainDetails(domainName).optLong("DOMAIN_ID");
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE,"Exception while retrieving Domain ID for Domain:"+domainName,e);
            }
            return null;
        }

        /**
         * Get domain name from 'AAALogin' table using user-ID
         * @param userId
         * @return
         */
        public static String getDomainNameFromAAALogin(long userId) {
            // Reads the AAALOGIN table through CommonUtil.getPersistence(), not DBHandler. It
            // returns null when no login row matches the user ID or the lookup fails.
            String domainName=null;
            try{
                DataObject dataObject = CommonUtil.getPersistence().get("AAALOGIN", new Criteria(Column.getColumn("AAALOGIN", "USER_ID"), userId, QueryConstants.EQUAL));
                if(!dataObject.isEmpty()){
                    Row row = dataObject.getFirstRow("AAALOGIN");
                    // Throws on a null DOMAINNAME; that is logged and null is returned.
                    domainName = row.get("DOMAINNAME").toString();
                }
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE,"Error while fetching domain name from AAALOGIN for userId: "+userId, e);
            }
            return domainName;
        }
}
