/*
 * Relays support-ticket operations to the remote community API and streams ticket attachments back
 * to a servlet response. Each ticket method sets "requestURL" and "method" and sends the JSON in
 * one of three ways: as an encrypted query value, as a POST body, or as an encrypted payload
 * together with a file list. It then parses the reply, and any failure falls back to
 * {"status":"failed"}. getSupportTicketAttachment instead returns an open connection, which the
 * caller passes with the servlet response to fillFileResponse so the remote body is copied into
 * the response.
 */
package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SupportClientHandler
{
	private static Logger logger = Logger.getLogger(SupportClientHandler.class.getName());
    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws.
     */
    public final static List<String> OTHER_INSTALLATION_OS = Arrays.asList(new String[]{"Other OS (32bit)","Other OS (64bit)"});


	/**
	 * Unlike the other ticket methods, this one builds its own request from the ID rather than
	 * changing a caller's object.
	 */
	public static JSONObject loadSupportData(String communityID)
	{
		JSONObject responseJson = null;
		try
		{
			JSONObject params = new JSONObject();
			params.put("communityID", communityID);
			params.put("requestURL",CommunityUtil.getApiPath("server.support_tickets"));
			params.put("method", "loadSupportData");
			String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());

			String result = CSURLConnection.getConnectionResult(endpointURL);
			responseJson = new JSONObject(result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting support data : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

	public static JSONObject getUserTickets(JSONObject params)
	{
		JSONObject responseJson = null;

		try
		{
			// This changes the caller's params, so the same object reused for a later call carries
			// these keys.
			params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
			params.put("method", "getUserTickets");
			String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());

			String result = CSURLConnection.getConnectionResult(endpointURL);
			responseJson = new JSONObject(result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting user tickets : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}

		return responseJson;
	}

	public static JSONObject getSupportTicketDetails(JSONObject params)
	{
		JSONObject responseJson = null;
		try
		{
			params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
			params.put("method", "viewTicket");
			String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());

			String result = CSURLConnection.getConnectionResult(endpointURL);
			responseJson = new JSONObject(result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting ticket details : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

	public static JSONObject getSupportTicketThreads(JSONObject params)
	{
		JSONObject responseJson = null;

		try
		{
			params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
			params.put("method", "getThread");
			String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());

			String result = CSURLConnection.getConnectionResult(endpointURL);
			responseJson = new JSONObject(result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting ticket threads : " , e);
			responseJson = new JSONObject().put("status", "failed");
		}

		return responseJson;
	}

	public static JSONObject closeSupportTicket(JSONObject params)
	{
		JSONObject responseJson = null;

		try
		{
			params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
			params.put("method", "closeTicket");
			// Closing a ticket uses POST; the listing and viewing calls use the encrypted query
			// string.
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", params);
			responseJson = new JSONObject(result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while closing support ticket : " , e);
			responseJson = new JSONObject().put("status", "failed");
		}

		return responseJson;
	}

    	public static JSONObject replyToSupportTicket(JSONObject params)
	{
		JSONObject responseJson = null;
		try
		{
			params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
			params.put("method", "replyToTicket");
			// The encrypted payload already contains "files", and the array is also passed on its
			// own. A missing "files" key throws, which gives status failed; an empty array is
			// accepted.
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(),EncryptionUtil.getEncryptedString(params.toString()), params.getJSONArray("files"));
			responseJson = new JSONObject(result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while replying to a ticket: ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

    public static JSONObject createSupportTicket(JSONObject params)
	{
		JSONObject responseJson = null;
		try
		{
			params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
			params.put("method", "createTicket");
			String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), EncryptionUtil.getEncryptedString(params.toString()), params.getJSONArray("files"));
			responseJson = new JSONObject(result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while creating support ticket : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

    /**
     * Returns an unread connection, or null after any failure, so the caller must check for null
     * before calling fillFileResponse.
     */
    public static HttpURLConnection getSupportTicketAttachment(JSONObject params)
	{
		try
		{
			params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
			// Sent as the string "true", not as a JSON boolean.
			params.put("fromClient", String.valueOf(true));
			String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			return CSURLConnection.getURLConnection(endpointURL);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while getting support ticket attachments: ", e);
		}
		return null;
	}

	/**
	 * Headers and content type are set before any body bytes are written, because writing can
	 * commit the response; a null contentDisposition leaves that header unset.
	 */
	public static void fillFileResponse(HttpServletResponse resp,HttpURLConnection connection,String contentDisposition) throws Exception
	{
		if(contentDisposition != null)
		{
			resp.setHeader("Content-Disposition",contentDisposition);
		}
		InputStream in = connection.getInputStream();
		resp.setContentType(connection.getContentType());
		fillFileResponse(in, resp.getOutputStream());
		in.close();
	}

    /**
     * Copies in 32768-byte chunks (0x8000) until read returns -1 at end of stream. Closing the
     * buffered wrappers flushes the output and closes both underlying streams, including the
     * servlet output stream.
     */
    public static void fillFileResponse(InputStream in, OutputStream out) throws Exception
	{
		try(BufferedInputStream bin = new BufferedInputStream(in); BufferedOutputStream bout = new BufferedOutputStream(out))
		{
			byte[] buff = new byte[0x8000];
			int len ;
			while ((len = bin.read(buff)) > 0)
			{
				bout.write(buff, 0, len);
			}
		}
	}
}
