package com.calvodex.ads.fw.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WMIUtil {
    
    private static Logger out = Logger.getLogger("ADSLogger");
    
    public static HashMap createNewProcess(String scriptFileName, Properties credentials, String deviceName, String processCmd, String workingDir) throws Exception {
         StringBuilder command = new StringBuilder();
         HashMap resultMap = new HashMap();
         // The script path is server.home/bin/adsf/ followed by the script name, and it is quoted
         // so spaces in the install path survive; each argument is quoted the same way.
         command.append("\""+System.getProperty("server.home") + File.separator + "bin"+File.separator+"adsf"+File.separator+scriptFileName+"\"");
         command.append(" \"//Nologo\"");
         command.append(" \"/deviceName:"+deviceName+"\"");
         // Credentials are passed only when a USERNAME entry exists; otherwise the literal
         // no_login is sent as both user name and password.
         if(credentials != null && !credentials.isEmpty() && credentials.get("USERNAME") != null) {
                    command.append(" \"/userName:" + credentials.getProperty("USERNAME") + "\"");
                    command.append(" \"/password:" + credentials.getProperty("PASSWORD") + "\"");
         } else {
                    command.append(" \"/userName:no_login\"");
                    command.append(" \"/password:no_login\"");
         }
         if(workingDir != null)
         command.append(" \"/startDir:"+workingDir+"\"");
         command.append(" \"/processCmd:"+processCmd+"\"");
         ArrayList resultArr = ProcessUtil.executeAndGetOutput(false, "cscript", command.toString());
         out.log(Level.FINE,"Result of create process :: "+resultArr);
         String resultStr = resultArr.toString();
         // Error lines are checked first, ignoring the NO INSTANCE variant; when several lines
         // match, the last matching line becomes statusMessage.
         if (resultStr.indexOf("Error #") != -1 &&
                    resultStr.indexOf("Error #  NO INSTANCE") == -1) {
                    String result = new String();
                    for (int i = 0; i < resultArr.size(); i++) {
                        result = (String) resultArr.get(i);
                        if (result.indexOf("Error #") != -1 &&
                                    result.indexOf("Error #  NO INSTANCE") == -1) {
                            resultMap.put("status", false);
                            resultMap.put("statusMessage", result);
                        }
                    }

         } else if (resultArr != null && resultArr.size() != 0 &&
                    ((String) resultArr.get(0)).startsWith("Create_Process:")) {
                    // Only the first output line is parsed. For example, "Create_Process: Ret
                    // Code:0 - process ID is :4321" gives code 0 and a process id, so status is
                    // true. A nonzero code gives status false, with the text after the dash as the
                    // message. If either pattern fails to match, the map comes back with no status
                    // key.
                    Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher((String) resultArr.get(0));
                    if (m.find()) {
                        if (Integer.parseInt(m.group(1)) == 0) {
                            m = Pattern.compile("process ID is :([\\d]+)").matcher((String) resultArr.get(0));
                            if (m.find()) {
                                resultMap.put("status", true);
                            }
                        } else {
                            resultMap.put("status", false);
                            resultMap.put("statusMessage", m.group(2));
                        }
                    }
         } else {
                    // Any other output is reported with an i18n key as the message rather than
                    // resolved text.
                    resultMap.put("status", false);
                    resultMap.put("statusMessage",
                                  "ads.incident_workflow.noactive_proces");
         }
         return resultMap;
    }
    public static String getDomainName(String userName){
        // The regex matches one literal backslash, so "CORP\admin" yields CORP here and admin from
        // getUserName. With no backslash, this method returns the whole string and getUserName
        // throws ArrayIndexOutOfBoundsException.
        return userName.split("\\\\")[0];            
    }
    public static String getUserName(String userName){
        return userName.split("\\\\")[1];            
    }    
}
