/*
 * Persists domain password and lockout policies, and password settings objects, keyed by domain
 * name. addDetails writes one ADSDomainPolicies row from the two policy maps and, when PSO_LIST is
 * present, one ADSDomainPSObjects row per object. deleteDetails clears both tables for the domain,
 * and getModuleValuesProp reads both back under the keys LYNC_SERVERS and LYNC_POLICIES.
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

public class PolicyDBHandler implements ADDiscoveryDBInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public PolicyDBHandler() {
    }

    public void addDetails(Properties prop) throws Exception {
        String domainName = prop.getProperty("DOMAIN_NAME");
        Properties pswdPolicy = (Properties) prop.get("PSWD_POLICY");
        Properties accountPolicy = (Properties) prop.get("ACCOUNT_POLICY");
        addPolicies(domainName, pswdPolicy, accountPolicy);
        if (prop.get("PSO_LIST") != null) {
            addPswdSettingObjects(domainName, (ArrayList) prop.get("PSO_LIST"));
        }
    }

    private void addPolicies(String domainName, Properties pswdPolicy, Properties accountPolicy) throws Exception {
        // The two arrays are parallel: policyNames[i] is stored in columnNames[i]. Each value is
        // taken from the password policy first and from the account policy only when the password
        // policy lacks it; for example, a lockoutThreshold missing from pswdPolicy is read from
        // accountPolicy.
        String policyNames[] = {"minPwdAge", "maxPwdAge", "minPwdlength", "pwdHistoryLength", "pwdProperties", "lockoutDuration", "lockoutThreshold"};
        String columnNames[] = {"MIN_PWD_AGE", "MAX_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_PROPS", "LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD"};
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("ADSDomainPolicies");
        boolean check = false;
        for (int i = 0; i < policyNames.length; i++) {
            String value = (String) pswdPolicy.get(policyNames[i]);
            if (value == null) {
                value = (String) accountPolicy.get(policyNames[i]);
            }
            if (value != null) {
                check = true;
                r.set(columnNames[i], value);
            }
        }
        r.set("DOMAIN_NAME", domainName);
        // The row is added only if at least one policy value was found, so a domain whose two maps
        // hold none of the names gets no row.
        if (check) {
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
        }
    }

    private void addPswdSettingObjects(String domainName, ArrayList psoList) throws Exception {
        // psoNames and psoColNames are parallel, and their order differs from addPolicies (maximum
        // age first), so each pair must stay aligned when either array is edited.
        String psoNames[] = {"msDS-MaximumPasswordAge", "msDS-MinimumPasswordAge", "msDS-MinimumPasswordLength", "msDS-PasswordHistoryLength", "msDS-PasswordComplexityEnabled",
            "msDS-LockoutDuration", "msDS-LockoutThreshold"};
        String psoColNames[] = {"MAX_PWD_AGE", "MIN_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_COMPLEXITY", "LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD"};
        if (psoList != null && psoList.size() != 0) {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < psoList.size(); i++) {
                Row r = new Row("ADSDomainPSObjects");
                r.set("DOMAIN_NAME", domainName);
                Properties pso = (Properties) psoList.get(i);
                // Each attribute is a list and only its first element is stored. A missing
                // attribute or an empty list throws before the single add below, so no PSO row
                // from the batch is added.
                r.set("PSO_NAME", ((ArrayList) pso.get("name")).get(0));
                r.set("PSO_DIS_NAME", ((ArrayList) pso.get("distinguishedName")).get(0));
                for (int j = 0; j < psoNames.length; j++) {
                    String value = (String) ((ArrayList) pso.get(psoNames[j])).get(0);
                    r.set(psoColNames[j], value);
                }
                dataObj.addRow(r);
            }
            CommonUtil.getPersistence().add(dataObj);
        }
    }

    public void deleteDetails(Properties prop) throws Exception {
        // Both tables are cleared by DOMAIN_NAME, the same key addDetails uses for its rows.
        Criteria c = new Criteria(Column.getColumn("ADSDomainPolicies", "DOMAIN_NAME"), (String) prop.get("DOMAIN_NAME"), QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(c);
        c = new Criteria(Column.getColumn("ADSDomainPSObjects", "DOMAIN_NAME"), (String) prop.get("DOMAIN_NAME"), QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(c);
    }

    public Properties getDetails(String domainName) throws Exception {
        return ADSDomainHandler.getDomainCredentialValues(domainName);
    }

    public ArrayList getModuleValuesList(String domainName) throws Exception {
        ArrayList list = new ArrayList();
        // Wraps the single Properties from getModuleValuesProp in a one-element list.
        list.add(getModuleValuesProp(domainName));
        return list;
    }

    public Properties getModuleValuesProp(String domainName) throws Exception {
        Properties resultProp = new Properties();
        ADSDomainHandler.getForestId(domainName);
        Criteria c = new Criteria(Column.getColumn("ADSDomainPolicies", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        resultProp.put("LYNC_SERVERS", ADSDomainHandler.getList("ADSDomainPolicies", c));
        c = new Criteria(Column.getColumn("ADSDomainPSObjects", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        resultProp.put("LYNC_POLICIES", ADSDomainHandler.getList("ADSDomainPSObjects", c));
        return resultProp;
    }
}
