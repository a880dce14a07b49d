/*
 * Reads log lines from one or more files, either on the local disk or on an SMB share, and
 * extracts fields from each line with a LogFieldExtractor. Each field map is handed to an
 * ExtractedResultListener. parseFile first decides which file names to read: with dynamic patterns
 * it lists the directory through a DynamicFileNameFilter built from the configured name, and
 * otherwise it reads just the configured name. It then opens each file through the source-specific
 * reader method and skips an initial number of lines in the first file read. It returns the line
 * count and last line of each file.
 */
package com.calvodex.ads.fw.logparser.parser.file;

import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.logparser.parser.beans.FileDetailsBean;
import com.calvodex.ads.fw.logparser.parser.extractors.BaseFieldExtractor;
import com.calvodex.ads.fw.logparser.parser.extractors.LogFieldExtractor;
import com.calvodex.ads.fw.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class FileParser {

    private final FileProperties fileProperties;
    private final ExtractedResultListener resultHandlerInterface;

    public FileParser(FileProperties fileProperties, ExtractedResultListener resultHandlerInterface) throws Exception {
        this.fileProperties = fileProperties;
        this.resultHandlerInterface = resultHandlerInterface;
    }

    private ArrayList<String> getSMBFileList(DynamicFileNameFilter smbFilenameFilter) throws Exception {
        ArrayList<String> fileList = new ArrayList<String>();
        String username = fileProperties.getUserName();
        String domain = "";
        if (!(Strings.isNullOrEmpty(username)) && username.contains("\\") && !username.endsWith("\\")) {
            domain = username.substring(0, username.lastIndexOf("\\"));
            username = username.substring(username.lastIndexOf("\\") + 1);
        }
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username, fileProperties.getPassword());
        String url = fileProperties.getDeviceAddress() + "/" + fileProperties.getFileDir().replace(":", "$");
        try {
            SmbFile smbFile = new SmbFile("smb://" + url, auth);
            if (!smbFile.exists()) {
                throw new Exception("File/Directory doesn't exists");
            }
            // Only bare names are returned; the reader methods rebuild each full path by appending
            // the name to the configured directory.
            SmbFile[] smbFiles = smbFile.listFiles(smbFilenameFilter);
            for (int i = 0; smbFiles != null && i < smbFiles.length; i++) {
                fileList.add(smbFiles[i].getName());
            }
            return fileList;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private ArrayList<String> getLocalFileList(DynamicFileNameFilter filenameFilter) throws Exception {
        ArrayList<String> fileList = new ArrayList<String>();
        try {
            File file = new File(fileProperties.getFileDir());
            if (!file.exists()) {
                throw new Exception("File/Directory doesn't exists");
            }
            // listFiles returns null when the path is not a readable directory, and the loop guard
            // treats that as no files.
            File[] files = new File(fileProperties.getFileDir()).listFiles(filenameFilter);
            for (int i = 0; files != null && i < files.length; i++) {
                fileList.add(files[i].getName());
            }
            return fileList;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * skipLine counts lines from the start of the first file that opens; later files are read from
     * their first line. Errors on one file are printed and the loop moves on, so the result lists
     * only files that were read through to the end.
     */
    public ArrayList<FileDetailsBean> parseFile(Long formatId, Long skipLine, ArrayList<String> dynamicPatterns) throws Exception {
        ArrayList<String> validFileNameList = null;
        String oldName = fileProperties.getFileName();
        if (dynamicPatterns != null && dynamicPatterns.size() > 0) {
            HashMap<String, String> dynamicPatternToNewNameMap = new HashMap<>();
            for (String dynamicPattern : dynamicPatterns) {
                // Each pattern maps to a concrete name derived from the configured file name, and
                // the filter decides which names to accept from that map.
                String newName = FileUtil.generateNewFileName(dynamicPattern, oldName);
                dynamicPatternToNewNameMap.put(dynamicPattern, newName);
            }
            DynamicFileNameFilter dynamicFileNameFilter = new DynamicFileNameFilter(oldName, dynamicPatternToNewNameMap);
            switch (fileProperties.getSourceTypeEnum()) {
                case LOCAL:
                    validFileNameList = getLocalFileList(dynamicFileNameFilter);
                    break;
                case REMOTE_SMB:
                    validFileNameList = getSMBFileList(dynamicFileNameFilter);
                    break;
            }
        } else {
            validFileNameList = new ArrayList<>();
            validFileNameList.add(oldName);
        }
        ArrayList<FileDetailsBean> fileDetailsBeans = new ArrayList<>();
        // lastLine is declared outside the file loop, so an empty file records the last line of
        // the file read before it.
        String line, lastLine = null;
        BaseFieldExtractor baseFieldExtractor = new LogFieldExtractor(formatId);
        for (String validFileName : validFileNameList) {
            BufferedReader bufferedReader = null;
            try {
                switch (fileProperties.getSourceTypeEnum()) {
                    case LOCAL:
                        bufferedReader = getBufferReaderForLocalFile(validFileName);
                        break;
                    case REMOTE_SMB:
                        bufferedReader = getBufferReaderForSMBFile(validFileName);
                        break;
                }
                Long lineCount = 0L;
                FileDetailsBean fileDetailsBean = new FileDetailsBean(validFileName);
                while (bufferedReader != null && (line = bufferedReader.readLine()) != null) {
                    lineCount++;
                    lastLine = line;
                    HashMap extractedFields = baseFieldExtractor.getFieldsAsMap(line);
                    if (lineCount <= skipLine) {
                        continue;
                    }
                    resultHandlerInterface.processResult(extractedFields);
                }
                fileDetailsBean.setLastLine(lastLine);
                // lineCount includes skipped lines, so a 10-line file read with skipLine 3 reports
                // 10 and delivers 7 lines.
                fileDetailsBean.setLineCount(lineCount);
                fileDetailsBeans.add(fileDetailsBean);
                if (bufferedReader != null) {
                    // only the first file read resumes after skipLine
                    skipLine = 0L;
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after the normal close and also on failure, so the reader is released even
                // when reading throws.
                CommonUtil.closeSilently(bufferedReader);
            }
        }
        return fileDetailsBeans;
    }

    private BufferedReader getBufferReaderForSMBFile(String fileName) throws Exception {
        String username = fileProperties.getUserName();
        String domain = "";
        if (!(Strings.isNullOrEmpty(username)) && username.contains("\\") && !username.endsWith("\\")) {
            domain = username.substring(0, username.lastIndexOf("\\"));
            username = username.substring(username.lastIndexOf("\\") + 1);
        }
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username, fileProperties.getPassword());
        // The file name is appended directly to the directory, so the configured directory must
        // end with a separator.
        String url = fileProperties.getDeviceAddress() + "/" + fileProperties.getFileDir().replace(":", "$") + fileName;
        try {
            SmbFile smbFile = new SmbFile("smb://" + url, auth);
            return getBufferedReader(smbFile.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private BufferedReader getBufferReaderForLocalFile(String fileName) throws Exception {
        try {
            // Uses the same direct concatenation as the SMB path: a directory of /var/log without
            // a trailing slash plus app.log opens /var/logapp.log.
            File file = new File(fileProperties.getFileDir() + fileName);
            return getBufferedReader(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }


    private BufferedReader getBufferedReader(InputStream inputStream) {
        return FileUtil.getBufferedReaderWithCharset(inputStream);
    }
}
