/*
 * Builds and signs SAML 2.0 responses for single sign-on: getSAMLResponse fills placeholder tokens
 * in a text template with IDs, UTC timestamps, the user's email, attributes and URLs, then hands
 * the string to getSignedSAMLResponse. That method signs the first Assertion with XML DSig and,
 * when the app's SIGNED_SAML_RESPONSE setting is true, passes the result to getSignedSAMLMsg to
 * sign the root Response as well; the final XML is base64-encoded. Keys, the certificate and the
 * template come from static fields set through the setters or, when those are null, from files
 * under productHome. All instances share that static state, so setProductHome must run before any
 * file-backed lookup.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SSOSAMLValidator;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSOSAMLValidatorImpl implements SSOSAMLValidator{

    /**
     * All failure logging in this class goes to this shared named logger, though some paths print
     * stack traces instead.
     */
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Base directory joined with the SSOSAMLConstants paths to locate key, certificate and
     * template files; a null value yields paths beginning with "null".
     */
    private static String productHome = null;
    /**
     * When null, getSAMLResponseTemplate rereads the template file on every call.
     */
    private static String responseTemplate = null;
    /**
     * When null, getPrivateKey loads the key from disk on each call without storing it here.
     */
    private static PrivateKey privateKey = null;
    /**
     * When null, getPublicKey loads the key from disk on each call without storing it here.
     */
    private static PublicKey publicKey = null;

    @Override
    public boolean isValid(String samlRequest){
        if(samlRequest == null || samlRequest.equals("null") || samlRequest.equals("")){
            return false;
        }
        return true;
    }

    /**
     * Assigns the static field, so the template applies to every instance and overrides the
     * file-based default.
     */
    public void setResponseTemplate(String responseTemplate) throws Exception {
        this.responseTemplate = responseTemplate;
    }

    /**
     * Reads the whole file into the shared static template once, so later responses skip the disk
     * read.
     */
    public void setResponseTemplate(File templateFile) throws Exception {
        responseTemplate = SSOSAMLHandler.getFileAsString(templateFile);
    }

    /**
     * Stored statically, so it replaces the file-loaded key for all instances and for both SHA
     * methods.
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Stored statically; the value only reaches getSignedSAMLResponse and getSignedSAMLMsg as a
     * parameter.
     */
    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public void setProductHome(String productHome) {
        // Must be set before any of the file-based getters run, since each builds its path from
        // this value.
        this.productHome = productHome;
    }



    @Override
    public String getSAMLResponse(Document samlReqDoc, JSONObject properties) throws Exception {
        try {
            String emailId = properties.getString("EMAIL_ID");
            String responseIssuer = properties.getString("SAML_RESPONSE_ISSUER");
            // org.json getString throws when "ID" is absent, so a request with no ID fails here
            // before any identifiers are generated.
            properties.getString("ID");
            String serviceurl = null;
            if(properties.has("AssertionConsumerServiceURL")){
                serviceurl = properties.getString("AssertionConsumerServiceURL");
            }
            String assertionURL = null;
            // Audience and ACS URL fill each other in: with only Audience, it doubles as the ACS
            // URL and is written back into properties; with only the ACS URL, it doubles as the
            // audience.
            if(properties.has("Audience")){
                assertionURL = properties.getString("Audience");
                if(serviceurl == null){
                    serviceurl=assertionURL;
                    properties.put("AssertionConsumerServiceURL",serviceurl);
                }
            }else if(serviceurl!=null){
                assertionURL = serviceurl;
            }


            // Two separate random identifiers are drawn, one for the Response element and one for
            // the Assertion; each becomes the target of a "#id" signature reference later.
            SecureRandomIdentifierGenerator generator = new SecureRandomIdentifierGenerator();
            String responseId = generator.generateIdentifier().trim();
            String assertionId = generator.generateIdentifier().trim();

            String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            // One UTC instant feeds IssueInstant, AuthnInstant and NotBefore, and the validity
            // window ends two hours later; for example 10:00:00Z gives NotOnOrAfter 12:00:00Z.
            DateTime curTime = new DateTime(DateTimeZone.UTC);
            String responseIssueInstant = curTime.toString(dateTimeFormat).trim();
            String responseNotbefore = curTime.toString(dateTimeFormat).trim();
            String responseNotOnorAfter = curTime.plusHours(2).toString(dateTimeFormat).trim();


            // Tokens are regex patterns and replacements are regex replacements, so user-supplied
            // values pass through escapeXml and then Matcher.quoteReplacement to keep "$" and "\"
            // literal.
            String samlResponse = getSAMLResponseTemplate().replaceAll("--IssueInstant--|--AuthnInstant--", responseIssueInstant);//No I18N
            samlResponse = samlResponse.replaceAll("_ASSERTION_ID", assertionId);
            samlResponse = samlResponse.replaceAll("_REQUEST_ID", Matcher.quoteReplacement(escapeXml(properties.getString("ID"))));
            samlResponse = samlResponse.replaceAll("_RESPONSE_ID", responseId);
            samlResponse = samlResponse.replaceAll("_ISSUE_INSTANT", responseIssueInstant);
            samlResponse = samlResponse.replaceAll("_ISSUER", Matcher.quoteReplacement(escapeXml(responseIssuer)));
            // Uses plain replace, which treats both arguments literally, so no quoteReplacement is
            // needed for the email.
            samlResponse = samlResponse.replace("_NAMEID", escapeXml(emailId));
            samlResponse = samlResponse.replaceAll("_NOTBEFORE", responseNotbefore);
            samlResponse = samlResponse.replaceAll("_NOTONORAFTER", responseNotOnorAfter);
            if (properties.has("AD_ATTRIB_DETAILS")) {
                JSONArray userAttribDetail = properties.getJSONArray("AD_ATTRIB_DETAILS");
                for(int i=0;i<userAttribDetail.length();i++)
                {
                    JSONObject userAttriute = userAttribDetail.getJSONObject(i);
                    String attribName = userAttriute.getString("ATTRIB_NAME");
                    String attribValue = userAttriute.getString("ATTRIB_VALUE");
                    // Values are URI-component encoded and then XML-escaped; "$" is then turned
                    // into a numeric character reference because this string goes into replaceAll
                    // unquoted.
                    attribValue = escapeXml(StrUtil.encodeURIComponent(attribValue));
                    attribValue=attribValue.replaceAll("\\$","&#36;");
                    // The (?!\d) lookahead keeps index 1 from matching the start of ATTRIB_10;
                    // with twelve attributes, i=0 replaces ATTRIB_1 but leaves ATTRIB_10 to be
                    // handled at i=9.
                    samlResponse=samlResponse.replaceAll("ATTRIB_"+(i+1)+"(?!\\d)",Matcher.quoteReplacement(escapeXml(attribName)));
                    samlResponse=samlResponse.replaceAll("ATTRIB_VAL_"+(i+1)+"(?!\\d)",attribValue);
                }
            }

            // When no ACS URL is known, the _ACS_URL token is left in the template unchanged.
            if(serviceurl!=null){
                serviceurl = StrUtil.encodeURIComponent(serviceurl);
                samlResponse = samlResponse.replaceAll("_ACS_URL", Matcher.quoteReplacement(escapeXml(serviceurl)));
            }
            assertionURL= StrUtil.encodeURIComponent(assertionURL);
            samlResponse = samlResponse.replaceAll("_ASSRTION_URL",Matcher.quoteReplacement(escapeXml(assertionURL)));

            // Signing options come from the app's stored settings, looked up through its provider
            // name, not from the request properties.
            long appId = IAMAppHandler.getProviderId(properties.getString("ProviderName"));
            JSONObject appProps=IAMAppHandler.getAppProps(appId);

            String shaMethod=appProps.getString("SHA_METHOD");
            // Boolean.valueOf yields true only for "true" in any letter case; every other value
            // means only the assertion is signed.
            Boolean signedSAMLResponse=Boolean.valueOf(appProps.getString("SIGNED_SAML_RESPONSE"));

            // Keys are chosen by the same shaMethod as the digest and signature algorithms, so the
            // key files and algorithm URIs stay in step.
            samlResponse = getSignedSAMLResponse(samlResponse, assertionId,responseId,getPrivateKey(shaMethod),getPublicKey(shaMethod),shaMethod,signedSAMLResponse);
            LOGGER.log(Level.INFO, "Signed SAML response generated");
            samlResponse=SSOSAMLHandler.base64Encode(samlResponse);
            return samlResponse;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Replaces the five XML special characters with entity references, for example a<b becomes
     * a&lt;b; null passes through as null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds an unsigned XMLSignature whose single reference points at the element with ID
     * uniqueId; on any failure it prints the trace and returns null, which makes the caller's
     * later sign call fail into its own catch.
     */
    private XMLSignature getSignature(String uniqueId,String shaMethod) {
        XMLSignature signature = null;
        try {
            XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
            X509Certificate cert = get509Cert(shaMethod);
            ArrayList<Transform> transforms = new ArrayList<Transform>();
            // The enveloped transform removes the signature element from its own digest, and
            // exclusive canonicalization makes the digest independent of namespace declarations
            // inherited from parent elements.
            transforms.add(sigFactory.newTransform(Transform.ENVELOPED,
                    (TransformParameterSpec) null));
            transforms.add(sigFactory.newTransform("http://www.w3.org/2001/10/xml-exc-c14n#", (TransformParameterSpec) null));
            String SHA="http://www.w3.org/2000/09/xmldsig#sha1";
            String RSA_SHA="http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            // Only the exact, case-sensitive string "SHA256" switches to SHA-256 digests and
            // RSA-SHA256 signatures; every other value keeps SHA-1.
            if(shaMethod.equals("SHA256")){
                SHA="http://www.w3.org/2001/04/xmlenc#sha256";
                RSA_SHA="http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
            }
            Reference ref = sigFactory.newReference(
                    "#" + uniqueId, sigFactory.newDigestMethod(SHA,null),
                    transforms, null, null);
            SignatureMethod signatureMethod = sigFactory.newSignatureMethod(RSA_SHA, null);
            CanonicalizationMethod canonicalizationMethod = sigFactory.
                    newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#",
                            (C14NMethodParameterSpec) null);
            SignedInfo signedInfo = sigFactory.newSignedInfo(canonicalizationMethod, signatureMethod,
                    Collections.singletonList(ref));
            KeyInfoFactory keyInfoFactory = sigFactory.getKeyInfoFactory();
            // The certificate is embedded in KeyInfo so the receiver can see which key signed; a
            // null certificate from get509Cert goes into this list as is.
            X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(cert));
            List keyInfoItems = new ArrayList();
            keyInfoItems.add(x509Data);
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(keyInfoItems);
            signature = sigFactory.newXMLSignature(signedInfo, keyInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Signs the Assertion and, when signedSAMLResponse is true, also the whole Response; returns
     * null after logging on any failure.
     */
    public String getSignedSAMLResponse(String samlResponse, String responseAssertionId, String responseId,PrivateKey privateKey,PublicKey publicKey,String shaMethod,boolean signedSAMLResponse) throws Exception {
        try {

            SAXBuilder builder = new SAXBuilder();
            // The JDOM round trip normalizes the text, which is then reparsed into a
            // namespace-aware W3C DOM because the javax.xml.crypto signing API works only on DOM
            // nodes.
            org.jdom.Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes()));
            org.jdom.Element docRootElement = doc.getRootElement();
            doc = docRootElement.getDocument();
            XMLOutputter xmlOutputter = new XMLOutputter();
            StringWriter elemStrWriter = new StringWriter();
            xmlOutputter.output(doc, elemStrWriter);
            byte[] xmlBytes = elemStrWriter.toString().getBytes();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document d = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes));
            org.w3c.dom.Element w3cElement = d.getDocumentElement();

            String SAML_ASSERTION_NS_URI = "urn:oasis:names:tc:SAML:2.0:assertion";
            // The signature is placed inside the first Assertion in the SAML assertion namespace,
            // so a template without one makes this step fail.
            DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement.getElementsByTagNameNS(SAML_ASSERTION_NS_URI, "Assertion").item(0));
            dsc.setDefaultNamespacePrefix("ds");
            // insert signature element before the subject element
            Node xmlSigInsertionPoint = null;
            NodeList nodeList = w3cElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Subject");
            // item(-1) returns null when no Subject exists, in which case the signature is
            // appended as the Assertion's last child instead of before the last Subject.
            xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
            dsc.setNextSibling(xmlSigInsertionPoint);

            org.w3c.dom.Element assertionElement = (org.w3c.dom.Element) w3cElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
            // The ID is set and then registered as an ID attribute, because the "#" reference is
            // resolved by ID lookup and an attribute merely named ID is not treated as one in a
            // parsed DOM.
            assertionElement.setAttributeNS(null, "ID", responseAssertionId);
            Attr idAttr = assertionElement.getAttributeNode("ID");
            assertionElement.setIdAttributeNode(idAttr,true);

            XMLSignature signature = getSignature(responseAssertionId,shaMethod);
            // Signing must come after the ID registration and before the DOM is turned back into
            // JDOM, since sign computes the digest over the live DOM tree.
            signature.sign(dsc);

            DOMBuilder builder1 = new DOMBuilder();
            org.jdom.Element jdomElement = builder1.build(w3cElement);

            // The signed root is detached from its temporary parent and swapped into the original
            // JDOM document so it can be serialized as text.
            doc.setRootElement((org.jdom.Element)jdomElement.detach());
            xmlOutputter = new XMLOutputter();
            samlResponse = xmlOutputter.outputString(doc);
            if(!signedSAMLResponse){
                return samlResponse;
            }
            // The Response is signed after the Assertion, so its digest covers the
            // already-embedded assertion signature.
            return getSignedSAMLMsg(samlResponse, responseId,privateKey,publicKey,shaMethod);
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Same round trip as getSignedSAMLResponse, but the signature envelops the root Response
     * element and references responseId; returns null after logging on failure.
     */
    public  String getSignedSAMLMsg(String samlResponse, String responseId,PrivateKey privateKey,PublicKey publicKey,String shaMethod) throws Exception {
        try {

            SAXBuilder builder = new SAXBuilder();
            org.jdom.Document doc = builder.build(new ByteArrayInputStream(samlResponse.getBytes()));
            org.jdom.Element docRootElement = doc.getRootElement();
            doc = docRootElement.getDocument();
            XMLOutputter xmlOutputter = new XMLOutputter();
            StringWriter elemStrWriter = new StringWriter();
            xmlOutputter.output(doc, elemStrWriter);
            byte[] xmlBytes = elemStrWriter.toString().getBytes();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document d = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes));
            org.w3c.dom.Element w3cElement = d.getDocumentElement();

            String SAML_ASSERTION_NS_URI = "urn:oasis:names:tc:SAML:2.0:protocol";
            DOMSignContext dsc = new DOMSignContext(privateKey, w3cElement);
            dsc.setDefaultNamespacePrefix("ds");
            // insert signature element before the status element
            Node xmlSigInsertionPoint = null;
            NodeList nodeList = w3cElement.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "Status");
            // Places the signature before the last Status element in the SAML protocol namespace,
            // or appends it to the root when there is none.
            xmlSigInsertionPoint = nodeList.item(nodeList.getLength() - 1);
            dsc.setNextSibling(xmlSigInsertionPoint);

            org.w3c.dom.Element assertionElement = w3cElement;
            // The root's ID is overwritten with responseId so the reference matches the identifier
            // generated in getSAMLResponse.
            assertionElement.setAttributeNS(null, "ID", responseId);
            Attr idAttr = assertionElement.getAttributeNode("ID");
            assertionElement.setIdAttributeNode(idAttr,true);

            XMLSignature signature = getSignature(responseId,shaMethod);
            signature.sign(dsc);

            DOMBuilder builder1 = new DOMBuilder();
            org.jdom.Element jdomElement = builder1.build(w3cElement);

            doc.setRootElement((org.jdom.Element)jdomElement.detach());
            xmlOutputter = new XMLOutputter();
            samlResponse = xmlOutputter.outputString(doc);
            return samlResponse;
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Loads the signing certificate for the given SHA method; returns null after printing the
     * trace if the file is missing or unreadable.
     */
    public static X509Certificate get509Cert(String shaMethod){
        FileInputStream is=null;
        try {
            is = new FileInputStream(productHome + File.separator + SSOSAMLConstants.X509_CERT_PATH);
            // The default certificate file is always opened first, so it has to exist even when
            // the SHA-256 certificate is wanted.
            if(shaMethod.equals("SHA256")){
                is.close();
                is = new FileInputStream(productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_CERT256);
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(is);
            return (X509Certificate) cert;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Returns the key set through setPublicKey if there is one, otherwise reads an X.509-encoded
     * RSA public key from the file chosen by shaMethod; a failure is logged and gives null.
     */
    public static PublicKey getPublicKey(String shaMethod) {
        if (publicKey == null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.PUBLIC_KEY_PATH);
                // As in get509Cert, the SHA-1 path is opened and must exist before the SHA-256
                // file replaces it.
                if(shaMethod.equals("SHA256")){
                    fis.close();
                    fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.SAML_PUBLIC_KEY256);
                }
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                String algorithm = "RSA";//No I18N
                X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(bytes);
                KeyFactory factory = KeyFactory.getInstance(algorithm);
                return factory.generatePublic(pubSpec);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
                return null;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARNING, null, ioe);
                }
            }
        } else {
            return publicKey;
        }
    }

    /**
     * Returns the key set through setPrivateKey if there is one, otherwise reads a PKCS#8-encoded
     * RSA private key from the file chosen by shaMethod; a failure is logged and gives null.
     */
    public static PrivateKey getPrivateKey(String shaMethod) {
        if (privateKey == null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.PRIVATE_KEY_PATH);
                if(shaMethod.equals("SHA256")){
                    fis.close();
                    fis = new FileInputStream(productHome + File.separator + SSOSAMLConstants.SAML_PRIVATE_KEY256);
                }
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                String algorithm = "RSA";//No I18N
                // PKCS#8 is the expected encoding, so a PEM text file or any other format fails
                // here and results in null.
                PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(bytes);
                KeyFactory factory = KeyFactory.getInstance(algorithm);
                return factory.generatePrivate(privSpec);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
                return null;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARNING, null, ioe);
                }
            }
        } else {
            return privateKey;
        }
    }

    /**
     * A template set through a setter takes priority; otherwise the default template file under
     * productHome is read on each call, and read errors reach the caller.
     */
    public static String getSAMLResponseTemplate() throws Exception {
        if (responseTemplate == null) {
            return SSOSAMLHandler.getFileAsString(new File(productHome + File.separator + SSOSAMLConstants.SAML_RESPONSE_TEMPLATE_PATH));
        } else {
            return responseTemplate;
        }
    }

}
