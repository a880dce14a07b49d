/*
 * Returns a request dispatcher only when the URL, after normalization by SecurityUtil, starts with
 * an allowed context; otherwise it throws IllegalAccessException.
 */
package com.calvodex.ads.fw.common.security;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

public class WhiteListedRequestUtil {
	public RequestDispatcher getRequestDispatcher(HttpServletRequest request, String url, String allowedContext)
			throws IllegalAccessException {
		String normalizedURI = SecurityUtil.getNormalizedURI(url);
		if (allowedContext == null) {
			// A null context falls back to the CONTEXT value from the current product's details.
			allowedContext = CommonUtil.getADSProductDetails(CommonUtil.getProductName()).optString("CONTEXT");
		}
		if (normalizedURI.startsWith(allowedContext)) {
			return request.getRequestDispatcher(normalizedURI);
		}
		throw new IllegalAccessException();
	}

}
