/*
 * Contract for the follow-up actions run when tampered files are found.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

public interface FileTamperDetectionActionInterface {
    public void fileTamperDetectionActions();
    
}
