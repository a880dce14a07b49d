/*
 * Static helpers shared across the server. They look up the Persistence beans once and reuse them,
 * read product settings from conf/product.conf under the server.home property, and query the
 * ADSProducts, ADSProductDetails and AaaLogin tables through that persistence. They also build
 * JSON strings, URLs and plain responses. Most methods catch their own exceptions, print the stack
 * trace and return null, false or an empty string, so callers test the result instead of catching.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil
{
    /**
     * Cached after the first successful lookup and shared by every caller of getPersistence().
     */
    private static Persistence persistence = null;
    
    /**
     * Separate cache for the DBSyncPersistence bean, filled only through getPersistence(true).
     */
    private static Persistence dbSyncPersistence = null;
    
    /**
     * With no argument or false this gives the Persistence bean. With true it gives
     * DBSyncPersistence, and if that lookup throws it falls through to the plain bean instead of
     * returning null. The result is null only when the plain lookup fails too. Nothing is cached
     * then, so the next call tries again.
     */
    public static Persistence getPersistence(boolean... dbSync)
    {
        if (dbSync.length > 0 && dbSync[0])
        {
            if (dbSyncPersistence != null)
            {
                return dbSyncPersistence;
            }
            try
            {
                dbSyncPersistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
                return dbSyncPersistence;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        if (persistence != null)
        {
            return persistence;
        }
        try
        {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
            return persistence;
        }
        catch (Exception me)
        {
            me.printStackTrace();
            return null;
        }
    }

    /**
     * Null when product.conf is missing or lacks product.name, because getProductDetails then
     * gives an empty Properties.
     */
    public static String getProductName()
    {
        Properties productDetails = getProductDetails();
        return productDetails.getProperty("product.name");
    }
    
    public static String getBuildNumber()
    {
        Properties productDetails = getProductDetails();
        return productDetails.getProperty("product.build_number");
    }

    /**
     * The build number as product.conf holds it now; with reload (after a patch update) the file
     * is read again, which getProductDetails does on every call.
     */
    public static String getBuildNumber(boolean reload)
    {
        return getBuildNumber();
    }
    public static String getProductVerion()
    {
        Properties productDetails = getProductDetails();
        return productDetails.getProperty("product.version");
    }
    public static String getApplicationDomainName()
    {
        Properties productDetails = getProductDetails();
        return productDetails.getProperty("product.auth.domain.name");
    }

    private static Properties productDetails = null;
    public static Properties getProductDetails()
    {
        if(productDetails != null)
        {
            return productDetails;
        }

        // Each call builds a new Properties and reloads the file; a missing file or a read error
        // leaves it empty, never null.
        Properties productDetails = new Properties();
        try
        {
            // If server.home is unset, the concatenation yields the path null/conf/product.conf,
            // which normally does not exist and so gives empty properties.
            String fileHome = System.getProperty("server.home") + File.separator +"conf";
            File installFile = new File(fileHome + File.separator +"product.conf");
            if(installFile.exists())
            {
                productDetails.load(new FileInputStream(installFile));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return productDetails;
    }

    /** PRODUCT_ID of this product (the ADSProducts row named getProductName()); null when none. */
    public static Long getProductId(){
        return getProductId(getProductName());
    }

    /**
     * Returns PRODUCT_ID from the ADSProducts row matched by PRODUCT_NAME; null when no row
     * matches or the query throws.
     */
    public static Long getProductId(String productName){
        try{
            Criteria c = new Criteria(Column.getColumn("ADSProducts","PRODUCT_NAME"), productName, 0);
            DataObject dO = getPersistence().get("ADSProducts",c);
            if(dO.isEmpty()){
                return null;
            }
            return (Long) dO.getRow("ADSProducts").get("PRODUCT_ID");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
            }
        
    }

    public static String getProductURL(String colName, Object colVal) throws Exception{
        StringBuilder apiUrl = new StringBuilder();
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSProducts",colName), colVal, 0);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            DataObject dO = getPersistence().get(tableList,c);
            if(!dO.isEmpty())
            {
                Row productRow = dO.getRow("ADSProductDetails");
                apiUrl.append((String)productRow.get("PROTOCOL"));
                apiUrl.append("://");
                apiUrl.append((String)productRow.get("HOST"));
                apiUrl.append(":");
                apiUrl.append((Integer) productRow.get("PORT"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return apiUrl.toString();
    }
    
    /**
     * The same URL keyed by PRODUCT_NAME; an empty string, not null, signals that no product
     * matched.
     */
    public static String getProductURL(String productName){
        try
        {
            return getProductURL("PRODUCT_NAME", productName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * The same URL keyed by PRODUCT_ID.
     */
    public static String getProductURL(Long productId){
        try
        {
            return getProductURL("PRODUCT_ID", productId);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * True when ADSProductDetails holds at least one row for any product, since the query passes
     * no criteria.
     */
    public static boolean isProductIntegrated(){
        try
        {
            return !getPersistence().get("ADSProductDetails",(Criteria)null).isEmpty();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isProductIntegrated(String colName, Object colVal){
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSProducts",colName), colVal, 0);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            DataObject dO = getPersistence().get(tableList,c);
            // Tests whether the details table is present in the result rather than whether the
            // result is empty, so a matching ADSProducts row alone gives false.
            return dO.containsTable("ADSProductDetails");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static boolean isProductIntegrated(String productName){
        try
        {
            return isProductIntegrated("PRODUCT_NAME", productName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static boolean isProductIntegrated(Long productId){
        try
        {
            return isProductIntegrated("PRODUCT_ID", productId);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Each element is converted with toString, so a list of 1 and 2 gives ["1","2"]. A null
     * element throws inside the loop, and the result is then an empty string.
     */
    public static String getJSONString(ArrayList arr){
        String jsonString = "";
        
        try {
            JSONArray jsonArr = new JSONArray();
            for(int i=0;i<arr.size();i++){
                 jsonArr.put(arr.get(i).toString());
            }
            jsonString = jsonArr.toString();
        } catch (Exception e) {
              e.printStackTrace();
        }
       
        return jsonString;
    }

    
    /**
     * Keys are cast to String, so a non-String key throws and an empty string comes back; values
     * go into the JSON object as stored.
     */
    public static String getJSONString(Properties props){
        String jsonString = "";
        
        try {
              JSONObject jsonObj = new JSONObject();
              Enumeration e = props.keys();
              while(e.hasMoreElements()){
                  String key = (String)e.nextElement();
                  jsonObj.put(key, props.get(key));
              }
              jsonString = jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        return jsonString;
    }
    
    
    /**
     * Writes the text plus a line break as text/html and closes the writer, so the response takes
     * no further output after this call.
     */
    public static void setResponseText(HttpServletResponse response,String text){
        try {
              PrintWriter out = response.getWriter();
              response.setContentType("text/html");
              out.println(text);
              out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getFQPURL(String url, HttpServletRequest request){
        StringBuilder fQPURL = new StringBuilder();
        try
        {
            String protocol = request.getScheme();
            String serverName = request.getServerName();
            int port = request.getServerPort();
            String context = request.getContextPath();

            fQPURL.append(protocol);
            fQPURL.append("://");
            fQPURL.append(serverName);
            fQPURL.append(":");
            fQPURL.append(port);
            fQPURL.append(context);
            // A slash is added only when url lacks a leading one. A null url throws here, and the
            // prefix built so far is returned.
            if (!url.startsWith("/"))
            {
                fQPURL.append("/");
            }
            fQPURL.append(url);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fQPURL.toString();
    }

    /**
     * LOGIN_ID of the AaaLogin row matched by both user id and domain; null when none matches or
     * the query fails. Only the first matching row is read.
     */
    public static Long getLoginId(Long userId,String domainFlatName){
        try
        {
            Criteria crit = new Criteria(Column.getColumn("AaaLogin","USER_ID"),userId,0);
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainFlatName,0));
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin",crit);
            if(obj.isEmpty()){
                return null;
            }
            Row r = obj.getRow("AaaLogin");
            return (Long) r.get("LOGIN_ID");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The same lookup keyed by the login NAME instead of USER_ID.
     */
    public static Long getLoginId(String userName,String domainFlatName){
        try
        {
            Criteria crit = new Criteria(Column.getColumn("AaaLogin","NAME"),userName,0);
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domainFlatName,0));
            DataObject obj = CommonUtil.getPersistence().get("AaaLogin",crit);
            if(obj.isEmpty()){
                return null;
            }
            Row r = obj.getRow("AaaLogin");
            return (Long) r.get("LOGIN_ID");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reverse of getProductId: the id arrives as a String and is used as the criteria value for
     * PRODUCT_ID; null when no row matches or on error.
     */
    public static String getProductName(String productId){
        try{
            Criteria c = new Criteria(Column.getColumn("ADSProducts","PRODUCT_ID"), productId, 0);
            DataObject dO = getPersistence().get("ADSProducts",c);
            if(dO.isEmpty()){
                return null;
            }
            return (String)dO.getRow("ADSProducts").get("PRODUCT_NAME");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
            }
        
    }
}
