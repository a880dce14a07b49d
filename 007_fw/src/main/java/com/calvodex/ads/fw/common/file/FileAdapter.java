/*
 * Abstracts opening files for writing, opening them for reading and deleting them in three scopes:
 * the current user's files, common files and files of an explicitly given user id.
 */
package com.calvodex.ads.fw.common.file;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileAdapter
{
    public OutputStream writeUserFile ( String filePath ) throws Exception;

    public OutputStream writeCommonFile ( String filePath ) throws Exception;

    /**
     * Unlike the user variants, the owner is passed explicitly instead of being taken from the
     * calling context.
     */
    public OutputStream writeFile ( Long userId, String filePath ) throws Exception;

    public InputStream readUserFile ( String filePath ) throws Exception;
    
    public InputStream readCommonFile ( String filePath ) throws Exception;

    public InputStream readFile ( Long userId , String filePath ) throws Exception;

    public boolean deleteUserFile ( String filePath ) throws Exception;

    public boolean deleteCommonFile ( String filePath ) throws Exception;

    public boolean deleteFile ( Long userId , String filePath ) throws Exception;
    
}
