/*
 * Names the three files tied to one sync: the input data file, the file listing objects that
 * succeeded and the file listing objects that failed; the names are set once and only read.
 */
package com.calvodex.wsmfw.apf.mgmtfw.common.dto;

import java.io.Serializable;

public class MgmtFwSyncFileMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only file names are held; nothing here opens, checks or creates a file.
     */
    private final String inputDataFileName;
    private final String succeededObjectListFileName;
    private final String failedObjectListFileName;

    public MgmtFwSyncFileMeta(String inputDataFileName, String succeededObjectListFileName, String failedObjectListFileName) {
        this.inputDataFileName = inputDataFileName;
        this.succeededObjectListFileName = succeededObjectListFileName;
        this.failedObjectListFileName = failedObjectListFileName;
    }

    public String getInputDataFileName() {
        return inputDataFileName;
    }

    public String getSucceededObjectListFileName() {
        return succeededObjectListFileName;
    }

    public String getFailedObjectListFileName() {
        return failedObjectListFileName;
    }
}
