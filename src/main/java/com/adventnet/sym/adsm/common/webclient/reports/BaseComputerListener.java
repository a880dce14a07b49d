/*
 * Base for computer reports: it sets the category and management ids, and decides per item whether
 * its container passes the exclusion table, caching each container's answer.
 * prepareContainerAndExcludeHashDetails must run first, since it moves the caller's exclusion
 * entries into this listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public abstract class BaseComputerListener extends AbstractListener {
    protected Hashtable excludeContainerHash = null;
    /**
     * Cache from a container DN to its canProcessTheItem answer, so each container is checked
     * against the exclusion table once.
     */
    protected HashMap<String, Boolean>  ouVsPossibilityToGetProcessed = new HashMap();

    @Override
    public Long getCategoryId(){
        Long categoryId = new Long(1040);
        return categoryId;
    }

    public BaseComputerListener() {
        // Replaces the inherited management id array with four fixed ids.
        mgmtIds = new int[]{3020,3018,3016,3022};
    }
    
    
     /**
      * Uses the container of the item's first DN. A container that is a direct key of the table
      * passes whatever its value is. Otherwise the method walks up the parents until the walk
      * reaches an empty DN: the first ancestor found passes the item only if its value is false.
      * For example, for "CN=PC1,OU=B,OU=A,DC=x" with only "OU=A,DC=x" mapped to false, the result
      * is true. With no table, the result is false and is not cached.
      */
     protected boolean canProcessTheItem(Properties prop) {
        if(prop.get("distinguishedName") != null){
            ArrayList dnList = (ArrayList) prop.get("distinguishedName");
            if (!dnList.isEmpty()) {
                String OUDN = StrUtil.getContainerDNFromDN((String) dnList.get(0));
                if(ouVsPossibilityToGetProcessed.containsKey(OUDN)) {
                    return ouVsPossibilityToGetProcessed.get(OUDN);
                }
                if(excludeContainerHash != null) {
                	if(excludeContainerHash.containsKey(OUDN)){
                		ouVsPossibilityToGetProcessed.put(OUDN, true);
                    	return true;
                	}
                	else {
                		// walk up the parents until one is found in the exclude hash
                		String tempOUDN = OUDN;
                		while(!tempOUDN.isEmpty()) {
                			if(excludeContainerHash.containsKey(tempOUDN)) {
                				if(!(boolean)excludeContainerHash.get(tempOUDN)) {
                    				ouVsPossibilityToGetProcessed.put(OUDN, true);
                        			return true;
                				}else {
                					break;
                				}
                			} else {
                				tempOUDN = StrUtil.getContainerDNFromDN(tempOUDN);
                			}
                		}
                	}
                	ouVsPossibilityToGetProcessed.put(OUDN, false);
                	return false;
                }
            }
        }
    	return false;
    }
     
     /**
      * Replaces the container list with its parent OUs, and moves the caller's exclusion entries
      * into a private clone, leaving the caller's table empty.
      */
     protected void prepareContainerAndExcludeHashDetails(ArrayList containerList, Hashtable excludeContainerHash) {
    	 // The parent OUs are read only when the list is non-empty, so an empty list is kept
    	 // unchanged.
    	 if ((containerList != null) && !containerList.isEmpty()) {
             ArrayList parentOUs = DirectoryObjectUtil.getParentOUs(containerList);
             containerList.clear();
             containerList.addAll(parentOUs);
         }
    	 if(excludeContainerHash != null){
 			this.excludeContainerHash = (Hashtable)excludeContainerHash.clone();
 			excludeContainerHash.clear();
         }
     }
}
