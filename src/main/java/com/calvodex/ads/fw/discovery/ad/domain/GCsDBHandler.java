/*
 * Stores and reads the global catalog server names of a forest in the ADSGCConfiguration table.
 * addDetails writes one row per name in GC_LIST under FOREST_ID, and deleteDetails removes every
 * row for that forest. The read methods look up the forest by domain name and return its rows,
 * wrapped under "GCs" in the Properties form.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class GCsDBHandler implements ADDiscoveryDBInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public GCsDBHandler() {
    }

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
        // When GC_LIST is empty no rows were added, so the persistence add is skipped.
        if (!dataObj.isEmpty()) {
            CommonUtil.getPersistence().add(dataObj);
        }
    }

    public void deleteDetails(Properties prop) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ADSGCConfiguration", "FOREST_ID"), (Long) prop.get("FOREST_ID"), QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(c);
    }

    public Properties getDetails(String domainName) throws Exception {
        // Returns the domain credential values, not the stored GC rows.
        return ADSDomainHandler.getDomainCredentialValues(domainName);
    }

    public ArrayList getModuleValuesList(String domainName) throws Exception {
        ArrayList resultList = new ArrayList();
        Long forestId = ADSDomainHandler.getForestId(domainName);
        Criteria c = new Criteria(Column.getColumn("ADSGCConfiguration", "FOREST_ID"), forestId, QueryConstants.EQUAL);
        resultList = ADSDomainHandler.getList("ADSGCConfiguration", c);
        return resultList;
    }

    public Properties getModuleValuesProp(String domainName) throws Exception {
        Properties prop = new Properties();
        prop.put("GCs", getModuleValuesList(domainName));
        return prop;
    }
}
