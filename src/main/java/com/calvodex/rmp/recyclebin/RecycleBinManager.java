package com.calvodex.rmp.recyclebin;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.recovery.RecoveryHandler;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/** Deletes AD objects, so that they go to the AD recycle bin. */
public class RecycleBinManager {

	/** The tree delete control, which deletes a container together with the objects in it. */
	private static final String TREE_DELETE_OID = "1.2.840.113556.1.4.805";

	/** Deletes the object with the DN (a container with its contents); errors go to the handler's error ids. */
	public boolean deleteObject(Properties domainDetails, String distinguishedName, ObjectType objectType, RecoveryHandler recoveryHandler, Object deleteOptions) {
		try {
			LdapContext ctx = RecoveryHandler.connect(domainDetails);
			try {
				if (objectType == ObjectType.OrganizationalUnit || objectType == ObjectType.Container) {
					// The control is marked critical, so the server refuses the delete rather than
					// ignore the control. Without it a non-empty OU or container cannot be
					// deleted.
					ctx.setRequestControls(new Control[] { new BasicControl(TREE_DELETE_OID, true, null) });
				}
				ctx.destroySubcontext(distinguishedName);
			} finally {
				// The connection is closed even when the delete throws.
				ctx.close();
			}
			return true;
		} catch (NamingException e) {
			LogWriter.recovery.severe(String.format("RecycleBinManager.deleteObject %s %s", distinguishedName, e));
			// LDAP errors are mapped from their explanation to a status id. Other failures record
			// UNKNOWN_ERROR. In both cases the method returns false.
			recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getStatusIdFromErrorMessage(e.getExplanation(), "")));
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("RecycleBinManager.deleteObject %s %s", distinguishedName, e));
			recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.UNKNOWN_ERROR.value));
		}
		return false;
	}
}
