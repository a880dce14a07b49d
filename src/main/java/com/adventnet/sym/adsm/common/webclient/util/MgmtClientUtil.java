/*
 * Fills a report bean's props with Exchange policy choices for one domain. setPoliciesValues first
 * settles the domain from the selection and the domains this user may act on for the report's
 * action. It then calls getNameValues once per policy table to get two index-aligned lists and
 * stores them under keys built from a short policy name.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

    public class MgmtClientUtil {

	public static void setPoliciesValues(HttpServletRequest request, ReportBean bean) {
		HttpSession session=request.getSession();
		Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());

		try {
			String domainName= null;
			String []domains = (String[])bean.get("domains");
			BeanMap props=(BeanMap)bean.get("props");
			
			Integer reportId = (Integer)bean.get("reportId");
			Long actionId = ClientUtil.getActionId(reportId);
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			ArrayList domainList  = HDTDomainHandler.getDomainListForUser(loginId,actionId,authObject);

			// Only the first selected domain counts. A trailing disable marker is cut off before
			// the DN is turned into a domain name, so DC=a,DC=bdisable becomes DC=a,DC=b. A name
			// not in the allowed list falls back to the first allowed domain.
			if(domains.length > 0) {
				boolean authDomain=false;
				String val = domains[0];
				if(val.endsWith("disable")){
					val = val.substring(0,val.lastIndexOf("disable"));
				}
				domainName = DomainUtil.getDomainNamefromDN(val);
				for(int i=0;i<domainList.size();i++) {
					Properties propsVal = (Properties)domainList.get(i);
					if(propsVal.getProperty("DOMAIN_NAME").equalsIgnoreCase(domainName)) {
						authDomain = true;
						break;
					}
				}
				if(!authDomain){
					Properties domainProp = (Properties)domainList.get(0);
					domainName = domainProp.getProperty("DOMAIN_NAME");
				}
			}

			// With no selection, the first allowed domain is used unless an entry has
			// IS_DEFAULT_DOMAIN true. The loop does not stop early, so the last such entry wins.
			if(domainName == null) {
				Properties domainProps = (Properties)domainList.get(0);
				domainName = domainProps.getProperty("DOMAIN_NAME");
				for(int i=0;i<domainList.size();i++) {
					Properties propsVal = (Properties)domainList.get(i);
					if(propsVal.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true")) {
						domainName = propsVal.getProperty("DOMAIN_NAME");
					}
				}
			}

			String previousDomainName = props.getProperty("previousDomainName");
			if(!previousDomainName.equalsIgnoreCase(domainName)){
				props.put("previousDomainName", domainName);
			}

			// The arrays pair by index, so ADSMExchRBACPolicy lists land under policyValuesrole
			// and policyNamesrole. Both arrays must keep the same order and length.
			String[] tableNameArray = {"ADSMExchSharingPolicy","ADSMExchRBACPolicy","ADSMExchRetensionPolicy","ADSMExchUMRecipientPolicy", "ADSMExchActiveSyncPolicy"};
			String[] nameArray = {"sharing","role","retension","umpolicy","activeSync"};
			int i=0;
			for(String tableName : tableNameArray){
				HashMap<String, ArrayList<String>> map = MgmtClientUtil.getNameValues(tableName,domainName,rb);
				props.put("policyValues"+nameArray[i], map.get("dnNameList"));
				props.put("policyNames"+nameArray[i], map.get("serverNameList"));
				i++;
			}
			ArrayList<Properties> umPolicyDetails = new ArrayList<Properties>();
			umPolicyDetails = ExchangeHandler.getExchangeUMPolicy(domainName);
			props.put("umPolicyDetails",umPolicyDetails);
		}catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Index 0 of both lists is a placeholder, -- and the localized NA text. Each later index pairs
	 * one policy's HTML-escaped DN with its unescaped server name. On any exception, the map is
	 * returned without its lists.
	 */
	public static HashMap<String, ArrayList<String>> getNameValues (String tableName, String domainName, AdventNetResourceBundle rb){
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		try{
			ArrayList<Properties> policyDetails = new ArrayList<Properties>();
			policyDetails = ExchangeHandler.getExchangePolicy(tableName,domainName);
			ArrayList<String> dnNameList = new ArrayList<String>();
			ArrayList<String> serverNameList = new ArrayList<String>();
			dnNameList.add("--");
			serverNameList.add(rb.getString("usermanagement.terminal_environment.NA"));
			for(Properties propValue:policyDetails){
				String dnName = propValue.get("distinguishedName").toString();
				String serverName = propValue.get("serverName").toString();
				dnName = ClientUtil.htmlEscape(dnName);
				dnNameList.add(dnName);
				serverNameList.add(serverName);
			}
			map.put("dnNameList",dnNameList);
			map.put("serverNameList",serverNameList);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return map;
	}
}
