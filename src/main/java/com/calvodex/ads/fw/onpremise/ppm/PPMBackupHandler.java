package com.calvodex.ads.fw.onpremise.ppm;

import com.calvodex.ads.fw.onpremise.util.SevenZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Handler for back data backup
 */
public class PPMBackupHandler {

  private static Logger logger = Logger.getLogger(PPMBackupHandler.class.getName());

  /**
   * File Backup
   *
   * @param sourceFolderPath   source path
   * @param additionalFilesToZip list of files to append in the zip
   * @param zipFilePath        backup file path
   * @param sevenZipHome       7Zip home
   * @return status
   */
  public static JSONObject handleFileBackup(String sourceFolderPath, ArrayList<String> additionalFilesToZip, String zipFilePath, String sevenZipHome) throws Exception {
    logger.log(Level.INFO, "Source Folder Path: " + sourceFolderPath);
    ArrayList<String> additionalCmd = new ArrayList<>();
    // Passed to both the zip and the append step, so the whole archive uses the same compression
    // level.
    additionalCmd.add("-mx=1");
    JSONObject result = null;
    logger.log(Level.INFO, "ZIP File Path: " + zipFilePath);
    // The first zip call creates the archive from the source folder; additional files are appended
    // only after it reports success, so a failed zip never gets a partial append.
    result = SevenZipUtil.zip(new File(FilenameUtils.getFullPath(zipFilePath)), FilenameUtils.getName(zipFilePath),
        new File(sourceFolderPath), true, false, null, null, null, null, additionalCmd, sevenZipHome);
    if (result != null && result.getInt(SevenZipUtil.statusCode) == SevenZipUtil.success) {
      logger.log(Level.INFO, "Additional File Path: " + additionalFilesToZip.toString());
      result = SevenZipUtil.appendInZip(zipFilePath, additionalFilesToZip, additionalCmd, sevenZipHome);
    }
    // Null if the zip returned null; otherwise the zip status on failure, or the append status on
    // success.
    return result;
  }
}
