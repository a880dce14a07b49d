/*
 * Sends a bulk mail in the background as separate mails, one per comma-separated recipient, each
 * through MailAction.sendMail.
 */
package com.calvodex.ads.fw.mail;

import org.json.JSONObject;

public class MailThread extends Thread
{
	private JSONObject mailProps = null;
	private JSONObject serverProps = null;
	
	public MailThread(JSONObject mailProps,JSONObject serverProps)
	{
		this.mailProps = mailProps;
		this.serverProps = serverProps;
	}
	
	public void run()
	{
		try
		{
			String toAddress = mailProps.getString("TO_ADDRESSES");
			if(toAddress != null)
			{
				String to[] = toAddress.split(",");
				for (int i = 0; i < to.length ; i++) {
					try
					{
						// TO_ADDRESSES in the caller's shared mailProps object is overwritten for
						// each recipient. A failure for one recipient is printed and the rest are
						// still sent.
						mailProps.put("TO_ADDRESSES",to[i]);
						MailAction.sendMail(mailProps,serverProps);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
