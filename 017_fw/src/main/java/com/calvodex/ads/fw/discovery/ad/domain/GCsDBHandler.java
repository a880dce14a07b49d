/*
 * Persists and reads the global catalog server names of a forest in the ADSGCConfiguration table.
 * addDetails writes one row per name under the forest id, deleteDetails removes the forest's rows,
 * and the read methods return them as a list or wrapped under the key GCs.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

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

public class GCsDBHandler implements ADDiscoveryDBInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public void addDetails(Properties prop) throws Exception
    {
		ArrayList gcList = (ArrayList)prop.get("GC_LIST");
    	Long forestId = (Long)prop.get("FOREST_ID");
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		// GC_LIST and FOREST_ID must be present; an empty list builds no rows and the empty check
		// below skips the write.
		for(int i=0; i<gcList.size(); i++)
    	{
			Row r = new Row("ADSGCConfiguration");
    		r.set("FOREST_ID", forestId);
    		r.set("GC_NAME", gcList.get(i));
    		dataObj.addRow(r);
    	}
    	if(!dataObj.isEmpty())
    	{
    		CommonUtil.getPersistence().add(dataObj);
    	}
    }
    
    public void deleteDetails(Properties prop) throws Exception
    {
    	// Removes the GC rows selected for the given forest, so a later addDetails replaces rather
    	// than appends.
    	Criteria c = new Criteria(Column.getColumn("ADSGCConfiguration", "FOREST_ID"), (Long)prop.get("FOREST_ID"), 0);
    	CommonUtil.getPersistence().delete(c);
    }
    
    public Properties getDetails(String domainName) throws Exception
    {
    	return ADSDomainHandler.getDomainCredentialValues(domainName);
    }
    
    public ArrayList getModuleValuesList(String domainName) throws Exception
    {
    	ArrayList resultList = new ArrayList();
    	// The domain is resolved to its forest id, so domains of one forest share the same GC
    	// rows.
    	Long forestId = ADSDomainHandler.getForestId(domainName);
    	Criteria c = new Criteria(Column.getColumn("ADSGCConfiguration", "FOREST_ID"), forestId, 0);
        resultList = ADSDomainHandler.getList("ADSGCConfiguration", c);
        return resultList;
    }
    
    public Properties getModuleValuesProp(String domainName) throws Exception
    {
    	Properties prop = new Properties();
    	prop.put("GCs", getModuleValuesList(domainName));
    	return prop;
    }
}
