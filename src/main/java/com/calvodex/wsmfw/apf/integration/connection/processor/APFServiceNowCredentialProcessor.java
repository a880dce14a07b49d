package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;

import org.json.JSONObject;

/**
 * Turns an HTML error page in the response into an auth failure before normal result handling.
 */
public class APFServiceNowCredentialProcessor extends APFBasicCredentialProcessor
{
	public APFServiceNowCredentialProcessor(Row appAuthCredentialTypeRow)
	{
		super(appAuthCredentialTypeRow);
	}

	@Override
	public void postProcess(BaseCredential credential, JSONObject jsonObject, APFActionResult actionResult) throws Exception
	{
		String message = "";
		String result = actionResult.getResult().toString();
		// An HTML error page carries the failure reason in the <h1> of its body
		if (result.contains("<body>"))
		{
			// Takes the text between the first <body> and the last </body>; a response with <body>
			// but no </body> after it falls through to the parent's handling.
			int bodyStart = result.indexOf("<body>") + 6;
			int bodyEnd = result.lastIndexOf("</body>");
			if (bodyEnd >= bodyStart)
			{
				message = result.substring(bodyStart, bodyEnd);
				// Likewise a body with no <h1>...</h1> pair falls through.
				int headStart = message.indexOf("<h1>");
				int headEnd = message.lastIndexOf("</h1>");
				message = (headStart >= 0 && headEnd >= headStart + 4) ? message.substring(headStart + 4, headEnd) : "";
			}
		}
		if (!message.isEmpty())
		{
			APFAuthException authException = new APFAuthException();
			// The heading text is used as the key for the localized error message.
			authException.setErrorMessage(APFCommonUtil.getConstructedExceptionMessage(APFBaseCredentialProcessor.GenericCredentialErrorMessage.getI18nErrorMessageForKey(message), null));
			authException.throwAuthException();
		}
		else
		{
			// Responses without an HTML body go through the parent's usual handling.
			super.postProcess(credential, jsonObject, actionResult);
		}
	}
}
