/*
 * Serves the support page and the health-check report with diagnostics: rate-limited heap and
 * thread dumps under server.home/dumps, a DC connectivity log under server.home/logs, and JSON
 * lists of system, product and upgrade facts. getProductAndSystemInformation and
 * generateHeathCheckReport call initProductAndSystemInformation while isInit is false, then read
 * the static fields it filled. generateHeathCheckReport drives the report helpers, which either
 * set variables on one shared HtmlTemplateProcessor or return JSON that it passes on, and it
 * renders the HTML file last. getDomainObjectDetails and getM365Details both write risk chart
 * entries into the one domainRiskReports object that the report hands them.
 */
package com.adventnet.sym.adsm.common.server.support;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.start.MemoryConfg;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.HtmlTemplateProcessor;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.DiskSpaceAnalyseHandler;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.start.StartWebClient;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.troubleShooting.TroubleShootingHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.management.MBeanServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static support helpers behind the support page and the health-check report. Product and system
 * facts are cached in static fields once initProductAndSystemInformation has run, and each public
 * entry point catches its own exceptions.
 */
public class SupportHandler
{
    /**
     * HotSpot diagnostic proxy, looked up lazily on the first heap dump and reused after that.
     * Volatile makes the assignment visible across threads, but two concurrent first calls may
     * each build a proxy.
     */
    private static volatile Object hotspotMBean = null;
    /**
     * Epoch milliseconds kept as text and read from the INSTALLATION_DATE system parameter. The
     * support page and the health-check report both turn it back into a long with Long.parseLong
     * before formatting it.
     */
    private static String installationDate = null;
    /**
     * Local host name from InetAddress.getLocalHost. It is fetched once and reused by every later
     * page or report until the JVM restarts.
     */
    private static String hostName  = null;
    /**
     * Set only from the WMIC Caption line, with no fallback, so it stays null when WMIC cannot run
     * or its output cannot be parsed.
     */
    private static String osName = null;
    private static String osVersion = null;
    /**
     * Holds a prefix such as "64-", and every display appends the localized bit suffix to it. A
     * null value after the WMIC step is what makes initialization fall back to the JVM's os.arch.
     */
    private static String osArchitecture = null;
    /**
     * Canonical form of server.home, so relative segments are resolved before the path is shown to
     * the user.
     */
    private static String installationDir = null;
    /**
     * processor_architecture from the product info with "-" appended. For example, a value of 64
     * becomes "64-" and reads "(64-Bit)" in the report's build details.
     */
    private static String productArch = null;
    /**
     * The current build comes from CommonUtil.getBuildNumber, while baseBuildNo below comes from
     * the BASE_BUILD_NUMBER system parameter. Both are shown side by side on the page and in the
     * report.
     */
    private static String buildNo = null;
    private static String baseBuildNo = null;
    /**
     * Version text from getDatabseVersion, prefixed with the DSAdapter name only for PostgreSQL.
     * generateHeathCheckReport parses the major version out of this exact layout, so changing its
     * format affects the DB warning.
     */
    private static String dataBaseType = null;
    /**
     * Set only after initProductAndSystemInformation gets through without an exception. A failed
     * init leaves it false, so the next caller retries the whole lookup.
     */
    private static boolean isInit = false;

