/*
 * Creates one user in a directory domain from an API request's attribute map, with isAuthorized as
 * a separate check that throws code-carrying exceptions for the caller, license, required keys,
 * template and target container. createUser resolves the template's domain and container, opens a
 * creation batch with AddUserHandler, sorts every requested attribute into known, custom or
 * unauthorized groups, and stores the user's values. If a permitted templateName value was
 * supplied, applyTemplate rewrites the stored values from that template. An AddUserListener then
 * performs the creation, and it is polled until it reports completion; its status becomes the
 * returned Properties.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ApplyTemplateHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserTemplateHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AddUserClientUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AddUserListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ExtendedAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CreateUserAPI {
	/**
	 * Shared by every method here; all failures are logged at INFO level and their stack traces
	 * printed, rather than propagated.
	 */
	private static Logger out = Logger.getLogger("APILogger");

	/**
	 * Returns normally only when every check passes; each failure throws an Exception whose
	 * message is a fixed code string, tested in this order: login present, account active, license
	 * not exceeded, givenName and templateName keys present, template id present and permitted for
	 * the login, template domain within the caller's domains, then container within the caller's
	 * OUs.
	 */
	public static void isAuthorized(Long loginId, Long templateId, Hashtable userParams, HttpSession session)
			throws Exception {

		if (loginId == null) {
			throw new Exception("00000004");
		}

		boolean accountActive = ADMPAPIUtil.isUserAccountActive(loginId);
		if (!accountActive) {
			throw new Exception("00001108");
		}

		boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("userMgmt");
		if (isLicenseExceeded) {
			throw new Exception("00001102");
		}
		if (!userParams.containsKey("givenName") || !userParams.containsKey("templateName")) {
			throw new Exception("00001105");
		} else {
			if (templateId == null) {
				throw new Exception("00001106");
			}
			boolean isAuthorizedTemplate = UserTemplateHandler.isAuthorized(loginId, templateId);
			if (!isAuthorizedTemplate) {
				throw new Exception("00001107");
			}
			ADMPADAuthenticator authenticator = new ADMPADAuthenticator();
			authenticator.setSessionAttributes(session, loginId);
			Hashtable templateDetails = UserTemplateHandler.getTemplateDetails(templateId);
			String templateDomainName = (String) templateDetails.get("TEMPLATE_DOMAIN_NAME");
			// The caller's scope is read from the session's ADMP_AUTH_OBJECT, after the
			// authenticator has been given the session for this login.
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			ArrayList domainNameList = authObject.getDomainNameList();
			if (!domainNameList.contains(templateDomainName)) {
				throw new Exception("00000005");
			}

			String templateContainer = (String) templateDetails.get("container");
			String givenContainerName = (String) userParams.get("OUName");
			ArrayList ouList = (ArrayList) authObject.getDomainOUsMap().get(templateDomainName);
			// An empty OU list for the template's domain skips the container check; otherwise an
			// explicit OUName is checked, or the template's container when no OUName was given.
			if (ouList.isEmpty() == false) {
				if (givenContainerName != null) {
					if (!ouList.contains(givenContainerName)) {
						throw new Exception("00001109");
					}
				} else {
					if (!ouList.contains(templateContainer)) {
						throw new Exception("00001109");
					}
				}

			}

		}
	}

	/**
	 * Returns the formatted creation status, or an APIErrorHandler status naming rejected
	 * attributes; if an exception escapes, the empty Properties created at the start are returned.
	 */
	public static Properties createUser(HttpServletRequest request, Hashtable apiProps, Hashtable userProps) {

		Properties statusProps = new Properties();
		try {

			// Headers and values are filled together from one key enumeration, so the value at
			// index i always belongs to header i even though Hashtable key order is unspecified;
			// list holds exactly one row.
			ArrayList<Vector> list = new ArrayList<Vector>();
			Vector headerVector = new Vector();
			Vector valsVector = new Vector();
			Enumeration e = userProps.keys();
			while (e.hasMoreElements()) {
				String attributeName = (String) e.nextElement();
				headerVector.add(attributeName);
				valsVector.add(userProps.get(attributeName));
			}
			list.add(valsVector);
			Long loginId = (Long) apiProps.get("loginId");
			Long templateId = (Long) apiProps.get("templateId");
			HttpSession session = request.getSession();
			String sessionID = session.getId();
			Locale locale = request.getLocale();
			String hostId = request.getRemoteHost();

			
			Hashtable templateDetails = UserTemplateHandler.getTemplateDetails(templateId);
			String container = (String) templateDetails.get("container");// Default Container Name
			String domainName = (String) templateDetails.get("TEMPLATE_DOMAIN_NAME");
			Properties domainProps = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
			String defaultNamingContext = domainProps.getProperty("DEFAULT_NAMING_CONTEXT");
			// The template's own container wins; when it is null or empty, a default is derived
			// from the domain's naming context and the login's OUs.
			String containerName = (container != null && !container.equals("")) ? container : getDefaultContainerName(domainName,
							defaultNamingContext,loginId);
			
			
			
			// The returned batch id keys every later store, lookup and template call for this
			// user.
			Long userCreationID = AddUserHandler.getInstance().addNewUserList(sessionID, domainName, containerName, templateId,
							loginId);
			// Gathered up front because applyTemplate needs the first mail server, mailbox store
			// and admin group DNs.
			Hashtable exchangeDetails = getExchangeMailServerDetails(domainName);
			
			Set<String> extendedLdapList = ExtendedAttributesUtil.getDistinctMembersList("ATTRIB_LDAP_NAME");
			ArrayList<Hashtable> attributeList = new ArrayList();
			ArrayList unKnownAttribtesList = new ArrayList();
			ArrayList authorizedCustomAttribList = new ArrayList();
			ArrayList unAuthorizedAttributeList = new ArrayList();
			// Each header is classified once: a known attribute whose action the caller lacks, an
			// extended attribute the caller may not use, or an unknown name failing the custom
			// check goes to the unauthorized list; authorized extended attributes, ids below 16000
			// and attributes without an id join attributeList, deduplicated by equal details; ids
			// above 16000 and permitted unknown names are kept as custom attributes. For example,
			// id 15999 joins attributeList while 16001 becomes custom.
			for (Object object : headerVector) {
				Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", object);
				// Empty details mean the header is not a known attribute name.
				if (attributesdetails.isEmpty() == false) {
					Long actionId = (Long) attributesdetails.get("ACTION_ID");
					if (actionId != null && !ClientUtil.checkAuthorization(request, domainName, actionId)) {
						unAuthorizedAttributeList.add(object);
						continue;
					} else if (extendedLdapList.contains(object.toString())) {
						if (!ExtendedAttributesUtil.isAuthorized(request, object.toString(), "ACTION_ID", domainName)) {
							unAuthorizedAttributeList.add(object);
							continue;
						} else if (!attributeList.contains(attributesdetails)) {
							attributeList.add(attributesdetails);
							continue;
						} else {
							continue;
						}
					} else if (actionId != null) {
						if (!attributeList.contains(attributesdetails) && actionId < 16000L) {
							attributeList.add(attributesdetails);
							continue;
						} else if (actionId > 16000L) {
							authorizedCustomAttribList.add(object);
							continue;
						} else {
							continue;
						}
					} else if (actionId == null) {
						if (!attributeList.contains(attributesdetails)) {
							attributeList.add(attributesdetails);
						}
						continue;
					}
				} else {
					if (AddUserClientUtil.checkAuthorizationForCustomAttributes(request, domainName, object)) {
						unKnownAttribtesList.add(object);
						continue;
					} else {
						unAuthorizedAttributeList.add(object);
						continue;
					}
				}
			}
			// A single rejected attribute aborts the request before any value is stored, and the
			// response lists all of them.
			if (!unAuthorizedAttributeList.isEmpty()) {
				Properties statusParams = new Properties();
				statusParams.put("UN_AUTHOR_ATTRIBS", unAuthorizedAttributeList);
				APIErrorHandler errorHandler = new APIErrorHandler();
				return errorHandler.getAPIStatus("00001101", statusParams);
			}
			ArrayList<Hashtable> userDetailsList = new ArrayList();
			ArrayList customAttributesList = new ArrayList();
			boolean templatePresent = false;
			if (headerVector != null && !list.isEmpty()) {
				for (Vector vector : list) {
					try {

						Hashtable userDetails = new Hashtable();
						ArrayList arrayList = new ArrayList();

						// Values and headers are paired by position i.
						for (int i = 0; i < vector.size(); i++) {
							Object object = vector.get(i);
							String headerObject = (String) headerVector.get(i);
							if (unKnownAttribtesList.contains(headerObject) || authorizedCustomAttribList.contains(headerObject)) {
								String str = object.toString();
								// Custom values may hold several entries separated by ';', each
								// stored as its own name and value pair; for example "a;b" yields
								// two entries.
								StringTokenizer token = new StringTokenizer(str, ";");
								while (token.hasMoreElements()) {
									String s = (String) token.nextElement();
									// For templateName each token is a template name; only names
									// that resolve to a template the login may use are kept,
									// stored as the template id, and they set templatePresent so
									// the template is applied later.
									if (headerObject.equalsIgnoreCase("templateName")) {
										Long id = UserTemplateHandler.getTemplateId(s);
										if (id != null) {
											boolean isAuthorized = UserTemplateHandler.isAuthorized(loginId, id);
											if (isAuthorized) {
												templatePresent = true;
												Properties properties = new Properties();
												properties.setProperty("CUSTOM_ATTRIB_NAME", headerObject);
												properties.setProperty("CUSTOM_ATTRIB_VALUE", id.toString());
												arrayList.add(properties);
											}
										}
									} else {
										Properties properties = new Properties();
										properties.setProperty("CUSTOM_ATTRIB_NAME", headerObject);
										properties.setProperty("CUSTOM_ATTRIB_VALUE", s);
										arrayList.add(properties);
									}
								}

								// Custom attributes skip the known-attribute matching below.
								continue;
							} else {
								// Every known attribute is scanned, but only the one whose
								// ATTRIB_LDAP_NAME matches the header, ignoring case, stores the
								// value under its ATTRIB_COLUMN_NAME.
								for (Hashtable hashtable : attributeList) {
									String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
									Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");
									if (extendedLdapList.contains(headerObject)) {
										// A value the caller may not set for an extended attribute
										// aborts the whole request with the unauthorized status,
										// naming that header.
										boolean isAuthorized = ExtendedAttributesUtil.isAuthorizedValue(request, headerObject, object,"ACTION_ID", domainName);
										if (!isAuthorized) {
											Properties statusParams = new Properties();
											statusParams.put("UN_AUTHOR_ATTRIBS", headerObject);
											APIErrorHandler errorHandler = new APIErrorHandler();
											return errorHandler.getAPIStatus("00001101",statusParams);
										}
									}
									// Relational type 1 is multi-valued: the value is split on ';'
									// not preceded by a backslash, so "a;b\;c" gives "a" and
									// "b\;c" with the backslash kept, and trailing empty parts are
									// dropped by split, so "a;" gives only "a".
									if (relationalType.intValue() == 1) {
										ArrayList l = new ArrayList();
										
										//Convert it to a list
										String str = (String) object;
										//values escaped as "\;" are not split
										String[] multiValuesArray=str.split("(?<!\\\\);");
										for(String string : multiValuesArray){
											l.add(string);
										}
										
										if (ldapName.equalsIgnoreCase(headerObject)) {
											userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), l);
										}
									} else {
										if (ldapName.equalsIgnoreCase(headerObject)) {
											userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);
										}
									}
								}

							}

						}
						userDetailsList.add(userDetails);
						customAttributesList.add(arrayList);
					} catch (ArrayIndexOutOfBoundsException e1) {
						e1.printStackTrace();
					}
				}
			}

			// The custom attribute list is stored in the same order as the user rows, so each
			// row's custom values share its index.
			AddUserHandler.getInstance().addUserDetailsList(userCreationID, userDetailsList, attributeList, customAttributesList);
			// The template step runs only when some templateName token resolved to a permitted
			// template.
			if (templatePresent) {
				applyTemplate(userCreationID, loginId, templateId, domainName, attributeList, userDetailsList, exchangeDetails);
			}
			 
			AddUserListener addUserListener = null;
			try {
                ArrayList groupList = UserMgmtUtil.getGroupList(loginId, defaultNamingContext);
                // The stored details are read back, so any template rewrites made above are what
                // the listener receives.
                ArrayList<Hashtable> userDetails = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList);
                addUserListener = new AddUserListener(userCreationID, domainName, loginId,  hostId, containerName, userDetails, groupList, attributeList);
                addUserListener.addUser(locale);
            } catch (Exception e1) {
                out.log(Level.INFO, "Problem while Create User : " + e1);
                e1.printStackTrace();
            }

			// The first wait is 500 ms and every later one 200 ms; there is no limit on the total
			// wait.
			long sleepMillis = 500L;
			boolean isCompleted = addUserListener
					.isCompleted();
			while (!isCompleted) {
				Thread.sleep(sleepMillis);
				if (sleepMillis == 500L) {
					sleepMillis = 200L;
				}
				isCompleted = addUserListener
						.isCompleted();
			}
			// The listener reports CREATION_STATUS, CREATION_MESSAGE and ERROR_CODE, which are
			// passed on to the formatter.
			Properties props = addUserListener.getCreationStatusProps();
			APIErrorHandler errorHandler = new APIErrorHandler();
			statusProps = errorHandler.getFormattedStatusProp(props.getProperty("CREATION_STATUS"),
					props.getProperty("CREATION_MESSAGE"), props.getProperty("ERROR_CODE"));
			
			return statusProps;
		} catch (Exception e) {
			out.log(Level.INFO, "Error occured while creating user : " + e);
			e.printStackTrace();
			return statusProps;
		}
	}

	/**
	 * Returns the first mail server, mailbox store and Exchange admin group DN under MAIL_SERVER,
	 * MAIL_BOX_STORE and MS_EXCH_ADMIN_GROUP, using "0" when none is found; each handler result is
	 * a pair whose index 0 holds display names and index 1 the DNs. If an exception occurs,
	 * whatever entries were already put are returned.
	 */
	public static Hashtable getExchangeMailServerDetails(String domainName) {
		Hashtable exchangeDetails = new Hashtable();
		try {
			ArrayList msExchAdminGroupDisplayList = new ArrayList();
			ArrayList msExchAdminGroupDNList = new ArrayList();
			ArrayList mailBoxStoreDNs = new ArrayList();
			ArrayList mailServerDNs = new ArrayList();
			ArrayList mailBoxStoresList = new ArrayList();
			ArrayList mailServers = new ArrayList();
			ArrayList mailBoxStores = new ArrayList();
			ArrayList mailServersList = ExchangeHandler.getExchangeServers(domainName);
			if (mailServersList != null && !mailServersList.isEmpty()) {
				mailServers = (ArrayList) mailServersList.get(0);
				mailServerDNs = (ArrayList) mailServersList.get(1);
			}
			if (mailServerDNs != null && !mailServerDNs.isEmpty()) {
				// Mailbox stores are looked up only for the first mail server.
				mailBoxStoresList = ExchangeHandler.getMailBoxStores(domainName, (String) mailServerDNs.get(0));
			} else {
				// With no mail server DN, a placeholder name and the DN "0" stand in, and no
				// mailbox store lookup is made.
				mailServers = new ArrayList();
				mailServers.add("no_mail_server");
				mailServerDNs = new ArrayList();
				mailServerDNs.add("0");
			}
			if (mailBoxStoresList != null && !mailBoxStoresList.isEmpty()) {
				mailBoxStores = (ArrayList) mailBoxStoresList.get(0);
				mailBoxStoreDNs = (ArrayList) mailBoxStoresList.get(1);
			}
			if (mailBoxStores == null || mailBoxStores.isEmpty()) {
				mailBoxStores = new ArrayList();
				mailBoxStores.add("no_maibox_stores");
				mailBoxStoreDNs = new ArrayList();
				mailBoxStoreDNs.add("0");
			} // mail groups
			ArrayList mailGroupsList = ExchangeUtil.getExchangeAdminGroups(domainName);
			if (!mailGroupsList.isEmpty()) {
				msExchAdminGroupDisplayList = (ArrayList) mailGroupsList.get(0);
				msExchAdminGroupDNList = (ArrayList) mailGroupsList.get(1);
				// Admin groups are replaced by a placeholder only when the DN list is empty,
				// keeping the display and DN lists the same length.
				if (msExchAdminGroupDNList.isEmpty()) {
					msExchAdminGroupDisplayList = new ArrayList();
					msExchAdminGroupDisplayList.add("no_admin_group");
					msExchAdminGroupDNList = new ArrayList();
					msExchAdminGroupDNList.add("0");
				}
			}

			exchangeDetails.put("MAIL_SERVER", mailServerDNs.get(0) != null ? mailServerDNs.get(0) : "0");
			exchangeDetails.put("MAIL_BOX_STORE", mailBoxStoreDNs.get(0) != null ? mailBoxStoreDNs.get(0) : "0");
			exchangeDetails.put("MS_EXCH_ADMIN_GROUP", msExchAdminGroupDNList.get(0) != null ? msExchAdminGroupDNList.get(0) : "0");

		} catch (Exception e) {
			out.log(Level.INFO, "Error occured while getting Exchange Details");
			e.printStackTrace();
		}
		return exchangeDetails;
	}

	/**
	 * Reloads the batch's stored simple user rows and, for each user whose custom values hold a
	 * templateName id, applies that template through ApplyTemplateHandler, comparing against the
	 * template details for id 0. Attributes the template sets are collected and then dropped from
	 * attributeList, the rewritten rows are saved, and the template ids are removed from the
	 * batch. Exceptions are logged and leave the stored batch as it was at that point.
	 */
	@SuppressWarnings("unchecked")
	public static void applyTemplate(Long userCreationID, Long loginId, Long templateId, String domainName,
			ArrayList<Hashtable> attributeList, ArrayList<Hashtable> userDetailsList, Hashtable exchangeDetails) {
		try {
			String domainDNSName = DomainHandler.getDomainDNSName(domainName);
			/* Removing the LDAP/column name of all attributes to be set by template */
			ArrayList<String> toBeRemovedAttributes = new ArrayList<String>();
			ArrayList<Hashtable> toBeUpdatedList = new ArrayList<Hashtable>();
			userDetailsList = AddUserHandler.getInstance().getSimpleUserDetailsList(userCreationID, attributeList);
			Hashtable presentTemplateDetails = UserTemplateHandler.getTemplateDetails(0l);
			Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);
			for (Hashtable hashtable : userDetailsList) {
				Long userIndex = (Long) hashtable.get("USER_INDEX");
				Hashtable customValues = (Hashtable) customAttributes.get(userIndex);
				// Removing templateName keeps it out of the custom values; only the first template
				// id per user is used.
				ArrayList l = (ArrayList) customValues.remove("templateName");
				if (l != null && !l.isEmpty()) {
					templateId = Long.parseLong((String) l.get(0));
					Hashtable toBeSetTemplateDetails = UserTemplateHandler.getTemplateDetails(templateId);
					// The user's position in the loaded rows is passed along with the row itself.
					Hashtable hash = ApplyTemplateHandler.applyTemplate(hashtable, attributeList, toBeSetTemplateDetails,
							presentTemplateDetails, domainName, domainDNSName, toBeRemovedAttributes, userDetailsList.indexOf(hashtable),
							exchangeDetails,loginId);
					toBeUpdatedList.add(hash);
				}

			}
			//Updating attrib list removing the to be set attributes...
			for (String string : toBeRemovedAttributes) {
				Hashtable hashtable = AddUserHandler.getInstance().getAttributeDetails(
						"ATTRIB_COLUMN_NAME", string);
				if (hashtable == null || hashtable.isEmpty() == false) {
					if (attributeList.contains(hashtable)) {
						attributeList.remove(hashtable);
					}
				}
			}
			AddUserHandler.getInstance().updateUserDetailsList(userCreationID, toBeUpdatedList, attributeList);
			AddUserHandler.getInstance().removeTemplateIds(userCreationID);
		} catch (Exception e) {
			out.log(Level.INFO, "Error occured while applyTemplate");
			e.printStackTrace();
		}
	}

	/**
	 * Picks the default container from the naming context and the OUs the login may use in the
	 * domain; returns null if either lookup throws.
	 */
	public static String getDefaultContainerName(String domainName, String defaultNamingContext, Long loginId) {
		String defaultContainerName = null;
		try {
			ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
			defaultContainerName = UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList);
		} catch (Exception e) {
			out.log(Level.INFO, "Error occured while getting default Container Name");
			e.printStackTrace();
		}
		return defaultContainerName;
	}

}
