/*
 * Runs an external program and reads its standard output, either directly or through
 * RunAsAdmin.exe under the directory named by the server.home system property. The overloads
 * differ in what they return: the first output line, all lines, all lines with the exit code, or
 * only the exit code. Each overload starts the process, reads standard output to the end, waits
 * for exit and then destroys the process. Exceptions are never thrown to the caller; they are
 * logged at INFO and the method returns its default value.
 */
package com.calvodex.ads.fw.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessUtil {

    /**
     * Shared by every method here; failures are logged under this name with an empty message.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

	public static String execute(String command){
		return execute(false, command);
	}
	
	/**
	 * Returns only the first line of output, or null when the process prints nothing or fails to
	 * start.
	 */
	public static String execute(Boolean runAsAdmin, String command){
		String message = null;
		try{
			ProcessBuilder process = null;
			if(runAsAdmin){
				File runAsAdminExe = new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"RunAsAdmin.exe");
				// When elevated, the command becomes an argument to RunAsAdmin.exe rather than the
				// program that is started.
				process = new ProcessBuilder(runAsAdminExe.getAbsolutePath(), command);
			}
			else{
				// ProcessBuilder does not split this string on spaces, so the whole text must name
				// one program; arguments need the params overload.
				process = new ProcessBuilder(command);
			}
			Process start = process.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(start.getInputStream()));
			message = reader.readLine();
			// Reads and discards the remaining lines. Reading to the end lets a child that writes
			// a lot finish instead of blocking on a full pipe before waitFor.
			while(message != null && reader.readLine() != null){}
			start.waitFor();
			start.destroy();
		}
		catch(Exception e){	
            out.log(Level.INFO, "", e);
		}
		return message;
	}
	
	public static String execute(String command, String params){
		return execute(false, command, params);
	}
	
	/**
	 * Same as the single-command form, but passes params as one argument; with runAsAdmin, a
	 * fourth argument "replace" is also passed to RunAsAdmin.exe.
	 */
	public static String execute(Boolean runAsAdmin, String command, String params){
		String message = null;
		try{
			ProcessBuilder process = null;
			if(runAsAdmin){
				File runAsAdminExe = new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"RunAsAdmin.exe");
				process = new ProcessBuilder(runAsAdminExe.getAbsolutePath(), command, params, "replace");
			}
			else{
				process = new ProcessBuilder(command, params);
			}
			Process start = process.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(start.getInputStream()));
			message = reader.readLine();
			while(message != null && reader.readLine() != null){}
			start.waitFor();
			start.destroy();
		}
		catch(Exception e){
            out.log(Level.INFO, "", e);
		}
		return message;
	}
	
	/**
	 * Returns every output line in order. It returns an empty list if nothing was read, and a
	 * partial list if reading fails partway.
	 */
	public static ArrayList<String> executeAndGetOutput(Boolean runAsAdmin, String command, String params){
        ArrayList<String> messages= new ArrayList();
		try{
			ProcessBuilder process = null;
			if(runAsAdmin){
				File runAsAdminExe = new File(System.getProperty("server.home")+File.separator+"bin"+File.separator+"RunAsAdmin.exe");
				process = new ProcessBuilder(runAsAdminExe.getAbsolutePath(), command, params, "replace");
			}
			else{
				process = new ProcessBuilder(command, params);
			}
			Process start = process.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(start.getInputStream()));
			String line = null;
			while((line = reader.readLine()) != null){
				messages.add(line);
			}			
			start.waitFor();
			start.destroy();
		}
		catch(Exception e){
            out.log(Level.INFO, "", e);
		}
		return messages;
	}

    /**
     * The raw map holds "messages" (the list of lines) and "exitCode" (an Integer) only if the
     * process ran to completion. On any exception it comes back empty, so callers must check for
     * the keys.
     */
    public static HashMap executeAndGetOutputAndExitCode(Boolean runAsAdmin, String command, String params) {
        HashMap resultMap = new HashMap();
        ArrayList<String> messages = new ArrayList<>();
        try {
            ProcessBuilder process = null;
            if (runAsAdmin) {
                File runAsAdminExe = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "RunAsAdmin.exe");
                process = new ProcessBuilder(runAsAdminExe.getAbsolutePath(), command, params, "replace");
            } else {
                process = new ProcessBuilder(command, params);
            }
            Process start = process.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(start.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                messages.add(line);
            }
            start.waitFor();
            resultMap.put("messages", messages);
            resultMap.put("exitCode", start.exitValue());
            start.destroy();
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return resultMap;
    }

    /**
     * The first array element is the program and the rest are its arguments. Output is not read.
     * If the process cannot be started or waited on, the result is -1, the same value a process
     * that exits with -1 would give.
     */
    public static int getExitCode(String[] cmdArray) {
        int exitCode = 0;
        try {
            Process start = Runtime.getRuntime().exec(cmdArray);
            start.waitFor();
            exitCode = start.exitValue();
            start.destroy();
        } catch (Exception e) {
            exitCode = -1;
            out.log(Level.INFO, "", e);
        }
        return exitCode;
    }
}
