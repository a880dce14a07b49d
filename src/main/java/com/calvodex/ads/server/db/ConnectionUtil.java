/*
 * Keeps one shared JDBC connection, together with the settings and database adapter used to open
 * it, in static fields. getConnection must run first: it loads the settings through
 * ChangeDBServer, picks an adapter for the named server type and connects. If that first attempt
 * fails, it starts the database through the adapter and tries again. getDBName, getDataBase,
 * getTableList and shutDownDB then use the conn and dbAdapter it left behind. getConstraint
 * separately reads one element's text from a datasources XML file.
 */
package com.calvodex.ads.server.db;

import com.adventnet.db.adapter.DBAdapter;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConnectionUtil {


    /**
     * Static settings filled by parseDSFile and shared by every caller; they stay empty strings
     * until it runs.
     */
    public static String driver = "";

    public static String connectionURL = "";

    public static String username = "";

    public static String password = "";

    public static String characterEncoding = "";

    public static String seperator = File.separator;

    /**
     * Returned again by getConnection while it stays open, and read by the database-name and table
     * methods.
     */
    public static Connection conn;

    /**
     * Set only when getConnection had to start the database itself, so shutDownDB stops only a
     * server that this class started.
     */
    public static boolean stopDBServer = false;

    public static com.adventnet.db.adapter.DBAdapter dbAdapter;

    public static Connection getConnection(String dbserver) throws Exception {
        // An open connection is returned without rereading the settings, so new settings take
        // effect only after it is closed.
        if (conn != null && !conn.isClosed()) {
            return conn;
        }
        parseDSFile(dbserver);
        getDBAdapter(dbserver);
        try {
            Class.forName(driver);
            conn = DriverManager.getConnection(connectionURL, username, password);
        } catch (Exception e) {
            dbAdapter.setUpDB(connectionURL, username, password);
            Thread.sleep(1000);
            Class.forName(driver);
            conn = DriverManager.getConnection(connectionURL, username, password);
            stopDBServer = true;
        }
        return conn;
    }

    /**
     * dbserver is not read here; every value comes from ChangeDBServer, and characterEncoding
     * holds the connection-property value.
     */
    public static void parseDSFile(String dbserver) throws Exception {
        connectionURL = ChangeDBServer.getPropertyValue("url");
        driver = ChangeDBServer.getPropertyValue("drivername");
        username = ChangeDBServer.getPropertyValue("username");
        password = ChangeDBServer.getPropertyValue("password");
        characterEncoding = ChangeDBServer.getPropertyValue("connection-property");

    }

    public static String getCharacterEncoding() {
        return characterEncoding;
    }

    public static String getUserName() {
        return username;
    }

    public static String getPassword() {
        return password;
    }

    public static String getConnectionURL() {
        return connectionURL;
    }

    /**
     * Properties are appended as a query string only when they mention characterEncoding or
     * useUnicode, and the static connectionURL field is left as it is. The "&" goes only after the
     * first line: "useUnicode=true\ncharacterEncoding=UTF-8" with URL u gives
     * "u?useUnicode=true&characterEncoding=UTF-8".
     */
    public static String getConnectionURL(Map connectionProps) throws Exception {
        String connectionURL = (String) connectionProps.get("ConnectionURL");
        String connectionProp = (String) connectionProps.get("ConnectionProperties");
        if (connectionProp != null) {
            int encodeIndex = connectionProp.indexOf("characterEncoding");
            int unicodeIndex = connectionProp.indexOf("useUnicode");
            if (encodeIndex != -1 || unicodeIndex != -1) {
                StringTokenizer token = new StringTokenizer(connectionProp, "\n");
                StringBuffer strBuf = new StringBuffer();
                boolean firstToken = true;
                while (token.hasMoreTokens()) {
                    strBuf.append(token.nextToken());
                    if (firstToken) {
                        strBuf.append("&");
                        firstToken = false;
                    }
                }
                connectionProp = strBuf.toString();
                connectionURL += "?" + connectionProp;
            }
        }
        return connectionURL;
    }

    /**
     * Cuts any "?" suffix so that connection options are not part of the name:
     * "ads?useUnicode=true" gives "ads". Needs getConnection to have set dbAdapter and conn first.
     */
    public static String getDBName() throws Exception {
        String dbName = dbAdapter.getDefaultDB(conn);
        int connPropsIndex = dbName.indexOf("?");
        if (connPropsIndex > -1) {
            dbName = dbName.substring(0, connPropsIndex);
        }
        return dbName;
    }

    public static String getDataBase() throws Exception {
        return dbAdapter.getDBName(conn);
    }

    public static com.adventnet.db.adapter.DBAdapter getDBAdapter(String dbserver) throws Exception {

        // Any dbserver other than "mssql" or "postgres", null included, gets the MySQL adapter.
        // The adapter is loaded through the context class loader and kept in dbAdapter for the
        // other methods.
        String dbAdapterClassName = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";

        if ("mssql".equals(dbserver)) {
            dbAdapterClassName = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";
        } else if ("postgres".equals(dbserver)) {
            dbAdapterClassName = "com.adventnet.db.adapter.postgres.PostgresDBAdapter";
        }
        dbAdapter = (com.adventnet.db.adapter.DBAdapter) Thread.currentThread().getContextClassLoader().loadClass(dbAdapterClassName).newInstance();
        return dbAdapter;
    }

    public static void shutDownDB() throws Exception {
        if (stopDBServer) {
            dbAdapter.shutDownDB(connectionURL, username, password);
        }
    }

    public static java.util.List getTableList() throws Exception {
        List tableList = dbAdapter.getTables(conn, getDBName());
        return tableList;
    }

    /**
     * Lists tables through the given connection but still takes the database name from the shared
     * conn.
     */
    public static java.util.List getTableList(Connection con) throws Exception {
        List tableList = dbAdapter.getTables(con, getDBName());
        return tableList;
    }

    /**
     * Parses the file with external entities and DTD loading turned off. It returns the trimmed
     * text of the first constraintName element inside the first datasources element. Any failure,
     * such as a missing file or a missing or empty element, is printed and gives null.
     */
    public static String getConstraint(String dbConFile, String constraintName) {
        String resultString = null;
        File dbFile = new File(dbConFile);
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(new InputSource(new FileReader(dbFile)));
            NodeList nodes = doc.getElementsByTagName("datasources");
            int dsLength = nodes.getLength();
            if (dsLength != 0) {
                Node node = nodes.item(0); // for datasources node.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    NodeList urlList = element.getElementsByTagName(constraintName);
                    Element urlElement = (Element) urlList.item(0);
                    NodeList textUrlList = urlElement.getChildNodes();
                    Node textNode = textUrlList.item(0);
                    resultString = textNode.getNodeValue().trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

}
