/*
 * Sets the defaults of a profile-path-with-permissions component (componentId 45). Permission
 * entries are read from the "defaultPermissions" table in dpValues, under "PROF_DIR_ACL". Each
 * Properties entry is turned into an FcPermission, and the create-profile and inheritance settings
 * are reset.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcPermission;
import com.adventnet.sym.adsm.common.server.layout.component.FcProfilePathWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FcProfilePathWithPermDP implements IDataProvider, FcLayoutRhsConstants  {
	@Override
	public void setDefaultValue(final Hashtable dpValues, final IComponent iComponent, final int componentId, final String domainName, final AdventNetResourceBundle rb, final Long loginId){
		if(componentId == 45){
			final ArrayList<FcPermission> tsFolderPermissions = new ArrayList<FcPermission>();
			// dpValues must contain a Hashtable under "defaultPermissions". Its "PROF_DIR_ACL"
			// entry is a list of Properties, one per access entry.
			final Hashtable allPermissions = (Hashtable)dpValues.get("defaultPermissions");
			final ArrayList  profPathDefaultPerms = (ArrayList)allPermissions.get("PROF_DIR_ACL");
			if(profPathDefaultPerms != null){
				// Each entry must hold Long values for ACE_TYPE, ACCESS_MASK and
				// INHERIT_TYPE_FLAG, because they are unboxed into primitives. The matching
				// *_STRING keys carry their display text.
				for(int index = 0; index < profPathDefaultPerms.size(); index++){
					final Properties permissionProp = (Properties)profPathDefaultPerms.get(index);
					final long aceTypeVal = (Long)permissionProp.get("ACE_TYPE");// NO I18N
					final String aceTypeStr = (String)permissionProp.get("ACE_TYPE_STRING");// NO I18N
					final String objectDN = (String)permissionProp.get("DN");// NO I18N
					final String objectName = (String)permissionProp.get("OBJECT_NAME");// NO I18N
					final long accessMaskVal = (Long)permissionProp.get("ACCESS_MASK");// NO I18N
					final String accessMaskStr = (String)permissionProp.get("ACCESS_MASK_STRING");// NO I18N
					final long appliesToVal = (Long)permissionProp.get("INHERIT_TYPE_FLAG"); // NO I18N
					final String appliesToStr = (String)permissionProp.get("APPLIES_TO_STRING"); // NO I18N
					// Every permission is created with false as its final argument, whatever the
					// source entry holds.
					final FcPermission permissionObj = new FcPermission(aceTypeVal, aceTypeStr, objectDN, objectName, accessMaskVal, accessMaskStr, appliesToVal, appliesToStr, false);
					tsFolderPermissions.add(permissionObj);
				}
			}
			// These defaults are applied even when PROF_DIR_ACL is absent, in which case the
			// folder permission list is set to empty.
			final FcProfilePathWithPerm fcProfilePathWithPerm = (FcProfilePathWithPerm) iComponent;
			fcProfilePathWithPerm.setCreateProfile(false);
			fcProfilePathWithPerm.setCreateVistaProfile("");// NO I18N
			fcProfilePathWithPerm.setInheritPermissions(true);
			fcProfilePathWithPerm.setFolderPermission(tsFolderPermissions);
		}
	}
	
}
