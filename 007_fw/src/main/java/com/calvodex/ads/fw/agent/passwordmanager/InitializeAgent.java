/*
 * Struts dispatch actions that register a password agent and answer its status checks. Each check
 * is gated by a one-time password that the server recomputes from client-sent time bytes and the
 * stored OTP secret. getHashCode with action gethashcode issues and stores a random key for a
 * domain and machine pair that has none, and with action invalidate deletes that pair's record
 * once a key or forced OTP check passes. getChangeStatus verifies the OTP and the agent's key
 * before reporting the password policy and HIBP flags. Every path, errors included, forwards to
 * success.
 */
package com.calvodex.ads.fw.agent.passwordmanager;

import com.calvodex.ads.fw.util.OTPUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class InitializeAgent extends DispatchAction
{
	private static SecureRandom random = new SecureRandom();
	private static Logger logger = Logger.getLogger(PasswordChangeNotifier.class.getName());

	/**
	 * Draws a uniformly random non-negative 64-bit number and renders it as lowercase hex without
	 * leading zeros, so the key has at most 16 characters; a value of 255 would come out as ff.
	 */
	private static String generateKey()
	{
		return new BigInteger(64, random).toString(16);
	}

	/**
	 * Recomputes the OTP the same way the action methods do. It returns false instead of throwing
	 * when the time bytes or the OTP settings are missing.
	 */
	private static boolean isValidOTP(String timebytes, String algorithm, long otpFromRequest) throws Exception
	{
		if(timebytes == null)
		{
			return false;
		}
		int iterator=0;
		byte[] timeBytes = new byte[8];
		// Each value is narrowed to a byte, so 200 becomes -56. Fewer than eight values leave
		// trailing zeros, and more than eight throw ArrayIndexOutOfBoundsException.
		for(String s: timebytes.split(",")){
			timeBytes[iterator++] = (byte)Integer.parseInt(s);
		}
		JSONObject otpDetails = PMHandler.getOTPAlgorithm();
		if(otpDetails==null){
			return false;
		}
		// Only an absent or empty algorithm parameter changes the setting, forcing hmacSHA256; any
		// other supplied value leaves the stored ALGORITHM in place.
		if(algorithm==null || algorithm.equals(""))
		{
			otpDetails.put("ALGORITHM", "hmacSHA256");
		}
		long OTP = OTPUtil.generateOTP(timeBytes, (String) otpDetails.get("ALGORITHM"), (String) otpDetails.get("SECRET_KEY"));
		return OTP == otpFromRequest;
	}

	/**
	 * Outcomes placed in RESPONSE: OTP Failed when otp is absent or no OTP settings exist,
	 * mismatch when neither key matches, and status:success with both flags when all checks pass.
	 * Key does not Exist covers a missing stored key or a wrong OTP, and Failed covers any
	 * exception, such as a non-numeric otp.
	 */
	public static ActionForward getChangeStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			if(!request.getParameterMap().containsKey("otp"))
			{
				request.setAttribute("RESPONSE", "OTP Failed");
				return mapping.findForward("success");
			}
			String hostID = request.getRemoteHost();
			String domainName = request.getParameter("dN");
			String machineName = request.getParameter("mN");
			String encryptionKeyinDB = PMHandler.getEncryptionKey(domainName, machineName);
			String result = "";
			String otp = request.getParameter("otp");
			long otpFromRequest = Long.parseLong(otp);
			if(encryptionKeyinDB != null)
			{
				int iterator=0;
				String uniqueKey = request.getParameter("sK");
				String timebytes = request.getParameter("tB");
				String algorithm = request.getParameter("algorithm");

				byte[] timeBytes = new byte[8];
				for(String s: timebytes.split(",")){
					timeBytes[iterator++] = (byte)Integer.parseInt(s);
				}
				JSONObject otpDetails = PMHandler.getOTPAlgorithm();
				if(otpDetails==null){
					request.setAttribute("RESPONSE", "OTP Failed");
					return mapping.findForward("success");
				}
				if(algorithm==null || algorithm.equals(""))
				{
					otpDetails.put("ALGORITHM", "hmacSHA256");
				}
				long OTP = OTPUtil.generateOTP(timeBytes, (String) otpDetails.get("ALGORITHM"), (String) otpDetails.get("SECRET_KEY"));
				if(OTP == otpFromRequest)
				{
					String key = request.getParameter("key");
					String key256 = "";
					if(request.getParameter("key256")!=null)
					{
						key256 = request.getParameter("key256");;
					}
					// key256 defaults to empty, so isValidKey never receives it as null; the
					// request is rejected only when neither key matches.
					if(!(PMHandler.isValidKey(key, encryptionKeyinDB) || PMHandler.isValidKey(key256, encryptionKeyinDB))){
						request.setAttribute("RESPONSE", "mismatch");
						return mapping.findForward("success");
					}
					
					// The PasswordManager implementation is loaded by name on each request, so
					// newInstance needs a public no-argument constructor.
					String methodToCall = PMHandler.getClassName();
					Class<?> classObj = Class.forName(methodToCall);
					PasswordManager passwordResetInterface = (PasswordManager) classObj.newInstance();
					boolean isPwdPolEnabled = passwordResetInterface.isPwdPolicyEnabled(domainName);
					boolean isHIBPEnabled = passwordResetInterface.isHIBPEnabled();
					request.setAttribute("RESPONSE", "status:success"+"|ispwdpolenabled:"+String.valueOf(isPwdPolEnabled)+"|HIBPEnabled:"+ String.valueOf(isHIBPEnabled));
					return mapping.findForward("success");
				}
			}
			request.setAttribute("RESPONSE", "Key does not Exist");
			return mapping.findForward("success");
		}
		catch(Exception e)
		{
			request.setAttribute("RESPONSE", "Failed");
			return mapping.findForward("success");
		}
	}

	/**
	 * The otp parameter must be present and numeric before either branch runs. Without otp, the
	 * method forwards with no RESPONSE set, and a missing action parameter throws and yields
	 * ADSSP_PASSWORD_AGENT_API_EXCEPTION.
	 */
	public static ActionForward getHashCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			if(!request.getParameterMap().containsKey("otp"))
			{
				return mapping.findForward("success");
			}
			String hostID = request.getRemoteHost();
			String domainName = request.getParameter("dN");
			String machineName = request.getParameter("mN");
			String req = request.getParameter("action");
			String algorithm = request.getParameter("algorithm");
			String encryptionKeyinDB = PMHandler.getEncryptionKey(domainName, machineName);
			String result = "";
			String otp = request.getParameter("otp");
			long otpFromRequest = Long.parseLong(otp);

			if(req.equals("gethashcode"))
			{
				// A pair that already has a key is never re-keyed here; it must be invalidated
				// first.
				if(encryptionKeyinDB != null)
				{
					request.setAttribute("RESPONSE", "Key Exists");
					return mapping.findForward("success");
				}
				int iterator=0;
				String uniqueKey = request.getParameter("sK");
				String timebytes = request.getParameter("tB");

				byte[] timeBytes = new byte[8];
				for(String s: timebytes.split(",")){
					timeBytes[iterator++] = (byte)Integer.parseInt(s);
				}
				JSONObject otpDetails = PMHandler.getOTPAlgorithm();
				if(otpDetails==null){
					request.setAttribute("RESPONSE", "OTP Failed");
					return mapping.findForward("success");
				}
				if(algorithm==null || algorithm.equals(""))
				{
					otpDetails.put("ALGORITHM", "hmacSHA256");
				}
				long OTP = OTPUtil.generateOTP(timeBytes, (String) otpDetails.get("ALGORITHM"), (String) otpDetails.get("SECRET_KEY"));
				if(OTP == otpFromRequest)
				{
					// The reply looks like
					// key:1f3a9c|type:AES|pwdpolenabled:false|HIBPEnabled:true.
					String uniqueKEY = generateKey();
					result+="key:"+uniqueKEY;
					String methodToCall = PMHandler.getClassName();
					Class<?> classObj = Class.forName(methodToCall);
					PasswordManager passwordResetInterface = (PasswordManager) classObj.newInstance();
					boolean isPwdPolEnabled = passwordResetInterface.isPwdPolicyEnabled(domainName);
					boolean isHIBPEnabled = passwordResetInterface.isHIBPEnabled();
					result += "|type:"+"AES"+"|pwdpolenabled:"+String.valueOf(isPwdPolEnabled)+"|HIBPEnabled:"+ String.valueOf(isHIBPEnabled);
					// Runs only after the policy flags are read, so an exception from the
					// PasswordManager leaves nothing persisted.
					PMHandler.addAgentDetails(hostID, machineName, domainName, "AES", uniqueKEY);
					request.setAttribute("RESPONSE", result);
				}
				else
				{
					request.setAttribute("RESPONSE", "Failed");
				}
			}
			else if(req.equals("invalidate"))
			{
				String key = request.getParameter("key");
				String key256 = "";
				if(request.getParameter("key256")!=null)
				{
					key256 = request.getParameter("key256");
				}
				String forceDelete = "";
				if(request.getParameterMap().containsKey("forcedelete"))
				{
					forceDelete = request.getParameter("forcedelete");
				}
				// isValidOTP runs only when forcedelete is exactly true, so a valid OTP alone can
				// delete the record. Otherwise key or key256 must match the stored key, and this
				// branch never sets RESPONSE.
				if((forceDelete.equals("true") && isValidOTP(request.getParameter("tB"), algorithm, otpFromRequest)) || PMHandler.isValidKey(key, encryptionKeyinDB) || PMHandler.isValidKey(key256, encryptionKeyinDB))
				{
					PMHandler.deleteAgentDetails(domainName, machineName);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			request.setAttribute("RESPONSE", "ADSSP_PASSWORD_AGENT_API_EXCEPTION");
		}
		return mapping.findForward("success");
	}
}
