// Stand-in for the host's persistence layer: opens persistence. It reads the configurations
// (conf/Persistence/persistence-configurations.xml, then conf/customer-config.xml over it) and the
// database parameters (conf/database_params.conf: url, username, password), sets up the database
// adapter, and attaches the store to that database, loading the shipped data of conf/data on a
// cold start (a database that holds none of the product's tables). The conf folder is the one given to initializeDB,
// else the server.conf system property, else server.home/conf.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    private static String confDir;
    private static Map<String, String> values;
    private static Map<String, Properties> props;
    private static boolean initialized;
    private static boolean coldStart = true;

    private PersistenceInitializer() {
    }

    static synchronized String getConfDir() {
        if (confDir != null) {
            return confDir;
        }
        String conf = System.getProperty("server.conf");
        return conf != null ? conf : new File(System.getProperty("server.home", "."), "conf").getPath();
    }

    /** Reads the configurations again from the conf folder. */
    public static synchronized void loadPersistenceConfigurations() throws Exception {
        Map<String, String> v = new HashMap<>();
        Map<String, Properties> p = new HashMap<>();
        v.put("DBName", "postgres");
        v.put("StartDBServer", "false");
        for (File f : new File[] {new File(new File(getConfDir(), "Persistence"), "persistence-configurations.xml"),
                ConfigurationParser.extendedConfFile()}) {
            ConfigurationParser parser = new ConfigurationParser(f.getPath());
            v.putAll(parser.getConfigurationValues());
            for (Map.Entry<String, Properties> e : parser.getConfigurationProps().entrySet()) {
                p.computeIfAbsent(e.getKey(), k -> new Properties()).putAll(e.getValue());
            }
        }
        values = v;
        props = p;
    }

    private static synchronized void ensureLoaded() {
        if (values == null) {
            try {
                loadPersistenceConfigurations();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the persistence configurations of " + getConfDir(), e);
            }
        }
    }

    public static synchronized String getConfigurationValue(String name) {
        ensureLoaded();
        return values.get(name);
    }

    /** The property set of that name (for example of a database: "postgres"), or null. */
    public static synchronized Properties getConfigurationProps(String name) {
        ensureLoaded();
        return props.get(name);
    }

    public static String getDBParamsFilePath() {
        return new File(getConfDir(), "database_params.conf").getPath();
    }

    /**
     * The database parameters of a params file, with the parts of the url (host / Server, Port as
     * an Integer, DBName); without the file, those of RelationalAPI (localhost).
     */
    public static Properties getDBProps(String paramsFilePath) {
        Properties p = new Properties();
        File f = paramsFilePath == null || paramsFilePath.isEmpty() ? null : new File(paramsFilePath);
        if (f != null && f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException("Cannot read " + f, e);
            }
        }
        if (p.getProperty("url") == null) {
            p.setProperty("url", RelationalAPI.getURL());
        }
        if (p.getProperty("username") == null) {
            p.setProperty("username", System.getProperty("db.user", "postgres"));
        }
        if (p.getProperty("password") == null) {
            p.setProperty("password", System.getProperty("db.password", ""));
        } else {
            p.setProperty("password", PersistenceUtil.decryptPassword(p.getProperty("password")));
        }
        String u = p.getProperty("url");
        Map<?, ?> url = (u.startsWith("jdbc:sqlserver:") ? new com.adventnet.db.adapter.mssql.MssqlDBAdapter()
                : new PostgresDBAdapter()).splitConnectionURL(u);
        p.putAll(url);
        if (url.get("Server") != null) {
            p.put("host", url.get("Server"));
        }
        return p;
    }

    public static Properties getDefaultDBProps() {
        return getDBProps(getDBParamsFilePath());
    }

    /** An adapter for the database of the props' url: PostgreSQL or SQL Server. */
    public static DBAdapter createDBAdapter(Properties dbProps) throws Exception {
        String url = dbProps.getProperty("url", "");
        DBAdapter adapter;
        if (url.isEmpty() || url.startsWith("jdbc:postgresql:")) {
            adapter = new PostgresDBAdapter();
        } else if (url.startsWith("jdbc:sqlserver:")) {
            adapter = new com.adventnet.db.adapter.mssql.MssqlDBAdapter();
        } else {
            throw new IllegalArgumentException("No database adapter for " + url);
        }
        adapter.initialize(dbProps);
        return adapter;
    }

    /** Reads the configurations and points the database adapter at the database parameters. */
    public static synchronized void initializeRelationalAPI(String confFileDir) throws Exception {
        if (confFileDir != null) {
            confDir = confFileDir;
        }
        loadPersistenceConfigurations();
        RelationalAPI.getInstance().setDBAdapter(createDBAdapter(getDefaultDBProps()));
    }

    /** Opens persistence: configurations, database adapter, then the store. */
    public static synchronized void initializeDB(String confFileDir) throws Exception {
        initializeRelationalAPI(confFileDir);
        if ("true".equals(getConfigurationValue("StartDBServer"))) {
            Properties p = getDefaultDBProps();
            RelationalAPI.getInstance().getDBAdapter().getDBInitializer().startDBServer((Integer) p.get("Port"),
                    p.getProperty("host"), p.getProperty("username"), p.getProperty("password"));
        }
        initializeMickey(false);
    }

    public static void initialize(String confFileDir) throws Exception {
        initializeDB(confFileDir);
    }

    /**
     * Makes the store ready: reads the data dictionaries of conf/data, attaches the store to the
     * database, and on a cold start (the database holds none of the product's tables) loads the
     * product's shipped rows (loadShippedData).
     */
    public static synchronized void initializeMickey(boolean startModules) throws Exception {
        if (!initialized) {
            File data = new File(getConfDir(), "data");
            loadShippedData(data, false);
            coldStart = RowStore.getInstance().attach(getDefaultDBProps());
            if (coldStart) {
                loadShippedData(data, true);
                RowStore.getInstance().settle();
            }
            initialized = true;
            LOGGER.log(Level.INFO, "Persistence ready on {0} (cold start: {1})",
                    new Object[] {getDefaultDBProps().getProperty("url"), coldStart});
        }
    }

    /**
     * Loads the shipped data of a folder (conf/data): every data dictionary in it (a *.xml file
     * whose root is data-dictionary: the column types of its tables), or, with rows, every other
     * *.xml file, a data-object XML file (Xml2DoConverter), each added in one go; files in name order.
     */
    static void loadShippedData(File dir, boolean rows) throws Exception {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        java.util.List<File> data = new java.util.ArrayList<>();
        for (File f : files) {
            if (isDataDictionary(f)) {
                if (!rows) {
                    com.adventnet.db.persistence.metadata.util.MetaDataUtil.loadDataDictionary(f.toURI().toURL(), false);
                }
            } else if (rows) {
                data.add(f);
            }
        }
        for (File f : data) {
            DataObject d = com.adventnet.persistence.xml.Xml2DoConverter.transform(f.toURI().toURL());
            DataAccess.add(d);
            LOGGER.log(Level.INFO, "Loaded the shipped data of {0} ({1} tables)", new Object[] {f.getName(), d.getTableNames().size()});
        }
    }

    private static boolean isDataDictionary(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            javax.xml.stream.XMLStreamReader r = javax.xml.stream.XMLInputFactory.newFactory().createXMLStreamReader(in);
            while (r.hasNext() && r.next() != javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                // skip to the root element
            }
            return r.isStartElement() && "data-dictionary".equals(r.getLocalName());
        } catch (javax.xml.stream.XMLStreamException e) {
            throw new IOException("Cannot read " + f + ": " + e.getMessage(), e);
        }
    }

    /** Reads the database parameters again and points the database adapter at them. */
    public static synchronized void loadDBParams() throws Exception {
        RelationalAPI.getInstance().setDBAdapter(createDBAdapter(getDefaultDBProps()));
    }

    /**
     * Loads a module: the definitions of its data dictionary (conf/MODULE/data-dictionary.xml
     * under the conf folder), then its rows (conf/MODULE/data.xml, a data-object XML file) when
     * the store has none of them yet.
     */
    public static synchronized void loadModule(String moduleName) throws Exception {
        File dir = new File(getConfDir(), moduleName);
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("No module " + moduleName + " in " + getConfDir());
        }
        File dd = new File(dir, "data-dictionary.xml");
        com.adventnet.db.persistence.metadata.DataDictionary dictionary = null;
        if (dd.isFile()) {
            dictionary = com.adventnet.db.persistence.metadata.util.MetaDataUtil.loadDataDictionary(dd.toURI().toURL(), false);
        }
        File data = new File(dir, "data.xml");
        if (data.isFile()) {
            DataObject d = com.adventnet.persistence.xml.Xml2DoConverter.transform(data.toURI().toURL(), true);
            boolean loaded = false;
            for (String t : d.getTableNames()) {
                loaded |= !"ConfFile".equalsIgnoreCase(t) && !"UVHValues".equalsIgnoreCase(t)
                        && RowStore.getInstance().hasTable(t) && !DataAccess.get(t, (com.adventnet.ds.query.Criteria) null).isEmpty();
            }
            if (!loaded) {
                DataAccess.add(d);
            }
        }
        LOGGER.log(Level.INFO, "Module {0} loaded ({1} tables defined)",
                new Object[] {moduleName, dictionary == null ? 0 : dictionary.getTableDefinitions().size()});
    }

    /**
     * Sets up the query preprocessor of a multi-tenant (SAS) setup. This persistence serves a
     * single tenant, so there is none to set up; the call is logged.
     */
    public static void initializePreprocessor() {
        LOGGER.log(Level.INFO, "Single-tenant persistence: no SAS query preprocessor to set up");
    }

    /** Makes the sequence generators of every defined table's generated columns. */
    public static void initializeSeqGenerator() throws Exception {
        for (com.adventnet.db.persistence.metadata.TableDefinition td
                : com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitions()) {
            com.adventnet.persistence.internal.SequenceGeneratorRepository.initGeneratorValues(td);
        }
    }

    public static synchronized boolean isColdStart() {
        return coldStart;
    }

    /** Stops the database server when persistence started it (StartDBServer). */
    public static synchronized void stopDB() throws Exception {
        if (values != null && "true".equals(values.get("StartDBServer"))) {
            Properties p = getDefaultDBProps();
            RelationalAPI.getInstance().getDBAdapter().getDBInitializer().stopDBServer((Integer) p.get("Port"),
                    p.getProperty("host"), p.getProperty("username"), p.getProperty("password"));
        }
        RowStore.getInstance().detach();
        initialized = false;
    }
}
