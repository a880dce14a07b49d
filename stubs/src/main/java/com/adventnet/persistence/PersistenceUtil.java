// Stand-in for the host's persistence layer: helpers around persistence: ids of schedules and
// tasks by name, the database params file, passwords for it, free ports, table order.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

public final class PersistenceUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PREFIX = "AES:";

    private PersistenceUtil() {
    }

    /** 16 random letters and digits. */
    public static String generateRandomPassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static Long idByName(String table, String nameColumn, String idColumn, String name)
            throws DataAccessException {
        DataObject d = DataAccess.get(table, new Criteria(Column.getColumn(table, nameColumn), name,
                QueryConstants.EQUAL));
        Row r = d.getRow(table);
        if (r == null) {
            throw new DataAccessException("No " + table + " named " + name);
        }
        Object id = r.get(idColumn);
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
    }

    /** SCHEDULE_ID of the Schedule row of that SCHEDULE_NAME. */
    public static Long getIDByNameForSchedule(String scheduleName) throws DataAccessException {
        return idByName("Schedule", "SCHEDULE_NAME", "SCHEDULE_ID", scheduleName);
    }

    /** TASK_ID of the TaskEngine_Task row of that TASK_NAME. */
    public static Long getIDByNameForTask(String taskName) throws DataAccessException {
        return idByName("TaskEngine_Task", "TASK_NAME", "TASK_ID", taskName);
    }

    /** The Schedule row, with (withDetails) the rows of the other tables that hold its SCHEDULE_ID. */
    public static DataObject getSchedule(Long scheduleID, boolean withDetails) throws DataAccessException {
        DataObject d = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID,
                QueryConstants.EQUAL));
        if (withDetails) {
            for (String t : RowStore.getInstance().tablesWithColumn("SCHEDULE_ID")) {
                if (!t.equalsIgnoreCase("Schedule")) {
                    d.merge(DataAccess.get(t, new Criteria(Column.getColumn(t, "SCHEDULE_ID"), scheduleID,
                            QueryConstants.EQUAL)));
                }
            }
        }
        return d;
    }

    public static boolean isPortFree(int port) {
        return isPortFree(port, null);
    }

    /** Whether a server socket can be bound to the port (on the host, or on all addresses). */
    public static boolean isPortFree(int port, String hostName) {
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(true);
            s.bind(hostName == null ? new InetSocketAddress(port)
                    : new InetSocketAddress(InetAddress.getByName(hostName), port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void updateDBConf(String key, String value) throws IOException {
        File f = new File(PersistenceInitializer.getDBParamsFilePath());
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        p.setProperty(key, value);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "database parameters");
        }
    }

    /** Writes the (encrypted) password into conf/database_params.conf. */
    public static void updatePasswordInDBConf(String encryptedPassword) throws IOException {
        updateDBConf("password", encryptedPassword);
    }

    public static void updateUserNameInDBConf(String userName) throws IOException {
        updateDBConf("username", userName);
    }

    /** Encrypts database passwords for the params file. */
    public static final class PasswordProvider {

        private final String dbName;

        PasswordProvider(String dbName) {
            this.dbName = dbName;
        }

        public String getDBName() {
            return dbName;
        }

        public String getEncryptedPassword(String password) {
            try {
                return PREFIX + Base64.getEncoder().encodeToString(CryptoUtil.seal(key(), password.getBytes(StandardCharsets.UTF_8)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("AES is not available", e);
            }
        }
    }

    public static PasswordProvider getDBPasswordProvider(String dbName) {
        return new PasswordProvider(dbName);
    }

    /** AES key from the db.password.key system property. */
    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(System.getProperty("db.password.key", "").getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    /**
     * A password of the params file in clear: one written by the provider, or by the product's database
     * tools with the framework's text cipher (ChangeDBServer); any other is returned as is.
     */
    static String decryptPassword(String stored) {
        if (stored == null || !stored.startsWith(PREFIX)) {
            try {
                return stored == null ? null : CryptoUtil.decrypt(stored);
            } catch (IllegalArgumentException notCipherText) {
                return stored;
            }
        }
        try {
            byte[] all = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            return new String(CryptoUtil.open(key(), all, 0), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The database password cannot be decrypted with db.password.key", e);
        }
    }

    /** The tables with every table after the tables its foreign keys refer to. */
    public static List<String> sortTables(List<String> tableNames) throws MetaDataException {
        List<String> sorted = new ArrayList<>();
        List<String> pending = new ArrayList<>(tableNames);
        while (!pending.isEmpty()) {
            boolean moved = false;
            for (Iterator<String> it = pending.iterator(); it.hasNext();) {
                String t = it.next();
                if (parentsIn(t, pending).isEmpty()) {
                    sorted.add(t);
                    it.remove();
                    moved = true;
                }
            }
            if (!moved) {
                // a cycle: the rest keep their order
                sorted.addAll(pending);
                pending.clear();
            }
        }
        return sorted;
    }

    private static List<String> parentsIn(String table, List<String> among) throws MetaDataException {
        List<String> parents = new ArrayList<>();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td == null) {
            return parents;
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            String master = fk.getMasterTableName();
            if (master != null && !master.equalsIgnoreCase(table)
                    && among.stream().anyMatch(m -> m.equalsIgnoreCase(master))) {
                parents.add(master);
            }
        }
        return parents;
    }
}
