/*
 * Saves a domain's password and lockout policy values into ADSDomainPolicies and any password
 * setting objects into ADSDomainPSObjects, both keyed by DOMAIN_NAME. addDetails takes the
 * Properties built by PolicyNativeImpl. deleteDetails removes both tables' rows for the domain,
 * and the read methods return both tables' rows.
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

public class PolicyDBHandler implements ADDiscoveryDBInterface {
    
    private static Logger logger = Logger.getLogger("ADSLogger");
    

    public void addDetails(Properties prop) throws Exception {

	String domainName = prop.getProperty("DOMAIN_NAME");
	Properties pswdPolicy = (Properties) prop.get("PSWD_POLICY");
	Properties accountPolicy = (Properties) prop.get("ACCOUNT_POLICY");
	addPolicies(domainName, pswdPolicy, accountPolicy);
	// PSO_LIST is only set for some functional levels, so its absence is normal and skips the
	// second table.
	if (prop.get("PSO_LIST") != null) {
	    addPswdSettingObjects(domainName, (ArrayList) prop.get("PSO_LIST"));
	}
    }

    private void addPolicies(String domainName, Properties pswdPolicy,
	    Properties accountPolicy) throws Exception {
	// The two arrays pair up by index, policy attribute to column, so they must keep the same
	// length and order.
	String[] policyNames = new String[] { "minPwdAge", "maxPwdAge",
		"minPwdlength", "pwdHistoryLength", "pwdProperties",
		"lockoutDuration", "lockoutThreshold" };
	String[] columnNames = new String[] { "MIN_PWD_AGE", "MAX_PWD_AGE",
		"MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_PROPS",
		"LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD" };
	DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
	Row r = new Row("ADSDomainPolicies");
	boolean check = false;
	for (int i = 0; i < policyNames.length; i++) {
	    // A value in the password policy wins; the lockout policy is read only when the password
	    // policy lacks the key. Both Properties must be non-null and hold String values. For
	    // example, minPwdAge "1" from the first and lockoutThreshold "5" from the second give a
	    // row with MIN_PWD_AGE 1 and LOCK_OUT_THRESHOLD 5.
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
	// With no value found for any of the seven names, the row is dropped and nothing is written.
	if (check) {
	    dataObj.addRow(r);
	    CommonUtil.getPersistence().add(dataObj);
	}
    }

    private void addPswdSettingObjects(String domainName, ArrayList psoList)
	    throws Exception {
	String[] psoNames = new String[] { "msDS-MaximumPasswordAge",
		"msDS-MinimumPasswordAge", "msDS-MinimumPasswordLength",
		"msDS-PasswordHistoryLength", "msDS-PasswordComplexityEnabled",
		"msDS-LockoutDuration", "msDS-LockoutThreshold" };
	// Paired by index with psoNames, so maximum age comes first here while addPolicies lists
	// minimum age first.
	String[] psoColNames = new String[] { "MAX_PWD_AGE", "MIN_PWD_AGE",
		"MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_COMPLEXITY",
		"LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD" };
	if (psoList == null || psoList.size() == 0) {
	    return;
	}
	DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
	for (int i = 0; i < psoList.size(); i++) {
	    Row r = new Row("ADSDomainPSObjects");
	    r.set("DOMAIN_NAME", domainName);
	    Properties pso = (Properties) psoList.get(i);
	    // Each PSO attribute arrives as a list and only its first element is stored; every
	    // attribute named here must be present or the lookup throws NullPointerException.
	    r.set("PSO_NAME", ((ArrayList)pso.get("name")).get(0));
	    r.set("PSO_DIS_NAME", ((ArrayList)pso.get("distinguishedName")).get(0));
	    for (int j = 0; j < psoNames.length; j++) {
		String value = (String)((ArrayList)pso.get(psoNames[j])).get(0);
		r.set(psoColNames[j], value);
	    }
	    dataObj.addRow(r);
	}
	CommonUtil.getPersistence().add(dataObj);
    }

    public void deleteDetails(Properties prop) throws Exception {
	Criteria c = new Criteria(Column.getColumn("ADSDomainPolicies",
		"DOMAIN_NAME"), (String) prop.get("DOMAIN_NAME"), 0);
	CommonUtil.getPersistence().delete(c);
	c = new Criteria(Column.getColumn("ADSDomainPSObjects", "DOMAIN_NAME"),
		(String) prop.get("DOMAIN_NAME"), 0);
	CommonUtil.getPersistence().delete(c);
    }

    public Properties getDetails(String domainName) throws Exception {
	return ADSDomainHandler.getDomainCredentialValues(domainName);
    }

    public ArrayList getModuleValuesList(String domainName) throws Exception {

	ArrayList list = new ArrayList();
	list.add(getModuleValuesProp(domainName));
	return list;
    }

    public Properties getModuleValuesProp(String domainName) throws Exception {
	Properties resultProp = new Properties();
	ADSDomainHandler.getForestId(domainName);
	Criteria c = new Criteria(Column.getColumn("ADSDomainPolicies",
		"DOMAIN_NAME"), (String) domainName, 0);
	// The policy rows are returned under LYNC_SERVERS and the PSO rows under LYNC_POLICIES.
	resultProp.put("LYNC_SERVERS", ADSDomainHandler.getList(
		"ADSDomainPolicies", c));
	c = new Criteria(Column.getColumn("ADSDomainPSObjects", "DOMAIN_NAME"),
		(String) domainName, 0);
	resultProp.put("LYNC_POLICIES", ADSDomainHandler.getList(
		"ADSDomainPSObjects", c));
	return resultProp;
    }

}
