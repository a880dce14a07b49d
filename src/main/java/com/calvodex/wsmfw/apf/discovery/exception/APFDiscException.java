/*
 * Carries a discovery failure together with an APFDiscExceptionType and a client error key.
 * Constructors that take a type copy its key, and when no message is given they also use its
 * message. Every other constructor falls back to INTERNAL_SERVER_ERROR. setCustomClientErrorKey
 * can then replace the key while the type stays, and it returns the exception so it can be chained
 * straight into a throw.
 */
package com.calvodex.wsmfw.apf.discovery.exception;

public class APFDiscException extends Exception
{
	private final APFDiscExceptionType exceptionType;
	/**
	 * Not final because setCustomClientErrorKey may overwrite the key taken from the type.
	 */
	private String clientErrorKey;

	public APFDiscException(com.calvodex.wsmfw.apf.discovery.exception.APFDiscExceptionType apfDiscExptnType, String message)
	{
		super(message);
		this.exceptionType = apfDiscExptnType;
		// A null type fails here with a NullPointerException from getKey.
		this.clientErrorKey = apfDiscExptnType.getKey();
	}

	public APFDiscException(com.calvodex.wsmfw.apf.discovery.exception.APFDiscExceptionType apfDiscExptnType)
	{
		super(apfDiscExptnType.getMessage());
		this.exceptionType = apfDiscExptnType;
		this.clientErrorKey = apfDiscExptnType.getKey();
	}

	public APFDiscException(String message)
	{
		super(message);
		this.exceptionType = APFDiscExceptionType.INTERNAL_SERVER_ERROR;
		this.clientErrorKey = APFDiscExceptionType.INTERNAL_SERVER_ERROR.getKey();
	}

	public APFDiscException(String message, Throwable throwable)
	{
		super(message, throwable);
		this.exceptionType = APFDiscExceptionType.INTERNAL_SERVER_ERROR;
		this.clientErrorKey = APFDiscExceptionType.INTERNAL_SERVER_ERROR.getKey();
	}

	public APFDiscException(Throwable throwable)
	{
		super(throwable);
		this.exceptionType = APFDiscExceptionType.INTERNAL_SERVER_ERROR;
		this.clientErrorKey = APFDiscExceptionType.INTERNAL_SERVER_ERROR.getKey();
	}

	/**
	 * Example: new APFDiscException(DELTA_TOKEN_EXPIRED).setCustomClientErrorKey(k) keeps
	 * DELTA_TOKEN_EXPIRED as the type but reports k as the client key.
	 */
	public APFDiscException setCustomClientErrorKey(String clientErrorKey)
	{
		this.clientErrorKey = clientErrorKey;
		return this;
	}

	public APFDiscExceptionType getExceptionType()
	{
		return exceptionType;
	}

	public String getClientErrorKey()
	{
		return this.clientErrorKey;
	}
}
