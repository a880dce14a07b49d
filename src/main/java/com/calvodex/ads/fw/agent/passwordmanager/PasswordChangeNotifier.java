/*
 * Receives a password change pushed by a registered agent. It decrypts the user name and password
 * with the salt stored for the sending host and hands them to the configured PasswordManager
 * implementation. The password is decrypted and reset only after the user passes isValidUser.
 * Every outcome, errors included, forwards to "success" with no response attribute, so the agent
 * gets the same reply whatever happens.
 */
package com.calvodex.ads.fw.agent.passwordmanager;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PasswordChangeNotifier extends DispatchAction {

	private static Logger logger = Logger.getLogger(PasswordChangeNotifier.class.getName());

	public static ActionForward passwordSync(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		try {
			String encryptedUName = request.getParameter("username");
			String domainName = request.getParameter("dn");
			String encrypted_password = request.getParameter("password");
			String methodToCall = "";
			String encryptionKey = "";
			String resetTime = request.getParameter("time");

			methodToCall = PMHandler.getClassName();

			if (methodToCall != null) {

				Class<?> classObj = Class.forName(methodToCall);
				PasswordManager passwordResetInterface = (PasswordManager) classObj.newInstance();

				// the last comma-separated value gives the block length of the encrypted data
				int block_length = Integer.parseInt(encryptedUName.substring(encryptedUName.lastIndexOf(',') + 1));
				// With exactly block_length values before it, the trailing length lands at index
				// block_length, and the check below requires that length to be a multiple of 16.
				// For example, 32 values followed by "32" pass, and 20 values followed by "20"
				// return early. Extra values overflow the array and are swallowed by the catch.
				int[] encryptedUNameBytes = new int[block_length + 1];
				int iterator = 0;
				for (String l : encryptedUName.split(",")) {
					encryptedUNameBytes[iterator++] = Integer.parseInt(l);
				}
				if (encryptedUNameBytes[block_length] % 16 != 0) {
					return mapping.findForward("success");
				}

				// The salt registered for this host doubles as the decryption key, and an
				// unregistered host stops here.
				encryptionKey = PMHandler.getEncryptionKey(request.getRemoteHost());
				JSONObject remoteAddr = new JSONObject();
				remoteAddr.put("HOST_NAME", request.getRemoteHost());
				remoteAddr.put("HOST_IP", request.getRemoteAddr());
				remoteAddr.put("RESET_TIME", resetTime);

				if (encryptionKey == null) {
					logger.log(Level.INFO, "Encryption key is not setup for the given DC and Domain");
					return mapping.findForward("success");
				}
				ADSNativeHandler nativeHandler = new ADSNativeHandler();
				String userName = nativeHandler.getDecryptedText(encryptedUNameBytes, encryptionKey);
				ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
				remoteAddr.put("action", i18n.getString("adssp.common.text.reset_password"));

				if (passwordResetInterface.isValidUser(userName, domainName, remoteAddr)) {
					// The password uses the same length-suffixed format and multiple-of-16 check
					// as the user name.
					block_length = Integer
							.parseInt(encrypted_password.substring(encrypted_password.lastIndexOf(',') + 1));
					int[] encrypted_bytes = new int[block_length + 1];
					iterator = 0;
					for (String l : encrypted_password.split(",")) {
						encrypted_bytes[iterator++] = Integer.parseInt(l);
					}
					if (encrypted_bytes[block_length] % 16 != 0) {
						return mapping.findForward("success");
					}
					String decryptedPassword = nativeHandler.getDecryptedText(encrypted_bytes, encryptionKey);
					passwordResetInterface.passwordReset(userName, decryptedPassword, domainName, remoteAddr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("success");
	}

}
