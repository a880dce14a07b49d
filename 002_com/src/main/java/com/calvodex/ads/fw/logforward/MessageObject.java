/*
 * Pairs one JSON log message with the profile names it should go to; the worker reads both after
 * taking it off the queue.
 */
package com.calvodex.ads.fw.logforward;

import java.util.List;

import org.json.JSONObject;

public class MessageObject {

	private JSONObject msg;
	private List<String> profiles;
	
	public MessageObject(JSONObject msg,List profiles)
	{
		this.msg=msg;
		this.profiles=profiles;
	}

	public List<String> getProfiles()
	{
		return profiles;
	}
	public JSONObject getMesssage()
	{
		return msg;
	}

	
}
