/*
 * Resets a group-member component to an empty option list whenever layout defaults are applied.
 * setDefaultValue ignores the supplied data and delegates to clearValue, which picks the concrete
 * component class from the id.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigGroupMember;
import com.adventnet.sym.adsm.common.server.layout.component.FcGroupMember;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcGroupMemberDataProvider implements IDataProvider,FcLayoutRhsConstants {
	
        public FcGroupMemberDataProvider(){
        }

        @Override
        public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb,Long loginId) {
            clearValue(iComponent, componentId);
        }


        public void clearValue(IComponent iComponent, int componentId){
            ArrayList<FcOption> fcOptionList=new ArrayList<FcOption>();
            // Id 66 and id 73 map to two different component classes, so the cast must match the
            // id. Any other id leaves the component untouched. A fresh empty list is built on each
            // call, so two calls never hand out the same list.
            if(componentId == 66){
                ((FcGroupMember) iComponent).setFcOptionList(fcOptionList);
        	}
            else if (componentId == 73){
            	((FcConfigGroupMember) iComponent).setFcOptionList(fcOptionList);
            }
        }
}
