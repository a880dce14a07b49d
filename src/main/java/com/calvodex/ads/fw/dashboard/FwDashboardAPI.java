/*
 * Serves the dashboard's HTTP endpoints as one shared instance. Each method parses a JSON string
 * from a request parameter ("params" or "request"), then hands the work to LayoutAPI, to the
 * inherited DashboardAPI behaviour or to FwDashboardHandler, and writes the outcome with
 * CommonUtil.setResponseJSON or setResponseText before returning null. The layout-changing and
 * component-loading paths first compare the requested LAYOUT_ID with the layout
 * CustomizationHandler resolves for the logged-in user, and stop on a mismatch. The domain name
 * comes from the session's AUTH_OBJECT, or from the static tabIdVsDefaultDomain map when a tab has
 * a default domain for the widget's product.
 */
package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.common.layout.ContainerOptions;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.dashboard.constants.ChartConstants;
import com.calvodex.ads.fw.dashboard.errorhandling.ADSLayoutErrorHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.Container;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread-shared singleton. Instances hold no fields of their own, so every piece of state below is
 * static and seen by all requests.
 */
public class FwDashboardAPI extends DashboardAPI
{
    /**
     * Volatile is what makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value also sees the fully constructed object.
     */
    private static volatile FwDashboardAPI instance = null;

    private static Logger logger = Logger.getLogger(FwDashboardAPI.class.getName());

    /**
     * A single LayoutAPI serves every call. loadLayout, loadContainers and loadHeaderContainers
     * pass the same request and response objects to it.
     */
    private static LayoutAPI layoutAPI = new LayoutAPI();

    /**
     * Keyed by tab id, then by product id, giving a domain name. loadComponent reads it to choose
     * a widget's domainName ahead of the session domain. This class never writes to it. Because it
     * is public and static, every request sees the same map.
     */
    public static HashMap<Long, HashMap<Long, String>> tabIdVsDefaultDomain = new HashMap<>();

