/*
 * Heap-dump helpers: they write timestamped .hprof files through the HotSpotDiagnostic MXBean,
 * prune and compress old dumps, turn on HeapDumpOnOutOfMemoryError, and connect the low-memory
 * warning to its handler. A private helper rewrites a configuration file line by line after
 * backing it up.
 */
package com.calvodex.o365.server.performance.memory;

import com.calvodex.ads.startup.util.FileUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.performance.PerformanceUtil;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.management.MBeanServer;

public class MemoryUtil {

	public static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	/**
	 * Matches one or more runs of java_pid followed by digits, or heapdump followed by digits and
	 * hyphens. The getters below add the extension; for example, java_pid4321.hprof.gz matches the
	 * common pattern but not the .hprof-only one.
	 */
	public static String heapDumpRegex = "((java_pid\\d+)|(heapdump[\\d-]+))+";

	public static String generateHeapDump() {
		HeapDumpGenerator heapDumpGenerator = new HeapDumpGenerator();
		return heapDumpGenerator.generateHeapDump();
	}

	static class HeapDumpGenerator {
		public String generateHeapDump() {
			String fileName = getFileName();
			// live=true makes the dump hold only objects that are still reachable.
			this.dumpHeap(fileName, true);
			return fileName;
		}

		private void dumpHeap(String fileName, boolean live) {
			HotSpotDiagnosticMXBean hotspotMBean = getHotspotMBean();
			try {
				hotspotMBean.dumpHeap(fileName, live);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}

		private String getFileName() {
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();
			String strDate = sdfDate.format(now);
			// Removing whitespace and colons turns the yyyy-MM-dd HH:mm:ss pattern into
			// yyyy-MM-ddHHmmss, so two dumps in the same second get the same name. dumpsLocation
			// is prefixed without a separator being added.
			strDate = strDate.replaceAll("\\s+", "");
			strDate = strDate.replaceAll(":", "");
			return PerformanceUtil.dumpsLocation + "heapDump" + strDate + ".hprof";
		}
	}

	// This method returns the HotSpotDiagnostic MBean
	private static HotSpotDiagnosticMXBean getHotspotMBean() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// A new proxy is built on every call, and a checked exception from
			// newPlatformMXBeanProxy is wrapped the same way as in dumpHeap.
			HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
			return bean;
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	public static void cleanUpOldHeapDumps() {
		// Compression runs only when the deletion pass over .hprof and .hprof.gz files returns
		// true. The VM option below is set on every call and makes the JVM write a dump on
		// OutOfMemoryError.
		if (PerformanceUtil.deleteFilesBasedOnModifiedTime(getCommonHeapDumpRegex(), PerformanceUtil.dumpsLocation, PerformanceUtil.maxFileCount)) {
			PerformanceUtil.zipDumps(getHeapDumpFileRegex());
		}
		getHotspotMBean().setVMOption("HeapDumpOnOutOfMemoryError", "true");
	}

	public static String getHeapDumpFileRegex() {
		return heapDumpRegex + "\\.hprof$";
	}

	public static String getCommonHeapDumpRegex() {
		return heapDumpRegex + "\\.hprof(\\.gz)?";
	}

	public static void startMemoryListener() {
		// The instance is not stored, but the notification listener it registers refers to its
		// listener list, so the handler added next still receives threshold notifications.
		M365MemoryWarning M365mw = new M365MemoryWarning();
		M365mw.addListener(new M365LowMemoryHandling());
	}

	/**
	 * Returns true only after the whole file has been rewritten, and edits nothing unless the
	 * backup copy into server.home/backUp succeeded.
	 */
	private static boolean changeMemConfig(String processFileStr, String containsStr, String replaceStr) {
		boolean ret = false;
		boolean backUp = false;
		File processFile = new File(processFileStr);
		FileReader inputFileReader = null;
		String productHome = System.getProperty("server.home");
		String backUpDirStr = productHome + File.separator + "backUp";
		File backUpDir = new File(backUpDirStr);
		if (!backUpDir.exists()) {
			backUpDir.mkdir();
		}
		if (FileUtil.isEveryThingOk(backUpDir) && FileUtil.isEveryThingOk(processFile)) {
			if (FileUtil.copy(processFileStr, backUpDirStr)) {
				backUp = true;
			}
		}

		if (backUp) {
			if (FileUtil.isEveryThingOk(processFile)) {
				try {
					inputFileReader = new FileReader(processFile);
					BufferedReader bfre = new BufferedReader(inputFileReader);
					String Inline = null;
					String wholefile = "";
					while ((Inline = bfre.readLine()) != null) {
						// Each whole line containing containsStr is replaced by replaceStr. Every
						// line, the last included, is written back ending in \r\n, and an empty
						// file stays empty.
						if (Inline.contains(containsStr)) {
							Inline = replaceStr;
						}
						wholefile = wholefile + Inline + "\r\n";
					}
					inputFileReader.close();
					FileWriter outFileWriter = new FileWriter(processFile);
					outFileWriter.write(wholefile);
					outFileWriter.close();
					ret = true;
				} catch (Exception ex) {
					// On a read or write failure, the backed-up copy is copied back into the
					// original file's directory and false is returned.
					CommonConstants.logger.log(Level.INFO, "Exception while changing memory configuration",ex);
					CommonConstants.logger.log(Level.INFO, "Restoring the backup file:");
					String source = backUpDirStr + File.separator + processFile.getName();
					String dest = processFile.getParent();
					if (FileUtil.copy(source, dest)) {
						CommonConstants.logger.log(Level.INFO, "Successfully Restored the source file");
					}
				} finally {
					try {
						if (inputFileReader!= null) {
							inputFileReader.close();
						}
					} catch (Exception ex) {
						CommonConstants.logger.log(Level.INFO, "Exception while inputFileReader close()",ex);
					}
				}
			}
		}
		return ret;
	}

}
