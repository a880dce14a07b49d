/*
 * Carries an ExtensionError or another ADSErrorInterface entry, optionally with a cause or a
 * detail message, by passing each constructor's arguments straight to ADSException.
 * CommonExtensionAPI reads the entry's code and title, and the detail message, to build the error
 * response.
 */
package com.calvodex.ads.fw.extensions.common.exception;

import com.calvodex.ads.fw.common.exception.ADSErrorInterface;
import com.calvodex.ads.fw.common.exception.ADSException;

public class ExtensionException extends ADSException {

	private static final long serialVersionUID = -1L;

	public ExtensionException(ADSErrorInterface adsError) {
		super(adsError);
	}

	public ExtensionException(ADSErrorInterface adsError, Throwable throwable) {
		super(adsError, throwable);
	}

	public ExtensionException(String message) {
		super(message);
	}

	public ExtensionException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public ExtensionException( ADSErrorInterface errorInterface, String detailMessage ) {
		super(errorInterface, detailMessage);
	}

}
