/*
 * Runs one of two network checks for an incident workflow step, chosen by the numeric "operation"
 * input: a ping of "destinationDevice" or a traceroute to it. Both checks call PingUtil, record
 * the command and its output through addExecutionAudit, and set "status" in the shared status
 * Properties to "true" or "false". The traceroute verdict comes from isTraceRouteSuccess, which
 * checks the output's header and footer lines and then its hop lines against the OS-specific
 * pattern fields. Any exception in either check is logged and audited, and the status is set to
 * "false".
 */
package com.calvodex.ads.fw.incident.imworkflow.actions;

import com.calvodex.ads.fw.util.PingUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMPingDevice extends IMBlockAction {

    private static final int PING_DEVICE = 0;
    private static final int TRACE_ROUTE = 1;
    /**
     * Matches a Windows hop line: a hop number from 1 to 30, then three timing columns, each
     * either a millisecond value that may start with "<" or a "*", then any trailing text; groups
     * 1 to 3 are the timings.
     */
    private String windows_pattern = "(?:[1-9]|[12]\\d|30)\\s+(<?\\d*.\\d*\\sms|\\*)\\s+(<?\\d*.\\d*\\sms|\\*)\\s+(<?\\d*.\\d*\\sms|\\*)(?:.*)";
    /**
     * Matches a non-Windows hop line: a hop number from 1 to 30, any text, then three timing
     * fields at the end, each a millisecond value or "*"; groups 1 to 3 are those fields.
     */
    private String linux_pattern = "(?:[1-9]|[12]\\d|30)(?:.*)(\\s+\\d*.\\d*\\sms|\\*)(\\s+\\d*.\\d*\\sms|\\*)(\\s+\\d*.\\d*\\sms|\\*)";

    @Override
    protected void execute(HashMap input, Properties status) {
        String operation = (String) input.get("operation");
        // Values other than 0 or 1 do nothing and leave status unset; a non-numeric value makes
        // parseInt throw NumberFormatException, which is not caught here.
        switch (Integer.parseInt(operation)) {
            case PING_DEVICE:  //Perform Ping test operation
                pingDevice(input, status);
                break;
            case TRACE_ROUTE:  //Perform traceroute operation
                traceRoute(input, status);
                break;
        }
    }

    private void pingDevice(HashMap input, Properties status) {
        try {
            Properties prop = new Properties();
            // Missing inputs fall back to 4 requests, a timeout of 4, a 32-byte packet and 0
            // retries, all passed to PingUtil as strings.
            prop.put("noOfRequests", input.get("noOfRequests") == null ? "4" : (String) input.get("noOfRequests"));
            prop.put("timeOut", input.get("timeOut") == null ? "4" : (String) input.get("timeOut"));
            prop.put("packetSize", input.get("packetSize") == null ? "32" : (String) input.get("packetSize"));
            prop.put("retries", input.get("retries") == null ? "0" : (String) input.get("retries"));

            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.attempt_ping_device", new String[]{(String) input.get("destinationDevice")}));
            Properties resultProp = PingUtil.getPingResult((String) input.get("destinationDevice"), prop);
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.cmdused", new String[]{resultProp.getProperty("command")}));
            String output = resultProp.getProperty("output");
            if (output != null) {
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.cmdoutput", new String[]{resultProp.getProperty("output")}));
            }
            // When PingUtil returns no "result" property, the device is treated as reachable.
            boolean isReachable = Boolean.parseBoolean(resultProp.getProperty("result", "true"));

            if (!isReachable) {
                status.put("status", "false");
                addExecutionAudit(3, rb.getString("ads.incident_workflow.failed_unable_to_reach_device"));
                return;
            }
        } catch (Exception ex) {
            status.put("status", "false");
            addExecutionAudit(3, ex.toString());
            logger.log(Level.INFO, "", ex);
            return;
        }
        // This is reached only when the try block neither returned early nor threw, so success is
        // recorded once, after the reachability check.
        status.put("status", "true");
        addExecutionAudit(2, rb.getString("ads.incident_workflow.pingcmd.device_ping_success"));
    }

    private void traceRoute(HashMap input, Properties status) {
        try {
            // maxHops and timeOut are passed through exactly as given, with no defaults, unlike
            // the ping options.
            Properties resultProp = PingUtil.traceRoute((String) input.get("destinationDevice"), (String) input.get("maxHops"), (String) input.get("timeOut"));
            addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.cmdused", new String[]{resultProp.getProperty("command")}));
            String output = resultProp.getProperty("output");

            // Both outcomes audit the full traceroute output; they differ only in the status value
            // and in the audit level, which is 3 on failure.
            if (isTraceRouteSuccess(output, (Integer) resultProp.get("exitCode"))) {
                status.put("status", "true");
                addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.traceroute_output", new String[]{output}));
            } else {
                status.put("status", "false");
                addExecutionAudit(3, rb.handleGetObject("ads.incident_workflow.traceroute_output", new String[]{output}));
            }
        } catch (Exception ex) {
            status.put("status", "false");
            addExecutionAudit(3, ex.toString());
            logger.log(Level.INFO, "", ex);
        }
    }

    /**
     * Returns true when the output has the expected header and the last scanned hop line shows at
     * least one timing; if the header check fails, a zero exit code still counts as success.
     */
    private boolean isTraceRouteSuccess(String output, int exitCode) {
        StringTokenizer tokens = new StringTokenizer(output, "\n");
        String line = "";
        boolean isSuccess = true;
        boolean isWindows = osName.toLowerCase().startsWith("windows");
        // Blank and whitespace-only lines are dropped, so the index checks below count only lines
        // that have text.
        Vector<String> lines = new Vector<String>();
        while (tokens.hasMoreElements()) {
            line = tokens.nextToken().trim();
            if (!line.equals("")) {
                lines.add(line);
            }
        }
        int size = lines.size();
        if (isWindows) {
            // Windows output needs at least four non-blank lines, a first line starting "Tracing
            // route to" and a last line ending "Trace complete."; for example, three lines fail
            // the check even if the header is correct.
            if (!(size < 4) && lines.get(0).startsWith("Tracing route to") && lines.get(size - 1).endsWith("Trace complete.")) {
            } else {
                isSuccess = false;
            }
        } else if ((size < 2) || !lines.get(0).startsWith("traceroute to")) {
            isSuccess = false;
        }

        if (isSuccess) {
            final Pattern pattern = Pattern.compile(isWindows ? windows_pattern : linux_pattern);
            Matcher matcher = null;

            // On Windows hop lines are scanned from the third line up to the one before last;
            // elsewhere from the second line up to the last. Each line
            // overwrites isSuccess, so only the final scanned line decides the result. If there
            // are too few lines to scan, the header check alone decides it.
            for (int i = isWindows ? 2 : 1; i < lines.size() - (isWindows ? 1 : 0); i++) {
                matcher = pattern.matcher(lines.get(i));
                if (matcher.matches()) {
                    // A hop fails only when all three timings are "*"; a line such as "5  * 12 ms
                    // *" counts as a success.
                    if ((matcher.group(1).equals("*")) && (matcher.group(2).equals("*")) && (matcher.group(3).equals("*"))) {
                        isSuccess = false;
                    } else {
                        isSuccess = true;
                    }
                } else {
                    isSuccess = false;
                }
            }
        } else if (exitCode == 0) {
            isSuccess = true;
        }
        return isSuccess;
    }
}
