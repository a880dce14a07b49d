/*
 * Writes a string to a named file on a target device as a workflow block action, and reports the
 * outcome by setting "status" to "true" or "false" in the given Properties and by adding execution
 * audits. When the device is this host, the data goes straight to path/fileName. Otherwise the
 * data is first written to a staging file in a per-execution temp directory. That file is then
 * pushed either by a native copy to a Windows administrative share or by a Linux remote copy, with
 * up to two further credential lookups and retries. A static lock makes the Windows copies run one
 * at a time, and the finally block removes the staging directory on every exit path.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.agent.installation.LinuxHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class IMWriteToFile extends IMBlockAction {
    
    /**
     * Static, so it is shared by every instance in the JVM: only one native Windows copy runs at a
     * time, across all concurrent executions.
     */
    private static final Lock FILE_COPY_LOCK = new ReentrantLock();

    @Override
    public void execute(HashMap input, Properties status) {
        File tempDir = null;
        BufferedWriter bw = null;
        try {
            String data = (String)input.get("data");
            String path = (String)input.get("path");
            String destinationDevice = (String) input.get("destinationDevice");
            String fileName = (String) input.get("fileName");
            // parseBoolean gives false for null or any text other than "true" in any case, so a
            // missing flag means overwrite.
            boolean isAppend = Boolean.parseBoolean((String)input.get("isAppend"));
            if(CommonUtil.isSameHost(destinationDevice)){
                logger.log(Level.FINE, "Writing to file on local machine");
                writeToFileOnLocalMachine(destinationDevice, fileName, path, data, status, isAppend);
            } else {
                logger.log(Level.FINE, "Writing to file on remote machine :: " + destinationDevice);
                // The staging directory is named after the execution id, so each execution stages
                // its files separately; for example, id 42 gives server.dir/temp/42.
                String tempDirName = this.executionId+"";            
                Properties credentialDetails = new Properties();
                credentialDetails.setProperty("destinationDevice", destinationDevice);  
                Properties credentials = IMUtil.getCredentials(credentialDetails, false);
                // Starts empty so that equalsIgnoreCase below cannot throw; when no TYPE is
                // returned, the non-Windows (Linux) branch is taken.
                String osName = new String();
                if (credentials != null && credentials.get("TYPE") != null) {
                    osName = (String) credentials.get("TYPE");
                }
                String tempDirPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + tempDirName;
                tempDir = new File(tempDirPath);
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                String tempFilePath = tempDirPath + File.separator + fileName;
                File tempFile = new File(tempFilePath);
                // The canonical-path test rejects a fileName that resolves outside the staging
                // directory, such as "../x". Because of short-circuiting, createNewFile runs only
                // when that test passes, and it returns false if the file already exists, which is
                // also reported as a failure.
                if (!tempFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator) || !tempFile.createNewFile()) {
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.unable_to_create_file"));
                    status.put("status", "false");
                    return;
                }
                // No append flag here, so the staging file holds only this data; append behaviour
                // is passed on to the copy routines instead.
                bw = new BufferedWriter(new FileWriter(tempFile));
                bw.write(data);
                // Closing before the copy flushes the buffer, so the copy reads the full content;
                // the second close in finally does nothing on an already closed writer.
                bw.close();
                if (osName.equalsIgnoreCase("windows")) {
                    String userName = null;
                    String password = null;
                    // Without a USERNAME, a null user and password are passed to the native copy.
                    if (credentials.get("USERNAME") != null) {
                        userName = (String) credentials.get("USERNAME");
                        password = (String) credentials.get("PASSWORD");
                    }
                    // Turns the drive letter into an administrative share; for example, device
                    // srv1 with path C:\logs gives \\srv1\C$\logs, and the file name is added
                    // after it.
                    String tempPath = "\\\\" + destinationDevice + "\\" + path.replace(":", "$");
                    FILE_COPY_LOCK.lock();
                    try {
                        ADSNativeHandler.copyFile(tempFilePath, tempPath+File.separator+fileName, destinationDevice, userName, password, isAppend);
                    } finally {
                        FILE_COPY_LOCK.unlock();
                    }
                    addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName, destinationDevice}));                                    
                    status.put("status","true");
                } else {
                    // A second lookup with credentialType "linux" replaces the earlier result for
                    // this branch.
                    credentialDetails.setProperty("credentialType", "linux");
                    credentials = IMUtil.getCredentials(credentialDetails, false);
                    // Defaults to the SSH port 22. A non-numeric PORT_NUMBER makes parseInt throw,
                    // which the generic catch turns into status "false".
                    Integer port = 22;
                    if (credentials.get("PORT_NUMBER") != null) {
                        port = Integer.parseInt((String) credentials.get("PORT_NUMBER"));
                    }
                    String userName = null;
                    String password = null;
                    if (credentials.get("USERNAME") == null) {
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.no_credentials"));
                        status.put("status", "false");
                        return;
                    }
                    userName = (String) credentials.get("USERNAME");
                    password = (String) credentials.get("PASSWORD");
                    // Copies the staging file into the remote path, passing isAppend through; the
                    // null argument is passed exactly as written.
                    boolean result = LinuxHandler.copyToRemoteHost(destinationDevice, userName, password, tempFilePath, path, null, port,isAppend);
                    if(result) {
                        status.put("status", "true");
                        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName, destinationDevice}));                                    
                    } else {
                        addExecutionAudit(3, rb.getString("ads.incident_workflow.error_copy_file"));
                        // After a failed first attempt, credentials are fetched again with the
                        // second argument set to true and the copy is retried once. The failure
                        // audit above stays recorded even if this retry succeeds.
                        credentials = IMUtil.getCredentials(credentialDetails, true);                        
                        if(credentials.get("USERNAME") == null) {
                            status.put("status", "false");
                            addExecutionAudit(3, rb.getString("ads.incident_workflow.no_credentials"));
                            return;
                        } 
                        userName = (String)credentials.get("USERNAME");
                        password = (String)credentials.get("PASSWORD");
                        result = LinuxHandler.copyToRemoteHost(destinationDevice, userName, password,tempFilePath, path, null, port,isAppend);
                        if(result) {
                            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName, destinationDevice}));                                                                
                            status.put("status","true");
                        } else {
                            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_copy_file"));
                            status.put("status", "false");
                            // A third attempt happens only when isCommonCred is present and false;
                            // it repeats the same lookup call as the first retry.
                            if (credentials.get("isCommonCred") != null && !(Boolean) credentials.get("isCommonCred")) {
                                credentials = IMUtil.getCredentials(credentialDetails, true);                        
                                if(credentials == null || credentials.get("USERNAME") == null || ((String)credentials.get("USERNAME")).length() == 0) {
                                    addExecutionAudit(3, rb.getString("ads.incident_workflow.no_common_cred"));
                                    // Returning early is fine for cleanup, because the finally
                                    // block still deletes the staging directory.
                                    return;
                                } else {
                                    userName = credentials.getProperty("USERNAME");
                                    password = credentials.getProperty("PASSWORD");
                                    result = LinuxHandler.copyToRemoteHost(destinationDevice, userName, password, tempFilePath, path, null, port,isAppend);
                                    if(result) {
                                        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName, destinationDevice}));                                                                                                        
                                        status.put("status","true");
                                    } else {
                                        addExecutionAudit(3, rb.getString("ads.incident_workflow.error_copy_file"));
                                    }
                                }
                            }
                        }
                    }
                }
                // Cleanup on the normal path. The finally block calls deleteDirectory again, which
                // returns quietly once the directory no longer exists.
                FileUtils.deleteDirectory(tempDir);
            }
        } catch (ADSADException adExc) {
            // The exception message is used as a resource-bundle key, not shown as raw text.
            addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
            status.put("status", "false");
        } catch (Exception ex) {
            addExecutionAudit(3,ex.toString());
            status.put("status", "false");
        } finally{
            // Runs for every return in the remote branch. On the local path tempDir stays null, so
            // nothing is deleted there.
            try{
                if(bw != null){
                    bw.close();
                }
                if(tempDir != null){
                    FileUtils.deleteDirectory(tempDir);
                }
            } catch(Exception ex){
                logger.log(Level.INFO, "Exception Occurred finally :: "+ex.toString());                
            }
        }
    }
    
    /**
     * Writes straight to path/fileName on this host, using the same status and audit conventions
     * as the remote branch.
     */
    private void writeToFileOnLocalMachine(String destinationDevice, String fileName, String path, String data, Properties status, boolean isAppend) {
        File file = null;
        BufferedWriter bw = null;
        try {
            file = new File(path + File.separator + fileName);
            // An existing file skips creation. If the parent directory is missing, createNewFile
            // throws an IOException, which is audited with its text.
            if (file.exists() || file.createNewFile()) {
                // isAppend true adds to the end of the file; false truncates it before writing.
                bw = new BufferedWriter(new FileWriter(file, isAppend));
                bw.write(data);
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName, destinationDevice}));                
                status.put("status", "true");
            } else {
                addExecutionAudit(3, rb.getString("ads.incident_workflow.unable_to_create_file"));
                status.put("status", "false");
            }
        } catch (Exception ex) {
            addExecutionAudit(3, ex.toString());
            status.put("status", "false");
        } finally {
            // Closing flushes the buffered data; any exception it throws is only logged at INFO
            // level.
            try {
                if(bw != null){
                    bw.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception Occurred write file to local :: " + ex.toString());
            }
        }
    }
}
