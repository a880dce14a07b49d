package com.calvodex.ads.fw.common.file;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * File storage abstraction. Methods without a userId work on the current user's files; "common"
 * methods work on files shared by all users.
 */
public interface FileAdapter {

    // Write File for the user. No encryption or compression done.
    OutputStream writeUserFile(String fileName) throws Exception;

    // Write file for common for all user. No encryption or compression done.
    OutputStream writeCommonFile(String fileName) throws Exception;

    // Write File for the user as specified.
    OutputStream writeFile(Long userId, String fileName) throws Exception;

    // Write File for the user. No encryption or compression done.
    OutputStream overWriteUserFile(String fileName) throws Exception;

    // Write File for the user as specified.
    OutputStream overWriteFile(Long userId, String fileName) throws Exception;

    // Write File for the user as specified folder.
    OutputStream overWriteFile(Long userId, String folderName, String fileName) throws Exception;
    // Write File for the user as specified folder with sub folder.
    OutputStream overWriteFile(Long userId, String folderName,String SubFolderName, String fileName) throws Exception;

    // Read File for the user. No decryption or decompression done.
    InputStream readUserFile(String fileName) throws Exception;

    // Read File for the common for all user.
    InputStream readCommonFile(String fileName) throws Exception;

    // Read File for the user. No decryption or decompression done.
    InputStream readFile(Long userId, String fileName) throws Exception;

    // Delete a file for the user as specified. No folder required.
    boolean deleteUserFile(String fileName) throws Exception;

    // Delete a file common for all user. No folder required.
    boolean deleteCommonFile(String fileName) throws Exception;

    // Delete a file for the user as specified, folder required.
    boolean deleteFile(Long userId, String fileName) throws Exception;

    // Check if common file exists in defined file adapter.
    Boolean isCommonFileExists(String fileName) throws Exception;

    /**
     * Lists the names of shared files under parentFolder, filtered by type.
     */
    List<String> getCommonFileNames(String parentFolder, String type) throws Exception;

   /**
    * Reads the given user's file rather than the current user's, matching readFile(Long, String).
    */
   InputStream readUserFile(Long userId, String fileName)throws Exception;

    //Encrypt a file as specified.
    OutputStream encryptFile(String fileName, OutputStream stream, boolean compress, String pass) throws Exception;

    //Decrypt a file as specified.
    InputStream decryptFile(String fileName, InputStream stream, boolean decompress, String pass) throws Exception;

    /**
     * Deletes the common files of the folder whose names start with the prefix; a missing folder
     * holds nothing to delete.
     */
    default void deleteCommonFilesWithPrefix(String parentFolder, String filePrefix) throws Exception {
        if (!isCommonFileExists(parentFolder)) {
            return;
        }
        for (String fileName : getCommonFileNames(parentFolder, filePrefix)) {
            deleteCommonFile(parentFolder + java.io.File.separator + fileName);
        }
    }
}
