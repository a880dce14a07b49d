package com.calvodex.ads.fw.common.adsync;

/**
 * Base of the callbacks a directory sync hands fetched objects to; the on-premise sync
 * callbacks extend it.
 */
public interface ADSyncCallbackInterface
{
	/** Receives one fetched object: its attribute names mapped to their values. */
	void addRow(java.util.Properties prop);
}
