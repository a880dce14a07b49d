/*
 * Stores and reads a forest's GC names in ADSGCConfiguration, one row per name keyed by FOREST_ID.
 * addDetails expects GC_LIST and FOREST_ID in the Properties. deleteDetails clears every row of
 * that forest, and the read methods resolve the forest from a domain name.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class GCsDBHandler implements ADDiscoveryDBInterface {
    
    private static Logger logger = Logger.getLogger("ADSLogger");
    

    public void addDetails(Properties prop) throws Exception {
	ArrayList gcList = (ArrayList) prop.get("GC_LIST");
	Long forestId = (Long) prop.get("FOREST_ID");
	DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
	for (int i = 0; i < gcList.size(); i++) {
	    Row r = new Row("ADSGCConfiguration");
	    r.set("FOREST_ID", forestId);
	    r.set("GC_NAME", gcList.get(i));
	    dataObj.addRow(r);
	}
	// An empty GC_LIST yields no rows, so nothing is written.
	if (!dataObj.isEmpty()) {
	    CommonUtil.getPersistence().add(dataObj);
	}
    }

    public void deleteDetails(Properties prop) throws Exception {
	Criteria c = new Criteria(Column.getColumn("ADSGCConfiguration",
		"FOREST_ID"), (Long) prop.get("FOREST_ID"), 0);
	CommonUtil.getPersistence().delete(c);
    }

    public Properties getDetails(String domainName) throws Exception {
	// These are the values ADSDomainHandler stores for the domain; ADDiscoveryModuleHandler merges
	// them over the domain details before calling the native class.
	return ADSDomainHandler.getDomainCredentialValues(domainName);
    }

    public ArrayList getModuleValuesList(String domainName) throws Exception {
	ArrayList resultList = new ArrayList();
	Long forestId = ADSDomainHandler.getForestId(domainName);
	Criteria c = new Criteria(Column.getColumn("ADSGCConfiguration",
		"FOREST_ID"), forestId, 0);
	resultList = ADSDomainHandler.getList("ADSGCConfiguration", c);
	return resultList;
    }

    public Properties getModuleValuesProp(String domainName) throws Exception {
	Properties prop = new Properties();
	// The rows are returned under the single key "GCs".
	prop.put("GCs", getModuleValuesList(domainName));
	return prop;
    }
}
