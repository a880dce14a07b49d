/*
 * Builds the default state of a home-folder-with-permissions component from the permission tables
 * that the caller places in dpValues. For id 47 only, it reads the folder ACL list and the share
 * ACL list and turns each Properties entry into an FcPermission. It then blanks the path fields
 * and attaches both lists. Any other id leaves the component unchanged.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcHomeFolderWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.FcPermission;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FcHomeFolderWithPermDP implements IDataProvider,FcLayoutRhsConstants {
    
    public FcHomeFolderWithPermDP() {
    }
    
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb,Long loginId) {
        
        // When this id is used, dpValues must hold a Hashtable under defaultPermissions. The
        // lookup below dereferences it without a null check.
        if (componentId == 47) {
            ArrayList<FcPermission> folderPermissions = new ArrayList<FcPermission>();
            ArrayList<FcPermission> sharePermissions = new ArrayList<FcPermission>();
            /*
             * Format of the default permission is  
             * ACL_TYPE : Properties
             * Each properties holds a key value pair of this ACL  
             */
            Hashtable allPermissions = (Hashtable)dpValues.get("defaultPermissions");
            // Either ACL list may be absent. A null list leaves the matching permission list empty
            // instead of throwing.
            ArrayList folderDefaultPerms = (ArrayList)allPermissions.get("HOME_DIR_ACL");
            ArrayList shareDefaultPerms = (ArrayList)allPermissions.get("SHARE_ACL");
            // Converting the ACE properties into FcPermission object for display at client side
            if(folderDefaultPerms !=null){
                for(int index=0;index < folderDefaultPerms.size();index++){
                    Properties permissionProp = (Properties)folderDefaultPerms.get(index);
                    // Each entry must carry ACE_TYPE, ACCESS_MASK and INHERIT_TYPE_FLAG as Long
                    // values. A missing key unboxes null and throws NullPointerException, and a
                    // value of another type throws ClassCastException.
                    long aceTypeVal=((Long)permissionProp.get("ACE_TYPE")).longValue();
                    String aceTypeStr=(String)permissionProp.get("ACE_TYPE_STRING");
                    String objectDN=(String)permissionProp.get("DN");
                    String objectName = (String)permissionProp.get("OBJECT_NAME");
                    long accessMaskVal=((Long)permissionProp.get("ACCESS_MASK")).longValue();
                    String accessMaskStr=(String)permissionProp.get("ACCESS_MASK_STRING");
                    long appliesToVal=((Long)permissionProp.get("INHERIT_TYPE_FLAG")).longValue();
                    String appliesToStr=(String)permissionProp.get("APPLIES_TO_STRING");
                    // Folder entries pass false as the last constructor argument, while share
                    // entries below pass true. That argument is the only fixed difference between
                    // the two kinds of FcPermission built here.
                    FcPermission permissionObj =  new FcPermission(aceTypeVal,aceTypeStr,objectDN,objectName,accessMaskVal,accessMaskStr,appliesToVal,appliesToStr,false);
                    folderPermissions.add(permissionObj);
                }
            }
            if(shareDefaultPerms !=null){
                for(int index=0;index < shareDefaultPerms.size();index++){
                    Properties permissionProp = (Properties)shareDefaultPerms.get(index);
                    long aceTypeVal=((Long)permissionProp.get("ACE_TYPE")).longValue();
                    String aceTypeStr=(String)permissionProp.get("ACE_TYPE_STRING");
                    String objectDN=(String)permissionProp.get("DN");
                    String objectName =  (String)permissionProp.get("OBJECT_NAME");
                    long accessMaskVal=((Long)permissionProp.get("ACCESS_MASK")).longValue();
                    String accessMaskStr=(String)permissionProp.get("ACCESS_MASK_STRING");
                    // Share entries are not read for an inheritance flag. Applies-to is fixed at 0
                    // with an empty label, so only the ACE type, object and access mask come from
                    // the Properties.
                    long appliesToVal = 0;
                    String appliesToStr = "";
                    FcPermission permissionObj =  new FcPermission(aceTypeVal,aceTypeStr,objectDN,objectName,accessMaskVal,accessMaskStr,appliesToVal,appliesToStr,true);
                    sharePermissions.add(permissionObj);
                }
            }
            
            // The cast assumes id 47 always names this component class. The drive, directory,
            // server and local path are reset to empty strings, inheritance is turned on and share
            // creation off. Each default therefore starts with no home folder chosen, but with the
            // ACL lists already preloaded.
            FcHomeFolderWithPerm fcHomeFolderWithPerm = (FcHomeFolderWithPerm) iComponent;
            fcHomeFolderWithPerm.setHomeDrive("");
            fcHomeFolderWithPerm.setHomeDirectory("");
            fcHomeFolderWithPerm.setInheritPermissions(true);
            fcHomeFolderWithPerm.setCreateShare(false);
            fcHomeFolderWithPerm.setServerName("");
            fcHomeFolderWithPerm.setLocalDirPath("");
            fcHomeFolderWithPerm.setFolderPermission(folderPermissions);
            fcHomeFolderWithPerm.setSharePermission(sharePermissions);
        }
    }
}
