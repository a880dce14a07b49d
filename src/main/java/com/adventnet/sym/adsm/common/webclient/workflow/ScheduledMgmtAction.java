/*
 * Serves the pages that create, edit, list and toggle scheduled management requests. Struts
 * dispatch handlers read request parameters and a DynaValidatorForm, while helper methods fill
 * that form with choice lists and saved values. initRoboDetails calls init for the lists, then
 * initTimeValues for the stored schedule, then overwrites fields from the saved request, so the
 * form bean is the state these calls share. getTimeValues reads the same schedule fields back and
 * turns them into numbers and a localized summary. Several handlers return null and either write
 * XML straight to the response or only change the inputValues and actionValues lists kept in the
 * form bean.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Struts DispatchAction: the handler run for a request is chosen by name from the request
 * parameter the mapping names. Each handler must keep the (ActionMapping, ActionForm,
 * HttpServletRequest, HttpServletResponse) signature.
 */
public class ScheduledMgmtAction extends DispatchAction {
    
    
    private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("WFLogger");
    /**
     * initRoboDetails method used to set the particular robo values into bean for Edit purpose.
     * @param request
     * @param bean
     * @param loginId
     * @param roboId
     */
    public void initRoboDetails(HttpServletRequest request, DynaValidatorForm bean, Long loginId, Long roboId) {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // init must run first: it fills the choice lists and resets fields to defaults, which the
        // lines below then overwrite with the saved request's values. initTimeValues is given the
        // request id as its schedule id.
        init(request, bean, loginId);
        initTimeValues(bean, roboId);
        ScheduledRequest robo = new ScheduledRequest(roboId, Boolean.valueOf(true));
        bean.set("roboId", robo.getRoboId());
        bean.set("roboName", robo.getRoboName());
        bean.set("description", robo.getDescription());
        bean.set("subject", robo.getSubject());
        bean.set("domains", robo.getDomainName());
        bean.set("requestAction", robo.getRequestAction());
        bean.set("subCategory", robo.getSubCategory());
        bean.set("requestTypeList", WorkFlowUtil.getRequestTypes(null, robo.getSubCategory()));
        bean.set("domainOUList", robo.getDomainOUList());
        // The report key returned for this id is resolved to text through the bundle for the
        // viewer's locale.
        bean.set("reportValue", rb.getString(ScheduledMgmtUtil.getReportDetails(roboId)));
        ArrayList reportIds = robo.getReportIDS();
        // Each pass overwrites the same attribute, so only the last report id in the list reaches
        // the page. Each entry is a Hashtable holding an Integer under report_id.
        if(!reportIds.isEmpty()){
            String key = "report_id";
            for(int j=0; j < reportIds.size(); j++) {
                Hashtable reportId = (Hashtable)reportIds.get(j);
                request.setAttribute("report_id", (Integer)reportId.get(key));
            }
        }
        // Action inputs map a name to a value, and a key absent from the map puts null into the
        // bean. The password field is always blanked rather than reloaded.
        HashMap actionInputsMap = robo.getActionInputs();
        String templateId = (String) actionInputsMap.get("template");
        String csvLocation = (String) actionInputsMap.get("csvLocation");
        bean.set("newPassword", "");
        bean.set("template", templateId);
        bean.set("csvLocation", csvLocation);
        bean.set("inputValue", actionInputsMap.get("Container"));
        bean.set("domainSelect", actionInputsMap.get("domainSelect"));
        bean.set("selectedOUName", actionInputsMap.get("selectedOUName"));
    }
    /**
     * init method used to set initial values while creating
     * @param request
     * @param bean
     * @param loginId
     */
    public void init(HttpServletRequest request, DynaValidatorForm bean, Long loginId) {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        //for hours
        String[] hoursDef = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", 
                             "20", "21", "22", "23"};
        // Labels and values are parallel arrays: the label at index i shows the value at index i.
        // For example, minute label "15" at index 3 maps to 15, and minutes run in steps of five.
        Integer[] hourValues = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23};
        String[] minutesDef = {"0","5","10","15","20","25","30","35","40","45","50","55"};
        Integer[] minuteValues = {0,5,10,15,20,25,30,35,40,45,50,55};
        // Day numbers 1 to 7 pair with localized names starting at Sunday. getTimeValues relies on
        // this order when it maps day n to dayValues[n-1].
        Integer[] days = {1, 2, 3, 4, 5, 6, 7};
        String[] dayValues = {rb.getString("admp.common.days.sunday"), 
            rb.getString("admp.common.days.monday"), 
            rb.getString("admp.common.days.tuesday"), 
            rb.getString("admp.common.days.wednesday"), 
            rb.getString("admp.common.days.thursday"), 
            rb.getString("admp.common.days.friday"), 
            rb.getString("admp.common.days.saturday")};
        
        String[] dateDef = {"1","2","3","4","5","6","7","8","9","10","11","12","13",
            "14","15","16","17","18","19","20","21","22","23","24","25",
            "26","27","28","29","30"};
        Integer[] dateValues = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30};
        bean.set("hours", hoursDef);
        bean.set("hourValues", hourValues);
        bean.set("minutes", minutesDef);
        bean.set("minuteValues", minuteValues);
        bean.set("days", days);
        bean.set("dayValues", dayValues);
        bean.set("date", dateDef);
        bean.set("dateValues", dateValues);
        //category
        ArrayList<HashMap> subCategoryList = WorkFlowUtil.getRequestSubCategoryDetails();
        // The first sub category returned becomes the default, and its request types fill the
        // list. An empty list throws IndexOutOfBoundsException here, outside the try block, so
        // init fails.
        HashMap categoryTable = subCategoryList.get(0);
        Integer subCategory = (Integer) categoryTable.get("SUB_CATEGORY");
        bean.set("subCategoryList", subCategoryList);
        bean.set("subCategory", subCategory);
        bean.set("requestTypeList",  WorkFlowUtil.getRequestTypes(null, subCategory));
        // Text fields and inputValues are reset so a create page starts empty; inputValues is set
        // again inside the try.
        bean.set("roboName", "");
        bean.set("description", "");
        bean.set("subject", "");
        bean.set("scheduleType", "");
        bean.set("inputValues", new ArrayList());
        bean.set("reportValue", "");
        try {
            // A failure while loading domains only prints the stack trace. domainList and the
            // arrays below are then left unset, while the lists set above stay filled.
            Hashtable domains = HDTDomainHandler.getDomainsAndOUs(loginId);
            ArrayList domainList = (ArrayList)domains.get("domainList");
            bean.set("domainList", domainList);
            int j = 0;
            String[] defaultNamingList = new String[domainList.size()];
            String[] domainNames = new String[domainList.size()];
            for(int i=0; i<domainList.size(); i++) {
                Properties domainProp = (Properties)domainList.get(i);
                String domainName = domainProp.getProperty("DOMAIN_NAME");
                String defaultNamingContext = domainProp.getProperty( "DEFAULT_NAMING_CONTEXT");
                // Only domains for which isAuthorized passes with the value 8000 are copied,
                // packed to the front, and j counts them. The arrays keep the full size, so with 3
                // domains and 2 authorized, index 2 stays null in both arrays.
                if(ClientAuthorizationUtil.isAuthorized(request, domainName, Long.valueOf(8000L)))  {
                    defaultNamingList[j] = defaultNamingContext;
                    domainNames[j] = domainName;
                    j++;
                }
            }
            bean.set("inputValues", new ArrayList());
            bean.set("defaultNamingList", defaultNamingList);
            bean.set("domainNames", domainNames);
            bean.set("domainOUList", new Hashtable());
            bean.set("templateList", UserTemplateHandler.getTemplates(loginId, "TEMPLATE_NAME", true));
        } 
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * initTimeValues used to set time valiues into particular span of time like month week day hour
     * @param bean
     * @param schedule_id
     */
    public void initTimeValues(DynaValidatorForm bean, Long schedule_id) {
        // The schedule type decides which form fields get filled, and only the first row of time
        // details is read. A type other than the four handled below only sets scheduleType.
        String scheduleType = SchedulerUtil.getScheduleType(schedule_id);
        ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType, schedule_id);
        Hashtable hash = (Hashtable)timeDetails.get(0);
        bean.set("scheduleType", scheduleType);
        // Hourly schedules store TIME_PERIOD as a Long, which becomes the interval select value;
        // for example, 6 gives hoursel1 = 6.
        if(scheduleType.equalsIgnoreCase("hourly")) {
            Long TIME_PERIOD = (Long)hash.get("TIME_PERIOD");
            bean.set("hoursel1", TIME_PERIOD.intValue());
        }
        else {
            String REPEAT_FREQUENCY = (String)hash.get("REPEAT_FREQUENCY");
            Integer DAY_OF_WEEK = (Integer)hash.get("DAY_OF_WEEK");
            Integer DATE_OF_MONTH = (Integer)hash.get("DATE_OF_MONTH");
            Integer[] days = {1, 2, 3, 4, 5, 6, 7};
            String executionTime = (String)hash.get("EXECUTION_TIME");
            
            // EXECUTION_TIME must hold at least two colons: hours run up to the first colon, and
            // minutes lie between the first and the last. For "09:30:00", hrs is "09" and mns is
            // "30", which parse to 9 and 30. With a single colon the minutes end index precedes
            // the start, and substring throws.
            String hrs = executionTime.substring(0, executionTime.indexOf(':'));
            String mns = executionTime.substring(executionTime.indexOf(':')+1, executionTime.lastIndexOf(':'));
            Integer hours = Integer.parseInt(hrs);
            Integer minutes = Integer.parseInt(mns);
            if(scheduleType.equalsIgnoreCase("Daily")) {
                bean.set("dailysel1", hours);
                bean.set("dailysel2", minutes);
            }
            else if(scheduleType.equalsIgnoreCase("Weekly")) {
                // DAY_OF_WEEK is used as a 1-based index, so 3 yields days[2] = 3. Values outside
                // 1 to 7 throw ArrayIndexOutOfBoundsException.
                bean.set("weeklysel1", days[DAY_OF_WEEK-1]);
                bean.set("weeklysel2", hours);
                bean.set("weeklysel3", minutes);
            }
            else if(scheduleType.equalsIgnoreCase("Monthly")) {
                bean.set("monthsel1", DATE_OF_MONTH);
                bean.set("monthsel2", hours);
                bean.set("monthsel3", minutes);
            }
        }
    }
    /**
     * getTimeValues will return required values as per the time settings
     * @param request
     * @param bean
     * @param rb
     * @return
     */
    public HashMap getTimeValues(HttpServletRequest request, DynaValidatorForm bean, AdventNetResourceBundle rb) {
        HashMap timeValues = new java.util.HashMap();
        int hours = 0;
        int minutes = 0;
        int day = 0;
        int date = 0;
        String timeSummary = null;
        // The schedule type comes from the repSchedule request parameter, not from the bean. When
        // it is null or unmatched, every number stays 0 and timeSummary stays null, yet the
        // returned map still holds every key.
        String scheduleType = request.getParameter("repSchedule");
        if(scheduleType != null) {
            if(scheduleType.equalsIgnoreCase("daily")) {
                hours = ((Integer)bean.get("dailysel1")).intValue();
                minutes = ((Integer)bean.get("dailysel2")).intValue();
                // Bean values are unboxed Integers, so a null select throws NullPointerException.
                // The pattern receives hours, then minutes; for example, {0} = 9 and {1} = 30.
                timeSummary = MessageFormat.format(rb.getString("client.reports.SchedulerAction.daily"),new Object[]{hours, minutes});
            }
            else if(scheduleType.equalsIgnoreCase("weekly")) {
                day = ((Integer)bean.get("weeklysel1")).intValue();
                hours = ((Integer)bean.get("weeklysel2")).intValue();
                minutes = ((Integer)bean.get("weeklysel3")).intValue();
                String[] dayValues = (String[])(String[])bean.get("dayValues");
                // Day n is shown by the name at n-1, so 1 prints the Sunday label that init
                // stored. dayValues must already be in the bean.
                timeSummary = MessageFormat.format(rb.getString("client.reports.SchedulerAction.weekly_on"),new Object[]{dayValues[day-1],hours, minutes});
            }
            else if(scheduleType.equalsIgnoreCase("monthly")) {
                date = ((Integer)bean.get("monthsel1")).intValue();
                hours = ((Integer)bean.get("monthsel2")).intValue();
                minutes = ((Integer)bean.get("monthsel3")).intValue();
                timeSummary = MessageFormat.format(rb.getString("client.reports.SchedulerAction.monthly_on"),new Object[]{date,hours,minutes});
            }
            else if(scheduleType.equalsIgnoreCase("hourly")) {
                hours = ((Integer)bean.get("hoursel1")).intValue();
                // Hourly uses only hours, as the interval, while minutes, day and date remain 0.
                timeSummary = MessageFormat.format(rb.getString("client.reports.SchedulerAction.for_each"),new Object[]{hours});
            }
        }
        timeValues.put("scheduleType",scheduleType);
        timeValues.put("hours", hours);
        timeValues.put("minutes", minutes);
        timeValues.put("day", day);
        timeValues.put("date", date);
        timeValues.put("timeSummary", timeSummary);
        return timeValues;
    }
    /**
     * scheduledWorkFlows will forwards to show scheduled requests details report
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward scheduledWorkFlows(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
    throws Exception {
        String forwardPage = "showScheduledRequests";
        return mapping.findForward(forwardPage);
    }
    /**
     * updateScheduledWorkFlowStatus used to update the status of the present scheduler configuration
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward updateScheduledWorkFlowStatus(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
    throws Exception {
        String forwardPage = "showScheduledRequests";
        // The task id is looked up by name on every call. A missing or non-numeric scheduleId
        // throws NumberFormatException out of the handler, since nothing here catches it.
        Long taskId = SchedulerUtil.getTaskID("MgmtAutomation");
        Long scheduleId = Long.valueOf(request.getParameter("scheduleId"));
        String action = request.getParameter("action");
        // Disable and Enable pass the codes 4 and 3 to the scheduler. An unknown or missing action
        // changes nothing and still forwards to the list.
        if(action != null && action.equalsIgnoreCase("Disable")) {
            SchedulerHandler.enableDisableScheduler(scheduleId, taskId, (short)4);
        }
        else if(action != null && action.equalsIgnoreCase("Enable")) {
            SchedulerHandler.enableDisableScheduler(scheduleId, taskId, (short)3);
        }
        else if(action != null && action.equalsIgnoreCase("Delete")) {
            // Delete removes the robo requester before the automated request with the same id.
            ScheduledMgmtUtil.deleteRoboRequester(scheduleId);
            WorkFlowUtil.deleteAutoRequest(scheduleId);
        }
        return mapping.findForward(forwardPage);
    }
    /**
     * scheduledMgmtReports will return scheduled management report generation pages and yeah sorting ascending or descending also done here
     */
    public ActionForward scheduledMgmtReports(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String forwardPage = "scheduledReportDetails";
        ArrayList scheduledReportDetails = new ArrayList();
        HttpSession session = request.getSession();
        try {
            DynaValidatorForm bean = (DynaValidatorForm)form;
            // The login id comes from the session and is passed on unchanged, null if the
            // attribute is absent.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String ascending = request.getParameter("ascending");
            Boolean ascending1 = null;
            // The sort flag flips on each click. ascending=true sorts ascending, shows the up
            // arrow and stores "false" in the bean, so the next click sorts descending. Any other
            // non-null value sorts descending. With no parameter, ascending1 stays null and no
            // sort image is set.
            if(ascending != null && ascending.equalsIgnoreCase("true")){
                request.setAttribute("sortImage", "images/sortup.gif");
                bean.set("ascending", "false");
                ascending1 = true;
            }
            else if(ascending != null){
                request.setAttribute("sortImage", "images/sortdown.gif");
                bean.set("ascending", "true");
                ascending1 = false;
            }
            scheduledReportDetails = SchedulerInputsUtil.getScheduledReportDetails(loginId, ascending1);
            request.setAttribute("scheduledReportDetails", scheduledReportDetails);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return mapping.findForward(forwardPage);
    }
    /**
     * addReportInputs will add report details values in particlular data structure
     */
    public ActionForward addReportInputs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DynaValidatorForm bean = (DynaValidatorForm)form;
        try {
            // inputValues is a list of lists of Hashtables, each with one Integer report id key
            // mapped to that report's list of input maps. This pass drops every entry whose key
            // matches the id parameter and steps i back after each removal.
            ArrayList inputValues = (ArrayList)bean.get("inputValues");
            String reportID = request.getParameter("id");
            for(int i=0; i< inputValues.size(); i++){
                ArrayList inputs = (ArrayList)inputValues.get(i);
                for(int j = 0; j<inputs.size(); j++) {
                    Hashtable hash = (Hashtable)inputs.get(j);
                    Integer reportId = 0;
                    // The last key enumerated is taken as the report id. An empty Hashtable leaves
                    // 0, so it is compared as "0".
                    Enumeration e = hash.keys();
                    while(e.hasMoreElements()){
                        reportId = (Integer) e.nextElement();
                    }
                    if(reportId.toString().equalsIgnoreCase(reportID)){
                        inputValues.remove(inputs);
                        i--;
                    }
                }
            }
            String parameterNames= "";
            Hashtable hash = new Hashtable();
            ArrayList val = new ArrayList();
            Enumeration e = request.getParameterNames();
            while(e.hasMoreElements()) {
                parameterNames = (String)e.nextElement();
                // Every parameter other than methodToCall, id and properties becomes an input.
                if(!parameterNames.equalsIgnoreCase("methodToCall") && !parameterNames.equalsIgnoreCase("id") && !parameterNames.equalsIgnoreCase("properties")) {
                    // With properties=domainPattern, each value is parsed as a JMX ObjectName, and
                    // every key property becomes its own map of parameter name to value, plus
                    // PROPERTIES to the key. A parameter ou with value "x:OU=Sales" gives
                    // {ou=Sales, PROPERTIES=OU}. A malformed value throws
                    // MalformedObjectNameException, which is caught below.
                    if((request.getParameter("properties") != null) && (request.getParameter("properties").equalsIgnoreCase("domainPattern"))) {
                        ObjectName obj = new ObjectName(request.getParameter(parameterNames));
                        Hashtable hashProps = obj.getKeyPropertyList();
                        Enumeration enumeration = hashProps.keys();
                        while (enumeration.hasMoreElements()) {
                            String property = (String)enumeration.nextElement();
                            hash.put(parameterNames, hashProps.get(property));
                            hash.put("PROPERTIES", property) ;
                            val.add(hash);
                            hash = new Hashtable();
                        }
                    }
                    else {
                        // Otherwise all plain parameters share one map.
                        hash.put(parameterNames, request.getParameter(parameterNames));
                    }
                }
            }
            // If no pattern maps were made, the single plain map becomes the input list.
            if(val.size() == 0) {
                val.add(hash);
            }
            hash = new Hashtable();
            // The result is wrapped as [ {reportId: inputs} ]. A missing or non-numeric id throws
            // NumberFormatException here, and nothing is stored.
            hash.put(Integer.parseInt(reportID), val);
            val = new ArrayList();
            val.add(hash);
            // The first existing entry is dropped before appending, so a list that held one entry
            // still holds one after this call, now for the new report.
            if(!inputValues.isEmpty()) {
                inputValues.remove(0);
            }
            inputValues.add(val);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Returning null tells Struts no forward follows. Nothing is written to the response, and
        // the change lives only in the form bean.
        return null;
    }
    /**
     * removeReportInputs will remove the added report details inputs and values from particular data structure
     */
    public ActionForward removeReportInputs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            DynaValidatorForm bean = (DynaValidatorForm)form;
            ArrayList inputValues = (ArrayList)bean.get("inputValues");
            String reportID = request.getParameter("id");
            // Runs the same removal pass as addReportInputs without adding anything back; with no
            // match, the list is unchanged.
            for(int i=0; i< inputValues.size(); i++){
                ArrayList inputs = (ArrayList)inputValues.get(i);
                for(int j = 0; j<inputs.size(); j++) {
                    Hashtable hash = (Hashtable)inputs.get(j);
                    Integer reportId = 0;
                    Enumeration e = hash.keys();
                    while(e.hasMoreElements()){
                        reportId = (Integer) e.nextElement();
                    }
                    if(reportId.toString().equalsIgnoreCase(reportID)){
                        inputValues.remove(inputs);
                        i--;
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * loadRequestActions will enable request actions depending upon the sub category of the requests
     */
    public ActionForward loadRequestActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            DynaValidatorForm bean = (DynaValidatorForm)form;
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String subCategory = request.getParameter("subCategory");
            // A missing or non-numeric subCategory throws NumberFormatException, which is caught
            // below, and no XML is written.
            ArrayList<HashMap> requestTypeList = WorkFlowUtil.getRequestTypes(null, new Integer(subCategory));
            ByteArrayOutputStream outNode = null;
            bean.set("requestTypeList", requestTypeList);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.newDocument();
            // The response XML has a data root with one requestTypes element per request type,
            // carrying the localized action name and the action id, such as <requestTypes
            // WF_ACTION_NAME="..." WF_ACTION_ID="5"/>.
            Element data = document.createElement("data");
            Element requestActionElement = null; 
            document.appendChild(data);
            Iterator node = requestTypeList.iterator(); 
            while(node.hasNext()) {
                HashMap map = (HashMap)node.next();
                requestActionElement = document.createElement("requestTypes");
                // WF_ACTION_NAME holds a resource key, which is resolved to text in the request's
                // locale.
                requestActionElement.setAttribute("WF_ACTION_NAME", rb.getString((String)map.get("WF_ACTION_NAME")));
                requestActionElement.setAttribute("WF_ACTION_ID", map.get("WF_ACTION_ID").toString());
                data.appendChild(requestActionElement);
            }
            response.setContentType("text/xml");
            // The default identity Transformer serializes the tree from the data element into
            // bytes. print then writes them through ByteArrayOutputStream.toString, which decodes
            // with the platform default charset.
            DOMSource source = new DOMSource(data);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            outNode = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outNode);
            transformer.transform(source,result);
            PrintWriter writer = response.getWriter();
            writer.print(outNode);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * addActionInputs will add request action inputs and maintain as well as get input values from input and place into particular data structure
     */
    public ActionForward addActionInputs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DynaValidatorForm bean = (DynaValidatorForm)form;
        try {
            ArrayList values = new ArrayList();
            String[] actionValues = request.getParameterValues("actions");
            // A request with no actions parameters gives null here, and the loop throws
            // NullPointerException, which is caught below, leaving actionValues untouched.
            // Otherwise the bean gets the values in request order.
            for(int i=0; i < actionValues.length; i++){
                values.add(actionValues[i]);
            }
            bean.set("actionValues", values);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
