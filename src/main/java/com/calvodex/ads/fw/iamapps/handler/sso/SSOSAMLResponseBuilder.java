/*
 * Builds a SAML 2.0 Response XML string from a JSON object of mostly underscore-prefixed keys.
 * buildSAMLResponse creates the Response envelope with issuer, IDs, destination and a success
 * status. It then calls buildSAMLAssertion for one assertion holding the subject, the
 * authentication statement, an optional attribute statement and the audience conditions, and
 * marshals the whole tree to a string. All elements come from OpenSAML builders, and marshalling
 * uses the global marshaller factory, so the OpenSAML library must be initialized before any call.
 * Nothing is signed here, and most failures are logged and returned as null instead of being
 * thrown.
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

public class SSOSAMLResponseBuilder
{
    private static final Logger LOGGER     = Logger.getLogger("ADSLogger");

    /**
     * Reads the keys _ISSUER, _RESPONSE_ID, _ACS_URL, _NAMEID, _ASSERTION_ID and _ASSRTION_URL;
     * _REQUEST_ID and AD_ATTRIB_DETAILS are optional. A missing key becomes a null value on its
     * element rather than an error. Returns the XML, or null if any step throws.
     */
    public static String buildSAMLResponse( JSONObject samlResponseParams ) throws Exception
    {

            Response samlResponse       = null;
            try
            {


            samlResponse = new ResponseBuilder().buildObject();

            Issuer issuer = buildIssuer( samlResponseParams.optString("_ISSUER",null) );
            samlResponse.setIssuer( issuer );

            samlResponse.setID( samlResponseParams.optString("_RESPONSE_ID",null) );

            // InResponseTo is set only when the key is present; without it, the attribute is left
            // out of the response.
            if(samlResponseParams.has("_REQUEST_ID")){
                samlResponse.setInResponseTo( samlResponseParams.optString("_REQUEST_ID",null) );
            }

            samlResponse.setDestination(samlResponseParams.optString("_ACS_URL",null));

            // The status is always success with no message, because null is passed as the message.
            samlResponse.setStatus( buildStatus( StatusCode.SUCCESS_URI ,null ));

            samlResponse.setVersion( SAMLVersion.VERSION_20 );

            // One timestamp is shared by the Response issue instant, the Assertion issue instant
            // and the Conditions NotBefore, so all three are identical, and the expiry is computed
            // from it.
            DateTime issueInstant   = new DateTime();

            samlResponse.setIssueInstant( issueInstant );

            Assertion assertion     = buildSAMLAssertion( samlResponseParams,issueInstant );

            samlResponse.getAssertions().add( assertion );

            // Marshalling turns the object tree into a DOM element. This is the step that needs
            // the library's configured marshaller factory.
            Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller( samlResponse );

            Element authDOM = marshaller.marshall( samlResponse );
            StringWriter rspWrt = new StringWriter();
            XMLHelper.writeNode( authDOM, rspWrt );
            String samlResponseXML = rspWrt.toString();
            // Only the response ID is written at INFO level; the XML itself is not logged.
            LOGGER.log(Level.INFO,"SAML response built, ID: " + samlResponse.getID());

            return samlResponseXML;
        }
        catch(Exception ex)
        {
            // The exception is logged, printed and swallowed, so the caller receives null instead
            // of an error.
            LOGGER.log(Level.SEVERE,null,ex);
            ex.printStackTrace();
            return null;
         }
    }


    /**
     * The issueInstant passed in anchors both NotBefore and the expiry. Returns null if any step
     * throws, including a non-numeric expiry setting.
     */
    private static Assertion buildSAMLAssertion( JSONObject samlResponseParams, DateTime issueInstant ) throws Exception
    {
        try
        {
            Assertion samlAssertion = new AssertionBuilder().buildObject();

            samlAssertion.setID( samlResponseParams.optString("_ASSERTION_ID",null) );     // should be globally unique, but needs to be unique within a document

            samlAssertion.setVersion( SAMLVersion.VERSION_20 );

            samlAssertion.setIssueInstant( issueInstant    );

            // validity of the assertion in hours
            int timeToExpire = 2;

            // Validity in hours defaults to 2 and is replaced by the SAML_RESPONSE_NOTONORAFTER
            // product parameter when that value is non-empty. A non-numeric value makes parseInt
            // throw, which ends in the catch below with a null assertion.
            String responseExpireTime = CommonUtil.getProductParamValue("SAML_RESPONSE_NOTONORAFTER");

            if( responseExpireTime != null && ! responseExpireTime.equals("")){
                timeToExpire = Integer.parseInt(responseExpireTime);
            }

            // Converts hours to milliseconds: with the default, 2*60*60*1000 = 7,200,000 ms, so
            // the expiry is two hours after issueInstant. This same instant bounds the subject
            // confirmation, the session and the conditions.
            DateTime notOnOrAfter   = new DateTime( issueInstant.getMillis() + timeToExpire * 60 * 60 * 1000 );

            // A fresh Issuer with the same value as the response's is built here instead of
            // reusing the response's object.
            Issuer issuer = buildIssuer( samlResponseParams.optString("_ISSUER",null) );
            samlAssertion.setIssuer( issuer );

            Subject subject = new SubjectBuilder().buildObject();

            NameID nameId = new NameIDBuilder().buildObject();

            nameId.setValue( samlResponseParams.optString("_NAMEID",null) );

            // The NameID format is fixed to email address, whatever _NAMEID actually holds.
            nameId.setFormat( "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress" );

            subject.setNameID( nameId );

            SubjectConfirmation subjectConfirmation = new SubjectConfirmationBuilder().buildObject();

            // With bearer confirmation, the recipient and expiry set on the data element below
            // limit where the assertion may be presented and until when.
            subjectConfirmation.setMethod( "urn:oasis:names:tc:SAML:2.0:cm:bearer" );

            SubjectConfirmationData subjectConfirmationData = new SubjectConfirmationDataBuilder().buildObject();

            subjectConfirmationData.setRecipient(samlResponseParams.optString("_ACS_URL",null));

            subjectConfirmationData.setNotOnOrAfter(notOnOrAfter);

            if(samlResponseParams.has("_REQUEST_ID")){
                subjectConfirmationData.setInResponseTo( samlResponseParams.optString("_REQUEST_ID",null) );
            }

            subjectConfirmation.setSubjectConfirmationData( subjectConfirmationData );


            subject.getSubjectConfirmations().add( subjectConfirmation );

            samlAssertion.setSubject( subject );

            AuthnStatement authStmt = new AuthnStatementBuilder().buildObject();

            // AuthnInstant takes a new clock reading, so it can be a few milliseconds later than
            // issueInstant.
            authStmt.setAuthnInstant( new DateTime() );

            // The session index reuses the response ID rather than a separate value.
            authStmt.setSessionIndex( samlResponseParams.optString("_RESPONSE_ID",null) );

            authStmt.setSessionNotOnOrAfter( notOnOrAfter );

            AuthnContext authContext = new AuthnContextBuilder().buildObject();

            AuthnContextClassRef authCtxClassRef = new AuthnContextClassRefBuilder().buildObject();

            // The class reference is OpenSAML's fixed password-protected-transport constant,
            // regardless of input.
            authCtxClassRef.setAuthnContextClassRef( AuthnContext.PPT_AUTHN_CTX );

            authContext.setAuthnContextClassRef( authCtxClassRef );

            authStmt.setAuthnContext( authContext );

            samlAssertion.getAuthnStatements().add( authStmt );

            // The attribute statement is added only when AD_ATTRIB_DETAILS is present.
            // getJSONArray throws if that value is not an array, which ends in the catch below.
            if(samlResponseParams.has("AD_ATTRIB_DETAILS")){
            samlAssertion.getAttributeStatements().add( buildAttributeStatement(samlResponseParams.getJSONArray("AD_ATTRIB_DETAILS")) );
            }

            AudienceRestriction audienceRestriction = new AudienceRestrictionBuilder().buildObject();

            Audience audience = new AudienceBuilder().buildObject();

            // The audience comes from the _ASSRTION_URL key exactly as spelled. It is separate
            // from _ACS_URL, which sets the recipient and the destination.
            audience.setAudienceURI( samlResponseParams.optString("_ASSRTION_URL",null) );



            audienceRestriction.getAudiences().add( audience );

            Conditions conditions = new ConditionsBuilder().buildObject();

            // The conditions window runs from issueInstant up to, but not including, notOnOrAfter.
            conditions.setNotBefore( issueInstant );

            conditions.setNotOnOrAfter( notOnOrAfter );

            conditions.getAudienceRestrictions().add( audienceRestriction );

            samlAssertion.setConditions( conditions );


            return samlAssertion;
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, null , ex);
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Returns an Issuer holding the given value, even when that value is null. Null is returned
     * only if building throws, and that error is printed but not logged.
     */
    public static Issuer buildIssuer( String issuerURL) {
        try
        {
            IssuerBuilder issuerBuilder = new IssuerBuilder();
            Issuer issuer = issuerBuilder.buildObject();
            issuer.setValue(issuerURL);
            return issuer;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A message element is attached only for a non-null message; this class always passes null.
     */
    private static Status buildStatus(String successStatus, String statusMsg)
     {
        Status status = new StatusBuilder().buildObject();
        StatusCode statusCode = new StatusCodeBuilder().buildObject();
        statusCode.setValue(successStatus);
        status.setStatusCode(statusCode);
        if (statusMsg != null)
         {
            StatusMessage statMesssage = new StatusMessageBuilder().buildObject();
            statMesssage.setMessage(statusMsg);
            status.setStatusMessage(statMesssage);
        }
        return status;
    }

    /**
     * Makes one Attribute per array element from its ATTRIB_NAME and ATTRIB_VALUE, each with an
     * unspecified name format and one string value. A null array yields null. If an element fails,
     * the error is logged and the statement is returned with only the attributes added before that
     * point.
     */
    private static AttributeStatement buildAttributeStatement(JSONArray userADAttributes) throws Exception
    {
        AttributeStatement attributeStmt = null;
        try {
            if (userADAttributes != null) {
                attributeStmt = new AttributeStatementBuilder().buildObject();
                for(int i=0;i<userADAttributes.length();i++) {
                    Attribute attribute     = new AttributeBuilder().buildObject();

                    JSONObject userAttriute = userADAttributes.getJSONObject(i);

                    String attribName  = userAttriute.optString("ATTRIB_NAME",null);
                    String attribValue = userAttriute.optString("ATTRIB_VALUE",null);

                    attribute.setName( attribName );
                    attribute.setNameFormat( Attribute.UNSPECIFIED );

                    // The string value builder is looked up by type name from the global builder
                    // factory and cast, so each value is written as an AttributeValue element
                    // typed as xs:string.
                    XSStringBuilder stringBuilder = (XSStringBuilder) Configuration.getBuilderFactory().getBuilder( XSString.TYPE_NAME );
                    XSString stringValue          = stringBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME );
                    stringValue.setValue( attribValue );
                    attribute.getAttributeValues().add( stringValue );
                    attributeStmt.getAttributes().add(attribute);
                }
            }
        }catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, null , ex);
            ex.printStackTrace();

        }
        return attributeStmt;
    }

}
