/*
 * Struts dispatch action for the dashboard: the default action forwards to the home page with the
 * integrated tab id, and the two load actions resolve a tab's product and relay a REST call to it.
 * Both load actions parse the "params" JSON, look up product details by tabId, send the params to
 * the product, and write its reply straight to the response. When the call fails,
 * constructErrorMessage turns the exception text into a display message for the unavailable page.
 * loadContainers also checks that the product is integrated and that its licensed component is
 * present; loadComponent does neither.
 */
package com.calvodex.ads.client.dashboard;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.server.dashboard.DashboardHandler;
import com.calvodex.ads.fw.license.LicenseHandler;

import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Loads dashboard tabs and components from integrated products through the REST API, falling back
 * to promotion or service-unavailable pages.
 */
public class DashboardAction extends DispatchAction {
    Logger log = Logger.getLogger("ADSLogger");
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
	    
	    // The home page receives the integrated tab id so it can request that tab's containers.
	    request.setAttribute( "tabId", DashboardHandler.getIntegratedTabId() );
		return mapping.findForward("homePage");
	}
	/**
	 * The "params" request parameter must be a JSON object with tabId; it is forwarded unchanged
	 * to the product.
	 */
	public ActionForward loadContainers(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)  {    
	    // forwardPage stays null on REST success and on any failure caught by the outer catch,
	    // such as a missing or malformed "params" value or a missing tabId.
	    String forwardPage = null;
        try
        {
            // A missing "params" parameter or text that is not JSON throws here, goes to the outer
            // catch, and returns a null forward.
            JSONObject layoutParams = new JSONObject( request.getParameter( "params" ) );
            Long tabId = layoutParams.getLong( "tabId" );
            JSONObject productDetails = DashboardHandler.getProductDetails( tabId );
            Long productId = productDetails.getLong( "PRODUCT_ID" );
            
            if( productDetails.getBoolean( "IS_PRODUCT_INTEGRATED" ) )
            {
                // The product receives the whole layout JSON as one string under the single key
                // "params".
                Properties params = new Properties();
                params.put("params",layoutParams.toString());
                
                boolean componentAvailable = false;
                String componentName = null;
                
                // A product name outside these four leaves componentAvailable false and
                // componentName null, so the unavailable page is shown.
                if( productDetails.getString( "PRODUCT_NAME" ).equals( "CalvoDex ADManager Plus" ) )
                {
                    componentName = "AD Management";
                    componentAvailable = LicenseHandler.isComponentPresent( "AD Management" );
                }
                else if( productDetails.getString( "PRODUCT_NAME" ).equals( "CalvoDex ADAudit Plus" ) )
                {
                    componentName = "AD Auditing";
                    componentAvailable = LicenseHandler.isComponentPresent( "AD Auditing" );
                }
                else if( productDetails.getString( "PRODUCT_NAME" ).equals( "CalvoDex ADSelfService Plus" ) )
                {
                    componentName = "Password SelfService";
                    componentAvailable = LicenseHandler.isComponentPresent( "Password SelfService" );
                }
                else if( productDetails.getString( "PRODUCT_NAME" ).equals( "CalvoDex Exchange Reporter Plus" ) )
                {
                    componentName = "Exchange Auditing";
                    componentAvailable = LicenseHandler.isComponentPresent( "Exchange Auditing" );
                }
                
                if( !componentAvailable )
                {
                    // For an unrecognized product name, COMPONENT_NAME is set to null.
                    request.setAttribute( "COMPONENT_NAME", componentName ); 
                    forwardPage = "serviceUnavilable";                       
                }
                else
                {
                    try 
                    {
                        RestAPI api = new RestAPI();
                        api.execute( productId, "LOAD_DASHBOARD_CONTAINERS", params );
                        // On success the REST response is written directly and forwardPage stays
                        // null, so findForward(null) is expected to yield no forward.
                        CommonUtil.setResponseText(response, api.getResponseText());
                    }
                    catch( Exception e )
                    {
                        // The exception message may hold the product's JSON error status, whose
                        // STATUS_MESSAGE is shown.
                        String errorMessage = constructErrorMessage( e.getMessage() );
                        request.setAttribute("errorMessage",errorMessage );
                        // requestedDomain falls back to an empty string when the layout params
                        // carry no domainName.
                        request.setAttribute( "requestedDomain", layoutParams.has( "domainName" ) ? layoutParams.getString( "domainName" ) : "" );
                        request.setAttribute( "requestedProduct", productDetails.getString( "PRODUCT_NAME" ) );
                        forwardPage = "serviceUnavilable";                       
                    }                                     
                }
            }
            else
            {
                // A product that is not integrated gets the promotion page, which receives the
                // full product details row.
                request.setAttribute("PRODUCT_DETAILS", productDetails );
                forwardPage = "promotion";    
            }                   
        } 
        catch (Exception e) 
        {
            // Only the stack trace is printed, so the caller gets whatever forward findForward
            // returns for a null name.
            e.printStackTrace();
        } 
		return mapping.findForward(forwardPage);
	}
	/**
	 * Same flow as loadContainers but skips the integration and license checks.
	 */
	public ActionForward loadComponent(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
	    String forwardPage = null;
        try 
        {            
            // Unlike loadContainers, a product that is not integrated or not licensed is still
            // called.
            JSONObject layoutParams = new JSONObject( request.getParameter("params") );
            Long tabId = layoutParams.getLong( "tabId" );
            JSONObject productDetails = DashboardHandler.getProductDetails( tabId );
            Long productId = productDetails.getLong( "PRODUCT_ID" );
            
            Properties params = new Properties();
            params.put("params",layoutParams.toString());                
        
            try 
            {
                RestAPI api = new RestAPI();
                api.execute( productId, "LOAD_DASHBOARD_COMPONENT", params );
                CommonUtil.setResponseText(response, api.getResponseText());
            }
            catch( Exception e )
            {
                // The unavailable page gets the same three attributes as in loadContainers, but
                // COMPONENT_NAME is not set.
                String errorMessage = constructErrorMessage( e.getMessage() );
                request.setAttribute("errorMessage",errorMessage );
                request.setAttribute( "requestedDomain", layoutParams.has( "domainName" ) ? layoutParams.getString( "domainName" ) : "" );
                request.setAttribute( "requestedProduct", productDetails.getString( "PRODUCT_NAME" ) );
                forwardPage = "serviceUnavilable";                       
            }  
        }
         catch (Exception e)
        {  
            e.printStackTrace();
        }
        // As in loadContainers, a successful call leaves forwardPage null because the reply has
        // already been written.
        return mapping.findForward(forwardPage);
	}
	
	/**
	 * Returns STATUS_MESSAGE only when all three status keys are present; non-JSON text becomes a
	 * resource key, while JSON lacking them is returned unchanged.
	 */
	private String constructErrorMessage( String errorMessage )
    {        
        try
        {
            JSONObject responseObj = null;
            
            try
            {
                // For example, a message of {"ERROR_CODE":1,"STATUS_MESSAGE":"Domain
                // down","SEVERITY":2} parses here, and "Domain down" is returned.
                responseObj = new JSONObject( errorMessage );    
            }
            catch( Exception ex )
            {
                // Any text that cannot be parsed as a JSON object is replaced by this resource
                // key, so the product's raw text is not shown.
                errorMessage = "ads.restapi.error.service_unavailable";
                ex.printStackTrace();
            }
            
            if( responseObj != null  && responseObj.has( "ERROR_CODE" ) && 
                    responseObj.has( "STATUS_MESSAGE" ) && responseObj.has( "SEVERITY" ) )
            {
                errorMessage = responseObj.getString( "STATUS_MESSAGE" ); 
            }
        }
        catch( Exception ex )
        {
           // If reading STATUS_MESSAGE fails, errorMessage is returned as it stood before the
           // read.
           ex.printStackTrace(); 
        }
        return errorMessage;
    }

}
