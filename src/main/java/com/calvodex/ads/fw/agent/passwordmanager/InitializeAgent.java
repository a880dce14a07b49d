/*
 * Handles requests from remote password agents: it registers an agent and hands it a new random
 * key, removes that registration, and reports status together with the password-policy flag. Each
 * request is tied to its remote host name, and PMHandler stores the agent row under that name. An
 * agent first proves itself with a one-time password computed from the time bytes it sends and the
 * shared settings. Later calls also carry a key derived from the registered salt, which
 * PMHandler.isValidKey checks. Every path forwards to "success", and the outcome, where one is
 * set, is in the RESPONSE request attribute.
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
     * Returns a random 64-bit value in hex without leading zeros, so it is 1 to 16 characters
     * long; a value of 255 gives "ff". getHashCode stores it as the agent's salt and sends it back
     * to the agent.
     */
    private static String generateKey()
    {
        return new BigInteger(64, random).toString(16);
    }
    
    /**
     * Reports on an agent that is already registered, which must pass both checks: the request OTP
     * must match the one computed from tB, and key must equal the HMAC of the salt stored for the
     * remote host. On success RESPONSE is "status:success|ispwdpolenabled:<flag>". A non-numeric
     * otp or bad tB ends in "Failed" through the catch.
     */
    public static ActionForward getChangeStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
        	if(!request.getParameterMap().containsKey("otp"))
    		{
    			request.setAttribute("RESPONSE", "OTP Failed");
    			return mapping.findForward("success");
    		}
        	// The remote host is the lookup key for the agent row, and it matches what getHashCode
        	// stored at registration.
        	String hostID=request.getRemoteHost();
        	String domainName = request.getParameter("dN");
        	String machineName = request.getParameter("mN");
        	String encryptionKeyinDB = PMHandler.getEncryptionKey(hostID);
    		String result="";
    		String otp = request.getParameter("otp");
    		long otpFromRequest = Long.parseLong(otp);
    		
    		if(encryptionKeyinDB != null)
    		{
    			int iterator = 0;
 	    		String sKey ="";
 	    		long OTP = 0;
 	    		byte[] timeBytes = new byte[8];
 	    		
 	    		sKey = request.getParameter("sK");
 	    		String timebytes = request.getParameter("tB");
 	    		
 	    		// Each comma-separated value fills one of eight bytes and wraps when cast, so
 	    		// "200" becomes -56. Fewer than eight values leave trailing zeros, and more than
 	    		// eight throw, which ends in "Failed".
 	    		for(String b : timebytes.split(","))
 	    		{
 	    			timeBytes[iterator++]= (byte)Integer.parseInt(b);
 	    		}
 	    		JSONObject otpDetails = PMHandler.getOTPAlgorithm();
 	    		if(otpDetails != null)
 	    		{
 	    			OTP = OTPUtil.generateOTP(timeBytes, (String)otpDetails.get("ALGORITHM"), (String)otpDetails.get("SECRET_KEY"));
 	    		}
 	    		else
 	    		{
 	    			request.setAttribute("RESPONSE", "OTP Failed");
 					return mapping.findForward("success");
 	    		}
                // An OTP mismatch falls through to "Key does not Exist", the same reply as a
                // missing salt row.
                if(OTP == otpFromRequest) {
                    String key = request.getParameter("key");
                    if(PMHandler.isValidKey(key,encryptionKeyinDB) == false)
                    {
                    	request.setAttribute("RESPONSE", "mismatch");
                    	return mapping.findForward("success");
                    }
                    String methodToCall = PMHandler.getClassName();
                    // The implementation class named in the settings is loaded by reflection on
                    // every call. If none is configured, Class.forName throws and the catch
                    // replies "Failed".
                    Class classObj=Class.forName(methodToCall);
                    PasswordManager passwordResetInterface = (PasswordManager)classObj.newInstance();
                    boolean isPwdPolEnabled = passwordResetInterface.isPwdPolicyEnabled(domainName);
                    
                    request.setAttribute("RESPONSE", "status:success|ispwdpolenabled:"+String.valueOf(isPwdPolEnabled));
                    return mapping.findForward("success");
                }
    		}
    		request.setAttribute("RESPONSE", "Key does not Exist");
    		return mapping.findForward("success");
        }
        catch(Exception e)
        {
            request.setAttribute("RESPONSE", "Failed");
        }
        return mapping.findForward("success");
    }
    
	/**
	 * Dispatches on the action parameter: "gethashcode" registers the host once and returns its
	 * new key, and "invalidate" removes the host's row. Both need otp to be present and numeric,
	 * although invalidate uses it only with forcedelete. A missing otp returns with no RESPONSE
	 * set.
	 */
	public static ActionForward getHashCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			if (!request.getParameterMap().containsKey("otp")) {
				return mapping.findForward("success");
			}
			String hostID = request.getRemoteHost();
			String domainName = request.getParameter("dN");
			String machineName = request.getParameter("mN");
			String req = request.getParameter("action");
			String encryptionKeyinDB = PMHandler.getEncryptionKey(hostID);
			String result = "";
			String otp = request.getParameter("otp");
			long otpFromRequest = Long.parseLong(otp);
			// A missing action parameter throws here and is reported as the API exception
			// response.
			if (req.equals("gethashcode")) {
				// Registration is refused while a salt exists for this host, so an agent must be
				// invalidated before it can register again.
				if (encryptionKeyinDB != null) {
					request.setAttribute("RESPONSE", "Key Exists");
					return mapping.findForward("success");
				}
				String sKey = request.getParameter("sK");
				Long OTP = generateOTP(request.getParameter("tB"));
				if (OTP == null) {
					request.setAttribute("RESPONSE", "OTP Failed");
					return mapping.findForward("success");
				}
				// OTP is boxed but compared with a primitive long, so it is unboxed and compared
				// by value.
				if (OTP == otpFromRequest) {
					String uniqueKey = generateKey();
					result += "key:" + uniqueKey;

					String methodToCall = PMHandler.getClassName();
					Class classObj = Class.forName(methodToCall);
					PasswordManager passwordResetInterface = (PasswordManager) classObj.newInstance();
					boolean isPwdPolEnabled = passwordResetInterface.isPwdPolicyEnabled(domainName);
					result += "|type:AES|pwdpolenabled:"+String.valueOf(isPwdPolEnabled);
					
					// addAgentDetails swallows its own failures, so the key is still returned even
					// when the row was not saved.
					PMHandler.addAgentDetails(hostID, machineName, domainName, "AES", uniqueKey);
					request.setAttribute("RESPONSE", result);
				} else {
					request.setAttribute("RESPONSE", "Failed");
				}
			} else if (req.equals("invalidate")) {
				String key = request.getParameter("key");
				String forceDelete = "";
				if (request.getParameterMap().containsKey("forcedelete")) {
					forceDelete = request.getParameter("forcedelete");
				}
				boolean otpValid = false;
				String timebytes = request.getParameter("tB");
				// A forced delete needs forcedelete=true plus a matching OTP from tB. Otherwise
				// the request must carry the key derived from the stored salt. This branch sets no
				// RESPONSE.
				if (forceDelete.equals("true") && timebytes != null) {
					Long OTP = generateOTP(timebytes);
					otpValid = OTP != null && OTP == otpFromRequest;
				}
				if ((forceDelete.equals("true") && otpValid) || PMHandler.isValidKey(key, encryptionKeyinDB)) {
					PMHandler.deleteAgentDetails(hostID, machineName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("RESPONSE", "ADSSP_PASSWORD_AGENT_API_EXCEPTION");
		}
		return mapping.findForward("success");
	}

	/**
	 * The OTP for the comma-separated time bytes, or null when no OTP algorithm is configured.
	 */
	private static Long generateOTP(String timebytes) throws Exception {
		int iterator = 0;
		byte[] timeBytes = new byte[8];
		// Parses the same way as getChangeStatus: values wrap into bytes, and more than eight
		// throw to the caller.
		for (String b : timebytes.split(",")) {
			timeBytes[iterator++] = (byte) Integer.parseInt(b);
		}
		JSONObject otpDetails = PMHandler.getOTPAlgorithm();
		if (otpDetails == null) {
			return null;
		}
		return OTPUtil.generateOTP(timeBytes, (String) otpDetails.get("ALGORITHM"), (String) otpDetails.get("SECRET_KEY"));
	}

}
