package com.calvodex.ads.fw.db.changedb;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.db.changedb.password.ChangeDBPasswordProvider;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.onpremise.wrapper.WrapperHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.MickeyLiteUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDBHandler extends ChangeDBConstants {

    private static java.util.logging.Logger out = Logger.getLogger(ChangeDBHandler.class.getName());
    private static ADSResourceBundle rb = null;
    static final String HEXES = "0123456789ABCDEF";
    private static JSONObject bundledDBSettings;
    private static boolean isWindows = CommonUtil.isWindows();
    private static ChangeDBImpl changeDBProductHandler = null;
    
    private static Object standAlonePersObj = null;
    
    static {
        try {
            Class klass = Class.forName("com.adventnet.persistence.StandAlonePersistence");
            standAlonePersObj = klass.newInstance();

        } catch (Exception ex) {
            out.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Get Change DB integrated Products
     *
     * @return JSON Array
     */
    public static JSONArray getChangeDBProducts() {
        JSONArray changeDBProducts = new JSONArray();
        try {
            List tablesList = new ArrayList();
            int arrayPosition = 1;
            tablesList.add("ADSChangeDBProducts");
            tablesList.add("ADSProducts");
            DataObject changeDBProductsDO = CommonUtil.getPersistence().get(tablesList, (Criteria) null);
            // Rows are sorted by PRIORITY_ID ascending. The iteration below walks
            // ADSChangeDBProducts, though, so the output order follows that table's rows, not this
            // sort.
            changeDBProductsDO.sortRows("ADSProducts", new SortColumn[]{new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true)});
            if (!changeDBProductsDO.isEmpty()) {
                Iterator it = changeDBProductsDO.getRows("ADSChangeDBProducts");
                while (it.hasNext()) {
                    JSONObject currentProduct = new JSONObject();
                    Row changeDBRow = (Row) it.next();
                    // Looks up the ADSProducts row that matches this ChangeDB row's PRODUCT_ID. A
                    // missing product row makes productRow null, and the whole listing stops in
                    // the catch with whatever had been collected so far.
                    Row productRow = changeDBProductsDO.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), changeDBRow.get("PRODUCT_ID"), 0));
                    currentProduct.put("PRODUCT_ID", (Long) productRow.get("PRODUCT_ID"));
                    currentProduct.put("PRODUCT_NAME", (String) productRow.get("PRODUCT_NAME"));
                    currentProduct.put("DISPLAY_NAME", (String) productRow.get("DISPLAY_NAME"));
                    currentProduct.put("TAG_NAME", (String) productRow.get("TAG_NAME"));
                    currentProduct.put("DATABASE_NAME", (String) changeDBRow.get("DATABASE_NAME"));
                    currentProduct.put("IS_ENABLED", (Boolean) changeDBRow.get("IS_ENABLED"));
                    currentProduct.put("IS_INTEGRATED", false);
                    // The running product always goes into slot 0 and the others fill slots from 1
                    // upward. If the running product has no row, slot 0 is filled with null by
                    // JSONArray.put and the array still starts at index 0.
                    if (((Long) productRow.get("PRODUCT_ID")).longValue() == CommonUtil.getProductId().longValue()) {
                        changeDBProducts.put(0, currentProduct);
                    } else {
                        changeDBProducts.put(arrayPosition, currentProduct);
                        arrayPosition = (arrayPosition + 1);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, " Exception while getting ChangeDBProducts :: " + e.getMessage());
        }
        return changeDBProducts;
    }

    /**
     * find Product
     *
     * @param productList : JSONArray of Products.
     * @param productDisplayName : Need to find product Name[DisplayName].
     *
     * @return Integer
     */
    public static int getProductIndex(JSONArray productList, String productDisplayName) {
        int index = -1;
        try {
            for (int i = 0; i < productList.length(); i++) {
                JSONObject currentProduct = productList.getJSONObject(i);
                String cProductDispName = currentProduct.optString("DISPLAY_NAME", null);
                // A product without DISPLAY_NAME gives null here, and calling equalsIgnoreCase on
                // it throws. The catch then returns -1 even when a later entry would have matched.
                if (cProductDispName.equalsIgnoreCase(productDisplayName)) {
                    index = i;
                    break;
                }
            }
        } catch (Exception e) {
            index = -1;
            out.log(Level.SEVERE, " Exception during find :: " + e.getMessage());
        }
        return index;
    }

    /**
     * find Product
     *
     * @param productList : JSONArray of Products.
     * @param productDisplayName : Need to find product Name[DisplayName].
     *
     * @return JSONObject
     */
    public static JSONObject getProductDetails(JSONArray productList, String productDisplayName) {
        JSONObject productDetails = null;
        try {
            for (int i = 0; i < productList.length(); i++) {
                JSONObject currentProduct = productList.getJSONObject(i);
                String cProductDisplayName = currentProduct.optString("DISPLAY_NAME", null);
                // Same null risk as getProductIndex; on an exception the method returns null, the
                // same as when nothing matches.
                if (cProductDisplayName.equalsIgnoreCase(productDisplayName)) {
                    productDetails = currentProduct;
                    break;
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, " Exception in findProduct :: " + e.getMessage());
        }
        return productDetails;
    }

    public static String getEncryptedPassword(String password) {
        String encryptedPassword = password;
        try {
            String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "DefaultDBProps.properties";
            Properties defaultDBProps = ChangeDBServer.getProperties(filePath);
            String adsPasswordProviderName = defaultDBProps.getProperty("ads_passwordprovider");
            // An absent or blank ads_passwordprovider property falls back to the default provider
            // class, so the null check below always passes.
            adsPasswordProviderName = (adsPasswordProviderName == null || adsPasswordProviderName.trim().equals("")) ? "com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider" : adsPasswordProviderName;
            if (adsPasswordProviderName != null) {
                Class classToInvoke = Class.forName(adsPasswordProviderName);
                ChangeDBPasswordProvider adsPasswordProvider = (ChangeDBPasswordProvider) classToInvoke.newInstance();
                encryptedPassword = adsPasswordProvider.getEncryptedPassword(password);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, " Exception in getEncryptedPassword :: ", e);
        }
        // If loading the provider or encrypting fails, the input is returned unchanged, so callers
        // cannot tell plain text from cipher text by the result.
        return encryptedPassword;
    }

    public static String getDecryptedPassword(String password) {
        String decryptedPassword = password;
        try {
            String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "DefaultDBProps.properties";
            Properties defaultDBProps = ChangeDBServer.getProperties(filePath);
            String adsPasswordProviderName = defaultDBProps.getProperty("ads_passwordprovider");
            adsPasswordProviderName = (adsPasswordProviderName == null || adsPasswordProviderName.trim().equals("")) ? "com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider" : adsPasswordProviderName;
            if (adsPasswordProviderName != null) {
                Class classToInvoke = Class.forName(adsPasswordProviderName);
                ChangeDBPasswordProvider adsPasswordProvider = (ChangeDBPasswordProvider) classToInvoke.newInstance();
                decryptedPassword = adsPasswordProvider.getDecryptedPassword(password);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, " Exception in getDecryptedPassword :: ", e);
        }
        // On failure the input is returned as it was, just as getEncryptedPassword does.
        return decryptedPassword;
    }

    public static Long getProductId(String productName) {
        // Returns 0 when the product is not found or the lookup fails, so callers get 0 rather
        // than null.
        Long prodId = 0L;
        try {
            JSONObject prodDetails = CommonUtil.getADSProductDetails("DISPLAY_NAME", productName);
            prodId = prodDetails.getLong("PRODUCT_ID");
        } catch (Exception ex) {
            out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return prodId;
    }
    
    /**
     * Check whether the product is integrated and supports the Change DB API.
     *
     * @param productId :
     * @param dbName :
     *
     * @return true if the product is integrated and the API is reachable.
     */
    public static boolean isProductIntegrated(Long productId, String dbName) {
        boolean isIntegrated = false;
        try {
            isIntegrated = CommonUtil.isProductIntegrated(productId);
            if (isIntegrated) {
                JSONObject prodProp = getProductProperties(productId, dbName);
                prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
                out.info("prodProp : " + prodProp);
                isIntegrated = checkChangeDBAPI(prodProp);
            }
        } catch (Exception ex) {
            // An exception with a null message would throw NullPointerException here, inside the
            // catch block, and escape the method.
            if (ex.getMessage().contains("API NOT FOUND")) {
                isIntegrated = false;
            }
            out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return isIntegrated;
    }

    public static JSONObject getProductProperties(Long productId, String dbName) {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj = JumpToHandler.getProductSettings(CommonUtil.getProductName(productId.toString()));
            // When product settings exist, only the first key's object is used. When none exist,
            // the connection details come from the local server.xml, with the host fixed to
            // localhost.
            if (returnObj.length() != 0) {
                Iterator iterator1 = returnObj.keys();
                returnObj = returnObj.getJSONObject((String) iterator1.next());
            } else {
                XMLHandler xml = new XMLHandler("server.xml");
                JSONObject json = xml.getConnectionSettings();
                // SSL must be the literal string "FALSE" (ignoring case) for plain HTTP; any other
                // value selects HTTPS and its port.
                if (((String) json.get("SSL")).equalsIgnoreCase("FALSE")) {
                    returnObj.put("PROTOCOL", "HTTP");
                    returnObj.put("PORT", json.get("HTTP"));
                } else {
                    returnObj.put("PROTOCOL", "HTTPS");
                    returnObj.put("PORT", json.get("HTTPS"));
                }

                returnObj.put("HOST", "localhost");
                String context = CommonUtil.getContextPath();
                if (context != null && !context.equals("")) {
                    returnObj.put("CONTEXT", context);
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return returnObj;
    }

    public static boolean checkChangeDBAPI(JSONObject productProp) throws Exception {
        boolean isIntegrated = false;
        StringBuilder url = null;
        InputStream ins = null;
        BufferedReader br = null;
        try {
            Properties param = new Properties();
            param.put("operation", "changeDB");
            url = CommonUtil.constructURL(productProp);
            out.info("test connection url : " + url.toString());
            RestAPI restAPI = new RestAPI();
            Properties prop = new Properties();
            restAPI.execute((Long) productProp.get("PRODUCT_ID"), "CHANGE_DB", param);
            isIntegrated = true;
            out.log(Level.INFO, "response text : " + restAPI.getResponseText());
        } catch (SSLHandshakeException e) {
            throw new Exception("Communication Failure. Failed to establish SSL handshake with the component's server.");
        } catch (MalformedURLException e) {
            throw new Exception("The given details is not parseable.");
        } catch (FileNotFoundException e) {
            throw new Exception("Error in context entry.");
        } catch (ConnectException e) {
            throw new Exception("Component is down. Make sure the component is up and running.");
        } catch (UnknownHostException e) {
            throw new Exception("Failed to connect to component. Please check the component configuration in AD360.");
        } catch (Exception e) {
            // Exceptions are turned into user-facing messages. A message containing "00000006" or
            // "400" is reported as "API NOT FOUND", which isProductIntegrated reads as "not
            // integrated".
            if (e.getMessage() != null && e.getMessage().contains("HTTPS hostname wrong")) {
                out.log(Level.SEVERE, e.getMessage(), e);
                throw new Exception("Communication Failure. Failed to establish SSL handshake with the component's server.");
            } else if (e.getMessage() != null && (e.getMessage().contains("00000006") || e.getMessage().contains("400"))) {
                throw new Exception("API NOT FOUND");
            } else {
                throw e;
            }
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }

                if (br != null) {
                    br.close();
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return isIntegrated;
    }

    /**
     * Check named instance
     *
     * @param serverName :
     * @param isWinAuthType
     * @param instanceName :
     * @param userName :
     * @param password :
     * @return true if the server reports a name other than serverName
     */
    public static boolean isNamedInstance(String serverName, boolean isWinAuthType, String instanceName, String userName, String password) {
        Connection conn = null;
        Statement stmt = null;
        String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
        ResultSet resultSet = null;
        boolean isNamedInstance = false;
        String dbUrl = null;
        try {
            HashMap<String, Object> dbSettings = new HashMap<String, Object>();
            dbSettings.put("serverName", serverName);
            dbSettings.put("instanceName", instanceName);
            dbSettings.put("isWinAuth", isWinAuthType);
            dbUrl = ChangeDBServer.getMssqlConnectionUrl(dbSettings);
            String sqlDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            // The Microsoft JDBC driver is preferred; the jTDS driver is loaded only when it is
            // not on the classpath.
            if (MickeyLiteUtil.getAvailableClass(Arrays.asList(sqlDriver)) != null) {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } else {
                out.log(Level.INFO, "com.microsoft.sqlserver.jdbc.SQLServerDriver not found hence using net.sourceforge.jtds.jdbc.Driver");
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
            }
            if (isWinAuthType) {
                conn = DriverManager.getConnection(dbUrl);
            } else {
                conn = DriverManager.getConnection(dbUrl, userName, password);
            }
            stmt = conn.createStatement();
            resultSet = stmt.executeQuery(instanceQuery);
            String name = "";
            if (resultSet.next()) {
                name = resultSet.getString(1);
            }
            // True whenever @@SERVERNAME differs from the given serverName, compared without case.
            // If the query returns no row, name stays "" and the result is true. Any connection
            // failure returns false.
            if (!serverName.equalsIgnoreCase(name)) {
                isNamedInstance = true;
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception se) {
                out.log(Level.SEVERE, se.getMessage(), se);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception se) {
                out.log(Level.SEVERE, se.getMessage(), se);
            }
            try {
                if ((conn != null) && !(conn.isClosed())) {
                    conn.close();
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return isNamedInstance;
    }

    /**
     * Get Instance Name
     *
     * @param instanceDeatails :
     * @return instanceName
     */
    public static String getInstanceName(String instanceDeatails) {
        String instanceName = "";
        try {
            if (instanceDeatails != null) {
                // The details are ';'-separated, and the instance is the second field; for example
                // "HOST;SQLEXPRESS;1433" gives "SQLEXPRESS". Without a ';' the result is "".
                String[] instanceDetailsArray = instanceDeatails.split("\\;");
                if (instanceDetailsArray.length > 1) {
                    instanceName = instanceDetailsArray[1];
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return instanceName;
    }

    /*
     * Get hex Encoded values.
     *
     * @param raw: * @return String hex bytes.
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // Each byte becomes two uppercase hex digits, high nibble first; for example the byte
            // 0x3A (58) yields "3A", so the output is always twice the input length.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /*
     * Read Binary File -HEX Encoded
     *
     * @param path: * @return String file content.
     */
    public static String readBinaryFile(String path) {
        File binaryFile = null;
        byte[] b = null;
        String fileContent = null;
        DataInputStream dataIs = null;
        try {
            binaryFile = new File(path);
            // The whole file is read into memory; the length is cast to int, so files of 2 GiB or
            // more overflow the array size.
            b = new byte[(int) binaryFile.length()];
            dataIs = new DataInputStream(new FileInputStream(binaryFile));
            dataIs.readFully(b);
            fileContent = getHex(b);
            // The hex text is URL-encoded, but hex digits need no escaping, so the encoding leaves
            // it unchanged.
            fileContent = URLEncoder.encode(fileContent, "UTF-8");
        } catch (Exception ex) {
            out.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            try {
                if (dataIs != null) {
                    dataIs.close();
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return fileContent;
    }

    /*
     * Write on File content into filepath. * @param fileName: * @param
     * fileContent: * @param relativePath: path to be written.
     */
    public static void writeBinaryFile(String fileName, String fileContent, String relativePath) {
        String productHome = null;
        FileOutputStream outStream = null;
        ByteArrayInputStream binaryStream = null;
        BufferedInputStream bufferStream = null;
        try {
            productHome = System.getProperty("SERVER_HOME");
            if (productHome == null) {
                productHome = (System.getProperty("server.home") != null) ? System.getProperty("server.home") : System.getProperty("product.home");
            }
            // A literal '+' in the content must survive URLDecoder, which would otherwise turn it
            // into a space; it is re-encoded as "%2B" first.
            fileContent = fileContent.replaceAll("\\+", "%2B");
            // A '%' not followed by two hex digits is escaped to "%25" so URLDecoder does not
            // throw IllegalArgumentException on it; a well-formed "%3A" is left as it is.
            fileContent = fileContent.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            fileContent = (URLDecoder.decode(fileContent, "UTF-8"));
            byte[] b = hexStringToByteArray(fileContent);
            binaryStream = new ByteArrayInputStream(b);
            bufferStream = new BufferedInputStream(binaryStream);
            File file = new File(productHome + File.separator + relativePath + File.separator + fileName);
            // The target path is resolved canonically and must stay under the product home, so a
            // relativePath or fileName containing ".." that climbs out is rejected before any file
            // is touched.
            if (!isInsideDirectory(new File(String.valueOf(productHome)), file)) {
                throw new Exception("Invalid file path : " + relativePath + File.separator + fileName);
            }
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
            out.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            try {
                // The streams are closed only when all three were opened; if the failure came
                // before the output stream was created, nothing is closed here.
                if (binaryStream != null && outStream != null && bufferStream != null) {
                    binaryStream.close();
                    outStream.close();
                    bufferStream.close();
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // Both paths are canonicalised before the prefix test, so symbolic links and ".." segments
        // are resolved first; Path.startsWith compares whole path elements, so "/a/bc" is not
        // inside "/a/b".
        return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }

    public static String constructClassPath(String productHome, List<String> referencedFiles) {
        StringBuilder result = new StringBuilder();
        for (String file : referencedFiles) {
            result.append(productHome);
            if (isWindows) {
                result.append(file);
                result.append(";");
            } else {
                // On non-Windows systems, backslashes in the entries become the platform separator
                // and ':' joins the entries; on Windows they are kept and joined with ';'. Every
                // entry, including the last, gets a trailing separator, and each one is prefixed
                // with productHome with no separator added in between.
                result.append(file.replaceAll("\\\\", File.separator));
                result.append(":");
            }
        }
        return result.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // The output is half the input length; an odd-length string throws
        // StringIndexOutOfBoundsException on the last pair, because i + 1 runs past the end.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters becomes one byte; for example "3A" gives (3 << 4) + 10 = 58.
            // A character that is not a hex digit gives -1 from Character.digit and corrupts the
            // byte without throwing.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /*
     * Check Whether bcp file exist on all products BCP related files are
     * bcp.exe,bcp.rll * @param idList:ID of product * @return proporties with
     * boolean and status message.
     */
    public static Properties checkBCPFiles(JSONArray idList) {
        Properties result = new Properties();
        try {
            long productID = 0l;
            String status = "";
            result.put("STATUS", true);
            result.put("STATUS_MESSAGE", status);
            for (int i = 0; i < idList.length(); i++) {
                productID = idList.getLong(i);
                RestAPI restAPI = new RestAPI();
                Properties prop = new Properties();
                prop.put("operation", "checkBCP");
                // This compares a Long from getProductId with a long, which unboxes. Remote
                // products are asked over REST; if a remote product refuses the connection, the
                // offline file check is used for it and replaces the result only when it fails.
                if (CommonUtil.getProductId() != productID) {
                    try {
                        restAPI.execute(productID, "CHECK_BCP", prop);
                        status = restAPI.getResponseText();
                    } catch (ConnectException e) {
                        // An offline result that passes keeps any earlier failure status.
                        Properties offlineResult = checkBCPOffline(productID);
                        if (!(Boolean) offlineResult.get("STATUS")) {
                            result = offlineResult;
                        }
                        continue;
                    }
                } else {
                    status = checkBCPFiles();
                }
                // A product passes only when its reply contains "bcp ok" (ignoring case); the last
                // failing message wins.
                if (!status.toLowerCase().contains("bcp ok")) {
                    result.put("STATUS", false);
                    result.put("STATUS_MESSAGE", status);
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, ex.getMessage(), ex);
            result.put("STATUS", false);
            result.put("STATUS_MESSAGE", String.valueOf(ex.getMessage()));
        }
        return result;
    }

    /**
     * Stops at the first product whose reply lacks "bcp ok", case-insensitive, and returns that
     * reply. If an exception occurs, the result is returned empty with no STATUS key. An empty
     * list gives STATUS true with an empty message.
     */
    public static Properties checkBCPFiles(ArrayList idList){
        Properties result = new Properties();
        try{
            String prodName = "";
            String status = "";
            for(int i=0;i<idList.size();i++){
                prodName = (String)idList.get(i);
                RestAPI restAPI=new RestAPI();
                Properties prop=new Properties();
                prop.put("operation", "checkBCP");
                restAPI.execute(getProductId(prodName),"CHECK_BCP",prop);
                status = restAPI.getResponseText();
                if(!(status.toLowerCase().contains("bcp ok"))){
                    result.put("STATUS", false);
                    result.put("STATUSMSG", status);
                    return result;
                }
            }
            result.put("STATUS", true);
            result.put("STATUSMSG", status);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
    
    public static void writeBCPFiles(JSONObject files){
        try{
            String prodName = "";
            String status = "";
            Properties prop=new Properties();
            prop.put("operation", "writeBCP");
            prop.put("bcpexe", files.get("BCP.EXE"));
            prop.put("bcprll", files.get("BCP.RLL"));
            String idList = (String)files.get("IDList");
            // IDList holds comma-separated product display names. Every product is sent the same
            // BCP.EXE and BCP.RLL content. Each reply is read but not checked.
            ArrayList ids = new ArrayList(Arrays.asList(idList.split(",")));
            
            for(int i=0;i<ids.size();i++){
                RestAPI restAPI=new RestAPI();
                restAPI.execute(getProductId((String)ids.get(i)),"WRITE_BCP",prop);
                status = restAPI.getResponseText();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Get DbSettings associated with the product.
     *
     * @return JSONObject.
     */
    public static JSONObject getDBSettings() {
        JSONObject dbSettings = new JSONObject();
        try {
            dbSettings.put("INTEGRATED_PRODUCTS", getIntegratedProducts());
            dbSettings.put("PRODUCT_TAG_NAME", CommonUtil.getProductTagName());
            JSONObject activeDB = getActiveDB();
            if (((String) activeDB.get("SERVER")).equalsIgnoreCase("mssql")) {
                activeDB.put("INSTANCES", getServerInstances((String) activeDB.get("HOST")));
            }
            dbSettings.put("ACTIVEDB", activeDB);
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return dbSettings;
    }

    /**
     * Fetching the running sqlserver Instances while migrating from PostgreSQL.
     *
     * @param hostName :
     * @throws Exception
     */
    public static JSONObject getServerInstances(String hostName) throws Exception {
        JSONObject output = new JSONObject();
        // The SQL Browser reply is read into a fixed 1024-byte buffer; longer replies are cut off,
        // and the unused tail stays as zero bytes in the string.
        byte[] bytBuffer = new byte[1024];
        DatagramSocket ds = new DatagramSocket();
        try {
            rb = I18N.getInstance().getBundle();
            ds.setSoTimeout(6000);
            InetAddress iadd = InetAddress.getByName(hostName);
            // UDP port 1434 is the SQL Server Browser service; the receive waits at most 6000 ms
            // for its reply.
            ds.connect(iadd, 1434);
            /*
             * Sending the data 0x02 to the SQL Server. This will list the instance names.
             */
            byte[] msg = {0x02};
            DatagramPacket dp = new DatagramPacket(msg, msg.length);
            ds.send(dp);
            DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
            ds.receive(dpr);
        } catch (PortUnreachableException ure) {
            String msg = rb.getString("ads.admin.dbmigration.sql_port_exception_causes") + "\n";
            output.put("eSTATUS", msg);
            out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + ure);
            return output;
        } catch (UnknownHostException uhe) {
            String msg = rb.getString("ads.admin.dbmigration.sql_host_exception");
            out.info(uhe.getMessage());
            out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + uhe);
            output.put("eSTATUS", msg);
            return output;
        } catch (SocketTimeoutException ste) {
            String msg = rb.getString("ads.admin.dbmigration.sql_timeout_exception") + hostName + ".";
            out.info(ste.getMessage());
            out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + ste);
            output.put("eSTATUS", msg);
            return output;
        } catch (Exception e) {
            String msg = rb.getString("ads.admin.dbmigration.sql_timeout_exception");
            out.log(Level.SEVERE, "Exception in DBMigrationhandler.getServerInstances:" + e);
            output.put("eSTATUS", msg);
            return output;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // The bytes are decoded with the platform default charset. The reply includes a header
        // before the first field, so the first entry's first key has header bytes in front of it;
        // indexOf matching tolerates that.
        String instances = new String(bytBuffer);
        // Instances are separated by ";;", and within an instance the fields are key;value pairs.
        // Each instance becomes "server;instance;tcpPort", for example "HOST;SQLEXPRESS;1433",
        // which is the shape getInstanceName parses.
        String[] instance = instances.split(";;"); //splitting the names of the running instances.
        int len = instance.length;
        Vector v = new Vector();
        for (int i = 0; i < len; i++) {

            if (!instance[i].trim().equals("")) {
                String[] temp = instance[i].split(";");
                int l = temp.length;
                String val = "";

                for (int j = 0; j < l; j += 2) {
                    if (temp[j].indexOf("ServerName") >= 0) {
                        // A key at the last position with no value makes temp[j + 1] go out of
                        // bounds, and the exception propagates out of this method.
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
        output.put("sSTATUS", new JSONArray(v));
        output.putOpt("vectorObject", v);
        return output;
    }

    /**
     * Get Integrated Products
     *
     * @return JSONArray
     */
    public static JSONArray getIntegratedProducts() {
        JSONArray integProducts = new JSONArray();
        try {
            JSONArray changeDBProducts = getChangeDBProducts();
            for (int i = 0; i < changeDBProducts.length(); i++) {
                JSONObject currentProduct = changeDBProducts.getJSONObject(i);
                String productName = currentProduct.optString("PRODUCT_NAME", null);
                if (CommonUtil.getProductName().equalsIgnoreCase(productName)) {
                    JSONObject parentProduct = new JSONObject();
                    parentProduct.put("NAME", currentProduct.optString("DISPLAY_NAME", null));
                    parentProduct.put("ID", currentProduct.getLong("PRODUCT_ID"));
                    parentProduct.put("IS_ENABLED", currentProduct.getBoolean("IS_ENABLED"));
                    parentProduct.put("DB", currentProduct.optString("DATABASE_NAME", null));
                    parentProduct.put("IS_PARENT_PRODUCT", CommonUtil.isParentProduct());
                    integProducts.put(parentProduct);
                }
            }
            if (CommonUtil.isParentProduct()) {
                JSONObject feature = FeatureUtil.getFeatures("CENTRALIZED_DB_MIGRATION");
                for (int i = 0; i < changeDBProducts.length(); i++) {
                    JSONObject currentProduct = changeDBProducts.getJSONObject(i);
                    String productName = currentProduct.optString("PRODUCT_NAME", null);
                    Long productID = currentProduct.getLong("PRODUCT_ID");
                    String dbName = currentProduct.optString("DATABASE_NAME", null);
                    // Other products are listed only when this is the parent product, the
                    // CENTRALIZED_DB_MIGRATION feature includes their ID, and their Change DB API
                    // answers.
                    if (!productName.equalsIgnoreCase(CommonUtil.getProductName()) && feature.has(productID.toString())) {
                        if (isProductIntegrated(productID, dbName)) {
                            JSONObject product = new JSONObject();
                            product.put("NAME", currentProduct.optString("DISPLAY_NAME", null));
                            product.put("ID", productID);
                            product.put("IS_ENABLED", currentProduct.getBoolean("IS_ENABLED"));
                            product.put("DB", dbName);
                            product.put("IS_PARENT_PRODUCT", false);
                            integProducts.put(product);
                        }
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, " Exception :: ", e);
        }
        return integProducts;
    }

    /**
     * List of parameters associated with current db server.
     *
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getActiveDB() throws Exception {
        JSONObject output = new JSONObject();
        HashMap hash = null;
        try {
            hash = ChangeDBServer.getDBDetails(ChangeDBServer.getActiveDB());
            output.put("SERVER", ChangeDBServer.getActiveDB());
            Set set = hash.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                output.put((String) mentry.getKey(), (String) mentry.getValue());
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in DBMigrationHandler.getActiveDB:" + e);
        }
        return output;
    }

    /**
     * Check bcp files on configuring MsSQL Database
     *
     * @param products :
     */
    public static JSONObject checkBCP(JSONArray products) {
        String err = "BCP OK";
        int flag = 0;
        JSONObject output = new JSONObject();
        try {
            rb = I18N.getInstance().getBundle();
            // With zero or one product, only this installation's local BCP files are checked.
            if (products.length() <= 1) {
                err = checkBCPFiles();
            } else {
                Properties result = checkBCPFiles(products);
                if (!(boolean) result.get("STATUS")) {
                    if (((String) result.get("STATUS_MESSAGE")).toLowerCase().contains("bcp")) {
                        err = "ads.admin.dbmigration.bcp_alert";
                    } else {
                        err = "ads.admin.dbmigration.sql_alert";
                    }
                }
            }
            // Any result other than "BCP OK" is reduced to a resource key: a message mentioning
            // SQL Server 2005 becomes the SQL alert, and anything else, including the keys set
            // just above, becomes the BCP alert. So a "sql_alert" chosen above ends up as
            // "bcp_alert".
            if (!"BCP OK".equals(err)) {
                if (err.contains("SQL Server 2005")) {
                    err = "ads.admin.dbmigration.sql_alert";
                } else {
                    err = "ads.admin.dbmigration.bcp_alert";
                }
                output.put("eSTATUS", err);
            } else {
                output.put("sSTATUS", err);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in DBMigrationHandler.checkBCP:" + e);
            // Returns null on any failure, so callers that call has() on the result would throw
            // NullPointerException.
            return null;
        }
        return output;
    }

    /**
     * Validating the version of the database.
     *
     * @param serverType : DB Type (MsSQL or PostgreSQL)
     * @param host :
     * @param port :
     * @param isWinAuthType
     * @param user :
     * @param password :
     * @throws Exception
     */
    public static boolean versionCheck(String serverType, String host, String port, boolean isWinAuthType, String user, String password) throws Exception {
        Connection conn = null;
        String conUrl = ChangeDBServer.getConnectionURL(serverType, host, port, isWinAuthType, null, null);
        boolean isVersionCompatible = true;
        try {
            conn = DriverManager.getConnection(conUrl, user, password);
            if (serverType.equals("postgres")) {
                String version = CommonUtil.getDBVersion(conn, serverType);
                // The version is taken as the second space-separated token of the version string;
                // for example "PostgreSQL 14.5, compiled..." gives "14.5,", and the trailing comma
                // is stripped below.
                version = version.substring(version.indexOf(' ') + 1, version.indexOf(' ', version.indexOf(' ') + 1));
                if (version.indexOf(',') != -1) {
                    version = version.substring(0, version.length() - 1);
                }
                out.log(Level.INFO, "Validation PGSQL Version :::: " + version);
                // A version above the configured maximum (default "15.8") is rejected before the
                // adapter's own check runs.
                if (BackupDBUtil.compareVersion(version, ObjectFactory.getServiceProperty("ads.changedb.pgsql_max_version", "15.8")) > 0) {
                    isVersionCompatible = false;
                } else {
                    PostgresDBAdapter postgresDBAdapter = new PostgresDBAdapter();
                    Properties props = PersistenceInitializer.getConfigurationProps("postgres");
                    props.put("DSName", "RelationalAPI");
                    props.put("SQLGeneratorName", props.getProperty("sqlgenerator", "com.zoho.mickey.db.postgres.PostgresSQLModifier"));
                    props.put("url", conUrl);
                    props.put("username", user);
                    props.put("password", password);
                    postgresDBAdapter.initialize(props);
                    isVersionCompatible = postgresDBAdapter.validateVersion(conn);
                }
            } else {
                String version = CommonUtil.getDBVersion(conn, serverType, true);
                // Only the major number is kept; for example "13.0.5026" gives 13. FIPS mode
                // raises the minimum to 13 by default, and otherwise the minimum is 11.
                int trimmedVersion = Integer.parseInt(version.split("\\.")[0]);
                if (CommonUtil.isFIPSModeEnabled() && trimmedVersion < Integer.parseInt(ObjectFactory.getServiceProperty("ads.changedb.fips_mssql_min_version","13"))) {
                    isVersionCompatible = false;
                } else {
                    out.log(Level.INFO, "Validation MSSQL Version :::: " + trimmedVersion);

                    int mssqlMinSupportVersion = Integer.parseInt(ObjectFactory.getServiceProperty("ads.changedb.mssql_min_version", "11"));
                    if (trimmedVersion < mssqlMinSupportVersion) {
                        isVersionCompatible = false;
                    } else {
                        MssqlDBAdapter mssqlDBAdapter = new MssqlDBAdapter();
                        Properties props = PersistenceInitializer.getConfigurationProps("mssql");
                        props.put("DSName", "RelationalAPI");
                        props.put("SQLGeneratorName", props.getProperty("sqlgenerator", "com.adventnet.db.adapter.mssql.MssqlSQLGenerator"));
                        mssqlDBAdapter.initialize(props);
                        isVersionCompatible = mssqlDBAdapter.validateVersion(conn);
                    }
                }
            }

        } catch (Exception e) {
            // Any connection or parsing failure is logged, and the default of true is kept, so an
            // unreachable server is not reported as incompatible.
            out.log(Level.SEVERE, "Exception in DBMigrationHandler.versionCheck:" + e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return isVersionCompatible;
    }

    /**
     * Testing connection to destination database.
     *
     * @param host
     * @param serverType
     * @param port
     * @param isWinAuthType
     * @param user
     * @param password
     * @param instanceDetails
     * @param domainName
     * @throws Exception
     */
    public static JSONObject testConnection(String host, String serverType, String port, boolean isWinAuthType, String user, String password, String instanceDetails, String domainName) throws Exception {
        String instanceName = null;
        JSONObject output = new JSONObject();
        rb = I18N.getInstance().getBundle();
        try {
            if (serverType.equalsIgnoreCase("mssql")) {
                instanceName = getInstanceName(instanceDetails);
            }

            // The host must be letters, digits, '-' or '.', with an optional :port of 2 to 5
            // digits. The class "a-zA-Z-0-9" places '-' as a literal between the two ranges.
            if (!Pattern.matches("^([a-zA-Z-0-9\\.]+)(:[0-9]{2,5})?$", host)) {
                output.put("eSTATUS", rb.getString("ads.admin.dbmigration.sql_host_exception"));
                return output;
            }

            String running = ChangeDBServer.isDBServerRunning(serverType, host, port, isWinAuthType, domainName, user, password, instanceName);
            if (!"yes".equals(running)) {
                output.put("eSTATUS", running);
                return output;
            }

            JSONObject sqlValidation = sqlServerValidation(host, user, password, isWinAuthType, instanceName);
            if (sqlValidation.has("eSTATUS")) {
                return sqlValidation;
            }
            output.put("sSTATUS", rb.getString("ads.admin.dbmigration.db_connection_success"));
            // sSTATUS is set before the version check, so an incompatible version returns both
            // sSTATUS and eSTATUS.
            boolean isCompatible = versionCheck(serverType, host, port, isWinAuthType, user, password);
            if (!isCompatible) {
                output.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.dbmigration.psql_version_exception"), serverType.toUpperCase()));
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in DBMigrationAction.testConnection:" + e);
            output.put("eSTATUS", e.getMessage());
        }

        return output;
    }

    /**
     * Pre validation for choosing DB products.
     *
     * @throws Exception
     */
    public static JSONObject preValidate() throws Exception {
        ChangeDBInterface dbMigrationAPI = ADSObjectBuilder.getInstance().getChangeDBImpl();
        JSONObject output = dbMigrationAPI.preValidate();

        return output;
    }

    /**
     * Post validation
     *
     * @throws Exception
     */
    public static JSONObject postValidate() throws Exception {
        ChangeDBInterface dbMigrationAPI = ADSObjectBuilder.getInstance().getChangeDBImpl();
        JSONObject output = dbMigrationAPI.postValidate();
        return output;
    }

    /**
     * Configuring Destination database.
     *
     * @param settings
     * @throws Exception
     */
    public static JSONObject configurePreCheck(JSONObject settings) throws Exception {
        JSONObject output = new JSONObject();
        try {
            if (settings.has("isEmber") && ((String) settings.get("isEmber")).equalsIgnoreCase("true")) {
                rb = I18N.getInstance().getBundle();
                ChangeDBServer.setADSResourceBundle(rb);
            } else {
                rb = I18N.getSystemInstance().getSystemBundle();
            }
            String host = (String) settings.get("HOST");

            if (!Pattern.matches("^([a-zA-Z-0-9\\.]+)(:[0-9]{2,5})?$", host)) {
                output.put("eSTATUS", rb.getString("ads.admin.dbmigration.sql_host_exception"));
                return output;
            }

            String serverType = (String) settings.get("SERVER");
            String port = (String) settings.get("PORT");
            boolean isWinAuthType = Boolean.parseBoolean((String) settings.get("AUTHENTICATION_TYPE"));
            boolean migrateData = Boolean.parseBoolean((String) settings.get("IS_MIGRATION_ENABLED"));
            JSONArray products = new JSONArray((String) settings.get("PRODUCT_DETAILS"));
            String user = (String) settings.get("USERNAME");
            String password = (String) settings.get("PASSWORD");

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

            JSONObject param = new JSONObject();
            List workerList = new ArrayList();
            int i = 0;
            int count = 0;
            JSONArray productIds = new JSONArray();
            RestAPI restAPI = new RestAPI();
            for (int ii = 0; ii < products.length(); ii++) {
                JSONObject product = products.getJSONObject(ii);
                if (product.getBoolean("IS_ENABLED")) {
                    productIds.put(product.getLong("ID"));
                    JSONObject validate = new JSONObject();
                    // Compares a Long with a long by unboxing. The local product validates
                    // in-process, while other enabled products are asked over REST; the first
                    // eSTATUS aborts the check.
                    if (CommonUtil.getProductId() == product.getLong("ID")) {
                        validate = preValidate();
                    } else {
                        Properties prop = new Properties();
                        prop.put("operation", "preValidate");
                        restAPI.execute(product.getLong("ID"), "PRE_VALIDATE", prop);
                        validate = restAPI.getResponseJSON();
                    }
                    if (validate.has("eSTATUS")) {
                        return validate;
                    }
                }
            }
            
            String running = "";
            boolean valid = true;
            HashMap dbDetMap = null;
            dbDetMap = ChangeDBServer.getDBDetails(ChangeDBServer.getActiveDB());
            String oldPort = (String) dbDetMap.get("PORT");
            
            // Migrating to the same port on localhost while the bundled DB is started by this
            // product is refused, because the target would be the running bundled server itself.
            if(PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") && oldPort.equalsIgnoreCase(port) && host.equalsIgnoreCase("localhost")) {
                output.put("eSTATUS", rb.getString("ads.admin.dbmigration.migration_restriction"));
                return output;            
            }
            boolean isError = false;
            String instanceName = "";
            if (serverType.equalsIgnoreCase("mssql")) {
                instanceName = getInstanceName(sqlInstance);
            }
            running = ChangeDBServer.isDBServerRunning(serverType, host, port, isWinAuthType, domainName, user, password, instanceName);
            if (!"yes".equals(running)) {
                output.put("eSTATUS", running);
                return output;
            }
            
            boolean isCompatible = versionCheck(serverType, host, port, isWinAuthType, user, password);
            if (!isCompatible) {
                output.put("eSTATUS", MessageFormat.format(rb.getString("ads.admin.dbmigration.psql_version_exception"), serverType.toUpperCase()));
                return output;
            }

            JSONObject dbNameValidate = validateDBName(products);
            if (dbNameValidate.has("eSTATUS")) {
                return dbNameValidate;
            }

            JSONObject duplicateValidation = validateDuplicateDBName(products);
            if (duplicateValidation.has("eSTATUS")) {
                return duplicateValidation;
            }

            JSONObject dbExistence = isDBExists(products, serverType, host, port, isWinAuthType, domainName, user, password, instanceName);
            if (dbExistence.has("eSTATUS")) {
                return dbExistence;
            }
            
            if (serverType.equalsIgnoreCase("mssql")) {
                param.put("IDList", productIds);
                // The BCP check receives product IDs, not product objects; with one ID, only the
                // local files are checked.
                JSONObject bcpCheck = checkBCP(productIds);
                if (bcpCheck.has("eSTATUS")) {
                    return bcpCheck;
                }
            }
            // configureDB runs only when data migration is enabled; otherwise the output carries
            // no status when every check passes.
            if (migrateData) {
                output = configureDB(products, serverType, host, port, sqlInstance, isWinAuthType, domainName, user, password, migrateData, false);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in DBMigrationAction.Configure Pre Check:", e);
            output.put("eSTATUS", e.getMessage());
        }
        return output;
    }

    /**
     * Validate DB names while configuring
     *
     * @param products
     */
    public static JSONObject validateDBName(JSONArray products) {
        JSONObject output = new JSONObject();
        try {
            // "\W" matches any non-word character, so names may contain only letters, digits and
            // '_', and may not start with a digit; for example "ads_db1" passes while "ads-db" and
            // "1ads" fail.
            Pattern p = Pattern.compile("\\W");
            String splChMsg = "";
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if ((boolean) product.get("IS_ENABLED")) {
                    String dbname = String.valueOf(product.get("DB"));
                    Matcher m = p.matcher(dbname);
                    if (m.find() || dbname.matches("^[0-9].*$")) {
                        splChMsg += product.get("NAME") + " : Invalid Database Name.\n";
                    }
                }
            }
            // This compares by reference; it works only because splChMsg stays the same "" literal
            // until it is appended to.
            if (splChMsg != "") {
                splChMsg += rb.getString("ads.admin.dbmigration.dbname_exception");
                output.put("eSTATUS", splChMsg);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return output;
    }

    /**
     * Validating Duplicate DB Name.
     *
     * @param products
     */
    public static JSONObject validateDuplicateDBName(JSONArray products) {
        JSONObject output = new JSONObject();
        try {
            ArrayList aList = new ArrayList();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if ((boolean) product.get("IS_ENABLED")) {
                    String db = (String) product.get("DB");
                    // The comparison is exact and case-sensitive; for PostgreSQL the names are
                    // lower-cased later in getDBProperties, so "ADS" and "ads" pass this check but
                    // clash there.
                    if (aList.indexOf(db) == -1) {
                        aList.add(db);
                    } else {
                        output.put("eSTATUS", rb.getString("ads.admin.dbmigration.alert_db_duplicate"));
                        return output;
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return output;
    }

    /**
     * DB Exist prompt to overwrite existing database.
     *
     * @param products
     * @param serverType
     * @param host
     * @param port
     * @param isWinAuthType
     * @param domainName
     * @param user
     * @param password
     * @param instanceName
     */
    public static JSONObject isDBExists(JSONArray products, String serverType, String host, String port, boolean isWinAuthType, String domainName, String user, String password, String instanceName) {
        JSONObject output = new JSONObject();
        try {
            String alert = "";
            String db;
            ArrayList productId = new ArrayList();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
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

    /**
     * Configure Database.
     *
     * @param products
     * @param serverType
     * @param host
     * @param port
     * @param sqlInstance
     * @param isWinAuthType
     * @param domainName
     * @param user
     * @param password
     * @param migrateData : whether to migrate data or not.
     */
    public static JSONObject configureDB(JSONArray products, String serverType, String host, String port, String sqlInstance, boolean isWinAuthType, String domainName, String user, String password, boolean migrateData, boolean isRestartRequired) throws Exception {
        String dbname = "";
        String alert;
        // One worker thread per product, enabled or not; an empty product array makes
        // newFixedThreadPool throw IllegalArgumentException before the try block.
        ExecutorService executor = Executors.newFixedThreadPool(products.length());
        Map<ChangeDB, String> workers = new HashMap<ChangeDB, String>();
        String instanceName = "";
        String productName = "";
        String errorMessage = "";
        String successMsg = "";
        boolean isError = false;
        JSONObject output = new JSONObject();
        try {
            RestAPI restAPI = new RestAPI();
            for (int ii = 0; ii < products.length(); ii++) {
                JSONObject product = products.getJSONObject(ii);
                if (product.getBoolean("IS_ENABLED")) {
                    JSONObject validate = new JSONObject();
                    if (CommonUtil.getProductId() == product.getLong("ID")) {
                        validate = postValidate();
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
                instanceName = getInstanceName(sqlInstance);
            }

            // Products are processed in reverse order. The local product, which sits at index 0 in
            // getChangeDBProducts, is processed last, so remote workers are queued before this
            // process stops its own DB and starts the shutdown.
            for (int i = products.length() - 1; i >= 0; i--) {
                JSONObject product = products.getJSONObject(i);
                if ((boolean) product.get("IS_ENABLED")) {
                    productName = (String) product.get("NAME");
                    dbname = (String) product.get("DB");
                    alert = ChangeDBServer.createDB(serverType, host, port, dbname, isWinAuthType, domainName, user, password, instanceName);

                    // A "database ... already exist" reply aborts immediately and returns without
                    // shutting down the executor, leaving workers for the products handled before
                    // still running.
                    if (alert.toLowerCase().indexOf("database") != -1 && alert.indexOf("already exist") != -1) {
                        isError = true;
                        errorMessage = errorMessage + productName + " : database " + dbname + rb.getString("ads.admin.dbmigration.alert_db_exist");
                        output.put("eSTATUS", errorMessage);
                        return output;

                    } else if (alert.indexOf("Successfully Executed") != -1) {
                        if ("mssql".equalsIgnoreCase(serverType)) {
                            // The instance name is dropped when @@SERVERNAME equals the host. The
                            // cleared value carries over to the later products in this loop.
                            if (!isNamedInstance(host, isWinAuthType, instanceName, user, password)) {
                                instanceName = "";
                            }
                        }

                        JSONObject params = new JSONObject();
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
                        if (CommonUtil.getProductId() != Long.parseLong(product.get("ID").toString())) {
                            JSONObject productdetails = CommonUtil.getADSProductDetails("PRODUCT_ID", product.get("ID").toString());
                            String productname = (String) productdetails.get("PRODUCT_NAME");
                            JSONObject status = JumpToHandler.getProductStatus(productname);
                            // A product whose status severity contains "severe" is treated as
                            // unreachable and migrated by launching its offline script instead of
                            // calling its REST API.
                            if (((String) status.get("SEVERITY")).contains("severe")) {
                                migrateOffline(product.getLong("ID"), params);
                            } else {
                                prodProp = getProductProperties(Long.parseLong(product.get("ID").toString()), dbname);
                                prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
                                ChangeDB worker = new ChangeDB(prodProp, params);
                                workers.put(worker, productName);
                                executor.execute(worker);
                            }
                        } else {
                            // For the local product, the audit row, DB backup and file backup are
                            // taken before the embedded DB is stopped, and changeDataBase then
                            // launches the migration process and the shutdown.
                            addMETrackEntry(product.getLong("ID"), migrateData, serverType);
                            backupDB();
                            backupFiles();                            
                            try {
                                Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
                                method.invoke(standAlonePersObj);
                            }
                            catch (Exception ex) {
                                out.log(Level.SEVERE, ex.getMessage(), ex);
                            }
                            changeDataBase(params);
                        }
                        errorMessage = errorMessage + productName + " : Success\n";
                    } else if (alert.toLowerCase().indexOf("syntax") != -1 || alert.indexOf("\"\"") != -1) {
                        isError = true;
                        errorMessage = errorMessage + productName + " : " + rb.getString("ads.admin.dbmigration.dbname_exception");
                    } else {
                        isError = true;
                        errorMessage = errorMessage + productName + " : " + alert;
                    }
                }
            }
            executor.shutdown();
            // Waits in 2-second polls with no upper bound until every remote CHANGE_DB call has
            // returned.
            while (!executor.isTerminated()) {
                out.info("waiting.....");
                Thread.sleep(2000);
            }
            for (Map.Entry<ChangeDB, String> entry : workers.entrySet()) {
                if (entry.getKey().error != null) {
                    isError = true;
                    errorMessage = errorMessage + entry.getValue() + " : " + entry.getKey().error + "\n";
                }
            }
            if (!isError) {
                successMsg = serverType.toUpperCase() + "  " + rb.getString("ads.admin.dbmigration.alert_config_success");
                // The success text depends on the mode: with no migration and no restart, a manual
                // restart is asked for; with migration, migrate and wait messages are shown;
                // otherwise only the wait message is shown.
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
            out.log(Level.SEVERE, "Exception in DBMigrationHandler.configureDB:" + e);
            output.put("eSTATUS", e.getMessage());
        }
        return output;
    }

    /**
     * Backing up few files for Change DB
     */
    public static void backupFiles() {
        String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
        String customerConfigFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
        try {
            copyFile(dbfile, System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params_backup.conf");
            copyFile(customerConfigFile, System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config-backup.xml");
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in DBMigrationHandler.backupFiles:" + e);
        }
    }

    /*
     * Copy file to destination.
     *
     * @param source
     * @param destination
     */
    public static void copyFile(String source, String destination) throws Exception {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int length;
            // Stops on a read of 0 as well as on -1; a FileInputStream returns 0 only for a
            // zero-length buffer, so the whole file is copied.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            // Copy failures are logged and swallowed, so backupFiles cannot tell whether the
            // backup copies were written.
            out.log(Level.SEVERE, "Exception in DBMigrationHandler.copyFile:" + e);
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Read Binary file.
     *
     * @param binaryFile
     */
    public static String readBinaryFile(File binaryFile) {
        byte[] b = null;
        String fileContent = null;
        DataInputStream dataIs = null;
        try {
            b = new byte[(int) binaryFile.length()];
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
     * Checks that BCP works against the destination SQL Server.
     *
     * @param sname
     * @param uname
     * @param password
     * @param isWinAuthType
     * @param instanceName
     */
    public static JSONObject sqlServerValidation(String sname, String uname, String password, boolean isWinAuthType, String instanceName) {
        JSONObject output = new JSONObject();
        String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, password, instanceName);
        if (!"BCP OK".equals(bcpMsg)) {
            output.put("eSTATUS", bcpMsg);
        }
        return output;
    }

    /**
     * Changing Database.
     *
     * @param params
     */
    public static void changeDataBase(JSONObject params) throws Exception {
        Properties destDBProps = null;
        ProcessBuilder processBuilder = null;
        FileOutputStream fos = null;
        String javaAdditionalProps = null;
        try {
            String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
            // Marks the migration as started once; a state already at "Started" is left alone.
            if (!ChangeDBMigrationAlert.getMigrationProperties("Migration").equalsIgnoreCase("Started")) {
                ChangeDBMigrationAlert.setMigrationProperties("Migration", "Started");
            }
            if (params != null) {
                validateConnectionParams(params.optString("SERVER_NAME"), params.optString("SERVER_PORT"), params.optString("DOMAIN"));
                destDBProps = getDBProperties(params);
                ChangeDBServletAPI.productHome = System.getProperty("SERVER_HOME");
                String productName = (String) destDBProps.get("PRODUCT_NAME");
                if (ChangeDBServletAPI.productHome == null) {
                    ChangeDBServletAPI.productHome = (System.getProperty("server.home") != null) ? System.getProperty("server.home") : System.getProperty("product.home");
                }
                if (params.getBoolean("MIGRATE")) {
                    // The default DB params are written back to database_params.conf before the
                    // migration runs, but only when a driver name is loaded.
                    if (ChangeDBServletAPI.defaultDataBaseParams.getProperty("drivername") != null) {
                        fos = new FileOutputStream(dbfile);
                        ChangeDBServletAPI.defaultDataBaseParams.store(fos, null);
                    }
                    String props = JSONUtil.getJSONString(destDBProps);
                    String classpath = getClassPath();
                    System.setProperty("skipDownTimeAlarm", "true");
                    System.setProperty("skipSingleShutdown", "true");
                    // Extra JVM options, when present, are passed on the Windows command line as a
                    // single argument.
                    if (!Objects.equals(System.getProperty("java.additional.properties", ""), "")) {
                        javaAdditionalProps = System.getProperty("java.additional.properties");
                    }
                    String shutdown = System.getProperty("server.home") + File.separator + "bin" + File.separator + "shutdown";
                    processBuilder = new ProcessBuilder();
                    if (isWindows) {
                        List<String> commandList = new ArrayList<String>();
                        commandList.add("java");
                        commandList.add("-cp");
                        commandList.add(classpath);
                        commandList.add("-Djava.library.path=" + ChangeDBServletAPI.productHome + File.separator + "lib" + File.separator + "native");
                        commandList.add("-Djava.util.logging.manager=\"org.apache.juli.ClassLoaderLogManager\"");
                        commandList.add("-Duser.language=\"en\"");
                        commandList.add("-Dfile.encoding=\"utf8\"");
                        commandList.add("-Dproduct.name=" + productName);
                        commandList.add("-DisMSSQLSSLConnection=" + System.getProperty("isMSSQLSSLConnection"));
                        commandList.add("-Djava.i18n.resource.system_baseName=" + System.getProperty("java.i18n.resource.system_baseName"));
                        if(javaAdditionalProps != null && !javaAdditionalProps.isEmpty()) {
                            commandList.add(javaAdditionalProps);
                        }
                        commandList.add("com.calvodex.ads.fw.db.changedb.ChangeDBServer");
                        // On Windows the home path and the JSON props are joined into one quoted
                        // argument, with inner quotes escaped; the order of the two replaces
                        // matters, because doing them the other way would double-escape the quotes
                        // just added.
                        commandList.add("\"" + ChangeDBServletAPI.productHome + "\"" + " " + "\"" + (props.replace("\\\"", "\\\\\"")).replace("\"", "\\\"") + "\"");
                        processBuilder.command(commandList);
                        shutdown = shutdown + ".bat";
                    } else {
                        String[] cmd = {"java", "-Djava.library.path=" + ChangeDBServletAPI.productHome + File.separator + "lib"+ File.separator + "native",
                        "-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager",
                        "-Duser.language=en",
                        "-Dproduct.name=" + productName,
                        "-Djava.i18n.resource.system_baseName=" + System.getProperty("java.i18n.resource.system_baseName"),
                        "-cp", classpath, 
                        "com.calvodex.ads.fw.db.changedb.ChangeDBServer", ChangeDBServletAPI.productHome, props};
                        processBuilder.command(cmd);
                        shutdown = shutdown + ".sh";
                    }
                    // The migration JVM is started before the shutdown script runs; it is not
                    // waited on, and it continues after this product stops.
                    processBuilder.start();
                    if(HandShakeUtil.isServerListening()) {
                        CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "SKIP_DOWNTIME_ALARM", "true");
                    }
                    out.info("Shutting down product");
                    Runtime.getRuntime().exec(shutdown);
                    out.info("product shut down");
                } else {
                    boolean restart = false;
                    if(params.has("RESTART")) {
                        restart = params.getBoolean("RESTART");
                    }
                    FileInputStream fis = null;
                    // Without data migration, the current DB params are reloaded, the config is
                    // pointed at the destination, and reinitialisation is flagged for the next
                    // start. No external process is started.
                    try {
                        fis = new FileInputStream(new File(dbfile));
                        ChangeDBServletAPI.defaultDataBaseParams.load(fis);
                    } catch (Exception e) {
                        out.log(Level.SEVERE, e.getMessage(), e);
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                    ChangeDBServer.updateDBConfigFile(destDBProps);
                    ChangeDBServer.createReInitializeFile();
                    if(params.optBoolean("IS_BUNDLED")) {
                        executeBundledDBScriptFile("StopBundledDB"+ (isWindows ? ".bat" : ".sh"), true);
                    }
                    ChangeDBMigrationAlert.setMigrationProperties("Migration", "Success");
                    if(restart) {
                        WrapperHandler.skipNotificationAndRestart();
                    }
                }
            }
        } catch (Exception e) {
            ChangeDBMigrationAlert.setMigrationProperties("Migration", "Failed");
            // params is dereferenced here without a null check; a missing IS_BUNDLED key (configureDB
            // sets none) reads as false, as in getDBProperties.
            if(params.optBoolean("IS_BUNDLED")) {
                executeBundledDBScriptFile("StopBundledDB"+ (isWindows ? ".bat" : ".sh"), true);
            }
            out.log(Level.SEVERE, e.getMessage(), e);
            stopDBMigration("DBMigrationLoadingGUIPID");
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }
    
    protected static String getClassPath() {
        // The classpath entries come from ChangeDBInfo.xml and are also kept in ChangeDBServletAPI
        // for later use.
        ChangeDBServletAPI.classpathList = new XMLHandler("ChangeDBInfo.xml").getChangeDBClasspath();
        return constructClassPath(System.getProperty("server.home"), ChangeDBServletAPI.classpathList);
    }
    
    /**
     * Check Whether bcp file exist or not. BCP related files are bcp.exe,bcp.rll
     */
    public static String checkBCPFiles() {
        try {
            rb = I18N.getSystemInstance().getSystemBundle();
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        String bcpError = "BCP OK";
        String binDir = System.getProperty("server.home") + File.separator + "bin" + File.separator;
        File bcpexe = new File(binDir + "bcp.exe");
        File bcprll = new File(binDir + "bcp.rll");

        if (bcpexe.exists() && bcprll.exists()) {
            BufferedReader in = null;
            Process p = null;
            String bcpOut = null;
            try {
                // Runs "bcp.exe -?" through cmd; no output line at all is treated as an unusable
                // BCP and SQL client version. The process is not waited for.
                p = Runtime.getRuntime().exec("cmd /c \"" + binDir + File.separator + "bcp.exe\" -?");
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                bcpOut = in.readLine();
                if (bcpOut == null) {
                    bcpError = rb.getString("ads.system.changedb.alert_sql_version_error");
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, e.getMessage(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        out.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        } else {
            String productName = CommonUtil.getProductDisplayName();
            if (StringUtil.isNullOrEmpty(productName)) {
                productName = CommonUtil.getProductName();
            }
            bcpError = MessageFormat.format(rb.getString("ads.system.changedb.alert_bcp_not_found_error"), productName);
        }
        return bcpError;
    }

    /**
     * Takes a full backup of the current postgres or mssql database.
     *
     */
    public static void backupDB() {
        try {
            String backupDir = null;
            int backUpStatus;
            String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
            // Only PostgreSQL and MSSQL installations are backed up, to the location set in the
            // auto-backup scheduler.
            if (bundledDBName.equalsIgnoreCase("postgres") || bundledDBName.equalsIgnoreCase("mssql")) {
                backupDir = AutoBackupHandler.getSchedulerSettings().optString("LOCATION", null);
                backUpStatus = BackUpRestoreHandler.fullBackupDB(backupDir, null);
                out.log(Level.INFO, "BACKUPSTATUS : " + backUpStatus);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * While choosing Integrated products change DB will be called.
     */
    public static class ChangeDB implements Runnable {

        private final JSONObject prodProp;
        private JSONObject params;
        private volatile String error = null;

        ChangeDB(JSONObject prodProp, JSONObject params) {
            this.prodProp = prodProp;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                RestAPI restAPI = new RestAPI();
                Properties param = new Properties();
                param.put("params", params);
                // Each remote product receives the full destination params and runs its own Change
                // DB; a failure is kept in error, which configureDB reports for that product.
                restAPI.execute((Long) prodProp.get("PRODUCT_ID"), "CHANGE_DB", param);

            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
                out.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    /**
     * Properties of destination database.
     *
     * @param params
     */
    public static Properties getDBProperties(JSONObject params) {
        String server;
        String db;
        String passWord;
        Properties destDBProps = new Properties();
        try {
                if (params != null) {
                    // Invalid host, port or domain throws here, and the catch then returns empty
                    // properties, so the caller receives no DB settings rather than an error.
                    validateConnectionParams(params.optString("SERVER_NAME"), params.optString("SERVER_PORT"), params.optString("DOMAIN"));
                    passWord = params.optString("PASSWORD", null);
                    db = params.optString("DB", null);
                    server = params.optString("SERVER", null);
                    destDBProps.put("HOST", params.optString("SERVER_NAME", null));
                    destDBProps.put("PORT", params.optString("SERVER_PORT", null));
                    boolean migrateData = params.has("MIGRATE") ? ((boolean) params.get("MIGRATE")) : false;
                    if (server.equalsIgnoreCase("postgres")) {
                        // PostgreSQL database names are lower-cased before use.
                        db = db.toLowerCase();
                    }
                    destDBProps.put("DB_NAME", db);
                    destDBProps.put("IS_WIN_AUTH", params.has("IS_WIN_AUTH") ? ((Boolean) params.get("IS_WIN_AUTH")).toString() : "false");
                    destDBProps.put("USERNAME", params.optString("UNAME", null));
                    destDBProps.put("DOMAIN", params.optString("DOMAIN", null));
                    if (passWord == null) {
                        passWord = "";
                    }
                    destDBProps.put("PASSWORD", passWord);
                    destDBProps.put("DESTINATION_DB", server);
                    destDBProps.put("INSTANCE_NAME", params.optString("INSTANCE_NAME", null));
                    destDBProps.put("MIGRATE_DATA", params.optString("MIGRATE", "false"));
                    destDBProps.put("PRODUCT_NAME", params.optString("PRODUCT_NAME", null));
                    destDBProps.put("IS_SUPERPASS_REQUIRED", params.optString("IS_SUPERPASS_REQUIRED", "false"));
                    destDBProps.put("IS_BUNDLED", params.optString("IS_BUNDLED", "false"));
                    String superUserPass = params.optString("SUPERUSER_PASS", null);
                    if(superUserPass == null) {
                       superUserPass = "";
                    }
                    destDBProps.put("SUPERUSER_PASS", superUserPass);
                }
            
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return destDBProps;
    }

    /**
     * Migrating with HandShake Failure.
     */
    public static void migrateOffline(Long productId, JSONObject params) throws Exception {
        try {
            String executionLocation = "bin";
            String installationPath = RegistryUtil.getInstalledLocation(CommonUtil.getProductInfoDetails(productId, "GUID"));
            String executionCommand = "adsf" + File.separator + "ADSOfflineDBMigration.bat";
            // An uninstalled or unregistered product is skipped silently.
            if (installationPath == null) {
                return;
            }
            String targetLocation = installationPath.trim() + File.separator + executionLocation;
            Properties destDBProps = getDBProperties(params);
            // The values' quotes and backslashes, and every other character the batch interpreter
            // could act on, are written as JSON unicode escapes, which read back as the same values.
            // The remaining double quotes are escaped so the JSON survives as one batch-file argument.
            String dbProps = Pattern.compile("[^\\w\\\\/{}:,\".-]").matcher(JSONUtil.getJSONString(destDBProps).replace("\\\\", "\\u005c").replace("\\\"", "\\u0022"))
                    .replaceAll(m -> m.group().chars().mapToObj(c -> String.format("\\\\u%04x", c)).collect(Collectors.joining())).replace("\"", "\\\"");
            boolean value = (boolean) params.get("MIGRATE");
            List<String> commandList = new ArrayList<String>();
            commandList.add(targetLocation + File.separator + executionCommand);
            commandList.add(targetLocation);
            commandList.add(String.valueOf(value));
            commandList.add(dbProps);
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(commandList);
            processBuilder.start();
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Check whether bcp working or not offline.
     *
     * @param productID
     * @throws Exception
     */
    public static Properties checkBCPOffline(Long productID) throws Exception {
        String productGUID = null;
        String binDir = null;
        Properties result = new Properties();
        productGUID = CommonUtil.getProductInfoDetails(productID, "GUID");
        // A product with no registered install location makes trim() throw, and the exception
        // propagates to the caller.
        binDir = RegistryUtil.getInstalledLocation(productGUID).trim() + File.separator + "bin" + File.separator;
        File bcpexe = new File(binDir + "bcp.exe");
        File bcprll = new File(binDir + "bcp.rll");
        if (bcpexe.exists() && bcprll.exists()) {
            result.put("STATUS", true);
            result.put("STATUS_MESSAGE", "BCP OK");
        } else {
            result.put("STATUS", false);
            result.put("STATUS_MESSAGE", MessageFormat.format(rb.getString("ads.system.changedb.alert_bcp_not_found_error"), CommonUtil.getProductDisplayName()));
        }
        return result;
    }

    /**
     * Write on File content into the bin directory of the given product.
     *
     * @param productID
     * @param fileContent
     * @param fileName
     */
    public static void writeFileOffline(Long productID, String fileContent, String fileName) {
        String product_guid = null;
        String bin_dir = null;
        FileOutputStream outStream = null;
        ByteArrayInputStream binaryStream = null;
        BufferedInputStream bufferStream = null;
        try {
            product_guid = CommonUtil.getProductInfoDetails(productID, "GUID");
            bin_dir = RegistryUtil.getInstalledLocation(product_guid).trim() + File.separator + "bin";
            // Unlike writeBinaryFile, '+' and stray '%' are not escaped before decoding, so a '+'
            // turns into a space and a bare '%' makes the decode throw.
            fileContent = (URLDecoder.decode(fileContent, "UTF-8"));
            byte[] b = hexStringToByteArray(fileContent);
            binaryStream = new ByteArrayInputStream(b);
            bufferStream = new BufferedInputStream(binaryStream);
            File file = new File(bin_dir + File.separator + fileName);
            // Same containment rule as in writeBinaryFile, using the product's bin directory as
            // the base.
            if (!isInsideDirectory(new File(bin_dir), file)) {
                throw new Exception("Invalid file path : " + fileName);
            }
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
                // Only binaryStream is tested; if outStream was never opened, its close throws
                // NullPointerException, which the catch below logs.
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

    /**
     *
     * @param expectedVersion - Expected Postgres Version
     * @param dbHome - DB Home
     */
    protected static boolean isValidBundledDBVersion(String expectedVersion, String dbHome) {
        try {
            String pgVersion = expectedVersion;
            String dbVersion = getBundledDBVersion(dbHome);
            out.log(Level.INFO, "Expected Postgres Version : " + pgVersion);
            out.log(Level.INFO, "Obtained Postgres Version : " + dbVersion);
            int result = BackupDBUtil.compareVersion(dbVersion, pgVersion);
            // The bundled version must match the expected version exactly; any difference, higher
            // or lower, fails.
            if (result != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            out.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     *
     * @param dbHome - Bundled Database home directory
     */
    protected static String getBundledDBVersion(String dbHome) {
        String version = null;
        try {
            String cmd = dbHome + File.separator + "bin" + File.separator + "psql" + (isWindows ? ".exe" : "");
            ArrayList<String> output = ProcessUtil.executeAndGetOutput(false, cmd, "--version");
            version = output.toString();
            // Letters, brackets, parentheses and whitespace are stripped from psql's output,
            // leaving the dotted version number; for example "[psql (PostgreSQL) 14.5]" gives
            // "14.5".
            version = version.replaceAll("[a-zA-Z()\\[\\]\\s]", "");
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        out.log(Level.INFO, "Bundled DB version : " + version);
        return version;
    }

    public static JSONObject getBundledDBProperties() {
        // Cached after the first successful load. A failed load leaves it null, so the next call
        // tries again.
        if (bundledDBSettings == null) {
            try {
                // When the DB is running, the settings come from the configured implementation.
                // Otherwise the class named by ads.migration.impl.class is loaded through the
                // whitelist and cached.
                if (ObjectFactory.getInstance().getProductAdapter().isDBServerRunning()) {
                    ChangeDBImpl dbSettings = ADSObjectBuilder.getInstance().getChangeDBImpl();
                    bundledDBSettings = dbSettings.getBundledDBSettings();
                } else {
                    if (changeDBProductHandler == null) {
                        String changeDBClass = ObjectFactory.getServiceProperty("ads.migration.impl.class", "com.calvodex.ads.fw.db.changedb.ChangeDBImpl");
                        changeDBProductHandler = (ChangeDBImpl) new WhitelistedReflectionHandler().forName(changeDBClass, ChangeDBImpl.class.getName()).newInstance();
                    }
                    // Implied Database is not running, Use system bundled dbSettings.
                    bundledDBSettings = changeDBProductHandler.getBundledDBSettings();
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return bundledDBSettings;
    }

    protected static JSONObject updateBundledDBSettings(String param, String value) {
        if (bundledDBSettings != null) {
            bundledDBSettings.put(param, value);
        }
        return bundledDBSettings;
    }

    static void addMETrackEntry(Long productId, boolean isMigrateEnabled, String dbServer) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSChangeDBAudit");
            row.set("PRODUCT_ID", productId);
            row.set("DATA_MIGRATION_ENABLED", isMigrateEnabled);
            row.set("MIGRATED_DB_SERVER", dbServer);
            row.set("MIGRATED_TIME", System.currentTimeMillis());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in DBMigrationHandler.addMETrackEntry:" + e);
        }
    }

    /*
    Input Validation - in case of invalid parameter exception will be thrown.
    @param         : connectionParams
    @return        : Void
    @throws        : Exception
     */
    static void validateConnectionParams(String server, String port, String domain) throws Exception {
        try {
            // Host and domain may contain only letters, digits, '.', '_' and '-'; port may contain
            // only digits. Null or blank values are allowed. The exception message is a resource
            // key.
            if (server != null && !(server.trim().equals("")) && !Pattern.matches("^[a-zA-Z0-9._-]+$", server)) {
                throw new Exception("ads.system.changedb.alert_invalid_host");
            }
            
            if (port != null && !(port.trim().equals("")) && !Pattern.matches("^[0-9]*$", port)) {
                throw new Exception("ads.system.changedb.alert_invalid_port");
            }
            if (domain != null && !(domain.trim().equals("")) && !Pattern.matches("^[a-zA-Z0-9._-]+$", domain)) {
                throw new Exception("ads.system.changedb.alert_invalid_domain_name");
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in validating the DB connection params: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Kills the migration process whose PID is stored under the given
     * migration property.
     *
     * @param pidName
     */
    protected static void stopDBMigration(String pidName) {
        CommonUtil.killProcess(ChangeDBMigrationAlert.getMigrationProperties(pidName));
    }

    // Drops the leading "jdbc:" from the connection URL before parsing it.
    protected static URI getDBUrlProperties(String param) throws Exception {
        URI uri = null;
        String uriString;
        String connectionURL = ChangeDBServer.getPropertyValue(param);
        uriString = connectionURL.substring(5);
        uri = URI.create(uriString);
        return uri;
    }

    protected static void executeBundledDBScriptFile(String cmd, boolean getExitCode) {
        String port = "";
        JSONObject prop = getBundledDBProperties();
        if(prop != null) {
            port = prop.optString("port", "");
        }
        ProcessUtil.executeAdsfScriptFile(cmd, port, getExitCode);
    }
    
    protected static boolean configureDBRelatedFIPSChanges(Properties props) {
        try {
            String dbFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
            if(CommonUtil.isFIPSModeEnabled()) {
                
                String userName = props.getProperty("USERNAME");
                String userPassword = props.getProperty("PASSWORD");
                String superUserName = "postgres";
                String superUserPassword = props.getProperty("SUPERUSER_PASS");
                String conUrl = ChangeDBServer.getConnectionURL("postgres", props.getProperty("HOST"), props.getProperty("PORT"), false, null,  null);
                
                // Under FIPS, a password shorter than 16 characters is replaced by a random one,
                // applied on the server, and stored encrypted in database_params.conf before the
                // algorithm update uses it.
                if(userPassword.length() < 16) {
                    String updatedUserPass = PersistenceUtil.generateRandomPassword();
                    ChangeDBServer.changePostgresUserPassword(conUrl, superUserName, superUserPassword, userName, updatedUserPass);
                    CommonUtil.updateProperties(dbFile, new JSONObject().put("password", getEncryptedPassword(updatedUserPass)));
                    userPassword = updatedUserPass;
                }
                
                // The superuser password is changed while still authenticating with the old value,
                // which is why the variable is only updated afterwards.
                if(superUserPassword.length() < 16) {
                    String updatedSuperUserPass = PersistenceUtil.generateRandomPassword();
                    ChangeDBServer.changePostgresUserPassword(conUrl, superUserName, superUserPassword, superUserName, updatedSuperUserPass);
                    CommonUtil.updateProperties(dbFile, new JSONObject().put("superuser_pass", getEncryptedPassword(updatedSuperUserPass)));
                    superUserPassword = updatedSuperUserPass;
                }
                
                String commandProps[] = {"updatePostgresAlgorithm.bat", "-sU", superUserName, "-sp", superUserPassword, "-a", "scram-sha-256", superUserName, superUserPassword, userName, userPassword};
                HashMap resultMap = ProcessUtil.executeAndGetOutputAndExitCode(commandProps);
                Integer exitCode = (Integer) resultMap.get("exitCode");
                // Returns true whether or not the script succeeded, so true means only that FIPS
                // handling was attempted.
                if(exitCode==0){
                    out.log(Level.INFO, "Updated postgres algorithm for FIPS");
                    return true;
                }
                out.log(Level.INFO,"Failed to updated postgres algorithm for FIPS.");
                return true;
            } else {
                out.log(Level.INFO,"Skipping configuration, since FIPS not enabled");
                return false;
            }
        } catch(Exception e) {
            out.log(Level.SEVERE, "Exception occurred during DB related FIPS configuration", e);
        }
        return false;
    }
     
}
