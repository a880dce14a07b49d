/*
 * A static front for the java.util.logging logger named O365Logger. Exceptions go out at INFO with
 * their stack trace, and messages go out at INFO, FINE or FINEST, with params filled into
 * {0}-style placeholders by the formatter. Every method except exception(Exception) catches and
 * drops any exception raised while logging, so such a failure does not reach the caller.
 */
package com.calvodex.o365.server.common;

import java.util.logging.Level;

public class Logger
{
	/**
	 * The logger is looked up by name, so this instance and its handlers and levels are shared
	 * with any code that asks for O365Logger.
	 */
	public static final java.util.logging.Logger O365_LOGGER = java.util.logging.Logger.getLogger("O365Logger");

	/**
	 * Logs with an empty message at INFO, and it is the one method here without a try/catch around
	 * the call.
	 */
	public static void exception(Exception e)
	{
		O365_LOGGER.log(Level.INFO, "", e);
	}

	public static void exception(String msg, Exception e)
	{
		try
		{
			O365_LOGGER.log(Level.INFO, msg, e);
		}
		catch (Exception e1)
		{

		}
	}

	public static void info(String info)
	{
		try
		{
			O365_LOGGER.log(Level.INFO, info);
		}
		catch (Exception e)
		{

		}
	}

	public static void info(String info, Object... params)
	{
		try
		{
			O365_LOGGER.log(Level.INFO, info, params);
		}
		catch (Exception e)
		{

		}
	}

	public static void fine(String info)
	{
		try
		{
			O365_LOGGER.log(Level.FINE, info);
		}
		catch (Exception e)
		{

		}
	}

	public static void fine(String info, Object... params)
	{
		try
		{
			O365_LOGGER.log(Level.FINE, info, params);
		}
		catch (Exception e)
		{

		}
	}

	public static void finest(String info)
	{
		try
		{
			O365_LOGGER.log(Level.FINEST, info);
		}
		catch (Exception e)
		{

		}
	}

	public static void finest(String info, Object... params)
	{
		try
		{
			O365_LOGGER.log(Level.FINEST, info, params);
		}
		catch (Exception e)
		{

		}
	}
}
