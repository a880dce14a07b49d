/*
 * Command-line launcher: takes the server home as the parent of the working directory, redirects
 * all console output to a dated log file and dispatches on the first argument to a backup, restore
 * or patch install. The JVM exits afterwards whatever the outcome.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.mfw.ConsoleOut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class RoboUpdateProcess {

	public static void main(String[] args) {
		String homeDir = System.getProperty("user.dir");
		// Cuts at the last backslash, so a working directory of C:\App\bin gives C:\App. A path
		// with no backslash makes substring throw before the try.
		int m = homeDir.lastIndexOf("\\");
		homeDir = homeDir.substring(0, m);
		System.setProperty("server.home", homeDir);

		// backUpDir is appended directly, so it must start with a separator; if it is unset, the
		// text "null" is appended.
		String folder = homeDir + System.getProperty("backUpDir");
		try {
			Date today = Calendar.getInstance().getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
			String datenewformat = formatter.format(today);
			String logFileName = "/logs/backuplog-" + datenewformat + ".txt";
			String logFile = homeDir + logFileName;
			initLog(logFile);
			// Commands match case-insensitively, and an unknown one does nothing. Missing
			// arguments throw ArrayIndexOutOfBoundsException, which is printed to the log.
			if (args[0].equalsIgnoreCase("BACKUPDB")) {
				DisasterHandler.changeFNIfExists(folder, args[1]);
				DisasterHandler.backupDB(folder, args[1]);
			} else if (args[0].equalsIgnoreCase("RESTOREDB")) {
				// RESTOREDB expects the backup name without the .zip extension.
				String fileName = folder + "\\" + args[1] + ".zip";
				ConsoleOut.println("fileName" + fileName);
				DisasterHandler.restoreDB(fileName);
			} else if (args[0].equalsIgnoreCase("INSTALLPATCH")) {
				// args 1 to 3 are the version, build number and patch file name; doAction calls
				// System.exit itself.
				UpdatePatch.doAction(args[1], args[2], args[3]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	public static void initLog(String logFileNameWithAbsolutePath) {
		try {
			File file = new File(logFileNameWithAbsolutePath);
			// The directory part is taken up to the last forward slash and created if needed.
			String logDir = logFileNameWithAbsolutePath.lastIndexOf("/") > 0
					? logFileNameWithAbsolutePath.substring(0, logFileNameWithAbsolutePath.lastIndexOf("/")) : null;
			if (logDir != null) {
				File dir = new File(logDir);
				dir.mkdirs();
			}
			// Opens in append mode with autoflush, and both out and err go to the same stream, so
			// later printStackTrace output also lands in the log.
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
