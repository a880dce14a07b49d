/*
 * Starts external programs through ProcessBuilder and returns what they print. They are started
 * either directly or through RunAsAdmin.exe in the server's bin folder, whose location comes from
 * the server.home system property. The variants differ in how much they return: only the first
 * output line, every output line, output and error lines with the exit code in a map or JSON
 * object, or only the exit code. Every variant catches its own exceptions and logs them at INFO,
 * so callers detect failure by a null message, an empty list, a missing key or an exit code of -1.
 * Two variants also feed answer lines to the program's standard input before reading its output.
 */
package com.calvodex.ads.fw.onpremise.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessUtil
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Runs the command directly, without the admin launcher.
	 */
	public static String execute( String command )
	{
		return execute( false, command );
	}
	
	/**
	 * runAsAdmin is unboxed, so a null value throws inside the try block; that exception is logged
	 * and null is returned.
	 */
	public static String execute( Boolean runAsAdmin, String command )
	{
		String message = null;
		try
		{
			ProcessBuilder process = null;
			if(runAsAdmin)
			{
				// The launcher path is built from server.home; for example, server.home set to
				// "home" gives home/bin/RunAsAdmin.exe, with the platform's separator.
				File runAsAdminExe = new File( System.getProperty("server.home")+File.separator+"bin"+File.separator+"RunAsAdmin.exe" );
				process = new ProcessBuilder( runAsAdminExe.getAbsolutePath(), command );
			}
			else
			{
				// A single-string ProcessBuilder treats the whole string as the program name, so
				// any spaces stay part of that name rather than splitting off arguments.
				process = new ProcessBuilder( command );
			}
			
			Process start = process.start();
			BufferedReader reader = new BufferedReader( new InputStreamReader( start.getInputStream() ) );
			// Only the first line of standard output is returned, and null comes back if the
			// process prints nothing.
			message = reader.readLine();
			// The rest of the output is read before waiting, so the process is not left blocked
			// on a full output pipe.
			while( message != null && reader.readLine() != null ){}
			start.waitFor();
			start.destroy();
		}
		catch(Exception e)
		{
			// A failure to start or read leaves message as null, or as the first line if that had
			// already been read.
			out.log( Level.INFO, "", e );
		}
		return message;
	}
	
	public static String execute( String command, String params )
	{
		return execute( false, command, params );
	}
	
	/**
	 * Same flow as the one-argument form, with params passed as a single argument to the program.
	 */
	public static String execute( Boolean runAsAdmin, String command, String params )
	{
		String message = null;
		try
		{
			ProcessBuilder process = null;
			if(runAsAdmin)
			{
				File runAsAdminExe = new File( System.getProperty("server.home")+File.separator+"bin"+File.separator+"RunAsAdmin.exe" );
				// Through the launcher, the program, its parameter string and the literal
				// "replace" become the launcher's arguments, in that order.
				process = new ProcessBuilder( runAsAdminExe.getAbsolutePath(), command, params, "replace" );
			}
			else
			{
				process = new ProcessBuilder( command, params );
			}
			
			Process start = process.start();
			BufferedReader reader = new BufferedReader( new InputStreamReader( start.getInputStream() ) );
			message = reader.readLine();
			while( message != null && reader.readLine() != null ){}
			start.waitFor();
			start.destroy();
		}
		catch(Exception e)
		{
			out.log( Level.INFO, "", e );
		}
		return message;
	}
	
	public static ArrayList<String> executeAndGetOutput( Boolean runAsAdmin, String command, String params )
	{
		// Stays empty when the program prints nothing or cannot be started.
		ArrayList messages = new ArrayList();
		try
		{
			ProcessBuilder process = null;
			if(runAsAdmin)
			{
				File runAsAdminExe = new File( System.getProperty("server.home")+File.separator+"bin"+File.separator+"RunAsAdmin.exe" );
				process = new ProcessBuilder( runAsAdminExe.getAbsolutePath(), command, params, "replace" );
			}
			else
			{
				process = new ProcessBuilder( command, params );
			}
			
			Process start = process.start();
			BufferedReader reader = new BufferedReader( new InputStreamReader( start.getInputStream() ) );
			String line = null;
			
			while( (line = reader.readLine()) != null)
			{
				messages.add( line );
			}
			// Waits for exit only after the output is read, so the child never blocks on a full pipe.
			start.waitFor();
			start.destroy();
		}
		catch(Exception e)
		{
			out.log( Level.INFO, "", e );
		}
		return messages;
	}
	
	/**
	 * Returns a map with the keys messages (output lines), errorMessage (error lines) and
	 * exitCode; a failure to run gives exitCode -1.
	 */
	public static HashMap executeAndGetOutputAndExitCode( Boolean runAsAdmin, String command, String params )
	{
		HashMap resultMap = new HashMap();
		ArrayList messages = new ArrayList();
		ArrayList errorMessage = new ArrayList();
		BufferedReader reader = null;
		try
		{
			ProcessBuilder process = null;
			if(runAsAdmin)
			{
				File runAsAdminExe = new File( System.getProperty("server.home")+File.separator+"bin"+File.separator+"RunAsAdmin.exe" );
				process = new ProcessBuilder( runAsAdminExe.getAbsolutePath(), command, params, "replace" );
			}
			else
			{
				process = new ProcessBuilder( command, params );
			}
			
			Process start = process.start();
			reader = new BufferedReader( new InputStreamReader( start.getInputStream() ) );
			String line = null;
			
			// Standard output is drained completely before standard error is read.
			while( (line = reader.readLine()) != null)
			{
				messages.add( line );
			}
			reader = new BufferedReader( new InputStreamReader( start.getErrorStream() ) );
			while( (line = reader.readLine()) != null)
			{
				errorMessage.add( line );
			}
			start.waitFor();
			
			resultMap.put("messages", messages);
			resultMap.put("errorMessage", errorMessage);
			// exitValue is stored autoboxed as an Integer, which is the type that
			// executeAdsfScriptFile casts it back to.
			resultMap.put("exitCode",start.exitValue());
			
			start.destroy();
		}
		catch(Exception e)
		{
			out.log( Level.INFO, "", e );
			// The exception's message, or a fixed resource key when the exception has none,
			// becomes the only added output line so callers have something to show.
			messages.add( e.getMessage() != null ? e.getMessage() : "ads.incident_workflow.error_code" );
			resultMap.put("messages", messages);
			resultMap.put("errorMessage", errorMessage);
			resultMap.put("exitCode", -1);
		}
		finally 
		{
			try
			{
				// reader holds the last stream opened, which is the error stream once reading
				// reaches it.
				if(reader!=null)
					reader.close();
			}
			catch(Exception err)
			{
				out.log( Level.INFO, "", err );
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Takes the program and its arguments as an array and never uses the admin launcher. Unlike
	 * the three-argument form, a failure here leaves the map empty, with no exitCode key.
	 */
	public static HashMap executeAndGetOutputAndExitCode(String[] command) {
        HashMap hashMap = new HashMap();
        ArrayList messages = new ArrayList();
        ArrayList errorMessage = new ArrayList();
        BufferedReader strread =null;
        Process p = null;
        try{
            ProcessBuilder pb = new ProcessBuilder(command);
            p = pb.start();
            String s = null;
            strread= new BufferedReader(new InputStreamReader(p.getInputStream()));
            while((s=strread.readLine())!=null) {
                messages.add(s);
            }
            
            strread = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while ((s = strread.readLine()) != null) {
                errorMessage.add(s);
            }
            p.waitFor();
            hashMap.put("messages", messages);
            hashMap.put("errorMessage", errorMessage);
            hashMap.put("exitCode", p.exitValue());
        }
        catch(Exception ex){
            out.log(java.util.logging.Level.INFO, "",ex);
        }
        finally{
            // The process is destroyed in finally so it is ended whether or not reading succeeded.
            if(p != null) {
                p.destroy();
            }
            com.calvodex.ads.fw.common.util.CommonUtil.closeSilently(strread);
        }
        return hashMap;
    }
	
	/**
	 * Reads none of the program's output; it waits for the program to exit and returns its exit
	 * code, or -1 if starting or waiting throws.
	 */
	public static int getExitCode( String [] cmdArray)
	{
		int exitCode = 0;
		try
		{
			Runtime runtime = Runtime.getRuntime();
		 	Process process = runtime.exec(cmdArray);
		 	process.waitFor();
		 	exitCode = process.exitValue();

			process.destroy();
		}
		catch (Exception e)
		{
			exitCode = -1;
			out.log(Level.INFO, "", e);
		}
		return exitCode;
	
	}

	/**
	 * Runs the command in the product's bin folder and waits for it: the first line of its output
	 * as message, the first line of its error output as errorMessage, and exitCode (-1 when it
	 * could not be run).
	 */
	public static org.json.JSONObject executeFromBin(java.util.List<String> commandList) {
		org.json.JSONObject dataObj = new org.json.JSONObject();
		try {
			ProcessBuilder pb = new ProcessBuilder();
			// The child's working directory is set to the bin folder under server.home, so
			// relative paths the command uses resolve there.
			pb.directory(new File(System.getProperty("server.home") + File.separator + "bin"));
			pb.command(commandList);
			Process p = pb.start();
			BufferedReader strread = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String message = strread.readLine();
			while (message != null && strread.readLine() != null) {}
			strread = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String errorMessage = strread.readLine();
			while (errorMessage != null && strread.readLine() != null) {}
			p.waitFor();
			dataObj.put("message", message);
			dataObj.put("errorMessage", errorMessage);
			dataObj.put("exitCode", p.exitValue());
			p.destroy();
		} catch (Exception ex) {
			out.log(Level.INFO, "", ex);
			// On failure only exitCode is set; message and errorMessage are absent rather than
			// null.
			dataObj.put("exitCode", -1);
		}
		return dataObj;
	}

	/**
	 * Builds the same two launch shapes that the older overloads create inline.
	 */
	private static ProcessBuilder getProcessBuilder(Boolean runAsAdmin, String command, String params)
	{
		if(runAsAdmin)
		{
			File runAsAdminExe = new File( System.getProperty("server.home")+File.separator+"bin"+File.separator+"RunAsAdmin.exe" );
			return new ProcessBuilder( runAsAdminExe.getAbsolutePath(), command, params, "replace" );
		}
		return new ProcessBuilder( command, params );
	}

	/** Writes each runtime input as one line to the process, then closes its input. */
	private static void writeRuntimeInputs(Process process, ArrayList<String> runtimeInputsArray) throws java.io.IOException
	{
		// A null list writes nothing and leaves the process's standard input open.
		if (runtimeInputsArray == null)
		{
			return;
		}
		// Closing the writer closes the process's standard input, which signals end of input. Each
		// line is flushed so the program can read it as soon as it is written.
		try (java.io.BufferedWriter writer = new java.io.BufferedWriter(new java.io.OutputStreamWriter(process.getOutputStream())))
		{
			for (String inputStr : runtimeInputsArray)
			{
				writer.write(inputStr);
				writer.newLine();
				writer.flush();
			}
		}
	}

	/**
	 * As executeAndGetOutput(runAsAdmin, command, params), answering the prompts of the command
	 * with the runtime inputs, one per line.
	 */
	public static ArrayList<String> executeAndGetOutput( Boolean runAsAdmin, String command, String params, ArrayList<String> runtimeInputsArray )
	{
		ArrayList<String> messages = new ArrayList<String>();
		try
		{
			Process start = getProcessBuilder(runAsAdmin, command, params).start();
			// All answers are written and standard input is closed before any output is read.
			writeRuntimeInputs(start, runtimeInputsArray);
			try (BufferedReader reader = new BufferedReader( new InputStreamReader( start.getInputStream() ) ))
			{
				String line = null;
				while( (line = reader.readLine()) != null)
				{
					messages.add( line );
				}
			}
			start.waitFor();
			start.destroy();
		}
		catch(Exception e)
		{
			out.log( Level.INFO, "", e );
		}
		return messages;
	}

	/**
	 * As executeAndGetOutputAndExitCode(runAsAdmin, command, params), answering the prompts of the
	 * command with the runtime inputs, one per line.
	 */
	public static HashMap executeAndGetOutputAndExitCode( Boolean runAsAdmin, String command, String params, ArrayList<String> runtimeInputsArray )
	{
		HashMap resultMap = new HashMap();
		ArrayList messages = new ArrayList();
		ArrayList errorMessage = new ArrayList();
		try
		{
			// The answers are sent first, exactly as in the list-returning variant.
			Process start = getProcessBuilder(runAsAdmin, command, params).start();
			writeRuntimeInputs(start, runtimeInputsArray);
			String line = null;
			try (BufferedReader reader = new BufferedReader( new InputStreamReader( start.getInputStream() ) ))
			{
				while( (line = reader.readLine()) != null)
				{
					messages.add( line );
				}
			}
			// Error output is read only after standard output has reached its end.
			try (BufferedReader reader = new BufferedReader( new InputStreamReader( start.getErrorStream() ) ))
			{
				while( (line = reader.readLine()) != null)
				{
					errorMessage.add( line );
				}
			}
			start.waitFor();
			resultMap.put("messages", messages);
			resultMap.put("errorMessage", errorMessage);
			resultMap.put("exitCode", start.exitValue());
			start.destroy();
		}
		catch(Exception e)
		{
			out.log( Level.INFO, "", e );
			messages.add( e.getMessage() != null ? e.getMessage() : "ads.incident_workflow.error_code" );
			resultMap.put("messages", messages);
			resultMap.put("errorMessage", errorMessage);
			// Failure results use the same keys as success, with exitCode -1, so callers can read
			// every key without checking for missing ones.
			resultMap.put("exitCode", -1);
		}
		return resultMap;
	}

	/**
	 * Runs a script of bin/adsf with one parameter; with getExitCodeStatus it waits and logs whether
	 * it succeeded (exit code 0).
	 */
	public static void executeAdsfScriptFile(String cmd, String param, boolean getExitCodeStatus)
	{
		try
		{
			// Scripts live in bin/adsf under server.home; cmd is the script's file name there.
			File filePath = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "adsf" + File.separator + cmd);
			if(!getExitCodeStatus)
			{
				// Without status checking, only the first output line is read and it is discarded.
				execute(false, filePath.getAbsolutePath(), param);
			}
			else
			{
				HashMap result = executeAndGetOutputAndExitCode(false, filePath.getAbsolutePath(), param);
				Integer exitCode = (Integer) result.get("exitCode");
				// Success means an exit code of 0; the outcome is only logged, never returned to
				// the caller.
				out.log(Level.INFO, "cmd Execution Status : " + (exitCode != null && exitCode == 0 ? "Success" : "Failed"));
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
