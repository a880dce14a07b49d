// Stand-in for the host's persistence layer: the read side of the persistence service.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence {

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /** Rows of the table whose values equal those set on the given row. */
    DataObject get(String tableName, Row conditionRow) throws DataAccessException;

    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    /** The tables joined in order; the optional ones with left joins. */
    DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;
}
