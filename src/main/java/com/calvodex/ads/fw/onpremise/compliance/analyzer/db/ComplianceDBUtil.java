/*
 * Adds to the common compliance database helper a lookup of a compliance rule schedule row by its
 * name in the FwComplianceRuleSchedules table.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class ComplianceDBUtil extends com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil {

    /**
     * Selects every column of FwComplianceRuleSchedules rows matching scheduleName on
     * SCHEDULE_NAME and returns the first row of the result. If several rows match, only that
     * first one reaches the caller. Persistence failures surface as DataAccessException.
     */
    public static Row getComplianceAnalyzerSchedulerRow(String scheduleName) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwComplianceRuleSchedules"));
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleSchedules", "SCHEDULE_NAME"), scheduleName, 0);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Row scheudleRow = dataObject.getFirstRow("FwComplianceRuleSchedules");
        return scheudleRow;
    }

}
