/*
 * Decides whether a patch may be applied to an installed product by running a fixed chain of
 * checks, each of which reports a failure through displayError and makes allowPatchUpgrade return
 * false. allowPatchUpgrade first runs file-based checks (leftover patch error files, pre/post
 * processor classes, a still-running server). It then sets the product.config and customer.config
 * system properties, starts the database layer and opens one connection. That connection passes
 * through the database checks, the metadata load, the duplicate-login query, the FOS and HA node
 * checks and finally the allowProductUpgrade hook. The server.home system property set at the
 * start is read later by the module, metadata and database-home lookups. Unexpected errors are
 * rethrown as IllegalArgumentException, and the database layer is stopped in a finally block
 * whether the chain passed, failed or threw.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.slave.CoreMasterHealthDetector;
import com.adventnet.persistence.fos.slave.MasterHealthDetector;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.Common;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.PatchValidator;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.mickey.ha.HAImpl;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses can override the protected checks and the public allowProductUpgrade hook to change
 * or extend the validation chain; every check reports its own error text before returning false.
 */
public class DefaultPatchValidator implements PatchValidator {

    private static final Logger LOGGER = Logger.getLogger(DefaultPatchValidator.class.getName());
  /**
   * Read once when the validator is built; displayError uses it to choose between a Swing dialog
   * and console output.
   */
  private final boolean isGUI = UpdateManager.isGUI();
    /**
     * Lower-cased with the English locale so the "windows" substring test in
     * checkIfShareNameExists does not depend on the machine's default locale.
     */
    String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);

    @Override
    public final boolean allowPatchUpgrade(final XmlData xmlData) {
        // Must come first: getModuleNames, loadMetaData and isDBVersionCompatible build paths from
        // this system property rather than calling UpdateManagerUtil again.
        System.setProperty("server.home", UpdateManagerUtil.getHomeDirectory()); //No I18N
        // The && chain short-circuits, so if a ppm.err file is present the server state is never
        // probed and the database is never started; the method then falls through to the final
        // return false.
        if(isPreviousPatchAppliedSucessfully() && isPrePostClassesDefinedProperly(xmlData) && isServerDown()) {
            try {
                // system_properties.conf is preferred; systemproperties.conf is tried only when
                // the first name is absent.
                final Path propsFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "system_properties.conf"); //No I18N
                File propsFile = propsFilePath.toFile();
                if (!propsFile.exists()) {
                    propsFile =  Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "systemproperties.conf").toFile(); //No I18N
                }
                final Properties systemProperties = new Properties();
                // When neither file exists the Properties stay empty, so both config properties
                // below take their default locations under conf.
                if (propsFile.exists()) {
                    final InputStream systemPropertiesStream = new FileInputStream(propsFile);
                    systemProperties.load(systemPropertiesStream);
                }
                // Values from the properties file are resolved against the bin directory, e.g.
                // product.config=../conf/my.xml becomes <home>/bin/../conf/my.xml.
                Path updateManagerRelativePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "bin");
                if (systemProperties.containsKey("product.config")) { //No I18N
                    System.setProperty("product.config", Paths.get(updateManagerRelativePath.toString(), systemProperties.getProperty("product.config")).toString()); //No I18N
                } else {
                    System.setProperty("product.config", Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "product-config.xml").toString()); //No I18N
                }
                // Same rule as product.config: a configured value is taken relative to bin,
                // otherwise conf/customer-config.xml is used.
                if (systemProperties.containsKey("customer.config")) { //No I18N
                    System.setProperty("customer.config", Paths.get(updateManagerRelativePath.toString(), systemProperties.getProperty("customer.config")).toString()); //No I18N
                } else {
                    System.setProperty("customer.config", Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "customer-config.xml").toString()); //No I18N
                }
                // Starts the persistence layer from the conf directory; everything below that uses
                // RelationalAPI depends on it, and the outer finally undoes it with stopDB.
                PersistenceInitializer.initializeDB(Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf").toString());
                RelationalAPI rAPIInstance = RelationalAPI.getInstance();
                Properties dbProps = rAPIInstance.getDBAdapter().getDBProps();
                // The domain test applies only to an mssql configuration with database properties
                // available; other databases go straight to the connection checks.
                if (dbProps != null && PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) { //No I18N
                    String url = dbProps.getProperty("url");
                    //checking jTDS driver connection.. whether sql server and the client machine running in the same domain or not.
                    if (url.startsWith("jdbc:jtds:") && !isJDBCConnectsCrossDomain(url)) { //No I18N
                        displayError("SQL Server and the client machine are running in different domain. Kindly configure sql server and client in the same domain."); //No I18N
                        return false;
                    }
                }
                // The connection is closed by the inner finally, before the outer finally stops
                // the database layer.
                Connection con = null;
                try {
                    con = rAPIInstance.getConnection();
                    // SeqGenState serves as the marker that the schema was ever created; without
                    // it none of the later queries would find their tables.
                    if (!rAPIInstance.getDBAdapter().isTablePresentInDB(con, null, "SeqGenState")) { //No I18N
                        LOGGER.log(Level.INFO, "NO TABLES EXISTS IN DB. Hence, ignoring migration process.\n Hint:: If the tables exist in the database,"
                                + "then there could be a possibility of database corruption issue.\n\n");
                        displayError("As DB is empty, either start the product atleast once before upgrading "
                                + "or directly install the fresh setup of latest version."); //No I18N
                        return false;
                    }

                    // Version is checked before metadata is loaded, so an incompatible PostgreSQL
                    // stops the chain without initialising the data dictionary.
                    if (!isDBVersionCompatible(con)) {
                        return false;
                    }
                    // Have to initialize metadata to perform pre validations...
                    loadMetaData(); //Pre-requisites validations are added in loadMetadata method. so no need to check return value.
                    if (!isServerStatusDownInDB(con)) {
                        return false;
                    }
                    
                    // Unlike the other checks, this one returns true for the failing case.
                    if(areLoginNamesDuplicated(con)){
                        return false;
                    }

                    // FOS and HA checks swallow their own exceptions and return false, so a
                    // problem there never reaches the outer catch.
                    if (!isFosReadyForUpgrade()) {
                        return false;
                    }
                    if(!isHAReadyForUpgrade()){
                        return false;
                    }
                    // Last in the chain, so an override sees a database that already passed every
                    // generic check; it receives the open connection, which this method still
                    // closes.
                    if(!allowProductUpgrade(con, xmlData)) {
                        return false;
                    }
                    
                    return true;
                } finally {
                    if (con != null) {
                        con.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e.getMessage(),e);
            } finally {
                // Runs whether the chain returned true, returned false or threw; if stopDB itself
                // throws, its exception replaces that outcome.
                try {
                    PersistenceInitializer.stopDB();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException(e.getMessage(),e);
                }
            }
        }
        // Reached only when one of the three preliminary checks failed.
        return false;
    }
    
    /**
     * Returns true, after logging every offending row and showing a message, when the login table
     * holds duplicates; returns false when there are none or when no module named Authentication
     * is loaded. An inner grouped query over NAME and DOMAINNAME with a count condition becomes
     * derived table b, and the outer query joins the table (alias a) to b on NAME and lists each
     * matching row's name and domain.
     */
    protected boolean areLoginNamesDuplicated(Connection con) {
        //SELECT a.NAME,a.DOMAINNAME from AaaLogin a inner join (SELECT NAME,DOMAINNAME from AaaLogin GROUP BY NAME,DOMAINNAME having count(NAME)>1) b on a.NAME=b.NAME
        if(MetaDataUtil.getAllModuleNames().contains("Authentication")){ //No I18N
        SelectQuery sq1 = new SelectQueryImpl(Table.getTable("AaaLogin")); //No I18N
            Column name = Column.getColumn("AaaLogin", "NAME");
            Column domain = Column.getColumn("AaaLogin", "DOMAINNAME");
            GroupByColumn gbc1 = new GroupByColumn(name,false);
            GroupByColumn gbc2 = new GroupByColumn(domain,false);
            List<GroupByColumn> list = new ArrayList<>();
            list.add(gbc1);
            list.add(gbc2);
            // count(NAME) computed per group; the INTEGER data type is given so the condition
            // comparing it with the value 1 is built on a numeric column.
            Column counting = Column.createFunction("count", new Object[]{name}); //No I18N
            counting.setDataType("INTEGER");
            // The condition is attached to the group-by clause, so it filters groups after
            // counting rather than filtering rows.
            GroupByClause gbcl = new GroupByClause(list,new Criteria(counting,1,5,false));
            sq1.setGroupByClause(gbcl);
            sq1.addSelectColumn(name);            
            sq1.addSelectColumn(domain);            
            // The alias b is what the join below and the SQL sketch above refer to.
            DerivedTable dt = new DerivedTable("b", sq1); //No I18N
            Table t1 = Table.getTable("AaaLogin", "a"); //No I18N
            SelectQuery sq = new SelectQueryImpl(t1); 
            sq.addSelectColumn(Column.getColumn("a", "NAME"));
            sq.addSelectColumn(Column.getColumn("a", "DOMAINNAME"));
      // The join matches on NAME only, so with two rows (bob, X) the outer query also lists a row
      // (bob, Y) even though its pair is unique.
      sq.addJoin(new Join(t1, dt, new String[]{"NAME"}, new String[]{"NAME"}, 2)); //No I18N
            DataSet ds = null;
            try {
                RelationalAPI rel = RelationalAPI.getInstance();
                // SQL text comes from the adapter's generator so the dialect matches the
                // configured database; the caller's connection is used and left open.
                ds = rel.executeQuery(rel.getDBAdapter().getSQLGenerator().getSQLForSelect(sq), con);
                // Any row at all means duplicates; the first row is logged under the heading line
                // and the loop logs the rest.
                if (ds.next()) {
                    LOGGER.severe("duplicate login names available, please correct these login names :: "); 
                    LOGGER.severe("LOGIN NAME :: "+ds.getValue(1) + " || DOMAIN NAME :: " + ds.getValue(2));
                    while(ds.next()){
                        LOGGER.severe("(LOGIN NAME :: "+ds.getValue(1) + " || DOMAIN NAME) :: " + ds.getValue(2));
                    }
                    displayError("Build contains duplicate login names.. Kindly modify them before proceeding with upgrade. Refer logs for more information");
                  return true;
                }
            } catch (QueryConstructionException | SQLException ex) {
                ex.printStackTrace();
                throw new IllegalArgumentException(ex.getMessage(),ex);
            } finally {
                // Closing happens in finally; a failing close is rethrown and overrides the
                // method's return value.
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        throw new IllegalArgumentException(ex.getMessage(),ex);
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Loads the data dictionaries in a fixed order: custom attributes from each module's
     * conf/<module>/extended_dd.attr in module order, then meta-dd.xml, then data-dictionary.xml,
     * then UDTs, the sequence generator, the preprocessor and the schema browser. Any failure is
     * shown to the user and rethrown as IllegalArgumentException.
     */
    protected void loadMetaData(){
        try {
            final String serverHome = UpdateManagerUtil.getHomeDirectory();
            // Names come back sorted by their moduleorder attribute, so custom attribute files are
            // collected in load order.
            List<String> moduleNames = getModuleNames();
            List<URL> extFilePaths = new ArrayList<>();
            for (String moduleName : moduleNames) {
                // Uses the server.home system property, which allowPatchUpgrade sets to the same
                // home directory used on the line above.
                File confFilePath = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator + "extended_dd.attr");
                if (confFilePath.exists() && confFilePath.isFile()) {
                    extFilePaths.add(confFilePath.toURI().toURL());
                }
            }
            // The loader is called only when at least one module ships an extended_dd.attr file.
            if (!extFilePaths.isEmpty()) {
                MetaDataUtil.loadCustomAttributes(extFilePaths, false, false);
            }
            // Looked up on the classpath relative to the DataDictionary class, not under the
            // product home.
            URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml"); //No I18N
            // meta-dd.xml is loaded before the persistence data dictionary.
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            LOGGER.log(Level.INFO, "Loaded the meta-dd.xml."); //No I18N
            URL persistenceDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml"); //No I18N
            MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
            LOGGER.log(Level.INFO, "Loaded the Persistence data-dictionary.xml."); //No I18N

            final Path udtDirectoryPath = Paths.get(serverHome, "conf", "udt"); //No I18N
            File udtDirectory = udtDirectoryPath.toFile();
            // DataTypeManager is initialised only when conf/udt is a directory; otherwise the step
            // is just logged.
            if (udtDirectory.isDirectory()) {
                LOGGER.log(Level.INFO, "Loading UDTs from directory :: {0}", udtDirectory.getCanonicalPath());
                DataTypeManager.initialize();//code for UDT support            
            } else {
                LOGGER.info("UDT directory not exists." ); //No I18N
            }
            LOGGER.log(Level.INFO, "Going to initialize SeqGenerator."); //No I18N
            PersistenceInitializer.initializeSeqGenerator();
            
            LOGGER.log(Level.INFO, "Going to initialize Preprocessor for SAS setup."); //No I18N
            PersistenceInitializer.initializePreprocessor();
            // The ready flag is set before loadAllDDs is called.
            SchemaBrowserUtil.setReady(true);
            SchemaBrowserUtil.loadAllDDs();
            LOGGER.info("All Modules loaded successfully..."); //No I18N
            Operation.setOperationHandler("OperationHandler"); //No I18N

        } catch(Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(DefaultPatchValidator.class.getName()).log(Level.SEVERE, null, ex);
            // ex.getMessage() is shown as-is to the user before the exception is wrapped and
            // rethrown.
            displayError(ex.getMessage());
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * Parses conf/module.xml and returns module names ordered by their numeric moduleorder
     * attribute, e.g. orders 3 "B" and 1 "A" yield [A, B]. Two modules with the same order keep
     * only the later one, and a missing or non-numeric moduleorder makes Integer.parseInt throw
     * NumberFormatException, which loadMetaData catches.
     */
    private List<String> getModuleNames() throws SAXException, IOException, ParserConfigurationException {
        List<String> moduleNames = new ArrayList<String>();
        File moduleXml = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "module.xml");//No I18N
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External entities and DTDs are not resolved while reading the configuration
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(moduleXml);
        NodeList nList = doc.getDocumentElement().getChildNodes();
        TreeMap<Integer, String> moduleOrderVsModuleName = new TreeMap<Integer, String>();
        // Only direct children of the root element are read; text, whitespace and comment nodes
        // are skipped by the element check.
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                moduleOrderVsModuleName.put(Integer.parseInt(eElement.getAttribute("moduleorder")), eElement.getAttribute("modulename"));
            }
        }

        // TreeMap iterates its keys in ascending order, which gives the list its module order.
        for (Integer key : moduleOrderVsModuleName.keySet()) {
            moduleNames.add(moduleOrderVsModuleName.get(key));
        }
        return moduleNames;
    }

    /**
     * Returns true when FOS is not configured in module-startstop-processors.xml; any exception
     * during the check is logged and turned into false without a user message.
     */
    protected boolean isFosReadyForUpgrade() {
        try {
            if (!isFOSEnabled()) {
                LOGGER.info("FOS is not enabled in the current system. Hence skipping the handling");
                return true;
            }
            LOGGER.info("FOS is enabled.Initializing FOS for preValidation");
            return validateFOS();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Initialises FOS and its master health detectors, then requires two things: this node must
     * hold the highest build number recorded in FOSNodeDetails, and any other node reported alive
     * must be seen as down by every health detector.
     */
    protected boolean validateFOS() throws Exception {
        FOS fos = new FOS();
        fos.initialize();
        fos.initializeMasterHealthDetectors();
        DataObject dataObjWithMaxBuildNumberRow = DBUtil.getMaxBuildNumberDO();
        // Matches the FOSNodeDetails row whose IP equals this node's configured address.
        Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), fos.getFOSConfig().ipaddr(), 0);
        // No rows at all means the node table is empty and the setup cannot be validated.
        if (dataObjWithMaxBuildNumberRow.isEmpty()) {
            LOGGER.severe("Fos node details are missing");
            displayError("Problem while validating Fail Over Setup");
            return false;
        }
        // The build number is read from the first row as text and is used only in the log lines.
        Long latestBuildNumber = Long.parseLong(dataObjWithMaxBuildNumberRow.getFirstValue("FOSNodeDetails", "BUILD_NUMBER").toString());
        LOGGER.log(Level.INFO, "Latest build number in DB {0}", new Object[]{latestBuildNumber});
        // The data object holds only rows with the maximum build number, so a missing row for this
        // node means another node is ahead, e.g. rows for node B at build 500 while this is node
        // A.
        if (dataObjWithMaxBuildNumberRow.getRow("FOSNodeDetails", cr) == null) {
            String ip = (String) dataObjWithMaxBuildNumberRow.getFirstValue("FOSNodeDetails", "IP");
            LOGGER.severe("Other node :[" + ip + "]in the system has higher build number :[" + latestBuildNumber + "]. Upgrade can be done only in the node with latest build.");
            displayError("Problem while validating Fail Over Setup");
            return false;
        }
        // A null peer skips the health detector checks entirely.
        String peerIP = fos.getOtherAliveNode();
        if (peerIP == null) {
            LOGGER.info("No other live node present in the system");
        } else {
            List<MasterHealthDetector> detectorList = fos.getMasterHealthDetectors();
            // The first detector is cast to CoreMasterHealthDetector; if it is of another type the
            // ClassCastException is caught by isFosReadyForUpgrade and the check fails.
            CoreMasterHealthDetector detector = (CoreMasterHealthDetector) detectorList.get(0);
            // The core detector must confirm the peer is down; a false result counts as the peer
            // still being alive.
            if (!detector.checkMasterStatus(peerIP, true)) {
                displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down");
                return false;
            }
            // Starts at index 1 because index 0 was handled above; the first detector that does
            // not report the peer down fails the check.
            for (int index = 1; index < detectorList.size(); index++) {
                if (!detectorList.get(index).isMasterDown(peerIP)) {
                    LOGGER.log(Level.INFO, "Master Health Detector: [ {0} ] isMasterDown:[ false ]", detectorList.get(index).getName());
                    displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down");
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Same sequence as validateFOS, using the HA implementation and its own DBUtil; build numbers
     * and IPs are still read from the FOSNodeDetails table.
     */
    protected boolean validateHA() throws Exception {
        HAImpl haImpl = new HAImpl();
        haImpl.initialize();
        haImpl.initializeMasterHealthDetectors();
        DataObject dataObjWithMaxBuildNumberRow = com.zoho.mickey.ha.DBUtil.getMaxBuildNumberDO();
        if (dataObjWithMaxBuildNumberRow.isEmpty()) {
            LOGGER.severe("HA node details are missing");
            displayError("Problem while validating High Availability Setup");
            return false;
        }
        Long latestBuildNumber = Long.parseLong(dataObjWithMaxBuildNumberRow.getFirstValue("FOSNodeDetails", "BUILD_NUMBER").toString());
        LOGGER.log(Level.INFO, "Latest build number in DB {0}", new Object[]{latestBuildNumber});
        // Built after the empty check here, but it matches this node's configured address exactly
        // as in validateFOS.
        Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), haImpl.getHAConfig().ipaddr(), 0);
        if (dataObjWithMaxBuildNumberRow.getRow("FOSNodeDetails", cr) == null) {
            String ip = (String) dataObjWithMaxBuildNumberRow.getFirstValue("FOSNodeDetails", "IP");
            LOGGER.severe("Other node :[" + ip + "]in the system has higher build number :[" + latestBuildNumber + "]. Upgrade can be done only in the node with latest build");
            displayError("Problem while validating High Availability Setup");
            return false;
        }
        String peerIP = haImpl.getOtherAliveNode();
        if (peerIP == null) {
            LOGGER.info("No other live node present in the system");
        } else {
            List<com.zoho.mickey.ha.slave.MasterHealthDetector> detectorList = haImpl.getMasterHealthDetectors();
            com.zoho.mickey.ha.slave.CoreMasterHealthDetector detector = (com.zoho.mickey.ha.slave.CoreMasterHealthDetector) detectorList.get(0);
            if (!detector.checkMasterStatus(peerIP, true)) {
                displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down");
                return false;
            }
            for (int index = 1; index < detectorList.size(); index++) {
                if (!detectorList.get(index).isMasterDown(peerIP)) {
                    LOGGER.log(Level.INFO, "Master Health Detector: [ {0} ] isMasterDown:[ false ]", detectorList.get(index).getName());
                    displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down");
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Does nothing on non-Windows systems; on Windows it runs PowerShell Get-SmbShare for the name
     * and throws an Exception when the command exits non-zero.
     */
    protected void checkIfShareNameExists(String shareName) throws Exception {
        if (osName.indexOf("windows") == -1) { //No I18N
            return;
        }
        Process process = null;
        // The share name is passed as a literal PowerShell string
        String quotedShareName = shareName == null ? null : shareName.replace("'", "''");
        List<String> isShareExists = new ArrayList<>();
        isShareExists.add("powershell.exe"); //No I18N
        isShareExists.add("-Command"); //No I18N
        isShareExists.add("\"Get-SmbShare -Name '" + quotedShareName + "'\""); //No I18N
        try {
            ProcessBuilder pb = new ProcessBuilder(isShareExists);
            process = pb.start();
            // Closing stdin keeps PowerShell from waiting for input, so waitFor can return when
            // the command ends.
            process.getOutputStream().close();
            process.waitFor();
            if (process.exitValue() != 0) {
                throw new Exception("windows share with name :: " + shareName + " does not exist");
            }
        } finally {
            // The process is destroyed in finally, including when the exit-code check throws.
            if (process != null) {
                process.destroy();
            }
        }
    }
    
    /**
     * Returns repl.sharename when it is set and non-empty; otherwise takes
     * repl.remoteinstallationDir up to its first backslash, e.g. "share1\app\bin" gives "share1".
     */
    protected String getShareName(Properties replProps) {
        String shareName = replProps.getProperty("repl.sharename");
        if (shareName != null && !shareName.isEmpty()) {
            return shareName;
        }
        String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir");
        // A directory without a backslash makes indexOf return -1 and substring throw; an absent
        // property throws NullPointerException.
        return remoteInstallationDir.substring(0, remoteInstallationDir.indexOf("\\")); //No I18N
    }

    /**
     * Returns true when HA is not configured; exceptions are logged and reported as false, as in
     * isFosReadyForUpgrade.
     */
    protected boolean isHAReadyForUpgrade() {

        try {
            if (!isHAEnabled()) {
                LOGGER.info("HA is not enabled in the current system. Hence skipping the handling");
                return true;
            }
            LOGGER.info("HA is enabled.Initializing HA for preValidation");
            return validateHA();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    private boolean isFOSEnabled() throws SAXException, IOException {
        return hasEntryInModuleStartStopProcessor("FOS"); //No I18N
    }

    private boolean isHAEnabled() throws SAXException, IOException {
        return hasEntryInModuleStartStopProcessor("HA");
    }

    /**
     * Returns true when module-startstop-processors.xml exists and some ModuleStartStopProcessor
     * element anywhere in it has a PROCESSOR_NAME exactly equal to entry (case-sensitive); a
     * missing file gives false and parse errors propagate to the callers' catch blocks.
     */
    private boolean hasEntryInModuleStartStopProcessor(String entry) throws SAXException, IOException {
        Path module_startstop_processors_xmlPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "Persistence", "module-startstop-processors.xml"); //No I18N
        if (!module_startstop_processors_xmlPath.toFile().exists()) {
            return false;
        }
        DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        Document doc = docBuilder.parse(module_startstop_processors_xmlPath.toFile());
        Element root = doc.getDocumentElement();
        NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
        int length = connList.getLength();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Element connectorEl = (Element) connList.item(i);
                if (connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the class names from the pre- and post-install entries, then loads and instantiates
     * each with its no-argument constructor until one is a DefaultPreProcessor or
     * DefaultPostProcessor respectively; classes that cannot be loaded or instantiated are logged
     * and skipped.
     */
    protected boolean isPrePostClassesDefinedProperly(XmlData xmlData) {
        List<String> preProcessorClassNames = new ArrayList<>();
        List<String> postProcessorClassNames = new ArrayList<>();

        Object[] preInstallClasses = xmlData.getPreInstallClasses();
        if (preInstallClasses.length != 0) {
            // The array holds four entries per class with the class name first, so stepping by 4
            // picks out the names, e.g. 8 entries give names at indexes 0 and 4.
            for (int i = 0; i < preInstallClasses.length; i = i + 4) {
                String className = (String) preInstallClasses[i];
                preProcessorClassNames.add(className);
            }
        }

        Object[] postInstallClasses = xmlData.getPostInstallClasses();
        if (postInstallClasses.length != 0) {
            for (int j = 0; j < postInstallClasses.length; j = j + 4) {
                String className = (String) postInstallClasses[j];
                postProcessorClassNames.add(className);
            }
        }

        boolean isDefaultPreProcessorDefined = false;
        boolean isDefaultPostProcessorDefined = false;

        for (String className : preProcessorClassNames) {
            try {
                // Instantiating runs the class's constructor; only the three listed exceptions are
                // caught, so anything else a constructor throws propagates.
                if (Class.forName(className).newInstance() instanceof DefaultPreProcessor) {
                    isDefaultPreProcessorDefined = true;
                    break;
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }

        for (String className : postProcessorClassNames) {
            try {
                if (Class.forName(className).newInstance() instanceof DefaultPostProcessor) {
                    isDefaultPostProcessorDefined = true;
                    break;
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }

        return true;
    }

    /**
     * Fails when Patch/ppm.err exists, or when it is absent and Patch/pp.err exists; either file
     * marks a previous install or uninstall that was not reverted.
     */
    protected boolean isPreviousPatchAppliedSucessfully() {
        Path ppmErrorFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", "ppm.err");
        File ppmErrorFile = ppmErrorFilePath.toFile();
        if (!ppmErrorFile.exists()) {
            ppmErrorFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", "pp.err");
            ppmErrorFile = ppmErrorFilePath.toFile();
        }
        if (ppmErrorFile.exists()) {
            final String errMsg = "Problem occurred during previous patch installation / uninstallation and has not benn reverted to actual state.\n"
                    + "Hence, the setup becomes inconsistent. Please contact support to resolve the problem."; //No I18N
            displayError(errMsg);
            return false;
        }
        return true;
    }

    /**
     * Uses bin/.lock when present: an empty file counts as down, otherwise its first line is a
     * port probed on the bindaddress property (default localhost). With no lock file, the decision
     * falls to the Tomcat connector check.
     */
    protected boolean isServerDown() {
        Path lockFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "bin", ".lock");
        File lockFile = lockFilePath.toFile();
        if (lockFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(lockFile));
                String fileContent = br.readLine();
                if (fileContent == null) {
                    return true;
                }
                // For a first line "8080" the probe targets port 8080; a non-numeric line throws
                // NumberFormatException, rethrown below as IllegalArgumentException.
                int port = Integer.parseInt(fileContent);
                if (!HandShakeUtil.isServerListening(System.getProperty("bindaddress", "localhost"), port)) {
                    return true;
                }
                // Server still listening: after the message, control leaves the try and reaches
                // the final return false.
                displayError("Please shutdown/stop the server before applying the patch.");
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e.getMessage(),e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                        throw new IllegalArgumentException(ex.getMessage(),ex);
                    }
                }
            }
        } else {
            return isTomcatServerDown();
        }
        return false;
    }

    /**
     * Parses conf/server.xml and requires every Connector port to be free; the first busy port
     * fails the check. Any exception, such as a missing file or an empty or non-numeric port
     * attribute, is printed and also gives false.
     */
    protected boolean isTomcatServerDown() {
        try {
            Path serverXmlPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "server.xml");
            File serverXmlFile = serverXmlPath.toFile();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities and DTDs are not resolved while reading the configuration
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(serverXmlFile);
            Element rootElement = doc.getDocumentElement();
            NodeList connList = rootElement.getElementsByTagName("Connector");
            for (int i = 0; i < connList.getLength(); i++) {
                Element conElement = (Element) connList.item(i);
                String portStr = conElement.getAttribute("port");
                int port = Integer.parseInt(portStr);
                if (!Starter.isPortFree(port)) {
                    displayError("Tomcat Server still running in " + port + ".Please stop the server before upgrade.");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Looks up the ServerStatus row for this host's name and decides by its STATUS value. No row
     * passes, 4 or 5 and 6 fail with their messages, 0, 1 and 2 pass, and any other value also
     * passes through the final return. Only the first matching row is examined.
     */
    protected boolean isServerStatusDownInDB(Connection con) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServerStatus"));
        sq.addSelectColumn(Column.getColumn("ServerStatus", "*"));
        String serverName;
        try {
            serverName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            LOGGER.info("Error in getting Cannot get InetAddress localhost name");
            // When the host name cannot be resolved the row is looked up under "localhost".
            serverName = "localhost";
        }
        sq.setCriteria(new Criteria(new Column("ServerStatus", "SERVERNAME"), serverName, 0));
        DataSet ds = null;
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            ds = rel.executeQuery(rel.getDBAdapter().getSQLGenerator().getSQLForSelect(sq), con);
            if (!ds.next()) { //No previous installation attempt found.. pass result as true.
                return true;
            }
            // The value is cast directly to int, so a non-Integer value throws ClassCastException,
            // which is not caught here and reaches allowPatchUpgrade's catch.
            int serverStatus = (int) ds.getValue("STATUS"); //No I18N
            switch (serverStatus) {
                case 5:
                case 4:
                    //product installation was not successful
                    displayError("Product installtion itself got failed. Hence, this setup cannot be upgraded.");
                    return false;
                case 6:
                    displayError("Previous attempt on patch installation was unsuccessful. Please contact support team for assistance.");
                    return false;
                case 0:
                case 1:
                case 2:
                    return true;
            }
        } catch (QueryConstructionException | SQLException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new IllegalArgumentException(ex.getMessage(), ex);
                }
            }
        }
        //any other server status value passes the validation.
        return true;

    }

    /**
     * Applies only to PostgreSQL; the server version is formed as a float from "major.minor", e.g.
     * 9.3 fails the 9.4 threshold and 10.0 passes. Below the threshold, an external server
     * (StartDBServer false) always fails, while a product-started server passes only when its
     * directory lies inside the product home.
     */
    protected boolean isDBVersionCompatible(Connection con) throws SQLException, IOException {
        final String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        final boolean startDBServer = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
        if (dbName.equals("postgres")) {
            final DatabaseMetaData dbmd = con.getMetaData();
            Float dbVer = new Float(dbmd.getDatabaseMajorVersion() + "." + dbmd.getDatabaseMinorVersion());
            if (dbVer < new Float("9.4")) {
                if (!startDBServer) {
                    displayError("PostgreSQL (" + dbmd.getDatabaseProductVersion() + ") is incompatible with latest version of product.\n"
                            + "Kindly upgrade PostgreSQL to latest version.");
                    return false;
                } else {
                    // db.home defaults to <server.home>/pgsql; canonical paths are compared so
                    // relative parts and links do not affect the containment test.
                    File dbHome = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile();
                    File serverHome = Paths.get(UpdateManagerUtil.getHomeDirectory()).toFile();
                    if (!dbHome.getCanonicalPath().contains(serverHome.getCanonicalPath())) {
                        displayError("PostgreSQL (" + dbmd.getDatabaseProductVersion() + ") located out of product home directory is incompatible with latest version of product.\n"
                                + "Kindly upgrade PostgreSQL to latest version.");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Extension point for product-specific checks, run last with the open connection; this
     * implementation accepts every upgrade.
     */
    public boolean allowProductUpgrade(Connection con, XmlData xmlData) {
        return true;
    }

    /**
     * Always logs the message at SEVERE, then shows it in an error dialog in GUI mode or prints it
     * to the console otherwise.
     */
    protected void displayError(String message) {
        LOGGER.severe(message);
        if (isGUI) {
            try {
                JOptionPane.showMessageDialog(Common.getValidatingDialogBox(), message, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (NoSuchMethodError nsme) {
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            ConsoleOut.println(message);
        }
    }

    /**
     * Rewrites a jTDS URL into the SQL Server driver's form and, only when Windows authentication
     * is indicated, proves it by opening a connection. Returns false only when the final
     * connection attempt fails with something other than ClassNotFoundException; without Windows
     * authentication, or when the driver class is missing, it returns true.
     */
    protected boolean isJDBCConnectsCrossDomain(String connectionUrl) {
        final StringTokenizer tokenizer = new StringTokenizer(connectionUrl, ";", false);
        if (!(connectionUrl.contains("DatabaseName=") || connectionUrl.contains("databaseName="))) { //No I18N
            String token = tokenizer.nextToken();
            String strToBeReplaced = token.substring(token.lastIndexOf("/") + 1);
            LOGGER.info("Going to replace the string: " + strToBeReplaced);
            connectionUrl = connectionUrl.replace("/" + strToBeReplaced, ";databaseName=" + strToBeReplaced); //No I18N
            connectionUrl = connectionUrl.replace(":jtds", ""); //No I18N
        } else {
            connectionUrl = connectionUrl.replace(":jtds", ""); //No I18N
        }
        // Tested on the rewritten URL; the domain= parameter in the example above makes this true.
        if (isWindowsAuthenticationEnabled(connectionUrl)) {
            LOGGER.info("windows authentication is enabled in the system.");
            final Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
            String username = dbProps.getProperty("username");
            String password = dbProps.getProperty("password");
            // Continuing the example, the URL gains "integratedSecurity=true;" with exactly one
            // separating semicolon.
            if (connectionUrl.endsWith(";")) { //No I18N
                connectionUrl = connectionUrl + "integratedSecurity=true;"; //No I18N
            } else {
                connectionUrl = connectionUrl + ";integratedSecurity=true;"; //No I18N
            }
            // Only the exact-case ";useNTLMv2=true" is removed, although detection is
            // case-insensitive.
            connectionUrl = connectionUrl.replace(";useNTLMv2=true", ""); //No I18N
            // The NTLM attempt is made only when the URL does not already name the NTLM scheme and
            // a username or password is configured.
            if (!connectionUrl.contains("authenticationScheme=NTLM") && (!username.isEmpty() || !password.isEmpty())) {
                LOGGER.info("Going to check using NTLM authentication");
                if (connectionUrl.endsWith(";")) { //No I18N
                    connectionUrl = connectionUrl + "authenticationScheme=NTLM;"; //No I18N
                } else {
                    connectionUrl = connectionUrl + ";authenticationScheme=NTLM;"; //No I18N
                }
                LOGGER.info("connection url using ntlm:: " + connectionUrl);
                LOGGER.info("user name:: " + username);
                // A failed NTLM connection strips the scheme again and falls back to plain
                // integrated security for the deciding attempt below.
                try {
                    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver"); //No I18N
                    try(Connection conn = DriverManager.getConnection(connectionUrl, username, password)) { //No I18N
                        LOGGER.info("Connection attempt is successful using NTML Authentication.");
                    } catch (Exception ex) { //No I18N
                        LOGGER.log(Level.INFO, "Windows authentication using NTLM Authentication is failed. Hence using default authentication. {0}", ex);
                        connectionUrl = connectionUrl.replace(";authenticationScheme=NTLM", ""); //No I18N
                    }
                } catch (ClassNotFoundException cnfe) {
                    // A missing driver jar ends the whole check with true; a
                    // ClassNotFoundException with another message continues to the second attempt.
                    if (cnfe.getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerDriver")) { //No I18N
                        LOGGER.log(Level.INFO, "Skipping the cross domain validation for jdbc url, as jdbc jar is not bundled");
                        return true;
                    }
                }
            }
            LOGGER.info("url to be tested:: " + connectionUrl);
            // The deciding attempt: without credentials when both are empty, otherwise with them;
            // success falls through to return true.
            try{
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver"); //No I18N
                if(username.isEmpty() && password.isEmpty()) {
                    try(Connection conn = DriverManager.getConnection(connectionUrl)) {
                        LOGGER.info("Connection attempt is successful without username and password.");
                    }
                } else {
                    try(Connection conn = DriverManager.getConnection(connectionUrl, username, password)) {
                        LOGGER.info("Connection attempt is successful with username and password.");
                    }
                }
                
            }catch (ClassNotFoundException cnfe) {
                if(cnfe.getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerDriver")) { //No I18N
                    LOGGER.log(Level.INFO, "Skipping the cross domain validation for jdbc url, as jdbc jar is not bundled");
                    return true;
                }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE,"Some exception occurred while trying to validate jdbc url ::",e); 
                return false;
            }
        }
        return true;
    }

    /**
     * Case-insensitive substring test: a URL containing "useNTLMv2=true" or "Domain=CORP" in any
     * case counts as Windows authentication.
     */
    protected boolean isWindowsAuthenticationEnabled(String connectionUrl) {
        String urlInLowerCase = connectionUrl.toLowerCase(Locale.ENGLISH);
        if (urlInLowerCase.contains("usentlmv2=true") || urlInLowerCase.contains("domain=")) {
            return true;
        }
        return false;

    }

}
