package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

/**
 * Applies a user creation template to the users of a bulk creation (ADSMAUUserCreation). A
 * value that the user has not given, or that came from the template applied before, takes the
 * new template's value; values the user typed or imported stay. Attributes that only the earlier
 * template filled and the new one leaves empty are dropped from the user and from the creation's
 * attribute list.
 */
public class ApplyTemplateHandler {

	private static final Logger out = Logger.getLogger(ApplyTemplateHandler.class.getName());

	private static final String USER_CREATION_TABLE = "ADSMAUUserCreation";

	/**
	 * The template columns that hold user attribute values, in tab order; format columns are
	 * naming rules of the creation, not values, and are set through setTemplate.
	 */
	private static final Object[] VALUE_GROUPS = {
		UserTemplateUtil.userTemplateNamingPropCheckEmpty, UserTemplateUtil.userTemplateSecurityPropCheckEmpty,
		UserTemplateUtil.userTemplateSecurityPropNoCheck, UserTemplateUtil.userTemplateContactProp,
		UserTemplateUtil.userTemplateCountryProp, UserTemplateUtil.userTemplateTSPropCheckEmpty,
		UserTemplateUtil.userTemplateTSPropNoCheck, UserTemplateUtil.userTemplateExchangePropCheckEmpty,
		UserTemplateUtil.userTemplateExchangePropNoCheck, UserTemplateUtil.userTemplateMailEnablePropCheckEmpty,
		UserTemplateUtil.userTemplateMailEnablePropNoCheck1, UserTemplateUtil.userTemplateLCSAttributes
	};

	/** Exchange placement values taken from the domain's defaults when the template names none. */
	private static final String[] EXCHANGE_DEFAULT_COLUMNS = {"MAIL_SERVER", "MAIL_BOX_STORE", "MS_EXCH_ADMIN_GROUP"};

