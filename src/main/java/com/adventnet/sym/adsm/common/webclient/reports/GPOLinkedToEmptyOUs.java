/*
 * Reports OUs that carry GPO links but are empty. Result rows are keyed by a COMBINED_GUID that
 * getGuid builds from the domain naming context, the linked object GUID and the OU name.
 * getReportResultFilterCriteria limits what a viewer sees to OUs within their delegated scope. The
 * scan itself is delegated to ADHandlerGPO.getEmptyOUsWithGPOS.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class GPOLinkedToEmptyOUs extends GPOListener{

	
	/**
	 * Switches the row key from the GUID to the combined key. It overwrites the first three
	 * entries of the four-element mgmtIds array built by GPOListener, so the fourth keeps 6028.
	 */
	public GPOLinkedToEmptyOUs() {
		
		tempTableKey = "COMBINED_GUID";
		attrKey = "combinedGUID";
		tableKey =  "COMBINED_GUID";
		mgmtIds[0] = 7502;
		mgmtIds[1] = 7501;
		
		mgmtIds[2] = 7516;

	}
	
	/**
	 * Both attributes are needed because getGuid builds the row key from name.
	 */
	protected void checkAttributeList(ArrayList attributeList){
		attributeList.add("objectGUID");
		attributeList.add("name");
	}
	
	public Hashtable getQueueProps()
	{
		Hashtable tableProps = ListenerUtil.getQueueProps(this);
		tableProps.put("tableKey", tableKey);

		return tableProps;
	}
	
	/**
	 * Returns null when name or linkedObjGUID is empty. Otherwise it joins naming context, link
	 * GUID, name and link GUID again; for example, "DC=a,DC=b", "L" and "Sales" give
	 * "DC=a,DC=bLSalesL". It also stores that key in prop as a one-element list under attrKey so
	 * the row carries it.
	 */
	protected String getGuid(Properties prop) {

		String name = StrUtil.getString(prop, "name");
		String linkObjGUID = StrUtil.getString(prop, "linkedObjGUID");

		if (StringUtils.isEmpty(name) || StringUtils.isEmpty(linkObjGUID)) {
			return null;

		}

		String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
		String combinedGuid = defaultNamingContext + linkObjGUID + name + linkObjGUID;

		ArrayList arr = new ArrayList();
		arr.add(combinedGuid);
		prop.put(attrKey, arr);

		return combinedGuid;
	}
	
	/**
	 * Restricts the report to object type 13 and sets objClass to match as a side effect.
	 */
	protected ArrayList getObjIdList() {
		objClass = DirectoryObjectAPI.getInstance().getObjectClass(Integer.valueOf(13));
		ArrayList objectIds = new ArrayList();
		objectIds.add(Integer.valueOf(13));
		return objectIds;
	}
	
	/**
	 * Loads the report's configured attributes and then appends objectGUID and name.
	 */
	@Override
	public ArrayList getAttributeList(){
		ArrayList attributeList = getAttributeList(reportId);
		checkAttributeList(attributeList);
		return attributeList;
	}
	
	/**
	 * Builds one OU/exclude map across every domain the viewer may act on. A null map for a domain
	 * is skipped. An empty map is replaced by the domain's naming context mapped to false,
	 * covering the whole domain. putAll lets later domains overwrite duplicate keys. The resulting
	 * OU criteria is ANDed onto crit, or replaces a null crit, and crit is returned unchanged when
	 * no OU criteria results.
	 */
	public Criteria getReportResultFilterCriteria(HttpServletRequest request, ReportReqParams reqParams, Criteria crit)
	{
		HttpSession session = request.getSession();
		ADMPAuthObject ao = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList actorDomainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, actionId);
		HashMap excludeTrusteeOUMap = new HashMap();

		for (Object actorDomainName : actorDomainList) {

			HashMap excludelist = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction((String) actorDomainName, actionId, ao);

			if (excludelist != null) {

				if (excludelist.isEmpty()) {
					excludelist.put(DomainUtil.getDefaultNamingContext((String) actorDomainName), false);
				}
				excludeTrusteeOUMap.putAll(excludelist);
			}
		}

		Criteria crit1 = OUUtil.getOUCriteriaForExludedOus(baseTableName, excludeTrusteeOUMap, null, true);

		if (crit1 != null) {
			crit = crit == null ? crit1 : crit.and(crit1);
		}

		return crit;
	}
	
	/**
	 * objectGuids is not passed on; the scan covers the whole domain. Exceptions are printed here
	 * and not rethrown, so the caller sees a normal return.
	 */
	@Override
	protected void doAction(String domainName, Long loginId, String objectGuids, ArrayList attributeList, NativeListener listener) throws Exception {
		reportLogger.log( Level.INFO, "GPOLinkedToEmptyOUs Report : attributeList :"+attributeList );
		try {
			ADHandlerGPO.getEmptyOUsWithGPOS(domainName, loginId, attributeList, listener);
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

}
