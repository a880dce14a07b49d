/*
 * Caches a map from policy distinguished name to policy name, read from five policy tables when
 * the singleton is built. getPolicyName looks a name up and, on a miss, reloads every table once
 * before falling back to the distinguished name itself. Each reload builds a new map and then
 * swaps it into a volatile field, so readers see either the old map or the finished new one.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;

public class ExchangePoliciesHandler {


	private static ExchangePoliciesHandler exchHandler = null;
	private volatile HashMap policyDetails = null;
	
	public static ExchangePoliciesHandler getInstance () {
		if(exchHandler == null) {
			synchronized(ExchangePoliciesHandler.class) {
				if(exchHandler == null) {
					exchHandler = new ExchangePoliciesHandler();
				}
			}
		}
		return exchHandler;	
	}
	
	private ExchangePoliciesHandler(){
		setPolicyDetails();
		System.out.println("ExchangePoliciesHandler initialized..");		
	}
	/**
	 * A distinguished name found in two tables keeps the later table's name. If a query throws,
	 * the tables after it are skipped and the partly filled map still replaces the old one.
	 */
	public void setPolicyDetails() {
		HashMap newDetails = new HashMap();
		String tableNameArray[]	= {"ADSMExchSharingPolicy","ADSMExchRBACPolicy","ADSMExchRetensionPolicy","ADSMExchUMRecipientPolicy","ADSMExchActiveSyncPolicy"};
		try{
			for(String tableName : tableNameArray){
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				query.addSelectColumn(Column.getColumn(tableName,"*"));
				DataObject dataObj=CommonUtil.getPersistence().get(query);

				Iterator it = dataObj.getRows(tableName);
				while(it.hasNext()){
					Row r = (Row)it.next();
					String policyDN = (String) r.get("POLICY_DISTINGUISHED_NAME");
					String policyName = (String) r.get("POLICY_NAME");
					newDetails.put(policyDN,policyName);
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}		
		policyDetails = newDetails;
	}
	
	/**
	 * Each miss re-reads all five tables; e.g. "CN=X" missing both before and after the reload
	 * returns "CN=X". If the map is null, the key comes back unchanged.
	 */
	public String getPolicyName(String key){
		String val = key;
		try{
			if(policyDetails != null){
				val = (String)policyDetails.get(key);
				if(val==null){
					setPolicyDetails();
					val = (String)policyDetails.get(key);
					if(val==null){
						val=key;
					}				
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return val;
	}
}
