/*
 * Maps dashboard layout module names to their database id and unique key name, loading both from
 * ADSLayoutModules and ADSKeyMapper. Each constant loads its details when the enum is initialized;
 * if that fails, the getters retry the load on later calls. The static lookups scan every constant
 * to translate between module name, unique name and module id.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

public enum DashboardModules {
    SIMPLIFIED_HIGHCHART("simplifiedhighchart");
    
    String moduleName;
    String uniqueName;
    Long moduleId;
    /**
     * Volatile so getters can skip the lock once loading has succeeded; loadModuleDetails checks
     * it again under the lock.
     */
    volatile boolean loaded;
    DashboardModules(String moduleName){
        this.moduleName=moduleName;
        loadModuleDetails();
    }

    /**
     * loaded is set only after both queries succeed, so a failure leaves it false and the next
     * getter call tries again. A missing ADSKeyMapper row leaves uniqueName null but still marks
     * the module loaded.
     */
    private synchronized void loadModuleDetails(){
    	if(loaded){
    		return;
    	}
    	try{
	        Criteria criteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"),moduleName , 0);
	        DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutModules", criteria);
	        Row moduleRow = dataObject.getFirstRow("ADSLayoutModules");
	        moduleId = (Long)moduleRow.get("MODULE_ID");
	        Criteria uniqueNameCriteria = new Criteria(Column.getColumn("ADSKeyMapper", "CRITERIA_VALUE"),moduleName , 0);
	        uniqueNameCriteria = uniqueNameCriteria.and(new Criteria(Column.getColumn("ADSKeyMapper", "CRITERIA_TABLE"),"ADSLayoutModules" , 0));
	        DataObject uniqueNameObject = CommonUtil.getPersistence().get("ADSKeyMapper", uniqueNameCriteria);
	        if(!uniqueNameObject.isEmpty()){
	        	Row uniqueNameRow = uniqueNameObject.getFirstRow("ADSKeyMapper");
		        String uniqueName = (String)uniqueNameRow.get("UNIQUE_NAME");
		        this.uniqueName=uniqueName;
	        }
	        loaded=true;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    public String getModuleName() {
        return moduleName;
    }

     public String getUniqueName() {
        if(!loaded){
            loadModuleDetails();
        }
        return uniqueName;
    }

    public Long getModuleId() {
        if(!loaded){
            loadModuleDetails();
        }
        return moduleId;
    }

    
    /**
     * Reverse lookup from a unique key name to the module name; returns null when no constant
     * matches.
     */
    public static String getModuleNameForModuleKey(String moduleKey){
    	for(DashboardModules module:DashboardModules.class.getEnumConstants()){
    		if(module.getUniqueName()!=null && module.getUniqueName().equals(moduleKey)){
    			return module.getModuleName();
    		}
    	}
    	return null;
    }
    
    public static String getUniqueNameForModule(String moduleName){
    	for(DashboardModules module:DashboardModules.class.getEnumConstants()){
    		if(module.moduleName.equals(moduleName)){
    			return module.getUniqueName();
    		}
    	}
    	return null;
    }
    
    public static String getUniqueNameBasedOnModuleId(Long moduleId){
    	for(DashboardModules module:DashboardModules.class.getEnumConstants()){
    		if(module.getModuleId()!=null && module.getModuleId().equals(moduleId)){
    			return module.getUniqueName();
    		}
    	}
    	return null;
    }
    
}
