// Stand-in for the host's persistence layer: moves the product's tables to another database. The
// source is the persistence store with the configured database (RelationalAPI) as its source
// connection; the destination is reached through JDBC with the url, username and password of the
// given db params. Every table of the store is created in the destination (from its definition,
// in the destination's types) when missing, and its rows are copied. A pre/post handler may be
// named by the persistence configuration value "DBMigrationPrePostHandler".
package com.adventnet.db.migration.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.migration.handler.DBMigrationPrePostHandler;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DBMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(DBMigrationUtil.class.getName());

    private static volatile boolean running;

    private DBMigrationUtil() {
    }

    public static boolean isDBMigrationRunning() {
        return running;
    }

    /** A new connection to the source database (the caller closes it). */
    public static Connection getSrcConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    /** Type of the source database, upper case (POSTGRES, MSSQL, ...). */
    public static String getSrcDBType() {
        return RelationalAPI.getInstance().getDBAdapter().getDBType().toUpperCase(Locale.ROOT);
    }

    public static synchronized void migrateTables(String destDBType, Properties destDBParams) throws Exception {
        if (destDBParams == null || destDBParams.getProperty("url") == null) {
            throw new IllegalArgumentException("The destination db params have no url");
        }
        running = true;
        try {
            DBMigrationPrePostHandler handler = handler();
            if (handler != null) {
                handler.preHandle();
            }
            DBAdapter dest = PersistenceInitializer.createDBAdapter(destDBParams);
            if (destDBType != null && !destDBType.equalsIgnoreCase(dest.getDBType())) {
                throw new IllegalArgumentException("Destination " + destDBType + " but the url is of " + dest.getDBType());
            }
            try (Connection c = DriverManager.getConnection(destDBParams.getProperty("url"),
                    destDBParams.getProperty("username"), destDBParams.getProperty("password"))) {
                for (String table : RowStore.getInstance().tableNames()) {
                    copyTable(table, dest, c);
                }
            }
            if (handler != null) {
                handler.postHandle();
            }
        } finally {
            running = false;
        }
    }

    private static DBMigrationPrePostHandler handler() throws ReflectiveOperationException {
        String cls = PersistenceInitializer.getConfigurationValue("DBMigrationPrePostHandler");
        return cls == null || cls.trim().isEmpty() ? null
                : (DBMigrationPrePostHandler) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
    }

    private static void copyTable(String table, DBAdapter dest, Connection c) throws Exception {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td == null || td.getColumnList().isEmpty()) {
            LOGGER.log(Level.INFO, "Table {0} has no columns; not migrated", table);
            return;
        }
        SQLGenerator gen = dest.getSQLGenerator();
        String destTable = gen.getDBSpecificTableName(table);
        List<String> columns = new ArrayList<>();
        List<String> defs = new ArrayList<>();
        for (ColumnDefinition cd : td.getColumnList()) {
            String name = gen.getDBSpecificColumnName(cd.getColumnName());
            columns.add(name);
            defs.add(name + " " + gen.getDBDataType(cd) + (cd.isNullable() ? "" : " NOT NULL"));
        }
        if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            List<String> pk = new ArrayList<>();
            for (String k : td.getPrimaryKey().getColumnList()) {
                pk.add(gen.getDBSpecificColumnName(k));
            }
            defs.add("PRIMARY KEY (" + String.join(", ", pk) + ")");
        }
        if (!dest.isTablePresentInDB(c, null, table)) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE " + destTable + " (" + String.join(", ", defs) + ")");
            }
        }
        DataObject rows = DataAccess.get(table, (Criteria) null);
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            marks.add("?");
        }
        int count = 0;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + destTable + " (" + String.join(", ", columns)
                + ") VALUES (" + String.join(", ", marks) + ")")) {
            Iterator<?> it = rows.getRows(table);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                int i = 1;
                for (ColumnDefinition cd : td.getColumnList()) {
                    ps.setObject(i++, r.get(cd.getColumnName()));
                }
                ps.addBatch();
                count++;
            }
            ps.executeBatch();
        }
        LOGGER.log(Level.INFO, "Migrated {0} rows of {1}", new Object[] {count, table});
    }
}
