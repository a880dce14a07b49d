/*
 * Checks Office 365 credentials by running a PowerShell session that imports MSOnline and calls
 * Connect-MsolService. authenticate starts powershell.exe through the array constructor. That
 * constructor connects a writer to the process input and a PowerShellStreamHandler thread to each
 * output stream. execute sends the script and close ends the session. Whether anything reached the
 * error stream then decides between success and an Office365Exception.
 */
package com.calvodex.ads.fw.iamapps.cloud.office365;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Office365Authentication implements AuthenticationInterface{
    private static Logger logger = Logger.getLogger(Office365Authentication.class.getName());
    private JSONObject host;
    private JSONObject status;
    private ProcessBuilder pb;
    Process p;
    boolean closed = false;
    PrintWriter writer;
    /**
     * These are static, so each process-starting constructor replaces the handlers for every
     * instance.
     */
    static PowerShellStreamHandler outStream;
    static PowerShellStreamHandler errStream;
    public static String authMode = "FormVerification";
    private PowerShellStreamHandler processErrStream;
    private Thread outThread;
    private Thread errThread;
    
    public Office365Authentication() {
        host = null;
        status = new JSONObject();
    }
    
    /**
     * Starts the process at once and turns an IOException into a RuntimeException. Each stream is
     * drained on its own thread so the process never stalls on a full pipe.
     */
    Office365Authentication(String[] commandList) {
        pb = new ProcessBuilder(commandList);
        
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
        }
        
        // Autoflush is on, so each println reaches the process immediately.
        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);
        PowerShellStreamHandler processOutStream = new PowerShellStreamHandler(p.getInputStream(), System.out);
        processErrStream = new PowerShellStreamHandler(p.getErrorStream(), System.out);
        outStream = processOutStream;
        errStream = processErrStream;
        
        outThread = new Thread(processOutStream);
        errThread = new Thread(processErrStream);
        
        outThread.start();
        errThread.start();
    }
    
    public void execute(String command) {
        if (!closed) {
            writer.println(command);
            writer.flush();
        } else {
            throw new IllegalStateException("Power console has ben closed.");
        }
    }
    
    /**
     * The readers reach end of stream only after the process exits. Joining them after waitFor
     * therefore leaves their output complete before authenticate reads it. Exceptions here are
     * printed, not thrown.
     */
    public void close() throws java.io.IOException {
        try {
            execute("exit");
            p.waitFor();
            if (outThread != null) {
                outThread.join();
            }
            if (errThread != null) {
                errThread.join();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }
    
    /**
     * Wraps a value in a parenthesized single-quoted string, e.g. O'Neil becomes ('O''Neil') and
     * a\nb becomes ('a' + [char]10 + 'b').
     */
    private static String psLiteral(String value) {
        StringBuilder sb = new StringBuilder("('");
        for (char c : value.toCharArray()) {
            if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
                sb.append(c).append(c);
            } else if (c == '\r' || c == '\n' || c == '\u0085' || c == '\u2028' || c == '\u2029') {
                sb.append("' + [char]").append((int) c).append(" + '");
            } else {
                sb.append(c);
            }
        }
        return sb.append("')").toString();
    }
    
    private String getUserName(String userName, String domain){
        if (!StrUtil.isValidEmailID(userName)) userName += "@" + domain;
        return userName;
    }
    
    @Override
    public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException, Office365Exception {
        String domain = (String)details.get("HOST_NAME");
        String email = (String)details.get("USER_NAME");
        String password = (String)details.get("PASSWORD");
        email = getUserName(email, domain);
        
        // A separate instance owns the process, and this instance keeps only status. "-Command -"
        // makes PowerShell read commands from standard input.
        Office365Authentication pc = new Office365Authentication(new String[] {"powershell.exe","-NoExit","-Command","-"});
        
        // Quote characters are doubled and line breaks emitted as [char] codes so the values stay inside PowerShell single-quoted literals
        String scriptText = "import-module MSOnline\r\n" +
                            "$Username = " + psLiteral(email) +  "\r\n" +
                            "$Password = ConvertTo-SecureString -AsPlainText " + psLiteral(password) + " -Force\r\n" +
                            "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" +
                            "Connect-MsolService -Credential $Livecred\r\n";
        // The whole script is sent in one println, and close must follow so the readers finish.
        pc.execute(scriptText);
        pc.close();
        
        boolean readersFinished = pc.errThread != null && !pc.errThread.isAlive()
                && pc.outThread != null && !pc.outThread.isAlive();
        String errOutput = pc.processErrStream.output;
        // Success requires both readers to have ended and nothing written to standard error.
        if(readersFinished && errOutput == null){
            return true;
        }
        // Only the missing-module text gets its own code, and every other error text or an
        // unfinished reader maps to 00002.
        if(errOutput != null){
            if(errOutput.contains("no valid module file")){
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00032"));
            }else if(errOutput.contains("Your password must be changed"))
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
            else{
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
            }
        }else{
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
        }
        throw new Office365Exception((String) status.get("eSTATUS"));
    }
}
