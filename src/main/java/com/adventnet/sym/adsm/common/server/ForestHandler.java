/*
 * Keeps forest records for configured directory domains: a forest table keyed by forest DN, a link
 * table tying each domain to its forest, and per-forest global catalog, site and trust rows. A
 * domain name is turned into a forest ID through the link table (getForestId), and that ID scopes
 * the GC and site rows, so the forest and link rows must exist before addGCs or getGCList return
 * anything. addForestDetails only builds rows in a DataObject for its caller to commit, while the
 * other writers persist directly. Most methods catch and print their exceptions and return null,
 * an empty list or a partly built object. The state shared across calls is the class monitor and a
 * map of per-forest lock objects.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to add and retrieve forest related details into ADSMForest tables.
 * */
public class ForestHandler {

    private static String tableForestName = "ADSMForests";
    private static String tableForestDomainName = "ADSMForestDomains";
    private static String tableGCName = "ADSMGCConfiguration";
    private static Logger logger = Logger.getLogger("DomainLogger");
    /**
     * Maps each forest DN to a lock object, so addForestDetails serializes link-row changes per
     * forest while different forests proceed in parallel; this class adds entries and never
     * removes them.
     */
    private static Hashtable hash = new Hashtable();

    /**
     * Reads FOREST_* and DOMAIN_* keys from the Properties at index 0 of forestDetails. It loads
     * or creates the forest row matched by DN and adds one link row for the domain. The returned
     * DataObject is not persisted here. If an exception occurs, the object is returned as built so
     * far, or null if the first lookup failed.
     */
    public static DataObject addForestDetails(ArrayList forestDetails,boolean isUpdate) throws Exception{    	
    	
    	Properties forestProp = (Properties) forestDetails.get(0);
        
        String forestName = (String) forestProp.get("FOREST_NAME");    	
        String forestDN = (String) forestProp.get("FOREST_DN");
        String forestFunctionalLevel = (String) forestProp.get("FOREST_FUNCTIONAL_LEVEL");
        
        logger.log(Level.INFO, "Forest Name of Domain : "+forestName);
        logger.log(Level.INFO, "Forest DN of Domain : "+forestDN);    
        DataObject forestDataObj=null;
        
        String domainName = (String) forestProp.get("DOMAIN_NAME");
    	try {    		    	
	    	Criteria forestCriteria = new Criteria(Column.getColumn(tableForestName,"FOREST_DN"),forestDN,QueryConstants.EQUAL);
	    	forestDataObj = CommonUtil.getPersistence().get(tableForestName, forestCriteria);
	    	Row forestRow=null;
	    	Row domainRow = new Row(tableForestDomainName);
	    	if(forestDataObj.isEmpty()){
	    		logger.log(Level.INFO, "Adding forest details...");
	    		forestRow = new Row(tableForestName); 
	    		forestRow.set("FOREST_NAME", forestName);
	    		forestRow.set("FOREST_DN", forestDN);
	    		forestRow.set("FOREST_FUNCTIONAL_LEVEL",forestFunctionalLevel);
	            forestDataObj.addRow(forestRow);
	            // The link row takes FOREST_ID from the forest row just added, so both are tied
	            // together when the caller commits the object.
	            domainRow.set("FOREST_ID", forestRow.get("FOREST_ID"));	            	    		
	    	}
	    	else{ 		
		        forestRow = forestDataObj.getFirstRow(tableForestName);
		        // A null forest name leaves the stored row as it is. When a name is given, the
		        // functional level is written too, even if it is null.
		        if(forestName!=null){
		        	//Updating the forest name and functional level of the existing forest.
		        	 forestRow.set("FOREST_NAME", forestName);
	 			     forestRow.set("FOREST_FUNCTIONAL_LEVEL",forestFunctionalLevel);
		             forestDataObj.updateRow(forestRow);
		        }
		        domainRow.set("FOREST_ID", forestRow.get("FOREST_ID"));  	
	    	}
	    	
            domainRow.set("DOMAIN_NAME", domainName);
            domainRow.set("DOMAIN_DNS_NAME", (String) forestProp.get("DOMAIN_DNS_NAME"));
            domainRow.set("DOMAIN_FLAT_NAME", (String) forestProp.get("DOMAIN_FLAT_NAME"));
	    	
            // The check is repeated under the class lock so that two threads seeing a new DN at
            // once end up sharing one lock object instead of each installing its own. Hashtable
            // rejects a null key, so a null FOREST_DN reaches the catch block here at the latest.
            if(hash.get(forestDN) == null){
    			synchronized(ForestHandler.class){
    				if(hash.get(forestDN) == null){
    					hash.put(forestDN, new Object());
    				}
    			}
    		}
    		
    		synchronized(hash.get(forestDN))
    		{
	    		if(isUpdate){
					// With isUpdate, the domain's existing link rows are first merged into this
					// object so that deleteRows can mark them. On commit the old link is then
					// replaced by the new one. Without the merge there would be nothing to delete.
					Criteria deleteCriteria = new Criteria(Column.getColumn(tableForestDomainName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);				
					forestDataObj.merge(CommonUtil.getPersistence().get(tableForestDomainName, deleteCriteria));
					forestDataObj.deleteRows(tableForestDomainName, deleteCriteria);
				}
	    		forestDataObj.addRow(domainRow);
    		}
	    	logger.log(Level.INFO, "Forest and forest domain tables updated");
    	} 
    	catch(Exception e){
    		e.printStackTrace();    		
    	}
    	
    	return forestDataObj;
	}
    
    public synchronized static void updateForestDetails(String domainName)
    {
    	updateForestDetails(domainName, null, null);
    }
    
    /**
     * Being synchronized static, this method uses the same monitor as the
     * synchronized(ForestHandler.class) blocks elsewhere, so all of them exclude each other.
     * Missing inputs are filled from stored settings (login ID 1) and from a live directory query.
     * The forest and link rows are then upserted and persisted.
     */
    public synchronized static void updateForestDetails(String domainName, Properties domainDetails, Properties domainConfiguredValues)
    {
    	ArrayList result = new ArrayList();
    	try {   		
    		// The error holder is handed to GetDomainDetails; its contents are not examined here.
    		NativeError nativeError = new NativeError();
			if(domainConfiguredValues == null)
			{
				domainConfiguredValues = HDTDomainHandler.getConfiguredValues(domainName,1L);
			}
	    	
			if(domainDetails == null)
			{
				domainDetails = ADHandler.GetDomainDetails(domainConfiguredValues, nativeError);
			}
			// Queried values override stored ones with the same key. A caller-supplied
			// domainConfiguredValues is modified here and by the removes below.
			domainConfiguredValues.putAll(domainDetails);
	    	
			String forestName 		 = (String) domainConfiguredValues.remove("FOREST_NAME");    	
			String forestFunctionalLevel = (String) domainConfiguredValues.remove("FOREST_FUNCTIONAL_LEVEL");
			// The forest is identified by the root domain naming context; when it is null, nothing
			// is written.
			String forestDN = (String) domainConfiguredValues.get("ROOT_DOMAIN_NAMING_CONTEXT");
			
			//adding forest datas
			if(forestDN != null)					
	        {
				Column col 		  = Column.getColumn(tableForestName, "FOREST_DN");
				Criteria criteria = new Criteria(col,forestDN,QueryConstants.EQUAL);
				
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableForestName));
				query.addSelectColumn(Column.getColumn(null, "*"));
				// The left join loads the forest row together with all of its link rows, so the
				// else branch can look for this domain among them without a second query.
				query.addJoin(new Join(tableForestName, tableForestDomainName,new String[]{"FOREST_ID"}, new String[]{"FOREST_ID"}, Join.LEFT_JOIN));
				query.setCriteria(criteria);
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				 
		        if(dataObject.isEmpty())
		        {
		        	Row forestRow = new Row(tableForestName);
					Row domainRow = new Row(tableForestDomainName);
					
					forestRow.set("FOREST_NAME",forestName);
					forestRow.set("FOREST_DN",forestDN);
					forestRow.set("FOREST_FUNCTIONAL_LEVEL",forestFunctionalLevel);
					dataObject.addRow(forestRow);
					domainRow.set("FOREST_ID", forestRow.get("FOREST_ID"));
					domainRow.set("DOMAIN_NAME", domainName);
		            domainRow.set("DOMAIN_DNS_NAME", domainConfiguredValues.get("DOMAIN_DNS_NAME"));
		            domainRow.set("DOMAIN_FLAT_NAME", domainConfiguredValues.get("DOMAIN_FLAT_NAME"));
					dataObject.addRow(domainRow);		
					CommonUtil.getPersistence().add(dataObject);
		        }
		        else
		        {
		        	// Only link rows belonging to this forest were loaded, so a link from this
		        	// domain to a different forest is not detected here.
		        	Boolean hasDomainName = false;
		        	Criteria criteria1 = new Criteria(Column.getColumn(tableForestDomainName, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
	    			Iterator it = dataObject.getRows(tableForestDomainName,criteria1);
	    			if(it.hasNext()){
	    				hasDomainName = true;
	    			}	    			
	    			Row forestRow = dataObject.getFirstRow(tableForestName);
			        if(forestName!=null){
			        	 forestRow.set("FOREST_NAME",forestName);
		 			     forestRow.set("FOREST_FUNCTIONAL_LEVEL",forestFunctionalLevel);
			             dataObject.updateRow(forestRow);
			        }
			        // An existing link row is kept as it is, even if the domain's DNS or flat name
			        // has changed.
			        if(!hasDomainName){
			        	Row domainRow = new Row(tableForestDomainName);
			        	domainRow.set("FOREST_ID", forestRow.get("FOREST_ID"));	            	    		
			        	domainRow.set("DOMAIN_NAME", domainName);
			        	domainRow.set("DOMAIN_DNS_NAME", domainConfiguredValues.get("DOMAIN_DNS_NAME"));
			        	domainRow.set("DOMAIN_FLAT_NAME", domainConfiguredValues.get("DOMAIN_FLAT_NAME"));
			        	dataObject.addRow(domainRow);
	    			}
			        
			        // A single update commits both the forest row change and any new link row.
			        CommonUtil.getPersistence().update(dataObject);
		        }
	        }		
		} catch (Exception e) {
			e.printStackTrace();
		}    
    }

    //call this method only when a domain is to be deleted..
    public static void deleteForestDetails(String domainName){
    	
    	// Removes the domain's link rows, and also the forest row once no domain links to it.
    	// Example: forest 5 is linked to A and B; deleting A leaves B, so forest 5 stays; deleting
    	// B afterwards removes forest 5.
    	try {
    		Long forestId = getForestId(domainName);
    		if(forestId != null){
				Criteria delCriteria = new Criteria(Column.getColumn(tableForestDomainName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
				CommonUtil.getPersistenceNT().delete(delCriteria);
				// The remaining links are counted only after the delete above, so the domain being
				// removed is not counted.
				Criteria domainCriteria = new Criteria(Column.getColumn(tableForestDomainName,"FOREST_ID"),forestId,QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get(tableForestDomainName, domainCriteria);
				if(dataObj.isEmpty()){
					Criteria deleteCriteria = new Criteria(Column.getColumn(tableForestName,"FOREST_ID"),forestId,QueryConstants.EQUAL);
					CommonUtil.getPersistenceNT().delete(deleteCriteria);
				}
    		}
    		else{
    			logger.log(Level.INFO, "No matching rows found in forest domain table for this domain");
    		}
		} catch(Exception e){
			e.printStackTrace();		
		}
    }
    
    /**
     * Returns the GC names stored for the domain's forest. The list is empty when the domain has
     * no forest link or the lookup fails.
     */
    public static ArrayList getGCList(String domainName){
    	
    	ArrayList gcList = new ArrayList();
		try {
			Long forestId = getForestId(domainName);   
			if(forestId != null){
				Criteria gcCriteria = new Criteria(Column.getColumn(tableGCName,"FOREST_ID"),forestId,QueryConstants.EQUAL);
				DataObject gcDataObj = CommonUtil.getPersistence().get(tableGCName, gcCriteria);
				Iterator it = gcDataObj.getRows(tableGCName,gcCriteria);
				while(it.hasNext()){
					Row gcRow = (Row)it.next();
					String gcName = (String)gcRow.get("GC_NAME");
					gcList.add(gcName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gcList;
    }
    
    
    /**
     * Collects the domain controllers of every domain in the cached forest, asks ADHandler which
     * of them are GCs, and writes them to the GC table. With deleteAndUpdate the stored rows are
     * replaced; otherwise only names not already stored are added.
     */
    public static void addGCs(String domainName,boolean deleteAndUpdate){
    	logger.log(Level.INFO, "Getting Global Catalog Servers...");
    	try{
	    	Long forestId = getForestId(domainName);
			if(forestId != null){
				Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
				ArrayList forestDomains = (ArrayList) domainProps.get("FOREST_DOMAINS");		     
				ArrayList dcList = new ArrayList();
				Hashtable<String, String> dcVsDomainMap = new Hashtable<String, String>();
				for (Object forestDomain : forestDomains) {
					ArrayList tempDCList = DomainHandler.getDCNames((String)forestDomain);
					for (Object dc : tempDCList) {
						// A DC name listed under two domains keeps the domain that is seen last.
						dcVsDomainMap.put((String)dc,(String)forestDomain);
						dcList.add((String)dc);
					}
				}

				ArrayList gcList = ADHandler.getGCList(domainName, dcList);
				ArrayList existingGCList = new ArrayList();
				logger.log(Level.INFO, "GC List : "+gcList.toString());
				Column gcColumn = Column.getColumn(tableGCName, "FOREST_ID");
				// Existing rows are cleared only when the new list is non-empty, so an empty
				// lookup result keeps the old GCs.
				if(deleteAndUpdate && !gcList.isEmpty()){
					Criteria deleteCriteria = new Criteria(gcColumn, forestId, QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(deleteCriteria);
				}
				Criteria gcCriteria = new Criteria(gcColumn, forestId, QueryConstants.EQUAL);
				// The load happens after any delete, so the object reflects what remains.
				DataObject dataObject = CommonUtil.getPersistence().get(tableGCName, gcCriteria);
				if(!deleteAndUpdate){
					existingGCList = getGCList(domainName);
				}
				logger.log(Level.INFO, "Updating GC Table...");
				for(int i=0;i<gcList.size();i++){
					String gcName = (String) gcList.get(i);
					if(!existingGCList.contains(gcName)){
						Row gcRow = new Row(tableGCName);
						gcRow.set("FOREST_ID", forestId);
						gcRow.set("GC_NAME", gcName);
						// The domain is null when ADHandler returns a name that is not among the
						// collected DCs.
						String gcDomainName=dcVsDomainMap.get(gcName);
						gcRow.set("DOMAIN_NAME", gcDomainName);
						// The priority comes from the position in gcList, even when names are
						// skipped. Example: [dc1, dc2, dc3] with dc1 already stored gives dc2
						// priority 2 and dc3 priority 3.
						gcRow.set("PRIORITY_ID", i+1);			//By default, the priority of the GC is decided based on its position in the list.
						dataObject.addRow(gcRow);
					}
				}
				CommonUtil.getPersistence().update(dataObject);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}
    
    /**
     * Uses the cached forest name and the admin login. The result is null when no forest name is
     * cached.
     */
    public static String getNearestGC(String domainName){
    	String nearestGC=null;
    	
    	Properties forestDetails = getForestDetails(domainName);
		String forestName = forestDetails != null ? (String) forestDetails.get("FOREST_NAME") : null;
		if(forestName != null){
			nearestGC = ADHandler.getNearestGC(domainName,CommonUtil.ADMIN_LOGIN_ID,forestName);		
		}
    	return nearestGC;
    }
    
    /**
     * Returns FOREST_ID from the first link row for the domain, or null when there is none or the
     * query fails.
     */
    public static Long getForestId(String domainName){
    	Long forestId=null;
    	try {
			Criteria criteria = new Criteria(Column.getColumn(tableForestDomainName, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableForestDomainName, criteria);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow(tableForestDomainName);
				forestId = (Long)row.get("FOREST_ID");
			}
    	}catch(Exception e){
			e.printStackTrace();
    	}
    	return forestId;
    }
    
    /**
     * Returns the cached FOREST_DETAILS value, which is null when the cache has no such key. The
     * empty Properties survives only if the cache call throws.
     */
    public static Properties getForestDetails(String domainName){
    	Properties prop = new Properties();
    	try {
    		Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
    		prop = (Properties) domainProps.get("FOREST_DETAILS");
		} catch (Exception e) {
			e.printStackTrace();		
		}
    	return prop;
    }
    
    /**
	 * This method will get the site details from the AD and persists into the db.
	 * */
	public static void updateSiteDetails(String domainName,Long loginId,Long forestId) {
		// Replaces the forest's site rows by deleting first and then inserting. Only the delete
		// and the insert hold the class lock; the directory query runs outside it. If the query
		// fails, the old rows are already gone and none are added.
		try {
			synchronized(ForestHandler.class){
				Column column=Column.getColumn("ADSMForestSites", "FOREST_ID");
				Criteria criteria=new Criteria(column,forestId,QueryConstants.EQUAL);
				CommonUtil.getPersistence().delete(criteria);
			}
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			ArrayList attrList = new ArrayList();
			attrList.add("name");
			attrList.add("objectGUID");
			attrList.add("distinguishedName");
			ArrayList siteList = ADHandler.getObjectsWithOutListener(
					domainDetails,
					"CN=Sites,"+ domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"),
					attrList, "(objectCategory=site)");
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < siteList.size(); i++) {
				Properties p = (Properties) siteList.get(i);
				String siteName = StrUtil.getString(p, "name");
				String siteDN = StrUtil.getString(p, "distinguishedName");
				String siteGuid = StrUtil.getString(p, "objectGUID");
				Row r = new Row("ADSMForestSites");
				r.set("FOREST_ID", forestId);
				r.set("OBJECT_GUID", siteGuid);
				r.set("SITE_NAME", siteName);
				r.set("SITE_DN", siteDN);
				dataObj.addRow(r);
			}
			synchronized(ForestHandler.class){
				// Nothing is added when the directory returned no sites.
				if(!dataObj.isEmpty()){
					CommonUtil.getPersistence().add(dataObj);
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the domain's trust rows from the directory. The delete runs before the null or
	 * empty check, so an empty trust list leaves the domain with no trust rows.
	 */
	public static void filltrustDetails(String domainName){
		String trustTable = "ADSMDomainTrustDetails";
		try{
			ArrayList<String> allDomainsList = DomainUtil.getConfiguredDomainNamesList();
			ArrayList trustList = ADHandler.getTrustDetails(domainName);
			Criteria criteria = new Criteria(new Column(trustTable,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
			Hashtable<String, String> domainDnsNameVsDomainName=DomainInfoCache.getInstance().getDomainDNSNameVsDomainName();
			if(trustList!=null && !trustList.isEmpty()){
				// The fetch runs after the delete, so it returns an object to which the new rows
				// are added and then committed by update.
				DataObject dObj = CommonUtil.getPersistence().get(trustTable,criteria);
				for(Object object:trustList){
					Properties trustProps = (Properties) object;
					String trustedDomainName = (String) trustProps.get("name");
					for(String configDomainName:allDomainsList){
						// Adopts the configured spelling of a name that matches ignoring case.
						// Example: a trust name "sales" becomes a configured "Sales".
						if(configDomainName.equalsIgnoreCase(trustedDomainName)){
							trustedDomainName=configDomainName;
							break;
						}
					}
					// A trust reported by its DNS name is mapped to the configured domain name.
					if(domainDnsNameVsDomainName.containsKey(trustedDomainName)){
						trustedDomainName=domainDnsNameVsDomainName.get(trustedDomainName);
					}
					// A missing or non-numeric value throws here. The catch then abandons the
					// whole batch, while the earlier delete has already been applied.
					int trustDirection = Integer.parseInt((String) trustProps.get("trustDirection"));
					int trustAttr = Integer.parseInt((String) trustProps.get("trustAttributes"));
					int trustType = Integer.parseInt((String) trustProps.get("trustType"));
					Row r = new Row(trustTable);
					r.set("DOMAIN_NAME", domainName);
					r.set("TRUSTED_DOMAIN_NAME", trustedDomainName);
					r.set("TRUST_DIRECTION",trustDirection);
					r.set("TRUST_TYPE", trustType);
					
					/*Checking whether the trust is between domains in the same forest*/
					if((trustAttr&0x00000020) == 32){
						r.set("IS_CROSS_FOREST", false);
					}
					else{
						r.set("IS_CROSS_FOREST", true);
					}
					/*Checking whether the trust is transitive*/
					if(((trustAttr&0x00000001)!= 1) && (((trustAttr&0x00000008) == 8)||((trustAttr&0x00000020) == 32))){
						r.set("IS_TRANSITIVE", true);
					}
					else{
						r.set("IS_TRANSITIVE", false);
					}
					
					dObj.addRow(r);				
				}		 		
				CommonUtil.getPersistence().update(dObj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the trust rows whose trusted name matches domainName. Any row whose name equals it
	 * ignoring case is rewritten to the given spelling, and all loaded rows are then committed.
	 */
	public static void updateTrustedDomainName(String domainName){
		String trustTable = "ADSMDomainTrustDetails";
		try{
			Criteria criteria = new Criteria(new Column(trustTable,"TRUSTED_DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(trustTable,criteria);
			if(!dObj.isEmpty()){
				Iterator itr = dObj.getRows(trustTable);
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					String trustedDomainName = (String) r.get("TRUSTED_DOMAIN_NAME");
					if(domainName.equalsIgnoreCase(trustedDomainName)){
						r.set("TRUSTED_DOMAIN_NAME", domainName);
					}
					dObj.updateRow(r);
				}
				CommonUtil.getPersistence().update(dObj);				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
