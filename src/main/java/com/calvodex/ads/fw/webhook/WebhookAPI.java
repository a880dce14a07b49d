/*
 * Handles webhook template requests by reading a request parameter, passing it to WebhookUtil and
 * writing a JSON result to the response; each handler returns null. Save parses the webhookDetails
 * JSON, sets ID to -1 and adds the current user's id before saving. Update and delete send an
 * empty JSON object on success and add an eSTATUS message key when WebhookUtil reports failure.
 * One shared instance is obtained through getInstance.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WebhookAPI {

	protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
	
	 /**
	  * The field is volatile so that other threads reading it in getInstance see a fully built
	  * instance.
	  */
	 private static volatile WebhookAPI instance = null;
	 
	 public static WebhookAPI getInstance(){
	        if(instance == null){
	             synchronized(WebhookAPI.class){
	                 // This second check, made while holding the lock, stops two threads that both
	                 // saw null from each creating an instance.
	                 if(instance == null){
	                    instance = new WebhookAPI();
	                } 
	            }
	        }
	        return instance;
	  }
	 
	 public String saveWebhookTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
	 {
		JSONObject webhookDetails = new JSONObject(request.getParameter("webhookDetails"));
		// Any ID the client sends is replaced with -1 before the save.
		webhookDetails.put("ID", -1L);
		webhookDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
		JSONObject resultJSON = new JSONObject();
		WebhookUtil.saveWebhookTemplate(webhookDetails, resultJSON);
		CommonUtil.setResponseJSON(response, resultJSON.toString());
		return null;
	}
	 
	public String updateWebhookTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
	 {
		 JSONObject webhookDetails = new JSONObject(request.getParameter("webhookDetails"));
		 JSONObject resultJSON = new JSONObject();
		 boolean isSuccess = WebhookUtil.updateWebhookTemplate(webhookDetails);
		 if(!isSuccess)
		 {
			 resultJSON.put("eSTATUS", "ads.incident_workflow.error_occured");
		 }
		 CommonUtil.setResponseJSON(response, resultJSON.toString());
		 return null;
	 }
	public String deleteWebhookTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Long.parseLong throws NumberFormatException when webhookId is missing or not numeric,
		// and that exception leaves this method.
		Long webhookId = Long.parseLong(request.getParameter("webhookId"));
		JSONObject resultJSON = new JSONObject();
		boolean isSuccess = WebhookUtil.deleteWebhookTemplate(webhookId);
		if(!isSuccess)
		{
			resultJSON.put("eSTATUS", "ads.incident_workflow.error_occured");
		}
		CommonUtil.setResponseJSON(response, resultJSON.toString());
		return null;
	}
}
