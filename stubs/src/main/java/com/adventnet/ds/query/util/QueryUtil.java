// Stand-in for the host's persistence layer: helpers over query objects.
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Table;

import java.util.List;

public final class QueryUtil {

    private QueryUtil() {
    }

    /**
     * Gives the columns of the criteria (and columns compared with) their SQL type and definition,
     * from the definitions of the tables of the list their aliases name.
     */
    public static void setTypeForCriteria(Criteria criteria, List tableList) throws MetaDataException {
        if (criteria == null || criteria.isEmpty()) {
            return;
        }
        if (criteria.getOperator() != null) {
            setTypeForCriteria(criteria.getLeftCriteria(), tableList);
            setTypeForCriteria(criteria.getRightCriteria(), tableList);
            return;
        }
        setType(criteria.getColumn(), tableList);
        if (criteria.getValue() instanceof Column) {
            setType((Column) criteria.getValue(), tableList);
        }
    }

    private static void setType(Column column, List tableList) throws MetaDataException {
        if (column == null || column.getTableAlias() == null) {
            return;
        }
        for (Object o : tableList) {
            Table t = o instanceof Table ? (Table) o : Table.getTable(String.valueOf(o));
            String alias = t.getTableAlias() != null ? t.getTableAlias() : t.getTableName();
            if (column.getTableAlias().equalsIgnoreCase(alias)) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
                if (cd != null) {
                    column.setDefinition(cd);
                    column.setType(cd.getSQLType());
                }
                return;
            }
        }
    }
}
