/*
 * Runs after persistence population to record secondary checksums for whitelisted files under a
 * directory typed at the console. The typed path is joined onto the server.home path.
 * scanDirectory loads the whitelist extension pattern and the whitelisted files map into static
 * state, then walks the tree recursively. Each file whose extension matches gets a secondary
 * checksum row under its existing FILE_ID, or is added as a default whitelisted file when not yet
 * listed. Errors are logged or printed rather than thrown.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SecondaryDefaultWhitelistHandler extends StandAlonePersistence
{
	private static final Logger LOGGER = Logger.getLogger(SecondaryDefaultWhitelistHandler.class.getName());

	/**
	 * Joined to the typed path with no separator, so input like "/webapps" gives server.home +
	 * "/webapps".
	 */
	private static String baseDirectory = System.getProperty("server.home");

	/**
	 * Filled by scanDirectory(String) before any file is scanned; scanFile reads it to tell
	 * existing entries from new ones.
	 */
	private static Map<String, JSONObject> whitelistedFilesMap = null;

	public SecondaryDefaultWhitelistHandler()
	{
	}

	@Override
	public void postPopulation() throws IOException
	{
		BufferedReader reader = null;
		try
		{
			ConsoleOut.println("Enter fileDir: ");
			reader = new BufferedReader(new InputStreamReader(System.in));
			String dir = reader.readLine();
			// End of input yields null, in which case nothing is scanned.
			if(dir != null)
			{
				ConsoleOut.println("File Scanning started...");
				if (scanDirectory(dir))
				{
					ConsoleOut.println("Scanning completed. Secondary checksum updated!!");
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
	}

	private static boolean scanDirectory(String dir)
	{
		try
		{
			File buildDir = new File(baseDirectory+dir);
			if(!buildDir.exists())
			{
				ConsoleOut.println("Invalid path");
				return false;
			}

			String whitelistExtensions = FileTamperDetectionHandler.getWhitelistExtensions();
			whitelistedFilesMap = FileTamperDetectionHandler.getWhitelistedFilesMap();

			// A single file path is accepted as well as a directory.
			if(buildDir.isDirectory())
			{
				scanDirectory(baseDirectory+dir, whitelistExtensions);
			}
			else
			{
				scanFile(baseDirectory+dir,whitelistExtensions);
			}
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO,"",e);
			return false;
		}
	}

	private static void scanDirectory(String dir, String whitelistExtensions)
	{
		try 
		{	
			File directory = new File(dir);
			// Each child is handled on its own; scanFile catches its own errors, so one bad file
			// does not stop its siblings.
			String[] childEntries = directory.list();
			if (childEntries.length > 0)
			{
				for (int iter = 0; iter < childEntries.length; iter++) 
				{ 
					String childEntry = childEntries[iter];
					
					int index = childEntry.lastIndexOf('.');
					File childType = new File(dir+ File.separator+ childEntry);

					if(childType.isDirectory())
					{
						scanDirectory(dir+ File.separator+ childEntry, whitelistExtensions);
					}
					else
					{
						scanFile(dir+ File.separator+ childEntry,whitelistExtensions);
					}
				}
			}
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.INFO,"Exception in scanDirectory()",exp);
		}	
	}

	private static void scanFile(String fileDir,String whitelistExtensions)
	{
		try
		{
			Path inputFile = Paths.get(fileDir);
			String fileName = inputFile.getFileName().toString();
			int extIndex = fileName.lastIndexOf('.');

			// Files with no dot are skipped. The pattern must match the whole extension including
			// the dot, e.g. "Main.java" is tested as ".java".
			if (extIndex == -1) return;

			if (whitelistExtensions == null) return;

			if(Pattern.matches(whitelistExtensions, fileName.substring(extIndex)))
			{
				// Removing the base directory prefix gives the path relative to server.home, e.g.
				// server.home + "/webapps/a.jsp" becomes "/webapps/a.jsp", which is the key used
				// in the whitelist map.
				String fullFileName = new File(fileDir.substring(baseDirectory.length())).toString();

				String filePath = "";
				String formattedFilePath = "";

				// For a file directly under the root the parent is the separator and the path
				// stays empty. Otherwise forward slashes become backslashes, e.g. "/webapps"
				// becomes "\webapps".
				if(!new File(fullFileName).getParent().toString().equalsIgnoreCase(File.separator))
				{
					filePath = new File(fullFileName).getParent();
					formattedFilePath = filePath.replace("/", "\\");
				}

				if (whitelistedFilesMap.containsKey(fullFileName))
				{
					JSONObject rowDataAsJSON = new JSONObject();
					// The secondary row reuses the whitelisted file's FILE_ID and stores a
					// checksum computed from the base directory and relative name.
					rowDataAsJSON.put("FILE_ID", whitelistedFilesMap.get(fullFileName).getLong("FILE_ID"));
					rowDataAsJSON.put("CHECKSUM", FileTamperDetectionUtil.getFileChecksum(baseDirectory,fullFileName));
					DBUtil.addRow("FwFileTamperDetectionSecondaryWhitelistedFiles", rowDataAsJSON);
				}
				else
				{
					FileTamperDetectionHandler.addDefaultWhitelistedFile(baseDirectory, formattedFilePath, fileName);
				}
			}
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.INFO,"Exception in scanFile()",exp);
		}		
	}
}
