/*
 * Keeps per-forest tables of Lync pools and policy names filled, and reads those tables back for
 * callers. updateServerDetails asks a Lync server, through ADHandler, for pools and policies,
 * trying the server last remembered for the domain before walking the forest's DNS names in order,
 * and saves whatever succeeded in one add at the end. The static lastConnectedServer map carries
 * that remembered server between calls. The read methods query the pool, policy and telephony
 * tables. Every method catches its own exceptions, prints them and returns whatever it had built
 * so far, often an empty or null result.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class LyncServerHandler {

	/**
	 * Holds the policy types; getLyncPolicyInfoList passes its rows to the server query and
	 * getPolicies lists its POLICY_TYPE values.
	 */
	private static String LYNC_POLICYS_TABLE = "ADSMLyncPolicyTypes";

	private static String LYNC_POOLS_TABLE = "ADSMLyncServers";
    private static String LYNC_POLICY_DETAILS_TABLE = "LyncPolicysDetails";
    
    /**
     * Domain name to the DNS name of the last server that answered; held in memory only, so it is
     * empty again after a restart, and shared by every caller of updateServerDetails.
     */
    static private Hashtable lastConnectedServer = new Hashtable();
	
        
    /**
     * Refreshes the forest's pool and policy rows in two phases: first the remembered server,
     * then, for whichever of pools or policies has not yet succeeded, each DNS name in turn. New
     * rows are gathered in dataObj and written together at the end, so a server that fails on the
     * first entry leaves the stored rows untouched.
     */
    public static void updateServerDetails(String domainName, Long loginId) {
        try{
	    	ArrayList list = getLyncPolicyInfoList();
        	DataObject dataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
        	Properties forestProp = ForestHandler.getForestDetails(domainName);
			String forestName = forestProp.getProperty("FOREST_NAME");
        	Long forestID = (Long)forestProp.get("FOREST_ID");
        	ArrayList dnsList = LCSServerHandler.getLyncDNSNames(forestID);
	    	String serverName, connectionUri;
        	String dnsName;
	    	int connectedServerIndex = 0;
                Boolean isSuccessUpdatePoolsName = Boolean.FALSE, isSuccessUpdatePolicyName = Boolean.FALSE;
                boolean deletePools = false;
                
                if( lastConnectedServer.containsKey(domainName)){
        		dnsName = (String)lastConnectedServer.get(domainName);
				int index = dnsName.indexOf(".");
	    		serverName = dnsName.substring(0, index);
		    	connectionUri = new String("https://"+dnsName+"/ocspowershell/");

	            ArrayList poolNames = ADHandler.updatePoolsName(domainName, loginId, serverName, connectionUri);
                        if(!poolNames.isEmpty()) {
                            Properties prop1 = (Properties)poolNames.get(0);
                            String IsSuccess = prop1.getProperty("IsSuccess");
                            // Only the first entry's IsSuccess flag is checked here, and then
                            // every entry becomes a row, unlike the fallback loop, which checks
                            // each entry.
                            if(IsSuccess.equals("true")) {
                                    // The old pool rows are deleted only at the end, just before
                                    // the new rows are added.
                                    deletePools = true;
                                    for(int count = 0;count < poolNames.size(); count++){
                                            Properties prop = (Properties)poolNames.get(count);
                                            String Fqdn = prop.getProperty("Fqdn");
                                            Row row = new Row(LYNC_POOLS_TABLE);
                                            row.set("SERVER_NAME", prop.getProperty("Identity"));
                                            row.set("Site", prop.getProperty("Site"));
                                            row.set("Fqdn", Fqdn);
                                            row.set("FOREST_NAME", forestName);
                                            row.set("FOREST_ID", forestID);
                                            dataObj.addRow(row);
                                    }
                                    isSuccessUpdatePoolsName = Boolean.TRUE;
                            }
                        }
	            ArrayList policyList = ADHandler.updatePolicyName(list, domainName, loginId, serverName, connectionUri);
                        if(!policyList.isEmpty()) {
                                Properties prop1 = (Properties)policyList.get(0);
                                String IsSuccess = prop1.getProperty("IsSuccess");
                                if(IsSuccess.equals("true")) {
                                        // Policy rows for the forest are deleted at once, before
                                        // the new rows are written, while the old pool rows wait
                                        // for the deletePools step near the end.
                                        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(LYNC_POLICY_DETAILS_TABLE, "FOREST_ID"), forestID, QueryConstants.EQUAL));
                                        for(int i = 0;i < policyList.size(); i++){
                                                Properties prop = (Properties)policyList.get(i);
                                                Row row = new Row(LYNC_POLICY_DETAILS_TABLE);
                                                row.set("POLICY_TYPE", prop.getProperty("POLICY_TYPE"));
                                                row.set("POLICY_NAME", prop.getProperty("POLICY_NAME"));
                                                row.set("FOREST_NAME", forestName);
                                                row.set("FOREST_ID", forestID);
                                                dataObj.addRow(row);
                                        }
                                        isSuccessUpdatePolicyName = Boolean.TRUE;
                                }
                        }
	    	}
	    	
                // Runs when there is no remembered server or it did not return a successful pool
                // list; the first DNS name that does not fail ends the loop.
                if(isSuccessUpdatePoolsName == Boolean.FALSE) {
                        for(int serverIndex = 0;serverIndex < dnsList.size(); serverIndex++){
                                dnsName = (String)dnsList.get(serverIndex);
                                int index = dnsName.indexOf(".");
                                serverName = dnsName.substring(0, index);
                                connectionUri = new String("https://"+dnsName+"/ocspowershell/");
                                ArrayList poolNames = ADHandler.updatePoolsName(domainName, loginId, serverName, connectionUri);
                                System.out.println("poolNames --- " + poolNames);
                                // A failure on the first entry skips to the next server. An empty
                                // list is not treated as failure: nothing is added or deleted, yet
                                // that server is still remembered and the loop stops.
                                if(!poolNames.isEmpty()) {
                                    Properties prop = (Properties)poolNames.get(0);
                                    String IsSuccess = prop.getProperty("IsSuccess");
                                    // this server failed, try the next one
                                    if(!IsSuccess.equals("true")) continue;
                                }
                                if(!poolNames.isEmpty()) {
                                        deletePools = true;
                                }
                                // Each entry is checked on its own here, so entries flagged as
                                // failed are left out even though the list as a whole passed.
                                for(int count = 0;count < poolNames.size(); count++){
                                        Properties prop = (Properties)poolNames.get(count);
                                        String IsSuccess = prop.getProperty("IsSuccess");
                                        if(IsSuccess.equals("true")) {
                                            String Fqdn = prop.getProperty("Fqdn");
                                            Row row = new Row(LYNC_POOLS_TABLE);
                                            row.set("SERVER_NAME", prop.getProperty("Identity"));
                                            row.set("Site", prop.getProperty("Site"));
                                            row.set("Fqdn", Fqdn);
                                            row.set("FOREST_NAME", forestName);
                                            row.set("FOREST_ID", forestID);
                                            dataObj.addRow(row);
                                        }
                                }
                                lastConnectedServer.put(domainName, dnsName);
                                // Lets the policy fallback start at the server that just answered
                                // rather than retrying the earlier ones that failed; it stays 0
                                // when the remembered server already supplied the pools.
                                connectedServerIndex = serverIndex;
                                break;
                        }	
                }
                // Mirrors the pool fallback for policy names. Because it starts at
                // connectedServerIndex, a server before that index is not tried for policies.
                if(isSuccessUpdatePolicyName == Boolean.FALSE) {
                        for(int serverIndex = connectedServerIndex;serverIndex < dnsList.size(); serverIndex++){
                                dnsName = (String)dnsList.get(serverIndex);
                                int index = dnsName.indexOf(".");
                                serverName = dnsName.substring(0, index);
                                connectionUri = new String("https://"+dnsName+"/ocspowershell/");
                                ArrayList policyList = ADHandler.updatePolicyName(list, domainName, loginId, serverName, connectionUri);
                                System.out.println("policyList --- " + policyList);
                                if(!policyList.isEmpty()) {
                                    Properties prop = (Properties)policyList.get(0);
                                    String IsSuccess = prop.getProperty("IsSuccess");
                                    // this server failed, try the next one
                                    if(!IsSuccess.equals("true")) continue;
                                }
                                if(!policyList.isEmpty()) {
                                        // Removes this forest's old policy rows as soon as a
                                        // usable list arrives; an empty list deletes nothing.
                                        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(LYNC_POLICY_DETAILS_TABLE, "FOREST_ID"), forestID, QueryConstants.EQUAL));
                                }
                                for(int i = 0;i < policyList.size(); i++){
                                        Properties prop = (Properties)policyList.get(i);
                                        String IsSuccess = prop.getProperty("IsSuccess");
                                        if(IsSuccess.equals("true")) {
                                                Row row = new Row(LYNC_POLICY_DETAILS_TABLE);
                                                row.set("POLICY_TYPE", prop.getProperty("POLICY_TYPE"));
                                                row.set("POLICY_NAME", prop.getProperty("POLICY_NAME"));
                                                row.set("FOREST_NAME", forestName);
                                                row.set("FOREST_ID", forestID);
                                                dataObj.addRow(row);
                                        }
                                }
                                // Overwrites the remembered server, so a later call tries this one
                                // first even if the pool phase remembered a different one.
                                lastConnectedServer.put(domainName, dnsName);
                                break;
                        }	
                }
	    	// Old pool rows are removed only when a server returned pools, just before the new
	    	// rows go in, so a run where every server fails keeps the previous pools.
	    	if(deletePools) {
	    		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(LYNC_POOLS_TABLE, "FOREST_ID"), forestID, QueryConstants.EQUAL));
	    	}
	    	// One add writes every pool and policy row gathered above.
	    	if(!dataObj.isEmpty()) {
	    		CommonUtil.getPersistence().add(dataObj);
	    	}
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * Returns an empty list if the read fails, so updateServerDetails still runs, just with no
     * policy types.
     */
    public static ArrayList getLyncPolicyInfoList() {
        ArrayList list = new ArrayList();
        try {
            DataObject obj = CommonUtil.getPersistence().get(LYNC_POLICYS_TABLE, (Row) null);
            list = CommonUtil.getList(obj, LYNC_POLICYS_TABLE);			
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }    
    
    
    /**
     * Builds a map from each policy type to the names stored for this domain's forest whose
     * POLICY_NAME starts with "tag:" in any case, with the prefix removed; e.g. "Tag:Sales"
     * becomes "Sales", and names without the prefix are dropped. Each type gets an entry, even if
     * its list is empty.
     */
    public static Hashtable getPolicysDetails(String domainName) {
    	ArrayList policyTypes = LyncServerHandler.getPolicies();
    	Hashtable policies = new Hashtable();
		
    	try {
    		Properties forestProp = ForestHandler.getForestDetails(domainName);
			Long forestId = (Long)forestProp.get("FOREST_ID");
    		// Reads the whole forest's policy rows once; the per-type filter below runs on this
    		// in-memory DataObject rather than with a new query per type.
    		DataObject dataObject = CommonUtil.getPersistence().get(LYNC_POLICY_DETAILS_TABLE, new Criteria(Column.getColumn(LYNC_POLICY_DETAILS_TABLE ,"FOREST_ID"), forestId, QueryConstants.EQUAL));
    		for(int i=0; i<policyTypes.size(); i++){
    			ArrayList policyDetails = new ArrayList();
    			String policy = (String)policyTypes.get(i);
    			Criteria policySelected = new Criteria(Column.getColumn(LYNC_POLICY_DETAILS_TABLE ,"POLICY_TYPE"), (Object)policy, QueryConstants.EQUAL);
    			Iterator it = dataObject.getRows(LYNC_POLICY_DETAILS_TABLE, policySelected);
    			while(it.hasNext()){
    				Row r = (Row) it.next();
    				String value = (String) r.get("POLICY_NAME");
			if(value != null){
	    				if(value.toLowerCase().startsWith("tag:")){
	    					value = value.substring(4);
        				policyDetails.add(value);
	    				}
	    			}
    			}
    			policies.put(policy, policyDetails);
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
		return(policies);
    }
    
    /**
     * Lists POLICY_TYPE values in row order, duplicates kept; on an empty table or an error the
     * list is empty.
     */
    public static ArrayList getPolicies(){
    	ArrayList policyTypeList = new ArrayList();
    	try{
    		DataObject dataObject = CommonUtil.getPersistence().get(LYNC_POLICYS_TABLE, (Criteria )null);
    		if(!dataObject.isEmpty()) {
    			Iterator i = dataObject.getRows(LYNC_POLICYS_TABLE);
 				while(i.hasNext()) {
 					Row r = (Row)(i.next());
 					String policyType = (String)(r.get("POLICY_TYPE"));
 					policyTypeList.add(policyType);
 				}
 			}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return(policyTypeList);
    }    
    
    /**
     * Returns two parallel lists under "telephonyValue" and "telephonyDisplayName", where the same
     * index pairs a value with its display name; both keys are missing when the table is empty or
     * the read fails.
     */
    public static Hashtable getTelephonyOptions(){
    	Hashtable telephonyOptions = new Hashtable();
    	ArrayList values = new ArrayList();
    	ArrayList displayNames = new ArrayList();
    	try{
    		DataObject obj = CommonUtil.getPersistence().get("ADSMLyncTelephonyOptions", (Criteria) null);
    		if(!obj.isEmpty()) {
    			Iterator i = obj.getRows("ADSMLyncTelephonyOptions");
    			while(i.hasNext()){
    				Row r = (Row)(i.next());
 					String value = (String) r.get("TELEPHONY_VALUE");
 					values.add(value);
 					String displayName = (String) r.get("TELEPHONY_DISPLAY_NAME");
 					displayNames.add(displayName);
 				}
 				telephonyOptions.put("telephonyValue", values);
 				telephonyOptions.put("telephonyDisplayName",displayNames);
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return(telephonyOptions);
 	}
    
    /**
     * Returns a two-element list for the domain's forest: index 0 holds pool names and index 1
     * their Fqdn values, in the same order, sorted by SERVER_NAME ascending. If the forest lookup
     * or query fails, the list can be empty, so callers reading indexes 0 and 1 must allow for
     * that.
     */
    public static ArrayList getLyncServers(String domainName) {
        ArrayList list = new ArrayList();
        Table table=null;
        try {
        	Properties forestProp = ForestHandler.getForestDetails(domainName);
	        Long forestId = (Long)forestProp.get("FOREST_ID");
        	Criteria crit = new Criteria(Column.getColumn(LYNC_POOLS_TABLE, "FOREST_ID"), (Object)forestId, QueryConstants.EQUAL);
            table = Table.getTable(LYNC_POOLS_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn(LYNC_POOLS_TABLE, "DOMAIN_LYNC_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn(LYNC_POOLS_TABLE, "SERVER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(LYNC_POOLS_TABLE, "Fqdn"));
            selectQuery.setCriteria(crit);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(LYNC_POOLS_TABLE, "SERVER_NAME"), true));
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(LYNC_POOLS_TABLE);
            ArrayList serverNameList = new ArrayList();
            ArrayList serverDNList = new ArrayList();
            while(it.hasNext()){
            	Row r = (Row)(it.next());
            	String serverName = (String)(r.get("SERVER_NAME"));
            	// The variable name aside, this holds the Fqdn column, which goes into the second
            	// list.
            	String distinguishedName = (String)(r.get("Fqdn"));
            	serverNameList.add(serverName);
            	serverDNList.add(distinguishedName);
            }
            list.add(serverNameList);
            list.add(serverDNList);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }    
    /**
     * Matches poolName against either SERVER_NAME or Fqdn across all forests and returns the first
     * matching row as SERVER_NAME and FQDN keys (note the upper-case key); returns null when
     * nothing matches or the query fails.
     */
    public static Properties getLyncServerProperties(String poolName) {
		DataObject dataObj = null;
		Row row = null;
		Properties props = null;
        try{
        	Criteria crit = new Criteria(Column.getColumn(LYNC_POOLS_TABLE, "SERVER_NAME"), (Object)poolName, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn(LYNC_POOLS_TABLE, "Fqdn"), (Object)poolName, QueryConstants.EQUAL));
            Table table = Table.getTable(LYNC_POOLS_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn(LYNC_POOLS_TABLE, "*"));
            selectQuery.setCriteria(crit);
            dataObj = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObj.isEmpty()){
            	props = new Properties();
            	row = dataObj.getFirstRow(LYNC_POOLS_TABLE);
            	props.put("SERVER_NAME", (String)row.get("SERVER_NAME"));
            	props.put("FQDN", (String)row.get("Fqdn"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
		return(props);
	}

	/**
	 * Loads every pool row from all forests and compares Fqdn with an exact, case-sensitive
	 * equals; the sort does not change the answer. A null FQDN throws inside the loop and ends up
	 * as false.
	 */
	static public Boolean isLyncServer(String FQDN)
	{
		try {
			Table table = Table.getTable(LYNC_POOLS_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn(LYNC_POOLS_TABLE, "*"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(LYNC_POOLS_TABLE, "SERVER_NAME"), true));
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObj.getRows(LYNC_POOLS_TABLE);
			while(it.hasNext()){
				Row r = (Row)(it.next());
				String distinguishedName = (String)(r.get("Fqdn"));
				if(FQDN.equals(distinguishedName))
					return(true);
			}
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
		return(false);
	}
}
