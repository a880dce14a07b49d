/*
 * Builds and reads SAML 2.0 metadata with OpenSAML. getIdPMetadata turns a JSON object of settings
 * into an IdP EntityDescriptor and serializes it to an XML string. parseSPMetadataFile takes SP
 * metadata XML, checks it with validateMetadataWithSchema, resolves the entity through a DOM
 * metadata resolver and copies its URLs and requested attributes into JSON. getCertificate reads
 * the signing certificate text back out of an IdP descriptor. The static initializer must have set
 * up OpenSAML before any builder, marshaller or unmarshaller lookup, and if that setup fails it is
 * only logged.
 */
package com.calvodex.wsmfw.apf.module.saml.util;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.module.saml.APFSAMLConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.resolver.CriteriaSet;
import net.shibboleth.utilities.java.support.resolver.Criterion;
import net.shibboleth.utilities.java.support.resolver.ResolverException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.criterion.EntityIdCriterion;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLSchemaBuilder;
import org.opensaml.saml.metadata.resolver.impl.DOMMetadataResolver;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class APFSSOSAMLMetaDataUtil extends APFSAMLConstants
{
	private static final Logger LOGGER = Logger.getLogger(APFSSOSAMLMetaDataUtil.class.getName());

	/**
	 * Runs once, when the class is first loaded, so every static method below finds the OpenSAML
	 * builder, marshaller and unmarshaller registries already filled.
	 */
	static
	{
		try
		{
			APFOpenSAMLInitializer.initialize();
		}
		catch (InitializationException e)
		{
			LOGGER.log(Level.SEVERE,"OpenSAML Initialization Failed",e);
		}
	}

	/**
	 * NameIdType values can be used for NameId(nameid-format)
	 * or RequestedAttributes(SP-Attributes)
	 */
	public enum NameIDType{
		/**
		 * stringValue is what parseSPMetadataFile matches against a RequestedAttribute Name. The
		 * int codes are not in declaration order, so lookups go by value and never by ordinal.
		 */
		NameIDTypeFirstName("FIRST_NAME","first_name",2),
		NameIDTypeFullName("FULL_NAME","full_name",4),
		NameIDTypeEmail("EMAIL_ID","email",1),
		NameIDTypeLastName("LAST_NAME","last_name",3);

		private String nameId;
		private String stringValue;
		private int intValue;

		NameIDType(String nameId, String stringValue, int intValue)
		{
			this.nameId = nameId;
			this.stringValue = stringValue;
			this.intValue = intValue;
		}

		String getStringValue()
		{
			return this.stringValue;
		}
		int getIntValue()
		{
			return this.intValue;
		}

		String getNameId()
		{
			return this.nameId;
		}

		/**
		 * Linear scan with an exact, case-sensitive match: "email" gives NameIDTypeEmail, while
		 * "Email" or null give null because equals never matches them.
		 */
		public static NameIDType getNameIdType(String stringValue)
		{
			for(NameIDType value : values())
			{
				if (value.stringValue.equals(stringValue))
				{
					return value;
				}
			}
			return null;
		}

		/**
		 * Same scan by code, so 3 gives NameIDTypeLastName, and a code outside 1 to 4, such as 0,
		 * gives null.
		 */
		static NameIDType getNameIdType(int intValue)
		{
			for(NameIDType value : values())
			{
				if (value.intValue == intValue)
				{
					return value;
				}
			}
			return null;
		}
	}

	/**
	   * NameId values to be used as nameid-format value in SAML entity descriptor
	   */
	  public static enum NameId {
	    /**
	     * Each bitValue is a distinct power of two (1, 2, 4 ... 128). getIdPMetadata looks
	     * constants up with valueOf on their names, so renaming a constant changes which
	     * NAMEID_FORMAT strings it accepts.
	     */
	    UNSPECIFIED(1, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "Unspecified"),
	    EMAIL_ADDRESS(2, "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", "Email Address"),//No I18N
	    PERSISTENCE(4, "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "Persistent"), //No I18N
	    TRANSIENT(8, "urn:oasis:names:tc:SAML:2.0:nameid-format:transient", "Transient"), //No I18N
	    X509_SUBJECT(16, "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", "X509 subject"), //No I18N
	    WIN_DOMAIN_QUALIFIED(32, "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName", "Windows domain qualified name"), //No I18N
	    KERBEROS(64, "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos", "Kerberos"), //No I18N
	    ENTITY(128, "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "Entity"); //No I18N

	    int bitValue;
	    String stringConstant;
	    String displayName;

	    NameId(int bitValue, String stringConstant, String formattedNameIDStr) 
	    {
	      this.bitValue = bitValue;
	      this.stringConstant = stringConstant;
	      this.displayName = formattedNameIDStr;
	    }

	    public String getStringConstant() 
	    {
	      return this.stringConstant;
	    }

	    public int getBitValue() 
	    {
	      return this.bitValue;
	    }
	    
	    public String getDisplayName()
	    {
	      return this.displayName;  
	    }
	  }

	/**
	 * Asks OpenSAML's global builder registry for the builder registered under this QName and
	 * builds an element with the same namespace, local name and prefix. It returns null when no
	 * builder is registered, and callers in this class cast the result and use it directly.
	 */
	public static XMLObject buildXMLObject(final QName objectQName) 
	{
		XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
		XMLObjectBuilder<?> builder = builderFactory.getBuilder(objectQName);
		if (builder == null) {
			return null;
		}
		return builder.buildObject(objectQName.getNamespaceURI(), objectQName.getLocalPart(), objectQName.getPrefix());
	}

	/**
	 * Method to get IDP (Identity provider) metadata file 
	 * @param detail JSON OBject with key value pair
	 * @return String IDP Metadata
	 */
	public static String getIdPMetadata(JSONObject detail){
		// Stays null unless every step succeeds. The checked exceptions caught at the end are
		// logged and give null, and runtime exceptions are not caught here, so they reach the
		// caller.
		String metadata = null;
		try
		{
			EntityDescriptor idpEntityDescriptor = (EntityDescriptor)buildXMLObject(EntityDescriptor.DEFAULT_ELEMENT_NAME);
			// The entity ID reuses the login URL, the same value later set as the SSO location.
			idpEntityDescriptor.setEntityID(detail.optString("IDP_LOGIN_URL", null)); //No I18N
			IDPSSODescriptor idpSSODescriptor = (IDPSSODescriptor)buildXMLObject(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
			idpSSODescriptor.setWantAuthnRequestsSigned(false);
			NameIDFormat nameIDFormat = (NameIDFormat)buildXMLObject(NameIDFormat.DEFAULT_ELEMENT_NAME);
			// NAMEID_FORMAT must be a NameId constant name, and when it is absent EMAIL_ADDRESS is
			// used. For example "PERSISTENCE" becomes the persistent URI, while an unknown name
			// makes valueOf throw IllegalArgumentException, which is not caught here.
			nameIDFormat.setURI(APFSSOSAMLMetaDataUtil.NameId.valueOf(detail.optString("NAMEID_FORMAT", APFSSOSAMLMetaDataUtil.NameId.EMAIL_ADDRESS.name())).getStringConstant()); //No I18N
			idpSSODescriptor.getNameIDFormats().add(nameIDFormat);
			// Two logout endpoints share one URL, first with the POST binding and then with
			// Redirect. A new object is built for the second because calling setBinding on the
			// first would change the endpoint already added.
			SingleLogoutService logoutService = (SingleLogoutService)buildXMLObject(SingleLogoutService.DEFAULT_ELEMENT_NAME);
			String logoutURL = detail.optString("IDP_LOGOUT_URL", null); //No I18N
			logoutService.setLocation(logoutURL);
			logoutService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"); //No I18N
			idpSSODescriptor.getSingleLogoutServices().add(logoutService);
			logoutService = (SingleLogoutService)buildXMLObject(SingleLogoutService.DEFAULT_ELEMENT_NAME);
			logoutService.setLocation(logoutURL);
			logoutService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");  //No I18N
			idpSSODescriptor.getSingleLogoutServices().add(logoutService);
			String singinURL = detail.optString("IDP_LOGIN_URL", null); //No I18N
			// Sign-on endpoints follow the same pattern: one fresh SingleSignOnService per
			// binding, both pointing at the login URL.
			SingleSignOnService ssoService = (SingleSignOnService)buildXMLObject(SingleSignOnService.DEFAULT_ELEMENT_NAME);
			ssoService.setLocation(singinURL);
			ssoService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"); //No I18N
			idpSSODescriptor.getSingleSignOnServices().add(ssoService);
			ssoService = (SingleSignOnService)buildXMLObject(SingleSignOnService.DEFAULT_ELEMENT_NAME);
			ssoService.setLocation(singinURL);
			ssoService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"); //No I18N
			idpSSODescriptor.getSingleSignOnServices().add(ssoService);
			// CERTIFICATE must hold an X.509 certificate that CertificateFactory can read, in PEM
			// or DER form. getBytes uses the platform default charset.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(detail.optString("CERTIFICATE", null).getBytes()); //No I18N
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //No I18N
			X509Certificate publicKey = (X509Certificate)cf.generateCertificate(inputStream);

			X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();
			// Makes the generated KeyInfo carry the certificate itself inside X509Data, which is
			// the element getCertificate later reads.
			keyInfoGeneratorFactory.setEmitEntityCertificate(true);
			KeyInfoGenerator keyInfoGenerator = keyInfoGeneratorFactory.newInstance();
			KeyDescriptor signKeyDescriptor = (KeyDescriptor)buildXMLObject(KeyDescriptor.DEFAULT_ELEMENT_NAME);
			signKeyDescriptor.setUse(UsageType.SIGNING);
			BasicX509Credential credential = new BasicX509Credential(publicKey);

			// If KeyInfo generation fails, the error is logged and the signing KeyDescriptor is
			// still added without key info, so metadata is still returned.
			try {
                signKeyDescriptor.setKeyInfo(keyInfoGenerator.generate(credential));
            } catch (org.opensaml.security.SecurityException e) {
				LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:getIdPMetadata :: SecurityException Exception Occurred - "+e.getMessage(),e);
            }

            idpSSODescriptor.getKeyDescriptors().add(signKeyDescriptor);
			// Sets the role's protocolSupportEnumeration to SAML 2.0, the same protocol
			// parseSPMetadataFile asks for when it looks up an SP role.
			idpSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol"); //No I18N
			idpEntityDescriptor.getRoleDescriptors().add(idpSSODescriptor);
			MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
			Marshaller marshaller = marshallerFactory.getMarshaller(idpEntityDescriptor);

			// The DOM must be namespace aware so the marshalled SAML elements keep their
			// namespaces and prefixes.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			marshaller.marshall(idpEntityDescriptor, document);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// A transformer with no stylesheet copies the DOM unchanged into the StringWriter,
			// giving the XML text.
			Transformer transformer = transformerFactory.newTransformer();

			StringWriter stringWriter = new StringWriter();
			StreamResult streamResult = new StreamResult(stringWriter);
			DOMSource source = new DOMSource(document);
			transformer.transform(source, streamResult);
			metadata = stringWriter.toString();

		}

		catch(ParserConfigurationException pce)
		{
			LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:getIdPMetadata :: Parser Configuration Exception Occurred - "+pce.getMessage(),pce);
		}
		catch(MarshallingException me)
		{
			LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:getIdPMetadata :: Marshalling Exception Occurred - "+me.getMessage(),me);
		}
		catch(TransformerConfigurationException tce)
		{
			LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:getIdPMetadata :: Transformer Configuration Exception Occurred - "+tce.getMessage(),tce);
		}
		catch(TransformerException te)
		{
			LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:getIdPMetadata :: Transformer Exception Occurred - "+te.getMessage(),te);
		}
		catch(CertificateException certEx)
		{
			LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:getIdPMetadata :: Certificate Exception Occurred - "+certEx.getMessage(),certEx);
		}
		return metadata;
	}

	/**
	 * To parse service provider metadata file and get service provider URL's (assertion consumer service, 
	 * single logout service), requested attributes, issuer and nameid format 
	 * @param file SP metadata file
	 * @return JSONObject with keys ACS_URL, SAML_URL, ISSUER, NAMEID and, if present, ATTRIBUTES ([{"name":friendlyName,"value":name}]);
	 *         null if the file is empty or invalid
	 * @throws JSONException
	 */
	public static JSONObject parseSPMetadataFile(String file) throws JSONException
	{
		// Null or empty input skips all parsing and gives null at the end.
		if(!StringUtil.isNullOrEmpty(file))
		{
			JSONObject json = new JSONObject();
			String assertionConsumerUrl = null;
			String logoutUrls = null;
			try {
				DocumentBuilder documentBuilder = CommonUtil.getSecurityDocumentBuilder();
				Document document = documentBuilder.parse(new InputSource(new StringReader(file)));
				// The schema and unmarshalling check runs before the resolver is built, so a
				// document that fails it gives null and is never resolved.
				if(!validateMetadataWithSchema(document))
				{
					return null;
				}
				String entityId = document.getDocumentElement().getAttribute("entityID");
				DOMMetadataResolver spMetaDataProvider = new DOMMetadataResolver(document.getDocumentElement());

				try
				{
					// With valid metadata required, the resolver withholds descriptors it judges
					// invalid. resolveSingle then returns null, which the null check below turns
					// into a null result.
					spMetaDataProvider.setRequireValidMetadata(true);
					// The resolver needs an id before initialize. The timestamp gives each call
					// its own id.
					spMetaDataProvider.setId("SPMetadataResolver_" + System.currentTimeMillis()); //No I18N
					// The parser pool has to be initialized before it is handed to the resolver,
					// and the resolver is initialized last.
					final BasicParserPool parserPool = new BasicParserPool();
					parserPool.initialize();
					spMetaDataProvider.setParserPool(parserPool);
					spMetaDataProvider.initialize();
				}
				catch(ComponentInitializationException cie)
				{
					LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:parseSPMetadataFile :: Component Initialization Exception Occurred - "+cie.getMessage(),cie);
					return null;
				}
				// Looks the entity up by the entityID attribute read from the root element.
				EntityDescriptor entityDescriptor = spMetaDataProvider.resolveSingle(new CriteriaSet(new Criterion[] {new EntityIdCriterion(entityId)}));

				if(Objects.isNull(entityDescriptor))
				{
					return null;
				}
				// Only an SP role that declares the SAML 2.0 protocol is used, and without one the
				// result is null.
				SPSSODescriptor descriptor = entityDescriptor.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol"); //No I18N
				if(Objects.isNull(descriptor))
				{
					return null;
				}
				// Only the first logout service is taken, whatever its binding.
				if(!descriptor.getSingleLogoutServices().isEmpty())
				{
					logoutUrls = descriptor.getSingleLogoutServices().get(0).getLocation();
				}
				List<AssertionConsumerService> assertionServices = descriptor.getAssertionConsumerServices();
				if(!assertionServices.isEmpty())
				{
					// The loop does not stop at a match, so the last HTTP-POST endpoint in
					// document order wins. With POST endpoints at indexes 0 and 1, the one at
					// index 1 is kept. With none, ACS_URL stays null, and org.json drops a key put
					// with a null value.
					for (AssertionConsumerService acs : descriptor.getAssertionConsumerServices())
					{
						if (acs.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) //No I18N
						{
							assertionConsumerUrl = acs.getLocation();
						}
					}
				}
				List<AttributeConsumingService> attributeServices = descriptor.getAttributeConsumingServices();

				if(!attributeServices.isEmpty())
				{
					JSONArray jsonAttr = new JSONArray();
					// Only the first AttributeConsumingService is read, and an attribute is kept
					// only when its Name matches a NameIDType string value: "email" is kept,
					// "mail" is dropped. ATTRIBUTES is written even when no attribute matches, as
					// an empty array.
					for(RequestedAttribute attribute : attributeServices.get(0).getRequestedAttributes())
					{
						String name = attribute.getName();
						if(NameIDType.getNameIdType(name)!= null)
						{
							JSONObject obj = new JSONObject();
							obj.put("name",attribute.getFriendlyName());
							obj.put("value",name);
							jsonAttr.put(obj);
						}	
					}
					json.put("ATTRIBUTES", jsonAttr); //No I18N
				}
				json.put("ACS_URL", assertionConsumerUrl); //No I18N
				json.put("SAML_URL", logoutUrls); //No I18N
				json.put("ISSUER", entityId); //No I18N
				// NAMEID is always the emailAddress URI, whatever formats the SP metadata lists.
				json.put("NAMEID", NameId.EMAIL_ADDRESS.getStringConstant()); //No I18N
			}

			catch (SAXException sae)
			{
				LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:parseSPMetadataFile :: SAXException Exception Occurred - "+sae.getMessage(),sae);
				return null;
			}
			catch (IOException ioe)
			{
				LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:parseSPMetadataFile :: IOException Exception Occurred - "+ioe.getMessage(),ioe);
			}
			catch (ResolverException re)
			{
				LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:parseSPMetadataFile :: ResolverException Exception Occurred - "+re.getMessage(),re);
			}


			// After an IOException or ResolverException this returns the JSON built so far, which
			// may be empty. It is not null. Only a SAXException, a failed schema check, a failed
			// resolver initialisation or a missing entity or SP descriptor give null.
			return json;
		}
		return null;
	}
	
	/**
	 * Method to get certificate from IDP metadata
	 * @param descriptor IdPSSODescriptor(OpenSAML Object)
	 * @return String certificate
	 */
	public static String getCertificate(IDPSSODescriptor descriptor)
	{
		try
		{

			// A null descriptor or any other runtime failure in this block is caught below,
			// logged, and gives null.
			List<KeyDescriptor> keyDescriptorsList = descriptor.getKeyDescriptors();

			if(!keyDescriptorsList.isEmpty())
			{
				KeyDescriptor keyDescriptor = null;
				for(KeyDescriptor kd :keyDescriptorsList)
				{
					// Only a key descriptor whose use is exactly SIGNING is taken, and the first
					// such one wins. A descriptor with any other use is skipped.
					if(kd.getUse()==UsageType.SIGNING)
					{
						keyDescriptor = kd;
						break;
					}
				}

				if(keyDescriptor == null)
				{
					return null;
				}
				KeyInfo keyInfo =keyDescriptor.getKeyInfo();
				if(keyInfo == null)
				{
					return null;
				}
				List<X509Data> x509DatasList = keyInfo.getX509Datas();
				if(x509DatasList==null || x509DatasList.isEmpty())
				{
					return null;
				}
				X509Data x509Data = null;
				// The first X509Data holding at least one certificate is chosen. If none holds
				// any, x509Data stays null, the next line throws, and the catch below makes the
				// method return null.
				for(X509Data data :x509DatasList)
				{
					if(!data.getX509Certificates().isEmpty())
					{
						x509Data = data;
						break;
					}    

				}
				// The value is the element's text, the Base64 certificate as written in the
				// metadata, without PEM header lines.
				org.opensaml.xmlsec.signature.X509Certificate cert = x509Data.getX509Certificates().get(0);
				return cert.getValue();				
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"APFSSOSAMLMetaDataUtil:getCertificate :: Exception Occurred - "+ex.getMessage(),ex);
		}
		return null;
	}
	
	public static final String SAML2_METADATA_SCHEMA_VALIDATOR = "saml2-metadata-schema-validator";
	
	/**
	 * Method to validate metadata file with schema and check that it can be unmarshalled
	 * @param document Metadata file content
	 * @return boolean valid or invalid
	 */
	public static boolean validateMetadataWithSchema(Document document) {
        try {
            // The schema is built again on every call. A schema violation is thrown as an
            // exception, which is logged below and gives false.
            SAMLSchemaBuilder samlSchemaBuilder = new SAMLSchemaBuilder(SAMLSchemaBuilder.SAML1Version.SAML_11);
            Schema schema = samlSchemaBuilder.getSAMLSchema();
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(document));

            Element rootElement = document.getDocumentElement();
            // The unmarshaller is found from the root element's name. Null means OpenSAML has no
            // provider for that element, so the document is rejected.
            Unmarshaller unmarshaller = XMLObjectSupport.getUnmarshaller(rootElement);
            if (unmarshaller == null) {
                LOGGER.log(Level.WARNING, "Failed to unmarshall metadata document");
                return false;
            }
            // The unmarshalled object is discarded, because this call only proves the document can
            // be turned into OpenSAML objects.
            unmarshaller.unmarshall(rootElement);
            return true;
        } catch (UnmarshallingException e) {
            LOGGER.log(Level.SEVERE, "Failed to unmarshall metadata: {0}", e.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while validating the Metadata File", e);
        }
        return false;
    }

}
