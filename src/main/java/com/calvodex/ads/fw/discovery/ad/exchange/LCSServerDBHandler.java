/*
 * Persists LCS pool service records in ADSLCSServers and reads them back. Rows are keyed by
 * FOREST_ID rather than by domain name, so deletes and lookups work per forest.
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

public class LCSServerDBHandler implements ADDiscoveryDBInterface{
	private static Logger logger=Logger.getLogger("ADSLogger");
	public void addDetails(Properties prop) throws Exception{
		String columns[]={"FOREST_ID","SERVER_NAME","SERVER_DISTINGUISHED_NAME","POOL_VERSION","DNS_HOST_NAME"};
		
		// Expects LCS_SERVERS to hold a list of maps carrying the five listed columns.
		// LCSServerNativeImpl calls this only with a non-empty list.
		ArrayList lcsServerList=(ArrayList)prop.get("LCS_SERVERS");
		DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
		for(int i=0;i<lcsServerList.size();i++){
			Properties p=(Properties)lcsServerList.get(i);
			Row r=new Row("ADSLCSServers");
			for(int j=0;j<columns.length;j++){
				r.set(columns[j],p.get(columns[j]));
			}
			dataObj.addRow(r);
		}
				
		CommonUtil.getPersistence().add(dataObj);
	}
	
	public void deleteDetails(Properties prop) throws Exception{
		// Removes every LCS row of the forest given by FOREST_ID in one call.
		Criteria c=new Criteria(Column.getColumn("ADSLCSServers","FOREST_ID"),(Long)prop.get("FOREST_ID"),0);
		CommonUtil.getPersistence().delete(c);
	}
	
	public Properties getDetails(String domainName) throws Exception{
		return ADSDomainHandler.getDomainCredentialValues(domainName);		
	}
	
	public ArrayList getModuleValuesList(String domainName) throws Exception{
		ArrayList resultList=new ArrayList();
		// The domain name is first resolved to its forest id, and the rows are then selected by
		// that id.
		Long forestId=ADSDomainHandler.getForestId(domainName);
		Criteria c=new Criteria(Column.getColumn("ADSLCSServers","FOREST_ID"),forestId,0);
		resultList=ADSDomainHandler.getList("ADSLCSServers",c);
		return resultList;
	}
	
	public Properties getModuleValuesProp(String domainName) throws Exception{
		Properties prop=new Properties();
		prop.put("LCS_SERVERS",getModuleValuesList(domainName));
		return prop;
	}

	
}
