/*
 * Struts action that forwards a request to a product through RestAPI's GET_URI_RESPONSE API and
 * writes the returned bytes back to the caller. Request parameters are encoded into Properties;
 * RestAPI returns the body and the response headers. Those headers, the file type in the request
 * URL, reportType, isResource and the login state then decide how the bytes are written. Failures
 * end in a 401 when the upstream answered 401, otherwise in a 500.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.i18n.I18NUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class URIRouteAction extends Action
{
	private static Logger out = Logger.getLogger("ADSLogger");

	//resources with content type
	private static JSONObject resourceContentTypeMap = new JSONObject();
	/**
	 * Maps a report type to a download Content-Disposition naming a report file.
	 */
	private static JSONObject reportTypeHeaderMap = new JSONObject();

	static {
		try {
			resourceContentTypeMap.put("png", "image/png;charset=UTF-8");
			resourceContentTypeMap.put("gif", "image/gif;charset=UTF-8");
			resourceContentTypeMap.put("jpg", "image/jpg;charset=UTF-8");
			resourceContentTypeMap.put("css", "text/css");
			resourceContentTypeMap.put(".js", "text/javascript;charset=UTF-8");
			resourceContentTypeMap.put("woff", "font/woff;charset=UTF-8");
			resourceContentTypeMap.put("ttf", "font/ttf;charset=UTF-8");
			resourceContentTypeMap.put("eot", "font/eot;charset=UTF-8");
			resourceContentTypeMap.put("pdf", "application/pdf");
			resourceContentTypeMap.put("csv", "application/csv");
			resourceContentTypeMap.put("xls", "application/vnd.ms-excel");
		
			//Report Type with Header Map
			reportTypeHeaderMap.put("pdf", "attachment; filename=report.pdf");
			reportTypeHeaderMap.put("csv", "attachment; filename=report.csv");
			reportTypeHeaderMap.put("xls", "attachment; filename=report.xls");
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
	}
	/**
	 * Every path writes the response itself and returns null, so Struts forwards nowhere.
	 */
	public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
	{
		try {
			String requestURL = (request.getParameter("url") != null) ? request.getParameter("url") : request.getRequestURI();
			String locale = I18NUtil.getLocale(request).toString();
			// productId is required; a missing or non-numeric value throws and ends in a 500.
			Long productId = Long.parseLong(request.getParameter("productId"));
			String isResource = request.getParameter("isResource");
			String reportType = request.getParameter("reportType");
			String fileFormat = request.getParameter("FILE_FORMAT");
			if(fileFormat !=null) {reportType=fileFormat;}

			Enumeration<String> reqParams = request.getParameterNames();
			Properties params = new Properties();
			while(reqParams.hasMoreElements()){
				String key = reqParams.nextElement();
				// url and isResource are URL-encoded; every other value is encoded as its UTF-8
				// bytes in URL-safe Base64, so a=hi is sent as a=aGk.
				if(!key.equalsIgnoreCase("url") && !key.equalsIgnoreCase("isResource")) {
					params.put(key, Base64.encodeBase64URLSafeString(request.getParameter(key).getBytes("UTF-8")));
				}
				else {
					params.put(key, URLEncoder.encode(request.getParameter(key), "UTF-8"));
				}
			}
			// Put after the loop, so locale and includeHeaders override request parameters with
			// the same names.
			params.put("locale", locale);

			//response headers are needed for the content type and content disposition
			params.put("includeHeaders", "true");
			RestAPI restAPI = new RestAPI();
			byte[] responseData = restAPI.getConnectionData(productId, "GET_URI_RESPONSE", params);
			JSONObject responseHeaders = restAPI.getResponseHeaders();

			//set the content disposition from response
			if(responseHeaders.has("content-disposition")) {
				response.setHeader("content-type", responseHeaders.getString("content-type"));
				String contentDisposition = responseHeaders.getString("content-disposition");
				if(contentDisposition.contains("inline;")) {
					contentDisposition = contentDisposition.replaceFirst("inline", "attachment");
				}
				response.setHeader("content-disposition", contentDisposition);
				response.getOutputStream().write(responseData);
				return null;
			}
			// The first key found in requestURL sets the content type, and the JSONObject key
			// order decides which wins when several match; css and .js responses may be cached for
			// 86400 seconds, one day.
			for(Iterator iterator = resourceContentTypeMap.keys(); iterator.hasNext();) {
				String resourceType=(String)iterator.next();
				if(requestURL.contains(resourceType)) {
					response.setContentType(resourceContentTypeMap.getString(resourceType));
					if(resourceType.equals("css") || resourceType.equals(".js")) {
						response.setHeader("Cache-Control", "max-age=86400");
					}
					break;
				}
			}
			if(reportType!=null){
				response.getOutputStream().write(responseData);
				return null;
			}
			if(isResource != null && isResource.equalsIgnoreCase("true")){
				// Resource bodies arrive Base64-encoded and are decoded before writing; report
				// bodies above are written as received.
				response.getOutputStream().write(Base64.decodeBase64(responseData));	
				return null;
			}
			// Without a logged-in principal, the body is replaced by a plain "session expired"
			// page.
			if(request.getUserPrincipal() == null){
				response.setContentType("text/html");
				response.getWriter().write("session expired");	
				return null;
			}
			response.setContentType("text/plain");
			response.getWriter().println(new String(responseData, "UTF-8"));
			return null;
		}
		catch (Exception e) {
			String errorMessage = e.getMessage();
			// HttpURLConnection reports an upstream 401 as an IOException with this message text,
			// which is passed on to the caller as 401.
			if((errorMessage != null) && errorMessage.contains("Server returned HTTP response code: 401")) {
				try {
					response.sendError(401);
				}
				catch (Exception e2) {
					out.log(Level.INFO,"Exception in URIRouteAction:sendError()::"+e.getMessage());
				}
			}
			else {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				catch (Exception e2) {
					out.log(Level.INFO,"Exception in URIRouteAction:sendError()::"+e2.getMessage());
				}
			}
			out.log(Level.SEVERE,"Exception in URIRouteAction:execute()::"+e.getMessage(), e);
		}
		return null;
	}
}
