/*
 * Reports group policy containers matched by an LDAP filter on flags, identifying each result by
 * objectGUID rather than objectSID. When no generationId is supplied, setGenerationId reuses the
 * login's most recent generation of this report. Failing that, it builds a new generation from
 * GUIDs read out of the base table.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class DisabledGPOListener extends SingleContainerListener {
	
	public DisabledGPOListener() {
		super();
		this.mgmtIds=new int[]{6031,6028,6021,6028};
	}
	
	@Override
	public void getDescription(Object[] args) {
		desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.disabled.reportdesc_disabled_gpos_of_the_domains"),args);
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		// Swaps the identifying attribute to objectGUID; add does not check for duplicates, so an
		// objectGUID already in the list appears twice.
		attributeList.remove("objectSID");
		attributeList.add("objectGUID");
	}

	@Override
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		// Matches group policy containers whose flags value equals 3; nTSecurityDescriptor is
		// appended to the requested attributes on every call.
		String searchQuery =
				"(&(objectcategory=GroupPolicyContainer)"
									+"(objectClass=groupPolicyContainer)"
									+"(flags=3))";
		attributeList.add("nTSecurityDescriptor");
		ADHandlerGPO.getGPOsWithListener(domainName, loginId, searchQuery, attributeList, listener);
	}
	
	@Override
	public void setGenerationId(HttpServletRequest request) {
		String generationIdStr = request.getParameter("generationId");
		reportLogger.log(Level.INFO,"Generation Id Str : "+generationIdStr);
		// A supplied id that is not a number is printed and leaves generationId unchanged.
		if(generationIdStr!=null) {
			try {
				this.generationId = Long.parseLong((generationIdStr));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			this.generationId = ReportHandler.getRecentlyGeneratedReports(this.reportId,this.loginId);
			// A new generation is created only when at least one GUID is found: it is registered,
			// filled with the GUIDs and updated with status 1. With no GUIDs, generationId stays
			// null.
			if(this.generationId == null) {
				ArrayList guids = getReportsFromDB();
				if(guids.size()>0) {
					this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId);
					ReportHandler.addSIDReportResult(this.generationId, resultTableName, guids);
					ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc,this.loginId);
				}
			}
			reportLogger.log(Level.INFO,"Recently Generated Id : "+this.generationId);
		}
	}
	/**
	 * Reads OBJECT_GUID from each base-table row whose USER_CONFIG and COMP_CONFIG columns both
	 * satisfy the criteria; on any error it prints it and returns whatever was collected, possibly
	 * an empty list.
	 */
	public ArrayList getReportsFromDB() {
		ArrayList list = new ArrayList();
		try {
			long l=1000*60*60*24*30L;
			l=System.currentTimeMillis()-l;
			Criteria crit = new Criteria(new Column(baseTableName,"USER_CONFIG"), "admp.reports.user.customized_column_values.Disabled",0);
			crit = crit.and(new Criteria(new Column(baseTableName,"COMP_CONFIG"), "admp.reports.user.customized_column_values.Disabled",0));
			SelectQuery sq = new SelectQueryImpl(new Table(baseTableName));
			sq.setCriteria(crit);
			sq.addSelectColumn(new Column(this.baseTableName,"OBJECT_GUID"));
			DataObject obj = CommonUtil.getPersistence().get(sq);
			Iterator it = obj.getRows(baseTableName);
			while(it.hasNext()) {
				Row r = (Row) it.next();
				list.add(r.get("OBJECT_GUID"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
}
