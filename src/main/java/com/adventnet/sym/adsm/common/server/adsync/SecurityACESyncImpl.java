/*
 * Loads the security access-control entries of directory objects, as read by sync, into an
 * Elasticsearch index, with one document for each distinct permission of each object. addRow takes
 * each native result as Properties whose values are ArrayLists. On an incremental sync it first
 * deletes or updates the documents already stored for the object's GUID, or for every object under
 * an OU's DN. indexRecord then builds the object-level fields, and indexPermissionRecord writes
 * one document per permission with those fields merged in. Entries whose owner or trustee SID is
 * missing from the SID cache are parked in two lists, which the UpdateAction thread retries about
 * once a second. setProperties must run before any rows arrive, and finalizeSync waits for the
 * lists to drain before it flushes the indexer and logs statistics.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.RowUtil;
import com.adventnet.sym.adsm.common.server.reports.SIDCacheManager;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.calvodex.ads.fw.adsync.ADSyncListener;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.QueryBuilder;
import org.json.JSONObject;

public class SecurityACESyncImpl extends BaseSyncImpl
{	
	 /**
	  * SID cache shared by all instances; it turns owner and trustee SIDs into property sets such
	  * as the trustee name.
	  */
	 protected static SIDCacheManager cacheMgr = null;	
	/**
	 * Attribute definitions whose LDAP name is "permission", plus one added TRUSTEE_OBJECT_TYPE
	 * entry; they supply the fields of each permission document.
	 */
	protected ArrayList permissionRelatedAttrList = new ArrayList();
	/**
	 * Retry queue of permissions whose trustee SID was not cached; each item holds "permission",
	 * "objSource" and "guid" keys for indexPermissionRecord.
	 */
	protected ArrayList permissionsPropList = new ArrayList();
	/**
	 * Retry queue of whole object results whose owner SID was not cached; they are re-run through
	 * indexRecord.
	 */
	protected ArrayList objsPropList = new ArrayList();
	/**
	 * Counter for document ids; setProperties resets it to 0, and indexPermissionRecord increments
	 * it before use, so the first id is 1.
	 */
	protected int uniqueId = 0;
	/**
	 * Prefix of document ids, set to the current millisecond time by setProperties, so ids from
	 * different runs differ even though the counter restarts.
	 */
	protected String uniqueDocIdStr = "";
	protected String indexPattern = "securityacls";
	/**
	 * Concrete index name returned by ESUtil in setProperties, used for every search, delete,
	 * update and index call.
	 */
	protected String indexName = null;

	/**
	 * Report whose index-field attributes decide the object columns: 302 by default, 952 when the
	 * object type ends with "subnets".
	 */
	Integer reportId = 302;
	/**
	 * Runs once at class load and fills the domain SIDs only if the cache is not yet initialized;
	 * a failure is just printed, and the class still loads.
	 */
	static
	{
		try
		{
			cacheMgr = SIDCacheManager.getInstance();			
			if (!cacheMgr.isInitialized())
			{
				cacheMgr.initializeDomainSids();	
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	 /**
	  * Bulk indexer shared statically; each setProperties call replaces it, and finalizeSync
	  * flushes and destroys it.
	  */
	 protected static ESIndexer esIndexer = null;
	 /**
	  * Status map taken from additionalProp under "DC_STATUS_OBJECT"; its "COUNT" key receives the
	  * running total of results.
	  */
	 private Hashtable dcStatusObject = null;
	 int count =0;
	   private static Logger logger = Logger.getLogger("ADSyncLogger");
	
	/**
	 * Handles one native result. Deletions and rename-only results end here, while other results
	 * have their old documents removed on incremental sync and are then re-indexed. Any exception
	 * is printed and the row is dropped.
	 */
	public void addRow(Properties prop)
	{
		try
		{
		    // Counted before any filtering, so deleted, rename-only and GUID-less results are all
		    // included in the logged total.
		    dcStatusObject.put("COUNT", ++count); //To GET the total Objects Count of the native Objects For Security ACE and OBJECTS		  
		    logger.log(Level.FINE, "RESULT FROM NATIVE : " + prop);
			String guid = getGuid(prop);	
			// During a full sync a result that carries isDeleted is dropped whatever its value,
			// because such results are not indexed.
			if(prop.containsKey("isDeleted"))
			{
			    if(isFullSync)
			    {
			        return;
			    }
			    // Only the value "1" removes every document with this OBJECT_GUID; any other value
			    // falls through to normal processing.
			    boolean isDeleted = "1".equals(((ArrayList)prop.get("isDeleted")).get(0)); //To identify for which guid the ACE details was about to remove from security-ace table
			    if(isDeleted)
			    {
			        QueryBuilder query = ESQueryUtil.getMatchesQueryBuilder("OBJECT_GUID", guid);
			        ESHandler.deleteByQuery(query, null, "false", new String[] {indexName});
			        return;
			    }
			}
			// On incremental sync the object's existing documents are replaced, since permissions
			// cannot be matched one to one.
			if(!isFullSync)
			{
			    QueryBuilder query = ESQueryUtil.getMatchesQueryBuilder("OBJECT_GUID", guid);			    
			    // With no permission values, only NAME and DISTINGUISHED_NAME are patched in place
			    // on every document of the GUID. For example, {objectGUID:[g], name:[Sales]}
			    // yields the script "ctx._source.NAME='Sales';". Other keys are ignored, and with
			    // neither key the script is empty.
			    if(!prop.containsKey("permission") || prop.get("permission") == null || ((ArrayList)prop.get("permission")).isEmpty())//If the permission is not there, then we can update the record alone based on object guid
			    {
	                StringBuilder updateScript = new StringBuilder();
	                for(Map.Entry<Object,Object> entry :prop.entrySet())
	                {
	                        ArrayList value = (ArrayList)entry.getValue();
	                        if(((String)entry.getKey()).equalsIgnoreCase("name"))
	                        {
	                                updateScript.append("ctx._source.NAME='"+escapeScriptValue(value.get(0))+"';");
	                        }	
	                        else if(((String)entry.getKey()).equalsIgnoreCase("distinguishedName"))
	                        {
	                                updateScript.append("ctx._source.DISTINGUISHED_NAME='"+escapeScriptValue(value.get(0))+"';");
	                        }	
	                }
	                logger.log(Level.INFO, "Updating Records For  Object GUID : "+guid);
	                ESHandler.updateByQuery(query, updateScript.toString(), new String[]{indexName});	
	                return;
			    }
			    // A GUID found in the unique-id cache under the OU class is treated as an OU. Its
			    // DN asks the listener for a full sync of that OU and is later used to delete
			    // every document under it.
			    Long uniqueID = ObjectUVHCache.getUniqueId(ADSyncConstants.OU_CLASS_ID, guid);
			    String ouDN = null;
			    if(uniqueID != null)
			    {
			        ArrayList ouDNList = (ArrayList)prop.get("distinguishedName");
			        ouDN = (String) ouDNList.get(0);
	                if(ouDN != null)
	                {
	                    logger.log(Level.INFO,"Security Incremental Sync OU Object DN: "+ouDN);
	                    adSyncListener.addOUToTriggerFullSync(ouDN);
	                }
			    }
			    
			    // The old class and name must be read before the deleteByQuery calls below;
			    // otherwise the stored values would be gone. Only the first matching document is
			    // fetched.
			    if(!prop.containsKey("objectClass") || !prop.containsKey("name"))//If the objectclass or name is not present in the result to push in the securityacl table, then get it from securityacl table itself 
			    {
			        ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexName,true);
			        ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("OBJECT_GUID",guid,0);
			        esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
			        esSearchRetriever.setRange(0,1);
			        esSearchRetriever.setSearchAfterObjs(new JSONObject());			    
			        ArrayList<Map<String, Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
			        if(resultList!=null && !resultList.isEmpty()) {
			            Map<String, Object> resultValue = resultList.get(0);
			            if(resultValue!=null) {
			                prop.put("objectClass",new ArrayList(Arrays.asList(resultList.get(0).get("OBJECT_CLASS"))));
			                prop.put("name",new ArrayList(Arrays.asList(resultList.get(0).get("NAME"))));
			            }
			            
			        }
			    }
			    logger.log(Level.INFO,"Deleting Records For  Object GUID : "+guid);
			    // For an OU, this removes documents whose DN ends with the OU's DN, which covers
			    // the OU itself and all objects beneath it. Otherwise it removes only this GUID's
			    // documents.
			    if(uniqueID != null && ouDN != null)
	            {
			        QueryBuilder ouQuery = ESQueryUtil.getEndsWithQueryBuilder("DISTINGUISHED_NAME", ouDN);
			        ESHandler.deleteByQuery(ouQuery, null, "false", new String[] {indexName});
	            }
			    else{
			        ESHandler.deleteByQuery(query, null, "false", new String[] {indexName});	
			    }
			    
			}	
			// Results without an objectGUID are logged and never indexed.
			if(guid == null)
			{
				logger.log(Level.INFO,"SID is NULL for the Properties : "+prop);
				return;
			}
			indexRecord(prop);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/*Escapes a value so it can be placed inside a single-quoted update script literal*/
	private static String escapeScriptValue(Object value)
	{
	    // Backslashes are doubled first, so the backslashes added before quotes are not doubled
	    // again. For example, O'Brien becomes O\'Brien.
	    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	/*This method is to index the record using pre-instantiated es connection*/
	public void indexRecord(Properties prop)
	{
	    try
        {
	        
	        String guid = getGuid(prop);
	        Map<String,Object> objSource = new HashMap<String,Object>();
	        // Every document of this index is tagged with the permission type "security".
	        objSource.put("PERMISSION_TYPE", "security");
	        ArrayList attributeList = ReportAttributeHandler.getInstance().getIndexFieldAttributes(indexPattern, reportId);
	        updatePermissionRelatedAttrList(attributeList);
	        for (int i = 0; i < attributeList.size(); i++)
            {
                Properties p = (Properties) attributeList.get(i);
                String ldapName = (String) p.get("ATTRIB_LDAP_NAME");                            
                String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) p.get("ATTRIB_ID");    
                String fieldName = (String)p.get("FIELD_NAME");
                // Permission attributes are filled in per permission document by
                // indexPermissionRecord, not at object level.
                if(ldapName.equalsIgnoreCase("permission"))
                {
                    continue;
                }
                ArrayList values = (ArrayList)prop.get(ldapName);                    
                // For the name column the customized displayName value is preferred, and the plain
                // name value is the fallback when it is null or empty.
                if(ldapName.equalsIgnoreCase("name"))
                {
                    values = RowUtil.getDBCustomizedValues(domainName, columnName, "displayName", prop, new Hashtable(), rb);
                    if(values == null || values.isEmpty())
                    {
                        values = RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop, new Hashtable(), rb);
                    }
                }
                else
                {
                    values = RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop, new Hashtable(), rb);
                }
                // OWNER_NAME holds a SID at this point. A cache miss queues the whole result to
                // objsPropList and stops, and a hit that has a trustee replaces the SID with the
                // trustee value.
                if(columnName.equalsIgnoreCase("OWNER_NAME") && values != null && !values.isEmpty())
                {
                    String ownerSid = (String)values.get(0);
                    Properties ownerSidProps = cacheMgr.get(domainName, CommonUtil.ADMIN_LOGIN_ID, ownerSid, "");                        
                    if(ownerSidProps == null)
                    {
                        objsPropList.add(prop);
                        return;
                    }
                    if(ownerSidProps.get("trustee")!=null) {
                        values = (ArrayList)ownerSidProps.get("trustee");
                    }
                }
                // Only the first value of each attribute is stored, so multi-valued attributes
                // keep just one value.
                if(values != null && !values.isEmpty())
                    objSource.put(fieldName,values.get(0));
            }
            // The customized permission list holds one Properties per entry; a null list is logged
            // and produces no documents.
            ArrayList permissions = RowUtil.getDBCustomizedValues(domainName,"PERMISSION","permission",prop,new Hashtable(),rb);
            ArrayList uniquePermissions = new ArrayList();
            if(permissions == null) {
                logger.severe("Empty permission prop :: "+prop);
                return;
            }
            for(int i = 0;i<permissions.size();i++)
            {                    
                Properties permission = (Properties)permissions.get(i);                                        
                // Duplicates are detected by comparing toString forms, so two identical entries
                // yield a single document.
                if(!uniquePermissions.contains(permission.toString()))
                {
                    uniquePermissions.add(permission.toString());
                    indexPermissionRecord(permission,objSource,guid);
                }
            }                      
        }
        catch (Exception e)
        {
            logger.severe("Error in indexing the record :: "+prop);
            e.printStackTrace();
        }
	    
	    
	}

    /**
     * Writes one permission document. The trustee SID must be in the cache; otherwise the
     * arguments are parked in permissionsPropList for addPermissions to retry, and permissions
     * without any SID are skipped.
     */
    public void indexPermissionRecord(Properties permission, Map<String, Object> objSource,String guid)
    {
        try
        {
            String sid = getSid(permission);
            if(sid == null)
                return;                       
            Properties sidProp = cacheMgr.get(domainName,CommonUtil.ADMIN_LOGIN_ID,sid,"");
            if(sidProp == null)
            {
                Properties props = new Properties();
                props.put("permission", permission);
                props.put("objSource", objSource);
                props.put("guid", guid);
                permissionsPropList.add(props);
                return;
            }
            // Merges cached trustee data into the caller's permission object, so
            // getDBCustomizedPermValues can read keys like trustee, objectGUID, domain and
            // objectType from one place.
            permission.putAll(sidProp);
            Map<String,Object> source = new HashMap<String,Object>();
            uniqueId++;
            source.put("UNIQUE_ID", uniqueId);
            for(int j = 0;j<permissionRelatedAttrList.size();j++)
            {                            
                Properties p = (Properties)permissionRelatedAttrList.get(j);
                String ldapName = (String) p.get("ATTRIB_LDAP_NAME");                            
                String columnName = (String) p.get("ATTRIB_COLUMN_NAME");                            
                String fieldName = (String)p.get("FIELD_NAME");                        
                ArrayList values = getDBCustomizedPermValues(columnName,ldapName,permission);
                if(values != null && !values.isEmpty())
                    source.put(fieldName,values.get(0));
            }
            // Object fields are added last, so they overwrite any permission field with the same
            // field name.
            source.putAll(objSource);
            logger.log(Level.FINE,"Index Record Source : "+source.toString());
            // With a prefix T and counter value 3, the document id is "T_3".
            ESDocument esDocument = new ESDocument(indexName, "_doc", uniqueDocIdStr + "_" + Integer.toString(uniqueId));
            esDocument.setDocSource(source);
            esIndexer.indexRecord(esDocument);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a permission column to its key in the permission properties and returns its first
     * value. The list is empty for an unknown column or a missing domain, and a missing key for
     * other columns throws.
     */
    public ArrayList getDBCustomizedPermValues(String columnName, String ldapName, Properties p)
    {
        ArrayList ret = new ArrayList();
        if (columnName.equalsIgnoreCase("ACE_TYPE"))
        {            
            ArrayList val = (ArrayList) p.get("aceType");
            ret.add(val.get(0));
        } 
        else if (columnName.equalsIgnoreCase("APPLIES_TO"))
        {            
            ArrayList val = (ArrayList) p.get("appliesTo");
            String appliesToStr = (String)val.get(0);
            // A value not already starting with the native permissions key is rebuilt from its
            // first word; for example, "user objects" becomes
            // "ads.common.permissions.appliesTo_user_objects:user".
            if(!appliesToStr.startsWith("ads.common.native.permissions"))
            {
                String objectType = ((String)val.get(0)).split(" ")[0];
                appliesToStr = "ads.common.permissions.appliesTo_user_objects:"+objectType;
            }            
            ret.add(appliesToStr);
        }
        else if (columnName.equalsIgnoreCase("SECURITY_PRINCIPAL"))
        {            
            ArrayList val = (ArrayList) p.get("trustee");
            ret.add(val.get(0));
        }
        else if (columnName.equalsIgnoreCase("TRUSTEE_SID"))
        {            
            ArrayList val = (ArrayList) p.get("sid");
            ret.add(val.get(0));
        }
        else if (columnName.equalsIgnoreCase("TRUSTEE_OBJECT_GUID"))
        {            
            ArrayList val = (ArrayList) p.get("objectGUID");
            ret.add(val.get(0));
        }
        else if (columnName.equalsIgnoreCase("INHERITED_ACE"))
        {            
            ArrayList val = (ArrayList) p.get("isInherited");
            ret.add(val.get(0));
        }
        else if (columnName.equalsIgnoreCase("TRUSTEE_DOMAIN"))
        {            
            ArrayList val = (ArrayList) p.get("domain");
            if(val!=null && val.size() > 0) {
                String domain = (String) val.get(0);
                // The trustee domain arrives as a flat name and is converted to a domain name by
                // DomainUtil.
                ret.add(DomainUtil.getDomainNameFromFlatName(domain));    
            }
            
        }
        else if (columnName.equalsIgnoreCase("TRUSTEE_OBJECT_TYPE"))
        {            
            ArrayList val = (ArrayList) p.get("objectType");            
            // The object type is used as a resource-bundle key, so the document stores the
            // localized text.
            ret.add(rb.getString((String)val.get(0)));
        }
        else if (columnName.equalsIgnoreCase("PERMISSION"))
        {            
            ArrayList val = (ArrayList) p.get("permissionStr");
           Object object = val.get(0);
            // The whole permission is passed along with the raw string, so the parser can use its
            // other keys.
            ret.add(ReportsUtil.parsePermissionStr(object, p));
        }
        return ret;
    }
	
    /**
     * Returns the first objectGUID value, or null when the key is missing or the list is empty.
     */
    protected String getGuid(Properties prop)
    {
        ArrayList guids = (ArrayList)prop.get("objectGUID");
        if(guids != null && !guids.isEmpty())
        {
            String guid = (String)guids.get(0);
            return guid;
        }
        return null;
    }
	/**
	 * Returns the first sid value, or null when the key is missing or the list is empty.
	 */
	public String getSid(Properties prop) {
		if(prop.get("sid") != null) {
			ArrayList sidList = (ArrayList)prop.get("sid");
			if(!sidList.isEmpty()) {
				return (String)sidList.get(0);
			}
		}
		return null;
	}

	/**
	 * Background retry loop for entries whose SIDs were unresolved. setProperties creates and
	 * starts it, and finalizeSync stops it through shutDown.
	 */
	public class UpdateAction extends Thread
	{
		private SecurityACESyncImpl SecurityACESync = null;
		/**
		 * Set by shutDown; the loop checks it only between cycles, so the current sleep and drain
		 * finish first.
		 */
		private boolean shutDown = false;

		public UpdateAction(SecurityACESyncImpl SecurityACESync)
		{
			this.SecurityACESync = SecurityACESync;
		}

		public void run()
		{
			try
			{
				while(!shutDown)
				{
					// Each cycle sleeps for 1000 ms and then drains the retry lists. Exceptions
					// are caught inside process, so one failure does not end the loop.
					checkAndProcess();
				}
				System.out.println("UpdateAction stops");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		public void checkAndProcess()
		{
			waitForUpdate(1000);
			process();
		}

		public void waitForUpdate(long t)
		{
			try
			{
				Thread.sleep(t);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		public void shutDown()
		{
			shutDown = true;
		}

		public void process()
		{
			try
			{				
				SecurityACESync.addPermissions();				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected UpdateAction updateAction;
	
	/**
	 * Retries the parked entries, permissions first and then whole objects. An entry that still
	 * cannot be resolved is re-added to its list by the called method and comes back next cycle.
	 */
	public synchronized void addPermissions()
	{
	        for(int i = 0; i < permissionsPropList.size() ; i++) 
	        {
	            Properties permissionProp = (Properties) permissionsPropList.remove(i);
	            indexPermissionRecord((Properties)permissionProp.get("permission"), (Map<String,Object>)permissionProp.get("objSource"), (String)permissionProp.get("guid"));
	        }
	        for(int i = 0; i < objsPropList.size() ; i++) 
	        {
	            Properties prop = (Properties) objsPropList.remove(i);
	            indexRecord(prop);
	        }
	}
	
	protected void updatePermissionRelatedAttrList(ArrayList attributeList)
	{
	    try
        {
	        // Filled only on the first call, so later calls keep the first attribute list.
	        if(!permissionRelatedAttrList.isEmpty())
	        {
	            return;
	        }
	        for(int i = 0;i<attributeList.size();i++)                		
            {  
                Properties p = (Properties) attributeList.get(i);
                String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
                if(ldapName.equalsIgnoreCase("permission"))
                {
                    permissionRelatedAttrList.add(p);
                }
            }
	        // An added entry, so every permission document also gets TRUSTEE_OBJECT_TYPE, resolved
	        // by getDBCustomizedPermValues through the resource bundle.
	        Properties p = new Properties();
	        p.put("ATTRIB_LDAP_NAME", "permission");
        	p.put("ATTRIB_COLUMN_NAME", "TRUSTEE_OBJECT_TYPE");
        	p.put("FIELD_NAME","TRUSTEE_OBJECT_TYPE");
        	permissionRelatedAttrList.add(p);
        }
        catch (Exception e)        
        {
            e.printStackTrace();
        }
	    
	}
	/**
	 * Prepares a sync run and must precede addRow. It picks the report, resets the id counter and
	 * prefix, creates the indexer, starts the retry thread and chooses the index.
	 */
	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalProp,ADSyncListener adSyncListener)
	{
		super.setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync,queue, multiValueTables, tableColumns, writer, tempTableName, managerHash, additionalProp,adSyncListener);
		this.dcStatusObject = (Hashtable) additionalProp.get("DC_STATUS_OBJECT");
		if(objectType.endsWith("subnets")) {
		    reportId = 952;
		}
		else {
		    reportId = 302;
		}
                
		this.uniqueDocIdStr = String.valueOf(System.currentTimeMillis());
		this.uniqueId = 0;
		esIndexer = ESHandler.getESIndexer("SecurityACESyncImpl_"+String.valueOf(System.currentTimeMillis()));
		updateAction = new UpdateAction(this);
		updateAction.start();
		// A full sync of a non-subnet type drops and recreates the index. Subnet runs and
		// incremental runs only ensure the index exists, so documents already stored are kept.
		if(isFullSync && !objectType.endsWith("subnets")) 
        {
		    indexName = ESUtil.deleteAndCreateIndex(indexPattern, domainName);
        }
        else
        {
            indexName = ESUtil.createIndex(indexPattern, domainName);
        }
	}
	
	/**
	 * Polls every 2000 ms until both retry lists are empty; that is the only way out of the loop.
	 * Because the check comes before the sleep, one more sleep follows once they are empty. After
	 * three unchanged polls the unresolved entries are logged at fine level on each pass.
	 */
	public void finalizeSync()
	{		
		try
		{		    
	        boolean continueAction = true;	        
            int prevPropSize = (permissionsPropList.size()+objsPropList.size());
            int count = 0;
	        do {	            
	                if (permissionsPropList.size() <= 0 && objsPropList.size() <= 0)
	                {
	                    continueAction = false;
	                }
	                Thread.sleep(2000);  
	                int currentPropSize = (permissionsPropList.size()+objsPropList.size());
                      if (currentPropSize == prevPropSize)
                      {
                          count = count + 1;
                      }
                      prevPropSize = currentPropSize;
                      if(count>2){
                          logger.fine("SID not Resolved for the following Permission properties : " + permissionsPropList+" ; SID not Resolved for the following objsPropList properties : "+objsPropList);
                      }
	        }while(continueAction);        
	        // The thread is stopped before the flush, and waitForCompletion runs before the counts
	        // are read, so the statistics cover every queued document before the indexer is
	        // destroyed.
	        updateAction.shutDown();	        
	        esIndexer.flush();
	        esIndexer.waitForCompletion();
	        long successfulItemsCount = esIndexer.getSuccessfulItemsCount();
	        long failedItemsCount = esIndexer.failedItemsCount();
	        String failureMessage = esIndexer.getFailureMessage();
	        logger.info("*****************PRINTING THE STATISTICS OF "+objectType+" For Domain :"+domainName+"*****************");
	        logger.info("Total Native Objects Count: "+dcStatusObject.get("COUNT")+"; Successful Indexed Count: "+successfulItemsCount+"; Failure Indexed Count: "+failedItemsCount+"; Failure Message: "+(failureMessage != null ? failureMessage : "NO Error Message"));	        
	        logger.info("*****************END OF STATISTICS OF "+objectType+" For Domain :"+domainName+"*****************");
	        esIndexer.destroy();
	    }
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	    }
	}
}
