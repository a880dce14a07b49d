/*
 * Serves dashboard requests. Each request handler reads a JSON "params" request parameter, plus
 * user and domain parameters where needed, and writes its result to the response. loadContainers
 * first runs any pending layout step recorded in the user's ADMPDashboard row, then sends the
 * containers of the user's default tab. loadComponent builds one container's output by loading its
 * data provider and generator classes by name, and either writes JSON or returns a view name.
 * getUnusedWidgetDetails and getAllWidgets list containers the client can add, and
 * getHighChartData turns report counts into a chart configuration. The static
 * UVHCOMPONENTPATTERN_CACHE is shared between loadComponent, which fills it, and getAllWidgets,
 * which reads it.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.dashboard.DashboardModules;
import com.adventnet.sym.adsm.common.webclient.dashboard.DashboardRefreshHandler;
import com.adventnet.sym.adsm.common.webclient.dashboard.DashboardUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.layout.LayoutAction;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton action. Its only instance field is the logger, so per-request state lives in locals,
 * request attributes and the session.
 */
public class GetDashboard extends LayoutAction
{
    /**
     * Receives the messages and exceptions logged by loadComponent and getUnusedWidgetDetails; the
     * other methods print their exceptions instead.
     */
    Logger out = Logger.getLogger("ADSLogger");
    /**
     * Maps a non-numeric mapping key to the container id it resolved to, shared by all threads.
     * loadComponent adds an entry the first time it sees such a key. getAllWidgets reads four
     * fixed keys from it and gets null for any key that has not been resolved yet.
     */
    public static final ConcurrentHashMap<String, Long> UVHCOMPONENTPATTERN_CACHE = new ConcurrentHashMap<>();
    /**
     * Resource keys of the four container names that getAllWidgets includes. The switch there
     * compares them to stored CONTAINER_NAME values exactly, so case must match.
     */
    public static final String USER_REPORT = "admp.home.layout.container_name.user_reports";
    public static final String SYSTEM_REPORT = "admp.home.layout.container_name.system_reports";
    public static final String LOGON_REPORT = "admp.home.layout.container_name.loggen_on_report";
    public static final String GROUP_AND_OU_REPORT	= "admp.home.layout.container_name.group_ou_report";
    /**
     * volatile, so a thread that sees a non-null reference in getInstance's unlocked first check
     * also sees a fully constructed object.
     */
    private static volatile GetDashboard instance = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private GetDashboard() {
    }
  
