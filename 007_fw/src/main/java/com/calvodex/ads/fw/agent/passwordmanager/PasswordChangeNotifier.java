/*
 * Struts dispatch action through which an agent reports a password change. It decrypts the
 * username and the password, sent as comma-separated byte lists, with the key stored for the
 * domain and machine, then hands them to the PasswordManager implementation named by PMHandler.
 * isValidUser must accept the user before the password is even decrypted. Host name, resolved IP,
 * reset time and a localized action label travel along as actionInfo. Every outcome, failures
 * included, forwards to success without setting a response attribute.
 */
package com.calvodex.ads.fw.agent.passwordmanager;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PasswordChangeNotifier extends DispatchAction
{
	private static Logger logger = Logger.getLogger(PasswordChangeNotifier.class.getName());
	public static ActionForward passwordSync(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			String encryptedUName = request.getParameter("username");
			String domainName = request.getParameter("dn");
			String machineName = request.getParameter("mN");
			String encrypted_password = request.getParameter("password");
			String resetTime = request.getParameter("time");
			String methodToCall = PMHandler.getClassName();
			if(methodToCall != null)
			{
				Class<?> classObj = Class.forName(methodToCall);
				PasswordManager passwordResetInterface = (PasswordManager) classObj.newInstance();
				// The last list entry is the cipher length. For example, 32 values plus a trailing
				// 32 fill indexes 0 to 32; index 32 holds 32, and 32 % 16 == 0 passes, while a
				// trailing 20 is rejected. A shorter list leaves that slot 0, which also passes,
				// and a longer one throws and is swallowed.
				int block_length = Integer.parseInt(encryptedUName.substring(encryptedUName.lastIndexOf(',') + 1));
				int encryptedUNameBytes[] = new int[block_length+1];
				int iterator = 0;
				for(String s: encryptedUName.split(",")){
					encryptedUNameBytes[iterator++] = Integer.parseInt(s);
				}
				if(encryptedUNameBytes[block_length]%16 != 0)
				{
					return mapping.findForward("success");
				}
				String encryptionKey = PMHandler.getEncryptionKey(domainName, machineName);
				JSONObject remoteAddr = new JSONObject();
				String ip = request.getRemoteAddr();
				try
				{
					// A wildcard or loopback machine name maps to this server's own address, and a
					// lookup failure keeps the request's remote address.
					InetAddress addr = InetAddress.getByName(machineName);
					if(addr.isAnyLocalAddress() || addr.isLoopbackAddress()){
						ip = InetAddress.getLocalHost().getHostAddress();
					}
					else{
						ip = addr.getHostAddress();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				remoteAddr.put("HOST_NAME",machineName);
				remoteAddr.put("HOST_IP", ip);
				remoteAddr.put("RESET_TIME", resetTime);
				// Checked after the host details are built, so a missing key returns before
				// anything is decrypted.
				if(encryptionKey == null)
				{
					logger.log(Level.INFO, "Encryption key is not setup for the given DC and Domain");
					return mapping.findForward("success");
				}
				ADSNativeHandler nativeHandler = new ADSNativeHandler();
				String userName = nativeHandler.getDecryptedText(encryptedUNameBytes, encryptionKey);
				ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
				remoteAddr.put("action",i18n.getString("adssp.common.text.reset_password"));
				if(passwordResetInterface.isValidUser(userName, domainName, remoteAddr))
				{
					// The password list must pass the same length rule as the username list.
					block_length = Integer.parseInt(encrypted_password.substring(encrypted_password.lastIndexOf(',') + 1));
					int encrypted_bytes[] = new int[block_length+1];
					iterator = 0;
					for(String s: encrypted_password.split(",")){
						encrypted_bytes[iterator++] = Integer.parseInt(s);
					}
					if(encrypted_bytes[block_length]%16 != 0)
					{
						return mapping.findForward("success");
					}
					String decryptedPassword = nativeHandler.getDecryptedText(encrypted_bytes, encryptionKey);
					passwordResetInterface.passwordReset(userName, decryptedPassword, domainName, remoteAddr);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward("success");
	}
}
