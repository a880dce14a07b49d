/*
 * Callback contract with three operations: report completion, accept one row of properties, and
 * return a list of OU names.
 */
package com.calvodex.ads.fw.common.ldap.ad;

import java.util.ArrayList;
import java.util.Properties;

public interface ADSADListener
{
	public boolean isCompleted();
	public void addRow(Properties props);
	public ArrayList<String> getOUToTriggerFullSync();
}
