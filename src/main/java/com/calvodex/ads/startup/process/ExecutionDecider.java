/*
 * Gate checked before a command runs; returning false skips that command.
 */
package com.calvodex.ads.startup.process;

import java.util.Properties;

public interface ExecutionDecider
{
	public boolean canExecute(Properties additionalParams);
}
