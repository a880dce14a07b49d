/*
 * Selects files from a directory listing whose names fall, in string order, between a starting
 * name and a per-pattern end name, and which also fit that pattern. Local and SMB listings share
 * one check through both accept overloads. The constructor builds one match pattern per key up
 * front, so each accept call only does map lookups.
 */
package com.calvodex.ads.fw.logparser.parser.file;

import com.calvodex.ads.fw.onpremise.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Set;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class DynamicFileNameFilter implements SmbFilenameFilter, FilenameFilter
{
    private final String oldName;
    private final Set<String> dynamicPatterns;
    private final HashMap<String, String> dynamicPatternToNewNameMap;
    private final HashMap<String, String> dynamicPatternToStarPatternMap = new HashMap<>();

    public DynamicFileNameFilter(String oldName, HashMap<String, String> dynamicPatternToNewNameMap) throws Exception
    {
        this.oldName = oldName;
        this.dynamicPatternToNewNameMap = dynamicPatternToNewNameMap;
        // A key-set view of the caller's map rather than a copy.
        this.dynamicPatterns = dynamicPatternToNewNameMap.keySet();

        for(String dynamicPattern : dynamicPatterns)
        {
            String startPattern = FileUtil.generateStartPattern(dynamicPattern);
            this.dynamicPatternToStarPatternMap.put(dynamicPattern, startPattern);
        }
    }

    private boolean accept(String fileName)
    {
        for(String dynamicPattern : dynamicPatterns)
        {
            String newName = this.dynamicPatternToNewNameMap.get(dynamicPattern);
            String starPattern = this.dynamicPatternToStarPatternMap.get(dynamicPattern);
            // Both bounds are inclusive and compared lexicographically. With oldName "app.log.1"
            // and end name "app.log.3", "app.log.2" passes the range test, and so does
            // "app.log.10", since '1' precedes '3' after the shared prefix. The pattern check then
            // has the final say.
            if(fileName.compareTo(oldName) >= 0 && fileName.compareTo(newName) <= 0 && FileUtil.matchPattern(starPattern, fileName))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accept(File dir, String fileName)
    {
        return accept(fileName);
    }

    @Override
    public boolean accept(SmbFile dir, String fileName) throws SmbException
    {
        return accept(fileName);
    }
}
