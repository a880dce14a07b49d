/*
 * Builds a SAML 2.0 Response XML string from a JSON map of parameters and returns it, or null if
 * anything fails. buildSAMLResponse creates the Response with its issuer, IDs, destination and
 * success status. It then calls buildSAMLAssertion with the same issue instant; that method adds
 * the subject, the authentication statement, an optional attribute statement from
 * buildAttributeStatement, and the time and audience conditions. All elements come from OpenSAML
 * builders, and marshalling goes through the global Configuration factories, so OpenSAML must be
 * bootstrapped before any call. Errors are logged and returned as null rather than thrown.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml2.core.impl.StatusMessageBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Holds only static helpers; the logger is the only state the methods share.
 */
public class SSOSAMLResponseBuilder {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Requires the keys _ISSUER, _RESPONSE_ID and _ACS_URL here, plus the keys buildSAMLAssertion
     * reads. A missing key makes getString throw, which the catch below turns into a null return.
     */
    public static String buildSAMLResponse(JSONObject samlResponseParams) throws Exception
    {
        try
        {
            Response samlResponse = new ResponseBuilder().buildObject();
            Issuer issuer = buildIssuer(samlResponseParams.getString("_ISSUER"));
            samlResponse.setIssuer(issuer);
            samlResponse.setID(samlResponseParams.getString("_RESPONSE_ID"));
            // When _REQUEST_ID is absent the response is unsolicited and InResponseTo is left out;
            // the assertion's subject confirmation applies the same rule.
            if(samlResponseParams.has("_REQUEST_ID")) samlResponse.setInResponseTo(samlResponseParams.getString("_REQUEST_ID"));
            samlResponse.setDestination(samlResponseParams.getString("_ACS_URL"));
            samlResponse.setStatus(buildStatus(StatusCode.SUCCESS_URI, null));
            samlResponse.setVersion(SAMLVersion.VERSION_20);
            // One instant is passed on so the response and assertion IssueInstant and the
            // Conditions NotBefore are identical.
            DateTime issueInstant = new DateTime();
            samlResponse.setIssueInstant(issueInstant);           
            Assertion assertion = buildSAMLAssertion(samlResponseParams, issueInstant);
            samlResponse.getAssertions().add(assertion);           
            // The marshaller comes from the global factory, which holds marshallers only once
            // OpenSAML has been initialised.
            Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(samlResponse);
            Element authDOM = marshaller.marshall(samlResponse);      
            StringWriter rspWrt = new StringWriter();
            // writeNode serialises the DOM as-is, without indentation.
            XMLHelper.writeNode(authDOM, rspWrt);
            String samlResponseXML = rspWrt.toString();
            // Only the response ID is written at INFO level; the XML itself is not logged.
            LOGGER.log(Level.INFO,"SAML response built, ID: " + samlResponse.getID());
            return samlResponseXML;
        }
        catch(Exception e)
        {
            // The declared throws is never used: every failure ends here, so callers must check
            // for null.
            LOGGER.log(Level.SEVERE, null, e);
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads _ASSERTION_ID, _ISSUER, _NAMEID, _ACS_URL, _RESPONSE_ID and _ASSRTION_URL, plus the
     * optional _REQUEST_ID and AD_ATTRIB_DETAILS. Any missing required key makes it return null.
     */
    private static Assertion buildSAMLAssertion(JSONObject samlResponseParams,DateTime issueInstant) throws Exception
    {
        try
        {
            Assertion samlAssertion =  new AssertionBuilder().buildObject();
            samlAssertion.setID(samlResponseParams.getString("_ASSERTION_ID"));
            samlAssertion.setVersion(SAMLVersion.VERSION_20);
            samlAssertion.setIssueInstant(issueInstant);	   
            DateTime notOnOrAfter = null;
            // Validity period in hours, overridable by product parameter
            int timeToExpire = 2;
            String responseExpireTime = CommonUtil.getProductParamValue("SAML_RESPONSE_NOTONORAFTER") ;            
            // A blank or absent product parameter keeps the default of 2 hours. A non-numeric
            // value throws NumberFormatException, which the catch turns into a null assertion.
            if(responseExpireTime != null && !responseExpireTime.equals("")) timeToExpire = Integer.parseInt(responseExpireTime);            
            // Example: 2 hours gives 2*60*60*1000 = 7,200,000 ms after the issue instant. The
            // product is int arithmetic, so it stays exact only up to 596 hours.
            notOnOrAfter = new DateTime(issueInstant.getMillis()+(timeToExpire*60*60*1000));			
            Issuer issuer = buildIssuer(samlResponseParams.getString("_ISSUER"));
            samlAssertion.setIssuer(issuer);
            Subject subject = new SubjectBuilder().buildObject();
            NameID nameId = new NameIDBuilder().buildObject();
            nameId.setValue(samlResponseParams.getString("_NAMEID"));
            // The _NAMEID value is set verbatim under the email-address format.
            nameId.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");	   
            subject.setNameID(nameId);
            SubjectConfirmation subjectConfirmation = new SubjectConfirmationBuilder().buildObject();
            // In bearer confirmation, the recipient is the ACS URL and the expiry is the same
            // notOnOrAfter used by the session and the Conditions.
            subjectConfirmation.setMethod(SubjectConfirmation.METHOD_BEARER);	   
            SubjectConfirmationData subjectConfirmationData = new SubjectConfirmationDataBuilder().buildObject();
            subjectConfirmationData.setRecipient(samlResponseParams.getString("_ACS_URL"));
            subjectConfirmationData.setNotOnOrAfter(notOnOrAfter);
            if(samlResponseParams.has("_REQUEST_ID")) subjectConfirmationData.setInResponseTo(samlResponseParams.getString("_REQUEST_ID"));
            subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);
            subject.getSubjectConfirmations().add(subjectConfirmation);
            samlAssertion.setSubject(subject);
            AuthnStatement authStmt = new AuthnStatementBuilder().buildObject();
            // A fresh clock reading is taken here, not issueInstant, so AuthnInstant can be
            // slightly later than the issue instant.
            authStmt.setAuthnInstant(new DateTime());
            // The session index reuses the response ID rather than a separate value.
            authStmt.setSessionIndex(samlResponseParams.getString("_RESPONSE_ID"));
            authStmt.setSessionNotOnOrAfter(notOnOrAfter);
            AuthnContext authContext = new AuthnContextBuilder().buildObject();
            AuthnContextClassRef authCtxClassRef = new AuthnContextClassRefBuilder().buildObject();
            // Declares password-protected-transport as the authentication context class.
            authCtxClassRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
            authContext.setAuthnContextClassRef(authCtxClassRef);
            authStmt.setAuthnContext(authContext);
            samlAssertion.getAuthnStatements().add(authStmt);
            // The attribute statement is added only when the key exists. If the array is empty,
            // the statement has no attributes.
            if(samlResponseParams.has("AD_ATTRIB_DETAILS"))
            {
                samlAssertion.getAttributeStatements().add(buildAttributeStatement(samlResponseParams.getJSONArray("AD_ATTRIB_DETAILS")));                        
            }     
            AudienceRestriction audienceRestriction = new AudienceRestrictionBuilder().buildObject();	   
            Audience audience = new AudienceBuilder().buildObject();	   
            // The audience comes from its own key, separate from _ACS_URL, so the audience and the
            // recipient can differ.
            audience.setAudienceURI(samlResponseParams.getString("_ASSRTION_URL"));
            audienceRestriction.getAudiences().add(audience);
            Conditions conditions = new ConditionsBuilder().buildObject();
            // The validity window runs from issueInstant, inclusive, to notOnOrAfter, exclusive.
            conditions.setNotBefore(issueInstant);
            conditions.setNotOnOrAfter(notOnOrAfter);
            conditions.getAudienceRestrictions().add(audienceRestriction);
            samlAssertion.setConditions(conditions);  
            return samlAssertion;
        }
        catch(Exception e)
        {
            // As in buildSAMLResponse, failures are logged and reported as null.
            LOGGER.log(Level.SEVERE, null, e);
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Public helper used twice per response, once for the Response and once for the Assertion. It
     * sets the value verbatim and returns null only if the builder throws.
     */
    public static Issuer buildIssuer(String issuerURL)
    {
        try {
            IssuerBuilder issuerBuilder = new IssuerBuilder();
            Issuer issuer = (Issuer) issuerBuilder.buildObject();
            issuer.setValue(issuerURL);
            return issuer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * A StatusMessage element is added only for a non-null message; this code calls it only with
     * the success code and null.
     */
    private static Status buildStatus(String successStatus,String statusMsg)
    {
        Status status = new StatusBuilder().buildObject();
        StatusCode statusCode = new StatusCodeBuilder().buildObject();
        statusCode.setValue(successStatus);
        status.setStatusCode(statusCode);
        if(statusMsg!=null)
        {
            StatusMessage statMesssage = new StatusMessageBuilder().buildObject();
            statMesssage.setMessage(statusMsg);
            status.setStatusMessage(statMesssage);
        }
        return status;
    }
    /**
     * Each array element needs ATTRIB_NAME and ATTRIB_VALUE and becomes one Attribute with a
     * single string value, in array order. A null array returns null. If an element lacks a key,
     * the error is logged and the statement is returned with only the attributes built before that
     * element.
     */
    private static AttributeStatement buildAttributeStatement(JSONArray userADAttributes) throws Exception
    {
        AttributeStatement attributeStmt = null;
        try {
            if(userADAttributes != null )
            {
                attributeStmt = new AttributeStatementBuilder().buildObject();
                for(int i=0;i<userADAttributes.length();i++)
                {
                    Attribute attribute = new AttributeBuilder().buildObject();
                    JSONObject userAttriute = userADAttributes.getJSONObject(i);
                    String attribName = userAttriute.getString("ATTRIB_NAME");
                    String attribValue = userAttriute.getString("ATTRIB_VALUE");
                    attribute.setName(attribName);
                    attribute.setNameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified");
                    // The builder is looked up from the global factory on each iteration. It
                    // creates an xs:string-typed value under the AttributeValue element name,
                    // which gives the marshalled XML its xsi:type.
                    XSStringBuilder stringBuilder = (XSStringBuilder)
                    Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME);
                    XSString stringValue = (XSString)
                    stringBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                    stringValue.setValue(attribValue);
                    attribute.getAttributeValues().add(stringValue);
                    attributeStmt.getAttributes().add(attribute);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            e.printStackTrace();
        }
        return attributeStmt;
    }
}
