/*
 * Reads the HTTPS connector settings from the server configuration, runs the JDK keytool listing
 * on the configured keystore, and pulls fields out of the certificate's Owner line.
 * getCommandForkeyStore builds the keytool command from getKeystoreDetails, and
 * getPropertyFromKeystore runs it and returns the first output line with a given prefix; most
 * public methods chain these two and then parse the distinguished name. getCACert also connects to
 * the server's own host and port with openssl and saves the second certificate of the presented
 * chain to a fixed file, whose existence later calls treat as done. All configuration and output
 * paths are relative, so results depend on the process working directory.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.IOSOperations;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CertificateUtil {

	private static Logger out = Logger.getLogger(CertificateUtil.class.getName());
	
	/**
	 * Returns true at once when the saved file exists. Otherwise the host comes from the keystore
	 * owner's CN and the port from the connector. Returns false only when no second certificate
	 * was read; exceptions while reading or writing are logged and still yield true.
	 */
	public static boolean getCACert() throws Exception {
		File path = new File("..\\MPM\\Certificates");
		File file = new File("..\\MPM\\Certificates\\certnew.cer");
		if(file.exists())
		{
			return true;
		}
		int certNo=0;
		String line=null;
		boolean certEnd=false;
		String cert="";
		String cmdString = getCommandForkeyStore();
		String keystoreOwner = getPropertyFromKeystore(cmdString.toString(),"Owner");
		// For "Owner: CN=host.example, OU=Dept", this gives "host.example, OU=Dept", and the comma
		// cut below leaves "host.example".
		String keystoreCN=keystoreOwner.substring(keystoreOwner.indexOf("CN=")+3);
		if(keystoreCN.indexOf(",")!=-1)
		{
			keystoreCN=keystoreCN.substring(0,(keystoreCN.indexOf(",")));
		}
		File serverXML = new File(".."+File.separator+"conf"+File.separator+"server.xml");
		Document doc = null;
		doc = IOSOperations.parseXmlFile(new FileInputStream(serverXML));
		Element root = doc.getDocumentElement();
		Properties keystoreDetails = getKeystoreDetails(root,"Connector");
		String port=keystoreDetails.getProperty("port").toString();
		String []command = new String[3];
		command[0]="cmd";
		command[1]="/c";
		// cmd /c runs the directory change and openssl in one shell so openssl is found in the
		// bundled folder; -showcerts makes s_client print every certificate in the chain.
		command[2] = "cd ..\\lib\\openssl && openssl s_client -showcerts -connect "+keystoreCN+":"+port;
		Process p = Runtime.getRuntime().exec(command);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		try{
			// certNo counts BEGIN markers, so lines are kept only inside the second certificate,
			// from its BEGIN line through its END line; certEnd stops collection there. For a
			// leaf, intermediate, root chain the intermediate is saved. Lines are joined without
			// newlines.
			while ((line = in.readLine()) != null) {
				if(line.contains("-----BEGIN CERTIFICATE-----"))
				{
					certNo++;
				}
				if(certNo==2 && !certEnd)
				{
					cert=cert+line;
				}
				if(line.contains("-----END CERTIFICATE-----") && certNo==2)
				{
					certEnd=true;
				}
			} 
			out.log(Level.INFO,"certificate="+cert);
		    // The directory is created before the empty check, so it exists even when false is
		    // returned.
		    if(!path.isDirectory())
		    {
		    	path.mkdirs();
		    }
		    if(cert.equals(""))
		    {
		    	return false;
		    }
		    file.createNewFile();
		    FileWriter fw = new FileWriter(file.getAbsoluteFile());
		    BufferedWriter bw = new BufferedWriter(fw);
		    bw.write(cert);
		    bw.close();
		} catch (Exception e){
			out.log(Level.INFO,e.getLocalizedMessage());
		} finally{
			in.close();
			stdError.close();
		}
		return true;
	}

	/**
	 * Each attribute is looked up with StrUtil.getSubString and added only when non-null, so
	 * missing attributes are absent from the JSON. On any exception the stack trace is printed and
	 * the fields gathered so far are returned.
	 */
	public static JSONObject getCertProps()
	{
		JSONObject certProps = new JSONObject();
		try
		{
			String cmdString = getCommandForkeyStore();
			String keystoreOwner =  getPropertyFromKeystore(cmdString.toString(),"Owner");
			String keystoreParam = StrUtil.getSubString(keystoreOwner, "CN=");
			if(keystoreParam!=null)
			{
				certProps.put("COMMON_NAME", keystoreParam);
			}
			keystoreParam = StrUtil.getSubString(keystoreOwner, "OU=");
			if(keystoreParam!=null)
			{
				certProps.put("OU", keystoreParam);
			}
			keystoreParam = StrUtil.getSubString(keystoreOwner, "O=");
			if(keystoreParam!=null)
			{
				certProps.put("ORGANIZATION", keystoreParam);
			}
			keystoreParam = StrUtil.getSubString(keystoreOwner, "L=");
			if(keystoreParam!=null)
			{
				certProps.put("LOCALITY", keystoreParam);
			}
			keystoreParam = StrUtil.getSubString(keystoreOwner, "ST=");
			if(keystoreParam!=null)
			{
				certProps.put("STATE", keystoreParam);
			}
			keystoreParam = StrUtil.getSubString(keystoreOwner, "C=");
			if(keystoreParam!=null)
			{
				certProps.put("COUNTRY_CODE", keystoreParam);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return certProps;
	}
	// gets the keystore details from server.xml
	public static Properties getKeystoreDetails(Element root,String st){
		// Only elements of the given tag that carry keystoreFile contribute; when several do, each
		// later one overwrites the same keys, so the last match wins. With no match the result is
		// empty.
		Properties pp = new Properties();
		NodeList nodelist = root.getElementsByTagName(st);
		for (int i = 0; i < nodelist.getLength(); i++)
		{
			Node node = (Node) nodelist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) nodelist.item(i);
				if (element.hasAttribute("keystoreFile"))
				{				
					String keystoreFile = element.getAttribute("keystoreFile");
					String storePass = element.getAttribute("keystorePass");
					String port = element.getAttribute("port");
					// This placeholder is not a real password, so the stored password is fetched
					// from DeviceEnrollHandler instead.
					if(storePass.equals("${adssp.keystorePass}"))
					{
						storePass = DeviceEnrollHandler.getMDSInstance().getEncryptedKeyStorePassword();
					}
					// Every "./" becomes "../", e.g. "./conf/keystore.jks" becomes
					// "../conf/keystore.jks", matching the parent-relative paths used elsewhere.
					pp.put("file",keystoreFile.replace("./","../"));
					pp.put("pass",storePass);
					pp.put("port",port);
				}
			}
		}
		return pp;
	}
	
	/**
	 * Returns one space-separated command string, or null when the configuration cannot be read or
	 * has no keystore entry. The string is later split on whitespace, so the file name and
	 * password must contain no spaces.
	 */
	public static String getCommandForkeyStore()
	{
		File serverXML = new File(".."+File.separator+"conf"+File.separator+"server.xml");
		Document doc = null;
		try
		{
			doc = IOSOperations.parseXmlFile(new FileInputStream(serverXML));
			Element root = doc.getDocumentElement();
			Properties keystoreDetails = getKeystoreDetails(root,"Connector");
			// Constructs the keytool list command
			String fileName=keystoreDetails.getProperty("file").toString();
			StringBuilder cmdString = new StringBuilder();
			
			cmdString.append("keytool -list -v -keystore ");
			cmdString.append(fileName);
			cmdString.append(" -storepass ");
			String password = keystoreDetails.getProperty("pass");
			cmdString.append(password);
			// Files named with ".pfx" are PKCS12 and keytool needs the store type stated
			// explicitly.
			if(fileName.contains(".pfx"))
			{
				out.log(Level.INFO,"The SSL certificate is in PFX format");
				cmdString.append(" -storetype PKCS12");
			}
			return cmdString.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Any exception, including one from a null command, leaves the result false.
	 */
	public static boolean verifyKeystoreID(String serverName)
	{
		boolean result=false;
		try{
			String cmdString = getCommandForkeyStore();
			result=verifyKeystoreOwner(cmdString.toString(),"Owner",serverName);
		}catch(Exception e){
			out.log(Level.INFO,"Exception occured at verifyKeyStoreID "+e.getMessage());
		}
		return result;
	}
	// Matches the serverName with the keystore attribute
	public static boolean verifyKeystoreOwner(String command,String matchStr, String serverName) {

			String cName;
			try {
				cName=getPropertyFromKeystore(command,matchStr); 
				cName=cName.substring(cName.indexOf("CN=")+3);
				if(cName.indexOf(",")!=-1)
				{
					cName = cName.substring(0,(cName.indexOf(",")));
				}
				//if the certificate CN contains * as WildCard character
				if(cName.contains("*"))
				{
					out.log(Level.INFO,"The SSL certificate contains WildCard character '*'");
					StringBuilder strB = new StringBuilder();
					// Builds a regex where each '*' becomes ".*" and each '.' the literal "[.]".
					// Example: "*.example.com" becomes ".*[.]example[.]com", which matches
					// "mail.example.com" and also "a.b.example.com" because ".*" spans dots.
					// matches() needs the whole name to fit and is case-sensitive, unlike the
					// plain comparison below.
					for (int i = 0; i < cName.length(); i++)
					{
					    if ( cName.charAt(i) == '*' )
						{
					        strB.append(".*");
						}
					    else if (cName.charAt(i) == '.')
						{
					        strB.append("[.]");	
						}
						else
						{
							strB.append(cName.charAt(i));
						}
					}
					Pattern p = Pattern.compile(strB.toString());
					Matcher m = p.matcher(serverName);
					out.log(Level.INFO, "Matching pattern    "+strB.toString()+"    with serverName - "+serverName);
					return m.matches();
				}
				// Without a wildcard, names compare case-insensitively.
				if (cName.toLowerCase().equals(serverName.toLowerCase()))
				{
					return true;
				}
				else
				{
					out.log(Level.INFO, "SSL Certified Server Name check failed. Name in Certificate: "+cName.toLowerCase()+" and Name of the Server: "+serverName.toLowerCase());
				}
			}catch (Exception e) {out.log(Level.INFO,"Exception occured at verifyKeystoreOwner "+e.getMessage());return false;} 
			return false;
	}

	//Gets the property(Owner,Issuer) of the certificate from keytool list command
	public static String getPropertyFromKeystore(String command,String matchStr) throws Exception
	{

		// pb.command() returns the builder's own argument list, so the set calls below change the
		// arguments that are started.
		ProcessBuilder pb = new ProcessBuilder(command.split("\\s+"));
		List<String> args = pb.command();
		// Requires a value right after -storepass; that value moves into KEYSTORE_PASS and the
		// flag becomes "-storepass:env".
		int passIndex = args.indexOf("-storepass");
		if(passIndex != -1)
		{
			// keytool reads the password from the environment, so it is not shown in the process list
			pb.environment().put("KEYSTORE_PASS", args.get(passIndex + 1));
			args.set(passIndex, "-storepass:env");
			args.set(passIndex + 1, "KEYSTORE_PASS");
		}
		Process p = pb.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		String line=null;
		try{
			// With matchStr "Owner" this returns a line like "Owner: CN=host, OU=Dept, ...". If no
			// line matches, the loop ends with line null, so null is returned.
			while ((line = in.readLine()) != null) {
				if(line.startsWith(matchStr))
				{
					return line;
				}
			} 
		} catch (Exception e){
			out.log(Level.INFO,e.getLocalizedMessage());
		} finally{
			in.close();
			stdError.close();
		}
		return line;
	}
	
	
	/**
	 * Returns true only when every owner field equals a fixed set of values; any parsing failure
	 * is logged and returns false.
	 */
	public static boolean isSelfSignedCertificate()
	{
		try
		{
			String cmdString = getCommandForkeyStore();
			String keystoreOwner = getPropertyFromKeystore(cmdString.toString(),"Owner");
			// CN, OU, O, L and ST are each cut at the next comma, so all must be present and
			// followed by a comma or substring throws; C is taken to the end of the line.
			String keystoreCN=keystoreOwner.substring(keystoreOwner.indexOf("CN=")+3);
			keystoreCN=keystoreCN.substring(0,(keystoreCN.indexOf(",")));
			String keystoreOU=keystoreOwner.substring(keystoreOwner.indexOf("OU=")+3);
			keystoreOU=keystoreOU.substring(0,(keystoreOU.indexOf(",")));
			String keystoreO=keystoreOwner.substring(keystoreOwner.indexOf("O=")+2);
			keystoreO=keystoreO.substring(0,(keystoreO.indexOf(",")));
			String keystoreL=keystoreOwner.substring(keystoreOwner.indexOf("L=")+2);
			keystoreL=keystoreL.substring(0,(keystoreL.indexOf(",")));
			String keystoreST=keystoreOwner.substring(keystoreOwner.indexOf("ST=")+3);
			keystoreST=keystoreST.substring(0,(keystoreST.indexOf(",")));
			String keystoreC=keystoreOwner.substring(keystoreOwner.indexOf("C=")+2);
			keystoreC=keystoreC.substring(0,(keystoreC.length()));
			if(keystoreCN.equals("www.vendor-product-two.example")&&keystoreOU.equals("Sample Product")
					&& keystoreO.equals("ExampleVendor Inc")&& keystoreL.equals("Sampletown")
					&& keystoreST.equals("CA") && keystoreC.equals("US"))
			{
				return true;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			out.log(Level.WARNING, "Exception occured while checking ifSelfSignedCertificate");
			return false;
		}
		return false;
	}
}
