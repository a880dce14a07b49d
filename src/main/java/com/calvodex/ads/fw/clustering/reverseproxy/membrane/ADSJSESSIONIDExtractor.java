/*
 * Pulls the sticky-session id out of the request's first Cookie header using the configured cookie
 * name. It also supplies the name and secure flag the interceptor uses when it issues that cookie.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.interceptor.balancer.JSESSIONIDExtractor;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADSJSESSIONIDExtractor extends JSESSIONIDExtractor {

    private static Logger log = Logger.getLogger("LBLogger");

    private Pattern pattern;
    
    private String stickyCookieName;
    
    private Boolean isSecureCookieEnabled;
    
    public ADSJSESSIONIDExtractor() {
    }
    
    /**
     * The pattern allows spaces before "=" and captures up to the next ";". Because the leading
     * ".*" is greedy, the last occurrence of the name wins.
     */
    public ADSJSESSIONIDExtractor(String stickyCookieName, boolean isSecureCookieEnabled) {
        this.stickyCookieName = stickyCookieName;
        this.pattern = Pattern.compile(".*" + this.stickyCookieName + "\\s*=([^;]*)");
        this.isSecureCookieEnabled = isSecureCookieEnabled;
        
    }
    
    @Override
    public String getSessionId(Message msg){
        
        String cookie  = msg.getHeader().getFirstValue("Cookie");
        if(cookie == null){
            log.log(Level.FINE,"no cookie set");
            return null;
        }
        
        // lookingAt anchors at the start, but ".*" lets the name sit anywhere. For example, "a=1;
        // NAME = xyz; b=2" captures " xyz", which is trimmed to "xyz".
        Matcher m = pattern.matcher(cookie);
        if(!m.lookingAt())
            return null;
        log.log(Level.FINE,"JSESSION cookie found: {0}", m.group(1).trim());
        return m.group(1).trim();
    }
    
    /**
     * Defaults to "" when no cookie name was given.
     */
    public String getStickyCookieName(){
        return stickyCookieName != null ? stickyCookieName : "";
    }
    
    /**
     * Defaults to false when the flag was never set.
     */
    public boolean isSecureCookieEnabled(){
        return isSecureCookieEnabled != null ? isSecureCookieEnabled : false;
    }

    
}
