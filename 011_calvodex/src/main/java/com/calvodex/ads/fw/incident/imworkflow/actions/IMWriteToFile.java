/*
 * Writes workflow-supplied data to a file named by the input map, either directly on this machine
 * or on a remote device. For a remote device the data is first staged in a directory under
 * server.dir/temp named after executionId, then copied across. When the device's stored credential
 * TYPE is windows, the copy goes through a native call over the administrative share; otherwise it
 * goes over SSH, with one retry using a second credential lookup. The outcome is reported only
 * through the "status" property ("true"/"false") and execution audits, and the staging directory
 * is removed in the finally block.
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.ssh.SSHConnectionProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class IMWriteToFile extends IMBlockAction{
    /**
     * Static, so it is shared by every instance; only the native Windows copy takes it, which
     * serialises those copies across concurrent executions.
     */
    private static final Lock FILE_COPY_LOCK = new ReentrantLock();
    /**
     * Inputs are read from the map as strings; a missing or non-"true" isAppend or
     * prependTimeStamp parses to false, giving an overwrite with no timestamp.
     */
    @Override
    public void execute(HashMap input, Properties status) {
        BufferedWriter bw = null;
        File tempDir = null;
        try {
            String data = (String)input.get("data");
            String path = (String)input.get("path");
            String destinationDevice = (String)input.get("destinationDevice");
            String fileName = (String)input.get("fileName");
            boolean isAppend = Boolean.parseBoolean((String)input.get("isAppend"));
            boolean prependTimeStamp = Boolean.parseBoolean((String)input.get("prependTimeStamp"));
            
            // prependTimeStamp wins over isAppend: data becomes newline + formatted time + newline
            // + data, even when overwriting. With only isAppend, a single leading newline starts
            // the appended text on a fresh line.
            if(prependTimeStamp){
                data = System.getProperty("line.separator") + TimeUtil.formatDate(System.currentTimeMillis()) + System.getProperty("line.separator")  + data;
            }else if(isAppend){
                data = System.getProperty("line.separator") + data;
            }
            
            // %SERVER_HOME% is replaced with product.home, falling back to server.home; if neither
            // is set the action fails before anything is written.
            if(path.contains("%SERVER_HOME%")){
                String serverDir = System.getProperty("product.home");
                if(serverDir == null){
                    serverDir = System.getProperty("server.home");
                }
                if(serverDir == null){
                    status.put("status", "false");
                    addExecutionAudit(3,rb.getString("ads.incident_workflow.directory_not_found"));
                    return;
                }
                path = path.replace("%SERVER_HOME%", serverDir);
            }   
            
            // Local writes bypass staging and credentials entirely.
            if (CommonUtil.isSameHost(destinationDevice)) {
              logger.log(Level.FINE, "Writing to file on local machine");
              writeToFileOnLocalMachine(destinationDevice, fileName, path, data, status, isAppend);
            } else {
              logger.log(Level.FINE, "Writing to file on remote machine :: " + destinationDevice);
              String tempDirName = "" + executionId;
              Properties credentialDetails = new Properties();
              credentialDetails.setProperty("destinationDevice", destinationDevice);
              // This first lookup only supplies TYPE; if credentials or TYPE are null, osName
              // stays empty and the SSH branch is taken.
              Properties credentials = IMUtil.getCredentials(credentialDetails, false);
              String osName = new String();
              if(credentials != null && credentials.get("TYPE") != null){
                  osName = (String)credentials.get("TYPE");
              }   
              // Staging lives under server.dir, not the resolved server home used for
              // %SERVER_HOME%.
              String tempDirPath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + tempDirName;
              tempDir = new File(tempDirPath);
              if (!tempDir.exists()) {
                tempDir.mkdirs();
              }   

              String tempFilePath = tempDirPath + File.separator + fileName;
              File tempFile = new File(tempFilePath);
              // The canonical-path check rejects a fileName that escapes the staging directory,
              // e.g. "../x". createNewFile returning false (file already present) also fails. The
              // early return skips the delete on 168, but finally still removes the directory.
              if (!tempFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator) || !tempFile.createNewFile()) {
                addExecutionAudit(3, rb.getString("ads.incident_workflow.unable_to_create_file"));
                status.put("status","false");
                return;
              }
              // Opened without the append flag, so the staged file holds only this data; appending
              // to the real target is left to the copy step via isAppend.
              bw = new BufferedWriter(new FileWriter(tempFile));                  
              bw.write(data);
              // Closed before copying so every byte is flushed to disk; the second close in
              // finally is then a no-op.
              bw.close();
              if (osName.equalsIgnoreCase("windows")) {              
                String userName = null;
                String password = null;
                // credentials is non-null here, since osName can only be "windows" when it was.
                // Without a USERNAME, both user and password go to the native copy as null.
                if(credentials.get("USERNAME") != null){
                    userName = (String)credentials.get("USERNAME");
                    password = (String)credentials.get("PASSWORD");
                }
                //Reaches the path through the administrative share, e.g. Z:\dir becomes \\host\Z$\dir
                String tempPath = "\\\\" + destinationDevice + "\\" + path.replace(":", "$");
                FILE_COPY_LOCK.lock();
                try {
                    // The target is the share path plus the server's File.separator plus fileName.
                    ADSNativeHandler.copyFile(tempFilePath, tempPath + File.separator + fileName, destinationDevice, userName, password, isAppend);
                } finally {
                    FILE_COPY_LOCK.unlock();
                }
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName,destinationDevice}));
                status.put("status", "true");
              } else {
                  // A second lookup with credentialType "linux" fetches the SSH user, password and
                  // port.
                  credentialDetails.setProperty("credentialType", "linux");
                  credentials = IMUtil.getCredentials(credentialDetails, false);
                  Integer port = 22;
                  // Port defaults to 22; the literal string "null" counts as absent. A non-numeric
                  // value throws NumberFormatException, which the generic handler reports.
                  if(credentials.get("PORT") != null && !"null".equals(credentials.get("PORT"))){
                      port = Integer.parseInt((String)credentials.get("PORT"));
                  }
                  String userName = null;
                  String password = null;
                  if(credentials.get("USERNAME")== null){
                      addExecutionAudit(3,rb.getString("ads.incident_workflow.no_credentials"));
                      status.put("status", "false");
                      return;
                  }
                  userName = (String) credentials.get("USERNAME");
                  password = (String) credentials.get("PASSWORD");
                  // When no PASSWORD is stored, AUTH_CHALLENGE is used as the secret instead.
                  if(password == null){
                     password = credentials.getProperty("AUTH_CHALLENGE"); 
                  }
                  SSHConnectionProvider sshSession = new SSHConnectionProvider(destinationDevice, userName, password,port);
                  sshSession.connect();
                  boolean result = false;
                  try{
                      String cmd = null;
                      // No command is passed to the copy, only source, target directory and the
                      // append flag.
                      result = sshSession.copyToRemoteHost(tempFilePath, path, cmd, isAppend);
                  }catch(Exception e){
                      result = false;
                      logger.log(Level.INFO, e.getMessage(),e);
                  }
                  // Any exception from the copy counts as failure and is only logged, so control
                  // reaches the retry below.
                  if(result){
                      status.put("status", "true");
                      addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName,destinationDevice}));
                  }else{                      
                      addExecutionAudit(3, rb.getString("ads.incident_workflow.error_copy_file"));
                      // The retry looks up credentials again with true as the flag and opens a
                      // fresh session. The first session stays open until 166, or until 140 when
                      // the lookup yields no user.
                      credentials = IMUtil.getCredentials(credentialDetails, true);
                      if(credentials.get("USERNAME")==null){
                          status.put("status", "false");
                          addExecutionAudit(3,rb.getString("ads.incident_workflow.no_credentials"));
                          sshSession.disconnect();
                          return;
                      }
                      userName = (String) credentials.get("USERNAME");
                      password = (String) credentials.get("PASSWORD");
                      if(password == null){
                         password = credentials.getProperty("AUTH_CHALLENGE"); 
                      }
                      SSHConnectionProvider sshSession1 = new SSHConnectionProvider(destinationDevice, userName, password,port);
                      sshSession1.connect();
                      try{
                          String cmd = null;
                          result = sshSession1.copyToRemoteHost(tempFilePath, path, cmd, isAppend);
                      }catch(Exception e){
                          result = false;
                          logger.log(Level.INFO, e.getMessage(),e);
                      }                       
                      // The retry session is closed before the result is checked, so it never
                      // outlives this block.
                      sshSession1.disconnect();
                      if(result){
                          addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName,destinationDevice}));
                          status.put("status", "true");
                      }else{
                          addExecutionAudit(3, rb.getString("ads.incident_workflow.error_copy_file"));
                          status.put("status", "false");
                      }                      
                  }
                  sshSession.disconnect();
              }
              // Staging is deleted as soon as the copy finishes. The delete in finally then finds
              // nothing, which FileUtils.deleteDirectory tolerates.
              FileUtils.deleteDirectory(tempDir);
            }           
            
        }catch(ADSADException adExc){
            // The exception's message is treated as a resource key and resolved through rb.
            this.addExecutionAudit(3, rb.getString(adExc.getExceptionMsg()));
            status.put("status", "false");
        }catch(Exception excep){
            // Authentication failure is detected only by the "Auth fail" text in the message; an
            // unknown host is detected by the exception's cause and reported with the device name.
            if(excep.getMessage() != null && excep.getMessage().contains("Auth fail")){
                addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured_Auth_Fail"));
                status.put("status", "false");
                return;
            } else if (excep.getCause() instanceof UnknownHostException) {
              addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured") + ":  " + rb.getString("ads.incident_workflow.cannot_find_host") + "-> " + (String) input.get("destinationDevice"));
              status.put("status", "false");
              return;
            }
            logger.log(Level.INFO, "", excep);
            // Any other failure is logged with its stack trace and audited with the raw message
            // appended.
            addExecutionAudit(3, rb.getString("ads.incident_workflow.error_occured")+excep.getMessage());
            status.put("status", "false");
        }finally{
            // Runs after every return above, so the writer is closed and staging removed on
            // success, on early failure and on exceptions alike.
            try{
                if(bw != null){
                    bw.close();
                }
                if(tempDir != null){
                    FileUtils.deleteDirectory(tempDir);
                }
            }catch(Exception ex){
               logger.log(Level.INFO, "", ex);                
            }
        }
    }
    /**
     * Writes straight to path/fileName on this machine. The file is created if absent, and the
     * FileWriter append flag decides between overwriting and appending.
     */
    private void writeToFileOnLocalMachine(String destinationDevice, String fileName, String path, String data,Properties status, boolean isAppend){
        File file = null;
        BufferedWriter bw = null;
        try{
            file = new File(path+ File.separator + fileName);
            // An existing file is reused as is; createNewFile returns false only if the file
            // appeared in between.
            if(!file.exists()){
                if(!file.createNewFile()){
                    addExecutionAudit(3, rb.getString("ads.incident_workflow.unable_to_create_file"));
                    status.put("status", "false");
                    return;
                }                
            }    
            // The append flag here does the work that the remote branch delegates to the copy.
            bw = new BufferedWriter(new FileWriter(file,isAppend));
            bw.write(data);
            // Success is recorded before the writer is closed; the buffered data is only flushed
            // by the close in finally.
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.data_written_to_on", new String[]{fileName,destinationDevice}));
            status.put("status", "true");
        }catch(Exception ex){
            // A missing directory is recognised only by this message text in the exception string;
            // any other error is audited verbatim.
            if(ex.toString().contains("The system cannot find the path specified")){
                addExecutionAudit(3, rb.getString("ads.incident_workflow.cannot_find_location"));
            }else{
                addExecutionAudit(3, ex.toString());
            }
            // Both failure paths mark status false and log the full exception.
            status.put("status", "false");
            logger.log(Level.INFO, "", ex);
        }finally{
            try{
            // Close errors are only logged and do not change the status already set.
            if(bw != null){
                bw.close();
            }
            }catch(Exception ex){
                logger.log(Level.INFO, "", ex);
            }
        }
    } 
}
