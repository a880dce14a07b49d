package com.calvodex.rmp.ad.rangedattributes;

import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.recovery.RecoveryHandler;
import com.calvodex.rmp.util.Attribute;

import java.util.ArrayList;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

import org.json.JSONObject;

/** Restores values of forward-link (multi-valued link) attributes, such as group members, value by value. */
public class FrontLinkAttrManager {

	/** Control code that adds the values back to the attribute. */
	private static final int ADD_VALUES = 3;
	/** Control code that removes the values from the attribute. */
	private static final int REMOVE_VALUES = 4;

	/**
	 * Adds (control code 3) or removes (control code 4) the values of the link attribute on the
	 * handler's object; other control codes change nothing.
	 */
	public static boolean restoreFrontLink(RecoveryHandler recoveryHandler, Attribute attrInfo, ArrayList<String> valueList, int controlCode) {
		// Other codes and an empty value list count as success without touching the directory.
		if ((controlCode != ADD_VALUES && controlCode != REMOVE_VALUES) || valueList.isEmpty()) {
			return true;
		}
		try {
			// The LDAP attribute name comes from the attribute id. A null id is reported as an
			// unknown attribute.
			JSONObject details = attrInfo.attributeId == null ? null : new ADAttributes().getAttributeDetails(Long.valueOf(attrInfo.attributeId));
			if (details == null || !details.has("ATTRIB_NAME")) {
				LogWriter.recovery.warning("FrontLinkAttrManager.restoreFrontLink unknown attribute " + attrInfo.attributeId);
				recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.UNKNOWN_ERROR.value));
				return false;
			}
			BasicAttribute attribute = new BasicAttribute(details.getString("ATTRIB_NAME"));
			for (String value : valueList) {
				attribute.add(value);
			}
			int operation = controlCode == ADD_VALUES ? DirContext.ADD_ATTRIBUTE : DirContext.REMOVE_ATTRIBUTE;
			// A new connection is opened for each call and closed in finally, even when the change
			// fails.
			LdapContext ctx = RecoveryHandler.connect(recoveryHandler.domainDetails);
			try {
				// All values go in one LDAP modify, which the directory applies atomically: if one
				// value is rejected, none is applied.
				ctx.modifyAttributes(recoveryHandler.distinguishedName, new ModificationItem[] { new ModificationItem(operation, attribute) });
			} finally {
				ctx.close();
			}
			return true;
		} catch (NamingException e) {
			LogWriter.recovery.severe(String.format("FrontLinkAttrManager.restoreFrontLink %s %s", recoveryHandler.objectGuid, e));
			// Only directory errors record an error id derived from the explanation text. Other
			// exceptions are only logged.
			recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getStatusIdFromErrorMessage(e.getExplanation(), "")));
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("FrontLinkAttrManager.restoreFrontLink %s %s", recoveryHandler.objectGuid, e));
		}
		return false;
	}
}
