/*
 * Launches external programs through ProcessBuilder or Runtime.exec and returns their output in
 * several shapes: the first stdout line, all stdout lines, a map or JSON object with stdout,
 * stderr and exit code, or the exit code alone. Several variants can prefix the command with
 * RunAsAdmin.exe from the server.home bin directory, and some feed lines to the child's standard
 * input first. Each method starts the process, reads its streams and waits for it, in an order
 * that varies by method. Failures are logged and turned into null, empty or -1 results rather than
 * thrown. The adsf script helpers at the end build a path under bin/adsf and reuse the
 * two-argument variants.
 */
package com.calvodex.ads.fw.onpremise.util;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProcessUtil {
    /**
     * Every caught exception is logged here at INFO, except in executeAdsfScriptFile, which logs
     * at SEVERE.
     */
    private static Logger out = Logger.getLogger("ADSLogger");
    
    /**
     * The whole string is treated as one program path, because ProcessBuilder does not split it on
     * spaces.
     */
    public static String execute(String command) {
		return execute(false, command);
    }
	
	/**
	 * Returns only the first line the child writes to standard output, or null when it writes
	 * nothing or anything throws; a null runAsAdmin fails on unboxing and likewise yields null
	 * after logging.
	 */
	public static String execute(Boolean runAsAdmin, String command) {
        String message = null;
        try{
            ProcessBuilder process = null;
           if(runAsAdmin){
               // The elevated path is server.home/bin/RunAsAdmin.exe, and the command is passed to
               // it as its single argument.
               File runAsAdminExe = new File(System.getProperty("server.home")
                       +File.separator+"bin"
                       +File.separator+"RunAsAdmin.exe");
               process = new ProcessBuilder(runAsAdminExe.getAbsolutePath(), command);
           }else{
               process = new ProcessBuilder(command);
           }
            Process p = process.start();
            BufferedReader strread= new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The line is read before waitFor, so it is taken as soon as the child emits it; the
            // rest of stdout is not consumed.
            message=strread.readLine();
            p.waitFor();
            p.destroy();
        }
        catch(Exception ex){ out.log(java.util.logging.Level.INFO, "",ex); }
        return message;
    }
	
	public static String execute(String command, String params) {
        return execute(false, command, params);
    }
	
	/**
	 * Same as the single-command form but with one extra argument; params stays one argument even
	 * if it contains spaces.
	 */
	public static String execute(Boolean runAsAdmin, String command, String params) {
        String message = null;
        try{
            ProcessBuilder process = null;
           if(runAsAdmin){
               File runAsAdminExe = new File(System.getProperty("server.home")
                       +File.separator+"bin"
                       +File.separator+"RunAsAdmin.exe");
               // Under elevation the launcher receives the command, params and a literal
               // "replace", in that order.
               process = new ProcessBuilder(runAsAdminExe.getAbsolutePath(), command, params, "replace");
           }else{
               process = new ProcessBuilder(command, params);
           }
            Process p = process.start();
            BufferedReader strread= new BufferedReader(new InputStreamReader(p.getInputStream()));
            message=strread.readLine();
            p.waitFor();
            p.destroy();
        }
        catch(Exception ex){ out.log(java.util.logging.Level.INFO, "",ex); }
        return message;
    }
	
	/**
	 * Runs commandList, program first, with server.home/bin as the working directory, and returns
	 * the first stdout line, the first stderr line and the exit code.
	 */
	public static JSONObject executeFromBin(List<String> commandList) {
        JSONObject dataObj = new JSONObject();
        try{
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(new File(System.getProperty("server.home")
                    +File.separator+"bin"));
            pb.command(commandList);
            Process p = pb.start();
            BufferedReader strread= new BufferedReader(new InputStreamReader(p.getInputStream()));
            String message = strread.readLine();
            strread= new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // Stderr is read only after the first stdout line arrives, and only its first line is
            // kept.
            String errorMessage = null; errorMessage = strread.readLine();
            p.waitFor();
            // With org.json, putting a null value drops the key, so a stream with no output leaves
            // message or errorMessage absent rather than null.
            dataObj.put("message", message);
            dataObj.put("errorMessage", errorMessage);
            dataObj.put("exitCode", p.exitValue());
            p.destroy();
        }
        catch(Exception ex){
            out.log(java.util.logging.Level.INFO, "", ex);
            // On any exception the object carries exitCode -1, so callers can test that key alone.
            dataObj.put("exitCode", -1);
		}
        return dataObj;
    }
	
	/**
	 * Optionally feeds runtimeInputsArray to standard input, waits for exit, then collects every
	 * stdout line; the list is empty when the process fails to start.
	 */
	public static ArrayList<String> executeAndGetOutput(Boolean runAsAdmin, String command, String params, ArrayList<String> runtimeInputsArray) {
        ArrayList messages = new ArrayList();
        String message = null;
        BufferedWriter writer = null;
        BufferedReader strread = null;
        try{
            ProcessBuilder process = null;
           if(runAsAdmin){
               File runAsAdminExe = new File(System.getProperty("server.home")
                       +File.separator+"bin"
                       +File.separator+"RunAsAdmin.exe");
               process = new ProcessBuilder(runAsAdminExe.getAbsolutePath(), command, params, "replace");
           }else{
               process = new ProcessBuilder(command, params);
           }
            Process p = process.start();
            
            // Each input is written with a line separator and flushed at once; closing the writer
            // afterwards signals end of input to the child, which may wait for it before exiting.
            if (runtimeInputsArray != null) {
                writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                for(String inputStr : runtimeInputsArray) {
                    writer.write(inputStr);
                    writer.newLine();
                    writer.flush();
                }
            writer.close();
            }
            p.waitFor();
            
            // Stdout is read only after the child has exited; stderr is not read here.
            strread= new BufferedReader(new InputStreamReader(p.getInputStream()));
            while((message=strread.readLine())!=null) {
                messages.add(message);
                }
            p.destroy();
        }
        catch(Exception ex){
               out.log(java.util.logging.Level.INFO, "",ex); 
        }
        finally {
                // writer may already have been closed in the try block; closing a BufferedWriter
                // again has no effect.
                try {
                    if(strread != null) {
                        strread.close();
                    }
                    if(writer!=null) {
                        writer.close();
                    }
                } catch(Exception ex) {
                    out.log(java.util.logging.Level.INFO, "",ex);
                }
            }
        return messages;
    }

	
	/**
	 * Convenience form with no standard-input lines.
	 */
	public static ArrayList<String> executeAndGetOutput(Boolean runAsAdmin, String command, String params) {
        return executeAndGetOutput(runAsAdmin, command, params,null);
    }
	
	public static HashMap executeAndGetOutputAndExitCode(Boolean runAsAdmin, String command, String params) {
        return executeAndGetOutputAndExitCode(runAsAdmin, command, params,null); 
        }
	
	/**
	 * Returns a raw HashMap with "messages" (stdout lines), "errorMessage" (stderr lines) and
	 * "exitCode" (Integer); all three keys are set on both success and failure.
	 */
	public static HashMap executeAndGetOutputAndExitCode(Boolean runAsAdmin, String command, String params, ArrayList<String> runtimeInputsArray) {
        HashMap hashMap = new HashMap();
        ArrayList messages = new ArrayList();
        ArrayList errorMessage = new ArrayList();
        String message = null;
        BufferedReader strread=null;
        BufferedWriter writer = null;
        try{
            ProcessBuilder process = null;
           if(runAsAdmin){
               File runAsAdminExe = new File(System.getProperty("server.home")
                       +File.separator+"bin"
                       +File.separator+"RunAsAdmin.exe");
               process = new ProcessBuilder(runAsAdminExe.getAbsolutePath(), command, params, "replace");
           }else{
               process = new ProcessBuilder(command, params);
           }
            Process p = process.start();
            
           if (runtimeInputsArray != null) {
               writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                for(String inputStr : runtimeInputsArray) {
                    writer.write(inputStr);
                    writer.newLine();
                    writer.flush();
                }
            writer.close();
           }
            p.waitFor();
            
            strread= new BufferedReader(new InputStreamReader(p.getInputStream()));
            while((message=strread.readLine())!=null) {
                messages.add(message);
            }
            
            // Stderr is drained after stdout, both after the child has exited.
            strread= new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while((message=strread.readLine())!=null) {
                errorMessage.add(message);
            }
            
            hashMap.put("messages", messages);
            hashMap.put("errorMessage", errorMessage);
            hashMap.put("exitCode", p.exitValue());
            p.destroy();
        }
        catch(Exception ex){
            out.log(java.util.logging.Level.INFO, "",ex);
            // On failure the exception text, or the fixed string shown when that text is null, is
            // appended to messages and exitCode becomes -1; a missing executable, for instance,
            // yields its IOException message and -1.
            messages.add( ex.getMessage()!=null?ex.getMessage():"ads.incident_workflow.error_code");
            hashMap.put("messages", messages);
            hashMap.put("errorMessage", errorMessage);
            hashMap.put("exitCode", -1);
        }
        finally {
                try {
                    if(strread!=null){
                        strread.close();
                    }
                    if(writer!=null){
                    writer.close();
                    }
                } catch(Exception ex) {
                    out.log(java.util.logging.Level.INFO, "",ex);
                }
            }
        return hashMap;
    }
	
	/**
	 * Takes the full argv, waits first and then reads stdout and stderr fully; if anything throws,
	 * the map comes back empty, so a lookup of exitCode gives null.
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
            p.waitFor();
            String s = null;
            strread= new BufferedReader(new InputStreamReader(p.getInputStream()));
            while((s=strread.readLine())!=null) {
                messages.add(s);
            }
            
            strread = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while ((s = strread.readLine()) != null) {
                errorMessage.add(s);
            }
            hashMap.put("messages", messages);
            hashMap.put("errorMessage", errorMessage);
            hashMap.put("exitCode", p.exitValue());
        }
        catch(Exception ex){
            out.log(java.util.logging.Level.INFO, "",ex);
        }
        finally{
            // Done in finally so the process is destroyed on success and failure alike.
            if(p != null) {
                p.destroy();
            }
            CommonUtil.closeSilently(strread);
        }
        return hashMap;
    }
	
	/**
	 * Here params is the whole command line as a list, program first, unlike the overloads where
	 * params is a single argument; otherwise this matches the unelevated variant.
	 */
	public static ArrayList<String> executeAndGetOutput(ArrayList<String> params, ArrayList<String> runtimeInputsArray) {
        ArrayList messages = new ArrayList();
        String message = null;
        BufferedWriter writer = null;
        BufferedReader strread = null;
        try{
            ProcessBuilder process = new ProcessBuilder(params);
            Process p = process.start();
            
            if (runtimeInputsArray != null) {
                writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                for(String inputStr : runtimeInputsArray) {
                    writer.write(inputStr);
                    writer.newLine();
                    writer.flush();
                }
            writer.close();
            }
            p.waitFor();
            
            strread= new BufferedReader(new InputStreamReader(p.getInputStream()));
            while((message=strread.readLine())!=null)
                messages.add(message);
            p.destroy();
        }
        catch(Exception ex){
               out.log(java.util.logging.Level.INFO, "",ex); 
        }
        finally {
                try {
                    if(strread != null) {
                        strread.close();
                    }
                    if(writer!=null) {
                        writer.close();
                    }
                } catch(Exception ex) {
                    out.log(java.util.logging.Level.INFO, "",ex);
                }
            }
        return messages;
    }
	
	
    /**
     * Ignores the child's output and returns its exit status, or -1 if starting or waiting throws;
     * a child ending with status 3 returns 3.
     */
    public static int getExitCode(String[] cmdArray){
        int result = 0;
        try{
            Runtime runtime = Runtime.getRuntime();
            Process p = runtime.exec(cmdArray);
            p.waitFor();
            result=p.exitValue();
            p.destroy();
        }
        catch(Exception ex){
            result=-1;
            out.log(java.util.logging.Level.INFO, "",ex);
        }
        return result;
    }
    
    
    /**
     * Forwards unchanged to executeAdsfScriptFile.
     */
    public static void executeAdsfBatFile(String cmd, String param, boolean getExitCodeStatus){
                executeAdsfScriptFile(cmd,param,getExitCodeStatus);
    }
      /**
       * Runs the script named cmd from server.home/bin/adsf with param as its one argument, never
       * elevated; with getExitCodeStatus false the output is discarded and nothing is logged on
       * success.
       */
      public static void executeAdsfScriptFile(String cmd, String param, boolean getExitCodeStatus){
        try{
           
            String exitCodeValue = "Failed";
            File filePath = new File(System.getProperty("server.home")
                    +File.separator+"bin"
                    +File.separator+"adsf"
                    +File.separator + cmd);
            if(!getExitCodeStatus) {
                ProcessUtil.execute(false, filePath.getAbsolutePath(), param);
            }else {
                HashMap result = ProcessUtil.executeAndGetOutputAndExitCode(false, filePath.getAbsolutePath(), param);
                // exitCode is always present because the four-argument variant sets -1 on failure,
                // so unboxing cannot hit null; 0 logs Success, while -1 or any other code such as
                // 2 leaves Failed.
                Integer exitCode = (Integer)result.get("exitCode");
                if(exitCode == 0){
                    exitCodeValue = "Success";
                }
                out.log(java.util.logging.Level.INFO, "cmd Execution Status : " +exitCodeValue);
            }
        }catch (Exception e) {
            out.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
        }
    }
}
