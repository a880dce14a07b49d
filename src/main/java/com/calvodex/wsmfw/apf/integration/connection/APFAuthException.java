/*
 * Checked exception for authentication failures that can carry a JSON array of error codes
 * alongside its message.
 */
package com.calvodex.wsmfw.apf.integration.connection;

import org.json.JSONArray;

public class APFAuthException extends Exception {
	private JSONArray errorCodes = null;
	private String errorMessage = null;
	public APFAuthException(){}

	public APFAuthException(String errorMessage)
	{
		super(errorMessage);
	}

	public APFAuthException(String errorMessage,JSONArray errorCodes){
		this(errorMessage);
		setErrorCodes(errorCodes);
	}

	/**
	 * The constructors never fill errorMessage, so this returns the constructor message until
	 * setErrorMessage supplies an override.
	 */
	public String getMessage(){
		if(errorMessage != null){
			return errorMessage;
		}
		return super.getMessage();
	}

	public void throwAuthException() throws Exception
	{
		throw this;
	}

	public void setErrorCodes(JSONArray errorCodes)
	{
		this.errorCodes = errorCodes;
	}

	public JSONArray getErrorCodes()
	{
		return this.errorCodes;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return this.errorMessage;
	}
}
