/*
 * Looks up a URL by trying a fixed series of keys built from its parsed host, path and query, from
 * most to least specific, and stops at the first hit. isMalicious asks a yes/no checker, while
 * getValueForURL returns the first non-null result of a lookup function. Both methods use dirname
 * to climb the path.
 */
package com.calvodex.ads.fw.common.threat.data;

import com.calvodex.ads.fw.common.threat.util.Function;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ThreatAnalyticsURI
{
    /**
     * Gives the parent of a path, with backslashes turned into slashes; it throws
     * NullPointerException when there is no parent, which the callers use to stop climbing.
     */
    private static String dirname(final String path)
    {
        return new File(path).getParent().replace('\\', '/');
    }
    
    public static boolean isMalicious(final String urlValue, final Function<String, Boolean> checker)
    {
        URI uri;
        try
        {
            uri = new URI(urlValue);
        }
        catch (URISyntaxException e)
        {
            return false;
        }
        String hostname = uri.getHost();
        String path = uri.getPath();
        final String query = uri.getQuery();
        if (query != null && checker.apply(((hostname == null) ? path : (hostname + path)) + query))
        {
            return true;
        }
        if (checker.apply((hostname == null) ? path : (hostname + path)))
        {
            return true;
        }
        // Walk up to six parent directories; stops once the path has no parent
        for (int i = 6; i > 0; --i)
        {
            // A NullPointerException from dirname, or one thrown by the checker, ends the climb
            // and falls through to the host check.
            try
            {
                path = dirname(path);
                if (checker.apply((hostname == null) ? path : (hostname + path)))
                {
                    return true;
                }
                continue;
            }
            catch (NullPointerException ex) {}
            break;
        }
        return hostname != null && checker.apply(hostname);
    }
    
    /**
     * Uses the same key order as isMalicious; it returns null when the URL does not parse or when
     * no key yields a value.
     */
    public static <T> T getValueForURL(final String urlValue, final Function<String, T> value)
    {
        URI uri;
        try
        {
            uri = new URI(urlValue);
        }
        catch (URISyntaxException e)
        {
            return null;
        }
        String hostname = uri.getHost();
        String path = uri.getPath();
        final String query = uri.getQuery();
        T valueObj;
        if (query != null)
        {
            valueObj = value.apply(((hostname == null) ? path : (hostname + path)) + query);
            if (valueObj != null)
            {
                return valueObj;
            }
        }
        valueObj = value.apply((hostname == null) ? path : (hostname + path));
        if (valueObj != null)
        {
            return valueObj;
        }
        // Walk up to six parent directories; stops once the path has no parent
        for (int i = 6; i > 0; --i)
        {
            try
            {
                path = dirname(path);
                valueObj = value.apply((hostname == null) ? path : (hostname + path));
                if (valueObj != null)
                {
                    return valueObj;
                }
                continue;
            }
            catch (NullPointerException ex) {}
            break;
        }
        if (hostname == null)
        {
            return null;
        }
        return value.apply(hostname);
    }
}
