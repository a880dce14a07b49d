/*
 * Backs up and restores the database and reports each outcome as a marker word printed with
 * ConsoleOut. Both backupDB and restoreDB initialize persistence from the conf folder under
 * server.home and call the database adapter. Both stop the database in finally before printing
 * their marker. backupDB renames the adapter's output to the requested name. changeFNIfExists can
 * move an existing zip of that name aside beforehand.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.RestoreDB;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class DisasterHandler {
	public static String fileName = null;
	public static void backupDB(String folder,String backupDBName){
		Connection conn = null;
		RelationalAPI relAPI = null;
		int backUpStatus = 0;
		try{ 
			String confFileDir = System.getProperty("server.home")+"/conf/";
			String homeDir = System.getProperty("server.home");	
			System.setProperty("db.home", homeDir+"\\mysql");		
			PersistenceInitializer.initializeDB(confFileDir);
			relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();		
			backUpStatus = relAPI.getDBAdapter().backupDB(folder);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(conn!= null){
					conn.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				PersistenceInitializer.stopDB();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Only an adapter status of 1 counts as a finished backup. A caught exception leaves the
		// status at 0, which prints BACKUPFAILED.
		if(backUpStatus == 1){		
			if(renameFile(folder, backupDBName)){		
				ConsoleOut.println("BACKUPFINISHED");	
			} else{ 
				ConsoleOut.println("BACKUPFINISHEDBUTRENAMEFAILED");		
			}		
		} else{
			ConsoleOut.println("BACKUPFAILED");
		}
	}
	/**
	 * For example, with folder F and name db, an existing F\db.zip is renamed to F\db_<current
	 * millis>.zip, which frees the plain name. Nothing happens when the file is absent.
	 */
	public static void changeFNIfExists(String folder,String fileName){
		String oldfileExtension = folder+"\\"+fileName+".zip";
		File oldfile = new File(oldfileExtension);
		if(oldfile.exists()){
			long time = System.currentTimeMillis();
			String strNewFileName = folder+"\\"+fileName+"_"+time+".zip";
			File newfile = new File(strNewFileName);
			oldfile.renameTo(newfile);	
		}	
	}
	public static String getCurrentTime(){
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		String currentTime = dateFormat.format(date);
		return currentTime;
	}
	public static void restoreDB(String src){
		Connection conn = null;
		RelationalAPI relAPI = null;
		int restoreStatus = 0;
		try{ 
			String serverHome = System.getProperty("server.home");
			RestoreDB.RESTORING_DB_USING_SCRIPTS = true;
			{
				if(!new File(src).exists()) {
					throw new FileNotFoundException("Please enter a valid File Name ["+ src +"].");
				}
				// The restore goes ahead only when checkShutdownListenerPort returns true;
				// otherwise this throws. Worked example: a missing src file throws, the catch
				// leaves restoreStatus at 0, stopDB still runs, and RESTOREFAILED is printed.
				if(Starter.checkShutdownListenerPort()) {
				} else{
					throw new RuntimeException("Server seems to be running. Please shutdown server.");
				}
			}
			String confFileDir = System.getProperty("server.home")+"/conf/";
			PersistenceInitializer.initializeDB(confFileDir);
			initializePersistence();
			relAPI = RelationalAPI.getInstance();
			restoreStatus = relAPI.getDBAdapter().restoreDB(src);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(conn!= null){
					conn.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				PersistenceInitializer.stopDB();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Only an adapter status of 5 counts as a successful restore.
		if(restoreStatus == 5){		
			ConsoleOut.println("RESTORESUCCESS");	
		} else{ 
			ConsoleOut.println("RESTOREFAILED");		
		}		
	}
	/**
	 * Loads meta-dd.xml and then data-dictionary.xml from resources beside DataDictionary. A
	 * failure propagates to restoreDB's catch, and the restore is skipped.
	 */
	private static void initializePersistence() throws Exception 
	{
		URL ddUrl = DataDictionary.class.getResource("conf/meta-dd.xml");    
		MetaDataUtil.loadDataDictionary(ddUrl, false);
		ddUrl = DataDictionary.class.getResource("conf/data-dictionary.xml");    
		MetaDataUtil.loadDataDictionary(ddUrl, false);
	}
	/**
	 * Renames every file in the folder matching six digits, a hyphen, four digits and "zip" (such
	 * as 123456-0930.zip) to backupDBName.zip. The result is that of the last rename tried, and
	 * false if no file matched. A folder that cannot be listed causes an exception, which is
	 * caught, and returns false.
	 */
	private static boolean renameFile(String folder, String backupDBName) { 
		boolean status = false;
		try{		
			File file = new File(folder);		
			String[] fileNames = file.list();
			String fileNamePattern = "^\\d{6}-\\d{4}.zip$";		
			for (String fileName : fileNames) {			
				if (Pattern.matches(fileNamePattern, fileName)) {		
					File backupFile = new File(folder, fileName);				
					File newFileName = new File(folder, backupDBName + ".zip");			
					status = backupFile.renameTo(newFileName);			
				}		
			}	
		}catch(Exception ex){	
			ex.printStackTrace();	
		}	
		return status;
	}

}
