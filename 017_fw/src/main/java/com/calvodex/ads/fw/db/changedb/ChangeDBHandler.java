/*
 * Supports a change-database workflow by talking to integrated products and moving files between
 * them. A product's display name resolves to an id, connection properties come from stored product
 * settings or else from the local server.xml, and a change-DB probe through RestAPI turns network
 * failures into readable messages. Other static helpers check through jTDS whether a SQL Server
 * connection reaches a named instance, send binary files as hex text (readBinaryFile encodes,
 * writeBinaryFile decodes under the server home), query and push BCP files per product, and
 * encrypt passwords through a configurable provider class. No state is shared apart from the
 * logger and the hex digit table.
 */
package com.calvodex.ads.fw.db.changedb;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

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
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class ChangeDBHandler {
    /**
     * Shared logger; several methods print stack traces instead of logging through it.
     */
    private static Logger out = Logger.getLogger(ChangeDBHandler.class.getName());
    
    /**
     * Looks up the product details by display name and reads PRODUCT_ID from them; any failure in
     * the lookup or the read is logged, and 0 is returned instead of null or an exception.
     */
    public static Long getProductId(String productName) {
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
     * An exception whose message contains API NOT FOUND forces false; any other exception from the
     * probe is only logged and leaves whatever value was set before it.
     */
    public static boolean isProductIntegrated(Long productId, String dbName) {
        boolean isIntegrated = false;
        try {
            isIntegrated = CommonUtil.isProductIntegrated(productId);
            if(isIntegrated){
                JSONObject prodProp=getProductProperties(productId, dbName);
                
                // The change-DB API path is added to the properties before they are handed to the
                // probe.
                prodProp.put("API_URL", "/RestAPI/ChangeDBAPI");
                
                out.info("prodProp : "+prodProp);
                
                isIntegrated=checkChangeDBAPI(prodProp);
            }
        } catch (Exception ex) {
            if(ex.getMessage() != null && ex.getMessage().contains("API NOT FOUND")){
                isIntegrated = false;
            }
            out.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return isIntegrated;
    }
    
    /**
     * Returns the first stored settings entry for the product if there is one; otherwise builds
     * PROTOCOL, PORT, HOST and CONTEXT from server.xml. On any exception the object built so far
     * is returned, so callers may get an empty or partly filled object.
     */
    public static JSONObject getProductProperties(Long productId,String dbName){
        JSONObject returnObj = new JSONObject();
        try{
            returnObj=JumpToHandler.getProductSettings(CommonUtil.getProductName(productId.toString()));
            if(returnObj.length() != 0) {
                // Only the value under the first key is used; with several entries, which one is
                // taken depends on JSONObject key order.
                returnObj = returnObj.getJSONObject((String) returnObj.keys().next());
                return returnObj;
            }
            // No stored settings: fall back to this server's own connection settings
            XMLHandler xml = new XMLHandler("server.xml");
            JSONObject json = xml.getConnectionSettings();
            // The check is case-insensitive, and any SSL value other than FALSE selects HTTPS; a
            // non-String SSL value raises ClassCastException, which the catch below absorbs.
            if(((String)json.get("SSL")).equalsIgnoreCase("FALSE")){
                returnObj.put("PROTOCOL","HTTP");
                returnObj.put("PORT",json.get("HTTP"));
            }
            else{
                returnObj.put("PROTOCOL","HTTPS");
                returnObj.put("PORT",json.get("HTTPS"));
            }
            // Host is localhost because this branch describes the server running this code.
            returnObj.put("HOST","localhost");
            // The docBase is tried first with a leading slash and then without one; for dbName
            // "ads" this looks up "/ads", then "ads".
            String context = (xml.getContextPath("docBase", "/" + dbName, "path") == null) ? xml.getContextPath("docBase", dbName, "path") : xml.getContextPath("docBase", "/" + dbName, "path");
            // A null or empty context leaves CONTEXT out of the result.
            if (context != null && !context.equals("")) {
                returnObj.put("CONTEXT", context);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        } 
        return returnObj;
    }
    
    /**
     * Sends the changeDB operation for the product's PRODUCT_ID and returns true whenever execute
     * does not throw; the response text is only logged. PRODUCT_ID must be stored as a Long, or
     * the cast throws ClassCastException, which reaches the last catch.
     */
    public static boolean checkChangeDBAPI(JSONObject productProp) throws Exception{
           StringBuilder url = null;
           InputStream ins = null;
           BufferedReader br = null;
           try {
               Properties param = new Properties();
               param.put("operation", "changeDB");
               url=CommonUtil.constructURL(productProp);
               out.info("test connection url : "+url.toString());
               RestAPI restAPI=new RestAPI();
               Properties prop=new Properties();
               Long prodId=(Long)productProp.get("PRODUCT_ID");
               
               restAPI.execute(prodId,"CHANGE_DB",param);
               out.log(Level.INFO, "response text : "+restAPI.getResponseText());
           }
           catch(javax.net.ssl.SSLHandshakeException ssl){
                throw new Exception("Communication Failure. Failed to establish SSL handshake with the component's server.");
           }
           catch(MalformedURLException mal){
                throw new Exception("The given details is not parseable.");
           }
           catch(FileNotFoundException fne){
                throw new Exception("Error in context entry.");
           }
           catch(ConnectException ce){
                throw new Exception("Component is down. Make sure the component is up and running.");
           }
           catch(UnknownHostException ue){
                throw new Exception("Failed to connect to component. Please check the component configuration in AD360.");
           }
           catch (Exception ex) {
                if (ex.getMessage()!= null && ex.getMessage().contains("HTTPS hostname wrong")) {
                    ex.printStackTrace();
                    throw new Exception("Communication Failure. Failed to establish SSL handshake with the component's server.");
                }else if(ex.getMessage() != null && (ex.getMessage().contains("00000006") || ex.getMessage().contains("400"))) {
                    // isProductIntegrated matches this exact text, so changing it breaks that
                    // check.
                    throw new Exception("API NOT FOUND");   //No I19N
                }
                throw ex;
            }
            finally {
            	try {
                    if(ins != null) {
                        ins.close();
                    }
                    if(br != null) {
                        br.close();
                    }
                }	
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
           return true;
    }

    
    public static boolean isNamedInstance(String serverName,boolean isWinAuthType,String instanceName,String userName,String password){
        boolean isNamedInstance = false;
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try{
                dbUrl = "jdbc:jtds:sqlserver://"+serverName+";instance="+instanceName+";Integrated Security=SSPI;";
                
                // Loading the driver class registers it with DriverManager before getConnection is
                // called.
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                
                String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
                
                if(isWinAuthType){
                    conn = DriverManager.getConnection(dbUrl);
                }
                else{
                    conn = DriverManager.getConnection(dbUrl, userName, password);
                }
                stmt = conn.createStatement();
                resultSet = stmt.executeQuery(instanceQuery);
                String name = "";
                if(resultSet.next()){
                    name = resultSet.getString(1);
                }
                if(!(serverName.equalsIgnoreCase(name))){
                    isNamedInstance = true;
                }
        }
        catch(Exception e){
                e.printStackTrace();
        }
        finally{
            try{
                if(resultSet != null){
                    resultSet.close();
                }
            }
            catch(Exception se){
                se.printStackTrace();
            }
            try{
                if(stmt != null){
                    stmt.close();
                }
            }
            catch(Exception se){
                se.printStackTrace();
            }
            try{
                if(conn != null && !conn.isClosed()){
                    conn.close();
                }
            }
            catch(Exception conE){
                conE.printStackTrace();
            }
        }
        return isNamedInstance;
    }
    
    /**
     * Returns the second ';'-separated field: "host;SQL1" gives "SQL1", while "host", "host;" and
     * null give "". String.split drops trailing empty fields, which is why "host;" has only one
     * field.
     */
    public static String getInstanceName(String instanceDetails){
        String instanceName = "";
        try{
            if(instanceDetails != null){
                String[] instanceDetailsArray = instanceDetails.split("\\;");
                if(instanceDetailsArray.length > 1){
                    instanceName = instanceDetailsArray[1];
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
       
        return instanceName;
    }
    
    final static String HEXES = "0123456789ABCDEF";
    
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For byte 0xA5 (-91) the int
     * value is 0xFFFFFFA5; masking with 0xF0 gives 0xA0 and shifting gives 10, so 'A', and the low
     * nibble gives '5', making "A5". Masking before the shift keeps the index in 0..15 despite
     * sign extension. An empty array gives "" and null gives null.
     */
    public static String getHex( byte raw[] ) {
        if ( raw == null ) {
          return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
          hex.append(HEXES.charAt((b & 0xF0) >> 4))
             .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
    
    /**
     * Reads the whole file into an array sized by File.length, then hex-encodes and URL-encodes
     * it; any failure is printed and null is returned.
     */
    public static String readBinaryFile(String path){
        File binaryFile = null;
        String fileContent = null;
        DataInputStream dataIs = null;
        try{
            binaryFile = new File(path);
            byte[] b = new byte[(int) binaryFile.length()];
            dataIs = new DataInputStream(new FileInputStream(binaryFile));
            dataIs.readFully(b);

            fileContent = getHex(b);
            fileContent = URLEncoder.encode(fileContent, "UTF-8");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try{
                if(dataIs != null){
                dataIs.close();    
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return fileContent;
    }
     
    /**
     * Reverses readBinaryFile and writes the bytes to productHome/relativePath/fileName. The home
     * comes from SERVER_HOME, then server.home, then product.home. Failures are only logged, so
     * callers get no signal that the write did not happen.
     */
    public static void writeBinaryFile(String fileName,String fileContent,String relativePath){
            FileOutputStream outStream = null;
            ByteArrayInputStream binaryStream = null;
            BufferedInputStream bufferStream = null;
            String productHome = null;
            try {
                productHome = System.getProperty("SERVER_HOME");
                if(productHome == null){
                        productHome = (System.getProperty("server.home")!=null)?System.getProperty("server.home"):System.getProperty("product.home");
                }
                        
                // URLDecoder turns '+' into a space, so a literal '+' is first re-encoded as %2B
                // to survive decoding.
                fileContent = fileContent.replaceAll("\\+", "%2B"); 
                // A '%' not followed by two hex digits would make URLDecoder throw; rewriting it
                // as %25 makes it decode back to itself, so "%zz" becomes "%25zz" and then "%zz".
                fileContent = fileContent.replaceAll("%(?![0-9a-fA-F]{2})", "%25");     
                fileContent = URLDecoder.decode(fileContent, "UTF-8");
                byte[] b = hexStringToByteArray(fileContent);
                binaryStream = new ByteArrayInputStream(b);
                bufferStream = new BufferedInputStream(binaryStream);
                int c=0;
                File file = new File(productHome+File.separator+relativePath+File.separator+fileName);
                // Both paths are canonicalised, which resolves ".." and links, so a relativePath
                // such as "../x" that leads outside the home is rejected before anything is
                // written.
                if(!isInsideDirectory(new File(productHome+File.separator), file)){
                    throw new IllegalArgumentException("Invalid file path : "+relativePath+File.separator+fileName);
                }
                // An existing file is deleted and recreated before writing, so it is replaced
                // rather than appended to.
                if(file.exists()){
                    file.delete();
                    file.createNewFile();
                }
                outStream = new FileOutputStream(file);
                while((c=bufferStream.read()) != -1){
                    outStream.write(c);
                }
            }
            catch(Exception ex){
                out.log(Level.SEVERE,ex.getMessage(),ex);
            }
            finally{
                try{
                    if(binaryStream != null){
                    binaryStream.close();
                    outStream.close();
                    bufferStream.close();
                    }
                }
                catch(Exception ex){
                    out.severe("Exception : "+ex);
                }
            }
         }
    
    /**
     * A trailing separator is added so that a sibling sharing the prefix does not pass: with base
     * "/srv/app", "/srv/app2/f" fails because it does not start with "/srv/app/".
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if(!basePath.endsWith(File.separator)){
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Appends productHome, then the file, then ';' for each entry without adding a separator in
     * between. "C:\p\" with "lib\a.jar" and "lib\b.jar" gives "C:\p\lib\a.jar;C:\p\lib\b.jar;". An
     * empty list gives "".
     */
    public static String constructClassPath(String productHome,List<String> referencedFiles){
        StringBuilder result=new StringBuilder();
        for(String file:referencedFiles){
            result.append(productHome);
            result.append(file);
            result.append(";");
        }
        return result.toString();
    }
    
     /**
      * Each pair of hex characters becomes one byte: "A5" gives (10 << 4) + 5 = 165, cast to -91.
      * An odd-length string throws StringIndexOutOfBoundsException on the last char, and a non-hex
      * character counts as digit -1.
      */
     public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
     
    /**
     * Asks each product in turn, and the first response lacking "bcp ok" (any case) ends the loop
     * with STATUS false and that text. If all pass, STATUS is true and STATUSMSG holds the last
     * response; an empty list gives true and "". After an exception the result may lack STATUS.
     * The values are Booleans, so readers must use get, because getProperty returns null for
     * non-String values.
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
    
    /**
     * IDList holds comma-separated product names, and the same BCP properties go to each. Names
     * are not trimmed, so "a, b" sends " b". An exception stops the remaining products.
     */
    public static void writeBCPFiles(JSONObject files){
        try{
            String prodName = "";
            String status = "";
            Properties prop=new Properties();
            prop.put("operation", "writeBCP");
            prop.put("bcpexe", files.get("BCP.EXE"));
            prop.put("bcprll", files.get("BCP.RLL"));
            String idList = (String)files.get("IDList");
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
     * The provider class name comes from conf/DefaultDBProps.properties under server.home, and the
     * built-in ADS provider is used when the name is missing or blank. The class is created by
     * reflection through its no-argument constructor on every call. Unlike the other helpers, any
     * failure is rethrown as IllegalStateException, so the plain password is never returned in its
     * place.
     */
    public static String getEncryptedPassword(String password) {
        String encryptedPassword = password;
        try {
            String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "DefaultDBProps.properties";
            Properties defaultDBProps = ChangeDBServer.getProperties(filePath);
            String adsPasswordProviderName = defaultDBProps.getProperty("ads_passwordprovider");
            adsPasswordProviderName = (adsPasswordProviderName == null || adsPasswordProviderName.trim().equals("")) ? "com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider" : adsPasswordProviderName;
            Class classToInvoke = Class.forName(adsPasswordProviderName);
            com.calvodex.ads.fw.db.changedb.password.ChangeDBPasswordProvider adsPasswordProvider = (com.calvodex.ads.fw.db.changedb.password.ChangeDBPasswordProvider) classToInvoke.newInstance();
            encryptedPassword = adsPasswordProvider.getEncryptedPassword(password);
        } catch (Exception e) {
            out.log(Level.SEVERE, " Exception in getEncryptedPassword :: ", e);
            throw new IllegalStateException("Unable to encrypt password", e);
        }
        return encryptedPassword;
    }

}
