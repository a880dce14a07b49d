package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.util.PingUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Incident Workflow - Class providing action functions for Network Action Blocks like Ping Device, Trace Route. Actions are initiated based on the operation code
 */
public class IMPingDevice extends IMBlockAction{

    /**
     * Operation codes come from the "operation" input. Other numbers do nothing and leave status
     * unset. A non-numeric value throws out of execute, because it is not caught there.
     */
    private static final int PING_DEVICE = 0;
    private static final int TRACE_ROUTE = 1;

    //Pattern definitions for finding Success or Failure
    private String windows_pattern = "(?:[1-9]|[12]\\d|30)\\s+(<?\\d*.\\d*\\sms|\\*)\\s+(<?\\d*.\\d*\\sms|\\*)\\s+(<?\\d*.\\d*\\sms|\\*)(?:.*)";
    /**
     * A hop line starts with a hop number from 1 to 30, followed by three probe fields, each a
     * time in ms or "*". Hops above 30 never match, and the Windows time may carry a leading "<".
     */
    private String linux_pattern = "(?:[1-9]|[12]\\d|30)(?:.*)(\\s+\\d*.\\d*\\sms|\\*)(\\s+\\d*.\\d*\\sms|\\*)(\\s+\\d*.\\d*\\sms|\\*)";

    /**
     * An action function which calls the appropriate action function for the block based on the operation code
     * @param input a Hashmap which contains the details of the arguments for the actions.
     * @param status a Properties which gets set with the status of the action after it has been executed.
     * @return  Void
     */

    @Override
    protected void execute(HashMap input,Properties status) {
        String operation = (String) input.get("operation");
        switch (Integer.parseInt(operation)) {
            case PING_DEVICE:
                pingDevice(input, status);
                break;
            case TRACE_ROUTE:
                traceRoute(input, status);
                break;
            default:
                break;
        }

    }

