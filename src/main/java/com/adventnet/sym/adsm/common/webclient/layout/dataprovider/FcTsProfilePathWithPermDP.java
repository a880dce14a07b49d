/*
 * For component id 46, fills a profile-path-with-permissions component: entries under
 * TS_PROF_DIR_ACL in the "defaultPermissions" table of dpValues become folder permissions, profile
 * creation is turned off and inheritance on. Any other id leaves the component as it is.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcPermission;
import com.adventnet.sym.adsm.common.server.layout.component.FcTsProfilePathWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FcTsProfilePathWithPermDP implements IDataProvider, FcLayoutRhsConstants
{
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName, AdventNetResourceBundle rb,Long loginId)
	{
		if(componentId == 46)
		{
			ArrayList<FcPermission> tsFolderPermissions = new ArrayList<FcPermission>();
					// A missing "defaultPermissions" table makes the next line throw
					// NullPointerException, while a missing TS_PROF_DIR_ACL key only leaves
					// tsFolderPermissions empty.
					Hashtable<String,Object> allPermissions = (Hashtable<String,Object>)dpValues.get("defaultPermissions");
					ArrayList<Properties> tsProfDefaultPerms = (ArrayList<Properties>)allPermissions.get("TS_PROF_DIR_ACL");
						
						if(tsProfDefaultPerms != null)
						{
							for(int index=0;index<tsProfDefaultPerms.size();index++)
							{
								Properties permissionProp = tsProfDefaultPerms.get(index);
								// Each entry must hold ACE_TYPE, ACCESS_MASK and INHERIT_TYPE_FLAG
								// as Long values, because the casts unbox them into primitives.
								long aceTypeVal = (Long)permissionProp.get("ACE_TYPE");
								String aceTypeStr = (String)permissionProp.get("ACE_TYPE_STRING");
								String objectDN  = (String)permissionProp.get("DN");
								String objectName = (String)permissionProp.get("OBJECT_NAME");
								long accessMaskVal  = (Long)permissionProp.get("ACCESS_MASK");
								String accessMaskStr = (String)permissionProp.get("ACCESS_MASK_STRING");
								long appliesToVal = (Long)permissionProp.get("INHERIT_TYPE_FLAG");
								String appliesToStr = (String)permissionProp.get("APPLIES_TO_STRING");
								// The final false marks a folder entry, which keeps its own
								// inherit flag and applies-to text.
								FcPermission permissionObj = new FcPermission(aceTypeVal,aceTypeStr,objectDN,objectName,accessMaskVal,accessMaskStr,appliesToVal,appliesToStr,false);
								tsFolderPermissions.add(permissionObj);
								
							}
						}
						// For id 46 the component must be a FcTsProfilePathWithPerm; the list is
						// set even when it is empty.
						FcTsProfilePathWithPerm fcTsProfilePathWithPerm = (FcTsProfilePathWithPerm)iComponent;
						fcTsProfilePathWithPerm.setCreateProfile(false);
						fcTsProfilePathWithPerm.setInheritPermissions(true);
						fcTsProfilePathWithPerm.setFolderPermission(tsFolderPermissions);
		}
	
	}

}
