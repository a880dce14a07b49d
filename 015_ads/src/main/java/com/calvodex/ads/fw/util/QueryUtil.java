/*
 * Runs one SQL update against the database named in conf/database_params.conf under the
 * SERVER_HOME system property, reading url, username, password and drivername from it and opening
 * a fresh connection on each call.
 */
package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryUtil {
	public static boolean executeQuery(String query)throws Exception{
			Logger logger = Logger.getLogger("ADSLogger");
	        String filePath                     =   System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params.conf";
	        FileInputStream fis                 =   null;
	        Properties dbPro					= new Properties();			
			Connection conn						= null;
			Statement stmt						=null;

			try{
				fis =new FileInputStream(new File(filePath));
				dbPro.load(fis);
				String connectionURL=dbPro.getProperty("url");
				String userName=dbPro.getProperty("username");
				String pwd=dbPro.getProperty("password");
				String driverName=dbPro.getProperty("drivername");
				logger.log(Level.INFO,"URL: "+connectionURL);
				logger.log(Level.INFO,"userName: "+userName);
				logger.log(Level.INFO,"driverName: "+driverName);
				// Loading the driver class first lets DriverManager find the driver; a wrong
				// drivername fails here.
				Class.forName(driverName).newInstance();
				conn =DriverManager.getConnection(connectionURL, userName, pwd);
				stmt=conn.createStatement();				
				stmt.executeUpdate(query);
	            }catch(Exception e){
					throw e;
				}finally{
					if(fis != null){
						fis.close();
					}
					if(conn!=null && !conn.isClosed()){
						conn.close();
					}
					if(stmt!=null){
						stmt.close();
					}
				}
			// Reached only after the update ran; every failure, including a missing conf file, is
			// rethrown, so the result is never false.
			return true;
	    }
}
