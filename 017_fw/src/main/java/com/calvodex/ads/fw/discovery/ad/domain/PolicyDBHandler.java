/*
 * Stores and reads a domain's default password and lockout policy and its password settings
 * objects. addDetails writes one ADSDomainPolicies row from two policy maps and, when a PSO_LIST
 * is given, one ADSDomainPSObjects row per object; deleteDetails clears both tables for the
 * domain; getModuleValuesProp reads both back as lists.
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

public class PolicyDBHandler implements ADDiscoveryDBInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public void addDetails(Properties prop) throws Exception
    {
    	String domainName = prop.getProperty("DOMAIN_NAME");
    	Properties p1 = (Properties) prop.get("PSWD_POLICY");
    	Properties p2 = (Properties) prop.get("ACCOUNT_POLICY");
    	addPolicies(domainName, p1, p2);
    	if(prop.get("PSO_LIST") != null)
    	{
        	addPswdSettingObjects(domainName, (ArrayList) prop.get("PSO_LIST"));
    	}
    }
    
    private void addPolicies(String domainName, Properties p1, Properties p2) throws Exception
    {
    	// The two arrays are parallel: policyNames[i] is stored in columnNames[i], so both must
    	// keep the same order and length.
    	String[] policyNames = {"minPwdAge", "maxPwdAge", "minPwdlength", "pwdHistoryLength", "pwdProperties", "lockoutDuration", "lockoutThreshold"};
    	String[] columnNames = {"MIN_PWD_AGE", "MAX_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_PROPS", "LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD"};
    	DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
    	Row r = new Row("ADSDomainPolicies");
    	boolean check = false;
    	for(int i=0; i<policyNames.length; i++)
    	{
    		// The password policy wins; the lockout policy is consulted only when the first map
    		// lacks the key. Both maps must be non-null.
    		String str = (String) p1.get(policyNames[i]);
    		if(str == null)
    		{
    			str = (String) p2.get(policyNames[i]);
    		}
    		if(str != null)
    		{
    			check = true;
    			r.set(columnNames[i], str);		
    		}
    	}
		r.set("DOMAIN_NAME", domainName);
    	// The row is written only if at least one value was found, so a domain with no policy
    	// values gets no ADSDomainPolicies row.
    	if(check)
    	{
    		dataObj.addRow(r);
    		CommonUtil.getPersistence().add(dataObj);
    	}
    }
    
    private void addPswdSettingObjects(String domainName, ArrayList psoList) throws Exception
    {
    	String[] psoNames = {"msDS-MaximumPasswordAge", "msDS-MinimumPasswordAge", "msDS-MinimumPasswordLength", "msDS-PasswordHistoryLength", "msDS-PasswordComplexityEnabled", "msDS-LockoutDuration", "msDS-LockoutThreshold"};
    	// Parallel to psoNames but in a different order from addPolicies: here index 0 maps the
    	// maximum age attribute to MAX_PWD_AGE.
    	String[] psoColNames = {"MAX_PWD_AGE", "MIN_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_COMPLEXITY", "LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD"};
    	if(psoList == null || psoList.size() == 0)
    	{
    		return;
    	}
    	DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
    	for(int i=0; i<psoList.size(); i++)
    	{
    		Row r = new Row("ADSDomainPSObjects");
    		r.set("DOMAIN_NAME", domainName);
    		Properties pso = (Properties)psoList.get(i);
    		// Each object's attributes are multi-valued lists and only the first value is kept;
    		// every listed attribute must be present with at least one value, or the call throws.
    		r.set("PSO_NAME", ((ArrayList)pso.get("name")).get(0));
    		r.set("PSO_DIS_NAME", ((ArrayList)pso.get("distinguishedName")).get(0));
    		for(int j=0; j<psoNames.length; j++)
    		{
    			String str = (String) ((ArrayList)pso.get(psoNames[j])).get(0);
        		r.set(psoColNames[j], str);
    		}
    		dataObj.addRow(r);
    	}
    	CommonUtil.getPersistence().add(dataObj);
    }
    
    public void deleteDetails(Properties prop) throws Exception
    {
    	// Deletes both policy rows and object rows for the domain, so addDetails after it stores a
    	// fresh set.
    	Criteria c = new Criteria(Column.getColumn("ADSDomainPolicies", "DOMAIN_NAME"), (String)prop.get("DOMAIN_NAME"), 0);
    	CommonUtil.getPersistence().delete(c);
    	c = new Criteria(Column.getColumn("ADSDomainPSObjects", "DOMAIN_NAME"), (String)prop.get("DOMAIN_NAME"), 0);
    	CommonUtil.getPersistence().delete(c);
    }
    
    public Properties getDetails(String domainName) throws Exception
    {
    	return ADSDomainHandler.getDomainCredentialValues(domainName);
    }
    
    public ArrayList getModuleValuesList(String domainName) throws Exception
    {
    	ArrayList list = new ArrayList();
    	// Returns a one-element list holding the map built by getModuleValuesProp.
    	list.add(getModuleValuesProp(domainName));
    	return list;
    }
    
    public Properties getModuleValuesProp(String domainName) throws Exception
    {
    	Properties resultProp = new Properties();
    	ADSDomainHandler.getForestId(domainName);
    	Criteria c = new Criteria(Column.getColumn("ADSDomainPolicies", "DOMAIN_NAME"), domainName, 0);
        // Policy rows and object rows are returned as separate lists under the two keys below.
        resultProp.put("LYNC_SERVERS", ADSDomainHandler.getList("ADSDomainPolicies", c));
        c = new Criteria(Column.getColumn("ADSDomainPSObjects", "DOMAIN_NAME"), domainName, 0);
        resultProp.put("LYNC_POLICIES", ADSDomainHandler.getList("ADSDomainPSObjects", c));
        return resultProp;
    }
}
