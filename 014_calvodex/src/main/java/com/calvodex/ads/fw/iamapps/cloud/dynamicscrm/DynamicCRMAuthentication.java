/*
 * Checks a user's credentials by starting a PowerShell child process. It writes a script to the
 * child's standard input that loads MSOnline and calls Connect-MsolService, then judges the result
 * from the text captured on the child's error stream. authenticate builds a second instance
 * through the package-private constructor, and that instance owns the process, the stdin writer
 * and two drain threads. authenticate then calls execute with the script, then close, and only
 * after that reads that instance's errStream. Any captured error text becomes an
 * Office365Exception carrying a message formatted by ADSErrorHandler.
 */
package com.calvodex.ads.fw.iamapps.cloud.dynamicscrm;

import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.iamapps.cloud.office365.Office365Exception;
import com.calvodex.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler;
import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DynamicCRMAuthentication implements AuthenticationInterface{
	private static Logger logger = Logger.getLogger(DynamicCRMAuthentication.class.getName());
	private JSONObject host=null;
	private JSONObject status;
	private ProcessBuilder pb;
	Process p;
    boolean closed = false;
    PrintWriter writer;
    /**
     * Each instance has its own handlers. authenticate reads errStream from the helper instance it created.
     */
    PowerShellStreamHandler outStream;
    PowerShellStreamHandler errStream;
    Thread outThread;
    Thread errThread;
    
	public DynamicCRMAuthentication() {
		status = new JSONObject();
	}
	
	/**
	 * Returns userName unchanged when StrUtil accepts it as an email ID; otherwise it appends "@"
	 * and the domain, so a bare name n with domain d becomes n@d.
	 */
	public String getUserName(String userName, String domain) {
		if (!StrUtil.isValidEmailID(userName)) {
			userName = userName + "@" + domain;
		}
		return userName;
	}
	
	/**
	 * Starts the process at once; a launch failure is rethrown as an unchecked RuntimeException,
	 * so an instance built here always has a started process.
	 */
	DynamicCRMAuthentication(String[] commandList) {
		  	pb = new ProcessBuilder(commandList);
		  	
	        try {
	        	p = pb.start();
	        } catch (IOException ex) {
	            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
	        }
	        // The writer autoflushes on println, so each script handed to execute reaches the
	        // child's stdin immediately.
	        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);
	        
	        // Each child output stream is read on its own thread so the child does not stall on a
	        // full pipe buffer while this side writes or waits; both handlers echo to System.out.
	        outStream =
	                new PowerShellStreamHandler(p.getInputStream(), System.out);

	        errStream =
	                new PowerShellStreamHandler(p.getErrorStream(), System.out);

	        
	        outThread = new Thread(outStream);
	        errThread = new Thread(errStream);
	        outThread.start();
	        errThread.start();
	}
	
	/**
	 * Authenticate O365 Credentials
	 * @return boolean
	 * @throws Exception 
	 */
	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		String domainName = (String)details.get(IAMConstants.IAM_HOST_NAME);
		String email = (String)details.get(IAMConstants.IAM_USER_NAME);
		String password = (String)details.get(IAMConstants.IAM_PASSWORD);
		email = getUserName(email, domainName);
		
		// With -Command - PowerShell reads its commands from stdin, and -NoExit keeps it running
		// until close sends exit.
		DynamicCRMAuthentication pc = new DynamicCRMAuthentication(new String[]{"powershell.exe","-NoExit","-Command","-"});
	   
		String scriptText = "import-module MSOnline\r\n"
				+ "$Username = "+toPowerShellString(email)+"\r\n"
				+ "$Password = ConvertTo-SecureString -AsPlainText ("+toPowerShellString(password)+") -Force\r\n"
				+ "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
				+ "Connect-MsolService -Credential $Livecred\r\n";
			pc.execute(scriptText);
			// close waits for the process to exit and the drain threads to finish, so errStream has
			// received the error output before it is checked.
			pc.close();
			PowerShellStreamHandler errStream = pc.errStream;
		
		// A null output on the error handler counts as success; otherwise the module-missing
		// message selects 00001 and every other message 00002 for getFormattedError, and the
		// method throws.
		if (errStream.output == null) {
			return true;
		} else {
			if (errStream.output != null) {
				if (errStream.output.contains("no valid module file")) {
					status.put("eSTATUS", ADSErrorHandler.getFormattedError("00001"));
				} else if (errStream.output.contains("Your password must be changed")) {
					status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
				} else {
					status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
				}
			} else {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
			}
		}
		throw new Office365Exception((String) status.get("eSTATUS"));
	}
	
	private static String toPowerShellString(String value) {
		// Base64 output holds only letters, digits, +, / and =, so a quote in a name or password
		// cannot end the single-quoted literal; PowerShell decodes it back at run time, e.g. "ab"
		// becomes 'YWI='.
		String encoded = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
		return "[System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "'))";
	}
	
	public void execute(String command) {
            
        // Throws IllegalStateException instead of writing once closed is true.
        if (!closed) {
            
            writer.println(command);
            writer.flush();
            
        } else {
            throw new IllegalStateException("Power console has ben closed.");
        }
	}
	
	  public void close() throws IOException {
	        // Any exception here, including an interrupted wait, is printed and swallowed, so
	        // authenticate goes on to read errStream even if the wait failed.
	        try {
	        	execute("exit");
	            p.waitFor();
	            outThread.join();
	            errThread.join();
	            
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }
}
