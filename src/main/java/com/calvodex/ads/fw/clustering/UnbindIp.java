/*
 * Removes the cluster's virtual IP from this machine by running the external ipdel.exe tool. main
 * acts only when the IS_CLUSTER_ENABLED product detail equals "true" in any case. unBindIp reads
 * the VIRTUAL_IP product detail, confirms with isIPPresent that the address is bound on a local
 * interface, runs the tool, and clears the stored detail when the exit code is zero. Exceptions
 * are logged at INFO and not rethrown.
 */
package com.calvodex.ads.fw.clustering;

import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnbindIp {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Built once when the class loads, from the server.home system property; if that property is
     * unset, the path begins with the text null.
     */
    private static String executor = System.getProperty("server.home") + File.separator + "tools" + File.separator + "fos" + File.separator + "bin" +File.separator + "ipdel.exe" ;

    private static boolean isIPPresent(String ipAddr) throws Exception{
        Enumeration<NetworkInterface> adapters = NetworkInterface.getNetworkInterfaces();
        while(adapters!=null && adapters.hasMoreElements()) {
            NetworkInterface adapter = adapters.nextElement();
            Enumeration<InetAddress> addrList = adapter.getInetAddresses();
            while (addrList.hasMoreElements()){
                InetAddress inetAddress = addrList.nextElement();
                if(ipAddr.equals(inetAddress.getHostAddress()))
                    return true;
            }
        }
        return false;
    }

    public static void unBindIp(){
        try {
            String params = StartupUtil.getProductDetails("VIRTUAL_IP");
            // The tool is skipped when no address is stored or when that address is not bound
            // here.
            if (params != null && isIPPresent(params)) {
                HashMap output = ProcessUtil.executeAndGetOutputAndExitCode(false,new File(executor).getAbsolutePath(), params);
                Integer errorCode = (Integer) output.get("exitCode");
                // Only a zero exit clears VIRTUAL_IP, so a failed run leaves it stored and the
                // next call tries again; if the exitCode entry is missing, the unboxing throws and
                // the catch below logs it.
                if(errorCode == 0){
                    StartupUtil.removeProductDetails("VIRTUAL_IP");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Error in unBinding Virtual Ip",e);
        }
    }

    public static void main(String[]args){
        try {
            // Calling equalsIgnoreCase on the literal makes a null detail count as not enabled
            // instead of throwing.
            if("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED"))) {
                unBindIp();
            }
        }catch (Exception e){
            logger.log(Level.INFO," ",e);
        }
    }
}
