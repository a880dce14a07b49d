/*
 * Serves the footer promotion to the browser through a lazily created singleton whose handler
 * methods write their own responses and return null. getFooterPromotion asks PromotionHandler for
 * a promotion and stores its local image name in the session under IMAGE_URL. getPromotionImage
 * later reads that same attribute, so it only finds an image after getFooterPromotion has run in
 * the same session. updatePromotionViewStatus sets FOOTER_PROMOTION_CLOSED, after which
 * getFooterPromotion replies with an empty JSON object for the rest of the session.
 */
package com.calvodex.ads.fw.promotion;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PromotionAPI implements PromotionConstants{

	private static Logger logger=Logger.getLogger("ADSLogger");
	/**
	 * Volatile is needed for the double-checked locking below, so a thread that skips the lock
	 * still sees a fully constructed instance.
	 */
	private static volatile PromotionAPI instance=null;

	// Private constructor to prevent instantiation
	private PromotionAPI()
	{
		//nothing to initialize
	}

	// Thread safe Singleton for PromotionAPI
	public static PromotionAPI getInstance()
	{
		if(instance==null)
		{
			synchronized(PromotionAPI.class)
			{
				// The second check stops two threads that both passed the first check from each
				// creating an instance.
				if(instance==null)
				{
					instance=new PromotionAPI();
				}	
			}
		}
		return instance;
	}

	public String getFooterPromotion(HttpServletRequest request,HttpServletResponse response)
	{
		Boolean isPromotionClosed= (Boolean) request.getSession().getAttribute("FOOTER_PROMOTION_CLOSED");
		JSONObject responseJSON = new JSONObject();
		// A null attribute means the user has not closed the promotion in this session.
		if( isPromotionClosed == null || !isPromotionClosed){

			Long userId = AuthUtil.getUserCredential().getUserId();
			String country=request.getParameter("Country");

			JSONObject footerPromotion=null;
			// The value must start with a letter and may then hold letters, whitespace, hyphens,
			// parentheses, dots and slashes. For example, "United States" passes, while "US1"
			// fails and the lookup runs without a country value.
			if(country!=null && Pattern.matches("^[a-zA-Z][a-zA-Z\\s\\-\\(\\)\\.\\/]*$", country))
			{
				footerPromotion =PromotionHandler.getFooterPromotion(userId, request.getParameter("Country"));
			}
			else{
				footerPromotion =PromotionHandler.getFooterPromotion(userId, null);
			}

			try{
				// If no promotion was found, the reply stays an empty JSON object.
				if(footerPromotion !=null && footerPromotion.has("IMAGE_URL")){
					request.getSession().setAttribute("IMAGE_URL", footerPromotion.optString("IMAGE_URL", null));
					responseJSON = footerPromotion;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		CommonUtil.setResponseJSON(response, responseJSON.toString());
		return null;
	}

	public String updatePromotionViewStatus(HttpServletRequest request,HttpServletResponse response)
	{
		String promotionId = request.getParameter("promotionId");
		// A missing or non-numeric statusFlag throws NumberFormatException here, because nothing
		// in this method catches it.
		Long statusFlag =Long.parseLong(request.getParameter("statusFlag"));

		Long userId = AuthUtil.getUserCredential().getUserId();
		// A reminder only hides the promotion for this session and writes no audit row. Any other
		// status also records an audit row, which permanently excludes the promotion for viewed or
		// closed statuses.
		if(statusFlag == STATUS_REMIND)
		{
			request.getSession().setAttribute("FOOTER_PROMOTION_CLOSED", true);
		}
		else
		{
			if(statusFlag==STATUS_VIEWED)
			{
				PromotionHandler.updateFooterViewCount(promotionId);
			}
			request.getSession().setAttribute("FOOTER_PROMOTION_CLOSED", true);
			PromotionHandler.addPromotionAudit(userId,promotionId,statusFlag);
		}
		return null;
	}

	public String getPromotionImage(HttpServletRequest request,HttpServletResponse response)
	{
		try{
			String imageURL =	(String) request.getSession().getAttribute("IMAGE_URL");
			try{
				// The type is guessed from the file name's extension. If it fails, the exception
				// is logged and the bytes are still written.
				String mimetype = URLConnection.guessContentTypeFromName(imageURL);
				response.setContentType(mimetype);
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,"Exception while identifying contentType of promotion image ",ex);
			}
			IOUtils.write(PromotionHandler.getPromotionImage(imageURL),response.getOutputStream());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;

	}

}
