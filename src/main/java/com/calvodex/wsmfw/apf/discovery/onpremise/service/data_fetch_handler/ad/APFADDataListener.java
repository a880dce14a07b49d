/*
 * Forwards native AD sync callbacks to discovery publishing: each row handed to addRow goes to the
 * APFDiscDataPublisher given at construction. APFADNativeDataFetchHandler creates one listener per
 * sync attempt and reads the publisher back to initialize, complete and clean it up around the
 * sync.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.data_fetch_handler.ad;

import com.calvodex.ads.fw.common.ldap.ad.ADSADListener;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFADDataListener implements ADSADListener
{
	private static final Logger LOGGER = Logger.getLogger(APFADDataListener.class.getName());
	private final APFDiscDataPublisher discDataPublisher;

	public APFADDataListener(APFDiscDataPublisher aplDiscDataPublisher)
	{
		this.discDataPublisher = aplDiscDataPublisher;
	}

	public void addRow(Properties prop)
	{
		try
		{
			// A publish failure is logged at INFO and not rethrown, so it does not propagate into
			// the native sync that called addRow.
			discDataPublisher.publishData(prop);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception occurred while publishing data " + prop, e);
		}
	}

	public boolean isCompleted()
	{
		return false;
	}

	public ArrayList<String> getOUToTriggerFullSync()
	{
		return null;
	}

	/**
	 * Package-private so the handler can drive the same publisher that receives the rows.
	 */
	APFDiscDataPublisher getDiscDataPublisher()
	{
		return this.discDataPublisher;
	}

}
