/*
 * Reports Group Policy containers changed recently, reusing the setup of
 * RecentlyCreatedGPOListener. doAction queries the directory live for containers whose whenChanged
 * is at or after a given time. getReportsFromDB instead reads stored rows of baseTableName,
 * filtered by WHEN_CHANGED against a point 30 days before now, and returns their object GUIDs.
 * getDescription formats the report text into the inherited desc field.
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class RecentlyModifiedGPOListener extends RecentlyCreatedGPOListener
{
	public RecentlyModifiedGPOListener()
	{
		super();
	}

	public void getDescription(Object[] args) {

		desc = MessageFormat.format(  rb.getString("admp.reports.gpo_reports.rec_modified.reportdesc_gpos_modified_in_recent_days_of_the_domains"), args);

	}

	/**
	 * time is spliced unchanged into the filter as the lower whenChanged bound. The caller's
	 * attributeList gains nTSecurityDescriptor, so reusing one list across calls adds it again
	 * each time.
	 */
	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList, NativeListener listener,String time) throws Exception{
		String searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(whenChanged>="+time+"))";
		attributeList .add("nTSecurityDescriptor");
		ADHandlerGPO.getGPOsWithListener(domainName,loginId,searchQuery,attributeList,listener);
	}

	public ArrayList getReportsFromDB() 
	{	
		ArrayList list = new ArrayList();

		try 
		{
			// 30 days in milliseconds
			long l=2592000000L;
			// 2592000000 = 30 × 24 × 3600 × 1000. Subtracting it from the current time gives the
			// cutoff, which getFileTime converts before it is compared with WHEN_CHANGED.
			l = System.currentTimeMillis() - l;
			l = DateTimeUtil.getFileTime(l);
			Criteria crit = new Criteria(new Column(baseTableName, "WHEN_CHANGED"), Long.valueOf(l), 4);
			SelectQuery sq = new SelectQueryImpl(new Table(baseTableName));
			sq.setCriteria(crit);
			// Only OBJECT_GUID is selected, so each list entry is one GUID value.
			sq.addSelectColumn(new Column(baseTableName, "OBJECT_GUID"));

			DataObject obj =CommonUtil.getPersistence().get(sq);
			Iterator it =  obj.getRows(baseTableName);

			while(it.hasNext())
			{
				Row r = (Row)it.next();
				list.add(r.get("OBJECT_GUID"));
			}
		} 
		catch (Exception e) 
		{
			// A failure is only printed; the GUIDs gathered so far, possibly none, are returned
			// instead of an exception.
			e.printStackTrace();
		}

		return list;
	}

}
