package com.calvodex.ads.fw.util;

import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptImpl;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class used for executing query statements
 *
 */
public class QueryUtil
{
	 private static Logger out=Logger.getLogger("ADSLogger");
 	
     /**
      * Method used for executing a simple database modifying query.
      * @param query : which needs to be executed
      * @return true
      * @throws Exception
      */
     public static boolean executeQuery(String query) throws Exception {
    	 String filePath = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params.conf";
    	 FileInputStream fis = null;
    	 Properties dbPro = new Properties();
    	 Connection conn = null;
    	 Statement stmt = null;
    	 try 
    	 {
             fis = new FileInputStream(new File(filePath));
             dbPro.load(fis);
             String connectionURL = dbPro.getProperty("url");
             String userName = dbPro.getProperty("username");
             String pwd = dbPro.getProperty("password");
             String driverName = dbPro.getProperty("drivername");
             if (pwd != null && !pwd.equals("")) {
                 EnDecrypt enCryptor = new EnDecryptImpl();
                 pwd = enCryptor.decrypt(pwd);
             }
    		 out.log(Level.INFO,"URL: " + connectionURL);
    		 out.log(Level.INFO,"userName: " + userName);
    		 out.log(Level.INFO,"driverName: " + driverName);
         // Loads the driver class by name so DriverManager can find it for the URL.
         Class.forName(driverName).newInstance();
         conn = DriverManager.getConnection(connectionURL, userName, pwd);
    	  stmt = conn.createStatement();
     	 stmt.executeUpdate(query);
    	 }catch(Exception e)
    	 {
    		 throw e;
    	 }finally {
    		 // Closes the connection before its statement; a throw from an earlier close skips the
    		 // later ones.
    		 if(fis != null)
    			 fis.close();
    		 if(conn != null && !conn.isClosed())
    			 conn.close();
    		 if(stmt != null)
    			 stmt.close();
    	 }
           return true;
         
     }
     
    /**
     * @param name			: name used when logging the query time
     * @param statement		: statement to be used
     * @param sql			: query to be executed
     * @return resultSet
     * @throws Exception	: if any
     */
    public static ResultSet executeQuery(String name, Statement statement, String sql) throws Exception {
    	return executeQuery(name, statement, sql, true);
	}

    /**
     * @param name			: name used when logging the query time
     * @param statement		: statement to be used
     * @param sql			: query to be executed
     * @param esc			: escape double quotes in the query before executing it
     * @return resultSet
     * @throws Exception	: If any 
     */
    public static ResultSet executeQuery(String name, Statement statement, String sql, Boolean esc) throws Exception {
        ResultSet resultSet = null;
        try {
        	if(esc){
        		sql = escape(sql);
        	}
        	long queryTime = System.currentTimeMillis();
            resultSet = statement.executeQuery(sql);
            queryTime = System.currentTimeMillis() - queryTime;
            out.log(Level.FINE,"Time taken for executing query [{0}] for [{1}] time taken is [{2}]",new Object[] { sql,name,new Long(queryTime)});
            return resultSet;
        }catch (Exception e) {
        	out.log(Level.INFO,"QueryUtil.executeQuery exception - "+sql);
        	throw new Exception(e);
        }
	}
    
    private static String escape(String query) {
        // Turns every double quote into &quot;, so quoted identifiers or literals no longer reach
        // the database as quotes; pass esc false to keep them.
        query = query.replaceAll("\"", "&quot;");
        return query;
	}

    public static String mickeyCriteriaEscape(String critString) {
        try{
            if(critString != null){
                // Doubles each backslash: a\b becomes a\\b.
                critString = critString.replaceAll("\\\\","\\\\\\\\");
            }
        }catch(Exception e){
            e.printStackTrace();
            }
        return critString;
	}
}
