/*
 * Reads log files line by line from a local directory or an SMB share and hands each line's
 * extracted fields to an ExtractedResultListener. parseFile first decides which file names to
 * read: just the configured name, or, when dynamic patterns are given, every directory entry
 * accepted by a DynamicFileNameFilter. It then opens each name through the local or SMB reader
 * helper and runs every line through a LogFieldExtractor for the given format. For each file it
 * records one FileDetailsBean holding the line count and last line.
 */
package com.calvodex.ads.fw.logparser.parser.file;

import com.google.common.base.Strings;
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

/**
 * Parser class to parse logs from file
 * 
 */
public class FileParser {
	/**
	 * Supplies the directory, base file name, source type and SMB credentials used by every method
	 * here.
	 */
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

		if (!Strings.isNullOrEmpty(username) && username.contains("\\") && !username.endsWith("\\")) {
			domain = username.substring(0, username.lastIndexOf("\\"));
			username = username.substring(username.lastIndexOf("\\") + 1);
		}
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username,
				fileProperties.getPassword());
		String url = fileProperties.getDeviceAddress() + "/" + fileProperties.getFileDir().replace(":", "$");
		try {
			SmbFile smbFile = new SmbFile("smb://" + url, auth);
			if (!smbFile.exists()) {
				throw new Exception("File/Directory doesn't exists");
			}
			SmbFile[] smbFiles = smbFile.listFiles(smbFilenameFilter);
			for (int i = 0; smbFiles != null && i < smbFiles.length; i++) {
				fileList.add(smbFiles[i].getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return fileList;
	}

	private ArrayList<String> getLocalFileList(DynamicFileNameFilter filenameFilter) throws Exception {
		ArrayList<String> fileList = new ArrayList<String>();
		try {
			File file = new File(fileProperties.getFileDir());
			if (!file.exists()) {
				throw new Exception("File/Directory doesn't exists");
			}
			// File.listFiles returns null when the path is not a readable directory, which the
			// loop below treats as no files.
			File[] files = new File(fileProperties.getFileDir()).listFiles(filenameFilter);
			for (int i = 0; files != null && i < files.length; i++) {
				fileList.add(files[i].getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return fileList;
	}

	public ArrayList<FileDetailsBean> parseFile(Long formatId, Long skipLine, ArrayList<String> dynamicPatterns)
			throws Exception {

		ArrayList<String> validFileNameList = null;
		String oldName = fileProperties.getFileName();
		// Each pattern gets its own upper-bound name derived from the base name; the filter then
		// accepts directory entries lying between the two.
		if (dynamicPatterns != null && dynamicPatterns.size() > 0) {
			HashMap<String, String> dynamicPatternToNewNameMap = new HashMap<String, String>();
			for (String dynamicPattern : dynamicPatterns) {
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
			default:
				break;
			}
		} else {
			// Without patterns only the configured file itself is read.
			validFileNameList = new ArrayList<String>();
			validFileNameList.add(oldName);
		}
		ArrayList<FileDetailsBean> fileDetailsBeans = new ArrayList<FileDetailsBean>();
		String lastLine = null;
		BaseFieldExtractor baseFieldExtractor = new LogFieldExtractor(formatId);
		for (String validFileName : validFileNameList) {
			try {
				BufferedReader bufferedReader = null;
				switch (fileProperties.getSourceTypeEnum()) {
				case LOCAL:
					bufferedReader = getBufferReaderForLocalFile(validFileName);
					break;
				case REMOTE_SMB:
					bufferedReader = getBufferReaderForSMBFile(validFileName);
					break;
				default:
					break;
				}
				// Counts every line of the file, skipped ones included, so the stored count is the
				// file's full line total.
				Long lineCount = 0l;
				String line;
				FileDetailsBean fileDetailsBean = new FileDetailsBean(validFileName);
				while (bufferedReader != null && (line = bufferedReader.readLine()) != null) {
					lineCount++;
					lastLine = line;
					HashMap extractedFields = baseFieldExtractor.getFieldsAsMap(line);
					/* Skip upto a line */
					if (lineCount <= skipLine) {
						continue;
					}
					resultHandlerInterface.processResult(extractedFields);
				}
				fileDetailsBean.setLastLine(lastLine);
				fileDetailsBean.setLineCount(lineCount);
				fileDetailsBeans.add(fileDetailsBean);
				if (bufferedReader != null) {
					// Resetting the skip after the first opened file means only that file resumes
					// past skipLine; every later file is delivered from its first line.
					skipLine = 0l;
					bufferedReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

		}
		return fileDetailsBeans;
	}

	private BufferedReader getBufferReaderForSMBFile(String fileName) throws Exception {
		String username = fileProperties.getUserName();
		String domain = "";
		if (!Strings.isNullOrEmpty(username) && username.contains("\\") && !username.endsWith("\\")) {
			domain = username.substring(0, username.lastIndexOf("\\"));
			username = username.substring(username.lastIndexOf("\\") + 1);
		}
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username,
				fileProperties.getPassword());
		// fileDir either ends with a slash or is empty, as FileProperties builds it, so the file
		// name is appended directly.
		String url = fileProperties.getDeviceAddress() + "/" + fileProperties.getFileDir().replace(":", "$")
				+ fileName;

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
