/*
 * Finds the optional attributes of each object type's class in the domain's directory schema over
 * LDAP, registers the unknown ones as custom attributes, and manages which stored attributes are
 * backed up. loadOptionalAttributes opens a directory context through connect, reads the schema
 * container's DN from the rootDSE, and calls getOptionalAttributes and isSingleValued, both of
 * which query through search. getAttributeData checks a name against ADAttributes and then
 * RMPAttributeDetails and returns a status. addAttrToBackupSettings sets TO_SYNC on the rows
 * chosen by mask index.
 */
package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.CustomAttributeStatus;
import com.calvodex.rmp.constants.ObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.json.JSONObject;

/**
 * Custom attributes of the backup: optional attributes read from the domain's schema into
 * ADSIAMADAttributes, and attributes marked to be backed up in RMPAttributeDetails.
 */
public class AttributeHandler
{
	private static final String RMP_ATTRIBUTES = "RMPAttributeDetails";

	/**
	 * Reads the optional attributes (mayContain, systemMayContain) of each object type's class from
	 * the domain's schema, and adds those that ADSIAMADAttributes does not hold yet as custom attributes.
	 */
	public static void loadOptionalAttributes(JSONObject domainDetails) throws Exception
	{
		// connect throws when no domain controller accepts the bind, so nothing is loaded in that
		// case.
		DirContext ctx = connect(domainDetails);
		try {
			// The empty name addresses the rootDSE, and its schemaNamingContext value becomes the
			// base DN of every later schema search.
			Attributes rootDSE = ctx.getAttributes("", new String[]{"schemaNamingContext"});
			String schemaDN = rootDSE.get("schemaNamingContext").get().toString();
			// This cache is keyed by attribute name and shared across object types, so an
			// attribute offered by several classes is looked up in the schema only once.
			Map<String, Boolean> singleValued = new HashMap<String, Boolean>();
			ADAttributes adAttributes = new ADAttributes();
			for (ObjectType objectType : ObjectType.values()) {
				if (objectType.objectClass == null) {
					continue;
				}
				for (String ldapName : getOptionalAttributes(ctx, schemaDN, objectType.objectClass)) {
					// The check is made per object type id, so a name already known for one type
					// can still be added for another.
					if (adAttributes.getAttributeDetails(ldapName, String.valueOf(objectType.id)) != null) {
						continue;
					}
					if (!singleValued.containsKey(ldapName)) {
						singleValued.put(ldapName, isSingleValued(ctx, schemaDN, ldapName));
					}
					JSONObject attribute = new JSONObject();
					attribute.put("ATTRIB_NAME", ldapName);
					attribute.put("DISPLAY_NAME", ldapName);
					attribute.put("OBJECT_TYPE", objectType.id);
					// The schema flag is inverted here, and isSingleValued returns true when
					// nothing is found, so an attribute with no schema entry is recorded as not
					// multi-valued.
					attribute.put("IS_MULTI_VALUED", !singleValued.get(ldapName));
					adAttributes.addCustomAttribute(attribute);
				}
			}
		} finally {
			ctx.close();
		}
	}

	/**
	 * Looks up an attribute of the given object type id. "d" holds a CustomAttributeStatus id; on
	 * success the reply also holds attrMask, displayName and isMultivalued.
	 */
	public static JSONObject getAttributeData(JSONObject domainDetails, String ldapName, int objectType)
	{
		JSONObject result = new JSONObject();
		try {
			JSONObject attribute = new ADAttributes().getAttributeDetails(ldapName, String.valueOf(objectType));
			if (attribute == null || attribute.length() == 0) {
				result.put("d", CustomAttributeStatus.AttributeNotFound.statusId);
				return result;
			}
			// ADAttributes' ATTRIB_ID is matched against ATTR_ID, and a known attribute with no
			// RMPAttributeDetails row is reported as not supported.
			Criteria criteria = new Criteria(Column.getColumn(RMP_ATTRIBUTES, "ATTR_ID"), attribute.getLong("ATTRIB_ID"), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(RMP_ATTRIBUTES, criteria);
			if (dataObject.isEmpty()) {
				result.put("d", CustomAttributeStatus.AttributeNotSupported.statusId);
				return result;
			}
			Row row = dataObject.getFirstRow(RMP_ATTRIBUTES);
			// A null TO_SYNC counts as not yet added.
			if (Boolean.TRUE.equals(row.get("TO_SYNC"))) {
				result.put("d", CustomAttributeStatus.AttributeAlreadyAdded.statusId);
				return result;
			}
			result.put("d", CustomAttributeStatus.Success.statusId);
			// The mask index is parsed from its text form, so any numeric column type gives an
			// int.
			result.put("attrMask", Integer.parseInt(row.get("ATTRIB_MASK_INDEX").toString()));
			result.put("displayName", attribute.optString("DISPLAY_NAME", ldapName));
			result.put("isMultivalued", attribute.optBoolean("IS_MULTI_VALUED", false));
		} catch (Exception e) {
			LogWriter.general.log(Level.SEVERE, "Exception in AttributeHandler.getAttributeData", e);
			// Any failure becomes the UnknownError status instead of an exception, so callers
			// always get a reply holding "d".
			result.put("d", CustomAttributeStatus.UnknownError.statusId);
		}
		return result;
	}

	/** Marks the attributes of the given mask indexes to be backed up (TO_SYNC). */
	public static void addAttrToBackupSettings(ArrayList<Integer> attrList, int objectType) throws Exception
	{
		// Rows are chosen by mask index only, and objectType is used just in the log line.
		Criteria criteria = new Criteria(Column.getColumn(RMP_ATTRIBUTES, "ATTRIB_MASK_INDEX"), attrList.toArray(new Integer[0]), QueryConstants.IN);
		DataObject dataObject = CommonUtil.getPersistence().get(RMP_ATTRIBUTES, criteria);
		Iterator rows = dataObject.getRows(RMP_ATTRIBUTES);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			row.set("TO_SYNC", true);
			dataObject.updateRow(row);
		}
		// One update call writes all the changed rows together.
		CommonUtil.getPersistence().update(dataObject);
		LogWriter.general.info("Attributes " + attrList + " of object type " + objectType + " added to the backup");
	}

