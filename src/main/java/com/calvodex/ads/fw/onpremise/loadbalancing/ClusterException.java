/*
 * Exception for cluster operations whose message is a resource-bundle key, translated when the
 * localized message is asked for.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterException extends Exception {
	
	private static ADSResourceBundle adsResourceBundle;	// bundle used to translate the message key

	public ClusterException(String msg) {
		super(msg);								 
	}
	public ClusterException(String msg, Exception e) {
		super(msg, e);
	}

	@Override
	public String getLocalizedMessage() {
		// The bundle is fetched once and cached for all instances; a failed fetch is logged and
		// tried again on the next call.
		if (adsResourceBundle == null) {
			try {
				adsResourceBundle = I18N.getInstance().getBundle();
			}
			catch (Exception e) {
				Logger.getLogger("ADSLogger").log(Level.INFO, "", e);
			}
		}
		return adsResourceBundle.getString(getMessage());
	}
}
