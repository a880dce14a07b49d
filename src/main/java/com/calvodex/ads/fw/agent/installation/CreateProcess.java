/*
 * Runs one command line on its own thread through "cmd /C" and records its output, error text and
 * exit code. createAndRunProcess rewrites the arguments: user/password pairs and "-u"/"-p" flags
 * are reshaped, every argument after the executable is passed as an environment-variable
 * reference, and a password, if one was found, is written to the process's stdin. Two readers then
 * poll stdout and stderr into separate buffers until the process exits or the timeout kills it.
 * Callers start the thread, wait for finished or join it, and then read getOutputStream,
 * getErrorStream and getProcessStatus.
 */
package com.calvodex.ads.fw.agent.installation;

import com.calvodex.ads.fw.agent.installation.executors.PAExeImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CreateProcess extends Thread {
	
	/**
	 * Set to true after createAndRunProcess returns, whether the command succeeded or not.
	 */
	public boolean finished = false;
	private String cmdsArray[];
	/**
	 * Timeout of 120000 ms, or two minutes, measured from the moment each stream reader starts.
	 */
	private long timeOut = 120000;
	public boolean exitOnTimeout = true;
	/**
	 * When true, stderr is merged into stdout, so the error reader sees no data.
	 */
	public Boolean redirectErrorStream = false;
	private int processStatus;
	/**
	 * Appended after every recorded line; reading lines "a" and "b" gives "a.b.".
	 */
	private String bufferSeparator = ".";
	private StringBuffer outputStrBuffer = new StringBuffer();
	private StringBuffer errorStrBuffer = new StringBuffer();
	
	public CreateProcess(String command[]) {
		// The thread name joins the first two elements, so the array needs at least two entries or
		// this throws ArrayIndexOutOfBoundsException.
		super(command[0]+command[1]);
		this.cmdsArray = command;
	}
	@Override
	public void run() {
		createAndRunProcess();
		finished = true;
	}
	
	private void createAndRunProcess() {
		try {
			final Map<String, String> env = new HashMap<String, String>();
			String envName;
			int counter = 0;
			String password = "";
			final ArrayList<String> modArr = new ArrayList<String>();
			modArr.add("cmd");
			modArr.add("/C");
			modArr.add(cmdsArray[0]);
			String[] commands = cmdsArray;
			int commandCount = commands.length;
			boolean isRemoteExec = commands[0].contains(PAExeImpl.getExecutorExeName());
			for(int i=0; i<commandCount; i++) {
				String command = commands[i];
				// Example: "/user:admin###pw" becomes the argument /user:"admin", and "pw" is kept
				// as the password to write to stdin instead of passing it on the command line.
				if(command.contains("/user:") && command.contains("###")){
					String[] split = command.split("###");
					command = split[0];
					String username = "\""+command.substring(6)+"\"";
					command = "/user:"+username;
					password = split[1];
				}else if(isRemoteExec && command.equals("-u")){
					i++;
					command = "-u \""+commands[i]+"\"";
				}else if(isRemoteExec && password.isEmpty() && command.equals("-p")){
					i++;
					password = commands[i];
					continue;
				}
				// Arguments after the executable are passed through environment variables
				if (counter != 0) {
					envName = "ZDSync_" + counter;
					env.put(envName, command);
					modArr.add("%" + envName + "%");
				}
				counter++;
			}
			String[] cmdArr = new String[modArr.size()];
			cmdArr = modArr.<String>toArray(cmdArr);
			final ProcessBuilder pb = new ProcessBuilder(cmdArr);
			pb.redirectErrorStream(redirectErrorStream.booleanValue());
			final Map<String, String> pbEnv = pb.environment();
			pbEnv.putAll(env);
			final Process proc = pb.start();
			// stdin is closed in both branches, so a process that reads input gets the password,
			// or one empty line, and then end of stream.
			if(!password.isEmpty()){
				BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
				bw.write(password);
				bw.flush();
				bw.close();
			}else{
				try{
					BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
					bw.newLine();
					bw.flush();
					bw.close();	
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// stderr is drained on a second thread while this thread drains stdout, so neither
			// pipe can fill up and stall the process. The join makes sure both buffers are
			// complete before the exit code is read.
			final Thread errThread = new Thread() {
				@Override
				public void run() {
					try {
						getStream("ErrorStream", proc);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			errThread.start();
			getStream("OutputStream", proc);
			errThread.join();
			// Stays 0 if anything above throws.
			processStatus = proc.waitFor();
		}
		catch(Exception e) {
			e.printStackTrace();
			setBuffer("ErrorStream", "The specified command could not be executed");
		}
	}
	
	/**
	 * Polls with ready() instead of blocking on readLine, so the timeout can be checked between
	 * lines. The loop ends when no data is ready and the process has exited, or when stopProcess
	 * fires.
	 */
	private void getStream(final String bufferName, final Process proc) throws Exception {
		String bufferValue = null;
		final long initialTime = System.currentTimeMillis();
		// The reader's charset name comes from the product parameter OS_BUILD_ALGORITHM.
		final String osAlgorithm = CommonUtil.getProductParamValue("OS_BUILD_ALGORITHM", "UTF-8");
		final InputStream inpStr = bufferName.equals("OutputStream") ? proc.getInputStream() : proc.getErrorStream();
		BufferedReader reader=new BufferedReader(new InputStreamReader(inpStr, osAlgorithm));
		try {
			while(true) {
				if(reader.ready()) {
					bufferValue = reader.readLine();
					setBuffer(bufferName, bufferValue);
					if(stopProcess(proc, initialTime)) {
						break;
					}
				}
				else {
					try {
						// exitValue throws IllegalThreadStateException while the process is
						// running; a normal return means it has exited, which ends the loop.
						proc.exitValue();
						break;
					}
					catch(IllegalThreadStateException itse) {
						// Process still running; wait and poll again
						try {
							Thread.sleep(100l);
							if(stopProcess(proc, initialTime)) {
								break;
							}
						}
						catch(final InterruptedException exc) {
						}
					}
				}
			}
		}
		catch (IOException ie) {
			setBuffer(bufferName, "Error running command: "+ie);
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
	
	private void setBuffer(final String bufferName, final String bufferValue) {
		if(bufferName.equals("OutputStream")) {
			// Each reader writes only its own buffer, but stopProcess writes to the error buffer
			// from either thread.
			outputStrBuffer = outputStrBuffer.append(bufferValue).append(bufferSeparator);
		}
		else {
			errorStrBuffer = errorStrBuffer.append(bufferValue).append(bufferSeparator);
		}
	}
	
	private String getBuffer(String bufferName) {
		return bufferName.equals("OutputStream") ? outputStrBuffer.toString() : errorStrBuffer.toString();
	}
	
	public String getOutputStream() {
		return getBuffer("OutputStream");
	}
	
	public String getErrorStream() {
		return getBuffer("ErrorStream");
	}
	
	private boolean stopProcess(final Process proc, final long initialTime) {
		// Both readers call this, so after a timeout "timeExceeds" can appear twice in the error
		// buffer. destroy ends the process, and the readers then exit through the exitValue check.
		if(exitOnTimeout && (System.currentTimeMillis() - initialTime) > timeOut) {
			setBuffer("ErrorStream", "timeExceeds");
			proc.destroy();
			return true;
		}
		return false;
	}
	
	/**
	 * The Boolean is unboxed, so passing null throws NullPointerException.
	 */
	public void setExitOnTimeout(Boolean value) {
		exitOnTimeout = value;
	}
	
	public void setRedirectErrorStream(Boolean value) {
		redirectErrorStream = value;
	}
	
	public void setBufferSeparator(String separator) {
		bufferSeparator = separator;
	}
	
	public int getProcessStatus() {
		return processStatus;
	}
}
