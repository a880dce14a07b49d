/*
 * Counts how often each predefined compliance policy is viewed. accept picks out compliance
 * overview left-pane calls, and updateDo reads the selected layout id from the JSON params.
 * addViewedComplianceCount then maps that id to its layout name and bumps the name's ACCESS_COUNT
 * row in the inherited dataObject, creating the row at 1 on first view. The constructor ties the
 * tracker to ADSComplianceViewTracking through UsageTracker.
 */
package com.calvodex.ads.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ComplianceUsageTracker extends UsageTracker {
	private static final String METRACKER_VIEW_COMPLIANCE_TABLE = "ADSComplianceViewTracking";
	private static final String COMPLIANCE_COUNT_COLUMN = "ACCESS_COUNT";
	private static final String COMPLIANCE_POLICY_COLUMN = "COMPLIANCE_NAME";
    private static Logger out = Logger.getLogger("ADSLogger");

	ComplianceUsageTracker(int updateThreshold) {
		super(updateThreshold, METRACKER_VIEW_COMPLIANCE_TABLE);
	}

	@Override
	void updateDo(HttpServletRequest request) {
		try {
			// A missing or malformed params value makes the JSONObject constructor throw; the
			// exception is logged and the request is not counted.
			JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
			if(reqJSONObject.has("SELECTED_POLICY")) {
				// optLong yields 0 when the value is not a number, so a non-null Long is always
				// passed and the null check below is never hit from here.
				Long requestLayoutId = reqJSONObject.optLong("SELECTED_POLICY");
				addViewedComplianceCount(requestLayoutId);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in ComplianceUsageTracker::updateDo - "+e);
		}
	}

	@Override
	boolean accept(HttpServletRequest request) {
		// Both the exact URI and an mTCall of complianceOverviewLeftPane, in any case, are
		// required.
		if(request.getRequestURI().equals("/RestAPI/WC/ComplianceAPI")) {
			if("complianceOverviewLeftPane".equalsIgnoreCase(request.getParameter("mTCall"))) {
				return true;
			}
		}
		return false;
	}
	
	private void addViewedComplianceCount(Long layoutId) {
		if (layoutId == null) {
			return;
		}
		try {		
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			selectQuery.addJoin(new Join("ADSLayout","CompliancePolicy",new String[] {"LAYOUT_ID"},new String[] {"LAYOUT_ID"}, 2));
			Criteria layoutIdCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), (Object)layoutId, 0);
            // The IS_PREDEFINED condition limits counting to predefined policies; any other layout
            // id leaves ADSLayout absent from the result, and nothing is counted.
            layoutIdCriteria = layoutIdCriteria.and(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true,0);
            selectQuery.addSelectColumns(Arrays.asList(new Column[] { Column.getColumn("ADSLayout", "LAYOUT_NAME"), Column.getColumn("ADSLayout", "LAYOUT_ID")}));
            selectQuery.setCriteria(layoutIdCriteria);
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if(dObj.containsTable("ADSLayout")) {
            	// A single row is expected, since the criteria fix one LAYOUT_ID.
            	Row layoutRow = dObj.getRow("ADSLayout");
            	String complianceName = (String) layoutRow.get("LAYOUT_NAME");
            	Criteria criteria = new Criteria(Column.getColumn(METRACKER_VIEW_COMPLIANCE_TABLE, COMPLIANCE_POLICY_COLUMN), complianceName, 0);
    			// The tracking row is matched by compliance name, not by layout id.
    			Row r = dataObject.getRow(METRACKER_VIEW_COMPLIANCE_TABLE, criteria);
    			if (r != null) {
    				Long count = (Long) r.get(COMPLIANCE_COUNT_COLUMN);
    				// Example: a stored count of 3 becomes 4.
    				r.set(COMPLIANCE_COUNT_COLUMN, count+1);
    				this.dataObject.updateRow(r);
    			} else {
    				r = new Row(METRACKER_VIEW_COMPLIANCE_TABLE);
    				r.set(COMPLIANCE_POLICY_COLUMN, complianceName);    				
    				r.set(COMPLIANCE_COUNT_COLUMN, 1L);
    				this.dataObject.addRow(r);
    			}
            }   				
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in addViewedCompliance - "+e);
		}
	}
}
