package com.calvodex.rmp.recovery;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.db.dbhelper.RmpAttributeUtil;
import com.calvodex.rmp.errors.RMPErrorId;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recovery of one AD object: which object it is, where it is now, the values read from AD, the
 * attribute values to write back, and the error ids met on the way.
 */
public class RecoveryHandler {

	public Properties domainDetails;
	public ObjectType objectType;
	public String objectGuid;
	public String distinguishedName;
	public boolean toReanimate = false;
	public ArrayList<Long> recoverObjErrorId = new ArrayList<Long>();
	public Properties ADValues;

	private final JSONArray attributesToRecover = new JSONArray();

	public RecoveryHandler(Properties domainDetails, ObjectType objectType, String objectGuid, String distinguishedName) {
		this.domainDetails = domainDetails;
		this.objectType = objectType;
		this.objectGuid = objectGuid;
		this.distinguishedName = distinguishedName;
	}

	/**
	 * Adds an attribute (its id within the object type) to be written back: recoveryValue is the
	 * value it gets, currentValue the value it has now.
	 */
	public void updateAttributeInfo(int attrId, String currentValue, String recoveryValue, Object backupData, JSONObject restoreObjectInfo, Object linkData) {
		JSONObject attribute = new JSONObject();
		attribute.put("ATTR_ID", attrId);
		// Null values are stored as empty, and recoverObject turns an empty recovery value into
		// removing the attribute.
		attribute.put("CURRENT_VALUE", currentValue == null ? "" : currentValue);
		attribute.put("RECOVERY_VALUE", recoveryValue == null ? "" : recoveryValue);
		attributesToRecover.put(attribute);
	}

	/** Writes the attributes added by updateAttributeInfo to the object; an empty recovery value clears the attribute. */
	public boolean recoverObject() {
		// With nothing to write, recovery succeeds without connecting.
		if (attributesToRecover.length() == 0) {
			return true;
		}
		try {
			List<ModificationItem> mods = new ArrayList<ModificationItem>();
			for (int i = 0; i < attributesToRecover.length(); i++) {
				JSONObject attribute = attributesToRecover.getJSONObject(i);
				String ldapName = RmpAttributeUtil.getAttributeNameFromMask(RmpAttributeUtil.getAttributeMaskFromObjectType(objectType.id, attribute.getInt("ATTR_ID")));
				// One unknown attribute fails the whole recovery before anything is written.
				if (ldapName == null) {
					LogWriter.recovery.warning("RecoveryHandler.recoverObject unknown attribute id " + attribute.getInt("ATTR_ID") + " of " + objectGuid);
					recoverObjErrorId.add(Long.valueOf(RMPErrorId.UNKNOWN_ERROR.value));
					return false;
				}
				String value = attribute.getString("RECOVERY_VALUE");
				mods.add(value.isEmpty() ? new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(ldapName))
						: new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(ldapName, value)));
			}
			LdapContext ctx = connect(domainDetails);
			try {
				// All modifications go to AD in a single modify request.
				ctx.modifyAttributes(distinguishedName, mods.toArray(new ModificationItem[0]));
			} finally {
				ctx.close();
			}
			return true;
		} catch (NamingException e) {
			LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s %s", objectGuid, e));
			// Only a NamingException adds an error id; other exceptions are only logged.
			recoverObjErrorId.add(Long.valueOf(RMPErrorId.getStatusIdFromErrorMessage(e.getExplanation(), "")));
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s %s", objectGuid, e));
		}
		return false;
	}

	/**
	 * An LDAP connection to the domain with the account of the details (USER_DISTINGUISHED_NAME or
	 * USER_NAME, and PASSWORD), to the first domain controller that answers.
	 */
	public static LdapContext connect(Properties domainDetails) throws NamingException {
		List<Object> servers = new ArrayList<Object>();
		Object dcList = domainDetails.get("DOMAIN_CONTROLLER_LIST");
		if (dcList instanceof List) {
			servers.addAll((List) dcList);
		}
		// The domain name is tried after the listed domain controllers; null entries are skipped.
		servers.add(domainDetails.getProperty("DOMAIN_NAME"));
		// USER_DISTINGUISHED_NAME is preferred, then USER_NAME, then empty.
		String user = domainDetails.getProperty("USER_DISTINGUISHED_NAME", domainDetails.getProperty("USER_NAME", ""));
		NamingException lastError = null;
		for (Object server : servers) {
			if (server == null) {
				continue;
			}
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://" + server + ":389");
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, domainDetails.getProperty("PASSWORD", ""));
			// The connect timeout is 10 s per server, so three unreachable servers take about 30 s
			// before the last error is thrown.
			env.put("com.sun.jndi.ldap.connect.timeout", "10000");
			try {
				return new InitialLdapContext(env, null);
			} catch (NamingException e) {
				lastError = e;
			}
		}
		// A NamingException without a cause is thrown only when every server entry was null.
		throw lastError != null ? lastError : new NamingException("No domain controller for " + domainDetails.getProperty("DOMAIN_NAME"));
	}
}
