/*
 * Checks whether a host answers ping, and runs traceroute, by launching the operating system's
 * ping or traceroute command and scanning its text output. A static initializer picks the ping
 * command and flags for the detected OS, builds the regex markers used to read replies, and probes
 * localhost once. If that probe's output cannot be matched, doNativePing is set and getPingResult
 * goes through NativePing ICMP instead. Ping results come back as Properties with output, result
 * ("true" or "false") and command keys, and traceRoute adds exitCode. Every setting is a static
 * field shared by all callers.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.util.NativePing;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {
    public static Logger logger=Logger.getLogger("ADSLogger");
    static final String DEFAULT_REPLY_FROM="Reply from";
    static final String DEFAULT_BYTES="bytes";
    static final String DEFAULT_WIN_RT = "Average";
    static final String DEFAULT_WIN_PL = "loss";
    static final String DEFAULT_UNIX_MATCHER = "64 bytes from";
    static final String DEFAULT_UNIX_RT = "time";
    static final String DEFAULT_UNIX_PL = "packet loss";
    
    /**
     * Defaults used by getPingCommand when the static initializer builds PING_PARAMS: 4 requests;
     * timeout 0, which leaves out -w on Windows and makes the Linux and Mac -W value equal the
     * count; and no packet size flag while packetSize is null.
     */
    protected static int count = 4;
    protected static int timeout = 0;
    protected static int retries = 0;
    protected static String packetSize = null;
    /**
     * Markers searched for in command output, set by setWinParams, setUnixParams or
     * resetPingPattern for the detected OS family only, so on Windows unix_matcher stays null and
     * elsewhere replyFrom and bytes stay null.
     */
    protected static String replyFrom;
    protected static String bytes;
    protected static String unix_matcher;
    /**
     * Patterns are built only for the current OS family; they are public and no method of this
     * class reads them.
     */
    public static Pattern windows_PacketLossPattern;
    public static Pattern windows_ResponseTimePattern;
    public static Pattern unix_PacketLossPattern;
    public static Pattern unix_ResponseTimePattern;
    private static String osname = System.getProperty("os.name");
    static boolean isWindows=osname.toLowerCase().startsWith("windows");
    static boolean isMAC=osname.toLowerCase().startsWith("mac");
    static String PING_CMD="ping";
    /**
     * Argument string passed after the command, with each flag quoted;
     * getExecPingProps(String,int) appends the quoted host, and on Solaris also a count.
     */
    static String PING_PARAMS="\"-n\" 1";
    static boolean isSolaris=false;
    /**
     * Starts at 0 and nothing in this class changes it, so the host-only overloads run the command
     * once.
     */
    static int retriesCount=0;
    /**
     * Set by the static initializer from the localhost probe; the shared NativePing is created on
     * first use and cleared when it throws.
     */
    public static  boolean doNativePing=false;
    public  static NativePing nPing=null;
    /**
     * Windows console code page; 932 switches the encoding used to read traceroute output to
     * Shift_JIS, otherwise UTF-8 is used.
     */
    private static int codePage;
    private static String encoding = "UTF-8";

    static {
        // Records that pattern setup threw and resetPingPattern already ran, which skips the
        // second reset attempt further down.
        boolean reset = false;
        try
        {
            // The markers must exist before the localhost probe below, because executePingCmd
            // concatenates replyFrom or unix_matcher into its regex.
            initPingParams();
            if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                codePage = ADSNativeHandler.getConsoleCodePage();
                if (codePage == 932){
                    encoding = "Shift_JIS";
                }
            }
        }
        catch (Exception ppe){
            reset=true;
            resetPingPattern();
            ppe.printStackTrace();
        }
        // Solaris keeps the default PING_PARAMS and later gets a count appended after the host;
        // Linux, FreeBSD, Windows and Mac take cmd and params from getPingCommand, with FreeBSD
        // using the Linux form; any other system uses plain ping with -n 1.
        if(osname.startsWith("SunOS") || osname.startsWith("Solaris")){
            PING_CMD="/usr/sbin/ping";
            isSolaris=true;
        }else if(osname.startsWith("Linux")){
            Properties props=getPingCommand();
            PING_CMD=props.getProperty("cmd");
            PING_PARAMS=props.getProperty("params");
        }else if(osname.startsWith("FreeBSD")){
            Properties props=getPingCommand();
            PING_CMD=props.getProperty("cmd");
            PING_PARAMS=props.getProperty("params");
        }else if(osname.toLowerCase().startsWith("windows") || osname.toLowerCase().startsWith("mac")){
            Properties props=getPingCommand();
            PING_CMD=props.getProperty("cmd");
            PING_PARAMS=props.getProperty("params");
        }else{
            PING_CMD="ping";
            PING_PARAMS="\"-n\" 1";
        }
        // Probe localhost with the system ping; fall back to native ICMP if it cannot be parsed
        Properties outputProp = getExecPingProps("localhost");
        // On Windows the probe passes when replyFrom appears anywhere in the output; elsewhere the
        // result flag computed by executePingCmd decides.
        boolean doPing=false;
        if(isWindows){
            Pattern pr = Pattern.compile(replyFrom+"(.*)",Pattern.MULTILINE);
            Matcher matcher = pr.matcher(outputProp.getProperty("output"));
            doPing=matcher.find();
        }
        else{
            doPing=Boolean.valueOf(outputProp.getProperty("result")).booleanValue();
        }
        // Second chance: if the probe failed but the default marker ("Reply from" or "64 bytes
        // from") is in the output, the markers are rebuilt from the defaults and
        // resetPingPattern's true counts as a passed probe.
        if ((doPing==false) && (reset==false)){
            String matcher="";
            if(isWindows){
                matcher=DEFAULT_REPLY_FROM;
            }else{
                matcher=DEFAULT_UNIX_MATCHER;
            }
            Pattern pr = Pattern.compile(matcher+"(.*)",Pattern.MULTILINE);
            Matcher m2=pr.matcher(outputProp.getProperty("output"));
            if(m2.find()){
                doPing=resetPingPattern();
            }
        }
        // Only a probe that failed both checks switches later getPingResult calls to native ICMP.
        doNativePing=(doPing==true)?false:true;
    }

    private static void initPingParams(){
        
        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        
        if (windows){
            setWinParams();
        }
        else{
            setUnixParams();
        }
        
    }
    

    private static void setWinParams(){
        replyFrom =  DEFAULT_REPLY_FROM;
        bytes =  DEFAULT_BYTES;
        String responseTime = DEFAULT_WIN_RT;
        String packetLoss = DEFAULT_WIN_PL;
                
        // Each pattern is the keyword, exactly one punctuation character and the digits; group 1
        // captures the number, matched case-insensitively.
        windows_ResponseTimePattern = Pattern.compile(responseTime + "\\p{Punct}(\\d+)ms",Pattern.CASE_INSENSITIVE);
        windows_PacketLossPattern= Pattern.compile("(\\d+)\\p{Punct}"+packetLoss,Pattern.CASE_INSENSITIVE);
        
       
    }
    private static void setUnixParams(){
        
        unix_matcher = DEFAULT_UNIX_MATCHER;
        String responseTime = DEFAULT_UNIX_RT;
        // Only the first word, "packet", goes into the loss pattern here, whereas resetPingPattern
        // uses "packetloss".
        String packetLoss = DEFAULT_UNIX_PL.split(" ")[0];
        unix_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}"+packetLoss,Pattern.CASE_INSENSITIVE);
                
        if(System.getProperty("os.name").toLowerCase().startsWith("mac")){
            
            // On Mac group 1 is digits with an optional separator and more digits directly after
            // "time=", and group 2 the word characters that follow.
            unix_ResponseTimePattern = Pattern.compile(responseTime + "=" + "(\\d+.?\\d+)(\\w+)", Pattern.CASE_INSENSITIVE);
        }
        else{
            
            // The non-Mac form also requires unix_matcher with its spaces removed, "64bytesfrom",
            // straight after the unit group.
            unix_ResponseTimePattern = Pattern.compile(responseTime + "\\p{Punct}(\\d+.?\\d+)(\\w+)" + unix_matcher.replaceAll("\\s+", ""), Pattern.CASE_INSENSITIVE);
        }
        
    }

    /**
     * Pings through NativePing with retries+1 attempts and timeOut converted from seconds to
     * milliseconds; pingProp must hold integer retries and timeOut values, or parseInt throws
     * before the try and the caller handles it. A zero return counts as success. If NativePing
     * throws, the shared instance is dropped so the next call makes a new one, and this call falls
     * back to the system command with the global PING_PARAMS rather than pingProp's request count
     * and size.
     */
    private static Properties getExecPingPropsWithNP(String host,Properties pingProp){
        int retries=Integer.parseInt(pingProp.getProperty("retries"));
        Properties toRet=new Properties();
        if(nPing==null){
            nPing=new NativePing();
        }
        try{
            int result=nPing.pingHost(host, retries+1, (Integer.parseInt(pingProp.getProperty("timeOut"))*1000), toRet);
            if(result==0){
                toRet.setProperty("result",String.valueOf(true));
            }else{
                toRet.setProperty("result",String.valueOf(false));
            }
            toRet.setProperty("command","Native ICMP Check");
            return toRet;
        }catch(Exception ex){
            nPing=null;
            return getExecPingProps(host,retries);
        }
    }
    /**
     * Native ICMP is tried first when doNativePing is set; any exception from it, such as a null
     * pingProp, is printed and the system command runs instead, built from the class-load settings
     * when pingProp is null and from pingProp otherwise.
     */
    public static Properties getPingResult(String host,Properties pingProp){
        try{
            if(doNativePing==true){
                return getExecPingPropsWithNP(host,pingProp);
            }
        }catch(Exception x){
            x.printStackTrace();
        }   
        return (pingProp==null) ? getExecPingProps(host, retriesCount) : getExecPingProps(host,pingProp);
    }
    
    public static Properties getExecPingProps(String host){
        return (getExecPingProps(host, retriesCount));
    }
    /**
     * Builds a command for this call from the pingProp keys noOfRequests, timeOut (seconds) and
     * packetSize, without using PING_CMD or isSolaris. Windows gets -w in milliseconds; Mac and
     * the rest get timeout times the request count, e.g. timeOut 2 with 4 requests gives 8. The
     * non-Windows, non-Mac branch calls /bin/ping by path.
     */
    private static Properties getExecPingProps(String host,Properties pingProp){
        String numberOfRequests = pingProp.getProperty("noOfRequests");
        int timeout = Integer.parseInt(pingProp.getProperty("timeOut"));
        String packetSize = pingProp.getProperty("packetSize");
        String cmd,params;
        if(isWindows){
            cmd="ping";
            params = "\"-n\" "+numberOfRequests+" \"-w\" "+timeout*1000L+" \"-l\" "+packetSize;
        }else if(isMAC){
            cmd="ping";
            params = "\"-c\" "+numberOfRequests+" \"-W\" "+timeout*Integer.parseInt(numberOfRequests)+" \"-s\" "+packetSize;
        }
        else{
            cmd="/bin/ping";
            params = "\"-c\" "+numberOfRequests+" \"-w\" "+timeout*Integer.parseInt(numberOfRequests)+" \"-s\" "+packetSize;
        }
        params = params+" \""+host+"\"";
        return (executePingCmd(cmd,params,Integer.parseInt(pingProp.getProperty("retries"))));
    }
    
    /**
     * Uses the command chosen at class load; on Solaris retries+1 is appended after the host as an
     * extra quoted argument, elsewhere retries is passed on so executePingCmd can rerun the whole
     * command.
     */
    public static Properties getExecPingProps(String host,int retries){
        
        String cmd,params;
        if(isSolaris){
            cmd=new String(PING_CMD);
            params=new String(PING_PARAMS+" \""+host+"\" \""+(retries+1)+"\"");
        }else{
            cmd=new String(PING_CMD);
            params=new String(PING_PARAMS+" \""+host+"\"");
        }
        return (executePingCmd(cmd,params,retries));
    }
    
    /**
     * Runs the command, joins the returned entries one per line into the output property and
     * judges success by searching the text for the OS's marker. The loop reruns while there is no
     * success, up to retries extra runs, e.g. retries 2 allows 3 runs; Solaris runs once. Only the
     * last run's output is kept.
     */
    private static Properties executePingCmd(String cmd,String params,int retries){
        Properties prop=new Properties();
        boolean result=false;
        int retryCount=0;
        do {
            ArrayList replyArr = ProcessUtil.executeAndGetOutput(false,cmd, params);
            StringBuilder reply = new StringBuilder();
            for (int i = 0; i < replyArr.size(); i++) {
                reply.append((replyArr.get(i)).toString() + "\n");
            }
            prop.put("output",reply.toString());

            if (osname.startsWith("Windows")) {
                // The full pattern (marker, bytes, then = and digits) and the fallback (marker
                // alone) both set success, so the marker anywhere in the output is enough.
                Pattern pattern1=Pattern.compile(replyFrom+"(.*)"+bytes+"(.*)"+"=(\\d)+",Pattern.MULTILINE);
                Matcher matcher=pattern1.matcher(reply);
                if(matcher.find()){
                    result=true;
                }else{
                    Pattern pr = Pattern.compile(replyFrom+"(.*)",Pattern.MULTILINE);
                    if(pr.matcher(reply).find())
                    {
                        result=true;
                    }
                }
            } else if (osname.toLowerCase().startsWith("mac") || osname.startsWith("Linux") || osname.startsWith("FreeBSD")) {
                Pattern pr = Pattern.compile(unix_matcher+"(.*)",Pattern.MULTILINE);
                if(pr.matcher(reply).find()){
                    result=true;
                }
            }
        }while((!isSolaris) && (!result) && (++retryCount <= retries));
        prop.put("result",String.valueOf(result));        
        prop.setProperty("command",cmd+" "+params);
        logger.log(Level.FINEST,"Ping result properties :: {0}",prop);
        return(prop);
    }
    
    /**
     * FreeBSD and every other system that is neither Windows nor Mac get the Linux form.
     */
    private static Properties getPingCommand(){
        if(isWindows){
            return(getPingCommandForWindows(count,timeout,packetSize));
        }else if(isMAC){
            return(getPingCommandForMAC(count,timeout,packetSize));
        }
        else{
            return(getPingCommandForLinux(count,timeout,packetSize));
        }
    }

    /**
     * E.g. count 4, timeout 2 and size "32" give "-n" 4 "-w" 2000 "-l" 32; timeout 0 and a null
     * size leave those two flags out.
     */
    private static Properties getPingCommandForWindows(int count,int timeout,String packetSizeStr){
        Properties props=new Properties();
        props.setProperty("cmd","ping");
        
        String params="\"-n\" "+count;
        
        if(timeout>0){
            params=params+" \"-w\" "+timeout*1000L;
        }
        
        if(packetSizeStr!=null){
            params=params+" \"-l\" "+packetSizeStr;
        }
        
        props.setProperty("params",params);
        return props;
    }
    
    private static Properties getPingCommandForLinux(int count,int timeout,String packetSizeStr){
        Properties props=new Properties();
        props.setProperty("cmd","ping");
        
        String params=" \"-c\" "+count+" \"-W\" ";
        
        // -W is always present: timeout times count when timeout is positive, otherwise count
        // itself, so the defaults (4, 0) give "-c" 4 "-W" 4.
        if(timeout>0){
            timeout=timeout*count;
        }else{
            timeout=count;
        }
        
        params=params+timeout;
        
        if(packetSizeStr!=null){
            params=params+" \"-s\" "+packetSizeStr;
        }
        
        props.setProperty("params",params);
        return props;
    }
    
    /**
     * Same rule as the Linux form; only the leading space of the string differs.
     */
    private static Properties getPingCommandForMAC(int count,int timeout,String packetSizeStr){
        Properties props=new Properties();
        props.setProperty("cmd","ping");
        
        String params="\"-c\" "+count+" \"-W\" ";
        
        if(timeout>0){
            timeout=timeout*count;
        }else{
            timeout=count;
        }
        
        params=params+timeout;
        
        if(packetSizeStr!=null){
            params=params+" \"-s\" "+packetSizeStr;
        }
        
        props.setProperty("params",params);
        return props;
    }
    /**
     * Rebuilds the markers and patterns from the defaults with whitespace removed from each
     * keyword, so the Unix loss pattern uses "packetloss"; it returns true on both branches.
     */
    private static boolean resetPingPattern(){
        if (isWindows) {
            replyFrom =  DEFAULT_REPLY_FROM;
            bytes =  DEFAULT_BYTES;
            String responseTime = DEFAULT_WIN_RT;
            String packetLoss =  DEFAULT_WIN_PL;
            
            
            windows_ResponseTimePattern = Pattern.compile(responseTime.replaceAll("\\s+","") + "\\p{Punct}(\\d+)ms", Pattern.CASE_INSENSITIVE);
            windows_PacketLossPattern= Pattern.compile("(\\d+)\\p{Punct}" + packetLoss.replaceAll("\\s+",""), Pattern.CASE_INSENSITIVE);
            return true;
        } else{
            unix_matcher=DEFAULT_UNIX_MATCHER;
            String packetLoss = DEFAULT_UNIX_PL;
            String responseTime = DEFAULT_UNIX_RT;
            unix_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}" + packetLoss.replaceAll("\\s+",""), Pattern.CASE_INSENSITIVE);
            if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
                unix_ResponseTimePattern = Pattern.compile(responseTime.replaceAll("\\s+", "") + "=" + "(\\d+.?\\d+)(\\w+)", Pattern.CASE_INSENSITIVE);
               
                 }
             else{
                 
                 unix_ResponseTimePattern = Pattern.compile(responseTime.replaceAll("\\s+","") 
                            + "\\p{Punct}(\\d+.?\\d+)(\\w+)" + unix_matcher.replaceAll("\\s+","") , Pattern.CASE_INSENSITIVE);
             }
            return true;
        }
    }    
    
    /**
     * A host starting with '-' is refused so the tool cannot read it as an option. The argument
     * array form is run, and the single command string is only reported in the command property.
     * timeout is seconds as text, 60 when null; on a timeout output begins with "Timed out after N
     * secs".
     */
    public static Properties traceRoute(String host,String maxhops, String timeout) {
	Properties toRet=new Properties();
	if(host != null && host.trim().startsWith("-")){
	    throw new IllegalArgumentException("Invalid host name : "+host);
	}
	String command=getTraceCmd(host, maxhops);
	HashMap map=executeCommand(getTraceCmdArgs(host, maxhops),timeout);		
	toRet.setProperty("output",(String)map.get("result"));
	toRet.put("exitCode",((Integer)map.get("exitCode")).intValue());
	toRet.setProperty("command",command);
	return toRet;
    }
	
    /**
     * Same per-OS choice as getTraceCmdArgs, as one string; Linux and FreeBSD are checked first,
     * by substring rather than prefix, and the final fallback has no hop limit.
     */
    private static String getTraceCmd(String hostInAction,String maxhops){
        String cmd;
        String TRACE_RT_CMD="tracert";
        if(osname.indexOf("Linux") != -1 || osname.indexOf("FreeBSD") != -1) {
            cmd="traceroute "+"-m "+maxhops+" "+hostInAction;
        } else if(osname.indexOf("Windows") != -1) {
            cmd="tracert "+"-h "+maxhops+" "+hostInAction;
        } else if(osname.indexOf("SunOS") != -1) {
            cmd="/usr/sbin/traceroute -m "+maxhops+" "+hostInAction;
        } else if(isMAC) {
            cmd="traceroute -m "+maxhops+" "+hostInAction;
        }
        else{
            cmd=new String(TRACE_RT_CMD+" "+hostInAction);
        }
        return cmd;
    }	

    private static String[] getTraceCmdArgs(String hostInAction,String maxhops){
        // String.valueOf turns a null host or maxhops into the text "null", since
        // ProcessBuilder.start throws NullPointerException on a null element.
        String host = String.valueOf(hostInAction);
        String hops = String.valueOf(maxhops);
        if(osname.indexOf("Linux") != -1 || osname.indexOf("FreeBSD") != -1) {
            return new String[]{"traceroute","-m",hops,host};
        } else if(osname.indexOf("Windows") != -1) {
            return new String[]{"tracert","-h",hops,host};
        } else if(osname.indexOf("SunOS") != -1) {
            return new String[]{"/usr/sbin/traceroute","-m",hops,host};
        } else if(isMAC) {
            return new String[]{"traceroute","-m",hops,host};
        }
        return new String[]{"tracert",host};
    }

    /**
     * Reads merged stdout and stderr one character at a time in the shared encoding. When no input
     * is ready it checks for exit: an exited process gets its exit code recorded and the loop
     * ends; a running one is slept for 100 ms, then the elapsed time since start is compared with
     * TIMEOUT seconds.
     */
    private static HashMap executeCommand(String[] cmd,String timeout) {
	InputStreamReader outputReader = null;
	int TIMEOUT = 60;
	StringBuffer sb = new StringBuffer();
	HashMap map = new HashMap();
	ProcessBuilder pb = new ProcessBuilder(cmd);
	pb.redirectErrorStream(true);
	Process process = null;
	try {
	    if (timeout != null){
		// A non-numeric timeout throws here inside the try, so the catch and the final put return
		// an empty result without running the command.
		TIMEOUT = Integer.parseInt(timeout);
	    }
            process = pb.start();
	    Date d0 = new Date();
	    outputReader = new InputStreamReader(process.getInputStream(),encoding);
	    char c = (char)outputReader.read();
	    if(c != -1) {
                sb.append(c);
            }
	    while(c != -1) {
		if(!outputReader.ready()) {
		    try {
			process.exitValue();
			map.put("exitCode",process.exitValue());
			break;
		    } catch (IllegalThreadStateException itse) {
			try { Thread.sleep(100); } catch(InterruptedException ex){}
		    } 

		    Date d1 = new Date();
		    if(d1.getTime() >d0.getTime() + (TIMEOUT * 1000)) {
			String command="";
			for(int i = 0; i < cmd.length; i++) {
			    command = command +cmd[i];
			    command = command+" ";
			}
			StringBuffer sb1 = new StringBuffer();
                        sb1.append("Timed out after ").append(TIMEOUT).append(" secs").append("\n").append(sb);
			map.put("result",sb1.toString());
			// A timeout returns at once with the partial output and no exitCode entry.
			return map;
		    }
		} else {
		    c = (char)outputReader.read();
		    sb.append(c);
		}
	    }
	} catch(Exception e) {
	    // After any other failure the process is destroyed and whatever was read is still returned
	    // as result.
	    if(process != null) {
                process.destroy();
            }
	} finally {
            try {
                if(outputReader != null) {
                    outputReader.close();
                }
            } catch (IOException ie) {
            }
	}
	map.put("result",sb.toString());
	return map;
    }
}
