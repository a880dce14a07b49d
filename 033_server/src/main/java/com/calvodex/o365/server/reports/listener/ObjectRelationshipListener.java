/*
 * Marks relationship rows as deleted once a report run that is not a full generation finishes,
 * then hands off to the parent's completion. The updaters are closed explicitly first, and the
 * override of closeUpdaters makes any later call on this listener only log. The update joins every
 * table returned for the report, selects rows of this account by their generation columns, and
 * sets IS_DELETED along with the current generation ID. Any failure in that step is logged, and
 * the parent completion still runs.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectRelationshipListener extends DBSourceRestAPIListener {

    @Override
    public void completeReport() {

        try {
            super.closeUpdaters();
            // A full generation rewrites all rows, so the deleted-marking update runs only for
            // partial runs.
            if (!fullGeneration) {
                UpdateQuery updateQuery = new UpdateQueryImpl(baseTableName);
                JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, true, true);
                for (int i = 0; i < tablesArray.length(); i++) {
                    JSONObject table = tablesArray.getJSONObject(i);
                    ReportsActionHandler.getJoin(table, baseTableName).ifPresent(updateQuery::addJoin);
                }
                Criteria c = new Criteria(Column.getColumn(reportConfig.getBaseTableName(), "GENERATION_ID"), reportConfig.getReportGenerationId(), 4);
                c = c.and(new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), generationId, 1));
                c = c.and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, 0));
                updateQuery.setCriteria(c);
                updateQuery.setUpdateColumn("IS_DELETED", true);
                updateQuery.setUpdateColumn("GENERATION_ID", generationId);
                // The SQL text is built only for the log line; the update itself goes through the
                // persistence layer on the next line.
                reportLogger.info("ObjectRelationshipListener :: query -> " + RelationalAPI.getInstance().getUpdateSQL(updateQuery));
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        } catch (Exception e) {
            reportLogger.log(Level.INFO, "Exception while updating delete relationships -> ", e);
        } finally {
            super.completeReport();
        }
    }

    @Override
    public void closeUpdaters() {
        reportLogger.log(Level.FINEST, "ObjectRelationshipListener:: closeUpdaters skipped during completeReport as it has been already called.");
    }
}
