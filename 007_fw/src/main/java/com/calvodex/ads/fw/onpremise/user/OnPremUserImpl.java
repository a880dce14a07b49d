/*
 * Supplies the current user's ids and locale for on-premise deployments. Both ids come from the
 * credential that AuthUtil returns. The locale uses a USER_LOCALE entry in the session's system
 * settings when there is one, and otherwise the request's own locale.
 */
package com.calvodex.ads.fw.onpremise.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.user.UserAdapter;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class OnPremUserImpl implements UserAdapter
{
	public Credential getUserCredential()
	{
		return AuthUtil.getUserCredential();
	}

	@Override
	public Long getUserId()
	{
		return getUserCredential().getUserId();
	}

	@Override
	public Long getLoginId()
	{
		return getUserCredential().getLoginId();
	}

	@Override
	public Locale getLocale(HttpServletRequest request) throws Exception 
	{
		Locale locale = request.getLocale();
		HttpSession session = request.getSession();
		// The settings object is put in the session elsewhere, and USER_LOCALE must hold a Locale
		// object because the value is cast, not parsed. When the attribute is absent, the locale
		// the browser sent is kept.
		JSONObject settings = (JSONObject)session.getAttribute("AAA_SYSTEM_SETTINGS");
		if( settings != null)
		{
			if(settings.has("USER_LOCALE"))
				locale = (Locale)settings.get("USER_LOCALE");
		}
		return locale;
	}

}