    /**
     * Attempts a Ping Request from the server to the destination device.
     * <br><br>
     *<b>Inputs Needed</b>. <br>
     * 1. <b>destinationDevice</b> is the name of the destination device<br>
     * 2. <b>noOfRequests</b> The number of ICMP packets sent to the Destination address<br>
     * 3. <b>timeOut</b> Time for the command to wait for a response.<br>
     * 4. <b>packetSize</b> Size of the ICMP packets.<br>
     * 5. <b>retries</b> Number of retries.<br>
     *
     * <br><br>
     *<b>Outputs Available</b>. <br>
     * 1. status - This indicates whether the device could be successfully contacted or not.
     * "true" indicates successfully contacted device and "false" indicates failure.
     *
     * @param input   A Hashmap which contains the details of the arguments for the actions.
     * @param status  A Properties which gets set with the status of the action after it has been executed.
     * @return      void.
     *
     */
    private void pingDevice(HashMap input, Properties status) {
        try {
            Properties prop = new Properties();
            // The defaults are 4 requests, a timeout of 4, a packet size of 32 and 0 retries.
            prop.put("noOfRequests", input.get("noOfRequests") == null ? "4" :  (String) input.get("noOfRequests"));
            prop.put("timeOut", input.get("timeOut") == null ? "4" : (String) input.get("timeOut"));
            prop.put("packetSize", input.get("packetSize") == null ? "32" : (String) input.get("packetSize"));
            prop.put("retries", input.get("retries") == null ? "0" : (String) input.get("retries"));
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.attempt_ping_device", new String[]{(String) input.get("destinationDevice")}));

            Properties resultProp = PingUtil.getPingResult((String) input.get("destinationDevice"), prop);
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.cmdused", new String[]{resultProp.getProperty("command")}));
            String output = resultProp.getProperty("output");
            if(output != null){
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.cmdoutput", new String[]{resultProp.getProperty("output")}));
            }
            boolean isReachable = Boolean.parseBoolean(resultProp.getProperty("result","true"));//If result is not set, the command is treated as successful
            if (!isReachable) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.failed_unable_to_reach_device"));
                return;
            }
        } catch (Exception ex) {
            status.put("status", "false");
            addExecutionAudit(3, ex.toString());
            logger.log(Level.INFO,"Exception Occurred in ping device block :: " + ex.getMessage());
            return;
        }
        // Success is reached only when nothing threw and the result was not "false".
        status.put("status", "true");
        addExecutionAudit(2, rb.getString("ads.incident_workflow.pingcmd.device_ping_success"));
    }

    /**
     * Attempts a trace route to the destination device.
     * <br><br>
     *<b>Inputs Needed</b>. <br>
     * 1. <b>destinationDevice</b> is the name of the destination device<br>
     * 2. <b>maxHops</b> The maximum number of "hops" to search for the target.<br>
     * 3. <b>timeOut</b> The time out period for the ICMP packets.<br>
     * <br><br>
     *<b>Outputs Available</b>. <br>
     * 1. status - This indicates whether the Trace Route command was succesfully executed.
     * "true" indicates success and "false" indicates failure.<br>
     *
     * @param input   A Hashmap which contains the details of the arguments for the actions.
     * @param status  A Properties which gets set with the status of the action after it has been executed.
     * @return      void.
     *
     */
    private void traceRoute(HashMap input, Properties status) {
        try {
            Properties resultProp = PingUtil.traceRoute((String) input.get("destinationDevice"), (String) input.get("maxHops"), (String)input.get("timeOut"));
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.cmdused", new String[]{resultProp.getProperty("command")}));
            String output = resultProp.getProperty("output");
            // A null output makes StringTokenizer throw, which the catch below turns into status
            // "false".
            if(isTraceRouteSuccess(output)){
                status.put("status", "true");
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.traceroute_output", new String[]{output}));
            }else{
                status.put("status", "false");
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.traceroute_output", new String[]{output}));
            }
        } catch (Exception ex) {
            status.put("status", "false");
            addExecutionAudit(3, ex.toString());
            logger.log(Level.INFO, "Exception Occurred in ping device block :: " + ex.toString());
        }
    }


    /**
     * Analyses the output and returns the status of the Trace Route command's execution.
     * Conditions on which the process is treated as failure are
     *      1. If the output does not have the expected header (and, on Windows, the completion line) or has too few lines
     *      2. If the last checked hop line does not match the expected format or none of its packets got a response
     * @param output A String which contains  of the output returned as a result of the execution of the command
     *
     * @return      A boolean containing the result as true for success and false for failure.
     *
     */
    private boolean isTraceRouteSuccess(String output){
        StringTokenizer tokens = new StringTokenizer(output,"\n");
        String line = "";
        boolean isSuccess = true;
        // The expected output format follows osName, not the OS of the destination device.
        boolean isWindows = osName.toLowerCase().startsWith("windows");
        Vector<String> lines = new Vector<String>();
        while(tokens.hasMoreElements()){
            line = tokens.nextToken().trim();
            // Blank lines are dropped so the header and trailer indices count only non-blank
            // lines.
            if(!line.equals("")){
                lines.add(line);
            }
        }
        int size = lines.size();
        if(isWindows){
            // Windows needs at least 4 non-blank lines: two header lines, one hop and the
            // completion line.
            if(size < 4 || !lines.get(0).startsWith("Tracing route to") ||!lines.get(size-1).endsWith("Trace complete.")){
                isSuccess = false;
            }
        }else{
            // Linux needs the header plus at least one hop line.
            if(size < 2 || !lines.get(0).startsWith("traceroute to")){
                isSuccess = false;
            }
        }
        if(isSuccess){
            Pattern pattern = Pattern.compile((isWindows ? windows_pattern : linux_pattern ));
            Matcher matcher = null;
            for (int i = (isWindows ? 2 : 1); i < (isWindows ? lines.size()-1 : lines.size()); i++) {// Windows output has two header lines and a trailer; Linux output has one header line and no trailer
                matcher = pattern.matcher(lines.get(i));
                if(matcher.matches()){
                    // Each matching line overwrites isSuccess, so only the last hop line decides.
                    // A line with all three probes "*" fails only if it is last.
                    if(matcher.group(1).equals("*") && matcher.group(2).equals("*")  && matcher.group(3).equals("*")){ // If all three packets fail to reach
                        isSuccess = false;
                    }else{
                        isSuccess = true;//If atleast one packet is reachable then atleast the host in that particular hop is reachable
                    }
                }else{  // If the output is invalid then returning false
                    isSuccess = false;
                }
            }
        }
        return isSuccess;
    }
}
