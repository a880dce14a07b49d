/*
 * Runs NTLM authentication as a servlet filter through the JESPA HttpSecurityService and keeps one
 * configured service instance per domain. doFilter takes the domain from the session and builds
 * and initializes an instance the first time that domain is seen, using properties from the passed
 * table. It then sends the request through that instance's doAction. doAction passes the request
 * straight on when my.disabled is set; otherwise the superclass authenticates it and hands it to
 * InnerFilterChain. InnerFilterChain turns an NTLM-authenticated account into session attributes
 * and a redirect to the container login. onPropertiesUpdate, called by JESPA, keeps the current
 * property map and handles the encrypted service password with AES helpers keyed from SECRET.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.authentication.PAM;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.util.Base64;

import jespa.http.HttpSecurityService;
import jespa.http.HttpSecurityServletRequest;
import jespa.ntlm.NtlmSecurityProvider;
import jespa.security.Account;
import jespa.security.SecurityProvider;
import jespa.security.SecurityProviderException;
import jespa.util.LogStream;

public class NTLMSSOImpl extends HttpSecurityService implements Filter
{
    // phrase from which the password encryption key is derived
    static final String SECRET = "<SECRET_PHRASE>";
	/**
	 * Wraps the caller's chain so that its code runs after the superclass has let the request
	 * through; requests not authenticated by the NTLM provider go on to the wrapped chain
	 * unchanged.
	 */
	class InnerFilterChain implements FilterChain
	{
		FilterChain inner;
		InnerFilterChain(FilterChain inner)
		{
			this.inner = inner;
		}

		public void doFilter(ServletRequest request,ServletResponse response) throws IOException,ServletException
		{
			if (LogStream.level >= 3)
				log.println("NTLMSSOImpl: The request has successfully passed through the HttpSecurityService");

			if (request instanceof HttpSecurityServletRequest)
			{
				if (LogStream.level >= 3)
					log.println("NTLMSSOImpl: The request has been authenticated (or the connection was previously authenticated) by the HttpSecurityService");

				HttpSecurityServletRequest hssr = (HttpSecurityServletRequest)request;
				HttpServletResponse hssres = (HttpServletResponse)response;
				SecurityProvider sp = hssr.getSecurityProvider();
				// Only NTLM provider authentication is handled here; other providers fall through
				// to inner.doFilter.
				if (sp instanceof NtlmSecurityProvider)
				{
					if (LogStream.level >= 3)
						log.println("NTLMSSOImpl: The request has been authenticated (or the connection was previously authenticated) using the NtlmSecurityProvider");

					NtlmSecurityProvider nsp = (NtlmSecurityProvider)sp;

					try
					{
						Account acct = nsp.getAccount(null,null);
						if (LogStream.level >= 3)
                                                {
							log.println("NTLMSSOImpl: getRemoteUser: "+hssr.getRemoteUser()
								+", domain.dns.name="+acct.getProperty("domain.dns.name")
								+", sAMAccountName="+acct.getProperty("sAMAccountName"));
                                                        hssr.getSession().setAttribute("NTLM_DOMAIN",acct.getProperty("domain.dns.name"));
							hssr.getSession().setAttribute("NTLM_USER",acct.getProperty("sAMAccountName"));
							hssr.getSession().setAttribute("NTLM","success");
							hssr.getSession().setAttribute("sso_type","ntlm");
							// The domain sent to the login check is the part of getRemoteUser
							// before the backslash; for example, "CORP\jdoe" gives "CORP". A
							// remote user without a backslash makes substring throw.
							hssres.sendRedirect("/j_security_check?j_username="+acct.getProperty("sAMAccountName")+"&j_password=******&"+PAM.DOMAINNAME+"="+hssr.getRemoteUser().substring(0,hssr.getRemoteUser().indexOf("\\"))+"&AUTHRULE_NAME=CustomSSOAuthenticator");
							// Returning here keeps the redirected request from also reaching the
							// inner chain.
							return;
                                                }
					}
					catch (SecurityProviderException spe)
					{
						// Provider errors are rethrown as ServletException for the container to
						// handle.
						throw new ServletException(spe);
					}
				}
			}

			inner.doFilter(request,response);
		}
	}

	/**
	 * Set by onPropertiesUpdate when jespa.log.path is present.
	 */
	LogStream log = null;
	/**
	 * Holds the map last passed to onPropertiesUpdate; doAction reads my.disabled from it.
	 */
	Map props = null;
	/**
	 * Stored by init and passed to each per-domain instance when it is initialized.
	 */
	FilterConfig config = null;
        /**
         * Per-domain service instances, keyed by the session's domain attribute and created by
         * doFilter.
         */
        Hashtable<String,NTLMSSOImpl> hash = new Hashtable();
        Hashtable<String,String> ipToDomain = new Hashtable();
	
	public void doAction(ServletRequest request,ServletResponse response,FilterChain chain) throws IOException,ServletException
	{
		String disabled = (String)props.get("my.disabled");
		// Example: "TRUE", "1" or "yes" skip authentication, while "0", "false" or a missing entry
		// run it.
		boolean isDisabled = disabled!=null
			&& (disabled.equalsIgnoreCase("true")
				|| disabled.equals("1")
				|| disabled.equalsIgnoreCase("yes"));

		if (isDisabled)
		{
			if (LogStream.level >= 3)
				log.println("NTLMSSOImpl: my.disabled = true, calling chain.doFilter directly");

			chain.doFilter(request,response);
		}
		else
			super.doFilter(request,response,new InnerFilterChain(chain));
	}
        
        /**
         * A new instance is cached only after its first doAction returns, so if that first attempt
         * fails the instance is rebuilt on the next request; any exception sends the request down
         * the original chain instead.
         */
        public void doFilter(ServletRequest request,ServletResponse response,FilterChain chain,Hashtable<String,String> pro) throws IOException,ServletException
	{
            try {
                String domain = (String)((HttpServletRequest)request).getSession().getAttribute("domain");
            
                if(hash.get(domain)==null)
                {
                    NTLMSSOImpl fil = new NTLMSSOImpl();
                    fil.initialize(config,domain,pro);
                    
                    fil.doAction(request, response, null);
                    hash.put(domain, fil);
                }
                else
                {
                    NTLMSSOImpl fil = hash.get(domain);
                    fil.doAction(request, response, null);
                }
            } catch (Exception e) {
                chain.doFilter(request, response);
            }
	}

	/**
	 * Only stores the config; JESPA setup happens per domain in initialize.
	 */
	public void init(FilterConfig config) throws ServletException
	{
		this.config = config;
        }

	/**
	 * Combines fixed defaults with the domain's DNS name, DNS servers, site and service account
	 * from pro, then passes the map to the superclass init.
	 */
	public void initialize(FilterConfig config, String domain, Hashtable<String,String> pro) throws Exception
	{
		Map properties = new HashMap();

		properties.put("provider.classname","jespa.ntlm.NtlmSecurityProvider");

		properties.put("http.parameter.username.name","username");
		properties.put("http.parameter.password.name","password");
                properties.put("http.parameter.logout.name","logout");
                properties.put("http.parameter.anonymous.name","anon");
                
		properties.put("fallback.location","/Home.do?LogoutFromSSO=true");
		properties.put("jespa.log.path","..//logs//jespa.log");
  		properties.put("jespa.log.level","4");

		properties.put("jespa.account.canonicalForm","3");
		// A key missing from pro puts a null value into the map, which HashMap accepts.
		properties.put("jespa.bindstr", pro.get("DOMAIN_DNS_NAME"));
		properties.put("jespa.dns.servers",pro.get("DNS_SERVER"));
		properties.put("jespa.dns.site",pro.get("DNS_SITE"));
        properties.put("jespa.service.acctname", pro.get("ACCOUNT_NAME"));
        properties.put("jespa.service.password", pro.get("ACCOUNT_PASSWORD"));

		try
		{
                    super.init(properties);
		}
		catch (SecurityProviderException spe)
		{
                    throw new ServletException(spe);
		}
	}

	/**
	 * Stores the exception message in the session.
	 */

	protected void onException(SecurityProviderException spe,HttpServletRequest req,HttpServletResponse rsp,SecurityProvider sp) throws SecurityProviderException
	{
		if (LogStream.level >= 4)
			log.println("MyHttpSecurityService: onException: "+spe);

		// getSession(true) creates a session when none exists, so the message always has a session
		// to be stored in.
		HttpSession ssn = req.getSession(true);
                
		ssn.setAttribute("my.message",spe.getMessage());
	}

	/**
	 * Called by JESPA whenever properties are updated.
	 *
	 * <p>Optional properties:</p>
	 *
	 * <ul>
	 * <li><b>my.disabled</b><br>
	 * If "true", "1" or "yes" (case-insensitive), doAction calls chain.doFilter without
	 * any processing. Otherwise normal HttpSecurityService request filtering takes place.</li>
	 * <li><b>my.service.password.encrypted</b><br>
	 * If defined together with a clear-text password, the encrypted form of that password is
	 * logged; if defined without one, it is decrypted into jespa.service.password. The key is
	 * derived from the phrase specified by "SECRET".</li>
	 * </ul>
	 */

	protected void onPropertiesUpdate(Map props) throws SecurityProviderException
	{
		// Kept so that doAction can read my.disabled on each request.
		this.props = props;
		
		super.onPropertiesUpdate(props);

		String logPath = (String)props.get("jespa.log.path");
		if (logPath != null)
		{
			try
			{
				log = LogStream.getInstance();
			}
			catch (Exception ioe)
			{
				throw new SecurityProviderException(0,null,ioe);
			}
		}
		
		// The entry is removed from the map, so it is handled during this update and not kept in
		// props.
		String encpass = (String)props.remove("my.service.password.encrypted");
		if (encpass != null)
		{
			try
			{
				String plaintext = (String)props.get("jespa.service.password");
				if (plaintext != null)
				{
					String ciphertext = passwordEncrypt(plaintext);
					if (ciphertext != null && LogStream.level >= 3)
						log.println("NTLMSSOImpl: my.service.password.encrypted = "+ciphertext);
				}
				else
					props.put("jespa.service.password",passwordDecrypt(encpass));
			}
			catch (GeneralSecurityException gse)
			{
				throw new SecurityProviderException(0,null,gse);
			}
		}
	}

	// this method decrypts passwords encrypted with passwordEncrypt

	String passwordDecrypt(String ciphertext) throws GeneralSecurityException
	{
		// Expected layout is Base64 of a 16-byte IV followed by the AES-CBC ciphertext; data of 16
		// bytes or fewer holds no ciphertext and is rejected.
		byte[] data = Base64.decode(ciphertext);
		if (data == null || data.length <= 16)
			throw new GeneralSecurityException("Invalid encrypted password");
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(data, 0, 16);
		aes.init(Cipher.DECRYPT_MODE,passwordKey(),paramSpec);
		// Decrypts the bytes after the IV and strips the PKCS5 padding; a wrong key or damaged
		// data fails here with a GeneralSecurityException subtype.
		byte[] plaintext = aes.doFinal(data, 16, data.length - 16);
		// Bytes are decoded with the platform default charset, matching the getBytes call in
		// passwordEncrypt.
		return new String(plaintext);
	}

	/**
	 * Takes the first 16 bytes of the SHA-256 digest of SECRET's UTF-8 bytes as an AES-128 key;
	 * both helpers derive the same key on each call.
	 */
	private static SecretKeySpec passwordKey() throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	// this method encrypts passwords for use with passwordDecrypt

	String passwordEncrypt(String plaintext) throws GeneralSecurityException
	{
		// A fresh random IV on each call means encrypting the same password twice gives different
		// output.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		aes.init(Cipher.ENCRYPT_MODE,passwordKey(),paramSpec);
		byte[] ciphertext = aes.doFinal(plaintext.getBytes());
		// Output is the IV followed by the ciphertext; for example, a 5-character ASCII password
		// pads to one 16-byte block, giving 32 bytes before Base64.
		byte[] data = new byte[iv.length + ciphertext.length];
		System.arraycopy(iv, 0, data, 0, iv.length);
		System.arraycopy(ciphertext, 0, data, iv.length, ciphertext.length);
		return Base64.encode(data);
	}

	public void destroy()
	{
		super.destroy();
	}
}
