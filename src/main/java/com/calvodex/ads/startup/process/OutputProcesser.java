/*
 * Callbacks for process output lines, error lines and completion signals.
 */
package com.calvodex.ads.startup.process;

public interface OutputProcesser
{
	public boolean processOutput(String op);
	public boolean processError(String op);
	public void terminated();
	public void endStringReached();
}
