/*
 * Reads a domain's password and lockout policies and its password settings objects from the
 * directory through ADHandler, stores them in the ADSMDomainPolicies and ADSMDomainPSObjects
 * tables, and serves later reads from cached persistence. getPolicies fills the policy table on
 * first use by calling addPolicies, which also calls addPwdSettingObjects, so PSO rows are written
 * alongside the policy row. Parallel name arrays tie each directory key to a table column by
 * position. Errors are printed and swallowed, so callers get empty, null or default results
 * instead of exceptions.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class PolicyHandler {

  /**
   * policyNames[i] is the property key and columnNames[i] its ADSMDomainPolicies column, so both
   * arrays must keep the same order and length.
   */
  private static String policyNames[]=new String[] {"minPwdAge","maxPwdAge","minPwdlength",
											"pwdHistoryLength","pwdProperties",
										"lockoutDuration","lockoutThreshold"};
  private static String columnNames[] = new String[] {"MIN_PWD_AGE","MAX_PWD_AGE","MIN_PWD_LENGTH",
										"PWD_HISTORY_LENGTH","PWD_PROPS",
										"LOCK_OUT_DURATION","LOCK_OUT_THRESHOLD"};
  /**
   * psoNames[i] is written to psoColNames[i]; here maximum age comes first, so the order differs
   * from policyNames and the two pairs must not be mixed.
   */
  private static String psoNames[]=new String[] {"msDS-MaximumPasswordAge","msDS-MinimumPasswordAge","msDS-MinimumPasswordLength",
											"msDS-PasswordHistoryLength","msDS-PasswordComplexityEnabled",
										"msDS-LockoutDuration","msDS-LockoutThreshold"};
  private static String psoColNames[] = new String[] {"MAX_PWD_AGE","MIN_PWD_AGE","MIN_PWD_LENGTH",
										"PWD_HISTORY_LENGTH","PWD_COMPLEXITY",
										"LOCK_OUT_DURATION","LOCK_OUT_THRESHOLD"};


  public static void addPolicies(String domainName, Long loginId ) {
	try{
		//add the default policies to DB....check if Domain name is already there, in that case update
		Properties p1 = ADHandler.getPasswordPolicy(domainName,loginId);
		Properties p2 = ADHandler.getAccountLockOutPolicy(domainName,loginId);
		Criteria criteria = new Criteria (Column.getColumn("ADSMDomainPolicies","DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainPolicies", criteria);
		Row r = new Row("ADSMDomainPolicies");
		boolean check = false;
		// For each policy the password policy value wins and the lockout policy is read only when
		// p1 lacks that key; check turns true once any value is found, so nothing is written when
		// neither source has a value.
		for(int i=0;i<policyNames.length;i++){
			String str = (String)p1.get(policyNames[i]);
			if (str == null){
				str = (String)p2.get(policyNames[i]);
			}
			if (str != null){
					check = true;
					r.set(columnNames[i],str);
			}
		}
		r.set("DOMAIN_NAME",domainName);
		if (check){
			// An empty result means the domain has no row yet, so it is added; otherwise the
			// existing row is updated.
			if (dataObj.isEmpty()){
				dataObj.addRow(r);
				CommonUtil.getPersistence().add(dataObj);
			}
			else{
				dataObj.updateRow(r);
				CommonUtil.getPersistence().update(dataObj);
			}
		}
		//add the PSO values for this domain also
		addPwdSettingObjects(domainName,loginId);
	}catch (Exception e){
		e.printStackTrace();
	}
}

  public static void addPwdSettingObjects(String domainName, Long loginId ) {
	try
	{
		ArrayList psoList = ADHandler.getPasswordSettingObjects(domainName,loginId);
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		// When the directory returns no PSOs, the rows already stored for the domain are left
		// untouched.
		if (psoList==null || psoList.size()==0){
			return;//nothing in AD, if nothing was added then no need to delete also...
		} else {
			//add the psoList to DB
			for (int i=0;i<psoList.size();i++){
				Row r = new Row ("ADSMDomainPSObjects");
				r.set("DOMAIN_NAME",domainName);
				Properties pso = (Properties)psoList.get(i);
				r.set("PSO_NAME",((ArrayList)pso.get("name")).get(0));
				r.set("PSO_DIS_NAME",((ArrayList)pso.get("distinguishedName")).get(0));
				for (int j=0;j<psoNames.length;j++){
					// Each attribute is read as a list whose first element is the value; an absent
					// attribute makes this throw, and the catch then skips the whole write for the
					// domain.
					String str = (String)((ArrayList)pso.get(psoNames[j])).get(0);
					r.set(psoColNames[j],str);
				}
				dataObj.addRow(r);
			}
			Criteria criteria = new Criteria (Column.getColumn("ADSMDomainPSObjects","DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject dbObj = CommonUtil.getPersistence().get("ADSMDomainPSObjects", criteria);
			// Existing rows for the domain are deleted before the new set is added, so the table
			// holds only the PSOs from this read.
			if(dbObj.isEmpty()) {
			   CommonUtil.getPersistence().add(dataObj);
		        } else {
			   CommonUtil.getPersistence().delete(criteria);
		           CommonUtil.getPersistence().add(dataObj);
		        }
		}
	}catch(Exception ex){
	  ex.printStackTrace();
	}
}

  /**
   * Static synchronized, so all calls are serialized and two callers for an unstored domain cannot
   * both run addPolicies; after addPolicies the table is read again, and if it is still empty an
   * empty Properties is returned.
   */
  public static synchronized Properties getPolicies(String domainName, Long loginID){
	Properties p = new Properties();
	try {
		Criteria crit = new Criteria (Column.getColumn("ADSMDomainPolicies","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
		DataObject obj = CommonUtil.getCachedPersistence().get("ADSMDomainPolicies",crit);
		if (obj.isEmpty()){
			addPolicies(domainName,loginID);
			obj = CommonUtil.getCachedPersistence().get("ADSMDomainPolicies",crit);
		}

		if (!obj.isEmpty()){
                  Row r = obj.getFirstRow("ADSMDomainPolicies");
		  for (int i=0;i<policyNames.length ;i++ ){
		  	Object val = r.get(columnNames[i]);
		  	if (val != null){
		  		p.put(policyNames[i],val);
		  	}
		  }
              }
	} catch (Exception e){
		e.printStackTrace();
	}
    return p;
  }


  public static ArrayList getPSObjects(String domainName){
	ArrayList psoList = new ArrayList();
	try {
		Criteria crit = new Criteria (Column.getColumn("ADSMDomainPSObjects","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMDomainPSObjects",crit);
		psoList = CommonUtil.getList(dataObj,"ADSMDomainPSObjects");
	} catch (Exception e){
		e.printStackTrace();
	}
	return psoList;
  }

  public static String getPSOProp(String domainName,String resultantPSO,String property){
	String val = null;
	try {
		ArrayList psoList = getPSObjects(domainName);
		for (int i=0;i<psoList.size() ;i++ ){
			Properties pso = (Properties)psoList.get(i);
			String psoDN = (String)pso.get("PSO_DIS_NAME");
			// The distinguished name is matched case-insensitively, the first match ends the loop,
			// and null is returned when nothing matches.
			if (psoDN.equalsIgnoreCase(resultantPSO)){
				val = (String)pso.get(property);
				break;
			}
		}
	} catch (Exception e){
		e.printStackTrace();
	}
	return val;
  }

  public static ArrayList getPwdNeverExpPSObjects(String domainName){
	ArrayList pwdNevPsoList = new ArrayList();
	try {
		Criteria crit = new Criteria (Column.getColumn("ADSMDomainPSObjects","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
		// Only rows whose MAX_PWD_AGE equals this exact string are selected, and their
		// distinguished names are returned.
		crit = crit.and(new Criteria(Column.getColumn("ADSMDomainPSObjects","MAX_PWD_AGE"),"-9223372036854775808",QueryConstants.EQUAL));
		DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMDomainPSObjects",crit);
		Iterator it = dataObj.getRows("ADSMDomainPSObjects");
		while(it.hasNext()) {
		  Row r = (Row)it.next();
		  String psoName = (String)r.get("PSO_DIS_NAME");
		  pwdNevPsoList.add(psoName);
		}
	} catch (Exception e){
		e.printStackTrace();
	}
	return pwdNevPsoList;
  }
  public static String getPolicyProp(String domainName,Long loginID,String property){
	String propVal="";
	try{
		Properties prop;
		prop = getPolicies(domainName,loginID);
		propVal = prop.getProperty(property);
		// Only lockoutDuration falls back to a live directory read when missing from the stored
		// policies; other missing keys return null, and an exception before the lookup leaves the
		// empty-string default.
		if (property.equals("lockoutDuration") && propVal == null ){
			prop = ADHandler.getAccountLockOutPolicy(domainName,loginID);
			propVal = prop.getProperty(property);
		}
	} catch (Exception e){
		e.printStackTrace();
	}
	return propVal;
  }

}
