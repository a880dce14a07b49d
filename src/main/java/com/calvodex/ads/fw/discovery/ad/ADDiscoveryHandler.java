/*
 * Helpers around domain discovery. getDCNames turns the native name list into JSON, and
 * updateDomain fills in domain details and stores them. getLocalRootDomainNamingContext reads the
 * root naming context from ADSProductParams and asks the native layer until a value has been
 * saved.
 */
package com.calvodex.ads.fw.discovery.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;

public class ADDiscoveryHandler {

	public static JSONArray getDCNames(String domainName) {
		JSONArray dcNameList = new JSONArray();
		try {
			ArrayList dcList = null;
			dcList = ADSNativeHandler.GetDCName(domainName);
			// A null list gives an empty array. On an exception the names collected so far are
			// returned.
			for (int i = 0; dcList != null && i < dcList.size(); i++) {
				dcNameList.put(dcList.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dcNameList;
	}

	public static boolean updateDomain(Properties domainDetails) throws Exception {
		boolean status = true;
		DomainNativeImpl domainImpl = new DomainNativeImpl();
		// The filled-in Properties replace the argument before storing, and exceptions from either
		// step reach the caller.
		domainDetails = domainImpl.getDomainDetails(domainDetails);
		status = ADSDomainHandler.updateDomainDetails(domainDetails);
		return status;
	}

	public static String getLocalRootDomainNamingContext() {
		String rootDN = "";
		try {
			String paramName = "LOCAL_ROOT_DN";
			Criteria c = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSProductParams", c);
			// With no saved row, the native value is fetched and saved. If that value is null,
			// nothing is saved, null is returned and the next call asks again. An exception before
			// the assignment returns "".
			if (dataObj.isEmpty()) {
				rootDN = ADSNativeHandler.getRootDomainNamingContext();
				if (rootDN != null) {
					Row r = new Row("ADSProductParams");
					r.set("PRODUCT_ID", CommonUtil.getProductId(CommonUtil.getProductName()));
					r.set("PARAM_NAME", paramName);
					r.set("PARAM_VALUE", rootDN);
					dataObj.addRow(r);
					CommonUtil.getPersistence().add(dataObj);
				}
			} else {
				Row r = dataObj.getFirstRow("ADSProductParams");
				rootDN = (String) r.get("PARAM_VALUE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootDN;
	}

}
