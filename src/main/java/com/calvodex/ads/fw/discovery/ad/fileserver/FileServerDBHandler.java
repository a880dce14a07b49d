/*
 * Stores and reads back discovered file server computers for a domain in the ADSFileServers table.
 * addDetails maps each search result, an attribute-name-to-value-list Properties, to a row tagged
 * with DOMAIN_NAME and adds the batch in one persistence call. deleteDetails and
 * getModuleValuesList select by DOMAIN_NAME. getModuleValuesProp wraps the list under
 * FILE_SERVERS, the same key addDetails reads.
 */
package com.calvodex.ads.fw.discovery.ad.fileserver;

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

public class FileServerDBHandler implements ADDiscoveryDBInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public FileServerDBHandler() {
    }

    @Override
    public void addDetails(Properties prop) throws Exception {
        // Parallel arrays: attributes[j] fills columns[j], e.g. dNSHostName goes to DNS_NAME, so
        // their length and order must stay in step.
        String[] columns = {"NAME", "OBJECT_GUID", "DNS_NAME", "OBJECT_CLASS"};
        String[] attributes = {"name", "objectGUID", "dNSHostName", "objectClass"};
        String domainName = prop.getProperty("DOMAIN_NAME");

        // A missing FILE_SERVERS entry leaves l null and the loop throws before anything is added.
        ArrayList l = (ArrayList) prop.get("FILE_SERVERS");

        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

        for (int i = 0; i < l.size(); i++) {
            Properties p = (Properties) l.get(i);
            Row r = new Row("ADSFileServers");
            // Using attributes array and columns array
            for (int j = 0; j < columns.length; j++) {
                r.set(columns[j], getString((ArrayList) p.get(attributes[j])));
            }
            r.set("DOMAIN_NAME", domainName);
            dataObj.addRow(r);
        }
        // Every row of the batch goes in through this single add call.
        CommonUtil.getPersistence().add(dataObj);
    }

    private String getString(ArrayList l) {
        // Absent or empty attributes become "-"; multi-valued ones keep only the last value, e.g.
        // objectClass [top, person, organizationalPerson, user, computer] gives "computer".
        String s = "-";
        if (l != null && l.size() > 0) {
            s = (String) l.get(l.size() - 1);
        }
        return s;
    }

    @Override
    public void deleteDetails(Properties prop) throws Exception {
        // Removes the rows selected by a criteria on DOMAIN_NAME; discovery calls this before a
        // fresh load when asked to delete and update.
        Criteria c = new Criteria(Column.getColumn("ADSFileServers", "DOMAIN_NAME"), (String) prop.get("DOMAIN_NAME"), 0);
        CommonUtil.getPersistence().delete(c);
    }

    @Override
    public Properties getDetails(String domainName) throws Exception {
        return ADSDomainHandler.getDomainCredentialValues(domainName);
    }

    @Override
    public ArrayList getModuleValuesList(String domainName) throws Exception {
        ArrayList resultList = new ArrayList();
        Criteria c = new Criteria(Column.getColumn("ADSFileServers", "DOMAIN_NAME"), domainName, 0);
        // The empty list built above is discarded in favour of the query result.
        resultList = ADSDomainHandler.getList("ADSFileServers", c);
        return resultList;
    }

    @Override
    public Properties getModuleValuesProp(String domainName) throws Exception {
        Properties prop = new Properties();
        prop.put("FILE_SERVERS", getModuleValuesList(domainName));
        return prop;
    }
}