	private static List<String> getOptionalAttributes(DirContext ctx, String schemaDN, String objectClass) throws NamingException
	{
		List<String> names = new ArrayList<String>();
		// The class name goes into the filter as given, and each matching classSchema entry adds
		// its names.
		NamingEnumeration<SearchResult> results = search(ctx, schemaDN, "(&(objectClass=classSchema)(lDAPDisplayName=" + objectClass + "))", new String[]{"mayContain", "systemMayContain"});
		while (results.hasMore()) {
			Attributes attrs = results.next().getAttributes();
			// Names from both lists are appended into a single list.
			for (String attrName : new String[]{"mayContain", "systemMayContain"}) {
				Attribute attr = attrs.get(attrName);
				if (attr != null) {
					for (int i = 0; i < attr.size(); i++) {
						names.add(attr.get(i).toString());
					}
				}
			}
		}
		return names;
	}

	private static boolean isSingleValued(DirContext ctx, String schemaDN, String ldapName) throws NamingException
	{
		NamingEnumeration<SearchResult> results = search(ctx, schemaDN, "(&(objectClass=attributeSchema)(lDAPDisplayName=" + ldapName + "))", new String[]{"isSingleValued"});
		if (results.hasMore()) {
			Attribute attr = results.next().getAttributes().get("isSingleValued");
			// The value is parsed without regard to case, so "TRUE" gives true and "FALSE" gives
			// false.
			return attr == null || Boolean.parseBoolean(attr.get().toString());
		}
		return true;
	}

	private static NamingEnumeration<SearchResult> search(DirContext ctx, String base, String filter, String[] attrs) throws NamingException
	{
		SearchControls controls = new SearchControls();
		// A one-level search covers only the entries directly under the schema container.
		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		controls.setReturningAttributes(attrs);
		return ctx.search(base, filter, controls);
	}

	/** Binds to the first reachable domain controller of the domain with its stored credentials. */
	private static DirContext connect(JSONObject domainDetails) throws Exception
	{
		long domainId = domainDetails.getLong("DOMAIN_ID");
		String domainName = domainDetails.getString("DOMAIN_NAME");
		Map<String, String> credentials = ADSDomainHandler.getDomainCredential(domainId);
		String user = credentials.get("USERNAME");
		String principal = (user != null && !user.contains("@") && !user.contains("\\") && !user.contains("=")) ? user + "@" + domainName : user;
		NamingException lastError = null;
		// Domain controllers are tried in list order, and the first one that binds is returned.
		for (String dc : ADSDomainHandler.getDomainConfigurationList(domainId)) {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// The bind uses plain LDAP on port 389 with simple authentication.
			env.put(Context.PROVIDER_URL, "ldap://" + dc + ":389");
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal == null ? "" : principal);
			env.put(Context.SECURITY_CREDENTIALS, credentials.get("PASSWORD") == null ? "" : credentials.get("PASSWORD"));
			try {
				return new InitialDirContext(env);
			} catch (NamingException e) {
				lastError = e;
			}
		}
		// The last bind error is rethrown, and an empty controller list produces an exception that
		// names the domain.
		throw lastError != null ? lastError : new NamingException("No domain controller for " + domainName);
	}
}