    /**
     * The first null check avoids taking the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from each creating an instance.
     */
    public static FwDashboardAPI getInstance()
    {
        if ( instance == null )
        {
            synchronized ( FwDashboardAPI.class )
            {
                if ( instance == null )
                {
                    instance = new FwDashboardAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Check if the request is a dashboard request
     * - load the layout based on the request
     */
    @Override
    public String loadLayout ( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            // A missing "params" value throws when parsed, and so does a malformed one. Either
            // case ends in the catch below, which logs and returns null without writing a
            // response.
            JSONObject params = new JSONObject( request.getParameter( "params" ) );
            boolean isDashboardRequest = DashboardHandler.isDashboardRequest( params );
            if ( isDashboardRequest )
            {
                // getJSONObject throws when rhsTab or fullScreen is absent, so a dashboard request
                // must carry both objects even when full screen is off.
                boolean isFullScreen = params.getJSONObject( "rhsTab" ).getJSONObject( "fullScreen" ).optBoolean( "show", false );
                if ( isFullScreen && !params.has( "TAB_ID" ) ) // in full screen, tabId is needed to be added as param
                {
                    // optLong yields 0 when currentTab has no TAB_ID. Because TAB_ID is then
                    // present, the lowest-priority fallback below is skipped and tab 0 is used.
                    params.put( "TAB_ID", params.getJSONObject( "rhsTab" ).getJSONObject( "fullScreen" ).getJSONObject( "currentTab" ).optLong( "TAB_ID" ) );
                }
                AuthObject authObject = ( AuthObject ) request.getSession().getAttribute( "AUTH_OBJECT" );
                // The ADS authentication marker is not a real domain, so the configured default
                // domain takes its place. Any other value is used as the domain name.
                String domainName = authObject.getDomainName().equals( ADSDefaultAuthenticator.ADS_AUTHENTICATION ) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                params.put( "layoutDomainName", domainName );
                // Runs after layoutDomainName is put, so the tab-adding handler receives the
                // resolved domain in params.
                FwDashboardHandler.addTabToDashboard( params );
                JSONArray domainData = new JSONArray();
                // getLong throws when userId is missing, which aborts the whole load through the
                // catch.
                Long layoutId = DashboardHandler.getLayoutId( params.getLong( "userId" ) );
                // Java evaluates the default argument eagerly, so getTabIdWithLowestPriority runs
                // even when TAB_ID exists. With no TAB_ID, the layout's lowest-priority tab is
                // chosen.
                Long tabID = params.optLong( "TAB_ID", TabsHandler.getTabIdWithLowestPriority( layoutId ) );
                // headerData stays an empty array for tabs that do not show the domain component.
                if ( FwDashboardHandler.showDomainComponent( tabID ) )
                {
                    domainData = FwDashboardHandler.getHeaderDetailsBasedOnTab( request, tabID );
                }
                JSONObject promotionalComponent = FwDashboardHandler.getPromotionalContent( tabID );
                // Promotion attributes are set only when the handler marks the promotion valid. An
                // empty object skips both the promotion branch and the banner branch.
                if ( !promotionalComponent.isEmpty() && promotionalComponent.optBoolean( "IS_VALID_PROMOTION", false ) )
                {
                    request.setAttribute( "promotionContent", promotionalComponent );
                    request.setAttribute( "isPromotionAvailable", true );
                }
                // isErrorBannerRequired is always set, to true or false, so dashboard layouts
                // never leave that attribute unset.
                if ( !promotionalComponent.isEmpty() && promotionalComponent.optBoolean( "IS_ERROR_BANNER" ) )
                {
                    request.setAttribute( "isErrorBannerRequired", true );
                    request.setAttribute( "errorBannerDetails", promotionalComponent );
                }
                else
                {
                    request.setAttribute( "isErrorBannerRequired", false );
                }
                // All of these attributes go on the same request object just before it is handed
                // to LayoutAPI.loadLayout.
                request.setAttribute( "isFwDashboardRequest", true );
                request.setAttribute( "parentAppName", CommonUtil.getParentAppName() );
                request.setAttribute( "setHeaderFromRequest", true );
                request.setAttribute( "component", "domain-selection" );
                request.setAttribute( "headerData", domainData );
                request.setAttribute( "layoutDomainName", domainName );
                return layoutAPI.loadLayout( request, response );
            }
            // Requests that DashboardHandler does not classify as dashboard requests keep the
            // inherited DashboardAPI behaviour.
            return super.loadLayout( request, response );
        }
        catch ( Exception e )
        {
            // Logged at INFO only. The caller receives null, and this method writes nothing to the
            // response.
            logger.log( Level.INFO, "Unable to Load Layout", e );
        }
        return null;
    }

    /**
     * Loads the containers for a dashboard request,
     * otherwise calls super loadContainers() defined in DashboardAPI class
     */
    @Override
    public String loadContainers ( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            JSONObject params = new JSONObject( request.getParameter( "params" ) );
            boolean isDashboardRequest = DashboardHandler.isDashboardRequest( params );
            if ( isDashboardRequest )
            {
                // optString returns "" when LAYOUT_ID is absent, and Long.parseLong("") throws, so
                // the catch handles that case. For example, LAYOUT_ID 12 with a login layout of 7
                // writes the text response and stops.
                String layoutId = params.optString( "LAYOUT_ID" );
                long loginLayoutId = CustomizationHandler.getLoginUserLayoutId( Long.parseLong( layoutId ) );
                if ( Long.parseLong( layoutId ) != loginLayoutId )
                {
                    logger.log( Level.WARNING, "Hacking attempt - Dashboard Layout" );
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseText( response, "HACKING_ATTEMPT" );
                    return null;
                }
                // Here the tab id is read from "tabId", while loadLayout reads "TAB_ID". optLong
                // gives 0 when the key is absent.
                Long tabId = params.optLong( "tabId" );
                JSONObject promotionalComponent = FwDashboardHandler.getPromotionalContent( tabId );
                // A needed promotion that is not an error banner replaces the container response
                // entirely: its JSON, with TAB_ID added under DATA, is written and no containers
                // load. getJSONObject("DATA") throws when DATA is absent.
                if ( !promotionalComponent.isEmpty() && promotionalComponent.optBoolean( "IS_PROMOTION_NEEDED", false ) )
                {
                    if ( !promotionalComponent.optBoolean( "IS_ERROR_BANNER" ) )
                    {
                        promotionalComponent.getJSONObject( "DATA" ).put( "TAB_ID", tabId );
                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, promotionalComponent.toString() );
                        return null;
                    }
                    else
                    {
                        // An error banner does not stop loading. The banner details travel as
                        // request attributes, and the containers still load.
                        request.setAttribute( "errorBannerDetails", promotionalComponent );
                        request.setAttribute( "isErrorBannerRequired", true );
                    }
                }
                JSONArray domainData = new JSONArray();
                if ( FwDashboardHandler.showDomainComponent( tabId ) )
                {
                    domainData = FwDashboardHandler.getHeaderDetailsBasedOnTab( request, tabId );
                }
                request.setAttribute( "isFwDashboardRequest", true );
                request.setAttribute( "setHeaderFromRequest", true );
                request.setAttribute( "component", "domain-selection" );
                request.setAttribute( "headerData", domainData );
                // Reached for every dashboard request except one answered with a promotion, and
                // the request carries the header attributes set just above.
                return layoutAPI.loadContainers( request, response );
            }
            return super.loadContainers( request, response );
        }
        catch ( Exception e )
        {
            logger.log( Level.INFO, "Unable to Load Containers", e );
        }
        return null;
    }

    /**
     * Check if the request is a dashboard request
     * - If it is not a dashboard request or it is an rhs widget request, then call "super.loadComponent"
     * - Otherwise return the JSON response of the widget data
     */
    @Override
    public String loadComponent ( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            JSONObject layoutParams = new JSONObject( request.getParameter( "params" ) );
            boolean isDashboardRequest = DashboardHandler.isDashboardRequest( layoutParams );
            // Checked before the layout ownership check. Non-dashboard requests and
            // right-hand-side widgets go straight to the inherited loader.
            if ( !isDashboardRequest || layoutParams.optBoolean( "IS_RHS", false ) )
            {
                return super.loadComponent( request, response );
            }

            // Same ownership rule as loadContainers. An unparsable or missing LAYOUT_ID ends in
            // the outer catch.
            String layoutId = layoutParams.optString( "LAYOUT_ID" );
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId( Long.parseLong( layoutId ) );
            if ( Long.parseLong( layoutId ) != loginLayoutId )
            {
                logger.log( Level.WARNING, "Hacking attempt - Dashboard Layout" );
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseText( response, "HACKING_ATTEMPT" );
                return null;
            }

            // Set to true for the general widget path. The point-product path below resets it to
            // false.
            layoutParams.put( "isFwDashboardRequest", true );
            ADSResourceBundle rb = I18N.getInstance().getBundle( request );
            Long containerID = layoutParams.optLong( "containerId" );
            // A non-empty result selects the point-product path, which returns inside it. An empty
            // result falls through to the general widget path further down.
            JSONObject containerParams = FwDashboardHandler.getPointProductContainerDetails( containerID );
            Long tabID = layoutParams.optLong( "tabId", 0l );
            // Prefers "tabId" and falls back to "TAB_ID". When both are absent the id is 0, which
            // never matches the default-domain map.
            tabID = tabID == 0 ? layoutParams.optLong( "TAB_ID" ) : tabID; //setting the tab id as same as the query string name present in rhs tab
            if ( !containerParams.isEmpty() )
            {
                layoutParams.put( "isFwDashboardRequest", false );
                Properties properties = new Properties();
                // Only the key's presence matters; its value is not read. The inherited helpers
                // add the embed user's settings to properties.
                if ( layoutParams.has( "isEmbedDashboard" ) ) // embed dashboard requests
                {
                    setEmbedDashboardParams( properties, getEmbedDashboardUserId( request ) );
                }
                // Example: tabID 5, map {5: {3: "corp"}}, PRODUCT_ID 3 gives domainName "corp".
                // Any missing tab, empty inner map or missing product falls back to the session
                // domain.
                if ( tabID > 0l && tabIdVsDefaultDomain.containsKey( tabID ) && tabIdVsDefaultDomain.get( tabID ).size() > 0 && tabIdVsDefaultDomain.get( tabID ).containsKey( containerParams.optLong( "PRODUCT_ID" ) ) ) // if default domain for the tab is set
                {
                    layoutParams.put( "domainName", ( tabIdVsDefaultDomain.get( tabID ).get( containerParams.optLong( "PRODUCT_ID" ) ) ) ); // get the default domain set for the tab
                }
                else //domain name is not set, so set by default
                {
                    AuthObject authObject = ( AuthObject ) request.getSession().getAttribute( "AUTH_OBJECT" );
                    String domainName = authObject.getDomainName().equals( ADSDefaultAuthenticator.ADS_AUTHENTICATION ) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                    layoutParams.put( "domainName", domainName );
                }

                Long pointProductId = containerParams.optLong( "PRODUCT_ID" );
                // The tag name is the key looked up in the test-connection data further down.
                String productTagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName( pointProductId, true );
                layoutParams.put( "containerId", containerParams.optString( "POINT_PRODUCT_CONTAINER_ID" ) );
                // productsMap must contain the product. Otherwise get returns null, getString
                // throws, and the outer catch returns null.
                String productType = LayoutUtil.productsMap.get( pointProductId ).getString( "PRODUCT_TYPE" );
                boolean isTimeBasedProduct = FwDashboardHandler.isTimeBasedProduct( productType );
                // When a product is both time-based and needs a display date format,
                // setDateInRequest runs twice. After the second run, DATE must be present, because
                // optJSONObject returns null otherwise and the copy below throws.
                if ( isTimeBasedProduct )
                {
                    FwDashboardHandler.setDateInRequest( layoutParams );
                }
                if ( FwDashboardHandler.requiresDisplayDateFormat( pointProductId ) )
                {
                    FwDashboardHandler.setDateInRequest( layoutParams );
                    JSONObject dateObject = layoutParams.optJSONObject( "DATE" );
                    layoutParams.put( "startDate", dateObject.optString( "startDate" ) );
                    layoutParams.put( "endDate", dateObject.optString( "endDate" ) );
                }
                FwDashboardHandler.setTabProperties( layoutParams, pointProductId, tabID );
                // Properties.put stores a reference to the same JSONObject, not a copy. Every
                // later put or remove on layoutParams therefore also changes what the API call
                // receives.
                properties.put( "params", layoutParams );
                layoutParams.put( "PRODUCT_TYPE", productType );
                layoutParams.put( "DEFAULT_DOMAIN", containerParams.optString( "DEFAULT_DOMAIN" ) );
                // WIDGET_PRODUCT_ID exists only while the adapter customizes the request. It is
                // removed before the API call, and because properties holds the same object, the
                // call never sees it.
                layoutParams.put( "WIDGET_PRODUCT_ID", pointProductId );
                FwDashboardHandler.fwDashboardAdapter.customizeWidgetLoadRequest( layoutParams, properties );
                layoutParams.remove( "WIDGET_PRODUCT_ID" );
                // Boolean.parseBoolean treats anything other than "true" (any case) as false.
                // getString throws when the tag has no entry. A false flag renders an error
                // component built from code "00000002".
                if ( !Boolean.parseBoolean( JumpToHandler.getTestConnectionData().getString( productTagName ) ) )
                {
                    JSONObject errorParams = new JSONObject();
                    errorParams.put( "ERROR_CODE", "00000002" );
                    errorParams.put( "PRODUCT_ID", pointProductId );
                    errorParams.put( "RESOURCE_BUNDLE", rb );
                    JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent( errorParams );
                    JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard( errorComponentDetails );
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseData.toString() );
                    return null;
                }

                // Results are checked in order: ERROR_MESSAGE, then ERROR_CODE, then empty, then
                // success. A response carrying both ERROR_MESSAGE and ERROR_CODE takes the first
                // branch.
                JSONObject apiResponse = FwDashboardHandler.getAPIResponseJSON( containerParams.optLong( "PRODUCT_ID" ), "LOAD_DASHBOARD_COMPONENT", properties );
                JSONObject responseDataForIncompBuild = new JSONObject();
                if ( apiResponse.has( "ERROR_MESSAGE" ) )
                {
                    responseDataForIncompBuild = FwDashboardHandler.getHTMLComponentForFwDashboard( apiResponse );
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseDataForIncompBuild.toString() );
                    return null;
                }
                if ( apiResponse.has( "ERROR_CODE" ) )
                {
                    // STATUS_MESSAGE is used as a resource-bundle key, so the API must return a
                    // key the bundle defines.
                    responseDataForIncompBuild = FwDashboardHandler.createHTMLComponentForFwDashboard( rb.getString( apiResponse.optString( "STATUS_MESSAGE" ) ) );
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseDataForIncompBuild.toString() );
                    return null;
                }
                if ( apiResponse.isEmpty() )
                {
                    responseDataForIncompBuild = FwDashboardHandler.getHTMLComponentForFwDashboard( new JSONObject() );
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseDataForIncompBuild.toString() );
                    return null;
                }

                // A successful point-product response is passed to the client unchanged, with no
                // component generator involved.
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, apiResponse.toString() );
                return null;
            }

            HttpSession session = request.getSession();
            if ( !layoutParams.has( "isRefreshed" ) )
            {
                // domain name is retrieved from session
                String domainName = ( session.getAttribute( "domainName" ) != null ) ? session.getAttribute( "domainName" ).toString() : null;
                layoutParams.put( "domainName", domainName );
            }
            // The general path needs containerId. getLong throws without it, and the outer catch
            // returns null.
            JSONObject componentDetails = WidgetOptions.getComponentProductData( layoutParams.getLong( "containerId" ) );
            Long productId = componentDetails.getLong( "PRODUCT_ID" );
            String productTagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName( productId, true );

            JSONObject errorParams = new JSONObject();
            errorParams.put( "PRODUCT_ID", productId );
            errorParams.put( "RESOURCE_BUNDLE", rb );
            // Only the first failing check sets ERROR_CODE, in this order: integration,
            // activation, test connection. errorParams keeps PRODUCT_ID and RESOURCE_BUNDLE so
            // later incompatible-widget errors can reuse it.
            if ( !CommonUtil.isProductIntegrated( productId ) )
            {
                errorParams.put( "ERROR_CODE", "00000001" );
            }
            else if ( !JumpToHandler.isProductActivated( productId ) )
            {
                errorParams.put( "ERROR_CODE", "00000014" );
            }
            else if ( !Boolean.parseBoolean( JumpToHandler.getTestConnectionData().getString( productTagName ) ) )
            {
                errorParams.put( "ERROR_CODE", "00000002" );
            }

            if ( errorParams.has( "ERROR_CODE" ) )
            {
                JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent( errorParams );
                JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard( errorComponentDetails );

                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseData.toString() );
                return null;
            }

            Properties params = new Properties();
            if ( layoutParams.has( "isEmbedDashboard" ) )
            {
                setEmbedDashboardParams( params, getEmbedDashboardUserId( request ) );
            }
            // getJSONObject("TYPE") throws when the options lack TYPE. When TYPE is empty, type
            // and color stay null and no "type" key is added.
            JSONObject containerOptions = new ContainerOptions().getDataModel( layoutParams.getLong( "containerId" ) );
            JSONObject containerType = containerOptions.getJSONObject( "TYPE" );
            String type = null;
            String color = null;
            if ( containerType.length() != 0 )
            {
                // Reads whichever key the JSONObject's key iterator yields first, so TYPE is
                // expected to hold a single entry.
                type = containerType.getJSONObject( containerType.keys().next().toString() ).optString( "TYPE" );
                color = containerType.getJSONObject( containerType.keys().next().toString() ).optString( "CHART_COLOR" );
                layoutParams.put( "type", type );
            }
            layoutParams.put( "containerOptions", containerOptions );
            layoutParams.put( "MAPPING_KEY", componentDetails.get( "MAPPING_KEY" ) );
            layoutParams.put( "WIDGET_PRODUCT_ID", componentDetails.optLong( "PRODUCT_ID" ) );
            Long containerId = layoutParams.getLong( "containerId" );
            // Rewrites duration as its string form, so a numeric 30 becomes "30".
            if ( layoutParams.has( "duration" ) )
            {
                layoutParams.put( "duration", layoutParams.optString( "duration" ) );

            }
            // The container id is replaced by the container's data model in the outgoing
            // parameters. The local containerId is kept for the CONTAINER_ID field of the
            // response.
            layoutParams.put( "containerDataModel", new Container().getDataModel( containerId ) );
            layoutParams.remove( "containerId" );
            Long tabId = layoutParams.optLong( "tabId", 0l );
            tabId = tabId == 0 ? layoutParams.optLong( "TAB_ID" ) : tabId; //setting the tab id as same as the query string name present in rhs tab
            // Same tab-default-domain rule as the point-product path, keyed by this widget's
            // productId. This put overwrites any domainName set earlier.
            if ( tabId > 0l && tabIdVsDefaultDomain.containsKey( tabId ) && tabIdVsDefaultDomain.get( tabId ).size() > 0 && tabIdVsDefaultDomain.get( tabId ).containsKey( productId ) )
            {
                layoutParams.put( "domainName", ( tabIdVsDefaultDomain.get( tabId ).get( productId ) ) );
            }
            else
            {
                AuthObject authObject = ( AuthObject ) session.getAttribute( "AUTH_OBJECT" );
                String domainName = authObject.getDomainName().equals( ADSDefaultAuthenticator.ADS_AUTHENTICATION ) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                layoutParams.put( "domainName", domainName );
            }

            // params keeps a reference to layoutParams, so the removals that follow also strip
            // rhsTab, containerOptions and TAB_ID from what the API receives.
            params.put( "params", layoutParams );
            layoutParams.remove( "rhsTab" );
            layoutParams.remove( "containerOptions" );
            layoutParams.remove( "TAB_ID" );
            FwDashboardHandler.fwDashboardAdapter.customizeWidgetLoadRequest( layoutParams, params );
            // WIDGET_PRODUCT_ID is visible only to the adapter's customization, not to the API
            // call.
            layoutParams.remove( "WIDGET_PRODUCT_ID" );

            // Starts as an empty object so the inner catch can echo "{}" when getAPIResponseJSON
            // throws before assigning.
            JSONObject responseAPIJSON = new JSONObject();
            try
            {
                try
                {
                    responseAPIJSON = FwDashboardHandler.getAPIResponseJSON( productId, "LOAD_DASHBOARD_COMPONENT", params );
                    // Any earlier ERROR_CODE would already have returned, so here a code exists
                    // only if the widget is flagged incompatible. Otherwise a fresh object with
                    // "00000016" and PRODUCT_ID replaces errorParams, and RESOURCE_BUNDLE is
                    // dropped.
                    if ( responseAPIJSON == null || responseAPIJSON.isEmpty() )
                    {
                        if ( FwDashboardHandler.isIncompatibleWidget( productId ) )
                        {
                            errorParams.put( "ERROR_CODE", "00000012" );
                        }
                        if ( !errorParams.has( "ERROR_CODE" ) )
                        {
                            errorParams = new JSONObject();
                            errorParams.put( "ERROR_CODE", "00000016" );
                            errorParams.put( "PRODUCT_ID", productId );
                        }
                        JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent( errorParams );
                        JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard( errorComponentDetails );
                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseData.toString() );
                        return null;
                    }
                    else //returning html content for midtier products
                    {
                        if ( responseAPIJSON.has( "ERROR_MESSAGE" ) ) //returing the error as component html
                        {
                            JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard( responseAPIJSON );
                            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseData.toString() );
                            return null;
                        }
                        else if ( !responseAPIJSON.has( "ERROR_CODE" ) ) //chart json
                        {
                            // Example: RAW_DATA {MULTI_CHART: true} is true without reading ROWS,
                            // and {ROWS: []} is false. With neither key, optJSONArray returns null
                            // and length() throws into the inner catch. No RAW_DATA at all gives
                            // false.
                            boolean isDataAvailable = responseAPIJSON.has( "RAW_DATA" ) ? responseAPIJSON.getJSONObject( "RAW_DATA" ).optBoolean( "MULTI_CHART" ) || responseAPIJSON.getJSONObject( "RAW_DATA" ).optJSONArray( "ROWS" ).length() > 0 : false;
                            if ( isDataAvailable ) //valid normal chart json (or) multi chart json
                            {
                                // The response is annotated in place: the container id at the top
                                // level, and the chart type and colour inside RAW_DATA for the
                                // generator.
                                responseAPIJSON.put( "CONTAINER_ID", containerId );
                                responseAPIJSON.getJSONObject( "RAW_DATA" ).put( "type", type );
                                responseAPIJSON.getJSONObject( "RAW_DATA" ).put( "color", color );
                                // Every chart type maps to the one chart module name, and other
                                // types are used directly as enum names. A null type or an unknown
                                // name makes valueOf throw, which the inner catch handles.
                                type = ChartConstants.CHART_TYPES.contains( type ) ? DashboardWidgetTypes.getChartModuleName() : type;
                                String generatorClass = DashboardWidgetTypes.valueOf( type ).getGeneratorClass();
                                WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
                                // Loads the generator class only through the whitelist handler,
                                // checked against the ComponentGenerator type. newInstance needs a
                                // public no-argument constructor.
                                Class classToInvoke = whitelistedReflectionHandler.forName( generatorClass, "", "com.calvodex.ads.fw.common.layout.ComponentGenerator" );
                                ComponentGenerator componentGenerator = ( ComponentGenerator ) classToInvoke.newInstance();
                                // The generator receives RAW_DATA and a bundle from the common
                                // i18n package, not the rb used for the error messages.
                                JSONObject componentModel = componentGenerator.generate( responseAPIJSON.getJSONObject( "RAW_DATA" ), com.calvodex.ads.fw.common.i18n.I18N.getInstance().getBundle( request ) );
                                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, componentModel.toString() );
                                return null;
                            }
                            else //no data available for given parameters in the midtier products
                            {
                                // Empty data is an error only for incompatible widgets. Every
                                // other product gets the localized "no data" message.
                                if ( FwDashboardHandler.isIncompatibleWidget( productId ) )
                                {
                                    errorParams.put( "ERROR_CODE", "00000012" );
                                }
                                if ( errorParams.has( "ERROR_CODE" ) ) //component not compatible
                                {
                                    JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent( errorParams );
                                    JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard( errorComponentDetails );
                                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseData.toString() );
                                    return null;
                                }
                                else // no data available for given parameters
                                {
                                    JSONObject data = new JSONObject();
                                    data.put( "MESSAGE", rb.getString( "ads.home.layout.container.component_no_data_avail" ) );
                                    JSONObject htmlComponent = FwDashboardHandler.getHTMLComponentForFwDashboard( data );
                                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, htmlComponent.toString() );
                                    return null;
                                }
                            }
                        }
                        else //error_code json
                        {
                            // An API-supplied ERROR_CODE rebuilds errorParams from scratch, so
                            // PRODUCT_ID, RESOURCE_BUNDLE and the code are added again explicitly.
                            String errorCode = responseAPIJSON.optString( "ERROR_CODE" );
                            errorParams = new JSONObject();
                            errorParams.put( "PRODUCT_ID", productId );
                            // A domainName in the API response takes precedence over the tab's
                            // default domain for the error message.
                            if ( responseAPIJSON.has( "domainName" ) )
                            {
                                errorParams.put( "DOMAIN_NAME", responseAPIJSON.optString( "domainName" ) );
                            }
                            else if ( tabIdVsDefaultDomain.get( tabID ) != null && tabIdVsDefaultDomain.get( tabID ).get( productId ) != null )
                            {
                                errorParams.put( "DOMAIN_NAME", tabIdVsDefaultDomain.get( tabId ).get( productId ) );
                            }
                            else if ( !errorParams.has( "domainName" ) )// customizer hasn't added the domain name in request
                            {
                                errorParams.put( "DOMAIN_NAME", errorParams.optString( "domainName" ) );
                            }
                            errorParams.put( "RESOURCE_BUNDLE", rb );
                            errorParams.put( "ERROR_CODE", errorCode );
                            JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent( errorParams );
                            JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard( errorComponentDetails );
                            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseData.toString() );
                            return null;
                        }
                    }
                }
                catch ( Exception apiResponseException )
                {
                    // Any failure while interpreting the API response lands here. Incompatible
                    // widgets still get a proper error component; otherwise the response JSON is
                    // echoed as it stood when the failure happened.
                    if ( FwDashboardHandler.isIncompatibleWidget( productId ) )
                    {
                        errorParams.put( "ERROR_CODE", "00000012" );
                    }
                    if ( errorParams.has( "ERROR_CODE" ) )
                    {
                        JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent( errorParams );
                        JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard( errorComponentDetails );
                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseData.toString() );
                        return null;
                    }
                    // invalid data from midtier - return the response json as it is
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseAPIJSON.toString() );
                    logger.log( Level.INFO, "Invalid API Response Data", apiResponseException );
                    return null;
                }

            }
            catch ( Exception apiException )
            {
                // Reached only when the inner catch itself throws. The exception is turned into a
                // message through the parent singleton, then wrapped as an HTML component.
                AtomicBoolean isI18NResolved = new AtomicBoolean( false );
                String errorMessage = DashboardAPI.getInstance().constructErrorMessage( apiException, isI18NResolved, productId );
                JSONObject componentErrorMessage = DashboardAPI.getComponentErrorMessage( errorMessage, rb );
                JSONObject data = new JSONObject();
                data.put( "MESSAGE", componentErrorMessage.getJSONObject( "DATA" ).getString( "COMPONENT_ERROR_MESSAGE" ) );
                JSONObject htmlComponent = FwDashboardHandler.getHTMLComponentForFwDashboard( data );
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, htmlComponent.toString() );
                logger.log( Level.INFO, "Unable to receive component response", apiException );
                return null;
            }

        }
        catch ( Exception e )
        {
            // Covers parsing, ownership and missing-key failures outside the API call. Only a log
            // line results, and this method writes nothing.
            logger.log( Level.INFO, "Unable to load Component", e );
        }
        return null;
    }

    /**
     * calls api to get all the widgets of the requested child product
     */
    public String getAllWidgets ( HttpServletRequest request, HttpServletResponse response ) throws JSONException, BaseStatusCode
    {
        try
        {
            Properties apiProperties = new Properties();
            JSONObject params = new JSONObject();
            // getAllWidgets has no layout ownership check; the domain is resolved the same way as
            // in loadLayout.
            AuthObject authObject = ( AuthObject ) request.getSession().getAttribute( "AUTH_OBJECT" );
            String domainName = authObject.getDomainName().equals( ADSDefaultAuthenticator.ADS_AUTHENTICATION ) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
            params.put( "domainName", domainName );
            JSONObject requestParams = new JSONObject( request.getParameter( "request" ) );
            Long productId = requestParams.optLong( "POINT_PRODUCT_ID" );
            String productTagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName( productId, true );
            JSONObject responseObject = new JSONObject();
            // These messages are fixed English strings, not resource-bundle lookups.
            if ( !CommonUtil.isProductIntegrated( productId ) )
            {
                responseObject.put( "COMPONENT_UNAVAILABLE", true );
                responseObject.put( "COMPONENT_ERROR_MESSAGE", "Product Not Integrated" );
            }
            else if ( !Boolean.parseBoolean( JumpToHandler.getTestConnectionData().getString( productTagName ) ) )
            {
                responseObject.put( "COMPONENT_UNAVAILABLE", true );
                responseObject.put( "COMPONENT_ERROR_MESSAGE", "Component Down" );
            }
            else
            {

                params.put( "REQUIRED_MODULES", FwDashboardHandler.getModulesForPointProduct( productId ) );
                params.put( "isFwDashboardRequest", true );
                params.put( "request", requestParams );
                apiProperties.setProperty( "isFwDashboardRequest", String.valueOf( true ) );
                // params is serialized to text at this point, so later changes to the params
                // object do not alter this property's text.
                apiProperties.setProperty( "params", String.valueOf( params ) );
                FwDashboardHandler.fwDashboardAdapter.customizeWidgetAdditionRequest( params, apiProperties ); // customizing request if any for fw products
                // The API result replaces responseObject. When it is empty or carries a non-empty
                // ERROR_CODE, the flags are added to that same object, so its other fields remain.
                responseObject = FwDashboardHandler.getAPIResponseJSON( productId, "GET_ALL_WIDGETS", apiProperties );
                if ( responseObject.isEmpty() || !responseObject.optString( "ERROR_CODE" ).isEmpty() )
                {
                    responseObject.put( "COMPONENT_UNAVAILABLE", true );
                    responseObject.put( "COMPONENT_ERROR_MESSAGE", "Widgets Temporarily Unavailable" );
                }
            }
            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseObject.toString() );
        }
        catch ( Exception e )
        {
            // Any failure, including the missing-"request" parse error, surfaces as status code
            // 4000 rather than as the declared JSONException.
            throw ( BaseStatusCode.getBaseStatusCode( 4000 ) );
        }
        return null;
    }

    /**
     * fetches list of components available in all the child products
     */
    public String getComponentsList ( HttpServletRequest request, HttpServletResponse response )
    {
        JSONArray componentsList = DashboardHandler.getProductsList( "GET_ALL_WIDGETS" );
        // The client receives one of two shapes: an object flagged NO_CHILD_PRODUCTS, or the bare
        // array of components.
        if ( componentsList.isEmpty() )
        {
            JSONObject responseObject = new JSONObject();
            responseObject.put( "NO_CHILD_PRODUCTS", true );
            responseObject.put( "COMPONENT_ERROR_MESSAGE", "No components available" );
            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseObject.toString() );
            return null;
        }
        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, componentsList.toString() );
        return null;
    }

    /**
     * gets the details of widget to be added and saves the details in database
     */
    public String addWidget ( HttpServletRequest request, HttpServletResponse response ) throws BaseStatusCode
    {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            JSONObject reqJsonObject = new JSONObject( request.getParameter( "request" ) );
            String layoutId = reqJsonObject.optString( "LAYOUT_ID" );
            // Ownership check as in loadComponent. On a mismatch only the text is written, and the
            // success JSON below is skipped.
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId( Long.parseLong( layoutId ) );
            if ( Long.parseLong( layoutId ) != loginLayoutId )
            {
                logger.log( Level.WARNING, "Hacking attempt - Dashboard Layout" );
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseText( response, "HACKING_ATTEMPT" );
                return null;
            }
            // The container is added before its durations, and both calls receive the same request
            // object.
            FwDashboardHandler.addContainerForPointProduct( reqJsonObject );
            FwDashboardHandler.setDurationsForPointProductContainer( reqJsonObject );
        }
        catch ( Exception e )
        {
            // Any failure, including an unparsable LAYOUT_ID, becomes status code 4001.
            throw ( BaseStatusCode.getBaseStatusCode( 4001 ) );
        }
        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseBuilder.getResponse() );
        return null;
    }

    /**
     * fetches the widget details of the requested child product's widget
     */
    public String getWidgetOptions ( HttpServletRequest request, HttpServletResponse response ) throws BaseStatusCode
    {
        try
        {
            // Long.valueOf throws when CONTAINER_ID is missing or not numeric, which becomes
            // status code 4002.
            Long containerID = Long.valueOf( request.getParameter( "CONTAINER_ID" ) );
            JSONObject containerOptions = WidgetOptions.getWidgetOptionsForComponentProduct( containerID );
            Long productId = containerOptions.optLong( "POINT_PRODUCT_ID" );
            String productTagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName( productId, true );
            // Availability problems only flag the options; the options are still returned to the
            // client.
            if ( !CommonUtil.isProductIntegrated( productId ) )
            {
                containerOptions.put( "COMPONENT_UNAVAILABLE", true );
                containerOptions.put( "COMPONENT_ERROR_MESSAGE", "Product Not Integrated" );
            }
            else if ( !Boolean.parseBoolean( JumpToHandler.getTestConnectionData().getString( productTagName ) ) )
            {
                containerOptions.put( "COMPONENT_UNAVAILABLE", true );
                containerOptions.put( "COMPONENT_ERROR_MESSAGE", "Component Down" );
            }
            String graphType = containerOptions.optString( "GRAPH_TYPE" );
            // IS_GRAPH lets the client tell chart widgets from other widget types using the stored
            // GRAPH_TYPE.
            containerOptions.put( "IS_GRAPH", DashboardWidgetTypes.isChartModule( graphType ) );
            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, containerOptions.toString() );
        }
        catch ( Exception e )
        {
            throw ( BaseStatusCode.getBaseStatusCode( 4002 ) );
        }
        return null;
    }

    /**
     * gets the details of edited widget and updates it in the database
     */
    public String updateEditedWidget ( HttpServletRequest request, HttpServletResponse response ) throws BaseStatusCode
    {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            JSONObject widgetParams = new JSONObject( request.getParameter( "request" ) );
            String layoutId = widgetParams.optString( "LAYOUT_ID" );
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId( Long.parseLong( layoutId ) );
            if ( Long.parseLong( layoutId ) != loginLayoutId )
            {
                logger.log( Level.WARNING, "Hacking attempt - Dashboard Layout" );
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseText( response, "HACKING_ATTEMPT" );
                return null;
            }
            FwDashboardHandler.updateEditedWidgetForPointProduct( widgetParams );
            // Durations are updated only when the request includes them; otherwise the stored
            // durations are left untouched.
            if ( widgetParams.has( "durations" ) )
            {
                FwDashboardHandler.updateDurationsForPointProductContainer( widgetParams );
            }
        }
        catch ( Exception e )
        {
            // Ownership and update failures that throw become status code 4003.
            throw ( BaseStatusCode.getBaseStatusCode( 4003 ) );
        }
        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseBuilder.getResponse() );
        return null;
    }

    /**
     * removes all containers related to the point product and its widget
     */
    public String deleteAllWidgetsRelatedToPointProduct ( HttpServletRequest request, HttpServletResponse response )
    {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            JSONObject params = new JSONObject( request.getParameter( "request" ) );
            String layoutId = params.optString( "LAYOUT_ID" );
            // loginLayoutId is a boxed Long, but comparing it with the primitive from parseLong
            // unboxes it, so the ids are compared by value.
            Long loginLayoutId = CustomizationHandler.getLoginUserLayoutId( Long.parseLong( layoutId ) );
            if ( Long.parseLong( layoutId ) != loginLayoutId )
            {
                logger.log( Level.WARNING, "Hacking attempt - Dashboard Layout" );
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseText( response, "HACKING_ATTEMPT" );
                return null;
            }
            Long pointProductId = params.optLong( "POINT_PRODUCT_ID" );
            FwDashboardHandler.deleteAllWidgetsRelatedToPointProduct( pointProductId );
        }
        catch ( Exception e )
        {
            logger.log( Level.INFO, "Unable to delete all the widgets", e );
        }
        // The catch only logs, so this success response is written whether or not the deletion
        // threw.
        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseBuilder.getResponse() );
        return null;
    }

    /**
     * loads header containers
     */
    @Override
    public String loadHeaderContainers ( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            // No dashboard check here; header containers always come from LayoutAPI.
            return layoutAPI.loadHeaderContainers( request, response );
        }
        catch ( Exception e )
        {
            logger.log( Level.INFO, "Exception while loading header containers", e );
        }
        return null;
    }

    /**
     * adds the backward tab that the user requested and sends the response
     */
    public String addInCompatibleTabToDashboard ( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            AuthObject authObject = ( AuthObject ) request.getSession().getAttribute( "AUTH_OBJECT" );
            String domainName = authObject.getDomainName().equals( ADSDefaultAuthenticator.ADS_AUTHENTICATION ) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
            // The userId from UserHandler overwrites any userId the client sent in params.
            JSONObject layoutParams = new JSONObject( request.getParameter( "params" ) );
            layoutParams.put( "layoutDomainName", domainName );
            layoutParams.put( "userId", UserHandler.getUserId() );
            JSONObject responseObject = FwDashboardHandler.addInCompatibleTab( layoutParams );
            // When the handler returns null, only a log line is written and the response body is
            // left empty.
            if ( responseObject != null )
            {
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseObject.toString() );
            }
            else
            {
                logger.info( "No response obtained from Child Product" );
            }
        }
        catch ( Exception e )
        {
            logger.log( Level.INFO, "Exception while adding backward tab", e );
        }
        return null;
    }

    /**
     * creates or updates a tab
     */
    public String addOrUpdateTab ( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            // RESPONSE_TYPE "JSON", in any case, selects a JSON body in both the demo and normal
            // replies; any other value, or none, selects plain text.
            String responseType = request.getParameter("RESPONSE_TYPE");
            // Demo mode rejects every tab change before any parameter is parsed.
            if ( CommonUtil.isDemo() ) //in demo check
            {
                if(responseType != null && responseType.equalsIgnoreCase("JSON")){
                    JSONObject responseObject = new JSONObject();
                    responseObject.put( "OPERATION_NOT_ALLOWED_DEMO", true );
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseObject.toString() );
                }else{
                    CommonUtil.setResponseText( response, "OPERATION_NOT_ALLOWED_DEMO" );
                }
                return null;
            }
            String tabId = request.getParameter( "TAB_ID" );
            String tabName = request.getParameter( "TAB_NAME" );
            // LAYOUT_ID is required; a missing or non-numeric value throws into the catch, and
            // nothing is written.
            long layoutId = Long.parseLong( request.getParameter( "LAYOUT_ID" ) );

            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId( layoutId );
            if ( layoutId == loginLayoutId )
            {
                String isCustomTab = request.getParameter( "IS_CUSTOM" );
                // A missing IS_CUSTOM counts as "true", so requests without it create a custom
                // tab.
                isCustomTab = (isCustomTab == null) ? "true" : isCustomTab;
                // A TAB_ID present in the request means update, and that same id is echoed back in
                // the response.
                if ( tabId != null ) //tab id is available - so update tab
                {
                    TabsHandler.updateTab( layoutId, Long.parseLong( tabId ), tabName );
                }
                else
                {
                    // parseBoolean treats any value other than "true" as false, so the template
                    // branch runs. That branch requires a numeric DASHBOARD_ID.
                    if(Boolean.parseBoolean( isCustomTab )) { //custom tab addition - so create custom tab
                        tabId = String.valueOf( TabsHandler.addTab( layoutId, tabName ) );
                    }
                    else {
                        tabId = String.valueOf(TabsHandler.addTemplateToTab(Long.valueOf( layoutId), tabName, Long.valueOf( request.getParameter("DASHBOARD_ID")), null, true));
                    }
                }
                // The tab id is sent as a string in both reply formats.
                if(responseType != null && responseType.equalsIgnoreCase("JSON")){
                    JSONObject responseObject = new JSONObject();
                    responseObject.put( "TAB_ID", tabId );
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON( response, responseObject.toString() );
                }else{
                    CommonUtil.setResponseText( response, tabId );
                }
            }
            else
            {
                // The layout-id mismatch reply, as in the other ownership checks; no tab is
                // touched.
                logger.log( Level.WARNING, "Hacking attempt - Dashboard Layout" );
                CommonUtil.setResponseText( response, "HACKING_ATTEMPT" );
            }
            return null;
        }
        catch ( Exception e )
        {
            // Logged at SEVERE with an empty message, and the method returns null without writing
            // a response.
            logger.log( Level.SEVERE, "", e );
            return null;
        }
    }
}
