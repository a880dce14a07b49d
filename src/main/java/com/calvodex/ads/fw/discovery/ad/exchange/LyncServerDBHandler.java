/*
 * Stores and reads Lync discovery data keyed by forest. addDetails collects pool rows from
 * POOL_NAMES and policy rows from POLICY_LIST into one data object and writes it only when at
 * least one row was added. deleteDetails clears both tables for a forest, and getModuleValuesProp
 * maps a domain to its forest and reads both tables back. getDetails returns the domain's
 * credential values extended with Lync lookup lists.
 */
package com.calvodex.ads.fw.discovery.ad.exchange;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stores Lync pools and policies for a forest; items whose IsSuccess is not "true" are skipped.
 */
public class LyncServerDBHandler implements ADDiscoveryDBInterface{
	private static Logger logger=Logger.getLogger("ADSLogger");
	public void addDetails(Properties prop) throws Exception{
		// Read once and copied into every pool and policy row, so all rows of one call share this
		// forest.
		Long forestID=(Long)prop.get("FOREST_ID");
		DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
		
		if(prop.get("POOL_NAMES")!=null){
			ArrayList poolNames=(ArrayList)prop.get("POOL_NAMES");
			for(int i=0;i<poolNames.size();i++){
				Properties p=(Properties)poolNames.get(i);
				// IsSuccess must be present on every item, otherwise equals is called on null.
				String IsSuccess=p.getProperty("IsSuccess");
				if(IsSuccess.equals("true")){
					// The pool's Identity is stored as SERVER_NAME; Site and Fqdn go into columns
					// of the same names.
					Row row=new Row("ADSLyncServers");
					row.set("SERVER_NAME",p.getProperty("Identity"));
					row.set("Site",p.getProperty("Site"));
					row.set("Fqdn",p.getProperty("Fqdn"));
					row.set("FOREST_ID",forestID);
					dataObj.addRow(row);	
				}
			}
		}	
			
		if(prop.get("POLICY_LIST")!=null){
			ArrayList policyList=(ArrayList)prop.get("POLICY_LIST");
			for(int i=0;i<policyList.size();i++){
				Properties p=(Properties)policyList.get(i);
				String IsSuccess=p.getProperty("IsSuccess");
				// Same rule as for pools: a missing IsSuccess throws, and a value such as "True"
				// is skipped because equals is case-sensitive.
				if(IsSuccess.equals("true")){
					Row row=new Row("ADSLyncPolicies");
					row.set("POLICY_TYPE",p.getProperty("POLICY_TYPE"));
					row.set("POLICY_NAME",p.getProperty("POLICY_NAME"));
					row.set("FOREST_ID",forestID);
					dataObj.addRow(row);
				}
			}
		}
		// No add call when neither list produced a row, for example when every item failed.
		if(!dataObj.isEmpty()){
			CommonUtil.getPersistence().add(dataObj);
		}
	}
	
	/**
	 * Both tables are cleared for the same forest before a fresh discovery.
	 */
	public void deleteDetails(Properties prop) throws Exception{
		Criteria c=new Criteria(Column.getColumn("ADSLyncServers","FOREST_ID"),(Long)prop.get("FOREST_ID"),0);
		CommonUtil.getPersistence().delete(c);
		
		c=new Criteria(Column.getColumn("ADSLyncPolicies","FOREST_ID"),(Long)prop.get("FOREST_ID"),0);
		CommonUtil.getPersistence().delete(c);
	}
	
	public Properties getDetails(String domainName) throws Exception{
		Properties prop=new Properties();
		// The empty Properties created above is replaced by the returned object, so the puts below
		// go into it; the DNS name lookup reads FOREST_ID from these values.
		prop=ADSDomainHandler.getDomainCredentialValues(domainName);
		// Adds the stored Lync DNS names for the domain's forest and the policy info list to the
		// credential values.
		prop.put("LCS_DNS_NAMES_LIST",ADSDomainHandler.getLyncDNSNames((Long)prop.get("FOREST_ID")));
		prop.put("LYNC_POLICY_INFO_LIST",ADSDomainHandler.getLyncPolicyInfoList());
		return prop;
	}

	public ArrayList getModuleValuesList(String domainName) throws Exception{
		ArrayList list=new ArrayList();
		// Wraps the single Properties from getModuleValuesProp in a one-element list.
		list.add(getModuleValuesProp(domainName));
		return list;
	}
	
	public Properties getModuleValuesProp(String domainName) throws Exception{
		Properties resultProp=new Properties();
		
		// All domains of one forest return the same rows, stored under LYNC_SERVERS and
		// LYNC_POLICIES rather than the POOL_NAMES and POLICY_LIST keys that addDetails reads.
		Long forestId=ADSDomainHandler.getForestId(domainName);
		Criteria c=new Criteria(Column.getColumn("ADSLyncServers","FOREST_ID"),forestId,0);
		resultProp.put("LYNC_SERVERS",ADSDomainHandler.getList("ADSLyncServers",c));
		
		
		c=new Criteria(Column.getColumn("ADSLyncPolicies","FOREST_ID"),forestId,0);
		resultProp.put("LYNC_POLICIES",ADSDomainHandler.getList("ADSLyncPolicies",c));
		
		return resultProp;
		
	}
}
