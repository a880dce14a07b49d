/*
 * Relays a browser request to another integrated product and writes the reply back. execute checks
 * the session, copies every request parameter into a Properties set (url, isResource and isAction
 * as URL-encoded text, all others Base64-encoded), lets customiseReqParams adjust it, and fetches
 * the reply through RestAPI under the GET_URI_RESPONSE operation. The reply headers and flags then
 * pick the output: a file download, a resource or page body, or an action result that may become a
 * 307 redirect. The static suffix-to-content-type map is shared by the session check and the
 * content-type choice. execute returns null on every path, and a 401 found in an exception message
 * is passed on to the client as 401.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class URIRouteAPI {
    private static Logger out= Logger.getLogger("ADSLogger");
    /**
     * Lazily created shared instance; volatile so the double-checked locking in getInstance
     * publishes a fully built object.
     */
    private static volatile URIRouteAPI instance = null;

    /**
     * Protected so subclasses can override customiseReqParams; getInstance itself always builds a
     * plain URIRouteAPI.
     */
    protected URIRouteAPI() { }

    public static URIRouteAPI getInstance() {
        if (instance == null) {
            synchronized (URIRouteAPI.class) {
                if (instance == null) { instance = new URIRouteAPI(); }
            }
        }
        return instance;
    }

    /**
     * Maps a URL suffix to the content type sent for it; its keys also decide which URLs count as
     * resources that may load without a signed-in user.
     */
    private static JSONObject resourceContentTypeMap = new JSONObject();
    static {
        // JSONObject.put declares a checked exception, so a failure is only logged and leaves the
        // map partly filled.
        try {
            resourceContentTypeMap.put("png","image/png;charset=UTF-8");
            resourceContentTypeMap.put("gif","image/gif;charset=UTF-8");
            resourceContentTypeMap.put("jpg","image/jpg;charset=UTF-8");
            resourceContentTypeMap.put("css","text/css");
            // Unlike the other keys this one keeps its dot, so only a suffix of the form .js
            // matches.
            resourceContentTypeMap.put(".js","text/javascript;charset=UTF-8");
            resourceContentTypeMap.put("woff","font/woff;charset=UTF-8");
            resourceContentTypeMap.put("ttf","font/ttf;charset=UTF-8");
            resourceContentTypeMap.put("eot","font/eot;charset=UTF-8");
        }catch (Exception e){
            out.log(Level.INFO, "", e);
        }
    }

    private static boolean isResourceURL(String requestURL) {
        // Drops any query, fragment or path parameter before the suffix test: "/ui/logo.png?v=2"
        // becomes "/ui/logo.png", which ends with the png key and so counts as a resource.
        String path = requestURL.split("[?#;]", 2)[0];
        Iterator keys = resourceContentTypeMap.keys();
        while (keys.hasNext()) {
            if (path.endsWith((String) keys.next())) { return true; }
        }
        return false;
    }

	public String execute( HttpServletRequest request , HttpServletResponse response ) {

        try{
            // The url parameter names the target path when present; otherwise this request's own
            // URI is forwarded.
            String requestURL= request.getParameter("url")!=null?request.getParameter("url"):request.getRequestURI();
            String locale= I18NUtil.getLocale( request ).toString();
            // A missing or non-numeric productId throws here and ends in the outer catch, so
            // nothing is written.
            Long productId = Long.parseLong( request.getParameter( "productId" ) );
            boolean isResource = Boolean.parseBoolean( request.getParameter( "isResource" ) );
            // Only a request flagged isResource whose path ends in a known suffix may pass without
            // a user principal; any other anonymous request gets the text "session expired".
            if ((!isResource || !isResourceURL(requestURL)) && request.getUserPrincipal()==null){
                response.setContentType("text/html");
                response.getWriter().write("session expired");
                return null;
            }
            String reportType = request.getParameter( "reportType" );
            String fileFormat = request.getParameter( "FILE_FORMAT" );
            boolean isAction= Boolean.valueOf(request.getParameter( "isAction"));
            // FILE_FORMAT takes precedence over reportType; if either is set, the reply bytes are
            // later written unchanged.
            if( fileFormat != null ){
                 reportType = fileFormat;
            }
            Enumeration <String> reqParams =  request.getParameterNames();
            Properties params=new Properties();
            Integer readTimeout=null;
            while ( reqParams.hasMoreElements() ){
                String key = reqParams.nextElement();
                // These three control parameters are sent URL-encoded; every other parameter is
                // first URI-decoded and then Base64 URL-safe encoded from its UTF-8 bytes.
                if( key.equalsIgnoreCase("url") || key.equalsIgnoreCase("isResource") ||key.equalsIgnoreCase("isAction")) {
                    if(key.equalsIgnoreCase("url")){
                        // Strips the forwarding prefix and makes the path absolute:
                        // "/fw/forward/reports/list" becomes "/reports/list", and "reports/list"
                        // gains a leading slash.
                        String replaceURL=request.getParameter(key).replace("/fw/forward","");
                        params.put( key, URLEncoder.encode( replaceURL.startsWith("/")?replaceURL : "/"+replaceURL,"UTF-8"));
                    }else{
                        params.put( key, URLEncoder.encode( request.getParameter( key ),"UTF-8") );
                    }
                }else {
                    params.put( key, Base64.encodeBase64URLSafeString( StrUtil.decodeURIComponent(request.getParameter( key ) ).getBytes("UTF-8") ) );
                }
                // SET_READ_TIMEOUT is forwarded like any other parameter and is also parsed here;
                // a non-numeric value leaves readTimeout null.
                if(key.equals("SET_READ_TIMEOUT")){
                    try{
                        readTimeout=Integer.parseInt(request.getParameter(key));
                    }catch(Exception ex){
                        out.log(Level.INFO,"Exception while parsing readTimeout");
                    }
                }
            }
            // Put after the loop, so these two replace any request parameters of the same name.
            params.put( "locale",locale);
            params.put( "includeHeaders","true");

            RestAPI restAPI= new RestAPI(readTimeout);
            // Runs once all built-in parameters are set, so a subclass can add to or replace any
            // of them before the remote call.
            customiseReqParams(params,request);
            byte[] responseData = restAPI.getConnectionData( productId, "GET_URI_RESPONSE", params );

            JSONObject responseHeaders = restAPI.getResponseHeaders();
            // A content-disposition header marks a file, sent with the remote content type;
            // "inline; filename=r.pdf" becomes "attachment; filename=r.pdf" so the browser
            // downloads it.
            if(responseHeaders.has("content-disposition")){
                response.setHeader("content-type",responseHeaders.optString("content-type",null));
                String contentDisposition = responseHeaders.optString("content-disposition",null);
                if(contentDisposition.contains("inline;")){
                    contentDisposition = contentDisposition.replaceFirst("inline","attachment");
                }
                response.setHeader("content-disposition",contentDisposition);
                response.getOutputStream().write( responseData );
            } else if( !isAction ){
                Iterator iterator = resourceContentTypeMap.keys();
                while(iterator.hasNext()){
                    String resourceType=(String)iterator.next();
                    if(requestURL.contains(resourceType)){
                        response.setContentType( resourceContentTypeMap.optString(resourceType,null) );
                        response.setHeader( "Cache-Control" , "max-age=86400");
                        break;
                    }
                }
                // Report output is written as raw bytes; resource replies arrive Base64-encoded
                // and are decoded before writing.
                if( reportType != null ) {
                    response.getOutputStream().write( responseData );
                }else if(isResource ){
                	// Url patterns in js files should be replaced for forwarding feature to work in intg server.
                	String responseString = "";
                	if(requestURL.contains(".js")){
                		responseString = new String(Base64.decodeBase64( responseData ));
                		// FORWARD_URL_PATTERN is a comma-separated list of regexes; each match is
                		// replaced by "/fw/forward" plus the entry's text before its first pipe,
                		// with backslashes removed. For the entry "\/api|\/svc", both "/api" and
                		// "/svc" become "/fw/forward/api".
                		String forwardURLPattern = CommonUtil.getProductParamValue("FORWARD_URL_PATTERN");
                		if (forwardURLPattern!=null) {
                			String [] forwardURLsPattern = forwardURLPattern.split(",");
                			for (int i=0; i<forwardURLsPattern.length; i++) {
                				String appendString = forwardURLsPattern[i].split("\\|")[0];
                				responseString = responseString.replaceAll (forwardURLsPattern[i], "/fw/forward"+appendString.replace("\\", ""));
                			}
                		}
                		response.getOutputStream().write( responseString.getBytes("UTF-8") );
                	}else{
                		response.getOutputStream().write( Base64.decodeBase64( responseData ) );
                	}
                }else{
                    // Plain page replies use the remote content type, or text/plain when none came
                    // back, and are printed as UTF-8 text.
                    response.setContentType( responseHeaders.optString("content-type","text/plain") );
                    response.getWriter().println( new String( responseData, "UTF-8" ) );
                }
            } else {
                try{
                    // Action replies: a JSON object with hashChange becomes a 307 redirect to its
                    // redirectLocation, one with error is only logged and leaves the body empty,
                    // and anything else is echoed as text.
                    if(responseHeaders.has("content-type") && responseHeaders.optString("content-type").contains("json")){
                        String responseString=new String(responseData,"UTF-8");
                        if(responseString.startsWith("{")){
                            JSONObject resp=new JSONObject(responseString);
                            if(resp.has("hashChange")){
                                response.setStatus(307);
                                response.setHeader("Location",resp.optString("redirectLocation",null));
                                response.getOutputStream().write("redirecting...".getBytes());
                            }else if(resp.has("error")){
                                out.log(Level.INFO, " Request failed for URL : "+requestURL+"with error : "+resp.optString("error",null) );
                            }else{
                                response.getWriter().println( responseString );
                            }
                        }else{
                            response.getWriter().println( responseString );
                        }
                    }else{
                        CommonUtil.setResponseText( response , new String( responseData , "UTF-8" ) );
                    } 
                    return null;
                }catch (Exception e){
                    out.log(Level.INFO, "Exception while parsing response for url : "+requestURL);
                    // Rethrown so the outer handler still sees the message and can turn a 401 into
                    // a response status.
                    throw e;
                }
            }
        }catch( Exception e ) {
            String errorMessage = e.getMessage();
            // Only an exception message containing this exact text sends 401 to the client; every
            // other failure is just logged, leaving the response as written so far.
            if( errorMessage != null && errorMessage.contains("Server returned HTTP response code: 401") ) {
                try {
                    response.sendError( 401 );
                } catch(Exception e1 ) {
                    out.log(Level.INFO, "Exception in URIRouteAction:sendError()::"+e.getMessage());
                }
            }
            out.log(Level.INFO, "Exception in URIRouteAction:execute()::" + e.getMessage() );
        }
        return null;
    }

    /**
     * Receives the finished parameter set just before the remote call; this class leaves it
     * unchanged.
     */
    protected void customiseReqParams(Properties param,HttpServletRequest request) {
        // To be implemented by child class
    }

}
