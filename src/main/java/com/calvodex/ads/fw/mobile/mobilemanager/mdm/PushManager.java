/*
 * Queues per-device app tasks in the ADSMPMPendingTasks table, sends Apple MDM push notifications,
 * and exchanges installation and status requests with a Creator application. addPendingApps and
 * addPendingAppsToDB insert task rows, and getFirstApp hands them back one at a time and deletes
 * each one it returns. pushApplication sends one notification per token without waiting, then
 * blocks until every reply is counted or an error is recorded, and turns the outcome into a status
 * JSON. The three Creator methods each add a form record, read it back through a report by its ID,
 * and parse the server reply embedded in that report.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.PushType;
import com.eatthepath.pushy.apns.util.SimpleApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.concurrent.PushNotificationFuture;
import com.calvodex.ads.fw.api.CreatorAPI;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.mobile.mpns.ApnsClientProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

/**
 * This class has methods to send APNs push notifications to the given device tokens using PushMagic identifiers.
 */
public class PushManager
{

	/**
	 * Shared by every static method; nearly all failures here are logged and swallowed rather than
	 * thrown to the caller.
	 */
	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger(PushManager.class.getName());

	public PushManager()
	{
	}

	/**
	 * Indexed by a nibble value from 0 to 15 to get its uppercase hex digit.
	 */
	final protected static char[] HEXARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Converts each byte to two uppercase hex characters, high nibble first, so the output is
	 * twice the input length and an empty array gives an empty string. Example: byte 0xA5 (-91)
	 * masks to 165; 165 >>> 4 = 10 gives 'A' and 165 & 0x0F = 5 gives '5', so the result is "A5".
	 */
	public static String bytesToHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++)
		{
			// The mask is needed because Java bytes are signed: without it -91 widens to
			// 0xFFFFFFA5, and shifting that would index far past the 16-entry table.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEXARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEXARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Works the pending-task table like a queue: it resolves the device ID from the installation
	 * ID, takes the first task row for that device, and deletes it. Repeated calls therefore drain
	 * that device's tasks one per call. On any exception it returns whatever keys were already
	 * set, possibly none.
	 */
	public static JSONObject getFirstApp(String installationID) 
	{
		JSONObject retValues = new JSONObject();

		try 
		{
			String deviceID = DeviceHandler.getDeviceDetails(installationID).optString("DEVICE_ID", null);
      DataObject pendingAppsObj = CommonUtil.getPersistence().get("ADSMPMPendingTasks", new Criteria(Column.getColumn("ADSMPMPendingTasks", "DEVICE_ID"), deviceID, 0, false));

			// The count is taken before the delete, so two or more rows means at least one task is
			// still left after this one is removed.
			retValues.put("HASMORE", pendingAppsObj.size("ADSMPMPendingTasks") >= 2);

			Row r = pendingAppsObj.getFirstRow("ADSMPMPendingTasks");
			// With no task row, only HASMORE (false) is returned.
			if(r != null) 
			{
				String type = r.get("TASK").toString();
				// SYNC tasks return no BUNDLE_ID. addPendingAppsToDB stores a bundle ID only for
				// "uninstall" tasks, so other task types may return a null value here.
				if(!type.equals("SYNC"))
				{
					String bundleID = (String) r.get("BUNDLE_ID");
					retValues.put("BUNDLE_ID", bundleID);
				}
        String appID = r.get("APP_ID").toString();
        retValues.put("TASK", type);
        retValues.put("APP_ID", appID);
        retValues.put("DEVICE_ID", deviceID);
        out.log(Level.INFO, "Fetched task " + type + " for the device " + deviceID);
        Criteria crit = new Criteria(Column.getColumn("ADSMPMPendingTasks", "DEVICE_ID"), deviceID, 0);
        crit = crit.and(new Criteria(Column.getColumn("ADSMPMPendingTasks", "APP_ID"), appID, 0));
        crit = crit.and(new Criteria(Column.getColumn("ADSMPMPendingTasks", "TASK"), type, 0));
        // Deletes exactly the row just read, which is what consumes the task.
        CommonUtil.getPersistence().delete(r);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}

		return retValues;
	}

	/**
	 * Inserts one row for every device and app pair, for example 2 devices × 3 apps gives 6 rows,
	 * each through its own addPendingAppsToDB call. A device ID that is not a valid long throws,
	 * so the outer catch stops the remaining inserts. Rows already written stay in place.
	 */
	public static void addPendingApps(JSONArray selectedApps, String[]selectedUsers, String type) 
  {
		try 
		{
      for (String deviceID : selectedUsers) 
      {
        for (int i = 0; i < selectedApps.length(); i++) 
        {
          JSONObject appDetails = new JSONObject();
          appDetails.put("DEVICE_ID", Long.parseLong(deviceID));
          // A missing array entry gives null. addPendingAppsToDB then fails on that row, logs the
          // failure and returns, so only that row is skipped.
          appDetails.put("APP_ID", selectedApps.optString(i, null));
          appDetails.put("TASK", type);
          addPendingAppsToDB(appDetails);
        }
      }
		} catch (Exception e) {
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * Expects DEVICE_ID as a Long, APP_ID as a numeric string, and TASK. It adds one new row to
	 * the loaded DataObject and persists it with update. Failures are only logged, so the caller
	 * cannot tell whether the row was written.
	 */
	public static void addPendingAppsToDB(JSONObject appDetails) 
	{
		try {
			DataObject deviceObj = CommonUtil.getPersistence().get("ADSMPMPendingTasks", (Criteria) null);
			Row r = new Row("ADSMPMPendingTasks");
			r.set("DEVICE_ID", appDetails.get("DEVICE_ID"));
			// The cast requires APP_ID to be a String; any other type throws and lands in the
			// catch below.
			r.set("APP_ID", Long.valueOf(Long.parseLong((String)appDetails.get("APP_ID"))));

			// optString returns an empty string when TASK is missing, so this comparison cannot
			// hit null. The bundle ID is looked up now so a later getFirstApp can return it
			// without a lookup.
			if (appDetails.optString("TASK").equals("uninstall")) {
				r.set("BUNDLE_ID", ApplicationHandler.getAppDetails(appDetails.optString("APP_ID", null)).optString("BUNDLE_ID",null));
			}
			
			r.set("TASK", appDetails.get("TASK"));
			deviceObj.addRow(r);
			CommonUtil.getPersistence().update(deviceObj);
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage() + " occured while Inserting into ADSMDMPendingTasks");
		}
	}

  /**
	 * Pushes the UID tokens to the APNs.
	 */
  public static JSONObject pushApplication(JSONArray uidTokens) throws Exception
  {
    // Filled with sSTATUS on success or eSTATUS on any failure; each value is a message key, not
    // readable text.
    JSONObject jSTATUS = new JSONObject();
    // Target count for the wait loop: the batch counts as finished when this many callbacks have
    // counted themselves.
    int notificationsToSend = uidTokens.length();
    try
    {
      String certPath = MDMConstants.MDM_CERTS_DIR + "PushCert.p12";
      // The certificate password comes from this ID; when it is null the method returns a
      // uid_error status before contacting APNs.
      String certPassword = IOSProfileConfigHandler.getUniqueID();
      if(certPassword == null)
      {
        jSTATUS.put("eSTATUS", "ads.configuration.mdm.push.uid_error");
        return jSTATUS;
      }

      JSONObject mpmApnsInfo = IOSProfileConfigHandler.getAPNSInfo(null);
      // CERTIFICATE_UID is used as the APNs topic for every notification. If it is absent the
      // method throws, which the general catch turns into push.error.
      String bundleId = mpmApnsInfo.optString("CERTIFICATE_UID", null);
      if(bundleId == null)
      {
        throw new Exception("Bundle Id cannot be empty");
      }

      // The provider is built from the certificate path and password. Its client is shut down only
      // after the wait loop below.
      ApnsClientProvider mdmPushClientProvider = ApnsClientProvider.getMdmInstance(certPath, certPassword);
      ApnsClient mdmPushClient = mdmPushClientProvider.getClient();

      SimpleApnsPayloadBuilder simpleApnsPayloadBuilder = new SimpleApnsPayloadBuilder();
      ArrayList<PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>>> pushedNotificationFutures = new ArrayList<>();

      for (int i = 0; i < uidTokens.length(); i++)
      {
        JSONObject uidToken = uidTokens.getJSONObject(i);
        String pushMagic = uidToken.optString("PUSH_MAGIC", null);
        String token = uidToken.optString("DEVICE_TOKEN", null);
        // Stored tokens are Base64 text. The MIME decoder skips characters outside the Base64
        // alphabet, such as line breaks, and the decoded bytes are then hex-encoded for APNs.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        byte[] decodedBytes = decoder.decode(token);
        String deviceToken = bytesToHex(decodedBytes);
        // The payload carries only the device's PushMagic value, which is what an MDM push
        // consists of.
        String mdmPayload = simpleApnsPayloadBuilder.buildMdmPayload(pushMagic);
        SimpleApnsPushNotification notification = new SimpleApnsPushNotification(deviceToken, bundleId, mdmPayload, null, DeliveryPriority.IMMEDIATE, PushType.MDM);
        // sendNotification returns at once with a future. All notifications are queued before any
        // result is inspected.
        PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> notificationFuture = mdmPushClient.sendNotification(notification);
        pushedNotificationFutures.add(notificationFuture);
      }

      // These atomics are shared between this thread and the completion callbacks, which may run
      // on client threads. compareAndSet keeps only the first exception of each kind.
      AtomicInteger notificationsAttemptedToSend = new AtomicInteger();
      AtomicBoolean shouldCancelOtherFutures = new AtomicBoolean(false);
      AtomicReference<ApnsClientProvider.CommunicationException> communicationExceptionFromFuture = new AtomicReference<>();
      AtomicReference<ApnsClientProvider.KeystoreException> keystoreExceptionFromFuture = new AtomicReference<>();
      AtomicReference<Exception> generalExceptionFromFuture = new AtomicReference<>();

      for (PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> pushedNotificationFuture : pushedNotificationFutures)
      {
        // The flag is checked only while callbacks are still being registered. Futures reached
        // after an error are cancelled instead of watched, so they never increment the counter.
        // The wait loop still ends because an error has already been recorded.
        if (shouldCancelOtherFutures.get())
        {
          pushedNotificationFuture.cancel(false);
        }
        else
        {
          // If a future has already completed, whenComplete may run the callback right away on
          // this thread.
          pushedNotificationFuture.whenComplete((response, cause) -> {
            try
            {
              // A null response means sending failed outright; the cause becomes a
              // CommunicationException.
              if (response == null)
              {
                throw new ApnsClientProvider.CommunicationException(cause);
              }
              SimpleApnsPushNotification notification1 = response.getPushNotification();
              String deviceToken1 = notification1.getToken();
              // Certificate rejections raise a KeystoreException and BadTopic raises a general
              // one, and both stop the batch. Rejections about a single device token are only
              // printed, so the batch continues and the notification still counts.
              if (!response.isAccepted())
              {
                String rejectedReason  = response.getRejectionReason().orElse(null);
                if(rejectedReason.equalsIgnoreCase("BadCertificate"))
                {
                  throw new ApnsClientProvider.KeystoreException(rejectedReason + ". The certificate is invalid.");
                }
                else if(rejectedReason.equalsIgnoreCase("BadCertificateEnvironment"))
                {
                  throw new ApnsClientProvider.KeystoreException(rejectedReason + ". The client certificate is for the wrong environment.");
                }
                else if(rejectedReason.equalsIgnoreCase("BadTopic"))
                {
                  throw new Exception(rejectedReason + String.format(". The topic '%s' is invalid.", bundleId));
                }
                else if(rejectedReason.equalsIgnoreCase("BadDeviceToken"))
                {
                  new Exception(rejectedReason + String.format(". The device token '%s' is invalid.", deviceToken1)).printStackTrace();
                }
                else if(rejectedReason.equalsIgnoreCase("DeviceTokenNotForTopic"))
                {
                  new Exception(rejectedReason + String.format(". The device token '%s' doesn't match the specified topic '%s'.", deviceToken1, bundleId)).printStackTrace();
                }
                else if(rejectedReason.equalsIgnoreCase("Unregistered") && response.getTokenInvalidationTimestamp().isPresent())
                {
                  new Exception(rejectedReason + String.format(". The device token '%s' is inactive for the specified topic.", deviceToken1)).printStackTrace();
                }
                else
                {
                  new Exception(rejectedReason + String.format(". Device token : %s", deviceToken1)).printStackTrace();
                }
              }
              // Reached for accepted notifications and for token-level rejections alike, so both
              // count toward notificationsToSend.
              notificationsAttemptedToSend.getAndIncrement();
            }
            catch (ApnsClientProvider.KeystoreException ke1)
            {
              // Every error path sets the cancel flag and stores a wrapped copy, which also ends
              // the wait loop below.
              shouldCancelOtherFutures.set(true);
              keystoreExceptionFromFuture.compareAndSet(null, new ApnsClientProvider.KeystoreException(ke1));
            }
            catch (ApnsClientProvider.CommunicationException ce1)
            {
              shouldCancelOtherFutures.set(true);
              communicationExceptionFromFuture.compareAndSet(null, new ApnsClientProvider.CommunicationException(ce1));
            }
            catch (Exception e1)
            {
              shouldCancelOtherFutures.set(true);
              generalExceptionFromFuture.compareAndSet(null, new Exception(e1));
            }
          });
        }
      }
      // Spins on this thread until every notification has counted itself or any error has been
      // stored. With an empty token array, 0 < 0 is false and the loop is skipped.
      while(notificationsAttemptedToSend.get() < notificationsToSend && communicationExceptionFromFuture.get() == null && keystoreExceptionFromFuture.get() == null && generalExceptionFromFuture.get() == null)
      {
        continue;
      }
      // Shutdown starts before the outcome is examined, so it happens on both the success and the
      // error paths that reach here.
      mdmPushClientProvider.initiateClientShutDown();

      boolean isCommunicationException = communicationExceptionFromFuture.get() != null;
      boolean isKeystoreException = keystoreExceptionFromFuture.get() != null;
      boolean isGeneralException = generalExceptionFromFuture.get() != null;

      // When several kinds were recorded, a communication error wins over a keystore error, which
      // wins over a general one.
      if(isCommunicationException)
      {
        throw communicationExceptionFromFuture.get();
      }
      else if(isKeystoreException)
      {
        throw keystoreExceptionFromFuture.get();
      }
      else if(isGeneralException)
      {
        throw generalExceptionFromFuture.get();
      }
      // Success means no batch-stopping error occurred; individual device-token rejections still
      // produce this status.
      jSTATUS.put("sSTATUS", "ads.configuration.mdm.push.suc");
    }
    catch (ApnsClientProvider.CommunicationException ce)
    {
      out.log(Level.INFO, "A critical communication error occurred while trying to contact Apple servers.", ce);
      // All three catches set the same error key; they differ only in the log message.
      jSTATUS.put("eSTATUS", "ads.configuration.mdm.push.error");
    }
    catch (ApnsClientProvider.KeystoreException ke)
    {
      out.log(Level.INFO, "Invalid SSL configuration detected. Please contact the Administrator.", ke);
      jSTATUS.put("eSTATUS", "ads.configuration.mdm.push.error");
    }
    catch (Exception e)
    {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
      jSTATUS.put("eSTATUS", "ads.configuration.mdm.push.error");
    }
    return jSTATUS;
  }

  /*
	 * Saves a Creator record and gets the device installation status.
	 */
	public static JSONObject pushAppExternalMDM(JSONArray selectedApps, String selectedInstallationIds)
	{
    // The result is replaced with the reply's INSTALL_STATUS object. Without HTTP 200 or a
    // "Success" add status it stays empty, and it becomes null when INSTALL_STATUS is absent.
    JSONObject status = new JSONObject();
    try
    {
      JSONObject creatorParams = new JSONObject();
      creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
      creatorParams.put("UserInstallationIDs", selectedInstallationIds);

      JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
      CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.optString("AUTH_TOKEN", null), creatorApiIdentityDetails.optString("OWNER_NAME", null), creatorApiIdentityDetails.optString("APP_LINK_NAME", null));
      JSONObject response = creatorApi.addRecord("ADSMPMAppInstallation", creatorParams);

      int responseCode = response.getInt("RESPONSE_CODE");
      if (responseCode == HttpURLConnection.HTTP_OK)
      {
        String responseStr = (String) response.get("RESPONSE_STR");
        JSONObject creatorResponse = new JSONObject(responseStr);
        // Index 1 of "formname" and then index 1 of "operation" hold the add result in the Creator
        // reply. Any other shape throws a JSONException into the catch.
        JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
        String addStatus = addOp.optString("status");
        if (addStatus != null && addStatus.equals("Success"))
        {
          // The cast requires the parsed ID to be a Long; any other numeric type throws and lands
          // in the catch.
          Long recordId = (Long) addOp.getJSONObject("values").get("ID");

          // The record is read back by its ID, e.g. criteria "ID=42", to fetch the server's reply
          // written into that record.
          response = creatorApi.viewRecords("ADSMPMAppInstallation_Report", "ID=" + recordId);
          responseCode = response.getInt("RESPONSE_CODE");
          if (responseCode == HttpURLConnection.HTTP_OK)
          {
            responseStr = (String) response.get("RESPONSE_STR");
            creatorResponse = new JSONObject(responseStr);
            // MPMServerResponse is JSON stored as text inside the first report row, so it is
            // parsed a second time.
            String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMAppInstallation").getJSONObject(0).optString("MPMServerResponse",null);
            JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);
            status = (JSONObject) mpmServerResponse.opt("INSTALL_STATUS");
          }
          else
          {
            out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
          }
        }
        else
        {
          out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
        }
      }
      else
      {
        out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
      }
    }
    catch(Exception e)
    {
      out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			// JSONObject.put declares a checked exception, hence this inner try inside the catch.
			try
			{
				status.put("eSTATUS", "ads.installation.mdm.pushmanager_settings.app_installation.error");
			}
			catch (Exception je)
			{
				je.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Saves a Creator record and gets the device status.
	 */
	public static void updateExternalInstallationStatus(String selectedInstallationIds)
	{
		try
		{
			String restrictedInstallationIds = DeviceHandler.getRestrictedDevices();
			JSONObject creatorParams = new JSONObject();
			creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
			creatorParams.put("UserInstallationIDs", selectedInstallationIds);
			creatorParams.put("StatusType", "InstallationStatus");
			if(restrictedInstallationIds != null)
			{
				creatorParams.put("RestrictedUserInstallationIDs", restrictedInstallationIds);
			}

			JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
			CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.optString("AUTH_TOKEN", null), creatorApiIdentityDetails.optString("OWNER_NAME", null), creatorApiIdentityDetails.optString("APP_LINK_NAME", null));
			JSONObject response = creatorApi.addRecord("ADSMPMStatusCheck", creatorParams);

			int responseCode = response.getInt("RESPONSE_CODE");
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				String responseStr = (String) response.get("RESPONSE_STR");
				JSONObject creatorResponse = new JSONObject(responseStr);
				JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
				String addStatus = addOp.optString("status");
				if (addStatus != null && addStatus.equals("Success"))
				{
					Long recordId = (Long) addOp.getJSONObject("values").get("ID");

					response = creatorApi.viewRecords("ADSMPMStatusCheck_Report", "ID=" + recordId);
					responseCode = response.getInt("RESPONSE_CODE");
					if (responseCode == HttpURLConnection.HTTP_OK)
					{
						responseStr = (String) response.get("RESPONSE_STR");
						creatorResponse = new JSONObject(responseStr);
						String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMStatusCheck").getJSONObject(0).optString("MPMServerResponse",null);
						// Parsed from the report row's text field, as in pushAppExternalMDM,
						// before being handed on.
						JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);

						DeviceHandler.handleStatusResponse(mpmServerResponse);
					}
					else
					{
						out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
					}
				}
				else
				{
					out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
				}
			}
			else
			{
				out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
			}
		}
		catch (Exception e)
		{
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * Uses Creator to sync App Installation Statuses.
	 * Returns the JSONObject sent back by the MDM server.
	 */
	public static JSONObject syncAppStatusExternalMDM(String[] userNames, String domainName)
	{
		JSONObject mpmServerResponse = new JSONObject();
		try
		{
			String selectedUserIIds = null;
			// Without a domain, userNames are passed directly to getInstallationIDs. With a
			// domain, they are first resolved to device IDs within that domain.
			if(domainName == null)
			{
				selectedUserIIds = DeviceHandler.getInstallationIDs(userNames);
			}
			else
			{
				String[] deviceIDs = DeviceHandler.getDeviceIds(userNames, domainName);
				selectedUserIIds = DeviceHandler.getInstallationIDs(deviceIDs);
			}
			JSONObject creatorParams = new JSONObject();
			creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());
			creatorParams.put("UserInstallationIDs", selectedUserIIds);
			// Same form as updateExternalInstallationStatus, but the StatusType value selects an
			// app-status sync.
			creatorParams.put("StatusType", "SyncAppStatus");

			JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
			CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.optString("AUTH_TOKEN", null), creatorApiIdentityDetails.optString("OWNER_NAME", null), creatorApiIdentityDetails.optString("APP_LINK_NAME", null));
			JSONObject response = creatorApi.addRecord("ADSMPMStatusCheck", creatorParams);

			int responseCode = response.getInt("RESPONSE_CODE");
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				String responseStr = (String) response.get("RESPONSE_STR");
				JSONObject creatorResponse = new JSONObject(responseStr);
				JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
				String addStatus = addOp.optString("status");
				if (addStatus != null && addStatus.equals("Success"))
				{
					Long recordId = (Long) addOp.getJSONObject("values").get("ID");

					response = creatorApi.viewRecords("ADSMPMStatusCheck_Report", "ID=" + recordId);
					responseCode = response.getInt("RESPONSE_CODE");
					if (responseCode == HttpURLConnection.HTTP_OK)
					{
						responseStr = (String) response.get("RESPONSE_STR");
						creatorResponse = new JSONObject(responseStr);
						String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMStatusCheck").getJSONObject(0).optString("MPMServerResponse",null);
						// Unlike the other Creator methods, the whole parsed reply is returned. It
						// stays an empty object when the HTTP code or add status check fails.
						mpmServerResponse = new JSONObject(mpmServerResStr);
					}
					else
					{
						out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
					}
				}
				else
				{
					out.log(Level.WARNING, "Creator form addStatus - " + addStatus);
				}
			}
			else
			{
				out.log(Level.WARNING, "Status code from an HTTP response message is not 200:HTTP_OK");
			}
		}
		catch(Exception e)
		{
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
			try
			{
				// On an exception the caller gets the partly built or empty reply with eSTATUS
				// added.
				mpmServerResponse.put("eSTATUS", "ads.installation.mdm.pushmanager_settings.app_status_update.error");
			}
			catch (Exception je)
			{
				je.printStackTrace();
			}
		}
		return mpmServerResponse;
	}

	/**
	 * Joins each user's external MDM token followed by a comma, skipping users with none: tokens a
	 * and b give "a,b,", and an empty array gives "". If a lookup throws, the tokens gathered up
	 * to that point are returned.
	 */
	public static String getExternalUserTokens(String[] userNames, String domainName)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			for(String samName : userNames)
			{
				String mdmUserToken = DeviceHandler.getExternalMDMToken(samName, domainName);
				if(mdmUserToken != null)
				{
					sb.append(mdmUserToken + ",");
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return sb.toString();
	}
}
