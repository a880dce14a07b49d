/*
 * Splits the rows of one table that match an optional criteria into consecutive UNIQUE_ID ranges
 * and hands them out one criteria at a time. The constructor builds a single select over the
 * primary key columns, sorted ascending, and at once looks up the first left id and the following
 * right id. That select is reused, and each lookup overwrites its criteria and range. Callers loop
 * while hasNext is true and call getNextCriteria, which returns the current range and then
 * advances both ids.
 */
package com.calvodex.wsmfw.apf.discovery.service.query_manager;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.List;

public class APFDiscQueryPartitioner {

    private final int batchSize;
    private final String tableName;
    private final Criteria initialCriteria;

    private final Persistence persistence;
    private final SelectQuery selectQuery;
    /**
     * The left and right ids bound the partition that the next getNextCriteria call returns. A
     * null left id means no partitions remain; a null right id means the current partition is the
     * last.
     */
    private Long leftUniqueId;
    private Long rightUniqueId;

    public APFDiscQueryPartitioner(int batchSize, String tableName, List<Join> joins, Criteria initialCriteria) throws MetaDataException, DataAccessException, APFDiscException {
        this.batchSize = batchSize;
        this.tableName = tableName;
        this.persistence = CommonUtil.getPersistence();
        this.selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        this.initialCriteria = initialCriteria;
        PrimaryKeyDefinition primaryKeyDefinition = MetaDataUtil.getTableDefinitionByName(this.tableName).getPrimaryKey();
        primaryKeyDefinition.getColumnList().forEach(columnName ->{
            this.selectQuery.addSelectColumn(Column.getColumn(this.tableName, columnName));
            this.selectQuery.addSortColumn(new SortColumn(this.tableName, columnName, true));
        });
        // The joins list must be non-null here, and the joins are added before the first lookup
        // runs so that every lookup uses them.
        joins.forEach(selectQuery::addJoin);
        this.leftUniqueId = getFirstLeftUniqueId();
        this.rightUniqueId = getRightUniqueId();
    }

    /**
     * Returns null when no row matches, which makes hasNext false from the start.
     */
    private Long getFirstLeftUniqueId() throws DataAccessException {
        if(initialCriteria != null) {
            selectQuery.setCriteria(initialCriteria);
        }
        selectQuery.setRange(new Range(1, 1));
        DataObject dataObject = persistence.get(selectQuery);
        if(dataObject.isEmpty()) {
            return null;
        }
        // UNIQUE_ID is cast to Long, so the table needs that column with long values. Rows are
        // ordered by the primary key sort columns, not by UNIQUE_ID itself.
        return (Long) dataObject.getFirstRow(tableName).get("UNIQUE_ID");
    }

    private Long getLeftUniqueId() {
        return rightUniqueId;
    }

    // Looks up the id that starts the next partition, batchSize rows after the current left id
    private Long getRightUniqueId() throws DataAccessException {
        if(leftUniqueId == null) {
            return null;
        }
        // Only ids after the left id count, and initialCriteria is applied as well, so the
        // boundary lookup skips rows the caller filtered out.
        Criteria criteria = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), leftUniqueId, 5);
        criteria = initialCriteria != null ? criteria.and(initialCriteria) : criteria;
        selectQuery.setCriteria(criteria);
        selectQuery.setRange(new Range(this.batchSize, 1));
        DataObject dataObject = persistence.get(selectQuery);
        // When no row is found, the current partition has no right bound.
        if(dataObject.isEmpty()) {
            return null;
        }
        return (Long) dataObject.getFirstRow(tableName).get("UNIQUE_ID");
    }

    public boolean hasNext() {
        return leftUniqueId != null;
    }

    /**
     * Returns initialCriteria and-ed with a UNIQUE_ID condition on the left id using operator 4
     * and, when a right id exists, one on the right id using operator 7. It then shifts the
     * window: the old right id becomes the left id, and a new right id is looked up.
     */
    public Criteria getNextCriteria() throws DataAccessException {
        Criteria criteria = null;
        if(initialCriteria != null) {
            criteria = initialCriteria;
        }
        Criteria leftIdCriteria = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), this.leftUniqueId, 4);
        criteria = criteria != null ? criteria.and(leftIdCriteria) : leftIdCriteria;
        if(rightUniqueId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), this.rightUniqueId, 7));
        }
        // For example, with ids 1 and R1, the first call returns criteria for 1 and R1, then sets
        // left to R1 and right to R2. Once a call returns criteria with no right bound, left
        // becomes null and hasNext turns false.
        this.leftUniqueId = getLeftUniqueId();
        this.rightUniqueId = getRightUniqueId();
        return criteria;
    }
}
