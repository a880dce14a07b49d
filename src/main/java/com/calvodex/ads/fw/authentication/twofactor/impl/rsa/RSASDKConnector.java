/*
 * Connects the two-factor login flow to the RSA authentication agent SDK. The static block and
 * preCheck probe the server's bin directory and the classpath. The constructor creates an SDK
 * factory and user session, or reuses ones already cached in the caller's status JSON. The
 * passcode and PIN methods turn the SDK's integer results into RSAAuthnStatus values. The cached
 * objects live in rsaAuthStatus under RSA_AUTH_SESSION_OBJECTS, so a later instance built from the
 * same status reuses the same session until clearAuthnSession removes the cache, closes the
 * session and shuts the factory down.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl.rsa;

import com.calvodex.ads.fw.common.util.FileUtil;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RSASDKConnector implements RSAConnector
{

	/**
	 * Shared named logger; each failure here is logged at SEVERE before it is rethrown or
	 * swallowed.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	// Without an rsa_api.properties file the RSA SDK logging is switched off
	static
	{
		// Runs once per class load, so the SDK log level is fixed before any AuthSessionFactory is
		// created in this JVM.
		String rsaProperties = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "rsa_api.properties";
		if (!new File(rsaProperties).exists())
		{
			System.setProperty("RSA_LOG_LEVEL", "OFF");
		}
	}

	/**
	 * Writes its findings into the given object and returns that same object; callers in this
	 * class pass a fresh JSONObject and read only IS_RSA_API_PRESENT.
	 */
	public static JSONObject preCheck(JSONObject modeDetails)
	{
		boolean isRSASDKPresent = false;
		try
		{
			// Loading the factory class by name lets a missing SDK jar be detected without failing
			// this class; linkage Errors are caught as well as ClassNotFoundException.
			Class.forName("com.rsa.authagent.authapi.AuthSessionFactory");
			isRSASDKPresent = true;
		}
		catch (Error e)
		{
			logger.log(Level.SEVERE, "RSASDKConnector :: RSASDKConnector :: Exception", e);
			isRSASDKPresent = false;
		}
		catch (ClassNotFoundException e)
		{
			logger.log(Level.SEVERE, "RSASDKConnector :: isRSASDKPropsLoaded :: Exception", e);
			isRSASDKPresent = false;
		}
		String recFile = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "sdconf.rec";
		if (new File(recFile).exists())
		{
			// Stores the File object itself rather than a path string, and only when sdconf.rec
			// already sits in the server bin directory.
			modeDetails.put("RSA_FILE_LOCATION", new File(recFile));
		}

		modeDetails.put("IS_RSA_API_PRESENT", isRSASDKPresent);
		return modeDetails;
	}

	AuthSessionFactory rsaAuthSessionFactory = null;

	AuthSession rsaAuthSession = null;

	JSONObject rsaAuthStatus;

	String rsaUserName;

	public RSASDKConnector()
	{
	}

	@Override
	public void test(JSONObject params) throws Exception
	{
		// Failures are reported as exceptions whose messages are message keys, not readable text.
		if (!preCheck(new JSONObject()).getBoolean("IS_RSA_API_PRESENT"))
		{
			throw new Exception("ads.admin.logon_settings.tfa.rsa_authenticator.important_note_jar");

		}

		String recFileName = null;
		recFileName = params.optString("FILE_NAME");

		boolean isValidfileExtension = FileUtil.validateFileExtension(recFileName, "RSA_SD_CONF_PATH", "rec", 1000L, new String[]
		{ "rec" });
		// A bad or absent uploaded file is tolerated as long as an sdconf.rec is already present
		// in the bin directory; only when both are missing does the test fail.
		if (!isValidfileExtension || recFileName == null && "".equalsIgnoreCase(recFileName))
		{

			String sdConfFile = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "sdconf.rec";
			if (!new File(sdConfFile).exists())
			{
				throw new Exception("ads.admin.logon_settings.tfa_settings.alert_invalid_rsa_rec_file");
			}
		}

	}

	public RSASDKConnector(JSONObject rsaStatus, String rsaUserName) throws Exception
	{
		this.rsaAuthStatus = rsaStatus;
		this.rsaUserName = rsaUserName;

		// The has check runs on a copy, but new session objects are put into the original
		// rsaAuthStatus so the caller sees them.
		JSONObject tfaProviderProps = new JSONObject(rsaAuthStatus.toString());

		if (!tfaProviderProps.has("RSA_AUTH_SESSION_OBJECTS"))
		{
			try
			{
				// When the SDK is absent, nothing is created and both SDK fields stay null.
				if (preCheck(new JSONObject()).getBoolean("IS_RSA_API_PRESENT"))
				{
					try
					{
						rsaAuthSessionFactory = AuthSessionFactory.getInstance();
						rsaAuthSession = rsaAuthSessionFactory.createUserSession();
					}
					catch (Error e)
					{
						logger.log(Level.SEVERE, "RSASDKConnector :: RSASDKConnector :: Exception", e);
						throw new Exception("ads_login_twofactor_rsa_error_unexpected");
					}
					JSONObject rsaAuthSessionObjs = new JSONObject();
					rsaAuthSessionObjs.put("RSA_API", rsaAuthSessionFactory);
					rsaAuthSessionObjs.put("RSA_API_SESSION", rsaAuthSession);
					rsaAuthStatus.put("RSA_AUTH_SESSION_OBJECTS", rsaAuthSessionObjs);
				}

			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "RSASDKConnector :: RSASDKConnector :: Exception", e);
				throw e;
			}
		}

		else
		{
			// The cached values are live SDK objects held inside the JSON, so the status object
			// must be the same in-memory instance the constructor filled earlier.
			rsaAuthSessionFactory = (AuthSessionFactory) rsaAuthStatus.getJSONObject("RSA_AUTH_SESSION_OBJECTS").get("RSA_API");
			rsaAuthSession = (AuthSession) rsaAuthStatus.getJSONObject("RSA_AUTH_SESSION_OBJECTS").get("RSA_API_SESSION");

		}

	}

	

	@Override
	public RSAAuthnStatus setPin(String pin) throws Exception
	{
		try
		{
			// The SDK's result 6 maps to PIN_ACCEPTED and 7 to PIN_REJECTED; any other value is
			// logged and raised as an exception.
			int status = rsaAuthSession.pin(pin);
			if (status == 6)
			{
				return RSAAuthnStatus.PIN_ACCEPTED;
			}
			else if (status == 7)
			{
				return RSAAuthnStatus.PIN_REJECTED;
			}
			else
			{
				logger.log(Level.SEVERE, "RSASDKConnector :: setPin :: Exception", "Got invalid response to set pin from RSA SecurId server");
				throw new Exception("Got invalid response to set pin from RSA SecurId server");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "RSASDKConnector :: setPin :: Exception", e);
			throw e;
		}
	}

	@Override
	public RSAAuthnStatus verifyPasscode(String passCode) throws Exception
	{
		try
		{
			// Checks the passcode for the user name given at construction; results 0, 1, 2 and 5
			// are mapped, and anything else ends in an exception.
			int status = rsaAuthSession.check(this.rsaUserName, passCode);
			switch (status)
			{
			case 0:
				return RSAAuthnStatus.ACCESS_OK;
			case 1:
				return RSAAuthnStatus.ACCESS_DENIED;
			case 2:
				return RSAAuthnStatus.NEXT_CODE_REQUIRED;
			case 5:
				return RSAAuthnStatus.NEW_PIN_REQUIRED;
			default:
			{
				logger.log(Level.SEVERE, "RSASDKConnector :: verifyPasscode :: Exception", "Got invalid response to verify passcode from RSA SecurId server");
				throw new Exception();
			}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "RSASDKConnector :: verifyPasscode :: Exception", e);
			throw e;
		}
	}

	@Override
	public RSAAuthnStatus verifyNextPasscode(String nextCode) throws Exception
	{
		try
		{
			// Answers the SDK's next-code challenge within the same session; 0 means access
			// granted and 4 means the next code was bad.
			int status = rsaAuthSession.next(nextCode);
			if (status == 4)
			{
				return RSAAuthnStatus.NEXT_CODE_BAD;
			}
			else if (status == 0)
			{
				return RSAAuthnStatus.ACCESS_OK;
			}
			else
			{
				logger.log(Level.SEVERE, "RSASDKConnector :: verifyPasscode :: Exception", "Got invalid response to verify passcode from RSA SecurId server");
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "RSASDKConnector :: verifyNextPasscode :: Exception", e);
			throw e;
		}
	}

	@Override
	public void clearAuthnSession()
	{
		try
		{
			// Dropping the cache first means a later constructor given this status opens a new
			// session rather than reusing a closed one.
			rsaAuthStatus.remove("RSA_AUTH_SESSION_OBJECTS");
			rsaAuthStatus.remove("INTEG_TYPE");
			if (this.rsaAuthSession != null)
			{
				this.rsaAuthSession.close();
			}
			if (this.rsaAuthSessionFactory != null)
			{
				this.rsaAuthSessionFactory.shutdown();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "RSASDKConnector :: clearAuthnSession :: Exception", e);
		}
	}

	@Override
	public void handlePinChange(HttpSession session, JSONObject rsaStatus) throws Exception
	{
		PinData pinData = rsaAuthSession.getPinData();
		int pinGenerationType = pinData.getUserSelectable();
		// Type 0 means the system PIN is applied at once. The session is then cleared, and the
		// outcome always reaches the caller as a LoginException with details left in rsaStatus.
		if (pinGenerationType == 0)
		{
			int status = rsaAuthSession.pin(pinData.getSystemPin());
			clearAuthnSession();
			RSAAuthnStatus pinStatus = status == 6 ? RSAAuthnStatus.PIN_ACCEPTED : RSAAuthnStatus.PIN_REJECTED;
			rsaStatus.put("STATUS", pinStatus);

			if (status == 6)
			{
				JSONObject rsaPinData = new JSONObject();
				rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
				rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
				rsaStatus.put("ERROR_STATUS", true);
				throw new LoginException("ads.login.twofactor.rsa_system_pin_accepted");
			}
			else
			{
				rsaStatus.put("ERROR_STATUS", false);
				throw new LoginException("ads.login.twofactor.rsa_system_pin_not_accepted");
			}
		}
		else if (pinGenerationType == 1 || pinGenerationType == 2)
		{
			JSONObject rsaPinData = new JSONObject();
			rsaPinData.put("MIN_LEN", pinData.getMinPinLength());
			rsaPinData.put("MAX_LEN", pinData.getMaxPinLength());
			rsaPinData.put("IS_ALPHA_NUMERIC", pinData.isAlphanumeric());
			if (pinGenerationType == 2)
			{
				// Only type 2 also passes along the system-generated PIN.
				rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
			}
			rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
			rsaStatus.put("STATUS", RSAAuthnStatus.NEW_PIN_REQUIRED);
			rsaStatus.put("ERROR_STATUS", true);
			session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
			throw new LoginException("ads_login_twofactor_rsa_new_pin_required");
		}
	}
}
