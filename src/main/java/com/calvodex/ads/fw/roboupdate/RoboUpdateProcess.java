/*
 * Runs as a standalone command-line process for database backup and restore. It assumes the
 * working directory sits one level below the server home, derives that home from it, and sets the
 * server.home and db.home properties. It then sends all console output to a dated log file and
 * acts on args[0]. The process always exits with status 0, including after a failure.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.mfw.ConsoleOut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class RoboUpdateProcess{
	
	public static void main(String[] args){
	
	
		String homeDir = System.getProperty("user.dir");
		// With user.dir "C:\ADS\bin", homeDir becomes "C:\ADS". With no backslash, lastIndexOf
		// returns -1 and substring throws before the try.
		int m = homeDir.lastIndexOf("\\");
		homeDir = homeDir.substring(0, m);
		System.setProperty("server.home",homeDir);
		System.setProperty("db.home", homeDir+ "\\mysql");
		String folder = homeDir+"\\patch\\RoboUpdateManager\\Backup"; 
		
		
		try{
			
			Date today = Calendar.getInstance().getTime();					
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
			// Six digits, two each for year, month and day, give one log file per day; initLog
			// appends to it across runs.
			String datenewformat = formatter.format(today);					
			String logFileName="/logs/backuplog-"+datenewformat+".txt";
			String logFile=homeDir+logFileName;	
			RoboUpdateProcess.initLog(logFile);
			
			// Missing arguments throw ArrayIndexOutOfBoundsException, which is printed to the log,
			// and the process still exits 0.
			if(args[0].equalsIgnoreCase("BACKUPDB"))
			{
				DisasterHandler.changeFNIfExists(folder, args[1]);
				DisasterHandler.backupDB(folder,args[1]);
			}
			else if(args[0].equalsIgnoreCase("RESTOREDB"))
			{
				// args[1] is the backup name without its .zip extension, resolved inside the
				// Backup folder.
				String fileName = folder+ "\\"+ args[1] +".zip";
				ConsoleOut.println("fileName"+fileName);
				DisasterHandler.restoreDB(fileName);
			}
			
			else if(args[0].equalsIgnoreCase("INSTALLPATCH"))
			{
				ConsoleOut.println("PATCHAPPLIED");
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}	  
	    System.exit(0);
	}
	
	public static void initLog(String logFileNameWithAbsolutePath) {
		try {
			File file = new File(logFileNameWithAbsolutePath);
			// The directory is everything before the last '/', which gives homeDir plus "/logs"
			// for the path built in main.
			String logDir = (logFileNameWithAbsolutePath.lastIndexOf("/") > 0) ? (logFileNameWithAbsolutePath.substring(0, logFileNameWithAbsolutePath.lastIndexOf("/"))) : (null);
			if (logDir != null) {
				File dir = new File(logDir);
				dir.mkdirs();
			}
			// Append mode keeps earlier runs of the same day, and autoflush writes each line at
			// once. Stderr is redirected too, so stack traces land in the same file.
			PrintStream logOut = new PrintStream(new FileOutputStream(file, true), true);
			System.setOut(logOut);
			System.setErr(logOut);
			ConsoleOut.println("\n\n");
			ConsoleOut.println("===========================================================================");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
