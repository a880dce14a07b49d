/*
 * Servlet filter that adds a Content Security Policy header only to requests whose URI contains
 * the layout JSP name, then passes every request along the chain. init must run first because it
 * creates the random generator that getNonce uses for a fresh per-request script nonce. The nonce
 * is also stored as a request attribute so the page can tag its scripts with it. Directives are
 * collected in insertion order and joined by constructCSPHeader.
 */
package com.adventnet.sym.adsm.security.webclient.filter;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;

public class ADMPCSPFilter implements Filter{
		
	private FilterConfig filterConfig = null;
	/**
	 * Created once in init and shared by all requests through getNonce.
	 */
	private SecureRandom secureRandom = null;
	private final static String ALLOWED_JSP = "LayoutWithStdMode.jsp";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		// Local switches that choose the header name and whether unsafe-eval is added; as set here
		// the policy is report-only and eval is not allowed.
		boolean isReportingMode = true;
		boolean allowEval = false;
		
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		String requestURI = request.getRequestURI();
		// Substring match, so any URI containing the JSP name gets the header, whatever comes
		// before or after it.
		if(requestURI.contains(ALLOWED_JSP)){
			LinkedHashMap<String, String> policyVsValue = new LinkedHashMap<String, String>();
			//In our case default-src is of type self
			String SELF = "'self'";
			policyVsValue.put("default-src",SELF);
			String scriptNonce = getNonce();
			// e.g. nonce abc gives the script-src value 'self' 'nonce-abc'.
			String scriptSrcValue = SELF + " 'nonce-" + scriptNonce + "'";
			if(allowEval){
				scriptSrcValue = scriptSrcValue + " 'unsafe-eval'";
			}
			policyVsValue.put("script-src", scriptSrcValue);
			policyVsValue.put("style-src", SELF + " 'unsafe-inline'");

			// Set before the chain runs so the JSP can emit the same nonce on its script tags;
			// otherwise the browser would report those scripts as violations.
			request.setAttribute("CSP_SCRIPT_NONCE", scriptNonce);
			//Construct the CSP Content which will be set in the response
			String cspHeader = constructCSPHeader(policyVsValue);
			if(isReportingMode){
				response.setHeader("Content-Security-Policy-Report-Only", cspHeader);
			}else{
				response.setHeader("Content-Security-Policy", cspHeader);
			}
		}
		filterChain.doFilter(request, response);
	}
	
	@Override
	public void destroy() {
	}
	
	/**
	 * Construct the CSP Header
	 * @param policyVsValue - policy name vs value, e.g. 'default-src' vs 'self'
	 * @return the header value
	 */
	private String constructCSPHeader(LinkedHashMap<String, String> policyVsValue){
		// Policies are separated by (;) with policy name and value separated by space
		StringBuilder builder = new StringBuilder();
		for(Map.Entry<String, String> e : policyVsValue.entrySet()){
			String policyName = e.getKey();
			String policyValue = e.getValue();
			// Each directive ends with a semicolon and a space, so the result is default-src
			// 'self'; script-src 'self' 'nonce-<nonce>'; style-src 'self' 'unsafe-inline'; with a
			// trailing space.
			builder.append(policyName).append(" ").append(policyValue).append(";").append(" ");
		}
		return builder.toString();
	}
	
	
	private String getNonce() throws ServletException {
		// A random int, possibly negative, is turned into decimal text and hashed with SHA-1; the
		// 20-byte digest hex-encodes to a 40-character lowercase nonce.
		String randomNum = Integer.toString(secureRandom.nextInt());
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new ServletException(e);
		}
		byte[] digest = sha.digest(randomNum.getBytes());
		return Hex.encodeHexString(digest);
	}
}