    /**
     * Returns the lazily created singleton instance of GetDashboard.
     * @return the shared GetDashboard instance
     */
    public static GetDashboard getInstance(){
        // The first check runs without the lock, so no synchronization happens once the instance
        // exists.
        if(instance == null){
            synchronized(GetDashboard.class)
            {
                // Checking again inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if(instance == null){
                    instance = new GetDashboard();
                }
            }
        }
        return instance;
    }

    /**
     * Writes the containers of the user's default dashboard tab as JSON after resolving the login
     * id and running any pending layout step. It returns null on every path, and all output,
     * errors included, goes to the response writer. Any exception is printed and swallowed, which
     * can leave the response empty.
     */
    public String loadContainers(HttpServletRequest request, HttpServletResponse response)
    {
        try{
            HttpSession session = request.getSession();
            // params must be present and valid JSON; otherwise the constructor throws and the
            // outer catch ends the request with nothing written.
            JSONObject params = new JSONObject(request.getParameter("params"));
            String userName = request.getParameter("userName");
            String domainName = request.getParameter("domainName");
            String domainFlatName = request.getParameter("domainFlatName");
            String isProductUser = request.getParameter("isProductUser");
            // For a product user, the account is looked up under a fixed product authentication
            // domain, replacing whatever domain names were sent.
            if (("true").equalsIgnoreCase(isProductUser)) {
                domainFlatName = "ADManager Plus Authentication";
                domainName = "ADManager Plus Authentication";
            }
            // When no flat name is sent, it is read from the stored details of domainName, because
            // AuthUtil needs the flat name to find the user id.
            if (domainFlatName == null) {
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
            }
            Long userId = AuthUtil.getUserId(userName, domainFlatName);
            Long loginId = HelpdeskUtil.getLoginId(userId);      
            ADMPAuthObject authObject = null;
            // The authorization object is kept in the session and reused by later requests,
            // including loadComponent. It is built from the login id of the first request that
            // creates it.
            if (session.getAttribute("ADMP_AUTH_OBJECT") != null) {
                authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            } else {
                authObject = new ADMPAuthObject(loginId);     
                session.setAttribute("ADMP_AUTH_OBJECT", authObject);
            }
            // A locale given in params takes precedence over the request's own locale.
            ADSResourceBundle rb = params.has("locale")? I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale"))): I18N.getInstance().getBundle(request);

            // A blocked user gets a service-unavailable container carrying an untranslated message
            // key. This happens before the dashboard row is read or changed.
            if(ADSAuthenticatorUtil.isUserBlocked(userName, domainName)) {
                JSONObject respObj = new JSONObject();
                respObj.put("PRODUCT_NAME", CommonUtil.getProductName());
                respObj.put("CONTAINER_NAME", "service-unavailable");
                JSONObject data = new JSONObject();
                data.put("ERROR_MESSAGE", "ads.restapi.error.user_is_blocked");
                respObj.put("DATA", data);
                response.getWriter().write(respObj.toString());
                return null;
            }       
            String status = "";
            Long layoutId = null;
            Long defaultTabId = null;
            Criteria statusCri = new Criteria(Column.getColumn("ADMPDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADMPDashboard",statusCri);
            // No dashboard row for this login forces the reset status. layoutId and defaultTabId
            // then stay null and are passed as null to resetLayout.
            if(dO.isEmpty()){
                status = "reset";
            }else{
                Row row = dO.getFirstRow("ADMPDashboard");
                // A null STATUS becomes the empty string, which skips both the permission check
                // and the layout steps below.
                status = row.get("STATUS") == null ? "" : (String) row.get("STATUS");
                layoutId = (Long) row.get("LAYOUT_ID");
                defaultTabId = (Long) row.get("DEFAULT_TAB_ID");
            }
            // Any non-empty status leads to a layout step. The dashboard permission for the
            // request's domainName is checked only on this path.
            if(!status.equals("")){
                boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(authObject, domainName, DashboardUtil.DASHBOARD_ACTION_ID);
                if (!isAuthorized) {
                    JSONObject respObj = new JSONObject();
                    respObj.put("PRODUCT_NAME", CommonUtil.getProductName());
                    respObj.put("CONTAINER_NAME", "service-unavailable");
                    JSONObject data = new JSONObject();
                    data.put("ERROR_MESSAGE", "ads.restapi.error.user_not_authorized");
                    data.put("DOMAIN_NAME", domainName);
                    data.put("I18N_RESOLVED",false);
                    respObj.put("DATA", data);
                    response.setContentType("application/json");
                    response.getWriter().write(respObj.toString());
                    return null;
                }
                // Status values are matched ignoring case. An unrecognised non-empty status runs
                // none of the four steps but still re-reads the row.
                if(status.equalsIgnoreCase("reset")) {
                    DashboardUtil.resetLayout(loginId,layoutId,authObject);
                } else if(status.equalsIgnoreCase("checkPermission")) {
                    DashboardUtil.checkPermission(loginId,layoutId,defaultTabId, authObject);
                } else if(status.equalsIgnoreCase("checkDomain")) {
                    DashboardUtil.checkDomain(loginId,layoutId,defaultTabId, authObject);
                } else if(status.equalsIgnoreCase("checkWorkflow")) {
                    DashboardUtil.checkWorkflow(loginId,layoutId,defaultTabId, authObject);
                }
                // The row is read again because the steps above can change DEFAULT_TAB_ID. The
                // containers must come from the tab those steps leave as the default.
                dO = CommonUtil.getPersistence().get("ADMPDashboard",statusCri);
                Row row = dO.getFirstRow("ADMPDashboard");
                defaultTabId = (Long) row.get("DEFAULT_TAB_ID");
            }
            LayoutBean layout = new LayoutBean();
            // DATA is an array of arrays of container objects. Each container gets an empty MENUS
            // list and IS_CUSTOMIZABLE false before it is sent.
            JSONObject tabContainers = layout.getTabContainerDetails(defaultTabId, rb);
            JSONArray lhsContainersData = tabContainers.getJSONArray("DATA");
            for(int i=0; i<lhsContainersData.length() ;i++){
                // A failure in one group is printed and the loop moves on, so the remaining groups
                // are still sent.
                try {
                    JSONArray containers = lhsContainersData.getJSONArray(i);
                    for(int j=0; j<containers.length() ;j++){
                        JSONObject containerData = containers.getJSONObject(j);
                        containerData.put("MENUS", new JSONArray());
                        containerData.put("IS_CUSTOMIZABLE", false);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            response.getWriter().write(tabContainers.toString());
        }catch(Exception e) {
            e.printStackTrace();
        } 
        return null;
    }

    /**
     * Builds the output for one dashboard container. When params sets isFwDashboardRequest, the
     * container comes from MAPPING_KEY, and the raw data model or an ERROR_CODE object is written
     * as JSON. Otherwise containerId is used, and the method either writes JSON and returns null,
     * or returns a view name for the container. In the view-name case it leaves DATA_MODEL and
     * STATUS as request attributes for that view.
     */
    public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
        // forward starts as unavailable, so every path that sets no container name, including
        // exceptions, ends on the unavailable view.
        String forward = "unavailable";
        String status = null;
        try {
            HttpSession session = request.getSession();
            JSONObject responseobj = new JSONObject();
            JSONObject params = new JSONObject(request.getParameter("params"));
            boolean isFwDashboardRequest = params.optBoolean("isFwDashboardRequest", Boolean.FALSE);
            // Framework requests use container 0 for the status check below; their actual
            // container is resolved later from MAPPING_KEY.
            Long conId = isFwDashboardRequest ? 0l : Long.parseLong(params.optString("containerId"));
            // Layout tag 1 is used when none is given. The tag receives params and is exposed to
            // the view as the layoutTag request attribute.
            Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):1L;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag",layoutTag);			
            ADSResourceBundle rb = params.has("locale")?I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale"))):I18N.getInstance().getBundle(request);
            String userName = request.getParameter("userName");
            String domainName = request.getParameter("domainName");
            String domainFlatName = request.getParameter("domainFlatName");
            String isProductUser = request.getParameter("isProductUser");
            if (("true").equalsIgnoreCase(isProductUser)) {
                domainFlatName = "ADManager Plus Authentication";
                domainName = "ADManager Plus Authentication";
            }
            if (domainFlatName == null) {
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
            }
            // The login id is put into params so the data provider called later receives it.
            Long loginId = ADMPAPIUtil.getLoginId(userName, domainFlatName);
            params.put("loginId", loginId);
            // An isEmber flag is copied to IS_EMBER when IS_EMBER is absent, so code reading
            // either key sees the same value.
            if (!params.has("IS_EMBER") && params.optBoolean("isEmber")) {
                params.put("IS_EMBER", true);
            }
            // The domainName in params may be a flat name. It is mapped to a domain name, trying
            // an exact match first and then upper case, and written back into params. domName is
            // then replaced by its entry in getDomainDNSNameVsDomainName when one exists, and that
            // form is used for refresh tracking and authorization. The blocked-user check below
            // uses the request's domainName instead.
            String domName = params.getString("domainName");
            if(domName != null) {
                if(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domName) != null) {
                    domName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domName);
                }
                else if(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domName.toUpperCase()) != null) {
                    domName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domName.toUpperCase());
                }
                params.put("domainName",domName);
                String domNameForADMP = DomainInfoCache.getInstance().getDomainDNSNameVsDomainName().get(domName);
                if(domNameForADMP != null){
                    domName = domNameForADMP;
                }
            }
            
            // Framework requests from a blocked user get only a fixed error code. Other requests
            // get the same service-unavailable container that loadContainers sends.
            if(ADSAuthenticatorUtil.isUserBlocked(userName, domainName)) {
                if(isFwDashboardRequest) {
                    JSONObject responseData = new JSONObject();
                    responseData.put("ERROR_CODE", "00000013");
                    response.getWriter().write(responseData.toString());
                    return null;
                }       
                JSONObject respObj = new JSONObject();
                respObj.put("PRODUCT_NAME", CommonUtil.getProductName());
                respObj.put("CONTAINER_NAME", "service-unavailable");
                JSONObject data = new JSONObject();
                data.put("ERROR_MESSAGE", "ads.restapi.error.user_is_blocked");
                respObj.put("DATA", data);
                response.getWriter().write(respObj.toString());
                return null;
            }       
            boolean isRefreshed = params.optBoolean("isRefreshed");
            // A refresh request starts a refresh for the container's report mappings. It then
            // polls once a second until checkStatus reports the refresh finished, keeping this
            // request thread busy the whole time.
            if(isRefreshed && !isFwDashboardRequest) {
                ArrayList<Long> reportMappings = DashboardUtil.getReportMappings(conId, domName);
                DashboardRefreshHandler.getInstance().refreshContainer(loginId,conId,domName,reportMappings);
                // wait until the container refresh has finished
                boolean flag = Boolean.TRUE;
                while(flag) {
                    Thread.sleep(1000);
                    flag = DashboardRefreshHandler.getInstance().checkStatus(loginId,conId,domName,null);
                }
            }
            // If a refresh is still running, non-framework requests get an update-in-progress
            // message instead of the data. Framework requests continue regardless.
            boolean isReportRunning = DashboardRefreshHandler.getInstance().checkStatus(loginId,conId,domName,null);
            if(isReportRunning && !isFwDashboardRequest){
                responseobj.put("NAME", "html-component");
                responseobj.put("DATA", "<p class='fwdash-no-data'>" +rb.getString("ads.home.layout.update_in_progress")+ "</p>");
                responseobj.put("IS_REPORT_RUNNING", true);
                response.getWriter().write(responseobj.toString());
                return null;
            }

            // Same session-cached authorization object as in loadContainers; whichever handler
            // runs first in the session creates it.
            ADMPAuthObject authObject = null;
            if (session.getAttribute("ADMP_AUTH_OBJECT") != null) {
                authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            } else {
                authObject = new ADMPAuthObject(loginId);     
                session.setAttribute("ADMP_AUTH_OBJECT", authObject);
            }

            // Authorization is checked against domName after the mapping above, not against the
            // request's domainName.
            boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(authObject, domName, DashboardUtil.DASHBOARD_ACTION_ID);
            if (!isAuthorized) {
                if(isFwDashboardRequest) {
                    responseobj.put("ERROR_CODE", "00000008");
                }
                else{
                    responseobj.put("NAME", "html-component");
                    responseobj.put("DATA", "<p class='fwdash-component-unavailable text-md' style='width:270px;'><i class='fwdash-no-component-icon'></i><span style='padding-left:20px;'>" +rb.getString("ads.restapi.error.user_not_authorized")+ "</span></p>");
                }
                response.getWriter().write(responseobj.toString());
                return null;
            }

            JSONObject containerComponent;

            if(params.optBoolean("isFwDashboardRequest", Boolean.FALSE)) {
                // MAPPING_KEY is either a numeric container id or a name key. A name key is
                // resolved once through CommonUtil and cached. The lookup and insert share one
                // lock, so concurrent first requests for the same key resolve it only once. For
                // example, "42" parses directly to container 42 and never touches the cache.
                final String mappingKey = params.getString("MAPPING_KEY");
                Long containerID;
                try{
                    containerID = Long.parseLong(mappingKey);
                }catch(NumberFormatException e){
                    synchronized(UVHCOMPONENTPATTERN_CACHE) {
                        if(UVHCOMPONENTPATTERN_CACHE.containsKey(mappingKey)) {
                            containerID = UVHCOMPONENTPATTERN_CACHE.get(mappingKey);
                        } else {
                            containerID = Long.valueOf(CommonUtil.getMappedValueFromMappingKey(mappingKey));
                            UVHCOMPONENTPATTERN_CACHE.put(mappingKey, containerID);
                        }
                    }
                }

                // The resolved id is written back into params as containerId, where the data
                // provider can read it.
                params.put("containerId", containerID);
                containerComponent = new LayoutBean().getContainerComponent(containerID);
            }
            else {
                containerComponent = new LayoutBean().getContainerComponent(conId);
            }
            // An empty component object means no component is configured for this container, which
            // leads to the no-component branch at the end.
            if(containerComponent.length() != 0){
                String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");
                // A provider name containing the simplified chart provider is rewritten to the
                // regular chart provider in the same package. For example, a name ending in
                // ADMPSimplifiedChartComponentDataProvider becomes one ending in
                // ADMPChartComponentDataProvider.
                if(dataProvider.contains("ADMPSimplifiedChartComponentDataProvider")){
                    dataProvider = dataProvider.replace("ADMPSimplifiedChartComponentDataProvider", "ADMPChartComponentDataProvider");
                }

                // The provider is loaded by class name and needs a public no-argument constructor.
                // A new instance is created per request, and isDataAvailable is later asked of
                // this same instance after getDataModel.
                Class classToInvoke = Class.forName(dataProvider);
                ComponentDataProvider componentDataProvider = (ComponentDataProvider)classToInvoke.newInstance();
                JSONObject dataModel = componentDataProvider.getDataModel(request,params);

                // An empty model is replaced by RAW_DATA with empty ROWS and COLUMNS, so callers
                // always receive that shape.
                if(dataModel.length()==0) {
                    JSONArray rows = new JSONArray();
                    JSONArray columns = new JSONArray();
                    JSONObject rawDataObject = new JSONObject();
                    rawDataObject.put("ROWS", rows);
                    rawDataObject.put("COLUMNS", columns);
                    dataModel = new JSONObject().put("RAW_DATA", rawDataObject);
                }

                // Framework requests receive the data model itself and skip the availability check
                // and the generator.
                if(isFwDashboardRequest) {
                    response.getWriter().write(dataModel.toString());
                    return null;
                }

                if(componentDataProvider.isDataAvailable()){

                    // Without a NAME, forward stays unavailable even when data exists.
                    if(containerComponent.has("NAME")){
                        forward = containerComponent.getString("NAME");
                    }

                    if(containerComponent.has("GENERATOR_CLASS")){
                        try{
                            String generator = containerComponent.getString("GENERATOR_CLASS");							
                            // A generator name containing the simplified chart provider is
                            // replaced by the provider class name computed above. That class must
                            // also implement ComponentGenerator.
                            if(generator.contains("ADMPSimplifiedChartComponentDataProvider")) {
                                generator = dataProvider;
                            }
                            classToInvoke = Class.forName(generator);
                            ComponentGenerator componentGenerator = (ComponentGenerator)classToInvoke.newInstance();

                            // isEmber requests always get the generated model written as JSON.
                            // Other requests get it only when the model declares responseType
                            // JSON; otherwise they fall through to the view, with DATA_MODEL set.
                            JSONObject componentModel = componentGenerator.generate(dataModel, new ADSResourceBundle[]{rb});
                            if(params.has("isEmber") && params.getBoolean("isEmber")){
                                response.getWriter().write(componentModel.toString());
                                return null;
                            } else {		
                                if(componentModel.has("responseType")){
                                    if(componentModel.getString("responseType").equalsIgnoreCase("JSON")){
                                        response.getWriter().write(componentModel.toString());
                                        return null;
                                    }
                                }
                            }
                        }catch(Exception e){
                            // Any generation failure switches to the unavailable view with a
                            // no-component status. isEmber requests also get a service-unavailable
                            // JSON written, yet the method still returns the view name afterwards.
                            forward = "unavailable";
                            out.log(Level.INFO,"Error in Generating the Component!");
                            status = "ads.home.layout.container.component_no_comp_avail";
                            if(params.has("isEmber") && params.getBoolean("isEmber")){
                                JSONObject data = new JSONObject();
                                data.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.home.layout.container.component_no_comp_avail"));
                                data.put("PRODUCT_NAME",CommonUtil.getProductName());
                                responseobj.put("NAME", "service-unavailable");
                                responseobj.put("DATA", data);
                                response.getWriter().write(responseobj.toString());
                            }
                        }
                    }
                    // The view reads the data model from this attribute. It is set even when
                    // generation failed.
                    request.setAttribute("DATA_MODEL",dataModel);
                }else{
                    // With no data, isEmber requests get a no-data HTML fragment. Other requests
                    // get the unavailable view with a no-report status.
                    if(params.has("isEmber") && params.getBoolean("isEmber")){
                        responseobj.put("NAME", "html-component");
                        responseobj.put("DATA", "<div style='height:400px;'><p class='fwdash-no-data'><i class='no-data-icon'></i><span>" +rb.getString("admp.search.ADSearch.no_data_available.message")+ "</span></p></div>");
                        response.getWriter().write(responseobj.toString());
                        return null;
                    }
                    status = "ads.home.layout.container.component_no_rep_avail";
                }
            }else{
                // With no component, isEmber requests get a service-unavailable JSON. Every
                // request also gets the no-component status and the unavailable view.
                if(params.has("isEmber") && params.getBoolean("isEmber")){
                    JSONObject data = new JSONObject();
                    data.put("COMPONENT_ERROR_MESSAGE",rb.getString("ads.home.layout.container.component_no_comp_avail"));
                    data.put("PRODUCT_NAME",CommonUtil.getProductName());
                    responseobj.put("NAME", "service-unavailable");
                    responseobj.put("DATA", data);
                    response.getWriter().write(responseobj.toString());
                }
                status = "ads.home.layout.container.component_no_comp_avail";
            }
            if(status != null){
                request.setAttribute("STATUS",status);
            }           
            // Flat layouts use separate views for unavailable and quicklinks; for example,
            // unavailable becomes unavailableflat. Other view names are returned unchanged.
            if((forward.equalsIgnoreCase("unavailable") || forward.equalsIgnoreCase("quicklinks")) && params.has("layoutType") && params.getString("layoutType").equals("flat")){
                forward+="flat";
            }
            return forward;
        }catch(Exception e) {
            out.log(Level.INFO," ",e);
            // params is parsed again because the copy inside the try block is out of scope here. A
            // framework request whose exception message mentions userID gets a fixed error code
            // written instead of a view name.
            JSONObject params = new JSONObject(request.getParameter("params"));
            if(params.optBoolean("isFwDashboardRequest") && e.getMessage() != null && e.getMessage().contains("userID")){
                try{
                    JSONObject responseData = new JSONObject();
                    responseData.put("ERROR_CODE", "00000004");
                    response.getWriter().write(responseData.toString());
                    return null;
                }catch(IOException ioException){
                    out.info("Exception in writing response to fwDashboard");
                    return forward;
                }
            }
            return forward;
        }
    }

    /**
     * Builds a chart configuration with one data point per report: a bar chart for container 3 and
     * a column chart for any other container. params LEGEND_ITEM must hold REPORT_DISPLAY_NAMES
     * and REPORT_COUNTS objects keyed "1" to "n". On any exception, the exception is printed and
     * an empty object is returned, because chartData is filled only at the end.
     */
    public JSONObject getHighChartData(JSONObject params,String type,Long containerId, ADSResourceBundle rb) {
        JSONObject series=new JSONObject();
        JSONObject chartData=new JSONObject();
        try{
            int colWidth=150;
            JSONObject yAxis = new JSONObject();
            JSONObject title = new JSONObject();
            JSONObject credits = new JSONObject();
            JSONObject chart = new JSONObject();
            JSONObject xAxis = new JSONObject();
            JSONObject toolTip = new JSONObject();
            title.put("text",rb.getString("admp.common.text.count"));
            title.put("align","middle");
            yAxis.put("title",title);
            credits.put("enabled",false);
            chart.put("height",270);
            if(containerId==3l){
                chart.put("type", "bar");
            }
            else{
                chart.put("type","column");
            }
            xAxis.put("type","category");
            toolTip.put("useHTML", true );
            // The tooltip header shows the category name on one line and cuts names longer than
            // 35em with an ellipsis.
            toolTip.put("headerFormat","<span style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;max-width:35em;font-size: 10px\">{point.key}</span><br>");
            series.put("yAxis",yAxis);
            series.put("title","");
            series.put("credits",credits);
            series.put("chart",chart);
            series.put("xAxis",xAxis);
            series.put("tooltip",toolTip);
            JSONObject plotOptions=new JSONObject();
            JSONArray seriesJSONArray=new JSONArray();
            JSONArray seriesArrayData=new JSONArray();
            JSONObject seriesJSONData=new JSONObject();
            JSONObject legendItem=params.getJSONObject("LEGEND_ITEM");
            JSONObject reportCounts=legendItem.getJSONObject("REPORT_COUNTS");
            JSONObject reportNames=legendItem.getJSONObject("REPORT_DISPLAY_NAMES");
            // Keys are read as the strings "1" to n, where n is the number of names, so the
            // numbering must have no gaps. Each pair becomes a [name, count] point, in key order.
            for(int i=1;i<=reportNames.length();i++){
                JSONArray seriesData=new JSONArray();
                String count=Integer.toString(i);
                seriesData.put(reportNames.getString(count));
                seriesData.put(reportCounts.getLong(count));
                seriesArrayData.put(seriesData);
            }
            {colWidth=colWidth/(reportNames.length());}
            JSONObject dataLabels = new JSONObject();
            JSONObject plotBarData = new JSONObject();
            JSONObject plotColumnData = new JSONObject();
            // Bar and column options share one dataLabels object, so both chart types show value
            // labels.
            dataLabels.put("enabled", true);
            plotBarData.put("dataLabels", dataLabels);
            plotOptions.put("bar", plotBarData);
            plotColumnData.put("dataLabels", dataLabels);
            plotColumnData.put("pointWidth", colWidth);
            plotOptions.put("column", plotColumnData);
            seriesJSONData.put("name",rb.getString("admp.common.text.count"));
            seriesJSONData.put("data",seriesArrayData);
            seriesJSONArray.put(seriesJSONData);
            series.put("plotOptions", plotOptions);
            series.put("series", seriesJSONArray);
            chartData.put("DATA", series);
            // responseType JSON is the value loadComponent checks before writing a generated model
            // directly as JSON.
            chartData.put("responseType", "JSON");
            chartData.put("NAME", "chart-component");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return chartData;
    }

    /**
     * Writes the details of every container on the user's default tab whose id is not in params
     * USED_WIDGETS, keyed by container id. The user's dashboard row must exist. If it does not, or
     * any step before the loop fails, an empty object is still written. A failure for one
     * container is printed and that container is left out.
     */
    public String getUnusedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
        try{
            JSONObject params = new JSONObject(request.getParameter("params"));
            String locale = params.has("locale") ? params.getString("locale") : null; 
            ADSResourceBundle rb = locale!=null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request );
            JSONObject widgetsList = new JSONObject();
            try{
                // USED_WIDGETS is a JSON array of container ids. Its values become the NOT IN list
                // in the query below.
                JSONArray usedWidgets = new JSONArray(params.optString("USED_WIDGETS", null));
                Long[] usedList = new Long[usedWidgets.length()];
                for(int i=0; i<usedWidgets.length(); i++) {
                    usedList[i] = usedWidgets.getLong(i);
                }
                LayoutBean layout = new LayoutBean();
                Long productId = CommonUtil.getProductId();
                // userId comes from params, not from the request parameters, and is mapped to the
                // login id that keys ADMPDashboard.
                Long loginId = HelpdeskUtil.getLoginId(params.getLong("userId"));
                Long layoutId = null;
                Long defaultTabId = null;
                Criteria statusCri = new Criteria(Column.getColumn("ADMPDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                DataObject statusDO = CommonUtil.getPersistence().get("ADMPDashboard",statusCri);
                if(statusDO.isEmpty()){
                    throw new Exception("Dashboard is not initialized for this user.");
                } else {
                    Row row = statusDO.getFirstRow("ADMPDashboard");
                    layoutId = (Long) row.get("LAYOUT_ID");
                    defaultTabId = (Long) row.get("DEFAULT_TAB_ID");
                }
                // Only containers mapped to the user's default tab are considered.
                Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), defaultTabId, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), usedList, QueryConstants.NOT_IN));
                DataObject dO = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
                // The fetched rows are filtered again with the same criteria while iterating.
                Iterator i = dO.getRows("ADSTabVsContainer", c);
                while(i.hasNext()){
                    try{
                        Row r = (Row) i.next();
                        Long containerId = (Long) r.get("CONTAINER_ID");
                        String containerName = "";

                        Criteria cri = new Criteria(Column.getColumn("ADSLayoutContainers","CONTAINER_ID"),containerId,QueryConstants.EQUAL);
                        DataObject dataObj = CommonUtil.getPersistence().get("ADSLayoutContainers",cri);
                        Row row1 = dataObj.getFirstRow("ADSLayoutContainers");
                        JSONObject containerDetails = new JSONObject();
                        // Every column of the container row is copied as is, except
                        // CONTAINER_NAME. That value is stored as translated text and reused as
                        // the component's display name.
                        List<String> columns = row1.getColumns();
                        for(String col : columns) {
                            if(!col.equals("CONTAINER_NAME")) {
                                containerDetails.put(col, row1.get(col));
                            } else {
                                containerName = rb.getString((String)row1.get(col));
                                containerDetails.put(col, containerName);
                            }
                        }
                        containerDetails.put("PRODUCT_ID", productId);

                        JSONObject widgetDetails = new JSONObject();
                        JSONObject componentDetails = new JSONObject();
                        componentDetails.put("COMPONENT_ID", containerId);
                        componentDetails.put("PRODUCT_ID", productId);
                        componentDetails.put("COMPONENT_DISPLAY_NAME", containerName);
                        widgetDetails.put("CONTAINERDETAILS", containerDetails);
                        widgetDetails.put("COMPONENTDETAILS", componentDetails);
                        // Container options are fetched from LayoutBean separately for each
                        // container.
                        widgetDetails.put("CONTAINEROPTIONS", layout.getContainerOptions(containerId));
                        widgetsList.put(String.valueOf(containerId), widgetDetails);
                    }catch(Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            CommonUtil.setResponseText(response, widgetsList.toString());
        }catch(Exception e){
            out.log(Level.INFO," ",e);
        }
        return null;
    }

    /**
     * Writes the report containers offered as chart widgets. A container qualifies if it has
     * LAYOUT_ID 0, has a chart component, and belongs to a module listed in params
     * REQUIRED_MODULES. Only the four containers named by the constants above are included, each
     * with its COMP_ID taken from UVHCOMPONENTPATTERN_CACHE. The whole cache is sent alongside,
     * and exceptions are printed with nothing further written.
     */
    public String getAllWidgets(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject lhsComponents = new JSONObject();

            final JSONObject params = new JSONObject(request.getParameter("params"));
            // The module keys are converted to the NAME values stored in ADSLayoutModules before
            // filtering.
            final JSONArray allowedModuleKeys = params.getJSONArray("REQUIRED_MODULES");

            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
            selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "*"));

            // Inner joins drop any container that lacks a component row, a module row or a chart
            // component row.
            selectQuery.addJoin(new Join("ADSLayoutContainers", "ADSContainerVsComponent",
                    new String[]{"CONTAINER_ID"},
                    new String[]{"CONTAINER_ID"},
                    Join.INNER_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "*"));

            selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSLayoutModules",
                    new String[]{"MODULE_ID"},
                    new String[]{"MODULE_ID"},
                    Join.INNER_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModules", "*"));

            Criteria customizableCriteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"),
                    DashboardUtil.getEquivalentModuleNames(allowedModuleKeys).toArray(), QueryConstants.IN);

            customizableCriteria = customizableCriteria.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), 0, QueryConstants.EQUAL));

            // This join only filters; none of the chart component's columns are selected.
            selectQuery.addJoin(new Join("ADSLayoutContainers", "ADMPChartComponent",
                    new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.INNER_JOIN));

            selectQuery.setCriteria(customizableCriteria);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

            if (!dataObject.isEmpty()) {
                final Iterator<Row> containerRowIterator = dataObject.getRows("ADSLayoutContainers");
                while (containerRowIterator.hasNext()) {
                    JSONObject component = new JSONObject();
                    Row containerRow = containerRowIterator.next();
                    Long containerId = (Long) containerRow.get("CONTAINER_ID");
                    String containerName = (String) containerRow.get("CONTAINER_NAME");
                    component.put("COMP_NAME",containerName);					
                    // The display name is translated with the bundle from the no-argument
                    // getBundle, not with the request's locale.
                    component.put("COMP_DISPLAY_NAME",I18N.getInstance().getBundle().getString(containerName));
                    component.put("IS_GRAPH_ALLOWED",true);
                    component.put("IS_SUMMARY_AVAILABLE",true);
                    boolean isIncluded = false;
                    // A String switch matches exactly, so a container whose name matches none of
                    // the four cases is built but not added. When the cache has no entry for a key
                    // yet, COMP_ID gets a null value.
                    switch(containerName){
                        case USER_REPORT :
                            component.put("COMP_ID",GetDashboard.UVHCOMPONENTPATTERN_CACHE.get("USER_REPORTS"));
                            isIncluded = true;
                            break;
                        case SYSTEM_REPORT :
                            component.put("COMP_ID",GetDashboard.UVHCOMPONENTPATTERN_CACHE.get("SYSTEM_REPORTS"));
                            isIncluded = true;
                            break;
                        case LOGON_REPORT :
                            component.put("COMP_ID",GetDashboard.UVHCOMPONENTPATTERN_CACHE.get("LOGGED_ON_USER_REPORT"));
                            isIncluded = true;
                            break;
                        case GROUP_AND_OU_REPORT :
                            component.put("COMP_ID",GetDashboard.UVHCOMPONENTPATTERN_CACHE.get("GROUP_AND_OU_REPORTS"));
                            isIncluded = true;
                            break;
                    }
                    // The container's component row is taken from the already fetched data. Its
                    // MODULE_ID gives the module key and the module name.
                    Criteria moduleCrit = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerRow.get("CONTAINER_ID"), QueryConstants.EQUAL);
                    Row containerVsComponent = dataObject.getRow("ADSContainerVsComponent", moduleCrit);
                    Long moduleId = (Long)containerVsComponent.get("MODULE_ID");
                    component.put("MODULE_ID", moduleId);
                    String moduleKey = DashboardModules.getUniqueNameBasedOnModuleId(moduleId);
                    component.put("MODULE_KEY", moduleKey);
                    component.put("MODULE_NAME", DashboardModules.getModuleNameForModuleKey(moduleKey));
                    if(isIncluded){
                        lhsComponents.put(String.valueOf(containerId), component);
                    }
                }
            }

            final JSONObject responseObject = new JSONObject();
            responseObject.put("LHS_COMPONENTS", lhsComponents);
            // The cache is copied into a JSON object, so the client receives every mapping key
            // resolved so far, not only the four used above.
            responseObject.put("UVHCOMPONENT_CACHE", new JSONObject(GetDashboard.UVHCOMPONENTPATTERN_CACHE));
            response.setContentType("application/json");
            response.getWriter().write(responseObject.toString());
            return null;			
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }		
}
