/*
 * Wraps one servlet request and response for a logged-in user and exposes the session, credential,
 * locale, time zone and response writing. The constructor requires a session that holds a
 * Credential. init then sets the locale and the user and login IDs, and the user's personalized
 * settings supply the time zone, so these getters are filled only once construction ends.
 * decryptRequestString turns a JSON array of byte values into a UTF-8 string.
 * resolveDefaultEncytdFields applies it in place to USERNAME, PASSWORD and any extra keys of a
 * JSON object.
 */
package com.calvodex.ads.fw.table.request.handler;

import com.adventnet.authentication.Credential;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.constants.ResponseType;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientRequestHandler
{
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private HttpSession session = null;

	private Long loginID = null;
	private Long userID = null;
	private Locale locale = null;
	private Credential credential = null;
	private TimeZone timeZone = null;
	/**
	 * Charset used both for the response writer and for building strings from the decoded bytes.
	 */
	private static String urlEncoding = "UTF-8";
	/**
	 * Keys that resolveDefaultEncytdFields processes before any keys the caller supplies.
	 */
	private static final String[] DEFAULT_ENCRYPTEDFIELDS =
	{ "USERNAME", "PASSWORD" };
	private static final Logger LOGGER = Logger.getLogger(ClientRequestHandler.class.getName());

	public ClientRequestHandler(HttpServletRequest req, HttpServletResponse response) throws ServletException
	{
		this.request = req;
		this.response = response;
		this.session = req.getSession();

		if (this.session == null)
		{
			LOGGER.info("Session value recived as null");

			throw new ServletException(BaseStatusCode.getBaseStatusCode(7426).resolveDisplayText(this.locale));
		}

		// A missing attribute, or one of another type, is rejected with a ServletException that
		// carries status 7426.
		Object credential = this.session.getAttribute("com.adventnet.authentication.Credential");
		if ((credential != null) && ((credential instanceof Credential)))
		{
			this.credential = ((Credential) credential);
		}
		else
		{
			LOGGER.info("Undefined Credentials");

			throw new ServletException(BaseStatusCode.getBaseStatusCode(7426).resolveDisplayText(this.locale));
		}

		// init must run after the credential is set because it reads the user and login IDs from
		// it, and the personalize lookup below needs that user ID.
		init();
		JSONObject userPersonalizeDetails = PersonalizeUtil.getDateTimeFormat(this.userID, this.request);
		try
		{
			// A missing TIME_ZONE_VALUE makes get throw, and the server's default zone is used
			// instead.
			this.timeZone = ((TimeZone) userPersonalizeDetails.get("TIME_ZONE_VALUE"));
		}
		catch (JSONException e)
		{
			this.timeZone = TimeZone.getDefault();
			e.printStackTrace();
		}
	}

	private void init() throws ServletException
	{
		try
		{
			// Falls back to the locale that the servlet container parsed from the request if
			// I18NUtil fails.
			this.locale = I18NUtil.getLocale(this.request);
		}
		catch (Exception e)
		{
			this.locale = this.request.getLocale();
		}

		this.userID = this.credential.getUserId();
		this.loginID = this.credential.getLoginId();
	}

	public HttpSession getSession()
	{
		return this.session;
	}

	public HttpServletRequest getRequest()
	{
		return this.request;
	}

	public Long getUserID()
	{
		return this.userID;
	}

	public Locale getLocale()
	{
		return this.locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public String getRequestParameter(String key)
	{
		return this.request.getParameter(key);
	}

	public Object getRequestAttribute(String key)
	{
		return this.request.getAttribute(key);
	}

	public Object getSessionAttribute(String key)
	{
		return this.session.getAttribute(key);
	}

	public void setSessionAttribute(String key, Object value)
	{
		this.session.setAttribute(key, value);
	}

	public Credential getCredential()
	{
		return this.credential;
	}

	public void setCredential(Credential credential)
	{
		this.credential = credential;
	}

	public void writeResponse(String responseString) throws IOException
	{
		// The encoding is set before getWriter is called, because the servlet API ignores a
		// charset set after the writer has been obtained.
		this.response.setCharacterEncoding(urlEncoding);
		PrintWriter printWriter = this.response.getWriter();
		printWriter.println(responseString);
	}

	public void setContentType(ResponseType type)
	{
		this.response.setContentType(type.getResponseType());
	}

	public ResponseType getContentType()
	{
		return ResponseType.get(this.response.getContentType());
	}

	public String decryptRequestParameter(String parameter)
	{
		String param = getRequestParameter(parameter);
		return decryptRequestString(param);
	}

	public String decryptRequestString(String parameter)
	{
		// Null and empty input come back unchanged, as does any input that fails to parse or
		// decode.
		if ((parameter != null) && (!parameter.isEmpty()))
		{
			try
			{
				// First element of the encoded array holds the decoded byte count
				JSONArray sArray = new JSONArray(parameter);
				int byteCount = sArray.getInt(0);
				// The count must be at least 0 and less than the array length, which leaves a slot
				// for the count itself; otherwise the outer catch logs and returns the input as it
				// was.
				if ((byteCount < 0) || (byteCount >= sArray.length()))
				{
					throw new IllegalArgumentException("Invalid byte count : " + byteCount);
				}
				byte[] barray = new byte[byteCount];
				try
				{
					int itr = 0;
					for (int index = 1; index < sArray.length(); index += itr)
					{
						barray[(itr++)] = ((byte) sArray.getInt(index));
					}
				}
				catch (Exception exp)
				{
					// A failure while filling the bytes is only printed, and the bytes gathered so
					// far are still turned into the string.
					exp.printStackTrace();
				}
				String encoding = urlEncoding;
				return new String(barray, encoding);
			}
			catch (Exception exp)
			{
				LOGGER.info("Exception in requested field decryption : " + exp.getMessage());
			}
			return parameter;
		}
		return parameter;
	}

	public void resolveDefaultEncytdFields(JSONObject json, String... others)
	{
		for (String key : DEFAULT_ENCRYPTEDFIELDS)
		{
			// isNull skips absent keys and JSON nulls, and values that fail to decode stay as they
			// were because decryptRequestString returns its input on error.
			if (!json.isNull(key))
			{
				try
				{
					json.put(key, decryptRequestString(json.getString(key)));
				}
				catch (Exception e)
				{
					LOGGER.info("Exception in default field decryption : " + e.getMessage());
				}
			}
		}
		// The varargs array is null only when a caller passes null explicitly; each extra key gets
		// the same in-place replacement.
		if (others != null)
		{
			for (String key : others)
			{
				if (!json.isNull(key))
				{
					try
					{
						json.put(key, decryptRequestString(json.getString(key)));
					}
					catch (Exception e)
					{
						LOGGER.info("Exception in default field decryption : " + e.getMessage());
					}
				}
			}
		}

		LOGGER.fine("Completed default field decryption");
	}

	public Long getLoginID()
	{
		return this.loginID;
	}

	public TimeZone getTimeZone()
	{
		return this.timeZone;
	}
}
