/*
 * Stores and reads compliance results keyed by rule id and source. Saving puts every new result
 * row and detail row into one data object, deletes the stored rows for the same rule and source
 * pairs, then writes the new object. Reading builds one query that both the count and the page
 * reader use. It joins results with their details and their rule, and filters by rule, source and
 * an optional detail status. The page reader turns the rows into a single ComplianceRuleResult.
 * Each public method catches any exception and logs it at SEVERE instead of throwing, then returns
 * null or whatever it has built so far.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResultDetails;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceRuleResultController {

    private static final Logger LOGGER = Logger.getLogger(ComplianceRuleResultController.class.getName());

    /**
     * Replaces stored results for every rule and source in the list and returns the distinct
     * sources seen.
     */
    public static HashSet<String> saveComplianceRuleResults(List<ComplianceRuleResult> complianceRuleResults) {
        // Created outside the try so it is still returned on failure, possibly holding sources
        // whose results were never written.
        HashSet<String> sourceList = new HashSet<>();
        try {
            List<Long> ruleIdList = new ArrayList<>();
            Criteria pairCriteria = null;
            // All new rows for the whole list go into this one object so that a single update at
            // the end writes them together.
            DataObject dataObject = CommonUtil.getPersistenceLite().constructDataObject();
            for (ComplianceRuleResult complianceRuleResult : complianceRuleResults) {
                ruleIdList.add(complianceRuleResult.getRuleId());
                // Being a set, two results with the same source add that source only once.
                sourceList.add(complianceRuleResult.getSourceData());
                Criteria currentPair = new Criteria(Column.getColumn("FwComplianceRuleResults", "RULE_ID"), complianceRuleResult.getRuleId(), 0)
                        .and(new Criteria(Column.getColumn("FwComplianceRuleResults", "SOURCE"), complianceRuleResult.getSourceData(), 0));
                // For results (1,"a") and (2,"b") this builds (RULE_ID=1 AND SOURCE=a) OR
                // (RULE_ID=2 AND SOURCE=b). The list conditions alone would also cover the mixed
                // pairs (1,b) and (2,a), which this pair condition leaves out.
                pairCriteria = (pairCriteria == null) ? currentPair : pairCriteria.or(currentPair);
                Row ruleResultRow = new Row("FwComplianceRuleResults");
                ruleResultRow.set("RULE_ID", complianceRuleResult.getRuleId());
                ruleResultRow.set("RESULT_STATUS", complianceRuleResult.getAnalysisStatus());
                ruleResultRow.set("SOURCE", complianceRuleResult.getSourceData());
                List<ComplianceRuleResultDetails> resultDataList = complianceRuleResult.getResultData();
                dataObject.addRow(ruleResultRow);
                // getResultData must not be null; a null list throws here, the exception is
                // logged, and no update has run yet, so nothing is written.
                for (ComplianceRuleResultDetails complianceRuleResultDetails : resultDataList) {
                    Row resultDataRow = new Row("FwComplianceRuleResultDetails");
                    // RESULT_ID is read from the new row before saving, so detail rows are linked
                    // through the data object rather than through a stored id.
                    resultDataRow.set("RESULT_ID", ruleResultRow.get("RESULT_ID"));
                    resultDataRow.set("STATUS", complianceRuleResultDetails.getStatus());
                    resultDataRow.set("OBJECT", complianceRuleResultDetails.getValue());
                    dataObject.addRow(resultDataRow);
                }
            }
            // The delete matches only the rule and source pairs in this list.
            Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleResults", "RULE_ID"), ruleIdList.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleResults", "SOURCE"), sourceList.toArray(), 8));
            if (pairCriteria != null) {
                criteria = criteria.and(pairCriteria);
            }
            // Reads the stored rows so that deleteRows can mark them in this object; the deletion
            // reaches the database only through the update that follows.
            DataObject oldDataObject = CommonUtil.getPersistenceLite().get("FwComplianceRuleResults", criteria);
            // Old rows are deleted and saved first, so the new rows are not matched by this
            // criteria.
            if (!oldDataObject.isEmpty()) {
                oldDataObject.deleteRows("FwComplianceRuleResults", criteria);
                CommonUtil.getPersistenceLite().update(oldDataObject);
            }
            // Runs only after the delete has been written, so a failure at this point leaves the
            // listed pairs with no stored results.
            CommonUtil.getPersistenceLite().update(dataObject);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers learn of a failure only through
            // the log.
            LOGGER.log(Level.SEVERE, "Exception while saving compliance rule results|Trace : {0}", new Object[]{e});
        }
        return sourceList;
    }

    /**
     * Returns null when the count query fails, so callers must handle a missing count.
     */
    public static Long getComplianceRuleResultCount(final Long ruleId, final String source, final String filterCriteria) {
        try {
            // Counts the rows of the same query that getComplianceRuleResults pages through, with
            // no range set, so the total matches the filter used for each page.
            return DBUtilHandler.getTotalCount(formSelectQuery(ruleId, source, filterCriteria));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading compliance rule result count|Trace : {0}", new Object[]{e});
        }
        return null;
    }

    /**
     * Both joins use type 1 and results are sorted by OBJECT, so paging is stable across pages.
     */
    private static SelectQuery formSelectQuery(final Long ruleId, final String source, final String filterCriteria) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwComplianceRuleResults"));
        selectQuery.addSelectColumn(Column.getColumn("FwComplianceRuleResults", "RESULT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwComplianceRuleResults", "SOURCE"));
        selectQuery.addSelectColumn(Column.getColumn("FwComplianceRuleResults", "RESULT_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("FwComplianceRuleResultDetails", "RESULT_DATA_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwComplianceRuleResultDetails", "OBJECT"));
        selectQuery.addSelectColumn(Column.getColumn("FwComplianceRuleResultDetails", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("FwComplianceRules", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwComplianceRules", "RESPONSE_TYPE"));
        // Both rule and source must match exactly, so each query covers one rule on one source.
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleResults", "RULE_ID"), ruleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleResults", "SOURCE"), source, 0));
        selectQuery.addJoin(new Join("FwComplianceRuleResults", "FwComplianceRuleResultDetails", new String[]{"RESULT_ID"}, new String[]{"RESULT_ID"}, 1));
        selectQuery.addJoin(new Join("FwComplianceRuleResults", "FwComplianceRules", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwComplianceRuleResultDetails", "OBJECT"), true));
        // Any filter other than ALL and SUCCESS, such as FAILED, selects detail status 0; SUCCESS
        // selects 1.
        if (!filterCriteria.equals("ALL")) {
            criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleResultDetails", "STATUS"), (filterCriteria.equals("SUCCESS")? 1 : 0), 0));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Reads one page of detail rows for a rule on a source and gathers them, together with the
     * result status and the rule's response type, into a single result object.
     */
    public static ComplianceRuleResult getComplianceRuleResults(Long ruleId, String source, int limit, int offset, boolean isSummary, String filterCriteria) {
        ComplianceRuleResult complianceRuleResult = null;
        try {
            SelectQuery selectQuery = formSelectQuery(ruleId, source, filterCriteria);
            // Paging applies only when both limit and offset are set; -1 in either returns every
            // row.
            if (limit != -1 && offset != -1) {
                // The offset is passed as the range start and the limit as its size, so limit 25
                // with offset 50 asks for 25 detail rows starting at position 50.
                selectQuery.setRange(new Range(offset, limit));
            }
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            // Returns null when nothing matches or the query fails.
            if (!dataObject.isEmpty()) {
                // Rule and source are fixed by the query, so the first result row supplies SOURCE
                // and RESULT_STATUS for the whole returned object.
                Row ruleResultRow = dataObject.getFirstRow("FwComplianceRuleResults");
                List<ComplianceRuleResultDetails> resultDataList = new ArrayList<>();
                // The response type belongs to the rule, so the value from its first row is copied
                // onto every detail.
                Row ruleRow = dataObject.getFirstRow("FwComplianceRules");
                String responseType = (String)ruleRow.get("RESPONSE_TYPE");
                Iterator resultDataIterator = dataObject.getRows("FwComplianceRuleResultDetails");
                while (resultDataIterator.hasNext()) {
                    Row resultDataRow = (Row)resultDataIterator.next();
                    // STATUS is read as a Long and OBJECT as a String; a stored value of any other
                    // type makes the cast throw, which the catch logs.
                    ComplianceRuleResultDetails resultData = new ComplianceRuleResultDetails((Long)resultDataRow.get("STATUS"), (String)resultDataRow.get("OBJECT"));
                    resultData.setResponseType(responseType);
                    resultDataList.add(resultData);
                    // In summary mode only the first detail row is kept.
                    if (isSummary) {
                        break;
                    }
                }
                // RULE_ID is taken from the joined rule row, not from the result row.
                complianceRuleResult = new ComplianceRuleResult((Long)ruleRow.get("RULE_ID"), (String)ruleResultRow.get("SOURCE"), (Long)ruleResultRow.get("RESULT_STATUS"), resultDataList);
                return complianceRuleResult;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading compliance rule results|Trace : {0}", new Object[]{e});
        }
        // Reached only when no row matched or an exception was caught, so here the value is still
        // null.
        return complianceRuleResult;
    }
}
