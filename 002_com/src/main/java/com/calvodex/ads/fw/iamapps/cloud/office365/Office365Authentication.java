/*
 * Verifies Office 365 credentials by running the MSOnline Connect-MsolService cmdlet in a
 * PowerShell child process. The public constructor makes the authenticator, which holds the status
 * map. The package-private constructor makes a console: it starts PowerShell reading commands from
 * standard input and drains its output and error streams on two threads. authenticate builds a
 * console, writes the script to it and closes it. An empty error stream counts as success;
 * otherwise the error text is mapped to a formatted code and an Office365Exception is thrown.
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
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Office365Authentication implements AuthenticationInterface
   {
       private static Logger logger = Logger.getLogger(Office365Authentication.class.getName());
       private JSONObject host;
       private JSONObject status;
       private ProcessBuilder pb;
       Process p;
       boolean closed = false;
       PrintWriter writer;
       PowerShellStreamHandler outStream;
       PowerShellStreamHandler errStream;
       Thread errThread;
       public static String authMode = "FormVerification";
       
       public Office365Authentication()
       {
           this.host = null;
           this.status = new JSONObject();
       }
       
       /**
        * Starts the given command, for example powershell.exe -NoExit -Command -, where the
        * trailing dash makes PowerShell read its script from stdin. Both streams are drained
        * continuously so the child cannot block on a full pipe buffer.
        */
       Office365Authentication(String[] commandList)
       {
       	this.pb = new ProcessBuilder(commandList);
           try {
           	 this.p = this.pb.start();
           } catch (IOException ex) {
                   throw new RuntimeException("Cannot execute PowerShell.exe",
   					ex);
           }
           this.writer = new PrintWriter(new OutputStreamWriter(
				new BufferedOutputStream((this.p.getOutputStream()))), true
   		);
           this.outStream = new PowerShellStreamHandler((this.p.getInputStream()), System.out);
           this.errStream = new PowerShellStreamHandler(this.p.getErrorStream(), System.out);
           Thread threadForOutStream = new Thread(outStream);
   		Thread threadForErrStream = new Thread(errStream);
   		threadForOutStream.start();
   		threadForErrStream.start();
   		this.errThread = threadForErrStream;
       }
       public void execute(String command) {
       	if (this.closed == false) {
       		this.writer.println(command);
   			this.writer.flush();
   		} else {
   			throw new IllegalStateException("Power console has ben closed.");
   		}
   	}
   	/**
   	 * Sending exit ends the -NoExit session, and waitFor blocks until the process ends. Joining
   	 * the error thread guarantees errStream.output is complete before authenticate reads it.
   	 * Failures here are only printed, not rethrown.
   	 */
   	public void close() throws IOException {
   		try {
   			this.execute("exit");
   			this.p.waitFor();
   			this.errThread.join();
   		} catch (Exception ex) {
   			ex.printStackTrace();
   		}
   	}
       
      /**
       * Turns a value into a PowerShell expression that decodes it back at run time. For example,
       * "ab" has UTF-8 bytes 61 62 and Base64 "YWI=", giving ...FromBase64String('YWI=')).
       */
      private static String toPowerShellString(String value)
   {
   	String encoded = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
   	return "([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "')))";
   }
       
      private String getUserName(String userName, String domain)
   {
   	if (!StrUtil.isValidEmailID(userName)) {
   		userName = userName + "@" + domain;
   	}
	   	return userName;
   }
       
       public boolean authenticate(JSONObject details)
    			throws GeneralSecurityException, IOException, URISyntaxException, JSONException,Office365Exception
    	{
    			String domain = (String) details.get("HOST_NAME");
    			String email = (String) details.get("USER_NAME");
    			String password = (String) details.get("PASSWORD");
    			email = getUserName(email, domain);
    				
    		  // pc is used only as the console. Its status field is not set by this constructor,
    		  // so the result code goes into this object's status instead.
    		  Office365Authentication pc = new Office365Authentication(new String[] { "powershell.exe",
    					"-NoExit", "-Command", "-" });
    		  
    				// values are passed Base64-encoded so they stay inside the PowerShell literals
    				String scriptText = 
    					"import-module MSOnline\r\n" +
    					"$Username = " + toPowerShellString(email) + "\r\n" +
    					"$Password = ConvertTo-SecureString -AsPlainText " + toPowerShellString(password) + " -Force\r\n" +
    					"$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" +
    						 "Connect-MsolService -Credential $Livecred\r\n";
    				pc.execute(scriptText);
            		pc.close();
            		 
            		// A null output means the error handler never read a line. The script then
            		// produced no error text, and the login is taken as successful.
            		if(pc.errStream.output == null) {
            		return true;	
            		}   		
            		if (pc.errStream.output != null) {
            			// Only a missing MSOnline module gets code 00032; any other error text,
            			// including a forced password change, maps to 00002.
            			if (pc.errStream.output.contains("no valid module file")) {
            				this.status.put("eSTATUS",
            						ADSErrorHandler.getFormattedError("00032"));
            			} else if (pc.errStream.output.contains("Your password must be changed")) {
            				this.status.put("eSTATUS",
            						ADSErrorHandler.getFormattedError("00002"));
            			} else {
            				this.status.put("eSTATUS",
            						ADSErrorHandler.getFormattedError("00002"));
            				}
            			} else {
            				this.status.put("eSTATUS",
            					ADSErrorHandler.getFormattedError("00002"));
            			}  
            		throw new Office365Exception((String) this.status.get("eSTATUS"));
       }
   }
