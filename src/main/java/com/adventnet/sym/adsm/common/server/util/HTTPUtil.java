/*
 * Sends REST calls and packs the outcome into a JSONObject with STATUS_CODE, MESSAGE ("SUCCESS",
 * "FAILURE" or an exception message), RESPONSE_MSG and, on 2xx, RESPONSE_HEADERS. makeRequest adds
 * query parameters through addParameters. It sends PATCH through Apache HttpClient and every other
 * method through an HttpURLConnection from ADSURLConnection, optionally with a client certificate
 * that getSocketFactoryFromPEM builds from PEM files. The status code decides whether
 * getHTTPSuccessResponse or getHTTPErrorResponse reads the body. Both need the method code to know
 * which of the two response objects is set. getHTTPMethod and getHTTPMethodName convert between
 * method names and the integer codes.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONObject;

import sun.security.x509.X509CertImpl;

public class HTTPUtil {

    /**
     * Integer codes passed as makeRequest's method argument. getHTTPMethod maps names to them and
     * getHTTPMethodName maps 0 to 3 back, while PATCH (4) is only compared directly in
     * makeRequest.
     */
    public static int GET = 0;
    public static int POST = 1;
    public static int PUT = 2;
    public static int DELETE = 3;
    public static int PATCH = 4;
    
    private static Logger logger = Logger.getLogger("SIMFLogger");

    /**
     * Description: Make RestFul call and send JSON Response
     *
     * @param method <Constants>
     * @param urlString <Actual URL for HTTP call>
     * @param headers <JSONObject contains key, value pair for headers>
     * @param parameters <JSONOBject contains key, value pair for quasy
     * parameters>
     * @param messageType <For POST request, what is the message format, if value
     * is NONE, then no request body is set>
     * @param message <Request body>
     * @return resp <JSON Response>
     * @throws Exception
     */
    public static JSONObject makeRequest(int method, String urlString, JSONObject headers, JSONObject parameters, String messageType, String message,JSONObject certDetailsObj) throws Exception {
    	
    	// Uses a 60,000 ms (one minute) read timeout. The connect timeout is set separately inside
    	// the full overload.
    	return makeRequest(method, urlString, headers, parameters, messageType, message, certDetailsObj,     			
    			Integer.valueOf(60_000));
    }
    
    /**
     * headers, parameters, messageType and message must be non-null on every path, and
     * certDetailsObj on every non-PATCH path, since each is dereferenced. Failed requests are
     * reported in the returned object rather than thrown.
     */
    public static JSONObject makeRequest(int method, String urlString, JSONObject headers, JSONObject parameters, String messageType, String message,JSONObject certDetailsObj, Integer timeOut) throws Exception{
        HttpURLConnection urlConnection = null;
        int responseCode = -1;
        HttpResponse response = null;
        JSONObject resp = new JSONObject();
        try {
            URIBuilder uriBuilder = null;
            URL url = null;
            uriBuilder = new URIBuilder(urlString);
            // Changes the caller's parameters object, because keys starting with '/' are removed
            // from it after being added.
            addParameters(uriBuilder, parameters);
            try {
                url = uriBuilder.build().toURL();
            } catch (Exception e) {
            	logger.log(Level.INFO, "Invalid url : {0} , Exception : {1}", new Object[] { urlString, e.getMessage() });
                // The outer catch turns this into MESSAGE "INVALID_URL".
                throw new Exception("INVALID_URL");
            }
            logger.log(Level.INFO, "final url: "+url );
            // HttpURLConnection does not accept PATCH as a request method. PATCH therefore goes
            // through Apache HttpClient and fills response, leaving urlConnection null.
            if(method == PATCH) {
            	DefaultHttpClient client = new DefaultHttpClient();
            	HttpPatch httpPatch = new HttpPatch(url.toURI());
            	// addHeader appends rather than replaces, so a caller-supplied content-type is
            	// sent alongside this one.
            	httpPatch.addHeader("content-type", "application/json");
	            for (Iterator keys = headers.keys(); keys.hasNext();) {
	                String key = (String) keys.next();
	                httpPatch.addHeader(key,headers.getString(key));
                }
	            // A body is attached only when messageType is not "NONE" and message is non-empty.
	            // The same test guards the body for the other methods.
	            if (!messageType.equals("NONE") && !message.equals("")) {
	            	StringEntity params = new StringEntity(message, "UTF-8");
	                httpPatch.setEntity(params);
	            }
	            response = client.execute(httpPatch);
	            responseCode = response.getStatusLine().getStatusCode();
            }
            else { 
	            urlConnection = ADSURLConnection.openADSURLConnectionWithProxy(url,true);
	            urlConnection.setRequestProperty("User-Agent", "ADManager Plus");
	            urlConnection.setRequestProperty("Accept", "application/json");
	            // Sets JSON as the default content type. The XML and form branches below override
	            // it, and caller headers applied later by addHeaders override both.
	            if (method == POST || method == PUT) {
	                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
	                if (!messageType.equals("NONE") && !message.isEmpty()) {
	                    urlConnection.setDoOutput(true);
	                    if (messageType.equals("XML")) {
	                        urlConnection.setRequestProperty("Content-Type", "application/xml");
	                        urlConnection.setRequestProperty("Accept", "application/xml");
	                    }else if(messageType.equalsIgnoreCase("x-www-form-urlencoded")) {
	                    	urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
	                    }
	                    // Fixed-length streaming needs the exact UTF-8 byte count, which matches
	                    // the bytes written after connect. For example, "é" is one char but two
	                    // bytes.
	                    byte[] outt = message.getBytes(StandardCharsets.UTF_8);
	                    int length = outt.length;
	                    if(length != -1){
	                        urlConnection.setFixedLengthStreamingMode(length);
	                    }
	                }
	            }
	            // A non-empty cert object must hold certPath, keyPath and passPhrase, and the URL
	            // must be https for the cast to work. The connection then presents that client
	            // certificate.
	            if(!certDetailsObj.isEmpty()) {
	            	 ((HttpsURLConnection) urlConnection).setSSLSocketFactory(getSocketFactoryFromPEM(certDetailsObj.getString("certPath"),certDetailsObj.getString("keyPath"),certDetailsObj.getString("passPhrase")));
	            }
	            urlConnection.setReadTimeout(timeOut);
	            // The connect timeout is always 10 s. Only the read timeout follows the timeOut
	            // argument, in milliseconds.
	            urlConnection.setConnectTimeout(10_000);
	            // Applied after the defaults, so caller values replace User-Agent, Accept or
	            // Content-Type.
	            addHeaders(urlConnection, headers);
	            urlConnection.setRequestMethod(getHTTPMethodName(method));
	            urlConnection.connect();
	            // The body is written after connect, using the same UTF-8 encoding that gave the
	            // streaming length.
	            if (method != GET && !messageType.equals("NONE") && !message.equals("")) {
	                OutputStream os = urlConnection.getOutputStream();
	                os.write(message.getBytes(StandardCharsets.UTF_8));
	                os.flush();
	                os.close();
	            }
	            responseCode = urlConnection.getResponseCode();
            }
            // Any 2xx status reads headers and body as a success. Every other code reads the error
            // body instead.
            if (responseCode >= 200 && responseCode < 300) {
                getHTTPSuccessResponse(method, urlConnection, response, resp);
            } else {
            	if(method==DELETE && responseCode==204) {
            		resp.put("RESPONSE_MSG","SUCCESS");
            	}
            	else
            		getHTTPErrorResponse(method, urlConnection, response, resp);
            }

            // MESSAGE follows the same 2xx range, so a 404 gives FAILURE with the error body in
            // RESPONSE_MSG.
            resp.put("STATUS_CODE", responseCode);
            if (responseCode >= 200 && responseCode < 300) {
                resp.put("MESSAGE", "SUCCESS");
            } else {
                resp.put("MESSAGE", "FAILURE");
            } 

        } catch (Exception ex) {
        	// MESSAGE carries the exception message, and STATUS_CODE is read from the connection
        	// if possible. When that also fails, for example because urlConnection is still null
        	// as on every PATCH, STATUS_CODE falls back to 500.
        	try{
        		logger.log(Level.INFO,"Message :" + ex.getMessage());
        		logger.log(Level.INFO,"Cause :" + ex.getCause());
        		resp.put("MESSAGE", ex.getMessage());
        		resp.put("STATUS_CODE", urlConnection.getResponseCode());
        	}
        	catch(Exception e){
        		e.printStackTrace();
        		resp.put("STATUS_CODE", 500);
        	}
        }finally {
        	// Releases the PATCH response entity so the client's connection can be reused, even
        	// when the body was already read.
        	if(method==PATCH && response!=null && response.getEntity()!=null) {
        		EntityUtils.consume(response.getEntity());
        	}
        }
        return resp;
    }

    /**
     * Builds a TLS socket factory for client-certificate authentication. The first PEM block of
     * pemPath is the certificate, and keyPath holds the private key, decrypted with password when
     * needed. Any exception inside the try is only printed, and the method then returns null.
     */
    public static SSLSocketFactory getSocketFactoryFromPEM(String pemPath, String keyPath, String password) throws Exception{
        FileInputStream f1 = null;
        FileInputStream f2 = null;
        SSLContext context = null;
        SSLSocketFactory socket = null;
        
        try{
            // Calling this again on later invocations has no effect, because Security.addProvider
            // ignores a provider that is already installed.
            Security.addProvider(new BouncyCastleProvider());
            context = SSLContext.getInstance("TLS");

            File certFile = new File(pemPath);
            File keyFile = new File(keyPath);

            f1 = new FileInputStream(certFile);
            f2 = new FileInputStream(keyFile);
            // Each file is read into a buffer sized to its length, then passed through a String
            // and back to bytes with the default charset before PEM parsing.
            byte[] cert1 = new byte[(int) certFile.length()];
            byte[] key1 = new byte[(int) keyFile.length()];

            f1.read(cert1);
            f2.read(key1);
            byte[] certBytes = new String(cert1).getBytes();
            byte[] keyBytes = new String(key1).getBytes();
            
            PemReader reader = new PemReader(new InputStreamReader(new ByteArrayInputStream(certBytes)));
            // Only the first PEM object of the certificate file is used, so any chain certificates
            // after it are ignored.
            X509CertImpl impl = new X509CertImpl(reader.readPemObject().getContent());

            PrivateKey key = null;
            PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(keyBytes)));
            Object keyObject = parser.readObject();

            // Four key forms are handled: unencrypted PKCS#8, an OpenSSL-encrypted PEM key pair,
            // encrypted PKCS#8 and, as the fallback, an unencrypted PEM key pair. Failures in
            // these branches are logged and leave key null.
            if (keyObject instanceof PrivateKeyInfo) {
                key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) keyObject);
            } else if (keyObject instanceof PEMEncryptedKeyPair){ // Whether the key is encrypted or not
                if (password.length() < 1) {
                    parser.close();
                    logger.log(Level.INFO,"Provided a encrypted private key for which the password is not provided");
                }
                try {
                    key = new JcaPEMKeyConverter().getKeyPair(((PEMEncryptedKeyPair) keyObject).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password.toCharArray()))).getPrivate();
                } catch (EncryptionException e) {
                    e.printStackTrace();
                    parser.close();
                    logger.log(Level.INFO,"Provided a encrypted private key for which error occured");
                }
            } else if (keyObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                if (password.length() > 0) {
                    InputDecryptorProvider pkcs8Decrypt = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password.toCharArray());
                    try {
                        PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) keyObject;
                        System.out.println(encryptedPrivateKeyInfo);
                        PrivateKeyInfo privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Decrypt);
                        key = new JcaPEMKeyConverter().getPrivateKey(privateKeyInfo);
                    } catch (PKCSException e) {
                        parser.close();
                        logger.log(Level.INFO,"Provided a encrypted private key for which error occured");
                        e.printStackTrace();
                    }
                } else {
                    parser.close();
                    logger.log(Level.INFO,"Provided a encrypted private key for which the password is not provided");
                }
            } else {
                try {
                    key = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) keyObject).getPrivate();
                } catch (ClassCastException e) {
                    parser.close();
                    e.printStackTrace();
                    logger.log(Level.INFO,"invalid file type");
                }
            }

            // The keystore is in memory (loaded from null) and pairs the key with its certificate
            // as a one-element chain. The fixed entry password only has to match the one given to
            // the key manager factory.
            KeyStore keystore = KeyStore.getInstance("JKS"); // Key store is used to import the Certificate and Key entries
            keystore.load(null);
            keystore.setCertificateEntry("cert-alias", (Certificate) impl);
            keystore.setKeyEntry("key-alias", key, "changeit".toCharArray(), new Certificate[]{(Certificate) impl});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); // Key manager handles user/client authentication
            kmf.init(keystore, "changeit".toCharArray());
            KeyManager[] km = kmf.getKeyManagers();
            // Only key managers are supplied. The null trust managers and random source make the
            // context use the platform defaults, so server verification is unchanged.
            context.init(km, null, null);
            socket = context.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
                if (f1 != null) {
                    f1.close();
                }
                if (f2 != null) {
                    f2.close();
                }
        }
        return socket;
    }

    /**
     * Reads a 2xx body from the object the method used: the HttpClient response for PATCH, or
     * urlConnection otherwise. Lines are joined with no separator and the result is trimmed, so a
     * body of "a", newline, "b" becomes "ab".
     */
    public static void getHTTPSuccessResponse(int method,HttpURLConnection urlConnection, HttpResponse response, JSONObject resp) throws IOException {
        InputStream is = null;
        if(method==PATCH) {
        	Map<String, String> responseHeader = new HashMap<>();
        	for(Header header : response.getAllHeaders()) {
        		// Keeps one value per header name, so a repeated name keeps its last value.
        		responseHeader.put(header.getName(), header.getValue());
        	}
            resp.put("RESPONSE_HEADERS", responseHeader); 
            if(response.getEntity() != null) {
            	is = response.getEntity().getContent();
            }
        }
        else {
            Map<String, List<String>> responseHeader = new HashMap<>(urlConnection.getHeaderFields());
            // getHeaderFields maps the status line to a null key, which is dropped before the map
            // goes into the JSON.
            responseHeader.remove(null);
            resp.put("RESPONSE_HEADERS", responseHeader);
        	is = urlConnection.getInputStream();
        }
        StringBuilder sb = new StringBuilder();
        if(is!=null) {
	        BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        String eachLine = null;
	        while ((eachLine = br.readLine()) != null) {
	            sb.append(eachLine);
	        }
	        br.close();
	        is.close();
        }
        resp.put("RESPONSE_MSG", sb.toString().trim());

    }

    /**
     * Reads the error body the same way but without trimming. When there is no stream, it falls
     * back to the status reason phrase, or to an empty string.
     */
    public static void getHTTPErrorResponse(int method,HttpURLConnection urlConnection, HttpResponse response, JSONObject resp) throws IOException {
        String responseString = "";
        InputStream is = null;
        if(method == PATCH && response.getEntity() != null) {
        	is = response.getEntity().getContent();
        }
        else {
        	is = urlConnection.getErrorStream();
        }
        if(is != null){
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String eachLine = null;
            while ((eachLine = br.readLine()) != null) {
                sb.append(eachLine);
            }
            responseString = sb.toString();
            br.close();
            is.close();
        }else{
            responseString = (urlConnection.getResponseMessage() != null) ? urlConnection.getResponseMessage() : "";
        }
        resp.put("RESPONSE_MSG", responseString);
    }
    /**
     * Matching ignores case, so "Patch" gives 4, and unknown names give -1.
     */
    public static int getHTTPMethod(String method){
        method = method.toLowerCase();
        switch(method){
            case "get" : return GET;
            case "post" : return POST;
            case "put" : return PUT;
            case "delete" : return DELETE;
            case "patch": return PATCH;
        }
        return -1;
    }
    /**
     * Only codes 0 to 3 have names. PATCH and any other code give an empty string, and makeRequest
     * never asks for PATCH because that path does not use HttpURLConnection.
     */
    public static String getHTTPMethodName(int code){
        switch(code){
            case 0 : return "GET";
            case 1 : return "POST";
            case 2 : return "PUT";
            case 3 : return "DELETE";
        }
        return "";
    }
    private static void addParameters(URIBuilder uriBuilder, JSONObject parameterObject) {
        // Parameters starting with '/' are added first and removed from the object
        for (Iterator<String> keys = parameterObject.keys(); keys.hasNext();) {
            String key = keys.next();
            if (key.startsWith("/")) {
                uriBuilder.addParameter(key, parameterObject.getString(key));
                keys.remove();
            }
        }
        // The second pass adds the keys left after removal, so each key is added once. For
        // example, with "/v" and "q", "/v" is added before "q".
        for (Iterator<String> keys = parameterObject.keys(); keys.hasNext();) {
            String key = keys.next();
            uriBuilder.addParameter(key, parameterObject.getString(key));
        }
    }

    private static void addHeaders(HttpURLConnection urlConnection, JSONObject headerObject) {
        for (Iterator<String> keys = headerObject.keys(); keys.hasNext();) {
            String key = keys.next();
            urlConnection.setRequestProperty(key, headerObject.getString(key));
        }
    }
}
