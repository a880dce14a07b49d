/*
 * Sends mail on its own thread: run splits the comma-separated TO_ADDRESSES in mailProps and
 * passes each address, with serverProps, to MailAction.sendMail; a failure for one address is
 * logged and the rest are still sent.
 */
package com.calvodex.ads.fw.mail;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailThread extends Thread {
	private static Logger out = Logger.getLogger("ADSLogger");
	private JSONObject mailProps = null;
	private  JSONObject serverProps = null;

	public MailThread(JSONObject mailProps,JSONObject serverProps){
		this.mailProps = mailProps;
		this.serverProps = serverProps;
	}
	
	public void run()
	{
		try
		{
			String toAddress = mailProps.optString("TO_ADDRESSES",null);
			
			if(toAddress!=null){
				// send a separate mail to each recipient
				String to[] = toAddress.split(",");
				for(int i=0 ;i < to.length; i++)
				{
					try
					{
						// mailProps is overwritten in place, so after run it holds only the last
						// address.
						mailProps.put("TO_ADDRESSES", to[i]);
						MailAction.sendMail(mailProps,serverProps);
					}
					catch (Exception e)
					{
						out.log(Level.INFO," ", e);
					}
				}
			}
		} 
		catch (Exception e)
		{
			out.log(Level.INFO," ", e);
		}
	}
}
