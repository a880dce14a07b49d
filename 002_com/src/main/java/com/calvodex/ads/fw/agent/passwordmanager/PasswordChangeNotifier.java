/*
 * Applies a password change sent by an agent through the configured PasswordManager. The username
 * and password arrive as comma-separated integer lists and are decrypted natively with the key
 * stored for the caller's remote host. The user is checked with isValidUser before passwordReset
 * runs, and both calls receive a JSON object holding the client host name, IP, reset time and a
 * localized action label. Every path, errors included, forwards to "success" without setting a
 * reply.
 */
package com.calvodex.ads.fw.agent.passwordmanager;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PasswordChangeNotifier extends DispatchAction {
	private static Logger logger = Logger.getLogger(PasswordChangeNotifier.class.getName());
	public PasswordChangeNotifier() {
	}
	
	public static ActionForward passwordSync (ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try {
			String encryptedUName = request.getParameter("username");
			String domainName = request.getParameter("dn");
			String methodToCall = PMHandler.getClassName(); 
			String encrypted_password = request.getParameter("password");
			String resetTime = request.getParameter("time");
			// With no implementation class configured, nothing is done.
			if (methodToCall != null)
			{
				Class<?> classObj = Class.forName(methodToCall);
				PasswordManager passwordResetInterface= (PasswordManager)classObj.newInstance(); 
				// the last comma-separated value holds the block length
				int block_length = Integer.parseInt(encryptedUName.substring(1+encryptedUName.lastIndexOf(',')));
				// Slots hold block_length values plus the trailing length; for "5,9,2"
				// block_length is 2, giving three slots with index 2 holding 2.
				int[] encryptedUNameBytes = new int[block_length+1];
				int iterator=0;
			    for(String str:encryptedUName.split(",")) 
			    {
			        encryptedUNameBytes[iterator++] = Integer.parseInt(str);
			    }
			    // When exactly block_length values precede the length, this slot is the length
			    // itself, which must be a multiple of 16 ("5,9,2" stops here). Fewer values leave
			    // the slot 0, which passes, and more make the loop throw into the outer catch.
			    if(encryptedUNameBytes[block_length] % 16 != 0) 
			    {
			    	return mapping.findForward("success");
				}
				// The key is found by the direct remote host, not by the forwarded address worked
				// out below.
				String encryptionKey = PMHandler.getEncryptionKey(request.getRemoteHost());
				JSONObject remoteAddr = new JSONObject();
				// A forwarding header takes precedence over the socket address, and host and ip
				// keep this raw value if resolution below throws.
				String ipAddress = request.getHeader("X-FORWARDED-FOR") == null ? request.getRemoteAddr() : request.getHeader("X-FORWARDED-FOR");
				String host = ipAddress;
				String ip = ipAddress;
				try {
					if (ipAddress.contains(",")) {
						Pattern commaSeparatedValuesPattern = Pattern.compile("\\s*,\\s*");
						String[] remoteIpHeaderValue = commaSeparatedValuesPattern.split(ipAddress);
						// Only the first entry of a forwarded chain is kept.
						ipAddress = remoteIpHeaderValue[0];
					}
					String VALID_IPV4_PATTERN1  = "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])):(\\d+)\\s*";
					Pattern VALID_IPV4_PATTERN = null;
					VALID_IPV4_PATTERN = Pattern.compile(VALID_IPV4_PATTERN1, 2);
					Matcher mp = VALID_IPV4_PATTERN.matcher(ipAddress);
					if (mp.matches()) {
						ipAddress = mp.group(1);
					}
					InetAddress addr = InetAddress.getByName(ipAddress);
					// Loopback and wildcard addresses are recorded as this server's own host name
					// with 127.0.0.1.
					if ((!addr.isAnyLocalAddress()) && (!addr.isLoopbackAddress())) {
						host = addr.getCanonicalHostName();
						ip = addr.getHostAddress();
					} else {
						host = InetAddress.getLocalHost().getCanonicalHostName();
						ip = "127.0.0.1";
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				remoteAddr.put("HOST_NAME", host);
				remoteAddr.put("HOST_IP", ip);
				remoteAddr.put("RESET_TIME", resetTime);
				// Without a stored key for the host nothing is decrypted, though the address
				// details were already resolved.
				if ((encryptionKey == null))
				{
					logger.log(Level.INFO, "Encryption key is not setup for the given DC and Domain");
					return mapping.findForward("success");
				}
				

				ADSNativeHandler nativeHandler = new ADSNativeHandler();
				String userName = nativeHandler.getDecryptedText(encryptedUNameBytes, encryptionKey);
				ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
				remoteAddr.put("action", i18n.getString("adssp.common.text.reset_password"));
				if (passwordResetInterface.isValidUser(userName, domainName, remoteAddr))
				{  
					// The password uses the same integer-list format and multiple-of-16 check as
					// the username.
					block_length = Integer.parseInt(encrypted_password.substring(1+encrypted_password.lastIndexOf(',')));
					int[] encrypted_bytes = new int[block_length+1];
					iterator=0;
				    for(String str:encrypted_password.split(",")) 
				    {
				    	encrypted_bytes[iterator++] = Integer.parseInt(str);
				    }
				    if(encrypted_bytes[block_length] % 16 != 0) {
				    	return mapping.findForward("success");
					}
				    String decryptedPassword = nativeHandler.getDecryptedText(encrypted_bytes, encryptionKey);
				    passwordResetInterface.passwordReset(userName, decryptedPassword, domainName, remoteAddr);
				} 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mapping.findForward("success");
	}
}