    /**
     * Writes an .hprof heap dump under server.home/dumps, throttled by heapDump.lastGenerated plus
     * heapDump.interval in admp.properties. If either key is missing, parseLong throws and the
     * caller gets the generic error message.
     */
    public static JSONObject createHeapDump(AdventNetResourceBundle rb)
    {
        // Reply for the client. status is "success" or "error", message is localized text, and
        // fileName is added only on success.
        JSONObject ret = new JSONObject();
        try
        {
            String productHome = CommonUtil.getProductHome();
            // The throttle state lives in conf/admp.properties under the product home, while the
            // dump itself goes under server.home. The two roots are resolved separately.
            String admpPropPath = productHome + File.separator + "conf" + File.separator + "admp.properties";
            Properties admpProps = new Properties();
            admpProps.load(new FileInputStream(admpPropPath));
            // Both values are in milliseconds and are compared with epoch time. For example,
            // lastGenerated 1,000,000 with interval 600,000 allows the next dump from 1,600,000
            // onward.
            long lastGenerated = Long.parseLong(admpProps.getProperty("heapDump.lastGenerated"));
            long interval = Long.parseLong(admpProps.getProperty("heapDump.interval"));
            long allowedTime = lastGenerated + interval;
            // One timestamp drives the throttle check, the dump file name and the new
            // lastGenerated value, so the stored time matches the name of the file it produced.
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The comparison is strict, so a request arriving at exactly allowedTime is let
            // through.
            if (allowedTime > currentTime) {
                ret.put("status", "error");
                // Remaining wait is rounded up to whole minutes. For example, 90,000 ms left gives
                // ceil(1.5) = 2 minutes, so the user is never told 0 while still blocked.
                int minutes = (int) Math.ceil((float) (allowedTime - currentTime) / (60 * 1000));
                // MessageFormat puts the minute count into the first placeholder of the localized
                // message.
                ret.put("message", MessageFormat.format(rb.getString("admp.support.supportpage.dump_try_again_later"), minutes));
                return ret;
            }
            // new File needs server.home to be set. If the property is missing, the constructor
            // throws and the request ends in the generic error reply.
            String serverHome = new java.io.File(System.getProperty("server.home")).getCanonicalPath();
            String dumpDirectory = serverHome + java.io.File.separator + "dumps"+java.io.File.separator;
            java.io.File file = new java.io.File(dumpDirectory);
            // This is true only when the path is absent. mkdirs creates the dumps folder and any
            // missing parents.
            if (!(file.exists() || file.isDirectory())) {
                file.mkdirs();
            }

            if (hotspotMBean == null) {
                String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
                // newPlatformMXBeanProxy binds to the platform MBean server under the
                // HotSpotDiagnostic object name. The proxy implements the interface loaded here,
                // which is what lets the reflective dumpHeap call below be invoked on it.
                Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
            }
            String fileName = "HeapDump-"+currentTime+".hprof";
            // The dump is called through reflection, so the class compiles without a direct
            // com.sun.management dependency. The JVM still has to provide HotSpotDiagnosticMXBean
            // at runtime.
            Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            // getMethod looks up dumpHeap by its exact (String, boolean) signature. A mismatch
            // throws NoSuchMethodException and produces the generic error reply.
            Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
            // The true flag asks for live objects only, which forces a GC first. The file name
            // carries the epoch millis, so repeated dumps don't collide.
            m.invoke(hotspotMBean, new Object[] {  serverHome + java.io.File.separator + "dumps"+java.io.File.separator + fileName, true});

            // The success keys are set only after invoke returns, so an exception from the dump
            // itself is still reported as an error.
            ret.put("status", "success");
            // Only a display path is returned, with the literal placeholder HTML-escaped. The real
            // server path is not sent back.
            ret.put("fileName", EscapeUtil.htmlEscape("<Installation_Folder>\\dumps\\")+fileName);
            ret.put("message", rb.getString("admp.support.supportpage.success_msg_heap_dump"));

            // The timestamp is saved only after a successful dump, so a failed attempt doesn't
            // start the cool-down. store rewrites the whole admp.properties file.
            admpProps.setProperty("heapDump.lastGenerated", String.valueOf(currentTime));
            // Properties.store writes the keys back under a generated date comment. Any comments
            // or key order in the original admp.properties are not kept.
            admpProps.store(new FileWriter(admpPropPath), null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The cause of a failure reaches only the printed stack trace. The client sees one
            // generic message whatever went wrong.
            ret.put("status", "error");
            ret.put("message", rb.getString("admp.admin.sms_settings.custom.message_unexpected_error"));
        }
        return ret;
    }

    /**
     * For every configured domain, measures connectivity time to each DC and appends the results
     * to a new logs/DcConnectivity-<millis>.txt. If no domain returns data, a single hint line is
     * written instead.
     */
    public static JSONObject checkDcConnection(AdventNetResourceBundle rb) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            // These start empty, so if the first domain has no stored password, it is checked with
            // blank credentials.
            String domainName = "";
            String loginName = "";
            String password = "";
            // The millisecond suffix gives each run its own file in the logs folder.
            String filename = "DcConnectivity-" + System.currentTimeMillis() + ".txt";
            boolean isEmptyFile = true;
            // The writer is opened before any domain is tried, so the file exists even when the
            // loop writes nothing and only the hint line follows.
            FileWriter fw = createLogFile(filename);
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
            // The date is formatted once before the loop, but the time part is taken per domain. A
            // run that crosses midnight therefore keeps the start date on every entry.
            String currentDate = dateFormat.format(date);
            // With no configured domains the loop is skipped, isEmptyFile stays true, and the file
            // gets only the hint line.
            ArrayList<String> domainList = DomainUtil.getConfiguredDomainNamesList();
            for (int k = 0; k < domainList.size(); k++) {
                Properties userDetails = DomainUtil.getDomainCacheMgr().getDomainData(domainList.get(k));
                domainName = (String) userDetails.get("DOMAIN_NAME");
                // Both the login name and the password are taken only when a PASSWORD key exists.
                // They are declared outside the loop, so a domain with no stored password reuses
                // the previous domain's credentials.
                if (userDetails.containsKey("PASSWORD")) {
                    loginName = (String) userDetails.get("USER_NAME");
                }
                if (userDetails.containsKey("PASSWORD")) {
                    password = (String) userDetails.get("PASSWORD");
                }
                // The naming context and SSL flag come from the same cached domain properties and
                // are passed straight to the connectivity check.
                String defaultNamingContext = userDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                String isSSL = userDetails.getProperty("SSL");
                // A missing or blank SSL setting is treated as plain LDAP.
                if (isSSL == null || isSSL.equals("")) {
                    isSSL = "false";
                }
                // The map goes from DC name to connectivity duration in seconds.
                Map<String, Double> map = ADHandler.getDcConnectivityDuration(domainName, loginName, password,
                        defaultNamingContext, isSSL);
                // Domains whose lookup returned no DCs are left out of the file and don't clear
                // isEmptyFile.
                if (map.size() != 0) {
                    LocalDateTime now = LocalDateTime.now();
                    // Each domain block starts with two blank lines and a [date][time] header,
                    // followed by one line per DC.
                    fw.write("\n\n[" + currentDate + "][" + dateTimeFormatter.format(now) + "]Domain Name: "
                            + domainName);
                    for (Map.Entry<String, Double> entry : map.entrySet()) {
                        // For example, DC dc1 with 0.42 is written as "DC Name: dc1", a tab, then
                        // "Connectivity Duration: 0.42 seconds".
                        fw.write("\nDC Name: " + entry.getKey() + "\tConnectivity Duration: " + entry.getValue() + " seconds");
                        // Flushing after each DC keeps the earlier lines on disk if a later
                        // domain's check throws.
                        fw.flush();
                    }
                    isEmptyFile = false;
                }
            }
            if (isEmptyFile) {
                LocalDateTime now = LocalDateTime.now();
                fw.write("\n[" + currentDate + "][" + dateTimeFormatter.format(now) + "] Configure Dc to Check Connectivity");
            }
            fw.close();
            // fileName is a display path made of the escaped installation-folder placeholder plus
            // the generated name, the same form the dump methods return.
            responseObj.put("status", "success");
            responseObj.put("fileName", EscapeUtil.htmlEscape("<Installation_Folder>\\logs\\") + filename);
            responseObj.put("message", rb.getString("admp.support.supportpage.success_msg_Dcconnectivity"));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in the lookup, the timing or the file writing gives one localized error.
            // Lines already flushed stay in the file.
            responseObj.put("status", "error");
            responseObj.put("message", rb.getString("admp.support.supportpage.error_occurred_Dcconnectivity"));
        }
        return responseObj;
    }

    /**
     * Opens a file under server.home/logs in append mode, creating the folder and file when
     * needed. The caller owns the writer and has to close it.
     */
    public static FileWriter createLogFile(String fileName) throws Exception {
        // Uses the canonical server.home, as the dump methods do. This method has no catch, so a
        // missing property or an I/O failure reaches the caller.
        String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
        String directory = serverHome + File.separator + "logs" + File.separator;
        File file = new File(directory);
        // The condition is true only when nothing exists at the path. If a plain file sits there,
        // mkdirs is skipped.
        if (!(file.exists() || file.isDirectory())) {
            file.mkdirs();
        }
        file = new File(serverHome + File.separator + "logs" + File.separator + fileName);
        // createNewFile is skipped for an existing file, which the append-mode writer below then
        // extends instead of truncating.
        if (!file.exists()) {
            file.createNewFile();
        }
        // Append mode means a reused name adds to the end of the old content rather than replacing
        // it.
        FileWriter fw = new FileWriter(file, true);
        return fw;
    }

    /**
     * Writes every thread's ThreadInfo to dumps/ThreadDump-<millis>.txt, rate-limited the same way
     * as heap dumps, but with the threadDump.* keys.
     */
    public static JSONObject createThreadDump(AdventNetResourceBundle rb)
    {
        JSONObject ret = new JSONObject();
        try{
            String productHome = CommonUtil.getProductHome();
            String admpPropPath = productHome + File.separator + "conf" + File.separator + "admp.properties";
            Properties admpProps = new Properties();
            admpProps.load(new FileInputStream(admpPropPath));
            long lastGenerated = Long.parseLong(admpProps.getProperty("threadDump.lastGenerated"));
            long interval = Long.parseLong(admpProps.getProperty("threadDump.interval"));
            long allowedTime = lastGenerated + interval;
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (allowedTime > currentTime) {
                ret.put("status", "error");
                // The rounding matches the heap dump path: 61,000 ms left gives ceil(1.0167) = 2
                // minutes.
                int minutes = (int) Math.ceil((float) (allowedTime - currentTime) / (60 * 1000));
                ret.put("message", MessageFormat.format(rb.getString("admp.support.supportpage.dump_try_again_later"), minutes));
                return ret;
            }
            String serverHome = new java.io.File(System.getProperty("server.home")).getCanonicalPath();
            // The name carries currentTime, the same value later saved as
            // threadDump.lastGenerated.
            String threadDumpFileName = "ThreadDump-"+currentTime+".txt";
            String dumpDirectory = serverHome + java.io.File.separator + "dumps"+java.io.File.separator;
            File file = new File(dumpDirectory);
            if(!(file.exists() || file.isDirectory())) {
                file.mkdirs();
            }
            file = new File(serverHome + java.io.File.separator + "dumps"+java.io.File.separator+threadDumpFileName);
            if(!file.exists())
            {
                file.createNewFile();
            }
            FileWriter threadFW = new FileWriter(file, true);
            // Closing the BufferedWriter also closes the FileWriter it wraps, so the single close
            // below releases both.
            BufferedWriter threadBW = new BufferedWriter(threadFW);
            // dumpAllThreads takes one snapshot, so threads started after this call are not in the
            // file.
            ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
            // The two true flags ask for locked monitors and synchronizers as well.
            // ThreadInfo.toString truncates each stack trace to a few frames, and entries are
            // written with no separator between them.
            for (ThreadInfo TI : threadMxBean.dumpAllThreads(true, true)) {
                String TIName = TI.getThreadName();
                threadBW.write(TIName + " --> " + TI.toString());
            }
            // The file is closed before the success reply and before the timestamp is saved, so a
            // write failure leaves the cool-down unchanged.
            threadBW.close();
            ret.put("status", "success");
            ret.put("fileName", EscapeUtil.htmlEscape("<Installation_Folder>\\dumps\\")+threadDumpFileName);
            ret.put("message", rb.getString("admp.support.supportpage.success_msg_thread_dump"));

            admpProps.setProperty("threadDump.lastGenerated", String.valueOf(currentTime));
            admpProps.store(new FileWriter(admpPropPath), null);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ret.put("status", "error");
            ret.put("message", rb.getString("admp.admin.sms_settings.custom.message_unexpected_error"));
        }
        return ret;
    }

    /**
     * Builds the SYSTEM_INFORMATION and PRODUCT_INFORMATION key/value arrays for the support page.
     * The KEY values are i18n keys the client resolves. On any exception, the partly filled object
     * is returned.
     */
    public static JSONObject getProductAndSystemInformation(Long loginId, AdventNetResourceBundle rb) throws Exception {
        JSONObject productAndSystemDetails = new JSONObject();
        // detailsArray is reused: it first collects the system entries, then is replaced by a new
        // array for the product entries.
        JSONArray detailsArray = new JSONArray();
        try {
            // Static facts are loaded once per JVM. Anything that changes while running, such as
            // time, port or memory, is read fresh below.
            if(!isInit) initProductAndSystemInformation(rb);
            // Each entry is a KEY/VALUE pair. If a cached field is null, org.json drops the VALUE
            // on put, and the entry keeps only its KEY.
            detailsArray.put(new JSONObject().put("KEY", "admp.common.attrib_disp_name.host_name").put("VALUE", hostName));
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.os_name").put("VALUE", osName));
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.os_version").put("VALUE", osVersion));
            // String concatenation turns a null osArchitecture into the text "null" before the bit
            // suffix.
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.os_arch").put("VALUE", osArchitecture+rb.getString("admp.upgradeLicense.license_upgrade.bit")));
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.hosted_platform").put("VALUE", rb.getString("admp.support.supportpage.onpremise")));
            // The current time is formatted through DateTimeUtil for the given loginId, fresh on
            // each call.
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.system_time").put("VALUE", DateTimeUtil.formatDate(Long.valueOf(System.currentTimeMillis()), loginId)));
            // This is the JVM default time zone's long display name, in the JVM default locale
            // rather than the bundle's locale.
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.time_zone").put("VALUE", Calendar.getInstance().getTimeZone().getDisplayName()));
            detailsArray.put(new JSONObject().put("KEY", "admp.admin.diskspaceanalysis.text.installation_directory").put("VALUE", installationDir));
            // SYSTEM_INFORMATION is stored before the product part is built, so a later exception
            // still returns the system section.
            productAndSystemDetails.put("SYSTEM_INFORMATION", detailsArray);

            boolean isSSL = ADSMPersUtil.checkSSL();
            int portNum = ServerHandler.getWebServerPort();
            // The displayed port is the SSL port when SSL is on, otherwise the HTTP web server
            // port.
            if (isSSL) {
                portNum = ServerHandler.getSSLPort();
            }
            detailsArray = new JSONArray();
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.base_build_no").put("VALUE", baseBuildNo));
            detailsArray.put(new JSONObject().put("KEY", "admp.upgradeLicense.license_upgrade.product_architecture").put("VALUE", productArch+rb.getString("admp.upgradeLicense.license_upgrade.bit")));
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.build_version").put("VALUE", buildNo));
            // The port goes in as a number, unlike the string values around it.
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.server_port").put("VALUE", portNum));
            if (ClusterUtil.isClusteringEnabled()) {
                // The node name appears only when clustering is on, so the array length differs
                // between cluster and single-node setups.
                detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.node_name").put("VALUE", ClusterUtil.getCurrNodeName()));
            }
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.database_type").put("VALUE", dataBaseType));
            // parseLong throws when installationDate is null, for example when the bin folder had
            // no readable creation time. The catch then drops the rest of PRODUCT_INFORMATION.
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.installation_date").put("VALUE", DateTimeUtil.formatDate(Long.parseLong(installationDate), loginId)));
            // StartWebClient.serverStartTime is read live on every call, not cached with the other
            // fields.
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.server_start_time").put("VALUE", DateTimeUtil.formatDate(StartWebClient.serverStartTime, loginId)));
            // maxMemory is in bytes, and integer division truncates. 2,147,483,648 bytes gives
            // 2048 MB, and 1,500,000,000 gives 1430.
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.jvm_max_memory").put("VALUE", (Runtime.getRuntime().maxMemory() / (1024 * 1024))+" "+rb.getString("usermanagement.delivery_restrictions.MB")));
            detailsArray.put(new JSONObject().put("KEY", "admp.support.supportpage.avilable_ram_size").put("VALUE", MemoryConfg.getSystemRamSizeinMB(true)+" "+rb.getString("usermanagement.delivery_restrictions.MB")));
            productAndSystemDetails.put("PRODUCT_INFORMATION", detailsArray);

            // This flag sits at the top level of the reply, outside both arrays.
            productAndSystemDetails.put("isLog360LimitedBuild", CommonUtil.isADMPLimitedFeatureupdated());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  productAndSystemDetails;
    }

    /**
     * Fills the static host, OS, build and database fields and then sets isInit. Any exception is
     * swallowed, which leaves isInit false and fields set before the failure partly filled.
     */
    public static void initProductAndSystemInformation(AdventNetResourceBundle rb) throws Exception {
        try {
            Properties system = System.getProperties();
            // getLocalHost throws when the local host name cannot be resolved. That skips every
            // field below and leaves isInit false.
            hostName = java.net.InetAddress.getLocalHost().getHostName();
            // WMIC runs first and handles its own errors, so the architecture fallback below still
            // gets its chance.
            getOsNameAndVersionUsingWMIC();
            // Falls back to the JVM's os.arch only when WMIC did not supply an architecture. Any
            // value containing 64 maps to "64-". The trailing dash joins the localized "bit"
            // suffix.
            if(osArchitecture == null) {
                // For example, os.arch amd64 gives "64-", and x86 gives "32-".
                osArchitecture = system.get("os.arch").toString().contains("64") ? "64-" : "32-";
            }
            // server.home is read again from the system properties and canonicalized for display.
            installationDir = new File(system.get("server.home").toString()).getCanonicalPath();
            Properties prop = CommonUtil.getProductInfo();
            // A missing processor_architecture key gives "null-", because getProperty returns null
            // and concatenation turns it into text.
            productArch = prop.getProperty("processor_architecture") + "-";
            buildNo = CommonUtil.getBuildNumber();
            baseBuildNo = ADSMPersUtil.getSyMParameter("BASE_BUILD_NUMBER");

            // The DSAdapter value picks the query branch in getDatabseVersion and decides the
            // PostgreSQL prefix below.
            String dataBase = PersistenceInitializer.getConfigurationValue("DSAdapter");
            // getDatabseVersion starts from an empty string and only replaces it on a successful
            // lookup, so a failed lookup leaves dataBaseType blank.
            String dbVersion = getDatabseVersion(dataBase);
            dataBaseType = dbVersion;
            // Only PostgreSQL gets its name in front of the version. generateHeathCheckReport
            // looks for "postgres" in this string to decide on the DB warning.
            if(dataBase.equalsIgnoreCase("postgres")) {
                // For example, adapter postgres with version 16.1 yields "postgres 16.1", the form
                // the health-check parse expects.
                dataBaseType = dataBase +" "+ dbVersion;
            }
            // The installation date is loaded last. On the first run this also seeds the
            // INSTALLATION_DATE system parameter.
            setInstallationDate();
            isInit = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs WMIC in /value form, which prints Name=Value lines in alphabetical order: Caption,
     * OSArchitecture, Version. Blank lines are skipped, so the first three non-blank lines map to
     * arr[0..2].
     */
    public static void getOsNameAndVersionUsingWMIC() {
        try
        {
            // The wmic command exists only on Windows. Elsewhere exec throws, the catch prints it,
            // and the OS fields stay null, so the os.arch fallback fills only the architecture.
            String command = "wmic os get Caption,OSArchitecture,Version /value";
            // Runtime.exec with a single string splits it on whitespace, so each part, including
            // /value, is passed as a separate argument.
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // One slot for each of the three requested properties.
            String[] arr = new String[3];
            String line = "";
            int i = 0;
            // Output is read to the end before the process is destroyed, so no line is lost to an
            // early kill.
            while ((line = in.readLine()) != null) {
                if(!line.trim().equals("")) {
                    // A fourth non-blank line would overflow the 3-slot array. The catch then
                    // leaves all three OS fields unset.
                    arr[i++] = line;
                }
            }
            p.destroy();
            // The substring offsets strip the key prefixes: "Caption=" is 8 characters and
            // "OSArchitecture=" is 15. Three characters such as "64-" are kept from the "64-bit"
            // value, and "Version=" is also 8.
            osName = arr[0].substring(8);
            // If this substring throws, osName has already been set while osArchitecture and
            // osVersion stay null.
            osArchitecture = arr[1].substring(15, 18);
            osVersion = arr[2].substring(8);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the build upgrade history, newest first. The IS_MASTER_SERVER filter and the extra
     * server-name column depend on whether HA or clustering is on.
     */
    public static JSONObject getBuildUpgradationDetails(Long loginId, AdventNetResourceBundle rb) {
        JSONObject patchDetailsObj = new JSONObject();
        try {
            // Loaded only in HA mode. The row loop reads it only under the same isHAEnabled check.
            JSONObject haSettings = null;
            JSONArray patchArray = new JSONArray();
            boolean isHAEnabled = HAHandler.isHAEnabled();
            boolean isClusteringEnabled = ClusterUtil.isClusteringEnabled();
            // Without HA, rows with IS_MASTER_SERVER -1 or 2 are listed, and clustering also adds
            // 3. With HA, this is replaced by 0 or 1.
            Criteria criteria = new Criteria(Column.getColumn("ADSMBuildUpgradationDetails", "IS_MASTER_SERVER"), -1, 0);
            criteria = criteria.or(new Criteria(Column.getColumn("ADSMBuildUpgradationDetails", "IS_MASTER_SERVER"), 2, 0));
            // columnList fixes the column order the client shows: version, time, the optional
            // server name, then status.
            ArrayList columnList = new ArrayList<String>();
            columnList.add("admp.support.supportpage.build_version");
            columnList.add("admp.support.supportpage.updated_time");
            if (isHAEnabled) {
                columnList.add("admp.common.attrib_disp_name.server_name");
                // The HA settings supply MASTER_SERVER_NAME and SLAVE_SERVER_NAME for the rows
                // below.
                haSettings = HAHandler.getSettings("CalvoDex ADManager Plus");
                criteria = new Criteria(Column.getColumn("ADSMBuildUpgradationDetails", "IS_MASTER_SERVER"), 0, 0);
                criteria = criteria.or(new Criteria(Column.getColumn("ADSMBuildUpgradationDetails", "IS_MASTER_SERVER"), 1, 0));
            } else if (isClusteringEnabled) {
                columnList.add("admp.common.attrib_disp_name.server_name");
                criteria = criteria.or(new Criteria(Column.getColumn("ADSMBuildUpgradationDetails", "IS_MASTER_SERVER"), 3, 0));
            }
            columnList.add("admp.domain_settings.view_domain.text.status");

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMBuildUpgradationDetails"));
            query.addSelectColumn(Column.getColumn("ADSMBuildUpgradationDetails", "*"));
            // Sorting on UPDATED_TIME in descending order puts the newest upgrade first. Rows
            // whose UPDATED_TIME is 0 sort after all timed rows.
            query.addSortColumn(new SortColumn("ADSMBuildUpgradationDetails", "UPDATED_TIME", false));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // An empty result still produces PATCH_DETAILS, as an empty array.
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ADSMBuildUpgradationDetails");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    Properties prop = new Properties();
                    prop.put("admp.support.supportpage.build_version", row.get("BUILD_NO"));
                    Long dateLongVal = (Long) row.get("UPDATED_TIME");
                    // Rows with UPDATED_TIME 0 fall back to the stored UPDATED_DATE text instead
                    // of a formatted epoch.
                    if (dateLongVal.equals(0L)) {
                        prop.put("admp.support.supportpage.updated_time", row.get("UPDATED_DATE").toString());
                    } else {
                        prop.put("admp.support.supportpage.updated_time", DateTimeUtil.formatDate(dateLongVal, loginId));
                    }
                    // Every row gets this node's own server name, taken from the HA settings or
                    // the cluster node. It does not come from the row itself.
                    if (isHAEnabled) {
                        // The master name is set first and is replaced with the slave name when
                        // this node is not the master.
                        prop.put("admp.common.attrib_disp_name.server_name", haSettings.get("MASTER_SERVER_NAME"));
                        if (!HAHandler.isMasterServer()) {
                            prop.put("admp.common.attrib_disp_name.server_name", haSettings.get("SLAVE_SERVER_NAME"));
                        }
                    } else if (isClusteringEnabled) {
                        prop.put("admp.common.attrib_disp_name.server_name", ClusterUtil.getCurrNodeName());
                    }
                    // STATUS is read as text with parseBoolean. "true" in any letter case shows
                    // success, and any other value, including "false", shows failure.
                    prop.put("admp.domain_settings.view_domain.text.status", Boolean.parseBoolean(row.get("STATUS").toString()) ? rb.getString("admp.support.supportpage.success") : rb.getString("admp.support.supportpage.failure"));
                    patchArray.put(prop);
                }
            }
            // If an exception happens earlier, neither key is set and an empty object is returned.
            patchDetailsObj.put("PATCH_DETAILS", patchArray);
            patchDetailsObj.put("COLUMN_LIST", columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return patchDetailsObj;
    }

    /**
     * Reports true when the most recent upgrade row, by UPDATED_TIME descending, has STATUS false.
     * With no rows, or on an exception, status stays true and the method returns false.
     */
    public static boolean isServicePackFailedBuild() {
        // status starts as true, so the negated return means "not failed" when nothing is found.
        boolean status = true;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMBuildUpgradationDetails"));
            query.addSelectColumn(Column.getColumn("ADSMBuildUpgradationDetails", "STATUS"));
            query.addSelectColumn(Column.getColumn("ADSMBuildUpgradationDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMBuildUpgradationDetails", "BUILD_NO"));
            query.addSortColumn(new SortColumn("ADSMBuildUpgradationDetails", "UPDATED_TIME", false));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // getFirstRow gives the top row of the query's ordering, which is the latest
                // upgrade.
                Row row = dataObject.getFirstRow("ADSMBuildUpgradationDetails");
                status = (Boolean) (row.get("STATUS"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is negated: STATUS true gives false, and STATUS false gives true.
        return !status;
    }

    /**
     * Reads INSTALLATION_DATE, seeding it first from the creation time of the bin folder if it is
     * absent. The value is kept as an epoch-millis string.
     */
    public static void setInstallationDate()
    {
        try {
            // The parameter is seeded only when it is missing, so an existing date is never
            // replaced.
            if(ADSMPersUtil.getSyMParameter("INSTALLATION_DATE") == null)
                addInstallationDateToSystemParams();
            // The value is read back after seeding. If the bin folder was missing, the parameter
            // is still absent and installationDate stays null.
            installationDate = ADSMPersUtil.getSyMParameter("INSTALLATION_DATE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The install date is taken to be the creation time of server.home/bin. Nothing is stored if
     * that folder doesn't exist.
     */
    public static void addInstallationDateToSystemParams()
    {
        try
        {
            String serverHome = new java.io.File(System.getProperty("server.home")).getCanonicalPath();
            String binFolderPath = serverHome + java.io.File.separator + "bin";
            File filePath = new File(binFolderPath);
            // Without a bin folder nothing is stored, and later reads of INSTALLATION_DATE return
            // null until something sets it.
            if(filePath.exists())
            {
                Path installationPath = filePath.toPath();
                // creationTime depends on the file system. Where none is kept, the returned value
                // is implementation specific.
                BasicFileAttributes attributes = Files.readAttributes(installationPath, BasicFileAttributes.class);
                // Stored as epoch milliseconds in text, the form later parsed with Long.parseLong.
                String date = String.valueOf(attributes.creationTime().toMillis());
                ADSMPersUtil.updateSyMParameter("INSTALLATION_DATE", date);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the database version text for the given DSAdapter name. For mssql this is the
     * driver's product version plus the server name; for anything else it is major.minor from the
     * JDBC metadata. Failures are printed and leave the empty string.
     */
    public static String getDatabseVersion(String dataBaseType) throws Exception{
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String version = "";
        try
        {
            // The result set, statement and connection are closed in the finally block whether or
            // not the lookup succeeds.
            con = RelationalAPI.getInstance().getConnection();
            java.sql.DatabaseMetaData dbmd = con.getMetaData();
            // The adapter name is compared ignoring case. Any adapter other than mssql takes the
            // metadata-only path.
            if (dataBaseType.equalsIgnoreCase("mssql")) {
                stmt = con.createStatement();
                // LEFT(..., CHARINDEX(' -', ...)) keeps the product name up to the first " -". If
                // that marker is missing, CHARINDEX returns 0 and the name is empty.
                String query = "SELECT LEFT(@@version, CHARINDEX(' -', @@version)) SQLServerName";
                rs = stmt.executeQuery(query);
                if (rs.next()) {
                    // The name keeps the space before " -". If @@version starts "ABC - 1",
                    // CHARINDEX gives 4 and LEFT keeps "ABC ", so a product version v reads "v [
                    // ABC ]".
                    version = dbmd.getDatabaseProductVersion()+" [ "+ (String) rs.getObject("SQLServerName") +"]";
                }
            } else {
                // For example, major version 14 and minor version 2 give "14.2".
                version = dbmd.getDatabaseMajorVersion()+"."+dbmd.getDatabaseMinorVersion();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(rs != null) rs.close();
            } catch (java.sql.SQLException sqlException) {
                sqlException.printStackTrace();
            }
            DBUtil.closeStmtAndConnection(stmt, con);
        }
        return version;
    }

    /**
     * Renders healthCheck.html from healthCheck_template.html under webapps/adsm/html with server,
     * licence, storage, domain, tenant and audit data. It returns false only when an exception
     * escapes this method itself. The helper methods swallow their own errors.
     */
    public static boolean generateHeathCheckReport()
    {
        try
        {
            // Labels come from the admin login's resource bundle, whoever triggers the report.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(CommonUtil.ADMIN_LOGIN_ID);
            // The report shares the static cache with the support page, so if the report runs
            // first, it also fills the fields for that page.
            if(!isInit) initProductAndSystemInformation(rb);
            boolean showDbWarning = false;
            // dataBaseType is null when initialization failed before it was set, which throws here
            // and makes the report fail.
            if(dataBaseType.contains("postgres"))
            {
                try
                {
                    // The major version sits between "postgres" (8 characters) and the first dot.
                    // For example, "postgres 14.2" gives " 14", which trims to 14 and triggers the
                    // warning for anything below 15. For non-Postgres strings this branch is
                    // skipped.
                    int version = Integer.parseInt(dataBaseType.substring(dataBaseType.indexOf("postgres") + 8, dataBaseType.indexOf(".")).trim());
                    // Version 15 and above leaves the warning off. A parse failure also leaves it
                    // off, because the catch keeps showDbWarning false.
                    showDbWarning = (version < 15);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            int portNum = ServerHandler.getWebServerPort();
            if (ADSMPersUtil.checkSSL()) {
                portNum = ServerHandler.getSSLPort();
            }
            String serverHome = new java.io.File(System.getProperty("server.home")).getCanonicalPath();
            // The paths are built with backslashes, so this layout assumes Windows.
            HtmlTemplateProcessor htmlTemplateProcessor = new HtmlTemplateProcessor(serverHome + "\\webapps\\adsm\\html\\healthCheck_template.html", serverHome + "\\webapps\\adsm\\html\\healthCheck.html");
            // Month names in this pattern follow the JVM default locale, not the report's bundle.
            htmlTemplateProcessor.setDynamicVar("generatedAt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm")));
            // fillI18NKeys has no catch of its own, so a failure there ends the whole report with
            // false.
            fillI18NKeys(htmlTemplateProcessor, rb);
            htmlTemplateProcessor.setDynamicVar("hostName", hostName);
            htmlTemplateProcessor.setDynamicVar("osName", osName);
            htmlTemplateProcessor.setDynamicVar("osVersion", osVersion);
            htmlTemplateProcessor.setDynamicVar("osArchitecture", osArchitecture+rb.getString("admp.upgradeLicense.license_upgrade.bit"));
            // Date.toString uses the JVM default time zone and a fixed English layout.
            htmlTemplateProcessor.setDynamicVar("systemTime", Calendar.getInstance().getTime().toString());
            htmlTemplateProcessor.setDynamicVar("TimeZone", TimeZone.getDefault().getDisplayName());
            htmlTemplateProcessor.setDynamicVar("installedDir", installationDir.replace('\\', '/')); //display with forward slashes (/)

            Properties prop = CommonUtil.getProductInfo();
            String productVersion = prop.getProperty("version");
            htmlTemplateProcessor.setDynamicVar("baseBuildNumber", baseBuildNo);
            htmlTemplateProcessor.setDynamicVar("currBuildNumber", buildNo);
            // For example, version 7.2, build 7200 and productArch "64-" give "7.2 | 7200
            // (64-Bit)".
            htmlTemplateProcessor.setDynamicVar("buildDetails", productVersion+" | "+buildNo+" ("+ productArch +"Bit)");
            htmlTemplateProcessor.setDynamicVar("serverPort", String.valueOf(portNum));
            htmlTemplateProcessor.setDynamicVar("databaseType", dataBaseType);
            htmlTemplateProcessor.setDynamicVar("showDBWarning",  showDbWarning);
            // Unlike the support page, a null installationDate throws out of this method here, and
            // the report fails with false.
            htmlTemplateProcessor.setDynamicVar("installationDate", DateTimeUtil.formatDate(Long.parseLong(installationDate),CommonUtil.ADMIN_LOGIN_ID));
            htmlTemplateProcessor.setDynamicVar("serverStartTime", DateTimeUtil.formatDate(StartWebClient.serverStartTime, CommonUtil.ADMIN_LOGIN_ID));
            htmlTemplateProcessor.setDynamicVar("JVMMaxMemory", (Runtime.getRuntime().maxMemory() / (1024 * 1024)) +" "+ rb.getString("usermanagement.delivery_restrictions.MB"));

            // License details are hidden whenever checkForADEnterprise returns true.
            htmlTemplateProcessor.setDynamicVar("showLicenseDetails", !LicenseMgr.getInstance().checkForADEnterprise());
            boolean riskAndCompliance = LicenseMgr.getInstance().isModuleLicensed("AccessCertification");
            boolean isRiskAndComplianceComplimentary = RiskReportUtil.isRAComplimentary();
            String grcStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
            // The complimentary status wins. Otherwise the add-on shows as enabled only when it is
            // licensed and the edition is not a trial, and as disabled in every other case.
            if (isRiskAndComplianceComplimentary) {
                grcStatus = rb.getString("admp.upgradeLicense.license_upgrade.enabled_complimentary");
            } else if (riskAndCompliance && !LicenseMgr.getInstance().isTrailEdition()) {
                grcStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
            }
            String backUpLicense = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
            if(LicenseMgr.getInstance().isRMPModuleLicensed()) {
                backUpLicense = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
            }
            htmlTemplateProcessor.setDynamicVar("noOfLicensedDomains", LicenseMgr.getInstance().getLicenseProperty("Domains", "NumberOfDomains"));
            htmlTemplateProcessor.setDynamicVar("noOfLicensedTech", LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers"));
            htmlTemplateProcessor.setDynamicVar("isGRCLicensed", grcStatus);
            htmlTemplateProcessor.setDynamicVar("isBackUpLicensed", backUpLicense);
            // getOverLapTechCountDetails turns a null count and any error into 0, so this
            // comparison never meets a null.
            Integer OverLapTechCount = getOverLapTechCountDetails();
            // Zero shows nothing, so the template can hide the line.
            htmlTemplateProcessor.setDynamicVar("noOfOverLapTech", (OverLapTechCount == 0) ? "" : OverLapTechCount + " Technician account has been sharing");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMDomainTrustDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMDomainTrustDetails", "TRUST_ID").count());
            Integer availabeDomains = DBUtil.getCount(selectQuery);
            // The count of ADSMDomainTrustDetails rows is shown only when it is non-zero.
            htmlTemplateProcessor.setDynamicVar("noOfAvailableDomains", (availabeDomains == 0) ? "" : availabeDomains + " Domains have been available");

            fillProductConfigurationDetails(htmlTemplateProcessor);
            // These lookups use get, which throws on a missing key, so an incomplete storage
            // result fails the whole report.
            JSONObject dbDetails = DiskSpaceAnalyseHandler.getDBDetails();
            JSONObject ESStorageDetails = DiskSpaceAnalyseHandler.getESDetails(rb);
            JSONObject rootDirectoryStorageDetails = DiskSpaceAnalyseHandler.getRootDirectoryDetails(rb);
            JSONObject driveStorageDetails = DiskSpaceAnalyseHandler.getDriveDetails(rb);
            htmlTemplateProcessor.setDynamicVar("databaseName", (dbDetails.get("NAME").toString()));
            htmlTemplateProcessor.setDynamicVar("databaseSize", (dbDetails.get("CUSTOMIZED_SIZE").toString()));
            htmlTemplateProcessor.setDynamicVar("ESSize", (ESStorageDetails.get("CUSTOMIZED_SIZE").toString()));
            htmlTemplateProcessor.setDynamicVar("installedDirSize", (rootDirectoryStorageDetails.get("CUSTOMIZED_SIZE").toString()));
            htmlTemplateProcessor.setDynamicVar("installedDrive", driveStorageDetails.get("DRIVE").toString());
            // The drive size comes from the nested USED_SPACE object rather than from the top
            // level.
            htmlTemplateProcessor.setDynamicVar("installedDriveSize", driveStorageDetails.getJSONObject("USED_SPACE").get("CUSTOMIZED_SIZE").toString());

            JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
            // optInt gives 0 when SECURE_PERCENTAGE is missing or not numeric.
            Integer securityPercentage = securitySettings.optInt("SECURE_PERCENTAGE");
            htmlTemplateProcessor.setDynamicVar("securityPercentage", securityPercentage.toString());

            JSONObject domainRiskReports = new JSONObject();
            JSONObject replChartConfigList = new JSONObject();
            // Both helpers fill domainRiskReports, under "domainN" and "tenantN" keys. Those keys
            // must match the riskDomainId values stored on each domain or tenant entry so the
            // template can attach each chart.
            JSONArray domains = getDomainObjectDetails(domainRiskReports, replChartConfigList, rb);
            JSONArray tenants = getM365Details(domainRiskReports, rb);
            htmlTemplateProcessor.setDynamicVar("domains", domains);
            htmlTemplateProcessor.setDynamicVar("tenants", tenants);
            // The message is set only when there are no tenants. Otherwise the variable stays
            // unset.
            if (tenants.isEmpty()) {
                htmlTemplateProcessor.setDynamicVar("noTenentAvailableMsg", rb.getString("admp.health.check.result_no_tenant_available"));
            }
            // The risk configs reach the template as one JSON string, keyed by domainN and
            // tenantN.
            htmlTemplateProcessor.setDynamicVar("allDomainRiskScoreConfig", domainRiskReports.toString());
            // Chart widths from the replication summary are shrunk to fit the report layout. This
            // only matches the exact compact JSON text "width":650.
            htmlTemplateProcessor.setDynamicVar("replChartConfigList", replChartConfigList.toString().replaceAll("\"width\":650", "\"width\":350"));
            // Audit figures are filled after every other variable is set.
            fillAuditDetails(htmlTemplateProcessor, rb);
            // process writes the filled template to healthCheck.html. This is the step that
            // produces the output file.
            htmlTemplateProcessor.process();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the top five audited actions from the last 30 days, split into non-M365 actions
     * (adAudit*) and M365 actions (m365Audit*). The values are 1-based, up to index 5. The names
     * in ACTION_NAME are looked up as i18n keys.
     */
    public static void fillAuditDetails(HtmlTemplateProcessor htmlTemplateProcessor, AdventNetResourceBundle rb) {
        try
        {
            // Both query blocks below share these variables. Each block reassigns them and closes
            // them in its own finally.
            DataSet dataSet = null;
            Connection connection = null;
            long currentTimeMillis = System.currentTimeMillis();
            // 30 days × 24 h × 60 min × 60 s × 1000 ms = 2,592,000,000 ms. The long literals keep
            // this from overflowing int.
            long thirtyDaysMillis = 30L * 24L * 60L * 60L * 1000L;
            // The cut-off is in epoch milliseconds and is compared against AUDIT_TIME in the
            // criteria.
            long thirtyDaysAgo = currentTimeMillis - thirtyDaysMillis;
            try {
                SelectQuery query = new SelectQueryImpl(new Table("ADSMAuditDetails"));
                // This is COUNT(ACTION_NAME) per group, aliased as count and read back as COUNT
                // below.
                Column actionName = Column.getColumn("ADSMAuditDetails", "ACTION_NAME").count();
                actionName.setType(4);
                actionName.setColumnAlias("count");
                query.addSelectColumn(actionName);
                Column actionName1 = Column.getColumn("ADSMAuditDetails", "ACTION_NAME");
                query.addSelectColumn(actionName1);
                Column moduleName = Column.getColumn("ADSMAuditDetails", "MODULE_NAME");
                // The two blocks differ only in the comparator used for MODULE_NAME against the
                // M365 management key. That is what splits the rows between the adAudit and
                // m365Audit variables.
                Criteria criteria = new Criteria(moduleName, "admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt", 1);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"), thirtyDaysAgo, 4));
                query.setCriteria(criteria);
                // Grouping on ACTION_NAME gives one row per action, together with its count.
                GroupByColumn grpByCol = new GroupByColumn(Column.getColumn("ADSMAuditDetails", "ACTION_NAME"), false);
                List<GroupByColumn> grpByCols = new ArrayList<>();
                grpByCols.add(grpByCol);
                query.setGroupByClause(new GroupByClause(grpByCols));
                List<SortColumn> orderbyList = new ArrayList<>();
                Column actionName3 = Column.getColumn("ADSMAuditDetails", "ACTION_NAME").count();
                actionName3.setType(-5);
                orderbyList.add(new SortColumn(actionName3, false, false, null));
                query.addSortColumns(orderbyList);
                // Range(1, 5) takes the first five groups after sorting by count, descending.
                query.setRange(new Range(1, 5));
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                // Slots are filled from 1 upward. With fewer than five actions, the higher slots
                // are never set.
                int index = 1;
                while (dataSet.next()) {
                    // ACTION_NAME holds an i18n key, which is resolved through the admin bundle
                    // for display.
                    htmlTemplateProcessor.setDynamicVar("adAuditName_" + index, rb.getString(dataSet.getAsString("ACTION_NAME")));
                    htmlTemplateProcessor.setDynamicVar("adAuditVal_" + index, dataSet.getAsLong("COUNT").toString());
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The data set and connection are closed here whether or not the query succeeded,
                // before the M365 block reuses the variables.
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            // Same query as above, with the module comparison flipped to match only the M365
            // management module.
            try {
                SelectQuery query = new SelectQueryImpl(new Table("ADSMAuditDetails"));
                Column actionName = Column.getColumn("ADSMAuditDetails", "ACTION_NAME").count();
                actionName.setType(4);
                actionName.setColumnAlias("count");
                query.addSelectColumn(actionName);
                Column actionName1 = Column.getColumn("ADSMAuditDetails", "ACTION_NAME");
                query.addSelectColumn(actionName1);
                Column moduleName = Column.getColumn("ADSMAuditDetails", "MODULE_NAME");
                Criteria criteria = new Criteria(moduleName, "admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt", 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"), thirtyDaysAgo, 4));
                query.setCriteria(criteria);
                GroupByColumn grpByCol = new GroupByColumn(Column.getColumn("ADSMAuditDetails", "ACTION_NAME"), false);
                List<GroupByColumn> grpByCols = new ArrayList<>();
                grpByCols.add(grpByCol);
                query.setGroupByClause(new GroupByClause(grpByCols));
                List<SortColumn> orderbyList = new ArrayList<>();
                Column actionName3 = Column.getColumn("ADSMAuditDetails", "ACTION_NAME").count();
                actionName3.setType(-5);
                orderbyList.add(new SortColumn(actionName3, false, false, null));
                query.addSortColumns(orderbyList);
                query.setRange(new Range(1, 5));
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                int index = 1;
                // The same slot rule applies here, under the m365Audit prefix.
                while (dataSet.next()) {
                    htmlTemplateProcessor.setDynamicVar("m365AuditName_" + index, rb.getString(dataSet.getAsString("ACTION_NAME")));
                    htmlTemplateProcessor.setDynamicVar("m365AuditVal_" + index, dataSet.getAsLong("COUNT").toString());
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one entry per domain from the admin's graphical dashboard chart points, plus live DC
     * connectivity, ACC, JIT, risk-score and replication data. Domain order follows the key order
     * of the JSONObject, which is also used to number "domainN".
     */
    public static JSONArray getDomainObjectDetails(JSONObject domainRiskReports, JSONObject replChartConfigList, AdventNetResourceBundle rb) {
        JSONArray domains = new JSONArray();
        // Maps each domain name to that domain's JSON record while chart points are grouped.
        JSONObject allDomainDetails = new JSONObject();
        try {
            // reportIDs and reportKeyNames are parallel arrays. Each report ID maps to the key at
            // the same position, so the two lists must stay the same length and in the same order.
            List<Long> reportIDs = Arrays.asList(15L, 1L, 2L, 5L, 19L, 202L, 204L, 109L, 101L);
            String[] reportKeyNames = {"noOfUsers", "noOfInactiveUsers", "noOfDisabledUsers", "noOfPwdNeverExpireUsers", "noOfPwdNeverLoggedOnUsers", "noOfWorkstation", "noOfDC", "noOfGrps", "noOfSecurityGrps"};
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADMPChartPoints"));
            // The join chain runs from point to series, chart, container, tab, layout and
            // dashboard, so only points placed on a dashboard layout qualify.
            selectQuery.addJoin(new Join("ADMPChartPoints", "ADMPChartSeries", new String[]{"SERIES_ID"}, new String[]{"SERIES_ID"}, 2));
            selectQuery.addJoin(new Join("ADMPChartSeries", "ADMPChartComponent", new String[]{"CHART_ID"}, new String[]{"CHART_ID"}, 2));
            selectQuery.addJoin(new Join("ADMPChartComponent", "ADSTabVsContainer", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 2));
            selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 2));
            selectQuery.addJoin(new Join("ADSLayoutTabs", "ADMPDashboard", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "POINT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "COUNT"));
            selectQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADMPChartPoints", "DOMAIN_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("ADMPChartPoints", "REPORT_ID"), reportIDs.toArray(), 8);
            // Rows are limited to the admin's dashboard and its graphical view tab, so the figures
            // match what that dashboard shows.
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPDashboard", "LOGIN_ID"), CommonUtil.ADMIN_LOGIN_ID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), "ads.home.layout.dashboard.graphical_view", 0));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("ADMPChartPoints");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String domainName = row.getString("DOMAIN_NAME");
                // Chart points without a domain are skipped, since every value is grouped per
                // domain.
                if (domainName == null) {
                    continue;
                }
                Long reportId = row.getLong("REPORT_ID");
                JSONObject domainData = allDomainDetails.optJSONObject(domainName);
                if (domainData == null) {
                    domainData = new JSONObject();
                    allDomainDetails.put(domainName, domainData);
                    domainData.put("name", domainName);
                    // Linked-member counts are queried once per domain, when it is first seen.
                    domainData.put("noOfLinkedMembers", getLinkedMembersCount(domainName).toString());
                }
                // A null COUNT is shown as "-".
                domainData.put(reportKeyNames[reportIDs.indexOf(reportId)], row.get("COUNT") != null ? row.get("COUNT").toString() : "-");
            }
            int index = 1;
            for(String domain : allDomainDetails.keySet()) {
                JSONObject domainDetails = allDomainDetails.getJSONObject(domain);
                Properties userDetails = DomainUtil.getDomainCacheMgr().getDomainData(domain);
                String loginName = "";
                String password = "";
                // As in checkDcConnection, the user name is read only when a password is stored.
                if (userDetails.containsKey("PASSWORD")) {
                    loginName = (String) userDetails.get("USER_NAME");
                }
                if (userDetails.containsKey("PASSWORD")) {
                    password = (String) userDetails.get("PASSWORD");
                }
                String defaultNamingContext = userDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                String isSSL = userDetails.getProperty("SSL");
                if (isSSL == null || isSSL.isEmpty()) {
                    isSSL = "false";
                }
                // Connectivity is measured live for each domain while the report is built, so
                // build time grows with the number of domains and DCs.
                Map<String, Double> dcVsConnectivityData = ADHandler.getDcConnectivityDuration(domain, loginName, password, defaultNamingContext, isSSL);
                StringBuilder dcSummary = new StringBuilder();
                for(String dc : dcVsConnectivityData.keySet()){
                    dcSummary.append("<tr>");
                    dcSummary.append("<td>");
                    // Each DC becomes a two-cell table row. For example, dc1 with 0.5 gives a row
                    // with dc1 and "0.5 seconds".
                    dcSummary.append(dc);
                    dcSummary.append("</td>");
                    dcSummary.append("<td>");
                    dcSummary.append(dcVsConnectivityData.get(dc).toString()).append(" seconds");
                    dcSummary.append("</td>");
                    dcSummary.append("</tr>");
                }
                domainDetails.put("dcSummary", dcSummary.toString());
                domainDetails.put("riskDomainId", "domain" + String.valueOf(index)); //For Mapping Risk Report Chart
                criteria = new Criteria(Column.getColumn("ADSMACCDetails", "DOMAIN_NAME"), domain, 0);
                dataObject = CommonUtil.getPersistence().get("ADSMACCDetails", criteria);
                // ACC counts as enabled when any ADSMACCDetails row names this domain.
                domainDetails.put("accEnabled", !dataObject.isEmpty());
                domainDetails.put("jitEnabled", isJustInTimeEnabled(domain));
                // The domain record is added before the risk and replication lookups, which write
                // only into the shared objects.
                domains.put(domainDetails);
                JSONObject riskReportScoreChartConfig = RiskReportUtil.getRiskReportScoreChartConfig(CommonUtil.ADMIN_LOGIN_ID, domain, FcLayoutConstants.ACTIVE_DIRECTORY_APPID, rb);
                // optInt gives 0 when value is absent, and the check below treats that as no risk
                // data.
                int score = riskReportScoreChartConfig.optInt("value", 0);
                // A zero or missing score gets an empty config, so the template shows its no-risk
                // message. appendTo is still set so the slot stays mapped.
                if (score == 0) {
                    riskReportScoreChartConfig = new JSONObject();
                }
                riskReportScoreChartConfig.put("appendTo", "#domain" + String.valueOf(index) + "_riskDashboardChart"); //For Mapping Risk Report Chart
                domainRiskReports.put("domain" + String.valueOf(index), riskReportScoreChartConfig); //For Mapping Domains Risk Report Chart
                // The same report ID goes to both calls, so the summary describes that report's
                // last sync run for this domain.
                Long generationId = ReportHandler.getLastSyncReplReportId(440, CommonUtil.ADMIN_LOGIN_ID, domain);
                JSONObject replSummary = ReplicationUtil.getReplicationSummary(440, generationId, rb);
                // Replication data is dropped when no report was ever generated, or when every
                // bucket reads zero. The zero check depends on the exact "Success (0)" style
                // labels in the summary JSON.
                if (generationId == null || (replSummary.toString().contains("Success (0)") && replSummary.toString().contains("Warning (0)") && replSummary.toString().contains("Critical (0)"))) {
                    replSummary = new JSONObject();
                }
                // Every domainN gets an entry, empty or not, so the template finds a slot for each
                // domain.
                replChartConfigList.put("domain" + String.valueOf(index), replSummary);
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }

    /**
     * Fills the template with counts of enabled automation apps, webhooks, UCT/UMT layouts (with
     * and without rules), schedulers, automations and orchestration profiles. Each null count
     * shows as "0".
     */
    public static void fillProductConfigurationDetails(HtmlTemplateProcessor htmlTemplateProcessor) {
        // A set is used because the joins below return one row per matching webhook and response
        // parameter, which repeats app names.
        Set<String> appNames = new HashSet<String>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMExternalApps"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMExternalApps", "APP_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMExternalApps", "APP_ID"));
            selectQuery.addJoin(new Join("ADSMExternalApps", "ADSMWebHooks", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
            selectQuery.addJoin(new Join("ADSMWebHooks", "ADSMExternalAppResponseParams", new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ADSMWebHooks", "MODULE"), "AUTOMATION", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps", "IS_ENABLED"), true, 0));
            // Only enabled apps with APP_TYPE "2" that have an AUTOMATION webhook are listed.
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), "2", 0));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("ADSMExternalApps");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                appNames.add(row.getString("APP_NAME"));
            }
            // The set's toString is stripped of its brackets, which gives "a, b". An empty set
            // gives "" and is shown as "No".
            String enabledApps = appNames.toString().replace("[", "").replace("]", "");
            // HashSet order is unspecified, so the order of listed apps can differ between
            // reports.
            htmlTemplateProcessor.setDynamicVar("enabledAppsData", !enabledApps.isEmpty() ? enabledApps : "No");

            selectQuery = new SelectQueryImpl(Table.getTable("ADSMWebHooks"));
            // distinct() on WEBHOOK_ID stops a webhook with several response parameters from being
            // counted more than once.
            selectQuery.addSelectColumn(Column.getColumn("ADSMWebHooks", "WEBHOOK_ID").distinct().count());
            selectQuery.addJoin(new Join("ADSMWebHooks", "ADSMExternalAppResponseParams", new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 2));
            criteria = new Criteria(Column.getColumn("ADSMWebHooks", "MODULE"), "ORCHESTRATION", 0);
            selectQuery.setCriteria(criteria);
            // getCount runs twice, once for the null check and once for the value, so each figure
            // costs two queries.
            htmlTemplateProcessor.setDynamicVar("noOfWebhooks", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

            selectQuery = new SelectQueryImpl(Table.getTable("FcLayout"));
            selectQuery.addSelectColumn(new Column("FcLayout", "LAYOUT_ID").count());
            criteria = new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), new int[]{3, 5}, 9);
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), 5, 0));
            selectQuery.setCriteria(criteria);
            htmlTemplateProcessor.setDynamicVar("noOfUCT", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));
            // The subquery lists every LAYOUT_ID that has a rule mapping. The with-rules count
            // keeps only layouts found there.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("FcRulesToLayoutsMapping"));
            subQuery.addSelectColumn(Column.getColumn("FcRulesToLayoutsMapping", "LAYOUT_ID"));
            DerivedColumn derivedColumn = new DerivedColumn("RULE_LAYOUT_ID", subQuery);
            selectQuery = new SelectQueryImpl(Table.getTable("FcLayout"));
            selectQuery.addSelectColumn(new Column("FcLayout", "LAYOUT_ID").count());
            criteria = new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), new int[]{3, 5}, 9);
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), 5, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), derivedColumn, 8));
            selectQuery.setCriteria(criteria);
            htmlTemplateProcessor.setDynamicVar("noOfUCTWithRules", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

            selectQuery = new SelectQueryImpl(Table.getTable("FcLayout"));
            selectQuery.addSelectColumn(new Column("FcLayout", "LAYOUT_ID").count());
            criteria = new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), new int[]{3, 5}, 9);
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), 5, 0));
            selectQuery.setCriteria(criteria);
            htmlTemplateProcessor.setDynamicVar("noOfUMT", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));
            subQuery = new SelectQueryImpl(Table.getTable("FcRulesToLayoutsMapping"));
            subQuery.addSelectColumn(Column.getColumn("FcRulesToLayoutsMapping", "LAYOUT_ID"));
            derivedColumn = new DerivedColumn("RULE_LAYOUT_ID", subQuery);
            selectQuery = new SelectQueryImpl(Table.getTable("FcLayout"));
            selectQuery.addSelectColumn(new Column("FcLayout", "LAYOUT_ID").count());
            criteria = new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), new int[]{3, 5}, 9);
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), 5, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), derivedColumn, 8));
            selectQuery.setCriteria(criteria);
            htmlTemplateProcessor.setDynamicVar("noOfUMTWithRules", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

            // Schedulers are Task_Input rows with ADMIN_STATUS 3 whose SCHEDULE_ID appears in
            // ADSMScheduler. Automations below use the same filter against ADSMAutomation instead.
            subQuery = new SelectQueryImpl(Table.getTable("ADSMScheduler"));
            subQuery.addSelectColumn(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"));
            derivedColumn = new DerivedColumn("CONFIG_SCHEDULE_ID", subQuery);
            selectQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
            selectQuery.addSelectColumn(new Column("Task_Input", "SCHEDULE_ID").count());
            criteria = new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), derivedColumn, 8));
            selectQuery.setCriteria(criteria);
            htmlTemplateProcessor.setDynamicVar("noOfSchedulers", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

            subQuery = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
            subQuery.addSelectColumn(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"));
            derivedColumn = new DerivedColumn("CONFIG_SCHEDULE_ID", subQuery);
            selectQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
            selectQuery.addSelectColumn(new Column("Task_Input", "SCHEDULE_ID").count());
            criteria = new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), derivedColumn, 8));
            selectQuery.setCriteria(criteria);
            htmlTemplateProcessor.setDynamicVar("noOfAutomations", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));
            //Orchestration Profiles Configured
            selectQuery = new SelectQueryImpl(Table.getTable("OrchestrationProfile"));
            selectQuery.addSelectColumn(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("OrchestrationProfile", "IS_ENABLED"), Boolean.valueOf(true), 0));
            // Counts only profiles whose IS_ENABLED is true.
            htmlTemplateProcessor.setDynamicVar("noOfOrchestration", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds per-tenant M365 figures for every tenant the admin is authorized for. The tenants are
     * numbered "tenantN" from 0, which differs from the 1-based "domainN" numbering.
     */
    public static JSONArray getM365Details(JSONObject domainRiskReports, AdventNetResourceBundle rb){
        JSONArray allTenantDetails = null;
        try {
            allTenantDetails = new JSONArray();
            // The tenants are those the admin login is authorized for, one per array item.
            JSONArray domainList = HelpdeskUtil.getAuthorizedM365Domains(CommonUtil.ADMIN_LOGIN_ID);
            for(int index = 0; index < domainList.length(); index++){
                JSONObject tenantDetails = new JSONObject();
                // DOMAIN_NAME holds the tenant identifier. It is used for the cache lookup, the
                // linked-domain lookup and the risk chart.
                String waadDomainId = (String) domainList.getJSONObject(index).get("DOMAIN_NAME");
                Properties o365Details = O365MgmtHandler.getO365DetailsforCacheUsingWaadTenantId(waadDomainId, 3);
                // Without a cached account ID, -1 is used, so every count query matches no rows.
                Long o365AccountId = o365Details.containsKey("O365_ACCOUNT_ID") ? (Long) o365Details.get("O365_ACCOUNT_ID") : -1L;
                tenantDetails.put("name", waadDomainId);
                // Every user count below starts from the same base: rows for this account with
                // IS_DELETED false.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count());
                Criteria criteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365Users", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Users")); // No I18N
                selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count()); // No I18N
                // MFA-disabled users need a matching authentication settings row whose STATUS is
                // "Disabled". Users with no such row are not counted.
                selectQuery.addJoin(new Join("O365Users", "O365UserAuthenticationSettings", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 2)); // No I18N
                criteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0)); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365UserAuthenticationSettings", "STATUS"), "Disabled", 0)); // No I18N
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfMFADisabledUsers", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count());
                criteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "BLOCK_CREDENTIAL"), true, 0));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365BlockedUsers", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count());
                criteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0));
                // Null with comparator 0 selects users with no last logon time at all.
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "LAST_LOGON_TIME"), null, 0));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365NeverLogOnUsers", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count());
                criteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0));
                // Inactivity is judged from the stored DAYS_SINCE_LAST_LOGON compared against 30,
                // not from live logon times.
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "DAYS_SINCE_LAST_LOGON"), 30, 4));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365InactiveUsers", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count());
                criteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"), "Guest", 0));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365GuestUsers", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count());
                criteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0));
                // A non-null ONPREMISES_SYNC_ENABLED counts as hybrid, and a null one (below)
                // counts as cloud-only.
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "ONPREMISES_SYNC_ENABLED"), null, 1));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365HybridUsers", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count());
                criteria = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "ONPREMISES_SYNC_ENABLED"), null, 0));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365CloudOnlyUsers", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
                selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID").count());
                criteria = new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), false, 0));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365Groups", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                selectQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
                selectQuery.addSelectColumn(Column.getColumn("O365Groups", "GROUP_ID").count());
                criteria = new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), o365AccountId, 0); // No I18N
                criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "IS_DELETED"), false, 0));
                // Groups whose MEMBERS_COUNT is 0 count as empty.
                criteria = criteria.and(new Criteria(Column.getColumn("O365Groups", "MEMBERS_COUNT"), 0, 0));
                selectQuery.setCriteria(criteria);
                tenantDetails.put("noOfM365EmptyGroups", DBUtil.getCount(selectQuery) == null ? "0" : String.valueOf(DBUtil.getCount(selectQuery)));

                tenantDetails.put("riskDomainId", "tenant" + String.valueOf(index)); //For Mapping Risk Report Chart
                // Connectivity checks have their own try block, so a failure only leaves those
                // four flags out and the tenant is still reported.
                try
                {
                    JSONObject exchangeSessionObj = TroubleShootingHandler.checkExchangeSession(o365AccountId, null);
                    JSONObject permissionsObj = TroubleShootingHandler.checkAppAccountPermissions(o365AccountId, new JSONArray(), null);
                    // The accounts cache entry must carry AZURE_ENVIRONMENT. getString throws when
                    // that key is missing.
                    JSONObject endpointsStatus = TroubleShootingHandler.getEndpointsStatus(1, o365AccountId, Office365Handler.getAccountsCache(o365AccountId).getString("AZURE_ENVIRONMENT"), null);
                    boolean hasInternetConnection = com.calvodex.o365.server.util.CommonUtil.hasInternetConnection();
                    // Each flag negates HAS_ERRORS with a default of false, so a reply without
                    // that key reads as healthy.
                    tenantDetails.put("exchangeSessionConnectivity", !exchangeSessionObj.optBoolean("HAS_ERRORS", false));
                    tenantDetails.put("permissionObj", !permissionsObj.optBoolean("HAS_ERRORS", false));
                    tenantDetails.put("endpointsStatus", !endpointsStatus.optBoolean("HAS_ERRORS", false));
                    tenantDetails.put("hasInternetConnection", hasInternetConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The AD domains linked to this tenant decide the ACC flag below.
                ArrayList<String> linkedAdDomains = O365InfoCache.getInstance().getLinkedADDomains(waadDomainId);
                selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE));
                selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"));
                selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new String[]{"CAMPAIGN_ID"}, new String[]{"CAMPAIGN_ID"}, 2));
                // ACC is considered enabled when any campaign on an AD domain linked to this
                // tenant uses entitlement actions 11, 12 or 13.
                criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "ENTITLEMENT_ACTION_ID"), new Long[]{11L, 12L, 13L}, 8);
                criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "DOMAIN_NAME"), linkedAdDomains.toArray(), 8));
                selectQuery.setCriteria(criteria);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                tenantDetails.put("accEnabled", (!dataObject.isEmpty()));
                // The tenant record is added before its risk chart is built, and the chart goes
                // only into domainRiskReports.
                allTenantDetails.put(tenantDetails);
                JSONObject riskReportScoreChartConfig = RiskReportUtil.getRiskReportScoreChartConfig(CommonUtil.ADMIN_LOGIN_ID, waadDomainId, FcLayoutConstants.OFFICE_365_APPID, rb);
                // Here appendTo is set before the zero check. A zero score therefore swaps in an
                // empty object without appendTo, unlike the domain case.
                riskReportScoreChartConfig.put("appendTo", "#tenant" + String.valueOf(index) + "_riskDashboardChart");
                int score = riskReportScoreChartConfig.optInt("value", 0);
                if(score == 0) {
                    riskReportScoreChartConfig = new JSONObject();
                }
                domainRiskReports.put("tenant" + String.valueOf(index), riskReportScoreChartConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allTenantDetails;
    }

    /**
     * Counts technicians whose logon sessions on the same domain overlap a later session that
     * started from a different host.
     */
    public static Integer getOverLapTechCountDetails(){
        Integer count = 0;
        try{
            // A self-join of the logon audit table: the outer copy keeps its name, and the inner
            // copy is aliased INNER_JOIN_TABLE.
            SelectQuery query = new SelectQueryImpl(new Table("ADMPHDTLogonAudit")); // No I18N
            Column technicianName = Column.getColumn("ADMPHDTLogonAudit", "TECHNICIAN_NAME");
            Column technicianName1 = Column.getColumn("INNER_JOIN_TABLE", "TECHNICIAN_NAME");
            // A pair must belong to the same technician, and the next criterion adds the same
            // domain.
            Criteria criteria = new Criteria(technicianName, technicianName1, 0);
            Column domainName= Column.getColumn("ADMPHDTLogonAudit", "DOMAIN_NAME");
            Column domainName1= Column.getColumn("INNER_JOIN_TABLE","DOMAIN_NAME");
            criteria = criteria.and(new Criteria(domainName,domainName1,0));
            Column loginTime = Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME");
            Column logoffTime = Column.getColumn("INNER_JOIN_TABLE","LOGOFF_TIME");
            // The self-join pairs each session with a later login from the same technician and
            // domain. That later login must fall before this session's logoff and come from
            // another USER_HOST_NAME.
            criteria = criteria.and(new Criteria(loginTime,logoffTime,7));
            Column logoffTime1 = Column.getColumn("ADMPHDTLogonAudit", "LOGOFF_TIME");
            Column loginTime1 = Column.getColumn("INNER_JOIN_TABLE","LOGIN_TIME");
            criteria = criteria.and(new Criteria(logoffTime1,loginTime1,5));
            Column loginTime2 = Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME");
            Column loginTime3 = Column.getColumn("INNER_JOIN_TABLE","LOGIN_TIME");
            criteria = criteria.and(new Criteria(loginTime2,loginTime3,7));
            Column userHostName = Column.getColumn("ADMPHDTLogonAudit","USER_HOST_NAME");
            Column userHostName1 = Column.getColumn("INNER_JOIN_TABLE", "USER_HOST_NAME");
            criteria = criteria.and(new Criteria(userHostName,userHostName1,1));
            // The whole criteria chain is the join condition, so only pairs of rows that match
            // every part survive.
            Join join = new Join(new Table("ADMPHDTLogonAudit", "ADMPHDTLogonAudit"),  new Table("ADMPHDTLogonAudit","INNER_JOIN_TABLE"), criteria, 2); // No I18N
            query.addJoin(join);
            // Counting distinct technician names means a technician with several overlapping pairs
            // still adds only 1.
            query.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit","TECHNICIAN_NAME").distinct().count());
            count = DBUtil.getCount(query);
            if(count == null){
                count = 0;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns true if any manual request for the domain has a "revert group membership" duration
     * other than the zero-duration default. It returns false when there is no such request or the
     * query fails.
     */
    public static boolean isJustInTimeEnabled(String domainName) {
        try {
            // The joins link each request to its manual request, and then through the monitor
            // mapping, task set, task and task inputs down to the multi-input values.
            SelectQuery query0 = new SelectQueryImpl(new Table("ADSMRequests", "ADSMRequests"));
            Column requestId = Column.getColumn("ADSMRequests", "REQUEST_ID");
            Column requestId1 = Column.getColumn("ManualRaisedToRequestMap", "REQUEST_ID");
            Criteria crit0 = new Criteria(requestId, requestId1, 0);
            Join join0 = new Join(new Table("ADSMRequests", "ADSMRequests"), new Table("ManualRaisedToRequestMap", "ManualRaisedToRequestMap"), crit0, 2);
            query0.addJoin(join0);
            Column manualReqId = Column.getColumn("ManualRaisedToRequestMap", "MANUAL_REQ_ID");
            Column manualReqId1 = Column.getColumn("ADSMManualRequests", "MANUAL_REQ_ID");
            Criteria crit1 = new Criteria(manualReqId, manualReqId1, 0);
            // Every join names ADSMRequests as its left table, while the criteria name the tables
            // that are actually linked.
            Join join1 = new Join(new Table("ADSMRequests", "ADSMRequests"), new Table("ADSMManualRequests", "ADSMManualRequests"), crit1, 2);
            query0.addJoin(join1);
            Column requestId2 = Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID");
            Column requestId3 = Column.getColumn("ADSMRequests", "REQUEST_ID");
            Criteria crit2 = new Criteria(requestId2, requestId3, 0);
            Join join2 = new Join(new Table("ADSMRequests", "ADSMRequests"), new Table("ADSMRequestsToReqMonitorMap", "ADSMRequestsToReqMonitorMap"), crit2, 2);
            query0.addJoin(join2);
            Column reqMonitorId = Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID");
            Column reqMonitorId1 = Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID");
            Criteria crit3 = new Criteria(reqMonitorId, reqMonitorId1, 0);
            Join join3 = new Join(new Table("ADSMRequests", "ADSMRequests"), new Table("ADSMReqMonitorTaskSet", "ADSMReqMonitorTaskSet"), crit3, 2);
            query0.addJoin(join3);
            Column col0 = Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID");
            Column col1 = Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID");
            Criteria crit4 = new Criteria(col0, col1, 0);
            Join join4 = new Join(new Table("ADSMRequests", "ADSMRequests"), new Table("ADSMReqMonitorTask", "ADSMReqMonitorTask"), crit4, 2);
            query0.addJoin(join4);
            Column reqMonitorTaskId = Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID");
            Column reqMonitorTaskId1 = Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID");
            Criteria crit5 = new Criteria(reqMonitorTaskId, reqMonitorTaskId1, 0);
            Join join5 = new Join(new Table("ADSMRequests", "ADSMRequests"), new Table("ReqMonitorTaskInputDetails", "ReqMonitorTaskInputDetails"), crit5, 2);
            query0.addJoin(join5);
            Column col2 = Column.getColumn("ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID");
            Column col3 = Column.getColumn("ReqMonitorTaskInputDetails", "TASK_SINGLE_INPUT_ID");
            Criteria crit6 = new Criteria(col2, col3, 0);
            Join join6 = new Join(new Table("ADSMRequests", "ADSMRequests"), new Table("ReqMonitorTaskMultiInput", "ReqMonitorTaskMultiInput"), crit6, 2);
            query0.addJoin(join6);
            Column requestId4 = Column.getColumn("ADSMRequests", "REQUEST_ID");
            // Only REQUEST_ID is selected, because the method only checks whether any row comes
            // back.
            query0.addSelectColumn(requestId4);
            Column clientValue = Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE");
            // Only inputs whose CLIENT_VALUE is REVERT_GROUP_MEMBERSHIP_DURATION are considered.
            Criteria crit7 = new Criteria(clientValue, "REVERT_GROUP_MEMBERSHIP_DURATION", 0);
            Column serverValue = Column.getColumn("ReqMonitorTaskMultiInput", "SERVER_VALUE");
            // This literal is the server value saved when no duration is chosen. Requests holding
            // exactly this value are excluded.
            Criteria crit8 = new Criteria(serverValue, "{\"duration\":\"0\",\"durationType\":\"-\"}", 1);
            // The domain filter applies to the manual request and matches the exact name.
            Criteria crit9 = new Criteria(Column.getColumn("ADSMManualRequests", "DOMAIN_NAME"), domainName, 0);
            query0.setCriteria(crit7.and(crit8).and(crit9));
            DataObject dataObject = CommonUtil.getPersistence().get(query0);
            return !dataObject.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts linked-attribute member rows whose front-link object is a group in the given domain.
     * Returns 0 on a null count or an error.
     */
    public static Integer getLinkedMembersCount(String domainName){
        Integer count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ADSMLinkedAttrMemberDetails")); //No I18N
            // Each linked-attribute row is joined to its front-link object in the group table,
            // which carries the domain name.
            Join join = new Join(new Table("ADSMLinkedAttrMemberDetails"), new Table("ADSMGroupGeneralDetails"), new String[]{"FRONTLINK_OBJECT_ID"}, new String[]{"UNIQUE_ID"}, 2);  //No I18N
            selectQuery.addJoin(join);
            // Rows are counted, so a member linked to several groups adds one per link.
            Column col1 = Column.getColumn("ADSMLinkedAttrMemberDetails", "UNIQUE_ID").count(); //No I18N
            selectQuery.addSelectColumn(col1);
            Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0); //No I18N
            selectQuery.setCriteria(crit);
            count =  DBUtil.getCount(selectQuery);
            if(count == null){
                count = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Supplies the localized labels the health-check template uses. Every *_key name here must
     * match a placeholder in healthCheck_template.html.
     */
    public static void fillI18NKeys(HtmlTemplateProcessor htmlTemplateProcessor, AdventNetResourceBundle rb){
        // Each call pairs a template placeholder with its localized label. Adding a label means
        // adding both a call here and the placeholder in the template.
        htmlTemplateProcessor.setDynamicVar("healthCheckResultHeader_key", rb.getString("admp.health.check.result_header"));
        htmlTemplateProcessor.setDynamicVar("generatedAt_key", rb.getString("admp.reports_export.pageheader.generated_at"));
        htmlTemplateProcessor.setDynamicVar("serverOverview_key", rb.getString("admp.health.check.result_serverOverview"));
        htmlTemplateProcessor.setDynamicVar("activeDirectory_key", rb.getString("admp.workflow.business_workflow.wf_elements_activedirectory"));
        htmlTemplateProcessor.setDynamicVar("microsoft365_key", rb.getString("client.admin.AdminController.title.configure_office_365"));
        htmlTemplateProcessor.setDynamicVar("systemInformation_key", rb.getString("admp.support.supportpage.system_information"));
        htmlTemplateProcessor.setDynamicVar("names_key", rb.getString("admp.health.check.result_names"));
        htmlTemplateProcessor.setDynamicVar("types_key", rb.getString("admp.mgmt.common.text.details"));
        htmlTemplateProcessor.setDynamicVar("findings_key", rb.getString("admp.health.check.result_findings"));
        htmlTemplateProcessor.setDynamicVar("hostName_key", rb.getString("admp.common.attrib_disp_name.host_name"));
        htmlTemplateProcessor.setDynamicVar("osName_key", rb.getString("admp.support.supportpage.os_name"));
        htmlTemplateProcessor.setDynamicVar("osVersion_key", rb.getString("admp.support.supportpage.os_version"));
        htmlTemplateProcessor.setDynamicVar("osArchitect_key", rb.getString("admp.support.supportpage.os_arch"));
        htmlTemplateProcessor.setDynamicVar("hostedPlatform_key", rb.getString("admp.support.supportpage.hosted_platform"));
        htmlTemplateProcessor.setDynamicVar("timeZone_key", rb.getString("admp.support.supportpage.time_zone"));
        htmlTemplateProcessor.setDynamicVar("installationDir_key", rb.getString("admp.admin.diskspaceanalysis.text.installation_directory"));
        htmlTemplateProcessor.setDynamicVar("productInformation_key", rb.getString("admp.support.supportpage.product_information"));
        htmlTemplateProcessor.setDynamicVar("baseBuildNo_key", rb.getString("admp.support.supportpage.base_build_no"));
        htmlTemplateProcessor.setDynamicVar("buildDetails_key", rb.getString("admp.upgradeLicense.license_upgrade.product_version"));
        htmlTemplateProcessor.setDynamicVar("serverPort_key", rb.getString("admp.support.supportpage.server_port"));
        htmlTemplateProcessor.setDynamicVar("databaseType_key", rb.getString("admp.support.supportpage.database_type"));
        htmlTemplateProcessor.setDynamicVar("installationDate_key", rb.getString("admp.support.supportpage.installation_date"));
        htmlTemplateProcessor.setDynamicVar("serverStartTime_key", rb.getString("admp.support.supportpage.server_start_time"));
        htmlTemplateProcessor.setDynamicVar("JVMMem_key", rb.getString("admp.support.supportpage.jvm_max_memory"));
        htmlTemplateProcessor.setDynamicVar("buildVer_key", rb.getString("admp.support.supportpage.build_version"));
        // License labels. The matching values are set in generateHeathCheckReport.
        htmlTemplateProcessor.setDynamicVar("noOfDomains_key", rb.getString("admp.upgradeLicense.license_upgrade.number_of_domains"));
        htmlTemplateProcessor.setDynamicVar("noOfHDT_key", rb.getString("admp.upgradeLicense.license_upgrade.number_of_help_desk_technicians"));
        htmlTemplateProcessor.setDynamicVar("grc_key", rb.getString("admp.upgradeLicense.license_upgrade.risk_compliance_addon_text"));
        htmlTemplateProcessor.setDynamicVar("backupAndRecovery_key", rb.getString("admp.health.check.result_backup_recovery"));
        htmlTemplateProcessor.setDynamicVar("diskSpaceAnalysis_key", rb.getString("admp.admin.diskspaceanalysis.text.name"));
        htmlTemplateProcessor.setDynamicVar("database_key", rb.getString("admp.admin.gen_settgs.title_database"));
        htmlTemplateProcessor.setDynamicVar("es_key", rb.getString("admp.admin.diskspaceanalysis.text.elastic_search"));
        htmlTemplateProcessor.setDynamicVar("installationDrive_key", rb.getString("admp.admin.diskspaceanalysis.text.installation_dirve"));
        htmlTemplateProcessor.setDynamicVar("general_key", rb.getString("admp.admin.gen_settgs.server.text.General"));
        htmlTemplateProcessor.setDynamicVar("application_key", rb.getString("admp.health.check.result_application_integrations"));
        htmlTemplateProcessor.setDynamicVar("UCT_key", rb.getString("admp.health.check.result_noOfUCT"));
        htmlTemplateProcessor.setDynamicVar("UMT_key", rb.getString("admp.health.check.result_noOfUMT"));
        htmlTemplateProcessor.setDynamicVar("scheduler_key", rb.getString("admp.health.check.result_noOfScheduler"));
        htmlTemplateProcessor.setDynamicVar("automation_key", rb.getString("admp.health.check.result_noOfAutomation"));
        htmlTemplateProcessor.setDynamicVar("orchestration_key", rb.getString("admp.health.check.result_noOfOrchestration"));
        htmlTemplateProcessor.setDynamicVar("webhooks_key", rb.getString("admp.health.check.result_noOfWebhooks"));
        htmlTemplateProcessor.setDynamicVar("securityHardening_key", rb.getString("admp.health.check.result_security_hardening_score"));
        htmlTemplateProcessor.setDynamicVar("productSecurityHardening_key", rb.getString("admp.health.check.result_product_security_hardening"));
        htmlTemplateProcessor.setDynamicVar("objectSummary_key", rb.getString("admp.health.check.result_object_summary"));
        htmlTemplateProcessor.setDynamicVar("noOfUsers_key", rb.getString("admp.home.layout.report_name.num_of_users"));
        htmlTemplateProcessor.setDynamicVar("inactiveUsers_key", rb.getString("admp.reports.dashboard.report.inactive_user_30_days"));
        htmlTemplateProcessor.setDynamicVar("disabledUsers_key", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.disabled_users"));
        htmlTemplateProcessor.setDynamicVar("userWithNeverExpire_key", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.users_pwd_never_exp"));
        htmlTemplateProcessor.setDynamicVar("userWithNeverLogOn_key", rb.getString("admp.risk.reports.name.never_logged_m365_users"));
        htmlTemplateProcessor.setDynamicVar("noOfWorkstation_key", rb.getString("ads.feedback.field_name.workstation_count"));
        htmlTemplateProcessor.setDynamicVar("noOfDC_key", rb.getString("admp.home.layout.report_name.num_of_domain_controllers"));
        htmlTemplateProcessor.setDynamicVar("noOfGrps_key", rb.getString("admp.home.layout.report_name.num_of_groups"));
        htmlTemplateProcessor.setDynamicVar("noOfSecurityGrps_key", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.security_grps"));
        htmlTemplateProcessor.setDynamicVar("noOfLinkedMembers_key", rb.getString("admp.health.check.result_no_of_Linked_Members"));
        htmlTemplateProcessor.setDynamicVar("healthSummary_key", rb.getString("admp.health.check.result_health_summary"));
        htmlTemplateProcessor.setDynamicVar("domainName_key", rb.getString("admp.common.attrib_disp_name.dn_domain_name"));
        htmlTemplateProcessor.setDynamicVar("riskScore_key", rb.getString("admp.risk.reports.risk_score"));
        htmlTemplateProcessor.setDynamicVar("dcReplicationStatus_key", rb.getString("admp.reports.replication.stats_header.dc_replication_report"));
        htmlTemplateProcessor.setDynamicVar("dcConnectivity_key", rb.getString("admp.health.check.result_dc_connectivity"));
        htmlTemplateProcessor.setDynamicVar("acc_key", rb.getString("admp.auto.acc.acc.access_certification_campaign.sub_heading"));
        htmlTemplateProcessor.setDynamicVar("jit_key", rb.getString("admp.health.check.result_jit_status"));
        htmlTemplateProcessor.setDynamicVar("dcName_key", rb.getString("admp.health.check.result_dc_name"));
        htmlTemplateProcessor.setDynamicVar("connectivityDuration_key", rb.getString("admp.health.check.result_connectivity_duration"));
        htmlTemplateProcessor.setDynamicVar("auditReportSummary_key", rb.getString("admp.health.check.result_audit_report_summary"));
        htmlTemplateProcessor.setDynamicVar("auditReportSummaryDesc_key", rb.getString("admp.health.check.result_audit_report_summary_desc"));
        htmlTemplateProcessor.setDynamicVar("actionName_key", rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_name"));
        htmlTemplateProcessor.setDynamicVar("noOfTimesPerformed_key", rb.getString("admp.health.check.result_no_of_times_performed"));
        htmlTemplateProcessor.setDynamicVar("enabled_key", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled"));
        htmlTemplateProcessor.setDynamicVar("disabled_key", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled"));
        htmlTemplateProcessor.setDynamicVar("noRiskMsg_key", rb.getString("admp.health.check.result_no_risk_data_available"));
        htmlTemplateProcessor.setDynamicVar("noReplicationMsg_key", rb.getString("admp.health.check.result_no_replication_data_available"));
        // Tenant section labels, shown alongside the per-tenant values built in getM365Details.
        htmlTemplateProcessor.setDynamicVar("tenantName_key", rb.getString("admp.health.check.result_tenant_name"));
        htmlTemplateProcessor.setDynamicVar("connectionStatus_key", rb.getString("admp.health.check.result_connection_status"));
        htmlTemplateProcessor.setDynamicVar("noOfBlockedUsers_key", rb.getString("admp.health.check.result_no_of_blocked_user"));
        htmlTemplateProcessor.setDynamicVar("noOfMFADisabledUsers_key", rb.getString("admp.health.check.result_no_of_mfa_disabled_user"));
        htmlTemplateProcessor.setDynamicVar("noGuestUsers_key", rb.getString("admp.health.check.result_no_of_guest_user"));
        htmlTemplateProcessor.setDynamicVar("noOfHybrid_key", rb.getString("admp.health.check.result_no_of_hybrid_user"));
        htmlTemplateProcessor.setDynamicVar("noOfCloud_key", rb.getString("admp.health.check.result_no_of_cloud_user"));
        htmlTemplateProcessor.setDynamicVar("noOfemptyGroup_key", rb.getString("admp.health.check.result_no_of_empty_group"));
        htmlTemplateProcessor.setDynamicVar("internetConnection_key", rb.getString("admp.health.check.result_internet_connection"));
        htmlTemplateProcessor.setDynamicVar("endPointConnection_key", rb.getString("admp.health.check.result_enpoint_connection"));
        htmlTemplateProcessor.setDynamicVar("exchPowershell_key", rb.getString("admp.health.check.result_exchange_online_powershell"));
        htmlTemplateProcessor.setDynamicVar("permissionCheck_key", rb.getString("admp.health.check.result_permission_check"));
        // Success and failure labels for the template's status cells.
        htmlTemplateProcessor.setDynamicVar("success_key", rb.getString("admp.common.text.success"));
        htmlTemplateProcessor.setDynamicVar("failure_key", rb.getString("admp.support.supportpage.failure"));
    }
}
