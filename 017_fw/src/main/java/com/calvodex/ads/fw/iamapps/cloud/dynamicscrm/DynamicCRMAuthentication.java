/*
 * Checks a user's credentials against MSOnline by running a PowerShell session. authenticate pulls
 * host, user and password from the details and qualifies a bare user name with the domain. It then
 * builds a second instance, whose package-private constructor launches powershell.exe reading from
 * standard input, and writes a script that imports MSOnline and calls Connect-MsolService. After
 * closing that session, it judges the result only by whether the error stream handler captured
 * text, mapping any such text to a formatted error kept under "eSTATUS" and thrown as an
 * Office365Exception.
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

public class DynamicCRMAuthentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger(DynamicCRMAuthentication.class.getName());
    private JSONObject host = null;
    /**
     * Created only by the no-argument constructor, so authenticate must run on such an instance;
     * the process-running instance leaves it null.
     */
    private JSONObject status;
    private ProcessBuilder pb;
    Process p;
    boolean closed = false;
    PrintWriter writer;
    private PowerShellStreamHandler consoleOut, consoleErr;
    private Thread outThread, errThread;

    public DynamicCRMAuthentication() {
        host = null;
        status = new JSONObject();
    }

    public String getUserName(String mail, String domain) {
        if (!StrUtil.isValidEmailID(mail)) {
            mail = mail + "@" + domain;
        }
        return mail;
    }

    /**
     * Starts the process at once and wraps a launch IOException in a RuntimeException; stdout and
     * stderr are drained on their own threads so a full pipe cannot stall the script.
     */
    DynamicCRMAuthentication(String[] commandList) {
        pb = new ProcessBuilder(commandList);
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
        }
        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);
        consoleOut = new PowerShellStreamHandler(p.getInputStream(), System.out);
        consoleErr = new PowerShellStreamHandler(p.getErrorStream(), System.out);
        outThread = new Thread(consoleOut);
        errThread = new Thread(consoleErr);
        outThread.start();
        errThread.start();
    }

    public boolean authenticate(JSONObject details) throws Exception {
        String domainName = (String) details.get(IAMConstants.IAM_HOST_NAME);
        String email = (String) details.get(IAMConstants.IAM_USER_NAME);
        String password = (String) details.get(IAMConstants.IAM_PASSWORD);
        email = getUserName(email, domainName);
        // With "-Command -" PowerShell reads commands from standard input, and "-NoExit" keeps it
        // running until close sends exit.
        DynamicCRMAuthentication pc = new DynamicCRMAuthentication(new String[]{"powershell.exe", "-NoExit", "-Command", "-"});
        // Values are passed Base64-encoded so no quote or line break in them can leave the PowerShell literal
        String scriptText = "import-module MSOnline\r\n"
                + "$Username = " + toPowerShellString(email) + "\r\n"
                + "$Password = ConvertTo-SecureString -AsPlainText " + toPowerShellString(password) + " -Force\r\n"
                + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
                + "Connect-MsolService -Credential $Livecred\r\n";
        pc.execute(scriptText);
        // Close must finish before the error output is read, since it waits for the process and
        // joins both reader threads.
        pc.close();
        PowerShellStreamHandler errStream = pc.consoleErr;
        if (errStream.output == null) {
            return true;
        } else if (errStream.output != null) {
            // Missing-module text maps to 00001; any other error text, including a forced password
            // change, maps to 00002.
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
        throw new Office365Exception((String) status.get("eSTATUS"));
    }

    /**
     * Turns the value into a PowerShell expression that decodes its UTF-8 Base64 form at run time;
     * for "ab" the embedded text is 'YWI='.
     */
    private static String toPowerShellString(String value) {
        String encoded = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
        return "([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "')))";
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
     * Any failure while exiting, waiting or joining is printed and swallowed, so close returns
     * normally even if the process did not end cleanly.
     */
    public void close() throws IOException {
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
