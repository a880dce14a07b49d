/*
 * Holds connection details for a log source and splits its file path into a directory part and a
 * file name at construction.
 */
package com.calvodex.ads.fw.logparser.parser.file;

import com.calvodex.ads.fw.logparser.constants.FileSourceTypeEnum;

public class FileProperties {
	private final String deviceAddress;
	private final String userName;
	private final String password;
	private final FileSourceTypeEnum sourceTypeEnum;
	private String fileDir = null;
	private String fileName = null;

	public FileProperties(String deviceAddress, String userName, String password, String filePath,
			FileSourceTypeEnum sourceTypeEnum) {
		this.deviceAddress = deviceAddress;
		this.userName = userName;
		this.password = password;
		this.sourceTypeEnum = sourceTypeEnum;
		// Backslashes become forward slashes first, so "C:\logs\app.log" gives fileDir "C:/logs/"
		// and fileName "app.log"; a path without any slash gives an empty fileDir and the whole
		// path as the name.
		filePath = filePath.replace("\\", "/");
		this.fileDir = filePath.substring(0, filePath.lastIndexOf("/") + 1);
		this.fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getFileDir() {
		return fileDir;
	}

	public String getFileName() {
		return fileName;
	}

	public FileSourceTypeEnum getSourceTypeEnum() {
		return sourceTypeEnum;
	}
}
