/*
 * Reads and checks the server's SSL setup. The Connector element of conf/server.xml names the
 * keystore, its password, alias and port, and the keystore helpers here start from that. One group
 * runs keytool, or openssl for the served chain, and parses lines of their text output:
 * getCommandForkeyStore builds the command that getPropertyFromKeystore runs. The other group
 * loads keystores and certificate files in-process through java.security and Bouncy Castle to
 * read, validate, sign and package certificates and keys. The fixed paths are relative to the
 * working directory and reach conf through its parent.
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
     * Saves the second certificate that the HTTPS connector presents into certnew.cer and reports
     * whether such a file is in place. The host is the CN of the keystore owner and the port comes
     * from the same Connector element, so both must resolve for openssl to connect. The command
     * goes through cmd /c with backslash paths, so it needs a Windows shell.
     */
    public static boolean getCACert() throws Exception
    {
        
        File path = new File("..\\MPM\\Certificates");             
        File file = new File("..\\MPM\\Certificates\\certnew.cer");
        // An existing certnew.cer skips the whole lookup, so an old file is kept until it is
        // removed.
        if(file.exists()){
            return true;
        }
        int certNo = 0;
        boolean certEnd = false;
        String cert="";
        String line = null;
        String cmdString = getCommandForkeyStore();
        String keystoreOwner = CertificateUtil.getPropertyFromKeystore(cmdString.toString(),"Owner");
        // An owner line such as 'Owner: CN=host.example, OU=IT' gives 'host.example': the text
        // after CN= up to the next comma, or to the end when CN is the last attribute. A null
        // owner line throws out of this method, because this code sits before the try.
        String keystoreCN = keystoreOwner.substring(keystoreOwner.indexOf("CN=")+3);
        if(keystoreCN.indexOf(",") != -1){
            keystoreCN = keystoreCN.substring(0,keystoreCN.indexOf(","));
        }
        File serverXML = new File(".."+File.separator+"conf"+File.separator+"server.xml");
        Document doc = null;
        doc= IOSOperations.parseXmlFile(new FileInputStream(serverXML));
        Element root = doc.getDocumentElement();
        Properties keystoreDetails = CertificateUtil.getKeystoreDetails(root,"Connector");
        // The port comes from the last Connector that has a keystoreFile. A missing port attribute
        // gives an empty string, not null.
        String port = keystoreDetails.getProperty("port").toString();
        String[] command = new String[3];
        command[0]="cmd";
        command[1]="/c";
        command[2]="cd ..\\lib\\openssl && openssl s_client -showcerts -connect "+keystoreCN+":"+port;
        Process p = Runtime.getRuntime().exec(command);
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));        
        try
        {     
            // keep only the second certificate of the presented chain
            while ((line = in.readLine()) != null) {
                // For a chain of three, the first BEGIN line sets certNo to 1. The second sets it
                // to 2 before the copy check, so that BEGIN line is copied, and so is its END
                // line, because certEnd is set after the copy. The third BEGIN raises certNo to 3,
                // and nothing more is taken.
                if(line.contains("-----BEGIN CERTIFICATE-----"))
                {
                    certNo = certNo+1;
                }
                if(certNo ==2 && !certEnd){
                    cert += line + "\n";
                }
                if(line.contains("-----END CERTIFICATE-----") && certNo ==2)
                {
                    certEnd=true;
                }
            }  
            out.log(Level.INFO,"certificate="+cert);
            // The Certificates folder is created even when no certificate is found.
            if(!path.isDirectory())
            {
                path.mkdirs();
            }  
            // A chain of only one certificate leaves cert empty, so false is returned and no file
            // is written.
            if(cert.equals(""))
            {
                return false;
            }
            // createNewFile does nothing when the file already exists; the FileWriter then
            // truncates and rewrites it.
            file.createNewFile();
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(cert);
            bw.close();
        }
        catch(Exception e)
        {
            // A failure here is only logged, and the method still returns true after the finally
            // block.
            out.log(Level.INFO, e.getLocalizedMessage());
        }
        finally
        {
            in.close();
            stdError.close();
        }
        return true;
    }
    
    /**
     * Splits the keystore owner line into JSON fields, one for each attribute for which
     * StrUtil.getSubString returns non-null. Absent attributes leave their key out. On any
     * failure, whatever was collected so far is returned, which may be an empty object.
     */
    public static JSONObject getCertProps()
    {
        JSONObject certProps = new JSONObject();
        try{
           String cmdString = getCommandForkeyStore();
           String keystoreOwner = CertificateUtil.getPropertyFromKeystore(cmdString.toString(),"Owner");
           String keystoreParam = StrUtil.getSubString(keystoreOwner, "CN=");
           if(keystoreParam!= null){
               certProps.put("COMMON_NAME",keystoreParam);
           }
           keystoreParam = StrUtil.getSubString(keystoreOwner, "OU=");
           if(keystoreParam!= null){
               certProps.put("OU",keystoreParam);
           }
           keystoreParam = StrUtil.getSubString(keystoreOwner, "O=");
           if(keystoreParam!= null){
               certProps.put("ORGANIZATION",keystoreParam);
           }
           keystoreParam = StrUtil.getSubString(keystoreOwner, "L=");
           if(keystoreParam!= null){
               certProps.put("LOCALITY",keystoreParam);
           }
           keystoreParam = StrUtil.getSubString(keystoreOwner, "ST=");
           if(keystoreParam!= null){
               certProps.put("STATE",keystoreParam);
           }
           keystoreParam = StrUtil.getSubString(keystoreOwner, "C=");
           if(keystoreParam!= null){
               certProps.put("COUNTRY_CODE",keystoreParam);
           }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return certProps;
    }  
    
    
    /**
     * Collects the keystore settings from the elements under root with the given tag name.
     * Elements without a keystoreFile attribute are passed over. When several have one, each
     * overwrites the keys of the one before, so the last wins. An alias from an earlier element
     * stays when a later one has none. Empty Properties means no such element.
     */
    public static Properties getKeystoreDetails(Element root, String st)
    { 
        Properties pp = new Properties();
        NodeList nodelist = root.getElementsByTagName(st);
        Element element;
        String keystoreFile,storePass,alias,port;
        for(int i=0;i < nodelist.getLength() ; i++ )
        {
            Node node = nodelist.item(i);
            if(node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }            
            element = (Element)nodelist.item(i);
            if(element.hasAttribute("keystoreFile"))
            {
                keystoreFile = element.getAttribute("keystoreFile");
                // getAttribute gives an empty string for a missing attribute, so storePass and
                // port are never null here.
                storePass = element.getAttribute("keystorePass");
                alias = element.getAttribute("keyAlias");
                port = element.getAttribute("port");
                // The literal placeholder in server.xml is replaced by the password from
                // getEncryptedKeyStorePassword; any other value is used as written.
                if(storePass.equals("${adssp.keystorePass}"))
                {
                    storePass = DeviceEnrollHandler.getMDSInstance().getEncryptedKeyStorePassword();
                }
                // Example: ./conf/server.keystore becomes ../conf/server.keystore, the same base
                // as the ../conf path used for server.xml itself. Every ./ in the string is
                // replaced, not only a leading one.
                pp.put("file",keystoreFile.replace("./","../"));
                pp.put("pass",storePass);
                pp.put("port",port);
                if(alias != null && !alias.equals(""))
                {
                    pp.put("alias",alias);
                }                
            }              
        }
        return pp;   
    }
    /**
     * Builds the keytool -list -v command line for the connector's keystore entry, with the
     * password inline after -storepass; getPropertyFromKeystore moves it into the environment
     * before running. Returns null on any failure, for example a missing server.xml, or no
     * Connector with a keystoreFile, since getProperty("file") is then null and toString throws.
     */
    public static String getCommandForkeyStore(){
        
        File serverXML = new File(".."+File.separator+"conf"+File.separator+"server.xml");
        Document doc = null;
        try{
            doc= IOSOperations.parseXmlFile(new FileInputStream(serverXML));
            Element root = doc.getDocumentElement();
            Properties keystoreDetails = getKeystoreDetails(root,"Connector");
            String fileName = keystoreDetails.getProperty("file").toString();
            StringBuilder cmdString = new StringBuilder();
            cmdString.append("keytool -J-Duser.language=en -list -v -keystore ");
            cmdString.append(fileName);
            cmdString.append(" -storepass ");
            String password = keystoreDetails.getProperty("pass");
            cmdString.append(password);
            // Only a name containing .pfx switches to PKCS12; a .p12 name is listed with keytool's
            // default store type.
            if(fileName.contains(".pfx"))
            {
                out.log(Level.INFO, "The SSL certificate is in PFX format");
                cmdString.append(" -storetype PKCS12");
            }
            String alias = "tomcat";
            if((keystoreDetails.getProperty("alias") != null))
            {
                alias = keystoreDetails.getProperty("alias");                
            }
            else
            {
                // With no keyAlias, keytool runs once without -alias and the first 'Alias name'
                // line is used. For example, 'Alias name: tomcat' becomes 'tomcat' by dropping the
                // label and the one space after it.
                alias = CertificateUtil.getPropertyFromKeystore(cmdString.toString(),"Alias name");
                if(alias.contains("Alias name:"))
                {
                    alias = alias.substring("Alias name:".length()+1,alias.length());
                }                
            }
            cmdString.append(" -alias "+alias);
            return cmdString.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * True only when the CN of the keystore owner matches serverName, as verifyKeystoreOwner
     * defines a match. A null command from getCommandForkeyStore throws on toString, is logged
     * here and gives false.
     */
    public static boolean verifyKeystoreID(String serverName){
        boolean result = false;
        try{
            String cmdString = getCommandForkeyStore();
            result = verifyKeystoreOwner(cmdString.toString(),"Owner",serverName);
        } catch (Exception e){
            out.log(Level.INFO, "Exception occured at verifyKeyStoreID "+e.getMessage());
        }
        return result;
    }
    
    /**
     * Runs the command, takes the line that starts with matchStr and compares its CN with
     * serverName. The comparison ignores case for a plain name and uses a regular expression when
     * the CN holds a wildcard. Any failure, including no matching line, returns false.
     */
    public static boolean verifyKeystoreOwner(String command, String matchStr, String serverName){
        try{
            String cName = getPropertyFromKeystore(command,matchStr);
            cName = cName.substring(cName.indexOf("CN=")+3);
            if(cName.indexOf(",") != -1){
                cName = cName.substring(0,cName.indexOf(","));
            }
            if(cName.contains("*")){
               out.log(Level.INFO, "The SSL certificate contains WildCard character '*'");
               StringBuilder strB = new StringBuilder();
               // Each '*' becomes '.*', each '.' becomes the literal '[.]', and other characters
               // are copied as they are. So '*.corp.example' becomes '.*[.]corp[.]example', which
               // matches 'host.corp.example' and also 'a.b.corp.example', since '.*' spans dots.
               // This match is case-sensitive, unlike the plain branch.
               for(int i=0; i<cName.length();i++){
                   if(cName.charAt(i) == '*')
                   {
                       strB.append(".*");
                   }
                   else if(cName.charAt(i) == '.')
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
               out.log(Level.INFO,"Matching pattern    "+strB.toString()+"    with serverName - "+serverName);
               return m.matches();
            } else if(cName.toLowerCase().equals(serverName.toLowerCase()))
            {
                return true;
            }
            else{
                 out.log(Level.INFO, "SSL Certified Server Name check failed. Name in Certificate: "+cName.toLowerCase()+" and Name of the Server: "+serverName.toLowerCase());
            }
        }catch(Exception e){
            out.log(Level.INFO, "Exception occured at verifyKeystoreOwner "+e.getMessage());
        }
        return false;
    }
    
    /**
     * Runs the command and returns the first stdout line that starts with matchStr, or null when
     * the output ends without one. The command is split on runs of whitespace, so no argument, the
     * password and keystore path included, can hold a space. Reading stops at the match, and the
     * process is not waited for.
     */
    public static String getPropertyFromKeystore(String command, String matchStr) throws Exception{                  
        String line = null;        
        ProcessBuilder pb = new ProcessBuilder(command.split("\\s+"));
        List<String> args = pb.command();
        int passIndex = args.indexOf("-storepass");
        if(passIndex != -1)
        {
            // keytool reads the password from the environment, so it is not shown in the process list
            pb.environment().put("KEYSTORE_PASS", args.get(passIndex + 1));
            // The flag and its value are rewritten in place in the builder's own list, so the
            // count and order of the other arguments stay the same.
            args.set(passIndex, "-storepass:env");
            args.set(passIndex + 1, "KEYSTORE_PASS");
        }
        Process p = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));        
        try{           
            // The empty loop body only skips lines; when the loop ends, line holds either the
            // match or null.
            while ((line = in.readLine()) != null && !line.startsWith(matchStr)) 
            {
            }  
        }
        catch(Exception e)
        {
            out.log(Level.INFO, e.getLocalizedMessage());
        }
        finally
        {
            in.close();
            stdError.close();
        }
        return line;
    }
    
    /**
     * Decides self-signed by name only: true just when the keystore owner's CN, OU, O, L, ST and C
     * all equal the fixed values below. The certificate's issuer and signature are not looked at,
     * and any failure gives false.
     */
    public static boolean isSelfSignedCertificate(){
        try{
              String cmdString = getCommandForkeyStore();
              String keystoreOwner = CertificateUtil.getPropertyFromKeystore(cmdString.toString(),"Owner");
              String keystoreCN = "",keystoreOU="",keystoreO="",keystoreL="",keystoreST="",keystoreC="";
              // Each attribute is cut from after its marker to the next comma, so every one but C
              // needs a comma after it, or substring(0, -1) throws and the method returns false. C
              // is taken to the end of the line. The test > 0 suffices because the line starts
              // with 'Owner:', so no marker sits at index 0.
              if(keystoreOwner.indexOf("CN=") > 0)
              {
                  keystoreCN = keystoreOwner.substring(keystoreOwner.indexOf("CN=")+3);
                  keystoreCN = keystoreCN.substring(0,keystoreCN.indexOf(","));
              }
              if(keystoreOwner.indexOf("OU=") > 0)
              {
                  keystoreOU = keystoreOwner.substring(keystoreOwner.indexOf("OU=")+3);
                  keystoreOU = keystoreOU.substring(0,keystoreOU.indexOf(","));
              }
              if(keystoreOwner.indexOf("O=") > 0)
              {
                  keystoreO = keystoreOwner.substring(keystoreOwner.indexOf("O=")+2);
                  keystoreO = keystoreO.substring(0,keystoreO.indexOf(","));
              }
              if(keystoreOwner.indexOf("L=") > 0){
                  keystoreL = keystoreOwner.substring(keystoreOwner.indexOf("L=")+2);
                  keystoreL = keystoreL.substring(0,keystoreL.indexOf(","));
              }
              if(keystoreOwner.indexOf("ST=") > 0){
                  keystoreST = keystoreOwner.substring(keystoreOwner.indexOf("ST=")+3);
                  keystoreST = keystoreST.substring(0,keystoreST.indexOf(","));
              }
              if(keystoreOwner.indexOf("C=") > 0){
                  keystoreC = keystoreOwner.substring(keystoreOwner.indexOf("C=")+2);
                  keystoreC = keystoreC.substring(0,keystoreC.length());
              }
              if(keystoreCN.equals("www.product-b.example") && keystoreOU.equals("Product B") && keystoreO.equals("Example Acme Corporation") )
              {
                  if(keystoreL.equals("Exampleville") && keystoreST.equals("CA") && keystoreC.equals("US"))
                  {
                      return true;
                  }
              }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            out.log(Level.WARNING, "Exception occured while checking ifSelfSignedCertificate");
        }
        return false;
    }

    /** Every X.509 certificate in a file: PEM or DER, one certificate or a PKCS#7 bundle (p7b). */
    public static java.util.ArrayList<java.security.cert.X509Certificate> readX509Certificates(File file) throws java.security.cert.CertificateException
    {
        java.util.ArrayList<java.security.cert.X509Certificate> certificates = new java.util.ArrayList<>();
        java.security.cert.CertificateFactory factory = java.security.cert.CertificateFactory.getInstance("X.509");
        try (java.io.InputStream in = new java.io.BufferedInputStream(new FileInputStream(file)))
        {
            // Certificates of another type are left out, so the list can be shorter than what the
            // file holds.
            for (java.security.cert.Certificate certificate : factory.generateCertificates(in))
            {
                if (certificate instanceof java.security.cert.X509Certificate)
                {
                    certificates.add((java.security.cert.X509Certificate) certificate);
                }
            }
        }
        catch (java.io.IOException e)
        {
            // Read failures are rethrown as CertificateException, so callers catch one type for
            // both unreadable and malformed files.
            throw new java.security.cert.CertificateException("Cannot read " + file, e);
        }
        return certificates;
    }

    /** The first X.509 certificate in a PEM or DER file. */
    public static java.security.cert.X509Certificate readX509Certificate(File file) throws java.security.cert.CertificateException
    {
        java.util.ArrayList<java.security.cert.X509Certificate> certificates = readX509Certificates(file);
        // A file that parses to no certificates becomes an error here rather than a null.
        if (certificates.isEmpty())
        {
            throw new java.security.cert.CertificateException("No certificate in " + file);
        }
        return certificates.get(0);
    }

    /**
     * Length of the certificate chain of the SSL connector's keystore entry in conf/server.xml;
     * 0 when there is no such keystore or it cannot be read.
     */
    public static int getCertificateChainLength()
    {
        try
        {
            Document doc = IOSOperations.parseXmlFile(new FileInputStream(new File(".."+File.separator+"conf"+File.separator+"server.xml")));
            Properties keystoreDetails = getKeystoreDetails(doc.getDocumentElement(), "Connector");
            String fileName = keystoreDetails.getProperty("file");
            if (fileName == null)
            {
                return 0;
            }
            String lowerName = fileName.toLowerCase();
            // The store type follows the file extension: .pfx and .p12 open as PKCS12, any other
            // name as the JVM default type, the same rule loadServerKeyEntry uses.
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance(lowerName.endsWith(".pfx") || lowerName.endsWith(".p12") ? "PKCS12" : java.security.KeyStore.getDefaultType());
            // A missing pass gives an empty password rather than null.
            char[] password = keystoreDetails.getProperty("pass", "").toCharArray();
            try (java.io.InputStream in = new FileInputStream(fileName))
            {
                keyStore.load(in, password);
            }
            String alias = keystoreDetails.getProperty("alias");
            // With no keyAlias, the first key entry in the order aliases() gives is used. A
            // keystore holding only trusted certificates leaves alias null, and the result is 0.
            if (alias == null)
            {
                for (String name : java.util.Collections.list(keyStore.aliases()))
                {
                    if (keyStore.isKeyEntry(name))
                    {
                        alias = name;
                        break;
                    }
                }
            }
            java.security.cert.Certificate[] chain = alias != null ? keyStore.getCertificateChain(alias) : null;
            // The length counts the server certificate too, so a lone self-signed entry gives 1.
            return chain != null ? chain.length : 0;
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Unable to read the certificate chain of the server keystore", e);
        }
        return 0;
    }

    /**
     * Length of the certificate chain that the HTTPS server at the URL presents; 0 when it cannot
     * be reached.
     */
    public static int getCertificateChainLength(String url)
    {
        javax.net.ssl.HttpsURLConnection connection = null;
        try
        {
            // A URL that is not https fails the cast and is reported as 0, like any other failure.
            connection = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
            // The socket factory from TrustStoreUtil decides which server chains are accepted; a
            // chain it rejects fails the handshake and gives 0.
            connection.setSSLSocketFactory(TrustStoreUtil.getADSSSLSocketFactory());
            // Connecting and reading are each capped at 10000 ms, so an unreachable host cannot
            // hold the caller indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            // The array is the chain as the server sent it, with its own certificate first; it is
            // available once connect has completed the handshake.
            return connection.getServerCertificates().length;
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Unable to read the certificate chain of " + url, e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return 0;
    }

    /** The CN of the certificate's subject; null when the subject has none. */
    public static String getCNFromCertificate(java.security.cert.X509Certificate certificate) throws Exception
    {
        // getName returns the RFC 2253 form, which LdapName parses. getRdns lists the RDNs
        // starting from the rightmost in that string, so with several CN attributes the one
        // written last is returned.
        javax.naming.ldap.LdapName subject = new javax.naming.ldap.LdapName(certificate.getSubjectX500Principal().getName());
        for (javax.naming.ldap.Rdn rdn : subject.getRdns())
        {
            if ("CN".equalsIgnoreCase(rdn.getType()))
            {
                return String.valueOf(rdn.getValue());
            }
        }
        return null;
    }

    /** The DNS names and IP addresses of the certificate's subject alternative names. */
    public static org.json.JSONArray getSubjectAlternativeNames(java.security.cert.X509Certificate certificate) throws Exception
    {
        org.json.JSONArray sanNames = new org.json.JSONArray();
        // null when the certificate has no subject alternative name extension, which gives an
        // empty array.
        java.util.Collection<java.util.List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
        if (alternativeNames != null)
        {
            for (java.util.List<?> alternativeName : alternativeNames)
            {
                // Entries are [type, value]: 2 is a DNS name, 7 an IP address.
                Integer type = (Integer) alternativeName.get(0);
                // Other types, such as e-mail addresses or URIs, are skipped, as is any value that
                // is not a String.
                if ((type == 2 || type == 7) && alternativeName.get(1) instanceof String)
                {
                    sanNames.put(alternativeName.get(1));
                }
            }
        }
        return sanNames;
    }

    /**
     * Checks that this server's host name is the certificate's CN or one of its subject alternative
     * names (a '*' matching one label); throws with SSLErrorHandler.CN_MISMATCH when none matches.
     */
    public static void verifyCommonName(String primaryCertCN, org.json.JSONArray sanNames) throws Exception
    {
        // A null host name matches nothing, so the method then always throws CN_MISMATCH.
        String serverName = com.calvodex.ads.fw.common.util.CommonUtil.getProductHostName();
        java.util.List<String> names = new java.util.ArrayList<String>();
        if (primaryCertCN != null)
        {
            names.add(primaryCertCN);
        }
        for (int i = 0; sanNames != null && i < sanNames.length(); i++)
        {
            names.add(sanNames.optString(i));
        }
        for (String name : names)
        {
            // Pattern.quote wraps the name in \Q...\E, and each '*' closes the quote, inserts
            // [^.]* and reopens it. So '*.corp.example' becomes \Q\E[^.]*\Q.corp.example\E, which
            // matches 'host.corp.example' but not 'a.b.corp.example' or 'corp.example'. Both sides
            // are lower-cased, and matches requires the whole name to fit.
            String pattern = Pattern.quote(name.trim().toLowerCase()).replace("*", "\\E[^.]*\\Q");
            if (serverName != null && serverName.toLowerCase().matches(pattern))
            {
                return;
            }
        }
        out.log(Level.INFO, "SSL certificate names " + names + " do not match the server name " + serverName);
        throw new Exception(SSLErrorHandler.CN_MISMATCH);
    }

    /** Whether the private key belongs to the public key: data signed with one verifies with the other. */
    public static boolean verifyKeyPair(java.security.PrivateKey privateKey, java.security.PublicKey publicKey, String algorithm) throws Exception
    {
        // A fresh random 64-byte challenge is made on each call; only signing and verifying the
        // same bytes matters, not their content.
        byte[] challenge = new byte[64];
        new java.security.SecureRandom().nextBytes(challenge);
        java.security.Signature signer = java.security.Signature.getInstance(algorithm);
        // A key that does not fit the algorithm makes initSign or initVerify throw to the caller,
        // while a mismatched pair of the same type returns false.
        signer.initSign(privateKey);
        signer.update(challenge);
        byte[] signature = signer.sign();
        java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
        verifier.initVerify(publicKey);
        verifier.update(challenge);
        return verifier.verify(signature);
    }

    /**
     * Orders the chain from the primary certificate up through its issuers among the given
     * certificates, puts it into additionalCerts (primary first) and validates it against the
     * self-signed root of the chain, or the Java trusted CAs when the chain has none. Throws when
     * the path does not validate.
     */
    public static void validatePath(java.security.cert.X509Certificate primaryCert, java.util.ArrayList<java.security.cert.X509Certificate> additionalCerts) throws Exception
    {
        java.util.ArrayList<java.security.cert.X509Certificate> chain = new java.util.ArrayList<>();
        java.util.ArrayList<java.security.cert.X509Certificate> remaining = new java.util.ArrayList<>(additionalCerts);
        // The primary is dropped from the candidates so it cannot be picked as its own issuer;
        // remove uses equals, which for certificates compares the encoded form.
        remaining.remove(primaryCert);
        chain.add(primaryCert);
        java.security.cert.X509Certificate current = primaryCert;
        while (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal()))
        {
            java.security.cert.X509Certificate issuer = null;
            for (java.security.cert.X509Certificate candidate : remaining)
            {
                if (candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal()))
                {
                    try
                    {
                        current.verify(candidate.getPublicKey());
                        issuer = candidate;
                        break;
                    }
                    catch (java.security.GeneralSecurityException e)
                    {
                        out.log(Level.FINE, "Certificate " + candidate.getSubjectX500Principal() + " did not sign " + current.getSubjectX500Principal());
                    }
                }
            }
            // When no signer is found, the walk ends early; the chain then stops below its root
            // and is checked against the Java trusted CAs.
            if (issuer == null)
            {
                break;
            }
            remaining.remove(issuer);
            chain.add(issuer);
            current = issuer;
        }

        java.util.Set<java.security.cert.TrustAnchor> trustAnchors = new java.util.HashSet<>();
        java.util.List<java.security.cert.X509Certificate> pathCerts = chain;
        // A chain that ends in a self-signed certificate trusts that root directly: R becomes the
        // anchor and the path handed to PKIX is [L, I], since the anchor must not be in the path.
        // A lone self-signed primary has size 1, so it goes to the Java CAs instead.
        if (chain.size() > 1 && current.getIssuerX500Principal().equals(current.getSubjectX500Principal()))
        {
            trustAnchors.add(new java.security.cert.TrustAnchor(current, null));
            pathCerts = chain.subList(0, chain.size() - 1);
        }
        else
        {
            // init with a null KeyStore loads the JVM's default trust store, and its accepted
            // issuers become the anchors.
            javax.net.ssl.TrustManagerFactory trustManagerFactory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((java.security.KeyStore) null);
            for (javax.net.ssl.TrustManager trustManager : trustManagerFactory.getTrustManagers())
            {
                if (trustManager instanceof javax.net.ssl.X509TrustManager)
                {
                    for (java.security.cert.X509Certificate ca : ((javax.net.ssl.X509TrustManager) trustManager).getAcceptedIssuers())
                    {
                        trustAnchors.add(new java.security.cert.TrustAnchor(ca, null));
                    }
                }
            }
        }
        java.security.cert.CertificateFactory factory = java.security.cert.CertificateFactory.getInstance("X.509");
        java.security.cert.CertPath certPath = factory.generateCertPath(new java.util.ArrayList<>(pathCerts));
        java.security.cert.PKIXParameters parameters = new java.security.cert.PKIXParameters(trustAnchors);
        // Revocation is not checked, so no CRL or OCSP lookup is made; validity dates, signatures
        // and CA constraints still are.
        parameters.setRevocationEnabled(false);
        java.security.cert.CertPathValidator.getInstance("PKIX").validate(certPath, parameters);

        // additionalCerts is rewritten only after validate returns, so a failed validation leaves
        // the caller's list as it was. Certificates outside the chain are dropped from it.
        additionalCerts.clear();
        additionalCerts.addAll(chain);
    }
    /**
     * Builds the X.509 certificate of the key pair for the subject, issued and signed (SHA256withRSA)
     * by the issuer with the key pair's private key, valid from now for the given days, with the
     * extensions.
     */
    public java.security.cert.X509Certificate signCert(java.security.KeyPair keyPair, javax.security.auth.x500.X500Principal issuer, javax.security.auth.x500.X500Principal subjectPrincipal, int validity, org.bouncycastle.asn1.x509.Extension[] extensions) throws Exception
    {
        // now is both the start of validity and the serial number, so two certificates made in the
        // same millisecond share a serial.
        long now = System.currentTimeMillis();
        java.util.Date startDate = new java.util.Date(now);
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(startDate);
        // Example: a validity of 365 gives an end date 365 calendar days after now, in the default
        // time zone.
        calendar.add(java.util.Calendar.DATE, validity);
        // The signer uses the key pair's own private key, so the result is signed by the subject
        // key even when issuer names another principal. Such a certificate verifies only with this
        // pair's public key.
        org.bouncycastle.operator.ContentSigner contentSigner = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.getPrivate());
        org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder certBuilder = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(issuer, java.math.BigInteger.valueOf(now), startDate, calendar.getTime(), subjectPrincipal, keyPair.getPublic());
        // A null or empty extensions array gives a certificate with no extensions.
        for (int i = 0; extensions != null && i < extensions.length; i++)
        {
            certBuilder.addExtension(extensions[i]);
        }
        // The certificate holder that Bouncy Castle builds is converted to a JCA X509Certificate
        // through the provider instance made here.
        return new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).getCertificate(certBuilder.build(contentSigner));
    }

    /** As verifyKeyPair with the signature algorithm of the key type (RSA, EC or DSA, with SHA-256). */
    public static boolean verifyKeyPair(java.security.PrivateKey privateKey, java.security.PublicKey publicKey) throws Exception
    {
        String keyAlgorithm = privateKey.getAlgorithm();
        // Example: an EC key gives SHA256withECDSA, a DSA key gives SHA256withDSA, and any other
        // algorithm name, RSA included, gives SHA256withRSA.
        String algorithm = "EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm) ? "SHA256withECDSA" : "DSA".equalsIgnoreCase(keyAlgorithm) ? "SHA256withDSA" : "SHA256withRSA";
        return verifyKeyPair(privateKey, publicKey, algorithm);
    }

    /**
     * The private key in a PEM file (PKCS#8 "PRIVATE KEY", PKCS#1 "RSA PRIVATE KEY" or an EC key,
     * also as a key pair) or in a DER PKCS#8 file.
     */
    public static java.security.PrivateKey readPrivateKey(File file) throws Exception
    {
        // The file is read whole. The US-ASCII text is only used to look for a PEM header, and the
        // raw bytes are kept for the DER case.
        byte[] content = java.nio.file.Files.readAllBytes(file.toPath());
        String text = new String(content, java.nio.charset.StandardCharsets.US_ASCII);
        if (!text.contains("-----BEGIN"))
        {
            // With no -----BEGIN header, the bytes must be a DER PrivateKeyInfo, that is PKCS#8.
            org.bouncycastle.asn1.pkcs.PrivateKeyInfo keyInfo = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(content);
            return new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().getPrivateKey(keyInfo);
        }
        try (org.bouncycastle.openssl.PEMParser parser = new org.bouncycastle.openssl.PEMParser(new java.io.StringReader(text)))
        {
            org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter converter = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter();
            Object object;
            // Objects are read in file order, and the first key wins; other objects, such as a
            // certificate before the key, are passed over. PEMKeyPair comes from 'RSA PRIVATE KEY'
            // and 'EC PRIVATE KEY' blocks, and PrivateKeyInfo from 'PRIVATE KEY'. Encrypted blocks
            // match neither type, so they end at the exception below.
            while ((object = parser.readObject()) != null)
            {
                if (object instanceof org.bouncycastle.openssl.PEMKeyPair)
                {
                    return converter.getKeyPair((org.bouncycastle.openssl.PEMKeyPair) object).getPrivate();
                }
                if (object instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo)
                {
                    return converter.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) object);
                }
            }
        }
        throw new java.security.KeyException("No private key in " + file);
    }

    /**
     * Writes a PKCS#12 file holding the private key with the certificate and its chain (the
     * certificate first), protected by the password; the entry is named by the certificate's CN.
     */
    public static void createPKCS12File(java.security.cert.X509Certificate certificate, java.util.ArrayList<java.security.cert.X509Certificate> chain, java.security.PrivateKey privateKey, String password, String filePath) throws Exception
    {
        // The certificate goes first, then the chain in its given order without any copy of the
        // certificate, so a chain that already starts with it is not doubled.
        java.util.ArrayList<java.security.cert.X509Certificate> certificates = new java.util.ArrayList<>();
        certificates.add(certificate);
        for (java.security.cert.X509Certificate chainCertificate : chain)
        {
            if (!chainCertificate.equals(certificate))
            {
                certificates.add(chainCertificate);
            }
        }
        // A null password becomes an empty one, used both for the key entry and for the file.
        char[] pass = password != null ? password.toCharArray() : new char[0];
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty store, which must happen before setKeyEntry.
        keyStore.load(null, null);
        String alias = getCNFromCertificate(certificate);
        // A certificate without a CN gets the alias '1'.
        keyStore.setKeyEntry(alias != null ? alias : "1", privateKey, pass, certificates.toArray(new java.security.cert.Certificate[0]));
        File file = new File(filePath);
        if (file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        // Any existing file at filePath is overwritten.
        try (java.io.OutputStream outStream = new java.io.FileOutputStream(file))
        {
            keyStore.store(outStream, pass);
        }
    }

    /** The attributes of the certificate's subject by their short name, e.g. CN, UID, O, C. */
    public static JSONObject getCertificateSubject(java.security.cert.X509Certificate certificate) throws Exception
    {
        JSONObject subject = new JSONObject();
        // The OID is mapped to UID so that attribute appears by name instead of as a dotted OID.
        // For example, 'UID=u1, CN=host, C=US' gives {UID: u1, CN: host, C: US}. Types are
        // upper-cased. A type that occurs twice keeps the value met last, which is the one written
        // first, because getRdns starts from the right.
        javax.naming.ldap.LdapName name = new javax.naming.ldap.LdapName(certificate.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC2253, java.util.Collections.singletonMap("0.9.2342.19200300.100.1.1", "UID")));
        for (javax.naming.ldap.Rdn rdn : name.getRdns())
        {
            subject.put(rdn.getType().toUpperCase(), String.valueOf(rdn.getValue()));
        }
        return subject;
    }

    /** The certificate of the SSL connector's keystore entry in conf/server.xml; null when it cannot be read. */
    public static java.security.cert.Certificate getPrimaryCertificate() throws Exception
    {
        // entry holds the keystore, the alias and the password, in that order, as
        // loadServerKeyEntry builds it.
        Object[] entry = loadServerKeyEntry();
        return entry != null ? ((java.security.KeyStore) entry[0]).getCertificate((String) entry[1]) : null;
    }

    /** The certificate chain (server certificate first) of the SSL connector's keystore entry; null when it cannot be read. */
    public static java.security.cert.Certificate[] getCertificateChain() throws Exception
    {
        Object[] entry = loadServerKeyEntry();
        return entry != null ? ((java.security.KeyStore) entry[0]).getCertificateChain((String) entry[1]) : null;
    }

    /** The private key of the SSL connector's keystore entry; null when it cannot be read. */
    public static java.security.PrivateKey getPrivateKey() throws Exception
    {
        Object[] entry = loadServerKeyEntry();
        // The key is read with the keystore password, so a key entry that has a password of its
        // own throws here. That error reaches the caller, because it happens outside
        // loadServerKeyEntry's catch.
        return entry != null ? (java.security.PrivateKey) ((java.security.KeyStore) entry[0]).getKey((String) entry[1], (char[]) entry[2]) : null;
    }

    /**
     * The root of the SSL connector's certificate chain: the last certificate of the chain when
     * it has issuers, null when the chain holds only the server certificate or cannot be read.
     */
    public static java.security.cert.X509Certificate getCACertificate() throws Exception
    {
        java.security.cert.Certificate[] chain = getCertificateChain();
        // Example: a chain of server, intermediate and root gives the root. A chain of server and
        // intermediate gives the intermediate, because the last element is returned whether or not
        // it is self-signed.
        if (chain == null || chain.length < 2)
        {
            return null;
        }
        return (java.security.cert.X509Certificate) chain[chain.length - 1];
    }

    /**
     * The keystore of the SSL connector in conf/server.xml with the alias of its key entry (the
     * configured keyAlias, else the first key entry) and the keystore password; null when there is
     * no such keystore or it cannot be read.
     */
    private static Object[] loadServerKeyEntry()
    {
        try
        {
            // server.xml and the keystore are read fresh on each call, so every getter above
            // reflects the files as they are now.
            Document doc = IOSOperations.parseXmlFile(new FileInputStream(new File(".."+File.separator+"conf"+File.separator+"server.xml")));
            Properties keystoreDetails = getKeystoreDetails(doc.getDocumentElement(), "Connector");
            // No Connector with a keystoreFile leaves file unset, which gives null without an
            // exception.
            String fileName = keystoreDetails.getProperty("file");
            if (fileName == null)
            {
                return null;
            }
            String lowerName = fileName.toLowerCase();
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance(lowerName.endsWith(".pfx") || lowerName.endsWith(".p12") ? "PKCS12" : java.security.KeyStore.getDefaultType());
            // The same char array is returned as the third element, and getPrivateKey uses it as
            // the key password.
            char[] password = keystoreDetails.getProperty("pass", "").toCharArray();
            try (java.io.InputStream in = new FileInputStream(fileName))
            {
                keyStore.load(in, password);
            }
            String alias = keystoreDetails.getProperty("alias");
            if (alias == null)
            {
                for (String name : java.util.Collections.list(keyStore.aliases()))
                {
                    if (keyStore.isKeyEntry(name))
                    {
                        alias = name;
                        break;
                    }
                }
            }
            // A keystore with only trusted-certificate entries and no keyAlias gives null.
            return alias != null ? new Object[] { keyStore, alias, password } : null;
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Unable to read the server keystore", e);
        }
        return null;
    }
}
