/*
 * Persists and reads back mailbox-like directory objects for a domain in the ADSMailBoxObjects
 * table. addDetails turns each search result, a Properties mapping attribute name to a value list,
 * into one row tagged with DOMAIN_NAME, and writes the whole batch in one persistence call.
 * deleteDetails and getModuleValuesList select rows by DOMAIN_NAME. getModuleValuesProp wraps that
 * list under MAILBOX_OBJECTS.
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

public class MailBoxObjectDBHandler implements ADDiscoveryDBInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void addDetails(Properties prop) throws Exception {
        // columns and attributes are parallel: attributes[j] fills columns[j], e.g. samAccountName
        // goes to LOGON_NAME, so both arrays must keep the same length and order.
        String[] columns = {"NAME", "DISTINGUISHED_NAME", "LOGON_NAME", "EMAIL_ADDRESS", "OBJECT_CLASS", "HOME_MDB", "OBJECT_GUID", "RECIPIENT_TYPE", "ALIAS_NAME", "CANONICAL_NAME", "UPN", "DISPLAY_NAME", "LEGACY_EXCHANGE_DN", "USER_ACCOUNT_CONTROL", "MBX_POLICY_LINK", "AUDIT_LOGGING_STATUS"};
        String[] attributes = {"name", "distinguishedName", "samAccountName", "mail", "objectClass", "homeMDB", "objectGUID", "msExchRecipientTypeDetails", "mailNickname", "canonicalName", "userPrincipalName", "displayName", "legacyExchangeDN", "userAccountControl", "msExchMobileMailboxPolicyLink", "msExchMailboxAuditEnable"};
        String domainName = prop.getProperty("DOMAIN_NAME");

        // Each element is expected to be a Properties whose values are ArrayLists; a missing
        // MAIL_BOX_OBJS entry leaves l null and the loop throws before anything is added.
        ArrayList l = (ArrayList) prop.get("MAIL_BOX_OBJS");

        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

        for (int i = 0; i < l.size(); i++) {
            Properties p = (Properties) l.get(i);
            Row r = new Row("ADSMailBoxObjects");
            // Using attributes array and columns array
            for (int j = 0; j < columns.length; j++) {
                r.set(columns[j], getString((ArrayList) p.get(attributes[j])));
            }
            // FOLDER receives the same distinguished name text as DISTINGUISHED_NAME.
            r.set("FOLDER", getString((ArrayList) p.get("distinguishedName")));
            r.set("DOMAIN_NAME", domainName);
            dataObj.addRow(r);
        }
        // One add call covers every row of this batch.
        CommonUtil.getPersistence().add(dataObj);
    }

    private String getString(ArrayList l) {
        // "-" stands in for an absent or empty attribute; for multi-valued attributes the last
        // value wins, e.g. objectClass [top, person, organizationalPerson, user] yields "user".
        String s = "-";
        if (l != null && l.size() > 0) {
            s = (String) l.get(l.size() - 1);
        }
        return s;
    }

    @Override
    public void deleteDetails(Properties prop) throws Exception {
        // Deletes the rows selected by a criteria on DOMAIN_NAME, using the same DOMAIN_NAME key
        // that addDetails reads.
        Criteria c = new Criteria(Column.getColumn("ADSMailBoxObjects", "DOMAIN_NAME"), (String) prop.get("DOMAIN_NAME"), 0);
        CommonUtil.getPersistence().delete(c);
    }

    @Override
    public Properties getDetails(String domainName) throws Exception {
        return ADSDomainHandler.getDomainCredentialValues(domainName);
    }

    @Override
    public ArrayList getModuleValuesList(String domainName) throws Exception {
        ArrayList resultList = new ArrayList();
        Criteria c = new Criteria(Column.getColumn("ADSMailBoxObjects", "DOMAIN_NAME"), domainName, 0);
        // The empty list created above is replaced by the query result.
        resultList = ADSDomainHandler.getList("ADSMailBoxObjects", c);
        return resultList;
    }

    @Override
    public Properties getModuleValuesProp(String domainName) throws Exception {
        Properties prop = new Properties();
        prop.put("MAILBOX_OBJECTS", getModuleValuesList(domainName));
        return prop;
    }
}