	/**
	 * The template of the user creation; 0 when none is applied.
	 */
	public static Long getTemplateId(Long userCreationID) {
		// Returns 0, not null, when the row is missing, TEMPLATE_ID is null or the read fails, so
		// callers compare against 0L.
		Long templateId = 0L;
		try {
			Criteria criteria = new Criteria(Column.getColumn(USER_CREATION_TABLE, "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(USER_CREATION_TABLE, criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(USER_CREATION_TABLE);
				if (row.get("TEMPLATE_ID") != null) {
					templateId = (Long) row.get("TEMPLATE_ID");
				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Could not read the template of user creation " + userCreationID, e);
		}
		return templateId;
	}

	/**
	 * Makes templateId the template of the user creation, with its naming formats and iteration
	 * setting, when the login may use that template.
	 */
	public static void setTemplate(Long loginId, Long userCreationID, Long templateId) {
		// A null template counts as 0, which clears the template and skips the authorization
		// check.
		if (templateId == null) {
			templateId = 0L;
		}
		if (!templateId.equals(0L) && !UserTemplateHandler.isAuthorized(loginId, templateId)) {
			out.log(Level.INFO, "Login " + loginId + " may not use the user template " + templateId);
			return;
		}
		try {
			UpdateQuery query = new UpdateQueryImpl(USER_CREATION_TABLE);
			query.setCriteria(new Criteria(Column.getColumn(USER_CREATION_TABLE, "USER_CREATION_ID"), userCreationID, QueryConstants.EQUAL));
			query.setUpdateColumn("TEMPLATE_ID", templateId);
			// The iteration flag and the naming formats go into the same update as TEMPLATE_ID, so
			// all of them change together.
			query.setUpdateColumn("ITERATE_NAMES", UserTemplateUtil.isIterationEnabled(templateId));
			Hashtable<String, Long> formats = UserTemplateHandler.getTemplateNamingFormats(templateId);
			// Each key of the formats table is used directly as a column name of
			// ADSMAUUserCreation.
			Enumeration<String> keys = formats.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				query.setUpdateColumn(key, formats.get(key));
			}
			CommonUtil.getPersistence().update(query);
		} catch (Exception e) {
			out.log(Level.SEVERE, "Could not set template " + templateId + " on user creation " + userCreationID, e);
		}
	}

	/**
	 * Applies templateId to every user of the creation from the web session: Exchange defaults
	 * come from the session's mail server lists, the login from the session. attributeList is
	 * updated in place.
	 */
	public static void applyTemplate(Long userCreationID, ArrayList<Hashtable> attributeList, Long templateId, String domainName, HttpSession session) {
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Hashtable exchangeDefault = new Hashtable();
		// sessionKeys[i] pairs with EXCHANGE_DEFAULT_COLUMNS[i]. Only the first entry of each
		// session list is used; a missing or empty list leaves that column out of the defaults.
		String[] sessionKeys = {"mailServerDNs", "mailBoxStoreDNs", "msExchAdminGroupDNList"};
		for (int i = 0; i < sessionKeys.length; i++) {
			ArrayList values = (ArrayList) session.getAttribute(sessionKeys[i]);
			if (values != null && !values.isEmpty() && values.get(0) != null) {
				exchangeDefault.put(EXCHANGE_DEFAULT_COLUMNS[i], values.get(0));
			}
		}
		applyTemplate(userCreationID, attributeList, templateId, exchangeDefault, domainName, loginId);
	}

	/**
	 * Applies templateId to every user of the creation, in place of the template applied so far,
	 * stores the users and the shrunk or grown attributeList, and records the template on the
	 * creation.
	 */
	public static void applyTemplate(Long userCreationID, ArrayList<Hashtable> attributeList, Long templateId, Hashtable exchangeDefault, String domainName, Long loginId) {
		// A null template skips the check here and becomes 0 in setTemplate.
		if (templateId != null && !templateId.equals(0L) && !UserTemplateHandler.isAuthorized(loginId, templateId)) {
			out.log(Level.INFO, "Login " + loginId + " may not use the user template " + templateId);
			return;
		}
		try {
			// The current template has to be read before setTemplate records the new one. Without
			// it, values the old template filled could not be told apart from values the user
			// typed.
			Hashtable presentTemplateDetails = UserTemplateHandler.getTemplateDetails(getTemplateId(userCreationID));
			Hashtable toBeSetTemplateDetails = UserTemplateHandler.getTemplateDetails(templateId);
			Properties domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			String domainDNSName = domainProps == null ? null : domainProps.getProperty("DOMAIN_DNS_NAME");
			ArrayList<String> toBeRemovedAttributes = new ArrayList<String>();
			ArrayList<Hashtable> toBeUpdatedList = new ArrayList<Hashtable>();
			ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getSimpleUserDetailsList(userCreationID, attributeList);
			for (int i = 0; i < userDetailsList.size(); i++) {
				toBeUpdatedList.add(applyTemplate(userDetailsList.get(i), attributeList, toBeSetTemplateDetails, presentTemplateDetails,
						domainName, domainDNSName, toBeRemovedAttributes, i, exchangeDefault, loginId));
			}
			// An attribute leaves attributeList only when no user still holds a value for it after
			// the change.
			for (String columnName : toBeRemovedAttributes) {
				if (anyValue(toBeUpdatedList, columnName)) {
					continue;
				}
				attributeList.remove(AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", columnName));
			}
			if (!toBeUpdatedList.isEmpty()) {
				AddUserHandler.getInstance().updateUserDetailsList(userCreationID, toBeUpdatedList, attributeList);
			}
			// The template is recorded last, even when the creation has no users.
			setTemplate(loginId, userCreationID, templateId);
		} catch (Exception e) {
			out.log(Level.SEVERE, "Could not apply template " + templateId + " to user creation " + userCreationID, e);
		}
	}

	/**
	 * One user (row index in the creation) with toBeSetTemplateDetails applied in place of
	 * presentTemplateDetails; returns a new table, userDetails is left as it was. Attributes the
	 * new template sets are added to attributeList; attributes that lose their value because only
	 * the earlier template had one are added to toBeRemovedAttributes, and a user that keeps its
	 * own value takes the attribute off that list again. The UPN suffix defaults to the domain's DNS name and the Exchange
	 * placement to exchangeDefault when the template enables a mailbox without naming them.
	 */
	public static Hashtable applyTemplate(Hashtable userDetails, ArrayList<Hashtable> attributeList, Hashtable toBeSetTemplateDetails,
			Hashtable presentTemplateDetails, String domainName, String domainDNSName, ArrayList<String> toBeRemovedAttributes, int index,
			Hashtable exchangeDefault, Long loginId) {
		// Both clones are shallow, so list values are still shared with the caller.
		// applyMultiValue copies a list before changing it.
		Hashtable result = (Hashtable) userDetails.clone();
		// Defaults are written into the copy so that toBeSetTemplateDetails stays unchanged for
		// the next user.
		Hashtable newTemplate = (Hashtable) toBeSetTemplateDetails.clone();
		if (isEmpty(newTemplate.get("UPN_SUFFIX")) && domainDNSName != null) {
			newTemplate.put("UPN_SUFFIX", domainDNSName);
		}
		// The domain's Exchange defaults apply only when mailEnabled is true or "1", and only to
		// columns the template leaves empty.
		if (isTrue(newTemplate.get("mailEnabled")) && exchangeDefault != null) {
			for (String column : EXCHANGE_DEFAULT_COLUMNS) {
				if (isEmpty(newTemplate.get(column)) && exchangeDefault.get(column) != null) {
					newTemplate.put(column, exchangeDefault.get(column));
				}
			}
		}
		for (Object group : VALUE_GROUPS) {
			for (String column : (String[]) group) {
				applyValue(result, column, newTemplate.get(column), presentTemplateDetails.get(column), attributeList, toBeRemovedAttributes);
			}
		}
		for (String column : UserTemplateUtil.userTemplateMultiValuAttribs) {
			applyMultiValue(result, column, (ArrayList) newTemplate.get(column), (ArrayList) presentTemplateDetails.get(column), attributeList);
		}
		out.log(Level.FINE, "Applied the template to user " + index + " of domain " + domainName + " for login " + loginId);
		return result;
	}

	private static void applyValue(Hashtable user, String column, Object newValue, Object presentValue, ArrayList<Hashtable> attributeList,
			ArrayList<String> toBeRemovedAttributes) {
		Hashtable attribute = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", column);
		if (attribute == null || attribute.isEmpty()) {
			return;
		}
		Object userValue = user.get(column);
		// A value counts as coming from the template when the user has none, or when it matches
		// the current template's value as text. User "Sales" with current template "Sales" is
		// replaced; user "Sales" with current template "HR" is kept.
		boolean fromTemplate = isEmpty(userValue) || (!isEmpty(presentValue) && String.valueOf(presentValue).equals(String.valueOf(userValue)));
		if (!fromTemplate) {
			// A user's own value keeps the attribute off the removal list, even if an earlier user
			// added it.
			toBeRemovedAttributes.remove(column);
			return;
		}
		if (!isEmpty(newValue)) {
			user.put(column, newValue);
			if (!attributeList.contains(attribute)) {
				attributeList.add(attribute);
			}
			toBeRemovedAttributes.remove(column);
		} else if (!isEmpty(userValue)) {
			user.remove(column);
			if (!toBeRemovedAttributes.contains(column)) {
				toBeRemovedAttributes.add(column);
			}
		}
	}

	/**
	 * The user keeps its own values, loses those the earlier template added and gets the new
	 * template's.
	 */
	private static void applyMultiValue(Hashtable user, String column, ArrayList newValues, ArrayList presentValues, ArrayList<Hashtable> attributeList) {
		Hashtable attribute = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_COLUMN_NAME", column);
		if (attribute == null || attribute.isEmpty()) {
			return;
		}
		Object existing = user.get(column);
		// Works on a copy. Example: the user has [a,b,c], the current template gave [b], the new
		// template gives [c,d]; the result is [a,c,d].
		ArrayList values = existing instanceof ArrayList ? new ArrayList((ArrayList) existing) : new ArrayList();
		if (presentValues != null) {
			values.removeAll(presentValues);
		}
		if (newValues != null) {
			for (Object value : newValues) {
				if (!values.contains(value)) {
					values.add(value);
				}
			}
		}
		// A user that never had the attribute and gets nothing stays without it. A list that
		// becomes empty is still stored, as an empty list.
		if (existing == null && values.isEmpty()) {
			return;
		}
		user.put(column, values);
		if (!values.isEmpty() && !attributeList.contains(attribute)) {
			attributeList.add(attribute);
		}
	}

	private static boolean anyValue(ArrayList<Hashtable> users, String column) {
		for (Hashtable user : users) {
			if (!isEmpty(user.get(column))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		String text = value.toString();
		// "", "null" in any case, and "-" all count as empty.
		return text.isEmpty() || text.equalsIgnoreCase("null") || text.equals("-");
	}

	private static boolean isTrue(Object value) {
		// True for "true" in any case or for "1".
		return value != null && (Boolean.parseBoolean(value.toString()) || value.toString().equals("1"));
	}
}
