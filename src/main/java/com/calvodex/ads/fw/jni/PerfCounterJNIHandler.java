/*
 * Java front end to a native performance-counter library: the static block loads it, private
 * native methods do the measuring, and public wrappers forward to them. Each result is a map from
 * string keys to doubles, and the native side decides which keys it holds. Per-process calls take
 * a path, a name and command-line options; the system-wide calls take no arguments.
 */
package com.calvodex.ads.fw.jni;

import java.util.HashMap;

public class PerfCounterJNIHandler {

	static {
		// Runs once at class initialisation, so every native method below depends on this library
		// being loaded before its first call; an Exception caught here is only printed.
		try {
			System.loadLibrary("CalvoDexADSPerfCounterJNI");
		} catch (Exception he) {
			he.printStackTrace();
		}
	}

	private native HashMap<String,Double> GetStats(String processPath, String processName , String cmdOptions);
	private native HashMap<String,Double> GetRAMStats(String processPath , String processName , String cmdOptions);
	private native HashMap<String,Double> GetCPUStats(String processPath, String processName , String cmdOptions);
	private native HashMap<String,Double> GetDiskReadStats(String processPath, String processName , String cmdOptions);
	private native HashMap<String,Double> GetDiskWriteStats(String processPath, String processName , String cmdOptions);

	private native HashMap<String,Double> GetSystemCPUStats();
	private native HashMap<String,Double> GetSystemRAMStats();


	/**
	 * The three arrays go to native code exactly as given; the native side decides how their
	 * entries are paired.
	 */
	private native HashMap<String,Double> GetAsyncCPUStats(String[] processesPath, String[] processesName , String[] cmdLineOptions);
	private native HashMap<String,Double> GetAsyncRAMStats(String[] processesPath, String[] processesName , String[] cmdLineOptions);

	/**
	 * Each wrapper creates a fresh instance and calls the native method on it rather than on this,
	 * so the native side sees a new object on every call and no Java state carries over between
	 * calls.
	 */
	public HashMap<String,Double> GetAllStats(String processPath, String processName , String cmdOptions) {
		return new PerfCounterJNIHandler().GetStats(processPath, processName, cmdOptions);
	}
	public HashMap<String,Double> GetProcessRAMUsage(String processPath, String processName , String cmdOptions) {
		return new PerfCounterJNIHandler().GetRAMStats(processPath, processName, cmdOptions);
	}

	public HashMap<String,Double> GetProcessCPUUsage(String processPath, String processName , String cmdOptions) {
		return new PerfCounterJNIHandler().GetCPUStats(processPath, processName, cmdOptions);
	}

	public HashMap<String,Double> GetDiskReadUsage(String processPath, String processName , String cmdOptions) {
		return new PerfCounterJNIHandler().GetDiskReadStats(processPath, processName, cmdOptions);
	}

	public HashMap<String,Double> GetDiskWriteUsage(String processPath, String processName , String cmdOptions) {
		return new PerfCounterJNIHandler().GetDiskWriteStats(processPath, processName, cmdOptions);
	}

	public HashMap<String,Double> GetSystemCPUUsage() {
		return new PerfCounterJNIHandler().GetSystemCPUStats();
	}

	public HashMap<String,Double> GetSystemRAMUsage() {
		return new PerfCounterJNIHandler().GetSystemRAMStats();
	}

	public HashMap<String,Double> GetAsyncCPUUsage(String[] processesPath, String[] processesName , String[] cmdLineOptions) {
		return new PerfCounterJNIHandler().GetAsyncCPUStats(processesPath, processesName, cmdLineOptions);
	}

	public HashMap<String,Double> GetAsyncRAMUsage(String[] processesPath, String[] processesName , String[] cmdLineOptions) {
		return new PerfCounterJNIHandler().GetAsyncRAMStats(processesPath, processesName, cmdLineOptions);
	}
}
