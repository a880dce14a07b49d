/*
 * Upgrades the bundled Java runtime during a patch update. migrateJRE compares the running version
 * with "expected_version". Only when the running version is older does it extract the zip for the
 * JVM's bit width into "jre_new" under the product home, flatten it, expand packed jars and
 * rebuild the shared class archive, and then delete both zips. The static version fields are
 * written by migrateJRE before isJREUpdated reads them. updateWrapper separately appends wrapper
 * settings that run a batch file before each JVM launch.
 */
package com.calvodex.ads.fw.patchupdate;

import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class JREUpdater
{
	/**
	 * Property keys read from the Properties passed to migrateJRE.
	 */
	public static final String EXPECTED_VERSION = "expected_version";
	public static final String ZIP_PATH_64 = "ZIP_PATH_64";
	public static final String ZIP_PATH_32 = "ZIP_PATH_32";
	public static final String COPY_SMARTCARD_CACERTS = "COPY_SMARTCARD_CACERTS";
	/**
	 * Resolved once when the class loads, so every path below is rooted in the same directory.
	 */
	private static String productHome = UpdateUtil.getProductHome();
	private static String expectedVersion;
	private static String existingVersion;
	static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Uses the built-in limits from getZipSanitizerRule.
	 */
	public static void migrateJRE(Properties prop) throws Exception
	{
		ZipSanitizerRule rule = getZipSanitizerRule();
		migrateJRE(prop, rule);
	}

	public static void migrateJRE(Properties prop, ZipSanitizerRule rule) throws Exception
	{
		try
		{
			out.log(Level.INFO, "migrateJRE :: JRE Validation");
			existingVersion = System.getProperty("java.version");
			out.log(Level.INFO, "Existing JRE version : {0}", new Object[]{existingVersion});
			// Without "expected_version" the expected version equals the running one, so
			// isJREUpdated returns true and no extraction happens.
			expectedVersion = prop.getProperty("expected_version", existingVersion);
			out.log(Level.INFO, "Expected JRE version : {0}", new Object[]{expectedVersion});
			if(!isJREUpdated(existingVersion))
			{
				// Only the value "64" selects the 64-bit zip; any other value picks the 32-bit
				// one.
				String processorArchitecture = System.getProperty("sun.arch.data.model");
				if(processorArchitecture.equals("64"))
				{
					String path = prop.getProperty("ZIP_PATH_64", new StringBuilder().append(productHome).append(File.separator).append("jre_64.zip").toString());
					unzipJREFolder(path, rule);
					out.log(Level.INFO, "Unzipped jre_64.zip into jre_new folder");
				}
				else
				{
					String path = prop.getProperty("ZIP_PATH_32", new StringBuilder().append(productHome).append(File.separator).append("jre_32.zip").toString());
					unzipJREFolder(path, rule);
					out.log(Level.INFO, "Unzipped jre_32.zip into jre_new folder");
				}
				unpackJREFiles();
				JSONArray folders = new JSONArray();
				// Both zip paths are deleted, whichever was used. This is reached only after
				// unpacking succeeds, because unpackJREFiles rethrows its errors.
				folders.put(prop.getProperty("ZIP_PATH_32", new StringBuilder().append(productHome).append(File.separator).append("jre_32.zip").toString()));
				folders.put(prop.getProperty("ZIP_PATH_64", new StringBuilder().append(productHome).append(File.separator).append("jre_64.zip").toString()));
				UpdateUtil.deleteFiles(folders);
			}
			// Runs whether or not an upgrade happened this time, copying into "jre_new".
			if("true".equalsIgnoreCase(prop.getProperty("COPY_SMARTCARD_CACERTS", "false")))
				copySmartCardCertificates();
		}
		catch(Exception e)
		{
			// Every failure is logged and swallowed, so the caller's update continues with the
			// current runtime.
			out.log(Level.INFO,"Exception while upgrading jre",e);
		}
	}

	/**
	 * Equal strings count as updated. Otherwise the second dot field is compared first, then the
	 * update number. For existing "1.8.0_40" and expected "1.8.0_202", 8 equals 8 and 40 < 202, so
	 * it returns false and the upgrade runs. A newer running version also returns true.
	 */
	private static boolean isJREUpdated(String existingVersion)
	{
		if(!existingVersion.equals(expectedVersion))
		{
			int existingMajorVersion = getMajorVersion(existingVersion);
			int existingMinorVersion = getMinorVersion(existingVersion);
			int expectedMajorVersion = getMajorVersion(expectedVersion);
			int expectedMinorVersion = getMinorVersion(expectedVersion);
			if(existingMajorVersion < expectedMajorVersion  || (existingMajorVersion == expectedMajorVersion  && existingMinorVersion < expectedMinorVersion ))
				return false;
		}
		return true;
	}

	private static int getMajorVersion(String javaVersion)
	{
		// java version format : 1.8.0_40
		String[] split = javaVersion.split("\\.");
		// For "1.8.0_40" the split gives ["1","8","0_40"], so this returns 8.
		return Integer.parseInt(split[1]);
	}

	private static int getMinorVersion(String javaVersion)
	{
		// java version format : 1.8.0_40
		String[] split = javaVersion.split("\\.");
		// For "1.8.0_40" this is "0_40", and the part after "_" gives 40.
		String minorVersion = split[2];
		return Integer.parseInt(minorVersion.split("_")[1]);
	}

	private static void unzipJREFolder(String jreZipFile, ZipSanitizerRule rule) throws Exception
	{
		FileInputStream fis = null;
		ZipInputStreamWrapper zis = null;
		// Created up front so that entries whose parent directories come before them in the
		// archive can still be written.
		String jreNewDirectory = productHome + File.separator + "jre_new";
		if(!new File(jreNewDirectory).exists())
			new File(jreNewDirectory).mkdirs();

		try
		{
			fis = new FileInputStream(jreZipFile);
			// Entries are read through the sanitizer wrapper with the given rule, so the rule's
			// limits apply while extracting.
			zis = new ZipInputStreamWrapper(fis, rule);

			ZSecZipEntry ze;
			byte[] buffer = new byte[1024];
			while ((ze = zis.getNextEntry()) != null)
			{
				String fileName = ze.getName();
				// The entry name is joined under "jre_new" as given, so the archive's folder
				// layout is recreated there.
				String newFile = jreNewDirectory + File.separator + fileName;
				out.log(Level.INFO, "file unzip : {0}", new Object[]{newFile});

				if (ze.isDirectory()) 
				{
					new File(newFile).mkdirs();
					continue;
				}

				FileOutputStream fos = null;
				try 
				{
					fos = new FileOutputStream(newFile);
					int len;
					// The shared buffer is reused for every entry; read stops at the end of the
					// current entry, which ends this inner loop.
					while ((len = zis.read(buffer, 0, buffer.length)) > 0)
					{
						fos.write(buffer, 0, len);
					}
				} 
				finally 
				{
					if (fos != null) 
					{
						fos.close();
					}
				}
			}
		}
		finally 
		{
			if (zis != null) 
			{
				zis.close();
			}
			if (fis != null) 
			{
				fis.close();
			}
		}

		// The archive's content sits in an inner "jre" folder; copying it up one level makes
		// "jre_new" itself the runtime root. Failing to remove the inner copy is only logged.
		FileUtils.copyDirectory(new File(jreNewDirectory + File.separator + "jre"), new File(jreNewDirectory));
		try
		{
			FileUtils.deleteDirectory(new File(jreNewDirectory + File.separator + "jre"));
		}
		catch(Exception ex)
		{
			out.log(Level.INFO, "Error occurred while deleting jre folder", ex);
		}
	}

	private static void unpackJREFiles() throws Exception
	{
		out.log(Level.INFO, "Extracting packed files from jre_new folder..");
		try
		{
			// Only the "lib" tree is searched, recursively, for files ending in "pack.gz".
			String libFolder = productHome + File.separator + "jre_new" + File.separator + "lib";
			String[] extensions = { "pack.gz" };
			File folderPath = new File(libFolder);
			Collection<File> files = FileUtils.listFiles(folderPath, extensions, true);
			out.log(Level.INFO, "Total files to unpack : " + files.size());
			for(File packedFile : files)
			{
				ArrayList<String> commandList = new ArrayList<>();
				String unpackCmd =  "\"" + productHome + File.separator + "jre_new" + File.separator + "bin" + File.separator + "unpack200" + "\"";
				String fileName = packedFile.getName();
				String parentFolder = packedFile.getParent();
				// Strips the 8-character ".pack.gz" suffix and adds ".jar", so "charsets.pack.gz"
				// becomes "charsets.jar" in the same folder.
				String jarFile = parentFolder + File.separator + fileName.substring(0, fileName.length() - 8) + ".jar";
				String inFile = packedFile.toString();

				commandList.add(unpackCmd);
				// "-J-mx200M" sets the heap for the unpack200 JVM, and "-r" removes the packed
				// input once it is unpacked.
				commandList.add("-J-mx200M");
				commandList.add("-r");
				commandList.add("\""+inFile+"\"");
				commandList.add("\""+jarFile+"\"");

				out.log(Level.INFO, "Going to execute : " + commandList);
				executeUnpackCommand(commandList);
			}

			// The class data sharing archive is dumped with the new runtime's java only after all
			// jars are unpacked, since the dump reads them.
			ArrayList<String> dumpCommand = new ArrayList<>();
			dumpCommand.add("\"" + productHome + File.separator + "jre_new" + File.separator + "bin" + File.separator + "java" + "\"");
			dumpCommand.add("-Xshare:dump");
			out.log(Level.INFO, "Going to execute : " + dumpCommand);
			executeUnpackCommand(dumpCommand);
		}
		catch (Exception e) 
		{
			// Errors stop further unpacking and are rethrown, so migration stops. The incomplete
			// jre_new folder is removed, so it is not put in use on the next start.
			e.printStackTrace();
			FileUtils.deleteQuietly(new File(productHome + File.separator + "jre_new"));
			throw e;
		}
	}

	/**
	 * Standard error is merged into standard output so one reader drains both. A non-zero exit
	 * status raises nothing here, and the process is destroyed in every case.
	 */
	private static void executeUnpackCommand(ArrayList<String> commandList) throws IOException
	{
		ProcessBuilder processBuilder = new ProcessBuilder(commandList);
		processBuilder.redirectErrorStream(true);
		Process proc = processBuilder.start();

		try 
		{
			// Output is read before waiting for exit, so the process cannot block on a full pipe.
			BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while (true) 
			{
				line = r.readLine();
				if (line == null) 
				{ 
					break; 
				}
				out.log(Level.INFO, line);
			}
			proc.waitFor();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			proc.destroy();
		}
	}


	/**
	 * Copies the current runtime's "cacerts" over the one in "jre_new"; copyFile only logs a
	 * failure and returns false, which is not checked here.
	 */
	private static void copySmartCardCertificates() throws Exception
	{
		String sourceFileLocation = productHome  + File.separator + "jre" + File.separator + "lib" + File.separator + "security"  + File.separator + "cacerts";
		String destinationFileLocation = productHome + File.separator + "jre_new" + File.separator + "lib" + File.separator + "security"  + File.separator + "cacerts";
		File sourceFile = new File(sourceFileLocation);
		File destinationFile = new File(destinationFileLocation);

		UpdateUtil.copyFile(sourceFile, destinationFile);
	}

	/**
	 * Appends wrapper settings that run ADSChangeJRE.bat before each JVM launch, block on it for
	 * up to 20, and continue both on exit code 0 and on any other code. It returns the same
	 * builder it was given.
	 */
	public static StringBuilder updateWrapper(StringBuilder contents)
	{
		try
		{
			out.log(Level.INFO, "Updating ADS JRE Migration Changes in wrapper");
			contents.append(System.getProperty("line.separator"));
			contents.append("JRE Migration");
			contents.append(System.getProperty("line.separator"));
			contents.append("wrapper.event.jvm_prelaunch.command.argv.1=..\\bin\\adsf\\ADSChangeJRE.bat");
			contents.append(System.getProperty("line.separator"));
			contents.append("wrapper.event.jvm_prelaunch.command.block=TRUE");
			contents.append(System.getProperty("line.separator"));
			contents.append("wrapper.event.jvm_prelaunch.command.block.timeout=20");
			contents.append(System.getProperty("line.separator"));
			contents.append("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
			contents.append(System.getProperty("line.separator"));
			contents.append("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
			contents.append(System.getProperty("line.separator"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return contents;
	}

	/**
	 * Limits passed to the sanitizer: an extraction size of 500000, a level depth of 10 and at
	 * most 2000 files, with action "error".
	 */
	private static ZipSanitizerRule getZipSanitizerRule()
	{
		String name = "JreZipSanityRule";
		String action = "error";
		long max_extraction_size = 500000;
		int max_level = 10;
		int max_files_count = 2000;
		return new ZipSanitizerRule(name, action, max_extraction_size, max_level, max_files_count, null, null, null, null);
	}
}
