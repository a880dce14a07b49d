/*
 * Builds a per-installation iOS enrollment profile and streams it to the client as a download. It
 * copies a template profile from the certificate directory into a shared output file, replacing
 * each USER_NAME placeholder with the installation ID. It then reads that file back, signs the
 * bytes through IOSProfileConfigHandler.signMobileConfig and writes them to the response. Along
 * the way it records which login and domain requested the installation ID. Failures after the
 * output stream is opened are logged, not rethrown, and the finally block closes each resource in
 * its own try so that one failure does not skip the others.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMConstants;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IOSProfileInstallationHandler {

    private static Logger out = Logger.getLogger(IOSProfileInstallationHandler.class.getName());

    /**
     * Shared map from installation ID to "login-@-domain" text, guarded by synchronizing on the
     * map itself; for login "user1" and domain "corp" the value is "user1-@-corp".
     */
    public static JSONObject iIDUSERMAPING = new JSONObject();

    /**
     * Builds the enrollment profile for the given installation ID, signs it and
     * writes it to the response.
     *
     * @param response          the HttpServletResponse object
     * @param loginName         the login name of the user
     * @param domainName        the domain name of the user
     * @param installationId    the installation ID
     * @return                  the HttpServletResponse object
     */
    public static HttpServletResponse installProfile(HttpServletResponse response, String loginName, String domainName, String installationId) throws Exception {

        ServletOutputStream outStream = null;
        FileInputStream in = null;
        // The stream is taken before the try, so an exception here reaches the caller instead of
        // being logged.
        outStream = response.getOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(outStream);
        try {
            synchronized (iIDUSERMAPING) {
                // A repeated installation ID overwrites its earlier mapping.
                iIDUSERMAPING.put(installationId, loginName + "-@-" + domainName);
            }
            byte[] sendData;
            synchronized (IOSProfileInstallationHandler.class) {
            String line = null;
            BufferedReader br = new BufferedReader(new FileReader(new File(MDMConstants.MDM_CERTS_DIR, "Enroll.mobileconfig")));
            // All requests write the same output file, so writing it and reading it back are done
            // under one lock.
            BufferedWriter bw = new BufferedWriter(new FileWriter(new File(MDMConstants.MDM_CERTS_DIR, "EnrollUser.mobileconfig")));
            while ((line = br.readLine()) != null) {
                if (line.contains("USER_NAME")) {
                    // String.replace substitutes every occurrence on the line, not only the first.
                    line = line.replace("USER_NAME", installationId);
                }
                bw.write(line + "\n");
            }
            br.close();
            bw.close();
            String filePath = MDMConstants.MDM_CERTS_DIR + "EnrollUser.mobileconfig";
            File file = new File(filePath);
            response.setContentType("application/x-apple-aspen-config;charset=utf-8");
            response.setHeader("Content-Disposition", "attachment;filename=\"EnrollUser.mobileconfig\"");

            in = new FileInputStream(file);
            // The buffer is sized from the written file's length, so it holds the whole
            // substituted profile.
            sendData = new byte[(int) file.length()];
            in.read(sendData);
            }

            // Signing runs outside the class lock on the local byte copy, so other requests may
            // rewrite the shared file meanwhile.
            sendData = IOSProfileConfigHandler.signMobileConfig(sendData);

            // The length is taken from the signed bytes because signing changes the size of the
            // plain profile.
            response.setContentLength(sendData.length);

            bos.write(sendData, 0, sendData.length);

        } catch (Exception e) {
            // The response is still returned after a logged error, with whatever was written so
            // far.
            out.log(Level.INFO, "Exception occured at installProfile." + e.getMessage());
        } finally {

            try {
                bos.flush();
            } catch (Exception e) {
                out.log(Level.INFO, "Exception occured at installProfile. " + e.getMessage());
            }

            try {
                in.close();
            } catch (Exception e) {
                out.log(Level.INFO, "Exception occured at installProfile. " + e.getMessage());
            }

            try {
                bos.close();
            } catch (Exception e) {
                out.log(Level.INFO, "Exception occured at installProfile. " + e.getMessage());
            }

            try {
                // Forces out any bytes the container still holds before its stream is closed
                // below.
                response.flushBuffer();
            } catch (Exception e) {
                out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            }

            try {
                outStream.close();
            } catch (Exception e) {
                out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
            }
        }
        return response;
    }

}
