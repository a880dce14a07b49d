package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

/**
 * <p>
 * Manager component data provider
 * </p>
 * @see IDataProvider
 */
public class FcManagerDataProvider implements IDataProvider,FcLayoutRhsConstants {

	/**
	 * Defaults here only clear the manager fields; dpValues, domain and login are not read.
	 */
	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		clearValue(iComponent, componentId);
	}
    
    /**
	 * <p>
	 * Clear previous value of the component
	 * <p>
	 * @param iComponent the component
	 * @param componentId component Id
	 */
	public void clearValue(IComponent iComponent, int componentId){   
				
		// Only component id 6 is cleared; empty strings are used for both name and DN rather than
		// null.
		if(componentId==6){
			((FcManager)iComponent).setUserName("");
			((FcManager)iComponent).setDn("");
		}
		
	}

}
