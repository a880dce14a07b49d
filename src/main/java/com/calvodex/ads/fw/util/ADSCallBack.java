/*
 * Declares one no-argument, no-result method for an implementer to supply.
 */
package com.calvodex.ads.fw.util;

public interface ADSCallBack
{
	public void callBackMethod();
}
