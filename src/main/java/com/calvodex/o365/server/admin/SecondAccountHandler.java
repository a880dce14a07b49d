/*
 * Command-line tool that, given the argument addSecondAccount, starts a standalone persistence
 * server and opens a Swing window asking for tenant, account and password. On Update, the tenant
 * is matched against the configured accounts and the credentials are checked through Azure AD
 * authentication. On success, the account and password are saved as an AES-encrypted,
 * Base64-encoded JSON under the SECONDARY_ACCOUNT parameter. The database is stopped after a
 * successful save or when the window closes, which also exits the JVM.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecondAccountHandler
{

	private static Logger logger = Logger.getLogger("O365Logger");
	public static void main(String args[]) throws  Exception
	{
		// Any other argument does nothing, and main returns.
		String args1 = args[0];
		if(args1 != null && args1.equals("addSecondAccount"))
		{
		addSecondAccount();
	
	   	}
	}

	/**
	 * The server is started before the frame is built, because the button handler reads account
	 * details and writes parameters through it. A setup failure sets the status label, prints to
	 * standard output and is rethrown wrapped.
	 */
	private static void addSecondAccount()  throws Exception
	{
		PrintWriter out =new PrintWriter(System.out, true);
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();

		final JLabel status = new JLabel();
		try
		{
			standAlonePersistence.startServer();
			JFrame f= new JFrame("Add secondary account");
			JLabel l =new JLabel("Tenant:");
			l.setBounds(20, 20, 200, 30);
			final JTextField tenant = new JTextField();
			tenant.setBounds(100, 20, 200, 30);
			JLabel l1 =new JLabel("Account:");
			l1.setBounds(20, 75, 200, 30);
			final JTextField userName =new JTextField();
			userName.setBounds(100, 75, 200, 30);
			JLabel l2 =new JLabel("Password:");
			l2.setBounds(20, 120, 200, 30);
			final JPasswordField password =new JPasswordField();
			password.setBounds(100, 120, 200, 30);
		    JButton b = new JButton("Update");
		    b.setBounds(100, 160, 80, 30);
		    status.setBounds(20, 180, 200, 100);
		    f.add(status);
		    f.add(tenant);
		    f.add(password);        
		    f.add(l);
			f.add(l1);
			f.add(l2);
			f.add(b);
			f.add(userName);
			f.setSize(400, 300);
			// With a null layout, each component keeps the pixel bounds set above.
			f.setLayout(null);
			f.setVisible(true);

			b.addActionListener(new ActionListener() 
			{
				// Runs on the Swing event thread for each click. A duplicate account name for the
				// matched tenant, an unknown tenant or an authentication error only updates the
				// status label, so the user can retry in the same window.
				public void actionPerformed(ActionEvent e)
				{

					String account = userName.getText();
					String tenantText = tenant.getText() != null ? tenant.getText().trim() : tenant.getText();
					char[] password1= password.getPassword();
					String passwordVal = new String(password1);
					JSONArray accountDetails = Office365Handler.getAccountDetails();
					Long accountId = null;
					boolean saved = false;
					JSONObject accountObj = null;
					// The first configured account whose O365_ACCOUNT equals the trimmed tenant
					// text, ignoring case, is taken; any later match is ignored.
					for(int i=0;i < accountDetails.length() ;i++){
						JSONObject jsonObject = accountDetails.getJSONObject(i);
						if(jsonObject.optString("O365_ACCOUNT").equalsIgnoreCase(tenantText))
						{
							accountId = jsonObject.getLong("O365_ACCOUNT_ID");
							accountObj = jsonObject;							
							break;
						}
					}

					try
					{  
							if(accountId != null)
							{
								// The matched account's ACCOUNT_NAME is compared with the trimmed
								// input, ignoring case.
								if(accountObj.optString("ACCOUNT_NAME").equalsIgnoreCase(account.trim()))
								{
									String errorText="Please provide a different user account. The given user account is already added in the product.";
									status.setText(errorText);
									status.setToolTipText(errorText);
								}else
								{
									// The parameter is stored under the user id of the login named
									// admin, read from AaaLogin.
									DataObject accountDO = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", 0));
									Row aaaLogin = accountDO.getFirstRow("AaaLogin");

									String myKey = "<SECRET_KEY>";
									MessageDigest sha = null;
									// The AES key is the first 16 bytes of the SHA-512 digest of
									// the key string's UTF-8 bytes, which gives a 128-bit key.
									byte[] key = myKey.getBytes("UTF-8");
									sha = MessageDigest.getInstance("SHA-512");
									key = sha.digest(key);
									key = Arrays.copyOf(key, 16);
									SecretKeySpec aes = new SecretKeySpec(key, "AES");

									Cipher cipher = Cipher.getInstance("AES"); 
									cipher.init(Cipher.ENCRYPT_MODE, aes);
									JSONObject accnt = new JSONObject();
									accnt.put("ACCOUNT",account);
									accnt.put("PASSWORD",passwordVal); 

									// The JSON text is turned into bytes with the platform default
									// charset. It is encrypted before authentication, but the
									// result is stored only when authentication returns neither
									// ERROR_CODE nor error.
									byte[] encrypted = cipher.doFinal(accnt.toString().getBytes());

									// The environment defaults to AzureCloud when the matched
									// account has no AZURE_ENVIRONMENT.
									JSONObject authInfo = AzureADTenantConfiguration.authenticateUser(account, passwordVal,accountObj.optString("AZURE_ENVIRONMENT","AzureCloud"),tenantText);
									if(authInfo.has("ERROR_CODE")|| authInfo.has("error"))
										{
										status.setText("Authentication error..");
									}
									else
									{
										ProductHandler.setParam("SECONDARY_ACCOUNT", accountId, (Long)aaaLogin.get("USER_ID"), Base64.encodeBase64String(encrypted));
										saved = true;
										status.setText("success..");

									}
                                   
								}
							}
							else
							{
								status.setText("Tenant not found");
							}

					}
					catch (Exception e1)
					{
						logger.log(Level.INFO, e1.getMessage(),e1);
							
					}
					finally
					{
						
						try
						{
							// The database is stopped once the setting is saved; other outcomes
							// leave it running so the user can try again in the same window.
							if(saved)
							{
								standAlonePersistence.stopDB();
							}
						}
						catch(Exception e1)
						{
							e1.printStackTrace();
						}
					}

				   }
			   });  
               
		  	   // Closing the window calls stopDB even if a save has already stopped the database,
		  	   // logs any failure and then exits the process.
		  	   f.addWindowListener(new WindowAdapter() {
			                 public void windowClosing(WindowEvent windowEvent){
								try
								 {
								standAlonePersistence.stopDB();
								}
								catch(Exception e)
								{
									logger.log(Level.INFO, e.getMessage(),e);
								}
								
			      		System.exit(0);
		     }        
	    }); 
				
			
			
		}
		catch(Exception e)
		{
			status.setText("error..");
			out.println("Password not Changed."+e);
			throw new Exception(e);
		}
	}
}
