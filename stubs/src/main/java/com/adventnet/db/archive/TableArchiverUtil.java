// Stand-in for the host's persistence layer: the archive tables, where old rows of a table are
// moved. Each is recorded in the store table ArchiveTableDetails (ARCHIVE_TABLE_NAME,
// ACTUAL_TABLE_NAME).
package com.adventnet.db.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TableArchiverUtil {

    static final String TABLE = "ArchiveTableDetails";

    private TableArchiverUtil() {
    }

    private static Row archive(String archiveTableName) throws DataAccessException {
        DataObject d = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "ARCHIVE_TABLE_NAME"),
                archiveTableName, QueryConstants.EQUAL, false));
        return d.isEmpty() ? null : d.getFirstRow(TABLE);
    }

    public static boolean isArchiveTableExists(String archiveTableName) throws DataAccessException {
        return archive(archiveTableName) != null;
    }

    /** The table whose rows the archive table holds. */
    public static String getActualTable(String archiveTableName) throws DataAccessException {
        Row r = archive(archiveTableName);
        if (r == null) {
            throw new DataAccessException("No archive table " + archiveTableName);
        }
        return (String) r.get("ACTUAL_TABLE_NAME");
    }

    public static List<String> getAllArchivedTables() throws DataAccessException {
        List<String> out = new ArrayList<>();
        Iterator<?> it = DataAccess.get(TABLE, (Criteria) null).getRows(TABLE);
        while (it.hasNext()) {
            out.add((String) ((Row) it.next()).get("ARCHIVE_TABLE_NAME"));
        }
        return out;
    }
}
