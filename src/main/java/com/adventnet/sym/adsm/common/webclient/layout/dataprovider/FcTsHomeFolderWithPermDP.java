/*
 * Fills a home-folder-with-permissions component with blank path settings and two permission lists
 * read from the "defaultPermissions" table in dpValues. Entries under TS_HOME_DIR_ACL become
 * folder permissions that keep their inherit flag and applies-to text. Entries under TS_SHARE_ACL
 * become share permissions with a zero flag and empty text. Only component id 48 is handled, and
 * any other id leaves the component untouched.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcPermission;
import com.adventnet.sym.adsm.common.server.layout.component.FcTsHomeFolderWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FcTsHomeFolderWithPermDP implements IDataProvider, FcLayoutRhsConstants
{
	/**
	 * For id 48 the caller must pass a FcTsHomeFolderWithPerm, or the cast near the end throws
	 * ClassCastException after both lists are built; domainName, rb and loginId are not read here.
	 */
	public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName, AdventNetResourceBundle rb,Long loginId)
	{
		if(componentId == 48)
		{
						ArrayList<FcPermission> folderPermissions = new ArrayList<FcPermission>();
						ArrayList<FcPermission> sharePermissions = new ArrayList<FcPermission>();
						// dpValues must hold a "defaultPermissions" table: if it is absent,
						// allPermissions is null and the next line throws NullPointerException,
						// whereas a missing ACL key only leaves the matching list empty.
						Hashtable<String,Object> allPermissions = (Hashtable<String,Object>)dpValues.get("defaultPermissions");
						ArrayList<Properties> folderDefaultPerms = (ArrayList<Properties>)allPermissions.get("TS_HOME_DIR_ACL");
						ArrayList<Properties> shareDefaultPerms = (ArrayList<Properties>)allPermissions.get("TS_SHARE_ACL");
						
						if(folderDefaultPerms != null)
						{
							for(int index=0;index<folderDefaultPerms.size();index++)
							{
								Properties permissionProp = folderDefaultPerms.get(index);
								// ACE_TYPE, ACCESS_MASK and INHERIT_TYPE_FLAG are unboxed from
								// Long, so each entry must hold them as Long values; a missing key
								// or an Integer value makes these lines throw.
								long aceTypeVal = (Long)permissionProp.get("ACE_TYPE");
								String aceTypeStr = (String)permissionProp.get("ACE_TYPE_STRING");
								String objectDN  = (String)permissionProp.get("DN");
								String objectName = (String)permissionProp.get("OBJECT_NAME");
								long accessMaskVal  = (Long)permissionProp.get("ACCESS_MASK");
								String accessMaskStr = (String)permissionProp.get("ACCESS_MASK_STRING");
								long appliesToVal = (Long)permissionProp.get("INHERIT_TYPE_FLAG");
								String appliesToStr = (String)permissionProp.get("APPLIES_TO_STRING");
								// The final false marks a folder entry, as opposed to the true
								// passed for share entries below.
								FcPermission permissionObj = new FcPermission(aceTypeVal,aceTypeStr,objectDN,objectName,accessMaskVal,accessMaskStr,appliesToVal,appliesToStr,false);
								folderPermissions.add(permissionObj);
								
							}
						}
						if(shareDefaultPerms != null)
						{
							for(int index=0;index<shareDefaultPerms.size();index++)
							{
								Properties permissionProp = shareDefaultPerms.get(index);
								long aceTypeVal = (Long)permissionProp.get("ACE_TYPE");
								String aceTypeStr = (String)permissionProp.get("ACE_TYPE_STRING");
								String objectDN  = (String)permissionProp.get("DN");
								String objectName = (String)permissionProp.get("OBJECT_NAME");
								long accessMaskVal  = (Long)permissionProp.get("ACCESS_MASK");
								String accessMaskStr = (String)permissionProp.get("ACCESS_MASK_STRING");
								// Share entries get applies-to fixed at 0 and an empty string, so
								// any INHERIT_TYPE_FLAG or APPLIES_TO_STRING in their properties
								// is ignored.
								long appliesToVal = 0l;
								String appliesToStr = "";
								FcPermission permissionObj = new FcPermission(aceTypeVal,aceTypeStr,objectDN,objectName,accessMaskVal,accessMaskStr,appliesToVal,appliesToStr,true);
								sharePermissions.add(permissionObj);
								
							}
						}
						// Drive, directory, server and local path all start empty, with
						// inheritance on and share creation off; both lists are passed even when
						// empty, for example when neither ACL key is present.
						FcTsHomeFolderWithPerm fcTsHomeFolderWithPerm =  (FcTsHomeFolderWithPerm)iComponent;
						fcTsHomeFolderWithPerm.setHomeDrive("");
						fcTsHomeFolderWithPerm.setHomeDirectory("");
						fcTsHomeFolderWithPerm.setInheritPermissions(true);
						fcTsHomeFolderWithPerm.setCreateShare(false);
						fcTsHomeFolderWithPerm.setServerName("");
						fcTsHomeFolderWithPerm.setLocalDirPath("");
						fcTsHomeFolderWithPerm.setFolderPermission(folderPermissions);
						fcTsHomeFolderWithPerm.setSharePermission(sharePermissions);
		}
	}
}
