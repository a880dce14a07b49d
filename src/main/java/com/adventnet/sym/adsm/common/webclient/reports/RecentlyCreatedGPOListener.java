/*
 * Builds a report of group policy containers created within a recent number of days. Both entry
 * points turn the day count into an LDAP generalized-time cutoff in GMT and set the report
 * description. Each then starts an Action thread that walks every container DN, looks up its
 * domain and runs an LDAP search through ADHandlerGPO, with this object as listener. executeTask
 * records a generation entry and blocks until isCompleted turns true before marking it finished,
 * while start returns as soon as the thread is launched. setGenerationId and getReportsFromDB
 * reuse an earlier result or rebuild one from stored rows.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RecentlyCreatedGPOListener extends SingleContainerListener
{


    public RecentlyCreatedGPOListener()
    {
        this.mgmtIds = new int[] {6031, 6028, 6021, 6028};
    }

    public void getDescription(Object[] selectedOUList)
    {
        // The array entries fill the bundle pattern's placeholders in order: first the day count,
        // then the domain text.
        this.desc = MessageFormat.format(RecentlyCreatedGPOListener.rb.getString("admp.reports.gpo_reports.rec_created.reportdesc_gpos_created_in_recent_days_of_the_domains"), selectedOUList);
    }

    public void doAction(final String domainName, final Long loginId, final String distinguishedName, final ArrayList attributeList, final NativeListener listener) throws Exception {
    }

    public void doAction(final String domainName, final Long loginId, final String distinguishedName, final ArrayList attributeList, final NativeListener listener, final String time) throws Exception {
        // Matches only group policy containers whose whenCreated is at or after the cutoff; time
        // arrives already in generalized-time form, such as "20240105083000.0Z".
        final String searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(whenCreated>=" + time + "))";
        // Appended to the caller's list, so the attributeList shared by the Action thread grows by
        // one entry for each container searched.
        attributeList.add("nTSecurityDescriptor");
        ADHandlerGPO.getGPOsWithListener(domainName, loginId, searchQuery, attributeList, listener);
    }

    public void executeTask(final ArrayList containerList, final Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
        // Passes null for both exclusion tables; the five-argument overload never reads them.
        this.executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }


    public void executeTask(final ArrayList containerList, final Hashtable dnDomainNameMap, final Hashtable excludedOUList, final Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig) {
        try {
            this.loginId = reportFilterConfig.getLoginId();

                // Reset before the thread starts, so a true value from an earlier run can't end
                // the wait below at once.
                isCompleted = false;

                Long reportDays = Long.valueOf(0);
                // Default window of 2,592,000,000 ms, which is 30 days (30*24*60*60*1000); it is
                // kept when no single-valued input is present.
                long value = 2592000000L;
                for (AdmpInput admpInput : (reportFilterConfig.getInputList())) {
                    // Only single-valued inputs set the window, and if several exist the last one
                    // wins. Example: value "7" gives 7*24*60*60*1000 = 604,800,000 ms, computed in
                    // long because reportDays is a Long.
                    if (!admpInput.getIsMultiple()) {
                        reportDays = Long.parseLong(admpInput.getValue());
                        value = reportDays * 24 * 60 * 60 * 1000L;
                    }
                }

            reportLogger.log(Level.INFO, "Going to execute the for the reportId " + reportId + "No of day's " + reportDays);
            // Cutoff instant: the current time minus the window.
            final Date d = new Date(System.currentTimeMillis() - value);
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // GMT keeps the formatted cutoff in UTC, which matches the trailing Z added below.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            // LDAP generalized time needs yyyyMMddHHmmss followed by ".0Z", so 2024-01-05 08:30:00
            // UTC becomes "20240105083000.0Z".
            final String time = String.valueOf(formatter.format(d)) + ".0Z";
            String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
            getDescription(new Object[]{reportDays, schedulerDomains});

                // The generation entry must exist before the thread runs, because Action registers
                // its queue updates under generationId.
                this.generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
                final Action action = new Action(loginId, containerList, this.getAttributeList(reportFilterConfig), time, this, dnDomainNameMap);
                action.start();
                // Polls in 200 ms steps; an interruption is printed and the wait continues.
                while (!this.isCompleted) {
                    try {
                        Thread.sleep(200L);
                    }
                    catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                // Status 1 is written only after the wait ends; an exception thrown earlier skips
                // this update and is only printed.
                ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, this.loginId);
        }
        catch (Exception ee2) {
            ee2.printStackTrace();
        }
    }

    /**
     * Runs the per-container searches off the calling thread, using the arguments captured by its
     * constructor.
     */
    private class Action extends Thread
    {
        private ArrayList containerList;
        private ArrayList attributeList;
        private NativeListener listener;
        private String time;
        private Hashtable dnDomainNameMap;
        private Long loginId;
        
        public Action(final Long loginId,final ArrayList list,final ArrayList attributeList,final String t,final NativeListener li,final Hashtable map) {
            this.containerList = null;
            this.attributeList = null;
            this.listener = null;
            this.time = null;
            this.dnDomainNameMap = null;
            this.loginId = null;
            this.loginId = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            this.listener = li;
            this.time = t;
            this.dnDomainNameMap = map;
        }
        
        public void run() {
            // guidList on the outer instance is replaced with a new list at the start of every
            // run.
            RecentlyCreatedGPOListener.this.guidList = new ArrayList();
            // The same queue properties are reused for every container.
            final Hashtable tableProps = RecentlyCreatedGPOListener.this.getQueueProps();
            for (int i = 0; i < this.containerList.size(); ++i) {
                try {
                    final String dn = (String) this.containerList.get(i);
                    // domainName is an outer field, so the error message below names the domain of
                    // the container being processed when it failed.
                    RecentlyCreatedGPOListener.this.domainName = (String) this.dnDomainNameMap.get(dn);
                    // Registration comes before the search, so the updateQueue call after it has
                    // an entry for baseTableName and generationId.
                    RecentlyCreatedGPOListener.this.queue.registerForUpdation(RecentlyCreatedGPOListener.this.baseTableName, RecentlyCreatedGPOListener.this.generationId, tableProps);
                    SingleContainerListener.reportLogger.log(Level.INFO, "Getting the Recently Created GPOs " + RecentlyCreatedGPOListener.this.reportId + ", with the time : " + this.time + ", DN :" + dn + ", Domain : " + RecentlyCreatedGPOListener.this.domainName);
                    // A DN missing from the map is skipped without an error, yet updateQueue still
                    // runs for it.
                    if (RecentlyCreatedGPOListener.this.domainName != null) {
                        RecentlyCreatedGPOListener.this.doAction(RecentlyCreatedGPOListener.this.domainName, this.loginId, dn, this.attributeList, this.listener, this.time);
                    }
                    RecentlyCreatedGPOListener.this.updateQueue();
                }
                catch (LocalizedException exc) {
                    exc.printStackTrace();
                    RecentlyCreatedGPOListener.this.errorMessage = AbstractListener.rb.getString("client.reports.RealLastLogonListener.error_while_getting_the_reports_from_the_domain") + " " + RecentlyCreatedGPOListener.this.domainName + ". " + exc.getMessage(AbstractListener.rb);
                    System.out.println("LocalizedException: - " + exc.getMessage(AbstractListener.rb));
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                    RecentlyCreatedGPOListener.this.errorMessage = ee.getMessage();
                    break;
                }
            }
            // Counts are zeroed and completedAction() runs whether the loop finished or broke
            // early.
            RecentlyCreatedGPOListener.this.updatedCount = 0;
            RecentlyCreatedGPOListener.this.totalCount = 0;
            RecentlyCreatedGPOListener.this.completedAction();
        }
    }


    /**
     * Swaps the SID for the GUID in the requested attributes; remove takes out only the first
     * "objectSID" entry.
     */
    protected void checkAttributeList(ArrayList attributeList) {
        attributeList.remove("objectSID");
        attributeList.add("objectGUID");
    }


    /**
     * Chooses which stored result set to show. An explicit generationId parameter wins; otherwise
     * the most recent generation for this report and login is used; failing that, a generation is
     * built from stored GPO rows.
     */
    public void setGenerationId( final HttpServletRequest request) {
        final String generationIdStr = request.getParameter("generationId");
        SingleContainerListener.reportLogger.log(Level.INFO, "Generation Id Str : " + generationIdStr);
        if (generationIdStr != null) {
            try {
                // An unparsable value is printed, and generationId keeps the value it already
                // held.
                this.generationId = Long.parseLong(generationIdStr);
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        else {
            this.generationId = ReportHandler.getRecentlyGeneratedReports(this.reportId, this.loginId);
            if (this.generationId == null) {
                final ArrayList guids = this.getReportsFromDB();
                // When there are no matching rows, no generation is created and generationId stays
                // null.
                if (guids.size() > 0) {
                    this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId);
                    ReportHandler.addSIDReportResult(this.generationId, this.resultTableName, guids);
                    ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, this.loginId);
                }
            }
            SingleContainerListener.reportLogger.log(Level.INFO, "Recently Generated Id : " + this.generationId);
        }
    }



    /**
     * Returns the OBJECT_GUID of each row in baseTableName whose WHEN_CREATED compares against a
     * cutoff 30 days back, after DateTimeUtil.getFileTime converts that cutoff. Any failure is
     * printed, and the list built so far is returned, possibly empty.
     */
    public ArrayList getReportsFromDB() {
        final ArrayList list = new ArrayList();
        try {
            Long l = 2592000000L;
            l = System.currentTimeMillis() - l;
            l = DateTimeUtil.getFileTime(l);
            Criteria crit = new Criteria(new Column(this.baseTableName, "WHEN_CREATED"), (Object)l, 4);
            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(new Table(this.baseTableName));
            sq.setCriteria(crit);
            sq.addSelectColumn(new Column(this.baseTableName, "OBJECT_GUID"));
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(sq);
            Row r;
            // The update step fetches the next row and adds its OBJECT_GUID, so the empty body
            // still collects one value per row.
            for (Iterator it = obj.getRows(this.baseTableName); it.hasNext(); r = (Row) it.next(), list.add(r.get("OBJECT_GUID"))) {}
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }


    @Override
    public void setDashboardInputParams(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean) {
        // Expects reportInputParams in the bean to be a HashMap; the value goes under "day", the
        // key that start reads from params.
        Map inputParams = (HashMap)bean.get("reportInputParams");
        inputParams.put("day", ListenerUtil.getInputValues(dashboardReportMapping,request, bean));
    }


    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {

        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Must run before the thread starts, because Action hands this same list to every
            // search.
            checkAttributeList(attributeList);
            JSONObject params = new JSONObject(request.getParameter("params"));
            // A missing "day" defaults to 7. Example: day 7 gives 7*24*60*60*1000 = 604,800,000 ms
            // before now.
            String dayStr = params.optString("day", "7");
            int day = Integer.parseInt(dayStr);
            long l = day*24*60*60*1000L;
            final Date d = new Date(System.currentTimeMillis() - l);
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            final String time = String.valueOf(formatter.format(d)) + ".0Z";
            HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
            Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList)containerDetails.get("domains");
            // The description here uses the domain list from containerDetails, whereas executeTask
            // derives it from the containers and the DN map.
            String desc = getReportDomains(domains);
            getDescription(new Object[]{String.valueOf(day), desc});
            Action action = new Action(loginId,containerList,attributeList,time,this, dnDomainNameMap);
            // Returns right after launching the thread; unlike executeTask, it neither creates nor
            // updates a generation entry and does not wait.
            action.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void fillSelectedInputsForDashboard(HashMap selectedInputs, HashMap inputVals) {
        // Only the first VALUE entry is used, and an empty list throws IndexOutOfBoundsException;
        // the value is wrapped in the list-of-Hashtable shape stored under "day".
        ArrayList valueList = (ArrayList) inputVals.get("VALUE");
        String trustee = (String) valueList.get(0);
        Hashtable hash = new Hashtable();
        hash.put("INPUT_PROPERTY_VALUE", trustee);
        ArrayList list = new ArrayList();
        list.add(hash);
        selectedInputs.put("day", list);
    }
}
