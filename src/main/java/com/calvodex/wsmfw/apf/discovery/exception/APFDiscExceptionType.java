/*
 * Lists the discovery error kinds, each pairing a client error key with a default message;
 * APFDiscException copies the key, and copies the message when it gets none of its own.
 */
package com.calvodex.wsmfw.apf.discovery.exception;

public enum APFDiscExceptionType
{
	/**
	 * The type APFDiscException assigns whenever it is built without one.
	 */
	INTERNAL_SERVER_ERROR("apf.error.internal_server_error", "Internal Server Error"),
	REST_API_DATA_FETCH_ERROR("apf.discovery.error.rest_api_data_fetch_error", "Error occurred while fetching data from API"),
	DELTA_TOKEN_EXPIRED("apf.discovery.error.delta_token_expired", "Delta Token Expired, please re sync");

	private final String key;
	private final String message;

	APFDiscExceptionType(String key, String message)
	{
		this.key = key;
		this.message = message;
	}

	public String getKey()
	{
		return key;
	}

	public String getMessage()
	{
		return message;
	}

}
