/*
 * Setup program run through main against the server.home directory. It writes a random ECTag
 * through ConfigurationParser when conf/customer-config.xml is absent, and turns gen.db.password
 * on in the listed conf files that exist. It then runs changeDBPassword.bat to give the database
 * superuser a random password and records that password in database_params.conf. The steps run in
 * that fixed order, and each one catches its own exceptions, so a failure only prints and the next
 * step still runs. The static serverHome, set first in main, is shared by the script and
 * params-file steps.
 */
package com.adventnet.sym.adsm.common.server.security;

import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;

public class SecureDatabase {

    /**
     * Null until main assigns it, so the script and params-file paths built from it are only right
     * after main has started.
     */
    private static String serverHome;

    public static void main(String[] args) {

        System.out.println("SecureDatabase started");
        serverHome = System.getProperty("server.home");
        generateRandomEcTagValue();
        enableRandomDbPassword();

        changePasswordInDb();

        System.out.println("SecureDatabase completed");
    }


    private static void generateRandomEcTagValue() {
        System.out.println("generateRandomEcTagValue started");
        try {
            //Generating random ECTag value only if the customer-config.xml file does not exists
            String defaultPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            //FOr any existing servers, it will not change the ECTag value.
            if (new File(defaultPath).exists()){
                System.out.println("customer-config.xml already exists");
            }
            else {
                HashMap<String, String> confNameVsValue = new HashMap<String, String>();
                // If generateECTag fails it returns null, and that null is what gets passed as the
                // ECTag value.
                confNameVsValue.put("ECTag", generateECTag());
                ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("generateRandomEcTagValue completed");
    }

    /*
    * Sets gen.db.password=true in each listed conf file that exists, keeping a single such entry per file.
    * */
    private static void enableRandomDbPassword() {
        System.out.println("enableRandomDbPassword started");
        try {
            String[] fileList = {"system_properties.conf", "configuration.properties"};

            for (String file : fileList) {
                String systemPropertiesFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + file;
                File systemPropertiesFile = new File(systemPropertiesFilePath);
                if (systemPropertiesFile.exists()) {
                    // The whole file is rebuilt in memory and written back only after reading
                    // finishes, because opening a FileWriter truncates the file.
                    StringBuffer buffer = new StringBuffer();

                    BufferedReader bufferReader = null;
                    BufferedWriter bufferWriter = null;

                    try {
                        bufferReader = new BufferedReader(new FileReader(systemPropertiesFile));
                        String str = bufferReader.readLine();
                        boolean dbPasswordValue = false;
                        while (str != null) {
                            // Every copied line is trimmed, so leading and trailing whitespace is
                            // lost throughout the rewritten file.
                            str = str.trim();
                            if (str.matches("(gen.db.password)(=).*")) { //To check if the line is starting with gen.db.password=
                                // Only the first matching line becomes gen.db.password=true, and
                                // later matches are dropped. If no line matches, none is added, so
                                // the flag is only rewritten and never introduced.
                                if (!dbPasswordValue) {
                                    buffer.append("gen.db.password=true\n");
                                    dbPasswordValue = true;
                                }
                            } else {
                                buffer.append(str + "\n");
                            }
                            str = bufferReader.readLine();
                        }
                        // Created only after the reader hit end of file, so if reading throws the
                        // writer never opens and the file is left untouched.
                        bufferWriter = new BufferedWriter(new FileWriter(systemPropertiesFile));
                        bufferWriter.write(buffer.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing the writer flushes the buffered text to disk; an exception from
                        // either close escapes to the outer catch, which skips the remaining
                        // files.
                        if (bufferReader != null) bufferReader.close();
                        if (bufferWriter != null) bufferWriter.close();
                    }
                } else {
                    System.out.println("file not exists: " + file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("enableRandomDbPassword completed");
    }


    //Runs the StartAndStopDbOnce script and prints its output.
    private static void StartAndStopDbOnce() {
        try {
            String StartAndStopDbBat = serverHome + File.separator + "bin" + File.separator + "StartAndStopDbOnce.bat";

            ProcessBuilder processBuilder = new ProcessBuilder(StartAndStopDbBat);

            // redirectErrorStream is set to true, the output stream and error streams are merged,
            // so that both of them can be read in a loop.
            processBuilder.redirectErrorStream(true);

            Process process = processBuilder.start();


            //To get the output of the cmd
            try (BufferedReader ipBuf = new BufferedReader(new InputStreamReader( process.getInputStream()))) {

                String line = null;
                // The merged output is read to end of stream before waitFor, so the process
                // finishes writing before the exit code is awaited.
                while ((line = ipBuf.readLine()) != null) {
                    System.out.println(line);
                }
            }


            // Exit code 0 counts as success; any other code only prints a message.
            if (process.waitFor() == 0) {
                System.out.println("Start And Stop Db once bat file executed successfully");
            }
            else {
                System.out.println("Start And Stop Db once bat file not executed");
            }
        } catch (Exception ex) {
            System.out.println("Exception occurred while Start And Stop Db once: " + ex.getMessage());
        }
    }

    //changing password of superuser in db.
    private static void changePasswordInDb() {
        try {

            String changeDBPasswordBat = serverHome + File.separator + "bin" + File.separator + "changeDBPassword.bat";
            // Generated before the script runs so the same value can be written to
            // database_params.conf once the script reports success.
            String newPassword = PersistenceUtil.generateRandomPassword();

            // The placeholder text DB_SUPERUSER_PASSWORD passed here is the same text that
            // changeSuperUserPWDinFile replaces in database_params.conf.
            ProcessBuilder processBuilder = new ProcessBuilder(changeDBPasswordBat, "-U", "postgres", "-p", "DB_SUPERUSER_PASSWORD", "-P", newPassword);
            // The script's output is read and discarded, not printed like StartAndStopDbOnce,
            // so the script cannot block on a full pipe before exiting.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            try (BufferedReader ipBuf = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                while (ipBuf.readLine() != null) {
                    // discard
                }
            }

            // The params file is updated only on exit code 0; otherwise it keeps its placeholder
            // line and the generated password is discarded.
            if (process.waitFor() == 0) {
                System.out.println("Super User Password Changed");
                changeSuperUserPWDinFile(newPassword);
            }else{
                System.out.println("Super User Password Not Changed");

            }
        } catch (Exception ex) {
            System.out.println("Exception occurred while changing the password: " + ex.getMessage());
        }
    }

    //To change the superuser_pass in DB params file.
    private static void changeSuperUserPWDinFile(String newPassword) {
        String dbParamsFilePath = serverHome + File.separator + "conf" + File.separator + "database_params.conf";
        StringBuilder fileString = new StringBuilder();
        try (FileReader fileReader = new FileReader(dbParamsFilePath); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                // Whitespace and case are ignored, so "  SUPERUSER_PASS=db_superuser_password "
                // also matches. Every matching line is replaced, and the replacement loses the
                // original indentation.
                if (line.trim().equalsIgnoreCase("superuser_pass=DB_SUPERUSER_PASSWORD")) {
                    line = "superuser_pass=" + newPassword;
                }
                // Each line is rewritten with a \n ending, whatever line endings the file had
                // before.
                fileString.append(line).append("\n");
            }
        } catch (Exception ex) {
            System.out.println("Exception in reading DB params file: " + ex);
            // Do not overwrite the file with partial or empty content
            return;
        }

        // Runs only after a complete read, since opening the FileWriter empties the file before
        // anything is written.
        try (FileWriter fileWriter = new FileWriter(dbParamsFilePath)) {
            fileWriter.write(fileString.toString());
        } catch (Exception ex) {
            System.out.println("Exception in writing DB params file: " + ex);
        }
    }


    /**
     * 24 random bytes encode to exactly 32 Base64 characters with no padding, because 24 is a
     * multiple of 3 (24 / 3 × 4 = 32). The method returns null if generation throws.
     */
    public static String generateECTag() {
        String ecTag = null;
        try {
            byte[] randomBytes = new byte[24];
            new SecureRandom().nextBytes(randomBytes);
            ecTag = Base64.getEncoder().encodeToString(randomBytes);
        } catch (Exception ex) {
            System.out.println("Error in generating ECTag" + ex.getMessage());
        }
        return ecTag;
    }


}
