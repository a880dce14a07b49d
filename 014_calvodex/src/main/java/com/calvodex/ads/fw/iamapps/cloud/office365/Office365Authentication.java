/*
 * Verifies Office 365 credentials through a PowerShell child process whose stdin is its command
 * source. authenticate creates a helper instance whose constructor launches the process and starts
 * threads draining its stdout and stderr. It sends a script that loads MSOnline, builds a
 * PSCredential from the Base64-wrapped user name and password, and calls Connect-MsolService.
 * After execute and close, authenticate joins the stderr thread itself and reads errHandler. A
 * null output means success; any other output is raised as an Office365Exception with a formatted
 * error.
 */
package com.calvodex.ads.fw.iamapps.cloud.office365;

import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Office365Authentication implements AuthenticationInterface{
	private static Logger logger = Logger.getLogger(Office365Authentication.class.getName());
	private JSONObject host=null;
	private JSONObject status;
	private ProcessBuilder pb;
	Process p;
    boolean closed = false;
    PrintWriter writer;
    /**
     * authenticate reads the error stream through the handler of the instance it created.
     */
    private PowerShellStreamHandler errHandler;
    /**
     * Only the stderr thread is kept, because authenticate must wait for its text to be complete;
     * the stdout thread lives only in a local variable of the constructor.
     */
    private Thread errDrainThread;
    
    public static String authMode = "FormVerification";
    
	public Office365Authentication() {
		status = new JSONObject();
	}
	
	/**
	 * Launch failure is wrapped in an unchecked RuntimeException, so an instance built here always
	 * has a started process and running drain threads.
	 */
	Office365Authentication(String[] commandList) {
		  pb = new ProcessBuilder(commandList);
		  	
	        try {
	        	p = pb.start();
	        } catch (IOException ex) {
	            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
	        }
	        // The writer autoflushes on println, so each script reaches the child's stdin as soon
	        // as execute writes it.
	        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);
	        
	        // Draining both pipes on separate threads keeps the child from blocking on a full
	        // buffer; both handlers echo to System.out.
	        PowerShellStreamHandler outHandler =
	                new PowerShellStreamHandler(p.getInputStream(), System.out);

	        errHandler =
	                new PowerShellStreamHandler(p.getErrorStream(), System.out);

	        
	        Thread outThread = new Thread(outHandler);
	        Thread errThread = new Thread(errHandler);
	        errDrainThread = errThread;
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
	   * Sends exit and waits for the process to end; exceptions are printed and swallowed, so
	   * authenticate still proceeds to join the drain thread.
	   */
	  public void close() throws IOException {
	        try {
	        	execute("exit");
	            p.waitFor();
	            
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }

	/**
	 * The Base64 text can hold only letters, digits, +, / and =, so a quote in the value cannot
	 * break the single-quoted literal; for example "ab" becomes 'YWI=' and is decoded back by
	 * PowerShell.
	 */
	private static String toPowerShellString(String value) {
		String encoded = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
		return "[System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "'))";
	}

	private String getUserName(String userName, String domain) {
		// A value StrUtil accepts as an email is kept as is; a bare name n with domain d becomes
		// n@d.
		if (!StrUtil.isValidEmailID(userName)) {
			userName = userName + "@" + domain;
		}
		return userName;
	}
	
	
	/**
	 * Authenticate O365 Credentials
	 * 
	 * @return boolean
	 */
	@Override
	public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException, Office365Exception{
		String domain = (String)details.get(IAMConstants.IAM_HOST_NAME);
		String email = (String)details.get(IAMConstants.IAM_USER_NAME);
		String password = (String)details.get(IAMConstants.IAM_PASSWORD);
		email = getUserName(email, domain);
		
		// When the JVM reports x86, the Sysnative path is used, which lets a 32-bit process on
		// Windows reach the 64-bit system PowerShell instead of the redirected one.
		String cmd = System.getProperty("os.arch").equalsIgnoreCase("x86") ? "C:\\Windows\\Sysnative\\WindowsPowerShell\\v1.0\\powershell.exe" : "powershell.exe";
		
		Office365Authentication pc = new Office365Authentication(new String[]{cmd,"-NoExit","-Command","-"});
	   
		String scriptText = "import-module MSOnline\r\n"
				+ "$Username = "+toPowerShellString(email)+"\r\n"
				+ "$Password = ConvertTo-SecureString -AsPlainText ("+toPowerShellString(password)+") -Force\r\n"
				+ "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
				+ "Connect-MsolService -Credential $Livecred\r\n";
		
		pc.execute(scriptText);
		// The error output must be checked only after close and after the error drain thread
		// has finished, because all error text has been read by then.
		pc.close();
		try {
			pc.errDrainThread.join();
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is reported as
			// InterruptedIOException, which fits the declared IOException.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while reading PowerShell output");
		}
		PowerShellStreamHandler errStream = pc.errHandler;
		
		// On error text, the module-missing message selects 00032 and every other message 00002
		// for getFormattedError, and the method then throws.
		if (errStream.output == null) {
     		return true;
     	}else {
     		if(errStream.output != null){
     			if(errStream.output.contains("no valid module file")){
     				status.put("eSTATUS",ADSErrorHandler.getFormattedError("00032"));
     			}else if(errStream.output.contains("Your password must be changed")){
     				status.put("eSTATUS",ADSErrorHandler.getFormattedError("00002"));
     			}else{
     				status.put("eSTATUS",ADSErrorHandler.getFormattedError("00002"));
     			}
     		}else{
     			status.put("eSTATUS",ADSErrorHandler.getFormattedError("00002"));
     		}
     	}
		throw new Office365Exception((String) status.get("eSTATUS"));
	}
}
