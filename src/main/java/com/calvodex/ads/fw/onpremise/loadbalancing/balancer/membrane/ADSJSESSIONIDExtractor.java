/*
 * Reads the balancer's sticky-session key from the request's Cookie header, looking for a cookie
 * whose name comes from cluster config, with a product-tagged default.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.balancer.membrane;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.interceptor.balancer.JSESSIONIDExtractor;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADSJSESSIONIDExtractor extends JSESSIONIDExtractor {

	private static Logger log = Logger.getLogger("LBLogger");
	private String stickyCookieName = ClusterUtil.getClusterParam("BALANCER_STICKY_COOKIE_NAME", "ADSLBCOOKIE_"+CommonUtil.getProductTagName());
	/**
	 * The leading ".*" lets lookingAt find the name anywhere in the header, taking the last
	 * occurrence if repeated. The value runs to the next semicolon.
	 */
	private Pattern pattern = Pattern.compile(".*"+stickyCookieName+"\\s*=([^;]*)");

	public ADSJSESSIONIDExtractor() {
		super();
	}

	@Override
	public String getSessionId(Message msg) {
		String cookie = msg.getHeader().getFirstValue("Cookie");
		if (cookie == null) {
			log.log(Level.INFO, "no cookie set" );
			return null;
		}
		Matcher m = pattern.matcher(cookie);
		// An unmatched header gives null, the same as a missing one.
		if (!m.lookingAt()) {
			return null;
		}
		log.log(Level.INFO, "JSESSION cookie found: {0}", m.group(1).trim());
		// For "a=1; N = n2 ;b" the group is " n2 ", returned as "n2".
		return m.group(1).trim();
	}
	
	public String getStickyCookieName()
	{
		return stickyCookieName;
	}
}
