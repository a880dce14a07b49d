/*
 * Checked exception that pairs a detail message and an optional cause with an APFErrorCode. The
 * error code decides how the exception is logged and which HTTP status the error response gets.
 * Constructors that take no code use INTERNAL_SERVER_ERROR.
 */
package com.calvodex.wsmfw.apf.common.exception;

import java.util.logging.Logger;

/**
 * Checked exception carrying an {@link APFErrorCode}.
 *
 */
public class APFException extends Exception implements APFExceptionHandler {
	private static final long serialVersionUID = 4354718337609297035L;

	private static final Logger LOGGER = Logger.getLogger(APFException.class.getName());

	/**
	 * The detail message
	 */
	String details;

	APFErrorCode errorCode;

	/**
	 * Separate from the cause that Throwable keeps. Only the constructors taking both an error
	 * code and a throwable set it. logException passes only this field, so exceptions built by
	 * other constructors log without a stack trace.
	 */
	Throwable cause;

	private String customErrorMessage;

	public APFException(String detailMessage) {
		this(APFErrorCode.INTERNAL_SERVER_ERROR, detailMessage);
	}

	public APFException(Throwable cause) {
		this(APFErrorCode.INTERNAL_SERVER_ERROR, cause);
	}

	public APFException(APFErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public APFException(APFErrorCode errorCode, String detailMessage) {
		super(detailMessage);
		this.errorCode = errorCode;
		this.details = detailMessage;
	}

	public APFException(APFErrorCode errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
		this.cause = cause;
	}

	public APFException(String details, Throwable cause) {
		super(details, cause);
		this.details = details;
		this.errorCode = APFErrorCode.INTERNAL_SERVER_ERROR;
	}

	public APFException(String details, APFErrorCode errorCode) {
		super(details);
		this.details = details;
		this.errorCode = errorCode;
	}

	public APFException(String details, APFErrorCode errorCode, Throwable cause) {
		super(details, cause);
		this.details = details;
		this.errorCode = errorCode;
		this.cause = cause;
	}

	@Override
	public APFErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public void logException() {
		LOGGER.log(errorCode.getLogLevel(), errorCode.getMessage(), cause);
	}

	/**
	 * Returns details, which is null for constructors that take no message. For example, new
	 * APFException(ioException).getMessage() is null rather than the cause's text.
	 */
	@Override
	public String getMessage() {
		return details;
	}

	/**
	 * Returns this, so the message can be set in the same expression that creates or throws the
	 * exception.
	 */
	public APFException setCustomErrorMessage(String customErrorMessage) {
		this.customErrorMessage = customErrorMessage;
		return this;
	}

	public String getCustomErrorMessage() {
		return customErrorMessage;
	}
}
