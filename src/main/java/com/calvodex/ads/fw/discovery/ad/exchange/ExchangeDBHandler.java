/*
 * Stores discovered Exchange data for one domain in persistence tables and reads it back into
 * nested Properties. addDetails turns the incoming maps into rows: admin groups, their servers,
 * the servers' mailbox stores, seven kinds of policy and offline address lists. All of these rows
 * are written in one data object. deleteDetails removes rows by DOMAIN_NAME. getModuleValuesProp
 * rebuilds the admin group, server and store tree through a joined query and adds one flat list
 * per policy table. The write side and the read side use some different keys for the same data.
 */
package com.calvodex.ads.fw.discovery.ad.exchange;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class ExchangeDBHandler implements ADDiscoveryDBInterface{
	private static Logger logger=Logger.getLogger("ADSLogger");
	/**
	 * Builds one shared data object from three passes: server tree, policies, then offline address
	 * lists. It is written in a single add call, so nothing from this discovery is stored before
	 * every row has been built.
	 */
	public void addDetails(Properties prop) throws Exception {
		DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
		addExchServerDetails(prop,dataObj);
		addPolicyDetails(prop,dataObj);
		addExchOfflineAddress(prop,dataObj);
		
		
		// If the incoming Properties held none of the expected keys, no rows were added, and the
		// add call is skipped.
		if(!dataObj.isEmpty()){
			CommonUtil.getPersistence().add(dataObj);
		}
	}
	private void addExchServerDetails(Properties prop,DataObject dataObj) throws Exception{
		
		// Only the listed keys are copied from each admin group and server map. Any other entries,
		// such as the nested server or store lists, are not set as columns on these rows.
		String adminGrpColumns[]={"DOMAIN_NAME","ADMIN_GROUP_NAME","ADMIN_GROUP_DN","ADMIN_GRP_LEGACYDN"};
		String serverColumns[]={"DOMAIN_NAME","SERVER_NAME","SERVER_DISTINGUISHED_NAME","LEGACY_EXCHANGE_DN","VERSION","EXCH_TYPE"};
		
		if(prop.get("EXCH_ADMIN_GROUPS")!=null){
			ArrayList adminGrpList=(ArrayList)prop.get("EXCH_ADMIN_GROUPS");
			for(int i=0;i<adminGrpList.size();i++){
				Properties adminGrp=(Properties)adminGrpList.get(i);
				
				Row r=new Row("ADSExchAdminGroups");	
				for(int j=0;j<adminGrpColumns.length;j++){
					r.set(adminGrpColumns[j],adminGrp.get(adminGrpColumns[j]));
				}
				dataObj.addRow(r);
				
				
				// Servers are nested inside each admin group map under EXCH_SERVERS. A group
				// without that key still gets its own row.
				if(adminGrp.get("EXCH_SERVERS")!=null){
					ArrayList serverList=(ArrayList)adminGrp.get("EXCH_SERVERS");
									
					for(int m=0;m<serverList.size();m++){
						Properties server=(Properties)serverList.get(m);
						
						
						Row r1=new Row("ADSExchangeServers");
						// DOMAIN_EXCH_ADMIN_GRP_ID is not among the copied group columns, so this
						// takes whatever value the new group Row itself holds for it. That value
						// links the server row to its group before either row is stored. Store
						// rows are linked to their server row the same way.
						r1.set("DOMAIN_EXCH_ADMIN_GRP_ID",r.get("DOMAIN_EXCH_ADMIN_GRP_ID"));
						for(int n=0;n<serverColumns.length;n++){
							r1.set(serverColumns[n],server.get(serverColumns[n]));
						}
						// CONNECTION_URI is set only when present, unlike the fixed columns, which
						// are set even when their value is null.
						if(server.get("CONNECTION_URI")!=null){
							r1.set("CONNECTION_URI",server.get("CONNECTION_URI"));
						}
						
						dataObj.addRow(r1);
						
						
						
						if(server.get("MAIL_BOX_STORES")!=null){
							ArrayList mailBoxStoreList=(ArrayList)server.get("MAIL_BOX_STORES");
								
							for(int k=0;k<mailBoxStoreList.size();k++){
								Properties mailBoxStore=(Properties)mailBoxStoreList.get(k);
									
								Row r2=new Row("ADSMailBoxStores");
								r2.set("DOMAIN_EXCHANGE_SERVER_ID",r1.get("DOMAIN_EXCHANGE_SERVER_ID"));
								r2.set("STORE_NAME",mailBoxStore.get("STORE_NAME"));
								r2.set("STORE_DISTINGUISHED_NAME",mailBoxStore.get("STORE_DISTINGUISHED_NAME"));
								r2.set("STORE_GUID",mailBoxStore.get("STORE_GUID"));
								r2.set("CANONICAL_NAME",mailBoxStore.get("CANONICAL_NAME"));
								r2.set("STORE_EMAIL",mailBoxStore.get("STORE_EMAIL"));
								r2.set("EDB_PATH",mailBoxStore.get("EDB_PATH"));
								r2.set("STM_PATH",mailBoxStore.get("STM_PATH"));
								r2.set("STORAGE_QUOTA_LIMIT",mailBoxStore.get("STORAGE_QUOTA_LIMIT"));
								r2.set("HARD_QUOTA_LIMIT",mailBoxStore.get("HARD_QUOTA_LIMIT"));
									
								dataObj.addRow(r2);
							}
						}
					}
				}
			}
		}
	}
	private void addPolicyDetails(Properties prop,DataObject dataObj) throws Exception{
		// The two arrays are paired by index: policies[k] names the input key whose list fills
		// table tableNames[k]. For example, the list under EXCH_RBAC becomes ADSExchRBACPolicy
		// rows. Both arrays must stay the same length and order.
		String policies[]={"EXCH_RETENSION","EXCH_RBAC","EXCH_OWA_MAIL","EXCH_SHARING","EXCH_ACTIVE_SYNC","EXCH_UM_RECIPIENT","EXCH_UM_DAIL_PLAN"};
		String tableNames[]={"ADSExchRetensionPolicy","ADSExchRBACPolicy","ADSExchOWAMailboxPolicy","ADSExchSharingPolicy","ADSExchActiveSyncPolicy","ADSExchUMRecipientPolicy","ADSExchUMDialPlan"};
		for(int k=0;k<policies.length;k++){
			if(prop.get(policies[k])!=null){
				ArrayList list=(ArrayList)prop.get(policies[k]);
				for(int i=0;i<list.size();i++){
					Properties p=(Properties)list.get(i);
					dataObj.addRow(getRowOfTable(p,tableNames[k]));
				}
			}
		}
	}
	
	private void addExchOfflineAddress(Properties prop,DataObject dataObj) throws Exception{
		
		if(prop.get("EXCH_OFFLINE_ADDR")!=null){
			ArrayList list=(ArrayList)prop.get("EXCH_OFFLINE_ADDR");
			for(int i=0;i<list.size();i++){
				Properties p=(Properties)list.get(i);
				dataObj.addRow(getRowOfTable(p,"ADSExchOfflineAddress"));
		    }
		}
	}

	/**
	 * Copies every key of the map as a column name. The maps given to it must therefore contain
	 * only names of columns of tableName.
	 */
	private Row getRowOfTable(Properties p,String tableName){
		Row row=new Row(tableName);
		Enumeration enumeration=p.keys();
		while(enumeration.hasMoreElements()){
			String key=(String)enumeration.nextElement();
			row.set(key,p.get(key));
		}
		return row;
	}
	
	public void deleteDetails(Properties prop) throws Exception {
				
		// Deletes by DOMAIN_NAME only in these tables, using the DOMAIN_NAME value from the given
		// Properties.
		String tableNames[]={"ADSExchAdminGroups","ADSExchRetensionPolicy","ADSExchRBACPolicy","ADSExchOWAMailboxPolicy","ADSExchSharingPolicy","ADSExchActiveSyncPolicy","ADSExchUMRecipientPolicy","ADSExchUMDialPlan","ADSExchOfflineAddress"};
		Criteria c;
		for(int i=0;i<tableNames.length;i++){
			c=new Criteria(Column.getColumn(tableNames[i],"DOMAIN_NAME"),(String)prop.get("DOMAIN_NAME"),0);
			CommonUtil.getPersistence().delete(c);
		}
		
	}

	public Properties getDetails(String domainName) throws Exception {
		return ADSDomainHandler.getDomainCredentialValues(domainName);	
	}
	
	/**
	 * Always returns a one-element list that wraps the single Properties built by
	 * getModuleValuesProp.
	 */
	public ArrayList getModuleValuesList(String domainName) throws Exception {
		ArrayList list=new ArrayList();
		list.add(getModuleValuesProp(domainName));
		return list;
	}

	public Properties getModuleValuesProp(String domainName) throws Exception {
		Properties resultProp=new Properties();
		
		ArrayList exchAdminGrps=new ArrayList();
		SelectQuery query=new SelectQueryImpl(Table.getTable("ADSExchAdminGroups"));
		
		List colList=new ArrayList();
		colList.add(Column.getColumn("ADSExchAdminGroups","*"));
		colList.add(Column.getColumn("ADSExchangeServers","*"));
		colList.add(Column.getColumn("ADSMailBoxStores","*"));
		query.addSelectColumns(colList);
		
		Criteria criteria=new Criteria(Column.getColumn("ADSExchAdminGroups","DOMAIN_NAME"),domainName,0);
		query.setCriteria(criteria);
		
		// Two joins bring in servers by admin group id and stores by server id, so a single query
		// fetches the group, server and store rows for the domain.
		Join join1=new Join("ADSExchAdminGroups","ADSExchangeServers",new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"},new String[]{"DOMAIN_EXCH_ADMIN_GRP_ID"},1);
		query.addJoin(join1);
		
		Join join2=new Join("ADSExchangeServers","ADSMailBoxStores",new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},new String[]{"DOMAIN_EXCHANGE_SERVER_ID"},1);
		query.addJoin(join2);
		
		
		DataObject dataObj=CommonUtil.getPersistence().get(query);
		
		
		if(!dataObj.isEmpty()){
			
			
			Iterator it=dataObj.getRows("ADSExchAdminGroups");
			while(it.hasNext()){
				Row r=(Row)it.next();
				List columns=r.getColumns();
				Properties p=new Properties();
				for(int i=0;i<columns.size();i++){
					String columnName=(String)columns.get(i); 
					// Properties is a Hashtable and rejects null values, so null columns are left
					// out rather than put. Callers must treat a missing key as a null column.
					if(r.get(columnName)!=null){
					   p.put(columnName,r.get(columnName));
					}
				}
				Long adminGroupId=(Long)r.get("DOMAIN_EXCH_ADMIN_GRP_ID");
				
				
				ArrayList exchServers=new ArrayList();
				Criteria crit=new Criteria(Column.getColumn("ADSExchangeServers","DOMAIN_EXCH_ADMIN_GRP_ID"),adminGroupId,0);
				// Filters the server rows already held in the fetched data object down to those of
				// the current group. No new query is run here.
				Iterator it1 =dataObj.getRows("ADSExchangeServers",crit);
				while(it1.hasNext()){
					Row r1=(Row)it1.next();
					List columns1=r1.getColumns();
					Properties p1=new Properties();
					for(int i=0;i<columns1.size();i++){
						String columnName=(String)columns1.get(i); 
					    if(r1.get(columnName)!=null){
					      p1.put(columnName,r1.get(columnName));
					    }
					}
					Long exchServerId=(Long)r1.get("DOMAIN_EXCHANGE_SERVER_ID");
					Criteria crit1=new Criteria(Column.getColumn("ADSMailBoxStores","DOMAIN_EXCHANGE_SERVER_ID"),exchServerId,0);
					// Stores are read with a separate getList call per server rather than from the
					// joined data object.
					p1.put("MAIL_BOX_STORES",ADSDomainHandler.getList("ADSMailBoxStores",crit1));
					exchServers.add(p1);
				}
				
				// Group maps carry their servers under EXCHANGE_SERVERS. For example, one group
				// with two servers yields a list of one map, holding a two-element
				// EXCHANGE_SERVERS list, each entry with its own MAIL_BOX_STORES.
				p.put("EXCHANGE_SERVERS",exchServers);
				exchAdminGrps.add(p);
			}
			// When the query returns no rows, EXCH_ADMIN_GROUPS is absent from the result rather
			// than mapped to an empty list.
			resultProp.put("EXCH_ADMIN_GROUPS",exchAdminGrps);
		}
		
		
		
		// Paired by index like the arrays in addPolicyDetails, with offline address lists added as
		// an eighth entry. Every key is put, even when getList finds no rows.
		String tableNames[]={"ADSExchRetensionPolicy","ADSExchRBACPolicy","ADSExchOWAMailboxPolicy","ADSExchSharingPolicy","ADSExchActiveSyncPolicy","ADSExchUMRecipientPolicy","ADSExchUMDialPlan","ADSExchOfflineAddress"};
		String keys[]={"EXCH_RETENSION","EXCH_RBAC","EXCH_OWA_MAIL","EXCH_SHARING","EXCH_ACTIVE_SYNC","EXCH_UM_RECIPIENT","EXCH_UM_DAIL_PLAN","EXCH_OFFLINE_ADDR"};
		
		for(int i=0;i<tableNames.length;i++){
			criteria=new Criteria(Column.getColumn(tableNames[i],"DOMAIN_NAME"),domainName,0);
			resultProp.put(keys[i],ADSDomainHandler.getList(tableNames[i],criteria));
		}
		
		return resultProp;
	}
}
