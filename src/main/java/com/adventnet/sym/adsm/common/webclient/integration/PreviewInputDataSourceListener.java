/*
 * Defines a thread that subclasses run, exposing whether processing completed and whether
 * connecting failed.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

public abstract class PreviewInputDataSourceListener extends Thread {
	public abstract boolean getProcessCompletionStatus();

	public abstract boolean getConnectionFailureStatus();
}
