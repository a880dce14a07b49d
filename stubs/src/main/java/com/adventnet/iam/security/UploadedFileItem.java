// Stand-in for the host framework's request security layer: one file of a multipart request, saved
// to a temporary file by SecurityRequestWrapper.
package com.adventnet.iam.security;

import java.io.File;
import java.io.Serializable;

public class UploadedFileItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final String fileName;
    private final File uploadedFile;
    private final long fileSize;
    private final String contentType;

    public UploadedFileItem(String fieldName, String fileName, File uploadedFile, long fileSize, String contentType) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.fileSize = fileSize;
        this.contentType = contentType;
    }

    /** Name of the form field the file came in. */
    public String getFieldName() {
        return fieldName;
    }

    /** File name the client gave, without any directory part. */
    public String getFileName() {
        return fileName;
    }

    /** The saved copy of the upload. */
    public File getUploadedFile() {
        return uploadedFile;
    }

    /** Size in bytes. */
    public long getFileSize() {
        return fileSize;
    }

}
