/*
 * Wraps the zip4j library to build, re-password and extract zip archives. makeZip writes a list of
 * files with DEFLATE compression and, when a password is given, AES-256 encryption.
 * changeZipPassword reuses it: it extracts the archive into a timestamped folder beside it, then
 * zips the extracted files into a temporary archive that replaces the original. extractAll applies
 * a password only when one is passed.
 */
package com.calvodex.o365.server.common;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ZipUtil {
	
    /**
     * The list is passed unchanged to zip4j's addFiles, so it should hold File objects.
     */
    public static void makeZip(File zipFiles, ArrayList files, String password) throws Exception 
    {
        ZipFile zipFile = new ZipFile(zipFiles);
        makeZip(zipFile, files, password);
    }
    
    public static void makeZip(ZipFile zipFile, ArrayList files, String password) throws Exception 
    {

        ZipParameters zp = new ZipParameters();
        zp.setCompressionMethod(CompressionMethod.DEFLATE);
        zp.setCompressionLevel(CompressionLevel.NORMAL);

        // A null or blank password produces an unencrypted archive.
        if (StringUtils.isNotBlank(password)) {
            // Encryption configuration
            zp.setEncryptFiles(true);
            zp.setEncryptionMethod(EncryptionMethod.AES);
            zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            zipFile.setPassword(password.toCharArray());
        }
		zipFile.addFiles(files, zp);
    }
    
    public static void addFileToZip(File zipFileAbsPath, File fileAbsPath, String password) {
    }    
    
    public static void changeZipPassword(File absoluteCFZipPath, String oldPassword, String newPassword) throws Exception {
        ZipFile zipFile = new ZipFile(absoluteCFZipPath);
        // Does nothing when the archive is missing or is not a valid zip. Only top-level regular
        // files whose names do not contain ".zip" are re-zipped, so extracted subfolders are not
        // carried over. The old archive is deleted before the temporary one is renamed into its
        // place.
        if (zipFile.getFile().exists() && zipFile.isValidZipFile()) {
            // extract with the old password, then re-zip the files with the new one
            String tempFolderPath =zipFile.getFile().getParent()+"\\"+System.currentTimeMillis();
            zipFile.setPassword(oldPassword.toCharArray());
            zipFile.extractAll(tempFolderPath);
            File tempFolder= new File(tempFolderPath);
            File[] listOfFiles = tempFolder.listFiles();
            ArrayList files = new ArrayList<>();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()&& !listOfFiles[i].getName().contains(".zip")) {
                    files.add(listOfFiles[i]);
                }
            }
            String tempFile=zipFile.getFile().getParent()+"\\tempfile_"+System.currentTimeMillis()+".zip";
            makeZip(new File(tempFile), files, newPassword);
            File tempfile =new File(tempFile);
            FileUtils.deleteQuietly(absoluteCFZipPath);
            tempfile.renameTo(absoluteCFZipPath);
            
            FileUtils.deleteDirectory(tempFolder);
        }
    }
    
    public static void extractAll(String absoluteZipPath, String destinationPath, String password) throws ZipException {
        ZipFile zip = new ZipFile(absoluteZipPath);
        // A null password opens the archive without one; an empty string is still set as the
        // password.
        if (password != null) {
            zip.setPassword(password.toCharArray());
        }
        zip.extractAll(destinationPath);
    }
    
	

}
