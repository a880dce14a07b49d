package com.calvodex.ads.fw.platform.common.zapp.widget.error;

import com.calvodex.ads.fw.common.exception.ADSErrorInterface;
import com.calvodex.ads.fw.common.exception.ADSException;

public class PlatformException extends ADSException {

	private static final long serialVersionUID = 1L;

	public PlatformException(ADSErrorInterface adsError, String detailMessage) {
		super(adsError, detailMessage);
	}

	/**
	 * Used to wrap an IOException on the hosted widget files with SIGMA_ACTION_FAILURE.
	 */
	public PlatformException(ADSErrorInterface adsError, Throwable cause) {
		super(adsError, cause);
	}
}
