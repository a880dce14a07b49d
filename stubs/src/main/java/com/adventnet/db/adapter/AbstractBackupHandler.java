// Stand-in for the host's persistence layer: the common part of the database backups. A backup is
// a zip of the store's rows (store.ser), of the database dump the adapter's handler makes, of
// index.props and, with a version handler, version.conf. With an archive password the zip is
// encrypted (AES, key derived from the password).
package com.adventnet.db.adapter;

import com.adventnet.db.adapter.BackupRestoreConfigurations.BACKUP_STATUS;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.RowStore;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

public abstract class AbstractBackupHandler implements BackupHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractBackupHandler.class.getName());
    private static final byte[] MAGIC = "ENCBKP1".getBytes(StandardCharsets.US_ASCII);

    /** Connections to the database, as RelationalAPI gives them. */
    protected DataSource dataSource = new RelationalDataSource();
    /** The operating system, as com.zoho.framework.utils.OSCheckUtil codes it. */
    protected int OS = com.zoho.framework.utils.OSCheckUtil.getOS();
    protected boolean incrementalBackupEnabled;
    protected final CleanUpTracker fileCleanUpTracker = new CleanUpTracker();
    protected VersionHandler backupRestoreHandler;
    protected volatile boolean backupDBInProgress;

    /** Files and folders to delete when the next backup starts (left by a backup that stopped). */
    public static class CleanUpTracker {

        private final Set<Path> paths = new LinkedHashSet<>();

        public synchronized void addToCleanupOnStartup(Path path) {
            paths.add(path);
        }

        synchronized void cleanUp() {
            for (Path p : paths) {
                deleteAll(p.toFile());
            }
            paths.clear();
        }

        synchronized void forget(Path path) {
            paths.remove(path);
        }
    }

    /** The version handler (a com.adventnet.mfw.VersionHandler class) written into backups. */
    protected void initVersionHandler(String className) throws BackupRestoreException {
        if (className == null || className.isEmpty()) {
            backupRestoreHandler = null;
            return;
        }
        try {
            backupRestoreHandler = (VersionHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new BackupRestoreException("Version handler " + className + " cannot be used", e);
        }
    }

    /** Used by the adapter's backupDB: the version handler class it was given. */
    public void useVersionHandler(String className) throws BackupRestoreException {
        initVersionHandler(className);
    }

    protected BackupStatus getBackupStatus(BackupDBParams params) {
        return new BackupStatus(params.zipFileName, params.backupStartTime != 0 ? params.backupStartTime
                : System.currentTimeMillis());
    }

    protected void sendBackupStatusNotification(BackupStatus status, BACKUP_STATUS state) {
        status.setStatus(state);
        LOGGER.log(Level.INFO, "Backup {0}: {1}", new Object[] {status.getZipFileName(), state});
    }

    /** The name of a new backup: "<prefix>_Backup<date>" when none is given. */
    protected String getBackUpFileName(String backupFile) {
        if (backupFile != null && !backupFile.isEmpty()) {
            return backupFile;
        }
        return "Backup_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** Whether the database's backup tool can be run. */
    protected abstract boolean checkBinaryForTableBackup();

    /** Writes the dump of the database (the tables the product's SQL uses) into the work folder. */
    protected abstract void dumpDatabase(File workFolder) throws IOException, BackupRestoreException;

    /** Backups of the store are always full: no incremental chain can follow one. */
    protected boolean isIncrementalBackupValid() {
        return false;
    }

    protected void enableIncrementalBackup() {
        incrementalBackupEnabled = true;
    }

    protected void disableIncrementalBackup() {
        incrementalBackupEnabled = false;
    }

    /** Marks the start of an online backup (nothing to hold: pg_dump reads one snapshot). */
    protected void startBackup(Statement statement, String backupName) throws SQLException {
        LOGGER.log(Level.INFO, "Backup {0} started", backupName);
    }

    protected void stopBackup(Statement statement) {
        backupDBInProgress = false;
    }

    /** The database kind written into index.props (postgres, mssql). */
    protected abstract String getDBType();

    /** The store's tables and the database's tables. */
    protected List<String> getTableNamesForBackUp() throws BackupRestoreException {
        Set<String> names = new LinkedHashSet<>(RowStore.getInstance().tableNames());
        try (Connection c = dataSource.getConnection()) {
            names.addAll(RelationalAPI.getInstance().getDBAdapter().getTables(c));
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "The database's tables are left out of the backup", e);
        }
        return new ArrayList<>(names);
    }

    /** Whether index properties (index.props) are of a backup this handler made for its database. */
    public boolean isValid(Properties backupProps) throws BackupRestoreException {
        if (backupProps == null) {
            throw new BackupRestoreException("No backup properties to check");
        }
        return backupProps.getProperty("backup_type") != null && getDBType().equals(backupProps.getProperty("db"));
    }

    /** index.props of a backup: what kind of backup it is and when it was taken. */
    protected Properties generateIndexProperties(BackupDBParams params, BackupStatus status) {
        Properties p = new Properties();
        p.setProperty("backup_type", String.valueOf(params.backupType));
        p.setProperty("backup_mode", String.valueOf(params.backupMode));
        p.setProperty("backup_content_type", String.valueOf(params.backupContentType));
        p.setProperty("backup_start_time", String.valueOf(status.getBackupStartTime()));
        p.setProperty("db", getDBType());
        if (params.fullbackup_zipname != null) {
            p.setProperty("full_backup_zipname", params.fullbackup_zipname);
        }
        if (params.previous_incr_backup_zipnames != null) {
            p.setProperty("previous_incr_backup_zipnames", params.previous_incr_backup_zipnames);
        }
        return p;
    }

    @Override
    public BackupResult doBackup(BackupDBParams params) throws BackupRestoreException {
        if (params.backupFolder == null) {
            throw new BackupRestoreException("No backup folder given");
        }
        fileCleanUpTracker.cleanUp();
        backupDBInProgress = true;
        params.backupStartTime = System.currentTimeMillis();
        params.zipFileName = getBackUpFileName(params.zipFileName);
        if (!params.zipFileName.endsWith(".zip")) {
            params.zipFileName = params.zipFileName + ".zip";
        }
        try {
            return doTableBackup(params);
        } finally {
            backupDBInProgress = false;
        }
    }

    /** Writes the backup's files into a work folder, zips it, and deletes the folder. */
    protected BackupResult doTableBackup(BackupDBParams params) throws BackupRestoreException {
        BackupStatus status = getBackupStatus(params);
        BackupResult result;
        try {
            result = new BackupResult(params.zipFileName, params.backupFolder.getCanonicalPath());
        } catch (IOException e) {
            throw new BackupRestoreException(e.getMessage(), e);
        }
        result.setBackupMode(params.backupMode);
        result.setBackupContentType(params.backupContentType);
        result.setStartTime(params.backupStartTime);
        String name = params.zipFileName.substring(0, params.zipFileName.length() - 4);
        File work = new File(params.backupFolder, name);
        File zipFile = new File(params.backupFolder, params.zipFileName);
        if (work.exists() || zipFile.exists()) {
            LOGGER.log(Level.WARNING, "A file named {0} is already there", work);
            result.setBackupStatus(BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            sendBackupStatusNotification(status, BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            return result;
        }
        work.mkdirs();
        fileCleanUpTracker.addToCleanupOnStartup(work.toPath());
        sendBackupStatusNotification(status, BACKUP_STATUS.BACKUP_PROCESS_STARTED);
        try {
            try (OutputStream out = new FileOutputStream(new File(work, "store.ser"))) {
                RowStore.getInstance().writeSnapshot(out);
            }
            for (String t : getTableNamesForBackUp()) {
                result.addTable(t);
            }
            if (checkBinaryForTableBackup()) {
                dumpDatabase(work);
            } else {
                LOGGER.warning("The database's backup tool is not found: the database is not in this backup");
            }
            Properties index = generateIndexProperties(params, status);
            writeProps(new File(work, "index.props"), index, "backup index");
            if (backupRestoreHandler != null) {
                String version = backupRestoreHandler.getCurrentVersion();
                if (version == null) {
                    result.setBackupStatus(BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                    sendBackupStatusNotification(status, BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                    return result;
                }
                Properties v = new Properties();
                v.setProperty("handler", backupRestoreHandler.getClass().getName());
                v.setProperty("version", version);
                writeProps(new File(work, "version.conf"), v, "version properties");
            }
            sendBackupStatusNotification(status, BACKUP_STATUS.GOING_TO_CREATE_BACKUPZIP);
            zip(params.backupFolder, params.zipFileName, work, false, true, null, null, params.archivePassword,
                    params.archiveEncAlgo);
            sendBackupStatusNotification(status, BACKUP_STATUS.BACKUPZIP_CREATION_COMPLETED);
        } catch (IOException e) {
            result.setBackupStatus(BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            sendBackupStatusNotification(status, BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_DUMPING, e);
        } finally {
            deleteAll(work);
            fileCleanUpTracker.forget(work.toPath());
        }
        params.backupEndTime = System.currentTimeMillis();
        params.backupSize = zipFile.length();
        result.setBackupSize(params.backupSize);
        result.setEndTime(params.backupEndTime);
        result.calculateDuration();
        status.setBackupEndTime(params.backupEndTime);
        result.setBackupStatus(BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);
        sendBackupStatusNotification(status, BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);
        return result;
    }

    /** The tool of the bundled database (db.home/bin), else the one on the PATH. */
    public static String dbBinary(String name) {
        String home = System.getProperty("db.home");
        if (home != null) {
            File f = new File(home, "bin" + File.separator + name);
            if (f.exists() || new File(f.getPath() + ".exe").exists()) {
                return f.getPath();
            }
        }
        return name;
    }

    /** Whether the tool can be run (answers --version within 30 seconds). */
    protected static boolean canRun(String binary) {
        try {
            Process p = new ProcessBuilder(binary, "--version").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Runs a PostgreSQL tool with the password in PGPASSWORD; fails on a non-zero exit. */
    public static void run(List<String> command, String password) throws BackupRestoreException {
        run(command, "PGPASSWORD", password == null ? "" : password);
    }

    /** Runs a tool with the password (unless null) in the environment variable; fails on a non-zero exit. */
    protected static void run(List<String> command, String passwordVariable, String password)
            throws BackupRestoreException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (password != null) {
            pb.environment().put(passwordVariable, password);
        }
        try {
            Process proc = pb.start();
            String output = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (proc.waitFor() != 0) {
                throw new BackupRestoreException(command.get(0) + " failed: " + output);
            }
        } catch (IOException e) {
            throw new BackupRestoreException(command.get(0) + " could not be run", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BackupRestoreException("Interrupted", e);
        }
    }

    /** Adds the names of the extra entries of the backup to its table list. */
    protected void addSpecXMLEntryToProps(Properties props) {
        props.setProperty("store", "store.ser");
    }

    /**
     * Zips the files of the folder (or the folder itself) into zipFolder/zipFileName, with only the
     * included files when a list is given and without the excluded ones; a password encrypts it.
     */
    protected void zip(File zipFolder, String zipFileName, File contentDirectory, boolean includeContentDirectoryToo,
            boolean includeFilesInContentDirectory, List<String> includeFileList, List<String> excludeFileList,
            String archivePassword, String encAlgo) throws BackupRestoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            Path base = includeContentDirectoryToo ? contentDirectory.toPath().getParent() : contentDirectory.toPath();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(contentDirectory.toPath())) {
                files = walk.filter(Files::isRegularFile).collect(java.util.stream.Collectors.toList());
            }
            for (Path f : files) {
                String entry = base.relativize(f).toString().replace(File.separatorChar, '/');
                String fileName = f.getFileName().toString();
                if (!includeFilesInContentDirectory && f.getParent().equals(contentDirectory.toPath())
                        || includeFileList != null && !includeFileList.contains(fileName)
                        || excludeFileList != null && excludeFileList.contains(fileName)) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(entry));
                Files.copy(f, zos);
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
        }
        byte[] data = bytes.toByteArray();
        try (OutputStream out = new FileOutputStream(new File(zipFolder, zipFileName))) {
            out.write(archivePassword == null || archivePassword.isEmpty() ? data : encrypt(data, archivePassword));
        } catch (IOException | GeneralSecurityException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
        }
    }

    private static SecretKeySpec key(String password, byte[] salt) throws GeneralSecurityException {
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    static byte[] encrypt(byte[] data, String password) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] sealed = CryptoUtil.seal(key(password, salt), data);
        return ByteBuffer.allocate(MAGIC.length + salt.length + sealed.length).put(MAGIC).put(salt).put(sealed).array();
    }

    static boolean isEncrypted(byte[] data) {
        if (data.length < MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    static byte[] decrypt(byte[] data, String password) throws GeneralSecurityException {
        byte[] salt = java.util.Arrays.copyOfRange(data, MAGIC.length, MAGIC.length + 16);
        return CryptoUtil.open(key(password, salt), data, MAGIC.length + 16);
    }

    /** Unpacks a backup (decrypted with the password when it is encrypted) into the folder. */
    public static void unzip(File zipFile, File folder, String password) throws BackupRestoreException {
        try {
            byte[] data = Files.readAllBytes(zipFile.toPath());
            if (isEncrypted(data)) {
                if (password == null) {
                    throw new BackupRestoreException("The backup " + zipFile + " is encrypted: a password is needed");
                }
                data = decrypt(data, password);
            }
            try (ZipInputStream zis = new ZipInputStream(new java.io.ByteArrayInputStream(data))) {
                for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                    File out = new File(folder, e.getName()).getCanonicalFile();
                    if (!out.toPath().startsWith(folder.getCanonicalFile().toPath())) {
                        throw new BackupRestoreException("Entry outside the backup folder: " + e.getName());
                    }
                    if (e.isDirectory()) {
                        out.mkdirs();
                    } else {
                        out.getParentFile().mkdirs();
                        Files.copy(zis, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_UNZIPPING, e);
        } catch (GeneralSecurityException e) {
            throw new BackupRestoreException("The backup password is wrong or the file is damaged", e);
        }
    }

    public static void writeProps(File f, Properties p, String comment) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, comment);
        }
    }

    public static Properties readProps(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    public static void deleteAll(File f) {
        if (!f.exists()) {
            return;
        }
        try (Stream<Path> walk = Files.walk(f.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not delete " + f, e);
        }
    }

    @Override
    public void doCleanup(List<String> filesToBeCleaned) {
        for (String f : filesToBeCleaned) {
            deleteAll(new File(f));
        }
    }

    /** DataSource over RelationalAPI's connections. */
    static final class RelationalDataSource implements DataSource {

        private PrintWriter logWriter;

        @Override
        public Connection getConnection() throws SQLException {
            return RelationalAPI.getInstance().getConnection();
        }

        @Override
        public Connection getConnection(String user, String password) throws SQLException {
            return java.sql.DriverManager.getConnection(RelationalAPI.getURL(), user, password);
        }

        @Override
        public PrintWriter getLogWriter() {
            return logWriter;
        }

        @Override
        public void setLogWriter(PrintWriter out) {
            logWriter = out;
        }

        @Override
        public void setLoginTimeout(int seconds) {
            java.sql.DriverManager.setLoginTimeout(seconds);
        }

        @Override
        public int getLoginTimeout() {
            return java.sql.DriverManager.getLoginTimeout();
        }

        @Override
        public Logger getParentLogger() {
            return LOGGER;
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            if (iface.isInstance(this)) {
                return iface.cast(this);
            }
            throw new SQLException("Not a wrapper of " + iface);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) {
            return iface.isInstance(this);
        }
    }
}
