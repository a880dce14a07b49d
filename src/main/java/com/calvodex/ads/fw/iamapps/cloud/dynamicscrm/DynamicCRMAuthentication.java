/*
 * Checks credentials for this CRM integration by signing in with the MSOnline Connect-MsolService
 * cmdlet in a PowerShell child process and judging the result from the process's error stream. The
 * no-arg constructor builds the authenticator that holds status. The package-private constructor
 * builds a console instance with a writer to stdin and two reader threads. authenticate uses a
 * separate console for each call and throws Office365Exception with a formatted code on failure.
 */
package com.calvodex.ads.fw.iamapps.cloud.dynamicscrm;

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

public class DynamicCRMAuthentication implements AuthenticationInterface
   {
       private static Logger logger = Logger.getLogger(DynamicCRMAuthentication.class.getName());
       private JSONObject host;
       private JSONObject status;
       private ProcessBuilder pb;
       Process p;
       boolean closed = false;
       PrintWriter writer;
       PowerShellStreamHandler outStream;
       PowerShellStreamHandler errStream;
       private Thread threadForOutStream;
       private Thread threadForErrStream;
       
       public DynamicCRMAuthentication()
       {
           this.host = null;
           this.status = new JSONObject();
       }
       
       public String getUserName(String mail, String domain)
       {	
	       	if (!StrUtil.isValidEmailID(mail)) {
	    	   	mail = mail + "@" + domain;
	       	}  
		    return mail;
       }
       
       /**
        * Starts the given command, which reads its script from stdin when run as powershell.exe
        * -Command -. Both reader threads are kept in fields so that close can join them.
        */
       DynamicCRMAuthentication(String[] commandList)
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
           this.threadForOutStream = new Thread(this.outStream);
   		this.threadForErrStream = new Thread(this.errStream);
   		threadForOutStream.start();
   		threadForErrStream.start();
       }
       
       public boolean authenticate(JSONObject details) throws Exception
       {
       	String domainName = (String) details.get("HOST_NAME");
       	String email = (String) details.get("USER_NAME");
       	String password = (String) details.get("PASSWORD");
           	email = this.getUserName(email, domainName);
           
           // The console instance is separate from this one, and this object's status receives the
           // error code. One PowerShell process is started per authenticate call.
           DynamicCRMAuthentication pc = new DynamicCRMAuthentication(new String[] { "powershell.exe",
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
   		// This is read only after close has joined both reader threads, so output holds all the
   		// error text. A null output means no error line was printed and the login succeeded.
   		PowerShellStreamHandler errStream = pc.errStream;
   		
   		if(errStream.output == null) {
   		return true;	
   		}   		
   		if (errStream.output != null) {
   			// A missing MSOnline module maps to 00001 here; every other error text maps to 00002.
   			if (errStream.output.contains("no valid module file")) {
   				this.status.put("eSTATUS",
   						ADSErrorHandler.getFormattedError("00001"));
   			} else if (errStream.output.contains("Your password must be changed")) {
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
       /**
        * Base64-encodes the UTF-8 bytes and wraps them in a PowerShell decode expression, so "ab"
        * becomes FromBase64String('YWI=').
        */
       private static String toPowerShellString(String value) {
       	String encoded = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
       	return "([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "')))";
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
   	 * exit ends the -NoExit session. Waiting for the process and joining both threads ensures the
   	 * streams are fully drained before errStream.output is read. Any exception is printed and
   	 * swallowed.
   	 */
   	public void close() throws IOException {
   		try {
   			this.execute("exit");
   			this.p.waitFor();
   			this.threadForOutStream.join();
   			this.threadForErrStream.join();
   		} catch (Exception ex) {
   			ex.printStackTrace();
   		}
   	}
}
