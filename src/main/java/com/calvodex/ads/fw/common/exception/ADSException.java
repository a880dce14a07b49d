/*
 * Wraps an ADSErrorInterface in an unchecked exception, with an optional detail message and a list
 * of field-level causes. When no error object is given, the String constructors fall back to
 * ADSInternalError.INTERNAL_ERROR. logException writes the exception at the level chosen by its
 * error object.
 */
package com.calvodex.ads.fw.common.exception;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ADSException extends RuntimeException{

	private static final long serialVersionUID = -1L;
	private static Logger adsLogger = Logger.getLogger("ADSLogger");
	
	private ADSErrorInterface adsError;
	private String detailMessage;
	private List<ADSErrorCause> causes;
		
	/**
	 * Calls super() with no arguments, so getMessage() returns null and no detail message is set.
	 */
	public ADSException(ADSErrorInterface adsError) {
		this.adsError = adsError;
	}

	public ADSException(String detailMessage) {
		this(ADSInternalError.INTERNAL_ERROR, detailMessage);
	}

	public ADSException(String detailMessage, Throwable cause) {
		this(ADSInternalError.INTERNAL_ERROR, detailMessage, cause);
	}
	
	public ADSException(ADSErrorInterface adsError, String detailMessage) {
		super(detailMessage);
		this.adsError = adsError;
		this.detailMessage = detailMessage;
	}
	
	public ADSException(ADSErrorInterface adsError, String detailMessage, ADSErrorCause cause) {
		super(detailMessage);
		this.adsError = adsError;
		this.detailMessage = detailMessage;
		// The single cause is held in an immutable one-element list, so callers cannot add to it.
		causes = Collections.singletonList(cause);
	}
	
	public ADSException(ADSErrorInterface adsError, String detailMessage, List<ADSErrorCause> causes) {
		super(detailMessage);
		this.adsError = adsError;
		this.detailMessage = detailMessage;
		this.causes = causes;
	}
	
	/**
	 * getMessage() here comes from the cause's toString() while detailMessage stays null.
	 */
	public ADSException(ADSErrorInterface adsError, Throwable cause) {
		super(cause);
		this.adsError = adsError;
	}
	
	public ADSException(ADSErrorInterface adsError, String detailMessage, Throwable cause) {
		super(detailMessage, cause);
		this.adsError = adsError;
		this.detailMessage = detailMessage;
	}

	public void logException() {
		logException(adsLogger);
	}

	public void logException(Logger logger) {
		// The level comes from the error object, so the same exception logs at INFO or SEVERE
		// depending on that object. A null adsError would fail here.
		logger.log(adsError.getLoggingLevel(), this.getMessage(), this);
	}
	
	public ADSErrorInterface getErrorObj() {
		return this.adsError;
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	/**
	 * Returns null unless a constructor that takes causes was used.
	 */
	public List<ADSErrorCause> getCauses() {
		return causes;
	}

}
