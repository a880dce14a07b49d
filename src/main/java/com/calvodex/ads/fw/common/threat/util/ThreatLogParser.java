/*
 * Extracts time, UUID and threat source values from a log given either as a Map or as a
 * JSONObject. Source extraction scans Configuration's IP, URL-with-protocol and domain key lists
 * and collects ThreatSourceValue entries, each tagged with a feed type, into a HashSet. The
 * JSONObject variant keeps an IP only when it matches IP_ADDRESS and sends IP-shaped domain values
 * to the IP feed. The Map variant does neither.
 */
package com.calvodex.ads.fw.common.threat.util;

import com.calvodex.ads.fw.common.threat.Configuration;
import com.calvodex.ads.fw.common.threat.data.ThreatSourceValue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatLogParser {
    public static final Pattern IP_ADDRESS = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    /**
     * A missing key yields the text "null", since String.valueOf receives a null reference.
     */
    public static String getTimeFromLog(Map log) {
        return String.valueOf(log.get("TIME"));
    }

    public static String getUUIDFromLog(Map log) {
        return String.valueOf(log.get("UUID"));
    }

    /**
     * Unlike the Map version, JSONObject.get throws JSONException when the key is absent.
     */
    public static String getTimeFromLog(JSONObject log) throws JSONException {
        return String.valueOf(log.get("TIME"));
    }

    public static String getUUIDFromLog(JSONObject log) throws JSONException {
        return String.valueOf(log.get("UUID"));
    }

    /**
     * Get threat values from given log.
     * @param log Log to get threat values from.
     * @return Set of threat values found in the given raw log.
     */
    public static Set<ThreatSourceValue> getThreatSourcesFromLog(final Map log) {
        final HashSet<ThreatSourceValue> threatSourceValues = new HashSet<ThreatSourceValue>();

        for (String IP_KEY_NAME : Configuration.IP_KEYS) {
            if (log.containsKey(IP_KEY_NAME)) {
                String threatValue = log.get(IP_KEY_NAME).toString().trim();

                // A lone dash marks an empty field and is skipped; any other text is kept without
                // a format check.
                if(!"-".equals(threatValue)) {
                    threatSourceValues.add(new ThreatSourceValue(Configuration.ThreatFeedType.IP, threatValue));
                }
            }
        }

        for (String URL_KEY_NAME : Configuration.URL_KEYS) {
            for (String PROTOCOL_KEY_NAME : Configuration.PROTOCOL_KEYS) {
                if (log.containsKey(URL_KEY_NAME) && log.containsKey(PROTOCOL_KEY_NAME)) {
                    StringBuilder url = new StringBuilder(log.get(PROTOCOL_KEY_NAME).toString())
                            .append("://")
                            .append(log.get(URL_KEY_NAME).toString());

                    // URL_ARG is appended directly, with no separator added.
                    if (log.containsKey("URL_ARG")) {
                        String urlArg = log.get("URL_ARG").toString();
                        url.append(urlArg);
                    }

                    // Only the finished string is trimmed, so spaces between protocol, URL and
                    // argument remain.
                    threatSourceValues.add(new ThreatSourceValue(Configuration.ThreatFeedType.URL, url.toString().trim()));
                }
            }
        }

		for (String DOMAIN_KEY_NAME : Configuration.DOMAIN_KEYS) {
			if (log.containsKey(DOMAIN_KEY_NAME)) {
				// Domains are lowercased, so differently cased names produce the same value text.
				threatSourceValues.add(new ThreatSourceValue(Configuration.ThreatFeedType.DOMAIN, log.get(DOMAIN_KEY_NAME).toString().trim().toLowerCase()));
			}
		}

        return threatSourceValues;
    }

    /**
     * Get threat values from given log.
     * @param log Log to get threat values from.
     * @return Set of threat values found in the given raw log.
     */
    public static Set<ThreatSourceValue> getThreatSourcesFromLog(final JSONObject log) throws JSONException {
        final HashSet<ThreatSourceValue> threatSourceValues = new HashSet<ThreatSourceValue>();

        for (String IP_KEY_NAME : Configuration.IP_KEYS) {
            if (log.has(IP_KEY_NAME)) {
	            String threatValue = log.get(IP_KEY_NAME).toString().trim();
	            Matcher matcher = IP_ADDRESS.matcher(threatValue);

	            // A dash, or any text not shaped like four dot-separated digit groups, is dropped.
	            if(!"-".equals(threatValue) && matcher.find()) {
		            threatSourceValues.add(new ThreatSourceValue(Configuration.ThreatFeedType.IP, threatValue));
	            }
            }
        }

        for (String URL_KEY_NAME : Configuration.URL_KEYS) {
            for (String PROTOCOL_KEY_NAME : Configuration.PROTOCOL_KEYS) {
                if (log.has(URL_KEY_NAME) && log.has(PROTOCOL_KEY_NAME)) {
                    StringBuilder url = new StringBuilder(log.get(PROTOCOL_KEY_NAME).toString())
                            .append("://")
                            .append(log.get(URL_KEY_NAME).toString());

                    if (log.has("URL_ARG")) {
                        String urlArg = log.get("URL_ARG").toString();
                        url.append(urlArg);
                    }

                    threatSourceValues.add(new ThreatSourceValue(Configuration.ThreatFeedType.URL, url.toString().trim()));
                }
            }
        }

		for (String DOMAIN_KEY_NAME : Configuration.DOMAIN_KEYS) {
			if (log.has(DOMAIN_KEY_NAME)) {
				String threatValue = log.get(DOMAIN_KEY_NAME).toString().trim();
				Matcher matcher = IP_ADDRESS.matcher(threatValue);

				// Domain values that are plain IP addresses are reported as IP threats
				if (!matcher.find()) {
					// Only this DOMAIN branch lowercases; the IP branch below keeps the trimmed
					// text as it is.
					threatSourceValues.add(new ThreatSourceValue(Configuration.ThreatFeedType.DOMAIN, threatValue.trim().toLowerCase()));
				} else {
					threatSourceValues.add(new ThreatSourceValue(Configuration.ThreatFeedType.IP, threatValue));
				}
			}
		}

		return threatSourceValues;
    }
}
