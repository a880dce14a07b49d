/*
 * Reads one log file, or a range of rotated files, line by line from a local directory or an SMB
 * share. It extracts fields from each line and passes them to a listener. parseFile first builds
 * the list of names: either the configured file alone, or the names a DynamicFileNameFilter
 * accepts from the directory listing. It then opens each name through the reader helper for the
 * configured source type. The result holds one FileDetailsBean per file read, carrying its line
 * count and last line.
 */
package com.calvodex.ads.fw.logparser.parser.file;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.logparser.parser.beans.FileDetailsBean;
import com.calvodex.ads.fw.logparser.parser.extractors.BaseFieldExtractor;
import com.calvodex.ads.fw.logparser.parser.extractors.LogFieldExtractor;
import com.calvodex.ads.fw.onpremise.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class FileParser
{
    private final FileProperties fileProperties;
    private final ExtractedResultListener resultHandlerInterface;

    public FileParser(FileProperties fileProperties, ExtractedResultListener resultHandlerInterface) throws Exception
    {
        this.fileProperties = fileProperties;
        this.resultHandlerInterface = resultHandlerInterface;
    }

    private ArrayList<String> getSMBFileList(DynamicFileNameFilter smbFilenameFilter) throws Exception
    {
        ArrayList<String> fileList = new ArrayList<>();
        String username = fileProperties.getUserName(), domain = "";
        if (!Strings.isNullOrEmpty(username) && username.contains("\\") && !username.endsWith("\\"))
        {
            domain = username.substring(0, username.lastIndexOf("\\"));
            username = username.substring(username.lastIndexOf("\\") + 1);
        }
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username, fileProperties.getPassword());
        String url = fileProperties.getDeviceAddress() + "/" + fileProperties.getFileDir().replace(":", "$");
        try
        {
            SmbFile smbFile = new SmbFile("smb://" + url, auth);
            // A missing directory is reported as an exception rather than as an empty list.
            if (!smbFile.exists()) throw new Exception("File/Directory doesn't exists");
            SmbFile[] smbFiles = smbFile.listFiles(smbFilenameFilter);
            for (int i = 0; smbFiles != null && i < smbFiles.length; i++)
            {
                fileList.add(smbFiles[i].getName());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Printed and rethrown, so parseFile fails before any file is read.
            throw e;
        }
        return fileList;
    }

    private ArrayList<String> getLocalFileList(DynamicFileNameFilter filenameFilter) throws Exception
    {
        ArrayList<String> fileList = new ArrayList<>();
        try
        {
            File file = new File(this.fileProperties.getFileDir());
            if (!file.exists()) throw new Exception("File/Directory doesn't exists");
            // Only the names are kept; the reader helpers rebuild full paths by appending each
            // name to the directory.
            File[] files = new File(this.fileProperties.getFileDir()).listFiles(filenameFilter);
            for (int i = 0; files != null && i < files.length; i++)
            {
                fileList.add(files[i].getName());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return fileList;
    }

    /**
     * skipLine counts the lines held back from the listener in the first file read; every line of
     * the later files is delivered.
     */
    public ArrayList<FileDetailsBean> parseFile(Long formatId, Long skipLine, ArrayList<String> dynamicPatterns) throws Exception
    {
        ArrayList<String> validFileNameList = null;
        String oldName = fileProperties.getFileName();
        if (dynamicPatterns != null && dynamicPatterns.size() > 0)
        {
            HashMap<String, String> dynamicPatternToNewNameMap = new HashMap<>();
            for (String dynamicPattern : dynamicPatterns)
            {
                // Each pattern gets its own end name derived from the starting name, so one filter
                // can accept several patterns at once.
                String newName = FileUtil.generateNewFileName(dynamicPattern, oldName);
                dynamicPatternToNewNameMap.put(dynamicPattern, newName);
            }
            DynamicFileNameFilter dynamicFileNameFilter = new DynamicFileNameFilter(oldName, dynamicPatternToNewNameMap);
            switch (this.fileProperties.getSourceTypeEnum())
            {
                case LOCAL:
                    validFileNameList = this.getLocalFileList(dynamicFileNameFilter);
                    break;
                case REMOTE_SMB:
                    validFileNameList = this.getSMBFileList(dynamicFileNameFilter);
                    break;
            }
        }
        else
        {
            // Without patterns, only the configured file itself is read.
            validFileNameList = new ArrayList<>();
            validFileNameList.add(oldName);
        }

        ArrayList<FileDetailsBean> fileDetailsBeans = new ArrayList<>();
        String lastLine = null;
        // One extractor is built for the format and reused for every line of every file.
        BaseFieldExtractor baseFieldExtractor = new LogFieldExtractor(formatId);
        for (String validFileName : validFileNameList)
        {
            BufferedReader bufferedReader = null;
            try
            {
                switch (this.fileProperties.getSourceTypeEnum())
                {
                    case LOCAL:
                        bufferedReader = getBufferReaderForLocalFile(validFileName);
                        break;
                    case REMOTE_SMB:
                        bufferedReader = getBufferReaderForSMBFile(validFileName);
                        break;
                }
                // Reset for each file, so each bean records its own last line, or null for an
                // empty file.
                lastLine = null;
                Long lineCount = 0L;
                String line;
                FileDetailsBean fileDetailsBean = new FileDetailsBean(validFileName);
                while (bufferedReader != null && (line = bufferedReader.readLine()) != null)
                {
                    lineCount++;
                    lastLine = line;
                    // Fields are extracted even for skipped lines; only delivery to the listener
                    // is withheld.
                    HashMap extractedFields = baseFieldExtractor.getFieldsAsMap(line);

                    if (lineCount <= skipLine) continue;

                    resultHandlerInterface.processResult(extractedFields);
                }
                fileDetailsBean.setLastLine(lastLine);
                fileDetailsBean.setLineCount(lineCount);
                fileDetailsBeans.add(fileDetailsBean);

                // A source type with no case above leaves the reader null, so the file is recorded
                // with zero lines and skipLine stays in force for the next file.
                if (bufferedReader != null)
                {
                    // Zeroing this after the first file actually read confines the skip to that
                    // file.
                    skipLine = 0L;
                    bufferedReader.close();
                }
            }
            catch (Exception e)
            {
                // A failure on one file is printed and the loop moves on. That file gets no bean,
                // and if it failed before the reset, skipLine still applies to the next file.
                e.printStackTrace();
            }
            finally
            {
                com.calvodex.ads.fw.common.util.CommonUtil.closeSilently(bufferedReader);
            }
        }
        return fileDetailsBeans;
    }
    private BufferedReader getBufferReaderForSMBFile(String fileName) throws Exception
    {
        String username = fileProperties.getUserName(), domain = "";
        if (!Strings.isNullOrEmpty(username) && username.contains("\\") && !username.endsWith("\\"))
        {
            domain = username.substring(0, username.lastIndexOf("\\"));
            username = username.substring(username.lastIndexOf("\\") + 1);
        }
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username, this.fileProperties.getPassword());
        // The directory is joined to the file name with no separator added, so it must already end
        // with one; the local path is built the same way.
        String url = this.fileProperties.getDeviceAddress() + "/" + this.fileProperties.getFileDir().replace(":", "$") + fileName;

        try
        {
            SmbFile smbFile = new SmbFile("smb://" + url, auth);
            return getBufferedReader(smbFile.getInputStream());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    private BufferedReader getBufferReaderForLocalFile(String fileName) throws Exception
    {
        try
        {
            File file = new File(this.fileProperties.getFileDir() + fileName);
            return getBufferedReader(new FileInputStream(file));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    private BufferedReader getBufferedReader(InputStream inputStream)
    {
        // The charset used for decoding is chosen by FileUtil.
        return FileUtil.getBufferedReaderWithCharset(inputStream);
    }
}
