/*
 * Moves one or more products' databases to an external SQL Server or PostgreSQL server by
 * validating the target, creating the databases and switching each product over. configurePreCheck
 * runs the checks in a fixed order and hands off to configureDB when data migration is requested.
 * configureDB creates each database and then switches products in one of three ways: the running
 * product in-process, reachable remote products through CHANGE_DB REST calls on a thread pool, and
 * products whose status is severe through an offline script in their install directory. The
 * bcp.exe and bcp.rll helpers travel between products as hex text passed through URLEncoder,
 * produced by readBinaryFile and turned back into bytes by writeBinaryFile or writeFileOffline.
 * Static state is shared by every caller: the product tags and default database names filled at
 * class load, and a resource bundle field that some methods reload and others only read.
 */
package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.RegistryUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ChangeDBHandler extends ChangeDBConstants {
    private static Logger out = Logger.getLogger(ChangeDBHandler.class.getName());
    private static ADSResourceBundle rb = null;
    // Holds the tag names of the ADSProducts rows, read once at class load; it is empty if the
    // read fails. It must stay declared above DBNAME, because static fields initialise in source
    // order and getDBNames iterates this list.
    public static ArrayList<String> ids = getProductNames();
    // Maps a product id, as CommonUtil.getProductIdByTagName returns it, to that product's default
    // database name. Products without a matching constant are absent, so looking them up gives
    // null.
    final static HashMap DBNAME = getDBNames();
    // Digit table for getHex: the character at index n is the hex digit for nibble value n, 0 to
    // 15.
    final static String HEXES = "0123456789ABCDEF";
    // Used only by configureDB to call stopDB. If the reflective creation at class load fails, it
    // stays null, and configureDB logs any failure of the later call and carries on.
    private static Object standAlonePersObj = null;

    static {
        try {
            // A failure here is logged and leaves the field null; class loading still completes.
            standAlonePersObj = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
        } catch (Exception ex) {
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * <p>
     *     Method to get AD360 product Id
     * </p>
     * @param productName
     * @return
     */
    public static Long getProductId(final String productName) {

        // Stays 0 when the lookup by display name throws or has no PRODUCT_ID, so a caller gets
        // the same value for a missing product and for an error.
        Long prodId = 0L;
        try {
            final JSONObject prodDetails = CommonUtil.getADSProductDetails("DISPLAY_NAME", productName);
            prodId = prodDetails.getLong("PRODUCT_ID");
        } catch (Exception ex) {
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return prodId;
    }

    // Returns true only when CommonUtil reports the product as integrated and the product then
    // answers the CHANGE_DB probe made by checkChangeDBAPI. A failure whose message contains API
    // NOT FOUND makes the result false. Any other failure after the CommonUtil check keeps the
    // value CommonUtil gave, so a product that cannot be reached still counts as integrated.
    public static boolean isProductIntegrated(final Long productId, final String dbName) {

        boolean isIntegrated = false;
        try {
            isIntegrated = CommonUtil.isProductIntegrated(productId);
            if (isIntegrated) {
                final JSONObject prodProp = getProductProperties(productId, dbName);
                // checkChangeDBAPI builds its logged URL from this path, on top of the host, port
                // and context held in the properties.
                prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
                ChangeDBHandler.out.info("prodProp : " + prodProp);
                isIntegrated = checkChangeDBAPI(prodProp);
            }
        } catch (Exception ex) {
            // The marker text comes from checkChangeDBAPI, which rethrows replies it maps to a
            // missing API with exactly this message.
            if (ex.getMessage() != null && ex.getMessage().contains("API NOT FOUND")) {
                isIntegrated = false;
            }
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return isIntegrated;
    }

    // Prefers the product's stored jump-to settings and only builds a local address from
    // server.xml when none exist. Any failure is logged, and the object built so far is returned,
    // which may be empty.
    public static JSONObject getProductProperties(final Long productId, final String dbName) {

        JSONObject returnObj = new JSONObject();
        try {
            // The product name for the id selects which stored settings are fetched.
            returnObj = JumpToHandler.getProductSettings(CommonUtil.getProductName(productId.toString()));
            if (returnObj.length() != 0) {
                // Only the value under the first key is used; when there is more than one key,
                // JSONObject's key order decides which value that is.
                returnObj = returnObj.getJSONObject((String) returnObj.keys().next());
                return returnObj;
            }
            final XMLHandler xml = new XMLHandler("server.xml");
            final JSONObject json = xml.getConnectionSettings();
            // An SSL flag of FALSE, in any case, selects the HTTP port; any other value selects
            // HTTPS.
            if (((String) json.get("SSL")).equalsIgnoreCase("FALSE")) {
                returnObj.put("PROTOCOL", "HTTP");
                returnObj.put("PORT", json.get("HTTP"));
            } else {
                returnObj.put("PROTOCOL", "HTTPS");
                returnObj.put("PORT", json.get("HTTPS"));
            }
            returnObj.put("HOST", "localhost");
            // The context path is looked up first with docBase "/" + dbName and then with the bare
            // dbName; for dbName "x" it tries "/x", then "x". An empty or missing result leaves
            // CONTEXT unset.
            final String context = ((xml.getContextPath("docBase", "/" + dbName, "path") == null) ? xml.getContextPath("docBase", dbName, "path") : xml.getContextPath("docBase", "/" + dbName, "path"));
            if (context != null && !context.equals("")) {
                returnObj.put("CONTEXT", context);
            }
        } catch (Exception ex) {
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return returnObj;
    }

    // Probes a product's CHANGE_DB REST operation and returns true when the call completes; every
    // failure ends in an exception, so the result is never false. Network exceptions become
    // user-readable messages. Replies whose message contains 00000006 or 400 are rethrown as API
    // NOT FOUND for isProductIntegrated.
    public static boolean checkChangeDBAPI(final JSONObject productProp) throws Exception {

        StringBuilder url = null;
        InputStream ins = null;
        BufferedReader br = null;
        try {
            final Properties param = new Properties();
            param.put("operation", "changeDB");
            // The URL is built only for the log line; the request itself goes through RestAPI
            // using the product id.
            url = CommonUtil.constructURL(productProp);
            ChangeDBHandler.out.info("test connection url : " + url.toString());
            final RestAPI restAPI = new RestAPI();
            final Properties prop = new Properties();

            // productProp must hold PRODUCT_ID as a Long; otherwise the cast throws
            // ClassCastException, which the generic catch below rethrows unchanged.
            restAPI.execute((Long) productProp.get("PRODUCT_ID"), "CHANGE_DB", param);
            ChangeDBHandler.out.log(Level.INFO, "response text : " + restAPI.getResponseText());

        } catch (final SSLHandshakeException e) {
            throw new Exception("Communication Failure. " + "Failed to establish SSL handshake with the component's server.");
        } catch (final MalformedURLException e) {
            throw new Exception("The given details is not parseable.");
        } catch (final FileNotFoundException e) {
            throw new Exception("Error in context entry.");
        } catch (final ConnectException e) {
            throw new Exception("Component is down. Make sure the component is up and running.");
        } catch (final UnknownHostException e) {
            throw new Exception("Failed to connect to component. Please check the component" + " configuration in AD360.");
        } catch (Exception e) {
            // A hostname mismatch that arrives as a plain exception message gets the same SSL text
            // as SSLHandshakeException above.
            if (e.getMessage() != null && e.getMessage().contains("HTTPS hostname wrong")) {
                ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
                throw new Exception("Communication Failure. " + "Failed to establish SSL handshake with the component's server.");
            }
            if (e.getMessage() != null && (e.getMessage().contains("00000006") || e.getMessage().contains("400"))) {
                throw new Exception("API NOT FOUND");
            }
            // Any other failure reaches the caller with its original message.
            throw e;
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception ex) {
                ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return true;
    }

    // Connects to the given instance through jTDS and compares @@SERVERNAME with the host the user
    // entered, ignoring case. With host DBHOST, a reply of DBHOST gives false and DBHOST\SQLX
    // gives true. A connection or query failure is logged and yields false. An empty result is
    // compared as "" and yields true for any non-empty host.
    public static boolean isNamedInstance(String serverName, boolean isWinAuthType, String instanceName, String userName, String password) {

        boolean isNamedInstance = false;
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            dbUrl = "jdbc:jtds:sqlserver://" + serverName + ";instance=" + instanceName + ";Integrated Security=SSPI;";
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";

            // Windows authentication passes no credentials and relies on the SSPI setting in the
            // URL.
            if (isWinAuthType) {
                conn = DriverManager.getConnection(dbUrl);
            } else {
                conn = DriverManager.getConnection(dbUrl, userName, password);
            }

            stmt = conn.createStatement();

            resultSet = stmt.executeQuery(instanceQuery);

            String name = "";
            // Only the first row is read, since the query returns a single value.
            if (resultSet.next()) {
                name = resultSet.getString(1);
            }

            if (!serverName.equalsIgnoreCase(name)) {
                isNamedInstance = true;
            }

        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);

        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception se) {
                ChangeDBHandler.out.log(Level.SEVERE, se.getMessage(), se);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                ChangeDBHandler.out.log(Level.SEVERE, se.getMessage(), se);
            }
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception conE) {
                ChangeDBHandler.out.log(Level.SEVERE, conE.getMessage(), conE);
            }
        }
        return isNamedInstance;
    }

    // Returns the second ';'-separated field, or "" when the input is null or has no second field.
    // For an entry from getServerInstances such as "DBHOST;SQLX;1433" it gives "SQLX"; for
    // "DBHOST" it gives "".
    public static String getInstanceName(String instanceDetails) {

        String instanceName = "";
        try {
            if (instanceDetails != null) {
                String[] instanceDetailsArray = instanceDetails.split("\\;");
                if (instanceDetailsArray.length > 1) {
                    instanceName = instanceDetailsArray[1];
                }
            }
        } catch (Exception ex) {
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return instanceName;
    }

    // Turns each byte into two uppercase hex digits, high nibble first, so the output is twice as
    // long as the input; null in gives null out.
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // The masks make the byte's sign irrelevant. For b = -1 (0xFF), b & 0xF0 is 0xF0,
            // which shifts to 15 and gives 'F', and b & 0x0F is 15, giving a second 'F'. For 0x3C
            // the pair is '3' then 'C'.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    // Reads the whole file at the path and returns it as hex text passed through URLEncoder, the
    // form writeBCPFiles and writeBinaryFile expect. Returns null, and logs, when the file cannot
    // be read.
    public static String readBinaryFile(final String path) {

        File binaryFile = null;
        String fileContent = null;
        DataInputStream dataIs = null;
        try {
            binaryFile = new File(path);
            // The buffer is sized from File.length() cast to int, and readFully either fills it or
            // throws. A missing file reports length 0, after which FileInputStream throws
            // FileNotFoundException.
            final byte[] b = new byte[(int) binaryFile.length()];
            dataIs = new DataInputStream(new FileInputStream(binaryFile));
            dataIs.readFully(b);
            fileContent = getHex(b);
            fileContent = URLEncoder.encode(fileContent, "UTF-8");
        } catch (Exception ex) {
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            try {
                if (dataIs != null) {
                    dataIs.close();
                }
            } catch (Exception ex) {
                ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return fileContent;
    }

    // Reverses readBinaryFile: URL-decodes the text, turns the hex pairs back into bytes and
    // writes them to home/relativePath/fileName, replacing any existing file. Errors are logged,
    // not thrown, so the caller cannot tell whether the write happened.
    public static void writeBinaryFile(final String fileName, String fileContent, final String relativePath) {

        FileOutputStream outStream = null;
        ByteArrayInputStream binaryStream = null;
        BufferedInputStream bufferStream = null;
        String productHome = null;
        try {
            // The base directory comes from the first of the SERVER_HOME, server.home and
            // product.home system properties that is set, checked in that order.
            productHome = System.getProperty("SERVER_HOME");
            if (productHome == null) {
                if (System.getProperty("server.home") != null) {
                    productHome = System.getProperty("server.home");
                } else {
                    productHome = System.getProperty("product.home");
                }
            }
            // URLDecoder turns '+' into a space, so literal plus signs are escaped as %2B before
            // decoding.
            fileContent = fileContent.replaceAll("\\+", "%2B");
            // A '%' not followed by two hex digits would make URLDecoder throw
            // IllegalArgumentException, so it is escaped to %25 and decodes to a plain '%'. For
            // example, "A%G1" becomes "A%25G1" and decodes back to "A%G1".
            fileContent = fileContent.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            fileContent = URLDecoder.decode(fileContent, "UTF-8");
            // Expects an even number of hex digits; each pair becomes one byte.
            final byte[] b = ChangeDBHandler.hexStringToByteArray(fileContent);
            binaryStream = new ByteArrayInputStream(b);
            bufferStream = new BufferedInputStream(binaryStream);
            final File file = new File(productHome + File.separator + relativePath + File.separator + fileName);
            // An existing file is deleted and recreated empty before the new bytes are written.
            if (file.exists()) {
                file.delete();
                file.createNewFile();

            }
            outStream = new FileOutputStream(file);
            int c = 0;
            while ((c = bufferStream.read()) != -1) {
                outStream.write(c);
            }
        } catch (Exception ex) {
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            try {
                // Both in-memory streams are created before the file stream, so once the file
                // stream exists all three are non-null and are closed together.
                if (binaryStream != null && outStream != null && bufferStream != null) {
                    binaryStream.close();
                    outStream.close();
                    bufferStream.close();
                }
            } catch (Exception ex) {
                ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }

    }

    // Appends productHome, then the entry, then ';' for each entry, adding no separator between
    // home and entry. C:\p\ with [a.jar, b.jar] gives C:\p\a.jar;C:\p\b.jar; and an empty list
    // gives "".
    public static String constructClassPath(String productHome, final List<String> referencedFiles) {

        final StringBuilder result = new StringBuilder();
        for (final String file : referencedFiles) {
            result.append(productHome);
            result.append(file);
            result.append(";");
        }
        return result.toString();
    }

    // Precondition: an even-length string of hex digits. With an odd length, the last pass reads
    // one character past the end and throws StringIndexOutOfBoundsException.
    public static byte[] hexStringToByteArray(final String s) {

        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit gives each digit's value from 0 to 15; "3C" gives (3 << 4) + 12 =
            // 60, which is the byte 0x3C.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // Asks every listed product whether bcp.exe and bcp.rll are usable and folds the answers into
    // STATUS (a Boolean) and STATUS_MESSAGE. STATUS starts true and can only change to false. Each
    // failing product overwrites the message, so when two products fail, the second one's text is
    // kept. An exception other than ConnectException stops the loop and returns what was gathered
    // so far.
    public static Properties checkBCPFiles(final JSONArray idList) {

        Properties result = new Properties();
        try {
            long productID = 0L;
            String status = "";
            result.put("STATUS", true);
            result.put("STATUS_MESSAGE", status);
            for (int i = 0; i < idList.length(); i++) {
                productID = idList.getLong(i);
                final RestAPI restAPI = new RestAPI();
                final Properties prop = new Properties();
                prop.put("operation", "checkBCP");
                // The running product is checked in-process; every other product is asked over
                // REST with the operation checkBCP.
                if (CommonUtil.getProductId() != productID) {
                    try {
                        restAPI.execute(productID, "CHECK_BCP", prop);
                        status = restAPI.getResponseText();
                    } catch (ConnectException e) {
                        // An unreachable product is checked on disk through its install location.
                        // A failure there is merged into the result built so far.
                        final Properties offline = ChangeDBHandler.checkBCPOffline(CommonUtil.getProductDisplayName(productID));
                        if (!(boolean) offline.get("STATUS")) {
                            result.put("STATUS", false);
                            result.put("STATUS_MESSAGE", offline.get("STATUS_MESSAGE"));
                        }
                        // continue skips the text check below, where status would still hold the
                        // previous product's reply.
                        continue;
                    }
                } else {
                    status = ChangeDBAPI.checkBCPFiles();
                }
                // Success is recognised by the words bcp ok anywhere in the reply, ignoring case.
                if (!status.toLowerCase().contains("bcp ok")) {
                    result.put("STATUS", false);
                    result.put("STATUS_MESSAGE", status);
                }
            }
        } catch (Exception ex) {
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return result;
    }

    // Pushes the encoded files held under BCP.EXE and BCP.RLL to every product id in IDList.
    // Remote products get a WRITE_BCP call, and the running product writes into its own bin
    // directory. Only ConnectException is handled per product; any other exception ends the loop
    // at that product and is logged.
    public static void writeBCPFiles(final JSONObject files) {

        final Properties prop = new Properties();
        try {
            long productID = 0L;
            String status = "";
            prop.put("operation", "writeBCP");
            prop.put("bcpexe", files.get("BCP.EXE"));
            prop.put("bcprll", files.get("BCP.RLL"));
            final JSONArray idList = files.getJSONArray("IDList");
            for (int i = 0; i < idList.length(); i++) {
                try {
                    final RestAPI restAPI = new RestAPI();
                    productID = idList.getLong(i);
                    // The running product is recognised by comparing its id with the long taken
                    // from the list.
                    if (CommonUtil.getProductId() != productID) {
                        restAPI.execute(productID, "WRITE_BCP", prop);
                        status = restAPI.getResponseText();
                    } else {
                        writeBinaryFile("bcp.exe", (String) files.get("BCP.EXE"), "bin");
                        writeBinaryFile("bcp.rll", (String) files.get("BCP.RLL"), "bin");
                    }
                } catch (ConnectException e) {
                    // A product that refuses the connection gets both files written directly into
                    // the bin directory of its install location, which is looked up by display
                    // name.
                    writeFileOffline(CommonUtil.getProductDisplayName(productID), (String) files.get("BCP.EXE"), "bcp.exe");
                    writeFileOffline(CommonUtil.getProductDisplayName(productID), (String) files.get("BCP.RLL"), "bcp.rll");
                }
            }
        } catch (Exception ex) {
            ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    // Builds the data for the settings view: the selectable products plus the active database's
    // details. For SQL Server it also adds the instances reported by the host's browser service
    // and a BCP flag from the local bcp check.
    public static JSONObject getDBSettings() {

        JSONObject dbSettings = new JSONObject();
        try {
            dbSettings.put("INTEGRATED_PRODUCTS", getIntegratedProducts());
            final JSONObject activeDB = getActiveDB();

            if (((String) activeDB.get("SERVER")).equalsIgnoreCase("mssql")) {
                activeDB.put("INSTANCES", getServerInstances((String) activeDB.get("HOST")));
                // This check is case-sensitive on BCP OK, unlike checkBCPFiles, which lowercases
                // the reply first.
                if (ChangeDBAPI.checkBCPFiles().contains("BCP OK")) {
                    activeDB.put("BCP", true);
                } else {
                    activeDB.put("BCP", false);
                }
            }
            dbSettings.put("ACTIVEDB", activeDB);
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
        }
        return dbSettings;
    }

    // Sends a one-byte request to UDP port 1434 on the host and parses the single reply into
    // entries of the form server;instance;tcp-port. On success the entries go under sSTATUS as a
    // JSONArray and under vectorObject as the Vector itself. Any failure returns only eSTATUS with
    // a localized message. The finally block closes the socket on every path.
    public static JSONObject getServerInstances(String hostName) throws Exception {

        final JSONObject output = new JSONObject();
        final byte[] bytBuffer = new byte[1024];
        DatagramSocket ds = new DatagramSocket();
        try {
            rb = I18N.getInstance().getBundle();
            // receive gives up after 6000 ms with SocketTimeoutException, which is mapped below to
            // the timeout message with the host appended.
            ds.setSoTimeout(6000);

            // Query the SQL Server Browser service for the instance list
            final InetAddress iadd = InetAddress.getByName(hostName);
            // Connecting the datagram socket allows an ICMP port-unreachable reply to surface as
            // PortUnreachableException on receive.
            ds.connect(iadd, 1434);
            final byte[] msg = {2};
            final DatagramPacket dp = new DatagramPacket(msg, msg.length);
            ds.send(dp);
            final DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
            ds.receive(dpr);
        } catch (PortUnreachableException ure) {
            String msg = rb.getString("ads.admin.dbmigration.sql_port_exception_causes") + "\n";
            output.put("eSTATUS", msg);
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + ure);
            return output;
        } catch (UnknownHostException uhe) {
            String msg = rb.getString("ads.admin.dbmigration.sql_host_exception");
            ChangeDBHandler.out.info(uhe.getMessage());
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + uhe);
            output.put("eSTATUS", msg);
            return output;
        } catch (SocketTimeoutException ste) {
            String msg = rb.getString("ads.admin.dbmigration.sql_timeout_exception") + hostName + ".";
            ChangeDBHandler.out.info(ste.getMessage());
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + ste);
            output.put("eSTATUS", msg);
            return output;
        } catch (Exception e) {
            String msg = rb.getString("ads.admin.dbmigration.sql_timeout_exception");
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + e);
            output.put("eSTATUS", msg);
            return output;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // Decodes the whole 1024-byte buffer with the platform charset. The unused tail stays as
        // zero bytes, which trim() below removes, so the last empty chunk is skipped.
        final String instances = new String(bytBuffer);
        String[] instance = instances.split(";;");
        int len = instance.length, l, j;
        String val;
        final Vector v = new Vector();
        for (int i = 0; i < len; i++) {
            if (!instance[i].trim().equals("")) {
                String[] temp = instance[i].split(";");
                l = temp.length;
                val = "";

                // Fields come in key;value pairs, hence the step of 2.
                // "ServerName;DBHOST;InstanceName;SQLX;IsClustered;No;tcp;1433" yields
                // "DBHOST;SQLX;1433". Keys are matched with indexOf, so a key with extra
                // characters around it still matches.
                for (j = 0; j < l; j += 2) {
                    if (temp[j].indexOf("ServerName") >= 0) {
                        val = val + temp[j + 1].trim();
                    } else if (temp[j].indexOf("InstanceName") >= 0) {
                        val = val + ";" + temp[j + 1].trim();
                    } else if (temp[j].indexOf("tcp") >= 0) {
                        val = val + ";" + temp[j + 1].trim();
                    }
                }
                v.add(val);
            }
        }
        // Entries keep the order in which they appear in the reply.
        output.put("sSTATUS", new JSONArray(v));
        output.put("vectorObject", v);
        return output;
    }

    // Lists the products whose databases can be moved together. The running product comes first,
    // always with IS_ENABLED true. Only on a parent product do the others follow: each one that
    // the CENTRALIZED_DB_MIGRATION feature lists by id and that passes isProductIntegrated, with
    // IS_ENABLED false. Each listed candidate costs a network probe.
    public static JSONArray getIntegratedProducts() {

        JSONArray output = new JSONArray();
        try {
            final int count = 0;
            final JSONObject parentProduct = new JSONObject();
            parentProduct.put("NAME", CommonUtil.getProductDisplayName());
            parentProduct.put("ID", CommonUtil.getProductId());
            parentProduct.put("IS_ENABLED", true);
            // DB holds the default name from DBNAME; it is absent when DBNAME has no entry for the
            // id, because JSONObject.put with a null value removes the key.
            parentProduct.put("DB", ChangeDBHandler.DBNAME.get(CommonUtil.getProductId()));
            output.put(parentProduct);
            final JSONObject feature = FeatureUtil.getFeatures("CENTRALIZED_DB_MIGRATION");
            if (CommonUtil.isParentProduct()) {
                final JSONArray integratedProducts = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP());
                for (int i = 0; i < integratedProducts.length(); i++) {
                    final JSONObject product = integratedProducts.getJSONObject(i);
                    // feature.has runs first, so the network probe only runs for products the
                    // feature lists; the feature's keys are product ids in text form.
                    if (feature.has(String.valueOf(product.get("PRODUCT_ID"))) && ChangeDBHandler.isProductIntegrated(product.getLong("PRODUCT_ID"), (String) ChangeDBHandler.DBNAME.get(product.get("PRODUCT_ID")))) {
                        try {
                            final JSONObject details = new JSONObject();
                            details.put("NAME", product.get("DISPLAY_NAME"));
                            details.put("ID", product.get("PRODUCT_ID"));
                            details.put("IS_ENABLED", false);
                            details.put("DB", ChangeDBHandler.DBNAME.get(product.get("PRODUCT_ID")));
                            output.put(details);
                        } catch (Exception e) {
                            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationHandler.getIntegratedProducts:" + e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
        }
        return output;
    }

    // Copies the active server type under SERVER, plus every entry of ChangeDBServer.getDBDetails
    // with values cast to String, into one object. On failure, the object built so far is
    // returned. getDBSettings reads HOST from it.
    public static JSONObject getActiveDB() throws Exception {

        final JSONObject output = new JSONObject();
        try {
            final HashMap hash = ChangeDBServer.getDBDetails(ChangeDBServer.getActiveDB());
            output.put("SERVER", ChangeDBServer.getActiveDB());
            final Set set = hash.entrySet();
            final Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                final Map.Entry mentry = (Map.Entry) iterator.next();
                output.put((String) mentry.getKey(), (String) mentry.getValue());
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationHandler.getActiveDB:" + e);
        }
        return output;
    }

    // Returns sSTATUS BCP OK, or eSTATUS with a localized alert. With no products it checks only
    // the running product; otherwise checkBCPFiles decides, and a failure message mentioning bcp
    // picks the bcp alert while any other picks the SQL alert. Returns null if anything throws,
    // including a missing bundle key.
    public static JSONObject checkBCP(final JSONArray products) {

        final JSONObject output = new JSONObject();
        String err = "BCP OK";
        try {
            rb = I18N.getInstance().getBundle();
            int flag = 0;
            // An empty list means only the running product is checked, directly through
            // ChangeDBAPI.
            if (products.length() < 1) {
                err = ChangeDBAPI.checkBCPFiles();
            } else {
                final Properties result = ChangeDBHandler.checkBCPFiles(products);
                if (!(boolean) result.get("STATUS")) {
                    if (((String) result.get("STATUS_MESSAGE")).toLowerCase().contains("bcp")) {
                        err = rb.getString("ads.admin.dbmigration.bcp_alert");
                    } else {
                        err = rb.getString("ads.admin.dbmigration.sql_alert");
                    }
                }
            }
            // Any text other than BCP OK, raw or already localized, goes through this second
            // mapping. Text containing SQL Native Client gets the SQL alert and everything else
            // gets the bcp alert, and that choice becomes the final eSTATUS.
            if (!"BCP OK".equals(err)) {
                if (err.contains("SQL Native Client")) {
                    err = rb.getString("ads.admin.dbmigration.sql_alert");
                } else {
                    err = rb.getString("ads.admin.dbmigration.bcp_alert");
                }
                output.put("eSTATUS", err);
            } else {
                output.put("sSTATUS", err);
            }
            return output;
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationHandler.checkBCP:" + e);
            return null;
        }
    }

    // Connects with the given credentials and reports whether the server's version is accepted.
    // PostgreSQL 9.6 is rejected outright; other PostgreSQL versions and every SQL Server go to
    // the matching adapter's validateVersion. Any exception, including a failed connection, is
    // logged and leaves the result true.
    public static boolean versionCheck(String serverType, String host, String port, boolean isWinAuthType, String user, String password) throws Exception {

        // The URL is built without credentials; the user and password are passed to DriverManager
        // separately.
        String conUrl = ChangeDBServer.getConnectionURL(serverType, host, port, isWinAuthType, null, null);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String result = null;
        boolean isVersionCompatible = true;
        final String query = "select version()";
        try {
            conn = DriverManager.getConnection(conUrl, user, password);
            if (serverType.equals("postgres")) {
                stmt = conn.createStatement();
                rs = stmt.executeQuery(query);
                while (rs.next()) {
                    result = rs.getString("version");
                }
                // Characters 11 to 13 follow the "PostgreSQL " prefix. "PostgreSQL 9.6.24 on ..."
                // gives "9.6", which parses to 9.6 and is rejected; "PostgreSQL 14.5 ..." gives
                // "14.", which parses to 14.0 and goes to the adapter.
                String version = result.substring(11, 14);
                double versionNumber = Double.parseDouble(version);
                // The exact double comparison works because the text "9.6" parses to the same
                // double as the literal 9.6.
                if (versionNumber == 9.6) {
                    return false;
                }
                isVersionCompatible = new PostgresDBAdapter().validateVersion(conn);
            } else {
                isVersionCompatible = new MssqlDBAdapter().validateVersion(conn);
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationHandler.versionCheck:" + e);
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
        return isVersionCompatible;
    }

    // Tests the entered server in three steps: reachability, then sqlServerValidation, then the
    // version check. Success carries sSTATUS. A version rejection adds eSTATUS next to sSTATUS, so
    // callers must look for eSTATUS first. Exceptions come back as eSTATUS with their message.
    public static JSONObject testConnection(final String host, final String serverType, final String port, final boolean isWinAuthType, final String user, final String password, final String instanceDetails, final String domainName) throws Exception {

        String running;
        String instanceName = null;
        final JSONObject output = new JSONObject();
        rb = I18N.getInstance().getBundle();
        try {
            if (serverType.equalsIgnoreCase("mssql")) {
                instanceName = ChangeDBHandler.getInstanceName(instanceDetails);
            }
            // isDBServerRunning reports success with the string yes; any other value is shown as
            // the error text.
            running = ChangeDBServer.isDBServerRunning(serverType, host, port, isWinAuthType, domainName, user, password, instanceName);
            if (!"yes".equals(running)) {
                output.put("eSTATUS", running);
                return output;
            } else {
                // sqlServerValidation runs here for every server type, not only SQL Server.
                final JSONObject sqlValidation = ChangeDBHandler.sqlServerValidation(host, user, password, isWinAuthType, instanceName);
                if (sqlValidation.has("eSTATUS")) {
                    return sqlValidation;
                }
                output.put("sSTATUS", rb.getString("ads.admin.dbmigration.db_connection_success"));
                final boolean isCompatible = versionCheck(serverType, host, port, isWinAuthType, user, password);
                if (!isCompatible) {
                    // The upper-cased server type is passed as the format argument of the bundle
                    // text.
                    output.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.dbmigration.psql_version_exception"), serverType.toUpperCase()));
                }
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationAction.testConnection:" + e);
            output.put("eSTATUS", e.getMessage());
            return output;
        }
        return output;
    }

    // Runs the pre-migration check of the class named by the product parameter
    // ADS_DBMIGRATION_IMPL_CLASS. That class must implement ChangeDBInterface and have a public
    // no-argument constructor, and a new instance is created on each call. Without the parameter
    // the result is an empty object, which configurePreCheck treats as a pass.
    public static JSONObject preValidate() throws Exception {

        JSONObject output = new JSONObject();
        final String className = CommonUtil.getProductParamValue("ADS_DBMIGRATION_IMPL_CLASS");
        if (className != null) {
            Class classToInvoke = Class.forName(className);
            ChangeDBInterface dbMigrationAPI = (ChangeDBInterface) classToInvoke.newInstance();
            output = dbMigrationAPI.preValidate();
        }
        return output;
    }

    // Uses the same class lookup as preValidate but calls postValidate; configureDB treats a
    // result without eSTATUS as a pass.
    public static JSONObject postValidate() throws Exception {

        JSONObject output = new JSONObject();
        final String className = CommonUtil.getProductParamValue("ADS_DBMIGRATION_IMPL_CLASS");
        if (className != null) {
            Class classToInvoke = Class.forName(className);
            ChangeDBInterface dbMigrationAPI = (ChangeDBInterface) classToInvoke.newInstance();
            output = dbMigrationAPI.postValidate();
        }
        return output;
    }

    // Validates a migration request in a fixed order and returns at the first eSTATUS: per-product
    // pre-validation, signature check of uploaded bcp files, port clash with the bundled database,
    // reachability, version, name syntax, duplicates, existence, then bcp distribution and check.
    // Only when IS_MIGRATION_ENABLED is true does it go on to configureDB; otherwise a passing run
    // returns an empty object. Exceptions become eSTATUS with their message.
    public static JSONObject configurePreCheck(JSONObject settings) throws Exception {

        JSONObject output = new JSONObject();
        try {
            rb = I18N.getInstance().getBundle();
            // Settings values are cast to String, so HOST, PORT and the flag values must arrive as
            // text; any other type throws ClassCastException into the catch below.
            final String host = (String) settings.get("HOST");
            final String serverType = (String) settings.get("SERVER");
            final String port = (String) settings.get("PORT");
            // Boolean.parseBoolean gives true only for "true" in any case; any other value means
            // SQL authentication.
            final boolean isWinAuthType = Boolean.parseBoolean((String) settings.get("AUTHENTICATION_TYPE"));
            final boolean migrateData = Boolean.parseBoolean((String) settings.get("IS_MIGRATION_ENABLED"));

            // PRODUCT_DETAILS is a JSON array in text form; each element needs ID, NAME, DB and
            // IS_ENABLED.
            final JSONArray products = new JSONArray((String) settings.get("PRODUCT_DETAILS"));
            final String user = (String) settings.get("USERNAME");
            final String password = (String) settings.get("PASSWORD");
            String domainName = "";
            String sqlInstance = "";
            JSONObject bcp_exe = null;
            JSONObject bcp_rll = null;
            if (settings.has("DOMAIN")) {
                domainName = (String) settings.get("DOMAIN");
            }
            if (settings.has("SERVER_INSTANCES")) {
                sqlInstance = (String) settings.get("SERVER_INSTANCES");
            }
            // BCP_EXE and BCP_RLL, when present, hold the uploaded java.io.File under FILE and its
            // name under FILE_NAME.
            if (settings.has("BCP_EXE")) {
                bcp_exe = settings.getJSONObject("BCP_EXE");
            }
            if (settings.has("BCP_RLL")) {
                bcp_rll = settings.getJSONObject("BCP_RLL");
            }
            final JSONObject param = new JSONObject();
            final ArrayList<String> filePath = new ArrayList<>();
            int i = 0;
            int count = 0;
            boolean newFileUploaded = false;
            File exe = new File("");
            File rll = new File("");
            final JSONArray productIds = new JSONArray();
            RestAPI restAPI = new RestAPI();
            for (int ii = 0; ii < products.length(); ii++) {
                final JSONObject product = products.getJSONObject(ii);
                if (product.getBoolean("IS_ENABLED")) {
                    productIds.put(product.getLong("ID"));
                    JSONObject validate = new JSONObject();
                    // The running product validates in-process; every other product answers a
                    // PRE_VALIDATE REST call, and its JSON reply is checked the same way.
                    if (CommonUtil.getProductId() == product.getLong("ID")) {
                        validate = ChangeDBHandler.preValidate();
                    } else {
                        Properties prop = new Properties();
                        prop.put("operation", "preValidate");
                        restAPI.execute(product.getLong("ID"), "PRE_VALIDATE", prop);
                        validate = restAPI.getResponseJSON();
                    }
                    // The first product reporting eSTATUS ends the whole check with that product's
                    // reply.
                    if (validate.has("eSTATUS")) {
                        return validate;
                    }
                }
            }

            if (serverType.equals("mssql") && bcp_exe != null && bcp_rll != null) {
                exe = (File) bcp_exe.get("FILE");
                rll = (File) bcp_rll.get("FILE");
                // The keys are the upper-cased file names, so bcp.exe becomes BCP.EXE, the key
                // writeBCPFiles reads.
                param.put(String.valueOf(bcp_exe.get("FILE_NAME")).toUpperCase(), ChangeDBHandler.readBinaryFile(exe));
                param.put(String.valueOf(bcp_rll.get("FILE_NAME")).toUpperCase(), ChangeDBHandler.readBinaryFile(rll));
                newFileUploaded = true;
                filePath.add(exe.getAbsolutePath());
                filePath.add(rll.getAbsolutePath());
                // Uploaded BCP files must be signed by Microsoft, checked with sigcheck
                for (String path : filePath) {
                    // Runs the signature checker found in the bin directory under server.home on
                    // each file and reads its whole standard output before moving on.
                    String[] command = {System.getProperty("server.home") + File.separator + "bin" + File.separator + "sigcheck.exe", "/AcceptEula", path};
                    Process p = Runtime.getRuntime().exec(command);
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String out = "";
                    int temp = 0;
                    String verified = null;
                    while ((out = in.readLine()) != null) {
                        String line = out.trim();
                        // Only the first Verified: line counts, and its trimmed value must be
                        // exactly Signed.
                        if (verified == null && line.startsWith("Verified:")) {
                            verified = line.substring("Verified:".length()).trim();
                        }
                        // Each line that mentions the publisher string or Signed adds one, counted
                        // once per line even when both appear.
                        if (out.contains("Microsoft Corporation") || out.contains("Signed")) {
                            temp++;
                        }
                    }
                    // A file passes only with exactly three such lines and a Verified value of
                    // Signed.
                    if (temp == 3 && "Signed".equals(verified)) {
                        count++;
                    }
                }
                // Both files must pass, so count has to reach 2; a single failure gives the
                // invalid bcp file message and ends the check.
                if (count != 2) {
                    output.put("eSTATUS", rb.getString("ads.admin.dbmigration.invalid_bcpfile_exception"));
                    return output;
                }
            }
            String running = "";
            boolean valid = true;
            HashMap dbDetMap = null;
            dbDetMap = ChangeDBServer.getDBDetails(ChangeDBServer.getActiveDB());
            String oldPort = (String) dbDetMap.get("PORT");
            // When StartDBServer is true, a target port equal to the current database's port is
            // refused.
            if (PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true")) {
                if (oldPort.equalsIgnoreCase(port)) {
                    output.put("eSTATUS", rb.getString("ads.admin.dbmigration.migration_restriction"));
                    return output;
                }
            }
            boolean isError = false;
            String instanceName = "";
            if (serverType.equalsIgnoreCase("mssql")) {
                instanceName = ChangeDBHandler.getInstanceName(sqlInstance);
            }
            // instanceName is the second field of SERVER_INSTANCES for SQL Server and "" for other
            // server types.
            running = ChangeDBServer.isDBServerRunning(serverType, host, port, isWinAuthType, domainName, user, password, instanceName);
            if (!"yes".equals(running)) {
                output.put("eSTATUS", running);
                return output;
            } else {
                final boolean isCompatible = versionCheck(serverType, host, port, isWinAuthType, user, password);
                if (!isCompatible) {
                    output.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.dbmigration.psql_version_exception"), serverType.toUpperCase()));
                    return output;
                }
            }
            // The name, duplicate and existence checks read the shared rb, which was loaded at the
            // start of this method.
            final JSONObject dbNameValidate = ChangeDBHandler.validateDBName(products);
            if (dbNameValidate.has("eSTATUS")) {
                return dbNameValidate;
            }
            final JSONObject duplicateValidation = ChangeDBHandler.validateDuplicateDBName(products);
            if (duplicateValidation.has("eSTATUS")) {
                return duplicateValidation;
            }
            final JSONObject dbExistence = ChangeDBHandler.isDBExists(products, serverType, host, port, isWinAuthType, domainName, user, password, instanceName);
            if (dbExistence.has("eSTATUS")) {
                return dbExistence;
            }
            // Only SQL Server targets need the bcp files distributed and checked.
            if (serverType.equalsIgnoreCase("mssql")) {
                param.put("IDList", productIds);
                // A fresh upload goes to every selected product. Without one, the running
                // product's own bin files are copied out, but only when they pass the local check
                // and the selection is not just the running product.
                if (newFileUploaded) {
                    ChangeDBHandler.writeBCPFiles(param);
                } else if (ChangeDBAPI.checkBCPFiles().equals("BCP OK") && (productIds.length() != 1 || CommonUtil.getProductId() != (long) productIds.get(0))) {
                    param.put("bcp.exe".toUpperCase(), ChangeDBHandler.readBinaryFile(System.getProperty("server.home") + File.separator + "bin" + File.separator + "bcp.exe"));
                    param.put("bcp.rll".toUpperCase(), ChangeDBHandler.readBinaryFile(System.getProperty("server.home") + File.separator + "bin" + File.separator + "bcp.rll"));
                    ChangeDBHandler.writeBCPFiles(param);
                }
                // The final bcp check runs against the same id list, and its output is returned
                // unchanged on failure.
                JSONObject bcpCheck = ChangeDBHandler.checkBCP(productIds);
                if (bcpCheck.has("eSTATUS")) {
                    return bcpCheck;
                }
            }
            // Databases are only created and switched from this point on.
            if (migrateData) {
                output = configureDB(products, serverType, host, port, sqlInstance, isWinAuthType, domainName, user, password, migrateData, false);
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationAction.Configure Pre Check:" + e);
            output.put("eSTATUS", e.getMessage());
            return output;
        }
        return output;
    }

    // Collects every enabled product whose DB name contains a character outside [A-Za-z0-9_] (the
    // \W class) or starts with a digit, one line each, then appends the bundle's explanation.
    // "ads-db" and "9db" fail, while "ads_db" passes. It reads the shared rb without loading it,
    // so the caller must have loaded the bundle first.
    public static JSONObject validateDBName(final JSONArray products) {

        final JSONObject output = new JSONObject();
        try {
            Pattern p = Pattern.compile("\\W");
            String dbname;
            JSONObject product;
            String splChMsg = "";

            for (int i = 0; i < products.length(); i++) {
                product = products.getJSONObject(i);
                if ((boolean) product.get("IS_ENABLED")) {
                    dbname = String.valueOf(product.get("DB"));
                    Matcher m = p.matcher(dbname);
                    if (m.find() || dbname.matches("^[0-9].*$")) {
                        splChMsg += product.get("NAME") + " : Invalid Database Name.\n";
                    }
                }
            }
            if (splChMsg != "") {
                splChMsg += rb.getString("ads.admin.dbmigration.dbname_exception");
                output.put("eSTATUS", splChMsg);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return output;
    }

    // Returns eSTATUS at the first enabled product whose DB name equals one seen before. The
    // comparison is case-sensitive, so "ADS" and "ads" are not duplicates here. It relies on rb
    // being loaded by the caller.
    public static JSONObject validateDuplicateDBName(final JSONArray products) {

        final JSONObject output = new JSONObject();
        try {
            String db;
            JSONObject product;
            ArrayList aList = new ArrayList();

            for (int i = 0; i < products.length(); i++) {
                product = products.getJSONObject(i);
                if ((boolean) product.get("IS_ENABLED")) {
                    db = (String) product.get("DB");
                    if (aList.indexOf(db) != -1) {
                        output.put("eSTATUS", rb.getString("ads.admin.dbmigration.alert_db_duplicate"));
                        return output;
                    } else {
                        aList.add(db);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return output;
    }

    // Asks ChangeDBServer, for each enabled product, whether its DB already exists on the target.
    // Every hit's id is collected, and ID holds them as ArrayList text such as "[101, 202]" next
    // to eSTATUS.
    public static JSONObject isDBExists(final JSONArray products, final String serverType, final String host, final String port, final boolean isWinAuthType, final String domainName, final String user, final String password, final String instanceName) {

        final JSONObject output = new JSONObject();
        try {
            String db;
            String alert;
            JSONObject product;
            ArrayList productId = new ArrayList();
            for (int i = 0; i < products.length(); i++) {
                product = products.getJSONObject(i);
                if ((boolean) product.get("IS_ENABLED")) {
                    db = (String) product.get("DB");
                    alert = ChangeDBServer.isDBExists(serverType, host, port, db, isWinAuthType, domainName, user, password, instanceName);
                    if ("true".equalsIgnoreCase(alert)) {
                        productId.add(product.get("ID"));
                    }
                }
            }
            if (productId.size() > 0) {
                output.put("ID", productId.toString());
                output.put("eSTATUS", rb.getString("ads.admin.dbmigration.alert_db_exist"));
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return output;
    }

    // Runs the migration. First every enabled product is post-validated; then each enabled product
    // gets its database created on the target and is switched over. The running product switches
    // in-process, reachable remote products through ChangeDB workers on a thread pool, and
    // products whose status is severe through migrateOffline. After waiting for all workers, it
    // returns sSTATUS with a message chosen by migrateData and isRestartRequired, or eSTATUS
    // listing each product's outcome.
    public static JSONObject configureDB(final JSONArray products, final String serverType, final String host, final String port, final String sqlInstance, final boolean isWinAuthType, final String domainName, final String user, final String password, final boolean migrateData, final boolean isRestartRequired) throws Exception {

        // The pool has one thread per array element, counting disabled products. An empty array
        // makes newFixedThreadPool throw IllegalArgumentException before anything runs.
        final ExecutorService executor = Executors.newFixedThreadPool(products.length());
        final Map<ChangeDB, String> workers = new HashMap<ChangeDB, String>();
        String instanceName = "";
        String alert;
        String errorMessage = "";
        String successMsg = "";
        boolean isError = false;
        final JSONObject output = new JSONObject();
        try {
            RestAPI restAPI = new RestAPI();
            // Every enabled product must pass post-validation before any database is created; the
            // first eSTATUS is returned as it is.
            for (int ii = 0; ii < products.length(); ii++) {
                final JSONObject product = products.getJSONObject(ii);
                if (product.getBoolean("IS_ENABLED")) {
                    JSONObject validate = new JSONObject();
                    if (CommonUtil.getProductId() == product.getLong("ID")) {
                        validate = ChangeDBHandler.postValidate();
                    } else {
                        Properties prop = new Properties();
                        prop.put("operation", "postValidate");
                        restAPI.execute(product.getLong("ID"), "POST_VALIDATE", prop);
                        validate = restAPI.getResponseJSON();
                    }
                    if (validate.has("eSTATUS")) {
                        return validate;
                    }
                }
            }
            rb = I18N.getInstance().getBundle();
            if (serverType.equalsIgnoreCase("mssql")) {
                instanceName = ChangeDBHandler.getInstanceName(sqlInstance);
            }
            // Walks the array backwards, so the first element, which getIntegratedProducts makes
            // the running product, is handled after the remote workers have started.
            for (int i = products.length() - 1; i >= 0; i--) {
                final JSONObject product = products.getJSONObject(i);
                if ((boolean) product.get("IS_ENABLED")) {
                    String productName = (String) product.get("NAME");
                    String dbname = (String) product.get("DB");
                    // createDB's reply text decides the branch below; it is matched by substrings,
                    // not by codes.
                    alert = ChangeDBServer.createDB(serverType, host, port, dbname, isWinAuthType, domainName, user, password, instanceName);
                    // A reply saying a database already exists stops the whole run with that
                    // message; every other outcome is collected and the loop continues.
                    if (alert.toLowerCase().indexOf("database") != -1 && alert.indexOf("already exist") != -1) {
                        isError = true;
                        errorMessage = errorMessage + productName + " : " + "database " + dbname + rb.getString("ads.admin.dbmigration.alert_db_exist");
                        output.put("eSTATUS", errorMessage);
                        return output;
                    } else if (alert.indexOf("Successfully Executed") != -1) {
                        if ("mssql".equalsIgnoreCase(serverType)) {
                            // For a default instance the name is cleared, so INSTANCE_NAME is
                            // passed as "". The cleared value also carries over to every later
                            // product in the loop.
                            if (!ChangeDBHandler.isNamedInstance(host, isWinAuthType, instanceName, user, password)) {
                                instanceName = "";
                            }
                        }
                        final JSONObject params = new JSONObject();
                        params.put("SERVER", serverType);
                        params.put("SERVER_NAME", host);
                        params.put("SERVER_PORT", port);
                        params.put("DB", dbname);
                        params.put("IS_WIN_AUTH", isWinAuthType);
                        params.put("DOMAIN", domainName);
                        params.put("UNAME", user);
                        params.put("PASSWORD", password);
                        params.put("INSTANCE_NAME", instanceName);
                        params.put("MIGRATE", migrateData);
                        params.put("RESTART", isRestartRequired);
                        JSONObject prodProp = new JSONObject();
                        // Ids are compared through their text, so Long and Integer forms of the
                        // same id both match.
                        if (CommonUtil.getProductId() != Long.parseLong(product.get("ID").toString())) {
                            final JSONObject productdetails = CommonUtil.getADSProductDetails("PRODUCT_ID", product.get("ID").toString());
                            String productname = (String) productdetails.get("PRODUCT_NAME");
                            JSONObject status = JumpToHandler.getProductStatus(productname);
                            // A product whose status severity contains severe is treated as
                            // unreachable and migrated offline through its install directory.
                            if (((String) status.get("SEVERITY")).contains("severe")) {
                                ChangeDBHandler.migrateOffline((String) product.get("NAME"), params);
                            } else {
                                prodProp = ChangeDBHandler.getProductProperties(Long.parseLong(product.get("ID").toString()), (String) ChangeDBHandler.DBNAME.get(product.get("ID")));
                                prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
                                final ChangeDB worker = new ChangeDB(prodProp, params);
                                workers.put(worker, productName);
                                executor.execute(worker);
                            }
                        } else {
                            // For the running product, the audit row and both backups are made
                            // before the bundled database is stopped and the switch is applied.
                            ChangeDBHandler.addMETrackEntry(product.getLong("ID"), migrateData, serverType);
                            ChangeDBAPI.backupDB();
                            ChangeDBHandler.backupFiles();
                            try {
                                // stopDB is looked up and invoked by reflection on the instance
                                // created at class load; a failure is logged and the switch still
                                // goes ahead.
                                Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB", new Class[0]);
                                method.invoke(ChangeDBHandler.standAlonePersObj, new Object[0]);
                            } catch (Exception ex) {
                                ChangeDBHandler.out.log(Level.SEVERE, ex.getMessage(), ex);
                            }
                            ChangeDBAPI.changeDataBase(params);
                        }
                        // Success lines are added too, so when any product fails, the error text
                        // also lists the products that succeeded.
                        errorMessage = errorMessage + productName + " : " + "Success" + "\n";
                    } else if (alert.toLowerCase().indexOf("syntax") != -1 || alert.indexOf("\"\"") != -1) {
                        isError = true;
                        errorMessage = errorMessage + productName + " : " + rb.getString("ads.admin.dbmigration.dbname_exception");
                    } else {
                        isError = true;
                        errorMessage = errorMessage + productName + " : " + alert + "\n";
                    }
                }
            }
            // Waits for all remote ChangeDB workers by polling every 2 s; there is no timeout.
            // Worker failures then set isError and are added to the message.
            executor.shutdown();
            while (!executor.isTerminated()) {
                out.info("waiting.....");
                Thread.sleep(2000L);
            }
            // Worker errors are read only after the pool has terminated, so each error field has
            // its final value by then.
            for (final Map.Entry<ChangeDB, String> entry : workers.entrySet()) {
                if (entry.getKey().error != null) {
                    isError = true;
                    errorMessage = errorMessage + entry.getValue() + " : " + entry.getKey().error + "\n";
                }
            }
            // isError is true if any product's creation or worker call failed.
            if (!isError) {
                successMsg = serverType.toUpperCase() + "  " + rb.getString("ads.admin.dbmigration.alert_config_success");
                // The message is chosen as follows: with neither migration nor restart it asks for
                // a restart; with migration it adds the migrate and wait text; with a restart but
                // no migration it adds only the wait text.
                if (!migrateData && !isRestartRequired) {
                    successMsg += rb.getString("ads.admin.dbmigration.restart_message");
                } else if (migrateData) {
                    successMsg += rb.getString("ads.admin.dbmigration.migrate_message") + rb.getString("ads.admin.dbmigration.restart_wait_message");
                } else {
                    successMsg += rb.getString("ads.admin.dbmigration.restart_wait_message");
                }
                output.put("sSTATUS", successMsg);
            } else {
                output.put("eSTATUS", errorMessage);
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationHandler.configureDB:" + e);
            output.put("eSTATUS", e.getMessage());
            return output;
        }
        return output;
    }

    // Copies database_params.conf and customer-config.xml from the conf directory under
    // server.home to backup names beside them, overwriting any earlier backups; failures are
    // logged.
    public static void backupFiles() {

        final String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
        final String customerConfigFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
        try {
            ChangeDBHandler.copyFile(dbfile, System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params_backup.conf");
            ChangeDBHandler.copyFile(customerConfigFile, System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config-backup.xml");
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationHandler.backupFiles:" + e);
        }
    }

    // Copies in 1 KB chunks. Open, read and write errors are logged rather than thrown; only a
    // failing close reaches the caller.
    public static void copyFile(String source, String destination) throws Exception {

        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(destination);
            final byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationHandler.copyFile:" + e);
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    // Reads every ADSProducts row and returns their TAG_NAME values in row order; on failure it
    // returns the tags read so far.
    public static ArrayList<String> getProductNames() {

        final ArrayList<String> products = new ArrayList<>();
        try {
            final DataObject dataObject = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
            final Iterator it = dataObject.getRows("ADSProducts");
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                products.add((String) r.get("TAG_NAME"));
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
        }
        return products;
    }

    // For each tag in ids, looks up a public field named tag + _DEFAULT_DBNAME on
    // ChangeDBConstants, so tag ABC reads ABC_DEFAULT_DBNAME, and maps the tag's product id to
    // that field's value. Tags without such a field, or whose id lookup throws, are skipped
    // silently. The LinkedHashMap keeps the order of ids.
    public static HashMap getDBNames() {

        final HashMap dbNames = new LinkedHashMap();
        try {
            final ChangeDBConstants constants = new ChangeDBConstants();
            for (int i = 0; i < ChangeDBHandler.ids.size(); i++) {
                try {
                    // getField only finds public fields, so a non-public constant is treated the
                    // same as a missing one.
                    final String dbname = (String) constants.getClass().getField(ChangeDBHandler.ids.get(i) + "_DEFAULT_DBNAME").get(constants);
                    dbNames.put(CommonUtil.getProductIdByTagName(ChangeDBHandler.ids.get(i)), dbname);
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
        }
        return dbNames;
    }

    // Encodes the same way as the path-based version and is used for uploaded File objects.
    // Failures print a stack trace instead of logging, and the method then returns null.
    public static String readBinaryFile(final File binaryFile) {

        String fileContent = null;
        DataInputStream dataIs = null;
        try {
            final byte[] b = new byte[(int) binaryFile.length()];
            dataIs = new DataInputStream(new FileInputStream(binaryFile));
            dataIs.readFully(b);
            fileContent = getHex(b);
            fileContent = URLEncoder.encode(fileContent, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dataIs != null) {
                    dataIs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return fileContent;
    }

    /**
     * <p>
     *     Method to validate MS SQL server
     * </p>
     * @param sname
     * @param uname
     * @param password
     * @param isWinAuthType
     * @param instanceName
     * @return
     */
    public static JSONObject sqlServerValidation(String sname, String uname, String password, boolean isWinAuthType, String instanceName) {

        // checkBCPQuery returns BCP OK or a key into the system bundle. For a key, its text
        // becomes eSTATUS, and the link in MIGRATE_HELP_LINK is opened through the Windows URL
        // handler on the machine running this code. The shared rb switches to the system bundle
        // here and stays that way until another method reloads it.
        JSONObject output = new JSONObject();
        String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, password, instanceName);
        if (!"BCP OK".equals(bcpMsg)) {
            try {
                rb = I18N.getSystemInstance().getSystemBundle();
                output.put("eSTATUS", rb.getString(bcpMsg));
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + CommonUtil.getProductParamValue("MIGRATE_HELP_LINK"));
            } catch (Exception e) {
                ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return output;
    }

    // Worker for one remote product: makes one CHANGE_DB REST call carrying the migration params.
    // configureDB stores each worker in a map keyed to the product name.
    public static class ChangeDB implements Runnable {
        private final JSONObject prodProp;
        private JSONObject params;
        /**
         * Written on the pool thread and read by configureDB after the pool terminates; null means
         * the call did not throw.
         */
        private volatile String error = null;

        ChangeDB(final JSONObject prodProp, JSONObject params) {
            this.prodProp = prodProp;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                RestAPI restAPI = new RestAPI();
                Properties param = new Properties();
                param.put("params", params);
                // The CHANGE_DB API call is made on the executor. Failures are kept in error,
                // which configureDB reports for that product.
                restAPI.execute((Long) prodProp.get("PRODUCT_ID"), "CHANGE_DB", param);
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
                ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    // Maps configureDB's params keys to the property names written to changeDB.properties for the
    // offline script: SERVER_NAME to HOST, SERVER_PORT to PORT, DB to DB_NAME, UNAME to USERNAME
    // and SERVER to DESTINATION_DB. Null params give empty properties. A missing required key
    // stops the filling, and the properties set so far are returned.
    public static Properties getDBProperties(JSONObject params) {

        Properties destDBProps = new Properties();
        String passWord, server, db;
        boolean migrateData;
        try {
            if (params != null) {
                passWord = params.getString("PASSWORD");
                db = params.getString("DB");
                server = params.getString("SERVER");
                destDBProps.put("HOST", params.getString("SERVER_NAME"));
                destDBProps.put("PORT", params.getString("SERVER_PORT"));
                migrateData = params.has("MIGRATE") ? (boolean) params.get("MIGRATE") : false;
                if (server.equalsIgnoreCase("postgres")) {
                    // PostgreSQL database names are lower-cased here, so MyDB becomes mydb.
                    db = db.toLowerCase();
                }
                destDBProps.put("DB_NAME", db);
                // IS_WIN_AUTH is stored as the text true or false, and defaults to false when
                // absent.
                destDBProps.put("IS_WIN_AUTH", params.has("IS_WIN_AUTH") ? ((Boolean) params.get("IS_WIN_AUTH")).toString() : "false");
                destDBProps.put("USERNAME", params.getString("UNAME"));
                destDBProps.put("DOMAIN", params.getString("DOMAIN"));
                if (passWord == null) {
                    passWord = "";
                }
                destDBProps.put("PASSWORD", passWord);
                destDBProps.put("DESTINATION_DB", server);
                destDBProps.put("INSTANCE_NAME", params.getString("INSTANCE_NAME"));
            }
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
        }
        return destDBProps;
    }

    // Writes the target settings to changeDB.properties in the product's install bin directory and
    // starts the offline migration script there without waiting for it. For install C:\P and
    // MIGRATE true, the command is "C:\P\bin\adsf\ADSOfflineDBMigration.bat" "C:\P\bin" true. When
    // the registry has no install location, nothing happens; other failures are logged.
    public static void migrateOffline(String productName, JSONObject params) throws Exception {

        FileOutputStream fos = null;
        try {
            String executionLocation = "bin";
            String installationPath = RegistryUtil.getInstalledLocation(productName);
            String executionCommand = "adsf" + File.separator + "ADSOfflineDBMigration.bat";
            String executionCommandFormat = "\"%s\" \"%s\" %s";
            String errorOutput = null;
            if (installationPath == null) {
                return;
            }
            String targetLocation = installationPath.trim() + File.separator + executionLocation;
            fos = new FileOutputStream(targetLocation + File.separator + "changeDB.properties");
            Properties destDBProps = getDBProperties(params);
            destDBProps.store(fos, null);
            // params must hold MIGRATE as a Boolean; configureDB always sets it.
            boolean value = (boolean) params.get("MIGRATE");
            String command = String.format(executionCommandFormat, targetLocation + File.separator + executionCommand, targetLocation, value);
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    // Reports STATUS false with the not-found alert when bcp.exe or bcp.rll is missing from the
    // product's install bin directory, and STATUS true with BCP OK otherwise. It throws when the
    // registry has no install location, and it relies on rb having been loaded, as checkBCP does
    // before calling checkBCPFiles.
    public static Properties checkBCPOffline(String prodName) throws Exception {

        Properties result = new Properties();
        String binDir = RegistryUtil.getInstalledLocation(prodName).trim() + File.separator + "bin" + File.separator;
        File bcpexe = new File(binDir + "bcp.exe");
        File bcprll = new File(binDir + "bcp.rll");
        if (!bcpexe.exists() || !bcprll.exists()) {
            result.put("STATUS", false);
            result.put("STATUS_MESSAGE", rb.getString("ads.system.changedb.alert_bcp_not_found_error"));
        } else {
            result.put("STATUS", true);
            result.put("STATUS_MESSAGE", "BCP OK");
        }
        return result;
    }

    // Offline counterpart of writeBinaryFile: URL-decodes the text, turns the hex back into bytes
    // and writes them into the product's install bin directory, replacing any existing file.
    // Errors print a stack trace and are not thrown.
    public static void writeFileOffline(String productName, String fileContent, String fileName) {

        FileOutputStream outStream = null;
        ByteArrayInputStream binaryStream = null;
        BufferedInputStream bufferStream = null;
        try {
            String binDir = RegistryUtil.getInstalledLocation(productName).trim() + File.separator + "bin";
            fileContent = URLDecoder.decode(fileContent, "UTF-8");
            final byte[] b = ChangeDBHandler.hexStringToByteArray(fileContent);
            binaryStream = new ByteArrayInputStream(b);
            bufferStream = new BufferedInputStream(binaryStream);
            final File file = new File(binDir + File.separator + fileName);
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            outStream = new FileOutputStream(file);
            int c = 0;
            while ((c = bufferStream.read()) != -1) {
                outStream.write(c);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (binaryStream != null) {
                    binaryStream.close();
                    outStream.close();
                    bufferStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Adds one ADSChangeDBAudit row recording the product, whether data migration was on, the
    // target server type and the time in epoch milliseconds; failures are logged, not thrown.
    static void addMETrackEntry(Long productId, boolean isMigrateEnabled, String dbServer) {

        try {
            final DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            final Row row = new Row("ADSChangeDBAudit");
            row.set("PRODUCT_ID", productId);
            row.set("DATA_MIGRATION_ENABLED", isMigrateEnabled);
            row.set("MIGRATED_DB_SERVER", dbServer);
            row.set("MIGRATED_TIME", System.currentTimeMillis());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            ChangeDBHandler.out.log(Level.SEVERE, "Exception in DBMigrationHandler.addMETrackEntry:" + e);
        }
    }
}
