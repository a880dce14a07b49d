/*
 * A post-population step for standalone persistence that records checksums for whitelisted files.
 * It prompts on the console for a path relative to server.home and walks that directory
 * recursively, or takes a single file. Each file whose extension matches the whitelist regex is
 * handled in one of two ways. If it already has a whitelist file ID, its checksum is stored as a
 * row in the FwFileTamperDetectionSecondaryWhitelistedFiles table. Otherwise it is added as a
 * default whitelisted file. The static whitelistedFileId map must be loaded, which
 * scanDirectory(String) does, before any scanFile call.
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

public class SecondaryDefaultWhitelistHandler extends StandAlonePersistence {

    private static final Logger LOGGER = Logger.getLogger(SecondaryDefaultWhitelistHandler.class.getName());
    /**
     * This is read once, at class load. Every path built here starts with it, and scanFile strips
     * it off again by length.
     */
    private static String baseDirectory = System.getProperty("server.home");
    /**
     * Keys are paths relative to baseDirectory, in the same form that scanFile builds.
     */
    private static Map<String, Long> whitelistedFileId = null;

    @Override
    public void postPopulation() throws IOException {
        BufferedReader reader = null;
        try
        {
            ConsoleOut.println("Enter fileDir: ");
            // Only one line is read. A null line, at end of input, skips scanning entirely.
            reader = new BufferedReader(new InputStreamReader(System.in));
            String dir = reader.readLine();
            if (dir != null) {
                ConsoleOut.println("File Scanning started...");
                if(scanDirectory(dir))
                {
                    ConsoleOut.println("Scanning completed. Secondary checksum updated!!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally
        {
            if(reader!=null)
            {
                // Closing the BufferedReader also closes the wrapped System.in.
                reader.close();
            }
        }
    }

    /**
     * Validates the directory name specified by user and scans it.
     *
     * @param dir
     * @return true/false
     */
    private static boolean scanDirectory(String dir) {
        try {
            // The input is appended with no separator, so it should start with one. For example
            // "/opt/app" + "/webapps" gives "/opt/app/webapps".
            File buildDir = new File(baseDirectory + dir);
            if (!buildDir.exists()) {
                ConsoleOut.println("Invalid path");
                return false;
            }
            // Get file extensions to be scanned.
            String whitelistExtensions = FileTamperDetectionHandler.getWhitelistExtensions();
            // Loaded before any file is visited, because scanFile looks up every matching file in
            // this map.
            whitelistedFileId = FileTamperDetectionHandler.getWhitelistedFileIdMap(true);
            if (buildDir.isDirectory()) {
                // Scan all files inside directory 
                scanDirectory(baseDirectory + dir, whitelistExtensions);
            } else {
                scanFile(baseDirectory + dir, whitelistExtensions);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
            return false;
        }
        return true;
    }

    /**
     * To fetch all the files inside specified directory.
     *
     * @param dir
     * @param whitelistExtensions
     */
    private static void scanDirectory(String dir, String whitelistExtensions) {
        try {
            File directory = new File(dir);
            // Each recursive call has its own try, so an exception in one subdirectory is logged
            // there and the parent continues with its next entry.
            String[] childEntries = directory.list();
            if (childEntries.length > 0) {
                for (int iter = 0; iter < childEntries.length; iter++) {
                    String childEntry = childEntries[iter];
                    childEntry.lastIndexOf('.');
                    File childType = new File(dir + File.separator + childEntry);
                    if (childType.isDirectory()) {
                        scanDirectory(dir + File.separator + childEntry, whitelistExtensions); // Entry is directory
                    } else {
                        scanFile(dir + File.separator + childEntry, whitelistExtensions); // Entry is file.
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in scanDirectory()", e);
        }
    }

    /**
     * To retrieve directory and filename from specified file path.
     *
     * @param fileDir
     * @param whitelistExtensions
     */
    private static void scanFile(String fileDir, String whitelistExtensions) {
        try {
            Path inputFile = Paths.get(fileDir);
            String fileName = inputFile.getFileName().toString();
            int extIndex = fileName.lastIndexOf('.');
            // Compare file type against the whitelisted extensions.
            if ((extIndex != -1) && (whitelistExtensions != null) && (Pattern.matches(whitelistExtensions, fileName.substring(extIndex)))) {
                // The base prefix is removed by length. For example "/opt/app/webapps/x.js"
                // becomes "/webapps/x.js", which is the key used for the map lookup.
                String fullFileName = new File(fileDir.substring(baseDirectory.length())).toString();
                String filePath = "";
                String formattedFilePath = "";
                // A top-level file such as "/x.js" has the parent "/" and keeps an empty path.
                // Otherwise the parent, for example "/webapps", is rewritten with backslashes as
                // "\webapps".
                if (!new File(fullFileName).getParent().toString().equalsIgnoreCase(File.separator)) {
                    filePath = new File(fullFileName).getParent();
                    formattedFilePath = filePath.replace("/", "\\");
                }
                // A file that is already whitelisted only gets a secondary checksum row. A new
                // file is registered with its base directory, its backslash-form parent and its
                // name.
                if (whitelistedFileId.containsKey(fullFileName)) {
                    JSONObject rowDataAsJSON = new JSONObject();
                    rowDataAsJSON.put("FILE_ID", whitelistedFileId.get(fullFileName));
                    rowDataAsJSON.put("CHECKSUM", FileTamperDetectionUtil.getFileChecksum(baseDirectory, fullFileName));
                    DBUtil.addRow("FwFileTamperDetectionSecondaryWhitelistedFiles", rowDataAsJSON);
                } else {
                    FileTamperDetectionHandler.addDefaultWhitelistedFile(baseDirectory, formattedFilePath, fileName);
                }
            }
        } catch (Exception e) {
            // Errors are logged per file, so one bad file does not stop the walk.
            LOGGER.log(Level.INFO, "Exception in scanFile()", e);
        }
    }
}
